/*
 * Turns provisioning plans into calls on SMWrapper objects, and reads accounts and groups back as
 * ResourceObjects for single lookups, filtered lookups, paged aggregation and password checks.
 * provision walks a plan in a fixed order: account requests, then the permission requests of
 * accounts, then those of object requests, then the object requests themselves; each handler
 * writes its outcome onto the request it handles. Every operation gets a freshly built wrapper
 * from getSMWrapper, which reads the application's connection settings and may first run a schema
 * handshake. Unless a request names its own administrator through msAdmin, getSMWrapper first
 * checks the static appAdminDetails cache. A successful testConfiguration stores there a SHA-256
 * hash of the configured user and password for each application name, and the instance flag
 * isTestConfig lets the next getSMWrapper call skip that check.
 */
package branobex.connector.sm;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Untraced;
import branobex.tools.Util;

/**
 * Instances hold only the isTestConfig flag as mutable state of their own; the admin cache is
 * static, so every instance in the JVM that uses the same application name reads and writes the
 * same entry.
 */
public class SMConnector extends AbstractConnector {
    /**
     * Configuration key holding the account attributes that pass-through authentication compares;
     * getAuthSearchAttrs reads it, and getDefaultAttributes advertises it as a multi-valued
     * setting whose default comes from getDefaultAuthAttrs.
     */
    public static final String CONFIG_AUTH_SEARCH_ATTRIBUTES = "authSearchAttributes";
    private static Log log = LogFactory.getLog(SMConnector.class);

    public static final String CONNECTOR_TYPE = "Service Manager";

    /**
     * Outcome labels of checkRcStatus, which returns only RC_SUCCESS or RC_FAILED; RC_UNDEFINED is
     * the starting value of the status variable in handleAccountRequest before any reply has been
     * rated.
     */
    public static final String RC_SUCCESS = "Rc_Success";
    public static final String RC_FAILED = "Rc_Failed";
    public static final String RC_UNDEFINED = "Rc_Undefined";

    public static Map<String, Integer> activeTransMap = new HashMap<String, Integer>();

    /**
     * One-shot bypass for the admin check in getSMWrapper: when true, the next getSMWrapper call
     * skips validateApplication, and every getSMWrapper call that gets past the check resets it to
     * false. testConfiguration sets it before its own getSMWrapper call, which keeps
     * validateApplication (which itself calls testConfiguration) from recursing.
     */
    private boolean isTestConfig = false;
    /**
     * Static synchronized cache shared by all instances: application name mapped to the lowercase
     * hex SHA-256 of the configured user followed by the password. testConfiguration adds the
     * entry on success and removes it on failure, and validateApplication removes it when the
     * current credentials hash to a different value.
     */
    private static Map<String, String> appAdminDetails = Collections.synchronizedMap(new HashMap<String, String>());

    @Untraced
    private String getAppAdminDetails(String applicationName) {
        return appAdminDetails.get(applicationName);
    }

    @Untraced
    private void setAppAdminDetails(String applicationName, String usernameAndPassword) {
        appAdminDetails.put(applicationName, usernameAndPassword);
    }

    @Untraced
    private void removeAppAdminDetails(String appicationName) {
        if (appAdminDetails.containsKey(appicationName)) {
            appAdminDetails.remove(appicationName);
        }
    }

    @Untraced
    private String encryptUsernameAndPassword(String username, String password) throws NoSuchAlgorithmException {
        // Digests the user name followed by the password in one SHA-256 pass, giving 32 bytes
        // rendered as 64 hex characters. getBytes() uses the JVM's default charset, so the same
        // credentials hash the same way only under the same default charset.
        MessageDigest messageDigestinstance = MessageDigest.getInstance("SHA-256");
        StringBuffer encryptedUsernamePassword = new StringBuffer();
        // A null password adds nothing, so the hash is then of the user name alone.
        if (password != null) {
            username = username + password;
        }
        messageDigestinstance.update(username.getBytes());

        byte[] byteData = messageDigestinstance.digest();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces a three-digit hex string and substring(1) drops the leading 1,
            // so each byte gives exactly two digits with its leading zero kept: byte 0x0a becomes
            // 0x10a, "10a", then "0a"; byte 0xff, after the & 0xff mask, becomes 0x1ff, "1ff",
            // then "ff".
            encryptedUsernamePassword.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return encryptedUsernamePassword.toString();
    }

    /**
     * Validating application based on application name.
     *
     * @param applicationName name of the application
     * @return boolean
     * @throws GeneralException
     */
    private boolean validateApplication(String applicationName) throws GeneralException {
        // Returns true or throws; no path returns false. When the cached hash matches the current
        // user and password, no connection is made. Otherwise a stale entry is dropped and
        // testConfiguration runs, which contacts the server and stores a fresh hash when it
        // succeeds. Any failure, including the ConnectorException of a failed test, is rethrown as
        // a GeneralException carrying only the original message.
        try {

            if (appAdminDetails.containsKey(applicationName)) {
                String username = getRequiredStringAttribute("user");
                String password = getEncryptedAttribute("password");
                String encryptedUsernamePassword = encryptUsernameAndPassword(username, password);
                String mapEncryptedUsernamePassword = getAppAdminDetails(applicationName);

                if (encryptedUsernamePassword.equals(mapEncryptedUsernamePassword)) {
                    return true;
                } else {
                    removeAppAdminDetails(applicationName);
                    testConfiguration();
                }
            } else {
                testConfiguration();
            }
        } catch (Exception e) {
            throw new GeneralException(e.getMessage());
        }
        return true;
    }

    public SMConnector(Application app) {
        super(app);
    }



    /**
     * Default set of attributes used when authenticating
     * users. Currently this is the identityAttribute and the displayAttribute
     * from the account schema.
     */
    public List<String> getDefaultAuthAttrs() {

        // A new list is built on each call; when the identity and display attributes are the same,
        // the contains checks leave a single entry, and a missing account schema gives an empty
        // list.
        List<String> attrs = new ArrayList<String>();

        Schema userSchema = getApplication().getSchema("account");
        if (userSchema != null) {

            String idAttr = userSchema.getIdentityAttribute();
            if (!attrs.contains(idAttr))
                attrs.add(idAttr);

            String nameAttr = userSchema.getDisplayAttribute();
            if (!attrs.contains(nameAttr))
                attrs.add(nameAttr);
        }

        return attrs;
    }

