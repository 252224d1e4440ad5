/*
 * Starts push polling through PushPollingManager on any broadcast it receives. startPollingService
 * itself does nothing if polling is already marked active in this process.
 */
package com.draronia.android.apps.ablightning.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    
    private static final String TAG = "OnBootReceiver";
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        PushPollingManager.startPollingService(context);
    }
}
