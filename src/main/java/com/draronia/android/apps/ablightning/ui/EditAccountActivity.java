/*
 * Lets the signed-in user edit one account item chosen by the launching intent's EXTRA_TYPE:
 * email, phone, password, or binding or unbinding a weibo account. onEnsureUi reads the extras and
 * shows only the matching controls. onClickOk checks the input and asks the StateHolder to start a
 * task id, and onCreateTask builds the background task from the current field values. Each task's
 * result comes back through onTaskComplete, which picks a branch by the result's class and mType,
 * updates the app's stored account data and finishes with RESULT_OK. Binding takes two steps:
 * RequestTokenTask stores a request token in the OAuthConstant singleton, an OAuthWebActivity
 * round trip returns a verifier, and AccessTokenTask reads that same stored token to finish.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.BindingWeiboException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Result;
import com.draronia.android.apps.ablightning.types.WeiboRequestToken;
import com.draronia.android.apps.ablightning.types.WeiboUser;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;
import com.draronia.android.apps.ablightning.weibo.OAuthConstant;

import java.io.IOException;

import weibo4andriod.User;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

/**
 * The activity is its own OnCheckedChangeListener, but onCheckedChanged is only wired to the share
 * checkbox, and only in TYPE_UNBIND_WEIBO mode.
 */
