/*
 * Tests ImageActivity, FullActivity and BaseActivity's helpers against the picture site from
 * SiteFixture. openFirstPicture reaches a picture the way a user does: it waits for the popular
 * grid, taps cell 0, builds ImageActivity from the recorded intent, and waits until the picture
 * has loaded. laidOut idles the looper so that a layout pass has run before sizes are read. The
 * tests check zoom sizes and limits, the wallpaper bitmap, saving through DirectoryPicker together
 * with the media-scan broadcast, the market link on the full-version tab, and the string and toast
 * helpers.
 */
package com.calnera.mario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends SiteFixture {

	/** Taps the first cell of the popular grid (p29, the newest) and opens the picture it asks for. */
	ImageActivity openFirstPicture() throws Exception {
		MainActivity grid = (MainActivity) BrowseTest.startMain().getLocalActivityManager().getActivity("HOT");
		// With no views counted yet, the popular grid lists the pictures newest first.
		showsPage(grid, Arrays.asList(29, 28, 27, 26, 25, 24), 0);
		((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		// The link is p29's site id: its file name without the extension, followed by "/".
		assertEquals("p29/", open.getStringExtra("link"));
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
		// clickable turns true once the picture has arrived.
		waitFor("the picture", () -> image.clickable);
		return image;
	}

	/** Lets a layout pass run and returns R.id.image's laid-out width and height. */
	static String laidOut(ImageActivity image) {
		// Idling for 100 ms also runs delayed posts, not only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View v = image.findViewById(R.id.image);
		return v.getWidth() + "x" + v.getHeight();
	}

	@Test
	public void pictureViewZoomsOneLevelAClickWithinItsRangeAndBackStops() throws Exception {
		ImageActivity image = openFirstPicture();
		ImageView view = image.findViewById(R.id.image);
		assertEquals(color(29), ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5));
		int w = image.screenWidth; // the picture is 40x30
		// At first the picture is laid out at twice the screen width, and its height follows the
		// 0.75 aspect ratio.
		assertEquals(w * 2 + "x" + (int) (w * 1.5f), laidOut(image));
		View in = image.findViewById(R.id.image_zoomin), out = image.findViewById(R.id.image_zoomout);
		// Each click adds half a screen width, so the width goes from 2w to 2.5w; with w = 320
		// that is 800x600.
		in.performClick();
		assertEquals((int) (w * 2.5f) + "x" + (int) (w * 0.75f * 2.5f), laidOut(image));
		// Five of these clicks reach 5w, and the two extra clicks don't go past it.
		for (int i = 0; i < 7; i++)
			in.performClick();
		assertEquals(w * 5 + "x" + (int) (w * 0.75f * 5), laidOut(image));
		// From 5w, eight clicks reach 1w, and the ninth stays there, so 1w is the floor.
		for (int i = 0; i < 9; i++)
			out.performClick();
		// Heights are truncated to int, as the view's are.
		assertEquals(w + "x" + (int) (w * 0.75f), laidOut(image));

		assertTrue(image.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back sets the static stopDownload flag, handles the key and finishes the activity.
		assertTrue(ImageActivity.stopDownload);
		assertTrue(image.isFinishing());
	}

	@Test
	public void wallpaperIsThePictureScaledToTheScreenHeight() throws Exception {
		ImageActivity image = openFirstPicture();
		image.findViewById(R.id.image_wallpaper).performClick();
		// The shadow keeps the last bitmap passed to setBitmap in a static field.
		Bitmap wallpaper = ShadowWallpaperManagerKeeper.wallpaper;
		assertEquals(image.screenHeight, wallpaper.getHeight());
		// The width follows the 40x30 aspect ratio, with a tolerance of 1 for rounding.
		assertEquals(image.screenHeight * 40 / 30, wallpaper.getWidth(), 1);
		assertEquals(color(29), wallpaper.getPixel(10, 10));
		assertEquals("Set Wallpaper Done!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesTheJpegToTheChosenFolderUnlessTheIdClimbsOut() throws Exception {
		File out = tmp.newFolder("out");
		// The picker will open in out, so pressing its Save right away returns that folder.
		RuntimeEnvironment.getApplication().getSharedPreferences(DirectoryPicker.PREF_INFO, Context.MODE_PRIVATE)
				.edit().putString(DirectoryPicker.TAG_NAME, out.getPath() + "/").commit();
		ImageActivity image = openFirstPicture();
		image.findViewById(R.id.image_save).performClick();
		Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
		picker.findViewById(R.id.directorypicker_btn_save).performClick();
		// The picker's result is fed back to the image by hand, as if it had returned.
		shadowOf(image).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		File saved = new File(out, "p29.jpg");
		// JPEG is lossy, so the mask compares only the top four bits of each channel, at the
		// centre pixel.
		assertEquals(color(29) & 0xF0F0F0, ImageIO.read(saved).getRGB(20, 15) & 0xF0F0F0);
		// Saving broadcasts a media-scan request for the saved file's URI.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		assertEquals("Save Picture Done", ShadowToast.getTextOfLatestToast());

		// "../p29/" would be saved as p29.jpg in the chosen folder's parent
		image.mPath = "../p29/";
		// Request code 1 and the out folder are passed straight to onActivityResult, without the
		// picker.
		image.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("M_DIR", out.getPath() + "/"));
		assertFalse(new File(out.getParentFile(), "p29.jpg").exists());
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// The view gets a full press as raw touch events, a down and then an up 50 ms later.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void fullVersionPageLinksToTheMarketOnlyWhenTheSiteOffersOne() throws Exception {
		// The first pass has no full file, so the site answers "0"; the second pass writes a
		// package name.
		for (String pkg : new String[] { null, "com.example.full" }) {
			if (pkg != null)
				Files.write(new File(folder, "full").toPath(), pkg.getBytes(StandardCharsets.UTF_8));
			Main main = BrowseTest.startMain();
			main.getTabHost().setCurrentTab(2);
			FullActivity full = (FullActivity) main.getCurrentActivity();
			TextView txt = full.findViewById(R.id.full_txt);
			// The text is set only after the site's /full answer arrives.
			waitFor("the full-version text", () -> txt.getText().length() > 0);
			tap(full.findViewById(R.id.full_img));
			// A condition that is already true makes waitFor idle the looper once.
			waitFor("the tap", () -> true);
			// This is null when nothing was started.
			Intent market = shadowOf(full).getNextStartedActivity();
			if (pkg == null) {
				assertEquals("Coming soon...", txt.getText().toString());
				assertNull(market);
			} else {
				assertEquals("Click the icon to download the Full Version.", txt.getText().toString());
				assertEquals(0xFFFF0000, txt.getCurrentTextColor());
				assertEquals(Intent.ACTION_VIEW, market.getAction());
				assertEquals(Uri.parse("market://details?id=com.example.full"), market.getData());
			}
		}
	}

	@Test
	public void baseHelpersFollowTheirStatedRules() throws Exception {
		// Only null and "" count as empty, so whitespace does not.
		assertTrue(BaseActivity.isEmptyString(null));
		assertTrue(BaseActivity.isEmptyString(""));
		assertFalse(BaseActivity.isEmptyString(" "));

		// Digits alone pass, and so does the empty string; a sign or a decimal point fails.
		assertTrue(BaseActivity.isNumeric("0123"));
		assertTrue(BaseActivity.isNumeric(""));
		assertFalse(BaseActivity.isNumeric("-1"));
		assertFalse(BaseActivity.isNumeric("1.5"));
		try {
			BaseActivity.isNumeric(null);
			// This assertion runs only if isNumeric(null) returned without throwing.
			assertTrue("null should throw", false);
		} catch (NullPointerException expected) {
		}

		// create alone is enough for showToast.
		BaseActivity base = Robolectric.buildActivity(BaseActivity.class).create().get();
		base.showToast(R.drawable.icon, R.string.save_image_sucess);
		// The toast's view is a TextView that shows the icon as its left compound drawable.
		TextView shown = (TextView) ShadowToast.getLatestToast().getView();
		assertEquals("Save Picture Done", shown.getText().toString());
		assertTrue(shown.getCompoundDrawables()[0] != null);

		byte[] body = "a\nb\r\nc\u00e9".getBytes(StandardCharsets.UTF_8);
		// Line breaks, \n and \r\n alike, are dropped and the bytes are decoded as UTF-8. The
		// method is called on an instance that Robolectric did not build.
		assertEquals("abc\u00e9", new BaseActivity().inputStream2String(new ByteArrayInputStream(body)));
	}
}
