package branobex.connector;

import connector.common.http.client.RestClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.QueryOptions;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * The instance fields below are shared by all methods of one connector object: getClient rewrites
 * _header, setStatusForAccountRequest and the request handlers rewrite _result, and the account
 * iterators fill and drain _objects through _iteratorObject, so these values reflect only the most
 * recent call that set them.
 */
public class AirwatchConnector extends AbstractConnector {

    //resource attributes
    public static final String PASS = "password";
    /**
     * Holds the same text as DEVICE_SECURITY_PIN; the delete template and checkDeleteDeviceRequest
     * use the private constant, so changing one without the other makes the form field and its
     * reader disagree.
     */
    public static final String SECURITY_PIN = "SecurityPIN";
    /**
     * AWUserIterator.getResourceObject uses this value as the fallback platform for records
     * without a Platform entry, then compares against it ignoring case to choose the user path
     * over the device path.
     */
    public static final String RESOURCE_USER = "user";
    /**
     * Object type of the profile schema built by getProfileSchema and of every object
     * AWGroupIterator produces; the device schema also points its Profiles group attribute at this
     * type.
     */
    public static final String RESOURCE_GROUP = "group";


    //Account Attribute Connection Attrs
    public static final String ATTR_USER = "user";


    //end point resource attributes
    public static final String ATTR_USERNAME = "UserName";
    /**
     * For user records, a Status whose text is exactly "false" makes AWUserIterator mark the
     * object IIQDisabled.
     */
    public static final String ATTR_DISABLED = "Status";
    public static final String ATTR_OSTYPE = "os";

    //end point group resource attributes
    public static final String ATTR_NAME = "Name";
    /**
     * Same text as ATTR_ID, so profile and device identity attributes share the key "Id".
     */
    public static final String ATTR_PROFILE_ID = "Id";
    /**
     * Key read from each DeviceApps entry by getDeviceApp; entries lacking it contribute no name.
     */
    public static final String ATTR_APPNAME = "ApplicationName";

    //connection parameters
    public static final String ADMIN_NAME = "admin";
    public static final String ADMIN_PASSWORD = "adminPassword";
    public static final String API_KEY = "apikey";
    public static final String CONFIG_HOST = "config_host";
    /**
     * Read by AWUserIterator.advance through getAttribute; when missing or empty the page size
     * defaults to "100".
     */
    public static final String Page_Size = "pageSize";

    //schema fields
    public static final String UDID = "Udid";
    public static final String SERIALNUMBER = "SerialNumber";
    public static final String MACADDRESS = "MacAddress";
    public static final String IMEI = "Imei";
    public static final String ASSETNUMBER = "AssetNumber";
    public static final String DEVICEFRIENDLYNAME = "DeviceFriendlyName";
    public static final String LOCATIONGROUPNAME = "LocationGroupName";
    public static final String LOCATION = "Location";
    public static final String USERID = "UserId";
    public static final String USEREMAIL = "UserEmailAddress";
    public static final String OWENERSHIP = "Ownership";
    public static final String PLATFORMNAME = "Platform";
    public static final String PLATFORMLOC = "PlatformLocation";
    public static final String MODEL = "Model";
    public static final String OS = "OperatingSystem";
    public static final String PHNUMBER = "PhoneNumber";
    public static final String LASTSEEN = "LastSeen";
    public static final String ENROLLSTATUS = "EnrollmentStatus";
    public static final String COMPLIANCESTATUS = "ComplianceStatus";
    public static final String COMPSTATUS = "CompromisedStatus";
    public static final String LASTENROLLON = "LastEnrolledOn";
    public static final String LASTCOMPLCHKON = "LastComplianceCheckOn";
    public static final String LASTCOMPRCHECKON = "LastCompromisedCheckOn";
    public static final String COMPSUMMRY = "ComplianceSummary";
    /**
     * "Id" is both the device schema identity attribute and the key whose nested Value
     * AWUserIterator unwraps before building an object.
     */
    public static final String ATTR_ID = "Id";
    /**
     * These three keys are removed from device records before the ResourceObject is built, so they
     * never reach the schema.
     */
    public static final String ATTR_LOCGRP = "LocationGroupId";
    public static final String ATTR_PLATFORMID = "PlatformId";
    public static final String ATTR_MODELID = "ModelId";
    public static final String ATTR_PROFILES = "Profiles";
    public static final String ATTR_APPS = "Applications";

    /**
     * Returned by getConnectorType.
     */
    private static final String CONNECTOR_TYPE_AWATCH = "AirWatch";
    private static final String OBJECT_TYPE_GROUP = "Group";
    private static final String OBJECT_TYPE_USER = "User";
    /**
     * Application attribute names for the two aggregation toggles cached by initParameters;
     * getDeviceEntitlement fetches profiles or apps only when the matching value is absent or
     * exactly "true".
     */
    private static final String AGGREGATE_DEVICE_APP = "aggregateDeviceApp";
    private static final String AGGREGATE_DEVICE_PROFILE = "aggregateDeviceProfile";
    private static final String DEVICE_SECURITY_PIN = "SecurityPIN";
    /**
     * Wipe choice text that selects a full device wipe; checkDeleteDeviceRequest compares form
     * input to it exactly and the certification default ignoring case, and it also serves as the
     * map key for the boolean wipe flag.
     */
    private static final String ENTIRE_DEVICE_WIPE = "Entire Device Wipe";



    /**
     * Device account schema attributes, in this order; getDeviceSchema makes every entry a string,
     * adds multi-valued, managed entitlement flags to Profiles and only the multi-valued flag to
     * Applications.
     */
    public static String[] flds = {ATTR_ID,
            ATTR_PROFILES,
            COMPSUMMRY,
            LASTCOMPRCHECKON,
            LASTENROLLON,
            COMPSTATUS,
            COMPLIANCESTATUS,
            ATTR_APPS,
            ENROLLSTATUS,
            LASTSEEN,
            PHNUMBER,
            OS,
            MODEL,
            PLATFORMLOC,
            PLATFORMNAME,
            OWENERSHIP,
            USEREMAIL,
            ATTR_USERNAME,
            USERID,
            LOCATIONGROUPNAME,
            DEVICEFRIENDLYNAME,
            ASSETNUMBER,
            IMEI,
            MACADDRESS,
            SERIALNUMBER,
            UDID};

    private static final String PROFILE_SCHEMA_IDENTITY_ATTR = ATTR_ID;
    private static final String PROFILE_SCHEMA_DISPLAY_ATTR = "ProfileName";

    /**
     * Parallel to profileSchemaFldsInternalNames: getProfileSchema pairs entry i of each, so the
     * display name ProfileId maps to internal Id and ProfileName to itself; both arrays must keep
     * the same length.
     */
    public static final String[] profileSchemaFldsNames = {"ProfileId", PROFILE_SCHEMA_DISPLAY_ATTR};
    public static final String[] profileSchemaFldsInternalNames = {PROFILE_SCHEMA_IDENTITY_ATTR, PROFILE_SCHEMA_DISPLAY_ATTR};
    private static Log log = LogFactory.getLog(AirwatchConnector.class);
    /**
     * Set only when createChildApplication builds and saves a new child application; an
     * application found by getProxiedAppFromIIQ is returned without being stored here, so later
     * calls look it up again.
     */
    private Application _appCache = null;

    //Provisioning plans string constants
    public static final String PROFILE_ADD = "ProfileAdd";
    public static final String PROFILE_REMOVE = "ProfileRemove";
    private boolean groupAggrinProgress = false;
    /**
     * Rebuilt by every getClient call with the decrypted tenant code and a JSON content type; each
     * REST call passes the map that its own preceding getClient produced.
     */
    private Map<String, String> _header;
    /**
     * Keyed by the record Id string; AWUserIterator.advance adds each page's objects and
     * AwatchIterator.hasNext removes each one as it is read, so the map is empty between pages and
     * duplicate Ids within a page keep the last record.
     */
    private Map<String, ResourceObject> _objects = new HashMap<String, ResourceObject>();
    /**
     * Values iterator over _objects for the page being consumed; it lives on the outer object, so
     * every AwatchIterator of this connector reads and closes the same one.
     */
    private Iterator<ResourceObject> _iteratorObject = null;
    /**
     * Id string of the last account record processed by AWUserIterator.advance, used as its
     * _objects key.
     */
    String __mplexId;
    int _accountPsn;

    //time of previous iteration done for Account
    public static long lastIterationDone = 0L;




    ProvisioningPlan _incommingPlan;
    String _actionFieldsRule;
    ProvisioningResult _result = null;

    boolean _doDefaultPasswordFields;

    boolean _disablePersonConnection;


    Date _accountRequestStart = null;


    boolean isAppGenrator = false;
    ArrayList<String> admins = null;

    boolean _includeAccounts = true;

    /**
     * Set by handleRequests and handleRequestsForEntityWipe from the request's application name;
     * checkDeleteDeviceRequest reads its defaultWipeFromCertification attribute, so device
     * deletion relies on one of those handlers having run first.
     */
    Application _app = null;




    public AirwatchConnector(Application app) {
        super(app);
    }

