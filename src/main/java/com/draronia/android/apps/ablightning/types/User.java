/*
 * Holds a user's account details, contact and weibo account strings, two counters and a Group of
 * Coupons, and moves them through a Parcel. The private Parcel constructor reads in exactly the
 * order writeToParcel writes: nine strings, the two counters, then a coupon count and that many
 * Coupons. The counters are stored apart from the coupon list, so mCouponCount can differ from the
 * list's size.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.apps.ablightning.util.ParcelUtils;

public class User implements AblightningType, Parcelable {

    private String mId;
    private String mName;
    private String mPhotoUrl;
    /**
     * mPassword and mSession are parcelled like the other strings, so both reach whatever receives
     * this User.
     */
    private String mPassword;

    private String mSession;

    private String mEmail;
    private String mPhone;
    private String mSinaWeiboAccount;
    private String mTencentWeiboAccount;

    /**
     * Set only through setters or the parcel; nothing in this class derives them from mCoupons.
     */
    private int mCouponCount;
    private int mFollowedBizCount;

    /**
     * Null after the no-argument constructor until setCoupons is called; after unparceling it is a
     * Group, possibly empty.
     */
    private Group<Coupon> mCoupons;

    public User() {

    }

    /**
     * Field order here must stay identical to writeToParcel; adding a field to one side only
     * shifts every later read.
     */
    private User(Parcel in) {
        mId = ParcelUtils.readStringFromParcel(in);
        mName = ParcelUtils.readStringFromParcel(in);
        mPhotoUrl = ParcelUtils.readStringFromParcel(in);
        mPassword = ParcelUtils.readStringFromParcel(in);
        mSession = ParcelUtils.readStringFromParcel(in);
        mEmail = ParcelUtils.readStringFromParcel(in);
        mPhone = ParcelUtils.readStringFromParcel(in);
        mSinaWeiboAccount = ParcelUtils.readStringFromParcel(in);
        mTencentWeiboAccount = ParcelUtils.readStringFromParcel(in);
        mCouponCount = in.readInt();
        mFollowedBizCount = in.readInt();
        // Created before the count is read, so a zero count still yields an empty, non-null Group.
        mCoupons = new Group<Coupon>();
        int numCoupons = in.readInt();
        for (int i = 0; i < numCoupons; i++) {
            // Coupon's class loader lets the framework find Coupon's CREATOR.
            Coupon coupon = (Coupon) in.readParcelable(Coupon.class.getClassLoader());
            mCoupons.add(coupon);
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
        ParcelUtils.writeStringToParcel(dest, mPhotoUrl);
        ParcelUtils.writeStringToParcel(dest, mPassword);
        ParcelUtils.writeStringToParcel(dest, mSession);
        ParcelUtils.writeStringToParcel(dest, mEmail);
        ParcelUtils.writeStringToParcel(dest, mPhone);
        ParcelUtils.writeStringToParcel(dest, mSinaWeiboAccount);
        ParcelUtils.writeStringToParcel(dest, mTencentWeiboAccount);
        dest.writeInt(mCouponCount);
        dest.writeInt(mFollowedBizCount);
        // The count is written even when the list is null, keeping the stream in step with the
        // reader's readInt.
        if (mCoupons != null) {
            dest.writeInt(mCoupons.size());
            for (int i = 0; i < mCoupons.size(); i++) {
                dest.writeParcelable(mCoupons.get(i), flags);
            }
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Android uses this public static CREATOR to rebuild a User from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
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

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photourl) {
        this.mPhotoUrl = photourl;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        this.mSession = session;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getSinaWeiboAccount() {
        return mSinaWeiboAccount;
    }

    public void setSinaWeiboAccount(String sinaWeiboAccount) {
        this.mSinaWeiboAccount = sinaWeiboAccount;
    }

    public String getTencentWeiboAccount() {
        return mTencentWeiboAccount;
    }

    public void setTencentWeiboAccount(String tencentWeiboAccount) {
        this.mTencentWeiboAccount = tencentWeiboAccount;
    }
    
    public int getCouponCount() {
        return mCouponCount;
    }

    public void setCouponCount(int couponCount) {
        this.mCouponCount = couponCount;
    }

    public int getFollowedBizCount() {
        return mFollowedBizCount;
    }

    public void setFollowedBizCount(int count) {
        this.mFollowedBizCount = count;
    }


    public Group<Coupon> getCoupons() {
        // Returns the stored Group itself, not a copy, so changes to it alter this User.
        return mCoupons;
    }

    public void setCoupons(Group<Coupon> coupons) {
        mCoupons = coupons;
    }

}
