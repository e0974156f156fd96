package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.security.SecureRandom;

/**
 * Stand-in for the outside microblog SDK's web authorisation page. The microblog's authorisation
 * server is not part of this build, so this page stands in for it: an app with a usable key in
 * Util's config gets a token made here, kept as the SDK keeps one (Util.saveSharePersistent), and
 * the page closes with result 3 (authorised); without a usable key it closes with
 * RESULT_CANCELED.
 */
public class Authorize extends Activity {

    /** Result code of a granted authorisation. */
    private static final int RESULT_AUTHORIZED = 3;

    /** Seconds a granted token lasts. */
    private static final long EXPIRES_IN = 7 * 24 * 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = Util.getConfig().getProperty("APP_KEY");
        String secret = Util.getConfig().getProperty("APP_KEY_SEC");
        long appKey;
        try {
            appKey = Long.parseLong(key);
        } catch (NumberFormatException e) {
            appKey = 0;
        }
        if (appKey <= 0 || secret == null || secret.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Context context = getApplicationContext();
            Util.saveSharePersistent(context, "ACCESS_TOKEN", randomHex(16));
            Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(EXPIRES_IN));
            Util.saveSharePersistent(context, "OPEN_ID", randomHex(8));
            Util.saveSharePersistent(context, "CLIENT_ID", key);
            Util.saveSharePersistent(context, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000L));
            setResult(RESULT_AUTHORIZED);
        }
        finish();
    }

    private static String randomHex(int bytes) {
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            out.append(String.format("%02x", random.nextInt(256)));
        }
        return out.toString();
    }
}
