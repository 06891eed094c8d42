/*
 * Declares the contract for turning a failed connector operation into a ConnectorException, plus
 * the operation kinds a caller reports alongside it.
 */
package branobex.connector.mssql.service;

import branobex.connector.ConnectorException;

public interface IMSSQLExceptionHandlerService {

    /**
     * The operation type lets implementations choose a different error mapping per operation.
     */
    void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws  ConnectorException;

    public enum ExceptionOperationTypes{
        TESTCONNECTION("test configuration"),
        ITERATE("iterate"),
        CREATE("create"),
        MODIFY("modify"),
        DELETE("Delete"),
        DISABLE("disable"),
        ENABLE("enable"),
        UNLOCK("unlock"),
        UNKNOWN("Unknown");

        private final String exceptionOpType;

        ExceptionOperationTypes(String operation) {
            this.exceptionOpType = operation;
        }

        @Override
        public String toString() { return exceptionOpType; }
    }

}
