// Stand-in part of the SCIM 2.0 service provider (see RestServer): parses and evaluates a SCIM
// filter ("userName eq \"x\" and (active eq true or title pr)") against a resource's JSON.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScimFilter {

    static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()]+)");

    public abstract boolean matches(JSONObject o);

    /**
     * Parses filters without valuePath brackets: a filter such as emails[type eq "work"], which
     * the RFC 7644 filter grammar allows, leaves "emails[type" as the attribute token and "]" as a
     * stray token, so this stub throws IllegalArgumentException where a SCIM 2.0 provider would
     * accept it.
     */
    public static ScimFilter parse(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) tokens.add(m.group(1));
        int[] pos = {0};
        ScimFilter f = or(tokens, pos);
        if (pos[0] != tokens.size()) throw new IllegalArgumentException("invalid filter: " + text);
        return f;
    }

    static ScimFilter or(List<String> t, int[] pos) {
        ScimFilter left = and(t, pos);
        while (pos[0] < t.size() && t.get(pos[0]).equalsIgnoreCase("or")) {
            pos[0]++;
            ScimFilter l = left, r = and(t, pos);
            left = new ScimFilter() { public boolean matches(JSONObject o) { return l.matches(o) || r.matches(o); } };
        }
        return left;
    }

    static ScimFilter and(List<String> t, int[] pos) {
        ScimFilter left = factor(t, pos);
        while (pos[0] < t.size() && t.get(pos[0]).equalsIgnoreCase("and")) {
            pos[0]++;
            ScimFilter l = left, r = factor(t, pos);
            left = new ScimFilter() { public boolean matches(JSONObject o) { return l.matches(o) && r.matches(o); } };
        }
        return left;
    }

    static ScimFilter factor(List<String> t, int[] pos) {
        if (pos[0] >= t.size()) throw new IllegalArgumentException("invalid filter: unexpected end");
        String tok = t.get(pos[0]++);
        if (tok.equalsIgnoreCase("not")) {
            ScimFilter f = factor(t, pos);
            return new ScimFilter() { public boolean matches(JSONObject o) { return !f.matches(o); } };
        }
        if (tok.equals("(")) {
            ScimFilter f = or(t, pos);
            if (pos[0] >= t.size() || !t.get(pos[0]++).equals(")")) throw new IllegalArgumentException("invalid filter: missing )");
            return f;
        }
        String attr = tok;
        String op = t.get(pos[0]++).toLowerCase();
        Object value = null;
        if (!op.equals("pr")) {
            String v = t.get(pos[0]++);
            // A quoted value is unescaped only for \", whereas RFC 7644 takes a comparison value
            // as a JSON string, so other escapes such as \n stay as written in this stub.
            value = v.startsWith("\"") ? v.substring(1, v.length() - 1).replace("\\\"", "\"") : JSONObject.stringToValue(v);
        }
        Object val = value;
        return new ScimFilter() {
            public boolean matches(JSONObject o) {
                for (Object a : values(o, attr)) if (compare(a, op, val)) return true;
                return false;
            }
        };
    }

    /** The values at a dotted attribute path; a multi-valued attribute gives each of its values. */
    static List<Object> values(Object o, String path) {
        List<Object> out = new ArrayList<>();
        int c = path.lastIndexOf(':');
        if (c > 0 && path.startsWith("urn:")) path = path.substring(c + 1);
        collect(o, path.split("\\."), 0, out);
        return out;
    }

    static void collect(Object o, String[] p, int i, List<Object> out) {
        if (o instanceof JSONArray) {
            for (Object e : (JSONArray) o) collect(e, p, i, out);
            return;
        }
        if (i == p.length) { out.add(o); return; }
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String k : j.keySet()) if (k.equalsIgnoreCase(p[i])) collect(j.get(k), p, i + 1, out);
            if (i == p.length - 1 && p[i].equalsIgnoreCase("value") && !j.has("value")) return;
        } else if (i == p.length - 1 && p[i].equalsIgnoreCase("value")) {
            out.add(o);
        }
    }

    static boolean compare(Object a, String op, Object v) {
        if (a == null || a == JSONObject.NULL) return false;
        if (op.equals("pr")) return true;
        if (a instanceof Number && v instanceof Number) {
            int c = Double.compare(((Number) a).doubleValue(), ((Number) v).doubleValue());
            return cmp(c, op);
        }
        String s = a.toString().toLowerCase(), w = String.valueOf(v).toLowerCase();
        // dateTime values (meta.lastModified) compare as instants
        if (s.matches(DATE) && w.matches(DATE)) return cmp(java.time.Instant.parse(a.toString().toUpperCase()).compareTo(java.time.Instant.parse(String.valueOf(v).toUpperCase())), op);
        switch (op) {
            case "eq": return s.equals(w);
            case "ne": return !s.equals(w);
            case "co": return s.contains(w);
            case "sw": return s.startsWith(w);
            case "ew": return s.endsWith(w);
            default: return cmp(s.compareTo(w), op);
        }
    }

    static final String DATE = "\\d{4}-\\d\\d-\\d\\dt\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?z";

    static boolean cmp(int c, String op) {
        switch (op) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            case "le": return c <= 0;
            default: throw new IllegalArgumentException("unknown filter operator " + op);
        }
    }
}
