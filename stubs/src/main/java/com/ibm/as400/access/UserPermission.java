// Stand-in for jt400's com.ibm.as400.access.UserPermission (one user's authority to an object).
package com.ibm.as400.access;

public class UserPermission {

    private final String userID;

    UserPermission(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }
}
