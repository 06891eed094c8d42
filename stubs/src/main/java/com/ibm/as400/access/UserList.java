// Stand-in for jt400's com.ibm.as400.access.UserList (a list of user profiles) over IbmiSystem: user info
// *ALL, *USER (not groups), *GROUP (groups) or *MEMBER (members of the group named by group info); group
// info *NONE, *NOGROUP (profiles in no group) or a group; profile info *ALL, a name or a generic name (AB*).
package com.ibm.as400.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UserList {

    public static final String ALL = "*ALL", USER = "*USER", GROUP = "*GROUP", MEMBER = "*MEMBER", NONE = "*NONE", NOGROUP = "*NOGROUP";

    private final AS400 system;
    private final String userInfo, groupInfo, profileInfo;

    public UserList(AS400 system, String userInfo, String groupInfo) {
        this(system, userInfo, groupInfo, "*ALL");
    }

    public UserList(AS400 system, String userInfo, String groupInfo, String profileInfo) {
        this.system = system;
        this.userInfo = userInfo;
        this.groupInfo = groupInfo;
        this.profileInfo = profileInfo == null ? "*ALL" : profileInfo.toUpperCase();
    }

    public Enumeration<User> getUsers() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException, RequestNotSupportedException {
        IbmiSystem s = system.system();
        Vector<User> users = new Vector<User>();
        synchronized (s) {
            for (Map.Entry<String, Map<String, Object>> e : s.profiles.entrySet()) {
                String name = e.getKey();
                Map<String, Object> p = e.getValue();
                boolean group = IbmiSystem.isGroup(p);
                List<?> sup = p.get("SUPGRPPRF") instanceof List ? (List<?>) p.get("SUPGRPPRF") : Collections.emptyList();
                Object grp = p.get("GRPPRF");
                boolean inGroup = grp != null && !"*NONE".equals(grp);
                if ("*USER".equals(userInfo) && group) continue;
                if ("*GROUP".equals(userInfo) && !group) continue;
                if ("*MEMBER".equals(userInfo) && !(groupInfo.equals(grp) || sup.contains(groupInfo))) continue;
                if (!"*MEMBER".equals(userInfo) && "*NOGROUP".equals(groupInfo) && inGroup) continue;
                if (!"*MEMBER".equals(userInfo) && !Arrays.asList("*NONE", "*NOGROUP").contains(groupInfo)
                        && !(groupInfo.equals(grp) || sup.contains(groupInfo))) continue;
                if (!"*ALL".equals(profileInfo) && !(profileInfo.endsWith("*") ? name.startsWith(profileInfo.substring(0, profileInfo.length() - 1)) : name.equals(profileInfo)))
                    continue;
                users.add(group ? new UserGroup(system, name) : new User(system, name));
            }
        }
        return users.elements();
    }

    /** Releases the list; the stand-in holds nothing open. */
    public void close() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
    }
}
