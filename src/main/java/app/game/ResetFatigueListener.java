package app.game;

import android.content.DialogInterface;

/**
 * Any button sends payment request type 1.
 */
final class ResetFatigueListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
        GameMain.payRequest.request((byte) 1);
    }
	
	ResetFatigueListener(final GameMain owner) {
		this.owner = owner;
	}
	
	final GameMain owner;
}
