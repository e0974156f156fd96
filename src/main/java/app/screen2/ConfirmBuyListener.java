/*
 * Runs when the purchase dialog for a second-row cell is accepted. It charges 100 gold and marks
 * that cell paid and confirmed, so GachaScreen.update reveals it with a flying effect.
 */
package app.screen2;

import app.game.GameScreen;

import android.content.DialogInterface;

final class ConfirmBuyListener implements DialogInterface.OnClickListener {

	final GachaScreen owner;
	private final SlotState slot;

	ConfirmBuyListener(GachaScreen owner,SlotState slot) {
		this.owner = owner;
		this.slot = slot;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(GameScreen.instance.getGold() >= 100){
			GameScreen.instance.setGold(GameScreen.instance.getGold() - 100);
			slot.paid = true;
			slot.confirmed = true;
		}else{
			GameScreen.logMessage("\u94bb\u77f3\u4e0d\u8db3\uff01");
			// The cell stays in state 3, so it can be tapped again.
			slot.paid = false;
		}
	}

}
