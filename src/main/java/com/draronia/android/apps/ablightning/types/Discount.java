/*
 * Holds one discount offer (text, wall-clock start and end, countdown offsets, purchase limit,
 * coupon flag and an optional Biz) and moves it through a Parcel. The private Parcel constructor
 * and writeToParcel must handle the same fields in the same order. update() refreshes the Biz
 * distance from the application's current location. It then sets mState by comparing the time
 * elapsed since construction against the two countdown offsets.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.util.CoordUtils;
import com.draronia.android.apps.ablightning.util.ParcelUtils;

import java.util.Date;

public class Discount implements AblightningType, Parcelable {

    /**
     * The values update() assigns to mState: EXPIRE once the end offset has passed, COMING before
     * the start offset, and NOW in between.
     */
    public final static int STATE_EXPIRE = 0;
    public final static int STATE_COMING = 2;
    public final static int STATE_NOW = 4;
    private String mId;
    private int mState; // one of STATE_EXPIRE, STATE_COMING, STATE_NOW.
    private String mTitle;

    private String mSubtitle;
    private String mDescription;
    private String mCategory;
    /**
     * Wall-clock bounds kept for callers; update() ignores them and works only from the second
     * offsets.
     */
    private Date mStartTime;
    private Date mEndTime;
    /**
     * Seconds after mRealTimeElapsedAfterBoot at which the offer starts and ends; update()
     * multiplies each by 1000 to compare with elapsed milliseconds.
     */
    private long mStartSecondsLeft;
    private long mEndSecondsLeft;
    /**
     * Baseline in milliseconds since boot, carried through the parcel so an unparceled copy keeps
     * the original countdown starting point.
     */
    private long mRealTimeElapsedAfterBoot;
    private int mLimit;
    private boolean mIsNeedCoupon;
    private Biz mBiz;

    /**
     * Takes the baseline now, so update() measures the seconds-left offsets from construction
     * time, not from when they are set.
     */
    public Discount() {
        mRealTimeElapsedAfterBoot = SystemClock.elapsedRealtime();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other makes every later field misread.
     */
    private Discount(Parcel in) {
        mId = ParcelUtils.readStringFromParcel(in);
        mState = in.readInt();
        mTitle = ParcelUtils.readStringFromParcel(in);
        mSubtitle = ParcelUtils.readStringFromParcel(in);
        mDescription = ParcelUtils.readStringFromParcel(in);
        mCategory = ParcelUtils.readStringFromParcel(in);
        mStartTime = new Date(in.readLong());
        mEndTime = new Date(in.readLong());
        mStartSecondsLeft = in.readLong();
        mEndSecondsLeft = in.readLong();
        mRealTimeElapsedAfterBoot = in.readLong();
        mLimit = in.readInt();
        mIsNeedCoupon = ParcelUtils.readBooleanFromParcel(in);
        // Presence flag from writeToParcel: 1 means a Biz follows; any other value leaves mBiz
        // null.
        int hasBiz = in.readInt();
        if (hasBiz == 1) {
            mBiz = (Biz) in.readParcelable(Biz.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeStringToParcel(dest, mId);
        dest.writeInt(mState);
        ParcelUtils.writeStringToParcel(dest, mTitle);
        ParcelUtils.writeStringToParcel(dest, mSubtitle);
        ParcelUtils.writeStringToParcel(dest, mDescription);
        ParcelUtils.writeStringToParcel(dest, mCategory);
        // getTime() here requires mStartTime and mEndTime to be non-null; the reader rebuilds new
        // Date objects from these millisecond values.
        dest.writeLong(mStartTime.getTime());
        dest.writeLong(mEndTime.getTime());
        dest.writeLong(mStartSecondsLeft);
        dest.writeLong(mEndSecondsLeft);
        dest.writeLong(mRealTimeElapsedAfterBoot);
        dest.writeInt(mLimit);
        ParcelUtils.writeBooleanToParcel(dest, mIsNeedCoupon);

        if (null != mBiz) {
            dest.writeInt(1);
            dest.writeParcelable(mBiz, flags);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Android uses this public static CREATOR to rebuild Discount objects from a Parcel.
     */
    public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel in) {
            return new Discount(in);
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * @return the state
     */
    public int getState() {
        return mState;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.mState = state;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * @return the subtitle
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * @param subtitle the subtitle to set
     */
    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.mCategory = category;
    }

    /**
     * @return the startTime
     */
    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(Date startTime) {
        this.mStartTime = startTime;
    }

    /**
     * @return the endTime
     */
    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Date endTime) {
        this.mEndTime = endTime;
    }

    /**
     * @return the startSecondsLeft
     */
    public long getStartSecondsLeft() {
        return mStartSecondsLeft;
    }

    /**
     * @param startSecondsLeft the startSecondsLeft to set
     */
    public void setStartSecondsLeft(long startSecondsLeft) {
        this.mStartSecondsLeft = startSecondsLeft;
    }

    /**
     * @return the endSecondsLeft
     */
    public long getEndSecondsLeft() {
        return mEndSecondsLeft;
    }

    /**
     * @param endSecondsLeft the endSecondsLeft to set
     */
    public void setEndSecondsLeft(long endSecondsLeft) {
        this.mEndSecondsLeft = endSecondsLeft;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * @param limit the limit to set
     */
    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    /**
     * @return the isNeedCoupon
     */
    public boolean isNeedCoupon() {
        return mIsNeedCoupon;
    }

    /**
     * @param isNeedCoupon the isNeedCoupon to set
     */
    public void setIsNeedCoupon(boolean isNeedCoupon) {
        this.mIsNeedCoupon = isNeedCoupon;
    }

    /**
     * @return the biz
     */
    public Biz getBiz() {
        return mBiz;
    }

    /**
     * @param biz the biz to set
     */
    public void setBiz(Biz biz) {
        this.mBiz = biz;
    }

    /**
     * Passes the application's location getters and the Biz coordinate getters to
     * CoordUtils.getDistance and stores the result on the Biz, skipping that step when mBiz is
     * null; then recomputes mState.
     */
    public void update(Ablightning application) {
        if (mBiz != null) {
            mBiz.setDistance(CoordUtils.getDistance(application.getLocationLongitudeE6(),
                    application.getLocationLatitudeE6(), mBiz.getLongitudeE6(), mBiz.getLatitudeE6()));
        }
        // Example with baseline 10,000 ms, start 5 s, end 60 s: at 12,000 the elapsed 2,000 is
        // below 5,000, so COMING; at 20,000 the elapsed 10,000 is neither below 5,000 nor above
        // 60,000, so NOW; at 80,000 the elapsed 70,000 exceeds 60,000, so EXPIRE. With start not
        // above end, an elapsed value equal to either bound gives NOW.
        final long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - mRealTimeElapsedAfterBoot < mStartSecondsLeft * 1000) {
            mState = Discount.STATE_COMING;
        } else if (currentTime - mRealTimeElapsedAfterBoot > mEndSecondsLeft * 1000) {
            mState = Discount.STATE_EXPIRE;
        } else {
            mState = Discount.STATE_NOW;
        }
    }
}
