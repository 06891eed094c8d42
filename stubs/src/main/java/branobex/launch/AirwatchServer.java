/*
 * Stand-in for the mobile device management SaaS REST API (under /API/v1) that AirwatchConnector
 * calls: user and device search and reads, device apps and profiles, profile search, profile
 * install/remove, clear passcode, device and enterprise wipe, device delete, user and group update and
 * delete. An in-memory JDK HttpServer on 127.0.0.1 with Basic authentication and the tenant-code
 * header, seeded from a JSON file ({"admin", "password", "apikey", "users", "devices", "profiles",
 * "groups"}); what is written is kept and read back.
 * Start: java -cp target/security.jar branobex.launch.AirwatchServer DATA.json PORT
 */
package branobex.launch;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AirwatchServer {

    JSONObject data;
    final Map<String, Map<String, JSONObject>> store = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("listening on 127.0.0.1:" + args[1]);
    }

    public static HttpServer start(String dataFile, int port) throws Exception {
        AirwatchServer s = new AirwatchServer();
        s.data = (JSONObject) new JSONParser().parse(new FileReader(dataFile));
        for (String kind : new String[] { "users", "devices", "profiles", "groups" }) {
            Map<String, JSONObject> m = new LinkedHashMap<>();
            for (Object o : (List<?>) s.data.getOrDefault(kind, new JSONArray())) m.put(id((JSONObject) o), (JSONObject) o);
            s.store.put(kind, m);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { s.handle(ex); } catch (Exception e) { send(ex, 500, msg(String.valueOf(e))); }
        });
        server.start();
        return server;
    }

    static String id(JSONObject o) {
        return String.valueOf(((Map<?, ?>) o.get("Id")).get("Value"));
    }

    static JSONObject msg(String message) {
        JSONObject o = new JSONObject();
        o.put("errorCode", 1);
        o.put("message", message);
        return o;
    }

    static void send(HttpExchange ex, int code, JSONObject body) throws java.io.IOException {
        byte[] b = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static JSONObject page(String key, List<JSONObject> all, Map<String, String> q) {
        int size = Integer.parseInt(q.getOrDefault("pagesize", "500")), page = Integer.parseInt(q.getOrDefault("page", "0"));
        JSONArray items = new JSONArray();
        items.addAll(all.subList(Math.min(page * size, all.size()), Math.min(page * size + size, all.size())));
        JSONObject o = new JSONObject();
        o.put(key, items);
        o.put("Page", page);
        o.put("PageSize", size);
        o.put("Total", all.size());
        return o;
    }

    void handle(HttpExchange ex) throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString((data.get("admin") + ":" + data.get("password")).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization")) || !String.valueOf(data.get("apikey")).equals(ex.getRequestHeaders().getFirst("aw-tenant-code"))) {
            send(ex, 401, msg("User credentials are invalid"));
            return;
        }
        String method = ex.getRequestMethod();
        String[] s = ex.getRequestURI().getPath().replaceFirst("^/API/v1/", "").split("/");
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) { int i = p.indexOf('='); if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8)); }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() || text.equals("null") ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
        String path = String.join("/", s);
        Map<String, JSONObject> users = store.get("users"), devices = store.get("devices"), profiles = store.get("profiles");
        // These searches ignore every query parameter except page and pagesize, so filters such as
        // a user name still return all records, while the device management API filters by them.
        if (path.equals("system/users/search")) { send(ex, 200, page("Users", new ArrayList<>(users.values()), q)); return; }
        if (path.equals("mdm/devices/search")) { send(ex, 200, page("Devices", new ArrayList<>(devices.values()), q)); return; }
        if (path.equals("mdm/profiles/search")) { send(ex, 200, page("Profiles", new ArrayList<>(profiles.values()), q)); return; }
        if (s[0].equals("system") && s.length >= 3) {
            Map<String, JSONObject> m = store.get(s[1]);
            JSONObject o = m == null ? null : m.get(s[2]);
            if (o == null) { send(ex, 404, msg(s[1].equals("users") ? "User not found or does not have access to retrieve the details" : "Group not found")); return; }
            if (s.length == 4 && s[3].equals("delete") && method.equals("DELETE")) m.remove(s[2]);
            else if (s.length == 4 && (s[3].equals("update") || s[3].equals("changelocationgroup"))) { body.remove("Id"); o.putAll(body); }
            else if (s.length == 4 && (s[3].equals("activate") || s[3].equals("deactivate"))) o.put("Status", s[3].equals("activate"));
            send(ex, 200, o);
            return;
        }
        if (s[0].equals("mdm") && s[1].equals("profiles") && s.length == 4) {
            JSONObject p = profiles.get(s[2]), d = devices.get(String.valueOf(body.get("DeviceId")));
            if (p == null) { send(ex, 404, msg("Profile not found")); return; }
            if (d == null) { send(ex, 400, msg("Device not found for this request")); return; }
            JSONArray installed = (JSONArray) d.computeIfAbsent("InstalledProfiles", k -> new JSONArray());
            Object pid = Long.valueOf(s[2]);
            // Install and remove change the device's profile list at once, while the API only
            // queues a command that the device carries out later.
            if (s[3].equals("install") && !installed.contains(pid)) installed.add(pid);
            if (s[3].equals("remove")) installed.remove(pid);
            send(ex, 200, new JSONObject());
            return;
        }
        if (s[0].equals("mdm") && s[1].equals("devices") && s.length >= 3) {
            JSONObject d = devices.get(s[2]);
            if (d == null) { send(ex, 404, msg("Device not found for this request")); return; }
            JSONObject out = d;
            if (s.length == 3 && method.equals("DELETE")) devices.remove(s[2]);
            else if (s.length == 4 && s[3].equals("apps")) {
                JSONArray apps = new JSONArray();
                for (Object a : (List<?>) d.getOrDefault("InstalledApps", new JSONArray())) { JSONObject o = new JSONObject(); o.put("ApplicationName", a); apps.add(o); }
                out = new JSONObject();
                out.put("DeviceApps", apps);
            } else if (s.length == 4 && s[3].equals("profiles")) {
                JSONArray ps = new JSONArray();
                for (Object pid : (List<?>) d.getOrDefault("InstalledProfiles", new JSONArray())) {
                    JSONObject p = profiles.get(String.valueOf(pid));
                    // Each installed profile is reported with the same fixed status, while the API
                    // reports each profile's own install state.
                    if (p != null) { JSONObject o = new JSONObject(); o.put("Id", p.get("Id")); o.put("Name", p.get("ProfileName")); o.put("Status", 3); ps.add(o); }
                }
                out = new JSONObject();
                out.put("DeviceProfiles", ps);
            } else if (s.length == 4 && s[3].equals("clearpasscode")) { d.put("PasscodeCleared", true); out = new JSONObject(); }
            else if (s.length == 4 && s[3].endsWith("wipe")) { d.put("EnrollmentStatus", "Unenrolled"); d.put("LastWipe", s[3]); out = new JSONObject(); }
            send(ex, 200, out);
            return;
        }
        send(ex, 404, msg("Not found"));
    }
}
