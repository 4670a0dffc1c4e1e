/*
 * Encodes calls to the system VPN service's binder by hand. Each call writes the interface token,
 * then the profile as the profile writes itself, then any account strings, and sends them under a
 * fixed transaction code. The codes count up from FIRST_CALL_TRANSACTION in the order connect,
 * disconnect, check status, and the receiving side must read the same codes and order.
 */
package com.ralreren.vpn;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls on the bound system VPN service's binder, as transactions of its interface.
 */
public class IVpnWrapper {
    public static final String DESCRIPTOR = VpnManager.ACTION_VPN_SERVICE;

    public static final int TRANSACTION_CONNECT = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_DISCONNECT = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_CHECK_STATUS = IBinder.FIRST_CALL_TRANSACTION + 2;

    private IVpnWrapper() {
    }

    public static boolean connect(IBinder binder, VpnProfile profile, String username,
            String password) throws RemoteException {
        return call(binder, TRANSACTION_CONNECT, profile, username, password);
    }

    public static void disconnect(IBinder binder) throws RemoteException {
        // A null profile and no account strings mean only the interface token is sent.
        call(binder, TRANSACTION_DISCONNECT, null);
    }

    public static void checkStatus(IBinder binder, VpnProfile profile) throws RemoteException {
        call(binder, TRANSACTION_CHECK_STATUS, profile);
    }

    /**
     * Sends one call; only connect has an answer, the service's boolean, which comes back here.
     */
    private static boolean call(IBinder binder, int code, VpnProfile profile, String... account)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (profile != null) {
                profile.writeToParcel(data);
            }
            for (String s : account) {
                data.writeString(s);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply before any result is read.
            reply.readException();
            // Only connect reads a result, where a nonzero int means true; the other codes read
            // nothing and return false.
            return code == TRANSACTION_CONNECT && reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
