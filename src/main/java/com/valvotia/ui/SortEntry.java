/*
 * One column's index in items and its distance from the carousel midpoint.
 */
package com.valvotia.ui;

public final class SortEntry {
    public int index;
    public int dist;
    final ItemSort sort;

    public SortEntry(ItemSort sort) {
        this.sort = sort;
        this.index = 0;
        this.dist = 0;
    }
}
