package com.ralreren.vpn;

/**
 * The kinds of VPN profile. OTHER stands for a profile this library cannot connect itself.
 */
public enum VpnType {
    L2TP, PPTP, L2TP_IPSEC, OTHER
}
