/*
 * Shows a loading dialog on MR_GL_Activity at most once. A dialog is created and shown only while
 * the activity's loadingDialog field is null, with the static instance as its context.
 */
package wp.midlet.MR_HLLTower.ui;

import com.valvotia.ui.LoadingDialog;

final class GlDialogRunnable implements Runnable {

    final MR_GL_Activity activity;

    GlDialogRunnable(MR_GL_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.loadingDialog == null) {
            activity.loadingDialog = new LoadingDialog(MR_GL_Activity.instance);
            activity.loadingDialog.show();
        }
    }
}
