/*
 * Dialog click listener whose onClick does nothing; it only stores the GameMenu passed to its
 * constructor.
 */
package app.screen2;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final GameMenu owner;

    ClickDismissListener(GameMenu owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // no action - just dismisses the prompt
    }
}
