/*
 * Holds a view shown in a ScrollList, a copy of its bounds, its offset from the list at creation,
 * and an optional panel.
 */
package com.valvotia.ui;

public final class ListEntry {
  public PagedPanel panel;
  final ScrollList owner;
  public int offsetX,  offsetY;
  public Sprite view;
  public Rect2 bounds;
  ScrollList parent;

  public ListEntry(ScrollList owner,Sprite v,ScrollList parent) {

    super();
    this.owner = owner;
    this.parent = parent;
     view  = v;

    bounds = new Rect2(view.bounds);
    // For example, a view at x 120 in a list at x 100 has offsetX 20.
    offsetX = view.bounds.getX() - parent.bounds.getX();
    offsetY = view.bounds.getY() - parent.bounds.getY();


  }
}
