package com.tencent.weibo.sdk.android.component.sso;

/**
 * Stand-in for the outside microblog SDK: the token a passed authorisation hands over.
 */
public class WeiboToken {

    public String accessToken;

    public long expiresIn;

    public String openID;
}
