/*
 * One column of a carousel, holding up to layout.colCount sprites. Each child added is shifted
 * right by the column's offset inside the layout. On draw, every child moves by layout.scrollDelta
 * and is skipped if it no longer meets the layout. For a visible column the rest are scaled around
 * the first child by its distance from the layout centre, and the column writes a 0 or 1 into
 * layout.itemOffsets.
 */
package com.valvotia.ui;

import app.game.MathUtil;
import wp.display.PaintCanvas;

/**
 * One column of an ItemCarousel, holding up to layout.colCount sprites.
 */
public final class ItemColumn
{
	public static int instances = 0;
	public int count = 0;
	public int index = 0;
	public boolean visible = true;
	public boolean clipped = false;
	public boolean enabled = true;
	ItemCarousel layout;
	public Sprite[] children;

	public ItemColumn(ItemCarousel layout, int index)
	{
		this.layout = layout;

		this.index = index;
		children = new Sprite[this.layout.colCount];
	}

	public final void destroy()
	{
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
				{
					children[i].release();


				}
			}
   
			children = null;
		}

	}

	public final void addChild(Sprite child)
	{
		// Children beyond capacity, or added after destroy, are dropped without error.
		if (children == null || this.count >= children.length)
		{
			return;
		}
		children[count] = child;
		// The offset is index times columnWidth plus the layout's x: with index 2, columnWidth 100
		// and layout x 50, a child at x 20 moves to x 270.
		children[count].bounds.setBounds(children[count].bounds.x+this.index * this.layout.columnWidth + this.layout.bounds.x, children[count].bounds.y, children[count].bounds.width, children[count].bounds.height);
		count++;
	}

	public final void draw(PaintCanvas g)
	{
		// draw needs children[0] to exist, because its anchor 33 point is the pivot for scaling
		// and its anchor 17 x sets the scale.
		int ocX = (this.children[0].bounds.getAnchorPosition(33))[0];
		int ocY = (this.children[0].bounds.getAnchorPosition(33))[1];

		// columns further from the layout's centre are drawn smaller
		float mov = MathUtil.abs(layout.bounds.getAnchorPosition(3)[0] - this.children[0].bounds.getAnchorPosition(17)[0]);


		// For example, if the layout's anchor 3 x is 400, its anchor 17 x is 400 and the child's
		// anchor 17 x is 300, then mov is 100 and scale is 300/400 = 0.75.
		float scale = (layout.bounds.getAnchorPosition(3)[0] - mov) / layout.bounds.getAnchorPosition(17)[0];
		
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == null)
			{
				continue;
			}

			g.clipToRect(layout.bounds.getX(), layout.bounds.getY(), layout.bounds.getWidth(), layout.bounds.getHeight());

			// The shift happens on every draw, before the visibility test, so a scrollDelta that
			// stays nonzero keeps moving all children each frame.
			children[i].bounds.setX(children[i].bounds.getX() + this.layout.scrollDelta);
			if (!children[i].bounds.intersects(this.layout.bounds))
			{
				continue;
			}

			// The child's visibility is saved and restored after drawing, so hiding it here lasts
			// for this draw only.
			boolean pv = children[i].visible;
			if (this.visible)
			{
				int id = this.layout.items.indexOf(this);

				if (!this.clipped)
				{
					// Unclipped columns scaled under 0.2 hide their child for this draw only, and
					// the column's state, indexed by its position in layout.items, becomes 0.
					if (scale<0.2)
					{
						children[i].setVisible(false);
						this.layout.itemOffsets[id] = 0;

					}
					else
					{
						this.layout.itemOffsets[id] = 1;
					}
				}

				// The scale is applied around the first child's pivot and undone with resetMatrix,
				// so later children and other sprites are drawn unscaled.
				g.scaleCanvas(scale, scale, ocX, ocY);

				children[i].draw(g);

				g.resetMatrix();
			}
			else
			{
				children[i].draw(g);



			}
			children[i].setVisible(pv);



		}
		g.clipToRect(0, 0, 800, 480);
	}

}
