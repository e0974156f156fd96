/*
 * Does nothing when the second button of GachaScreen's purchase dialog is pressed, so the cell
 * stays unpaid.
 */
package app.screen2;

import android.content.DialogInterface;

final class CancelBuyListener implements DialogInterface.OnClickListener {

	final GachaScreen owner;

	CancelBuyListener(GachaScreen owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
