/*
 * An enemy sprite that loads its numbers from a TextTable.rows row on its first tick, regenerates,
 * wanders, flees when its health drops and, when its death animation ends, pays points and spawns
 * drops. tickActions runs tickState after a successful base tick. tickState switches on
 * actionState: 26 idle, 27 waits for an animation, 28 dying, and 32 and 33 walk a route by
 * attackRate or moveRate slots per step. stats[1] over stats[2] fills the health bar, currentHp
 * trails stats[1] so a drop is noticed, and buffs holds 14 slots of remaining ticks and power
 * counted down by tickBuffs.
 */
package app.battle;

import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.item.TextTable;
import wp.display.PaintCanvas;

public final class Enemy extends Sprite {
	public static int barWidth = 40;
	public int currentHp = 0;
	public short attackRate = 2;
	public short moveRate = 10;
	/**
	 * Build-up that decides whether a state-32 tick may step along the route; moveAccum does the
	 * same for state 33.
	 */
	float attackAccum = 0.0F;
	float moveAccum = 0.0F;
	/**
	 * Set when stats[1] falls below currentHp; tickState retries pathing to a flee point each tick
	 * until a route is ready.
	 */
	boolean hasTarget = false;

	@Override
	public final void reset() {
		super.reset();
		// Health 1 of 1 until the row is loaded, so the death check (stats[1] <= 0) cannot fire
		// and the bar divides by a nonzero maximum.
		this.stats[1] = 1;
		this.stats[2] = 1;
		
		// Both branches leave a new, zeroed 14-slot table, so no buff outlives a reset.
		if (this.buffs == null) {
			this.buffs = new short[14][2];
		} else {
			this.buffs = null;
			this.buffs = new short[14][2];
		}

		this.setActionState(26, this.facing);
		if (GameScreen.levelType == 6) {
			GameScreen.instance.enemies.add(this);
		}

	}

