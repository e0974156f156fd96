/*
 * Draws a tile map in two passes. Ground tiles are painted into a wrapping 832×544 off-screen
 * buffer, and each frame the 800×480 view is copied out of it; object parts listed per cell are
 * then drawn straight onto the canvas. setup must run first, because it creates the buffer surface
 * and the canvas every buffer draw uses. updateView repaints only the columns and rows that came
 * into view since its last call, so it must see each scroll position before render copies that
 * area. While DebugLog.pauseOnTrace is set, updateView does nothing and render paints a grid of
 * tile types instead.
 */
package com.valvotia.map2;

import com.valvotia.graphics.MapChunk;
import app.game.DebugLog;
import app.game.GameScreen;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class MapRenderer {
   int visibleCount;
   public static int tileColumn;
   public static int tileRow;
   private static short drawCount;
   /**
    * Holds triples of (marker, x, y) filled by render, so 750 shorts leave room for 250 objects
    * per frame.
    */
   private static short[] drawList = new short[750];
   private static int offsetX;
   private static int offsetY;
   private static int endTileColumn;
   private static int endTileRow;
   public TileMap map;
   public static int bufferWidth;
   public static int bufferHeight;
   public static boolean scaled = false;
   public static byte layerGround = 0;
   public static byte layerOverlay = 1;
   public static byte layerObject = 2;
   public static int flashFrame;
   public static RenderTarget surface;
   static PaintCanvas graphics;
   static int lastStartX;
   static int lastEndX;
   static int lastStartY;
   static int lastEndY;
   public static int zoomX;
   public static int zoomY;
   public static boolean ready;
   public static boolean flashing;
   public static int flashLength = 30;
   public static boolean drawTiles = true;
   /**
    * Twenty values laid out as four rows of five, starting as identity (ones at 0, 6, 12 and 18);
    * render rewrites it each tinted frame.
    */
   public static float[] colorMatrix = new float[] {1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
   public static boolean tinted = false;
   public boolean skipEffects = false;
   /**
    * pulsePhase moves by pulseStep on each tinted render and bounces between 1 and pulseLimit.
    */
   public int pulsePhase = 1;
   public int pulseLimit = 30;
   public int pulseStep = 1;
   /**
    * Only cells whose cellFlags value is above this are collected as objects in render.
    */
   byte minLevel = -1;

   public MapRenderer(TileMap tileMap) {
      this.map = tileMap;
   }

   /**
    * 832 = 26 × 32 and 544 = 17 × 32, exactly the 26 columns and 17 rows that updateView keeps
    * painted.
    */
   public static void setup() {
      bufferWidth = 832;
      bufferHeight = 544;
      surface = RenderTarget.create(bufferWidth, bufferHeight);
      graphics = surface.getCanvas();
   }

   /**
    * Clamps the range to the map, then for each cell walks layers 0 to priority - 1. The ground
    * layer goes cellIds → auxIds pair (sprite entry, flags) → spriteIds pair (chunk index, frame)
    * and draws into the buffer; layer 2 paints coloured squares only when DebugLog.showDebugKeys
    * is set. A null cellFlags ends the whole call as soon as layer 1 is reached.
    */
   private void drawTileRange(int startColumn, int row, int endColumn, int endRow) {
      int value = 0;
      if(startColumn < 0) {
         startColumn = 0;
      }

      if(row < 0) {
         row = 0;
      }

      if(endColumn >= this.map.stride) {
         endColumn = this.map.stride - 1;
      }

      if(endRow >= this.map.height) {
         endRow = this.map.height - 1;
      }

      // tile positions wrap around inside the off-screen buffer
      int bufferY = row * 32 % bufferHeight;

      while(row <= endRow) {
         int bufferX = startColumn * 32 % bufferWidth;

         for(int column = startColumn; column <= endColumn; ++column) {
            for(int layer = 0; layer < this.map.priority; ++layer) {
               int cell = this.map.stride * row + column;
               if(layer == layerGround) {
                  value = this.map.cellIds[cell];
                  // A value below -1 is read as unsigned, so -2 becomes 254; -1 is kept, and the
                  // value >= 0 test below then skips the cell.
                  if(value < -1) {
                     value &= 255;
                  }
               } else if(layer == layerOverlay) {
                  if(this.map.cellFlags == null) {
                     return;
                  }

                  value = this.map.cellFlags[cell];
                  if(value < -1) {
                     value &= 255;
                  }
               } else if(layer == layerObject) {
                  value = this.map.getTileType(column, row);
               }

               if(value >= 0) {
                  if(layer == 0) {
                     try {
                        // Tables hold pairs, so value 3 reads auxIds[6] and auxIds[7]; the sprite
                        // entry then indexes the spriteIds pair the same way.
                        short spriteEntry = this.map.auxIds[value << 1];
                        short flags = this.map.auxIds[(value << 1) + 1];
                        value = (spriteEntry << 1) + 1;
                        short chunkIndex = this.map.spriteIds[value - 1];
                        // The mask reads the short frame number as unsigned, 0 to 65535.
                        int frame = 65535 & this.map.spriteIds[value];
                        MapChunk.drawing = true;
                        TileMap.chunks[chunkIndex].draw(graphics, frame, bufferX, bufferY, flags);
                        MapChunk.drawing = false;
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if(layer == 2 && DebugLog.showDebugKeys) {
                     // The 31×31 squares leave a one-pixel gap between 32-pixel cells.
                     graphics.clipToRect(0, 0, bufferWidth, bufferHeight);
                     switch(value) {
                     case 1:
                        graphics.setColor(1193046);
                        graphics.fillRect(bufferX, bufferY, 31, 31);
                        break;
                     case 3:
                        graphics.setColor(255);
                        graphics.fillRect(bufferX, bufferY, 31, 31);
                        graphics.setColor(0);
                        graphics.drawText(String.valueOf(column), bufferX, bufferY, 20);
                        break;
                     case 5:
                        graphics.setColor(255);
                        graphics.fillRect(bufferX, bufferY, 31, 31);
                        break;
                     case 10:
                        graphics.setColor(65280);
                        graphics.fillRect(bufferX, bufferY, 31, 31);
                        graphics.setColor(0);
                        graphics.drawText(String.valueOf(column), bufferX, bufferY, 20);
                     }
                  }
               }
            }

            // Stepping by 32 and subtracting once gives the same result as the modulo used for the
            // first column.
            bufferX += 32;
            if(bufferX >= bufferWidth) {
               bufferX -= bufferWidth;
            }
         }

         bufferY += 32;
         if(bufferY >= bufferHeight) {
            bufferY -= bufferHeight;
         }

         ++row;
      }

   }

   /**
    * While flashing, three nested outlines are drawn on even frames only, so the border blinks.
    * With flashLength 30, frames 0 to 29 run, 15 of them drawn, and then flashing switches off.
    */
   public static void drawFlash(PaintCanvas canvas) {
      if(flashing) {
         if(flashFrame++ % 2 == 0) {
            canvas.setColor(8782081);
            canvas.drawRectKeepStyle(0, 0, 800, 480);
            canvas.setColor(12517890);
            canvas.drawRectKeepStyle(1, 1, 798, 478);
            canvas.setColor(16711680);
            canvas.drawRectKeepStyle(2, 2, 796, 476);
         }

         if(flashFrame >= flashLength) {
            flashFrame = 0;
            flashing = false;
         }
      }

   }

   /**
    * Copies a width×height rectangle from (srcX, srcY) in the buffer to (destX, destY) by clipping
    * to the target and drawing the whole surface shifted by dest − src. The clip stays set on the
    * canvas afterwards.
    */
   private static void drawClipped(PaintCanvas canvas, int srcX, int srcY, int width, int height, int destX, int destY) {
      canvas.clipToRect(destX, destY, width, height);
      canvas.drawImage(surface, destX - srcX, destY - srcY, 20);
   }

   /**
    * Maps the scroll position to a 26-column, 17-row window. redrawAll paints the whole window;
    * otherwise only the strip between the old and new window is painted. Example: moving from
    * columns 10–35 to 11–36 paints column 36 only.
    */
   public final void updateView(int x, int y, boolean redrawAll) {
      if(!DebugLog.pauseOnTrace) {
         if(scaled) {
            // Maps a position within the map's scroll range onto the zoom range; the test avoids
            // dividing by zero when the map is exactly 800 wide. Example: pixelWidth 1600, zoomX
            // 1200, x 400 gives 400 × 400 / 800 = 200.
            int rangeX = this.map.pixelWidth - 800 == 0?800:this.map.pixelWidth - 800;
            int rangeY = this.map.pixelHeight - 480 == 0?480:this.map.pixelHeight - 480;
            x = (zoomX - 800) * x / rangeX;
            y = (zoomY - 480) * y / rangeY;
         }

         int startColumn = x / 32;
         int endColumn = startColumn + 25;
         int startRow = y / 32;
         int endRow = startRow + 15 + 1;
         if(redrawAll) {
            this.drawTileRange(startColumn, startRow, endColumn, endRow);
            lastStartX = startColumn;
            lastStartY = startRow;
            lastEndX = endColumn;
            lastEndY = endRow;
         }

         // only the newly exposed columns and rows are drawn into the buffer
         int from;
         int to;
         // The horizontal strip spans the new rows; the vertical strip below spans the new
         // columns.
         if(lastStartX != startColumn || lastEndX != endColumn) {
            if(lastStartX < startColumn) {
               from = lastEndX + 1;
               to = endColumn;
            } else {
               from = startColumn;
               to = lastStartX - 1;
            }

            this.drawTileRange(from, startRow, to, endRow);
            lastStartX = startColumn;
            lastEndX = endColumn;
         }

         if(lastStartY != startRow || lastEndY != endRow) {
            if(lastStartY < startRow) {
               from = lastEndY + 1;
               to = endRow;
            } else {
               from = startRow;
               to = lastStartY - 1;
            }

            this.drawTileRange(startColumn, from, endColumn, to);
            lastStartY = startRow;
            lastEndY = endRow;
         }
      }

   }

   /**
    * In the normal path, render finds the first tile and the sub-tile offset. It then maps x and y
    * into buffer coordinates and copies the visible part of the buffer. After that it draws
    * bitmapB if its state is 1, lists every object cell in a widened area, and draws each object's
    * parts.
    */
   public final void render(PaintCanvas canvas, int x, int y) {
      if(DebugLog.pauseOnTrace) {
         canvas.clipToRect(0, 0, 800, 480);
         canvas.setColor(10461087);
         canvas.fillRect(0, 0, 800, 480);
         int firstColumn = x / 32;
         int lastColumn = (x + 800) / 32;
         int firstRow = y / 32;
         int lastRow = (y + 480) / 32;

         for(int row = firstRow; row <= lastRow; ++row) {
            for(int column = firstColumn; column <= lastColumn; ++column) {
               int pixelX = column * 32;
               int pixelY = row * 32;
               canvas.clipToRect(0, 0, bufferWidth, bufferHeight);
               switch(this.map.getTileType(column, row)) {
               case 5:
                  canvas.setColor(65262);
                  canvas.fillRect(pixelX - x, pixelY - y, 31, 31);
                  break;
               case 10:
                  // The bit 64 of the same cell in GameScreen.hud2's map chooses between the two
                  // fills.
                  if((GameScreen.hud2.map.getTileType(column, row) & 64) == 64) {
                     canvas.setColor(11141290);
                     canvas.fillRect(pixelX - x, pixelY - y, 31, 31);
                  } else {
                     canvas.setColor(11141120);
                     canvas.fillRect(pixelX - x, pixelY - y, 31, 31);
                  }

                  canvas.setColor(0);
                  canvas.drawText(String.valueOf(column), pixelX - x, pixelY - y, 20);
               }
            }
         }
      } else {
         tileRow = y / TileMap.scaleY;
         tileColumn = x / TileMap.scaleX;
         endTileRow = tileRow + 480 / TileMap.scaleY + 1;
         endTileColumn = tileColumn + 800 / TileMap.scaleX + 1;
         // A negative remainder shifts the grid left or up; y = 100 with scaleY 32 gives tileRow 3
         // and offsetY -4.
         offsetY = -(y % TileMap.scaleY);
         offsetX = -(x % TileMap.scaleX);
         int endY = 0;
         if(scaled) {
            int rangeX = this.map.pixelWidth - 800 == 0?800:this.map.pixelWidth - 800;
            int rangeY = this.map.pixelHeight - 480 == 0?480:this.map.pixelHeight - 480;
            x = (zoomX - 800) * x / rangeX;
            y = (zoomY - 480) * y / rangeY;
         }

         // Buffer coordinates wrap. With x = 100, startX is 100 and endX is 900 % 832 = 68; endX
         // below startX means the view crosses the buffer's right edge.
         int startX = x % bufferWidth;
         int endX = (x + 800) % bufferWidth;
         int startY;
         if(scaled) {
            // At or past the bottom of the zoom range, startY is pinned and endY stays 0.
            if(y >= zoomY - 480) {
               startY = (zoomY - 480) % bufferHeight;
            } else {
               startY = y % bufferHeight;
               endY = (y + 480) % bufferHeight;
            }
         } else {
            startY = y % bufferHeight;
            endY = (y + 480) % bufferHeight;
         }

         if(!this.skipEffects) {
            if(tinted) {
               this.pulsePhase += this.pulseStep;
               // Flipping the step at either end makes the phase bounce instead of growing without
               // bound.
               if(this.pulsePhase <= 1 || this.pulsePhase >= this.pulseLimit) {
                  this.pulseStep = -this.pulseStep;
               }

               // Restores identity before the red gain is set, so no value from an earlier frame
               // is left over.
               for(int i = 0; i < colorMatrix.length; ++i) {
                  if(i != 0 && i != 6 && i != 12 && i != 18) {
                     colorMatrix[i] = 0.0F;
                  } else {
                     colorMatrix[i] = 1.0F;
                  }
               }

               // Red gain runs from 1 × 1.7 / 30 ≈ 0.057 up to 30 × 1.7 / 30 = 1.7 when pulseLimit
               // is 30, while green and blue are held at 0.3.
               colorMatrix[0] = (float)this.pulsePhase * 1.7F / 30.0F;
               colorMatrix[6] = 0.3F;
               colorMatrix[12] = 0.3F;
               canvas.setColorMatrix(colorMatrix);
            }

            // the buffer wraps, so the visible area may be split into up to four pieces
            if(drawTiles) {
               // Wrap in neither axis gives one copy, in one axis two, in both four. Example:
               // startX 100, endX 68 copies 732 pixels from x 100 to the left edge, then 68 from x
               // 0 to screen x 732.
               if(endX > startX) {
                  if(endY > startY) {
                     drawClipped(canvas, startX, startY, 800, 480, 0, 0);
                  } else {
                     drawClipped(canvas, startX, startY, 800, 480 - endY, 0, 0);
                     drawClipped(canvas, startX, 0, 800, endY, 0, 480 - endY);
                  }
               } else if(endY > startY) {
                  drawClipped(canvas, startX, startY, 800 - endX, 480, 0, 0);
                  drawClipped(canvas, 0, startY, endX, 480, 800 - endX, 0);
               } else {
                  drawClipped(canvas, startX, startY, 800 - endX, 480 - endY, 0, 0);
                  drawClipped(canvas, startX, 0, 800 - endX, endY, 0, 480 - endY);
                  drawClipped(canvas, 0, startY, endX, 480 - endY, 800 - endX, 0);
                  drawClipped(canvas, 0, 0, endX, endY, 800 - endX, 480 - endY);
               }
            }

            if(tinted) {
               canvas.clearColorFilter();
            }
         }

         if(GameScreen.bitmapB != null && GameScreen.bitmapB.state == 1) {
            GameScreen.bitmapB.draw(canvas);
         }

         drawCount = 0;
         this.visibleCount = 0;
         // The unwidened origin is kept so screen positions stay relative to the visible top-left
         // tile.
         int baseRow = tileRow;
         int baseColumn = tileColumn;
         // widen the range so objects reaching in from outside the screen are drawn too
         tileRow -= 16;
         endTileRow += 8;
         tileColumn -= 16;
         endTileColumn += 8;

         // Rows and columns outside the map are skipped, so the widened range needs no clamping.
         for(int row = tileRow; row < endTileRow && row < this.map.height; ++row) {
            if(row >= 0) {
               int rowStart = row * this.map.stride;

               for(int column = tileColumn; column < endTileColumn && column < this.map.stride; ++column) {
                  if(column >= 0) {
                     int objectId = this.map.cellFlags[rowStart + column];
                     if(objectId > this.minLevel) {
                        int screenX = (column - baseColumn) * TileMap.scaleX + offsetX;
                        int screenY = (row - baseRow) * TileMap.scaleY + offsetY;
                        // each entry is stored as -(id + 1), x, y
                        int slot = drawCount++;
                        // Storing -(id + 1) makes every marker negative, even for id 0, which
                        // becomes -1; the read loop tests for this sign.
                        drawList[slot] = (short)(-(objectId + 1));
                        drawList[drawCount++] = (short)screenX;
                        drawList[drawCount++] = (short)screenY;
                     }
                  }
               }
            }
         }

         int entry = 0;

         while(entry < drawCount) {
            if(drawList[entry] < 0) {
               short entryX = drawList[entry + 1];
               short entryY = drawList[entry + 2];
               int objectId = -(drawList[entry] + 1);
               // Each object's extraLists row holds groups of four shorts: blob index, flags, x
               // offset, y offset.
               int partCount = this.map.extraLists[objectId].length / 4;

               for(int part = 0; part < partCount; ++part) {
                  int index = part * 4;
                  short blobIndex = this.map.extraLists[objectId][index++];
                  short flags = this.map.extraLists[objectId][index++];
                  short partX = this.map.extraLists[objectId][index++];
                  short partY = this.map.extraLists[objectId][index++];
                  // blobData holds byte pairs (chunk index, frame), so blob 5 reads bytes 10 and
                  // 11.
                  int blobOffset = blobIndex * 2;
                  byte chunkIndex = this.map.blobData[blobOffset++];
                  byte frame = this.map.blobData[blobOffset++];
                  TileMap.chunks[chunkIndex].draw(canvas, frame, entryX + partX, partY + entryY, flags);
               }
            }

            // Entries are always three shorts long, so the cursor steps by three whether or not an
            // entry is drawn.
            entry += 3;
         }
      }

   }
}
