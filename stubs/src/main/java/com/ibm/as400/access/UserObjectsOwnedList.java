// Stand-in for jt400's com.ibm.as400.access.UserObjectsOwnedList (the objects a user owns, or with
// selection relation 1 those it is privately authorized to) from the objects of IbmiSystem.
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filters the in-memory IbmiSystem objects by owner or authority holder per relation, with no
 * server call as jt400 makes, and ignores the file-system selection argument.
 */
public class UserObjectsOwnedList {

    private final AS400 system;
    private final String user;
    private int relation;

    public UserObjectsOwnedList(AS400 system, String user) {
        this.system = system;
        this.user = user.toUpperCase();
    }

    public UserObjectsOwnedList(AS400 system, String user, int selectionFileSystem, int selectionObjectRelation) {
        this(system, user);
        this.relation = selectionObjectRelation;
    }

    public void setSelectionObjectRelation(int relation) {
        this.relation = relation;
    }

    public UserObjectsOwnedListEntry[] getObjectList() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        IbmiSystem s = system.system();
        List<UserObjectsOwnedListEntry> list = new ArrayList<UserObjectsOwnedListEntry>();
        synchronized (s) {
            for (Map<String, Object> o : s.objects) {
                boolean owned = user.equals(o.get("owner"));
                boolean authorized = o.get("authorities") instanceof Map && ((Map<?, ?>) o.get("authorities")).containsKey(user);
                if (relation == 0 ? owned : relation == 1 ? authorized : owned || authorized) list.add(new UserObjectsOwnedListEntry(o));
            }
        }
        return list.toArray(new UserObjectsOwnedListEntry[0]);
    }
}
