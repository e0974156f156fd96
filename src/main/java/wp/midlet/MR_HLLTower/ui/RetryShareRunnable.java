/*
 * Posted on the activity's handler after result code 3; calls share with the stored shareContent.
 */
package wp.midlet.MR_HLLTower.ui;

final class RetryShareRunnable implements Runnable {

    final MR_LOLTower_Activity activity;

    RetryShareRunnable(MR_LOLTower_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.share(activity.shareContent);
    }
}
