/*
 * Stand-in for the mobile control server web-service bean Handheld (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class Handheld {

    final Map<String, Object> data;

    Handheld(Map<String, Object> data) {
        this.data = data;
    }

    public String getGuid() {
        Object v = data.get("guid");
        return v == null ? null : v.toString();
    }
}
