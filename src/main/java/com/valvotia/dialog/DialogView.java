/*
 * Shows one dialog message at a time, and separately a choice screen, through static state shared
 * by every method. initLayout prepares the text, adding a speaker-name prefix when the speaker's
 * flags ask for it. It also reserves a window row in AnimationPool, placed according to
 * dialogType. Each frame, render draws the portrait, panels and text, while drawText reveals the
 * message one character per frame and holds back after three lines. update (on a key press or a
 * timer) or advance then jumps to the end, turns the page, or closes the window; inline signs
 * switch colour, break lines or fire a portrait load through triggerSign. Set messageIndex,
 * speaker, dialogType, portraitIndex and phase before initLayout, and call reset when done.
 */
package com.valvotia.dialog;

import app.game.Assets;
import app.game.GameScreen;
import app.battle.Sprite;
import app.game.Config;
import app.input.Input;
import app.screen.Camera2;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.item.TextTable;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.AnimationPool;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextPanel;

import wp.display.PaintCanvas;

public final class DialogView {
    /**
     * Set by triggerSign when a portrait sign fires and cleared by each page step in advance or
     * update; while it is set, no further sign fires.
     */
    public static boolean pending;
    /**
     * Frames counted in phase 1; once it passes 15 the text steps on by itself and the count
     * restarts at 0.
     */
    public static int tickCount;
    public static int baseOffset;
    public static Animation2 leftPortrait;
    public static Animation2 rightPortrait;
    public static int layoutStep;
    public static PagedPanel screen;
    public static AnimatedSprite background;
    public static TextPanel nameLabel;
    public static Button2 topBar;
    public static Button2 bottomBar;
    /**
     * Choice-screen mode (3 for three or more lines, otherwise 2), set together with optionCount,
     * layoutStep and selectedIndex by setMode.
     */
    public static byte layoutMode;
    public static byte optionCount;
    public static byte selectedIndex;
    /**
     * True once the page is full (third wrap) or the last character has been drawn; it stops
     * drawText revealing more and makes a page step turn the page instead of skipping ahead.
     */
    private static boolean signPending;
    public static Rect2 frame;
    public static AnimatedSprite leftPanel;
    public static AnimatedSprite rightPanel;
    public static AnimatedSprite choicePanel;
    /**
     * 0 steps on a key press, 1 steps on a timer, 2 draws only the text, 3 draws like 0 but update
     * takes no step for it.
     */
    public static short phase;
    public static short padding;
    /**
     * Window style chosen in initLayout: 0 and 2 use atlas frames, 1 a bubble over the speaker,
     * any other value a box centred above y 240.
     */
    public static short dialogType;
    /**
     * Action of the right portrait; a negative value means no portrait is loaded or drawn.
     */
    public static short portraitIndex;
    public static short messageIndex;
    public static short iconIndex;
    public static short soundIndex;
    public static Sprite speaker;
    public static String[] lines;
    public static String title;
    public static byte scriptIndex;
    public static short[] lineFlags;
    /**
     * Row in AnimationPool.slots for the open window, -1 when none; fields 1 to 4 of that row are
     * read as x, y, width and height.
     */
    public static int windowId;
    public static String text;
    /**
     * Index of the first character of the current page; drawText starts from here every frame.
     */
    public static int lastChar;
    /**
     * Exclusive end of the revealed text; it grows by one per drawn frame until a page fills or
     * the text ends.
     */
    public static int textPos;
    /**
     * Triples of (character offset in the bare message, sign type, parameter), scanned by drawText
     * and isWaitingForSign.
     */
    public static short[] signs;
    public static int textColor;
    /**
     * Canvas colour after the last drawn character, copied into textColor on a page turn so a
     * colour sign carries over to the next page.
     */
    public static int savedColor;
    /**
     * Text box as {unused, x, y, width, height}; drawText reads indices 1 to 3.
     */
    public static int[] boxBounds;
    public static int[] titleBounds;
    /**
     * Last number passed to triggerSign, so the same number firing again on a redraw is ignored.
     */
    public static int lastSign;
    /**
     * Length of the name prefix put in front of the message, so sign offsets counted from the bare
     * message still match indices in text.
     */
    public static short prefixLength;
    /**
     * Scratch rectangle reused by render to read atlas frame 0,0 without allocating each frame.
     */
    static Rect2 margin;
    static int[] colors;
    static float[] alphas;
    
