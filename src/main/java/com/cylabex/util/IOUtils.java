package com.cylabex.util;

import android.graphics.Bitmap;

/*
 * Contains the bitmap helpers
 */
public class IOUtils {

	// gives the bitmap scaled to the given size
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