    /**
     * Builds a client for one request: the URL is config_host, then "/API/v1", then myquery, so a
     * host value H and "/mdm/devices/search" give "H/API/v1/mdm/devices/search". Admin credentials
     * go into the client config and the tenant code into _header. A null query is logged and
     * yields null rather than a client.
     */
    public RestClient getClient(String myquery) throws Exception {
        RestClient _client = null;


        if (null == myquery) {
            log.error("querystring can not be null");
            return null;
        }
        _client = new RestClient();
        // A missing application is reported as ConnectorException, after the RestClient has
        // already been created.
        if (getApplication() == null) {
            throw new ConnectorException("Missing Application");

        }
        StringBuffer myurl = new StringBuffer(getRequiredStringAttribute("config_host"));
        myurl.append("/API/v1");
        myurl.append(myquery);
        if (log.isDebugEnabled()) {
            log.debug("Url : " + myurl);
        }
        // RestClient.configure receives the url, username and password entries; the password is
        // read through the encrypted-attribute getter.
        Map config = new HashMap();
        config.put("url", myurl.toString());
        config.put("username", getRequiredStringAttribute("admin"));
        config.put("password", getRequiredEncryptedAttribute("adminPassword"));
        // A fresh map replaces the previous header on every call, so the header always carries the
        // tenant code read at the latest getClient call.
        _header = new HashMap<String, String>();
        _header.put("aw-tenant-code", getRequiredEncryptedAttribute("apikey"));
        _header.put("Content-Type", "application/json");

        _client.configure(config);
        return _client;
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE_AWATCH;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {

        // Only PROXY is advertised for the main application; the child device application adds
        // PROVISIONING, ENABLE and UNLOCK itself in createChildApplication.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.PROXY);

        return features;
    }


    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // The four settings getClient requires; pageSize, aggregateDeviceApp,
        // aggregateDeviceProfile and defaultWipeFromCertification are read elsewhere as optional
        // attributes and are not listed.
        List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();
        atts.add(new AttributeDefinition(CONFIG_HOST, "string", "AirWatch Host", true));
        atts.add(new AttributeDefinition(ADMIN_NAME, "string", "Airwatch Admin", true));
        atts.add(new AttributeDefinition(ADMIN_PASSWORD, "string", "Airwatch Admin Password", true));
        atts.add(new AttributeDefinition(API_KEY, "string", "API KEY", true));
        return atts;
    }

    // The purpose of this is to process provisioning plans. HandleRequests goes through every objects request inside this plan and does something according to the operation.
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
        // Object requests are processed before account requests. Most failures are caught inside
        // the handlers and stored on the individual requests; this catch records on the plan the
        // errors that escape them, such as those from breakAttrReq. The method returns null, so
        // callers read outcomes from the plan and its requests.
        try {
            if (log.isDebugEnabled()) {
                log.debug("Provisioning plan: " + logPlan(plan));
            }

            List<ObjectRequest> objRequests = plan.getObjectRequests();
            if (objRequests != null) {
                for (ObjectRequest objReq : objRequests) {
                    // Every object request is handled with type Group, so deleteEntity and
                    // modifyEntity take their group endpoints for it.
                    handleRequests(objReq, OBJECT_TYPE_GROUP);
                }
            }
            List<AccountRequest> accountRequests = plan.getAccountRequests();
            if (accountRequests != null) {
                // handleAccountRequests walks the whole list itself
                handleAccountRequests(accountRequests, OBJECT_TYPE_USER);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            // The plan-level result replaces the shared _result; shouldRetry is given the
            // exception and the result before the error is added.
            _result = new ProvisioningResult();
            shouldRetry(e, null, _result);
            _result.addError(e);
            if (log.isDebugEnabled()) {
                log.debug("Provisioning Result [ " + _result.toXml() + " ] ");
            }
            plan.setResult(_result);
        }
        return null;
    }

    /**
     * Rewrites the account request so each attribute request carries one value: a list-valued
     * request is cloned once per element with that element as its value, e.g. a Profiles Add with
     * ["7","9"] becomes two Add requests holding "7" and "9". Single-valued requests are kept as
     * they are. All non-null originals are removed and the rewritten ones appended, while an empty
     * list value yields no replacement at all.
     */
    private void breakAttrReq(AccountRequest acctReq) throws Exception {

        boolean attrValueAsListFlag = false;
        List<AttributeRequest> resultAttrList = new ArrayList<AttributeRequest>();
        List<AttributeRequest> existingAttrList = new ArrayList<AttributeRequest>();

        // When no attribute value is a List the request is left untouched.
        attrValueAsListFlag = isAttrValueAsListPresent(acctReq);

        if (attrValueAsListFlag) {

            List<AttributeRequest> attrList = acctReq.getAttributeRequests();

            for (int i = 0; i < attrList.size(); i++) {
                if (attrList.get(i) != null) {
                    // new code for breaking Profile value
                    if (attrList.get(i).getValue() instanceof List<?>) {
                        List<String> valueList = (List<String>) attrList.get(i).getValue();
                        if (!Util.isEmpty(valueList)) {
                            Iterator valueListIt = valueList.iterator();
                            while (valueListIt.hasNext()) {
                                // Elements are cast to String one by one, so a non-String element
                                // stops the rewrite with ClassCastException, which reaches the
                                // catch in provision.
                                String str = (String) valueListIt.next();
                                // The clone keeps the attribute name and operation, so each copy
                                // still installs or removes under the same op.
                                AttributeRequest tempAttrRqst = (AttributeRequest) attrList.get(i).clone();
                                tempAttrRqst.setValue(str);
                                resultAttrList.add(tempAttrRqst);
                            }
                        }

                    }
                    // break over  this is for single value in Profiles  attributeRequest

                    else {
                        AttributeRequest tempAttrRqst = attrList.get(i);
                        resultAttrList.add(tempAttrRqst);
                    }

                    // collect old objects into existingAttrList  to remove through out from account request
                    AttributeRequest existingAttrRqst = attrList.get(i);
                    existingAttrList.add(existingAttrRqst);
                }
            }
            // removing order
            for (int k = 0; k < existingAttrList.size(); k++) {
                acctReq.remove(existingAttrList.get(k));
            }

            //adding  attributeRequest in objReq
            acctReq.addAll(resultAttrList);
        }
    }

    /**
     * Returns true at the first non-null attribute request whose value is a List, even an empty
     * one; a null or empty attribute list gives false.
     */
    private boolean isAttrValueAsListPresent(AccountRequest acctReq) {
        boolean flag = false;

        List<AttributeRequest> attrList = acctReq.getAttributeRequests();
        if (!Util.isEmpty(attrList)) {
            for (int i = 0; i < attrList.size(); i++) {

                if ((attrList.get(i) != null) && (attrList.get(i).getValue() instanceof List<?>)) {
                    flag = true;
                    break;

                }
            }
        }

        return flag;
    }


    /**
     * Builds the flat string payload posted by changeGroup, modifyEntity and create.
     */
    private Map<String, String> reqtoMap(AbstractRequest objReq, String Type) {
        Map<String, String> req = new HashMap<String, String>();
        List<AttributeRequest> attrRequests = objReq.getAttributeRequests();

        // Each attribute becomes its name mapped to the string form of its value, or null when it
        // has none. A repeated name keeps the last value.
        for (AttributeRequest attr : attrRequests) {
            req.put(attr.getName().toString(), attr.getValue() == null ? null : attr.getValue().toString());
        }

        return req;
    }

