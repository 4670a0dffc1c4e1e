package com.ralreren.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Handles the intents it is started with one at a time, in order, on a worker thread, and stops
 * itself when the last one is done.
 */
public abstract class MyIntentService extends Service {
    private final String mName;
    private boolean mRedelivery;
    private volatile Looper mLooper;
    private volatile Handler mHandler;

    public MyIntentService(String name) {
        mName = name;
    }

    /**
     * When set, an intent whose handling was cut short by the process being killed is delivered
     * again.
     */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("MyIntentService[" + mName + "]");
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.sendMessage(mHandler.obtainMessage(0, startId, 0, intent));
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs on the worker thread. */
    protected abstract void onHandleIntent(Intent intent);

    /**
     * Work that goes on after its handler returned, such as a call whose answer comes later.
     */
    public abstract static class WorkStatus {
        private static final int POLL_MS = 100;

        private final int mTimeout;

        /** @param timeout the time in milliseconds the work may take; 0 or less for the default */
        public WorkStatus(int timeout) {
            mTimeout = timeout;
        }

        protected abstract boolean isFinished();

        protected abstract void finishWork();

        /**
         * Waits until the work is finished or its time runs out, then finishes it.
         */
        void await(int defaultTimeout) {
            long end = SystemClock.uptimeMillis() + (mTimeout > 0 ? mTimeout : defaultTimeout);
            try {
                while (!isFinished() && SystemClock.uptimeMillis() < end) {
                    Thread.sleep(POLL_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finishWork();
        }
    }
}
