/*
 * Subscription screen whose buttons open a trial registration page and a pricing page through
 * Util.openURL; the pricing link carries the stored username as an account parameter when it fits
 * one fixed pattern.
 */
package com.cyvatia.vpn;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralreren.vpn.Util;

public class SubscribeActivity extends BaseActivity {
	
	private Button mVisitSite;


	public void freeTrial(View view) {
		String url = "https://www.vpnservice.example/client-area/trial_registration/";
		Util.openURL(this, url);
	}
	
	
	@Override
	protected int getLayout() {
		return R.layout.subscribe;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	public void visitSite(View view) {
		String accountParam = "";
		String username = mPrefs.getString("username", null);
		if (username != null) {
			// Only a username starting with "pp" and exactly six characters long is sent; for
			// example "ppabcd" gives "?acct=ppabcd", while null or any other form leaves the
			// parameter empty.
			if (username.startsWith("pp") && (username.length() == 6)) {
				accountParam = "?acct=" + username;
			}
		}
		String url = "https://www.vpnservice.example/pricing/" + accountParam;
		Util.openURL(this, url);
	}


}
