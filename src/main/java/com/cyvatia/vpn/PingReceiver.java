/*
 * Receives the ping alarm set by PingService and passes its intent to PingService.start, logging
 * the interval (300 s when absent).
 */
package com.cyvatia.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PingReceiver extends BroadcastReceiver {
	
	private static final String TAG = PingService.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, String.format("Ping alarm received. %s s", intent.getIntExtra("interval", 300)));
        PingService.start(context, intent);
    }
}
