package com.ralreren.vpn;

import android.app.Dialog;
import android.view.View;

/**
 * Binds one VPN profile to its connect dialog and its connection lifecycle.
 */
public interface VpnProfileActor {

    public VpnProfile getProfile();

    /**
     * Creates the view used to collect the connection properties of the profile.
     */
    public View createConnectView();

    /**
     * Validates the inputs of the connect dialog.
     * 
     * @param pConnectDialog
     */
    public String validateInputs(Dialog pConnectDialog);

    public boolean isConnectDialogNeeded();

    /**
     * Check if the connection requires a service which is not yet connected.
     */
    boolean serviceConnectionComplete();

    /**
     * The client connection attempt has been canceled.
     */
    void onServiceConnectionCancel();

    /**
     * Refreshes the profile's connection state.
     */
    void checkStatus();

    /**
     * @param pDialog
     */
    void connect(Dialog pDialog);

    void disconnect();

    /**
     * @param pDialog
     */
    void save(Dialog pDialog);    
}
