/* Stand-in for the mobile control server web-service bean ServerList (JAX-WS generated, not served). */
package gmcclientapp.ws;

import java.util.ArrayList;
import java.util.List;

public class ServerList {

    final List<Server> items = new ArrayList<Server>();

    public List<Server> getItems() {
        return items;
    }
}
