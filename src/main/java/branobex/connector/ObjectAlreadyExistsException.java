/*
 * Signals that an operation failed because the target object already exists; every constructor
 * passes its arguments straight to the matching ConnectorException constructor.
 */
package branobex.connector;

import branobex.tools.Message;

/**
 *  Exception thrown when an operation could not be performed because
 *  the specified object already exists.
 */
public class ObjectAlreadyExistsException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public ObjectAlreadyExistsException() {}

    public ObjectAlreadyExistsException(String message) {
        super(message);
    }

    public ObjectAlreadyExistsException(Throwable t) {
        super(t);
    }

    public ObjectAlreadyExistsException(String message, Throwable t) {
        super(message, t);
    }

    public ObjectAlreadyExistsException(Message message) {
        super(message);
    }

    public ObjectAlreadyExistsException(Message message, Throwable t) {
        super(message, t);
    }

    /**
     * Takes an error text and a suggestion, both handed unchanged to the parent constructor.
     */
    public ObjectAlreadyExistsException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }

}
