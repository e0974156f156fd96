package com.valvotia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/**
 * Wraps an AlertDialog.Builder created on MR_GL_Activity.instance, so that instance must exist
 * before construction.
 */
public final class DialogHelper
{
    AlertDialog.Builder builder = null;

    public DialogHelper()
    {
        builder = new AlertDialog.Builder(MR_GL_Activity.instance);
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
     * type 0 is positive, 1 negative, 2 neutral; any other value adds nothing. Repeating a type
     * replaces that button.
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
