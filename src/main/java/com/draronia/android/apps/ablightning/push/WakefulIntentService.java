/*
 * Base for services started from alarms or receivers, which must keep the device awake until their
 * work ends. One static wake lock is shared by all subclasses and senders. onHandleIntent is
 * final, so every subclass's doWakefulWork runs inside the release in finally.
 */
package com.draronia.android.apps.ablightning.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock. The sender takes the lock with
 * acquireStaticLock before startService; the service releases it when the work is done. The lock
 * is reference counted, so every acquire is matched by one release.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME = "com.draronia.android.apps.ablightning.push.WakefulIntentService";

    /**
     * Created lazily by getLock and shared by every subclass, so acquires from different senders
     * all count on this one lock.
     */
    private static PowerManager.WakeLock mLockStatic = null;

    abstract void doWakefulWork(Intent intent);

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized so that two first calls cannot create two locks. It uses the application
     * context, so the lock keeps no activity or service alive.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (mLockStatic == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            mLockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            mLockStatic.setReferenceCounted(true);
        }
        return mLockStatic;
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            // Not held when the service was started without the lock.
            PowerManager.WakeLock lock = getLock(this);
            // Each handled intent releases one count.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
