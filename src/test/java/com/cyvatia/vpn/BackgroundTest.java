/*
 * Drives the app's receivers and services directly under Robolectric, with no screen open.
 * Connectivity broadcasts go out through VpnManager and are drained from the main looper. The
 * reconnect and ping services run on a wakeful worker whose wake lock is polled until it is
 * released. The FiveVpn password hand-off puts the password on the clipboard and later restores
 * the old text. Each test starts from the shared app, prefs and vpn fields of AppTest and checks
 * notifications, started services, stored preferences and the clipboard afterwards.
 */
package com.cyvatia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.text.ClipboardManager;

import com.ralreren.utils.WakefulIntentService;
import com.ralreren.vpn.FiveVpn;
import com.ralreren.vpn.UnsupportedProfile;
import com.ralreren.vpn.Util;
import com.ralreren.vpn.VpnManager;
import com.ralreren.vpn.VpnState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The work done while CyvaTia is closed. */
public class BackgroundTest extends AppTest {

    /**
     * Receivers only get the broadcast once the main looper runs, so idling it here lets every
     * assertion after a call see the receiver's effects.
     */
    private void broadcast(String profile, VpnState state, int err) {
        new VpnManager(app).broadcastConnectivity(profile, state, err);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker thread of a wakeful service run until its wake lock is released. */
    private PowerManager.WakeLock awaitRelease() {
        // Polls at most 200 times and advances the main looper 500 ms each round, so up to 100 s
        // of simulated time can pass. The lock is returned whether or not it was released, and the
        // caller asserts on it.
        PowerManager.WakeLock lock = WakefulIntentService.getLock(app);
        for (int i = 0; i < 200 && lock.isHeld(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
        }
        return lock;
    }

    @Test
    public void honeyReceiverPostsTheAppsNotifications() {
        Robolectric.buildService(HoneyReceiver.class).create();
        // A broadcast for any other profile name must leave no notification. Only the app's own
        // profile produces one, and it is posted as an ongoing event.
        broadcast("Other", VpnState.CONNECTED, 0);
        assertNull(notification());
        broadcast(CyvaTia.PROFILE_NAME, VpnState.CONNECTED, 0);
        assertEquals("CyvaTia is connected", notificationTitle());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void connectivityReceiverNotifiesBelowHoneycomb() {
        preHoneycomb();
        broadcast(CyvaTia.PROFILE_NAME, VpnState.CONNECTING, 0);
        assertEquals("CyvaTia is connecting", notificationTitle());
        broadcast(CyvaTia.PROFILE_NAME, VpnState.CONNECTED, 0);
        assertEquals("CyvaTia is connected", notificationTitle());
        // The time is stored as float seconds. Near 1.7e9 a float can only step by 128, so the
        // 300-second tolerance absorbs that rounding as well as the time the test takes.
        float now = System.currentTimeMillis() / 1000f;
        assertEquals(now, prefs.getFloat(ConnectivityReceiver.KEY_LAST_CONNECTED_TIME, -1), 300f);
        // An idle broadcast with error 0 removes the notification and starts no ReconnectService.
        broadcast(CyvaTia.PROFILE_NAME, VpnState.IDLE, 0);
        assertNull(notification());
        assertNull(startedService(ReconnectService.class));
    }

    @Test
    public void reconnectsFiveTimesWithDoublingDelay() {
        preHoneycomb();
        prefs.edit().putBoolean("reconnect", true).commit();
        broadcast(CyvaTia.PROFILE_NAME, VpnState.CONNECTED, 0);
        // After a connection, each failure (idle with error 101) starts ReconnectService with a
        // delay that doubles: 4, 8, 16, 32, 64. That makes five attempts, and each sets the
        // reconnecting flag and shows the reconnecting notification.
        for (int delay = 4; delay <= 64; delay *= 2) {
            broadcast(CyvaTia.PROFILE_NAME, VpnState.IDLE, 101);
            assertEquals(delay, startedService(ReconnectService.class).getIntExtra("delay", -1));
            assertTrue(prefs.getBoolean(ReconnectService.KEY_RECONNECTING, false));
            assertEquals("CyvaTia reconnecting...", notificationTitle());
        }
        // The sixth failure goes past the series, so no service is started and the attempt counter
        // goes back to 0.
        broadcast(CyvaTia.PROFILE_NAME, VpnState.IDLE, 101);
        assertNull(startedService(ReconnectService.class));
        assertEquals(0, prefs.getInt(ConnectivityReceiver.KEY_RECONNECT_ATTEMPTS, 0));
    }

    @Test
    public void aLongConnectionStartsAFreshSeries() {
        preHoneycomb();
        // Seeds, under raw key names, a series three attempts in at delay 32 whose last connection
        // was an hour ago. The next failure must restart at delay 4 with one attempt instead of
        // going on to 64.
        prefs.edit().putBoolean("reconnect", true).putInt("attempts", 3).putInt("delay", 32)
                .putFloat("last_time", System.currentTimeMillis() / 1000f - 3600).commit();
        broadcast(CyvaTia.PROFILE_NAME, VpnState.IDLE, 101);
        assertEquals(4, startedService(ReconnectService.class).getIntExtra("delay", -1));
        assertEquals(1, prefs.getInt(ConnectivityReceiver.KEY_RECONNECT_ATTEMPTS, 0));
    }

    @Test
    public void reconnectServiceReconnectsTheLastServer() {
        agreedWithAccount("pp1234", "secret");
        vpn.addAccount("pp1234", "secret");
        // With the reconnecting flag set, the worker connects the stored account's profile and
        // then removes the flag. reconnectAfter holds the wake lock before the service has even
        // run.
        prefs.edit().putBoolean(ReconnectService.KEY_RECONNECTING, true).commit();
        ReconnectService.reconnectAfter(app, 0);
        assertTrue(WakefulIntentService.getLock(app).isHeld());
        // The intent that reconnectAfter recorded is fed to a real service instance, so its worker
        // actually performs the reconnect.
        Robolectric.buildService(ReconnectService.class, startedService(ReconnectService.class))
                .create().startCommand(0, 1);

        assertFalse(awaitRelease().isHeld());
        assertEquals(CyvaTia.PROFILE_NAME, vpn.getConnected());
        assertFalse(prefs.contains(ReconnectService.KEY_RECONNECTING));
    }

    @Test
    public void cancelledReconnectConnectsNothing() {
        agreedWithAccount("pp1234", "secret");
        vpn.addAccount("pp1234", "secret");
        // This runs without KEY_RECONNECTING, which the test treats as a cancelled reconnect. The
        // worker still releases the lock but connects nothing.
        ReconnectService.reconnectAfter(app, 0);
        Robolectric.buildService(ReconnectService.class, startedService(ReconnectService.class))
                .create().startCommand(0, 1);
        assertFalse(awaitRelease().isHeld());
        assertNull(vpn.getConnected());
    }

    @Test
    public void pingAlarmRunsPingServiceUnderTheWakeLock() {
        // The receiver copies the alarm's interval extra onto the PingService intent and takes the
        // wake lock that the service's worker later releases.
        new PingReceiver().onReceive(app, new Intent(app, PingReceiver.class).putExtra("interval", 60));
        assertTrue(WakefulIntentService.getLock(app).isHeld());
        Intent ping = startedService(PingService.class);
        assertEquals(60, ping.getIntExtra("interval", -1));
        Robolectric.buildService(PingService.class, ping).create().startCommand(0, 1);
        assertFalse(awaitRelease().isHeld());
    }

    private Intent handOffPassword() {
        // Registers a resolvable VPN settings activity for the "android.net.vpn.SETTINGS" action
        // and puts known text on the clipboard. It then connects through an UnsupportedProfile,
        // which must hand off to FiveVpn, and returns the intent that launches it.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.vpn.VpnSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.net.vpn.SETTINGS"), settings);
        Util.setClipboardText(app, "old text");
        new CyvaTiaActor(app, new UnsupportedProfile()).connect("pp1234", "secret");
        Intent intent = nextActivity();
        assertEquals(FiveVpn.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getText().toString();
    }

    @Test
    public void passwordHandOffRestoresTheClipboardOnReturn() {
        ActivityController<FiveVpn> controller = Robolectric.buildActivity(FiveVpn.class,
                handOffPassword()).setup();
        assertEquals("secret", clipboard());
        assertEquals("com.android.settings.vpn.VpnSettings", nextActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_copy), ShadowToast.getTextOfLatestToast());

        // Returning to FiveVpn from the settings screen (pause, then resume) finishes it and puts
        // the earlier clipboard text back.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals("old text", clipboard());
    }

    @Test
    public void passwordHandOffRestoresTheClipboardAfterTheDelay() {
        ActivityController<FiveVpn> controller = Robolectric.buildActivity(FiveVpn.class,
                handOffPassword()).setup();
        // Without a return, the password stays on the clipboard for 29 s and is replaced within
        // the 30th second, when the activity also finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("secret", clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());
        assertEquals("old text", clipboard());
    }
}
