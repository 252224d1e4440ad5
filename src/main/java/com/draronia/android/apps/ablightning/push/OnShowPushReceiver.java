/*
 * Sends a tap on the push notification either to the live UI as a broadcast or to a fresh boot of
 * the app.
 */
package com.draronia.android.apps.ablightning.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draronia.android.apps.ablightning.intent.Action;
import com.draronia.android.apps.ablightning.ui.BootActivity;
import com.draronia.android.apps.ablightning.util.SystemUtils;

/**
 * The push notification was opened: the running home screen gets SHOW_PUSH; otherwise the app
 * boots and shows the pushes on the home screen.
 */
public class OnShowPushReceiver extends BroadcastReceiver {

    private static final String TAG = "OnShowPushReceiver";
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Chooses between a broadcast that only a running screen can receive and a full start
        // through BootActivity.
        if (SystemUtils.isTaskAlreadyRunning(context)) {
            context.sendBroadcast(new Intent(Action.SHOW_PUSH));
        } else {
            Intent i = new Intent(context, BootActivity.class);
            // A receiver's context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the boot as started from a push, so that BootActivity goes on to show the
            // pushes.
            i.putExtra(BootActivity.EXTRA_BOOT_BY_PUSH, true);
            context.startActivity(i);
        }
    }
}
