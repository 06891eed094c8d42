// Stand-in for the ERP application-server client jar (psjoa.jar): one row of a component interface or
// of one of its collections, backed by the record's map.
package psft.pt8.joa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIItem {
    final PropInfoCollection infos;
    final Map<String, Object> row;

    CIItem(JSONArray defs, Map<String, Object> row) {
        this.infos = new PropInfoCollection(defs);
        this.row = row;
    }

    public Object getPropertyByName(String name) {
        PropInfo info = infos.getItemByName(name);
        if (info == null) {
            return null;
        }
        if (info.getIsCollection()) {
            return new CICollection(info.def.getJSONArray("collection"), row, name);
        }
        Object value = row.get(name);
        return value == null ? "" : value;
    }

    /**
     * Stores any name and value with no property-name check and none of the field edits a real
     * component interface runs on set.
     */
    public void setPropertyByName(String name, Object value) {
        row.put(name, value);
    }

    public PropInfo getPropertyInfoByName(String name) {
        return infos.getItemByName(name);
    }

    public PropInfoCollection getPropertyInfoCollection() {
        return infos;
    }

    static Map<String, Object> newRow(JSONArray defs) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < defs.length(); i++) {
            JSONObject def = defs.getJSONObject(i);
            if (def.has("collection")) {
                row.put(def.getString("name"), new ArrayList<Object>());
            }
        }
        return row;
    }
}
