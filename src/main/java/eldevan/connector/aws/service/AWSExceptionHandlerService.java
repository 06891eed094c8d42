package eldevan.connector.aws.service;

import eldevan.ConnectorException;

/** Turns an exception of an AWS call into the connector's exception for the operation. */
public interface AWSExceptionHandlerService {

    enum ExceptionOperationTypes {
        TESTCONNECTION, ITERATE, CREATE, UPDATE, DELETE, ENABLE, DISABLE, SETPASSWORD, UNKNOWN
    }

    void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException;
}
