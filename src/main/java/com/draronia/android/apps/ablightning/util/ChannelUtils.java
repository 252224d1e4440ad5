/*
 * Holds the app's channel settings in one lazily created instance. init seeds the source with the
 * caller's default, then overrides fields from a JSON asset whose "channel" object may set any of
 * the known keys; absent keys keep the field initialisers. When customize ends up true, a splash
 * bitmap is also decoded from a second asset. The getters only read these fields, so they return
 * defaults until init has run.
 */
package com.draronia.android.apps.ablightning.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.json.JSONObject;

public class ChannelUtils {
    private static final String CHANNEL_FILE_NAME = "channel";
    private static final String CHANNEL_SPLASH_NAME = "splash";
    private static ChannelUtils mInstance = null;
    private int mSource = 0;
    private String mName = "";
    private boolean mCustomize = false;
    private int mSplashScreenDuration = 2000;
    private String mAboutName = "腾讯应用中心";
    private String mAboutLink = "http://app.qq.com/g/s?aid=index&g_f=990220";
    private boolean mUseSpecialPlatform = false;
    private String mSpecialPlatform = "tencent";
    private Bitmap mSplashScreen = null;

    private ChannelUtils() {

    }

    public static ChannelUtils get() {
        if (mInstance == null) {
            mInstance = new ChannelUtils();
        }

        return mInstance;
    }

    /**
     * Any failure (missing asset, bad JSON, a value of the wrong type) is swallowed, and fields
     * assigned before the failure keep their new values, so a file with one bad key still applies
     * the keys read before it.
     */
    public void init(Context context, int defaultValue) {
        // Set before reading so the caller's default holds when the asset or its "source" key is
        // absent.
        mSource = defaultValue;
        AssetManager am = context.getAssets();

        try {
            InputStream is = am.open(CHANNEL_FILE_NAME);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Example: {"channel":{"source":3,"customize":true}} sets the source to 3, enables
            // customize and so triggers loading the splash asset below.
            String text = new String(buffer, "utf8");
            JSONObject root = new JSONObject(text);
            if (root.has("channel")) {
                JSONObject channel = root.getJSONObject("channel");
                if (channel == null) {
                    return;
                }
                if (channel.has("name")) {
                    mName = channel.getString("name");
                }
                if (channel.has("source")) {
                    mSource = channel.getInt("source");
                }
                if (channel.has("customize")) {
                    mCustomize = channel.getBoolean("customize");
                }
                if (channel.has("splash_duration")) {
                    mSplashScreenDuration = channel.getInt("splash_duration");
                }
                if (channel.has("about_name")) {
                    mAboutName = channel.getString("about_name");
                }
                if (channel.has("about_link")) {
                    mAboutLink = channel.getString("about_link");
                }
                if (channel.has("use_special_platform")) {
                    mUseSpecialPlatform = channel.getBoolean("use_special_platform");
                }
                if (channel.has("special_platform")) {
                    mSpecialPlatform = channel.getString("special_platform");
                }
            }

            // If the splash asset is missing, the exception is caught here and mSplashScreen stays
            // null while the values read from the channel file are kept.
            if(mCustomize) {
                InputStream bis = am.open(CHANNEL_SPLASH_NAME);
                mSplashScreen = BitmapFactory.decodeStream(bis);
                bis.close();
            }
        } catch (Exception e) {
            // missing or invalid channel asset: keep the defaults
        }
    }

    public int getSource() {
        return mSource;
    }

    public boolean isCustomize() {
        return mCustomize;
    }

    public int getSplashDuration() {
        return mSplashScreenDuration;
    }

    public String getAboutName() {
        return mAboutName;
    }

    public String getAboutLink() {
        return mAboutLink;
    }

    public boolean useSpecialPlatform() {
        // The special platform counts only when customize is also true; use_special_platform on
        // its own has no effect.
        return mCustomize && mUseSpecialPlatform;
    }

    public String getSpecialPlatform() {
        // A fixed prefix is prepended on every call to the configured or default suffix.
        return "ablightning_android_mapabc_" + mSpecialPlatform;
    }

    /**
     * Null unless customize was set and the splash asset decoded.
     */
    public Bitmap getSplashScreen() {
        return mSplashScreen;
    }
}
