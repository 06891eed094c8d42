/*
 * Builds an EndPoint for XML requests. buildRequest initialises inherited state from the
 * parameters, then fills in the URL, the body and the headers, in that order. Values are
 * substituted as they are, without conversion. Placeholders left unresolved are removed with a
 * warning.
 */
package branobex.connector.webservices;

import connector.common.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.tools.Message;

public class XmlRequestBuilder extends AbstractHttpRequestBuilder {

    private static final Log LOG = LogFactory.getLog(XmlRequestBuilder.class);

    public XmlRequestBuilder() {
        valueConverter = new ValueConverter() {

            @Override
            Object convert(Object value) {
                // DONT do any value conversion for XML serialization
                return value;
            }

            @Override
            Object cleanupMissingPlaceholders(String value, Map<String, Object>tokenMap) {
               // For every key still in tokenMap, a warning is logged and its "$key$" marker is
               // stripped; for example, "<id>$userId$</id>" becomes "<id></id>".
               for(String key  : tokenMap.keySet()) {
                   LOG.warn("Replace Value : " +value+" not found for "+key+". Please check operation configuration "+endPoint);
                   value = value.replace("$"+key+"$", "");
               }
                return value;
            }
        };
    }

    @SuppressWarnings("unused")
    @Override
    public EndPoint buildRequest(java.util.Map<String, Object> parameters) throws ConnectorException {
        try {
            init(parameters);
        } catch (CloneNotSupportedException e) {
            throw new ConnectorException(e);
        }
        buildUrl();
        buildXmlRequest();
        buildHeader();
        return endPoint;
    }

    /**
     * build Xml request
     *
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private void buildXmlRequest() throws ConnectorException {

        Map<String, Object> attribueMap = new HashMap<String, Object>();
        Map<String, Object> bodyMap = (Map<String, Object>) endPoint.getBody();
        // Form-data bodies are rejected for XML requests; only a body template is supported.
        if (!Util.isEmpty(bodyMap) && bodyMap.get(WebServicesConstants.ATTR_BODYFORMAT) != null
                && bodyMap.get(WebServicesConstants.ATTR_BODYFORMAT).equals(WebServicesConstants.ATTR_FORM_DATA_TYPE)) {
            throw new ConnectorException(new Message("err_msg_rws_formdata_xml", new Object[0]));

        }
        String jsonbody = bodyMap == null ? null : (String) bodyMap.get(WebServicesConstants.ATTR_JSONBODY);
        if (Util.isNotNullOrEmpty(jsonbody)) {
            // The placeholder-resolved template replaces the original jsonBody entry in the
            // endpoint's body map.
            String tokenValue = replacePlaceholder(jsonbody);
            bodyMap.put(WebServicesConstants.ATTR_JSONBODY, tokenValue);
            endPoint.setBody(bodyMap);
            attribueMap.clear();
        }
    }

}
