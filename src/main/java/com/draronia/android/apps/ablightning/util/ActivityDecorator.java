/*
 * Lazily creates one indeterminate ProgressDialog for the activity and reuses it on every show
 * call, so repeated shows update a single dialog instead of stacking new ones.
 * dismissProgressDialog hides the dialog only when it is showing.
 */
package com.draronia.android.apps.ablightning.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Owns the one progress dialog of an activity.
 */
public class ActivityDecorator {

    private Activity mActivity;

    private ProgressDialog mProgressDialog;

    public ActivityDecorator(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows the dialog with the message, or updates the message of the dialog already shown.
     */
    public void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    public void showProgressDialog(String title, String msg) {
        showProgressDialog(msg);
        // The title is set after show, on the dialog that showProgressDialog(msg) has just created
        // or reused.
        mProgressDialog.setTitle(title);
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
