package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.Util;

public class SAPInternalConnector extends AbstractConnector {

    /**
     * Log for connector
     */
    private static Log log = LogFactory.getLog(SAPInternalConnector.class);
    public boolean _isCUASystem;
    /**
     * This is set to false whenever a license lookup fails, and reset to true only for an empty
     * value on a Set.
     */
    public boolean _validLicence = true;
    public boolean _isCUASetEmpty = false;
    public boolean _selfService;
    private HashMap<String, String> _licenseMap;
    /**
     * This selects whether buildGroupObject builds a role or a profile. It starts as UNKNOWN,
     * which builds neither.
     */
    private ObjectType _currentObjectType = ObjectType.UNKNOWN;
    /**
     * Both the parameter of setLicenseData and the local in checkLicenseExist hide this field.
     */
    List<String> licenseList = new ArrayList<String>();

    /**
     * @param attrRequests :- argument for modify operation
     * @param userData     :- Jco function
     * @throws branobex.connector.ConnectorException :-connectors exception
     * @ignore Sets the UCLASSX import structure from the attribute requests.
     */

    public void setUCLASSX(List<AttributeRequest> attrRequests, JCoFunction userData)
            throws ConnectorException {

        // Every attribute request in the list is written into UCLASSX, not only the license ones.
        JCoStructure licenseName = getImportStructure(userData, "UCLASSX", false);
        buildStructureFromAttributes(licenseName, attrRequests.listIterator());

        if (log.isDebugEnabled())
            log.debug("Set value for UCLASSX stucture for cua and non-cua at the time of modify operation");
    }

    /**
     * set license data to the UCLASSSYS table (cua) or the UCLASS structure (non-cua)
     *
     * @param licenseList :- string list of value for licenseId
     * @param userData    :- JCo function
     * @param operation   :- Operation that is to be performed on plan
     * @param destination :- JCO destination
     * @param attrIterator :- iterator of attribute plan
     * @throws branobex.connector.ConnectorException :-connector exception
     * @ignore This method is use to set value for license field for cua and non-cua
     * at the time of modify operation
     */
    private void setLicenseData(List<String> licenseList, JCoFunction userData, ProvisioningPlan.ObjectOperation operation, JCoDestination destination, ListIterator<ProvisioningPlan.AttributeRequest> attrIterator)
            throws ConnectorException {

        // An empty list skips both branches. This includes non-CUA, even though that branch reads
        // from attrIterator rather than from licenseList.
        if (Util.isEmpty(licenseList))
            return;
        // license data is only set for a modify operation
        if (operation == ProvisioningPlan.ObjectOperation.Modify) {
            //set license data
            setLicenseFromModify(licenseList, userData, attrIterator);
        }
    }

    /**
     * @param destination  :- JCOdestination
     * @param attr         :-attribute plan
     * @param userLicenseList :- Current list of license assigned to user
     * @return :-  string list of licenseId's
     * @throws branobex.connector.ConnectorException :- connector exception
     * @ignore This method is use to check that license id is assigned once for system
     * and valid License Id passed in attribute plan and make final list of
     * licenseId's that will be passed in TABLE when call modify and set license operation
     */
    private List<String> checkLicenseExist(JCoDestination destination, AttributeRequest attr, List<String> userLicenseList)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug("Into checkLicenseExist");
        List<String> licenseList = new ArrayList<String>();
        List<String> licenseIDList = new ArrayList<String>();
        List<String> systemNameList = new ArrayList<String>();
        String tokenizedAttrEntry[] = null;
        String systemName = null;
        String licenseID = null;
        // One result object is shared by all values. It is attached to the attribute request only
        // when a value fails.
        ProvisioningResult licenseReqresult = new ProvisioningResult();
        licenseReqresult.setStatus("committed");

        //populate Map with valid license ids and its corresponding license description.
        populateActiveLicenses(destination);

