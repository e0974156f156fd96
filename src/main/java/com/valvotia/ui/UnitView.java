/*
 * A touchable cell for one item that draws the item's icon from Assets.animations[2]. The icon's
 * action comes from the item's level requirement; with a negative requirement a fixed frame is
 * drawn instead. Around the icon it can draw an overlay, a darkened band for type 16 items, and
 * the item count for types other than 10 and 2. In passive mode contains detects taps and long
 * presses and publishes this cell in Context.unitView on a long press. In active mode contains
 * only reports releases inside the bounds.
 */
package com.valvotia.ui;

import app.game.Assets;
import app.game.GameScreen;
import app.scene.Context;
import app.game.MathUtil;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.font.SpriteFont;
import com.valvotia.graphics.MapChunk;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;
import wp.display.PaintCanvas;

/**
 * Cell showing an item's icon from Assets.animations[2], plus its count and a shade for types that
 * use attributes 9 and 10.
 */
public final class UnitView extends Sprite {

    public static byte MODE_PASSIVE = 0;
    public static byte MODE_ACTIVE = 1;
    AnimatedSprite overlay;
    public byte mode;
    /**
     * Shared by all cells and set by setFont; draw reads it whenever the count is shown.
     */
    public static SpriteFont font3;
    private boolean showCount;
    public boolean selected;
    boolean pressed;
    /**
     * With no item, draw paints nothing and long presses are not detected.
     */
    Item card;

    public UnitView() {
        showCount = true;
        selected = false;
        this.mode = MODE_PASSIVE;
        pressed = false;
        card = null;

    }

    /**
     * The item's level requirement picks the animation slot. panel and xpos are kept in fixedFrame
     * and elementId.
     */
    public UnitView(int panel, int xpos, Item card) {
        showCount = true;
        this.mode = MODE_PASSIVE;
        selected = false;
        pressed = false;

        // Without an item no animation is built; setCard builds it later.
        if (card != null) {
            this.slot = card.getLevelRequirement();
            texture = new Animation2(Assets.animations[2]);
            texture.setAction(slot);
        }

        short[] sprite = Atlas.getFrameRect(panel, xpos);

        this.bounds = new Rect2(sprite);
        layoutMode = 3;
        this.card = card;
        visible = true;

        this.fixedFrame = panel;
        elementId = xpos;
    }

    public static void setFont(SpriteFont font) {
        font3 = font;
    }