	@Override
	public final void drawSprite(PaintCanvas g) {
		if (this.displayAnim != null) {
			int x = this.xPos >> 8;
			int y = this.yPos >> 8;
			
			this.displayAnim.setPosition(x, y);
			this.displayAnim.draw(g);
			this.drawOverlay(g);
			if (this.showBar && this.actionState != 28) {
				--this.barTimer;
				this.readBox(1, this.boxA);
				// Centres the bar over box 1: a box from 100 to 160 has centre 130, so x = 110 for
				// the 40-pixel bar.
				x = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1) - barWidth / 2;
				y = this.boxA[1];
				int oldColor = g.getColor();
				// A positive stats[3] adds a thin second bar, stats[3] over stats[4], under the
				// health strips, so the background is taller.
				if (this.stats[3] > 0) {
					g.setColor(-1879048192);
					g.fillRoundRectDefault(x - 3, y - 1, barWidth + 6, 11);
					g.setColor(16380170);
					g.fillRoundRectDefault(x, y + 6, barWidth * this.stats[3] / this.stats[4], 3);
				} else {
					g.setColor(-1879048192);
					g.fillRoundRectDefault(x - 3, y - 1, barWidth + 6, 8);
				}

				g.setColor(-65536);
				g.fillRect(x, y, barWidth * this.stats[1] / this.stats[2], 3);
				g.setColor(-7071465);
				g.fillRect(x, y + 3, barWidth * this.stats[1] / this.stats[2], 3);
				g.setColor(oldColor);
			}

			if (this.actionState != 28) {
				this.drawBuffs(g);
			}
		}

	}

	@Override
	public final boolean tickState() {
		if (!super.tickState()) {
			return false;
		} else {
			// One-time load: this.flags picks the row, and a negative value keeps the values set
			// in reset.
			if (this.hasStateFlag(1074266112)) {
				this.setActionState(26, 3);
				this.clearStateFlags(1074266112);
				if (this.flags >= 0) {
					this.stats[1] = TextTable.rows[this.flags][0];
					this.stats[2] = this.stats[1];
					this.currentHp = this.stats[1];
					this.stats[47] = TextTable.rows[this.flags][1];
					this.stats[48] = TextTable.rows[this.flags][2];
					this.stats[17] = TextTable.rows[this.flags][3];
					this.stats[18] = TextTable.rows[this.flags][4];
					this.stats[56] = TextTable.rows[this.flags][6];
					this.stats[55] = TextTable.rows[this.flags][5];
					this.stats[64] = TextTable.rows[this.flags][8];
					this.stats[63] = TextTable.rows[this.flags][7];
					// Fractional regen per tick: stats[63] of 8 gives 0.5, one point every second
					// tick.
					this.regenRate = (float) this.stats[63] / 16.0F;
					if (TextTable.rows[this.flags][10] > 0) {
						this.attackRate = (short) TextTable.rows[this.flags][10];
					}

					if (TextTable.rows[this.flags][11] > 0) {
						this.moveRate = (short) TextTable.rows[this.flags][11];
					}

					// Column 9 multiplies health after currentHp was set: 50 × 3 = 150 while
					// currentHp stays 50, and a currentHp below stats[1] is not seen as a hit.
					if (TextTable.rows[this.flags][9] > 0) {
						this.stats[1] = TextTable.rows[this.flags][0] * TextTable.rows[this.flags][9];
						this.stats[2] = this.stats[1];
					}
				}
			}

			this.tickStun();
			this.updateBounce();
			// A hit shows as stats[1] below currentHp, for instance 100 down to 80: currentHp
			// follows to 80 and a flee starts. Dying (28) and state 27 are excluded.
			if (this.currentHp > this.stats[1] && this.stats[1] > 0 && this.actionState != 28 && this.actionState != 27) {
				this.currentHp = this.stats[1];
				this.hasTarget = true;
			}

			if (this.stats[1] <= 0 && this.actionState != 28) {
				this.setActionState(28, this.facing);
			}

			if (this.stats[63] > 0 && this.actionState != 28) {
				int oldHp = this.stats[1];
				// Whole points are added and the fraction carried. If currentHp matched the old
				// value it follows the new one, so later hits compare against the regenerated
				// total.
				this.regenAccum += this.regenRate;
				int regen = (int) this.regenAccum;
				if (regen > 0) {
					this.stats[1] += regen;
					this.regenAccum -= (float) regen;
				}

				this.clampStats();
				if (this.currentHp == oldHp) {
					this.currentHp = this.stats[1];
				}
			}

			if (this.hasTarget) {
				// Clearing the route makes pathfindTo build a new one. If it fails, hasTarget stays
				// set and the flee is retried next tick.
				this.routeX = null;
				this.routeY = null;
				// Flee point drawn at random from x 100–600 and y 60–360, in pixels.
				this.pathfindTo(MathUtil.randomInt(100, 600), MathUtil.randomInt(60, 360));
				if (this.routeReady) {
					this.hasTarget = false;
					this.setActionState(33, this.facing);
				} else if (this.actionState != 26) {
					this.setActionState(26, this.facing);
				}
			}

			switch (this.actionState) {
				case 26:
					// occasionally wander to a nearby random point
					if (MathUtil.randomInt(0, 100) <= 1) {
						int targetX = this.xPos >> 8;
						int targetY = this.yPos >> 8;
						targetX += MathUtil.randomInt(0, 40) - 20;
						targetY += MathUtil.randomInt(0, 40) - 20;
						if (!this.routeReady) {
							this.pathfindTo(targetX, targetY);
							if (this.routeReady) {
								this.setActionState(32, this.facing);
							}
						}
					}
					break;
				case 27:
					if (this.isAnimDone()) {
						this.setActionState(26, this.facing);
					}
					break;
				case 28:
					this.releaseTarget();
					if (this.isAnimDone()) {
						// The kill reward is paid only while GameScreen.receiveMoney is set.
						if (GameScreen.receiveMoney) {
							GameScreen.instance.addPoints(this.stats[48]);
						}

						this.spawnDrops();
						this.setPaused(true);
						if (GameScreen.instance.enemies.contains(this)) {
							GameScreen.instance.enemies.remove(this);
						}
					}
				default:
					break;
				case 32:
					// Bouncing or an active buff slot 7 or 2 blocks the step; slot 0 overrides
					// both.
					boolean canMove = !isBouncing();
					if (this.buffs != null) {
						if (this.buffs[7][0] > 0 || this.buffs[2][0] > 0) {
							canMove = false;
						}

						if (this.buffs[0][0] > 0) {
							canMove = true;
						}
					}

					// With buff slot 5 active its power scales the build-up: at 50 the accumulator
					// reaches the step every second tick, so the enemy moves half as often;
					// without it, every tick.
					int attackStep = this.attackRate * GameScreen.getMode();
					if (canMove) {
						this.attackAccum += (float) attackStep * (this.buffs[5][0] > 0 ? (float) this.buffs[5][1] / 100.0F : 1.0F);
						if (this.attackAccum >= (float) attackStep) {
							this.attackAccum = 0.0F;
							canMove = true;
						} else {
							canMove = false;
						}
					}

					if (this.routeX != null && this.routeY != null) {
						// routeSlot advances attackRate entries, clamped to routeEnd; facing
						// follows the x change to the next entry (3 for decreasing, 2 for
						// increasing), and entries with a zero coordinate are not applied.
						// Reaching routeEnd returns to idle and clears routeReady.
						if (this.routeEnd > this.routeSlot) {
							if (canMove) {
								this.routeSlot += this.attackRate;
							}

							if (this.routeSlot > this.routeEnd) {
								this.routeSlot = this.routeEnd;
							}

							if (this.routeSlot < this.routeX.length - 1) {
								if (this.routeX[this.routeSlot] > this.routeX[this.routeSlot + 1]) {
									this.setFacing(3);
								} else if (this.routeX[this.routeSlot] < this.routeX[this.routeSlot + 1]) {
									this.setFacing(2);
								}
							}

							if (this.routeSlot <= this.routeX.length - 1 && this.routeSlot >= 0 && this.routeX[this.routeSlot] != 0 && this.routeY[this.routeSlot] != 0) {
								this.setPosition(this.routeX[this.routeSlot], this.routeY[this.routeSlot]);
							}
						} else {
							this.routeDir = 1;
							this.routeSlot = this.routeEnd;
							this.setActionState(26, this.facing);
							this.routeReady = false;
						}
					} else {
						this.setActionState(26, this.facing);
						this.routeReady = false;
					}
					break;
				case 33:
					boolean canMove1 = false;
					canMove1 = !isBouncing();
					if (this.buffs != null) {
						if (this.buffs[7][0] > 0 || this.buffs[2][0] > 0) {
							canMove1 = false;
						}

						if (this.buffs[0][0] > 0) {
							canMove1 = true;
						}
					}

					// Same walk as state 32 but stepped by moveRate, used by the flee route.
					int moveStep = this.moveRate * GameScreen.getMode();
					if (canMove1) {
						this.moveAccum += (float) moveStep * (this.buffs[5][0] > 0 ? (float) this.buffs[5][1] / 100.0F : 1.0F);
						if (this.moveAccum >= (float) moveStep) {
							this.moveAccum = 0.0F;
							canMove1 = true;
						} else {
							canMove1 = false;
						}
					}

					if (this.routeX != null && this.routeY != null) {
						if (this.routeEnd > this.routeSlot) {
							if (canMove1) {
								this.routeSlot += this.moveRate;
							}

							if (this.routeSlot > this.routeEnd) {
								this.routeSlot = this.routeEnd;
							}

							if (this.routeSlot < this.routeX.length - 1) {
								if (this.routeX[this.routeSlot] > this.routeX[this.routeSlot + 1]) {
									this.setFacing(3);
								} else if (this.routeX[this.routeSlot] < this.routeX[this.routeSlot + 1]) {
									this.setFacing(2);
								}
							}

							if (this.routeSlot <= this.routeX.length - 1 && this.routeSlot >= 0 && this.routeX[this.routeSlot] != 0 && this.routeY[this.routeSlot] != 0) {
								this.setPosition(this.routeX[this.routeSlot], this.routeY[this.routeSlot]);
							}
						} else {
							this.routeDir = 1;
							this.routeSlot = this.routeEnd;
							this.setActionState(26, this.facing);
							this.routeReady = false;
						}
					} else {
						this.setActionState(26, this.facing);
						this.routeReady = false;
					}
			}
		}

		return false;
	}

	@Override
	public final boolean tickActions() {
		if (super.tickActions()) {
			this.tickState();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean tickBuffs() {
		// Each active slot loses one tick. A slot at zero has its power cleared, and slot 5 is
		// then set to -1 so exitRunState runs only once when it ends.
		int i = 0;

		while (this.buffs != null && i < this.buffs.length) {
			if (this.buffs[i][0] > 0) {
				this.buffs[i][0]--;
				// damage-over-time effects hit every 8 ticks
				if ((i == 3 || i == 4 || i == 8) && (this.buffs[i][0] + 1) % 8 == 0) {
					this.setStateFlags(64);
					this.takeHit(-this.buffs[i][1], false);
				}

				// Slot 1 lasts one tick. Its power is reverted through adjustHp straight away.
				if (i == 1) {
					this.buffs[i][0] = 0;
					this.adjustHp(-this.buffs[i][1]);
					exitRunState();
				}

				// While slot 5 runs and slot 1 is inactive, enterRunState is called every tick.
				if (i == 5 && this.buffs[1][0] <= 0) {
					enterRunState();
				}
			} else if (this.buffs[i][0] == 0) {
				if (i == 5) {
					this.buffs[i][1] = 0;
					this.buffs[i][0] = -1;
					exitRunState();
				} else {
					this.buffs[i][1] = 0;
				}
			}

			++i;
		}

		return false;
	}

}
