/*
 * Runs a repeating wakeup alarm that broadcasts to OnPushPollingReceiver, with a static mIsActive
 * flag that records whether polling has been started in this process. startPollingService sets the
 * alarm once, using delays read from the default preferences. retryPollingService and
 * restartPollingService cancel the alarm first and then set it again, the former using the retry
 * delay for the first run. Preference values are in seconds and are multiplied into milliseconds.
 */
package com.draronia.android.apps.ablightning.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.draronia.android.apps.ablightning.Ablightning;

public class PushPollingManager {

    private static final String TAG = "PushPollingManager";
    private static final boolean DEBUG = false;
    
    private static boolean mIsActive = false;

    public static boolean isActive() {
        return mIsActive;
    }
    
    public static void startPollingService(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Repeated calls set the alarm only once per process until realstopPollingService clears
        // the flag.
        if (!mIsActive) {
            // The flag is set before the delay check. A zero or negative setting therefore leaves
            // polling marked active with no alarm, and later start calls skip until a stop.
            mIsActive = true;
            
            // For example, a 60 s delay and an 1800 s interval give first = 60000 ms and interval
            // = 1800000 ms. Either value at or below zero means no alarm is set.
            int first = Ablightning.getPushFirstPollingDelay(prefs)*1000;
            int interval = Ablightning.getPushPollingInterval(prefs)*1000;
            if (first <= 0 || interval <= 0)
                return;

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires first after the delay, then every interval milliseconds, on the
            // elapsed-realtime clock, waking the device. An equal PendingIntent replaces any
            // earlier alarm.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                  SystemClock.elapsedRealtime() + first,
                  interval,
                  makePushPollingPendingIntent(context));
        }
    }
    
    /**
     * 重新启动轮询服务
     */
    public static void retryPollingService(Context context) {
        realstopPollingService(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Marked active even when the delays below turn out to be non-positive and no alarm is
        // set.
        mIsActive = true;
        int first = Ablightning.getPushRetryPollingDelay(prefs)*1000;
        int interval = Ablightning.getPushPollingInterval(prefs)*1000;
        if (first <= 0 || interval <= 0)
            return;
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              SystemClock.elapsedRealtime() + first,
              interval,
              makePushPollingPendingIntent(context));
    }
    
    /**
     * 不启用此方法
     */
    public static void stopPollingService(Context context) {
    }
    
    public static void restartPollingService(Context context) {
        realstopPollingService(context);
        startPollingService(context);
    }
    
    /**
     * Cancelling needs an equal PendingIntent, which makePushPollingPendingIntent rebuilds from
     * the same component.
     */
    private static void realstopPollingService(Context context) {
        mIsActive = false;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(makePushPollingPendingIntent(context));
    }
    
    /**
     * Uses request code 0 and no data, so every call yields an equal PendingIntent and at most one
     * polling alarm exists.
     */
    public static PendingIntent makePushPollingPendingIntent(Context context) {
        Intent intent = new Intent(context, OnPushPollingReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