    static {
        DialogView.windowId = -1;
        DialogView.lastSign = -1;
        DialogView.prefixLength = 0;
        DialogView.margin = new Rect2(0, 0, 0, 0);
        DialogView.colors = new int[] { 2131039506, 2131039506, 333074 };
        DialogView.alphas = new float[] { 0.0f, 0.8f, 1.0f };
    }
    
    /**
     * Needs messageIndex, speaker, dialogType and portraitIndex set first; the speaker's flags are
     * read before any type branch.
     */
    public static void initLayout() {
        // Per-message state is reset so a prefix or a full page from the previous message does not
        // carry over.
        DialogView.signPending = false;
        DialogView.prefixLength = 0;
        DialogView.text = SettingsStore.texts[DialogView.messageIndex];
        DialogView.signs = SettingsStore.signTables[DialogView.messageIndex];
        if (DialogView.speaker != GameScreen.hero && DialogView.speaker.hasFlagBit(4) && DialogView.speaker.nameIndex >= 0) {
            // Example: a name "Ana" gives "Ana:" in front and prefixLength 4, so a sign at offset
            // 0 fires at index 4.
            final String prefix = String.valueOf(String.valueOf(Assets.characterNames[DialogView.speaker.nameIndex])) + ":" + DialogView.text;
            DialogView.text = prefix;
            DialogView.prefixLength = (short)(Assets.characterNames[DialogView.speaker.nameIndex].length() + 1);
        }
        // This naming rule reads TextTable and is skipped for bubbles; its prefix goes in front of
        // any earlier one and prefixLength takes its own length.
        if (DialogView.speaker != GameScreen.hero && DialogView.speaker.hasFlagBit(16) && DialogView.speaker.flags >= 0 && DialogView.dialogType != 1) {
            final String prefix = String.valueOf(TextTable.names[DialogView.speaker.flags][0]) + ":" + DialogView.text;
            DialogView.text = prefix;
            DialogView.prefixLength = (short)(TextTable.names[DialogView.speaker.flags][0].length() + 1);
        }
        // Nothing is revealed yet; drawText adds one character per frame from here.
        DialogView.lastChar = 0;
        DialogView.textPos = 0;
        DialogView.textColor = 16119760;
        if (DialogView.portraitIndex >= 0) {
            // Slot 1 resolves to spriteIdB, so this can only fill rightPortrait.
            loadPortrait(1);
        }
        // An empty message opening with a portrait sign fires that sign at once and allocates no
        // window here.
        if (isWaitingForSign()) {
            triggerSign(DialogView.signs[2] - 1);
        }
        else if (DialogView.dialogType == 1) {
            int width = 0;
            int height = 0;
            // Speaker positions are 8-bit fixed point, so >> 8 gives pixels; subtracting the
            // camera gives screen x.
            final int startX = (DialogView.speaker.xPos >> 8) - Camera2.camX;
            int startY;
            // Without a display animation the bubble is lifted by 240 pixels, otherwise by the
            // height of the sprite's top cell.
            if (DialogView.speaker.displayAnim == null) {
                startY = 240;
            }
            else {
                startY = Math.abs(DialogView.speaker.displayAnim.cells[1]);
            }
            int startY2 = (DialogView.speaker.yPos >> 8) - startY - Camera2.camY - 8;
            if (GameScreen.textSource != null) {
                // Here height holds the estimated one-line width (characters times row height) and
                // width holds the row height.
                height = DialogView.text.length() * GameScreen.textSource.getRowHeight();
                width = GameScreen.textSource.getRowHeight();
            }
            int width2;
            // Cap the width at 266; longer text gets the fixed height 74 for wrapped lines.
            // Example: row height 20 and 10 characters give 200 by 20, while 20 characters give
            // 400, so 266 by 74.
            if (height < 266) {
                width2 = height;
            }
            else {
                width2 = 266;
            }
            int height2;
            if (height / 266 > 0) {
                height2 = 74;
            }
            else {
                height2 = width;
            }
            final int[] startX2 = { 0, startX, startY2, width2, height2 };
            // Keep the bubble from starting above the screen top.
            if (startX2[2] < 0) {
                startX2[2] = 0;
            }
            DialogView.windowId = AnimationPool.allocSlotAt(startX2[1], startX2[2], startX2[3], startX2[4], 5, AnimationPool.keyE, true, 2);
            // A row in mode 2 (field 13) is repositioned over the speaker in world coordinates;
            // other rows keep the slot position with height 74.
            if (AnimationPool.slots[DialogView.windowId][13] != 2) {
                DialogView.boxBounds = new int[] { 0, AnimationPool.slots[DialogView.windowId][1], AnimationPool.slots[DialogView.windowId][2], startX2[3], 74 };
            }
            else {
                int originX;
                int originY;
                if (DialogView.speaker.displayAnim == null) {
                    // With no sprite, centre in a 400 by 240 area and lift 10 pixels.
                    originY = (240 - AnimationPool.slots[DialogView.windowId][4]) / 2 - 10;
                    originX = (400 - AnimationPool.slots[DialogView.windowId][3]) / 2;
                }
                else {
                    // Put the box 10 pixels above the sprite's top edge, centred on the speaker,
                    // in world coordinates since no camera offset is subtracted.
                    originY = (DialogView.speaker.yPos >> 8) - Math.abs(DialogView.speaker.displayAnim.cells[1] - DialogView.speaker.displayAnim.cells[3]) - AnimationPool.slots[DialogView.windowId][4] - 10;
                    originX = (DialogView.speaker.xPos >> 8) - AnimationPool.slots[DialogView.windowId][3] / 2;
                }
                if (originY < 0) {
                    originY = 0;
                }
                AnimationPool.slots[DialogView.windowId][1] = originX;
                AnimationPool.slots[DialogView.windowId][2] = originY;
                // Pull the box left so its right edge stays at camX + 790.
                if (AnimationPool.slots[DialogView.windowId][1] + AnimationPool.slots[DialogView.windowId][3] > Camera2.camX + 790) {
                    AnimationPool.slots[DialogView.windowId][1] = 790 - AnimationPool.slots[DialogView.windowId][3] + Camera2.camX;
                }
                DialogView.boxBounds = new int[] { 0, AnimationPool.slots[DialogView.windowId][1], AnimationPool.slots[DialogView.windowId][2], startX2[3], 74 };
            }
        }
        else if (DialogView.dialogType == 0) {
            // Animation 130 backs choicePanel below, so it is loaded on demand.
            if (Assets.animations[130] == null) {
                GameScreen.animIds = new int[1];
                GameScreen.animIds[0] = 130;
                Animation.load("animation.bin", GameScreen.animIds, Assets.animations, Assets.animationSlots);
            }
            if (DialogView.frame != null) {
                DialogView.frame = null;
            }
            DialogView.frame = new Rect2(Atlas.getFrameRect(14, 2));
            if (DialogView.leftPanel != null) {
                DialogView.leftPanel = null;
            }
            if (DialogView.rightPanel != null) {
                DialogView.rightPanel = null;
            }
            if (DialogView.choicePanel != null) {
                DialogView.choicePanel = null;
            }
            DialogView.leftPanel = new AnimatedSprite(14, 1);
            DialogView.rightPanel = new AnimatedSprite(14, 4);
            (DialogView.choicePanel = new AnimatedSprite(2, 130, 0)).bounds.setFromArray(Atlas.getFrameRect(14, 3));
            final int startX2 = DialogView.frame.getX();
            final int startY3 = DialogView.frame.getY();
            final int startY4 = DialogView.frame.getWidth();
            final int startY5 = DialogView.frame.getHeight();
            // The window takes the atlas frame's rectangle as is, and boxBounds keeps the same
            // array.
            final int[] boxData = { 0, startX2, startY3, startY4, startY5 };
            DialogView.windowId = AnimationPool.allocSlot(0, 0, boxData[1], boxData[2], boxData[3], boxData[4], AnimationPool.keyE, true, 1);
            AnimationPool.setSlotField(DialogView.windowId, (byte)14, 1);
            DialogView.boxBounds = boxData;
        }
        else if (DialogView.dialogType == 2) {
            if (DialogView.frame != null) {
                DialogView.frame = null;
            }
            // Type 2 uses atlas frame 0,0 and creates only the left panel.
            DialogView.frame = new Rect2(Atlas.getFrameRect(0, 0));
            if (DialogView.leftPanel != null) {
                DialogView.leftPanel = null;
            }
            DialogView.leftPanel = new AnimatedSprite(0, 0);
            final int startX2 = DialogView.frame.getX();
            final int startY3 = DialogView.frame.getY();
            final int startY4 = DialogView.frame.getWidth();
            final int startY5 = DialogView.frame.getHeight();
            final int[] boxData = { 0, startX2, startY3, startY4, startY5 };
            DialogView.windowId = AnimationPool.allocSlot(0, 0, boxData[1], boxData[2], boxData[3], boxData[4], AnimationPool.keyE, true, 0);
            AnimationPool.setSlotField(DialogView.windowId, (byte)14, 1);
            DialogView.boxBounds = boxData;
        }
        else {
            // Centred box with its bottom edge at y 240, width capped at 320 and height 74 once
            // capped. Example: row height 20 and 12 characters give 240 by 20 at x 280, y 220.
            int width = 0;
            int height = 0;
            if (GameScreen.textSource != null) {
                width = DialogView.text.length() * GameScreen.textSource.getRowHeight();
                height = GameScreen.textSource.getRowHeight();
            }
            int len;
            if (width < 320) {
                len = width;
            }
            else {
                len = 320;
            }
            int lines;
            if (width / 320 > 0) {
                lines = 74;
            }
            else {
                lines = height;
            }
            final int startX2 = (800 - len) / 2;
            final int startY3 = 240 - lines;
            final int startY4 = len;
            final int startY5 = lines;
            final int[] boxData = { 0, startX2, startY3, startY4, startY5 };
            DialogView.windowId = AnimationPool.allocSlot(0, 0, boxData[1], boxData[2], boxData[3], boxData[4], AnimationPool.keyE, true, 0);
            DialogView.boxBounds = boxData;
        }
    }
    
