/*
 * Binds each Biz in the group to a list_item_biz row, reusing the recycled row when one is given.
 * The name and logo URI come from the Biz. The distance text is computed from the Biz's E6
 * coordinates, and the discount count is shown only when it is positive.
 */
package com.draronia.android.apps.ablightning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.util.UIUtils;

public class BizAdapter extends BaseGroupAdapter<Biz> {

    public BizAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_biz, null);
        }

        Biz biz = (Biz) getItem(position);

        TextView tvName = (TextView) convertView.findViewById(R.id.biz_name);
        tvName.setText(biz.getName());

        ImageView ivLogo = (ImageView) convertView.findViewById(R.id.biz_logo);
        super.setRemoteImageView(ivLogo, biz.getLogoUri());

        TextView tvDistance = (TextView) convertView
                .findViewById(R.id.biz_distance);
        // The application context must be an Ablightning instance, or this cast throws
        // ClassCastException.
        tvDistance.setText(UIUtils.getDiscountDistance2(
                (Ablightning) mContext.getApplicationContext(),
                biz.getLatitudeE6(), biz.getLongitudeE6()));

        TextView tvCount = (TextView) convertView
                .findViewById(R.id.biz_current_discount_count);

        // Both branches set the visibility, so a recycled row that last showed a business with
        // discounts does not keep a stale count for one with zero.
        if (biz.getCurrentDiscountsCount() > 0) {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(UIUtils.getBizCurrentDiscountsCount(mContext, biz
                            .getCurrentDiscountsCount()));
        } else {
            tvCount.setVisibility(View.GONE);
        }

        return convertView;
    }
}
