package branobex.connector;

/**
 * Thrown when a schema has not been defined.
 */
public class SchemaNotDefinedException extends ConnectorException
{
    /**
     * RecordParsingConnector.getSchemaInternal catches this and substitutes a new Schema, so there
     * it does not stop processing. The version stays fixed so serialized instances remain
     * compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     *  Constructor.
     *  Creates a new SchemaNotDefinedException object without any
     *  attached error messages.
     */
    public SchemaNotDefinedException() {
    }

    /**
     *  Constructor.
     *  Creates a new SchemaNotDefinedException object with the specified
     *  error text.
     *
     *  @param error the error message.
     */
    public SchemaNotDefinedException(String error)
    {
    	super(error);
    }
    
    /**
     * Constructor.
     * Creates a new SchemaNotDefinedException object wrapping the
     * given Throwable.
     * 
     * @param t The Throwable object.
     */
    public SchemaNotDefinedException(Throwable t)
    {
    	super(t);
    }

    
    /**
     *  Constructor.
     *  Creates a new SchemaNotDefinedException object with the specified
     *  error text and exception.
     *
     *  @param error the error message.
     *  @param t   Inner exception.
     */
    public SchemaNotDefinedException(String error, Throwable t)
    {
    	super(error, t);
    }

    /**
     *  Constructor.
     *  Creates a new SchemaNotDefinedException object with the specified
     *  error text, suggestion and inner exception.
     *
     *  @param error the error message.
     *  @param suggestion Suggested action.
     *  @param t   Inner exception.
     */
    public SchemaNotDefinedException(String error, String suggestion, Throwable t)
    {
        // The suggestion is passed on to ConnectorException together with the message and the
        // cause.
        super(error, suggestion, t);
    }



}
