package com.valvotia.ui;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/**
 * Runs on the Background thread and only posts showTask to the activity handler.
 */
final class PostRunnable implements Runnable {
    @Override
    public final void run() {
        MR_GL_Activity.instance.handler.post(ToastHelper.showTask);
    }
}
