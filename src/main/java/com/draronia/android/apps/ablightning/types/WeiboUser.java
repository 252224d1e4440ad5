/*
 * Bean for a bound weibo account: the access token and its secret, the numeric user id, the login
 * name and the screen name. The user id and user name have setters only, so only the token pair
 * and the screen name can be read back.
 */
package com.draronia.android.apps.ablightning.types;

/**
 * A weibo account bound through OAuth: its access token pair and names.
 */
public class WeiboUser implements AblightningType {

    private String mAccessToken;
    private String mAccessTokenSecret;
    private long mUserId;
    private String mUserName;
    private String mUserScreenName;

    public WeiboUser() {

    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.mAccessTokenSecret = accessTokenSecret;
    }

    public void setUserId(long userId) {
        this.mUserId = userId;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getUserScreenName() {
        return mUserScreenName;
    }

    public void setUserScreenName(String userScreenName) {
        this.mUserScreenName = userScreenName;
    }

}
