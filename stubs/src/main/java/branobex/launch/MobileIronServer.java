/*
 * Stand-in for the mobile device management server's REST API that MobileIronConnector calls
 * (devices, labels, app inventory, register, lock/unlock, wipe, retire, label apply/remove): an
 * in-memory JDK HttpServer on 127.0.0.1 with Basic authentication, seeded from a JSON file
 * ({"admin", "password", "devices": [...], "labels": [...], "deviceLabels": {uuid: [...]},
 * "apps": {uuid: [...]}}); what is written is kept and read back.
 * Start: java -cp target/security.jar branobex.launch.MobileIronServer DATA.json PORT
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MobileIronServer {

    JSONObject data;
    final Map<String, JSONObject> devices = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("listening on 127.0.0.1:" + args[1]);
    }

    public static HttpServer start(String dataFile, int port) throws Exception {
        MobileIronServer s = new MobileIronServer();
        s.data = (JSONObject) new JSONParser().parse(new FileReader(dataFile));
        for (Object o : (JSONArray) s.data.get("devices")) s.devices.put((String) ((JSONObject) o).get("uuid"), (JSONObject) o);
        s.data.putIfAbsent("deviceLabels", new JSONObject());
        s.data.putIfAbsent("apps", new JSONObject());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { s.handle(ex); } catch (Exception e) { send(ex, 500, wrap("error", String.valueOf(e))); }
        });
        server.start();
        return server;
    }

    static JSONObject wrap(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    static void send(HttpExchange ex, int code, JSONObject body) throws java.io.IOException {
        byte[] b = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    List<String> labelsOf(String uuid) {
        return (List<String>) ((JSONObject) data.get("deviceLabels")).computeIfAbsent(uuid, k -> new JSONArray());
    }

    void handle(HttpExchange ex) throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString((data.get("admin") + ":" + data.get("password")).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, wrap("error", "Unauthorized")); return; }
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) { int i = p.indexOf('='); if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8)); }
        String[] s = path.split("/");
        if (path.equals("/rest/api/v2/appinventory/apps")) {
            // The app catalog query always answers an empty "results" list with totalCount 0,
            // whatever the seed's "apps" hold, while the real server lists the apps in its
            // inventory.
            JSONObject o = wrap("results", new JSONArray());
            o.put("totalCount", 0);
            send(ex, 200, o);
        } else if (path.equals("/rest/api/v2/devices/appinventory") && !q.containsKey("adminDeviceSpaceId")) {
            send(ex, 400, wrap("error", "adminDeviceSpaceId is required"));
        } else if (path.equals("/rest/api/v2/devices/appinventory")) {
            JSONArray results = new JSONArray();
            for (String uuid : q.getOrDefault("deviceUuids", "").split(",")) {
                if (!devices.containsKey(uuid)) continue;
                JSONArray apps = new JSONArray();
                for (Object a : (List<?>) ((JSONObject) data.get("apps")).getOrDefault(uuid, new JSONArray())) apps.add(wrap("name", a));
                JSONObject r = wrap("deviceUuid", uuid);
                r.put("appInventory", apps);
                results.add(r);
            }
            send(ex, 200, wrap("results", results));
        } else if (path.equals("/api/v1/dm/devices") && method.equals("GET")) {
            JSONArray l = new JSONArray();
            for (JSONObject d : devices.values()) if (!"RETIRED".equals(d.get("status"))) l.add(d);
            send(ex, 200, wrap("devices", wrap("device", l)));
        } else if (path.equals("/api/v1/dm/labels")) {
            send(ex, 200, wrap("labels", wrap("label", data.get("labels"))));
        } else if (path.startsWith("/api/v1/dm/labels/devices/")) {
            JSONArray l = new JSONArray();
            for (String name : labelsOf(s[6])) l.add(wrap("name", name));
            send(ex, 200, wrap("labels", wrap("label", l)));
        } else if (path.equals("/api/v1/dm/register") && method.equals("PUT")) {
            JSONObject d = new JSONObject();
            d.putAll(q);
            if (d.containsKey("userid")) d.put("principal", d.remove("userid"));
            if (d.containsKey("phone")) d.put("phoneNumber", d.remove("phone"));
            String uuid = UUID.randomUUID().toString();
            d.put("uuid", uuid);
            d.put("status", "PENDING");
            devices.put(uuid, d);
            JSONObject r = wrap("deviceUuid", uuid);
            r.put("status", "PENDING");
            send(ex, 200, wrap("registration", r));
        } else if (path.startsWith("/api/v1/dm/labels/") && s.length == 7 && method.equals("PUT")) {
            JSONObject d = devices.get(s[6]);
            if (d == null) { send(ex, 404, wrap("error", "Device not found: " + s[6])); return; }
            JSONArray ok = new JSONArray(), invalid = new JSONArray();
            for (String label : s[5].split(",")) {
                boolean known = ((List<?>) data.get("labels")).stream().anyMatch(l -> label.equals(((JSONObject) l).get("name")));
                if (!known) { invalid.add(label); continue; }
                if ("remove".equals(q.get("action"))) labelsOf(s[6]).remove(label);
                else if (!labelsOf(s[6]).contains(label)) labelsOf(s[6]).add(label);
                ok.add(wrap("label", label));
            }
            JSONObject r = wrap("SucceededLabels", wrap("succeededLabel", ok));
            if (!invalid.isEmpty()) r.put("invalidLabels", wrap("label", invalid));
            send(ex, 200, r);
        } else if (path.startsWith("/api/v1/dm/devices/") && s.length == 7) {
            JSONObject d = devices.get(s[6]);
            if (d == null) { send(ex, 404, wrap("error", "Device not found: " + s[6])); return; }
            String status = s[5].equals("lock") ? "LOCKED" : s[5].equals("unlock") ? "ACTIVE" : s[5].equals("wipe") ? "WIPED" : s[5].equals("retire") ? "RETIRED" : null;
            if (status == null) { send(ex, 404, wrap("error", "Not found")); return; }
            d.put("status", status);
            JSONObject r = wrap("deviceUuid", s[6]);
            r.put("status", status);
            send(ex, 200, r);
        } else if (path.startsWith("/api/v1/dm/devices/") && s.length == 6) {
            JSONObject d = devices.get(s[5]);
            if (d == null) { send(ex, 404, wrap("error", "Device not found: " + s[5])); return; }
            send(ex, 200, wrap("device", d));
        } else {
            send(ex, 404, wrap("error", "Not found"));
        }
    }
}
