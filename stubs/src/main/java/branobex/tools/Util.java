// Stand-in for the host platform's static helper class (branobex.tools.Util).
package branobex.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PARSE_FORMATS = { DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss",
            "MM/dd/yyyy", "yyyyMMddHHmmss", "yyyyMMdd" };
    private static final Pattern VARIABLE = Pattern.compile("\\$\\(([^)]+)\\)");

    // ---- emptiness and size

    public static boolean isEmpty(String s) { return s == null || s.length() == 0; }
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }

    public static boolean isNullOrEmpty(String s) { return isEmpty(s); }
    public static boolean isNullOrEmpty(Collection<?> c) { return isEmpty(c); }
    public static boolean isNullOrEmpty(Map<?, ?> m) { return isEmpty(m); }
    public static boolean isNullOrEmpty(Object[] a) { return isEmpty(a); }

    public static boolean isNotNullOrEmpty(String s) { return !isEmpty(s); }
    public static boolean isNotNullOrEmpty(Collection<?> c) { return !isEmpty(c); }
    public static boolean isNotNullOrEmpty(Map<?, ?> m) { return !isEmpty(m); }
    public static boolean isNotNullOrEmpty(Object[] a) { return !isEmpty(a); }

    /** True when the string is null or holds only whitespace. */
    public static boolean isNothing(String s) { return s == null || s.trim().length() == 0; }

    public static boolean isAnyNullOrEmpty(String... values) {
        if (values == null) return true;
        for (String s : values)
            if (isEmpty(s)) return true;
        return false;
    }

    public static int size(Collection<?> c) { return c == null ? 0 : c.size(); }
    public static int size(Map<?, ?> m) { return m == null ? 0 : m.size(); }
    public static int size(Object[] a) { return a == null ? 0 : a.length; }
    public static int size(String s) { return s == null ? 0 : s.length(); }

    // ---- conversions

    public static String otoa(Object o) {
        if (o == null) return null;
        if (o instanceof Collection) return listToCsv((Collection<?>) o);
        return o.toString();
    }

    public static String otos(Object o) { return otoa(o); }

    /** True for Boolean.TRUE, a non-zero number, or the text "true" (any case, trimmed). */
    public static boolean otob(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).intValue() != 0;
        return o != null && atob(o.toString());
    }

    public static int otoi(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        return o == null ? 0 : atoi(o.toString());
    }

    /** A string is read as CSV, a collection or array gives its values: maps as they are (a list of settings), others as strings. Null stays null. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<String> otol(Object o) {
        if (o == null) return null;
        if (o instanceof String) return csvToList((String) o);
        List list = new ArrayList();
        for (Object v : asList(o))
            list.add(v == null || v instanceof Map ? v : v.toString());
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> otom(Object o) {
        if (o == null) return null;
        if (o instanceof Map) return (Map<K, V>) o;
        throw new IllegalArgumentException("Not a map: " + o.getClass().getName());
    }

    public static boolean atob(String s) { return s != null && "true".equalsIgnoreCase(s.trim()); }

    /** Leading integer of the string, 0 when it has none. */
    public static int atoi(String s) { return (int) atol(s); }

    public static long atol(String s) {
        if (s == null) return 0;
        Matcher m = Pattern.compile("^[+-]?\\d+").matcher(s.trim());
        if (!m.find()) return 0;
        try {
            return Long.parseLong(m.group());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String itoa(int i) { return Integer.toString(i); }
    public static String ltoa(long l) { return Long.toString(l); }
    public static String ftoa(float f) { return Float.toString(f); }

    public static boolean isInt(String s) {
        if (s == null) return false;
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isBooleanOrNumberOrList(Object o) {
        return o instanceof Boolean || o instanceof Number || o instanceof List;
    }

    // ---- maps

    public static Object get(Map<?, ?> map, String key) { return map == null ? null : map.get(key); }

    public static String getString(Map<?, ?> map, String key) { return otoa(get(map, key)); }

    /** The trimmed string, or null when it is null or holds only whitespace. */
    public static String getString(String s) { return isNothing(s) ? null : s.trim(); }

    public static boolean getBoolean(Map<?, ?> map, String key) { return otob(get(map, key)); }

    // ---- lists and CSV

    /** A list as it is; another collection or an array copied; a single value wrapped. Null stays null. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List asList(Object o) {
        if (o == null) return null;
        if (o instanceof List) return (List) o;
        if (o instanceof Collection) return new ArrayList((Collection) o);
        if (o instanceof Object[]) return new ArrayList(Arrays.asList((Object[]) o));
        List list = new ArrayList();
        list.add(o);
        return list;
    }

    /** Splits CSV text into trimmed, non-empty values; double quotes group a value holding commas. */
    public static List<String> csvToList(String csv) { return csvToList(csv, true); }

    public static List<String> csvToList(String csv, boolean filterEmpty) {
        if (csv == null) return null;
        List<String> list = new ArrayList<String>();
        try {
            RFC4180LineParser parser = new RFC4180LineParser(',');
            parser.setTrimValues(true);
            for (String v : parser.parseLine(csv))
                if (!filterEmpty || !isEmpty(v)) list.add(v);
        } catch (GeneralException e) {
            for (String v : csv.split(","))
                if (!filterEmpty || !isNothing(v)) list.add(v.trim());
        }
        return list;
    }

    public static List<String> stringToList(String s) { return csvToList(s); }

    public static List<String> delimToList(String delim, String s, boolean filterEmpty) {
        if (s == null) return null;
        List<String> list = new ArrayList<String>();
        int start = 0, end;
        while (true) {
            end = s.indexOf(delim, start);
            String token = (end < 0 ? s.substring(start) : s.substring(start, end)).trim();
            if (!filterEmpty || token.length() > 0) list.add(token);
            if (end < 0) break;
            start = end + delim.length();
        }
        return list;
    }

    /** Joins the values with commas, quoting a value that holds a comma or a double quote. Null stays null. */
    public static String listToCsv(Collection<?> list) {
        if (list == null) return null;
        StringBuilder b = new StringBuilder();
        for (Object o : list) {
            if (b.length() > 0) b.append(',');
            if (o == null) continue;
            String v = o.toString();
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0)
                v = '"' + v.replace("\"", "\"\"") + '"';
            b.append(v);
        }
        return b.toString();
    }

    public static <T> Iterable<T> iterate(Iterable<T> it) {
        return it == null ? Collections.<T>emptyList() : it;
    }

    public static <T> Iterable<T> safeIterable(Iterable<T> it) { return iterate(it); }

    public static <T> Iterable<T> safeIterable(T[] array) {
        return array == null ? Collections.<T>emptyList() : Arrays.asList(array);
    }

    public static boolean nullSafeContains(Collection<?> c, Object o) { return c != null && c.contains(o); }

    // ---- comparisons

    public static boolean nullSafeEq(Object a, Object b) { return a == null ? b == null : a.equals(b); }

    public static boolean nullSafeCaseInsensitiveEq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Nulls sort first. */
    public static <T extends Comparable<? super T>> int nullSafeCompareTo(T a, T b) {
        if (a == null) return b == null ? 0 : -1;
        return b == null ? 1 : a.compareTo(b);
    }

    public static boolean nullsafeBoolean(Boolean b) { return b != null && b; }

    // ---- strings

    public static String capitalize(String s) {
        return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String replaceCharacter(String toReplace, String replaceWith, String s) {
        if (s == null || isEmpty(toReplace)) return s;
        return s.replace(toReplace, replaceWith == null ? "" : replaceWith);
    }

    /** Replaces each $(name) with the value of name in the map; unknown names stay as they are. */
    public static String expandVariables(String src, Map<String, ?> vars) {
        if (src == null || vars == null) return src;
        Matcher m = VARIABLE.matcher(src);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = vars.containsKey(name) ? String.valueOf(otoa(vars.get(name))) : m.group();
            m.appendReplacement(b, Matcher.quoteReplacement(value));
        }
        m.appendTail(b);
        return b.toString();
    }

    public static String stackToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // ---- dates and time

    public static String dateToString(Date d) { return dateToString(d, DATE_FORMAT); }

    public static String dateToString(Date d, String format) {
        return d == null ? null : new SimpleDateFormat(format).format(d);
    }

    /** Parses the text in the first of the known formats that reads all of it. */
    public static Date stringToDate(String s) throws ParseException {
        if (s == null) return null;
        String text = s.trim();
        for (String f : PARSE_FORMATS) {
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            fmt.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = fmt.parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) return d;
        }
        throw new ParseException("Unparseable date: " + s, 0);
    }

    /** A Date as it is, a number as epoch milliseconds, digits or a date string parsed. */
    public static Date getDate(Object o) {
        if (o == null || o instanceof Date) return (Date) o;
        if (o instanceof Number) return new Date(((Number) o).longValue());
        String s = o.toString().trim();
        if (s.matches("\\d+")) return new Date(Long.parseLong(s));
        try {
            return stringToDate(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static long computeDifferenceMilli(Date start, Date end) throws GeneralException {
        if (start == null || end == null) throw new GeneralException("Both dates are required");
        return Math.abs(end.getTime() - start.getTime());
    }

    /** Elapsed time between the dates as h:mm:ss.SSS. */
    public static String computeDifference(Date start, Date end) throws GeneralException {
        long ms = computeDifferenceMilli(start, end);
        return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    // ---- environment

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /** The branobex.home system property, else the current directory. */
    public static String getApplicationHome() {
        String home = System.getProperty("branobex.home");
        return isNothing(home) ? System.getProperty("user.dir") : home;
    }
}
