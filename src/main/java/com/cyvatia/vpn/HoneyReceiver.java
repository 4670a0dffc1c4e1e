/*
 * A service that cannot be bound and, for as long as it exists, keeps a receiver registered for
 * the VPN connectivity broadcast that passes each broadcast to
 * ConnectivityReceiver.handleOnReceive.
 */
package com.cyvatia.vpn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralreren.vpn.VpnManager;

/**
 * From Honeycomb on, receives the connectivity broadcasts while CyvaTia is closed and hands each
 * to ConnectivityReceiver.
 */
public class HoneyReceiver extends Service {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityReceiver.handleOnReceive(context, intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		new VpnManager(this).registerConnectivityReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		// Unregistering must be given the same mReceiver instance that onCreate registered; a new
		// VpnManager works because it only wraps this context.
		new VpnManager(this).unregisterConnectivityReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
