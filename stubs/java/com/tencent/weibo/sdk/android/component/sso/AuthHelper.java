package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

/**
 * Stand-in for the outside microblog SDK's single sign-on. Sign-on runs through the microblog's
 * own client app and server, which this build doesn't have: auth answers through the registered
 * listener, with a failure for an unusable app key and otherwise "client not installed".
 */
public final class AuthHelper {

    private static long appKey;

    private static String appSecret;

    private static OnAuthListener listener;

    public static void register(Context context, long key, String secret, OnAuthListener authListener) {
        appKey = key;
        appSecret = secret;
        listener = authListener;
    }

    public static void auth(Context context, String callbackUrl) {
        OnAuthListener l = listener;
        if (l == null) {
            return;
        }
        if (appKey <= 0 || appSecret == null || appSecret.length() == 0) {
            l.onAuthFail(-1, "no app key");
            return;
        }
        l.onWeiBoNotInstalled();
    }
}
