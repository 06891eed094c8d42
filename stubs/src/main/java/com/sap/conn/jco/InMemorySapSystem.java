// Stand-in for an SAP ABAP system reached over RFC (JCo 3): an in-memory system seeded from a JSON
// file (destination property "jco.inmemory.file"): function interfaces, users and database tables.
// It answers the function modules the connectors call and writes changes back to the file.
// User writes are recorded as change documents, which the change-document modules answer.
package com.sap.conn.jco;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.*;

/**
 * Answers only the modules handled in execute, from JSON read once per absolute file path and kept
 * for the life of the JVM, so a change made to the file by another process is not seen, unlike a
 * live system.
 */
public class InMemorySapSystem {
    private static final Map<String, InMemorySapSystem> systems = new HashMap<>();
    private final Path file;
    private final JSONObject data;

    private InMemorySapSystem(Path file) throws Exception {
        this.file = file;
        this.data = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        if (!data.has("changeDocuments")) {
            // the first change documents: each user's last change (LASTMODIFIED) where the data gives one
            JSONArray docs = new JSONArray();
            JSONObject users = data.optJSONObject("users", new JSONObject());
            for (String name : users.keySet()) {
                JSONObject m = users.getJSONObject(name).optJSONObject("LASTMODIFIED");
                if (m != null) docs.put(new JSONObject().put("BNAME", name).put("UDATE", m.getString("MODDATE")).put("UTIME", m.optString("MODTIME", "00:00:00")).put("TCODE", ""));
            }
            data.put("changeDocuments", docs);
        }
    }

