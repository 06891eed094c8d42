/*
 * Declares a connector type that does no work of its own. Apart from reporting its type name and
 * returning null for the proxied application, the default attributes and the default schemas, its
 * operations throw NotImplementedException, and setInstance does nothing. Configuration tests and
 * schema discovery are refused with a message pointing to the Novell IDM connector.
 */
package branobex.connector.nidm;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

import branobex.connector.AbstractConnector;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

@Deprecated
public class NovellDerivedConnector extends AbstractConnector {

    /**
     * The application is handed to AbstractConnector; this class keeps no fields of its own.
     */
    public NovellDerivedConnector(Application application) {
        super(application);
    }

    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException,
            ObjectNotFoundException, AuthenticationFailedException {

        throw new NotImplementedException("authenticate");
    }

    @Override
    public String getConnectorType() {

        // The only descriptive value this connector returns.
        return "Novell IDM - Derived";
    }

    @Override
    public Application getProxiedApplication(String name, Map<String, Object> options) throws ConnectorException {

        // Null here, and in the two default lookups below, means nothing is supplied, rather than
        // an empty object or list.
        return null;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {

        return null;
    }

    @Override
    public List<Schema> getDefaultSchemas() {

        return null;
    }

    @Override
    public String getInstance() {

        throw new NotImplementedException("getInstance");
    }

    /**
     * Accepts and discards the value, so a later getInstance still throws.
     */
    @Override
    public void setInstance(String instance) {

    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {

        throw new NotImplementedException("getObject");
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {

        throw new NotImplementedException("getSupportedFeatures");
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {

        throw new NotImplementedException("iterateObjects");
    }

    @Override
    public void testConfiguration() throws ConnectorException {

        // Refuses testing, so connections have to be checked through the Novell IDM connector.
        throw new NotImplementedException("All Connections must go through Novell IDM connector");
    }

    @Override
    public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {

        throw new NotImplementedException("All Connections must go through Novell IDM connector");
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {

        throw new NotImplementedException("provision");
    }

    @Override
    public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {

        // Reports "provision" as the missing operation, the same text that provision itself uses.
        throw new NotImplementedException("provision");
    }
}
