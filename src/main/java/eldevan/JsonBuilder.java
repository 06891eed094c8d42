package eldevan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A simple json document builder.
 */
public class JsonBuilder {

    StringBuffer _buffer;
    Map<String, String> _secrets;

    public JsonBuilder() {
        super();

        // Starts with an empty buffer. reset discards the text built so far but keeps the secret
        // names.
        reset();
    }

    public void addSecret(String s) {
        if (s != null) {
            if (this._secrets == null) {
                this._secrets = new HashMap<String, String>();

            }

            // The map works as a set, with each name as both key and value.
            if (this._secrets.get(s) == null) {
                this._secrets.put(s, s);

            }

        }

    }

    public void addSecrets(String[] secrets) {
        if (secrets != null) {
            for (int i = 0; i < secrets.length; i++) {
                addSecret(secrets[i]);

            }

        }

    }

    public boolean isSecret(String name) {
        // With no secrets added, nothing is masked.
        return (this._secrets != null) ? (this._secrets.get(name) != null)
                : false;
    }

    public void reset() {
        this._buffer = new StringBuffer();
    }

    public void start() {
        comma();
        this._buffer.append("{");
    }

    public void end() {
        this._buffer.append("}");
    }

    public void start(String name) {
        comma();
        this._buffer.append(name);
        this._buffer.append(":");
    }

    public void startArray() {
        comma();
        this._buffer.append("[");
    }

    public void endArray() {
        this._buffer.append("]");
    }

    private void comma() {
        int size = this._buffer.length();

        if (size > 0) {
            char ch = this._buffer.charAt(size - 1);

            // No comma goes right after an opening brace, bracket or a name's colon, so the first
            // member gets none. After "{a:1" the next add gets a comma first.
            if (!(ch == '{' || ch == '[' || ch == ':')) {
                this._buffer.append(",");

            }

        }

    }

    public void add(String name, Object value) {
        // Avoid creating an empty object.

        if (value != null) {
            // Null values are skipped entirely, so no name is written without a value.
            start(name);
            render(this._buffer, this._secrets, name, value);
        }

    }

    public void add(String literal) {
        // Caller is responsible for injecting valid json. No checking.

        this._buffer.append(literal);
    }

    public String toString() {
        return this._buffer.toString();
    }

    /**
     * If you set this SortMapKeys to true, then all map entries will be sorted
     * by key.
     */
    public static boolean SortMapKeys = false;

    /**
     * Date format string. See format details in {@link SimpleDateFormat}.
     */
    public static final String DATE_FORMAT = "M/d/y H:m:s a z";

    /**
     * Render any object as a json string. If the object is a complex type like a
     * Map or Collection, it will be returned as json rich content.
     * 
     * @param value The object to render.
     * @return The json string of the value, or null when not applicable or
     *         supported.
     */
    public static String render(Object value) {
        String json = null;

        if (value != null) {
            StringBuffer b = new StringBuffer();
            render(b, null, null, value);

            if (b.length() > 0) {
                json = b.toString();

            }

        }

        return json;
    }

    private static void render(StringBuffer b, Map<String, String> secrets, String name, Object value) {
        if (value == null) {
            b.append("null");

        } else if (secrets != null && secrets.get(name) != null) {
            // Masking goes by map key or member name at any map depth. Collection elements are
            // rendered without secrets, so maps inside a list are not masked.
            b.append("\"********\"");

        } else if (value instanceof Boolean) {
            b.append(value.toString());

        } else if (value instanceof String) {
            renderString(b, (String)value);

        } else if (value instanceof Number) {
            b.append(value.toString());

        } else if (value instanceof Map<?,?>) {
            Map<?, ?> map = (Map<?, ?>)value;
            b.append("{");

            Set<?> keys = map.keySet();

            if (SortMapKeys) {
                // The SortMapKeys flag is static and shared by all builders. TreeSet needs
                // mutually comparable keys, so mixed key types throw ClassCastException.
                keys = new TreeSet<Object>(keys);

            }

            Iterator<?> it = keys.iterator();
            int count = 0;

            while (it.hasNext()) {
                Object key = it.next();

                // Non-string keys are skipped.
                if (key instanceof String) {
                    Object mapValue = map.get(key);
                    if (count++ > 0) {
                        b.append(", ");
                    }
                    renderString(b, (String)key);
                    b.append(" : ");
                    render(b, secrets, (String)key, mapValue);

                }

            }

            b.append("}");

        } else if (value instanceof Collection<?>) {
            int count = 0;
            b.append("[");
            Iterator<?> it = ((Collection<?>)value).iterator();

            while (it.hasNext()) {
                if (count > 0) {
                    b.append(", ");

                }

                render(b, null, null, it.next());
                count++;

            }

            b.append("]");

        } else if (value instanceof Date) {
            renderDate(b, (Date)value);

        } else {
            // Unsupported types are written as their bare class name, unquoted.
            b.append(value.getClass().getName());

        }

    }

    private static void renderDate(StringBuffer b, Date date) {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. Dates
            // use the JVM default time zone.
            DateFormat df = new SimpleDateFormat(JsonBuilder.DATE_FORMAT);
            df.setTimeZone(TimeZone.getDefault());
            String datestr = df.format(date);
            b.append("\"");
            b.append(datestr);
            b.append("\"");
    }

    /**
     * Implement json string encoding.
     * 
     * @param b String buffer accumulating output.
     * @param value The string value to encode.
     */
    private static void renderString(StringBuffer b, String value) {
        b.append("\"");

        int max = value.length();

        for (int i = 0; i < max; i++) {
            char ch = value.charAt(i);

            // These escapes must come before the control character test, since \b, \f, \n, \r and
            // \t also fall in 0x00-0x1F.
            if (ch == '"' || ch == '\\') {
                b.append("\\").append(ch);

            } else if (ch == '\b') {
                b.append("\\b");

            } else if (ch == '\f') {
                b.append("\\f");

            } else if (ch == '\n') {
                b.append("\\n");

            } else if (ch == '\r') {
                b.append("\\r");

            } else if (ch == '\t') {
                b.append("\\t");

            } else if (!isUnicodeControl(ch)) {
                b.append(ch);

            } else {
                b.append(toUnicodeString(ch));

            }

        }

        b.append("\"");
    }

    /**
     * Return whether a character is considered a unicode control character:
     * characters in the range 0x0000-0x001F and 0x007F-0x009F.
     * 
     * @param ch The character to check.
     * @return True if the value is unicode control character.
     */
    private static boolean isUnicodeControl(char ch) {
        return ch <= 0x1F || (ch == 0x7F) || (ch >= 0x80 && ch <= 0x9F);
    }

    // Spit out 4 character hex value for unicode control character.
    private static String toUnicodeString(int ch) {
        StringBuilder sb = new StringBuilder();
        sb.append("\\u");
        sb.append(Integer.toHexString((0xF000 & ch) >> 12));
        sb.append(Integer.toHexString((0xF00 & ch) >> 8));
        sb.append(Integer.toHexString((0xF0 & ch) >> 4));
        sb.append(Integer.toHexString((0xF & ch)));
        return sb.toString();
    }

}
