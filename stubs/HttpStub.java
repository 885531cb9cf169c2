// Stand-in for the app's own HTTP servers, which cannot be had: files on :80 (http://im.chat.example/<path>), im_api,
// oa_api and update on :9090, the OA site https://oa.chat.example on :443. Answers from the data folder (stubs/README.md).
// Run: java stubs/HttpStub.java <data folder> <PKCS12 key store for :443> <key store password>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;

public class HttpStub {
	static Path data, files;

	record Part(String name, String filename, byte[] bytes) {}

	public static void main(String[] a) throws Exception {
		data = Path.of(a[0]).toAbsolutePath();
		files = data.resolve("files");
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		plain.createContext("/", safe(x -> serve(x, files, x.getRequestURI().getPath().substring(1))));
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
		api.createContext("/im_api", safe(HttpStub::imApi));
		api.createContext("/oa_api", safe(HttpStub::oaApi));
		api.createContext("/update", safe(HttpStub::update));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(a[1])) {
			ks.load(in, a[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, a[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer oa = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		oa.setHttpsConfigurator(new HttpsConfigurator(ssl));
		oa.createContext("/", safe(HttpStub::oa));
		for (HttpServer s : List.of(plain, api, oa)) {
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("HttpStub up: :80 :9090 :443, data " + data);
	}

	static HttpHandler safe(HttpHandler h) {
		return x -> {
			try {
				h.handle(x);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace(System.out);
				send(x, 500, "text/plain", String.valueOf(e));
			}
		};
	}

	// ---- port 80 and 9090 ----

	static void serve(HttpExchange x, Path dir, String rel) throws IOException {
		Path p = dir.resolve(rel).normalize();
		if (!p.startsWith(dir) || !Files.isRegularFile(p)) {
			send(x, 404, "text/plain", "not found");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(p.toString());
		send(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
	}

	static void imApi(HttpExchange x) throws IOException {
		int stored = 0;
		for (Part part : multipart(x)) {
			if (part.filename() != null && store(part.name(), part.bytes()) != null) stored++;
		}
		send(x, 200, "text/plain", stored > 0 ? "1" : "0");
	}

	static void oaApi(HttpExchange x) throws IOException {
		Map<String, String> p = params(x);
		String user = p.get("user_id");
		if (!"savePushId".equals(p.get("act")) || user == null) {
			send(x, 200, "text/plain", "0");
			return;
		}
		synchronized (HttpStub.class) {
			List<String> out = new ArrayList<>();
			for (String[] r : rows("push.tsv")) if (!r[0].equals(user)) out.add(String.join("\t", r));
			if (p.get("apid") != null) {
				out.add(String.join("\t", user, p.get("apid"), p.getOrDefault("deviceVersion", ""),
						p.getOrDefault("deviceType", "")));
			}
			out.add(0, "# push binds: user_id\tapid\tdeviceVersion\tdeviceType");
			write("push.tsv", out);
		}
		send(x, 200, "text/plain", "1");
	}

	static void update(HttpExchange x) throws IOException {
		List<String[]> r = rows("update.tsv");
		if (r.isEmpty()) send(x, 404, "text/plain", "no update");
		else send(x, 200, "text/plain; charset=utf-8", String.join("\n", Arrays.copyOf(r.get(0), 4)));
	}

	// ---- port 443, the OA site ----

	static void oa(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		if (path.startsWith("/attach/avator/")) {
			String[] s = path.substring(15).split("/");
			for (String[] u : rows("users.tsv")) {
				if (s.length == 3 && u.length > 12 && md5(u[0]).equals(s[0]) && !u[12].isEmpty() && u[12].equals(s[2])) {
					serve(x, data.resolve("avator"), u[12]);
					return;
				}
			}
			send(x, 404, "text/plain", "not found");
			return;
		}
		Map<String, String> q = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), q);
		String s = q.getOrDefault("s", "");
		if (!path.equals("/index.php") || !s.startsWith("/")) {
			send(x, 404, "text/plain", "not found");
			return;
		}
		String act = s.startsWith("/index/") ? s.substring(7) : "";
		if (act.equals("upload")) {
			upload(x);
			return;
		}
		Map<String, String> p = params(x);
		String[] u = user(p.get("uname"));
		boolean token = u != null && md5(u[0] + ":" + u[1]).equals(p.get("token"));
		boolean pwd = u != null && u[1].equals(p.get("pwd"));
		String bad = "{\"status\":0,\"message\":\"" + (act.startsWith("im_flow") || act.startsWith("im_notify")
				? "用户名或密码错误" : "登录已失效，请重新登录") + "\"}";
		String reply;
		switch (act) {
		case "im_index2":
			reply = !token ? bad : page(p, mine(rows("oa/index.tsv"), u[0], -1, null), 1, "\"status\":1", "message",
					"top", "SEND_TIME", "rnd_str", "URL", "CONTENT", "TYPE");
			break;
		case "flow_add_url":
			reply = !token ? bad : "{\"status\":1,\"message\":" + items(rows("oa/newflows.tsv"), 0, "title", "url") + "}";
			break;
		case "im_flow_work":
			reply = !pwd ? bad : page(p, mine(rows("oa/flows.tsv"), u[0], 1, p.get("wtype")), 2,
					"\"status\":\"1\",\"message\":\"ok\"", "data", "RUN_NAME", "BEGIN_USER_NAME", "CREATE_TIME",
					"FLOW_NAME", "URL", "PRCS_FLAG");
			break;
		case "im_notify_work":
			reply = !pwd ? bad : page(p, rows("oa/notices.tsv"), 0, "\"status\":\"1\",\"message\":\"ok\"", "data",
					"FROM_ID", "SUBJECT", "BEGIN_DATE", "TOP", "url");
			break;
		case "im_modify_pwd":
			if (!token) reply = bad;
			else if (!u[1].equals(p.get("pwd")) || p.get("newpwd") == null) reply = "{\"status\":0,\"message\":\"原密码错误\"}";
			else {
				setUser(u[0], 1, md5(p.get("newpwd")), 2, "0");
				reply = "{\"status\":1,\"message\":\"修改成功\"}";
			}
			break;
		case "save_secret_pw":
			if (!token) reply = bad;
			else if (p.get("password") == null || p.get("newpassword") == null
					|| !md5(p.get("password")).equals(u[13])) reply = "{\"status\":0,\"message\":\"原签名密码错误\"}";
			else {
				setUser(u[0], 13, md5(p.get("newpassword")));
				reply = "{\"status\":1,\"message\":\"修改成功\"}";
			}
			break;
		default:
			String h = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h
					+ "</title></head><body><h1>OA</h1><p>" + h + "</p></body></html>");
			return;
		}
		send(x, 200, "application/json; charset=utf-8", reply);
	}

	// The page's file browser: multipart with the file part and the fields username (account), password (MD5).
	static void upload(HttpExchange x) throws IOException {
		List<Part> parts = multipart(x);
		Map<String, String> f = new HashMap<>();
		for (Part part : parts) if (part.filename() == null) f.put(part.name(), new String(part.bytes(), StandardCharsets.UTF_8));
		String[] u = user(f.get("username"));
		String reply = "{\"status\":0,\"message\":\"用户名或密码错误\"}";
		if (u != null && u[1].equals(f.get("password"))) {
			reply = "{\"status\":0,\"message\":\"没有文件\"}";
			for (Part part : parts) {
				String rel = "oa/" + md5(u[0]) + "/" + part.filename();
				if (part.filename() != null && !part.filename().isEmpty() && store(rel, part.bytes()) != null) {
					reply = "{\"status\":1,\"message\":\"上传成功\",\"name\":\"" + json(part.filename())
							+ "\",\"url\":\"http://im.chat.example/" + json(rel) + "\"}";
				}
			}
		}
		send(x, 200, "application/json; charset=utf-8", reply);
	}

	static List<String[]> mine(List<String[]> rows, String account, int col, String value) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : rows) if (r[0].equals(account) && (col < 0 || r[col].equals(value))) out.add(r);
		return out;
	}

	static String page(Map<String, String> p, List<String[]> rows, int from, String head, String list, String... keys) {
		int page = number(p.get("page"), 1), size = number(p.get("pagerecord"), 15);
		int start = Math.min(rows.size(), Math.max(0, (page - 1) * size));
		return "{" + head + ",\"count\":\"" + rows.size() + "\",\"count_page\":" + (rows.size() + size - 1) / size + ",\""
				+ list + "\":" + items(rows.subList(start, Math.min(rows.size(), start + size)), from, keys) + "}";
	}

	static String items(List<String[]> rows, int from, String... keys) {
		StringJoiner list = new StringJoiner(",", "[", "]");
		for (String[] r : rows) {
			StringJoiner o = new StringJoiner(",", "{", "}");
			for (int i = 0; i < keys.length; i++) {
				o.add("\"" + keys[i] + "\":\"" + json(from + i < r.length ? r[from + i] : "") + "\"");
			}
			list.add(o.toString());
		}
		return list.toString();
	}

	static int number(String s, int dflt) {
		try {
			return Math.max(1, Integer.parseInt(s.trim()));
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	// ---- data folder ----

	static List<String[]> rows(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		Path p = data.resolve(file);
		if (!Files.exists(p)) return out;
		for (String l : Files.readAllLines(p)) if (!l.isEmpty() && !l.startsWith("#")) out.add(l.split("\t", -1));
		return out;
	}

	static String[] user(String account) throws IOException {
		for (String[] u : rows("users.tsv")) if (u[0].equals(account)) return Arrays.copyOf(u, Math.max(u.length, 14));
		return null;
	}

	// Sets columns (index, value pairs) of the account's row in users.tsv.
	static synchronized void setUser(String account, Object... cols) throws IOException {
		List<String> out = new ArrayList<>();
		for (String l : Files.readAllLines(data.resolve("users.tsv"))) {
			String[] r = l.split("\t", -1);
			if (!l.startsWith("#") && r[0].equals(account)) {
				r = Arrays.copyOf(r, Math.max(r.length, 14));
				for (int i = 0; i < cols.length; i += 2) r[(Integer) cols[i]] = (String) cols[i + 1];
				for (int i = 0; i < r.length; i++) if (r[i] == null) r[i] = "";
				l = String.join("\t", r);
			}
			out.add(l);
		}
		write("users.tsv", out);
	}

	static void write(String file, List<String> lines) throws IOException {
		Path tmp = data.resolve(file + ".tmp");
		Files.write(tmp, lines);
		Files.move(tmp, data.resolve(file), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static Path store(String rel, byte[] bytes) throws IOException {
		Path p = files.resolve(rel).normalize();
		if (rel.isEmpty() || !p.startsWith(files)) return null;
		Files.createDirectories(p.getParent());
		return Files.write(p, bytes);
	}

	// ---- HTTP helpers ----

	static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> m = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), m);
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
			form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
		}
		return m;
	}

	static void form(String s, Map<String, String> m) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static List<Part> multipart(HttpExchange x) throws IOException {
		List<Part> parts = new ArrayList<>();
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		byte[] b = x.getRequestBody().readAllBytes();
		if (ct == null || !ct.contains("boundary=")) return parts;
		String boundary = ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = find(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2, head = find(b, "\r\n\r\n".getBytes(), start);
			if (head < 0 || b[start] == '-') break;
			int next = find(b, delim, head);
			if (next < 0) break;
			String h = new String(b, start, head - start, StandardCharsets.UTF_8);
			parts.add(new Part(attr(h, "name"), attr(h, "filename"), Arrays.copyOfRange(b, head + 4, next)));
			pos = next + 2;
		}
		return parts;
	}

	static String attr(String head, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int find(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	static String json(String s) {
		StringBuilder o = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') o.append('\\').append(c);
			else if (c < 0x20) o.append(String.format("\\u%04x", (int) c));
			else o.append(c);
		}
		return o.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder o = new StringBuilder();
			for (byte v : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				o.append(String.format("%02x", v));
			}
			return o.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		System.out.println(x.getRequestMethod() + " " + x.getLocalAddress().getPort() + " " + x.getRequestURI() + " " + code);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}
}
