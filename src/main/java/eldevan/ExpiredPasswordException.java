package eldevan;

import eldevan.tools.Message;

/**
 * Exception that indicates that the password for the given user has expired (or
 * needs to be reset).
 */
public class ExpiredPasswordException extends AuthenticationFailedException {

	/**
	 * Every constructor only delegates, so message resolution follows ConnectorException's rules.
	 */
	public ExpiredPasswordException() {

	}

	public ExpiredPasswordException(String username) {
		// A null username appears as the text "null", giving "The password for 'null' has
		// expired."
		super("The password for '" + username + "' has expired.");
	}

	public ExpiredPasswordException(Message message) {
		super(message);
	}

    public ExpiredPasswordException(String message, Throwable t) {
		super(message, t);
	}
	
	public ExpiredPasswordException(Message message, Throwable cause) {
	    super(message, cause);
	}
	
    public ExpiredPasswordException(Throwable t) {
		super(t);
	}

    /**
     * Creates a new ExpiredPasswordException with the passed message as the detailed error, the passed string as the
     * possible suggestion. The message will also be added to the created exception but in slightly different format.
     * 
     * @param error
     *            The detailed error the exception will point to.
     * @param suggestion
     *            The possible suggestion the exception will report.
     */
    public ExpiredPasswordException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }
}
