/*
 * Connection states carried in VPN broadcasts; fromString maps exact upper-case names to
 * constants, returns UNKNOWN for any other text and throws NullPointerException on null.
 */
package com.ralreren.vpn;

public enum VpnState {
	CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE, UNUSABLE, UNKNOWN;

	public static VpnState fromString(String state) {
		return state.equals("CONNECTING") ? CONNECTING : state.equals("DISCONNECTING") ? DISCONNECTING
				: state.equals("CANCELLED") ? CANCELLED
				: state.equals("CONNECTED") ? CONNECTED
				: state.equals("IDLE") ? IDLE
				: state.equals("UNUSABLE") ? UNUSABLE
				: UNKNOWN;
	}
};
