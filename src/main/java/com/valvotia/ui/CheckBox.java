/*
 * Two-state box built from an atlas animation entry the same way as Button2's atlas form. checked
 * is its only state: contains flips it when a touch is released inside the bounds, setChecked sets
 * it directly, and draw maps it to sequence 0 when checked or 1 when not, so any change shows on
 * the next draw.
 */
package com.valvotia.ui;

import app.sound.SoundManager;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.graphics.MapChunk;
import wp.display.PaintCanvas;

public final class CheckBox extends Sprite {
   private boolean checked = false;

   public CheckBox(int id, int index) {
      this.slotBase = Atlas.getAnimationIndex(id, index);
      if(this.slotBase >= 0) {
         this.slot = Atlas.getActionIndex(id, index);
         this.fixedFrame = Atlas.getFrameIndex(id, index);
         this.elementParam = Atlas.lookup(id, index);
         this.elementId = index;
         this.texture = new Animation2(Atlas.animations[this.slotBase]);
      }

      short[] rect = Atlas.getFrameRect(id, index);
      this.bounds = new Rect2(rect);
      this.layoutMode = 3;
      if(this.slotBase >= 0 && this.slot >= 0) {
         this.texture.setAction(this.slot);
         this.texture.updateFrame();
      }

      this.visible = true;
      // checked starts false, so the texture starts on sequence 1.
      this.texture.setFlag(1);
      if(this.checked) {
         this.texture.setSequence(0);
      } else {
         this.texture.setSequence(1);
      }

   }

   @Override
   public final void release() {
      super.release();
   }

   @Override
   public final void draw(PaintCanvas g) {
      // No visibility check or off-screen culling, unlike Button2; the atlas chunk set is swapped
      // in only around drawing and restored after.
      if(this.slotBase >= 0) {
         int frameId = this.fixedFrame;
         int[] anchor = this.bounds.getAnchorPosition(this.layoutMode);
         anchor[0] += this.posX;
         anchor[1] += this.posY;
         if(this.texture != null) {
            this.texture.setPosition(anchor[0], anchor[1]);
         }

         this.texture.updateFrame();
         MapChunk[] savedChunks = Animation.getChunks();
         this.texture.updateFrame();
         Animation.setChunks(Atlas.chunks);
         if(this.slot >= 0) {
            if(this.checked) {
               this.texture.setSequence(0);
            } else {
               this.texture.setSequence(1);
            }

            this.texture.draw(g);
         } else if(frameId >= 0) {
            this.texture.drawFrame(g, frameId);
         }

         this.texture.updateFrame();
         Animation.setChunks(savedChunks);
      }

   }

   @Override
   public final boolean contains(int x, int y, byte action) {
      boolean off = false;
      boolean handled = true;
      // Any action inside the bounds returns true; actions 0 and 2 only play sounds and leave
      // checked unchanged, and a touch outside returns false.
      if(this.bounds.contains(x, y)) {
         if(action == 1) {
            if(action == 1) {
               // releasing the touch toggles the box
               this.checked = !this.checked?true:off;
            } else {
               handled = false;
            }
         } else {
            if(action == 0 && this.pressSoundId != -1) {
               SoundManager.getInstance().play(this.pressSoundId);
            }

            if(action == 2 && this.dragSoundId != -1) {
               SoundManager.getInstance().play(this.dragSoundId);
            }
         }
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * No sound is played; the texture follows on the next draw.
    */
   public final void setChecked(boolean checked) {
      this.checked = checked;
   }

   public final boolean isChecked() {
      return this.checked;
   }
}
