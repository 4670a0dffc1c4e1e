/*
 * Robolectric tests of the main screen with the SDK level lowered below Honeycomb, where the app
 * binds the system VPN service and connects by itself. Each test starts with an agreed account of
 * pp1234 and secret in the preferences, and the same account known to the vpn service, so
 * connecting succeeds unless a test changes the password. Work done on other threads is let
 * through with settle(), and timed behaviour is driven by idling the main looper for a set
 * duration.
 */
package com.cyvatia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.ralreren.vpn.VpnManager;
import com.ralreren.vpn.VpnState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The main screen on a device below Honeycomb, where CyvaTia talks to the VPN service itself. */
public class AutoConnectTest extends AppTest {

    @Before
    public void account() {
        preHoneycomb();
        agreedWithAccount("pp1234", "secret");
        vpn.addAccount("pp1234", "secret");
    }

    /**
     * Launches, clicks connect and settles, which leaves the vpn reporting the profile as
     * connected when the account matches.
     */
    private CyvaTia connected() {
        CyvaTia activity = launch();
        activity.findViewById(R.id.connect).performClick();
        settle();
        return activity;
    }

    @Test
    public void statusOnOpenShowsConnect() {
        CyvaTia activity = launch();
        assertEquals(app.getString(R.string.not_connected_msg), text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        // The button text carries the label of the selected server, which is index 0 here.
        assertEquals("Connect LA(L)", text(activity, R.id.connect));
    }

    @Test
    public void statusOnOpenShowsAnExistingConnection() {
        // Connecting once and then finishing leaves the connection up in the vpn service, so a
        // fresh launch finds it through its status check.
        connected().finish();
        CyvaTia activity = launch();
        assertEquals(app.getString(R.string.connected_msg), text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect).getVisibility());
    }

