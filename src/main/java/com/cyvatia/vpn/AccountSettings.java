/*
 * Settings screen that loads the account credentials and connection options from the default
 * shared preferences into its views on resume, and writes them back on pause. Each help handler
 * stores a topic and text resource, then shows one reusable help dialog whose body onPrepareDialog
 * renders as HTML with clickable web links; the two resources survive recreation through the
 * instance-state bundle. The add-configuration button starts the server picker for a result and
 * passes the returned address to CyvaTia.launchSettings. When CyvaTia.canAutoConnect() is false,
 * resume forces manual mode and disables the options for automatic connection.
 */
package com.cyvatia.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ralreren.vpn.Util;

public class AccountSettings extends BaseActivity implements View.OnClickListener,
		DialogInterface.OnClickListener {
	private static final String TAG = CyvaTia.class.getSimpleName();
	/**
	 * Request code for the server picker; onActivityResult handles only this code.
	 */
	private static final int ADD_MANUAL_SERVER = 0;
	/**
	 * Dialog ids for showDialog: the platform builds each dialog once in onCreateDialog and calls
	 * onPrepareDialog before every showing.
	 */
	private static final int DIALOG_BAD_USERNAME = 10;
	private static final int DIALOG_HELP = 100;
	private static final int DIALOG_PASSWORD = 200;

	/**
	 * Appends the username to a fixed account-page base; within this screen it is reached only
	 * with a non-empty name starting with "pp".
	 */
	public static void openAccountDetails(Context context, String username) {
		String url = "https://www.vpnservice.example/client-area/vpn_account/" + username;
		Util.openURL(context, url);
	}

	/**
	 * Resource ids read by the help dialog, set by each help handler just before
	 * showDialog(DIALOG_HELP).
	 */
	private int mHelpTopic, mHelpTextRes;
	private EditText mPingInterval;
	private CheckBox mConn, mClose, mNoStatus, mUseIPAddress;
	private CheckBox mManual, mEncryption, mPptp, mL2tp;
	private CompoundButton mL2tpIPSec;
	private Button mAccount, mAddConfig, mHelpAuth;

	/**
	 * The fields are set before showDialog because onPrepareDialog reads them when the dialog is
	 * about to appear.
	 */
	public void accountHelp(View v) {
		mHelpTopic = R.string.account_help_topic;
		mHelpTextRes = R.string.account_help;
		showDialog(DIALOG_HELP);
	}

	public void encryptionHelp(View v) {
		mHelpTopic = R.string.encryption_help_topic;
		mHelpTextRes = R.string.encryption_help;
		showDialog(DIALOG_HELP);
	}

	@Override
	protected int getLayout() {
		return R.layout.settings;
	}

	public void helpPing(View v) {
		mHelpTopic = R.string.ping_help_topic;
		mHelpTextRes = R.string.ping_help;
		showDialog(DIALOG_HELP);
	}

	public void helpSpecial(View v) {
		mHelpTopic = R.string.special_help_topic;
		mHelpTextRes = R.string.special_help;
		showDialog(DIALOG_HELP);
	}

	/**
	 * Checking the box clears the current notification at once; unchecking does nothing here, and
	 * the choice itself is saved in onPause.
	 */
	public void hideNotifications(View v) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.hide_notifications);
		if (checkBox.isChecked()) {
			CyvaTia.clearNotification(this);
		}
	}

	public void manualHelp(View v) {
		mHelpTopic = R.string.manual_help_topic;
		mHelpTextRes = R.string.manual_help;
		showDialog(DIALOG_HELP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked: a picker that returns no data, or data without an address
		// extra, leaves settings untouched.
		switch (requestCode) {
		case ADD_MANUAL_SERVER:
			if (data != null) {
				String serverAddr = data.getStringExtra(SelectServer.EXTRA_SERVER_ADDRESS);
				if (serverAddr != null) {
					CyvaTia.launchSettings(this, serverAddr, getString(R.string.toast_config));
				}
			}
			break;
		}
	}

	/**
	 * The dialogs' OK buttons pass this listener; an AlertDialog dismisses itself after a button
	 * click.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Add-configuration is usable only in manual mode; onResume applies the same rule after
	 * loading preferences.
	 */
	public void onManualClick(View v) {
		mAddConfig.setEnabled(mManual.isChecked());
	}

	/**
	 * The picker receives the message resource to show and answers through onActivityResult with
	 * ADD_MANUAL_SERVER.
	 */
	public void onAddConfigClick(View v) {
		Intent intent = new Intent(this, SelectServer.class);
		intent.putExtra(SelectServer.EXTRA_RESID, R.string.select_server_msg);
		startActivityForResult(intent, ADD_MANUAL_SERVER);
	}

	/**
	 * Three outcomes: an empty name opens the general client area, a name not starting with the
	 * lower-case prefix "pp" shows the bad-username dialog, and any other name opens that
	 * account's page. For example, "pp1234" opens its page while "PP1234" shows the dialog.
	 */
	public void onAccountClick(View v) {
		String username = ((TextView) findViewById(R.id.username_value)).getText().toString();
		if (username.length() == 0) {
			Util.openURL(this, "https://www.vpnservice.example/client-area/");
		} else if (!username.startsWith("pp")) {
			showDialog(DIALOG_BAD_USERNAME);
		} else {
			openAccountDetails(this, username);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: BaseActivity inflates this screen's layout there and loads mPrefs, so
		// findViewById would return null before it.
		super.onCreate(savedInstanceState);

		mHelpAuth = (Button) findViewById(R.id.help);
		mEncryption = (CheckBox) findViewById(R.id.allow_encryption);
		mPptp = (CheckBox) findViewById(R.id.allow_pptp);
		mL2tp = (CheckBox) findViewById(R.id.allow_l2tp);
		mL2tpIPSec = (CheckBox) findViewById(R.id.allow_l2tp_ipsec);
		// The IPSec box is never enabled here, so its checked state only comes from the saved
		// preference applied in onResume.
		mL2tpIPSec.setEnabled(false);
		mManual = (CheckBox) findViewById(R.id.connect_manually);
		mAddConfig = (Button) findViewById(R.id.configure_button);
		mAccount = (Button) findViewById(R.id.account_button);
		mConn = (CheckBox) findViewById(R.id.connect_onstart);
		mClose = (CheckBox) findViewById(R.id.close_afterconnect);
		mUseIPAddress = (CheckBox) findViewById(R.id.use_ip_address);
		mPingInterval = (EditText) findViewById(R.id.ping_value);

		mEncryption.setOnClickListener(this);
		mPptp.setOnClickListener(this);
		mL2tp.setOnClickListener(this);
		mL2tpIPSec.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_HELP:
			return new AlertDialog.Builder(this)
					.setTitle(getString(R.string.help_title, mHelpTopic)).setMessage(mHelpTextRes)
					.setIcon(R.drawable.icon).setNeutralButton(R.string.ok_button, this).create();

		case DIALOG_BAD_USERNAME:
			return new AlertDialog.Builder(this).setTitle(R.string.bad_username_title)
					.setMessage(R.string.bad_username_msg).setIcon(R.drawable.icon)
					.setNeutralButton(R.string.ok_button, this).create();

		// The password is shown as the dialog message; onPrepareDialog refreshes it on each
		// showing because the dialog is built only once.
		case DIALOG_PASSWORD:
			String password = ((TextView) findViewById(R.id.password_value)).getText().toString();
			return new AlertDialog.Builder(this).setTitle(R.string.password_dialog_title)
					.setMessage(password).setIcon(R.drawable.icon)
					.setNeutralButton(R.string.ok_button, this).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Every option is written on pause; commit writes synchronously before the screen goes
		// away.
		SharedPreferences.Editor prefs = mPrefs.edit();
		String username = ((TextView) findViewById(R.id.username_value)).getText().toString();
		String password = ((TextView) findViewById(R.id.password_value)).getText().toString();

		prefs.putString("username", username);
		prefs.putString("password", password);
		prefs.putBoolean("manual_connect", mManual.isChecked());
		prefs.putBoolean("allow_pptp_enc", mEncryption.isChecked());
		prefs.putBoolean("allow_pptp", mPptp.isChecked());
		prefs.putBoolean("allow_l2tp", mL2tp.isChecked());
		prefs.putBoolean("allow_l2tp_ipsec", mL2tpIPSec.isChecked());
		prefs.putBoolean("connect_onopen", mConn.isChecked());
		prefs.putBoolean("close_onconnect", mClose.isChecked());

		CheckBox samsungFix = (CheckBox) findViewById(R.id.samsung_fix);
		// Checked writes true; unchecked writes false only if true was stored, so a key never set
		// stays absent.
		if (samsungFix.isChecked()) {
			prefs.putBoolean(Config.KEY_SAMSUNG_FIX, true);
		} else if (mPrefs.getBoolean(Config.KEY_SAMSUNG_FIX, false)) {
			prefs.putBoolean(Config.KEY_SAMSUNG_FIX, false);
		}

		CheckBox checkBox = (CheckBox) findViewById(R.id.auto_reconnect);
		prefs.putBoolean("reconnect", checkBox.isChecked());
		checkBox = (CheckBox) findViewById(R.id.hide_notifications);
		prefs.putBoolean("hide_notifications", checkBox.isChecked());
		prefs.putBoolean("use_ip_address", mUseIPAddress.isChecked());
		prefs.commit();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_HELP: {
			// The help string is parsed as HTML, then bare web addresses are turned into links;
			// LinkMovementMethod makes all of them clickable.
			SpannableString s = new SpannableString(Html.fromHtml(getString(mHelpTextRes)));
			Linkify.addLinks(s, Linkify.WEB_URLS);

			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(s);
			textView.setTextColor(textView.getTextColors().getDefaultColor());
			// The title is set again from the topic's string on every showing, so a reused dialog
			// always matches the topic last chosen.
			dialog.setTitle(getString(R.string.help_title, getString(mHelpTopic)));

			break;
		}

		// Refreshed each time because the field may have changed since the dialog was first built.
		case DIALOG_PASSWORD:
			String password = ((TextView) findViewById(R.id.password_value)).getText().toString();
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setText(password);
			break;

		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Missing keys fall back to 0.
		mHelpTopic = savedInstanceState.getInt("help_topic", 0);
		mHelpTextRes = savedInstanceState.getInt("help_text", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		TextView password = (TextView) findViewById(R.id.password_value);
		TextView username = (TextView) findViewById(R.id.username_value);

		password.setText(mPrefs.getString("password", ""));

		username.setText(mPrefs.getString("username", ""));
		// A saved username with no saved password moves focus to the password field.
		if (username.getText().length() > 0 && password.getText().length() == 0) {
			password.requestFocus();
		}

		mConn.setChecked(mPrefs.getBoolean("connect_onopen", false));
		mClose.setChecked(mPrefs.getBoolean("close_onconnect", false));
		((CheckBox) findViewById(R.id.auto_reconnect)).setChecked(mPrefs.getBoolean("reconnect",
				false));
		mManual.setChecked(mPrefs.getBoolean("manual_connect", false));

		// This overrides the saved manual_connect value; the forced state is written back in
		// onPause.
		if (!CyvaTia.canAutoConnect()) {
			mManual.setChecked(true);
			mManual.setEnabled(false);
			((CheckBox) findViewById(R.id.auto_reconnect)).setEnabled(false);
			mEncryption.setEnabled(false);
			mL2tp.setEnabled(false);
			mPptp.setEnabled(false);
			((CheckBox) findViewById(R.id.samsung_fix)).setEnabled(false);
		}
		// Runs after the block above so the button follows a forced manual mode too.
		mAddConfig.setEnabled(mManual.isChecked());

		CheckBox checkBox = (CheckBox) findViewById(R.id.hide_notifications);
		checkBox.setChecked(mPrefs.getBoolean("hide_notifications", false));

		checkBox = (CheckBox) findViewById(R.id.samsung_fix);
		checkBox.setChecked(mPrefs.getBoolean(Config.KEY_SAMSUNG_FIX, false));

		mPptp.setChecked(mPrefs.getBoolean("allow_pptp", false));
		mL2tp.setChecked(mPrefs.getBoolean("allow_l2tp", false));
		mEncryption.setChecked(mPrefs.getBoolean("allow_pptp_enc", false));
		mL2tpIPSec.setChecked(mPrefs.getBoolean("allow_l2tp_ipsec", false));
		mUseIPAddress.setChecked(mPrefs.getBoolean("use_ip_address", false));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The help resources are stored so a dialog reopened after recreation shows the same
		// topic.
		outState.putInt("help_topic", mHelpTopic);
		outState.putInt("help_text", mHelpTextRes);
		super.onSaveInstanceState(outState);
	}

	public void selectLocation(View v) {
		Intent intent = new Intent(this, SelectLocationActivity.class);
		startActivity(intent);
	}

	public void showPassword(View v) {
		showDialog(DIALOG_PASSWORD);
	}

	/**
	 * The ping interval field is editable only while the ping_restart box is checked.
	 */
	public void togglePing(View v) {
		CheckBox checkbox = (CheckBox) findViewById(R.id.ping_restart);
		mPingInterval.setEnabled(checkbox.isChecked());
	}
}
