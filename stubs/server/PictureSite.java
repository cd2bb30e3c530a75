/*
 * Stand-in for the picture site that the app's network client (src/main/jni/test.c) talks to.
 * It serves the pictures of a folder over HTTP on the JDK's com.sun.net.httpserver:
 *   java stubs/server/PictureSite.java <folder> <port>
 * Each image file is a picture whose id is its file name without extension followed by "/"; each
 * subfolder is a tag holding its pictures; a file named "full" holds the full version's package name.
 *   /list?<query>  the next list's query on the first line, then up to 24 ids, one a line; the query
 *                  is a URL-encoded, comma-separated list of terms: order:desc (newest first),
 *                  order:popular (most viewed first), +tag:NAME, start:N
 *   /thumb/<id>    the picture scaled down to a PNG thumbnail
 *   /image/<id>    the picture as stored; each one served counts as a view
 *   /tags          the tag names, one a line
 *   /full          the full version's package name, or "0"
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class PictureSite {
	static final int LIST_SIZE = 24;
	static final int THUMB_SIZE = 100;

	final File folder;
	final Map<String, Integer> views = new ConcurrentHashMap<>();
	HttpServer server;

	PictureSite(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	public static PictureSite start(File folder, int port) throws IOException {
		PictureSite site = new PictureSite(folder);
		site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		site.server.createContext("/", site::handle);
		site.server.start();
		return site;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body;
		try {
			if (path.equals("/list")) {
				body = list(query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/tags")) {
				body = String.join("\n", tags()).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/full")) {
				File full = new File(folder, "full");
				String pkg = full.isFile() ? Files.readString(full.toPath()).trim() : "";
				body = (pkg.isEmpty() ? "0" : pkg).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/thumb/")) {
				body = thumbnail(picture(path.substring(7)));
			} else if (path.startsWith("/image/")) {
				File f = picture(path.substring(7));
				body = f == null ? null : Files.readAllBytes(f.toPath());
				if (body != null) {
					views.merge(f.getPath(), 1, Integer::sum);
				}
			} else {
				body = null;
			}
		} catch (IOException e) {
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** The list of a query: its next list's query, then the ids of its pictures. */
	String list(String query) {
		String base = query.replaceFirst(",%20start:\\d+$", "");
		String tag = null;
		boolean popular = false;
		int start = 0;
		for (String term : URLDecoder.decode(query, StandardCharsets.UTF_8).split(",")) {
			term = term.trim();
			if (term.startsWith("+tag:")) {
				tag = term.substring(5);
			} else if (term.equals("order:popular")) {
				popular = true;
			} else if (term.startsWith("start:")) {
				start = Integer.parseInt(term.substring(6));
			}
		}
		List<File> pictures = pictures(tag);
		Comparator<File> newest = Comparator.comparingLong(File::lastModified).reversed();
		if (popular) {
			pictures.sort(Comparator.<File>comparingInt(f -> views.getOrDefault(f.getPath(), 0))
					.reversed().thenComparing(newest));
		} else {
			pictures.sort(newest);
		}
		StringBuilder sb = new StringBuilder(base + ",%20start:" + (start + LIST_SIZE));
		for (int i = start; i < pictures.size() && i < start + LIST_SIZE; i++) {
			sb.append('\n').append(id(pictures.get(i)));
		}
		return sb.toString();
	}

	/** All pictures, or those of one tag, in name order. */
	List<File> pictures(String tag) {
		List<File> all = new ArrayList<>();
		for (File f : sorted(folder)) {
			if (f.isDirectory() && (tag == null || tag.equals(f.getName()))) {
				for (File g : sorted(f)) {
					if (isPicture(g)) {
						all.add(g);
					}
				}
			} else if (tag == null && isPicture(f)) {
				all.add(f);
			}
		}
		return all;
	}

	List<String> tags() {
		List<String> tags = new ArrayList<>();
		for (File f : sorted(folder)) {
			if (f.isDirectory()) {
				tags.add(f.getName());
			}
		}
		return tags;
	}

	File picture(String rawId) {
		String id = URLDecoder.decode(rawId, StandardCharsets.UTF_8);
		for (File f : pictures(null)) {
			if (id(f).equals(id)) {
				return f;
			}
		}
		return null;
	}

	static byte[] thumbnail(File f) throws IOException {
		BufferedImage src = f == null ? null : ImageIO.read(f);
		if (src == null) {
			return null;
		}
		double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	static String id(File f) {
		String name = f.getName();
		return name.substring(0, name.lastIndexOf('.')) + "/";
	}

	static boolean isPicture(File f) {
		return f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)$");
	}

	static TreeSet<File> sorted(File dir) {
		File[] files = dir.listFiles();
		return new TreeSet<>(files == null ? List.of() : Arrays.asList(files));
	}
}
