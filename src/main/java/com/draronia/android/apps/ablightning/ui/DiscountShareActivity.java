/*
 * Screen that lets the user edit a text and post it to Sina Weibo, Tencent Weibo or both.
 * onSetContentView finds the views and keeps a live length counter under the text box, and
 * onCreateStateHolder then fills the box from the launching intent. onEnsureUi shows, for each
 * network, either a bind prompt or a checkbox synced with the app-wide share flag. Send turns
 * those flags into a network string and starts task 1 through the state holder, which posts via
 * the HTTP service while a progress dialog shows. The bind buttons open EditAccountActivity for a
 * result, and a RESULT_OK re-runs onEnsureUi.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;

public class DiscountShareActivity extends AblightningBaseActivity {

	/**
	 * Intent extra key whose string value prefills the share text box.
	 */
	public static final String EXTRA_DEFAULT_CONTENT = "default_share_content";
	private static final boolean DEBUG = false;
	private static final String TAG = "DiscountShareActivity";
	private StateHolder mStateHolder;
	private CheckBox mSinaCheckBox;
	private CheckBox mTencentCheckBox;
	private EditText mShareContentEdit;
	private TextView mShareContentCounterTextView;

	@Override
	protected void onSetContentView() {
		setContentView(R.layout.activity_discount_share);
		setActionBarTitle(R.string.share);
		mSinaCheckBox = (CheckBox) findViewById(R.id.sina_weibo_share_checkbox);
		mTencentCheckBox = (CheckBox) findViewById(R.id.tencent_weibo_share_checkbox);
		mShareContentEdit = (EditText) findViewById(R.id.share_content_edit);
		mShareContentCounterTextView = (TextView) findViewById(R.id.share_content_word_counter);
		// afterTextChanged also fires on setText, so the prefill from the intent updates the
		// counter too.
		mShareContentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mShareContentCounterTextView.setText(UIUtils
						.getShareContentWordCounter(DiscountShareActivity.this,
								s.length()));
			}
		});
	}

	@Override
	protected Object onCreateStateHolder() {
		mStateHolder = new StateHolder();
		// Relies on mShareContentEdit already being set by onSetContentView.
		mShareContentEdit.setText(getIntent().getExtras().getString(
				EXTRA_DEFAULT_CONTENT));
		return mStateHolder;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only account edits started from this screen are handled here; a cancelled or failed edit
		// leaves the UI unchanged.
		if (requestCode == RequestCode.UPDATE_USER_INFO) {
			if (resultCode == Activity.RESULT_OK) {
				onEnsureUi();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onEnsureUi() {
		// No stored account shows the bind prompt and hides the checkbox; a stored account does
		// the reverse.
		if (TextUtils.isEmpty(getApp().getUserSinaWeiboAccount())) {
			findViewById(R.id.sina_weibo_container).setVisibility(View.VISIBLE);
			findViewById(R.id.sina_weibo_check_container).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.sina_weibo_container).setVisibility(View.GONE);
			findViewById(R.id.sina_weibo_check_container).setVisibility(
					View.VISIBLE);
		}
		if (TextUtils.isEmpty(getApp().getUserTencentWeiboAccount())) {
			findViewById(R.id.tencent_weibo_container).setVisibility(
					View.VISIBLE);
			findViewById(R.id.tencent_weibo_check_container).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.tencent_weibo_container).setVisibility(View.GONE);
			findViewById(R.id.tencent_weibo_check_container).setVisibility(
					View.VISIBLE);
		}

		// The listener is detached before setChecked so the programmatic change does not fire it
		// and write back to the app flag. A fresh listener is attached on every call, because
		// onEnsureUi runs again after each account edit.
		mSinaCheckBox.setOnCheckedChangeListener(null);
		mSinaCheckBox.setChecked(getApp().isShareSinaWeibo());
		mSinaCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						getApp().setIsShareSinaWeibo(isChecked);
					}
				});

		mTencentCheckBox.setOnCheckedChangeListener(null);
		mTencentCheckBox.setChecked(getApp().isShareTencentWeibo());
		mTencentCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						getApp().setIsShareTencentWeibo(isChecked);
					}
				});
	}

	public void onClickSend(View v) {
		String content = mShareContentEdit.getText().toString();
		String sns = "";
		// The target comes from the app-wide flags, not the checkboxes directly. Both true gives
		// "sina|qq", only Sina gives "sina", only Tencent gives "qq", and neither leaves the empty
		// string.
		if (getApp().isShareSinaWeibo() && getApp().isShareTencentWeibo()) {
			sns = "sina|qq";
		} else if (getApp().isShareSinaWeibo()) {
			sns = "sina";
		} else if (getApp().isShareTencentWeibo()) {
			sns = "qq";
		}
		// Empty content is checked first, so with no text and no network only the content error
		// shows.
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.error_share_content_empty);
		} else if (TextUtils.isEmpty(sns)) {
			showToast(R.string.error_no_sns_bind);
		} else {
			// Task id 1 maps to the share task in StateHolder.onCreateTask, which reads the
			// network string as the first param and the content as the second.
			mStateHolder.startTask(1, sns, content);
		}
	}

	public void onClickBindSinaWeibo(View v) {
		Intent intent = new Intent(this, EditAccountActivity.class);
		// Whether the account screen binds or unbinds follows from whether a Sina account is
		// stored.
		if (TextUtils.isEmpty(getApp().getUserSinaWeiboAccount())) {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_BIND_WEIBO);
		} else {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_UNBIND_WEIBO);
		}
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_TYPE, EditAccountActivity.WEIBO_TYPE_SINA);
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_NAME, getResources()
				.getString(R.string.sina_weibo));
		startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}

	public void onClickBindTencentWeibo(View v) {
		Intent intent = new Intent(this, EditAccountActivity.class);
		// Same as the Sina flow, but keyed on the Tencent account and type.
		if (TextUtils.isEmpty(getApp().getUserTencentWeiboAccount())) {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_BIND_WEIBO);
		} else {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_UNBIND_WEIBO);
		}
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_TYPE, EditAccountActivity.WEIBO_TYPE_TENCENT);
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_NAME, getResources()
				.getString(R.string.tencent_weibo));
		startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}

	@Override
	protected void onTaskComplete(AblightningType result, Exception reason) {
		dismissProgressDialog();
		// A Result shows success and closes the screen. Any other non-null type only dismisses the
		// dialog. A null result shows a toast built from the failure reason.
		if (result != null) {
			if (result instanceof com.draronia.android.apps.ablightning.types.Result) {
				showToast(R.string.send_success);
				finish();
			}
		} else {
			NotificationUtils.ToastReasonForFailure(this, reason);
		}
	}

	@Override
	protected void onTaskStart() {
		showProgressDialog(R.string.loading);
	}

	/**
	 * Static, so it keeps no implicit reference to the activity. It reaches the activity only
	 * through the mActivity it inherits.
	 */
	private static class SnsShareTask extends AccountTask {

		private String mUid;
		private String mSns;
		private String mContent;

		public SnsShareTask(AblightningBaseActivity activity, String uid,
				String sns, String content) {
			super(activity);
			mUid = uid;
			mSns = sns;
			mContent = content;
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException,
				NoAccountException, InvalidSessionException, ParseException,
				AblightningException, IOException {
			// Returns whatever the HTTP service's shareSns returns for this user, network string
			// and text.
			return mActivity.getHttpService().shareSns(mUid, mSns, mContent);
		}

	}

	private class StateHolder extends AblightningBaseActivity.StateHolder {

		@Override
		protected Task onCreateTask(int taskId, String... params) {
			// 1: share task
			if (taskId == 1) {
				return new SnsShareTask(DiscountShareActivity.this,
						DiscountShareActivity.this.getApp().getUserUid(),
						params[0], params[1]);
			}
			return null;
		}

	}
}
