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
import java.nio.file.Files;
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
		public String path;
		public final Map<String, String> p = new HashMap<>();
		public JSONObject params = new JSONObject();
		public final Map<String, byte[]> files = new HashMap<>();

		public String get(String key) {
			return p.get(key);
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

	/** The items of one page (pageNo from 1) of a list. */
	public static JSONArray page(JSONArray all, int pageNo, int pageSize) {
		JSONArray out = new JSONArray();
		if (pageSize <= 0) {
			return all;
		}
		for (int i = (pageNo - 1) * pageSize; i < all.length() && i < pageNo * pageSize; i++) {
			out.put(all.opt(i));
		}
		return out;
	}

	public static int totalPage(int count, int pageSize) {
		return pageSize <= 0 ? 1 : Math.max(1, (count + pageSize - 1) / pageSize);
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
		return new JSONObject().put("pic", store(png)).put("width", java.nio.ByteBuffer.wrap(png).getInt(16))
				.put("height", java.nio.ByteBuffer.wrap(png).getInt(20));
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
			r.path = session.getUri().replaceFirst("^/+", "");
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
			System.out.println("server: " + session.getMethod() + " " + r.path + " " + r.p.keySet());
			byte[] file = picture(r.path);
			if (file != null) {
				return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(file), file.length);
			}
			Route route = routes.get(r.path);
			if (route == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such page: " + r.path);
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
