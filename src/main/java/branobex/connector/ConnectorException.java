package branobex.connector;

import branobex.tools.AbstractLocalizableException;
import branobex.tools.Message;

/**
 * Exception thrown by connectors. It can carry an internal error code
 * that conveys additional information about the failure.
 */
public class ConnectorException extends AbstractLocalizableException {

    /**
     * Kept fixed so serialized instances stay readable after recompiles. Changing it breaks
     * deserialization of previously serialized exceptions.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only the (Throwable, String) constructor assigns this, so it is null for every other
     * constructor.
     */
    private String errorCode;

    public ConnectorException() {
        super();
    }

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is not passed to super. It is only recorded as an Error-type localized message
     * with no arguments.
     */
    public ConnectorException(String message, Throwable cause) {
        super(cause);
        setLocalizedMessage(new Message(Message.Type.Error,message,new Object[0]));
    }
    
    public ConnectorException(Message message) {
        super(message);
    }

    public ConnectorException(Message message, Throwable cause) {
        super(cause);
        setLocalizedMessage(message);
    }
    
    /**
     * This is the one constructor that keeps an error code. No text message is given, only the
     * cause.
     */
    public ConnectorException(Throwable cause, String errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ConnectorException(String error, String suggestion, Throwable cause) {
        super(error, suggestion, cause);
    }
    
    /**
     * An error code to communicate additional information about the exception.
     * 
     * @return The error code.
     */
    public String getErrorCode() {
        // This is null unless the exception was built with the (Throwable, String) constructor.
        return errorCode;
    }
}
