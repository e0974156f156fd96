package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;

import android.graphics.Path;
import android.graphics.PathMeasure;

import wp.display.PaintCanvas;

/**
 * Projectile item with homing or pre-computed path motion.
 */
public final class PathSprite extends Sprite {
  /** Sprite that launched this projectile. */
  public Sprite leader;

  /** Last horizontal velocity, reused once the target is gone. */
  public float velocityX;

  /** Target actor whose position this projectile seeks. */
  public Sprite target4;

  /** Current motion mode, e.g. 2 = chase, 3 = path-following, 6 = homing. */
  public byte state = 2;

  /** Movement speed magnitude. */
  public int speed = 10;

  /** Pre-computed X coordinates of the bezier path. */
  public int[] pathX2;

  /** Pre-computed Y coordinates of the bezier path. */
  public int[] pathY2;

  /** Temporary path used while building the arc. */
  Path path;

  /** Optional skill route to apply on contact. */
  public Skill route = null;

  /** Current index in the path point array. */
  public int pathIndex = 0;

  /** Current heading angle in degrees. */
  public int heading = 0;

  /** Ticks left before the homing projectile may turn or hit. */
  public int cooldown = 0;

  /** Speed change added while moving along the path. */
  public float acceleration = 0.0F;

  /** Last vertical velocity, reused once the target is gone. */
  public float velocityY;

  /** How this projectile was launched (the type given to applyAction). */
  byte actionType = 2;

  /** Index of the last rising point on the path. */
  short reversePoint = 0;

  /** Fixed-point speed of the current motion mode: 120 << 10 in flight, 0 on impact. */
  public int targetSpeed = 0;

  /** Set once a homing projectile (mode 6) has started chasing. */
  public boolean chasing = false;

  /**
   * Resets the sprite and restores the default motion mode when flagged.
   */
  @Override
  public final void reset() {
    super.reset();
    // Only when the flag is set: back to chase mode with a fresh cooldown of 8 to 12 ticks.
    // Clearing the flag keeps this from repeating on the next reset.
    if (this.hasStateFlag(0x40080000)) {
      this.state = 2;
      this.cooldown = MathUtil.randomInt(8, 12);
      this.clearStateFlags(0x40080000);
    }
  }

