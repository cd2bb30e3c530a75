/*
 * Hosts four tabs, each launching a separate activity, and draws each tab's look as a background
 * image in place of its indicator. The change listener uses preTab to restore the last selected
 * tab's normal background and then gives the new tab its "_select" background. The tab heights are
 * fixed, and reflection replaces the strip drawables under the bar.
 */
package com.calnera.mario;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;

import java.lang.reflect.Field;

public class Main extends TabActivity {

	/**
	 * The order in which the tabs are added, used both as TabWidget child indexes and as switch
	 * keys for the backgrounds.
	 */
	private static final int TAB_HOT = 0;
	private static final int TAB_RECENT = 1;
	private static final int TAB_FAVORITE = 2;
	private static final int TAB_MORE = 3;
	/**
	 * preTab is the tab whose background must be reset on the next change; nowTab is the one just
	 * selected.
	 */
	int preTab, nowTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initTab();
	}

	private void initTab() {
		final TabHost tabHost = getTabHost();
		final TabWidget tabWidget = tabHost.getTabWidget();
		Resources res = getResources();

		// The indicator has an empty label and the "no" drawable; the visible icon comes from the
		// background set on the tab's view just after.
		tabHost.addTab(tabHost
				.newTabSpec("HOT")
				.setIndicator("", res.getDrawable(R.drawable.no))
				.setContent(new Intent(this, MainActivity.class)));
		tabWidget.getChildAt(TAB_HOT).setBackgroundResource(R.drawable.popular);
		tabHost.addTab(tabHost
				.newTabSpec("RECENT")
				.setIndicator("", res.getDrawable(R.drawable.no))
				.setContent(new Intent(this, LatestActivity.class)));
		tabWidget.getChildAt(TAB_RECENT)
				.setBackgroundResource(R.drawable.latest);

		tabHost.addTab(tabHost
				.newTabSpec("FAVORITE")
				.setIndicator("", res.getDrawable(R.drawable.no))
				.setContent(new Intent(this, FullActivity.class)));
		tabWidget.getChildAt(TAB_FAVORITE)
		.setBackgroundResource(R.drawable.full);
		
		tabHost.addTab(tabHost
				.newTabSpec("MORE")
				.setIndicator("", res.getDrawable(R.drawable.no))
				.setContent(new Intent(this, TagsActivity.class)));
		tabWidget.getChildAt(TAB_MORE)
		.setBackgroundResource(R.drawable.tags);


		// nowTab still holds its default 0 here, so this gives the HOT tab its selected
		// background.
		changeTabBackground(nowTab, tabWidget.getChildAt(TAB_HOT));

		preTab = tabHost.getCurrentTab();
		nowTab = tabHost.getCurrentTab();
		// The previous tab's background must be restored before preTab is overwritten, or the old
		// tab would keep its selected image.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				View v = tabWidget.getChildAt(preTab);
				defaultTabBackground(preTab, v);
				preTab = tabHost.getCurrentTab();

				nowTab = tabHost.getCurrentTab();
				v = tabWidget.getChildAt(nowTab);
				changeTabBackground(nowTab, v);
			}
		});

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			final View view = tabWidget.getChildAt(i);
			// Layout params heights are in pixels, so every tab is 54 px tall.
			view.getLayoutParams().height = 54;
		}

		// hide the strips drawn under the tab bar
		try {
			// getDeclaredField searches only the runtime class, so if either field is absent the
			// exception is caught and the default strips stay.
			final Field mBottomLeftStrip = tabWidget.getClass()
					.getDeclaredField("mBottomLeftStrip");
			final Field mBottomRightStrip = tabWidget.getClass()
					.getDeclaredField("mBottomRightStrip");

			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			}
			mBottomLeftStrip.set(tabWidget,
					res.getDrawable(R.drawable.no));
			mBottomRightStrip.set(tabWidget,
					res.getDrawable(R.drawable.no));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An index outside the four tabs leaves the background unchanged.
	 */
	void defaultTabBackground(int pre, View preView) {
		switch (pre) {
		case TAB_HOT:
			preView.setBackgroundResource(R.drawable.popular);
			break;
		case TAB_RECENT:
			preView.setBackgroundResource(R.drawable.latest);
			break;
		case TAB_FAVORITE:
			preView.setBackgroundResource(R.drawable.full);
			break;
		case TAB_MORE:
			preView.setBackgroundResource(R.drawable.tags);
			break;
		default:
			break;
		}
	}

	/**
	 * Same mapping as defaultTabBackground, but with the "_select" drawables.
	 */
	void changeTabBackground(int now, View newView) {
		switch (now) {
		case TAB_HOT:
			newView.setBackgroundResource(R.drawable.popular_select);
			break;
		case TAB_RECENT:
			newView.setBackgroundResource(R.drawable.latest_select);
			break;
		case TAB_FAVORITE:
			newView.setBackgroundResource(R.drawable.full_select);
			break;
		case TAB_MORE:
			newView.setBackgroundResource(R.drawable.tags_select);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
