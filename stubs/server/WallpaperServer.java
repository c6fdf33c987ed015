/*
 * Stand-in for the app's wallpaper web server, which can't be had here: the lists, the search,
 * the random page, the pictures and the download count that the dt_* URLs of
 * src/main/res/values/strings.xml ask for, served on this machine from stubs/items.txt and
 * stubs/pics/. Counts are kept in memory only. Start it from the project's root with
 * `java stubs/server/WallpaperServer.java`.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class WallpaperServer {
	/** The port of the dt_* URLs in strings.xml. */
	public static final int PORT = 8086;
	static final int PAGE_SIZE = 5;

	/** An item's eight fields as the screens read them; field 7, the downloads, changes. */
	static class Item {
		final String[] fields;

		Item(String line) {
			fields = line.split("＄");
		}

		int id() {
			return Integer.parseInt(fields[0]);
		}

		int downloads() {
			return Integer.parseInt(fields[7]);
		}

		String wire() {
			return String.join("＄", fields);
		}
	}

	final File dir;
	final List<Item> items = new ArrayList<>();

	WallpaperServer(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "items.txt").toPath())) {
			if (!line.isBlank()) {
				items.add(new Item(line.trim()));
			}
		}
	}

	/** Serves the items and pictures of dir on localhost at PORT until stopped. */
	public static HttpServer start(File dir) throws IOException {
		WallpaperServer data = new WallpaperServer(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", data::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Item item = find(query.get("id"));
		File picture = new File(dir, "pics/" + path.substring(path.lastIndexOf('/') + 1));
		Comparator<Item> newest = Comparator.comparingInt(Item::id).reversed();
		if (path.equals("/new")) {
			send(exchange, 200, page(query, newest, each -> true));
		} else if (path.equals("/top")) {
			Comparator<Item> mostDownloaded = Comparator.comparingInt(each -> -each.downloads());
			send(exchange, 200, page(query, mostDownloaded.thenComparing(newest), each -> true));
		} else if (path.equals("/search")) {
			String name = query.getOrDefault("name", "");
			send(exchange, 200, page(query, newest, each -> each.fields[1].contains(name)));
		} else if (path.equals("/random")) {
			List<Item> shuffled = new ArrayList<>(items);
			Collections.shuffle(shuffled);
			send(exchange, 200, format(pages(items.size()), shuffled.subList(0, PAGE_SIZE)));
		} else if (path.equals("/digg") && item != null) {
			item.fields[7] = String.valueOf(item.downloads() + 1);
			send(exchange, 200, item.fields[7]);
		} else if (path.startsWith("/pic/") && picture.isFile()) {
			byte[] png = Files.readAllBytes(picture.toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		} else {
			send(exchange, 404, "not found");
		}
	}

	/** One page of the matching items in order, or 无内容 when none match. */
	String page(Map<String, String> query, Comparator<Item> order, Predicate<Item> filter) {
		List<Item> matching = items.stream().filter(filter).sorted(order).collect(Collectors.toList());
		if (matching.isEmpty()) {
			return "无内容";
		}
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		int from = Math.min((page - 1) * PAGE_SIZE, matching.size());
		return format(pages(matching.size()), matching.subList(from, Math.min(from + PAGE_SIZE, matching.size())));
	}

	static int pages(int count) {
		return (count + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	/** The screens' page format: total pages, ＾, then the items joined by #. */
	static String format(int pages, List<Item> page) {
		return pages + "＾" + page.stream().map(Item::wire).collect(Collectors.joining("#"));
	}

	Item find(String id) {
		for (Item item : items) {
			if (item.fields[0].equals(id)) {
				return item;
			}
		}
		return null;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(new File("stubs"));
		System.out.println("Wallpaper stand-in server on http://localhost:" + PORT + "/");
	}
}
