/*
 * Stand-in for the Spotify-style cover search API, which can't be reached here. Searches the
 * catalog stubs/servers/covers.tsv (artist, track, image file in stubs/servers/covers/; a row with
 * no track is the artist's own image), case aside:
 *   GET /v1/search?query=artist:A+track:T&type=track&limit=1
 *       -> {"tracks":{"items":[{"album":{"images":[{"url":...}]}}]}}
 *   GET /v1/search?query=artist:A&type=artist&limit=1
 *       -> {"artists":{"items":[{"images":[{"url":...}]}]}}
 * No match gives empty items; GET /covers/NAME serves an image.
 *
 * Run from the project's root: java stubs/servers/CoverSearchServer.java [port, 8001]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoverSearchServer {
    static final Path DIR = Paths.get("stubs/servers");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8001;
        List<String[]> catalog = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("covers.tsv"), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty())
                catalog.add(line.split("\t", -1));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v1/search", (HttpExchange exchange) -> {
            Map<String, String> params = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            // "artist:A track:T" once decoded ('+' is a space), or "artist:A"
            String query = params.getOrDefault("query", "");
            int trackAt = query.lastIndexOf(" track:");
            String artist = (trackAt < 0 ? query : query.substring(0, trackAt)).replaceFirst("^artist:", "").trim();
            String track = trackAt < 0 ? "" : query.substring(trackAt + " track:".length()).trim();
            boolean trackSearch = "track".equals(params.get("type"));
            // Image URLs point back at this server through the request's Host header, unlike the
            // real API, whose image URLs are on its own hosts.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/covers/";

            StringBuilder items = new StringBuilder();
            // Every matching row becomes an item, so limit is ignored, unlike the real search API,
            // which returns at most limit items. A match needs names equal apart from case, not
            // the API's free-text search.
            for (String[] row : catalog) {
                boolean match = row[0].equalsIgnoreCase(artist)
                        && (trackSearch ? !row[1].isEmpty() && row[1].equalsIgnoreCase(track) : row[1].isEmpty());
                if (!match)
                    continue;
                String images = "{\"images\":[{\"url\":\"" + base + row[2] + "\"}]}";
                items.append(items.length() == 0 ? "" : ",").append(trackSearch ? "{\"album\":" + images + "}" : images);
            }
            String json = trackSearch ? "{\"tracks\":{\"items\":[" + items + "]}}" : "{\"artists\":{\"items\":[" + items + "]}}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/covers/", (HttpExchange exchange) -> {
            Path image = DIR.resolve("covers").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(image))
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            else
                send(exchange, 404, "text/plain", new byte[0]);
        });
        server.start();
        System.out.println("Cover search server on port " + port + ", " + catalog.size() + " catalog rows");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
