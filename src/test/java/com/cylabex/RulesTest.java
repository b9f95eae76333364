package com.cylabex;

import static com.cylabex.JobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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

		// strokeIndex,x,y,scaleType,radius,zoom, with x and y on the shown picture: less (10, 107)
		List<String> lines = Files.readAllLines(undoFile().toPath());
		assertEquals(3, lines.size());
		int stroke = Integer.parseInt(lines.get(0).split(",")[0]);
		assertEquals(stroke + ",60.0,43.0,2,23,0", lines.get(0));
		assertEquals(stroke + ",70.0,53.0,2,23,0", lines.get(1));
		assertEquals((stroke + 1) + ",240.0,143.0,2,23,0", lines.get(2));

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
		// 3000x2000 is decoded at 750x500, then fitted to the 320x414 container at 320x213 from top
		// 100.5
		Bitmap wide = shown(home(picture(3000, 2000)));
		assertEquals(Color.BLACK, wide.getPixel(160, 99));
		assertTrue(gray(wide.getPixel(0, 102)));
		assertTrue(gray(wide.getPixel(319, 312)));
		assertEquals(Color.BLACK, wide.getPixel(160, 315));

		// 1000x2400 is decoded at 500x1200, then fitted at 172x414 from left 74
		Bitmap tall = shown(home(picture(1000, 2400)));
		assertEquals(Color.BLACK, tall.getPixel(73, 200));
		assertTrue(gray(tall.getPixel(74, 0)));
		assertTrue(gray(tall.getPixel(245, 413)));
		assertEquals(Color.BLACK, tall.getPixel(246, 200));
	}

	@Test
	public void brushIsClippedAtThePictureEdges() throws Exception {
		HomeScreen home = home(picture(600, 400));
		stroke(view(home), LEFT + 3, TOP + 3);
		stroke(view(home), LEFT + 297, TOP + 197);

		Bitmap shown = shown(home);
		assertEquals(RED, shown.getPixel(LEFT, TOP));
		assertEquals(Color.BLACK, shown.getPixel(LEFT - 1, TOP));
		assertEquals(GREEN, shown.getPixel(LEFT + 299, TOP + 199));
		assertEquals(Color.BLACK, shown.getPixel(LEFT + 300, TOP + 199));
		assertEquals(Color.BLACK, shown.getPixel(LEFT + 299, TOP + 200));
	}

	@Test
	public void zoomInPanStopsAtTheRightAndBottomEdges() throws Exception {
		HomeScreen home = home(picture(3000, 2000));
		View view = view(home);
		// released near the bottom right corner of the picture, shown at 320x213 from top 100.5
		zoomIn(view, 310, 307);
		Bitmap zoomed = shown(home);
		assertTrue(gray(zoomed.getPixel(319, 0)));
		assertTrue(gray(zoomed.getPixel(160, 413)));

		// the view shows the full-size 750x500 from (430, 86): strokes on its right and bottom
		// edges land on the picture's edges
		stroke(view, 319, 200);
		stroke(view, 160, 413);
		zoomOut(view);
		Bitmap fitted = shown(home);
		assertEquals(GREEN, fitted.getPixel(319, 100 + 286 * 213 / 500));
		assertEquals(GREEN, fitted.getPixel(590 * 320 / 750, 100 + 211));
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
			assertOpensAndFinishes(splash, next[i]);
		}
	}
}
