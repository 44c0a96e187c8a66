/*
 * STAND-IN (test helper, not part of the app). HomeServer stands in for the three things the app talks to:
 *  1. the home-control web service (the app's AppConfig.serverHost, set to "localhost"): http on 127.0.0.1:80 and
 *     https on 127.0.0.1:443 - login, icon styles, icons and previews, the XML documents of the home,
 *     set_iphone.php actions, photos, live camera moves and the sensor chart page;
 *  2. the control box on the local network, at 127.0.0.2: UDP 49999 (discovery, command 8; command frames, 11),
 *     http 127.0.0.2:80/sensors.xml, and the box camera's MJPEG live stream on port_lan and port_wan;
 *  3. an "other" IP camera on 127.0.0.1:8090: MJPEG behind basic auth and the PTZ / function command paths;
 *     the same over TLS on a free port of 127.0.0.1 and 127.0.0.2 (otherCameraTlsPort()).
 * JDK only, loopback only. One account and one home are read from stubs/server/home.xml at start; every document
 * is rendered from that state and every action changes it. Tests: HomeServer s = HomeServer.start(); ... s.stop();
 */
package com.evredex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class HomeServer {
    public static final String HOST = "127.0.0.1", BOX = "127.0.0.2";
    public static final int HTTP_PORT = 80, HTTPS_PORT = 443, BOX_UDP_PORT = 49999, BOX_HTTP_PORT = 80;
    /** Frames sent per MJPEG connection and the pause between them: a stream ends by itself (~1 min). */
    public static volatile int maxFrames = Integer.getInteger("stub.maxFrames", 600), frameMillis = 100;

    static final Set<String> SENSORS = Set.of("temperature", "wind", "rain", "light", "power");
    static final String XML = "text/xml; charset=utf-8", TEXT = "text/plain; charset=utf-8", HTML = "text/html; charset=utf-8";
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    /** Event type of the two-letter codes, as EventStateHandler maps them (the others are letter codes). */
    static final Map<Integer, String> PREFIX = Map.ofEntries(Map.entry(1, "XS"), Map.entry(2, "VS"), Map.entry(5, "TS"),
            Map.entry(6, "CS"), Map.entry(7, "OS"), Map.entry(8, "VR"), Map.entry(10, "WS"), Map.entry(11, "DS"),
            Map.entry(12, "DR"), Map.entry(13, "DX"), Map.entry(15, "TT"), Map.entry(16, "TC"));

    record Reply(int code, String type, byte[] body) {}
    static final class Cam { final Map<String, String> attrs; final List<Photo> photos = new ArrayList<>(); Cam(Map<String, String> attrs) { this.attrs = attrs; } }
    static final class Photo { int time, motion, album; String video; }

    // ---- the account and the home (from home.xml; guarded by this) ----
    private String login, password, deviceId, token, pushToken, androidId, ipLan, ipWan;
    private int portLan, portWan, iconStyles;
    private final List<Map<String, String>> items = new ArrayList<>();   // <e>, <m>, <thermostat1> in file order
    private final Map<String, Integer> levels = new LinkedHashMap<>();    // module code -> level 0..100
    private final Map<String, long[]> events = new LinkedHashMap<>();     // event code -> {gmt, v1, v2}
    private final TreeMap<Integer, Integer> vars = new TreeMap<>();
    private final TreeMap<Integer, Long> cals = new TreeMap<>();
    private final List<Cam> cams = new ArrayList<>();
    private final Map<String, String> other = new LinkedHashMap<>(), otherFields = new LinkedHashMap<>();
    private final Map<Integer, Integer> macroRuns = new TreeMap<>();
    private int upnpCloses, otherTlsPort;
    private long lastGmt;

    // ---- what the app asked (for tests) ----
    private final List<String> actions = new CopyOnWriteArrayList<>(), frames = new CopyOnWriteArrayList<>(),
            moves = new CopyOnWriteArrayList<>(), camCommands = new CopyOnWriteArrayList<>(), liveRequests = new CopyOnWriteArrayList<>();

    // ---- sockets and threads ----
    private volatile boolean running = true;
    private final List<HttpServer> httpServers = new ArrayList<>();
    private final List<ServerSocket> camServers = new ArrayList<>();
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final List<Thread> threads = new ArrayList<>();
    private DatagramChannel udp;
    private Selector udpSelector;
    private final ExecutorService httpPool = Executors.newFixedThreadPool(8, daemon("stub-http"));
    private final ExecutorService camPool = new ThreadPoolExecutor(0, 16, 10, TimeUnit.SECONDS, new SynchronousQueue<>(), daemon("stub-cam"));

    private HomeServer() {}

    public static HomeServer start() throws IOException { return start(defaultHome()); }

    public static HomeServer start(Path homeXml) throws IOException {
        HomeServer s = new HomeServer();
        String ks = System.getProperty("test.keystore");
        FutureTask<SSLContext> tls = ks == null ? null : new FutureTask<>(() -> tls(ks));   // slow on a cold JVM: in parallel
        if (tls != null) { Thread t = new Thread(tls, "stub-tls-init"); t.setDaemon(true); t.start(); }
        try {
            s.load(homeXml);
            s.open(tls);
            return s;
        } catch (Exception e) {
            s.stop();
            Throwable c = e instanceof ExecutionException ? e.getCause() : e;
            throw c instanceof IOException io ? io : new IOException("stub server: " + c, c);
        }
    }

    /** -Dstub.home, else stubs/server/home.xml from the working directory or from the build output's project. */
    static Path defaultHome() {
        String p = System.getProperty("stub.home");
        if (p != null) return Paths.get(p);
        Path here = Paths.get("stubs/server/home.xml");
        if (Files.exists(here)) return here;
        try {   // target/test-classes -> project dir
            Path cls = Paths.get(HomeServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path d = cls; d != null; d = d.getParent())
                if (Files.exists(d.resolve("stubs/server/home.xml"))) return d.resolve("stubs/server/home.xml");
        } catch (Exception ignored) { }
        return here;
    }

    public static void main(String[] args) throws Exception {
        HomeServer s = args.length > 0 ? start(Paths.get(args[0])) : start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stub home server up: http://" + HOST + ":" + HTTP_PORT + ", https://" + HOST + ":" + HTTPS_PORT
                + ", box " + BOX + " (udp " + BOX_UDP_PORT + ", http " + BOX_HTTP_PORT + ", live " + s.portLan + "/" + s.portWan
                + "), other camera " + s.otherCameraUrl() + "; account " + s.login + "/" + s.password);
        Thread.sleep(Long.MAX_VALUE);
    }

    // ------------------------------------------------------------------ loading

    private void load(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        long now = System.currentTimeMillis() / 1000;
        lastGmt = now;
        for (Element el : children(root)) {
            Map<String, String> a = attrs(el);
            switch (el.getTagName()) {
                case "account" -> { login = a.get("login"); password = a.get("password"); deviceId = a.get("device"); token = a.get("token"); }
                case "box" -> { ipLan = a.get("ip_lan"); ipWan = a.get("ip_wan"); portLan = num(a, "port_lan"); portWan = num(a, "port_wan"); iconStyles = num(a, "icon_styles"); }
                case "e", "m", "thermostat1" -> { a.put("#", el.getTagName()); items.add(a); loadItem(a, now); }
                case "var" -> vars.put(num(a, "num"), num(a, "val"));
                case "cal" -> cals.put(num(a, "num"), Long.decode(a.get("val")));
                case "camera" -> {
                    Cam c = new Cam(a);
                    for (Element pe : children(el)) {
                        Photo p = new Photo();
                        p.time = (int) time(pe.getAttribute("time"), now);
                        p.motion = Integer.parseInt(pe.getAttribute("motion"));
                        p.album = Integer.parseInt(pe.getAttribute("album"));
                        p.video = pe.hasAttribute("video") ? pe.getAttribute("video") : null;
                        c.photos.add(p);
                    }
                    cams.add(c);
                }
                case "other_camera" -> { other.putAll(a); for (Element c : children(el)) otherFields.put(c.getTagName(), c.getTextContent().trim()); }
                default -> throw new IllegalArgumentException("home.xml: unknown element " + el.getTagName());
            }
        }
        for (long[] e : events.values()) lastGmt = Math.max(lastGmt, e[0]);
        recomputeThermostats();
    }

    private void loadItem(Map<String, String> a, long now) {
        String t = a.getOrDefault("t", "");
        if (t.startsWith("receiver")) levels.put(a.get("c"), num(a, "level"));
        else if (t.equals("COMMANDE2")) {
            events.put(a.get("c1"), new long[] {time(a.get("gmt1"), now), 0, 0});
            events.put(a.get("c2"), new long[] {time(a.get("gmt2"), now), 0, 0});
        } else if (t.equals("transmitter") || SENSORS.contains(t))
            events.put(a.get("c"), new long[] {time(a.get("gmt"), now), num(a, "v1"), num(a, "v2")});
    }

    /** "0" or absent: never; negative: seconds before start; positive: epoch seconds. */
    static long time(String v, long now) {
        long t = v == null || v.isEmpty() ? 0 : Long.parseLong(v);
        return t < 0 ? now + t : t;
    }

    // ------------------------------------------------------------------ sockets

    private void open(FutureTask<SSLContext> tls) throws Exception {
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.createContext("/", x -> serve(x, false));
        startHttp(http);
        HttpServer boxHttp = HttpServer.create(new InetSocketAddress(BOX, BOX_HTTP_PORT), 50);
        boxHttp.createContext("/", x -> serve(x, true));
        startHttp(boxHttp);

        udp = DatagramChannel.open().bind(new InetSocketAddress(BOX, BOX_UDP_PORT));
        udp.configureBlocking(false);
        udpSelector = Selector.open();
        udp.register(udpSelector, SelectionKey.OP_READ);
        thread("stub-box-udp", () -> {
            while (running) {
                try { udpSelector.select(); udpSelector.selectedKeys().clear(); applyFrames(); }
                catch (IOException | ClosedSelectorException e) { break; }
            }
        });
        listen(new ServerSocket(portLan, 50, InetAddress.getByName(BOX)), false);
        if (portWan != portLan) listen(new ServerSocket(portWan, 50, InetAddress.getByName(BOX)), false);
        listen(new ServerSocket(num(other, "port"), 50, InetAddress.getByName(HOST)), true);
        if (tls != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls.get()));
            https.createContext("/", x -> serve(x, false));
            startHttp(https);
            ServerSocket otherTls = tls.get().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(HOST));
            otherTlsPort = otherTls.getLocalPort();   // the other camera over TLS, on this port of HOST and of BOX
            listen(otherTls, true);
            listen(tls.get().getServerSocketFactory().createServerSocket(otherTlsPort, 50, InetAddress.getByName(BOX)), true);
        } else System.err.println("HomeServer: no -Dtest.keystore, https on " + HTTPS_PORT + " is off");
    }

    private void startHttp(HttpServer s) { s.setExecutor(httpPool); s.start(); httpServers.add(s); }

    /** TLS from the PKCS12 keystore (password changeit) with the JDK's own provider (the tests run with Conscrypt off). */
    private static SSLContext tls(String keystore) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public void stop() {
        running = false;
        for (HttpServer s : httpServers) s.stop(0);
        if (udpSelector != null) closeQuietly(udpSelector);
        if (udp != null) closeQuietly(udp);
        for (ServerSocket s : camServers) closeQuietly(s);
        for (Socket s : openSockets) closeQuietly(s);
        httpPool.shutdownNow();
        camPool.shutdownNow();
        for (Thread t : threads) { try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
    }

    private void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        threads.add(t);
    }

    private static ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    private static void closeQuietly(Closeable c) { try { c.close(); } catch (IOException ignored) { } }

    // ------------------------------------------------------------------ web service (127.0.0.1:80/443) and box http

    private void serve(HttpExchange x, boolean box) throws IOException {
        Reply r;
        try {
            URI u = x.getRequestURI();
            if (box) applyFrames();   // a frame sent just before this read is applied first, as on the box itself
            r = box ? ("/sensors.xml".equals(u.getPath()) ? xml(sensorsXml()) : notFound()) : route(u.getPath(), query(u.getRawQuery()));
        } catch (RuntimeException e) {
            r = new Reply(400, TEXT, bytes("ERROR " + e));
        }
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.getResponseHeaders().set("Content-Type", r.type());
        x.sendResponseHeaders(r.code(), head || r.body().length == 0 ? -1 : r.body().length);
        if (!head && r.body().length > 0) x.getResponseBody().write(r.body());
        x.close();
    }

    private Reply route(String path, Map<String, String> q) {
        if (path.equals(missing)) return notFound();
        switch (path) {
            case "/m/get_iphone.php": return loginReply(q);
            case "/m/style_iphone_icon_number.php": return text(String.valueOf(iconStyles));
            case "/m/get_xml.php": return authed(q) ? xml(modulesXml()) : denied();
            case "/m/get_xml_photo.php": return authed(q) ? xml(photosXml()) : denied();
            case "/m/get_xml_other_photo.php": return authed(q) ? xml(otherXml()) : denied();
            case "/m/get_xml_sensors.php": return authed(q) ? xml(sensorsXml()) : denied();
            case "/m/set_iphone.php": return setAction(q);
            case "/m/cameraGet.php": return photoImage(q, 640, 480);
            case "/evredex/zhandler/cameraGet.php": return photoImage(q, 160, 120);
            case "/m/liveMoveCamera.php":
                if (!deviceId.equals(q.get("device"))) return denied();
                moves.add(q.getOrDefault("position", ""));
                return text("OK");
            case "/m/histogram/sensor_svg.php": return chart(q);
            default: break;
        }
        Matcher m;
        if ((m = Pattern.compile("/videoClient/(.+)\\.jpg").matcher(path)).matches()) return videoImage(m.group(1));
        if ((m = Pattern.compile("/evredex/zodiaWeb/icon(\\d+)/(120pix|240pix)(_gray)?/([^/]+)").matcher(path)).matches()) {
            int style = Integer.parseInt(m.group(1));
            if (style < 1 || style > Math.max(1, iconStyles)) return notFound();
            return new Reply(200, "image/png", icon(style, m.group(3) != null, m.group(2).startsWith("240") ? 240 : 120, m.group(4)));
        }
        if ((m = Pattern.compile("/evredex/zodiaWeb/iconStylePreview/(iphone1|ipad1|ipad2)/(\\d+)\\.png").matcher(path)).matches()) {
            int style = Integer.parseInt(m.group(2));
            if (style < 1 || style > iconStyles) return notFound();
            int size = switch (m.group(1)) { case "iphone1" -> 150; case "ipad1" -> 250; default -> 500; };
            return new Reply(200, "image/png", preview(style, size));
        }
        if (path.matches("/evredex/zodiaWeb/icon\\d+/navigation/\\.nomedia")) return new Reply(200, "application/octet-stream", new byte[0]);
        return notFound();
    }

    private synchronized Reply loginReply(Map<String, String> q) {
        if (!login.equals(q.get("login")) || !password.equals(q.get("password"))) return text("");
        if (q.containsKey("androidDevice")) { pushToken = q.get("androidDevice"); androidId = q.get("androidId"); }
        return text(deviceId + ":" + token);
    }

    private boolean authed(Map<String, String> q) { return token.equals(q.get("token")) && deviceId.equals(q.get("device")); }

    // ---- documents, always rendered from the state; compact (ModuleHandler keeps all character data as labels)

    private synchronized String modulesXml() {
        StringBuilder b = new StringBuilder("<home>");
        for (Map<String, String> it : items) {
            switch (it.get("#")) {
                case "e" -> attrs(b.append("<e"), it, "t", "c", "c1", "c2", "i", "p", "m2", "o1", "o2", "o3", "f").append('>').append(esc(it.get("label"))).append("</e>");
                case "m" -> attrs(b.append("<m"), it, "id", "icon", "f").append('>').append(esc(it.get("label"))).append("</m>");
                default -> attrs(b.append("<thermostat1"), it, "data").append("/>");
            }
        }
        return b.append("</home>").toString();
    }

    private synchronized String photosXml() {
        StringBuilder b = new StringBuilder("<cameras ip_lan=\"" + esc(ipLan) + "\" ip_wan=\"" + esc(ipWan) + "\" port_lan=\"" + portLan + "\" port_wan=\"" + portWan + "\">");
        for (Cam c : cams) {
            attrs(b.append("<camera"), c.attrs, "num", "camip", "cameraId", "cameraId2", "sensitivity", "upnp", "model").append('>');
            for (Photo p : c.photos)
                b.append("<photo time=\"").append(p.time).append("\" motion=\"").append(p.motion).append("\" album=\"").append(p.album)
                        .append(p.video == null ? "" : "\" video=\"" + esc(p.video)).append("\"/>");
            b.append("</camera>");
        }
        return b.append("</cameras>").toString();
    }

    private synchronized String otherXml() {
        StringBuilder b = new StringBuilder("<other_cameras><other_camera><label>").append(esc(other.get("label"))).append("</label><url>")
                .append(esc(otherCameraUrl())).append("</url>");
        otherFields.forEach((k, v) -> b.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'));
        return b.append("</other_camera></other_cameras>").toString();
    }

    /** Five banks of 64 hex digits (module states, Z-wave states, present, error, low battery), events, var and cal. */
    private synchronized String sensorsXml() {
        int[][] banks = new int[5][32];   // per letter A..P: byte for numbers 1..8, byte for 9..16
        for (Map<String, String> it : items) {
            String t = it.getOrDefault("t", ""), code = it.get("c");
            if (code == null) continue;
            if (t.startsWith("receiver") && levels.getOrDefault(code, 0) > 0) setBit(banks["6".equals(it.get("p")) ? 1 : 0], code);
            String letterNumber = code.replaceFirst("^P?Z(?=[A-P]\\d)", "");
            if ("1".equals(it.get("present"))) setBit(banks[2], letterNumber);
            if ("1".equals(it.get("error"))) setBit(banks[3], letterNumber);
            if ("1".equals(it.get("lowbatt"))) setBit(banks[4], letterNumber);
        }
        StringBuilder b = new StringBuilder("<sensors>");
        for (int k = 0; k < 5; k++) {
            b.append("<bank").append(k).append('>');
            for (int v : banks[k]) b.append(String.format("%02X", v));
            b.append("</bank").append(k).append('>');
        }
        b.append("<evs>");
        events.forEach((code, e) -> {
            String[] ev = evOf(code);
            if (ev != null) b.append("<ev type=\"").append(ev[0]).append("\" id=\"").append(ev[1]).append("\" gmt=\"").append(e[0])
                    .append("\" v1=\"").append(e[1]).append("\" v2=\"").append(e[2]).append("\"/>");
        });
        b.append("</evs><vars>");
        vars.forEach((n, v) -> b.append("<var num=\"").append(n).append("\" val=\"").append(v).append("\"/>"));
        b.append("</vars><cals>");
        cals.forEach((n, v) -> b.append("<cal num=\"").append(n).append("\" val=\"0x").append(String.format("%08X", v)).append("\"/>"));
        return b.append("</cals></sensors>").toString();
    }

    static void setBit(int[] bank, String letterNumber) {
        Matcher m = Pattern.compile("([A-P])(\\d+)").matcher(letterNumber);
        if (!m.matches()) return;
        int n = Integer.parseInt(m.group(2));
        if (n < 1 || n > 16) return;
        bank[(m.group(1).charAt(0) - 'A') * 2 + (n > 8 ? 1 : 0)] |= 1 << (n - (n > 8 ? 9 : 1));
    }

    /** Event code -> {type, id} of its <ev>, the inverse of EventStateHandler's mapping. */
    static String[] evOf(String code) {
        Matcher m = Pattern.compile("(PZ|Z)?([A-P])(\\d+)(_OFF)?").matcher(code);
        if (m.matches() && !("PZ".equals(m.group(1)) && m.group(4) != null)) {
            int type = m.group(1) == null ? (m.group(4) == null ? 4 : 9) : m.group(1).equals("PZ") ? 18 : (m.group(4) == null ? 19 : 20);
            return new String[] {String.valueOf(type), String.valueOf((m.group(2).charAt(0) - 'A') * 16 + Integer.parseInt(m.group(3)) - 1)};
        }
        for (Map.Entry<Integer, String> p : PREFIX.entrySet())
            if (code.startsWith(p.getValue()) && code.substring(2).matches("\\d+")) return new String[] {String.valueOf(p.getKey()), code.substring(2)};
        return null;
    }

    /** {type, id} of a frame or <ev> -> event code, as EventStateHandler builds it. */
    static String codeOf(int type, long id) {
        if (PREFIX.containsKey(type)) return PREFIX.get(type) + id;
        String letterNumber = (char) ('A' + (id >> 4)) + String.valueOf(id % 16 + 1);
        return switch (type) { case 4 -> letterNumber; case 9 -> letterNumber + "_OFF"; case 18 -> "PZ" + letterNumber; case 19 -> "Z" + letterNumber; case 20 -> "Z" + letterNumber + "_OFF"; default -> null; };
    }

    // ---- actions (set_iphone.php and the box's command frames change the same state)

    private synchronized Reply setAction(Map<String, String> q) {
        if (!authed(q)) return denied();
        StringBuilder rec = new StringBuilder();
        q.forEach((k, v) -> { if (!Set.of("token", "device", "time").contains(k)) rec.append(rec.length() > 0 ? "&" : "").append(k).append('=').append(v); });
        actions.add(rec.toString());
        boolean ok = switch (q.getOrDefault("action", "")) {
            case "comfort" -> switch (q.getOrDefault("actionComfort", "")) {
                case "module" -> "telecommand".equals(q.get("actionType")) ? touch(q.get("idModule")) : module(q.get("idModule"), lng(q, "actionModule"));
                case "macro" -> macro((int) lng(q, "idMacro"));
                default -> false;
            };
            case "alert" -> clear(q.get("idAlert"));
            case "thermostat" -> thermostat((int) lng(q, "type_thermostat"), (int) lng(q, "id_thermostat"), lng(q, "val_thermostat"));
            case "photo" -> photoAction(q);
            default -> false;
        };
        return ok ? text("OK") : new Reply(400, TEXT, bytes("ERROR"));
    }

    /** Module flag as CellView builds it: low byte 0 off, 1 on, 2 level (bits 16..23); second byte = protocol (p). */
    private synchronized boolean module(String code, long flag) {
        if (code == null || !levels.containsKey(code)) return false;
        int op = (int) (flag & 0xFF);
        if (op > 2) return false;
        levels.put(code, op == 2 ? (int) Math.min(100, (flag >> 16) & 0xFF) : op * 100);
        return true;
    }

    private synchronized boolean macro(int id) {
        macroRuns.merge(id, 1, Integer::sum);
        boolean known = false;
        for (Map<String, String> it : items) {
            if ("m".equals(it.get("#")) && String.valueOf(id).equals(it.get("id"))) {
                known = true;
                for (String s : it.getOrDefault("set", "").split(",")) {
                    String[] kv = s.trim().split("=");
                    if (kv.length == 2 && levels.containsKey(kv[0])) levels.put(kv[0], Math.min(100, Math.max(0, Integer.parseInt(kv[1]))));
                }
            }
            if ("thermostat1".equals(it.get("#")) && it.get("data").split(":")[11].equals(String.valueOf(id))) known = true;
        }
        recomputeThermostats();
        return known;
    }

    /** A telecommand code fires: its event gets a new, later time (the app compares the two codes' times). */
    private synchronized boolean touch(String code) {
        long[] e = code == null ? null : events.get(code);
        if (e == null) return false;
        e[0] = lastGmt = Math.max(System.currentTimeMillis() / 1000, lastGmt + 1);
        return true;
    }

    private synchronized boolean clear(String code) {
        long[] e = code == null ? null : events.get(code);
        if (e == null) return false;
        e[0] = 0;
        return true;
    }

    /** type 1: var[id] = value (levelTable[id]); type 3: cal[id + 1] = value (timeTable[id]). */
    private synchronized boolean thermostat(int type, int id, long value) {
        if (type == 1 && id >= 0 && id < 32) vars.put(id, (int) value);
        else if (type == 3 && id >= 0 && id < 32) cals.put(id + 1, value & 0xFFFFFFFFL);
        else return false;
        return true;
    }

    /** The thermostat's macro: schedule of today (first of its three cal entries with today's day bit) picks the
     *  day or night target; TT<outputEvent> v2 = 1 (day period) | 2 (output on: temperature below target). */
    private synchronized void recomputeThermostats() {
        Calendar now = Calendar.getInstance();
        int dow = now.get(Calendar.DAY_OF_WEEK), day = dow == Calendar.SUNDAY ? 6 : dow - 2, hour = now.get(Calendar.HOUR_OF_DAY);
        for (Map<String, String> it : items) {
            if (!"thermostat1".equals(it.get("#"))) continue;
            String[] f = it.get("data").split(":");
            int calIndex = Integer.parseInt(f[7]);
            long mask = 0;
            for (int k = calIndex; k <= calIndex + 2; k++) if ((cals.getOrDefault(k, 0L) >> (24 + day) & 1) != 0) { mask = cals.get(k); break; }
            boolean dayPeriod = (mask >> hour & 1) != 0;
            int target = vars.getOrDefault(Integer.parseInt(f[dayPeriod ? 4 : 6]), 0), temp = vars.getOrDefault(Integer.parseInt(f[3]), 0);
            events.put("TT" + f[10], new long[] {System.currentTimeMillis() / 1000, 0, (dayPeriod ? 1 : 0) | (temp < target ? 2 : 0)});
        }
    }

    private synchronized boolean photoAction(Map<String, String> q) {
        switch (q.getOrDefault("actionPhoto", "")) {
            case "upnp_close": upnpCloses++; return true;
            case "delete": case "album":
                for (Cam c : cams) {
                    if (!c.attrs.get("cameraId").equals(q.get("cameraId")) || !c.attrs.get("cameraId2").equals(q.get("cameraId2"))) continue;
                    for (Photo p : c.photos) {
                        if (p.time != lng(q, "timePhoto")) continue;
                        if (q.get("actionPhoto").equals("delete")) c.photos.remove(p);
                        else p.album = lng(q, "albumNew") != 0 ? 1 : 0;
                        return true;
                    }
                }
                return false;
            default: return false;
        }
    }

    // ---- the box: UDP frames on 127.0.0.2:49999

    /** Applies every frame that has come in, in order. */
    private synchronized void applyFrames() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(512);
        SocketAddress from;
        while ((from = udp.receive(buf)) != null) {
            try { frame(Arrays.copyOf(buf.array(), buf.position()), from); } catch (RuntimeException e) { System.err.println("HomeServer frame: " + e); }
            buf.clear();
        }
    }

    private void frame(byte[] d, SocketAddress from) throws IOException {
        if (d.length < 66 || d[0] != 'Z' || d[1] != 'S' || d[2] != 'I' || d[3] != 'G') return;
        int cmd = d[5] & 0xFF;
        long[] v = new long[4];
        for (int i = 0; i < 4; i++) v[i] = ByteBuffer.wrap(d, 50 + 4 * i, 4).getInt();
        frames.add(cmd + " " + v[0] + " " + v[1] + " " + v[2] + " " + v[3]);
        if (cmd == 8) {   // discovery: answer from the box's address with a frame that holds the device id
            byte[] r = new byte[70];
            System.arraycopy("ZSIG".getBytes(StandardCharsets.US_ASCII), 0, r, 0, 4);
            r[5] = 8;
            byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, r, 6, Math.min(id.length, 44));
            udp.send(ByteBuffer.wrap(r), from);
        } else if (cmd == 11) {
            switch ((int) v[0]) {
                case 0 -> { if (v[3] >= 0 && v[3] < 26) module((char) ('A' + v[3]) + String.valueOf(v[2] + 1), v[1]); }  // flag, number-1, letter
                case 1 -> macro((int) v[1]);
                case 4 -> {   // 0: clear an alert, 2: telecommand; code from (id, type) as the app packs it
                    String code = codeOf((int) v[3], v[2]);
                    if (code != null && v[1] == 0) clear(code);
                    else if (code != null && v[1] == 2) touch(code);
                }
                case 5 -> thermostat((int) v[2], (int) v[3], v[1]);   // value, type, index
                default -> { }
            }
        }
    }

    // ---- cameras: raw HTTP (the app reads the box stream straight from the socket, so no chunking)

    private void listen(ServerSocket ss, boolean otherCam) {
        camServers.add(ss);
        thread("stub-cam-" + ss.getLocalPort(), () -> {
            while (running) {
                Socket c;
                try { c = ss.accept(); } catch (IOException e) { break; }
                openSockets.add(c);
                try { camPool.execute(() -> camera(c, otherCam)); } catch (RejectedExecutionException e) { closeQuietly(c); openSockets.remove(c); }
            }
        });
    }

    private void camera(Socket c, boolean otherCam) {
        try (c) {
            c.setSoTimeout(5000);
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            String[] lines = readHead(c.getInputStream()).split("\r\n");
            String[] requestParts = lines[0].split(" ");
            if (requestParts.length < 2) return;
            String target = requestParts[1].replaceFirst("^https?://[^/]*", "").replaceFirst("\\?null$", "");   // readMjpegFrame sends "?null"
            String path = target.replaceFirst("\\?.*", ""), auth = null;
            for (String l : lines) if (l.regionMatches(true, 0, "Authorization:", 0, 14)) auth = l.substring(14).trim();
            if (otherCam) {
                if (!basic(other.get("user"), other.get("pass")).equals(auth)) { respond(out, 401, "Unauthorized", "WWW-Authenticate: Basic realm=\"camera\"\r\n"); return; }
                if (path.equals(other.get("stream").replaceFirst("\\?.*", ""))) { stream(out, other.get("label")); return; }
                for (Map.Entry<String, String> e : otherFields.entrySet())
                    if (e.getKey().startsWith("command") && e.getValue().equals(target)) { camCommands.add(target); respond(out, 200, "OK", ""); return; }
                respond(out, 404, "Not Found", "");
            } else {
                liveRequests.add(c.getLocalPort() + " " + lines[0]);
                Cam cam = cams.isEmpty() ? null : cams.get(0);
                if (cam == null || !path.startsWith("/live")) respond(out, 404, "Not Found", "");
                else if (auth != null && !auth.equals(basic(cam.attrs.get("user"), cam.attrs.get("pass")))) respond(out, 401, "Unauthorized", "");
                else stream(out, cam.attrs.get("label"));
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the app closed the stream, or stop()
        } finally {
            openSockets.remove(c);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n = 0, ch; n < 8192 && (ch = in.read()) >= 0; n++) {
            b.write(ch);
            if (b.size() >= 4 && b.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String basic(String user, String pass) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Non-stream answer; the body repeats the status ("401 Unauthorized", "404 Not Found") that the app looks for. */
    private static void respond(OutputStream out, int code, String reason, String headers) throws IOException {
        byte[] body = bytes("<html><body><h1>" + code + " " + reason + "</h1></body></html>\r\n");
        out.write(bytes("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n" + headers + "\r\n"));
        out.write(body);
        out.flush();
    }

    /** multipart/x-mixed-replace, one JPEG per part with its Content-Length, at most maxFrames parts. */
    private void stream(OutputStream out, String label) throws IOException, InterruptedException {
        out.write(bytes("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"));
        for (int i = 0; i < maxFrames && running; i++) {
            byte[] jpeg = picture(320, 240, label, "LIVE frame " + i, System.currentTimeMillis() / 1000, i);
            out.write(bytes("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n"));
            out.write(jpeg);
            out.write(bytes("\r\n"));
            out.flush();
            Thread.sleep(frameMillis);
        }
    }

    // ---- pictures

    private synchronized Reply photoImage(Map<String, String> q, int w, int h) {
        if (!deviceId.equals(q.get("device"))) return denied();
        for (Cam c : cams)
            if (c.attrs.get("cameraId").equals(q.get("camid")) && c.attrs.get("cameraId2").equals(q.get("camid2")))
                for (Photo p : c.photos)
                    if (String.valueOf(p.time).equals(q.get("time")))
                        return new Reply(200, "image/jpeg", picture(w, h, c.attrs.get("label"), (p.motion == 1 ? "MOTION " : "") + (p.album == 1 ? "* album" : ""), p.time, p.time));
        return notFound();
    }

    private synchronized Reply videoImage(String name) {
        for (Cam c : cams)
            for (Photo p : c.photos)
                if (name.equals(p.video)) return new Reply(200, "image/jpeg", picture(640, 480, c.attrs.get("label"), "video " + name, p.time, p.time));
        return notFound();
    }

    /** A camera picture: label, a detail line and the time, with a marker that moves with n (frame number or time). */
    static byte[] picture(int w, int h, String label, String detail, long seconds, int n) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(40, 70, 110), 0, h, new Color(110, 140, 80)));
        g.fillRect(0, 0, w, h);
        int r = h / 6, s = Math.max(9, h / 14);
        g.setColor(new Color(235, 200, 60));
        g.fillOval(Math.floorMod(n * 9, w - r), h / 2 - r / 2, r, r);
        text(g, label, s / 2, s + 2, s);
        text(g, detail, s / 2, 2 * s + 6, s);
        text(g, CLOCK.format(Instant.ofEpochSecond(seconds)), s / 2, h - s / 2, s);
        g.dispose();
        return encode(img, "jpg");
    }

    /** Icon of style N (its own colour; grey for the _gray folders); badges and the folder overlay get their own shape. */
    static byte[] icon(int style, boolean gray, int size, String name) {
        Color c = gray ? Color.GRAY : styleColor(style);
        BufferedImage img;
        Graphics2D g;
        if (name.startsWith("AndroidNumber")) {
            img = new BufferedImage(size / 2, size / 3, BufferedImage.TYPE_INT_ARGB);
            g = img.createGraphics();
            g.setColor(gray ? Color.GRAY : name.contains("Red") ? new Color(200, 30, 30) : name.contains("Blue") ? new Color(30, 80, 200) : new Color(230, 190, 20));
            g.fillOval(0, 0, size / 2, size / 3);
        } else {
            img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            g = img.createGraphics();
            int arc = size / 5, m = size / 20;
            if (name.startsWith("folderLight")) {            // overlay drawn over the children: a frame only
                g.setColor(new Color(255, 255, 255, 160));
                g.setStroke(new BasicStroke(Math.max(2, size / 40f)));
                g.drawRoundRect(m, m, size - 2 * m, size - 2 * m, arc, arc);
            } else {
                g.setColor(name.startsWith("folderBK") ? c.darker().darker() : c);
                g.fillRoundRect(m, m, size - 2 * m, size - 2 * m, arc, arc);
                if (!name.startsWith("folder")) {
                    String shortName = name.replaceFirst("\\.png$", "").replaceFirst("^(logotype_|logoMacro_|logo)", "");
                    text(g, shortName.substring(0, Math.min(7, shortName.length())), 2 * m, size / 2 + size / 16, size / 6);
                    text(g, String.valueOf(style), size - 5 * m, size - 3 * m, size / 8);
                }
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    static byte[] preview(int style, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        int cell = size / 2;
        for (int i = 0; i < 4; i++) {
            g.setColor(i % 3 == 0 ? styleColor(style) : styleColor(style).darker());
            g.fillRoundRect((i % 2) * cell + cell / 8, (i / 2) * cell + cell / 8, cell * 3 / 4, cell * 3 / 4, cell / 5, cell / 5);
        }
        text(g, "Style " + style, size / 10, size / 2 + size / 30, size / 8);
        g.dispose();
        return encode(img, "png");
    }

    static Color styleColor(int style) { return Color.getHSBColor(((style - 1) * 0.31f + 0.58f) % 1f, 0.65f, 0.85f); }

    /** Text where fonts exist; a machine without fonts still gets the shapes. */
    static void text(Graphics2D g, String s, int x, int y, int size) {
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            g.setColor(Color.BLACK);
            g.drawString(s, x + 1, y + 1);
            g.setColor(Color.WHITE);
            g.drawString(s, x, y);
        } catch (Throwable noFonts) { /* shapes only */ }
    }

    static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, format, out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** The sensor's chart page: an SVG of today's curve around its current value (as the app shows the value). */
    private synchronized Reply chart(Map<String, String> q) {
        if (!deviceId.equals(q.get("device"))) return denied();
        Map<String, String> s = null;
        for (Map<String, String> it : items) if (SENSORS.contains(it.getOrDefault("t", "")) && it.get("c").equals(q.get("id"))) s = it;
        if (s == null) return notFound();
        long[] e = events.get(s.get("c"));
        boolean pz = s.get("c").startsWith("PZ");
        String[] valueUnit = switch (s.get("t")) {
            case "temperature" -> new String[] {String.valueOf(e[1] / 10.0), "\u00b0C"};
            case "wind" -> new String[] {String.valueOf(e[1] / 10.0), "m/s"};
            case "rain" -> new String[] {String.valueOf(e[2] * 2.0), "mm/h"};
            case "light" -> new String[] {String.valueOf((double) e[1]), "UV"};
            default -> new String[] {String.valueOf(e[2] / (pz ? 100.0 : 10.0)), "kW"};
        };
        int w = switch (q.getOrDefault("size", "")) { case "small" -> 300; case "large" -> 900; default -> 510; }, h = w * 4 / 3;
        double v = Double.parseDouble(valueUnit[0]);
        StringBuilder pts = new StringBuilder();
        for (int i = 0; i < 24; i++)
            pts.append(20 + i * (w - 40) / 23).append(',').append((int) (h / 2 - (h / 5.0) * Math.sin(i * Math.PI / 12) * (v == 0 ? 0.2 : 1))).append(' ');
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h + "\"><rect width=\"100%\" height=\"100%\" fill=\"#202830\"/>"
                + "<text x=\"20\" y=\"40\" fill=\"#fff\" font-size=\"24\">" + esc(s.get("label")) + " (" + esc(s.get("t")) + ")</text>"
                + "<text x=\"20\" y=\"80\" fill=\"#fc0\" font-size=\"32\">" + valueUnit[0] + " " + valueUnit[1] + "</text>"
                + "<text x=\"20\" y=\"110\" fill=\"#aaa\" font-size=\"14\">" + CLOCK.format(Instant.ofEpochSecond(e[0])) + "</text>"
                + "<polyline fill=\"none\" stroke=\"#4cf\" stroke-width=\"3\" points=\"" + pts.toString().trim() + "\"/></svg>";
        return new Reply(200, HTML, bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(s.get("label"))
                + "</title></head><body style=\"margin:0;background:#000\">" + svg + "</body></html>"));
    }

    // ---- small helpers

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            q.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) l.add(c);
        return l;
    }

    static Map<String, String> attrs(Element e) {
        Map<String, String> a = new LinkedHashMap<>();
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); i++) a.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
        return a;
    }

    static StringBuilder attrs(StringBuilder b, Map<String, String> a, String... names) {
        for (String n : names) if (a.get(n) != null) b.append(' ').append(n).append("=\"").append(esc(a.get(n))).append('"');
        return b;
    }

    static int num(Map<String, String> a, String k) { return a.get(k) == null ? 0 : Integer.parseInt(a.get(k)); }
    static long lng(Map<String, String> q, String k) { return Long.parseLong(q.getOrDefault(k, "").trim()); }
    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static Reply text(String s) { return new Reply(200, TEXT, bytes(s)); }
    static Reply xml(String s) { return new Reply(200, XML, bytes(s)); }
    static Reply denied() { return new Reply(403, TEXT, new byte[0]); }
    static Reply notFound() { return new Reply(404, HTML, bytes("<html><body><h1>404 Not Found</h1></body></html>")); }

    // ------------------------------------------------------------------ for tests

    public String login() { return login; }
    public String password() { return password; }
    public synchronized void password(String p) { password = p; }
    /** A path answered with the 404 page, as by a server that lacks it. */
    public volatile String missing;
    public String deviceId() { return deviceId; }
    public String token() { return token; }
    public synchronized String pushToken() { return pushToken; }
    public synchronized String androidId() { return androidId; }
    public int portLan() { return portLan; }
    public int portWan() { return portWan; }
    public int otherCameraPort() { return num(other, "port"); }
    public int otherCameraTlsPort() { return otherTlsPort; }
    /** Camera connections on the given port that the stand-in still serves. */
    public int openStreams(int port) { return (int) openSockets.stream().filter(s -> s.getLocalPort() == port).count(); }
    public String otherCameraUrl() { return "http://" + other.get("user") + ":" + other.get("pass") + "@" + HOST + ":" + other.get("port") + other.get("stream"); }
    /** set_iphone.php queries with a valid token, without token/device/time, e.g. "action=alert&idAlert=XS12". */
    public List<String> actions() { return List.copyOf(actions); }
    /** UDP frames the box got: "cmd first second third fourth", e.g. "11 0 769 0 0" or "8 1 2 3 4". */
    public List<String> frames() { return List.copyOf(frames); }
    /** liveMoveCamera.php positions, e.g. "12". */
    public List<String> moves() { return List.copyOf(moves); }
    /** Command paths the other camera got with the right credentials, e.g. "/ptz?move=up". */
    public List<String> cameraCommands() { return List.copyOf(camCommands); }
    /** Request lines the box camera got, prefixed with the port: "8081 GET /live HTTP/1.1". */
    public List<String> liveRequests() { return List.copyOf(liveRequests); }
    /** Module level 0..100 (0 off, 100 on), -1 for an unknown code. */
    public synchronized int level(String code) { return levels.getOrDefault(code, -1); }
    /** Event time (gmt, epoch seconds; 0 = cleared alert), -1 for an unknown code. */
    public synchronized long eventTime(String code) { long[] e = events.get(code); return e == null ? -1 : e[0]; }
    /** v2 of an event, e.g. eventValue2("TT5") = the thermostat's output bits. */
    public synchronized long eventValue2(String code) { long[] e = events.get(code); return e == null ? -1 : e[2]; }
    public synchronized int var(int num) { return vars.getOrDefault(num, 0); }
    public synchronized long cal(int num) { return cals.getOrDefault(num, 0L); }
    public synchronized int macroRuns(int id) { return macroRuns.getOrDefault(id, 0); }
    public synchronized int upnpCloses() { return upnpCloses; }
    public synchronized List<Integer> photoTimes(int cameraNum) {
        for (Cam c : cams) if (String.valueOf(cameraNum).equals(c.attrs.get("num"))) return c.photos.stream().map(p -> p.time).toList();
        return List.of();
    }
    /** 1 when the photo is in the album, 0 when not, -1 when there is no such photo. */
    public synchronized int album(int cameraNum, int time) {
        for (Cam c : cams) if (String.valueOf(cameraNum).equals(c.attrs.get("num"))) for (Photo p : c.photos) if (p.time == time) return p.album;
        return -1;
    }
    /** An alert (or any event) fires now. */
    public synchronized void trigger(String code) { touch(code); }
}
