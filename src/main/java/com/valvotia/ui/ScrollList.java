/*
 * A clipped, scrollable list of sprite entries, vertical by default. addEntry records each view's
 * offset from the list and grows the content size. contains turns press, drag and release events
 * into scroll offsets, a fling velocity, tap hits and a long-press state. Each draw applies and
 * decays that velocity and springs the offset back inside the content range. It then syncs the
 * scroll bar and places every view at its offset plus the scroll before drawing it. In vertical
 * mode each entry's panel is drawn below its view and pushes later entries down.
 */
package com.valvotia.ui;

import app.game.GameScreen;
import app.game.MathUtil;
import wp.display.PaintCanvas;

public final class ScrollList extends Sprite
{
    public static Rect2 ZERO_BOUNDS = new Rect2(0, 0, 0, 0);
    public ProgressBar2 scrollBar;
    boolean scrollEnabled;
    boolean dragging;
    /**
     * Fling speed, vertical only: drags add to it, and draw adds it to offsetY and decays it.
     */
    float velocity;
    /**
     * Entries under the last tap that was tested, rebuilt by hitTest and cleared by releases that
     * moved or by scroll bar use.
     */
    public java.util.Vector hits;
    public boolean vertical;
    /**
     * Scroll amounts: 0 at the start, negative as content moves up or left.
     */
    public float offsetY;
    public float offsetX;
    /**
     * lastX3 and lastY3 hold the previous drag sample, and -1 means no drag is in progress, so the
     * first drag event only records its position. contentHeight and contentWidth are the
     * scrollable extents.
     */
    public int lastX3, lastY3, contentHeight, contentWidth;
    public java.util.Vector entries;

    public ScrollList(int src, int dst)
    {
        this.scrollEnabled = true;
        this.dragging = false;
        this.velocity = 0;
        this.hits = new java.util.Vector();
        this.vertical = true;
        this.offsetX = this.offsetY = 0f;
        this.lastY3 = this.lastX3 = -1;
        this.contentHeight = 0;
        this.contentWidth = 0;

        short[] tmp = Atlas.getFrameRect(src, dst);
        this.bounds = new Rect2(tmp);
        this.layoutMode = 3;
        this.visible = true;
        this.entries = new java.util.Vector();
    }

    public final ListEntry addEntry(Sprite view)
    {
        ListEntry entry = new ListEntry(this, view, this);
        this.entries.add(entry);
        // Sizes are measured from the first entry's view. Content height is the new view's bottom
        // minus the first view's top, plus twice the gap above the first view, giving equal
        // margins top and bottom. For a list at y 100, a first view at y 120 and a new view at y
        // 300 with height 50, that is 350 - 120 + 40 = 270.
        Rect2 tmp = ((ListEntry) this.entries.get(0)).view.bounds;

        int h = (view.bounds.getY() + view.bounds.getHeight() - tmp.getY()) + ((tmp.getY() - this.bounds.getY())<<1);
        // contentHeight only grows, while contentWidth is replaced by each new entry's extent.
        if (this.contentHeight < h)
        {
            this.contentHeight = h;
        }

        h = (view.bounds.getX() + view.bounds.getWidth() - tmp.getX());
        this.contentWidth = h + ((tmp.getX() - this.bounds.getX()) <<1);

        if (this.scrollBar != null)
        {
            this.scrollBar.setRange(0, this.contentHeight);
        }
        return entry;
    }

    @Override
    public final void release()
    {
        super.release();

    }

    public final void scrollBy(int value)
    {
        // Only contentHeight and the scroll bar's max change here; the offset is untouched, and
        // progress is clamped to the new max.
        this.contentHeight = (contentHeight + value);
        if (this.scrollBar != null)
        {
            this.scrollBar.max = (this.contentHeight);
            if (this.scrollBar.progress > this.scrollBar.max)
            {
                this.scrollBar.progress = this.scrollBar.max;
            }
        }
    }

    /**
     * Rebuilds each entry's screen rectangle the way draw places it, including the panel heights
     * stacked above it. Only the view's own size is tested, so points on an attached panel are not
     * hits.
     */
    public final void hitTest(int x, int y)
    {
        Rect2 anchor = new Rect2(0, 0, 0, 0);
        int offset = 0;
        this.hits.clear();
        for (java.util.Enumeration e = this.entries.elements(); e.hasMoreElements();)
        {
            ListEntry entry = (ListEntry) e.nextElement();
            anchor.setBounds((this.bounds.getX() + entry.offsetX + this.posX + (int) this.offsetX), this.bounds.getY() + entry.offsetY + this.posY + (int) this.offsetY + offset, entry.view.bounds.getWidth(), entry.view.bounds.getHeight());
            if (entry.panel != null)
            {
                offset += entry.panel.bounds.getHeight();
            }
            if (anchor.contains(x, y))
            {
                this.hits.add(entry);
            }
        }
    }

