/*
 * Sprite with no image of its own: update and both draw methods defer to Sprite, so it only moves
 * and expires.
 */
package com.valvotia.particle;

import wp.display.PaintCanvas;

public final class EmptySprite extends Sprite {
   int frame = 0;
   int tick = 0;

   @Override
   public final void update() {
      super.update();
   }

   @Override
   public final void draw(PaintCanvas canvas) {
      super.draw(canvas);
   }

   @Override
   public final void drawWithCamera(PaintCanvas canvas) {
      super.draw(canvas);
   }
}
