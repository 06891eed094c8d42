// Stand-in for jt400's com.ibm.as400.access.UserObjectsOwnedListEntry (an object a user owns or is
// authorized to, with the user's data authorities).
package com.ibm.as400.access;

import java.util.List;
import java.util.Map;

/**
 * Reads an object map, not a server record; without a "data" list each data-authority getter gives
 * false.
 */
public class UserObjectsOwnedListEntry {

    private final Map<String, Object> object;
    private final List<?> data;

    UserObjectsOwnedListEntry(Map<String, Object> object) {
        this.object = object;
        this.data = object.get("data") instanceof List ? (List<?>) object.get("data") : java.util.Collections.emptyList();
    }

    public String getLibraryName() { return String.valueOf(object.get("library")); }
    public String getObjectName() { return String.valueOf(object.get("name")); }
    public String getObjectType() { return String.valueOf(object.get("type")); }
    public boolean getDataAdd() { return data.contains("*ADD"); }
    public boolean getDataDelete() { return data.contains("*DLT"); }
    public boolean getDataExecute() { return data.contains("*EXECUTE"); }
    public boolean getDataRead() { return data.contains("*READ"); }
    public boolean getDataUpdate() { return data.contains("*UPD"); }
}
