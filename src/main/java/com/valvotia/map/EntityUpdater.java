/*
 * Moves, collides, animates and retires up to 50 pooled entities, each kept as a row of 30 shorts
 * in entities, with slot 23 marking a live row and slot 0 choosing its motion rule. updateEntities
 * runs over every live row in this order: a swept tile check, the motion rule, a hit test against
 * either the actor list or the hero, and an off-map check. renderEntities draws each row relative
 * to the camera and steps its frame timer; it is also where the start delay in slot 13 counts down
 * and where rows that finish their end animation are freed. Angles are whole degrees
 * counterclockwise from right, with 90 pointing up the screen, and become velocities through 2^20
 * fixed-point sine and tangent tables.
 */
package com.valvotia.map;

import app.game.Assets;
import app.game.DebugLog;
import app.game.GameScreen;
import app.game.MathUtil;
import app.battle.Decoy;
import app.battle.Sprite;
import app.screen.Camera2;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import wp.display.PaintCanvas;

public final class EntityUpdater {
	/**
	 * Shared animation reader: renderEntities loads each row's animation into it to draw, and the
	 * hero hit test reloads it to read per-frame hit attributes, so its state is only valid right
	 * after setData.
	 */
	private static Animation2 sprite = new Animation2();
	private static Animation2 spriteTemp = new Animation2();
	/**
	 * Scratch boxes laid out as [left, top, right, bottom], filled by computeBounds or readBox;
	 * they are reused across rows and calls, so nothing may hold on to them.
	 */
	private static short[] rectBounds = new short[4];
	private static short[] scratchBounds = new short[4];

	/**
	 * Indexed like entities; a non-null entry is passed to hero.dropHeld when that row hits the
	 * hero, and it is cleared when the row retires on that hit.
	 */
	public static Sprite[] actors = new Sprite[50];
	/**
	 * Row layout as used here: 0 motion rule (-1 while playing the end animation), 1 animation
	 * index, 2 action, 3 hit power, 5 speed, 6 end action or negative, 7/8 x/y acceleration, 11
	 * loop flag, 12 tile-collision flag, 13 start delay, 14/15 position in pixels, 16/17 velocity,
	 * 18/19 y/x box offsets, 20/21 frame and tick, 22 flip, 23 live flag, 24 hit target (1 actors,
	 * 0 hero), 25 per-rule counter or target index, 26 base action, 27 homing warm-up count.
	 */
	public static short[][] entities = new short[50][30];
	private static short[][] tileFlags = new short[20][13];
	static short[] entityCounters = new short[50];
	/**
	 * Entries are grouped in threes, so index / 3 gives one of five headings for motion rule 6:
	 * up, diagonal up, horizontal, diagonal down and down. Left-facing variants come from the flip
	 * flag rather than from separate entries.
	 */
	private static short headingAngles[] = new short[]{90,90,90,45,135,135,0,180,360,225,315,315,270,270,270};

	/**
	 * Sine of 0..90 whole degrees scaled by 2^20, so sinTable[90] is exactly 1 << 20 and every
	 * product is shifted right by 20.
	 */
	private static final int sinTable[] = new int[] {
			0, 18300, 36594, 54878, 73144, 91389, 
			109606, 127789, 145933, 164033, 182083, 200077, 
			218011, 235878, 253673, 271391, 289026, 306573, 
			324027, 341382, 358634, 375776, 392803, 409711, 
			426494, 443147, 459665, 476043, 492276, 508359, 
			524287, 540056, 555660, 571095, 586356, 601438, 
			616337, 631048, 645567, 659890, 674011, 687927, 
			701634, 715127, 728402, 741455, 754282, 766879, 
			779243, 791370, 803255, 814896, 826289, 837430, 
			848315, 858943, 869308, 879409, 889242, 898805, 
			908093, 917105, 925837, 934288, 942453, 950332, 
			957921, 965219, 972222, 978930, 985339, 991448, 
			997255, 1002758, 1007955, 1012846, 1017428, 1021701, 
			1025662, 1029310, 1032645, 1035666, 1038371, 1040760, 
			1042831, 1044585, 1046021, 1047138, 1047937, 1048416, 
			1048576
		};
		
