package app.game;

/**
 * The game's pay request: sends an order code to the billing service and applies the answer.
 * Codes: 0 hero 1 pack, 1 currency or energy, 2/4/5 packs, 3 equip slot, 6-10 heroes, 13/14 hero
 * offers. A paid order raises GameScreen.rewardShown (code 3) or GameScreen.itemsBought (the
 * others); the screen that asked grants the goods when it sees the flag.
 * The billing service is outside the game: for now the answer is the billing stand-in's, which
 * always answers unpaid.
 */
public final class PayRequest {
    /** The order in progress, -1 when none. */
    public int pendingCode = -1;

    public void request(byte code) {
        pendingCode = code;
        GameScreen.instance.showCountdown = true;
        onResult(code, billingAnswer(code));
    }

    /** The billing stand-in: no payment is ever taken. */
    private boolean billingAnswer(byte code) {
        return false;
    }

    void onResult(byte code, boolean paid) {
        pendingCode = -1;
        GameScreen.instance.showCountdown = false;
        if (!paid) {
            GameScreen.logMessage("支付未完成");
            return;
        }
        if (code == 3) {
            GameScreen.rewardShown = true;
        } else {
            GameScreen.itemsBought = true;
        }
    }
}
