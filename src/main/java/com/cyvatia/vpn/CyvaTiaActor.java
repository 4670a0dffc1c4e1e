/*
 * Drives one VPN profile through a bound VPN service. A status check, connect or disconnect each
 * first releases any earlier binding, then binds a one-shot ServiceConnection whose callback makes
 * a single IVpnWrapper call and unbinds. mBoundService holds the current connection, so
 * hasBoundService shows whether an operation is still pending. Failures are reported by
 * broadcasting an IDLE state for the profile's name, sometimes with an error code. The
 * dialog-based interface members are empty or return fixed values.
 */
package com.cyvatia.vpn;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.ralreren.vpn.FiveVpn;
import com.ralreren.vpn.IVpnWrapper;
import com.ralreren.vpn.UnsupportedProfile;
import com.ralreren.vpn.VpnManager;
import com.ralreren.vpn.VpnProfile;
import com.ralreren.vpn.VpnProfileActor;
import com.ralreren.vpn.VpnState;

import java.io.IOException;

public class CyvaTiaActor implements VpnProfileActor {
    private static final String TAG = "CyvaTia";

    /**
     * checkStatus returns at once when this is null.
     */
    private VpnProfile mProfile;
    /**
     * The connection bound for the operation in progress, or null when none is held; both unbind
     * methods clear it.
     */
    private ServiceConnection mBoundService;
    private Context mContext;
    private VpnManager mVpnManager;

    public CyvaTiaActor(Context context, VpnProfile profile) {
        mContext = context;
        mProfile = profile;
        // Each actor has its own manager, used to bind and start the service and to send
        // connectivity broadcasts.
        mVpnManager = new VpnManager(context);
    }

    private boolean bindService(ServiceConnection c) {
        return mVpnManager.bindVpnService(c);
    }

    private void broadcastConnectivity(VpnState state) {
        mVpnManager.broadcastConnectivity(mProfile.getName(), state);
    }

    private void broadcastConnectivity(VpnState state, int errorCode) {
        mVpnManager.broadcastConnectivity(mProfile.getName(), state, errorCode);
    }

    private void setSavedPassword(String password) throws IOException {
        mProfile.setSavedPassword(password);
    }

    private void setSavedUsername(String username) {
        mProfile.setSavedUsername(username);
    }

