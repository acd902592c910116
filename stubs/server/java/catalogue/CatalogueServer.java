// Stands in for the store's catalogue server:
// lists, details, searches, banners, the version check, images and real APK downloads, served from
// stubs/server/catalogue.tsv on localhost, 127.0.0.1 (the host names come from stubs/hosts).
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CatalogueServer {

	static final String HOST = "http://app.appmarket.example";
	static final File DATA = new File("stubs/server/catalogue.tsv");
	static final File APKS = new File("target/catalogue-apks");
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
	static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	static class App {
		String line, pkg, version, name, author, category, description;
		int id, versionCode, pictures;
		boolean listed;
		long downloads, date, size;
		List<String> tags, lists;
		File apk;
	}

	static class Banner {
		String list, image;
		int appId;
	}

	final List<App> apps = new ArrayList<App>();
	final List<Banner> banners = new ArrayList<Banner>();
	HttpServer server;
	ExecutorService pool;

	public static CatalogueServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		CatalogueServer s = new CatalogueServer();
		s.load();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 50);
		s.server.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	void load() throws IOException {
		for (String line : Files.readAllLines(DATA.toPath(), UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("banner")) {
				Banner b = new Banner();
				b.list = f[1];
				b.appId = Integer.parseInt(f[2]);
				b.image = img(f[3]);
				banners.add(b);
			} else if (f[0].equals("app") || f[0].equals("self")) {
				App a = new App();
				a.line = line;
				a.listed = f[0].equals("app");
				a.id = Integer.parseInt(f[1]);
				a.pkg = f[2];
				a.versionCode = Integer.parseInt(f[3]);
				a.version = f[4];
				a.name = f[5];
				a.author = f[6];
				a.category = f[7];
				a.tags = f[8].equals("-") ? new ArrayList<String>() : Arrays.asList(f[8].split(";"));
				a.lists = Arrays.asList(f[9].split(";"));
				a.downloads = Long.parseLong(f[10]);
				a.date = LocalDate.parse(f[11]).atTime(12, 0).atOffset(ZoneOffset.ofHours(8)).toInstant().toEpochMilli();
				a.pictures = Integer.parseInt(f[12]);
				a.description = f[13];
				buildApk(a);
				apps.add(a);
			}
		}
	}

	/** Builds (once, cached under target/catalogue-apks) a small real APK: manifest, label, icon and a stored asset of id x 100 KB. */
	void buildApk(App a) throws IOException {
		File dir = new File(APKS, a.pkg + "-" + a.versionCode + "-" + Integer.toHexString(a.line.hashCode()));
		a.apk = new File(dir, a.pkg + ".apk");
		if (!a.apk.isFile()) {
			File res = new File(dir, "res"), manifest = new File(dir, "AndroidManifest.xml"), tmp = new File(dir, "tmp.apk");
			new File(res, "drawable").mkdirs();
			new File(res, "values").mkdirs();
			new File(dir, "assets").mkdirs();
			byte[] data = new byte[a.id * 100 * 1024];
			new java.util.Random(a.id).nextBytes(data);
			Files.write(new File(dir, "assets/data.bin").toPath(), data);
			Files.write(new File(res, "drawable/icon.png").toPath(), png("icon_" + a.id));
			Files.write(new File(res, "values/strings.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<resources><string name=\"app_name\">" + a.name + "</string></resources>\n").getBytes(UTF_8));
			Files.write(manifest.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + a.pkg
					+ "\" android:versionCode=\"" + a.versionCode + "\" android:versionName=\"" + a.version + "\">\n"
					+ "\t<uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"19\" />\n"
					+ "\t<application android:label=\"@string/app_name\" android:icon=\"@drawable/icon\" />\n</manifest>\n").getBytes(UTF_8));
			Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", res.getPath(),
					"-A", new File(dir, "assets").getPath(), "-0", "bin", "-I", FRAMEWORK, "-F", tmp.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), UTF_8);
			try {
				if (p.waitFor() != 0) {
					throw new IOException("aapt failed for " + a.pkg + ": " + out);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			Files.move(tmp.toPath(), a.apk.toPath());
		}
		a.size = a.apk.length();
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST")) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			}
			if (path.startsWith("/app/appList/") && isList(path.substring(13))) {
				String list = path.substring(13);
				json(ex, array(page(find(a -> a.lists.contains(list), null), q)));
			} else if (path.equals("/app/application/getall")) {
				json(ex, array(page(find(a -> true, q.get("orderBy")), q)));
			} else if (path.startsWith("/app/application/get/") && app(path.substring(21), true) != null) {
				json(ex, object(app(path.substring(21), true)));
			} else if (path.startsWith("/app/banner/get/") && isList(path.substring(16))) {
				String list = path.substring(16);
				json(ex, banners.stream().filter(b -> b.list.equals(list))
						.map(b -> "{\"appId\":" + b.appId + ",\"image\":" + str(b.image) + "}")
						.collect(Collectors.joining(",", "[", "]")));
			} else if (path.startsWith("/app/search/") && search(path.substring(12), q.getOrDefault("word", "")) != null) {
				json(ex, array(page(find(search(path.substring(12), q.getOrDefault("word", "")), q.get("orderBy")), q)));
			} else if (path.equals("/app/version/check") && byPackage(q.get("packageName")) != null) {
				App a = byPackage(q.get("packageName"));
				json(ex, "{\"versionCode\":" + a.versionCode + ",\"packageName\":" + str(a.pkg) + ",\"description\":"
						+ str(a.description) + ",\"url\":" + str(downloadUrl(a)) + ",\"versionName\":" + str(a.version) + "}");
			} else if (path.equals("/app/download") && app(q.get("id"), false) != null) {
				download(ex, app(q.get("id"), false));
			} else if (path.startsWith("/img/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	boolean isList(String list) {
		return apps.stream().anyMatch(a -> a.listed && a.lists.contains(list));
	}

	/** search/name matches the word in name or package name; category and tags match it exactly. */
	Predicate<App> search(String kind, String word) {
		switch (kind) {
		case "name":
			return a -> a.name.toLowerCase().contains(word.toLowerCase()) || a.pkg.toLowerCase().contains(word.toLowerCase());
		case "category":
			return a -> a.category.equals(word);
		case "tags":
			return a -> a.tags.contains(word);
		}
		return null;
	}

	/** An app by id; the store's own entry too unless listedOnly (it has a download but no details). */
	App app(String id, boolean listedOnly) {
		return apps.stream().filter(a -> (a.listed || !listedOnly) && String.valueOf(a.id).equals(id)).findFirst().orElse(null);
	}

	App byPackage(String pkg) {
		return apps.stream().filter(a -> a.pkg.equals(pkg)).findFirst().orElse(null);
	}

	/** The listed apps that match, in data order or by downloads / date, newest and biggest first. */
	List<App> find(Predicate<App> p, String orderBy) {
		List<App> l = apps.stream().filter(a -> a.listed && p.test(a)).collect(Collectors.toList());
		if ("downloads".equals(orderBy)) {
			l.sort(Comparator.comparingLong((App a) -> a.downloads).reversed());
		} else if ("date".equals(orderBy)) {
			l.sort(Comparator.comparingLong((App a) -> a.date).reversed());
		}
		return l;
	}

	/** Page P of size N (P counts from 0); without page and pageSize, the whole list. */
	static List<App> page(List<App> l, Map<String, String> q) {
		if (!q.containsKey("page") && !q.containsKey("pageSize")) {
			return l;
		}
		int size = Integer.parseInt(q.getOrDefault("pageSize", "30"));
		int from = Integer.parseInt(q.getOrDefault("page", "0")) * size;
		return l.subList(Math.min(from, l.size()), Math.min(from + size, l.size()));
	}

	String array(List<App> l) {
		return l.stream().map(this::object).collect(Collectors.joining(",", "[", "]"));
	}

	String object(App a) {
		List<String> pics = new ArrayList<String>();
		for (int i = 1; i <= a.pictures; i++) {
			pics.add(img("pic_" + a.id + "_" + i));
		}
		return "{\"id\":" + a.id + ",\"name\":" + str(a.name) + ",\"packageName\":" + str(a.pkg) + ",\"version\":"
				+ str(a.version) + ",\"icon\":" + str(img("icon_" + a.id)) + ",\"author\":" + str(a.author)
				+ ",\"packageSize\":" + a.size + ",\"downloads\":" + a.downloads + ",\"category\":" + str(a.category)
				+ ",\"tags\":" + str(String.join(";", a.tags)) + ",\"pictures\":" + str(String.join(";", pics))
				+ ",\"description\":" + str(a.description) + ",\"updateDate\":" + a.date + "}";
	}

	static String img(String name) {
		return HOST + "/img/" + name + ".png";
	}

	static String downloadUrl(App a) {
		return HOST + "/app/download?id=" + a.id + "&version=" + a.version;
	}

	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
			}
		}
		return m;
	}

	/** The APK, whole (200) or the asked part of it (206, Range bytes=a-b or bytes=a-). */
	static void download(HttpExchange ex, App a) throws IOException {
		byte[] apk = Files.readAllBytes(a.apk.toPath());
		int from = 0, to = apk.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range);
		if (m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) {
				to = Math.min(to, Integer.parseInt(m.group(2)));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, code, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, from, to + 1));
	}

	static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", body.getBytes(UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** A solid-colour PNG, the colour taken from the name: banners wide, screenshots tall, icons square. */
	static byte[] png(String name) throws IOException {
		int w = name.startsWith("banner") ? 480 : name.startsWith("pic") ? 240 : 96;
		int h = name.startsWith("banner") ? 200 : name.startsWith("pic") ? 400 : 96;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode() * 37, 360) / 360f, 0.55f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
