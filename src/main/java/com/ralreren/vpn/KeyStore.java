package com.ralreren.vpn;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

/**
 * The state of the device's credential storage, which holds the certificates of L2TP/IPSec
 * profiles. The storage opens with the device's lock screen: it is locked while the device is,
 * and uninitialized while the device has no secure lock screen to protect it.
 */
public class KeyStore {
    public static final int NO_ERROR = 1;
    public static final int LOCKED = 2;
    public static final int UNINITIALIZED = 3;
    public static final int SYSTEM_ERROR = 4;

    private static final String TAG = "KeyStore";

    private static final KeyStore sInstance = new KeyStore();

    private KeyStore() {
    }

    public static KeyStore getInstance() {
        return sInstance;
    }

    public int test() {
        KeyguardManager keyguard;
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        } catch (Exception e) {
            Log.e(TAG, "credential storage unreachable", e);
            return SYSTEM_ERROR;
        }
        if (!keyguard.isDeviceSecure()) {
            return UNINITIALIZED;
        }
        return keyguard.isDeviceLocked() ? LOCKED : NO_ERROR;
    }
}
