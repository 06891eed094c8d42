// Stand-in for jt400's com.ibm.as400.access.User (an IBM i user profile), over the profiles of IbmiSystem.
// Getters read the profile's CL keywords (TEXT, STATUS, USRCLS, ...).
package com.ibm.as400.access;

import java.util.List;
import java.util.Map;

/**
 * Each getter reads the in-memory profile again on every call, so a change made through
 * CommandCall shows without any reload, whereas jt400 retrieves this information from the system.
 */
public class User {

    final AS400 system;
    final String name;

    public User(AS400 system, String name) {
        this.system = system;
        this.name = name == null ? null : name.toUpperCase();
    }

    Map<String, Object> profile() {
        try {
            Map<String, Object> p = system.system().profile(name);
            if (p == null) throw new IllegalStateException("CPF2204 User profile " + name + " not found.");
            return p;
        } catch (AS400SecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String string(String keyword, String dflt) {
        Object v = profile().get(keyword);
        return v == null ? dflt : v.toString();
    }

    private String[] list(String keyword) {
        Object v = profile().get(keyword);
        if (v == null || "*NONE".equals(v)) return new String[0];
        if (v instanceof List) return ((List<?>) v).stream().map(Object::toString).toArray(String[]::new);
        return v.toString().trim().split("\\s+");
    }

    public boolean exists() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        return system.system().profile(name) != null;
    }

    public String getName() { return name; }
    public String getUserProfileName() { return name; }
    public String getDescription() { return string("TEXT", ""); }
    public String getStatus() { return string("STATUS", "*ENABLED"); }
    public boolean isPasswordSetExpire() { return "*YES".equals(string("PWDEXP", "*NO")); }
    public String getUserClassName() { return string("USRCLS", "*USER"); }
    public String getInitialMenu() { return string("INLMNU", "MAIN"); }
    public String getInitialProgram() { return string("INLPGM", "*NONE"); }
    public String getLimitCapabilities() { return string("LMTCPB", "*NO"); }
    public String[] getSpecialAuthority() { return list("SPCAUT"); }
    public String getGroupProfileName() { return string("GRPPRF", "*NONE"); }
    public String[] getSupplementalGroups() { return list("SUPGRPPRF"); }
    public String getOwner() { return string("OWNER", "*USRPRF"); }
    public String getHomeDirectory() { return string("HOMEDIR", "/home/" + name); }
    public long getUserID() { return Long.parseLong(string("UID", "0")); }
    public long getGroupID() { String g = string("GID", "*NONE"); return "*NONE".equals(g) ? 0 : Long.parseLong(g); }
    public int getSignedOnAttemptsNotValid() { return Integer.parseInt(string("INVSIGNON", "0")); }
}
