package eldevan.connector;

import connector.common.Util;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUserResponseE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.Address;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.IUser2011_UpdateUserDemographics_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UpdateUserDemographics;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UpdateUserDemographicsResponse;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserStub;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserUpdateUserDemographicsResponse;

import org.apache.axiom.om.OMException;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;

public class EPICConnector extends AbstractConnector {

    eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014 = null;

    UserStub stubUser2011 = null;

    /**
     * Membership in this list routes an update item to updateUserDemographics. Lookups are exact
     * and case-sensitive.
     */
    public static final List<String> USERDEMOGRAPHICS_ATTRIBUTES = Arrays.asList(new String[]{"EmailAddress",
            "PhoneNumber", "FaxNumber", "UpdateLinkedProviderRecord"});

    /**
     * Items named here are sent through updateReportSelectionCriteria instead of the main user
     * update.
     */
    public static final List<String> REPORT_SELECTION_CRITERIA_ATTRIBUTES = Arrays.asList(new String[]{"ReportAuthorizedServiceAreas",
            "ReportAuthorizedLocations", "ReportAuthorizedDepartments", "ReportAuthorizedDepartmentGroups",
            "ReportAuthorizedUsers", "ReportAuthorizedProviders"});

    /**
     * Items named here are sent through updateLoginDepartement instead of the main user update.
     */
    public static final List<String> LOGIN_DEPT_ATTRIBUTES = Arrays.asList(new String[]{"PreferredLoginDepartments",
            "LoginDepartmentFilterList", "LoginDepartmentFilterSetting"});

