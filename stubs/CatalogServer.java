/*
 * Stand-in for the search server, which can't be had here: a small working replacement that serves the
 * catalogue in stubs/catalog.txt (one title a line, columns split by tabs) and computes each answer from
 * the request. Run from the project's root: java stubs/CatalogServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogServer {
	private static final Pattern SEARCHES = Pattern.compile("\"searches\"\\s*:\\s*\"(\\d+)\"");
	private static List<String> titles;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		titles = Files.readAllLines(Path.of("stubs", "catalog.txt"), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", CatalogServer::handle);
		server.start();
		System.out.println("Catalogue of " + titles.size() + " titles on port " + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), "&");
		String path = ex.getRequestURI().getPath();
		String q = query.getOrDefault("q", "");
		// A row of the search that /wwc's cookie, or /item's query, names
		String title = title(path.equals("/wwc") ? cookie(ex) : q, query.get("row"));
		if (path.equals("/mlogin")) {
			send(ex, 200, "text/plain", "Welcome: " + titles.size() + " titles in the catalogue");
		} else if (path.equals("/wwu")) {
			List<String> found = find(q);
			if (found.isEmpty()) {
				send(ex, 200, "text/plain", "No title contains \"" + q + "\"");
				return;
			}
			Matcher m = SEARCHES.matcher(String.valueOf(ex.getRequestHeaders().getFirst("B-Persistent-Store")));
			int searches = (m.find() ? Integer.parseInt(m.group(1)) : 0) + 1;
			ex.getResponseHeaders().add("List", "On");
			ex.getResponseHeaders().add("B-Title", "Catalogue;Search titles;find");
			ex.getResponseHeaders().add("B-Cookie", "q=" + encode(q));
			ex.getResponseHeaders().add("B-Menu-Entry-001", "Click;Open;/wwc?row=");
			ex.getResponseHeaders().add("B-Menu-Entry-002", "Menu;All titles;/wwu?q=");
			ex.getResponseHeaders().add("B-Persistent-Store", "{\"searches\":\"" + searches + "\"}");
			send(ex, 200, "text/plain", String.join("\n", found) + "\n");
		} else if (path.equals("/wwc") && title != null) {
			String host = ex.getRequestHeaders().getFirst("Host");
			ex.getResponseHeaders().add("Location", "http://" + host + "/item?row=" + query.get("row") + "&q=" + encode(cookie(ex)));
			ex.getResponseHeaders().add("B-Cookiejar", "[{\"domain\":\"" + host.replaceFirst(":.*", "") + "\",\"key\":\"title\",\"val\":\""
					+ encode(title.split("\t")[0]) + "\"}]");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		} else if (path.equals("/item") && title != null) {
			String[] columns = title.split("\t");
			send(ex, 200, "text/html", "<html><body><h1>" + columns[0] + "</h1><p>" + String.join(", ", columns) + "</p></body></html>");
		} else {
			send(ex, 404, "text/plain", "Not found: " + ex.getRequestURI());
		}
	}

	// The search that the B-Cookie names
	private static String cookie(HttpExchange ex) {
		return parse(ex.getRequestHeaders().getFirst("B-Cookie"), ";").getOrDefault("q", "");
	}

	// The row-th title (from 1) that contains q, or null
	private static String title(String q, String row) {
		List<String> found = find(q);
		try {
			return found.get(Integer.parseInt(row) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static List<String> find(String q) {
		List<String> found = new ArrayList<>();
		for (String title : titles) {
			if (title.toLowerCase().contains(q.toLowerCase())) found.add(title);
		}
		return found;
	}

	// "key=value" pairs split by the separator, values URL-decoded
	private static Map<String, String> parse(String s, String separator) {
		Map<String, String> map = new HashMap<>();
		if (s == null) return map;
		for (String pair : s.split(separator)) {
			String[] kv = pair.trim().split("=", 2);
			map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
