/*
 * Presents a SQL Server connector whose work is done by another AbstractConnector chosen by
 * MSSQLConnectorFactory from the application at construction time. Every operation except
 * getConnectorType logs its name at debug level and then forwards its arguments to that delegate,
 * returning its result and letting its exceptions propagate. setConnectorServices hands the same
 * services to this object and to the delegate, so both see them.
 */
package branobex.connector;

import java.util.List;
import java.util.Map;

import eldevan.ConnectorServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.mssql.MSSQLConnectorFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class MSSQLServerConnector extends AbstractConnector {

	private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);
    private AbstractConnector mssqlConnectorService = null;

	public MSSQLServerConnector(Application application) {
		super(application);
        // The delegate is built once here and reused for every later call; the forwarding methods
        // assume the factory returned one.
        mssqlConnectorService = MSSQLConnectorFactory.getMSSQLConnectorImpl(application);
	}
	
	@Override
	public String getConnectorType() {
		return "Microsoft SQL Server";
	}
	
	@Override
	public void setConnectorServices(ConnectorServices connServices) {
		super.setConnectorServices(connServices);
        // Needed because the delegate is a separate AbstractConnector from this wrapper and would
        // otherwise lack the services the caller supplied.
        mssqlConnectorService.setConnectorServices(connServices);
	}

	@Override
	public void testConfiguration() throws ConnectorException {
		// The guard skips the logging call when debug output is off; the same pattern precedes
		// each forwarding call below.
		if ( _log.isDebugEnabled() ) { _log.debug("-- testConfiguration()"); }
        mssqlConnectorService.testConfiguration();
	}

	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws ConnectorException {
		if ( _log.isDebugEnabled() ) { _log.debug("-- getObject()"); }
        return mssqlConnectorService.getObject(objectType, identity, options);
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		if ( _log.isDebugEnabled() ) { _log.debug("-- getDefaultAttributes()"); }
        return mssqlConnectorService.getDefaultAttributes();
	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {
		if ( _log.isDebugEnabled() ) { _log.debug("-- iterateObjects()"); }
        return mssqlConnectorService.iterateObjects(objectType, filter, options);
	}

	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException, GeneralException {
		if ( _log.isDebugEnabled() ) { _log.debug("-- provision()"); }
        return mssqlConnectorService.provision(plan);
	}

}
