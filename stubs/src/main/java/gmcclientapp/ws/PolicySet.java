/*
 * Stand-in for the mobile control server web-service bean PolicySet (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class PolicySet {

    final Map<String, Object> data;

    PolicySet(Map<String, Object> data) {
        this.data = data;
    }

    public String getDescription() {
        Object v = data.get("description");
        return v == null ? null : v.toString();
    }

    public String getGuid() {
        Object v = data.get("guid");
        return v == null ? null : v.toString();
    }

    public int getHandheldCount() {
        Object v = data.get("handheldCount");
        return v == null ? 0 : ((Number) v).intValue();
    }

    public String getName() {
        Object v = data.get("name");
        return v == null ? null : v.toString();
    }

    public boolean isDefault() {
        return Boolean.TRUE.equals(data.get("default"));
    }
}
