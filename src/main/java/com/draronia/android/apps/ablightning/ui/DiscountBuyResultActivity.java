/*
 * Buys a deal when the screen loads and shows the resulting coupon. onCreateStateHolder takes the
 * deal id from the intent, and onLoadComplete starts BuyTask, an AccountTask that calls the HTTP
 * service's buyDiscount with the current user id and that deal id. A Coupon result is stored in
 * the StateHolder, added to the app-wide Cache and drawn into three info lines. A failure toasts
 * the reason and closes the screen. The buttons dial the business, send an SMS built from the
 * first coupon item, or open the share screen with text derived from the coupon.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.cache.Cache;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;

public class DiscountBuyResultActivity extends AblightningBaseActivity {

    private static final String TAG = "DiscountBuyResultActivity";

    private static final boolean DEBUG = false;

    /**
     * Same key string as the one DiscountBuyActivity uses, so both screens read the deal id under
     * "deal_id".
     */
    public static final String EXTRA_DEAL_ID = "deal_id";

    private StateHolder mStateHolder;

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_discount_buy_result);

    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        final Intent intent = getIntent();
        if (null == intent.getExtras() || null == intent.getExtras().getString(EXTRA_DEAL_ID)) {
            finish();
        } else {
            mStateHolder.setDealId(intent.getExtras().getString(EXTRA_DEAL_ID));
        }
        return mStateHolder;

    }

    @Override
    protected void onEnsureUi() {
        setActionBarTitle(getResources().getString(R.string.title_buy_discount));

        // The info lines stay at their layout defaults until a coupon has been stored.
        if (mStateHolder.getCoupon() != null) {
            final Coupon coupon = mStateHolder.getCoupon();

            TextView tvInfo1 = (TextView) findViewById(R.id.buy_success_info1);
            String format = getResources().getString(R.string.buy_success_info1);

            // The business name is reached through coupon, then discount, then biz, and is
            // formatted into the first info string.
            String info = String.format(format, coupon.getDiscount().getBiz().getName());
            tvInfo1.setText(info);

            TextView tvInfo2 = (TextView) findViewById(R.id.buy_success_info2);
            // The second line's text is built by UIUtils from the whole coupon.
            tvInfo2.setText(UIUtils.getDiscountBuyResult(this,coupon));

            TextView tvInfo3 = (TextView) findViewById(R.id.buy_success_info3);
            tvInfo3.setText(R.string.buy_success_info3);
        }
    }

    @Override
    protected void onLoadComplete() {
        // The purchase request is sent as soon as loading completes, not on a click, so each time
        // this runs a buy request is made.
        mStateHolder.startTask(StateHolder.TASK_ID_DISCOUNT_BUY);
    }

    public void onClickTel(View view) {

        if (mStateHolder.getCoupon() == null)
            return;

        // Dialing needs the coupon, its discount, that discount's business and a phone number, all
        // non-null.
        if (mStateHolder.getCoupon() != null && mStateHolder.getCoupon().getDiscount() != null
                && mStateHolder.getCoupon().getDiscount().getBiz() != null && mStateHolder.getCoupon().getDiscount().getBiz().getTel() != null) {
            String telstr = mStateHolder.getCoupon().getDiscount().getBiz().getTel();
            UIUtils.call(this, telstr);
        }
    }

    public void onClickShareSms(View view) {
        Coupon coupon = mStateHolder.getCoupon();
        if (coupon != null) {
            // The SMS text is built from the coupon's discount and the first entry of its coupon
            // items.
            SystemUtils.sms(this, UIUtils.getCouponShareContent(coupon.getDiscount(), coupon.getCouponItems().get(0)));
        }
    }

    public void onClickShare(View view) {
        Intent intent = new Intent(this, DiscountShareActivity.class);
        // The share text is an empty string when no coupon, discount or business is available. It
        // is passed under the literal key "default_share_content".
        intent.putExtra("default_share_content", mStateHolder.getDefaultShareContent());
        startActivity(intent);
    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        // A non-null result that is not a Coupon is ignored. A Coupon is kept in the holder,
        // recorded in the Cache returned by Cache.get(), and then drawn.
        dismissProgressDialog();
        if (result != null) {
            if (result instanceof Coupon) {
                Coupon coupon = (Coupon) result;
                mStateHolder.setCoupon(coupon);
                Cache.get().addNewCoupon(coupon);
                onEnsureUi();
            }
        } else {
            // On failure the toast shows the exception's reason and the screen closes, so no retry
            // is offered here.
            NotificationUtils.ToastReasonForFailure(this, reason);
            finish();
        }
    }

    @Override
    protected void onTaskStart() {
        showProgressDialog(R.string.loading);
    }

    /**
     * Holds the deal id from the intent and the coupon returned by the purchase.
     */
    private class StateHolder extends AblightningBaseActivity.StateHolder {

        private String mDealId;
        private Coupon mCoupon;

        public static final int TASK_ID_DISCOUNT_BUY = 1;

        @Override
        protected Task onCreateTask(int taskId, String... params) {
            switch (taskId) {
                case TASK_ID_DISCOUNT_BUY:
                    // The user id comes from the app's getUserUid() at the moment the task is
                    // created.
                    return new BuyTask(DiscountBuyResultActivity.this, DiscountBuyResultActivity.this.getApp().getUserUid(), mDealId);
            }
            return null;
        }

        public String getDealId() {
            return mDealId;
        }

        public void setDealId(String dealId) {
            this.mDealId = dealId;
        }

        public Coupon getCoupon() {
            return mCoupon;
        }

        public void setCoupon(Coupon mCoupon) {
            this.mCoupon = mCoupon;
        }
        
        public String getDefaultShareContent(){
            // Example: a coupon whose discount has no Biz gives "". A complete chain gives the
            // same text DiscountActivity shares for that business and discount.
            if(null == mCoupon || null == mCoupon.getDiscount() || mCoupon.getDiscount().getBiz() == null){
                return "";
            }
            return UIUtils.getDefaultShareContent(mCoupon.getDiscount().getBiz(), mCoupon.getDiscount());
        }
    }

    /**
     * Extends AccountTask rather than Task. The user id and deal id are fixed when the task is
     * created.
     */
    private static class BuyTask extends AccountTask {

        private String mUid;
        private String mDealId;

        public BuyTask(AblightningBaseActivity activity, String uid, String dealId) {
            super(activity);
            mUid = uid;
            mDealId = dealId;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException, NoAccountException, InvalidSessionException, ParseException, AblightningException, IOException {
            // Argument order is user id, then deal id.
            return mActivity.getHttpService().buyDiscount(mUid, mDealId);
        }

    }
}
