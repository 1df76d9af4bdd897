package com.ixletra.traceroute;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
