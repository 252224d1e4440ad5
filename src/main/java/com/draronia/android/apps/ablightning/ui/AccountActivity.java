/*
 * Shows the signed-in user's account screen: name, bound Sina and Tencent Weibo accounts, email,
 * phone and a push toggle. When loading completes, task 1 starts; the StateHolder builds it as a
 * ProfileTask that fetches the profile for the stored uid. onTaskComplete saves the User in both
 * the app and the StateHolder, then redraws through onEnsureUi. Edits open EditAccountActivity
 * with RequestCode.UPDATE_USER_INFO. On RESULT_OK the held User is refreshed from the app's stored
 * values and redrawn without a network call. The push checkbox saves the setting and starts or
 * stops the polling service.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.push.PushManager;
import com.draronia.android.apps.ablightning.push.PushPollingManager;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.util.NotificationUtils;

import java.io.IOException;

/**
 * Registers itself as the checkbox listener, so toggling push lands in onCheckedChanged.
 */
public class AccountActivity extends AblightningBaseActivity implements CompoundButton.OnCheckedChangeListener{

    private static final String TAG = "AccountActivity";
    private static final boolean DEBUG = false;

    /**
     * Set in onCreateStateHolder; its User stays null until the profile task returns one.
     */
    private StateHolder mStateHolder;
    
