/*
 * Wraps one page of discounts together with a total page count and moves them through a Parcel.
 * The discounts go out as a count followed by each Discount. The reader builds a fresh Group from
 * that count, so a null list on the sending side arrives as an empty one.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscountList implements AblightningType, Parcelable {

    private Group<Discount> mDiscounts;
    /**
     * Total number of pages, written first in the parcel, before the discount count.
     */
    private int mTotalPage;

    public DiscountList() {

    }

    /**
     * Creates mDiscounts even for a zero count, so after unparceling getDiscounts() returns a
     * non-null Group until setDiscounts replaces it.
     */
    private DiscountList(Parcel in) {

        mTotalPage = in.readInt();

        mDiscounts = new Group<Discount>();
        int num_discounts = in.readInt();
        for (int i = 0; i < num_discounts; i++) {
            Discount discount = (Discount) in.readParcelable(Discount.class.getClassLoader());
            mDiscounts.add(discount);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTotalPage);
        // A null list is written as count 0, which the reader turns into an empty Group.
        if (mDiscounts != null) {
            dest.writeInt(mDiscounts.size());
            for (int i = 0; i < mDiscounts.size(); i++) {
                dest.writeParcelable(mDiscounts.get(i), flags);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<DiscountList> CREATOR = new Parcelable.Creator<DiscountList>() {
        @Override
        public DiscountList createFromParcel(Parcel in) {
            return new DiscountList(in);
        }

        @Override
        public DiscountList[] newArray(int size) {
            return new DiscountList[size];
        }
    };

    /**
     * @return the mDiscounts
     */
    public Group<Discount> getDiscounts() {
        return mDiscounts;
    }

    /**
     * @param discounts the mDiscounts to set
     */
    public void setDiscounts(Group<Discount> discounts) {
        this.mDiscounts = discounts;
    }

    /**
     * @return the mTotalPage
     */
    public int getTotalPage() {
        return mTotalPage;
    }

    /**
     * @param page the mTotalPage to set
     */
    public void setTotalPage(int page) {
        this.mTotalPage = page;
    }

}
