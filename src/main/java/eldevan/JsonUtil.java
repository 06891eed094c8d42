/*
 * Converts nested Java maps, collections, strings, numbers, booleans, dates and null into JSON
 * text, and parses JSON text back into HashMap, ArrayList, String, Boolean, Integer, Long, Double
 * and null values. Rendering starts at render(Object), which creates one StringBuffer that the
 * private render fills by recursing on each value's type, handing strings to renderString and
 * dates to renderDate. Parsing starts at the static parse, which creates a fresh JsonParser whose
 * cursor walks the text. Its advance method dispatches on the next non-whitespace character to the
 * string, array, object or number parser, and the array and object parsers call advance again for
 * nested values. The only static state shared between calls is SortMapKeys, which is read each
 * time a map is rendered.
 */
package eldevan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Simple little class for rendering a Java object structure into a JSON
 * string.  Each object is rendered according to the following rules:
 * 
 *   Collection -> JSON array
 *   Map -> JSON object
 *   String -> JSON string
 *   Number -> Number
 *   Boolean -> true/false
 *   null -> null
 *   Date -> M/d/y H:m:s a z
 * 
 */
public class JsonUtil {
    // If this is true keys in a map will be sorted.
    // Otherwise keys will be rendered in whatever order is
    // returned by the Map.keySet method.  If the Map is a TreeMap
    // this will be in sorted order.
    public static boolean SortMapKeys = false;

    // Format used when rendering dates
    public static final String DATE_FORMAT = "M/d/y H:m:s a z";
    
    /**
     * Returns Java null rather than the text null when o itself is null, whereas a null nested
     * inside a map or collection is written as the literal null. An object of an unsupported class
     * anywhere in the structure aborts the whole render with an Exception.
     */
    public static String render(Object o) throws Exception {
        String json = null;
        if ( o != null ) {
            StringBuffer b = new StringBuffer();
            render(b, o);
            if ( b.length() > 0 ) json = b.toString();
        }
        return json;
    }
    
    /**
     * Recurses depth first, appending directly into the single buffer b. The first matching
     * instanceof test wins, so the order of the branches decides how a value that fits more than
     * one type is written.
     */
    private static void render(StringBuffer b, Object o) throws Exception {
        if ( o == null ) {
            b.append("null");
        }
        else 
        if ( o instanceof java.lang.Boolean ) {
            b.append(o.toString());
        }
        else 
        if ( o instanceof String ) {
            renderString(b, (String)o);
        }
        else 
        if ( o instanceof Number ) {
            // TODO: Some numbers may not be real JSON ... 
            b.append(o.toString());
        }
        else 
        if ( o instanceof java.util.Map ) {
            Map map = (Map)o;
            b.append("{");
            Set keys = map.keySet();
            // Copying the keys into a TreeSet sorts them by natural order, which needs mutually
            // comparable keys; a map mixing String and Integer keys makes TreeSet throw
            // ClassCastException after the opening brace has already been appended.
            if ( SortMapKeys )
                keys = new TreeSet(keys);
            Iterator it = keys.iterator();
            int count = 0;
            while (it.hasNext()) {
                Object key = it.next();
                // JSON object keys must all be strings
                if ( key instanceof String ) {
                    Object value = map.get(key);
                    // count only advances for keys that are actually written, so skipping a
                    // non-String key never produces a leading or doubled separator; keys "a", 5,
                    // "b" give {"a" : ..., "b" : ...}.
                    if ( count++ > 0 )
                        b.append(", ");
                    renderString(b, (String)key);
                    b.append( " : ");
                    render(b, value);
                }
            }
            b.append("}");
        }
        else 
        if ( o instanceof Collection ) {
            int count = 0;
            b.append("[");
            Iterator it = ((Collection)o).iterator();
            while (it.hasNext() ) {
                // A separator precedes every element after the first, so a list of 1 and 2 renders
                // as [1, 2] and an empty collection as [].
                if ( count > 0 ) b.append(", ");
                render(b, it.next());
                count++;
            }
            b.append("]");
        }
        else 
        if ( o instanceof Date ) {
            renderDate(b, (Date)o);
        }
        else {
            // Reached for any class not tested above, for example a Character or a Java array, and
            // the message names that class.
            StringBuilder msg = new StringBuilder();
            msg.append("Unable to render object of class: ");
            msg.append(o.getClass().getName());
            throw new Exception(msg.toString());
        }
    }

