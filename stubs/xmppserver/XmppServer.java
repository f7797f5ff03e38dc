/*
 * Stand-in for the push server the client signs in to (an XMPP server with the androidpn
 * notification IQ and the bank's pubsub service "pubsub.ermp"), which cannot be had. It does what
 * the client asks of it, on 127.0.0.1: STARTTLS with the self-signed key server.p12 beside this
 * file, SASL PLAIN, resource binding and session, in-band registration (an existing account is a
 * conflict carrying the legacy code 409), an empty roster, the pubsub node tree under
 * /home/ermp/ewp_pubsub/ (disco#items), subscriptions, subscribe/unsubscribe, items paged with
 * RSM (newest first), pubsub events to subscribers on publish, and androidpn notifications.
 */
package xmppserver;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs a local XMPP push server: one accept thread starts a Session thread for each socket. Each
 * Session takes its stream through STARTTLS, SASL PLAIN and resource binding, restarting its
 * parser and stream header at each stage. The accounts, node tree, subscriptions and item lists
 * are shared by all sessions and by the public back-office methods, so tests can add accounts and
 * nodes, publish, notify or drop users while clients are connected. Publish and notify write
 * straight to each bound session that matches.
 */
public class XmppServer implements Closeable {
    public static final String KEYSTORE = "stubs/xmppserver/server.p12";
    public static final String PUBSUB = "pubsub.ermp";
    public static final String PREFIX = "/home/ermp/ewp_pubsub/";
    public static final String ROOT = "ebank_root";

    private final ServerSocket serverSocket;
    private final SSLContext tls;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** node id (without PREFIX) -> node; ROOT is the top of the tree */
    private final Map<String, Node> nodes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** user -> subscribed node ids */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile int logins;

    static final class Node {
        final String id, name;
        final List<String> children = new ArrayList<>();
        /** entries in publish order: id, title, summary, type, content, published */
        final List<String[]> items = new ArrayList<>();

