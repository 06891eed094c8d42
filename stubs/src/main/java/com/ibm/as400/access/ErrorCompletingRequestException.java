// Stand-in for jt400's com.ibm.as400.access.ErrorCompletingRequestException (an error completing a request).
package com.ibm.as400.access;

public class ErrorCompletingRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public ErrorCompletingRequestException(String message) {
        super(message);
    }
}
