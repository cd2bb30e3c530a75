package com.calnera.mario;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the wallpaper service, whose Robolectric shadow names a class SDK 35 lacks. */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerKeeper {
	/**
	 * Static, so tests can read it without the manager instance; it holds only the last bitmap
	 * set.
	 */
	static Bitmap wallpaper;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		wallpaper = bitmap;
		// Returns a nonzero id, as a successful set would.
		return 1;
	}
}
