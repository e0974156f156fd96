package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the outside microblog SDK (its util class): the SDK's config and the token store.
 * Only the members the game calls.
 */
public final class Util {

    private static final String PREFS = "weibo_sdk";

    private static Properties config;

    /**
     * The SDK's settings (APP_KEY, APP_KEY_SEC), read once from the config.properties file that
     * ships beside this class on the class path; empty when the file is missing.
     */
    public static synchronized Properties getConfig() {
        if (config == null) {
            config = new Properties();
            try (InputStream in = Util.class.getResourceAsStream("config.properties")) {
                if (in != null) {
                    config.load(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /** Keeps one value of the share login in the app's private preferences. */
    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
