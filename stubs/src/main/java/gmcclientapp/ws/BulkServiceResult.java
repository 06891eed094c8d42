/* Stand-in for the mobile control server web-service bean BulkServiceResult (JAX-WS generated, not served). */
package gmcclientapp.ws;

import java.util.ArrayList;
import java.util.List;

public class BulkServiceResult {

    final List<BulkServiceResultItem> items = new ArrayList<BulkServiceResultItem>();

    public List<BulkServiceResultItem> getItems() {
        return items;
    }
}
