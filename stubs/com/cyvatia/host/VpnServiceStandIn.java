package com.cyvatia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.ralreren.vpn.VpnState;
import com.ralreren.vpn.VpnType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system VPN service of a pre-Honeycomb device, a device service that is not
 * rebuilt here. Bound by the action "android.net.vpn.IVpnService", it takes connect(profile,
 * username, password), disconnect() and checkStatus(profile), keeps one connection, checks the
 * account against those it was given, and broadcasts every state as "vpn.connectivity" with the
 * extras profile_name, connection_state and err. A wrong account is answered with IDLE, err 51.
 */
public class VpnServiceStandIn extends Binder {
    public static final String ACTION = "android.net.vpn.IVpnService";
    public static final int ERROR_AUTH = 51;

    private static final int CONNECT = FIRST_CALL_TRANSACTION;
    private static final int DISCONNECT = FIRST_CALL_TRANSACTION + 1;
    private static final int CHECK_STATUS = FIRST_CALL_TRANSACTION + 2;

    private final Context mContext;
    private final Map<String, String> mAccounts = new HashMap<String, String>();
    private String mConnected;

    private VpnServiceStandIn(Context context) {
        mContext = context;
    }

    /**
     * Makes binding the VPN service's action hand out a new stand-in. Unbinding then calls no
     * onServiceDisconnected, as on the platform, where Robolectric calls it.
     */
    public static VpnServiceStandIn install(Application app) {
        VpnServiceStandIn service = new VpnServiceStandIn(app);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION),
                new ComponentName("android", "com.android.server.vpn.VpnService"), service);
        return service;
    }

    public void addAccount(String username, String password) {
        mAccounts.put(username, password);
    }

    /** The name of the connected profile, or null. */
    public String getConnected() {
        return mConnected;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < CONNECT || code > CHECK_STATUS) {
            return false;
        }
        data.enforceInterface(ACTION);
        reply.writeNoException();
        if (code == DISCONNECT) {
            if (mConnected != null) {
                String profile = mConnected;
                mConnected = null;
                broadcast(profile, VpnState.IDLE, 0);
            }
            return true;
        }
        String profile = readProfileName(data);
        if (code == CHECK_STATUS) {
            broadcast(profile, profile.equals(mConnected) ? VpnState.CONNECTED : VpnState.IDLE, 0);
            return true;
        }
        String username = data.readString();
        String password = data.readString();
        broadcast(profile, VpnState.CONNECTING, 0);
        if (password != null && password.equals(mAccounts.get(username))) {
            mConnected = profile;
            broadcast(profile, VpnState.CONNECTED, 0);
        } else {
            mConnected = null;
            broadcast(profile, VpnState.IDLE, ERROR_AUTH);
        }
        reply.writeInt(1);
        return true;
    }

    /** Reads a profile as the app's VPN library writes it, and returns its name. */
    private static String readProfileName(Parcel data) {
        VpnType type = VpnType.valueOf(data.readString());
        String name = data.readString();
        for (int i = 0; i < 4; i++) {
            data.readString(); // id, server, domain suffices, route list
        }
        if (data.readInt() != 0) {
            data.readString(); // saved username
            data.readString(); // saved password
        }
        if (type == VpnType.PPTP) {
            data.readInt(); // encryption
        } else if (type == VpnType.L2TP_IPSEC) {
            data.readString(); // CA certificate
            data.readString(); // user certificate
        }
        return name;
    }

    private void broadcast(String profile, VpnState state, int err) {
        mContext.sendBroadcast(new Intent("vpn.connectivity").putExtra("profile_name", profile)
                .putExtra("connection_state", state).putExtra("err", err));
    }
}
