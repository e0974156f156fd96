/*
 * Dialog handler for buying a slot for 100 gold, whichever button index it receives. With enough
 * gold it deducts 100, marks the slot selected and confirmed, and sets the owner's purchaseOpen.
 * Otherwise it shows the buy prompt and clears selected.
 */
package app.screen2;

import app.game.GameScreen;

import android.content.DialogInterface;

final class PurchaseListener implements DialogInterface.OnClickListener {
	
	final RankScreen owner;
	   private final ItemSlot item;


	      PurchaseListener(RankScreen owner, ItemSlot item) {
	      this.owner = owner;
	      this.item = item;

	   }

	   @Override
	   public final void onClick(DialogInterface dialog, int which) {
	      if(GameScreen.instance.getGold() >= 100) {
	         GameScreen.instance.setGold(GameScreen.instance.getGold() - 100);
	         this.item.selected = true;
	         this.item.confirmed = true;
	         this.owner.purchaseOpen = true;
	      } else {
	         GameScreen.instance.showBuyConfirm();
	         this.item.selected = false;
	      }

	   }
}