		/**
		 * Tangent of 0..90 degrees in the same 2^20 scale, ending in Integer.MAX_VALUE for 90;
		 * findTanIndex scans it to turn a slope back into an angle.
		 */
		private static final int tanTable[] = new int[] {
			0, 18302, 36617, 54953, 73323, 91738, 110209, 128748,
			147367, 166078, 184892, 203822, 222881, 242082, 261439, 
			280965, 300674, 320581, 340702, 361053, 381650, 402510, 
			423652, 445094, 466856, 488959, 511424, 534276, 557537, 
			581235, 605395, 630048, 655223, 680953, 707273, 734220, 
			761835, 790158, 819237, 849120, 879859, 911513, 944142, 
			977812, 1012598, 1048575, 1085832, 1124460, 1164561, 1206248, 1249644, 
			1294883, 1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072, 
			1745123, 1816186, 1891681, 1972084, 2057946, 2149899, 2248678, 2355140, 
			2470290, 2595316, 2731633, 2880938, 3045285, 3227185, 3429737, 3656819, 
			3913338, 4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005, 
			8539966, 9976534, 11985278, 14995335, 20008021, 30027287, 60072878, Integer.MAX_VALUE
		};
		
		/**
		 * Uses cos(a) = sin(90 - a); with 91 entries, sinTable.length - 1 - a equals 90 - a, so a
		 * must lie in 0..90.
		 */
		private static final int cosLookup(int aAngle) {
			return sinTable[sinTable.length - 1 - aAngle];
		}
		
		/**
		 * Screen y grows downward, so a negative y counts as up. Example: for (10, -10) the slope
		 * magnitude is 1048576, which findTanIndex places at 45; since x > 0 and y < 0, no
		 * quadrant fix applies and the result is 45. A zero vector takes the x == 0 branch and
		 * yields 90.
		 */
		private static int angleOfVector(int x, int y) {
			int angle = 0;
			if (x != 0 && y != 0) {
				// The slope y / x is formed in 2^20 fixed point to match the tangent table; only
				// its magnitude is looked up, and the signs of x and y pick the quadrant below.
				angle = findTanIndex(Math.abs((y << 20)/x));
				if (x < 0 && y < 0)
					angle = 180 - angle;
				else if (x < 0 && y > 0)
					angle += 180;
				else if (x > 0 && y > 0)
					angle = 360 - angle;
			} else {
				// Axis cases: straight down is 270, straight up is 90, left is 180, and right
				// keeps the initial 0.
				if (x == 0) {
					if (y > 0)
						angle = 270;
					else
						angle = 90;
				} else if (y == 0 && x <= 0) {
					angle = 180;
				}
			}
			return angle;
		}
		
		/**
		 * Applies the same quadrant rules as angleOfVector to the vector from the first point to
		 * the second, giving the heading from (aX1, aY1) toward (aX2, aY2).
		 */
		private static int angleBetween(int aX1, int aY1, int aX2, int aY2) {
			int angle = 0;
			// aYDif/aXDif
			int yDif = (aY2 - aY1);
			int xDif = (aX2 - aX1);
			if (xDif != 0 && yDif != 0) {
				angle = findTanIndex(Math.abs((yDif << 20)/xDif));
				if (xDif < 0 && yDif < 0)
					angle = 180 - angle;
				else if (xDif < 0 && yDif > 0)
					angle += 180;
				else if (xDif > 0 && yDif > 0)
					angle = 360 - angle;
			} else {
				if (xDif == 0) {
					if (yDif > 0)
						angle = 270;
					else
						angle = 90;
				} else if (yDif == 0 && xDif <= 0) {
					angle = 180;
				}
			}
			return angle;
		}

