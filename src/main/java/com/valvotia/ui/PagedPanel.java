/*
 * A horizontally paged container whose bounds span every page side by side, so moving its x left
 * shows later pages. contains changes pageIndex from indicator taps or drags on the panel. update,
 * called repeatedly, clamps pageIndex and eases bounds.x a sixth of the way toward minus pageIndex
 * times the page width until it snaps. draw shifts every child by how far bounds has moved from
 * prevBounds, so children move without their own bounds changing. moveTo places the panel and its
 * children in absolute terms and resets prevBounds, which makes that shift zero.
 */
package com.valvotia.ui;

import app.game.GameScreen;
import app.game.MathUtil;
import wp.display.PaintCanvas;

public final class PagedPanel extends Sprite {

    public ButtonGroup indicator;
    public boolean snapping = false;
    int lastX2 = 0, lastY2 = 0;
    public java.util.Vector children;
    /**
     * pageIndex is the target page, and snapIndex is the page the panel last snapped to.
     */
    public int pageCount, pageIndex, snapIndex, padding;
    /**
     * True once bounds.x has snapped to the target page; update clears it while easing.
     */
    public boolean settled;

    public PagedPanel(int panel, int rowIndex) {
        children = new java.util.Vector();
        pageCount = 0;
        snapIndex = 0;
        pageIndex = 0;
        padding = 0;
        settled = true;

        this.bounds.setFromArray(Atlas.getFrameRect(panel, rowIndex));
        bounds.setWidth(bounds.getWidth() * 1);

        if (this.prevBounds == null) {
            // prevBounds is the rest position that draw measures movement from.
            this.prevBounds = new Rect2(this.bounds);
        }
        pageCount = 1;
        pageIndex = 0;
        visible = true;

    }

    public PagedPanel(int x, int y, int width, int height, int pageCount) {
        children = new java.util.Vector();
        this.pageCount = 0;
        snapIndex = 0;
        pageIndex = 0;
        padding = 0;
        settled = true;

        // Total width is the page width times pageCount: three pages of 400 give 1200.
        bounds.setBounds(x, y, width * pageCount, height);

        if (this.prevBounds == null) {
            this.prevBounds = new Rect2(this.bounds);
        }
        this.pageCount = pageCount;
        pageIndex = 0;
        visible = true;

    }

    public PagedPanel(Rect2 b) {
        children = new java.util.Vector();
        pageCount = 0;
        snapIndex = 0;
        pageIndex = 0;
        padding = 0;
        settled = true;

        this.bounds.setBounds(b.getX(), b.getY(), b.getWidth() * 1, b.getHeight());

        if (this.prevBounds == null) {
            this.prevBounds = new Rect2(this.bounds);
        }
        pageCount = 1;
        pageIndex = 0;
        visible = true;

    }

    @Override
    public final void release() {
        super.release();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                Sprite s = (Sprite) children.get(i);
                if (s == null) {
                    continue;
                }
                // Only children whose kind is 0 are released here; all children are then dropped
                // from the vector.
                switch (s.getKind()) {
                    case 0:
                        s.release();

                    default:
                }
            }

