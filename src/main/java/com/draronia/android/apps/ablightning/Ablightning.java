/*
 * Application-wide state for the app. onCreate builds the single HttpService and
 * RemoteResourceManager, prepares the caches and starts the network-state service, and other code
 * reaches these through getters on this instance. Account fields, the client id, the share and
 * push switches, the city and the notified notice ids live in the default SharedPreferences, and
 * each setter commits at once. The current location is kept only in memory: updateLocation fills
 * it and reset puts back the default point. The push timings are read through static methods from
 * whatever SharedPreferences the caller passes, so they need no instance.
 */
package com.draronia.android.apps.ablightning;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronia.android.apps.ablightning.cache.Cache;
import com.draronia.android.apps.ablightning.data.Preferences;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.http.HttpService;
import com.draronia.android.apps.ablightning.push.CheckNetworkStateService;
import com.draronia.android.apps.ablightning.resource.DiskCache;
import com.draronia.android.apps.ablightning.resource.RemoteResourceManager;
import com.draronia.android.apps.ablightning.types.AbLocation;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.types.Version;
import com.draronia.android.apps.ablightning.util.ChannelUtils;

import java.io.File;
import java.io.IOException;

/**
 * The application: holds the one HttpService and RemoteResourceManager, and keeps the client id,
 * the account, the settings and the last location in the default SharedPreferences.
 */
public class Ablightning extends Application {

    private static final String TAG = "Ablightning";

    /**
     * Keys in the default SharedPreferences. Renaming one orphans any value already stored under
     * the old key.
     */
    private static final String PREF_CLIENT_ID = "client_id";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_USER_PASSWORD = "user_password";
    private static final String PREF_USER_EMAIL = "user_email";
    private static final String PREF_USER_PHONE = "user_phone";
    private static final String PREF_USER_SINA_WEIBO = "user_sina_weibo";
    private static final String PREF_USER_TENCENT_WEIBO = "user_tencent_weibo";
    private static final String PREF_SHARE_SINA_WEIBO = "share_sina_weibo";
    private static final String PREF_SHARE_TENCENT_WEIBO = "share_tencent_weibo";
    private static final String PREF_PUSH_ON = "push_on";
    private static final String PREF_CITY = "city";
    private static final String PREF_NOTIFIED_NOTICES = "notified_notices";
    private static final String PREF_PUSH_FIRST_POLLING_DELAY = "push_first_polling_delay";
    private static final String PREF_PUSH_POLLING_INTERVAL = "push_polling_interval";
    private static final String PREF_PUSH_RETRY_POLLING_DELAY = "push_retry_polling_delay";

    /** Seconds. */
    private static final int DEFAULT_PUSH_FIRST_POLLING_DELAY = 60;
    /**
     * 30 * 60 gives 1800 seconds between polls, and the retry delay below is 5 * 60, or 300
     * seconds.
     */
    private static final int DEFAULT_PUSH_POLLING_INTERVAL = 30 * 60;
    private static final int DEFAULT_PUSH_RETRY_POLLING_DELAY = 5 * 60;

    /** BootActivity's default point, used until the first fix. */
    private static final int DEFAULT_LATITUDE_E6 = 39988322;
    private static final int DEFAULT_LONGITUDE_E6 = 116321686;

    private SharedPreferences mPrefs;
    private HttpService mHttpService;
    private RemoteResourceManager mRemoteResourceManager;

    /**
     * False until updateLocation runs. While false, the coordinates still hold the default point,
     * so callers check hasLocation before they trust them.
     */
    private boolean mHasLocation = false;
    private int mLatitudeE6 = DEFAULT_LATITUDE_E6;
    private int mLongitudeE6 = DEFAULT_LONGITUDE_E6;
    private String mLocationAddress;

    /**
     * Set by testNetworkOnce so the test runs at most once until reset clears it.
     */
    private boolean mIsNetworkTested = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // mPrefs must be assigned before getClientId runs below, because that method reads it.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Version.setCurrentVersion(getString(R.string.app_version_name));

        mHttpService = new HttpService();
        // The stored client id goes to the HTTP layer so that requests carry it. It may be null
        // before activation.
        mHttpService.setClientId(getClientId());

        // Downloaded resources go in a "resources" folder under the app's cache directory, which
        // DiskCache creates if it is missing.
        mRemoteResourceManager = new RemoteResourceManager(new DiskCache(new File(getCacheDir(),
                "resources")));
        Cache.get().init(this);
        ChannelUtils.get().init(this, 0);

