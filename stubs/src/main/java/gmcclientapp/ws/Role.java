/*
 * Stand-in for the mobile control server web-service bean Role (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class Role {

    final Map<String, Object> data;

    Role(Map<String, Object> data) {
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

    public String getName() {
        Object v = data.get("name");
        return v == null ? null : v.toString();
    }
}
