/*
 * The settings screen that SignalNotify opens. It shows the keys that SignalNotify.onResume copies
 * into SignalService: prefLock, statusPref, wifiPref and pref_opt1 to pref_opt11.
 */
package com.welnelor.signalnotifyfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