        // Started on every process start.
        startService(new Intent(this, CheckNetworkStateService.class));
    }

    public HttpService getHttpService() {
        return mHttpService;
    }

    public RemoteResourceManager getRemoteResourceManager() {
        return mRemoteResourceManager;
    }

    /**
     * Throws IOException when HttpService reports no connected network, and returns quietly
     * otherwise.
     */
    public void testNetwork() throws AblightningException, IOException {
        if (!mHttpService.testNetwork(this)) {
            throw new IOException("no network");
        }
    }

    public void testNetworkOnce() {
        if (mIsNetworkTested) {
            return;
        }
        // The flag is set before the test runs, so a failure is only logged and is not tried again
        // until reset.
        mIsNetworkTested = true;
        try {
            testNetwork();
        } catch (Exception e) {
            Log.e(TAG, "test network fail. Error: " + e.getMessage());
        }
    }

    /**
     * Forgets the location and the network test, so a new boot starts over.
     */
    public void reset() {
        mHasLocation = false;
        mLatitudeE6 = DEFAULT_LATITUDE_E6;
        mLongitudeE6 = DEFAULT_LONGITUDE_E6;
        mLocationAddress = null;
        mIsNetworkTested = false;
    }

    /**
     * Activated means a non-empty client id is stored. Both null and empty text count as not
     * activated.
     */
    public boolean isActivated() {
        return !TextUtils.isEmpty(getClientId());
    }

    public String getClientId() {
        return mPrefs.getString(PREF_CLIENT_ID, null);
    }

    /**
     * Besides storing the id, this passes it to HttpService so later requests use it without a
     * restart.
     */
    public void setClientId(String clientId) {
        mPrefs.edit().putString(PREF_CLIENT_ID, clientId).commit();
        mHttpService.setClientId(clientId);
    }

    /**
     * Needs both a name and a password. An id or an email alone is not enough.
     */
    public boolean hasAccount() {
        return !TextUtils.isEmpty(getUserName()) && !TextUtils.isEmpty(getUserPassword());
    }

    /**
     * All account fields are written in one commit, so readers never see a mix of two users'
     * values.
     */
    public void login(User user) {
        mPrefs.edit().putString(PREF_USER_ID, user.getId())
                .putString(PREF_USER_NAME, user.getName())
                .putString(PREF_USER_PASSWORD, user.getPassword())
                .putString(PREF_USER_EMAIL, user.getEmail())
                .putString(PREF_USER_PHONE, user.getPhone())
                .putString(PREF_USER_SINA_WEIBO, user.getSinaWeiboAccount())
                .putString(PREF_USER_TENCENT_WEIBO, user.getTencentWeiboAccount()).commit();
    }

    /**
     * Removes the account fields and clears the session, but keeps the client id and the settings,
     * so the device stays activated.
     */
    public void logout() {
        mPrefs.edit().remove(PREF_USER_ID).remove(PREF_USER_NAME).remove(PREF_USER_PASSWORD)
                .remove(PREF_USER_EMAIL).remove(PREF_USER_PHONE).remove(PREF_USER_SINA_WEIBO)
                .remove(PREF_USER_TENCENT_WEIBO).commit();
        mHttpService.setSession(null);
    }

    /**
     * Only the contact details and the linked accounts change. The id, name and password are kept.
     */
    public void updateUser(User user) {
        mPrefs.edit().putString(PREF_USER_EMAIL, user.getEmail())
                .putString(PREF_USER_PHONE, user.getPhone())
                .putString(PREF_USER_SINA_WEIBO, user.getSinaWeiboAccount())
                .putString(PREF_USER_TENCENT_WEIBO, user.getTencentWeiboAccount()).commit();
    }

    public String getUserUid() {
        return mPrefs.getString(PREF_USER_ID, null);
    }

    public String getUserName() {
        return mPrefs.getString(PREF_USER_NAME, null);
    }

    public String getUserPassword() {
        return mPrefs.getString(PREF_USER_PASSWORD, null);
    }

    public void setUserPassword(String password) {
        mPrefs.edit().putString(PREF_USER_PASSWORD, password).commit();
    }

    public String getUserEmail() {
        return mPrefs.getString(PREF_USER_EMAIL, null);
    }

    public void setUserEmail(String email) {
        mPrefs.edit().putString(PREF_USER_EMAIL, email).commit();
    }

    public String getUserPhone() {
        return mPrefs.getString(PREF_USER_PHONE, null);
    }

    public void setUserPhone(String phone) {
        mPrefs.edit().putString(PREF_USER_PHONE, phone).commit();
    }

    public String getUserSinaWeiboAccount() {
        return mPrefs.getString(PREF_USER_SINA_WEIBO, null);
    }

    public void setUserSinaWeiboAccount(String account) {
        mPrefs.edit().putString(PREF_USER_SINA_WEIBO, account).commit();
    }

    public String getUserTencentWeiboAccount() {
        return mPrefs.getString(PREF_USER_TENCENT_WEIBO, null);
    }

    public void setUserTencentWeiboAccount(String account) {
        mPrefs.edit().putString(PREF_USER_TENCENT_WEIBO, account).commit();
    }

    public boolean isShareSinaWeibo() {
        return mPrefs.getBoolean(PREF_SHARE_SINA_WEIBO, false);
    }

    public void setIsShareSinaWeibo(boolean share) {
        mPrefs.edit().putBoolean(PREF_SHARE_SINA_WEIBO, share).commit();
    }

    public boolean isShareTencentWeibo() {
        return mPrefs.getBoolean(PREF_SHARE_TENCENT_WEIBO, false);
    }

    public void setIsShareTencentWeibo(boolean share) {
        mPrefs.edit().putBoolean(PREF_SHARE_TENCENT_WEIBO, share).commit();
    }

    public boolean isPushOn() {
        // Push counts as on until the user turns it off.
        return mPrefs.getBoolean(PREF_PUSH_ON, true);
    }

    public void setIsPushOn(boolean on) {
        mPrefs.edit().putBoolean(PREF_PUSH_ON, on).commit();
    }

    public String getCity() {
        // Falls back to Preferences.getCity() when no city has been stored.
        return mPrefs.getString(PREF_CITY, Preferences.getCity());
    }

    public void setCity(String city) {
        mPrefs.edit().putString(PREF_CITY, city).commit();
    }

    /**
     * The notified notice ids are kept as one comma-separated text.
     */
    public boolean isNoticeNotified(String id) {
        // Wrapping both sides in commas matches whole ids only. With "12,34" stored, id "3"
        // becomes ",3,", which is not in ",12,34,", while "34" matches.
        return ("," + mPrefs.getString(PREF_NOTIFIED_NOTICES, "") + ",").contains("," + id + ",");
    }

    public void addNotifiedNotice(String id) {
        final String ids = mPrefs.getString(PREF_NOTIFIED_NOTICES, "");
        // Appends without a duplicate check. The first id is stored bare, so the list never starts
        // with a comma.
        mPrefs.edit().putString(PREF_NOTIFIED_NOTICES, ids.length() == 0 ? id : ids + "," + id)
                .commit();
    }

    /**
     * Static so that code holding only a SharedPreferences can read the timings. The stored values
     * and the defaults (60, 1800 and 300) are seconds.
     */
    public static int getPushFirstPollingDelay(SharedPreferences prefs) {
        return prefs.getInt(PREF_PUSH_FIRST_POLLING_DELAY, DEFAULT_PUSH_FIRST_POLLING_DELAY);
    }

    public static int getPushPollingInterval(SharedPreferences prefs) {
        return prefs.getInt(PREF_PUSH_POLLING_INTERVAL, DEFAULT_PUSH_POLLING_INTERVAL);
    }

    public static int getPushRetryPollingDelay(SharedPreferences prefs) {
        return prefs.getInt(PREF_PUSH_RETRY_POLLING_DELAY, DEFAULT_PUSH_RETRY_POLLING_DELAY);
    }

    public int getPushPollingDuration() {
        // The same value as getPushPollingInterval, read from this application's preferences.
        return getPushPollingInterval(mPrefs);
    }

    /**
     * Keeps the fix and an address text: the address's first line, else its locality.
     */
    public void updateLocation(AbLocation location) {
        final Address address = location.getAddress();
        // Degrees times one million, rounded: 39.5 becomes 39500000. The location must hold an
        // Address for these reads.
        mLatitudeE6 = (int) Math.round(address.getLatitude() * 1E6);
        mLongitudeE6 = (int) Math.round(address.getLongitude() * 1E6);
        // getMaxAddressLineIndex is -1 when the address has no lines. The locality is used then,
        // and it may itself be null.
        mLocationAddress = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0)
                : address.getLocality();
        // Set last, after every location field has been filled.
        mHasLocation = true;
    }

    public boolean hasLocation() {
        return mHasLocation;
    }

    public int getLocationLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLocationLongitudeE6() {
        return mLongitudeE6;
    }

    public String getLocationAddress() {
        return mLocationAddress;
    }
}
