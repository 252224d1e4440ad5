/*
 * Lists the coupon items of a single Discount that is given beforehand through setDiscount. The
 * header fields on every row (business name, logo, title and time) repeat that one discount, while
 * the code and status text come from each item. Items in state 0 show an SMS panel whose click
 * sends share text built from the discount and that item; other states hide the panel. If no
 * discount has been set, only the code and status are bound, and the rest of the row keeps what
 * the layout or the recycled row already had.
 */
package com.draronia.android.apps.ablightning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.CouponItem;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.util.SystemUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

public class CouponItemAdapter extends BaseGroupAdapter<CouponItem> {
    /**
     * Shared by all rows and null until setDiscount runs. The click listeners read this field when
     * clicked, not when bound, so a later setDiscount also changes what an existing listener
     * shares.
     */
    private Discount mDiscount;

    public CouponItemAdapter(Context context) {
        super(context);
    }

    /**
     * Does not notify the list, so rows already drawn keep the old header until getView runs for
     * them again.
     */
    public void setDiscount(Discount discount) {
        this.mDiscount = discount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_coupon_item, null);

        final CouponItem couponItem = (CouponItem) getItem(position);

        if (mDiscount != null) {
            TextView tvBizName = (TextView) convertView.findViewById(R.id.biz_name);
            // With no Biz the name is left untouched, so a recycled row can still show the
            // previous business name.
            if (mDiscount.getBiz() != null) {
                tvBizName.setText(mDiscount.getBiz().getName());
            }

            TextView tvDiscountTitle = (TextView) convertView
                    .findViewById(R.id.discount_title);
            tvDiscountTitle.setText(mDiscount.getTitle());

            ImageView ivLogo = (ImageView) convertView
                    .findViewById(R.id.biz_logo);
            // A null URI is handed to the base adapter's image loader when the discount has no
            // Biz.
            super.setRemoteImageView(ivLogo,
                    mDiscount.getBiz() == null ? null : mDiscount.getBiz().getLogoUri());

            TextView tvDiscountTime = (TextView) convertView
                    .findViewById(R.id.discount_time);
            tvDiscountTime.setText(UIUtils.getDiscountTime3(mContext,
                    mDiscount.getStartTime(), mDiscount.getEndTime(),
                    mDiscount.getState()));
        }

        TextView tvCouponCode = (TextView) convertView
                .findViewById(R.id.coupon_code);
        tvCouponCode.setText(couponItem.getId());

        TextView tvCouponCodeStatus = (TextView) convertView
                .findViewById(R.id.coupon_code_status);
        tvCouponCodeStatus.setText(UIUtils.getCouponStatus(mContext,
                couponItem.getState()));

        if (mDiscount != null) {
            // State 0 is the only state that gets the SMS share panel.
            if (couponItem.getState() == 0) {
                convertView.findViewById(R.id.coupon_code_container)
                        .setBackgroundResource(R.drawable.bg_panel_item_whole);

                convertView.findViewById(R.id.coupon_sms_separator)
                        .setVisibility(View.VISIBLE);

                convertView.findViewById(R.id.coupon_sms_container)
                        .setVisibility(View.VISIBLE);

                // A new listener is attached on each bind, and it captures this position's final
                // couponItem, so a recycled row shares the code it currently shows.
                convertView.findViewById(R.id.coupon_sms_container)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SystemUtils.sms(mContext, UIUtils
                                        .getCouponShareContent(mDiscount,
                                                couponItem));
                            }
                        });
            } else {
                convertView.findViewById(R.id.coupon_sms_container)
                        .setBackgroundResource(R.drawable.bg_panel_item_down);

                // For any nonzero state, both the separator and the SMS panel are hidden.
                convertView.findViewById(R.id.coupon_sms_separator)
                        .setVisibility(View.GONE);

                convertView.findViewById(R.id.coupon_sms_container)
                        .setVisibility(View.GONE);
            }
        }

        return convertView;
    }

}
