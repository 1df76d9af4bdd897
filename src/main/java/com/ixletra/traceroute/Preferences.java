/*
 * Shows the preference screen and keeps the port setting enabled only while the trace method is
 * UDP. The check runs when the screen opens, using the stored method or UDP when none is stored,
 * and again whenever the method changes.
 */
package com.ixletra.traceroute;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity {
	private String LOG_TAG = "TRCRT";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		 
		
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String methodStr = prefs.getString("pingmethodPref", "UDP");
		Preference methodPref = findPreference("pingmethodPref");
        final Preference portPref = findPreference("portPref");
        
        portPref.setEnabled(methodStr.equals("UDP"));
        methodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                String mode = (String) object;
                portPref.setEnabled(mode.equals("UDP"));
                // The listener runs before the new value is saved, so it checks the value passed
                // in; returning true lets the change be stored.
                return true;
            }
        });
    }	
}
