/*
 * Result receiver with no handler that prints the result code and data of a request to show the
 * soft input.
 */
package wp.midlet.MR_HLLTower.ui;

import android.os.Bundle;
import android.os.ResultReceiver;

class MR_LOLTower_Activity$4 extends ResultReceiver
{
    protected MR_LOLTower_Activity$4()
    {
        super(null);
    }

    @Override
    protected void onReceiveResult(int paramInt, Bundle paramBundle)
    {
        System.out.println("Result for showing softinput is '" + paramInt + "' with resultData '" + paramBundle + "'");
    }
}
