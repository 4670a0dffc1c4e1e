package com.ralreren.vpn;

import android.os.Parcel;

import java.io.Serializable;

/**
 * A VPN profile as the system VPN service knows it. The profile writes itself into each call to
 * the service; while write-partial is set the saved username and password are left out, since the
 * call carries the account itself.
 */
public abstract class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mId;
    private String mServerName;
    private String mDomainSuffices;
    private String mRouteList;
    private String mSavedUsername;
    private String mSavedPassword;
    private transient boolean mWritePartial;

    public abstract VpnType getType();

    protected boolean isSupported() {
        return true;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public void setDomainSuffices(String domainSuffices) {
        mDomainSuffices = domainSuffices;
    }

    public void setRouteList(String routeList) {
        mRouteList = routeList;
    }

    public void setSavedUsername(String username) {
        mSavedUsername = username;
    }

    public void setSavedPassword(String password) {
        mSavedPassword = password;
    }

    public void setWritePartial(boolean partial) {
        mWritePartial = partial;
    }

    /**
     * Writes the type, name, id, server, domain suffices and route list, then 1 and the saved
     * account, or 0 alone while write-partial is set; subclasses append their own fields.
     */
    public void writeToParcel(Parcel parcel) {
        parcel.writeString(getType().name());
        parcel.writeString(mName);
        parcel.writeString(mId);
        parcel.writeString(mServerName);
        parcel.writeString(mDomainSuffices);
        parcel.writeString(mRouteList);
        parcel.writeInt(mWritePartial ? 0 : 1);
        if (!mWritePartial) {
            parcel.writeString(mSavedUsername);
            parcel.writeString(mSavedPassword);
        }
    }
}