	/**
	 * The hit test and the map-edge test re-read slots 23 and 0, so a row that was freed, or
	 * switched to its end animation, earlier in the same update skips the hit test.
	 */
	public static final void updateEntities() {					
		
		for (int i = 0; i < entities.length; i++) {
			// Only renderEntities counts slot 13 down, so a delayed row neither moves nor hits
			// until that count reaches zero.
			if (entities[i][23] == 0 || entities[i][13] > 0)
				continue;
			
			Sprite hero = GameScreen.hero;
			
			if (entities[i][23] != 0 && entities[i][0] != -1) {
				
				boolean collectionMode = false;
				
				// Sweep the movement in steps and stop at solid tiles
				if (entities[i][23] == 1 && entities[i][12] == 1) {
					
					if (entities[i][12] != 0) {
						short xSpeed = entities[i][16];
						short ySpeed = entities[i][17];
						short bottom = entities[i][15];
						short right = entities[i][14];
						boolean flip = (entities[i][22] == 1 ? true : false);	
						
						short left, top;

						// Left equals right only when the x offset is zero or positive, and
						// likewise for y, so a row whose box collapses to a point skips the sweep.
						computeBounds(entities[i], rectBounds);
						if (rectBounds[0] != rectBounds[2] || rectBounds[1] != rectBounds[3]) {
							// Splits the move into steps of about one 32-pixel tile per axis.
							// Example: velocity (70, 10) gives 70/32+1 = 3 and 10/32+1 = 1, so 3
							// steps with offsets 23, 46 and 69.
							int xLength = Math.abs(entities[i][16]) / 32;
							xLength += 1;
							int yLength = Math.abs(entities[i][17]) / 32;
							yLength += 1;
							int maxLength = 1;
							if (xLength<yLength)
								maxLength = yLength;
							else 
								maxLength = xLength;
							
							short subXSpeed = entities[i][16];
							short subYSpeed = entities[i][17];
							if (maxLength > 1) {
								subXSpeed/=maxLength;
								subYSpeed/=maxLength;
							}
							
							// Each step tests the box's leading edge shifted by the accumulated
							// offset; the box itself is not moved, and integer division can leave
							// the last offset a few pixels short of the full velocity.
							for (int len = 0; len < maxLength; len++, subXSpeed+=entities[i][16]/maxLength,subYSpeed+=entities[i][17]/maxLength) {							
								if (xSpeed != 0) {
									if (xSpeed > 0) {
										// With the flip flag set, the opposite box edge is taken
										// as the leading one.
										right = (short) ((flip ? rectBounds[0] : rectBounds[2]) + subXSpeed);
									} else if (xSpeed < 0) {	
										right = (short) ((flip ? rectBounds[2] : rectBounds[0]) + subXSpeed);
									}
									top = rectBounds[1];
									int xTile = (int)(right/32);
									int yTile = (int)(top/32);
									// Tile types of 10 or more count as solid. The leading x is
									// tested at the box's top corner and then its bottom corner;
									// on a hit, x is snapped to the boundary of that tile that
									// faces the entity and the row is marked to retire.
									if (GameScreen.hud2.map.getTileType(xTile,yTile) >= 10) {
										if (xSpeed > 0) {
											entities[i][14] = (short) (xTile * 32);
										} else if (xSpeed < 0) {
											entities[i][14] = (short) ((xTile + 1) * 32);	
										}
										collectionMode = true;
										break;
									}
									
									bottom = rectBounds[3];
									yTile = (int)(bottom/32);
									if (GameScreen.hud2.map.getTileType(xTile,yTile) >= 10) {
										if (xSpeed > 0) {
											entities[i][14] = (short) (xTile * 32);
										} else if (xSpeed < 0) {
											entities[i][14] = (short) ((xTile + 1) * 32);
										}
										collectionMode = true;
										break;
									}
								}
								// The vertical sweep mirrors the horizontal one using the left and
								// right corners; within a step the horizontal test runs first, and
								// a hit there ends the sweep.
								if (ySpeed != 0) {
									if (ySpeed > 0) {
										bottom = (short) (rectBounds[3] + subYSpeed);
									} else if (ySpeed < 0) {
										bottom = (short) (rectBounds[1] + subYSpeed);
									}
									left = rectBounds[0];
									int xTile = (int)(left / 32);
									int yTile = (int)(bottom / 32);
									if (GameScreen.hud2.map.getTileType(xTile,yTile) >= 10) {
										if (ySpeed > 0) {
											entities[i][15] = (short) (yTile * 32);
										} else if (ySpeed < 0) {
											entities[i][15] = (short)  ((yTile + 1) * 32);
										}
										collectionMode = true;
										break;
									}
									
									right = rectBounds[2];
									xTile = (int)(right / 32);
									if (GameScreen.hud2.map.getTileType(xTile,yTile) >= 10) {
										if (ySpeed > 0) {
											entities[i][15] = (short)  (yTile * 32);
										} else if (ySpeed < 0) {
											entities[i][15] = (short)  ((yTile + 1) * 32);
										}
										collectionMode = true;
										break;
									}
								}		
							}
						}
					}
				}

				// A solid-tile hit skips this update's motion and hands the row to setActive,
				// which starts its end animation or frees it.
				if (collectionMode != false) {
					setActive(entities[i], true);
				} else {
				
				switch (entities[i][0]) {
					case 0:
					case 1:
					case 7:
					case 8:
					case 9: {
						// Position moves by the old velocity first, then slots 7 and 8 change the
						// velocity for the next update.
						entities[i][14] += entities[i][16];
						entities[i][15] += entities[i][17];
						entities[i][16] += entities[i][7];
						entities[i][17] += entities[i][8];
					} break;
					
					case 2: {
						// Hero coordinates are shifted down by 8 to compare with the entity's
						// pixel position. The eight 45-degree sectors below run clockwise from up:
						// 0 up, 2 right, 4 down, 6 left; for example, 30 degrees gives sector 1,
						// up-right.
						int angleTo = angleBetween(entities[i][14],entities[i][15],hero.xPos >> 8, hero.yPos >> 8);
						int spriteDir = -1;
						if(angleTo >= 0 && angleTo < 23) {
							spriteDir = 2;
						} else if(angleTo >= 23 && angleTo <= 68) {
							spriteDir = 1;
						} else if(angleTo > 68 && angleTo <= 113) {
							spriteDir = 0;
						} else if(angleTo > 113 && angleTo <= 158) {
							spriteDir = 7;
						} else if(angleTo > 158 && angleTo <= 203) {
							spriteDir = 6;
						} else if(angleTo > 203 && angleTo <= 248) {
							spriteDir = 5;
						} else if(angleTo > 248 && angleTo <= 293) {
							spriteDir = 4;
						} else if(angleTo > 293 && angleTo <= 338) {
							spriteDir = 3;
						} else if(angleTo > 338 && angleTo <= 360) {
							spriteDir = 2;
						}
						
						// Each case adds its own sector number, so the action becomes the base in
						// slot 26 plus the sector.
						int sprIndex = entities[i][26];
						switch (spriteDir) {
							case 0: {
								sprIndex += 0;
							} break;
							
							case 1: {
								sprIndex += 1;
							} break;
							
							case 2: {
								sprIndex += 2;
							} break;
							
							case 3: {
								sprIndex += 3;
							} break;
							
							case 4: {
								sprIndex += 4;
							} break;
							
							case 5: {
								sprIndex += 5;
							} break;	
							
							case 6: {
								sprIndex += 6;
							} break;
							
							case 7: {
								sprIndex += 7;
							} break;
						}
						entities[i][2] = (short) sprIndex;
						
						// Re-aims at the hero every update using the slot 5 speed. Slot 25 is
						// compared before it is incremented, so starting from 0 the check first
						// passes on the 16th update; the row then switches to rule 0 and keeps its
						// last velocity.
						int[] velocities = velocityForAngle(entities[i][5], angleTo);
						entities[i][16] = (short) velocities[0];
						entities[i][17] = (short) velocities[1];
						entities[i][14] += entities[i][16];
						entities[i][15] += entities[i][17];
						if (entities[i][25]++ >= 15)
							entities[i][0] = 0;
					} break;
					
					case 3: {
						entities[i][14] += entities[i][16];
						entities[i][15] += entities[i][17];
						entities[i][16] += entities[i][7];
						entities[i][17] += entities[i][8];
						// Camera2.bounds is read as left, top, right, bottom. On crossing an edge
						// while moving outward, that velocity component is reversed and one step
						// is taken back; because of the else, only one axis can bounce per update.
						// Slot 25 counts bounces, and the fourth frees the row without its end
						// animation.
						if ((entities[i][16] < 0 && entities[i][14] <= Camera2.bounds[0])
							|| (entities[i][16] > 0 && entities[i][14] >= Camera2.bounds[2])) {
							entities[i][16] = (short) -entities[i][16];
							entities[i][14] += entities[i][16];
							entities[i][25]++;
						}
						else if ((entities[i][17] < 0 && entities[i][15] <= Camera2.bounds[1]) 
								|| (entities[i][17] > 0 && entities[i][15] >= Camera2.bounds[3])) {
							entities[i][17] = (short) -entities[i][17];
							entities[i][15] += entities[i][17];
							entities[i][25]++;
						}
	
						if (entities[i][25] >= 4)
							setActive(entities[i], false);
						
					} break;
					
					case 4: {
						entities[i][14] += entities[i][16];
						entities[i][15] += entities[i][17];
						entities[i][16] += entities[i][7];
						entities[i][17] += entities[i][8];
						// The XOR is positive only when vy and ay share a sign bit and are not
						// equal, meaning the acceleration still pushes vy further. Once |vy|
						// reaches the cap in slot 25, the acceleration flips and is applied once,
						// so vy swings back and forth around zero.
						if (((entities[i][17] ^ entities[i][8]) > 0) && (Math.abs(entities[i][17]) >= Math.abs(entities[i][25]) )) {
							entities[i][8] = (short) (-entities[i][8]);
							entities[i][17] += entities[i][8];
						}
					} break;
					
					case 5: {
						entities[i][14] += entities[i][16];
						entities[i][15] += entities[i][17];
						entities[i][16] += entities[i][7];
						entities[i][17] += entities[i][8];
						// A negative XOR means vy's sign bit differs from slot 25's. At that point
						// vertical motion stops, and the row continues horizontally at the slot 5
						// speed in its current x direction.
						if ((entities[i][25] ^ entities[i][17]) < 0) {
							entities[i][17] = 0;
							entities[i][8] = 0;
							entities[i][16] = (short) (entities[i][16] > 0 ? entities[i][5] : -entities[i][5]);
						}
					} break;
					
					case 6: {
						
						// For the first six updates the row only speeds up along its current
						// heading by the slot 7 amount; homing starts after that.
						if (entities[i][27] < 6)
						{
							entities[i][27]++;
							//Adjust current velocities by motion angle (trajectory)
							int angle = angleOfVector(entities[i][16], entities[i][17]);
							int[] speeds = velocityForAngle(entities[i][7], angle);
							entities[i][16] += (short) speeds[0];
							entities[i][17] += (short) speeds[1];
						} else {	
							Sprite decoy = null;
							
							// Slot 25 holds the claimed target's actor index, and the claim holds
							// only while that actor's ownerIndex still points back at this row.
							// Otherwise the nearest target is looked up from the position in 8-bit
							// fixed point and claimed.
							if (entities[i][25] >= 0 && GameScreen.actors[entities[i][25]].ownerIndex == i) {
								decoy = GameScreen.actors[entities[i][25]];
							} else{							
								decoy = hero.findNearestTarget(entities[i][14] << 8, entities[i][15] << 8);
								if (decoy != null) {
									entities[i][25] = (short) decoy.actorIndex;
									decoy.ownerIndex = i;
								} else entities[i][25] = -1;
							}
							
							if (decoy != null && decoy.stats[1] > 0) {
								decoy.readBox(1, Sprite.boxA);
								// Aims at the centre of the target's box 1.
								int angle = angleBetween(entities[i][14],entities[i][15],(Sprite.boxA[0] + Sprite.boxA[2]) >> 1,(Sprite.boxA[1] + Sprite.boxA[3]) >>  1);

								int motionAngle = angleOfVector(entities[i][16],entities[i][17]);
								int motionOffset = 0;
								// Turning is limited to 45 degrees per update, and a difference of
								// 315 or more counts as small across the wraparound. Example:
								// motion 30 toward target 200 differs by 170, so the heading
								// becomes 75; motion 10 toward 250 differs by 240, so the turn
								// goes the other way to -35, which wraps to 325.
								if (Math.abs(angle - motionAngle) <= 45 || Math.abs(angle - motionAngle) >= 315) {
									motionOffset = 0;
								} else if(Math.abs(angle - motionAngle) <= 180) {
									motionOffset = (angle > motionAngle ? 45 : -45);
									angle = motionAngle + motionOffset;
								} else {
									motionOffset = (angle > motionAngle ? -45 : 45);
									angle = motionAngle + motionOffset;
								}
								if (angle < 0)
									angle += 360;
								else if (angle > 360)
									angle -= 360;
								
								int dirIndex = 0;
								int spriteDir = 0;
								// Picks the first entry within 23 degrees. For example, 160 is 20
								// away from the 180 at index 7, giving heading group 2; if nothing
								// matches, group 0 stays.
								while (dirIndex < headingAngles.length) {
									if (Math.abs(angle - headingAngles[dirIndex]) <= 23) {
										spriteDir = dirIndex / 3;
										break;
									}
									dirIndex++;
								}
								// The slot 5 speed grows by slot 7 on every homing update, so the
								// row keeps accelerating; the flip flag marks leftward travel so
								// that five headings cover both sides.
								int[] velocities = velocityForAngle(entities[i][5], angle);
								entities[i][16] = (short) velocities[0];
								entities[i][17] = (short) velocities[1];
								entities[i][5] += entities[i][7];
								int sprIndex = spriteDir;
								sprIndex += entities[i][26];

								entities[i][2] = (short) sprIndex;
								if (entities[i][16] < 0)
									entities[i][22] = 1;
								else entities[i][22] = 0;
							}
						}
						// Runs for warm-up and homing updates alike; with no live target, the row
						// coasts on its last velocity.
						entities[i][14] += entities[i][16];
						entities[i][15] += entities[i][17];	
					} break;		
				}
				}
			} 
			
			// Rows that hit a tile or already play their end animation have slot 0 at -1, so they
			// deal no damage.
			if (entities[i][23] != 0 && entities[i][0] != -1) {
				//Check for hits on actors
				if (entities[i][24] == 1) //Actors hit by entity
				{
					if (entities[i][3] != 0) {
						// Walks the actor linked list and stops at the first eligible actor that
						// overlaps, so one row hurts at most one actor per update.
						for (int j = GameScreen.firstActorIndex; j != -1; j = GameScreen.nextIndex[j]) 
						{
							Sprite decoy = GameScreen.actors[j];
							if (decoy.hasFlagBit(16) && decoy.stats[1] > 0 && decoy.hitCooldown <= 0
									&& decoy.actionState != 5 && decoy.actionState != 11 && decoy.actionState != 4) {							
								
								computeBounds(entities[i], rectBounds);

								decoy.readBox(1,scratchBounds);
								if (MathUtil.boxesOverlap(rectBounds, scratchBounds)) {
									// The damage comes from the hero's stats[5], not from the
									// row's own hit power in slot 3.
									int damage = hero.stats[5];
									if (decoy.hitCooldown <= 0)
										entities[i][3] = 0;
									else entities[i][3] -= decoy.stats[1];
									decoy.stateParams[0] = MathUtil.randomInt(0, 2);
									decoy.tryHit(damage);

									// Once its hit power is spent, the row retires: it is freed
									// outright if the actor died, and otherwise goes through its
									// end animation.
									if (entities[i][3] <= 0) {
										if (decoy.stats[1] <= 0) {
											setActive(entities[i], false);
										} else {
											setActive(entities[i], true);
										}
									}
									break;
								}
							}						
						}
					}
				} else {					
				//Check for hits on hero
				if (entities[i][24] == 0) {
					if (entities[i][3] != 0 && hero.hitCooldown <= 0) {
						
						computeBounds(entities[i], rectBounds);
						
						hero.readBox(1, scratchBounds);
						// Narrows the hero's box by a quarter of its height at top and bottom.
						// Example: a box from y 100 to 180 is 80 tall, so 20 is trimmed from each
						// side, leaving 120 to 160.
						int hpDiff = (scratchBounds[3] - scratchBounds[1]);
						hpDiff = hpDiff * 1 >> 2;
						scratchBounds[1]+=hpDiff;
						scratchBounds[3]-=hpDiff;
						if (MathUtil.boxesOverlap(rectBounds, scratchBounds)) {
							if (actors[i] != null) {
								hero.dropHeld(actors[i]);
							}
							
							// Reloads the shared animation reader so that the current frame's
							// attributes decide how the hero reacts.
							short animIndex = entities[i][1];
							Animation anim = Assets.animations[animIndex];							
							sprite.setData(anim);
							sprite.actionId = entities[i][2];
							sprite.cellStreamIndex = entities[i][20];
							int bc = sprite.getAttrFourth(entities[i][2], entities[i][20]);
							// A negative getAttrFourth means this frame causes no hit reaction.
							if (bc >= 0) {
								// Passes the row's hit power on through stateParams[3]. While a
								// hit is already pending, the reaction value is forced to 5
								// instead of the frame's attribute.
								hero.setStateFlags(1082130432);
								hero.stateParams[3] = entities[i][3];

								if (hero.hasPendingHit)
									hero.stateParams[0] = 5;
								else {							
									hero.stateParams[0] = sprite.getAttrFourth(entities[i][2], entities[i][20]);
								}

								// An attribute value of 3, or an already pending hit, sets up a
								// knockback: stateParams[2] takes the frame's fifth attribute,
								// positive when the hero is left of the row and negated otherwise.
								if (bc == 3 || hero.hasPendingHit) {
									hero.bouncing = true;
									hero.hasPendingHit = true;

									hero.stateParams[5] = sprite.getAttrSixth(entities[i][2], entities[i][20]);
									if ((hero.xPos >> 8) < entities[i][14])
										hero.stateParams[2] = sprite.getAttrFifth(entities[i][2], entities[i][20]);
									else hero.stateParams[2] = -sprite.getAttrFifth(entities[i][2], entities[i][20]);
								}
							}
							
							// A row with motion rule 8 is not retired by hitting the hero, so it
							// can hit again once the hero's cooldown runs out.
							if (entities[i][0] != 8) {
								setActive(entities[i], true);
								actors[i] = null;
							}
						}
					}
				}
			}}

			// Only x is checked against the map. A row with both offsets zero must stay within
			// 0..width, and a row with a box must overlap that range; failing frees it without its
			// end animation.
			if (entities[i][23] == 1) 
			{
				boolean temp;				
				if (entities[i][19] == 0 && entities[i][18] == 0)
				{
					temp = (entities[i][14] >= 0 && entities[i][14] <= GameScreen.hud2.map.width);
				} else
				{
					computeBounds(entities[i], scratchBounds);
					temp = (scratchBounds[2] >= 0 && scratchBounds[0] <= GameScreen.hud2.map.width);

				}
				if (!temp)
					setActive(entities[i], false);
			}
		}
	}
	
