/*
 * Reacts to VPN state broadcasts for this app's profile: it shows or clears status notifications
 * and, when a connection falls to idle, decides whether to reconnect with a growing delay. The
 * attempt count, next delay, last connection time and last error live in default shared
 * preferences between broadcasts, and a pending forced reconnect is read from "force_reconnect"
 * and consumed. Reconnection is scheduled through ReconnectService.reconnectAfter and announced by
 * broadcasting a CONNECTING state.
 */
package com.cyvatia.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralreren.vpn.VpnManager;
import com.ralreren.vpn.VpnState;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG = CyvaTia.class.getSimpleName();
	private static final String KEY_RECONNECT_DELAY = "delay";
	public static final String KEY_RECONNECT_ATTEMPTS = "attempts";
	public static final String KEY_LAST_CONNECTED_TIME = "last_time";

	public static final String ACTION_NAME = "cyvatia.connectivity";

	private static float getCurrentTimeSec() {
		return System.currentTimeMillis() / 1000;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are handled only when CyvaTia.isHoneyComb() is false; handleOnReceive is
		// public and static, so other code can call it directly.
		if (!CyvaTia.isHoneyComb()) {
			handleOnReceive(context, intent);
		}
	}

	public static void handleOnReceive(Context context, Intent intent) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	{
	if (intent.getAction().equals("vpn.connectivity")) {
	String profileName;
	try {
	profileName = intent.getStringExtra("profile_name");
	} catch (RuntimeException e) {
	Log.d(CyvaTia.TAG, "Received vpn message of unknown origin (possibly malicious third party VPN app)");
	return;
	}
	// Matching is a case-insensitive prefix test on the profile name; a broadcast without one is
	// ignored.
	if (profileName != null && profileName.toLowerCase().startsWith(CyvaTia.PROFILE_NAME.toLowerCase())) {
	VpnState state;
	try {
	// A missing state extra makes toString throw NullPointerException, which the RuntimeException
	// handler catches.
	state = VpnState.fromString(intent.getSerializableExtra("connection_state").toString());
	if (state == null) {
	return;
	}
	}catch (RuntimeException e) {
	Log.d(TAG, "Received VpnState of unknown type (possibly malicious third party VPN app)");
	return;
	}
	switch(state) {
	case CONNECTING: {
	SharedPreferences.Editor edit = prefs.edit();
	// The connecting notice appears only on a first attempt, so retries keep the reconnecting
	// notification.
	if (prefs.getInt(KEY_RECONNECT_ATTEMPTS, 0) == 0) {
	CyvaTia.setNotification(context, R.drawable.icon_status, null, "CyvaTia is connecting", "Please wait...");
	}
	edit.remove("last_error");
	edit.commit();
	break;
	}
	case CONNECTED: {
	SharedPreferences.Editor edit = prefs.edit();
	CyvaTia.setConnected(context);

	// Records a time only if none is stored; IDLE always removes it, so it marks the first
	// CONNECTED since the last drop.
	if (prefs.getFloat(KEY_LAST_CONNECTED_TIME, -1) < 0) {
	edit.putFloat(KEY_LAST_CONNECTED_TIME, getCurrentTimeSec()).commit();
	}
	break;
	}
	case IDLE: {
	if (CyvaTia.isHoneyComb()) {
	context.stopService(new Intent(context, HoneyReceiver.class));
	}
	CyvaTia.clearNotification(context);
	int err = intent.getIntExtra("err", 0);

	SharedPreferences.Editor edit = prefs.edit();
	int forceReconnect = prefs.getInt("force_reconnect", -1);
	edit.remove("force_reconnect");
	int lastError = prefs.getInt("last_error", 0);
	// Because && binds tighter than ||, this stops reconnection when auto-connect is off, or when
	// no forced reconnect is pending and the drop is not an error (err > 0) with reconnect
	// enabled.
	if (!Config.autoConnect(context) || (forceReconnect < 0)
	&& !(prefs.getBoolean("reconnect", false) && err > 0)) {
	// lastError still holds the previous drop's error, because the new err is stored only after
	// this branch.
	if (lastError == 0) {
	edit.remove(KEY_RECONNECT_ATTEMPTS);
	}
	if (err != 0) {
	CyvaTia.setDisconnected(context);
	}
	} else {
	// A forced reconnect starts a new series and uses the stored value as its delay.
	if (forceReconnect >= 0) {
	CyvaTia.setNotification(context, "CyvaTia connecting...");
	edit.putBoolean("ReconnectService.reconnecting", true);
	edit.remove(KEY_RECONNECT_ATTEMPTS);
	ReconnectService.reconnectAfter(context, forceReconnect);
	new VpnManager(context).broadcastConnectivity("CyvaTia", VpnState.CONNECTING, 0);
	} else {
	float lastTime = prefs.getFloat(KEY_LAST_CONNECTED_TIME, -1);
	int attempt = prefs.getInt(KEY_RECONNECT_ATTEMPTS, 0);
	// With no connection recorded since the last drop and no series running, no retry is made.
	if (lastTime > 0 || attempt > 0)
	{
	int delay = prefs.getInt(KEY_RECONNECT_DELAY, Config.RECONNECT_DELAY);
	// a connection that lasted long enough starts a fresh series of attempts
	if (lastTime > 0 && getCurrentTimeSec() > lastTime + 30)
	{
	attempt = 0;
	}
	// Starting from delay 4, attempts 1 to 5 wait 4, 8, 16, 32 and 64; doubling stops once the
	// delay reaches 60 or more, so 64 is stored again.
	if (attempt == 0) {
	delay = Config.RECONNECT_DELAY;
	}
	attempt++;
	// The sixth drop gives up: status is set to disconnected, the counter cleared and IDLE
	// broadcast.
	if (attempt <= 5) {
	edit.putInt(KEY_RECONNECT_ATTEMPTS, attempt);

	if (delay < 60) {
	edit.putInt(KEY_RECONNECT_DELAY, delay * 2);
	} else {
	edit.putInt(KEY_RECONNECT_DELAY, delay);
	}
	Log.d(TAG, String.format("Reconnecting attempt %d", attempt));
	new VpnManager(context).broadcastConnectivity("CyvaTia", VpnState.CONNECTING, err);
	CyvaTia.setNotification(context, "CyvaTia reconnecting...", "Tap to cancel...");
	edit.putBoolean("ReconnectService.reconnecting", true);
	ReconnectService.reconnectAfter(context, delay);
	} else {
	Log.d(TAG, "No more reconnection attempts");
	CyvaTia.setDisconnected(context);
	edit.remove(KEY_RECONNECT_ATTEMPTS);
	new VpnManager(context).broadcastConnectivity("CyvaTia", VpnState.IDLE, err);
	}
	}
	}
	}

	if (err != 0) {
	edit.putInt("last_error", err);
	}
	// Cleared on every drop so the next CONNECTED records a fresh time.
	edit.remove(KEY_LAST_CONNECTED_TIME).commit();
	break;
	}
	default:
	CyvaTia.clearNotification(context);
	}
	}
	}
}
}
}
