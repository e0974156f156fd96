/*
 * Sprite that draws one string in a SpriteFont inside a frame rectangle read from Atlas. draw
 * wraps the text between the sprite's animation, rotation, endDraw and restoreRotation steps,
 * culls off-screen labels, centres the text in its bounds when layoutMode is 3 (as both
 * constructors set it) and applies scale about the text origin.
 */
package com.valvotia.ui;

import com.valvotia.font.SpriteFont;
import wp.display.PaintCanvas;

public final class TextLabel extends Sprite {
    public SpriteFont font;
    public int color;
    public String text;

    public TextLabel(int resId, int frame, SpriteFont font, int color) {
        this.font = font;
        short[] data = Atlas.getFrameRect(resId, frame);
        bounds = new Rect2(data);
        layoutMode = 3;
        visible = true;
        this.color = color;
    }

    public TextLabel(int resId, int frame, SpriteFont font, String text, int color) {
        this.font = font;
        short[] data = Atlas.getFrameRect(resId, frame);
        bounds = new Rect2(data);
        layoutMode = 3;
        visible = true;
        this.text = text;
        this.color = color;
    }

    @Override
    public final void release() {
        super.release();
        text = null;
    }

    @Override
    public final void draw(PaintCanvas canvas) {
        if (visible) {
            updateAnim(canvas);
            applyRotation(canvas);
            // Null text skips drawing but still runs endDraw and restoreRotation.
            if (text != null && text != "") {
                int ax = bounds.x;
                int ay = bounds.y;
                // Drawing origin is the bounds corner plus the sprite's posX and posY offsets.
                int tx = ax + posX;
                int ty = ay + posY;
                // Culls labels lying wholly left of 0 or right of 800 px. This return still runs
                // endDraw and restoreRotation.
                if (tx - (bounds.getWidth() >> 1) >= 800 || tx + (bounds.getWidth() >> 1) < 0) {
                    endDraw(canvas);
                    restoreRotation(canvas);
                    return;
                }
                switch (layoutMode) {
                    case 3: {
                        // Every character counts as one cell: 5 chars of 12 px cells in a 100 px
                        // box move tx by (100-60)>>1 = 20.
                        int textWidth = text.length() * font.getCellWidth();
                        tx += bounds.width - textWidth >> 1;
                        ty += bounds.height - font.getCellHeight() >> 1;
                        break;
                    }
                }
                // Scales about (tx, ty); resetMatrix below undoes it.
                if (scale != 1.0F) {
                    canvas.scaleCanvas(scale, scale, tx, ty);
                }
                font.drawText(canvas, text, tx, ty, color);
            }
            if (scale != 1.0F) {
                canvas.resetMatrix();
            }
            endDraw(canvas);
            restoreRotation(canvas);
        }
    }

    public final int textWidth() {
        // Same one-cell-per-character width used for centring; 0 for null or empty text.
        if (text != null && text.length() > 0) {
            return text.length() * font.getCellWidth();
        }
        return 0;
    }

    @Override
    public final int getKind() {
        return 7;
    }
}
