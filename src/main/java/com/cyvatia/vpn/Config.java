/*
 * Static switches, delays, intent action names and server endpoints shared across the app, plus
 * helpers that decide whether automatic connection is possible on this platform and whether the
 * user wants it. Values are read directly by other classes; the non-final flags can be changed at
 * run time.
 */
package com.cyvatia.vpn;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class Config {
	public static final boolean ENABLE_L2IP_SERVERS = true;

	public static final boolean LOCAL = false;
	public static final boolean ENABLE_TEST_SERVERS = false;
	public static final boolean TEST_SERVER_DEAD = false;
	public static final int STATUS_DELAY = 10;
	/**
	 * Starting delay for the reconnection series in ConnectivityReceiver, doubled after each
	 * attempt.
	 */
	public static final int RECONNECT_DELAY = 4;
	public static final int LICENSE_INITIAL = 0;
	public static final int LICENSE_MAX = 6;
	public static final int LICENSE_RESTART = 1;

	public static final boolean NO_LICENSE_CHECK = false;

	public static final int RETRY_ATTEMPTS = 0;
	public static boolean TESTING_NOSTATUS = false;
	public static boolean TESTING_SUBSCRIBE = false;
	public static final boolean TESTING_AGREE = false;
	public static final boolean TESTING_MANUAL = false;
	public static final boolean TESTING = false;

	public static final int EVALUATION_DAYS = 2;
	public static final int EVALUATION_WARNING_DAYS = 2;

	public static boolean PAYPAL_TESTING = false;
	public static final String LIVE_SERVER = "http://appstudio.example/";
	public static final String LOCAL_SERVER = "http://192.168.1.100:8000/";
	public static boolean TESTING_CONFIG = TESTING;


	public static final String ACTION_TOGGLE = "doenter.onevpn.ACTION_TOGGLE";
	public static final String ACTION_CONNECT = "doenter.onevpn.ACTION_CONNECT";
	public static final String ACTION_DISCONNECT = "doenter.onevpn.ACTION_DISCONNECT";
	public static final String ACTION_STATE = "doenter.onevpn.ACTION_STATE";

	private static final boolean TEST_SERVER = false;

	public static final String HELP_URL = "http://appstudio.example/Apps/OneVpn/#MoreAbout1VPN__MD_autoTOC_2";

	/**
	 * Preference key shared by the settings screen and its load and save code.
	 */
	public static final String KEY_SAMSUNG_FIX = "samsung_fix";

	public static String PRODUCT_PK = "1";

	/**
	 * True only when the platform allows it and manual_connect is not set; a missing preference
	 * counts as false, so auto-connect is the default.
	 */
	public static boolean autoConnect(Context context) {
		return canAutoConnect()
				&& !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
						"manual_connect", false);
	}

	/**
	 * HONEYCOMB is API level 11, so only earlier Android versions report true.
	 */
	public static boolean canAutoConnect() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static String getAppMarketPage(Context context) {
		// Builds a store details URI from the app's own package name.
		return "market://details?id=" + context.getPackageName();
	}

	public static String getAppPageUrl() {
		// The base URL ends with a slash, so the path is appended without one.
		return getServerUrl() + "Apps/OneVpn/";
	}

	public static String getBackupServerName() {
		return "203.0.113.2";
	}

	public static String getServerName() {
		return "203.0.113.1";
	}

	public static String getServerUrl() {
		return LIVE_SERVER;
	}

	/**
	 * Returns a new mutable list on every call, so callers may change it without affecting later
	 * calls.
	 */
	public static ArrayList<String> getServers() {
		ArrayList<String> serverAddrs = new ArrayList<String>();
		serverAddrs.addAll(Arrays.asList("203.0.113.3",
				"203.0.113.2",
				"203.0.113.4"
				));
		return serverAddrs;
	}

	public static String getTestPassword() {
		return "TEST_PASSWORD_PLACEHOLDER";
	}

	public static String getTestUsername() {
		return "test_user";
	}

}
