/*
 * Server entry for a PPTP endpoint, marked encrypted on construction and reporting isPptp as true.
 */
package com.cyvatia.vpn;

public class PptpServer extends Server {
	boolean mMppe = true;

	public PptpServer(int index, String name, String address, String type) {
		super(index, name, address, type);
		setEncrypted(true);
	}

	@Override
	public boolean isPptp() {
		return true;
	}


}
