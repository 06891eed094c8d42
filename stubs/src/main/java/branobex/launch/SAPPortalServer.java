/*
 * Stand-in for the portal's user-management servlets that SAPPortalSOAPConnector posts to
 * (/BranobexSapEPArchive/com.branobex.GetObjects, AuthenticateUser, PassThroughAuthentcation,
 * CreateUser, UpdateUser, CreateGroup, UpdateGroup, DeleteObject): an in-memory JDK HttpServer on
 * 127.0.0.1 with Basic authentication, answering with the JSON arrays and SAPPORTALERRORMSG error
 * texts the connector reads, chunked per session cookie. Seeded from a JSON file ({"user",
 * "password", "users": [...], "roles": [...]}); what is written is kept and read back.
 * Start: java -cp target/security.jar branobex.launch.SAPPortalServer DATA.json PORT
 */
package branobex.launch;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

public class SAPPortalServer {

    JSONObject data;
    final Map<String, JSONObject> users = new LinkedHashMap<>(), roles = new LinkedHashMap<>();
    final Map<String, Map<String, Integer>> sessions = new HashMap<>();
    int seq;

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("listening on 127.0.0.1:" + args[1]);
    }

    public static HttpServer start(String dataFile, int port) throws Exception {
        SAPPortalServer s = new SAPPortalServer();
        s.data = (JSONObject) new JSONParser().parse(new FileReader(dataFile));
        for (Object o : (List<?>) s.data.get("users")) s.users.put(key((JSONObject) o), (JSONObject) o);
        for (Object o : (List<?>) s.data.get("roles")) s.roles.put(key((JSONObject) o), (JSONObject) o);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { s.handle(ex); } catch (Exception e) { s.fail(ex, 500, String.valueOf(e)); }
        });
        server.start();
        return server;
    }

    static String key(JSONObject o) {
        return ((String) o.get("uniqueName")).toLowerCase();
    }

    void send(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        ex.close();
    }

    void fail(HttpExchange ex, int code, String message) {
        try { send(ex, code, "<html><body>SAPPORTALERRORMSG " + message + " SAPPORTALMSGEND</body></html>"); } catch (java.io.IOException e) { }
    }

    static List<String> list(Object o) {
        List<String> l = new ArrayList<>();
        if (o instanceof List) for (Object v : (List<?>) o) l.add(String.valueOf(v));
        return l;
    }

    static List<String> split(String v) {
        return v == null || v.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v.split(",")));
    }

    JSONObject role(JSONObject r) {
        JSONObject o = new JSONObject();
        o.putAll(r);
        JSONArray members = new JSONArray();
        for (JSONObject u : users.values()) if (list(u.get("roleOfUser")).contains(r.get("uniqueName"))) members.add(u.get("uniqueName"));
        o.put("roleUerMembers", members);
        return o;
    }

    JSONObject user(JSONObject u) {
        JSONObject o = new JSONObject();
        o.putAll(u);
        o.remove("password");
        return o;
    }

    void handle(HttpExchange ex) throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString((data.get("user") + ":" + data.get("password")).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) { fail(ex, 401, "Authentication of the administrator failed"); return; }
        Map<String, String> p = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
            int i = part.indexOf('=');
            if (i > 0) p.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        String servlet = ex.getRequestURI().getPath().replaceFirst("^/BranobexSapEPArchive/com\\.branobex\\.", "");
        switch (servlet) {
        case "AuthenticateUser": send(ex, 200, "OK"); return;
        case "GetObjects": getObjects(ex, p); return;
        case "PassThroughAuthentcation": {
            String cred = new String(Base64.getDecoder().decode(p.getOrDefault("authenticate", "")), StandardCharsets.UTF_8);
            int i = cred.indexOf('=');
            JSONObject u = i < 0 ? null : users.get(cred.substring(0, i).toLowerCase());
            if (u == null) fail(ex, 500, "Passthrough_err_1");
            else if ("LOCKED".equals(u.get("lockedStatus"))) fail(ex, 500, "Passthrough_err_2 User account is locked");
            else if (!cred.substring(i + 1).equals(u.get("password"))) fail(ex, 500, "Passthrough_err_2 Invalid password");
            else send(ex, 200, "OK");
            return;
        }
        case "CreateUser": case "CreateGroup": {
            Map<String, JSONObject> m = servlet.equals("CreateUser") ? users : roles;
            String name = p.get("uniqueName");
            if (name == null || name.equals("null")) { fail(ex, 500, "uniqueName is required"); return; }
            if (m.containsKey(name.toLowerCase())) { fail(ex, 500, "Object " + name + " already exists"); return; }
            JSONObject o = new JSONObject();
            o.put("uniqueName", name);
            o.put("uniqueID", (servlet.equals("CreateUser") ? "USER.PRIVATE_DATASOURCE.un:" : "ROLE.PCD_ROLE_PERSISTENCE.") + name);
            if (servlet.equals("CreateUser")) o.put("lockedStatus", "OPEN");
            m.put(name.toLowerCase(), o);
            update(o, p, servlet.equals("CreateUser"));
            send(ex, 200, "OK");
            return;
        }
        case "UpdateUser": case "UpdateGroup": {
            JSONObject o = (servlet.equals("UpdateUser") ? users : roles).get(String.valueOf(p.get("uniqueName")).toLowerCase());
            if (o == null) { fail(ex, 500, "Object " + p.get("uniqueName") + " not found"); return; }
            update(o, p, servlet.equals("UpdateUser"));
            send(ex, 200, "OK");
            return;
        }
        case "DeleteObject": {
            boolean account = "deleteAccount".equals(p.get("operation"));
            String name = String.valueOf(p.get("uniqueName")).toLowerCase();
            if ((account ? users : roles).remove(name) == null) { fail(ex, 500, "Object " + p.get("uniqueName") + " not found"); return; }
            if (!account) for (JSONObject u : users.values()) list(u.get("roleOfUser")).removeIf(r -> r.equalsIgnoreCase(name));
            send(ex, 200, "OK");
            return;
        }
        default: send(ex, 404, "Not found");
        }
    }

    void update(JSONObject o, Map<String, String> p, boolean isUser) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (Arrays.asList("uniqueName", "operation", "roles", "rolesToRemove", "groups", "groupsToRemove", "userMembers",
                              "groupMembers", "removeAllUserMembers", "removeAllGroupMembers", "lockStatus").contains(k)) continue;
            o.put(k, e.getValue());
        }
        if (p.containsKey("lockStatus")) o.put("lockedStatus", p.get("lockStatus"));
        if (isUser) {
            JSONArray rs = new JSONArray(), gs = new JSONArray();
            rs.addAll(list(o.get("roleOfUser")));
            gs.addAll(list(o.get("groupList")));
            for (String r : split(p.get("roles"))) if (!rs.contains(r)) rs.add(r);
            rs.removeAll(split(p.get("rolesToRemove")));
            for (String g : split(p.get("groups"))) if (!gs.contains(g)) gs.add(g);
            gs.removeAll(split(p.get("groupsToRemove")));
            o.put("roleOfUser", rs);
            o.put("groupList", gs);
        } else {
            String role = (String) o.get("uniqueName");
            if (p.containsKey("userMembers") || "yes".equals(p.get("removeAllUserMembers"))) {
                List<String> members = split(p.get("userMembers"));
                for (JSONObject u : users.values()) {
                    JSONArray rs = new JSONArray();
                    rs.addAll(list(u.get("roleOfUser")));
                    rs.remove(role);
                    if (members.stream().anyMatch(m -> m.equalsIgnoreCase((String) u.get("uniqueName")))) rs.add(role);
                    u.put("roleOfUser", rs);
                }
            }
            if (p.containsKey("groupMembers") || "yes".equals(p.get("removeAllGroupMembers"))) {
                JSONArray gm = new JSONArray();
                gm.addAll(split(p.get("groupMembers")));
                o.put("roleGroupMembers", gm);
            }
        }
    }

    void getObjects(HttpExchange ex, Map<String, String> p) throws Exception {
        boolean account = "account".equals(p.get("type"));
        String filter = p.get("filter"), ch = p.get("currentCharacter");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = cookie != null && cookie.contains("JSESSIONID=") ? cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1") : "S" + (++seq);
        Map<String, Integer> offsets = sessions.computeIfAbsent(session, k -> new HashMap<>());
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject o : (account ? users : roles).values()) {
            String name = ((String) o.get("uniqueName")).toLowerCase();
            boolean match = filter != null ? ("true".equals(p.get("getSingleObject")) ? name.equals(filter.toLowerCase())
                                                : name.startsWith(filter.replace("*", "").toLowerCase()))
                          : ch == null || name.startsWith(ch);
            if (match) all.add(account ? user(o) : role(o));
        }
        if (filter != null && "true".equals(p.get("getSingleObject")) && all.isEmpty()) { fail(ex, 500, "Object " + filter + " not found"); return; }
        int size = Integer.parseInt(p.getOrDefault("chunkSize", "500"));
        String k = p.get("type") + ":" + ch + ":" + filter;
        int from = filter != null && account ? 0 : offsets.getOrDefault(k, 0);
        JSONArray chunk = new JSONArray();
        chunk.addAll(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
        offsets.put(k, from + chunk.size());
        JSONArray out = new JSONArray();
        out.add("SessionID:" + session);
        out.add(chunk);
        if (account && filter == null) out.add("UserListSize:" + Math.max(0, all.size() - from - chunk.size()));
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        send(ex, 200, out.toJSONString());
    }
}
