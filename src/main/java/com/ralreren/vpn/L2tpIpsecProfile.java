package com.ralreren.vpn;

import android.os.Parcel;

/**
 * L2TP over IPSec, authenticated by the certificates stored under the given names in the device's
 * credential storage.
 */
public class L2tpIpsecProfile extends L2tpProfile {
    private static final long serialVersionUID = 1L;

    private String mCaCertificate;
    private String mUserCertificate;

    @Override
    public VpnType getType() {
        return VpnType.L2TP_IPSEC;
    }

    public void setCaCertificate(String name) {
        mCaCertificate = name;
    }

    public void setUserCertificate(String name) {
        mUserCertificate = name;
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        super.writeToParcel(parcel);
        parcel.writeString(mCaCertificate);
        parcel.writeString(mUserCertificate);
    }
}
