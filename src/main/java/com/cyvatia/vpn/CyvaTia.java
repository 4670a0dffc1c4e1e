/*
 * Main screen of a VPN client. It builds three VPN profiles (L2TP, PPTP and L2TP/IPsec), keeps a
 * stack of candidate servers, and starts connects and disconnects through a CyvaTiaActor; a
 * broadcast receiver feeds each reported VpnState back into changeState. A small state machine
 * moved by doTransition (STATE_INIT, STATE_AGREE, STATE_NORMAL) holds everything behind license
 * acceptance, and inState redraws the buttons from the current VpnState and the stored
 * credentials. Credentials, the last connected server index, the last error code and the
 * "attempts" counter live in mPrefs, inherited from BaseActivity. onCreate builds the profiles and
 * servers, and onResume then reloads preferences and starts the state machine. Static helpers post
 * or cancel one notification with id 1 and open the system VPN settings for manual setup.
 */
package com.cyvatia.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreren.utils.Rotator;
import com.ralreren.vpn.Util;
import com.ralreren.vpn.Credentials;
import com.ralreren.vpn.KeyStore;
import com.ralreren.vpn.L2tpIpsecProfile;
import com.ralreren.vpn.PptpProfile;
import com.ralreren.vpn.VpnManager;
import com.ralreren.vpn.VpnProfile;
import com.ralreren.vpn.VpnState;
import com.ralreren.vpn.VpnType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Acts as the dialog cancel listener for the progress, error and license dialogs, as the
 * negative-button listener of the key store dialog, and as the click listener for the main buttons
 * wired in initLayout.
 */
public class CyvaTia extends BaseActivity implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        View.OnClickListener {

    static final String ACTION_CONNECT = "connect";

    protected static final String MANUAL_CONFIG_DONE = "config_done";
    /**
     * Read in onResume into mConnectManually; when true, autoConnect() is false even if the
     * platform allows automatic connection, so the Connect button opens the system VPN settings
     * instead.
     */
    protected static final String KEY_MANUAL_CONNECT = "manual_connect";

    /**
     * All three profiles get this name in initProfile; the receiver accepts only broadcasts whose
     * profile name starts with it, ignoring case.
     */
    public static final String PROFILE_NAME = "CyvaTia";
    /**
     * Loaded in onCreate and again in each onResume; checkIntent may overwrite both credentials
     * from a launch URI before they are first used.
     */
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    /**
     * Error code stored under this key is used by changeState when the broadcast carried none; the
     * error dialog's OK button and the reconnect Cancel button remove it, so the same error is not
     * shown again on the next IDLE report.
     */
    public static final String KEY_LAST_ERROR = "last_error";
    /**
     * When true, onClick sets mCloseOnConnect, and the CONNECTED branch of changeState then
     * finishes the activity.
     */
    public static final String KEY_ONCONNECT = "close_onconnect";
    /**
     * When true, inState clicks Connect once for the user on the first draw after onCreate,
     * guarded by mIsOpening.
     */
    public static final String KEY_ONOPEN = "connect_onopen";
    public static final String KEY_RECONNECT = "reconnect";
    /**
     * These three legacy flags are read only by the migration in initSettings, where each one
     * turns off the opposite tunnel types.
     */
    public static final String KEY_L2TP = "require_l2tp";
    public static final String KEY_PPTP = "require_pptp";
    public static final String KEY_ENCRYPTION = "require_encryption";
    public static final String KEY_PING_INTERVAL = "ping_interval";
    public static final String KEY_PING_RESTART = "ping_restart";
    /**
     * Index into Server's list of the last server used; written on every Connect click and on
     * server selection, and read for button labels, the info dialog and the starting point of
     * initServers.
     */
    static final String KEY_LAST_CONNECTED = "last_connnected";
    /**
     * Written by onActivityResult together with KEY_LAST_CONNECTED when the user switches servers
     * while connected, just before the current tunnel is dropped.
     */
    public static final String KEY_FORCE_RECONNECT = "force_reconnect";
    /**
     * The four allow flags get their defaults in initSettings and are read, inverted, into the
     * mNo* fields in onResume.
     */
    public static final String KEY_ALLOW_L2TP = "allow_l2tp";
    public static final String KEY_ALLOW_PPTP = "allow_pptp";
    public static final String KEY_ALLOW_L2TP_IPSEC = "allow_l2tp_ipsec";
    public static final String KEY_ALLOW_PPTP_ENC = "allow_pptp_enc";
    /**
     * When true, createNotification returns before building anything, so every notification helper
     * in this class posts nothing.
     */
    public static final String KEY_HIDE_NOTIFICATIONS = "hide_notifications";

    /**
     * Stored as a string of '0' and '1' characters, one per entry of
     * Server.Location.getLocationList() in order; initServers applies it.
     */
    static final String KEY_LOCATIONS = "locations";
    /**
     * When true and the chosen server has an IP address, setServer gives the profile that address
     * instead of the host name.
     */
    static final String KEY_USE_IP_ADDRESS = "use_ip_address";

    /**
     * Preference that overrides the Config fix flag; when unset, onResume falls back to
     * Config.needsGalaxyFIX().
     */
    static final String KEY_GALAXY_FIX = "samsung_fix";

    /**
     * Once set from the key store dialog checkbox, keyStoreUnlocked skips the explanation dialog
     * and calls Credentials.unlock directly.
     */
    private static final String KEY_KEYSTORE_DONTASK = "keystore_dontask";

    static String KEY_NOSTATUS = "no_status_check";
    static final String TAG = CyvaTia.class.getSimpleName();

    /**
     * Delegates to Config; both this and canCheckStatus give the same answer.
     */
    static boolean canAutoConnect() {
        return Config.canAutoConnect();
    }

    static boolean canCheckStatus() {
        return canAutoConnect();
    }

    /**
     * Local error code that StatusTimeout stores in mConnectingErrorCode; getErrorString maps it
     * to the no-status message.
     */
    private static final int VPN_STATUS_TIME_OUT = 202;

    ImageView mIcon;

    /**
     * Flipped by the Rotator callback so the icon alternates between the normal and the mirrored
     * image on each call.
     */
    private boolean mRotationMirrored;
    private Rotator mRotator;

    private static final int STATE_INIT = 0;
    private static final int STATE_NORMAL = 1;

    /**
     * Evaluates to 61; states are compared only for equality, so the value just has to differ from
     * STATE_INIT and STATE_NORMAL.
     */
    private static final int STATE_AGREE = STATE_NORMAL * 61;

    /**
     * initSettings reruns its migration whenever the stored version is below this number and then
     * stores it, so raising it resets the allow flags on the next launch.
     */
    private static final int CURRENT_VERSION_NUMBER = 15; // backwards
                                                          // compatibility

    private static final String KEY_CURRENT_VERSION = "VERSION_NUMBER";

    /**
     * mProfile always points at one of the three shared profile objects; setServer picks which one
     * and reconfigures it in place.
     */
    private VpnProfile mL2tpProfile, mProfile;
    private PptpProfile mPptpProfile;
    private L2tpIpsecProfile mL2tpIPSecProfile;
    private VpnManager mManager;
    /**
     * Replaced in each setServer call so that the actor always drives the profile of the current
     * server.
     */
    private CyvaTiaActor mActor;

    /**
     * Consulted only before connecting to an L2TP/IPsec server.
     */
    private KeyStore mKeyStore = KeyStore.getInstance();

