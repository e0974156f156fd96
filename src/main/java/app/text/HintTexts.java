package app.text;

/**
 * Captions of the two soft keys, left and right, that a prompt shows in the bottom corners.
 */
public final class HintTexts {
    public static final String[] labels = {"是", "否"};
}
