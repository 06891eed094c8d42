/*
 * Signals that a create would collide with an existing object. Each constructor passes its
 * arguments unchanged to ConnectorException, except the single-String form, which builds its
 * message from a name.
 */
package eldevan;

import eldevan.tools.Message;

/**
 * Exception be thrown when attempting to create an object that already exists.
 */
public class ObjectAlreadyExistsException extends ConnectorException {

	private static final long serialVersionUID = 1L;

    public ObjectAlreadyExistsException() {
        super();
    }

    /**
     * The name is placed inside quotes, so "alpha" gives: An object named 'alpha' already exists.
     */
    public ObjectAlreadyExistsException(String name) {
		super("An object named '" + name + "' already exists.");
	}

	public ObjectAlreadyExistsException(Message message) { 
		super(message); 
	}

    public ObjectAlreadyExistsException(Throwable t) {
        super(t);
    }
    
    public ObjectAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public ObjectAlreadyExistsException(Message message, Throwable cause) {
        super(message, cause);
    }

    public ObjectAlreadyExistsException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }

}
