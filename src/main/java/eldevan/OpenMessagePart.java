package eldevan;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * A message as a key and its parameters. The key names a pattern in the eldevan.messages bundle;
 * a key the bundle lacks is itself the pattern (connectors often pass plain text). The pattern is
 * filled in with java.text.MessageFormat.
 */
public class OpenMessagePart {

    private static final String BUNDLE = "eldevan.messages";

    private String key;
    private List<Object> parameters;

    public OpenMessagePart(String key, Object... parameters) {
        this.key = key;
        setParameters((parameters != null) ? Arrays.asList(parameters) : null);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = (parameters != null) ? new ArrayList<Object>(parameters) : new ArrayList<Object>();
    }

    public String getMessage() {
        return getLocalizedMessage();
    }

    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault(), TimeZone.getDefault());
    }

    /**
     * Formats the message for the locale; dates in the parameters are shown in the time zone.
     * An empty message gives "".
     */
    public String getLocalizedMessage(Locale locale, TimeZone timezone) {
        if (key == null) {
            return "";
        }
        String pattern = key;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        } catch (MissingResourceException e) {
            // not a bundle key: the key is the text
        }
        if (parameters.isEmpty()) {
            // No parameters: the text is used as it is, so quotes and braces in plain text stay.
            return pattern;
        }
        try {
            MessageFormat format = new MessageFormat(pattern, locale);
            for (Format f : format.getFormats()) {
                if (f instanceof DateFormat && timezone != null) {
                    ((DateFormat) f).setTimeZone(timezone);
                }
            }
            return format.format(parameters.toArray());
        } catch (IllegalArgumentException e) {
            // plain text that is no valid pattern
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getLocalizedMessage();
    }
}
