package branobex.connector;

import branobex.tools.Message;

/**
 * Exception thrown to indicate that authentication failed and connections 
 * should not be retried.
 *  
 *
 */
public class AuthenticationFailedException extends ConnectorException {

    /**
     * Fixed so serialized forms stay compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public AuthenticationFailedException(){
        // Each constructor passes its arguments to the matching ConnectorException constructor.
        super();
    }

    /**
     * Construct with a simple message string.
     */
    public AuthenticationFailedException(String msg){
        super(msg);
    }

    /**
     * Construct with a nested exception.
     */
    public AuthenticationFailedException(Throwable t){
        super(t);
    }

    /**
     * Construct with both a message and nested exception.
     */
    public AuthenticationFailedException(String msg, Throwable t){
        super(msg, t);
    }

    /**
     * Construct with a localized message.
     */
    public AuthenticationFailedException(Message msg){
        super(msg);
    }

    /**
     * Construct with a localized message and nested exceptions.
     */
    public AuthenticationFailedException(Message msg, Throwable t){
        super(msg, t);
    }

    /**
     * Construct with string literal error, suggestion, and nested throwable.
     */
    public AuthenticationFailedException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }

}
