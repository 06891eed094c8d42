/*
 * Stand-in for the mobile control server web-service bean ServiceResult (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class ServiceResult {

    final Map<String, Object> data;

    ServiceResult(Map<String, Object> data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public java.util.List<String> getSoftErrors() {
        Object v = data.get("softErrors");
        return v == null ? new java.util.ArrayList<String>() : (java.util.List<String>) v;
    }

    public String getStringResult() {
        Object v = data.get("stringResult");
        return v == null ? null : v.toString();
    }
}
