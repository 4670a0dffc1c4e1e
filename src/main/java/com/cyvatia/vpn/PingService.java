/*
 * Schedules periodic pings with AlarmManager. schedulePing sets a one-shot alarm whose broadcast
 * reaches PingReceiver, which calls start; start takes the lock and starts this service, copying
 * the fails, wake and interval extras. cancelPings and schedulePing both target PingReceiver with
 * request code 0. Extras do not count when PendingIntents are matched, so both refer to the same
 * alarm and at most one ping is ever pending.
 */
package com.cyvatia.vpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralreren.utils.MyIntentService;
import com.ralreren.utils.WakefulIntentService;
import com.ralreren.vpn.Util;

public class PingService extends WakefulIntentService {

	private static final String TAG = PingService.class.getSimpleName();

	public PingService() {
		super("PingService");
	}

	public static void cancelPings(Context context) {
		Intent intent = new Intent(context, PingReceiver.class);
		// This matches the PendingIntent built by schedulePing, so it cancels whichever ping is
		// scheduled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	/**
	 * interval is in seconds. For example, 300 gives a trigger 300000 ms after the current elapsed
	 * realtime; wake picks the wakeup alarm type, so the alarm also fires while the device sleeps.
	 */
	public static void schedulePing(Context context, int nFailures, boolean wake,
			int interval) {
		Log.d(TAG, String.format("Scheduling next ping in %ds", interval));
		Intent intent = new Intent(context, PingReceiver.class);
		intent.putExtra("fails", nFailures);
		intent.putExtra("wake", wake);
		intent.putExtra("interval", interval);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Computed in int, so an interval above 2147483 seconds overflows.
		final int ms = 1000 * interval;
		// cancel first
		am.cancel(pendingIntent);
		// set after interval
		long now = SystemClock.elapsedRealtime();
		long trigger = now + ms;
		am.set(wake ? AlarmManager.ELAPSED_REALTIME_WAKEUP
				: AlarmManager.ELAPSED_REALTIME, trigger, pendingIntent);
	}

	public static void start(Context context, Intent intent) {
		getLock(context).acquire();
		// If the lock is not held after acquire, this is only logged, and the service is still
		// started.
		if (!getLock(context).isHeld()) {
			Log.e(TAG, "Failed to acquire lock");
		}

		Log.d(TAG, String.format("Ping started. %d s", intent.getIntExtra(
				"interval", 300)));
		// The extras are copied with the same defaults the receiver uses: wake false, interval
		// 300, fails 0.
		Intent pingIntent = new Intent(context, PingService.class);
		pingIntent.putExtra("wake", intent.getBooleanExtra("wake", false));
		pingIntent.putExtra("interval", intent.getIntExtra("interval", 300));
		pingIntent.putExtra("fails", intent.getIntExtra("fails", 0));
		context.startService(pingIntent);
	}

	private static final boolean PING_FAIL_TEST = false;

	@Override
	protected MyIntentService.WorkStatus doWakefulWork(Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(this);
		Util.getGateway("ppp0");
		return null;
	}

	public boolean doPing(String gateway, int timeout, int count) {
		return true;
	}

	/**
	 * Ties a work status to an actor: the work is finished once the actor holds no bound service,
	 * and finishWork releases any binding still held.
	 */
	private class ActorStatus extends MyIntentService.WorkStatus {

		CyvaTiaActor mActor;

		ActorStatus(CyvaTiaActor actor, int time) {
			super(time);
			mActor = actor;
		}

		@Override
		protected void finishWork() {
			mActor.unbindBoundService();
		}

		@Override
		protected boolean isFinished() {
			return !mActor.hasBoundService();
		}

	}
}
