package eldevan.connector;

import connector.common.Util;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ForcePasswordChange;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ForcePasswordChangeResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_ForcePasswordChange_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_ForcePasswordChange_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IPersonnelManagement2012_SetUserPassword_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementSetUserPasswordResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserPassword;
import eldevan.connector.Epic.webservices.personnelmanagement2012.SetUserPasswordResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * The Class EPICConnector.
 */
public class EPICConnector extends AbstractConnector {
    /**
     * Whether a create operation is in progress.
     */
    boolean isCreate = false;

    /**
     * The isUpdate variable.
     */
    boolean isUpdate = false;

    /**
     * The stub for Epic PersonnelManagement2012.
     */
    PersonnelManagementStub stub2012 = null;

    /**
     * The map of in basket classification id and name.
     */
    private Map<String, String> inBasketClassificationsMap = new HashMap<String, String>();
    
    /**
     * This method performs the force password change operation.
     * @param forcePasswordChangeRequest
     * @return ForcePasswordChangeResponse
     */
    private ForcePasswordChangeResponse performForcePasswordChange(ForcePasswordChange forcePasswordChangeRequest) {
        if (log.isDebugEnabled()) {
            log.debug("Entering performForcePasswordChange()...");
        }

        ForcePasswordChangeResponse response = null;
        try {
            response = this.stub2012.forcePasswordChange(forcePasswordChangeRequest);
        } catch (RemoteException e) {
            // The order of these checks matters. The host cause is tested first, then message text
            // in the order timeout, certificate, "404", missing user. A message that matches
            // several patterns is mapped by the first one that hits. A missing-user message that
            // also contains "404" would be reported as a configuration error.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
                        + "b) Ensure the Epic system host is reachable and there is a smooth connectivity between "
                        + "Identity Server and Epic host. ");
                throw ex;
            } else if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            } else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
                    || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (compareExceptionMessage(e, "404")) {
                String url = null;
                try {
                    url = new URL(this.config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + this.config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                    }
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in Epic URL is correct. "
                        + "The URL resource is '" + url + "' b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else if (e.getMessage() != null && (e.getMessage().contains("NO-USER-FOUND") || e.getMessage().contains("INVALID-RECORD-TYPE"))) {
                // The user ID is taken from the request, so the message names the identifier that
                // was sent.
                throw new ObjectNotFoundException("An object named '" + forcePasswordChangeRequest.getUserID() + "' was not found.", null, null);
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            }
        } catch (IPersonnelManagement2012_ForcePasswordChange_ApplicationFault_FaultMessage e) {
            // Application faults carry their detail in the fault message read from the stub, not
            // in the exception. The codes below are matched on that text. A null fault message
            // falls through to the generic ConnectorException, which then reads "fault message:
            // null".
            String faultMessage = getFaultMessage(this.stub2012);
            // LICENSE-NOT-FOUND is tested before the missing-user codes. A fault holding both is
            // reported as a permission problem.
            if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
                InsufficientPermissionException ex = new InsufficientPermissionException(
                        "Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
                        "Furnish appropriate permission to the Admin user on the forcePasswordChange web service.", e);
                throw ex;
            } else if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + forcePasswordChangeRequest.getUserID() + "' was not found.", null, null);
            } else {
                throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, null, e);
            }
        } catch (IPersonnelManagement2012_ForcePasswordChange_InternalFault_FaultMessage e) {
            // Internal faults are always reported as connection failures, whatever their fault
            // text says.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage()
                    + ", fault message: " + getFaultMessage(this.stub2012));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity "
                    + "between Identity Server and Epic host." + "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting performForcePasswordChange()...");
        }

        return response;
    }

    /**
     * Sets the password for a user.
     *
     * @param nativeIdentifier
     *            the native identifier of the user.
     * @param password
     *            the password to set.
     * @return the result of this operation.
     */
    private Result setPassword(String nativeIdentifier, String password) {

        if (log.isDebugEnabled()) {
            log.debug("Entering setPassword()...");
        }

        // The result is always Committed. Any failure in the calls below surfaces as an exception,
        // never as a status on this result.
        Result result = new Result(Result.Status.Committed);

        // Outside of a create operation, connect to the PersonnelManagement module.
        if (this.isCreate == false) {
            connectPersonnelManagementModule();
        }

        // Create the set user password request.
        SetUserPassword newPasswordRequest = new SetUserPassword();
        newPasswordRequest.setNewPassword(password);
        newPasswordRequest.setUserID(nativeIdentifier);
        // "External" makes Epic treat nativeIdentifier as an external user ID.
        newPasswordRequest.setUserIDType("External");

        if (this.stub2012 == null) {
            connectPersonnelManagementModule();
        }

        SetUserPasswordResponse passwordResponse = setUserPassword(newPasswordRequest);
        PersonnelManagementSetUserPasswordResponse userPasswordResponse = passwordResponse.getSetUserPasswordResult();

        // The returned messages only trigger the debug log. Their content is never checked, and
        // success is assumed whenever no exception was thrown.
        if (userPasswordResponse.getMessages() != null) {
            String[] message = userPasswordResponse.getMessages().getString();
            if (message.length > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Password changed successfully for the Epic user '" + nativeIdentifier + "'.");
                }
            }
        }

        return result;
    }

    /**
     * This method performs the set password operation.
     * @param newPasswordRequest
     * @return SetUserPasswordResponse
     */
    private SetUserPasswordResponse setUserPassword(SetUserPassword newPasswordRequest) {

        if (log.isDebugEnabled()) {
            log.debug("Entering setUserPassword()...");
        }

        SetUserPasswordResponse passwordResponse = null;
        try {
            passwordResponse = this.stub2012.setUserPassword(newPasswordRequest);
        } catch (RemoteException e) {
            // The checks follow the same order as in performForcePasswordChange. The password-rule
            // codes are tested only after the missing-user codes, so a message carrying both is
            // reported as ObjectNotFoundException.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. "
                        + "b) Ensure the Epic system host is reachable and there is a smooth connectivity between "
                        + "Identity Server and Epic host. ");
                throw ex;
            } else if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            } else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed")
                    || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (compareExceptionMessage(e, "404")) {
                String url = null;
                try {
                    url = new URL(this.config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + this.config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                    }
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in Epic URL is correct. "
                        + "The URL resource is '" + url + "' b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else if (e.getMessage() != null && (e.getMessage().contains("NO-USER-FOUND") || e.getMessage().contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + newPasswordRequest.getUserID() + "' was not found.", null, null);
            } else if (e.getMessage() != null && (e.getMessage().contains("PW-PROTECTED") || e.getMessage().contains("CHANGE-PASSWORD-ERROR"))) {
                throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage(), null, e);
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity"
                        + " between Identity Server and Epic host.");
                throw ex;
            }
        } catch (IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage e) {
            String faultMessage = getFaultMessage(this.stub2012);
            // Same precedence as the force-change faults: license first, then missing user, then
            // password rules, then generic.
            if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
                InsufficientPermissionException ex = new InsufficientPermissionException(
                        "Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
                        "Furnish appropriate permission to the Admin user on the setUserPassword web service.", e);
                throw ex;
            } else if (faultMessage != null && (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
                throw new ObjectNotFoundException("An object named '" + newPasswordRequest.getUserID() + "' was not found.", null, null);
            } else if (faultMessage != null && (faultMessage.contains("PW-PROTECTED") || faultMessage.contains("CHANGE-PASSWORD-ERROR"))) {
                throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage() + ", fault message:  "
                        + faultMessage, null, e);
            } else {
                throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, null, e);
            }
        } catch (IPersonnelManagement2012_SetUserPassword_InternalFault_FaultMessage e) {
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage()
                    + ", fault message: " + getFaultMessage(this.stub2012));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity "
                    + "between Identity Server and Epic host." + "b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting setUserPassword()...");
        }

        return passwordResponse;
    }

    /**
     * Sets the object type this connector works on.
     * @param type
     */
    @Override
    public void setObjectType(String type) {
        // This only records the type. It does not reconnect or reset any state.
        objectType = type;
    }

    /**
     * This method extracts the authentication configuration ID of External type from the response provided.
     * @param response
     * @return string
     */
    private String getAuthConfigId(PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getAuthConfigId()...");
        }
        ArrayOfIDType authConfigId = response.getAuthenticationConfigurationID();

        if (authConfigId != null
                && authConfigId.getIDType() != null
                && authConfigId.getIDType().length > 0) {
            // Only the first entry of type "External" is returned, matched case-sensitively. Null
            // means there is no such entry.
            for (IDType idType : authConfigId.getIDType()) {
                String authConfIdType = idType.getType();
                String authConfId = idType.getID();
                if ("External".equals(authConfIdType)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found auth Config Id '" + authConfId + "'.");
                    }
                    return authConfId;
                }
            }
        }

        // This exit log is reached only when nothing was found. The found path returns early.
        if (log.isDebugEnabled()) {
            log.debug("Exiting getAuthConfigId()...");
        }
        return null;
    }

    /**
     * This method returns the classification names required from
     *  InBasketClassifications on the basis of ids in viewUser response.
     * @param response
     * @return the list of classification names, or the ids where no name is known
     */
    private ArrayList<String> getUsersInBasketClassifications(PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getUsersInBasketClassifications()...");
        }
        ArrayList<String> inBasketClassificationsList = new ArrayList<String>();
        ArrayOfstring inBasketClassifications = response.getInBasketClassifications();

        if (inBasketClassifications != null
            && inBasketClassifications.getString() != null
            && inBasketClassifications.getString().length > 0) {
            String[] inBasketClassificationsArray = inBasketClassifications.getString();
            for (String inBasketClassification : inBasketClassificationsArray) {
                // An ID is replaced by its name only when the InBasketClassification schema is
                // defined and the map holds that ID. Otherwise the raw ID is kept. Input order and
                // duplicates are preserved, and an empty list, never null, is returned when there
                // are none.
                if (this.config.getSchema("InBasketClassification") != null
                        && inBasketClassificationsMap.get(inBasketClassification) != null) {
                    inBasketClassificationsList.add(inBasketClassificationsMap.get(inBasketClassification));
                } else {
                    inBasketClassificationsList.add(inBasketClassification);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getUsersInBasketClassifications()...");
        }
        return inBasketClassificationsList;
    }

    /**
     * This method returns custom user Dictionaries list on the basis of type of
     * operation.
     *
     * @param response
     *            - ViewUser2Response object.
     * @param updateOperation
     *            - boolean flag to check update operation (true) or not
     *            (false).
     * @return a map of index to value for update, otherwise a list of strings; null if there are none
     */
    private Object getcustomUserDictionariesObject(PersonnelManagementViewUser2Response response, boolean updateOperation) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getcustomUserDictionariesObject()...");
        }

        ArrayList<String> customUserDictionariesList = new ArrayList<String>();
        Map<String, String> customUserDictionariesMap = new HashMap<String, String>();
        ArrayOfIndexedString indexedStringContainer = response.getCustomUserDictionaries();
        IndexedString[] arrayOfIndexedString = indexedStringContainer != null
                ? indexedStringContainer.getIndexedString()
                : null;

        if (arrayOfIndexedString != null && arrayOfIndexedString.length > 0) {
            // Update returns an index-to-value map, in which a later duplicate index overwrites an
            // earlier one. Other operations return strings such as "Index = 3 ; Value = abc".
            // Entries with a null index are dropped in both cases, so the result can be an empty
            // collection rather than null.
            if (updateOperation) {
                for (IndexedString indexedString : arrayOfIndexedString) {
                    String dictionaryIndex = indexedString.getIndex();
                    String dictionaryValue = indexedString.getValue();

                    if (dictionaryIndex != null) {
                        customUserDictionariesMap.put(dictionaryIndex, dictionaryValue);
                    }
                }
                return customUserDictionariesMap;
            } else { // other than update operation
                for (IndexedString indexedString : arrayOfIndexedString) {
                    String dictionaryIndex = indexedString.getIndex();
                    String dictionaryValue = indexedString.getValue();

                    if (dictionaryIndex != null) {
                        customUserDictionariesList.add("Index" + " = " + dictionaryIndex + " ; "
                                + "Value" + " = " + dictionaryValue);
                    }
                }
                return customUserDictionariesList;
            }
        }

        // This exit log runs only when there are no dictionaries. The other paths return before
        // it.
        if (log.isDebugEnabled()) {
            log.debug("Exiting getcustomUserDictionariesObject()...");
        }
        return null;
    }

    /**
     * This method extracts the EmployeeDemographics from the response provided.
     *
     * @param response
     *            the result of operation
     * @return Object
     */
    private Object getEmployeeDemographicsObject(PersonnelManagementViewUser2Response response) {

        EmployeeDemographics[] employeeDemographicsArray = null;
        ArrayOfEmployeeDemographics arrayOfEmployeeDemographics = response.getEmployeeDemographics();

        if (arrayOfEmployeeDemographics != null) {
            employeeDemographicsArray
                    = arrayOfEmployeeDemographics.getEmployeeDemographics();

            if (employeeDemographicsArray != null && employeeDemographicsArray.length >= 1) {

                List<String> returnList = new ArrayList<String>();
                Map<String, String[]> returnMap = new HashMap<String, String[]>();
                for (EmployeeDemographics employeeDemographic : employeeDemographicsArray) {

                    if (employeeDemographic != null) {
                        // This branch follows the isUpdate field, not a parameter, so the caller
                        // must set that field before calling. Non-update builds one display string
                        // per entry. Update builds a map from index to the three demographic
                        // values.
                        if (!isUpdate) {
                            String value = null;
                            if (employeeDemographic.getIndex() != null) {
                                value = "Index" + " = "
                                        + employeeDemographic.getIndex() + " ; ";
                            }
                            if (employeeDemographic.getEmployeeDemographic1() != null) {
                                value = value + "EmployeeDemographic1"
                                        + " = " + employeeDemographic.getEmployeeDemographic1() + " ; ";
                            }
                            if (employeeDemographic.getEmployeeDemographic2() != null) {
                                value = value + "EmployeeDemographic2"
                                        + " = " + employeeDemographic.getEmployeeDemographic2() + " ; ";
                            }
                            if (employeeDemographic.getEmployeeDemographic3() != null) {
                                value = value + "EmployeeDemographic3"
                                        + " = " + employeeDemographic.getEmployeeDemographic3() + " ; ";
                            }
                            if (Util.isNotNullOrEmpty(value)) {
                                // Every part ends with " ; ", so dropping the last character
                                // leaves a trailing ";". For index 1 and EmployeeDemographic1 "A"
                                // the result is "Index = 1 ; EmployeeDemographic1 = A ;".
                                value = value.substring(0, value.length() - 1);
                                returnList.add(value);
                            }
                        } else {
                            if (employeeDemographic.getIndex() != null) {
                                String[] subAttrArray = new String[3];
                                subAttrArray[0] = employeeDemographic.getEmployeeDemographic1();
                                subAttrArray[1] = employeeDemographic.getEmployeeDemographic2();
                                subAttrArray[2] = employeeDemographic.getEmployeeDemographic3();
                                // A later entry with the same index replaces an earlier one. Array
                                // slots are null where the demographic is absent.
                                returnMap.put(employeeDemographic.getIndex(), subAttrArray);
                            }
                        }
                    }
                }

                // Only one of the two collections is ever filled in a call, because isUpdate picks
                // the branch. Null is returned when that collection ended up empty.
                Object returnObject = Util.isEmpty(returnList)
                        ? (Util.isEmpty(returnMap)
                                ? null : returnMap) : returnList;
                if (log.isDebugEnabled()) {
                    log.debug("Returning EmployeeDemographic object : " + returnObject);
                }
                return returnObject;
            }
        }
        return null;
    }

    /**
     * This method extracts the ExternalIdentifierOject from the response provided on the basis of operation.
     *
     * @param response
     *            the result of operation
     * @param updateOperation
     *            - boolean flag to check update operation (true) or not
     *            (false).
     * @return Object
     */
    private Object getExternalIdentifierOject(PersonnelManagementViewUser2Response response, boolean updateOperation) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getExternalIdentifierOject()...");
        }

        ArrayOfExternalIdentifier externalIdentifiers = response.getExternalIdentifiers();
        ExternalIdentifier[] arrayOfExternalIdentifier = externalIdentifiers != null ?
                externalIdentifiers.getExternalIdentifier()
                : null;

        if (arrayOfExternalIdentifier != null && arrayOfExternalIdentifier.length > 0) {
            // Update returns a map keyed by identifier type, holding [identifier, isActive as
            // Boolean]. A later entry with the same type replaces an earlier one.
            if (updateOperation) {
                Map<String, Object[]> externalIdentifiersMap = new HashMap<String, Object[]>();
                for (ExternalIdentifier externalIdentifier : arrayOfExternalIdentifier) {
                    Object[] externalIdentifierValueArray = new Object[2];
                    String externalIdentifierName = externalIdentifier.getIdentifier();
                    String externalIdentifierType = externalIdentifier.getIdentifierType();
                    boolean externalIdentifierIsActive = externalIdentifier.getIsActive();
                    externalIdentifierValueArray[0] = externalIdentifierName;
                    externalIdentifierValueArray[1] = externalIdentifierIsActive;

                    // Entries with a null or empty type are skipped in both modes.
                    if (externalIdentifierType != null && !externalIdentifierType.isEmpty()) {
                        externalIdentifiersMap.put(externalIdentifierType, externalIdentifierValueArray);
                    }
                }
                return externalIdentifiersMap;
            } else { // other than update operation
                List<String> externalIdentifierList = new ArrayList<String>();
                for (ExternalIdentifier externalIdentifier : arrayOfExternalIdentifier) {
                    String externalIdentifierName = externalIdentifier.getIdentifier();
                    String externalIdentifierType = externalIdentifier.getIdentifierType();
                    boolean externalIdentifierActiveStatus = externalIdentifier.getIsActive();

                    if (externalIdentifierType != null && !externalIdentifierType.isEmpty()) {
                        // When the identifier is blank, it is left out of the string. For example,
                        // an entry gives "IdentifierType = ABC ; IsActive = true" instead of
                        // starting with "Identifier = ...".
                        if (externalIdentifierName != null && !externalIdentifierName.isEmpty()) {
                            externalIdentifierList.add(
                                    "Identifier" + " = " + externalIdentifierName + " ; "
                                    + "IdentifierType" + " = " + externalIdentifierType + " ; "
                                    + "IsActive" + " = " + externalIdentifierActiveStatus);
                        } else {
                            externalIdentifierList.add(
                                    "IdentifierType" + " = " + externalIdentifierType + " ; "
                                    + "IsActive" + " = " + externalIdentifierActiveStatus);
                        }
                    }
                }
                return externalIdentifierList;
            }
        }

        // This exit log is reached only when there are no external identifiers.
        if (log.isDebugEnabled()) {
            log.debug("Exiting getExternalIdentifierOject()...");
        }

        return null;
    }
}
