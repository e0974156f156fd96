package app.game;

import android.content.DialogInterface;

import com.valvotia.dialog.SettingsStore;

/**
 * Type 6 pages (configPage.phase) cost price (configPage.cost) + level * 50, so price 100 at
 * level 2 costs 200. Not enough gold calls showBuyConfirm, and zero fatigue calls openSellMenu.
 */
final class BuyItemListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
        if (GameScreen.configPage.phase == 6) {
            if (owner.getGold() >= (GameScreen.configPage.cost + GameScreen.configPage.level * 50)) {
                if (GameScreen.dataStore.getFatigue() > 0) {
                	GameScreen.instance.setGold(GameScreen.instance.getGold() - GameScreen.configPage.cost - GameScreen.configPage.level * 50);
                    // Type 6 spends fatigue only outside boss mode and once SettingsStore.values[0] is
                    // at least 3; other types only need to be outside boss mode.
                    if (!GameScreen.bossMode && SettingsStore.values[0] >= 3) {
                        GameScreen.dataStore.addFatigue(-1);
                    }
                    SettingsStore.values[1] = (short) GameScreen.configPage.id;
                    owner.enterGate();
                } else {
                    owner.openSellMenu();
                }
            } else {
                owner.showBuyConfirm();
            }
        } else if (owner.getGold() >= GameScreen.configPage.cost) {
            if (GameScreen.dataStore.getFatigue() > 0) {
                if (!GameScreen.bossMode) {
                    GameScreen.dataStore.addFatigue(-1);
                }
                GameScreen.instance.setGold(GameScreen.instance.getGold() - GameScreen.configPage.cost);
                SettingsStore.values[1] = (short) GameScreen.configPage.id;
                owner.enterGate();
            } else {
                owner.openSellMenu();
            }
        } else {
            owner.showBuyConfirm();
        }
    }
	
	BuyItemListener(GameScreen owner) {
		this.owner = owner;
	}
	
	final GameScreen owner;
}
