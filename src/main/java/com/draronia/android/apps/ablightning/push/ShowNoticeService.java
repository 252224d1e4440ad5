/*
 * Handles an opened notice notification in the background. It reads the "content" extra and either
 * broadcasts it to the running UI or boots the app with it, while the parent class manages the
 * wake lock.
 */
package com.draronia.android.apps.ablightning.push;

import android.content.Intent;

import com.draronia.android.apps.ablightning.intent.Action;
import com.draronia.android.apps.ablightning.ui.BootActivity;
import com.draronia.android.apps.ablightning.util.SystemUtils;

/**
 * Shows a notice the user opened from its notification: the running home screen gets SHOW_NOTICE
 * with the text; otherwise the app boots and shows it on the home screen.
 */
public class ShowNoticeService extends WakefulIntentService {

    private static final String TAG = "ShowNoticeService";
    private static final boolean DEBUG = false;

    public ShowNoticeService() {
        super(TAG);
    }

    @Override
    void doWakefulWork(Intent intent) {
        // May be null when the sender left out the extra. It is passed on as it is in both
        // branches.
        String content = intent.getStringExtra("content");
        if (SystemUtils.isTaskAlreadyRunning(this)) {
            Intent i = new Intent(Action.SHOW_NOTICE);
            i.putExtra("content", content);
            sendBroadcast(i);
        } else {
            Intent i = new Intent(this, BootActivity.class);
            // A service has no task of its own, so the new activity needs FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(BootActivity.EXTRA_BOOT_BY_NOTICE, content);
            startActivity(i);
        }
    }
}
