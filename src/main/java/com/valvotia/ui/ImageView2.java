/*
 * A sprite that draws one render target centred in its bounds. When not transparent, it clips the
 * drawing to the overlap of its bounds with the canvas fill rectangle and restores the full 800 by
 * 480 clip afterwards.
 */
package com.valvotia.ui;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class ImageView2 extends Sprite
{

    public boolean transparent = false;
    public boolean disposeOnDestroy = false;
    public int index = 0;
    public RenderTarget bitmap;

    public ImageView2(RenderTarget bitmap, int index)
    {
        super();
        // The index argument becomes the x origin of an 800 by 480 box.
        this.bounds = new Rect2(index, 0, 800, 480);
        layoutMode = 3;
        visible = true;
        this.tintColor = 0xFFFFFFFF;

        if (this.bitmap != null)
        {
            this.bitmap = null;
        }

        if (bitmap != null)
        {
            this.bitmap = bitmap;
        }
    }

    @Override
    public final void release()
    {
        super.release();


        if (disposeOnDestroy && bitmap != null)
        {

            bitmap = null;
        }
    }

    @Override
    public final void draw(PaintCanvas g)
    {
        if (this.bitmap == null || !visible)
        {
            return;
        }

        this.updateAnim(g);

        // The clip is the intersection of the PaintCanvas fill rectangle with this view's bounds,
        // rebuilt on every draw so later changes to either take effect.
        if (!transparent)
        {
            short[] tmp_f =PaintCanvas.fillRectShorts();

            if (reservedBounds == null)
            {
                reservedBounds = new Rect2(tmp_f);
            }
            else
            {
                reservedBounds = null;
                reservedBounds = new Rect2(tmp_f);
            }
            Rect2 tmp_b = reservedBounds.intersect(bounds);

            g.clipToRect(tmp_b.getX(), tmp_b.getY(), tmp_b.getWidth(), tmp_b.getHeight());
        }

        // The image is drawn at the centre of the bounds plus the animation offset, for example
        // (400, 240) for bounds (0, 0, 800, 480) with no offset.
        g.drawImage(bitmap, bounds.x + bounds.width / 2 + posX, bounds.y + bounds.height / 2 + posY, 3);

        if (!transparent)
        {
            // Resetting to the whole 800 by 480 area keeps the clip from leaking into sprites
            // drawn later.
            g.clipToRect(0, 0, 800, 480);
        }

        this.endDraw(g);
    }

    @Override
    public final boolean contains(int x, int y, byte action)
    {
        return this.bounds.contains(x, y) && this.visible;
    }
}
