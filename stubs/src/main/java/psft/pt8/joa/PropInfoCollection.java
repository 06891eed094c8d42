// Stand-in for the ERP application-server client jar (psjoa.jar): a list of property descriptions.
package psft.pt8.joa;

import org.json.JSONArray;

public class PropInfoCollection {
    final JSONArray defs;

    PropInfoCollection(JSONArray defs) {
        this.defs = defs;
    }

    public long getCount() {
        return defs.length();
    }

    public PropInfo item(long index) {
        return index >= 0 && index < defs.length() ? new PropInfo(defs.getJSONObject((int) index)) : null;
    }

    public PropInfo getItemByName(String name) {
        for (int i = 0; i < defs.length(); i++) {
            if (defs.getJSONObject(i).getString("name").equals(name)) {
                return new PropInfo(defs.getJSONObject(i));
            }
        }
        return null;
    }
}
