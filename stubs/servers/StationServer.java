/*
 * Stand-in for the station's Icecast/SHOUTcast status server, which can't be reached here.
 * Serves GET /status.xsl as an Icecast 2.3-style page whose "Current Song" row holds the current
 * line of stubs/servers/playlist.txt ("ARTIST - TITLE"); the song moves to the next line every
 * 30 s. The connection closes after the page, as the app's HTTP/1.0 request expects.
 *
 * Run from the project's root: java stubs/servers/StationServer.java [port, 8000] [seconds a song, 30]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StationServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        long secondsPerSong = args.length > 1 ? Long.parseLong(args[1]) : 30;
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/servers/playlist.txt"), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty())
                playlist.add(line.trim());
        long start = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            if (!exchange.getRequestURI().getPath().equals("/status.xsl")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long elapsed = (System.currentTimeMillis() - start) / 1000;
            String song = playlist.get((int) ((elapsed / secondsPerSong) % playlist.size()));
            // Only two rows are served; a real Icecast status page also lists listener counts and
            // more per mount.
            byte[] page = ("<html><body><table>\n"
                    + "<tr><td>Stream Title:</td><td class=\"streamdata\">Radio</td></tr>\n"
                    + "<tr><td>Current Song:</td><td class=\"streamdata\">" + escapeHtml(song) + "</td></tr>\n"
                    + "</table></body></html>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        System.out.println("Station status server on port " + port + ", " + playlist.size() + " songs");
    }

    static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
