/*
 * Manages a bundled traceroute executable at a fixed path: isTracerouteInstalled checks it by
 * running it, and installExecutable copies it from the app assets and marks it executable. The
 * activity runs the check, installs when it fails, and checks again before each UDP trace.
 */
package com.ixletra.traceroute;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TracerouteInstaller {
	private static String LOG_TAG = "TRCRT";
	private static String traceroutePath = "/data/data/com.ixletra.traceroute/traceroute";

	public static String getTraceroutePath() {
		return traceroutePath;
	}
	
	public static boolean isTracerouteInstalled() {
		try {
			// Any successful launch counts as installed and the exit code is ignored; exec throws
			// when the file is missing or not executable.
			Process p = Runtime.getRuntime().exec(traceroutePath);
			p.waitFor();
			p.destroy();
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "is_traceroute_installed: " + e.getMessage());
			return false;
		}
	}

	public static boolean installExecutable(Context context) {
		try {
			InputStream is = context.getAssets().open("traceroute");
			// available() is only logged; the copy loop reads until end of stream.
			int len = is.available();
			Log.d(LOG_TAG, "traceroute len: " + len);
			byte[] buffer = new byte[8192];
			FileOutputStream fout = new FileOutputStream(new File(traceroutePath));
			while ((len = is.read(buffer)) != -1) {
				fout.write(buffer, 0, len);
			}
			is.close();
			fout.close();
			// chmod 755 makes the copied file executable so exec can launch it.
			Process p = Runtime.getRuntime().exec("chmod 755 " + traceroutePath);
			p.waitFor();
			p.destroy();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "save_executable: " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "save_executable: " + e.getMessage());
			return false;
		}
		Log.d(LOG_TAG, "traceroute installed successfully");
		return true;
	}
}
