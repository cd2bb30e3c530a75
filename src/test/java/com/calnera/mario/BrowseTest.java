/*
 * Robolectric tests that drive Main's four tabs and the picture grids against the picture site
 * that SiteFixture builds and serves. startMain builds Main, and each test reaches a grid either
 * through the local activity manager's id or through the current tab. Grids fill asynchronously,
 * so every check goes through waitFor or showsPage, which idle the main looper until the cells
 * match. pagesPastTheEndAndBack holds the paging rules shared by the popular and latest grids, and
 * failsWithPagingUnlocked holds the rules for a sync that cannot reach the site.
 */
package com.calnera.mario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends SiteFixture {
	/**
	 * The two pixel colours a tab background can show: one tab carries SELECTED and the rest carry
	 * PLAIN.
	 */
	static final int PLAIN = 0xFF37474F, SELECTED = 0xFFFF8F00;

	static Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static int background(TabWidget tabs, int i) {
		// The cast fails with ClassCastException unless the tab background is a BitmapDrawable.
		return ((BitmapDrawable) tabs.getChildTabViewAt(i).getBackground()).getBitmap().getPixel(1, 1);
	}

	/**
	 * Ids 29 down to 0, because SiteFixture gives picture i a later modification time for each
	 * larger i, and the site sorts by that time.
	 */
	static List<Integer> newestFirst() {
		List<Integer> order = new ArrayList<>();
		for (int i = PICTURES - 1; i >= 0; i--)
			order.add(i);
		return order;
	}

	@Test
	public void mainHasFourTabsAndSwitchingMovesTheSelectedBackground() {
		Main main = startMain();
		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertEquals(Arrays.asList(SELECTED, PLAIN, PLAIN, PLAIN),
				Arrays.asList(background(tabs, 0), background(tabs, 1), background(tabs, 2), background(tabs, 3)));
		main.getTabHost().setCurrentTab(2);
		assertEquals(Arrays.asList(PLAIN, PLAIN, SELECTED, PLAIN),
				Arrays.asList(background(tabs, 0), background(tabs, 1), background(tabs, 2), background(tabs, 3)));
		// Tab 2 hosts FullActivity, which the picture test also reaches this way.
		assertEquals(FullActivity.class, main.getCurrentActivity().getClass());
	}

	@Test
	public void popularGridPagesAcrossListsToTheLastPage() throws Exception {
		// Picture 3 is viewed three times, 10 twice and 20 once, so the views differ for each of
		// them.
		int[] views = { 3, 3, 3, 10, 10, 20 };
		for (int i : views)
			view(i);
		List<Integer> popular = newestFirst();
		// List.sort is stable and the key is minus the view count, so ties keep the newest-first
		// order: 3 (key -3), 10 (-2), 20 (-1), then 29 as the newest of the unviewed. The site
		// breaks ties the same way.
		popular.sort(Comparator.comparingInt(i -> -(int) Arrays.stream(views).filter(v -> v == i).count()));
		assertEquals(Arrays.asList(3, 10, 20, 29), popular.subList(0, 4));

		// Under ShadowLocalActivityManagerChildren, getActivity returns a child only once its tab
		// has been started, and setup starts the first tab.
		MainActivity grid = (MainActivity) startMain().getLocalActivityManager().getActivity("HOT");
		pagesPastTheEndAndBack(grid, popular, () -> grid.pageIndex);
	}

	/** Pages a grid of the 30 pictures in the given order to its last page, twice past it, then back. */
	static void pagesPastTheEndAndBack(BaseActivity grid, List<Integer> order, IntSupplier pageIndex)
			throws InterruptedException {
		showsPage(grid, order, 0);
		View next = grid.findViewById(R.id.next), prev = grid.findViewById(R.id.prev);
		// prev is hidden on page 0.
		assertEquals(View.GONE, prev.getVisibility());
		// Thirty pictures at six a page make pages 0 to 4, so the loop ends on page 4 at index 24.
		for (int page = 1; page <= 4; page++) {
			next.performClick();
			showsPage(grid, order, page * 6);
		}
		assertEquals(View.VISIBLE, prev.getVisibility());
		// A click past the last page shows the toast and leaves the cells on page 4.
		next.performClick();
		waitFor("the last-page toast", () -> "This is the last page.".equals(ShadowToast.getTextOfLatestToast()));
		showsPage(grid, order, 24);
		// a second try past the end is stepped back too, so prev still lands on the page before
		next.performClick();
		// The cells don't change, so only the toast count and pageIndex show that the second click
		// was handled.
		waitFor("the second step back", () -> ShadowToast.shownToastCount() == 2 && pageIndex.getAsInt() == 4);
		prev.performClick();
		// From page 4, prev lands on page 3, which starts at index 18.
		showsPage(grid, order, 18);
	}

	@Test
	public void latestGridShowsTheNewestFirstAndPagesToTheEnd() throws Exception {
		Main main = startMain();
		main.getTabHost().setCurrentTab(1);
		LatestActivity grid = (LatestActivity) main.getCurrentActivity();
		pagesPastTheEndAndBack(grid, newestFirst(), () -> grid.pageIndex);
	}

	@Test
	public void tagsListOpensTheTagGrid() throws Exception {
		// Moving p20 to p25 into dogs gives that tag eight pictures, and cats and dogs remain the
		// only tags.
		for (int i = 20; i < 26; i++) // dogs: p29, p28, p25 ... p20
			new File(folder, String.format("p%02d.png", i)).renameTo(new File(folder, String.format("dogs/p%02d.png", i)));
		Main main = startMain();
		main.getTabHost().setCurrentTab(3);
		TagsActivity tags = (TagsActivity) main.getCurrentActivity();
		ListView list = tags.findViewById(R.id.tags_list);
		// The adapter is set only after the tags arrive from the site.
		waitFor("the tags", () -> list.getAdapter() != null);
		// The site lists tag folders in name order, so cats is row 0 and dogs is row 1.
		assertEquals(2, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.tags_txt);
		assertEquals("dogs", row.getText().toString());

		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(tags).getNextStartedActivity();
		assertEquals("dogs", open.getStringExtra("tag"));
		// Robolectric records the started intent but does not launch it, so the test builds the
		// tag grid from that intent.
		TagGridImageActivity grid = Robolectric.buildActivity(TagGridImageActivity.class, open).setup().get();
		// The first page shows six of the eight dogs, and the next page holds only 21 and 20.
		List<Integer> dogs = Arrays.asList(29, 28, 25, 24, 23, 22);
		showsPage(grid, dogs, 0);
		// the short last page blanks its empty cells, and prev goes back from it
		grid.findViewById(R.id.next).performClick();
		waitFor("the short page", () -> cells(grid).equals(Arrays.asList(color(21), color(20), 0, 0, 0, 0)));
		grid.findViewById(R.id.prev).performClick();
		showsPage(grid, dogs, 0);
	}

	/** Waits for a grid's failed sync to show the refresh button; paging is unlocked by then. */
	static void failsWithPagingUnlocked(BaseActivity grid) throws InterruptedException {
		View refresh = grid.findViewById(R.id.main_refresh);
		// waitFor fails after 15 seconds without the button.
		waitFor("the timeout", () -> refresh.getVisibility() == View.VISIBLE);
		assertTrue(grid.findViewById(R.id.next).isClickable());
	}

	@Test
	public void refreshLoadsTheListOnceTheSiteIsBack() throws Exception {
		// The site stops before Main starts, so the first sync of each grid fails.
		stopSite();
		Main main = startMain();
		MainActivity grid = (MainActivity) main.getLocalActivityManager().getActivity("HOT");
		failsWithPagingUnlocked(grid);
		assertEquals("Connect timeout,please try refresh", ShadowToast.getTextOfLatestToast());
		// a failed sync unlocks paging in the other grids too
		main.getTabHost().setCurrentTab(1);
		failsWithPagingUnlocked((BaseActivity) main.getCurrentActivity());
		Intent dogs = new Intent().putExtra("tag", "dogs");
		failsWithPagingUnlocked(Robolectric.buildActivity(TagGridImageActivity.class, dogs).setup().get());

		// The site restarts on the same port, read again from MARIO_SERVER.
		startSite();
		View refresh = grid.findViewById(R.id.main_refresh);
		refresh.performClick();
		// With no views counted, the popular order falls back to newest first.
		showsPage(grid, newestFirst(), 0);
		// A successful refresh hides the button again.
		assertEquals(View.GONE, refresh.getVisibility());
	}
}
