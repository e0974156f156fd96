/*
 * Draws strings by copying fixed-size cells from an image sheet onto a PaintCanvas. Cell size is
 * derived from the sheet: 17 columns for the numeric layout built by the first two constructors,
 * or one row with one column per listed char for the third. drawText maps each char to a column,
 * takes the row from its argument and places char i at x + i * cellWidth.
 */
package com.valvotia.font;

import app.game.MathUtil;

import java.util.Hashtable;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class SpriteFont
{
    public RenderTarget sheet;
    int rows;
    int cellWidth;
    int cellHeight;
    Hashtable charMap;

    public SpriteFont(String fontPath)
    {
        if (sheet == null)
            sheet = MathUtil.loadImage(fontPath);
        rows = 2;
        // Integer division, e.g. a 170-pixel-wide sheet gives cells 10 wide; leftover pixels are
        // never drawn.
        cellWidth = sheet.getWidth() / 17;
        cellHeight = sheet.getHeight() / rows;
    }

    public SpriteFont(RenderTarget rt, int rows)
    {
        if (sheet == null)
            sheet = rt;
        this.rows = rows;
        cellWidth = sheet.getWidth() / 17;
        cellHeight = sheet.getHeight() / this.rows;
    }

    public SpriteFont(RenderTarget rt, char chars[])
    {
        if (sheet == null)
            sheet = rt;
        charMap = new Hashtable();
        // A char repeated in chars keeps its last column.
        for (int i = 0; i < chars.length; i++)
            charMap.put(Character.valueOf(chars[i]), Integer.valueOf(i));

        rows = 1;
        cellWidth = sheet.getWidth() / chars.length;
        cellHeight = sheet.getHeight() / rows;
    }

    public final int getCellWidth()
    {
        return cellWidth;
    }

    public final void drawText(PaintCanvas gRes, String text, int x, int y, int row)
    {
        if (charMap != null)
        {
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                // Unmapped chars draw nothing but still take their slot, leaving a one-cell gap.
                if (charMap.containsKey(Character.valueOf(c)))
                {
                    int index = ((Integer)charMap.get(Character.valueOf(c))).intValue();
                    gRes.drawImageTransformed(sheet, index * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x + i * cellWidth, y, 0);
                }
            }

        }
        else
        {
            // Default sheet layout: digits 1-9, 0, then the symbols + - / % ? . :
            for (int i = 0; i < text.length(); i++)
            {
                int f = 0;
                switch (text.charAt(i))
                {
                case 46: // '.'
                    f = 15;
                    break;

                case 58: // ':'
                    f = 16;
                    break;

                case 43: // '+'
                    f = 10;
                    break;

                case 45: // '-'
                    f = 11;
                    break;

                case 48: // '0'
                    f = 9;
                    break;

                case 37: // '%'
                    f = 13;
                    break;

                case 47: // '/'
                    f = 12;
                    break;

                case 63: // '?'
                    f = 14;
                    break;

                default:
                    // Digits 1 to 9 map to columns 0 to 8 by subtracting 49, the code of '1'; e.g.
                    // "25" uses columns 1 and 4.
                    f = text.charAt(i) - 49;
                    break;
                }
                gRes.drawImageTransformed(sheet, f * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x + i * cellWidth, y, 0);
            }

        }
    }

    public final int getCellHeight()
    {
        return cellHeight;
    }
}
