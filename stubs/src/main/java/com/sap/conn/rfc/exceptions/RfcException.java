// Stand-in for SAP Java Connector's RFC exception; carries the logon message number and parameters.
package com.sap.conn.rfc.exceptions;

public class RfcException extends RuntimeException {
    private final String messageNumber;
    private final String[] messageParameters;

    public RfcException(String message, String messageNumber, String... messageParameters) {
        super(message);
        this.messageNumber = messageNumber;
        this.messageParameters = messageParameters;
    }

    public String getMessageNumber() { return messageNumber; }

    public String[] getMessageParameters() { return messageParameters; }
}
