/*
 * Dialog click handler with an empty onClick; it only stores its GameScreen owner.
 */
package app.game;

import android.content.DialogInterface;

final class EmptyDialogListenerC implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
    }

	EmptyDialogListenerC(final GameScreen owner) {
		this.owner = owner;
	}
	
	final GameScreen owner;
}
