/*
 * Builds an Android alert dialog in steps on the game's activity context: set a title, add up to
 * three buttons by type, then show it.
 */
package com.valvotia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import wp.display.view.GameView;

/**
 * Wraps an AlertDialog.Builder created on the activity that runs the game (GameView.context).
 */
public final class DialogHelper
{
    AlertDialog.Builder builder = null;

    public DialogHelper()
    {
        builder = new AlertDialog.Builder(GameView.context);
    }

    public final void show()
    {
        builder.show();
    }

    public final void setTitle(String text)
    {
        if (builder != null)
            builder.setTitle(text);
    }

    /**
     * Type 0 sets the positive button, 1 the negative and 2 the neutral; any other type is
     * ignored, and repeating a type replaces that button.
     */
    public final void addButton(String text, int type, DialogInterface.OnClickListener onClickListener)
    {
        switch (type)
        {
        case 0:
            this.builder.setPositiveButton(text, onClickListener);
            break;
        case 1:
            this.builder.setNegativeButton(text, onClickListener);
            break;
        case 2:
            this.builder.setNeutralButton(text, onClickListener);
            break;
        }
    }
}
