/*
 * Draws a rounded rectangle sized from an Atlas frame rectangle. draw runs Sprite's updateAnim,
 * then centers the rectangle on the anchor point plus posX/posY. It fills the rectangle (shape 0)
 * or outlines it (shape 1) in the color held in textureId, restores the canvas color and calls
 * endDraw. contains never reports a hit.
 */
package com.valvotia.ui;

import wp.display.PaintCanvas;

public final class RoundedSprite extends Sprite
{
  public int textureId;
  public int cornerWidth = 5;
  public int cornerHeight = 5;

  public byte shape = 0;
  public int alpha = 0;
  public RoundedSprite(int screenIndex, int frameIndex, int texId)
  {
    short[] rectParams = Atlas.getFrameRect(screenIndex, frameIndex);
    this.bounds = new Rect2(rectParams);
    this.layoutMode = 3;
    this.textureId = texId;
  }

  @Override
  public final void release() {
    super.release();
  }

  public final void setCorners(int cw, int ch)
  {
    this.cornerWidth = cw;
    this.cornerHeight = ch;
  }

  @Override
  public final void draw(PaintCanvas g)
  {
    if (!this.visible) {
      return;
    }

    updateAnim(g);
    int[] p = this.bounds.getAnchorPosition(this.layoutMode);
    p[0] += this.posX;
    p[1] += this.posY;
    // Skips drawing when the centered rectangle lies wholly outside x 0..800; for example, center
    // 830 with width 40 gives a left edge of 810. endDraw still runs, so the animation state is
    // restored either way.
    if ((p[0] - (this.bounds.getWidth() >> 1) < 800) && (p[0] + (this.bounds.getWidth() >> 1) >= 0)) {
      // The canvas color is saved so the sprite's color doesn't carry over into later drawing.
      int tc = g.getColor();
      g.setColor(this.textureId);
      switch (this.shape) {
      case 0:
        g.fillRoundRect(p[0] - (this.bounds.getWidth() >> 1), p[1] - (this.bounds.getHeight() >> 1), this.bounds.getWidth(), this.bounds.getHeight(), this.cornerWidth, this.cornerHeight);

        break;
      case 1:
        // A nonzero alpha is passed as the extra argument of drawRoundRectWithWidth, and zero uses
        // plain drawRoundRect; any other shape value draws nothing.
        if (this.alpha != 0) g.drawRoundRectWithWidth(p[0] - (this.bounds.getWidth() >> 1), p[1] - (this.bounds.getHeight() >> 1), this.bounds.getWidth(), this.bounds.getHeight(), this.cornerWidth, this.cornerHeight, this.alpha); else {
          g.drawRoundRect(p[0] - (this.bounds.getWidth() >> 1), p[1] - (this.bounds.getHeight() >> 1), this.bounds.getWidth(), this.bounds.getHeight(), this.cornerWidth, this.cornerHeight);
        }
        break;
      default:
        break;
      }

      g.setColor(tc);
    }
    endDraw(g);
  }

  @Override
  public final boolean contains(int tx, int ty, byte mode) {
    return false;
  }

  @Override
  public final int getKind() {
    return 10;
  }
}
