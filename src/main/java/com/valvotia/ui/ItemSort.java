/*
 * Scratch buffer for ItemCarousel.draw holding n preallocated SortEntry slots; count tracks how
 * many are filled.
 */
package com.valvotia.ui;

public final class ItemSort {
    final ItemCarousel owner;
    int count;
    SortEntry[] entries;

    ItemSort(ItemCarousel layout, int n) {
        this.owner = layout;
        this.count = 0;
        this.entries = new SortEntry[n];
        for (int i = 0; i < n; i++) {
            this.entries[i] = new SortEntry(this);
        }
    }
}
