/*
 * Dialog button listener that keeps a RankScreen reference; onClick does nothing.
 */
package app.screen2;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	
	final RankScreen owner;
	
	DismissListener(RankScreen owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
	
}
