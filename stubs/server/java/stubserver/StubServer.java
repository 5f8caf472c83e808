/*
 * Stand-in for the app's back end (the passport, dpi, push and pay hosts and the media host): a small
 * HTTP server run in-process by tests and the Start example. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort setting, so requests arrive with absolute URIs and are dispatched on
 * the path alone. Content and users come from stubs/server/seed.json; all state is kept in memory in
 * that same JSON object. Media files are served from stubs/server/files at /files/.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	static final Path FILES = Paths.get("stubs/server/files").toAbsolutePath().normalize();

	interface Route {
		JSONObject handle(Req r) throws Exception;
	}

	/** Ends a request early with {"result": code}, e.g. "2" for a token that is not current. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code) {
			super(code, null, false, false);
			this.code = code;
		}
	}

	/** One request: its form fields (query string and body merged), headers and an uploaded file. */
	static class Req {
		final Map<String, String> p = new HashMap<>();
		Headers h;
		byte[] file;
		String fileName;

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k, int def) {
			try {
				return (int) Math.round(Double.parseDouble(s(k)));
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	final Map<String, Route> routes = new HashMap<>();
	final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private final JSONObject seed;
	private final HttpServer http;
	private final ExecutorService pool;

	public static StubServer start() throws Exception {
		StubServer s = new StubServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.http.getAddress().getPort()));
		return s;
	}

	private StubServer() throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8));
		Accounts.register(this);
		Content.register(this);
		Comments.register(this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		// Started from a daemon thread, so its dispatcher thread is a daemon too and never keeps the JVM alive.
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public JSONObject seed() {
		return seed;
	}

	/** The billing stand-in's only way to a non-zero balance. */
	public synchronized void setBalance(String username, int yuan) {
		JSONObject u = first("users", x -> username.equals(x.optString("username")));
		if (u == null) {
			throw new IllegalArgumentException("no user " + username);
		}
		try {
			u.put("balance", yuan);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Route route = routes.get(path);
			if (path.startsWith("/files/")) {
				file(ex, path.substring(7));
			} else if (route == null) {
				send(ex, 404, "text/plain", ("no route " + path).getBytes(UTF_8));
			} else {
				Req r = parse(ex);
				JSONObject reply;
				synchronized (this) {
					try {
						reply = route.handle(r);
					} catch (Fail f) {
						reply = res(f.code);
					}
				}
				send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.h = ex.getRequestHeaders();
		form(r.p, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(r.h.getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/form-data") && b.find()) {
			// ISO-8859-1 keeps every byte, so the file part comes back unchanged.
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
				int sep = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(sep < 0 ? "" : part.substring(0, sep));
				if (!name.find()) {
					continue;
				}
				String data = part.substring(sep + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, sep));
				if (file.find()) {
					r.file = data.getBytes(ISO_8859_1);
					r.fileName = file.group(1);
				} else {
					r.p.put(name.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
				}
			}
		} else {
			form(r.p, new String(body, UTF_8));
		}
		return r;
	}

	private static void form(Map<String, String> p, String s) {
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
			}
		}
	}

	/** Serves an uploaded avatar or a file under stubs/server/files, honouring a single byte range. */
	private void file(HttpExchange ex, String rel) throws IOException {
		byte[] data = uploads.get(rel);
		Path f = FILES.resolve(rel).normalize();
		if (data == null && f.startsWith(FILES) && Files.isRegularFile(f)) {
			data = Files.readAllBytes(f);
		}
		if (data == null) {
			send(ex, 404, "text/plain", ("no file " + rel).getBytes(UTF_8));
			return;
		}
		int from = 0, to = data.length - 1, code = 200;
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
			} else {
				from = Integer.parseInt(m.group(1));
				to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		String ext = rel.substring(rel.lastIndexOf('.') + 1);
		String type = Map.of("png", "image/png", "mp3", "audio/mpeg", "lrc", "text/plain;charset=UTF-8",
				"txt", "text/plain").getOrDefault(ext, "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, code, type, Arrays.copyOfRange(data, from, to + 1));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}
	}

	// ---- helpers shared by the route files (all called under the server's lock) ----

	static JSONObject res(String code) throws JSONException {
		return new JSONObject().put("result", code);
	}

	static JSONObject ok() throws JSONException {
		return res("1");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Date date(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	JSONArray arr(String key) {
		if (seed.optJSONArray(key) == null) {
			try {
				seed.put(key, new JSONArray());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return seed.optJSONArray(key);
	}

	List<JSONObject> all(String key, Predicate<JSONObject> keep) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = arr(key);
		for (int i = 0; i < a.length(); i++) {
			if (keep.test(a.optJSONObject(i))) {
				out.add(a.optJSONObject(i));
			}
		}
		return out;
	}

	JSONObject first(String key, Predicate<JSONObject> keep) {
		List<JSONObject> l = all(key, keep);
		return l.isEmpty() ? null : l.get(0);
	}

	JSONObject byId(String key, String idKey, int id) {
		return first(key, x -> x.optInt(idKey, -1) == id);
	}

	/** Removes the matching entries and says how many went. */
	int remove(String key, Predicate<JSONObject> drop) {
		JSONArray a = arr(key);
		int n = 0;
		for (int i = a.length() - 1; i >= 0; i--) {
			if (drop.test(a.optJSONObject(i))) {
				a.remove(i);
				n++;
			}
		}
		return n;
	}

	int nextId(String key, String idKey) {
		int max = 0;
		for (JSONObject x : all(key, x -> true)) {
			max = Math.max(max, x.optInt(idKey));
		}
		return max + 1;
	}

	/** The absolute URL of a path under files/. */
	String url(String rel) {
		return seed.optString("resHost") + "/files/" + rel;
	}

	/** Puts one page of items (pageNo, 1-based; all items when none is sent) and totalPage on the reply. */
	JSONObject page(JSONObject reply, List<JSONObject> items, Req r) throws JSONException {
		int size = Math.max(1, seed.optInt("pageSize", 10)), no = r.i("pageNo", 0), n = items.size();
		List<JSONObject> view = no <= 0 ? items : items.subList(Math.min(n, (no - 1) * size), Math.min(n, no * size));
		return reply.put("totalPage", no <= 0 ? Math.min(n, 1) : (n + size - 1) / size).put("value", new JSONArray(view));
	}

	/** The user whose current token the request sends; null when it sends none. */
	JSONObject user(Req r) {
		String token = r.s("token"), uid = r.s("uid");
		if (token.isEmpty()) {
			return null;
		}
		JSONObject u = first("users", x -> token.equals(x.optString("token")));
		if (u == null || !(uid.isEmpty() || uid.equals(u.optString("uid")))) {
			throw new Fail("2");
		}
		if (u.optBoolean("frozen")) {
			throw new Fail("-2");
		}
		return u;
	}

	JSONObject needUser(Req r) {
		JSONObject u = user(r);
		if (u == null) {
			throw new Fail("2");
		}
		return u;
	}

	boolean isVip(JSONObject u) {
		Date expire = date(u.optString("expire"));
		return expire != null && expire.after(new Date());
	}

	/** Puts the avatar of user u (may be null) as path + userHeadName on o, both "" without one. */
	JSONObject avatar(JSONObject o, JSONObject u) throws JSONException {
		String a = u == null ? "" : u.optString("avatar");
		int slash = a.lastIndexOf('/');
		return o.put("path", a.isEmpty() ? "" : url(a.substring(0, slash + 1))).put("userHeadName", a.substring(slash + 1));
	}

	/** The commentable item of a leaveword type: 1 murmur, 2 photo, 3 schedule, 5 video. */
	JSONObject item(int type, int id) {
		switch (type) {
		case 1:
			return byId("murmurs", "id", id);
		case 2:
			return photo(id);
		case 3:
			return byId("schedules", "id", id);
		case 5:
			return byId("videos", "id", id);
		default:
			return null;
		}
	}

	JSONObject photo(int id) {
		for (JSONObject album : all("albums", x -> true)) {
			JSONArray photos = album.optJSONArray("photos");
			for (int i = 0; i < photos.length(); i++) {
				if (photos.optJSONObject(i).optInt("id") == id) {
					return photos.optJSONObject(i);
				}
			}
		}
		return null;
	}

	int replies(int type, int msgId) {
		return all("leavewords", w -> w.optInt("type") == type && w.optInt("msgId") == msgId).size();
	}

	int collected(int type, int resId) {
		return all("collections", c -> c.optInt("type") == type && c.optInt("resId") == resId).size();
	}

	boolean collectedBy(JSONObject u, int type, int resId) {
		return u != null && first("collections", c -> c.optInt("uid") == u.optInt("uid") && c.optInt("type") == type
				&& c.optInt("resId") == resId) != null;
	}

	/** Width and height of a PNG under files/, read from its header. */
	static int[] pngSize(String rel) throws IOException {
		byte[] b = Files.readAllBytes(FILES.resolve(rel));
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b);
		return new int[] { buf.getInt(16), buf.getInt(20) };
	}
}
