package com.cylabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * The start: Robolectric plays the device. It launches SplashScreen, follows each screen that the
 * app opens, prints its name and any message it shows, and saves a screenshot of it under
 * target/screens/. With -Dimage=FILE the gallery answers ChoosePicture with that file.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		String image = System.getProperty("image");
		Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
		show(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, next).setup().get();
			if (activity instanceof HomeScreen)
				waitForPicture(activity);
			show(activity);

			if (activity instanceof ChoosePicture && image != null) {
				activity.findViewById(R.id.btnChoosePicture).performClick();
				Intent gallery = shadowOf(activity).getNextStartedActivity();
				System.out.println("gallery asked for " + gallery.getParcelableExtra(
						Intent.EXTRA_INTENT) + ", answered with " + image);
				shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
						new Intent().setData(Uri.fromFile(new File(image))));
			}
		}
	}

	/*
	 * HomeScreen loads its picture on a thread of its own: waits until the view is there or a
	 * message is shown.
	 */
	static void waitForPicture(Activity activity) throws InterruptedException {
		LinearLayout container = (LinearLayout) activity.findViewById(R.id.lnrViewContainer);
		waitFor(() -> container.getChildCount() > 0
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	/*
	 * Waits in small real sleeps, running the main looper between them, for work that the app
	 * does on threads of its own.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("screen: " + name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			System.out.println("message: " + shadowOf(dialog).getMessage());

		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}
}
