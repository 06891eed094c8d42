package eldevan;

import eldevan.tools.Message;

/**
 * Base Connector exception that can contain up to three messages:
 * The detailedError that identifies the problem.
 * The possibleSuggestion that offer suggestions on how resolve the problem.
 * The getMessageInstance which is a Java resource bundle compliant message from
 * an end users's perspective.
 */
public class ConnectorException extends RuntimeException {
	
	/**
	 * This is the resolved message that getMessage shows. complyMessageStandard rebuilds it
	 * whenever detailedError is set.
	 */
	private Message message;
    private Message detailedError;
    private Message possibleSuggestion;
    
    /**
     * Default constructor.
     */
    public ConnectorException() {

    }

    /**
     * Construct the Connectors exception with a message. The
     * message provided will be used in getLocalizedMessage / GetMessage as a
     * fallback if no detailedError / possibleSuggestion are set.
     * 
     * @param message The localized message to display to the user when this
     *                exception is thrown.
     */
    public ConnectorException(String message) {
        // Sets both the Throwable detail text and the Message, but getMessage is overridden to
        // read only the Message.
        super(message);
        setLocalizedMessage(new Message(Message.Type.Error, message));
    }

    /**
     * Construct the Connectors exception with a message. The
     * message provided will be used getLocalizedMessage / GetMessage as a fallback
     * if no detailedError / possibleSuggestion are set.
     * 
     * @param message The localized message to display to the user when this
     *                exception is thrown.
     */
    public ConnectorException(Message message) {
        // Throwable's own detail text stays null here. getMessage reads only this Message.
        setLocalizedMessage(message);
    }

    /**
     * Construct the Connectors exception with a root cause. The message of the
     * cause will be used in getLocalizedMessage / GetMessage as a
     * fallback if no detailedError / possibleSuggestion are set.
     * 
     * @param t The root cause of this exception.
     */
    public ConnectorException(Throwable t) {
        // No Message is set, so getMessage falls back to the cause's localized message.
        super(t);

    }

    /**
     * Construct the Connectors exception with a message and a root cause. The
     * message provided will be used in getLocalizedMessage / GetMessage as a
     * fallback if no detailedError / possibleSuggestion are set.
     * 
     * @param message The localized message to display to the user when this
     *                exception is thrown.
     * @param t       The root cause of this exception.
     */
    public ConnectorException(String message, Throwable t) {
        super(message, t);
        setLocalizedMessage(new Message(Message.Type.Error, message));
    }

    /**
     * Construct the Connectors exception with a message and a root cause. The
     * message provided will be used in getLocalizedMessage / GetMessage as a
     * fallback if no detailedError / possibleSuggestion are set.
     * 
     * @param message The localized message to display to the user when this
     *                exception is thrown.
     * @param cause   The root cause of this exception.
     */
    public ConnectorException(Message message, Throwable cause) {
        super(cause);
        setLocalizedMessage(message);
    }

    /**
     * Creates a new ConnectorException with the passed message as the detailed
     * error, the passed string as the possible suggestion. The message will
     * also be added to the created exception but in slightly different format.
     * 
     * @param error       The detailed error the exception will point to.
     * @param suggestion  The possible suggestion the exception will report.
     * @param t           The root cause of this exception.
     */
    public ConnectorException(String error, String suggestion, Throwable t) {
        super(t);
        // error goes through setDetailedError(String, Object...), so it is taken as a message key
        // with no arguments. suggestion is handled the same way, at Info level.
        if (error != null) {
            setDetailedError(error);
        }
        if (suggestion != null) {
            setPossibleSuggestion(suggestion);
        }
    }

    /**
     * Returns the detail message string of this throwable.
     *
     * @return The detail message string of this <code>Throwable</code>
     *         instance (which may be <code>null</code>).
     *
     * @see #getLocalizedMessage
     */
    @Override
    public String getMessage() {
        // Must run first. When detailedError is set, it replaces any message given through a
        // constructor or setLocalizedMessage.
        complyMessageStandard();
        if (message != null) {
            return message.getMessage();
        }

        // Without a Message this is the cause's text, or "" when there is no cause. It is never
        // null.
        return getCauseMessage();
    }

