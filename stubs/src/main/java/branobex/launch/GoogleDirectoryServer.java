/*
 * Stand-in for the cloud office suite's admin REST APIs that GoogleAppsDirect calls: the OAuth token
 * endpoint, directory users (with aliases), groups and members, customer roles and role assignments,
 * group settings and the admin activity report. An in-memory JDK HttpServer on 127.0.0.1, seeded from
 * a JSON file ({"refreshToken", "users", "groups", "members": {groupEmail: [...]}, "roles"}); what is
 * written is kept and read back, and each write is logged as an admin activity for delta runs.
 * Start: java -cp target/security.jar branobex.launch.GoogleDirectoryServer DATA.json PORT
 */
package branobex.launch;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GoogleDirectoryServer {

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> members = new HashMap<>();
    final Map<String, JSONObject> roles = new LinkedHashMap<>();
    final Map<String, JSONObject> assignments = new LinkedHashMap<>();
    final Map<String, JSONObject> settings = new HashMap<>();
    final List<JSONObject> deleted = new ArrayList<>();
    final List<JSONObject> activities = new ArrayList<>();
    String refreshToken;
    /**
     * Every token request gets this same access token, and it is accepted for the server's whole
     * lifetime. Google's access tokens expire after the returned expires_in seconds.
     */
    String token = "tok-" + System.nanoTime();
    int seq = 1000;

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("listening on 127.0.0.1:" + args[1]);
    }

    public static HttpServer start(String dataFile, int port) throws Exception {
        GoogleDirectoryServer s = new GoogleDirectoryServer();
        JSONObject data = (JSONObject) new JSONParser().parse(new FileReader(dataFile));
        s.refreshToken = (String) data.get("refreshToken");
        for (Object o : list(data.get("users"))) s.putUser((JSONObject) o);
        for (Object o : list(data.get("groups"))) s.putGroup((JSONObject) o);
        for (Object o : list(data.get("roles"))) {
            JSONObject r = (JSONObject) o;
            r.putIfAbsent("roleId", s.id());
            s.roles.put(str(r.get("roleId")), r);
        }
        JSONObject m = (JSONObject) data.get("members");
        if (m != null) for (Object k : m.keySet()) for (Object o : list(m.get(k))) s.addMember(s.find(s.groups, (String) k), (JSONObject) o);
        activityCount = 0;
        s.activities.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { s.handle(ex); } catch (Exception e) { send(ex, 500, error(500, String.valueOf(e))); }
        });
        server.start();
        return server;
    }
    static int activityCount;

    static List<?> list(Object o) { return o == null ? new ArrayList<>() : (List<?>) o; }
    static String str(Object o) { return o == null ? null : o.toString(); }
    String id() { return String.valueOf(++seq); }

    void putUser(JSONObject u) {
        u.putIfAbsent("id", id());
        u.putIfAbsent("suspended", Boolean.FALSE);
        u.putIfAbsent("orgUnitPath", "/");
        users.put(str(u.get("id")), u);
    }

    void putGroup(JSONObject g) {
        g.putIfAbsent("id", id());
        groups.put(str(g.get("id")), g);
        members.putIfAbsent(str(g.get("id")), new ArrayList<>());
    }

    JSONObject find(Map<String, JSONObject> map, String key) {
        if (key == null) return null;
        if (map.containsKey(key)) return map.get(key);
        for (JSONObject o : map.values()) {
            if (key.equalsIgnoreCase(str(o.get("primaryEmail"))) || key.equalsIgnoreCase(str(o.get("email")))) return o;
            if (list(o.get("aliases")).contains(key)) return o;
        }
        return null;
    }

    void addMember(JSONObject group, JSONObject m) {
        JSONObject user = find(users, str(m.get("email")));
        if (user == null) user = find(users, str(m.get("id")));
        JSONObject member = new JSONObject();
        member.put("email", user != null ? user.get("primaryEmail") : m.get("email"));
        member.put("id", user != null ? user.get("id") : m.getOrDefault("id", id()));
        member.put("role", m.getOrDefault("role", "MEMBER"));
        member.put("type", "USER");
        members.get(str(group.get("id"))).add(member);
        log("ADD_GROUP_MEMBER", "GROUP_EMAIL", str(group.get("email")), "USER_EMAIL", str(member.get("email")));
    }

    void log(String event, String... params) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject act = new JSONObject(), id = new JSONObject(), ev = new JSONObject();
        id.put("time", f.format(new Date()));
        id.put("uniqueQualifier", String.valueOf(++activityCount));
        JSONArray ps = new JSONArray();
        for (int i = 0; i + 1 < params.length; i += 2) {
            JSONObject p = new JSONObject();
            p.put("name", params[i]);
            p.put("value", params[i + 1]);
            ps.add(p);
        }
        ev.put("name", event);
        ev.put("parameters", ps);
        JSONArray evs = new JSONArray();
        evs.add(ev);
        act.put("id", id);
        act.put("events", evs);
        activities.add(0, act);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static JSONObject error(int code, String message) {
        JSONObject e = new JSONObject(), o = new JSONObject();
        e.put("code", code);
        e.put("message", message);
        o.put("error", e);
        return o;
    }

    static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] b = body == null ? new byte[0] : body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        ex.close();
    }

    static JSONObject page(List<JSONObject> all, String key, Map<String, String> q) {
        int size = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 100;
        // The page token here is the decimal start offset into the filtered list. For example,
        // maxResults=2 over five items gives nextPageToken "2", then "4", then none. Google's page
        // tokens are opaque strings.
        int from = q.containsKey("pageToken") && !q.get("pageToken").isEmpty() && !"null".equals(q.get("pageToken")) ? Integer.parseInt(q.get("pageToken")) : 0;
        JSONObject o = new JSONObject();
        JSONArray items = new JSONArray();
        items.addAll(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
        o.put(key, items);
        if (from + size < all.size()) o.put("nextPageToken", String.valueOf(from + size));
        return o;
    }

    void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> q = query(ex);
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/o/oauth2/token")) {
            Map<String, String> form = new HashMap<>();
            for (String p : text.split("&")) { int i = p.indexOf('='); if (i > 0) form.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8)); }
            // Only the refresh token is checked, and only when the data file gives one. Client id,
            // client secret and grant type are ignored, whereas Google's token endpoint rejects a
            // bad client.
            if (refreshToken != null && !refreshToken.equals(form.get("refresh_token"))) {
                JSONObject e = new JSONObject();
                e.put("error", "invalid_grant");
                e.put("error_description", "Bad refresh token");
                send(ex, 400, e);
                return;
            }
            JSONObject t = new JSONObject();
            t.put("access_token", token);
            t.put("token_type", "Bearer");
            t.put("expires_in", 3600);
            send(ex, 200, t);
            return;
        }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, error(401, "Invalid Credentials"));
            return;
        }
        JSONObject body = text.isBlank() || text.trim().startsWith("<") ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
        String[] s = path.split("/");
        // Only startTime filters the report here. Google's activity list also honours endTime,
        // eventName and the user and application in the path.
        if (path.startsWith("/admin/reports/v1/activity")) {
            List<JSONObject> l = new ArrayList<>();
            String start = q.get("startTime");
            for (JSONObject a : activities)
                if (start == null || str(((JSONObject) a.get("id")).get("time")).compareTo(start) >= 0) l.add(a);
            send(ex, 200, page(l, "items", q));
            return;
        }
        if (path.startsWith("/groups/v1/groups/") && s.length == 5) {
            JSONObject g = find(groups, s[4]);
            if (g == null) { send(ex, 404, error(404, "Resource Not Found: groupUniqueId")); return; }
            // Group settings start with just email and name plus whatever was written. The Groups
            // Settings API returns a full set of default settings for every group.
            JSONObject set = settings.computeIfAbsent(str(g.get("email")), k -> { JSONObject o = new JSONObject(); o.put("email", k); o.put("name", g.get("name")); return o; });
            if (!method.equals("GET")) {
                set.putAll(body);
                for (String k : new String[] { "name", "description" }) if (body.containsKey(k)) g.put(k, body.get(k));
                log(body.containsKey("name") ? "CHANGE_GROUP_NAME" : "CHANGE_GROUP_SETTING", "GROUP_EMAIL", str(g.get("email")));
            }
            set.put("name", g.get("name"));
            set.put("description", g.get("description"));
            send(ex, 200, set);
            return;
        }
        if (!path.startsWith("/admin/directory/v1/")) { send(ex, 404, error(404, "Not Found")); return; }
        String coll = s[4];
        if (coll.equals("users")) users(ex, method, s, q, body);
        else if (coll.equals("groups")) groups(ex, method, s, q, body);
        else if (coll.equals("customer") && s.length > 6) roles(ex, method, s, q, body);
        else send(ex, 404, error(404, "Not Found"));
    }

    void users(HttpExchange ex, String method, String[] s, Map<String, String> q, JSONObject body) throws Exception {
        if (s.length == 5) {
            if (method.equals("POST")) {
                String email = str(body.get("primaryEmail"));
                if (email == null) { send(ex, 400, error(400, "Invalid Input: primary_user_email")); return; }
                if (find(users, email) != null) { send(ex, 409, error(409, "Entity already exists.")); return; }
                // The password is dropped and never kept or checked, unlike Google, which stores
                // it for the user's sign-in.
                body.remove("password");
                putUser(body);
                log("CREATE_USER", "USER_EMAIL", email);
                send(ex, 200, body);
                return;
            }
            if ("true".equals(q.get("showDeleted"))) { send(ex, 200, page(deleted, "users", q)); return; }
            List<JSONObject> l = new ArrayList<>();
            String query = q.get("query");
            for (JSONObject u : users.values()) {
                if (q.containsKey("domain") && !str(u.get("primaryEmail")).endsWith("@" + q.get("domain"))) continue;
                if (query != null && !matches(u, query)) continue;
                l.add(u);
            }
            send(ex, 200, page(l, "users", q));
            return;
        }
        JSONObject u = find(users, s[5]);
        if (u == null) { send(ex, 404, error(404, "Resource Not Found: userKey")); return; }
        String email = str(u.get("primaryEmail"));
        if (s.length == 7 && s[6].equals("aliases")) {
            if (method.equals("POST")) {
                JSONArray a = (JSONArray) u.computeIfAbsent("aliases", k -> new JSONArray());
                a.add(body.get("alias"));
                log("ADD_NICKNAME", "USER_EMAIL", email);
                send(ex, 200, body);
                return;
            }
            JSONObject o = new JSONObject();
            JSONArray a = new JSONArray();
            for (Object al : list(u.get("aliases"))) { JSONObject e = new JSONObject(); e.put("alias", al); e.put("primaryEmail", email); a.add(e); }
            o.put("aliases", a);
            send(ex, 200, o);
            return;
        }
        if (s.length == 8 && s[6].equals("aliases")) {
            list(u.get("aliases")).remove(s[7]);
            log("REMOVE_NICKNAME", "USER_EMAIL", email);
            send(ex, 204, null);
            return;
        }
        if (method.equals("DELETE")) {
            users.remove(str(u.get("id")));
            for (List<JSONObject> l : members.values()) l.removeIf(m -> u.get("id").equals(m.get("id")));
            assignments.values().removeIf(a -> u.get("id").equals(a.get("assignedTo")));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            u.put("deletionTime", f.format(new Date()));
            deleted.add(u);
            log("DELETE_USER", "USER_EMAIL", email);
            send(ex, 204, null);
            return;
        }
        if (method.equals("PUT") || method.equals("PATCH")) {
            String event = "CHANGE_USER_CUSTOM_FIELD";
            if (body.containsKey("suspended") && !body.get("suspended").equals(u.get("suspended")))
                event = Boolean.TRUE.equals(body.get("suspended")) ? "SUSPEND_USER" : "UNSUSPEND_USER";
            else if (body.containsKey("password")) event = "CHANGE_PASSWORD";
            else if (body.containsKey("name")) event = "CHANGE_FIRST_NAME";
            body.remove("password");
            if (body.get("suspended") instanceof String) body.put("suspended", Boolean.valueOf((String) body.get("suspended")));
            if (body.get("name") instanceof JSONObject && u.get("name") instanceof JSONObject) {
                ((JSONObject) u.get("name")).putAll((JSONObject) body.remove("name"));
            }
            String newEmail = str(body.get("primaryEmail"));
            u.putAll(body);
            if (newEmail != null && !newEmail.equalsIgnoreCase(email)) log("RENAME_USER", "USER_EMAIL", email, "NEW_VALUE", newEmail);
            else log(event, "USER_EMAIL", email);
        }
        send(ex, 200, u);
    }

    /**
     * Only one field:value or field=value term is understood, matched as a case-insensitive prefix
     * after quotes and asterisks are removed. For example, "givenName:'Jo*'" matches "John".
     * Google's query syntax accepts several clauses and other operators.
     */
    static boolean matches(JSONObject o, String query) {
        int i = query.indexOf(':');
        if (i < 0) i = query.indexOf('=');
        String name = query.substring(0, i), value = query.substring(i + 1).replace("'", "").replace("*", "");
        Object v = o.get(name);
        if (v == null && o.get("name") instanceof JSONObject) v = ((JSONObject) o.get("name")).get(name);
        return v != null && str(v).toLowerCase().startsWith(value.toLowerCase());
    }

    void groups(HttpExchange ex, String method, String[] s, Map<String, String> q, JSONObject body) throws Exception {
        if (s.length == 5) {
            if (method.equals("POST")) {
                String email = str(body.get("email"));
                if (email == null) { send(ex, 400, error(400, "Missing required field: email")); return; }
                if (find(groups, email) != null) { send(ex, 409, error(409, "Entity already exists.")); return; }
                // directMembersCount stays "0" here when members are added or removed. Google
                // keeps it equal to the group's direct member count.
                body.put("directMembersCount", "0");
                putGroup(body);
                log("CREATE_GROUP", "GROUP_EMAIL", email);
                send(ex, 200, body);
                return;
            }
            List<JSONObject> l = new ArrayList<>();
            JSONObject user = q.containsKey("userKey") ? find(users, q.get("userKey")) : null;
            if (q.containsKey("userKey") && user == null) { send(ex, 404, error(404, "Resource Not Found: userKey")); return; }
            for (JSONObject g : groups.values()) {
                if (q.containsKey("domain") && !str(g.get("email")).endsWith("@" + q.get("domain"))) continue;
                if (user != null && members.get(str(g.get("id"))).stream().noneMatch(m -> user.get("id").equals(m.get("id")))) continue;
                l.add(g);
            }
            send(ex, 200, page(l, "groups", q));
            return;
        }
        JSONObject g = find(groups, s[5]);
        if (g == null) { send(ex, 404, error(404, "Resource Not Found: groupKey")); return; }
        String email = str(g.get("email"));
        List<JSONObject> ms = members.get(str(g.get("id")));
        if (s.length >= 7 && s[6].equals("members")) {
            if (s.length == 7) {
                if (method.equals("POST")) {
                    String key = str(body.get("email"));
                    if (ms.stream().anyMatch(m -> str(m.get("email")).equalsIgnoreCase(key))) { send(ex, 409, error(409, "Member already exists.")); return; }
                    addMember(g, body);
                    send(ex, 200, ms.get(ms.size() - 1));
                    return;
                }
                send(ex, 200, page(ms, "members", q));
                return;
            }
            JSONObject m = ms.stream().filter(x -> s[7].equalsIgnoreCase(str(x.get("email"))) || s[7].equals(str(x.get("id")))).findFirst().orElse(null);
            if (m == null) { send(ex, 404, error(404, "Resource Not Found: memberKey")); return; }
            if (method.equals("DELETE")) {
                ms.remove(m);
                log("REMOVE_GROUP_MEMBER", "GROUP_EMAIL", email, "USER_EMAIL", str(m.get("email")));
                send(ex, 204, null);
                return;
            }
            if (!method.equals("GET")) { m.put("role", body.getOrDefault("role", m.get("role"))); log("UPDATE_GROUP_MEMBER", "GROUP_EMAIL", email, "USER_EMAIL", str(m.get("email"))); }
            send(ex, 200, m);
            return;
        }
        // The group alias list is always empty, and a POST here adds nothing. Google lists and
        // stores a group's aliases.
        if (s.length == 7 && s[6].equals("aliases")) {
            JSONObject o = new JSONObject();
            o.put("aliases", new JSONArray());
            send(ex, 200, o);
            return;
        }
        if (method.equals("DELETE")) {
            groups.remove(str(g.get("id")));
            members.remove(str(g.get("id")));
            log("DELETE_GROUP", "GROUP_EMAIL", email);
            send(ex, 204, null);
            return;
        }
        if (method.equals("PUT") || method.equals("PATCH")) {
            g.putAll(body);
            log(body.containsKey("name") ? "CHANGE_GROUP_NAME" : "CHANGE_GROUP_DESCRIPTION", "GROUP_EMAIL", email);
        }
        send(ex, 200, g);
    }

    void roles(HttpExchange ex, String method, String[] s, Map<String, String> q, JSONObject body) throws Exception {
        boolean isRoles = s[6].equals("roles");
        Map<String, JSONObject> map = isRoles ? roles : assignments;
        String idKey = isRoles ? "roleId" : "roleAssignmentId";
        if (s.length == 7) {
            if (method.equals("POST")) {
                if (isRoles && roles.values().stream().anyMatch(r -> str(r.get("roleName")).equals(str(body.get("roleName"))))) { send(ex, 409, error(409, "Entity already exists.")); return; }
                body.put(idKey, id());
                if (!isRoles) {
                    JSONObject u = find(users, str(body.get("assignedTo")));
                    if (u == null || !roles.containsKey(str(body.get("roleId")))) { send(ex, 400, error(400, "Invalid Input")); return; }
                    body.put("assignedTo", u.get("id"));
                }
                map.put(str(body.get(idKey)), body);
                log(isRoles ? "CREATE_ROLE" : "ASSIGN_ROLE", "ROLE_ID", str(body.get("roleId")));
                send(ex, 200, body);
                return;
            }
            List<JSONObject> l = new ArrayList<>();
            JSONObject user = q.containsKey("userKey") ? find(users, q.get("userKey")) : null;
            for (JSONObject o : map.values()) {
                if (user != null && !user.get("id").equals(o.get("assignedTo"))) continue;
                if (q.containsKey("roleId") && !q.get("roleId").equals(str(o.get("roleId")))) continue;
                l.add(o);
            }
            send(ex, 200, page(l, "items", q));
            return;
        }
        JSONObject o = map.get(s[7]);
        if (o == null) { send(ex, 404, error(404, "Resource Not Found: " + idKey)); return; }
        if (method.equals("DELETE")) {
            map.remove(s[7]);
            if (isRoles) assignments.values().removeIf(a -> s[7].equals(str(a.get("roleId"))));
            log(isRoles ? "DELETE_ROLE" : "UNASSIGN_ROLE", "ROLE_ID", str(o.get("roleId")));
            send(ex, 204, null);
            return;
        }
        if (method.equals("PUT") || method.equals("PATCH")) {
            body.remove(idKey);
            o.putAll(body);
            log("RENAME_ROLE", "ROLE_ID", str(o.get("roleId")));
        }
        send(ex, 200, o);
    }
}