    /**
     * Rewinds step and selection to the first entry whenever the mode changes.
     */
    private static void setMode(final byte mode, final byte optionCount) {
        DialogView.layoutMode = mode;
        DialogView.optionCount = optionCount;
        DialogView.layoutStep = 0;
        DialogView.selectedIndex = 0;
    }
    
    /**
     * Maps slots 0 to 3 onto spriteIdA to spriteIdD; only spriteIdA fills leftPortrait and only
     * spriteIdB fills rightPortrait, each just once while null.
     */
    private static void loadPortrait(final int slot) {
        short animId = -1;
        switch (slot) {
            case 0: {
                animId = Assets.spriteIdA;
                break;
            }
            case 1: {
                animId = Assets.spriteIdB;
                break;
            }
            case 2: {
                animId = Assets.spriteIdC;
                break;
            }
            case 3: {
                animId = Assets.spriteIdD;
                break;
            }
        }
        if (animId >= 0) {
        }
        if (DialogView.leftPortrait == null && animId == Assets.spriteIdA) {
            DialogView.leftPortrait = new Animation2(Assets.animations[animId]);
        }
        else if (DialogView.rightPortrait == null && animId == Assets.spriteIdB) {
            DialogView.rightPortrait = new Animation2(Assets.animations[animId]);
        }
    }
    
