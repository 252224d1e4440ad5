/*
 * Shows the items of one coupon passed in the EXTRA_COUPON parcelable, with the address and phone
 * of its business. onCreateStateHolder stores the coupon. onEnsureUi builds a CouponItemAdapter
 * from the coupon's items and discount, or finishes the activity if no coupon arrived. The two
 * click handlers read the business through the state holder to call it or show it on a map. No
 * background tasks are used, so the task callbacks are empty and onCreateTask returns null.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.ui.adapter.CouponItemAdapter;
import com.draronia.android.apps.ablightning.util.AnimUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

public class CouponDetailActivity extends AblightningBaseActivity {
	private static final boolean DEBUG = false;
	private static final String TAG = "CouponDetailActivity";
	public static final String EXTRA_COUPON = "coupon";

	private StateHolder mStateHolder;
	private ListView mListView;
	private CouponItemAdapter mListAdapter;
	
	@Override
	protected void onSetContentView() {
		setContentView(R.layout.activity_coupon_detail);
		setActionBarTitle(R.string.title_coupon_detail);
		mListView = (ListView) findViewById(R.id.list_view);
		// A cache color hint of 0 is transparent, so the list's own background shows while
		// scrolling.
		mListView.setCacheColorHint(0);
		
		AnimUtils.setLayoutAnim_slidedownfromtop(mListView, this);
	}

	@Override
	protected Object onCreateStateHolder() {
		mStateHolder = new StateHolder();
		final Intent intent = getIntent();
		
		if(intent.getExtras()!= null
				&& intent.getExtras().getParcelable(EXTRA_COUPON) != null){
			mStateHolder.setCoupon((Coupon)intent.getExtras().getParcelable(EXTRA_COUPON));
		}
		
		return mStateHolder;
	}

	@Override
	protected void onTaskStart() {
		
	}

	@Override
	protected void onTaskComplete(AblightningType result, Exception reason) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter's observer is removed when the screen is destroyed, just as onEnsureUi does
		// before replacing an adapter.
		if (mListAdapter != null) {
			mListAdapter.removeObserver();
		}
	}

	@Override
	protected void onEnsureUi() {
		if(mStateHolder.getCoupon() != null){
			// onEnsureUi can run again, so the old adapter's observer is removed before a new
			// adapter replaces it.
			if(mListAdapter != null){
				mListAdapter.removeObserver();
			}
			
			mListAdapter = new CouponItemAdapter(this);
			// Adds the footer only once across repeated calls, and before setAdapter, as older
			// ListView versions require.
			if (mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(getLayoutInflater().inflate(R.layout.list_footer_coupon_item, null));
			}
			mListAdapter.setGroup(mStateHolder.getCoupon().getCouponItems());
			mListAdapter.setDiscount(mStateHolder.getCoupon().getDiscount());
			mListView.setAdapter(mListAdapter);
			
			// Discount and its business may be null.
			if(mStateHolder.getCoupon().getDiscount() != null
					&& mStateHolder.getCoupon().getDiscount().getBiz() != null){
				final TextView biz_addr = (TextView) findViewById(R.id.biz_address);
				biz_addr.setText(mStateHolder.getCoupon().getDiscount().getBiz().getAddress());
				final TextView biz_tel = (TextView) findViewById(R.id.biz_tel);
				biz_tel.setText(mStateHolder.getCoupon().getDiscount().getBiz().getTel());
			}
			
			mListView.startLayoutAnimation();
		}else{
			// With no coupon there is nothing to show, so the screen closes.
			finish();
		}
	}
	
	public void onClickBizTel(View view){
		// Calls only when the discount, its business and the phone number are all present.
		if(mStateHolder.getDiscount() != null 
				&& mStateHolder.getDiscount().getBiz() != null
				&& mStateHolder.getDiscount().getBiz().getTel() != null){
			final String telstr = mStateHolder.getDiscount().getBiz().getTel();
			UIUtils.call(this, telstr);
		}
	}

	public void onClickBizAddress(View view){
		if(mStateHolder.getDiscount() != null 
				&& mStateHolder.getDiscount().getBiz() != null){
			// Passes the business coordinates in E6 form together with the business name.
			SystemUtils.geo(this, mStateHolder.getDiscount().getBiz().getLatitudeE6(), 
					mStateHolder.getDiscount().getBiz().getLongitudeE6(), 
					mStateHolder.getDiscount().getBiz().getName());
		}
	}

	private class StateHolder extends AblightningBaseActivity.StateHolder {
		private Coupon mCoupon;
		
		public Coupon getCoupon() {
			return mCoupon;
		}

		public void setCoupon(Coupon coupon) {
			this.mCoupon = coupon;
		}
		
		/**
		 * Assumes a coupon is set; onEnsureUi finishes the activity when it is not.
		 */
		public Discount getDiscount() {
			return mCoupon.getDiscount();
		}

		/**
		 * No tasks are used on this screen.
		 */
		@Override
		protected Task onCreateTask(int id, String... params) {
			return null;
		}
	}
}
