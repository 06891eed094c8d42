/*
 * Signals that a requested object does not exist. Each constructor passes its arguments unchanged
 * to ConnectorException, except the single-String form, which builds its message from a name.
 */
package eldevan;

import eldevan.tools.Message;

/**
 * Exception thrown when an object is not found.
 */
public class ObjectNotFoundException extends ConnectorException {

	private static final long serialVersionUID = 1L;

    public ObjectNotFoundException() {
        super();
    }

    /**
     * The name is placed inside quotes, so "alpha" gives: An object named 'alpha' was not found.
     */
    public ObjectNotFoundException(String name) {
		super("An object named '" + name + "' was not found.");
	}

	public ObjectNotFoundException(Message message) { 
		super(message); 
	}

    public ObjectNotFoundException(Throwable t) {
        super(t);
    }
    
    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectNotFoundException(Message message, Throwable cause) {
        super(message, cause);
    }

    public ObjectNotFoundException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }

}
