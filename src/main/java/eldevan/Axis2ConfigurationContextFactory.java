package eldevan;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * Builds the Axis2 configuration context that web-service stubs are created with.
 */
public class Axis2ConfigurationContextFactory {

    private Axis2ConfigurationContextFactory() {
    }

    /**
     * @param repositoryPath  The Axis2 repository directory, or null for none.
     * @param axis2XmlPath    The axis2.xml to read, or null for Axis2's default configuration.
     * @return A new configuration context.
     */
    public static ConfigurationContext getConfigurationContext(String repositoryPath, String axis2XmlPath) {
        try {
            return ConfigurationContextFactory.createConfigurationContextFromFileSystem(repositoryPath, axis2XmlPath);
        } catch (AxisFault e) {
            throw new ConnectorException(e);
        }
    }
}
