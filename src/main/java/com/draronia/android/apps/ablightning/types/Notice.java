/*
 * Holds one server notice (id, text, start and end times, and a delay in seconds) and makes it
 * Parcelable. writeToParcel and the private Parcel constructor handle the five fields in one fixed
 * order. Strings and dates go through ParcelUtils so that nulls survive, and the long delay is
 * written as a raw value. CREATOR is the only way back from a Parcel.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.apps.ablightning.util.ParcelUtils;

import java.util.Date;

/**
 * A notice from the server, shown when its alarm fires remainSeconds after it was fetched.
 */
public class Notice implements AblightningType, Parcelable {

    private String mId;
    private String mContent;
    private Date mStartTime;
    private Date mEndTime;
    private long mRemainSeconds;

    public Notice() {

    }

    /**
     * Each read must match writeToParcel field by field; swapping two reads would shift every
     * later value.
     */
    private Notice(Parcel in) {
        mId = ParcelUtils.readStringFromParcel(in);
        mContent = ParcelUtils.readStringFromParcel(in);
        mStartTime = ParcelUtils.readDateFromParcel(in);
        mEndTime = ParcelUtils.readDateFromParcel(in);
        // No flag precedes the long, so a delay that was never set arrives as 0.
        mRemainSeconds = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeStringToParcel(dest, mId);
        ParcelUtils.writeStringToParcel(dest, mContent);
        ParcelUtils.writeDateToParcel(dest, mStartTime);
        ParcelUtils.writeDateToParcel(dest, mEndTime);
        dest.writeLong(mRemainSeconds);
    }

    public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    /**
     * The start and end times have setters only, yet they still travel through the Parcel.
     */
    public void setStartTime(Date startTime) {
        this.mStartTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.mEndTime = endTime;
    }

    /**
     * @return the seconds from fetching until the notice is due, never negative
     */
    public long getRemainSeconds() {
        return mRemainSeconds;
    }

    public void setRemainSeconds(long remainSeconds) {
        this.mRemainSeconds = remainSeconds;
    }

}