    /**
     * Draws one frame for the current phase using windowId, boxBounds and text as initLayout left
     * them.
     */
    public static void render(final PaintCanvas canvas) {
        switch (DialogView.phase) {
            case 0:
            case 1:
            case 3: {
                // Nothing is drawn while an empty message waits on its portrait sign.
                if (isWaitingForSign()) {
                    break;
                }
                // The right portrait is never drawn on a bubble; for type 3 it sits 60 pixels up
                // and left of the window.
                if (DialogView.portraitIndex >= 0 && DialogView.rightPortrait != null && DialogView.dialogType != 1) {
                    DialogView.rightPortrait.setAction(DialogView.portraitIndex);
                    if (DialogView.dialogType == 0) {
                        DialogView.margin.setFromArray(Atlas.getFrameRect(0, 0));
                        DialogView.rightPortrait.setPosition(Camera2.camX + DialogView.margin.getX(), Camera2.camY + DialogView.margin.getY());
                    }
                    else if (DialogView.dialogType == 2) {
                        DialogView.margin.setFromArray(Atlas.getFrameRect(0, 0));
                        DialogView.rightPortrait.setPosition(Camera2.camX + DialogView.margin.getX(), Camera2.camY + DialogView.margin.getY());
                    }
                    else if (DialogView.dialogType == 3) {
                        DialogView.rightPortrait.setPosition(Camera2.camX + AnimationPool.slots[DialogView.windowId][1] - 60, Camera2.camY + AnimationPool.slots[DialogView.windowId][2] - 60);
                    }
                    if (DialogView.rightPortrait != null) {
                        DialogView.rightPortrait.setFlag(8);
                        GameScreen.renderPanel(canvas, DialogView.rightPortrait);
                    }
                }
                // Nothing further is drawn until field 8 of the window row reads 1; update waits
                // on the same field before taking a step.
                if (AnimationPool.slots[DialogView.windowId][8] != 1) {
                    break;
                }
                if (AnimationPool.slots[DialogView.windowId][13] == 2) {
                    // Bubble follows the speaker and stays inside the screen
                    DialogView.boxBounds[1] = (DialogView.speaker.xPos >> 8) - AnimationPool.slots[DialogView.windowId][3] / 2 - Camera2.camX;
                    if (DialogView.boxBounds[1] + AnimationPool.slots[DialogView.windowId][3] > 790) {
                        DialogView.boxBounds[1] = 790 - AnimationPool.slots[DialogView.windowId][3];
                    }
                    else if (DialogView.boxBounds[1] < 10) {
                        DialogView.boxBounds[1] = 10;
                    }
                    if (DialogView.speaker.displayAnim == null) {
                        // With no sprite, centre vertically on 480 and lift 10 pixels.
                        DialogView.boxBounds[2] = (480 - AnimationPool.slots[DialogView.windowId][4]) / 2 - Camera2.camY - 10;
                    }
                    else {
                        DialogView.boxBounds[2] = (DialogView.speaker.yPos >> 8) - Math.abs(DialogView.speaker.displayAnim.cells[1] - DialogView.speaker.displayAnim.cells[3]) - AnimationPool.slots[DialogView.windowId][4] - Camera2.camY - 10;
                    }
                    // Text is drawn in screen coordinates; the camera is then added back because
                    // the slot holds world coordinates.
                    drawText(canvas, DialogView.text, DialogView.signs, DialogView.lastChar, DialogView.boxBounds);
                    DialogView.boxBounds[1] += Camera2.camX;
                    DialogView.boxBounds[2] += Camera2.camY;
                    AnimationPool.moveSlot(DialogView.windowId, DialogView.boxBounds[1], DialogView.boxBounds[2]);
                    if (AnimationPool.slots[DialogView.windowId][1] + AnimationPool.slots[DialogView.windowId][3] > Camera2.camX + 790) {
                        AnimationPool.slots[DialogView.windowId][1] = 790 - AnimationPool.slots[DialogView.windowId][3] + Camera2.camX;
                    }
                    else if (AnimationPool.slots[DialogView.windowId][1] < 10) {
                        AnimationPool.slots[DialogView.windowId][1] = 10;
                    }
                    break;
                }
                // Panels belong to the framed types only.
                if (DialogView.dialogType == 0 || DialogView.dialogType == 2) {
                    DialogView.leftPanel.draw(canvas);
                    DialogView.rightPanel.draw(canvas);
                    if (DialogView.signPending) {
                        DialogView.choicePanel.draw(canvas);
                    }
                }
                drawText(canvas, DialogView.text, DialogView.signs, DialogView.lastChar, DialogView.boxBounds);
                break;
            }
            case 2: {
                // Phase 2 draws only the text, with no portrait or panels.
                if (AnimationPool.slots[DialogView.windowId][8] == 1) {
                    drawText(canvas, DialogView.text, DialogView.signs, DialogView.lastChar, DialogView.boxBounds);
                    break;
                }
                break;
            }
        }
    }
    
