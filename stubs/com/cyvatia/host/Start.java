/*
 * Runs the app's launch activity under Robolectric in one test and prints what its screen shows.
 * It may first override SDK_INT, install the VPN service binder from VpnServiceStandIn.install and
 * give it an account split at the first colon. It then starts the launch activity, with a data URI
 * if one is given, and taps the listed view ids or dialog buttons. settle runs after setup and
 * after each tap, so that main-looper work and replies from other threads are handled first. It
 * prints the window, any showing dialog, posted notifications and started activities.
 */
package com.cyvatia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (host part): runs CyvaTia under Robolectric, its host here, as the launcher starts it,
 * with the system VPN service stand-in bound, and prints what the screen shows.
 * System properties: cyvatia.sdk=10 runs it as a pre-Honeycomb device; cyvatia.account=NAME:PASS
 * gives the VPN service stand-in that account; cyvatia.data=URI starts CyvaTia with that link;
 * cyvatia.tap=a,b taps in turn the views of those ids, or the dialog's positive, negative or
 * neutral button.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String sdk = System.getProperty("cyvatia.sdk");
        if (sdk != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(sdk));
        }
        VpnServiceStandIn vpn = VpnServiceStandIn.install(app);
        String account = System.getProperty("cyvatia.account", "");
        if (account.contains(":")) {
            vpn.addAccount(account.substring(0, account.indexOf(':')),
                    account.substring(account.indexOf(':') + 1));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("cyvatia.data") != null) {
            launch.setData(Uri.parse(System.getProperty("cyvatia.data")));
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        settle();
        for (String tap : System.getProperty("cyvatia.tap", "").split(",")) {
            if (!tap.isEmpty()) {
                tap(activity, tap.trim());
                settle();
            }
        }
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null;
                i = shadowOf(app).getNextStartedActivity()) {
            System.out.println("== opened: " + (i.getComponent() != null
                    ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString()));
        }
    }

    /** Runs what the main thread has to do until the VPN calls of other threads are answered. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void tap(Activity activity, String name) {
        int button = name.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : name.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                : name.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
        if (button != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        } else {
            activity.findViewById(activity.getResources().getIdentifier(name, "id",
                    activity.getPackageName())).performClick();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text
                    : view.isClickable() ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
