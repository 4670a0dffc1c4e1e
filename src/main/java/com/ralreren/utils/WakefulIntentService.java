package com.ralreren.utils;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An intent service whose work keeps the device awake. The sender takes the wake lock from
 * getLock before it starts the service; the lock is released when the work of that intent ends.
 */
public abstract class WakefulIntentService extends MyIntentService {
    private static final String LOCK_NAME = "com.ralreren.utils:WakefulIntentService";
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    private static PowerManager.WakeLock sLock;

    public WakefulIntentService(String name) {
        super(name);
    }

    /** The one partial wake lock that all wakeful work shares. */
    public static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
        }
        return sLock;
    }

    /**
     * Does the work of one intent under the wake lock.
     *
     * @return null when the work is done, or the status of work that is still going on
     */
    protected abstract MyIntentService.WorkStatus doWakefulWork(Intent intent);

    /** The time in milliseconds to wait for work whose status gives none. */
    protected int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            MyIntentService.WorkStatus status = doWakefulWork(intent);
            if (status != null) {
                status.await(getTimeout());
            }
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
