/*
 * Stands in for a profile of a type the app cannot handle. It reports type OTHER and unsupported,
 * and only keeps a password. hasPassword treats null and an empty string alike.
 */
package com.ralreren.vpn;

/**
 * Unknown profile. A dummy implementation created to hold a password.
 */
public class UnsupportedProfile extends VpnProfile {

    @Override
    public VpnType getType() {
        return VpnType.OTHER;
    }    
    private static final long serialVersionUID = 1L;

    private String mPassword;

    String getPassword() {
        return mPassword;
    }

    public boolean hasPassword() {
        return (mPassword != null) && (mPassword.length() > 0);
    }

    public void setPassword (String newValue) {
        mPassword = newValue;
    }

    @Override
    protected boolean isSupported() {
        return false;
    }
}
