/*
 * Holds the server's version string, download URL and upgrade type, Parcelable so it can be passed
 * between components, and compares the server version against a process-wide current version.
 * setCurrentVersion must run first; until then sCurrentVersion is null and any non-blank server
 * version counts as new. The Parcel methods carry only the three instance fields, never the static
 * current version.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.apps.ablightning.util.ParcelUtils;

/**
 * The latest version on the server, where to download it and how urgent the upgrade is: 0 for a
 * normal one, 1 suggested, 2 forced.
 */
public class Version implements AblightningType, Parcelable {

    /**
     * The app's own versionName, handed over by the application at start.
     */
    private static String sCurrentVersion;

    private String mVersion;
    private String mUrl;
    private int mUpgradeType;

    public Version() {

    }

    private Version(Parcel in) {
        mVersion = ParcelUtils.readStringFromParcel(in);
        mUrl = ParcelUtils.readStringFromParcel(in);
        mUpgradeType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeStringToParcel(dest, mVersion);
        ParcelUtils.writeStringToParcel(dest, mUrl);
        dest.writeInt(mUpgradeType);
    }

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    public static void setCurrentVersion(String currentVersion) {
        sCurrentVersion = currentVersion;
    }

    /**
     * Compares the dotted numbers part by part, a missing part counting as 0, so "1.2.10" is newer
     * than "1.2.9" and "1.2" equals "1.2.0". No server version means no new version; no current
     * version makes any server version new.
     */
    public boolean hasNewVersion() {
        if (mVersion == null || mVersion.trim().length() == 0) {
            return false;
        }
        if (sCurrentVersion == null) {
            return true;
        }
        // split takes a regex, so the dot must be escaped. Each part must be a plain integer, or
        // Integer.parseInt throws NumberFormatException.
        String[] server = mVersion.trim().split("\\.");
        String[] current = sCurrentVersion.trim().split("\\.");
        // Example: server "1.3" against current "1.2.9". Part 0 is 1 against 1; part 1 gives 3 >
        // 2, so the result is true without looking at part 2.
        for (int i = 0; i < Math.max(server.length, current.length); i++) {
            int s = i < server.length ? Integer.parseInt(server[i]) : 0;
            int c = i < current.length ? Integer.parseInt(current[i]) : 0;
            if (s != c) {
                return s > c;
            }
        }
        // Reached only when every part matched, so an equal version is not reported as new.
        return false;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getUpgradeType() {
        return mUpgradeType;
    }

    public void setUpgradeType(int upgradeType) {
        this.mUpgradeType = upgradeType;
    }

}
