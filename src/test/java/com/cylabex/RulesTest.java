package com.cylabex;

import static com.cylabex.JobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * The rules that the jobs rest on, each where a fault would hide.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void undoFileKeepsOneGroupPerStroke() throws Exception {
		HomeScreen home = home(picture(600, 400));
		stroke(view(home), 70, 150, 80, 160);
		stroke(view(home), 250, 250);
		back(home);
		Launch.waitFor(home::isFinishing);

		List<String> lines = Files.readAllLines(undoFile().toPath());
		assertEquals(3, lines.size());
		String[] first = lines.get(0).split(",");
		int stroke = Integer.parseInt(first[0]);
		// strokeIndex,x,y,scaleType,radius,zoom
		assertEquals(stroke + ",70.0,150.0,2,23,0", lines.get(0));
		assertEquals(stroke + ",80.0,160.0,2,23,0", lines.get(1));
		assertEquals((stroke + 1) + ",250.0,250.0,2,23,0", lines.get(2));

		// read back, the last group goes on Undo and the first one stays whole
		HomeScreen next = home(picture(600, 400));
		Bitmap before = shown(next);
		pick(next, "Undo");
		Bitmap shown = shown(next);
		assertEquals(RED, shown.getPixel(70, 150));
		assertEquals(RED, shown.getPixel(80, 160));
		assertEquals(before.getPixel(70, 150 - 24), shown.getPixel(70, 150 - 24));
		assertTrue(gray(shown.getPixel(250, 250)));
	}

	@Test
	public void bigPictureIsFittedAndCentred() throws Exception {
		// 3000x2000 is decoded at 750x500, then fitted to the container's width
		Bitmap wide = shown(home(picture(3000, 2000)));
		int top = (wide.getHeight() - 213) / 2;
		assertEquals(Color.BLACK, wide.getPixel(160, top - 1));
		assertTrue(gray(wide.getPixel(0, top + 2)));
		assertTrue(gray(wide.getPixel(wide.getWidth() - 1, top + 211)));
		assertEquals(Color.BLACK, wide.getPixel(160, top + 215));

		// 1000x2400 is decoded at 500x1200, then fitted to the container's height
		Bitmap tall = shown(home(picture(1000, 2400)));
		int left = (tall.getWidth() - 172) / 2;
		assertEquals(Color.BLACK, tall.getPixel(left - 1, 200));
		assertTrue(gray(tall.getPixel(left, 0)));
		assertTrue(gray(tall.getPixel(left + 171, tall.getHeight() - 1)));
		assertEquals(Color.BLACK, tall.getPixel(left + 172, 200));
	}

	@Test
	public void pictureStillOver1200x900IsDecodedAgainAtQuarterSize() throws Exception {
		HomeScreen home = home(picture(3000, 2000));
		ByteArrayOutputStream store = mediaStore(home);
		pick(home, "Finish");
		home.findViewById(R.id.btnGray).performClick();
		message();
		Bitmap saved = BitmapFactory.decodeByteArray(store.toByteArray(), 0, store.size());
		assertEquals(750, saved.getWidth());
		assertEquals(500, saved.getHeight());
	}

	@Test
	public void brushIsClippedAtThePictureEdges() throws Exception {
		HomeScreen home = home(picture(600, 400));
		View view = view(home);
		int left = (view.getWidth() - 300) / 2;
		int top = (view.getHeight() - 200) / 2;
		stroke(view, left + 3, top + 3);
		stroke(view, left + 297, top + 197);

		Bitmap shown = shown(home);
		assertEquals(RED, shown.getPixel(left, top));
		assertEquals(Color.BLACK, shown.getPixel(left - 1, top));
		assertEquals(GREEN, shown.getPixel(left + 299, top + 199));
		assertEquals(Color.BLACK, shown.getPixel(left + 300, top + 199));
		assertEquals(Color.BLACK, shown.getPixel(left + 299, top + 200));
	}

	@Test
	public void zoomInPanStopsAtTheRightAndBottomEdges() throws Exception {
		HomeScreen home = home(picture(3000, 2000));
		View view = view(home);
		int width = view.getWidth();
		int height = view.getHeight();
		// released near the bottom right corner of the fitted picture
		stroke(view, width - 29, height - 29, width - 10, height / 2 + 100);
		Bitmap zoomed = shown(home);
		assertTrue(gray(zoomed.getPixel(width - 1, 0)));
		assertTrue(gray(zoomed.getPixel(width / 2, height - 1)));

		// strokes on the view's right and bottom edges land on the picture's edges: at 750 - 1 and
		// 500 - 1 of the full-size picture, 430 + 160 and 86 + 200 on the other axis
		stroke(view, width - 1, 200);
		stroke(view, width / 2, height - 1);
		stroke(view, 29, height - 29);
		int top = (height - 213) / 2;
		Bitmap fitted = shown(home);
		assertEquals(GREEN, fitted.getPixel(width - 1, top + 286 * 213 / 500));
		assertEquals(GREEN, fitted.getPixel(590 * 320 / 750, top + 211));
	}

	@Test
	public void undoIsEnabledOnlyWhileThereAreStrokes() throws Exception {
		HomeScreen home = home(picture(600, 400));
		pick(home, "Images");
		Intent gallery = shadowOf(home).getNextStartedActivity();
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(600, 400))));
		assertFalse(enabled(home, "Undo"));

		stroke(view(home), 100, 200);
		assertTrue(enabled(home, "Undo"));
		pick(home, "Undo");
		assertFalse(enabled(home, "Undo"));
	}

	@Test
	public void splashOpensHomeScreenOnlyForAStoredUri() {
		String[] stored = { "", "   ", "file:///sdcard/picture.png" };
		Class<?>[] next = { ChoosePicture.class, ChoosePicture.class, HomeScreen.class };
		for (int i = 0; i < stored.length; i++) {
			prefs().edit().putString("uri", stored[i]).commit();
			Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(next[i].getName(),
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
