/*
 * Reacts to the exit dialog's confirm button by blocking input and starting the menu's closing
 * sequence with pending action 1, which exits the game once the sliders have moved out.
 */
package app.screen2;

import android.content.DialogInterface;

/**
 * Confirm button of the exit dialog.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final GameMenu owner;

    ConfirmClickListener(final GameMenu menu) {
        super();
        this.owner = menu;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.owner.pendingExit = true;
        this.owner.transitioning = true;
        this.owner.inputEnabled = false;
        this.owner.pendingAction = 1;
    }
}
