/*
 * Lays out and draws a block of marked-up text with optional inline item sprites. setText or
 * setTextAt first clears the old lines. parseText then splits the string on '|' into TextWrapper
 * segments and turns each '#...#' tag into a colour entry, a stat string or a sprite, and measure
 * sums the segment sizes. Depending on layoutMode2, the block is then centred on screen, anchored
 * through an AnimationPool slot, or fitted into bounds. draw renders each segment's text runs,
 * divider lines and sprites at those positions, and contains hit-tests the sprites and applies
 * drag offsets. The BitmapFont is static and shared, so colours set while drawing are saved and
 * put back around each run.
 */
package com.valvotia.ui;

import app.game.GameScreen;
import app.game.MathUtil;
import app.scene.Context;
import com.valvotia.font.BitmapFont;
import com.valvotia.item.Item;
import com.valvotia.map2.MapRenderer;
import java.util.Vector;
import wp.display.PaintCanvas;

/**
 * Uses the bounds, visible, posX, posY, lastX and lastY members of Sprite for placement and hit
 * testing.
 */
public final class RichText extends Sprite {
    /**
     * Static, so changing it affects every instance; setTextAt passes it to
     * AnimationPool.allocSlotAt only when layoutMode2 is 0.
     */
    public static int defaultWidth = 20;
    /**
     * Shared by all instances and created by whichever constructor runs first; every setColor on
     * it is seen by all of them.
     */
    public static BitmapFont font;
    /**
     * Holds one TextWrapper per '|'-separated segment, filled from index 0 with no gaps, so loops
     * that break at the first null see every segment; its 20 entries cap the segment count.
     */
    TextWrapper[] segments;
    public int scrollX = 0;
    public int scrollOffset;
    /**
     * When true, draw fills bounds with a rounded rectangle, using gradientColors if set and
     * highlightColor otherwise.
     */
    public boolean hasBackground;
    /**
     * draw uses this as the font outline colour for every text run, not as the fill colour.
     */
    public int textColor = 0xFFFFFF;
    /**
     * measure adds it on both sides of the widest segment, and draw uses it as the left inset of
     * divider lines.
     */
    public int padding = 2;
    /**
     * Applied twice per segment, above and below, in both measure and draw, so their totals agree;
     * with 1, each segment takes 2 extra pixels.
     */
    public int lineSpacing = 1;
    /**
     * Index of the segment filled with backColor when layoutMode2 is 1; parseText sets it to the
     * segment of the first '^' marker.
     */
    private int selectedLine;
    /**
     * AnimationPool slot for the frame behind the text, or -1 while none is allocated; layoutMode2
     * 3 never allocates one.
     */
    public int layerId = -1;
    public int contentHeight;
    public int contentWidth;
    public int maxWidth;
    public int defaultColor;
    public int backColor;
    /**
     * -1 means off; any other value is the font colour for segment 0 only, and setTextAt picks it
     * from an item's group key.
     */
    public int overrideColor = -1;
    /**
     * Colour of the divider drawn for a "-" run.
     */
    public int dividerColor = 0xAAA086;
    public int extraPadding = 0;
    public Item item = null;
    /**
     * 0xFFFFFFFF is -1 as an int, so the '!= -1' checks in setText and setTextAt skip writing it
     * into the slot until setHighlight changes it; the flat background fill still uses it.
     */
    int highlightColor = 0xFFFFFFFF;
    /**
     * Set when the item given to setTextAt has attributes[11] == 1; draw then calls
     * clearColorFilter after segments 0 and 1.
     */
    public boolean underlined = false;
    /**
     * Selects placement: 3 takes the position from bounds and allocates no slot, 0 and 2 allocate
     * a slot around the computed position, and any other value also resets scrollOffset; 1
     * additionally highlights selectedLine in draw.
     */
    public byte layoutMode2;
    /**
     * Colours and stops for the background gradient; a null gradientColors means a flat fill with
     * highlightColor.
     */
    public int gradientColors[];
    public float gradientStops[];
    private byte textStyle = 0;
    /**
     * Segment index of each '^' marker in order; allocated lazily with 25 entries preset to -1,
     * and clearLines resets the entries instead of dropping the array.
     */
    public int[] markerPositions;
    /**
     * 3 centres each segment horizontally, and with layoutMode2 3 also centres the block
     * vertically in bounds; other values draw left-aligned.
     */
    public int alignMode;
    /**
     * Top-left of the text block as computed by setText or setTextAt; draw adds posX, posY and any
     * drag offset to it.
     */
    public int posX2;
    /**
     * Point passed to setTextAt; the block is centred horizontally on anchorX with its top at
     * anchorY before any slot placement.
     */
    public int anchorX;
    public int posY2;
    public int anchorY;
    public int lineCount;
    public int markerCount;
    /**
     * Drag offsets accumulated by contains and applied by draw while dragging; hide zeroes them.
     */
    public int dragX = 0;
    public int dragY = 0;
    boolean dragging = false;

