/*
 * Stand-in for the hauler's tracking server (https://tracking.example/watch.php?hid=<hauler id>),
 * which cannot be had here. Written from the app's own callers (Act_Login, Util_GlobalSettings,
 * Act_RoleSelection, Act_Loader, Obj_Activity(_Async), Obj_Message(_Async), Obj_Workorder, Obj_Images):
 * form-encoded POSTs with action/type, answers as plain text or JSON objects joined by "/|/".
 * JDK only. Runs alone:  java -Dtracker.keystore=server.jks stubs/TrackingServer.java <dataDir> <outDir>
 * or in-process from tests: TrackingServer.start(dataDir, outDir) ... stop(), received("activity").
 * HTTPS on 127.0.0.1 (system property tracker.ip overrides), port 443 (tracker.port overrides), certificate from the JKS in
 * system property tracker.keystore (password changeit, made by keytool at build time).
 *
 * Data folder (re-read on every request; @TODAY@ becomes today's date, America/New_York):
 *   hauler.json       hauler_id 12345, pass_sha1 = SHA-1 of the password "secret", licenses (count),
 *                     datadate, flags
 *   <type>.jsonl      one JSON object per line, in the keys the app's Obj_*.parseFromJSON reads, for
 *                     each fetch type: routeHeader (route 501's tr_password is SHA-1 of "north"),
 *                     truck, driver, extraTrash, station, fuelStation, extraWO, wot, yard,
 *                     routeLink (route_id per line), work_order (extra key "changed": the office's
 *                     change time), message (office messages queued for driver_id)
 * Output folder: state.properties (licences in use, route locks, activity id counter, delivered
 * messages, work-order change stamps), activity.txt / message.txt / image.txt (one form line per item
 * received), images/<img_unique_id>.jpg.
 * Route locks: taken by checkLock when it carries a lic and by a route_start activity (lic_num), freed
 * by route_end / route_canceled and by logout; a lock counts only while its licence is signed in.
 * A work order's change time is the later of its "changed" key and the time this server first saw
 * the line new or edited (America/New_York, like the app's last_update).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {

    private static final ZoneId OFFICE = ZoneId.of("America/New_York");
    private static final Set<String> LISTS = Set.of("routeHeader", "truck", "driver", "extraTrash",
            "station", "fuelStation", "extraWO", "wot", "yard");
    private static final String SEP = "/|/";

    private final Path data;
    private final Path out;
    private final Properties state = new Properties();
    private HttpsServer server;
    private ExecutorService pool;
    /** This server's own party and one for each request being answered; stop() waits for those. */
    private final Phaser answering = new Phaser(1);

    private TrackingServer(Path dataDir, Path outDir) {
        data = dataDir;
        out = outDir;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/data"), Paths.get(args.length > 1 ? args[1] : "target/tracker-out"));
    }

    /** Starts serving dataDir, writing what it receives and its state to outDir (kept across restarts). */
    public static TrackingServer start(Path dataDir, Path outDir) throws IOException {
        TrackingServer t = new TrackingServer(dataDir, outDir);
        Files.createDirectories(outDir.resolve("images"));
        synchronized (TrackingServer.class) {
            t.loadState();
            if (t.state.getProperty("wo.baseline") == null) {
                // Work orders present now are the office's starting data; later edits get change stamps.
                for (String wo : t.lines("work_order")) {
                    t.state.setProperty("wo." + field(wo, "workorder_id"), hash(wo) + "||");
                }
                t.state.setProperty("wo.baseline", "1");
                t.saveState();
            }
        }
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] pw = "changeit".toCharArray();
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("tracker.keystore", "server.jks")))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            int port = Integer.parseInt(System.getProperty("tracker.port", "443"));
            t.server = HttpsServer.create(new InetSocketAddress(System.getProperty("tracker.ip", "127.0.0.1"), port), 0);
            t.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        t.server.createContext("/", ex -> {
            t.answering.register();
            try {
                t.handle(ex);
            } finally {
                t.answering.arriveAndDeregister();
            }
        });
        t.pool = Executors.newCachedThreadPool();
        t.server.setExecutor(t.pool);
        t.server.start();
        System.out.println("tracker: serving " + dataDir + " on " + t.server.getAddress());
        return t;
    }

    /** Stops serving once every request already being handled has had its answer. */
    public void stop() {
        answering.arriveAndAwaitAdvance();
        server.stop(0);
        pool.shutdownNow();
        System.out.println("tracker: stopped");
    }

    /** Every item received by put of this type (activity, message, image), field by field, oldest first. */
    public List<Map<String, String>> received(String type) throws IOException {
        Path f = out.resolve(type + ".txt");
        List<Map<String, String>> items = new ArrayList<>();
        if (Files.exists(f)) {
            for (String line : Files.readAllLines(f)) {
                items.add(form(line));
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = form(body);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        int code = 200;
        String answer;
        synchronized (TrackingServer.class) {
            loadState();
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    code = 400;
                    answer = "POST only";
                } else if ("login".equals(p.get("action"))) {
                    answer = login(q.get("hid"), p);
                } else if (!field(hauler(), "hauler_id").equals(q.get("hid"))) {
                    code = 400;
                    answer = "unknown hauler";
                } else {
                    answer = answer(p);
                    if (answer == null) {
                        code = 400;
                        answer = "unknown request " + p.getOrDefault("action", "") + "/" + p.getOrDefault("type", "");
                    }
                }
                saveState();
            } catch (RuntimeException | IOException e) {
                code = 400;
                answer = "bad request: " + e;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        p.computeIfPresent("img", (k, v) -> v.length() + " chars");
        System.out.println("tracker: hid=" + q.get("hid") + " " + p + " -> " + code + " " + (bytes.length > 80 ? bytes.length + " bytes" : "'" + answer + "'"));
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The answer for one request, or null when it is not one the server knows. */
    private String answer(Map<String, String> p) throws IOException {
        String action = p.getOrDefault("action", "");
        String type = p.getOrDefault("type", "");
        switch (action) {
            case "logout": {
                String lic = p.getOrDefault("lic", "");
                state.remove("lic." + lic);
                state.entrySet().removeIf(e -> e.getKey().toString().startsWith("lock.") && e.getValue().equals(lic));
                return "";
            }
            case "checkLock": {
                if (!type.equals("Route_headers") || p.get("id") == null) return null;
                // The app sends no licence here; a lock comes from a lic given here or the route_start activity.
                String holder = state.getProperty("lock." + p.get("id"));
                String lic = p.getOrDefault("lic", "");
                if (holder != null && !holder.equals(lic) && state.containsKey("lic." + holder)) return "1";
                if (!lic.isEmpty()) state.setProperty("lock." + p.get("id"), lic);
                return "0";
            }
            case "checkin":
                return checkin(p.getOrDefault("truck_id", ""), p.getOrDefault("driver_id", ""), p.getOrDefault("last_update", ""));
            case "put":
                return put(type, p);
            case "fetch":
                break;
            default:
                return null;
        }
        if (LISTS.contains(type)) return String.join(SEP, lines(type));
        switch (type) {
            case "setting":
                if ("datadate".equals(p.get("sub_type"))) return field(hauler(), "datadate");
                if ("flags".equals(p.get("sub_type"))) return field(hauler(), "flags");
                return null;
            case "routeLink":
                return lines("routeLink").stream().filter(l -> field(l, "route_id").equals(p.get("r_id")))
                        .sorted(Comparator.comparingInt(l -> Integer.parseInt(field(l, "stop_num"))))
                        .collect(Collectors.joining(SEP));
            case "work_order":
                if (p.get("id") != null) {
                    return workOrders().stream().filter(l -> field(l, "workorder_id").equals(p.get("id")))
                            .findFirst().orElse("");
                }
                return workOrders().stream().filter(l -> !field(l, "deleted").equals("1")
                                && (field(l, "driver_id").equals(p.get("drv")) || field(l, "truck_id").equals(p.get("trk"))))
                        .collect(Collectors.joining(SEP));
            case "unique_act_id": {
                long next = Long.parseLong(state.getProperty("counter", "0")) + 1;
                state.setProperty("counter", String.valueOf(next));
                return String.valueOf(next);
            }
            case "message": {
                List<String> found = new ArrayList<>();
                for (String m : lines("message")) {
                    if (field(m, "driver_id").equals(p.get("emp")) && state.getProperty("msg." + hash(m)) == null) {
                        found.add(m);
                        state.setProperty("msg." + hash(m), now());
                    }
                }
                return String.join(SEP, found);
            }
            default:
                return null;
        }
    }

    private String login(String hid, Map<String, String> p) throws IOException {
        String h = hauler();
        if (!field(h, "hauler_id").equals(hid) || !field(h, "pass_sha1").equalsIgnoreCase(p.getOrDefault("pass", ""))) {
            return "Invalid hauler id or password";
        }
        int count = Integer.parseInt(field(h, "licenses"));
        int own = p.getOrDefault("lic", "0").matches("\\d+") ? Integer.parseInt(p.get("lic")) : 0;
        // A device signing in again keeps the licence it holds; others get the lowest free one.
        if (own >= 1 && own <= count) {
            state.setProperty("lic." + own, now());
            return "Ok" + own;
        }
        for (int n = 1; n <= count; n++) {
            if (!state.containsKey("lic." + n)) {
                state.setProperty("lic." + n, now());
                return "Ok" + n;
            }
        }
        return "All " + count + " licenses in use";
    }

    private String put(String type, Map<String, String> p) throws IOException {
        if (!Set.of("activity", "message", "image").contains(type)) return null;
        Map<String, String> item = new LinkedHashMap<>(p);
        if (type.equals("image")) {
            String name = p.getOrDefault("img_unique_id", "0").replaceAll("[^A-Za-z0-9._-]", "_") + ".jpg";
            Files.write(out.resolve("images").resolve(name), Base64.getMimeDecoder().decode(p.getOrDefault("img", "")));
            item.remove("img");
            item.put("img_file", "images/" + name);
        }
        String act = type.equals("activity") ? p.getOrDefault("act_type", "") : "";
        if (act.equals("route_start")) {
            state.setProperty("lock." + p.get("route_id"), p.getOrDefault("lic_num", "0"));
        } else if ((act.equals("route_end") || act.equals("route_canceled"))
                && p.getOrDefault("lic_num", "0").equals(state.getProperty("lock." + p.get("route_id")))) {
            state.remove("lock." + p.get("route_id"));
        }
        String line = item.entrySet().stream()
                .map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        Files.writeString(out.resolve(type + ".txt"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "";
    }

    /** One change record per work order of this truck or driver changed after lastUpdate, oldest first. */
    private String checkin(String truck, String driver, String lastUpdate) throws IOException {
        List<String[]> changes = new ArrayList<>();
        for (String wo : workOrders()) {
            if (!field(wo, "driver_id").equals(driver) && !field(wo, "truck_id").equals(truck)) continue;
            String id = field(wo, "workorder_id");
            String[] rec = state.getProperty("wo." + id).split("\\|", -1);
            String tme = field(wo, "changed").compareTo(rec[1]) > 0 ? field(wo, "changed") : rec[1];
            if (tme.compareTo(lastUpdate) <= 0) continue;
            String act = field(wo, "deleted").equals("1") ? "delete" : rec[2].equals("new") ? "new" : "change";
            changes.add(new String[]{tme, "{\"action\":\"" + act + "\",\"type\":\"WO\",\"id\":\"" + id + "\",\"tme\":\"" + tme + "\"}"});
        }
        changes.sort(Comparator.comparing(c -> c[0]));
        return changes.stream().map(c -> c[1]).collect(Collectors.joining(SEP));
    }

    /** The work orders as stored now; a line that is new or edited since last seen is stamped with the time seen. */
    private List<String> workOrders() throws IOException {
        List<String> wos = lines("work_order");
        for (String wo : wos) {
            String key = "wo." + field(wo, "workorder_id");
            String seen = state.getProperty(key);
            if (seen == null) {
                state.setProperty(key, hash(wo) + "|" + now() + "|new");
            } else if (!seen.startsWith(hash(wo) + "|")) {
                state.setProperty(key, hash(wo) + "|" + now() + "|" + seen.split("\\|", -1)[2]);
            }
        }
        return wos;
    }

    // ---------------------------------------------------------------- data and state

    private String hauler() throws IOException {
        return Files.readString(data.resolve("hauler.json")).trim();
    }

    private List<String> lines(String name) throws IOException {
        Path f = data.resolve(name + ".jsonl");
        if (!Files.exists(f)) return new ArrayList<>();
        String today = ZonedDateTime.now(OFFICE).format(DateTimeFormatter.ISO_LOCAL_DATE);
        return Files.readAllLines(f).stream().map(String::trim).filter(l -> !l.isEmpty())
                .map(l -> l.replace("@TODAY@", today)).collect(Collectors.toList());
    }

    private void loadState() {
        state.clear();
        try (Reader r = Files.newBufferedReader(out.resolve("state.properties"))) {
            state.load(r);
        } catch (IOException e) {
            // no state yet
        }
    }

    private void saveState() {
        try (Writer w = Files.newBufferedWriter(out.resolve("state.properties"))) {
            state.store(w, "tracking-server stand-in state");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of a key in a flat JSON object, as text ("" when absent). */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String hash(String line) {
        return Integer.toHexString(line.hashCode());
    }

    private static String now() {
        return ZonedDateTime.now(OFFICE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
