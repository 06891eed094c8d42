/*
 * Names the connector operations whose failures are mapped, each with a readable label that
 * toString returns for error details and log lines.
 */
package branobex.connector.oracledb;

public enum ExceptionOperationTypes {
    TESTCONNECTION("test configuration"), ITERATE("iterate"), GETOBJECT("get object"), CREATE("create"), MODIFY("modify"), DELETE("Delete"), DISABLE("disable"), ENABLE("enable"), UNLOCK("unlock"), UNKNOWN("Unknown");
    private final String exceptionOpType;

    ExceptionOperationTypes(String operation) {
        this.exceptionOpType = operation;
    }

    /**
     * Returns the label instead of the constant name, so TESTCONNECTION prints as "test
     * configuration".
     */
    @Override
    public String toString() {
        return exceptionOpType;
    }
}
