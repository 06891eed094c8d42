// Stand-in for a ServiceNow instance's REST API, served by RestServer: the Table API
// (GET /api/now/table/TABLE[/SYS_ID] with sysparm_query, sysparm_fields, sysparm_limit,
// sysparm_offset), the import-set API the connector writes through (POST /api/now/import/STAGING,
// applied to sys_user, sys_user_group and the membership tables), and POST on the service-desk
// ticket path (creates an sc_request) the ticket-update path (POST .../update_ticket) and
// the ticket path (POST .../ticket: create or update an incident). Records are kept in memory in collections "snow/TABLE".
// Every call needs the HTTP Basic login of a sys_user (user_name, user_password), checked by RestServer.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class ServiceNowApi {

    final RestServer server;

    ServiceNowApi(RestServer server) {
        this.server = server;
    }

    void handle(HttpExchange ex, String[] p, Map<String, String> q, String body) throws IOException {
        // p: api, now, [v1,] table|import, NAME[, SYS_ID]  (or api, ..., create_ticket)
        if (p.length > 2 && p[2].matches("v\\d+")) {
            String[] np = new String[p.length - 1];
            np[0] = p[0];
            np[1] = p[1];
            System.arraycopy(p, 3, np, 2, p.length - 3);
            p = np;
        }
        String kind = p.length > 2 ? p[2] : "";
        if (kind.equals("table") && p.length > 3 && ex.getRequestMethod().equals("GET")) {
            Map<String, JSONObject> t = server.coll("snow/" + p[3]);
            if (p.length > 4) {
                JSONObject o = t.get(p[4]);
                if (o == null) RestServer.send(ex, 404, notFound());
                else RestServer.send(ex, 200, new JSONObject().put("result", project(o, q.get("sysparm_fields"), !"true".equals(q.get("sysparm_exclude_reference_link")))).toString());
                return;
            }
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject o : new ArrayList<>(t.values())) if (matches(o, q.get("sysparm_query"))) all.add(o);
            int offset = Integer.parseInt(q.getOrDefault("sysparm_offset", "0"));
            int limit = Integer.parseInt(q.getOrDefault("sysparm_limit", "10000"));
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.put(project(all.get(i), q.get("sysparm_fields"), !"true".equals(q.get("sysparm_exclude_reference_link"))));
            RestServer.send(ex, 200, new JSONObject().put("result", page).toString());
            return;
        }
        if (kind.equals("import") && p.length > 3 && ex.getRequestMethod().equals("POST")) {
            RestServer.send(ex, 201, new JSONObject().put("import_set", "ISET" + server.nextId.incrementAndGet())
                .put("staging_table", p[3]).put("result", new JSONArray().put(importRow(p[3], new JSONObject(body)))).toString());
            return;
        }
        if (ex.getRequestMethod().equals("POST") && p[p.length - 1].equals("create_ticket")) {
            String number = "REQ" + server.nextId.incrementAndGet();
            JSONObject req = new JSONObject().put("sys_id", sysId()).put("number", number).put("request_state", "requested")
                .put("payload", new JSONObject(body));
            server.coll("snow/sc_request").put(req.getString("sys_id"), req);
            RestServer.send(ex, 200, new JSONObject().put("result", new JSONObject().put("request_number", number).put("number", number).put("sys_id", req.get("sys_id"))).toString());
            return;
        }
        if (ex.getRequestMethod().equals("POST") && p[p.length - 1].equals("ticket")) {
            // the ticket service: a body with a known servicenow_number updates that incident, one
            // without creates a new incident
            JSONObject in = new JSONObject(body);
            Map<String, JSONObject> incidents = server.coll("snow/incident");
            JSONObject inc = in.has("servicenow_number") ? incidents.get(in.getString("servicenow_number")) : null;
            if (in.has("servicenow_number") && inc == null) {
                RestServer.send(ex, 200, new JSONObject().put("error", new JSONObject().put("message", "Record not found.")
                    .put("detail", "no incident " + in.get("servicenow_number"))).put("status", "failure").toString());
                return;
            }
            if (inc == null) {
                inc = new JSONObject().put("servicenow_number", "INC" + server.nextId.incrementAndGet()).put("state", "New");
                incidents.put(inc.getString("servicenow_number"), inc);
            }
            for (String k : in.keySet()) inc.put(k, in.get(k));
            RestServer.send(ex, 200, inc.toString());
            return;
        }
        if (ex.getRequestMethod().equals("POST") && p[p.length - 1].equals("update_ticket")) {
            // the ticket-update service: the request with this number gets the posted fields
            JSONObject in = new JSONObject(body);
            for (JSONObject req : server.coll("snow/sc_request").values())
                if (req.optString("number").equals(in.optString("number"))) {
                    for (String k : in.keySet()) req.put(k, in.get(k));
                    RestServer.send(ex, 200, req.toString());
                    return;
                }
            RestServer.send(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "Record not found.")
                .put("detail", "no request " + in.optString("number"))).put("status", "failure").toString());
            return;
        }
        RestServer.send(ex, 400, new JSONObject().put("error", new JSONObject().put("message", "Invalid request")
            .put("detail", "unsupported " + ex.getRequestMethod() + " " + ex.getRequestURI())).put("status", "failure").toString());
    }

    static String notFound() {
        return new JSONObject().put("error", new JSONObject().put("message", "No Record found")
            .put("detail", "Record doesn't exist or ACL restricts the record retrieval")).put("status", "failure").toString();
    }

    String sysId() {
        return String.format("%032x", server.nextId.incrementAndGet());
    }

    /** Applies one import-set row to its target table, as the instance's transform maps do. */
    JSONObject importRow(String staging, JSONObject row) {
        boolean delete = staging.endsWith("_d");
        String s = staging.replaceAll("_d$", "").replaceFirst("^.*?(?=sys)", "");
        JSONObject r = new JSONObject().put("transform_map", staging);
        // the Eureka staging tables prefix each column with u_
        JSONObject in = new JSONObject();
        for (String k : row.keySet()) in.put(staging.startsWith("u_") && k.startsWith("u_") ? k.substring(2) : k, row.get(k));
        String table, key;
        switch (s) {
            case "sysuser": table = "sys_user"; key = "user_sys_id"; break;
            case "sysusergroup": table = "sys_user_group"; key = "group_sys_id"; break;
            case "sysusergrmember": table = "sys_user_grmember"; key = null; break;
            case "sysuserhasrole": table = "sys_user_has_role"; key = null; break;
            case "sysgrouphasrole": table = "sys_group_has_role"; key = null; break;
            default: return r.put("status", "error").put("error_message", "No transform map for " + staging);
        }
        r.put("table", table);
        Map<String, JSONObject> t = server.coll("snow/" + table);
        // the transform map writes a user's password into user_password; each write stamps sys_updated_on
        if (table.equals("sys_user") && in.has("password")) in.put("user_password", in.remove("password"));
        in.put("sys_updated_on", now());
        if (key == null) {
            // membership rows: user/group/role hold sys_ids of existing records
            for (String ref : new String[] {"user", "group", "role"}) {
                String target = ref.equals("user") ? "sys_user" : ref.equals("group") ? "sys_user_group" : "sys_user_role";
                if (in.has(ref) && !server.coll("snow/" + target).containsKey(in.getString(ref)))
                    return r.put("status", "error").put("error_message", "Reference field value for " + table + "." + ref + " rejected: " + in.get(ref));
            }
            for (Iterator<JSONObject> it = t.values().iterator(); it.hasNext();) {
                JSONObject m = it.next();
                boolean same = true;
                for (String k : in.keySet()) if (!k.equals("sys_updated_on") && !in.get(k).toString().equals(m.opt(k) == null ? null : m.opt(k).toString())) same = false;
                if (same && delete) { it.remove(); audit(table, m); return deleted(r, m.getString("sys_id")); }
                if (same) return r.put("status", "ignored").put("sys_id", m.get("sys_id"));
            }
            if (delete) return r.put("status", "ignored").put("status_message", "No matching record to delete");
            in.put("sys_id", sysId());
            if (table.equals("sys_user_has_role")) in.put("inherited", "false");
            t.put(in.getString("sys_id"), in);
            return r.put("status", "inserted").put("sys_id", in.get("sys_id"));
        }
        String id = in.optString(key, in.optString("sys_id", ""));
        in.remove(key);
        in.remove("sys_id");
        if (delete) {
            JSONObject gone = t.remove(id);
            if (gone == null) return r.put("status", "ignored").put("status_message", "No record " + id);
            audit(table, gone);
            return deleted(r, id);
        }
        if (id.isEmpty() || id.equals("11111")) {
            String name = table.equals("sys_user") ? "user_name" : "name";
            for (JSONObject o : t.values())
                if (in.has(name) && in.get(name).toString().equalsIgnoreCase(o.optString(name)))
                    return r.put("status", "error").put("error_message", "Unique Key violation detected by database (" + name + ")");
            JSONObject o = new JSONObject().put("sys_id", sysId()).put("active", "true");
            if (table.equals("sys_user")) o.put("locked_out", "false");
            for (String k : in.keySet()) o.put(k, in.get(k));
            t.put(o.getString("sys_id"), o);
            return r.put("status", "inserted").put("sys_id", o.get("sys_id"));
        }
        JSONObject o = t.get(id);
        if (o == null) return r.put("status", "error").put("error_message", "No record " + id).put("sys_id", id);
        for (String k : in.keySet()) o.put(k, in.get(k));
        return r.put("status", "updated").put("sys_id", id);
    }

    /** The table a reference field of the membership tables points at, or null. */
    static String refTable(String field) {
        return field.equals("user") ? "sys_user" : field.equals("group") ? "sys_user_group" : field.equals("role") ? "sys_user_role" : null;
    }

    static String now() {
        return java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' ');
    }

    /** Keeps a deleted record in sys_audit_delete, as the instance does: table, sys_id, and the record as XML (references with their display_value). */
    void audit(String table, JSONObject o) {
        StringBuilder xml = new StringBuilder("<" + table + ">");
        for (String k : o.keySet()) {
            String ref = refTable(k);
            JSONObject target = ref == null ? null : server.coll("snow/" + ref).get(o.get(k).toString());
            xml.append('<').append(k);
            if (ref != null) xml.append(" display_value=\"").append(RemedySoap.esc(target == null ? "" : target.optString(ref.equals("sys_user") ? "user_name" : "name"))).append('"');
            xml.append('>').append(RemedySoap.esc(o.get(k))).append("</").append(k).append('>');
        }
        String id = sysId();
        server.coll("snow/sys_audit_delete").put(id, new JSONObject().put("sys_id", id).put("tablename", table).put("documentkey", o.get("sys_id"))
            .put("sys_updated_on", now()).put("payload", xml.append("</").append(table).append('>').toString()));
    }

    // The delete transform scripts remove the record and then abort the row, so the import reports
    // status "error" with the script's message: that is how the connector recognises a delete.
    static JSONObject deleted(JSONObject r, String id) {
        return r.put("status", "error").put("sys_id", id).put("status_message", "Record deleted")
            .put("error_message", "Record deleted by transform script");
    }

    /** sysparm_query terms joined by ^: a=b (a=null: a is empty), a!=b, a>b, a>=b, a<b, a<=b, aINx,y, aLIKEx, aSTARTSWITHx; ORDERBY is ignored. */
    boolean matches(JSONObject o, String query) {
        if (query == null || query.isEmpty()) return true;
        for (String term : query.split("\\^")) {
            if (term.isEmpty() || term.startsWith("ORDERBY")) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([\\w.]+?)(!=|>=|<=|=|>|<|STARTSWITH|LIKE|IN)(.*)$").matcher(term);
            if (!m.matches()) throw new IllegalArgumentException("invalid query term " + term);
            String v = value(o, m.group(1)), w = m.group(3);
            String op = m.group(2);
            boolean ok;
            switch (op) {
                case "=": ok = w.equals("null") ? v == null || v.isEmpty() : w.equals(v); break;
                case "!=": ok = !w.equals(v); break;
                case "STARTSWITH": ok = v != null && v.startsWith(w); break;
                case "LIKE": ok = v != null && v.contains(w); break;
                case "IN": ok = java.util.Arrays.asList(w.split(",")).contains(v); break;
                default:
                    int c = v == null ? -1 : v.compareTo(w);
                    ok = op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
            }
            if (!ok) return false;
        }
        return true;
    }

    /** A field, or a dot-walked one: "role.sys_id" is the reference itself, "group.name" the referenced record's name. */
    String value(JSONObject o, String field) {
        if (o.has(field)) return o.get(field).toString();
        int dot = field.indexOf('.');
        if (dot < 0 || !o.has(field.substring(0, dot))) return null;
        String ref = o.get(field.substring(0, dot)).toString(), sub = field.substring(dot + 1);
        if (sub.equals("sys_id")) return ref;
        for (String name : server.store.keySet())
            if (name.startsWith("snow/") && server.coll(name).containsKey(ref)) return server.coll(name).get(ref).opt(sub) == null ? null : server.coll(name).get(ref).get(sub).toString();
        return null;
    }

    /** A whole record (reference fields as {link, value} unless links is false), or its given fields. */
    JSONObject project(JSONObject o, String fields, boolean links) {
        if (fields == null || fields.isEmpty()) {
            JSONObject c = new JSONObject(o.toMap());
            c.remove("user_password");
            for (String k : o.keySet())
                if (links && refTable(k) != null) c.put(k, new JSONObject().put("value", o.get(k))
                    .put("link", "http://127.0.0.1:" + server.port() + "/api/now/table/" + refTable(k) + "/" + o.get(k)));
            return c;
        }
        JSONObject c = new JSONObject();
        for (String f : fields.split(",")) {
            String v = value(o, f.trim());
            if (v != null) c.put(f.trim(), v);
        }
        return c;
    }
}
