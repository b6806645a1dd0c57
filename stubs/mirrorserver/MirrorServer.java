// Stand-in for the mirror server (not served here): a small JDK-only HTTP server on this machine
// that keeps its sessions in memory. Run: java stubs/mirrorserver/MirrorServer.java [port]
// Phone side: config, mode, send, text. Browser side: new, state, write, close.
package mirrorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MirrorServer {

    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public MirrorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MirrorServer server = new MirrorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("mirror server on http://localhost:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        String answer = answer(uri.getPath().substring(1), query);
        byte[] body = (answer == null ? "unknown session" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a request, or null for an unknown session or request. */
    private synchronized String answer(String path, Map<String, String> query) {
        if (path.equals("new")) {
            // hex digits only, so the id never holds the "sma" markers
            String id = Long.toHexString(random.nextLong());
            Map<String, String> session = new HashMap<>();
            session.put("mode", "1");
            session.put("text", "");
            session.put("browser_text", "");
            session.put("autocopy", "false");
            sessions.put(id, session);
            return "sma" + id + "sma";
        }
        String id = query.getOrDefault("id", "");
        Map<String, String> session = sessions.get(id);
        if (session == null) {
            return null;
        }
        switch (path) {
            case "config":
                session.put("pro", query.getOrDefault("pro", ""));
                session.put("version", query.getOrDefault("version", ""));
                return "OK";
            case "mode":
                session.put("mode", query.getOrDefault("mode", ""));
                return "OK";
            case "send":
                session.put("text", query.getOrDefault("text", ""));
                return "OK";
            case "text":
                return "{\"text\": " + quote(session.get("browser_text")) + ", \"autocopy\": " + session.get("autocopy") + "}";
            case "write":
                session.put("browser_text", query.getOrDefault("text", ""));
                session.put("autocopy", String.valueOf(!"false".equals(query.get("autocopy"))));
                return "OK";
            case "state":
                StringBuilder json = new StringBuilder("{");
                for (Map.Entry<String, String> entry : session.entrySet()) {
                    json.append(json.length() > 1 ? ", " : "").append(quote(entry.getKey())).append(": ").append(quote(entry.getValue()));
                }
                return json.append('}').toString();
            case "close":
                sessions.remove(id);
                return "OK";
            default:
                return null;
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
