/*
 * Base screen that gives subclasses the application object, its HTTP service, progress dialogs, a
 * title-bar setter and short toasts. The progress-dialog calls are forwarded to an
 * ActivityDecorator built in onCreate, so they work only after onCreate has run.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.http.HttpService;
import com.draronia.android.apps.ablightning.util.ActivityDecorator;

public class AblightningActivity extends Activity {

    private ActivityDecorator mDecorator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and never replaced, so every showProgressDialog or dismissProgressDialog
        // call goes through this one decorator for the activity's lifetime.
        mDecorator = new ActivityDecorator(this);
    }

    public Ablightning getApp() {
        // The cast only succeeds when the manifest declares Ablightning as the application class;
        // otherwise it throws ClassCastException.
        return (Ablightning)getApplicationContext();
    }

    public HttpService getHttpService() {
        return getApp().getHttpService();
    }

    /**
     * @see mDecorator.showProgressDialog
     */
    public void showProgressDialog(int msgId) {
        // Resolving the id throws Resources.NotFoundException for an unknown string id before the
        // decorator is reached.
        mDecorator.showProgressDialog(getResources().getString(msgId));
    }

    /**
     * @see mDecorator.showProgressDialog
     */
    public void showProgressDialog(String msg) {
        mDecorator.showProgressDialog(msg);
    }

    public void showProgressDialog(String title, String msg) {
        mDecorator.showProgressDialog(title, msg);
    }

    /**
     * @see mDecorator.dismissProgressDialog
     */
    public void dismissProgressDialog() {
        mDecorator.dismissProgressDialog();
    }

    public void setActionBarTitle(CharSequence s) {
        // Layouts without a title_text view are allowed; the call then does nothing.
        TextView v = (TextView) findViewById(R.id.title_text);
        if (v != null) {
            v.setText(s);
        }
    }

    public void setActionBarTitle(int resId) {
        TextView v = (TextView) findViewById(R.id.title_text);
        if (v != null) {
            v.setText(getResources().getString(resId));
        }
    }

    protected void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int toastId) {
        Toast.makeText(this, getResources().getString(toastId), Toast.LENGTH_SHORT).show();
    }
}
