/*
 * Stand-in for the mobile control server web-service bean ConsoleEntity (JAX-WS generated from the
 * server's WSDL, not served): the getters GoodClient and GoodConnector call, over a record of the
 * in-memory server (PublicService).
 */
package gmcclientapp.ws;

import java.util.Map;

public class ConsoleEntity {

    final Map<String, Object> data;

    ConsoleEntity(Map<String, Object> data) {
        this.data = data;
    }

    public String getAlias() {
        Object v = data.get("alias");
        return v == null ? null : v.toString();
    }

    public String getDisplayName() {
        Object v = data.get("displayName");
        return v == null ? null : v.toString();
    }

    public String getDn() {
        Object v = data.get("dn");
        return v == null ? null : v.toString();
    }

    public String getEmailAddress() {
        Object v = data.get("emailAddress");
        return v == null ? null : v.toString();
    }

    public String getGuid() {
        Object v = data.get("guid");
        return v == null ? null : v.toString();
    }

    public String getNativeGuid() {
        Object v = data.get("nativeGuid");
        return v == null ? null : v.toString();
    }
}
