/*
 * Stand-in for the PBX's partner server, written from the client's code (Partner.java) alone.
 * It listens with TLS on this machine, keeps its users, speed dials, directory, messages and
 * settings from a plain data file (stubs/pbx-data.txt), and answers each command from that data
 * and the live state of its clients: logins, BLF, calls routed between logged-in clients, audio
 * relayed between connected parties, park and pickup, transfer, conference and mailbox calls.
 * It prints what it receives and sends (audio frames left out). Its key pair and certificate (for
 * localhost) are kept in the key store named by the property pbx.keystore (target/pbx/server.p12),
 * made with the JDK's keytool when it is missing; a device that is to connect must trust that
 * certificate.
 *
 * Run: java stubs/server/pbxstub/PartnerServer.java <port> [data file]
 */
package pbxstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class PartnerServer implements AutoCloseable {

    public static class User {
        public String extension, password, name;
        public final List<String[]> speedDials = new ArrayList<>();   // name, number, shortcode, nopickup
        public final List<String[]> messages = new ArrayList<>();     // the MESSAGE fields 1 to 10
        public final Map<String, String> settings = new LinkedHashMap<>();
    }

    /** One client's side of a call: its local reference, the server's reference and its peer. */
    static class Leg {
        Client client;
        String rem;
        int loc;
        Leg peer;
        Leg extra;          // the other far end while in a conference
        String state = "setup";
        String callerName = "", callerNumber = "";
        boolean incoming;
        User target;        // the user this unanswered incoming leg rings
    }

    final String companyGuid;
    final int features;
    public final Map<String, User> users = new LinkedHashMap<>();
    final List<String[]> directory = new ArrayList<>();
    final List<Client> clients = new ArrayList<>();
    final Map<String, Leg> legs = new HashMap<>();
    final Map<Integer, Leg> parked = new HashMap<>();
    private final SSLServerSocket serverSocket;
    private int nextRem = 0x1000;
    public volatile int logins;     // LOGIN commands received

    /** Whether a user is logged in and in quiet mode, as the server sees it. */
    public synchronized Boolean quiet(String extension) {
        for (Client c : clients) {
            if (c.user != null && c.user.extension.equals(extension)) {
                return c.quiet;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/pbx-data.txt");
        PartnerServer server = new PartnerServer(Integer.parseInt(args[0]), data);
        System.out.println("PBX stand-in listening on port " + server.port());
    }

    public PartnerServer(int port, Path data) throws Exception {
        this(port, data, Paths.get(System.getProperty("pbx.keystore", "target/pbx/server.p12")));
    }

    public PartnerServer(int port, Path data, Path keyStore) throws Exception {
        String guid = "00000000-0000-0000-0000-000000000000";
        int feat = 1;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = split(line);
            switch (f[0]) {
                case "company": guid = f[1]; break;
                case "features": feat = Integer.parseInt(f[1]); break;
                case "user": {
                    User u = new User();
                    u.extension = f[1];
                    u.password = f[2];
                    u.name = f[3];
                    users.put(u.extension, u);
                    break;
                }
                case "speeddial": users.get(f[1]).speedDials.add(new String[]{f[2], f[3], f[4], f[5]}); break;
                case "contact": directory.add(java.util.Arrays.copyOfRange(f, 1, 10)); break;
                case "message": users.get(f[1]).messages.add(java.util.Arrays.copyOfRange(f, 2, 12)); break;
                case "setting": users.get(f[1]).settings.put(f[2], f.length > 3 ? f[3] : ""); break;
                default: throw new IOException("unknown record: " + line);
            }
        }
        companyGuid = guid;
        features = feat;
        serverSocket = (SSLServerSocket) tls(keyStore.toFile()).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "pbx-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Client c : new ArrayList<>(clients)) {
            c.drop();
        }
    }

    /** Drops every connection of a user, as a failing network would. */
    public void dropConnections(String extension) {
        for (Client c : snapshot()) {
            if (c.user != null && c.user.extension.equals(extension)) {
                c.drop();
            }
        }
    }

    synchronized List<Client> snapshot() {
        return new ArrayList<>(clients);
    }

    /** The key store's key pair, made with a self-signed certificate by the JDK's keytool if missing. */
    private static synchronized SSLContext tls(File store) throws Exception {
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pbx", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "pbxstub", "-keypass", "pbxstub").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "pbxstub".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pbxstub".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Client c = new Client(s);
                synchronized (this) {
                    clients.add(c);
                }
                Thread t = new Thread(c, "pbx-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Splits on commas outside double quotes and removes the quotes. */
    public static String[] split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        out.add(sb.toString());
        return out.toArray(new String[0]);
    }

    static String q(String s) {
        return "\"" + (s == null ? "" : s) + "\"";
    }

    static String hex(int loc) {
        return String.format("%08x", loc);
    }

    class Client implements Runnable {
        final Socket socket;
        OutputStream out;
        User user;
        boolean binary;
        boolean quiet;
        boolean watching;   // BLFSTART received
        Leg current;

        Client(Socket socket) {
            this.socket = socket;
        }

        String who() {
            return user == null ? "?" : user.extension;
        }

        void send(String line) {
            System.out.println("pbx -> " + who() + ": " + line);
            byte[] text = (line + "\n").getBytes(StandardCharsets.UTF_8);
            if (binary) {
                frame(0, text, text.length);
            } else {
                write(text);
            }
        }

        void frame(int type, byte[] payload, int length) {
            byte[] buf = new byte[4 + length];
            buf[0] = 3;
            buf[1] = (byte) type;
            buf[2] = (byte) (length >> 8);
            buf[3] = (byte) length;
            System.arraycopy(payload, 0, buf, 4, length);
            write(buf);
        }

        synchronized void write(byte[] data) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException | NullPointerException e) {
                drop();
            }
        }

        void drop() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                out = s.getOutputStream();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                boolean binaryIn = false;
                int ch;
                while (!binaryIn && (ch = in.read()) != -1) {
                    if (ch != '\n') {
                        line.write(ch);
                        continue;
                    }
                    String text = line.toString(StandardCharsets.UTF_8).trim();
                    line.reset();
                    binaryIn = text.equals("BINARY");
                    command(this, text);
                }
                byte[] header = new byte[4];
                while (binaryIn && in.readNBytes(header, 0, 4) == 4 && header[0] == 3) {
                    int length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
                    byte[] payload = in.readNBytes(length);
                    if (payload.length < length) {
                        break;
                    }
                    if (header[1] == 0) {
                        command(this, new String(payload, StandardCharsets.UTF_8).trim());
                    } else {
                        audio(this, header[1], payload);
                    }
                }
            } catch (IOException ignored) {
            }
            disconnected(this);
        }
    }

    // ---- commands ----

    synchronized void command(Client c, String line) {
        System.out.println("pbx <- " + c.who() + ": " + (line.startsWith("LOGIN,") ? "LOGIN,..." : line));
        String[] f = split(line);
        String cmd = f[0];
        if (c.user == null && !cmd.equals("LOGIN")) {
            return;
        }
        switch (cmd) {
            case "LOGIN": {
                logins++;
                User u = users.get(f[1]);
                if (u == null || !u.password.equals(f.length > 2 ? f[2] : null)) {
                    c.send("NOT LOGGED IN");
                    c.drop();
                    return;
                }
                c.user = u;
                c.send("LOGGED IN AS," + q(u.extension) + "," + q(u.name) + ",,,,,,," + companyGuid);
                break;
            }
            case "BINARY":
                c.send("BINARY," + features);
                c.binary = true;
                break;
            case "QUIET":
                c.quiet = !f[1].equals("0");
                break;
            case "KEEPALIVE":
                c.send("KEEPALIVEOK");
                break;
            case "SPEEDDIALSTART":
                c.send("SPEEDDIALBEGIN");
                int i = 0;
                for (String[] sd : c.user.speedDials) {
                    c.send("SPEEDDIAL," + q(sd[0]) + "," + (i++) + "," + q(sd[1]) + "," + q(sd[2]) + ",,"
                            + slotState(sd[1], c.user) + "," + sd[3]);
                }
                c.send("SPEEDDIALEND");
                for (Map.Entry<String, String> e : c.user.settings.entrySet()) {
                    c.send("GET,User," + e.getKey() + "," + e.getValue());
                }
                sendMessages(c);
                break;
            case "BLFSTART":
                c.watching = true;
                for (String number : watched(c.user)) {
                    blf(c, number);
                }
                for (String[] sd : c.user.speedDials) {
                    if (sd[1].startsWith("slot")) {
                        blfSlot(c, slotNumber(sd[1], c.user));
                    }
                }
                c.send("BLFEND");
                break;
            case "CONTACTSEARCH": {
                String filter = f[1].toLowerCase(Locale.ROOT);
                c.send("CONTACTSEARCHBEGIN");
                for (String[] d : directory) {
                    if (d[1].toLowerCase(Locale.ROOT).contains(filter) || d[0].startsWith(filter)) {
                        c.send("CONTACT," + contactFields(d));
                    }
                }
                c.send("CONTACTSEARCHEND");
                break;
            }
            case "NAMELOOKUP":
                for (String[] d : directory) {
                    if (f[1].equals(d[0]) || f[1].equals(d[2]) || f[1].equals(d[3]) || f[1].equals(d[4]) || f[1].equals(d[5])) {
                        c.send("CONTACTSPECIFIC," + contactFields(d));
                        break;
                    }
                }
                break;
            case "SET":
                if (f.length > 3) {
                    c.user.settings.put(f[2], f[3]);
                    for (Client other : clients) {
                        if (other.user == c.user) {
                            other.send("GET," + f[1] + "," + f[2] + "," + f[3]);
                        }
                    }
                }
                break;
            case "MESSAGEDELETE":
                c.user.messages.removeIf(m -> m[9].equals(f[1]));
                break;
            case "NEWCALL":
                newCall(c, f);
                break;
            case "CURRENTCALL": {
                Leg leg = find(c, f[2]);
                c.current = leg != null && leg.client == c ? leg : null;
                break;
            }
            case "DIAL":
                dial(c, find(c, f[2]), f[3], f[4], f[5]);
                break;
            case "ALERTING": {
                Leg leg = find(c, f[2]);
                if (leg != null && leg.peer != null) {
                    leg.state = "ringing";
                    leg.peer.client.send("inALERTING," + hex(leg.peer.loc) + "," + leg.peer.rem);
                    blfAll(c.user.extension);
                }
                break;
            }
            case "CONNECT": {
                Leg leg = find(c, f[2]);
                if (leg != null && leg.peer != null) {
                    connect(leg, leg.peer);
                }
                break;
            }
            case "RELEASE": {
                Leg leg = find(c, f[2]);
                if (leg != null) {
                    int reason = f.length > 3 && !f[3].isEmpty() ? Integer.parseInt(f[3]) : 16;
                    release(leg, reason);
                }
                break;
            }
            case "DIALDIGITS": {
                Leg leg = find(c, f[2]);
                if (leg != null && leg.peer != null) {
                    leg.peer.client.send("DIALDIGITS," + hex(leg.peer.loc) + "," + leg.peer.rem + "," + q(f[3]));
                }
                break;
            }
            case "PARK": {
                Leg leg = find(c, f[2]);
                int slot = Integer.parseInt(f[5]);
                if (leg != null && leg.peer != null && !parked.containsKey(slot)) {
                    Leg far = leg.peer;
                    far.peer = null;
                    leg.peer = null;
                    parked.put(slot, far);
                    remove(leg, 16);
                    slotChanged(slot);
                }
                break;
            }
            case "PICKUP":
                pickup(c, find(c, f[2]), f[4], Integer.parseInt(f[5]));
                break;
            case "TRANSFER": {
                Leg a = find(c, f[2]);
                Leg b = find(c, f[4]);
                if (a != null && b != null && a.peer != null && b.peer != null) {
                    Leg farA = a.peer;
                    Leg farB = b.peer;
                    a.peer = null;
                    b.peer = null;
                    remove(a, 16);
                    remove(b, 16);
                    farA.peer = farB;
                    farB.peer = farA;
                    connect(farA, farB);
                    farA.client.send("UPDATE ALL INFO," + hex(farA.loc) + "," + farA.rem + ",0," + q(displayName(farB)) + "," + q(displayNumber(farB)));
                    farB.client.send("UPDATE ALL INFO," + hex(farB.loc) + "," + farB.rem + ",0," + q(displayName(farA)) + "," + q(displayNumber(farA)));
                }
                break;
            }
            case "CONFERENCE": {
                Leg leg = find(c, f[2]);
                for (Leg other : legs.values()) {
                    if (leg != null && other != leg && other.client == c && other.peer != null && leg.peer != null) {
                        leg.peer.extra = other.peer;
                        other.peer.extra = leg.peer;
                        leg.extra = other;
                        other.extra = leg;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** A leg of this client, by the client's local reference in hex. */
    Leg find(Client c, String locHex) {
        for (Leg leg : legs.values()) {
            if (leg.client == c && hex(leg.loc).equalsIgnoreCase(locHex)) {
                return leg;
            }
        }
        return null;
    }

    void newCall(Client c, String[] f) {
        if (f[1].isEmpty()) {
            // the client starts a call: NEWCALL,,<loc>
            Leg leg = new Leg();
            leg.client = c;
            leg.loc = Integer.parseInt(f[2], 16);
            leg.rem = hex(++nextRem);
            legs.put(leg.rem, leg);
            c.send("NEWCALL," + hex(leg.loc) + "," + leg.rem);
            return;
        }
        // the client acknowledges an incoming call: NEWCALL,<rem>,<loc>
        Leg leg = legs.get(f[1]);
        if (leg == null || leg.client != c) {
            return;
        }
        leg.loc = Integer.parseInt(f[2], 16);
        if (leg.peer == null) {
            remove(leg, 16);
            return;
        }
        // a callee whose "autoAnswer" setting is 3 answers without ringing
        String autoanswer = c.user.settings.getOrDefault("autoAnswer", "0");
        c.send("inSETUP," + hex(leg.loc) + "," + leg.rem + "," + q(leg.callerName) + "," + q(leg.callerNumber) + ","
                + q(c.user.name) + "," + q(c.user.extension) + ",1,0,0,0," + autoanswer);
    }

    void dial(Client c, Leg leg, String name, String number, String extra) {
        if (leg == null || leg.peer != null) {
            return;
        }
        if (number.isEmpty() && !name.isEmpty()) {
            mailbox(c, leg, name, extra);
            return;
        }
        User target = users.get(number);
        if (target == c.user && extra.equals("!CallSelect")) {
            callSelect(c, leg);
            return;
        }
        if (target == null) {
            remove(leg, 1);
            return;
        }
        leg.client.send("inPROCEEDING," + hex(leg.loc) + "," + leg.rem);
        Client callee = null;
        for (Client other : clients) {
            if (other.user == target && other.binary && other != c) {
                callee = other;
            }
        }
        if (callee == null || "1".equals(target.settings.get("doNotDisturb"))) {
            missed(target, c.user);
            remove(leg, callee == null ? 20 : 17);
            return;
        }
        Leg in = new Leg();
        in.client = callee;
        in.rem = hex(++nextRem);
        in.incoming = true;
        in.callerName = c.user.name;
        in.callerNumber = c.user.extension;
        in.peer = leg;
        in.target = target;
        leg.peer = in;
        legs.put(in.rem, in);
        callee.send("NEWCALL,," + in.rem);
        blfAll(c.user.extension);
    }

    void connect(Leg a, Leg b) {
        for (Leg leg : new Leg[]{a, b}) {
            leg.state = "connected";
            leg.target = null;
            leg.client.current = leg;
            leg.client.send("inCONNECT," + hex(leg.loc) + "," + leg.rem);
            blfAll(leg.client.user.extension);
        }
    }

    /** Sends inRELEASE and REMOVECALL for a leg and forgets it. */
    void remove(Leg leg, int reason) {
        if (legs.remove(leg.rem) == null) {
            return;
        }
        if (leg.client.current == leg) {
            leg.client.current = null;
        }
        leg.client.send("inRELEASE," + hex(leg.loc) + "," + leg.rem + "," + reason);
        leg.client.send("REMOVECALL," + hex(leg.loc) + "," + leg.rem);
        blfAll(leg.client.user.extension);
    }

    void release(Leg leg, int reason) {
        Leg peer = leg.peer;
        if (leg.target != null && peer != null) {
            // an incoming call that was not answered: rejected here
            missed(leg.target, peer.client.user);
        }
        if (peer != null && peer.target != null) {
            // the caller gave up before the callee answered
            missed(peer.target, leg.client.user);
        }
        leg.peer = null;
        remove(leg, reason);
        if (peer != null) {
            peer.peer = null;
            remove(peer, reason);
        }
        if (leg.extra != null) {
            leg.extra.extra = null;
        }
        parked.values().remove(leg);
    }

    void pickup(Client c, Leg leg, String number, int slot) {
        if (leg == null) {
            return;
        }
        Leg far = null;
        if (slot != 0) {
            far = parked.remove(slot);
            if (far != null) {
                slotChanged(slot);
            }
        } else {
            for (Leg ringing : legs.values()) {
                if (ringing.target != null && ringing.target.extension.equals(number) && ringing.peer != null) {
                    far = ringing.peer;
                    ringing.peer = null;
                    ringing.target = null;
                    remove(ringing, 26);
                    break;
                }
            }
        }
        if (far == null) {
            remove(leg, 1);
            return;
        }
        far.peer = leg;
        leg.peer = far;
        leg.callerName = displayName(far);
        leg.callerNumber = displayNumber(far);
        // offered to the picker as a call it answers at once (autoanswer 3); its CONNECT joins them
        c.send("inSETUP," + hex(leg.loc) + "," + leg.rem + "," + q(leg.callerName) + "," + q(leg.callerNumber) + ","
                + q(c.user.name) + "," + q(c.user.extension) + ",1,0,0,0,3");
    }

    /** !CallSelect: this login takes over the call up on the user's other login. */
    void callSelect(Client c, Leg leg) {
        for (Leg other : new ArrayList<>(legs.values())) {
            if (other.client != c && other.client.user == c.user && other.peer != null && other.state.equals("connected")) {
                Leg far = other.peer;
                other.peer = null;
                remove(other, 26);
                far.peer = leg;
                leg.peer = far;
                connect(leg, far);
                return;
            }
        }
        remove(leg, 1);
    }

    /** Calls to a mailbox by name: !CollectMsg-id plays (marks it Old), !DeleteMsg-id deletes. */
    void mailbox(Client c, Leg leg, String name, String extra) {
        String id = extra.contains("-") ? extra.substring(extra.indexOf('-') + 1) : "";
        String[] found = null;
        for (String[] m : c.user.messages) {
            if (m[8].equals(name) && m[2].equals(id)) {
                found = m;
            }
        }
        if (found == null) {
            remove(leg, 1);
            return;
        }
        if (extra.startsWith("!CollectMsg")) {
            found[3] = "Old";
            leg.client.send("inPROCEEDING," + hex(leg.loc) + "," + leg.rem);
            leg.state = "connected";
            c.current = leg;
            leg.client.send("inCONNECT," + hex(leg.loc) + "," + leg.rem);
        } else if (extra.startsWith("!DeleteMsg")) {
            c.user.messages.remove(found);
            remove(leg, 16);
        }
        messagesChanged(c.user);
    }

    void missed(User target, User from) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
        target.messages.add(0, new String[]{from.name, from.extension, "", "New", "0", "voice", now, now, "", UUID.randomUUID().toString()});
        messagesChanged(target);
    }

    void messagesChanged(User u) {
        for (Client c : clients) {
            if (c.user == u && c.binary) {
                sendMessages(c);
            }
        }
    }

    void sendMessages(Client c) {
        c.send("MESSAGELISTBEGIN");
        for (String[] m : c.user.messages) {
            StringBuilder sb = new StringBuilder("MESSAGE");
            for (String field : m) {
                sb.append(',').append(q(field));
            }
            c.send(sb.toString());
        }
        c.send("MESSAGELISTEND");
    }

    static String contactFields(String[] d) {
        StringBuilder sb = new StringBuilder();
        for (String field : d) {
            sb.append(sb.length() == 0 ? "" : ",").append(q(field));
        }
        return sb.toString();
    }

    String displayName(Leg leg) {
        return leg.client.user.name;
    }

    String displayNumber(Leg leg) {
        return leg.client.user.extension;
    }

    void audio(Client c, int type, byte[] payload) {
        Leg leg = c.current;
        synchronized (this) {
            if (leg == null || leg.peer == null || !leg.state.equals("connected")) {
                return;
            }
            Leg far = leg.peer;
            // in a conference: the other far end, or both legs of the client that joined it
            Leg[] targets = {far, far.extra, leg.extra};
            for (Leg t : targets) {
                if (t != null && t.client != c && t.client.current == t && t.state.equals("connected")) {
                    t.client.frame(type, payload, payload.length);
                }
            }
        }
    }

    synchronized void disconnected(Client c) {
        System.out.println("pbx: " + c.who() + " disconnected");
        clients.remove(c);
        parked.values().removeIf(leg -> leg.client == c);
        for (Leg leg : new ArrayList<>(legs.values())) {
            if (leg.client == c) {
                legs.remove(leg.rem);
                Leg peer = leg.peer;
                if (peer != null) {
                    peer.peer = null;
                    remove(peer, 41);
                }
            }
        }
        if (c.user != null) {
            blfAll(c.user.extension);
        }
    }

    // ---- BLF ----

    List<String> watched(User u) {
        List<String> numbers = new ArrayList<>();
        numbers.add(u.extension);
        for (String[] sd : u.speedDials) {
            if (users.containsKey(sd[1]) && !numbers.contains(sd[1])) {
                numbers.add(sd[1]);
            }
        }
        return numbers;
    }

    /** BLFITEM bz (busy) and rg (ringing) for one extension, with the ringing caller's name. */
    void blf(Client c, String number) {
        boolean busy = false;
        String ringingFrom = "";
        boolean ringing = false;
        for (Leg leg : legs.values()) {
            if (leg.client.user.extension.equals(number) && leg.target == null) {
                busy = true;
            }
            if (leg.target != null && leg.target.extension.equals(number)) {
                ringing = true;
                ringingFrom = leg.callerName;
            }
        }
        User u = users.get(number);
        c.send("BLFITEM,\"bz\"," + q(u.name) + ",\"\"," + q(number) + ",," + (busy ? 1 : 0) + ",0");
        // the client marks an rg item ringing (pickup possible) when its nopickup field is 0
        c.send("BLFITEM,\"rg\"," + q(u.name) + "," + q(ringingFrom) + "," + q(number) + ",," + (ringing ? 1 : 0) + "," + (ringing ? 0 : 1));
    }

    void blfAll(String number) {
        for (Client c : clients) {
            if (c.watching && !c.quiet && c.binary && watched(c.user).contains(number)) {
                blf(c, number);
            }
        }
    }

    int slotNumber(String slotName, User u) {
        int slot = Integer.parseInt(slotName.substring(4));
        int offset = Integer.parseInt(u.settings.getOrDefault("parkOffset", "0"));
        return slot >= offset ? slot + Integer.parseInt(u.settings.getOrDefault("parkBase", "0")) : slot;
    }

    int slotState(String number, User u) {
        return number.startsWith("slot") && parked.containsKey(slotNumber(number, u)) ? 1 : 0;
    }

    void blfSlot(Client c, int slot) {
        Leg far = parked.get(slot);
        String number = far == null ? "" : displayNumber(far);
        String name = far == null ? "" : displayName(far);
        c.send("BLFITEM,\"ps\"," + q(companyGuid + "-" + slot) + "," + q(name) + "," + q(number) + ",," + (far == null ? 0 : 1) + ",0");
    }

    void slotChanged(int slot) {
        for (Client c : clients) {
            if (!c.watching || c.quiet || !c.binary) {
                continue;
            }
            for (String[] sd : c.user.speedDials) {
                if (sd[1].startsWith("slot") && slotNumber(sd[1], c.user) == slot) {
                    blfSlot(c, slot);
                    break;
                }
            }
        }
    }
}
