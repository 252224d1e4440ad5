/*
 * Signs a user in from an account and password form, then routes them onward. onClickLogin checks
 * both fields, picks a login type and starts task 1 through the state holder, whose onCreateTask
 * builds a LoginTask that calls the HTTP service's login. When the task completes, onTaskComplete
 * hands the session and user to the app and calls goActivity. The EXTRA_OPTION value kept in the
 * state holder decides whether goActivity opens NearbyDiscountsActivity or returns RESULT_OK to
 * the caller. A successful registration started from here ends the same way.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;

public class LoginActivity extends AblightningBaseActivity {
	private static final String TAG = "LoginActivity";
	private static final boolean DEBUG = false;

	/**
	 * Intent extras read by this screen: EXTRA_OPTION carries a routing option, and only the value
	 * EXTRA_OPTION_GO_HOME changes what goActivity does. EXTRA_SHOW_JUMP toggles the skip link and
	 * is forwarded to registration.
	 */
	public static final String EXTRA_OPTION = "option";
	public static final String EXTRA_OPTION_GO_HOME = "go_home";
	public static final String EXTRA_SHOW_JUMP = "show_jump";

	private StateHolder mStateHolder;

	private EditText mUserEdit;
	private EditText mPasswordEdit;
	private boolean mShowJump;

	@Override
	protected void onSetContentView() {
		setContentView(R.layout.activity_login);

		mUserEdit = (EditText) findViewById(R.id.account_edit);
		UIUtils.initEdit(this, mUserEdit);
		// Prefills the account field with the name the app already holds, so a returning user only
		// has to type the password.
		if (!TextUtils.isEmpty(getApp().getUserName())) {
			mUserEdit.setText(getApp().getUserName());
		}

		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		UIUtils.initEdit(this, mPasswordEdit);

		// Without extras the flag stays false and the jump view keeps whatever visibility the
		// layout gives it.
		mShowJump = false;
		TextView jump = (TextView) findViewById(R.id.jump);
		if (getIntent().getExtras() != null) {
			// getBoolean yields false when the key is absent, which hides the jump view.
			mShowJump = getIntent().getExtras().getBoolean(EXTRA_SHOW_JUMP);
			jump.setVisibility(mShowJump ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected Object onCreateStateHolder() {
		mStateHolder = new StateHolder();

		// The option is copied only when present. Otherwise it stays null and goActivity takes the
		// RESULT_OK branch.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString(EXTRA_OPTION) != null) {
			mStateHolder.setOption(getIntent().getExtras().getString(
					EXTRA_OPTION));
		}

		return mStateHolder;
	}

	@Override
	protected void onEnsureUi() {
	}

	@Override
	protected void onTaskStart() {
		showProgressDialog(R.string.logining);
	}

	@Override
	protected void onTaskComplete(AblightningType result, Exception reason) {
		dismissProgressDialog();

		// A null result means the task failed and reason says why. A non-null result that is not a
		// User is ignored, and the screen stays open.
		if (result != null) {
			// Success.
			if (result instanceof User) {
				User user = (User) result;
				// The session goes to the HTTP service before the user is passed to
				// getApp().login.
				getHttpService().setSession(user.getSession());

				// The password typed in the field is set on the returned user before the app
				// receives it.
				user.setPassword(mPasswordEdit.getText().toString());

				getApp().login(user);

				goActivity();
			}
		} else {
			NotificationUtils.ToastReasonForFailure(this, reason);
		}
	}

	/**
	 * Only a successful return from RegisterActivity, started by onClickRegister, is acted on.
	 * Other request codes and cancelled results leave this screen as it is.
	 */
	@Override
	public void onActivityResult(int requestCode, int result, Intent data) {
		// Invoked after sign up.
		if (requestCode == RequestCode.REGISTER
				&& result == Activity.RESULT_OK) {
			goActivity();
		}
	}

	/**
	 * Both branches finish this screen. CLEAR_TOP brings an existing NearbyDiscountsActivity in
	 * the task to the front and removes the activities above it.
	 */
	private void goActivity() {
		if (EXTRA_OPTION_GO_HOME.equals(mStateHolder.getOption())) {
			Intent intent = new Intent(this, NearbyDiscountsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			setResult(Activity.RESULT_OK);
		}

		finish();
	}

	public void onClickLogin(View view) {
		String user = mUserEdit.getText().toString();
		String password = mPasswordEdit.getText().toString();

		if (TextUtils.isEmpty(user)) {
			Toast.makeText(this, R.string.error_account_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.error_password_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The login type is 1 for a plain account name and 2 when the text contains '@'; for
		// example "bob" gives 1 and "bob@x" gives 2. It travels as a string because task
		// parameters are strings, and onCreateTask parses it back.
		int logintype = 1;
		if (user.contains("@"))
			logintype = 2; // email login type.

		mStateHolder.startTask(1, user, password,
				String.valueOf(logintype));
	}

	public void onClickRegister(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);

		String account = mUserEdit.getText().toString();
		// The typed account goes to registration as an email or as a username, chosen by the same
		// '@' test that login uses.
		if (!TextUtils.isEmpty(account)) {
			if (account.contains("@"))
				intent.putExtra("initial_email", account);
			else
				intent.putExtra("initial_username", account);
		}

		intent.putExtra(EXTRA_SHOW_JUMP, mShowJump);
		startActivityForResult(intent, RequestCode.REGISTER);
	}

	/**
	 * Skips sign-in and goes straight to NearbyDiscountsActivity, finishing this screen without
	 * setting a result.
	 */
	public void onClickJump(View view) {
		Intent intent = new Intent(this, NearbyDiscountsActivity.class);
		startActivity(intent);
		finish();
	}

	private final class StateHolder extends
			AblightningBaseActivity.StateHolder {
		private String mOption;

		@Override
		protected AblightningBaseActivity.Task onCreateTask(int id,
				String... params) {
			// Task id 1 is the only id handled. params must hold user, password and a numeric
			// login type in that order, or parseInt throws.
			return id == 1 ? new LoginTask(
					LoginActivity.this, params[0], params[1],
					Integer.parseInt(params[2])) : null;
		}

		public String getOption() {
			return mOption;
		}

		public void setOption(String option) {
			mOption = option;
		}
	}

	/**
	 * Static, so it holds no implicit reference to the activity; it reaches the HTTP service
	 * through the mActivity it inherits from Task.
	 */
	private static final class LoginTask extends
			AblightningBaseActivity.Task {
		private String mUser;
		private String mPwd;
		private int mLoginType;

		public LoginTask(AblightningBaseActivity activity, String user,
				String pwd, int loginType) {
			super(activity);
			this.mUser = user;
			this.mPwd = pwd;
			this.mLoginType = loginType;
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException, NoAccountException,
				InvalidSessionException, ParseException, AblightningException, IOException {
			return mActivity.getHttpService().login(mUser, mPwd, mLoginType);
		}
	}
}
