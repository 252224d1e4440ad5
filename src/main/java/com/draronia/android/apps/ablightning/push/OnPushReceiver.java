package com.draronia.android.apps.ablightning.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnPushReceiver extends BroadcastReceiver {
	
	private static final String TAG = "OnPushReceiver";
	private static final boolean DEBUG = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, PushService.class);
        i.setAction(intent.getAction());
        i.setData(intent.getData());
        // The static wake lock is taken before the service starts, so the device stays awake
        // across the gap between this receiver returning and the service's work running.
        WakefulIntentService.acquireStaticLock(context);
        context.startService(i);
	}
}