        Node(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public XmppServer(int port) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        nodes.put(ROOT, new Node(ROOT, ""));
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(this::accept, "xmpp-server");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                Session s = new Session(serverSocket.accept());
                sessions.add(s);
                Thread t = new Thread(s, "xmpp-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    // ---- what the push platform's back office does

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    public boolean hasAccount(String user) {
        return accounts.containsKey(user);
    }

    public void addNode(String parent, String id, String name) {
        nodes.put(id, new Node(id, name));
        nodes.get(parent).children.add(id);
    }

    public void subscribe(String user, String node) {
        subscriptions.computeIfAbsent(user, u -> Collections.synchronizedSet(new LinkedHashSet<>())).add(node);
    }

    public boolean isSubscribed(String user, String node) {
        return subscriptions.getOrDefault(user, Collections.emptySet()).contains(node);
    }

    /** Stores an entry and sends it as a pubsub event to every signed-in subscriber. */
    public void publish(String node, String id, String title, String summary, String content, String published) {
        String[] entry = { id, title, summary, "text", content, published };
        Node n = nodes.get(node);
        synchronized (n.items) {
            n.items.add(entry);
        }
        String event = "<event xmlns='http://jabber.org/protocol/pubsub#event'><items node='" + esc(PREFIX + node) + "'>"
                + item(entry) + "</items></event>";
        for (Session s : sessions) {
            if (s.jid != null && isSubscribed(s.user, node)) {
                s.send("<message from='" + PUBSUB + "' to='" + esc(s.user + "@" + s.domain) + "' id='" + newId() + "'>"
                        + event + "</message>");
            }
        }
    }

    /** Sends the androidpn notification IQ to every bound resource of the user. */
    public void notify(String user, String apiKey, String title, String message, String uri) {
        String xml = "<notification xmlns='androidpn:iq:notification'><id>" + newId() + "</id><apiKey>" + esc(apiKey)
                + "</apiKey><title>" + esc(title) + "</title><message>" + esc(message) + "</message><uri>" + esc(uri)
                + "</uri></notification>";
        for (Session s : sessions) {
            if (s.jid != null && user.equals(s.user)) {
                s.send("<iq type='set' id='" + newId() + "' from='" + esc(s.domain) + "' to='" + esc(s.jid) + "'>" + xml + "</iq>");
            }
        }
    }

    public boolean online(String user) {
        for (Session s : sessions) {
            if (s.jid != null && user.equals(s.user)) {
                return true;
            }
        }
        return false;
    }

    /** Number of successful SASL logins so far. */
    public int logins() {
        return logins;
    }

    /** The network drops the user's connections: sockets closed without ending the streams. */
    public void drop(String user) {
        for (Session s : sessions) {
            if (user.equals(s.user)) {
                s.close();
            }
        }
    }

    /** Ends every stream and stops listening. */
    public void close() throws IOException {
        serverSocket.close();
        for (Session s : sessions) {
            s.send("</stream:stream>");
            s.close();
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String item(String[] e) {
        return "<item id='" + esc(e[0]) + "'><entry xmlns='http://www.w3.org/2005/Atom'><title>" + esc(e[1]) + "</title><summary>"
                + esc(e[2]) + "</summary><type>" + esc(e[3]) + "</type><content>" + esc(e[4]) + "</content><published>"
                + esc(e[5]) + "</published><updated>" + esc(e[5]) + "</updated></entry></item>";
    }

    private static String nodeId(String path) {
        return path == null ? null : path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
    }

    /** A parsed stanza: name, attributes, child elements and text. */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        El(String name) {
            this.name = name;
        }

        El child(String n) {
            for (El c : children) {
                if (c.name.equals(n)) {
                    return c;
                }
            }
            return null;
        }

        String childText(String n) {
            El c = child(n);
            return c == null ? null : c.text.toString().trim();
        }
    }

    /** One client connection: its stream, restarted after STARTTLS and after SASL. */
    final class Session implements Runnable {
        private Socket socket;
        private Reader reader;
        private XmlPullParser parser;
        private Writer writer;
        private boolean secure;
        String domain = "127.0.0.1";
        volatile String user;
        volatile String jid;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                streams(socket.getInputStream(), socket.getOutputStream());
                while (true) {
                    El e = next();
                    // When the client ends its stream, the socket is closed without a closing
                    // stream tag from this side, unlike RFC 6120, under which the server answers
                    // with its own closing tag.
                    if (e == null) {
                        break;
                    }
                    handle(e);
                }
            } catch (Exception e) {
                // connection gone
            } finally {
                close();
            }
        }

        private void streams(InputStream in, java.io.OutputStream out) throws Exception {
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            openStream();
        }

        /** Reads the client's stream header and answers with ours and the features of this stage. */
        private void openStream() throws Exception {
            parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(reader);
            while (parser.next() != XmlPullParser.START_TAG) {
                // prolog
            }
            String to = parser.getAttributeValue(null, "to");
            domain = to == null ? domain : to;
            String features;
            if (!secure) {
                features = "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>";
            } else if (user == null) {
                features = "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                        + "<register xmlns='http://jabber.org/features/iq-register'/>";
            } else {
                features = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
            }
            send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='" + esc(domain) + "' id='" + newId().substring(0, 8) + "' version='1.0'><stream:features>" + features
                    + "</stream:features>");
        }

        /** The next top-level element, or null when the client ends its stream. */
        private El next() throws Exception {
            while (true) {
                int t = parser.next();
                if (t == XmlPullParser.START_TAG) {
                    return element();
                } else if (t == XmlPullParser.END_TAG || t == XmlPullParser.END_DOCUMENT) {
                    return null;
                }
            }
        }

        private El element() throws Exception {
            El e = new El(parser.getName());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                e.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            if (parser.getNamespace() != null) {
                e.attrs.putIfAbsent("xmlns", parser.getNamespace());
            }
            while (true) {
                int t = parser.next();
                if (t == XmlPullParser.START_TAG) {
                    e.children.add(element());
                } else if (t == XmlPullParser.TEXT) {
                    e.text.append(parser.getText());
                } else if (t == XmlPullParser.END_TAG) {
                    return e;
                }
            }
        }

        synchronized void send(String xml) {
            try {
                writer.write(xml);
                writer.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void handle(El e) throws Exception {
            if (e.name.equals("starttls")) {
                send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                socket = ssl;
                secure = true;
                streams(ssl.getInputStream(), ssl.getOutputStream());
            } else if (e.name.equals("auth")) {
                // PLAIN: authzid \0 authcid \0 password
                String[] plain = new String(Base64.getDecoder().decode(e.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
                String name = plain.length == 3 ? plain[1] : "";
                String password = plain.length == 3 ? plain[2] : null;
                if (password != null && password.equals(accounts.get(name))) {
                    user = name;
                    logins++;
                    send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                    openStream();
                } else {
                    send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                }
            } else if (e.name.equals("iq")) {
                iq(e);
            }
        }

        private void iq(El iq) {
            String id = iq.attrs.get("id");
            String type = iq.attrs.get("type");
            String to = iq.attrs.get("to");
            El q = iq.children.isEmpty() ? null : iq.children.get(0);
            // A get or set iq with no child is dropped without a reply, whereas RFC 6120 requires
            // every get or set to be answered with a result or an error.
            if (q == null || "result".equals(type) || "error".equals(type)) {
                return;
            }
            String ns = q.attrs.get("xmlns");
            String from = to == null ? domain : to;
            // Only a register set is handled. A get for the registration form falls through to
            // not-authorized before sign-in, or to service-unavailable after it, whereas XEP-0077
            // servers answer such a get with the fields to fill in.
            if ("jabber:iq:register".equals(ns) && "set".equals(type)) {
                String name = q.childText("username");
                String password = q.childText("password");
                if (name == null || name.isEmpty() || password == null) {
                    error(id, from, "modify", 406, "not-acceptable");
                } else if (accounts.putIfAbsent(name, password) != null) {
                    error(id, from, "cancel", 409, "conflict");
                } else {
                    result(id, from, "");
                }
            } else if (user == null) {
                error(id, from, "auth", 401, "not-authorized");
            } else if (q.name.equals("bind")) {
                String resource = q.childText("resource");
                jid = user + "@" + domain + "/" + (resource == null || resource.isEmpty() ? newId() : resource);
                for (Session s : sessions) {
                    if (s != this && jid.equals(s.jid)) {
                        // resource conflict: the older session is ended
                        s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                        s.close();
                    }
                }
                result(id, from, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid) + "</jid></bind>");
            } else if (q.name.equals("session")) {
                result(id, from, "");
            } else if ("jabber:iq:roster".equals(ns)) {
                result(id, from, "<query xmlns='jabber:iq:roster'/>");
            } else if (PUBSUB.equals(to)) {
                pubsub(id, q);
            } else {
                error(id, from, "cancel", 503, "service-unavailable");
            }
        }

        private void pubsub(String id, El q) {
            String ns = q.attrs.get("xmlns");
            if ("http://jabber.org/protocol/disco#items".equals(ns)) {
                // A disco#items query with no node attribute finds no node here and gets
                // item-not-found, whereas a XEP-0060 service lists its top-level nodes for it.
                Node n = nodes.get(nodeId(q.attrs.get("node")));
                if (n == null) {
                    error(id, PUBSUB, "cancel", 404, "item-not-found");
                    return;
                }
                StringBuilder b = new StringBuilder("<query xmlns='" + ns + "' node='" + esc(PREFIX + n.id) + "'>");
                for (String c : new ArrayList<>(n.children)) {
                    b.append("<item jid='" + PUBSUB + "' node='" + esc(PREFIX + c) + "' name='" + esc(nodes.get(c).name) + "'/>");
                }
                result(id, PUBSUB, b.append("</query>").toString());
                return;
            }
            String pubsub = "<pubsub xmlns='http://jabber.org/protocol/pubsub'>";
            String bare = user + "@" + domain;
            if (q.child("subscriptions") != null) {
                StringBuilder b = new StringBuilder(pubsub + "<subscriptions>");
                for (String n : new ArrayList<>(subscriptions.getOrDefault(user, Collections.emptySet()))) {
                    b.append("<subscription node='" + esc(PREFIX + n) + "' jid='" + esc(bare) + "' subscription='subscribed'/>");
                }
                result(id, PUBSUB, b.append("</subscriptions></pubsub>").toString());
                return;
            }
            El op = q.child("subscribe") != null ? q.child("subscribe") : q.child("unsubscribe") != null ? q.child("unsubscribe") : q.child("items");
            String node = op == null ? null : nodeId(op.attrs.get("node"));
            if (node == null || !nodes.containsKey(node)) {
                error(id, PUBSUB, "cancel", 404, "item-not-found");
            } else if (op.name.equals("subscribe")) {
                subscribe(user, node);
                result(id, PUBSUB, pubsub + "<subscription node='" + esc(PREFIX + node) + "' jid='" + esc(bare) + "' subscription='subscribed'/></pubsub>");
            } else if (op.name.equals("unsubscribe")) {
                if (subscriptions.getOrDefault(user, Collections.emptySet()).remove(node)) {
                    result(id, PUBSUB, "");
                } else {
                    // The error carries only unexpected-request, without the not-subscribed
                    // pubsub#errors condition that XEP-0060 adds for this case.
                    error(id, PUBSUB, "cancel", 400, "unexpected-request");
                }
            } else {
                items(id, node, q.child("set"));
            }
        }

        /** One page of a node's items, newest first; RSM max and after choose the page. */
        private void items(String id, String node, El set) {
            List<String[]> newest;
            Node n = nodes.get(node);
            synchronized (n.items) {
                newest = new ArrayList<>(n.items);
            }
            Collections.reverse(newest);
            String max = set == null ? null : set.childText("max");
            String after = set == null ? null : set.childText("after");
            int from = 0;
            // An after id that matches no item leaves from at 0, so the first page is returned;
            // XEP-0059 answers item-not-found instead. A before element is never read, so paging
            // backward is not supported.
            for (int i = 0; after != null && i < newest.size(); i++) {
                if (newest.get(i)[0].equals(after)) {
                    from = i + 1;
                }
            }
            int to = Math.min(newest.size(), from + (max == null ? newest.size() : Integer.parseInt(max)));
            StringBuilder b = new StringBuilder("<pubsub xmlns='http://jabber.org/protocol/pubsub'><items node='" + esc(PREFIX + node) + "'>");
            for (String[] e : newest.subList(from, Math.max(from, to))) {
                b.append(item(e));
            }
            b.append("</items><set xmlns='http://jabber.org/protocol/rsm'>");
            if (to > from) {
                b.append("<first index='" + from + "'>" + esc(newest.get(from)[0]) + "</first><last>" + esc(newest.get(to - 1)[0]) + "</last>");
            }
            result(id, PUBSUB, b.append("<count>" + newest.size() + "</count></set></pubsub>").toString());
        }

        private void result(String id, String from, String child) {
            send("<iq type='result' id='" + esc(id) + "' from='" + esc(from) + "' to='" + esc(jid == null ? domain : jid) + "'>" + child + "</iq>");
        }

        private void error(String id, String from, String type, int code, String condition) {
            send("<iq type='error' id='" + esc(id) + "' from='" + esc(from) + "'><error code='" + code + "' type='" + type + "'><" + condition
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
    }
}
