// Stand-in for the ERP application-server client jar (psjoa.jar): a component interface over the
// session's records. Definition keys: "records" (the record list it works on), "properties",
// "getKeys", "findKeys", "createKeys", "deleteOnSave" (a delete interface), "idsWith" (a property
// getIds adds after each id); a property's "length" is its field size, which a save checks.
package psft.pt8.joa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompIntfc {
    final Session session;
    final JSONObject def;
    final JSONArray defs;
    final Map<String, Object> keys = new HashMap<String, Object>();
    final Map<String, Object> buffer = new HashMap<String, Object>();
    CIItem current;
    boolean interactive, getHistory, editHistory;

    CompIntfc(Session session, JSONObject def) {
        this.session = session;
        this.def = def;
        this.defs = def.getJSONArray("properties");
    }

    public Object getPropertyByName(String name) {
        return current != null ? current.getPropertyByName(name) : keys.get(name);
    }

    public void setPropertyByName(String name, Object value) {
        if (current != null) {
            current.setPropertyByName(name, value);
        } else {
            keys.put(name, value);
        }
    }

    public PropInfo getPropertyInfoByName(String name) {
        return new PropInfoCollection(defs).getItemByName(name);
    }

    public PropInfoCollection getPropertyInfoCollection() {
        return new PropInfoCollection(defs);
    }

    /**
     * The interactive and history flags are stored, but nothing in this stub reads them, so they
     * change nothing, unlike on a real component interface.
     */
    public void setInteractiveMode(boolean interactive) {
        this.interactive = interactive;
    }

    public void setGetHistoryItems(boolean getHistory) {
        this.getHistory = getHistory;
    }

    public void setEditHistoryItems(boolean editHistory) {
        this.editHistory = editHistory;
    }

    public PropInfoCollection getGetKeyInfoCollection() {
        return keyInfos("getKeys");
    }

    public PropInfoCollection getFindKeyInfoCollection() {
        return keyInfos("findKeys");
    }

    public PropInfoCollection getCreateKeyInfoCollection() {
        return keyInfos(def.has("createKeys") ? "createKeys" : "getKeys");
    }

    public boolean get() {
        session.messages.deleteAll();
        Map<String, Object> rec = lookup(keys, "getKeys");
        if (rec == null) {
            return session.message(91, 50, "No rows exist for the specified keys " + keys);
        }
        return load(Session.copy(rec));
    }

    public boolean create() {
        session.messages.deleteAll();
        for (String key : names(def.has("createKeys") ? "createKeys" : "getKeys")) {
            if (keys.get(key) == null || "".equals(keys.get(key))) {
                return session.message(91, 48, "Key " + key + " is required");
            }
        }
        if (lookup(keys, "getKeys") != null) {
            return session.message(91, 49, "The data already exists for the keys " + keys);
        }
        Map<String, Object> row = CIItem.newRow(defs);
        row.putAll(keys);
        return load(row);
    }

    /**
     * Checks only field lengths and the password pair, whereas a real save also runs the
     * component's save edits and PeopleCode.
     */
    public boolean save() {
        session.messages.deleteAll();
        if (current == null) {
            return session.message(91, 51, "Nothing to save: no get or create was done");
        }
        Map<String, Object> row = current.row;
        Map<String, Object> rec = lookup(row, "getKeys");
        List<Map<String, Object>> list = session.records(def.getString("records"));
        if (def.optBoolean("deleteOnSave")) {
            list.remove(rec);
        } else {
            String tooLong = tooLong(defs, row);
            if (tooLong != null) {
                return session.message(91, 52, "The value of " + tooLong + " is longer than its field");
            }
            Object pwd = row.get("Password");
            if (pwd != null && !"".equals(pwd) && !pwd.equals(row.get("ConfirmPassword"))) {
                return session.message(48, 11, "Password and confirm password do not match");
            }
            if (rec != null) {
                list.set(list.indexOf(rec), Session.copy(row));
            } else {
                list.add(Session.copy(row));
            }
        }
        session.write();
        return session.messages.list.isEmpty();
    }

    public boolean cancel() {
        keys.clear();
        buffer.clear();
        current = null;
        return true;
    }

    public CICollection find() {
        session.messages.deleteAll();
        List<String> shown = names("findKeys");
        shown.addAll(names("getKeys"));
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> rec : session.records(def.getString("records"))) {
            boolean match = true;
            for (String key : names("findKeys")) {
                Object want = keys.get(key);
                if (want != null && !"".equals(want) && !like(String.valueOf(rec.get(key)), String.valueOf(want))) {
                    match = false;
                }
            }
            if (match) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (String key : shown) {
                    if (rec.get(key) != null) row.put(key, rec.get(key));
                }
                found.add(row);
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("", found);
        return new CICollection(defs, result, "");
    }

    public String getIds(String delimiter) {
        String key = names("getKeys").get(0);
        String with = def.optString("idsWith", null);
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> rec : session.records(def.getString("records"))) {
            if (sb.length() > 0) sb.append(with == null ? delimiter : delimiter + delimiter);
            sb.append(rec.get(key));
            if (with != null && rec.get(with) != null) sb.append(delimiter).append(rec.get(with));
        }
        return sb.toString();
    }

    // The record goes into the one buffer that collection handles read from.
    boolean load(Map<String, Object> row) {
        buffer.clear();
        buffer.putAll(row);
        current = new CIItem(defs, buffer);
        return true;
    }

    // The first property, also in collection rows, whose value is longer than its "length".
    @SuppressWarnings("unchecked")
    static String tooLong(JSONArray defs, Map<String, Object> row) {
        for (int i = 0; i < defs.length(); i++) {
            JSONObject d = defs.getJSONObject(i);
            Object value = row.get(d.getString("name"));
            if (d.has("collection") && value instanceof List) {
                for (Object r : (List<Object>) value) {
                    String name = tooLong(d.getJSONArray("collection"), (Map<String, Object>) r);
                    if (name != null) return name;
                }
            } else if (d.has("length") && value != null && String.valueOf(value).length() > d.getInt("length")) {
                return d.getString("name");
            }
        }
        return null;
    }

    // A find value matches as a prefix, with % standing for any text, ignoring case.
    static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : (pattern + "%").split("%", -1)) {
            regex.append(java.util.regex.Pattern.quote(part)).append(".*");
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(value).matches();
    }

    Map<String, Object> lookup(Map<String, Object> values, String keyList) {
        for (Map<String, Object> rec : session.records(def.getString("records"))) {
            boolean match = true;
            for (String key : names(keyList)) {
                if (!String.valueOf(rec.get(key)).equals(String.valueOf(values.get(key)))) match = false;
            }
            if (match) return rec;
        }
        return null;
    }

    List<String> names(String keyList) {
        List<String> names = new ArrayList<String>();
        JSONArray arr = def.optJSONArray(keyList);
        for (int i = 0; arr != null && i < arr.length(); i++) names.add(arr.getString(i));
        return names;
    }

    PropInfoCollection keyInfos(String keyList) {
        JSONArray list = new JSONArray();
        for (String name : names(keyList)) {
            PropInfo info = getPropertyInfoByName(name);
            list.put(info != null ? info.def : new JSONObject().put("name", name));
        }
        return new PropInfoCollection(list);
    }
}
