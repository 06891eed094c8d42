/* Stand-in for the mobile control server web-service bean GUIDs (JAX-WS generated, not served). */
package gmcclientapp.ws;

import java.util.ArrayList;
import java.util.List;

public class GUIDs {

    final List<String> items = new ArrayList<String>();

    public List<String> getItems() {
        return items;
    }
}