    /**
     * Each call builds its own SimpleDateFormat, because instances of that class cannot be shared
     * between threads, and formats in the JVM default zone current at the time of the call. The
     * result is wrapped in quotes without passing through renderString.
     */
    private static void renderDate(StringBuffer b, Date d) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getDefault());
        String datestr = df.format(d);
        b.append("\"").append(datestr).append("\"");
    }
    private static void renderString(StringBuffer b, String s) throws Exception {
        b.append("\"");
        int max = s.length();
        for (int i = 0; i < max; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"':
                case '\\':
                    b.append("\\").append(ch);
                    break;
                case '\b':
                    b.append("\\b");
                    break;
                case '\f':
                    b.append("\\f");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                default:
                    if (isUnicodeControl(ch))
                        b.append(toUnicodeString(ch));
                    else 
                        b.append(ch);
                    break;
            }
        }
        b.append("\"");
    }
    /**
     * True for 0x00–0x1F and for 0x7F–0x9F, the second range being DEL and the C1 controls;
     * escaping those is valid JSON even though JSON does not require it.
     */
    private static boolean isUnicodeControl(char ch) {
        return 
          (ch <= 0x1F || (ch >= 0x7F && ch <= 0x9F));
    }

    private static String toUnicodeString(int ch) {
        StringBuilder sb = new StringBuilder();
        sb.append("\\u");
        sb.append(Integer.toHexString((ch&0xF000)>>12));
        sb.append(Integer.toHexString((ch&0xF00)>>8));
        sb.append(Integer.toHexString((ch&0xF0)>>4));
        sb.append(Integer.toHexString((ch&0xF)));
        return sb.toString().toString();
    }

    //////////////////////////////////////////////////////////////////
    //
    // Parser
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Parse a JSON string.
     */
    static private class JsonParser {

        String _json;
        int _length;
        /**
         * Cursor into _json. Every parse method starts with it on the value's first character and
         * leaves it just past the last character that value consumed.
         */
        int _psn;
        /**
         * Reused by every parseString call and cleared with setLength(0) at its start; calls
         * cannot interleave on it, because parseString calls no other parse method and copies the
         * buffer out with toString before it returns.
         */
        StringBuffer _string = new StringBuffer();

        public JsonParser() {
        }

        /**
         * Resets the cursor and length each time, so one instance can parse several texts in turn;
         * an empty or null text yields null.
         */
        public Object parse(String json) {

            Object value = null;
            if (json != null) {
                _json = json;
                _length = json.length();
                _psn = 0;
                if (_length > 0)
                    value = advance();
            }
            return value;
        }

        /**
         * A literal null moves the cursor past four characters and returns null. A character that
         * matches no case also returns null but leaves _psn where it is, so the caller's next
         * delimiter check sees that same character.
         */
        private Object advance() {

            Object value = null;
            skipWhitespace();
            if (_psn < _length) {
                char ch = _json.charAt(_psn);
                if (ch == '"') {
                    value = parseString();
                } else if (ch == '[') {
                    value = parseArray();
                } else if (ch == '{') {
                    value = parseObject();
                } else if (_json.startsWith("null", _psn)) {
                    _psn += 4;
                } else if (_json.startsWith("true", _psn)) {
                    value = new Boolean(true);
                    _psn += 4;
                } else if (_json.startsWith("false", _psn)) {
                    value = new Boolean(false);
                    _psn += 5;
                } else if (ch == '-' || Character.isDigit(ch)) {
                    value = parseNumber();
                }
            }

            return value;
        }

        private void skipWhitespace() {
            while (_psn < _length && Character.isWhitespace(_json.charAt(_psn)))
                _psn++;
        }

        private Object parseString() {

            // start is only used to quote the rest of the text in error messages; the increment
            // that follows skips the opening quote.
            int start = _psn;
            _string.setLength(0);
            _psn++;
            char ch = 0;
            boolean terminated = false;
            while (_psn < _length) {
                ch = _json.charAt(_psn++);
                if (ch == '"') {
                    terminated = true;
                    break;
                }
                if (ch == '\\') {
                    if (_psn < _length) {
                        ch = _json.charAt(_psn++);
                        if (ch == 'b')
                            _string.append("\b");
                        else if (ch == 'f')
                            _string.append("\f");
                        else if (ch == 'n')
                            _string.append("\n");
                        else if (ch == 'r')
                            _string.append("\r");
                        else if (ch == 't')
                            _string.append("\t");
                        else if (ch == 'u') {
                            String unicode = _json.substring(_psn, _psn + 4);
                            _psn += 4;
                            _string.append((char) Integer.parseInt(unicode, 16));
                        } else {
                            _string.append(ch);
                        }
                    } else {
                        throw new InvalidResponseException("Unfinished escape sequence: " + _json.substring(start), null, null);
                    }
                } else {
                    _string.append(ch);
                }
            }

            // Reached when the text ends before a closing quote, for example "abc with no second
            // quote.
            if (!terminated) {
                throw new InvalidResponseException("Unterminated string: " + _json.substring(start), null, null);
            }

            return _string.toString();
        }

        /**
         * For "[1, 2]", the cursor skips '[', advance reads 1, and the ',' is consumed. Then 2 is
         * read and the ']' is consumed, which also ends the loop. InvalidResponseException must be
         * unchecked, since none of these methods declares it.
         */
        private Object parseArray() {

            int start = _psn;
            List array = new ArrayList();

            _psn++;
            char ch = 0;
            while (_psn < _length && ch != ']') {
                skipWhitespace();
                if (_psn < _length) {
                    ch = _json.charAt(_psn);
                    if (ch == ']')
                        _psn++;
                    else {
                        array.add(advance());
                        skipWhitespace();
                        if (_psn < _length) {
                            // The delimiter is consumed here and kept in ch, so a ']' also ends
                            // the loop.
                            ch = _json.charAt(_psn++);
                            if (ch != ',' && ch != ']') {
                                throw new InvalidResponseException("Array elements not delminted: " + _json.substring(start), null, null);
                            }
                        }
                    }
                }
            }

            // For "[1" the text runs out while ch still holds '1', so this check rejects it.
            if (ch != ']') {
                throw new InvalidResponseException("Unterminated array: " + _json.substring(start), null, null);
            }

            return array;
        }

        /**
         * Pairs go into a HashMap, so the order of names is not kept, and a repeated name keeps
         * the value that appears last.
         */
        private Object parseObject() {

            int start = _psn;
            Map object = new HashMap();

            _psn++;
            char ch = 0;
            while (_psn < _length && ch != '}') {

                skipWhitespace();
                if (_psn < _length) {
                    ch = _json.charAt(_psn);
                    if (ch == '}')
                        _psn++;
                    else {
                        // A comma before a name is skipped but is not required, so pairs separated
                        // only by whitespace are also accepted.
                        if (ch == ',') {
                            _psn++;
                        }

                        Object attribute = advance();
                        // Names are read through advance, so any value type can come back; only
                        // strings pass, and {1: 2} or {null: 1} stop here.
                        if (!(attribute instanceof String)) {
                            throw new InvalidResponseException("Object attribute name not a string: " + attribute, null, null);
                        }

                        skipWhitespace();
                        if (_psn >= _length)
                            throw new InvalidResponseException("Untermated attribute: " + _json.substring(start), null, null);

                        ch = _json.charAt(_psn++);
                        if (ch != ':')
                            throw new InvalidResponseException("Missing attribute delimiter: " + _json.substring(start), null, null);

                        Object value = advance();
                        object.put((String)attribute, value);
                    }
                }
            }

            // For {"a": 1 the input ends with ch still holding the ':' read during the delimiter
            // check, so it is rejected here.
            if (ch != '}')
                throw new InvalidResponseException("Unterminated object:" + _json.substring(start), null, null);

            return object;
        }

        /**
         * Any of . e E + - makes a Double. Otherwise the type is Integer if the int form reproduces
         * the text, else Long: "42" gives Integer, "3000000000" Long, "1.5e3" Double 1500.0, "007"
         * Long 7.
         */
        private Object parseNumber() {

            Object number = null;
            int start = _psn;

            // Through advance, the first character is always '-' or a digit, so the scan below
            // only extends the token.
            char ch = _json.charAt(_psn++);
            if (ch == '-' || Character.isDigit(ch)) {

                boolean smellsFloat = false;
                while (_psn < _length) {
                    ch = _json.charAt(_psn);
                    // '+' and '-' after the first character also count as float markers, so "1-2"
                    // is scanned as one token and new Double rejects it with "Invalid number:
                    // 1-2".
                    if (ch == '.' || ch == 'e' || ch == 'E' || ch == '+' || ch == '-') {
                        smellsFloat = true;
                        _psn++;
                    } else if (Character.isDigit(ch)) {
                        _psn++;
                    } else {
                        break;
                    }
                }

                String token = _json.substring(start, _psn);
                try {
                    if (smellsFloat) {
                        number = new Double(token);
                    } else {
                        Long longNum = new Long(token);
                        // The round-trip test catches int overflow: "2147483647" stays an Integer,
                        // but "2147483648" wraps to -2147483648 through intValue, so its text
                        // differs and a Long is kept.
                        if (String.valueOf(longNum.intValue()).equals(token)) {
                            number = new Integer(token);
                        } else {
                            number = longNum;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    throw new InvalidResponseException("Invalid number: " + token, null, null);
                }
            } else {
                throw new InvalidResponseException("Invalid number initial character: " + _json.substring(_psn - 1), null, null);
            }

            return number;
        }

    }

    /**
     * Parse a JSON string.
     */
    static public Object parse(String json) {

        // A null or empty text yields null without creating a parser. A new JsonParser for each
        // call keeps the cursor and string buffer from being shared between calls or threads.
        Object value = null;
        if (json != null) {
            int length = json.length();
            if (length > 0) {
                JsonParser p = new JsonParser();
                value = p.parse(json);
            }
        }
        return value;
    }

}
