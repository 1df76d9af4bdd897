/*
 * Holds trace settings read from the default shared preferences. Fields keep their initial values
 * (zero, null, or true for both lookup flags) until loadConfig runs, which reads each key with a
 * default taken from resources. saveDefServer is the only method that writes a preference back.
 */
package com.ixletra.traceroute;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config {	
	private String LOG_TAG = "TRCRT_CONFIG";

	private boolean dnslookup = true;
	private boolean asnlookup = true;
		
	private Context context;
	SharedPreferences prefs;
	private int port;
	private int attempts;
	private int maxhops;
	private int fontsize;
	private String defserver;
	private Enums.TraceMethod traceMethod;
		
	public Config(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public int getPort() {
		return port;
	}
	
	public int getAttempts() {
		return attempts;
	}
	
	public int getMaxhops() {
		return maxhops;
	}
	
	public int getFontSize() {
		return fontsize;
	}
	
	public String getDefServer() {
		return defserver;
	}
	
	public boolean getDnsLookup() {
		return dnslookup;
	}
	
	public boolean getAsnLookup() {
		return asnlookup;
	}
	
	public Enums.TraceMethod getTraceMethod() {
		return traceMethod;
	}
	
	public void saveDefServer(String defServer) {
		// Setting the field as well as the stored value lets getDefServer return the new server
		// without another loadConfig; commit writes synchronously.
		this.defserver = defServer;
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("defserverPref", defServer);
		prefEditor.commit();
	}
	
	public void loadConfig() {
		port = loadIntPref("portPref", R.integer.defport);
		attempts = loadIntPref("attemptsPref", R.integer.defattempts);
		maxhops = loadIntPref("maxhopsPref", R.integer.defmaxhops);
		fontsize = loadIntPref("fontsizePref", R.integer.deffontsize);
					
		defserver = prefs.getString("defserverPref", context.getResources().getString(R.string.defserver));
		dnslookup = prefs.getBoolean("enableDnsLookup", context.getResources().getBoolean(R.bool.defenableDnsLookup));
		asnlookup = prefs.getBoolean("enableAsnLookup", context.getResources().getBoolean(R.bool.defenableAsnLookup));		
		// The stored string must exactly match a TraceMethod name such as "UDP"; valueOf throws
		// IllegalArgumentException for any other value.
		traceMethod = Enums.TraceMethod.valueOf(prefs.getString("pingmethodPref",
				context.getResources().getString(R.string.defpingmethodPref)));
	}
	
	/* integer preferences are stored as strings; falls back to the resource default on parse errors */
	private int loadIntPref(String prefName, int resId) {
		Integer defValue = context.getResources().getInteger(resId);
		int value;
		try {
			// A stored "15" yields 15; the broad catch also covers a key stored as a non-string
			// type, which makes getString throw.
			value = Integer.parseInt(prefs.getString(prefName, defValue.toString()));
		} catch (Exception e) {
			value = defValue;
		}
		return value;
	}
}
