/*
 * Lays out and draws multi-line text. layoutText splits the text into the pages array of lines, at
 * '|' and at width overflow, or keeps it as one line when singleItem is set; in paged mode it also
 * derives linesPerPage and pageCount from the row height. draw picks one of four renderings:
 * vertical scrolling that wraps, centered or left-aligned static lines, a single line that bounces
 * sideways when too wide, or one page at pageIndex. It changes the font colors and canvas clip and
 * restores them, inside Sprite's updateAnim/endDraw pair.
 */
package com.valvotia.ui;

import app.game.GameScreen;
import com.valvotia.font.BitmapFont;
import wp.display.PaintCanvas;

public final class TextPanel extends Sprite
{
  public String text;
  /**
   * This is the capacity of pages. Text that yields more than maxLines lines throws
   * ArrayIndexOutOfBoundsException in layoutText.
   */
  public static int maxLines = 20;
  public String[] pages;
  int linesPerPage;
  private String caption = "";
  boolean paged = false;
  boolean singleItem = false;
  /**
   * Holds -1 or 1 and is multiplied by scrollSpeed on each frame the offset moves. The single-line
   * mode flips its sign at the ends.
   */
  public int scrollDir = -1;
  public int scrollOffset = 0;
  public int textWidth = 0;
  public byte tint = -1;
  public int textColor = -1;
  /**
   * Frames the scrolling mode waits before its offset starts moving; draw counts it down.
   */
  public int pauseTicks = 0;
  public int scrollSpeed = 3;
  public int backgroundId = -1;
  public int lineSpacing = 0;
  public int pageIndex = 0;
  public int pageCount = 1;
  boolean scrolling = false;
  public int lineCount;
  /**
   * Read from GameScreen.textSource once, when the panel is created.
   */
  public BitmapFont font2 = GameScreen.textSource;

  public TextPanel()
  {
    this.bounds = new Rect2(0, 0, 0, 0);
    this.layoutMode = 3;
    this.visible = true;
    this.tintColor = -1;

    this.lineCount = 0;
  }

  public TextPanel(int screenIndex, int frameIndex) {
    short[] frame = Atlas.getFrameRect(screenIndex, frameIndex);
    this.bounds = new Rect2(frame);
    this.layoutMode = 3;
    this.visible = true;
    this.tintColor = -1;

    this.lineCount = 0;
  }

  /**
   * Lays out the text right away, unlike the other constructors, which leave pages null until
   * setText.
   */
  public TextPanel(int frameIndex, String text) {
    short[] textFrame = Atlas.getFrameRect(19, frameIndex);
    this.bounds = new Rect2(textFrame);
    this.layoutMode = 3;
    this.visible = true;
    this.text = text;
    this.tintColor = -1;

    this.lineCount = 0;

    layoutText(text);
  }

