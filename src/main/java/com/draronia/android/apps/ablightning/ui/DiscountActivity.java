/*
 * Shows one discount of a business together with that business's other discounts, which are
 * fetched by a background task. onCreateStateHolder copies the discount and business ids from the
 * launching intent into a StateHolder. onLoadComplete starts BizDiscountsTask, which asks the HTTP
 * service for the business's discounts. On success onTaskComplete stores the returned Biz and
 * calls onEnsureUi again; on failure it toasts the reason and closes the screen. The first
 * discount in the Biz's list is drawn as the main one and the rest as rows, and click handlers
 * open the business, another discount or the purchase screen, or pass the location, phone number
 * or share text to helper utilities.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiscountActivity extends AblightningBaseActivity{

    private static final String TAG = "DiscountActivity";
    
    private static final boolean DEBUG = false;
    
    /**
     * Intent extra keys for the discount and business ids; both must be present as strings or the
     * activity finishes during setup.
     */
    public static final String EXTRA_DISCOUNT_ID = "discount_id";
    public static final String EXTRA_BIZ_ID = "biz_id";


    /**
     * Assigned in onCreateStateHolder and read by every other method; holds the two ids and, once
     * a load succeeds, the Biz.
     */
    private StateHolder mStateHolder;

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_discount);

    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        final Intent intent = getIntent();
        // Both extras must be non-null strings. If either is missing, finish() is called but the
        // holder is still returned, with null ids.
        if(null == intent.getExtras() || null == intent.getExtras().getString(EXTRA_DISCOUNT_ID)
                || null == intent.getExtras().getString(EXTRA_BIZ_ID)){
            finish();
        }else{
            mStateHolder.setDiscountId(intent.getExtras().getString(EXTRA_DISCOUNT_ID));
            mStateHolder.setBizId(intent.getExtras().getString(EXTRA_BIZ_ID));
        }
        return mStateHolder;

    }

    @Override
    protected void onEnsureUi() {
        // Returns early until a task has stored a Biz with at least one discount, so a call made
        // before the load draws nothing.
        if (mStateHolder.getBiz() == null || mStateHolder.getDiscount() == null) {
            return;
        }
        // The main discount is whatever the service puts first in the Biz's list; nothing here
        // compares it with the requested discount id.
        final Discount d = mStateHolder.getDiscount();
        final Biz b = mStateHolder.getBiz();
        
        TextView biz_title = (TextView) findViewById(R.id.biz_name);
        biz_title.setText(b.getName());
        
        TextView discount_title = (TextView) findViewById(R.id.discount_title);
        discount_title.setText(d.getTitle());
        
        Button buy_btn = (Button) findViewById(R.id.buy_button);
        buy_btn.setVisibility(View.VISIBLE);
        
        // Only the now state with isNeedCoupon() enables buying. Coming and expire disable the button. Any
        // other state only makes the button visible and leaves its layout defaults.
        if(d.getState() == Discount.STATE_NOW){
            if(d.isNeedCoupon()){
                buy_btn.setEnabled(true);
                buy_btn.setText(R.string.buy_button_now);
                buy_btn.setBackgroundResource(R.drawable.bg_buy_button_now);
            }else{
                buy_btn.setEnabled(false);
                buy_btn.setText(R.string.buy_button_no_need_coupon);
                buy_btn.setBackgroundResource(R.drawable.bg_buy_button_no_need_coupons);
            }
        }else if(d.getState() == Discount.STATE_COMING){
            buy_btn.setEnabled(false);
            buy_btn.setText(R.string.buy_button_coming);
            buy_btn.setBackgroundResource(R.drawable.bg_buy_button_coming);
        }else if(d.getState() == Discount.STATE_EXPIRE){
            buy_btn.setEnabled(false);
            buy_btn.setText(R.string.buy_button_expire);
            buy_btn.setBackgroundResource(R.drawable.bg_buy_button_expire);
        }
        
        TextView discount_description = (TextView) findViewById(R.id.discount_description);
        discount_description.setText(d.getDescription());
        
        TextView discount_time = (TextView) findViewById(R.id.discount_time);
        // The time line is built by UIUtils from the discount's start and end times.
        discount_time.setText(UIUtils.getDiscountTime(d.getStartTime(), d.getEndTime()));
        
        TextView biz_addr = (TextView) findViewById(R.id.biz_address);
        biz_addr.setText(b.getAddress());
        
        TextView biz_tel = (TextView) findViewById(R.id.biz_tel);
        biz_tel.setText(b.getTel());
        
        //other discounts
        List<Discount> others = mStateHolder.getOtherDiscounts();
        final LinearLayout ll = (LinearLayout) findViewById(R.id.other_discounts_container);
        // Child 0 is the prompt; the rows of an earlier load are removed first.
        ll.removeViews(1, ll.getChildCount() - 1);
        // others is null when the Biz has fewer than two discounts, and then the whole container
        // is hidden. With three discounts, others holds two, so two separator-and-row pairs follow
        // the prompt.
        if(others!=null){
            for(int i = 0; i < others.size(); i++){
                // Each row is preceded by a full-width separator one pixel high, so n other
                // discounts add 2n child views.
                View sep = getLayoutInflater().inflate(R.layout.panel_horizontal_separator, null);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
                ll.addView(sep, lp2);
                final View v = getLayoutInflater().inflate(R.layout.list_item_other_discount, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the last row gets the bottom-panel background.
                if(i == others.size()-1){
                    v.setBackgroundResource(R.drawable.bg_panel_item_down);
                }
                TextView tvTitle = (TextView) v.findViewById(R.id.other_discount_title);
                tvTitle.setText(others.get(i).getTitle());
                // The Discount is stored as the row's tag; onClickOtherDiscount reads it back to
                // get the id.
                v.setTag(others.get(i));
                ll.addView(v, lp);
                
            }
            ll.setVisibility(View.VISIBLE);
        }else{
            ll.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onLoadComplete() {
        // The first load starts here; onClickRefresh runs the same task again.
        mStateHolder.startTask(StateHolder.TASK_ID_BIZ_DISCOUNTS);
    }
    
    public void onClickShare(View v){

        // Share text is built by UIUtils from the loaded business and main discount.
        SystemUtils.share(this, UIUtils.getDefaultShareContent(mStateHolder.getBiz(), mStateHolder.getDiscount()));
        
    }
    
    public void onClickRefresh(View v){
        mStateHolder.startTask(StateHolder.TASK_ID_BIZ_DISCOUNTS);
    }
    
    public void onClickBiz(View v){
        Intent intent = new Intent(this, BizActivity.class);
        // Sends the business id under the literal "biz_id", the same string as EXTRA_BIZ_ID.
        intent.putExtra("biz_id", mStateHolder.getBizId());
        startActivity(intent);
    }
    
    public void onClickOtherDiscount(View view){
        // The view must be a row built in onEnsureUi, whose tag is a Discount. A new instance of
        // this activity opens for that discount, with the same business id.
        final Discount d = (Discount) view.getTag();
        Intent intent = new Intent(this, DiscountActivity.class);
        intent.putExtra(DiscountActivity.EXTRA_BIZ_ID, mStateHolder.getBizId());
        intent.putExtra(DiscountActivity.EXTRA_DISCOUNT_ID, d.getId());
        startActivity(intent);
    }
    
    public void onClickBuy(View v){
        Intent intent = new Intent(this, DiscountBuyResultActivity.class);
        // Goes straight to DiscountBuyResultActivity, which starts the purchase as soon as it
        // loads. The discount id is passed as the deal id.
        intent.putExtra(DiscountBuyResultActivity.EXTRA_DEAL_ID, mStateHolder.getDiscountId());
        startActivity(intent);
    }
    
    public void onClickBizAddress(View view){
        // Needs a loaded Biz. The coordinates are passed in the E6 form the Biz getters return.
        if(mStateHolder.getBiz() != null)
            SystemUtils.geo(this, mStateHolder.getBiz().getLatitudeE6(), mStateHolder.getBiz().getLongitudeE6(), mStateHolder.getBiz().getName());
    }
    
    public void onClickBizTel(View view){

        if(mStateHolder.getBiz() != null && mStateHolder.getBiz().getTel() != null){
            String telstr = mStateHolder.getBiz().getTel();
            UIUtils.call(this, telstr);
        }
    }
    
    
    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        // The dialog is dismissed first in every case. A non-null result that is not a Biz is
        // ignored. A null result means failure, so even a failed refresh closes the screen.
        dismissProgressDialog();
        if(result != null){
            if(result instanceof Biz){
                mStateHolder.setBiz((Biz) result);
                onEnsureUi();
            }
        }else{
            NotificationUtils.ToastReasonForFailure(this, reason);
            finish();
        }
    }

    @Override
    protected void onTaskStart() {
        showProgressDialog(R.string.loading);
    }
    
    /**
     * Keeps the ids from the intent and the loaded Biz. It derives the main discount and the other
     * discounts from the Biz's discount list, so they change together whenever setBiz runs.
     */
    private class StateHolder extends com.draronia.android.apps.ablightning.ui.AblightningBaseActivity.StateHolder {
        
        private String mDiscountId;
        private String mBizId;
        private Biz mBiz;

        public static final int TASK_ID_BIZ_DISCOUNTS = 1;


        public Biz getBiz() {
            return mBiz;
        }
        
        /**
         * Example: with discounts [A, B, C] this returns A and getOtherDiscounts returns [B, C].
         * With only [A] the results are A and null. With an empty or null list both are null.
         */
        public Discount getDiscount(){
            if(null == mBiz || mBiz.getDiscounts() == null || mBiz.getDiscounts().size()<1)
                return null;
            
            return mBiz.getDiscounts().get(0);
        }
        
        public List<Discount> getOtherDiscounts(){
            List<Discount> list = null;
            if(null != mBiz && null != mBiz.getDiscounts() && mBiz.getDiscounts().size()>1){
                // A new list is built on each call, holding index 1 onward of the Biz's list.
                ArrayList<Discount> ds = new ArrayList<Discount>();
                for(int i = 1; i < mBiz.getDiscounts().size(); i++){
                    ds.add(mBiz.getDiscounts().get(i));
                }
                list = ds;
            }
            return list;
        }

        public void setBiz(Biz biz) {
            this.mBiz = biz;
        }
        
        @Override
        protected Task onCreateTask(int taskId, String... params) {
            switch (taskId) {
                case TASK_ID_BIZ_DISCOUNTS:
                    return new BizDiscountsTask(DiscountActivity.this, mDiscountId, mBizId);
            }
            return null;
        }

        public String getDiscountId() {
            return mDiscountId;
        }

        public void setDiscountId(String discountId) {
            this.mDiscountId = discountId;
        }

        public String getBizId() {
            return mBizId;
        }

        public void setBizId(String bizId) {
            this.mBizId = bizId;
        }
    }
    
    /**
     * A static class, so it does not capture the outer instance. The ids are copied in when it is
     * created, and later setters on the holder do not reach a task that is already built.
     */
    private static class BizDiscountsTask extends Task {
        
        private String mDiscountId;
        private String mBizId;

        public BizDiscountsTask(AblightningBaseActivity activity, String discountId, String bizId) {
            super(activity);
            this.mDiscountId = discountId;
            this.mBizId = bizId;
        }
        
        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            // Argument order is business id, then discount id; the returned type is checked in
            // onTaskComplete.
            return mActivity.getHttpService().getDiscountsByBiz(mBizId, mDiscountId);
        }

    }
}