  /**
   * Sets up the projectile for the given launcher and launch type.
   */
  public final void applyAction(Sprite e, byte type) {
    switch (type) {
      case 0: {
        actionType = 0;
        leader = e;
        // Casts the launcher to Unit, so for type 0 it must be one. Other stats[39] values
        // keep the current state and speed.
        switch (((Unit) leader).stats[39]) {
          case 7:
            this.classIndex = ((Unit) leader).frameIndex;
            this.displayAnim.setData(Assets.animations[((Unit) leader).frameIndex]);
            this.state = 7;
            this.displayAnim.clearFlag(15);
            this.displayAnim.setFlag(8);
            break;
          case 1:
            this.classIndex = ((Unit) leader).frameIndex;
            this.displayAnim.setData(Assets.animations[((Unit) leader).frameIndex]);
            this.state = 1;
            this.displayAnim.clearFlag(15);
            this.displayAnim.setFlag(8);
            break;
          case 0:
            this.classIndex = ((Unit) leader).frameIndex;
            this.displayAnim.setData(Assets.animations[((Unit) leader).frameIndex]);
            this.speed = ((Unit) leader).stats[59];
            break;
        }
        // Attack damage
        stats[5] = e.stats[5];
      }
      break;
      case 1: {
        leader = e;
        actionType = 1;
        stats[5] = e.stats[5];
        // Any value other than 2 takes the same setup as 1.
        switch (leader.stats[39]) {
          case 1:
          default:
            state = 7;
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
            leader = e;
            // 1024 in 8-bit fixed point is 4 pixels, so the projectile sits 4 pixels below the
            // target.
            if (target4 != null && !target4.isInactive()) {
              xPos = target4.xPos;
              yPos = target4.yPos + 1024;
            }
            break;
          case 2:
            // Speed of the actor
            speed = leader.stats[12] * 2;
            state = 2;
            targetSpeed = 120 << 10;
            break;
        }
      }
      break;
      case 2: {
        leader = e;
        actionType = 2;
        // Attack damage
        stats[5] = MathUtil.randomInt(e.stats[Warrior2.STAT_DAMAGE_MIN], e.stats[Warrior2.STAT_DAMAGE_MAX]);
        switch (e.stats[Warrior2.STAT_WEAPON]) {
          case 2:
            // Speed of the actor
            speed = leader.stats[59];
            state = 2;
            targetSpeed = 120 << 10;
            break;
          case 6:
            this.state = 6;
            speed = leader.stats[59];
            // Start heading away from the launcher's facing side
            if (leader.displayAnim.getDirection() > 0) {
              heading = 45;
            } else {
              heading = 135;
            }
            // At 22.5 degrees per direction, 45 maps to direction 2 and 135 to direction 6.
            setAnimIndex((int) (heading / 22.5F));
            targetSpeed = 120 << 10;
            break;
          case 5:
            // Weapon types 5 and 3 read target4 without a null check, so target4 must be set
            // before applyAction is called with type 2 for them.
            xPos = target4.xPos;
            yPos = target4.yPos;
            this.state = 5;
            displayAnim.setAlpha(0);
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
            targetSpeed = -120 << 10;
            break;
          case 1:
            state = 1;
            // Get the target positions if they exist
            if (target4 != null && !target4.isInactive()) {
              xPos = target4.xPos;
              yPos = target4.yPos + 1024;
            }
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
            break;
          case 3: {
            short xLength = 10;
            speed = 16;
            speed = leader.stats[59];
            this.state = 3;
            int sx = xPos >> 8;
            int sy = yPos >> 8;
            int pathSize = 0;
            int pathX = 0;
            int pathY = 0;
            // Initialize the first bezier point
            int exes = sx;
            // The end point is a little further along the target's path
            int enis = target4.pathPos;
            // Aims 10 columns ahead on the target's path row, or at its current column when that
            // would run past the end of the row.
            if (target4.pathPos + xLength < GameScreen.hud2.map.pathX[target4.pathRoute].length)
              enis += xLength;
            exes = GameScreen.hud2.map.pathX[target4.pathRoute][enis];
            pathX = exes;
            // Y value of the path
            enis = GameScreen.hud2.map.pathY[target4.pathRoute][enis];
            pathY = enis;
            if (Assets.objectTypes[target4.objectId] == 0x29) {
              // Take the target's point
              pathX = target4.xPos >> 8;
              pathY = target4.yPos >> 8;
            }
            // Middle control point of the bezier, for the x value
            exes = sx + ((pathX - sx) >> 1);
            // Middle control point for the y value, shifted up to give the path an arc
            enis = MathUtil.midpointY(sy, pathY) + -100;
            // On the new empty path setLastPoint sets the start point, then one quadratic segment
            // runs to the end point through the raised control point.
            path = new Path();
            path.setLastPoint(sx, sy);
            path.quadTo(exes, enis, pathX, pathY);
            // Measure how many points are in the path
            PathMeasure pathMeasure = new PathMeasure();
            pathMeasure.setPath(path, false);
            // Truncated to whole units; this is the sample count for both arrays.
            pathSize = (int) pathMeasure.getLength();
            // The size of the next two arrays should always be equal
            pathX2 = new int[pathSize];
            pathY2 = new int[pathSize];
            float[] pos = new float[2];
            float[] tan = new float[2];
            // One sample per unit of arc length. Screen y grows downward, so a sample with smaller
            // y than the one before is rising, and reversePoint ends as the last such index, the
            // apex of the arc.
            for (int m = 0; m < pathSize; m++) {
              pathMeasure.getPosTan(m, pos, tan);
              // The short cast truncates each coordinate toward zero and keeps 16 bits before it
              // is widened back to int.
              pathX2[m] = (short) pos[0];
              pathY2[m] = (short) pos[1];
              // if arc is rising
              if (m > 0 && pathY2[m] < pathY2[m - 1])
                reversePoint = (short) m;
            }
            // The Path is only needed for sampling and is dropped once the arrays are filled.
            path = null;
            pathIndex = 0;
            // Starts on the first sample, shifted from pixels into the 8-bit fixed-point position.
            xPos = (pathX2[pathIndex] << 8);
            yPos = (pathY2[pathIndex] << 8);
            targetSpeed = 120 << 10;
            break;
          }
          case 7:
            // Weapon type 7 uses the same mode as type 1.
            this.state = 1;
            // Get the target positions if they exist
            if (target4 != null && !target4.isInactive()) {
              xPos = target4.xPos;
              yPos = target4.yPos + 1024;
            }
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
            break;
        }
      }
      break;
      case 3: {
        actionType = 3;
        stats[5] = e.stats[5];
        this.state = 8;
        displayAnim.clearFlag(15);
        displayAnim.setFlag(8);
        leader = e;
        // Get the target positions if they exist
        if (target4 != null && !target4.isInactive()) {
          xPos = target4.xPos;
          yPos = target4.yPos + 1024;
        }
      }
      break;
    }
  }