  // Splits the text into lines at '|' or where the next character would exceed the width.
  private void layoutText(String text) {
    // lineCount is only incremented here, so callers reset it to 0 first.
    if (this.pages == null)
      this.pages = new String[maxLines];
    if (text != null)
    {
      if (!this.singleItem)
      {
        int currentLineWidth = 0;
        // localTextWidth advances with i and serves as the end index of the current line, and
        // pageIdx as its start.
        int localTextWidth = 0;
        int numLines = 0;
        int pageIdx = 0;

        for (int i = 0; i < text.length(); i++)
        {
          char ch = text.charAt(i);
          // A '|' closes the line without being included. The last character closes it with the
          // end bumped by one, so that character is kept. Example: "AB|CD" yields "AB" and "CD".
          if ((ch == '|') || (i == text.length() - 1))
          {
            if (i == text.length() - 1) {
              localTextWidth++;
            }
            String word = text.substring(pageIdx, localTextWidth);
            this.pages[numLines] = word;
            pageIdx = localTextWidth + 1;
            this.lineCount += 1;
            numLines++;
            currentLineWidth = 0;
          } else {
            int charWidth = this.font2.getCharWidth(text, i);
            // If the next character would overflow bounds.width, the line ends before it and that
            // character starts the next line with its own width. The final character is never
            // measured.
            if (currentLineWidth + charWidth > this.bounds.width)
            {
              String words = text.substring(pageIdx, localTextWidth);
              this.pages[numLines] = words;
              this.lineCount += 1;
              numLines++;
              pageIdx = localTextWidth;
              currentLineWidth = charWidth;
            } else {
              currentLineWidth += charWidth;
            }
          }

          localTextWidth++;
        }

        // Example with row height 20 and bounds height 50: lines at 0 and 20 fit, but the third
        // would reach 60, so it starts page 2. linesPerPage counts only the first page and stays
        // 2, while pageCount rises by one with each overflow.
        if (this.paged) {
          int lineIdx = 0;
          int pageCounter = 0;
          this.pageCount = 1;
          int linesOnPage = 1;
          boolean isNewPage = false;

          for (int i = 0; (i < this.pages.length) && (this.pages[i] != null); i++) {
            if (lineIdx + this.font2.getRowHeight() > this.bounds.height) {
              linesOnPage++;
              this.pageCount = linesOnPage;
              lineIdx = 0;
              isNewPage = true;
            }

            lineIdx += this.font2.getRowHeight();
            if (!isNewPage) {
              pageCounter++;
              this.linesPerPage = pageCounter;
            }

            if (i != this.pages.length - 1);
          }

        }

      }
      else
      {
        // The whole text stays unsplit in pages[0]. Its measured width drives the bounce in draw,
        // which starts leftward from offset 0.
        this.pages[0] = text;
        this.lineCount = 1;
        this.textWidth = this.font2.getTextWidth(text);
        this.scrollDir = -1;
        this.scrollOffset = 0;
      }
    }
  }

  @Override
  public final void release()
  {
    super.release();
    if (this.pages != null) {
      for (int i = 0; i < this.pages.length; i++)
        this.pages[i] = null;
      this.pages = null;
    }
  }

  public final void setFont2(BitmapFont font2)
  {
    this.font2 = font2;
  }

  public final void setText(String text)
  {
    // Resets lineCount and gives layoutText a fresh array, so lines from the previous text don't
    // remain after the new ones.
    this.lineCount = 0;
    this.text = text;
    this.pages = null;
    if (this.pages == null)
      this.pages = new String[maxLines];
    layoutText(this.text);
  }

