// Stand-in for the bank's server behind SERVER_URI (outside, can't be had): answers the client's handshake
// (ClientHello) and its encrypted requests (HttpManager) on 127.0.0.1, serving pages, Lua, CSS and images from a
// folder. Run: java -cp target/classes server.BankServer <port> <folder>   (the shipped folder: stubs/server/pages,
// whose index.xml is the first page). The folder's parent holds server.crt (signed by the CA shipped as
// assets/xx_ca.png), its key server.key and a1.key, the key of assets/rootCA/A1Cert.crt (PKCS#8 DER).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.crypto.Constant;
import com.zalnolia.tools.crypto.HMac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class BankServer {

    /** An encrypted request's answer: a String or byte[] (sent as Base64(AES)), or "<error .../>" (sent in clear). */
    public interface Route {
        Object answer(Request r) throws Exception;
    }

    /** A request after the handshake: its session and its parameters (URL query and decrypted body). */
    public static final class Request {
        public final Session session;
        public final Map<String, String> params = new HashMap<String, String>();
        public final String host;
        /** Content-Type of the answer; clear: the answer goes as it is (not AES), as for a body that was not AES. */
        public String type = "text/plain; charset=UTF-8";
        public boolean clear;

        Request(Session session, String host) {
            this.session = session;
            this.host = host;
        }
    }

    /** The keys of one handshake, found by the cookie _session_id. */
    public static final class Session {
        byte[] clientHello, serverHello, clientRandom, serverRandom, pms2;
        byte[] clientKey, clientIv, clientHmac, serverKey, serverIv, serverHmac, onceKey, onceIv;
        /** The session this one re-handshook (its key still opens requests encrypted before the handshake). */
        Session previous;
    }

    /** Seconds a handshake's keys last (X-Emp-CipherExpiry of the handshake replies). */
    static final int CIPHER_SECONDS = 1800;
    /** The password /login accepts. */
    static final String PASSWORD = "123456";
    static final int LIST_PAGES = 3;

    private final HttpServer http;
    private final File folder;
    private final byte[] certificate;
    private final PrivateKey serverKey, a1Key;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    /** Full handshakes answered so far. */
    public volatile int handshakes;

    public BankServer(int port, File folder) throws Exception {
        this.folder = folder;
        File keys = folder.getAbsoluteFile().getParentFile();
        certificate = Files.readAllBytes(new File(keys, "server.crt").toPath());
        serverKey = privateKey(new File(keys, "server.key"));
        a1Key = privateKey(new File(keys, "a1.key"));
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Branch-map tiles are plain GETs of ConfigManager.MAP_URI, drawn by the map stand-in.
        http.createContext(mapserver.BranchTileHandler.PATH, new mapserver.BranchTileHandler());
    }

    /**
     * The routes of requests after the handshake, by path (Config.txt's GET_RESFILE_URI, GET_PIC_URI and
     * dynamickey point here): a further route is registered here. Other paths are pages of the folder.
     */
    private void routes() {
        routes.put("/user/resource", this::resource);
        routes.put("/user/picture", this::picture);
        routes.put("/user/dynamickey", this::dynamicKey);
        routes.put("/ota/resource_update", this::resourceUpdate);
        routes.put("/login", this::login);
        routes.put("/list", this::list);
    }

    public static void main(String[] args) throws Exception {
        new BankServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("bank server on http://127.0.0.1:" + args[0]);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/user/hello")) {
                hello(ex, body);
            } else if (path.equals("/user/exchange")) {
                exchange(ex, body);
            } else if (path.equals("/user/handshake")) {
                // Abbreviated handshakes are not kept: 0x01 asks the client for the full one.
                send(ex, 200, "application/octet-stream", new byte[] { 1 }, "X-Emp-CipherExpiry", "" + CIPHER_SECONDS);
            } else if (path.startsWith("/offline/")) {
                // Offline resources are plain downloads (checked by SHA-1 against the rev of /ota/resource_update).
                File file = file(path.substring(1));
                send(ex, file == null ? 404 : 200, "application/octet-stream",
                        file == null ? new byte[0] : Files.readAllBytes(file.toPath()));
            } else {
                request(ex, path, new String(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    /** ServerHello (version, gmt and random, session id, suite) and the certificate. */
    private void hello(HttpExchange ex, byte[] body) throws Exception {
        Session s = new Session();
        s.clientHello = Base64.decodeToBytes(new String(body, StandardCharsets.US_ASCII));
        if (s.clientHello[0] != type(Constant.htIndex.client_hello)) {
            throw new IllegalArgumentException("not a ClientHello");
        }
        s.clientRandom = Arrays.copyOfRange(s.clientHello, 7, 39);
        s.serverRandom = gmtAndRandom();
        String id = hex(bytes(16));
        s.previous = sessions.get(cookie(ex));
        if (s.previous != null) {
            s.previous.previous = null;
        }
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(s.clientHello, 5, 2);
        hello.write(s.serverRandom);
        hello.write(id.length());
        hello.write(id.getBytes(StandardCharsets.US_ASCII));
        hello.write(Constant.TLS_RSA_WITH_AES_256_CBC_SHA);
        s.serverHello = concat(message(Constant.htIndex.server_hello, hello.toByteArray()),
                message(Constant.htIndex.certificate, certificate));
        sessions.put(id, s);
        send(ex, 200, "application/octet-stream", s.serverHello, "X-Emp-CipherExpiry", "" + CIPHER_SECONDS);
    }

    /**
     * Checks the client's Finished, then answers ServerKeyExchange (second pre-master secret, under the master
     * secret), ChangeCipherSpec, Finished and InitContent (the first page under the server key).
     */
    private void exchange(HttpExchange ex, byte[] body) throws Exception {
        Session s = sessions.get(cookie(ex));
        byte[] flight = Base64.decodeToBytes(new String(body, StandardCharsets.US_ASCII));
        byte[] pms = null;
        int at = 0;
        while (flight[at] != type(Constant.htIndex.finished)) {
            int length = length(flight, at + 1);
            if (flight[at] == type(Constant.htIndex.client_key_exchange)) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, serverKey);
                pms = Arrays.copyOf(rsa.doFinal(flight, at + 5, length), 48);
            }
            at += 5 + length;
        }
        byte[] randoms = concat(s.clientRandom, s.serverRandom);
        byte[] ms = HMac.PRF(pms, HMac.TLS_MD_MASTER_SECRET_CONST(), randoms, 68);
        byte[] hashes = md5Sha1(concat(s.clientHello, s.serverHello, Arrays.copyOf(flight, at)));
        if (!Arrays.equals(HMac.PRF(ms, HMac.TLS_MD_CLIENT_FINISH_CONST(), hashes, 12),
                Arrays.copyOfRange(flight, at + 5, at + 17))) {
            throw new SecurityException("client Finished does not verify");
        }
        byte[] random2 = gmtAndRandom();
        s.pms2 = concat(versionOf(s), bytes(46));
        byte[] ske = concat(random2, s.pms2);
        ske = AESCipher.encrypt(concat(ske, HMac.encryptHMAC(ske, Arrays.copyOfRange(ms, 48, 68), "HmacSHA1")),
                Arrays.copyOf(ms, 32), Arrays.copyOfRange(ms, 32, 48));
        byte[] sms = HMac.PRF(s.pms2, HMac.TLS_MD_MASTER_SECRET2_CONST(), randoms, 48);
        byte[] keys = HMac.PRF(sms, HMac.TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST(), randoms, 136);
        s.clientKey = Arrays.copyOfRange(keys, 0, 32);
        s.clientIv = Arrays.copyOfRange(keys, 32, 48);
        s.clientHmac = Arrays.copyOfRange(keys, 48, 68);
        s.serverKey = Arrays.copyOfRange(keys, 68, 100);
        s.serverIv = Arrays.copyOfRange(keys, 100, 116);
        s.serverHmac = Arrays.copyOfRange(keys, 116, 136);
        byte[] server = concat(message(Constant.htIndex.server_key_exchange, ske),
                message(Constant.htIndex.ChangeCipherSpec, new byte[1]));
        byte[] finished = HMac.PRF(sms, HMac.TLS_MD_SERVER_FINISH_CONST(),
                md5Sha1(concat(s.clientHello, s.serverHello, flight, server)), 12);
        Request first = new Request(s, ex.getRequestHeaders().getFirst("Host"));
        byte[] page = page(first, "index").toString().getBytes(StandardCharsets.UTF_8);
        handshakes++;
        send(ex, 200, "application/octet-stream", concat(server, message(Constant.htIndex.finished, finished),
                message(Constant.htIndex.InitContent, AESCipher.encrypt(page, s.serverKey, s.serverIv))),
                "X-Emp-CipherExpiry", "" + CIPHER_SECONDS);
    }

    /**
     * A request after the handshake: strips the 12-character serial, checks X-Emp-Signature, decrypts the body
     * (a body that is not AES, as utility:post sends it, is taken and answered in clear), answers through the
     * route of the path. The parameter ask=timeout ends the session (timeout signature), ask=upgrading answers
     * the APP-Upgrading signature, ask=expiry answers X-Emp-CipherExpiry: 0 (the client re-handshakes first).
     */
    private void request(HttpExchange ex, String path, String body) throws Exception {
        Session s = sessions.get(cookie(ex));
        if (s == null || s.clientKey == null) {
            send(ex, 200, "text/plain", "timeout".getBytes(StandardCharsets.UTF_8), "X-Emp-Signature", "timeout");
            return;
        }
        Request r = new Request(s, ex.getRequestHeaders().getFirst("Host"));
        parse(ex.getRequestURI().getRawQuery(), r.params);
        Object answer = null;
        if (body.length() >= 12) {
            String signature = ex.getRequestHeaders().getFirst("X-Emp-Signature");
            if (!HMac.encryptHMAC(body, s.clientHmac, "HmacSHA1").equals(signature)) {
                answer = "<error string=\"签名错误\"/>";
            }
            body = body.substring(12);
            String text = null;
            for (Session keys = s; text == null && keys != null; keys = keys.previous) {
                try {
                    text = AESCipher.decrypt(body, keys.clientKey, keys.clientIv);
                } catch (Exception notUnderTheseKeys) {
                    // the previous session's, or not AES at all
                }
            }
            r.clear = text == null;
            parse(r.clear ? body : text, r.params);
        }
        String ask = r.params.get("ask");
        if ("timeout".equals(ask)) {
            sessions.values().remove(s);
            send(ex, 200, "text/plain", "timeout".getBytes(StandardCharsets.UTF_8), "X-Emp-Signature", "timeout");
            return;
        }
        if (answer == null) {
            Route route = routes.get(path);
            answer = route != null ? route.answer(r) : page(r, path.substring(1));
        }
        byte[] reply = answer instanceof byte[] ? (byte[]) answer
                : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (!r.clear && !answer.toString().startsWith("<error")) {
            reply = Base64.encode(AESCipher.encrypt(reply, s.serverKey, s.serverIv))
                    .getBytes(StandardCharsets.US_ASCII);
        }
        String signature = "upgrading".equals(ask) ? "APP-Upgrading"
                : Base64.encode(HMac.encryptHMAC(reply, s.serverHmac, "HmacSHA1"));
        send(ex, 200, r.type, reply, "X-Emp-Signature", signature,
                "X-Emp-CipherExpiry", "expiry".equals(ask) ? "0" : null);
    }

    /** A page of the folder (name.xml, or name with its extension); ${param}: the request's parameter. */
    private Object page(Request r, String name) throws Exception {
        File file = file(name.contains(".") ? name : name + ".xml");
        if (file == null) {
            return "<error string=\"页面不存在：" + escape(name) + "\"/>";
        }
        Matcher m = Pattern.compile("\\$\\{(\\w+)\\}")
                .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        StringBuffer page = new StringBuffer();
        while (m.find()) {
            String value = r.params.get(m.group(1));
            m.appendReplacement(page, Matcher.quoteReplacement(value == null ? "" : escape(value)));
        }
        return m.appendTail(page).toString();
    }

    /** GET_RESFILE_URI: name=channels/<file>; text files as text, others as octet-stream. */
    private Object resource(Request r) throws Exception {
        String name = r.params.get("name").replaceFirst("^channels/", "");
        File file = file(name);
        if (file == null) {
            return "<error string=\"资源不存在：" + escape(name) + "\"/>";
        }
        if (!name.matches(".*\\.(xml|lua|css|json|txt)")) {
            r.type = "application/octet-stream";
        }
        return Files.readAllBytes(file.toPath());
    }

    /** GET_PIC_URI: url=<http://host/path, ewp_local path or path> → the image of the folder. */
    private Object picture(Request r) throws Exception {
        String name = r.params.get("url").replaceFirst("^ewp_local", "").replaceFirst("^https?://[^/]*", "")
                .replaceFirst("^[:/]+", "");
        File file = file(name);
        return file == null ? "<error string=\"图片不存在：" + escape(name) + "\"/>"
                : Files.readAllBytes(file.toPath());
    }

    /** dynamickey: the server half of a one-time key (field encryption 01/E1/AE1/A1) for this session. */
    private Object dynamicKey(Request r) throws Exception {
        byte[] serverRandom = bytes(32);
        byte[] key = HMac.PRF(r.session.pms2, HMac.TLS_ONCE_SECRET_CONST(),
                concat(Base64.decodeToBytes(r.params.get("clientrandom")), serverRandom), 48);
        r.session.onceKey = Arrays.copyOf(key, 32);
        r.session.onceIv = Arrays.copyOfRange(key, 32, 48);
        return "<dynamickey serverrandom=\"" + Base64.encode(serverRandom) + "\"/>";
    }

    /** /login: pwd encrypted in mode encryptMode (Component.encryptValue), checked against PASSWORD. */
    private Object login(Request r) throws Exception {
        String mode = r.params.get("encryptMode");
        byte[] value = Base64.decodeToBytes(r.params.get("pwd"));
        if (mode.matches("01|E1|AE1|A1")) {
            value = AESCipher.decrypt(value, r.session.onceKey, r.session.onceIv);
        }
        if (mode.matches("A0|A1")) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, a1Key);
            value = rsa.doFinal(value);
        }
        if (!PASSWORD.equals(new String(value, StandardCharsets.UTF_8))) {
            return "<error string=\"密码错误\"/>";
        }
        return page(r, "welcome");
    }

    /** /list: transactions, 10 a page, in a table whose nexturl (lp://…) names the next page. */
    private Object list(Request r) {
        int page = Integer.parseInt(r.params.getOrDefault("page", "1"));
        StringBuilder table = new StringBuilder("<table name=\"transactions\" nexturl=\"")
                .append(page < LIST_PAGES ? "lp://" + r.host + "/list?page=" + (page + 1) : "").append("\">");
        for (int i = page * 10 - 9; i <= page * 10; i++) {
            table.append("<tr><td><label name=\"row").append(i).append("\">交易 ").append(i)
                    .append("</label></td></tr>");
        }
        table.append("</table>");
        return page > 1 ? table.toString()
                : "<html><body><label name=\"title\">交易明细</label><br/>" + table + "</body></html>";
    }

    /**
     * /ota/resource_update: compares the client's desc (name → rev) with the files of the folder's offline/:
     * changed or new files are to be downloaded, the client's others deleted.
     */
    private Object resourceUpdate(Request r) throws Exception {
        Map<String, String> client = new HashMap<String, String>();
        Matcher m = Pattern.compile("\"([^\"]+)\":\\{([^{}]*)\\}").matcher(r.params.getOrDefault("desc", ""));
        while (m.find()) {
            Matcher rev = Pattern.compile("\"rev\":\"([^\"]*)\"").matcher(m.group(2));
            client.put(m.group(1), rev.find() ? rev.group(1) : "");
        }
        StringBuilder server = new StringBuilder(), download = new StringBuilder(), deleted = new StringBuilder();
        Map<String, String> files = new TreeMap<String, String>();
        for (File f : new File(folder, "offline").listFiles()) {
            files.put(f.getName(), HMac.byteArrayToHexString(HMac.SHA1(Files.readAllBytes(f.toPath()))));
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            server.append(server.length() > 0 ? "," : "").append('"').append(f.getKey()).append("\":{\"rev\":\"")
                    .append(f.getValue()).append("\",\"encrypt\":\"0\"}");
            if (!f.getValue().equalsIgnoreCase(client.get(f.getKey()))) {
                download.append(download.length() > 0 ? "," : "").append('"').append(f.getKey())
                        .append("\":\"offline\"");
            }
        }
        for (String name : client.keySet()) {
            if (!files.containsKey(name)) {
                deleted.append(deleted.length() > 0 ? "," : "").append('"').append(name).append('"');
            }
        }
        boolean changed = download.length() > 0 || deleted.length() > 0;
        return "{\"mustupdate\":\"" + (changed ? "1" : "") + "\",\"host\":\"http://" + r.host + "/\",\"server\":{"
                + server + "},\"download\":{" + download + "},\"deleted\":[" + deleted + "]}";
    }

    /** A file inside the folder, or null. */
    private File file(String name) throws Exception {
        File file = new File(folder, name).getCanonicalFile();
        return file.isFile() && file.getPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception raw) {
                // not URI-escaped: kept as sent
            }
            params.put(eq < 0 ? pair : pair.substring(0, eq), value);
        }
    }

    private static String cookie(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        return cookie == null ? "" : cookie.replaceFirst(".*_session_id=([^;]*).*", "$1");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String... headers)
            throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                ex.getResponseHeaders().set(headers[i], headers[i + 1]);
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte type(Constant.htIndex index) {
        return Constant.HandshakeType[index.ordinal()];
    }

    /** [type:1][length:4 BE][body] */
    private static byte[] message(Constant.htIndex index, byte[] body) {
        byte[] m = new byte[5 + body.length];
        m[0] = type(index);
        for (int i = 0; i < 4; i++) {
            m[1 + i] = (byte) (body.length >> (24 - 8 * i));
        }
        System.arraycopy(body, 0, m, 5, body.length);
        return m;
    }

    private static int length(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    private static byte[] versionOf(Session s) {
        return Arrays.copyOfRange(s.clientHello, 5, 7);
    }

    private byte[] gmtAndRandom() {
        byte[] r = bytes(32);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++) {
            r[i] = (byte) (now >> (24 - 8 * i));
        }
        return r;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] md5Sha1(byte[] data) {
        return concat(HMac.MD5(data), HMac.SHA1(data));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        return HMac.byteArrayToHexString(b);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static PrivateKey privateKey(File file) throws Exception {
        return KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
    }
}
