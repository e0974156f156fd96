package com.valvotia.ui;

import android.app.Activity;

import wp.display.view.GameView;

/**
 * Runs on the Background thread and only posts showTask to the UI thread of the activity that
 * runs the game.
 */
final class PostRunnable implements Runnable {
    @Override
    public final void run() {
        ((Activity) GameView.context).runOnUiThread(ToastHelper.showTask);
    }
}
