/*
 * Creates the connector implementation for a requested version from the application and connector
 * supplied at construction, and returns null for any unknown version.
 */
package branobex.connector.successfactors;

import branobex.connector.AbstractConnector;
import branobex.connector.SuccessFactorsConnector;
import branobex.object.Application;

public class SFFactory {
	
	private Application successFactorsApp;

	private SuccessFactorsConnector successFactorsConn;

	public SFFactory(Application application, SuccessFactorsConnector successFactorsConnector) {
		this.successFactorsApp = application;
		this.successFactorsConn = successFactorsConnector;
	}

	public AbstractConnector getSuccessFactorConnectorImpl(String version) {
		AbstractConnector connector = null;
		// The match is exact, so "1.0.0" returns null, and a null version throws a
		// NullPointerException.
		if (version.equals("1.0")) {
			connector = new SuccessFactorsConnectorImpl(successFactorsApp, successFactorsConn);
		}
		return connector;
	}
}
