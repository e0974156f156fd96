/*
 * Integer rectangle that stores x, y, width and height together with the derived right and bottom
 * edges. Each setter recomputes the edge of the axis it changes, so right stays x + width and
 * bottom stays y + height. getAnchorPosition returns this instance's pointBuffer, and intersect
 * returns the static scratch rectangle, so callers must copy either result before the next call.
 * isVisible tests against a fixed 800 by 480 area.
 */
package com.valvotia.ui;

import app.game.Config;

public final class Rect2 {

	/**
	 * Holds the result of intersect and is overwritten by each call.
	 */
	public static Rect2 scratch = new Rect2(0, 0, 0, 0);
	static Rect2 ZERO = new Rect2(0, 0, 0, 0);
	int[] pointBuffer;
	int x, y;
	int right, bottom;
	int width, height;

	public Rect2(int x, int y, int width, int height) {
		this.pointBuffer = new int[2];
		this.x = x;
		this.y = y;
		this.right = x + width;
		this.bottom = y + height;
		this.width = width;
		this.height = height;
	}

	public Rect2(Rect2 rect) {
		this.pointBuffer = new int[2];
		this.x = rect.x;
		this.y = rect.y;
		this.right = rect.x + rect.width;
		this.bottom = rect.y + rect.height;
		this.width = rect.width;
		this.height = rect.height;
	}

	/**
	 * The array is laid out as x, y, width, height; for example, {10, 20, 30, 40} gives right 40
	 * and bottom 60.
	 */
	public Rect2(short[] data) {
		this.pointBuffer = new int[2];
		this.x = data[0];
		this.y = data[1];
		this.right = data[0] + data[2];
		this.bottom = data[1] + data[3];
		this.width = data[2];
		this.height = data[3];
	}

	public static boolean isVisible(int x, int y, int width, int height) {
		// A box at x -50 with width 60 reaches x 10, so it counts as visible; a box starting at x
		// 800 does not.
		return x < 800 && x + width > 0 && y < 480 && y + height > 0;
	}

	public final int getX() {
		return this.x;
	}

	public final void setX(int x) {
		this.x = x;
		this.right = this.x + this.width;
	}

	public final void setPosition(int x, int y) {
		this.setX(x);
		this.setY(y);
	}

	public final boolean containsWithMargin(int x, int y, int estimation) {
		// The x test excludes both edges, and the y range is widened by estimation on both sides;
		// y 10, height 20 and estimation 5 accept y from 6 to 34.
		return x > this.x && x < this.x + this.width && y > this.y - estimation && y < this.y + this.height + estimation;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.right = this.x + width;
		this.bottom = this.y + height;
	}

	public final void setFromArray(short[] array) {
		this.x = array[0];
		this.y = array[1];
		this.right = array[0] + array[2];
		this.bottom = array[1] + array[3];
		this.width = array[2];
		this.height = array[3];
	}

	public final void set(Rect2 frame) {
		if (frame != null) {
			this.x = frame.x;
			this.y = frame.y;
			this.width = frame.width;
			this.height = frame.height;
			this.right = frame.right;
			this.bottom = frame.bottom;
		}
	}

	public final void align(Rect2 other, int offsetX, int offsetY, int alignment) {
		// Centers within other's size, but other.x and other.y are not added; for example, widths
		// 100 and 40 give x = 30 + offsetX.
		if (alignment == 3) {
			int dx = (other.width - this.width) / 2;
			int dy = (other.height - this.height) / 2;
			this.setX(dx + offsetX);
			this.setY(dy + offsetY);
		}
		else if (alignment == 24) {
			this.setX(offsetX);
			this.setY(offsetY - this.height);
		}
	}

	public final int getY() {
		return this.y;
	}

	public final void setY(int y) {
		this.y = y;
		this.bottom = this.y + this.height;
	}

	public final boolean contains(int x, int y) {
		// Points on an edge count as outside, whereas intersects treats shared edges as
		// overlapping.
		return x > this.x && x < this.right && y > this.y && y < this.bottom;
	}

	public final int getWidth() {
		return this.width;
	}

	public final void setHeight(int height) {
		this.height = height;
		this.bottom = this.y + this.height;
	}

	public final boolean intersects(Rect2 rect) {
		return this.x <= rect.right && this.right >= rect.x && this.y <= rect.bottom && this.bottom >= rect.y;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void setWidth(int width) {
		this.width = width;
		this.right = this.x + this.width;
	}

	/**
	 * Returns the (x, y) position of the given anchor on this rectangle.
	 * The returned array is a shared buffer of this rectangle.
	 *
	 * @param anchor Anchor code.
	 * Supported values:
	 * <ul>
	 *   <li>3 - center</li>
	 *   <li>6 - left middle</li>
	 *   <li>17 - top middle</li>
	 *   <li>10 - right middle</li>
	 *   <li>33 - bottom middle</li>
	 *   <li>24 - top right</li>
	 *   <li>40 - bottom right</li>
	 *   <li>36 - bottom left</li>
	 *   <li>65 - center moved down by {@code Config.bottomOffset}</li>
	 * </ul>
	 * Any other value gives the top left corner.
	 */
	public final int[] getAnchorPosition(int anchor) {
		// Starts from the top-left corner, which is also the result for unknown codes; the halving
		// shifts round down, so a width of 31 moves 15.
		this.pointBuffer[0] = this.x;
		this.pointBuffer[1] = this.y;
		switch(anchor) {
			case 3: //Middle.
				this.pointBuffer[0] += this.width >> 1;
				this.pointBuffer[1] += this.height >> 1;
				break;
			case 6: //Left.
				this.pointBuffer[1] += this.height >> 1;
				break;
			case 17: //Top.
				this.pointBuffer[0] += this.width >> 1;
				break;
			case 10: //Right.
				this.pointBuffer[0] += this.width;
				this.pointBuffer[1] += this.height >> 1;
				break;
			case 33: //Bottom.
				this.pointBuffer[0] += this.width >> 1;
				this.pointBuffer[1] += this.height;
				break;
			case 24: //Top right.
				this.pointBuffer[0] += this.width;
				break;
			case 40: //Bottom right.
				this.pointBuffer[0] += this.width;
				this.pointBuffer[1] += this.height;
				break;
			case 36: //Bottom left.
				this.pointBuffer[1] += this.height;
				break;
			case 65: //Custom anchor position.
				this.pointBuffer[0] += this.width >> 1;
				this.pointBuffer[1] += (this.height >> 1) + Config.bottomOffset;
			default:
		}
	return this.pointBuffer;

	}

	public final Rect2 intersect(Rect2 other) {
		// The result takes the larger left and top edges and the smaller right and bottom edges;
		// (0,0,10,10) and (5,5,10,10) give (5,5,5,5). When the rectangles do not overlap, the
		// width or height comes out zero or negative.
		scratch.setX(this.x > other.x ? this.x : other.x);
		scratch.setY(this.y > other.y ? this.y : other.y);
		int width = this.right < other.right ? this.right : other.right;
		int height = this.bottom < other.bottom ? this.bottom : other.bottom;
		scratch.setWidth(width - scratch.x);
		scratch.setHeight(height - scratch.y);
		return scratch;
	}
}
