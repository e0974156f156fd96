/*
 * Handles the two buttons of the account screen: button1 checks the nickname and starts the login
 * thread, and button2 closes the screen with result code 0.
 */
package com.valvotia.activity_other;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;
import wp.midlet.MR_HLLTower.MM.R;

/**
 * 按钮的点击监听器
 */
final class ButtonClickListener implements View.OnClickListener {
    ButtonClickListener(Activity_GetAccount owner) {
        this.owner = owner;
    }

    final Activity_GetAccount owner;

    @Override
    public final void onClick(View view) {
        switch (((Button) view).getId()) {
            case R.id.button1:
                EditText editText = (EditText) owner
                    .findViewById(R.id.editText1);
                String nickname = editText.getText().toString();
                if (nickname == null || nickname.length() <= 0) {
                    Toast.makeText(owner.context, "昵称长度不正确", 0).show();
                    return;
                }
                try {
                    owner.nicknameBytes = nickname.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Length is counted in UTF-8 bytes, so 6 to 30 ASCII characters pass, or 2 to 10
                // characters that take three bytes each.
                if (owner.nicknameBytes.length < 6
                    || owner.nicknameBytes.length > 30) {
                    Toast.makeText(owner.context, "昵称长度不正确", 0).show();
                    return;
                }
                if (!MR_GL_Activity.instance.isNetworkConnected()) {
                    // 未连接
                    Toast.makeText(owner.context,
                        "未连接网络,请确定网络连接后重试!", 0).show();
                    return;
                }
                // The show is posted before the thread starts, and ProgressDialogRunnable only
                // creates a dialog when none exists, so repeated clicks do not stack dialogs.
                owner.showProgressDialog();
                // A finished thread cannot be restarted, so a new Thread wraps the same LoginTask;
                // a thread that is still alive is left running and no second login starts.
                if (owner.worker == null) {
                    owner.worker = new Thread(owner.loginTask);
                } else if (!owner.worker.isAlive()) {
                    owner.worker.interrupt();
                    owner.worker = null;
                    owner.worker = new Thread(owner.loginTask);
                }
                if (!owner.worker.isAlive()) {
                    owner.worker.start();
                }
                break;
            case R.id.button2:
                owner.setResult(0, owner.resultIntent);
                owner.finish();
                // Plays the quit animation for the closing transition.
                owner.overridePendingTransition(R.anim.quit, R.anim.quit);
                break;
        }
    }
}
