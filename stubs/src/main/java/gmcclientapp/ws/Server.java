/*
 * Stand-in for the mobile control server web-service bean Server (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class Server {

    final Map<String, Object> data;

    Server(Map<String, Object> data) {
        this.data = data;
    }

    public String getGuid() {
        Object v = data.get("guid");
        return v == null ? null : v.toString();
    }

    public String getHostname() {
        Object v = data.get("hostname");
        return v == null ? null : v.toString();
    }
}