  /**
   * Launches the projectile with a skill route, optionally at a given position.
   */
  public final void assignOrder(Sprite e, Skill r, int ox, int oy) {
    // Same setup as applyAction type 3, plus an optional position and a route for the hit.
    actionType = 3;
    stats[5] = e.stats[5];
    this.state = 8;
    displayAnim.clearFlag(15);
    displayAnim.setFlag(8);
    leader = e;
    // Get the position to go to
    if (ox == -1 && oy == -1) {
      // Get the target positions if they exist
      if (target4 != null && !target4.isInactive()) {
        xPos = target4.xPos;
        yPos = target4.yPos + 1024;
      }
    } else {
      xPos = (ox << 8);
      yPos = (oy << 8);
    }
    route = r;
  }

  /**
   * Draws the projectile at its current screen position.
   */
  @Override
  public final void drawSprite(PaintCanvas g) {
    if (displayAnim != null) {
      // Positions carry 8 fractional bits; the animation is placed in whole pixels.
      displayAnim.setPosition(xPos >> 8, yPos >> 8);
      displayAnim.draw(g);
    }
  }

  /**
   * Moves the projectile for its motion mode and applies hits.
   */
  @Override
  public final boolean tickState() {
    if (leader != null) {
      switch (state) {
        case 1: {
          if (target4 != null && !target4.isInactive()) {
            xPos = target4.xPos;
            yPos = target4.yPos + 1024;
          }
          if (animId == 16) {
            if (isAnimDone())
              setPaused(false);
            if (isOnKeyFrame()) {
              readBox(2, boxA);
              targetSpeed = 0;
              // Actors form a linked list: firstActorIndex starts it, nextIndex links each entry
              // and -1 ends it.
              for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
                Sprite m = GameScreen.actors[i];
                if (m.hasStateFlag(0x80000008) && m.hasFlagBit(16)) {
                  // Every actor that passes both flag tests, is not in action state 11, 19 or 28
                  // and overlaps box 2 is hit, so one projectile can hit several actors in the
                  // same tick.
                  switch (m.actionState) {
                    case 11:
                    case 19:
                    case 28:
                      break;
                    default:
                      m.readBox(1, boxB);
                      if (MathUtil.boxesOverlap(boxA, boxB)) {
                        m.setStateFlags(48);
                        m.applyBuffsFrom(leader);
                        if (actionType == 0) {
                          leader.interactWith(m);
                        } else {
                          leader.interactWith(m);
                        }
                      }
                      break;
                  }
                }
              }
            }
          } else if (isAnimDone()) {
            setAnimIndexFlip(16);
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
          }
        }
          break;
        case 2: {
          targetSpeed = 120 << 10;
          if (animId == 16) {
            if (isAnimDone())
              setPaused(false);
          } else if (target4 != null && !target4.isInactive()) {
            // Get angle to target
            int angle = (int) MathUtil.angleBetween(xPos >> 8, yPos >> 8, target4.xPos >> 8, target4.yPos >> 8);
            // The direction uses 360 minus the wrapped angle, split into 16 steps of 22.5 degrees;
            // a wrapped angle of 90 gives 270 / 22.5 = direction 12.
            setAnimIndex((int) (((360 - MathUtil.wrapAngle(angle)) / 22.5F)) % 16);
            int y = (int) (Math.sin(Math.toRadians(angle)) * speed);
            int x = (int) (Math.cos(Math.toRadians(angle)) * speed);
            // Set the velY and velX then update
            velY = ((y << 8));
            velX = ((x << 8));
            velocityX = velX;
            velocityY = velY;
            applyMotion();
            int ox = xPos, oy = yPos;
            // Check for collisions
            target4.readBox(1, boxA);
            readBox(1, boxB);
            if (MathUtil.boxesOverlap(boxA, boxB)) {
              xPos = target4.xPos;
              yPos = target4.yPos;
              setAnimIndexFlip(16);
              displayAnim.clearFlag(15);
              displayAnim.setFlag(8);
              target4.setStateFlags(0x40);
              target4.applyBuffsFrom(leader);
              if (actionType == 0) {
                leader.interactWith(target4);
              } else {
                leader.interactWith(target4);
              }
            }
          } else if (velocityX != 0 || velocityY != 0) {
            // Keep flying with the last velocity
            velY = (velocityY);
            velX = (velocityX);
            applyMotion();
            int x = xPos >> 8;
            int y = yPos >> 8;
            // The impact action starts once the pixel position lies inside 0..800 by 0..480;
            // outside that area the projectile keeps drifting on its last velocity.
            if (x >= 0 && x <= 800 && y >= 0 && y <= 480) {
              setAnimIndexFlip(16);
            }
          } else {
            // No target and no velocity ever set: go straight to the impact action.
            setAnimIndexFlip(16);
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
          }
        }
          break;
        case 3: {
          targetSpeed = 120 << 10;
          // Check the integrity of the path first
          if (pathX2 != null && pathY2 != null) {
            // Keeps running while samples remain, or once the impact action has started even
            // though pathIndex is past the end.
            if (pathIndex < pathX2.length || animId == 16) {
              if (animId != 16) {
                xPos = pathX2[pathIndex] << 8;
                yPos = pathY2[pathIndex] << 8;
                // The direction needs the next sample, so the last sample keeps the previous
                // direction.
                if (pathIndex <= pathX2.length - 2) {
                  setAnimIndex((int) (((360 - MathUtil.wrapAngle((int) MathUtil.angleBetween(pathX2[pathIndex],
                      pathY2[pathIndex], pathX2[pathIndex + 1], pathY2[pathIndex + 1]))) / 22.5F)) % 16);
                }
                // Slow down while rising, speed up while falling
                if (pathIndex < reversePoint) {
                  // With speed 10 the rise takes 0.9 off acceleration per tick only while speed +
                  // acceleration is above 5, so it stops at -5.4 and each step settles at 4
                  // samples; past reversePoint it grows by 1.8 every tick with no cap.
                  if (speed + acceleration > (speed >> 1))
                    acceleration -= 0.9f;
                } else
                  acceleration += 1.8f;
                // Each sample is one unit of arc length, so pathIndex advances by speed +
                // acceleration samples per tick, with the fraction truncated.
                pathIndex = (int) (pathIndex + (speed + acceleration));
              } else if (animId == 16) {
                if (isOnKeyFrame()) {
                  // Check for collisions
                  readBox(2, boxA);
                  GameScreen.instance.shake(5, 4, 4);
                  targetSpeed = 0;
                  for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
                    Sprite m = GameScreen.actors[i];
                    if (m.hasStateFlag(0x80000008) && m.hasFlagBit(16)) {
                      switch (m.actionState) {
                        case 11:
                        case 19:
                        case 28:
                          break;
                        default:
                          m.readBox(1, boxB);
                          if (MathUtil.boxesOverlap(boxA, boxB)) {
                            m.setStateFlags(48);
                            m.applyBuffsFrom(leader);
                            leader.interactWith(m);
                          }
                          break;
                      }
                    }
                  }
                }
                if (isAnimDone())
                  setPaused(false);
              }
            } else {
              // Path used up before impact: start the impact now and stop moving.
              setAnimIndexFlip(16);
              displayAnim.clearFlag(15);
              displayAnim.setFlag(8);
              targetSpeed = 0;
            }
          } else {
            // Without path arrays (applyAction never ran weapon type 3) the action ends at once.
            setPaused(false);
          }
        }
          break;
        case 5: {
          // Keeps the negative target speed that weapon type 5 sets at launch.
          targetSpeed = -120 << 10;
          if (animId != 16) {
            if (isAnimDone()) {
              setAnimIndexFlip(16);
              displayAnim.clearFlag(15);
              displayAnim.setFlag(8);
            } else if (isOnKeyFrame()) {
              // Check for collisions
              readBox(2, boxA);
              for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
                Sprite m = GameScreen.actors[i];
                if (m.hasStateFlag(0x80000008) && m.hasFlagBit(16)) {
                  switch (m.actionState) {
                    case 11:
                    case 19:
                    case 28:
                      break;
                    default:
                      m.readBox(1, boxB);
                      if (MathUtil.boxesOverlap(boxA, boxB)) {
                        m.setStateFlags(0x30);
                        m.applyBuffsFrom(leader);
                        leader.interactWith(m);
                      }
                      break;
                  }
                }
              }
            }
          } else if (isAnimDone()) {
            setPaused(false);
          }
        }
          break;
        case 6: {
          chasing = true;
          targetSpeed = (120 << 10);
          // Counts down every tick; turning and the hit check wait until it reaches 0 or below.
          cooldown--;
          if (target4 == null || target4.isInactive()) {
            // Pick the nearest valid actor as the new target
            int i = GameScreen.firstActorIndex;
            // Squared pixel distances are compared, so no square root is needed; an actor 3163
            // pixels or more away (squared distance of 9999999 or more) is never picked.
            int lowestX = 9999999;
            Sprite m = null;
            for (; i != -1; i = GameScreen.nextIndex[i]) {
              Sprite n = GameScreen.actors[i];
              if (!(n.hasStateFlag(0x80000008) && n.hasFlagBit(16))) {
                continue;
              } else {
                switch (n.actionState) {
                  case 28:
                  case 11:
                  case 19:
                    break;
                  default:
                    int x = xPos >> 8;
                    int y = yPos >> 8;
                    int xNew = n.xPos >> 8;
                    int yNew = n.yPos >> 8;
                    int av = MathUtil.power(x - xNew, 2) + MathUtil.power(y - yNew, 2);
                    if (av < lowestX) {
                      lowestX = av;
                      m = n;
                    }
                }
              }
            }
            if (m != null) {
              target4 = m;
            } else {
              // No target: circle around
              heading += 10;
              heading %= 360;
              setAnimIndex(heading / 22 >= 16 ? 15 : heading / 22);
              displayAnim.clearFlag(8);
              int y = (int) (Math.sin(Math.toRadians((360 - heading) % 360)) * speed);
              int x = (int) (Math.cos(Math.toRadians(heading)) * speed);
              velY = (y << 8);
              velX = (x << 8);
              velocityX = velX;
              velocityY = velY;
              applyMotion();
              // This break leaves the switch, so the homing code below never runs with a null
              // target4.
              break;
            }
          }
          // Still using this to ensure it has a target after doing the
          // null target4 stuff
          if (target4 != null && !target4.isInactive() && animId == 16) {
            if (isAnimDone()) {
              setPaused(false);
            } else if (isOnKeyFrame()) {
              GameScreen.instance.shake(5, 10, 10);
              // Check for collisions
              readBox(2, boxA);
              for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
                Sprite m = GameScreen.actors[i];
                if (m.hasStateFlag(0x80000008) && m.hasFlagBit(16)) {
                  // Unlike the other area hits, actors in action state 28 are not skipped here.
                  switch (m.actionState) {
                    case 11:
                    case 19:
                      break;
                    default:
                      m.readBox(1, boxB);
                      if (MathUtil.boxesOverlap(boxA, boxB)) {
                        m.setStateFlags(48);
                        m.applyBuffsFrom(leader);
                        leader.interactWith(m);
                      }
                      break;
                  }
                }
              }
            }
          }
          // Homing system
          else {
            // target4 is non-null here: it was either live already or was just replaced by the
            // nearest actor.
            int x = xPos >> 8;
            int y = yPos >> 8;
            int xNew = target4.xPos >> 8;
            int yNew = target4.yPos >> 8;
            int angle = (int) MathUtil.angleBetween(x, y, xNew, yNew);
            // Matches the heading convention, where velocity y uses sin(360 - heading) because
            // screen y grows downward.
            angle = 360 - MathUtil.wrapAngle(angle);
            // Rotation speed
            int rotSpeed = MathUtil.randomInt(10, 15);
            // The whole if/else chain below is the body of this if, so no turning happens while
            // cooldown is above 0.
            if (cooldown <= 0)
              if (MathUtil.wrapAngle(angle - heading) < 10) {
                heading += MathUtil.wrapAngle(angle - heading);
                heading %= 360;
              }
              // More than 180 degrees away: turn the other way round
              else if (MathUtil.wrapAngle(angle - heading) > 180) {
                heading -= rotSpeed;
                if (heading < 0)
                  heading += 360;
                heading %= 360;
              }
              // Otherwise turn towards the target
              else {
                heading += rotSpeed;
                if (heading < 0)
                  heading += 360;
                heading %= 360;
              }
            // Finally, set the sprite direction
            setAnimIndex(heading / 22 >= 16 ? 15 : heading / 22);
            displayAnim.clearFlag(8);
            // The rest of the velocity things
            y = (int) (Math.sin(Math.toRadians((360 - heading) % 360)) * speed);
            x = (int) (Math.cos(Math.toRadians(heading)) * speed);
            velY = (y << 8);
            velX = (x << 8);
            velocityX = velX;
            velocityY = velY;
            applyMotion();
            // An overlap only starts the impact action; the area damage pass runs on later ticks
            // once animId is 16.
            if (target4 != null && !target4.isInactive() && cooldown <= 0) {
              target4.readBox(1, boxA);
              readBox(1, boxB);
              if (MathUtil.boxesOverlap(boxA, boxB)) {
                setAnimIndexFlip(16);
                displayAnim.clearFlag(15);
                displayAnim.setFlag(8);
              }
            }
          }
        }
          break;
        case 7: {
          // Follows the target every tick, 4 pixels below it.
          if (target4 != null && !target4.isInactive()) {
            xPos = target4.xPos;
            yPos = target4.yPos + 1024;
          }
          if (animId == 16) {
            if (isAnimDone())
              setPaused(false);
            // Only target4 is tested here, unlike the area modes that scan every actor.
            if (isOnKeyFrame() && target4 != null && !target4.isInactive()) {
              readBox(2, boxA);
              target4.readBox(1, boxB);
              if (MathUtil.boxesOverlap(boxB, boxA)) {
                target4.setStateFlags(0x40);
                target4.applyBuffsFrom(leader);
                if (actionType == 0) {
                  leader.interactWith(target4);
                } else {
                  leader.interactWith(target4);
                }
              }
            }
          } else if (isAnimDone()) {
            setAnimIndexFlip(16);
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
          }
        }
          break;
        case 8:
          // This mode uses action 1 as its impact, not 16.
          if (animId == 1) {
            if (isAnimDone())
              setPaused(false);
            if (isOnKeyFrame() && target4 != null && !target4.isInactive()) {
              readBox(2, boxA);
              target4.readBox(1, boxB);
              // Centre the hero's box on its position and make it 10 pixels high
              if (target4 == GameScreen.instance.hero) {
                int x = target4.xPos >> 8;
                int y = target4.yPos >> 8;
                int dx = boxB[2] - boxB[0];
                x -= dx >> 1;
                boxB[0] = (short) x;
                boxB[2] = (short) (x + dx);
                x = y;
                boxB[1] = (short) (x - 5);
                boxB[3] = (short) (x + 5);
              }
              if (MathUtil.boxesOverlap(boxB, boxA)) {
                target4.setStateFlags(0x40);
                // With a route the target gets the skill route instead of the launcher as parent.
                if (route != null) {
                  target4.applySkill(route);
                } else
                  target4.applyBuffsFrom(leader);
                if (actionType == 0) {
                  leader.interactWith(target4);
                } else {
                  leader.interactWith(target4);
                }
              }
            }
          } else if (isAnimDone()) {
            setAnimIndexFlip(1);
            displayAnim.clearFlag(15);
            displayAnim.setFlag(8);
          }
          break;
      }
    }
    // Always false.
    return false;
  }

  @Override
  public final boolean tickActions() {
    boolean destroy = false;
    // update runs only on ticks where super.tickActions() returns true, and that result is passed on;
    // update's own result is ignored.
    if (super.tickActions()) {
      tickState();
      destroy = true;
    }
    return destroy;
  }
}
