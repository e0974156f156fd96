/*
 * Draws an array of animated buttons and keeps at most one selected, with loop mode 1 on it and 0
 * on the rest. contains selects whichever button is under the touch, and every method copes with a
 * null array.
 */
package com.valvotia.ui;

import wp.display.PaintCanvas;

public final class ButtonGroup extends Sprite
{
    AnimatedSprite[] buttons;
    public int selected;

    public final void select(int index)
    {
        if (buttons == null)
        {
            return;
        }
        // Re-selecting the current index or passing one out of range does nothing; selected starts
        // at 0, so select(0) before any other selection changes no loop mode.
        if (this.selected == index || index < 0 || index >= buttons.length)
        {
            return;
        }
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].setLoopMode(0);
        }
        buttons[index].setLoopMode(1);
        selected = index;

    }

    @Override
    public final void draw(PaintCanvas arg1)
    {

        for (int i = 0; buttons != null&&i < buttons.length; i++)
        {
            buttons[i].draw(arg1);
        }

    }

    @Override
    public final boolean contains(int x, int y, byte b)
    {
        // The group's vertical span is checked first; after that the first button whose own bounds
        // hold the point is selected and the touch counts as handled.
        if(y<this.bounds.y || y>this.bounds.bottom)return false;

        for (int i = 0; buttons != null&&i < buttons.length; i++)
        {
            if(buttons[i].bounds.contains(x,y))
            {
                select(i);
                return true;
            }
        }

        return false;
    }
}
