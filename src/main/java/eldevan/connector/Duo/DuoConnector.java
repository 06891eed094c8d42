/*
 * Connects an identity framework to a remote admin REST service, mapping its users and groups onto
 * account and group objects and writing changes back through signed HTTP requests. For
 * aggregation, iterate() calls getObjectsMap(), which fetches the whole user or group list once
 * into _jsonArr when _start is 0 and then converts one element per call; PagingIterator keeps
 * asking IterateNextPage() for the next one-entry page while the more-flags are set. For
 * provisioning, provision() walks each Request of a Plan and dispatches to create, update or
 * delete, which call the phone and group helpers that send one request per element. The fields
 * _start, _jsonArr, it, the two flags and the two maps are shared by all these calls, so two
 * aggregations interleaved on one instance would mix their positions.
 */
package eldevan.connector.Duo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connector for Duo REST api(s).
 */
public class DuoConnector extends AbstractConnector {

    /**
     * Static commons-logging logger used by aggregation, testConnection and the status methods;
     * create, update, provision and the phone and group helpers log through the inherited log
     * field instead.
     */
    private static Log _log = LogFactory.getLog(DuoConnector.class);
    /**
     * Integration key, secret and host are refreshed by getDuoConfigParam() and passed to
     * signRequest or the Http constructor on every request this class sends.
     */
    private String _integrationkey = null;
    private String _secretkey = null;
    private String _host = null;
    /**
     * Built as the configured test path plus "/" plus the integration key, so the key is part of
     * the probed path.
     */
    private String _testConnectionUri = null;
    private String _userUri = null;
    private String _groupUri = null;
    private String _enrollUri = null;
    private String _phoneUri = null;
    /**
     * Holds the user_id returned by the last successful create(); provision() copies it onto a
     * request that arrived without an id.
     */
    private String _internalID;
    /**
     * Index in _jsonArr of the element the next getObjectsMap() call converts; 0 means the list
     * must be fetched again, and only iterate() and the constructors reset it to 0.
     */
    private int _start;
    /**
     * Cached "response" array of the last list call, reused by every page call until _start is
     * back at 0.
     */
    private JSONArray _jsonArr = null;
    /**
     * True while more users remain after the current page; getObjectsMap() clears it on entry and
     * sets it again only after advancing _start, and IterateNextPage() fetches a new page only
     * while it is true.
     */
    private boolean m_bMoreUsers;
    private boolean m_bMoreGroups;

    // Connector configurations
    public static final String CONFIG_DUO_INTEGRATION_KEY = "integrationKey";
    public static final String CONFIG_DUO_SECRET_KEY = "password";
    public static final String CONFIG_DUO_API_HOST = "host";
    public static final String CONFIG_DUO_AUTH_INTEGRATION_KEY = "authIntegrationKey";
    public static final String CONFIG_DUO_AUTH_SECRET_KEY = "authPassword";
    public static final String CONFIG_DUO_AUTH_API_HOST = "authHost";
    public static final String CONFIG_TEST_CONNECTION_URI = "testConnectionUri";
    public static final String CONFIG_DUO_USER_URI = "usersUri";
    public static final String CONFIG_DUO_GROUP_URI = "groupUri";
    public static final String CONFIG_DUO_ENROLL_USER_URI = "enrollUserUri";
    public static final String CONFIG_DUO_PHONE_URI = "phoneUri";

    // Constants
    private final String ATTR_STATUS = "status";
    private final String ATTR_ENABLE_STATUS = "enableStatus";
    private final String ATTR_EMAIL = "email";
    private final String ATTR_USERNAME = "username";
    private final String ATTR_GROUPS = "groups";
    private final String ATTR_PHONES = "phones";
    private final String STATUS_DISABLED = "disabled";
    private final String STATUS_LOCKOUT = "locked out";
    private final String KEY_RESPONSE = "response";
    private final String POST = "POST";
    private final String GET = "GET";
    private final String DELETE = "DELETE";
    private final String KEY_PHONENUMBER = "number";
    private final String KEY_PHONEID = "phone_id";
    private final String KEY_PHONES = "phones";
    private final String PHONE_TYPE = "phone_type";
    private final String PHONE_PLATFORM = "phone_platform";
    private final String GROUP_ID = "group_id";
    private final String STATUS_ACTIVE = "active";
    private final String KEY_PHONETYPE = "type";
    private final String KEY_PHONEPLATFORM = "platform";
    private final String MOBILE_TYPE = "mobile";
    private final String GENERIC_SMART_PHONE = "generic smartphone";
    /**
     * Iterator over the current page, shared by iterate(), IterateNextPage() and every
     * PagingIterator method, which all read or replace it.
     */
    private Iterator<Map<String, Object>> it = null;

    /**
     * These maps belong to this connector instance, and each page call replaces their contents.
     */
    private Map<String, Map<String, Object>> account = new HashMap<String, Map<String, Object>>();
    /**
     * Holds at most one group at a time, keyed by the schema identity attribute, and is cleared by
     * each group page call just as the account map is.
     */
    private Map<String, Map<String, Object>> group = new HashMap<String, Map<String, Object>>();

    /**
     * Both flags start true and _start starts at 0, so the first getObjectsMap() call fetches the
     * full list.
     */
    public DuoConnector() {
        super();
        m_bMoreUsers = true;
        m_bMoreGroups = true;
        this._start = 0;

    }

    public DuoConnector(ConnectorConfig config, eldevan.Log log) {
        super(config, log);
        m_bMoreUsers = true;
        m_bMoreGroups = true;
        this._start = 0;
    }

    /**
     * Log exception details.
     * 
     * @param IN_exception
     */
    public void exceptionDescribe(Throwable IN_exception) {
        // Writes only at debug level, so with debug disabled this method logs nothing even when
        // its callers have checked isErrorEnabled().
        _log.debug("Entering function exceptionDescribe().....");
        // Exception Type
        _log.debug("Exception: " + IN_exception.toString());
        // Exception Stack
        StackTraceElement[] stackTrace = IN_exception.getStackTrace();
        // Each frame is logged on its own line after the exception's toString(), followed by an
        // end marker.
        if (stackTrace != null) {
            _log.debug("Exception Stacktrace: ");
            for (int i = 0; i < stackTrace.length; i++) {
                StackTraceElement element = stackTrace[i];
                _log.debug("Error:       " + element.toString());
            }
        }
        _log.debug("Exception:  end");
        _log.debug("Exiting function exceptionDescribe()......");
    }

