// Stand-in for the host platform's localizable message (branobex.tools.Message); no catalog here, the key is the pattern.
package branobex.tools;

import java.text.MessageFormat;
import java.util.Arrays;

public class Message {
    public enum Type { Info, Warn, Error }

    private final Type type;
    private final String key;
    private final Object[] args;

    public Message(String key, Object... args) { this(Type.Info, key, args); }

    public Message(Type type, String key, Object... args) {
        this.type = type;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public static Message localize(String key, Object... args) { return new Message(key, args); }

    public String getMessage() {
        if (key == null || args.length == 0) return key;
        Object[] vals = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            vals[i] = (args[i] instanceof Message) ? ((Message) args[i]).getMessage()
                    : (args[i] instanceof Throwable) ? String.valueOf(((Throwable) args[i]).getMessage()) : args[i];
        if (key.indexOf('{') < 0) {
            String list = Arrays.toString(vals);
            return key + ": " + list.substring(1, list.length() - 1);
        }
        try {
            return MessageFormat.format(key, vals);
        } catch (IllegalArgumentException e) {
            return key;
        }
    }

    public String getLocalizedMessage() { return getMessage(); }

    @Override
    public String toString() { return getMessage(); }
}
