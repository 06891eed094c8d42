// Stand-in for jt400's com.ibm.as400.access.ConnectionDroppedException (a connection that dropped).
package com.ibm.as400.access;

public class ConnectionDroppedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionDroppedException(String message) {
        super(message);
    }
}
