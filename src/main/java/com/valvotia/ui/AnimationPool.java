/*
 * Keeps up to ten popup boxes in the static table slots and draws them each frame with a small
 * opening or closing animation. allocSlotAt fits a box beside an anchor point on the 800x480
 * screen and passes it to allocSlot, which claims the first free row and returns its index;
 * callers keep that index to move, change or free the row. drawAll walks the rows in order,
 * recording each in currentSlot, and drawSlot advances the row's state and draws it through
 * drawFrame and drawPointer in the style chosen by column 13. All state is static, so every caller
 * shares the same ten rows.
 */
package com.valvotia.ui;

import app.game.DebugLog;
import app.game.GameScreen;
import app.game.MathUtil;
import app.screen.Camera2;
import wp.display.PaintCanvas;

/**
 * Fixed pool of ten popup boxes, optionally drawn with a pointer triangle towards an anchor point.
 * Each row of {@link #slots} holds one box; column 0 is its state, 0 meaning the row is free.
 */
public final class AnimationPool {
   public static int keyA = 436141;
   public static int keyB = -552075007;
   public static int keyC = 1064807167;
   public static int keyD = 1064763647;
   public static int keyE = -552075007;
   public static int noSlot = -1;
   /**
    * Passes drawSlot runs per call for an opening or closing row; only the last pass draws, so
    * with 2 the inset counters move two units per frame.
    */
   public static int repeatCount = 2;
   public static int frameCountA = 2;
   public static int frameCountB = 2;
   public static int unusedA = -1;
   public static int unusedB = -1;
   public static int unusedC = -1;
   public static int unusedD = -1;
   public static int unusedE = -1;
   public static int[] slotFlags = new int[10];
   /**
    * Columns: 1 and 2 x and y, 3 and 4 width and height, 5 color, 6 and 7 horizontal and vertical
    * inset counters, 8 drawn flag (-1 after allocation, 0 while animating or cleared, 1 once drawn
    * settled), 9 the opening state the row finished with, 10 and 11 anchor, 12 pointer flag, 13
    * mode, 14 nonzero skips the frame, 15 positive skips the row in drawAll, 16 and 17 an offset
    * added when drawing.
    */
   public static int[][] slots = new int[10][18];
   public static int padX = 6;
   public static int padY = 6;
   /**
    * Shared scratch for the triangle: apex x and y, then the two base corners; overwritten on
    * every pointer draw.
    */
   public static int[] arrowPoints = new int[6];
   public static short arrowWidth = 10;
   /**
    * drawPointer reads the triangle geometry from this row, not from its slot argument, so drawAll
    * sets it before each drawSlot call.
    */
   public static int currentSlot;

   /** Takes the first free row and returns its index, or -1 when all rows are in use. */
   public static int allocSlot(int anchorX, int anchorY, int x, int y, int width, int height, int color, boolean pointerDirection, int mode) {
      int found = -1;

      for(int slot = 0; slot < 10; ++slot) {
         if(slots[slot][0] == 0) {
            slots[slot][0] = 1;
            slots[slot][1] = x;
            slots[slot][2] = y;
            slots[slot][10] = anchorX;
            slots[slot][11] = anchorY;
            slots[slot][3] = width;
            // The stored height is four pixels more than requested, and both drawing and the
            // closing limits use the stored value.
            slots[slot][4] = height + 4;
            slots[slot][5] = color;
            // Column 12 is the inverse of pointerDirection: true stores 0, false stores 1, and
            // only 1 makes mode 1 draw a triangle.
            if(pointerDirection) {
               slots[slot][12] = 0;
            } else {
               slots[slot][12] = 1;
            }

            if(slots[slot][0] == 4) {
               slots[slot][6] = width / 4 - 1;
               slots[slot][7] = height / 4 - 1;
            } else if(slots[slot][0] == 2) {
               slots[slot][6] = width / 2 / 6 - 1;
               slots[slot][7] = height / 2 / 6 - 1;
            } else if(slots[slot][0] == 6) {
               slots[slot][7] = height / 2 / 4 - 1;
            } else if(slots[slot][0] == 5) {
               slots[slot][6] = width / 2 / 4 - 1;
            }

            slots[slot][8] = -1;
            // Mode 0 draws border images and outlines, 1 a rounded fill with optional pointer, 2 a
            // camera-relative rounded fill that moveSlot can reposition.
            slots[slot][13] = mode;
            found = slot;
            break;
         }
      }

      return found;
   }

