/*
 * Carries one deal's Discount and its CouponItems, and makes them Parcelable so they can be passed
 * between Android components. writeToParcel lays out a presence flag and the discount, then an
 * item count and each item's id, state and buy time through ParcelUtils. The private Parcel
 * constructor, reached only through CREATOR, reads the same fields in the same order. CouponItem
 * is not Parcelable itself, so its three fields are written inline, and any field added to
 * CouponItem must be added to both loops.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronia.android.apps.ablightning.util.ParcelUtils;

/**
 * The coupons bought for one deal: the deal (with its business) and one CouponItem per code.
 */
public class Coupon implements AblightningType, Parcelable {

    private Discount mDiscount;
    private Group<CouponItem> mCouponItems;

    public Coupon() {

    }

    /**
     * The reads follow writeToParcel: a flag and the discount, then the item count and each item's
     * id, state and buy time. An item list that was null when written comes back as an empty Group.
     */
    private Coupon(Parcel in) {
        if (in.readInt() == 1) {
            mDiscount = (Discount) in.readParcelable(Discount.class.getClassLoader());
        }
        mCouponItems = new Group<CouponItem>();
        int numItems = in.readInt();
        for (int i = 0; i < numItems; i++) {
            CouponItem item = new CouponItem();
            item.setId(ParcelUtils.readStringFromParcel(in));
            item.setState(in.readInt());
            item.setBuyTime(ParcelUtils.readDateFromParcel(in));
            mCouponItems.add(item);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int flag tells the reader whether a Parcelable follows; with 0 nothing else is
        // written for the discount.
        if (mDiscount != null) {
            dest.writeInt(1);
            dest.writeParcelable(mDiscount, flags);
        } else {
            dest.writeInt(0);
        }
        if (mCouponItems != null) {
            // The size goes first so the reader knows how many id/state/time triples follow; for
            // example, two items write 2 and then two triples.
            dest.writeInt(mCouponItems.size());
            for (CouponItem item : mCouponItems) {
                ParcelUtils.writeStringToParcel(dest, item.getId());
                dest.writeInt(item.getState());
                ParcelUtils.writeDateToParcel(dest, item.getBuyTime());
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    public Discount getDiscount() {
        return mDiscount;
    }

    public void setDiscount(Discount discount) {
        this.mDiscount = discount;
    }

    public Group<CouponItem> getCouponItems() {
        return mCouponItems;
    }

    public void setCouponItems(Group<CouponItem> couponItems) {
        this.mCouponItems = couponItems;
    }

}
