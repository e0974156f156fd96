/*
 * Renders text from a bitmap font file into a shared ARGB pixel array and copies it onto a
 * PaintCanvas. The constructor reads the file through loadFont into charIndexMap (char code to
 * glyph index), glyphData (1-bit glyph rows) and, for proportional fonts, glyphWidths. Each public
 * draw method ends in renderText, which measures the string with measureText, shifts the position
 * by the anchor bits, fills the static buffer in one of four styles and hands it to blit. The
 * buffer and textWidth are static, so all instances share them, and each styled render rewrites
 * this instance's color and outlineColor through initBuffer.
 */
package com.valvotia.font;

import app.game.DebugLog;

import com.valvotia.io.AssetLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import wp.display.PaintCanvas;

public class BitmapFont
{
    /**
     * Glyph bitmaps stored one glyph after another, each glyphHeight rows of rowBytes bytes;
     * within a row the most significant bit of the first byte is the leftmost pixel.
     */
    private byte[] glyphData;
    /**
     * Bytes per glyph row, ((glyphHeight - 1) >> 3) + 1, so a 12-pixel row needs 2 bytes and an
     * 8-pixel row needs 1.
     */
    public byte rowBytes;
    /**
     * Maps a char code (boxed Short) to its glyph index in glyphData and glyphWidths, filled by
     * loadFont in file order.
     */
    Hashtable charIndexMap;
    /**
     * Pixel height of every glyph; loadFont replaces this default with the value read from the
     * file.
     */
    public byte glyphHeight = 12;

    /**
     * Per-glyph pixel widths, allocated only when the file describes a proportional font.
     */
    private short[] glyphWidths = null;

    /**
     * One color per glyph row for style 2, top row first; row j uses entry j, so that style fits
     * fonts at most 12 rows high.
     */
    private static final int[] gradientColors = {
            0xFFBBFF00, 0xFFAAFF11, 0xFF99FF22, 0xFF88FF33, 0xFF77FF44, 0xFF66FF55, 0xFF55FF66, 0xFF44FF77, 0xFF33FF88,
            0xFF22FF99, 0xFF11FFAA, 0xFF00FFBB
    };

    private byte style;
    private int color, outlineColor;
    /**
     * Shared by all instances and reallocated on each render; the constructor also checks it to
     * decide whether to load.
     */
    private static int[] buffer;
    /**
     * Width in pixels of the last measured string, used both as the buffer's row length and as the
     * blit stride.
     */
    private static int textWidth;

    private int textLength;
    /**
     * When false, toArgb forces the alpha byte of both colors to 0xFF.
     */
    private boolean opaque;

    /**
     * True for fonts with per-glyph widths; otherwise a glyph's width depends only on whether its
     * char is below 0x7F.
     */
    boolean proportional;

    /**
     * Loading happens only with a non-null path and only while the static buffer is null, that is
     * before any render or after releaseBuffer; otherwise charIndexMap and glyphData stay unset.
     */
    public BitmapFont(String fontPath)
    {
        proportional = false;

        glyphHeight = 12;
        spacing = 0;
        style = 0;

        // Default ink red and outline white, kept as plain RGB; alpha is added by toArgb when a
        // render starts.
        color = 0xFF0000;
        outlineColor = 0xFFFFFF;

        if (fontPath != null && buffer == null)
        {
            loadFont(fontPath);
        }
    }

    /**
     * Returns the glyph index for a char code, or -1 when the font has no glyph for it.
     */
    private final int indexOfChar(short ch)
    {
        if (charIndexMap.containsKey(Short.valueOf(ch)))
        {
            return (int) ((Integer) charIndexMap.get(Short.valueOf(ch))).intValue();
        }
        else
        {
            return -1;
        }
    }

    /** Drops the shared pixel buffer when the game is left, so that the next start loads its font. */
    public static void releaseBuffer()
    {
        buffer = null;
    }