   /** Places a box of the given size next to the anchor point, keeping it inside the 800x480 screen. */
   public static int allocSlotAt(int anchorX, int anchorY, int width, int height, int gap, int color, boolean pointerDirection, int mode) {
      // Sizes are capped to 790x470, a 10 pixel margin inside the screen; the side facing the
      // anchor is then also reduced by the gap.
      if(width >= 790) {
         width = 790;
      }

      if(height >= 470) {
         height = 470;
      }

      if(width > height) {
         if(height >= 470 - gap) {
            height = 470 - gap;
         }

         if(width >= 790) {
            width = 790;
         }
      } else if(width >= 790 - gap) {
         width = 790 - gap;
      }

      int x = anchorX + gap;
      int y;
      // Tall or square box: right of the anchor in the left half of the screen, otherwise left of
      // it; if the room on the left is narrower than the box, it is pinned to x 10 and narrowed to
      // that room.
      if(width <= height) {
         if(anchorX <= 400) {
            if(width >= 790 - x) {
               width = 790 - x;
            }
         } else {
            int left = anchorX - gap;
            if(left <= width) {
               x = 10;
               width = left;
            } else {
               x = left - width;
            }
         }

         // Upper half: centred on anchorY, or starting at y 5 if that would begin above the
         // screen.
         if(anchorY <= 240) {
            if(height / 2 - 240 >= 0) {
               y = 10;
            } else {
               int top = anchorY - height / 2;
               y = top < 0 ? 5 : top;
            }
         } else if(height / 2 >= anchorY) {
            y = 10;
         } else if(height >= 470) {
            y = 10;
            height = 470;
         } else {
            y = height / 2 >= 470 - anchorY ? 470 - height : anchorY - height / 2;
         }
      } else {
         // Wide box: below the anchor when anchorY is in the top half and pointerDirection is
         // false, otherwise above it, gap pixels away.
         y = anchorY <= 240 && !pointerDirection ? anchorY + gap : anchorY - gap - height;

         // Centred on anchorX, shifted 10 right in the left half, pinned to 10 near the left edge,
         // and near the right edge moved to end at 780. Example: width 200, anchorX 700: 90 < 100,
         // so x = 700 - 110 - 10 = 580.
         if(anchorX <= 400) {
            if(anchorX <= width / 2) {
               x = 10;
            } else {
               x = anchorX - width / 2 + 10;
            }
         } else if(790 - anchorX < width / 2) {
            x = anchorX - (width - (790 - anchorX)) - 10;
         } else {
            x = anchorX - width / 2;
         }
      }

      return allocSlot(anchorX, anchorY, x, y, width, height, color, pointerDirection, mode);
   }

   /**
    * Only state, drawn flag and columns 14 and 15 are reset; other columns keep old values until
    * reallocated or written by setSlotField.
    */
   public static void clearAll() {
      if(slots != null) {
         for(int slot = 0; slot < 10; ++slot) {
            slots[slot][0] = 0;
            slots[slot][8] = 0;
            slots[slot][14] = 0;
            slots[slot][15] = 0;
         }

      }
   }

   /**
    * A negative index, such as allocSlot's -1 when full, is ignored; 10 or more throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void clearSlot(int slotIndex) {
      if(slots != null && slotIndex >= 0) {
         slots[slotIndex][0] = 0;
         slots[slotIndex][8] = 0;
         slots[slotIndex][14] = 0;
         slots[slotIndex][15] = 0;
      }

   }

   /**
    * No range or state check; in this class it is the only way to make columns 14 to 17 nonzero or
    * to put a row into an opening or closing state.
    */
   public static void setSlotField(int slot, byte field, int value) {
      slots[slot][field] = value;
   }