public class EditAccountActivity extends AblightningBaseActivity implements
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "EditAccountActivity";
    private static final boolean DEBUG = false;
    
    /**
     * Values accepted in EXTRA_TYPE. Each one selects the visible container, the Ok button's
     * behaviour and the task that is started. Any other value shows no section, and Ok then does
     * nothing.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_PASSWORD = 3;
    public static final int TYPE_BIND_WEIBO = 4;
    public static final int TYPE_UNBIND_WEIBO = 5;
    /**
     * Intent extra keys. The two weibo keys are read only for the bind and unbind modes.
     */
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_WEIBO_TYPE = "extra_weibo_type";
    public static final String EXTRA_WEIBO_NAME = "extra_weibo_name";
    
    /**
     * Values of EXTRA_WEIBO_TYPE. They are passed on to the weibo tasks, which pick the OAuth
     * calls and the server-side service name from them.
     */
    public static final int WEIBO_TYPE_SINA = 1;
    public static final int WEIBO_TYPE_TENCENT = 2;

    // Task ids handled by the state holder
    private static final int STATE_UPDATE_INFO = 1;
    private static final int STATE_CHANGE_PASSWORD = 2;
    /**
     * STATE_REQUEST_TOKEN must complete before STATE_ACCESS_TOKEN is started, because the access
     * step reads the request token that the first step stored in OAuthConstant.
     */
    private static final int STATE_REQUEST_TOKEN = 3;
    private static final int STATE_ACCESS_TOKEN = 4;
    private static final int STATE_UNBIND_WEIBO = 5;

    // Request code for the OAuth web page

    private StateHolder mStateHolder;
    private EditText mEmailEdit;
    private EditText mPhoneEdit;
    private EditText mOldPasswordEdit;
    private EditText mNewPasswordEdit;
    private EditText mNewPasswordVerifyEdit;
    private EditText mOAuthVerifierEdit;
    /**
     * Looked up only in TYPE_UNBIND_WEIBO mode, so it stays null in every other mode.
     */
    private CheckBox mShareCheckBox;
    /**
     * If the extras exist but lack EXTRA_TYPE, getInt returns 0. That value matches no TYPE_
     * constant, so no section is shown.
     */
    private int mType;
    private int mWeiboType;
    private String mWeiboName;

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_account_edit);
    }

    @Override
    protected Object onCreateStateHolder() {
        // The reference is kept so that the click handlers and onActivityResult can start tasks on
        // the same holder that the base class receives.
        mStateHolder = new StateHolder();
        return mStateHolder;
    }

    @Override
    protected void onEnsureUi() {
        mEmailEdit = (EditText) findViewById(R.id.user_email_edit);
        // Email and phone are prefilled from the app's stored values whatever the mode, because
        // onCreateTask and onTaskComplete read these fields later.
        mEmailEdit.setText(getApp().getUserEmail());
        mPhoneEdit = (EditText) findViewById(R.id.user_phone_edit);
        mPhoneEdit.setText(getApp().getUserPhone());
        mOldPasswordEdit = (EditText) findViewById(R.id.user_old_password_edit);
        mNewPasswordEdit = (EditText) findViewById(R.id.user_new_password_edit);
        mNewPasswordVerifyEdit = (EditText) findViewById(R.id.user_new_password_verify_edit);
        mOAuthVerifierEdit = (EditText) findViewById(R.id.user_verifier_edit);
        Intent intent = getIntent();
        // An intent without extras gives no mode to work in, so the activity closes at once.
        if (intent.getExtras() != null) {
            mType = intent.getExtras().getInt(EXTRA_TYPE);
            if (mType == TYPE_EMAIL) {
                setActionBarTitle(R.string.title_edit_email);
                View v = findViewById(R.id.user_email_container);
                v.setVisibility(View.VISIBLE);
            }else if (mType == TYPE_PHONE){
                setActionBarTitle(R.string.title_edit_phone);
                View v = findViewById(R.id.user_phone_container);
                v.setVisibility(View.VISIBLE);
            }else if (mType == TYPE_PASSWORD){
                setActionBarTitle(R.string.title_edit_password);
                View v = findViewById(R.id.user_password_container);
                v.setVisibility(View.VISIBLE);
            }else if (mType == TYPE_BIND_WEIBO){
                // Bind mode reveals no container. It only retitles the screen with the weibo name
                // and relabels Ok, which starts the request-token step.
                mWeiboType = intent.getExtras().getInt(EXTRA_WEIBO_TYPE);
                mWeiboName = intent.getExtras().getString(EXTRA_WEIBO_NAME);
                setActionBarTitle(mWeiboName);
                
                Button v = (Button)findViewById(R.id.ok_button);
                v.setText(R.string.bind);
            }else if (mType == TYPE_UNBIND_WEIBO){
                mWeiboType = intent.getExtras().getInt(EXTRA_WEIBO_TYPE);
                mWeiboName = intent.getExtras().getString(EXTRA_WEIBO_NAME);
                setActionBarTitle(mWeiboName);
                
                Button v = (Button)findViewById(R.id.ok_button);
                v.setText(R.string.unbind);
                
                View shareWeiboContainer = findViewById(R.id.user_share_weibo_container);
                shareWeiboContainer.setVisibility(View.VISIBLE);
                
                TextView tvSharePrompt = (TextView)findViewById(R.id.weibo_share_prompt);
                tvSharePrompt.setText(UIUtils.getShareWeiboPrompt(mWeiboName));
                
                mShareCheckBox = (CheckBox) findViewById(R.id.weibo_share_checkbox);
                // The listener is detached while the stored preference is loaded into the box, so
                // that setChecked does not call onCheckedChanged and write the same value back. It
                // is attached again afterwards.
                mShareCheckBox.setOnCheckedChangeListener(null);
                if (mWeiboType == WEIBO_TYPE_SINA){
                    mShareCheckBox.setChecked(getApp().isShareSinaWeibo());
                }else if (mWeiboType == WEIBO_TYPE_TENCENT){
                    mShareCheckBox.setChecked(getApp().isShareTencentWeibo());
                }
                mShareCheckBox.setOnCheckedChangeListener(this);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int result,
            final Intent data) {
        // The verifier from OAuthWebActivity is passed as params[0] to STATE_ACCESS_TOKEN. Any
        // result other than RESULT_OK leaves the binding unfinished, and no message is shown.
        if (requestCode == RequestCode.GET_OAUTH_VERIFIER){
            if (result == RESULT_OK){
                String oauth_verifier = data.getExtras().getString("oauth_verifier");
                mStateHolder.startTask(STATE_ACCESS_TOKEN, oauth_verifier);
            }
        }else{
            super.onActivityResult(requestCode, result, data);
        }
    }
    
    /**
     * Acts only when binding the WEIBO_TYPE_TENCENT service, and starts the same request-token
     * step as Ok in bind mode.
     */
    public void onClickGetOAuthVerifier(View view){
        if (mType == TYPE_BIND_WEIBO){
            if (mWeiboType == WEIBO_TYPE_TENCENT){
                mStateHolder.startTask(STATE_REQUEST_TOKEN);
            }
        }
    }

    public void onClickOk(View v) {
        if (mType == TYPE_EMAIL) {
            String email = mEmailEdit.getText().toString();
            // The email check only requires a non-empty value that contains '@'. For example,
            // "a@b" passes and "ab" shows the invalid-email toast.
            if (TextUtils.isEmpty(email)) {
                showToast(R.string.edit_error_email_empty);
            } else if (!email.contains("@")) {
                showToast(R.string.edit_error_email_invalid);
            } else {
                mStateHolder.startTask(STATE_UPDATE_INFO);
            }
        } else if (mType == TYPE_PHONE) {
            String phone = mPhoneEdit.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                showToast(R.string.edit_error_phone_empty);
            } else if (!TextUtils.isDigitsOnly(phone) || phone.length() != 11) {
                showToast(R.string.edit_error_phone_invalid);
            } else {
                mStateHolder.startTask(STATE_UPDATE_INFO);
            }
        } else if (mType == TYPE_PASSWORD) {
            String oldpwd = mOldPasswordEdit.getText().toString();
            String newpwd = mNewPasswordEdit.getText().toString();
            String newpwdverify = mNewPasswordVerifyEdit.getText().toString();
            // All three fields are required, and the new password must equal its repeat. The old
            // password is not compared locally; the server task decides whether it is correct.
            if (TextUtils.isEmpty(oldpwd) || TextUtils.isEmpty(newpwd)
                    || TextUtils.isEmpty(newpwdverify)) {
                showToast(R.string.edit_error_password_empty);
            } else if (!newpwd.equals(newpwdverify)) {
                showToast(R.string.edit_error_password_verify);
            } else {
                mStateHolder.startTask(STATE_CHANGE_PASSWORD);
            }
        } else if (mType == TYPE_BIND_WEIBO) {
            mStateHolder.startTask(STATE_REQUEST_TOKEN);
        } else if (mType == TYPE_UNBIND_WEIBO) {
            mStateHolder.startTask(STATE_UNBIND_WEIBO);
        }
    }

    @Override
    protected void onTaskStart() {
        // Picks the progress label: "binding" for the bind flow, and "editing" for every other
        // mode, including unbind.
        if (mType == TYPE_BIND_WEIBO) {
            showProgressDialog(R.string.binding);
        } else {
            showProgressDialog(R.string.editing);
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox writes the share preference as soon as it is toggled, whether or not the
        // user goes on to press Ok.
        if (mType == TYPE_UNBIND_WEIBO) {
            if (mWeiboType == WEIBO_TYPE_SINA) {
                getApp().setIsShareSinaWeibo(isChecked);
            }else if (mWeiboType == WEIBO_TYPE_TENCENT){
                getApp().setIsShareTencentWeibo(isChecked);
            }
        }
    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        // The dialog is dismissed first, so it closes on both success and failure.
        dismissProgressDialog();
        if (result != null) {
            // A Result ends the email, phone, password and unbind modes. The stored email or phone
            // is taken from the edit text at completion time, and the stored password is the new
            // one the user entered.
            if (result instanceof Result) {
                if (mType == TYPE_EMAIL) {
                    getApp().setUserEmail(mEmailEdit.getText().toString());
                    showToast(R.string.edit_email_success);
                    setResult(RESULT_OK);
                    finish();
                } else if (mType == TYPE_PHONE) {
                    getApp().setUserPhone(mPhoneEdit.getText().toString());
                    showToast(R.string.edit_phone_success);
                    setResult(RESULT_OK);
                    finish();
                } else if (mType == TYPE_PASSWORD) {
                    getApp().setUserPassword(mNewPasswordEdit.getText().toString());
                    showToast(R.string.edit_password_success);
                    setResult(RESULT_OK);
                    finish();
                } else if (mType == TYPE_UNBIND_WEIBO) {
                    if (mWeiboType == WEIBO_TYPE_SINA) {
                        // Unbinding clears the stored account name for that service to an empty
                        // string.
                        getApp().setUserSinaWeiboAccount("");
                    } else if (mWeiboType == WEIBO_TYPE_TENCENT) {
                        getApp().setUserTencentWeiboAccount("");
                    }
                    showToast(R.string.unbind_weibo_success);
                    setResult(RESULT_OK);
                    finish();
                }
            }else if(result instanceof WeiboRequestToken){
                if (mWeiboType == WEIBO_TYPE_SINA){
                    RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
                    String url = requestToken.getAuthorizationURL();
                    Intent intent = new Intent(this, OAuthWebActivity.class);
                    intent.putExtra("url", url);
                    startActivityForResult(intent, RequestCode.GET_OAUTH_VERIFIER);
                }else if (mWeiboType == WEIBO_TYPE_TENCENT){
                    RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
                    Intent intent = new Intent(this, OAuthWebActivity.class);
                    intent.putExtra("url", "https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + requestToken.getToken());
                    startActivityForResult(intent, RequestCode.GET_OAUTH_VERIFIER);
                }
            }else if(result instanceof WeiboUser){
                // Only AccessTokenTask returns a WeiboUser. Its screen name becomes the stored
                // account name for the bound service.
                WeiboUser wu = (WeiboUser) result;
                if (mType == TYPE_BIND_WEIBO) {
                    if (mWeiboType == WEIBO_TYPE_SINA) {
                        getApp().setUserSinaWeiboAccount(wu.getUserScreenName());
                    } else if (mWeiboType == WEIBO_TYPE_TENCENT) {
                        getApp().setUserTencentWeiboAccount(wu.getUserScreenName());
                    }
                    showToast(R.string.bind_weibo_success);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else {
            // A null result means the task failed. The reason is shown as a toast and the activity
            // stays open so the user can retry.
            NotificationUtils.ToastReasonForFailure(this, reason);
        }
    }

    /**
     * Maps task ids to tasks and reads the views and mode when the task is created. It returns
     * null when the id does not fit the current mode, for example STATE_ACCESS_TOKEN outside bind
     * mode.
     */
    private class StateHolder extends AblightningBaseActivity.StateHolder {
        @Override
        protected Task onCreateTask(int id, String... params) {
            if (id == STATE_UPDATE_INFO) {
                // Only the field being edited is non-null. The password sent is the one already
                // stored in the app, not one typed on this screen.
                String email = null;
                String phone = null;
                if (mType == TYPE_EMAIL) {
                    email = mEmailEdit.getText().toString();
                } else if (mType == TYPE_PHONE) {
                    phone = mPhoneEdit.getText().toString();
                }
                return new UpdateInfoTask(EditAccountActivity.this, EditAccountActivity.this.getApp()
                        .getUserUid(), email, phone, EditAccountActivity.this.getApp().getUserPassword());
            } else if (id == STATE_CHANGE_PASSWORD) {
                if (mType == TYPE_PASSWORD) {
                    String oldpwd = mOldPasswordEdit.getText().toString();
                    String newpwd = mNewPasswordEdit.getText().toString();
                    return new ChangePasswordTask(EditAccountActivity.this,
                            EditAccountActivity.this.getApp().getUserUid(), oldpwd, newpwd);
                }
            }else if (id == STATE_REQUEST_TOKEN) {
                if (mType == TYPE_BIND_WEIBO){
                    return new RequestTokenTask(EditAccountActivity.this, mWeiboType);
                }
            }else if (id == STATE_ACCESS_TOKEN) {
                if (mType == TYPE_BIND_WEIBO){
                    // params[0] is the OAuth verifier. Only onActivityResult starts this id with a
                    // parameter.
                    return new AccessTokenTask(EditAccountActivity.this, EditAccountActivity.this.getApp().getUserUid(), mWeiboType, params[0]);
                }
            }else if (id == STATE_UNBIND_WEIBO) {
                if (mType == TYPE_UNBIND_WEIBO){
                    return new UnbindWeiboTask(EditAccountActivity.this, EditAccountActivity.this.getApp().getUserUid(), mWeiboType);
                }
            }
            return null;
        }
    }

    /**
     * Sends the edited email or phone, with the stored password, in one HTTP service call. The
     * field not being edited is passed as null.
     */
    private static final class UpdateInfoTask extends AccountTask {
        private String mUid;
        private String mEmail;
        private String mPhone;
        private String mPassword;

        public UpdateInfoTask(AblightningBaseActivity activity, String uid,
                String email, String phone, String password) {
            super(activity);

            mUid = uid;
            mEmail = email;
            mPhone = phone;
            mPassword = password;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                ParseException, AblightningException, IOException {
            return mActivity.getHttpService().updateInfo(mUid, mEmail, mPhone,
                    mPassword);
        }
    }
    
    /**
     * Sends the old and new passwords to the HTTP service. On success, onTaskComplete stores the
     * new password locally.
     */
    private static final class ChangePasswordTask extends AccountTask {
        private String mUid;
        private String mOldPassword;
        private String mNewPassword;

        public ChangePasswordTask(AblightningBaseActivity activity, String uid,
                String oldPassword, String newPassword) {
            super(activity);

            mUid = uid;
            mOldPassword = oldPassword;
            mNewPassword = newPassword;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            return mActivity.getHttpService().changePassword(mUid, mOldPassword,
                    mNewPassword);
        }
    }
    
    /**
     * Extends Task rather than AccountTask, unlike the HTTP-only tasks in this class.
     */
    private static final class RequestTokenTask extends Task {
        private int mSnsType;
        public RequestTokenTask(AblightningBaseActivity activity, int snstype) {
            super(activity);
            mSnsType = snstype;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            try {
                WeiboRequestToken wrt = new WeiboRequestToken();
                if (mSnsType == WEIBO_TYPE_SINA){
                    // These consumer values are process-wide static state on Weibo and are
                    // mirrored into system properties. AccessTokenTask never sets them, so it
                    // relies on the values left here for the same service.
                    Weibo.CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";
                    Weibo.CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";
                }else{
                    Weibo.CONSUMER_KEY = "YOUR_QQ_CONSUMER_KEY";
                    Weibo.CONSUMER_SECRET = "YOUR_QQ_CONSUMER_SECRET";
                }
                System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
                System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
                Weibo weibo;
                if (mSnsType == WEIBO_TYPE_SINA){
                    // Each run obtains a fresh Weibo client for the chosen service from
                    // OAuthConstant.
                    weibo = OAuthConstant.getInstance().getNewWeibo();
                }else{
                    weibo = OAuthConstant.getInstance().getNewTencentWeibo();
                }
                
                RequestToken requestToken = null;
                if (mSnsType == WEIBO_TYPE_SINA){
                    // The WEIBO_TYPE_SINA service takes a callback string, while the
                    // WEIBO_TYPE_TENCENT service uses its own request-token call.
                    requestToken = weibo.getOAuthRequestToken("weibo4android://EditAccountActivity");
                }else if (mSnsType == WEIBO_TYPE_TENCENT){
                    requestToken = weibo.getOAuthRequestTokenQQ();
                }
                // The stored token is the shared state that onTaskComplete uses for the
                // authorization page and that AccessTokenTask exchanges later.
                OAuthConstant.getInstance().setRequestToken(requestToken);
                return wrt;
            } catch (WeiboException e) {
                Log.e(TAG, "weibo exception: " + e.toString());
                throw new BindingWeiboException(null);
            } catch (Exception e) {
                Log.e(TAG, "weibo exception: " + e.toString());
                throw new BindingWeiboException(null);
            }
        }
    }
    
    /**
     * Exchanges the verifier for an access token, resolves the user's names, and records the
     * binding on the server through the HTTP service.
     */
    private static final class AccessTokenTask extends Task {
        private int mSnsType;
        private String mUid;
        private String mOAuthVerifier;
        public AccessTokenTask(AblightningBaseActivity activity, String uid, int snstype, String oauthVerifier) {
            super(activity);
            mUid = uid;
            mSnsType = snstype;
            mOAuthVerifier = oauthVerifier;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            try {
                WeiboUser wu = new WeiboUser();
                // This must be the token that RequestTokenTask stored during the same binding
                // flow. A newer RequestTokenTask run would overwrite it.
                RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
                AccessToken accessToken = null;
                if (mSnsType == WEIBO_TYPE_SINA){
                    accessToken = requestToken.getAccessToken(mOAuthVerifier);
                }else if (mSnsType == WEIBO_TYPE_TENCENT){
                    accessToken = requestToken.getAccessTokenQQ(mOAuthVerifier);
                }
                
                // The access token is stored in the singleton, and the Weibo client is then given
                // the token and secret read back from OAuthConstant.
                OAuthConstant.getInstance().setAccessToken(accessToken);
                
                wu.setAccessToken(accessToken.getToken());
                wu.setAccessTokenSecret(accessToken.getTokenSecret());
                Weibo weibo;
                if (mSnsType == WEIBO_TYPE_SINA){
                    weibo = OAuthConstant.getInstance().getWeibo();
                }else{
                    weibo = OAuthConstant.getInstance().getTencentWeibo();
                }
                
                weibo.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant.getInstance().getTokenSecret());
                // For WEIBO_TYPE_SINA the id, name and screen name come from verifyCredentials.
                // For the other service the access token's name fills both name and screen name,
                // and a non-empty nickname then replaces the screen name.
                if (mSnsType == WEIBO_TYPE_SINA){
                    User user = weibo.verifyCredentials();
                    wu.setUserId(user.getId());
                    wu.setUserName(user.getName());
                    wu.setUserScreenName(user.getScreenName());
                } else {
                    wu.setUserName(accessToken.getName());
                    wu.setUserScreenName(accessToken.getName());
                    String nick = weibo.getUserInfoQQ();
                    if (!TextUtils.isEmpty(nick)) {
                        wu.setUserScreenName(nick);
                        
                    }
                }
                // The server identifies services as "sina" or "qq". UnbindWeiboTask uses the same
                // mapping, and the two must stay in step.
                String snsname = ""; 
                if (mSnsType == WEIBO_TYPE_SINA){
                    snsname = "sina"; 
                }else if (mSnsType == WEIBO_TYPE_TENCENT){
                    snsname = "qq"; 
                }
                // The server call's return value is ignored; the caller sees the WeiboUser. An
                // exception thrown here is caught below and also becomes a BindingWeiboException.
                mActivity.getHttpService().updateSns(mUid, snsname, wu.getAccessToken(), wu.getAccessTokenSecret(), wu.getUserScreenName());
                return wu;
            } catch (WeiboException e) {
                Log.e(TAG, "weibo exception: " + e.toString());
                throw new BindingWeiboException(null);
            } catch (Exception e) {
                Log.e(TAG, "weibo exception: " + e.toString());
                throw new BindingWeiboException(null);
            }
        }
    }
    
    /**
     * Removes the binding on the server for the given user and service type.
     */
    private static final class UnbindWeiboTask extends AccountTask {
        private int mSnsType;
        private String mUid;
        public UnbindWeiboTask(AblightningBaseActivity activity, String uid, int snstype) {
            super(activity);
            
            mUid = uid;
            mSnsType = snstype;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            // A weibo type other than the two known ones sends an empty service name.
            String snsname = ""; 
            if (mSnsType == WEIBO_TYPE_SINA){
                snsname = "sina"; 
            }else if (mSnsType == WEIBO_TYPE_TENCENT){
                snsname = "qq"; 
            }
            return mActivity.getHttpService().unbindSns(mUid, snsname);
        }
    }
}
