/*
 * Wraps a context to build profiles by type, to start or bind the system VPN service by its
 * action, and to send or listen for the connectivity broadcast. The broadcast carries the profile
 * name, the state and an error code under the three extra keys declared here. Receivers registered
 * through registerConnectivityReceiver get every such broadcast.
 */
package com.ralreren.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.util.Log;

/**
 * Creates profiles, reaches the system VPN service and carries its connectivity broadcasts.
 */
public class VpnManager {
    /** The action the system VPN service is started and bound by. */
    public static final String ACTION_VPN_SERVICE = "android.net.vpn.IVpnService";

    /** The broadcast that reports a profile's connection state. */
    public static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";

    public static final String BROADCAST_PROFILE_NAME = "profile_name";
    public static final String BROADCAST_CONNECTION_STATE = "connection_state";
    public static final String BROADCAST_ERROR_CODE = "err";

    private static final String TAG = "VpnManager";

    private Context mContext;

    public VpnManager(Context context) {
        mContext = context;
    }

    public VpnProfile createVpnProfile(VpnType type) {
        switch (type) {
        case PPTP:
            return new PptpProfile();
        case L2TP:
            return new L2tpProfile();
        case L2TP_IPSEC:
            return new L2tpIpsecProfile();
        default:
            // OTHER, like any value not listed above, yields an UnsupportedProfile rather than
            // null.
            return new UnsupportedProfile();
        }
    }

    public void startVpnService() {
        mContext.startService(new Intent(ACTION_VPN_SERVICE));
    }

    public boolean bindVpnService(ServiceConnection c) {
        // With flags 0, binding does not create the service, so the connection arrives only once
        // the service is running, for instance after startVpnService.
        if (!mContext.bindService(new Intent(ACTION_VPN_SERVICE), c, 0)) {
            Log.w(TAG, "failed to connect to the VPN service");
            return false;
        }
        return true;
    }

    public void broadcastConnectivity(String name, VpnState state) {
        // An error code of 0 is the default for broadcasts that report no error.
        broadcastConnectivity(name, state, 0);
    }

    public void broadcastConnectivity(String name, VpnState state, int err) {
        Intent intent = new Intent(ACTION_VPN_CONNECTIVITY);
        intent.putExtra(BROADCAST_PROFILE_NAME, name);
        intent.putExtra(BROADCAST_CONNECTION_STATE, state);
        intent.putExtra(BROADCAST_ERROR_CODE, err);
        mContext.sendBroadcast(intent);
    }

    public void registerConnectivityReceiver(BroadcastReceiver r) {
        mContext.registerReceiver(r, new IntentFilter(ACTION_VPN_CONNECTIVITY));
    }

    public void unregisterConnectivityReceiver(BroadcastReceiver r) {
        mContext.unregisterReceiver(r);
    }
}