   public static void moveSlot(int slot, int x, int y) {
      if(slots[slot][13] == 2) {
         slots[slot][1] = x;
         slots[slot][2] = y;
      }

   }

   public static void drawAll(PaintCanvas g) {
      // Rows are drawn in index order, so higher rows paint over lower ones.
      g.clipToRect(0, 0, 800, 480);
      if(slots != null) {
         for(int slot = 0; slot < 10; ++slot) {
            currentSlot = slot;
            if(slots[slot][15] <= 0) {
               drawSlot(g, slot);
            }
         }

      }
   }

   /**
    * State 1 draws the settled box, 2, 5 and 6 open it, 3, 7 and 8 close it; other states,
    * including free 0, draw nothing. A negative slot calls DebugLog.clearState() instead.
    */
   public static void drawSlot(PaintCanvas g, int slot) {
      if(slot < 0) {
         DebugLog.clearState();
      } else {
         switch(slots[slot][0]) {
         case 1: {
            int x = slots[slot][1] + slots[slot][16];
            int y = slots[slot][2] + slots[slot][17];
            int width = slots[slot][3];
            int height = slots[slot][4];
            drawFrame(g, slot, x, y, width, height);
            slots[slot][8] = 1;
            break;
         }
         case 2:
         case 5:
         case 6:
            // opening: the inset shrinks each step until the box reaches full size
            slots[slot][8] = 0;

            // State 2 steps both counters in units of 6 pixels, 5 only the horizontal and 6 only
            // the vertical in units of 4. Example with column 6 at 3 in state 2: pass 0 moves it
            // to 2 undrawn, pass 1 draws a 12 pixel inset and moves it to 1.
            for(int step = 0; step < repeatCount; ++step) {
               int insetX;
               int insetY;
               if(slots[slot][0] == 2) {
                  insetX = slots[slot][6] * 6;
                  insetY = slots[slot][7] * 6;
               } else {
                  insetX = slots[slot][6] * 4;
                  insetY = slots[slot][7] * 4;
               }

               if(step == repeatCount - 1) {
                  int x = slots[slot][1] + insetX;
                  int y = slots[slot][2] + insetY;
                  int width = slots[slot][3] - insetX * 2;
                  int height = slots[slot][4] - insetY * 2;
                  drawFrame(g, slot, x, y, width, height);
               }

               if(slots[slot][0] == 2) {
                  if(slots[slot][6] > 0) {
                     --slots[slot][6];
                  }

                  if(slots[slot][7] > 0) {
                     --slots[slot][7];
                  }
               } else if(slots[slot][0] == 5) {
                  if(slots[slot][6] > 0) {
                     --slots[slot][6];
                  }
               } else if(slots[slot][0] == 6 && slots[slot][7] > 0) {
                  --slots[slot][7];
               }

               // The row settles once both counters are 0, so in states 5 and 6 the counter not
               // stepped must already be 0.
               if(slots[slot][6] == 0 && slots[slot][7] == 0) {
                  slots[slot][9] = slots[slot][0];
                  slots[slot][0] = 1;
               }
            }
            break;
         case 3:
         case 7:
         case 8:
            // closing: the inset grows each step until the row is freed
            slots[slot][8] = 0;

            // Counters grow to half the size divided by the step, minus one. Example in state 3
            // with width 120: limitX = 120 / 2 / 6 - 1 = 9, so the last inset is 54 and the frame
            // 12 wide.
            for(int step = 0; step < repeatCount; ++step) {
               int limitY;
               int limitX;
               int insetY;
               int insetX;
               if(slots[slot][0] == 3) {
                  insetX = slots[slot][6] * 6;
                  insetY = slots[slot][7] * 6;
                  limitX = slots[slot][3] / 2 / 6 - 1;
                  limitY = slots[slot][4] / 2 / 6 - 1;
               } else {
                  insetX = slots[slot][6] * 4;
                  insetY = slots[slot][7] * 4;
                  limitX = slots[slot][3] / 2 / 4 - 1;
                  limitY = slots[slot][4] / 2 / 4 - 1;
               }

               if(step == repeatCount - 1) {
                  int x = slots[slot][1] + insetX;
                  int y = slots[slot][2] + insetY;
                  int width = slots[slot][3] - insetX * 2;
                  int height = slots[slot][4] - insetY * 2;
                  drawFrame(g, slot, x, y, width, height);
               }

               if(slots[slot][0] == 3) {
                  if(slots[slot][6] < limitX) {
                     ++slots[slot][6];
                  }

                  if(slots[slot][7] < limitY) {
                     ++slots[slot][7];
                  }
               } else if(slots[slot][0] == 7) {
                  if(slots[slot][6] < limitX) {
                     ++slots[slot][6];
                  }
               } else if(slots[slot][0] == 8 && slots[slot][7] < limitY) {
                  ++slots[slot][7];
               }

               // State 3 frees the row when both counters hit their limits, 7 needs only the
               // horizontal and 8 only the vertical one.
               if(slots[slot][0] == 3) {
                  if(slots[slot][6] == limitX && slots[slot][7] == limitY) {
                     slots[slot][0] = 0;
                  }
               } else if(slots[slot][0] == 7) {
                  if(slots[slot][6] == limitX) {
                     slots[slot][0] = 0;
                  }
               } else if(slots[slot][0] == 8 && slots[slot][7] == limitY) {
                  slots[slot][0] = 0;
               }
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Nothing is drawn while column 14 is nonzero, or in mode 0 while the first border image is
    * null. Mode 0 grows the rectangle by the padding, fills it through MathUtil.fillAlphaRect,
    * outlines the inner rectangle and puts a border image at each corner; mode 2 grows only the
    * size, since drawPointer moves x and y back by padding and camera.
    */
   private static void drawFrame(PaintCanvas g, int slot, int x, int y, int width, int height) {
      if(slots[slot][14] == 0) {
         if(slots[slot][13] == 0) {
            if(GameScreen.borderImages[0] != null) {
               x -= padX;
               y -= padY;
               width += padX << 1;
               height += padY << 1;
               GameScreen.borderImages[0].getWidth();
               GameScreen.borderImages[0].getHeight();
               MathUtil.fillAlphaRect(g, x, y, width, height, -14474720);
               drawPointer(g, slot, x + padX, y + padY, width - (padX << 1), height - (padY << 1));
               g.drawImage(GameScreen.borderImages[0], x, y, 20);
               g.drawImage(GameScreen.borderImages[1], x, y + height, 36);
               g.drawImage(GameScreen.borderImages[2], x + width, y, 24);
               g.drawImage(GameScreen.borderImages[3], x + width, y + height, 40);
            }
         } else {
            if(slots[slot][13] == 2) {
               width += padX << 1;
               height += padY << 1;
            }

            drawPointer(g, slot, x, y, width, height);
         }
      }

   }

   private static void drawPointer(PaintCanvas g, int slot, int x, int y, int width, int height) {
      int savedColor;
      if(slots[slot][13] == 2) {
         savedColor = g.getColor();
         g.setColor(slots[slot][5]);
         g.fillRoundRect(x - Camera2.camX - padX, y - Camera2.camY - padY, width + 0, height + 0, 5, 5);
         g.setColor(savedColor);
      } else if(slots[slot][13] == 0) {
         g.setColor(11182214);
         // Each call gets two end points on one row or column, drawing one edge; the three groups
         // draw rings one pixel apart, the outer one padX and padY outside the rectangle.
         g.drawRectOutline(x - padX, y - padY, x + width + padX, y - padY);
         g.drawRectOutline(x - padX, y + height + padY, x + width + padX, y + height + padY);
         g.drawRectOutline(x - padX, y - padY, x - padX, y + height + padY);
         g.drawRectOutline(x + width + padX, y - padY, x + width + padX, y + height + padY);
         g.setColor(0);
         g.drawRectOutline(x - padX + 1, y - padY + 1, x + width + padX - 1, y - padY + 1);
         g.drawRectOutline(x - padX + 1, y + height + padY - 1, x + width + padX - 1, y + height + padY - 1);
         g.drawRectOutline(x - padX + 1, y - padY + 1, x - padX + 1, y + height + padY - 1);
         g.drawRectOutline(x + width + padX - 1, y - padY + 1, x + width + padX - 1, y + height + padY - 1);
         g.setColor(0);
         g.drawRectOutline(x - padX + 2, y - padY + 2, x + width + padX - 2, y - padY + 2);
         g.drawRectOutline(x - padX + 2, y + height + padY - 2, x + width + padX - 2, y + height + padY - 2);
         g.drawRectOutline(x - padX + 2, y - padY + 2, x - padX + 2, y + height + padY - 2);
         g.drawRectOutline(x + width + padX - 2, y - padY + 2, x + width + padX - 2, y + height + padY - 2);
      } else if(slots[slot][13] == 1) {
         savedColor = g.getColor();
         g.setColor(slots[slot][5]);
         g.fillRoundRect(x, y, width + 0, height + 0, 5, 5);
         g.setColor(savedColor);
         if(slots[slot][12] == 1) {
            // triangle from the anchor point to the nearest side of the box
            int pointX = slots[currentSlot][10];
            int pointY = slots[currentSlot][11];
            arrowPoints[0] = pointX;
            arrowPoints[1] = pointY;
            // Anchor within the box's horizontal span puts the base on the top or bottom edge,
            // otherwise on the left or right edge, centred there. (width - arrowWidth) >> 1 shifts
            // the difference: box x 100, width 200 gives a base from 195 to 205, pushed 2 pixels
            // into the box.
            if(pointX > slots[currentSlot][1] + slots[currentSlot][16] && pointX < slots[currentSlot][1] + slots[currentSlot][16] + slots[currentSlot][3]) {
               if(pointY < slots[currentSlot][2] + slots[currentSlot][17]) {
                  arrowPoints[2] = slots[currentSlot][1] + slots[currentSlot][16] + (slots[currentSlot][3] - arrowWidth >> 1);
                  arrowPoints[4] = arrowPoints[2] + arrowWidth;
                  arrowPoints[3] = slots[currentSlot][2] + slots[currentSlot][17];
                  arrowPoints[5] = arrowPoints[3];
                  g.setColor(slots[slot][5]);
                  g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2], arrowPoints[3] + 2, arrowPoints[4], arrowPoints[5] + 2);
               } else {
                  arrowPoints[2] = slots[currentSlot][1] + slots[currentSlot][16] + (slots[currentSlot][3] - arrowWidth >> 1);
                  arrowPoints[4] = arrowPoints[2] + arrowWidth;
                  arrowPoints[3] = slots[currentSlot][2] + slots[currentSlot][17] + slots[currentSlot][4];
                  arrowPoints[5] = arrowPoints[3];
                  g.setColor(slots[slot][5]);
                  g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2], arrowPoints[3] - 2, arrowPoints[4], arrowPoints[5] - 2);
               }
            } else if(pointX < slots[currentSlot][1] + slots[currentSlot][16]) {
               arrowPoints[2] = slots[currentSlot][1] + slots[currentSlot][16];
               arrowPoints[4] = arrowPoints[2];
               arrowPoints[3] = slots[currentSlot][2] + slots[currentSlot][17] + (slots[currentSlot][4] - arrowWidth >> 1);
               arrowPoints[5] = arrowPoints[3] + arrowWidth;
               g.setColor(slots[slot][5]);
               g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2] + 2, arrowPoints[3], arrowPoints[4] + 2, arrowPoints[5]);
            } else {
               arrowPoints[2] = slots[currentSlot][1] + slots[currentSlot][16] + slots[currentSlot][3];
               arrowPoints[4] = arrowPoints[2];
               arrowPoints[3] = slots[currentSlot][2] + slots[currentSlot][17] + (slots[currentSlot][4] - arrowWidth >> 1);
               arrowPoints[5] = arrowPoints[3] + arrowWidth;
               g.setColor(slots[slot][5]);
               g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2] - 2, arrowPoints[3], arrowPoints[4] - 2, arrowPoints[5]);
            }

            // The canvas is left with keyA, not the color saved before the fill.
            g.setColor(keyA);
         }
      }

   }
}
