/*
 * Adapts the BitmapFont interface to the platform's default TextStyle, so callers can use a system
 * font without loading a bitmap file. Passing null to the superclass skips glyph loading, and
 * glyphHeight is set to 24 for the height getters. Widths come from TextStyle, and each draw
 * method ends in drawText, which ignores style, outline and anchor arguments and draws top-left in
 * the color stored in the superclass.
 */
package com.valvotia.font;

import wp.display.PaintCanvas;
import wp.display.TextStyle;

public final class DefaultFont extends BitmapFont
{
    TextStyle font = TextStyle.getDefault();

    public DefaultFont()
    {
        super(null);
        super.glyphHeight = 24;
    }

    @Override
    public final int getColor()
    {
        return super.getColor();
    }

    @Override
    public final int getTextWidth(String s)
    {
        return font.measureText(s);
    }

    @Override
    public final int getCharWidth(String s, int c)
    {
        return font.getCharWidth(s.charAt(c));
    }

    @Override
    public final void setColor(int color)
    {
        super.setColor(color);
    }

    @Override
    public final void drawStyledText(PaintCanvas gRes, int style, String text, int x, int y, int anchor, int color, int outlineColor)
    {
        // The color arguments are ignored; the stored color is used.
        drawText(gRes, text, x, y, 20);
    }

    @Override
    public final void drawText(PaintCanvas gRes, String text, int x, int y, int anchor)
    {
        // Saves the canvas text style and color and restores both after drawing, so later canvas
        // calls see their earlier state.
        TextStyle temp = gRes.getTextStyle();
        gRes.setTextStyle(font);
        int oldColor = gRes.getColor();
        gRes.setColor(super.getColor());
        gRes.drawText(text, x, y, 20);
        gRes.setColor(oldColor);
        gRes.setTextStyle(temp);
    }

    @Override
    public final void drawTextStyled(PaintCanvas gRes, String text, int x, int y, int anchor, byte style)
    {
        drawText(gRes, text, x, y, 20);
    }

    @Override
    public final int getOutlineColor()
    {
        return super.getOutlineColor();
    }

    @Override
    public final int getHeight()
    {
        return super.getHeight();
    }

    @Override
    public final void setOutlineColor(int outlineColor)
    {
        super.setOutlineColor(outlineColor);
    }

    @Override
    public final void drawOutlined(PaintCanvas gRes, String text, int x, int y, int colorIndex)
    {
        drawText(gRes, text, x, y, 20);
    }

    @Override
    public final int getRowHeight()
    {
        return super.getRowHeight();
    }
}
