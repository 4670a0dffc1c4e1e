/*
 * Help screen with three buttons. One composes a support email from the app version, account,
 * device details and a filtered log dump; the other two open FAQ pages through Util.openURL.
 * Sending needs a stored username and password in mPrefs. If either is empty, a dialog offers the
 * subscribe or account settings screen instead. The activity handles both view clicks and that
 * dialog's button clicks, telling them apart by the view or button that fired.
 */
package com.cyvatia.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralreren.utils.LogDumper;
import com.ralreren.vpn.Util;

public class HelpActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	private Button mSend;
	private Button mFAQ;
	private Button mFAQ2;
	
	/**
	 * The id passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_MISSING_ACCOUNT = 10;

	@Override
	protected int getLayout() {
		return R.layout.help;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button matches neither branch, so it only closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// go to subscribe activity
			Intent subscribeIntent = new Intent(this, SubscribeActivity.class);
			startActivity(subscribeIntent);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// go to settings activity
			Intent settingsIntent = new Intent(this, AccountSettings.class);
			startActivity(settingsIntent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSend) {

			String username = mPrefs.getString("username", "");
			String password = mPrefs.getString("password", "");
	
			// Both credentials must be non-empty before anything is sent.
			if (username.length() == 0 || password.length() == 0) {
				showDialog(DIALOG_MISSING_ACCOUNT);
			} else {
	
				// Collect and send the log info
				final String customLogArgs = "-s -d -v time pppd racoon CyvaTia mtpd VpnService SProxy_mtpd SProxy_racoon";
				// Read as logcat options: -s silences all tags except those listed, -d dumps once
				// without waiting, and -v time adds timestamps.
				String log = new LogDumper().dump(customLogArgs, null);
				// Stays "unknown" if the package lookup fails.
				String appVersion = "unknown";
				try {
					appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.v(CyvaTia.TAG, e.getMessage());
				}
	
				String body = "Dear ExampleVPN,\nI can't seem to connect:( Would you please take a look at my info below?";
				body += "\n\nVersion: " + appVersion;
				// The username is inserted into the account page address, so support can look up
				// the account.
				body += "\n\nVPN Account: " + String.format("http://www.examplevpn.example/client-area/vpn_account/%s", username);
				body += "\n\nAndroid: " + Build.VERSION.RELEASE;
				body += "\nModel: " + Build.MODEL;
				body += "\nBrand: " + Build.BRAND;
				body += "\nDevice: " + Build.DEVICE;
				body += "\nManufacturer:" + Build.MANUFACTURER;
				// The note is added only when the samsung_fix preference is true; otherwise
				// nothing is appended.
				body += mPrefs.getBoolean("samsung_fix", false) ? "\n\nGalaxy Fix checked" : "";
				body += "\n\nLog:\n" + log;
				Util.sendMail(this, "support@examplevpn.example", "ExampleVPN, Please Help!", body);
			}
	
		} else if (v == mFAQ) {
			Util.openURL(this, "http://www.examplevpn.example/faq");
		} else if (v == mFAQ2) {
			Util.openURL(this, "http://www.examplevpn.example/faq/android/");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSend = (Button) findViewById(R.id.send_button);
		mFAQ = (Button) findViewById(R.id.faq_button);
		mFAQ2 = (Button) findViewById(R.id.android_faq_button);
		mSend.setOnClickListener(this);
		mFAQ.setOnClickListener(this);
		mFAQ2.setOnClickListener(this);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MISSING_ACCOUNT:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.missing_account_title)
					.setMessage(R.string.missing_account_msg)
					.setPositiveButton(R.string.subscribe_button, this)
					.setNeutralButton(R.string.settings_button, this)
					.setNegativeButton(R.string.cancel_button, this).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

}
