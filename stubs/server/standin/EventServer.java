// Stand-in for the event platform's server (its real API can't be had): a small in-memory HTTP server
// for runs and tests. This file holds the HTTP plumbing; Api.java holds the routes and the data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

public class EventServer {

	private final HttpServer http;
	private final Api api;

	private EventServer(HttpServer http, String seed) throws Exception {
		this.http = http;
		this.api = new Api(seed, baseUrl());
	}

	/** Loads stubs/server/seed.json (relative to the working dir) and listens on 127.0.0.1, on a free port. */
	public static EventServer start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
		EventServer srv = new EventServer(http, seed);
		http.createContext("/", srv::handle);
		http.start();
		return srv;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The rows of one of the server's tables as JSON, for checks in tests. */
	public String rows(String table) {
		return api.rows(table);
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object out;
		try {
			out = api.handle(new Req(ex));
		} catch (Fail f) {
			status = f.status;
			out = error(f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = error(String.valueOf(e));
		}
		byte[] body;
		String type;
		if (out instanceof Bytes) {
			body = ((Bytes) out).data;
			type = ((Bytes) out).type;
		} else {
			body = out.toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static JSONObject error(String message) {
		JSONObject o = new JSONObject();
		try {
			o.put("error", true);
			o.put("message", message);
		} catch (Exception ignored) {
		}
		return o;
	}

	/** Ends a request with an HTTP error status; the body is {"error":true,"message":...}. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A non-JSON answer (images). */
	static class Bytes {
		final String type;
		final byte[] data;

		Bytes(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** One parsed request: host, path segments, query, and the body as JSON, form fields or multipart parts. */
	static class Req {
		final String method, host, auth;
		final String[] path;
		final Map<String, String> query = new HashMap<>();
		final Map<String, String> form = new HashMap<>();
		final Map<String, byte[]> parts = new HashMap<>();
		JSONObject json = new JSONObject();
		List<String> args = new ArrayList<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			auth = ex.getRequestHeaders().getFirst("Authorization");
			URI uri = ex.getRequestURI();
			// Through a proxy the request line carries an absolute URI; otherwise the Host header names the host.
			String h = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			String p = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("^/+|/+$", "");
			path = p.isEmpty() ? new String[0] : p.split("/");
			for (int i = 0; i < path.length; i++)
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			parseForm(uri.getRawQuery(), query);

			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type.toLowerCase();
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (type.startsWith("multipart/form-data"))
				parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
			else if (type.startsWith("application/x-www-form-urlencoded"))
				parseForm(text, form);
			else if (text.startsWith("{")) {
				try {
					json = new JSONObject(text);
				} catch (Exception e) {
					throw new Fail(400, "Body is not valid JSON");
				}
			}
		}

		/** Matches "METHOD a/ * /b" against this request; the segments under * become args. */
		boolean is(String pattern) {
			String[] mp = pattern.split(" ");
			String[] want = mp[1].split("/");
			if (!mp[0].equals(method) || want.length != path.length)
				return false;
			List<String> found = new ArrayList<>();
			for (int i = 0; i < want.length; i++) {
				if (want[i].equals("*"))
					found.add(path[i]);
				else if (!want[i].equals(path[i]))
					return false;
			}
			args = found;
			return true;
		}

		String arg(int i) {
			return args.get(i);
		}

		private static void parseForm(String raw, Map<String, String> into) throws IOException {
			if (raw == null || raw.isEmpty())
				return;
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}

		private void parseMultipart(byte[] body, String contentType) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
			if (!m.find())
				throw new Fail(400, "Multipart body without boundary");
			byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				int next = indexOf(body, delim, start);
				int headEnd = indexOf(body, blank, start);
				if (next < 0 || headEnd < 0 || headEnd > next)
					break;
				String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (name.find())
					parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
				pos = next;
			}
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			outer: for (int i = from; i <= data.length - what.length; i++) {
				for (int j = 0; j < what.length; j++)
					if (data[i + j] != what[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}

	private static final int[] COLOURS = { 0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0x6D4C41,
			0xFDD835, 0x3949AB, 0xD81B60, 0x546E7A, 0x7CB342 };

	/** A plain placeholder: a 96x96 PNG of one solid colour picked from the image's name. */
	static byte[] png(String name) throws IOException {
		int rgb = COLOURS[Math.floorMod(name.hashCode(), COLOURS.length)];
		int size = 96;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 0xFF);
				raw.write(rgb & 0xFF);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			packed.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xFF);
		out.write(v >>> 8 & 0xFF);
		out.write(v & 0xFF);
	}
}
