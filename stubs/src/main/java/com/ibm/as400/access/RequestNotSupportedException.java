// Stand-in for jt400's com.ibm.as400.access.RequestNotSupportedException (a request the system does not support).
package com.ibm.as400.access;

public class RequestNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestNotSupportedException(String message) {
        super(message);
    }
}
