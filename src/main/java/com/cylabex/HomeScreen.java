/*
 * Lets the user open a picture, shows it grayed out, and paints the original colour (or gray) back
 * in a circle under the finger, keeping a screen-size copy and a full-size copy in step.
 * loadBitmap decodes the chosen image into a large colour bitmap and a screen-fit colour bitmap,
 * and builds a gray source and a gray-started working bitmap for each. CustomView turns touches
 * into strokes, maps each point to both scales and copies pixels from the chosen source. Each
 * stroke is kept as an undo entry; undo re-grays both working bitmaps and replays the rest. Undo
 * entries are written to a cache file on Back and read again in onCreate, where undo(true) replays
 * them once the background load has finished.
 */
package com.cylabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.cylabex.data.ConstantData;
import com.cylabex.data.PointData;
import com.cylabex.data.UndoData;
import com.cylabex.util.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;

public class HomeScreen extends Activity {
	/**
	 * Chooses which source drawCircle copies from: SCALE_COLOR restores original pixels,
	 * SCALE_GRAY copies gray ones. It is static, so it is shared by every instance, and loadBitmap
	 * resets it to colour.
	 */
	private static int scaleType = 1;
	private FrameLayout frmImageContainer = null;
	private LinearLayout lnrViewContainer = null;
	private CustomView mCustomView = null;
	/**
	 * The popup's three buttons mean different things depending on whether the Tools or the Finish
	 * menu item opened it; this records which.
	 */
	private final int TAB_TOOLS = 1;
	private final int TAB_FINISH = 2;
	private final int SCALE_GRAY = 1;
	private final int SCALE_COLOR = 2;

	/**
	 * Brush radius in screen pixels in NORMAL_ZOOM and in big-bitmap pixels in FULL_ZOOM;
	 * PaintBitmap scales it for the other copy.
	 */
	private final int RADIUS = 23;
	/**
	 * Size of the image container, read on the loader thread after the delay; fitting, centring,
	 * panning and button placement all use it.
	 */
	private int WIDTH = 0;
	private int HEIGHT = 0;

	/**
	 * Size of the screen-fit bitmap computed in loadBitmap.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Size of the decoded big bitmap before fitting.
	 */
	private int mWidthOriginal = 0;
	private int mHeightOriginal = 0;

	private int currentTab = TAB_TOOLS;

	private ProgressBar progressBar = null;

	/**
	 * Screen-scale set: colour source, gray source, and the working bitmap drawn in NORMAL_ZOOM.
	 * The working bitmap is allocated at big-bitmap size with the screen image painted at its
	 * top-left corner.
	 */
	private Bitmap mOriginalBitmap = null;
	private Bitmap mOriginalGrayBitmap = null;
	private Bitmap mOriginalBitmapProcess = null;

	/**
	 * Full-scale set: decoded colour image, its gray source, and the working bitmap that FULL_ZOOM
	 * shows and that Save and Send Mail export.
	 */
	private Bitmap mOriginalBigBitmap = null;
	private Bitmap mGrayBigBitmap = null;
	private Bitmap mBitmapForSave = null;

	/**
	 * Big size over screen size; a screen point times these gives the big-bitmap point.
	 */
	private float ratioX = 0;
	private float ratioY = 0;

	/**
	 * Inverse of ratioX/ratioY, used to map big-bitmap points back to the screen copy.
	 */
	private float iratioX = 0;
	private float iratioY = 0;

	/**
	 * In NORMAL_ZOOM, the margins that centre the screen bitmap in the view; in FULL_ZOOM, the pan
	 * offset into the big bitmap, which onDraw applies with opposite sign.
	 */
	private float top = 0;
	private float left = 0;

	private LinearLayout popup = null;
	private Animation animShow = null;
	private Animation animHide = null;

	private String savedImageURL = "";

	private Button btnColor = null;
	private Button btnGray = null;
	private Button btnBrush = null;
	private Button btnCancel = null;

	private ProgressDialog mProgressDialog = null;

	/**
	 * Set on ACTION_DOWN over a zoom button and cleared on ACTION_UP, so moves during a zoom
	 * gesture do not paint; zoomin/zoomout say which button.
	 */
	private boolean zoomFlag = false;
	private boolean zoomin = false;
	private boolean zoomout = false;

	private final int NORMAL_ZOOM = 0;
	private final int FULL_ZOOM = 1;

	private int ZOOM = NORMAL_ZOOM;

	private Bitmap btmZoomIn = null;
	private Bitmap btmZoomOut = null;

	/**
	 * pointList is the stroke being drawn; undoList holds finished strokes in order, oldest first.
	 */
	private ArrayList<PointData> pointList = null;
	private ArrayList<UndoData> undoList = null;

