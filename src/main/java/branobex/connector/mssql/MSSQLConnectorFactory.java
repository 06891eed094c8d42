/*
 * Picks which SQL Server connector implementation to build for an application from its boolean
 * "useEnhancedConnector" attribute: true yields MSSQLServerConnectorV2, otherwise
 * MSSQLServerConnectorV1, and both get the same application.
 */
package branobex.connector.mssql;

import branobex.connector.AbstractConnector;
import branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1;
import branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2;
import branobex.object.Application;

public class MSSQLConnectorFactory {
    public static AbstractConnector getMSSQLConnectorImpl(Application application){
        Boolean useEnhancedConnector = application.getBooleanAttributeValue("useEnhancedConnector");
        if(useEnhancedConnector){
            return new MSSQLServerConnectorV2(application);
        }else {
            return new MSSQLServerConnectorV1(application);
        }
    }
}