    /**
     * Starts with layoutMode2 0 and hidden until text is set; the 780 width is replaced at once by
     * 14 font rows.
     */
    public RichText() {
        maxWidth = 780;
        segments = new TextWrapper[20];

        if (font == null) {
            font = new BitmapFont("font.bin");
        }
        // Sets the shared font colour, which also changes it for instances built earlier.
        font.setColor(0xFFBD00);
        maxWidth = font.getRowHeight() * 14;
        scrollX = 0;
        defaultColor = 0x7F7F7F7F;
        backColor = 0xffffff;
        visible = false;
        layoutMode2 = 0;
        alignMode = 6;
    }

    /**
     * Takes its rectangle from Atlas.getFrameRect and uses layoutMode2 3 with alignMode 3, so text
     * is centred inside that rectangle and no AnimationPool slot is used.
     */
    public RichText(int width, int height) {
        bounds = new Rect2(Atlas.getFrameRect(width, height));
        segments = new TextWrapper[20];
        if (font == null) {
            font = new BitmapFont("font.bin");
        }
        font.setColor(0xFFBD00);
        maxWidth = bounds.getWidth();
        scrollX = 0;
        defaultColor = 0x7F7F7F7F;
        backColor = 0xffffff;
        visible = false;
        layoutMode2 = 3;
        alignMode = 3;
    }

    /**
     * Splits text on '|' into segments, then splits each segment on '#' pairs. Plain text goes to
     * rawLines, and each tag first takes a "$" placeholder that is replaced by a stat string,
     * dropped in favour of a colour entry, or kept for a sprite built by parseItem. Example:
     * "ab|#color16=FF0000#cd" gives segment 0 ["ab"] and segment 1 ["cd"] with lineStarts[0] = 0
     * and lineValues[0] = 0xFF0000.
     */
    private void parseText(String text) {
        int markerIndex = 0;
        int charIndex = 0;
        // Incremented at the end of every pass, so it equals i at the top of each one, and
        // substring(charIndex, lastDelimPos) ends just before the current delimiter.
        int lastDelimPos = 0;
        int currentLine = 0;


        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '^') {
                // On segment 0 the start moves past the '^'. On later segments it is set to the
                // '^' position and the ++ at the delimiter then skips it, so either way the
                // segment text begins after the '^'.
                charIndex = (currentLine != 0) ? lastDelimPos : lastDelimPos + 1;
                // Allocated on the first marker only, so a string holds at most 25 markers.
                if (markerPositions == null) {
                    markerPositions = new int[25];
                    for (int j = 0; j < 25; j++)
                        markerPositions[j] = -1;
                }
                markerPositions[markerIndex++] = currentLine;
            }


