/*
 * Caches the device and subscriber identifiers from TelephonyManager in one lazily created
 * instance; the getters return empty strings until init has run.
 */
package com.draronia.android.apps.ablightning.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {
    private static DeviceUtils mInstance = null;
    private String mIMEI = "";
    private String mIMSI = "";

    private DeviceUtils() {

    }

    public static DeviceUtils get() {
        if (mInstance == null) {
            mInstance = new DeviceUtils();
        }

        return mInstance;
    }

    public String getIMEI() {
        return mIMEI;
    }

    public String getIMSI() {
        return mIMSI;
    }

    /**
     * Both values are read once here, and either may be null when the platform reports none.
     */
    public void init(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mIMEI = tm.getDeviceId();
        mIMSI = tm.getSubscriberId();
    }
}
