/*
 * Wraps a message part made by the localization service and forwards reads and changes to it. Each
 * constructor picks the factory method for its type, and the static warn, error and info helpers
 * just pass their type to the three-argument constructor.
 */
package eldevan.tools;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import eldevan.MessageLocalizationHelper;
import eldevan.OpenMessagePart;

public class Message {

    private OpenMessagePart message;

    public enum Type {Info, Warn, Error}

    /**
     * An empty message has no key yet; setKey and setParameters can fill it in later.
     */
    public Message() {
        message = MessageLocalizationHelper.getMessageLocalizationService().createEmptyMessage();
    }

    /**
     * With no type given, the message is built as Info.
     */
    public Message(String key, Object... args) {
        message = MessageLocalizationHelper.getMessageLocalizationService().createInfoMessage(key, args);
    }

    public Message(Type type, String key, Object... args) {
        // Matches the enum name as a string; each of the three constants has a branch, so any
        // non-null type sets message, while a null type throws NullPointerException.
        if (type.toString().equals("Info")) {
            message = MessageLocalizationHelper.getMessageLocalizationService().createInfoMessage(key, args);
        } else if (type.toString().equals("Warn")) {
            message = MessageLocalizationHelper.getMessageLocalizationService().createWarnMessage(key, args);
        } else if (type.toString().equals("Error")) {
            message = MessageLocalizationHelper.getMessageLocalizationService().createErrorMessage(key, args);
        }
    }

    public static Message warn(String key, Object... args) {
        return new Message(Type.Warn, key, args);
    }

    public static Message error(String key, Object... args) {
        return new Message(Type.Error, key, args);
    }

    public static Message info(String key, Object... args) {
        return new Message(Type.Info, key, args);
    }

    public String getMessage() {
        return message.getMessage();
    }

    public String getLocalizedMessage() {
        return message.getLocalizedMessage();
    }

    public String getLocalizedMessage(Locale locale, TimeZone timezone) {
        return message.getLocalizedMessage(locale, timezone);
    }

    @Override
    public String toString() {
        return message.toString();
    }

    /**
     * Changes the wrapped part in place, so every reference to this Message sees the new key.
     */
    public void setKey(String key) {
        message.setKey(key);
    }

    public void setParameters(List<Object> parameters) {
        message.setParameters(parameters);
    }

}
