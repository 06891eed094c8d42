/*
 * Turns a failure raised during an Oracle database connector operation into a typed
 * ConnectorException subclass, then logs and throws it. The subclass carries localized error and
 * suggestion message keys. handleOracleDBException is the only public entry point and picks
 * handlers by operation type. Each handler scans the exception message for Oracle error codes
 * (ORA-...) or fixed phrases in a fixed order, and the first match wins. Every matching branch
 * ends in buildAndThrowException, which builds the exception reflectively, attaches the original
 * as its cause, logs at error level and throws; the class keeps no instance state, only the static
 * logger.
 */
package branobex.connector.oracledb;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidResponseException;
import branobex.connector.ObjectAlreadyExistsException;
import branobex.connector.ObjectNotFoundException;
import branobex.tools.Util;

/**
 * handleOracleDBException never returns normally, because every path through it ends in a throw,
 * either here or inside buildAndThrowException.
 */
public class ExceptionHandlerService {
    /**
     * Shared static logger, written only by buildAndThrowException just before it throws.
     */
    private static Log log = LogFactory.getLog(ExceptionHandlerService.class);

    /**
     * opType must not be null, since opType.toString() is called before the switch. nativeIdentity
     * may be null; it then appears neither in the error details nor in the log line.
     */
    public void handleOracleDBException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException {
        // An exception that already carries a detailed error is wrapped in a plain
        // ConnectorException instead of being matched against the code tables a second time.
        if (ex instanceof ConnectorException && ((ConnectorException) ex).getDetailedError() != null) {
            throw new ConnectorException(ex);
        }

        // The readable label from ExceptionOperationTypes, for example "create" for CREATE,
        // becomes the operation argument of the detailed error.
        String opTypeStr = opType.toString();
        switch (opType) {
            // Connection tests use their own code list instead of preOperationCheck; that list
            // also covers ORA-01920, ORA-01919 and ORA-01045.
            case TESTCONNECTION:
                handleTestConfigurationException(ex);
                break;
            // preOperationCheck runs first, so connection-level matches win over the permission
            // mapping. If nothing matches there, handleIterateObjectsException always throws.
            case ITERATE:
                preOperationCheck(ex, opTypeStr);
                handleIterateObjectsException(ex, opTypeStr);
                break;
            // handleProvisionException always throws, ending in its default branch, so control
            // never continues into the GETOBJECT case below.
            case CREATE:
            case MODIFY:
                preOperationCheck(ex, opTypeStr);
                handleProvisionException(ex, opTypeStr, nativeIdentity);
            // The "Object not found" text is tested before the connection checks. After that,
            // handleProvisionException always throws, so the DELETE handling below runs only for
            // DELETE itself.
            case GETOBJECT:
                handleGetObjectException(ex, opTypeStr, nativeIdentity);
                preOperationCheck(ex, opTypeStr);
                handleProvisionException(ex, opTypeStr, nativeIdentity);
            case DELETE:
                preOperationCheck(ex, opTypeStr);
                handleDeleteObjectsException(ex, opTypeStr, nativeIdentity);
                break;
            // These three operations share the same connection checks and provisioning code table
            // as CREATE and MODIFY.
            case DISABLE:
            case ENABLE:
            case UNLOCK:
                preOperationCheck(ex, opTypeStr);
                handleProvisionException(ex, opTypeStr, nativeIdentity);
                break;
            // Reached for UNKNOWN. With no operation label the detailed error uses its
            // two-argument form, and no suggestion is set.
            default:
                buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, nativeIdentity);
                break;
        }
    }

    /**
     * Maps DELETE failures with the same codes and keys as the first eight branches of
     * handleProvisionException. Any unmatched message, including an empty one, yields the default
     * ConnectorException without an operation label.
     */
    private void handleDeleteObjectsException(Exception ex, String exceptionOpType, String nativeIdentity) throws ConnectorException {
        // A null message becomes "", so the contains checks cannot fail on null and simply fall
        // through to the default branch.
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // Branches are tested top to bottom and the first hit wins. For example, a message
        // containing both ORA-01031 and ORA-01918 becomes InsufficientPermissionException, not
        // ObjectNotFoundException. NoSuchElementException is matched as text inside the message,
        // not by exception type.
        if(exceptionMessage.contains("ORA-01045") || exceptionMessage.contains("NoSuchElementException") || exceptionMessage.contains("ORA-00942") || exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_provision_oracle_insufficientPermission_exception_error", exceptionOpType, "con_provision_oracle_insufficientPermission_exception_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-00972")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00972_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00972_error_suggestion", nativeIdentity);
        }else if(exceptionMessage.contains("ORA-00922")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00922_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00922_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-01920")) {
            buildAndThrowException(ex, ObjectAlreadyExistsException.class, "con_create_oracle_objectexists_exception_ora_01920_error", exceptionOpType, "con_create_oracle_objectexists_exception_ora_01920_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-00959")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_00959_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_00959_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-02380")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_02380_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_02380_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-01919")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_objectnotfound_exception_01919_error", exceptionOpType, "con_create_oracle_objectnotfound_exception_01919_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01918")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_enable_deleted_oracle_exception_ora_01918_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_01918_error_suggestion", nativeIdentity);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, nativeIdentity);
        }
    }

    /**
     * Throws only when the marker text is present. Otherwise it returns normally and the caller
     * goes on to the connection and provisioning checks.
     */
    private void handleGetObjectException(Exception ex, String exceptionOpType, String nativeIdentity) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // The null operation label means the detailed error is set without it, and the log line
        // reads "Error occurred in null operation".
        if (exceptionMessage.contains("Object not found")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_provision_oracle_object_not_found_exception_01919_error", null, "con_provision_oracle_object_not_found_exception_01919_suggestion", nativeIdentity);
        }
    }

    /**
     * Passes a null native identity on every branch, so the log line carries none. Its final else
     * makes it always throw.
     */
    private void handleTestConfigurationException(Exception ex) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // Order decides precedence here too: a message holding both ORA-01017 and ORA-28001 maps
        // to the ORA-01017 key, because that branch is tested first.
        if (exceptionMessage.contains("ORA-01005")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_null_password_error", null, "con_test_conf_oracle_invalidconfig_exception_null_password_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01920")) {
            buildAndThrowException(ex, ObjectAlreadyExistsException.class, "con_provision_oracle_object_exist_exception_01920_error", null, "con_provision_oracle_object_exist_exception_01920_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01919")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_provision_oracle_object_not_found_exception_01919_error", null, "con_provision_oracle_object_not_found_exception_01919_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01017")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_01017_error", null, "con_test_conf_oracle_invalidconfig_exception_01017_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01089") || exceptionMessage.contains("ORA-12528")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_01089_error", null, "con_test_conf_oracle_invalidconfig_exception_01089_suggestion", null);
        } else if (exceptionMessage.contains("ORA-12505") || exceptionMessage.contains("ORA-12514")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_12505_error", null, "con_test_conf_oracle_invalidconfig_exception_12505_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28001")) {
            buildAndThrowException(ex, ExpiredPasswordException.class, "con_test_conf_oracle_invalidconfig_exception_password_expire_error", null, "con_test_conf_oracle_invalidconfig_exception_password_expire_suggestion", null);
        } else if (Util.stackToString(ex).indexOf("java.lang.ClassNotFoundException") != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_error", null, "con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28000")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_oracle_invalidconfig_exception_28000_error", null, "con_test_conf_oracle_invalidconfig_exception_28000_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01045")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_test_conf_oracle_insufficientPermission_exception_01045_error", null, "con_test_conf_oracle_insufficientPermission_exception_01045_suggestion", null);
        } else if(exceptionMessage.contains("The Network Adapter could not establish the connection")) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_test_conf_oracle_invalidconfig_exception_network_error", null, "con_test_conf_oracle_invalidconfig_exception_network_suggestion", null);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, null);
        }
    }

    /**
     * Called for every operation except TESTCONNECTION and UNKNOWN. Unlike the other handlers it
     * has no final else, so when nothing matches it returns normally and the caller's
     * operation-specific handler decides. The native identity is always null here.
     */
    private void preOperationCheck(Exception ex, String exceptionOpType) throws ConnectorException {
        // The same null-to-empty rule as the other handlers: an empty message matches no branch,
        // so this check silently passes.
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        if (exceptionMessage.contains("ORA-01017")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_01017_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_01017_suggestion", null);
        } else if (exceptionMessage.contains("ORA-01089") || exceptionMessage.contains("ORA-12528")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_01089_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_01089_suggestion", null);
        } else if (exceptionMessage.contains("ORA-12505") || exceptionMessage.contains("ORA-12514")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_12505_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_12505_suggestion", null);
        } else if (Util.stackToString(ex).indexOf("java.lang.ClassNotFoundException") != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_suggestion", null);
        }else if (exceptionMessage.contains("ORA-28000")) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_preopcheck_oracle_invalidconfig_exception_28000_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_28000_suggestion", null);
        } else if(exceptionMessage.contains("The Network Adapter could not establish the connection")) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_preopcheck_oracle_invalidconfig_exception_network_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_network_suggestion", null);
        } else if (exceptionMessage.contains("ORA-28001")) {
            buildAndThrowException(ex, ExpiredPasswordException.class, "con_preopcheck_oracle_invalidconfig_exception_password_expire_error", exceptionOpType, "con_preopcheck_oracle_invalidconfig_exception_password_expire_suggestion", null);
        }
    }

    /**
     * Only the three permission-related codes get a specific key. Anything else becomes the
     * default ConnectorException without the operation label.
     */
    private void handleIterateObjectsException(Exception ex, String exceptionOpType) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // The key names 01045 but is shared by ORA-00942 and ORA-01031 as well, so all three
        // produce an identical error and suggestion.
        if(exceptionMessage.contains("ORA-01045") || exceptionMessage.contains("ORA-00942") || exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_aggregate_oracle_insufficientPermission_exception_01045_error", exceptionOpType, "con_aggregate_oracle_insufficientPermission_exception_01045_suggestion", null);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, null);
        }
    }

    /**
     * Used for CREATE, MODIFY, GETOBJECT, DISABLE, ENABLE and UNLOCK. It always throws, because
     * its final else throws the default ConnectorException.
     */
    private void handleProvisionException(Exception ex, String exceptionOpType, String nativeIdentity) throws ConnectorException {
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // First match wins. For example, a message containing ORA-00942 and ORA-01920 maps to
        // InsufficientPermissionException rather than ObjectAlreadyExistsException.
        if(exceptionMessage.contains("ORA-01045") || exceptionMessage.contains("NoSuchElementException") || exceptionMessage.contains("ORA-00942") || exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_provision_oracle_insufficientPermission_exception_error", exceptionOpType, "con_provision_oracle_insufficientPermission_exception_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-00972")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00972_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00972_error_suggestion", nativeIdentity);
        }else if(exceptionMessage.contains("ORA-00922")) {
            buildAndThrowException(ex, InvalidResponseException.class, "con_create_oracle_invalidresponse_exception_ora_00922_error", exceptionOpType, "con_create_oracle_invalidresponse_exception_ora_00922_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-01920")) {
            buildAndThrowException(ex, ObjectAlreadyExistsException.class, "con_create_oracle_objectexists_exception_ora_01920_error", exceptionOpType, "con_create_oracle_objectexists_exception_ora_01920_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-00959")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_00959_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_00959_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-02380")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_invalid_request_exception_ora_02380_error", exceptionOpType, "con_create_oracle_invalid_request_exception_ora_02380_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-01919")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_create_oracle_objectnotfound_exception_01919_error", exceptionOpType, "con_create_oracle_objectnotfound_exception_01919_suggestion", nativeIdentity);
        } else if (exceptionMessage.contains("ORA-01918")) {
            buildAndThrowException(ex, ObjectNotFoundException.class, "con_enable_deleted_oracle_exception_ora_01918_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_01918_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-00972")) {
            buildAndThrowException(ex, ConnectorException.class, "con_enable_deleted_oracle_exception_ora_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_00972_error_suggestion", nativeIdentity);
        } else if(exceptionMessage.contains("ORA-01031")) {
            buildAndThrowException(ex, ConnectorException.class, "con_enable_deleted_oracle_exception_ora_error", exceptionOpType, "con_enable_deleted_oracle_exception_ora_01031_error_suggestion", nativeIdentity);
        }else {
            buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null, nativeIdentity);
        }
    }

    // Creates an exception of the given type with localized error and suggestion keys, logs it and throws it.
    private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
        // Declared outside the try so the fully configured instance is still in scope for logging
        // and throwing after the reflective block.
        T e = null;
        try {
            // Reflective creation needs an accessible no-argument constructor on the chosen class.
            // InstantiationException and IllegalAccessException from this call go to the catch
            // below.
            e = identifiedExClassType.newInstance();
            // Links the original failure as the cause, so its stack trace travels with the mapped
            // exception.
            e.initCause(rootException);
            // The detailed error is set only when an error key is given; every call in this class
            // supplies one.
            if (errorMessageKey != null) {
                // With an operation label the detailed error takes three arguments (key, label,
                // original message), otherwise two. For example, a CREATE failure passes "create"
                // as the label.
                if (exOperationType != null) {
                    e.setDetailedError(errorMessageKey, exOperationType, rootException.getMessage());
                } else {
                    e.setDetailedError(errorMessageKey, rootException.getMessage());
                }
            }
            // Default-key calls pass a null suggestion key, so those exceptions get no suggestion.
            if (suggestionMessageKey != null) {
                e.setPossibleSuggestion(suggestionMessageKey);
            }
        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            // Built from the reflection failure's message and exception; rootException is not
            // handed to it.
            ConnectorException connectorException = new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
            throw (T) connectorException;
        }
        // Logged before throwing, with the exception attached so its stack trace is recorded.
        // Example with an identity: "Error occurred in create operation. Native identity: X. "
        // followed by the exception message.
        if (ExceptionHandlerService.log.isErrorEnabled()) {
            if (nativeIdentity != null)
                ExceptionHandlerService.log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity + ". " + e.getMessage(), e);
            else
                ExceptionHandlerService.log.error("Error occurred in " + exOperationType + ". " + e.getMessage(), e);
        }
        // Reached whenever construction succeeded, so together with the catch this method never
        // returns normally.
        throw e;
    }
}
