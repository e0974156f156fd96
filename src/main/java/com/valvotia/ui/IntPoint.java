/*
 * Mutable pair of public int coordinates, zero by default, that set overwrites together in place.
 */
package com.valvotia.ui;

public final class IntPoint {
    public int x;
    public int y;

    public IntPoint() {
        this.x = 0;
        this.y = 0;
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
