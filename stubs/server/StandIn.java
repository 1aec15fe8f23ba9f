/*
 * StandIn: a small stand-in of the app's school servers, for local runs and tests. It is not the
 * real service: one process keeps its data in memory, seeded from stubs/server/data.txt, and
 * answers the requests the app makes, computed from each request and that data.
 *
 * https on 443 and 444, http on 80, and the eSLS attendance command server on 5131 (Manager.java).
 * Requests are routed by their lower-cased path, whatever the host: first the whole path, then the
 * file name alone (so /mobile/engloo/x.asp and /mobile/app/x.asp reach the same route).
 * Each area registers its routes in its routes() method, one line a route.
 *
 * Run from the repository root: bash stubs/standin.sh. Files it writes in target/standin/,
 * emptied at each start: sms_outbox.txt (phone TAB text, one line per SMS), push_outbox.txt (the
 * posted parameters, one line per push) and requests.log (path TAB parameters as decoded).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	interface Route {
		/** A String is sent as UTF-8 text (XML, or HTML when it starts with "<html"); a byte[] as an image or file. */
		Object serve(Req r) throws Exception;
	}

	static final Map<String, Route> routes = new HashMap<>();
	static String root;
	static byte[] key, iv;

	static void route(String path, Route r) {
		routes.put(path.toLowerCase(), r);
	}

	public static void main(String[] args) throws Exception {
		root = args.length > 0 ? args[0] : ".";
		key = Files.readAllBytes(Paths.get(root, "src/main/assets/ybm_key.dat"));
		iv = Files.readAllBytes(Paths.get(root, "src/main/assets/ybm_iv.dat"));
		Files.createDirectories(Paths.get(root, "target/standin"));
		for (String f : new String[] { "sms_outbox.txt", "push_outbox.txt", "requests.log" })
			Files.deleteIfExists(Paths.get(root, "target/standin", f));
		Data.load(Paths.get(root, "stubs/server/data.txt"));
		SignIn.routes();
		Parent.routes();
		Manager.routes();
		Curri.routes();
		Notices.routes();
		Fees.routes();
		Albums.routes();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(root + "/target/standin/standin.p12")) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		for (int port : new int[] { 443, 444 }) {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			start(s);
		}
		start(HttpServer.create(new InetSocketAddress(80), 50));
		Manager.startEsls(5131);
		System.out.println("stand-in ready: https 443 444, http 80, eSLS 5131");
	}

	static void start(HttpServer s) {
		s.createContext("/", StandIn::handle);
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
	}

	static void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			Object out;
			synchronized (Data.class) {
				log("requests.log", r.path + "\t" + r.p);
				out = dispatch(r);
			}
			byte[] b;
			String type;
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			} else if (out instanceof byte[]) {
				b = (byte[]) out;
				type = b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png"
						: b.length > 1 && (b[0] & 0xff) == 0xff ? "image/jpeg" : "application/octet-stream";
			} else {
				b = out.toString().getBytes(StandardCharsets.UTF_8);
				type = out.toString().startsWith("<html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static Object dispatch(Req r) throws Exception {
		String path = r.path.toLowerCase();
		Route rt = routes.get(path);
		if (rt == null)
			rt = routes.get(path.substring(path.lastIndexOf('/') + 1));
		if (rt != null)
			return rt.serve(r);
		if (path.matches(".*\\.(png|jpe?g|gif)"))
			return Parent.picture(path);
		System.out.println("not served: " + r.path);
		return null;
	}

	/** Appends one line to a file in target/standin/. */
	static void log(String file, String line) throws Exception {
		try (FileWriter w = new FileWriter(root + "/target/standin/" + file, StandardCharsets.UTF_8, true)) {
			w.write(line.replace('\n', ' ').replace('\r', ' ') + "\n");
		}
	}

	/** AESEncrypt.Decode on the server side: (URL-encoded) Base64 of AES/CBC/PKCS5 with the app's key and IV. */
	static String decrypt(String v) {
		try {
			if (v.contains("%"))
				v = URLDecoder.decode(v, "UTF-8");
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new String(c.doFinal(Base64.getMimeDecoder().decode(v.replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return v;
		}
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** A small plain image, one colour per name, as PNG bytes. */
	static byte[] png(String name) throws Exception {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x406080 + (name.hashCode() & 0x3f3f3f);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	/** One request: its path and parameters, read as STANDIN.md "Reading a request" says. */
	static class Req {
		final String path;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();

		Req(HttpExchange ex) throws Exception {
			path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ex.getRequestURI().getRawQuery() != null)
				pairs(ex.getRequestURI().getRawQuery());
			if (ct.startsWith("multipart/"))
				multipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
			else
				pairs(new String(body, StandardCharsets.ISO_8859_1));
			if ("1".equals(p.get("encrypt")))
				for (Map.Entry<String, String> e : p.entrySet())
					if (!e.getKey().equals("encrypt"))
						e.setValue(decrypt(e.getValue()));
		}

		void pairs(String s) throws Exception {
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				p.put(dec(k), dec(v));
			}
		}

		/** URL-decodes once as UTF-8; a value that is not valid escaping is kept as its bytes. */
		static String dec(String s) {
			byte[] raw = s.getBytes(StandardCharsets.ISO_8859_1);
			try {
				return URLDecoder.decode(new String(raw, StandardCharsets.UTF_8), "UTF-8");
			} catch (Exception e) {
				return new String(raw, StandardCharsets.UTF_8);
			}
		}

		void multipart(byte[] body, String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0)
					continue;
				String head = part.substring(0, h), data = part.substring(h + 4);
				if (data.endsWith("\r\n"))
					data = data.substring(0, data.length() - 2);
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (!m.find())
					continue;
				if (head.contains("filename="))
					files.put(m.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
				else
					p.put(m.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}

		/** The first of these parameters that was sent, or "". */
		String get(String... names) {
			for (String n : names)
				if (p.get(n) != null)
					return p.get(n);
			return "";
		}
	}

	/** An XML answer as XmlParser reads it: see STANDIN.md "Writing an XML answer". */
	static class X {
		final StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n");

		static X ok() {
			return new X("1");
		}

		static String fail(int code, String desc) {
			return new X("0").el("errorcode", String.valueOf(code)).el("errordesc", desc).end();
		}

		X(String isok) {
			sb.append("<server isok='").append(isok).append("' androidVer='").append(Data.app("version"))
					.append("' pad='0' todate='").append(now("yyyyMMdd")).append("'>\n");
		}

		/** An element with text; a space after the end tag, for the pull parsers' skipped event. */
		X el(String name, Object text) {
			sb.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append("> ");
			return this;
		}

		/** A start tag with attributes given as name, value, name, value... */
		X open(String name, Object... attrs) {
			sb.append('<').append(name);
			for (int i = 0; i + 1 < attrs.length; i += 2)
				sb.append(' ').append(attrs[i]).append("='").append(esc(attrs[i + 1])).append('\'');
			sb.append(">\n");
			return this;
		}

		X close(String name) {
			sb.append("</").append(name).append(">\n");
			return this;
		}

		String end() {
			return sb.append("</server>\n").toString();
		}

		static String esc(Object o) {
			return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("'", "&apos;").replace("\"", "&quot;");
		}
	}
}
