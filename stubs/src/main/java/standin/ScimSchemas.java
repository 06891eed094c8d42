// Stand-in part of the SCIM 2.0 service provider (see RestServer): the core User and Group schemas
// and resource types it serves, and PATCH operations applied to a stored resource.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScimSchemas {

    static JSONObject attr(String name, String type, boolean multi, String mutability, JSONObject... subs) {
        JSONObject a = new JSONObject().put("name", name).put("type", type).put("multiValued", multi)
            .put("required", name.equals("userName")).put("caseExact", false).put("mutability", mutability)
            .put("returned", name.equals("password") ? "never" : "default");
        if (subs.length > 0) a.put("subAttributes", new JSONArray(subs));
        return a;
    }

    static JSONObject schema(String id, String name, JSONObject... attrs) {
        return new JSONObject().put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:Schema"))
            .put("id", id).put("name", name).put("attributes", new JSONArray(attrs))
            .put("meta", new JSONObject().put("resourceType", "Schema"));
    }

    /**
     * These lists hold fewer attributes than the RFC 7643 core schemas, which also define, for
     * instance, nickName, phoneNumbers and addresses for User.
     */
    static List<JSONObject> schemas() {
        List<JSONObject> l = new ArrayList<>();
        l.add(schema(RestServer.SCIM_USER, "User",
            attr("userName", "string", false, "readWrite"),
            attr("name", "complex", false, "readWrite", attr("givenName", "string", false, "readWrite"),
                attr("familyName", "string", false, "readWrite"), attr("formatted", "string", false, "readWrite")),
            attr("displayName", "string", false, "readWrite"),
            attr("title", "string", false, "readWrite"),
            attr("active", "boolean", false, "readWrite"),
            attr("password", "string", false, "writeOnly"),
            attr("emails", "complex", true, "readWrite", attr("value", "string", false, "readWrite"),
                attr("type", "string", false, "readWrite"), attr("primary", "boolean", false, "readWrite")),
            attr("groups", "complex", true, "readOnly", attr("value", "string", false, "readOnly"),
                attr("display", "string", false, "readOnly"), attr("type", "string", false, "readOnly"))));
        l.add(schema(RestServer.SCIM_GROUP, "Group",
            attr("displayName", "string", false, "readWrite"),
            attr("members", "complex", true, "readWrite", attr("value", "string", false, "immutable"),
                attr("display", "string", false, "immutable"), attr("type", "string", false, "immutable"))));
        return l;
    }

    /** The SCIM 1.1 resource descriptors of User and Group, from the same attribute lists. */
    static List<JSONObject> schemas1() {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : schemas()) {
            JSONArray attrs = new JSONArray();
            for (Object a : s.getJSONArray("attributes")) attrs.put(attr1((JSONObject) a));
            l.add(new JSONObject().put("id", "urn:scim:schemas:core:1.0:" + s.getString("name")).put("name", s.getString("name"))
                .put("description", s.getString("name")).put("schema", RestServer.SCIM1)
                .put("endpoint", s.getString("name") + "s").put("attributes", attrs));
        }
        return l;
    }

    static JSONObject attr1(JSONObject a) {
        JSONObject b = new JSONObject().put("name", a.getString("name")).put("type", a.getString("type"))
            .put("multiValued", a.getBoolean("multiValued")).put("description", a.getString("name"))
            .put("schema", RestServer.SCIM1).put("readOnly", a.getString("mutability").equals("readOnly"))
            .put("required", a.getBoolean("required")).put("caseExact", false);
        JSONArray subs = a.optJSONArray("subAttributes");
        if (subs != null) {
            JSONArray s1 = new JSONArray();
            for (Object x : subs) {
                JSONObject sub = attr1((JSONObject) x);
                sub.remove("schema");
                s1.put(sub);
            }
            b.put(a.getBoolean("multiValued") ? "multiValuedAttributeChildName" : "x", a.getString("name").replaceAll("s$", ""));
            b.remove("x");
            b.put("subAttributes", s1);
        }
        return b;
    }

    static List<JSONObject> resourceTypes() {
        List<JSONObject> l = new ArrayList<>();
        for (String[] t : new String[][] {{"User", RestServer.SCIM_USER}, {"Group", RestServer.SCIM_GROUP}})
            l.add(new JSONObject().put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                .put("id", t[0]).put("name", t[0]).put("endpoint", "/" + t[0] + "s").put("schema", t[1])
                .put("meta", new JSONObject().put("resourceType", "ResourceType")));
        return l;
    }

    /** Applies one PATCH operation {"op", "path", "value"} to the stored resource. */
    static void patch(JSONObject o, JSONObject op) {
        String kind = op.getString("op").toLowerCase();
        String path = op.optString("path", null);
        Object value = op.opt("value");
        if (path == null) {
            JSONObject v = (JSONObject) value;
            for (String k : v.keySet()) patch(o, new JSONObject().put("op", kind).put("path", k).put("value", v.get(k)));
            return;
        }
        if (path.startsWith(RestServer.SCIM_USER + ":") || path.startsWith(RestServer.SCIM_GROUP + ":"))
            path = path.substring(path.lastIndexOf(':') + 1);
        int br = path.indexOf('[');
        if (br > 0) {
            // attr[filter] or attr[filter].sub
            String attr = path.substring(0, br);
            ScimFilter f = ScimFilter.parse(path.substring(br + 1, path.indexOf(']')));
            String sub = path.endsWith("]") ? null : path.substring(path.indexOf(']') + 2);
            JSONArray arr = o.optJSONArray(attr);
            // With a valuePath filter, a missing attribute or no matching element changes nothing
            // and returns quietly, while RFC 7644 has a replace that matches no element fail with
            // status 400 and scimType noTarget.
            if (arr == null) return;
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject e = arr.getJSONObject(i);
                if (!f.matches(e)) continue;
                if (kind.equals("remove") && sub == null) arr.remove(i);
                else if (kind.equals("remove")) e.remove(sub);
                else if (sub != null) e.put(sub, value);
                else for (String k : ((JSONObject) value).keySet()) e.put(k, ((JSONObject) value).get(k));
            }
            return;
        }
        String[] parts = path.split("\\.");
        JSONObject target = o;
        for (int i = 0; i < parts.length - 1; i++) {
            JSONObject next = target.optJSONObject(parts[i]);
            if (next == null) target.put(parts[i], next = new JSONObject());
            target = next;
        }
        String last = parts[parts.length - 1];
        if (kind.equals("remove")) {
            target.remove(last);
        } else if (kind.equals("add") && value instanceof JSONArray) {
            JSONArray arr = target.optJSONArray(last);
            if (arr == null) target.put(last, arr = new JSONArray());
            for (Object v : (JSONArray) value) if (!contains(arr, v)) arr.put(v);
        } else if (target.opt(last) instanceof JSONArray && !(value instanceof JSONArray)) {
            throw new IllegalArgumentException("invalidValue: " + last + " is multi-valued");
        } else if (target.opt(last) instanceof JSONObject && value instanceof JSONObject) {
            // a complex value sets only the sub-attributes it gives
            for (String k : ((JSONObject) value).keySet()) target.getJSONObject(last).put(k, ((JSONObject) value).get(k));
        } else {
            target.put(last, value);
        }
    }

    static boolean contains(JSONArray arr, Object v) {
        for (Object e : arr) {
            if (e instanceof JSONObject && v instanceof JSONObject && ((JSONObject) e).similar(v)) return true;
            if (e instanceof JSONObject && v instanceof JSONObject
                && ((JSONObject) e).optString("value").equals(((JSONObject) v).optString("value", null))) return true;
            if (e.equals(v)) return true;
        }
        return false;
    }

    static void removeMember(JSONObject group, String id) {
        JSONArray m = group.optJSONArray("members");
        if (m != null) for (int i = m.length() - 1; i >= 0; i--)
            if (id.equals(m.getJSONObject(i).optString("value"))) m.remove(i);
    }
}