    public final void setScrollBar(ProgressBar2 sb)
    {
        if (sb != null)
        {
            this.scrollBar = sb;
        }
    }

    @Override
    public final void draw(PaintCanvas g)
    {
        if (!this.visible)
        {
            return;
        }
        if (this.velocity != 0)
        {
            // Velocity loses a fifth per frame and is added in whole pixels, so 20 becomes 16 and
            // moves the list 16 px. It stops once within ±2.
            this.velocity -= (this.velocity / 5);
            this.offsetY += (int) this.velocity;

            if (this.velocity >= -2 && this.velocity <= 2)
            {
                this.velocity = 0;
            }
        }


        if (this.vertical)
        {

            // spring back when scrolled past either end
            if (this.offsetY > 0)
            {
                // The lower limit is min(0, list height - contentHeight), so content shorter than
                // the list rests at 0. Height 400 with content 1000 gives -600.
                this.offsetY -= this.offsetY / 5;
            }
            else if (this.offsetY < Math.min(0, this.bounds.getHeight() - this.contentHeight))
            {
                this.offsetY += (Math.min(0, this.bounds.getHeight() - this.contentHeight) - this.offsetY) / 5;
            }
            if (this.scrollBar != null)
            {
                // Scroll bar progress is offsetY as a share of the scrollable range: max 100,
                // offsetY -300, content 1000 and height 400 give 50.
                this.scrollBar.setRange((int)(((float)this.scrollBar.max*this.offsetY)/(-(this.contentHeight - this.bounds.getHeight()))), this.scrollBar.max);
            }
            this.updateAnim(g);

            PaintCanvas.setClipBounds(this.bounds.getX() + this.posX , this.bounds.getY() + this.posY, this.bounds.getWidth(), this.bounds.getHeight());

            // offset sums the heights of panels drawn so far, so each entry lands below the panels
            // of the entries before it.
            int offset = 0;
            for (java.util.Enumeration e = entries.elements(); e.hasMoreElements();)
            {
                ListEntry entry = (ListEntry) e.nextElement();

                // Views are moved only when their position differs from the computed one.
                if (entry.view.bounds.getX() != this.bounds.getX()+ entry.offsetX + this.posX || entry.view.bounds.getY() != this.bounds.getY() + entry.offsetY + this.posY + (int) this.offsetY + offset)
                {
                    entry.view.bounds.setPosition(this.bounds.getX() + entry.offsetX + this.posX, this.bounds.getY() + entry.offsetY + this.posY + (int) this.offsetY + offset);
                }

                    entry.view.draw(g);
                if (entry.panel != null)
                {
                    // The panel is centred horizontally under its view and moved there before it
                    // draws.
                    entry.panel.moveTo(entry.view.bounds.getX() + ((entry.view.bounds.getWidth() - entry.panel.bounds.getWidth()) >> 1), entry.view.bounds.getY() + entry.view.bounds.getHeight());
                    entry.panel.draw(g);
                    offset += entry.panel.bounds.getHeight();
                }
            }

            g.reset();
            this.endDraw(g);
        }
        else
        {


            if (this.offsetX > 0)
            {
                this.offsetX -= this.offsetX / 5;
            }
            else if (this.offsetX < -(this.contentWidth - this.bounds.getWidth()))
            {
                // When offsetX is below the limit, it moves a fifth of the way back toward
                // -(contentWidth - width).
                this.offsetX += (-this.offsetX - this.contentWidth + this.bounds.getWidth()) / 5;
            }

            if (this.scrollBar != null)
            {
                // This has the same proportion as the vertical case, using width.
                this.scrollBar.setRange((int)(((float)this.scrollBar.max*this.offsetX)/(-(this.contentWidth - this.bounds.getWidth()))), this.scrollBar.max);
            }
            this.updateAnim(g);

            PaintCanvas.setClipBounds(this.bounds.getX() + this.posX, this.bounds.getY() + this.posY, this.bounds.getWidth(), this.bounds.getHeight());
            for (java.util.Enumeration e = this.entries.elements(); e.hasMoreElements();)
            {
                ListEntry entry = (ListEntry) e.nextElement();

                if (entry.view.bounds.getX() != this.bounds.getX()+ entry.offsetX + this.posX + (int) this.offsetX || entry.view.bounds.getY() != this.bounds.getY()+ entry.offsetY + this.posY)
                {
                    entry.view.bounds.setPosition(this.bounds.getX() + entry.offsetX + this.posX + (int) this.offsetX, this.bounds.getY() + entry.offsetY + this.posY);
                }

                entry.view.draw(g);
            }


            g.reset();
            this.endDraw(g);
        }
    }

