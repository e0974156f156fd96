/*
 * Result receiver with no handler that prints the result code and data of a request to hide the
 * soft input before showing it.
 */
package wp.midlet.MR_HLLTower.ui;

import android.os.Bundle;
import android.os.ResultReceiver;

class MR_LOLTower_Activity$3 extends ResultReceiver
{
    protected MR_LOLTower_Activity$3()
    {
        super(null);
    }

    @Override
    protected void onReceiveResult(int paramInt, Bundle paramBundle)
    {
        System.out.println("Result for hiding softinput (before showing) is '" + paramInt + "' with resultData '" + paramBundle + "'");
    }
}
