/*
 * Launches the main CyvaTia activity through the AppTest launch helpers and checks what the user
 * meets first. The licence dialog shows until it is accepted, the new-user path appears when no
 * account is stored, and the connect button copies the password and opens the system VPN settings.
 * Account links in a VIEW intent fill in the stored credentials, and later links replace them only
 * with a set parameter. Launch stops HoneyReceiver, and closing the screen starts it again.
 */
package com.cyvatia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher opens it, from Honeycomb on. */
public class MainScreenTest extends AppTest {

    @Test
    public void firstRunShowsLicenceAndAgreeShowsMainScreen() {
        // On the first run the licence dialog is shown. Agreeing stores "agreed" and leaves the
        // not-configured message, because no account exists yet.
        CyvaTia activity = launch();
        assertEquals(app.getString(R.string.license_title), shadowOf(shownDialog()).getTitle());
        assertEquals(app.getString(R.string.license_text), dialogMessage());

        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs.getBoolean("agreed", false));
        assertNull(shownDialog());
        assertEquals(app.getString(R.string.not_configured_msg), text(activity, R.id.message));
    }

    @Test
    public void cancellingLicenceFinishesTheApp() {
        // Cancelling the licence instead of agreeing finishes the activity.
        CyvaTia activity = launch();
        shownDialog().cancel();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterRunSkipsLicence() {
        agreedWithAccount("pp1234", "secret");
        launch();
        assertNull(shownDialog());
    }

    @Test
    public void noAccountOffersNewUser() {
        // With the licence agreed but no username stored, connect is hidden and the visible
        // new-user button leads to SubscribeActivity.
        prefs.edit().putBoolean("agreed", true).commit();
        CyvaTia activity = launch();
        assertEquals(app.getString(R.string.not_configured_msg), text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_user).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connect).getVisibility());

        activity.findViewById(R.id.new_user).performClick();
        assertEquals(SubscribeActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void accountLinkStoresAndReplacesOnlyWithSet() {
        prefs.edit().putBoolean("agreed", true).commit();
        // The first link's credentials are stored because no account exists yet.
        ActivityController<CyvaTia> controller = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.vpnservice.example/app?u=pp1111&p=one")));
        assertEquals("pp1111", prefs.getString("username", ""));
        assertEquals("one", prefs.getString("password", ""));

        // A second link without set=1 leaves the stored account alone. With set=1 it overwrites
        // both username and password.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.vpnservice.example/app?u=pp2222&p=two")));
        assertEquals("pp1111", prefs.getString("username", ""));

        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.vpnservice.example/app?u=pp2222&p=two&set=1")));
        assertEquals("pp2222", prefs.getString("username", ""));
        assertEquals("two", prefs.getString("password", ""));
    }

    @Test
    public void manualConnectCopiesPasswordAndOpensVpnSettings() {
        agreedWithAccount("pp1234", "secret");
        CyvaTia activity = launch();
        assertEquals(app.getString(R.string.open_vpnsettings), text(activity, R.id.connect));

        // Pressing connect puts the password on the clipboard, starts the VPN settings action and
        // shows the copy toast, the same hand-off FiveVpn makes in the background path.
        activity.findViewById(R.id.connect).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getText().toString());
        assertEquals("android.net.vpn.SETTINGS", nextActivity().getAction());
        assertEquals(app.getString(R.string.toast_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectOnOpenOpensVpnSettingsAtLaunch() {
        agreedWithAccount("pp1234", "secret");
        // With connect_onopen set, launching alone opens VPN settings, with no click.
        prefs.edit().putBoolean("connect_onopen", true).commit();
        launch();
        assertEquals("android.net.vpn.SETTINGS", nextActivity().getAction());
    }

    @Test
    public void connectionInfoShowsLastServer() {
        agreedWithAccount("pp1234", "secret");
        // The key is spelled "last_connnected" as the app reads it. Value 1 makes the info dialog
        // show a PPTP(Encrypted) server in San Jose.
        prefs.edit().putInt("last_connnected", 1).commit();
        CyvaTia activity = launch();
        activity.findViewById(R.id.info).performClick();
        assertEquals("PPTP(Encrypted)", text(shownDialog().findViewById(R.id.vpn_type)));
        assertEquals("San Jose", text(shownDialog().findViewById(R.id.location)
                .findViewById(R.id.name)));
    }

    @Test
    public void updateOpensMarketPage() {
        agreedWithAccount("pp1234", "secret");
        launch().findViewById(R.id.update).performClick();
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The update button opens the market details page for the app's own package.
        assertEquals("market://details?id=com.cyvatia.vpn", intent.getDataString());
    }

    @Test
    public void closingHandsBroadcastsToHoneyReceiver() {
        agreedWithAccount("pp1234", "secret");
        // Launching with ACTION_MAIN stops the HoneyReceiver service. Tearing the activity down
        // through pause, stop and destroy starts it again.
        ActivityController<CyvaTia> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(HoneyReceiver.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.pause().stop().destroy();
        assertEquals(HoneyReceiver.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
