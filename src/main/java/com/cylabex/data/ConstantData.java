package com.cylabex.data;

import android.net.Uri;

/*
 * Contains the constant values used frequently
 */
public class ConstantData {

	/**
	 * Preferences file name shared by every reader and writer of uri.
	 */
	public static final String SHARED_PREF_NAME = "DashocColor_SharePref";
	public static Uri IMAGE_URI = null;

	// replace with the adwhirl key to show ads
	public static String ADWHIRL_KEY = "YOUR_ADWHIRL_KEY";
}
