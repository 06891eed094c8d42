/*
 * Converts any exception raised by a SQL Server connector operation into a ConnectorException
 * subtype that carries message and suggestion keys, then logs and throws it. handleException lets
 * through a ConnectorException that already has a detailed error and otherwise derives a compare
 * key, which prepareException routes by operation type. Only TESTCONNECTION gets specific
 * mappings, in handleTestConfigurationException; every other operation gets a generic error. Each
 * path ends in buildAndThrowException, which builds the chosen exception reflectively, attaches
 * the cause and keys, logs it and throws it.
 */
package branobex.connector.mssql.serviceimpl;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import connector.common.Util;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;

public class MSSQLExceptionHandler implements IMSSQLExceptionHandlerService {

    /**
     * Shared by all instances; only error level is written, just before each throw.
     */
    private static Log log = LogFactory.getLog(MSSQLExceptionHandler.class);

    /**
     * Compare keys have the form errorCode_SQLState, as built by extractCompareString, and are
     * matched only while testing the configuration.
     */
    private static final String EX_18456_S0001 = "18456_S0001";

    private static final String EX_0_08S01 = "0_08S01";

    private static final String EX_0_08001 = "0_08001";

    //ClassNotFoundException
    private static final String EX_CLASS_NOT_FOUND = "java.lang.ClassNotFoundException";

    private static final String EX_18470_S0001 = "18470_S0001";

    @Override
    public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException {
        if(ex instanceof  ConnectorException && ((ConnectorException)ex).getDetailedError() != null){
            throw (ConnectorException)ex;
        }else{
            // The root cause is checked, or ex when it has no cause, because the driver error usually arrives wrapped.
            // Error code 18456 with state S0001 gives the key "18456_S0001". Otherwise the plain
            // message becomes the key.
            Throwable root = ExceptionUtils.getRootCause(ex) != null ? ExceptionUtils.getRootCause(ex) : ex;
            if(root instanceof SQLServerException) {
                prepareException(ex, nativeIdentity, opType, extractCompareString((SQLServerException) root));
            }
            else {
                prepareException(ex, nativeIdentity, opType, ex.getMessage());
            }
        }
    }


    /**
     * For example, error code 0 with SQL state 08S01 gives "0_08S01", which matches EX_0_08S01.
     */
    public String extractCompareString(SQLServerException ex){
        return ex.getErrorCode() + "_" + ex.getSQLState();
    }

    public void prepareException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType, String compareString) throws ConnectorException{
        // A null opType falls back to UNKNOWN, since switching on a null enum would throw
        // NullPointerException.
        switch(opType != null? opType : ExceptionOperationTypes.UNKNOWN){
            case TESTCONNECTION:
                handleTestConfigurationException(ex, compareString);
                break;
            default:
                // Non-test operations share one generic key with no suggestion; only this path
                // passes nativeIdentity on for the log line.
                buildAndThrowException(ex, ConnectorException.class, "mssql_default_error",
                        null, null, nativeIdentity);
        }
    }

    public void handleTestConfigurationException(Exception ex, String compareString) throws ConnectorException{

        // Checks run in order, so the stack-trace test for ClassNotFoundException is tried before
        // the 18470 key.
        if(EX_18456_S0001.equals(compareString)){
            buildAndThrowException(ex, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_18456_S0001_error",
                    null, "test_conf_mssql_invalidconfig_18456_S0001_suggestion", null);
        }else if(EX_0_08S01.equals(compareString)){
            buildAndThrowException(ex, ConnectionFailedException.class, "test_conf_mssql_invalidconfig_0_08S01_error",
                    null, "test_conf_mssql_invalidconfig_0_08S01_suggestion", null);
        }else if(EX_0_08001.equals(compareString)){
            buildAndThrowException(ex, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_0_08001_error",
                    null, "test_conf_mssql_invalidconfig_0_08001_suggestion", null);
        }else if(Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1){
            buildAndThrowException(ex, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_ClassNotFoundException_error",
                    null, "test_conf_mssql_invalidconfig_ClassNotFoundException_suggestion", null);
        }else if(EX_18470_S0001.equals(compareString)){
            buildAndThrowException(ex, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_18470_S0001_error",
                    null, "test_conf_mssql_invalidconfig_18470_S0001_suggestion", null);
        }
        else{
            // Any unmatched key or message falls back to the generic error without a suggestion.
            buildAndThrowException(ex, ConnectorException.class, "mssql_default_error",
                    null, null, null);
        }
    }


    public <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey,
                                                                      String exOperationType, String suggestionMessageKey, String nativeIdentity )throws T, ConnectorException{
        T e = null;
        try{
            // Needs an accessible no-argument constructor on the target class; if creation fails,
            // a plain ConnectorException is thrown in its place.
            e = identifiedExClassType.newInstance();
            e.initCause(rootException);
            if (errorMessageKey != null) {
                // With an operation type it comes first in the message arguments, before the root
                // message; every caller in this class passes null, so only the single-argument
                // form is used here.
                if(exOperationType != null){
                    e.setDetailedError(errorMessageKey, new Object[] {exOperationType, rootException.getMessage()});
                }else{
                    e.setDetailedError(errorMessageKey, new Object[] {rootException.getMessage()});
                }
            }
            if(suggestionMessageKey!=null){
                // Suggestion keys take no arguments.
                e.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
            }
        }catch(InstantiationException | IllegalAccessException objCreateEx){
            throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
        }

        if(log.isErrorEnabled()){
            // The native identity is added to the log text when given, so a failing account can be
            // traced.
            if(nativeIdentity != null){
                log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity + ". " + e.getMessage(), e);
            }else{
                log.error("Error occurred in " + exOperationType + ". " + e.getMessage(), e);
            }

        }
        // Always reached after a successful build, so this method never returns normally.
        throw e;
    }

}
