package com.cylabex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cylabex.data.ConstantData;

public class SplashScreen extends Activity {

	/**
	 * Milliseconds before leaving the splash; 3000 is three seconds.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private String uri = null;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		try {
			// get the uri which stored earlier after choose the image.
			SharedPreferences sharedPrefs = getSharedPreferences(
					ConstantData.SHARED_PREF_NAME, MODE_PRIVATE);
			// Null when nothing is stored under the key uri.
			uri = sharedPrefs.getString("uri", null);

			// load the animation
			FrameLayout mainFrame = (FrameLayout) findViewById(R.id.splashLayout);
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
					this, R.anim.hyperspace_jump);
			mainFrame.startAnimation(hyperspaceJumpAnimation);

			// After the delay, a non-blank uri opens HomeScreen; null, empty or whitespace-only
			// opens ChoosePicture.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// if uri is there then go to home screen
					if (uri != null && !uri.equals(null)
							&& !uri.trim().equals("")) {
						Intent i = new Intent(SplashScreen.this, HomeScreen.class);
						startActivity(i);
						// Finishing keeps the splash off the back stack, so back does not return
						// to it.
						finish();
					} else {// if uri is not there then go to the choose picture option
						Intent i = new Intent(SplashScreen.this,
								ChoosePicture.class);
						startActivity(i);
						finish();
					}
				}
			}, SPLASH_DISPLAY_LENGHT);
		} catch (Exception e) {
			 Log.e("Error", e.toString());
		}
	}

	// A splash closed before the delay ends, for example with back, opens nothing
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
}