    // Draws the text from charIndex up to textPos, at most three lines, applying the inline signs
    private static void drawText(final PaintCanvas canvas, final String text, final short[] signs, int charIndex, final int[] box) {
        int drawX = box[1];
        int drawY = box[2];
        canvas.setColor(DialogView.textColor);
        canvas.setTextStyle(Config.defaultStyle);
        // Number of wraps on this page.
        int depth = 0;
        for (; charIndex < DialogView.textPos; ++charIndex) {
            boolean newLine = false;
            int si = 0;
            // At most one sign applies per character: the first triple whose offset plus
            // prefixLength equals charIndex, after which the break leaves the scan.
            while (si < signs.length / 3) {
                if (charIndex == signs[si * 3 + 0] + DialogView.prefixLength) {
                    switch (signs[si * 3 + 1]) {
                        case 0: {
                            newLine = true;
                            break;
                        }
                        case 1: {
                            // triggerSign ignores a number it has already seen, so redrawing each
                            // frame fires the sign once.
                            triggerSign(signs[si * 3 + 2] - 1);
                            break;
                        }
                        case 3: {
                            // Type 3 returns to colour 0, while type 2 switches to the colour
                            // given by its parameter.
                            canvas.setColor(Config.colorOf(0));
                            canvas.setAlpha(Config.alphaOf(0));
                            break;
                        }
                        case 2: {
                            final short sign = signs[si * 3 + 2];
                            canvas.setColor(Config.colorOf(sign));
                            if (GameScreen.textSource != null) {
                                GameScreen.textSource.setColor(Config.colorOf(sign));
                            }
                            canvas.setAlpha(Config.alphaOf(sign));
                            break;
                        }
                        default: {
                            ++si;
                            System.out.println("matchDialogSign():no match the dialog text sign = " + signs[si]);
                            break;
                        }
                    }
                    break;
                }
                ++si;
            }
            final char ch = text.charAt(charIndex);
            // Keep the colour in effect so a page turn can start the next page with it.
            DialogView.savedColor = canvas.getColor();
            if (GameScreen.textSource != null) {
                // Wrap on a newline sign or when the glyph would cross the right edge, x plus
                // width.
                if (newLine || GameScreen.textSource.getCharWidth(String.valueOf(ch), 0) + drawX > box[1] + box[3]) {
                    ++depth;
                    drawX = box[1];
                    drawY += GameScreen.textSource.getRowHeight() + 2;
                    // The third wrap ends the page: this character is held back and becomes the
                    // first one of the next page.
                    if (depth >= 3) {
                        DialogView.textPos = charIndex;
                        DialogView.signPending = true;
                        continue;
                    }
                }
                GameScreen.textSource.drawOutlined(canvas, String.valueOf(ch), drawX, drawY, DialogView.savedColor);
                drawX += GameScreen.textSource.getCharWidth(String.valueOf(ch), 0);
            }
            else {
                // Without textSource the canvas font is used; lines start 4 pixels in and step by
                // Config.lineHeight.
                if (newLine || canvas.getTextStyle().getCharWidth(ch) + drawX > box[1] + box[3]) {
                    ++depth;
                    drawX = box[1] + 4;
                    drawY += Config.lineHeight;
                    if (depth >= 3) {
                        DialogView.textPos = charIndex;
                        DialogView.signPending = true;
                        continue;
                    }
                }
                // Outline around the glyph, then the glyph itself
                canvas.setColor(5582096);
                canvas.drawChar(ch, drawX + 1, drawY);
                canvas.drawChar(ch, drawX - 1, drawY);
                canvas.drawChar(ch, drawX, drawY + 1);
                canvas.drawChar(ch, drawX, drawY - 1);
                canvas.setColor(DialogView.savedColor);
                canvas.drawChar(ch, drawX, drawY);
                drawX += canvas.getTextStyle().getCharWidth(ch);
            }
            // The last character marks the text complete, and signPending keeps textPos from
            // growing past the end.
            if (charIndex == text.length() - 1) {
                DialogView.textPos = text.length();
                DialogView.signPending = true;
            }
        }
        DialogView.savedColor = canvas.getColor();
        // Reveal one more character next frame unless the page or the text is done.
        if (!DialogView.signPending) {
            ++DialogView.textPos;
        }
    }
    
