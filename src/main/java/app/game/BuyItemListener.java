package app.game;

import android.content.DialogInterface;

import com.valvotia.dialog.SettingsStore;

/**
 * Type 6 pages cost price + level * 50, so price 100 at level 2 costs 200. Not enough gold calls
 * showBuyConfirm, and zero fatigue calls openSellMenu.
 */
final class BuyItemListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
        if (GameMain.configPage.type == 6) {
            if (owner.getGold() >= (GameMain.configPage.price + GameMain.configPage.level * 50)) {
                if (GameMain.dataStore.getFatigue() > 0) {
                	GameMain.instance.setGold(GameMain.instance.getGold() - GameMain.configPage.price - GameMain.configPage.level * 50);
                    // Type 6 spends fatigue only outside boss mode and once SettingsStore.n[0] is
                    // at least 3; other types only need to be outside boss mode.
                    if (!GameMain.bossMode && SettingsStore.n[0] >= 3) {
                        GameMain.dataStore.addFatigue(-1);
                    }
                    SettingsStore.n[1] = (short) GameMain.configPage.id;
                } else {
                    owner.openSellMenu();
                }
            } else {
                owner.showBuyConfirm();
            }
        } else if (owner.getGold() >= GameMain.configPage.price) {
            if (GameMain.dataStore.getFatigue() > 0) {
                if (!GameMain.bossMode) {
                    GameMain.dataStore.addFatigue(-1);
                }
                GameMain.instance.setGold(GameMain.instance.getGold() - GameMain.configPage.price);
                SettingsStore.n[1] = (short) GameMain.configPage.id;
            } else {
                owner.openSellMenu();
            }
        } else {
            owner.showBuyConfirm();
        }
    }
	
	BuyItemListener(GameMain owner) {
		this.owner = owner;
	}
	
	final GameMain owner;
}