    /**
     * Current state of the license/normal state machine; mPrevState holds the one before the last
     * doTransition.
     */
    private int mState;
    private int mPrevState;

    private int mRetryAttempts;
    /**
     * messageDialog reads mDialogTitle and mDialogMessage when it builds a dialog, so they must be
     * set before the first showDialog of that id; onPrepareDialog later replaces the text for the
     * error and license dialogs.
     */
    private int mDialogMessage = R.string.app_name;
    private int mDialogTitle;

    private Button mDisconnect;
    private Button mConnect;

    private Button mSettings;
    private Button mInfo;

    private Button mSubscribe;
    private Button mNewUser;

    private View mConnectOther;

    private Button mHelp;
    private Dialog mDialog;
    private ProgressDialog mProgress;

    /**
     * Set in onResume to !autoConnect(); when true, checkStatus still registers the receiver but
     * neither starts the VPN service nor arms the status timeout.
     */
    private boolean mNoStatus;
    /**
     * These four mirror the inverted allow preferences and are refreshed in each onResume.
     */
    private boolean mNoPptp;
    private boolean mNoPptpEnc;
    private boolean mNoL2tp;
    private boolean mNoL2tpIPSec;

    /**
     * Candidate servers; initServers pushes them so that the last connected server ends up on top
     * and getNextServer pops it first.
     */
    private Stack<Server> mServers = new Stack<Server>();

    /**
     * Both diagnosis flags are read by getErrorString to turn a generic connection error into an
     * authentication or certificate message.
     */
    private boolean mAuthFailed;
    private boolean mCertFailureFound;

    /**
     * The server the Connect button currently targets; the server named by KEY_LAST_CONNECTED can
     * differ from it.
     */
    private Server mServer;
    private TextView mMessage;

    // begin dialog constants

    private static final int DIALOG_CONNECTING = 4;
    /**
     * Ids passed to showDialog; onPrepareDialog records the shown one in mCurrentDiag so it can be
     * dismissed before another opens.
     */
    private static final int DIALOG_ERROR = 6;
    private static final int DIALOG_LICENSE = 7;
    private static final int DIALOG_KEY_STORE = 111;
    private static final int DIALOG_CONNECTION_INFO = 12;

    // end dialog constants

    private static final int NO_ERROR = 0;

    // begin saved state keys

    private static final String KEY_CURRENT_DIAG = "current_diag";
    /**
     * KEY_SERVER_IX goes into the instance state Bundle, while KEY_SERVER_STATUS is read from
     * preferences by initServers.
     */
    private static final String KEY_STATE = "state";
    private static final String KEY_SERVER_IX = "server_ix";
    private static final String KEY_SERVER_STATUS = "server_status";

    // end saved state keys

    private int mCurrentDiag;
    /**
     * Starts as UNKNOWN; checkStatus queries the service only while it is still UNKNOWN, and
     * changeState replaces it with each reported state.
     */
    private VpnState mStatus = VpnState.UNKNOWN;
    /**
     * Decided when the progress dialog is first shown: a stored "attempts" count above zero means
     * the progress dialog gets the reconnecting title and a Cancel button.
     */
    private boolean mReconnecting;
    /**
     * Loaded once in onCreate from the "agreed" preference; inState(STATE_INIT) uses it to choose
     * between the license dialog and the normal screen.
     */
    private boolean mAgreed;

    /**
     * Filled from the broadcast's "err" extra, from KEY_LAST_ERROR, or by the two timeout
     * runnables; NO_ERROR (0) means nothing to report.
     */
    private int mConnectingErrorCode;
    private Server mConnectingServer;
    private String mUsername;
    private String mPassword;

    /**
     * True from onCreate until the first changeState or a state restore; while true, inState may
     * click Connect once because of KEY_ONOPEN.
     */
    private boolean mIsOpening;
    /**
     * Set on a user disconnect and when another profile reports IDLE; changeState checks it so an
     * IDLE report with an error does not send a second disconnect.
     */
    private boolean mDisconnected;
    private boolean mCloseOnConnect;
    private boolean mConnectManually;
    protected static final String SITE_URL = "http://www.vpnservice.example/";

    /**
     * Pending status timeout; clearHandler cancels it whenever any state report arrives or a new
     * check starts.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Automatic connection needs both platform support and the user not having chosen manual mode.
     */
    private boolean autoConnect() {
        return canAutoConnect() && !mConnectManually;
    }

    /**
     * Created and registered lazily in checkStatus, and unregistered in onDestroy only if it
     * exists.
     */
    private MyConnectivityReceiver mConnectivityReceiver = null;

    /**
     * Local error code stored by ConnectionTimeout; getErrorString maps it to the timeout message.
     */
    public static final int VPN_ERROR_TIME_OUT = 201;

    /**
     * Passes flags 0, so the notification can be swiped away, unlike those from setNotification.
     */
    public static void addNotification(Context context, int icon,
            String ticker, String title, String body) {

        createNotification(context, icon, 0, ticker, title, body);
    }

    /**
     * Uses the plain status icon, the message as both ticker and title, and "Please wait..." as
     * the body.
     */
    public static void addNotification(Context context, String message) {
        addNotification(context, R.drawable.icon_status, message, message,
                "Please wait...");
    }

    /**
     * Reads credentials from the query of the launching URI: the text after the first '=' of the
     * first pair becomes the username and that of the second pair the password, both
     * percent-decoded. Example: "u=a%40b&p=x&set=1" gives username "a@b" and password "x". A pair
     * without '=' yields the whole pair, since indexOf returns -1. Nothing happens unless a second
     * pair exists.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri intentData = intent.getData();
            if (intentData != null) {
                String query = intentData.getEncodedQuery();
                if (query != null) {
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
                            '&');
                    splitter.setString(query);
                    String s = splitter.next();
                    String newUsername = Uri.decode(s.substring(1 + s.indexOf('=')));
                    if (splitter.hasNext()) {
                        s = splitter.next();
                        String newPassword = Uri.decode(s.substring(1 + s.indexOf('=')));

                        // Needs mUsername and mPassword to be non-null, which is why onCreate
                        // loads them before calling this. Empty stored credentials are replaced at
                        // once and saved.
                        if (mUsername.equals("") || mPassword.equals("")) {
                            mUsername = newUsername;
                            mPassword = newPassword;
                            SharedPreferences.Editor edit = mPrefs.edit();
                            edit.putString(KEY_USERNAME, mUsername).putString(
                                    KEY_PASSWORD, mPassword).commit();
                        } else if (mUsername.equals(newUsername)
                                && mPassword.equals(newPassword)) {
                            // credentials unchanged
                        } else if (splitter.hasNext() && splitter.next().equals("set=1")) {

                            mUsername = newUsername;
                            mPassword = newPassword;
                            SharedPreferences.Editor edit = mPrefs.edit();
                            edit.putString(KEY_USERNAME, mUsername).putString(
                                    KEY_PASSWORD, mPassword).commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from onResume so that a current server exists before the Connect button label is
     * built from getServerShort.
     */
    private void checkServer() {
        // Refills the stack starting from the last connected index, or index 0 when none is
        // stored.
        if (mServers.empty() || mServer == null) {
            int last = mPrefs.getInt(KEY_LAST_CONNECTED, 0);
            initServers(last);
        }
        if (!serverCanUse(mServer)) {
            getNextServer(true);
        }
    }

