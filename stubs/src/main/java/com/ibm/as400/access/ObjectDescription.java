// Stand-in for jt400's com.ibm.as400.access.ObjectDescription (an object and attributes asked for by
// number: 601 last used date, 305 change date, 405 creator), from IbmiSystem's profiles.
package com.ibm.as400.access;

import java.util.Map;

public class ObjectDescription {

    public static final int LAST_USED_DATE = 601, CHANGE_DATE = 305, CREATOR_USER_PROFILE = 405;
    private final String name;
    private final Map<String, Object> attributes;

    ObjectDescription(String name, Map<String, Object> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    private static String keyword(int attribute) {
        return attribute == LAST_USED_DATE ? "LASTUSED" : attribute == CHANGE_DATE ? "CHANGED" : attribute == CREATOR_USER_PROFILE ? "CREATOR" : null;
    }

    /**
     * Only the three attribute numbers above are mapped in this stub, and any other number gives
     * null, whereas jt400 retrieves the attribute from the system.
     */
    public Object getValue(int attribute) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        String k = keyword(attribute);
        return k == null ? null : attributes.get(k);
    }

    public String getValueAsString(int attribute) throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        Object v = getValue(attribute);
        return v == null ? "" : v.toString();
    }
}
