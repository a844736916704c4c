/*
 * Stand-in for the launcher's sign-in and pages service, which can't be had here: a small HTTP
 * server on the JDK's own com.sun.net.httpserver, on this machine only. "login" takes a form of
 * user and password, refuses an empty one with 401 and otherwise replies the user record, one field
 * a line: the name, an id and a session token. "community", "help" and "info" reply a short page.
 * Run: java stubs/service/PageService.java PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PageService {
    static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("community", "Squad community\nPost your best scores and meet other players.\n");
        PAGES.put("help", "Squad help\nPick Start to play. Arrows move, 5 shoots, # boards a vehicle.\n");
        PAGES.put("info", "Squad info\nVersion 1.0.0 of the game and its launcher.\n");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PageService::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int code = 200;
        String reply = PAGES.get(path);
        if ("login".equals(path)) {
            Map<String, String> form = new HashMap<>();
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String user = form.getOrDefault("user", "");
            if (user.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                code = 401;
                reply = "User name and password are needed.\n";
            } else {
                reply = user + "\n" + Integer.toHexString(user.hashCode()) + "\n" + UUID.randomUUID() + "\n";
            }
        } else if (reply == null) {
            code = 404;
            reply = "No such page.\n";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }
}
