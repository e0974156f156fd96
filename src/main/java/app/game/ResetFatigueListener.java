/*
 * Dialog click handler that, for any button, sends GameScreen.payRequest a request with code 1.
 */
package app.game;

import android.content.DialogInterface;

final class ResetFatigueListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
        GameScreen.payRequest.request((byte) 1);
    }
	
	ResetFatigueListener(final GameScreen owner) {
		this.owner = owner;
	}
	
	final GameScreen owner;
}
