package branobex.connector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Abstract connector implementation. Shares common methods
 * for IQservice based connectors.
 *
 */
public abstract class AbstractIQserviceConnector extends AbstractConnector {

    /** 
     * Logger */
    private static Log _log = LogFactory.getLog(AbstractIQserviceConnector.class);

    public AbstractIQserviceConnector(Application application){
        super(application);
    }

    public AbstractIQserviceConnector(Application application, String instance) {
        super(application, instance);
    }


    /**
     * @see branobex.connector.Connector#getDependencyData()
     */
    @Override
	public Map<String, Object> getDependencyData() throws ConnectorException {
        // Shared by IQService connectors to report service status through an RPC call.
        Map<String, Object> state = null;

        try {
            if ( _log.isDebugEnabled()) _log.debug("AbstractIQserviceConnector :: getDependencyData() : Enter");

            RPCService service = getService();

            // Set the request to DependancyData with no parameters
            RpcRequest request = new RpcRequest("DependancyData", "getDependancyData", null);

            // Get the attributes from the response
            RpcResponse response = service.execute(request);

            // Create a Map for the state
            state = response.getResultAttributes();

        } catch(Exception e) {
            // On any failure, returns a status map instead of throwing, keyed "IQService" with a
            // Name and an IQServiceStatus.
            state = new HashMap<String, Object>();
			Map<String, Object> data = new HashMap<String, Object>();
            data.put("Name", "IQService");

            String message = e.getMessage();
            // Case-insensitive match; this error means the service answered but lacks this call,
            // so it counts as running.
            if ( message != null && message.toLowerCase().contains( "Invalid service" .toLowerCase() ) ) {
               data.put("IQServiceStatus", "Running : VersionInfo Functionality not available.");
            } else {
               data.put("IQServiceStatus", "Not Reachable : " + message);
            }
            state.put("IQService", data);
        }

        if ( _log.isDebugEnabled()) _log.debug("AbstractIQserviceConnector :: getDependencyData(): Exit");
        return state;
    }

    /**
     *  Get the RPCService for thie IQservice host
     *
     * @return The RPCService object that can make the RPC call.
     */
    protected RPCService getService() throws ConnectorException  {
        String host = null;
        // Always replaced by the required IQServicePort attribute; a missing attribute throws
        // instead.
        int    port = 5050;
        RPCService service = null;

        try {
            //Pull the host and port out of the application
            host = getRequiredStringAttribute("IQServiceHost");
            port = getRequiredIntAttribute("IQServicePort");

            //create a new service that uses these parameters
            service= new RPCService(host, port);

            service.setConnectorServices( getConnectorServices());
            return service;

        }catch (GeneralException ge) {
           // Missing host or port surfaces as ConnectorException.
           throw new ConnectorException(ge);
        }

    }
}
