/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server answering
 * GetEnterpriseList, KDBLogin and GetAPPVersion with {"State","Message","Value"} from a data file
 * of enterprises, accounts and app versions, and serving the files of the folder "files" beside
 * that data file. Settings: -Dbackend.port (8088) and -Dbackend.data (stubs/backend/data.json).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(System.getProperty("backend.port", "8088"));
		start(port, new File(System.getProperty("backend.data", "stubs/backend/data.json")));
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port, File dataFile) throws IOException {
		final JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()),
		        StandardCharsets.UTF_8));
		final Path files = dataFile.getAbsoluteFile().toPath().resolveSibling("files").normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("/GetEnterpriseList")) {
				send(exchange, answer("1", "", data.getJSONArray("enterprises")));
			} else if (path.equals("/KDBLogin")) {
				send(exchange, login(data.getJSONArray("accounts"), q));
			} else if (path.equals("/GetAPPVersion")) {
				send(exchange, version(data.getJSONObject("versions"), q));
			} else {
				Path file = files.resolve(path.substring(1).replaceFirst("^files/", "")).normalize();
				if (file.startsWith(files) && Files.isRegularFile(file)) {
					send(exchange, 200, Files.readAllBytes(file));
				} else {
					send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
		return server;
	}

	private static JSONObject login(JSONArray accounts, Map<String, String> q) {
		String code = q.get("code"), loginId = q.get("LoginID"), pwd = q.get("pwd");
		if (isEmpty(code) || isEmpty(loginId) || isEmpty(pwd)) {
			return answer("2", "code, LoginID and pwd are required", null);
		}
		for (int i = 0; i < accounts.size(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (code.equals(a.getString("code")) && loginId.equals(a.getString("LoginID"))) {
				if (!md5(a.getString("password")).equalsIgnoreCase(pwd)) {
					break;
				}
				if (!a.getBooleanValue("loginRight")) {
					return answer("3", "No login right", null);
				}
				JSONObject account = new JSONObject();
				account.put("imgUrl", a.getString("imgUrl"));
				account.put("UserPopedomList", a.getJSONArray("UserPopedomList"));
				return answer("1", "", account);
			}
		}
		return answer("4", "Wrong code, login id or password", null);
	}

	private static JSONObject version(JSONObject versions, Map<String, String> q) {
		JSONObject latest = versions.getJSONObject(String.valueOf(q.get("appType")));
		int local;
		try {
			local = Integer.parseInt(q.get("LocalVersion"));
		} catch (NumberFormatException e) {
			return answer("2", "LocalVersion is not a number", null);
		}
		if (latest == null) {
			return answer("2", "Unknown appType", null);
		}
		if (latest.getIntValue("versionCode") > local) {
			JSONObject value = new JSONObject();
			value.put("Version", latest.getString("Version"));
			value.put("Url", latest.getString("Url"));
			return answer("3", "", value);
		}
		return answer("1", "", null);
	}

	private static JSONObject answer(String state, String message, Object value) {
		JSONObject o = new JSONObject(true);
		o.put("State", state);
		o.put("Message", message);
		o.put("Value", value);
		return o;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static void send(HttpExchange exchange, JSONObject body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, 200, JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