	private BitmapFactory.Options mOption = null;

	/**
	 * Cache file holding undoList between sessions.
	 */
	private File undoFile = null;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is shown so Undo's enabled state follows undoList.
		// Every item shares the Menu.FIRST id, so each is handled by its own click listener.
		menu.clear();

		closePopup();
		MenuItem mnuImages = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
				"Images");
		mnuImages.setIcon(getResources().getDrawable(R.drawable.tab_images_off));

		MenuItem mnuUndo = menu
				.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Undo");
		mnuUndo.setIcon(getResources().getDrawable(R.drawable.tab_undo_off));

		// Undo is offered only when there is at least one stroke to remove.
		if (undoList.size() > 0)
			mnuUndo.setEnabled(true);
		else
			mnuUndo.setEnabled(false);

		MenuItem mnuTools = menu
				.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Tools");
		mnuTools.setIcon(getResources().getDrawable(R.drawable.tab_tools_off));

		MenuItem mnuFinish = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
				"Finish");
		mnuFinish.setIcon(getResources().getDrawable(R.drawable.tab_finish_off));

		MenuItem mnuFreeApps = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
				"Free Apps!");
		mnuFreeApps
				.setIcon(getResources().getDrawable(R.drawable.tab_free_off));

		mnuImages.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				closePopup();
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 is the one onActivityResult acts on.
				startActivityForResult(Intent.createChooser(intent, "Gallery"),
						1);

				return false;
			}
		});

		mnuUndo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				closePopup();
				// The view is only there once a picture has loaded
				if (mCustomView != null)
					mCustomView.undo(false);
				return false;
			}
		});

		mnuTools.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Tools hides the third button; Color and Gray then set the brush mode.
				btnBrush.setVisibility(View.GONE);
				currentTab = TAB_TOOLS;
				btnColor.setText("Color");
				btnGray.setText("Gray");

				popup.setVisibility(View.VISIBLE);
				popup.startAnimation(animShow);
				btnCancel.setEnabled(true);
				return false;
			}
		});

		mnuFinish.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Finish turns the three buttons into New Session, Save and Send Mail.
				btnBrush.setVisibility(View.VISIBLE);
				currentTab = TAB_FINISH;
				btnColor.setText("New Session");
				btnGray.setText("Save");
				btnBrush.setText("Send Mail");

				popup.setVisibility(View.VISIBLE);
				popup.startAnimation(animShow);
				btnCancel.setEnabled(true);

				return false;
			}
		});

		mnuFreeApps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				closePopup();
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse("http://apps.example/more"));
			    startActivity(i);
				return false;
			}
		});

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);
		try {
			// The file is created empty when missing so readUndoDataFromFile can open it on a
			// first run.
			undoFile = new File(getApplicationContext().getCacheDir(),
					"CylaBex_UndoData.txt");
			if (!undoFile.exists())
				undoFile.createNewFile();

			btmZoomOut = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
			btmZoomIn = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);

			mOption = new BitmapFactory.Options();
			// Shared decode options for the bitmaps rebuilt from PNG bytes in loadBitmap.
			mOption.inPurgeable = true;

			SharedPreferences pref = getSharedPreferences(ConstantData.SHARED_PREF_NAME,
					MODE_PRIVATE);
			// URI of the last opened image, stored by onActivityResult and cleared by New Session.
			String uri = pref.getString("uri", null);

			ConstantData.IMAGE_URI = Uri.parse(uri);

			displayAdWhirlAds();

			// undoList must exist before the read, which appends to it; the strokes are only
			// painted later by undo(true) once the view exists.
			undoList = new ArrayList<UndoData>();
			readUndoDataFromFile();

			frmImageContainer = (FrameLayout) findViewById(R.id.frmImageContainer);
			lnrViewContainer = (LinearLayout) findViewById(R.id.lnrViewContainer);

			progressBar = (ProgressBar) findViewById(R.id.progressBar);

			popup = (LinearLayout) findViewById(R.id.lnrPopup);
			popup.bringToFront();

			// Wait briefly so the container has been laid out before reading its size
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}

					try {
						// The container has its laid-out size by now; loadBitmap fits the image to
						// it.
						WIDTH = frmImageContainer.getWidth();
						HEIGHT = frmImageContainer.getHeight();

						// loadBitmap runs on this worker thread, but views may only be created on
						// the UI thread, so view creation is posted.
						loadBitmap();
						runOnUiThread(new Runnable() {
							public void run() {
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										WIDTH, HEIGHT);
								mCustomView = new CustomView(HomeScreen.this);
								lnrViewContainer.addView(mCustomView, params);
								// Passing true replays the strokes read from the file without
								// removing any, drawing them onto the freshly loaded bitmaps.
								mCustomView.undo(true);

								progressBar.setVisibility(View.GONE);
							}
						});

					} catch (FileNotFoundException e) {
						runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
						// showMessage posts itself to the UI thread, so it can be called here
						// directly.
						showMessage("Error",
								"Image is not available, please select new image from menu");
					} catch (OutOfMemoryError e) {
						runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
						showMessage("Error", e.getMessage());
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
						showMessage("Error in loadBitmap", e.toString());
					}

				}
			}).start();

			// Runs on the UI thread while the loader thread may still be working, so the popup
			// buttons are wired before the image appears.
			initPopup();
		} catch (Exception e) {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			showMessage("Error in onCreate", e.toString() + " : "
					+ e.getMessage());
		}
	}

	private void displayAdWhirlAds() {
		// AdWhirl configuration, then the ad layout is added to the ad frame.
		AdWhirlAdapter.setGoogleAdSenseAppName("CylaBex");
		AdWhirlAdapter.setGoogleAdSenseCompanyName("CylaBex");

		FrameLayout frmAds = (FrameLayout) findViewById(R.id.frmAds);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				ConstantData.ADWHIRL_KEY);

		LinearLayout.LayoutParams adWhirlLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		frmAds.addView(adWhirlLayout, adWhirlLayoutParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only the gallery pick (code 1) is handled; the mail chooser's result (code 3) falls
			// through.
			if ((requestCode == 1) && (resultCode == RESULT_OK)) {
				scaleType = SCALE_COLOR;

				ConstantData.IMAGE_URI = data.getData();
				// A new image makes old strokes meaningless, so the current stroke and the history
				// are dropped; the file is rewritten only on Back or New Session.
				pointList.clear();
				undoList.clear();

				loadBitmap();

				// If the first load failed the view was never created, so it is made here;
				// otherwise a redraw shows the new bitmaps.
				if (mCustomView == null) {

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							WIDTH, HEIGHT);

					mCustomView = new CustomView(HomeScreen.this);
					lnrViewContainer.addView(mCustomView, params);
				} else {
					mCustomView.invalidate();
				}

				SharedPreferences settings = getSharedPreferences(
						ConstantData.SHARED_PREF_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Persisting the URI lets the next onCreate reopen the same image.
				editor.putString("uri", ConstantData.IMAGE_URI.toString());
				editor.commit();
			}
		} catch (Exception e) {
			showMessage("Error in Bitmap", e.toString());
			e.printStackTrace();
		}
	}

	private void loadBitmap() throws Exception {
		scaleType = SCALE_COLOR;
		ZOOM = NORMAL_ZOOM;

		ContentResolver cr = getContentResolver();
		InputStream is = cr.openInputStream(ConstantData.IMAGE_URI);

		// inSampleSize 2 halves each side. An out-of-memory error retries at 4, and a result still
		// larger than 1200x900 in either orientation is decoded again at double the sample size.
		// Example: 4000x3000 at 2 gives 2000x1500, which is too large, so it is redecoded at 4 to
		// 1000x750.
		int sampleSize = 2;

		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = sampleSize;
			option.inPurgeable = true;
			mOriginalBigBitmap = BitmapFactory.decodeStream(is, null, option);
		} catch (OutOfMemoryError e) {
			Log.e("error in 1", e.toString());

			try {
				// The first decode consumed the stream, so each retry closes it and opens a new
				// one.
				is.close();
				is = cr.openInputStream(ConstantData.IMAGE_URI);
				BitmapFactory.Options option = new BitmapFactory.Options();
				sampleSize = sampleSize * 2;
				option.inPurgeable = true;
				option.inSampleSize = sampleSize;
				mOriginalBigBitmap = BitmapFactory.decodeStream(is, null,
						option);
			} catch (OutOfMemoryError e1) {
				Log.e("Error in ImageResize", e1.toString());
			} catch (Error e1) {
				Log.e("Error in ImageResize", e1.toString());
			}

		} catch (Error e) {
			Log.e("Error in ImageResize", e.toString());
		}

		if (mOriginalBigBitmap.getWidth() > 1200
				&& mOriginalBigBitmap.getHeight() > 900
				|| mOriginalBigBitmap.getWidth() > 900
				&& mOriginalBigBitmap.getHeight() > 1200) {
			is.close();
			is = cr.openInputStream(ConstantData.IMAGE_URI);
			BitmapFactory.Options option = new BitmapFactory.Options();
			sampleSize = sampleSize * 2;
			option.inPurgeable = true;
			option.inSampleSize = sampleSize;
			mOriginalBigBitmap = BitmapFactory.decodeStream(is, null, option);
		}

		is.close();
		// The stream is done; the decoded size now sets the fitting below.
		cr.cancelSync(ConstantData.IMAGE_URI);

		mWidthOriginal = mOriginalBigBitmap.getWidth();
		mHeightOriginal = mOriginalBigBitmap.getHeight();

		mWidth = mWidthOriginal;
		mHeight = mHeightOriginal;

		Log.e("image size", mWidth + " | " + mHeight);

		// Scales down keeping the aspect ratio; when both sides overflow, the side that overflows
		// by more pixels is fitted. Example: 1000x750 into 480x640 overflows by 520 and 110, so
		// width wins and the height becomes 750*480/1000 = 360. Integer division truncates.
		if (mWidth > WIDTH && mHeight > HEIGHT) {
			int diffWidth = mWidth - WIDTH;
			int diffHeight = mHeight - HEIGHT;
			if (diffWidth > diffHeight) {
				mHeight = (mHeight * WIDTH) / mWidth;
				mWidth = WIDTH;
			} else {
				mWidth = (mWidth * HEIGHT) / mHeight;
				mHeight = HEIGHT;
			}
		} else if (mWidth > WIDTH) {
			mHeight = (mHeight * WIDTH) / mWidth;
			mWidth = WIDTH;
		} else if (mHeight > HEIGHT) {
			mWidth = (mWidth * HEIGHT) / mHeight;
			mHeight = HEIGHT;
		}

		Log.e("image size after", mWidthOriginal + " | " + mHeightOriginal);

		// Provisional ratios; they are recomputed below from the decoded bitmaps' sizes.
		ratioX = (float) mWidthOriginal / (float) mWidth;
		ratioY = (float) mHeightOriginal / (float) mHeight;

		Log.e("image size after", mWidth + " | " + mHeight);

		// Resized, then encoded to PNG and decoded again with mOption, giving a bitmap decoded
		// with the purgeable option.
		Bitmap temp = IOUtils.resizeBitmap(mOriginalBigBitmap, mWidth, mHeight);
		byte[] data = generateBitStream(temp);

		mOriginalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				mOption);
		data = null;

		// The full-size working bitmap starts as a gray copy of the big image; that gray copy is
		// also decoded into mGrayBigBitmap, the gray source.
		mBitmapForSave = Bitmap.createBitmap(mOriginalBigBitmap.getWidth(),
				mOriginalBigBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas();
		mCanvas.setBitmap(mBitmapForSave);

		Paint paintGray = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 makes the colour filter produce grayscale.
		cm.setSaturation(0);
		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
		paintGray.setColorFilter(cmcf);
		mCanvas.drawBitmap(mOriginalBigBitmap, 0, 0, paintGray);

		data = generateBitStream(mBitmapForSave);
		mGrayBigBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				mOption);
		data = null;

		// The screen working bitmap gets the gray screen image at its origin; its PNG round trip
		// becomes the screen gray source.
		mOriginalBitmapProcess = Bitmap.createBitmap(
				mOriginalBigBitmap.getWidth(), mOriginalBigBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas mProcessCanvas = new Canvas();
		mProcessCanvas.setBitmap(mOriginalBitmapProcess);

		mProcessCanvas.drawBitmap(mOriginalBitmap, 0, 0, paintGray);

		data = generateBitStream(mOriginalBitmapProcess);
		mOriginalGrayBitmap = BitmapFactory.decodeByteArray(data, 0,
				data.length, mOption);
		data = null;

		// These ratios come from the bitmaps actually produced and are the values touch mapping
		// and undo use.
		ratioX = (float) mOriginalBigBitmap.getWidth()
				/ (float) mOriginalBitmap.getWidth();
		ratioY = (float) mOriginalBigBitmap.getHeight()
				/ (float) mOriginalBitmap.getHeight();

		iratioX = (float) mOriginalBitmap.getWidth()
				/ (float) mOriginalBigBitmap.getWidth();
		iratioY = (float) mOriginalBitmap.getHeight()
				/ (float) mOriginalBigBitmap.getHeight();

		// Half the leftover space centres the image. Example: a 480x360 image in a 480x640 view
		// gives left 0 and top 140.
		left = WIDTH - mOriginalBitmap.getWidth();
		top = HEIGHT - mOriginalBitmap.getHeight();

		if (left > 0)
			left = left / 2;
		else
			left = 0;

		if (top > 0)
			top = top / 2;
		else
			top = 0;
	}

	private byte[] generateBitStream(Bitmap src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on the bytes.
		src.compress(Bitmap.CompressFormat.PNG, 80, os);
		return os.toByteArray();
	}

	private void initPopup() throws Exception {
		// The popup starts hidden and is shown by the Tools or Finish menu item.
		popup.setVisibility(View.GONE);
		animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

		btnColor = (Button) findViewById(R.id.btnColor);
		btnGray = (Button) findViewById(R.id.btnGray);
		btnBrush = (Button) findViewById(R.id.btnBrushSize);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		btnColor.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				popup.startAnimation(animHide);
				btnCancel.setEnabled(false);
				popup.setVisibility(View.GONE);

				// In Tools, the first button switches the brush to colour.
				if (currentTab == TAB_TOOLS)
					scaleType = SCALE_COLOR;
				else if (currentTab == TAB_FINISH) {

					SharedPreferences settings = getSharedPreferences(
							ConstantData.SHARED_PREF_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// New Session forgets the image, clears the history and empties the undo file
					// before opening the picker, so a later launch restores nothing.
					editor.putString("uri", null);
					editor.commit();

					pointList.clear();
					undoList.clear();
					writeUndoDataToFile();
					
					Intent i = new Intent(HomeScreen.this, ChoosePicture.class);
					startActivity(i);
					finish();
				}
			}
		});

		btnGray.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				popup.startAnimation(animHide);
				btnCancel.setEnabled(false);
				popup.setVisibility(View.GONE);

				if (currentTab == TAB_TOOLS)
					scaleType = SCALE_GRAY;
				else if (currentTab == TAB_FINISH) {
					// Saving runs on a worker thread; showMessage dismisses this dialog when it
					// reports the result.
					mProgressDialog = ProgressDialog.show(HomeScreen.this, "",
							"Saving image...");
					new Thread(new Runnable() {

						@Override
						public void run() {
							saveBitmap();
						}
					}).start();
				}
			}
		});

		btnBrush.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				popup.startAnimation(animHide);
				btnCancel.setEnabled(false);
				popup.setVisibility(View.GONE);

				// In Tools the third button is hidden, so nothing is done for it.
				if (currentTab == TAB_TOOLS) {
				} else if (currentTab == TAB_FINISH) {
					sendMail();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				closePopup();
			}
		});
	}

	private void closePopup() {
		// Loads a fresh hide animation on each call and animates only when the popup is visible,
		// so calling it when closed does nothing.
		Animation animHide = AnimationUtils.loadAnimation(this,
				R.anim.popup_hide);
		if (popup.getVisibility() == View.VISIBLE) {
			popup.startAnimation(animHide);
			popup.setVisibility(View.GONE);
		}
	}

	private void saveBitmap() {
		try {
			// Inserts the full-size working bitmap into the media store under a timestamped title;
			// the returned URI string is kept in savedImageURL.
			savedImageURL = MediaStore.Images.Media.insertImage(getContentResolver(),
					mBitmapForSave,
					"CylaBex" + System.currentTimeMillis(), null);
			getContentResolver().cancelSync(Uri.parse(savedImageURL));
			showMessage("Save",
					"Your image has been saved to the end of your camera roll.");
		} catch (Exception e) {
			showMessage("Error in saveBitmap", e.toString());
		}
	}

	private void sendMail() {
		try {
			// Each Send Mail inserts its own copy of the image and attaches that URI to the mail
			// intent.
			savedImageURL = MediaStore.Images.Media.insertImage(getContentResolver(),
					mBitmapForSave, "CylaBex" + System.currentTimeMillis(),
					null);
			getContentResolver().cancelSync(Uri.parse(savedImageURL));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Dash of Color");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					"Image sent from Dash of Color Android Application");
			sendIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse(savedImageURL));
			sendIntent.setType("message/rfc822");
			// Request code 3 is not handled in onActivityResult.
			startActivityForResult(Intent.createChooser(sendIntent, "Send Mail"), 3);
		} catch (Exception e) {
			showMessage("Error in sendMail", e.toString());
		}
	}

	private void showMessage(final String title, final String message) {
		// Posting to the UI thread makes this callable from worker threads; any open progress
		// dialog is dismissed first.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				AlertDialog.Builder b = new AlertDialog.Builder(HomeScreen.this);
				AlertDialog a = b.create();
				a.setTitle(title);
				a.setMessage(message);
				// The Ok button only closes the dialog.
				a.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				a.show();
			}
		});
	}

	/**
	 * Draws the working bitmap for the current zoom mode with the two zoom buttons over it, and
	 * turns touches into strokes.
	 */
	private class CustomView extends View {
		/**
		 * Last touch point, also the input that PaintBitmap reads and that undo sets before each
		 * replayed point.
		 */
		private float x = 0;
		private float y = 0;

		public CustomView(Context context) {
			super(context);
			super.setBackgroundColor(Color.BLACK);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// NORMAL_ZOOM draws the screen copy at the centring margins; FULL_ZOOM draws the big
			// copy shifted by minus the pan offset, so big-bitmap point (left, top) is at the
			// view's corner.
			switch (ZOOM) {
			case NORMAL_ZOOM:
				canvas.drawBitmap(mOriginalBitmapProcess, left, top, new Paint());
				break;
			case FULL_ZOOM:
				canvas.drawBitmap(mBitmapForSave, -left, -top, new Paint());
				break;
			}

			// Zoom-out sits bottom-left and zoom-in bottom-right, 5 pixels in; onTouchEvent tests
			// the same areas.
			canvas.drawBitmap(btmZoomOut, 5, HEIGHT - btmZoomOut.getHeight()
					- 5, new Paint());
			canvas.drawBitmap(btmZoomIn, WIDTH - btmZoomIn.getWidth() - 5,
					HEIGHT - btmZoomIn.getHeight() - 5, new Paint());

			// While the zoom-in button is held, a drag marker follows the finger.
			if (zoomFlag && zoomin) {
				Bitmap img = BitmapFactory.decodeResource(
						HomeScreen.this.getResources(), R.drawable.zoom_drag);
				canvas.drawBitmap(img, x - 53, y - 53, new Paint());
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			x = event.getX();
			y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touches on the zoom buttons start a zoom gesture instead of painting
				if (x > WIDTH - btmZoomIn.getWidth() - 5
						&& y > HEIGHT - btmZoomIn.getHeight() - 5) {
					zoomFlag = true;
					zoomin = true;
				} else if (x < btmZoomOut.getWidth() + 5
						&& y > HEIGHT - btmZoomOut.getHeight() - 5) {
					zoomFlag = true;
					zoomout = true;
				} else {
					// Each touch-down starts a new stroke list, which ACTION_UP pushes onto
					// undoList.
					pointList = new ArrayList<PointData>();
					PaintBitmap(false);
				}

				break;
			case MotionEvent.ACTION_UP:
				if (zoomFlag) {
					if (zoomin) {
						// Zoom-in scales the tapped point, less the centring margins, to big-bitmap
						// space and pans so that point sits at the view centre. Left and top stay
						// 0 when the point already fits in the first screenful.
						if (ZOOM == NORMAL_ZOOM) {
							x = x - left;
							y = y - top;
						}
						left = top = 0;
						ZOOM = FULL_ZOOM;
						// Example: view 480x640, image 1000x750 fitted to 480x360 (top 140, ratio
						// about 2.08). A tap at (240, 300) becomes (240, 160), then about (500,
						// 333); x exceeds 480, so left = 500 - 240 = 260, and y does not exceed
						// 640, so top stays 0.
						x = x * ratioX;
						y = y * ratioY;

						if (x > WIDTH) {
							left = x - (WIDTH / 2);
							// Keeps the view from running past the right edge: if fewer than WIDTH
							// pixels remain, left moves back. Example: width 1000, left 660 leaves
							// 340, so left becomes 660 - 140 = 520.
							if (mBitmapForSave.getWidth() - left < WIDTH) {
								left = left
										- (WIDTH - (mBitmapForSave.getWidth() - left));
							}
						}
						if (y > HEIGHT) {
							top = y - (HEIGHT / 2);
							if (mBitmapForSave.getHeight() - top < HEIGHT) {
								top = top
										- (HEIGHT - (mBitmapForSave.getHeight() - top));
							}
						}
					}

					if (zoomout) {
						// Zoom-out restores the same centring margins loadBitmap computes.
						left = WIDTH - mOriginalBitmap.getWidth();
						top = HEIGHT - mOriginalBitmap.getHeight();

						if (left > 0)
							left = left / 2;
						else
							left = 0;

						if (top > 0)
							top = top / 2;
						else
							top = 0;
						ZOOM = NORMAL_ZOOM;
					}

					zoomFlag = false;
					zoomin = false;
					zoomout = false;
				} else {
					// A lift that did not end a zoom gesture completes the stroke and records it
					// for undo.
					undoList.add(new UndoData(pointList));
				}
				invalidate();

				break;
			case MotionEvent.ACTION_MOVE:
				// Moves paint only outside a zoom gesture; the view is redrawn either way so the
				// drag marker follows.
				if (!zoomFlag)
					PaintBitmap(false);
				invalidate();

				break;
			}
			return true;
		}

		/**
		 * Paints the circle at (x, y) into both working bitmaps. With isUndo true the point is
		 * already in stored coordinates, so no offset is applied and nothing is recorded.
		 */
		private void PaintBitmap(boolean isUndo) {
			try {

				switch (ZOOM) {
				case NORMAL_ZOOM:
					// Touches in the letterbox margin left of or above the image give negative
					// bitmap coordinates, so they are neither recorded nor painted. Points are
					// recorded in screen-bitmap space, which is how undo replays them.
					if (!isUndo) {
						x = x - left;
						y = y - top;
					}
					if (x >= 0 && y >= 0) {
						if (!isUndo)
							pointList.add(new PointData(x, y, scaleType, ZOOM,
									RADIUS));
						drawCircle(mOriginalBitmapProcess, mOriginalBitmap,
								mOriginalGrayBitmap, x, y,
								scaleType, RADIUS);
						x = x * ratioX;
						y = y * ratioY;
						// The radius is scaled by the smaller ratio so the big circle covers the
						// same part of the image. Example: 23 times about 2.08 gives 47.
						drawCircle(mBitmapForSave, mOriginalBigBitmap,
								mGrayBigBitmap, x, y, scaleType, (int) ((ratioX > ratioY ? ratioY
										: ratioX) * RADIUS));
					}
					break;
				case FULL_ZOOM:
					// In FULL_ZOOM the view shows mBitmapForSave at one to one, shifted by the pan
					// offset. The touch plus left/top is already in big-bitmap space, the point
					// is recorded there, and iratio scales it back down for the screen copy.
					if (!isUndo) {
						x = x + left;
						y = y + top;
						pointList.add(new PointData(x, y, scaleType, ZOOM,
								RADIUS));
					}
					drawCircle(mBitmapForSave, mOriginalBigBitmap,
							mGrayBigBitmap, x, y, scaleType,
							RADIUS);
					x = x * iratioX;
					y = y * iratioY;
					// Scaled down the same way: 23 times about 0.48 gives 11.
					drawCircle(mOriginalBitmapProcess, mOriginalBitmap,
							mOriginalGrayBitmap, x, y, scaleType, (int) ((iratioX > iratioY ? iratioY
									: iratioX) * RADIUS));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Copies the pixels inside the circle from the color or gray source into process
		private void drawCircle(Bitmap process, Bitmap Normal, Bitmap Gray,
				float x, float y, int scaleFlag, int radius) {
			// Bounds come from the colour source, so the screen copy is clamped to the screen
			// image's size.
			int _WIDTH = Normal.getWidth();
			int _HEIGHT = Normal.getHeight();

			int xs = 0;
			int ys = 0;
			int xl = _WIDTH;
			int yl = _HEIGHT;

			// The box around the circle is clamped to the bitmap; the interior case is set first
			// and the edge cases below override it. Example: radius 23 and x = 10 give xs 0 and xl
			// 33.
			if (x > radius && x < _WIDTH - (radius)) {
				xs = (int) (x - radius);
				xl = (int) (radius + x);
			}
			if (y > radius && y < _HEIGHT - radius) {
				ys = (int) (y - radius);
				yl = (int) (radius + y);
			}

			if (x < radius) {
				xs = 0;
				xl = (int) (radius + x);
			}
			if (x > _WIDTH - radius) {
				xs = (int) (x - radius);
				xl = _WIDTH;
			}
			if (y < radius) {
				ys = 0;
				yl = (int) (radius + y);
			}
			if (y > _HEIGHT - radius) {
				ys = (int) (y - radius);
				yl = _HEIGHT;
			}

			// Every pixel in the box within radius of the centre is copied from the colour or gray
			// source, with a bounds check against that source.
			for (int i = xs; i < xl; i++) {
				for (int j = ys; j < yl; j++) {
					boolean flag = false;
					if ((x - i) * (x - i) + (y - j) * (y - j) <= radius
							* radius) {
						flag = true;
					}
					try {
						if (flag) {
							if (scaleFlag == SCALE_COLOR) {
								if (i >= 0 && j >= 0
										&& i < Normal.getWidth()
										&& j < Normal.getHeight()) {
									process.setPixel(i, j, Normal.getPixel(i,
											j));
								}

							} else {

								if (i >= 0 && j >= 0 && i < Gray.getWidth()
										&& j < Gray.getHeight()) {
									process.setPixel(i, j, Gray.getPixel(i, j));
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Undo rebuilds from scratch. Both process bitmaps are reset to gray and every remaining
		 * stroke is replayed. With isLoading true, nothing is removed, which restores strokes read
		 * from the undo file at startup. Replay leaves ZOOM and scaleType as they were before it.
		 */
		public void undo(boolean isLoading) {
			try {
				// With no strokes nothing is reset, so undo(true) on an empty history leaves the
				// bitmaps as loaded.
				if (undoList.size() > 0) {

					// Same gray reset loadBitmap does, for both working bitmaps.
					Canvas mCanvas = new Canvas();
					mCanvas.setBitmap(mBitmapForSave);

					Paint paintGray = new Paint();
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
					paintGray.setColorFilter(cmcf);
					mCanvas.drawBitmap(mOriginalBigBitmap, 0, 0, paintGray);

					Canvas mProcessCanvas = new Canvas();
					mProcessCanvas.setBitmap(mOriginalBitmapProcess);
					mProcessCanvas.drawBitmap(mOriginalBitmap, 0, 0, paintGray);

					// The newest stroke is dropped before the rest are replayed.
					if (!isLoading)
						undoList.remove(undoList.size() - 1);

					// Replay all remaining strokes onto the freshly grayed bitmaps
					int zoom = ZOOM;
					int type = scaleType;
					for (UndoData data : undoList) {

						int size = data.getUndoPoints().size();

						for (int i = 0; i < size; i++) {
							PointData pdata = data.getUndoPoints().get(i);
							// Points are stored in the space of the bitmap that their zoom mode
							// paints first, so replay does not depend on the current offsets.
							ZOOM = pdata.getZoom();
							x = pdata.getX();
							y = pdata.getY();
							scaleType = pdata.getScaleType();
							PaintBitmap(true);
						}
					}
					ZOOM = zoom;
					scaleType = type;

					invalidate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites the file with one line per point: stroke index, x, y, scaleType, radius, zoom.
	 * Example: 0,120.5,88.0,2,23,0.
	 */
	public void writeUndoDataToFile() {
		try {
			StringBuilder sb = new StringBuilder("");

			FileWriter fos = new FileWriter(undoFile, false);

			for (int index = 0; index < undoList.size(); index++) {

				UndoData data = undoList.get(index);
				int size = data.getUndoPoints().size();
				PointData pdata = null;
				for (int i = 0; i < size; i++) {
					pdata = data.getUndoPoints().get(i);

					sb.append(index + "," + pdata.getX() + "," + pdata.getY()
							+ "," + pdata.getScaleType() + ","
							+ pdata.getRadius() + "," + pdata.getZoom() + "\n");

				}

			}

			fos.write(sb.toString());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups consecutive lines with the same stroke index into one UndoData, starting a new group
	 * whenever the index changes. The last group is appended after the loop, so an empty file
	 * still yields one stroke with no points.
	 */
	public void readUndoDataFromFile() {
		try {
			FileReader reader = new FileReader(undoFile);
			BufferedReader bf = new BufferedReader(reader);

			String line = "";
			// Starts at 0, matching the index of the first written stroke.
			int prev = 0;
			pointList = new ArrayList<PointData>();
			while ((line = bf.readLine()) != null) {
				String value[] = line.split(",");
				if (prev != Integer.parseInt(value[0])) {
					undoList.add(new UndoData(pointList));
					pointList = new ArrayList<PointData>();
					prev = Integer.parseInt(value[0]);
				}

				PointData pdata = new PointData();
				pdata.setX(Float.parseFloat(value[1]));
				pdata.setY(Float.parseFloat(value[2]));
				pdata.setScaleType(Integer.parseInt(value[3]));
				pdata.setRadius(Integer.parseInt(value[4]));
				pdata.setZoom(Integer.parseInt(value[5]));
				pointList.add(pdata);
			}

			undoList.add(new UndoData(pointList));

			bf.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes an open popup; otherwise the history is saved on a worker thread and the
		// activity finishes on the UI thread afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (popup.getVisibility() == View.VISIBLE) {
				closePopup();
			} else {

				mProgressDialog = ProgressDialog.show(HomeScreen.this, "",
						"Saving state...");
				new Thread(new Runnable() {

					@Override
					public void run() {
						writeUndoDataToFile();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mProgressDialog.dismiss();
								mProgressDialog = null;
								finish();
							}
						});

					}
				}).start();
			}
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		// Recycles all six bitmaps and drops references to views, animations and the zoom-button
		// images.
		super.onDestroy();

		frmImageContainer = null;
		lnrViewContainer = null;
		mCustomView = null;

		progressBar = null;

		if (mOriginalBitmap != null)
			mOriginalBitmap.recycle();
		if (mOriginalGrayBitmap != null)
			mOriginalGrayBitmap.recycle();
		if (mOriginalBitmapProcess != null)
			mOriginalBitmapProcess.recycle();
		if (mOriginalBigBitmap != null)
			mOriginalBigBitmap.recycle();
		if (mGrayBigBitmap != null)
			mGrayBigBitmap.recycle();
		if (mBitmapForSave != null)
			mBitmapForSave.recycle();

		mOriginalBitmap = null;
		mOriginalGrayBitmap = null;
		mOriginalBitmapProcess = null;
		mOriginalBigBitmap = null;
		mGrayBigBitmap = null;
		mBitmapForSave = null;

		popup = null;

		animShow = null;
		animHide = null;

		btnColor = null;
		btnGray = null;
		btnBrush = null;
		btnCancel = null;

		btmZoomIn = null;
		btmZoomOut = null;

		mOption = null;
	}
}