    private CheckBox mPushCheckBox;
    

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_account);
        setActionBarTitle(R.string.account_center);
        mPushCheckBox = (CheckBox)findViewById(R.id.push_checkbox);
        // The listener is detached while the saved state is applied, so restoring the box does not
        // call onCheckedChanged and restart or stop polling; it is attached again right after.
        mPushCheckBox.setOnCheckedChangeListener(null);
        mPushCheckBox.setChecked(getApp().isPushOn());
        mPushCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        return mStateHolder;
    }

    @Override
    protected void onEnsureUi() {
        // Before the profile arrives nothing is filled in, so the layout's defaults stay visible.
        User user = mStateHolder.getUser();
        if (user != null) {
            TextView username = (TextView) findViewById(R.id.user_name);
            username.setText(user.getName());
            
            // 新浪微博
            TextView sina_weibo_account = (TextView)findViewById(R.id.sina_weibo_account);
            // A null or empty value shows a placeholder string instead; the same rule applies to
            // Tencent Weibo, email and phone below.
            if (TextUtils.isEmpty(user.getSinaWeiboAccount())){
            	sina_weibo_account.setText(R.string.weibo_not_bound);
            } else {
            	sina_weibo_account.setText(user.getSinaWeiboAccount());
            }
            
            // 腾讯微博
            TextView tencent_weibo_account = (TextView)findViewById(R.id.tencent_weibo_account);
            if (TextUtils.isEmpty(user.getTencentWeiboAccount())){
            	tencent_weibo_account.setText(R.string.weibo_not_bound);
            } else {
            	tencent_weibo_account.setText(user.getTencentWeiboAccount());
            }
            
            TextView user_email = (TextView) findViewById(R.id.user_email);
            if (TextUtils.isEmpty(user.getEmail())) {
            	user_email.setText(R.string.email_phone_not_set);
            } else {
            	user_email.setText(user.getEmail());
            }
            TextView user_phone = (TextView) findViewById(R.id.user_phone);
            if (TextUtils.isEmpty(user.getPhone())) {
            	user_phone.setText(R.string.email_phone_not_set);
            } else {
            	user_phone.setText(user.getPhone());
            }
        }
    }

    @Override
    protected void onLoadComplete() {
        // Only id 1 maps to a task in onCreateTask (a ProfileTask); any other id yields null.
        mStateHolder.startTask(1);		
    }

    @Override
    public void onDestroy(){        
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {   
    	// Every edit screen is launched with this request code, so one branch covers them all; a
    	// result other than RESULT_OK leaves the display as it was.
    	if (requestCode == RequestCode.UPDATE_USER_INFO) {
    		if (result == Activity.RESULT_OK) {
        	  // Copies the app's current values into the held User; this does nothing if the
        	  // profile has not loaded yet.
        	  mStateHolder.updateUser();
        	  onEnsureUi();
    		}
        } else {
        	super.onActivityResult(requestCode, result, data);
        }
    }

	public void onClickMyCoupons(View v) {
		Intent intent = new Intent(this, MyCouponsActivity.class);
		startActivity(intent);
	}
	
	public void onClickMyFollowedBiz(View v) {
		Intent intent = new Intent(this, MyFollowedBizActivity.class);
		startActivity(intent);
	}
	
	public void onClickBindSinaWeibo(View v) {
		// Binding waits for the profile, which tells whether an account is bound.
		if (mStateHolder.getUser() == null) {
			return;
		}
		Intent intent = new Intent(this, EditAccountActivity.class);
		// A null or empty Sina account opens the bind flow, otherwise the unbind flow; the weibo
		// type and its display name go along as extras.
		if (TextUtils.isEmpty(mStateHolder.getUser().getSinaWeiboAccount())) {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_BIND_WEIBO);	
		} else {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_UNBIND_WEIBO);	
		}
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_TYPE, EditAccountActivity.WEIBO_TYPE_SINA);
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_NAME, getResources().getString(R.string.sina_weibo));
		startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}
	
	public void onClickBindTencentWeibo(View v) {
		// Same guard as for Sina: the bind or unbind choice needs the loaded profile.
		if (mStateHolder.getUser() == null) {
			return;
		}
		Intent intent = new Intent(this, EditAccountActivity.class);
		if (TextUtils.isEmpty(mStateHolder.getUser().getTencentWeiboAccount())) {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_BIND_WEIBO);	
		} else {
			intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_UNBIND_WEIBO);	
		}
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_TYPE, EditAccountActivity.WEIBO_TYPE_TENCENT);
		intent.putExtra(EditAccountActivity.EXTRA_WEIBO_NAME, getResources().getString(R.string.tencent_weibo));
		startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}
	
	public void onClickChangeEmail(View v) {
		Intent intent = new Intent(this, EditAccountActivity.class);
		// Email, phone and password edits need no loaded profile, so they skip the null check and
		// pass only the edit type.
		intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_EMAIL);
		startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}
	
	public void onClickChangePhone(View v) {
		Intent intent = new Intent(this, EditAccountActivity.class);
		intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_PHONE);
		startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}
	
	public void onClickChangePassword(View v) {
    	Intent intent = new Intent(this, EditAccountActivity.class);
    	intent.putExtra(EditAccountActivity.EXTRA_TYPE, EditAccountActivity.TYPE_PASSWORD);
    	startActivityForResult(intent, RequestCode.UPDATE_USER_INFO);
	}		
	
	public void onClickRefresh(View v) {
		// Reruns the same profile task as the initial load, with its progress dialog.
		mStateHolder.startTask(1);
	}
	
	public void onClickLogout(View v) {
		// Clears the session, broadcasts the HOME action, opens LoginActivity and finishes this
		// screen so Back cannot return to it.
		getApp().logout();
		sendBroadcast(new Intent("com.draronia.android.apps.ablightning.intent.action.HOME"));		
		// restart sign in activity
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saves the setting first. Enabling restarts polling; disabling stops it and clears any
		// pushes still waiting to be shown.
		getApp().setIsPushOn(isChecked);
		if (isChecked) {
			PushPollingManager.restartPollingService(this);
		} else {
			PushPollingManager.stopPollingService(this);
			PushManager.clearToBeNotifiedPushes(this);
		}
	}
    
    /**
     * Static, so it holds no hidden reference to the activity; it reaches the HTTP service through
     * the base task's mActivity.
     */
    private static final class ProfileTask extends AccountTask {
    	
    	/**
    	 * Fixed at construction from getApp().getUserUid().
    	 */
    	private String mUid;
    	
        public ProfileTask(AblightningBaseActivity activity, String uid) {
            super(activity);
            mUid = uid;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                ParseException, AblightningException, IOException {
            // Whatever this returns, or throws, comes back to onTaskComplete.
            return mActivity.getHttpService().profile(mUid);
        }
    }

    
    @Override
    protected void onTaskStart() {
        // Dismissed again at the start of onTaskComplete, whatever the outcome.
        showProgressDialog(R.string.profiling);
    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();
        if (result != null) {
            // A non-null result that is not a User is ignored.
            if (result instanceof User) {
                final User user = (User) result;
                getApp().updateUser(user);
                mStateHolder.setUser(user);
                onEnsureUi();
            }
        } else if (!(reason instanceof NoAccountException)) {
            NotificationUtils.ToastReasonForFailure(this, reason);
            finish();
        }
    }

    /**
     * Non-static, so it can call getApp() and build tasks with AccountActivity.this.
     */
    private class StateHolder extends AblightningBaseActivity.StateHolder {
        private User mUser;

        public User getUser() {
            return mUser;
        }

        public void setUser(User user) {
            mUser = user;
        }
        
        public void updateUser() {
        	if (mUser != null) {
        		mUser.setEmail(getApp().getUserEmail()); 
        		mUser.setPhone(getApp().getUserPhone());
                mUser.setPassword(getApp().getUserPassword());
                mUser.setSinaWeiboAccount(getApp().getUserSinaWeiboAccount());
                mUser.setTencentWeiboAccount(getApp().getUserTencentWeiboAccount());
        	}
        }

        @Override
        protected Task onCreateTask(int id, String... params) {
            // The uid is read at the moment the task is created, so a refresh uses the current
            // session.
            return id == 1 ? new ProfileTask(AccountActivity.this, getApp()
                    .getUserUid()) : null;
        }
    }
}
