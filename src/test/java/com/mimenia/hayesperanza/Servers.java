/*
 * A JUnit rule that brings up two loopback HTTP servers before each test and stops them after it.
 * The test thread sets song, trackCover and artistCover, and the servers' handler threads read
 * them on each request, which is why those fields are volatile and searches is a copy-on-write
 * list. Each handler builds its reply from the current field values, so a test can change them
 * between requests.
 */
package com.mimenia.hayesperanza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loopback servers for one test, on the ports that the resources name: the station's status page
 * (port 8000), whose "Current Song" is {@link #song} (null: no such row), and the cover search (port 8001), which
 * finds {@link #trackCover} and {@link #artistCover} (null: no match) and serves /cover.png.
 */
public class Servers extends ExternalResource {
    /**
     * Starts empty, so a test that sets nothing still gets a Current Song row, with an empty cell.
     */
    volatile String song = "";
    volatile String trackCover;
    volatile String artistCover;
    /**
     * The raw query string of each /v1/search request, in arrival order, for tests to check
     * afterwards.
     */
    final List<String> searches = new CopyOnWriteArrayList<>();
    private HttpServer station;
    private HttpServer covers;

    @Override
    protected void before() throws IOException {
        station = HttpServer.create(new InetSocketAddress(8000), 0);
        station.createContext("/status.xsl", exchange -> reply(exchange, (song == null ? "<tr><td>Listeners:</td></tr>"
                : "<tr><td>Current Song:</td><td class=\"streamdata\">" + song + "</td></tr>").getBytes(StandardCharsets.UTF_8)));
        station.start();
        covers = HttpServer.create(new InetSocketAddress(8001), 0);
        covers.createContext("/v1/search", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            searches.add(query);
            // Any query without type=track is answered as an artist search, whether it has
            // type=artist or no type at all.
            boolean track = query.contains("type=track");
            String url = track ? trackCover : artistCover;
            String images = url == null ? "" : "{\"images\":[{\"url\":\"" + url + "\"}]}";
            // A null track cover gives {"tracks":{"items":[]}}, and a null artist cover gives
            // {"artists":{"items":[]}}, because images is then empty.
            String json = track ? "{\"tracks\":{\"items\":[" + (url == null ? "" : "{\"album\":" + images + "}") + "]}}"
                    : "{\"artists\":{\"items\":[" + images + "]}}";
            reply(exchange, json.getBytes(StandardCharsets.UTF_8));
        });
        covers.createContext("/cover.png", exchange ->
                reply(exchange, Files.readAllBytes(Paths.get("stubs/servers/covers/first-light.png"))));
        covers.start();
    }

    @Override
    protected void after() {
        // A delay of 0 closes both servers at once, without waiting for exchanges that are still
        // open.
        station.stop(0);
        covers.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // The exact body length is sent ahead of the body, so the client reads exactly these
        // bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
