/*
 * Exercises the help screen's report and FAQ buttons and the subscribe screen's links by clicking
 * views and inspecting the intent of the next started activity. A report goes one of two ways.
 * With no account, a dialog routes to subscribing or to account settings. With an account, a mail
 * chooser carries the version, account, device and a log tail.
 */
package com.cyvatia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** HelpActivity and SubscribeActivity. */
public class HelpSubscribeTest extends AppTest {

    /**
     * Clicks a button of the dialog currently shown and idles the main looper, so the activity it
     * starts is recorded before the next check.
     */
    private void tapInDialog(int button) {
        ((AlertDialog) shownDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportWithoutAccountOffersSubscribeAndSettings() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.missing_account_msg), dialogMessage());
        // The positive button leads to SubscribeActivity and the neutral one to AccountSettings.
        // The report button is pressed again before the second choice so the dialog is back.
        tapInDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), nextActivity().getComponent().getClassName());

        activity.findViewById(R.id.send_button).performClick();
        tapInDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(AccountSettings.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void reportWithAccountMailsVersionAccountDeviceAndLog() {
        preHoneycomb();
        agreedWithAccount("pp1234", "secret");
        launch(); // its status check logs under CyvaTia, a tag the report names
        // The ping receiver runs after the launch, yet the mail log must end with the launch's
        // connectivity line and contain no ping line.
        new PingReceiver().onReceive(app, new Intent().putExtra("interval", 300));
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        activity.findViewById(R.id.send_button).performClick();
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the mail body is that
        // intent's EXTRA_TEXT.
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Version: 1.5"));
        assertTrue(body.contains("vpn_account/pp1234"));
        assertFalse("the mail never carries the password", body.contains("secret"));
        assertTrue(body.contains("Model: "));
        // Only the part from the blank line before "Log:" onward is checked, so the version and
        // device lines above cannot satisfy the log assertions.
        String log = body.substring(body.indexOf("\n\nLog:\n"));
        assertTrue(log, log.endsWith("\nD/CyvaTia: received connectivity: CyvaTia: connected? IDLE   err=0\n"));
        assertFalse(log, log.contains("Ping alarm received"));
    }

    @Test
    public void faqButtonsOpenTheirPages() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        activity.findViewById(R.id.faq_button).performClick();
        assertEquals("http://www.examplevpn.example/faq", nextActivity().getDataString());
        activity.findViewById(R.id.android_faq_button).performClick();
        assertEquals("http://www.examplevpn.example/faq/android/", nextActivity().getDataString());
    }

    @Test
    public void subscribePagesLinkOnlyPlausibleAccounts() {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        activity.findViewById(R.id.free_trial_button).performClick();
        assertEquals("https://www.vpnservice.example/client-area/trial_registration/",
                nextActivity().getDataString());

        // Only an account name of the expected shape is passed on. "pp1234" adds ?acct=pp1234,
        // while seven characters ("pp12345") or another prefix ("xx1234") leave the pricing link
        // bare.
        String[][] cases = { { "pp1234", "?acct=pp1234" }, { "pp12345", "" }, { "xx1234", "" } };
        for (String[] c : cases) {
            prefs.edit().putString("username", c[0]).commit();
            activity.findViewById(R.id.subscribe_site_button).performClick();
            assertEquals("https://www.vpnservice.example/pricing/" + c[1], nextActivity().getDataString());
        }
    }
}