    /**
     * windowId -1 means no window; leftPortrait, pending and the choice-screen objects are left as
     * they are.
     */
    public static void reset() {
        DialogView.windowId = -1;
        DialogView.text = null;
        DialogView.signs = null;
        DialogView.boxBounds = null;
        DialogView.rightPortrait = null;
        DialogView.frame = null;
        DialogView.leftPanel = null;
        DialogView.rightPanel = null;
        DialogView.choicePanel = null;
    }
    
    /**
     * Loads the left portrait and sets pending until the next page step, only while none is
     * pending and the number differs from the last one.
     */
    private static void triggerSign(final int sign) {
        if (!DialogView.pending && DialogView.lastSign != sign) {
            DialogView.lastSign = sign;
            loadPortrait(0);
            DialogView.pending = true;
        }
    }
    
    public static void drawScreen(final PaintCanvas canvas) {
        DialogView.screen.draw(canvas);
    }
    
    /**
     * Takes the same step as a key press in update. It returns true and closes the window when all
     * text is shown; otherwise it jumps to the end while text is still being revealed, or turns a
     * full page. Example: a page held at 37 gives lastChar 37 and textPos 38, with the saved
     * colour restored.
     */
    public static boolean advance() {
        boolean result = false;
        DialogView.pending = false;
        if (DialogView.textPos == DialogView.text.length()) {
            AnimationPool.clearSlot(DialogView.windowId);
            result = true;
        }
        else if (!DialogView.signPending) {
            DialogView.textPos = DialogView.text.length();
        }
        else {
            DialogView.lastChar = DialogView.textPos;
            ++DialogView.textPos;
            DialogView.signPending = false;
            DialogView.textColor = DialogView.savedColor;
        }
        return result;
    }
    
