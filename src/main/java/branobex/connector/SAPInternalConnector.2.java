package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * This connector provisions SAP user accounts through JCo function calls. Per-call state is kept
 * in instance fields. provision resets _selfService, and handleObjectRequest re-reads _isCUASystem
 * for every request.
 */
public class SAPInternalConnector extends AbstractConnector {
    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    // ATTRIBUTE_MAPPER to store acct schema attribute names and their imp parameter names
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;
    public boolean _isCUASystem;

    // valid license from UI
    public boolean _validLicence = true;
    public String _prodPasswordValue;
    // flag to indicate self service operation
    public boolean _selfService;

    // license list for both create and update
    List<String> licenseList = new ArrayList<String>();

    /**
     * Method to check if it's a new user not ever logged on.
     *
     * @param destination JCoDestination
     * @param identity    User name
     * @return boolean
     * @throws ConnectorException
     */
    public boolean newUser(JCoDestination destination, String identity) throws ConnectorException {
        boolean newUserFound = false;
        ArrayList<String> conditions = new ArrayList<String>();
        // quotes in the user name are doubled so they cannot end the literal
        conditions.add("BNAME = '" + (identity == null ? null : identity.replace("'", "''")) + "'");
        List<String> fields = new ArrayList<String>();
        fields.add("LTIME");
        fields.add("PWDSTATE");
        String delimiter = ",";
        List<String> names = querySAPTable(destination, "USR02", conditions, fields, "DATA", delimiter);

        if (!Util.isEmpty(names)) {
            for (String name : names) {
                String id = name;
                if (Util.isNotNullOrEmpty(id)) {
                    // Each row is expected as LTIME and PWDSTATE joined by the delimiter passed to
                    // querySAPTable. A row without the comma makes indexOf return -1, and
                    // substring then throws.
                    String ltime = id.substring(0, id.indexOf(","));
                    String pwdstate = id.substring(id.indexOf(",") + 1, id.length());
                    pwdstate = pwdstate.trim();
                    // A user counts as new only if LTIME is all zeros and PWDSTATE is 1, 2 or 3.
                    // For example, "000000,1" matches, while "083015,1" or "000000,0" do not. Any
                    // matching row sets the flag, and the loop never clears it again.
                    if (ltime.equalsIgnoreCase("000000") && (pwdstate.equals(new String("1")) || pwdstate.equals(new String("2")) || pwdstate.equals(new String("3")))) {
                        newUserFound = true;
                    }
                }
            }
        }

        return newUserFound;
    }

