/*
 * Handles a tap on a notice notification. It takes the static wake lock and then starts
 * ShowNoticeService, copying the notice text from the content extra that PushService put on the
 * intent.
 */
package com.draronia.android.apps.ablightning.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnShowNoticeReceiver extends BroadcastReceiver {
	
	private static final String TAG = "OnShowNoticeReceiver";
	private static final boolean DEBUG = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WakefulIntentService.acquireStaticLock(context);
        Intent i = new Intent(context, ShowNoticeService.class);
        i.putExtra("content", intent.getExtras().getString("content"));
        context.startService(i);
	}
}