    @Override
    public final void release() {
        super.release();
        card = null;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setCard(Item card) {
        this.card = card;
        // A null item drops the animation; a non-null one makes the cell visible and builds a
        // fresh animation on each call.
        if (this.card == null) {
            texture = null;
        } else {
            visible = true;

            texture = null;
            texture = new Animation2(Assets.animations[2]);
            this.slot = card.getLevelRequirement();
            texture.setAction(slot);
        }
    }

    @Override
    public final void draw(PaintCanvas g) {
        if (!visible || card == null) {
            return;
        }

        this.updateAnim(g);

         this.applyRotation(g);

        if (overlay != null) {


            // The overlay is resized to this cell's bounds every draw, so it follows moves and
            // size changes.
            overlay.bounds.set(this.bounds);
            overlay.draw(g);
           
        }

        if (texture != null) {
        }

        texture.reset();
        // The shared Animation chunk set is saved, swapped to Assets.chunks for this icon and
        // restored after drawing, so other animations keep their chunks.
        MapChunk[] oldChunks = Animation.getChunks();
        texture.reset();

        Animation.setChunks(Assets.chunks);
         // p is the anchored position plus the animation offset; the count text below is placed
         // from it too.
         int[] p = bounds.getAnchorPosition(layoutMode);
        p[0] += this.posX;
        p[1] += this.posY;

        texture.setPosition(p[0], p[1]);
        texture.data = Assets.animations[2];
       

        // A negative slot draws a fixed frame, fixedFrame, instead of playing the animation.
        if (this.slot >= 0) {
            texture.updateFrame();
            texture.draw(g);
        } else if(this.fixedFrame>=0){
          this.texture.drawFrame(g,this.fixedFrame);
        }

        texture.reset();
        Animation.setChunks(oldChunks);


        if (this.card != null) {
            int[] attributes = this.card.attributes;
        }




        if (this.card != null) {
            // darken the part of the icon that is still reduced
            if (this.card.getType() == 16 && this.card.attributes[9] > 0) {
                int h = g.getColor();

                // The band's height is attributes[9] over attributes[10] of the cell height, drawn
                // from the bottom: 3 of 12 in an 80 px cell gives 20 px. attributes[10] must be
                // nonzero here.
                int val = this.card.attributes[9]* this.bounds.height / this.card.attributes[10];
                g.setColor(0xAA000000);
                g.fillRoundRect(this.bounds.getX(), this.bounds.getY() + this.bounds.getHeight() - val, this.bounds.getWidth(), val, 5, 5);
                // The canvas colour is put back so later drawing keeps its colour.
                g.setColor(h);
            }




            if (this.card.getType() == 2 || this.card.getType() == 1) {


                 
                if (TextTable.data[card.getId()][2] > 0) {
                    int[] startTime = GameScreen.session.startTime;
                    this.card.getId();
                }
                if (this.card.stats[11] >= 0) {
                    short[] stats = this.card.stats;
                }
                this.card.getType();
            }
        }



        if (showCount && card != null) {
            // Types 10 and 2 never show a count, even with showCount set.
            if (this.card.getType() != 10 && this.card.getType() != 2) {

                String str = String.valueOf(this.card.getCount());
                int w = font3.getCellWidth() * str.length();
                int h = font3.getCellHeight() * 1;

                // The text ends at p[0] plus half the width and starts one cell height above p[1]
                // plus half the height. A count of 12 with 8 px cells is 16 px wide and so starts
                // 16 px left of that point.
                font3.drawText(g, str, p[0] + (this.bounds.getWidth() >> 1) - w, p[1] + (this.bounds.getHeight() >> 1) - h, 0);
            }
        }

        this.restoreRotation(g);

        this.endDraw(g);
    }

    @Override
    public final boolean contains(int x, int y, byte action) {
        if (!visible) {
            return false;
        }

        // action: 0 = press, 1 = release, 2 = drag
        boolean b = true;
        // Active mode returns true only for a release inside the bounds; every other event returns
        // false.
        if (this.mode == MODE_ACTIVE) {
            if (bounds.contains(x, y) && action == 1) {

                return b;
            }
        } else if (this.mode == MODE_PASSIVE) {

            // A release within 15 px of the press after at most 4 counted drags is a tap. It sets
            // state 2 and returns true without checking the bounds again.
            if (action == 1 && this.counter <= 4 && MathUtil.abs(x - lastX) < 15 && MathUtil.abs(y - lastY) < 15) {

                this.state = 2;
                clearCache();
                return b;

            } else if (action == 1) {
                this.counter = 0;
                state = 0;
                looping = true;
                clearCache();

            }

            // The long-press test, like the one in ScrollList, also needs an item; it marks state
            // 1 and publishes this cell in Context.unitView.
            if (action == 2 && state != 1 && this.counter > 4 && MathUtil.abs(x - lastX) < 15 && MathUtil.abs(y - lastY) < 15 && card != null) {
                this.state = 1;
                Context.unitView = this;
                GameScreen.vibrate(100);

                return b;
            }
            if (state == 1) {
                return false;
            }
            if (this.bounds.contains(x, y)) {
                // Drag events add to counter only while they stay within 15 px of the press, so
                // moving away cannot trigger a long press.
                if (action == 2 && MathUtil.abs(x - lastX) < 15 && MathUtil.abs(y - lastY) < 15) {
                    this.counter++;
                }
                if (action == 0) {
                    this.counter = 0;
                    this.lastX = x;
                    this.lastY = y;
                }
            }
        }
        // Presses and drags are never reported as handled, which lets an enclosing list keep
        // scrolling.
        return false;
    }

    public final Item getCard() {
        return this.card;
    }

    public final void setShowCount(boolean b) {
        showCount = b;
    }

    @Override
    public final int getKind() {
        // Kind 4 identifies unit cells; PagedPanel.release frees only kind 0 children.
        return 4;
    }
}
