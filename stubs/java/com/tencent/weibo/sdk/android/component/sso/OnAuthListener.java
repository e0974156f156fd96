package com.tencent.weibo.sdk.android.component.sso;

/**
 * Stand-in for the outside microblog SDK: how AuthHelper.auth answers.
 */
public interface OnAuthListener {

    void onAuthFail(int result, String err);

    void onAuthPassed(String name, WeiboToken token);

    void onWeiBoNotInstalled();

    void onWeiboVersionMisMatch();
}
