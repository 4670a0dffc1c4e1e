/*
 * An L2TP profile with no fields beyond the base profile's.
 */
package com.ralreren.vpn;

public class L2tpProfile extends VpnProfile {
    private static final long serialVersionUID = 1L;

    @Override
    public VpnType getType() {
        return VpnType.L2TP;
    }
}
