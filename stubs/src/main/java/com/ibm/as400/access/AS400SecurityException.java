// Stand-in for jt400's com.ibm.as400.access.AS400SecurityException (a security check failed: sign-on,
// authority), with the return code saying why.
package com.ibm.as400.access;

public class AS400SecurityException extends Exception {

    private static final long serialVersionUID = 1L;
    public static final int PASSWORD_EXPIRED = 7;
    public static final int PASSWORD_INCORRECT = 8;
    public static final int USERID_DISABLE = 31;
    public static final int USERID_UNKNOWN = 32;
    private final int returnCode;

    public AS400SecurityException(String message) {
        this(0, message);
    }

    public AS400SecurityException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
