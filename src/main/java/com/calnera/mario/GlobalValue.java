/*
 * Holds one Bitmap for the whole application, so activities that reach it through
 * getApplicationContext() can share a decoded image.
 */
package com.calnera.mario;

import android.app.Application;
import android.graphics.Bitmap;

public class GlobalValue extends Application {
	
	private Bitmap mBitmap = null;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}


}
