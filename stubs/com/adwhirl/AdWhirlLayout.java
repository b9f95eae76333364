/*
 * Stand-in for the AdWhirl ad SDK, which is not rebuilt here: an empty view that shows no ads.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
	private String keyAdWhirl;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		this.keyAdWhirl = keyAdWhirl;
	}
}
