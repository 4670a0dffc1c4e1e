/*
 * Starts the platform's credential unlock screen by its action. If no activity answers that
 * action, the failure is written to the log instead of being thrown.
 */
package com.ralreren.vpn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the platform's screens for the device's credential storage.
 */
public class Credentials {
    public static final String UNLOCK_ACTION = "com.android.credentials.UNLOCK";

    private static final String TAG = "Credentials";

    private static final Credentials sInstance = new Credentials();

    private Credentials() {
    }

    public static Credentials getInstance() {
        return sInstance;
    }

    public void unlock(Context context) {
        try {
            context.startActivity(new Intent(UNLOCK_ACTION));
        } catch (ActivityNotFoundException e) {
            // When no activity handles the action, unlock returns normally, so callers cannot tell
            // that nothing opened.
            Log.w(TAG, "no credential unlock screen", e);
        }
    }
}