    /**
     * Returns true when the dialog has closed, or, while waiting on a portrait sign, whenever
     * leftPortrait is null; other phases always return false.
     */
    public static boolean update() {
        switch (DialogView.phase) {
            case 0: {
                if (isWaitingForSign()) {
                    return DialogView.leftPortrait == null;
                }
                // A press is taken only once field 8 of the window row is 1.
                if (AnimationPool.slots[DialogView.windowId][8] == 1 && Input.isPressed(16384)) {
                    DialogView.pending = false;
                    if (DialogView.textPos == DialogView.text.length()) {
                        AnimationPool.clearSlot(DialogView.windowId);
                        return true;
                    }
                    if (!DialogView.signPending) {
                        DialogView.textPos = DialogView.text.length();
                    }
                    else {
                        DialogView.lastChar = DialogView.textPos;
                        ++DialogView.textPos;
                        DialogView.signPending = false;
                        DialogView.textColor = DialogView.savedColor;
                    }
                    // Clear input so the same press is not read again next frame.
                    Input.clear();
                    break;
                }
                break;
            }
            case 1: {
                if (isWaitingForSign()) {
                    return DialogView.leftPortrait == null;
                }
                ++DialogView.tickCount;
                // With the window ready, a step is taken once tickCount exceeds 15, so on every
                // 16th frame, and the count restarts.
                if (AnimationPool.slots[DialogView.windowId][8] == 1 && DialogView.tickCount > 15) {
                    DialogView.pending = false;
                    DialogView.tickCount = 0;
                    if (DialogView.textPos == DialogView.text.length()) {
                        AnimationPool.clearSlot(DialogView.windowId);
                        return true;
                    }
                    if (!DialogView.signPending) {
                        DialogView.textPos = DialogView.text.length();
                        break;
                    }
                    DialogView.lastChar = DialogView.textPos;
                    ++DialogView.textPos;
                    DialogView.signPending = false;
                    DialogView.textColor = DialogView.savedColor;
                    break;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * The choice screen of script scriptIndex (MenuScreen): atlas page 14 element 5 its panel, 6 the
     * title, 7 and 8 the two bars, labelled with the script's first two lines.
     */
    public static void start() {
        DialogView.title = Assets.titles[DialogView.scriptIndex];
        DialogView.lineFlags = Assets.lineFlagTable[DialogView.scriptIndex];
        DialogView.lines = Assets.lineTable[DialogView.scriptIndex];
        DialogView.lastChar = 0;
        // The title is shown whole at once rather than revealed.
        DialogView.textPos = DialogView.title.length();
        if (DialogView.lines.length >= 3) {
            setMode((byte)3, (byte)DialogView.lines.length);
        }
        else {
            setMode((byte)2, (byte)DialogView.lines.length);
        }
        DialogView.boxBounds = new int[] { 0, 200, 120, 400, 62 };
        DialogView.titleBounds = new int[] { 0, 300, 212, 200, 60 };
        Input.clear();
        // The panel, background and bars are released and rebuilt on each call, while nameLabel is
        // created once and reused.
        if (DialogView.screen != null) {
            DialogView.screen.release();
            DialogView.screen = null;
        }
        if (DialogView.screen == null) {
            DialogView.screen = new PagedPanel(0, 0, 800, 480, 1);
        }
        if (DialogView.background != null) {
            DialogView.background.release();
            DialogView.background = null;
        }
        if (DialogView.background == null) {
            DialogView.background = new AnimatedSprite(14, 5);
        }
        if (DialogView.nameLabel == null) {
            DialogView.nameLabel = new TextPanel(14, 6);
        }
        DialogView.nameLabel.setPalette(3355443);
        DialogView.nameLabel.setText(DialogView.title);
        if (DialogView.topBar != null) {
            DialogView.topBar.release();
            DialogView.topBar = null;
        }
        DialogView.topBar = new Button2(14, 7);
        // lines needs at least two entries, one for each bar.
        DialogView.topBar.label = DialogView.lines[0];
        if (DialogView.bottomBar != null) {
            DialogView.bottomBar.release();
            DialogView.bottomBar = null;
        }
        DialogView.bottomBar = new Button2(14, 8);
        DialogView.bottomBar.label = DialogView.lines[1];
        DialogView.screen.addChild(DialogView.background);
        DialogView.screen.addChild(DialogView.nameLabel);
        DialogView.screen.addChild(DialogView.topBar);
        DialogView.screen.addChild(DialogView.bottomBar);
        DialogView.screen.animateTo((short)0, (short) - 480, (short)800, (short)480, 5);
    }
    
    public static void stop() {
        Input.clear();
        // Clears every AnimationPool slot, not only this window's.
        AnimationPool.clearAll();
    }
    
    public static boolean isBusy() {
        return false;
    }
    
    // An empty message whose first sign is a portrait trigger
    private static boolean isWaitingForSign() {
        // text must be set; signs[1] is the type of the first triple, and 1 is the portrait sign.
        return DialogView.signs != null && DialogView.signs.length > 0 && DialogView.signs[1] == 1 && DialogView.text.length() <= 0;
    }
}
