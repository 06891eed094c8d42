/*
 * Applies paging-step assignments and removals to the endpoint held in the shared PaginationInfo.
 * Each method receives a variable key already split on dots, such as ["requestHeaders","X-Page"],
 * and checks that the first element names the area it handles before writing into the EndPoint.
 * Endpoint URLs and request headers are handled here. Request-body edits are left to subclasses,
 * while application updates and endpoint or application removals only log.
 */
package branobex.connector.webservices.paging;

import connector.common.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.webservices.EndPoint;

public abstract class VariableModifer {

    private static final Log LOG = LogFactory.getLog(VariableModifer.class);

    private PaginationInfo paginationInfo;

    public VariableModifer(PaginationInfo paginationInfo) {
        super();
        this.paginationInfo = paginationInfo;
    }

    public PaginationInfo getPaginationInfo(){
    	return paginationInfo;
    }

	/**
	 * Every element after the "endpoint" keyword is matched on its own: "fullUrl" replaces the
	 * full URL, "relativeUrl" replaces the context URL, and any other name is logged and skipped.
	 * The value must be a String or null for the cast to succeed.
	 */
	public void updateEndpoint(String[] variableElements, Object value) {
        if(Util.isEmpty(variableElements) || !"endpoint".equalsIgnoreCase(variableElements[0])) {
            LOG.debug("PAGING: Update endpoint - Variable key does not begin with keywork 'endpoint': " + variableElements[0]);
            return;
        }

        // The EndPoint is the object held by PaginationInfo, so a change made here is visible to
        // any later reader of that same endpoint.
        EndPoint ep = (EndPoint) paginationInfo.getEndpoint();

        for(String variableElement : variableElements ) {
            if("endpoint".equalsIgnoreCase(variableElement)) {
                continue;
            } 
            
            switch(variableElement) {
	            case "fullUrl":
	            	ep.setFullUrl((String)value);
	            	break;
	            case "relativeUrl":
	            	ep.setContextUrl((String)value);
	            	break;
	            default:
	                LOG.debug("PAGING: Unknown endpoint element: " + variableElement);
	                break;
            }
        }
    }

    public void updateRequestHeaders(String[] variableElements, String value) {
        if(Util.isEmpty(variableElements) || !"requestHeaders".equalsIgnoreCase(variableElements[0])) {
            LOG.debug("PAGING: Update request headers - Variable key does not begin with keywork 'requestHeaders': " + variableElements[0]);
            return;
        }

        // The headers map is created and attached before the length check, so even a key that is
        // then rejected leaves an empty map on the endpoint.
        EndPoint ep = (EndPoint)getPaginationInfo().getEndpoint();
        Map<String, Object> headers = ep.getHeader();
        
        if(null == headers) {
        	headers = new HashMap<>();
        	ep.setHeader(headers);
        }

        // Only a two-part key names a header: ["requestHeaders","Authorization"] stores the value
        // under "Authorization", while a one-part or three-part key changes nothing.
        if(variableElements.length != 2) {
            LOG.debug("PAGING: Nothing to update to headers!");
            return;
        }

        LOG.debug("PAGING: Updating '" + variableElements[1] + " in headers.");
        headers.put(variableElements[1], value);
    }

    public abstract void updateRequestBody(String[] variableElements, Object value);

    public void updateApplication(String[] variableElements, Object value) {
        LOG.debug("PAGING: Updating application is not supported.");
    }

    public void removeFromEndpoint(String[] variableElements) {
        LOG.debug("PAGING: Removing from endpoint is not supported.");
    }

    public void removeFromApplication(String[] variableElements) {
        LOG.debug("PAGING: Removing from application is not supported.");
    }

    public void removeFromRequestHeaders(String[] variableElements) {
        if(Util.isEmpty(variableElements) || !"requestHeaders".equalsIgnoreCase(variableElements[0])) {
            LOG.debug("PAGING: Remove from request headers - Variable key does not begin with keywork 'requestHeaders': " + variableElements[0]);
            return;
        }

        EndPoint ep = (EndPoint)getPaginationInfo().getEndpoint();

        Map<String, Object> headers = ep.getHeader();
        // Nothing is removed when the endpoint has no headers or the key is not exactly keyword
        // plus header name.
        if(Util.isEmpty(headers) || variableElements.length != 2) {
            LOG.debug("PAGING: Nothing to remove from headers!");
            return;
        }

        LOG.debug("PAGING: Removing '" + variableElements[1] + " from headers.");
        headers.remove(variableElements[1]);
    }

    public abstract void removeFromRequestBody(String[] variableElements);
}
