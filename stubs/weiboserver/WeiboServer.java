/*
 * Stand-in for the Sina Weibo open API (api.weibo.com), which cannot be had. On 127.0.0.1 it does
 * what the client (com.zalnolia.weibo.sina.Weibo) asks of it:
 * - GET /oauth2/authorize (implicit grant): signs the user in and redirects to redirect_uri with
 *   #access_token=..&expires_in=..&remind_in=..&uid=..; an app key it does not know is a failed
 *   sign-in, redirected with ?error=invalid_client&error_code=21324&error_description=...
 * - POST /2/statuses/update.json (form: access_token, source, status) and /2/statuses/upload.json
 *   (multipart: access_token, source, status, pic): keeps the status and answers it as JSON.
 * Errors answer {"error":..,"error_code":..,"request":..} with status 400 (403 for a bad token).
 */
package weiboserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the two Weibo routes on a local HttpServer. The authorize route hands out a fresh token
 * mapped to a sequential uid. The status routes look that token up in tokens_ before recording the
 * post in statuses, which callers read back. Authorize redirects at once, with no sign-in page
 * shown and no credentials asked, whereas the real Weibo authorize page asks the user to sign in
 * first.
 */
public class WeiboServer {
    /** A posted status: its text, the app key it came from and the picture's bytes (null for update.json). */
    public static class Status {
        public long id;
        public String text;
        public String source;
        public byte[] pic;
    }

    static final String EXPIRES_IN = "157679999";

    private final HttpServer server_;
    private final List<String> appKeys_;
    private final Map<String, String> tokens_ = new HashMap<>(); // access_token -> uid
    public final List<Status> statuses = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port; the given app keys are the registered apps. */
    public WeiboServer(int port, String... appKeys) throws IOException {
        appKeys_ = Arrays.asList(appKeys);
        server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server_.createContext("/", this::handle);
        server_.start();
    }

    public void stop() {
        server_.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/oauth2/authorize")) {
                authorize(ex, form(ex.getRequestURI().getRawQuery()));
            } else if (path.equals("/2/statuses/update.json") || path.equals("/2/statuses/upload.json")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = ex.getRequestBody().readAllBytes();
                Map<String, Object> params = new HashMap<>();
                if (type != null && type.startsWith("multipart/form-data")) {
                    multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
                } else {
                    params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                }
                post(ex, path, params, path.endsWith("upload.json"));
            } else {
                error(ex, 404, "Request Api not found!", 10022);
            }
        } finally {
            ex.close();
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (redirect == null) {
            error(ex, 400, "redirect_uri_mismatch", 21322);
            return;
        }
        String to;
        if (!appKeys_.contains(q.get("client_id"))) {
            to = redirect + "?error=invalid_client&error_code=21324&error_description="
                    + URLEncoder.encode("client id or secret is invalid", "UTF-8");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            String uid;
            synchronized (tokens_) {
                uid = String.valueOf(1000 + tokens_.size());
                tokens_.put(token, uid);
            }
            // Tokens kept in tokens_ never expire, and expires_in is never checked, whereas the
            // real API rejects an expired access token.
            to = redirect + "#access_token=" + token + "&remind_in=" + EXPIRES_IN + "&expires_in=" + EXPIRES_IN
                    + "&uid=" + uid;
        }
        ex.getResponseHeaders().set("Location", to);
        ex.sendResponseHeaders(302, -1);
    }

    private void post(HttpExchange ex, String path, Map<String, Object> p, boolean upload) throws IOException {
        String uid;
        synchronized (tokens_) {
            uid = tokens_.get((String) p.get("access_token"));
        }
        String text = (String) p.get("status");
        if (uid == null) {
            error(ex, 403, "invalid_access_token", 21332);
        } else if (text == null || text.isEmpty()) {
            error(ex, 400, "content is null!", 20008);
        } else if (upload && !(p.get("pic") instanceof byte[])) {
            error(ex, 400, "pic is null!", 20007);
        } else {
            Status s = new Status();
            s.id = 3500000000000000L + statuses.size();
            s.text = text;
            s.source = (String) p.get("source");
            s.pic = upload ? (byte[]) p.get("pic") : null;
            statuses.add(s);
            answer(ex, 200, "{\"id\":" + s.id + ",\"idstr\":\"" + s.id + "\",\"text\":\"" + json(text)
                    + "\",\"user\":{\"id\":" + uid + "}}");
        }
    }

    private static void error(HttpExchange ex, int code, String error, int errorCode) throws IOException {
        answer(ex, code, "{\"error\":\"" + json(error) + "\",\"error_code\":" + errorCode + ",\"request\":\""
                + ex.getRequestURI().getPath() + "\"}");
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    /** Parts of a multipart/form-data body: a file part (with filename) as byte[], the others as String. */
    private static void multipart(byte[] body, String boundary, Map<String, Object> params) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2); // up to the CRLF before the delimiter
            int n = head.indexOf("name=\"") + 6;
            String name = head.substring(n, head.indexOf('"', n));
            params.put(name, head.contains("filename=\"") ? value : new String(value, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
