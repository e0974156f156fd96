/*
 * Asks the player for a nickname, logs in or registers on a worker thread, and returns the user id
 * and name to the caller through resultIntent. ButtonClickListener checks the input and starts
 * LoginTask, while all dialog and toast work is posted to handler so it runs on that handler's
 * thread.
 */
package com.valvotia.activity_other;

import app.game.MathUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.valvotia.ui.LoadingDialog;

import java.io.UnsupportedEncodingException;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;
import wp.midlet.MR_HLLTower.MM.R;

/**
 * 玩家信息获取类包括玩家的用户名和所选昵称
 */
public class Activity_GetAccount extends Activity {
    /**
     * Read from the "from" extra; LoginTask maps 0 and 1 to result codes 4 and 5.
     */
    int source = 0;
    Intent resultIntent = new Intent();
    public Activity_GetAccount context;
    Thread worker;
    Runnable loginTask = new LoginTask(this);
    byte[] nicknameBytes;
    byte[] accountBytes;
    /**
     * Written by LoginTask just before showStatus; ToastRunnable reads it when the post runs.
     */
    String statusMessage;
    /**
     * 加载时的进度框
     */
    public LoadingDialog progressDialog;

    public final void showProgressDialog() {
        handler.post(dialogTask);
    }

    /**
     * Created along with the activity, so it is bound to the looper of the thread that constructs
     * it.
     */
    Handler handler = new Handler();
    private Runnable toastTask = new ToastRunnable(this);

    public final void showStatus() {
        handler.post(toastTask);
    }

    public final void dismissProgressDialog() {
        // The login thread's call goes through the handler as well, after the show it posted.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(() -> dismissProgressDialog());
            return;
        }
        // The body runs at most once: the update clears the field, so the next show builds a new
        // dialog.
        for (; (progressDialog != null) && progressDialog.isShowing(); progressDialog = null) {
            progressDialog.dismiss();
        }
    }

    private Runnable dialogTask = new ProgressDialogRunnable(this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        source = intent.getIntExtra("from", 0);
        // Feature 1 hides the title bar and flag 1024 makes the window full screen.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.get_input_account);
        ((Button) findViewById(R.id.button1)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.button2)).setOnClickListener(clickListener);
        context = this;
        String accountId = MathUtil.encode(MR_GL_Activity.instance
            .getMacAddress2());
        try {
            accountBytes = accountId.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener clickListener = new ButtonClickListener(this);
}