  @Override
  public final void draw(PaintCanvas g)
  {
    if ((!this.visible) || (this.text == null) || (this.text == "")) {
      return;
    }

    int fontColor = 0;
    // The font's outline color is swapped for textColor and put back on both return paths.
    if (this.textColor != -1) {
      fontColor = this.font2.getOutlineColor();
      this.font2.setOutlineColor(this.textColor);
    }

    updateAnim(g);

    // Culls horizontally against 0..800, using the full width on each side. The early return still
    // calls endDraw to undo updateAnim.
    if ((this.bounds.getX() + this.posX - this.bounds.getWidth() >= 800) || (this.bounds.getX() + this.posX + this.bounds.getWidth() < 0)) {
      endDraw(g);
      if (this.textColor != -1)
        this.font2.setOutlineColor(fontColor);
      return;
    }

    if ((this.backgroundId != -1) && (this.text != " ")) {
      g.setColor(this.backgroundId);
      g.fillRect(this.bounds.x + this.posX, this.bounds.y + this.posY, this.bounds.width, this.bounds.height);
    }

    // setPalette fills in a default, so from here on tintColor is never -1 and the tinted branch
    // always runs.
    if (this.tintColor == -1)
      setPalette(16770143);
    int fontTailColor;
    if (this.tintColor != -1) {
      fontTailColor = this.font2.getColor();
      int c = g.getColor();
      // Keeps the top byte of the canvas color and ORs in tintColor. The font's previous color is
      // saved in fontTailColor and restored after drawing.
      c &= -16777216;
      c |= this.tintColor;
      this.font2.setColor(c);
    } else {
      fontTailColor = 0;
    }
    if (this.scrolling) {
      // Lines scroll vertically inside the clipped bounds and wrap around.
      g.clipToRect(this.bounds.x + this.posX, this.bounds.y + this.posY, this.bounds.width, this.bounds.height);

      for (int i = 0; (i < this.pages.length) && 
        (this.pages[i] != null) && (i <= this.lineCount); i++)
      {
        // layoutMode 3 centers each line horizontally. A lone line is also centered vertically,
        // while several lines start at bounds.y and advance by row height plus lineSpacing.
        if (this.layoutMode == 3) {
          int textLength = this.font2.getTextWidth(this.pages[i]);
          int xpos = this.bounds.x + this.posX + (this.bounds.width - textLength) / 2;
          int lineHeight = this.font2.getRowHeight() + this.lineSpacing;
          int ypos = this.bounds.y;
          if (this.lineCount == 1) {
            ypos = this.bounds.y + (this.bounds.height - lineHeight) / 2 + this.posY;
            if (this.tint == -1) {
              this.font2.drawText(g, this.pages[i], xpos, ypos + this.font2.getRowHeight() * i + this.scrollOffset, 0);
            }
            else this.font2.drawTextStyled(g, this.pages[i], xpos, ypos + this.font2.getRowHeight() * i + this.scrollOffset, 0, this.tint);

          }
          else if (this.tint == -1)
            this.font2.drawText(g, this.pages[i], xpos, ypos + this.posY + lineHeight * i + this.scrollOffset, 0);
          else {
            this.font2.drawTextStyled(g, this.pages[i], xpos, ypos + this.posY + lineHeight * i + this.scrollOffset, 0, this.tint);
          }

        }
        else if (this.tint == -1) {
          this.font2.drawText(g, this.pages[i], this.bounds.x, this.bounds.y + this.posY + this.font2.getRowHeight() * i + this.scrollOffset, 0);
        }
        else this.font2.drawTextStyled(g, this.pages[i], this.bounds.x, this.bounds.y + this.posY + this.font2.getRowHeight() * i + this.scrollOffset, 0, this.tint);
      }

      // pauseTicks holds the text still for that many frames before the offset moves by
      // scrollSpeed * scrollDir.
      if (this.pauseTicks > 0) {
        this.pauseTicks -= 1;
      } else {
        this.scrollOffset += this.scrollSpeed * this.scrollDir;
      }
      // Once the block has moved up past its own height plus 5, it restarts at the bottom of the
      // bounds. For example, 3 lines of row height 20 wrap at -65.
      if (this.scrollOffset <= -(this.lineCount * this.font2.getRowHeight() + 5)) {
        this.scrollOffset = this.bounds.getHeight();
      }
      g.clipToRect(0, 0, 800, 480);
    }
    else if ((!this.paged) && (!this.singleItem))
    {
      for (int i = 0; (i < this.pages.length) &&
        (this.pages[i] != null) && (i <= this.lineCount); i++)
      {
        if (this.layoutMode == 3) {
          int textLength = this.font2.getTextWidth(this.pages[i]);
          int xpos = (this.bounds.width - textLength) / 2 + this.bounds.x + this.posX;
          int lineHeight = this.font2.getRowHeight() + this.lineSpacing;
          int ypos = this.bounds.y;
          // Centers the whole block vertically: a height of 100 with 2 lines of 20 starts at
          // bounds.y + 30. The single-line case below recomputes this.
          ypos = this.bounds.y + (this.bounds.height - this.lineCount * lineHeight) / 2;
          if (this.lineCount == 1) {
            ypos = this.bounds.y + (this.bounds.height - lineHeight) / 2 + this.posY;
            if (this.tint == -1) {
              this.font2.drawText(g, this.pages[i], xpos, ypos + this.font2.getRowHeight() * i, 0);
            }
            else this.font2.drawTextStyled(g, this.pages[i], xpos, ypos + this.font2.getRowHeight() * i, 0, this.tint);

          }
          else if (this.tint == -1)
            this.font2.drawText(g, this.pages[i], xpos, ypos + this.posY + lineHeight * i, 0);
          else {
            this.font2.drawTextStyled(g, this.pages[i], xpos, ypos + this.posY + lineHeight * i, 0, this.tint);
          }

        }
        else if (this.tint == -1) {
          this.font2.drawText(g, this.pages[i], this.bounds.x, this.bounds.y + this.posY + this.font2.getRowHeight() * i, 0);
        }
        else this.font2.drawTextStyled(g, this.pages[i], this.bounds.x, this.bounds.y + this.posY + this.font2.getRowHeight() * i, 0, this.tint);
      }
    }
    else if ((!this.paged) && (this.singleItem))
    {
      // A single line that bounces horizontally when wider than the bounds.
      int x = 0;
      if (this.layoutMode == 3) {
        int textWidth = this.font2.getTextWidth(this.pages[0]);
        x = (this.bounds.width - textWidth) / 2;
      }
      int lineHeight = this.font2.getRowHeight();
      int y = this.bounds.y;
      y = this.bounds.y + (this.bounds.height - lineHeight * this.lineCount) / 2;
      if (this.tint == -1)
        this.font2.drawText(g, this.pages[0], this.bounds.x + this.posX + x + this.scrollOffset, y + this.posY, 0);
      else {
        this.font2.drawTextStyled(g, this.pages[0], this.bounds.x + this.posX + x + this.scrollOffset, y + this.posY, 0, this.tint);
      }

      // Bounces only when the text is wider than the bounds. With shift equal to the overflow, the
      // direction flips once the offset passes -shift or +shift. For example, 150-wide text in
      // 100-wide bounds swings between about -50 and 50.
      if (this.textWidth > this.bounds.width) {
        int shift = this.textWidth - this.bounds.width;
        if ((this.bounds.x + this.scrollOffset < this.bounds.x - shift) || (this.bounds.right + this.scrollOffset > shift + this.bounds.right))
          this.scrollDir = (-this.scrollDir);

        this.scrollOffset += this.scrollSpeed * this.scrollDir;
      }
    }
    else
    {
      for (int i = this.pageIndex * this.linesPerPage; (i < this.pages.length) && (i < this.pageIndex * this.linesPerPage + this.linesPerPage); i++)
      {
        if ((this.pages[i] != null) && (i <= this.lineCount)) {
          if (this.tint == -1) {
            this.font2.drawText(g, this.pages[i], this.bounds.x + this.posX, this.bounds.y + this.posY + this.font2.getRowHeight() * (i - this.pageIndex * this.linesPerPage), 0);
          }
          else
            this.font2.drawTextStyled(g, this.pages[i], this.bounds.x + this.posX, this.bounds.y + this.posY + this.font2.getRowHeight() * (i - this.pageIndex * this.linesPerPage), 0, this.tint);
        }
      }
    }
    if (this.tintColor != -1)
    {
      this.font2.setColor(fontTailColor);
    }
    g.clipToRect(0, 0, 800, 480);

    // endDraw runs after drawing, so the animated bounds are used for this frame and then
    // restored.
    endDraw(g);
    if (this.textColor != -1)
      this.font2.setOutlineColor(fontColor);
  }

  public final void dim() {
    // During draw, textColor replaces the font's outline color.
    this.textColor = 3355443;
  }

  @Override
  public final int getKind() {
    return 6;
  }

  public final void highlight()
  {
    // With tint 1, every mode draws through drawTextStyled instead of drawText.
    this.tint = 1;
  }
}
