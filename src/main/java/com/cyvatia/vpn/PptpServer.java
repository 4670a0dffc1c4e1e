package com.cyvatia.vpn;

public class PptpServer extends Server {
	boolean mMppe = true;

	public PptpServer(int id, String name, String domain, String gateway) {
		super(id, name, domain, gateway);
		setEncrypted(true);
	}

	@Override
	public boolean isPptp() {
		return true;
	}


}
