/*
 * Provisions accounts and groups on an AR server in one of two modes, chosen by the
 * templateApplication setting. ITSM mode uses the CTM:People, CTM:Support Group and CTM:Support
 * Group Association forms. Remedy mode uses the User and Group forms, where a user's groups live
 * in one separator-joined field. Each public operation calls init for a fresh admin session, picks
 * the form for the mode and objectType, and builds a qualification or an entry ID lookup that asks
 * only for the field IDs getIDs takes from the schema. Results become maps keyed by field ID
 * strings, with coded values replaced by labels in getAccount and the group loops. Aggregation
 * runs through iterate, getObjectsMap and PagingIterator, which share _first, _cnt, _qualInfo,
 * _form, _ids and the page maps, so iterate has to run before pages are pulled.
 */
package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.QuerySourceValues;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RemedyITSMConnector connects to BMC Remedy User and BMC ITSM CTM:People forms
 * to provision Account objects, and to Group form to provision Group object.
 */
public class RemedyITSMConnector extends AbstractConnector {

    /**
     * Connection and paging state shared by every operation on this instance. _cnt is the row
     * offset of the next page and is reset when iterate starts.
     */
    private ARServerUser _arServer;
    private String       _serverName;
    private String       _admin;
    private String       _password;
    /**
     * Rows requested per page by getAccountsMap and getGroupsMap. It is PAGE_SIZE unless the first
     * getObjectsMap call of an iteration finds a pageSize setting, and that value then stays for
     * later iterations on this instance.
     */
    private int          _pageSize;
    private int          _port;
    private String       _appType;
    /**
     * Field ID placed in the qualification string of the current lookup: the login field for
     * accounts, GROUP_ID for groups.
     */
    private int          _id           = 0;
    /**
     * Form targeted by the current lookup or page fetch. It is set by read, getByLoginName and
     * getObjectsMap and read again by the page fetchers and the fallback lookup in read.
     */
    private String       _form         = "";
    /**
     * Filter passed to the latest iterate call. PagingIterator only checks whether it is non-null,
     * and a non-null filter limits the iteration to the first page.
     */
    private Filter       _filter;
    /**
     * Parsed qualification kept from the first page, so every later page reuses the form and
     * condition chosen then.
     */
    private QualifierInfo _qualInfo;
    private List<Entry> _listPriFormEntries;
    private List<QuerySourceValues> _querySourceValues;
    /**
     * Receives the server's total match count from each list call; getByLoginName compares it with
     * one.
     */
    private OutputInteger _nMatches;
    private String        _strQualification;
    /**
     * Field IDs requested from the server. getIDs rebuilds them from the current schema before
     * each fetch, so they follow whichever objectType ran last.
     */
    private int[]         _ids;
    private int           _cnt = 0;

    /**
     * Class-wide logger. Inside the parameterised constructor the log parameter hides it.
     */
    private static Log log = LogFactory.getLog(RemedyITSMConnector.class);

    /**
     * An inner class, which overrides standard java.util.Iterator to create a paging iterator
     *
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {

        private Iterator<Map<String, Object>> itc = it;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> iterator) {
        }

        /**
         * When the current page is used up, a non-null filter ends the iteration; otherwise the
         * next page is fetched and replaces the outer it. With 1200 accounts and a page size of
         * 500, pages start at offsets 0, 500 and 1000, and the fetch at 1500 returns an empty
         * page, so hasNext returns false.
         */
        public boolean hasNext() {
            try {
                if (!it.hasNext()) {
                    if (_filter != null)
                        return false;
                    it = IterateNextPage(null);
                    return it.hasNext();
                } else {
                    return it.hasNext();
                }
            } catch (Exception e) {
                // Only the cause's text reaches the message, so an exception without a cause
                // yields just the fixed prefix.
                String errorMsg = "";
                if ( e.getCause() != null )
                    errorMsg = e.getCause().toString();

                throw new ConnectorException("Failed to Aggregate " + errorMsg);
            }
        }

        /**
         * Reads from the outer it, which hasNext may have replaced with the next page's iterator,
         * then removes the returned element from the collection behind it. For pages after the
         * first, that collection is the live values view of _accounts or _groups, so the entry
         * leaves the map.
         */
        public Map<String, Object> next() {
            obj = it.next();
            if (obj != null) {
                remove();
            }
            return obj;
        }

