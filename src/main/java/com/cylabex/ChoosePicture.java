package com.cylabex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cylabex.data.ConstantData;

public class ChoosePicture extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_picture);

		Button btnChoosePicture = (Button) findViewById(R.id.btnChoosePicture);
		btnChoosePicture.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// opens the gallery the same way the Images menu of HomeScreen does
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Gallery"), 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the user on this screen.
		if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			ConstantData.IMAGE_URI = data.getData();

			// HomeScreen and the splash read the image back from the stored uri.
			SharedPreferences settings = getSharedPreferences(
					ConstantData.SHARED_PREF_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("uri", ConstantData.IMAGE_URI.toString());
			editor.commit();

			Intent i = new Intent(ChoosePicture.this, HomeScreen.class);
			startActivity(i);
			finish();
		}
	}
}
