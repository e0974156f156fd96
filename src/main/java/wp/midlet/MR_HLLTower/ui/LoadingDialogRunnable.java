/*
 * Shows a loading dialog on MR_LOLTower_Activity at most once. A dialog is created and shown only
 * while the activity's loadingDialog field is null, with the static instance as its context.
 */
package wp.midlet.MR_HLLTower.ui;

import com.valvotia.ui.LoadingDialog;

final class LoadingDialogRunnable implements Runnable {

    final MR_LOLTower_Activity activity;

    LoadingDialogRunnable(MR_LOLTower_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.loadingDialog == null) {
            activity.loadingDialog = new LoadingDialog(MR_LOLTower_Activity.instance);
            activity.loadingDialog.show();
        }
    }
}
