/*
 * Base for screens that share one outer layout: onCreate sets the base layout, inflates the
 * subclass's getLayout() into its content group, then loads default shared preferences into
 * mPrefs, so subclasses must call super.onCreate first.
 */
package com.cyvatia.vpn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseActivity extends Activity {
	protected SharedPreferences mPrefs;

	protected abstract int getLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);

		View content = findViewById(R.id.content); // ViewGroup
		View.inflate(this, getLayout(), (ViewGroup) content);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

}
