/*
 * A business record passed between components as a Parcelable. The private Parcel constructor and
 * writeToParcel must handle the same fields in the same order. Strings and booleans go through
 * ParcelUtils, and the discounts are written as a count followed by each Discount. getLogoUri
 * turns the logo text into a Uri, and the other members are plain accessors.
 */
package com.draronia.android.apps.ablightning.types;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draronia.android.apps.ablightning.util.ParcelUtils;

/**
 * A business with its place (E6 coordinates), contact details and deals. The distance is in
 * metres from the user's location, -1 when there is none.
 */
public class Biz implements AblightningType, Parcelable {

    private String mId;
    private String mName;
    private int mLongitudeE6;
    private int mLatitudeE6;
    private String mTel;
    private String mAddress;
    private String mLogo;
    private String mDescription;
    private int mCurrentDiscountsCount;
    private int mFansCount;
    private boolean mIsFavorite;
    /**
     * Starts at -1, so a Biz built without a distance reports none.
     */
    private long mDistance = -1L;
    /**
     * May be null on a newly built Biz. Only a Biz read back from a Parcel always has a Group.
     */
    private Group<Discount> mDiscounts;

    public Biz() {

    }

    /**
     * The reads follow writeToParcel. A discount list that was null when written comes back as an
     * empty Group.
     */
    private Biz(Parcel in) {
        // The reads must stay in step with writeToParcel. A field read out of turn shifts every
        // field after it.
        mId = ParcelUtils.readStringFromParcel(in);
        mName = ParcelUtils.readStringFromParcel(in);
        // Longitude comes before latitude, as written.
        mLongitudeE6 = in.readInt();
        mLatitudeE6 = in.readInt();
        mTel = ParcelUtils.readStringFromParcel(in);
        mAddress = ParcelUtils.readStringFromParcel(in);
        mLogo = ParcelUtils.readStringFromParcel(in);
        mDescription = ParcelUtils.readStringFromParcel(in);
        mCurrentDiscountsCount = in.readInt();
        mFansCount = in.readInt();
        mIsFavorite = ParcelUtils.readBooleanFromParcel(in);
        // Read as a long to match writeLong. Reading an int here would misalign everything after
        // it.
        mDistance = in.readLong();
        mDiscounts = new Group<Discount>();
        // The count written first says how many parcelables follow. A count of 0 gives an empty
        // Group.
        int numDiscounts = in.readInt();
        for (int i = 0; i < numDiscounts; i++) {
            // The Parcel needs Discount's class loader to rebuild Discount objects.
            mDiscounts.add((Discount) in.readParcelable(Discount.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeStringToParcel(dest, mId);
        ParcelUtils.writeStringToParcel(dest, mName);
        dest.writeInt(mLongitudeE6);
        dest.writeInt(mLatitudeE6);
        ParcelUtils.writeStringToParcel(dest, mTel);
        ParcelUtils.writeStringToParcel(dest, mAddress);
        ParcelUtils.writeStringToParcel(dest, mLogo);
        ParcelUtils.writeStringToParcel(dest, mDescription);
        dest.writeInt(mCurrentDiscountsCount);
        dest.writeInt(mFansCount);
        ParcelUtils.writeBooleanToParcel(dest, mIsFavorite);
        dest.writeLong(mDistance);
        // A null list is written as count 0, so a reader cannot tell null from empty and gets an
        // empty Group.
        if (mDiscounts != null) {
            dest.writeInt(mDiscounts.size());
            for (int i = 0; i < mDiscounts.size(); i++) {
                // writeParcelable stores each item's class name, which readParcelable uses to
                // rebuild it.
                dest.writeParcelable(mDiscounts.get(i), flags);
            }
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * The framework rebuilds Biz objects through this public static CREATOR, which Parcelable
     * requires.
     */
    public static final Parcelable.Creator<Biz> CREATOR = new Parcelable.Creator<Biz>() {
        @Override
        public Biz createFromParcel(Parcel in) {
            return new Biz(in);
        }

        @Override
        public Biz[] newArray(int size) {
            return new Biz[size];
        }
    };

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    public void setLongitudeE6(int longitudeE6) {
        this.mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public void setLatitudeE6(int latitudeE6) {
        this.mLatitudeE6 = latitudeE6;
    }

    public String getTel() {
        return mTel;
    }

    public void setTel(String tel) {
        this.mTel = tel;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        this.mLogo = logo;
    }

    /**
     * @return the logo as a Uri, or null when there is no logo
     */
    public Uri getLogoUri() {
        // Null and empty text both give null, so callers check the result before they load an
        // image.
        return TextUtils.isEmpty(mLogo) ? null : Uri.parse(mLogo);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getCurrentDiscountsCount() {
        return mCurrentDiscountsCount;
    }

    public void setCurrentDiscountsCount(int count) {
        this.mCurrentDiscountsCount = count;
    }

    public int getFansCount() {
        return mFansCount;
    }

    public void setFansCount(int fansCount) {
        this.mFansCount = fansCount;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.mIsFavorite = isFavorite;
    }

    public long getDistance() {
        return mDistance;
    }

    /**
     * Metres from the user's location, or -1 when unknown.
     */
    public void setDistance(long distance) {
        this.mDistance = distance;
    }

    public Group<Discount> getDiscounts() {
        return mDiscounts;
    }

    public void setDiscounts(Group<Discount> discounts) {
        this.mDiscounts = discounts;
    }

}
