/*
 * Clickable button drawn either from an atlas animation or, with the four-argument constructor, as
 * a text label on a rounded rectangle 50 pixels high. contains handles touch actions and sets
 * pressed, which draw reads to choose the texture sequence or the fill color. An optional popup
 * sprite can be shown with the button, and state2 decides how the two are combined.
 */
package com.valvotia.ui;

import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.graphics.MapChunk;
import wp.display.PaintCanvas;

public final class Button2 extends Sprite {
   public AnimatedSprite popup;
   byte state2 = -1;
   public int pressed = 0;
   public int frame = -1;
   public int colorPlain = '\uffff';
   public int colorActive = 0;
   boolean textMode = false;
   int textColor;
   int textColorHover;

   /**
    * Without an animation for this entry slotBase stays negative, no texture is created here, and
    * draw shows nothing.
    */
   public Button2(int id, int index) {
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
      this.pressed = 0;
      if(this.texture != null) {
         this.texture.setFlag(1);
         this.texture.setSequence(this.pressed);
      }

   }

   /**
    * The rectangle is centred on the bounds anchor for layoutMode 3, filled with textColor, or
    * textColorHover while pressed, and the label is drawn in tintColor.
    */
   public Button2(int x, int y, int width, String label) {
      this.bounds = new Rect2(x, y, width, 50);
      this.label = label;
      this.textColor = 3355443;
      this.textColorHover = 10066329;
      this.textMode = true;
      this.tintColor = 255;
      this.layoutMode = 3;
   }

   @Override
   public final void release() {
      super.release();
      if(this.popup != null) {
         this.popup.release();
      }

      this.popup = null;
      this.label = null;
   }

   @Override
   public final void draw(PaintCanvas g) {
      if(this.visible) {
         if(this.textMode) {
            int[] anchor = this.bounds.getAnchorPosition(this.layoutMode);
            anchor[0] += this.posX;
            anchor[1] += this.posY;
            int savedColor = g.getColor();
            if(this.pressed == 0) {
               g.setColor(this.textColor);
            } else {
               g.setColor(this.textColorHover);
            }

            g.fillRoundRect(anchor[0] - (this.bounds.width >> 1), anchor[1] - (this.bounds.height >> 1), this.bounds.width, this.bounds.height, 5, 5);
            g.setColor(this.tintColor);
            g.drawText(this.label, anchor[0], anchor[1], 3);
            g.setColor(savedColor);
         } else if(this.slotBase >= 0) {
            this.updateAnim(g);
            int frameId = this.fixedFrame;
            int[] anchor = this.bounds.getAnchorPosition(this.layoutMode);
            anchor[0] += this.posX;
            anchor[1] += this.posY;
            // only draw when the button is at least partly on the 800 pixel wide screen
            if(anchor[0] - (this.bounds.getWidth() >> 1) < 800 && anchor[0] + (this.bounds.getWidth() >> 1) >= 0) {
               if(this.texture != null) {
                  this.texture.setPosition(anchor[0], anchor[1]);
               }

               // Animation's chunk set is global, so the atlas chunks are swapped in for this draw
               // and the previous set restored after.
               MapChunk[] savedChunks = Animation.getChunks();
               Animation.setChunks(Atlas.chunks);
               if(this.slot >= 0) {
                  // Initial state2 -1 draws the button alone: sequence from frame unless it is -1,
                  // else from pressed; the label uses colorPlain while pressed, colorActive
                  // otherwise.
                  if(this.state2 < 0) {
                     if(this.frame != -1) {
                        this.texture.setSequence(this.frame);
                     } else {
                        this.texture.setSequence(this.pressed);
                     }

                     int labelColor = this.pressed == 1?this.colorPlain:this.colorActive;
                     this.texture.draw(g);
                     if(this.label != null) {
                        MathUtil.drawString(g, this.font, 0, this.label, this.bounds.getX() + (this.bounds.getWidth() >> 1) + this.posX, this.bounds.getY() + (this.bounds.getHeight() >> 1) + this.posY, 3, labelColor, 0);
                     }
                  } else if(this.state2 == 1) {
                     if(this.popup != null) {
                        this.popup.bounds.set(this.bounds);
                        this.popup.draw(g);
                        if(this.popup.visible && this.popup.texture.hasFlag(4)) {
                           this.popup.setVisible(false);
                           this.popup.setLoopMode(0);
                           this.popup.texture.clearFlag(4);
                        }
                     }

                     this.texture.draw(g);
                  } else if(this.state2 == 0) {
                     if(this.popup != null && this.popup.visible) {
                        this.popup.bounds.set(this.bounds);
                        this.popup.draw(g);
                     } else {
                        if(!this.texture.hasFlag(0)) {
                           this.texture.clearFlag(15);
                        }

                        this.texture.updateFrame();
                        this.texture.draw(g);
                     }
                  }
               } else if(frameId >= 0) {
                  this.texture.drawFrame(g, frameId);
               }

               this.texture.updateFrame();
               Animation.setChunks(savedChunks);
            }

            // Runs even when the button is off screen.
            this.endDraw(g);
         }
      }

   }

   @Override
   public final boolean contains(int x, int y, byte action) {
      boolean handled = true;
      // A hit needs the point inside bounds, the button visible and isDone() true; anything else
      // is a miss.
      if(this.bounds.contains(x, y) && this.visible && this.isDone()) {
         // Action 1 plays releaseSoundId and clears pressed. Actions 0 and 2 play their sounds, show
         // the popup and set pressed.
         if(action == 1) {
            if(action == 1) {
               if(this.releaseSoundId != -1) {
                  SoundManager.getInstance().play(this.releaseSoundId);
               }

               this.pressed = 0;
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

            if(this.popup != null) {
               this.popup.setVisible(true);
            }

            this.pressed = 1;
         }
      } else {
         if(this.popup != null && this.state2 == 0) {
            this.popup.setVisible(false);
         }

         this.pressed = 0;
         handled = false;
      }

      return handled;
   }

   @Override
   public final int getKind() {
      return 2;
   }
}
