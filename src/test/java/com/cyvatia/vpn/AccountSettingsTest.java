/*
 * Robolectric tests of AccountSettings. Each test opens the activity fully set up, drives its
 * views, and then checks preferences, dialogs, started activities, the clipboard or the
 * notification through the helpers inherited from AppTest. Preferences are shown in the views when
 * the screen opens and are checked as saved only after controller.pause().
 */
package com.cyvatia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
public class AccountSettingsTest extends AppTest {

    /**
     * setup() runs create, start and resume, so the views show what the preferences held before
     * this call.
     */
    private ActivityController<AccountSettings> open() {
        return Robolectric.buildActivity(AccountSettings.class).setup();
    }

    private static CheckBox box(Activity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    @Test
    public void optionsLoadOnResumeAndSaveOnPause() {
        // The stored keys differ from the view ids: connect_onopen backs connect_onstart and
        // reconnect backs auto_reconnect.
        prefs.edit().putString("username", "pp1234").putString("password", "secret")
                .putBoolean("connect_onopen", true).putBoolean("reconnect", true)
                .putBoolean("allow_pptp", true).putBoolean("use_ip_address", true).commit();
        ActivityController<AccountSettings> controller = open();
        AccountSettings activity = controller.get();
        assertEquals("pp1234", text(activity, R.id.username_value));
        assertEquals("secret", text(activity, R.id.password_value));
        assertTrue(box(activity, R.id.connect_onstart).isChecked());
        assertTrue(box(activity, R.id.auto_reconnect).isChecked());
        assertTrue(box(activity, R.id.allow_pptp).isChecked());
        // allow_l2tp was never stored, and its box comes up unchecked.
        assertFalse(box(activity, R.id.allow_l2tp).isChecked());
        assertTrue(box(activity, R.id.use_ip_address).isChecked());
        // connect_manually comes up checked even though manual_connect was never stored, and the
        // save on pause writes it as true.
        assertTrue(box(activity, R.id.connect_manually).isChecked());

        ((EditText) activity.findViewById(R.id.username_value)).setText("pp9999");
        box(activity, R.id.connect_onstart).setChecked(false);
        box(activity, R.id.close_afterconnect).setChecked(true);
        box(activity, R.id.samsung_fix).setChecked(true);
        // Saves are checked only after pause, the point at which the screen writes its views back
        // to the preferences.
        controller.pause();
        assertEquals("pp9999", prefs.getString("username", null));
        assertFalse(prefs.getBoolean("connect_onopen", true));
        assertTrue(prefs.getBoolean("close_onconnect", false));
        assertTrue(prefs.getBoolean("samsung_fix", false));
        assertTrue(prefs.getBoolean("manual_connect", false));
        // The auto reconnect box was left alone, so it keeps its stored value of true.
        assertTrue(prefs.getBoolean("reconnect", false));
    }

    @Test
    public void helpButtonsShowTheirTopics() {
        AccountSettings activity = open().get();
        // Five help buttons: the main help view, plus the button beside each of four options. Each
        // button is paired by index with a row of topic and text below.
        View[] buttons = { activity.findViewById(R.id.help), helpBeside(activity, R.id.connect_manually),
                helpBeside(activity, R.id.allow_encryption), helpBeside(activity, R.id.ping_restart),
                helpBeside(activity, R.id.samsung_fix) };
        int[][] topics = { { R.string.account_help_topic, R.string.account_help },
                { R.string.manual_help_topic, R.string.manual_help },
                { R.string.encryption_help_topic, R.string.encryption_help },
                { R.string.ping_help_topic, R.string.ping_help },
                { R.string.special_help_topic, R.string.special_help } };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            // The dialog title is the help_title format with the topic string filled in.
            assertEquals(app.getString(R.string.help_title, app.getString(topics[i][0])),
                    shadowOf(shownDialog()).getTitle());
            assertEquals(app.getString(topics[i][1]), dialogMessage());
        }
    }

    private static View helpBeside(Activity activity, int id) {
        // Relies on each option sitting in a parent layout whose second child is its help button.
        return ((ViewGroup) activity.findViewById(id).getParent()).getChildAt(1);
    }

    @Test
    public void showPasswordShowsWhatIsTyped() {
        AccountSettings activity = open().get();
        ((EditText) activity.findViewById(R.id.password_value)).setText("typed");
        activity.findViewById(R.id.show_button).performClick();
        // The show button reveals the typed password as the message of a dialog.
        assertEquals("typed", dialogMessage());
    }

    @Test
    public void accountButtonOpensTheRightPage() {
        AccountSettings activity = open().get();
        EditText username = (EditText) activity.findViewById(R.id.username_value);
        activity.findViewById(R.id.account_button).performClick();
        // With no username typed, the button opens the base client-area page.
        assertEquals("https://www.vpnservice.example/client-area/", nextActivity().getDataString());

        username.setText("someone");
        activity.findViewById(R.id.account_button).performClick();
        // A username the screen rejects opens nothing and shows the bad-username message instead.
        // pp1234 is accepted and is appended to the account page path.
        assertNull(nextActivity());
        assertEquals(app.getString(R.string.bad_username_msg), dialogMessage());

        username.setText("pp1234");
        activity.findViewById(R.id.account_button).performClick();
        assertEquals("https://www.vpnservice.example/client-area/vpn_account/pp1234",
                nextActivity().getDataString());
    }

    @Test
    public void hidingNotificationsClearsTheNotification() {
        // The check is made on the notification with id 1, which is the one the notification()
        // helper reads.
        CyvaTia.setConnected(app);
        assertEquals("CyvaTia is connected", notificationTitle());
        open().get().findViewById(R.id.hide_notifications).performClick();
        // Hiding notifications cancels the notification that is already showing, not only later
        // ones.
        assertNull(notification());
    }

    @Test
    public void manualConfigureCopiesTheChosenAddress() {
        // Manual configuring is tested with the SDK level lowered below Honeycomb.
        preHoneycomb();
        AccountSettings activity = open().get();
        // The configure button stays disabled until connect manually is ticked.
        assertFalse(activity.findViewById(R.id.configure_button).isEnabled());
        activity.findViewById(R.id.connect_manually).performClick();
        assertTrue(activity.findViewById(R.id.configure_button).isEnabled());

        activity.findViewById(R.id.configure_button).performClick();
        Intent select = nextActivity();
        assertEquals(SelectServer.class.getName(), select.getComponent().getClassName());
        // The server choice is passed straight to onActivityResult with RESULT_OK, in the shape
        // SelectServer's result would take.
        activity.onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra(SelectServer.EXTRA_SERVER_ADDRESS, "west.vpnservice.example"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // The chosen address lands on the clipboard, the platform's VPN settings screen opens
        // next, and a toast tells the user what to do.
        assertEquals("west.vpnservice.example", clipboard.getText().toString());
        assertEquals("android.net.vpn.SETTINGS", nextActivity().getAction());
        assertEquals(app.getString(R.string.toast_config), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationButtonOpensLocations() {
        open().get().findViewById(R.id.location_button).performClick();
        assertEquals(SelectLocationActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void pingCheckboxEnablesTheInterval() {
        AccountSettings activity = open().get();
        View interval = activity.findViewById(R.id.ping_value);
        // Each click toggles the ping option, and the interval field is enabled only while the
        // option is ticked.
        activity.findViewById(R.id.ping_restart).performClick();
        assertTrue(interval.isEnabled());
        activity.findViewById(R.id.ping_restart).performClick();
        assertFalse(interval.isEnabled());
    }
}
