// Stand-in for the ERP application-server client jar (psjoa.jar): a collection property (or a find
// result). Like a handle on the server's buffer, it reads the list of rows from its parent row on each
// call, so it sees the rows a later get of the same component interface loaded.
package psft.pt8.joa;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CICollection {
    final JSONArray defs;
    final Map<String, Object> parent;
    final String name;

    CICollection(JSONArray defs, Map<String, Object> parent, String name) {
        this.defs = defs;
        this.parent = parent;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> rows() {
        Object list = parent.get(name);
        if (!(list instanceof List)) {
            parent.put(name, list = new java.util.ArrayList<Object>());
        }
        return (List<Map<String, Object>>) list;
    }

    public long getCount() {
        return rows().size();
    }

    public CIItem item(long index) {
        return index >= 0 && index < rows().size() ? new CIItem(defs, rows().get((int) index)) : null;
    }

    public boolean deleteItem(long index) {
        if (index < 0 || index >= rows().size()) {
            return false;
        }
        rows().remove((int) index);
        return true;
    }

    public CIItem insertItem(long index) {
        if (index > rows().size()) {
            return null; // past the end there is no position to insert at
        }
        Map<String, Object> row = CIItem.newRow(defs);
        rows().add((int) Math.max(0, index), row);
        return new CIItem(defs, row);
    }
}
