package branobex.connector.webservices;

import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.tools.GeneralException;

/**
 * Turns raw HTTP responses into connector data for one endpoint. All endPoints and dynamicParams
 * are passed along with the current endpoint.
 */
public interface HttpResponseParser {

    /**
     * Parses the HTTP response received for the given endpoint.
     *
     * @param response
     * @param endPoint
     * @param isRejoin
     * @param phase
     * @param endPoints
     * @param dynamicParams
     * @throws GeneralException
     * @return Object
     */
    public Object parseResponse(final Object response, final EndPoint endPoint ,
                                final boolean isRejoin, String phase, Map<Integer, EndPoint> endPoints,
                                Map<String,Object> dynamicParams
                               )
                    throws GeneralException;


    public List<Map<String, Object>> getResourceObject(Map<String, String> fieldMap, Object response)
            throws ConnectorException;
}
