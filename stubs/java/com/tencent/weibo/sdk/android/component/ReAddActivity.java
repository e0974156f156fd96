package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in for the outside microblog SDK's repost page (extras "content", optional "pic_url").
 * The microblog server is not part of this build, so this page stands in for it: a post from an
 * app that holds a token (saved by the authorisation, see Util.saveSharePersistent), with text and
 * with a picture file that exists when one is named, is kept in the app's private "weibo_posts"
 * preferences and the page closes with result 1 (reposted); any other closes with 2 (failed).
 */
public class ReAddActivity extends Activity {

    /** Result code of a repost that went through. */
    private static final int RESULT_POSTED = 1;

    /** Result code of a repost that did not go through. */
    private static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String content = extras == null ? null : extras.getString("content");
        String picture = extras == null ? null : extras.getString("pic_url");
        // Util.saveSharePersistent's store.
        String token = getSharedPreferences("weibo_sdk", Context.MODE_PRIVATE).getString("ACCESS_TOKEN", null);
        if (token == null || content == null || content.length() == 0
                || (picture != null && !new File(picture).isFile())) {
            setResult(RESULT_FAILED);
        } else {
            SharedPreferences posts = getSharedPreferences("weibo_posts", Context.MODE_PRIVATE);
            int n = posts.getInt("count", 0);
            posts.edit().putString("content" + n, content).putString("pic" + n, picture)
                    .putInt("count", n + 1).commit();
            setResult(RESULT_POSTED);
        }
        finish();
    }
}
