package app.game;

import com.valvotia.font.BitmapFont;

import wp.display.TextStyle;

/**
 * Display and feature constants shared by the screens (app.config.Config is this class).
 */
public final class Config {
    /** Dialog text colours by colour sign; sign 0 is the dialog's plain text colour. */
    private static final int[] TEXT_COLORS = {0xF5F6D0, 0xFF5040, 0xFFD040, 0x50E050, 0x50B0FF, 0xFF80FF, 0xFFFFFF, 0xA0A0A0};

    /** Text style of the canvas font, used when no bitmap font is loaded. */
    public static TextStyle defaultStyle = TextStyle.getDefault();
    /** Line step of the canvas font in the dialog box. */
    public static int lineHeight = 24;
    /** The game's bitmap font; GameScreen sets it once font.bin is loaded. */
    public static BitmapFont font;
    /** The online score board is offered on the result screen. */
    public static boolean enabled = true;
    /** Frames of the boot loader's animation. */
    public static int[] animFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /** Extra downward offset of Rect2's anchor 65 (centre). */
    public static int bottomOffset = 0;

    /** Text colour of a dialog colour sign; unknown signs give the plain colour. */
    public static int colorOf(int sign) {
        return sign >= 0 && sign < TEXT_COLORS.length ? TEXT_COLORS[sign] : TEXT_COLORS[0];
    }

    /** Alpha of a dialog colour sign: every colour is drawn opaque. */
    public static int alphaOf(int sign) {
        return 255;
    }
}
