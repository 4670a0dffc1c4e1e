/*
 * A PPTP profile that adds one setting, encryption, which stays on unless it is turned off.
 */
package com.ralreren.vpn;

import android.os.Parcel;

public class PptpProfile extends VpnProfile {
    private static final long serialVersionUID = 1L;

    private boolean mEncryption = true;

    @Override
    public VpnType getType() {
        return VpnType.PPTP;
    }

    public void setEncryptionEnabled(boolean enabled) {
        mEncryption = enabled;
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        super.writeToParcel(parcel);
        // Written after the base fields as 1 for on and 0 for off.
        parcel.writeInt(mEncryption ? 1 : 0);
    }
}