        Object attrVal = (Object) attr.getValue();

        if (attrVal != null) {
            if (attrVal instanceof String) {
                licenseList.add((String) attrVal);
            } else if (attrVal instanceof List) {
                licenseList.addAll((List<String>) attrVal);
            }
            for (String licenseVal : licenseList) {
                // Each value gets a fresh error buffer, so the error text describes only the value
                // that failed.
                StringBuffer error = new StringBuffer();
                if (_isCUASystem) {
                    if (!Util.isEmpty(licenseVal)) {
                        tokenizedAttrEntry = checkCUALicenseValid(licenseVal, systemNameList, error);
                        if (Util.isEmpty(error.toString())) {
                            String licenseName = tokenizedAttrEntry[1];
                            systemName = tokenizedAttrEntry[0];
                            //if licenseID is correct find its id and return
                            licenseID = checkLicenseIsActive(licenseName, error);
                        }
                    } //if value of license is empty on a set operation, return the list as it is
                    else {
                        if (attr.getOperation() == Operation.Set) {
                            // For CUA, an empty value on a Set stops processing at once. It sets
                            // _isCUASetEmpty and returns the IDs gathered so far. Nothing in this
                            // class resets that flag.
                            _isCUASetEmpty = true;
                            return licenseIDList;
                        }
                    }
                } else {
                    //get license id for non - CUA
                    //only one license may be assigned
                    if (log.isDebugEnabled())
                        log.debug("licenseList for provisioning " + licenseList);
                    // Non-CUA accepts exactly one license. Any second value fails the whole
                    // request, whatever it holds.
                    if (licenseList.size() > 1) {
                        throw new ConnectorException("Assigning multiple contractual license id is not allowed");
                    }
                    licenseID = checkLicenseIsActive(licenseVal, error);
                }
                //if licenseID is not empty than add it to table
                updateLicIdData(systemName, attr, userLicenseList, licenseVal, licenseIDList, licenseID, error);
                if (Util.isEmpty(error.toString())) {
                    continue;
                } else {
                    licenseReqresult.setStatus("failed");
                    licenseReqresult.addError(error.toString());
                    attr.setResult(licenseReqresult);
                    if (log.isErrorEnabled())
                        log.error(error);

                    // On the first failing value the whole result becomes null rather than a
                    // partial list, and the loop stops, so later values are never checked. Callers
                    // must therefore tell null (a value failed) apart from an empty list (nothing
                    // to send).
                    licenseIDList = null;
                    break;
                }
            }
        }
        return licenseIDList;
    }

    /**
     * @param licenseValue :- value of licenseValue for check validation
     * @param error        :- error stringbuffer
     * @return :- licenseID for licenseValue if its valid
     * @throws ConnectorException :- connetor exception
     * @ignore This method check that entered license is valid or not
     */
    private String checkLicenseIsActive(String licenseValue, StringBuffer error)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug("check the License Id is invalid or inactive");

        String licenseID = null;
        //find the license id whose value in licenseMap equals licenseValue
        if (!Util.isEmpty(licenseValue)) {
            // This is a reverse lookup from the license description to its ID. It walks the whole
            // map and takes the first entry whose value matches. _licenseMap must already be
            // filled by populateActiveLicenses, which checkLicenseExist calls first.
            Iterator<Map.Entry<String, String>> iterator = _licenseMap.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue().equals(licenseValue)) {
                    licenseID = entry.getKey();
                    break;
                }
            }
        }
        // An empty or unknown value always lands here. It leaves an error in the buffer and sets
        // _validLicence to false. updateLicIdData undoes both for an empty value on a Set.
        if (Util.isNullOrEmpty(licenseID)) {
            error.append("Contractual User Type ID '" + licenseValue
                    + "' is inactive or invalid");
            _validLicence = false;
        }
        return licenseID;
    }

    /**
     * @param systemName     :- system name of the license (cua)
     * @param attr           :- attribute plan which contain provision plan
     * @param userLicenseIds Current license assigned to user
     * @param licenseValue   :- license value
     * @param licenseIDList  :- set of licenseID
     * @param licenseID      :- specific licenseid
     * @param error          :- error string
     * @ignore update licenseIDList those will be updated in sap for set,add and remove operation
     */
    private void updateLicIdData(String systemName, AttributeRequest attr, List<String> userLicenseIds, String licenseValue, List<String> licenseIDList, String licenseID, StringBuffer error) {
        if (Util.isNotNullOrEmpty(licenseID)) {

            //check that license has assigned to user before remove it
            if (attr.getOperation() == ProvisioningPlan.Operation.Remove) {
                if (!Util.isEmpty(userLicenseIds)) {
                    // A Remove is checked against the user's current licenses only when that list
                    // is non-empty. A license that is assigned is sent as a single space, which
                    // clears it. An unassigned one records an error, but its ID is still added.
                    if (!userLicenseIds.contains(licenseValue)) {
                        error.append("License '" + licenseValue + "' is not assigned to user");
                    } else {
                        //set empty value to remove it
                        licenseID = " ";
                    }
                }
            }
            //add to tabel
            if (_isCUASystem)
                licenseIDList.add(systemName + "\\" + licenseID);
            else
                licenseIDList.add(licenseID);
        } else {
            //if licenseVal is empty and operation is set than return empty value
            if (attr.getOperation() == Operation.Set
                    && Util.isEmpty(licenseValue)) {
                // An empty value on a Set is sent as a single space. It is added without a system
                // prefix, even on CUA. Because checkLicenseIsActive has already reported an empty
                // value as invalid, the error text and _validLicence are reset here. This reset
                // must stay after that call.
                licenseID = " ";
                licenseIDList.add(licenseID);
                //if error is not empty than empty it and reset _validLicence to true
                error.setLength(0);
                _validLicence = true;
            }
        }
    }

    /**
     * @return :-array of CUA license (systemName\licenseName)
     * @throws branobex.connector.ConnectorException :-connector exception
     * @ignore check that license id for CUA is in valid format and license
     * is assigned once for a system and return array of string that
     * contain system name and license name
     */
    private String[] checkCUALicenseValid(String licenseVal, List<String> systemNameList, StringBuffer error)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug("check the License Id format for CUA system");
        String tokenizedAttrEntry[] = null;
        //Example:-Form of licensevalue: PQS\00000CH
        tokenizedAttrEntry = SplitUsingTokenizer(licenseVal, "\\");
        if (tokenizedAttrEntry.length == 2) {
            String systemName = tokenizedAttrEntry[0];
            //check same system license id is not assign twice
            if (systemNameList.contains(systemName)) {
                throw new ConnectorException("Assigning multiple contractual license id is not allowed for same system");
            }
            systemNameList.add(systemName);
        } else {
            error.append("Invalid License Format: " + licenseVal
                    + " . Format should be systemName/License Name.");
        }
        return tokenizedAttrEntry;
    }

    /**
     * @param licenseList  :- string list of value for licenseId
     * @param userData     :- JCo function
     * @param attrIterator :- iterator of attribute plan
     * @throws branobex.connector.ConnectorException :- Connector exception
     * @ignore just set license id in stucture of non-cua or in table of cua with its value for modify
     * operation
     */
    private void setLicenseFromModify(List<String> licenseList, JCoFunction userData, ListIterator<AttributeRequest> attrIterator)
            throws ConnectorException {
        JCoTable table = null;
        if (_isCUASystem) {
            // for cua system build cua table
            table = getTable(userData, "UCLASSSYS");
            // On CUA the prepared license list fills the UCLASSSYS table.
            buildTableFromAttributes(table, "UCLASSSYS", licenseList.iterator());

            if (log.isDebugEnabled())
                log.debug("Set license data id from attribute request in UCLASSSYS table");
        } else {
            if (log.isDebugEnabled())
                log.debug("modify license NON_CUA");
            //set value for license
            JCoStructure uclass = getImportStructure(userData, "UCLASS", false);
            // On non-CUA the UCLASS structure is built from the remaining attribute requests, and
            // licenseList is not used.
            buildStructureFromAttributes(uclass, attrIterator);
        }
    }

    /**
     * @param objectReq   :- provisioning plan as a argument for operation
     * @param destination :- destination
     * @ignore if the account is locked by wrong logon attempts it is unlocked; for
     * SelfService it is locked again when it also has a local or global lock.
     */
    private void unlockAccount(AbstractRequest objectReq, JCoDestination destination) throws ConnectorException {
        try {

            JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
            getDetail.getImportParameterList().setValue("USERNAME", objectReq.getNativeIdentity());
            executeFunctionForTable(destination, getDetail, null);
            JCoStructure isLocked = getStructure(getDetail, "ISLOCKED", false);
            if (isLocked != null) {
                Attributes<String, Object> lockedAttrs = buildAttributesFromStructure(isLocked);
                if (lockedAttrs != null) {
                    String wrongLogonAttemptLock = lockedAttrs.getString("WRNG_LOGON");
                    String local = lockedAttrs.getString("LOCAL_LOCK");
                    String global = lockedAttrs.getString("GLOB_LOCK");
                    // Only a wrong-logon lock, flagged "L", triggers any action. Local and global
                    // locks on their own leave the account unchanged.
                    if (Util.nullSafeCompareTo("L", wrongLogonAttemptLock) == 0) {
                        log.info("Account " + objectReq.getNativeIdentity()
                                + " is locked by wrong password attempt.");
                        if (_selfService) {

                            alterAccountStatus(objectReq.getNativeIdentity(),
                                    "BAPI_USER_UNLOCK", objectReq);
                            // In self service the account is locked again after the unlock when it
                            // also had a local or global lock. Without this it would leave the
                            // account open.
                            if (Util.nullSafeCompareTo("L", local) == 0
                                    || Util.nullSafeCompareTo("L", global) == 0) {
                                alterAccountStatus(objectReq.getNativeIdentity(),
                                        "BAPI_USER_LOCK", objectReq);

                            }
                        } else {
                            //if password attempt lock than unlock
                            alterAccountStatus(objectReq.getNativeIdentity(),
                                    "BAPI_USER_UNLOCK", objectReq);
                        }
                    }
                }
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled())
                log.error("ConnectorException occured while unlock account on change password:- " + e.getMessage());
            throw e;
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception occured while unlock account on change password:- " + e.getMessage());
            throw new ConnectorException(e);
        }
    }

    /**
     * @param locRoleListWithDates New list of roles for assignment
     * @param attributeValueList List of role name values without dates
     * @param op operation
     * @return  final list of role
     * @ignore get role dates from table and add to user using modify operation
     */
    public ArrayList<String> prepareRoleList(List<String> locRoleListWithDates, List<String> attributeValueList, Operation op) {
        ArrayList<String> finalList = new ArrayList<String>();
        ArrayList<String> locRoleListWithoutDates = new ArrayList<String>();
        Map<String, String> roleMap = new HashMap<String, String>();

        //get the assigned roles without dates.
        if (!Util.isEmpty(locRoleListWithDates)) {
            int locRoleListSize = locRoleListWithDates.size();
            for (int index = 0; index < locRoleListSize; index++) {
                String roleWithDates = locRoleListWithDates.get(index);
                if (Util.isNotNullOrEmpty(roleWithDates)) {
                    if (_isCUASystem) {
                        // CUA entries have the form system\role\start\end, so parts 0 and 1 give
                        // the key. For example, PQS\Z_R\noStartDate\noEndDate gives PQS\Z_R.
                        // Non-CUA entries use '#', and part 0 is the role.
                        String[] items = roleWithDates.split("\\\\");
                        if (!Util.isEmpty(items)) {
                            String roleWithoutDates = items[0] + "\\" + items[1];
                            locRoleListWithoutDates.add(roleWithoutDates);
                            //maintain the map with the relation between role without dates and role with dates.
                            roleMap.put(roleWithoutDates, roleWithDates);
                        }
                    } else if (!_isCUASystem) {
                        String[] items = roleWithDates.split("#");
                        if (!Util.isEmpty(items)) {
                            String roleWithoutDates = items[0];
                            locRoleListWithoutDates.add(roleWithoutDates);
                            //maintain the map with the relation between role without dates and role with dates.
                            roleMap.put(roleWithoutDates, roleWithDates);
                        }
                    }
                }
            }
        }

        //add the final list to the table which will then be set on TABLE
        if (op == Operation.Remove) {
            //check if the existing role without date in the form systemName\roleName is equal to the one in the attribute value.
            //put the roles with dates otherwise.
            for (String roleWithNoDate : locRoleListWithoutDates) {
                // On Remove, a role named in the request is emitted without dates, and every other
                // existing role keeps its dated form. Operations other than Remove and Set return
                // an empty list.
                if (attributeValueList.contains(roleWithNoDate)) {
                    finalList.add(roleWithNoDate);
                } else {
                    String roleWithDate = roleMap.get(roleWithNoDate);
                    finalList.add(roleWithDate);
                }
            }
        } else if (op == Operation.Set) {
            // On Set the requested values are copied as given, and the existing roles are ignored.
            for (String attrVal : attributeValueList) {
                finalList.add(attrVal);
            }
        }
        return finalList;
    }

    /**
     * @param identity             Identity
     * @param name     BAPI function
     * @param objectRequest provisioning request
     * @throws ObjectNotFoundException if specified user is not found
     * @throws branobex.connector.ConnectorException Exception
     * @ignore Implementation of Lock/Unlock account
     */
    public void alterAccountStatus(String identity, String name, AbstractRequest objectRequest)
            throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        try {
            JCoDestination destination = connect();
            // The user must exist before the lock or unlock BAPI named by name is called.
            userExistanceCheck(destination, identity);
            JCoFunction function = getFunction(destination, name);
            function.getImportParameterList().setValue("USERNAME", identity);
            executeFunctionForTable(destination, function, objectRequest);

        } catch (ConnectorException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * @param dateValue Date as a String or a Date
     * @throws branobex.connector.ConnectorException Exception
     * @return Date Format
     * @ignore Formatting the date given to yyyy-MM-dd
     */
    private String getFormattedDate(Object dateValue)
            throws ConnectorException {
        String tempDate = null;
        try {
            // A String is returned without any format check. checkDate validates it later, and
            // only when both dates are set. Any other type is cast to Date, so a wrong type or a
            // null ends in the catch below as a ConnectorException.
            if (dateValue.getClass().equals(String.class)) {
                //a date given as a String is passed on unchanged
                tempDate = (String) dateValue;
            } else {
                //for date value from manual input or UI
                Date dateObj = (Date) dateValue;
                SimpleDateFormat displayDateformatter = new SimpleDateFormat(
                        "yyyy-MM-dd");
                // The output is year-month-day with a zero-padded month and day, matching what
                // checkDate parses.
                tempDate = displayDateformatter.format(dateObj);
            }
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException(new Message("sap_date_formatting_error", dateValue, e.getMessage()), e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        return tempDate;
    }

    /**
     * @param attributeRequest Attribute Request
     * @param requestedSourceList List of requested sourcelist
     * @throws branobex.connector.ConnectorException Exception
     * @return List of Role Details
     * @ignore Handling the roles with dates
     */
    public List<String> handleRoleDates(AttributeRequest attributeRequest, List<String> requestedSourceList)
            throws ConnectorException {
        String startDate = null;
        String endDate = null;
        List<String> roleDetailsList = new ArrayList<String>();
        Attributes<String, Object> dateAttributes = attributeRequest.getArguments();
        if (!Util.isEmpty(dateAttributes)) {
            Object start_date = dateAttributes.get("startDate");
            if (null != start_date) {
                startDate = getFormattedDate(start_date);
            }
            Object end_date = dateAttributes.get("endDate");
            if (null != end_date) {
                endDate = getFormattedDate(end_date);
            }
        }
        for (String rolevalue : requestedSourceList) {
            StringBuffer roleValueWithDates = new StringBuffer();
            // Order is checked only when both dates are present. The same pair is checked again
            // for each role.
            if (!Util.isNothing(startDate) && !Util.isNothing(endDate)) {
                checkDate(startDate, endDate);
            }
            roleValueWithDates.append(rolevalue);
            // The start part is always written, as a date or as the noStartDate placeholder, and
            // the end part likewise. This keeps the four-part layout that prepareRoleList splits.
            // For example, Z_R with no dates becomes Z_R#noStartDate#noEndDate on non-CUA.
            if (!Util.isNothing(startDate)) {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\" + startDate);
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#" + startDate);
                }

            } else {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\noStartDate");
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#noStartDate");
                }
            }
            if (!Util.isNothing(endDate)) {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\" + endDate);
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#" + endDate);
                }
            } else {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\noEndDate");
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#noEndDate");
                }
            }
            roleDetailsList.add(roleValueWithDates.toString());
        }
        return roleDetailsList;
    }

    /**
     * @param startDate Start Date of role
     * @param endDate End date
     * @throws branobex.connector.ConnectorException Exception
     * @ignore checks the date format and whether startDate is after endDate or not
     */
    private void checkDate(String startDate, String endDate)
            throws ConnectorException {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            // The pattern allows one-digit months and days. It is checked before parsing because
            // SimpleDateFormat is lenient by default.
            String datePattern = "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})";
            if (!startDate.matches(datePattern) || !endDate.matches(datePattern)) {
                throw new ConnectorException(new Message("sap_invalid_date_format_error"));
            }
            Date start = simpleDateFormat.parse(startDate);
            Date end = simpleDateFormat.parse(endDate);
            // Equal start and end dates pass, since only an end strictly before the start is
            // rejected.
            if (end.before(start)) {
                throw new ConnectorException(new Message("sap_start_date_before_end_date_error", end.toString(), start.toString()));
            }
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(new Message("sap_date_validation_error", e));
            throw new ConnectorException(new Message("sap_date_validation_error", e));
        }
    }

    /**
     * @param existingSourceList Existing Source list
     * @param requestedSourceList Requested Source list
     * @param attributeRequest Attribute Request
     * @throws branobex.connector.ConnectorException Exception
     * @ignore Build Source List to assign
     */
    public void buildSourceListToAssign(List<String> existingSourceList, List<String> requestedSourceList, AttributeRequest attributeRequest)
            throws ConnectorException {
        Operation op = attributeRequest.getOperation();
        List<String> requestedRoleWithDateValues = null;
        switch (op) {
            case Add:
                // The attribute name is matched without regard to case. Only Roles values get date
                // suffixes, and other attributes are added as given.
                if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
                    requestedRoleWithDateValues = new ArrayList<String>();
                    requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
                    existingSourceList.addAll(requestedRoleWithDateValues);
                } else {
                    existingSourceList.addAll(requestedSourceList);
                }
                break;
            case Remove:
                // The existing list is changed in place. removeAll drops every equal entry, but
                // only exact matches, so dated role entries are removed only when the request
                // carries the same dated form.
                if (!Util.isEmpty(requestedSourceList) && !Util.isEmpty(existingSourceList))
                    existingSourceList.removeAll(requestedSourceList);
                break;
            case Set:
                // Set replaces the existing list entirely, then adds the requested values as Add
                // does.
                if (!Util.isEmpty(existingSourceList))
                    existingSourceList.clear();
                if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
                    requestedRoleWithDateValues = new ArrayList<String>();
                    requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
                    existingSourceList.addAll(requestedRoleWithDateValues);
                } else {
                    existingSourceList.addAll(requestedSourceList);
                }
                break;
            // Other operations leave the list untouched and are only logged at debug level.
            default:
                if (log.isDebugEnabled())
                    log.debug("Unknown operation");
        }
    }

    /**
     * @param destination The destination of the SAP system
     * @param schema The schema of the object
     * @param id The unique identifier of the object to build
     * @param separatePermissions whether we are aggregating permissions.
     * @param state The state.
     * @throws branobex.connector.ConnectorException
     * @return The newly built resource.
     * @ignore Builds a role or profile object for the current object type.
     */

    private ResourceObject buildGroupObject(JCoDestination destination, Schema schema, String id, boolean separatePermissions, Map<String, Object> state)
            throws ConnectorException{
        Attributes<String, Object> attrs = new Attributes<String, Object>();
        List<String> attrNames = schema.getAttributeNames();

        // The populate method is chosen by CUA mode and by _currentObjectType. For ACCOUNT or
        // UNKNOWN nothing is filled, and an object is still built from the empty attributes.
        if (!_isCUASystem) {
            if (_currentObjectType.equals(ObjectType.ROLE)) {
                populateRoleObject(destination, id, attrs, attrNames);
            } else if (_currentObjectType.equals(ObjectType.PROFILE)) {
                populateProfileObject(destination, id, attrs, attrNames);
            }
        } else if (_isCUASystem) {
            if (_currentObjectType.equals(ObjectType.ROLE)) {
                populateCUARoleObject(destination, id, attrs, attrNames);
            } else if (_currentObjectType.equals(ObjectType.PROFILE)) {
                populateCUAProfileObject(destination, id, attrs, attrNames);
            }
        }


        return buildResourceObject(destination, schema, attrs, state);
    }

    /**
     * populate role object for aggregation
     *
     * @param destination The destination of the SAP system
     * @param id          roleName
     * @param attrs       Attributes which define account object
     * @param attrNames   attributeNames
     * @return return attribute map
     * @throws branobex.connector.ConnectorException Exception
     */
    public Attributes<String, Object> populateRoleObject(JCoDestination destination, String id, Attributes<String, Object> attrs, List<String> attrNames)
            throws ConnectorException {

        attrs.put("Name", id);
        // Type is stored before isCompositeRole, which receives attrs, so it must stay ahead of
        // the Child Roles check.
        attrs.put("Type", getRoleType(destination, id));

        if (isCompositeRole(attrs) && attrNames.contains("Child Roles")) {
            List<String> children = getChildRoles(destination, id);
            // List attributes are stored only when non-empty, so an absent key means no values.
            if (Util.size(children) > 0)
                attrs.put("Child Roles", children);

        }

        getDescriptionData(destination, id, attrs, attrNames);
        if (attrNames.contains("Generated Profile")) {
            List<String> profiles = getProfilesOfRoles(destination, id);
            if (Util.size(profiles) > 0) {
                // Only the first profile returned is kept as the generated profile.
                String generatedProfile = profiles.get(0);
                attrs.put("Generated Profile", generatedProfile);
            }
        }

        if (attrNames.contains("TCodes")) {
            // The TCodes attribute is filled from getTcodesFromTable.
            List<String> profiles = getTcodesFromTable(destination, id);
            if (Util.size(profiles) > 0)
                attrs.put("TCodes", profiles);

        }
        return attrs;
    }

    enum ObjectType {
        UNKNOWN,
        ACCOUNT,
        PROFILE,
        ROLE,
    }

}
