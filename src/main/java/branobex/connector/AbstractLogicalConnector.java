package branobex.connector;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * Abstract LogicalConnector which contains 
 * abstract methods specific to Logical connectors.
 * 
 */
public abstract class AbstractLogicalConnector extends AbstractConnector implements LogicalConnector {
	
	// Logger
    private static Log log = LogFactory.getLog(AbstractLogicalConnector.class);

    /**
     * Constructor with Application.
     * 
     * @param application the Application.
     */
    public AbstractLogicalConnector(Application application) {
        super(application);
    }
    
    /*
     * Method pass through to the AbstractConnector defined
     * method, to be implemented by subclasses. 
     */
    @Override
    public abstract String getConnectorType();

    /*
     * Method pass through to the AbstractConnector defined
     * method, to be implemented by subclasses. 
     */
    @Override
    public abstract List<Schema> getDefaultSchemas();
    
    /*
     * Method pass through to the AbstractConnector defined
     * method, to be implemented by subclasses. 
     */
    @Override
    public abstract List<AttributeDefinition> getDefaultAttributes();
    
    /*
     * Method pass through to the AbstractConnector defined
     * method, to be implemented by subclasses. 
     */
    @Override
    public abstract List<Application.Feature> getSupportedFeatures();

}
