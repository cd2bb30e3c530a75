package com.calnera.mario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Makes a folder of 30 pictures (p00 to p29, p29 the newest; p26 and p27 in the tag "cats", p28 and
 * p29 in "dogs"), each one solid colour, and serves it with the picture-site stand-in on the port
 * that MARIO_SERVER names.
 */
public abstract class SiteFixture {
	static final int PICTURES = 30;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File folder;
	Object site;

	@Before
	public void makeSite() throws Exception {
		folder = tmp.newFolder("site");
		for (int i = 0; i < PICTURES; i++) {
			// p28 and p29 go in dogs, p26 and p27 in cats, and the rest at the top level.
			String dir = i >= 28 ? "dogs/" : i >= 26 ? "cats/" : "";
			File f = new File(folder, dir + String.format("p%02d.png", i));
			f.getParentFile().mkdirs();
			BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 40; x++)
				for (int y = 0; y < 30; y++)
					im.setRGB(x, y, color(i));
			ImageIO.write(im, "png", f);
			// Times are one minute apart, so modification time ranks p29 newest and p00 oldest.
			f.setLastModified(1_700_000_000_000L + i * 60_000L);
		}
		startSite();
	}

	@After
	public void stopSite() throws Exception {
		if (site != null) {
			site.getClass().getMethod("stop").invoke(site);
			site = null;
		}
	}

	void startSite() throws Exception {
		// MARIO_SERVER is host:port, and everything up to the last colon is stripped. If it is
		// unset, getenv returns null and this throws.
		int port = Integer.parseInt(System.getenv("MARIO_SERVER").replaceAll(".*:", ""));
		// Looked up by name, so the site class only has to be on the test classpath at run time.
		site = Class.forName("PictureSite").getMethod("start", File.class, int.class).invoke(null, folder, port);
	}

	static int color(int i) {
		// Distinct for 0 to 29: red runs 20 to 223, green 200 down to 55, and blue is i * 37 mod
		// 256.
		return new Color(20 + i * 7, 200 - i * 5, i * 37 % 256).getRGB();
	}

	/** Views picture i on the site, as a full download does. */
	void view(int i) throws Exception {
		try (InputStream in = new URL("http://" + System.getenv("MARIO_SERVER")
				+ String.format("/image/p%02d/", i)).openStream()) {
			in.readAllBytes();
		}
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 15_000;
		while (true) {
			// Idled before each check, so that work posted by background threads reaches the
			// views.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			// Fails once 15 seconds pass without the condition holding.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The colours of a grid's six cells, 0 for a cell with no bitmap. */
	static List<Integer> cells(BaseActivity a) {
		GridView grid = a.findViewById(R.id.grid);
		List<Integer> colors = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Bitmap bm = (Bitmap) grid.getAdapter().getItem(i);
			colors.add(bm == null ? 0 : bm.getPixel(0, 0));
		}
		return colors;
	}

	static List<Integer> colors(List<Integer> pictures, int from) {
		List<Integer> colors = new ArrayList<>();
		// Needs from + 6 <= pictures.size(), or get throws IndexOutOfBoundsException.
		for (int i = from; i < from + 6; i++)
			colors.add(color(pictures.get(i)));
		return colors;
	}

	static void showsPage(BaseActivity a, List<Integer> pictures, int from) throws InterruptedException {
		List<Integer> want = colors(pictures, from);
		waitFor("pictures " + from + " to " + (from + 5), () -> cells(a).equals(want));
	}
}
