package eldevan;

import eldevan.tools.Message;

/**
 * Exception to indicate that an operation cannot be performed either because
 * of an authentication failure or because the provided account does not have
 * permissions to perform the operation.
 */
public class InsufficientPermissionException extends ConnectorException {

	/**
	 * This is the serialized form version. Changing it stops earlier serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The constructors only pass their arguments to ConnectorException, whose rules decide what
	 * getMessage returns.
	 */
	public InsufficientPermissionException() {

	}

    public InsufficientPermissionException(String message) {
		super(message);
	}
	
	public InsufficientPermissionException(Message message) {
	    super(message);
	}

	public InsufficientPermissionException(Throwable t) {
		super(t);
	}
	
    public InsufficientPermissionException(String message, Throwable t) {
		super(message, t);
	}

	public InsufficientPermissionException(Message message, Throwable cause) {
	    super(message, cause);
	}

    /**
     * Creates a new InsufficientPermissionException with the passed message as
     * the detailed error, the passed string as the possible suggestion. The
     * message will also be added to the created exception but in slightly
     * different format.
     * 
     * @param error
     *            The detailed error the exception will point to.
     * @param suggestion
     *            The possible suggestion the exception will report.
     */
    public InsufficientPermissionException(String error, String suggestion, Throwable t) {
        // ConnectorException takes error and suggestion as message keys and composes them with
        // this class's simple name.
        super(error, suggestion, t);
    }
}
