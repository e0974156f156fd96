package stubs.billing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the phone carrier's billing service, which is outside the game: the real service
 * charges an order to the player's phone bill and answers later. This one takes no payment and
 * answers every order unpaid, a second after it was placed, on the main thread. Only a test's own
 * call to answerPaid makes it answer paid.
 */
public final class CarrierBilling {

    /** Gets the answer to an order. */
    public interface Listener {
        void onAnswer(int code, boolean paid);
    }

    /** How long an order waits for its answer. */
    public static final long ANSWER_DELAY_MS = 1000;

    private static boolean paid;

    private CarrierBilling() {
    }

    /** For tests only: whether the orders placed from now on are answered paid. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /** Places the order code (name, price in yuan); listener gets the answer. */
    public static void order(final int code, String name, int price, final Listener listener) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAnswer(code, answer);
            }
        }, ANSWER_DELAY_MS);
    }
}
