package eldevan.connector;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalPassword;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus;
import eldevan.connector.Epic.webservices.personnelmanagement2012.DeleteUser;
import eldevan.connector.Epic.webservices.personnelmanagement2012.DeleteUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserExternalPasswords_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserExternalPasswords_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementDeleteUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementSetUserExternalPasswordsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserExternalPasswords;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserExternalPasswordsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserResponseE;

/**
 * Connector for Epic personnel management over two SOAP stubs. The 2014 stub sends UpdateUser
 * requests, used by enable and disable; the 2012 stub sets external passwords. Users are always
 * addressed with the ID type "External".
 */
public class EPICConnector extends AbstractConnector {

    /**
     * Only changes the wording of the error text in setUserExternalPasswords ("Update" instead of
     * "Create"). It is instance state, so it must be set before that method runs.
     */
    boolean isUpdate = false;
    /**
     * Both stubs start null. Every method that uses one calls the matching connect method first.
     */
    PersonnelManagementStub stub2012 = null;
    eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014 = null;

    /**
     * Update user
     *
     * @param updateUserReq
     * @return
     * @throws ConnectorException
     */
    private UpdateUserResponseE updateUser(UpdateUserE updateUserReq) {
        if (log.isDebugEnabled()) {
            log.debug("Entering updateUser()...");
        }
        connectPersonnelManagement2014Module();
        UpdateUserResponseE updateResponse = null;
        try {
            updateResponse = stub2014.updateUser(updateUserReq);
        } catch (RemoteException e) {
            String url = null;
            // The order of these checks matters. The unknown-host check tests the cause's type,
            // but the checks after it match substrings of the message. Any message that contains
            // the text "404" anywhere reaches the 404 branch, so the more specific timeout and SSL
            // checks must come before it.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
                        + "b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
                throw ex;
            } else if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            } else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
                    || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (compareExceptionMessage(e, "404")) {
                // url stays null if xmlURL is malformed, and the suggestion below then shows
                // 'null' as the resource. The warning logs the RemoteException's message, not the
                // parse error's.
                try {
                    url = new URL(config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. "
                                + e.getMessage());
                    }
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. "
                        + "Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned "
                        + "in the Epic URL is correct. The URL resource is '" + url + "' "
                        + "b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion(
                        "Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            }
        } catch (IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage e) {
            // The fault detail is read back from the stub after the call fails, not from the
            // exception, and it may be null. Missing-user codes are checked first so they become
            // ObjectNotFoundException before the permission and validation lists are tried.
            String faultMessage = getFaultMessage(stub2014);
            if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + updateUserReq.getUserID() + "' was not found.", null, null);
            }
            // These Epic fault codes mean the service account lacks rights, so they map to
            // InsufficientPermissionException.
            String[] messages = {
                "LICENSE-NOT-FOUND",
                "ITEMS-PROTECTED"
            };
            if (compareFaultMessage(faultMessage, messages)) {
                throw new InsufficientPermissionException(
                        "Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
                        "Furnish appropriate permission to the user on the updateUser web service.", e);
            }
            // These codes mean a field in the request was rejected, so they map to
            // InvalidRequestException. A code that matches none of the lists falls through to a
            // plain ConnectorException.
            messages = new String[]{
                "INVALID-NAME",
                "NO-USER-ID",
                "INVALID-NOTES",
                "NO-INDEX",
                "INVALID-CONTACT-DATE",
                "INVALID-SYSTEM-LOGIN-ID",
                "INVALID-USER-ALIAS",
                "INVALID-USER-ROLE-ID",
                "INVALID-CUSTOM-DICT",
                "INVALID-REPORT-GROUPER",
                "INVALID-START-DATE",
                "INVALID-END-DATE",
                "INVALID-ACTIVE-DATES",
                "INVALID-DICT-PATH",
                "INVALID-SUBTEMPLATES",
                "INVALID-SUBTEMPLATE-ID",
                "INVALID-AUTH-CONFIG-ID",
                "INVALID-BLOCK-STATUS-REASON",
                "INVALID-LINKED-PROVIDER-ID",
                "INVALID-LOGIN-DEPT-ID",
                "INVALID-EXTERNAL-ID",
                "INVALID-LDAP-OVERRIDE-ID",
                "INVALID-LINKED-TEMPLATES-CONFIG",
                "INVALID-AVAILABLE-TEMPLATE-ID",
                "INVALID-DEFAULT-TEMPLATE-ID",
                "DUP-EXTERNAL-ID-TYPE",
                "INVALID-IB-CLASS"
            };
            if (compareFaultMessage(faultMessage, messages)) {
                InvalidRequestException ex = new InvalidRequestException(e);
                ex.setDetailedError("One or more input in the request is invalid. " + e.getMessage()
                        + ", fault message: " + faultMessage);
                throw ex;
            }
            throw new ConnectorException("Request execution failed." + e.getMessage() + ", fault message:  " + faultMessage, null, e);
        } catch (IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage e) {
            // An internal fault from Epic is reported as a connection failure, with the stub's
            // fault detail appended.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2014));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity "
                    + "between Identity Server and Epic host."
                    + "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting updateUser()...");
        }
        return updateResponse;
    }

    /**
     * SetUserExternalPasswords is set after create account and update account
     * Set the external password and XML ID type for an external user.
     *
     * @param externalIdPasswordMap
     * @param id
     * @return
     */
    private Result setUserExternalPasswords(Map<String, String> externalIdPasswordMap, String id) {
        if (log.isDebugEnabled()) {
            log.debug("Entering setUserExternalPasswords()...");
            log.debug("setUserExternalPasswords for the account '" + id + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        String errorMsg = "Create account completed successfully for the user " + id + " , but failed to set the user's external password. ";
        if (isUpdate) {
            errorMsg = "Update account completed successfully for the user " + id + " , but failed to set the user's external password. ";
        }
        try {
            connectPersonnelManagementModule();
            // With a null id no request is sent, and the result comes back Committed with no
            // messages.
            if (id != null) {
                SetUserExternalPasswords setUserExternalPasswords = new SetUserExternalPasswords();
                setUserExternalPasswords.setUserID(id);
                setUserExternalPasswords.setUserIDType("External");
                ArrayOfExternalPassword arrayOfExternalPassword = new ArrayOfExternalPassword();

                // Each map key is an external ID type and its value is the password for that type,
                // giving one ExternalPassword per entry. An empty map sends an empty array.
                Iterator<String> keys = externalIdPasswordMap.keySet().iterator();
                while (keys.hasNext()) {
                    String externalID = keys.next();
                    ExternalPassword externalPassword = new ExternalPassword();
                    externalPassword.setIDType(externalID);
                    externalPassword.setPassword(externalIdPasswordMap.get(externalID));
                    arrayOfExternalPassword.addExternalPassword(externalPassword);
                }
                setUserExternalPasswords.setExternalPasswords(arrayOfExternalPassword);
                // The response is only logged. Errors reach this method only as the exceptions
                // caught below.
                SetUserExternalPasswordsResponse res = stub2012.setUserExternalPasswords(setUserExternalPasswords);
                PersonnelManagementSetUserExternalPasswordsResponse response = res.getSetUserExternalPasswordsResult();
                if (log.isDebugEnabled()) {
                    log.debug("Successfully executed the SetUserExternalPassword call. Response: " + response);
                }
            }
        } catch (RemoteException e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage());
            }
            result.add(errorMsg + e.getMessage());
        } catch (IPersonnelManagement2012_SetUserExternalPasswords_ApplicationFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
            }
            result.add(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
        } catch (IPersonnelManagement2012_SetUserExternalPasswords_InternalFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
            }
            result.add(errorMsg + e.getMessage() + ", fault message:  " + getFaultMessage(stub2012));
        } catch (ConnectorException e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage());
            }
            result.add(errorMsg + e.getMessage());
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(errorMsg + e.getMessage());
            }
            result.add(errorMsg + e.getMessage());
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting setUserExternalPasswords()...");
        }
        return result;
    }

    /**
     * Enable user
     *
     * @param nativeIdentifier
     * @param options
     * @return
     */
    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) {
        if (log.isDebugEnabled()) {
            log.debug("Entering enable()...");
            log.debug("Enable the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try {
            connectPersonnelManagement2014Module();
            verifyAdminUser();

            String contactComment = "Epic account made active and enabled Epic login by BranoBex Identity Management.";
            eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = null;
            UpdateUserE enableUserRequest = new UpdateUserE();
            // Items lists, in Replace mode, each field this request sets. BlockStatus and IsActive
            // are each set on the request and also named here.
            ArrayOfItem arrayOfItems = new ArrayOfItem();

            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            enableUserRequest.setUserID(nativeIdentifier);
            enableUserRequest.setUserIDType("External");
            BlockStatus blockStatus = new BlockStatus();
            blockStatus.setIsBlocked(false);
            enableUserRequest.setBlockStatus(blockStatus);
            item.setMode("Replace");
            item.setName("BlockStatus");
            arrayOfItems.addItem(item);

            enableUserRequest.setIsActive(true);
            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            item.setMode("Replace");
            item.setName("IsActive");
            arrayOfItems.addItem(item);
            enableUserRequest.setItems(arrayOfItems);

            // The default contact comment is handed over together with the options, before the
            // request is sent.
            processContactComment(enableUserRequest, contactComment, options);
            UpdateUserResponseE enableUserResponse = updateUser(enableUserRequest);
            PersonnelManagementUpdateUser2Response response = enableUserResponse.getUpdateUserResult();
            if (response != null) {
                log.debug("Enable the account '" + nativeIdentifier + "' is successful. Response: " + response);
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to enable the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to enable the account '" + nativeIdentifier
                    + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting enable()...");
        }
        return result;
    }

    /**
     * Disable user
     *
     * @param nativeIdentifier
     * @param options
     * @return
     */
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options) {
        if (log.isDebugEnabled()) {
            log.debug("Entering disable()...");
            log.debug("Disable the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try {
            connectPersonnelManagement2014Module();
            verifyAdminUser();
            String contactComment = "Epic account made inactive and disabled Epic login by BranoBex Identity Management.";
            eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = null;
            UpdateUserE disableUserRequest = new UpdateUserE();
            ArrayOfItem arrayOfItems = new ArrayOfItem();

            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            disableUserRequest.setUserID(nativeIdentifier);
            disableUserRequest.setUserIDType("External");
            BlockStatus blockStatus = new BlockStatus();
            blockStatus.setIsBlocked(true);
            // Both the reason and the comment are optional. When a value is absent, that field is
            // simply not set on the BlockStatus.
            String blockReason = otos(getValue("BlockReason", options));
            if (blockReason != null) {
                blockStatus.setReason(blockReason);
            }
            String blockComment = otos(getValue("BlockComment", options));
            if (blockComment != null) {
                blockStatus.setComment(blockComment);
            }
            disableUserRequest.setBlockStatus(blockStatus);
            item.setMode("Replace");
            item.setName("BlockStatus");
            arrayOfItems.addItem(item);

            // The deactivation is listed in Items just as the block is, so both fields are
            // replaced by this single call.
            disableUserRequest.setIsActive(false);
            item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            item.setMode("Replace");
            item.setName("IsActive");
            arrayOfItems.addItem(item);
            disableUserRequest.setItems(arrayOfItems);

            processContactComment(disableUserRequest, contactComment, options);
            UpdateUserResponseE disableUserResponse = updateUser(disableUserRequest);
            PersonnelManagementUpdateUser2Response response = disableUserResponse.getUpdateUserResult();
            if (response != null) {
                log.debug("Disable the account '" + nativeIdentifier + "' is successful. Response: " + response);
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to disable the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to disable the account '" + nativeIdentifier
                    + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting disable()...");
        }
        return result;
    }

    /**
     * Delete account/user
     *
     * @param id
     * @param options
     * @return
     */
    @Override
    public Result delete(String id, Map<String, Object> options) {
        if (log.isDebugEnabled()) {
            log.debug("Entering delete()...");
            log.debug("Delete the " + objectType + " '" + id + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try {
            // Both modules are connected, and the admin check runs before the request is built. A
            // failure at this stage stops the method before anything is sent to Epic.
            connectPersonnelManagement2014Module();
            verifyAdminUser();
            connectPersonnelManagementModule();
            DeleteUser deleteRequest = new DeleteUser();
            deleteRequest.setUserID(id);
            deleteRequest.setUserIDType("External");
            if (log.isDebugEnabled()) {
                log.debug("Delete user request: " + deleteRequest);
            }
            DeleteUserResponse deleteResponse = deleteUser(deleteRequest);
            // A null response is treated as an invalid response, not as a successful delete.
            if (deleteResponse == null) {
                throw new InvalidResponseException("Empty response received from the Epic system.", null, null);
            } else {
                PersonnelManagementDeleteUserResponse response = deleteResponse.getDeleteUserResult();
                if (log.isDebugEnabled()) {
                    log.debug("Delete user response: " + response);
                }
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to delete the " + objectType + " '" + id + "'. " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to delete the " + objectType
                    + " '" + id + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting delete()...");
        }
        return result;
    }
}