            children.clear();
            children = null;
        }
    }

    /**
     * Uses the first-call snapshot in nextBounds for the panel and each child, so children keep
     * their original offsets from the panel. For example, a panel snapshot at x 100 and a child at
     * x 130 put the child at x 230 after moveTo(200, y).
     */
    public final void moveTo(int x, int y) {
        if (this.nextBounds == null) {
            this.nextBounds = new Rect2(this.bounds);
        }
        int stX = this.nextBounds.getX();
        int stY = this.nextBounds.getY();

        java.util.Enumeration e = this.children.elements();
        while (e.hasMoreElements()) {
            Sprite s = (Sprite) e.nextElement();
            if (s == null) {
                continue;
            }
            if (s.nextBounds == null) {
                s.nextBounds = new Rect2(s.bounds);
            }
            s.bounds.setPosition((x + (s.nextBounds.getX() - stX)), y + (s.nextBounds.getY() - stY));
        }

        this.bounds.setPosition( x, y);
        // Matching prevBounds to bounds makes draw's shift zero, since children are already placed
        // absolutely.
        this.prevBounds.set(this.bounds);
    }

    public final void addChild(Sprite s) {
        children.addElement(s);

    }

    @Override
    public final void draw(PaintCanvas g) {
        if (visible) {

            this.updateAnim(g);

            this.applyRotation(g);

            // Scaling pivots on the layout anchor plus the animation offset and is undone by
            // resetMatrix below.
            if (scale != 1) {
                int[] p = bounds.getAnchorPosition(layoutMode);
                p[0] += this.posX;
                p[1] += this.posY;
                g.scaleCanvas(scale, scale, p[0], p[1]);
            }
            java.util.Enumeration e = this.children.elements();
            while (e.hasMoreElements()) {
                Sprite s = (Sprite) e.nextElement();
                if (s == null || prevBounds == null) {
                    continue;
                }
                int ox1 = 0, oy1 = 0;
                // Each child's posX and posY are overwritten with the panel's movement since
                // prevBounds, replacing any offset the child had.
                if (this.bounds.getX() != this.prevBounds.getX()) {
                    ox1 = this.bounds.getX() - this.prevBounds.getX();
                }
                if (this.bounds.getY() != this.prevBounds.getY()) {
                    oy1 = this.bounds.getY() - this.prevBounds.getY();
                }

                s.posX = ox1;
                s.posY = oy1;

                // Children whose shifted rectangle is off screen are not drawn.
                if (Rect2.isVisible(ox1 + s.bounds.x, oy1 + s.bounds.y, s.bounds.width, s.bounds.height)) {
                    s.draw(g);

                }

            }

            if (indicator != null) {
                indicator.draw(g);
            }

            if (scale != 1) {
                g.resetMatrix();

            }
            restoreRotation(g);

            this.endDraw(g);
        }
    }

    @Override
    public final boolean contains(int x, int y, byte action) {


        boolean b = false;
        // Indicator taps take priority and jump straight to the tapped page.
        if (indicator != null && indicator.contains(x, y, action)) {
            pageIndex = indicator.selected;
            b = true;
        } else if (this.bounds.contains(x, y)) {
            // action 2: drag
            if (action == 2) {
              // Drags more than 10 px from GameScreen.cursor move the panel by the difference;
              // past 50 px, each drag event also steps one page, forward when the touch is left of
              // the cursor.
              if(MathUtil.abs(GameScreen.cursor.x - x)>10)
               this.bounds.setX(this.bounds.getX() + (x - GameScreen.cursor.x));
                if (MathUtil.abs(GameScreen.cursor.x - x) > 50) {
                    if (GameScreen.cursor.x - x > 0) {
                        pageIndex++;
                        // Forward steps stop at the last page, pageCount - 1.
                        if (pageIndex >= pageCount - 1) {
                            pageIndex = pageCount - 1;
                        }
                    } else {
                        pageIndex--;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }
                    }
                }
            }
        }
        return b;
    }

    public final void update() {

        // With no pages there is nothing to ease toward, and the divisions by pageCount below are
        // never reached.
        if (pageCount == 0) {
            return;
        }
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageIndex >= pageCount - 1) {
            pageIndex = pageCount - 1;
        }
        if (indicator != null) {
            indicator.select(pageIndex);
        }


        // Dragged past the first page, x is pulled back by a sixth each call, so 60 becomes 50.
        if (this.bounds.getX() > 0) {
            this.settled = false;

            this.bounds.setX(this.bounds.getX() - (this.bounds.getX() / 6));

        }
        // max is minus the width of all pages but one: for width 1200 and 3 pages it is -800, so
        // the last page is the limit.
        int max = -(this.bounds.getWidth() * (pageCount - 1)) / pageCount;
        if (this.bounds.getX() < max) {
            this.settled = false;
            this.bounds.setX(this.bounds.getX() + ((max - this.bounds.getX()) / 6));

        }

        // ease towards the current page and snap once close enough
        if (snapIndex != pageIndex || this.bounds.getX() % this.prevBounds.getWidth() != 0) {
            this.settled = false;
            // Each call moves a sixth of the remaining distance by integer division. With a target
            // of -400 and x at -340, the step is -10 and x becomes -350. Once within 6 px, x snaps
            // exactly to the target so the shrinking integer steps cannot stall.
            this.bounds.setX(this.bounds.getX() + ((-(pageIndex * this.bounds.getWidth() / pageCount) - this.bounds.getX()) / 6));
            if (MathUtil.abs(-(pageIndex * this.bounds.getWidth() / pageCount) - this.bounds.getX()) <= 6) {
                this.settled = true;
                snapIndex = pageIndex;
                this.bounds.setX(-(pageIndex * this.bounds.getWidth() / pageCount));
            }
        }



    }

    @Override
    public final int getKind() {
        // Kind 8 identifies paged panels; release frees only kind 0 children.
        return 8;
    }
}
