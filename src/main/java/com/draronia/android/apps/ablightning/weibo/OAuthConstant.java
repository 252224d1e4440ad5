/*
 * Lazily created, process-wide holder that carries the objects of an OAuth binding between the
 * screens that perform its steps. A binding starts with getNewWeibo or getNewTencentWeibo, which
 * replaces the stored instance. The request token is stored before authorization and the access
 * token after it, and getToken and getTokenSecret read from that access token.
 */
package com.draronia.android.apps.ablightning.weibo;

import weibo4andriod.Weibo;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

/**
 * Keeps the state of the weibo binding in progress across its steps: the Sina and Tencent Weibo
 * instances, the request token and the access token.
 */
public class OAuthConstant {

    private static OAuthConstant sInstance = null;

    private Weibo mWeibo;
    private Weibo mTencentWeibo;
    private RequestToken mRequestToken;
    private AccessToken mAccessToken;

    private OAuthConstant() {

    }

    /**
     * Synchronized so that two threads calling it at the same time for the first time still share
     * one instance.
     */
    public static synchronized OAuthConstant getInstance() {
        if (sInstance == null) {
            sInstance = new OAuthConstant();
        }
        return sInstance;
    }

    /**
     * Starts a Sina binding with a fresh instance, which getWeibo() then returns.
     */
    public Weibo getNewWeibo() {
        mWeibo = new Weibo();
        return mWeibo;
    }

    public Weibo getWeibo() {
        return mWeibo;
    }

    /**
     * Starts a Tencent binding with a fresh instance, which getTencentWeibo() then returns.
     */
    public Weibo getNewTencentWeibo() {
        mTencentWeibo = new Weibo();
        return mTencentWeibo;
    }

    public Weibo getTencentWeibo() {
        return mTencentWeibo;
    }

    public RequestToken getRequestToken() {
        return mRequestToken;
    }

    public void setRequestToken(RequestToken requestToken) {
        this.mRequestToken = requestToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * Valid only after setAccessToken; with no access token stored, this throws
     * NullPointerException.
     */
    public String getToken() {
        return mAccessToken.getToken();
    }

    public String getTokenSecret() {
        return mAccessToken.getTokenSecret();
    }
}
