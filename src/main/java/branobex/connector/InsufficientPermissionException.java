/*
 * A ConnectorException subtype whose constructors each pass their arguments unchanged to the
 * matching parent constructor, so callers can catch permission failures apart from other connector
 * errors while message, cause and suggestion handling stay in the parent.
 */
package branobex.connector;

import branobex.tools.Message;

/**
 * Exception thrown when the connector encounters insufficient privileges.
 */
public class InsufficientPermissionException extends ConnectorException {
	
	private static final long serialVersionUID = 1L;

    public InsufficientPermissionException() {
        super();
    }

    public InsufficientPermissionException(String message) {
        super(message);
    }

    public InsufficientPermissionException(Throwable t) {
        super(t);
    }

    public InsufficientPermissionException(String s, Throwable t) {
        super(s, t);
    }

    public InsufficientPermissionException(Message message) {
        super(message);
    }

    public InsufficientPermissionException(Message message, Throwable t) {
        super(message, t);
    }

    public InsufficientPermissionException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }
}
