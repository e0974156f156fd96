/*
 * Animated sprite that shows one image from frames per draw, advancing one step after every
 * frameDelay + 1 updates and looping back to 0. With sequence set, steps index into sequence,
 * which picks the image, so images can repeat or play in any order. Each draw while visible
 * decrements life, and Sprite's draw hides the sprite on the first draw after life reaches zero.
 * draw uses the sprite's anchor, while drawWithCamera subtracts the Camera2 position and always
 * uses anchor 3.
 */
package com.valvotia.particle;

import app.screen.Camera2;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class FrameSprite extends Sprite {
   int frame = 0;
   int frameDelay = 0;
   int frameTick = 0;
   RenderTarget[] frames;
   // if set, maps each animation step to an index into frames
   int[] sequence;

   public FrameSprite(RenderTarget[] frames, int[] sequence) {
      this.frames = frames;
      this.sequence = sequence;
   }

   @Override
   public final void update() {
      super.update();
      if(this.sequence == null) {
         // With frameDelay 0 the frame advances every update; with frameDelay 2 it advances every
         // third update, as frameTick counts 0, 1, 2 and then resets.
         if(this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            ++this.frame;
         } else {
            ++this.frameTick;
         }

         if(this.frame > this.frames.length - 1) {
            this.frame = 0;
         }
      } else {
         if(this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            ++this.frame;
         } else {
            ++this.frameTick;
         }

         // Without a sequence the loop length is frames.length; with one it is sequence.length,
         // which may differ.
         if(this.sequence != null && this.frame > this.sequence.length - 1) {
            this.frame = 0;
         }
      }

   }

   @Override
   public final void draw(PaintCanvas canvas) {
      super.draw(canvas);
      if(this.visible && this.frames != null) {
         if(this.sequence == null) {
            // The bound check skips the image for a frame past the end, yet life still drops.
            if(this.frame <= this.frames.length - 1) {
               canvas.drawImage(this.frames[this.frame], this.x, this.y, this.anchor);
            }

            --this.life;
         } else {
            if(this.frame <= this.sequence.length - 1) {
               canvas.drawImage(this.frames[this.sequence[this.frame]], this.x, this.y, this.anchor);
            }

            --this.life;
         }
      }

   }

   @Override
   public final int getWidth() {
      // Size is that of the image currently shown, so it can change from step to step.
      return this.sequence == null?this.frames[this.frame].getWidth():this.frames[this.sequence[this.frame]].getWidth();
   }

   @Override
   public final void drawWithCamera(PaintCanvas canvas) {
      super.draw(canvas);
      if(this.visible && this.frames != null) {
         if(this.sequence == null) {
            if(this.frame <= this.frames.length - 1) {
               canvas.drawImage(this.frames[this.frame], this.x - Camera2.camX, this.y - Camera2.camY, 3);
            }

            --this.life;
         } else {
            if(this.frame <= this.sequence.length - 1) {
               canvas.drawImage(this.frames[this.sequence[this.frame]], this.x - Camera2.camX, this.y - Camera2.camY, 3);
            }

            --this.life;
         }
      }

   }

   @Override
   public final int getHeight() {
      return this.sequence == null?this.frames[this.frame].getHeight():this.frames[this.sequence[this.frame]].getHeight();
   }
}
