/*
 * Follows phone call state to pause and resume the GL game activity. The idle state calls
 * MR_GL_Activity.instance.onResume() and ringing calls onPause() directly; off-hook is only
 * logged. MR_GL_Activity registers this listener in onCreate after setting instance.
 */
package wp.midlet.MR_HLLTower.ui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class CallStateListener extends PhoneStateListener {

    @Override
    public final void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            Log.e("IDLE", phoneNumber);
            MR_GL_Activity.instance.onResume();
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.e("OFFHOOK", phoneNumber);
        } else if (state == TelephonyManager.CALL_STATE_RINGING){

            MR_GL_Activity.instance.onPause();
        }
        super.onCallStateChanged(state, phoneNumber);
    }

}
