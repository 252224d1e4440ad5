/*
 * Shows the businesses the user follows and keeps that list in step with follow and unfollow
 * broadcasts. Task 1 fetches the list on load or refresh and stores it in the state holder. Two
 * receivers, registered in onSetContentView and unregistered in onDestroy, edit that same group in
 * place through favBiz and unfavBiz. Every change is shown through onEnsureUi, which rebuilds the
 * adapter from the held group. Broadcasts that arrive before the first fetch succeeds are dropped,
 * because both handlers need a loaded list.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.BizList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.ui.adapter.BizAdapter;
import com.draronia.android.apps.ablightning.util.AnimUtils;
import com.draronia.android.apps.ablightning.util.NotificationUtils;

import java.io.IOException;
import java.util.List;

public class MyFollowedBizActivity extends AblightningBaseActivity {
	private static final String TAG = "MyFollowedBizActivity";
	private static final boolean DEBUG = false;

	private StateHolder mStateHolder;

	private ListView mListView;
	private BizAdapter mListAdapter;

	/**
	 * The broadcast must carry extras. A missing "biz" parcelable arrives as null, and favBiz
	 * ignores a null.
	 */
	private BroadcastReceiver mFavReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			favBiz((Biz) intent.getExtras().getParcelable("biz"));
		}
	};

	private BroadcastReceiver mUnfavReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unfavBiz((Biz) intent.getExtras().getParcelable("biz"));
		}
	};

	/**
	 * A null biz, or a list not loaded yet, is ignored. A newly followed one goes to position 0,
	 * and the list is rebuilt.
	 */
	private void favBiz(Biz bizToFav) {
		if (bizToFav != null && mStateHolder.getBizs() != null) {
			// No duplicate check is made: a biz that is already listed is added again, and one
			// unfollow removes only one copy.
			mStateHolder.getBizs().add(0, bizToFav);
			onEnsureUi();
		}
	}

	/**
	 * Removes only the first entry whose id equals the given biz's id, then rebuilds the list.
	 * With no match nothing changes and onEnsureUi is not called. The loop stops right after the
	 * removal, so the shifted indices are never visited.
	 */
	private void unfavBiz(Biz bizToUnfav) {
		if (bizToUnfav != null && mStateHolder.getBizs() != null) {
			List<Biz> bizs = mStateHolder.getBizs();
			for (int i = 0; i < bizs.size(); i++) {
				if (bizs.get(i).getId().equals(bizToUnfav.getId())) {
					bizs.remove(i);
					onEnsureUi();
					break;
				}
			}
		}
	}

	@Override
	protected void onSetContentView() {
		setContentView(R.layout.activity_my_followed_biz);

		setActionBarTitle(R.string.title_my_followed_biz);

		// list view
		mListView = (ListView) findViewById(R.id.list_view);
		// Transparent cache hint so the background shows while scrolling.
		mListView.setCacheColorHint(0x00000000);
		AnimUtils.setLayoutAnim_slidedownfromtop(mListView, this);

		// Register favorite and unfavorite broadcast receiver.
		registerReceiver(mFavReceiver, new IntentFilter(
				"com.draronia.android.apps.ablightning.intent.action.FAV_BIZ"));
		// Both receivers are registered here and unregistered in onDestroy. They live as long as
		// the screen and can fire before the first fetch has filled the list.
		registerReceiver(mUnfavReceiver, new IntentFilter(
				"com.draronia.android.apps.ablightning.intent.action.UNFAV_BIZ"));
	}

	@Override
	protected Object onCreateStateHolder() {
		mStateHolder = new StateHolder();

		return mStateHolder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mListAdapter != null) {
			mListAdapter.removeObserver();
		}

		// Each receiver is unregistered here, pairing with the registration in onSetContentView.
		unregisterReceiver(mFavReceiver);
		unregisterReceiver(mUnfavReceiver);
	}

	@Override
	protected void onEnsureUi() {

		// Show followed bizs.
		if (mStateHolder.getBizs() != null) {
			// A new adapter is built on every rebuild, including after each follow or unfollow, so
			// the old one's observer is detached first.
			if (mListAdapter != null) {
				mListAdapter.removeObserver();
			}
			mListAdapter = new BizAdapter(this);
			mListAdapter.setGroup(mStateHolder.getBizs());
			mListView.setAdapter(mListAdapter);

			// Set list item click listener.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Only the biz id is passed to BizActivity, under the "biz_id" extra.
					Biz biz = (Biz) mListAdapter.getItem(position);

					Intent intent = new Intent(MyFollowedBizActivity.this,
							BizActivity.class);
					intent.putExtra("biz_id", biz.getId());
					startActivity(intent);
				}
			});

			// Resume the slidedown animation.
			mListView.startLayoutAnimation();
		}
	}

	@Override
	protected void onLoadComplete() {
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
			if (result instanceof BizList) {
				mStateHolder.setBizs(((BizList) result).getBizs());
				onEnsureUi();
			}
		} else {
			// No cached list is kept here to fall back on. Any failure other than
			// NoAccountException shows a toast and closes the screen, while NoAccountException
			// leaves it open and empty.
			if (!(reason instanceof NoAccountException)) {
				NotificationUtils.ToastReasonForFailure(this, reason);
				finish();
			}
		}
	}

	@Override
	protected void onTaskStart() {
		showProgressDialog(R.string.loading);
	}

	private class StateHolder extends
			AblightningBaseActivity.StateHolder {

		private Group<Biz> mBizs;

		public Group<Biz> getBizs() {
			return mBizs;
		}

		public void setBizs(Group<Biz> bizs) {
			mBizs = bizs;
		}

		@Override
		protected AblightningBaseActivity.Task onCreateTask(int id, String... params) {
			// The user id is read when the task is created, so each refresh uses the current
			// account.
			return id == 1 ? new MyFollowedBizTask(
					MyFollowedBizActivity.this, getApp().getUserUid())
					: null;
		}
	}

	/**
	 * onTaskComplete expects this task's result to be a BizList; any other type is ignored.
	 */
	private static class MyFollowedBizTask extends
			AblightningBaseActivity.AccountTask {
		private String mUid;

		public MyFollowedBizTask(AblightningBaseActivity activity, String uid) {
			super(activity);
			this.mUid = uid;
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException, NoAccountException,
				InvalidSessionException, ParseException, AblightningException, IOException {
			return mActivity.getHttpService().getMyFollowedBiz(mUid);
		}
	}
}