	/**
	 * Draws and advances every live row in slot order; a row that is still delayed is only counted
	 * down and is not drawn.
	 */
	public static final void renderEntities(PaintCanvas wg) {
		wg.clipToRect(0, 0, 800, 480);
		Animation anim;
		for (int i = 0; i < entities.length; i++) {
			anim = null;
			if (entities[i][23] != 0) {
				if (entities[i][13] > 0) {
					entities[i][13]--;
					continue;
				}
				
				short animIndex = entities[i][1];
				anim = Assets.animations[animIndex];
				sprite.setData(anim);
				DebugLog.clearState();
				int drawY = (entities[i][15] - Camera2.camY);
				int drawX = (entities[i][14] - Camera2.camX);
				int sprIndex = entities[i][20];
				
				boolean flipX = (entities[i][22] == 1 ? true : false);
								
				int animID = entities[i][2];
				
				sprite.raster(wg, animID, sprIndex, drawX, drawY, flipX, null);
				if (anim != null) {
					
					// Slot 21 counts renders within the current frame, and the frame advances once
					// the count reaches the stored duration, so a duration of 0 advances on every
					// render.
					entities[i][21]++;
					// frameData holds two shorts per frame starting at actionOffsets[sequence], so
					// frame f begins at offset + f * 2; e.g. a word of 0x1400 holds the frame for
					// 5 ticks.
					short offSt = anim.actionOffsets[entities[i][2]];
					
					// Frame duration is stored in bits 10-14
					int w = anim.frameData[offSt + (entities[i][20] << 1)];
					w >>= 10;
					w &= 0x001F;
					
					if (entities[i][21] >= w) {
						
						entities[i][21] = 0;
						entities[i][20]++;
						// At the end of the sequence, rows in their end animation (-1) and rows
						// with rule 7 are freed; the rest hold the last frame when slot 11 is 0
						// and loop back to frame 0 otherwise.
						if (entities[i][20] >= anim.frameCounts[entities[i][2]]) { 
							
							if (entities[i][0] == -1 || entities[i][0] == 7) {
								setActive(entities[i], false);
								continue;
							}
							if (entities[i][11] == 0)
								entities[i][20]--;
							else entities[i][20] = 0;
						}
					}
				}
			}
		}
	}
	
