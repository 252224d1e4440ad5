/*
 * Base for map screens, built on the map library's MapActivity, with the same task framework as
 * the standard base screen. It creates its own ActivityDecorator for progress dialogs and has its
 * own title, toast and nav-menu helpers. A StateHolder keeps at most one background Task across
 * rotation, attaching and detaching the screen as instances change. It registers no broadcasts and
 * loads no remote images.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.AbortException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.http.HttpService;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.ui.widget.QuickAction;
import com.draronia.android.apps.ablightning.util.ActivityDecorator;
import com.draronia.android.apps.ablightning.util.UIUtils;
import com.autonavi.mapapi.MapActivity;

import java.io.IOException;

public abstract class AblightningBaseMapActivity extends MapActivity {

    private static final String TAG = "AblightningBaseMapActivity";
    private static final boolean DEBUG = false;
    /**
     * Assigned in onCreate and passed to the recreated instance, so it survives rotation.
     */
    private StateHolder mStateHolder;
    /**
     * Null until onCreate; the progress-dialog methods depend on it.
     */
    private ActivityDecorator mDecorator;

    public Ablightning getApp() {
        return (Ablightning)getApplicationContext();
    }

    public HttpService getHttpService() {
        return getApp().getHttpService();
    }

    /**
     * @see mDecorator.showProgressDialog
     */
    public void showProgressDialog(int msgId) {
        // An unknown string id throws Resources.NotFoundException here.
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
        // A layout without title_text simply ignores the call.
        TextView v = (TextView) findViewById(R.id.title_text);
        if (v != null) {
            v.setText(s);
        }
    }

    protected void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int toastId) {
        Toast.makeText(this, getResources().getString(toastId), Toast.LENGTH_SHORT).show();
    }

    protected abstract void onSetContentView();

    protected abstract void onEnsureUi();

    protected abstract Object onCreateStateHolder();

    protected abstract void onTaskStart();

    protected abstract void onTaskComplete(AblightningType data, Exception reason);

    public void onNavClick(View view) {
        // The popup is anchored to the title bar's nav button if present, else to the clicked
        // view.
        View v = findViewById(R.id.title_home_nav_button);
        if (v == null) {
            v = view;
        }
        QuickAction qa = new QuickAction(v, QuickAction.Style.GRID);
        qa.addActionItem(R.string.nav_discounts,
                R.drawable.icon_discounts,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goHome(AblightningBaseMapActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_my_coupons,
                R.drawable.icon_my_coupons,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goMyCoupons(AblightningBaseMapActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_my_followed,
                R.drawable.icon_my_followed,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goMyFollowed(AblightningBaseMapActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_account,
                R.drawable.icon_account,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goAccount(AblightningBaseMapActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_settings,
                R.drawable.icon_settings,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goSettings(AblightningBaseMapActivity.this);
                    }
                });
        qa.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before onSetContentView so subclass hooks called during creation can already show
        // a progress dialog.
        mDecorator = new ActivityDecorator(this);
        onSetContentView();

        boolean first_load = true;
        // Non-null after a configuration change; the running task is attached to this instance and
        // its busy state is shown again.
        mStateHolder = (StateHolder) getLastNonConfigurationInstance();
        if (mStateHolder != null) {
            mStateHolder.setActivity(this);
            if (mStateHolder.isRunningTask()) {
                onTaskStart();
            }
            first_load = false;
        } else {
            mStateHolder = (StateHolder) onCreateStateHolder();
            if (mStateHolder == null) {
                // A null holder from the subclass aborts creation.
                throw new RuntimeException("createStateHolder must be overrided");
            }
        }

        onEnsureUi();

        // Only a fresh start calls onLoadComplete, so an initial load placed there is not repeated
        // after rotation.
        if (first_load) {
            onLoadComplete();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // With no screen attached, a task that finishes during recreation clears the holder but
        // calls no UI.
        mStateHolder.setActivity(null);
        return mStateHolder;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mStateHolder.isRunningTask()) {
            // With a restored running task this follows the onTaskStart call already made in
            // onCreate, so it must be safe to repeat.
            onTaskStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing for rotation keeps the task alive; only a finishing screen cancels it.
        if (isFinishing()) {
            mStateHolder.cancelAllTasks();
        }
    }

    /** Indicate route to destination displayed in the map */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.LOGIN) {
            // Continue the previous suspended task in-progress because an
            // Activity intent was fired (logging in user)
            if (resultCode == RESULT_OK) {
                // A login that returns any other result leaves this screen open; the task has
                // already reported its NoAccountException through onTaskComplete when a screen was
                // attached.
                mStateHolder.continueTask();
            }
        }
    }

    /**
     * Empty hook called once on a fresh start.
     */
    protected void onLoadComplete() {
        ;
    }

    /**
     * Keeps one task; a new startTask overwrites the reference without cancelling the previous
     * task.
     */
    public abstract static class StateHolder {
        protected Task mTask;
        protected boolean mIsRunningTask;
        protected int mTaskId;

        public boolean isRunningTask() {
            return mIsRunningTask;
        }

        public int getTaskId() {
            return mTaskId;
        }

        /**
         * Arguments reach onCreateTask only, and execute is called with none. A null task from
         * onCreateTask still records the id for continueTask.
         */
        public void startTask(int taskId, String... args) {
            mTaskId = taskId;
            mTask = onCreateTask(taskId, args);
            if (mTask != null) {
                mIsRunningTask = true;
                mTask.execute();
            }
        }

        /** A task that a later startTask replaced leaves the newer task's state alone. */
        public void completeTask(Task task) {
            if (mTask == task) {
                mIsRunningTask = false;
                mTask = null;
            }
        }

        public void suspendTask() {
        }

        /**
         * Restarts the last id with no arguments.
         */
        public void continueTask() {
            startTask(mTaskId);
        }

        public void setActivity(AblightningBaseMapActivity activity) {
            if (mTask != null) {
                mTask.setActivity(activity);
            }
        }

        public void cancelAllTasks() {
            // With mTask already null, the completeTask call made by onCancelled has nothing to
            // clear.
            mIsRunningTask = false;
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
        }

        protected abstract Task onCreateTask(int taskId, String... args);
    }

    /**
     * Any exception from onDoWork becomes mReason with a null result, and both are passed to the
     * attached screen on the main thread.
     */
    public static abstract class Task extends AsyncTask<String, Void, AblightningType> {
        protected AblightningBaseMapActivity mActivity;
        protected Exception mReason;
        // The holder is kept apart from mActivity, which is null while the screen is recreated.
        protected final StateHolder mStateHolder;

        public Task(AblightningBaseMapActivity activity) {
            mActivity = activity;
            // The holder must already be set on the activity, which holds when the task is created
            // inside onCreateTask.
            mStateHolder = activity.mStateHolder;
        }

        @Override
        protected void onPreExecute() {
            // Called without a null check, so the task must be started while a screen is attached.
            mActivity.onTaskStart();
        }

        @Override
        protected AblightningType doInBackground(String... args) {
            try {
                return onDoWork();
            } catch (Exception e) {
                mReason = e;
            }
            return null;
        }

        protected abstract AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException;

        @Override
        protected void onPostExecute(AblightningType ablightning) {
            if (mActivity != null) {
                mActivity.onTaskComplete(ablightning, mReason);
            }

            // Clears the holder even when detached, so the next instance does not show a stale
            // running state.
            mStateHolder.completeTask(this);
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                // A cancelled task reports null data with an AbortException.
                mActivity.onTaskComplete(null, new AbortException("abort"));
            }

            mStateHolder.completeTask(this);
        }

        public void setActivity(AblightningBaseMapActivity activity) {
            mActivity = activity;
        }

    }

    /**
     * On NoAccountException it opens LoginActivity with RequestCode.LOGIN, and the task is rerun
     * after a successful login.
     */
    public static abstract class AccountTask extends Task {

        public AccountTask(AblightningBaseMapActivity activity) {
            super(activity);
        }

        @Override
        protected AblightningType doInBackground(String... args) {
            // Other exceptions only record mReason, and NoAccountException is also passed on to
            // onTaskComplete. suspendTask does nothing unless the holder subclass overrides it.
            try {
                return onDoWork();
            } catch (NoAccountException e) {
                // Login can be opened only from an attached screen.
                if (mActivity != null) {
                    mStateHolder.suspendTask();
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivityForResult(intent, RequestCode.LOGIN);
                }
                mReason = e;
            } catch (InvalidSessionException e) {
                mReason = e;
            } catch (Exception e) {
                mReason = e;
            }

            return null;
        }

    }
}
