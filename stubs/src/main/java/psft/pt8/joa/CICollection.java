// Stand-in for the ERP application-server client jar (psjoa.jar): a collection property (or a find
// result), backed by the record's list of rows.
package psft.pt8.joa;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CICollection {
    final JSONArray defs;
    final List<Map<String, Object>> rows;

    CICollection(JSONArray defs, List<Map<String, Object>> rows) {
        this.defs = defs;
        this.rows = rows;
    }

    public long getCount() {
        return rows.size();
    }

    public CIItem item(long index) {
        return index >= 0 && index < rows.size() ? new CIItem(defs, rows.get((int) index)) : null;
    }

    public boolean deleteItem(long index) {
        if (index < 0 || index >= rows.size()) {
            return false;
        }
        rows.remove((int) index);
        return true;
    }

    public CIItem insertItem(long index) {
        Map<String, Object> row = CIItem.newRow(defs);
        rows.add((int) Math.max(0, Math.min(index, rows.size())), row);
        return new CIItem(defs, row);
    }
}
