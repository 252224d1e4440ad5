/*
 * Holds the user's coupons as a Group of Coupon: mCoupons is null until setCoupons is called, so
 * callers must check it.
 */
package com.draronia.android.apps.ablightning.types;

/**
 * The user's coupons, one Coupon per deal.
 */
public class CouponList implements AblightningType {

    private Group<Coupon> mCoupons;

    public CouponList() {

    }

    public Group<Coupon> getCoupons() {
        return mCoupons;
    }

    public void setCoupons(Group<Coupon> coupons) {
        this.mCoupons = coupons;
    }

}