	// Switches to the entity's end animation if it has one, otherwise deactivates it
	private static void setActive(short[] entity, boolean destroy) {
		// The end-animation branch clears hit power, tile sweeping and slot 6 and sets rule -1, so
		// the row neither moves nor hits, and renderEntities frees it when that sequence ends; a
		// later call with slot 6 already cleared frees the row outright.
		if (destroy == true) {
			if (entity[6] >= 0) {
				entity[2] = entity[6];
				entity[20] = 0;
				entity[21] = 0;
				entity[3] = 0;
				entity[6] = -1;
				entity[0] = -1;
				entity[12] = 0;
			} else {
				entity[23] = 0;
			}
		} else {
			entity[23] = 0;
		}
	}
	
	/**
	 * Offsets act as half-sizes: left and top add the offset, while right and bottom add its
	 * absolute value. Example: x 100, y 50 with offsets -8 and -16 give [92, 34, 108, 66]; a
	 * non-negative offset collapses that axis.
	 */
	private static final void computeBounds(short entity[], short bounds[]) {
		
		bounds[0] = (short)(entity[19] + entity[14]);
		bounds[1] = (short)(entity[18] + entity[15]);
		bounds[2] = (short)(Math.abs(entity[19]) + entity[14]);
		bounds[3] = (short)(Math.abs(entity[18]) + entity[15]);
	}
	
