// Stand-in for the host platform's checked exception carrying a localizable Message (branobex.tools.AbstractLocalizableException).
package branobex.tools;

public abstract class AbstractLocalizableException extends Exception {
    private static final long serialVersionUID = 1L;

    private Message message;
    private Message detailedError;
    private Message possibleSuggestion;

    public AbstractLocalizableException() { super(); }

    public AbstractLocalizableException(String message) {
        super(message);
        if (message != null) setLocalizedMessage(new Message(Message.Type.Error, message));
    }

    public AbstractLocalizableException(Throwable cause) { super(cause); }

    public AbstractLocalizableException(Message message) { setLocalizedMessage(message); }

    public AbstractLocalizableException(String message, Throwable cause) {
        super(message, cause);
        if (message != null) setLocalizedMessage(new Message(Message.Type.Error, message));
    }

    public AbstractLocalizableException(String error, String suggestion, Throwable cause) {
        super(cause);
        if (error != null) setDetailedError(error);
        if (suggestion != null) setPossibleSuggestion(suggestion);
    }

    @Override
    public String getMessage() {
        if (detailedError != null)
            return detailedError.getMessage() + (possibleSuggestion != null ? " " + possibleSuggestion.getMessage() : "");
        if (message != null) return message.getMessage();
        Throwable cause = getCause();
        if (cause == null) return super.getMessage();
        String msg = cause.getLocalizedMessage();
        return msg != null ? msg : cause.getClass().getSimpleName();
    }

    @Override
    public String getLocalizedMessage() { return getMessage(); }

    public void setLocalizedMessage(Message message) { this.message = message; }

    public Message getDetailedError() { return detailedError; }
    public void setDetailedError(String key, Object... args) { detailedError = new Message(Message.Type.Error, key, args); }
    public void setPossibleSuggestion(String key, Object... args) { possibleSuggestion = new Message(Message.Type.Info, key, args); }
}
