/*
 * Stand-in for the cwac-wakeful library, which no registry here serves: only what this app calls.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken when the work is sent and
 * released when it is done.
 */
public abstract class WakefulIntentService extends IntentService {
    private static PowerManager.WakeLock sWakeLock;

    public WakefulIntentService(String name) {
        super(name);
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
            sWakeLock.setReferenceCounted(true);
        }
        return sWakeLock;
    }

    public static void sendWakefulWork(Context context, Intent intent) {
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    /**
     * Runs on the service's worker thread.
     */
    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
