/* Stands in for the app's XMPP push server (the androidpn client's peer, cn.garmefen.androidpn), which can't be had
 * here: a small XMPP server on 127.0.0.1 over plain sockets. It opens the client's stream without TLS or SASL, creates
 * accounts (jabber:iq:register) and logs them in with a password (jabber:iq:auth), answers other requests with an empty
 * result, and sends a notification IQ (androidpn:iq:notification) to each session of a user when asked: send(...) from
 * a test, or a line "user|uri|title|message" typed into the command. Plain JVM code (Smack's XML pull parser). */
package server;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServer {

    private static final String NOTIFICATION_NS = "androidpn:iq:notification";

    private static final String API_KEY = "1234567890";

    private final ServerSocket socket;

    private final Map<String, String> accounts = new ConcurrentHashMap<>();

    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private PushServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "push-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on 127.0.0.1:port (0: any free port). */
    public static PushServer start(int port) throws IOException {
        return new PushServer(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    /** Sends a notification to each logged-in session of the user; the number of sessions it reached. */
    public int send(String user, String title, String message, String uri) {
        int sent = 0;
        for (Session s : sessions) {
            if (user.equalsIgnoreCase(s.user)) {
                String jid = s.user + "@" + s.domain + "/" + s.resource;
                s.write("<iq type='set' id='" + UUID.randomUUID() + "' to='" + esc(jid) + "' from='" + esc(s.domain) + "'>"
                        + "<notification xmlns='" + NOTIFICATION_NS + "'><id>" + UUID.randomUUID() + "</id><apiKey>" + API_KEY
                        + "</apiKey><title>" + esc(title) + "</title><message>" + esc(message) + "</message><uri>" + esc(uri)
                        + "</uri></notification></iq>");
                sent++;
            }
        }
        return sent;
    }

    public static void main(String[] args) throws Exception {
        PushServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6001);
        System.out.println("Push (XMPP) stand-in on 127.0.0.1:" + server.getPort() + "; send with a line: user|uri|title|message");
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (in.hasNextLine()) {
            String[] f = in.nextLine().split("\\|", 4);
            if (f.length == 4) {
                System.out.println("sent to " + server.send(f[0], f[2], f[3], f[1]) + " session(s) of " + f[0]);
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Session s = new Session(socket.accept());
                sessions.add(s);
                Thread t = new Thread(s::run, "push-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** One client connection: its stream, and the account it logged in as. */
    private final class Session {
        private final Socket client;
        private final Writer out;
        private String domain = "127.0.0.1";
        private volatile String user;
        private String resource;

        Session(Socket client) throws IOException {
            this.client = client;
            this.out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        }

        void run() {
            try {
                XmlPullParser parser = new MXParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                        String to = parser.getAttributeValue("", "to");
                        domain = to != null ? to : domain;
                        write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream="
                                + "'http://etherx.jabber.org/streams' id='" + UUID.randomUUID().toString().substring(0, 8)
                                + "' from='" + esc(domain) + "' version='1.0'><stream:features>"
                                + "<register xmlns='http://jabber.org/features/iq-register'/></stream:features>");
                    } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && "iq".equals(parser.getName())) {
                        iq(parser);
                    } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                        break;
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                close();
            }
        }

        /** Reads one iq (the parser on its start tag) and answers it. */
        private void iq(XmlPullParser parser) throws Exception {
            String id = parser.getAttributeValue("", "id");
            String type = parser.getAttributeValue("", "type");
            String ns = null;
            Map<String, String> fields = new HashMap<>();
            for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == 2); event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
                    ns = parser.getNamespace();
                } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4) {
                    fields.put(parser.getName(), parser.nextText());
                }
            }
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            String name = fields.get("username");
            String password = fields.get("password");
            if ("jabber:iq:register".equals(ns) && "get".equals(type)) {
                write("<iq type='result' id='" + esc(id) + "'><query xmlns='jabber:iq:register'><username/><password/></query></iq>");
                return;
            } else if ("jabber:iq:register".equals(ns)) {
                if (name == null || password == null || accounts.putIfAbsent(name, password) != null) {
                    error(id, "409", "cancel", "conflict");
                    return;
                }
            } else if ("jabber:iq:auth".equals(ns) && "get".equals(type)) {
                write("<iq type='result' id='" + esc(id) + "'><query xmlns='jabber:iq:auth'><username>" + esc(name)
                        + "</username><password/><resource/></query></iq>");
                return;
            } else if ("jabber:iq:auth".equals(ns)) {
                if (name == null || password == null || !password.equals(accounts.get(name))) {
                    error(id, "401", "auth", "not-authorized");
                    return;
                }
                resource = fields.getOrDefault("resource", "client");
                user = name;
                write("<iq type='result' id='" + esc(id) + "' to='" + esc(name + "@" + domain + "/" + resource) + "'/>");
                return;
            }
            write("<iq type='result' id='" + esc(id) + "'/>");
        }

        private void error(String id, String code, String type, String condition) {
            write("<iq type='error' id='" + esc(id) + "'><error code='" + code + "' type='" + type + "'><" + condition
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }

        synchronized void write(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
