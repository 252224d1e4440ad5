/*
 * Pairs a weibo name with a user name and moves them through a Parcel as two strings, written and
 * read in the same order.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.apps.ablightning.util.ParcelUtils;

public class WeiboBinding implements AblightningType, Parcelable {

    private String mWeiboName;    
    private String mUserName;

    public WeiboBinding() {

    }

    /**
     * Reads mWeiboName then mUserName, matching writeToParcel; reversing only one side would swap
     * the two values.
     */
    private WeiboBinding(Parcel in) {
        mWeiboName = ParcelUtils.readStringFromParcel(in);
        mUserName = ParcelUtils.readStringFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelUtils.writeStringToParcel(out, mWeiboName);
        ParcelUtils.writeStringToParcel(out, mUserName);
    }

    public static final Parcelable.Creator<WeiboBinding> CREATOR = new Parcelable.Creator<WeiboBinding>() {
        @Override
        public WeiboBinding createFromParcel(Parcel in) {
            return new WeiboBinding(in);
        }

        @Override
        public WeiboBinding[] newArray(int size) {
            return new WeiboBinding[size];
        }
    };

    /**
     * @return the mWeiboName
     */
    public String getWeiboName() {
        return mWeiboName;
    }

    /**
     * @param weiboName the mWeiboName to set
     */
    private void setWeiboName(String weiboName) {
        // Because this setter is private, other classes can set the weibo name only by
        // unparceling.
        this.mWeiboName = weiboName;
    }

    /**
     * @return the mUserName
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * @param userName the mUserName to set
     */
    public void setUserName(String userName) {
        this.mUserName = userName;
    }

}
