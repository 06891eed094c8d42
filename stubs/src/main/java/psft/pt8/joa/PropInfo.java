// Stand-in for the ERP application-server client jar (psjoa.jar): a component-interface property's
// description (name, type code, collection with its own properties).
package psft.pt8.joa;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropInfo {
    final JSONObject def;

    PropInfo(JSONObject def) {
        this.def = def;
    }

    public String getName() {
        return def.getString("name");
    }

    public long getType() {
        return def.optLong("type", 0);
    }

    public boolean getIsCollection() {
        return def.has("collection");
    }

    public PropInfoCollection getPropertyInfoCollection() {
        return new PropInfoCollection(def.optJSONArray("collection") == null ? new JSONArray() : def.getJSONArray("collection"));
    }
}