    /**
     * Return the list of attributes on the account we should compare
     * with values in the identity cube to find the account we are
     * authenticating against.
     */
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        // A configured list, even an empty one, replaces the defaults; only an absent (null)
        // setting falls back to getDefaultAuthAttrs. Configured values are copied into a new list
        // before it is returned.
        List<String> configuredAttrs = getListAttribute(CONFIG_AUTH_SEARCH_ATTRIBUTES);
        List<String> attrs = new ArrayList<String>();
        if (configuredAttrs != null) {
            attrs.addAll(configuredAttrs);
        } else {
            attrs = getDefaultAuthAttrs();
        }
        return attrs;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws GeneralException {
        // Failures are contained per request: each of the four handler loops has its own catch, so
        // one failing account, permission or object request does not stop the rest. The returned
        // result carries only plan-level errors; statuses, request IDs and objects are set on the
        // individual requests by the handlers.
        ProvisioningResult result = new ProvisioningResult();
        long ThreadId = Thread.currentThread().getId();

        // A null plan yields an empty result without any call to the server.
        if (plan != null) {
            if (log.isDebugEnabled())
                log.debug("ThreadId: " + ThreadId + " Provisioning plan: " + ProvisioningPlan.getLoggingPlan(plan).toXml());
            List<AccountRequest> accounts = plan.getAccountRequests();
            // The plan-level native identity is passed with every account request, but
            // handleAccountRequest uses it only as the last fallback identity for a Create whose
            // request has neither a native identity nor a USER_ID attribute request.
            String accountId = plan.getNativeIdentity();
            if (Util.size(accounts) > 0) {
                for (AccountRequest account : accounts) {
                    try {
                        //Changing accountId to upper case for ACF2 - Full, TopSecret - Full and RACF - Full application type.
                        Application app = getApplication();
                        if (accountId != null && (app.getType().equalsIgnoreCase("ACF2 - Full") ||
                                app.getType().equalsIgnoreCase("TopSecret - Full") || app.getType().equalsIgnoreCase("RACF - Full"))) {
                            // accountId is reassigned, so the uppercased value carries over to
                            // later requests; uppercasing it again changes nothing.
                            accountId = accountId.toUpperCase();
                        }
                        handleAccountRequest(account, accountId);
                    } catch (Exception e) {
                        if (log.isErrorEnabled())
                            log.error("ThreadId: " + ThreadId + " Exception handling accountRequest: " + e.getMessage(), e);
                        // A plan-level error is added only when the request has no result, or a
                        // result holding no errors.
                        if (account.getResult() == null || account.getResult().getErrors() == null) {
                            // For example a Delete request whose handler threw "timeout" without
                            // leaving a result adds "Delete account failed with error: timeout".
                            result.addError(account.getOperation() + " account failed with error: " + e.getMessage());
                        }
                    }
                }
            }
            // A second pass over the same account requests, so every account request has been sent
            // before any of the permission requests. A permission failure is recorded only on the
            // permission request, as a FAILED result carrying the exception message; nothing is
            // added to the plan result.
            List<AccountRequest> _accounts = plan.getAccountRequests();
            if (Util.size(_accounts) > 0) {
                for (AccountRequest account : _accounts) {
                    List<PermissionRequest> perms = account.getPermissionRequests();
                    if (perms != null) {
                        for (PermissionRequest perm : perms) {
                            try {
                                handlePermissionRequest(perm, account);
                            } catch (Exception e) {
                                if (log.isErrorEnabled())
                                    log.error("ThreadId: " + ThreadId + " Exception handling permission request: " + e.getMessage(), e);
                                ProvisioningResult permResult = new ProvisioningResult();
                                permResult.setStatus(ProvisioningResult.STATUS_FAILED);
                                permResult.addError(e.getMessage());
                                perm.setResult(permResult);
                            }
                        }
                    }
                }
            }
            // Permission requests attached to object requests are handled in the same way, and
            // before the object requests themselves are sent.
            List<ObjectRequest> _objects = plan.getObjectRequests();
            if (Util.size(_objects) > 0) {
                for (ObjectRequest _object : _objects) {
                    List<PermissionRequest> perms = _object.getPermissionRequests();
                    if (perms != null) {
                        for (PermissionRequest perm : perms) {
                            try {
                                handleObjectPermissionRequest(perm, _object);
                            } catch (Exception e) {
                                if (log.isErrorEnabled())
                                    log.error("ThreadId: " + ThreadId + " Exception handling permission request: " + e.getMessage(), e);
                                ProvisioningResult permResult = new ProvisioningResult();
                                permResult.setStatus(ProvisioningResult.STATUS_FAILED);
                                permResult.addError(e.getMessage());
                                perm.setResult(permResult);
                            }
                        }
                    }
                }
            }

            // Object requests go last. A failure adds a plan-level error naming the object
            // operation, on top of the result handleObjectRequest attaches to the request before
            // rethrowing.
            List<ObjectRequest> objects = plan.getObjectRequests();
            if (Util.size(objects) > 0) {
                for (ObjectRequest object : objects) {
                    try {
                        handleObjectRequest(object);
                    } catch (Exception e) {
                        if (log.isErrorEnabled())
                            log.error("ThreadId: " + ThreadId + " Exception handling objectRequest: " + e.getMessage(), e);
                        result.addError("Provisioning group failed for operation " + object.getOp() + " with error: " + e.getMessage());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends one account request and records its outcome on it. Attribute requests are first folded
     * into data, a map from native attribute names to values, with group requests kept out of it;
     * type-specific defaults and validations follow, and a failed validation sets a FAILED result
     * and returns without throwing. One wrapper call then creates, deletes or updates the account,
     * and failures there set a result and rethrow. Group attribute requests are sent afterwards as
     * per-group connection calls whose results are attached to split copies of the attribute
     * requests, and the overall result comes from the last reply kept in result.
     */
    private void handleAccountRequest(AccountRequest accountReq, String accntId)
            throws Exception {
        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> result = null;
        boolean forceResetPassword = false;
        // Holds checkRcStatus ratings of the add and connection replies; the overall status is
        // rated again from result at the end.
        String prepostFailed = RC_UNDEFINED;
        boolean changePwdCmd = false;
        // Filled from the currentPassword argument of a password attribute request; when
        // non-empty, a Modify first verifies it with the server before changing anything.
        String _currentPassword = "";
        // Default group of the account, empty when unknown. It comes from UG_DEF or the first
        // requested group on a Create of one application type, or from DFLTGRP for another; the
        // connection pass makes no call for a plain Add of this group.
        String userDefaultGrp = "";
        // Set when more than one group value arrives on a Create that must derive its default
        // group; such a Create then fails unless UG_DEF is given explicitly.
        boolean isMultiEntitlementsProvided = false;

        String appName = accountReq.getApplication();
        accountReq.getType();
        Application app = getApplication();
        String strGroupAttr = "";
        List<String> systemAccessLst = new ArrayList<String>();
        Map<String, Object> object = null;
        boolean setDefaultGroupAndAccountOwner = app.getBooleanAttributeValue("setDefaultGroupAndAccountOwner");

        if (app == null) {
            throw new GeneralException("Unable to find application named[" + appName + "]");
        }
        Schema schema = app.getSchema("account");
        if (schema == null) {
            throw new GeneralException("Unable to find account schema for application named[" + appName + "]");
        }

        // Group handling is keyed on the schema attribute named "groups"; without it strGroupAttr
        // stays empty, and no ordinarily named attribute request is treated as a group request.
        if (schema.getAttributeDefinition("groups") != null) {
            strGroupAttr = "groups";
        }
        if (log.isTraceEnabled()) {
            log.trace("Group Attribue:" + strGroupAttr);
        }
        AccountRequest.Operation op = accountReq.getOperation();

        // When the application sets useMSAdminDefined to "Y", every wrapper call for this request
        // runs as the administrator named by the request's msAdmin argument, and getSMWrapper then
        // skips the cached-credential check; a missing argument fails the request before anything
        // is sent.
        String shouldUseMSAdminDefined = (String) app.getAttributeValue("useMSAdminDefined");
        String msAdmin = null;
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) accountReq.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator (Requester) for [" + appName + "]");
            }
        }

        // A request without an operation is handled as Modify.
        if (op == null) {
            op = AccountRequest.Operation.Modify;
        }
        String accountId = accountReq.getNativeIdentity();
        // Identity resolution for Create falls back in order: native identity, then the value of a
        // USER_ID attribute request, then the plan-level identity. Other operations need a native
        // identity; without one the method throws before any result is set, leaving the error to
        // provision's catch.
        if (accountId == null && op == AccountRequest.Operation.Create) {
            AttributeRequest attreq = accountReq.getAttributeRequest("USER_ID");
            if (attreq != null)
                accountId = Util.otoa(attreq.getValue());
            if (accountId == null && accntId != null) {
                accountId = accntId;
            }
        }
        if (accountId == null)
            throw new GeneralException("Missing account identity");
        List<AttributeRequest> attrRequests = accountReq.getAttributeRequests();
        // Native attribute name to value, as sent to the wrapper. Group requests never enter it,
        // while UG_DEF, OWNER, CONNECTION_OWNER, CONNECTION_ATTRIBUTES, PASSWORD_LIFE and the
        // status keys may be added by later steps.
        Map<String, Object> data = new HashMap<String, Object>();
        List<String> currentValue = null;
        List<String> groupsToRemove = new ArrayList<String>();
        ResourceObject resultResObject = null;
        boolean isUserAdminAndSystemAccess = false;
        boolean isOperationsAndSystemAccessOperations = false;
        SMWrapper smWrapperObj = null;

        if (attrRequests != null && attrRequests.size() > 0) {
            ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                AttributeRequest attrRequest = iterator.next();
                String attrName = attrRequest.getName();
                // A null operation is written back as Add on the request itself, so the connection
                // pass and the copies made later see Add as well.
                if (attrRequest.getOperation() == null) {
                    attrRequest.setOperation(Operation.Add);
                }
                // The name is matched ignoring case and the value is sent under USER_PWD; a
                // currentPassword argument is kept for the verification step of Modify.
                if ("password".equalsIgnoreCase(attrName)) {
                    data.put("USER_PWD", attrRequest.getValue());
                    if (attrRequest.getArgs() != null && attrRequest.getArgs().containsKey("currentPassword"))
                        _currentPassword = (String) attrRequest.getArgs().get("currentPassword");
                } else if (strGroupAttr != null && strGroupAttr.equals(attrName)) {
                    if (app.getType().equalsIgnoreCase("RACF - Full") && setDefaultGroupAndAccountOwner && op == AccountRequest.Operation.Create) {
                        if (Util.isNullOrEmpty(userDefaultGrp)) {
                            if (attrRequest.getValue() instanceof List) {
                                List<String> grpList = (List<String>) attrRequest.getValue();
                                userDefaultGrp = (String) ((List) attrRequest.getValue()).get(0);
                                if (grpList.size() > 1) {
                                    isMultiEntitlementsProvided = true;
                                }
                            } else
                                userDefaultGrp = (String) attrRequest.getValue();
                        } else {
                            isMultiEntitlementsProvided = true;
                        }
                    }
                } else if (op == AccountRequest.Operation.Modify) {
                    schema.getAttributes();
                    AttributeDefinition attrDef = null;
                    attrDef = schema.getAttributeDefinition(attrRequest.getName());
                    if (attrDef == null) {
                        data.put(attrRequest.getName(), attrRequest.getValue());
                    } else if (!attrDef.isMulti() && attrRequest.getOperation().equals(Operation.Remove)) {
                        data.put(attrRequest.getName(), "");
                    } else if (attrDef.isMulti() && !attrRequest.getOperation().equals(Operation.Set)) {
                        if (!attrRequest.getName().equals("SYSTEM_ACCESS")) {
                            if (object == null) {
                                // The account is read at most once per request and the map is
                                // reused for every multi-valued attribute; the read runs as the
                                // same msAdmin as the update.
                                object = getSMWrapper(msAdmin).getUser(accountId, schema, getApplication(), false);
                            }
                            // currentValue is the list held in object, so changes made for one
                            // request are seen by a later request on the same attribute; a missing
                            // list is created and stored in object for the same reason.
                            currentValue = (List<String>) object.get(attrDef.getInternalOrName());
                            if (currentValue == null) {
                                currentValue = new ArrayList<String>();
                                object.put(attrDef.getInternalOrName(), currentValue);
                            }
                        } else {
                            if (systemAccessLst == null) {
                                systemAccessLst = new ArrayList<String>();
                            }
                        }

                        if (attrRequest.getOperation().equals(Operation.Remove)) {
                            Object lvalue = attrRequest.getValue();
                            if (lvalue instanceof List<?>) {
                                Iterator<String> it = ((List<String>) lvalue).iterator();
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    while (it.hasNext()) {
                                        // A removed system access value is sent as its negation:
                                        // Remove ["AUDITOR"] adds "NOAUDITOR", which
                                        // isInvalidSystemAccess accepts.
                                        systemAccessLst.add("NO" + it.next());
                                    }
                                } else {
                                    while (it.hasNext()) {
                                        String toRemove = it.next();
                                        // List.remove drops one occurrence per requested value and
                                        // ignores values that are not present.
                                        currentValue.remove(toRemove);
                                    }
                                }
                            } else {
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    systemAccessLst.add("NO" + attrRequest.getValue().toString());
                                } else {
                                    currentValue.remove(attrRequest.getValue().toString());
                                }
                            }
                        } else if (attrRequest.getOperation().equals(Operation.Add)) {
                            Object lvalue = attrRequest.getValue();
                            if (lvalue instanceof List<?>) {
                                Iterator<String> it = ((List<String>) lvalue).iterator();
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    while (it.hasNext()) {
                                        systemAccessLst.add(it.next());
                                    }
                                } else {
                                    while (it.hasNext()) {
                                        // Values are appended without a duplicate check, so a
                                        // value already present appears twice in the list sent.
                                        currentValue.add(it.next());
                                    }
                                }
                            } else {
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    systemAccessLst.add(attrRequest.getValue().toString());
                                } else {
                                    currentValue.add(attrRequest.getValue().toString());
                                }
                            }
                        }

                        // The whole merged list is stored, replacing any earlier entry for the
                        // same name; for SYSTEM_ACCESS the same list object is stored each time,
                        // so all SYSTEM_ACCESS requests of the request end up combined.
                        if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                            data.put(attrRequest.getName(), systemAccessLst);
                        } else {
                            data.put(attrRequest.getName(), currentValue);
                        }
                    } else if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                        if (attrRequest.getValue() instanceof List<?>) {
                            systemAccessLst.addAll((List<String>) attrRequest.getValue());
                        } else {
                            if (Util.isEmpty(systemAccessLst)) {
                                systemAccessLst = new ArrayList<String>();
                            }
                            systemAccessLst.add((String) attrRequest.getValue());
                        }
                        data.put(attrRequest.getName(), getAddRemoveConnectionAttributes(new HashSet<String>(systemAccessLst), attrRequest.getName()));
                    } else {
                        data.put(attrRequest.getName(), attrRequest.getValue());
                    }
                } else {
                    AttributeDefinition definition = schema.getAttributeDefinition(attrRequest.getName());
                    if (definition != null && definition.isMulti()) {
                        if (data.get(attrRequest.getName()) == null) {
                            List<String> list = new ArrayList<String>();
                            if (attrRequest.getValue() instanceof List) {
                                list.addAll((List) attrRequest.getValue());
                            } else {
                                list.add((String) attrRequest.getValue());
                            }
                            data.put(attrRequest.getName(), list);
                        } else {
                            List<String> list = (List<String>) data.get(attrRequest.getName());
                            if (attrRequest.getValue() instanceof List) {
                                list.addAll((List) attrRequest.getValue());
                            } else {
                                list.add((String) attrRequest.getValue());
                            }
                            data.put(attrRequest.getName(), list);
                        }
                    } else {
                        data.put(attrRequest.getName(), attrRequest.getValue());
                    }
                }
                // A password request of any operation marks a password change; its preExpire
                // argument, when "true", later selects PASSWORD_LIFE "2" instead of "1" on Modify.
                if (attrRequest.getName().equalsIgnoreCase("password")) {
                    changePwdCmd = true;
                }
                if (attrRequest.getName().equalsIgnoreCase("password") && "true".equalsIgnoreCase(attrRequest.getString("preExpire"))) {
                    forceResetPassword = true;

                }
            } // End of while loop

            // Create defaults for this application type: an explicit UG_DEF wins. Otherwise, with
            // setDefaultGroupAndAccountOwner on, exactly one requested group becomes UG_DEF, and
            // the request fails without throwing when none or several were given. OWNER then
            // defaults to the default group.
            if (app.getType().equalsIgnoreCase("RACF - Full")) {
                if (op == AccountRequest.Operation.Create) {
                    if (setDefaultGroupAndAccountOwner) {
                        if (Util.isNullOrEmpty((String) data.get("UG_DEF"))) {
                            // Example: groups ["A","B"] without UG_DEF fail with the more-than-one
                            // message, no group at all fails with the one-membership message, and
                            // groups ["A"] continue with "A" as default group.
                            if (isMultiEntitlementsProvided || !Util.isNotNullOrEmpty(userDefaultGrp)) {
                                String errorString = "Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                                if (isMultiEntitlementsProvided) {
                                    errorString += " Specifying default group is mandatory when more than one entitlement is requested.";
                                } else {
                                    errorString += " Specifying default group or one membership is mandatory.";
                                }
                                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                                provResult.addError(errorString);
                                accountReq.setResult(provResult);
                                log.error(errorString);
                                return;
                            } else {
                                // A prefixed value is split: "SPECIAL.G1" becomes UG_DEF "G1" with
                                // CONNECTION_ATTRIBUTES ["SPECIAL"] in data, while a plain value
                                // clears CONNECTION_ATTRIBUTES.
                                userDefaultGrp = isPrivilegedAccessRequest(userDefaultGrp, data);
                                data.put("UG_DEF", userDefaultGrp);
                            }
                        } else {
                            userDefaultGrp = data.get("UG_DEF").toString();
                        }
                    } else {
                        if (Util.isNotNullOrEmpty((String) data.get("UG_DEF"))) {
                            userDefaultGrp = data.get("UG_DEF").toString();
                        }
                    }

                    // OWNER is filled from the default group only when none was requested and the
                    // option is on.
                    if (Util.isNullOrEmpty((String) data.get("OWNER")) && setDefaultGroupAndAccountOwner) {
                        data.put("OWNER", userDefaultGrp);
                    }
                }

                if (op == AccountRequest.Operation.Create || op == AccountRequest.Operation.Modify) {
                    Map<String, String> connectionKwds = null;
                    connectionKwds = (Map<String, String>) app.getAttributeValue("splConnectionAttributes");

                    // When splConnectionAttributes maps CONNECTION_OWNER to "true" in any case and
                    // the request gives none, the placeholder "self" is set. On Create it is
                    // replaced by the default group before the connection update, and a Modify
                    // whose data holds only this placeholder skips the user update.
                    if (connectionKwds != null && connectionKwds.containsKey("CONNECTION_OWNER") &&
                            (connectionKwds.get("CONNECTION_OWNER").equalsIgnoreCase(Boolean.TRUE.toString())) &&
                            Util.isNullOrEmpty((String) (data.get("CONNECTION_OWNER")))) {
                        data.put("CONNECTION_OWNER", "self");
                    }
                }
            }

            if (app.getType().equalsIgnoreCase("TopSecret - Full")) {
                // For this type DFLTGRP plays the default-group role, so the connection pass makes
                // no call for a plain Add of that group.
                if (Util.isNotNullOrEmpty((String) data.get("DFLTGRP"))) {
                    userDefaultGrp = data.get("DFLTGRP").toString();
                }
            }
            // Drops the account map read for merging; nothing after the loop uses it.
            object = null;
        }
        long ThreadId = Thread.currentThread().getId();
        // Hotpath switches, compared with "true" exactly: disableHotpathForUpdate turns off both
        // the account and the connection hotpath, disableHotpathForConnection only the connection
        // one. Each flag is passed to the wrapper, and only while a flag is false is the matching
        // reply turned into the ResourceObject attached to the result.
        Boolean isHotpathDisabled = false;
        String strDisableHotpathForUpdate = (String) app.getAttributes().get("disableHotpathForUpdate");
        if (strDisableHotpathForUpdate != null && strDisableHotpathForUpdate.equals("true")) {
            isHotpathDisabled = true;
        }
        Boolean isConnectionHotpathDisabled = false;
        if (isHotpathDisabled) {
            isConnectionHotpathDisabled = true;
        } else {
            String strConnectionHotpathForUpdate = (String) app.getAttributes().get("disableHotpathForConnection");
            if (strConnectionHotpathForUpdate != null && strConnectionHotpathForUpdate.equals("true")) {
                isConnectionHotpathDisabled = true;
            }
        }

        // For the two application types tested here the connection hotpath is disabled whatever
        // the configuration says.
        if (app.getType().equalsIgnoreCase("ACF2 - Full") ||
                app.getType().equalsIgnoreCase("TopSecret - Full")) {
            isConnectionHotpathDisabled = true;
        }
        try {

            // Both checks delete the conflicting key from data when SYSTEM_ACCESS is present, so
            // the server receives SYSTEM_ACCESS alone; the returned flags later add warnings to a
            // committed result.
            isUserAdminAndSystemAccess = checkUserAdminAndSystemAccess(data);
            isOperationsAndSystemAccessOperations = checkOperationsAndSystemAccessOperations(data);

            // Each list element, or the single string, must be one of the eight values from
            // getDefaultSystemAccess: ["SPECIAL","NOAUDITOR"] passes, ["SPECIAL","ADMIN"] fails.
            // Failure sets a FAILED result and returns without throwing.
            if (isInvalidSystemAccess(data.get("SYSTEM_ACCESS"))) {
                String errorString = "";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString = "Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString = "Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString += " Provide a valid SYSTEM_ACCESS value. Supported values are SPECIAL, OPERATIONS, AUDITOR and ROAUDIT";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            // A default group, owner or connection owner written with an access prefix such as
            // "SPECIAL.G1" is rejected. On the derived-default path the prefix has already been
            // stripped, so this catches values given directly.
            if (isConnectionAttribute((String) data.get("UG_DEF"))) {
                String errorString = "";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString = "Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString = "Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString += "[" + (String) data.get("UG_DEF") + "] is not a valid default group.";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            if (isConnectionAttribute((String) data.get("OWNER"))) {
                String errorString = "";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString = "Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString = "Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString += "[" + (String) data.get("OWNER") + "] is not a valid account owner.";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            if (isConnectionAttribute((String) data.get("CONNECTION_OWNER"))) {
                String errorString = "";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString = "Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString = "Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString += "[" + (String) data.get("CONNECTION_OWNER") + "] is not a valid connection owner.";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            if (!op.equals(AccountRequest.Operation.Create)) {
                // Each non-Create operation maps to one wrapper call: Delete to deleteUser;
                // Disable, Enable, Unlock and Modify to updateUser. Any other operation leaves
                // result null, so no overall result is set below unless the connection pass keeps
                // a reply.
                if (op.equals(AccountRequest.Operation.Delete)) {
                    result = getSMWrapper(msAdmin).deleteUser(accountId, data, app.getSchema("account"), app);
                } else if (op.equals(AccountRequest.Operation.Disable)) {
                    // Disable writes "Y" to the configured RevokeKey attribute, or User_STA "1"
                    // when none is configured, and appends matching Set attribute requests plus
                    // the disabled-flag request, so the request records the values that were set.
                    Attributes<String, Object> attributeMap = app.getAttributes();
                    String strRevokeKey = (String) attributeMap.get("RevokeKey");
                    if (strRevokeKey != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Revoke Key = " + strRevokeKey);
                        }
                        data.put(strRevokeKey, "Y");
                        accountReq.add(new AttributeRequest(strRevokeKey, Operation.Set, "Y"));
                    } else {
                        data.put("User_STA", "1");
                        accountReq.add(new AttributeRequest("User_STA", Operation.Set, "1"));
                    }
                    Map<String, String> splAcntAttr = (Map<String, String>) attributeMap.get("splAccountAttributes");
                    if (splAcntAttr != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("splAcntAttr = " + splAcntAttr);
                        }
                        // RU_SUSPENDED is sent only when splAccountAttributes holds a non-null
                        // value under that key; the value itself is not used, only its presence.
                        String strRuSuspended = splAcntAttr.get("RU_SUSPENDED");
                        if (strRuSuspended != null) {
                            data.put("RU_SUSPENDED", "Y");
                        }
                    }
                    accountReq.add(new AttributeRequest("IIQDisabled", Operation.Set, "true"));
                    if (!isHotpathDisabled) {
                        // disableHotpathForManageAcntOp turns the hotpath off for Disable, Enable
                        // and Unlock only, and is consulted only when the update-wide switch has
                        // not already done so.
                        String strIsHotpathDisabled = (String) app.getAttributes().get("disableHotpathForManageAcntOp");
                        if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled)) {
                            isHotpathDisabled = true;
                        }
                    }
                    smWrapperObj = getSMWrapper(msAdmin);
                    // With the hotpath on, the updateUser reply is turned into the ResourceObject
                    // attached to the committed result; with it off, no object comes from this
                    // reply.
                    result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                    if (!isHotpathDisabled) {
                        resultResObject = buildResourceObjectFromMap(schema, result,
                                smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
                } else if (op.equals(AccountRequest.Operation.Enable)) {
                    // Mirror of Disable: RevokeKey "N" or User_STA "2", RU_SUSPENDED "N", and the
                    // disabled flag recorded as false.
                    Attributes<String, Object> attributeMap = app.getAttributes();
                    String strRevokeKey = (String) attributeMap.get("RevokeKey");
                    if (strRevokeKey != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("ThreadId: " + ThreadId + " Revoke Key = " + strRevokeKey);
                        }
                        data.put(strRevokeKey, "N");
                        accountReq.add(new AttributeRequest(strRevokeKey, Operation.Set, "N"));
                    } else {
                        data.put("User_STA", "2");
                        accountReq.add(new AttributeRequest("User_STA", Operation.Set, "2"));
                    }
                    Map<String, String> splAcntAttr = (Map<String, String>) attributeMap.get("splAccountAttributes");
                    if (splAcntAttr != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("ThreadId: " + ThreadId + " splAcntAttr = " + splAcntAttr);
                        }
                        String strRuSuspended = splAcntAttr.get("RU_SUSPENDED");
                        if (strRuSuspended != null) {
                            data.put("RU_SUSPENDED", "N");
                        }
                    }
                    accountReq.add(new AttributeRequest("IIQDisabled", Operation.Set, "false"));
                    if (!isHotpathDisabled) {
                        String strIsHotpathDisabled = (String) app.getAttributes().get("disableHotpathForManageAcntOp");
                        if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled)) {
                            isHotpathDisabled = true;
                        }
                    }
                    smWrapperObj = getSMWrapper(msAdmin);
                    result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                    if (!isHotpathDisabled) {
                        resultResObject = buildResourceObjectFromMap(schema, result,
                                smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
                } else if (op.equals(AccountRequest.Operation.Unlock)) {
                    // Unlock sends RU_LOCKED "N" together with any attributes already collected in
                    // data, and records the locked flag as false on the request.
                    data.put("RU_LOCKED", "N");
                    accountReq.add(new AttributeRequest("IIQLocked", Operation.Set, "false"));
                    if (!isHotpathDisabled) {
                        String strIsHotpathDisabled = (String) app.getAttributes().get("disableHotpathForManageAcntOp");
                        if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled)) {
                            isHotpathDisabled = true;
                        }
                    }
                    smWrapperObj = getSMWrapper(msAdmin);
                    result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                    if (!isHotpathDisabled) {
                        resultResObject = buildResourceObjectFromMap(schema, result,
                                smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
                } else if (op.equals(AccountRequest.Operation.Modify)) {
                    // With a current password supplied, a verification update (VERIFY_PWD "Y" with
                    // USER_PWD set to the current password) runs first, the same call authenticate
                    // makes. SP_Exist "0" raises ObjectNotFoundException; a reply message without
                    // "successfull" is matched against error tokens, and only the
                    // password-must-change and password-expired tokens let the change go ahead.
                    // Any other wrapper exception becomes a generic invalid-current-password
                    // failure.
                    if (!Util.isNullOrEmpty(_currentPassword)) {
                        Map<String, Object> userMap = new HashMap<String, Object>();
                        userMap.put("VERIFY_PWD", "Y");
                        userMap.put("USER_PWD", _currentPassword);
                        try {

                            if (!isHotpathDisabled) {
                                String strIsHotpathDisabled = (String) app.getAttributes().get("disableHotpathForChgPwd");
                                // disableHotpathForChgPwd applies only when the request actually
                                // changes the password.
                                if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled) && changePwdCmd) {
                                    isHotpathDisabled = true;
                                }
                            }
                            Map<String, Object> user = getSMWrapper(msAdmin).updateUser(accountId, userMap, getSchema("account"), getApplication(), isHotpathDisabled);
                            if (user.get("SP_Exist") != null && user.get("SP_Exist").equals("0")) {
                                throw new ObjectNotFoundException();
                            }
                            String res = (String) user.get("SP_ActualMsg");
                            if (res == null || !res.contains("successfull")) {
                                boolean _resetOrExpirePassword = false;
                                if (res.indexOf("ERROR_PASSWORD_MUST_CHANGE") > -1 || res.indexOf("ERROR_PASSWORD_EXPIRED") > -1) {
                                    _resetOrExpirePassword = true;
                                } else if (res.indexOf("ERROR_ACCOUNT_LOCKED_OUT") > -1) {
                                    throw new AuthenticationFailedException("auth_failure_locked_user");
                                } else if (res.indexOf("ERROR_ACCOUNT_DISABLED") > -1) {
                                    throw new AuthenticationFailedException("auth_failure_disabled_user");
                                } else if (res.indexOf("ERROR_INVALID_LOGON_HOURS") > -1) {
                                    throw new AuthenticationFailedException("auth_failure_invalid_logon_hours");
                                } else if (res.indexOf("ERROR_ACCOUNT_RESTRICTION") > -1) {
                                    throw new AuthenticationFailedException("auth_failure_account_restriction");
                                } else if (res.indexOf("ERROR_ACCOUNT_EXPIRED") > -1) {
                                    throw new AuthenticationFailedException("auth_failure_account_expired");
                                } else if (res.indexOf("ERROR_OTHER") > -1) {
                                    // message text follows as "<length>text" after the ERROR_OTHER token
                                    String strTemp = res.substring(res.indexOf("ERROR_OTHER") + "ERROR_OTHER".length() + 1);
                                    String charSet = (String) getApplication().getAttributeValue("characterSet");
                                    if (charSet == null || "".equals(charSet.trim())) {
                                        charSet = "ISO-8859-1";
                                    }
                                    byte[] msgInBytes = strTemp.getBytes(charSet);
                                    // Worked example: a reply ending in "ERROR_OTHER <5>Hello"
                                    // gives strTemp "<5>Hello" after skipping the token and one
                                    // more character; strLen is "5", msgStartIndex is 0 + 1 + 2 =
                                    // 3, and 5 bytes from byte offset 3 decode to "Hello". The
                                    // offset is counted in characters but applied to bytes, so it
                                    // lines up while the text before the message is one byte per
                                    // character in the charset.
                                    String strLen = strTemp.substring(strTemp.indexOf('<') + 1, strTemp.indexOf('>'));
                                    int msgStartIndex = strTemp.indexOf('<') + strLen.length() + 2;
                                    String strMsg = new String(msgInBytes, msgStartIndex, Integer.parseInt(strLen), charSet);
                                    throw new AuthenticationFailedException(strMsg);
                                }
                                if (!_resetOrExpirePassword) {
                                    throw new AuthenticationFailedException("login_invalid_current_password");
                                }
                            }
                        } catch (GeneralException e) {
                            if (log.isErrorEnabled())
                                log.error("ThreadId: " + ThreadId + " Connection refused:" + e.getMessage(), e);
                            throw new AuthenticationFailedException("login_invalid_current_password");
                        } catch (ObjectNotFoundException e) {
                            if (log.isErrorEnabled())
                                log.error("ThreadId: " + ThreadId + " Object not found:" + e.getMessage(), e);
                            throw (e);
                        } catch (AuthenticationFailedException e) {
                            if (log.isErrorEnabled())
                                log.error("ThreadId: " + ThreadId + " Authentication Failed:" + e.getMessage(), e);
                            throw (e);
                        } catch (Exception e) {
                            if (log.isErrorEnabled())
                                log.error("ThreadId: " + ThreadId + " Actual Exception:" + e.getMessage(), e);
                            throw new AuthenticationFailedException("login_invalid_current_password");
                        }
                    }
                    // PASSWORD_LIFE is added only with a password change: "2" when preExpire was
                    // "true", "1" otherwise.
                    if (changePwdCmd) {
                        if (forceResetPassword) {
                            data.put("PASSWORD_LIFE", "2");
                        } else {
                            data.put("PASSWORD_LIFE", "1");
                        }
                    }
                    // The update is skipped when data is empty or holds only the CONNECTION_OWNER
                    // placeholder, as for a Modify that only changes groups; result then stays
                    // null and the connection pass decides what is reported.
                    if (data.size() > 0 && !(data.size() == 1 && data.containsKey("CONNECTION_OWNER"))) {
                        if (!isHotpathDisabled) {
                            String strIsHotpathDisabled = (String) app.getAttributes().get("disableHotpathForChgPwd");
                            if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled) && changePwdCmd) {
                                isHotpathDisabled = true;
                            }
                        }
                        smWrapperObj = getSMWrapper(msAdmin);
                        result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                        if (!isHotpathDisabled) {
                            resultResObject = buildResourceObjectFromMap(schema, result,
                                    smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                        }
                    }
                }
            } else {
                // Create needs at least one attribute request; the thrown Exception is caught
                // below, which attaches a failed result before rethrowing.
                if (Util.size(attrRequests) == 0) {
                    throw new Exception("AccountRequest for [" + accountReq.getNativeIdentity() + "] for [" +
                            accountReq.getApplication() + "] did not have any attribute requests.");
                } else {
                    smWrapperObj = getSMWrapper(msAdmin);
                    result = smWrapperObj.addUser(accountId, data, app.getSchema("account"), app);
                    // A create that checkRcStatus does not rate as success returns at once with
                    // the pre-script, actual and post-script messages; the group requests are then
                    // not sent as connections.
                    prepostFailed = checkRcStatus(result);
                    if (!(prepostFailed.equals(RC_SUCCESS))) {
                        provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                        provResult.setRequestID((String) result.get("SP_SIID"));
                        String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                        String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                        String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                        provResult.addError(preScriptResult + ActualResult + pstScriptResult);
                        accountReq.setResult(provResult);
                        log.error(preScriptResult + ActualResult + pstScriptResult);
                        return;
                    }
                    resultResObject = buildResourceObjectFromMap(schema, result,
                            smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    // After a successful create for this application type, the connection to the
                    // default group gets its owner updated when the connection owner differs from
                    // the account owner. Example: OWNER "G1" and CONNECTION_OWNER "self" both
                    // resolve to "G1" and nothing is sent; CONNECTION_OWNER "ADM1" with OWNER "G1"
                    // sends updateConnection for G1. A failed update only adds a warning.
                    if (app.getType().equalsIgnoreCase("RACF - Full")) {
                        String connectionOwner = (String) data.get("CONNECTION_OWNER");
                        if (Util.isNotNullOrEmpty(userDefaultGrp) && Util.isNotNullOrEmpty(connectionOwner) && (connectionOwner.equals("self"))) {
                            connectionOwner = userDefaultGrp;
                        }
                        String accountOwner = (String) data.get("OWNER");
                        if (Util.isNotNullOrEmpty(connectionOwner) && Util.isNotNullOrEmpty(userDefaultGrp) && !(connectionOwner.equals(accountOwner))) {
                            smWrapperObj = getSMWrapper(msAdmin);
                            Map<String, Object> resUpdateConn = smWrapperObj.updateConnection(accountId, data, app, userDefaultGrp, isConnectionHotpathDisabled);
                            prepostFailed = checkRcStatus(resUpdateConn);
                            if (!(prepostFailed.equals(RC_SUCCESS))) {
                                provResult.addWarning("Update Connection owner for connection with " + userDefaultGrp + " failed.");
                                log.warn("Update Connection owner for connection with " + userDefaultGrp + " failed.");
                            } else {
                                // With the connection hotpath on, a connection reply that carries
                                // the group attribute replaces both the returned object and the
                                // reply used for the final status.
                                if (!isConnectionHotpathDisabled && resUpdateConn != null && resUpdateConn.containsKey(strGroupAttr)) {
                                    smWrapperObj = getSMWrapper(msAdmin);
                                    resultResObject = buildResourceObjectFromMap(schema, resUpdateConn,
                                            smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                                    result = resUpdateConn;
                                }
                            }
                        }
                    }
                }
            }
        } catch (TimeoutException e) {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " TimeoutException in provision:" + e.getMessage(), e);
            // A timeout is marked RETRY, while the two catches below let shouldRetry decide the
            // status. Each attaches its result with an error before rethrowing, and provision
            // checks that result before adding a plan-level error of its own.
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.addError(op + " account failed with error: " + e.getMessage());
            pResult.setStatus(ProvisioningResult.STATUS_RETRY);
            accountReq.setResult(pResult);
            throw e;
        } catch (GeneralException e) {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " GeneralException in provision:" + e.getMessage(), e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.addError(op + " account failed with error: " + e.getMessage());
            shouldRetry(e, op + " account failed with error: " + e.getMessage(), pResult);
            accountReq.setResult(pResult);
            throw e;
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " Exception in provision:" + e.getMessage(), e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.addError(op + " account failed with error: " + e.getMessage());
            shouldRetry(e, op + " account failed with error: " + e.getMessage(), pResult);
            accountReq.setResult(pResult);
            throw e;
        }

        // The copy is taken after the main call, so it includes the attribute requests appended
        // for Disable and Enable. Per-group results are attached to copies inside newAccReq, whose
        // attribute list later replaces the request's own.
        AccountRequest newAccReq = (AccountRequest) this.getConnectorServices().deepCopy(accountReq);
        Map<String, Object> res = null;
        // Group name mapped to the set of operation names and access flags requested for it, built
        // by generateGroupAccessMap; Add "SPECIAL.G1" and Add "G1" give G1 -> {Add, SPECIAL}.
        Map<String, Set<String>> groupAccessMap = new HashMap<String, Set<String>>();
        boolean getConnection = true;
        if (attrRequests != null && attrRequests.size() > 0) {
            ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
            AttributeRequest attrReq = null;
            String groupStr = "";
            List<String> groupList = new ArrayList<String>();
            while (iterator.hasNext()) {
                attrReq = iterator.next();
                if (strGroupAttr != null && strGroupAttr.equals(attrReq.getName())) {
                    Object attrVal = attrReq.getValue();
                    if (attrVal instanceof List<?>) {
                        groupList = ((List<String>) attrVal);
                        for (String group : groupList) {
                            generateGroupAccessMap(groupAccessMap, group, attrReq.getOperation());
                        }
                    } else {
                        groupStr = (String) attrReq.getValue();
                        generateGroupAccessMap(groupAccessMap, groupStr, attrReq.getOperation());
                    }
                }
            }

            if (!Util.isEmpty(groupAccessMap)) {
                List<String> processedConnections = new ArrayList<String>();
                Map<String, Map<String, Object>> setConnectionResults = new HashMap<String, Map<String, Object>>();
                // Groups are processed in HashMap order. Within one group Add takes precedence
                // over Remove, and Remove over Set: {Add, SPECIAL, Remove, NOAUDITOR}, from adding
                // "SPECIAL.G1" and removing "AUDITOR.G1", becomes one addConnection with [SPECIAL,
                // NOAUDITOR].
                for (Map.Entry<String, Set<String>> entry : groupAccessMap.entrySet()) {
                    String group = entry.getKey();
                    Set<String> accessSet = entry.getValue();
                    try {
                        Map<String, String> connectionKwds = null;
                        connectionKwds = (Map<String, String>) app.getAttributeValue("splConnectionAttributes");
                        if (log.isTraceEnabled())
                            log.trace("ThreadId: " + ThreadId + " Connection Keywords: " + connectionKwds);
                        if (log.isTraceEnabled())
                            log.trace("ThreadId: " + ThreadId + " Add-Info Keywords: " + data);

                        if (!Util.isEmpty(accessSet)) {

                            if (accessSet.contains("Add")) {
                                if (group != null && group.length() != 0) {
                                    // A plain Add of the default group makes no call and attaches
                                    // no per-group result; an Add carrying access flags still goes
                                    // through.
                                    if (userDefaultGrp.equals(group) && accessSet.size() == 1) {
                                        continue;
                                    }
                                    // removeOperations leaves only access flags, so {Add, SPECIAL}
                                    // becomes {SPECIAL}, which is sent as CONNECTION_ATTRIBUTES.
                                    removeOperations(accessSet);
                                    data.put("CONNECTION_ATTRIBUTES", new ArrayList<String>(accessSet));
                                    res = getSMWrapper(msAdmin).addConnection(accountId, group, data, connectionKwds, app, isConnectionHotpathDisabled);
                                }
                            } else if (accessSet.contains("Remove")) {
                                if (group != null && group.length() != 0) {
                                    // Size 1 means a plain removal: Remove "G1" gives {Remove} and
                                    // deletes the connection, while Remove "AUDITOR.G1" gives
                                    // {Remove, NOAUDITOR} and only updates the connection with
                                    // [NOAUDITOR].
                                    if (accessSet.size() == 1) {
                                        res = getSMWrapper(msAdmin).deleteConnection(accountId, group, data, connectionKwds, app, isConnectionHotpathDisabled);
                                    } else {
                                        removeOperations(accessSet);
                                        data.put("CONNECTION_ATTRIBUTES", new ArrayList<String>(accessSet));
                                        res = getSMWrapper(msAdmin).updateConnection(accountId, data, app, group, isConnectionHotpathDisabled);
                                    }
                                }
                            } else if (accessSet.contains("Set")) {
                                // The first Set group reached reconciles against the account's
                                // current connections, once per request: requested groups get
                                // their full flag list through updateConnection, and groups not
                                // requested are deleted unless their names carry an access prefix.
                                // Each reconciled group is recorded in processedConnections so it
                                // is not sent twice.
                                if (getConnection) {
                                    Map<String, Object> retObject = null;

                                    retObject = getSMWrapper(msAdmin).getUser(accountId, schema, app, true);
                                    groupsToRemove = (List<String>) retObject.get(strGroupAttr);
                                    if (groupsToRemove.size() > 0) {
                                        for (String xGroup : groupsToRemove) {
                                            if (groupAccessMap.containsKey(xGroup) && !(processedConnections.contains(xGroup))) {
                                                Set<String> tmpAccess = groupAccessMap.get(xGroup);
                                                removeOperations(tmpAccess);
                                                // The flag list is complete, so flags not requested
                                                // are turned off: {Set, SPECIAL} is sent as
                                                // [SPECIAL, NOOPERATIONS, NOAUDITOR], without
                                                // ROAUDIT because the name passed is the group
                                                // attribute. removeOperations also strips "Set" from
                                                // the set in the map, so when the loop reaches this
                                                // group later no further call is made for it.
                                                data.put("CONNECTION_ATTRIBUTES", getAddRemoveConnectionAttributes(tmpAccess, strGroupAttr));
                                                res = getSMWrapper(msAdmin).updateConnection(accountId, data, app, xGroup, isConnectionHotpathDisabled);
                                                // The reply is copied before res is cleared, and
                                                // this copy supplies the group's result further down
                                                // in place of res.
                                                setConnectionResults.put(xGroup, new HashMap<String, Object>(res));
                                                res.clear();
                                                res = null;
                                                processedConnections.add(xGroup);
                                            }
                                            else if (!processedConnections.contains(xGroup) && !isConnectionAttribute(xGroup)) {
                                                // The delete reply is cleared and dropped, so
                                                // deleted groups that were not requested get no
                                                // per-group result.
                                                res = getSMWrapper(msAdmin).deleteConnection(accountId, xGroup, data, connectionKwds, app, isConnectionHotpathDisabled);
                                                res.clear();
                                                res = null;
                                                processedConnections.add(xGroup);
                                            }
                                        }
                                    }
                                    retObject.clear();
                                    getConnection = false;
                                }

                                // The requested group itself is then added unless reconciliation
                                // already updated it; "Set" is dropped so only its flags go out as
                                // CONNECTION_ATTRIBUTES.
                                if (group != null && group.length() != 0 && !processedConnections.contains(group)) {
                                    if (!Util.isEmpty(accessSet)) {
                                        accessSet.remove("Set");
                                        data.put("CONNECTION_ATTRIBUTES", new ArrayList<String>(accessSet));
                                    } else {
                                        data.remove("CONNECTION_ATTRIBUTES");
                                    }
                                    res = getSMWrapper(msAdmin).addConnection(accountId, group, data, connectionKwds, app, isConnectionHotpathDisabled);
                                    processedConnections.add(group);
                                }
                            }
                        }
                    } catch (TimeoutException e) {
                        if (log.isErrorEnabled())
                            log.error("ThreadId: " + ThreadId + " TimeoutException in provision:" + e.getMessage(), e);
                        // Connection failures are recorded only on the group's attribute requests
                        // and the loop moves on; they are not rethrown, so the account's overall
                        // result is still set below.
                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.addError(op + " account failed with error: " + e.getMessage());
                        pResult.setStatus(ProvisioningResult.STATUS_RETRY);
                        setProvisioningResult(strGroupAttr, attrRequests, newAccReq, groupList, group,
                                pResult);
                        continue;
                    } catch (GeneralException e) {
                        if (log.isErrorEnabled())
                            log.error("ThreadId: " + ThreadId + " GeneralException in provision:" + e.getMessage(), e);
                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.addError(op + " account failed with error: " + e.getMessage());
                        shouldRetry(e, op + " account failed with error: " + e.getMessage(), pResult);
                        setProvisioningResult(strGroupAttr, attrRequests, newAccReq, groupList, group,
                                pResult);
                        continue;
                    } catch (Exception e) {
                        if (log.isErrorEnabled())
                            log.error("ThreadId: " + ThreadId + " ConnectorException in provision:" + e.getMessage(), e);
                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.addError(op + " account failed with error: " + e.getMessage());
                        shouldRetry(e, op + " account failed with error: " + e.getMessage(), pResult);
                        setProvisioningResult(strGroupAttr, attrRequests, newAccReq, groupList, group, pResult);
                        continue;
                    }
                    // For a group reconciled earlier the stored copy is used; otherwise the reply
                    // in res is rated. checkRcStatus rates a null reply as RC_FAILED, and then no
                    // messages are added.
                    Map<String, Object> groupRes = setConnectionResults.containsKey(group) ? setConnectionResults.get(group) : res;
                    ProvisioningResult pResult = new ProvisioningResult();
                    prepostFailed = checkRcStatus(groupRes);
                    // A success sets COMMITTED with the reply's SP_SIID as request ID.
                    if (prepostFailed.equals(RC_SUCCESS)) {
                        pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        pResult.setRequestID((String) groupRes.get("SP_SIID"));
                    } else {
                        pResult.setStatus(ProvisioningResult.STATUS_FAILED);
                        if (groupRes != null) {
                            pResult.setRequestID((String) groupRes.get("SP_SIID"));
                            String preScriptResult = "PreScript Message: " + (String) groupRes.get("SP_PreMsg") + "  ";
                            String pstScriptResult = "PostScript Message: " + (String) groupRes.get("SP_PostMsg") + "  ";
                            String ActualResult = "ActualMsg: " + (String) groupRes.get("SP_ActualMsg") + "  ";
                            // A reply whose actual message contains either of these two codes is
                            // turned from a failure into a committed result, with the message
                            // added as a warning instead of an error.
                            if (Util.isNotNullOrEmpty(ActualResult) && (ActualResult.contains("CTS1120E") || ActualResult.contains("CTS1121E"))) {
                                pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                pResult.addWarning(ActualResult);
                            } else {
                                pResult.addError(preScriptResult + ActualResult + pstScriptResult);
                            }
                        }
                    }
                    // Attaches the status to every group attribute request naming this group,
                    // prefixed forms such as "SPECIAL.G1" included.
                    setProvisioningResult(strGroupAttr, attrRequests, newAccReq, groupList, group, pResult);
                }

                // res now holds the reply of the last connection call that was not cleared; with
                // the connection hotpath on and the group attribute present, it becomes both the
                // returned object and the reply rated for the final status.
                if (!isConnectionHotpathDisabled && res != null && res.containsKey(strGroupAttr)) {
                    smWrapperObj = getSMWrapper(msAdmin);
                    resultResObject = buildResourceObjectFromMap(schema, res,
                            smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    result = res;
                }
            }
            // The list obtained from accountReq is emptied through its iterator and refilled from
            // the copy, whose group requests now carry per-group results and whose list-valued
            // group requests appear split into single values.
            iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }

            attrRequests = newAccReq.getAttributeRequests();
            iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                accountReq.add(iterator.next());
            }
        }
        // result stays null when no main call ran and no connection reply was kept; the request's
        // overall result is then not set here.
        if (result != null) {
            prepostFailed = checkRcStatus(result);
            if (!(prepostFailed.equals(RC_SUCCESS)) && !(prepostFailed.equals(RC_UNDEFINED))) {
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.setRequestID((String) result.get("SP_SIID"));
                String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                provResult.addError(preScriptResult + ActualResult + pstScriptResult);
            } else {
                provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                // On success the request ID comes from SP_SIID, and an object is attached only
                // when some reply was turned into one.
                provResult.setRequestID(result.get("SP_SIID").toString());
                if (resultResObject != null) {
                    // Connections are fetched with a separate call when no wrapper was used for
                    // the object or the wrapper reports disableOnePhaseAggregation, and they
                    // overwrite the group attribute of the object.
                    if (smWrapperObj == null || (smWrapperObj != null && smWrapperObj.m_objConnectSM.disableOnePhaseAggregation)) {
                        List<String> connections = getSMWrapper(msAdmin).getConnections(accountId);
                        resultResObject.setAttribute(strGroupAttr, connections);
                    }
                    provResult.setObject(resultResObject);
                    // On Create, a UG_DEF echoed in the reply is recorded as a committed Add
                    // request for the group attribute with the same request ID, so the default
                    // group shows up among the request's group entries.
                    if (Util.isNotNullOrEmpty((String) result.get("UG_DEF")) && op == AccountRequest.Operation.Create) {
                        AttributeRequest defGrpAttrReq = new AttributeRequest(strGroupAttr, result.get("UG_DEF").toString());
                        defGrpAttrReq.setOperation(Operation.Add);
                        ProvisioningResult newResult = new ProvisioningResult();
                        newResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        newResult.setRequestID((String) result.get("SP_SIID"));
                        defGrpAttrReq.setResult(newResult);
                        accountReq.add(defGrpAttrReq);
                    }
                    // These warnings match the keys removed by checkUserAdminAndSystemAccess and
                    // checkOperationsAndSystemAccessOperations, and are added only when an object
                    // is attached.
                    if (isUserAdminAndSystemAccess) {
                        provResult.addWarning("Processing SYSTEM_ACCESS attribute request; ignoring USER_ADMIN");
                    }
                    if (isOperationsAndSystemAccessOperations) {
                        provResult.addWarning("Processing SYSTEM_ACCESS attribute request; ignoring OPERATIONS");
                    }
                }
            }
            accountReq.setResult(provResult);
            if (log.isDebugEnabled()) {
                log.debug("ThreadId: " + ThreadId + " provResult --> " + provResult.getRequestID() + " -- " + provResult.getStatus() + " -- " + provResult.getErrors());
                log.debug("ThreadId: " + ThreadId + " provResult --> " + provResult.toXml());
            }
        }
    }

    /**
     * Null, empty lists and empty strings count as valid. Any list element, or a lone string,
     * outside the eight values of getDefaultSystemAccess makes the value invalid: "ROAUDIT" passes
     * and "READ" fails.
     */
    private boolean isInvalidSystemAccess(Object systemAccess) {
        boolean isInvalid = false;
        List<String> defaultSysAccessLst = null;
        if (systemAccess instanceof List<?> && !Util.isEmpty((List<String>) systemAccess)) {
            defaultSysAccessLst = getDefaultSystemAccess();
            for (String sysAccess : (List<String>) systemAccess) {
                if (!defaultSysAccessLst.contains(sysAccess)) {
                    isInvalid = true;
                    break;
                }
            }
        } else if (!(systemAccess instanceof List<?>)) {
            if (Util.isNotNullOrEmpty((String) systemAccess)) {
                defaultSysAccessLst = getDefaultSystemAccess();
                if (!defaultSysAccessLst.contains((String) systemAccess)) {
                    isInvalid = true;
                }
            }
        }
        return isInvalid;
    }

    private List<String> getDefaultSystemAccess() {
        // Four access flags and their "NO" negations, the forms that Remove requests produce.
        List<String> defaultSysAccessLst = new ArrayList<String>();
        defaultSysAccessLst.add("SPECIAL");
        defaultSysAccessLst.add("NOSPECIAL");
        defaultSysAccessLst.add("OPERATIONS");
        defaultSysAccessLst.add("NOOPERATIONS");
        defaultSysAccessLst.add("AUDITOR");
        defaultSysAccessLst.add("NOAUDITOR");
        defaultSysAccessLst.add("ROAUDIT");
        defaultSysAccessLst.add("NOROAUDIT");
        return defaultSysAccessLst;
    }

    private void removeOperations(Set<String> accessSet) {
        // Leaves only access flags, changing the set in place; since the sets live in
        // groupAccessMap, the change persists for later lookups of the same group.
        accessSet.remove("Add");
        accessSet.remove("Remove");
        accessSet.remove("Set");
    }

    /**
     * Attaches pResult to every group attribute request for group. A single value naming the group,
     * with or without an access prefix, is replaced by a copy carrying the result. A list is
     * replaced by one single-valued copy per matching entry.
     */
    private void setProvisioningResult(String strGroupAttr, List<AttributeRequest> attrRequests,
            AccountRequest newAccReq, List<String> groupList, String group,
            ProvisioningResult pResult) throws Exception {
        AttributeRequest newAttrReq = null;
        AttributeRequest attrReq = null;

        // Loops over the original attribute requests, not the copies; a list-valued request is
        // visited again for each of its groups, and each visit adds single-valued copies for the
        // entries matching that group. ["G1","SPECIAL.G2"] thus ends as a copy "G1" with G1's
        // result and a copy "SPECIAL.G2" with G2's result.
        ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
        while (iterator.hasNext()) {
            attrReq = iterator.next();
            if (strGroupAttr != null && strGroupAttr.equals(attrReq.getName())) {
                Object value = attrReq.getValue();
                if (value instanceof List<?>) {
                    setResultForMergedAttributeRequests(newAccReq, attrReq, ((List<String>) value), group, pResult);
                    newAccReq.remove(attrReq);
                } else if (isSameGroup((String) value, group)) {
                    newAttrReq = (AttributeRequest) this.getConnectorServices().deepCopy(attrReq);
                    newAttrReq.setResult(pResult);

                    newAccReq.add(newAttrReq);
                    newAccReq.remove(attrReq);
                }
            }
        }
    }

    private List<String> getAddRemoveConnectionAttributes(Set<String> accessLst, String reqName) {
        // Returns a complete flag list in a fixed order, each flag as itself when present and
        // negated otherwise; ROAUDIT is included only for SYSTEM_ACCESS. {OPERATIONS} with reqName
        // "groups" gives [NOSPECIAL, OPERATIONS, NOAUDITOR], a null or empty set gives only
        // negations, and negated entries in the input count as absent.
        List<String> addRemoveAccessLst = new ArrayList<String>();
        if (!Util.isEmpty(accessLst)) {
            if (accessLst.contains("SPECIAL")) {
                addRemoveAccessLst.add("SPECIAL");
            } else {
                addRemoveAccessLst.add("NOSPECIAL");
            }
            if (accessLst.contains("OPERATIONS")) {
                addRemoveAccessLst.add("OPERATIONS");
            } else {
                addRemoveAccessLst.add("NOOPERATIONS");
            }
            if (accessLst.contains("AUDITOR")) {
                addRemoveAccessLst.add("AUDITOR");
            } else {
                addRemoveAccessLst.add("NOAUDITOR");
            }
            if (Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")) {
                if (accessLst.contains("ROAUDIT")) {
                    addRemoveAccessLst.add("ROAUDIT");
                } else {
                    addRemoveAccessLst.add("NOROAUDIT");
                }
            }
        } else {
            addRemoveAccessLst.add("NOSPECIAL");
            addRemoveAccessLst.add("NOOPERATIONS");
            addRemoveAccessLst.add("NOAUDITOR");
            if (Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")) {
                addRemoveAccessLst.add("NOROAUDIT");
            }
        }
        return addRemoveAccessLst;
    }

    private boolean isConnectionAttribute(String group) {
        // True for values starting with "SPECIAL.", "OPERATIONS." or "AUDITOR."; ROAUDIT has no
        // prefix form here, and null or empty strings give false.
        if (Util.isNotNullOrEmpty(group) && (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR."))) {
            return true;
        }
        return false;
    }

    private boolean isSameGroup(String value, String group) {
        // Matches the bare group name or any of its three prefixed forms, so "AUDITOR.G1" matches
        // group "G1" but "G1X" does not.
        return value.equals(group) || value.equals("SPECIAL." + group) || value.equals("OPERATIONS." + group)
                || value.equals("AUDITOR." + group);
    }

    private boolean checkOperationsAndSystemAccessOperations(Map<String, Object> data) {
        // SYSTEM_ACCESS takes precedence: OPERATIONS is removed from data when both are present,
        // and the true return leads to a warning on a committed result.
        if (data.containsKey("OPERATIONS") && data.containsKey("SYSTEM_ACCESS")) {
            data.remove("OPERATIONS");
            return true;
        }
        return false;
    }

    private boolean checkUserAdminAndSystemAccess(Map<String, Object> data) {
        // Same rule as for OPERATIONS, applied to USER_ADMIN.
        if (data.containsKey("USER_ADMIN") && data.containsKey("SYSTEM_ACCESS")) {
            data.remove("USER_ADMIN");
            return true;
        }
        return false;
    }

    private void setResultForMergedAttributeRequests(AccountRequest accountReq, AttributeRequest attrReq, List<String> groupList,
            String group, ProvisioningResult pResult) throws Exception {
        // Each matching entry gets its own deep copy with that entry as its single value; all
        // copies share the same pResult object.
        AttributeRequest dummyAttrReq = null;
        for (String strGroup : groupList) {
            if (isSameGroup(strGroup, group)) {
                dummyAttrReq = (AttributeRequest) this.getConnectorServices().deepCopy(attrReq);
                dummyAttrReq.setValue(strGroup);
                dummyAttrReq.setResult(pResult);
                accountReq.add(dummyAttrReq);
            }
        }
    }

    private boolean generateRemoveAccessStr(Map<String, Object> data) {
        boolean isRemoveAccess = false;
        List<String> accessList = (List<String>) data.get("CONNECTION_ATTRIBUTES");
        if (!Util.isEmpty(accessList)) {
            List<String> removeAccessLst = new ArrayList<String>();

            for (String str : accessList) {
                removeAccessLst.add("NO" + str);
            }

            data.put("CONNECTION_ATTRIBUTES", removeAccessLst);
            isRemoveAccess = true;
        }
        return isRemoveAccess;
    }

    private void generateGroupAccessMap(Map<String, Set<String>> groupAccessMap, String group, Operation operation) {
        // Parses one group value into its group name and access flag and merges them into the map.
        // A prefix is split at the first dot, so "SPECIAL.A.B" gives group "A.B" with flag
        // SPECIAL, and a Remove negates the flag to NOSPECIAL.
        String access = "";
        String groupName = "";
        if (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR.")) {
            access = group.substring(0, group.indexOf("."));
            if (operation.equals(Operation.Remove)) {
                access = "NO" + access;
            }
            groupName = group.substring(group.indexOf(".") + 1, group.length());
        } else {
            groupName = group;
        }

        if (groupAccessMap.containsKey(groupName)) {
            Set<String> accessSet = groupAccessMap.get(groupName);
            // Merging a Remove: a set that is exactly {Remove} stays as it is; a plain Remove on a
            // set already holding Remove resets it to {Remove}; otherwise the operation and any
            // flag are added. Remove "SPECIAL.G1" then Remove "G1" give {Remove}, while Add "G1"
            // then Remove "G1" give {Add, Remove}, which the Add branch handles.
            if (operation.name().equals("Remove")) {
                // a plain removal already recorded for this group stays as it is
                if (!accessSet.contains("Remove") || accessSet.size() != 1) {
                    if (accessSet.contains("Remove") && Util.isNullOrEmpty(access)) {
                        accessSet.clear();
                        accessSet.add("Remove");
                    } else {
                        accessSet.add(operation.name());
                        if (Util.isNotNullOrEmpty(access)) {
                            accessSet.add(access);
                        }
                    }
                }
            } else {
                accessSet.add(operation.name());
                if (Util.isNotNullOrEmpty(access)) {
                    accessSet.add(access);
                }
            }
            groupAccessMap.put(groupName, accessSet);
        } else {
            Set<String> accessSet = new HashSet<String>();
            accessSet.add(operation.name());
            if (Util.isNotNullOrEmpty(access)) {
                accessSet.add(access);
            }
            groupAccessMap.put(groupName, accessSet);
        }
    }

    private String isPrivilegedAccessRequest(String group, Map<String, Object> data) {
        // Returns the group name without its access prefix and records the flag in data as
        // CONNECTION_ATTRIBUTES, a fixed-size single-element list; a plain name removes any
        // earlier CONNECTION_ATTRIBUTES. "OPERATIONS.G2" returns "G2" with ["OPERATIONS"].
        if (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR.")) {
            String access = group.substring(0, group.indexOf("."));
            data.put("CONNECTION_ATTRIBUTES", Arrays.asList(access));
            group = group.substring(group.indexOf(".") + 1, group.length());
        } else {
            data.remove("CONNECTION_ATTRIBUTES");
        }
        return group;
    }

    private void handleObjectRequest(ObjectRequest objectReq) throws Exception {
        // Sends one group request: Create goes to AddGroup, Delete to DeleteGroup, and Modify to
        // UpdateGroup only when data or GROUP_PR has something to send. Success is judged by
        // "successfully" in SP_ActualMsg rather than by checkRcStatus.
        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> result = null;
        String strGroupOE = "";
        String strGroupPR = "";

        String appName = objectReq.getApplication();
        Map<String, Object> object = null;
        Application app = getApplication();
        if (app == null) {
            throw new GeneralException("Unable to find application named[" + appName + "]");
        }
        Schema schema = app.getSchema("group");
        if (schema == null) {
            throw new GeneralException("Unable to find group schema for application named[" + appName + "]");
        }
        schema.getAttributes();
        String shouldUseMSAdminDefined = (String) app.getAttributeValue("useMSAdminDefined");
        String msAdmin = null;
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) objectReq.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        ObjectOperation op = objectReq.getOp();
        String groupId = objectReq.getNativeIdentity();
        List<AttributeRequest> attrRequests = objectReq.getAttributeRequests();
        List<String> currentValue = null;
        ResourceObject resultResObject = null;

        if (attrRequests != null && attrRequests.size() > 0) {
            ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                AttributeRequest attrRequest = iterator.next();
                String attrName = attrRequest.getName();
                // GROUP_OE_PR and GROUP_PR travel as separate wrapper arguments and never enter
                // data; GROUP_OE_PR is passed only on Create.
                if ("GROUP_OE_PR".equals(attrName)) {
                    strGroupOE = attrRequest.getValue().toString();
                } else if ("GROUP_PR".equals(attrName)) {
                    strGroupPR = attrRequest.getValue().toString();
                } else if (schema.getIdentityAttribute().equals(attrName)) {
                    if (groupId == null) {
                        groupId = attrRequest.getValue().toString();
                    }
                } else if (op == ObjectOperation.Modify) {
                    schema.getAttributes();
                    AttributeDefinition attrDef = null;
                    attrDef = schema.getAttributeDefinition(attrRequest.getName());
                    if (attrDef == null) {
                        data.put(attrRequest.getName(), attrRequest.getValue());
                        continue;
                    } else if (!attrDef.isMulti() && attrRequest.getOperation().equals(Operation.Remove)) {
                        data.put(attrRequest.getName(), "");
                        continue;
                    } else if (attrDef.isMulti() && !attrRequest.getOperation().equals(Operation.Set)) {
                        if (object == null) {
                            object = getSMWrapper(msAdmin).getGroup(groupId, schema);
                        }
                        currentValue = (List<String>) object.get(attrDef.getInternalOrName());
                        // An empty current list is replaced by a new list just as a missing one
                        // is.
                        if (currentValue == null || currentValue.size() == 0) {
                            currentValue = new ArrayList<String>();
                            object.put(attrDef.getInternalOrName(), currentValue);
                        }
                        if (attrRequest.getOperation().equals(Operation.Remove)) {
                            Object lvalue = attrRequest.getValue();
                            if (lvalue instanceof List<?>) {
                                Iterator<String> it = ((List<String>) lvalue).iterator();
                                while (it.hasNext()) {
                                    String itValue = it.next();
                                    if (itValue == null || itValue.length() == 0) {
                                        continue;
                                    }
                                    currentValue.remove(itValue);
                                }
                            } else if (attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0) {
                                currentValue.remove(attrRequest.getValue().toString());
                            }
                        } else if (attrRequest.getOperation().equals(Operation.Add)) {
                            Object lvalue = attrRequest.getValue();
                            if (lvalue instanceof List<?>) {
                                Iterator<String> it = ((List<String>) lvalue).iterator();
                                while (it.hasNext()) {
                                    String itValue = it.next();
                                    if (itValue == null || itValue.length() == 0) {
                                        continue;
                                    }
                                    currentValue.add(itValue);
                                }
                            } else if (attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0) {
                                currentValue.add(attrRequest.getValue().toString());
                            }
                        }
                        data.put(attrRequest.getName(), currentValue);
                        continue;
                    } else if (attrDef.isMulti() && attrRequest.getOperation().equals(Operation.Set)) {
                        List<String> newValue = new ArrayList<String>();
                        Object lvalue = attrRequest.getValue();
                        if (lvalue instanceof List<?>) {
                            Iterator<String> it = ((List<String>) lvalue).iterator();
                            while (it.hasNext()) {
                                String itValue = it.next();
                                if (itValue == null || itValue.length() == 0) {
                                    continue;
                                }
                                newValue.add(itValue);
                            }
                        } else if (attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0) {
                            newValue.add(attrRequest.getValue().toString());
                        }
                        data.put(attrRequest.getName(), newValue);
                        continue;
                    } else {
                        data.put(attrRequest.getName(), attrRequest.getValue());
                        continue;
                    }
                } else {
                    // Other operations pass values as given, the last one winning for repeated
                    // names.
                    data.put(attrRequest.getName(), attrRequest.getValue());
                }
            } // End of while loop
        }
        long ThreadId = Thread.currentThread().getId();
        // A group id carrying an access prefix, such as "SPECIAL.G1", fails the request without
        // any call.
        if (isConnectionAttribute(groupId)) {
            String errorString = op.name() + " group failed. [" + groupId + "] is not a valid group.";
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
            provResult.addError(errorString);
            objectReq.setResult(provResult);
            log.error(errorString);
            return;
        }
        try {
            if (op.equals(ObjectOperation.Delete)) {
                result = getSMWrapper(msAdmin).DeleteGroup(groupId, data, app.getSchema("group"));
            } else if (op.equals(ObjectOperation.Create)) {
                SMWrapper smWrapperObj = getSMWrapper(msAdmin);
                result = smWrapperObj.AddGroup(groupId, data, strGroupOE, strGroupPR, app.getSchema("group"), app);
                // A ResourceObject is built only when the create reply reports success.
                if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
                    resultResObject = buildResourceObjectFromMap(schema, result,
                            smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                }
            } else if (op.equals(ObjectOperation.Modify) && (data.size() > 0 || Util.isNotNullOrEmpty(strGroupPR))) {
                result = getSMWrapper(msAdmin).UpdateGroup(groupId, data, strGroupPR, app.getSchema("group"), app);
            }
        } catch (TimeoutException e) {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " TimeoutException in provision:" + e.getMessage(), e);
            // Timeouts and GeneralExceptions are both marked RETRY without an error message; other
            // exceptions go through shouldRetry and carry the exception as error.
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.setStatus(ProvisioningResult.STATUS_RETRY);
            objectReq.setResult(pResult);
            throw e;
        } catch (GeneralException e) {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " GeneralException in provision:" + e.getMessage(), e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.setStatus(ProvisioningResult.STATUS_RETRY);
            objectReq.setResult(pResult);
            throw e;
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " Exception in provision:" + e.getMessage(), e);
            ProvisioningResult pResult = new ProvisioningResult();
            shouldRetry(e, null, pResult);
            pResult.addError(e);
            objectReq.setResult(pResult);
            throw e;
        }

        // A result is set only when a call ran; a Modify with nothing to send leaves the request
        // without one.
        if (result != null) {
            if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
                provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                provResult.setRequestID(result.get("SP_SIID").toString());
                if (resultResObject != null && op.equals(AccountRequest.Operation.Create)) {
                    provResult.setObject(resultResObject);
                }
            } else {
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.setRequestID((String) result.get("SP_SIID"));
                provResult.addError((String) result.get("SP_ActualMsg"));
            }
            // The object is attached on both branches; it is null except after a successful
            // create.
            provResult.setObject(resultResObject);
            objectReq.setResult(provResult);
            if (log.isDebugEnabled()) {
                log.debug("ThreadId: " + ThreadId + " provResult --> " + provResult.getRequestID() + " -- " + provResult.getStatus() + " -- " + provResult.getErrors());
                log.debug("ThreadId: " + ThreadId + " provResult --> " + provResult.toXml());
            }
        }
    }

    private String checkRcStatus(Map<String, Object> res) {
        // Null, or SP_ActualReturnCode "4" or "3", is RC_FAILED. Otherwise the actual step counts
        // as passed when SP_ActualMsg contains "successfully" or "warning", or its code is "A" or
        // "0", and SP_PreReturnCode and SP_PostReturnCode must then each be "A", "0" or "1".
        // Example: actual "0", pre "1", post "0" gives RC_SUCCESS; the same with post "8" gives
        // RC_FAILED.
        String rc = RC_FAILED;
        if (res != null) {
            if (res.get("SP_ActualReturnCode").equals("4") || res.get("SP_ActualReturnCode").equals("3")) {
                return (RC_FAILED);
            } else if ((res.get("SP_ActualMsg") != null && res.get("SP_ActualMsg").toString().indexOf("successfully") > -1)
                    || res.get("SP_ActualMsg").toString().contains("warning") || res.get("SP_ActualReturnCode").equals("A")
                    || res.get("SP_ActualReturnCode").equals("0")) {
                if (res.get("SP_PreReturnCode").equals("A") || res.get("SP_PreReturnCode").equals("0") || res.get("SP_PreReturnCode").equals("1")) {
                    if (res.get("SP_PostReturnCode").equals("A") || res.get("SP_PostReturnCode").equals("0") || res.get("SP_PostReturnCode").equals("1")) {
                        rc = RC_SUCCESS;
                    }
                }
            } else {
                rc = RC_FAILED;
            }
        }
        return rc;
    }

    private void handlePermissionRequest(PermissionRequest perm, AccountRequest account)
            throws Exception {
        // Sends the permission's target and rights to deleteTargetPermission, with the
        // application's splTargetPermissionsInterestingKwds map and an empty account-details map;
        // a true reply marks the permission COMMITTED and false marks it FAILED. Exceptions
        // propagate to provision, which records them on the permission.
        ProvisioningResult provResult = new ProvisioningResult();
        boolean result;
        String target = perm.getTarget();
        String rights = perm.getRights();
        Map<String, Object> addInfoKeys = new HashMap<String, Object>();
        Map<String, String> accountDetails = new HashMap<String, String>();
        Application app = getApplication();
        addInfoKeys = (Map<String, Object>) app.getAttributeValue("splTargetPermissionsInterestingKwds");
        String shouldUseMSAdminDefined = (String) app.getAttributeValue("useMSAdminDefined");
        String msAdmin = null;
        String appName = account.getApplicationName();
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) account.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }
        result = getSMWrapper(msAdmin).deleteTargetPermission(target, rights, addInfoKeys, accountDetails, app);
        provResult = new ProvisioningResult();
        if (result == true) {
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } else {
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
        }
        perm.setResult(provResult);
    }

    private void handleObjectPermissionRequest(PermissionRequest perm, ObjectRequest object)
            throws Exception {
        // Same flow as handlePermissionRequest, with the msAdmin argument read from the object
        // request.
        ProvisioningResult provResult = new ProvisioningResult();
        boolean result;
        String target = perm.getTarget();
        String rights = perm.getRights();
        Map<String, Object> addInfoKeys = new HashMap<String, Object>();
        Map<String, String> accountDetails = new HashMap<String, String>();
        Application app = getApplication();
        addInfoKeys = (Map<String, Object>) app.getAttributeValue("splTargetPermissionsInterestingKwds");
        String shouldUseMSAdminDefined = (String) app.getAttributeValue("useMSAdminDefined");
        String msAdmin = null;
        String appName = object.getApplicationName();
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) object.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }
        result = getSMWrapper(msAdmin).deleteTargetPermission(target, rights, addInfoKeys, accountDetails, app);
        provResult = new ProvisioningResult();
        if (result == true) {
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } else {
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
        }
        perm.setResult(provResult);
    }

    @Override
    public ResourceObject getObject(String objectType, String identity,
            Map<String, Object> options) throws ConnectorException {
        Map<String, Object> object = null;
        Schema schema = null;
        SMWrapper smWrapperObj = null;
        // Accounts are read with getUser; when the wrapper reports disableOnePhaseAggregation and
        // the schema has a groups attribute, connections come from a second getConnections call.
        // ObjectNotFoundException passes through unchanged, anything else is wrapped in
        // ConnectorException.
        if (objectType.equals("account")) {
            try {
                schema = getApplication().getSchema("account");
                smWrapperObj = getSMWrapper(null);
                object = smWrapperObj.getUser(identity, schema, getApplication(), true);

                // Set after the first getSMWrapper, so the getConnections call below skips the
                // administrator check. It is set only when that call follows.
                isTestConfig = smWrapperObj.m_objConnectSM.disableOnePhaseAggregation && schema.getAttributeDefinition("groups") != null;

                String strGroupAttr = "";
                if (schema.getAttributeDefinition("groups") != null) {
                    strGroupAttr = "groups";
                }
                List<String> connectionList = new ArrayList<String>();
                if (smWrapperObj.m_objConnectSM.disableOnePhaseAggregation && strGroupAttr != null && "groups".equals(strGroupAttr)) {
                    connectionList = getSMWrapper(null).getConnections(identity);
                    if (log.isTraceEnabled())
                        log.trace("ThreadId: " + Thread.currentThread().getId() + "connectionList: " + connectionList);
                    object.put("groups", connectionList);
                }
            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        } else if (objectType.equals("group")) {
            try {
                // Groups are read with getGroup; smWrapperObj stays null, so the group object is
                // built below as incomplete.
                schema = getApplication().getSchema("group");
                object = getSMWrapper(null).getGroup(identity, schema);
            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }
        if (smWrapperObj == null) {
            return (buildResourceObjectFromMap(schema, object, true));
        } else {
            return (buildResourceObjectFromMap(schema, object, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation));
        }
    }

    /**
     * Checks the password with the same VERIFY_PWD update that a Modify with a current password
     * sends, then reads the account as getObject does. A reply without "successfull" is refused.
     */
    @Override
    public ResourceObject authenticate(String user, String password) throws ConnectorException,
            ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        Map<String, Object> userMap = new HashMap<String, Object>();
        userMap.put("VERIFY_PWD", "Y");
        userMap.put("USER_PWD", password);
        Map<String, Object> result = null;
        try {
            // The check runs as the configured administrator with the hotpath flag false;
            // ObjectNotFoundException passes through and other failures become ConnectorException.
            result = getSMWrapper(null).updateUser(user, userMap, getSchema("account"), getApplication(), false);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        if (result.get("SP_Exist") != null && result.get("SP_Exist").equals("0")) {
            throw new ObjectNotFoundException((String) result.get("SP_ActualMsg"));
        }
        String res = (String) result.get("SP_ActualMsg");
        // contains("successfull") also matches "successfully"; a failed check throws with the
        // server's message as its text.
        if (res == null || !res.contains("successfull")) {
            throw new AuthenticationFailedException(res);
        }
        // On success the account is read through getObject, so the returned object carries
        // connections wherever getObject adds them.
        return getObject("account", user, null);
    }

    SMWrapper getSMWrapper(String msAdmin) throws GeneralException {
        // Builds a new wrapper from the application's settings on every call; nothing is kept
        // between calls. A non-empty msAdmin becomes the wrapper user and skips the credential
        // check; otherwise the configured user is used and validateApplication runs unless
        // isTestConfig is set.
        boolean validateAppAdmin = true;
        if (Util.isNotNullOrEmpty(msAdmin)) {
            validateAppAdmin = false;
        }
        long ThreadId = Thread.currentThread().getId();
        // validateApplication returns true or throws, so a failed check reaches the caller as its
        // exception.
        if (validateAppAdmin && !isTestConfig && !validateApplication(getApplication().getName())) {
            throw new GeneralException("Perform Test Connection to authenticate administrator before performing any operation.");
        }
        isTestConfig = false;

        String host = getRequiredStringAttribute("host");
        int port;
        try {
            // A non-numeric port such as "80a" becomes a GeneralException.
            port = Integer.parseInt(getRequiredStringAttribute("port"));
        } catch (NumberFormatException ex) {
            throw new GeneralException("Invalid input:- Please check the port configured");
        }
        getStringAttribute("Protocol");
        String encryption = getStringAttribute("Encryption");
        String desKeyFileName = getStringAttribute("EncryptionKeyFileName");
        String user;
        if (Util.isNullOrEmpty(msAdmin)) {
            user = getRequiredStringAttribute("user");
        } else {
            user = msAdmin;
        }
        getStringAttribute("password");
        String mscsName = getRequiredStringAttribute("MscsName");
        String mscsType = getRequiredStringAttribute("MscsType");

        // A blank characterSet defaults to ISO-8859-1 and a set one is used untrimmed, while
        // IBMcharacterSet is trimmed and defaulted when blank.
        String charSet = (String) getApplication().getAttributeValue("characterSet");
        if (charSet == null || "".equals(charSet.trim())) {
            charSet = "ISO-8859-1";
        }
        if (log.isTraceEnabled())
            log.trace("ThreadId: " + ThreadId + " charSet --> " + charSet);

        String ebcdicCharSet = (String) getApplication().getAttributeValue("IBMcharacterSet");
        if (ebcdicCharSet == null || "".equals(ebcdicCharSet.trim())) {
            ebcdicCharSet = "IBM500";
        } else {
            ebcdicCharSet = ebcdicCharSet.trim();
        }

        if (log.isTraceEnabled())
            log.trace("ThreadId: " + ThreadId + " EBCDIC charSet --> " + ebcdicCharSet);
        // The read timeout comes from the application, then from the system configuration; 10
        // stays when neither is set or the value is not an integer, so "30" gives 30 and "abc"
        // gives 10.
        String timeOut = (String) getApplication().getAttributeValue("smReadTimeout");
        if (Util.isNullOrEmpty(timeOut)) {
            timeOut = (String) Configuration.getSystemConfig().get("smReadTimeout");
        }
        int sm_timeout = 10;
        if (timeOut != null && !"".equals(timeOut)) {
            try {
                sm_timeout = Integer.parseInt(timeOut);
            } catch (NumberFormatException e) {
                // keep the default timeout
            }
        }
        boolean isSSLEnabled = getApplication().getBooleanAttributeValue("TLSEnabled");
        // Both spellings of the transaction-limit setting are accepted; either one being true
        // enables it.
        boolean limitNumbOftrans = getApplication().getBooleanAttributeValue("limitNumberOfTransactions");
        if (!limitNumbOftrans) {
            limitNumbOftrans = getApplication().getBooleanAttributeValue("limitNumberOftransactions");
        }

        if (log.isTraceEnabled())
            log.trace("ThreadId: " + ThreadId + " SM Read timeout value in minutes: " + sm_timeout);

        String smSocketConnectRetry = (String)getApplication().getAttributeValue("smSocketConnectRetry");
        String strMaxActiveTrans = (String)getApplication().getAttributeValue("smMaxActiveTransactions");

        Long TLSWaitTime = null;
        try {
            // TLSCommWait stays 0 when the setting is missing or not a number.
            TLSWaitTime = getApplication().getLongAttributeValue("TLSCommWait");
        } catch (NumberFormatException e) {
            // no wait time configured
        }
        long TLSCommWait = 0;
        if (TLSWaitTime != null) {
            TLSCommWait = TLSWaitTime.longValue();
        }

        SMWrapper wrapper = null;
        // Argument order matters to this constructor; the same argument list is repeated after the
        // handshake and in getDependencyData, so a change must be made in all three places.
        wrapper = new SMWrapper(getApplication().getName(), host, port, mscsName, mscsType, user, encryption, desKeyFileName
                , charSet, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
                Util.atob(getApplication().getStringAttributeValue("disableOnePhaseAggregation")),
                smSocketConnectRetry, strMaxActiveTrans, TLSCommWait);
        boolean syncReq = false;
        Date lastSchemaSynch = null;
        boolean synchSchema = true;
        // The application's syncSchema overrides the system one. Boolean.parseBoolean is true only
        // for "true" in any case, so "yes" or "1" turn sync off; with neither set, sync stays on.
        String isSyncSchemaPresent = (String) getApplication().getAttributeValue("syncSchema");
        if (isSyncSchemaPresent != null) {
            if (Boolean.parseBoolean(isSyncSchemaPresent) == true) {
                synchSchema = true;
            } else {
                synchSchema = false;
            }
        } else {
            isSyncSchemaPresent = (String) Configuration.getSystemConfig().get("syncSchema");
            if (isSyncSchemaPresent != null) {
                if (Boolean.parseBoolean(isSyncSchemaPresent) == false) {
                    synchSchema = false;
                }
            }
        }
        if (log.isTraceEnabled())
            log.trace("ThreadId: " + ThreadId + " synchSchema --> " + synchSchema);
        // A handshake runs when sync is on and either no lastSchemaSyncTime is stored or some
        // schema was modified after it.
        if (wrapper != null && synchSchema) {
            lastSchemaSynch = Util.getDate(getApplication().getAttributeValue("lastSchemaSyncTime"));
            if (lastSchemaSynch != null) {
                List<Schema> schemaList = getApplication().getSchemas();
                for (Schema schemaObj : schemaList) {
                    Date schemaModifiedTime = schemaObj.getModified();
                    if (schemaModifiedTime != null && schemaModifiedTime.after(lastSchemaSynch)) {
                        syncReq = true;
                    }
                }
            }

            if ((syncReq) || (lastSchemaSynch == null)) {
                try {
                    try {
                        Application app = getApplication();
                        if (log.isTraceEnabled()) {
                            log.trace("ThreadId: " + ThreadId + " Setting interested keywords");
                        }
                        wrapper.handshake(app);
                        if (app.getId() != null) {
                            // Only an application with an id records the sync time, stored as the
                            // current time plus 1000 ms.
                            this.setConnectorState("lastSchemaSyncTime", System.currentTimeMillis() + 1000);
                            this.saveConnectorState();
                        }
                        // The caller receives a second wrapper built with the same settings, not
                        // the one that performed the handshake.
                        wrapper = new SMWrapper(app.getName(), host, port, mscsName, mscsType, user, encryption, desKeyFileName
                                , charSet, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
                                Util.atob(app.getStringAttributeValue("disableOnePhaseAggregation")),
                                smSocketConnectRetry, strMaxActiveTrans, TLSCommWait);
                    } catch (Exception e) {
                        if (log.isErrorEnabled())
                            log.error("ThreadId: " + ThreadId + " " + e.getMessage(), e);
                        throw new GeneralException(e);
                    }
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
        return wrapper;
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        try {
            // With Encryption set to anything but "-", the key file named by EncryptionKeyFileName
            // must exist before any connection is tried. isTestConfig then makes the following
            // getSMWrapper skip validateApplication, which would otherwise call back into this
            // method.
            String encryption = getStringAttribute("Encryption");
            if (encryption != null && !encryption.equals("-")) {
                String desKeyFileName = getRequiredStringAttribute("EncryptionKeyFileName");
                File desKeyFile = new File(desKeyFileName);
                if (!desKeyFile.exists()) {
                    throw new FileNotFoundException("The encryption key file " + desKeyFileName + " does not exists. Please check the file name");
                }
            }
            isTestConfig = true;
            SMWrapper tempSM = getSMWrapper(null);
            String password = this.getEncryptedAttribute("password");
            // The hash of user and password is cached only after updateAdminPwd returns, so the
            // next getSMWrapper for this application passes validation without contacting the
            // server.
            tempSM.updateAdminPwd(password);

            String username = getRequiredStringAttribute("user");
            String encryptedUsernamePassword = encryptUsernameAndPassword(username, password);
            setAppAdminDetails(getApplication().getName(), encryptedUsernamePassword);
        } catch (Exception e) {
            // Any failure drops the cached hash, so the next operation runs this test again
            // through validateApplication.
            removeAppAdminDetails(getApplication().getName());
            if (log.isErrorEnabled())
                log.error("ThreadId: " + Thread.currentThread().getId() + " Exception in testConfiguration : " + e.getMessage(), e);
            String msg = "";
            // Known codes in the exception text are turned into readable messages and
            // concatenated: text holding both CTS1329E and CTS1091E gives "Managed System name is
            // invalid.  Administrator or Password is invalid. ". With no known code the exception
            // is wrapped as it is.
            if (e.toString().contains("CTS1329E")) {
                msg = "Managed System name is invalid. ";
            }
            if (e.toString().contains("CTS1374E")) {
                msg = msg + " Managed System type is invalid. ";
            }
            if (e.toString().contains("CTS1091E")) {
                msg = msg + " Administrator or Password is invalid. ";
            }
            if (e.toString().contains("CTS1454I")) {
                msg = msg + " Administrator or Password is invalid. ";
            }
            if (msg.equals("")) {
                throw new ConnectorException(e);
            }
            throw new ConnectorException(msg, e);
        }
    }

    @Override
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException, UnsupportedOperationException {

        // Runs getDependencyData and discards its map, returning options unchanged; only failures
        // that getDependencyData throws reach the caller, while a gateway reported as down does
        // not.
        log.debug("health Check for SM connector");
        getDependencyData();
        return options;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.PROXY);
        features.add(Application.Feature.ENABLE);
        features.add(Application.Feature.UNLOCK);
        features.add(Application.Feature.AUTHENTICATE);
        return features;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "SM Host", true));
        config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING, "SM Port", true));
        config.add(new AttributeDefinition("MscsName", AttributeDefinition.TYPE_STRING, "MSCS Name", true));
        config.add(new AttributeDefinition("MscsType", AttributeDefinition.TYPE_STRING, "MSCS Type", true));
        config.add(new AttributeDefinition("Protocol", AttributeDefinition.TYPE_STRING, "SM Protocol", false));
        config.add(new AttributeDefinition("Encryption", AttributeDefinition.TYPE_STRING, "SM Encryption", false));
        config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "SM User", true));
        config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "SM UserPassword", false));

        // pageSize defaults to "1000"; SMIterator.prepare also falls back to 1000 when the value
        // is below 1.
        config.add(new AttributeDefinition("pageSize", AttributeDefinition.TYPE_STRING, "How many object to get in a single page", true, "1000"));
        // Its default is computed from the account schema's identity and display attributes when
        // this list is built.
        AttributeDefinition searchAttributes = new AttributeDefinition(CONFIG_AUTH_SEARCH_ATTRIBUTES,
                AttributeDefinition.TYPE_STRING,
                "Attribute that will be used when authenticating to this application using pass-through authentication",
                false, getDefaultAuthAttrs());
        searchAttributes.setMulti(true);
        config.add(searchAttributes);
        return config;
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        return null;
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Without an identity, the value of a leaf filter, or of a composite filter's first child, is
     * used. A single account match gets its groups from a separate getConnections call; several
     * matches are returned as they are. A group is read as getObject reads it. Object types other
     * than account and group return null.
     */
    public List<Map<String, Object>> getObjectUsingFilter(String objectType, Filter filter, String identity)
            throws ConnectorException {

        List<Map<String, Object>> listObjects = null;
        Schema schema = null;

        if (objectType.equals("account") || objectType.equals("group")) {

            try {
                // An identity argument takes precedence over the filter; otherwise a leaf filter's
                // value, or the first child of a composite filter, becomes the identity.
                if (identity == null && filter instanceof Filter.LeafFilter) {
                    identity = (String) ((Filter.LeafFilter) filter).getValue();
                } else if (identity == null) {
                    Filter.CompositeFilter compositeFilter = (Filter.CompositeFilter) filter;
                    List<Filter> subFilters = compositeFilter.getChildren();
                    Iterator<Filter> iterator = subFilters.iterator();
                    if (iterator.hasNext()) {
                        Filter f = iterator.next();
                        identity = (String) ((Filter.LeafFilter) f).getValue();
                    }
                }
                schema = getApplication().getSchema(objectType);
                // The single group is wrapped in an ArrayList because Collections.singletonList
                // cannot be modified and the code below removes and re-adds elements.
                listObjects = objectType.equals("group") ? new ArrayList<Map<String, Object>>(Collections.singletonList(getSMWrapper(null).getGroup(identity, schema)))
                        : getSMWrapper(null).getUsersUsingFilter(identity, schema, getApplication());
                // Only a single match gets a groups list, looked up by its USER_ID when the schema
                // defines groups; the map is removed and added back after the lookup.
                if (listObjects.size() == 1) {
                    String strGroupAttr = "";
                    Map<String, Object> response = new HashMap<String, Object>();
                    listObjects.contains("USER_ID");
                    response = listObjects.get(0);
                    listObjects.remove(0);

                    if (schema.getAttributeDefinition("groups") != null) {
                        strGroupAttr = "groups";
                    }
                    List<String> connectionList = new ArrayList<String>();
                    if (strGroupAttr != null && "groups".equals(strGroupAttr)) {
                        connectionList = getSMWrapper(null).getConnections((String) response.get("USER_ID"));
                        if (log.isTraceEnabled())
                            log.trace("ThreadId: " + Thread.currentThread().getId() + " connectionList: " + connectionList);
                        response.put("groups", connectionList);
                    }

                    listObjects.add(response);
                }
            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }


        }
        return listObjects;
    }

    @Override
    public CloseableIterator<ResourceObject>
    iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {

        String strContainers = getStringAttribute("container");
        List<String> containerList = null;
        // Containers are split on ";" with StringTokenizer, which skips empty tokens, so "A;;B"
        // gives ["A","B"]. prepare runs before returning, so configuration and admin-check
        // failures surface here as ConnectorException.
        if (strContainers != null) {
            containerList = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(strContainers, ";");
            while (st.hasMoreTokens()) {
                containerList.add(st.nextToken());
            }
        }
        SMIterator iterator = new SMIterator(null, filter, objectType, options, containerList);
        iterator.prepare();
        return (CloseableIterator<ResourceObject>) iterator;
    }

    /**
     * Yields ResourceObjects in one of two modes: with a filter, one getObjectUsingFilter call
     * supplies the records; without one, records come from repeated download calls of _blockSize
     * records until a call returns none. _iterator holds the current batch and is null before the
     * first batch and after the last.
     */
    protected class SMIterator
            extends AbstractObjectIterator<ResourceObject> {
        Map<String, Object> _options;
        private Iterator<Map<String, Object>> _iterator;
        private SMWrapper _smWrapper = null;
        String _objectType = null;
        Filter _filter;
        int _blockSize;
        Schema accountSchema;
        Schema groupSchema;

        public SMIterator(Schema schema, Filter filter, String objectType, Map<String, Object> ops,
                List<String> containers) {
            super(schema);
            // Both schemas are looked up up front so next can choose one by the content of each
            // record.
            accountSchema = getApplication().getSchema("account");
            groupSchema = getApplication().getSchema("group");
            _filter = filter;
            _options = ops;
            _objectType = objectType;
        }

        public void prepare() throws ConnectorException {
            // Any pageSize below 1 becomes 1000. One wrapper is created here and used for every
            // block and for close.
            _blockSize = getIntAttribute("pageSize");
            if (_blockSize < 1)
                _blockSize = 1000;
            try {
                _smWrapper = getSMWrapper(null);
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
        }

        @Override
        public boolean hasNext() {

            boolean hasNext = false;

            // Loops until a batch has records or none is left; exceptions are wrapped in
            // RuntimeException because hasNext cannot throw checked exceptions.
            for (; ; ) {

                // first check the current list of iterator, if there's things
                // left then we are done
                if (_iterator != null) {
                    hasNext = _iterator.hasNext();
                    if (hasNext) {
                        break;
                    }
                }

                if ((_iterator == null) || !hasNext) {

                    try {
                        if (log.isTraceEnabled())
                            log.trace("Getting next record.");

                        // Check if filter is there or not if yes then call getObjectUsingFilter and set _iterator with the result
                        if (_filter != null) {
                            // In filter mode the first pass fetches the records, and
                            // ObjectNotFoundException means no match, ending with false. Once that
                            // batch is used up, _iterator is set to null and the loop ends.
                            if (_iterator == null) {
                                List<Map<String, Object>> records = null;
                                try {
                                    records = getObjectUsingFilter(_objectType, _filter, null);
                                } catch (ObjectNotFoundException e) {
                                    return false;
                                }
                                _iterator = records.iterator();
                            } else {
                                //refresh the _iterator to avoid loop
                                _iterator = null;
                            }
                        }
                        // No filter is present so invoke download logic
                        else {
                            // Without a filter the next block is downloaded; a null return means
                            // no records are left.
                            _iterator = getNextBlockOfRecords();
                        }

                        if (_iterator == null) {
                            if (log.isDebugEnabled())
                                log.debug("ran out of records.");
                            break;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            return hasNext;
        }

        public ResourceObject next() {

            // Records with USER_ID are built with the account schema and records with GROUP_ID
            // with the group schema; a record with neither key throws NoSuchElementException.
            Map<String, Object> record = _iterator.next();

            ResourceObject obj = null;
            if (record.containsKey("USER_ID")) {
                obj = buildResourceObjectFromMap(accountSchema, record, _smWrapper.m_objConnectSM.disableOnePhaseAggregation);
            } else if (record.containsKey("GROUP_ID")) {
                obj = buildResourceObjectFromMap(groupSchema, record, _smWrapper.m_objConnectSM.disableOnePhaseAggregation);
            }
            if (obj == null) {
                throw new NoSuchElementException();
            }
            return obj;
        }

        private Iterator<Map<String, Object>> getNextBlockOfRecords() {
            try {
                // Downloads up to _blockSize records; a null or empty reply yields null, which
                // ends iteration, and a failure is logged and rethrown as RuntimeException.
                List<Map<String, Object>> records = _smWrapper.download(_objectType, _blockSize, accountSchema, getApplication());

                if (Util.size(records) > 0) {
                    if (log.isTraceEnabled())
                        log.trace("records.size: " + records.size());
                    _iterator = records.iterator();
                } else
                    _iterator = null;
            } catch (Exception e) {
                _iterator = null;
                if (log.isErrorEnabled())
                    log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. " + e.getMessage(), e);
                throw new RuntimeException("Error while iterating. " + e.toString(), e);
            }
            return _iterator;
        }

        public void close() {
            _iterator = null;
            // For an MscsType equal, ignoring case, to one of the listed names, downLoadEndAgent
            // runs before downLoadEnd; other types call only downLoadEnd.
            String mscsType = (String) getApplication().getAttributeValue("MscsType");
            String tokens[] = "AS400,RACF,TSS,ACF2,DB2MVS".split(",");
            Boolean isTypeAgent = false;
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equalsIgnoreCase(mscsType)) {
                    isTypeAgent = true;
                }
            }
            if (isTypeAgent) {
                _smWrapper.downLoadEndAgent();
            }
            _smWrapper.downLoadEnd();
        }
    }

    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> attrs, boolean disableOnePhaseAggregation) {

        // defaultTransformObject maps the attributes by schema; the object is marked incomplete
        // whenever disableOnePhaseAggregation is true.
        ResourceObject obj = defaultTransformObject(schema, attrs, false);
        if (disableOnePhaseAggregation) {
            obj.setIncomplete(true);
        }
        // A map holding exactly USER_ID and groups is treated as a partial update: only the groups
        // attribute is ensured, without null-filling, status flags or the final-update mark. Any
        // other map is filled with explicit nulls for absent schema attributes, gets status flags
        // when it is an account, and is marked as a final update.
        if (attrs.containsKey("USER_ID") && attrs.containsKey("groups") && (attrs.size() == 2)) {
            if (obj.getAttribute("groups") == null) {
                obj.setAttribute("groups", null);
            }
        } else {
            addNullAttributesToMap(obj, schema, attrs);
            if (schema.getObjectType().equals("account")) {
                setAccountStatus(attrs, obj);
            }
            obj.setFinalUpdate(true);
        }

        // directPermissions strings are split on multiColumnSeperator, "#" by default;
        // String.split reads it as a regular expression while joining uses it literally. A string
        // needs four or more tokens: target is the first two joined, rights the third or "ACCESS"
        // when empty, annotation the rest each followed by the separator. "DS#PROF#READ#x#y" gives
        // target "DS#PROF", rights "READ", annotation "x#y#"; "DS#PROF##x" gives rights "ACCESS".
        if (attrs.containsKey("directPermissions")) {
            if (schema.includePermissions()) {
                if (log.isTraceEnabled()) {
                    log.trace("ThreadId: " + Thread.currentThread().getId() + " Converting DirectPermissions into Permission Object ");
                }
                String smMultiColumnSeperator = (String) getApplication().getAttributeValue("multiColumnSeperator");
                if (smMultiColumnSeperator == null) {
                    smMultiColumnSeperator = "#";
                }
                List<String> permissions = (List<String>) attrs.get("directPermissions");
                List<Permission> perms = new ArrayList<Permission>();
                if (permissions != null) {
                    for (String p : permissions) {
                        StringBuffer anoteStr = new StringBuffer();
                        String tokens[] = p.split(smMultiColumnSeperator);
                        if (tokens.length > 3) {
                            String right = "";
                            String target = "";
                            target = tokens[0] + smMultiColumnSeperator + tokens[1];
                            right = tokens[2];
                            if (right.equals("") || right == null) {
                                right = "ACCESS";
                            }
                            Permission perm = new Permission();
                            perm.setRights(right);
                            perm.setTarget(target);
                            String anote = "";
                            for (int i = 3; i < tokens.length; i++) {
                                anoteStr.append(tokens[i]);
                                anoteStr.append(smMultiColumnSeperator);
                            }
                            perm.setAnnotation(anoteStr.toString());
                            perms.add(perm);
                        }
                    }
                    obj.setAttribute("directPermissions", perms);
                }
            } else {
                // Without permissions in the schema the attribute is removed from the object.
                obj.remove("directPermissions");
            }
        }
        return obj;
    }

    private void setAccountStatus(Map<String, Object> record, ResourceObject obj) {
        // Maps the status fields onto the disabled and locked flags, missing fields counting as
        // "". With User_STA "1" the account is disabled when RU_SUSPENDED is "Y" or RU_LOCKED is
        // not "Y", and locked follows RU_LOCKED "Y" or "N". Otherwise RU_SUSPENDED "N" enables it
        // and RU_LOCKED "N" unlocks it; with any other RU_SUSPENDED, RU_LOCKED "N" only unlocks
        // and any other value only enables. Example: User_STA "1", RU_LOCKED "Y", RU_SUSPENDED "N"
        // set locked true and leave disabled unset.
        String ruSuspended = "";
        if (record.containsKey("RU_SUSPENDED")) {
            ruSuspended = (String) record.get("RU_SUSPENDED");
        }
        String userSta = "";
        if (record.containsKey("User_STA")) {
            userSta = (String) record.get("User_STA");
        }
        String ruLocked = "";
        if (record.containsKey("RU_LOCKED")) {
            ruLocked = (String) record.get("RU_LOCKED");
        }
        if (userSta.equals("1")) {
            if (ruSuspended.equals("Y")) {
                obj.setAttribute("IIQDisabled", new Boolean(true));
            } else if (!ruLocked.equals("Y")) {
                obj.setAttribute("IIQDisabled", new Boolean(true));
            }
            if (ruLocked.equals("Y")) {
                obj.setAttribute("IIQLocked", new Boolean(true));
            } else if (ruLocked.equals("N")) {
                obj.setAttribute("IIQLocked", new Boolean(false));
            }
        } else {
            if (ruSuspended.equals("N")) {
                obj.setAttribute("IIQDisabled", new Boolean(false));
                if (ruLocked.equals("N")) {
                    obj.setAttribute("IIQLocked", new Boolean(false));
                }
            } else {
                if (ruLocked.equals("N")) {
                    obj.setAttribute("IIQLocked", new Boolean(false));
                } else {
                    obj.setAttribute("IIQDisabled", new Boolean(false));
                }
            }
        }
    }

    private void addNullAttributesToMap(ResourceObject obj,
            Schema schema, Map<String, Object> attrs) {
        // Adds an explicit null for every schema attribute the object lacks, keyed by internal
        // name or name, except groups.
        for (AttributeDefinition def : Util.iterate(schema.getAttributes())) {
            String name = def.getInternalOrName();
            if (name != null && !name.equals("groups")) {
                if (obj.getAttribute(name) == null) {
                    obj.setAttribute(name, null);
                }
            }
        }
    }

    @Override
    public Map<String, Object> getDependencyData() throws ConnectorException {
        // Builds its own wrapper directly rather than through getSMWrapper, so neither the admin
        // check nor the schema handshake runs; the timeout is fixed at 2 and a blank Encryption
        // becomes "-". A GeneralException reports the gateway as "Down" in the returned map
        // instead of throwing, while other failures, such as a non-numeric port, become
        // ConnectorException. The details are returned under the key "Connector Gateway".
        Map<String, Object> state = new HashMap<String, Object>();
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            Application application = super.getApplication();
            String appName = application.getName();
            String strHost = application.getStringAttributeValue("host");
            String strMSCSName = application.getStringAttributeValue("MscsName");
            String strMSCSType = application.getStringAttributeValue("MscsType");
            String strMSCSAdmin = application.getStringAttributeValue("user");
            int nPort = Integer.valueOf(application.getStringAttributeValue("port"));
            String desKeyFileName = application.getStringAttributeValue("EncryptionKeyFileName");
            String strEncrypt = application.getStringAttributeValue("Encryption");
            boolean isSSLEnabled = getApplication().getBooleanAttributeValue("TLSEnabled");
            if (Util.isNullOrEmpty(strEncrypt)) {
                strEncrypt = "-";
            }
            String ebcdicCharSet = application.getStringAttributeValue("IBMcharacterSet");
            boolean limitNumbOftrans = application.getBooleanAttributeValue("limitNumberOfTransactions");
            if (!limitNumbOftrans) {
                limitNumbOftrans = application.getBooleanAttributeValue("limitNumberOftransactions");
            }
            if (Util.isNotNullOrEmpty(ebcdicCharSet)) {
                ebcdicCharSet = ebcdicCharSet.trim();
            } else {
                ebcdicCharSet = "IBM500";
            }
            String charSet = application.getStringAttributeValue("characterSet");
            if (Util.isNullOrEmpty(charSet)) {
                charSet = "ISO-8859-1";
            }
            int sm_timeout = 2;

            String smSocketConnectRetry = (String)getApplication().getAttributeValue("smSocketConnectRetry");
            String strMaxActiveTrans = (String)getApplication().getAttributeValue("smMaxActiveTransactions");

            Long TLSWaitTime = null;
            try {
                TLSWaitTime = getApplication().getLongAttributeValue("TLSCommWait");
            } catch (NumberFormatException e) {
                // no wait time configured
            }
            long TLSCommWait = 0;
            if (TLSWaitTime != null) {
                TLSCommWait = TLSWaitTime.longValue();
            }

            SMWrapper smWrapper = new SMWrapper(appName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt, desKeyFileName
                    , charSet, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
                    Util.atob(application.getStringAttributeValue("disableOnePhaseAggregation")),
                    smSocketConnectRetry, strMaxActiveTrans, TLSCommWait);
            result.putAll(smWrapper.getCGDetails());

        } catch (GeneralException e) {
            result.put("Connector Gateway Status", "Down");
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        state.put("Connector Gateway", result);
        return state;
    }

}
