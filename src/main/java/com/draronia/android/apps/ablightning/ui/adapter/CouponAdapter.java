/*
 * Renders each Coupon as a list_item_coupon row. Nearly every field comes from the coupon's
 * Discount: a state icon, the business name and logo, the title and a time string. The one
 * exception is the number of coupon items the coupon holds, which is passed with the discount
 * state to build the count text.
 */
package com.draronia.android.apps.ablightning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.util.UIUtils;

public class CouponAdapter extends BaseGroupAdapter<Coupon> {

    public CouponAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_coupon, null);

        final Coupon coupon = (Coupon) getItem(position);
        // The coupon must carry a Discount that has a Biz; neither is checked for null before it
        // is used below.
        Discount discount = coupon.getDiscount();

        ImageView ivDiscountStatus = (ImageView) convertView
                .findViewById(R.id.discount_status_image);

        // Only the now and expire states set an icon. For any other state the image keeps whatever the layout
        // or the recycled row already had.
        if (discount.getState() == Discount.STATE_NOW) {
            ivDiscountStatus.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.icon_coupon_discount_state_now));
        } else if (discount.getState() == Discount.STATE_EXPIRE) {
            ivDiscountStatus.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.icon_coupon_discount_state_expire));
        }

        TextView tvBizName = (TextView) convertView
                .findViewById(R.id.biz_name);
        tvBizName.setText(discount.getBiz().getName());

        ImageView ivBizLogo = (ImageView) convertView
                .findViewById(R.id.biz_logo);
        super.setRemoteImageView(ivBizLogo, discount.getBiz().getLogoUri());

        TextView tvDiscountTitle = (TextView) convertView
                .findViewById(R.id.discount_title);
        tvDiscountTitle.setText(discount.getTitle());

        TextView tvDiscountTime = (TextView) convertView
                .findViewById(R.id.discount_time);
        // Uses the getDiscountTime3 formatter, the same one CouponItemAdapter uses, while
        // DiscountAdapter uses getDiscountTime2.
        tvDiscountTime.setText(UIUtils.getDiscountTime3(mContext, discount
                .getStartTime(), discount.getEndTime(), discount.getState()));

        TextView tvDiscountNumber = (TextView) convertView
                .findViewById(R.id.discount_number);

        // The count is the size of the coupon's item list, so getCouponItems must not return null.
        // A coupon with three items passes 3, together with the discount state.
        tvDiscountNumber.setText(UIUtils.getCouponCount(mContext, coupon
                .getCouponItems().size(), discount.getState()));
        return convertView;
    }
}