        public void remove() {
            it.remove();
        }
    }

    /**
     * Iterator over the page being consumed, shared with PagingIterator. iterate sets it to a copy
     * of the first page, and IterateNextPage replaces it for each later page.
     */
    Iterator<Map<String, Object>> it = null; //Variable gets initialised in iterate method.
    /**
     * True until getObjectsMap has loaded the first page. While it is true, that method opens a
     * session, reads pageSize and builds the qualification before fetching.
     */
    boolean _first = true;
    /**
     * Current page of accounts keyed by native ID, the value of field ACCOUNT_ID. It is cleared
     * before each later page is loaded.
     */
    private Map<String, Map<String, Object>> _accounts = new HashMap<String, Map<String, Object>>();

    /**
     * Current page of groups keyed by their GROUP_ID value, cleared before each later page in the
     * same way as _accounts.
     */
    private Map<String, Map<String, Object>> _groups   = new HashMap<String, Map<String, Object>>();

    /**
     * Compared case-insensitively with the templateApplication setting. Most branches treat every
     * value other than ITSM_APP as Remedy mode, while getAccount, setPassword, authenticate and
     * createAccount test REMEDY_APP explicitly.
     */
    private static final String ITSM_APP             = "BMC ITSM - Direct";
    private static final String REMEDY_APP           = "BMC Remedy - Direct";

    /**
     * Form names passed to the server calls. The CTM forms are used in ITSM mode, and User and
     * Group otherwise.
     */
    private static final String ITSM_PEOPLE          = "CTM:People";
    private static final String ITSM_GROUP           = "CTM:Support Group";
    /**
     * Each record of this form links one person (SGP_PERSON_ID) to one support group
     * (SGP_SUPPORT_GROUP_ID). ITSM group membership is read and written only through these
     * records.
     */
    private static final String ITSM_SGP_ASSOCIATION = "CTM:Support Group Association";
    private static final String REMEDY_USER          = "User";
    private static final String REMEDY_GROUP         = "Group";
    /**
     * A schema attribute name, not a field ID. getIDs leaves it out of the requested fields, and
     * the ITSM code carries support group membership under this key.
     */
    private static final String ITSM_GROUPS          = "Groups";

    /**
     * Message numbers searched for in server status lists. GUEST_USER after a login is reported as
     * no such user, AUTH_FAILURE as a failed or wrong password, and NO_SUCH_USER_EXISTS below as
     * ObjectNotFoundException.
     */
    private static final int    GUEST_USER           = 59;
    private static final int    AUTH_FAILURE         = 623;
    /**
     * Group field IDs are kept as strings because they are compared with the string form of entry
     * keys. Their codes are turned into the labels Yes/No, None/View/Change and
     * Regular/Dynamic/Computed.
     */
    private static final String VENDOR_GROUP         = "1000003745";
    private static final String VENDOR               = "0";
    private static final String NOT_VENDOR           = "1";
    private static final String ON_CALL_GROUP        = "1000000902";
    private static final String ON_CALL              = "0";
    private static final String NOT_ON_CALL          = "1";
    private static final String GROUP_TYPE           = "107";
    private static final String GROUP_TYPE_NONE      = "0";
    private static final String GROUP_TYPE_VIEW      = "1";
    private static final String GROUP_TYPE_CHANGE    = "2";
    private static final String GROUP_CATEGORY       = "120";
    private static final String GROUP_CATEGORY_REGULAR= "0";
    private static final String GROUP_CATEGORY_DYNAMIC= "1";
    private static final String GROUP_CATEGORY_COMPUTED= "2";
    
    
    private static final int    NO_SUCH_USER_EXISTS  = 302;

    //Field IDs
    private static final int    GROUP_ID                     = 1;
    private static final int	ITSM_REMEDY_LOGIN_ID         = 4;
    private static final int    REMEDY_LOGIN_ID              = 101;
    /**
     * STATUS is written by enable, disable and delete and decoded in getAccount.
     */
    private static final int    STATUS                       = 7;
    /**
     * Labels stored in the account map in place of the ITSM status codes below.
     */
    private static final String ATTR_VAL_ITSM_ENABLED        = "Enabled";
    private static final String ATTR_VAL_ITSM_PROPOSED       = "Proposed";
    private static final String ATTR_VAL_ITSM_OFFLINE        = "Offine";
    private static final String ATTR_VAL_ITSM_OBSOLETE       = "Obsolete";
    private static final String ATTR_VAL_ITSM_ARCHIVE        = "Archive";
    private static final String ATTR_VAL_ITSM_DELETE         = "Delete";
    /**
     * ITSM status codes. ITSM_DISABLED has the same code as ITSM_OBSOLETE, so an account disabled
     * by this class reads back with the ATTR_VAL_ITSM_OBSOLETE label.
     */
    private static final String ITSM_ENABLED                 = "1";
    private static final String ITSM_PROPOSED                = "0";
    private static final String ITSM_OFFLINE                 = "2";
    private static final String ITSM_OBSOLETE                = "3";
    private static final String ITSM_ARCHIVE                 = "4";
    /**
     * Remedy status codes: enable writes REMEDY_ENABLED and disable writes REMEDY_DISABLED.
     * getAccount flags an account as disabled only for REMEDY_DISABLED.
     */
    private static final String REMEDY_ENABLED               = "0";
    private static final String ITSM_DISABLED                = "3";
    private static final String REMEDY_DISABLED              = "1";
    private static final String ITSM_DELETE                  = "5";
    /**
     * REMEDY_GROUP_LIST holds a user's group IDs, each followed by GROUP_SEPARATOR.
     * REMEDY_GROUP_ID is the Group form field those IDs refer to.
     */
    private static final int    REMEDY_GROUP_LIST            = 104;
    private static final int    REMEDY_GROUP_ID              = 106;
    private static final int    ACCOUNT_ID                   = 1;
    /**
     * Association form fields holding the person's entry ID and the support group's ID.
     */
    private static final int    SGP_PERSON_ID                = 1000000080;
    private static final int    SGP_SUPPORT_GROUP_ID         = 1000000079;
    private static final int    SGP_ID                       = 1;
    /**
     * Kept as strings because setPassword stores them as Hashtable keys and converts them back
     * with Integer.valueOf.
     */
    private static final String ITSM_PASSWORD                = "1000005507";
    private static final String REMEDY_PASSWORD              = "102";
    /**
     * Also compared with Integer.toString of entry keys in getAccount. There code 0 is shown as
     * FORCE_PASSWORD_CHANGE_YES, the label authenticate checks for.
     */
    private static final String FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN = "124";
    private static final String FORCE_PASSWORD_CHANGE_ZERO         = "0";
    private static final String FORCE_PASSWORD_CHANGE_YES          = "Yes";
    private static final String FORCE_PASSWORD_CHANGE_NO           = "No";
    private static final String FORCE_PASSWORD_CHANGE_ONE          = "1";

    /**
     * Field that both create methods fill with the admin login, overwriting any item given for the
     * same field.
     */
    private static final String ADMIN                 = "2";
    /**
     * Default number of rows per page when no pageSize setting is given.
     */
    private static final int    PAGE_SIZE             = 500;
    /**
     * Field ID and codes for the license type. getAccount turns the codes into Read, Fixed or
     * Floating, and unknown codes pass through.
     */
    private static final int    LICENSE_TYPE          = 109;
    private static final String LICENSE_TYPE_READ                      = "0";
    private static final String LICENSE_TYPE_FIXED                     = "1";
    private static final String LICENSE_TYPE_FLOATING                  = "2";
    /**
     * In getAccount, code CLIENT_SENSITIVITY_SENSITIVE reads as Sensitive and every other non-null
     * value as Standard.
     */
    private static final int    CLIENT_SENSITIVITY                     = 1000000027;
    private static final String CLIENT_SENSITIVITY_SENSITIVE           = "0";
    private static final String CLIENT_SENSITIVITY_STANDARD            = "1";
    /**
     * Each CLIENT_TYPE code maps to one label in getAccount, for example CLIENT_TYPE_CONTRACTOR to
     * Contractor. A code outside this list is kept as it is.
     */
    private static final int    CLIENT_TYPE                            = 1000000022;
    private static final String CLIENT_TYPE_OCM                        = "1000";
    private static final String CLIENT_TYPE_OBE                        = "2000";
    private static final String CLIENT_TYPE_FBE                        = "3000";
    private static final String CLIENT_TYPE_HBE                        = "4000";
    private static final String CLIENT_TYPE_CONTRACTOR                 = "5000";
    private static final String CLIENT_TYPE_CM                         = "6000";
    private static final String CLIENT_TYPE_CUSTOMER                   = "7000";
    private static final String CLIENT_TYPE_PROSPECT                   = "8000";
    private static final String CLIENT_TYPE_VM                         = "9000";
    private static final String CLIENT_TYPE_VENDOR                     = "10000";
    private static final int    FULL_TEXT_LICENSE_TYPE                 = 110;
    private static final String FULL_TEXT_LICENSE_TYPE_NONE            = "0";
    private static final String FULL_TEXT_LICENSE_TYPE_FIXED           = "1";
    private static final String FULL_TEXT_LICENSE_TYPE_FLOATING        = "2";
    /**
     * SUPPORT_STAFF_YES reads as Yes and any other code as No. createAccount writes
     * SUPPORT_STAFF_YES only in its follow-up update.
     */
    private static final int    SUPPORT_STAFF                          = 1000000025;
    private static final String SUPPORT_STAFF_YES                      = "0";
    private static final String SUPPORT_STAFF_NO                       = "1";
    /**
     * Held back by createAccount and written together with the support staff flag.
     */
    private static final int    ASSIGNMENT_AVAILABILITY                = 1000000346;
    /**
     * Only UNRESTRICTED_ACCESS_YES is decoded; other non-null codes keep their raw value.
     */
    private static final int    UNRESTRICTED_ACCESS                    = 1000003975;
    private static final String UNRESTRICTED_ACCESS_YES                = "0";
    /**
     * VIP_YES reads as Yes and any other code as No.
     */
    private static final int    VIP                                    = 1000000026;
    private static final String VIP_YES                                = "0";
    private static final String VIP_NO                                 = "1";

    /**
     * Used both to split REMEDY_GROUP_LIST on reading and as the mark appended after every ID on
     * writing, so a written list ends with one separator.
     */
    private static final String GROUP_SEPARATOR                        = ";";


    /**
     * Loads the next page through getObjectsMap and makes it the outer it. When called from
     * PagingIterator, _first is already false, so getObjectsMap clears the map and fetches at the
     * current _cnt offset. The returned iterator walks the map's live values, and an empty page
     * gives an empty iterator.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
        if (log.isDebugEnabled())
            log.debug("Inside IterateNextPage");

        try {
            if (log.isDebugEnabled())
                log.debug("IterateNextPage - Before getObjectsMap().values()");

            it = getObjectsMap().values().iterator();

            if (log.isDebugEnabled())
                log.debug("IterateNextPage - After getObjectsMap().values()");
        } catch ( Exception e ) {

            // Failures become ConnectorException carrying only the cause's text.
            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("IterateNextPage failed with exception" + errorMsg + e);
            throw new ConnectorException("Exception occurred " + errorMsg);
        }
        return it;
    }

    /**
     * Starts with no connection details: _pageSize gets PAGE_SIZE and every other field a null or
     * zero value, so _form starts as null despite its initializer. init and config supply the real
     * values on the first operation.
     */
    public RemedyITSMConnector() throws Exception {

        _serverName          = null;
        _admin               = null;
        _password            = null;
        _pageSize            = PAGE_SIZE;
        _port                = 0;
        _appType             = null;
        _id                  = 0;
        _form                = null;
        _filter              = null;
        _qualInfo            = null;
        _listPriFormEntries  = null;
        _querySourceValues   = null;
        _nMatches            = null;
        _strQualification    = null;

        if (log.isDebugEnabled())
        log.debug("inside default constructor of RemedyITSMConnector");
    }

    /**
     * Passes config and log to AbstractConnector, whose config field every operation reads, then
     * sets the same starting values as the default constructor.
     */
    public RemedyITSMConnector(ConnectorConfig config, eldevan.Log log) throws Exception {
        super(config, log);

        _serverName          = null;
        _admin               = null;
        _password            = null;
        _pageSize            = PAGE_SIZE;
        _port                = 0;
        _appType             = null;
        _id                  = 0;
        _form                = null;
        _filter              = null;
        _qualInfo            = null;
        _listPriFormEntries  = null;
        _querySourceValues   = null;
        _nMatches            = null;
        _strQualification    = null;

        // Here log is the eldevan.Log parameter, not the static field, so this message goes to the
        // logger given by the caller.
        if (log.isDebugEnabled())
        log.debug("Inside parameterised constructor of RemedyITSMConnector");
    }

    /**
     * Logs out the admin session opened by the latest init, if there is one. The object stays
     * assigned to _arServer afterwards.
     */
    public void close() {
        if (log.isDebugEnabled())
        log.debug("inside close");

        if ( _arServer != null ){
        	if (log.isDebugEnabled())
            log.debug("Before logout");
            _arServer.logout();
            if (log.isDebugEnabled())
            log.debug("After logout");
        }
    }

    /**
     * List the features supported by this connector.
     */
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Every Connector.Feature is reported, whatever objectType is passed.
        return Arrays.asList (Connector.Feature.values());
    }


    public List<String> getSupportedObjectTypes () {
        // The list from the superclass is added to in place, so it has to be mutable for these add
        // calls to succeed.
        List<String> types = super.getSupportedObjectTypes();
        types.add("group");
        types.add("account");
        return types;
    }


    /**
     * Initialize the AR System API
     */
    private void init() {

        // Reads server, port, admin and password from config on every call, so changed settings
        // take effect on the next operation. Login problems reach callers as ConnectorException:
        // AR errors carry their message, and a guest login carries "No such user exists."
        if (log.isDebugEnabled())
            log.debug("Inside init");

        // A trimmed, non-blank port is parsed into _port, while a blank one leaves _port as it
        // was. A non-numeric port throws NumberFormatException, which is not caught here.
        String port     = null;
        _serverName     = config.getString("serverName");
        if ( config.getString("port") != null )
            port            = config.getString("port").trim();
        if ( port != null && !port.isEmpty() )
            _port       =  Integer.parseInt(port);
        _admin          = config.getString("admin");
        _password       = config.getString("password");
        // A new ARServerUser is made on every call, and every public operation calls init. Each
        // operation therefore works on a fresh admin session, and the previous one is logged out.
        if ( _arServer != null )
            _arServer.logout();
        _arServer       = new ARServerUser();
        List<StatusInfo> info = null;
        int infoLen = 0;

        if (log.isDebugEnabled()) {
            log.debug("serverName - " + _serverName);
            log.debug("_admin - " + _admin);
        }

        try {
            _arServer.setServer(_serverName);
            // setPort runs whenever a port setting exists, blank included, using whatever _port
            // holds at that point.
            if ( port != null )
                _arServer.setPort(_port);
            _arServer.setUser(_admin);
            _arServer.setPassword(_password);
            _arServer.login();

            if (log.isDebugEnabled())
                log.debug("Login successful");
            //If admin user name is incorrect or if user does not exist
            info =  _arServer.getLastStatus();

            // login can finish without an exception, so the status list is scanned as well, and
            // any GUEST_USER message stops the operation.
            if ( info != null ) {
                infoLen = info.size();
                for ( int i = 0; i < infoLen; i++ ) {
                    if ( info.get(i).getMessageNum() == GUEST_USER ){
                        if (log.isDebugEnabled())
                            log.debug("User name is incorrect, no such user exists");
                        throw new ConnectorException("No such user exists.");
                    }
                }
            }

            if (log.isDebugEnabled())
                log.debug("Exiting init");
        }
        catch ( ARException e ) {
            // The ConnectorException thrown above is not an ARException and leaves the method
            // unchanged; only AR errors are converted here.
            if (log.isDebugEnabled())
                log.debug(e.getMessage());
            throw new ConnectorException(e.getMessage());
        }
    }


    /**
     * Tests the connection to the connected system.
     */
    @Override
    public void testConnection() throws ConnectorException {

        // The test passes when init logs in and finds no GUEST_USER status. The admin session
        // stays open until the next init or close.
        if (log.isDebugEnabled())
            log.debug("Inside test connection");

        try {
            if (log.isDebugEnabled())
                log.debug("Before init");

            init();

            if (log.isDebugEnabled())
                log.debug("After init");

        } catch ( Exception e ) {
            if (log.isDebugEnabled())
                log.debug("Test Connection failed " + e.getMessage());

            // Every failure, whether already a ConnectorException or not, is wrapped again with
            // the test-failure prefix.
            throw new ConnectorException (
                "Test Connection failed with exception - " + e.getMessage());
        }
    }


    /**
     * Method to get Account details for a given login name
     */
    private Map<String, Object> getByLoginName(String nativeIdentifier)
            throws ARException, ConnectorException, ObjectNotFoundException {

        // Needs a session from init. It selects the login field and people form for the mode, then
        // looks for the single entry whose login equals nativeIdentifier. Along the way it sets
        // _id, _form, _qualInfo, _nMatches, _ids and _listPriFormEntries, and read's fallback
        // lookup reuses _form and _ids.
        Map<String, Object> account = new HashMap<String, Object>();
        if ( _appType == null )
        _appType = config.getString("templateApplication");

        if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
            _id   = ITSM_REMEDY_LOGIN_ID;
            _form = ITSM_PEOPLE;
        } else {
            _id   = REMEDY_LOGIN_ID;
            _form = REMEDY_USER;
        }

        // Quotes inside the value are doubled. In ITSM mode, jdoe gives ('4' = "jdoe" ) and a"b
        // gives ('4' = "a""b" ).
        _strQualification
            = "('" + _id + "' = \"" + escapeQualificationValue(nativeIdentifier) + "\" )";
        if (log.isDebugEnabled())
        log.debug("_strQualification - " + _strQualification);

        _qualInfo         = _arServer.parseQualification
                            (_form, _strQualification);
        _nMatches         = new OutputInteger();

        if (log.isDebugEnabled())
            log.debug("Before getIDs");

        getIDs();

        if (log.isDebugEnabled())
            log.debug("Before getListEntryObjects");

        // Fetches at most one entry from offset 0, but _nMatches receives the total number of
        // matches on the server.
        _listPriFormEntries = _arServer.getListEntryObjects(_form,
                                                   _qualInfo, 0, 1, null, _ids, true, _nMatches);

        if (log.isDebugEnabled())
            log.debug("After getListEntryObjects");
        // Exactly one match is required. No match ends in ObjectNotFoundException, and so do two
        // users sharing the login, even though one entry was fetched.
        if (_nMatches.toString().equalsIgnoreCase("1")) {
            for (Entry entry: _listPriFormEntries) {
                if ( entry != null ) {

                    if (log.isDebugEnabled())
                        log.debug("Before getAccount");

                    getAccount(account, entry);
                    if (log.isDebugEnabled())
                        log.debug("After getAccount");
                    // A disabled account is rejected with the exact message that read looks for,
                    // so the two strings have to stay equal.
                    if ( account.containsKey("*disabled*") ){
                        if (log.isDebugEnabled())
                            log.debug("Account is disbaled.  Cannot login");
                        throw new ConnectorException("Disabled Account");
                    }
                }
            }
        } else {
            if (log.isDebugEnabled())
            log.debug("getByLoginName failed with exception - ObjectNotFound");
            throw new ObjectNotFoundException();
        }

        return account;
    }


    /**
     * Method to get Account or Group details for a given native identity
     */
    public Map<String, Object> read(String nativeIdentifier)
        throws ConnectorException,ObjectNotFoundException,
        UnsupportedOperationException {

        // Each read starts a fresh admin session and rereads the mode. Accounts are looked up
        // first by login name and then by entry ID, while groups are looked up only by entry ID.
        // For any other objectType the result is an empty map.
        if (log.isDebugEnabled())
        log.debug("Inside read");

        Entry entry;
        Map  object = new HashMap();
        _appType    = config.getString("templateApplication");
        if (log.isDebugEnabled())
        log.debug("Application tpye is - " + _appType);

        try {
            if (log.isDebugEnabled())
                log.debug("Before init");

            init();

            if (log.isDebugEnabled())
                log.debug("After init");

            if ("account".equals(objectType)) {
                if (log.isDebugEnabled())
                    log.debug("Object Type - Account");

                // Sets the same form that getByLoginName picks. The fallback getEntry below reuses
                // _form and the _ids left by that call.
                if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                    _id   = ITSM_REMEDY_LOGIN_ID;
                    _form = ITSM_PEOPLE;
                } else {
                    _id   = REMEDY_LOGIN_ID;
                    _form = REMEDY_USER;
                }

                try {
                    //Get user with login name
                    object = getByLoginName(nativeIdentifier);
                } catch ( Exception e ) {
                    // Only the disabled-account case is rethrown. Every other failure,
                    // ObjectNotFoundException included, moves on to the entry ID lookup.
                    if ( e.getMessage() != null &&   e.getMessage().equalsIgnoreCase("Disabled Account")) {
                        throw new ConnectorException("Disabled Account");
                    } else {
                        // In this fallback, nativeIdentifier is taken as the entry ID. An AR error
                        // from the lookup goes to the outer catch, where a NO_SUCH_USER_EXISTS
                        // status becomes ObjectNotFoundException.
                        if (log.isDebugEnabled())
                            log.debug("Exception in getByLoginName.  Try to find user by identityAttribute");

                            //If no user found with matched login name try with identity attribute
                        entry = _arServer.getEntry(_form, nativeIdentifier, _ids);

                        if (log.isDebugEnabled())
                            log.debug("Before getAccount");
                        getAccount(object, entry);
                    }
                }
            } else if ( "group".equals(objectType) ) {
                if (log.isDebugEnabled())
                    log.debug("Object Type - Group");

                // Groups are read only by entry ID; no name lookup is tried.
                if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                    _form = ITSM_GROUP;
                } else {
                    _form = REMEDY_GROUP;
                }

                if (log.isDebugEnabled())
                    log.debug("Before getIDs");

                // Fills _ids from the group schema, which getIDs chooses because objectType is
                // group here.
                getIDs();

                if (log.isDebugEnabled())
                    log.debug("Before getEntry");

                //Retrieve Group object's attributes
                entry = _arServer.getEntry(_form, nativeIdentifier, _ids);

                if (log.isDebugEnabled())
                    log.debug("After getEntry");

                String key   = null;
                String value = null;

                // Keys are field IDs as strings. The four coded fields are stored as labels, and
                // an unrecognised code stores nothing: for VENDOR_GROUP, 0 gives Yes, 1 gives No
                // and 2 leaves the key out. Every other field is copied as text.
                for ( Map.Entry<Integer, Value> fieldIdVal : entry.entrySet() ) {
                    key   = fieldIdVal.getKey().toString();
                    value = fieldIdVal.getValue().toString();

                    if ( key.equalsIgnoreCase(VENDOR_GROUP) ) {
                        if ( value.equalsIgnoreCase(VENDOR) ) {
                            object.put(key, "Yes");
                        } else if ( value.equalsIgnoreCase(NOT_VENDOR) ) {
                            object.put(key, "No");
                        }
                    } else if ( key.equalsIgnoreCase(ON_CALL_GROUP) ) {
                        if ( value.equalsIgnoreCase(ON_CALL) ) {
                            object.put(key, "Yes");
                        } else if ( value.equalsIgnoreCase(NOT_ON_CALL) ) {
                            object.put(key, "No");
                        }
                    } else if (key.equalsIgnoreCase(GROUP_TYPE)) {
                        if (value.equalsIgnoreCase(GROUP_TYPE_NONE)) {
                            object.put(key, "None");
                        } else if (value.equalsIgnoreCase(GROUP_TYPE_VIEW)) {
                            object.put(key, "View");
                        } else if (value.equalsIgnoreCase(GROUP_TYPE_CHANGE)) {
                            object.put(key, "Change");
                        }
                    } else if (key.equalsIgnoreCase(GROUP_CATEGORY)) {
                        if (value.equalsIgnoreCase(GROUP_CATEGORY_REGULAR)) {
                            object.put(key, "Regular");
                        } else if (value.equalsIgnoreCase(GROUP_CATEGORY_DYNAMIC)) {
                            object.put(key, "Dynamic");
                        } else if (value.equalsIgnoreCase(GROUP_CATEGORY_COMPUTED)) {
                            object.put(key, "Computed");
                        }
                    } else {
                        object.put(key, value);
                    }
                }

            }

        }
        catch (ARException e) {

            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("Read failed with exception " + errorMsg + e);
            // Any NO_SUCH_USER_EXISTS message in the server's status list gives
            // ObjectNotFoundException. Every other AR error becomes ConnectorException with the
            // cause's text.
            List<StatusInfo> info =  e.getLastStatus();
            if ( info != null ) {
                int infoLen = info.size();
                for ( int i = 0; i < infoLen; i++ ) {
                    if ( info.get(i).getMessageNum() == NO_SUCH_USER_EXISTS ){
                        if (log.isDebugEnabled())
                            log.debug("No such user exists");
                        throw new ObjectNotFoundException();
                    }
                }
            }
            throw new ConnectorException (
                "Exception occurred " + errorMsg);

        }
        return object;
    }


    /**
     * Iterates over the Account or Group objects of the application, one page at a time.
     * @param filter if not null, only the first page is returned
     */
    public Iterator<Map<String, Object>> iterate(Filter filter) {

        // Resets the paging state so a new iteration starts at offset 0 with a new session. It
        // then loads the first page and wraps the result in PagingIterator, which fetches later
        // pages on demand.
        if (log.isDebugEnabled())
        log.debug("Inside iterate");

        this._filter = filter;
        _cnt   = 0;
        _first = true;

        if (log.isDebugEnabled())
        log.debug("Before getObjectsMap().values()");
        try {
            // The first page is copied into a new list, so removals made by PagingIterator.next
            // leave the map untouched for that page; later pages are iterated in place. A null map
            // for an unknown objectType fails here and is reported as Failed to Aggregate.
            it = new ArrayList<Map<String,Object>>(getObjectsMap().values()).iterator();
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("iterate failed with exception " + e);
            throw new ConnectorException("Failed to Aggregate " + e.getMessage());
        }
        if (log.isDebugEnabled())
        log.debug("After getObjectsMap().values()");
        return new PagingIterator(it);
    }

    /**
     * Retrieve attributes which are returned from Remedy User or CTM:People object or Group Object
     */
    private void getIDs() {

        // Rebuilds _ids from the schema of the current objectType, parsing every attribute name as
        // a field ID except the Groups attribute. It also sets _appType from config when that is
        // still null. A non-numeric attribute name throws NumberFormatException.
        if (log.isDebugEnabled())
        log.debug("Inside getIDs");

        int i = 0;
        int listLen = 0;

        // Any objectType other than account uses the group schema.
        if (objectType.equalsIgnoreCase("account")) {
            schema = config.getSchema("account");
        } else {
            schema = config.getSchema("group");
        }
        if ( _appType == null)
            _appType = config.getString("templateApplication");

        //Retrieve attributes of Account or Group object
        if (log.isDebugEnabled())
        log.debug("Before schema.getAttributes()");

        List<Schema.Attribute> listAttribute = schema.getAttributes();
        listLen = listAttribute.size();

        if (log.isDebugEnabled())
        log.debug("listAttribute.size() - " + listLen);

        /**
         * If the application is ITSM and object is Account,
         * get filedIds of attributes except "Groups" attribute.
         * Groups attribute corresponds to support group
         * association form
         */
        if ( _appType.equalsIgnoreCase(ITSM_APP)
                && objectType.equalsIgnoreCase("account")) {
            // In ITSM account mode the array has one slot less, for the Groups attribute, so the
            // schema is expected to hold exactly one. With attributes 1, 4, 7 and Groups, the
            // array is {1, 4, 7}.
            _ids = new int[listLen-1];
        } else {
            _ids = new int[listLen];
        }

        // The loop skips Groups in every mode and fills the array in schema order.
        for ( Schema.Attribute attribute: listAttribute ) {
            if ( !attribute.getName().equalsIgnoreCase(ITSM_GROUPS) ) {
                _ids[i] = Integer.parseInt(attribute.getName());
                i++;
            }
        }

        if (log.isDebugEnabled())
        log.debug("Exiting getIDs");
    }


    /**
     * Method to check if user or group exists
     */
    private void checkIfExists(String form, String nativeIdentifier) throws ARException {
        // Existence is shown only by getEntry returning normally. A missing entry surfaces as the
        // ARException from getEntry, which each caller turns into its own exception. As a side
        // effect, _ids is rebuilt.
        Entry entry;

        //Check if user exists
        getIDs();

        if (log.isDebugEnabled())
            log.debug("Before getEntry");

        entry = _arServer.getEntry(form, nativeIdentifier, _ids);

        if (log.isDebugEnabled())
            log.debug("After getEntry");
    }


    /**
     *  Private method for creating account or group objects with attributes
     */
    private Map<String, Map<String,Object>> getObjectsMap() throws Exception {
        // Returns the map filled with the current page. On the first call of an iteration it logs
        // in and sets the page size, mode, form, qualification and field list. On later calls it
        // reuses all of these, clearing the map and fetching the next page. It returns null for an
        // objectType other than account or group.
        if (log.isDebugEnabled())
        log.debug("Inside getObjectsMap");

        Map object = null;
        String  nativeID = "";

        if (_first) {

            if (log.isDebugEnabled())
            log.debug("After _first");

            if (log.isDebugEnabled())
            log.debug("Before init");

             init();

            if(log.isDebugEnabled())
            log.debug("After init");

            //Size of the list returned
	          String pageSize = config.getString("pageSize");
	          // A pageSize setting has to be an integer; otherwise NumberFormatException ends the
	          // iteration with Failed to Aggregate.
	          if ( pageSize != null )
                _pageSize = Integer.parseInt(config.getString("pageSize"));

            _appType = config.getString("templateApplication");

            if("account".equals(objectType)) {
                if(log.isDebugEnabled())
                log.debug("Object type - Account");

                if(_appType.equalsIgnoreCase(ITSM_APP)) {
                    _id   = ITSM_REMEDY_LOGIN_ID;
                    _form = ITSM_PEOPLE;
                } else {
                    _id   = REMEDY_LOGIN_ID;
                    _form	= REMEDY_USER;
                }

                // Matches entries with a LIKE on the login field; in Remedy mode this gives ('101'
                // LIKE "%" ).
                _strQualification
                = "('" + _id + "' LIKE \"%\" )";
                if (log.isDebugEnabled())
                log.debug("_strQualification - " + _strQualification);

                _qualInfo         = _arServer.parseQualification
                (_form, _strQualification);
                _nMatches         = new OutputInteger();

                if (log.isDebugEnabled())
                log.debug("Before getIDs");
                getIDs();

                if (log.isDebugEnabled())
                log.debug("Before getAccountsList");

                getAccountsMap();

                if (log.isDebugEnabled())
                log.debug("After getAccountsList");

                // From here on, the qualification, form and field IDs built above are reused for
                // every later page of this iteration.
                _first = false;
                if (log.isDebugEnabled())
                log.debug("Before return accounts");

                return _accounts;
            } else if ("group".equals(objectType)) {
                if(log.isDebugEnabled())
                log.debug("Object Type - Group");

                // Both modes use GROUP_ID as the qualification field; only the form differs.
                if(_appType.equalsIgnoreCase(ITSM_APP)) {
                    _id       = GROUP_ID;
                    _form     = ITSM_GROUP;
                } else {
                    _id       = GROUP_ID;
                    _form     = REMEDY_GROUP;
                }

                _strQualification = "('" + _id + "' LIKE \"%\" )";
                if (log.isDebugEnabled())
                log.debug("_strQualification - " + _strQualification);

                _qualInfo         = _arServer.parseQualification
                (_form, _strQualification);
                _nMatches         = new OutputInteger();

                if (log.isDebugEnabled())
                log.debug("Before getIDs");
                getIDs();

                if (log.isDebugEnabled())
                log.debug("Before getAccountsList");

                getGroupsMap();

                if (log.isDebugEnabled())
                log.debug("After getAccountsList");

                _first = false;
                if (log.isDebugEnabled())
                log.debug("Before return groups");

                return _groups;
            }
        } else {

            if (log.isDebugEnabled())
            log.debug("_first=false");

            if("account".equals(objectType)){

            	// The map is emptied so it holds only the new page. An empty page leaves it empty,
            	// which ends PagingIterator.
            	_accounts.clear();

                if (log.isDebugEnabled())
                log.debug("Before getAccountsList");

                getAccountsMap();

                if (log.isDebugEnabled())
                log.debug("After getAccountsList");

                if (log.isDebugEnabled())
                log.debug("Before return accounts");

                return _accounts;
            } else if ("group".equals(objectType)) {
                _groups.clear();

                getGroupsMap();
                if (log.isDebugEnabled())
                log.debug("Before return groups");

                return _groups;
            }

        }
        if (log.isDebugEnabled())
        log.debug("Exiting getObjectsMap");

        return null;
    }


    /**
     * Get Groups map
     * @throws ARException
     */
    private void getGroupsMap() throws ARException {
        // Fetches one page of group entries with the prepared qualification and fields. Each entry
        // becomes a map of labels and text, stored in _groups under its GROUP_ID value.
        Map object = new HashMap();
        String  nativeID = "";

        if (log.isDebugEnabled())
        log.debug("Before getListEntryObjects");

        _listPriFormEntries = _arServer.getListEntryObjects(_form, _qualInfo,
                                                            _cnt, _pageSize, null, _ids, true, _nMatches);
        if (log.isDebugEnabled())
        log.debug("_cnt - " + _cnt);
        // The offset moves on before the rows are processed. With a page size of 500, successive
        // calls read from offsets 0, 500 and 1000.
        _cnt = _cnt + _pageSize;

        if (log.isDebugEnabled())
        log.debug("_cnt - " + _cnt);

        int  listPriFormEntriesLen = _listPriFormEntries.size();

        if(listPriFormEntriesLen > 0) {

            if (log.isDebugEnabled())
            log.debug("Inside if(listPriFormEntriesLen > 0)");

            String key   = null;
            String value = null;

            for(Entry priFormEntry: _listPriFormEntries) {
                if(priFormEntry != null) {
                    object = new HashMap();

                    // Same decoding as in read: an unrecognised code for one of the four coded
                    // fields is left out of the map.
                    for ( Map.Entry<Integer, Value> fieldIdVal : priFormEntry.entrySet() ) {
                        key   = fieldIdVal.getKey().toString();
                        value = fieldIdVal.getValue().toString();

                        if ( key.equalsIgnoreCase(VENDOR_GROUP) ) {
                            if ( value.equalsIgnoreCase(VENDOR) ) {
                                object.put(key, "Yes");
                            } else if ( value.equalsIgnoreCase(NOT_VENDOR) ) {
                                object.put(key, "No");
                            }

                        } else if ( key.equalsIgnoreCase(ON_CALL_GROUP) ) {
                            if ( value.equalsIgnoreCase(ON_CALL) ) {
                                object.put(key, "Yes");
                            } else if ( value.equalsIgnoreCase(NOT_ON_CALL) ) {
                                object.put(key, "No");
                            }

                        } else if (key.equalsIgnoreCase(GROUP_TYPE)) {
                            if (value.equalsIgnoreCase(GROUP_TYPE_NONE)) {
                                object.put(key, "None");
                            } else if (value.equalsIgnoreCase(GROUP_TYPE_VIEW)) {
                                object.put(key, "View");
                            } else if (value.equalsIgnoreCase(GROUP_TYPE_CHANGE)) {
                                object.put(key, "Change");
                            }
                        } else if (key.equalsIgnoreCase(GROUP_CATEGORY)) {
                            if (value.equalsIgnoreCase(GROUP_CATEGORY_REGULAR)) {
                                object.put(key, "Regular");
                            } else if (value.equalsIgnoreCase(GROUP_CATEGORY_DYNAMIC)) {
                                object.put(key, "Dynamic");
                            } else if (value.equalsIgnoreCase(GROUP_CATEGORY_COMPUTED)) {
                                object.put(key, "Computed");
                            }
                        } else if ( fieldIdVal.getKey() == GROUP_ID) {
                            nativeID = value;
                            object.put(key, value);
                        } else {
                            object.put(key, value);
                        }
                    }
                    if (log.isDebugEnabled())
                    log.debug("nativeID - " + nativeID);

                    // A later entry with the same ID replaces the earlier one.
                    _groups.put(nativeID, object);
                }
            }
        }
    }

    /**
     * Private method to obtain users as Map, after processing the
     * list of Entry objects
     * @throws ARException
     */
    private void getAccountsMap() throws ARException {
        // Fetches one page of accounts at offset _cnt and stores each entry's decoded map in
        // _accounts, under the native ID that getAccount returns. In ITSM mode getAccount also
        // queries the association form, so each account costs at least one more server call.
        Map object   = new HashMap();
        String nativeID = "";

        _listPriFormEntries = _arServer.getListEntryObjects(_form, _qualInfo,
                                                             _cnt, _pageSize, null, _ids, true, _nMatches);

        if (log.isDebugEnabled())
        log.debug("_cnt - " + _cnt);

        // Same offset rule as getGroupsMap. _cnt is shared by accounts and groups and is reset
        // to 0 by each call to iterate.
        _cnt = _cnt + _pageSize;

        if (log.isDebugEnabled())
        log.debug("_cnt - " + _cnt);

        int  listPriFormEntriesLen = _listPriFormEntries.size();

        if(listPriFormEntriesLen > 0) {

            if (log.isDebugEnabled())
            log.debug("Inside if(listPriFormEntriesLen > 0)");

            for(Entry priFormEntry: _listPriFormEntries) {

                if(priFormEntry != null) {
                    object = new HashMap();

                    if (log.isDebugEnabled())
                    log.debug("Before getAccount");

                    nativeID = getAccount(object, priFormEntry);
                    if (log.isDebugEnabled()) {
                        log.debug("After getAccount");
                        log.debug("nativeID - " + nativeID);
                    }
                    // Keyed by the ACCOUNT_ID value, so a duplicate ID overwrites the earlier map.
                    _accounts.put(nativeID, object);
                }
            }

        }
    }


    /**
     *  This method gets the attributes of an account as map, mainly checks for
     *  if the account is enabled/disabled and also checks
     * for how much value a field needs to be processed and sent in Map
     * @throws ARException
     *
     */
    private String getAccount(Map<String, Object> account, Entry entry) throws ARException {

    	// Fills account from entry. Coded fields become labels, and the status becomes a label
    	// plus a *disabled* marker. The Remedy group list becomes a list of group entry IDs, and
    	// in ITSM mode the support group IDs are added under Groups. Returns the ACCOUNT_ID value,
    	// or an empty string if the entry lacks that field.
    	if (log.isDebugEnabled())
            log.debug("Inside getAccount");
    	String nativeID = "";
    	String strQualification = "";
    	String value = "";
    	int    key = 0;
        String[] tokens = null;
        List groupList = null;
        List<Entry> listGroupFormEntries = null;

        for ( Map.Entry<Integer, Value> fieldIdVal : entry.entrySet() ) {

                key   = fieldIdVal.getKey();
                value = fieldIdVal.getValue().toString();

                /**
                 *  If the value contains 0 or 1 then do further processing
                 *  or leave as it is!
                 */
                if ( Integer.toString(key).equalsIgnoreCase(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN) ) {
                    if (  value != null ) {
                        if ( value.equalsIgnoreCase(FORCE_PASSWORD_CHANGE_ZERO) ) {
                            value = FORCE_PASSWORD_CHANGE_YES;
                        }

                    } else {
                        value = FORCE_PASSWORD_CHANGE_NO;
                    }

                }

                // Codes 0, 1 and 2 become Read, Fixed and Floating; any other value is stored as
                // received.
                if ( key == LICENSE_TYPE && value != null) {
                    if ( value.equalsIgnoreCase(LICENSE_TYPE_READ) )
                        value = "Read";
                    else if ( value.equalsIgnoreCase(LICENSE_TYPE_FIXED) )
                        value = "Fixed";
                    else if ( value.equalsIgnoreCase(LICENSE_TYPE_FLOATING) )
                        value = "Floating";
                }

                // Everything except CLIENT_SENSITIVITY_SENSITIVE is labelled Standard.
                if ( key == CLIENT_SENSITIVITY && value != null ) {
                    if ( value.equalsIgnoreCase(CLIENT_SENSITIVITY_SENSITIVE) )
                        value = "Sensitive";
                    else
                        value = "Standard";
                }

                if ( key == FULL_TEXT_LICENSE_TYPE && value != null ) {
                    if ( value.equalsIgnoreCase(FULL_TEXT_LICENSE_TYPE_NONE) )
                        value = "None";
                    else if ( value.equalsIgnoreCase(FULL_TEXT_LICENSE_TYPE_FIXED) )
                        value = "Fixed";
                    else if ( value.equalsIgnoreCase(FULL_TEXT_LICENSE_TYPE_FLOATING) )
                        value = "Floating";
                }

                // Ten codes are relabelled, for example CLIENT_TYPE_OBE to Office-Based Employee.
                // An unlisted code is stored unchanged.
                if ( key == CLIENT_TYPE && value != null ) {
                    if ( value.equalsIgnoreCase(CLIENT_TYPE_OCM) )
                        value = "Operating Company Menu";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_OBE) )
                        value = "Office-Based Employee";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_FBE) )
                        value = "Field-Based Employee";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_HBE) )
                        value = "Home-Based Employee";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_CONTRACTOR) )
                        value = "Contractor";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_CM) )
                        value = "Customer Menu";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_CUSTOMER) )
                        value = "Customer";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_PROSPECT) )
                        value = "Prospect";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_VM) )
                        value = "Vendor Menu";
                    else if ( value.equalsIgnoreCase(CLIENT_TYPE_VENDOR) )
                        value = "Vendor";
                }

                // Only SUPPORT_STAFF_YES gives Yes; every other code gives No.
                if ( key == SUPPORT_STAFF && value != null ) {
                    if ( value.equalsIgnoreCase(SUPPORT_STAFF_YES) )
                        value = "Yes";
                    else
                        value = "No";
                }

                // Only UNRESTRICTED_ACCESS_YES is relabelled. A null value gives No, and other
                // codes stay raw.
                if ( key == UNRESTRICTED_ACCESS ) {
                    if (  value != null ) {
                        if ( value.equalsIgnoreCase(UNRESTRICTED_ACCESS_YES) ) {
                            value = "Yes";
                        }

                    } else {
                        value = "No";
                    }

                }

                // VIP_YES gives Yes and every other code gives No.
                if ( key == VIP ) {
                    if ( value.equalsIgnoreCase(VIP_YES) )
                        value = "Yes";
                    else
                        value = "No";
                }

                // The native ID comes from this field, which is also stored under its own key by
                // the general branch below.
                if ( key == ACCOUNT_ID ) {
                    nativeID = value;
                }

                // In ITSM mode, every code except ITSM_ENABLED adds *disabled*, which
                // getByLoginName and read reject. The six known codes are stored as labels: code 2
                // marks the account disabled and stores ATTR_VAL_ITSM_OFFLINE under key 7. An
                // unknown code stores no status at all.
                if ( key == STATUS) {
                    if (_appType.equalsIgnoreCase(ITSM_APP)) {
                        if (!value.equalsIgnoreCase(ITSM_ENABLED)) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is disabled");
                            account.put("*disabled*", true);
                        }
                        if ( value.equalsIgnoreCase(ITSM_PROPOSED) ) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is proposed");
                            account.put(Integer.toString(STATUS), ATTR_VAL_ITSM_PROPOSED);
                            continue;
                        }
                        if (value.equalsIgnoreCase(ITSM_ARCHIVE)) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is archived");
                            account.put(Integer.toString(STATUS), ATTR_VAL_ITSM_ARCHIVE);
                            continue;
                        }
                        if (value.equalsIgnoreCase(ITSM_OFFLINE)) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is offline");
                            account.put(Integer.toString(STATUS), ATTR_VAL_ITSM_OFFLINE);
                            continue;
                        }
                        if (value.equalsIgnoreCase(ITSM_OBSOLETE)) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is obsolete");
                            account.put(Integer.toString(STATUS), ATTR_VAL_ITSM_OBSOLETE);
                            continue;
                        }
                        if (value.equalsIgnoreCase(ITSM_ENABLED)) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is enabled");
                            account.put(Integer.toString(STATUS), ATTR_VAL_ITSM_ENABLED);
                            continue;
                        }
                        if (value.equalsIgnoreCase(ITSM_DELETE)) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is deleted");
                            account.put(Integer.toString(STATUS), ATTR_VAL_ITSM_DELETE);
                            continue;
                        }
                    } else {

                        // In Remedy mode only REMEDY_DISABLED adds *disabled*, and the status
                        // field itself is never copied into the map.
                        if ( value.equalsIgnoreCase(REMEDY_DISABLED) ) {
                            if (log.isDebugEnabled())
                                log.debug(nativeID + " is disabled");
                            account.put("*disabled*", true);
                        }
                    }
                } else {
                    if ( key == REMEDY_GROUP_LIST ) {
                        // Only in REMEDY_APP mode is the group list resolved. Each non-empty token
                        // is looked up as a REMEDY_GROUP_ID on the Group form, and the matching
                        // entries' IDs are collected. For 3;7; two queries run, ('106' = 3) and
                        // ('106' = 7), and the resulting list replaces the raw string. Tokens go
                        // into the qualification unquoted.
                        if ( _appType.equalsIgnoreCase(REMEDY_APP) ) {
                            if(value != null){
                                tokens = value.split(GROUP_SEPARATOR);
                                groupList = new ArrayList();
                                int[] fieldIds = {GROUP_ID,
                                        REMEDY_GROUP_ID};

                                int tokensLen = tokens.length;
                                for (int i = 0; i < tokensLen; i++) {
                                    if (!tokens[i].equalsIgnoreCase("")) {
                                        strQualification = "('" +
                                            REMEDY_GROUP_ID + "' = " + tokens[i] + ")";
                                        QualifierInfo qualInfo = _arServer.parseQualification(REMEDY_GROUP, strQualification);
                                        OutputInteger nMatches = new OutputInteger();

                                        listGroupFormEntries = _arServer.getListEntryObjects(REMEDY_GROUP, qualInfo,
                                                                                             0, 1000, null, fieldIds, true,
                                                                                             nMatches);
                                        for (Entry groupEntry : listGroupFormEntries) {
                                            for (Map.Entry<Integer, Value> fieldVal : groupEntry.entrySet()) {
                                                if ( fieldVal.getKey() == GROUP_ID ) {
                                                    groupList.add(fieldVal.getValue().toString());
                                                }
                                            }
                                        }
                                    }
                                }
                             account.put(Integer.toString(REMEDY_GROUP_LIST), groupList);
                            }
                            // continue keeps the raw list from being stored as well. When the
                            // value is null, nothing is stored for this field.
                            continue;
                        }
                    }
                    // Every other field, decoded or not, is stored under its field ID as a string.
                    account.put(fieldIdVal.getKey().toString(), value);
                }

        }

        /**
         *  Get list of all support groups, user belongs to
         */
        if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
            // Uses the native ID found in the loop, so field ACCOUNT_ID has to be among the
            // requested fields for this query to match the person.
            strQualification = "('" + SGP_PERSON_ID + "' = \"" + escapeQualificationValue(nativeID) +
                                "\" )";
            QualifierInfo qualInfo = _arServer.parseQualification (ITSM_SGP_ASSOCIATION,
                                                          strQualification);
            OutputInteger nMatches = new OutputInteger();
            int[] fieldIds = new int[1];
            fieldIds[0]   = SGP_SUPPORT_GROUP_ID;
            int init      = 0;
            int max       = 1000;
            List<Entry> listAssociationFormEntries = null;
            List<String> groups = new ArrayList<String>();
            int listAssociationFormEntriesLen = 0;
            // Support group IDs are read in pages of 1000 until a page comes back short. 2300
            // associations take pages of 1000, 1000 and 300, and exactly 1000 takes one extra,
            // empty page. The list is stored under Groups even when it is empty.
            do {

                if (log.isDebugEnabled())
                    log.debug("Before getListEntryObjects for ITSM connections");

                listAssociationFormEntries =
                    _arServer.getListEntryObjects(ITSM_SGP_ASSOCIATION, qualInfo,
                                                               init, max, null, fieldIds, true, nMatches);
                    init = init + max;
                    listAssociationFormEntriesLen = listAssociationFormEntries.size();

                if (listAssociationFormEntries.size() > 0) {

                    for (Entry priAssociationEntry : listAssociationFormEntries) {
                        for (Map.Entry<Integer, Value> fieldIdVal :
                                priAssociationEntry.entrySet()) {
                            if ( fieldIdVal.getKey() == SGP_SUPPORT_GROUP_ID ) {
                                groups.add(fieldIdVal.getValue().toString());
                            }
                        }
                    }
                }
            } while ( listAssociationFormEntriesLen >= max);
            account.put(ITSM_GROUPS, groups);
        }

        if (log.isDebugEnabled())
        log.debug("Exiting getAccount");

        return nativeID;
    }


    /**
     * Disables an account by writing only the STATUS field with the mode's disabled code. When a
     * password is reset, init runs twice, once inside setPassword and once here, so the status
     * change uses its own session.
     */
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options)
        throws ConnectorException,ObjectNotFoundException {

        if (log.isDebugEnabled())
        log.debug("Inside disable");

        Result result = new Result(Result.Status.Committed);
        Hashtable formAllFields;
        Entry entry;

        // With options, ResetPassword must be present; the password is reset only when it is
        // non-empty. The status is changed in every case.
        if ( options != null ) {
            if ( !options.containsKey("ResetPassword") ) {
                if (log.isDebugEnabled())
                log.debug("Password to be reset not provided.");
                throw new ConnectorException("Password to be reset not provided");
            }

            String statusPassword = (String) options.get("ResetPassword");
            if ( (statusPassword != null)
                    && !(statusPassword.equalsIgnoreCase("")) ) {

                if (log.isDebugEnabled())
                    log.debug("Before setPassword");

                // The reset runs before the status change. If it fails, its exception ends disable
                // and the status stays as it was.
                setPassword(nativeIdentifier, statusPassword, null, null, null);
            }
        }

                try {
                    if (log.isDebugEnabled())
                        log.debug("Before init");

                    init();

                    // ITSM mode writes ITSM_DISABLED to CTM:People; every other mode writes
                    // REMEDY_DISABLED to the User form.
                    String appType = config.getString("templateApplication");

                    String id   = "";
                    String form = "";
                    if ( appType.equalsIgnoreCase(ITSM_APP) ) {

                        id   = ITSM_DISABLED;
                        form = ITSM_PEOPLE;
                    } else {
                        id   = REMEDY_DISABLED;
                        form = REMEDY_USER;
                    }

                    //Check if user exists
                    checkIfExists(form, nativeIdentifier);

                    formAllFields   = new Hashtable();
                    formAllFields.put(STATUS, new Value(id));

                    // Create a list of required attribute/value pair for update operations
                    entry = new Entry();
                    // The entry holds only STATUS, so setEntry changes no other field.
                    entry.put(STATUS, (Value)formAllFields.get(STATUS));

                    if (log.isDebugEnabled())
                        log.debug("Before setEntry");

                    _arServer.setEntry(form, nativeIdentifier, entry, null, 0);
                    if (log.isDebugEnabled())
                        log.debug("After setEntry");
                }
                catch (ARException e) {

                    // A missing account found by checkIfExists arrives here too and leaves as
                    // ConnectorException, not ObjectNotFoundException.
                    String errorMsg = "";
                    if ( e.getCause() != null )
                        errorMsg = e.getCause().toString();

                    if (log.isDebugEnabled())
                        log.debug("Disable failed with exception " + errorMsg + e);
                    throw new ConnectorException (
                        "Exception occurred " + errorMsg);
                }
            if (log.isDebugEnabled())
            log.debug("Exiting disable");

        return result;
    }

    /**
     *  Method to check if a string is null or blank.
     */
    private static boolean isNullOrEmpty(String str) {
        // Whitespace-only strings count as empty, so a current password of spaces skips
        // verification in setPassword.
        if(str == null) {
            return true;
        }
        if(str.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     *  Doubles the double quotes of a value placed inside a quoted qualification string.
     */
    private static String escapeQualificationValue(String str) {
        // Keeps a value from closing its surrounding quotes: ab"c becomes ab""c. A null argument
        // becomes the text null.
        return String.valueOf(str).replace("\"", "\"\"");
    }


    /**
     * Mirror of disable: after the same optional password reset, it writes ITSM_ENABLED or
     * REMEDY_ENABLED to STATUS. getAccount then stops adding *disabled* for this account.
     */
    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException,ObjectNotFoundException {

        if (log.isDebugEnabled())
        log.debug("Inside enable");

        Result result = new Result(Result.Status.Committed);
        Hashtable formAllFields;
        Entry entry;

        // Same option rules as disable: the password is reset only for a non-empty ResetPassword.
        if ( options != null ) {
            if ( !options.containsKey("ResetPassword") ) {
                if (log.isDebugEnabled())
                log.debug("Password to be reset not provided.");
                throw new ConnectorException("Password to be reset not provided");
            }

            String statusPassword = (String) options.get("ResetPassword");

            if ( (statusPassword != null)
                    && !(statusPassword.equalsIgnoreCase("")) ) {

                if (log.isDebugEnabled())
                    log.debug("Before setPassword");

                // As in disable, the reset happens first, and its failure stops the status change.
                setPassword(nativeIdentifier, statusPassword, null, null, null);
            }
        }

                try {
                    if (log.isDebugEnabled())
                        log.debug("Before init");

                    init();

                    String appType = config.getString("templateApplication");

                    String id   = "";
                    String form = "";
                    if ( appType.equalsIgnoreCase(ITSM_APP) ) {
                        id   = ITSM_ENABLED;
                        form = ITSM_PEOPLE;
                    } else {
                        id   = REMEDY_ENABLED;
                        form = REMEDY_USER;
                    }

                    //Check if user exists
                    checkIfExists(form, nativeIdentifier);

                    formAllFields   = new Hashtable();
                    formAllFields.put(STATUS, new Value(id));
                    // Create a list of required attributes/value pair for update operations
                    entry = new Entry();
                    entry.put(STATUS, (Value)formAllFields.get(STATUS));

                    if (log.isDebugEnabled())
                        log.debug("Before setEntry");

                    _arServer.setEntry(form, nativeIdentifier, entry, null, 0);

                    if (log.isDebugEnabled())
                        log.debug("After setEntry");
                }
                catch (ARException e) {

                    String errorMsg = "";
                    if ( e.getCause() != null )
                        errorMsg = e.getCause().toString();

                    if (log.isDebugEnabled())
                        log.debug("Enable failed with exception " + errorMsg + e);
                    throw new ConnectorException (
                        "Exception occurred " + errorMsg);
                }
            if (log.isDebugEnabled())
            log.debug("Exiting enable");
      return result;
    }


    /**
     * Writes the new password to the mode's password field. A non-blank currentPassword is first
     * checked by a separate login as that user. In REMEDY_APP mode with options, the force-change
     * flag is written in the same setEntry.
     */
    @Override
    public Result setPassword(String nativeIdentifier, String newPassword,
                              String currentPassword, Date expiration, Map<String, Object> options)
        throws ConnectorException, ObjectNotFoundException {

        if (log.isDebugEnabled())
        log.debug("Inside setPassword");

        Result result = new Result(Result.Status.Committed);
        String  userName;
        Map     account;
        ARServerUser arServer;
        String  port;

        Hashtable    formAllFields;
        Entry        entry;
        String       strKey ;
        String       id;
        String       form;

        try {
            if (log.isDebugEnabled())
                log.debug("Before init");

            init();

            String appType = config.getString("templateApplication");

            id   = "";
            form = "";
            if ( appType.equalsIgnoreCase(ITSM_APP) ) {
                id   = ITSM_PASSWORD;
                form = ITSM_PEOPLE;
            } else {
                id   = REMEDY_PASSWORD;
                form = REMEDY_USER;
            }

            //Check if user exists
            checkIfExists(form, nativeIdentifier);

            formAllFields   = new Hashtable();
            // Keys are strings so that one loop below can copy every pending field into the Entry.
            formAllFields.put(id, new Value(newPassword));

            // The flag is written only when options are given in REMEDY_APP mode. Boolean true
            // gives Yes; anything else, a missing key included, gives No.
            if ( options != null && appType.equalsIgnoreCase(REMEDY_APP) ) {
                if ( options.containsKey("preExpire") ) {
                    if ( options.get("preExpire").equals(true)) {
                        formAllFields.put(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN, new Value("Yes"));
                    } else {
                        formAllFields.put(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN, new Value("No"));
                    }
                } else {
                    formAllFields.put(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN, new Value("No"));
                }
            }

            //Verify the current password if it is provided
            if ( !(isNullOrEmpty(currentPassword)) ) {
                // read calls init again, so _arServer is replaced by a new admin session, and the
                // setEntry below runs on that session.
                account = read(nativeIdentifier);
                userName = "";
                // The login name comes from the map read returns, and read has filled _appType
                // from config before this test.
                if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                    userName = (String)account.get(Integer.toString(ITSM_REMEDY_LOGIN_ID));
                } else {
                    userName = (String)account.get(Integer.toString(REMEDY_LOGIN_ID));
                }

                // A separate session checks the current password, leaving the admin session
                // untouched.
                arServer = new ARServerUser();
                arServer.setServer(_serverName);

                port = config.getString("port");
                if ( port != null ) {
                    _port = Integer.parseInt(port);
                    arServer.setPort(_port);
                }

                arServer.setUser(userName);
                arServer.setPassword(currentPassword);

                if (log.isDebugEnabled())
                    log.debug("Before login");

                //Send call to bmc to authenticate credentials
                arServer.login();

                //If admin user name is incorrect or if user does not exist
                List<StatusInfo> info =  arServer.getLastStatus();
                int infoLen = 0;

                if ( info != null ) {
                    infoLen = info.size();
                    for ( int i = 0; i < infoLen; i++ ) {
                        if ( info.get(i).getMessageNum() == GUEST_USER ){
                            if (log.isDebugEnabled())
                                log.debug("User name is incorrect, no such user exists");
                            // The user session is logged out before this error and also after a
                            // successful check.
                            arServer.logout();
                            throw new ConnectorException("No such user exists");
                        }
                    }
                }
                arServer.logout();
            }

            //Create a list of required attribute/value pair for update operations
            entry  = new Entry();
            strKey = "";

            // Hashtable order is unspecified, but all fields go out in one setEntry, so their
            // order has no effect.
            for(Enumeration e = formAllFields.keys(); e.hasMoreElements(); ) {
                strKey = (String) e.nextElement();
                entry.put(Integer.valueOf(strKey), (Value) formAllFields.get(strKey));
            }

            if (log.isDebugEnabled())
                log.debug("Before setEntry");

            _arServer.setEntry(form, nativeIdentifier, entry, null, 0);
            if (log.isDebugEnabled())
                log.debug("After setEntry");
        }
        catch (ARException e) {

            // ConnectorException and ObjectNotFoundException from read or from the login check are
            // not AR errors and pass through unchanged.
            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("Set Password failed with exception " + errorMsg + e);

            // AUTH_FAILURE becomes "Incorrect current password" and NO_SUCH_USER_EXISTS becomes
            // ObjectNotFoundException; every other server error is reported as ConnectorException.
            List<StatusInfo> info =  e.getLastStatus();
            if ( info != null ) {
                int infoLen = info.size();
                for ( int i = 0; i < infoLen; i++ ) {
                    if ( info.get(i).getMessageNum() == AUTH_FAILURE ){
                        if (log.isDebugEnabled())
                            log.debug("Incorrect current password");
                        throw new ConnectorException("Incorrect current password");
                    }
                    if ( info.get(i).getMessageNum() == NO_SUCH_USER_EXISTS ){
                        throw new ObjectNotFoundException();
                    }
                }
            }

             throw new ConnectorException("Set Password failed with exception " + e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exiting setPassword");

        return result;
    }

    /**
     * Method for updating an account or a group
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {

        // Updates an account or group, then returns it as read back from the server. A request
        // holding only ResetPassword returns null instead, in either mode.
        if(log.isDebugEnabled())
        log.debug("Inside update");

        Result       result   = new Result(Result.Status.Committed);
        String       name     = "";
        Object       value    = null;
        Item.Operation op     = null;
        String         form   = "";
        Hashtable      formFields;
        Entry          entry;
        String         strKey;

        // init runs outside the try, so a login failure reaches the caller exactly as init throws
        // it.
        _appType = config.getString("templateApplication");

        if (log.isDebugEnabled())
            log.debug("Before init");

        init();

        try {
            if ("account".equals(objectType)) {
                if(_appType.equalsIgnoreCase(ITSM_APP)) {
                    form = ITSM_PEOPLE;
                } else {
                    form = REMEDY_USER;
                }

                //Check if user exists
                checkIfExists(form, nativeIdentifier);

                // With null items nothing is written, but the account is still read back.
                if ( items != null ) {

                    //Flags for updating Remedy Group Connections
                    List<String> groupList     = new ArrayList();
                    boolean      itsmGroups    = false;
                    boolean      remedySet     = false;

                    if ( _appType.equalsIgnoreCase(ITSM_APP) ) {

                        // The first Groups item sends the whole item list to
                        // handleConnectionRequest. Other attributes in the same request are then
                        // not written to CTM:People; only items with non-numeric names reach the
                        // association records.
                        for (Item item: items) {
                            if ( item.getName().equalsIgnoreCase(ITSM_GROUPS) ) {
                                if (log.isDebugEnabled())
                                    log.debug("Request contains Groups");
                               itsmGroups = true;
                                break;
                            }
                            // A lone ResetPassword returns null without reading the account back.
                            if ( item.getName().equalsIgnoreCase("ResetPassword")
                                    && items.size() == 1 ) {
                                if (log.isDebugEnabled())
                                    log.debug("Inside items.size == 1");
                                return null;
                            }
                        }

                        if ( itsmGroups ) {
                            if (log.isDebugEnabled())
                                log.debug("Before handleConnectionRequest");

                            handleConnectionRequest(nativeIdentifier, items);
                            if (log.isDebugEnabled())
                                log.debug("After handleConnectionRequest");
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Update ITSM user");

                            formFields = new Hashtable();

                            for (Item item: items) {
                                // Only names starting with a digit are written, so ResetPassword
                                // and other named items are skipped. An empty name fails at charAt
                                // and is reported by the generic catch below.
                                if ( Character.isDigit(item.getName().charAt(0)) ) {
                                    formFields.put(item.getName(),
                                                   new Value((String)item.getValue()));
                                }
                            }

                            // Create a list of required attributes/value pair for update operations
                            entry  = new Entry();
                            strKey = "";

                            for(Enumeration e = formFields.keys(); e.hasMoreElements(); ){
                                strKey = (String) e.nextElement();
                                entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
                            }

                            if (log.isDebugEnabled())
                                log.debug("Before setEntry");

                            // One setEntry writes all numeric fields together.
                            _arServer.setEntry(ITSM_PEOPLE, nativeIdentifier, entry, null, 0);

                            if (log.isDebugEnabled())
                                log.debug("After setEntry");
                            }
                    } else {
                        // In Remedy mode items are handled one at a time, each attribute with its
                        // own setEntry. For ResetPassword, a field item and a REMEDY_GROUP_LIST
                        // Add: the password item is skipped, the field is written, then the group
                        // is added to the list.
                        for (Item item: items) {
                            name = item.getName();
                            value = item.getValue();
                            op   = item.getOperation();

                            /**
                             *  Update the user only if items contains list of attributes to be updated other than password
                             */
                            if (name.equalsIgnoreCase("ResetPassword")) {
                                if (items.size() == 1) {
                                    if (log.isDebugEnabled())
                                        log.debug("Inside items.size == 1");
                                    return null;
                                }
                            } else if ( name.equalsIgnoreCase(Integer.toString(REMEDY_GROUP_LIST)) ) {

                                // The group list item is recognised by its field ID as a string
                                // and routed by operation to add, remove or set.
                                switch (op) {
                                    case Add:
                                        //Add multi vale Group Attribute
                                        if (log.isDebugEnabled())
                                            log.debug("Before addRemedyConnection");

                                        result = addRemedyConnection(nativeIdentifier, item.getValue());
                                        if (log.isDebugEnabled())
                                            log.debug("After addRemedyConnection");
                                        break;
                                    case Remove:
                                        // Remove multi value Group Attribute
                                        if (log.isDebugEnabled())
                                            log.debug("Before removeConnection");

                                        result = removeConnection(nativeIdentifier, item.getValue());
                                        if (log.isDebugEnabled())
                                            log.debug("After removeConnection");
                                        break;
                                    case Set:
                                        // Set multi value Group Attribute
                                        remedySet = true;
                                        // A Set value may be one String or a List, and it
                                        // accumulates across Set items.
                                        if ( value instanceof List ) {
                                            if (log.isDebugEnabled())
                                                log.debug("Multivalued Group Attribute with values :" + value);
                                            groupList.addAll( (List)value );
                                        } else {
                                            groupList.add( (String)value );
                                        }
                                        break;
                                }
                                // Once a Set has been seen, remedySet stays true.
                                // setRemedyConnection then runs again after each later group item,
                                // with the list gathered so far.
                                if (remedySet) {
                                    if (log.isDebugEnabled())
                                        log.debug("Before setRemedyConnection");
                                    result = setRemedyConnection(nativeIdentifier, groupList);
                                    if (log.isDebugEnabled())
                                        log.debug("After setRemedyConnection");
                                }
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Update Remedy user");

                                formFields = new Hashtable();
                                // The value is cast to String, and the name has to be a numeric
                                // field ID for Integer.valueOf below.
                                formFields.put(name, new Value((String)item.getValue()));

                                // Create a list of required attributes/value pair for update operations
                                entry = new Entry();
                                strKey = "";

                                for(Enumeration e = formFields.keys(); e.hasMoreElements(); ){
                                    strKey = (String) e.nextElement();
                                    entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
                                }

                                if (log.isDebugEnabled())
                                    log.debug("Before setEntry");

                                _arServer.setEntry(REMEDY_USER, nativeIdentifier, entry, null, 0);

                                if (log.isDebugEnabled())
                                    log.debug("After setEntry");
                            }
                        }
                    }
                }

            } else if ( "group".equals(objectType) ) {
                if (log.isDebugEnabled())
                    log.debug("Update Group");

                form = "";

                // Groups have no special fields: every item becomes a field whose name is parsed
                // as a field ID and whose value is written as text.
                if  ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                    form = ITSM_GROUP;
                } else {
                    form = REMEDY_GROUP;
                }

                //Check if Group exists
                checkIfExists(form, nativeIdentifier);

                name    = null;
                value   = null;
                formFields = new Hashtable();

                for (Item item: items) {
                    name = item.getName();
                    value = item.getValue();
                    // value.toString is used here, so non-String values are accepted, unlike in
                    // the account branches.
                    formFields.put(name, new Value(value.toString()));
                }

                // Create a list of required attributes/value pair for update operations
                entry  = new Entry();
                strKey = "";

                for(Enumeration e = formFields.keys(); e.hasMoreElements(); ){
                    strKey = (String) e.nextElement();
                    entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
                }

                if (log.isDebugEnabled())
                    log.debug("Before setEntry");

                _arServer.setEntry(form, nativeIdentifier, entry, null, 0);

                if (log.isDebugEnabled())
                    log.debug("After setEntry");
            }
        }
        catch (ARException e) {

            // AR errors, including a missing object reported by checkIfExists, become
            // ConnectorException with only the cause's text.
            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
            log.debug("update failed with exception " + errorMsg + e);
            throw new ConnectorException
                    ("Exception occurred " + errorMsg);
        }
        catch (Exception e) {
            // Every other exception, including a ConnectorException from the connection helpers,
            // is wrapped again in the same way.
            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
            log.debug("update failed with exception " + errorMsg + e);
            throw new ConnectorException
                    ("Excpetion occurred " + errorMsg);
        }

        if (log.isDebugEnabled())
        log.debug("Exiting update");

        // read logs in again and returns the updated object, which becomes the result's object.
        result.setObject(read(nativeIdentifier));

        return result;
    }


    /**
     *  Method to add, set or remove the support groups of an Account in ITSM application
     * @param nativeIdentifier account identity whose ITSM groups are changed
     * @param items contains the ITSM groups to be changed.
     * @throws ARException
     */

    private Result handleConnectionRequest(String nativeIdentifier,
                                           List<Item> items) throws ARException {

        // Collects the values of every Add and Set Groups item into one list and performs Remove
        // items at once, in item order. After the loop, only the last Add or Set seen decides what
        // happens to the combined list. For items Add A then Set B, setITSMConnection is called
        // with A and B.
        if (log.isDebugEnabled())
            log.debug("Inside handleConnectionRequest");

        Result result = new Result(Result.Status.Committed);

        if ( items != null ) {

            String name = null;
                Object value = null;
                Item.Operation op      = null;
                Item.Operation opCheck = null;
                // Shared by Add and Set, so mixing the two merges their values.
                List groupList = new ArrayList();

                for (Item item: items) {
                    name = item.getName();
                    value = item.getValue();
                    op = item.getOperation();

                    if ( name.equalsIgnoreCase(ITSM_GROUPS) ) {
                        switch (op) {
                            case Add:
                                //Add multi value Group Attribute
                                opCheck = Item.Operation.Add;

                                if ( value instanceof List ) {
                                    if (log.isDebugEnabled())
                                        log.debug("Multivalued Attribute " + name + " values :" + value);
                                    groupList.addAll( (List)value );
                                } else {
                                    groupList.add(value);
                                }
                                break;
                            case Set:
                                // Set multi value Group Attribute
                                opCheck = Item.Operation.Set;

                                if ( value instanceof List ) {
                                    if (log.isDebugEnabled())
                                        log.debug("Multivalued Attribute " + name + " values :" + value);

                                        groupList.addAll( (List)value );
                                } else {
                                    groupList.add(value);
                                }
                                break;
                            case Remove:
                                //Remove multi value Group Attribute
                                if (log.isDebugEnabled())
                                    log.debug("Before remove account from ITSM group");
                                // Removals run during the loop, before the combined add or set.
                                result = removeConnection(nativeIdentifier, item.getValue());
                                if (log.isDebugEnabled())
                                    log.debug("After remove account from ITSM group");
                        }
                    }
                }

                // When only Remove items were given, opCheck stays null and nothing is added.
                if ( opCheck != null ) {
                    if ( opCheck.equals(Item.Operation.Add) ) {
                        //Add multi value Group Attribute
                        if (log.isDebugEnabled())
                            log.debug("Before add account to ITSM group");

                        result = addITSMConnection(nativeIdentifier, groupList, items);

                        if (log.isDebugEnabled())
                            log.debug("After add account to ITSM group");
                    }
                    if ( opCheck.equals(Item.Operation.Set) ) {
                        // Set multi value Group Attribute
                        if (log.isDebugEnabled())
                            log.debug("Before set ITSM group");

                        result = setITSMConnection(nativeIdentifier, groupList, items);

                        if (log.isDebugEnabled())
                            log.debug("After set ITSM group");

                    }
                }
        }
        if (log.isDebugEnabled())
            log.debug("Exiting handleConnectionRequest");

        return result;
    }


    /**
     *  Method to set the Support Groups of an Account in ITSM application
     */
    private Result setITSMConnection(String nativeIdentifier,
                                     List groupList, List<Item> items) throws ARException {
        // Makes the account's support groups equal groupList. It reads the current associations,
        // adds the missing groups, then removes associations whose group is not listed. On failure
        // it rebuilds the associations it read at the start.
        if (log.isDebugEnabled())
            log.debug("Inside setITSMConnection");

        Result result = new Result(Result.Status.Committed);
        String strQualification;
        QualifierInfo qualInfo;
        OutputInteger nMatches;
        int[] fieldIds;
        int init;
        int max;
        List<Entry> listAssociationFormEntries = null;
        int listAssociationFormEntriesLen      = 0;

        // Maps association entry ID to support group ID for the account's current memberships, and
        // also serves as the snapshot for the rollback.
        Map<String, String> connected = new HashMap<String, String>();

        try {
            strQualification = "('" + SGP_PERSON_ID + "' = \"" + escapeQualificationValue(nativeIdentifier) + "\" )";

            qualInfo         = _arServer.parseQualification
                               (ITSM_SGP_ASSOCIATION, strQualification);
            nMatches         = new OutputInteger();
            fieldIds         = new int[2];
            fieldIds[0]      = SGP_ID;
            fieldIds[1]      = SGP_SUPPORT_GROUP_ID;
            init             = 0;
            max              = 1000;

            do {
                if (log.isDebugEnabled())
                    log.debug("Before listAssociationFormEntries");

                // Pages of 1000 are read until a short page arrives, as in getAccount.
                listAssociationFormEntries = _arServer.getListEntryObjects
                        (ITSM_SGP_ASSOCIATION, qualInfo, init, max, null, fieldIds, true, nMatches);
                    if (log.isDebugEnabled())
                        log.debug("init - " + init);

                    init = init + max;

                    if (log.isDebugEnabled())
                        log.debug("init - " + init);

                String key = "";
                String value = "";
                listAssociationFormEntriesLen = listAssociationFormEntries.size();
                if (listAssociationFormEntriesLen > 0) {

                    if (log.isDebugEnabled())
                        log.debug("After if(listAssociationFormEntriesLen > 0)");

                    if (listAssociationFormEntries != null) {
                    for (Entry priAssociationEntry : listAssociationFormEntries) {
                            key = "";
                            value = "";
                            for (Map.Entry<Integer, Value> fieldIdVal :
                                    priAssociationEntry.entrySet()) {
                                if ( fieldIdVal.getKey() == SGP_ID ) {
                                    key = fieldIdVal.getValue().toString();
                                }
                                if ( fieldIdVal.getKey() == SGP_SUPPORT_GROUP_ID ) {
                                    value = fieldIdVal.getValue().toString();
                                }
                                // The pair is stored once both fields of the entry have been seen.
                                // Because the check sits inside the field loop, the order of the
                                // fields has no effect.
                                if ( !key.equalsIgnoreCase("")
                                     && !value.equalsIgnoreCase("") ) {
                                     connected.put(key, value);
                                }
                            }
                        }
                    }
                }
            } while( listAssociationFormEntriesLen >= max);

            List<String> toDelete  = new ArrayList<String>();
            boolean flagDelete     = true;

            // An association is deleted when its group matches no listed group, ignoring case.
            // With connected {A1=G1, A2=G2} and groupList [G2, G3], A1 is deleted.
            for( Map.Entry<String,String> entry: connected.entrySet() ){
                flagDelete = true;
                int groupListLen = groupList.size();
                for (int i = 0; i < groupListLen; i++) {
                    if ( entry.getValue()
                            .equalsIgnoreCase((String)groupList.get(i)) ) {
                        flagDelete = false;
                        break;
                    }
                }
                if (flagDelete) {
                    toDelete.add( entry.getKey() );
                }
            }

            List<String> toAdd = new ArrayList<String>();
            int groupListLen = groupList.size();
            for (int i = 0; i < groupListLen; i++) {
                // containsValue compares exact strings; in the same example only G3 is added.
                if ( !connected.containsValue(groupList.get(i)) ) {
                toAdd.add( (String)groupList.get(i) );
            }
            }

            if (log.isDebugEnabled())
                log.debug("Before addITSMConnection");

            // New associations are created before old ones are removed.
            addITSMConnection(nativeIdentifier, toAdd, items);
            if (log.isDebugEnabled())
                log.debug("After addITSMConnection");

            if (log.isDebugEnabled())
                log.debug("Before removeITSMConnection");

            int toDeleteLen = toDelete.size();
            for (int i = 0; i < toDeleteLen; i++) {
                // Delete the user from group
                removeConnection(nativeIdentifier, toDelete.get(i));
            }
            if (log.isDebugEnabled())
                log.debug("After removeITSMConnection");
        } catch ( Exception e ) {
            if (log.isDebugEnabled())
                log.debug("Inside catch - ", e);
            // Any failure while adding or removing restores the association set captured in
            // connected, and the failure is then reported as ConnectorException.
            rollBackSetITSM( nativeIdentifier,  connected, items);
            // Reached only if the rollback itself succeeded. A rollback failure propagates its own
            // ConnectorException instead.
            throw new ConnectorException("Exception occurred " + e.getMessage());
        }

        if (log.isDebugEnabled())
            log.debug("Exiting setITSMConnection");

        return result;
    }


    /**
     *  Rollback method for setITSMConnection
     */
    private void rollBackSetITSM( String nativeIdentifier,
                                  Map<String, String> connected, List<Item> items) throws ConnectorException {

        // Deletes every association the account has now, then recreates one for each non-empty
        // group ID in connected, using the same items for the extra association fields.
        // Association entry IDs therefore change even for groups that were there before.
        try {
            // Delete all connections
            String strQualification;
            QualifierInfo qualInfo;
            OutputInteger nMatches;
            int[] fieldIds;
            int init;
            int max;

            List<Entry>  listAssociationFormEntries = null;
            List<String> associationIDs = new ArrayList<String>();
            int listAssociationFormEntriesLen = 0;

            strQualification = "('" + SGP_PERSON_ID + "' = \"" + escapeQualificationValue(nativeIdentifier) + "\" )";
            qualInfo         = _arServer.parseQualification
                               (ITSM_SGP_ASSOCIATION, strQualification);
            nMatches         = new OutputInteger();
            fieldIds         = new int[2];
            fieldIds[0]      = SGP_ID;
            fieldIds[1]      = SGP_SUPPORT_GROUP_ID;
            init             = 0;
            max              = 1000;

            do {
                if (log.isDebugEnabled())
                    log.debug("Before listAssociationFormEntries");

                listAssociationFormEntries = _arServer.getListEntryObjects
                        (ITSM_SGP_ASSOCIATION, qualInfo, init, max, null, fieldIds, true, nMatches);
                if (log.isDebugEnabled())
                    log.debug("init - " + init);

                init = init + max;

                if (log.isDebugEnabled())
                    log.debug("init - " + init);

                listAssociationFormEntriesLen = listAssociationFormEntries.size();
                if (listAssociationFormEntriesLen > 0) {

                    if (log.isDebugEnabled())
                        log.debug("After if(listAssociationFormEntriesLen > 0)");

                    if (listAssociationFormEntries != null) {
                        for (Entry priAssociationEntry : listAssociationFormEntries) {
                            for (Map.Entry<Integer, Value> fieldIdVal :
                                 priAssociationEntry.entrySet()) {

                                if ( fieldIdVal.getKey() == SGP_ID ) {
                                    associationIDs.add(fieldIdVal.getValue().toString());
                                }
                                }
                            }
                        }
                }
            } while(listAssociationFormEntriesLen >= max);

            // All current associations are removed, including those that survived the failed set.
            int associationIDsLen = associationIDs.size();
            for (int i = 0; i < associationIDsLen; i++) {
                _arServer.deleteEntry(ITSM_SGP_ASSOCIATION,
                                      associationIDs.get(i), 0);
            }

            //Add back all connections that existed before
            List<String> groupList = new ArrayList<String>();
            for( Map.Entry<String,String> entry: connected.entrySet() ){
                if (!(entry.getValue()).equalsIgnoreCase("")){
                    groupList.add( entry.getValue() );
                }
            }
            if (log.isDebugEnabled())
                log.debug("Before addITSMConnection");

            addITSMConnection(nativeIdentifier, groupList, items);

            if (log.isDebugEnabled())
                log.debug("After addITSMConnection");
        } catch ( Exception e ) {

            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("Inside catch of rollBackSetITSM - " + errorMsg + e);

            // Any failure, in deleting or in re-adding, ends as ConnectorException with the
            // cause's text.
            throw new ConnectorException("Exception occurred " + errorMsg);
        }

    }


    /**
     *  Method to set the Groups of an Account in Remedy application
     */
    private Result setRemedyConnection(String nativeIdentifier,
                                       List groupList)
        throws ARException {

        // Replaces the user's whole group list with the group IDs of the entries in groupList. The
        // previous list is kept in connected and written back if anything fails.
        if (log.isDebugEnabled())
            log.debug("Inside setRemedyConnection");

        Result result = new Result(Result.Status.Committed);
        String connected;
        int[] ids;
        Entry entry;
        Value value;
        Value compare;
        String groupID;
        List<String> groupIDs;
        List<Entry> entryList;
        StringBuffer groupBuffer;
        String groupString;

        connected = "";

        try {
            //Get existing groups
            ids = new int[1];
            ids[0] = REMEDY_GROUP_LIST;
            // connected stays empty when the field holds an empty Value, so a failed set then
            // writes an empty list.
            entry = _arServer.getEntry(REMEDY_USER, nativeIdentifier, ids);

            value = null;
            compare = null;

            for (Map.Entry<Integer, Value> fieldVal : entry.entrySet()) {
                if ( fieldVal.getKey() == REMEDY_GROUP_LIST ) {
                    value = fieldVal.getValue();
                    compare = new Value();
                    // Compared with a freshly constructed Value to tell an unset field from one
                    // with content.
                    if (!value.equals(compare)) {
                        connected = fieldVal.getValue().toString();
                    }
                }
            }

            //Map the groups, user selected, to groupIDs
            ids    = new int[1];
            ids[0] = REMEDY_GROUP_ID;

            groupIDs     = new ArrayList<String>();
            groupID      = null;
            entryList    = null;
            entry        = null;
            int groupListLen = groupList.size();
            // groupList holds Group entry IDs. The entries are fetched by those IDs, and only
            // REMEDY_GROUP_ID is requested.
            entryList = _arServer.getListEntryObjects
                        (REMEDY_GROUP, groupList, ids);
            for (Entry listValue : entryList) {
                for (Map.Entry<Integer, Value> fieldVal :
                     listValue.entrySet()) {
                    if ( fieldVal.getKey() == REMEDY_GROUP_ID ) {
                        groupID = fieldVal.getValue().toString();
                        break;
                    }
                }
                groupIDs.add(groupID);
            }

            if (log.isDebugEnabled())
                log.debug("The groupIDs are - " + groupID);

            groupBuffer = new StringBuffer();
            int groupIDLen = groupIDs.size();
            for (int i = 0; i < groupIDLen; i++) {
                // Each ID is followed by the separator, so IDs 3 and 7 give 3;7;.
                groupBuffer.append(groupIDs.get(i)).append(GROUP_SEPARATOR);
            }

            if (log.isDebugEnabled())
                log.debug("The groupBuffer is - " + groupBuffer);

            groupString = new String(groupBuffer);
            entry = new Entry();
            entry.put(REMEDY_GROUP_LIST, new Value(groupString));

            if (log.isDebugEnabled())
                log.debug("Before setEntry");

            _arServer.setEntry(REMEDY_USER, nativeIdentifier, entry, null, 0);

            if (log.isDebugEnabled())
                log.debug("After setEntry");

        } catch ( Exception e ) {
            if (log.isDebugEnabled())
                log.debug("Inside catch .. Rollback start");

            //Restore the groups the user had before
            entry = new Entry();
            entry.put(REMEDY_GROUP_LIST, new Value(connected));

            if (log.isDebugEnabled())
                log.debug("Before setEntry");

            // The restore write can itself throw ARException, which then leaves this method in
            // place of the ConnectorException below.
            _arServer.setEntry(REMEDY_USER, nativeIdentifier, entry, null, 0);

            if (log.isDebugEnabled())
                log.debug("After setEntry");

            if (log.isDebugEnabled())
                log.debug("Rollback end");
            throw new ConnectorException("Exception occurred " + e.getMessage());
        }

        if (log.isDebugEnabled())
            log.debug("Exiting setRemedyConnection");

        return result;
    }




    /**
     *  Method to remove an Account from groups in ITSM or Remedy application
     */
    private Result removeConnection(String nativeIdentifier, Object item) {
        // Takes one value or a list. In ITSM mode each value is a support group ID whose
        // association with the account is deleted. In Remedy mode the values are Group entry IDs,
        // and their group IDs are removed from REMEDY_GROUP_LIST.
        if (log.isDebugEnabled())
            log.debug("Inside removeConnection");

        Result result = new Result(Result.Status.Committed);

        Map<String, String> connected = new HashMap<String, String>();
        if ( _appType == null)
        _appType = config.getString("templateApplication");

        List<String> itemList = new ArrayList<String>();
        if ( item instanceof List ) {
            itemList.addAll( (List)item );
        } else {
            itemList.add( (String)item );
        }
        try {
            String strQualification;
            QualifierInfo qualInfo;
            OutputInteger nMatches;
            int[] fieldIds;

            if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                for ( String itemValue: itemList ) {

                    // Matches the account and the group in one qualification, with both values
                    // escaped.
                    strQualification = "('" + SGP_PERSON_ID + "' = \""
                                    + escapeQualificationValue(nativeIdentifier) + "\" and \'"
                                    + SGP_SUPPORT_GROUP_ID + "\' = \""
                                    + escapeQualificationValue(itemValue)
                                    + "\")";
                    if (log.isDebugEnabled())
                        log.debug("strQualification - " + strQualification);
                    qualInfo         = _arServer.parseQualification
                                   (ITSM_SGP_ASSOCIATION, strQualification);
                    nMatches         = new OutputInteger();
                    fieldIds         = new int[2];
                    fieldIds[0]      = SGP_SUPPORT_GROUP_ID;
                    fieldIds[1]      = SGP_ID;
                    if (log.isDebugEnabled())
                        log.debug("Before listGroupFormEntries");

                    // At most one association is fetched, so one matching record is deleted per
                    // value.
                    List<Entry> listGroupFormEntries =
                        _arServer.getListEntryObjects
                        (ITSM_SGP_ASSOCIATION, qualInfo, 0, 1, null, fieldIds, true, nMatches);

                    List<String> groups = new ArrayList<String>();
                    String sgpID        = "";
                    if (listGroupFormEntries.size() > 0) {
                        for (Entry priGroupEntry : listGroupFormEntries) {

                            if (priGroupEntry != null) {

                                for (Map.Entry<Integer, Value> fieldIdVal : priGroupEntry.entrySet()) {

                                    if ( fieldIdVal.getKey() == SGP_ID ) {
                                        sgpID= fieldIdVal.getValue().toString();

                                        if (log.isDebugEnabled())
                                            log.debug("sgaID - " + sgpID);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // When no association matches, nothing is deleted and no error is raised.
                    if (!sgpID.equalsIgnoreCase("")) {

                        if (log.isDebugEnabled())
                            log.debug("Before deleteEntry");
                        _arServer.deleteEntry(ITSM_SGP_ASSOCIATION, sgpID, 0);
                        if (log.isDebugEnabled())
                            log.debug("After deleteEntry");
                    }
                }
            } else {
                String[] tokens      = null;
                int[] ids            = new int[1];
                ids[0] = REMEDY_GROUP_LIST;

                Entry entry;
                Value value;
                Value compare;
                if (log.isDebugEnabled())
                    log.debug("Before getEntry");

                // The current list is read, split and stripped of empty tokens before the removal.
                entry = _arServer.getEntry(REMEDY_USER, nativeIdentifier, ids);

                if (log.isDebugEnabled())
                    log.debug("After getEntry");

                value = null;
                compare = null;

                for (Map.Entry<Integer, Value> fieldVal : entry.entrySet()) {
                    if ( fieldVal.getKey() == REMEDY_GROUP_LIST ) {
                        value = fieldVal.getValue();
                        compare = new Value();
                        if (!value.equals(compare)) {
                            tokens = fieldVal.getValue().toString().split(GROUP_SEPARATOR);
                        }
                    }
                }

                List groupList = new ArrayList();
                if(tokens != null){
                    for (int i = 0; i < tokens.length; i++) {
                        if (!tokens[i].equalsIgnoreCase("")) {
                            groupList.add(tokens[i]);
                        }
                    }
                }
                if (log.isDebugEnabled())
                    log.debug("groupList of User - " + groupList);

                //Map the groups, user selected, to groupIDs
                ids = new int[1];
                ids[0] = REMEDY_GROUP_ID;
                String groupID   = "";
                List<Entry> entryList = null;
                List<String> groupIds = new ArrayList<String>();

                if (log.isDebugEnabled())
                    log.debug("Before getEntry");

                entryList = _arServer.getListEntryObjects
                            (REMEDY_GROUP, itemList, ids);

                for (Entry listValue : entryList) {
                    for (Map.Entry<Integer, Value> fieldVal :
                         listValue.entrySet()) {
                        if ( fieldVal.getKey() == REMEDY_GROUP_ID ) {
                            groupID = fieldVal.getValue().toString();
                            break;
                        }
                    }
                    groupIds.add(groupID);
                }

                if (log.isDebugEnabled())
                    log.debug("groupID - " + groupIds);

                //Remove groups
                groupList.removeAll(groupIds);

                // The remaining IDs are rewritten with a trailing separator each; removing group 7
                // from 3;7;9; gives 3;9;. Removal compares exact strings.
                StringBuffer groupBuffer = new StringBuffer();
                int groupListLen = groupList.size();
                for (int i = 0; i < groupListLen; i++) {
                    groupBuffer.append(groupList.get(i)).append(GROUP_SEPARATOR);
                }

                String groupString = new String(groupBuffer);
                entry = new Entry();
                entry.put(REMEDY_GROUP_LIST, new Value(groupString));

                if (log.isDebugEnabled())
                    log.debug("Before setEntry");

                _arServer.setEntry(REMEDY_USER, nativeIdentifier, entry, null, 0);

                if (log.isDebugEnabled())
                    log.debug("After setEntry");
            }
        } catch (ARException e) {

            // Only AR errors are converted here; other exceptions leave unchanged.
            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("removeConnection failed with exception - " + errorMsg + e);
            throw new ConnectorException (
                "Exception occurred " + errorMsg);
        }

        if (log.isDebugEnabled())
            log.debug("Exiting removeConnection");

        return result;
    }


    /**
     *  Method to add a Account to a support group in ITSM application
     */
    private Result addITSMConnection(String nativeIdentifier,
                              List groupList, List<Item> items) {

        // Creates one association record per group in groupList. Each record carries the account's
        // ID, the group's ID and the extra fields taken from items. Records already created stay
        // in place if a later one fails.
        if (log.isDebugEnabled())
            log.debug("Inside addITSMConnection");

        Result result = new Result(Result.Status.Committed);

        String name       = "";
        Object value      = null;
        Hashtable formFields   = null;
        Entry entry       = null;
	      String strKey     = null;
        String temp       = null;

        // All the account attribute have to be updated to every association
        formFields   = new Hashtable();
        for (Item item: items) {
            name = item.getName();
            // Items with non-digit names other than Groups feed the association: the first three
            // characters are dropped and the rest is the field ID, so abc123 writes field 123.
            // Such names have to follow that form, or Integer.valueOf below fails.
            if ( !(name.equalsIgnoreCase(ITSM_GROUPS))
                && !(Character.isDigit(name.charAt(0))) ) {
                temp = name.substring(3);
                formFields.put(temp, new Value((String)item.getValue()));
            }
        }
        formFields.put(Integer.toString(SGP_PERSON_ID), new Value(nativeIdentifier));
        int groupListLen = groupList.size();
        for (int i = 0; i < groupListLen; i++) {
            // The group ID key is overwritten for each group, so the entries differ only in that
            // field.
            formFields.put(Integer.toString(SGP_SUPPORT_GROUP_ID), new Value((String)groupList.get(i)));

            entry  = new Entry();
            strKey = "";

                for(Enumeration e = formFields.keys(); e.hasMoreElements(); ){
                    strKey = (String) e.nextElement();
                entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
            }

            try {
                if (log.isDebugEnabled())
                    log.debug("Before createEntry");

                String sgpID =
                    _arServer.createEntry(ITSM_SGP_ASSOCIATION, entry);

                if (log.isDebugEnabled())
                    log.debug("After createEntry.  The SupportGroupID is - " + sgpID);

            } catch (ARException ex) {

                String errorMsg = "";
                if ( ex.getCause() != null )
                    errorMsg = ex.getCause().toString();

                if (log.isDebugEnabled())
                    log.debug("addITSMConnection failed with exception - "
                              + errorMsg + ex);

                // The first AR failure stops the loop, and the groups after it are not added.
                throw new ConnectorException (
                    "Exception occurred " + errorMsg);
            }

            formFields.remove(Integer.valueOf(SGP_SUPPORT_GROUP_ID));
        }

        if (log.isDebugEnabled())
            log.debug("Exiting addITSMConnection");

        return result;
    }


    /**
     *  Method to add a Remedy Group
     */
    private Result addRemedyConnection(String nativeIdentifier, Object item) {
        // Appends the group IDs of the given Group entries to the user's REMEDY_GROUP_LIST and
        // writes the whole list back. For a list of 3; and an item resolving to group 7, the field
        // becomes 3;7;.
        if (log.isDebugEnabled())
            log.debug("Inside addRemedyConnection");

        Result result = new Result(Result.Status.Committed);

        Map<String, String> connected = new HashMap<String, String>();
        String form = "";
        try {
            String[] tokens      = null;
            int[] ids            = new int[1];
            ids[0] = REMEDY_GROUP_LIST;
            List<Entry> entryList        = null;

            Entry entry;
            Value value;
            Value compare;
            entry = _arServer.getEntry(REMEDY_USER, nativeIdentifier, ids);

            value = null;
            compare = null;

            for (Map.Entry<Integer, Value> fieldVal : entry.entrySet()) {
                if ( fieldVal.getKey() == REMEDY_GROUP_LIST ) {
                    value = fieldVal.getValue();
                    compare = new Value();
                    if (!value.equals(compare)) {
                        tokens = fieldVal.getValue().toString().split( GROUP_SEPARATOR );
                    }
                }
            }
            List groupList = new ArrayList();
            if (tokens != null) {
                for (int i = 0; i < tokens.length; i++) {
                    if (!tokens[i].equalsIgnoreCase("")) {
                        groupList.add(tokens[i]);
                    }
                }
            }
            if (log.isDebugEnabled())
                log.debug("groupList - " + groupList);

            //Map the groups, user selected, to groupIDs
            ids = new int[1];
            ids[0] = REMEDY_GROUP_ID;
            String groupID   = "";
            List<String> groupIds = new ArrayList<String>();

            List<String> itemList = new ArrayList<String>();

            if (log.isDebugEnabled())
                log.debug("Before getEntry");

            if ( item instanceof List ) {
                if (log.isDebugEnabled())
                    log.debug("Multivalued Group Attribute with values :" + item);
                // A list argument is used as it is; a single value is added to a new list.
                itemList = (List) item;
            } else {
                  itemList.add((String) item);
            }
            // The items are Group entry IDs, and only REMEDY_GROUP_ID is requested for each.
            entryList = _arServer.getListEntryObjects
                        (REMEDY_GROUP, itemList, ids);
            for (Entry listValue : entryList) {
                for (Map.Entry<Integer, Value> fieldVal :
                     listValue.entrySet()) {
                    if ( fieldVal.getKey() == REMEDY_GROUP_ID ) {
                        groupID = fieldVal.getValue().toString();
                        break;
                    }
                }
                groupIds.add(groupID);
            }

            groupList.addAll(groupIds);

            if (log.isDebugEnabled())
                log.debug("groupList - " + groupList);

            StringBuffer groupBuffer = new StringBuffer();
            int groupListLen = groupList.size();
            for (int i = 0; i < groupListLen; i++) {
                groupBuffer.append(groupList.get(i)).append(GROUP_SEPARATOR);
            }

            String groupString = new String(groupBuffer);
            entry = new Entry();
            entry.put(REMEDY_GROUP_LIST, new Value(groupString));

            if (log.isDebugEnabled())
                log.debug("Before setEntry");

            _arServer.setEntry(REMEDY_USER, nativeIdentifier, entry, null, 0);

            if (log.isDebugEnabled())
                log.debug("After setEntry");

        } catch (ARException e) {

            // Only AR errors are converted to ConnectorException.
            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("Exception occurred " + errorMsg + e);
            throw new ConnectorException (
                "Exception occurred " + errorMsg);
        }

        if (log.isDebugEnabled())
            log.debug("Exiting addRemedyConnection");

        return result;
    }


    /**
     * Method to delete Account or Group based on whether the application
     * is ITSM OR Remedy
     */
    public Result delete(String nativeIdentifier, Map<String, Object> options)
        throws ConnectorException,ObjectNotFoundException {

        // Deletes an account or group entry. In ITSM mode an account is first set to ITSM_DELETE
        // and then deleted from CTM:People. Remedy accounts and all groups are deleted directly.
        // An unknown objectType does nothing and still returns Committed.
        if (log.isDebugEnabled())
            log.debug("Inside delete");

        Result result =  new Result(Result.Status.Committed);
        String form   = "";
        try {

            if (log.isDebugEnabled())
                log.debug("Before init");

            init();

            if (log.isDebugEnabled())
                log.debug("After init");

            _appType = config.getString("templateApplication");

            if ("account".equals(objectType)) {
                if ( _appType.equalsIgnoreCase(ITSM_APP) ) {

                    form = ITSM_PEOPLE;

                    //Check if user exists
                    checkIfExists(form, nativeIdentifier);

                    // The status write happens before the delete, so a failed delete leaves the
                    // person marked with the delete status.
                    Hashtable formFields   = new Hashtable();
                    formFields.put(Integer.toString(STATUS),
                                   new Value(ITSM_DELETE));

                    // Create a list of required attributes/value pair for update operations
                    Entry entry  = new Entry();
                    String strKey = null;

                    for(Enumeration e = formFields.keys(); e.hasMoreElements(); ){
                        strKey = (String) e.nextElement();
                        entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
                    }

                    if (log.isDebugEnabled())
                        log.debug("Before setEntry");

                    _arServer.setEntry(ITSM_PEOPLE, nativeIdentifier, entry, null, 0);

                    if (log.isDebugEnabled())
                        log.debug("After setEntry");
                } else {
                    form = REMEDY_USER;
                }

                if (log.isDebugEnabled())
                    log.debug("Before deleteEntry");
                _arServer.deleteEntry(form, nativeIdentifier, 0);
                if (log.isDebugEnabled())
                    log.debug("After deleteEntry");
            } else if ("group".equals(objectType)) {
                if  ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                    form = ITSM_GROUP;
                } else {
                    form = REMEDY_GROUP;
                }

                if (log.isDebugEnabled())
                    log.debug("Before deleteEntry");

                // Groups are not checked first; a missing group is detected from the delete's own
                // error.
                _arServer.deleteEntry(form, nativeIdentifier, 0);

                if (log.isDebugEnabled())
                    log.debug("After deleteEntry");
            }
        }
        catch (ARException e) {

            String errorMsg = "";
            if ( e.getCause() != null )
                errorMsg = e.getCause().toString();

            if (log.isDebugEnabled())
                log.debug("ARException - " + errorMsg + e);
            // NO_SUCH_USER_EXISTS in the status list becomes ObjectNotFoundException for accounts
            // and groups alike.
            List<StatusInfo> info =  e.getLastStatus();
            if ( info != null ) {
                int infoLen = info.size();
                for ( int i = 0; i < infoLen; i++ ) {
                    if ( info.get(i).getMessageNum() == NO_SUCH_USER_EXISTS ){
                        if (log.isDebugEnabled())
                            log.debug("No such user exists");
                        throw new ObjectNotFoundException();
                    }
                }
            }
            throw new ConnectorException (
                "Delete failed with exception " + errorMsg);
        }
        if ( log.isDebugEnabled() )
            log.debug("Exiting delete");

        return result;
    }


    /**
     * Authenticates a user against Remedy/ITSM user forms
     */
    public Map<String, Object> authenticate(String identity, String password)
        throws ConnectorException, ObjectNotFoundException,
        AuthenticationFailedException, ExpiredPasswordException {

        // Checks the credentials by logging in as the user, then returns the account map read with
        // admin rights.
        if (log.isDebugEnabled())
            log.debug("Inside authenticate");

        String       port;
        List<StatusInfo> info;
        int infoLen;
        Map account;

        try {
            if (log.isDebugEnabled())
                log.debug("Before init");

            init();

            if (log.isDebugEnabled())
                log.debug("After init");

            //Logout from the admin connection
            if (log.isDebugEnabled())
                log.debug("Before logout");

            // The admin session from init is closed, and the same ARServerUser object is reused
            // for the user's login.
            _arServer.logout();

            if (log.isDebugEnabled())
                log.debug("After logout");

            //Relogin using credentials of the user who is trying to authenticate
            _arServer.setServer(_serverName);

            port = config.getString("port");
            if ( port != null ) {
                _port = Integer.parseInt(port);
                _arServer.setPort(_port);
            }

            _arServer.setUser(identity);
            _arServer.setPassword(password);

            if (log.isDebugEnabled())
                log.debug("Before login");

            // A wrong password throws ARException, and an AUTH_FAILURE status there becomes
            // AuthenticationFailedException.
            _arServer.login();

            info =  _arServer.getLastStatus();
            infoLen = 0;

            if ( info != null ) {
                infoLen = info.size();
                for ( int i = 0; i < infoLen; i++ ) {
                    if ( info.get(i).getMessageNum() == GUEST_USER ){
                        if (log.isDebugEnabled())
                            log.debug("User name is incorrect, no such user exists");
                        throw new ConnectorException("No such user exists");
                    }
                }
            }

            //Retrieve account details
            account = read(identity);

            // read called init again, replacing the user's session with an admin one. It looked
            // the user up by login name, then by entry ID, and a disabled account fails there. In
            // REMEDY_APP mode, the label FORCE_PASSWORD_CHANGE_YES, which getAccount gives to code
            // 0, throws ExpiredPasswordException.
            if ( _appType.equalsIgnoreCase(REMEDY_APP) && account.containsKey(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN) ) {
                String forcePassword = (String)account.get(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN);
                if ( !(isNullOrEmpty(forcePassword))
                     && (forcePassword.equalsIgnoreCase(FORCE_PASSWORD_CHANGE_YES)) ) {
                    if (log.isDebugEnabled())
                        log.debug("Change password on next login");
                    throw new ExpiredPasswordException(identity);
                }
            }

            //Get login name of the account
            if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
                identity = (String)account.get(Integer.toString(ITSM_REMEDY_LOGIN_ID));
            } else {
                identity = (String)account.get(Integer.toString(REMEDY_LOGIN_ID));
            }

            if (log.isDebugEnabled())
                log.debug("Exiting authenticate");

        } catch (ARException e) {

            // ConnectorException and ObjectNotFoundException from read are not AR errors and pass
            // through unchanged.
            if (log.isDebugEnabled())
                log.debug("Authentication failed with exception - "
                          + e.getMessage());

            info = e.getLastStatus();
            if ( info != null ) {
                for ( int i = 0; i < info.size(); i++ ) {
                    if ( info.get(i).getMessageNum() == AUTH_FAILURE ) {
                        throw new AuthenticationFailedException(e.getMessage());
                    }
                }
            }

            throw new ConnectorException ("Authentication failed with exception - " + e.getMessage());
		}

		// The map returned is the one read produced.
		return account;
    }


    /**
     * Create an account or a group
     */
    public Result create(String nativeIdentifier, List<Item> items)
        throws ConnectorException, ObjectAlreadyExistsException {

        // Creates an account or group, then reads it back by its new entry ID. init runs outside
        // the try, so its failures reach the caller unwrapped.
        if (log.isDebugEnabled())
        log.debug("Inside create");

        Result result   = new Result(Result.Status.Committed);
        init();
        String objectID = "";
        _appType = config.getString("templateApplication");

        try {
		    if ("account".equals(objectType)) {

                if (log.isDebugEnabled())
                    log.debug("Before createAccount");

                // Returns the new entry ID, which read below uses; read tries it first as a login
                // name and then as an entry ID.
                objectID = createAccount(nativeIdentifier, items);

                if (log.isDebugEnabled())
                    log.debug("After createAccount");
            } else if ( "group".equals(objectType) ){

                if (log.isDebugEnabled())
                    log.debug("Before createGroup");

                objectID = createGroup(nativeIdentifier, items);

                if (log.isDebugEnabled())
                    log.debug("After createGroup - " + objectID);
            }

        } catch ( ARException e ) {
            if (log.isDebugEnabled())
                log.debug("Create failed with ARException - " + e.getMessage());
            throw new ConnectorException("Create failed with ARException " + e.getMessage());
        } catch ( Exception e ) {
            if (log.isDebugEnabled())
                log.debug("Create failed with exception - " + e.getMessage());
            throw new ConnectorException("Create failed with exception " + e.getMessage());
        }

        // An unknown objectType leaves objectID empty, and read is still called with it.
        if (log.isDebugEnabled())
            log.debug("Before setObject");

        //Return user or group with its attributes
        result.setObject(read(objectID));

        if (log.isDebugEnabled())
            log.debug("After setObject");

        if (log.isDebugEnabled())
            log.debug("Exiting create");

        return result;
    }


    /**
     * Creates a User Account
     */
    private String createAccount(String nativeIdentifier,
                               List<Item> items) throws ARException, Exception {

        // Builds the new entry from items whose names are field IDs, with special cases. Group
        // lists and Groups items are collected for separate membership calls. In ITSM mode,
        // assignment availability and support staff are held back, and in REMEDY_APP mode the
        // force-change flag is written only when it is Yes. Items with other non-numeric names are
        // ignored.
        if (log.isDebugEnabled())
            log.debug("Inside createAccount");

        String name = "";
        Object value = null;
        Hashtable formFields   = new Hashtable();
        String    form   = "";
        if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
            form = ITSM_PEOPLE;
        } else {
            form = REMEDY_USER;
        }
        boolean supportStaff         = false;
        String  assignmentAvailability = "";
        List<String> groupList = new ArrayList();

        for (Item item: items) {
            name = item.getName();
            if ( Character.isDigit(name.charAt(0)) ) {
                // The REMEDY_GROUP_LIST item is collected in every mode rather than written
                // directly.
                if ( name.equalsIgnoreCase(Integer.toString(REMEDY_GROUP_LIST)) ) {
                    if ( item.getValue() instanceof List ) {
                        log.debug("Remedy : Multivalued Group Attribute");
                        for (String group: (List<String>) item.getValue()) {
                            groupList.add(group);
                        }
                    } else {
                        groupList.add((String) item.getValue());
                    }
                } else if ( _appType.equalsIgnoreCase(ITSM_APP)
                        && name.equalsIgnoreCase(Integer.toString(ASSIGNMENT_AVAILABILITY)) ) {
                        assignmentAvailability = item.getValue().toString();
                } else if ( _appType.equalsIgnoreCase(REMEDY_APP)
                            && name.equalsIgnoreCase(FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN) ) {
                    // Only Yes is written; any other value leaves the field unset on the new
                    // entry.
                    if ( item.getValue().toString().equalsIgnoreCase(FORCE_PASSWORD_CHANGE_YES) ) {
                        formFields.put(name, new Value((String)item.getValue()));
                    }
                } else if ( _appType.equalsIgnoreCase(ITSM_APP)
                        && name.equalsIgnoreCase(Integer.toString(SUPPORT_STAFF)) ) {
                    // Support staff is always written as No at creation. A Yes is remembered and
                    // applied after the group associations.
                    if ( item.getValue().toString().equalsIgnoreCase("Yes") ) {
                        supportStaff = true;
                    }
                    //All users are created as non support staff first
                    formFields.put(name, new Value("No"));
                } else {
                    formFields.put(name, new Value((String)item.getValue()));
                }
            } else if (name.equalsIgnoreCase(ITSM_GROUPS)) {
                // Groups values may be a single String or a List of Strings.
                if ( item.getValue() instanceof List ) {
                    log.debug("ITSM : Multivalued Group Attribute");
                    for (String group: (List<String>) item.getValue()) {
                        groupList.add(group);
                    }
                } else {
                    groupList.add((String) item.getValue());
                }
            }
        }


        //Set the admin user in field 2
        formFields.put(ADMIN, new Value(_admin));

        // Create a list of required attributes/value pair for create operations
        Entry        entry = new Entry();
        // Keys are parsed back into field IDs. The ADMIN entry set above overrides any item given
        // for that field.
        String       strKey   = "";
        for(Enumeration e = formFields.keys(); e.hasMoreElements(); ){
            strKey = (String) e.nextElement();

            entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
        }

        if (log.isDebugEnabled())
            log.debug("Before createEntry");

        // createEntry returns the new entry's ID, which is used for the group calls and returned
        // to create.
        String entryID =  _arServer.createEntry(form, entry);

        if (log.isDebugEnabled())
            log.debug("After createEntry.  EntryID - " + entryID);

        // Each Remedy group is added by its own addRemedyConnection call, which rereads and
        // rewrites the list each time. Empty strings are skipped.
        if ( _appType.equalsIgnoreCase(REMEDY_APP) ) {
            if ( !(groupList.isEmpty()) ) {
                int groupListLen = groupList.size();
                for (int i=0; i<groupListLen; i++){
                    if (log.isDebugEnabled())
                        log.debug("Before addRemedyConnection");
                    if (!groupList.get(i).equalsIgnoreCase("")) {
                        addRemedyConnection(entryID, (Object)groupList.get(i));
                    }
                    if (log.isDebugEnabled())
                        log.debug("After addRemedyConnection");
                }
            }
        } else {
            //Add user to ITSM groups
            if ( !(groupList.isEmpty()) ) {
                if (log.isDebugEnabled())
                    log.debug("Before addITSMConnection");
                // Outside REMEDY_APP mode all groups are added in one call, which is skipped
                // entirely when the first group is empty.
                if (!groupList.get(0).equalsIgnoreCase("")) {
                    addITSMConnection(entryID, groupList, items);
                }
                if (log.isDebugEnabled())
                    log.debug("After addITSMConnection");
            }
            //Update user with required support staff attributes
            if ( supportStaff ) {
                if (log.isDebugEnabled())
                    log.debug("Update ITSM user");

                // A second write on CTM:People sets assignment availability as given and
                // SUPPORT_STAFF to the code SUPPORT_STAFF_YES. If SUPPORT_STAFF was Yes but no
                // availability item came, an empty availability is written.
                formFields.clear();
                formFields.put(Integer.toString(ASSIGNMENT_AVAILABILITY), new Value(assignmentAvailability));
                formFields.put(Integer.toString(SUPPORT_STAFF), new Value(SUPPORT_STAFF_YES));

                // Create a list of required attributes/value pair for update operations
                strKey   = "";
                // The same Entry is cleared and reused, so only these two fields are sent.
                entry.clear();
                for (Enumeration entryKeys = formFields.keys(); entryKeys.hasMoreElements();) {
                    strKey = (String) entryKeys.nextElement();
                    entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
                }

                if (log.isDebugEnabled())
                    log.debug("Before setEntry");

                _arServer.setEntry(ITSM_PEOPLE, entryID, entry, null, 0);

                if (log.isDebugEnabled())
                    log.debug("After setEntry");
            }
        }
        if (log.isDebugEnabled())
            log.debug("Exiting createAccount");

        return entryID;
    }


    /**
     *  Creates a Group.
     */
    private String createGroup(String nativeIdentifier,
                               List<Item> items) throws ARException, Exception {

        // Writes every item as a field of the new group entry, with names parsed as field IDs and
        // values cast to String, and adds the admin login in field ADMIN. Returns the new entry
        // ID.
        if (log.isDebugEnabled())
            log.debug("Inside createGroup");

        String name = "";
        Object value = null;
        Hashtable formFields   = new Hashtable();
        String    form   = "";
        if ( _appType.equalsIgnoreCase(ITSM_APP) ) {
            form = ITSM_GROUP;
        } else {
            form = REMEDY_GROUP;
        }

        for (Item item: items) {
            formFields.put(item.getName(), new Value((String)item.getValue()));
        }

        //Set the admin user in field 2
        formFields.put(ADMIN, new Value(_admin));

        // Create a list of required attributes/value pair for create operations
        Entry        entry;
        String       strKey;

        entry           = new Entry();
        strKey          = "";
        for(Enumeration e = formFields.keys(); e.hasMoreElements();){
            strKey = (String) e.nextElement();
            entry.put(Integer.valueOf(strKey), (Value) formFields.get(strKey));
        }

        if (log.isDebugEnabled())
            log.debug("Before createEntry");

        String entryID = _arServer.createEntry(form, entry);

        if (log.isDebugEnabled())
            log.debug("After createEntry.  EntryID - " + entryID);

        if (log.isDebugEnabled())
            log.debug("Exiting createGroup");

        return entryID;
    }
}
