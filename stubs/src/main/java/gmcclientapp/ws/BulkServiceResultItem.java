/*
 * Stand-in for the mobile control server web-service bean BulkServiceResultItem (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class BulkServiceResultItem {

    final Map<String, Object> data;

    BulkServiceResultItem(Map<String, Object> data) {
        this.data = data;
    }

    public String getHardError() {
        Object v = data.get("hardError");
        return v == null ? null : v.toString();
    }

    @SuppressWarnings("unchecked")
    public java.util.List<String> getSoftErrors() {
        Object v = data.get("softErrors");
        return v == null ? new java.util.ArrayList<String>() : (java.util.List<String>) v;
    }
}
