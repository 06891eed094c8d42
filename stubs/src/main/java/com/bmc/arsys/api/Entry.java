// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
package com.bmc.arsys.api;

import java.util.TreeMap;

/** An entry of a form: field id to value. */
public class Entry extends TreeMap<Integer, Value> {

    private static final long serialVersionUID = 1L;

    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
