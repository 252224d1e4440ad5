/*
 * Alarm receiver that passes each polling pass on to PushPollingService.
 */
package com.draronia.android.apps.ablightning.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs one polling pass for the repeating alarm, holding the wake lock from here until
 * PushPollingService has done its work.
 */
public class OnPushPollingReceiver extends BroadcastReceiver {

    private static final String TAG = "OnPushPollingReceiver";
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is taken before startService because the receiver returns at once, and the
        // device could otherwise sleep before the service runs.
        WakefulIntentService.acquireStaticLock(context);
        context.startService(new Intent(context, PushPollingService.class));
    }
}
