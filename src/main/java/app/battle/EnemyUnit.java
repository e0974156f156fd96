/*
 * Drives one enemy unit in a battle. It loads its stats from table rows, walks along a map path,
 * picks a target, fires projectiles, casts its skill, regenerates, ticks buffs and draws itself
 * with bars. Each frame, tickActions runs tickState only when the base class reports progress.
 * tickState updates timers and stats[1], then dispatches on actionState: state 1 walks, 0 waits,
 * 16 shoots, 17 casts and 11 finishes death, while facingSign, called from states 0 and 1, chooses
 * the next state. In level type 4 enemies attack flagged actors and claim them through the shared
 * GameScreen.sprites map; elsewhere only the hero is attacked, and setOwner marks which enemy
 * engages it.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.animation.Animation2;
import com.valvotia.item.TextTable;
import wp.display.PaintCanvas;

public final class EnemyUnit extends Sprite {
   /**
    * Width in drawing units of the bars drawn over the unit; static, so every instance shares it.
    */
   public static int barWidth = 50;
   /**
    * Sprite aimed at by the next projectile in state 16 outside level type 4; facingSign sets it
    * when an attack begins.
    */
   public Sprite target2;
   /**
    * Percentage of stats[1] over stats[2] at or below which the skill may be cast; zero or less
    * disables casting. For example, threshold 30 with 30 of 120 gives 30*100/120 = 25, which
    * allows it.
    */
   public int threshold;
   public Skill skill;
   /**
    * Path step per move, copied from stats[12] in loadLevel; buff row 10 scales it.
    */
   public int baseSpeed = 1;
   /**
    * Carries progress between ticks so a slowed unit steps only on some ticks; reset to zero on
    * each step taken.
    */
   float moveAccum = 0.0F;
   /**
    * Attack radius, compared against squared distance so no square root is needed; 60 covers a
    * squared distance of up to 3600.
    */
   public int sightRange = 60;
   /**
    * First argument of Sprite.spawn when creating projectiles; loadLevel replaces it from
    * readAttr.
    */
   public int layer = 28;
   /**
    * Actor claimed in level type 4; while set, GameScreen.sprites maps it to this unit, and each
    * place that clears it also removes that entry so another enemy may claim it.
    */
   Sprite lockedTarget = null;

   /**
    * Restarts the attack cooldown stats[33] from its full length stats[34]; runs on the projectile
    * key frame, after which states 0 and 1 count it down.
    */
   private void resetCooldown() {
      this.stats[33] = this.stats[34];
   }

   /**
    * Reloads this unit's stats from row flags of the level and unit tables. A positive level first
    * selects that row, while 0 keeps the current row, which tickState relies on. Both buff arrays
    * are always replaced by zero-filled ones, so any active buff ends.
    */
   private void loadLevel(int level) {
      if(level > 0) {
         this.flags = level;
      }

      if(super.buffTemplate == null) {
         super.buffTemplate = new short[14][3];
      } else {
         super.buffTemplate = null;
         super.buffTemplate = new short[14][3];
      }

      // A negative row skips all table reads and leaves earlier stats in place; only the buff
      // arrays are rebuilt.
      if(this.flags >= 0) {
         this.stats[64] = TextTable.levelRows[this.flags][14];
         this.stats[39] = TextTable.levelRows[this.flags][5];
         if(this.stats[39] < 0) {
            this.stats[39] = 0;
         }

         this.stats[5] = TextTable.unitRows[this.flags][1];
         this.stats[17] = TextTable.unitRows[this.flags][2];
         this.stats[18] = TextTable.unitRows[this.flags][9];
         // Cooldown and its full length start equal, so a new unit waits a whole cooldown before
         // its first shot.
         this.stats[34] = TextTable.unitRows[this.flags][10];
         this.stats[33] = TextTable.unitRows[this.flags][10];
         // Both branches scale column 4 of the unit row by waveSpeed percent; only level types 1,
         // 3 and 5 add endless growth on top.
         if(GameScreen.levelType != 3 && GameScreen.levelType != 1 && GameScreen.levelType != 5) {
            this.stats[1] = TextTable.unitRows[this.flags][4] * GameScreen.instance.waveSpeed / 100;
            this.stats[2] = TextTable.unitRows[this.flags][4] * GameScreen.instance.waveSpeed / 100;
         } else {
            this.stats[1] = TextTable.unitRows[this.flags][4] * GameScreen.instance.waveSpeed / 100;
            this.stats[2] = TextTable.unitRows[this.flags][4] * GameScreen.instance.waveSpeed / 100;
            // Growth adds endlessHpPercent of the base once per whole multiple of rounds.length in
            // endlessFlag. For example, endlessFlag 7 with 3 rounds gives 2, so base 200 at 10
            // percent becomes 200 + 2*2000/100 = 240.
            if(GameScreen.instance.endlessHpPercent > 0) {
               int rounds = GameScreen.instance.endlessFlag / GameScreen.instance.rounds.length;
               int hp = this.stats[1];
               this.stats[1] = hp + rounds * (this.stats[1] * GameScreen.instance.endlessHpPercent) / 100;
               // stats[2] is set equal to stats[1], so the ratio used by the bar and the skill
               // threshold starts at 100 percent.
               this.stats[2] = this.stats[1];
            }
         }

         this.stats[12] = TextTable.unitRows[this.flags][0];
         this.stats[46] = TextTable.unitRows[this.flags][3];
         this.stats[48] = TextTable.unitRows[this.flags][11];
         this.stats[47] = TextTable.unitRows[this.flags][6];
         this.stats[3] = TextTable.unitRows[this.flags][5];
         this.stats[4] = TextTable.unitRows[this.flags][5];
         // One column feeds both sightRange and stats[35].
         this.sightRange = this.stats[35] = TextTable.unitRows[this.flags][8];
         this.baseSpeed = this.stats[12];
         this.stats[63] = TextTable.unitRows[this.flags][7];
         this.stats[55] = TextTable.levelRows[this.flags][3];
         this.stats[56] = TextTable.levelRows[this.flags][8] * TextTable.levelRows[this.flags][16];
         this.layer = this.readAttr(16399);
         // Column 10 of the level row indexes itemRows; -1 means no entry and leaves stats[60]
         // unchanged.
         if(TextTable.levelRows[this.flags][10] != -1) {
            this.stats[60] = TextTable.itemRows[TextTable.levelRows[this.flags][10]][5];
         }

         short skillId = TextTable.levelRows[this.flags][11];
         this.threshold = TextTable.levelRows[this.flags][12];
         // A new Skill object replaces the previous one on every load, including the reload after
         // the boss change in state 17.
         this.skill = new Skill(skillId, this);
         GameScreen.instance.selectEntry(TextTable.levelRows[this.flags][2]);
         super.ensureShadow();
         this.setShadowFrame(TextTable.levelRows[this.flags][6]);
         // stats[63] is regeneration in sixteenths per tick, which tickState accumulates;
         // stats[63] of 4 gives 0.25, so one point every fourth tick.
         super.regenRate = this.stats[63] / 16.0F;
      }

      if(super.buffs == null) {
         super.buffs = new short[14][2];
      } else {
         super.buffs = null;
         super.buffs = new short[14][2];
      }

   }

   /**
    * True for action states 20, 21, 30 and 31; such sprites are not claimed and make an engaged
    * enemy walk on.
    */
   private static boolean isUntargetable(Sprite sprite) {
      return sprite.actionState == 20 || sprite.actionState == 21 || sprite.actionState == 30 || sprite.actionState == 31;
   }

   /**
    * Returns 3 when the other sprite lies at smaller x and 2 otherwise, including equal x. The
    * path walker in state 1 uses the same codes: 2 for rising x and 3 for falling x.
    */
   private int facingOf(Sprite other) {
      return this.xPos > other.xPos? 3:2;
   }

   // Picks a target in sight and switches between walking, attacking and casting the skill.
   private void facingSign() {
      // Level type 4: scan the actor list for a claimable target when none is locked, otherwise
      // re-check the locked one.
      if(GameScreen.levelType == 4) {
         int index = GameScreen.firstActorIndex;
         if(this.lockedTarget == null) {
            // Follows the nextIndex chain until -1 or until a target is locked; candidates need
            // the state flag and an object type of 31 or 16.
            for(; index != -1 && this.lockedTarget == null; index = GameScreen.nextIndex[index]) {
               final Sprite candidate = GameScreen.actors[index];
               if(candidate.hasStateFlag(-2147483640) && (Assets.objectTypes[candidate.objectId] == 31 || Assets.objectTypes[candidate.objectId] == 16)) {
                  // Positions are fixed point with 8 fractional bits, so the shift gives whole
                  // units before squaring.
                  final int selfX = this.xPos >> 8;
                  final int selfY = this.yPos >> 8;
                  final int otherX = candidate.xPos >> 8;
                  final int otherY = candidate.yPos >> 8;
                  int dx2 = MathUtil.power(selfX - otherX, 2);
                  int dy2 = MathUtil.power(selfY - otherY, 2);
                  int distSq = dx2 + dy2;
                  // The containsKey test keeps an actor claimed by another unit from being taken
                  // again, and put records this unit's claim.
                  if(distSq <= this.sightRange * this.sightRange && !isUntargetable(candidate) && !GameScreen.sprites.containsKey(candidate)) {
                     GameScreen.sprites.put(candidate, this);
                     this.lockedTarget = candidate;
                     int dir = this.facingOf(candidate);
                     this.setFacing(dir);
                     if(candidate == GameScreen.instance.hero) {
                        // Casting needs a positive threshold, the ratio at or under it, a ready
                        // skill, the hero within radius skill.level and the hero not in state 20;
                        // stats[2] must be non-zero, as it is a divisor.
                        if(this.threshold > 0 && this.threshold >= this.stats[1] * 100 / this.stats[2] && !isUntargetable(candidate) && this.skill.isReady() && distSq <= this.skill.level * this.skill.level && GameScreen.instance.hero.actionState != 20) {
                           this.setActionState(17, dir);
                           GameScreen.instance.hero.setOwner(this);
                           return;
                        }

                        // While buff row 10 is active or the hero cannot be targeted, the unit
                        // walks instead of attacking and gives up hero ownership if it holds it.
                        if(super.buffs[10][0] > 0 || isUntargetable(candidate)) {
                           if(this.actionState != 1) {
                              this.setActionState(1, dir);
                              if(GameScreen.instance.hero.owner == this) {
                                 GameScreen.instance.hero.setOwner((Sprite)null);
                              }
                           }
                           return;
                        }

                        if(distSq <= this.sightRange * this.sightRange && !isUntargetable(candidate)) {
                           // Still cooling down: stop in state 0 while the countdown runs; at
                           // zero, enter state 16 to fire.
                           if(this.stats[33] > 0 && this.actionState != 0) {
                              this.setActionState(0, dir);
                           } else if(this.stats[33] <= 0) {
                              this.target2 = GameScreen.instance.hero;
                              this.setActionState(16, dir);
                              GameScreen.instance.hero.setOwner(this);
                           }
                        } else if(this.actionState != 1) {
                           this.setActionState(1, dir);
                           if(GameScreen.instance.hero.owner == this) {
                              GameScreen.instance.hero.setOwner((Sprite)null);
                           }

                           if(this.lockedTarget != null) {
                              if(GameScreen.sprites.containsKey(this.lockedTarget)) {
                                 GameScreen.sprites.remove(this.lockedTarget);
                              }

                              this.lockedTarget = null;
                           }
                        }
                     } else if(distSq <= this.sightRange * this.sightRange && !isUntargetable(candidate)) {
                        if(this.stats[33] > 0 && this.actionState != 0) {
                           this.setActionState(0, dir);
                        } else if(this.stats[33] <= 0) {
                           this.target2 = candidate;
                           this.setActionState(16, dir);
                        }
                     } else if(this.actionState != 1) {
                        this.setActionState(1, dir);
                        if(GameScreen.instance.hero.owner == this) {
                           GameScreen.instance.hero.setOwner((Sprite)null);
                        }

                        if(this.lockedTarget != null) {
                           if(GameScreen.sprites.containsKey(this.lockedTarget)) {
                              GameScreen.sprites.remove(this.lockedTarget);
                           }

                           this.lockedTarget = null;
                        }
                     }
                  }
               }
            }
         } else {
            // A target is already locked: re-measure the distance to it and either keep attacking
            // or release it.
            final int selfX = this.xPos >> 8;
            final int selfY = this.yPos >> 8;
            final int targetX = this.lockedTarget.xPos >> 8;
            final int targetY = this.lockedTarget.yPos >> 8;
            int dx2 = MathUtil.power(selfX - targetX, 2);
            int dy2 = MathUtil.power(selfY - targetY, 2);
            int distSq = dx2 + dy2;
            // Same priority as the scan: skill first, then the walk conditions, then attack when
            // in range. Leaving range also drops the lock, so a later tick may claim something
            // new.
            if(this.lockedTarget == GameScreen.instance.hero) {
               if(this.threshold > 0 && this.threshold >= this.stats[1] * 100 / this.stats[2] && this.skill.isReady() && distSq <= this.skill.level * this.skill.level && !isUntargetable(GameScreen.instance.hero)) {
                  this.setActionState(17, this.facing);
                  GameScreen.instance.hero.setOwner(this);
               } else if(super.buffs[10][0] > 0 || isUntargetable(GameScreen.instance.hero)) {
                  if(this.actionState != 1) {
                     this.setActionState(1, this.facing);
                     if(GameScreen.instance.hero.owner == this) {
                        GameScreen.instance.hero.setOwner((Sprite)null);
                     }

                     if(this.lockedTarget != null) {
                        if(GameScreen.sprites.containsKey(this.lockedTarget)) {
                           GameScreen.sprites.remove(this.lockedTarget);
                        }

                        this.lockedTarget = null;
                     }
                  }
               } else if(distSq <= this.sightRange * this.sightRange) {
                  if(this.stats[33] > 0 && this.actionState != 0) {
                     this.setActionState(0, this.facing);
                  } else if(this.stats[33] <= 0) {
                     this.target2 = GameScreen.instance.hero;
                     this.setActionState(16, this.facing);
                     GameScreen.instance.hero.setOwner(this);
                  }
               } else if(this.actionState != 1) {
                  this.setActionState(1, this.facing);
                  if(GameScreen.instance.hero.owner == this) {
                     GameScreen.instance.hero.setOwner((Sprite)null);
                  }

                  if(this.lockedTarget != null) {
                     if(GameScreen.sprites.containsKey(this.lockedTarget)) {
                        GameScreen.sprites.remove(this.lockedTarget);
                     }

                     this.lockedTarget = null;
                  }
               }
            } else if(distSq <= this.sightRange * this.sightRange && !isUntargetable(this.lockedTarget)) {
               if(this.stats[33] > 0 && this.actionState != 0) {
                  this.setActionState(0, this.facing);
               } else if(this.stats[33] <= 0) {
                  this.target2 = this.lockedTarget;
                  this.setActionState(16, this.facing);
               }
            } else if(this.actionState != 1) {
               this.setActionState(1, this.facing);
               if(GameScreen.instance.hero.owner == this) {
                  GameScreen.instance.hero.setOwner((Sprite)null);
               }

               if(this.lockedTarget != null) {
                  if(GameScreen.sprites.containsKey(this.lockedTarget)) {
                     GameScreen.sprites.remove(this.lockedTarget);
                  }

                  this.lockedTarget = null;
               }
            }
         }
      } else if(GameScreen.instance.hero != null) {
         int selfX = this.xPos >> 8;
         int selfY = this.yPos >> 8;
         int heroX = GameScreen.instance.hero.xPos >> 8;
         int heroY = GameScreen.instance.hero.yPos >> 8;
         int dx2 = MathUtil.power(selfX - heroX, 2);
         int dy2 = MathUtil.power(selfY - heroY, 2);
         int distSq = dx2 + dy2;
         if(this.threshold > 0 && this.threshold >= this.stats[1] * 100 / this.stats[2] && this.skill.isReady() && distSq <= this.skill.level * this.skill.level && GameScreen.instance.hero.actionState != 20) {
            this.setActionState(17, this.facing);
            GameScreen.instance.hero.setOwner(this);
         } else if(super.buffs[10][0] > 0 || GameScreen.instance.hero.actionState == 20) {
            if(this.actionState != 1) {
               this.setActionState(1, this.facing);
               if(GameScreen.instance.hero.owner == this) {
                  GameScreen.instance.hero.setOwner((Sprite)null);
               }
            }
         } else if(distSq <= this.sightRange * this.sightRange) {
            if(this.stats[33] > 0 && this.actionState != 0) {
               this.setActionState(0, this.facing);
            } else if(this.stats[33] <= 0) {
               this.target2 = GameScreen.instance.hero;
               this.setActionState(16, this.facing);
               GameScreen.instance.hero.setOwner(this);
            }
         } else if(this.actionState != 1) {
            this.setActionState(1, this.facing);
            if(GameScreen.instance.hero.owner == this) {
               GameScreen.instance.hero.setOwner((Sprite)null);
            }
         }
      }

   }

   /**
    * Counts the attack cooldown stats[33] down by one per call and stops at zero. States 0 and 1
    * call it after facingSign, so a cooldown of 30 allows a shot about 30 ticks after the last.
    */
   private void readAnimVelocity() {
      if(this.stats[33] > 0) {
         --this.stats[33];
      }
   }

   @Override
   public final int interactWith(Sprite target) {
      int damage = this.stats[5];
      boolean hidden = target.isCritical;
      target.takeHit(-damage, false);
      return damage;
   }

   @Override
   public final void reset() {
      super.reset();
   }

   @Override
   public final void drawSprite(PaintCanvas canvas) {
      if(this.displayAnim != null) {
         this.drawFx(canvas);
         // bounceOffset also shifts drawing vertically; an offset of -6 gives a scale factor of
         // 1.2.
         float scale = -this.bounceOffset / 30.0F;
         int drawX = this.xPos >> 8;
         int drawY = (this.yPos >> 8) + (int)this.bounceOffset;
         this.drawOverlay(canvas);
         if(this.bouncing) {
            canvas.scaleCanvas(scale + 1.0F, scale + 1.0F, drawX, drawY);
         }

         this.displayAnim.setPosition(drawX, drawY);
         this.displayAnim.draw(canvas);
         this.drawShadowAnim(canvas);
         this.drawMarker(canvas);
         if(this.showBar) {
            --this.barTimer;
            this.readBox(1, this.boxA);
            // Centres the bar on box 1: the left edge plus half the box width, minus half of
            // barWidth.
            int barX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1) - barWidth / 2;
            int barY = this.boxA[1] - 15 + (int)this.bounceOffset;
            int savedColor = canvas.getColor();
            // A positive stats[3] adds a second bar below, sized by stats[3] over stats[4], with a
            // taller backing; otherwise the backing is 8 high.
            if(this.stats[3] > 0) {
               canvas.setColor(-2147483648);
               canvas.fillRect(barX - 3, barY - 1, barWidth + 6, 11);
               canvas.setColor(16380170);
               canvas.fillRect(barX, barY + 6, barWidth * this.stats[3] / this.stats[4], 3);
            } else {
               canvas.setColor(-2147483648);
               canvas.fillRect(barX - 3, barY - 1, barWidth + 6, 8);
            }

            canvas.setColor(-65536);
            // Length is barWidth scaled by stats[1] over stats[2]; 50 of 200 gives 50*50/200 = 12.
            // Two 3-high strips in different colours form one 6-high bar.
            canvas.fillRect(barX, barY, barWidth * this.stats[1] / this.stats[2], 3);
            canvas.setColor(-7071465);
            barY += 3;
            canvas.fillRect(barX, barY, barWidth * this.stats[1] / this.stats[2], 3);
            // Restores the caller's colour so later drawing is unaffected.
            canvas.setColor(savedColor);
         }

         this.drawCritAnim(canvas);
         this.drawMessages(canvas);
         // Buff icons are hidden in state 11.
         if(this.actionState != 11) {
            this.drawBuffs(canvas);
         }

         if(this.bouncing) {
            canvas.resetMatrix();
         }

      }
   }

   @Override
   public final boolean tickState() {
      if(super.tickState()) {
         // When this flag is set, the unit starts walking facing 3, clears the flag so this runs
         // once, gets an overlay when it has no shadow, and loads stats from its current row with
         // loadLevel(0).
         if(this.hasStateFlag(1074266112)) {
            this.setActionState(1, 3);
            this.clearStateFlags(1074266112);
            if(this.shadowAnim == null) {
               this.overlayAnim = new Animation2(Assets.animations[87]);
               this.overlayAnim.setAction(1);
            }

            this.loadLevel(0);
         }

         if(this.skill != null) {
            this.skill.tickCooldown();
         }

         this.tickStun();
         this.updateBounce();
         if(this.stats[1] <= 0 && this.actionState != 11) {
            this.setActionState(11, this.facing);
         }

         if(this.stats[63] > 0 && this.actionState != 11) {
            // Whole points are added and the fraction stays in regenAccum.
            this.regenAccum += this.regenRate;
            int gained = (int)this.regenAccum;
            if(gained > 0) {
               this.stats[1] += gained;
               this.regenAccum -= (float)gained;
            }
         }

         this.clampStats();
         // Actions wait while hitCooldown is positive.
         if(this.hitCooldown <= 0) {
            switch(this.actionState) {
            case 0:
               this.facingSign();
               this.readAnimVelocity();
               break;
            case 1:
               this.facingSign();
               this.readAnimVelocity();
               // A bouncing unit stands still, and buff rows 7 and 2 also stop it; row 0 forces
               // movement even then.
               boolean visible = this.isBouncing();
               boolean moving = visible?false:true;
               if(super.buffs != null) {
                  if(super.buffs[7][0] > 0 || super.buffs[2][0] > 0) {
                     moving = false;
                  }

                  if(super.buffs[0][0] > 0) {
                     moving = true;
                  }
               }

               int advance = 1;
               float speed = this.baseSpeed;
               if(moving) {
                  // Buff row 5 scales the per-tick gain by its magnitude over 200; buff row 10
                  // raises speed by its magnitude as a percentage of baseSpeed.
                  float slowFactor = 1.0F;
                  if(super.buffs[5][0] > 0) {
                     slowFactor = super.buffs[5][1] / 2.0F / 100.0F;
                  }

                  if(super.buffs[10][0] > 0) {
                     speed += super.buffs[10][1] / 100.0F * this.baseSpeed;
                  }

                  // A step happens when the accumulator reaches speed. With speed 2 and a row 5
                  // magnitude of 100 the gain is 1 per tick, so the unit steps every second tick;
                  // with no slow it steps each tick.
                  this.moveAccum = slowFactor * speed + this.moveAccum;
                  if(this.moveAccum >= speed) {
                     this.moveAccum = 0.0F;
                  } else {
                     advance = 0;
                  }
               } else {
                  advance = moving?1:0;
               }

               if(advance != 0) {
                  // The step skips (int)speed path points, so a speed of 2.5 advances 2.
                  this.pathPos += (int)speed;
                  // At the path end, passes -stats[46] to findNearestTarget, leaves the enemy list
                  // and drops its claim and hero ownership. The break skips the position update
                  // below, which would index past the array.
                  if(this.pathPos >= GameScreen.hud2.map.pathX[this.pathRoute].length) {
                     GameScreen.instance.findNearestTarget(-this.stats[46], this);
                     if(GameScreen.instance.enemies.contains(this)) {
                        GameScreen.instance.enemies.remove(this);
                     }

                     if(this.lockedTarget != null && GameScreen.sprites.containsKey(this.lockedTarget)) {
                        GameScreen.sprites.remove(this.lockedTarget);
                     }

                     this.lockedTarget = null;
                     if(GameScreen.instance.hero != null && GameScreen.instance.hero.owner == this) {
                        GameScreen.instance.hero.setOwner((Sprite)null);
                     }

                     this.setPaused(false);
                     break;
                  }

                  this.setPosition(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos], GameScreen.hud2.map.pathY[this.pathRoute][this.pathPos]);
                  // Facing follows the x change between path points and stays unchanged on
                  // vertical moves.
                  if(this.pathPos > 0) {
                     if(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos] > GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos - 1]) {
                        this.setFacing(2);
                     } else if(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos] < GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos - 1]) {
                        this.setFacing(3);
                     }
                  }
               }
               break;
            case 11:
               // Death: once the animation ends, the claim is released, stats[48] points are given
               // if receiveMoney is set, drops spawn and the unit leaves the enemy list.
               this.exitRunState();
               if(this.isAnimDone()) {
                  if(this.lockedTarget != null && GameScreen.sprites.containsKey(this.lockedTarget)) {
                     GameScreen.sprites.remove(this.lockedTarget);
                  }

                  if(GameScreen.receiveMoney) {
                     GameScreen.instance.addPoints(this.stats[48]);
                  }

                  this.spawnDrops();
                  this.setPaused(false);
                  this.releaseTarget();
                  if(GameScreen.instance.enemies.contains(this)) {
                     GameScreen.instance.enemies.remove(this);
                  }
               }
               break;
            case 16:
               if(GameScreen.levelType != 4) {
                  // Outside level type 4 the shot aims at target2 while the unit faces the hero,
                  // so GameScreen.instance.hero must be non-null here.
                  if(this.facing != this.facingOf(GameScreen.instance.hero)) {
                     this.setFacing(this.facingOf(GameScreen.instance.hero));
                  }

                  if(this.isAnimDone()) {
                     this.setActionState(0, this.facing);
                  } else if(this.isOnKeyFrame() && this.target2 != null) {
                     this.resetCooldown();
                     PathSprite projectile = (PathSprite)Sprite.spawn(this.layer, this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1) << 8, this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1) << 8);
                     if(projectile != null && this.target2 != null) {
                        projectile.target4 = this.target2;
                        projectile.applyAction(this, (byte)1);
                     }
                  }
               } else {
                  // In level type 4 the locked target is followed, and losing it ends the shot.
                  if(this.lockedTarget == null) {
                     this.setActionState(0, this.facing);
                  } else {
                     if(this.facing != this.facingOf(this.lockedTarget)) {
                        this.setFacing(this.facingOf(this.lockedTarget));
                     }
                     if(this.isAnimDone()) {
                        this.setActionState(0, this.facing);
                     } else if(this.isOnKeyFrame() && this.lockedTarget != null) {
                        // Spawns from the centre of box 2 when it is valid, otherwise from box 1.
                        this.readBox(2, this.boxA);
                        if(!this.isBoxValid(this.boxA)) {
                           this.readBox(1, this.boxA);
                        }
                        this.resetCooldown();
                        PathSprite projectile = (PathSprite)Sprite.spawn(this.layer,
                                 this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1) << 8,
                                 this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1) << 8);
                        if(projectile != null && this.lockedTarget != null) {
                           projectile.target4 = this.lockedTarget;
                           projectile.applyAction(this, (byte)1);
                        }
                     }
                  }
               }
               break;
            case 17:
               if(this.facing != this.facingOf(GameScreen.instance.hero)) {
                  this.setFacing(this.facingOf(GameScreen.instance.hero));
               }

               // When the cast animation ends the unit waits in state 0. A boss-change skill swaps
               // in animation 93 and reloads row 20, which also replaces the skill and clears
               // buffs.
               if(this.isAnimDone()) {
                  this.setActionState(0, this.facing);
                  this.skill.resetCooldown();
                  if(this.skill.type == SkillType.SK_T_BOSSCHANGE) {
                     this.classIndex = 93;
                     this.displayAnim.setData(Assets.animations[93]);
                     this.loadLevel(20);
                  }
               } else if(this.isOnKeyFrame()) {
                  // The hero is affected only if still within skill.level on the key frame.
                  // applySkill and the frame delay then apply, while baseDamage is dealt only when
                  // box 2 overlaps the hero's box 1.
                  int selfX = this.xPos >> 8;
                  int selfY = this.yPos >> 8;
                  int heroX = GameScreen.instance.hero.xPos >> 8;
                  int heroY = GameScreen.instance.hero.yPos >> 8;
                  int dx2 = MathUtil.power(selfX - heroX, 2);
                  int dy2 = MathUtil.power(selfY - heroY, 2);
                  if(dx2 + dy2 <= this.skill.level * this.skill.level) {
                     GameScreen.instance.hero.applySkill(this.skill);
                     this.readBox(2, this.boxA);
                     GameScreen.instance.hero.readBox(1, this.boxB);
                     this.skill.resetCooldown();
                     this.applyFrameDelay();
                     GameScreen.instance.hero.setAnimSpeed(this.frameDelay());
                     if(MathUtil.boxesOverlap(this.boxA, this.boxB)) {
                        Skill usedSkill = this.skill;
                        Unit hero = GameScreen.instance.hero;
                        int damage = usedSkill.baseDamage;
                        GameScreen.instance.hero.takeHit(-damage, false);
                     }
                  }
               }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            default:
               break;
            }
         }
      }

      return false;
   }

   @Override
   public final boolean tickActions() {
      // tickState runs only on ticks where the base class advanced.
      boolean advanced = super.tickActions();
      if(advanced) {
         this.tickState();
         return true;
      } else {
         return false;
      }
   }

   @Override
   final boolean isBouncing() {
      return this.bouncing;
   }

   @Override
   public final boolean tickBuffs() {
      for(int index = 0; super.buffs != null && index < super.buffs.length; ++index) {
         if(super.buffs[index][0] > 0) {
            super.buffs[index][0] -= 2;
            if(super.buffs[index][0] < 0) {
               super.buffs[index][0] = 0;
            }

            // Rows 3, 4 and 8 deal half their magnitude when the time before this call was a
            // multiple of 8; for example, 16 becomes 14 and a magnitude of 20 deals 10.
            if((index == 3 || index == 4 || index == 8) && (super.buffs[index][0] + 2) % 8 == 0) {
               this.setStateFlags(64);
               this.takeHit(-(super.buffs[index][1] >> 1), false);
            }

            // Row 0 moves the unit back along the path by its magnitude on each call, but only
            // while the new position stays above point 0.
            if(index == 0 && this.pathPos - super.buffs[index][1] > 0) {
               this.pathPos -= super.buffs[index][1];
               this.setPosition(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos], GameScreen.hud2.map.pathY[this.pathRoute][this.pathPos]);
            }

            // Row 1 is used up at once: its time is zeroed and its magnitude is subtracted through
            // adjustHp.
            if(index == 1) {
               super.buffs[index][0] = 0;
               this.adjustHp(-super.buffs[index][1]);
               this.exitRunState();
            }

            // While row 5 runs and row 1 is inactive, enterRunState is called.
            if(index == 5 && super.buffs[1][0] <= 0) {
               this.enterRunState();
            }
         } else if(super.buffs[index][0] == 0) {
            // When row 5 expires, its time becomes -1 so that exitRunState runs once rather than
            // on every later call; other rows only clear their magnitude.
            if(index == 5) {
               super.buffs[index][1] = 0;
               super.buffs[index][0] = -1;
               this.exitRunState();
            } else {
               super.buffs[index][1] = 0;
            }
         }
      }

      return false;
   }
}