    /**
     * Pages through objects one at a time by reading the outer it field. Trace with three users:
     * iterate() converts user 0 (_start becomes 1, flag true); next() returns it; hasNext() finds
     * the page empty and IterateNextPage() builds a page for user 1, then user 2, where the flag
     * turns false. The following hasNext() gets back the same exhausted iterator and returns
     * false. With zero users the first page is empty and the flag already false, so hasNext() is
     * false at once.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {

        private Iterator<Map<String, Object>> itc;
        private Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> iterator) {
            this.itc = it;
        }

        /**
         * A failure while fetching the next page comes out of this call as a ConnectorException
         * raised in getObjectsMap().
         */
        public boolean hasNext() {
            // Refills only when the current page is used up; once the flags are false,
            // IterateNextPage() returns this same exhausted iterator, which ends the loop.
            if (!it.hasNext()) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Inside hasNext() call");
                }
                it = IterateNextPage(null);
                return it.hasNext();
            }
            return it.hasNext();
        }

        public Map<String, Object> next() {
            if (_log.isDebugEnabled()) {
                _log.debug("Inside next() call");
            }
            // Each returned object is removed through the underlying iterator. After the first
            // page that iterator comes from the map's values(), so removing through it also
            // deletes the entry from the account or group map.
            obj = it.next();
            if (obj != null) {
                // Removal happens before the object is returned, so a page is empty right after
                // its one object has been handed out.
                remove();
            }
            return obj;
        }

        /**
         * Removes through the shared iterator; called again from outside after next(), it is a
         * second removal for the same element, which the standard ArrayList and HashMap iterators
         * reject with IllegalStateException.
         */
        public void remove() {
            it.remove();

        }
    }

    /**
     * Only the object types "account" and "group" can advance; for any other type, or once the
     * matching flag is false, the current value of it is returned unchanged.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {

        if ("account".equals(objectType)) {
            if (m_bMoreUsers) {
                if (_log.isDebugEnabled())
                    _log.debug("Call IterateNextPage() for User");
                // The new iterator runs over the live values of the one-entry map that
                // getObjectsMap() has just refilled.
                it = getObjectsMap().values().iterator();
            }

        } else if ("group".equals(objectType)) {
            if (m_bMoreGroups) {
                if (_log.isDebugEnabled())
                    _log.debug("Call IterateNextPage() for Group");
                it = getObjectsMap().values().iterator();
            }

        }
        return it;
    }

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
        // Resetting _start makes getObjectsMap() request the list again instead of continuing from
        // an earlier aggregation's position.
        _start = 0;
        // The first page is copied into a list, so removing from it leaves the account or group
        // map untouched; later pages iterate the maps directly.
        it = new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
        return new PagingIterator(it);
    }

    /**
     * Get the config parameters to connect to Duo.
     */
    private void getDuoConfigParam() {
        // Keys and host are read with getRequiredString(), while all URI settings use plain
        // config.getString().
        _integrationkey = this.getRequiredString(CONFIG_DUO_INTEGRATION_KEY);
        _secretkey = this.getRequiredString(CONFIG_DUO_SECRET_KEY);
        _host = this.getRequiredString(CONFIG_DUO_API_HOST);
        // test connection url includes the integration key
        _testConnectionUri = config.getString(CONFIG_TEST_CONNECTION_URI) + "/"
                + _integrationkey;
        _phoneUri = config.getString(CONFIG_DUO_PHONE_URI);
        // The phone path is the only URI with a default, used when the setting is missing or
        // blank; user, group and enroll paths come straight from config.
        if (isNullOrEmpty(_phoneUri)) {
            _phoneUri = "/admin/v1/phones";
        }
        _userUri = config.getString(CONFIG_DUO_USER_URI);
        _groupUri = config.getString(CONFIG_DUO_GROUP_URI);
        _enrollUri = config.getString(CONFIG_DUO_ENROLL_USER_URI);

    }

    /**
     * Read users or groups from Duo, one object per call.
     * 
     * @return
     * @throws ConnectorException
     */
    private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering getObjectsMap().......");
        }

        // Config is reloaded on every page call, not only on the first one.
        getDuoConfigParam();
        // Clearing both flags first means every exit that does not set a flag back (empty list,
        // last element, other object type, exception) ends paging.
        m_bMoreUsers = false;
        m_bMoreGroups = false;

        if ("account".equals(getObjectType())) {

            try
            {
                // The list is requested only at position 0; later calls read the cached _jsonArr
                // without network traffic.
                if (_start == 0) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Connecting to Duo to get Accounts.......");
                    }
                    Http duoClient = new Http(GET, _host, _userUri);
                    duoClient.signRequest(_integrationkey, _secretkey);
                    JSONObject obj = duoClient.executeRequest();
                    // org.json's getJSONArray throws when "response" is missing or not an array;
                    // the catch below turns that into a ConnectorException.
                    _jsonArr = obj.getJSONArray(KEY_RESPONSE);
                    
                    // An empty list returns an empty map with the flag false, which gives an
                    // iterator with no elements.
                    if (_jsonArr.length() == 0) {
                        if (_log.isDebugEnabled()) {
                            _log.debug(" 0 Accounts received.......");
                        }
                        m_bMoreUsers = false;
                        account.clear();
                        return account;
                    }
                    if (_log.isDebugEnabled()) {
                        _log.debug("Get Accounts Successful.......");
                    }
                }
                // The account map is emptied before each page, so every returned page holds
                // exactly one entry keyed by the schema identity attribute.
                account.clear();
                int i = _start;
                // Only the element at _start is converted per call, so a list of N users takes N
                // calls and N map rebuilds after one network request.
                JSONObject jsonObject = _jsonArr.getJSONObject(i);
                Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject,
                        schema);

                // getString throws if the element lacks the identity attribute, which aborts the
                // whole aggregation through the catch below.
                account.put(
                        jsonObject.getString(schema.getIdentityAttribute()),
                        _objectMap);
                if (_log.isDebugEnabled()) {
                    _log.debug("Processed Account:" + account.toString());
                }

                // Example with a list of three: calls see i = 0, 1, 2; at i = 2, which is length -
                // 1, the flag stays false and _start stays at 2 until iterate() resets it.
                if (i == _jsonArr.length() - 1) {
                    m_bMoreUsers = false;
                    if (_log.isDebugEnabled()) {
                        _log.debug("Account aggregation ended");
                    }
                    return account;
                } else {
                    m_bMoreUsers = true;
                    // Advancing _start is what makes the following call convert the next element.
                    _start = i + 1;
                }
                return account;
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Account aggregation failed. " + e.getMessage());
                    exceptionDescribe(e);
                }
                // Only the message is carried over; the original exception is logged but not
                // attached as cause.
                throw new ConnectorException(e.getMessage());
            }

        } else if ("group".equals(objectType)) {

            try {
                if (_start == 0) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Connecting to Duo to get Groups.......");
                    }
                    Http duoClient = new Http(GET, _host, _groupUri);
                    duoClient.signRequest(_integrationkey, _secretkey);
                    JSONObject obj = duoClient.executeRequest();
                    _jsonArr = obj.getJSONArray(KEY_RESPONSE);
                   
                    if (_jsonArr.length() == 0) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("0 Groups received.......");
                        }
                        m_bMoreGroups = false;
                        group.clear();
                        return group;
                    }
                    if (_log.isDebugEnabled()) {
                        _log.debug("Get Groups Successful.......");
                    }
                }
                group.clear();

                int i = _start;
                // As for accounts, one group element is converted per call from the array cached
                // at position 0.
                JSONObject jsonObject = _jsonArr.getJSONObject(i);
                Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject,
                        schema);
                // The group map is keyed by the same schema identity attribute as the account map.
                group.put(
                        jsonObject.getString(schema.getIdentityAttribute()),
                        _objectMap);
                if (_log.isDebugEnabled()) {
                    _log.debug("Processed Group:" + group.toString());
                }
                // Example with two groups: i = 0 sets the flag and moves _start to 1; i = 1 equals
                // length - 1 and ends paging.
                if (i == _jsonArr.length() - 1) {
                    m_bMoreGroups = false;
                    if (_log.isDebugEnabled()) {
                        _log.debug("Group aggregation ended");
                    }
                    return group;
                } else {
                    m_bMoreGroups = true;
                    _start = i + 1;
                }

                return group;
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Group aggregation failed. " + e.getMessage());
                    exceptionDescribe(e);
                }
                throw new ConnectorException(e.getMessage());
            }

        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getObjectsMap().......");
        }

        // For any object type other than account or group, both flags stay false and the
        // account map is returned without a request.
        return account;

    }

    /**
     * Reads user from Duo.
     * 
     * @return
     * @throws ConnectorException
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier) throws ConnectorException,
            IllegalArgumentException {

        // Stays null for any object type other than account, because no request is sent in that
        // case.
        Map<String, Object> _objectMap = null;
        JSONObject obj = null;
        if (_log.isDebugEnabled()) {
            _log.debug("Entering read()...............");
        }
        try {

            if ("account".equals(objectType)) {

                getDuoConfigParam();

                // The user is addressed by appending the identifier to the configured user path.
                String url = _userUri + "/" + nativeIdentifier;
                Http duoClient = new Http(GET, _host, url);
                duoClient.signRequest(_integrationkey, _secretkey);
                obj = duoClient.executeRequest();
                // The user's attributes sit under "response", which is then mapped through the
                // schema.
                obj = obj.getJSONObject(KEY_RESPONSE);
                _objectMap = convertJsonObjectToMap(obj, schema);

            }

        }

        catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Error while reading User" + connEx.getMessage());
                exceptionDescribe(connEx);
            }
            // A missing user is detected only by "404" appearing in the exception message; every
            // other failure becomes a ConnectorException.
            if (connEx.getMessage().contains("404")) {
                throw new ObjectNotFoundException(nativeIdentifier);
            } else
                throw new ConnectorException(connEx.getMessage());

        }
        if (_log.isDebugEnabled()) {
            _log.debug("Exiting read()...............");
        }

        return _objectMap;
    }

    @Override
    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException {
        JSONObject obj = null;
        Http duoClient = null;
        String user_id = null;
        if (log.isDebugEnabled()) {
            log.debug("Entering create()...............");
        }
        Result result = new Result(Result.Status.Committed);
        try {

            if ("account".equals(objectType)) {
                if (log.isDebugEnabled()) {
                    log.debug("Calling createAccount() for :" + nativeIdentifier);
                }
                // Email defaults to an empty string and is always sent with the create request,
                // even when no email item was given.
                String email = "";
                String groups = "";
                List<String> groupList = null;
                Iterator<String> iter = null;
                List<String> phoneList = null;
                String phoneType = "";
                String phonePlatform = "";
                getDuoConfigParam();
                duoClient = new Http(POST, _host, _userUri);
                for (Item item : items) {
                    String key = item.getName();
                    Object value = item.getValue();

                    // The item named "*password*", which provision() moves here from the system
                    // items, is masked in the debug output.
                    if (log.isDebugEnabled() && value != null) {
                        log.debug("Item key :" + key + "value:"
                                + ("*password*".equals(key) ? "****" : value));
                    }
                    // Handling email attribute separately as it is needed
                    // for enroll user URL
                    if (key.equals(ATTR_EMAIL)) {
                        if (value instanceof String) {
                            email = value.toString();
                        }
                    }

                    else if (key.equals(ATTR_PHONES)) {
                        if (value instanceof List) {
                            phoneList = (List<String>) value;
                        } else if (value instanceof String) {
                            phoneList = new ArrayList<String>();
                            phoneList.add((String) value);
                        }
                    }
                    // A username item overrides the native identifier
                    else if (key.equals(ATTR_USERNAME)) {
                        if (value instanceof String) {
                            nativeIdentifier = value.toString();
                        }
                    } else if (key.equals(ATTR_GROUPS)) {
                        if (value instanceof List) {
                            groupList = (List<String>) value;
                        } else {
                            if (groupList == null) {
                                groupList = new ArrayList<String>();
                            }
                            groupList.add(value.toString());
                        }
                    } else if (key.equals(PHONE_TYPE)) {
                        phoneType = value.toString();
                    } else if (key.equals(PHONE_PLATFORM)) {
                        phonePlatform = value.toString();
                    } else if (key != null && value != null) {
                        duoClient.addParam(key, value.toString());
                    }
                }
                // Username is added after the loop, so a username item, which replaced
                // nativeIdentifier above, decides the value sent.
                duoClient.addParam(ATTR_USERNAME, nativeIdentifier);
                duoClient.addParam(ATTR_EMAIL, email);
                duoClient.signRequest(_integrationkey, _secretkey);
                obj = duoClient.executeRequest();
                JSONObject json = obj.getJSONObject(KEY_RESPONSE);
                // The server-assigned user_id, not the username, addresses the user in the group
                // and phone URLs and in the final read().
                user_id = json.getString("user_id");

                // Enroll the user by email
                if (!isNullOrEmpty(email)) {
                    // The enrollment request goes to the configured enroll path with username and
                    // email, and its response replaces obj.
                    String url = _enrollUri;
                    duoClient = new Http(POST, _host, url);
                    duoClient.addParam(ATTR_USERNAME, nativeIdentifier);
                    duoClient.addParam(ATTR_EMAIL, email);
                    duoClient.signRequest(_integrationkey, _secretkey);
                    obj = duoClient.executeRequest();

                }

                // Each group id gets its own POST to the user's groups path; the first failure
                // throws and the groups already added stay attached.
                if (groupList != null && !groupList.isEmpty()) {
                    // Iterating group list to associate with Account
                    iter = groupList.listIterator();
                    while (iter.hasNext()) {
                        groups = iter.next();
                        String url = _userUri + "/" + user_id + "/groups";
                        duoClient = new Http(POST, _host, url);
                        duoClient.addParam(GROUP_ID, groups);
                        duoClient.signRequest(_integrationkey, _secretkey);
                        obj = duoClient.executeRequest();
                    }
                }
                // obj is the last response received, so phones are handled only when that request
                // returned something.
                if (obj != null) {
                    _internalID = user_id;
                    // Create phones for the Duo Account
                    List<String> phoneId = createPhone(phoneList, phoneType, phonePlatform,
                            result);
                    // Associate created phones with the account
                    associatePhone(phoneId, user_id, result);
                }

            } else if ("group".equals(objectType)) {

            }

        }

        catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Error while creating User / Group entity" + connEx.getMessage());
                exceptionDescribe(connEx);
            }
            throw new ConnectorException(connEx.getMessage());

        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Exiting create()...............");
            }
        }
        // Updating the result object to include the created account.
        result.setObject(read(user_id));
        return result;

    }

    /**
     * Create a phone for each of the specified phone numbers.
     * 
     * @param phoneList
     * @param phoneType
     * @param phonePlatform
     * @param result
     * @return
     */
    public List<String> createPhone(List<String> phoneList, String phoneType,
            String phonePlatform, Result result) {
        if (log.isDebugEnabled()) {
            log.debug("Entering createPhone()...............");
        }
        List<String> phoneIdList = null;

        // A null or empty list returns null rather than an empty list; associatePhone() treats
        // null as nothing to do.
        if (!isNullOrEmpty(phoneList)) {
            phoneIdList = new ArrayList<String>();
            for (String phoneNumber : phoneList) {
                // Blank numbers are skipped without a request.
                if (!isNullOrEmpty(phoneNumber)) {
                    Http duoClient = new Http(POST, _host, _phoneUri);
                    duoClient.addParam(KEY_PHONENUMBER, phoneNumber);

                    // With one number: type and platform both set are sent as given, both blank
                    // fall back to "mobile" and "generic smartphone", and exactly one set throws.
                    // Example: type "mobile" with a blank platform throws before any request. With
                    // two or more numbers the defaults are always sent and the given values are
                    // ignored.
                    if (phoneList.size() == 1) {
                        // Set the phone type and platform for the phone
                        // number.
                        if (eldevan.Util.isNotNullOrEmpty(phoneType)
                                && eldevan.Util.isNotNullOrEmpty(phonePlatform)) {
                            duoClient.addParam(KEY_PHONETYPE, phoneType);
                            duoClient.addParam(KEY_PHONEPLATFORM, phonePlatform);
                        } else if (eldevan.Util.isNullOrEmpty(phoneType)
                                && eldevan.Util.isNullOrEmpty(phonePlatform)) {
                            // If both are unset then set the default values.
                            duoClient.addParam(KEY_PHONETYPE, MOBILE_TYPE);
                            duoClient.addParam(KEY_PHONEPLATFORM, GENERIC_SMART_PHONE);
                        } else {
                            // If either is set, we shouldn't default
                            // anything
                            // and blow up instead.
                            throw new ConnectorException(
                                    "Both attributes 'phone_type' and 'phone_platform' are required.");
                        }
                    } else {
                        // If there are multiple phone numbers, set the
                        // default type and platform values.
                        duoClient.addParam(KEY_PHONETYPE, MOBILE_TYPE);
                        duoClient.addParam(KEY_PHONEPLATFORM, GENERIC_SMART_PHONE);
                    }

                    // The exception for a half-set type and platform is thrown outside this try,
                    // so it reaches the caller without passing through the handler below.
                    try {
                        duoClient.signRequest(_integrationkey, _secretkey);
                        JSONObject resultObj = duoClient.executeRequest();
                        if (resultObj != null) {
                            JSONObject responseObj = resultObj.getJSONObject("response");
                            if (responseObj != null) {
                                String phoneId = responseObj.getString(KEY_PHONEID);
                                if (!isNullOrEmpty(phoneId)) {
                                    phoneIdList.add(phoneId);
                                }
                            }
                        }
                    } catch (Exception connEx) {
                        // A message containing 40003 is handled as the number already existing:
                        // its id is looked up by number and reused, and a shared-phone note is
                        // added to the result.
                        String errorMsg = connEx.getMessage();
                        // The phone number already exists, so reuse its id
                        if (errorMsg.contains("40003")) {
                            String phoneId = getPhoneId(phoneNumber);
                            // When the lookup yields no id, the number is dropped without an
                            // error.
                            if (!isNullOrEmpty(phoneId)) {
                                phoneIdList.add(phoneId);
                                result.add("Shared phone : This phone "
                                        + phoneNumber + " is attached to multiple users");
                                if (log.isInfoEnabled()) {
                                    log.info("Shared phone : This phone "
                                            + phoneNumber
                                            + " is attached to multiple users");
                                }
                            }
                        } else {
                            // Any other failure aborts the loop, so the ids collected so far are
                            // not returned and nothing gets associated.
                            if (log.isErrorEnabled()) {
                                log.error("Creating phone " + phoneNumber + " failed. "
                                        + connEx.getMessage());
                                exceptionDescribe(connEx);
                            }
                            throw new ConnectorException(connEx.getMessage()
                                    + " Creating phone " + phoneNumber + " failed.");
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting addPhone()...............");
        }
        // Ids are in the order their numbers were processed, skipping numbers that yielded no id.
        return phoneIdList;
    }

    /**
     * Associate all phones to the given user.
     * 
     * @param phoneIdList
     * @param userId
     * @param result
     */
    public void associatePhone(List<String> phoneIdList, String userId, Result result) {
        // Sends one POST per id to the user's phones path; the first failure adds a message to the
        // result and throws, while phones already associated stay attached.
        if (log.isDebugEnabled()) {
            log.debug("Entering associatePhone()...............");
        }
        if (!isNullOrEmpty(phoneIdList)) {

            // Built once, since the user path is the same for every phone.
            String url = _userUri + "/" + userId + "/" + KEY_PHONES;
            for (String phoneId : phoneIdList) {
                if (!isNullOrEmpty(phoneId)) {
                    Http duoClient = new Http(POST, _host, url);
                    duoClient.addParam(KEY_PHONEID, phoneId);
                    try {
                        duoClient.signRequest(_integrationkey, _secretkey);
                        duoClient.executeRequest();
                    } catch (Exception connEx) {
                        if (log.isErrorEnabled()) {
                            log.error("Error while associating phone with id " + phoneId
                                    + " to user " + userId + ". " + connEx.getMessage());
                            exceptionDescribe(connEx);
                        }
                        result.add("Failed to associate phone");
                        throw new ConnectorException(connEx.getMessage());
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting associatePhone()...............");
        }

    }

    /**
     * Disassociate all the phones with the given user.
     * 
     * @param removeList
     * @param userId
     * @param result
     */
    private void disassociatePhone(List<String> removeList, String userId, Result result) {
        // Takes phone numbers, not ids: each number is resolved with getPhoneId() and a DELETE is
        // sent to the user's phones path with that id.
        if (log.isDebugEnabled()) {
            log.debug("Entering disassociatePhone()...............");
        }
        if (!isNullOrEmpty(removeList)) {
            String phoneId = null;
            for (String phoneNumber : removeList) {
                if (!isNullOrEmpty(phoneNumber)) {
                    phoneId = getPhoneId(phoneNumber);
                    // Numbers whose id cannot be found are skipped without a request or a result
                    // message.
                    if (phoneId != null) {
                        String url = _userUri + "/" + userId + "/" + KEY_PHONES + "/"
                                + phoneId;
                        Http duoClient = new Http(DELETE, _host, url);

                        try {
                            duoClient.signRequest(_integrationkey, _secretkey);
                            duoClient.executeRequest();
                        } catch (Exception connEx) {
                            if (log.isErrorEnabled()) {
                                log.error("Error while deassociate phone with id " + phoneId
                                        + " to user " + userId + ". " + connEx.getMessage());
                                exceptionDescribe(connEx);
                            }
                            // The first failed DELETE stops the loop; phones removed before it
                            // stay removed.
                            result.add("Failed to disassociate phone");
                            throw new ConnectorException(connEx.getMessage());
                        }
                    }
                }

            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting disassociatePhone()...............");
        }

    }

    /**
     * Get the phone ID for the given phone number.
     * 
     * @param phoneNumber
     * @return
     */
    private String getPhoneId(String phoneNumber) {
        // Looks a phone up by number and returns the phone_id of the first match, or null.
        if (log.isDebugEnabled()) {
            log.debug("Entering getPhoneId()...............");
        }
        String phoneId = null;
        Http duoClient = new Http(GET, _host, _phoneUri);
        duoClient.addParam(KEY_PHONENUMBER, phoneNumber);
        try {
            duoClient.signRequest(_integrationkey, _secretkey);
            JSONObject resultObj = duoClient.executeRequest();
            if (resultObj != null) {
                JSONArray responseArr = resultObj.getJSONArray("response");
                if (responseArr != null) {
                    // org.json throws on index 0 of an empty array, so no match ends in the catch
                    // below and returns null.
                    JSONObject responseObj = responseArr.getJSONObject(0);
                    if (responseObj != null) {
                        phoneId = responseObj.getString(KEY_PHONEID);
                    }
                }
            }
        } catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Error while retriving phoneID" + connEx.getMessage());
                exceptionDescribe(connEx);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting getPhoneId()...............");
        }
        return phoneId;
    }

    /**
     * Retrieve all phones for the given user.
     * 
     * @param nativeIdentifier
     * @return
     */
    private List<String> getPhones(String nativeIdentifier, Result result) {
        // Lists the user's phones by number; the request must succeed, since a failure here
        // throws, unlike in getGroups().
        String url = _userUri + "/" + nativeIdentifier + "/" + KEY_PHONES;
        JSONObject resultObj = null;
        List<String> removeList = null;
        JSONArray responseArr = null;
        Http duoClient = new Http(GET, _host, url);
        try {
            duoClient.signRequest(_integrationkey, _secretkey);
            resultObj = duoClient.executeRequest();

            if (resultObj != null) {
                responseArr = resultObj.getJSONArray("response");
            }

        } catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Error while retriving phones" + connEx.getMessage());
                exceptionDescribe(connEx);
            }
            throw new ConnectorException(connEx.getMessage());

        }
        if (responseArr != null) {
            JSONObject responseObj = null;
            String phoneNumber = null;
            // Each entry contributes its "number" value in response order.
            for (int i = 0; i < responseArr.length(); i++) {
                try {
                    responseObj = responseArr.getJSONObject(i);
                    phoneNumber = responseObj.getString(KEY_PHONENUMBER);
                } catch (Exception connEx) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while parsing Json Object/Array"
                                + connEx.getMessage());
                        exceptionDescribe(connEx);
                    }
                }
                // The list stays null when the user has no phones, so a Set on phones then
                // removes nothing.
                if (removeList == null) {
                    removeList = new ArrayList<String>();
                    removeList.add(phoneNumber);
                } else {
                    removeList.add(phoneNumber);
                }
            }
        }
        return removeList;
    }

    /**
     * Test if the connection is able to talk to the Duo using the api.
     * 
     * @throws ConnectorException
     */
    @Override
    public void testConnection() throws ConnectorException {
        // Only checks that one signed GET to the test URI succeeds; the response body is not
        // inspected.
        try {
            if (_log.isDebugEnabled()) {
                _log.debug("Entering testConnection().......");
            }

            getDuoConfigParam();

            Http duoClient = new Http(GET, _host, _testConnectionUri);

            duoClient.signRequest(_integrationkey, _secretkey);
            duoClient.executeRequest();

        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to connect to Duo Software. " + e.getMessage());
                exceptionDescribe(e);
            }
            // Unlike most methods here, the original exception is kept as the cause.
            throw new ConnectorException("Unable to connect to Duo. " + e.getMessage(), e);
        } finally {
            if (_log.isDebugEnabled()) {
                _log.debug("Exiting testConnection().......");
            }
        }
    }

    /**
     * Converts a JSONObject into a Map using schema.
     * 
     * @param jsonObject
     * @param schema
     * @return
     */
    public Map<String, Object> convertJsonObjectToMap(JSONObject jsonObject, Schema schema) {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering convertJsonObjectToMap().......");
        }
        // Only schema attributes present and non-null in the JSON are copied, so absent attributes
        // leave no key at all.
        Map<String, Object> _returnMap = new HashMap<String, Object>();
        List<Schema.Attribute> attrs = schema.getAttributes();

        if (_log.isDebugEnabled()) {
            _log.debug("Input JSONObject: " + jsonObject.toString());
        }

        // The condition is true only for a non-null, non-empty attribute list; otherwise
        // conversion stops with a ConnectorException.
        if (attrs != null && (attrs == null || !attrs.isEmpty())) {

            try {
                for (Schema.Attribute att : attrs) {
                    String attName = att.getName();

                    // org.json's isNull is true both for a missing key and for an explicit JSON
                    // null.
                    if (!jsonObject.isNull(attName)) {
                        Object attVal = jsonObject.get(attName);
                        // Status adds flags besides its own value: "disabled" sets *disabled* to
                        // true, "locked out" sets *locked* to true and leaves *disabled* unset,
                        // and any other value sets *disabled* to false. The raw status is still
                        // stored by the branches below.
                        if (attName.equals(ATTR_STATUS)) {
                            String temp = attVal.toString();
                            if (temp.equals(STATUS_DISABLED)) {
                                _returnMap.put("*disabled*", true);
                            } else if (temp.equals(STATUS_LOCKOUT)) {
                                _returnMap.put("*locked*", true);
                            } else {
                                _returnMap.put("*disabled*", false);
                            }
                        }

                        // A single nested object is wrapped into a one-element array so both
                        // shapes take the same loop.
                        if (attVal instanceof JSONObject || attVal instanceof JSONArray) {

                            String temp = "";
                            JSONObject jsonObj = null;
                            JSONArray jsonArray = attVal instanceof JSONArray ? (JSONArray) attVal
                                    : new JSONArray().put(attVal);

                            for (int i = 0; i < jsonArray.length(); i++) {

                                jsonObj = jsonArray.getJSONObject(i);

                                String val = null;
                                // The field read from each nested object is named by the config
                                // value stored under the attribute's name. Example: if that
                                // setting is "name" and two groups are named a and b, temp becomes
                                // "a,b" and is stored as the list [a, b]; one group alone is
                                // stored as the plain string "a".
                                val = jsonObj.getString(config.getString(attName));
                                if (!isNullOrEmpty(val)) {
                                    if (temp.isEmpty()) {
                                        temp = temp.concat(val);
                                    } else {
                                        temp = temp.concat(",");
                                        temp = temp.concat(val);
                                    }
                                }
                            }
                            if (!isNullOrEmpty(temp)) {
                                // The multi-value check looks for a comma, so a single value that
                                // itself contains a comma is also split into a list.
                                if (temp.contains(",")) {
                                    List<String> pList = Arrays.asList(temp.split(","));
                                    _returnMap.put(attName, pList);
                                } else
                                    _returnMap.put(attName, temp);
                            }
                        } else if (attVal instanceof Integer) {
                            // duo api returns time in seconds hence converting
                            // it into date time
                            int seconds = 0;
                            seconds = jsonObject.getInt(attName);
                            // Zero is not converted. The multiplication is done in long: 3,000,000
                            // seconds times 1000 would overflow int. The stored text is
                            // Date.toString(), which uses the JVM default time zone.
                            if (seconds != 0) {
                                Date time = new Date(seconds * 1000L);
                                _returnMap.put(attName, time.toString());
                            }
                        } else if (attVal instanceof Boolean) {
                            boolean value = jsonObject.getBoolean(attName);
                            _returnMap.put(attName, value);
                        } else {
                            // Remaining types are read as strings, and blank strings are left out.
                            String val = jsonObject.getString(attName);
                            if (!isNullOrEmpty(val)) {
                                _returnMap.put(attName, val);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occured while parsing Json object to Map "
                            + e.getMessage());
                }
                exceptionDescribe(e);
            }
        } else {
            throw new ConnectorException(
                    "Cannot retrieve schema attributes for duo connector.");
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Attribute Mapped formed from JSONObject: " + _returnMap.toString());
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting convertJsonObjectToMap().......");
        }
        return _returnMap;
    }

    public Result delete(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException {
        if (log.isDebugEnabled()) {
            log.debug("Entering delete() for account :" + nativeIdentifier);
        }
        Result result = new Result(Result.Status.Committed);
        try {
            // read() runs first so that a missing user turns into ObjectNotFoundException before
            // any DELETE is sent. That exception is passed on to the caller.
            this.read(nativeIdentifier);
            getDuoConfigParam();
            Http duoClient = null;
            // Groups and users differ only in the base path; the identifier is appended to it.
            String url = ("group".equals(objectType) ? this._groupUri : this._userUri) + "/"
                    + nativeIdentifier;
            duoClient = new Http(DELETE, _host, url);
            duoClient.signRequest(_integrationkey, _secretkey);
            duoClient.executeRequest();
        } catch (ObjectNotFoundException connEx) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while delete(). Resource not found");
                exceptionDescribe(connEx);
            }
            throw connEx;

        } catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while delete(). " + connEx.getMessage());
                exceptionDescribe(connEx);
            }
            throw new ConnectorException(connEx.getMessage());

        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Exiting delete()...............");
            }
        }
        return result;
    }

    @Override
    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException {
        JSONObject obj2 = null;
        Http duoClientModify = null;

        List<String> groupList = null;
        List<String> removeGroupList = null;

        Result result = new Result(Result.Status.Committed);
        if (log.isDebugEnabled()) {
            log.debug("Entering Update() for : " + nativeIdentifier);
        }
        try {
            // A null item list sends nothing and returns an empty committed result.
            if (items != null) {

                if ("account".equals(objectType)) {
                    // A blank identifier also skips every request.
                    if (!isNullOrEmpty(nativeIdentifier)) {
                        getDuoConfigParam();
                        boolean update = false;
                        for (Item item : items) {
                            String key = item.getName();
                            Object value = item.getValue();
                            // Items with a null value are skipped, so a null cannot clear an
                            // attribute.
                            if (value != null) {
                                Item.Operation op = item.getOperation();
                                if (log.isDebugEnabled()) {
                                    log.debug("Item key :" + key + "value:" + value);
                                }
                                // Groups: Add attaches the listed groups and Remove detaches them.
                                // Set detaches every current group, then attaches the listed ones.
                                // Example: current [g1, g2] with Set [g2, g3] sends DELETE g1,
                                // DELETE g2, POST g2, POST g3.
                                if (key.equals(ATTR_GROUPS)) {
                                    if (value instanceof List) {
                                        groupList = (List<String>) value;
                                    } else if (value instanceof String) {
                                        groupList = new ArrayList<String>();
                                        groupList.add(value.toString());
                                    }
                                    if (!isNullOrEmpty(groupList)) {
                                        // Operations other than Add, Remove and Set match no case
                                        // and leave the groups as they are.
                                        switch (op) {
                                        case Add:
                                            obj2 = this.associateGroup(groupList,
                                                    nativeIdentifier, result);
                                            break;
                                        case Remove:
                                            obj2 = this.dissociateGroup(groupList,
                                                    nativeIdentifier, result);
                                            break;
                                        case Set:
                                            // If reading the current groups fails, getGroups()
                                            // returns null, nothing is detached and the listed
                                            // groups are still attached.
                                            removeGroupList = this.getGroups(
                                                    nativeIdentifier, result);
                                            this.dissociateGroup(removeGroupList,
                                                    nativeIdentifier, result);
                                            obj2 = this.associateGroup(groupList,
                                                    nativeIdentifier, result);
                                            break;
                                        }

                                    }

                                }

                                else if (key.equals(ATTR_PHONES)) {
                                    List<String> phoneList = null;
                                    List<String> removeList = null;
                                    List<String> phoneId = null;
                                    // Type and platform are taken from the whole item list, so
                                    // their position relative to the phones item does not matter;
                                    // an absent one yields "", which createPhone() treats as
                                    // blank.
                                    String phoneType = getItemValue(items, PHONE_TYPE);
                                    String phonePlatform = getItemValue(items,
                                            PHONE_PLATFORM);

                                    if (value instanceof List) {
                                        phoneList = (List<String>) value;
                                    } else if (value instanceof String) {
                                        phoneList = new ArrayList<String>();
                                        phoneList.add(value.toString());
                                    }
                                    if (!isNullOrEmpty(phoneList)) {

                                        // Phones: Add creates the numbers and attaches their ids,
                                        // and Remove detaches them by number. Set detaches every
                                        // current phone, then creates and attaches the listed
                                        // numbers.
                                        switch (op) {
                                        case Add:
                                            phoneId = createPhone(phoneList, phoneType,
                                                    phonePlatform, result);
                                            associatePhone(phoneId, nativeIdentifier,
                                                    result);
                                            break;
                                        case Remove:
                                            disassociatePhone(phoneList, nativeIdentifier,
                                                    result);
                                            break;
                                        case Set:
                                            removeList = new ArrayList<String>();
                                            removeList = getPhones(nativeIdentifier,
                                                    result);
                                            disassociatePhone(removeList,
                                                    nativeIdentifier, result);
                                            phoneId = createPhone(phoneList, phoneType,
                                                    phonePlatform, result);
                                            associatePhone(phoneId, nativeIdentifier,
                                                    result);
                                            break;
                                        }
                                    }

                                }

                                else if (key.equals(PHONE_TYPE) || key.equals(PHONE_PLATFORM)) {
                                    // Read with the phones item through getItemValue().
                                }

                                else {
                                    // The modify client is created on the first plain attribute,
                                    // and the update flag marks that a POST has to be sent.
                                    if (duoClientModify == null) {
                                        String urlModify = this._userUri + "/"
                                                + nativeIdentifier;
                                        duoClientModify = new Http(POST, _host, urlModify);
                                        update = true;
                                    }
                                    // status and enableStatus both write status, and a blank value
                                    // becomes "active". Example: enableStatus "" sends
                                    // status=active, and enableStatus "disabled" sends
                                    // status=disabled.
                                    if ((ATTR_STATUS.equals(key) || ATTR_ENABLE_STATUS
                                            .equals(key))
                                            && (value != null && value.toString()
                                                    .trim().isEmpty())) {
                                        duoClientModify.addParam(ATTR_ENABLE_STATUS.equals(key)
                                                ? ATTR_STATUS : key, STATUS_ACTIVE);
                                    } else {
                                        duoClientModify.addParam(ATTR_ENABLE_STATUS.equals(key)
                                                ? ATTR_STATUS : key, value.toString());
                                    }
                                }
                            }
                        }
                        // One POST carries every plain attribute collected above.
                        if (update == true) {
                            duoClientModify.signRequest(_integrationkey, _secretkey);
                            obj2 = duoClientModify.executeRequest();
                        }
                        // obj2 is set only by a group helper or by the modify POST, so a
                        // phones-only update returns a result without the re-read account.
                        if (obj2 != null) {
                            // Updating the result object to include the
                            // updated account.
                            result.setObject(read(nativeIdentifier));
                        }
                    }
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Schema items are null..........");
                }
            }
        } catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Error while update()" + connEx.getMessage());
                exceptionDescribe(connEx);
            }
            // Every failure, including a missing user found by read(), reaches the caller as a
            // plain ConnectorException carrying only the message.
            throw new ConnectorException(connEx.getMessage());
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting update()...............");
        }
        return result;
    }

    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException {
        Object val = null;
        if (_log.isDebugEnabled()) {
            _log.debug("Entering enable()for account..............." + nativeIdentifier);
        }
        Result result = new Result(Result.Status.Committed);
        try {
            // The status comes from options under "status", then "enableStatus", and defaults to
            // "active" when absent or blank; it is trimmed before sending. A null options map
            // fails inside the try and surfaces as a ConnectorException.
            val = options.get(ATTR_STATUS);
            if (val == null) {
                val = options.get(ATTR_ENABLE_STATUS);
            }
            if (val == null || val.toString().trim().isEmpty()) {
                val = STATUS_ACTIVE;
            }

            getDuoConfigParam();
            String url = this._userUri + "/" + nativeIdentifier;
            Http duoClient = new Http(POST, _host, url);
            String value = val.toString().trim();
            if (_log.isDebugEnabled()) {
                _log.debug("Enable account status is '" + value + "'.");
            }
            duoClient.addParam(ATTR_STATUS, value);
            duoClient.signRequest(_integrationkey, _secretkey);
            duoClient.executeRequest();
            result.setObject(this.read(nativeIdentifier));
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Enable failed. " + e.getMessage());
                exceptionDescribe(e);
            }
            throw new ConnectorException("Enable failed. " + e.getMessage());
        } finally {
            if (_log.isDebugEnabled()) {
                _log.debug("Exiting enable()...............");
            }
        }
        return result;
    }

    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering disable()for account..............." + nativeIdentifier);
        }
        Result result = new Result(Result.Status.Committed);
        try {
            // options are not read here: disabling always sends status "disabled".
            getDuoConfigParam();
            String url = this._userUri + "/" + nativeIdentifier;
            Http duoClient = new Http(POST, _host, url);
            duoClient.addParam(ATTR_STATUS, STATUS_DISABLED);
            duoClient.signRequest(_integrationkey, _secretkey);
            duoClient.executeRequest();
            result.setObject(this.read(nativeIdentifier));
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("disable failed. " + e.getMessage());
                exceptionDescribe(e);
            }
            throw new ConnectorException("disable failed. " + e.getMessage());
        } finally {
            if (_log.isDebugEnabled()) {
                _log.debug("Exiting disable()...............");
            }
        }
        return result;
    }

    @Override
    public Result unlock(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException {
        Object val = null;
        if (_log.isDebugEnabled()) {
            _log.debug("Entering unlock()for account..............." + nativeIdentifier);
        }
        Result result = new Result(Result.Status.Committed);
        try {
            // Unlocking writes a status just as enable() does, taken from the same option keys
            // with the same "active" default.
            val = options.get(ATTR_STATUS);
            if (val == null) {
                val = options.get(ATTR_ENABLE_STATUS);
            }
            if (val == null || val.toString().trim().isEmpty()) {
                val = STATUS_ACTIVE;
            }

            getDuoConfigParam();
            String url = this._userUri + "/" + nativeIdentifier;
            Http duoClient = new Http(POST, _host, url);
            String value = val.toString().trim();
            if (_log.isDebugEnabled()) {
                _log.debug("Unlock account status is '" + value + "'.");
            }
            duoClient.addParam(ATTR_STATUS, value);
            duoClient.signRequest(_integrationkey, _secretkey);
            duoClient.executeRequest();
            result.setObject(this.read(nativeIdentifier));
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Unlock failed. " + e.getMessage());
                exceptionDescribe(e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Unlock failed. " + e.getMessage());
                exceptionDescribe(e);
            }
            throw new ConnectorException("Unlock failed. " + e.getMessage());
        } finally {
            if (_log.isDebugEnabled()) {
                _log.debug("Exiting Unlock()...............");
            }
        }
        return result;
    }

    /**
     * Whitespace-only strings count as empty: "  " returns true.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        }
        return str.trim().length() == 0;
    }

    /**
     * Only the size is checked, so a list holding just a null or blank entry counts as non-empty.
     */
    public static boolean isNullOrEmpty(List list) {
        if (list == null) {
            return true;
        }
        return list.isEmpty();

    }

    /**
     * Nothing to release: each Http client lives only inside one method call.
     */
    public void close() {
    }

    /**
     * Handles the plan's requests one after another and stores each outcome on its request with
     * setResult(). A Throwable from delete, create or update becomes a failed result instead of
     * stopping the loop. Every stored result first passes through setRetryStatus().
     */
    @Override
    public void provision(Plan plan) throws ConnectorException,
    ObjectAlreadyExistsException, ObjectNotFoundException,
    UnsupportedOperationException {
        if (null != plan) {
            if (log.isInfoEnabled()) {
                log.info("Provisioning Plan:");
                log.info(plan.toJson());
            }
            List<Request> requests = plan.getRequests();
            if (null != requests) {
                for (Request req : requests) {
                    String id = req.getId();

                    // if we don't have an id and we are not creating one, bail
                    Request.Operation op = req.getEffectiveOperation();

                    // Only Create may come without an id; every other operation needs one.
                    boolean idRequired = !Request.Operation.Create.equals(op);

                    // A request missing a required id is marked failed and skipped, and processing
                    // continues with the next request.
                    if ((null == id) && idRequired) {
                        Result result = new Result();
                        result.fail(new Exception("Request was missing an id, unable to process request."));
                        req.setResult(result);
                        continue;
                    }

                    if (op == Request.Operation.Delete) {
                        // Delete was requested ...

                        Result result = null;
                        try {
                            // buildOptions() runs inside the try, so its failures are recorded on
                            // the request like those of delete().
                            result = this.delete(id, this.buildOptions(req));
                            if (null == result) {
                                result = new Result();
                            }
                            if (id == null) {
                                req.setId(_internalID);
                            }
                        } catch (Throwable t) {
                            result = new Result();
                            // Deleting an object that does not exist counts as success.
                            if (t instanceof ObjectNotFoundException) {
                                log.info("Converting ObjectNotFouncException to success on op=Delete");
                                result.setStatus(Result.Status.Committed);
                            } else {
                                result.fail(t);
                            }
                        }
                        this.setRetryStatus(result);
                        req.setResult(result);
                    } else {
                        // Either Create or update were requested ...
                        List<Item> schemaItems = req.getSchemaItems();
                        List<Item> systemItems = req.getSystemItems();

                        if (op == Request.Operation.Create) {

                            // The password moves from the system items into the schema items, so
                            // create() receives it like any other item and masks it in its debug
                            // log.
                            Item pwd = Item.remove(systemItems, "*password*");
                            if (null != pwd) {
                                if (null == schemaItems) {
                                    schemaItems = new ArrayList<Item>();
                                }
                                schemaItems.add(pwd);
                            }
                        }

                        Result result = null;

                        try {
                            if (op == Request.Operation.Create) {
                                // Create was requested ...
                                result = this.create(id, schemaItems);

                                if (result == null) {
                                    result = new Result();
                                }
                                // A request created without an id takes the user_id stored by
                                // create() in _internalID.
                                if (id == null) {
                                    req.setId(_internalID);
                                }

                            } else if (null != schemaItems) {
                                result = this.update(id, schemaItems);
                            }
                        } catch (Throwable t) {
                            result = new Result();
                            result.fail(t);
                        }

                        // System items are handled only when there is no result yet or the result
                        // reports isSubmitted(); their messages are merged into an existing
                        // result.
                        if ((result == null) || result.isSubmitted()) {
                            Result result2 = this.doSystemItems(req, systemItems, id);
                            if (result == null) {
                                result = result2;
                            } else if (result2 != null) {
                                result.add(result2.getMessages());
                            }
                        }

                        // An empty result is stored when neither path produced one.
                        if (result == null) {
                            result = new Result();
                        }
                        this.setRetryStatus(result);
                        req.setResult(result);
                    }
                }
            }
        }
    }

    /**
     * Sends one POST per group id to the user's groups path and returns the last response. The
     * list must not be null, since listIterator() is called on it directly; update() checks that
     * before calling.
     */
    private JSONObject associateGroup(List<String> groupList, String nativeIdentifier,
            Result result) {
        if (log.isDebugEnabled()) {
            log.debug("Entering associateGroup()...............");
        }
        JSONObject jsonObject = null;
        Iterator<String> iter = groupList.listIterator();
        while (iter.hasNext()) {
            String groupId = iter.next();
            String url = _userUri + "/" + nativeIdentifier + "/" + ATTR_GROUPS;
            Http duoClient = new Http(POST, _host, url);
            duoClient.addParam(GROUP_ID, groupId);
            try {

                duoClient.signRequest(_integrationkey, _secretkey);
                jsonObject = duoClient.executeRequest();
            } catch (Exception connEx) {

                if (log.isErrorEnabled()) {
                    log.error("Error while associating group with id " + groupId
                            + " to user" + nativeIdentifier + ". "
                            + connEx.getMessage());
                    exceptionDescribe(connEx);
                }
                // The first failure adds a message and throws, so later groups are not attempted
                // and earlier ones stay attached.
                result.add("Failed to associate group");
                throw new ConnectorException(connEx.getMessage());
            }

        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting associateGroup()...............");
        }
        return jsonObject;

    }

    /**
     * A null or empty list sends nothing and returns null; otherwise each group gets a DELETE on
     * the user's groups path followed by its id.
     */
    private JSONObject dissociateGroup(List<String> groupList, String nativeIdentifier,
            Result result) {
        if (log.isDebugEnabled()) {
            log.debug("Entering disAssociateGroup()...............");
        }
        JSONObject jsonObject = null;
        if (!isNullOrEmpty(groupList)) {
            Iterator<String> iter = groupList.listIterator();

            while (iter.hasNext()) {
                String groupId = iter.next();
                String url = _userUri + "/" + nativeIdentifier + "/"
                + ATTR_GROUPS + "/" + groupId;
                Http duoClient = new Http(DELETE, _host, url);
                try {
                    duoClient.signRequest(_integrationkey, _secretkey);
                    jsonObject = duoClient.executeRequest();

                } catch (Exception connEx) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while disassociating group id " + groupId
                                + " to user " + nativeIdentifier + ". "
                                + connEx.getMessage());
                        exceptionDescribe(connEx);
                    }
                    result.add("Failed to disassociate group");
                    throw new ConnectorException(connEx.getMessage());
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting disAssociateGroup()...............");
        }
        return jsonObject;
    }

    /**
     * Returns the ids of the user's current groups. A failed request adds a message to the result
     * and returns null instead of throwing, and an entry lacking group_id is logged and skipped.
     */
    private List<String> getGroups(String nativeIdentifier, Result result) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getGroups()...............");
        }
        String url = _userUri + "/" + nativeIdentifier + "/"
        + ATTR_GROUPS;
        JSONObject resultObj = null;
        JSONArray responseArr = null;
        Http duoClient = new Http(GET, _host, url);
        try {
            duoClient.signRequest(_integrationkey, _secretkey);
            resultObj = duoClient.executeRequest();
            if (resultObj != null) {
                responseArr = resultObj.getJSONArray(KEY_RESPONSE);
            }
        } catch (Exception connEx) {
            if (log.isErrorEnabled()) {
                log.error("Error while retrieving groups" + connEx.getMessage());
                exceptionDescribe(connEx);
            }
            result.add("Failed to retrieve group.");
        }
        List<String> groupList = null;
        if (responseArr != null) {
            groupList = new ArrayList<String>();
            JSONObject responseObj = null;
            for (int i = 0; i < responseArr.length(); i++) {
                try {
                    responseObj = responseArr.getJSONObject(i);
                    String groupId = responseObj.getString(GROUP_ID);
                    groupList.add(groupId);
                } catch (Exception connEx) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while parsing Json Object/Array"
                                + connEx.getMessage());
                        exceptionDescribe(connEx);
                    }
                }

            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting getGroups()...............");
        }
        return groupList;
    }

    /**
     * Returns the toString() of the first item whose name matches exactly, or "" when none does.
     */
    private String getItemValue(List<Item> items, String attrName) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getItemValue()...");
        }
        String itemValue = "";
        for (Item item : items) {
            String key = item.getName();
            Object value = item.getValue();
            if (attrName.equals(key)) {
                itemValue = value.toString();
                break;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting getItemValue()...");
        }
        return itemValue;
    }

}
