/*
 * Bean for one coupon code with its id, int state and purchase Date. The fields start as null, 0
 * and null, so an item whose state was never set reads as state 0.
 */
package com.draronia.android.apps.ablightning.types;

import java.util.Date;

/**
 * One coupon code. The state is 0 unused, 1 used, 2 expired. Coupon parcels its items field by
 * field.
 */
public class CouponItem implements AblightningType {

    private String mId;
    private int mState;
    private Date mBuyTime;

    public CouponItem() {

    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    /**
     * May be null; Coupon's parcelling keeps that null through ParcelUtils' presence flag.
     */
    public Date getBuyTime() {
        return mBuyTime;
    }

    public void setBuyTime(Date buyTime) {
        this.mBuyTime = buyTime;
    }

}
