// Stand-in for the cloud bridge (gateway) REST service the cloud-bridge connector talks to, served by
// RestServer under /CloudGateway/rest/[Targets/APP/]: Ping, GetPartitions, IteratePartitions, Users
// and Groups (paged, GET; provisioning, POST with a plan map), GetUserObject, GetGroupObject,
// DiscoverSchema, Authenticate, and the sync posts SystemConfig, TargetDefinition, RuleDefinition.
// Objects are kept in memory as resource-object maps in collections "cib/account" and "cib/group"
// (one target system); a paged read keeps its place under the aggCookie it hands out.
// Every call needs the bridge user's HTTP Basic login, one of "cib/logins" (checked by RestServer).
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class CloudBridge {

    static final Map<String, List<JSONObject>> sessions = new HashMap<>();

    final RestServer server;

    CloudBridge(RestServer server) {
        this.server = server;
    }

    void handle(HttpExchange ex, String[] p, String rawQuery, String body) throws IOException {
        String resource = p[p.length - 1];
        // the connector URL-encodes whole "name=value" pairs, so the query is decoded before it is split
        Map<String, String> q = RestServer.query(rawQuery == null ? null : URLDecoder.decode(rawQuery, "UTF-8").replace("+", "%2B"));
        String id = ex.getRequestHeaders().getFirst("nativeId");
        if (id != null) id = URLDecoder.decode(id, "UTF-8");
        boolean post = ex.getRequestMethod().equals("POST");
        switch (resource) {
            case "Ping":
                send(ex, new JSONObject().put("result", new JSONObject().put("data", "Success").put("error", JSONObject.NULL)
                    .put("connectorStateMap", new JSONObject())));
                return;
            case "SystemConfig": case "TargetDefinition": case "RuleDefinition":
                send(ex, new JSONObject().put("result", new JSONObject().put("data", "Success")));
                return;
            case "GetPartitions": {
                String type = q.getOrDefault("objectType", "account");
                int n = Math.max(1, Integer.parseInt(q.getOrDefault("suggestedPartitionCount", "1")));
                int size = server.coll("cib/" + type).size(), per = (size + n - 1) / n;
                JSONArray parts = new JSONArray();
                for (int i = 0, k = 1; i < size; i += per, k++)
                    parts.put(new JSONObject().put("name", type + " " + (i + 1) + "-" + Math.min(size, i + per)).put("objectType", type)
                        .put("size", Math.min(per, size - i)).put("attributes", new JSONObject().put("start", i).put("end", Math.min(size, i + per))).toString());
                RestServer.send(ex, 200, parts.toString());
                return;
            }
            case "GetUserObject": case "GetGroupObject": {
                JSONObject o = server.coll("cib/" + (resource.equals("GetUserObject") ? "account" : "group")).get(id);
                if (o == null) RestServer.send(ex, 404, "null");
                else send(ex, new JSONObject().put("data", view(o)).put("connectorStateMap", new JSONObject()));
                return;
            }
            case "DiscoverSchema": {
                String type = q.getOrDefault("objectType", "account");
                StringBuilder xml = new StringBuilder("<Schema objectType=\"" + type + "\" identityAttribute=\"id\" displayAttribute=\"name\">");
                List<String> names = new ArrayList<>();
                for (JSONObject o : server.coll("cib/" + type).values())
                    for (String a : o.getJSONObject("attributes").keySet()) if (!names.contains(a) && !a.equals("password")) names.add(a);
                for (String a : names) xml.append("<AttributeDefinition name=\"").append(a).append("\" type=\"string\"/>");
                RestServer.send(ex, 200, JSONObject.quote(xml.append("</Schema>").toString()));
                return;
            }
            case "Authenticate": {
                JSONObject in = new JSONObject(body);
                for (JSONObject o : server.coll("cib/account").values())
                    if (in.optString("userName").equals(o.optString("name")) && in.optString("password").equals(o.getJSONObject("attributes").optString("password"))) {
                        send(ex, view(o));
                        return;
                    }
                RestServer.send(ex, 401, "null");
                return;
            }
            case "Users": case "Groups": case "IteratePartitions":
                if (post) provision(ex, resource.equals("Users") ? "account" : "group", id, new JSONObject(body));
                else page(ex, resource, q);
                return;
            default:
                RestServer.send(ex, 404, "null");
        }
    }

    void page(HttpExchange ex, String resource, Map<String, String> q) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String token = cookie != null && cookie.contains("aggCookie=") ? cookie.replaceAll(".*aggCookie=([^;]*).*", "$1") : null;
        if ("true".equals(q.get("stopAggregation"))) {
            if (token != null) sessions.remove(token);
            send(ex, new JSONObject().put("data", JSONObject.NULL));
            return;
        }
        List<JSONObject> rows = token == null ? null : sessions.get(token);
        if (rows == null) {
            String type = resource.equals("Groups") ? "group" : resource.equals("Users") ? "account"
                : new JSONObject(q.get("partition")).optString("objectType", "account");
            rows = new ArrayList<>(server.coll("cib/" + type).values());
            if (resource.equals("IteratePartitions")) {
                JSONObject a = new JSONObject(q.get("partition")).getJSONObject("attributes");
                rows = new ArrayList<>(rows.subList(a.getInt("start"), a.getInt("end")));
            }
            token = "agg" + server.nextId.incrementAndGet();
            sessions.put(token, rows);
            ex.getResponseHeaders().add("Set-Cookie", "aggCookie=" + token + "; Path=/");
        }
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        // startIndex is the page number, from 0
        int page = Math.max(0, Integer.parseInt(q.getOrDefault("startIndex", "0")));
        JSONArray data = new JSONArray();
        for (int i = page * count; i < Math.min(rows.size(), (page + 1) * count); i++) data.put(view(rows.get(i)));
        send(ex, new JSONObject().put("data", data).put("connectorStateMap", new JSONObject()));
    }

    void provision(HttpExchange ex, String type, String id, JSONObject plan) throws IOException {
        Map<String, JSONObject> c = server.coll("cib/" + type);
        JSONArray reqs = plan.optJSONArray(type.equals("account") ? "accounts" : "objectRequests");
        String status = "committed";
        JSONArray errors = new JSONArray();
        for (int i = 0; reqs != null && i < reqs.length(); i++) {
            JSONObject r = reqs.getJSONObject(i);
            String nid = r.optString("nativeIdentity", id), op = r.optString("op", "Modify");
            JSONObject o = c.get(nid);
            if (op.equals("Create")) {
                if (o != null) { status = "failed"; errors.put("already exists: " + nid); continue; }
                c.put(nid, o = new JSONObject().put("identity", nid).put("name", nid).put("objectType", type).put("attributes", new JSONObject().put("id", nid)));
            } else if (o == null) {
                status = "failed";
                errors.put("object not found: " + nid);
                continue;
            }
            JSONObject attrs = o.getJSONObject("attributes");
            if (op.equals("Delete")) c.remove(nid);
            else if (op.equals("Enable") || op.equals("Disable")) attrs.put("IIQDisabled", op.equals("Disable"));
            else if (op.equals("Unlock")) attrs.put("IIQLocked", false);
            JSONArray ars = r.optJSONArray("attributeRequests");
            for (int j = 0; ars != null && j < ars.length(); j++) {
                JSONObject a = ars.getJSONObject(j);
                String name = a.getString("name"), aop = a.optString("op", "Set");
                if (aop.equals("Set")) { attrs.put(name, a.opt("value")); continue; }
                JSONArray list = attrs.optJSONArray(name);
                if (list == null) attrs.put(name, list = new JSONArray());
                for (int k = list.length() - 1; k >= 0; k--) if (String.valueOf(list.get(k)).equals(String.valueOf(a.opt("value")))) list.remove(k);
                if (aop.equals("Add")) list.put(a.opt("value"));
            }
            if (attrs.has("name")) o.put("name", attrs.get("name"));
        }
        JSONObject result = new JSONObject().put("status", status);
        if (errors.length() > 0) {
            JSONArray em = new JSONArray();
            for (Object e : errors) em.put(new JSONObject().put("error_msg", e).put("error_type", "Error"));
            result.put("errors", em);
        }
        send(ex, new JSONObject().put("ProvisioningResult", result).put("ProvisioningPlan", plan).put("connectorStateMap", new JSONObject()));
    }

    static JSONObject view(JSONObject o) {
        JSONObject v = new JSONObject(o.toMap());
        v.getJSONObject("attributes").remove("password");
        return v;
    }

    static void send(HttpExchange ex, JSONObject o) throws IOException {
        RestServer.send(ex, 200, o.toString());
    }
}
