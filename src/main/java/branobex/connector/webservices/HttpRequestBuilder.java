package branobex.connector.webservices;

import java.util.Map;

import branobex.connector.ConnectorException;

/**
 * Builds the HTTP request of one endpoint from the request options (endpoint, application
 * attributes, provisioning data), resolving the placeholders of its URL, body and headers.
 */
public interface HttpRequestBuilder {

    /**
     * Returns the endpoint with its URL, body and headers ready to send.
     *
     * @param parameters the request options
     * @return EndPoint
     * @throws ConnectorException
     */
    public EndPoint buildRequest(Map<String, Object> parameters) throws ConnectorException;
}