	private static final int findTanIndex(int tanValue) {
		int m;
		// Scans from the steepest interval downward and returns the lower degree of the bracket
		// that holds the value; for example, 1048576 lies between entries 45 and 46 and gives 45.
		// An unbracketed value falls back to 90.
		for (m = tanTable.length - 2; m >= 0; m--) {
			if (tanTable[m] <= tanValue && tanValue <= tanTable[m + 1])
				return(m);
		}
		return 90;
	}

    // Deactivates all entities.
    public static final void clearEntities() {
    	// Only the live flag is cleared; every other slot keeps its old value.
    	for (int i = 0; i < entities.length; i++) {
    		entities[i][23] = 0;
    	}
    }
	
	/**
	 * Returns {vx, vy} for a speed along a heading, with vy negative for angles strictly between 0
	 * and 180 because screen y grows downward. Example: speed 64 at 45 degrees reads 741455 for
	 * both sine and cosine, and (741455 * 64) >> 20 = 45, giving (45, -45).
	 */
	private static int[] velocityForAngle(int speed, int angle) {
		int[] fin = new int[2];
		if(angle < 0) {
			angle += 360;
		}
		int sinn = 0;
		int coss = 0;
		// The axis angles are handled apart from the quadrant ranges; 360 falls through to the
		// last branch and reads entry 0.
		if (angle == 180 || angle == 0) {
			sinn = sinTable[0];
			coss = cosLookup(0);
		} else if (angle == 270 || angle == 90) {
			sinn = sinTable[90];
			coss = cosLookup(90);
		} else if (angle > 0 && angle < 90) {
			sinn = sinTable[angle];
			coss = cosLookup(angle);
		} else if (angle > 90 && angle < 180) {
			sinn = sinTable[180 - angle];
			coss = cosLookup(180 - angle);
		} else if (angle > 180 && angle < 270) {
			sinn = sinTable[angle - 180];
			coss = cosLookup(angle - 180);
		} else {
			sinn = sinTable[360 - angle];
			coss = cosLookup(360 - angle);
		}
		coss = (coss * speed) >> 20;
		sinn = (sinn * speed) >> 20;
		// vx is negative on the left half, strictly between 90 and 270.
		fin[0] = ((angle > 90 && angle < 270) ? -coss : coss);
		fin[1] = ((angle > 0 && angle < 180) ? -sinn : sinn);
		return(fin);
	}
}
