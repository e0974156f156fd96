/*
 * Shows the toast for ToastHelper.message once posted to the UI thread.
 */
package com.valvotia.ui;

final class ShowRunnable implements Runnable {
    @Override
    public final void run() {
        ToastHelper.showToast(ToastHelper.message);
    }
}