    /**
     * Returns a localized description of this throwable.
     * 
     * <p>
     * Falls back to the message of the cause when no message is set.
     * 
     * @return The localized description of this <code>Throwable</code> instance.
     */
    @Override
    public String getLocalizedMessage() {
        complyMessageStandard();
        if (message != null) {
            return message.getLocalizedMessage();
        }

        return getCauseMessage();
    }

    /**
     * Get a message for reporting the cause message, localized message or exception
     * name.
     * 
     * @return Localized message from root exception.
     */
    private String getCauseMessage() {
        String msg = "";
        Throwable cause = super.getCause();
        if (cause != null) {
            msg = cause.getLocalizedMessage();
            if (msg == null) {
                // A cause with no message is reported by its class name, e.g. "IOException".
                msg = cause.getClass().getSimpleName();
                if (msg == null) {
                    msg = "Unknown Exception";
                }
            }
        }
        return msg;
    }

    /**
     * Create a consistent string representation of the exception to display to end
     * users.
     */
    private void complyMessageStandard() {
        if (detailedError != null) {
            if (possibleSuggestion != null) {
                // Arguments go in the order class name, suggestion, detailed error, and the
                // message key's pattern relies on that order.
                message = new Message(Message.Type.Error, "msg_with_suggestion", getClass().getSimpleName(),
                        possibleSuggestion, detailedError);

            } else {
                // Without a suggestion, only the class name and the detailed error are passed.
                message = new Message(Message.Type.Error, "msg_no_suggestion", getClass().getSimpleName(),
                        detailedError);

            }
		}

	}
	
	/**
	 * Set the localized message.
	 * @param message The localized message or null.
	 */
	public void setLocalizedMessage(Message message) {
		this.message = message;
	}

    /**
     * Returns the technical error.
     * 
     * @return The technical error.
     */
    public Message getDetailedError() {
        return detailedError;
    }

    /**
     * Sets the detailed error by compiling a new message with an localizable error key. The level is set to Error.
     * 
     * @param key  Code associated with predefined message.
     * @param args Zero or more custom arguments to be merged with localized pattern.
     */
    public void setDetailedError(String key, Object... args) {
        // The Error level is fixed here. Use setDetailedError(Message) for another level.
        setDetailedError(new Message(Message.Type.Error, key, args));
    }

    /**
     * Sets the detailed error.
     * 
     * @param error The technical error.
     */
    public void setDetailedError(Message error) {
        detailedError = error;
    }

    /**
     * Returns the possibleSuggestion or null if none.
     * 
     * @return The possible possibleSuggestion or null if none.
     */
    public Message getPossibleSuggestion() {
        return possibleSuggestion;
    }

    /**
     * Set the possibleSuggestion to a Message with the level set to Info;
     * 
     * @param key  Code associated with predefined message.
     * @param args Zero or more custom arguments to be merged with localized pattern.
     */
    public void setPossibleSuggestion(String key, Object... args) {
        setPossibleSuggestion(new Message(Message.Type.Info, key, args));
    }

    /**
     * Set the possibleSuggestion.
     * 
     * @param suggestion suggestion message.
     */
    public void setPossibleSuggestion(Message suggestion) {
        possibleSuggestion = suggestion;
    }
    
    /**
     * Return the message of this exception as a Message object.
     * 
     * @return The message if set, otherwise a new message that reports the
     *         localized message string.
     */
    public Message getMessageInstance() {
        // Reads the field before complyMessageStandard has run. A detailedError set without an
        // earlier getMessage call therefore falls through to the wrapped plain text below.
        if (message != null) {
            return message;
        }

        // Fall back to the plain localized text.
        return new Message(Message.Type.Error, "msg_plain_text", getLocalizedMessage());
    }
}
