/*
 * Shows the purchase prompt for a deal and forwards the buy click to the result screen, which does
 * the actual purchase. onCreateStateHolder reads the deal id and an optional per-user limit from
 * the intent, and finishes if the deal id is missing. onEnsureUi sets the title and either formats
 * the limit into the prompt or hides the limit block.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.util.NotificationUtils;

public class DiscountBuyActivity extends AblightningBaseActivity {

    private static final String TAG = "DiscountBuyActivity";
    private static final boolean DEBUG = false;
    /**
     * Intent keys. The deal id is required; the limit is optional.
     */
    public static final String EXTRA_DEAL_ID = "deal_id";
    public static final String EXTRA_DEAL_LIMIT = "deal_limit";

    private StateHolder mStateHolder;

    public void onClickBuy(View v) {
        Intent intent = new Intent(this, DiscountBuyResultActivity.class);
        // Only the deal id is forwarded; the limit is not passed on.
        intent.putExtra(DiscountBuyResultActivity.EXTRA_DEAL_ID, mStateHolder.getDealId());
        startActivity(intent);

    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        final Intent intent = getIntent();
        if (null == intent.getExtras() || null == intent.getExtras().getString(EXTRA_DEAL_ID)) {
            finish();
        } else {
            mStateHolder.setDealId(intent.getExtras().getString(EXTRA_DEAL_ID));
            // getInt yields 0 when the limit extra is absent, and 0 makes onEnsureUi hide the
            // limit block.
            mStateHolder.setDealLimit(intent.getExtras().getInt(EXTRA_DEAL_LIMIT));
        }
        return mStateHolder;
    }

    @Override
    protected void onEnsureUi() {
        setActionBarTitle(getResources().getString(R.string.title_buy_discount));
        // A limit of 2 is formatted into the prompt string as 2. Zero or a negative value hides
        // the whole limit container instead.
        if (mStateHolder.getDealLimit() > 0) {
            TextView tv = (TextView) findViewById(R.id.buy_prompt_info_3);
            String s = getResources().getString(R.string.buy_prompt_info_3);
            tv.setText(String.format(s, mStateHolder.getDealLimit()));
        } else {
            findViewById(R.id.discount_buy_limit_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_discount_buy);

    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();
        // A failure only toasts the reason; this screen stays open.
        if (result == null) {
            NotificationUtils.ToastReasonForFailure(this, reason);
        }
    }

    @Override
    protected void onTaskStart() {
        showProgressDialog(R.string.loading);
    }

    /**
     * Holds the deal id and limit read from the intent.
     */
    private class StateHolder extends com.draronia.android.apps.ablightning.ui.AblightningBaseActivity.StateHolder {

        private String mDealId;
        private int mDealLimit;

        @Override
        protected Task onCreateTask(int taskId, String... params) {
            return null;
        }

        public String getDealId() {
            return mDealId;
        }

        public void setDealId(String dealId) {
            this.mDealId = dealId;
        }

        public int getDealLimit() {
            return mDealLimit;
        }

        public void setDealLimit(int dealLimit) {
            this.mDealLimit = dealLimit;
        }

    }
}
