/*
 * Stand-in for the bank platform's (EWP) route push/register, which the client calls with its push
 * token after signing in to the push server (GET http://<xmppHost>:4002/push/register?token=..&os=..&app=..).
 * Served on its own HttpServer at 127.0.0.1 (tests start it in-process; by hand: main, with the
 * port as its argument, 4002 by default). It answers in plain text, where the bank server would
 * AES-encrypt the answer of register() with the session key like its other replies.
 */
package xmppserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushRegisterHandler implements HttpHandler {
    public static void main(String[] args) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 4002), 0);
        http.createContext("/push/register", new PushRegisterHandler());
        http.start();
    }

    /** registered token -> "os/app" */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** "ok" when a token of the form user@host/resource came, which is then kept; else "fail". */
    public String register(Map<String, String> params) {
        String token = params.get("token");
        if (token == null || !token.matches("[^@/]+@[^@/]+/.+")) {
            return "fail";
        }
        tokens.put(token, params.get("os") + "/" + params.get("app"));
        return "ok";
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] reply = register(params).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