    /**
     * Calls the createUser web service and maps its failures to connector exceptions
     */
    private CreateUserResponseE createUser(CreateUserE createUserReq) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getCreateUserResponse()...");
        }

        CreateUserResponseE createResponse = null;

        try {
            createResponse = stub2014.createUser(createUserReq);
        } catch (RemoteException e) {
            // Checked on the cause rather than the message text. The tests run in order and the
            // first match decides the exception type, so a message containing several markers is
            // classified by the earliest test.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
                throw ex;
            }

            // compare the exception message with string "timed out"
            if (compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            }

            // compare the exception message with string SSL certificate error
            if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") || compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            }
            // compare the exception message with "404"
            if (compareExceptionMessage(e, "404")) {
                // If xmlURL is malformed, url stays null and the suggestion text shows 'null' for
                // the resource.
                String url = null;
                try {
                    url = new URL(config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    if (log.isWarnEnabled()) {
                        log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                    }
                }

                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. The URL resource is '" + url + "' b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            }

            // Any RemoteException not matched above is reported as a connection failure.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
            ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
            throw ex;
        } catch (IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage e) {
            // The fault text comes from the stub's last response, not from the exception object.
            String faultMessage = getFaultMessage(stub2014);

            // compare the fault message with ERROR-MESSAGE string 'ID-IN-USE'
            if (compareFaultMessage(faultMessage, new String[]{"ID-IN-USE"})) {
                ObjectAlreadyExistsException ex = new ObjectAlreadyExistsException(e);
                ex.setDetailedError("An object named '" + createUserReq.getUserInternalID() + "' already exists. " + e.getMessage() + ", fault message: " + faultMessage);
                throw ex;
            }
            // compare the fault message with ERROR-MESSAGE string
            String[] messages = new String[]{
                    "LICENSE-NOT-FOUND",
                    "ITEMS-PROTECTED",
                    "EMP-NO-CREATE"
            };
            if (compareFaultMessage(faultMessage, messages)) {
                throw new InsufficientPermissionException("Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage, "Furnish appropriate permission to the user on the createUser web service.", e);
            }

            // compare the fault message with ERROR-MESSAGE string
            messages = new String[]{
                    "NO-INTERNAL-ID",
                    "NO-NAME",
                    "INVALID-NAME",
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
                    "INVALID-NOTES",
                    "INVALID-AVAILABLE-TEMPLATE-ID",
                    "INVALID-DEFAULT-TEMPLATE-ID",
                    "DUP-EXTERNAL-ID-TYPE",
                    "INVALID-IB-CLASS",
            };
            if (compareFaultMessage(faultMessage, messages)) {
                InvalidRequestException ex = new InvalidRequestException(e);
                ex.setDetailedError("One or more input in the request is invalid. " + e.getMessage() + ", fault message: " + faultMessage);
                throw ex;
            }
            // Application faults whose text matches none of the lists end up as a plain
            // ConnectorException with no suggestion.
            throw new ConnectorException("Request execution failed." + e.getMessage() + ", fault message:  " + faultMessage, null, e);
        } catch (IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage e) {
            // Internal faults are always reported as connection failures, whatever the fault text
            // says.
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2014));
            ex.setPossibleSuggestion("a) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. b) Ensure the 'Interconnect Service' on Epic system is up and running.");
            throw ex;
        }

        return createResponse;
    }


    /**
     * Helper method to build the UserComplexName attributes object
     *
     * @param userComplexName
     * @param item
     */
    private void prepareUserComplexNameObject(PersonName userComplexName, Item item) {
        if (log.isDebugEnabled()) {
            log.debug("Entering prepareUserComplexNameObject()...");
        }

        // Names are matched case-insensitively. An item whose name matches none of these leaves
        // the name object unchanged. String-typed setters cast the value directly, so a non-String
        // value throws ClassCastException.
        if ("UserComplexName_AcademicTitle".equalsIgnoreCase(item.getName())) {
            userComplexName.setAcademicTitle((String) item.getValue());
        }

        if ("UserComplexName_FatherName".equalsIgnoreCase(item.getName())) {
            userComplexName.setFatherName((String) item.getValue());
        }

        if ("UserComplexName_FirstName".equalsIgnoreCase(item.getName())) {
            userComplexName.setFirstName((String) item.getValue());
        }

        if ("UserComplexName_GivenNameInitials".equalsIgnoreCase(item.getName())) {
            userComplexName.setGivenNameInitials((String) item.getValue());
        }

        if ("UserComplexName_GrandfatherName".equalsIgnoreCase(item.getName())) {
            userComplexName.setFatherName((String) item.getValue());
        }

        if ("UserComplexName_LastName".equalsIgnoreCase(item.getName())) {
            userComplexName.setLastName((String) item.getValue());
        }

        if ("UserComplexName_MiddleName".equalsIgnoreCase(item.getName())) {
            userComplexName.setMiddleName((String) item.getValue());
        }

        if ("UserComplexName_LastNamePrefix".equalsIgnoreCase(item.getName())) {
            userComplexName.setLastNamePrefix((String) item.getValue());
        }

        if ("UserComplexName_PrimaryTitle".equalsIgnoreCase(item.getName())) {
            userComplexName.setPrimaryTitle((String) item.getValue());
        }

        if ("UserComplexName_SpouseLastName".equalsIgnoreCase(item.getName())) {
            userComplexName.setSpouseLastName((String) item.getValue());
        }

        if ("UserComplexName_SpouseLastNameFirst".equalsIgnoreCase(item.getName())) {
            // This is the only boolean field here, so its value is converted with otob instead of
            // being cast.
            userComplexName.setSpouseLastNameFirst(otob(item.getValue()));
        }

        if ("UserComplexName_SpousePrefix".equalsIgnoreCase(item.getName())) {
            userComplexName.setSpousePrefix((String) item.getValue());
        }

        if ("UserComplexName_Suffix".equalsIgnoreCase(item.getName())) {
            userComplexName.setSuffix((String) item.getValue());
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting prepareUserComplexNameObject()...");
        }
    }

    /**
     * Helper method used to extract the fault message from the last response of the stub
     *
     * @return String
     */
    private String getFaultMessage(Stub stub) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getFaultMessage()...");
        }

        String faultMessage = null;

        try {
            // Reads the fault of the last inbound message on this stub, so it must run before the
            // stub makes another call. Any break in the chain, such as a missing "In" context or a
            // null body, is caught below. The null pointer case falls into the generic Exception
            // branch, only a warning is logged, and the fallback text is returned.
            faultMessage = ((Object) stub._getServiceClient().getLastOperationContext().getMessageContext("In").getEnvelope().getBody().getFault()).toString();
        } catch (AxisFault e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage());
            }
        } catch (OMException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage());
            }
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage());
            }
        }

        if (Util.isNotNullOrEmpty(faultMessage)) {
            // keep the whole fault text when the faultstring element is not there
            int start = faultMessage.indexOf("<faultstring xml:lang=\"en-US\">");
            int end = faultMessage.indexOf("</faultstring>");
            if (start >= 0 && end >= start + 30) {
                faultMessage = faultMessage.substring(start + 30, end);
            }

            if (log.isDebugEnabled()) {
                log.debug("Fault message: " + faultMessage);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getFaultMessage()...");
        }

        // Never returns null or empty, so callers can concatenate the result straight into error
        // text.
        return (Util.isNotNullOrEmpty(faultMessage) ? faultMessage : "Operation Failed");
    }


    boolean isUpdate = false;

    private boolean skipUpdate = false;

    @Override
    public void provision(Plan plan) {
        if (log.isDebugEnabled()) {
            log.debug("Entering EPIC connector provision()...");
        }
        if (plan != null) {
            List<Request> requests = plan.getRequests();
            if (requests != null) {
                // A request sets skipUpdate when its system item list is non-null, even if that
                // list is empty. One such request anywhere in the plan is enough. This must run
                // before super.provision because update reads the flag.
                for (Request req : requests) {
                    req.getEffectiveOperation();
                    List<Item> systemItems = req.getSystemItems();
                    if (systemItems != null) {
                        skipUpdate = true;
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("skipUpdate flag: " + skipUpdate);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting EPIC connector provision()...");
        }
        super.provision(plan);
    }


    @Override
    public Result update(String id, java.util.List<Item> items) {

        if (log.isDebugEnabled()) {
            log.debug("Entering Update()...");
            log.debug("Update the account '" + id + "'.");
        }

        isUpdate = true;

        Result result = new Result(Result.Status.Committed);

        // Only the account object type is supported. The check comes before any remote call.
        if (!"account".equals(objectType)) {
            throw new ConnectorException("Unsupported operation.");
        }

        try {
            // Nothing to send when the only changed item is ContactComment and the plan has system items
            if (skipUpdate && items != null && items.size() == 1) {
                Item item = items.get(0);
                if (item.getName().equals("ContactComment")) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exiting Update()...");
                    }
                    return result;
                }
            }

            connectPersonnelManagement2014Module();

            verifyAdminUser();

            // The current account state is read before any change, and the group updaters receive
            // it as userMap.
            Map<String, Object> userMap = read(id);


            List<Item> comminityUserItems = new ArrayList<Item>();
            Item BIDefaultUserItem = null;
            List<Item> userGroupsItems = new ArrayList<Item>();
            List<Item> userDemographicsItems = new ArrayList<Item>();
            List<Item> reportSelectionCriteriaItems = new ArrayList<Item>();
            List<Item> loginDeptItems = new ArrayList<Item>();
            List<Item> updateUserItem = new ArrayList<Item>();
            // if all updates are success
            boolean isUpdateSuccess = true;

            // Items are routed by name, and the first matching test wins. The CommunityUser_ and
            // Address_ prefixes and the list lookups are case-sensitive, while BIDefaultUser and
            // UserGroups are not. If several BIDefaultUser items arrive, only the last one is
            // kept. A null items list fails here and is rethrown as a ConnectorException.
            for (Item item : items) {

                if (item.getName().startsWith("CommunityUser_")) {
                    comminityUserItems.add(item);
                    continue;
                }
                if ("BIDefaultUser".equalsIgnoreCase(item.getName())) {
                    BIDefaultUserItem = item;
                    continue;
                }
                if ("UserGroups".equalsIgnoreCase(item.getName())) {
                    userGroupsItems.add(item);
                    continue;
                }

                if (USERDEMOGRAPHICS_ATTRIBUTES.contains(item.getName()) || item.getName().startsWith("Address_")) {
                    userDemographicsItems.add(item);
                    continue;
                }

                if (REPORT_SELECTION_CRITERIA_ATTRIBUTES.contains(item.getName())) {
                    reportSelectionCriteriaItems.add(item);
                    continue;
                }
                if (LOGIN_DEPT_ATTRIBUTES.contains(item.getName())) {
                    loginDeptItems.add(item);
                    continue;
                }

                updateUserItem.add(item);
            }

            // Every non-empty group is sent even when an earlier group failed. isUpdateSuccess
            // only keeps the first false.
            if (!Util.isEmpty(comminityUserItems)) {
                boolean isSuceess = updateCommunityUser(comminityUserItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (BIDefaultUserItem != null) {
                boolean isSuceess = updateBIDefaultUser(BIDefaultUserItem, id);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (!Util.isEmpty(userGroupsItems)) {
                boolean isSuceess = UpdateUserGroups(userGroupsItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (!Util.isEmpty(userDemographicsItems)) {
                boolean isSuceess = updateUserDemographics(userDemographicsItems, id);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;

            }
            if (!Util.isEmpty(reportSelectionCriteriaItems)) {
                boolean isSuceess = updateReportSelectionCriteria(reportSelectionCriteriaItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }
            if (!Util.isEmpty(loginDeptItems)) {
                boolean isSuceess = updateLoginDepartement(loginDeptItems, id, userMap);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }

            // processUpdateUser runs whenever all earlier groups succeeded, even with an empty
            // list, or whenever there are plain items. It is skipped only when an earlier group
            // failed and no plain items remain.
            if (isUpdateSuccess || !Util.isEmpty(updateUserItem)) {
                boolean isSuceess = processUpdateUser(updateUserItem, id, userMap, result);
                if (isUpdateSuccess)
                    isUpdateSuccess = isSuceess;
            }


        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to update the account : " + id + ". " + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to update the account : " + id + ". " + e.getMessage(), null, e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;

        }
        // The returned object is a fresh read taken after all updates, so it reflects what Epic
        // holds now rather than the requested values.
        isUpdate = false;
        if (id != null) {
            Map<String, Object> obj = read(id);
            if (obj != null) {
                result.setObject(obj);
            }
        }
        return result;
    }


    private boolean updateUserDemographics(List<Item> userDemographicsItems, String userId) {
        if (log.isDebugEnabled()) {
            log.debug("Entering updateUserDemographics() for userID " + userId);
        }
        connectCommonUser2011Module();

        UpdateUserDemographics updateUserDemographicsRequest = new UpdateUserDemographics();
        updateUserDemographicsRequest.setUserID(userId);
        // The account id is sent as an External user ID, not an internal one.
        updateUserDemographicsRequest.setUserIDType("External");
        Address address = null;
        List<String> lines = null;
        for (Item item : userDemographicsItems) {
            if ("EmailAddress".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setEmailAddress((String) item.getValue());
                continue;
            }
            if ("PhoneNumber".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setPhoneNumber((String) item.getValue());
                continue;
            }
            if ("FaxNumber".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setFaxNumber((String) item.getValue());
                continue;
            }
            if ("UpdateLinkedProviderRecord".equalsIgnoreCase(item.getName())) {
                updateUserDemographicsRequest.setUpdateLinkedProviderRecord(otob(item.getValue()));
                continue;
            }
            if (item.getName().startsWith("Address_")) {
                // An Address is created only once an Address_ item appears, so requests without
                // such items carry no address. An Address_ name not listed below still creates an
                // empty Address.
                if (address == null)
                    address = new Address();
                if ("Address_City".equalsIgnoreCase(item.getName())) {
                    address.setCity((String) item.getValue());
                    continue;
                }

                if ("Address_Country".equalsIgnoreCase(item.getName())) {
                    address.setCountry((String) item.getValue());
                    continue;
                }
                if ("Address_County".equalsIgnoreCase(item.getName())) {
                    address.setCounty((String) item.getValue());
                    continue;
                }
                if ("Address_District".equalsIgnoreCase(item.getName())) {
                    address.setDistrict((String) item.getValue());
                    continue;
                }
                if ("Address_HouseNumber".equalsIgnoreCase(item.getName())) {
                    address.setHouseNumber((String) item.getValue());
                    continue;
                }
                if ("Address_State".equalsIgnoreCase(item.getName())) {
                    address.setState((String) item.getValue());
                    continue;
                }
                if ("Address_ZipCode".equalsIgnoreCase(item.getName())) {
                    address.setZipCode((String) item.getValue());
                    continue;
                }
                if ("Address_Lines".equalsIgnoreCase(item.getName())) {
                    if (lines == null) {
                        lines = new ArrayList<String>();
                    }

                    // A List value adds all its entries and a String adds one line. Other types
                    // are ignored. Several Address_Lines items accumulate in arrival order.
                    if (item.getValue() instanceof List) {
                        lines.addAll((List<String>) item.getValue());
                    } else {
                        if (item.getValue() instanceof String) {
                            lines.add((String) item.getValue());
                        }
                    }
                }
            }
        }
        if (address != null) {
            if (lines != null) {
                // Lines are attached only when at least one Address_Lines item was seen. An
                // Address_Lines item with a value of another type still yields an empty array
                // here.
                address.setLines(convertListToArrayOfString(lines));
            }
            updateUserDemographicsRequest.setAddress(address);

        }
        UpdateUserDemographicsResponse updateUserDemographicsResponse = null;

        try {
            updateUserDemographicsResponse = stubUser2011.updateUserDemographics(updateUserDemographicsRequest);

        } catch (RemoteException e) {
            // Failures do not throw. The items are marked failed and false is returned, so update
            // goes on with the other groups.
            if (log.isWarnEnabled()) {
                log.warn("Update UserDemographics failed. " + e.getMessage());
            }
            setItemsFailed("Update UserDemographics failed. " + e.getMessage(), userDemographicsItems);
            return false;
        } catch (IUser2011_UpdateUserDemographics_InternalFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011));
            }
            setItemsFailed("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011), userDemographicsItems);
            return false;
        } catch (IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage e) {
            if (log.isWarnEnabled()) {
                log.warn("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011));
            }
            setItemsFailed("Update UserDemographics failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stubUser2011), userDemographicsItems);
            return false;
        }

        if (updateUserDemographicsResponse != null) {
            UserUpdateUserDemographicsResponse updateUserDemographicsResult = updateUserDemographicsResponse.getUpdateUserDemographicsResult();
            if (updateUserDemographicsResult != null) {
                return updateUserDemographicsResult.getSuccess();
            }

        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting UpdateUserDemographics()... ");
        }
        // A missing response or missing result counts as failure.
        return false;
    }
}
