/*
 * Runs the login flow off the UI thread: connect, handshake, try to log in with the nickname and
 * account bytes, and register when the login reports an error. Each failure sets statusMessage,
 * posts a toast, dismisses the progress dialog and ends the session. Success stores the uid and
 * nickname in resultIntent and finishes the activity.
 */
package com.valvotia.activity_other;

import app.game.AccountData;

import android.widget.EditText;

import dallaTo.LoginResult;
import dallaTo.SDKSessionLogin;

import wp.midlet.MR_HLLTower.MM.R;

/**
 * 执行登陆操作的线程
 */
final class LoginTask implements Runnable {
    LoginTask(Activity_GetAccount owner) {
        this.owner = owner;
    }

    final Activity_GetAccount owner;

    @Override
    public final void run() {
        // Stays 0 unless the login returns a result or registration runs.
        int uid = 0;
        owner.statusMessage = "";
        SDKSessionLogin sessionLogin = new SDKSessionLogin();
        sessionLogin.connectLoginServer(AccountData.serverHost.getBytes());
        if (sessionLogin.isBad()) {
            // 错误
            owner.statusMessage = "连接服务器失败";
            owner.showStatus();
            sessionLogin.printErrorMessage();
            owner.dismissProgressDialog();
            sessionLogin.exitSession();
            return;
        }
        sessionLogin.startHandShake("dev".getBytes(), "os".getBytes());
        if (sessionLogin.isBad()) {
            // 错误
            owner.statusMessage = "连接服务器失败";
            owner.showStatus();
            sessionLogin.printErrorMessage();
            owner.dismissProgressDialog();
            sessionLogin.exitSession();
            return;
        }
        LoginResult loginResult = sessionLogin.loginAccount(
            owner.nicknameBytes, owner.accountBytes);
        if (loginResult != null) {
            uid = (Integer) loginResult.code;
        }
        if (sessionLogin.isBad()) {
            // 登陆失败，注册用户
            sessionLogin.clearError();
            // A result of -1 counts as failure below even when the error flag is clear.
            uid = sessionLogin.registerUser(owner.nicknameBytes,
                owner.accountBytes);
            // 如果错误则退出
            if (sessionLogin.isBad() || uid == -1) {
                // 提示昵称已经存在或者不符合要求
                owner.statusMessage = "注册昵称失败,昵称已存在或不合法,请更换昵称再次尝试";
                owner.showStatus();
                sessionLogin.printErrorMessage();
                owner.dismissProgressDialog();
                sessionLogin.exitSession();
                return;
            }
        }
        // 正常登陆，关闭登录界面

        sessionLogin.exitSession();
        owner.dismissProgressDialog();
        owner.resultIntent.putExtra("userID", uid);
        EditText editText = (EditText) owner
            .findViewById(R.id.editText1);
        // The name sent back is read from the text field again, not decoded from nicknameBytes.
        owner.resultIntent.putExtra("userName",
            editText.getText().toString());
        // A source other than 0 or 1 finishes without calling setResult.
        switch (owner.source) {
            case 0:
                owner.setResult(4, owner.resultIntent);
                break;
            case 1:
                owner.setResult(5, owner.resultIntent);
                break;
            default:
                break;
        }
        owner.finish();
        owner.overridePendingTransition(R.anim.quit, R.anim.quit);
    }
}
