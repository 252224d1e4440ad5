/*
 * Base screen that runs at most one background task through a StateHolder, which survives rotation
 * through onRetainNonConfigurationInstance. onCreate inflates the layout, registers the two close
 * broadcasts, subscribes to the RemoteResourceManager, restores or creates the holder, builds the
 * UI, and calls onLoadComplete on a fresh start only. A Task reports start and result back to
 * whichever activity the holder has attached; while the activity is being recreated it is attached
 * to none. Remote images are drawn straight from cache or requested, then filled in later when the
 * manager notifies its observers.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.AbortException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.resource.RemoteResourceManager;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.ui.widget.QuickAction;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

public abstract class AblightningBaseActivity extends AblightningActivity {

    private static final String TAG = "AblightningBaseActivity";
    private static final boolean DEBUG = false;
    /**
     * Set in onCreate and handed to the next instance on rotation, so it outlives this activity
     * object.
     */
    private StateHolder mStateHolder;
    private RemoteResourceManager mRrm;
    private RemoteResourceManagerObserver mResourcesObserver;
    private Handler mResourceHandler;
    /**
     * Only one view is tracked; a later setRemoteImageView call replaces it, and a download still
     * pending for the earlier view no longer updates that view.
     */
    private ImageView mRemoteImageView;

    /**
     * Registered in onCreate and unregistered in onDestroy; every live screen derived from this
     * class finishes when the HOME action is broadcast.
     */
    private BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    /**
     * Same as the HOME receiver, for the SWITCH_CITY action.
     */
    private BroadcastReceiver mSwitchCityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    /**
     * Posting through mResourceHandler, created in onCreate on the main thread, makes the decode
     * and setImageBitmap run on that thread whatever thread sends the notification.
     */
    private class RemoteResourceManagerObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            mResourceHandler.post(mRunnablePhoto);
        }
    }

    private Runnable mRunnablePhoto = new Runnable() {

        @Override
        public void run() {
            // A non-null tag marks the view as still waiting for that Uri, so views already filled
            // are skipped on later notifications.
            if (mRemoteImageView != null && mRemoteImageView.getTag() != null) {
                Uri photoUrl = (Uri) mRemoteImageView.getTag();
                try {
                    InputStream is = mRrm.getInputStream(photoUrl);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    mRemoteImageView.setImageBitmap(bitmap);
                    // Clearing the tag marks the view as done, so later notifications for other
                    // resources do not decode it again.
                    mRemoteImageView.setTag(null);
                    mRemoteImageView.invalidate();
                } catch (IOException ex) {
                    Log.e(TAG, "Error decoding user photo on notification, ignoring.", ex);
                }
            }
        }

    };

    protected RemoteResourceManager getRemoteResourceManager() {
        return mRrm;
    }

    protected abstract void onSetContentView();

    protected abstract void onEnsureUi();

    protected abstract Object onCreateStateHolder();

    protected abstract void onTaskStart();

    protected abstract void onTaskComplete(AblightningType data, Exception reason);

    public void onNavClick(View view) {
        // The menu is anchored to the title bar's nav button when the layout has one, otherwise to
        // the view that was clicked.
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
                        UIUtils.goHome(AblightningBaseActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_my_coupons,
                R.drawable.icon_my_coupons,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goMyCoupons(AblightningBaseActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_my_followed,
                R.drawable.icon_my_followed,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goMyFollowed(AblightningBaseActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_account,
                R.drawable.icon_account,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goAccount(AblightningBaseActivity.this);
                    }
                });
        qa.addActionItem(R.string.nav_settings,
                R.drawable.icon_settings,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.goSettings(AblightningBaseActivity.this);
                    }
                });
        qa.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first so that onEnsureUi and any findViewById calls made later see the inflated
        // layout.
        onSetContentView();

        registerReceiver(mHomeReceiver,
                new IntentFilter("com.draronia.android.apps.ablightning.intent.action.HOME"));
        registerReceiver(mSwitchCityReceiver,
                new IntentFilter("com.draronia.android.apps.ablightning.intent.action.SWITCH_CITY"));

        // Created here on the main thread, so posted photo runnables run there.
        mResourceHandler = new Handler();

        mRrm = getApp().getRemoteResourceManager();
        mResourcesObserver = new RemoteResourceManagerObserver();
        mRrm.addObserver(mResourcesObserver);

        boolean first_load = true;
        // Non-null only when the activity is recreated after a configuration change; the running
        // task is then attached to this instance and the busy UI is restored through onTaskStart.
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
                // A subclass whose onCreateStateHolder returns null stops creation with this
                // exception.
                throw new RuntimeException("createStateHolder must be overrided");
            }
        }

        onEnsureUi();

        // Skipped on recreation, so a subclass that starts its first load in onLoadComplete does
        // not repeat it after a rotation.
        if (first_load) {
            onLoadComplete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mHomeReceiver);
        unregisterReceiver(mSwitchCityReceiver);

        // Drops a photo update not yet run so it cannot touch this destroyed screen, and
        // unsubscribes so the shared manager stops referencing it.
        mResourceHandler.removeCallbacks(mRunnablePhoto);
        if (mRrm != null) {
            mRrm.deleteObserver(mResourcesObserver);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaching first means a task that finishes before the next instance attaches skips
        // onTaskComplete, while still clearing the holder's running state.
        mStateHolder.setActivity(null);
        return mStateHolder;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a recreation with a running task, onTaskStart is called both in onCreate and here,
        // so subclasses must accept repeated calls.
        if (mStateHolder.isRunningTask()) {
            onTaskStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tasks are cancelled only when the screen is leaving for good; a pause caused by rotation
        // keeps the task for the next instance.
        if (isFinishing()) {
            mStateHolder.cancelAllTasks();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.LOGIN) {
            // Continue the previous suspended task in-progress because an
            // Activity intent was fired (logging in user)
            if (resultCode == RESULT_OK) {
                mStateHolder.continueTask();
                // If the activity fails (ie: user cancels login) then finish
                // this activity
            } else {
                finish();
            }
        }
    }

    /**
     * Hook for subclasses, empty by default, called once on a fresh start after onEnsureUi.
     */
    protected void onLoadComplete() {
        ;
    }

    /**
     * A cached image is decoded at once on the caller's thread; an IOException while reading
     * leaves the view as it was. Otherwise the Uri is stored as the view's tag and a download is
     * requested, and the observer fills the view later. A null uri only records the view.
     */
    protected void setRemoteImageView(ImageView iv, Uri uri) {
        mRemoteImageView = iv;
        if (uri != null) {
            if (mRrm.exists(uri)) {
                try {
                    InputStream is = mRrm.getInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    iv.setImageBitmap(bitmap);
                } catch (IOException e) {

                }
            } else {
                iv.setTag(uri);
                mRrm.request(uri);
            }
        }
    }

    /**
     * Holds at most one task; startTask replaces the reference without cancelling a task that is
     * still running.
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
         * The args go only to onCreateTask; execute gets none, so doInBackground always sees an
         * empty array. If onCreateTask returns null, mTaskId still changes but the running flag
         * does not.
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
         * Reruns the last task id without its original args.
         */
        public void continueTask() {
            startTask(mTaskId);
        }

        public void setActivity(AblightningBaseActivity activity) {
            if (mTask != null) {
                mTask.setActivity(activity);
            }
        }

        public void cancelAllTasks() {
            // Clearing the flag and the reference first makes the completeTask call from
            // onCancelled a no-op.
            mIsRunningTask = false;
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
        }

        protected abstract Task onCreateTask(int taskId, String... args);
    }

    /**
     * onDoWork runs on the background thread; any exception is stored in mReason and the result
     * becomes null, and both are handed to the attached activity on the main thread.
     */
    public static abstract class Task extends AsyncTask<String, Void, AblightningType> {
        protected AblightningBaseActivity mActivity;
        protected Exception mReason;
        // The holder is kept apart from mActivity, which is null while the screen is recreated.
        protected final StateHolder mStateHolder;

        public Task(AblightningBaseActivity activity) {
            mActivity = activity;
            // Reads the activity's holder, so a task must be built after that holder is assigned,
            // for example inside onCreateTask called from startTask.
            mStateHolder = activity.mStateHolder;
        }

        @Override
        protected void onPreExecute() {
            // mActivity is used here without a null check, so execute must be called while an
            // activity is attached.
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

            // Runs even when no activity is attached, so a holder restored later no longer reports
            // a running task.
            mStateHolder.completeTask(this);
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                // Cancellation reaches the screen as null data with an AbortException.
                mActivity.onTaskComplete(null, new AbortException("abort"));
            }

            mStateHolder.completeTask(this);
        }

        public void setActivity(AblightningBaseActivity activity) {
            mActivity = activity;
        }

    }

    /**
     * On NoAccountException it opens LoginActivity with RequestCode.LOGIN. onActivityResult then
     * reruns the task after a successful login, or finishes the screen otherwise.
     */
    public static abstract class AccountTask extends Task {

        public AccountTask(AblightningBaseActivity activity) {
            super(activity);
        }

        @Override
        protected AblightningType doInBackground(String... args) {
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
