/*
 * Stand-in for the ad service's AdView, which can't be had here: a plain view that shows no ad.
 * The layouts image and main inflate it as "ad"; requestFreshAd() asks no server and does nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void requestFreshAd() {
	}
}
