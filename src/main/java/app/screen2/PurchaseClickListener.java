/*
 * Confirms a purchase for one TileCell. The price is parsed from the cell's right label. When gold
 * covers it, the gold is reduced, the left label's number is added as score to the hero at
 * EquipScreen.heroIndex, and the owner's gold label and stats refresh; otherwise GameScreen shows
 * its buy prompt.
 */
package app.screen2;

import app.battle.HeroStats;
import app.game.GameScreen;

import android.content.DialogInterface;

final class PurchaseClickListener implements DialogInterface.OnClickListener {
	   PurchaseClickListener(EquipScreen equipScreen, TileCell cell) {
		  owner=equipScreen;
		  slot=cell;
	  }
	   
	 private final TileCell slot;
	 final EquipScreen owner;

	  @Override
	  public final void onClick(DialogInterface dialog, int which)
	  {
		  int price=Integer.parseInt(slot.rightEdge.text);
		  if (GameScreen.instance.getGold() >= price ) {
			  GameScreen.instance.setGold(GameScreen.instance.getGold() - price);
			  ((HeroStats) GameScreen.heroTable.get(EquipScreen.heroIndex)).addScore(Integer.parseInt(slot.leftEdge.text));
			  owner.countLabel.text = ""+GameScreen.instance.getGold();
			
			owner.refreshStats();
      } else {
      	GameScreen.instance.showBuyConfirm();
      }
	  }
	}