    static synchronized InMemorySapSystem open(String path) throws JCoException {
        if (path == null || !Files.isRegularFile(Paths.get(path)))
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION", "Connect to SAP gateway failed: no system data at " + path);
        Path p = Paths.get(path).toAbsolutePath();
        InMemorySapSystem s = systems.get(p.toString());
        try {
            if (s == null) systems.put(p.toString(), s = new InMemorySapSystem(p));
        } catch (Exception e) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION", "Bad system data " + path + ": " + e.getMessage());
        }
        return s;
    }

    private JSONObject users() { return data.getJSONObject("users"); }

    private JSONObject user(String name) { return name == null ? null : users().optJSONObject(name.toUpperCase()); }

    synchronized void logon(String user, String password) throws JCoException {
        JSONObject u = user(user);
        // A locked user gets the same wrong-password error here, whereas SAP reports the lock with
        // a message of its own.
        if (u == null || !password(u).equals(password) || isLocked(u))
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE", "Name or password is incorrect (repeat logon)");
    }

    private static String password(JSONObject u) { return u.optJSONObject("PASSWORD", new JSONObject()).optString("BAPIPWD"); }

    private static boolean isLocked(JSONObject u) { return "L".equals(u.optJSONObject("ISLOCKED", new JSONObject()).optString("LOCAL_LOCK")); }

    synchronized JCoFunction newFunction(String name) {
        // customer-namespace modules ("/NAMESPACE/NAME") are found by their name after the namespace
        if (name.startsWith("/") && name.indexOf('/', 1) > 0) name = name.substring(name.indexOf('/', 1) + 1);
        JSONObject def = data.getJSONObject("functions").optJSONObject(name);
        if (def == null) return null;
        JCoFunction f = new JCoFunction(name);
        fill(f.imports, def.optJSONObject("import"), false);
        fill(f.exports, def.optJSONObject("export"), false);
        fill(f.tables, def.optJSONObject("tables"), true);
        return f;
    }

    private static void fill(JCoParameterList list, JSONObject params, boolean tables) {
        if (params == null) return;
        for (String p : params.keySet()) {
            Object spec = params.get(p);
            boolean table = tables || spec instanceof JSONObject; // {"table": [columns]}: a table-typed import/export
            if (spec instanceof JSONObject) spec = ((JSONObject) spec).getJSONArray("table");
            if (spec instanceof JSONArray) {
                List<String> cols = new ArrayList<>();
                for (Object c : (JSONArray) spec) cols.add(c.toString());
                list.define(p, table ? new JCoTable(cols) : new JCoStructure(cols));
            } else list.define(p, spec.toString());
        }
    }

    synchronized void execute(JCoFunction f) throws JCoException {
        JCoParameterList in = f.imports;
        String user = in.names.contains("USERNAME") ? in.getString("USERNAME").toUpperCase() : null;
        JSONObject u = user(user);
        boolean changed = false;
        switch (f.name) {
        case "MSS_GET_SY_DATE_TIME":
            // The date and time come from this JVM's clock and time zone, not from the SAP
            // server's.
            Date now = new Date();
            f.exports.setValue("SAPDATE", new SimpleDateFormat("yyyy-MM-dd").format(now));
            f.exports.setValue("SAPTIME", new SimpleDateFormat("HH:mm:ss").format(now));
            return;
        case "BAPI_USER_GETLIST":
            JCoTable list = f.tables.getTable("USERLIST");
            for (String name : new TreeSet<>(users().keySet()))
                if (selected(f.tables.getTable("SELECTION_EXP"), name)) { list.appendRow(); list.setValue("USERNAME", name); }
            if (f.exports.names.contains("ROWS")) f.exports.setValue("ROWS", String.valueOf(list.getNumRows()));
            return;
        case "BAPI_USER_EXISTENCE_CHECK":
            message(f, u == null ? "E" : "I", u == null ? "124" : "088", "User " + user + (u == null ? " does not exist" : " exists"));
            return;
        case "RFC_READ_TABLE":
            readTable(f);
            return;
        case "USR_CHANGE_DOC_USERS":
        case "USR_CHANGE_DOC_ROLES":
            changeDocuments(f);
            return;
        case "RFC_GET_TABLE_ENTRIES":
            JCoTable entries = f.tables.getTable("ENTRIES");
            // WA joins the raw values with no padding to dictionary field lengths, unlike the
            // fixed layout SAP returns.
            for (Map<String, String> r : rows(in.getString("TABLE_NAME"))) { entries.appendRow(); entries.setValue("WA", String.join("", r.values())); }
            return;
        case "PRGN_ACTIVITY_GROUPS_LOAD_RFC":
            JCoTable texts = f.tables.getTable("ACTIVITY_GROUPS_TEXTS");
            for (Map<String, String> r : rows("AGR_DEFINE")) {
                texts.appendRow();
                texts.setValue("AGR_NAME", r.get("AGR_NAME"));
                for (Map<String, String> t : rows("AGR_TEXTS"))
                    if (r.get("AGR_NAME").equals(t.get("AGR_NAME"))) texts.setValue("TEXT", t.get("TEXT"));
            }
            return;
        case "COLL_ACTGROUPS_GET_ACTGROUPS":
            JCoTable children = f.tables.getTable("ACTIVITY_GROUPS_ATTR");
            for (Map<String, String> r : rows("AGR_AGRS"))
                if (r.get("AGR_NAME").equals(in.getString("ACTIVITY_GROUP"))) { children.appendRow(); children.setValue("CHILD_AGR", r.get("CHILD_AGR")); }
            return;
        case "BAPI_HELPVALUES_GET":
            JCoTable help = f.tables.getTable("HELPVALUES");
            String shlp = in.getStructure("EXPLICIT_SHLP").getString("SHLPNAME");
            for (Map<String, String> r : rows(shlp.contains("SINGLE") ? "UST10S" : "UST10C")) { help.appendRow(); help.setValue("HELPVALUES", r.get("PROFN")); }
            return;
        }
        String employee = in.names.contains("EMPLOYEENUMBER") ? in.getString("EMPLOYEENUMBER") : in.names.contains("EMPLOYEE_ID") ? in.getString("EMPLOYEE_ID")
                : in.names.contains("COMPANYCODEID") ? in.getString("COMPANYCODEID") : null;
        if (employee != null) {
            // HR BAPIs: the record of the employee (or company code) fills the export structures, scalars and tables
            JSONObject rec = data.optJSONObject(f.name.contains("COMPANYCODE") ? "companies" : "employees", new JSONObject()).optJSONObject(employee);
            if (rec == null) { message(f, "E", "001", "No data for " + employee); return; }
            for (String p : f.exports.names) {
                Object v = f.exports.current().get(p);
                if (v instanceof JCoStructure && rec.optJSONObject(p) != null)
                    for (String k : rec.getJSONObject(p).keySet()) ((JCoStructure) v).setValue(k, rec.getJSONObject(p).get(k).toString());
                else if (!(v instanceof JCoRecord) && rec.has(p)) f.exports.setValue(p, rec.get(p).toString());
            }
            for (String t : f.tables.names) {
                JSONArray rows = rec.optJSONArray(t);
                JCoTable table = f.tables.getTable(t);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    table.appendRow();
                    for (String k : rows.getJSONObject(i).keySet()) if (table.names.contains(k)) table.setValue(k, rows.getJSONObject(i).get(k).toString());
                }
            }
            return;
        }
        // A module defined in the data but not handled in this method fails with FU_NOT_FOUND,
        // where SAP would run it.
        if (!f.name.startsWith("BAPI_USER_"))
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "FU_NOT_FOUND", "Function module " + f.name + " not implemented in this system");
        if (f.name.equals("BAPI_USER_CREATE1")) {
            if (u != null) { message(f, "E", "224", "User " + user + " already exists"); return; }
            users().put(user, u = new JSONObject());
            store(u, in, f.tables, false);
            message(f, "S", "102", "User " + user + " created");
        } else if (u == null) {
            message(f, "E", "124", "User " + user + " does not exist");
            return;
        } else switch (f.name) {
        case "BAPI_USER_GET_DETAIL":
        case "BAPI_USER_LOCACTGROUPS_READ":
        case "BAPI_USER_LOCPROFILES_READ":
            for (String p : f.exports.names) {
                JCoStructure s = f.exports.current().get(p) instanceof JCoStructure ? f.exports.getStructure(p) : null;
                JSONObject rec = u.optJSONObject(p);
                if (s != null && rec != null && !f.exports.inactive.contains(p))
                    for (String k : rec.keySet()) if (s.names.contains(k)) s.setValue(k, rec.get(k).toString());
            }
            for (String t : f.tables.names) {
                JSONArray rows = u.optJSONArray(t);
                JCoTable table = f.tables.getTable(t);
                if (rows != null && !t.equals("RETURN"))
                    for (int i = 0; i < rows.length(); i++) {
                        table.appendRow();
                        JSONObject rec = rows.getJSONObject(i);
                        for (String k : rec.keySet()) if (table.names.contains(k)) table.setValue(k, rec.get(k).toString());
                    }
            }
            return;
        case "BAPI_USER_CHANGE":
            store(u, in, f.tables, true);
            message(f, "S", "039", "User " + user + " has changed");
            break;
        case "BAPI_USER_DELETE":
            users().remove(user);
            message(f, "S", "040", "User " + user + " deleted");
            break;
        case "BAPI_USER_LOCK":
        case "BAPI_USER_UNLOCK":
            JSONObject lock = u.optJSONObject("ISLOCKED", new JSONObject());
            lock.put("LOCAL_LOCK", f.name.endsWith("UNLOCK") ? "U" : "L");
            lock.put("WRNG_LOGON", "U");
            u.put("ISLOCKED", lock);
            message(f, "S", f.name.endsWith("UNLOCK") ? "048" : "046", "User " + user + (f.name.endsWith("UNLOCK") ? " unlocked" : " locked"));
            break;
        default:
            // *_ASSIGN: the given table replaces the user's assignments; unknown roles/profiles are refused
            if (!complete(f)) return;
            store(u, new JCoParameterList(), f.tables, false);
            message(f, "S", "048", "Assignments of user " + user + " changed");
        }
        Date at = new Date();
        data.getJSONArray("changeDocuments").put(new JSONObject().put("BNAME", user).put("UDATE", new SimpleDateFormat("yyyy-MM-dd").format(at))
                .put("UTIME", new SimpleDateFormat("HH:mm:ss").format(at)).put("TCODE", f.name));
        save();
    }

    /** Change documents from IV_FDATE IV_FTIME to IV_TDATE IV_TTIME into ET_CDRED_OUTPUT: role assignments for the ROLES module, other user changes for USERS. */
    private void changeDocuments(JCoFunction f) {
        String from = f.imports.getString("IV_FDATE") + " " + f.imports.getString("IV_FTIME"), to = f.imports.getString("IV_TDATE") + " " + f.imports.getString("IV_TTIME");
        JCoTable out = f.exports.getTable("ET_CDRED_OUTPUT");
        JSONArray docs = data.getJSONArray("changeDocuments");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            String at = d.getString("UDATE") + " " + d.getString("UTIME");
            if (at.compareTo(from) < 0 || at.compareTo(to) > 0 || d.getString("TCODE").endsWith("ACTGROUPS_ASSIGN") != f.name.endsWith("ROLES")) continue;
            out.appendRow();
            for (String k : d.keySet()) if (out.names.contains(k)) out.setValue(k, d.getString(k));
        }
    }

    /** Copies import structures (only fields flagged in the matching ...X structure when onlyFlagged) and tables into the user. */
    private void store(JSONObject u, JCoParameterList in, JCoParameterList tables, boolean onlyFlagged) {
        for (String p : in.names) {
            JCoStructure s = in.current().get(p) instanceof JCoStructure ? in.getStructure(p) : null;
            if (s == null || p.endsWith("X") && in.names.contains(p.substring(0, p.length() - 1))) continue;
            JCoStructure flags = in.names.contains(p + "X") ? in.getStructure(p + "X") : null;
            if (onlyFlagged && flags == null) continue;
            JSONObject rec = u.optJSONObject(p, new JSONObject());
            for (Map.Entry<String, String> e : s.strings().entrySet())
                if (!onlyFlagged || flags.names.contains(e.getKey()) && "X".equals(flags.getString(e.getKey()))
                        || flags.names.contains(p) && "X".equals(flags.getString(p)))
                    rec.put(e.getKey(), e.getValue());
            u.put(p, rec);
        }
        for (String t : tables.names) {
            JCoTable table = tables.getTable(t);
            if (t.equals("RETURN") || onlyFlagged && table.isEmpty()) continue;
            JSONArray rows = new JSONArray();
            for (int i = 0; i < table.getNumRows(); i++) { table.setRow(i); rows.put(new JSONObject(table.strings())); }
            u.put(t, rows);
        }
    }

    /** Fills the profile type and default role validity, as SAP does; false (with an error message) for an unknown role or profile. */
    private boolean complete(JCoFunction f) {
        for (String t : f.tables.names) {
            JCoTable table = f.tables.getTable(t);
            for (int i = 0; i < table.getNumRows() && !t.equals("RETURN"); i++) {
                table.setRow(i);
                String key = t.equals("PROFILES") ? "BAPIPROF" : "AGR_NAME", name = table.getString(key);
                String type = t.equals("PROFILES") ? (has("UST10S", "PROFN", name) ? "S" : has("UST10C", "PROFN", name) ? "C" : null)
                        : has("AGR_DEFINE", "AGR_NAME", name) ? "R" : null;
                if (type == null) { message(f, "E", "215", (t.equals("PROFILES") ? "Profile " : "Role ") + name + " does not exist"); return false; }
                if (t.equals("PROFILES")) table.setValue("BAPITYPE", type);
                else {
                    if (table.getString("FROM_DAT").isEmpty()) table.setValue("FROM_DAT", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                    if (table.getString("TO_DAT").isEmpty()) table.setValue("TO_DAT", "9999-12-31");
                }
            }
        }
        return true;
    }

    /** USERNAME selection rows (SIGN I, OPTION EQ/BT/CP): a user is selected when any row matches, or when there are none. */
    private static boolean selected(JCoTable selection, String name) {
        boolean any = false;
        for (int i = 0; selection != null && i < selection.getNumRows(); i++) {
            selection.setRow(i);
            if (!"USERNAME".equals(selection.getString("PARAMETER"))) continue;
            any = true;
            String op = selection.getString("OPTION"), low = selection.getString("LOW"), high = selection.getString("HIGH");
            if (op.equals("BT") ? name.compareTo(low) >= 0 && name.compareTo(high) <= 0
                    : op.equals("CP") ? name.matches(low.replace("*", ".*")) : name.equals(low)) return true;
        }
        return !any;
    }

    private boolean has(String table, String column, String value) {
        for (Map<String, String> r : rows(table)) if (value.equals(r.get(column))) return true;
        return false;
    }

    private static void message(JCoFunction f, String type, String number, String text) {
        JCoRecord ret = f.exports.names.contains("RETURN") ? f.exports.getStructure("RETURN") : f.tables.names.contains("RETURN") ? f.tables.getTable("RETURN") : null;
        if (ret == null) return;
        if (ret instanceof JCoTable) ((JCoTable) ret).appendRow();
        ret.setValue("TYPE", type);
        ret.setValue("NUMBER", number);
        ret.setValue("MESSAGE", text);
    }

    private List<Map<String, String>> rows(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        JSONArray rows = data.getJSONObject("tables").optJSONArray(table);
        if (rows != null)
            for (int i = 0; i < rows.length(); i++) {
                Map<String, String> m = new LinkedHashMap<>();
                JSONObject r = rows.getJSONObject(i);
                for (String k : r.keySet()) m.put(k, r.get(k).toString());
                out.add(m);
            }
        return out;
    }

    /** RFC_READ_TABLE: WHERE clause from OPTIONS, columns from FIELDS, rows into DATA (delimited, or fixed width). */
    private void readTable(JCoFunction f) throws JCoException {
        String table = f.imports.getString("QUERY_TABLE");
        if (!data.getJSONObject("tables").has(table))
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "TABLE_NOT_AVAILABLE", "Table " + table + " not available");
        List<Map<String, String>> rows = rows(table);
        StringBuilder where = new StringBuilder();
        JCoTable options = f.tables.getTable("OPTIONS");
        for (int i = 0; i < options.getNumRows(); i++) { options.setRow(i); where.append(options.getString("TEXT")).append(' '); }
        JCoTable fields = f.tables.getTable("FIELDS");
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < fields.getNumRows(); i++) { fields.setRow(i); cols.add(fields.getString("FIELDNAME").trim()); }
        // With no FIELDS given, the columns are the keys of the first row rather than every
        // dictionary field as in SAP, and an empty table gives no columns.
        if (cols.isEmpty() && !rows.isEmpty()) cols.addAll(rows.get(0).keySet());
        String delim = f.imports.getString("DELIMITER");
        Map<String, Integer> width = new HashMap<>();
        // Widths come from the longest value in the data, at least 1, not from the dictionary
        // lengths SAP reports. For values A and ABC in one column the width is 3, so OFFSET and
        // LENGTH change with the rows present.
        for (String c : cols) { int w = 1; for (Map<String, String> r : rows) w = Math.max(w, r.getOrDefault(c, "").length()); width.put(c, w); }
        fields.clear();
        int offset = 0;
        for (String c : cols) {
            fields.appendRow(); fields.setValue("FIELDNAME", c);
            if (fields.names.contains("OFFSET")) { fields.setValue("OFFSET", String.format("%06d", offset)); fields.setValue("LENGTH", String.format("%06d", width.get(c))); }
            offset += width.get(c) + delim.length();
        }
        JCoTable out = f.tables.getTable("DATA");
        // ROWCOUNT, ROWSKIPS and NO_DATA are never read, so every matching row is returned, unlike
        // SAP.
        for (Map<String, String> r : rows) {
            if (where.toString().trim().length() > 0 && !new Where(where.toString(), r).matches()) continue;
            StringBuilder wa = new StringBuilder();
            for (String c : cols) {
                if (wa.length() > 0 || cols.indexOf(c) > 0) wa.append(delim);
                String v = r.getOrDefault(c, "");
                wa.append(delim.isEmpty() ? String.format("%-" + width.get(c) + "s", v) : v);
            }
            out.appendRow();
            out.setValue("WA", wa.toString());
        }
    }

    private void save() {
        try {
            Files.write(file, data.toString(2).getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException("Cannot save system data " + file, e);
        }
    }

    /** Evaluates an ABAP Open SQL WHERE clause (AND/OR/NOT, parentheses, = <> < > <= >= EQ NE LT GT LE GE, LIKE, IN) on one row. */
    private static class Where {
        private final List<String> tokens = new ArrayList<>();
        private final Map<String, String> row;
        private int pos;

        Where(String text, Map<String, String> row) {
            this.row = row;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("'((?:[^']|'')*)'|<>|<=|>=|[=<>(),]|[^\\s=<>(),']+").matcher(text);
            while (m.find()) tokens.add(m.group(1) != null ? "'" + m.group(1).replace("''", "'") : m.group());
        }

        boolean matches() { return or(); }

        private String next() { return pos < tokens.size() ? tokens.get(pos++) : ""; }

        private boolean peek(String t) { return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t); }

        private boolean or() { boolean v = and(); while (peek("OR")) { pos++; v = and() | v; } return v; }

        private boolean and() { boolean v = not(); while (peek("AND")) { pos++; v = not() & v; } return v; }

        private boolean not() {
            if (peek("NOT")) { pos++; return !not(); }
            if (peek("(")) { pos++; boolean v = or(); next(); return v; }
            String field = row.getOrDefault(next().toUpperCase(), "");
            String op = next().toUpperCase();
            boolean negate = op.equals("NOT");
            if (negate) op = next().toUpperCase();
            boolean v;
            if (op.equals("IN")) {
                next();
                v = false;
                for (String t = next(); !t.equals(")") && !t.isEmpty(); t = next()) if (!t.equals(",") && value(t).equals(field)) v = true;
            } else if (op.equals("LIKE")) {
                v = field.matches(value(next()).replace("%", ".*").replace("_", "."));
            } else {
                // Every comparison is between strings, so a numeric column orders by text ('10'
                // sorts before '9'), unlike Open SQL, which compares numbers as numbers.
                int c = field.compareTo(value(next()));
                switch (op) {
                case "=": case "EQ": v = c == 0; break;
                case "<>": case "NE": v = c != 0; break;
                case "<": case "LT": v = c < 0; break;
                case ">": case "GT": v = c > 0; break;
                case "<=": case "LE": v = c <= 0; break;
                default: v = c >= 0;
                }
            }
            return negate != v;
        }

        private String value(String t) { return t.startsWith("'") ? t.substring(1) : row.getOrDefault(t.toUpperCase(), t); }
    }
}