    @Override
    public final boolean contains(int x, int y, byte action)
    {
        // action: 0 = press, 1 = release, 2 = drag
        if (action == 1 && this.counter <= 4 && MathUtil.abs(x - lastX) < 15 && MathUtil.abs(y - lastY) < 15)
        {

            this.state = 2;

            clearCache();
            return true;

        }
        else if (action == 1)
        {
            // Any other release ends a long press by resetting state and the drag counter.
            this.counter = 0;
            state = 0;
            looping = true;
            clearCache();

        }

        // A long press is a drag event after more than 4 counted drags still within 15 px of the
        // press. It sets state 1 and vibrates, and state 1 then makes contains return false until
        // a release.
        if (action == 2 && state != 1 && this.counter > 4 && this.scrollEnabled && MathUtil.abs(x - lastX) < 15 && MathUtil.abs(y - lastY) < 15)
        {
            this.state = 1;

            GameScreen.vibrate(100);
            return true;
        }
        if (state == 1)
        {
            return false;
        }
        boolean strk = true;
        if (vertical)
        {
            if (this.scrollBar != null && this.scrollBar.contains(x, y, action))
            {

                // This maps scroll bar progress back to an offset, the inverse of the formula in
                // draw, and drops stale hits.
                this.offsetY = -(this.contentHeight - this.bounds.getHeight()) * this.scrollBar.progress / this.scrollBar.max;
                this.hits.clear();
            }

            else if (this.bounds.contains(x, y))
            {
                // counter counts drag events inside the list; a press resets it and stores the
                // press point in lastX and lastY.
                if (action == 2)
                {
                    this.counter++;
                }

                if (action == 0)
                {
                    this.counter = 0;
                    this.lastX = x;
                    this.lastY = y;
                }
                if (action == 1)
                {
                    // A release within 10 px of the press sets dragging and collects the entries
                    // under the point.
                    if (MathUtil.abs(this.lastX - x) < 10 && MathUtil.abs(this.lastY - y) < 10)
                    {
                        this.dragging = true;
                        this.hitTest(x, y);

                    }
                    else
                    {
                        this.dragging = false;
                        this.hits.clear();
                    }
                }

                if (action == 2)
                {
                    if (lastY3 != -1)
                    {
                        // The list follows the finger by the drag delta, and a quarter of it
                        // (integer division) feeds the fling: a 20 px move adds 5 to velocity.
                        this.velocity += ((y - lastY3) / 4);
                        offsetY += (y - lastY3);

                    }
                    lastY3 = y;
                    lastX3 = x;
                }
                else
                {
                    // Any non-drag event inside the list resets the drag sample, so the next drag
                    // does not jump.
                    lastY3 = -1;
                    lastX3 = -1;
                }
            }
            else
            {
                lastY3 = -1;
                lastX3 = -1;

                // Points outside the list, and not on the scroll bar, report the event as not
                // handled.
                strk = false;
            }

        }
        else
        {
            if (this.scrollBar != null && this.scrollBar.contains(x, y, action))
            {

                offsetX = -(this.contentWidth - this.bounds.getWidth()) * this.scrollBar.progress / this.scrollBar.max;

            }

            // Horizontal mode tests the bounds even after a scroll bar hit and has no fling
            // velocity.
            if (this.bounds.contains(x, y))
            {
                if (action == 2)
                {
                    this.counter++;
                }
                if (action == 0)
                {
                    this.counter = 0;
                    this.lastX = x;
                    this.lastY = y;
                }

                if (action == 1)
                {
                    if (MathUtil.abs(this.lastX - x) < 10 && MathUtil.abs(this.lastY - y) < 10)
                    {
                        this.hitTest(x, y);
                    }
                    else
                    {
                        this.hits.clear();
                    }
                    clearCache();
                }

                if (action == 2)
                {
                    if (lastX3 != -1)
                    {
                        offsetX += (x - lastX3);
                    }
                    lastX3 = x;
                    lastY3 = y;

                }
                else
                {
                    lastX3 = -1;
                    lastY3 = -1;
                }
            }
            else
            {
                lastX3 = -1;
                lastY3 = -1;

                strk = false;
            }

        }
        return strk;
    }

    public final void lockScroll()
    {
        // scrollEnabled is only read by the long-press test in contains, so dragging still scrolls
        // after this.
        scrollEnabled = false;
    }

    public final void clear()
    {
        // Only contentHeight is reset; the offsets and contentWidth keep their values, and draw's
        // spring pulls offsetY back into range.
        entries.clear();
        this.contentHeight = 0;
    }
}
