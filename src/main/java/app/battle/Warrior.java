/*
 * Runs a sprite that walks a route of GameScreen.hud2.map, shoots PathSprite projectiles at a
 * target in range, and leaves play at the route's end or after its state-11 animation. Stats load
 * from TextTable rows indexed by flags on the first tickState after state flag 1074266112 is set.
 * Each tickActions call runs tickState, which handles stun, bounce, zero HP and regeneration
 * before switching on actionState: 0 and 1 seek a target, 1 also walks, 29 shoots, and 11 and 19
 * lead out. Level type 4 claims other actors through GameScreen.sprites; other levels aim at the
 * hero, claimed through hero.owner.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.animation.Animation2;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.TextTable;
import java.lang.reflect.Array;
import wp.display.PaintCanvas;

public final class Warrior extends Sprite {
	/**
	 * Bar width in pixels for drawSprite, shared by every Warrior because it is static; each
	 * filled strip is range scaled by a current-to-maximum ratio.
	 */
	public static int range = 40;
	/**
	 * Copied from stats[12] when stats load and used as the path step in state 1, not in the
	 * attack code.
	 */
	public int attackSpeed;
	/**
	 * Movement accumulator for state 1: it grows by step times the buffs[5] factor and lets the
	 * Warrior move only once it reaches step.
	 */
	float attackProgress;
	/**
	 * Object id handed to Sprite.spawn for projectiles; the constructor's 28 is replaced by
	 * attribute 16399 when stats load.
	 */
	public int kind;
	/**
	 * Actor claimed in level type 4; the same actor is a key in GameScreen.sprites, mapped to this
	 * Warrior, until the claim is released.
	 */
	Sprite target5 = null;
	
	public Warrior() {
		attackSpeed = 1;
		attackProgress = 0f;
		kind = 28;       // 投掷物ID	
	}
	
	/* 重置攻击计时器 */
    private void resetCooldown() {
        // stats[33] is the countdown that must reach 0 or below before a new shot starts, and
        // stats[34] is its reload value; readAnimVelocity lowers stats[33] by one per frame, but
        // only in states 0 and 1.
        stats[33] = stats[34]; 
    }
    
    /* 计算面向方向 */
    private int facingFor(Sprite target) {
        // Returns 3 when the target lies to the left and 2 otherwise, equal x included; the path
        // code likewise uses 3 for leftward moves and 2 for rightward ones.
        return this.xPos > target.xPos ? 3 : 2;
    }
    
    /* 判断是否飞行单位 */
    private static boolean isFlying(Sprite target) {
        // Targets in action states 20, 21, 30 or 31 fail every level-type-4 range check, so they
        // are neither claimed nor kept.
        return target.actionState == 20 || target.actionState == 21 
        	|| target.actionState == 30 || target.actionState == 31;
    }
    
	/**
	 * Per-frame target check. It does nothing and returns false without a hero or when
	 * SettingsStore.active is false. It returns true when it claims a new target in level type 4
	 * or starts a shot at the hero; act() then skips walking this frame.
	 */
	private boolean facingSign() {
	    boolean attacked = false;
	    if (GameScreen.instance.hero != null
	    	&& SettingsStore.active) {
	    	if (GameScreen.levelType == 4) {
	            // Walks the actor list from firstActorIndex through nextIndex until -1 and takes
	            // the first candidate that passes every test.
	            int index = GameScreen.firstActorIndex;
	            if (this.target5 == null) {
	               while(index != -1) {
	                  Sprite candidate = GameScreen.actors[index];
	                  // A candidate needs state flag -2147483640 and an object type of 31 or 16.
	                  if (candidate.hasStateFlag(-2147483640)
	            		  && (Assets.objectTypes[candidate.objectId] == 31
	                      || Assets.objectTypes[candidate.objectId] == 16)) {
	            	     int selfX = this.xPos >> 8;
	                     int selfY = this.yPos >> 8;
	                     int targetX = candidate.xPos >> 8;
	                     int targetY = candidate.yPos >> 8;
	                     // Range uses squared pixel distance, so no square root is needed: with
	                     // stats[35] = 50, dx 30 and dy 40 give 900 + 1600 = 2500, exactly in
	                     // range. An actor already in GameScreen.sprites belongs to another
	                     // Warrior and is skipped.
	                     if (MathUtil.power(selfX - targetX, 2) + MathUtil.power(selfY - targetY, 2) <= this.stats[35] * this.stats[35] 
	                		 && !isFlying(candidate)
	                		 && !GameScreen.sprites.containsKey(candidate)) {
	                        // Claiming skips the stats[33] cooldown check, so the attack animation
	                        // for a newly found target starts at once.
	                        GameScreen.sprites.put(candidate, this);
	                        this.target5 = candidate;
	                        int direction = this.facingFor(candidate);
	                        this.setFacing(direction);
	                        this.setActionState(29, direction);
	                        return true;
	                     }
	                  }
	                  index = GameScreen.nextIndex[index];
	               }
	            } else {
	               int selfX = this.xPos >> 8;
	               int selfY = this.yPos >> 8;
	               int targetX = this.target5.xPos >> 8;
	               int targetY = this.target5.yPos >> 8;
	               // Keeps a claimed target: while it stays in range, the attack restarts once the
	               // cooldown has run out, though attacked stays false on this branch.
	               if (MathUtil.power(selfX - targetX, 2) + MathUtil.power(selfY - targetY, 2) <= this.stats[35] * this.stats[35] && !isFlying(this.target5)) {
	                  if (this.stats[33] > 0) {
	                     return attacked;
	                  }

	                  int direction = this.facingFor(this.target5);
	                  this.setFacing(direction);
	                  this.setActionState(29, direction);
	               } else {
	                  // Out of range or in an excluded state: the Warrior goes back to state 1 and
	                  // drops its claim in GameScreen.sprites, so another Warrior may take the
	                  // actor.
	                  this.setActionState(1, this.facing);
	                  if (this.target5 != null) {
	                     if (GameScreen.sprites.containsKey(this.target5)) {
	                        GameScreen.sprites.remove(this.target5);
	                     }

	                     this.target5 = null;
	                  }
	               }
	            }

	           // A Warrior still in state 0 after the steps above is put back to walking.
	           if (this.actionState == 0) {
	                  this.setActionState(1, this.facing);
	            }
	         } else if (this != GameScreen.selectedSprite) {  
	        	// 当前单位不是高亮单位
	            Unit hero = GameScreen.instance.hero;
	            // A non-selected Warrior competes for the hero only while no Warrior owns it or
	            // this one does; the setOwner call below makes the claim that other Warriors then
	            // respect.
	            if (hero.owner == null || hero.owner == this) {
		            int selfX = this.xPos >> 8;          // xPos和yPos右移8位，单位换成像素级位置
	                int selfY = this.yPos >> 8;
	                int heroX = hero.xPos >> 8;
	                int heroY = hero.yPos >> 8;
	                // The hero is never attacked while in action state 20. A shot starts only once
	                // stats[33] has reached 0; until then the Warrior stays in its current state.
	                if (MathUtil.power(selfX - heroX, 2) + MathUtil.power(selfY - heroY, 2) <= this.stats[35] * this.stats[35]
	                	&& GameScreen.instance.hero.actionState != 20) {
	                  if (this.stats[33] <= 0) {
	                     int direction = this.facingFor(hero);
	                     this.setFacing(direction);
	                     this.setActionState(29, direction);
	                     hero.setOwner(this);
	                     attacked = true;
	                  }
	               } else {
	                  // The hero claim is dropped only when leaving state 0; an out-of-range
	                  // Warrior in state 1 keeps any claim it holds.
	                  if (this.actionState == 0) {
	                     this.setActionState(1, this.facing);
	                     if (hero.owner == this) {
	                        hero.setOwner((Sprite)null);
	                     }
	                  }
	               }
	            } else {
	               // Another Warrior owns the hero, so this one only resumes walking, and only
	               // from state 0.
	               if (this.actionState == 0) {
	                  this.setActionState(1, this.facing);
	                  if (hero.owner == this) {
	                     hero.setOwner((Sprite)null);
	                  }
	               }
	            }
	        } else if (this == GameScreen.selectedSprite) {     // 当前单位是高亮单位，不检查英雄是否已被其他单位锁定
	        	// The selected Warrior skips the owner test and calls setOwner when it attacks,
	        	// taking the hero even from another Warrior.
	        	Unit hero = GameScreen.instance.hero;
	            int selfX = this.xPos >> 8;          // xPos和yPos右移8位，单位换成像素级位置
	            int selfY = this.yPos >> 8;
	            int heroX = hero.xPos >> 8;
	            int heroY = hero.yPos >> 8;
	            // 英雄在单位当前攻击范围
             	if (MathUtil.power(selfX - heroX, 2) + MathUtil.power(selfY - heroY, 2) <= this.stats[35] * this.stats[35]
             		&& GameScreen.instance.hero.actionState != 20) {
             		if (this.stats[33] <= 0) {     // 攻击间隔
             			int direction = this.facingFor(hero);
             			this.setFacing(direction);
             			this.setActionState(29, direction);
             			hero.setOwner(this);
             			attacked = true;
             		}
             	} else {
             		if (this.actionState == 0) {
             			this.setActionState(1, this.facing);
             			if (hero.owner == this) {
             				hero.setOwner((Sprite)null);
             			}
             		}
             	}
	        }
	    }
	    return attacked;
	}	
 
    /* 攻击间隔冷却 */
	private void readAnimVelocity() {
		// Counts the shot cooldown down by one per call and stops at 0.
		if (this.stats[33] > 0) {
			--this.stats[33];
	    }
	}

	// 对目标造成攻击伤害
	@Override
	public final int interactWith(Sprite target) {
		// Damage is stats[5], loaded from column 1 of the unit row; takeHit receives it as a
		// negative amount, and the method returns it as a positive one.
		int damage = this.stats[5];
		boolean hidden = target.isCritical;
		target.takeHit(-damage, false);
		return damage;
	}

	@Override
	public final void reset() {
		// Only the base reset runs here; stats load in tickState once it sees state flag
		// 1074266112.
		super.reset();
	}

	@Override
	public final void drawSprite(PaintCanvas canvas) {
		if (this.displayAnim != null) {
			this.drawFx(canvas);
			// The scale grows as the sprite rises: bounceOffset -15 gives 0.5, so while bouncing
			// the canvas is scaled 1.5 times about (drawX, drawY), and resetMatrix restores it at
			// the end.
			float scale = (float)(-this.bounceOffset) / 30.0F;
			int drawX = this.xPos >> 8;
			int drawY = (this.yPos >> 8) + (int)this.bounceOffset;

			// The overlay is drawn before the body, so the body paints over it.
			this.drawOverlay(canvas);

          	if (this.bouncing) {
          		canvas.scaleCanvas(1.0F + scale, 1.0F + scale, (int)((float)drawX), (int)((float)drawY));
          	}

          	this.displayAnim.setPosition(drawX, drawY);
          	this.displayAnim.draw(canvas);

          	this.drawShadowAnim(canvas);
          	this.drawMarker(canvas);

          	// Bars are hidden in states 19 and 11; barTimer drops by one on every frame the bars
          	// are drawn.
          	if (this.showBar 
        		&& this.actionState != 19 
        		&& this.actionState != 11) {
        		--this.barTimer;
        		this.readBox(1, this.boxA);

        		// The minus binds before the shift, so this centers a bar of width range over box
        		// 1: a box from x 100 to 140 gives 100 + 20 - 20 = 100, placed 15 px above the box
        		// top.
        		int barX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1) - range / 2;
        		int barY = this.boxA[1] - 15 + (int)this.bounceOffset;
        		int oldColor = canvas.getColor();
        		// With stats[3] above 0, the backing is 11 px tall and a third strip at barY + 6
        		// shows stats[3] out of stats[4]; otherwise the backing is 8 px tall.
        		if (this.stats[3] > 0) {
        			canvas.setColor(-1879048192);
        			canvas.fillRoundRectDefault(barX - 3, barY - 1, range + 6, 11);
        			canvas.setColor(16380170);
        			canvas.fillRoundRectDefault(barX, barY + 6, range * this.stats[3] / this.stats[4], 3);
          		} else {
          			canvas.setColor(-1879048192);
         			canvas.fillRoundRectDefault(barX - 3, barY - 1, range + 6, 8);
          		}

          		canvas.setColor(-65536);
          		// Two 3 px strips at barY and barY + 3 show stats[1] out of stats[2]: 50 of 100
          		// with range 40 gives 20 px. The old color is restored afterwards.
          		canvas.fillRect(barX, barY, range * this.stats[1] / this.stats[2], 3);
          		canvas.setColor(-7071465);
          		barY += 3;
          		canvas.fillRect(barX, barY, range * this.stats[1] / this.stats[2], 3);
          		canvas.setColor(oldColor);
          	}

          	this.drawCritAnim(canvas);
          	// Buffs are not drawn in state 11.
          	if (this.actionState != 11) {
          		this.drawBuffs(canvas);
          	}

          	this.drawMessages(canvas);
          	if (this.bouncing) {
          		canvas.resetMatrix();
          	}
        }
		
	}

	@Override
	public final boolean tickState() {
		if (super.tickState()) {
			// This block runs once each time state flag 1074266112 is set, because the flag is
			// cleared here; the Warrior starts walking in state 1, facing 3.
			if (this.hasStateFlag(1074266112)) {
				this.setActionState(1, 3);
				this.clearStateFlags(1074266112);
				if (this.overlayAnim == null) {
					this.overlayAnim = new Animation2(Assets.animations[87]);
					this.overlayAnim.setAction(1);
				}

		        // A negative flags value skips stat loading; otherwise flags indexes both
		        // TextTable.unitRows and TextTable.levelRows.
		        if (this.flags >= 0) {
		        	this.stats[5] = TextTable.unitRows[flags][1];   // 人物攻击
		        	this.stats[17] = TextTable.unitRows[flags][2];
		        	this.stats[18] = TextTable.unitRows[flags][9];
		        	this.stats[34] = TextTable.unitRows[flags][10];  // 重置元素冷却
		        	this.stats[33] = TextTable.unitRows[flags][10];  // 攻击间隙
		        	// Both branches scale HP column 4 by waveSpeed as a percent, e.g. 200 * 150 /
		        	// 100 = 300. Level types 1, 3 and 5 also add an endless bonus: with
		        	// endlessHpPercent 10, endlessFlag 25 and 10 rounds, bonusSteps is 2 and HP
		        	// becomes 300 + 2 * 3000 / 100 = 360, with the maximum set to match.
		        	if (GameScreen.levelType != 3
		        	&& GameScreen.levelType != 1
		        	&& GameScreen.levelType != 5) {
		        		this.stats[1] = TextTable.unitRows[flags][4] * GameScreen.instance.waveSpeed / 100;
		        		this.stats[2] = TextTable.unitRows[flags][4] * GameScreen.instance.waveSpeed / 100;
		        	} else {
		        		this.stats[1] = TextTable.unitRows[flags][4] * GameScreen.instance.waveSpeed / 100;
		        		this.stats[2] = TextTable.unitRows[flags][4] * GameScreen.instance.waveSpeed / 100;
		        		if (GameScreen.instance.endlessHpPercent > 0) {       // 血量百分比加成 
		        			int bonusSteps = GameScreen.instance.endlessFlag / GameScreen.instance.rounds.length;
		        			this.stats[1] += bonusSteps * (this.stats[1] * GameScreen.instance.endlessHpPercent) / 100;
		        			this.stats[2] = this.stats[1];
		        		}
		        	}

		        	this.stats[12] = TextTable.unitRows[flags][0];   // 行动速度
		        	this.stats[46] = TextTable.unitRows[flags][3];
		        	this.stats[48] = TextTable.unitRows[flags][11];  // 击杀奖励
		        	this.stats[47] = TextTable.unitRows[flags][6];
		        	this.stats[3] = TextTable.unitRows[flags][5];    // 护盾
		        	this.stats[4] = TextTable.unitRows[flags][5];    // 护盾值
		        	this.stats[63] = TextTable.unitRows[flags][7];   // 自动回血
		        	this.stats[39] = TextTable.levelRows[flags][5];
		        	// stats[39] is kept at 0 or above.
		        	if (this.stats[39] < 0) {
		        		this.stats[39] = 0;
		        	}
		        	this.stats[55] = TextTable.levelRows[flags][3];
		        	this.stats[56] = TextTable.levelRows[flags][8] * TextTable.levelRows[flags][16];
		        	this.stats[64] = TextTable.levelRows[flags][14];
		        	this.kind = this.readAttr(16399);
		        	// A -1 in levelRows column 10 means there is no item row, and stats[60] keeps
		        	// its value.
		        	if (TextTable.levelRows[flags][10] != -1) {
		        		this.stats[60] = TextTable.itemRows[TextTable.levelRows[flags][10]][5];
		        	}
		        	this.stats[35] = TextTable.unitRows[flags][8];  // 攻击范围
		        	// attackSpeed becomes the walking step in state 1.
		        	this.attackSpeed = this.stats[12];
		        	GameScreen.instance.selectEntry(TextTable.levelRows[flags][2]);
		        	this.ensureShadow();
		        	this.setShadowFrame(TextTable.levelRows[flags][6]);   // 生命周期
		        	// Regeneration is stats[63] sixteenths of a point per frame: stats[63] = 8
		        	// gives 0.5, which heals 1 point every second frame.
		        	this.regenRate = (float)this.stats[63] * 0.0625f;   // 自动回血
		        }

		        // Either way a fresh 14 by 2 array replaces buffs, so every buff starts at zero
		        // after stats load; each row holds remaining frames in [0] and a value in [1].
		        if (this.buffs == null) {
		        	int[] dims = new int[]{14, 2};
		        	this.buffs = (short[][])Array.newInstance(Short.TYPE, dims);
		        } else {
		        	this.buffs = null;
		        	int[] dims = new int[]{14, 2};
		        	this.buffs = (short[][])Array.newInstance(Short.TYPE, dims);
		        }
		      }

	         // The steps from here on run every frame, whether or not stats were just loaded.
	         this.tickStun();
	         this.updateBounce();
	         // HP at 0 or below starts state 11. State 19 is left alone because it moves to 11 by
	         // itself when it leaves the screen with no bounces left.
	         if (this.stats[1] <= 0 && this.actionState != 11 && this.actionState != 19) {
	            this.setActionState(11, this.facing);
	         }

	         // The accumulator carries the fraction between frames; only whole points are added,
	         // and clampStats runs afterwards.
	         if (this.stats[63] > 0 && this.actionState != 11 && this.actionState != 19) {
	            this.regenAccum += this.regenRate;
	            int healed = (int)this.regenAccum;       // 取整数部分回血，小数留待累积
	            if (healed > 0) {
	               this.stats[1] += healed;
	               this.regenAccum -= (float)healed;
	            }
	            this.clampStats();
	         }

	         // While hitCooldown is above 0, the state switch is skipped for this frame.
	         if (this.hitCooldown > 0) {
	            return false;
	         }

	         switch(this.actionState) {
	         case 0:
	        	this.readAnimVelocity();
	        	this.facingSign();
	            break;
	         case 1:
	        	 this.readAnimVelocity();  
	        	 // The Warrior walks only on frames where facingSign reported neither a new claim
	        	 // nor a shot at the hero.
	        	 if (!this.facingSign()) {
	               boolean canMove = !this.isBouncing();
	               // buffs[7] or buffs[2] being active stops movement, as does a bounce in
	               // progress; an active buffs[0] allows movement regardless of both.
	               if (this.buffs != null) {
	                  if (this.buffs[7][0] > 0 || this.buffs[2][0] > 0) {
	                     canMove = false;
	                  }

	                  if (this.buffs[0][0] > 0) {
	                     canMove = true;
	                  }
	               }

	               boolean shouldMove = true;
	               // Each move advances pathPos by attackSpeed times GameScreen.getMode().
	               int step = this.attackSpeed * GameScreen.getMode();
	               if (canMove) {
	               	  float factor = 1.0F;
	                  // buffs[5][1] is read as a percent. With step 2 and factor 0.5,
	                  // attackProgress goes 1.0 then 2.0, so the Warrior moves every second frame;
	                  // with a factor of 1 or more it moves every frame, and the reset to 0
	                  // discards any excess.
	                  if (this.buffs[5][0] > 0) {
	                     factor = (float)this.buffs[5][1] / 100.0F;
	                  }
	                  this.attackProgress += (float)step * factor;   // factor在buff上会改变
	                  if (this.attackProgress >= (float)step) {
	                     this.attackProgress = 0.0f;
	                  } else {
	                     shouldMove = false;
	                  }
	               } else {
	                  shouldMove = false;
	               }

	               if (shouldMove) {
	                  this.pathPos += step;  // pathPos跟attackSpeed挂钩，控制单位移动速度
	                  // Reaching the route's end calls findNearestTarget with the negated
	                  // stats[46], removes this Warrior from enemies, releases its claim and calls
	                  // setPaused(false); pathX is never indexed past its end.
	                  if (this.pathPos >= GameScreen.hud2.map.pathX[this.pathRoute].length) {
	                     GameScreen.instance.findNearestTarget(-this.stats[46], this);
	                     if (GameScreen.instance.enemies.contains(this)) {
	                        GameScreen.instance.enemies.remove(this);
	                     }

	                     if (this.target5 != null && GameScreen.sprites.containsKey(this.target5)) {
	                        GameScreen.sprites.remove(this.target5);
	                     }

	                     this.target5 = null;
	                     this.setPaused(false);
	                     break;
	                  }

	                  // Facing follows the x change between consecutive path points: 2 for
	                  // rightward moves, 3 for leftward ones, and no change when x is equal.
	                  this.setPosition(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos], GameScreen.hud2.map.pathY[this.pathRoute][this.pathPos]);
	                  if (this.pathPos > 0) {
	                     if (GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos] > GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos - 1]) {
	                        this.setFacing(2);
	                     } else if (GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos] < GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos - 1]) {
	                        this.setFacing(3);
	                     }
	                  }
	               }
	         }
	         break;
	         case 11:
	        	// exitRunState runs on every frame of state 11. Once the animation is done, the
	        	// claim is released, stats[48] points are added when receiveMoney is set, and the
	        	// Warrior leaves enemies, spawns drops, releases its target and calls
	        	// setPaused(false).
	        	this.exitRunState();
	           	if (this.isAnimDone()) {
	           		if (this.target5 != null
	           			&& GameScreen.sprites.containsKey(this.target5)) {
	           			GameScreen.sprites.remove(this.target5);
	           		}

	           		if (GameScreen.receiveMoney) {
	           			GameScreen.instance.addPoints(this.stats[48]);
	           		}

	           		if (GameScreen.instance.enemies.contains(this)) {
	           			GameScreen.instance.enemies.remove(this);
	           		}

	           		this.spawnDrops();
	           		this.releaseTarget();
	           		this.setPaused(false);
	           	}

	           	return false;
	         case 19: {
	           	// spawnDrops and exitRunState are called on every frame of state 19.
	           	this.spawnDrops();
	           	this.exitRunState();
	           	// Velocity is in pixels, while positions are fixed point with 8 fraction bits:
	           	// velX 1.5 adds 384, which is one and a half pixels.
	           	this.xPos += (int)(this.velX * 256.0F);   // xPos, yPos代表单位位置
	           	this.yPos += (int)(this.velY * 256.0F);
	           	int pixelX = this.xPos >> 8;
	           	int pixelY = this.yPos >> 8;
	           	// Leaving the 800 by 480 area with no bounces left shakes the screen and starts
	           	// state 11. With bounces left, an x still inside means the sprite left through the
	           	// top or bottom, so velY flips; otherwise velX flips. The position is not moved
	           	// back inside.
	           	if ((pixelX < 0 || pixelX > 800 || pixelY < 0 || pixelY > 480) && this.bounceCount <= 0) {
	           		GameScreen.instance.shake(4, 6, 6);
	           		this.setActionState(11, this.facing);
	           	} else {
	           		if (pixelX < 0 || pixelX > 800 || pixelY < 0 || pixelY > 480) {
	           			--this.bounceCount;
	           			if (pixelX >= 0 && pixelX <= 800) {
	           				this.velY = -this.velY;
	           			} else {
	           				this.velX = -this.velX;
	           			}

	           			GameScreen.instance.shake(4, 6, 6);
	           		}
	           	}
	           	break;
	         }
	         case 29:    // 攻击的方向控制
	        	 // In level type 4 the attack aims at target5; losing it, or finishing the
	        	 // animation, returns the Warrior to state 0, where the cooldown and target checks
	        	 // run again.
	        	 if (GameScreen.levelType == 4) {
	        		 if (this.target5 == null) {
	        			 this.setActionState(0, this.facing);
	        			 break;
	        		 }
	        		 if (this.facing != this.facingFor(this.target5)) {
	        			 this.setFacing(this.facingFor(this.target5));
	        		 }
	        		 if (this.isAnimDone()) {
	        			 this.setActionState(0, this.facing);
	        			 break;
	        		 }
	        		 // On the key frame the spawn point is the center of box 2, or of box 1 when
	        		 // box 2 is not valid: a box of (100, 50, 140, 90) gives (120, 70), spawned at
	        		 // fixed point (30720, 17920). The cooldown restarts at the shot, and
	        		 // Sprite.spawn must return a PathSprite or null for kind, or the cast throws.
	        		 if (this.isOnKeyFrame()) {
	        			 this.readBox(2, this.boxA);
	        			 if (!this.isBoxValid(this.boxA)) {
	        				 this.readBox(1, this.boxA);
	        			 }

	        			 Sprite target = this.target5;
	        			 if (target != null) {
	        				 this.resetCooldown();  // 重置攻击冷却
	        				 PathSprite projectile = (PathSprite)Sprite.spawn(this.kind, 
	        					 (this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1)) << 8, 
	        					 (this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1)) << 8);
	        				 if (projectile != null && target != null) {
	        					 projectile.target4 = target;
	        					 projectile.applyAction(this, (byte)1);
	        				 }	
	        			 }
	        		 }
	        		 break;
	        	 }

	        	 // Other level types aim at the hero, keep facing it and use the same key-frame
	        	 // spawn.
	        	 if (this.facing != this.facingFor(GameScreen.instance.hero)) {
	        		 this.setFacing(this.facingFor(GameScreen.instance.hero));
	        	 }

	        	 if (this.isAnimDone()) {
	        		 this.setActionState(0, this.facing);
	        	 } else if (this.isOnKeyFrame()) {
	        		 this.readBox(2, this.boxA);
	        		 if (!this.isBoxValid(this.boxA)) {
	        			 this.readBox(1, this.boxA);
	        		 }

	        		 Unit hero = GameScreen.instance.hero;
	        		 if (hero != null) {
	        			 this.resetCooldown();
	        			 PathSprite projectile = (PathSprite)Sprite.spawn(this.kind, 
	        			           (this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1)) << 8, 
	        			           (this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1)) << 8);
	        			if (projectile != null && hero != null) {
	        				projectile.target4 = hero;
	        				projectile.applyAction(this, (byte)1);
	        			}
	        		}
	        	}
	        	break;
	         default:
	        	break;
	         }
		}
		return false;
	}

	@Override
	public final boolean tickActions() {
		if (super.tickActions()) {
			// tickState runs only when the base tick returns true, and that result is passed on.
			this.tickState();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean tickBuffs() {
		// Each row of buffs is a countdown in [0] and a value in [1]; every active row drops by
		// one per call.
		for(int index = 0; this.buffs != null && index < this.buffs.length; ++index) {
			if (this.buffs[index][0] > 0) {
				--this.buffs[index][0];
				// Rows 3, 4 and 8 hit for their value each time the old count was a multiple of 8:
				// a count of 16 becomes 15, and 15 + 1 = 16 triggers the hit. State flag 64 is set
				// first.
				if ((index == 3 || index == 4 || index == 8)
				&& (this.buffs[index][0] + 1) % 8 == 0) {
					this.setStateFlags(64);
					this.takeHit(-this.buffs[index][1], false);
				}

				// Row 0 pushes the Warrior back along the path by its value each frame, but only
				// while the result stays above 0: pathPos 10 with value 3 becomes 7, and pathPos 3
				// stays.
				if (index == 0) {
					if (this.pathPos - this.buffs[index][1] > 0) {
						this.pathPos -= this.buffs[index][1];
						this.setPosition(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos], 
							GameScreen.hud2.map.pathY[this.pathRoute][this.pathPos]);
					}
				}

				// Row 1 acts once: its count is zeroed at once, adjustHp takes its value away and
				// exitRunState runs.
				if (index == 1) {
					this.buffs[index][0] = 0;
					this.adjustHp(-this.buffs[index][1]);
					this.exitRunState();
			    }

				// Row 5 calls enterRunState on each frame while row 1 is not active.
				if (index == 5 && this.buffs[1][0] <= 0) {
					this.enterRunState();
				}
			} else if (this.buffs[index][0] == 0) {
				// At count 0, row 5 clears its value and moves to -1, so this branch is not
				// reached again until the count is set anew; other rows only clear their value.
				if (index == 5) {
					this.buffs[index][1] = 0;
					this.buffs[index][0] = -1;
					this.exitRunState();
			    } else {
			       this.buffs[index][1] = 0;
			    }
			}
	    }
		return false;
	}
}
