/*
 * Horizontal carousel of item columns that focuses the column nearest its midpoint. contains turns
 * pointer x movement into dragDelta; each draw decays it into scrollDelta and, unless
 * GameScreen.dragging is set, picks the nearest column as focusIndex, eases all columns toward
 * centring it and paints that column last. recenter applies the same centring in one step.
 */
package com.valvotia.ui;

import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import wp.display.PaintCanvas;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemCarousel extends Sprite {
    public int startX;
    public int startY;
    public int slot;
    /**
     * Horizontal drag built up by contains; draw divides it by 3 each frame, so it decays toward
     * zero.
     */
    public int dragDelta;
    /**
     * Copy of dragDelta taken in draw, forced to 0 once its magnitude falls below 2.
     */
    public int scrollDelta;
    /**
     * Played when scrollDelta settles; only ids above 0 play, so the -1 default stays silent.
     */
    public int snapSoundId;
    public int lastX;
    public int lastY;
    public int colCount;
    public int itemCount;
    public int columnWidth;
    public int centerShift;
    public int pendingShift;
    public Vector items;   // ItemColumn list
    public int[] itemOffsets;
    public int centerX;
    /**
     * Static, so all carousels share one focus; each constructor overwrites it with initialFocus.
     */
    public static int focusIndex;

    public ItemCarousel(int resId, int colCount, int columnWidth, int initialFocus) {
        slot = 0;
        itemCount = 0;
        this.columnWidth = 0;
        dragDelta = 0;
        snapSoundId = -1;
        lastX = -1;
        lastY = -1;
        centerShift = 0;
        pendingShift = 0;
        short[] data = Atlas.getFrameRect(resId, 8);
        bounds = new Rect2(data);
        layoutMode = 3;
        visible = true;
        tintColor = -1;
        this.colCount = colCount;
        items = new Vector();
        itemOffsets = new int[7];
        slot = 0;
        this.columnWidth = columnWidth;
        // Frame midpoint that draw measures each column's distance from.
        centerX = (bounds.x + bounds.right) / 2;
        focusIndex = initialFocus;
    }

    @Override
    public final void release() {
        // draw reads items without a null check, so it must not run after release.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ((ItemColumn) items.get(i)).destroy();
            }
            items.clear();
            items = null;
        }
    }

    @Override
    public final void draw(PaintCanvas canvas) {
        if (!GameScreen.dragging) {
            ItemSort sortBuf = new ItemSort(this, items.size());
            Enumeration enumeration = items.elements();
            while (enumeration.hasMoreElements()) {
                ItemColumn col = (ItemColumn) enumeration.nextElement();
                int dist = MathUtil.abs(centerX - (col.children[0].bounds.x + col.children[0].bounds.right) / 2);
                int idx = items.indexOf(col);
                sortBuf.entries[sortBuf.count].index = idx;
                sortBuf.entries[sortBuf.count].dist = dist;
                sortBuf.count++;
            }
            // bubble sort the distances to find the smallest one
            int[] xs = new int[sortBuf.count];
            for (int i = 0; i < sortBuf.count; i++) {
                xs[i] = sortBuf.entries[i].dist;
            }
            for (int i = 0; i < sortBuf.count - 1; i++) {
                for (int j = 0; j < sortBuf.count - 1 - i; j++) {
                    if (xs[j] > xs[j + 1]) {
                        int tmp = xs[j + 1];
                        xs[j + 1] = xs[j];
                        xs[j] = tmp;
                    }
                }
            }
            // With no items xs is empty and xs[0] throws, so at least one item must exist before
            // draw.
            int pivot = xs[0];
            int focus = 0;
            // Ties go to the last match: distances 5 and 5 at indexes 1 and 2 give focus 2.
            for (int i = 0; i < sortBuf.count; i++) {
                if (sortBuf.entries[i].dist == pivot) {
                    focus = sortBuf.entries[i].index;
                }
            }
            focusIndex = focus;
            int center = centerX;
            int focusX = ((ItemColumn) items.get(focusIndex)).children[0].bounds.x;
            centerShift = center - (((ItemColumn) items.get(focusIndex)).children[0].bounds.right + focusX) / 2;
            Enumeration en2 = items.elements();
            while (en2.hasMoreElements()) {
                ItemColumn col = (ItemColumn) en2.nextElement();
                for (int i = 0; i < col.children.length; i++) {
                    // Shifts a seventh of the remaining offset per frame: 70 px moves 10, then 60
                    // moves 8, until 7 px or less remain.
                    if (MathUtil.abs(centerShift) > 7) {
                        col.children[i].bounds.setX(col.children[i].bounds.x + centerShift / 7);
                    }
                }
            }
        }
        // Example: 30 gives 10, 3, then 1, which scrollDelta zeroes with the snap sound; 2 falls
        // straight to 0 silently.
        dragDelta /= 3;
        scrollDelta = dragDelta;
        if (MathUtil.abs(scrollDelta) < 2 && scrollDelta != 0) {
            scrollDelta = 0;
            if (snapSoundId > 0) {
                SoundManager.getInstance().play(snapSoundId);
            }
        }
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            ItemColumn col = (ItemColumn) enumeration.nextElement();
            if (items.indexOf(col) != focusIndex) {
                col.draw(canvas);
            }
        }
        ((ItemColumn) items.get(focusIndex)).draw(canvas);
    }

    @Override
    public final boolean contains(int x, int y, byte action) {
        boolean hit = false;
        if (bounds.contains(x, y)) {
            if (action == 0) {
                startX = x;
                startY = y;
            }
            // Moves over 3 px since lastX add to dragDelta (100 to 110 adds 10); smaller moves
            // clear it, stopping the scroll.
            if (action == 2) {
                if (lastX != -1 && MathUtil.abs(x - lastX) > 3) {
                    dragDelta += x - lastX;
                }
                if (MathUtil.abs(x - lastX) <= 3) {
                    dragDelta = 0;
                }
                lastX = x;
            } else {
                // Other actions and points outside bounds reset lastX, so the next action 2 adds
                // no jump.
                lastX = -1;
            }
            hit = true;
        } else {
            lastX = -1;
        }
        return hit;
    }

    public final ItemColumn addItem() {
        ItemColumn col = new ItemColumn(this, itemCount);
        items.add(col);
        // Throws ArrayIndexOutOfBoundsException on the eighth call, since itemOffsets has seven
        // slots.
        itemOffsets[itemCount] = 0;
        itemCount++;
        return col;
    }

    public final void recenter() {
        // Applies the whole centerShift at once, snapping the focused column to centerX;
        // focusIndex must name an existing item.
        int center = centerX;
        int focusX = ((ItemColumn) items.get(focusIndex)).children[0].bounds.x;
        centerShift = center - (((ItemColumn) items.get(focusIndex)).children[0].bounds.right + focusX) / 2;
        Enumeration en = items.elements();
        while (en.hasMoreElements()) {
            ItemColumn col = (ItemColumn) en.nextElement();
            for (int i = 0; i < col.children.length; i++) {
                col.children[i].bounds.setX(col.children[i].bounds.x + centerShift);
            }
        }
    }
}