    @Override
    public void checkStatus() {
        if (mProfile == null)
            return;
        // The variable starts closed, so block waits until one of the two callbacks opens it.
        final ConditionVariable cv = new ConditionVariable();
        cv.close();

        // Dropping any earlier binding first means mBoundService tracks only this check's
        // connection.
        myUnbindService(null);
        ServiceConnection c = new ServiceConnection() {
            @Override
            public synchronized void onServiceConnected(ComponentName className, IBinder localService) {

                // Opened before the remote call, so a waiting caller is released as soon as the
                // service answers, even if the call then fails.
                cv.open();
                try {
                    // The partial-write flag is set only for the duration of the remote call, and
                    // is cleared on success and on RemoteException.
                    mProfile.setWritePartial(true);
                    IVpnWrapper.checkStatus(localService, mProfile);
                    mProfile.setWritePartial(false);
                } catch (RemoteException e) {
                    Log.e(TAG, "checkStatus()", e);
                    mProfile.setWritePartial(false);
                    broadcastConnectivity(VpnState.IDLE);
                } finally {
                    // The finally block unbinds whether the call succeeded or threw.
                    myUnbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cv.open();
                broadcastConnectivity(VpnState.IDLE);
                myUnbindService(this);
            }
        };
        // Stored before binding, so a callback or the timeout path can release it through
        // myUnbindService.
        mBoundService = c;
        if (bindService(c)) {
            // the connection arrives on the main thread, so only another thread may wait for it
            if (Looper.myLooper() != Looper.getMainLooper() && !cv.block(2000)) {
                // give up if the service doesn't connect within 2000ms
                myUnbindService(null);
                broadcastConnectivity(VpnState.IDLE);
            }
        }

    }

    /**
     * Does nothing; the username and password overload carries out the connection.
     */
    @Override
    public void connect(Dialog dialog) {}

    public void connect(final String username, final String password) {

        myUnbindService(null);
        // An UnsupportedProfile is not passed to the service; the password goes to the FiveVpn
        // activity instead, and NEW_TASK is needed because mContext need not be an Activity.
        if (mProfile instanceof UnsupportedProfile) {
            mContext.startActivity(new Intent(mContext, FiveVpn.class).putExtra("password", password)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // The service is started as well as bound, so it can outlive this one-shot binding.
            mVpnManager.startVpnService();
            ServiceConnection c = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder localService) {
                    boolean result;
                    mProfile.setWritePartial(true);
                    try {
                        // A false result and any Throwable both end in an IDLE broadcast with
                        // error code 101; on success nothing is broadcast here.
                        result = IVpnWrapper.connect(localService, mProfile, username, password);
                    } catch (Throwable e) {
                        Log.e(TAG, "connect()", e);
                        broadcastConnectivity(VpnState.IDLE, 101);
                        myUnbindService(this);
                        mProfile.setWritePartial(false);
                        return;
                    }
                    myUnbindService(this);
                    mProfile.setWritePartial(false);
                    if (!result) {
                        Log.d(TAG, "~~~~~~ connect() failed!");
                        broadcastConnectivity(VpnState.IDLE, 101);
                    } else {
                        Log.d(TAG, "~~~~~~ connect() succeeded!");
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // When the service drops unexpectedly, the binding is released and a fresh
                    // status check reports the real state.
                    myUnbindService(this);
                    checkStatus();
                }
            };
            mBoundService = c;

            // A failed bind produces no callback, so the failure is reported here and the field is
            // cleared.
            if (!bindService(c)) {
                broadcastConnectivity(VpnState.IDLE, 101);
                mBoundService = null;
            }
        }

    }


    @Override
    public View createConnectView() {
        return null;
    }

    @Override
    public void disconnect() {
        myUnbindService(null);

        ServiceConnection c = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder localService) {
                try {
                    IVpnWrapper.disconnect(localService);
                } catch (RemoteException e) {
                    Log.e(TAG, "disconnect()", e);
                    // A failed remote disconnect falls back to a status check, so listeners still
                    // learn the current state.
                    checkStatus();
                } finally {
                    myUnbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                checkStatus();
                myUnbindService(this);
            }
        };
        mBoundService = c;
        // If binding fails, a status check runs in place of the disconnect.
        if (!bindService(c)) {
            mBoundService = null;
            checkStatus();
        }
    }


    protected Context getContext() {
        return mContext;
    }

    @Override
    public VpnProfile getProfile() {
        return mProfile;
    }

    /**
     * True while an operation's connection has not yet been released; PingService.ActorStatus uses
     * it to tell when the work is done.
     */
    public boolean hasBoundService() {
        return mBoundService != null;
    }

    @Override
    public boolean isConnectDialogNeeded() {
        return false;
    }

    /**
     * Unbinds whatever connection mBoundService holds, then clears the field, so a second call
     * does nothing.
     */
    void myUnbindService(ServiceConnection c) {
        if (mBoundService != null) {
            mContext.unbindService(mBoundService);
        }
        mBoundService = null;
    }

    @Override
    public void onServiceConnectionCancel() {}

    @Override
    public boolean serviceConnectionComplete() {
        return false;
    }

    @Override
    public void save(Dialog dialog) {}
    
    /**
     * Has the same effect as myUnbindService but is public, for callers outside the package such
     * as PingService.ActorStatus.
     */
    public void unbindBoundService() {
    	if (mBoundService != null) {
    		mContext.unbindService(mBoundService);
    	}
    	mBoundService = null;
    }

    @Override
    public String validateInputs(Dialog dialog) {
        return "";
    }

}