    // *********************PROVISION AND HANDLEOBJECTREQUEST
    // METHODS***************************************************************************************************
    /**
     * Provision users from the given plan.
     *
     * @param plan ProvisioningPlan
     * @return ProvisioningResult
     * @throws ConnectorException
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        Attributes<String, Object> attributes = new Attributes<String, Object>();
        // This is reset on every call so a self-service decision from an earlier plan cannot carry
        // over to this one.
        _selfService = false;
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        if (log.isDebugEnabled())
            log.debug("Provisioning started.");


        if (plan != null) {
            try {
                String prodPwdvalue = null;
                // If productivePasswordValue is not configured, "X" is used. This is the value
                // create writes into SELF_REGISTER.
                _prodPasswordValue = (prodPwdvalue = getStringAttribute("productivePasswordValue")) != null ? prodPwdvalue : "X";
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan: ");
                    logPlan(plan);
                }

                List<Identity> requesters = plan.getRequesters();
                String nativeIdentity = plan.getNativeIdentity();

                // A plan is self service when a requester's name equals the account's native
                // identity. The "requester" plan argument is checked only when the requester list
                // is empty. Without a native identity the plan is never self service.
                if (Util.isNotNullOrEmpty(nativeIdentity)) {
                    for (Identity reqtr : Util.iterate(requesters)) {
                        if (reqtr != null) {
                            if (nativeIdentity.equals(reqtr.getName())) {
                                _selfService = true;
                                break;
                            }
                        }
                    }

                    if (Util.isEmpty(requesters)) {
                        attributes = plan.getArguments();
                        if (!Util.isEmpty(attributes)) {
                            String requester = attributes.getString("requester");
                            if (Util.isNotNullOrEmpty(requester) && nativeIdentity.equals(requester)) {
                                _selfService = true;
                            }
                        }
                    }
                }

                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    ProvisioningResult accountresult = null;

                    // Each request gets its own result. A failure is recorded on that request and
                    // the loop continues, so one bad request does not stop the others.
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        try {
                            accountresult = new ProvisioningResult();
                            accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            handleObjectRequest(req);
                        } catch (Exception e) {
                            accountresult.setStatus(ProvisioningResult.STATUS_FAILED);
                            if (log.isErrorEnabled())
                                log.error("\nException occured in handling Object Request. ", e);

                            shouldRetry(e, null, accountresult);
                            if (log.isErrorEnabled())
                                log.error("Set status retry");

                            accountresult.addError(e.getMessage());
                            // Warnings and errors already placed on the request's result are
                            // copied over, because setResult below replaces that result.
                            ProvisioningResult provisioningResult = req.getResult();
                            if (null != provisioningResult) {
                                if (!Util.isEmpty(provisioningResult.getWarnings())) {
                                    for (Message m : provisioningResult.getWarnings()) {
                                        accountresult.addWarning(m.getMessage());
                                    }
                                }

                                if (!Util.isEmpty(provisioningResult.getErrors())) {
                                    for (Message m : provisioningResult.getErrors()) {
                                        accountresult.addError(m.getMessage());
                                    }
                                }
                            }

                            req.setResult(accountresult);
                            continue;
                        }

                        // On success only warnings are carried over from the existing result, not
                        // errors.
                        ProvisioningResult provisioningResult = req.getResult();
                        if ((null != provisioningResult) && (!Util.isEmpty(provisioningResult.getWarnings()))) {
                            for (Message warnMsg : provisioningResult.getWarnings()) {
                                accountresult.addWarning(warnMsg.getMessage());
                            }
                        }

                        // After a committed create or change, the object is read back so the
                        // result carries its current state. Deletes are skipped because nothing is
                        // left to read.
                        if (accountresult.getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete))) {
                            String objectType = "account";
                            if (req.isGroupRequest())
                                objectType = "group";
                            accountresult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                        }
                        req.setResult(accountresult);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Final Provisioning plan: ");
                    logPlan(plan);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("\nException occured in handling Object Request. ", e);

                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                throw new GeneralException(e);
            }

            if (log.isDebugEnabled())
                log.debug("Provisioning completed.");
            return result;
        } else {
            // A null plan is rejected outright rather than returning an empty result.
            throw new GeneralException("No plan found for requested operation");
        }
    }

    /**
     * Handle Object Request.
     *
     * @param objectReq
     * @throws Exception
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
        if (log.isDebugEnabled())
            log.debug("handleObjectRequest");
        if (null == objectReq) {
            return;
        }

        // The CUA flag is re-read for every request, so create and the other operations always use
        // the current configuration value.
        _isCUASystem = getBooleanAttribute("IsCUASystem");

        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        LoggerUtil.setOperation(op.toString());

        // Roles and profiles cannot be created, changed or deleted here. Other operations on group
        // requests continue into the switch below.
        if (objectReq.isGroupRequest()
                || (Util.isNotNullOrEmpty(objectReq.getType()) && "group".equals(objectReq.getType()))) {
            if (op.equals(ProvisioningPlan.ObjectOperation.Create) || op.equals(ProvisioningPlan.ObjectOperation.Modify)
                    || op.equals(ProvisioningPlan.ObjectOperation.Delete)) {
                throw new ConnectorException(op.toString() + " operation NOT supported for SAP Roles and/or Profiles");
            }
        }

        switch (op) {
            // CREATE operation
            case Create:
                if (log.isDebugEnabled())
                    log.debug("Account Create Request");
                create(objectReq);
                break;

            // MODIFY operation
            case Modify:
                if (log.isDebugEnabled())
                    log.debug("Account Update Request");
                modify(objectReq);
                break;

            // DELETE operation
            case Delete:
                if (log.isDebugEnabled())
                    log.debug("Account Delete Request");
                alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_DELETE", objectReq);
                break;

            // ENABLE operation
            case Enable:

                if (log.isDebugEnabled())
                    log.debug("Account Enable Request");
                // Self-service users may not re-enable their own account. Otherwise the account is
                // unlocked first and then any attribute changes in the same request are applied.
                if (!_selfService) {
                    alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK", objectReq);
                    if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                        if (log.isDebugEnabled())
                            log.debug("Account Update Request");
                        modify(objectReq);
                    }
                } else {
                    throw new ConnectorException(
                            "Account has been disabled by SAP administrator, enable operation is not supported for self service");
                }

                break;

            // DISABLE operation
            case Disable:
                if (log.isDebugEnabled())
                    log.debug("Account Disable Request");
                // A disable locks the account and then applies any attribute changes carried by
                // the request. Unlike enable, it is not restricted for self service.
                alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_LOCK", objectReq);

                if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                    if (log.isDebugEnabled())
                        log.debug("Account Update Request");
                    modify(objectReq);
                }

                break;

            // UNLOCK operation
            case Unlock:
                if (log.isDebugEnabled())
                    log.debug("Account Unlock Request");
                // Unlock opens its own destination and hands it to unlockAccount. Any attribute
                // changes in the request are then applied through modify.
                JCoDestination destination = connect();
                unlockAccount(objectReq, destination);

                if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                    if (log.isDebugEnabled())
                        log.debug("Account Update Request");
                    modify(objectReq);
                }
                break;

            default:
                if (log.isDebugEnabled())
                    log.debug("Unknown operation");
                throw new ConnectorException("Cannot determine operation");
        }

    }

    /*
     * Create the given account on the resource.
     *
     * @param accountReq Request representing the account to create
     */
    public void create(ProvisioningPlan.AbstractRequest accountReq) throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        // connecting to destination
        JCoDestination destination = connect();
        boolean setCUALicFromCreate = false;
        JCoFunction userData = getFunction(destination, "BAPI_USER_CREATE1");
        // get account id which is of maximum 12 characters
        String username = accountReq.getNativeIdentity();
        // SAP user names are limited to 12 characters. The name is cut to that length and
        // upper-cased, for example "john.smith.contractor" becomes "JOHN.SMITH.C". The shortened
        // name is written back into the request so every later BAPI call and the getObject
        // read-back in provision use the same stored name.
        if (username.length() > 12)
            username = username.substring(0, 12);
        accountReq.setNativeIdentity(username.toUpperCase());

        userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
        List<ProvisioningPlan.AttributeRequest> attrRequests = accountReq.getAttributeRequests();

        if (!Util.isEmpty(attrRequests)) {
            // Each structure gets a fresh iterator from the start of the list, so every structure
            // sees every attribute request, not just the ones left after the previous pass.
            ListIterator<ProvisioningPlan.AttributeRequest> attrIterator = attrRequests.listIterator();
            JCoStructure logonData = getImportStructure(userData, "LOGONDATA", false);
            buildStructureFromAttributes(logonData, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure password = getImportStructure(userData, "PASSWORD", false);
            buildStructureFromAttributes(password, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure defaults = getImportStructure(userData, "DEFAULTS", false);
            buildStructureFromAttributes(defaults, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure addressData = getImportStructure(userData, "ADDRESS", false);
            buildStructureFromAttributes(addressData, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure company = getImportStructure(userData, "COMPANY", false);
            buildStructureFromAttributes(company, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure snc = getImportStructure(userData, "SNC", false);
            buildStructureFromAttributes(snc, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure refUser = getImportStructure(userData, "REF_USER", false);
            buildStructureFromAttributes(refUser, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure alias = getImportStructure(userData, "ALIAS", false);
            buildStructureFromAttributes(alias, attrIterator);

            String selfRegister = getImportString(userData, "SELF_REGISTER", false);
            if (Util.isNotNullOrEmpty(selfRegister)) {
                attrIterator = attrRequests.listIterator();
                ProvisioningPlan.AttributeRequest attrReq = null;
                while (attrIterator.hasNext()) {
                    attrReq = attrIterator.next();
                    // SELF_REGISTER is replaced with _prodPasswordValue only when the attribute
                    // mapped to it has the value "true", compared without regard to case. The
                    // first such match ends the search.
                    if (null != attrReq && attrReq.getName().equals(ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER"))) {
                        if (attrReq.getValue().toString().equalsIgnoreCase("true")) {
                            if (log.isDebugEnabled())
                                log.debug("Create user request with password productive mode with value " + _prodPasswordValue);
                            userData.getImportParameterList().setValue("SELF_REGISTER", _prodPasswordValue);
                            break;
                        }
                    }
                }
            }

            //UCLASS being created in both CUA and NON-CUA
            String attrName = null;
            attrIterator = attrRequests.listIterator();
            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                attrName = attr.getName();

                // On a non-CUA system the license goes into the UCLASS structure of the create
                // call, and an inactive or invalid license aborts the create before anything
                // executes. On a CUA system it is only flagged here and set after creation.
                if ("Contractual User Type ID".equals(attrName)) {
                    //check if both CUA amd NON CUA target have licence name
                    //_validLicence is set to false is it is not valid or not active else true is set by default
                    if (!Util.isEmpty(checkLicenseExist(destination, attr, null)))
                        licenseList.addAll(checkLicenseExist(destination, attr, null));

                    if (_isCUASystem) {
                        setCUALicFromCreate = true;
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("set license NON_CUA from create");
                        accountReq.getAttributeRequests("Contractual User Type ID");
                        if (!_validLicence)
                            throw new ConnectorException("Provided license name is not active or valid one.");

                        JCoStructure uclass = getImportStructure(userData, "UCLASS", false);
                        buildStructureFromAttributes(uclass, attrRequests.listIterator());
                    }
                }

                // These attributes map one-to-one onto table parameters of BAPI_USER_CREATE1 that
                // have the same name. A single String value becomes a one-element list. Values of
                // any other type are ignored.
                if ("PARAMETER1".equals(attrName) || "ADDCOMREM".equals(attrName)
                        || "ADDFAX".equals(attrName) || "ADDPAG".equals(attrName)
                        || "ADDPRT".equals(attrName) || "ADDRFC".equals(attrName)
                        || "ADDRML".equals(attrName) || "ADDSMTP".equals(attrName)
                        || "ADDSSF".equals(attrName) || "ADDTEL".equals(attrName)
                        || "ADDTLX".equals(attrName) || "ADDTTX".equals(attrName)
                        || "ADDURI".equals(attrName) || "ADDX400".equals(attrName)) {
                    Object attrVal = attr.getValue();

                    if (attrVal != null) {
                        List<String> attrValList = new ArrayList<String>();

                        if (attrVal instanceof String) {
                            attrValList.add((String) attrVal);
                        } else if (attrVal instanceof List) {
                            attrValList.addAll((List) attrVal);
                        }

                        if (Util.size(attrValList) > 0) {
                            JCoTable table = getTable(userData, attrName);
                            Iterator<String> listIterator = attrValList.iterator();
                            buildTableFromAttributes(table, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }

            JCoTable userGroups = getTable(userData, "GROUPS");

            JCoFunction profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
            profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable profiles = getTable(profileData, "PROFILES");

            JCoFunction roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
            roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable roles = getTable(roleData, "ACTIVITYGROUPS");

            JCoFunction locProfileData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
            locProfileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locProfiles = getTable(locProfileData, "PROFILES");
            JCoFunction locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
            locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locRoles = getTable(locRoleData, "ACTIVITYGROUPS");

            // populate values
            attrIterator = attrRequests.listIterator();
            JCoTable table = null;
            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                attrName = attr.getName();

                if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
                        || "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
                        || "LocalProfiles".equalsIgnoreCase(attrName)) {
                    Object attrVal = attr.getValue();

                    if (attrVal != null) {
                        List<String> attrValList = new ArrayList<String>();

                        if (attrVal instanceof String) {
                            attrValList.add((String) attrVal);
                        } else if (attrVal instanceof List) {
                            attrValList.addAll((List) attrVal);
                        }

                        if (Util.size(attrValList) > 0) {
                            if ("User Groups".equalsIgnoreCase(attrName)) {
                                table = userGroups;
                            } else if ("Roles".equalsIgnoreCase(attrName)) {
                                // Role values are rewritten by handleRoleDates before they are
                                // loaded into a table, replacing the raw requested names.
                                List<String> requestedRoleWithDateValues = new ArrayList<String>();
                                requestedRoleWithDateValues = handleRoleDates(attr, attrValList);
                                attrValList.clear();
                                attrValList.addAll(requestedRoleWithDateValues);

                                // On a CUA system roles and profiles are assigned through the
                                // local-assignment functions. Otherwise they use the plain assign
                                // functions.
                                if (_isCUASystem)
                                    table = locRoles;
                                else
                                    table = roles;
                            } else if ("Profiles".equalsIgnoreCase(attrName)) {
                                if (_isCUASystem)
                                    table = locProfiles;
                                else
                                    table = profiles;
                            }

                            Iterator<String> listIterator = attrValList.iterator();
                            buildTableFromAttributes(table, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }

            // BAPI_USER_CREATE1 must run before the assign calls, because they name the new user.
            // Group rows in GROUPS go in with the create call itself.
            executeFunctionForTable(destination, userData, accountReq);

            // Each assign function is executed only when its table has at least one row. A CUA
            // system uses the LOC variants, and a non-CUA system uses the plain ones.
            if (!_isCUASystem) {
                if (roles.getNumRows() >= 1)
                    executeFunctionForTable(destination, roleData, accountReq);
                if (profiles.getNumRows() >= 1)
                    executeFunctionForTable(destination, profileData, accountReq);
            } else if (_isCUASystem) {
                if (locRoles.getNumRows() >= 1)
                    executeFunctionForTable(destination, locRoleData, accountReq);
                if (locProfiles.getNumRows() >= 1)
                    executeFunctionForTable(destination, locProfileData, accountReq);
                // On a CUA system the license is not part of the create call. It is applied
                // afterwards through BAPI_USER_CHANGE, treated as a Modify, once the user exists.
                if (setCUALicFromCreate) {
                    userData = getFunction(destination, "BAPI_USER_CHANGE");
                    userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());
                    accountReq.getAttributeRequest("Contractual User Type ID");
                    setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination, accountReq.getAttributeRequests("Contractual User Type ID").listIterator());
                    setUCLASSX(attrRequests, userData);
                    executeFunctionForTable(destination, userData, accountReq);
                }
            }
        }
    }

    /**
     * Gets all the Locally Assigned Roles along Validity.
     *
     * @param destination JCoDestination
     * @param id          Name of the SAP object.
     * @return List
     * @throws ConnectorException
     */
    private List<String> getCUARolesWithDates(JCoDestination destination, String id) throws ConnectorException {

        JCoFunction localRolesRead;
        localRolesRead = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");

        localRolesRead.getImportParameterList().setValue("USERNAME", id);
        executeFunction(destination, localRolesRead);
        JCoTable table;

        table = localRolesRead.getTableParameterList().getTable("ACTIVITYGROUPS");
        List<String> locRoleList = new ArrayList<String>();
        int rows = table.getNumRows();

        for (int i = 0; i < rows; i++) {
            table.setRow(i);

            // only fetch direct roles
            String assignmentType = Util.getString(table.getString("ORG_FLAG"));
            // Only rows with an empty ORG_FLAG are kept.
            if (Util.isNullOrEmpty(assignmentType)) {
                String subSystem = Util.getString(table.getString("SUBSYSTEM"));
                String roleName = Util.getString(table.getString("AGR_NAME"));
                String startDate = Util.getString(table.getString("FROM_DAT"));
                String toDate = Util.getString(table.getString("TO_DAT"));
                // Each entry is built as "<subsystem>\<role>\<from>\<to>", joined by a single
                // backslash. Fields that read as null are passed through Util.getString first.
                locRoleList.add(subSystem + "\\" + roleName + "\\" + startDate + "\\" + toDate);
            }

        }

        return locRoleList;
    }

}
