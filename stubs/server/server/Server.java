/*
 * Stand-in for the app's server, which can't be had: a small NanoHTTPD server with its state in memory,
 * seeded from seed.json beside this file. Each area's endpoints live in their own *Routes class.
 * Started in-process by the tests and by the README's start command; it sets the system property server.url.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

public class Server {

	/** An endpoint: returns a JSONObject, or a String served as HTML. */
	public interface Route {
		Object handle(Req r) throws Exception;
	}

	/** One request: query and form fields in p, the lenient JSON of the "params" field, uploaded files. */
	public static class Req {
		public final Map<String, String> p = new HashMap<>();
		public JSONObject params = new JSONObject();
		public final Map<String, byte[]> files = new HashMap<>();

		public String get(String key) {
			return p.get(key);
		}

		/** The id inside an object field of the params JSON: {commodity:{id:'5'}} gives "5"; else "". */
		public String id(String key) {
			JSONObject o = params.optJSONObject(key);
			return o == null ? "" : o.optString("id");
		}
	}

	public final JSONObject state;
	public final Map<String, Route> routes = new HashMap<>();
	public final Map<String, byte[]> uploads = new HashMap<>();
	public final Map<String, String> smsCodes = new HashMap<>();
	private final Random random = new Random();
	private int nextId = 1000;
	// a held NanoHTTPD, not a subclass: its instance start() would clash with the static start() below
	private final NanoHTTPD http;

	public Server(int port) throws Exception {
		http = new NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(IHTTPSession session) {
				Response out = Server.this.serve(session);
				// one request per connection: NanoHTTPD 2.3.1 keeps a kept-alive session's last query string
				out.addHeader("Connection", "close");
				return out;
			}
		};
		try (InputStream in = Server.class.getResourceAsStream("seed.json")) {
			state = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
		ShopRoutes.register(this);
		BuyRoutes.register(this);
		AccountRoutes.register(this);
		PostRoutes.register(this);
		EventRoutes.register(this);
	}

	/** Starts a server on a free loopback port and points the app at it (server.url). */
	public static Server start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Server server = new Server(port);
		server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		System.setProperty("server.url", "http://127.0.0.1:" + port + "/");
		return server;
	}

	public void stop() {
		http.stop();
	}

	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** A random six-digit code for the phone, kept and printed in the log. */
	public synchronized String newSmsCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("server: SMS code for " + phone + " is " + code);
		return code;
	}

	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** {returnFlag:1, returnMsg:msg} */
	public static JSONObject ok(String msg) throws Exception {
		return new JSONObject().put("returnFlag", 1).put("returnMsg", msg);
	}

	/** A refusal: another flag, with a message that says why. */
	public static JSONObject fail(int flag, String msg) throws Exception {
		return new JSONObject().put("returnFlag", flag).put("returnMsg", msg);
	}

	/** The items of one page (pageNo from 1) of a list; all of them for no page size. */
	public static JSONArray page(JSONArray all, int pageNo, int pageSize) {
		if (pageSize <= 0) {
			return all;
		}
		JSONArray out = new JSONArray();
		for (int i = (pageNo - 1) * pageSize; i < all.length() && i < pageNo * pageSize; i++) {
			out.put(all.opt(i));
		}
		return out;
	}

	/** Puts pageNo, pageSize, totalPage, totalCount and the page's items under key into out. */
	public static JSONObject paging(JSONObject out, String key, JSONArray all, int pageNo, int pageSize) throws Exception {
		int totalPage = pageSize <= 0 ? 1 : Math.max(1, (all.length() + pageSize - 1) / pageSize);
		return out.put("pageNo", pageNo).put("pageSize", pageSize).put("totalPage", totalPage)
				.put("totalCount", all.length()).put(key, page(all, pageNo, pageSize));
	}

	/** A list as the client reads it in some answers: {"element0": .., "element1": ..}. */
	public static JSONObject elements(JSONArray a) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < a.length(); i++) {
			o.put("element" + i, a.get(i));
		}
		return o;
	}

	/** The index of the first element whose fields have the given values (key, value, key, value, ..), or -1. */
	public static int indexOf(JSONArray a, String... pairs) {
		for (int i = 0; i < a.length(); i++) {
			boolean match = true;
			for (int k = 0; k < pairs.length; k += 2) {
				match &= a.optJSONObject(i).optString(pairs[k]).equals(pairs[k + 1]);
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}

	/** The first element whose fields have the given values (key, value, ..), or null. */
	public static JSONObject find(JSONArray a, String... pairs) {
		int i = indexOf(a, pairs);
		return i < 0 ? null : a.optJSONObject(i);
	}

	/** The elements whose value of key is the given one. */
	public static JSONArray of(JSONArray a, String key, String value) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i).optString(key).equals(value)) {
				out.put(a.optJSONObject(i));
			}
		}
		return out;
	}

	/** Removes the elements whose value of key is the given one. */
	public static void remove(JSONArray a, String key, String value) {
		for (int i = a.length() - 1; i >= 0; i--) {
			if (a.optJSONObject(i).optString(key).equals(value)) {
				a.remove(i);
			}
		}
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A page of text with its title and picture, for the addresses the client shows in a WebView. */
	public static String html(String title, String text, String picture) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + text
				+ "</p><img src=\"/" + picture + "\" width=\"100%\"></body></html>";
	}

	/** Parses an int field, with a default for a missing or empty one. */
	public static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Keeps an uploaded PNG picture: {pic: the path it is served under, width, height}. */
	public JSONObject storePicture(byte[] png) throws Exception {
		// PNG header: width and height are the big-endian ints at bytes 16 and 20
		ByteBuffer header = ByteBuffer.wrap(png);
		return new JSONObject().put("pic", store(png)).put("width", header.getInt(16)).put("height", header.getInt(20));
	}

	/** Keeps an uploaded picture and returns the path it is served under. */
	public synchronized String store(byte[] data) {
		String path = "upload/" + newId() + ".png";
		uploads.put(path, data);
		return path;
	}

	public Response serve(IHTTPSession session) {
		try {
			Req r = new Req();
			String path = session.getUri().replaceFirst("^/+", "");
			Map<String, String> tmp = new HashMap<>();
			if (Method.POST.equals(session.getMethod()) || Method.PUT.equals(session.getMethod())) {
				session.parseBody(tmp);
			}
			String q = session.getQueryParameterString();
			if (q != null && !q.isEmpty()) {
				// raw query text, as the app sends it (values are not URL-encoded)
				for (String kv : q.split("&")) {
					int i = kv.indexOf('=');
					String k = (i < 0 ? kv : kv.substring(0, i)).replaceFirst("^\\?", "");
					String v = i < 0 ? "" : kv.substring(i + 1);
					try {
						v = java.net.URLDecoder.decode(v, "UTF-8");
					} catch (Exception e) {
						// keep it raw
					}
					r.p.put(k, v);
				}
			}
			for (Map.Entry<String, java.util.List<String>> e : session.getParameters().entrySet()) {
				if (!e.getValue().isEmpty() && !tmp.containsKey(e.getKey())) {
					r.p.putIfAbsent(e.getKey(), e.getValue().get(0));
				}
			}
			for (Map.Entry<String, String> e : tmp.entrySet()) {
				if (!"postData".equals(e.getKey())) {
					// NanoHTTPD 2.3.1 renames the second and later file parts (part name + a count);
					// the app names each file after its part, so that name is taken back from the file name
					java.util.List<String> names = session.getParameters().get(e.getKey());
					String key = names == null || names.isEmpty() ? e.getKey() : names.get(0).replaceFirst("\\.[^.]*$", "");
					r.files.put(key, Files.readAllBytes(new File(e.getValue()).toPath()));
				}
			}
			if (r.p.get("params") != null && !r.p.get("params").isEmpty()) {
				r.params = new JSONObject(r.p.get("params"));
			}
			System.out.println("server: " + session.getMethod() + " " + path + " " + r.p.keySet());
			byte[] file = picture(path);
			if (file != null) {
				return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(file), file.length);
			}
			Route route = routes.get(path);
			if (route == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such page: " + path);
			}
			Object out;
			synchronized (this) {
				out = route.handle(r);
			}
			if (out instanceof String) {
				return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", (String) out);
			}
			return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", out.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
		}
	}

	/** A seeded picture (pic/...) or an uploaded one (upload/...). */
	private synchronized byte[] picture(String path) throws Exception {
		if (uploads.containsKey(path)) {
			return uploads.get(path);
		}
		if (path.startsWith("pic/") && path.endsWith(".png")) {
			try (InputStream in = Server.class.getResourceAsStream(path)) {
				if (in == null) {
					return null;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		}
		return null;
	}
}
