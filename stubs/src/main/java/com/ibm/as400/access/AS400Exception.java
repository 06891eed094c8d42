// Stand-in for jt400's com.ibm.as400.access.AS400Exception (a request that returned error messages).
package com.ibm.as400.access;

public class AS400Exception extends Exception {

    private static final long serialVersionUID = 1L;
    private final AS400Message message;

    public AS400Exception(AS400Message message) {
        super(message.toString());
        this.message = message;
    }

    public AS400Message getAS400Message() {
        return message;
    }
}
