/*
 * Receives Tencent Weibo authorization callbacks for MR_LOLTower_Activity.share. On success it
 * stores the token fields through Util.saveSharePersistent, marks the activity authorized and
 * calls share again with shareContent, so the flow continues to ReAddActivity. A failure shows a
 * toast with its result code. A missing client or a version mismatch opens the SDK's Authorize
 * activity instead.
 */
package wp.midlet.MR_HLLTower.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

final class ShareAuthListener implements OnAuthListener {

    final MR_LOLTower_Activity activity;

    /**
     * Application context passed by share and used for persistent storage; toasts use the activity
     * instead.
     */
    private final Context context;

    ShareAuthListener(MR_LOLTower_Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onAuthFail(int result, String err) {
        Toast.makeText(activity, "发生意外错误 : " + result, 1000).show();
    }

    @Override
    public final void onAuthPassed(String name, WeiboToken token) {
        Toast.makeText(activity, "授权成功", 1000).show();
        Util.saveSharePersistent(context, "ACCESS_TOKEN", token.accessToken);
        Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(token.expiresIn));
        Util.saveSharePersistent(context, "OPEN_ID", token.openID);
        Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
        Util.saveSharePersistent(context,"CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
        // Stored in seconds: 5,500 ms gives "5" after integer division.
        Util.saveSharePersistent(context,"AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000L));

        activity.authorized = true;
        activity.share(activity.shareContent);

    }

    @Override
    public final void onWeiBoNotInstalled() {
        Toast.makeText(activity, "未安装腾讯微博客户端,建议安装", 1000).show();
        Intent i = new Intent(activity, Authorize.class);
        // Started for a result under request code 0, so the activity's onActivityResult receives
        // its result code.
        activity.startActivityForResult(i, 0);
    }

    @Override
    public final void onWeiboVersionMisMatch() {
        Toast.makeText(activity, "腾讯微博客户端版本错误", 1000).show();
        // Started without a result, so onActivityResult is not called for this activity.
        activity.startActivity(new Intent(activity, Authorize.class));
    }
}
