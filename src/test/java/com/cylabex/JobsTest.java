/*
 * Robolectric tests that run each user task end to end. Most tests write a PNG that is half red
 * and half green into the app's files. They store its uri in shared preferences, start HomeScreen
 * and wait for its loading thread. They then touch the drawing view, pick options-menu items or
 * popup buttons, and check rendered pixels, started intents, preferences and the undo file. The
 * static `screen` keeps the last HomeScreen controller, and `warm` makes the first home() call
 * start one extra screen, so view(), shown() and the menu helpers are only meaningful after home()
 * returns.
 */
package com.cylabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;
import com.android.internal.view.menu.MenuBuilder;
import com.cylabex.data.ConstantData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * One test for each thing a user does, each run from its start the way a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Each colour is 200 in a single channel, so a pixel that matches RED or GREEN exactly proves
	 * the brush restored the picture's original colour.
	 */
	static final int RED = Color.rgb(200, 0, 0);
	static final int GREEN = Color.rgb(0, 200, 0);
	// HomeScreen's container is 320x414 here: a 600x400 picture is shown at 300x200 from
	// (LEFT, TOP), and (X, Y) lies in its red half
	static final int LEFT = 10;
	/**
	 * 107 is (414 - 200) / 2 and LEFT's 10 is (320 - 300) / 2: the 300x200 picture sits centred in
	 * the 320x414 container.
	 */
	static final int TOP = 107;
	/**
	 * X is 70, which is 60 px into a shown picture whose red half covers its first 150 px. Y is
	 * 207, the picture's vertical middle.
	 */
	static final int X = LEFT + 60;
	static final int Y = TOP + 100;

	@Test
	public void splashOpensChoosePictureAfterThreeSeconds() {
		// The clock is read before create, so the three seconds include creation, and the wait
		// below is shortened by whatever time setup already took.
		long start = SystemClock.uptimeMillis();
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class)
				.create();
		Activity splash = controller.get();
		// The animation must already be attached after create alone, before start and resume run.
		assertNotNull(splash.findViewById(R.id.splashLayout).getAnimation());
		// the animation plays while the splash comes up, and the three seconds run from its start
		controller.start().resume().visible();
		// This idles up to 100 ms before the three-second mark, when nothing may have started yet.
		// The further 200 ms then carries the clock past that mark.
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(start + 2900 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertOpensAndFinishes(splash, ChoosePicture.class);
	}

	@Test
	public void choosePictureStoresThePickAndOpensHomeScreen() {
		// setup() drives the activity through create, start, resume and visible, so the button is
		// laid out and clickable.
		Activity choose = Robolectric.buildActivity(ChoosePicture.class).setup().get();
		// A cancelled result with null data must neither start anything nor finish the screen.
		// Reading data here would throw.
		shadowOf(choose).receiveResult(clickForGallery(choose), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(choose).getNextStartedActivity());
		assertFalse(choose.isFinishing());

		// The file need not exist, because ChoosePicture only stores the uri's string form.
		Uri picked = Uri.parse("file:///sdcard/picked.png");
		shadowOf(choose).receiveResult(clickForGallery(choose), Activity.RESULT_OK,
				new Intent().setData(picked));
		// Both the preference and the static field are checked, since later screens read one or
		// the other.
		assertEquals(picked.toString(), prefs().getString("uri", null));
		assertEquals(picked, ConstantData.IMAGE_URI);
		assertOpensAndFinishes(choose, HomeScreen.class);
	}

	@Test
	public void homeScreenShowsThePictureInGray() throws Exception {
		HomeScreen home = home(picture(600, 400));
		Bitmap shown = shown(home);
		// Both halves come out gray, and the check below needs their grays to differ, so the
		// picture's content survives the grayscale.
		assertTrue(gray(shown.getPixel(X, Y)));
		assertTrue(gray(shown.getPixel(X + 200, Y)));
		assertTrue(shown.getPixel(X, Y) != shown.getPixel(X + 200, Y));
		// One pixel left of and one pixel above the picture are black background.
		assertEquals(Color.BLACK, shown.getPixel(LEFT - 1, Y));
		assertEquals(Color.BLACK, shown.getPixel(X, TOP - 1));
		// zoom-out in the bottom left corner, zoom-in in the bottom right one
		Bitmap zoomOut = BitmapFactory.decodeResource(home.getResources(), R.drawable.zoom_out);
		Bitmap zoomIn = BitmapFactory.decodeResource(home.getResources(), R.drawable.zoom_in);
		// Icon pixel (24, 24) appears at (29, 385), so the zoom-out icon is drawn from (5, 361).
		// The zoom-in icon is drawn from (267, 361).
		assertEquals(zoomOut.getPixel(24, 24), shown.getPixel(29, 414 - 29));
		assertEquals(zoomIn.getPixel(24, 24), shown.getPixel(320 - 29, 414 - 29));

		// After a good load the progress bar is gone, the ad frame holds an AdWhirlLayout and no
		// dialog has been shown.
		assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
		assertTrue(((FrameLayout) home.findViewById(R.id.frmAds)).getChildAt(0) instanceof AdWhirlLayout);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void missingPictureIsReported() throws Exception {
		HomeScreen home = home(new File("/no/such/picture.png"));
		assertEquals("Image is not available, please select new image from menu", message());
		assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());

		// with no picture, Undo does nothing, Send Mail and the close report or pass quietly
		pick(home, "Undo");
		// The reset drops the earlier report, so the later message() waits for a dialog raised by
		// Send Mail.
		ShadowAlertDialog.reset();
		pick(home, "Finish");
		// In the popup opened by Finish, btnBrushSize acts as Send Mail, as
		// sendMailAttachesTheSavedResult shows.
		home.findViewById(R.id.btnBrushSize).performClick();
		assertNotNull(message());
		// `screen` is the controller that home() stored for this activity.
		screen.destroy();
	}

	@Test
	public void brushBringsColourBackWithinTheRadius() throws Exception {
		HomeScreen home = home(picture(600, 400));
		Bitmap before = shown(home);
		// The stroke runs from (70, 207) to (90, 207), inside the red half.
		stroke(view(home), X, Y, X + 20, Y);

		Bitmap shown = shown(home);
		assertEquals(RED, shown.getPixel(X, Y));
		assertEquals(RED, shown.getPixel(X + 20, Y));
		// Y - 23 is still coloured and Y - 24 is not, so the brush radius is 23 px, the same 23
		// that RulesTest finds in the undo file.
		assertEquals(RED, shown.getPixel(X, Y - 23));
		assertEquals(before.getPixel(X, Y - 24), shown.getPixel(X, Y - 24));
		// X + 60 is 40 px past the stroke's end, outside the 23 px radius.
		assertEquals(before.getPixel(X + 60, Y), shown.getPixel(X + 60, Y));
		assertTrue(enabled(home, "Undo"));
	}

	@Test
	public void toolsSwitchTheBrushBetweenGrayAndColour() throws Exception {
		HomeScreen home = home(picture(600, 400));
		Bitmap before = shown(home);
		stroke(view(home), X, Y);

		pick(home, "Tools");
		View popup = home.findViewById(R.id.lnrPopup);
		assertEquals(View.VISIBLE, popup.getVisibility());
		// While the Tools popup is open, btnBrushSize is hidden and btnColor is labelled "Color".
		assertEquals(View.GONE, home.findViewById(R.id.btnBrushSize).getVisibility());
		assertEquals("Color", ((Button) home.findViewById(R.id.btnColor)).getText());
		home.findViewById(R.id.btnGray).performClick();
		assertEquals(View.GONE, popup.getVisibility());
		stroke(view(home), X, Y);
		// The gray brush over the red spot painted above brings back exactly the gray that was
		// there before.
		assertEquals(before.getPixel(X, Y), shown(home).getPixel(X, Y));

		pick(home, "Tools");
		home.findViewById(R.id.btnColor).performClick();
		stroke(view(home), X, Y);
		assertEquals(RED, shown(home).getPixel(X, Y));

		// Undo keeps the chosen brush
		pick(home, "Tools");
		home.findViewById(R.id.btnGray).performClick();
		stroke(view(home), X + 60, Y);
		pick(home, "Undo");
		// X, Y is red from the colour stroke made after the second Tools pick. It can only match
		// the pre-stroke gray if the brush chosen before Undo is still gray.
		stroke(view(home), X, Y);
		assertEquals(before.getPixel(X, Y), shown(home).getPixel(X, Y));

		pick(home, "Tools");
		home.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.GONE, popup.getVisibility());
	}

	@Test
	public void zoomInShowsTheFullSizePictureAndZoomOutFitsItAgain() throws Exception {
		// 3000x2000 is decoded at 750x500 and shown at 320x213 from top 100.5
		HomeScreen home = home(picture(3000, 2000));
		View view = view(home);
		// drag from zoom-in and release on the picture at x 200: the full-size picture is shown
		// from (200 * 750 / 320 - 160, 0), that is from x 309
		zoomIn(view, 200, 140);
		Bitmap zoomed = shown(home);
		// Both top corners are gray, so the enlarged picture fills the view with no black border.
		assertTrue(gray(zoomed.getPixel(0, 0)));
		assertTrue(gray(zoomed.getPixel(319, 0)));

		// strokes in full zoom land on both bitmaps
		stroke(view, 40, 100);
		assertEquals(RED, shown(home).getPixel(40, 100));
		// 24 px below the stroke stays gray, so full zoom keeps the 23 px radius in view pixels.
		assertTrue(gray(shown(home).getPixel(40, 100 + 24)));
		zoomOut(view);
		Bitmap fitted = shown(home);
		// Row 99 lies just above the fitted picture's top at 100.5.
		assertEquals(Color.BLACK, fitted.getPixel(100, 99));
		// The zoomed stroke hit full-size pixel (349, 100). Fitted, that is x 349 * 320 / 750 =
		// 148 and y 100 + 42 = 142.
		assertEquals(RED, fitted.getPixel((309 + 40) * 320 / 750, 100 + 100 * 213 / 500));

		// Undo of a later stroke replays the zoomed one where it was painted, in the fitted view
		stroke(view, 250, 250);
		pick(home, "Undo");
		assertEquals(RED, shown(home).getPixel((309 + 40) * 320 / 750, 100 + 100 * 213 / 500));
	}

	@Test
	public void undoRemovesTheLastStrokeOnly() throws Exception {
		HomeScreen home = home(picture(600, 400));
		Bitmap before = shown(home);
		// The two strokes are 100 px apart vertically, far more than twice the 23 px radius, so
		// undoing one cannot touch the other.
		stroke(view(home), X, Y - 50);
		stroke(view(home), X + 40, Y + 50);

		pick(home, "Undo");
		Bitmap shown = shown(home);
		assertEquals(RED, shown.getPixel(X, Y - 50));
		assertEquals(before.getPixel(X + 40, Y + 50), shown.getPixel(X + 40, Y + 50));
	}

	@Test
	public void imagesMenuLoadsAnotherPicture() throws Exception {
		HomeScreen home = home(picture(600, 400));
		// 160 - 10 is 150, the first green column of the shown picture, so this pixel turns green.
		stroke(view(home), 160, 207);

		pick(home, "Images");
		// The Images menu starts a chooser whose wrapped intent asks for content, the same as
		// ChoosePicture does.
		Intent gallery = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT,
				((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri other = Uri.fromFile(picture(300, 600));
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(other));

		// shown at 150x300 from (85, 57)
		Bitmap shown = shown(home);
		// 85 is (320 - 150) / 2 and 57 is (414 - 300) / 2. Column 84 is background and column 86
		// is picture.
		assertEquals(Color.BLACK, shown.getPixel(84, 207));
		assertTrue(gray(shown.getPixel(86, 207)));
		// Where the earlier stroke was, the new picture is gray and Undo is disabled, so a new
		// picture drops every stroke.
		assertTrue(gray(shown.getPixel(160, 207)));
		assertFalse(enabled(home, "Undo"));
		assertEquals(other.toString(), prefs().getString("uri", null));
	}

	@Test
	public void saveInsertsTheFullSizeResultIntoTheMediaStore() throws Exception {
		// 3000x2000 is still over 1200x900 at half size: it is decoded again at 750x500, and
		// shown at 320x213 from top 100.5
		HomeScreen home = home(picture(3000, 2000));
		// On the fitted view, (70, 207) maps to the decoded 750x500 pixel (70 * 750 / 320, 107 *
		// 500 / 213), which is (164, 251) in the red half.
		stroke(view(home), 70, 207);

		// The stream must be registered before Finish and Save, so the media-store insert writes
		// into it.
		ByteArrayOutputStream store = mediaStore(home);
		pick(home, "Finish");
		// In the Finish popup, btnGray is labelled "Save".
		assertEquals("Save", ((Button) home.findViewById(R.id.btnGray)).getText());
		home.findViewById(R.id.btnGray).performClick();
		assertEquals("Your image has been saved to the end of your camera roll.", message());

		Bitmap saved = BitmapFactory.decodeByteArray(store.toByteArray(), 0, store.size());
		assertEquals(750, saved.getWidth());
		assertEquals(500, saved.getHeight());
		int colour = saved.getPixel(70 * 750 / 320, (207 - 100) * 500 / 213);
		// The check only needs red well above green, because PNG round trips and scaling shift
		// exact values.
		assertTrue(Color.red(colour) > Color.green(colour) + 100);
		// (20, 20) is far from the stroke at (164, 251), so it is still gray, with red and green
		// within 20 of each other.
		int gray = saved.getPixel(20, 20);
		assertTrue(Math.abs(Color.red(gray) - Color.green(gray)) < 20);
	}

	@Test
	public void sendMailAttachesTheSavedResult() throws Exception {
		HomeScreen home = home(picture(600, 400));
		ByteArrayOutputStream store = mediaStore(home);
		pick(home, "Finish");
		// In the Finish popup, btnBrushSize sends mail with the saved image attached.
		home.findViewById(R.id.btnBrushSize).performClick();

		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The attachment is the first media-store uri, so the image is inserted before the mail is
		// built, which the nonempty stream confirms.
		assertEquals(Uri.parse("content://media/external/images/media/1"),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Dash of Color", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Image sent from Dash of Color Android Application",
				mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(store.size() > 0);
	}

	@Test
	public void newSessionForgetsThePictureAndOpensChoosePicture() throws Exception {
		HomeScreen home = home(picture(600, 400));
		stroke(view(home), X, Y);
		pick(home, "Finish");
		// In the Finish popup, btnColor starts a new session: it clears the stored uri, empties
		// the undo file and returns to ChoosePicture.
		home.findViewById(R.id.btnColor).performClick();

		assertNull(prefs().getString("uri", null));
		assertEquals(0, undoFile().length());
		assertOpensAndFinishes(home, ChoosePicture.class);
	}

	@Test
	public void freeAppsOpensTheAddress() throws Exception {
		HomeScreen home = home(picture(600, 400));
		pick(home, "Free Apps!");
		Intent browse = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://apps.example/more"), browse.getData());
	}

	@Test
	public void backKeepsTheStrokesForTheNextStart() throws Exception {
		File picture = picture(600, 400);
		HomeScreen home = home(picture);
		stroke(view(home), X, Y);

		pick(home, "Tools");
		// The first Back only closes the Tools popup. The second shows "Saving state..." and
		// finishes once the strokes are written.
		back(home);
		assertEquals(View.GONE, home.findViewById(R.id.lnrPopup).getVisibility());
		assertFalse(home.isFinishing());

		back(home);
		assertEquals("Saving state...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Launch.waitFor(home::isFinishing);
		assertTrue(undoFile().length() > 0);

		// Reopening the same file replays the saved stroke, so the pixel is red again.
		assertEquals(RED, shown(home(picture)).getPixel(X, Y));
	}

	static File picture(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(GREEN);
		Paint red = new Paint();
		red.setColor(RED);
		// The red rectangle covers x from 0 to width / 2, and the rest stays green.
		new Canvas(bitmap).drawRect(0, 0, width / 2, height, red);
		// createTempFile gives each call a new file, so pictures from earlier calls are never
		// overwritten.
		File file = File.createTempFile("picture", ".png", context().getFilesDir());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/*
	 * HomeScreen reads its container's size 500 ms after onCreate; the first screen of a new JVM
	 * comes up slower than that, so one is started and dropped first.
	 */
	private static boolean warm = false;
	/**
	 * This is set by each home() call and is used to destroy the screen it built.
	 */
	static ActivityController<HomeScreen> screen;

	static HomeScreen home(File picture) throws Exception {
		if (!warm) {
			// warm is set before the recursive call, so the warm-up runs exactly once per JVM.
			warm = true;
			home(picture);
		}
		// Dialogs from earlier screens are cleared, so message() and the load wait see only this
		// screen's dialogs.
		ShadowAlertDialog.reset();
		// The uri is committed before the activity is built, because HomeScreen reads it when it
		// starts.
		prefs().edit().putString("uri", Uri.fromFile(picture).toString()).commit();
		screen = Robolectric.buildActivity(HomeScreen.class).setup();
		HomeScreen home = screen.get();
		Launch.waitForPicture(home);
		return home;
	}

	static View view(Activity home) {
		// The drawing view is the container's first child and exists only after loading ends, so
		// this is null before waitForPicture returns.
		return ((LinearLayout) home.findViewById(R.id.lnrViewContainer)).getChildAt(0);
	}

	static Bitmap shown(Activity home) {
		View view = view(home);
		// The bitmap takes the view's own size (320x414 in these tests), so all pixel coordinates
		// are relative to the view.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static boolean gray(int pixel) {
		// Black is excluded, so background pixels never count as gray picture.
		return pixel != Color.BLACK && Color.red(pixel) == Color.green(pixel)
				&& Color.green(pixel) == Color.blue(pixel);
	}

	// a finger down at the first point, moved through the others and lifted at the last one
	static void stroke(View view, float... points) {
		// Points come as x, y pairs. One pair gives DOWN then UP at the same spot, a tap. Two
		// pairs give DOWN, MOVE to the second point, then UP there.
		int last = points.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(view, action, points[i], points[i + 1]);
		}
		touch(view, MotionEvent.ACTION_UP, points[last], points[last + 1]);
	}

	// a drag from the zoom-in button, released at (x, y)
	static void zoomIn(View view, float x, float y) {
		// The press starts at (291, 385), where the zoom-in icon was found in
		// homeScreenShowsThePictureInGray.
		stroke(view, 320 - 29, 414 - 29, x, y);
	}

	// a tap on the zoom-out button
	static void zoomOut(View view) {
		stroke(view, 29, 414 - 29);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the MotionEvent pool once dispatched.
		event.recycle();
	}

	// a click on the item with that title, in the options menu as the window fills it
	static void pick(Activity activity, String title) {
		// A fresh menu is filled by onPrepareOptionsMenu on each call, so titles and enabled
		// states reflect the activity right now.
		MenuBuilder menu = menu(activity);
		menu.performItemAction(item(menu, title), 0);
	}

	static boolean enabled(Activity activity, String title) {
		MenuBuilder menu = menu(activity);
		return item(menu, title).isEnabled();
	}

	private static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static MenuItem item(MenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		// A missing title fails the test at once instead of returning null.
		throw new AssertionError("no menu item " + title);
	}

	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling runs the work that the key handling posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the text of the message that the app shows once its work is done
	static CharSequence message() throws InterruptedException {
		// Progress dialogs such as "Saving state..." are skipped. After about 30 s without a
		// result, whatever dialog is latest is read, and null is returned if there is none.
		Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage();
	}

	// what MediaStore.Images.Media.insertImage writes for its first image
	static ByteArrayOutputStream mediaStore(Activity activity) {
		ByteArrayOutputStream store = new ByteArrayOutputStream();
		// Robolectric's content resolver sends writes to this uri into `store`.
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.parse("content://media/external/images/media/1"), store);
		return store;
	}

	// the activity has started the next one and finishes
	static void assertOpensAndFinishes(Activity activity, Class<?> next) {
		// getNextStartedActivity consumes the intent, so a second check would see the next one.
		assertEquals(next.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	static Intent clickForGallery(Activity activity) {
		activity.findViewById(R.id.btnChoosePicture).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// The chooser, not the inner gallery intent, is returned, because receiveResult must match
		// the intent the activity actually started.
		return chooser;
	}

	static File undoFile() {
		// The file sits in the app's cache directory. The app writes it on Back and empties it on
		// a new session.
		return new File(context().getCacheDir(), "CylaBex_UndoData.txt");
	}

	static android.content.SharedPreferences prefs() {
		return context().getSharedPreferences(ConstantData.SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
