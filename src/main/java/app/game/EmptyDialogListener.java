/*
 * Dialog click handler whose onClick does nothing; it only keeps a reference to its GameScreen
 * owner.
 */
package app.game;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
        // 空监听器
	}
	
	EmptyDialogListener(final GameScreen owner) {
		this.owner = owner;
	}
	
	final GameScreen owner;
}
