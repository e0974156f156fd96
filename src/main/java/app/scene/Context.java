package app.scene;

import com.valvotia.ui.Sprite;

/**
 * What the screens share while the player handles an item: unitView is the item view last held
 * down (UnitView sets it on a long press), whose card a tooltip describes when it is given no
 * item of its own.
 */
public final class Context {
    public static Sprite unitView;
}
