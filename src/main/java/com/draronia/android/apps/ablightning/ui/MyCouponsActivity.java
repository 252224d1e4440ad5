/*
 * Lists the signed-in user's coupons, starting from the cached copy and refreshing from the
 * server. onCreateStateHolder seeds the state holder from Cache, and both onLoadComplete and the
 * refresh button start task 1. That task, MyCouponsTask, fetches coupons for the current user id.
 * On success, onTaskComplete replaces the held coupons, writes them back to the cache and calls
 * onEnsureUi, which rebuilds the adapter and click handling from the held group.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.cache.Cache;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.ui.adapter.CouponAdapter;
import com.draronia.android.apps.ablightning.util.AnimUtils;
import com.draronia.android.apps.ablightning.util.NotificationUtils;

import java.io.IOException;

public class MyCouponsActivity extends AblightningBaseActivity {
	private static final String TAG = "MyCouponsActivity";
	private static final boolean DEBUG = false;

	private StateHolder mStateHolder;

	private ListView mListView;
	private CouponAdapter mListAdapter;

	@Override
	protected void onSetContentView() {
		setContentView(R.layout.activity_mycoupons);

		setActionBarTitle(R.string.title_my_coupons);

		// list view
		mListView = (ListView) findViewById(R.id.list_view);
		// Transparent cache hint so the background shows while scrolling.
		mListView.setCacheColorHint(0x00000000);
		// The slide-down layout animation is configured once here and replayed each time
		// onEnsureUi rebuilds the list.
		AnimUtils.setLayoutAnim_slidedownfromtop(mListView, this);
	}

	@Override
	protected Object onCreateStateHolder() {
		// The cached group may be null. onEnsureUi then draws nothing until a fetch succeeds.
		mStateHolder = new StateHolder();

		// Use cached coupons.
		mStateHolder.setCoupons(Cache.get().getMyCoupons());

		return mStateHolder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The adapter may never have been created if no coupons were ever held. onEnsureUi also
		// detaches this observer each time it replaces the adapter.
		if (mListAdapter != null) {
			mListAdapter.removeObserver();
		}
	}

	@Override
	protected void onEnsureUi() {

		// Show coupons.
		if (mStateHolder.getCoupons() != null) {
			// A new adapter is built on every call, so the previous one's observer is removed
			// first and does not stay registered.
			if (mListAdapter != null) {
				mListAdapter.removeObserver();
			}
			mListAdapter = new CouponAdapter(this);
			mListAdapter.setGroup(mStateHolder.getCoupons());
			mListView.setAdapter(mListAdapter);

			// Set list item click listener.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// List positions map directly to adapter items, and the clicked coupon is
					// passed whole to CouponDetailActivity as the "coupon" extra.
					Coupon coupon = (Coupon) mListAdapter.getItem(position);

					Intent intent = new Intent(MyCouponsActivity.this,
							CouponDetailActivity.class);
					intent.putExtra("coupon", coupon);
					startActivity(intent);
				}
			});

			// Resume the slidedown animation.
			mListView.startLayoutAnimation();
		}
	}

	@Override
	protected void onLoadComplete() {
		// Each load fetches fresh coupons even when cached ones are already held.
		mStateHolder.startTask(1);
	}

	public void onClickRefresh(View v) {
		mStateHolder.startTask(1);
	}

	@Override
	protected void onTaskComplete(AblightningType result, Exception reason) {
		dismissProgressDialog();

		if (result != null) {
			// Success.
			if (result instanceof CouponList) {
				mStateHolder.setCoupons(((CouponList) result).getCoupons());

				// Update cache.
				Cache.get().updateMyCouponsCache(
						((CouponList) result).getCoupons());
				onEnsureUi();
			}
		} else {
			// NoAccountException is passed over silently. Every other failure is shown as a toast,
			// and the previously held list stays on screen.
			if (!(reason instanceof NoAccountException))
				NotificationUtils.ToastReasonForFailure(this, reason);
		}
	}

	@Override
	protected void onTaskStart() {
		showProgressDialog(R.string.loading);
	}

	private class StateHolder extends
			AblightningBaseActivity.StateHolder {

		private Group<Coupon> mCoupons;

		public Group<Coupon> getCoupons() {
			return mCoupons;
		}

		public void setCoupons(Group<Coupon> coupons) {
			mCoupons = coupons;
		}

		@Override
		protected AblightningBaseActivity.Task onCreateTask(int id, String... params) {
			// The user id is read when the task is created, so each refresh fetches for whichever
			// account is current at that moment.
			return id == 1 ? new MyCouponsTask(
					MyCouponsActivity.this, getApp().getUserUid()) : null;
		}
	}

	/**
	 * Extends AccountTask rather than Task. onTaskComplete expects its result to be a CouponList.
	 */
	private static class MyCouponsTask extends
			AblightningBaseActivity.AccountTask {
		private String mUid;

		public MyCouponsTask(AblightningBaseActivity activity, String uid) {
			super(activity);
			this.mUid = uid;
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException, NoAccountException,
				InvalidSessionException, ParseException, AblightningException, IOException {
			return mActivity.getHttpService().getMyCoupons(mUid);
		}
	}
}
