// Stand-in for the club server (https://api.verein.example), run on this machine:
// GET /members/directory answers the members JSON file given at start (Bearer token required),
// POST /kiosk/schopf/diagnose takes and prints each report, POST /kiosk/schopf/befehl takes
// {t, befehl}. Run: java stubs/unnamed/ClubServer.java PORT MEMBERS.json
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClubServer {
    /** Each request that the kiosk endpoints took: path, a space and the body. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path members;

    public ClubServer(final int port, final Path members) throws IOException {
        this.members = members;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/members/directory", this::directory);
        server.createContext("/kiosk/schopf/diagnose", this::diagnose);
        server.createContext("/kiosk/schopf/befehl", this::command);
        server.start();
    }

    public static void main(final String[] args) throws IOException {
        final ClubServer server = new ClubServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("club server at " + server.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void directory(final HttpExchange exchange) throws IOException {
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("GET")) {
            answer(exchange, 405, "");
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            answer(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else {
            answer(exchange, 200, Files.readString(members));
        }
    }

    private void diagnose(final HttpExchange exchange) throws IOException {
        final String body = take(exchange);
        if (body != null) {
            System.out.println("diagnose " + body);
            answer(exchange, 204, null);
        }
    }

    private void command(final HttpExchange exchange) throws IOException {
        final String body = take(exchange);
        if (body == null) return;
        final String t = field(body, "t");
        final String command = field(body, "befehl");
        final boolean ok = t != null && !t.isBlank() && ("spielen".equals(command) || "pause".equals(command));
        System.out.println("befehl " + body + (ok ? "" : " refused"));
        answer(exchange, ok ? 200 : 400, "{\"ok\":" + ok + "}");
    }

    /** The body of a POST, recorded; null after answering anything else with 405. */
    private String take(final HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "");
            return null;
        }
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestURI().getPath() + " " + body);
        return body;
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(final String json, final String name) {
        final Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static void answer(final HttpExchange exchange, final int status, final String body)
            throws IOException {
        final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
