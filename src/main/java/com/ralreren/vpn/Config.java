package com.ralreren.vpn;

import android.content.Context;
import android.os.Build;

/**
 * Global configuration settings. Sort of global. Some constant values would be
 * changed depending on the situation (release, etc.), but would not be dynamic.
 */
public class Config {
    public static final String ACTION_STATE = "doenter.onevpn.ACTION_STATE";

    public static final String ACTION_CONNECT = "doenter.onevpn.ACTION_CONNECT";

    public static final String ACTION_TOGGLE = "doenter.onevpn.ACTION_TOGGLE";

    public static final String ACTION_DISCONNECT = "doenter.onevpn.ACTION_DISCONNECT";

    public static String PRODUCT_PK = "1";

    public static boolean PAYPAL_TESTING = false;

    public static final int LICENSE_INITIAL = 0, LICENSE_RESTART = 1, LICENSE_MAX = 10;

    public static final int EVALUATION_DAYS = 2;

    public static final int EVALUATION_WARNING_DAYS = 2;

    public final static boolean NO_LICENSE_CHECK = false;

    /**
     * Marks the version as a Market or official one. Otherwise, consider it a
     * development/testing one.
     */
    public final static boolean MARKET_VERSION = false;

    /**
     * Local testing instead of using the production sites.
     */
    public final static boolean LOCAL = false;

    public final static boolean TESTING = false;
    
    /**
     * Indicates whether a galaxy fix is enabled. The value is not constant; it
     * is set at runtime.
     */
    private static boolean sIsGalaxyFixEnabled = false;

    public final static boolean EXCLUDE_NEW_FEATURES = false;

    public static final String HELP_URL = "http://vpnapps.example/Apps/OneVpn/how-to/";

    public static final String LIVE_SERVER = "http://vpnapps.example/";
    
    public static final String LOCAL_SERVER = "http://192.168.1.100:8000/";

    public static String getServerUrl() {
        return LOCAL ? LOCAL_SERVER : LIVE_SERVER;
    }

    public static String getAppPageUrl() {
        // The base URL ends in a slash, so the path is appended directly to it.
        return getServerUrl() + "Apps/OneVpn/";
    }

    public static String getAppMarketPage(Context c) {
        return "market://details?id=" + c.getPackageName();
    }

    /**
     * The only runtime write of this flag; it is kept apart from needsGalaxyFIX, which only
     * reports whether the device qualifies.
     */
    public static void setGalaxyFixEnabled(boolean val) {
        sIsGalaxyFixEnabled = val;
    }
    
    public static boolean isGalaxyFixEnabled() {
        return sIsGalaxyFixEnabled;
    }

    /**
     * True only on API level 10 or later, for the listed brand or the listed device of the other
     * brand. The brand and device comparisons are exact and case-sensitive.
     */
    public static boolean needsGalaxyFIX() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) &&  (Build.BRAND.equals("samsung") ||
               (Build.BRAND.equals("sprint") && Build.DEVICE.equals("SPH-P100"))));
    }

    final static String PREF_GALAXY_FIX = "Config.use_galaxy_fix";
}