    //Validates the operation type and sends forward to resp. functions after performing basic checks.
    private void handleRequests(AbstractRequest objectReq, String objTtype) throws Exception {

        // The application must exist and have a proxy, so only the proxied child device
        // application passes these checks and isUser stays false for every request that reaches
        // the switch.
        try {

            String appName = objectReq.getApplicationName();
            ObjectOperation op = objectReq.getOp();

            _app = BranoBexFactory.getCurrentContext().getObject(
                    Application.class, appName);
            if (_app != null && _app.getProxy() == null) {
                throw new ConnectorException("Provisioning operations are not supported for user");
            }
            boolean isUser = false;

            if (_app == null) {
                throw new GeneralException("Unable to find application named[" + appName + "]");

            }

            // An absent operation is treated as Modify.
            if (null == op) {
                op = ObjectOperation.Modify;
            }

            if (_app.getProxy() == null)
                isUser = true;


            // Delete and Modify pick endpoints by objTtype, which provision always passes as
            // Group; after a successful Modify, an attribute named Group in any case also triggers
            // changeGroup. Any other operation is rejected.
            switch (op) {
                case Delete:

                    deleteEntity(objectReq, isUser, objTtype);
                    break;
                case Unlock:
                    unlockEntity(objectReq, isUser);
                    break;
                case Modify:
                    modifyEntity(objectReq, isUser, objTtype);
                    if (isGroupReq(objectReq, objTtype)) {
                        changeGroup(objectReq, isUser);
                    }
                    break;
                default:
                    throw new Exception("Unsupported operation.");

            }

        } catch (Exception e) {
            // An exception whose text contains "202" anywhere is recorded as committed. Any other
            // failure gets a new result passed through shouldRetry and holding the error, attached
            // to the request; nothing is rethrown, so later requests in the plan still run.
            if (e.toString().contains("202"))
                setStatusForAccountRequest(objectReq, ProvisioningResult.STATUS_COMMITTED, null, null);
            else {

                if (log.isErrorEnabled()) {
                    log.error(e);
                }

                _result = new ProvisioningResult();
                shouldRetry(e, null, _result);
                _result.addError(e);
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning Result [ " + _result.toXml() + " ] ");
                }
                objectReq.setResult(_result);
            }

        }
    }

    /**
     * Each non-null request is routed by findProvisionTypeForAccount: Modify requests have their
     * list values split and then install or remove profiles, Unlock and Delete go to the wipe
     * handler, and requests with any other or no operation are skipped without a result.
     */
    private void handleAccountRequests(List<AccountRequest> accountRequests, String objTtype) throws Exception {
        for (AccountRequest acctReq : accountRequests) {
            if (acctReq != null) {
                String acctProvisionType = findProvisionTypeForAccount(acctReq);
                if (acctProvisionType != null) {
                    if (acctProvisionType.equals("Profiles")) {
                        breakAttrReq(acctReq);
                        handleRequestsForProfiles(acctReq, OBJECT_TYPE_USER);
                    } else if (acctProvisionType.equals("UnlockOrDelete")) {
                        handleRequestsForEntityWipe(acctReq, OBJECT_TYPE_USER);
                    }
                }
            }
        }
    }

    /**
     * Maps Modify to "Profiles" and Unlock or Delete to "UnlockOrDelete"; a null operation or any
     * other one gives null, so unlike handleRequests a missing op is not treated as Modify.
     */
    private String findProvisionTypeForAccount(AccountRequest acctReq) throws Exception {
        String acctProvisionType = null;
        ObjectOperation op = acctReq.getOp();

        if (op!=null){
            if(ObjectOperation.Modify.equals(op)){
                acctProvisionType ="Profiles";
            }else if( ObjectOperation.Unlock.equals(op) || ObjectOperation.Delete.equals(op)){
                acctProvisionType ="UnlockOrDelete";
            }
        }
        return acctProvisionType;
    }


    /**
     * Reached from handleAccountRequests with Unlock or Delete only, so Delete goes to
     * deleteEntity with type User, which wipes and deletes the device, and Unlock clears the
     * device passcode; from that caller the Modify branch and the null-op default are not reached.
     */
    private void handleRequestsForEntityWipe(AbstractRequest objectReq, String objTtype) throws GeneralException {

        try {

            String appName = objectReq.getApplicationName();
            ObjectOperation op = objectReq.getOp();

            _app = BranoBexFactory.getCurrentContext().getObject(
                    Application.class, appName);
            if (_app != null && _app.getProxy() == null) {
                throw new ConnectorException("Provisioning operations are not supported for user");
            }
            boolean isUser = false;

            if (_app == null) {
                throw new GeneralException("Unable to find application named[" + appName + "]");
            }

            if (null == op) {
                op = ObjectOperation.Modify;
            }


            if (_app.getProxy() == null)
                isUser = true;

            switch (op) {
                case Delete:
                    deleteEntity(objectReq, isUser, objTtype);
                    break;
                case Unlock:
                    unlockEntity(objectReq, isUser);
                    break;
                case Modify:
                    modifyEntity(objectReq, isUser, objTtype);
                    if (isGroupReq(objectReq, objTtype)) {
                        changeGroup(objectReq, isUser);
                    }
                    break;
                default:
                    throw new Exception("Unsupported operation.");

            }

        } catch (Exception e) {
            // Same outcome rules as handleRequests: "202" anywhere in the exception text means
            // committed, anything else becomes an error result on the request.
            if (e.toString().contains("202")) {
                setStatusForAccountRequest(objectReq, ProvisioningResult.STATUS_COMMITTED, null, null);
            } else {
                if (log.isErrorEnabled()) {
                    log.error(e);
                }

                _result = new ProvisioningResult();
                shouldRetry(e, null, _result);
                _result.addError(e);
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning Result [ " + _result.toXml() + " ] ");
                }
                objectReq.setResult(_result);
            }
        }

    }

    /**
     * Treats every non-null attribute request on a Modify account request as a profile change for
     * the device named by the native identity, whatever the attribute's name. Each Add or Remove
     * gets its own result, so one failed profile does not stop the rest; attribute requests with
     * other operations get no result. Errors outside those per-profile calls, such as a null or
     * non-String value, fall to the outer catch and mark the whole account request.
     */
    private void handleRequestsForProfiles(AccountRequest acctReq, String objTtype) throws Exception {
        try {

            ObjectOperation acctOp = acctReq.getOp();
            List<AttributeRequest> attributeList = null;

            if (acctOp != null) {
                if (ObjectOperation.Modify.equals(acctOp)) {

                    attributeList = acctReq.getAttributeRequests();
                    if (attributeList != null) {
                        for (int i = 0; i < attributeList.size(); i++) {
                            if (attributeList.get(i) != null) {

                                AttributeRequest attrRqstObj = attributeList.get(i);
                                if (null != attrRqstObj) {

                                    String deviceId = acctReq.getNativeIdentity();
                                    String finalProfileId = null;

                                    // Values containing "Value" are trimmed to the text after the
                                    // first "=" minus its last character, e.g. "{Value=12}" splits
                                    // into "{Value" and "12}", giving "12"; other values are used
                                    // as they are. Both paths cast the value to String.
                                    if (attrRqstObj.getValue().toString().contains("Value")) {
                                        String profileId = "";
                                        profileId = (String) attrRqstObj.getValue();
                                        String[] arr = profileId.split("=");
                                        String str = arr[1];
                                        finalProfileId = str.substring(0, str.length() - 1);
                                    } else {
                                        finalProfileId = (String) attrRqstObj.getValue();
                                    }

                                    Operation attrOp = attrRqstObj.getOp();
                                    ProvisioningResult result;


                                    //add profile to device
                                    if (Operation.Add.equals(attrOp)) {

                                        try {
                                            // A success sets STATUS_COMMITTED on this attribute
                                            // request only; the account request itself gets no
                                            // result here.
                                            performProfileAddOrRemoveOperation(Operation.Add.toString(), finalProfileId, deviceId, attrRqstObj);
                                            result = new ProvisioningResult();
                                            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                            attrRqstObj.setResult(result);
                                        } catch (Exception e) {

                                            if (log.isErrorEnabled()) {
                                                log.error(e.getMessage(), e);
                                            }

                                            result = new ProvisioningResult();
                                            shouldRetry(e, null, result);
                                            String expStr = e.getMessage();
                                            // Errors become message keys from
                                            // getErrorMessageForProfileAddOrRemove; since any
                                            // non-null message maps to some key for ProfileAdd,
                                            // the raw exception is added only when the message
                                            // itself is null.
                                            String errorStr = getErrorMessageForProfileAddOrRemove(expStr, PROFILE_ADD);
                                            if (!Util.isNullOrEmpty(errorStr)) {
                                                result.addError(errorStr);
                                            } else {
                                                result.addError(e);
                                            }
                                            attrRqstObj.setResult(result);
                                            if (log.isDebugEnabled() && result != null) {
                                                log.debug("Attribute Result : " + result.toXml());
                                            }
                                        }

                                    }

                                    //remove profile From device
                                    else if (Operation.Remove.equals(attrOp)) {
                                        try {
                                            performProfileAddOrRemoveOperation(Operation.Remove.toString(), finalProfileId, deviceId, attrRqstObj);
                                            result = new ProvisioningResult();
                                            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                            attrRqstObj.setResult(result);
                                        } catch (Exception e) {


                                            if (log.isErrorEnabled()) {
                                                log.error(e.getMessage(), e);
                                            }

                                            result = new ProvisioningResult();
                                            shouldRetry(e, null, result);
                                            String expStr = e.getMessage();
                                            // Same mapping for removals, using the remove-specific
                                            // key for a 400 that does not mention enrollment.
                                            String errorStr = getErrorMessageForProfileAddOrRemove(expStr, PROFILE_REMOVE);

                                            if (!Util.isNullOrEmpty(errorStr)) {
                                                result.addError(errorStr);
                                            } else {
                                                result.addError(e);
                                            }

                                            attrRqstObj.setResult(result);
                                            if (log.isDebugEnabled() && result != null) {
                                                log.debug("Attribute Result : " + result.toXml());
                                            }

                                        }
                                    }

                                }
                            }

                        }


                    }

                }
            }
        } catch (Exception e) {

            if (log.isErrorEnabled()) {
                log.error(e.getMessage(), e);
            }

            ProvisioningResult result = new ProvisioningResult();
            shouldRetry(e, null, result);

            String expStr = e.getMessage();
            // The outer handler maps only 401, 403 and 404 prefixes to readable text through
            // errorHandler; other errors are added as the exception itself.
            String errorStr = errorHandler(expStr);

            if (!Util.isNullOrEmpty(errorStr)) {
                result.addError(errorStr);
            } else {
                result.addError(e);
            }
            acctReq.setResult(result);
            if (log.isDebugEnabled() && result != null) {
                log.debug("Account Result : " + result.toXml());
            }

        }
    }

    /**
     * Posts {"DeviceId": deviceId} to the profile's install or remove endpoint, e.g. profile "12"
     * with Add gives "/mdm/profiles/12/install". opName must be exactly Add or Remove; any other
     * text leaves the query null, getClient returns null and the post call throws
     * NullPointerException.
     */
    private void performProfileAddOrRemoveOperation(String opName, String profileId, String deviceId, AttributeRequest attrRqstObj) throws Exception {

        Map<String, String> load = new HashMap<String, String>();
        load.put("DeviceId", deviceId);

        String queryString = null;

        if (opName.equals("Add")) {
            queryString = new String("/mdm/profiles/" + profileId + "/install");
        } else if (opName.equals("Remove")) {
            queryString = new String("/mdm/profiles/" + profileId + "/remove");
        }

        RestClient clientObj = getClient(queryString);

        clientObj.post(load, _header);

    }


    /**
     * Chooses a message key from the leading HTTP status of the error text: 403, 401, 404 and 500
     * have fixed keys, and any other non-null text gets the general key. For 400, text mentioning
     * "not enrolled" gets the shared key and otherwise the add- or remove-specific one, e.g. "400
     * bad profile" with ProfileAdd gives the add key. A null message, or a 400 with an unknown
     * operation name, returns null.
     */
    private String getErrorMessageForProfileAddOrRemove(String errorMsg, String operationName) {
        String msg = null;
        if (errorMsg != null) {
            if (errorMsg.startsWith("403"))
                msg = "error_message_403_for_air_watch_profile_add_or_remove";
            else if (errorMsg.startsWith("401"))
                msg = "error_message_401_for_air_watch_profile_add_or_remove";

            else if (errorMsg.startsWith("404"))
                msg = "error_message_404_for_air_watch_profile_add_or_remove";

            else if (errorMsg.startsWith("400")) {

                if (operationName.equalsIgnoreCase(PROFILE_ADD)) {
                    if (errorMsg.contains("not enrolled")) {
                        msg = "error_message_400_for_air_watch_profile_add_or_remove";
                    } else {
                        msg = "error_message_400_for_air_watch_profile_add";
                    }

                } else if (operationName.equalsIgnoreCase(PROFILE_REMOVE)) {

                    if (errorMsg.contains("not enrolled")) {
                        msg = "error_message_400_for_air_watch_profile_add_or_remove";
                    } else {
                        msg = "error_message_400_for_air_watch_profile_remove";
                    }

                }


            } else if (errorMsg.startsWith("500")) {
                msg = "error_message_500_for_air_watch_profile_add_or_remove";
            } else {
                msg = "error_message_general_for_air_watch_profile_add_or_remove";
            }

        }

        return msg;

    }

    /**
     * True when any attribute request is named Group, ignoring case; the type argument plays no
     * part.
     */
    private boolean isGroupReq(AbstractRequest accountReq, String type) {
        List<AttributeRequest> attrRequestsn = accountReq.getAttributeRequests();
        for (AttributeRequest attrRequest : attrRequestsn) {
            if (attrRequest.getName().equalsIgnoreCase("Group")) {
                return true;
            }
        }
        return false;
    }

    //Provisioning plan to add  user groups, device modifications
    private void changeGroup(AbstractRequest accountReq, boolean isUser) throws ConnectorException {
        String queryString = null;
        Object response = null;
        Map map = accountReq.toMap();
        String Id = accountReq.getNativeIdentity();

        // The payload is every attribute as a string plus Id set to the native identity, which
        // replaces any attribute also named Id.
        Map<String, String> load = reqtoMap(accountReq, OBJECT_TYPE_USER);
        load.put("Id", Id);

        try {
            // handleRequests only calls this with isUser false, so the device path is the one
            // used.
            if (isUser) {
                queryString = new String("/system/users/" + Id + "/changelocationgroup");
            } else {
                queryString = new String("/mdm/device/" + Id);
            }
            RestClient client = getClient(queryString);
            response = client.post(load, _header);

        } catch (Exception e) {
            // _result here is the object modifyEntity has just attached to this request, so this
            // flips that request to FAILED before the wrapped exception reaches handleRequests,
            // which then replaces the result unless the text contains "202".
            _result.setStatus(ProvisioningResult.STATUS_FAILED);
            throw new ConnectorException(e);
        }
    }

    //Provisioning plan to modify a user group, device modifications
    private void modifyEntity(AbstractRequest request, boolean isUser, String type) throws Exception {
        String queryString = null;
        Object response = null;
        String Id = request.getNativeIdentity();
        Map<String, String> load = reqtoMap(request, type);

        // Group requests post to the group update path; any other type is accepted only for users,
        // so a device modify is rejected with an exception. The response is ignored and the
        // request is marked committed once the post returns.
        if (type.equalsIgnoreCase(OBJECT_TYPE_GROUP)) {
            queryString = new String("/system/groups/" + Id + "/update");
        } else {
            if (!isUser)
                throw new Exception("Modify device not supported.");
            queryString = new String("/system/users/" + Id + "/update");
        }

        if (log.isDebugEnabled()) log.debug("Operation modify : ");

        RestClient client = getClient(queryString);
        response = client.post(load, _header);
        setStatusForAccountRequest(request, ProvisioningResult.STATUS_COMMITTED, null, null);


    }

    /**
     * Get the schemas managed by this connector.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        // No default schemas are offered; the device and profile schemas are attached to the child
        // application by createChildApplication.
        return null;
    }

    //This function gets the object based on id
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        ResourceObject obj = null;

        Application target = getTargetApplication();
        String type = null;

        // The type depends on whether this connector has a target application: accounts map to
        // user without one and device with one, groups to role or profile. Any other objectType
        // leaves type null, and the lookup then fails with NullPointerException, which is rethrown
        // as ConnectorException.
        if (objectType.equalsIgnoreCase("account") && target == null) {
            type = "user";
        } else if (objectType.equalsIgnoreCase("account") && target != null) {
            type = "device";
        } else if (objectType.equalsIgnoreCase("group") && target == null) {
            type = "role";
        } else if (objectType.equalsIgnoreCase("group") && target != null) {
            type = "profile";
        }

        try {
            obj = getAirwatchObject(type, identity);
        } catch (Exception e) {
            // Only the two not-found texts become ObjectNotFoundException. Any other failure, or
            // one with an empty message, is rethrown as ConnectorException.
            String errMsg = e.getMessage();
            if (!Util.isNullOrEmpty(errMsg)) {
                if (errMsg.contains("Device not found for this request") || errMsg.contains("User not found or does not have access to retrieve the details")) {
                    throw new ObjectNotFoundException(errMsg);
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("Unable to fetch the object from Airwatch server");
                    }
                }
            }
            throw new ConnectorException(e);
        }
        return obj;
    }

    //This function is just a wrapper function for getting the Airwatch object that calls the resp. getUser and getDevice functions

    private ResourceObject getAirwatchObject(String _objectType, String _Id) throws Exception {
        ResourceObject resObj = null;

        if (_objectType.equalsIgnoreCase("user")) {

            resObj = getUserWithResourceObject(_Id);

        } else if (_objectType.equalsIgnoreCase("device")) {

            resObj = getDeviceWithResourceObject(_Id);

        } else if (_objectType.equalsIgnoreCase("role")) {

            // Both group kinds throw, and these messages match neither not-found text, so
            // getObject for groups always ends in ConnectorException.
            throw new Exception("getObject for role is not supported.");

        } else if (_objectType.equalsIgnoreCase("profile")) {
            throw new Exception("getObject for profile is not supported.");

        } else {

            throw new Exception("Object type not found.");
        }
        return resObj;

    }

    //Returns user's resource object
    private ResourceObject getUserWithResourceObject(String id) throws Exception {

        ResourceObject resObj = null;

        Object response = null;

        String queryString = null;

        // A single GET on the user's path; a non-Map reply is logged and then fails at the cast
        // with ClassCastException. The map goes through a new AWUserIterator's record builder with
        // type account, so single lookups get the same Id unwrapping and disabled marking as
        // aggregation.
        queryString = new String("/system/users/" + id);

        try {
            RestClient _client = getClient(queryString);
            response = _client.get(_header);

            if (response == null) {
                if (log.isWarnEnabled()) {
                    log.warn("No Users found: ");
                }
            } else if (!(response instanceof Map)) {
                if (log.isErrorEnabled()) {
                    log.error("Invalid getUser response: " + response);
                }
            }

            if (response != null) {

                Map map = (Map) response;
                resObj = new AWUserIterator().getResourceObject("account", map);

            }

        } catch (Exception e) {

            throw e;
        }

        return resObj;


    }

    //Returns device's ResourceObject
    private ResourceObject getDeviceWithResourceObject(String id) throws Exception {
        ResourceObject resObj = null;

        Object response = null;

        String queryString = null;

        // Same flow as the user lookup; a record carrying Platform is built as a device, with the
        // device schema and the profile and app lookups as enabled.
        queryString = new String("/mdm/devices/" + id);

        try {
            RestClient _client = getClient(queryString);
            response = _client.get(_header);

            if (response == null) {
                if (log.isWarnEnabled()) {
                    log.warn("No Users found: ");
                }
            } else if (!(response instanceof Map)) {
                if (log.isErrorEnabled()) {
                    log.error("Invalid getUser response: " + response);
                }
            }

            if (response != null) {
                Map map = (Map) response;
                resObj = new AWUserIterator().getResourceObject("account", map);
            }


        } catch (Exception e) {
            throw e;
        }

        return resObj;
    }


    /**
     * Implementation of method that returns an Iterator over the connections objects of a particular object type.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,Map<String, Object> options) throws ConnectorException {
        // With a target application this runs as the child device application and caches the
        // aggregation toggles; without one it first loads or creates the child application, whose
        // return value is discarded here.
        Application target = getTargetApplication();
        if (target != null) {
            Schema schema = target.getSchema(objectType);
            initParameters();
        } else {
            Schema schema = getSchema(objectType);
            this.createChildApplication(getApplication().getName());

        }
        if (filter != null) {
            if (log.isWarnEnabled()) {
                log.warn("Ignoring iterateObjects filter");
            }
        }

        // Object types are compared exactly: "account" gives the paging iterator, which reads
        // devices or users depending on the target, and "group" gives the profile iterator.
        if (objectType.equals("account")) {
            return new AWUserIterator();
        } else if (objectType.equals("group")) {
             return new AWGroupIterator();
        } else {
            throw new ConnectorException("This Type Of aggregation is not supported");
        }

    }


    /**
     * Build the connectors-local identity ResourceObject for an account.
     * This consists of the type of object plus the map of attributes.
     */
    public ResourceObject buildResourceObjectFromMap(String objectType, Map src) {
        // Uses the target application's schema, so a call without a target application throws
        // NullPointerException.
        Schema schema = getTargetApplication().getSchema(objectType);
        return super.buildResourceObjectFromMap(schema, src);
    }

    /**
     * Reached from AWGroupIterator; a null type or map yields an empty ResourceObject instead of a
     * built one.
     */
    private ResourceObject getResourceObject(String objectType, Map src) throws ConnectorException {

        ResourceObject ro = new ResourceObject();

        if (objectType != null && src != null) {
            ro = buildResourceObjectFromMap(objectType, src);

        }
        return ro;
    }


    //Group Iterator for Airwatch connector
    private class AWGroupIterator implements CloseableIterator<ResourceObject> {

        ResourceObject _next;
        String _objType;
        /**
         * Null until the first advance and never reset, so the profile list is fetched only once
         * per iterator.
         */
        Iterator _groupIt = null;

        AWGroupIterator() {
            _objType = RESOURCE_GROUP;

        }

        @Override
        public boolean hasNext() {
            if (_next == null) {
                _next = advance();
            }
            return _next != null;

        }

        @Override
        public ResourceObject next() {
            ResourceObject obj = _next;
            if (obj == null) {
                obj = advance();
            }
            _next = null;
            return obj;
        }

        @Override
        public void close() {
        }

        public ResourceObject advance() {
            ResourceObject resourceObj = null;
            Object response = null;

            try {

                if(_groupIt == null) {
                String queryString = new String("/mdm/profiles/search");
                RestClient client = getClient(queryString);
                response = client.get(_header);

                // A null or non-Map reply throws here; the outer catch turns it, like any failure,
                // into a RuntimeException.
                if (response == null) {

                    if (log.isErrorEnabled()) {
                        log.error("No Profile found For Airwatch Device");
                    }
                    throw new ConnectorException("No Profile Found For Airwatch Device");
                } else if (!(response instanceof Map)) {
                    if (log.isErrorEnabled()) {
                        log.error("Invalid response From Airwatch While Performing Airwatch Profile Group Aggregation");

                    }
                    throw new ConnectorException("Invalid response From Airwatch While Performing Airwatch Profile Group Aggregation");

                }

                Map profilesMap = (Map) response;
                List profileList = null;

                if (profilesMap != null) {
                    // A List under Profiles is used as is, a single object is wrapped in a
                    // one-element list, and a missing key gives an empty iterator.
                    Object oProfileList = profilesMap.get(ATTR_PROFILES);
                    if (oProfileList != null){
                    if (oProfileList instanceof List) {

                        profileList = (List) oProfileList;

                    } else {

                        profileList = new ArrayList();
                        profileList.add(oProfileList);

                    }
                }
                    if (!Util.isEmpty(profileList))
                        _groupIt = profileList.iterator();
                    else
                        _groupIt = new ArrayList().iterator();
                }
                }
                try {
                    // Loops past entries that Util.isEmpty rejects until it builds one object;
                    // when the list runs out resourceObj stays null, which hasNext reads as the
                    // end.
                    while (resourceObj == null && _groupIt.hasNext()) {

                        Map profileObj = (Map) _groupIt.next();

                        if (!Util.isEmpty(profileObj)) {
                            resourceObj = AirwatchConnector.this.getResourceObject(_objType, profileObj);

                        }
                    }

                } catch (Exception e) {

                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                    throw e;
                }

            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.getMessage(), e);
                }
                // Iterator methods cannot throw checked exceptions, so every failure is rethrown
                // unchecked with a localized message and the cause attached.
                throw new RuntimeException(new Message("airwatch_profile_group_aggregation_exception_message").getLocalizedMessage(), e);
            }
            return resourceObj;
        }

    }




    /*********************************************
     * Caches the device app and device profile aggregation
     * options of the target application.
     *********************************************
     */

   Map<String, Object> _initParamMap = new HashMap<String, Object>();

    /**
     * Caches the target application's two aggregation toggles; iterateObjects calls this only when
     * a target exists, which it needs.
     */
    public void initParameters() {
        _initParamMap.put(AGGREGATE_DEVICE_APP, getTargetApplication().getAttributeValue(AGGREGATE_DEVICE_APP));
        _initParamMap.put(AGGREGATE_DEVICE_PROFILE, getTargetApplication().getAttributeValue(AGGREGATE_DEVICE_PROFILE));
    }

    /**
     * Returns a cached init parameter, falling back on the application attribute.
     */

    public String getInitParameter(String initParameter) {

        // Returns the cached value, or when that is null or empty the connector application's own
        // attribute; the casts mean only String values can be read back, and anything else throws
        // ClassCastException.
        String paramValue = null;
        //get from context if exists

        if (_initParamMap != null) {
            paramValue = (String) _initParamMap.get(initParameter);
            //fall back on the application values
            if (Util.isNullOrEmpty(paramValue)) {

                paramValue = (String) getApplication().getAttributeValue(initParameter);
                _initParamMap.put(initParameter, getApplication().getAttributeValue(paramValue));

            }

        }
        return paramValue;
    }


    /**
     * Builds a new device account schema on each call: one string attribute per flds entry, Id as
     * identity, DeviceFriendlyName for display and Profiles as the group attribute pointing at the
     * group schema type.
     */
    public Schema getDeviceSchema() {
        Schema schema = new Schema("account", "account");
        List defs = new ArrayList();

        for (int i = 0; i < flds.length; i++) {
            AttributeDefinition def = new AttributeDefinition();
            def.setName(flds[i]);
            def.setInternalName(flds[i]);
            if (flds[i].equalsIgnoreCase(ATTR_PROFILES)) {
                def.setEntitlement(true);
                def.setMulti(true);
                def.setManaged(true);
            }

            if (flds[i].equalsIgnoreCase(ATTR_APPS)) {
                def.setMulti(true);
            }


            def.setType("string");
            defs.add(def);
        }
        schema.setAttributes(defs);
        schema.setIdentityAttribute(ATTR_ID);
        schema.setDisplayAttribute(DEVICEFRIENDLYNAME);
        schema.setGroupAttribute(ATTR_PROFILES, RESOURCE_GROUP);
        return schema;
    }
    /**
     * Looks the application up by name first and then by proxiedName; several proxiedName matches
     * throw GeneralException, and no match returns null.
     */
    private Application getProxiedAppFromIIQ(String name, BranoBexContext _context) throws GeneralException{
        Application other;

        other = (Application) _context.getObjectByName(Application.class, name);

        if (other == null) {
            QueryOptions ops = new QueryOptions();
            ops.add(Filter.eq("proxiedName", name));

            List<Application> apps = _context.getObjects(Application.class, ops);
            if (apps != null && apps.size() > 0) {
                if (apps.size() > 1) {
                    throw new GeneralException("Ambiguous proxied application: " + name);
                }
                else
                    other = apps.get(0);
            }
        }

        return other;
    }

    /**
     * Group schema named after Profiles with the two attributes from the parallel name arrays; Id
     * is the identity and ProfileName the display attribute.
     */
    public Schema getProfileSchema() {

       Schema schema = new Schema(RESOURCE_GROUP, ATTR_PROFILES);
        List attrList = new ArrayList();

        for (int i = 0; i < profileSchemaFldsNames.length; i++) {

            AttributeDefinition attrDefObj = new AttributeDefinition();
            attrDefObj.setName(profileSchemaFldsNames[i]);

            attrDefObj.setInternalName(profileSchemaFldsInternalNames[i]);
            attrDefObj.setType("string");
            attrList.add(attrDefObj);
        }

        schema.setAttributes(attrList);

        schema.setIdentityAttribute(PROFILE_SCHEMA_IDENTITY_ATTR);

        schema.setDisplayAttribute(PROFILE_SCHEMA_DISPLAY_ATTR);

        return schema;
    }


    //Creates the Airwatch Layer 2 application
    public Application createChildApplication(String mainAppName) throws ConnectorException {
        Application app = null;
        // The child name is the main name plus " - Devices", e.g. "Main" gives "Main - Devices";
        // AWUserIterator.advance builds the same text.
        String deviceApp = mainAppName + " - " + "Devices";
        try {
            BranoBexContext _context = BranoBexFactory.getCurrentContext();
            // Lookup order: the in-memory cache, then the stored application by name or
            // proxiedName, and only then a new one.
            app = _appCache;
            if (app == null) {
                app = getProxiedAppFromIIQ(deviceApp, _context) ;
            }

            if (app == null) {
                // The class-level lock serializes building and saving the child across all
                // connector instances.
                synchronized (AirwatchConnector.class) {
                    Application proxy = getApplication();
                    app = new Application();
                    app.setName(deviceApp);
                    app.setProxiedName(deviceApp);
                    app.setType(proxy.getType());
                    app.setOwner(getApplication().getOwner());
                    // The proxy link is what handleRequests checks for, so provisioning is
                    // accepted only on this child application.
                    app.setProxy(proxy);

                    app.addSchema(getDeviceSchema());
                    app.addSchema(getProfileSchema());

                    app.addFeature(Application.Feature.PROVISIONING);
                    app.addFeature(Application.Feature.ENABLE);
                    app.addFeature(Application.Feature.UNLOCK);

                    // The delete-device template supplies the Wipe and SecurityPIN fields that
                    // checkDeleteDeviceRequest reads.
                    List<Template> deviceTemplates = buildStubTemplatesForDeleteDevice(app, getDeviceSchema().getObjectType());

                    app.setOldTemplates(deviceTemplates);
                    _appCache = app;
                    _context.saveObject(app);
                }
            }
        } catch (Exception e) {
            // Any exception ends the method with whatever app holds at that point, which may be
            // null, the looked-up application or the new, unsaved one; nothing is rethrown.
            return app;

        }
        return app;
    }

    //Builds the delete-device provisioning template with the wipe choice and the security PIN field
    public List<Template> buildStubTemplatesForDeleteDevice(Application app, String schemaType) {
        List<Template> templates = new ArrayList<Template>();
        Template template = new Template();

        // For any other schema type the list still holds one template with nothing set on it. For
        // account, the form offers the two wipe choices with enterprise wipe as default, plus a
        // secret SecurityPIN field, both marked for review.
        if ("account".equals(schemaType)) {
            template.setName(new Message("con_prov_policy_air_account").getLocalizedMessage());
            template.setUsage(Template.Usage.Delete);

            List<Field> fields = new ArrayList<Field>();
            Field wipeField = createField("Wipe", new Message("con_prov_policy_air_wipe").getLocalizedMessage(), Field.TYPE_STRING, "Enterprise Wipe Only", true);
            List<Object> allowedValues = new ArrayList<Object>();
            allowedValues.add("Enterprise Wipe Only");
            allowedValues.add(ENTIRE_DEVICE_WIPE);
            wipeField.setAllowedValues(allowedValues);
            fields.add(wipeField);
            Field securityPinField = createField(DEVICE_SECURITY_PIN, DEVICE_SECURITY_PIN, Field.TYPE_SECRET, null, true);
            fields.add(securityPinField);

            if (Util.size(fields) > 0) {
                template.setFields(fields);
                template.setSchemaObjectType("account");
            }
        }
        templates.add(template);

        return templates;
    }


    private Field createField(String _attrName, String _setPrompt, String _attrType, String _defaultVal, boolean _reviewRequired) {
        Field field = new Field();

        field.setName(_attrName);
        field.setPrompt(_setPrompt);
        field.setType(_attrType);
        field.setDefaultValue(_defaultVal);
        field.setReviewRequired(_reviewRequired);

        return field;
    }


    //Tests connection to Airwatch using basic integration test button.
    @Override
    public void testConfiguration() throws ConnectorException {
        // Success means the device search GET returned without throwing; a null reply passes too.
        String _query = new String("/mdm/devices/search");
        try {
            RestClient client = getClient(_query);
            Object response = client.get(_header);
            if (response != null) {
                log.debug("Connection Successful");
            }
        } catch (Exception e) {
            // The message is picked in order: errorHandler for 401, 403 or 404 prefixes, then
            // names found in the lowercased exception text, e.g. "java.net.UnknownHostException:
            // h" yields the unknown-host message and "java.net.ConnectException" the unreachable
            // one; anything else reports that lowercased text.
            String msg = errorHandler(e.getMessage());
            if (msg == null) {
                String exptString = e.toString().toLowerCase();
                if (Util.isNotNullOrEmpty(exptString)) {
                    // on timeout or communication failure pass the exception message through unchanged
                    if (exptString.contains("TimeoutException".toLowerCase()) || exptString.contains("javax.naming.CommunicationException".toLowerCase()))
                        msg = e.getMessage();
                    else if (exptString.contains("connectexception".toLowerCase())) {
                        msg = new Message("error_message_server_unreachable_for_air_watch").toString();
                    } else if (exptString.contains("java.net.socketexception".toLowerCase()) || exptString.contains("java.net.unknownhostexception".toLowerCase())) {
                        msg = new Message("error_message_unknownhost_for_air_watch").toString();
                    } else {
                        msg = exptString;
                        if (log.isErrorEnabled()) {
                            log.error("Connection failed " + e.getMessage());
                        }
                    }

                }
            }
            if (log.isErrorEnabled())
                log.error("Connection failed " + msg);
            throw new ConnectorException(msg);
        }

    }

    //Method to handle the errors returned from the airwatch server
    private String errorHandler(String errorMsg) {
        String msg = null;
        // Matches only on the leading status code, e.g. "404 Not Found" gives "The requested
        // resource not found"; null or any other text returns null.
        if (errorMsg != null) {
            if (errorMsg.startsWith("403")) {
                msg = "User is not Authorized";
            } else if (errorMsg.startsWith("401")) {
                msg = "Authentication credentials are missing or wrong";
            } else if (errorMsg.startsWith("404")) {
                msg = "The requested resource not found";
            }
        }

        return msg;
    }

    /**
     * Paging base for account aggregation: hasNext asks the subclass's advance for a page whenever
     * the shared page iterator is used up, takes the next non-null object and removes it from
     * _objects, and next only returns what hasNext stored. Callers must alternate hasNext and
     * next, since each hasNext call reads a new element and a repeated call drops the previous
     * one.
     */
    private abstract class AwatchIterator implements CloseableIterator<ResourceObject> {

        List _master;
        List _devicesList;
        /**
         * Index into the current page's record list _master, reset by advance at the start of each
         * page.
         */
        int _psn = 0;
        /**
         * Zero-based page number sent with each search request; advance increments it after every
         * non-null reply.
         */
        public int page = 0;
        ResourceObject obj = null;
        boolean hasNext = false;
        boolean _first = true;
        Map<String, String> usercorr = new HashMap<String, String>();


        ResourceObject _next;
        String _objType;

        public abstract Map<String, ResourceObject> advance();

        @Override
        public boolean hasNext() {

            try {

                // A new page is fetched on the first call and whenever the current one is
                // exhausted; an empty page makes hasNext false and ends the iteration.
                if (_first || !_iteratorObject.hasNext()) {
                    _first = false;
                    log.debug("Fetching next page");
                    _iteratorObject = iterateNextPage();
                    hasNext = _iteratorObject.hasNext();
                }

                while (hasNext) {

                    obj = _iteratorObject.next();
                    // Each element is removed from _objects as it is read, so the next page's
                    // iterator over the same map holds only records that have not been returned
                    // yet.
                    remove();
                    if (obj != null) {
                        // We found the next non-null object, so break and use it.
                        break;
                    } else
                        // The retrieved object was null, so continue looking.
                        hasNext = _iteratorObject.hasNext();

                }

            } catch (Exception e) {
                // Any failure closes the page iterator and surfaces as a RuntimeException; the
                // finally block also closes when no element was found.
                close();
                log.error("Exception occurred in hasNext.  ", e);
                throw new RuntimeException("Failed to Aggregate " + e.getMessage());
            } finally {
                // If we weren't able to attach the next element, the iteration must
                // be complete. Close the iterator to cleanup.
                if (!hasNext) {
                    log.debug("Closing _iteratorObj");
                    close();
                }
            }
            return hasNext;

        }

        /**
         * Removes through the shared values iterator, which deletes the entry from _objects
         * itself.
         */
        public void remove() {
            log.debug("removing current");
            _iteratorObject.remove();
        }

        @Override
        public ResourceObject next() {
            // Returns the object hasNext found without moving on, so two next calls in a row
            // return the same object.
            return obj;
        }


        public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {

            log.debug("Inside IterateNextPage");
            try {
                // Each page replaces the shared iterator with a fresh one over the values of
                // _objects as advance leaves it.
                _iteratorObject = advance().values().iterator();


            } catch (Exception e) {
                log.error("Exception occurred.  ", e);
                throw new ConnectorException(e.getMessage());
            }
            return _iteratorObject;

        }


        @Override
        public void close() {
            // Only drops the shared iterator; _objects and the page counter are left as they are.
            if (_iteratorObject != null)

                _iteratorObject = null;
        }

    }



    /**
     * Fetches one page of devices when a target application is set, or of users otherwise, and
     * turns each record into a ResourceObject in _objects keyed by its Id.
     */
    private class AWUserIterator extends AwatchIterator {
        StringBuffer appName;

        AWUserIterator() {

            _objType = "account";

        }


        @Override
        public Map<String, ResourceObject> advance() {
            _psn = 0;
            ResourceObject obj = null;
            Application targetAppp = getTargetApplication();
            Application mainApp = getApplication();
            // With the default size, the first device page request is
            // "/mdm/devices/search?page=0&pagesize=100".
            String pageSize = (String) getAttribute(Page_Size);

            if (Util.isNullOrEmpty(pageSize))
                pageSize = "100";

            Object response = null;
            try {

                String queryString = null;
                String acntString = null;
                appName = new StringBuffer(mainApp.getName());
                appName.append(" - Devices");

                // The response key that holds the page's records follows the same choice:
                // "Devices" or "Users".
                if (targetAppp != null) {

                    queryString = new String("/mdm/devices/search?page=" + page + "&pagesize=" + pageSize);
                    acntString = "Devices";


                } else {

                    queryString = new String("/system/users/search?page=" + page + "&pagesize=" + pageSize);
                    acntString = "Users";

                }

                log.debug("queryString : " + queryString);

                RestClient client = getClient(queryString);

                response = client.get(_header);

                // A null reply leaves _master null and page unchanged, so nothing is added and
                // iteration ends once hasNext sees the empty map.
                if (response == null) {
                    _master = null;

                    if (log.isWarnEnabled()) {
                        log.warn("No Users found: ");

                    }
                } else if (!(response instanceof Map)) {
                    if (log.isErrorEnabled()) {
                        log.error("Invalid getUser response: " + response);
                    }

                }


                if (null != response) {

                    log.debug("Response:" + response);

                    Map user = (Map) response;
                    // The page counter moves on before the records are read; a non-List value
                    // under the key, including a missing one, is wrapped into a one-element list.
                    page += 1;
                    Object o = user.get(acntString);
                    if (o instanceof List) {
                        _master = (List) o;


                    } else {
                        _master = new ArrayList();
                        _master.add(o);


                    }
                    log.debug("Master : " + _master);
                }


                try {
                    // The loop walks the whole page, since obj is reset after each record and only
                    // the end of _master breaks it.
                    while ((obj == null)) {

                        if (_master != null && _psn < _master.size()) {
                            log.debug("PSN :" + _psn);


                            Map account = (Map) _master.get(_psn);


                            // The key is read before getResourceObject replaces the Id entry with
                            // its inner Value, so it is the string form of the original Id object;
                            // a repeated key overwrites the earlier object.
                            __mplexId = Util.getString(account, "Id");

                            log.debug("Mplex : " + __mplexId);

                            _psn++;

                            obj = getResourceObject(_objType, account);

                            _objects.put(__mplexId, obj);

                            // keep going through the rest of the page
                            obj = null;

                        } else
                            break;
                    }

                } catch (Exception e) {

                    // Page state is reset before the error moves on to the outer handlers, which
                    // rethrow it as a RuntimeException.
                    log.error(e);
                    _master = null;
                    _psn = 0;
                    throw e;

                }
            } catch (RestClient.ConnectionProblemException cpe) {

                // A status other than 500 ends aggregation with a RuntimeException. A 500 is only
                // logged; advance then returns _objects, already drained by hasNext, so
                // aggregation stops as if no records remained.
                if (cpe.getStatus() != 500) {

                    log.error(cpe);
                    throw new RuntimeException("There was a problem connecting to Airwatch while requesting id "
                            + " Status " + cpe.getStatus() + ".  error: " + cpe.getError(), cpe);


                } else {

                    log.warn("Received response status 500 on Airwatch request for an id.  Could not get account.  Attempting to continue.");


                }

            } catch (Exception e) {

                log.error(e);
                throw new RuntimeException("There were problems getting a response from Airwatch while requestin users.", e);

            }

            return _objects;

        }


        /**
         * One GET of the device search path without paging parameters; returns the Devices value
         * as a list, wrapping a single value, or null when there is no reply.
         */
        private List getDevices() throws Exception {

            List devices = null;

            String queryString = new String("/mdm/devices/search");
            RestClient client = getClient(queryString);
            Object response = client.get(_header);

            if (response == null) {
                if (log.isWarnEnabled()) {
                    log.warn("No more devices");

                }

            } else if (!(response instanceof Map)) {
                if (log.isErrorEnabled()) {
                    log.error("Invalid getUser response: " + response);
                }
            }

            if (null != response) {
                Map d = (Map) response;
                Object o = d.get("Devices");

                if (o instanceof List) {

                    devices = (List) o;

                } else {

                    devices = new ArrayList();
                    devices.add(o);

                }

            }

            return devices;
        }

        /**
         * Replaces a nested field with one of its entries under a new name, e.g. fldName "Model",
         * subField "Name" and newField "ModelName" turn {"Model":{"Name":"X"}} into
         * {"ModelName":"X"}; a missing fldName throws NullPointerException.
         */
        void adjustMap(Map src, String fldName, String subField, String newField) {

            Map fld = (Map) src.get(fldName);

            src.put(newField, fld.get(subField));

            src.remove(fldName);
        }

        /**
         * Changes src in place. A record without Platform is a user: its schema is the main
         * application's account schema and its UserName and Id go into usercorr. Any other record
         * is a device: three id keys are dropped, the device schema is built, and
         * getDeviceEntitlement fetches profiles and apps, costing up to two extra GETs per device.
         * Any failure, such as a missing Id, becomes a ConnectorException carrying only the
         * message.
         */
        private ResourceObject getResourceObject(String objectType, Map src) throws ConnectorException {
            ResourceObject obj = null;

            Schema schema = null;

            String os = Util.getString(src, "Platform");

            try {
                // Id arrives as a nested map and its Value entry replaces it, e.g.
                // {"Id":{"Value":42}} becomes {"Id":42}.
                Map id = (Map) src.get("Id");
                src.remove("Id");
                src.put("Id", id.get("Value"));

                if (os == null) {
                    os = RESOURCE_USER;
                    usercorr.put(src.get("UserName").toString(), id.get("Value").toString());

                } else {
                    src.remove("LocationGroupId");
                    src.remove("ModelId");
                    src.remove("PlatformId");
                }

                Application resApp = getApplication();
                Application targetApp = resApp.getProxy();

                if (!os.equalsIgnoreCase(RESOURCE_USER)) {

                    schema = getDeviceSchema();

                    getDeviceEntitlement(src);

                } else {
                    schema = resApp.getAccountSchema();
                }


                // Inside this class, the call with a Schema resolves to the overload taking a
                // Schema, which the outer class inherits, not to the outer method that takes an
                // object type name.
                obj = buildResourceObjectFromMap(schema, src);

            } catch (Exception e) {

                throw new ConnectorException(e.getMessage());
            }
            //mark inactive users and unenrolled devices as disabled

            if (objectType.equals("account")) {
                // Exact, case-sensitive text decides disabling: a user whose Status is "false" or
                // a device whose EnrollmentStatus is "Unenrolled" gets IIQDisabled set to "true";
                // others get no such entry.
                if (os.equalsIgnoreCase(RESOURCE_USER)) {
                    // for user object disabled check
                    if (src != null && src.get(ATTR_DISABLED) != null && ("false".compareTo(src.get(ATTR_DISABLED).toString()) == 0)) {

                        obj.put("IIQDisabled", "true");

                    }

                } else {
                    // for device disable check
                    if (src != null && src.get(ENROLLSTATUS) != null && ("Unenrolled".compareTo(src.get(ENROLLSTATUS).toString()) == 0)) {
                        obj.put("IIQDisabled", "true");
                    }
                }


            }

            return obj;
        }

        /**
         * Each lookup runs unless its toggle holds text other than "true", so an absent toggle
         * means fetch while "false" or "TRUE" means skip. Results are written into src itself.
         */
        void getDeviceEntitlement(Map src) throws Exception {

            if (getInitParameter(AGGREGATE_DEVICE_PROFILE) == null ||
                    getInitParameter(AGGREGATE_DEVICE_PROFILE).equals("true")) {
                src = addAttribute(src, ATTR_PROFILES, (getDeviceProfile(src.get("Id").toString())));
            }

            if (getInitParameter(AGGREGATE_DEVICE_APP) == null ||
                    getInitParameter(AGGREGATE_DEVICE_APP).equals("true")) {
                src = addAttribute(src, ATTR_APPS, (getDeviceApp(src.get("Id").toString())));
            }
        }

        /**
         * Stores the value only under Applications or Profiles, ignoring the case of the name; the
         * casts are unchecked, so no element type is verified.
         */
        private Map addAttribute(Map _map, String _name, Object _value) throws Exception {
            if (_name.equalsIgnoreCase(ATTR_APPS)) {
                _map.put(_name, (List<String>) _value);

            } else if (_name.equalsIgnoreCase(ATTR_PROFILES)) {

                _map.put(_name, (List<String>) _value);

            }

            return _map;
        }

        /**
         * GETs "/mdm/devices/{id}/apps" and collects the ApplicationName of each DeviceApps entry;
         * a single entry object is wrapped in a list and entries without a name are skipped.
         */
        private List<String> getDeviceApp(String _deviceId) throws Exception {

            StringBuffer _deviceAppUrl = new StringBuffer("/mdm/devices/");
            RestClient client = null;
            Object response = null;
            Application mainApp = getApplication();
            List<String> _deviceAppNameList = new ArrayList<String>();

            _deviceAppUrl.append(_deviceId);
            _deviceAppUrl.append("/apps");
            client = getClient(_deviceAppUrl.toString());
            response = client.get(_header);

            if (null != response) {
                Map _mapOfApp = (Map) response;
                Object _objectOfApp = _mapOfApp.get("DeviceApps");
                List _appList = null;

                if (_objectOfApp instanceof List) {
                    _appList = (List) _objectOfApp;

                } else {

                    _appList = new ArrayList();
                    _appList.add(_objectOfApp);

                }
                Iterator<Map> _deviceAppIterator = _appList.iterator();

                while (_deviceAppIterator.hasNext()) {

                    Map _app = _deviceAppIterator.next();
                    if (null != _app.get(ATTR_APPNAME))
                        _deviceAppNameList.add(_app.get(ATTR_APPNAME).toString());

                }


            }

            return _deviceAppNameList;
        }


        /**
         * GETs "/mdm/devices/{id}/profiles" and collects profile ids from the DeviceProfiles
         * entries that have an Id.
         */
        private List<String> getDeviceProfile(String _deviceId) throws Exception {

            StringBuffer _deviceProfileUrl = new StringBuffer("/mdm/devices/");
            RestClient client = null;
            Object response = null;
            Application mainApp = getApplication();
            List<String> _deviceProfileNameList = new ArrayList<String>();

            _deviceProfileUrl.append(_deviceId);
            _deviceProfileUrl.append("/profiles");
            client = getClient(_deviceProfileUrl.toString());
            response = client.get(_header);

            if (null != response) {
                Map _mapOfProfile = (Map) response;
                Object _objectOfProfile = _mapOfProfile.get("DeviceProfiles");
                List _profileList = null;

                if (_objectOfProfile instanceof List) {
                    _profileList = (List) _objectOfProfile;

                } else {

                    _profileList = new ArrayList();
                    _profileList.add(_objectOfProfile);

                }
                Iterator<Map> _deviceAppIterator = _profileList.iterator();

                while (_deviceAppIterator.hasNext()) {

                    Map _profile = _deviceAppIterator.next();

                    if (_profile.get(ATTR_ID) != null) {

                        String result = null;
                        String str = null;
                        // The Id text is trimmed the same way as incoming profile values:
                        // "{Value=12}" gives "12". An Id without "=" throws
                        // ArrayIndexOutOfBoundsException, which the record builder turns into
                        // ConnectorException.
                        String[] strArr = _profile.get(ATTR_ID).toString().split("=");
                        result = strArr[1];
                        str = result;
                        result = str.substring(0, str.length() - 1);

                        _deviceProfileNameList.add(result);
                    }

                }


            }

            return _deviceProfileNameList;
        }
    }


    /**
     * Creates a new result, stores it in the shared _result and attaches it to the request; a null
     * status, request id or error is simply not set. A failure to render the debug log is only
     * logged.
     */
    private void setStatusForAccountRequest(AbstractRequest accountReq, String status, String requestId, String error) {
        _result = new ProvisioningResult();
        if (status != null) {
            _result.setStatus(status);
        }
        if (error != null) {
            _result.addError(error);
        }
        if (requestId != null) {
            _result.setRequestID(requestId);
        }

        if (log.isDebugEnabled()) {
            try {
                log.debug("Provisioning Result [ " + _result.toXml() + " ] ");
            } catch (GeneralException e) {
                if (log.isErrorEnabled()) {
                    log.error("Unable to log Provisioning Result ", e);
                }
            }
        }
        accountReq.setResult(_result);
    }

    /**
     * Posts the request's attributes to a group or user creation path; device creation is rejected
     * with UnsupportedOperationException, and the request is marked committed once the post
     * returns.
     */
    private void create(AbstractRequest request, boolean isUser, String type) throws Exception {
        String queryString = null;
        Object response = null;
        Object body = null;
        String Id = request.getNativeIdentity();

        Map<String, String> load = reqtoMap(request, type);

        if (type.equalsIgnoreCase(OBJECT_TYPE_GROUP)) {
            queryString = new String("/system/groups" + Id + "/creategroup");
        } else {
            if (!isUser)
                throw new UnsupportedOperationException("Create device not supported.");
            queryString = new String("/system/users/adduser");
        }

        if (log.isDebugEnabled()) log.debug("Operation create : ");

        RestClient client = getClient(queryString);
        response = client.post(load, _header);
        setStatusForAccountRequest(request, ProvisioningResult.STATUS_COMMITTED, null, null);


    }

    /**
     * Clears a device's passcode with an empty post body; users are rejected.
     */
    private void unlockEntity(AbstractRequest accountReq, boolean isUser) throws Exception {
        String queryString = null;
        Object response = null;
        Object body = null;
        String Id = accountReq.getNativeIdentity();
        if (isUser)
            throw new UnsupportedOperationException("Unlock user operation is not supported");
        else {
            queryString = new String("/mdm/devices/" + Id + "/clearpasscode");
        }
        if (log.isDebugEnabled()) log.debug("Operation unlock : ");
        RestClient client = getClient(queryString);
        response = client.post(body, _header);
        setStatusForAccountRequest(accountReq, ProvisioningResult.STATUS_COMMITTED, null, null);


    }

    /**
     * Users post to the activate path and devices to the lockdevice path, both with an empty body,
     * followed by a committed result.
     */
    private void lockEntity(AbstractRequest accountReq, boolean isUser) throws Exception {
        String queryString = null;
        Object response = null;
        Object body = null;
        String Id = accountReq.getNativeIdentity();

        if (isUser) {
            queryString = new String("/system/users/" + Id + "/activate");
        } else {
            queryString = new String("/mdm/devices/" + Id + "/lockdevice");
        }

        if (log.isDebugEnabled()) log.debug("Operation lock : ");

        RestClient client = getClient(queryString);
        response = client.post(body, _header);
        setStatusForAccountRequest(accountReq, ProvisioningResult.STATUS_COMMITTED, null, null);


    }


    /**
     * Users only: posts to the deactivate path and marks the request committed; devices are
     * rejected.
     */
    private void disableEntity(AbstractRequest accountReq, boolean isUser) throws Exception {
        String queryString = null;
        Object response = null;
        Object body = null;
        String Id = accountReq.getNativeIdentity();

        if (isUser) {
            queryString = new String("/system/users/" + Id + "/deactivate");
            if (log.isDebugEnabled()) log.debug("Operation disable : ");

            RestClient client = getClient(queryString);
            response = client.post(body, _header);
            setStatusForAccountRequest(accountReq, ProvisioningResult.STATUS_COMMITTED, null, null);

        } else
            throw new UnsupportedOperationException("Disable device is not supported");


    }


    /**
     * Users only: posts to the activate path and marks the request committed; devices are
     * rejected.
     */
    private void enableEntity(AbstractRequest accountReq, boolean isUser) throws Exception {
        String queryString = null;
        Object response = null;
        Object body = null;
        String Id = accountReq.getNativeIdentity();

        if (isUser) {
            queryString = new String("/system/users/" + Id + "/activate");
            if (log.isDebugEnabled()) log.debug("Operation enable : ");

            RestClient client = getClient(queryString);
            response = client.post(body, _header);
            setStatusForAccountRequest(accountReq, ProvisioningResult.STATUS_COMMITTED, null, null);

        } else
            throw new UnsupportedOperationException("Enable device is not supported");


    }


    /**
     * Groups and users are deleted with an HTTP DELETE on their delete paths. A non-user account
     * is a device, handed to deleteMobDevice for wipe and removal and marked committed on return;
     * device deletions from the handlers take this path, since isUser is false there.
     */
    private void deleteEntity(AbstractRequest request, boolean isUser, String type) throws Exception {
        String queryString = null;
        Object response = null;
        Object body = null;
        String Id = request.getNativeIdentity();

        if (type.equalsIgnoreCase(OBJECT_TYPE_GROUP)) {
            queryString = new String("/system/groups/" + Id + "/delete");
        } else {
            Id = request.getNativeIdentity();
            if (!isUser) {
                deleteMobDevice(request);
                setStatusForAccountRequest(request, ProvisioningResult.STATUS_COMMITTED, null, null);
                return;
            }

            queryString = new String("/system/users/" + Id + "/delete");
        }

        if (log.isDebugEnabled()) log.debug("Operation delete user : ");

        RestClient client = getClient(queryString);
        response = client.delete(null, null, _header);
        setStatusForAccountRequest(request, ProvisioningResult.STATUS_COMMITTED, null, null);

    }

    /**
     * Returns a map that always holds the wipe flag under "Entire Device Wipe" and holds
     * SecurityPIN only when the form gave a non-null value. With no attribute requests the flag
     * comes from defaultWipeFromCertification on _app, matched ignoring case; otherwise the Wipe
     * value must equal the constant exactly.
     */
    private Map checkDeleteDeviceRequest(AbstractRequest _accountRequest) {
        List<AttributeRequest> _attrRequests = _accountRequest.getAttributeRequests();
        boolean isDeviceWipe = false;
        Map<String, Object> deleteDeviceAttrMap = new HashMap<String, Object>();


        if (Util.isEmpty(_attrRequests)) {
            //when invoked from certification process, read the entire wipe device attribute from application configuration
            Object wipeCert = _app.getAttributeValue("defaultWipeFromCertification");

            if (null != wipeCert) {
                String defaultWipeFromCert = wipeCert.toString();
                if (!Util.isNullOrEmpty(defaultWipeFromCert) && defaultWipeFromCert.equalsIgnoreCase(ENTIRE_DEVICE_WIPE)) {

                    isDeviceWipe = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Operation device wipe triggered from certification process");
                    }
                }
            }

        } else {

            /*
	    get the wipe choice ('enterprise wipe' or 'device wipe') and the security PIN from the delete
	    provisioning form; the wipe choice is stored under "Entire Device Wipe" as true/false, true stands for device wipe.
             */
            for (AttributeRequest attrReq : _attrRequests) {
                if (attrReq.getName().equals("Wipe")) {
                    if (attrReq.getValue().toString().equals(ENTIRE_DEVICE_WIPE)) {
                        isDeviceWipe = true;
                    }
                }
                if (attrReq.getName().equals(DEVICE_SECURITY_PIN)) {
                    if (attrReq.getValue() != null) {
                        deleteDeviceAttrMap.put(DEVICE_SECURITY_PIN, attrReq.getValue().toString());

                    } else {
                        if (log.isWarnEnabled())
                            log.warn("warning_message_air_watch_device_securitypin_empty");
                    }
                }
            }

        }

        deleteDeviceAttrMap.put(ENTIRE_DEVICE_WIPE, isDeviceWipe);

        return deleteDeviceAttrMap;


    }

    /**
     * The wipe runs first and only then the device record is deleted, so if the wipe call throws,
     * the DELETE is never sent. With a PIN the body sent to both calls holds only SecurityPIN, the
     * wipe flag having been removed; without one both get a null body. E.g. Wipe "Entire Device
     * Wipe" and PIN "1234" post {"SecurityPIN":"1234"} to devicewipe, then DELETE the device with
     * that body.
     */
    private void deleteMobDevice(AbstractRequest request) throws Exception {

        Map deleteDeviceAttrMap = checkDeleteDeviceRequest(request);
        // The Boolean stored by checkDeleteDeviceRequest is unboxed here; that method always puts
        // it in the map.
        boolean isDeviceWipe = (boolean) deleteDeviceAttrMap.get(ENTIRE_DEVICE_WIPE);
        String securityPin = null;

        if (deleteDeviceAttrMap.get(DEVICE_SECURITY_PIN) != null) {
            securityPin = (String) deleteDeviceAttrMap.get(DEVICE_SECURITY_PIN);
        }

        if (Util.isNotNullOrEmpty(securityPin)) {
            deleteDeviceAttrMap.remove(ENTIRE_DEVICE_WIPE);

        } else {
            deleteDeviceAttrMap = null;
        }

        String Id = request.getNativeIdentity();

        if (isDeviceWipe) {
            deviceWipe(Id, deleteDeviceAttrMap);
        } else {
            enterpriseWipe(Id, deleteDeviceAttrMap);

        }

        deleteDevice(Id, deleteDeviceAttrMap);


    }

    /**
     * Posts the body to the full device wipe path; errors propagate unchanged.
     */
    private void deviceWipe(String _Id, Map deleteDeviceAttrMap) throws Exception {

        String queryString = new String("/mdm/devices/" + _Id + "/devicewipe");
        Object response = null;

        try {

            if (log.isDebugEnabled()) log.debug("Operation device wipe : ");

            RestClient client = getClient(queryString);
            response = client.post(deleteDeviceAttrMap, _header);

        } catch (Exception e) {

            throw e;

        }


    }

    /**
     * Posts the body to the enterprise wipe path; errors propagate unchanged.
     */
    private void enterpriseWipe(String _Id, Map deleteDeviceAttrMap) throws Exception {

        String queryString = new String("/mdm/devices/" + _Id + "/enterprisewipe");
        Object response = null;

        try {

            if (log.isDebugEnabled()) log.debug("Operation enterprise wipe : ");

            RestClient client = getClient(queryString);
            response = client.post(deleteDeviceAttrMap, _header);

        } catch (Exception e) {

            throw e;

        }

    }

    /**
     * Sends an HTTP DELETE for the device, passing the optional PIN map as the last argument.
     */
    private void deleteDevice(String _Id, Map body) throws Exception {
        String queryString = new String("/mdm/devices/" + _Id);
        Object response = null;

        try {

            if (log.isDebugEnabled()) log.debug("Operation delete device : ");

            RestClient client = getClient(queryString);
            response = client.delete(null, null, _header, body);

        } catch (Exception e) {

            throw e;

        }

    }


}
