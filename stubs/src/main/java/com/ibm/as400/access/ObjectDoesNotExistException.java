// Stand-in for jt400's com.ibm.as400.access.ObjectDoesNotExistException (an object that does not exist).
package com.ibm.as400.access;

public class ObjectDoesNotExistException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectDoesNotExistException(String message) {
        super(message);
    }
}
