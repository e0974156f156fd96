/*
 * Shows owner.statusMessage as a long toast, reading the message when the post runs rather than
 * when it was queued.
 */
package com.valvotia.activity_other;

import android.widget.Toast;

/**
 * 吐司对话框
 */
final class ToastRunnable implements Runnable {
    final Activity_GetAccount owner;

    ToastRunnable(Activity_GetAccount owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.context, owner.statusMessage, Toast.LENGTH_LONG).show();
    }
}
