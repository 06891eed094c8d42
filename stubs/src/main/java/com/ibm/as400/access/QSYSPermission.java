// Stand-in for jt400's com.ibm.as400.access.QSYSPermission (a user's authority to a QSYS object).
package com.ibm.as400.access;

public class QSYSPermission extends UserPermission {

    private final String authority;

    QSYSPermission(String userID, String authority) {
        super(userID);
        this.authority = authority;
    }

    /** *ALL, *CHANGE, *USE, *EXCLUDE or USER DEFINED. */
    public String getObjectAuthority() {
        return authority;
    }
}
