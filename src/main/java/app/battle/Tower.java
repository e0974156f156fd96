/*
 * A Tower sprite whose behaviour is stats[2], filled by setup from the TextTable.rows row for its
 * level. After each successful base tick, tickActions acts by behaviour, mostly on animation key
 * frames through box 2: 0 and 1 launch a bouncing PathMover carrying an item, 2 zeroes hitCooldown
 * on overlapping actors, 3 grows a ring that marks actors inside it, 4 rolls status effects from
 * the template's drop table onto overlapping type-16 actors, and 5 charges a blast that damages
 * everything in range. drawSprite paints the ring and blast over the sprite, and stats[1] and
 * stats[5] decide when setPaused(false) is called.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.animation.Animation2;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;
import com.valvotia.ui.Atlas;
import wp.display.PaintCanvas;

public final class Tower extends Sprite {
	public int level = 0;
	public Item template = null;
	/**
	 * Ring radius in pixels for behaviour 3; grows 30 per tick and wraps to 0 past 800. blast is
	 * the charging blast size, 0 when idle.
	 */
	public int pulse = 0;
	public int blast = 0;
	/** Fixed-point push (positive) or pull (negative) of the current behaviour. */
	public int pushForce = 0;

	@Override
	public final void reset() {
		super.reset();
		if (this.hasStateFlag(1074266112)) {
			this.clearStateFlags(1074266112);
		}

	}

	@Override
	public final void drawSprite(PaintCanvas g) {
		super.drawSprite(g);
		int oldColor;
		if (this.pulse > 0) {
			oldColor = g.getColor();
			g.setColor(1627372800);
			int x = this.xPos >> 8;
			int y = this.yPos >> 8;
			// The ring is drawn with diameter pulse + 50, centred on the tower.
			int size = this.pulse + 50;
			g.drawArcStroke(x - (size >> 1), y - (size >> 1), size, size, 360, 5);
			g.setColor(oldColor);
		}

		if (this.blast > 0) {
			oldColor = g.getColor();
			// fades in as the blast grows
			g.setColor(this.blast * 255 / 1600 << 24 | 16777215);
			int x = this.xPos >> 8;
			int y = this.yPos >> 8;
			g.fillArc(x - (this.blast >> 1), y - (this.blast >> 1), this.blast, this.blast, 0, 360);
			g.setColor(oldColor);
		}

	}

	/**
	 * level selects the row: column 0 serves as both animation index and behaviour, column 10 as
	 * countdown length, column 9 as effect level and column 1 as blast damage.
	 */
	public final void setup(Item item, int level) {
		this.template = item;
		this.level = level;
		this.stats[0] = TextTable.rows[this.level][0];
		this.stats[1] = TextTable.rows[this.level][10];
		this.stats[2] = TextTable.rows[this.level][0];
		this.stats[3] = TextTable.rows[this.level][9];
		this.stats[4] = TextTable.rows[this.level][4];
		this.stats[6] = TextTable.rows[this.level][9];
		this.stats[7] = TextTable.rows[this.level][1];
		this.setAnimIndex(this.stats[0]);
		// With no countdown the display animation gets flag 8 and the end waits on isAnimDone;
		// otherwise stats[5] starts at stats[1].
		if (this.stats[1] == 0) {
			this.displayAnim.setFlag(8);
		} else {
			this.displayAnim.clearFlag(15);
			this.stats[5] = this.stats[1];
		}

	}

	@Override
	public final boolean tickActions() {
		if (super.tickActions()) {
			int index;
			Sprite actor;
			short type;
			int statusType;
			PathMover mover;
			switch (this.stats[2]) {
				case 0:
				case 1:
					if (this.isOnKeyFrame()) {
						this.readBox(2, this.boxA);
						if (this.isBoxValid(this.boxA)) {
							mover = new PathMover();
							mover.renderer = new Animation2(Assets.animations[2]);
							int effectLevel = this.stats[6];
							short effectId = TextTable.effectIds[effectLevel][0];
							mover.renderer.setAction(effectId);
							mover.kind = 1;
							mover.waitFrames = 15;
							mover.bouncing = true;
							// The mover starts at box 2's centre and leaves at speed 15 in a
							// random direction: 90 degrees gives velY 15 and velX 0.
							mover.posX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1);
							mover.posY = this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1);
							Sprite.dropArea.setFromArray(Atlas.getFrameRect(3, 2));
							MathUtil.moveToward(Sprite.dropArea.getAnchorPosition(3)[0], Sprite.dropArea.getAnchorPosition(3)[1], mover.posX, mover.posY);
							int angle = MathUtil.randomInt(0, 359);
							mover.velY = (int) (Math.sin(Math.toRadians(angle)) * 15.0);
							mover.velX = (int) (Math.cos(Math.toRadians(angle)) * 15.0);
							mover.startBounce(-15);
							mover.target = Item.createFromCategory((byte) 1, (short) effectLevel);
							GameScreen.instance.addEffect(mover);
						}
					}
					break;
				case 2:
					this.pushForce = -122880;
					if (this.isOnKeyFrame()) {
						this.readBox(2, this.boxA);
						if (this.isBoxValid(this.boxA)) {
							index = GameScreen.firstActorIndex;

							while (index != -1) {
								actor = GameScreen.actors[index];
								// Only live actors with flag bit 16 outside states 11 and 19 are
								// touched, here and in behaviours 3 and 5.
								if (actor.hasStateFlag(-2147483640) && actor.hasFlagBit(16) && actor.actionState != 11 && actor.actionState != 19) {
									actor.readBox(1, Sprite.boxB);
									if (MathUtil.boxesOverlap(Sprite.boxA, Sprite.boxB)) {
										actor.hitCooldown = 0;
									}
								}

								index = GameScreen.nextIndex[index];
							}
						}
					}
					break;
				case 3:
					this.pushForce = 122880;
					this.pulse += 30;
					if (this.pulse > 800) {
						this.pulse = 0;
					}

					index = GameScreen.firstActorIndex;

					while (index != -1) {
						actor = GameScreen.actors[index];
						// Compared in whole pixels against the squared radius: pulse 300 marks an
						// actor 180 right and 240 down, since 32400 + 57600 = 90000.
						if (actor.hasStateFlag(-2147483640) && actor.hasFlagBit(16) && actor.actionState != 11 && actor.actionState != 19 && MathUtil.power((this.xPos >> 8) - (actor.xPos >> 8), 2) + MathUtil.power((this.yPos >> 8) - (actor.yPos >> 8), 2) <= this.pulse * this.pulse) {
							actor.hitMark = 2;
						}

						index = GameScreen.nextIndex[index];
					}
					break;
				case 4:
					this.pushForce = 122880;
					if (this.isOnKeyFrame()) {
						this.readBox(2, this.boxA);
						if (this.isBoxValid(this.boxA)) {
							index = GameScreen.firstActorIndex;

							while (index != -1) {
								actor = GameScreen.actors[index];
								type = Assets.objectTypes[actor.objectId];
								if (actor.hasStateFlag(-2147483640) && type == 16) {
									actor.readBox(1, Sprite.boxB);
									if (MathUtil.boxesOverlap(Sprite.boxA, Sprite.boxB)) {
										int templateId = this.template.getId();

										// each drop entry may apply a status effect by chance
										for (int slot = 0; slot < TextTable.dropTable[templateId].length / 2; ++slot) {
											// Each entry is a pair whose first value packs chance,
											// status type and duration. A chance of 0 never
											// applies; otherwise it is compared with randomInt(0,
											// 100).
											short chance = TextTable.unpackBits(TextTable.dropTable[templateId][slot * 2], 1);
											if (chance > 0 && MathUtil.randomInt(0, 100) < chance) {
												statusType = TextTable.unpackBits(TextTable.dropTable[templateId][slot * 2], 2);
												short duration = TextTable.unpackBits(TextTable.dropTable[templateId][slot * 2], 3);
												short power = TextTable.unpackBits(TextTable.dropTable[templateId][slot * 2] + 1, 1);
												// Status types 2, 3, 4, 7 and 8 play a sound; the
												// others apply silently.
												switch (statusType) {
													case 2:
														GameScreen.audio.play(SoundManager.yunSoundId);
														break;
													case 3:
														GameScreen.audio.play(SoundManager.poisonSoundId);
														break;
													case 4:
														GameScreen.audio.play(SoundManager.fireSoundId);
														break;
													default:
														break;
													case 7:
														GameScreen.audio.play(SoundManager.iceSoundId);
														break;
													case 8:
														GameScreen.audio.play(SoundManager.bloodSoundId);
														break;
												}

												// statusType is 1-based, so it must lie between 1
												// and 14 to index the slots. Power and duration are
												// written after setEffectAnim, so they win.
												actor.setEffectAnim(actor, statusType - 1);
												actor.buffs[statusType - 1][1] = power;
												actor.buffs[statusType - 1][0] = duration;
											}
										}
									}
								}

								index = GameScreen.nextIndex[index];
							}
						}
					}
					break;
				case 5:
					this.pushForce = 122880;
					// After a key frame starts it at 100, the blast grows by at least 100 per tick
					// and fires at 1600, damaging by stats[7] each such actor within that radius
					// except type 10 and state 28. It then shakes the screen and resets.
					if (this.blast > 0) {
						this.blast += 100;
						if (this.blast >= 1600) {
							index = GameScreen.firstActorIndex;

							while (index != -1) {
								actor = GameScreen.actors[index];
								if (actor.hasStateFlag(-2147483640) && Assets.objectTypes[actor.objectId] != 10 && actor.hasFlagBit(16) && actor.actionState != 11 && actor.actionState != 19 && actor.actionState != 28 && MathUtil.power((this.xPos >> 8) - (actor.xPos >> 8), 2) + MathUtil.power((this.yPos >> 8) - (actor.yPos >> 8), 2) <= this.blast * this.blast) {
									actor.takeHit(-this.stats[7], false);
								}

								index = GameScreen.nextIndex[index];
							}

							GameScreen.instance.shake(6, 10, (byte) 10);
							this.blast = 0;
							this.setPaused(false);
						}
					}

					if (this.isOnKeyFrame()) {
						this.readBox(2, this.boxA);
						if (this.isBoxValid(this.boxA)) {
							this.blast += 100;
						}
					}
			}

			// The tower's own end: with no countdown setPaused(false) follows the animation's end,
			// otherwise stats[5] reaching 0.
			if (this.stats[1] == 0) {
				if (this.isAnimDone()) {
					this.setPaused(false);
				}
			} else {
				--this.stats[5];
				if (this.stats[5] == 0) {
					this.setPaused(false);
				}
			}

			return true;
		} else {
			return false;
		}
	}

}