    /**
     * Nulling mHandler afterwards makes repeated calls harmless.
     */
    private void clearHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mHandler = null;
    }

    /**
     * Every helper in this class posts with id 1, so cancelling id 1 removes whichever
     * notification is showing.
     */
    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }

    /**
     * Tapping the notification opens this activity with FLAG_ACTIVITY_NEW_TASK, as required when
     * starting from outside an activity. Because the id is always 1, each call replaces the
     * previous notification, and the given flags are ORed into the built notification's flags.
     */
    public static void createNotification(Context context, int imageId,
            int flags, String ticker, String title, String body) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (prefs.getBoolean(KEY_HIDE_NOTIFICATIONS, false)) {
            return;
        }

        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, CyvaTia.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification notification = new Notification.Builder(context).setSmallIcon(imageId)
                .setTicker(ticker).setWhen(when).setContentTitle(title).setContentText(body)
                .setContentIntent(contentIntent).build();
        notification.flags |= flags;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, notification);
    }

    // scans the pppd and racoon log for authentication and certificate failures
    private void diagnoseError() {
        // The two tags are markers this method logs itself once it finds a failure. A later scan
        // meets the marker after the failure line and resets the flag, so a failure is reported
        // once. Example: lines "authentication failed" then "AuthFailure detected" end with the
        // auth flag false.
        String authTag = "AuthFailure detected";
        Pattern p1 = Pattern.compile("authentication failed");
        Pattern s1 = Pattern.compile(authTag);
        String certTag = "CertFailureDetected";
        Pattern p2 = Pattern.compile("failed to get my CERT");
        Pattern s2 = Pattern.compile(certTag);
        Process logcat = null;
        BufferedReader in = null;
        boolean afound = false;
        mCertFailureFound = false;
        // racoon output matters only for L2TP/IPsec servers, so certificate detection is skipped
        // for the other types.
        boolean checkRacoon = mServer.isL2tpIPSec();
        try {
            // "-d" makes logcat dump the buffer and exit, so the read loop ends; "-s pppd racoon"
            // limits output to those two tags.
            logcat = Runtime.getRuntime().exec("logcat -s -d pppd racoon");
            in = new BufferedReader(new InputStreamReader(
                    logcat.getInputStream()));
            String line = in.readLine();
            while (line != null) {
                // For each line, the last match wins: a failure line sets a flag and a later
                // marker line clears it.
                if (p1.matcher(line).find()) {
                    afound = true;
                } else if (s1.matcher(line).find()) {
                    afound = false;
                } else if (checkRacoon) {
                    if (p2.matcher(line).find()) {
                        mCertFailureFound = true;
                    } else if (s2.matcher(line).find()) {
                        mCertFailureFound = false;
                    }
                }
                line = in.readLine();
            }
            // Assigned only when the whole log has been read; on IOException mAuthFailed keeps its
            // old value while mCertFailureFound has already been cleared.
            mAuthFailed = afound;
            if (mAuthFailed)
                Log.i("pppd", authTag);
            if (mCertFailureFound) {
                Log.i("racoon", certTag);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The logcat process is destroyed and the reader closed in finally, so neither stays
            // open after a read error.
            if (logcat != null)
                logcat.destroy();
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * inState may call doTransition again, so transitions chain. Example with mAgreed true: INIT
     * enters, inState moves to NORMAL, onEnterState(NORMAL) calls checkStatus, then
     * inState(NORMAL) draws the buttons.
     */
    private void doTransition(int state) {
        onExitState(mState);
        mPrevState = mState;
        mState = state;
        onEnterState(mState);
        inState(mState);
    }

    private void enableConnect() {
        mConnect.setEnabled(true);
    }

    /**
     * Turns mConnectingErrorCode into user text, using the diagnoseError flags for the ambiguous
     * codes.
     */
    private String getErrorString() {
        String errorMessage;
        switch (mConnectingErrorCode) {
        // Codes 5 and 51 always give the authentication message, whatever diagnoseError found.
        case 5:
        case 51: // authentication failed
            errorMessage = getString(R.string.error_msg_auth);
            break;
        // For these codes, a logged authentication failure wins over a certificate failure, which
        // wins over the generic message containing the number. Example: code 48, auth flag false,
        // cert flag true gives the certificate message.
        case 7:
        case 48:
            if (mAuthFailed) {
                // When the Config fix flag is on, authentication failures use the fix-specific
                // message.
                errorMessage = com.ralreren.vpn.Config.isGalaxyFixEnabled() ? getString(R.string.error_msg_auth_fix)
                        : getString(R.string.error_msg_auth);
            } else if (mCertFailureFound) { // cert failure
                errorMessage = getString(R.string.error_msg_cert);
            } else { // generic error
                errorMessage = getString(R.string.error_msg_server_hungup,
                        mConnectingErrorCode);
            }
            break;
        case 101:
        case 103:
            if (mAuthFailed) {
                errorMessage = com.ralreren.vpn.Config.isGalaxyFixEnabled() ? getString(R.string.error_msg_auth_fix)
                        : getString(R.string.error_msg_auth);
            } else if (mCertFailureFound) { // cert failure
                errorMessage = getString(R.string.error_msg_cert);
            } else { // generic error
                errorMessage = getString(R.string.error_msg_connection,
                        mConnectingErrorCode);
            }
            break;
        case 42:
        case 102:
            if (mAuthFailed) {
                errorMessage = com.ralreren.vpn.Config.isGalaxyFixEnabled() ? getString(R.string.error_msg_auth_fix)
                        : getString(R.string.error_msg_auth);
            } else if (mCertFailureFound) {
                errorMessage = getString(R.string.error_msg_cert);
            } else {
                errorMessage = getString(R.string.error_msg_other,
                        mConnectingErrorCode);
            }
            break;
        case VPN_STATUS_TIME_OUT:
            errorMessage = getString(R.string.error_msg_nostatus);
            break;
        case VPN_ERROR_TIME_OUT:
            errorMessage = getString(R.string.error_msg_timeout);
            break;
        // Any unlisted code, including NO_ERROR, gets the generic message without a number.
        default:
            errorMessage = getString(R.string.error_msg_other);
            break;
        }
        return errorMessage;
    }

    /**
     * Returns the profile set up for the next server from the stack. With an empty stack it
     * returns null if allowSameServer is false, and otherwise refills from a random start. Popping
     * stops at the first usable server or when the stack empties, and the last popped server is
     * used either way.
     */
    private VpnProfile getNextServer(boolean allowSameServer) {

        if (mServers.empty()) {
            if (!allowSameServer) {
                return null;
            }
            initServers(-1);
        }
        mServer = mServers.pop();
        while (!mServers.empty() && !serverCanUse(mServer)) {
            mServer = mServers.pop();
        }
        setServer();
        return mProfile;
    }

    /**
     * The three profiles are shared objects, so picking a server reconfigures the chosen profile
     * in place. PPTP takes the server's encryption setting, and the others are chosen by whether
     * the server uses IPsec.
     */
    private void setServer() {

        if (mServer.isPptp()) {
            mPptpProfile.setEncryptionEnabled(mServer.getEncrypted());
            mProfile = mPptpProfile;
        } else {
            if (mServer.isL2tpIPSec()) {
                mProfile = mL2tpIPSecProfile;
            } else {
                mProfile = mL2tpProfile;
            }
        }
        String address = mServer.getAddress();
        // The IP address is used only when the preference is on and the server has one; otherwise
        // the host name is kept.
        if (mPrefs.getBoolean(KEY_USE_IP_ADDRESS, false)
                && mServer.getIPAddress() != null) {
            Log.d(TAG, "Using IP address: " + mServer.getIPAddress());
            address = mServer.getIPAddress();
        }
        mProfile.setServerName(address);
        // The label shows " " plus the short server name, or "??" when no server is set.
        mConnect.setText(getString(R.string.connect_button, getServerShort()));
        // A new actor is made so that connect and disconnect act on the profile just configured.
        mActor = new CyvaTiaActor(this, mProfile);
    }

    /**
     * Returns true only when the key store tests clean. Otherwise it starts an unlock, either
     * through the explanation dialog or directly, and returns false so the caller drops this
     * Connect click; the user has to press Connect again once the store is unlocked.
     */
    private boolean keyStoreUnlocked() {
        if (mKeyStore.test() != KeyStore.NO_ERROR) {
            if (!mPrefs.getBoolean(KEY_KEYSTORE_DONTASK, false)) {
                showDialog(DIALOG_KEY_STORE);
            } else {
                Credentials.getInstance().unlock(this);
            }
            return false;
        }
        return true;
    }

    /**
     * Redraws for the given state; STATE_INIT only routes to STATE_AGREE or STATE_NORMAL and draws
     * nothing itself.
     */
    private void inState(int state) {
        switch (state) {
        case STATE_INIT:
            if (!mAgreed) {
                doTransition(STATE_AGREE);
                break;
            }
            doTransition(STATE_NORMAL);
            break;
        case STATE_AGREE:
            // The license OK button moves straight to STATE_NORMAL through doTransition; this
            // branch covers re-entry once mAgreed is already true.
            if (mAgreed)
                doTransition(STATE_INIT);
            break;
        case STATE_NORMAL:
            // Without both credentials only the new-user button is offered, and connecting stays
            // hidden.
            if (mUsername.length() == 0 || mPassword.length() == 0) {
                mNewUser.setEnabled(true);
                mNewUser.setVisibility(View.VISIBLE);
                mConnect.setEnabled(false);
                mConnect.setVisibility(View.GONE);

                mConnectOther.setEnabled(false);
                mConnectOther.setVisibility(View.GONE);
                mInfo.setVisibility(View.GONE);
                setMessage(R.string.not_configured_msg);
            } else {
                mNewUser.setEnabled(false);
                mNewUser.setVisibility(View.GONE);
                // In manual mode the Connect button becomes the "open VPN settings" button, shown
                // only while the status is IDLE or UNKNOWN.
                if (!autoConnect()) {
                    mConnectOther.setEnabled(false);
                    mConnectOther.setVisibility(View.GONE);
                    mInfo.setVisibility(View.GONE);

                    if (mStatus == VpnState.IDLE
                            || mStatus == VpnState.UNKNOWN) {
                        if (canAutoConnect()) {
                            setMessage(R.string.manual_chosen);
                        } else {
                            setMessage(R.string.manual_needed);
                        }
                        mConnect.setEnabled(true);
                        mConnect.setVisibility(View.VISIBLE);
                        mConnect.setText(R.string.open_vpnsettings);

                        if (mIsOpening
                                && mPrefs
                                        .getBoolean(KEY_ONOPEN, false)) {
                            // mIsOpening is cleared before the simulated click so the redraw that
                            // onClick triggers cannot click again.
                            mIsOpening = false;
                            onClick(mConnect);
                        }
                    }
                } else {
                    // In automatic mode the connect controls appear only for IDLE. The auto-click
                    // on open also needs an empty error code, so opening after a failure does not
                    // retry on its own.
                    if (mStatus == VpnState.IDLE) {
                        setMessage(R.string.not_connected_msg);
                        mConnect.setEnabled(true);
                        mConnect.setVisibility(View.VISIBLE);
                        mConnectOther.setEnabled(true);
                        mConnectOther.setVisibility(View.VISIBLE);
                        mInfo.setVisibility(View.VISIBLE);
                        if (mIsOpening
                                && mPrefs
                                        .getBoolean(KEY_ONOPEN, false)
                                && mConnectingErrorCode == NO_ERROR) {
                            mIsOpening = false;
                            onClick(mConnect);
                        }
                    }
                }
            }
        default:
            break;
        }
    }

    /**
     * All three profiles get the same name and id and empty DNS suffix and route lists, so
     * broadcasts cannot tell them apart by name.
     */
    private void initProfile(VpnProfile profile) {
        profile.setDomainSuffices("");
        profile.setRouteList("");
        profile.setName(PROFILE_NAME);
        profile.setId("1234");
    }

    /**
     * Pushes every server once, starting after last and wrapping round, so last is pushed at the
     * end and popped first. Example: 4 servers, last=2, push order 3,0,1,2, pop order 2,1,0,3. A
     * last outside 0..size-1 is replaced by a random index, and the server list must not be empty.
     */
    private void initServers(int last) {
        List<Server> list = Server.getServerList();
        // The stored server status string is applied to Server before any server is chosen.
        if (mPrefs.contains(KEY_SERVER_STATUS)) {
            Server.setServerStatus(mPrefs.getString(KEY_SERVER_STATUS, null));
        }
        int s = list.size();
        if (last < 0 || last >= s) {
            last = new Random().nextInt(s);
        }
        int ix = last;
        do {
            ix++;
            if (ix >= s)
                ix = 0;
            mServers.push(list.get(ix));
        } while (ix != last);
        // Location flags are applied in list order; a shorter string leaves the remaining
        // locations as they were, and extra characters are ignored.
        String locs = mPrefs.getString(KEY_LOCATIONS, null);
        if (locs != null) {
            int len = locs.length();
            ix = 0;
            for (Server.Location loc : Server.Location.getLocationList()) {
                if (ix < len) {
                    loc.setEnabled(locs.charAt(ix++) == '1');
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Migrates preferences when the stored version is older. The allow flags are reset to
     * defaults, with encrypted PPTP allowed only from GINGERBREAD_MR1 on, and each legacy require
     * flag then turns off the other types. Example: require_l2tp true gives allow_pptp and
     * allow_pptp_enc false. All puts go into one editor and are committed once, so later puts
     * override earlier ones.
     */
    private void initSettings() {
        int version = mPrefs.getInt(KEY_CURRENT_VERSION, 0);
        if (version < CURRENT_VERSION_NUMBER) {
            // previous version, so maybe update data
            SharedPreferences.Editor edit = mPrefs.edit();
            if (version < CURRENT_VERSION_NUMBER) {
                edit.putBoolean(KEY_ALLOW_L2TP, true)
                        .putBoolean(KEY_ALLOW_PPTP, true)
                        .putBoolean(KEY_ALLOW_L2TP_IPSEC, false)
                        .putBoolean(KEY_ALLOW_PPTP_ENC,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
                // deal with three weird options
                if (mPrefs.getBoolean(KEY_L2TP, false)) {
                    edit.putBoolean(KEY_ALLOW_PPTP, false).putBoolean(
                            KEY_ALLOW_PPTP_ENC, false);
                }
                if (mPrefs.getBoolean(KEY_PPTP, false)) {
                    edit.putBoolean(KEY_ALLOW_L2TP, false).putBoolean(
                            KEY_ALLOW_L2TP_IPSEC, false);
                }
                if (mPrefs.getBoolean(KEY_ENCRYPTION, false)) {
                    edit.putBoolean(KEY_ALLOW_L2TP, false).putBoolean(
                            KEY_ALLOW_PPTP, false);
                }
            }
            edit.putInt(KEY_CURRENT_VERSION, CURRENT_VERSION_NUMBER).commit();

        }

    }

    /**
     * Copies toCopy (the password, when called from onClick) to the clipboard so the user can
     * paste it into the system VPN settings. A resolver from the com.android.settings package is
     * preferred; otherwise the intent stays implicit. The toast appears only if startActivity
     * succeeds, and ActivityNotFoundException becomes an error message.
     */
    public static void launchSettings(Context context, String toCopy,
            String toastString) {
        if (toCopy != null) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(toCopy);

        }
        Intent settingsIntent = new Intent("android.net.vpn.SETTINGS");
        List<ResolveInfo> resolves = context.getPackageManager()
                .queryIntentActivities(settingsIntent, 0);
        for (ResolveInfo resolveInfo : resolves) {
            if (resolveInfo.activityInfo.name.startsWith("com.android.settings")) {
                settingsIntent.setClassName(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                Log.d(TAG, String.format("Launching settings: %s", settingsIntent
                        .getComponent().getClassName()));
                break;
            }
        }
        try {
            context.startActivity(settingsIntent);
            Toast.makeText(context, toastString, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Util.showErrorMessage(context, e.toString());
        }
    }

    private void launchSettings(String toCopy, String toastString) {
        launchSettings(this, toCopy, toastString);
    }

    private boolean serverCanUse(Server server) {
        return true;
    }

    /**
     * Ongoing and not clearable, through setNotification.
     */
    public static void setConnected(Context context) {
        setNotification(context, R.drawable.icon_status_ok, null,
                "CyvaTia is connected", "Happy browsing!");
    }

    /**
     * Clearable notification with no ticker text; setCancelled below differs only in its title.
     */
    public static void setDisconnected(Context context) {
        addNotification(context, R.drawable.icon_status, null,
                "CyvaTia is disconnected", "Touch to reconnect.");
    }

    public static void setCancelled(Context context) {
        addNotification(context, R.drawable.icon_status, null,
                "CyvaTia is cancelled", "Touch to reconnect.");
    }

    private void setMessage(int id) {
        String message = getString(id);
        setMessage(message);
    }

    /**
     * Web URLs in the text become clickable links. The default text color is set explicitly, which
     * replaces the color state list, and the same text is copied into the progress dialog while it
     * exists.
     */
    private void setMessage(String message) {
        Spannable messageW = new SpannableString(message);

        Linkify.addLinks(messageW, Linkify.WEB_URLS);

        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mMessage.setText(messageW);
        ColorStateList s = mMessage.getTextColors();
        mMessage.setTextColor(s.getDefaultColor());

        if (mProgress != null)
            mProgress.setMessage(message);
    }

    public static void setNotification(Context context, int imageId,
            String ticker, String title, String body) {
        // FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keep the notification from being swiped away until
        // it is replaced or cancelled.
        createNotification(context, imageId, Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR, ticker, title, body);
    }

    public static void setNotification(Context context, String message) {
        setNotification(context, R.drawable.icon_status, message, message,
                "Please wait...");
    }

    public static void setNotification(Context context, String message,
            String body) {
        setNotification(context, R.drawable.icon_status, message, message, body);
    }

    // Animation

    private void startAnimation() {
        // Starts a Rotator only if none is running, so repeated CONNECTING reports do not stack
        // animations; its callback swaps the icon image each time it runs.
        if (mRotator == null || !mRotator.isRunning()) {
            mIcon = (ImageView) findViewById(R.id.icon);
            mRotationMirrored = false;
            mRotator = new Rotator(mIcon, new Runnable() {

                public void run() {
                    if (CyvaTia.this.mRotationMirrored) {
                        mIcon.setImageResource(R.drawable.icon);
                        mRotationMirrored = false;
                    } else {
                        mIcon.setImageResource(R.drawable.icon_mirrored);
                        mRotationMirrored = true;
                    }
                }
            });
            mRotator.start();
        }
    }

    private void startConnecting() {
        // The progress dialog opens only on the move into CONNECTING; later CONNECTING reports
        // just refresh the message.
        if (mStatus != VpnState.CONNECTING) {
            mReconnecting = mPrefs.getInt("attempts", 0) > 0;
            showDialog(DIALOG_CONNECTING);
        }
        // In automatic mode the message names the last connected server; in manual mode it uses
        // the profile name.
        String s = getString(mReconnecting ? R.string.reconnecting_message
                : R.string.connecting_msg, autoConnect() ? getConnectedName()
                : PROFILE_NAME);
        setMessage(s);
        startAnimation();
    }

    private void stopAnimation() {
        if (mRotator != null) {
            // The icon is reset to the normal image because the rotator may have stopped on the
            // mirrored one.
            mRotator.stop();
            mIcon.setImageResource(R.drawable.icon);
            mRotator = null;
            mIcon.invalidate();
        }
    }

    /**
     * removeDialog drops the cached progress dialog, so the next showDialog rebuilds it and picks
     * up a fresh mReconnecting title and button.
     */
    private void stopConnecting() {
        if (mProgress != null) {
            if (mCurrentDiag == DIALOG_CONNECTING) {
                dismissDialog(mCurrentDiag);
                mCurrentDiag = 0;
            }
            removeDialog(DIALOG_CONNECTING);
        }
        mDialog = null;
        mProgress = null;
        stopAnimation();
    }

    /**
     * Central handler for VPN state reports from the receiver and for the local CONNECTING set in
     * onClick. Any report means the service answered, so the pending status timeout is cancelled
     * first.
     */
    public void changeState(VpnState status, String profileName) {
        clearHandler();
        switch (status) {
        case CONNECTING:
            startConnecting();
            mConnect.setEnabled(false);
            mDisconnect.setEnabled(false);
            mConnectOther.setEnabled(false);

            break;
        case CONNECTED:
            mConnect.setVisibility(View.GONE);
            mConnect.setEnabled(false);
            mDisconnect.setVisibility(View.VISIBLE);
            mDisconnect.setEnabled(true);
            mDisconnect.setText(getString(R.string.disconnect_button,
                    getConnectedShort()));
            if (autoConnect()) {
                mInfo.setVisibility(View.VISIBLE);
                mConnectOther.setVisibility(View.VISIBLE);
                mConnectOther.setEnabled(true);
            }
            ((ImageView) findViewById(R.id.state))
                    .setImageResource(R.drawable.anonymous);
            setMessage(R.string.connected_msg);

            // finish() runs only when the user asked to close on connect at the time of the
            // Connect click.
            if (mCloseOnConnect) {
                finish();
            }
            break;
        case IDLE:
            // With no code from the broadcast, the last stored error is used, so an error recorded
            // earlier still reaches the dialog.
            if (mConnectingErrorCode == NO_ERROR) {
                mConnectingErrorCode = mPrefs.getInt(KEY_LAST_ERROR, NO_ERROR);
            }
            if (mConnectingErrorCode != NO_ERROR) {
                // A positive "attempts" count means a reconnect is still running, so the IDLE
                // report is redrawn as CONNECTING; the recursive call sets mStatus, and the rest
                // of this branch is skipped.
                if (mPrefs.getInt("attempts", 0) > 0) {
                    changeState(VpnState.CONNECTING, profileName);
                    return;
                }
                diagnoseError();
                showDialog(DIALOG_ERROR);
                // No disconnect follows an authentication failure, and none follows one already
                // sent by the user or seen from another profile.
                if (!mAuthFailed && !mDisconnected) {
                    mActor.disconnect();
                    mDisconnected = true;
                }
            }

            mConnect.setVisibility(View.VISIBLE);
            mConnect.setEnabled(true);
            mDisconnect.setVisibility(View.GONE);
            mDisconnect.setEnabled(false);
            mConnect.setText(getString(R.string.connect_button,
                    getConnectedShort()));

            if (autoConnect()) {
                mConnectOther.setVisibility(View.VISIBLE);
                mConnectOther.setEnabled(true);
                mInfo.setVisibility(View.VISIBLE);
            }
            ((ImageView) findViewById(R.id.state))
                    .setImageResource(R.drawable.problems);
            break;
        default:
            break;
        }
        // The progress dialog is removed only on leaving CONNECTING, and the check must run before
        // mStatus is overwritten.
        if (mStatus == VpnState.CONNECTING && status != VpnState.CONNECTING) {
            stopConnecting();
        }
        mStatus = status;
        // inState runs after mStatus is updated because its drawing depends on the new status.
        inState(mState);
        mIsOpening = false;
    }

    /**
     * Returns null when no index is stored (default -1).
     */
    private Server getConnectedServer() {
        int ix = mPrefs.getInt(KEY_LAST_CONNECTED, -1);
        return ix < 0 ? null : Server.getServer(ix);
    }

    /**
     * Returns "" in manual mode, "??" when no server is stored, and otherwise a leading space plus
     * the short name, for use inside formatted labels.
     */
    private String getConnectedShort() {
        if (!autoConnect()) {
            return "";
        }
        Server s = getConnectedServer();
        return (s == null) ? "??" : " " + s.getShortName();
    }

    private String getConnectedName() {
        if (!autoConnect()) {
            return "";
        }
        Server s = getConnectedServer();
        return (s == null) ? "??" : " " + s.getName();
    }


    private String getServerShort() {
        return mServer == null ? "??" : " " + mServer.getShortName();
    }

    /**
     * Runs only while the status is still UNKNOWN. It registers the receiver once and, on
     * HONEYCOMB and later, stops HoneyReceiver while this activity listens; onDestroy starts it
     * again. It then starts the VPN service, arms a 10000 ms StatusTimeout, and asks the actor for
     * status on a background thread. A reply reaches changeState through the receiver, which
     * cancels the timeout.
     */
    void checkStatus() {
        clearHandler();
        if (mStatus != VpnState.UNKNOWN) {
            return;
        }
        if (mConnectivityReceiver == null) {
            mConnectivityReceiver = new MyConnectivityReceiver();
            mManager.registerConnectivityReceiver(mConnectivityReceiver);
            if (isHoneyComb()) {
                Intent intent = new Intent(this, HoneyReceiver.class);
                stopService(intent);
            }
        }

        if (mNoStatus) {
            return;
        }
        mManager.startVpnService();
        mHandler = new Handler();
        mRunnable = new StatusTimeout();
        mHandler.postDelayed(mRunnable, 10000L);
        new Thread(new Runnable() {

            public void run() {
                mActor.checkStatus();

            }
        }).start();
    }

    @Override
    protected int getLayout() {
        return R.layout.start_page;
    }

    /**
     * Stores VPN_ERROR_TIME_OUT and shows the error dialog, whose text onPrepareDialog builds
     * through getErrorString.
     */
    class ConnectionTimeout implements Runnable {

        public void run() {
            mDialogTitle = R.string.error_title;
            mConnectingErrorCode = VPN_ERROR_TIME_OUT;
            showDialog(DIALOG_ERROR);

        }
    }

    /**
     * Title and message come from mDialogTitle and mDialogMessage as they are when this runs. The
     * OK button uses the positive slot, so a non-null okListener replaces any positive button set
     * just before; buttons are added only for non-null listeners.
     */
    public Dialog messageDialog(int positiveButtonLabel,
            DialogInterface.OnClickListener positiveListener, int negativeButtonLabel,
            DialogInterface.OnClickListener negativeListener, int okButtonText,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener,
            boolean hideIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setOnCancelListener(cancelListener)
                .setTitle(mDialogTitle).setMessage(mDialogMessage)
                .setIcon(R.drawable.icon);

        if (positiveListener != null) {
            builder.setPositiveButton(positiveButtonLabel, positiveListener);
        }
        if (negativeListener != null) {
            builder.setNegativeButton(negativeButtonLabel, negativeListener);
        }

        if (okListener != null) {
            builder.setPositiveButton(okButtonText, okListener);
        }
        return builder.create();

    }

    public Dialog messageDialog(int positiveButtonLabel,
            DialogInterface.OnClickListener positiveListener, int negativeButtonLabel,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        return messageDialog(positiveButtonLabel, positiveListener,
                negativeButtonLabel, negativeListener, cancelListener, false);
    }

    /**
     * Same dialog without an OK button.
     */
    public Dialog messageDialog(int positiveButtonLabel,
            DialogInterface.OnClickListener positiveListener, int negativeButtonLabel,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener, boolean hideIcon) {
        return messageDialog(positiveButtonLabel, positiveListener,
                negativeButtonLabel, negativeListener, 0, null, cancelListener,
                hideIcon);
    }

    /**
     * Single positive button with a cancel listener and no negative button.
     */
    public Dialog messageDialog(int positiveButtonLabel,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        return messageDialog(positiveButtonLabel, positiveListener, 0, null,
                cancelListener);
    }

    /**
     * Same as pressing the subscribe button.
     */
    public void newUserActivity(View view) {
        onClick(mSubscribe);
    }

    /**
     * Once the license is accepted, cancelling any dialog except the progress dialog does nothing;
     * cancelling the progress dialog, or any dialog before acceptance, closes the activity.
     */
    public void onCancel(DialogInterface dialog) {
        if (mAgreed && dialog != mProgress) {
            return;
        }
        finish();
    }

    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * In manual mode Connect opens the system settings with the password copied. In automatic mode
     * an L2TP/IPsec server first needs an unlocked key store. The local CONNECTING state is set
     * before the actor connects so the UI changes at once, and the server index is saved so labels
     * and reconnect logic refer to it.
     */
    public void onClick(View v) {
        if (v == mConnect) {
            if (!autoConnect()) {
                launchSettings(mPassword, getString(R.string.toast_copy));
            } else {
                if (!mServer.isL2tpIPSec() || keyStoreUnlocked()) {
                    mConnect.setEnabled(false);
                    mConnectOther.setEnabled(false);
                    mAuthFailed = false;
                    changeState(VpnState.CONNECTING, mServer.getName());
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.putInt(KEY_LAST_CONNECTED, mServer.getIndex())
                            .commit();
                    mConnectingServer = mServer;
                    if (mPrefs.getBoolean(KEY_ONCONNECT, false)) {
                        mCloseOnConnect = true;
                    }
                    v.setEnabled(false);
                    mActor.connect(mUsername, mPassword);

                }
            }
        } else if (v == mDisconnect) {
            // Marks the disconnect as user-made so a following IDLE with an error does not
            // disconnect again.
            if (!canAutoConnect()) {
                launchSettings(mPassword, getString(R.string.toast_copy));
            } else {
                mActor.disconnect();
                mDisconnected = true;
                v.setEnabled(false);
            }
        } else if (v == mSettings) {
            Intent intent = new Intent(this, AccountSettings.class);
            startActivity(intent);
        } else if (v == mSubscribe) {
            Intent intent = new Intent(this, SubscribeActivity.class);
            startActivity(intent);
        } else if (v == mHelp) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
    }

    // button initials.
    void initLayout() {
        // mNewUser and mConnectOther get no listener here; newUserActivity and connectOtherClicked
        // take a View argument for that use.
        mDisconnect = (Button) findViewById(R.id.disconnect);
        mInfo = (Button) findViewById(R.id.info);
        mConnect = (Button) findViewById(R.id.connect);
        mSettings = (Button) findViewById(R.id.settings);
        mMessage = (TextView) findViewById(R.id.message);
        mSubscribe = (Button) findViewById(R.id.subscribe);
        mHelp = (Button) findViewById(R.id.help);

        mDisconnect.setOnClickListener(this);
        mConnect.setOnClickListener(this);
        mSettings.setOnClickListener(this);
        mSubscribe.setOnClickListener(this);
        mHelp.setOnClickListener(this);
        mNewUser = (Button) findViewById(R.id.new_user);
        mConnectOther = (Button) findViewById(R.id.connect_other);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: credentials are loaded before checkIntent, which compares them, and the
        // profiles exist before the first server is chosen.
        super.onCreate(savedInstanceState);
        initLayout();
        mUsername = mPrefs.getString(KEY_USERNAME, "");
        mPassword = mPrefs.getString(KEY_PASSWORD, "");

        checkIntent();

        mIsOpening = true;

        mManager = new VpnManager(this);
        mL2tpProfile = mManager.createVpnProfile(VpnType.L2TP);
        initProfile(mL2tpProfile);
        mPptpProfile = (PptpProfile) mManager.createVpnProfile(VpnType.PPTP);
        initProfile(mPptpProfile);
        mPptpProfile.setEncryptionEnabled(true);
        mL2tpIPSecProfile = (L2tpIpsecProfile) mManager
                .createVpnProfile(VpnType.L2TP_IPSEC);
        initProfile(mL2tpIPSecProfile);
        mL2tpIPSecProfile.setCaCertificate("CyvaTia");
        mL2tpIPSecProfile.setUserCertificate("CyvaTia");

        // On first run a random server is chosen and stored at once, so later reads of
        // KEY_LAST_CONNECTED find an index.
        int last = mPrefs.getInt(KEY_LAST_CONNECTED, -1);
        if (last == -1) {
            last = Server.getRandom();
            mPrefs.edit().putInt(KEY_LAST_CONNECTED, last).commit();
        }
        initServers(last);
        // The stack was just filled, so this pops the last connected server and returns its
        // configured profile rather than null.
        mProfile = getNextServer(false);
        mActor = new CyvaTiaActor(this, mProfile);
        // The saved credentials go only to the starting profile.
        mProfile.setSavedUsername(mUsername);
        mProfile.setSavedPassword(mPassword);

        initSettings();
        // The state machine is not started here; onResume calls inState(STATE_INIT), which moves
        // on to the license or the normal screen.
        mState = STATE_INIT;
        mAgreed = mPrefs.getBoolean("agreed", false);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The dialog is created once per id until removeDialog. A reconnecting dialog gets a
        // Cancel button that clears the retry bookkeeping preferences, posts the cancelled
        // notification and finishes the activity.
        case DIALOG_CONNECTING:
            mProgress = new ProgressDialog(this);
            if (mReconnecting) {
                mDialogTitle = R.string.reconnecting_title;
                mProgress.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mPrefs
                                        .edit()
                                        .remove("attempts")
                                        .remove("last_time")
                                        .remove(KEY_LAST_ERROR)
                                        .remove("ReconnectService.reconnecting")
                                        .commit();
                                setCancelled(CyvaTia.this);
                                finish();
                            }
                        });
            } else {
                mDialogTitle = R.string.connecting_title;
            }
            mProgress.setTitle(mDialogTitle);
            mProgress.setOnCancelListener(this);
            dialog = mProgress;
            break;
        case DIALOG_ERROR:
            mDialogTitle = R.string.error_title;
            // OK clears the stored error so that the next IDLE report does not bring the same
            // dialog back; cancelling goes to onCancel.
            dialog = mDialog = messageDialog(R.string.ok_button,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            mPrefs.edit().remove(KEY_LAST_ERROR).commit();
                        }
                    }, this);
            break;
        case DIALOG_LICENSE:
            mDialogTitle = R.string.license_title;
            mDialogMessage = R.string.license_text;
            // Agreeing saves the choice and moves straight to the normal screen.
            dialog = mDialog = messageDialog(R.string.agree_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPrefs.edit().putBoolean("agreed", true)
                                    .commit();
                            doTransition(STATE_NORMAL);
                        }
                    }, this);
            break;
        case DIALOG_CONNECTION_INFO:
            LinearLayout details = (LinearLayout) View.inflate(this,
                    R.layout.connection_details, null);
            ScrollView scrollView = (ScrollView) details
                    .findViewById(R.id.location_scroll);
            // The location list view is built once here; onPrepareDialog refreshes the type and
            // location of the last server each time the dialog opens.
            View locationView = Server.createLocationView(this, null,
                    R.color.light_grey);

            scrollView.addView(locationView);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.connection_details_title)
                    .setView(details)
                    .setPositiveButton(R.string.ok_button, this)
                    .create();
            break;

        case DIALOG_KEY_STORE:
            View checkboxView = View.inflate(this, R.layout.optional_warning,
                    null);
            final CheckBox checkbox = (CheckBox) checkboxView
                    .findViewById(R.id.dont_show_again);

            // OK optionally stores "don't ask again" and then starts the unlock; Cancel goes to
            // this activity's dialog click handler, which does nothing.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.keystore_dialog_title)
                    .setMessage(R.string.keystore_dialog_message)
                    .setView(checkboxView)
                    .setPositiveButton(R.string.ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    if (checkbox.isChecked()) {
                                        mPrefs.edit()
                                                .putBoolean(KEY_KEYSTORE_DONTASK,
                                                        true).commit();
                                    }
                                    Credentials.getInstance()
                                            .unlock(CyvaTia.this);
                                }

                            })
                    .setNegativeButton(R.string.cancel_button,
                            CyvaTia.this).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Armed by checkStatus; it fires only if no state report cancels it within 10000 ms.
     */
    class StatusTimeout implements Runnable {

        public void run() {
            mConnectingErrorCode = VPN_STATUS_TIME_OUT;
            mDialogTitle = R.string.error_title;
            showDialog(DIALOG_ERROR);

        }
    }

    public static boolean isHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Mirrors checkStatus: unregisters the receiver and restarts HoneyReceiver on HONEYCOMB and
     * later, then unbinds the actor and cancels any pending timeout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mConnectivityReceiver != null) {
            mManager.unregisterConnectivityReceiver(mConnectivityReceiver);
            if (isHoneyComb()) {
                Intent intent = new Intent(this, HoneyReceiver.class);
                startService(intent);
            }
        }
        if (mActor != null) {
            mActor.unbindBoundService();
        }
        clearHandler();
    }

    /**
     * Entering STATE_AGREE shows the license; every other state shows Connect and queries the VPN
     * status.
     */
    protected void onEnterState(int state) {
        switch (state) {
        case STATE_AGREE:
            showDialog(DIALOG_LICENSE);
            break;
        case STATE_INIT:
        default:
            mConnect.setVisibility(View.VISIBLE);
            checkStatus();
            break;
        }
    }

    /**
     * Dismisses whichever dialog onPrepareDialog last recorded before the state changes.
     */
    protected void onExitState(int state) {
        if (mCurrentDiag != 0) {
            dismissDialog(mCurrentDiag);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required because checkIntent reads getIntent(), which would otherwise still
        // return the first launch intent.
        setIntent(intent);
        checkIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Runs on every showDialog. It dismisses the previous dialog so only one shows at a time, and
     * records the new id for stopConnecting and onExitState.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (mCurrentDiag != 0) {
            dismissDialog(mCurrentDiag);
        }
        mCurrentDiag = id;
        mDialog = dialog;
        switch (id) {
        case DIALOG_LICENSE:
            // License text is parsed as HTML, then bare web URLs are linkified as well.
            String title = getString(mDialogTitle);
            String message = getString(mDialogMessage);
            Spanned link = Html.fromHtml(message);
            Spannable spannable = new SpannableString(link);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            TextView textView = (TextView) dialog
                    .findViewById(android.R.id.message);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannable);

            ColorStateList s = textView.getTextColors();
            textView.setTextColor(s.getDefaultColor());
            dialog.setTitle(title);
            break;
        case DIALOG_ERROR:
            // Dialogs are cached, so the error text is recomputed here on every show from the
            // current mConnectingErrorCode.
            String error = getErrorString();
            title = getString(R.string.error_title);

            spannable = new SpannableString(error);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            textView = (TextView) dialog
                    .findViewById(android.R.id.message);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannable);
            ColorStateList s1 = textView.getTextColors();
            textView.setTextColor(s1.getDefaultColor());
            dialog.setTitle(title);
            break;
        case DIALOG_CONNECTION_INFO:
            // Uses the last connected server, or index 0 when none is stored; "(Encrypted)" is
            // appended to the type for encrypted servers.
            Server recentServer = Server.getServer(mPrefs.getInt(
                    KEY_LAST_CONNECTED, 0));
            TextView type = (TextView) dialog.findViewById(R.id.vpn_type);
            type.setText(recentServer.getType()
                    + (recentServer.getEncrypted() ? "(Encrypted)" : ""));
            View location = dialog.findViewById(R.id.location);
            Server.updateLocationView(location, recentServer.getLocation());
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        canAutoConnect();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated activity must not repeat the auto-click on open.
        mIsOpening = false;
    }

    /**
     * Reloads preferences on every resume because other screens can change them. mConnectManually
     * is read before any autoConnect() call, and checkServer runs before the label uses
     * getServerShort. In automatic mode with an unknown status the state machine restarts at
     * STATE_INIT so the status gets queried; otherwise the screen is only redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();


        mConnectManually = mPrefs.getBoolean(KEY_MANUAL_CONNECT, false);

        mNoStatus = !autoConnect();


        mUsername = mPrefs.getString(KEY_USERNAME, "");
        mPassword = mPrefs.getString(KEY_PASSWORD, "");


        mNoPptp = !mPrefs.getBoolean(KEY_ALLOW_PPTP, true);
        mNoL2tp = !mPrefs.getBoolean(KEY_ALLOW_L2TP, true);
        mNoPptpEnc = !mPrefs.getBoolean(KEY_ALLOW_PPTP_ENC, true);
        mNoL2tpIPSec = !mPrefs.getBoolean(KEY_ALLOW_L2TP_IPSEC, true);

        com.ralreren.vpn.Config.setGalaxyFixEnabled(mPrefs.getBoolean(KEY_GALAXY_FIX,
                com.ralreren.vpn.Config.needsGalaxyFIX()));

        checkServer();

        if (!autoConnect()) {
            mConnect.setText(R.string.open_vpnsettings);
        } else {
            mConnect.setText(getString(R.string.connect_button, getServerShort()));
        }

        if (autoConnect() && mState != STATE_INIT && mStatus == VpnState.UNKNOWN) {
            doTransition(STATE_INIT);
        } else {
            inState(mState);

            if (mStatus == VpnState.CONNECTED) {
                setConnected(this);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // Saves the current server's index when one is set.
        if (mServer != null) {
            saved.putInt(KEY_SERVER_IX, mServer.getIndex());
        }

    }

    public void showConnectionInfo(View view) {
        showDialog(DIALOG_CONNECTION_INFO);
    }

    public void showMarketPage(View view) {
        Util.openMarketPage(this);

    }

    /**
     * Reposts the ongoing connected notification only when the status is CONNECTED.
     */
    public void showNotification() {
        if (mStatus == VpnState.CONNECTED)
            setConnected(this);

    }

    /**
     * Turns VPN connectivity broadcasts into changeState calls for this app's profiles only.
     */
    private class MyConnectivityReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String profile;
            // A broadcast without a profile name is ignored, as is one whose extras throw while
            // being read.
            try {
                profile = intent.getStringExtra("profile_name");
                if (profile == null) {
                    return;
                }
            } catch (RuntimeException x) {
                Log.d(TAG, "Received vpn message of unknown origin " +
                        "(possibly malicious third party VPN app)");
                return;
            }
            VpnState status;
            try {
                // The state extra is converted with toString; a missing extra throws
                // NullPointerException, caught below like any unreadable value.
                status = VpnState.fromString(intent.getSerializableExtra(
                        "connection_state").toString());
            } catch (RuntimeException x) {
                Log.d(TAG, "Received VpnState " +
                        "of unknown type (possibly " +
                "malicious third party VPN app)");
                return;
            }
            if (status == null) {
                Log.e(TAG, "received null connectivity state");
                return;
            }
            // On HONEYCOMB and later the same intent is also passed to
            // ConnectivityReceiver.handleOnReceive, before the profile filter.
            if (isHoneyComb()) {
                ConnectivityReceiver.handleOnReceive(context, intent);
            }
            // Case-insensitive prefix match, so any profile name starting with PROFILE_NAME counts
            // as this app's. For other profiles only mDisconnected is updated.
            if (!profile.toLowerCase().startsWith(PROFILE_NAME.toLowerCase())) {
                if (status == VpnState.IDLE) {
                    mDisconnected = true;
                } else {
                    mDisconnected = false;// means that other vpn is connecting,
                                          // and CyvaTia must not do anything
                }
                return;
            }
            // A missing "err" extra counts as NO_ERROR; codes 5 and 51 set the authentication flag
            // before getErrorString runs.
            mConnectingErrorCode = intent.getIntExtra("err", 0);
            if (mConnectingErrorCode == 51
                    || mConnectingErrorCode == 5) { // errors 5 and 51 ==
                // authentication failure.
                mAuthFailed = true;
            }
            Log.d(TAG, "received connectivity: " + profile
                    + ": connected? " + status
                    + "   err=" + mConnectingErrorCode);
            changeState(status, profile.toLowerCase());
        }

    }

    /**
     * Opens the server picker with request code 1, which onActivityResult matches.
     */
    public void connectOtherClicked(View v) {
        Intent intent = new Intent(this, SelectServer.class);

        startActivityForResult(intent, 1);

    }

    /**
     * A chosen index makes that server current. If connected, it stores the index as forced
     * reconnect and last connected, clears "attempts", and disconnects. Otherwise it connects at
     * once through onClick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (data != null) {
                int ix = data.getIntExtra(SelectServer.EXTRA_SERVER_INDEX, -1);
                if (ix >= 0) {
                    mServer = Server.getServer(ix);
                    setServer();
                    if (mStatus == VpnState.CONNECTED) {
                        mPrefs.edit().putInt(KEY_FORCE_RECONNECT, ix)
                                .putInt(KEY_LAST_CONNECTED, ix).remove(
                                        "attempts").commit();
                        onClick(mDisconnect);
                    } else {
                        onClick(mConnect);

                    }
                }
            }

        }

    }

}
