/*
 * Binds each Discount to a list_item_discount row: business name, logo, title, a time string, a
 * distance and the business address. The Discount is also stored as the row view's tag.
 */
package com.draronia.android.apps.ablightning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.util.UIUtils;

public class DiscountAdapter extends BaseGroupAdapter<Discount> {

    public DiscountAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_discount, null);

        Discount discount = (Discount) getItem(position);

        TextView tvDiscountBizName = (TextView) convertView
                .findViewById(R.id.biz_name);
        // The discount must have a non-null Biz, since it is dereferenced here and below without a
        // check.
        tvDiscountBizName.setText(discount.getBiz().getName());

        ImageView ivBizLogo = (ImageView) convertView
                .findViewById(R.id.biz_logo);
        super.setRemoteImageView(ivBizLogo, discount.getBiz().getLogoUri());

        TextView tvDiscountTitle = (TextView) convertView
                .findViewById(R.id.discount_title);
        tvDiscountTitle.setText(discount.getTitle());

        TextView tvDiscountTime = (TextView) convertView
                .findViewById(R.id.discount_time);
        tvDiscountTime.setText(UIUtils.getDiscountTime2(mContext, discount
                .getStartTime(), discount.getEndTime(), discount.getState()));

        TextView tvDiscountDistance = (TextView) convertView
                .findViewById(R.id.biz_distance);
        // Takes the distance already stored on the Biz rather than computing it from coordinates,
        // as BizAdapter does.
        long distance = discount.getBiz().getDistance();
        tvDiscountDistance.setText(UIUtils.getDiscountDistance(distance));

        TextView tvBizAddress = (TextView) convertView
                .findViewById(R.id.biz_address);
        tvBizAddress.setText(discount.getBiz().getAddress());

        // Code that holds only the row view can get its Discount back through getTag, without a
        // position lookup.
        convertView.setTag(discount);

        return convertView;
    }
}
