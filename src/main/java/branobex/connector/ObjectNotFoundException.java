package branobex.connector;

import branobex.tools.Message;

/**
 * An exception that can be thrown in a connector to signal that
 * an object that a connector looks for does not exist.
 */
public class ObjectNotFoundException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException() {
	}

	public ObjectNotFoundException(String message) {
		super(message);
	}

	public ObjectNotFoundException(Throwable t) {
		super(t);
	}

	public ObjectNotFoundException(String message, Throwable t) {
		super(message, t);
	}

	public ObjectNotFoundException(Message message) {
		super(message);
	}

	/**
	 * super(t) sets only the cause; the Message is attached afterwards as the localized message.
	 */
	public ObjectNotFoundException(Message message, Throwable t) {
		super(t);
		setLocalizedMessage(message);
	}
	
	/**
	 * Carries an error text and a separate suggestion text through to ConnectorException.
	 */
	public ObjectNotFoundException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