    @Test
    public void noStatusWithinTenSecondsIsAnError() {
        // With the service unbindable, no status ever arrives. Nothing is shown right after
        // launch, and the error appears once ten seconds of main-looper time have passed.
        shadowOf(app).declareActionUnbindable(VpnManager.ACTION_VPN_SERVICE);
        launch();
        assertNull(shownDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.error_msg_nostatus), dialogMessage());
    }

    @Test
    public void connectWithTheRightAccount() {
        CyvaTia activity = launch();
        activity.findViewById(R.id.connect).performClick();
        // A progress dialog is shown while the connect call is in flight, and it is gone after
        // settle.
        assertTrue(shownDialog() instanceof ProgressDialog);
        settle();

        assertEquals("CyvaTia", vpn.getConnected());
        assertNull(shownDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.connect).getVisibility());
        assertEquals("Disconnect LA(L)", text(activity, R.id.disconnect));
        assertEquals(R.drawable.anonymous, imageOf(activity.findViewById(R.id.state)));
        assertEquals(app.getString(R.string.connected_msg), text(activity, R.id.message));
        assertEquals("CyvaTia is connected", notificationTitle());
        // The connected notification is an ongoing event, so the user cannot swipe it away.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void closeAfterConnect() {
        prefs.edit().putBoolean("close_onconnect", true).commit();
        // With close_onconnect set, the activity finishes itself once it is connected.
        assertTrue(connected().isFinishing());
    }

    @Test
    public void iconFlipsWhileConnecting() {
        CyvaTia activity = launch();
        // While connecting, the icon alternates faces. The checks at 400, 1000 and 1600 ms of
        // looper time each expect the opposite face from the check before.
        new VpnManager(app).broadcastConnectivity(CyvaTia.PROFILE_NAME, VpnState.CONNECTING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(R.drawable.icon_mirrored, imageOf(activity.findViewById(R.id.icon)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(R.drawable.icon, imageOf(activity.findViewById(R.id.icon)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(R.drawable.icon_mirrored, imageOf(activity.findViewById(R.id.icon)));

        new VpnManager(app).broadcastConnectivity(CyvaTia.PROFILE_NAME, VpnState.CONNECTED);
        // Once CONNECTED arrives the alternation stops, and a second later the plain icon is
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(R.drawable.icon, imageOf(activity.findViewById(R.id.icon)));
    }

    @Test
    public void wrongPasswordShowsAuthenticationError() {
        // The stored password no longer matches what the vpn knows, so the connect fails with the
        // authentication message, the problems image and a disconnected notification.
        prefs.edit().putString("password", "wrong").commit();
        CyvaTia activity = connected();
        assertNull(vpn.getConnected());
        assertEquals(app.getString(R.string.error_msg_auth), dialogMessage());
        assertEquals(R.drawable.problems, imageOf(activity.findViewById(R.id.state)));
        assertEquals("CyvaTia is disconnected", notificationTitle());
    }

    @Test
    public void errorCodesPickTheirMessages() {
        launch();
        // Error code 101 picks the connection message, 7 picks server hung up, and 42 picks the
        // generic message. Each message is formatted with its own code.
        int[] codes = { 101, 7, 42 };
        int[] messages = { R.string.error_msg_connection, R.string.error_msg_server_hungup,
                R.string.error_msg_other };
        for (int i = 0; i < codes.length; i++) {
            new VpnManager(app).broadcastConnectivity(CyvaTia.PROFILE_NAME, VpnState.IDLE, codes[i]);
            settle();
            // Each dialog is confirmed after it is checked, so the next code's dialog is the one
            // read.
            assertEquals(app.getString(messages[i], codes[i]), dialogMessage());
            ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void disconnectShowsConnectAgain() {
        CyvaTia activity = connected();
        // Disconnect binds a new connection of its own, so the count grows by exactly one before
        // any settle.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        activity.findViewById(R.id.disconnect).performClick();
        // the platform never delivers a connection that is unbound before it arrives
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        settle();
        assertNull(vpn.getConnected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.disconnect).getVisibility());
    }

    @Test
    public void statusAskedOnTheMainThreadIsAnsweredWithoutIdle() throws InterruptedException {
        connected();
        // Clears earlier broadcasts so that only those caused by this status check are counted.
        shadowOf(app).clearBroadcastIntents();
        Thread clock = new Thread(new Runnable() { // time runs on, as on a device
            public void run() {
                try {
                    while (true) {
                        // Advances SystemClock time by 500 ms every 100 ms of real time, so time
                        // keeps moving while checkStatus runs on the main thread with no one
                        // idling the looper.
                        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    // the status check has returned
                }
            }
        });
        clock.start();
        // Called on the test's main thread; it must get its answer and return even though the
        // looper is never idled while it runs.
        new CyvaTiaActor(app, Server.serverToProfile(app, Server.getServer(0))).checkStatus();
        clock.interrupt();
        clock.join();
        settle();
        List<Object> states = new ArrayList<Object>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            states.add(sent.getSerializableExtra("connection_state"));
        }
        // Exactly one broadcast, reporting CONNECTED for the connection set up earlier.
        assertEquals(Arrays.asList(VpnState.CONNECTED), states);
    }

    @Test
    public void actorUnboundByItsOwnerUnbindsNoConnectionTwice() {
        CyvaTiaActor actor = new CyvaTiaActor(app, Server.serverToProfile(app, Server.getServer(0)));
        actor.connect("pp1234", "secret");
        // Unbinding first and then disconnecting must not unbind any connection twice. The set
        // size equals the list size only when no connection repeats.
        actor.unbindBoundService(); // as CyvaTia does when it is destroyed
        actor.disconnect();
        settle();
        List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        assertEquals(unbound.size(), new HashSet<ServiceConnection>(unbound).size());
    }

    @Test
    public void anotherServerConnectsOrForcesAReconnect() {
        CyvaTia activity = launch();
        activity.findViewById(R.id.connect_other).performClick();
        Intent select = nextActivity();
        assertEquals(SelectServer.class.getName(), select.getComponent().getClassName());

        // Request code 1 carries the server choice, and index 7 connects from idle.
        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(SelectServer.EXTRA_SERVER_INDEX, 7));
        settle();
        assertEquals("CyvaTia", vpn.getConnected());
        // The chosen index is stored as the last connected server.
        assertEquals(7, prefs.getInt("last_connnected", -1));
        assertEquals("Disconnect LA(P)", text(activity, R.id.disconnect));

        // While connected, choosing index 10 disconnects, starts ReconnectService with a delay
        // extra of 10, and flags the reconnect in the preferences.
        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(SelectServer.EXTRA_SERVER_INDEX, 10));
        settle();
        assertNull(vpn.getConnected());
        assertEquals(10, prefs.getInt("last_connnected", -1));
        assertEquals(10, startedService(ReconnectService.class).getIntExtra("delay", -1));
        assertTrue(prefs.getBoolean(ReconnectService.KEY_RECONNECTING, false));
    }

    @Test
    public void lockedKeyStoreAsksToUnlock() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A secure keyguard that is locked makes KeyStore.test report LOCKED.
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsDeviceLocked(true);
        prefs.edit().putInt("last_connnected", 14).commit();
        CyvaTia activity = launch();
        // With index 14 stored, connect stops at the dialog asking to unlock the credential
        // storage.
        activity.findViewById(R.id.connect).performClick();
        assertEquals(app.getString(R.string.keystore_dialog_message), dialogMessage());

        ((CheckBox) shownDialog().findViewById(R.id.dont_show_again)).setChecked(true);
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Ticking don't-show-again and confirming stores keystore_dontask and opens the platform
        // unlock screen by the action Credentials.unlock uses, while nothing connects.
        assertTrue(prefs.getBoolean("keystore_dontask", false));
        assertEquals("com.android.credentials.UNLOCK", nextActivity().getAction());
        assertNull(vpn.getConnected());

        // Once the device reports unlocked, the same button connects.
        shadowOf(keyguard).setIsDeviceLocked(false);
        activity.findViewById(R.id.connect).performClick();
        settle();
        assertEquals("CyvaTia", vpn.getConnected());
    }
}
