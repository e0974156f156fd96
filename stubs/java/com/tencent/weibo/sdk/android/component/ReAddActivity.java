package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the outside microblog SDK's repost page (extras "content", optional "pic_url").
 * The post would go to the microblog server, which this build doesn't have, so the page closes
 * with the SDK's "failed" result.
 */
public class ReAddActivity extends Activity {

    /** Result code of a repost that did not go through (1 is a successful one). */
    public static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_FAILED);
        finish();
    }
}
