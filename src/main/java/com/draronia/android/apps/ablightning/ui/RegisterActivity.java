/*
 * Collects a username, an email, a password and its confirmation, checks them on the device, then
 * registers the user in the background and logs them in. onClickRegister validates the fields and
 * starts task 1 through the StateHolder, which builds a RegisterTask whose onDoWork calls the HTTP
 * service's register. onTaskStart and onTaskComplete wrap that call in a progress dialog. On a
 * User result, the session is stored, the typed password is attached, the app logs the user in,
 * and RESULT_OK is returned. Intent extras can prefill the fields and show a skip link that also
 * returns RESULT_OK.
 */
package com.draronia.android.apps.ablightning.ui;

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
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;

public class RegisterActivity extends AblightningBaseActivity {
    private static final String TAG = "RegisterActivity";
    private static final boolean DEBUG = false;

    public static final String EXTRA_SHOW_JUMP = "show_jump";
    public static final String EXTRA_INITIAL_USERNAME = "initial_username";
    public static final String EXTRA_INITIAL_EMAIL = "initial_email";

    private EditText mUserNameEdit;
    private EditText mAccountEdit;
    private EditText mPasswordEdit;
    private EditText mPasswordVerifyEdit;

    private StateHolder mStateHolder;

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_register);

        mUserNameEdit = (EditText)findViewById(R.id.username_edit);
        UIUtils.initEdit(this, mUserNameEdit);
        mAccountEdit = (EditText) findViewById(R.id.account_edit);
        UIUtils.initEdit(this, mAccountEdit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        UIUtils.initEdit(this, mPasswordEdit);
        mPasswordVerifyEdit = (EditText) findViewById(R.id.password_verify_edit);
        UIUtils.initEdit(this, mPasswordVerifyEdit);
        
        // Without any extras, nothing is prefilled and the skip link keeps the visibility set by
        // the layout.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString(EXTRA_INITIAL_EMAIL) != null) {
                mAccountEdit.setText(getIntent().getExtras().getString(EXTRA_INITIAL_EMAIL));
            }
            
            if (getIntent().getExtras().getString(EXTRA_INITIAL_USERNAME) != null) {
                mUserNameEdit.setText(getIntent().getExtras().getString(EXTRA_INITIAL_USERNAME));
            }
    
            TextView jump = (TextView) findViewById(R.id.jump);
            // getBoolean yields false when the extra is absent, so with extras present the link
            // shows only if EXTRA_SHOW_JUMP is true.
            jump.setVisibility(getIntent().getExtras().getBoolean(EXTRA_SHOW_JUMP) ? View.VISIBLE
                    : View.GONE);
        }
    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        return mStateHolder;
    }

    @Override
    protected void onEnsureUi() {

    }

    @Override
    protected void onTaskStart() {
        showProgressDialog(R.string.registering);
    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();

        // A non-null result that is not a User only dismisses the dialog. A null result toasts the
        // failure reason.
        if (result != null) {
            if (result instanceof User) {
                User user = (User) result;
                // The returned session is handed to the HTTP service before the app records the
                // login.
                getHttpService().setSession(user.getSession());
                // The password is read from the field when the task completes, not carried back by
                // the task, and stored on the user passed to login.
                user.setPassword(mPasswordEdit.getText().toString());
                getApp().login(user);

                setResult(RESULT_OK);
                finish();
            }
        } else {
            NotificationUtils.ToastReasonForFailure(this, reason);
        }
    }

    private final class StateHolder extends
            AblightningBaseActivity.StateHolder {

        @Override
        protected Task onCreateTask(int id, String... params) {
            Task task = null;
            switch (id) {
                // Only id 1 builds a task, and params must be in the order user, password, email,
                // phone, city, matching onClickRegister. Any other id returns null.
                case 1:
                    task = new RegisterTask(RegisterActivity.this, params[0],
                            params[1], params[2], params[3], params[4]);
                    break;
            }
            return task;
        }
    }

    public void onClickRegister(View view) {
        String user = mUserNameEdit.getText().toString();
        String account = mAccountEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();
        String password_verify = mPasswordVerifyEdit.getText().toString();
        // Checks run in order and only the first failure is toasted. For example, with both
        // username and password empty, only the username message appears.
        if (TextUtils.isEmpty(user)) {
            Toast.makeText(this, R.string.register_error_username_empty, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.error_email_empty, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.register_error_password_empty, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(password_verify)) {
            Toast.makeText(this, R.string.register_error_password_verify, Toast.LENGTH_SHORT).show();
        } else {

            // Phone and city are always sent as null from this form.
            String phone = null;
            String city = null;
            // The only email check is the presence of "@": "a@b" is accepted, while "ab" gets the
            // invalid-email toast and no task starts.
            if (account.contains("@")) {
                String email = account;
                mStateHolder.startTask(1, user, password, email, phone, city);
            } else {
                Toast.makeText(this, R.string.error_email_invalid, Toast.LENGTH_SHORT).show(); 
            }
        }
    }

    public void onClickJump(View view) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Being a static nested class, the task holds no implicit reference to the activity and
     * reaches it only through mActivity from Task.
     */
    private static final class RegisterTask extends Task {
        private String mUser;
        private String mPassword;
        private String mEmail;
        private String mPhone;
        private String mCity;

        public RegisterTask(AblightningBaseActivity activity, String user,
                String password, String email, String phone, String city) {
            super(activity);
            mUser = user;
            mPassword = password;
            mEmail = email;
            mPhone = phone;
            mCity = city;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            // The server's answer is returned as is; onTaskComplete acts on it only when it is a
            // User.
            return mActivity.getHttpService().register(mUser, mPassword,
                    mEmail, mPhone, mCity);
        }
    }
}