    /**
     * A fresh array starts zeroed, so every pixel no glyph touches stays 0 (fully transparent
     * ARGB); the colors passed in replace this instance's fields in ARGB form.
     */
    private final void initBuffer(int size, int color, int outlineColor)
    {
        buffer = null;
        buffer = new int[size];
        this.color = toArgb(color);
        this.outlineColor = toArgb(outlineColor);
    }

    /**
     * fontType 0 draws plain ink, 1 ink with a one-pixel outline, 2 a per-row gradient and 3 ink
     * on a solid outlineColor background; any other value draws nothing. The color arguments reach
     * the instance only through initBuffer.
     */
    private void renderText(PaintCanvas gRes, String text, int x, int y, int anchor, int color, int outlineColor, byte fontType)
    {
        try
        {
            // Empty text returns before initBuffer, so buffer and colors stay as they were.
            textLength = text.length();
            if (textLength == 0)
                return;
            // For example, a fixed font of height 12 measures "Ab" as 7 + 7 = 14 pixels.
            textWidth = measureText(text);
            // Bit 1 centres horizontally and bit 8 right-aligns; with textWidth 14, anchor 1 and x
            // 100, anchorX becomes 93.
            int anchorX = x;
            if ((anchor & 1) != 0)
                anchorX -= textWidth >> 1;
            else if ((anchor & 8) != 0)
                anchorX -= textWidth;
            int anchorY = y;
            // Bits 2 and 64 both move up by half the glyph height and bit 32 by the full height;
            // anchor 20 sets none of the tested bits, leaving x, y as the top-left corner.
            if ((anchor & 2) != 0)
                anchorY -= glyphHeight >> 1;
            else if ((anchor & 32) != 0)
                anchorY -= glyphHeight;
            else if ((anchor & 64) != 0)
                anchorY -= glyphHeight >> 1;
            int i;
            int bit;
            int readPos;
            switch (fontType)
            {
                case 0: // '\0'
                    // Passing 0xFFFFFFFF as the outline leaves this instance's outlineColor white
                    // after a style 0 render.
                    initBuffer(textWidth * glyphHeight, color, 0xFFFFFFFF);
                    if (buffer == null)
                        return;
                    try
                    {
                        int width;
                        int texturePos = 0;
                        // Glyphs are packed left to right: texturePos is the buffer column where
                        // the current glyph starts, advanced by that glyph's width.
                        for (int index = 0; index < textLength;)
                        {
                            char c = text.charAt(index);
                            int charIndex = indexOfChar((short) c);
                            // The same width rule is repeated in every style and in measureText so
                            // the buffer is exactly filled: proportional fonts use glyphWidths (0
                            // for unknown chars), fixed fonts use glyphHeight / 2 + 1 below 0x7F
                            // and glyphHeight otherwise, e.g. 7 and 12 for height 12.
                            if (proportional)
                            {
                                width = charIndex < 0 ? 0 : glyphWidths[charIndex];
                            }
                            else if (c < 0x7f)
                            {
                                width = (glyphHeight >> 1) + 1;
                            }
                            else
                            {
                                width = glyphHeight;
                            }
                            i = glyphHeight - 1;
                            while (i >= 0)
                            {
                                for (bit = width - 1; bit >= 0; bit--)
                                {
                                    // Row i of glyph charIndex starts at charIndex * rowBytes *
                                    // glyphHeight + i * rowBytes; pixel bit lies in byte bit >> 3
                                    // under mask 0x80 >> (bit & 7), e.g. bit 10 reads the second
                                    // byte with mask 0x20.
                                    readPos = (charIndex * (rowBytes * glyphHeight)) + (i * rowBytes) + (bit >> 3);
                                    if ((glyphData[readPos] & (0x80 >> (bit & 7))) != 0)
                                    {
                                        // Buffer rows are textWidth wide, so glyph row i lands at
                                        // offset i * textWidth.
                                        int writePos = texturePos + bit + (i * textWidth);
                                        buffer[writePos] = this.color;
                                    }
                                }

                                i--;
                            }

                            index++;
                            texturePos += width;
                        }

                        // Copies textWidth by glyphHeight pixels, with textWidth as the row
                        // stride.
                        blit(gRes, buffer, textWidth, anchorX, anchorY, textWidth, glyphHeight);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 1: // '\001'
                    // Style 1 reserves one extra row above and one below the glyphs for the
                    // outline.
                    initBuffer(textWidth * (glyphHeight + 2), color, outlineColor);
                    if (buffer == null)
                        return;
                    try
                    {
                        int width;
                        int texturePos;
                        // texturePos starts at textWidth, the first pixel of the second buffer
                        // row, so an outline pixel written one row above a glyph's top row stays
                        // inside the buffer.
                        for (texturePos = textWidth, i = 0; i < textLength; )
                        {
                            char c = text.charAt(i);
                            int charIndex = indexOfChar((short) c);
                            if (proportional)
                            {
                                width = charIndex < 0 ? 0 : glyphWidths[charIndex];
                            }
                            else if (c < 0x7f)
                            {
                                width = (glyphHeight >> 1) + 1;
                            }
                            else
                            {
                                width = glyphHeight;
                            }
                            int j = glyphHeight - 1;
                            while (j >= 0)
                            {
                                for (bit = width - 1; bit >= 0; bit--)
                                {
                                    readPos = (charIndex * (rowBytes * glyphHeight)) + (j * rowBytes) + (bit >> 3);
                                    if ((glyphData[readPos] & (0x80 >> (bit & 7))) != 0)
                                    {
                                        int writePos = texturePos + bit + (j * textWidth);
                                        buffer[writePos] = this.color;
                                        // Neighbours take the outline color only while still 0, so
                                        // ink already drawn is never covered, while later ink
                                        // always overwrites outline. Left and right neighbours are
                                        // kept inside the glyph's own cell; up and down rely on
                                        // the spare rows.
                                        if (bit > 0 && buffer[writePos - 1] == 0)
                                            buffer[writePos - 1] = this.outlineColor;
                                        if (bit < width - 1 && buffer[writePos + 1] == 0)
                                            buffer[writePos + 1] = this.outlineColor;
                                        if (buffer[writePos - textWidth] == 0)
                                            buffer[writePos - textWidth] = this.outlineColor;
                                        if (buffer[writePos + textWidth] == 0)
                                            buffer[writePos + textWidth] = this.outlineColor;
                                    }
                                }

                                j--;
                            }

                            i++;
                            texturePos += width;
                        }

                        // Blits glyphHeight + 2 rows from anchorY, so the glyphs themselves appear
                        // one row below anchorY.
                        blit(gRes, buffer, textWidth, anchorX, anchorY, textWidth, glyphHeight + 2);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 2: // '\002'
                    // Style 2 ignores the passed colors and sets both instance colors to opaque
                    // white.
                    initBuffer(textWidth * glyphHeight, -1, -1);
                    if (buffer == null)
                        return;
                    try
                    {
                        int i1 = 0;
                        for (int texturePos = 0; texturePos < textLength;)
                        {
                            char c = text.charAt(texturePos);
                            int charIndex = indexOfChar((short) c);
                            if (proportional)
                            {
                                i = charIndex < 0 ? 0 : glyphWidths[charIndex];
                            }
                            else if (c < 0x7f)
                            {
                                i = (glyphHeight >> 1) + 1;
                            }
                            else
                            {
                                i = glyphHeight;
                            }
                            for (int j = glyphHeight - 1; j >= 0; j--)
                            {
                                for (int k = i - 1; k >= 0; k--)
                                {
                                    readPos = (charIndex * (rowBytes * glyphHeight)) + (j * rowBytes) + (k >> 3);
                                    if ((glyphData[readPos] & (0x80 >> (k & 7))) != 0)
                                    {
                                        int writePos = i1 + k + (j * textWidth);
                                        // Each ink pixel takes the gradient entry for its row,
                                        // giving a vertical color ramp across the text.
                                        buffer[writePos] = gradientColors[j];
                                    }
                                }

                            }

                            texturePos++;
                            i1 += i;
                        }

                        blit(gRes, buffer, textWidth, anchorX, anchorY, textWidth, glyphHeight);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 3: // '\003'
                    // Style 3 uses both instance colors: ink for set bits and outlineColor for
                    // clear ones.
                    initBuffer(textWidth * glyphHeight, color, outlineColor);
                    if (buffer == null)
                        return;
                    try
                    {
                        int width;
                        int texturePos;
                        int index;
                        for (texturePos = 0, index = 0; index < textLength;)
                        {
                            char c = text.charAt(index);
                            int charIndex = indexOfChar((short) c);
                            if (proportional)
                            {
                                width = charIndex < 0 ? 0 : glyphWidths[charIndex];
                            }
                            else if (c < 0x7f)
                            {
                                width = (glyphHeight >> 1) + 1;
                            }
                            else
                            {
                                width = glyphHeight;
                            }
                            for (int j = glyphHeight - 1; j >= 0; j--)
                            {
                                for (int k = width - 1; k >= 0; k--)
                                {
                                    readPos = (charIndex * (rowBytes * glyphHeight)) + (j * rowBytes) + (k >> 3);
                                    if ((glyphData[readPos] & (0x80 >> (k & 7))) != 0)
                                    {
                                        buffer[texturePos + k + (j * textWidth)] = this.color;
                                        continue;
                                    }

                                    // Every pixel of the cell is written, so each glyph sits on a
                                    // solid rectangle of outlineColor.
                                    buffer[texturePos + k + (j * textWidth)] = this.outlineColor;
                                }
                            }

                            index++;
                            texturePos += width;
                        }

                        blit(gRes, buffer, textWidth, anchorX, anchorY, textWidth, glyphHeight);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * w is the row stride of the pixel array; any exception from the canvas is printed and
     * ignored.
     */
    private static final void blit(PaintCanvas gRes, int[] buffer, int w, int x, int y, int bw, int bh)
    {
        try
        {
            gRes.drawPixels(buffer, w, x, y, bw, bh);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The file holds a first byte, a big-endian short glyph count, that many short char codes,
     * then the bitmaps; proportional files add a height byte before the count and a short width
     * before each glyph's bitmap.
     */
    private void loadFont(String fontPath)
    {
        DataInputStream is = null;

        try
        {
            is = AssetLoader.openStream(fontPath);

            byte gridType = is.readByte();
            // The map is reused and cleared so a reload keeps no codes from an earlier font.
            if (charIndexMap == null)
                charIndexMap = new Hashtable();
            charIndexMap.clear();

            // A first byte outside 9..200 marks a proportional font with per-glyph widths
            if (gridType > 200 || gridType < 9)
            {
                proportional = true;
                glyphHeight = is.readByte();
                // rowBytes rounds the height up to whole bytes, so height 12 gives 2.
                rowBytes = (byte) ((glyphHeight - 1 >> 3) + 1);
                short s = is.readShort();
                glyphWidths = new short[s];
                int k;
                for (k = 0; k < s; k++)
                {
                    short c = is.readShort();
                    // A char code listed twice keeps the later index, because put replaces the
                    // earlier entry.
                    charIndexMap.put(Short.valueOf(c), Integer.valueOf(k));
                }

                // k becomes the byte size of one glyph bitmap, rowBytes * glyphHeight, e.g. 2 * 12
                // = 24.
                k = (glyphHeight - 1 >> 3) + 1;
                k *= glyphHeight;
                glyphData = new byte[s * k];
                int i = 0;
                for (int j = 0; j < s; j++)
                {
                    glyphWidths[j] = is.readShort();
                    for (int l = 0; l < k; l++)
                    {
                        glyphData[i] = is.readByte();
                        i++;
                    }
                }

            }
            else
            {
                glyphHeight = gridType;
                rowBytes = (byte) ((glyphHeight - 1 >> 3) + 1);
                short s = is.readShort();
                for (int i = 0; i < s; i++)
                {
                    short c = is.readShort();
                    charIndexMap.put(Short.valueOf(c), Integer.valueOf(i));
                }

                glyphData = new byte[glyphHeight * ((glyphHeight - 1 >> 3) + 1) * s];
                for (int i = 0; i < s; i++)
                    is.read(glyphData);

            }
        }
        catch (Exception e)
        {
            // Any read failure logs a message and returns, keeping whatever fields were set before
            // the failure.
            DebugLog.trace("字库初始化失败！");
            return;
        }
        finally
        {
            try
            {
                // The loader is released before the stream is closed; an IOException from either
                // step is only printed.
                AssetLoader.release();
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * While opaque is false, the top byte is replaced by 0xFF and the low 24 bits kept, e.g.
     * 0x62272F becomes 0xFF62272F.
     */
    private int toArgb(int c)
    {
        return !opaque ? 0xff000000 | 0xffffff & c : c;
    }

    /**
     * Sums the same per-char widths that renderText advances by, and chars missing from a
     * proportional font count 0; the total is held in a short.
     */
    private short measureText(String text)
    {
        short width = 0;
        for (int i = text.length() - 1; i >= 0; i--)
            if (!proportional)
            {
                if (text.charAt(i) < 0x7f)
                    width = (short) ((short) (width + (glyphHeight >> 1)) + 1);
                else
                    width += glyphHeight;
            }
            else if (indexOfChar((short) text.charAt(i)) >= 0)
                width += glyphWidths[indexOfChar((short) text.charAt(i))];

        return width;
    }

    private int spacing;

    public int getColor()
    {
        return color;
    }

    public int getTextWidth(String s)
    {
        return measureText(s);
    }

    /**
     * Measures the single char at index c through a one-char substring, so c must be a valid index
     * into s.
     */
    public int getCharWidth(String s, int c)
    {
        return measureText(s.substring(c, c + 1));
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    /**
     * Sets both instance colors before rendering in the given style; initBuffer then replaces them
     * with their ARGB forms, or with white where the style overrides them.
     */
    public void drawStyledText(PaintCanvas gRes, int style, String text, int x, int y, int anchor, int color, int outlineColor)
    {
        this.color = color;
        this.outlineColor = outlineColor;
        renderText(gRes, text, x, y, anchor, this.color, this.outlineColor, (byte) style);
    }

    /**
     * Draws in style 0 with the current color; afterwards outlineColor is white.
     */
    public void drawText(PaintCanvas gRes, String text, int x, int y, int anchor)
    {
        renderText(gRes, text, x, y, anchor, color, outlineColor, (byte) 0);
    }

    public void drawTextStyled(PaintCanvas gRes, String text, int x, int y, int anchor, byte style)
    {
        renderText(gRes, text, x, y, anchor, color, outlineColor, style);
    }

    public int getOutlineColor()
    {
        return outlineColor;
    }

    public int getHeight()
    {
        return glyphHeight;
    }

    public void setOutlineColor(int outlineColor)
    {
        this.outlineColor = outlineColor;
    }

    /**
     * Always draws in style 1 at anchor 20 (top-left) with outline 0x62272F, using colorIndex
     * directly as the RGB ink value.
     */
    public void drawOutlined(PaintCanvas gRes, String text, int x, int y, int colorIndex)
    {
        color = colorIndex;
        outlineColor = 0x62272F;

        renderText(gRes, text, x, y, 20, color, outlineColor, (byte) 1);
    }

    /**
     * Returns the same value as getHeight.
     */
    public int getRowHeight()
    {
        return glyphHeight;
    }

}