            // A segment ends at each '|' and at the last character, so text without '|' becomes a
            // single segment.
            if (text.charAt(i) == '|' || i == text.length() - 1) {
                // Skips the '|' that ended the previous segment; segment 0 has none before it.
                if (currentLine > 0) {
                    charIndex++;
                }
                // Makes the final character part of the substring, since no delimiter follows it.
                if (i == text.length() - 1) {
                    lastDelimPos++;
                }
                String lineText = text.substring(charIndex, lastDelimPos);
                charIndex = lastDelimPos;
                // Each segment gets fresh fixed arrays: 20 sprites, 40 raw runs, 45 wrapped runs
                // and 30 colour entries, where -1 means unused.
                segments[currentLine] = new TextWrapper(this);
                TextWrapper line = segments[currentLine];
                line.items = new Sprite[20];
                line.rawLines = new String[40];
                line.wrappedLines = new String[45];
                line.selectedIndex = currentLine;
                line.lineStarts = new int[30];
                line.lineValues = new int[30];

                for (int j = 0; j < 30; j++) {
                    line.lineStarts[j] = -1;
                    line.lineValues[j] = -1;
                }

                // spacing is reused here as the count of colour entries written so far, and it
                // indexes lineStarts and lineValues.
                line.spacing = 0;
                // l is the next free rawLines slot, tokenStart is the start of pending text or of
                // an open tag, and charPos stays equal to k because both advance once per pass.
                int itemCount = 0;
                int l = 0;
                boolean hasToken = false;
                int tokenStart = 0;
                int charPos = 0;

                for (int k = 0; k < lineText.length(); k++) {
                    if (lineText.charAt(k) == '#') {
                        if (!hasToken) {
                            // With no pending text, the tag's "$" takes the next slot directly.
                            if (tokenStart == charPos) {
                                line.rawLines[l++] = "$";
                                hasToken = true;
                                tokenStart = charPos;
                                // an opening '#' with no text before it skips the trailing-text check
                                charPos++;
                                continue;
                            } else {
                                // Pending text before the tag is stored first, then the
                                // placeholder, so runs keep their order.
                                line.rawLines[l++] = lineText.substring(tokenStart, charPos);
                                hasToken = true;
                                line.rawLines[l++] = "$";
                                tokenStart = charPos;
                            }
                        } else {

                            // token keeps both '#' characters for parseItem, and content is the
                            // part between them.
                            String token = lineText.substring(tokenStart, charPos + 1);
                            String content = token.substring(1, token.length() - 1);
                            boolean isSpecial = true;
                            // Replaces the placeholder with "0" and records colour 0x00FF00
                            // (65280) for that same slot.
                            if (content.equals("lv")) {
                                Item culture = null;
                                // Stat tags read the item on the TextWrapper's screen, falling
                                // back to the card of Context.unitView when that is null, which
                                // then has to be a UnitView for the cast.
                                if (line.screen.item == null) {
                                    culture = ((UnitView) Context.unitView).card;
                                } else {
                                    culture = line.screen.item;
                                }
                                String str1 = Integer.toString(0);
                                line.rawLines[l - 1] = str1;
                                line.lineStarts[line.spacing] = l - 1;
                                line.lineValues[line.spacing++] = 65280;

                            } else if (content.equals("def")) {
                                Item culture = null;
                                culture = line.screen.item == null ? ((UnitView) Context.unitView).card
                                        : line.screen.item;
                                // A stats[9] of 1000 shows "???" instead of the fixed string; the
                                // same test follows for each stat tag.
                                String str1 = culture.stats[9] == 1000 ? "???"
                                        : "\u83b7\u53d6\u7269\u54c1\u9632\u5fa1\u503c";
                                line.rawLines[l - 1] = str1;
                            } else if (content.equals("atk")) {
                                Item culture = null;
                                culture = line.screen.item == null ? ((UnitView) Context.unitView).card
                                        : line.screen.item;
                                String str1 = culture.stats[9] == 1000 ? "???"
                                        : "\u83b7\u53d6\u6b66\u5668\u653b\u51fb\u529b";
                                line.rawLines[l - 1] = str1;
                            } else if (content.equals("hit")) {
                                Item culture = null;
                                culture = line.screen.item == null ? ((UnitView) Context.unitView).card
                                        : line.screen.item;
                                String str1 = culture.stats[9] == 1000 ? "???"
                                        : "\u83b7\u53d6\u6b66\u5668\u547d\u4e2d";
                                line.rawLines[l - 1] = str1;
                            } else if (content.equals("cri")) {
                                Item culture = null;
                                if (line.screen.item == null) {
                                    culture = ((UnitView) Context.unitView).card;
                                } else {
                                    culture = line.screen.item;
                                }
                                String str1;
                                String critText = "\u83b7\u53d6\u6b66\u5668\u5fc5\u6740";
                                if (culture.stats[9] == 1000) {
                                    str1 = "???";
                                } else if (critText.length() <= 1) {
                                    str1 = new StringBuilder("0.").append(critText).append("%").toString();
                                } else {
                                    str1 = new StringBuilder(String.valueOf(critText.substring(0, critText.length() - 1)))
                                            .append(".").append(critText.substring(critText.length() - 1, critText.length()))
                                            .append("%").toString();
                                }
                                line.rawLines[l - 1] = str1;
                            } else if (content.equals("hp")) {
                                Item culture = null;
                                culture = line.screen.item == null ? ((UnitView) Context.unitView).card
                                        : line.screen.item;
                                String str1 = culture.stats[9] == 1000 ? "???" : "\u83b7\u53d6\u6b66\u5668\u52a0\u8840";
                                line.rawLines[l - 1] = str1;
                            } else if (content.equals("mp")) {
                                Item culture = null;
                                if (line.screen.item == null) {
                                    culture = ((UnitView) Context.unitView).card;
                                } else {
                                    culture = line.screen.item;
                                }
                                String str1;
                                String str2 = "\u83b7\u53d6\u6b66\u5668\u52a0\u9b54";
                                if (culture.stats[9] == 1000) {
                                    str1 = "???";
                                } else {
                                    str1 = str2;
                                }
                                line.rawLines[l - 1] = str1;
                            } else if (content.equals("dge")) {
                                Item culture = null;
                                culture = line.screen.item == null ? ((UnitView) Context.unitView).card
                                        : line.screen.item;
                                String str1 = culture.stats[9] == 1000 ? "???"
                                        : "\u83b7\u53d6\u6b66\u5668\u95ea\u907f";
                                line.rawLines[l - 1] = str1;
                            } else if (content.startsWith("color16")) {
                                // color tags drop their "$" placeholder
                                int colorValue = Integer.parseInt(
                                        content.substring(content.indexOf("=") + 1, content.length()), 16);
                                // After l-- the slot at l-1 is the one the next text run will
                                // take, so that run is drawn in this colour.
                                line.lineStarts[line.spacing] = l - 1;
                                line.lineValues[line.spacing++] = colorValue;
                                l--;
                            } else if (content.equals("Equip_1")) {

                                // Equip_1 to Equip_5 use the same palette that setTextAt gives
                                // overrideColor for group-key values 0 to 4.
                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0xDDDDDD;
                                l--;

                            } else if (content.equals("Equip_2")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0x11E5E8;
                                l--;

                            } else if (content.equals("Equip_3")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0xC12EFF;
                                l--;

                            } else if (content.equals("Equip_4")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0xF0A458;
                                l--;

                            } else if (content.equals("Equip_5")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0xFFE600;
                                l--;

                            } else if (content.equals("Equip_Damnation")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0xFFE600;
                                l--;

                            } else if (content.equals("Equip_Suit")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0x0CD40C;
                                l--;

                            } else if (content.equals("Equip_Common")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0xF4932B;
                                l--;

                            } else if (content.equals("Equip_Red")) {
                                line.lineStarts[line.spacing] = l - 1;
                                line.lineValues[line.spacing++] = 0xff0000;
                                l--;
                            } else if (content.equals("Equip_Green")) {

                                line.lineStarts[line.spacing] = l - 1;

                                line.lineValues[line.spacing++] = 0x00ff00;
                                l--;

                            } else if (content.equals("INFO")) {
                                line.lineStarts[line.spacing] = l - 1;
                                line.lineValues[line.spacing++] = 0xFF658D;
                                l--;

                            } else if (content.equals("BLACK")) {
                                line.lineStarts[line.spacing] = l - 1;
                                line.lineValues[line.spacing++] = 0x000000;
                                l--;

                            } else if (content.equals("BROWN")) {
                                line.lineStarts[line.spacing] = l - 1;
                                line.lineValues[line.spacing++] = 0x444444;
                                l--;

                            } else {
                                // Any other tag is an item reference and keeps its "$"
                                // placeholder.
                                isSpecial = false;
                            }

                            // For colour tags this clears the dropped placeholder slot; for stat
                            // tags, l was not moved, so it clears the next free slot.
                            if (isSpecial) {
                                line.rawLines[l] = null;
                            } else {
                                // itemCount numbers the sprites in tag order, which is the order
                                // in which draw consumes "$" placeholders through itemIdx.
                                line.parseItem(token, itemCount);
                                itemCount++;
                            }
                            hasToken = false;
                            // Text after the closing '#' starts at the next character.
                            tokenStart = charPos + 1;
                        }
                    }
                    // At the last character any pending text is flushed; after a closing '#',
                    // tokenStart is past charPos, so nothing is added.
                    if (k == lineText.length() - 1 && tokenStart <= charPos) {
                        line.rawLines[l] = lineText.substring(tokenStart, charPos + 1);
                        l++;
                    }
                    charPos++;
                }

                // Each segment is measured and then wrapped before the next is parsed; draw later
                // reads the width, height and lineWidths these leave on it.
                line.measure();
                line.wrap();
                currentLine++;
            }

