// Stand-in for jt400's com.ibm.as400.access.UserGroup (a group profile) over the profiles of IbmiSystem.
package com.ibm.as400.access;

import java.util.Enumeration;

public class UserGroup extends User {

    public UserGroup(AS400 system, String name) {
        super(system, name);
    }

    /** The profiles whose group (GRPPRF) or a supplemental group (SUPGRPPRF) is this one. */
    public Enumeration<User> getMembers() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException, RequestNotSupportedException {
        return new UserList(system, "*MEMBER", name).getUsers();
    }
}
