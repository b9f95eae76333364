/*
 * Stand-in for the AdWhirl ad SDK, which is not rebuilt here: it keeps the names it is given.
 */
package com.adwhirl.adapters;

public class AdWhirlAdapter {
	private static String googleAdSenseAppName;
	private static String googleAdSenseCompanyName;

	public static void setGoogleAdSenseAppName(String name) {
		googleAdSenseAppName = name;
	}

	public static void setGoogleAdSenseCompanyName(String name) {
		googleAdSenseCompanyName = name;
	}
}
