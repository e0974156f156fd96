package app.game;

import app.battle.HeroStats;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TextTable;
import stubs.billing.CarrierBilling;

/**
 * The game's pay request: hands the order of a pay code to the carrier's billing service and
 * applies its answer. Codes: 0 hero 1, 1 diamonds and energy, 2/4/5 packs, 3 an equipment slot,
 * 6-10 heroes 3, 2, 4, 5, 6, 13/14 the hero offers (heroes 3 and 6). Orders and goods are in
 * data/pay.txt. While the tutorial (SettingsStore.values[0] below 3) runs, no order is placed.
 * A paid answer raises GameScreen.rewardShown (code 3) or GameScreen.itemsBought (the hero codes),
 * and the screen that asked grants the goods; the goods of the other codes are granted and saved
 * here.
 */
public final class PayRequest implements CarrierBilling.Listener {
    /** Goods of @goods that are no prop: diamonds (the gold), honour points, energy points. */
    static final int GOODS_GOLD = -1;
    static final int GOODS_HONOUR = -2;
    static final int GOODS_ENERGY = -3;

    /** By pay code: name and price in yuan of the order (data/pay.txt). */
    static String[][] orders;
    /** By pay code: the goods granted here, pairs of goods and count; empty for the screens'. */
    static short[][] goods;

    /** The order waiting for its answer, -1 when none. */
    public int pendingCode = -1;

    public void request(byte code) {
        if (SettingsStore.values[0] < 3) {
            GameScreen.logMessage("教学未完成！！！");
            return;
        }
        if (pendingCode != -1) {
            return;
        }
        if (orders == null) {
            TextTable.readTables("data/pay.txt", PayRequest.class);
        }
        pendingCode = code;
        // The screens draw the pay_wait picture (activeMenu) over themselves until the answer.
        GameScreen.instance.showCountdown = true;
        CarrierBilling.order(code, orders[code][0], Integer.parseInt(orders[code][1]), this);
    }

    @Override
    public void onAnswer(int code, boolean paid) {
        pendingCode = -1;
        GameScreen.instance.showCountdown = false;
        if (!paid) {
            GameScreen.logMessage("支付未完成");
        } else if (code == 3) {
            GameScreen.rewardShown = true;
        } else if (goods[code].length == 0) {
            GameScreen.itemsBought = true;
        } else {
            grant(goods[code]);
        }
    }

    /** Grants goods (pairs of goods and count), shows them and saves. */
    private static void grant(short[] goods) {
        GameScreen game = GameScreen.instance;
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(game.lastLevel);
        StringBuffer text = new StringBuffer("恭喜你获得");
        for (int i = 0; i < goods.length; i += 2) {
            int id = goods[i];
            int count = goods[i + 1];
            if (id == GOODS_GOLD) {
                game.addGold(count);
                text.append(" 钻石x");
            } else if (id == GOODS_HONOUR) {
                hero.addScore(count);
                text.append(" 荣誉点x");
            } else if (id == GOODS_ENERGY) {
                Fatigue energy = GameScreen.dataStore;
                energy.setFatigue(Math.max(energy.getFatigue(), Math.min(energy.maxValue, energy.getFatigue() + count)));
                text.append(" 体力x");
            } else {
                Item item = Item.createFromCategory((byte) 1, (short) id);
                if (item.getType() == 16) {
                    PropManager.addStock(item, count);
                } else {
                    // A stat prop is used at once: the columns the packs' props have, as the
                    // achievement rewards read them (1 attack of the chosen hero, 5 honour, 7 gold).
                    hero.stats[4] += item.stats[1] * count;
                    hero.addScore(item.stats[5] * count);
                    game.addGold(item.stats[7] * count);
                }
                text.append(" ").append(item.getDisplayName()).append("x");
            }
            text.append(count);
        }
        game.saveState();
        PropManager.saveData();
        GameScreen.showMessage(text.toString());
    }
}
