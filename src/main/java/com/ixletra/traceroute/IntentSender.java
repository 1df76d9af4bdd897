/*
 * Builds intents and starts them from the given Activity. Two methods open a fixed component in
 * another app's package with autostart extras: one for a single-host TCP scan and one for an ICMP
 * scan of the /24 network around an address. A third offers text through the system share chooser.
 * isSharesFinderInstalled reports whether that package is present; startActivity throws
 * ActivityNotFoundException when the component is missing.
 */
package com.ixletra.traceroute;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentSender {
	private Activity activity;
	
	private String sharesFinderPackageName = "com.ixletra.places";
	private String sharesFinderActivityName = "com.ixletra.places.MainPlacesActivity";
	
	public IntentSender(Activity activity) 
	{
		this.activity = activity;
	}
	
	public void sharesFinderScanHost(String ip) {		
		Intent sf_intent = new Intent("android.intent.action.MAIN");
		sf_intent.setComponent(new ComponentName(sharesFinderPackageName, sharesFinderActivityName));
		sf_intent.putExtra("NP_AUTOSTART", true);
		// String.valueOf turns a null address into the text "null" rather than leaving the extra
		// unset.
		sf_intent.putExtra("NP_IP", String.valueOf(ip));		
		// An all-ones netmask limits the range to the given address alone.
		sf_intent.putExtra("NP_NETMASK", "255.255.255.255");
		sf_intent.putExtra("NP_MODE", "TCP");		
		activity.startActivity(sf_intent);
		
	}
	
	public void sharesFinderScanSubnet(String ip) {		
		Intent sf_intent = new Intent("android.intent.action.MAIN");
		sf_intent.setComponent(new ComponentName(sharesFinderPackageName, sharesFinderActivityName));
		sf_intent.putExtra("NP_AUTOSTART", true);
		sf_intent.putExtra("NP_IP", String.valueOf(ip));		
		sf_intent.putExtra("NP_NETMASK", "255.255.255.0");
		sf_intent.putExtra("NP_MODE", "ICMP");		
		activity.startActivity(sf_intent);
		
	}
	
	public void shareText(String title, String subject, String text) {		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, text);
		
		// createChooser shows the app picker with the given title on every share.
		activity.startActivity(Intent.createChooser(share, title));		
	}
	
	public boolean isSharesFinderInstalled() {
		return isAppInstalled(sharesFinderPackageName);
	}
	
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        boolean installed = false;
        try {
           // Only whether this call throws NameNotFoundException matters; the returned info is
           // discarded.
           packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }

}