            lastDelimPos++;
        }

        // Every delimiter increments currentLine, so it ends as the number of segments built.
        lineCount = currentLine;
        markerCount = markerIndex;

        // The first marked segment becomes selected. If markerPositions survived an earlier call
        // but this text has no '^', its entry is -1 and no segment is selected.
        if (markerPositions != null) {
            selectedLine = markerPositions[0];
        }

    }

    /**
     * Frees segments up to the first null and resets the counters, keeping the markerPositions
     * array for reuse.
     */
    private void clearLines() {
        GameScreen.playSound();
        for (int i = 0; i < 20; i++) {
            if (segments[i] == null)
                break;

            segments[i].clear();
            segments[i] = null;
        }

        lineCount = 0;
        markerCount = 0;
        selectedLine = 0;
        if (markerPositions != null) {
            for (int i = 0; i < markerPositions.length; i++) {
                markerPositions[i] = -1;
            }
        }

    }

    /**
     * Example: widths 100 and 80, heights 20 and 20, padding 2, lineSpacing 1 and lineCount 2 give
     * contentWidth 104 and contentHeight 40 + 4 = 44.
     */
    private void measure() {
        // This local shadows the maxWidth field, which is left untouched.
        int maxWidth = 0;
        int totalHeight = 0;

        for (int i = 0; i < 20; i++) {
            if (segments[i] == null) {
                break;
            }

            if (maxWidth < segments[i].width)
                maxWidth = segments[i].width;
            totalHeight += segments[i].height;
        }

        contentWidth = maxWidth;
        contentHeight = totalHeight;
        contentWidth += (padding << 1);
        contentHeight += (lineCount * (lineSpacing << 1));
    }

    @Override
    public final void release() {
        for (int i = 0; i < 20; i++) {
            if (segments[i] != null) {
                segments[i].clear();
                segments[i] = null;
            }
        }
        segments = null;
    }

    public final void setMaxWidth(int width) {
        maxWidth = width;
    }

    /**
     * Rebuilds the lines and centres the block on (400, 240): contentWidth 104 and contentHeight
     * 44 give posX2 348 and posY2 218.
     */
    public final void setText(String text) {
        underlined = false;
        // With item null, stat tags use the card of Context.unitView.
        item = null;
        clearLines();
        lineCount = 0;
        parseText(text);
        measure();

        posY2 = 240 - (contentHeight >> 1);
        posX2 = 400 - (contentWidth >> 1);
        visible = true;
        int color;
        if (layoutMode2 == 0) {
            // Passes the text origin moved 3 px up and left and the content size plus 1, so the
            // frame surrounds the text.
            layerId = AnimationPool.allocSlot(posX2 - 3, posY2 - 3,
                    posX2 - 3, posY2 - 3, contentWidth + 1,
                    contentHeight + 1,
                    AnimationPool.keyE, true, 1);
            // Field 5 of the slot gets the highlight colour; skipped while it is the default -1.
            if (highlightColor != -1) {
                color = highlightColor;
                AnimationPool.setSlotField(layerId, (byte) 5, color);
            }
        } else if (layoutMode2 == 3) {
            // Mode 3 discards the centred position and keeps bounds' own origin.
            posY2 = bounds.getY();
            posX2 = bounds.getX();
        } else if (layoutMode2 == 2) {
            layerId = AnimationPool.allocSlot(posX2 - 3, posY2 - 3,
                    posX2 - 3, posY2 - 3, contentWidth + 1,
                    contentHeight + 1,
                    AnimationPool.keyE, true, 1);
            if (highlightColor != -1) {
                color = highlightColor;
                AnimationPool.setSlotField(layerId, (byte) 5, color);
            }
        } else {
            layerId = AnimationPool.allocSlot(posX2 - 3, posY2 - 3,
                    posX2 - 3, posY2 - 3, contentWidth + 1,
                    contentHeight + 1,
                    AnimationPool.keyE, true, 1);
            if (highlightColor != -1) {
                color = highlightColor;
                AnimationPool.setSlotField(layerId, (byte) 5, color);
            }

            // Only this branch resets scrollOffset.
            scrollOffset = 0;
        }
    }

    /**
     * Works like setText but places the block relative to (anchorX, anchorY). An item given here
     * turns on underline when its attributes[11] is 1 and, if its type is 10, colours the first
     * segment from its group key.
     */
    public final void setTextAt(String text, int anchorX, int anchorY, Item item) {
        underlined = false;
        this.item = null;
        if (item != null) {
            this.item = item;
            if (this.item.attributes[11] == 1) {
                underlined = true;
            }
        }

        clearLines();
        lineCount = 0;
        parseText(text);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        measure();
        posY2 = this.anchorY;
        posX2 = this.anchorX - (contentWidth >> 1);
        visible = true;
        int iVar1;
        if (layoutMode2 == 0) {
            layerId = AnimationPool.allocSlotAt(anchorX, anchorY,
                    contentWidth, contentHeight, defaultWidth,
                    AnimationPool.keyE, false, 1);
            if (highlightColor != -1) {
                iVar1 = highlightColor;
                AnimationPool.setSlotField(layerId, (byte) 5, iVar1);
            }
            // Reads the placement back from columns 1 and 2 of the slot and adds 3, matching the 3
            // px inset that setText uses when it allocates at posX2 - 3.
            posX2 = AnimationPool.slots[layerId][1] + 3;
            posY2 = AnimationPool.slots[layerId][2] + 3;
        } else if (layoutMode2 == 3) {
            posY2 = bounds.getY();
            posX2 = bounds.getX();
        } else if (layoutMode2 == 2) {
            layerId = AnimationPool.allocSlot(posX2 - 3, posY2 - 3,
                    posX2 - 3, posY2 - 3, contentWidth + 1,
                    contentHeight + 1,
                    AnimationPool.keyE, true, 1);
            if (highlightColor != -1) {
                iVar1 = highlightColor;
                AnimationPool.setSlotField(layerId, (byte) 5, iVar1);
            }
        } else {
            // Passes 5 where mode 0 passes defaultWidth, and uses the slot position without the 3
            // px inset.
            layerId = AnimationPool.allocSlotAt(anchorX, anchorY,
                    contentWidth, contentHeight, 5, AnimationPool.keyE, false, 1);
            if (highlightColor != -1) {
                iVar1 = highlightColor;
                AnimationPool.setSlotField(layerId, (byte) 5, iVar1);
            }

            scrollOffset = 0;
            posX2 = AnimationPool.slots[layerId][1];
            posY2 = AnimationPool.slots[layerId][2];
        }

        // bounds follows the final block so contains tests where the text is drawn; in mode 3 this
        // also shrinks bounds to the content size, so draw's vertical centring offset becomes 0.
        bounds.setBounds(posX2, posY2, contentWidth, contentHeight);
        if (item != null && item.getType() == 10) {
            // Bits 12 to 15 of the group key pick the colour: 0x2345 gives 2 and so 0xC12EFF,
            // while values 5 to 15 leave overrideColor as it was.
            int value = (item.getGroupKey() & 0xf000) >> 12;
            switch (value) {
                case 0:
                    overrideColor = 0xDDDDDD;
                    break;
                case 1:
                    overrideColor = 0x11E5E8;
                    break;
                case 2:
                    overrideColor = 0xC12EFF;
                    break;
                case 3:
                    overrideColor = 0xF0A458;
                    break;
                case 4:
                    overrideColor = 0xFFE600;
                    break;
            }
        }
    }

    @Override
    public final void draw(PaintCanvas canvas) {
        if (!visible) {
            return;
        }

        updateAnim(canvas);

        if (layerId != -1) {
            AnimationPool.currentSlot = layerId;
            AnimationPool.setSlotField(layerId, (byte) 15, 1);

            // While dragging, the slot gets the offsets in fields 16 and 17, and bounds moves with
            // them so hit tests follow the drawn position.
            if (dragging) {
                AnimationPool.setSlotField(layerId, (byte) 16, dragX);
                AnimationPool.setSlotField(layerId, (byte) 17, dragY);
                bounds.setBounds(posX2 + dragX, posY2 + dragY, contentWidth, contentHeight);
            }
            AnimationPool.drawSlot(canvas, layerId);
        }

        // In mode 3 the position tracks bounds every frame, so moving bounds moves the text.
        if (layoutMode2 == 3) {
            posY2 = bounds.getY();
            posX2 = bounds.getX();
        }

        if (hasBackground) {
            int color;
            if (gradientColors != null) {

                // Both gradient points share the top edge's y, so colours vary only from left to
                // right across bounds.
                int x1 = bounds.getX();
                int y1 = bounds.getY();
                int x2 = x1 + bounds.getWidth();
                int y2 = bounds.getY();

                canvas.setLinearGradientStops(x1, y1, x2, y2, gradientColors, gradientStops);

                canvas.setColor(0xFF000000);
                canvas.fillRoundRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), 5, 5);

                // 清除着色器
                canvas.clearShader();
            } else {
                // The canvas colour is saved and restored around the flat fill.
                color = canvas.getColor();

                canvas.setColor(highlightColor);
                canvas.fillRoundRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), 5, 5);

                canvas.setColor(color);
            }
        }

        int baseX = posX + posX2;
        // posX and posY shift the whole block, and lineSpacing plus one pixel keeps the first row
        // off the top edge.
        int baseY = posY2 + lineSpacing + 1 + posY;

        if (dragging) {
            baseX += dragX;
            baseY += dragY;
        }
        int currentY = baseY;
        if (alignMode == 3 && layoutMode2 == 3) {
            // Shift binds looser than minus, so this is half the spare height: bounds.height 60
            // and contentHeight 44 give +8.
            currentY += (bounds.height - contentHeight >> 1);
        }

        for (int lineIdx = 0; lineIdx < 20; lineIdx++) {
            TextWrapper line = segments[lineIdx];
            if (line == null)
                break;

            int lineX = baseX;
            if (alignMode == 3) {
                if (layoutMode2 == 3) {
                    lineX = (bounds.width - line.width >> 1) + baseX;
                } else {
                    lineX = (contentWidth - line.width >> 1) + baseX;
                }
            }
            if (selectedLine == lineIdx && layoutMode2 == 1) {
                canvas.setColor(backColor);
                canvas.fillRect(lineX, currentY, line.width, line.height);
            }
            int savedFontColor = 0;
            // Only segment 0 takes overrideColor; the saved colour is put back after the segment
            // is drawn.
            if (overrideColor != -1 && lineIdx == 0) {
                savedFontColor = font.getColor();
                font.setColor(overrideColor);
            }

            boolean hasCustomColor = false;
            int savedTextColor = 0;
            // With lineWidths set, the wrapped runs are drawn and "&" starts a new row whose
            // height is lineWidths[wrapIdx]; otherwise the rawLines are drawn on a single row of
            // line.height.
            if (line.lineWidths != null) {
                int startY = currentY;
                int startX = lineX;
                int wrapIdx = 0;
                int itemIdx = 0;
                for (int rawIdx = 0; rawIdx < 40 && line.wrappedLines[rawIdx] != null; rawIdx++) {
                    // A "-" run draws a divider from the left padding across the content width
                    // less 9 px, then moves down 3 px.
                    if (line.wrappedLines[rawIdx].equals("-")) {
                        int color = canvas.getColor();
                        canvas.setColor(line.screen.dividerColor);
                        if (line.screen.dragging) {
                            canvas.drawRectOutline(
                                    line.screen.posX2 + line.screen.dragX + line.screen.padding, startY,
                                    line.screen.posX2 + line.screen.dragX + line.screen.padding + line.screen.contentWidth - 9, startY);
                        } else {
                            canvas.drawRectOutline(
                                    line.screen.posX2 + line.screen.padding, startY,
                                    line.screen.posX2 + line.screen.padding + line.screen.contentWidth - 9, startY);
                        }
                        canvas.setColor(color);
                        startY += 3;
                    } else if (line.wrappedLines[rawIdx] == "&") {
                        startY += line.lineWidths[wrapIdx];
                        startX = lineX;
                        wrapIdx++;
                    } else if (line.wrappedLines[rawIdx] == "$") {
                        if ((line.items[itemIdx].tag != null) && (line.items[itemIdx].tag.equals("cancel"))) {
                            // A sprite tagged "cancel" is pinned to the right edge of the content;
                            // others follow the run before them.
                            line.items[itemIdx].bounds.x = ((short) lineX) + line.screen.contentWidth - line.items[itemIdx].bounds.getWidth();
                        } else {
                            line.items[itemIdx].bounds.x = ((short) startX);
                        }
                        // The sprite is centred vertically in the current row.
                        line.items[itemIdx].bounds.y = ((short) startY) +
                                (line.lineWidths[wrapIdx] - line.items[itemIdx].bounds.getHeight() >> 1);
                        Sprite item = line.items[itemIdx];
                        item.bounds.setBounds(item.bounds.x, item.bounds.y, item.bounds.width, item.bounds.height);
                        line.items[itemIdx].draw(canvas);
                        startX += line.items[itemIdx].bounds.width;
                        itemIdx++;
                    } else {
                        int savedColor = font.getColor();
                        // Each run starts in tintColor; the first colour entry that points at this
                        // run index and holds a non-negative value replaces it.
                        font.setColor(line.screen.tintColor);
                        for (int i = 0; i < 30; i++) {
                            if (line.lineStarts[i] == rawIdx &&
                                    line.lineValues[i] >= 0) {
                                hasCustomColor = true;
                                savedTextColor = font.getColor();
                                font.setColor(line.lineValues[i]);
                                break;
                            } else {
                                hasCustomColor = false;
                            }
                        }
                        int outlineColor = font.getOutlineColor();
                        font.setOutlineColor(line.screen.textColor);
                        font.drawTextStyled(canvas, line.wrappedLines[rawIdx], startX,
                                startY + (line.lineWidths[wrapIdx] - font.getRowHeight() >> 1),
                                20, line.screen.textStyle);
                        font.setOutlineColor(outlineColor);
                        if (line.wrappedLines != null && line.wrappedLines[rawIdx] != null)
                            startX += font.getTextWidth(line.wrappedLines[rawIdx]);
                        if (hasCustomColor) {
                            font.setColor(savedTextColor);
                        }
                        font.setColor(savedColor);
                    }
                }
            } else {
                int startY = currentY;
                int startX = lineX;
                int itemIdx = 0;
                for (int i = 0; i < 40 && line.rawLines[i] != null; i++) {
                    if (line.rawLines[i].equals("-")) {
                        int color = canvas.getColor();
                        canvas.setColor(line.screen.dividerColor);
                        // In mode 3 the divider spans bounds.width rather than contentWidth;
                        // unlike the wrapped branch, no vertical space is added after it.
                        if (line.screen.layoutMode2 == 3) {
                            canvas.drawRectOutline(line.screen.posX2 + line.screen.padding, startY,
                                    line.screen.posX2 + line.screen.padding + line.screen.bounds.width - 9, startY);
                        } else if (line.screen.dragging) {
                            canvas.drawRectOutline(
                                    line.screen.posX2 + line.screen.dragX + line.screen.padding, startY,
                                    line.screen.posX2 + line.screen.dragX + line.screen.padding + line.screen.contentWidth - 9, startY);
                        } else {
                            canvas.drawRectOutline(
                                    line.screen.posX2 + line.screen.padding, startY,
                                    line.screen.posX2 + line.screen.padding + line.screen.contentWidth - 9, startY);
                        }
                        canvas.setColor(color);
                    } else if (line.rawLines[i] == "$") {
                        if (line.items[itemIdx].tag != null && line.items[itemIdx].tag.equals("cancel")) {
                            line.items[itemIdx].bounds.x = ((short) lineX) + line.screen.contentWidth -
                                    line.items[itemIdx].bounds.getWidth();
                        } else {
                            line.items[itemIdx].bounds.x = ((short) startX);
                        }
                        line.items[itemIdx].bounds.y = ((short) startY) +
                                (line.height - line.items[itemIdx].bounds.getHeight() >> 1);
                        // The fields were written directly: the right and bottom edges that
                        // contains() reads follow them here, so the sprite takes touches where it is drawn.
                        line.items[itemIdx].bounds.setPosition(line.items[itemIdx].bounds.x, line.items[itemIdx].bounds.y);
                        line.items[itemIdx].draw(canvas);
                        startX += line.items[itemIdx].bounds.width;
                        itemIdx++;
                    } else {
                        int color = font.getColor();
                        font.setColor(line.screen.tintColor);
                        for (int j = 0; j < 30; j++) {
                            if (line.lineStarts[j] == i &&
                                    line.lineValues[j] >= 0) {
                                hasCustomColor = true;
                                savedTextColor = font.getColor();
                                font.setColor(line.lineValues[j]);
                                break;
                            } else {
                                hasCustomColor = false;
                            }
                        }
                        int outlineColor = font.getOutlineColor();
                        font.setOutlineColor(line.screen.textColor);
                        font.drawTextStyled(canvas, line.rawLines[i], startX, startY +
                                (line.height - font.getRowHeight() >> 1), 20, line.screen.textStyle);
                        startX += font.getTextWidth(line.rawLines[i]);
                        font.setOutlineColor(outlineColor);
                        if (hasCustomColor) {
                            font.setColor(savedTextColor);
                        }
                        font.setColor(color);
                    }
                }
            }
            // Applied after segments 0 and 1 only.
            if (underlined && lineIdx <= 1) {
                canvas.clearColorFilter();
            }
            GameScreen.playSound();

            if (overrideColor != -1 && lineIdx == 0) {
                font.setColor(savedFontColor);
            }

            // Uses the same per-segment step as measure, so the last line ends at contentHeight.
            currentY += segments[lineIdx].height + (lineSpacing << 1);
        }

        // Called after all segments, once per frame that draws.
        endDraw(canvas);
    }

    @Override
    public final void setVisible(boolean visible) {
        // Hiding also clears the pool slot, using layerId as it stands.
        super.setVisible(visible);
        if (!visible) {
            AnimationPool.clearSlot(layerId);
        }
    }

    /**
     * Refilled on each contains call with every sprite under the point; the same Vector is cleared
     * rather than replaced.
     */
    public Vector touchedChildren;

    @Override
    public final boolean contains(int x, int y, byte touch) {
        if (touchedChildren == null) {
            touchedChildren = new Vector();
        }
        touchedChildren.clear();
        if (!visible || !bounds.contains(x, y)) {
            return false;
        }

        if (touch == 0) {
            // A touch of type 0 records the point in Sprite's lastX and lastY.
            lastX = x;
            lastY = y;
        }

        boolean stopTraversal = true;
        // Walks all 20 slots; the null test in the inner loop condition skips empty segments
        // rather than stopping.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; segments[i] != null && j < segments[i].items.length; j++) {
                if (segments[i].items[j] == null) {
                    continue;
                }
                if (segments[i].items[j].contains(x, y, touch)) {
                    // A sprite hit during a touch of type 2 blocks dragging for this event.
                    if (touch == 2) {
                        stopTraversal = false;
                    }
                    touchedChildren.add(segments[i].items[j]);
                }
            }
        }
        // Moves only past a 5 px threshold on either axis: cursor (100, 100) and touch (108, 103)
        // add 8 to dragX and 3 to dragY.
        if (dragging && stopTraversal && touch == 2 && GameScreen.cursor.x != -1 && GameScreen.cursor.y != -1 &&
                (MathUtil.abs(GameScreen.cursor.x - x) > 5 || MathUtil.abs(GameScreen.cursor.y - y) > 5)) {
            dragX += x - GameScreen.cursor.x;
            dragY += y - GameScreen.cursor.y;
        }
        return true;
    }

    /**
     * Once set, draw and contains apply dragX and dragY; hide zeroes the offsets but leaves
     * dragging on.
     */
    public final void startDrag() {
        dragging = true;
    }

    /**
     * textColor is the outline colour, so this sets outlines to 0 in later draws.
     */
    public final void clearTextColor() {
        textColor = 0;
    }

    /**
     * Style 1 is passed to drawTextStyled for every text run drawn afterwards.
     */
    public final void setTextStyle() {
        textStyle = 1;
    }

    /**
     * Also lets the '!= -1' checks in setText and setTextAt pass; a slot that already exists is
     * updated at once.
     */
    public final void setHighlight() {
        highlightColor = 0xDFFFBD00;
        if (layerId >= 0) {
            AnimationPool.setSlotField(layerId, (byte) 5, highlightColor);
        }
    }

    public final void hide() {
        // Offsets are zeroed only while dragging, so the next placement starts undragged.
        if (dragging) {
            dragX = 0;
            dragY = 0;
        }
        underlined = false;
        visible = false;
        if (layerId != -1) {
            AnimationPool.clearSlot(layerId);
        }
    }

    @Override
    public final void resetColorMatrix() {
        for (int i = 0; i < MapRenderer.colorMatrix.length; i++) {
            if (i == 0 || i == 6 || i == 12 || i == 18) {
                MapRenderer.colorMatrix[i] = 1;
            } else {
                MapRenderer.colorMatrix[i] = 0;
            }
        }
    }

}
