/*
 * Base of the Robolectric tests. Before each test it fetches the application and its default
 * preferences, installs the VPN service the tests use, enables every server location, and releases
 * the shared wake lock. After each test it restores the SDK level that preHoneycomb may have
 * lowered. The helpers read what the app showed or started: view text, drawable ids, the latest
 * dialog still showing, notification id 1, and queued service and activity starts.
 */
package com.cyvatia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatia.host.VpnServiceStandIn;
import com.ralreren.utils.WakefulIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the app, its preferences, the VPN service stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected SharedPreferences prefs;
    protected VpnServiceStandIn vpn;
    /**
     * Captured when the test instance is built, before any test lowers the level, so that
     * restoreSdk can put it back.
     */
    private final int mSdk = Build.VERSION.SDK_INT;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        vpn = VpnServiceStandIn.install(app);
        // Locations are reached through a static list, so every test re-enables each of them
        // before it runs.
        for (Server.Location location : Server.Location.getLocationList()) {
            location.setEnabled(true);
        }
        // the one wake lock outlives each test, held for services that tests start and never run
        PowerManager.WakeLock lock = WakefulIntentService.getLock(app);
        // Releases once for each time the lock is held, since it may have been acquired more than
        // once.
        while (lock.isHeld()) {
            lock.release();
        }
    }

    @After
    public void restoreSdk() {
        // Without this, a lowered SDK level would stay in the static field for the tests that
        // follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
    }

    /** Emulates a device below Honeycomb, where CyvaTia connects by itself. */
    protected static void preHoneycomb() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
    }

    /** Lets the main thread answer the VPN calls that other threads make. */
    protected static void settle() {
        // Twelve rounds of running the main looper's queued work, each followed by a 20 ms sleep,
        // give about 240 ms for other threads to post their calls and have them answered.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void agreedWithAccount(String username, String password) {
        // The key name must match the app's exactly, triple n included. Its value is a server
        // index, here 0.
        prefs.edit().putBoolean("agreed", true).putString("username", username)
                .putString("password", password).putInt("last_connnected", 0).commit();
    }

    protected ActivityController<CyvaTia> launch(Intent intent) {
        ActivityController<CyvaTia> controller = Robolectric.buildActivity(CyvaTia.class,
                intent.setClass(app, CyvaTia.class)).setup();
        settle();
        return controller;
    }

    protected CyvaTia launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    protected static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String dialogMessage() {
        return ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Only notification id 1 is looked at.
        return shadowOf(nm).getNotification(1);
    }

    protected String notificationTitle() {
        Notification n = notification();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The next start of that service, passing over the starts of others; null if none. */
    protected Intent startedService(Class<?> service) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null;
                i = shadowOf(app).getNextStartedService()) {
            // Starts that carry only an action have no component and are skipped, as are starts of
            // other classes. Both kinds are consumed from the queue.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
