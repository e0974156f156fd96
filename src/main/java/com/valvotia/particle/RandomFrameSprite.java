/*
 * Sprite showing one image picked at random from frames at construction; the image never changes
 * afterwards. draw scales it about its centre whenever scale is non-zero, and otherwise draws it
 * at the sprite's anchor. drawWithCamera draws it unscaled relative to the Camera2 position. Both
 * decrement life on each draw while visible.
 */
package com.valvotia.particle;

import android.graphics.Matrix;
import app.game.MathUtil;
import app.screen.Camera2;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class RandomFrameSprite extends Sprite {
   /**
    * One matrix is shared by all instances and reset before each use.
    */
   static Matrix matrix = new Matrix();
   int frame = 0;
   RenderTarget[] frames;

   public RandomFrameSprite(RenderTarget[] frames) {
      this.frames = frames;
      this.frame = MathUtil.randomInt(0, this.frames.length - 1);
   }

   @Override
   public final void update() {
      super.update();
   }

   @Override
   public final void draw(PaintCanvas canvas) {
      super.draw(canvas);
      if(this.visible && this.frames != null) {
         if(this.scale != 0.0F) {
            // scale around the image centre, then move to the sprite position
            matrix.reset();
            // Moving the image centre to the origin, scaling, then moving to (x, y) leaves the
            // centre at (x, y). A 40×20 image at scale 2 spans 80×40 around that point.
            matrix.preTranslate((float)(-(this.frames[this.frame].getWidth() >> 1)), (float)(-(this.frames[this.frame].getHeight() >> 1)));
            matrix.postScale(this.scale, this.scale);
            matrix.postTranslate((float)this.x, (float)this.y);
            canvas.drawImageMatrix(this.frames[this.frame], matrix);
         } else if(this.frames[this.frame] != null) {
            canvas.drawImage(this.frames[this.frame], this.x, this.y, this.anchor);
         }

         --this.life;
      }

   }

   @Override
   public final int getWidth() {
      return this.frames[this.frame].getWidth();
   }

   @Override
   public final void drawWithCamera(PaintCanvas canvas) {
      super.draw(canvas);
      if(this.visible && this.frames != null) {
         if(this.frames[this.frame] != null) {
            canvas.drawImage(this.frames[this.frame], this.x - Camera2.camX, this.y - Camera2.camY, 3);
         }

         --this.life;
      }

   }

   @Override
   public final int getHeight() {
      return this.frames[this.frame].getHeight();
   }
}
