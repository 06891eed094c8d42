/*
 * Stand-in for the mobile control server web-service bean Application (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class Application {

    final Map<String, Object> data;

    Application(Map<String, Object> data) {
        this.data = data;
    }

    public String getName() {
        Object v = data.get("name");
        return v == null ? null : v.toString();
    }
}
