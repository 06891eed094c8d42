/*
 * Reads and changes Oracle E-Business Suite users, responsibilities and workflow roles over JDBC.
 * Reads go through getObject for one record and through iterateObjects with the inner
 * OracleEBSObjectIterator for aggregation; both build SQL text from schema attributes and config,
 * and buildObject turns each row into a ResourceObject. Writes go through provision, which passes
 * each plan request to handleObjectRequest and on to create, modify, delete, enable or disable;
 * these call EBS PL/SQL packages through callable statements whose placeholders are counted as the
 * text is built. Helpers share unsynchronized instance fields, such as the current object type,
 * database date, _isRole, logged-in user id and paging markers, so each relies on its entry point
 * setting those first.
 */
package branobex.connector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import java.sql.DriverManager;
import oracle.jdbc.OracleConnection;
import branobex.object.Filter;
import java.sql.CallableStatement;
import java.sql.Date;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.JdbcUtil;
import java.util.ListIterator;
import java.util.Iterator;
import branobex.object.Attributes;
import java.util.regex.Pattern;
import oracle.jdbc.OracleStatement;
import java.util.NoSuchElementException;

/**
 * Relies on the JDBCConnector base for connections, statements, result closing, schema config and
 * attribute lookup. This class adds the EBS queries, the date-based status handling and the PL/SQL
 * provisioning calls.
 */
public class OracleEBSConnector extends JDBCConnector {

    private static Log log = LogFactory.getLog(OracleEBSConnector.class);

    /** Connector Name **/
    public static String TYPE = "Oracle Applications";

    /** Account Table Name **/
    public static String USER_EMP_TABLE = "PER_PEOPLE_F";
    /**
     * Together with USER_EMP_TABLE, names the table attrsSQL reads CUSTOMER_NAME from, matched on
     * CUSTOMER_ID. These table-name fields are public and not final, so any code holding the class
     * can reassign them and so change the generated SQL.
     */
    public static String USER_CUST_TABLE = "RA_CUSTOMERS";

    /** Role Related Table Name **/
    public static String ROLE_APP_TABLE = "FND_APPLICATION_VL";
    /**
     * Lookup tables attrsSQL uses for DATA_GROUP_NAME, MENU_NAME and REQUEST_GROUP_NAME, each
     * matched on its id column; ROLE_APP_TABLE above serves APPLICATION_NAME.
     */
    public static String ROLE_DGRP_TABLE = "FND_DATA_GROUPS";
    public static String ROLE_MENU_TABLE = "FND_MENUS";
    public static String ROLE_RGRP_TABLE = "FND_REQUEST_GROUPS";

    /** Role Table Name **/
    public static String OBJECT_ROLE_TABLE = "FND_USER_RESP_GROUPS_ALL";

    /** Attribute ROLES - Group Object Type **/
    public static final String ATTR_ROLES = "ROLES";

    /** Attribute RESPONSIBILITIES - Group Object Type **/
    public static final String ATTR_RESPONSIBILITIES = "RESPONSIBILITIES";
    /**
     * getObject, initObjectTypeAndChunkSize, handleObjectRequest and schemaForRequest treat object
     * type 'group' like RESPONSIBILITY, so requests naming either type reach the same
     * responsibility code.
     */
    public static final String ATTR_DEPRECATED_GROUP_OBJECT = "group";

    /** OracleEBS Account Attributes **/
    private static final String ATTR_USERNAME = "USER_NAME";
    private static final String ATTR_USERID = "USER_ID";
    private static final String ATTR_START_DATE = "START_DATE";
    private static final String ATTR_END_DATE = "END_DATE";
    /**
     * The account and responsibility queries also select each date formatted as YYYYMMDD under
     * these _TEMP aliases. handleEnableStatus and isActiveEntity parse those into ints and compare
     * them with _iSysDate. The comparison is valid because a later day always gives a larger
     * eight-digit number.
     */
    private static final String ATTR_START_DATE_TEMP = "START_DATE_TEMP";
    private static final String ATTR_END_DATE_TEMP = "END_DATE_TEMP";
    private static final String ATTR_DESCRIPTION = "DESCRIPTION";
    private static final String ATTR_PASS_DATE = "PASSWORD_DATE";
    private static final String ATTR_PASS_ACC_LEFT = "PASSWORD_ACCESSES_LEFT";
    private static final String ATTR_PASS_LIFE_ACC = "PASSWORD_LIFESPAN_ACCESSES";
    private static final String ATTR_PASS_LIFE_DAYS = "PASSWORD_LIFESPAN_DAYS";
    private static final String ATTR_EMAIL_ADDR = "EMAIL_ADDRESS";
    private static final String ATTR_FAX = "FAX";
    private static final String ATTR_EMP_ID = "EMPLOYEE_ID";
    private static final String ATTR_PERSON_ID = "PERSON_ID";
    private static final String ATTR_EMP_NUM = "EMPLOYEE_NUMBER";
    private static final String ATTR_FULL_NAME = "FULL_NAME";
    private static final String ATTR_CUST_ID = "CUSTOMER_ID";
    private static final String ATTR_CUST_NAME = "CUSTOMER_NAME";
    private static final String ATTR_SUPPLIER_ID = "SUPPLIER_ID";
    /**
     * PASSWORD_EXPR and PASSWORD_NO_OF_DAYS are derived attributes. handlePasswordData fills them
     * from the PASSWORD_LIFESPAN columns when reading, and createUser and modifyUser turn them
     * back into the two lifespan arguments of the FND_USER_PKG calls.
     */
    private static final String ATTR_PASSWORD_EXPR = "PASSWORD_EXPR";
    private static final String ATTR_PASSWORD_NO_OF_DAYS = "PASSWORD_NO_OF_DAYS";
    private static final String ATTR_PASSWORD_MODE = "PASSWORD_MODE";
    private static final String ATTR_PASSWORD_PRE_EXPIRY = "PASSWORD_PRE_EXPIRY";

    /** OracleEBS Role Attributes **/
    public static final String ATTR_ROLE_NATIVE_IDENTITY = "NAME";
    private static final String ATTR_ROLENAME = "ROLE_NAME";
    private static final String ATTR_SUBORDINATE_ROLES = "SUBORDINATE_ROLES";
    private static final String ATTR_SUBORDINATE_RESPONSIBILITIES = "SUBORDINATE_RESPONSIBILITIES";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String JUSTIFICATION = "justification";
    private static final String SECURITY_GROUP_ID = "SECURITY_GROUP_ID";
    /**
     * Matches the ASSIGNMENT_STATUS value '1' that the revoke queries return when an assignment's
     * START_DATE is still in the future. Such assignments are closed by setting their end equal to
     * their start instead of being deleted.
     */
    private static final String FUTURE_DATED_ENTITLEMENT_ASSIGNMENT = "1";
    private static final String ASSIGNMENT_STATUS = "ASSIGNMENT_STATUS";
    /**
     * Assignment types that handleRoleRevokeOperation accepts as direct. Any other
     * TYPE_OF_ASSIGNMENT makes the revoke fail with an 'indirectly assigned' error.
     */
    private static final String DIRECT_ROLE_ASSIGNMENT_MODE = "D";
    private static final String DIRECT_AND_INDIRECT_ROLE_ASSIGNMENT_MODE = "B";
    private static final String DIRECT_BUT_INACTIVE_ROLE_ASSIGNMENT_MODE = "X";
    private static final String ATTR_ROLE_DESCRIPTION = "DESCRIPTION";
    private static final String ATTR_ROLE_START_DATE = "START_DATE";
    private static final String ATTR_ROLE_EXPIRATION_DATE = "EXPIRATION_DATE";
    private static final String ATTR_ROLE_APPLICATION_NAME = "APPLICATION_NAME";
    private static final String ATTR_ROLE_STATUS = "STATUS";

    /** OracleEBS Responsibility Attributes **/
    private static final String ATTR_RESPONSIBILITY_NAME = "RESPONSIBILITY_NAME";
    private static final String ATTR_RESPONSIBILITY_NATIVE_IDENTITY = "RESPONSIBILITY_ID";
    private static final String ATTR_ROLE_KEY = "RESPONSIBILITY_KEY";
    private static final String ATTR_STATUS = "STATUS";
    private static final String ATTR_VERSION = "VERSION";

    /** OracleEBS Application Attributes **/
    private static final String ATTR_WEB_HOST = "WEB_HOST_NAME";
    private static final String ATTR_WEB_AGENT = "WEB_AGENT_NAME";

    private static final String ATTR_APP_ID = "APPLICATION_ID";
    private static final String ATTR_APP_NAME = "APPLICATION_NAME";

    /** OracleEBS Data Group Attributes **/
    private static final String ATTR_DGAPP_ID = "DATA_GROUP_APPLICATION_ID";
    private static final String ATTR_DGRP_ID = "DATA_GROUP_ID";
    private static final String ATTR_DGRP_NAME = "DATA_GROUP_NAME";
    private static final String ATTR_DGRP_APPL_NAME = "DATA_GROUP_APPL_NAME";

    /** OracleEBS Menu Attributes **/
    private static final String ATTR_MENU_ID = "MENU_ID";
    private static final String ATTR_MENU_NAME = "MENU_NAME";

    /** OracleEBS Request Group Attributes **/
    private static final String ATTR_GAPP_ID = "GROUP_APPLICATION_ID";
    private static final String ATTR_RGRP_ID = "REQUEST_GROUP_ID";
    private static final String ATTR_RGRP_NAME = "REQUEST_GROUP_NAME";
    private static final String ATTR_RGRP_APPL_NAME = "REQUEST_GROUP_APPL_NAME";

    private static final String ATTR_DATA_GROUP_APPL_NAME = "DATA_GROUP_APPL_NAME";
    /**
     * Lower-case attribute name from the provisioning plan. setUserAttributes matches it without
     * regard to case and keeps the whole request, so setPersonPartyID can run after the user
     * exists.
     */
    private static final String ATTR_PERSON_PARTY_ID = "person_party_id";

    /** OracleEBS Table Names **/
    private static final String USERS_TABLE = "FND_USER";
    /**
     * buildColumnNames writes the same 'FND_USER.' prefix as a literal on each selected column
     * when the query joins FND_USER with PER_ALL_PEOPLE_F. This keeps unqualified names from
     * clashing with person columns.
     */
    private static final String FND_USER_TABLE_ALIAS = "FND_USER.";
    private static final String RESPONSIBILITIES_TABLE = "FND_RESPONSIBILITY_VL";
    private static final String ROLES_TABLE = "WF_ROLES";

    /** Status attribute values for the accounts **/
    private static final String INACTIVE = "INACTIVE";

    /** Schema Attribute Options **/
    private static final String ACCOUNT_SCHEMA_QUERY = "SELECT * FROM FND_USER";
    /**
     * discoverSchema runs these three SELECT * statements, written there as literals, only to read
     * column names from the result metadata.
     */
    private static final String ROLE_SCHEMA_QUERY = "SELECT * FROM WF_ROLES";
    private static final String RESPONSIBILITY_SCHEMA_QUERY = "SELECT * FROM FND_RESPONSIBILITY_VL";

    /** Supported multi-value attribute subtypes. **/
    private static final String ATTR_STRING = "string";

    /** Options to get a user list **/
    private static final String DBA_USER_QUERY = "SELECT USER_ID FROM DBA_USERS WHERE USERNAME = ?";
    /**
     * The two lookups that set loggedInUserId. provision uses the DBA_USERS form with the
     * connection user when no proxy user is configured. initializeSession uses the FND_USER form
     * for proxy users, and modifyUser uses it for self-service password changes.
     */
    private static final String FND_USER_QUERY = "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?";

    /** Chunk To Fetch */
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

    /** account schema attributes **/
    private static final String PASSWORD = "password";

    /* To store custom meta data */
    public List<String> iiqCustomAttributeList = null;
    /**
     * Set once getCustomConfigParameter has run, so the customAttribute list is read only once.
     * The OracleEBSObjectIterator constructor sets it back to false, so the next getObject or
     * iterateObjects call reads the list again.
     */
    private boolean bCustomMetaDataVisted;
    /**
     * Filled by setPersonPartyID when the party id cannot be set. After each successful request,
     * provision copies every entry into the plan result and the request result. Nothing in this
     * class empties the list, so entries stay in place for later requests on the same instance.
     */
    public List<String> iiqWarning = null;

    /** Application configuration parameter to disable connection caching **/
    private static final String ARG_DISABLE_CONN_CACHING = "disableConnectionCache";

    /** Application configuration parameter for filtering **/
    private static final String FILTER_STRING = "filteringString";

    /** Application configuration parameter to disable statement caching **/
    private static final String ARG_DISABLE_STMT_CACHING = "disableStmtCache";

    /** Application configuration parameter to disable indirect connections **/
    private static final String ARG_DISABLE_INDIRECT_ASSIGNMENT = "disableIndirectAssignment";

    /** SQL QUERY TO get hierarchical roles **/
    public static final String ROLE_HIERARCHICAL_QUERY =
    	"SELECT WF_ROLE_HIERARCHIES.SUPER_NAME FROM WF_ROLE_HIERARCHIES WHERE WF_ROLE_HIERARCHIES.SUB_NAME = ? ";

    /** SQL QUERY TO get responsibility id **/
    public static final String GET_RESPONSIBILITY_ID_QUERY =
    	"SELECT ORIG_SYSTEM_ID FROM WF_LOCAL_ROLES WHERE NAME = ? ";

    /** Configuration parameter to disable aggregation of inactive groups **/
    private static final String ARG_AGGREGATE_ACTIVE_GROUPS = "aggregateActiveGroups";

    /** Configuration parameter to disable aggregation of inactive accounts **/
    private static final String ARG_AGGREGATE_ACTIVE_ACCOUNTS = "aggregateActiveAccounts";

    /** Configuration parameter to use Effective Date aggregation **/
    private static final String USE_EFFECTIVE_DATE = "useEffectiveDate";

    /** Configuration parameter to disable old FND account aggregation **/
    private static final String DISABLE_OLD_FND_ACCOUNTS = "disableOldFNDAccounts";

    /** Provisioning operations  **/
    private static final String ADD_OPERATION = "Add";
    /**
     * These match ProvisioningPlan.Operation names. setUserAttributes and handleRoles compare
     * against the same strings, written as literals, to sort entitlement requests into Add, Remove
     * and Set groups.
     */
    private static final String REMOVE_OPERATION = "Remove";
    private static final String SET_OPERATION = "Set";

    /** Future Accounts **/
    public static final String CONFIG_SKIP_FUTURE_ASSIGNED_GROUPS = "skipFutureAssignedGroups";

    /** static final Attribute Names. */
    private static final String ATTR_EFFECTIVE_DATE = "effectiveDate";

    /** static final Attribute Names. */
    private static final String ITERATE_ACCOUNT_SQL = "iterateAccountSQL";

    /** static final Attribute Names. */
    private static final String CONFIG_END_DATE_USER_ENTITLEMENTS = "endDateUserEntitlements";

    /** static strings. */
    private static final String ORACLE_APPLICATION = "Oracle Application";
    /**
     * Display names for the responsibility VERSION codes. buildObject maps '4', 'W' and 'M' to
     * these names. createResponsibility and adjustResponsibility map the names back and reject any
     * other non-blank name. For example, a stored version 'W' is shown as 'Self_Service Web
     * Application' and is written back as 'W' on update.
     */
    private static final String SELF_SERVICE_WEB_APPLICATION = "Self_Service Web Application";
    private static final String ORACLE_MOBILE_APPLICATION = "Oracle Mobile Application";

    /** For Password Attribute **/
    private static final String USERNAME = "USERNAME";

    /**
     * Configuration parameters applications to distinguish responsibilities with same names
     */
    private static final String CONFIG_USE_RESPONSIBILITY_WITH_APPLICATION = "useResponsibilityWithApplication";
    /**
     * Config keys for the combined responsibility mode. When it is on, a responsibility's identity
     * is its id and its application id joined by the separator, and its display name is the
     * responsibility and application names joined the same way. With the default '~', id 101 in
     * application 7 becomes '101~7'.
     */
    private static final String CONFIG_SEPARATOR_FOR_RESP_AND_APPLICATION = "responsibilityApplicationSeparator";
    private static final String DEFAULT_SEPARATOR_FOR_RESPONSIBILITY_AND_APPLICATION = "~";
    /**
     * checkifEntityExist reads the APPLICATION_SHORT_NAME column, named there as a literal, and
     * joins it to RESPONSIBILITY_KEY with the separator. addRemoveEntitlement then splits the two
     * apart again.
     */
    private static final String APPLICATION_SHORT_NAME = "APPLICATION_SHORT_NAME";
    private static final String NAME = "NAME";

    /**
     * Read once in the constructor. It decides whether responsibility queries bind one parameter
     * or two, and whether identities and names carry the application part, so a config change
     * takes effect only in a new connector instance.
     */
    private boolean _useResponsibilityWithApplication;
    /**
     * Used both to build and to split combined responsibility identities and names.
     * checkOraApplType's RESP_ID lookup and checkifEntityExist also join two values with it.
     * setResponsibilityParameters rejects an identity that splits into more than two parts.
     */
    private String _responsibilityApplicationSeparator;

    /** Attributes to remove from the rule state. */
    private static final List<String> _attrsToRemove =
        Arrays.asList(ATTR_RESPONSIBILITIES, ATTR_ROLES,
                     ATTR_START_DATE, ATTR_STATUS, ATTR_END_DATE,
                     ATTR_PASSWORD_EXPR, ATTR_CUST_NAME, ATTR_FULL_NAME,
                     ATTR_EMP_NUM, ATTR_PASSWORD_NO_OF_DAYS);

    /** Attributes required to differentiate user during aggregation */
    private static final String USERS_TO_AGGREGATE = "usersToAggregate";
    /**
     * Accepted values of the usersToAggregate schema config, which UserTypes.getUserType matches
     * exactly. A blank value means allEBSUsers.
     */
    private static final String EMPLOYEE = "employee";
    private static final String EMPLOYEE_AND_CONTRACTOR = "employeeAndContractor";
    private static final String CONTRACTOR = "contractor";
    private static final String ALL_EBS_USERS = "allEBSUsers";

    /**
     * Account category set by getUserTypeForAggregation. getAccountSQL and
     * getAccountSQLForFutureData pick their query builder from it, and any value other than
     * ALL_EBS_USERS, EMPLOYEE or CONTRACTOR takes the employee-and-contractor builder.
     */
    private UserTypes _userType;
    /**
     * Database date as eight-digit YYYYMMDD text, refreshed by getSystemDate before status checks.
     * buildAttributes compares it as a string, and checkForEffectiveDate parses it to derive a
     * default effective date.
     */
    private String _sysDate;
    /**
     * Integer form of _sysDate, used by handleEnableStatus and isActiveEntity. It is 0 until the
     * first successful getSystemDate call and keeps its old value when a later call fails.
     */
    private int _iSysDate;
    /**
     * Application id of the responsibility that createResponsibility last inserted, set only after
     * the insert succeeds. handleObjectRequest pairs it with _lastRespId to give the new
     * responsibility its native identity.
     */
    private String _applicationID;
    /**
     * Held per connector instance, so each application keeps its own value.
     */
    private boolean _isRole = false;
    /**
     * Rebuilt by each isActiveEntity call. When the account starts in the future and
     * skipFutureAssignedGroups is off, it holds the account's own YYYYMMDD start and end.
     * addRemoveRolesToUser uses those dates for requests that give none, so the assignment takes
     * the account's dates.
     */
    private Map<String, String> _futureUserDetails;
    /**
     * Effective date as MM/dd/yyyy text, taken from the effectiveDate config or derived from the
     * database date by checkForEffectiveDate. The effective-date account queries splice it into
     * TO_DATE(..., 'MM/DD/YYYY') literals.
     */
    private String _effectiveDate;
    /**
     * Number of rows per page when roles and responsibilities are paged through setMaxRows, and
     * the JDBC fetch size for account queries. initObjectTypeAndChunkSize replaces the default
     * 1000 only with a positive chunkToFetch.
     */
    private int _chunkSize = 1000;
    /**
     * Count of rows built from the current page. When a page ends, hasNext compares this count
     * with _chunkSize: fewer means the last page was partial and iteration stops, while equal
     * means another page may follow. hasNext resets it to zero before fetching that page.
     */
    private int currentCount = 0;
    /**
     * FND user id for the session and the user-id slots. setUserIdForProvisioning sets it, it is
     * passed as user_id to FND_GLOBAL.APPS_INITIALIZE, and it is bound into the responsibility
     * insert and update calls. The value -1 makes those calls write null instead of binding it.
     * The int field starts at 0.
     */
    private int loggedInUserId;
    /**
     * Carries the derived effectiveDate to saveConnectorState.
     */
    private Map<String, Object> _attributeToAddMap = null;
    /**
     * User names already returned during an effective-date aggregation. buildObject fills it while
     * the current-record query is read, and the future-dated pass skips any name found here, so a
     * user is returned only once.
     */
    private List<String> _processedRecords;
    /**
     * False while the iterator reads current records, true once it has switched to the
     * future-dated query. After the switch, buildObject stops recording names.
     */
    private boolean _processFutureDatedRecords = false;
    /**
     * SQL condition built by extractFilterCriteria from the filteringString config, and appended
     * by the iterate queries. When it is set, the role and responsibility page queries carry no
     * parameter for the paging marker.
     */
    private String _filterCondition = null;
    /**
     * Config keys for the proxy EBS user, under a new and an old name. If either holds a value,
     * ifProxyFeatureEnabled returns true and initializeSession takes the session user id from
     * FND_USER for that name.
     */
    private static final String ATTR_SPT_EBS_USER = "sptProxyEBSUser";
    private static final String ATTR_SPT_EBS_USER_OLD = "branoBexEBSUser";

    /**
     * Enum used to represent the object types
     * handled by the connector.
     */
    enum ObjectType {
        /**
         * UNKNOWN Type.
         */
        UNKNOWN,

        /**
         * Application User.
         */
        ACCOUNT,

        /**
         * Responsibility.
         */
        RESPONSIBILITY,

        /**
         * Role.
         */
        ROLE
    };

    /**
     * Category of accounts to aggregate. getAccountSQL and getAccountSQLForFutureData each have a
     * separate SQL builder for every category.
     */
    enum UserTypes {
        EMPLOYEE,
        CONTRACTOR,
        EMPLOYEE_AND_CONTRACTOR,
        ALL_EBS_USERS;

        /**
         * Maps the usersToAggregate text by exact match. Blank gives ALL_EBS_USERS, each of the
         * four known values gives its constant, and anything else is logged and returns null.
         */
        static UserTypes getUserType(String usersToAggregate) {
            UserTypes userType = null;
            if (Util.isNotNullOrEmpty(usersToAggregate)) {
                if(usersToAggregate.equals(OracleEBSConnector.EMPLOYEE)) {
                    userType = EMPLOYEE;
                }
                else if (usersToAggregate.equals(OracleEBSConnector.EMPLOYEE_AND_CONTRACTOR)) {
                    userType = EMPLOYEE_AND_CONTRACTOR;
                }
                else if (usersToAggregate.equals(OracleEBSConnector.CONTRACTOR)) {
                    userType = CONTRACTOR;
                }
                else if (usersToAggregate.equals(OracleEBSConnector.ALL_EBS_USERS)) {
                    userType = ALL_EBS_USERS;
                }
                else {
                    if (log.isInfoEnabled()) {
                        log.info("Invalid Account aggregation filter selected: "+usersToAggregate);
                    }
                }
                if (log.isInfoEnabled()) {
                    log.info("Account aggregation filter is of category :- "+userType);
                }

            } else {
                userType = ALL_EBS_USERS;
                if (log.isInfoEnabled()) {
                    log.info("Account aggregation filter is not selected so aggregating users of category:"+userType);
                }
            }
            return userType;
        }
    }

    /**
     * Oracle application attribute kinds.
     */
    enum OraApplType {
        /**
         * Selects which lookup query checkOraApplType runs. For the kinds handled there,
         * ORA_APPL_RESP_ID returns two columns joined by the separator, and the others return the
         * first column of the first row.
         */
        ORA_APPL_KEY,
        ORA_APPL_NAME,
        ORA_APPL_ID,
        ORA_APPL_DG,
        ORA_APPL_DGAPPL,
        ORA_APPL_DGAPPL_NAME,
        ORA_APPL_MENU_NAME,
        ORA_APPL_MENU_ID,
        ORA_APPL_WEBH,
        ORA_APPL_WEBA,
        ORA_APPL_RG,
        ORA_APPL_RG_NAME,
        ORA_APPL_RGAPPL,
        ORA_APPL_RGAPPL_NAME,
        ORA_APPL_RESP_ID
    };

    /**
     * Object type of the operation in progress, set by getObject, iterateObjects, authenticate and
     * handleObjectRequest. buildObject, handleEnableStatus, create, modify, delete and the
     * iterator all branch on it, so it must be set before any of them run.
     */
    private ObjectType _currObjType = ObjectType.UNKNOWN;
    /**
     * addAttributes turns this off after a SQLException while reading CUSTOMER_NAME. Later rows on
     * the same instance then skip that lookup instead of failing each time.
     */
    private boolean _isCustomerDetailReqd = true;
    /**
     * _dateformatter handles the internal yyyyMMdd form used in SQL binds and comparisons.
     * _displayDateformatter handles the yyyy/MM/dd form that queries return and plans send.
     * checkDateFormat converts the second form into the first.
     */
    private SimpleDateFormat _dateformatter;
    private SimpleDateFormat _displayDateformatter;
    /**
     * Reset at the start of getObject and iterateObjects, and passed to buildMap for each row.
     */
    private Map<String, Object> _ruleState;
    /**
     * Schema definitions looked up at the start of getObject or of an account iteration. A null
     * one tells buildObject to skip the customer-name lookup or the responsibility and role
     * population.
     */
    AttributeDefinition _custName;
    AttributeDefinition _rolesDef;
    AttributeDefinition _respDef;
    /**
     * Assignment caches for account aggregation: user name to responsibility identities, and user
     * name to role names. getAllConnections and getAllRoles fill them once, and buildObject
     * removes each user's entry as it builds that user.
     */
    private HashMap<String, List<String>> _connCacheMap;
    private HashMap<String, List<String>> _rolesCacheMap;
    /**
     * Stores the name of the last entity for which the data
     * was retrieved.
     */
    private String _lastEntityName;
    /**
     * Stores the id of the last entity for which the data
     * was retrieved.
     */
    private long _lastRespId;
    /**
     * Set by disableConnectionCache='Y'. When true, the caches are not built and buildObject
     * queries each user's assignments instead of reading the caches.
     */
    private boolean _disableCaching = false;
    /**
     * When true, responsibility queries read FND_USER_RESP_GROUPS_DIRECT instead of
     * FND_USER_RESP_GROUPS_ALL, and role queries keep only assignment types D and B.
     */
    private boolean _disableIndirectConnection = false;
    /**
     * These default to true, and checkIsAggregateActive only ever sets them to false, so once a
     * config turns one off it stays off for the instance. provision assigns
     * _skipFutureAssignedGroups directly from config on each plan.
     */
    private boolean _aggregateActiveGroups = true;
    private boolean _aggregateActiveAccounts = true;
    private boolean _useEffectiveDate = false;
    private boolean _skipFutureAssignedGroups = true;

    /** For Responsibility **/
    private static final int Responsibility_ID = 20873;
    /**
     * Fixed values passed as resp_id and resp_appl_id to FND_GLOBAL.APPS_INITIALIZE in
     * initializeSession. No config changes them.
     */
    private static final int Application_ID = 178;

    /**
     * Public Constructor for plugin framework.
     *
     * @param application The application for this connector
     */
    public OracleEBSConnector(Application application) {
        super(application);

        /* JDBC format for parsing start and end dates */
        _dateformatter = new SimpleDateFormat("yyyyMMdd");
        _displayDateformatter = new SimpleDateFormat("yyyy/MM/dd");

        // Parsing application attributes related to Oracle Application combination feature
        _useResponsibilityWithApplication = application.getBooleanAttributeValue(CONFIG_USE_RESPONSIBILITY_WITH_APPLICATION);
        // A blank or missing separator config falls back to '~'. The attribute is read twice, once
        // for the test and once for the value kept.
        _responsibilityApplicationSeparator = Util.isNothing(Util.otos(application.getAttributeValue(CONFIG_SEPARATOR_FOR_RESP_AND_APPLICATION))) ? DEFAULT_SEPARATOR_FOR_RESPONSIBILITY_AND_APPLICATION : Util.otos(application.getAttributeValue(CONFIG_SEPARATOR_FOR_RESP_AND_APPLICATION));

        if (log.isInfoEnabled()) {
            log.info("Application configuration parameters: useResponsibilityWithApplication = " + _useResponsibilityWithApplication + ", " + CONFIG_SEPARATOR_FOR_RESP_AND_APPLICATION + " = " + _responsibilityApplicationSeparator);
        }
    }

    /**
     * Get the connector type.
     *
     * @return The type of the connector
     *
     * @see branobex.connector.Connector#getConnectorType()
     */
    @Override
    public String getConnectorType() {
        return TYPE;
    }

    // Resolves the category of users to aggregate from the schema configuration
    private void getUserTypeForAggregation(Schema schema)
            throws ConnectorException {
        // Reads usersToAggregate from the schema config, telling getSchemaConfig whether the
        // schema is the account schema. The mapped category is stored in _userType for the account
        // query builders.
        _userType = UserTypes.getUserType(Util.otos(getSchemaConfig(schema, USERS_TO_AGGREGATE,
                        isAccount(schema))));
    }

    /**
     * Fetches one account, responsibility or role by native identity. It sets _currObjType from
     * objectType, opens a connection, refreshes the database date, builds and binds the
     * single-object query, and passes the first row to buildObject. An account not found among
     * started users is searched again with the future-hire query before ObjectNotFoundException is
     * thrown; other types fail at once. The finally block closes the result, statement and
     * connection on every path.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity,
                                    Map<String, Object> options)
                    throws SchemaNotDefinedException, ObjectNotFoundException,
                    ConnectionFailedException, ConnectorException {

        Schema schema = getSchema(objectType);
        ResourceObject object = null;
        Connection connection = null;
        PreparedStatement statement = null;

        ResultSet result = null;
        boolean isSingle = true;

        try {
            // Reset the rule state before building the object
            _ruleState = new HashMap<String, Object>();
            // A null or empty identity fails before the type is checked, so even a null objectType
            // reports ObjectNotFoundException here.
            if(null == identity || identity.length() == 0) {
                throw new ObjectNotFoundException("Object not found: " +
                                                  identity + " on Oracle EBS Server.");
            }

            // Any type that is not exactly 'account', 'RESPONSIBILITY' or 'group' is treated as a
            // role. For example, 'ROLE' and 'Account' with a capital letter both take the role
            // path.
            if (objectType == null) {
                throw new ConnectorException("Expected a valid object type " +
                                             "but received null");
            } else if (objectType.equals("account")) {
                // A fresh list is needed because buildObject appends each user name to it when
                // effective dating is on.
                _processedRecords = new ArrayList<String>();
                _currObjType = ObjectType.ACCOUNT;
            } else if ((!objectType.equals(ObjectType.RESPONSIBILITY.toString())) && (!objectType.equals(ATTR_DEPRECATED_GROUP_OBJECT))) {
                _currObjType = ObjectType.ROLE;
            } else {
                _currObjType = ObjectType.RESPONSIBILITY;
            }

            if (_currObjType == ObjectType.ACCOUNT) {
                // User names are bound upper-cased, so a request for 'user1' looks up 'USER1'.
                identity = identity.toUpperCase();

                // Identifying attribute definitions
                _custName = schema.getAttributeDefinition(ATTR_CUST_NAME);
                _respDef = schema.getAttributeDefinition(ATTR_RESPONSIBILITIES);
                _rolesDef = schema.getAttributeDefinition(ATTR_ROLES);

                // The customAttribute config is read on the first account fetch and reused until
                // an iterator is created.
                if(!bCustomMetaDataVisted) {
                    getCustomConfigParameter();
                    bCustomMetaDataVisted = true;
                }
            }

            // Identify whether to aggregate the inactive/terminated accounts
            checkIsAggregateActive();

            // Create the JDBC connection & statements
            connection = getConnection(schema, options);

            // Refreshes _sysDate and _iSysDate before any row is built, because handleEnableStatus
            // in buildObject compares dates against them.
            getSystemDate(connection);

            // fetchObjectSQL picks getObjectSQL, getRoleSQL or getResponsibilitySQL. The account
            // query returns only users whose start_date is not after sysdate, which is why the
            // future-hire query below exists.
            String sql = fetchObjectSQL(schema, identity, options);

            statement = getStatement(connection, sql);

            if(log.isDebugEnabled()) {
                log.debug("getObject SQL " + sql);
            }

            // Accounts and roles take one string parameter. Responsibilities take one or two long
            // parameters from setResponsibilityParameters, depending on the combined mode.
            if (_currObjType == ObjectType.ACCOUNT) {
                statement.setString(1, identity);
            } else if (_currObjType.toString().equals(ObjectType.RESPONSIBILITY.toString())) {
            	setResponsibilityParameters(identity, statement);
            } else if (_currObjType.toString().equals(ObjectType.ROLE.toString())) {
                statement.setString(1, identity);
            } else {
                throw new ConnectorException("ObjectType : " + _currObjType
                                             + " is not supported.");
            }

            result = executeStatement(statement, true);

            // Only the first row is used; any later rows for the same identity are ignored.
            if (result.next()) {
                object = buildObject(connection, schema, result,
                                     options, isSingle);
            }
            else {
                // Only accounts get the second search. A missing responsibility or role is
                // reported here.
                if(_currObjType != ObjectType.ACCOUNT) {
                    throw new ObjectNotFoundException("Object not found: " +
                            identity + " on Oracle EBS Server.");
                }
                // The first statement and result must be closed here. Both variables are reused
                // for the second query, and the finally block closes only the pair they hold at
                // the end.
                closeStatement(statement);
                closeResult(result);

                // Finds users whose start_date is after sysdate, with the earliest future person
                // record first.
                String SqlForFutureHires = getObjectSQLForFutureHires(schema,options);
                if(log.isDebugEnabled()) {
                    log.debug("getObject SQL for fetching future dated record is :"  + SqlForFutureHires);
                }

                statement = getStatement(connection, SqlForFutureHires);
                statement.setString(1, identity);

                result = executeStatement(statement, true);
                if(result.next()) {
                    object = buildObject(connection, schema, result, options, isSingle);
                }
                else {
                    throw new ObjectNotFoundException("Object not found: " +
                                                      identity + " on Oracle EBS Server.");
                }
            }
        } catch (SQLException e) {
            if(log.isErrorEnabled()) {
                log.error("SQLException in getObject method " + e);
            }
            throw new ConnectorException(e);
        } catch (GeneralException ge) {
            if(log.isErrorEnabled()) {
                log.error("GeneralException in getObject method " + ge);
            }
            throw new ConnectorException(ge);
        } catch (ObjectNotFoundException es) {
            if(log.isErrorEnabled()) {
                log.error("ObjectNotFoundException in getObject method " + es);
            }
            // ObjectNotFoundException passes through unwrapped, so callers such as authenticate
            // and provision can tell a missing object from other errors. Those other errors arrive
            // wrapped in ConnectorException.
            throw es;
        } catch (Exception e) {
            if(log.isErrorEnabled()) {
                log.error("Exception in getObject method " + e);
            }
            throw new ConnectorException(e);
        } finally {
            closeResult(result);
            closeStatement(statement);
            closeConnection(connection);
            result = null;
            statement = null;
            connection = null;
        }

        return object;
    }

    /**
     * Checks that a connection opens with the account schema settings and that a release name can
     * be read from fnd_product_groups. A ConnectorException whose printed stack trace, causes
     * included, mentions java.lang.ClassNotFoundException is reported as an invalid driver. Other
     * failures are rethrown or wrapped.
     */
    @Override
    public void testConfiguration()
       throws ConnectionFailedException, ConnectorException {
        Connection connection = null;
        try {
            Schema schema = this.getSchema("account");
            connection = this.getConnection(schema, null);
            String version = getOracleAppsVersion(connection);
            if (log.isDebugEnabled()) {
                log.debug("Oracle EBS server version is " + version);
            }
        } catch(ConnectorException e) {
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            String strStackTrace = sWriter.toString();

            if(strStackTrace.indexOf("java.lang.ClassNotFoundException") != -1) {
                throw new ConnectorException("Not a valid driver " + e.getMessage());
            }
            else {
                throw e;
            }
        } catch(Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeConnection(connection);
            connection = null;
        }
    }


	/**
	 * This method is used for the account, role and responsibility schemas.
	 * Columns are discovered from 'FND_USER' for account
	 * The query used for discovering is "SELECT * FROM FND_USER"
	 * 
	 * Columns are discovered from 'WF_ROLES' for role
	 * The query used for discovering is "SELECT * FROM WF_ROLES"
	 * 
	 * Columns are discovered from 'FND_RESPONSIBILITY_VL' for responsibility
	 * The query used for discovering is "SELECT * FROM FND_RESPONSIBILITY_VL"
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String,Object> options) 
	throws ConnectorException {
		
		// Holds only the object type, so getConnection has a Schema to read connection settings
		// from before the real schema exists.
		Schema mockedUpSchema = new Schema(objectType, objectType);
		Connection connection =null;
		Schema discoveredSchema = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = getConnection(mockedUpSchema,options);

			// if the schema is for Account.
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				statement=getStatement(connection,"SELECT * FROM FND_USER");
				if(log.isDebugEnabled()){
					log.debug("Query to discover the columns for account schema : SELECT * FROM FND_USER");
				}
			}
			// if the schema is for Role.
			else if(objectType.equalsIgnoreCase(ObjectType.ROLE.toString())) {
				statement=getStatement(connection,"SELECT * FROM WF_ROLES");
				if(log.isDebugEnabled()){
					log.debug("Query to discover the columns for Role schema : SELECT * FROM WF_ROLES");
				}
			}
			// if the schema is for Responsibility.
			else {
				// Any type other than account or role, compared without case, is discovered as a
				// responsibility from FND_RESPONSIBILITY_VL.
				statement=getStatement(connection,"SELECT * FROM FND_RESPONSIBILITY_VL");
				if(log.isDebugEnabled()){
					log.debug("Query to discover the columns for Responsibility schema : SELECT * FROM FND_RESPONSIBILITY_VL");
				}
			}

			result = executeStatement(statement,true);
			// Column names come from the result metadata, so the SELECT * only has to execute.
			// Each column becomes a string attribute.
			List<String> columnNames = getColumnNames(result);

			int columnSize = columnNames.size();

			List<AttributeDefinition> attrDefList =new ArrayList<AttributeDefinition>();

			/*
			 * Getting all the columns and create an AttributeDefinition for each column
			 * and set its names to the column names.
			 */
			for(int i=0 ; i<columnSize ; i++) {
				String columnName= columnNames.get(i);
				AttributeDefinition attrdef = new AttributeDefinition(columnName, "string");
				attrDefList.add(attrdef);
			}

			// if the schema is for Account, then we will add these attributes to the account schema.
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				// add ROLES attribute to the schema.
				AttributeDefinition attrDefRole = new AttributeDefinition("ROLES", "string");
				// ROLES and RESPONSIBILITIES are added as managed, multi-valued entitlement
				// attributes because they are not FND_USER columns. buildObject fills them from
				// the caches or from per-user queries.
				attrDefRole.setManaged(true);
				attrDefRole.setMultiValued(true);
				// setEntitlement(true) is set to make the additional account attribute to be identified as an entitlement.
				attrDefRole.setEntitlement(true);
				attrDefRole.setSchemaObjectType("ROLES");
				attrDefList.add(attrDefRole);

				// add RESPONSIBILITIES attribute to the schema.
				AttributeDefinition attrDefResponsibility = new AttributeDefinition("RESPONSIBILITIES", "string");
				attrDefResponsibility.setManaged(true);
				attrDefResponsibility.setMultiValued(true);
				// setEntitlement(true) is set to make the additional account attribute to be identified as an entitlement.
				attrDefResponsibility.setEntitlement(true);
				attrDefResponsibility.setSchemaObjectType("RESPONSIBILITIES");
				attrDefList.add(attrDefResponsibility);
				
				// The account schema is named 'account', with USER_NAME as identity and display
				// attribute, whatever case the caller used. The native object type keeps the
				// caller's text.
				discoveredSchema = new Schema("account", "FND_USER", attrDefList);
				discoveredSchema.setIdentityAttribute("USER_NAME");
				discoveredSchema.setDisplayAttribute("USER_NAME");
				discoveredSchema.setNativeObjectType(objectType);
			}
			else if(objectType.equalsIgnoreCase(ObjectType.ROLE.toString())) {

				// add SUBORDINATE_ROLES attribute to the schema.
				AttributeDefinition attrDefSubRole = new AttributeDefinition(
						"SUBORDINATE_ROLES", ObjectType.ROLE.toString());
				// Role schemas gain SUBORDINATE_ROLES and SUBORDINATE_RESPONSIBILITIES, which
				// getInheritedRoles fills when roles are read.
				attrDefSubRole.setMultiValued(true);
				// setEntitlement(true) is set to make the additional attribute to be identified as an entitlement.
				attrDefSubRole.setEntitlement(true);
				attrDefList.add(attrDefSubRole);
				
				// add SUBORDINATE_RESPONSIBILITIES attribute to the schema.
				AttributeDefinition attrDefResponsibility = new AttributeDefinition(
						"SUBORDINATE_RESPONSIBILITIES", ObjectType.RESPONSIBILITY.toString());
				attrDefResponsibility.setMultiValued(true);
				// setEntitlement(true) is set to make the additional attribute to be identified as an entitlement.
				attrDefResponsibility.setEntitlement(true);
				attrDefList.add(attrDefResponsibility);
				
				discoveredSchema = new Schema(objectType, "WF_ROLES", attrDefList);
				// Roles are identified by WF_ROLES.NAME and displayed by ROLE_NAME.
				discoveredSchema.setIdentityAttribute("NAME");

				discoveredSchema.setDisplayAttribute("ROLE_NAME");
				discoveredSchema.setNativeObjectType(objectType);
			}

			else
			{
				// Responsibilities are identified by RESPONSIBILITY_ID and displayed by
				// RESPONSIBILITY_NAME. buildObject rewrites both in combined mode.
				discoveredSchema = new Schema(objectType, "FND_RESPONSIBILITY_VL", attrDefList);
				discoveredSchema.setIdentityAttribute("RESPONSIBILITY_ID");
				discoveredSchema.setDisplayAttribute("RESPONSIBILITY_NAME");
				discoveredSchema.setNativeObjectType(objectType);
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("Error while trying to discover the columns. ", e);
			}
			// The full exception is logged above. The caller gets a new ConnectorException that
			// carries only the message.
			throw new ConnectorException("Error while trying to discover the columns. "  + e.getMessage());
		}finally{
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
		}
		
		return discoveredSchema;
	}
	
	/**
	 * Builds the account aggregation query used when useEffectiveDate is off. It selects the
	 * schema columns qualified with FND_USER, the dates in display and YYYYMMDD forms, lifespans,
	 * email, the person's full name, and an EMPLOYEE_NUMBER taken from npw_number for a current
	 * contractor or from employee_number for a current employee. The left outer join keeps users
	 * without a person row. Only person rows effective today, or with no end date, join. Rows are
	 * ordered by USER_NAME.
	 */
	private String getOldAccountSQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeidentity) throws ConnectorException {

		StringBuilder getAccountQuery = new StringBuilder();
		String csvList = buildColumnNames(schema,ops, false);
		getAccountQuery.append("select ");
		// With no column list, the query selects every column of the join instead of the derived
		// date and name columns.
		if(csvList == null) {
			getAccountQuery.append(" * from ");
		}
		else {
			getAccountQuery.append(csvList);
			getAccountQuery.append(",to_char(FND_USER.start_date, 'YYYY/MM/DD')").append(" as " + "START_DATE").append(", to_char(FND_USER.end_date, 'YYYY/MM/DD')").append(" as " + "END_DATE");
			getAccountQuery.append(", to_char(FND_USER.start_date, 'YYYYMMDD')").append(" as " +"START_DATE_TEMP").append(", to_char(FND_USER.end_date, 'YYYYMMDD')").append(" as " + "END_DATE_TEMP");
			getAccountQuery.append(", PASSWORD_LIFESPAN_ACCESSES, PASSWORD_LIFESPAN_DAYS, FND_USER.EMAIL_ADDRESS as EMAIL_ADDRESS");
			getAccountQuery.append(",  PER_ALL_PEOPLE_F.full_name").append(" , (CASE when PER_ALL_PEOPLE_F.current_npw_flag='Y' ").append(" then PER_ALL_PEOPLE_F.npw_number when PER_ALL_PEOPLE_F.current_employee_flag ='Y' ").append(" then PER_ALL_PEOPLE_F.employee_number  END) as EMPLOYEE_NUMBER from ");
		}

		getAccountQuery.append(" FND_USER FND_USER");
		getAccountQuery.append(" left outer join").append(" PER_ALL_PEOPLE_F PER_ALL_PEOPLE_F ");
		getAccountQuery.append(" on (FND_USER.employee_id=PER_ALL_PEOPLE_F.person_id and ((trunc(sysdate) between ");
		getAccountQuery.append(" trunc(PER_ALL_PEOPLE_F.effective_start_date) and trunc(PER_ALL_PEOPLE_F.effective_end_date)) ")
		.append(" or PER_ALL_PEOPLE_F.effective_end_date IS NULL)) ");

		// With aggregateActiveAccounts on, only users who have started and whose end_date is null
		// or later than the start of today are returned.
		if (_aggregateActiveAccounts) {
			getAccountQuery.append(" where (FND_USER.end_date IS NULL OR FND_USER.end_date > TRUNC(SYSDATE)) and (FND_USER.start_date <= TRUNC(SYSDATE))");
		}
		if(_filterCondition != null){
			// Without the active-account clause the filter opens the where clause itself.
			getAccountQuery.append(_aggregateActiveAccounts ? " and " : " where ").append(_filterCondition);
		}

		getAccountQuery.append(" order by ");
		getAccountQuery.append("USER_NAME");

		return getAccountQuery.toString();
	}

	/**
	 * This method is getting called when the Account/Responsibility/Role aggregation task is
	 * been executed.
	 * 
	 * We are passing an object type to this method, which can be 'account', 'responsibility' 'role'
	 * 
	 * This will fetch data using the iterate query built for the specified object type.
	 */
	@Override
	public JDBCObjectIterator iterateObjects(String objectType,
			Filter filter, Map<String,Object> ops)
	throws ConnectorException { 

		// Starts an aggregation of accounts, responsibilities or roles and returns an
		// OracleEBSObjectIterator, which takes over the connection, statement and result. Before
		// building the query it reads the effective-date flag, user category, object type, chunk
		// size, custom attributes, caching and indirect-assignment switches, and active-only
		// flags. For accounts with caching on, it also loads every user's responsibilities and
		// roles into the caches in two bulk queries. Accounts stream from one query; roles and
		// responsibilities are paged by key.
		Schema schema = getSchema(objectType);
		JDBCObjectIterator iterator = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		String sql = null;
		try {
			// Re-read on every iteration, because buildColumnNames, buildObject and the iterator
			// all depend on it.
			_useEffectiveDate = getBooleanAttribute("useEffectiveDate");
			getUserTypeForAggregation(schema);
			initObjectTypeAndChunkSize(schema);

			_ruleState = new HashMap<String, Object>();

			if(_currObjType ==ObjectType.ACCOUNT){

				_custName = schema.getAttributeDefinition("CUSTOMER_NAME");
				_respDef = schema.getAttributeDefinition("RESPONSIBILITIES");
				_rolesDef = schema.getAttributeDefinition("ROLES");

				if(!bCustomMetaDataVisted ) {
					getCustomConfigParameter();
					bCustomMetaDataVisted =true;
				}
			}

			// Only the exact text 'Y' disables caching, and once set, _disableCaching stays true
			// for the instance.
			String connCache=  getStringAttribute("disableConnectionCache");
			if(null !=  connCache && connCache.equals("Y")){
				_disableCaching = true;
				if(log.isDebugEnabled()){
					log.debug("_disableConnCaching is true ");
				}
			}
			// This only ever turns indirect assignments off, so a later iteration with the flag
			// cleared keeps the earlier true value.
			Boolean disableIndirect = getBooleanAttribute(
					"disableIndirectAssignment");
			if (null != disableIndirect && disableIndirect) {
				_disableIndirectConnection = true;					
			}
			checkIsAggregateActive();
			boolean _disableStmtCahce = false;
			String stmtCache =  getStringAttribute("disableStmtCache");
			if(null !=  stmtCache && stmtCache.equals("Y")){
				_disableStmtCahce = true;
				if(log.isDebugEnabled()){
					log.debug("_disableStmtCahce is true ");
				}
			}
			// With statement caching disabled, the base class opens the connection. Otherwise the
			// connection is opened here through DriverManager so that implicit statement caching
			// can be switched on.
			if(_disableStmtCahce){
				connection = getConnection(schema,ops);
			}
			else
			{
				// The jdbcDriverClass and dbURL application attributes take precedence over the
				// schema's driverClass and url.
				String driverClass = getStringAttribute("jdbcDriverClass");
				if (driverClass == null)
					driverClass = (String) getRequiredSchemaConfig(schema, "driverClass");

				String url = getStringAttribute("dbURL");
				if (url == null)
					url = (String) getRequiredSchemaConfig(schema, "url");

				String user = (String) getRequiredSchemaConfig(schema, "user");
				String password = getEncryptedSchemaConfig(schema, "password");
				// Loads the driver class so DriverManager can find it.
				Class.forName(driverClass);
				connection = DriverManager.getConnection(url,user,password);
				/*
					Enable Implicit Caching.
					It avoids a new parse at DB end if the query is similar to a query called previously.
				 */
				OracleConnection ocon = (OracleConnection) connection;
				// The cast to OracleConnection requires the Oracle driver. Up to 10 statements are
				// kept in the implicit cache.
				ocon.setImplicitCachingEnabled(true);
				ocon.setStatementCacheSize(10);
			}
			if(log.isInfoEnabled()){
				log.info("Configuration parameters for application: "+getApplication().getName()+" is - Chunk size: "+_chunkSize+", Effective Date "+_effectiveDate+" _disableIndirectConnection: "+_disableIndirectConnection+", aggregateActiveAccounts: "+_aggregateActiveAccounts+", aggregateActiveGroups: "+ _aggregateActiveGroups+", skipFutureAssignedGroups: "+_skipFutureAssignedGroups+", customAttribute: " + iiqCustomAttributeList +", useEffectiveDate "+_useEffectiveDate );
			}

			// The bulk caches are built only for account iteration with caching on. They must
			// exist before the first buildObject call, which reads them and empties them.
			if(!_disableCaching) {
				// Populating the cache Map only for accounts.
				if(_currObjType ==ObjectType.ACCOUNT){
					// Initializing the cache Maps. 
					_connCacheMap =new HashMap<String,List<String>>();
					_rolesCacheMap =new HashMap<String,List<String>>();
					getAllConnections(connection);
					getAllRoles(connection);
				}

			}
			// Sets _sysDate and _iSysDate for the status checks in buildObject and for
			// checkForEffectiveDate.
			getSystemDate(connection);

			// Starting values for the paging markers. Role pages ask for NAME greater than the
			// marker, and responsibility pages ask for an id greater than it. populateObject moves
			// the markers to the last key of each full page.
			_lastEntityName ="%";
			_lastRespId = 0;

			// filteringString is compiled into a Filter and turned into a SQL condition. Only a
			// single EQ, GT or LT comparison produces one.
			String filterString = getStringAttribute("filteringString");
			Filter applFilter = Util.isNotNullOrEmpty(filterString) ? Filter.compile(filterString) : null; 

			if (applFilter != null) {
				_filterCondition = extractFilterCriteria(applFilter);
			}

			if(_currObjType == ObjectType.ACCOUNT) {
				_processedRecords = new ArrayList<String>();
				// Without effective dating, accounts come from getOldAccountSQL. With it, an
				// iterateAccountSQL config query is used as given, or else one is built for the
				// configured user category.
				if(!_useEffectiveDate) {
					sql = getOldAccountSQL(schema,ops, false, null);
				}
				else {
					sql= Util.otos(getAttribute("iterateAccountSQL"));
					if (Util.isNullOrEmpty(sql)){
						sql = iterateObjectsSQL(schema, ops);
					} else {
						if (log.isInfoEnabled()){
							log.info("Aggregating through query provided as application config parameter ");
						}
					}
				}
				if(log.isInfoEnabled()) {
					log.info("Iterate SQL query is: " +sql);
				}
				// Accounts are read from one forward-only, read-only result with fetch size
				// _chunkSize, rather than paged by key.
				statement=connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				statement.setFetchSize(_chunkSize);
			}
			else {
				// Each role or responsibility page is limited to _chunkSize rows by setMaxRows.
				sql = iterateObjectsSQL(schema, ops);
				statement=getStatement(connection,sql);
				// Set the number of rows . This will set the chunk size to what has been specified.
				statement.setMaxRows(_chunkSize);
				// Filtered queries have no paging placeholder, so the marker is bound only when
				// there is no filter. Roles bind the name marker and responsibilities bind the id
				// marker.
				if(_filterCondition == null) {
					if (_currObjType == ObjectType.ROLE) {
						statement.setString(1, _lastEntityName);
					}else {
						statement.setLong(1, _lastRespId);
					}
				}
			}
			results = executeStatement(statement, true);
			if(_currObjType == ObjectType.ACCOUNT) {
				results.setFetchSize(_chunkSize);
			}
			
			// The iterator takes over closing the result, statement and connection.
			iterator = new OracleEBSObjectIterator(schema, statement, results,connection, ops);
			return iterator;
		} catch (SQLException e) {
			if (log.isErrorEnabled()){
				log.error("SQLException in the iterate object method: " + e);
			}
			// On failure nothing has been handed to an iterator yet, so everything opened here is
			// closed before the exception is rethrown.
			closeResult(results);
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e);
		} catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error("Exception in the iterate object method: " + e);
			}
			closeResult(results);
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e);
		}
	}

	/**
	 * Reads aggregateActiveAccounts, aggregateActiveGroups and skipFutureAssignedGroups. An unset
	 * config counts as true, and a false value clears the matching field.
	 */
	private void checkIsAggregateActive() {

		boolean isAggregateActiveAccounts = getBooleanConfigAttribute("aggregateActiveAccounts");
		if (!isAggregateActiveAccounts) {
			_aggregateActiveAccounts = false;
		}

		boolean isAggregateActiveGroups = getBooleanConfigAttribute("aggregateActiveGroups");
		if (!isAggregateActiveGroups) {
			_aggregateActiveGroups = false;
		}

		boolean skipFutureAssignedGroups = getBooleanConfigAttribute("skipFutureAssignedGroups");
		if (!skipFutureAssignedGroups) {
			_skipFutureAssignedGroups = false;
		}

	}

	/**
	 * Reads a boolean config attribute, defaulting to true when it is not set.
	 */
	private boolean getBooleanConfigAttribute(String configAttribute) {
		// Returns true when the attribute is absent, and getBooleanAttribute's result when it is
		// present. For example, an unset skipFutureAssignedGroups reads as true.
		boolean isAggregateActive = true;
		Object aggregateActive = getAttribute(configAttribute);
		if (null != aggregateActive) {
			isAggregateActive = getBooleanAttribute(configAttribute);
			if (log.isDebugEnabled())
				log.debug(configAttribute + " is " + isAggregateActive);
		}
		return isAggregateActive;
	}

	public List getIIQCustomList(){
		return  iiqCustomAttributeList;
	}

	/**
	 * Reads the customAttribute application attribute into iiqCustomAttributeList. A value that is
	 * not a List throws. A List is stored as the same object through a cast. An absent value sets
	 * the field to null. buildColumnNames later drops these names from the generated SELECT list.
	 */
	@SuppressWarnings("null")
	public void getCustomConfigParameter() throws Exception {

		Object tempAttrList=null;
		Map<String,Object> _attrList = null; 

		_attrList = getAttributes();

		if(null != _attrList){

			tempAttrList =  _attrList.get("customAttribute");

			if(null != tempAttrList){
				if(!(tempAttrList instanceof java.util.List))
				{
					if(log.isDebugEnabled()){
						log.debug("customAttribute defined is not instance of List .Please change it accordingly");
					}
					throw new Exception("customAttribute defined is not instance of List. Please change it accordingly.");
				}

				iiqCustomAttributeList =(List)tempAttrList;

				if(null == iiqCustomAttributeList){

					if(log.isDebugEnabled()){

						log.debug("No custom attribute is defined in config parameter");
					}
				}
				else
				{
					if(log.isDebugEnabled()){

						log.debug("Custom attribute list is  " + iiqCustomAttributeList);
					}
				}
			}
			else
			{

				if(log.isDebugEnabled()){

					log.debug("attribute customAttribute not defined or the value is null.");
				}
				iiqCustomAttributeList = null;
			}
		}
	}

	/**
	 * Authenticates a user against FND_USER. In order, it checks that the upper-cased name exists,
	 * that the account is within its start and end dates, and that fnd_web_sec.validate_login
	 * accepts the password. It then fetches the account, and throws ExpiredPasswordException
	 * carrying that object when password_date is null. ObjectNotFoundException and
	 * AuthenticationFailedException are rethrown unchanged; other exceptions are wrapped in
	 * ConnectorException.
	 */
	@Override
	public ResourceObject authenticate(String username, String password)
	throws ConnectorException, ObjectNotFoundException,
	AuthenticationFailedException, ExpiredPasswordException {
		ResourceObject object = null;
		Connection connection =null;
		Schema schema = getSchema("account");
		_currObjType = ObjectType.ACCOUNT;
		try
		{

			connection = getConnection(schema,null);
			String tempName = username.toUpperCase();
			if(null == checkifEntityExist(_currObjType, tempName,connection))
			{
				if(log.isDebugEnabled()){
					log.debug("Object does not exist for user " + username);
				}

				throw new ObjectNotFoundException("Object not found: " + username + " on Oracle EBS Server.");
			}

			// An end-dated or not-yet-started account fails before the password is checked, with
			// the same generic message in either case.
			boolean isAccountEndated = isAccountEndated(connection, tempName);
			if(isAccountEndated)
			{
				// Account is end dated. Authentication Failure.
				if(log.isDebugEnabled())
				{
					log.debug("Authentication failure for user " + tempName +" user endated");
				}
				throw new AuthenticationFailedException("Login failed. Please verify your login information or contact the system administrator.");
			}

			if(!validateLogin(tempName,password,connection))
			{
				if(log.isDebugEnabled()){
					log.debug("Authentication failure for user " + tempName);
				}
				throw new AuthenticationFailedException("Invalid username or password");				
			}
			else {
				// getObject opens its own connection. The fetched object is returned on success
				// and is also attached to the expired-password exception.
				object = getObject("account", tempName, null);

				// checkifPasswdExpire returns true when password_date is null or when the user row
				// is missing.
				if(checkifPasswdExpire(tempName,connection)){
					if(log.isDebugEnabled()){
						log.debug("Password expire for user " + tempName);
					}
					throw new ExpiredPasswordException("Password expired for user "+ tempName,object);
				}
			}
		} catch ( ObjectNotFoundException e) {
			throw e;
		}catch ( AuthenticationFailedException e) {
			throw e;
		} 
		catch (Exception e) {
			throw new ConnectorException(e);
		}finally
		{
			closeConnection(connection);
		}
		return object;

	}
	/*
	 * Checks if the application user is endated.
	 */
	public boolean isAccountEndated(Connection connection, String user) throws ConnectorException
	{
		// Returns true when the user's account is outside its date range. Dates are read as
		// YYYYMMDD text and compared as ints with the database date. A missing end date becomes 0
		// and never ends the account; a missing start date becomes 0 and never blocks it. An end
		// date equal to today counts as ended because the test is >=. A user with no row gets 0
		// for both dates and is not end-dated.
		String enDate = null;
		boolean isEnDated = false;
		PreparedStatement cstmt = null;
		String startDate = null;

		//Update Sysdate so we can have current date.
		getSystemDate(connection);
		ResultSet result = null;
		//Convert string to int
		int _iEnDate=0;
		int _iStartDate=0;
		int _isysDate=0;

		StringBuffer sql1 = new StringBuffer();

		try
		{
			sql1.append("select to_char(start_date, 'YYYYMMDD') as START_DATE ").append(",").append("to_char(end_date, 'YYYYMMDD') as END_DATE from fnd_user where " + "USER_NAME" + " =?");

			String query = sql1.toString();
			cstmt = getStatement(connection, query);
			cstmt.setString(1, user);
			result = executeStatement(cstmt,true);
			if (result.next())
			{
				startDate = result.getString("START_DATE");
				enDate = result.getString("END_DATE");

			}

			if(null != enDate){
				_iEnDate=Integer.parseInt(enDate);
			}
			if(null != startDate){
				_iStartDate = Integer.parseInt(startDate);
			}
			// If getSystemDate has never succeeded, _sysDate is null and today is taken as 0. Then
			// 0 is below any start date, so any user with a start date counts as not yet started.
			if(null!= _sysDate){
				_isysDate=Integer.parseInt(_sysDate);
			}
			if((_isysDate>= _iEnDate && _iEnDate!=0) || (_isysDate< _iStartDate))
			{
				isEnDated = true;
			}
		}catch (SQLException e) {
			throw new ConnectorException(e);
		}
		catch (Exception e) {
			throw new ConnectorException(e);
		}finally
		{
			closeResult(result);
			closeStatement(cstmt);
			result = null;
			cstmt = null;
		}

		return isEnDated;	
	}

    /**
     * Default account and responsibility schemas offered before discovery. The account schema uses
     * USER_ID as identity and USER_NAME as display. All attributes are strings, and
     * RESPONSIBILITIES and ROLES are multi-valued entitlements.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<>();
        Schema user = new Schema("account", "FND_USER");
        user.setIdentityAttribute("USER_ID");
        user.setDisplayAttribute("USER_NAME");
        user.addAttributeDefinition("USER_NAME", "string");
        user.addAttributeDefinition("USER_ID", "string");
        user.addAttributeDefinition("START_DATE", "string");
        user.addAttributeDefinition("END_DATE", "string");
        user.addAttributeDefinition("DESCRIPTION", "string");
        user.addAttributeDefinition("PASSWORD_DATE", "string");
        user.addAttributeDefinition("PASSWORD_ACCESSES_LEFT", "string");
        user.addAttributeDefinition("PASSWORD_LIFESPAN_ACCESSES", "string");
        user.addAttributeDefinition("PASSWORD_LIFESPAN_DAYS", "string");
        user.addAttributeDefinition("EMAIL_ADDRESS", "string");
        user.addAttributeDefinition("FAX", "string");
        user.addAttributeDefinition("EMPLOYEE_ID", "string");
        user.addAttributeDefinition("EMPLOYEE_NUMBER", "string");
        user.addAttributeDefinition("FULL_NAME", "string");
        user.addAttributeDefinition("CUSTOMER_ID", "string");
        user.addAttributeDefinition("CUSTOMER_NAME", "string");
        AttributeDefinition responsibilities = new AttributeDefinition("RESPONSIBILITIES", "string");
        responsibilities.setEntitlement(true);
        responsibilities.setMultiValued(true);
        user.addAttributeDefinition(responsibilities);
        AttributeDefinition roles = new AttributeDefinition("ROLES", "string");
        roles.setEntitlement(true);
        roles.setMultiValued(true);
        user.addAttributeDefinition(roles);
        schemas.add(user);
        // The responsibility schema's object type is 'RESPONSIBILITY', the same text that
        // getObject and handleObjectRequest compare against.
        Schema resp = new Schema(ObjectType.RESPONSIBILITY.toString(), "FND_RESPONSIBILITY_VL");
        resp.setIdentityAttribute("RESPONSIBILITY_ID");
        resp.setDisplayAttribute("RESPONSIBILITY_NAME");
        resp.addAttributeDefinition("RESPONSIBILITY_NAME", "string");
        resp.addAttributeDefinition("RESPONSIBILITY_ID", "string");
        resp.addAttributeDefinition("RESPONSIBILITY_KEY", "string");
        resp.addAttributeDefinition("START_DATE", "string");
        resp.addAttributeDefinition("END_DATE", "string");
        resp.addAttributeDefinition("DESCRIPTION", "string");
        resp.addAttributeDefinition("STATUS", "string");
        resp.addAttributeDefinition("VERSION", "string");
        resp.addAttributeDefinition("WEB_HOST_NAME", "string");
        resp.addAttributeDefinition("WEB_AGENT_NAME", "string");
        resp.addAttributeDefinition("APPLICATION_ID", "string");
        resp.addAttributeDefinition("APPLICATION_NAME", "string");
        resp.addAttributeDefinition("DATA_GROUP_APPLICATION_ID", "string");
        resp.addAttributeDefinition("DATA_GROUP_ID", "string");
        resp.addAttributeDefinition("DATA_GROUP_NAME", "string");
        resp.addAttributeDefinition("MENU_ID", "string");
        resp.addAttributeDefinition("MENU_NAME", "string");
        resp.addAttributeDefinition("GROUP_APPLICATION_ID", "string");
        resp.addAttributeDefinition("REQUEST_GROUP_ID", "string");
        resp.addAttributeDefinition("REQUEST_GROUP_NAME", "string");
        schemas.add(resp);
        return schemas;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Connection settings offered by default: user 'apps', a secret password, a thin-driver
        // url template, the Oracle driver class, and chunkToFetch defaulting to 1000.
        List<AttributeDefinition> config = new ArrayList<>();
        config.add(new AttributeDefinition("user", "string", "Connection User", true, "apps"));
        config.add(new AttributeDefinition("password", "secret", "Password", false));
        config.add(new AttributeDefinition("url", "string", "url to the database.", true,
                "jdbc:oracle:thin:@<hostname>:<portno>:<SID>"));
        config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass",
                true, "oracle.jdbc.driver.OracleDriver"));
        config.add(new AttributeDefinition("chunkToFetch", "int", "attribute which is "
                + "used for getting n number of data in one chunk during iteration", false, Integer.valueOf(1000)));
        return config;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        // Advertises provisioning, enable and disable, password change and schema discovery.
        // Unlock is rejected in handleObjectRequest.
        List<Application.Feature> features = new ArrayList<>();
        features.add(Application.Feature.PROVISIONING);
        features.add(Application.Feature.ENABLE);
        features.add(Application.Feature.PASSWORD);
        features.add(Application.Feature.DISCOVER_SCHEMA);
        return features;
    }

    /* Looks up the database user id of the given user and keeps it for provisioning */
    public void setUserIdForProvisioning(Connection connection, String query, String loggedInUserName) throws ConnectorException {
        // Runs the given single-parameter query with the upper-cased user name and stores the
        // user_id column in loggedInUserId. With several rows the last one wins; with none the
        // field keeps its previous value. Failures are only logged at debug level, so a failed
        // lookup leaves the earlier id in place for later PL/SQL calls.
        PreparedStatement statement = null;
        ResultSet resultset = null;
        try {
            statement = getStatement(connection, query.toString());
            statement.setString(1, loggedInUserName.toUpperCase());
            resultset = executeStatement(statement, true);
            if (log.isDebugEnabled()) {
                log.debug("Query to extract USERID is " + query.toString());
            }
            while (resultset.next()) {
                loggedInUserId = resultset.getInt("user_id");
            }
        } catch (SQLException exception) {
            if (log.isDebugEnabled()) {
                log.debug("SQLException in setUserIdForProvisioning method " + exception);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception in setUserIdForProvisioning method " + e);
            }
        } finally {
            closeStatement(statement);
            closeResult(resultset);
        }
    }

    /**
     * Applies a provisioning plan. It opens one connection for the whole plan and, without a proxy
     * user, sets loggedInUserId from DBA_USERS for the configured database user. Each request then
     * goes to handleObjectRequest on the shared connection. A failure marks the shared result
     * failed and attaches it to the request. A success gets a committed result of its own and,
     * unless it was a delete, the object as read back with getObject. A null plan throws
     * GeneralException.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
        // One result object is shared by every failed request in the plan, so errors from earlier
        // requests stay in it. Each successful request gets its own result.
        ProvisioningResult result = new ProvisioningResult();
        if (log.isDebugEnabled()) {
            log.debug("Provisioning started.");
        }
        Schema schema = null;
        Connection connection = null;
        if (null != plan) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan: ");
                    logPlan(plan);
                }
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                schema = getSchema("account");
                getUserTypeForAggregation(schema);
                // Read fresh for each plan, because isActiveEntity and the responsibility and role
                // queries consult it during entitlement changes.
                _skipFutureAssignedGroups = getBooleanConfigAttribute("skipFutureAssignedGroups");
                String configuredUser = (String) getRequiredSchemaConfig(schema, "user");
                try {
                    connection = getConnection(schema, null);
                    // Without proxy users, the session user id comes from DBA_USERS for the
                    // connection user. With them, initializeSession looks up the proxy user in
                    // FND_USER on each request.
                    if (!ifProxyFeatureEnabled()) {
                        setUserIdForProvisioning(connection, "SELECT USER_ID FROM DBA_USERS WHERE USERNAME = ?", configuredUser);
                    }
                } catch (Exception exc) {
                    if (log.isErrorEnabled()) {
                        log.error("\nException occured while getting connection. ", exc);
                    }
                    // If the connection cannot be opened, the error is recorded and the requests
                    // still run. connection stays null, so handleObjectRequest opens and closes
                    // its own connection for each request.
                    String error = exc.getMessage();
                    result.addError(error);
                    shouldRetry(exc, null, result);
                }
                if (Util.size(requests) > 0) {
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        try {
                            // A group request gets the schema for its type, falling back to
                            // 'group'; every other request uses the account schema.
                            schema = schemaForRequest(req);
                            handleObjectRequest(connection, schema, req);
                        } catch (Exception e) {
                            if (log.isErrorEnabled()) {
                                log.error("\nException occured in handling Object Request. ", e);
                            }
                            String strActualError = e.getMessage();
                            result.addError(strActualError);
                            result.setStatus(ProvisioningResult.STATUS_FAILED);
                            shouldRetry(e, null, result);
                            // The shared result, which holds every error so far, is attached to
                            // the failed request.
                            req.setResult(result);
                            continue;
                        }
                        // Every entry in iiqWarning is copied into the shared result and the
                        // request's own result after each successful request.
                        ProvisioningResult requestResult = new ProvisioningResult();
                        if (null != iiqWarning && !iiqWarning.isEmpty()) {
                            for (String warning : iiqWarning) {
                                result.addWarning(warning);
                                requestResult.addWarning(warning);
                            }
                        }
                        //If it reaches here, request executed fine; the plan result stays failed after a failed request
                        requestResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        if (!result.isFailed() && !result.isRetry())
                            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        // Each non-delete request is read back through getObject, which opens its
                        // own connection, so the result holds the object's state after the change.
                        // For a responsibility create, handleObjectRequest has already replaced
                        // the native identity with the new id.
                        if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                            String objectType = "account";
                            if (req.isGroupRequest()) {
                                objectType = req.getType();
                            }
                            requestResult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                        }
                        req.setResult(requestResult);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("\nException occured in handling Object Request. ", e);
                }
                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
            } finally {
                JdbcUtil.closeConnection(connection);
            }
            if (log.isDebugEnabled()) {
                log.debug("Provisioning completed. ");
                log.debug("Final plan: ");
                logPlan(plan);
            }
        } else {
            throw new GeneralException("No plan found for requested operation");
        }
        return result;
    }

    /**
     * Re-enables a user by rewriting its start and end dates through FND_USER_PKG.UpdateUser. A
     * connection opened here is closed at the end; one passed in by the caller stays open.
     */
    public void enable(Connection connection, ProvisioningPlan.AbstractRequest account, Schema schema) throws ConnectorException,
            ObjectNotFoundException {
        if (log.isDebugEnabled()) {
            log.debug("Enable " + account.getNativeIdentity());
        }
        CallableStatement statement = null;
        String nativeIdentity = account.getNativeIdentity();
        int i_startDate = 0;
        int i_endDate = 0;
        int s_systemDate = 0;
        // Records whether the connection was opened here, so the finally block closes only a
        // connection this method opened.
        boolean openedHere = (null == connection);
        try {
            StringBuffer sqlStartDate = new StringBuffer();
            // Start and end dates are read in YYYYMMDD form through getFormattedDate, which throws
            // ObjectNotFoundException when the user has no row.
            sqlStartDate.append("select to_char(start_date, 'YYYYMMDD') from fnd_user where user_name = ?");
            StringBuffer sqlEndDate = new StringBuffer();
            sqlEndDate.append("select to_char(end_date, 'YYYYMMDD') from fnd_user where user_name = ?");
            if (log.isDebugEnabled()) {
                log.debug("Query to Fetch Start Date " + sqlStartDate.toString() + " Query to Fetch End Date " + sqlEndDate.toString());
            }
            if (null == connection) {
                connection = getConnection(schema, null);
            }
            nativeIdentity = account.getNativeIdentity();
            String startDate = getFormattedDate(sqlStartDate.toString(), connection, nativeIdentity);
            String endDate = getFormattedDate(sqlEndDate.toString(), connection, nativeIdentity);
            // Today's date is needed to decide whether the stored dates still apply.
            getSystemDate(connection);
            // Empty dates stay 0, so a missing start counts as already started and a missing end
            // counts as already passed.
            if (Util.isNotNullOrEmpty(startDate)) {
                i_startDate = Integer.parseInt(startDate);
            }
            if (Util.isNotNullOrEmpty(endDate)) {
                i_endDate = Integer.parseInt(endDate);
            }
            if (Util.isNotNullOrEmpty(_sysDate)) {
                s_systemDate = Integer.parseInt(_sysDate);
            }
            // A start date still in the future is pulled back to today, so the re-enabled account
            // is usable at once.
            if (i_startDate > s_systemDate) {
                startDate = _sysDate;
            }
            StringBuffer sql = new StringBuffer();
            // UpdateUser is called positionally: user name, two nulls, 0, the start date, then the
            // end date. A future end date is kept as a bind; otherwise the fixed to_date('2', 'J')
            // expression fills that slot. No further arguments are passed.
            sql.append("BEGIN ");
            sql.append("FND_USER_PKG.UpdateUser(?");
            nativeIdentity = account.getNativeIdentity();

            sql.append(", null, null, 0, ? ");
            if (i_endDate > s_systemDate) {
                sql.append(", ? ");
            } else {
                sql.append(",to_date('2', 'J') ");
            }
            sql.append("); END; ");
            if (log.isDebugEnabled()) {
                log.debug("Query to Enable Account is " + sql.toString());
            }
            statement = connection.prepareCall(sql.toString());
            statement.setString(1, nativeIdentity);
            // Placeholder 2 is bound only when a start date was read, and placeholder 3 only when
            // the end date was kept.
            if (null != startDate) {
                Date st_date = null;
                st_date = formatToSQLDate(startDate);
                statement.setDate(2, st_date);
            }
            if (null != endDate && i_endDate > s_systemDate) {
                Date end_date = null;
                end_date = formatToSQLDate(endDate);
                statement.setDate(3, end_date);
            }
            statement.execute();
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            // A connection passed in by provision is left open for later requests.
            if (openedHere)
                closeConnection(connection);
            statement = null;
            connection = null;
        }
        if (log.isDebugEnabled()) {
            log.debug(account.getNativeIdentity() + "Enabled.");
        }
    }

    /**
     * Returns the user names linked to an employee id whose accounts are currently active, so they
     * can be disabled before a new user is created for the same person. Each row's YYYYMMDD dates
     * go through handleEnableStatus, which compares them with _iSysDate, so getSystemDate is
     * called first.
     */
    private List<String> getOldFNDActiveRecords(Connection connection, String employeeId) throws ConnectorException {
        StringBuffer getUserSql = new StringBuffer(
                "select user_name, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP from fnd_user where employee_id = ?");
        PreparedStatement statement = null;
        ResultSet result = null;
        getSystemDate(connection);
        List<String> disabledUserList = new ArrayList<>();
        Map<String, Object> map = null;
        if (log.isDebugEnabled()) {
            log.debug("SQL to get the existing FND record is: " + getUserSql.toString());
        }
        try {
            statement = getStatement(connection, getUserSql.toString());
            statement.setString(1, employeeId);
            result = executeStatement(statement, true);
            while (result.next()) {
                String user_name = result.getString("USER_NAME");
                map = new HashMap<>();
                map.put("START_DATE_TEMP", result.getString("START_DATE_TEMP"));
                map.put("END_DATE_TEMP", result.getString("END_DATE_TEMP"));
                //calculate iiqDisabled
                handleEnableStatus(map);
                // handleEnableStatus writes IIQDisabled only while _currObjType is ACCOUNT, which
                // handleObjectRequest sets before create runs.
                if (log.isDebugEnabled()) {
                    log.debug("Employee ID " + employeeId + " is having existing account: " + user_name + " and its IIQDisabled status is: " + map.get("IIQDisabled"));
                }
                // If user is active, add it to disabled user list
                if (!Util.otob(map.get("IIQDisabled"))) {
                    // Users whose IIQDisabled is not true are the ones collected for disabling.
                    disabledUserList.add(user_name);
                }

            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occurred while checking for Duplicate FND Records of Employee ID: " + employeeId);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeResult(result);
        }
        return disabledUserList;
    }

    /**
     * Disables each listed user with FND_USER_PKG.DisableUser in one JDBC batch, and returns true
     * when the batch ran. With endDateUserEntitlements, each user's direct responsibilities and
     * roles are then revoked through disableConnection. An empty list does nothing and returns
     * false. A SQL message containing ORA-01403 is reported as ObjectNotFoundException, and any
     * other SQL error as ConnectorException.
     */
    private boolean disableUsers(Connection connection, List<String> activeUsersList, boolean endDateUserEntitlements)
            throws ConnectorException, ObjectNotFoundException {
        CallableStatement statement = null;
        boolean disabled = false;
        if (!Util.isEmpty(activeUsersList)) {
            try {
                StringBuffer disableUsersql = new StringBuffer();
                disableUsersql.append("BEGIN FND_USER_PKG.DisableUser(?); END;");
                statement = connection.prepareCall(disableUsersql.toString());
                // One parameter set per user is added to the batch, so a single executeBatch call
                // disables them all.
                for (String user_name : activeUsersList) {
                    statement.setString(1, user_name);
                    statement.addBatch();
                }
                statement.executeBatch();
                disabled = true;
            } catch (SQLException e) {
                if (log.isErrorEnabled()) {
                    log.error("DisableUser operation failed. Exception: ", e);
                }
                if (e.getMessage() != null && e.getMessage().indexOf("ORA-01403") != -1) {
                    throw new ObjectNotFoundException(e);
                } else {
                    throw new ConnectorException(e);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception while DisableUser operation. ", e);
                }
                throw new ConnectorException(e);
            } finally {
                closeStatement(statement);
            }
            // Disable connection related to user
            try {
                // Entitlements are revoked only after the batch has run without error, so a failed
                // disable leaves assignments untouched.
                if (endDateUserEntitlements == true && disabled) {
                    for (String nativeIdentity : activeUsersList) {
                        disableConnection(connection, nativeIdentity);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("disable Exception ", e);
                }
                throw new ConnectorException(e);
            }
        }
        return disabled;
    }

    /**
     * Closes the connection in finally when it was opened here; one passed in by the caller stays open.
     */
    private void disable(Connection connection, ProvisioningPlan.AbstractRequest account, Schema schema) throws ConnectorException,
            ObjectNotFoundException {
        String nativeIdentity = account.getNativeIdentity();
        if (log.isDebugEnabled()) {
            log.debug("Disable user: " + nativeIdentity);
        }
        boolean openedHere = (null == connection);
        try {
            // endDateUserEntitlements decides whether disabling also revokes the user's direct
            // responsibilities and roles.
            boolean endDateUserEntitlements = getBooleanAttribute("endDateUserEntitlements");
            if (null == connection) {
                connection = getConnection(schema, null);
            }
            // The single user name is wrapped in a list so disableUsers can batch it.
            if (disableUsers(connection, Util.stringToList(nativeIdentity), endDateUserEntitlements)) {
                if (log.isDebugEnabled()) {
                    log.debug(nativeIdentity + " Disabled successfully.");
                }
            }
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (ConnectorException ce) {
            throw ce;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception while disabling the user. Exception: ", e);
            }
            throw new ConnectorException(e);
        } finally {
            if (openedHere)
                closeConnection(connection);
        }
        if (log.isDebugEnabled()) {
            log.debug(nativeIdentity + "Disabled.");
        }
    }

    /**
     * Revokes a user's current direct entitlements. It reads the ids of unexpired direct
     * responsibility assignments whose responsibility has not ended, and the names of unexpired
     * direct UMX role assignments whose local role has ORIG_SYSTEM_ID 0. It then calls
     * addRemoveEntitlement with isAdd false for each one.
     */
    private void disableConnection(Connection connection, String nativeIdentity)
            throws ConnectorException {
        List<String> roles = new ArrayList<>();
        List<String> responsibility = new ArrayList<>();
        PreparedStatement responsibilityStatement = null;
        PreparedStatement rolesStatement = null;
        ResultSet respResult = null;
        ResultSet rolesResult = null;
        String roleName = null;
        String responsibilityName = null;
        StringBuffer allRolesQuery = new StringBuffer();
        StringBuffer respQuery = new StringBuffer();
        try {
            respQuery.append(" select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_DIRECT, FND_USER where ");
            respQuery.append(
                    " FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_DIRECT.RESPONSIBILITY_ID and FND_USER.USER_ID = FND_USER_RESP_GROUPS_DIRECT.USER_ID and FND_USER.USER_NAME = ? ");
            respQuery.append(
                    " and (FND_USER_RESP_GROUPS_DIRECT.END_DATE IS NULL or FND_USER_RESP_GROUPS_DIRECT.END_DATE > sysdate) ");
            respQuery.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
            if (log.isDebugEnabled()) {
                log.debug("Query for getting responsibilities assigned to user, for disabling connections : " + respQuery.toString());
            }
            responsibilityStatement = getStatement(connection, respQuery.toString());
            responsibilityStatement.setString(1, nativeIdentity);
            respResult = executeStatement(responsibilityStatement, true);
            respResult = responsibilityStatement.getResultSet();
            while (respResult.next()) {
                responsibilityName = respResult.getString("RESPONSIBILITY_ID");
                responsibility.add(responsibilityName);
            }
            allRolesQuery.append(" select UNIQUE ROLE_NAME from WF_LOCAL_USER_ROLES, WF_LOCAL_ROLES ,WF_ROLES ");
            allRolesQuery.append(" where USER_NAME =? ");
            allRolesQuery.append(" and (WF_LOCAL_USER_ROLES.ROLE_NAME = WF_LOCAL_ROLES.NAME and WF_LOCAL_ROLES.ORIG_SYSTEM_ID=0) and WF_LOCAL_USER_ROLES.ROLE_ORIG_SYSTEM='UMX'");
            allRolesQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_NAME = WF_ROLES.NAME ");
            allRolesQuery.append(" and (WF_LOCAL_USER_ROLES.EXPIRATION_DATE IS NULL or WF_LOCAL_USER_ROLES.EXPIRATION_DATE > sysdate) ");
            allRolesQuery.append(" and (WF_LOCAL_USER_ROLES.ASSIGNMENT_TYPE='D')");
            if (log.isDebugEnabled()) {
                log.debug("Query for getting roles assigned to user, for disabling connections : " + allRolesQuery.toString());
            }
            rolesStatement = getStatement(connection, allRolesQuery.toString());
            rolesStatement.setString(1, nativeIdentity);
            rolesResult = executeStatement(rolesStatement, true);
            rolesResult = rolesStatement.getResultSet();
            while (rolesResult.next()) {
                roleName = rolesResult.getString("ROLE_NAME");
                roles.add(roleName);
            }
            // _isRole must be set before each batch, because checkifEntityExist,
            // addRemoveEntitlement and the revoke helpers branch on it. It keeps the last value
            // set here after the method returns.
            if (!Util.isEmpty(responsibility)) {
                _isRole = false;
                for (String resp : responsibility) {
                    addRemoveEntitlement(resp, nativeIdentity, connection, false, null, null, null, null);
                }
            }
            if (!Util.isEmpty(roles)) {
                _isRole = true;
                for (String role : roles) {
                    addRemoveEntitlement(role, nativeIdentity, connection, false, null, null, null, null);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception in disableConnection method: ", e);
            }
            throw new ConnectorException(e);
        } finally {
            closeResult(respResult);
            closeResult(rolesResult);
            closeStatement(responsibilityStatement);
            closeStatement(rolesStatement);
        }
    }

    /**
     * Accounts cannot be deleted. A responsibility delete end-dates it at the database date
     * through adjustResponsibility, keeping its other settings as they are stored.
     */
    public void delete(Connection connection, ProvisioningPlan.AbstractRequest objectReq, Schema schema)
            throws ConnectorException, ObjectNotFoundException {
        if (_currObjType == ObjectType.ACCOUNT) {
            throw new ConnectorException("Delete operation is not supported for user .Use Disable operation instead");
        } else {
            try {
                if (connection == null) {
                    connection = getConnection(schema, null);
                }
                getSystemDate(connection);
                Map<String, String> attrMap = new HashMap<>();
                // _sysDate is YYYYMMDD text, the form that formatToSQLDate expects in
                // modifyResponsibility.
                attrMap.put("END_DATE", _sysDate);
                adjustResponsibility(objectReq.getNativeIdentity(), attrMap, connection);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }
    }

    /**
     * create and modify both route on _currObjType, which handleObjectRequest sets. The isAdd flag
     * tells setUserAttributes and setGroupAttributes whether to insert or update.
     */
    public void create(Connection connection, ProvisioningPlan.AbstractRequest objectReq, Schema schema)
            throws ConnectorException, ObjectNotFoundException, SQLException {
        boolean isAdd = true;
        if (_currObjType == ObjectType.ACCOUNT) {
            setUserAttributes(connection, objectReq, isAdd, schema);
        } else {
            setGroupAttributes(connection, objectReq, isAdd, schema);
        }
    }

	public void modify(Connection connection,
			ProvisioningPlan.AbstractRequest objectReq, Schema schema) throws ConnectorException,
			ObjectNotFoundException, SQLException {
		boolean isAdd = false;
		if (_currObjType == ObjectType.ACCOUNT) {
			setUserAttributes(connection, objectReq, isAdd, schema);
		} else {
			setGroupAttributes(connection, objectReq, isAdd, schema);
		}
	}

	/**
	 * Converts a yyyy/MM/dd string to yyyyMMdd by parsing and reformatting it; parse failures
	 * become ConnectorException. SimpleDateFormat is lenient by default, so out-of-range fields
	 * roll over instead of failing.
	 */
	private String checkDateFormat(String srcDate)
			throws ConnectorException {
		String destDate = null;
		try {
			java.util.Date date = _displayDateformatter.parse(srcDate);
			destDate = _dateformatter.format(date);
			if (log.isDebugEnabled())
				log.debug("Converted src date " + srcDate + " to dest date "
						+ destDate);
			return destDate;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	
	}

	/**
	 * This method sets the value for attributes that have to be added/removed/updated for an object of type user
	 */
	@SuppressWarnings("unchecked")
	private void setUserAttributes(Connection connection,
			ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema)
			throws ConnectorException, SQLException {
		try {
			String nativeIdentity = objectReq.getNativeIdentity();
			// The name is upper-cased once and that form is used for every call below.
			nativeIdentity = nativeIdentity.toUpperCase();
	
			// A connection opened here is not closed by this method.
			if (connection == null)
				connection = getConnection(schema, null);
	
			List<ProvisioningPlan.AttributeRequest> provisioning_list = objectReq
					.getAttributeRequests();
			String objAttrName = null;
			Object objAttrValue = null;
			ProvisioningPlan.AttributeRequest provElements = null;
			ProvisioningPlan.Operation op = null;
			String opName = null;
			String startDate = null;
			String endDate = null;
			Map<String, String> attrMap = new HashMap<String, String>();
			// Entitlement requests are grouped by operation into separate maps for roles and for
			// responsibilities, keyed 'Add', 'Remove' and 'Set'. handleRoles can then run each
			// group with _isRole set to match.
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_roles = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_responsibilities = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleSetList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_respAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_respSetList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_respRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			ProvisioningPlan.AttributeRequest partyIDRequest = null;
			if (provisioning_list != null) {
				ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
						.listIterator();
                boolean isPasswordChangeRequest = false;
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();

					// The preExpire argument is checked on every attribute request, whatever its
					// name or operation. 'true' marks the password change as pre-expired.
					Object expire = provElements.get("preExpire");
					if(null!=expire && expire.toString().equals("true")){
						attrMap.put("PASSWORD_PRE_EXPIRY", "true");
					}
					
					op = provElements.getOp();
					opName = op.name();
					if (log.isDebugEnabled() && !objAttrName.equals("password"))
						log.debug("objAttrName:objAttrValue ==> "
								+ objAttrName + ":" + objAttrValue
								+ " operation " + opName);
					// Plain attributes are taken only from Add and Set requests. A Remove on
					// DESCRIPTION or FAX, for example, is ignored.
					if ((op.equals(ProvisioningPlan.Operation.Add))
							|| (op.equals(ProvisioningPlan.Operation.Set))) {
						log.debug("opName " + opName);
						if (objAttrName.equalsIgnoreCase("password")) {
							attrMap.put("password", (String) objAttrValue);
	                        isPasswordChangeRequest = true;
						} else if (objAttrName.equalsIgnoreCase("START_DATE")) {
							// Dates arrive as yyyy/MM/dd text or as Date objects and are stored as
							// yyyyMMdd for the PL/SQL binds.
							startDate = getFormattedDate(objAttrValue);
							attrMap.put("START_DATE", startDate);
						} else if (objAttrName.equalsIgnoreCase("END_DATE")) {
							endDate = getFormattedDate(objAttrValue);
							attrMap.put("END_DATE", endDate);
						} else if (objAttrName.equalsIgnoreCase("DESCRIPTION")) {
							attrMap.put("DESCRIPTION", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("EMAIL_ADDRESS")) {
							attrMap.put("EMAIL_ADDRESS", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("FAX")) {
							attrMap.put("FAX", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("SUPPLIER_ID")) {
							attrMap.put("SUPPLIER_ID", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("PASSWORD_EXPR")) {
							attrMap.put("PASSWORD_EXPR", (String) objAttrValue);
						} else if (objAttrName
								.equalsIgnoreCase("PASSWORD_NO_OF_DAYS")) {
							attrMap.put("PASSWORD_NO_OF_DAYS",
									(String) objAttrValue);
						} else if (objAttrName
								.equalsIgnoreCase("PASSWORD_MODE")) {
							// toString accepts non-string values such as a Boolean. createUser
							// compares the resulting text with 'true'.
							attrMap.put("PASSWORD_MODE",
									objAttrValue.toString());
						} else if (objAttrName.equalsIgnoreCase("EMPLOYEE_ID")) {
							// On create with disableOldFNDAccounts set, the other active users
							// linked to the same employee id are disabled first, with their
							// entitlements revoked, before the new user is created.
							if (isAdd && null != objAttrValue) {
								boolean disableOldFNDRecords = getBooleanAttribute("disableOldFNDAccounts");
								
								if(disableOldFNDRecords){
									List<String> activeUsersList = getOldFNDActiveRecords(connection, objAttrValue.toString());
									
									if(log.isDebugEnabled()) log.debug("Existing active records for employee id: "+objAttrValue.toString()+" are "+activeUsersList);
									if(disableUsers(connection, activeUsersList, true)){
										log.debug("Existing accounts are disabled successfully.");
									}
								}
							}
							attrMap.put("EMPLOYEE_ID", objAttrValue.toString());
						} else if (objAttrName.equalsIgnoreCase("person_party_id")) {
							partyIDRequest = provElements;
						}
					} 
					// Entitlement requests are collected for every operation. The request object
					// is the key, and its value is a name or a list of names.
					if (objAttrName.equalsIgnoreCase("RESPONSIBILITIES")) {
						if (opName.equals("Add"))
							hMap_respAddList.put(provElements, objAttrValue);
						else if (opName.equals("Set"))
							hMap_respSetList.put(provElements, objAttrValue);
						else if (opName.equals("Remove"))
							hMap_respRemoveList.put(provElements, objAttrValue);
	
					}
					if (objAttrName.equalsIgnoreCase("ROLES")) {
						if (opName.equals("Add"))
							hMap_roleAddList.put(provElements, objAttrValue);
						else if (opName.equals("Set"))
							hMap_roleSetList.put(provElements, objAttrValue);
						else if (opName.equals("Remove"))
							hMap_roleRemoveList.put(provElements, objAttrValue);
					}
				}
				if (!hMap_roleAddList.isEmpty())
					hMap_roles.put("Add", hMap_roleAddList);
				if (!hMap_roleRemoveList.isEmpty())
					hMap_roles.put("Remove", hMap_roleRemoveList);
				if (!hMap_roleSetList.isEmpty())
					hMap_roles.put("Set", hMap_roleSetList);
				if (!hMap_respAddList.isEmpty())
					hMap_responsibilities.put("Add", hMap_respAddList);
				if (!hMap_respRemoveList.isEmpty())
					hMap_responsibilities.put("Remove", hMap_respRemoveList);
				if (!hMap_respSetList.isEmpty())
					hMap_responsibilities.put("Set", hMap_respSetList);
	
				// The user must exist before any assignment, so createUser runs first, then roles,
				// then responsibilities, then the party id.
				if (isAdd) {
					createUser(nativeIdentity, attrMap, hMap_roles, connection);
					if (!hMap_roles.isEmpty()) {
						_isRole = true;
						this.handleRoles(nativeIdentity, hMap_roles, connection);
					}
					if (!hMap_responsibilities.isEmpty()) {
						_isRole = false;
						this.handleRoles(nativeIdentity, hMap_responsibilities,
								connection);
					}
					if (null != partyIDRequest)
						setPersonPartyID(nativeIdentity, partyIDRequest,
								connection);
				} else {
					// With no plain attribute to change, UpdateUser is skipped and only the
					// session is initialized before the entitlements are processed. A password
					// always adds an entry to attrMap, so isPasswordChangeRequest is false in this
					// branch.
					if (attrMap.isEmpty()) {
						initializeSession(connection,isPasswordChangeRequest);
						if (!hMap_roles.isEmpty()) {
							_isRole = true;
							this.handleRoles(nativeIdentity, hMap_roles,
									connection);
						}
						if (!hMap_responsibilities.isEmpty()) {
							_isRole = false;
							this.handleRoles(nativeIdentity,
									hMap_responsibilities, connection);
						}
	
					} else {

                        String pwd_expire = attrMap.get("PASSWORD_PRE_EXPIRY");

                        // Without the proxy feature, a pre-expired password change resets the logged-in user id.
                        if (!ifProxyFeatureEnabled() && isPasswordChangeRequest && null != pwd_expire && pwd_expire.equalsIgnoreCase("true")) {
                            loggedInUserId = -1;
                        }
                        // adjustUser merges the requested values over the stored ones and calls
                        // UpdateUser, which initializes the session itself.
                        adjustUser(nativeIdentity, attrMap, hMap_roles, connection, isPasswordChangeRequest);

						if (!hMap_roles.isEmpty()) {
							_isRole = true;
							this.handleRoles(nativeIdentity, hMap_roles,
									connection);
						}
						if (!hMap_responsibilities.isEmpty()) {
							_isRole = false;
							this.handleRoles(nativeIdentity,
									hMap_responsibilities, connection);
						}
					}
					if (null != partyIDRequest)
						setPersonPartyID(nativeIdentity, partyIDRequest,
								connection);
				}
			}
	
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		
	}

	/**
	 * Normalizes a date value to yyyyMMdd. A String must already be in yyyy/MM/dd form; any other
	 * value is cast to java.util.Date and formatted that way first. Null or empty input is
	 * returned unchanged.
	 */
	private String getFormattedDate(Object objAttrValue)
			throws ConnectorException {
		String tempDate = null;
		try {
			if (null != objAttrValue) {
				if (objAttrValue.getClass().equals(String.class))
					tempDate = (String) objAttrValue;
				else {
					java.util.Date dateObj = (java.util.Date) objAttrValue;
					tempDate =  _displayDateformatter.format(dateObj);
				}
			}
			
			if(Util.isNotNullOrEmpty(tempDate))
			tempDate = checkDateFormat(tempDate);
			return tempDate;
		} catch (ConnectorException e) {
			if (log.isErrorEnabled())
				log.error(
						"Date which is to be formatted : " + tempDate
								+ " caught exception", e);
			throw new ConnectorException(e.getMessage());
		} 
	}

	/**
	 * Collects responsibility attributes from Add and Set requests, matching names exactly, then
	 * creates or updates the responsibility. An empty request list changes nothing.
	 */
	private void setGroupAttributes(Connection connection,
			ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema)
			throws ConnectorException {
		
		try {
			if (connection == null)
				connection = getConnection(schema, null);
			
			String nativeIdentity = objectReq.getNativeIdentity();
			List<ProvisioningPlan.AttributeRequest> provisioning_list = null;
			provisioning_list = objectReq
					.getAttributeRequests();
			ProvisioningPlan.AttributeRequest provElements = null;
			String objAttrName = null;
			Object objAttrValue = null;
			Map<String, String> attrMap = new HashMap<String, String>();
			String startDate = null;
			String endDate = null;
			if (provisioning_list != null && !provisioning_list.isEmpty()) {
				ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
						.listIterator();
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();

					ProvisioningPlan.Operation op = provElements.getOp();
					String opName = op.name();
					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equals("RESPONSIBILITY_NAME"))
							attrMap.put("RESPONSIBILITY_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("RESPONSIBILITY_KEY"))
							attrMap.put("RESPONSIBILITY_KEY",
									(String) objAttrValue);
						else if (objAttrName.equals("DESCRIPTION"))
							attrMap.put("DESCRIPTION", (String) objAttrValue);
						else if (objAttrName.equals("START_DATE")) {
							startDate = getFormattedDate(objAttrValue);
							attrMap.put("START_DATE", startDate);
						} else if (objAttrName.equals("END_DATE")) {
							endDate = getFormattedDate(objAttrValue);
							attrMap.put("END_DATE", endDate);
						} else if (objAttrName.equals("APPLICATION_NAME"))
							attrMap.put("APPLICATION_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("VERSION"))
							attrMap.put("VERSION", (String) objAttrValue);
						else if (objAttrName.equals("DATA_GROUP_NAME"))
							attrMap.put("DATA_GROUP_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("DATA_GROUP_APPL_NAME"))
							attrMap.put("DATA_GROUP_APPL_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("REQUEST_GROUP_NAME"))
							attrMap.put("REQUEST_GROUP_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("REQUEST_GROUP_APPL_NAME"))
							attrMap.put("REQUEST_GROUP_APPL_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("VERSION"))
							attrMap.put("VERSION", (String) objAttrValue);
						else if (objAttrName.equals("WEB_HOST_NAME"))
							attrMap.put("WEB_HOST_NAME", (String) objAttrValue);
						else if (objAttrName.equals("WEB_AGENT_NAME"))
							attrMap.put("WEB_AGENT_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("MENU_NAME"))
							attrMap.put("MENU_NAME", (String) objAttrValue);

					}
				}
	
				// Create inserts a new responsibility; update starts from the stored values and
				// overlays the request.
				if (isAdd) {
					createResponsibility(nativeIdentity, attrMap, connection);
				} else {
					adjustResponsibility(nativeIdentity, attrMap, connection);
				}
	
			} else {
				if (log.isDebugEnabled())
					log.debug("provisioning list is empty ");
			}
				
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Reads the current settings of one responsibility, by id, into data. The inner joins need a
	 * matching application, data group and menu, so a responsibility missing any of these yields
	 * no row and data stays empty. With several rows the last one wins.
	 */
	@SuppressWarnings("resource")
	private void getCurrentResponsibilityData(String respname,
			HashMap<String, String> data, Connection connection)
			throws ConnectorException {

		StringBuilder sb = new StringBuilder();
		sb.append("select r.responsibility_key,r.responsibility_name, r.web_host_name,r.web_agent_name ,to_char(r.start_date,'YYYYMMDD')  as START_DATE ,to_char(r.end_date,'YYYYMMDD') as END_DATE, r.description, d.data_group_name, da.application_name, m.menu_name ,r.version ");
		sb.append(" from fnd_data_groups d, fnd_application_vl da, fnd_menus m, fnd_responsibility_vl r ");
		sb.append(" where r.application_id = da.application_id and r.data_group_id = d.data_group_id and r.menu_id"
				+ " = m.menu_id " + "and r.responsibility_id =?");

		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			if (log.isDebugEnabled())
				log.debug("query is " + sb.toString());
			statement = getStatement(connection, sb.toString());
			// The id text is parsed as an int and bound as a long. A null id leaves the
			// placeholder unbound.
			if(null!=respname)
			statement.setLong(1, Integer.parseInt(respname));
			result = executeStatement(statement, true);
	
	
			while (result.next()) {
				data.put("RESPONSIBILITY_KEY",
						result.getString("RESPONSIBILITY_KEY"));
				data.put("WEB_HOST_NAME", result.getString("WEB_HOST_NAME"));
				data.put("RESPONSIBILITY_NAME",
						result.getString("RESPONSIBILITY_NAME"));
				data.put("WEB_AGENT_NAME", result.getString("WEB_AGENT_NAME"));
				data.put("START_DATE", result.getString("START_DATE"));
				data.put("END_DATE", result.getString("END_DATE"));
				data.put("DESCRIPTION", result.getString("DESCRIPTION"));
				data.put("DATA_GROUP_NAME", result.getString("DATA_GROUP_NAME"));
				data.put("MENU_NAME", result.getString("MENU_NAME"));
				data.put("VERSION", result.getString("VERSION"));
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally{
			closeStatement(statement);
			closeResult(result);
		}
	}

	private void adjustResponsibility(String nativeIdentity,
			Map<String, String> hmap, Connection connection) throws ConnectorException,
			SQLException, Exception {
		// In combined mode the native identity already holds 'respId<separator>appId' and is only
		// checked for the separator. Otherwise the id is looked up, and the query returns the same
		// two parts; for example '101' becomes '101~7' when the responsibility belongs to
		// application 7.
		String resp_appl_id = (_useResponsibilityWithApplication) ? 
				(extractNativeIdentityForResponsibility(nativeIdentity) != null ? nativeIdentity : null) 
				: checkOraApplType(OraApplType.ORA_APPL_RESP_ID,nativeIdentity, connection, null, true);
				
		if (null != resp_appl_id) {
			// Splits at the first separator, so '101~7' gives responsibility 101 and application
			// 7.
			int index = resp_appl_id.indexOf(_responsibilityApplicationSeparator);
			String resp_id = resp_appl_id.substring(0, index);
			String appl_id = resp_appl_id.substring(index + 1, resp_appl_id.length());
			
			HashMap<String, String> data = new HashMap<String, String>();
			// Starts from the stored values, so UPDATE_ROW receives every setting and the request
			// overrides only those it provides.
			getCurrentResponsibilityData(resp_id, data,connection);
			// The request group, request group application and data group application names are
			// not in getCurrentResponsibilityData's row, so each is looked up separately by
			// responsibility id.
			String request_grp_name = checkOraApplType(OraApplType.ORA_APPL_RG_NAME,
					resp_id,connection,null,true);
			data.put("REQUEST_GROUP_NAME", request_grp_name);
			String request_grp_appl_name = checkOraApplType(
					OraApplType.ORA_APPL_RGAPPL_NAME, resp_id,connection,null,true);
			data.put("REQUEST_GROUP_APPL_NAME", request_grp_appl_name);
			String data_grp_appl_name = checkOraApplType(OraApplType.ORA_APPL_DGAPPL_NAME, resp_id,connection,null,true);
			data.put("DATA_GROUP_APPL_NAME", data_grp_appl_name);
			
			if (log.isDebugEnabled())
				log.debug("Map before chaning " + data);
			
			// Each requested value replaces the stored one only when present; a missing key keeps
			// the stored value.
			if(hmap.get("START_DATE")!=null)
				data.put("START_DATE", hmap.get("START_DATE"));
			if(hmap.get("RESPONSIBILITY_KEY")!=null)
				data.put("RESPONSIBILITY_KEY", hmap.get("RESPONSIBILITY_KEY"));
			if(hmap.get("DATA_GROUP_NAME")!=null)
				data.put("DATA_GROUP_NAME", hmap.get("DATA_GROUP_NAME"));
			if(hmap.get("MENU_NAME")!=null)
				data.put("MENU_NAME", hmap.get("MENU_NAME"));
			if(hmap.get("DESCRIPTION")!=null)
				data.put("DESCRIPTION", hmap.get("DESCRIPTION"));
			if(hmap.get("WEB_HOST_NAME")!=null)
				data.put("WEB_HOST_NAME", hmap.get("WEB_HOST_NAME"));
			if(hmap.get("WEB_AGENT_NAME")!=null)
				data.put("WEB_AGENT_NAME", hmap.get("WEB_AGENT_NAME"));
			if(hmap.get("END_DATE")!=null)
				data.put("END_DATE", hmap.get("END_DATE"));
			if(hmap.get("REQUEST_GROUP_NAME")!=null)
				data.put("REQUEST_GROUP_NAME", hmap.get("REQUEST_GROUP_NAME"));
			if(hmap.get("REQUEST_GROUP_APPL_NAME")!=null)
				data.put("REQUEST_GROUP_APPL_NAME", hmap.get("REQUEST_GROUP_APPL_NAME"));
			if(hmap.get("DATA_GROUP_APPL_NAME")!=null)
				data.put("DATA_GROUP_APPL_NAME", hmap.get("DATA_GROUP_APPL_NAME"));
			
			// In combined mode the requested display name carries the application part, which is
			// stripped before the update.
			if(hmap.get("RESPONSIBILITY_NAME")!=null){
				data.put("RESPONSIBILITY_NAME", getResponsibilityOrAppName(hmap.get("RESPONSIBILITY_NAME"), true));
			}
			
			// A non-blank VERSION display name is mapped back to its code, and an unknown name
			// fails the update.
			String version = hmap.get("VERSION");
			
			if(null!=version && version.trim().length()>0){
				
				if(version.equalsIgnoreCase("Oracle Application"))
					version = "4";
				else if(version.equalsIgnoreCase("Self_Service Web Application"))
					version = "W";
				else if(version.equalsIgnoreCase("Oracle Mobile Application"))
					version = "M";
				else
					throw new ConnectorException(" Received invalid application version " +version);
				
				data.put("VERSION", version);
			}
	
			// resp_id is passed both as the responsibility id and as the nativeIdentity argument.
			modifyResponsibility(resp_id, appl_id,resp_id, data, connection);

		} else
			throw new ConnectorException("Responsibility " + nativeIdentity
					+ " does not exist on server");

	}

	/**
	 * This procedure is used to update an existing responsibility in DB.
	 * @param resp_id
	 * 			 The Responsibility id of the responsibility to update.
	 * @param appl_id 
	 * 		The application id of the responsibility
	 * @param nativeIdentity 
	 * @param data 
	 * 			 attributes of the responsibility
	 * @param connection connections from pool
	 * @throws ConnectorException
	 */
	private void modifyResponsibility(String resp_id , String appl_id, String nativeIdentity,
			HashMap<String, String> data,Connection connection)
					throws ConnectorException,SQLException,Exception
	{
		// Calls FND_RESPONSIBILITY_PKG.UPDATE_ROW with positional arguments. While the text is
		// built, each optional slot is written either as '?' or as a literal null. The binds
		// further down follow the same order, and count advances only for slots that got a '?', so
		// adding or moving a slot needs the same change in both halves.
		String resp_key = null;
		StringBuilder sql = new StringBuilder("BEGIN FND_RESPONSIBILITY_PKG.UPDATE_ROW (?,?,");

		String web_host_name = data.get("WEB_HOST_NAME");
		if(null!=web_host_name) {
			sql.append("?");
		}else {
			sql.append("null");
		}  
		sql.append(",");

		String web_agent_name = data.get("WEB_AGENT_NAME");
		if(null!=web_agent_name) {
			sql.append("?");
		}else {
			sql.append("null");
		}  		
		sql.append(",");

		//First check if data_group_name is valid
		String data_grp_id = checkOraApplType(OraApplType.ORA_APPL_DG,data.get("DATA_GROUP_NAME"),
				connection,null,false);
		//Second check if data_group_application_name exists in the entry and its combination

		String data_grp_appl_id = checkOraApplType(OraApplType.ORA_APPL_DGAPPL,data_grp_id,connection,
				data.get("DATA_GROUP_APPL_NAME"), false);		
		// The data group application and data group slots are always placeholders, bound with
		// whatever the lookups returned.
		sql.append("?,?,");

		// The menu slot is always a placeholder, bound with the looked-up menu id.
		String menuid = checkOraApplType(OraApplType.ORA_APPL_MENU_ID,data.get("MENU_NAME"),connection,null, false);
		sql.append("?,");
		// The start-date slot is always a placeholder; the end date gets one only when present.
		String startDate = data.get("START_DATE");
		sql.append("?,");
		String endDate = data.get("END_DATE");
		if(null!=endDate) {
			sql.append("?,");
		}else {
			sql.append("null,");
		}
		//Request group id stays null if request group name is null
		String rg_appl_name = data.get("REQUEST_GROUP_APPL_NAME");
		String rg_appl_id = null;
		String rg_id = null;
		String desc = null;
		String version = data.get("VERSION");
		// The request group is looked up only when its application name is given, and only within
		// that application. Without it, both request group slots are null.
		if(null != rg_appl_name) {
			rg_appl_id = checkOraApplType(OraApplType.ORA_APPL_RGAPPL,rg_appl_name,connection,null,false);
			String rg_name = data.get("REQUEST_GROUP_NAME");
			if(null != rg_name) {
				rg_id = checkOraApplType(OraApplType.ORA_APPL_RG,rg_name,connection, rg_appl_id,false);
			}
		}
		if(null!=rg_appl_id) {
			sql.append("?");
		}else {
			sql.append("null");
		}
		sql.append(",");

		if(null!=rg_id) {
			sql.append("?");
		}else {
			sql.append("null");
		}
		sql.append(",");

		// VERSION gets a slot only when present.
		if(null!=version) {
			sql.append("?").append(",");
		}
		// The responsibility key is required and is sent upper-cased.
		if(null!=data.get("RESPONSIBILITY_KEY")) {			
			resp_key = data.get("RESPONSIBILITY_KEY").toUpperCase();
			sql.append("?").append(",");
		}else {
			throw new ConnectorException("Responsibility key not received in request");
		}

		String respName = data.get("RESPONSIBILITY_NAME");
		if(null != respName) {
			sql.append("?,");
		}else {
			sql.append("null,");
		}
		desc = data.get("DESCRIPTION");
		if(null!=desc) {
			sql.append("?,");
		}else {
			sql.append("null,");
		}

		// sysdate fills the date slot inline. The user-id slot is a placeholder when a logged-in
		// user id is known, and null otherwise.
		sql.append("sysdate,").append(-1!=loggedInUserId ? "?" : "null").append(",null)");
		sql.append("; END;");

		CallableStatement statement = null;
		statement = connection.prepareCall(sql.toString());
		// count is the index of the last bound placeholder, and each optional bind increments it
		// first.
		int count = 1;
		statement.setString(count, resp_id);
		count++;
		statement.setString(count, appl_id); 
		if(null!=web_host_name) {
			count++;
			statement.setString(count, web_host_name);     	
		}
		if(null!=web_agent_name) {
			count++;
			statement.setString(count, web_agent_name);    	
		}
		count++;
		statement.setString(count, data_grp_appl_id);
		count++;
		statement.setString(count, data_grp_id);
		count++;
		statement.setString(count, menuid);

		if(null!=startDate) {
			count++;
			Date st_date = null;
			st_date = formatToSQLDate(startDate);
			statement.setDate(count, st_date);       	
		}
		if(null!=endDate) {
			count++;
			Date ed_date = null;
			ed_date = formatToSQLDate(endDate);
			statement.setDate(count, ed_date);    	
		}
		if(null!=rg_appl_id) {
			count++;
			statement.setString(count, rg_appl_id);
		}
		if(null!=rg_id) {
			count++;
			statement.setString(count, rg_id);
		}
		if(null!=version) {
			count++;
			statement.setString(count, version);
		}

		if(null!=resp_key) {
			count++;
			statement.setString(count, resp_key);
		}
		if(null!=respName) {
			count++;
			statement.setString(count, respName);
		}
		if(null!=desc) {
			count++;
			statement.setString(count, desc);
		}

		// The user id is bound only when the SQL text above wrote a placeholder for it.
		if(-1!=loggedInUserId) {
			count++;
			statement.setInt(count, loggedInUserId);
		}

		try{

			if(log.isDebugEnabled()){
				log.debug( "Procedure is "+sql.toString() );
			}
			statement.execute();

		} catch(Exception e){
			throw new ConnectorException(e);
		} finally{
			JdbcUtil.closeStatement(statement);
		}
	}

	/**
	 * This function used to create new responsibility entry in DB
	 * @param nativeIdentity native identity of the responsibility
	 * @param hmap various attribute provided by user
	 * @param connection connection from pool
	 * @throws ConnectorException
	 */
	private void createResponsibility(String nativeIdentity,
			Map<String, String> hmap, Connection connection)
					throws ConnectorException,SQLException,Exception{
		/** Mandatory field check*/
		String appl_name = _useResponsibilityWithApplication ? getResponsibilityOrAppName(hmap.get("RESPONSIBILITY_NAME"), false) : hmap.get("APPLICATION_NAME");
		// Required in order: name, key, application, data group with its application, and menu. A
		// missing or unknown one throws before anything is written. appl_name came from the part
		// after the separator in the combined responsibility name, or else from APPLICATION_NAME.
		String appl_id = null;
		String data_grp_appl_id = null;
		String resp_name = hmap.get("RESPONSIBILITY_NAME");
		String resp_key = null;
		long maxid = 0;

		// The stored name is the responsibility part upper-cased, and the key is upper-cased as
		// well.
		if(null != resp_name) {
			resp_name = getResponsibilityOrAppName(resp_name,true);
			resp_name = resp_name.toUpperCase();
			resp_key = hmap.get("RESPONSIBILITY_KEY");
			if(null != resp_key) {
				resp_key = resp_key.toUpperCase();
			} else {
				throw new ConnectorException("Responsibility key not received in request");
			}
		} else {
			throw new ConnectorException("Responsibility name not received in request");
		}

		if(null != appl_name) {
			appl_id = checkOraApplType(OraApplType.ORA_APPL_NAME, appl_name,connection , null,false);
			if(null == appl_id) {
				throw new ConnectorException("Application " + appl_name + "  not found on the server");
			}
			//get Max responsibility number from system
			maxid = get_max_responsibility_id(connection);
			// The new id is the current maximum plus one, so a maximum of 50310 gives 50311. It is
			// kept in _lastRespId so handleObjectRequest can form the new native identity. An
			// empty table makes the maximum null, the parse fails, and the create ends with
			// ConnectorException.
			maxid += 1;
			_lastRespId = maxid;
		} else {
			throw new ConnectorException("Application name not received  in request");
		}
		/*first make sure that data_group_name attribute exists in list and 
		 * it exists as a valid  data group name in the application instance:
		 * */
		String data_group_name = hmap.get("DATA_GROUP_NAME");
		String data_grp_id = null;
		// The data group must exist, and its application name must be given and must match a unit
		// of that data group.
		if(null!=data_group_name) {
			data_grp_id =checkOraApplType(OraApplType.ORA_APPL_DG, data_group_name,connection,null,false);
			if(null!=data_grp_id) {
				String dg_appl_name = hmap.get("DATA_GROUP_APPL_NAME");
				if(null!=dg_appl_name) {
					data_grp_appl_id = checkOraApplType(OraApplType.ORA_APPL_DGAPPL,
							data_grp_id,connection, dg_appl_name,false);

					if(null==data_grp_appl_id) 
					{
						throw new ConnectorException("Data group application name "+ dg_appl_name+" not found on server");
					}
				}
				else {
					throw new ConnectorException("Data group application name not received in request ");
				}
			}
			else {
				throw new ConnectorException("Data group name "+ data_group_name+" not found on server");
			}
		}
		else {
			throw new ConnectorException("Data group  name not received in request ");
		}
		/**
		 * Third check that the menu name is known on the server
		 */
		String menuName = hmap.get("MENU_NAME");
		String menuid = null;
		// The menu must exist, and the rest of the insert happens only inside this branch.
		if(null!=menuName) {
			menuid= checkOraApplType(OraApplType.ORA_APPL_MENU_ID,menuName,connection,null,false);
			if(menuid==null) {
				throw new ConnectorException("Invalid menu name "+menuName);
			}
			/*
			 * Check to validate version for attribute VERSION
			 */
			String version = hmap.get("VERSION");
			// A non-blank version display name becomes '4', 'W' or 'M'. A missing version leaves
			// the literal '4' in its slot.
			if(null !=version && version.trim().length()>0) {
				if(version.equalsIgnoreCase("Oracle Application")) {
					version="4";        		
				} else if(version.equalsIgnoreCase("Self_Service Web Application")) {
					version="W";

				} else if  (version.equalsIgnoreCase("Oracle Mobile Application")) {
					version="M";         		
				} else {
					throw new ConnectorException(" Received invalid applciation version "+version);
				}
				hmap.put("VERSION", version);
			} 
			/**
			 * Check if Request Group Application Name Provided , Validate with Next Logic
			 * If Request Group Name also Provided , check whether exist or not against Request Group Application  
			 */ 	
			String rg_appl_name = hmap.get("REQUEST_GROUP_APPL_NAME");
			String rg_appl_id = null;
			String rg_id = null;
			// Request group lookup works as in modifyResponsibility. An unknown name leaves the
			// slot null rather than failing.
			if(null!=rg_appl_name) {
				rg_appl_id = checkOraApplType(OraApplType.ORA_APPL_RGAPPL,rg_appl_name,connection,null,false);
				String rg_name = hmap.get("REQUEST_GROUP_NAME");
				if(null != rg_name) {
					rg_id = checkOraApplType(OraApplType.ORA_APPL_RG,rg_name,
							connection, rg_appl_id,false);
				}						
			}
			StringBuilder sql = new StringBuilder();
			// x_rowid receives INSERT_ROW's row id output inside the anonymous block; it is not
			// returned to Java.
			sql.append("DECLARE x_rowid  VARCHAR2(40);");

			// INSERT_ROW is positional: row id, responsibility id, application id, web host, web
			// agent, data group application, data group, menu, start, end, request group
			// application, request group, version, key, name and description, then two date and
			// user-id pairs and a null. The binds below follow this order using count.
			sql.append("BEGIN  FND_RESPONSIBILITY_PKG.INSERT_ROW (  x_rowid,?,?,");

			String web_host_name = hmap.get("WEB_HOST_NAME");
			if(null!=web_host_name) {
				sql.append("?");
			}else {
				sql.append("null");
			}  
			sql.append(",");

			String web_agent_name = hmap.get("WEB_AGENT_NAME");
			if(null!=web_agent_name) {
				sql.append("?");
			}else {
				sql.append("null");
			}  		
			sql.append(",");

			//Data group application, data group and menu
			sql.append("?,?,?,");

			// A missing start date becomes sysdate, and a missing end date becomes null.
			String startDate = hmap.get("START_DATE");
			if(null!=startDate){
				sql.append("?");
			}else {
				sql.append("sysdate");
			}
			sql.append(",");
			String endDate = hmap.get("END_DATE");
			if(null!=endDate){
				sql.append("?");
			}else {
				sql.append("null");
			}		
			sql.append(",");

			//Request group id stays null if request group name is null
			if(null!=rg_appl_id) {
				sql.append("?");
			}else {
				sql.append("null");
			}
			sql.append(",");

			if(null!=rg_id) {
				sql.append("?");
			}else {
				sql.append("null");
			}
			sql.append(",");

			if(null!=version) {
				sql.append("?");
			}else {
				sql.append("'").append("4").append("'");
			}
			sql.append(",");
			// Responsibility key
			sql.append("?,");

			// Responsibility name
			sql.append("?,");

			// A missing description is sent as an empty string, so its slot is always a
			// placeholder.
			String desc = hmap.get("DESCRIPTION");
			if(Util.isNullOrEmpty(desc)) {
				desc = "";
			}
			sql.append("?,");

			// This tail has two user-id slots. When a logged-in user id is known both are
			// placeholders and the id is bound twice below; otherwise both are null.
			String userIdSlot = -1!=loggedInUserId ? "?" : "null";
			sql.append("sysdate,").append(userIdSlot).append(",sysdate,").append(userIdSlot).append(",null)");
			sql.append("; END;");

			CallableStatement statement = null;
			statement = connection.prepareCall(sql.toString());
			int count = 1;
			// The new id fills placeholder 1. appl_id is non-null here because a null one threw
			// earlier.
			statement.setLong(count, maxid);
			if(null!=appl_id) {
				count++;
				statement.setString(count, appl_id);
			}
			if(null!=web_host_name) {
				count++;
				statement.setString(count, web_host_name);     	
			}
			if(null!=web_agent_name) {
				count++;
				statement.setString(count, web_agent_name);    	
			}
			if(null!=data_grp_appl_id) {
				count++;
				statement.setString(count, data_grp_appl_id);
			}
			if(null!=data_grp_id) {
				count++;
				statement.setString(count, data_grp_id);
			}
			if(null!=menuid) {
				count++;
				statement.setString(count, menuid);
			}		
			if(null!=startDate) {
				count++;
				Date st_date = null;
				st_date = formatToSQLDate(startDate);
				statement.setDate(count, st_date);       	
			}
			if(null!=endDate) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(endDate);
				statement.setDate(count, ed_date);    	
			}

			if(null!=rg_appl_id) {
				count++;
				statement.setString(count, rg_appl_id);
			}
			if(null!=rg_id) {
				count++;
				statement.setString(count, rg_id);
			}
			if(null!=version) {
				count++;
				statement.setString(count, version);
			}

			if(null!=resp_key) {
				count++;
				statement.setString(count, resp_key);
			}
			if(null!=resp_name) {
				count++;
				statement.setString(count, resp_name);
			}
			if(null!=desc) {
				count++;
				statement.setString(count, desc);
			}

			if(-1!=loggedInUserId) {
				count++;
				statement.setInt(count, loggedInUserId);
			}
			if(-1!=loggedInUserId) {
				count++;
				statement.setInt(count, loggedInUserId);
			}

			try{

				if(log.isDebugEnabled()){
					log.debug( "Procedure is "+sql.toString() );
				}
				statement.execute();
				this._applicationID=appl_id;

			} catch(Exception e){
				throw new ConnectorException(e);
			} finally{
				JdbcUtil.closeStatement(statement);
			}

		} else {
			throw new ConnectorException("Request does not contain menu name");
		}

	}

	/**
	 * Returns the highest responsibility id present in the system, or -1 if none was read.
	 * @param connection connection from pool
	 * @return highest responsibility id
	 * @throws ConnectorException
	 */
	private long get_max_responsibility_id(Connection connection) throws ConnectorException
	{
		// Returns max(responsibility_id) from fnd_responsibility, read as text, parsed with
		// Integer.parseInt and widened to long, or -1 when there is no row. A null maximum fails
		// the parse and surfaces as ConnectorException.
		StringBuilder sb = new StringBuilder("select max(responsibility_id) as id from fnd_responsibility");
		PreparedStatement statement = null;
		long id = -1;
		ResultSet result = null;
		try{
			statement = getStatement( connection, sb.toString() );
			result = executeStatement(statement, true);
			if(result.next()) {
				String temp = result.getString("id");
				id = Integer.parseInt(temp);
			}
		} catch(Exception e){
			throw new ConnectorException(e);
		} finally{
			closeResult(result);
			closeStatement(statement);
		}
		return id;
	}

	/**
	 * Creates a new user through fnd_user_pkg.CreateUser
	 * @param nativeIdentity user name of the new user
	 * @param hmap various attribute provided by user
	 * @param rolehMap role requests of the user
	 * @param connection connection from pool
	 * @throws ConnectorException
	 */
	private void createUser(String nativeIdentity, Map<String, String> hmap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> rolehMap, Connection connection)
					throws ConnectorException
	{
		CallableStatement createUserProcedureStatement = null;
		try{
			String end_date = hmap.get("END_DATE");
			String start_date = hmap.get("START_DATE");
			String password_mode = hmap.get("PASSWORD_MODE");
			boolean validStartDate = null != start_date && start_date.length() > 0;
			boolean validEndDate = null != end_date && end_date.length() > 0;
			// Both dates must be valid numbers, and the end must not be earlier than the start;
			// equal dates are allowed.
			if(null != start_date && start_date.length() > 0 && null != end_date && end_date.length() > 0) {
				checkDate(start_date, end_date);
			}
			// CreateUser is called positionally: user name, null, password or null, 0, start or
			// sysdate, end or null, null, description, password date, null, two lifespan numbers,
			// employee id, email, fax, null, null. The binds below advance count in the same
			// order, so each optional '?' here needs a matching conditional bind.
			StringBuilder createUserProcedure = new StringBuilder("BEGIN fnd_user_pkg.CreateUser(?,null,");
			createUserProcedure.append(hmap.get("password") != null ? "?," : "null,");
			createUserProcedure.append("0,");
			if(validStartDate) {
				createUserProcedure.append("?,");
			}else {
				createUserProcedure.append("sysdate,");
			}
			if(validEndDate) {
				createUserProcedure.append("?,");
			}else {
				createUserProcedure.append("null,");
			}
			createUserProcedure.append("null,?,");
			// PASSWORD_MODE 'true', in any case, puts sysDate in the password-date slot; anything
			// else leaves it null.
			if(null != password_mode) {
				if(password_mode.equalsIgnoreCase("true")) {
					createUserProcedure.append("sysDate,");
				}else {
					createUserProcedure.append("null,");
				}
			}else {
				createUserProcedure.append("null,");
			}
			createUserProcedure.append("null,");

			//Password expiration either by number of accesses or by number of days
			String pwdExpr = hmap.get("PASSWORD_EXPR");
			String pwd_days = hmap.get("PASSWORD_NO_OF_DAYS");
			int no_of_days = formPasswordExpr(pwd_days);
			// At most one lifespan slot carries a value: 'Access' fills the first and 'Days' the
			// second. For PASSWORD_EXPR 'Days' with PASSWORD_NO_OF_DAYS '90', the text reads
			// TO_NUMBER(''),? and 90 is bound. A missing or non-numeric count binds 0.
			if(null != pwdExpr) {
				if(pwdExpr.equalsIgnoreCase("Access")) {
					createUserProcedure.append("?").append(",");
					createUserProcedure.append("TO_NUMBER(''),");
				} else if(pwdExpr.equalsIgnoreCase("Days")) {
					createUserProcedure.append("TO_NUMBER(''),");
					createUserProcedure.append("?").append(",");
				} else {
					createUserProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
				}
			}else {
				createUserProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
			}

			// A non-numeric EMPLOYEE_ID throws NumberFormatException, which is reported as 'Please
			// provide valid inputs'.
			String tempEmployeeID = hmap.get("EMPLOYEE_ID");
			long employeeID = 0;
			if(null != tempEmployeeID) {
				employeeID = Long.parseLong(tempEmployeeID);
				createUserProcedure.append("?").append(",");
			}else {
				createUserProcedure.append("null,");
			}

			String email = hmap.get("EMAIL_ADDRESS");
			if(null != email) {
				createUserProcedure.append("?");
			}else {
				// Appending a null String writes the text null, so a missing email becomes a SQL
				// null literal.
				createUserProcedure.append(email);
			}
			String fax = hmap.get("FAX");
			if(null != fax) {
				createUserProcedure.append(",?");
			}else {
				createUserProcedure.append(",null");
			}
			createUserProcedure.append(",null,null); END;");

			createUserProcedureStatement = connection.prepareCall(createUserProcedure.toString());
			int count = 1;
			createUserProcedureStatement.setString(count, nativeIdentity);
			String password = hmap.get("password");
			if(password != null) {
				count++;
				createUserProcedureStatement.setString(count, password);
			}
			if(validStartDate && null != start_date) {
				count++;
				Date st_date = null;
				st_date = formatToSQLDate(start_date);
				createUserProcedureStatement.setDate(count, st_date);
			}
			if(validEndDate && null != end_date) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(end_date);
				createUserProcedureStatement.setDate(count, ed_date);
			}
			// The description slot always has a placeholder, so an empty string is bound when none
			// is given.
			String description = hmap.get("DESCRIPTION") != null ? hmap.get("DESCRIPTION") : "";
			if(null != description) {
				count++;
				createUserProcedureStatement.setString(count, description);
			}
			if(null != pwdExpr && pwdExpr.equalsIgnoreCase("Access")
					|| null != pwdExpr && pwdExpr.equalsIgnoreCase("Days")) {
				count++;
				createUserProcedureStatement.setInt(count, no_of_days);
			}
			if(null != tempEmployeeID) {
				count++;
				createUserProcedureStatement.setLong(count, employeeID);
			}
			if(null != email) {
				count++;
				createUserProcedureStatement.setString(count, email);
			}
			if(null != fax) {
				count++;
				createUserProcedureStatement.setString(count, fax);
			}
			// The procedure text holds only placeholders, so neither debug line includes the
			// password or any other bound value.
			if(null != password) {
				String maskedPasswordString = createUserProcedure.toString().replace(password, "********");
				if(log.isDebugEnabled()) {
					log.debug("Masked Attribute is " + maskedPasswordString);
				}
			}
			if(log.isDebugEnabled()) {
				log.debug(" Procedure for creating user is " + createUserProcedure);
			}
			createUserProcedureStatement.execute();
		} catch(NumberFormatException nfe) {
			if(log.isDebugEnabled()) {
				log.debug("NumberFormatException : " + nfe);
			}
			throw new ConnectorException(" Please provide valid inputs. Exception :" + nfe.getMessage());
		} catch(Exception exception) {
			if(log.isDebugEnabled()) {
				log.debug("Exception is " + exception);
			}
			throw new ConnectorException(exception);
		} finally{
			JdbcUtil.closeStatement(createUserProcedureStatement);
		}
	}

	/**
	 * This method used to validate a given date String and give Java SQL Date object
	 * @param dateToParse date as String needs to be parsed
	 * @return java sql date object
	 * @throws Exception 
	 */
	private Date formatToSQLDate(String dateToParse) throws Exception
	{
		// Creates a new formatter on each call. yyyyMMdd text becomes a java.sql.Date at local
		// midnight, and text in any other form throws.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");     
		java.util.Date d = sdf.parse(dateToParse);
		return new Date(d.getTime());
	}

	/**
	 * Compares yyyyMMdd strings as ints. An end earlier than the start throws, equal dates pass,
	 * and non-numeric text becomes ConnectorException. The message shows the start date as the
	 * parsed int.
	 */
	private void checkDate(String startDate,String endDate)
			throws ConnectorException
	{
		try {	
			int sdate = Integer.parseInt(startDate);
			int edate = Integer.parseInt(endDate);
			if(edate < sdate){
				throw new ConnectorException("End date " +endDate +
						" cannot be less then start Date "+ sdate);        		
			}
		} catch(ConnectorException e) {
			throw e;
		}catch(Exception e) {
			throw new ConnectorException(e);
		}

	}

	/**
	 * this method check locally against Application DB
	 * @param username login user name
	 * @param passwd user password
	 * @return true if login successful else false 
	 * @throws ConnectorException
	 */
	private boolean validateLogin(String username, String passwd,Connection connection) throws ConnectorException {
		// Asks fnd_web_sec.validate_login whether the password matches the user. Only a returned
		// 'Y', in any case, counts as success; no row gives false.
		boolean ret = false;
		StringBuffer sql = new StringBuffer("select fnd_web_sec.validate_login(?,?) as authenticate from dual");

		PreparedStatement statement = null;
		ResultSet result = null;
		if(log.isDebugEnabled()){
			log.debug( "query is "+sql.toString() );
		}

		try{	        		
			statement = getStatement( connection, sql.toString() );
			statement.setString(1, username);
			statement.setString(2,passwd);
			result = executeStatement(statement, true);	        		

			if ( result.next() ){
				String version = null;
				version = result.getString("authenticate");
				if(log.isDebugEnabled()) {
					log.debug("authenticate value is "+version);
				}
				if(version.equalsIgnoreCase("Y"))  
				{
					ret = true;
				}
			}     
		}catch(Exception e){
			throw new ConnectorException(e);
		} finally {
			closeResult(result);
			closeStatement(statement);
		}
		return ret;
	}
	
	
	/**
	 * Reports the password as expired by default: only a user row with a non-null password_date
	 * returns false, so a missing user also counts as expired.
	 */
	private boolean checkifPasswdExpire(String username, Connection connection) throws ConnectorException {
		
		boolean ret = true;
		PreparedStatement statement = null;
		ResultSet result = null;
		StringBuffer sql = new StringBuffer("select password_date from fnd_user where user_name=?");
		
		if(log.isDebugEnabled()){
			log.debug("query is "+ sql.toString());
		}
		
		try{
			statement = getStatement(connection, sql.toString());
			statement.setString(1, username);
			result=executeStatement(statement, true);
			if(result.next()){
				String  pwd_date = result.getString("password_date");
				if(log.isDebugEnabled()){
					log.debug("pwd_date is "+  pwd_date);
				}
				if(pwd_date!=null){
					ret = false;
				}
			}
			
			return ret;
		}catch(Exception e){
			throw new ConnectorException(e);
		}
		
	}
	
	/**
	 * Updates an existing user. It confirms the user exists, reads the stored start, end,
	 * description, email and lifespans with getCurrentAccount, overrides them with each non-empty
	 * requested value, and passes the merged map to modifyUser. A missing user throws
	 * ConnectorException.
	 */
	private void adjustUser(String nativeIdentity , Map<String, String> hmap, HashMap<String,HashMap<ProvisioningPlan.AttributeRequest,Object>> rolehMap, Connection connection, boolean isPasswordChangeRequest) throws ConnectorException,SQLException,Exception{
		
		nativeIdentity = nativeIdentity.toUpperCase();
		
		String user_id = checkifEntityExist(ObjectType.ACCOUNT, nativeIdentity, connection);
		
		if(null != user_id) {
			
			HashMap<String, String> data =new HashMap<String, String>();
			
			getCurrentAccount(nativeIdentity, data, connection);
			
			String temp = hmap.get("START_DATE");
			if((null != temp) && temp.length() > 0)
				data.put("START_DATE", temp);
			
			temp = hmap.get("END_DATE");
			if((null != temp) && temp.length() > 0)
				data.put("END_DATE", temp);
			
			temp = hmap.get("DESCRIPTION");
			if((null != temp) && temp.length() > 0)
				data.put("DESCRIPTION", temp);
			
			temp = hmap.get("EMAIL_ADDRESS");
			if((null != temp) && temp.length() > 0)
				data.put("EMAIL_ADDRESS", temp);
			
			temp = hmap.get("FAX");
			if((null != temp) && temp.length() > 0)
				data.put("FAX", temp);
			
			temp = hmap.get("PASSWORD_EXPR");
			if((null != temp) && temp.length() > 0)
				data.put("PASSWORD_EXPR", temp);
			
			temp = hmap.get("PASSWORD_NO_OF_DAYS");
			if((null != temp) && temp.length() > 0)
				data.put("PASSWORD_NO_OF_DAYS", temp);
			
			temp = hmap.get("password");
			if((null != temp) && temp.length() > 0)
				data.put("password", temp);
			
			temp = hmap.get("PASSWORD_PRE_EXPIRY");
			if((null != temp) && temp.length() > 0)
				data.put("PASSWORD_PRE_EXPIRY", temp);
			
			temp = hmap.get("EMPLOYEE_ID");
			if((null != temp) && temp.length() > 0)
				data.put("EMPLOYEE_ID", temp);
			
			modifyUser(nativeIdentity, data, connection, isPasswordChangeRequest);
			
		}else{
			throw new ConnectorException("User "+ nativeIdentity + " does not  exist on Oracle EBS server ");
		}
		
	}
	
	/**
	 * Calls FND_USER_PKG.UpdateUser positionally, in the same slot order as createUser's
	 * CreateUser call. A password change without pre-expiry counts as self-service: loggedInUserId
	 * is looked up for the user being changed, and the session is initialized as that user,
	 * skipping the proxy lookups.
	 */
	private void modifyUser(String nativeIdentity, HashMap<String, String> data, Connection connection, boolean isPasswordChangeRequest) throws ConnectorException{
		String passwd;
		CallableStatement updateUserStatement = null;
		try {
			boolean isSelfPasswordChangeRequest = false;
			String pwd_expire = data.get("PASSWORD_PRE_EXPIRY");
			if ((null == pwd_expire) || (!pwd_expire.equalsIgnoreCase("true"))) {
				if (isPasswordChangeRequest) {
					isSelfPasswordChangeRequest = true;
					if (log.isDebugEnabled()) {
						log.debug("Attribute ATTR_PASSWORD_PRE_EXPIRY is scanned to handle self-service request for changing password.");
					}
					setUserIdForProvisioning(connection, "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?", nativeIdentity);
				}
			}
			// Must run before UpdateUser, so FND_GLOBAL carries the chosen user id.
			initializeSession(connection, isSelfPasswordChangeRequest);
			String end_date = ((data.get("END_DATE") != null) ? data.get("END_DATE") : null);
			String start_date = ((data.get("START_DATE") != null) ? data.get("START_DATE") : null);
			boolean validStartDate = false;
			boolean validEndDate = false;
			if ((null != start_date) && (start_date.length() > 0)) {
				validStartDate = true;
			}
			if ((null != end_date) && (end_date.length() > 0)) {
				validEndDate = true;
			}
			if (((null != start_date) && (start_date.length() > 0)) && ((null != end_date) && (end_date.length() > 0))) {
				checkDate(start_date, end_date);
			}
			StringBuilder updateUserStoredProcedure = new StringBuilder();
			updateUserStoredProcedure.append("BEGIN ");
			updateUserStoredProcedure.append("FND_USER_PKG.UpdateUser(");
			updateUserStoredProcedure.append("?,");
			updateUserStoredProcedure.append("null").append(",");
			passwd = data.get("password");
			if (null != passwd) {
				updateUserStoredProcedure.append("?,");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("0,");
			// A missing start date is replaced by sysdate; adjustUser normally supplies the stored
			// one.
			if (validStartDate) {
				updateUserStoredProcedure.append("?,");
			} else {
				updateUserStoredProcedure.append("sysdate,");
			}
			if (validEndDate) {
				updateUserStoredProcedure.append("?,");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("null,");
			// A missing description is sent as a single space, so its slot always binds.
			String desc = data.get("DESCRIPTION");
			if (null == desc) {
				desc = " ";
			}
			updateUserStoredProcedure.append("?,");
			// A password change sets the password-date slot to sysdate.
			if (isPasswordChangeRequest) {
				updateUserStoredProcedure.append("sysdate,");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("null,");
			// Lifespan handling matches createUser: 'Access' fills the first slot and 'Days' the
			// second.
			String pwdExpr = data.get("PASSWORD_EXPR");
			String pwd_days = data.get("PASSWORD_NO_OF_DAYS");
			int no_of_days = formPasswordExpr(pwd_days);
			if (null != pwdExpr) {
				if (pwdExpr.equalsIgnoreCase("Access")) {
					updateUserStoredProcedure.append("?").append(",");
					updateUserStoredProcedure.append("TO_NUMBER(''),");
				} else if (pwdExpr.equalsIgnoreCase("Days")) {
					updateUserStoredProcedure.append("TO_NUMBER(''),");
					updateUserStoredProcedure.append("?").append(",");
				} else {
					updateUserStoredProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
				}
			} else {
				updateUserStoredProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
			}
			String tempEmployeeID = data.get("EMPLOYEE_ID");
			long employeeID = 0;
			if (null != tempEmployeeID) {
				employeeID = Long.parseLong(tempEmployeeID);
				updateUserStoredProcedure.append("?").append(",");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			String emailid = data.get("EMAIL_ADDRESS");
			if (null != emailid) {
				updateUserStoredProcedure.append("?").append(",");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			String fax = data.get("FAX");
			if (null != fax) {
				updateUserStoredProcedure.append("?").append(",");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("null,");
			updateUserStoredProcedure.append("null");
			updateUserStoredProcedure.append("); ");
			updateUserStoredProcedure.append("END;");
			updateUserStatement = connection.prepareCall(updateUserStoredProcedure.toString());
			int count = 1;
			updateUserStatement.setString(count, nativeIdentity);
			if (null != passwd) {
				count++;
				updateUserStatement.setString(count, passwd);
			}
			if (validStartDate) {
				count++;
				Date st_date = null;
				if ((null != start_date)) {
					st_date = formatToSQLDate(start_date);
					updateUserStatement.setDate(count, st_date);
				}
			}
			if (validEndDate) {
				count++;
				Date ed_date = null;
				if ((null != end_date)) {
					ed_date = formatToSQLDate(end_date);
					updateUserStatement.setDate(count, ed_date);
				}
			}
			if (null != desc) {
				count++;
				updateUserStatement.setString(count, desc);
			}
			if (((null != pwdExpr) && (pwdExpr.equalsIgnoreCase("Access"))) || ((null != pwdExpr) && (pwdExpr.equalsIgnoreCase("Days")))) {
				count++;
				updateUserStatement.setInt(count, no_of_days);
			}
			if (null != tempEmployeeID) {
				count++;
				updateUserStatement.setLong(count, employeeID);
			}
			if (null != emailid) {
				count++;
				updateUserStatement.setString(count, emailid);
			}
			if (null != fax) {
				count++;
				updateUserStatement.setString(count, fax);
			}
			if (null != passwd) {
				String maskedPasswordString = updateUserStoredProcedure.toString().replace(passwd, "********");
				if (log.isDebugEnabled()) {
					log.debug("Masked Attribute is " + maskedPasswordString);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Procedure for updating user is " + updateUserStoredProcedure);
			}
			updateUserStatement.execute();
		} catch (NumberFormatException nfe) {
			if (log.isDebugEnabled()) {
				log.debug("NumberFormatException : " + nfe);
			}
			throw new ConnectorException(" Please provide valid inputs. Exception :" + nfe.getMessage());
		} catch (Exception exception) {
			if (log.isDebugEnabled()) {
				log.debug("Exception is " + exception);
			}
			throw new ConnectorException(exception);
		} finally{
			JdbcUtil.closeStatement(updateUserStatement);
		}
	}
	
	/**
	 * Parses the day or access count; null or non-numeric text gives 0.
	 */
	private int formPasswordExpr(String pwd_days){
		StringBuilder timeStr = new StringBuilder();
		int no_of_days = 0;
		try{
			no_of_days = Integer.parseInt(pwd_days);
		}
		catch(Exception e){
			
		}
		
		return no_of_days;
	}
	
	/**
	 * Reads the user's stored dates as YYYYMMDD, plus description, lifespans and email, into data.
	 * Null columns are stored as null values under their keys.
	 */
	private void getCurrentAccount(String nativeIdentity, HashMap<String, String> data, Connection connection) throws ConnectorException {
		StringBuilder sql = new StringBuilder();
		sql.append("select to_char(start_date, ");
		sql.append("'YYYYMMDD') as START_DATE ,");
		sql.append("to_char(end_date, 'YYYYMMDD') as END_DATE,");
		sql.append("description,");
		sql.append("password_lifespan_accesses, password_lifespan_days,email_address");
		sql.append(" from fnd_user where user_name = ?");
		
		PreparedStatement statement = null;
		ResultSet result = null;
		try{
			if(log.isDebugEnabled()){
				log.debug("query is "+ sql.toString());
			}
			statement = getStatement(connection, sql.toString());
			statement.setString(1, nativeIdentity);
			result = executeStatement(statement, true);
			while(result.next()){
				data.put("START_DATE", result.getString("START_DATE"));
				data.put("END_DATE", result.getString("END_DATE"));
				data.put("DESCRIPTION", result.getString("DESCRIPTION"));
				data.put("PASSWORD_LIFESPAN_ACCESSES", result.getString("PASSWORD_LIFESPAN_ACCESSES"));
				data.put("PASSWORD_LIFESPAN_DAYS", result.getString("PASSWORD_LIFESPAN_DAYS"));
				data.put("EMAIL_ADDRESS", result.getString("EMAIL_ADDRESS"));
			}	
		}catch(Exception e){
			throw new ConnectorException(e);
		}finally{
			closeStatement(statement);
			closeResult(result);
		}
	}

	/**
	 * Runs the grouped entitlement requests in a fixed order: adds, then removes, then sets.
	 * _isRole, set by the caller, decides whether the names are roles or responsibilities.
	 */
	private void handleRoles(String nativeIdentity, HashMap<String,HashMap<ProvisioningPlan.AttributeRequest,Object>>hMap_roles ,Connection connection) throws ConnectorException {
				
		new StringBuilder();
		if((null != hMap_roles) && (!hMap_roles.isEmpty()) ){
			
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddRoleMap = hMap_roles.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempSetRoleMap = hMap_roles.get("Set");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveRoleMap = hMap_roles.get("Remove");
			
			if((null != tempAddRoleMap) && (!tempAddRoleMap.isEmpty()))
				addRemoveRolesToUser(tempAddRoleMap, connection, nativeIdentity, true);
				
			if((null != tempRemoveRoleMap) && (!tempRemoveRoleMap.isEmpty()))
				addRemoveRolesToUser(tempRemoveRoleMap, connection, nativeIdentity, false);
				
			if((null != tempSetRoleMap) && (!tempSetRoleMap.isEmpty())) {
				handleSetOperation(tempSetRoleMap, connection, nativeIdentity );
			}									
		}
	}
	
//	AccountRequest Set entitlement
	private void handleSetOperation(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole,Connection connection, String loginName) throws ConnectorException{
		
		// Replaces a user's entitlements of one kind with the requested set. The current
		// assignments are read first; then each current one is revoked and each requested one
		// assigned, so an entitlement present in both is revoked and then assigned again. Dates
		// and justification come from each request's arguments.
		PreparedStatement statement = null;
		ResultSet result = null;		
		List<String> currentRoles = new ArrayList<String> ();
		String startdate;
		String enddate;
		Map<String,Map<String,String>> role_dates = new HashMap<String,Map<String,String>>();
		String justificationValue = null;
		
		try{			
			// The list starts with only the login name. addObjectResponsibilities and
			// addObjectRoles read it as the user to query when no object is given, then clear it
			// and fill it with the assigned names.
			currentRoles.add(loginName);
			
			if(!_isRole) {
				addObjectResponsibilities(connection, null, currentRoles);
			}
			else {
				addObjectRoles(connection, null, currentRoles);
			}
		} catch(Exception e) {
			throw new ConnectorException(e.getMessage());
		}

		List<String> iiqRoles = new ArrayList<String> ();		
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		String roleName;
		Iterator iter = hMaprole.keySet().iterator();
		Attributes attrs = null;
		
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj = hMaprole.get(key);
			if (obj != null ) {
				
				// roleName is set only for a single String value. A List value spreads the same
				// dates to each name in the list.
				roleName = (obj instanceof String) ? (String)obj : null;
				attrs = key.getArguments();
				if(attrs !=null){		       		    
					Map<String,String> dates = new HashMap<String,String>();
					Object start_date  = attrs.get("startDate");
					if(start_date != null){
						startdate = getFormattedDate(start_date);
						dates.put("START_DATE", startdate);
					}
				    Object end_date  = attrs.get("endDate");
					if(end_date != null){
						enddate = getFormattedDate(end_date);
						dates.put("END_DATE", enddate);
					}
					if (obj instanceof List) {
						for (Object listVal : (List)obj) {
							role_dates.put((String)listVal, dates);
						}
					} else {
						role_dates.put(roleName, dates);
					}
					
					Object justification = attrs.get("justification");
					if( (null != justification) && (justification instanceof String)) 
						justificationValue = (String)justification;
				}
				
			}
			// A single name is added to the requested list, while a List value replaces the list
			// built so far.
			if (obj instanceof String ) {	
				String roles = (String)obj;
				iiqRoles.add(roles);
			}
			else if(obj instanceof List) {
				List<String> l = (List)obj;
				iiqRoles = l;
			}
		}if(!iiqRoles.isEmpty()){
			List<String> toAdd = new ArrayList<String>();
			toAdd.addAll(iiqRoles);
			List<String> toRemove = new ArrayList<String>();
			toRemove.addAll(currentRoles);
							
			try{
				if(log.isDebugEnabled()){					
					log.debug("toAdd list is " + toAdd.toString() );
					log.debug("iiqRoles list is " + iiqRoles.toString() );
					log.debug("currentRoles list is " + currentRoles.toString());
					log.debug("toRemove list is " + toRemove.toString() );
				}
				
				boolean addEntitlement = false;
				
				Map<String,String> r_dates = null;
				// r_dates is null for current names that the request does not list.
				if(!toRemove.isEmpty()){
					for(String remVal : toRemove){
						r_dates = role_dates.get(remVal);
						addRemoveEntitlement(remVal, loginName, connection, addEntitlement, null, null, r_dates,justificationValue);
					}
				}
				
				if(!toAdd.isEmpty()){
					addEntitlement=true;
					for(String addVal : toAdd){
						r_dates =role_dates.get(addVal);
						addRemoveEntitlement(addVal, loginName, connection, addEntitlement, null, null, r_dates,justificationValue);
					}
				}		
			} catch(ConnectorException e){
				// Only ConnectorException is caught here. The failure is recorded on key, which is
				// the last request read in the loop.
				ProvisioningResult presult = new ProvisioningResult();
				presult.setStatus("failed");
				presult.addError(e.getMessage());
				key.setResult(presult);
			} 
		} 			
	}
	
	/**
	 * Assigns or revokes one role or responsibility for a user. checkifEntityExist, with _isRole
	 * choosing the query, returns the role's NAME or the responsibility's
	 * 'shortName<separator>key', such as 'APP~RESP_KEY', which is split into the arguments
	 * FND_USER_PKG needs. With no request object, errors are thrown; with one, they are recorded
	 * as a failed result on that request and processing continues.
	 */
	private void addRemoveEntitlement(String respName, String loginName, Connection connection, boolean isAdd, ProvisioningPlan.AttributeRequest req, ProvisioningResult presult,Map<String,String> dates,String justification) throws ConnectorException {
		
		String entityData = checkifEntityExist(ObjectType.RESPONSIBILITY, respName, connection); 
		StringBuilder error = new StringBuilder();
		if(Util.isNotNullOrEmpty(entityData)){
			int index = entityData.indexOf(_responsibilityApplicationSeparator);
			// A responsibility result without the separator does nothing.
			if(-1 != index || _isRole){
				String short_name = !_isRole?entityData.substring(0,index):null;
			  	String resp_key = !_isRole?entityData.substring(index + 1,entityData.length()):null;								
			    try{
			    	if(!_isRole && log.isDebugEnabled()){
			    		log.debug("short_name " + short_name + " resp_key "+resp_key);
			    	}
			    	if(isAdd){
			    		if(_isRole) {
			    			userToRoleAssignment(loginName, entityData, connection,dates, isAdd,justification);
			    		}
			    		else {
			    			assignUserToResp(loginName, short_name, resp_key, connection,dates,justification);
			    		}
			    	}
			    	else{
			    		try {
			    			if(_isRole) {			    				
			    				handleRoleRevokeOperation(connection, loginName, entityData, dates, isAdd, justification);
			    			}
			    			else {
			    				handleResponsibilityRevokeOperation(connection, loginName, respName, short_name, resp_key, justification);
			    			}
			    		} catch (ConnectorException e) {
			    			throw e;
			    		}
			    	}			
				}catch(ConnectorException e){					
					if(null == req){
						throw new ConnectorException(e.getMessage());
					}else{
						error.append(e.getMessage());
						presult.setStatus("failed");
						presult.addError(error.toString());
						req.setResult(presult);
					}
				}
			}										 
		}else{
			if(null == req){
				throw new ConnectorException("Could not find responsibility "+ respName +" on the server.");
			}else{
				error.append("Could not find responsibility ").append(respName).append(" on the server.");
				presult.setStatus("failed");
				presult.addError(error.toString());
				req.setResult(presult);
			}
		}
	}
	
	/**
	 * Returns the user's direct assignment of one responsibility, with ASSIGNMENT_STATUS '1' when
	 * it has not started yet. The parameters are the responsibility id, the application id in
	 * combined mode, and then the user name.
	 */
	private String getQueryForDirectResponsibilityAssignmentOfUser() {
		StringBuilder respQuery = new StringBuilder();
		respQuery.append(" select START_DATE, USER_ID, RESPONSIBILITY_APPLICATION_ID, RESPONSIBILITY_ID, SECURITY_GROUP_ID, DESCRIPTION, END_DATE, ");
		respQuery.append(" case when START_DATE > sysdate then '1' else '0' end as ASSIGNMENT_STATUS ");
		respQuery.append(" from FND_USER_RESP_GROUPS_DIRECT where ");
		respQuery.append(" RESPONSIBILITY_ID = ? ");
		if(_useResponsibilityWithApplication) {
			respQuery.append(" and RESPONSIBILITY_APPLICATION_ID = ? ");
		}
		respQuery.append(" and USER_ID = (select USER_ID from FND_USER where USER_NAME = ?) ");
		return respQuery.toString();
	}
	
	/**
	 * Returns the user's assignment of one role, with its start date as yyyy/MM/dd.
	 * TYPE_OF_ASSIGNMENT equals ASSIGNMENT_TYPE in both CASE branches, and ASSIGNMENT_STATUS is
	 * '1' for an assignment that has not started yet.
	 */
	private String getQueryForDirectRoleAssignmentOfUser() {
		StringBuilder roleQuery = new StringBuilder();
		roleQuery.append(" select to_char(START_DATE, 'yyyy/MM/dd') as START_DATE, ASSIGNMENT_REASON, ");
		roleQuery.append(" case when START_DATE > sysdate then '1' else '0' end as ASSIGNMENT_STATUS, "); 
		roleQuery.append(" case when ASSIGNMENT_TYPE in ('D','B','X') then ASSIGNMENT_TYPE else ASSIGNMENT_TYPE end as TYPE_OF_ASSIGNMENT ");
		roleQuery.append(" from WF_LOCAL_USER_ROLES ");
		roleQuery.append(" where ROLE_NAME = ? and USER_NAME = ? ");
		return roleQuery.toString();
	}
	// AccountRequest Revoke Responsibilities for User
	private void handleResponsibilityRevokeOperation(Connection connection, String loginName, String responsibilityID, String appShortName, String resp_key, String justification) throws ConnectorException {
		
		// Revokes a direct responsibility assignment. Only rows in FND_USER_RESP_GROUPS_DIRECT
		// count; no row means an error saying the responsibility is indirect. A future assignment
		// is closed by Update_Assignment with its end equal to its start, keeping its description
		// unless a justification replaces it. A current assignment is removed with DelResp.
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {			
			String respQuery = getQueryForDirectResponsibilityAssignmentOfUser();			
			statement = getStatement(connection, respQuery);
			// setResponsibilityParameters fills position 1, or positions 1 and 2, and the user
			// name goes at the next position, 2 or 3.
			int count = setResponsibilityParameters(responsibilityID, statement);
			count++;
			statement.setString(count, loginName);
			
			resultSet = executeStatement(statement,true);
			if(resultSet.next()) {
				if(null == justification) {
					justification = resultSet.getString("DESCRIPTION");
				}
				String assignmentStatus = resultSet.getString("ASSIGNMENT_STATUS");
				if(assignmentStatus.equalsIgnoreCase("1")) {					
					Date startDate = resultSet.getDate("START_DATE");
					// The start date is passed as both start and end, so the assignment closes
					// before it begins.
					updateResponsibilityAssignmentDetailsOfUser(resultSet.getString("USER_ID"), resultSet.getString("RESPONSIBILITY_ID"), resultSet.getString("RESPONSIBILITY_APPLICATION_ID"), resultSet.getString("SECURITY_GROUP_ID"), startDate, startDate, justification, connection);
				}
				else {
					deleteUserFromResp(loginName, appShortName, resp_key, connection);
				}			
			}			
			else {
				throw new ConnectorException("Responsibility with ID: " + responsibilityID + " is indirectly assigned to the user: " + loginName + ", hence cannot be revoked.");
			}					
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(resultSet);
		}	
	}

	/****************************************************************************
	 * Method to revoke role assignment. Only direct assignments (types D, B
	 * and X) can be revoked.
	 ***************************************************************************/
	private void handleRoleRevokeOperation(Connection connection, String loginName, String roleName, Map<String, String> dates, boolean isAdd, String justification) throws ConnectorException {
		// Looks the assignment up; with no row, nothing happens. Direct types D, B and X are
		// revoked by propagating the role with its own start date and, for a future assignment, an
		// end equal to that start. A current assignment gets the request's end date, or SYSDATE
		// from userToRoleAssignment. Any other type throws.
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String assignmentType = null;
		String assignmentStatus = null;
		try {
			String roleQuery = getQueryForDirectRoleAssignmentOfUser();
			statement = getStatement(connection, roleQuery);
			statement.setString(1, roleName);
			statement.setString(2, loginName);
			resultSet = executeStatement(statement, true);
			if (resultSet.next()) {
				assignmentStatus = resultSet.getString("ASSIGNMENT_STATUS");
				assignmentType = resultSet.getString("TYPE_OF_ASSIGNMENT");
				if (null == justification)
					justification = resultSet.getString("ASSIGNMENT_REASON");
				if (null != assignmentType && (assignmentType.equalsIgnoreCase("D") || assignmentType.equalsIgnoreCase("B") || assignmentType.equalsIgnoreCase("X"))) {
					String formattedStartDate = null;
					if (null == dates) {
						dates = new HashMap<String, String>();
					}
					// START_DATE comes back as yyyy/MM/dd and is converted to the yyyyMMdd form
					// that userToRoleAssignment binds.
					formattedStartDate = getFormattedDate(resultSet.getString("START_DATE"));
					dates.put("START_DATE", formattedStartDate);
					if (assignmentStatus.equalsIgnoreCase("1"))
						dates.put("END_DATE", formattedStartDate);
					userToRoleAssignment(loginName, roleName, connection, dates, isAdd, justification);
				} else {
					throw new ConnectorException("Role: " + roleName + " is indirectly assigned to the user: " + loginName + ", hence cannot" + " be revoked.");
				}

			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(resultSet);
		}

	}

	/**
	 * Calls Update_Assignment with named arguments, so optional ones can be left out entirely. A
	 * null description is passed explicitly as null.
	 */
	private void updateResponsibilityAssignmentDetailsOfUser(String userID, String responsibilityID, String respApplicationID, String securityGroupID, Date startDate, Date endDate, String description, Connection connection) throws ConnectorException {
		CallableStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("BEGIN FND_USER_RESP_GROUPS_API.Update_Assignment(" + "user_id=> ? " + ",responsibility_id=> ? " + ",responsibility_application_id=> ? ");
			if (null != securityGroupID) {
				sb.append(" ,security_group_id=> ? ");
			}
			if (null != startDate) {
				sb.append(" ,start_date=> ? ");
			}
			if (null != endDate) {
				sb.append(" ,end_date=> ? ");
			}
			if (null != description) {
				sb.append(" ,description=> ? ");
			} else {
				sb.append(" ,description=> null ");
			}
			sb.append(" ); END;");
			if (log.isDebugEnabled()) {
				log.debug("updateResponsibilityAssignmentDetailsOfUser " + sb.toString());
			}
			statement = connection.prepareCall(sb.toString());
			// userID takes position 1, and each later non-null value advances count to match the
			// named arguments added above.
			int count = 1;
			if (null != userID) {
				statement.setString(count, userID);
			}
			if (null != responsibilityID) {
				count++;
				statement.setString(count, responsibilityID);
			}
			if (null != respApplicationID) {
				count++;
				statement.setString(count, respApplicationID);
			}
			if (null != securityGroupID) {
				count++;
				statement.setString(count, securityGroupID);
			}
			if (null != startDate) {
				count++;
				statement.setDate(count, startDate);

			}
			if (null != endDate) {
				count++;
				statement.setDate(count, endDate);
			}
			if (null != description) {
				count++;
				statement.setString(count, description);
			}
			statement.execute();
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Checks whether an account, responsibility or role is active. Accounts and responsibilities
	 * compare their YYYYMMDD dates with _iSysDate: inactive when today is on or after the end, or
	 * before the start. Roles are inactive when STATUS is INACTIVE. An account that has not
	 * started throws when skipFutureAssignedGroups is on and responsibilities are being changed;
	 * with that setting off, its dates go into _futureUserDetails.
	 */
	private boolean isActiveEntity(ObjectType type, Connection connection, String respName) throws ConnectorException {
		String data           = null;
		boolean isActive      = true;
		int count             = 1;
		PreparedStatement statement = null;
		ResultSet result            = null;
		String queryToExecute       = null;

		// Reset on each call, so dates from a previous user cannot carry over to this one.
		_futureUserDetails = new HashMap<String, String>();
		getSystemDate(connection);
		queryToExecute = formQueryToFetchValidAndActiveEntity(type).toString();
		if (log.isDebugEnabled()) {
			log.debug("check isActiveEntity" + queryToExecute);
		}

		try {
			statement = getStatement(connection, queryToExecute);

			// Account names are bound upper-cased, role names as given, and responsibility
			// identities through setResponsibilityParameters.
			if (Util.isNotNullOrEmpty(respName) && type == ObjectType.ACCOUNT) {
				respName = respName.toUpperCase();
				statement.setString(count, respName);
			} else if (_isRole) {
				statement.setString(count, respName);
			} else {
				setResponsibilityParameters(respName, statement);
			}

			result = executeStatement(statement, true);

			while (result.next()) {
				if ((Util.isNotNullOrEmpty(respName) && type == ObjectType.ACCOUNT) || !_isRole) {

					String startDate = result.getString("START_DATE_TEMP");
					String endDate = result.getString("END_DATE_TEMP");
					int date_start = 0;
					int date_end = 0;
					if (null != startDate) {
						date_start = Integer.parseInt(startDate);
					}
					if (null != endDate) {
						date_end = Integer.parseInt(endDate);

					}
					if (_iSysDate >= date_end && date_end != 0) {
						isActive = false;
					} else if (_iSysDate < date_start) {
						isActive = false;
						if (type == ObjectType.ACCOUNT) {
							if (_skipFutureAssignedGroups) {
								if (!_isRole) {
									throw new ConnectorException("Unable to provision the entitlements, as \"skipFutureAssignedGroups\" config attribute is set to true.");
								}
							} else {
								_futureUserDetails.put("START_DATE", result.getString("START_DATE_TEMP"));
								_futureUserDetails.put("END_DATE", result.getString("END_DATE_TEMP"));
							}
						}
					}
				} else if (_isRole) {
					data = result.getString("STATUS");
					if (Util.isNotNullOrEmpty(data) && data.equalsIgnoreCase("INACTIVE")) {

						isActive = false;
					}
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
		}

		return isActive;
	}


	/****************************************************************************
	 * Method to do add/remove of roles to user.
	 *
	 ***************************************************************************/

	private void addRemoveRolesToUser(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole, Connection connection, String loginName, boolean oper) throws ConnectorException {
		// Adds or removes the requested roles or responsibilities for one user. The user must
		// exist; an inactive user is refused for roles but still allowed responsibility changes.
		// Each request's dates and justification come from its arguments, falling back to the
		// account's future dates. String and List values each get one result object per request.
		Iterator iter = hMaprole.keySet().iterator();
		ProvisioningPlan.AttributeRequest key = null;
		ProvisioningResult presult = null;
		Object obj = null;
		List roleList = null;
		Iterator listIter = null;
		String roleName = null;
		Attributes attrs = null;
		String startDate = null;
		String endDate = null;
		Map<String, String> dates = new HashMap<String, String>();
		StringBuilder returnStatus = new StringBuilder();
		String justificationValue = null;
		String entityData = checkifEntityExist(ObjectType.ACCOUNT, loginName, connection);
		if (null != entityData) {
			boolean isActive = isActiveEntity(ObjectType.ACCOUNT, connection, loginName);
			if (isActive || !_isRole) {
				while (iter.hasNext()) {
					key = (ProvisioningPlan.AttributeRequest) iter.next();
					obj = hMaprole.get(key);
					attrs = key.getArguments();
					// The justification is reset for each request, and dates is cleared after
					// each, so neither carries over to the next request.
					justificationValue = null;
					if (attrs != null) {
						Object start_date = attrs.get("startDate");
						if (null != start_date) {
							startDate = getFormattedDate(start_date);

							dates.put("START_DATE", startDate);
						}
						Object end_date = attrs.get("endDate");
						if (null != end_date) {
							endDate = getFormattedDate(end_date);

							dates.put("END_DATE", endDate);
						}
						Object justification = attrs.get("justification");
						if (null != justification && justification instanceof String) {
							justificationValue = (String) justification;
						}
					}

					// fall back to the account's future start/end dates when the request gives none
					if (Util.isEmpty(dates) && !Util.isEmpty(_futureUserDetails)) {
						dates.put("START_DATE", Util.getString(_futureUserDetails, "START_DATE"));
						dates.put("END_DATE", Util.getString(_futureUserDetails, "END_DATE"));
					}


					if (obj instanceof String) {
						presult = new ProvisioningResult();
						roleName = (String) obj;
						addRemoveEntitlement(roleName, loginName, connection, oper, key, presult, dates, justificationValue);
					} else if (obj instanceof List && obj != null) {
						roleList = (List) obj;
						listIter = roleList.iterator();
						presult = new ProvisioningResult();

						if (log.isDebugEnabled()) {
							log.debug(" list is " + roleList + "  size is  " + roleList.size());
						}
						while (listIter.hasNext()) {
							roleName = (String) listIter.next();
							addRemoveEntitlement(roleName, loginName, connection, oper, key, presult, dates, justificationValue);
						}

					}
					dates.clear();
				}

			} else {

				throw new ConnectorException("User " + loginName + "  is inactive, cannot assign entitlement.");
			}
		} else {
			throw new ConnectorException("User " + loginName + "  not found on Oracle EBS Server.");
		}

	}

	/****************************************************************************
	 * User to role assignment
	 *
	 ***************************************************************************/

	private void userToRoleAssignment(String loginName, String role_key, Connection connection, Map<String, String> dates, boolean isAdd, String justification) throws ConnectorException {
		// Calls wf_local_synch.PropagateUserRole with named arguments, both to grant and to
		// revoke. A missing start becomes SYSDATE. A missing expiration becomes null when adding
		// and SYSDATE when revoking, so a revoke without dates expires the assignment today. Given
		// dates are checked so that the end is not before the start.
		CallableStatement addRoleToUserStatement = null;
		try {
			String start_date = null;
			String end_date = null;
			boolean isNullStartDate = true;
			boolean isNullEndDate = true;
			if (dates != null) {
				start_date = dates.get("START_DATE");
				end_date = dates.get("END_DATE");
				isNullStartDate = Util.isNothing(start_date);
				isNullEndDate = Util.isNothing(end_date);
				if (!isNullStartDate && !isNullEndDate) {
					checkDate(start_date, end_date);

				}
			}
			StringBuilder addRoleToUserQuery = new StringBuilder();
			addRoleToUserQuery.append("Begin wf_local_synch.PropagateUserRole(" + " p_user_name=>");

			addRoleToUserQuery.append(" ? ");

			addRoleToUserQuery.append(", p_role_name=> ");
			addRoleToUserQuery.append(" ? ");

			addRoleToUserQuery.append(" ,p_start_date=> ");
			if (!isNullStartDate) {
				addRoleToUserQuery.append("? ,");
			} else {
				addRoleToUserQuery.append("SYSDATE,");
			}
			addRoleToUserQuery.append(" p_expiration_date=>");
			if (!isNullEndDate) {
				addRoleToUserQuery.append("?");
			} else if (isAdd) {
				addRoleToUserQuery.append("null");
			} else {
				addRoleToUserQuery.append("SYSDATE");
			}
			if (null != justification) {
				addRoleToUserQuery.append(" ,p_assignmentReason=>?");
			}
			addRoleToUserQuery.append("); END;");
			if (log.isDebugEnabled()) {
				log.debug("assignUserToRole " + addRoleToUserQuery.toString());
			}
			addRoleToUserStatement = connection.prepareCall(addRoleToUserQuery.toString());
			int count = 1;
			// The user name is bound upper-cased at position 1 and the role name at position 2;
			// later binds follow the optional slots in order.
			if (!Util.isNothing(loginName.toUpperCase())) {
				addRoleToUserStatement.setString(count, loginName.toUpperCase());
			}
			if (!Util.isNothing(role_key)) {
				count++;
				addRoleToUserStatement.setString(count, role_key);
			}

			if (!isNullStartDate) {
				count++;
				Date st_date = null;
				st_date = formatToSQLDate(start_date);
				addRoleToUserStatement.setDate(count, st_date);
			}
			if (!isNullEndDate) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(end_date);
				addRoleToUserStatement.setDate(count, ed_date);
			}
			if (null != justification) {
				count++;
				addRoleToUserStatement.setString(count, justification);
			}
			addRoleToUserStatement.execute();
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception is " + e.getMessage());
			throw new ConnectorException(e);
		} finally {
			closeStatement(addRoleToUserStatement);
		}
	}

	/**
	 * Calls FND_USER_PKG.AddResp with the user, application short name, responsibility key,
	 * security group 'STANDARD', the justification as description, start or sysdate, and end or
	 * null.
	 */
	private void assignUserToResp(String loginName, String short_name, String resp_key, Connection conn, Map<String, String> dates, String justification) throws ConnectorException {
		try {

			String start_date = null;
			String end_date = null;
			boolean isNullStartDate = true;
			boolean isNullEndDate = true;
			if (dates != null) {
				start_date = dates.get("START_DATE");
				end_date = dates.get("END_DATE");
				isNullStartDate = Util.isNothing(start_date);
				isNullEndDate = Util.isNothing(end_date);
				if (!isNullStartDate && !isNullEndDate)
					checkDate(start_date, end_date);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("BEGIN FND_USER_PKG.AddResp(?,?,?,'STANDARD',");
			if (null != justification) {
				sb.append("?,");
			} else {
				sb.append("null,");
			}
			if (!isNullStartDate) {
				sb.append("?,");
			} else {
				sb.append("sysdate,");
			}
			if (!isNullEndDate) {
				sb.append("?");
			} else {
				sb.append("null");
			}
			sb.append("); END;");
			if (log.isDebugEnabled()) {
				log.debug("assignUserToResp " + sb.toString());
			}
			CallableStatement statement = null;
			statement = conn.prepareCall(sb.toString());
			int count = 1;
			if (null != loginName.toUpperCase()) {
				statement.setString(count, loginName.toUpperCase());
			}
			if (null != short_name) {
				count++;
				statement.setString(count, short_name);
			}
			if (null != resp_key) {
				count++;
				statement.setString(count, resp_key);
			}
			if (null != justification) {
				count++;
				statement.setString(count, justification);
			}
			if (!isNullStartDate) {
				count++;
				Date st_date = null;

				st_date = formatToSQLDate(start_date);

				statement.setDate(count, st_date);
			}
			if (!isNullEndDate) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(end_date);
				statement.setDate(count, ed_date);
			}
			statement.execute();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Calls FND_USER_PKG.DelResp for the user, application short name and key, in the 'STANDARD'
	 * security group.
	 */
	private void deleteUserFromResp(String loginName, String short_name, String resp_key, Connection conn) throws ConnectorException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("BEGIN FND_USER_PKG.DelResp(?,?,?,'STANDARD'); END;");
			if (log.isDebugEnabled()) {
				log.debug("deleteUserFromResp " + sb.toString());
			}
			CallableStatement statement = null;
			statement = conn.prepareCall(sb.toString());
			int count = 1;
			if (null != loginName.toUpperCase()) {
				statement.setString(count, loginName.toUpperCase());
			}
			if (null != short_name) {
				count++;
				statement.setString(count, short_name);
			}
			if (null != resp_key) {
				count++;
				statement.setString(count, resp_key);
			}
			statement.execute();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Runs one lookup chosen by type and returns the first column of the first row, or null when
	 * there is no row. entityName fills parameter 1, parsed as a number when isResp is true, and
	 * applName fills parameter 2. ORA_APPL_RESP_ID returns 'respId<separator>appId'. The
	 * request-group kinds use LIKE, so '%' or '_' in a name act as wildcards.
	 */
	private String checkOraApplType(OraApplType type, String entityName, Connection connection, String applName, boolean isResp) throws ConnectorException {
		String data = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		StringBuilder sb = new StringBuilder();

		if (type == OraApplType.ORA_APPL_NAME) {
			sb.append("select application_id from fnd_application_vl where application_name=?");
		} else if (type == OraApplType.ORA_APPL_DG) {
			sb.append("select data_group_id   from fnd_data_groups  where data_group_name = ?");
		} else if (type == OraApplType.ORA_APPL_RESP_ID) {
			sb.append("select responsibility_id,application_id from fnd_responsibility_vl where responsibility_id =?");
		} else if (type == OraApplType.ORA_APPL_DGAPPL) {
			sb.append("select dgu.application_id  from fnd_application_tl a, fnd_data_group_units dgu ");
			sb.append(" where data_group_id =? and a.application_id" + " = dgu.application_id " + "   and a.application_name =?");
		} else if (type == OraApplType.ORA_APPL_MENU_ID) {
			sb.append("select menu_id   from fnd_menus   where menu_name =?");
		} else if (type == OraApplType.ORA_APPL_RGAPPL) {
			sb.append(" select application_id from fnd_application_tl where application_name like ?");
		} else if (type == OraApplType.ORA_APPL_RG) {
			sb.append(" select distinct u.request_group_id from fnd_request_groups r, fnd_request_group_units u ");
			sb.append(" where r.request_group_name like ? and r.request_group_id = u.request_group_id " + " and u.application_id = ?");
		} else if (type == OraApplType.ORA_APPL_RG_NAME) {
			sb.append("select rg.request_group_name from fnd_request_groups rg,fnd_responsibility_vl r, fnd_application_vl a ");
			sb.append(" where rg.request_group_id = r.request_group_id " + "and a.application_id = r.application_id");
			sb.append(" and r.responsibility_id like ?");
		} else if (type == OraApplType.ORA_APPL_RGAPPL_NAME) {
			sb.append("select ra.application_name from fnd_application_vl ra, fnd_responsibility_vl r, fnd_application_tl a ");
			sb.append(" where ra.application_id = r.group_application_id ");
			sb.append(" and a.application_id = r.application_id ");
			sb.append(" and r.responsibility_id like ?");
		} else if (type == OraApplType.ORA_APPL_DGAPPL_NAME) {
			sb.append("select ra.application_name from fnd_application_vl ra, fnd_responsibility_vl r, fnd_application_tl a");
			sb.append(" where ra.application_id = r.data_group_application_id ");
			sb.append(" and a.application_id = r.application_id" + " and r.responsibility_id like ?");
		}
		try {
			if (log.isDebugEnabled()) {
				log.debug("query is " + sb.toString());
			}
			statement = getStatement(connection, sb.toString());

			int count = 1;
			if (null != entityName) {
				if (isResp) {
					statement.setLong(1, Integer.parseInt(entityName));
				} else
					statement.setString(1, entityName);
			}
			if (null != applName) {
				count++;
				statement.setString(count, applName);
			}
			result = executeStatement(statement, true);
			if (result.next()) {
				if (type == OraApplType.ORA_APPL_RESP_ID) {
					log.debug(" 1");
					data = result.getString(1) + _responsibilityApplicationSeparator + result.getString(2);
				} else {
					data = result.getString(1);
				}
				if (log.isDebugEnabled()) {
					log.debug("data is  " + data);
				}
			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
		}
		return data;
	}

	/*************************************************************************
	 * Returns the identifier of the given entity if it exists, otherwise null.
	 ************************************************************************/
	private String checkifEntityExist(ObjectType type, String entityName, Connection connection) throws ConnectorException {
		String data = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		int count = 1;
		String queryToExecute = null;

		// The query depends on the type and, for non-accounts, on _isRole.
		queryToExecute = formQueryToFetchValidAndActiveEntity(type).toString();
		if (log.isDebugEnabled()) {
			log.debug("checkifEntityExist " + queryToExecute);
		}

		try {
			statement = getStatement(connection, queryToExecute);

			// A blank name skips the query and returns null.
			if (!Util.isNothing(entityName)) {
				if (type == ObjectType.ACCOUNT) {
					entityName = entityName.toUpperCase();
					statement.setString(count, entityName);
				} else if (_isRole)
					statement.setString(count, entityName);
				else {
					setResponsibilityParameters(entityName, statement);
				}
				result = executeStatement(statement, true);
				// With several rows the last one wins.
				while (result.next()) {
					if (type == ObjectType.ACCOUNT) {
						data = result.getString("USER_ID");
					} else if (_isRole) {

						data = result.getString("NAME");
					} else {

						data = result.getString("APPLICATION_SHORT_NAME") + _responsibilityApplicationSeparator + result.getString("RESPONSIBILITY_KEY");

					}
				}
			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
		}

		return data;
	}

	/**
	 * Builds a ResourceObject from the current row. buildMap turns the row into a map,
	 * handleEnableStatus sets the status, and defaultTransformObject makes the object. Accounts
	 * then get password expiry, customer name, responsibilities and roles. Responsibilities get
	 * Date values, a readable VERSION and, in combined mode, a composite identity and display
	 * name. Roles get their subordinates.
	 */
	private ResourceObject buildObject(Connection connection, Schema schema, final ResultSet result,
			final Map<String, Object> options, boolean isSingle) throws SQLException, ConnectorException, GeneralException {

		ResourceObject object = null;

		final Map<String, Object> map = buildMap(result, schema, _ruleState, connection);
		if (null != map) {
			if (log.isInfoEnabled()) {
				log.info("Fetching the details for user " + map.get("USER_NAME"));
			}

			/**
			 * If the object type is account and the effective dating enabled
			 * and the processing of the 'Future Dated Records' is disabled,
			 * collect the processed records.
			 */
			if (_currObjType == ObjectType.ACCOUNT && _useEffectiveDate && !_processFutureDatedRecords) {
				// Names are recorded only during the current-record pass, so the future-dated pass
				// can skip them.
				_processedRecords.add((String) map.get("USER_NAME"));
			}

			if (log.isDebugEnabled()) {
				log.debug("Map is  " + map);
			}
			handleEnableStatus(map);
			object = JDBCConnector.defaultTransformObject(schema, map, false);

			if (null != object && _currObjType == ObjectType.ACCOUNT) {
				handlePasswordData(object, map);
				// The customer name is fetched only when the row has CUSTOMER_ID, the schema
				// defines CUSTOMER_NAME, and no earlier lookup has failed.
				if (null != object.get("CUSTOMER_ID") && _custName != null && _isCustomerDetailReqd) {

					addAttributes(connection, object, "CUSTOMER_NAME");
				}

				if (_respDef != null || _rolesDef != null) {
					// For a multi-object fetch with caching enabled, take the
					// assignments from the caches instead of querying per user.
					if (!isSingle && !_disableCaching) {
						// Cache entries are removed as they are used. A user with no entry gets no
						// RESPONSIBILITIES or ROLES attribute.
						String username = (String) map.get("USER_NAME");

						if (_connCacheMap != null && _respDef != null) {
							List<String> repsList = _connCacheMap.remove(username);
							if (null != repsList && !repsList.isEmpty()) {
								if (log.isDebugEnabled()) {
									log.debug("Responsibilities assigned to a user "
											+ "are populated using cache. User: " + map.get("USER_NAME"));
								}
								object.put("RESPONSIBILITIES", repsList);
							}
						}

						if (_rolesCacheMap != null && _rolesDef != null) {
							List<String> rolesList = _rolesCacheMap.remove(username);
							if (null != rolesList && !rolesList.isEmpty()) {
								if (log.isDebugEnabled()) {
									log.debug("Roles assigned to a user "
											+ "are populated using cache. User: " + map.get("USER_NAME"));
								}
								object.put("ROLES", rolesList);
							}
						}

					} else {
						// Single fetches re-read disableIndirectAssignment, because getObject does
						// not pass through iterateObjects, where it is normally read.
						Boolean disableIndirect = getBooleanAttribute("disableIndirectAssignment");
						if (null != disableIndirect && disableIndirect) {
							_disableIndirectConnection = true;
							if (log.isDebugEnabled()) {
								log.debug("_disableIndirectConnection is true ");
							}
						}
						addObjectResponsibilities(connection, object, null);
						addObjectRoles(connection, object, null);
					}
				}
			} else if (_currObjType != ObjectType.ROLE) {
				// start_date and end_date need to be converted from 'string' to
				// 'java.util.date'.
				Object start_date = map.get("START_DATE");
				// START_DATE and END_DATE arrive from the responsibility query as yyyy/MM/dd text
				// and are replaced with Date values.
				Object end_date = map.get("END_DATE");
				convertStringToDate(start_date, object, "START_DATE");
				convertStringToDate(end_date, object, "END_DATE");
				String version = (String) map.get("VERSION");

				// Only rows with a VERSION get the readable name and the recomposed identity and
				// display name.
				if (null != version) {
					// Map the version codes to readable names.
					if (version.equals("4")) {
						version = "Oracle Application";
					} else if (version.equals("W")) {
						version = "Self_Service Web Application";
					} else if (version.equals("M")) {
						version = "Oracle Mobile Application";
					}

					object.put("VERSION", version);
					// RESPONSIBILITY_ID becomes '101~7' in combined mode or stays '101' otherwise,
					// and the object's identity follows it.
					object.put("RESPONSIBILITY_ID", formNativeIdentityForResponsibility(map));
					object.setIdentity(Util.otos(object.getAttribute("RESPONSIBILITY_ID")));
					object.put("RESPONSIBILITY_NAME", formDisplayNameForResponsibility(map));
					object.setDisplayName(Util.otos(object.getAttribute("RESPONSIBILITY_NAME")));
				}
			} else {
				getInheritedRoles(connection, object);
			}
		}

		return object;

	}

	/**
	 * Parses the given date string with the display date format and stores it
	 * on the resource object as START_DATE or END_DATE.
	 * 
	 * @param date
	 * @param resourceObj
	 * @param dateKey
	 * @throws ConnectorException
	 */

	private void convertStringToDate(Object date, ResourceObject resourceObj, String dateKey)
			throws ConnectorException {

		// Parses yyyy/MM/dd text into a Date stored under START_DATE or, for any other key,
		// END_DATE. Null leaves the object unchanged, and a parse failure throws
		// ConnectorException.
		String tempDate = null;

		try {
			if (null != date) {
				tempDate = (String) date;
				java.util.Date finalDate = _displayDateformatter.parse(tempDate);
				if ("START_DATE".equals(dateKey)) {
					resourceObj.put("START_DATE", finalDate);
				} else {
					resourceObj.put("END_DATE", finalDate);
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Date which is to be formatted : " + tempDate + " caught exception", e);
			}
			throw new ConnectorException(e.getMessage());
		}

	}

	/**
	 * Retrieve and add all the roles contained under a particular role
	 * 
	 * @param connection
	 * @param parentRoleObject
	 * @throws SQLException
	 */
	private void getInheritedRoles(Connection connection, ResourceObject parentRoleObject) throws SQLException {

		// Lists the roles and responsibilities a role inherits. Rows whose SUB_NAME is this role
		// give SUPER_NAME values. Those starting with 'UMX|' are kept as roles; the others are
		// resolved to responsibility ids through WF_LOCAL_ROLES. Both lists are put on the object,
		// possibly empty. Errors are only logged.
		PreparedStatement getInheritedRolesStatement = null;
		ResultSet getInheritedRolesResult = null;

		List<String> subordinateRoles = null;
		List<String> subordinateResponsibilities = null;

		StringBuilder getInheritedRolesQuery = new StringBuilder();
		getInheritedRolesQuery.append("SELECT WF_ROLE_HIERARCHIES.SUPER_NAME FROM WF_ROLE_HIERARCHIES ")
				.append("WHERE WF_ROLE_HIERARCHIES.SUB_NAME = ? ");

		try {

			if (log.isDebugEnabled()) {
				log.debug("Role Inheritance query: " + getInheritedRolesQuery.toString());
			}

			// Prepare the query
			getInheritedRolesStatement = getStatement(connection, getInheritedRolesQuery.toString());

			if (null != parentRoleObject) {

				getInheritedRolesStatement.setString(1, parentRoleObject.getIdentity());
				// execute the query now
				getInheritedRolesResult = executeStatement(getInheritedRolesStatement, true);
				getInheritedRolesResult = getInheritedRolesStatement.getResultSet();

				String roleName = null;
				String responsibilityID = null;

				// Parse the results
				subordinateRoles = new ArrayList<String>();
				subordinateResponsibilities = new ArrayList<String>();
				while (getInheritedRolesResult.next()) {
					roleName = getInheritedRolesResult.getString("SUPER_NAME");
					if (null != roleName) {
						if (roleName.startsWith("UMX|")) {
							subordinateRoles.add(roleName);
						} else {
							// Resolve the responsibility key to its responsibility id
							responsibilityID = getResponsibilityID(connection, roleName);
							if (null != responsibilityID) {
								subordinateResponsibilities.add(responsibilityID);
							}
						}
					}
				}

				if (null != subordinateRoles) {
					parentRoleObject.put("SUBORDINATE_ROLES", subordinateRoles);
				}
				if (null != subordinateResponsibilities) {
					parentRoleObject.put("SUBORDINATE_RESPONSIBILITIES", subordinateResponsibilities);
				}

			}

		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Excpetion in getInheritedRoles ", exception);
			}
		} finally {
			// Close the prepared statement and the result set
			JdbcUtil.closeResult(getInheritedRolesResult);
			JdbcUtil.closeStatement(getInheritedRolesStatement);
		}

	}

	/**
	 * Method Name : getResponsibilityID
	 * 
	 * @param connection
	 * @param responsibilityKey
	 * @return String
	 * @throws ConnectorException
	 */

	private String getResponsibilityID(Connection connection, String responsibilityKey) throws ConnectorException {

		// Returns ORIG_SYSTEM_ID for the WF_LOCAL_ROLES row named by the key, or null when there
		// is none; with several rows the last one wins.
		String responsibilityID = null;

		PreparedStatement getResponsibilityIdStatement = null;
		ResultSet getResponsibilityIdResult = null;

		StringBuilder getResponsibilityIdQuery = new StringBuilder();
		getResponsibilityIdQuery.append("SELECT ORIG_SYSTEM_ID FROM WF_LOCAL_ROLES ").append("WHERE NAME = ? ");

		try {

			if (log.isDebugEnabled()) {
				log.debug("Get responsibility id query: " + getResponsibilityIdQuery.toString());
			}

			// Prepare the query
			getResponsibilityIdStatement = getStatement(connection, getResponsibilityIdQuery.toString());
			if (null != responsibilityKey) {
				getResponsibilityIdStatement.setString(1, responsibilityKey);
				// Execute the query
				getResponsibilityIdResult = executeStatement(getResponsibilityIdStatement, true);
				getResponsibilityIdResult = getResponsibilityIdStatement.getResultSet();
			}
			// Parse the result set
			while (getResponsibilityIdResult.next()) {
				responsibilityID = getResponsibilityIdResult.getString("ORIG_SYSTEM_ID");
			}

		} catch (SQLException exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured while getting responsibility id : " + exception);
			}
			throw new ConnectorException(exception);
		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception occurred while getting responsibility id : " + exception);
			}
			throw new ConnectorException(exception);
		} finally {
			// Close the prepared statement and the result set
			JdbcUtil.closeStatement(getResponsibilityIdStatement);
			JdbcUtil.closeResult(getResponsibilityIdResult);

		}

		return responsibilityID;

	}

	/**
	 * Derives PASSWORD_EXPR and PASSWORD_NO_OF_DAYS from the lifespan columns. Neither set gives
	 * 'None'. Accesses set gives 'Access' with that count, even if days is also set. Days alone
	 * gives 'Days'. For example, accesses 5 gives 'Access' and '5'.
	 */
	private void handlePasswordData(ResourceObject ro, Map<String, Object> hmap) {
		Object pwd_access = hmap.get("PASSWORD_LIFESPAN_ACCESSES");
		Object pwd_days = hmap.get("PASSWORD_LIFESPAN_DAYS");
		if (log.isDebugEnabled()) {
			log.debug("pwd_access:pwd_days==>" + pwd_access + ":" + pwd_days);
		}
		if (pwd_access == null && pwd_days == null) {
			ro.setAttribute("PASSWORD_EXPR", "None");
		} else if (pwd_access != null) {
			ro.setAttribute("PASSWORD_EXPR", "Access");
			ro.setAttribute("PASSWORD_NO_OF_DAYS", pwd_access.toString());
		} else if (pwd_days != null) {
			ro.setAttribute("PASSWORD_EXPR", "Days");
			ro.setAttribute("PASSWORD_NO_OF_DAYS", pwd_days.toString());
		}
	}

	/**
	 * Sets _currObjType from the schema's object type, as getObject does, and takes chunkToFetch
	 * as the chunk size only when it is positive.
	 */
	private void initObjectTypeAndChunkSize(Schema objectType) throws ConnectorException {

		int pageSize = 0;
		if (objectType != null) {
			if (objectType.getObjectType().equals("account")) {
				_currObjType = ObjectType.ACCOUNT;
			} else if (objectType.getObjectType().equals(ObjectType.RESPONSIBILITY.toString())
					|| objectType.getObjectType().equals("group")) {
				_currObjType = ObjectType.RESPONSIBILITY;
			} else {
				_currObjType = ObjectType.ROLE;
			}

			pageSize = getIntAttribute("chunkToFetch");
			if (pageSize > 0) {
				_chunkSize = pageSize;
			}
		} else {
			throw new ConnectorException("Invalid objectType " + objectType);
		}

	}

	/*
	 * 
	 * To find current system date
	 */
	private void getSystemDate(Connection conn) throws ConnectorException {

		// Reads sysdate as YYYYMMDD through getFormattedDate and stores both the text and int
		// forms. SQL and connector errors are only logged, leaving the previous values in place.
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select to_char(sysdate, 'YYYYMMDD') as SYSTEM_DATE from dual");
			_sysDate = getFormattedDate(sql.toString(), conn, null);
			_iSysDate = Integer.parseInt(_sysDate);
			if (log.isInfoEnabled()) {
				log.info("System date for Application " + getApplication().getName() + " is: " + _sysDate);
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not get system date.", e);
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not get system date.", e);
			}
		}
	}

	/*
	 * Runs a single SQL statement that fetches all user responsibility
	 * connections and stores them in _connCacheMap, keyed by user name. The
	 * cache is then used in buildObject to join responsibilities and users
	 * without a query per user.
	 */
	private void getAllConnections(Connection connection) throws ConnectorException {

		PreparedStatement statement = null;
		StringBuilder query = new StringBuilder();
		String resp;
		List<String> respList;
		ResultSet result = null;

		// Query to be used when indirect assignment is disabled
		// The standard FND_USER_RESP_GROUPS_ALL table, holds indirect
		// assignments of responsibilities
		// The FND_USER_RESP_GROUPS_DIRECT table however contains direct
		// assignments made to users
		if (_disableIndirectConnection) {
			// The direct and all-assignments queries differ only in the assignment table. Both
			// keep unexpired assignments of responsibilities with version 4, W or M, optionally
			// only assignments that have started, and optionally only responsibilities active
			// today.
			query.append("select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID, ");
			query.append("FND_RESPONSIBILITY_VL.APPLICATION_ID, USER_NAME from FND_RESPONSIBILITY_VL, ");
			query.append("FND_USER_RESP_GROUPS_DIRECT, FND_USER where ");
			query.append(
					" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_DIRECT.RESPONSIBILITY_ID and ");
			query.append(
					"FND_USER.USER_ID = FND_USER_RESP_GROUPS_DIRECT.USER_ID and FND_USER.USER_NAME >=' ' ");
			query.append(" and (FND_USER_RESP_GROUPS_DIRECT.END_DATE IS NULL or FND_USER_RESP_GROUPS_DIRECT.END_DATE > sysdate)");
			query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
			if (_skipFutureAssignedGroups) {
				query.append(" and (FND_USER_RESP_GROUPS_DIRECT.start_date <= TRUNC(SYSDATE)) ");
			}

			// The ORDER BY is appended only in the active-groups branch.
			if (_aggregateActiveGroups) {
				query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
				query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
			}
		} else {
			// Query to be used when indirect assignment is enabled
			query.append(
					"select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID , FND_RESPONSIBILITY_VL.APPLICATION_ID, ");
			query.append("USER_NAME from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_ALL, FND_USER where ");
			query.append(" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_ALL.RESPONSIBILITY_ID ");
			query.append(
					"and FND_USER.USER_ID = FND_USER_RESP_GROUPS_ALL.USER_ID and FND_USER.USER_NAME >=' ' ");
			query.append(" and (FND_USER_RESP_GROUPS_ALL.END_DATE IS NULL or FND_USER_RESP_GROUPS_ALL.END_DATE > sysdate)");
			query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
			if (_skipFutureAssignedGroups) {
				query.append(" and (FND_USER_RESP_GROUPS_ALL.start_date <= TRUNC(SYSDATE)) ");
			}

			if (_aggregateActiveGroups) {
				query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
				query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("responsibility  query " + query.toString());
		}

		try {
			statement = getStatement(connection, query.toString());
			result = executeStatement(statement, true);
			String username = null;
			resp = null;
			respList = null;
			// Groups rows by user name. A user with responsibilities 101 and 102 in application 7
			// gets ['101','102'], or ['101~7','102~7'] in combined mode.
			while (result.next()) {
				username = result.getString("user_name");
				resp = formNativeIdentityForResponsibility(populateMapWithRespNativeID(
						result.getString("RESPONSIBILITY_ID"), result.getString("APPLICATION_ID")));
				respList = _connCacheMap.get(username);
				if (null == respList) {
					respList = new ArrayList<>();
					respList.add(resp);
				} else {
					respList.add(resp);
				}
				_connCacheMap.put(username, respList);
			}
			if (log.isDebugEnabled()) {
				log.debug("Dump of Cache " + _connCacheMap.toString());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failure while populating responsibility connections cache." + e);
			}
			throw new ConnectorException(e);
		} finally {
			closeResult(result);
			closeStatement(statement);
		}
	}

	/**
	 * Forms a responsibility identity: the id alone, or the id, separator and application id in
	 * combined mode.
	 */
	private String formNativeIdentityForResponsibility(Map<String, Object> mapOfRespAndAppID) {
		String respID = Util.otos(mapOfRespAndAppID.get("RESPONSIBILITY_ID"));
		return (_useResponsibilityWithApplication) ? (respID + _responsibilityApplicationSeparator
				+ Util.otos(mapOfRespAndAppID.get("APPLICATION_ID"))) : (respID);
	}

	/**
	 * Splits a combined name: 'Buyer~Purchasing' gives 'Buyer' when getRespName is true and
	 * 'Purchasing' otherwise. Without combined mode the input is returned unchanged; in combined
	 * mode, text without the separator throws.
	 */
	private String getResponsibilityOrAppName(String respAndAppName, boolean getRespName) throws ConnectorException {
		return (_useResponsibilityWithApplication)
				? (getRespName) ? (extractRespAndAppNameForResponsibility(respAndAppName)[0])
						: (extractRespAndAppNameForResponsibility(respAndAppName)[1])
				: (respAndAppName);
	}

	/**
	 * Returns the existence and status query. Accounts are looked up by user_name with YYYYMMDD
	 * dates. Roles, when _isRole is set, come from WF_ALL_ROLES_VL with STATUS. Otherwise
	 * responsibilities are joined to their application for short name, key and dates, with the
	 * application id as a second parameter in combined mode.
	 */
	private StringBuilder formQueryToFetchValidAndActiveEntity(ObjectType objectType) {
		StringBuilder sb = new StringBuilder();
		if (objectType == ObjectType.ACCOUNT) {
			sb.append(
					"select user_id,to_char(start_date, 'YYYYMMDD') as START_DATE_TEMP ,to_char(end_date, 'YYYYMMDD') as END_DATE_TEMP from ")
					.append("FND_USER").append(" where ").append("user_name").append(" = ?");
		} else if (_isRole) {
			sb.append("Select NAME, DISPLAY_NAME, STATUS from WF_ALL_ROLES_VL where NAME = ?");
		} else {
			sb.append(
					"select to_char(r.start_date, 'YYYYMMDD') as START_DATE_TEMP ,to_char(r.end_date, 'YYYYMMDD') as END_DATE_TEMP,")
					.append("r.responsibility_key, a.application_short_name from ")
					.append("fnd_responsibility_vl r, fnd_application_vl a ");
			sb.append(" where r.application_id = a.application_id and r.responsibility_id = ? ");
			if (_useResponsibilityWithApplication) {
				sb.append(" and r.application_id = ? ");
			}
		}
		return sb;
	}

	/**
	 * Set values for RESPONSIBILITY-ID and APPLICATION-ID and return the map.
	 * 
	 * @param responsibilityID
	 * @param applicationID
	 * @return the map containing attribute RESPONSIBILITY-ID and APPLICATION-ID
	 *         with respective values.
	 */
	private Map<String, Object> populateMapWithRespNativeID(String responsibilityID, String applicationID) {
		Map<String, Object> mapOfRespAndAppID = new HashMap<>();
		mapOfRespAndAppID.put("RESPONSIBILITY_ID", responsibilityID);
		mapOfRespAndAppID.put("APPLICATION_ID", applicationID);
		return mapOfRespAndAppID;
	}

	/**
	 * Get Responsibility name and Application name and form their display name.
	 * 
	 * @param mapOfRespAndAppName
	 * @return - responsibility name, followed by the configured separator and
	 *         the application name when responsibilities are combined with
	 *         applications; otherwise the responsibility name alone.
	 */
	private String formDisplayNameForResponsibility(Map<String, Object> mapOfRespAndAppName) {
		String respName = Util.otos(mapOfRespAndAppName.get("RESPONSIBILITY_NAME"));
		return (_useResponsibilityWithApplication) ? (respName + _responsibilityApplicationSeparator
				+ Util.otos(mapOfRespAndAppName.get("APPLICATION_NAME"))) : (respName);
	}

	/**
	 * - Extract RESPONSIBILITY-ID and APPLICATION-ID values for a given
	 * Responsibility.
	 * 
	 * @param respAndAppID
	 *            - Responsibility native-identity holding the responsibility
	 *            id and the application id joined by the configured
	 *            separator.
	 * @return - Responsibility's string array containing RESPONSIBILITY-ID and
	 *         APPLICATION-ID in 0,1 positions, respectively.
	 * @throws ConnectorException
	 */
	private String[] extractNativeIdentityForResponsibility(String respAndAppID) throws ConnectorException {
		// Pattern.quote makes the separator literal, so a separator such as '|' is not treated as
		// a regex. String.split drops trailing empty parts, so '101~' gives just ['101'].
		if (!Util.isNothing(respAndAppID) && respAndAppID.contains(_responsibilityApplicationSeparator)) {
			return respAndAppID.split(Pattern.quote(_responsibilityApplicationSeparator));
		} else {
			throw new ConnectorException("Responsibility-ID and Application-ID were not "
					+ "received in correct format, they should be separated by a '"
					+ _responsibilityApplicationSeparator + "' operator");
		}
	}

	/**
	 * - Extract the responsibility name and the application name for a given
	 * Responsibility.
	 * 
	 * @param respAndAppName
	 *            - Responsibility name and application name joined by the
	 *            configured separator.
	 * @return - string array containing the responsibility name and the
	 *         application name in 0,1 positions, respectively.
	 * @throws ConnectorException
	 */
	private String[] extractRespAndAppNameForResponsibility(String respAndAppName) throws ConnectorException {
		// Same split as for identities, applied to names such as 'Buyer~Purchasing'.
		if (!Util.isNothing(respAndAppName) && respAndAppName.contains(_responsibilityApplicationSeparator)) {
			return respAndAppName.split(Pattern.quote(_responsibilityApplicationSeparator));
		} else {
			throw new ConnectorException("Responsibility and Application Name were not "
					+ "received in correct format, they should be separated by a '"
					+ _responsibilityApplicationSeparator + "' operator");
		}
	}

	/**
	 * Sets the responsibility parameters on the target statement. When
	 * responsibilities are combined with applications, the identifier is split
	 * at the configured separator and the responsibility id and application id
	 * are set as long values at positions 1 and 2; otherwise the identifier
	 * itself is set as a long value at position 1.
	 * 
	 * @param responsibilityIdentifier
	 *            - responsibility native-identity.
	 * @param targetStatement
	 * @return the index of the last parameter set.
	 * @throws NumberFormatException
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	private int setResponsibilityParameters(String responsibilityIdentifier, PreparedStatement targetStatement)
			throws NumberFormatException, SQLException, ConnectorException {
		// For example, '101~7' binds 101 at position 1 and 7 at position 2 and returns 2.
		// '101~7~9' splits into three parts and throws. Without combined mode, '101' binds at
		// position 1 and returns 1.
		int count = 1;
		if (_useResponsibilityWithApplication) {
			String[] arrOfRespAndAppID = extractNativeIdentityForResponsibility(responsibilityIdentifier);
			if (null != arrOfRespAndAppID && arrOfRespAndAppID.length == 2) {
				targetStatement.setLong(count, Long.parseLong(arrOfRespAndAppID[0]));
				count = count + 1;
				targetStatement.setLong(count, Long.parseLong(arrOfRespAndAppID[1]));
			} else {
				throw new ConnectorException(
						"Native-Identity for responsibility contains more than one, '"
								+ _responsibilityApplicationSeparator + "' operator in its value");
			}
		} else {
			targetStatement.setLong(count, Long.parseLong(responsibilityIdentifier));
		}
		return count;
	}

    /**
     * Loads every user's UMX role assignments into _rolesCacheMap, applying the same filters
     * getRolesSQLQuery applies to one user.
     */
    private void getAllRoles(Connection connection) throws ConnectorException 
    {
        PreparedStatement rolesStatement = null;
        ResultSet roleResult = null;
        StringBuffer roleQuery = new StringBuffer();
        roleQuery.append("select UNIQUE WF_LOCAL_USER_ROLES.ROLE_NAME, WF_LOCAL_USER_ROLES.USER_NAME from WF_LOCAL_USER_ROLES, FND_USER, WF_LOCAL_ROLES ");
        // WF_ROLES is joined only when aggregating active groups.
        if ( _aggregateActiveGroups ) 
        	roleQuery.append(" ,WF_ROLES ");
        roleQuery.append(" where ");
        roleQuery.append(" FND_USER.USER_NAME = WF_LOCAL_USER_ROLES.USER_NAME and FND_USER.USER_NAME >=' ' ");
        if ( _aggregateActiveGroups ) 
        	roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_NAME = WF_ROLES.NAME ");
        roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_ORIG_SYSTEM='UMX' ");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.ROLE_NAME = WF_LOCAL_ROLES.NAME and WF_LOCAL_ROLES.ORIG_SYSTEM_ID=0) ");
        // When indirect assignments are disabled, only types D and B are kept.
        if (_disableIndirectConnection) 
          roleQuery.append("and (WF_LOCAL_USER_ROLES.ASSIGNMENT_TYPE IN ('D','B'))");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.EXPIRATION_DATE IS NULL or WF_LOCAL_USER_ROLES.EXPIRATION_DATE > sysdate) ");
        if ( _skipFutureAssignedGroups )
          roleQuery.append(" and  WF_LOCAL_USER_ROLES.START_DATE < sysdate ");

        roleQuery.append(" order by USER_NAME ");
        if (log.isDebugEnabled()) 
        {
          log.debug("roles query " + roleQuery.toString());
        }

        try 
        {
          rolesStatement = getStatement(connection, roleQuery.toString());
          roleResult = executeStatement(rolesStatement, true);
          String username = null;
          String wf_roles = null;
          List<String> respList = null;

          // Role names are grouped per WF user name, which is joined to FND_USER.USER_NAME.
          while (roleResult.next()) {
            username = roleResult.getString("USER_NAME");
            wf_roles = roleResult.getString("ROLE_NAME");
            respList = _rolesCacheMap.get(username);
            if (null == respList) {
              respList = new ArrayList();
              respList.add(wf_roles);
            }
            else {
              respList.add(wf_roles);
            }
            _rolesCacheMap.put(username, respList);
          }
          if (log.isDebugEnabled())
          {
              log.debug("Dump of Roles Cache " + _rolesCacheMap.toString());
          }
		  return;
        }
		catch ( Exception e ) {
			if ( log.isErrorEnabled() )
				log.error("Failure while populating role connections cache." + e);
			throw new ConnectorException(e);
		}
		finally {
			closeResult(roleResult);
			closeStatement(rolesStatement);
		}
    }

    /**
    * Build a map from a result set containing SQL column names to IIQ names. 
    */
    protected Attributes<String, Object> buildAttributes(Schema schema, ResultSet result, Map<String, Object> ops ) throws SQLException, ConnectorException 	{
        // Builds attributes from a row, for the requested names or the whole schema. Derived names
        // such as RESPONSIBILITIES, ROLES, STATUS, FULL_NAME, EMPLOYEE_NUMBER and CUSTOMER_NAME
        // are skipped. Multi-valued strings are split into lists. When START_DATE or END_DATE is
        // read, the status is set from the dates seen so far: started and not ended, compared as
        // strings with _sysDate, gives enabled.
        String startDate = null;
        String endDate = null;
        Attributes<String, Object> spAttrs = new Attributes();
        List<String> attrNames = (List)Util.get(ops, "attributeNames");

        if (attrNames == null) {
          attrNames = schema.getAttributeNames();
        }

        String objType = schema.getObjectType();
        AttributeDefinition def = null;
        Object value = null;
        for (String name : attrNames) 
        {
          def = schema.getAttributeDefinition(name);
          if (log.isDebugEnabled()) {
            log.debug("Building attribute [" + name + "] multi '" + def.isMultiValued() + "'");
          }

          if (("RESPONSIBILITIES".compareTo(name) != 0) && ("EMPLOYEE_NUMBER".compareTo(name) != 0) && ("FULL_NAME".compareTo(name) != 0) && ("ROLES".compareTo(name) != 0) && ("CUSTOMER_NAME".compareTo(name) != 0) && ("STATUS".compareTo(name) != 0)) 
          {
            value = result.getObject(name);
            if (value != null)
            {
              value = coerceValue(def, value);
              List list;
              if (def.isMultiValued())
              {
            	  list = new ArrayList();
                if ((value instanceof String))
                {
                  list = buildStringList((String)value, true);
                  
                }  
                else 
                {
                  list = buildList(value);
                }

                if ((list != null) && (list.size() > 0))
                {
                  spAttrs.put(name, list); }
              }
              else
              {
                spAttrs.put(name, value);
              }

              if (("START_DATE".compareTo(name) == 0) || ("END_DATE".compareTo(name) == 0)) 
              {
                if ("START_DATE".compareTo(name) == 0) {
                  startDate = (String)value;
                }
                if ("END_DATE".compareTo(name) == 0) {
                  endDate = (String)value;
                }
                if ((_sysDate != null) && (startDate != null)) 
                {
                  if ((startDate.compareTo(_sysDate) <= 0) && ((endDate == null) || (endDate.compareTo(_sysDate) > 0)))
                  {
                    if (objType.equalsIgnoreCase("account")) {
                      spAttrs.put("IIQDisabled", new Boolean(false));
                    }

                    if (objType.equalsIgnoreCase("group"))
                      spAttrs.put("STATUS", "Enabled");
                  }
                  else
                  {
                    if (objType.equalsIgnoreCase("account")) {
                      spAttrs.put("IIQDisabled", new Boolean(true));
                    }

                    if (objType.equalsIgnoreCase("group"))
                      spAttrs.put("STATUS", "Disabled");
                  }
                }
              }
              }
            }
          else if (log.isDebugEnabled()) {
              log.debug("Filtering internal attribute [" + name + "]");
            }
          }

          // Accounts are always reported as unlocked.
          if (objType.equalsIgnoreCase("account"))
          {
            spAttrs.put("IIQLocked", new Boolean(false));
          }
          return spAttrs;
        }

    /**
    * Fetch an extra attribute (CUSTOMER_NAME) for the given object and add it to the object.
    */
    public void addAttributes(Connection connection, ResourceObject object, String attr) throws SQLException,ConnectorException 	{
        	// Fetches CUSTOMER_NAME by joining fnd_user to ra_customers for the object's identity,
        	// and puts a non-empty value on the object. Other attribute names build no query and
        	// do nothing. A SQL error for CUSTOMER_NAME turns the lookup off for later rows and
        	// returns without raising an error.
        	PreparedStatement statement = null;
        	ResultSet result = null;
        try
        {
          String sql = null;

          if (attr.equals("CUSTOMER_NAME"))
          {
            StringBuffer sb = new StringBuffer("select customer_name from fnd_user, ra_customers ");
            sb.append(" where fnd_user.customer_id = ra_customers.customer_id ");
            sb.append(" and fnd_user.user_name = ?");
            sql = sb.toString();
          }
          if (Util.isNotNullOrEmpty(sql)) 
          {
            if (log.isDebugEnabled()) 
            {
              log.debug("SQL query to get extra attributes is: " + sql);
            }

            statement = getStatement(connection, sql);

            // Only with debug logging on an Oracle connection, reports the statement's creation
            // state and whether implicit caching is on.
            if ((log.isDebugEnabled()) && ((connection instanceof OracleConnection))) {
              int state = ((OracleStatement)statement).creationState();
              log.debug(" getImplicitCachingEnabled " + ((OracleConnection)connection).getImplicitCachingEnabled() + "  state is " + state);
            }

            statement.setString(1, object.getIdentity());

            result = executeStatement(statement, true);

            String resultSetValue = null;
            while (result.next()) 
            {
              resultSetValue = result.getString(attr);
              if (!Util.isEmpty(resultSetValue)) 
              {
                if (log.isDebugEnabled()) {
                  log.debug(" extra attributes for the identity " + object.getIdentity() + " is " + resultSetValue);
                }

                object.put(attr, resultSetValue);
              }
            }
          }
        }
        catch (SQLException e) 
        {
          if (attr.equals("CUSTOMER_NAME")) 
          {
            _isCustomerDetailReqd = false;
            if (log.isErrorEnabled())
              log.error("ConnectorException Failed to get getCustomerRelatedData " + e);
            return;
          }
          else {
            if (log.isErrorEnabled()) {
              log.error("Failed to get " + attr + " data for user " + object.getIdentity());
            }
          }
          throw new ConnectorException(e);
        }
		catch ( Exception e ) {
			if ( log.isErrorEnabled() )
				log.error( "Failed to get attribute data  " + attr + " for user " + object.getIdentity() );
			throw new ConnectorException( e );
		}
        
        finally 
        {
            closeResult(result);
            result = null;
            closeStatement(statement);
            statement = null;
        }
  }

    /**
     * Construct SQL query to fetch responsibilities for a specific user.
     * The user (FND_USER.USER_NAME) is bound as the query parameter.
     * 
     * @return The SQL query to fetch responsibilities for the given user.
     */
    private String getRespSQLQuery() 
    {
        StringBuilder query = new StringBuilder();
        // Same query as getAllConnections, but limited to the user bound at the single
        // placeholder.
        if (this._disableIndirectConnection) 
        {
            query.append("select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID , FND_RESPONSIBILITY_VL.APPLICATION_ID, USER_NAME from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_DIRECT, FND_USER where ");
            query.append(" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_DIRECT.RESPONSIBILITY_ID and FND_USER.USER_ID = FND_USER_RESP_GROUPS_DIRECT.USER_ID and FND_USER.USER_NAME =? ");
            query.append(" and (FND_USER_RESP_GROUPS_DIRECT.END_DATE IS NULL or FND_USER_RESP_GROUPS_DIRECT.END_DATE > sysdate)");
            query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
            if (this._skipFutureAssignedGroups) 
            {
            		query.append(" and (FND_USER_RESP_GROUPS_DIRECT.start_date <= TRUNC(SYSDATE)) ");
            }   
	        if ( this._aggregateActiveGroups )
	        {
	        	   query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
	        	   query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
	        }   
        }   
	    else 
	    {
	        query.append("select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID , FND_RESPONSIBILITY_VL.APPLICATION_ID, USER_NAME from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_ALL, FND_USER where ");
	        query.append(" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_ALL.RESPONSIBILITY_ID and FND_USER.USER_ID = FND_USER_RESP_GROUPS_ALL.USER_ID and FND_USER.USER_NAME =? ");
	        query.append(" and (FND_USER_RESP_GROUPS_ALL.END_DATE IS NULL or FND_USER_RESP_GROUPS_ALL.END_DATE > sysdate)");
	        query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
	        if (this._skipFutureAssignedGroups) 
	        {
	              query.append(" and (FND_USER_RESP_GROUPS_ALL.start_date <= TRUNC(SYSDATE)) ");
	        }
	        if ( this._aggregateActiveGroups ) 
	        {
	              query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
	              query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
	        }
	    }
        return query.toString();
    }

    /**
     * Fetch and add the Oracle EBS responsibilities for the given user.
     * 
     * @param connection The database connection.
     * @param object The AA resource object to which we add responsibilities.
     * @throws SQLException Thrown on any errors querying the database.
     */
    private void addObjectResponsibilities(Connection connection, ResourceObject object, List<String> respList) throws SQLException, ConnectorException
    {
        // Reads a user's responsibilities. With an object, the object's identity is the user and
        // the results go to RESPONSIBILITIES. With a list, its first entry is the user, and the
        // list is cleared and refilled with the results. No results leave both untouched.
        PreparedStatement responsibilityStatement = null;
        ResultSet respResult = null;
        String loginName = null;
        String roleName = null;

        try 
        {
            if ( respList != null && !respList.isEmpty() )
            {
                loginName = respList.get(0);
                respList.clear();
            }
            String sql = getRespSQLQuery();
            if (this.log.isDebugEnabled()) 
              this.log.debug("Responsibility Query " + sql);
            
            responsibilityStatement = getStatement(connection, sql);
            
            if ( null != loginName ) 
                responsibilityStatement.setString(1, loginName);
            else 
                responsibilityStatement.setString(1, object.getIdentity());
            
            respResult = executeStatement(responsibilityStatement, true);
            
            List<String> roles = new ArrayList();
            respResult = responsibilityStatement.getResultSet();
            while (respResult.next()) 
            {
                roleName = formNativeIdentityForResponsibility(populateMapWithRespNativeID(respResult.getString("RESPONSIBILITY_ID"), respResult.getString("APPLICATION_ID")));
                roles.add(roleName);
            }

            if (!roles.isEmpty()) 
            {
                if ( null != object ) { 
                    object.put("RESPONSIBILITIES", roles);
                }
                else {
                    respList.addAll(roles);
                }
            } 
        }
        catch (Exception e) 
        {
            if (this.log.isErrorEnabled()) 
            {
                this.log.error("Exception while fetching the responsibilities associated with user " + object.getIdentity() + " Exception " + e);
            }
            throw new ConnectorException(e);
        }
        finally 
        {
          closeResult(respResult);
          respResult = null;
          closeStatement(responsibilityStatement);
          responsibilityStatement = null;
        }
   }

      /**
       * Fetch and add the Oracle EBS ROLES for the given user.
       * 
       * @param connection The database connection.
       * @param object The AA resource object to which we add roles.
       * @throws SQLException Thrown on any errors querying the database.
       */
      void addObjectRoles(Connection connection, ResourceObject object, List<String> roleList) throws SQLException
      {
        // Same pattern as addObjectResponsibilities, for ROLES. Unlike that method, errors here
        // are only logged.
        PreparedStatement statement = null;
        ResultSet result = null;

        try 
        {
            String loginName = null;
            if ( roleList != null && !roleList.isEmpty() ) 
            {
                loginName = roleList.get(0);
                roleList.clear();
            }
            String sql = getRolesSQLQuery();
            if (this.log.isDebugEnabled()) 
                this.log.debug("roles query " + sql);
            
            statement = getStatement(connection, sql);
            
            if ( null != loginName ) 
                statement.setString(1, loginName);
            else 
                statement.setString(1, object.getIdentity());
            
            result = executeStatement(statement, true);
            
            List<String> roles = new ArrayList();
            result = statement.getResultSet();
            String roleName = null;
            while (result.next()) {
                roleName = result.getString("ROLE_NAME");
                roles.add(roleName);
            }

            if (!roles.isEmpty()) 
            {
                if ( null != object ) { 
                    object.put("ROLES", roles);
                }   
                else {
                    roleList.addAll(roles);
                }   
            }   
        }
		catch (Exception e) 
		{
			if (this.log.isErrorEnabled()) 
			{
				this.log.error("Exception while fetching the roles associated with user " + object.getIdentity() + " Exception " + e);
			}
		}
        finally 
        {
            closeResult(result);
            result = null;
            closeStatement(statement);
            statement = null;
        }
    }

    private void handleObjectRequest(Connection connection, Schema schema, ProvisioningPlan.AbstractRequest objectReq) throws Exception
    {
	    // Dispatches one plan request. Every request except an account modify first initializes
	    // the FND session; an account modify does this later, so a self-service password change
	    // can use the user's own id. _currObjType is set from the request type, and the operation
	    // chooses create, modify, delete, enable or disable. Unlock and unknown operations throw.
	    boolean openedHere = ( connection == null );
	    try 
	    {
		    // A connection opened here is closed in the finally block. One passed in by the
		    // caller stays open for the caller to reuse and close.
		    if ( connection == null )
		      connection = getConnection(schema, null);
		
		    ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		    String currObjectType = objectReq.getType();
		
		    if (( null != currObjectType && !currObjectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) || !op.equals(ProvisioningPlan.ObjectOperation.Modify))
		    {
		      initializeSession(connection, false);
		    }
		    else 
		    {
		      log.debug(" Skipping Initialize session from handleObjectRequest method for modify operation on Account as it is handle separately to support self-service password change. ");
		    }
	    
		    try 
		    {
		      if ((currObjectType != null) && (!currObjectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString()))) 
		      {
		        if (log.isDebugEnabled()) {
		          log.debug(" Received object type as GROUP " + currObjectType);
		        }
		        if ((currObjectType.equals(ObjectType.RESPONSIBILITY.toString())) || (currObjectType.equals("group"))) 
		        {
		          _currObjType = ObjectType.RESPONSIBILITY;
		        }
		        else {
		          throw new ConnectorException("Role Provisioning operation is not supported");
		        }
		      }
		      else {
		        if (log.isDebugEnabled()) {
		          log.debug(" Received object type as ACCOUNT " + currObjectType);
		        }
		        _currObjType = ObjectType.ACCOUNT;
		      }
		   }
		   catch (Exception e) 
		   {
		        if (log.isDebugEnabled()) {
		          log.debug("Exception in handleObjectRequest method " + e);
		        }
		   }
	
		    switch (op)
		    {
		      case Create:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside create");
		                  }
		
		                  create(connection, objectReq, schema);
		
		                  // Account identities are stored upper-cased, matching how create bound
		                  // them.
		                  if (objectReq.isAccountRequest())
		                  {
		                    objectReq.setNativeIdentity(objectReq.getNativeIdentity().toUpperCase());
		                  }
		                  else
		                  {
		                    // A new responsibility's identity is formed from the id and
		                    // application id that createResponsibility stored, for example
		                    // '50311~7' in combined mode.
		                    String nativeId = formNativeIdentityForResponsibility(populateMapWithRespNativeID(Long.toString(this._lastRespId), this._applicationID));
		                    objectReq.setNativeIdentity(nativeId);
		                  }
		
		                  break;
		      case Modify:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside modify");
		                  }
		                  modify(connection, objectReq, schema);
		
		                  break;
		      case Delete:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside delete");
		                  }
		                  delete(connection, objectReq, schema);
		
		                  break;
		      case Enable:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside enable()");
		                  }
		                  enable(connection, objectReq, schema);
		
		                  break;
		      case Disable:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside disable()");
		                  }
		                  disable(connection, objectReq, schema);
		
		                  break;
		      case Unlock:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside unlock");
		                  }
		                  
		                  throw new ConnectorException("Unlock operation not supported");
		      default:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside default");
		                  }
		                  
		                  throw new ConnectorException("Cannot determine operation" + op);
		    }
	  }
	  finally 
	  {
	      if ( openedHere )
	          closeConnection(connection);
	      connection = null;
	  }
	}

    /**
     * Fetches a single value: binds user at position 1 when given, and returns column 1 of the
     * first row. No row throws ObjectNotFoundException; other failures become ConnectorException.
     */
    public String getFormattedDate(String sql, Connection connection, String user) throws ConnectorException, SQLException, ObjectNotFoundException
    {
        PreparedStatement statement = null;
        ResultSet result = null;
        String date = null;
        try 
        {
            statement =  this.getStatement(connection, sql);
            if (null != user)
            {
                statement.setString(1, user);
            } 
            result =  this.executeStatement(statement, true);
            if (!result.next()) 
            {
                StringBuffer err = new StringBuffer("Object not found:");
                if ( user != null )
                    err.append(user);
                
                throw new ObjectNotFoundException(err.toString());
            }
            date = result.getString(1);
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            this.closeStatement( statement);
            result  =  null;
            statement = null;
        }
        return date;
    }

    /**
     * Executes a fixed SQL call with no parameters and closes the statement. SQL errors propagate
     * to the caller.
     */
    protected void executeCallableStatement(Connection connection, String sql) throws SQLException
    {
        CallableStatement statement = null;

        try 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("SQL statement[" + sql + "].");
            }
            statement = connection.prepareCall(sql);
            statement.execute();
        }
        catch (SQLException e) 
        {
          throw e;
        }
        finally 
        {
            closeStatement(statement);
            statement = null;
        }
    }

    /**
     * Builds the select list for account queries. Custom attributes and the derived names in
     * _attrsToRemove are removed. Single fetches and the non-effective-date query prefix each name
     * with FND_USER because they join person tables, while effective-date queries select from
     * subqueries that expose plain names. For [USER_NAME, USER_ID, ROLES], the prefixed list holds
     * FND_USER.USER_NAME and FND_USER.USER_ID. No names gives null.
     */
    private String buildColumnNames(Schema schema, Map<String, Object> options, boolean isSingle) throws ConnectorException
    {
        List<String> attrNames = getAttributesToRetrieve(schema.getObjectType(), options);

        String csvList = null;
        List<String> attrsToSelect = new ArrayList();

        if (attrNames != null)
        {
            if (iiqCustomAttributeList != null)
            {
                for (String counter : iiqCustomAttributeList) 
                {

                    if (attrNames.contains(counter))
                    {
                        attrNames.remove(counter);
                        if (log.isDebugEnabled())
                        {
                            log.debug("Skipped the custom Attribute " + counter + " from CSV list");
                        }    
                    }    
                }    
            }

            attrNames.removeAll(_attrsToRemove);

            if ((isSingle) || (!_useEffectiveDate)) 
            {
                for (String schemaAttr : attrNames)
                {
                    attrsToSelect.add("FND_USER." + schemaAttr);
                }
                csvList = Util.listToCsv(attrsToSelect);
            }   
            else 
            {
                csvList = Util.listToCsv(attrNames);
            }   
        }   
        return csvList;
    }

    private String fetchObjectSQL(Schema schema, String identity, Map<String, Object> ops) throws ConnectorException
    {
        String sql = null;

        if (_currObjType == ObjectType.ACCOUNT) 
        {
            sql = getObjectSQL(schema, ops, true);
        }
        else if (_currObjType == ObjectType.ROLE) 
        {
            sql = getRoleSQL(schema, ops, true, identity);
        }
        else 
        {
            sql = getResponsibilitySQL(schema, ops, true, identity);
        }
        return sql.toString();
    }

    /**
     * Builds a lookup of one attribute through the user or responsibility row named by the
     * object's display name or identity. For EMPLOYEE_NUMBER the result is select EMPLOYEE_NUMBER,
     * FULL_NAME from PER_PEOPLE_F where PERSON_ID = (select EMPLOYEE_ID from FND_USER where
     * USER_NAME = 'name'), limited to rows effective today. Single quotes in the name are doubled.
     */
    private String attrsSQL( ResourceObject object, String attrName )
    {
        String objectType = object.getObjectType();
        StringBuffer sql = new StringBuffer();

        sql.append( "select " );
        sql.append( attrName );

        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 )
        {
            sql.append( ", " );
            sql.append( "FULL_NAME" );
        }

        sql.append( " from " );
        String table = null;
        String column = null;

        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 ) {
            table = USER_EMP_TABLE;
            column = "PERSON_ID";
        }
        else if ( attrName.compareTo( "CUSTOMER_NAME" ) == 0 ) {
            table = USER_CUST_TABLE;
            column = "CUSTOMER_ID";
        }
        else if ( attrName.compareTo( "APPLICATION_NAME" ) == 0 ) {
            table = ROLE_APP_TABLE;
            column = "APPLICATION_ID";
        }
        else if ( attrName.compareTo( "DATA_GROUP_NAME" ) == 0 ) {
            table = ROLE_DGRP_TABLE;
            column = "DATA_GROUP_ID";
        }
        else if ( attrName.compareTo( "MENU_NAME" ) == 0 ) {
            table = ROLE_MENU_TABLE;
            column = "MENU_ID";
        }
        else if ( attrName.compareTo( "REQUEST_GROUP_NAME" ) == 0 ) {
            table = ROLE_RGRP_TABLE;
            column = "REQUEST_GROUP_ID";
        }

        sql.append( table );
        sql.append( " where " );
        sql.append( column );
        sql.append( " = (select ");
        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 )
            column = "EMPLOYEE_ID";

        sql.append( column );
        sql.append( " from " );

        String tab = null;
        String col = null;

        if ( objectType.compareTo( "account" ) == 0 ) {
            tab = "FND_USER";
            col = "USER_NAME";
        }
        else if ( objectType.compareTo( "group" ) == 0 ) {
            tab = "FND_RESPONSIBILITY_VL";
            col = "RESPONSIBILITY_NAME";
        }

        sql.append( tab );
        sql.append( " where " );
        sql.append( col );
        sql.append( " = '" );
        // single quotes in the name are doubled so the literal stays intact
        sql.append( String.valueOf( getObjectName( object ) ).replace( "'", "''" ) );
        sql.append( "')" );
        if ( attrName.compareTo( "EMPLOYEE_NUMBER" ) == 0 ) {
            sql.append( " and trunc(sysdate) between EFFECTIVE_START_DATE and EFFECTIVE_END_DATE" );
        } else if ( attrName.compareTo( "APPLICATION_NAME" ) == 0 ) {
            sql.append( " and " );
            sql.append( column );
            sql.append( " = (select " );
            sql.append( "DATA_GROUP_APPLICATION_ID" );
            sql.append( " from " );
            sql.append( tab );
            sql.append( " where " );
            sql.append( col );
            sql.append( " = '" );
            sql.append( String.valueOf( getObjectName( object ) ).replace( "'", "''" ) );
            sql.append( "')" );
            sql.append( " and " );
            sql.append( column );
            sql.append( " = (select " );
            sql.append( "GROUP_APPLICATION_ID" );
            sql.append( " from " );
            sql.append( tab );
            sql.append( " where " );
            sql.append( col );
            sql.append( " = '" );
            sql.append( String.valueOf( getObjectName( object ) ).replace( "'", "''" ) );
            sql.append( "')" );
        }
        return sql.toString();
    }

    /**
     * Builds a responsibility-name query for one user, bound at the placeholder, through
     * FND_USER_RESP_GROUPS_ALL with unexpired assignments only.
     */
    private String rolesSQL( ResourceObject object, String loginName )
    {
        StringBuffer sql = new StringBuffer();
        sql.append( "select UNIQUE " );
        sql.append( "RESPONSIBILITY_NAME" );
        sql.append( " from " );
        sql.append( "FND_RESPONSIBILITY_VL" );
        sql.append( ", " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( ", " );
        sql.append( "FND_USER" );
        sql.append( " where " );
        sql.append( "FND_RESPONSIBILITY_VL" );
        sql.append( "." );
        sql.append( "RESPONSIBILITY_ID" );
        sql.append( " = " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "RESPONSIBILITY_ID" );
        sql.append( " and " );
        sql.append( "FND_USER" );
        sql.append( "." );
        sql.append( "USER_ID" );
        sql.append( " = " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "USER_ID" );
        sql.append( " and " );
        sql.append( "FND_USER" );
        sql.append( "." );
        sql.append( "USER_NAME" );
        sql.append( "=?" );
        sql.append( " and (" );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "END_DATE" );
        sql.append( " IS NULL or " );
        sql.append( OBJECT_ROLE_TABLE );
        sql.append( "." );
        sql.append( "END_DATE" );
        sql.append( " > sysdate)" );
        return sql.toString();
    }
    /**
     * Returns the role query for one user: UMX roles whose local role has ORIG_SYSTEM_ID 0, with
     * the same optional active, direct-only and started filters as getAllRoles.
     */
    private String getRolesSQLQuery(){
        StringBuffer roleQuery = new StringBuffer();
        roleQuery.append("select UNIQUE WF_LOCAL_USER_ROLES.ROLE_NAME from WF_LOCAL_USER_ROLES, FND_USER, WF_LOCAL_ROLES ");
        if ( _aggregateActiveGroups )
            roleQuery.append(" ,WF_ROLES ");
        roleQuery.append(" where ");
        roleQuery.append(" FND_USER.USER_NAME = WF_LOCAL_USER_ROLES.USER_NAME and FND_USER.USER_NAME =? ");
        if ( _aggregateActiveGroups )
            roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_NAME = WF_ROLES.NAME ");
        roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_ORIG_SYSTEM='UMX' ");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.ROLE_NAME = WF_LOCAL_ROLES.NAME and WF_LOCAL_ROLES.ORIG_SYSTEM_ID=0) ");
        if ( _disableIndirectConnection )
            roleQuery.append("and (WF_LOCAL_USER_ROLES.ASSIGNMENT_TYPE IN ('D','B'))");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.EXPIRATION_DATE IS NULL or WF_LOCAL_USER_ROLES.EXPIRATION_DATE > sysdate) ");
        if ( _skipFutureAssignedGroups )
            roleQuery.append(" and  WF_LOCAL_USER_ROLES.START_DATE < sysdate ");

        return roleQuery.toString();
    }

    /**
     * Chooses the iterate query according to _currObjType.
     */
    private String iterateObjectsSQL(Schema schema, Map<String, Object> ops)
      throws ConnectorException
    {
        String sql = null;

        if ( _currObjType == ObjectType.ACCOUNT )
          sql = getAccountSQL( schema, ops, false );
        else if ( _currObjType.equals( ObjectType.ROLE ) )
          sql = getRoleSQL( schema, ops, false, null);
        else
          sql = getResponsibilitySQL( schema, ops, false, null );

        return sql;
    }

    /**
     * Builds the effective-date account query for the configured category, after
     * checkForEffectiveDate sets _effectiveDate. Each builder's query ends inside a WHERE clause,
     * so the filter is joined with ' and '. An empty column list means the schema has no
     * attributes, and the method throws.
     */
    private String getAccountSQL(Schema schema, Map<String, Object> ops, boolean isSingle)
    throws ConnectorException
    {
        String getAccountQuery = null;
        String csvList = buildColumnNames(schema, ops, isSingle);

        if (null != csvList) {
            checkForEffectiveDate();

            if (_userType.equals(UserTypes.ALL_EBS_USERS)) {
                getAccountQuery = getSQLForAllEBSUsers(csvList);
            } else if (_userType.equals(UserTypes.EMPLOYEE)) {
                getAccountQuery = getSQLForEmployee(csvList);
            } else if (_userType.equals(UserTypes.CONTRACTOR)) {
                getAccountQuery = getSQLForContractor(csvList);
            } else {
                getAccountQuery = getSQLForEmpAndContractor(csvList);
            }
            if (_filterCondition != null) {
                // Filter condition needs to be combined with WHERE clauses in the query formed.
                getAccountQuery = getAccountQuery + " and " + _filterCondition;
            }
            return getAccountQuery;
        } else
            throw new ConnectorException("The account schema does not have any attributes. Please add some attributes in the account schema before performing aggregation.");
    }


    /**
     * getAccountSQLForFutureData - creates the SQL query for retrieving future
     *    dated accounts.
     */
    private String getAccountSQLForFutureData(Schema schema, Map<String, Object> ops, boolean isSingle)
    throws ConnectorException
    {
        String getAccountQuery = null;
        String csvList = buildColumnNames(schema, ops, isSingle);
        if (null != csvList) {
            checkForEffectiveDate();
            if (_userType.equals(UserTypes.ALL_EBS_USERS)) {
                getAccountQuery = getSQLForAllFutureDatedEBSUsers(csvList);
                if (_filterCondition != null) {
                    getAccountQuery = getAccountQuery + " and " + _filterCondition;
                }
            } else if (_userType.equals(UserTypes.EMPLOYEE)) {
                getAccountQuery = getSQLForFutureDatedEmployees(csvList);
            } else if (_userType.equals(UserTypes.CONTRACTOR)) {
                getAccountQuery = getSQLForFutureDatedContractors(csvList);
            } else {
                getAccountQuery = getSQLForFutureDatedEmpAndContractors(csvList);
            }
            if ( _filterCondition != null && !_userType.equals(UserTypes.ALL_EBS_USERS))
            {
                // Filter condition needs to be combined with WHERE clauses in the query formed.
                getAccountQuery = getAccountQuery + " where " + _filterCondition;
            }
            return getAccountQuery;
        } else
            throw new ConnectorException("The account schema does not have any attributes. Please add some attributes in the account schema before performing aggregation.");
    }

    private String getSQLForAllEBSUsers(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(
                ",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP, EMAIL_ADDRESS,  FULL_NAME, ");
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(
                " then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");
        getAccountQuery.append(
                " (select CASE WHEN person_id IS NOT NULL THEN ROW_NUMBER() OVER (PARTITION BY person_id order by object_version_number desc) else 1 end as ROWNUMBER,");
        getAccountQuery.append(" fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(
                " ppf.EMPLOYEE_NUMBER, ppf.FULL_NAME, ppf.OBJECT_VERSION_NUMBER, ppf.PERSON_ID, ");
        getAccountQuery.append(
                " ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG, ppf.NPW_NUMBER from ");
        getAccountQuery.append(" (select START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from ");
        getAccountQuery.append(
                " (select CASE WHEN employee_id IS NOT NULL ");
        getAccountQuery.append(
                " THEN ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) ELSE 1 END AS ROWNUMBER, ");
        getAccountQuery.append(" START_DATE, END_DATE," + csvList);
        getAccountQuery.append(" from FND_USER ");
        getAccountQuery.append(" where start_date <= sysdate and (end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') or end_date is null)) where rownumber=1) fu ");
        getAccountQuery.append(" left outer join PER_ALL_PEOPLE_F ppf on fu.employee_id=ppf.person_id ");
        getAccountQuery.append(
                " and ppf.effective_end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') and ppf.effective_start_date <= sysdate)  fujoinppf )");
        getAccountQuery.append(" where rownumber=1 ");
        return getAccountQuery.toString();
    }

    private String getSQLForEmpAndContractor(String csvList) {

        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(
                ",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP, EMAIL_ADDRESS,  FULL_NAME, ");
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(
                " then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");
        getAccountQuery.append(" (select ROWNUMBERED_VIEW.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(
                " (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_end_date desc) as ROWNUMBER_PERSON_ID, fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(
                " ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(
                " ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG from ");
        getAccountQuery.append(" (select * ");
        getAccountQuery.append(
                " from (select ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) AS ROWNUMBER,");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null) ");
        getAccountQuery.append(" where rownumber=1) fu join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" (ppf.npw_number is not null or ppf.employee_number is not null) and  ");
        getAccountQuery.append("  ppf.effective_start_date <= sysdate) fujoinppf ) ROWNUMBERED_VIEW where ROWNUMBERED_VIEW.ROWNUMBER_PERSON_ID=1) papf where ( exists ");
        getAccountQuery.append(
                " ((select 'EMP_REC' from per_periods_of_service where date_start = ");
        getAccountQuery.append(
                " (select max(date_start) from per_periods_of_service where person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and date_start <= sysdate) and person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id and (actual_termination_date is null");
        getAccountQuery.append(
                " or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY'))))  ");
        getAccountQuery.append(" or exists");
        getAccountQuery.append(
                " ((select 'CONT_REC' from Per_Periods_Of_Placement where date_start = ");
        getAccountQuery.append(
                " (select max(date_start) from Per_Periods_Of_Placement where person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and date_start <= sysdate) and person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and (actual_termination_date is null or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY')))) ) ");
        return getAccountQuery.toString();
    }

    private String getSQLForEmployee(String csvList) {

        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(
                " ,to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, EMPLOYEE_NUMBER from ");
        getAccountQuery.append(" (select ROWNUMBERED_VIEW.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(
                " (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_end_date desc) as ROWNUMBER_PERSON_ID, fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(
                " ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(
                " ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG from ");
        getAccountQuery.append(" (select * ");
        getAccountQuery.append(
                " from (select ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) AS ROWNUMBER,");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null) ");
        getAccountQuery.append(" where rownumber=1) fu join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" (ppf.employee_number is not null) and  ");
        getAccountQuery.append(" ppf.effective_start_date <= sysdate) fujoinppf ) ROWNUMBERED_VIEW  where ROWNUMBERED_VIEW.ROWNUMBER_PERSON_ID=1) papf");
        getAccountQuery.append(" where papf.current_npw_flag is null ");
        getAccountQuery.append(" and exists");
        getAccountQuery.append(
                " (select 'EMP_REC' from per_periods_of_service where date_start =");
        getAccountQuery.append(
                " (select max(date_start) from per_periods_of_service where person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id");
        getAccountQuery.append(
                " and date_start <= sysdate) and person_id=papf.person_id ");
        getAccountQuery.append(
                " and Business_Group_Id=papf.Business_Group_Id and (actual_termination_date is null");
        getAccountQuery.append(
                " or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY')))  ");

        return getAccountQuery.toString();
    }

    private String getSQLForContractor(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, NPW_NUMBER AS EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select ROWNUMBERED_VIEW.* ");

        getAccountQuery.append(" from ");

        // get Person details related to User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_end_date desc) as ROWNUMBER_PERSON_ID, fujoinppf.* ");
        getAccountQuery.append(" from ");
        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG from ");
        getAccountQuery.append(" (select * ");
        getAccountQuery.append(" from (select ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) AS ROWNUMBER,");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null) ");
        getAccountQuery.append(" where rownumber=1) fu join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" (ppf.npw_number is not null) and  ");
        getAccountQuery.append(" ppf.effective_start_date <= sysdate) fujoinppf ) ROWNUMBERED_VIEW  where ROWNUMBERED_VIEW.ROWNUMBER_PERSON_ID=1) papf");
        getAccountQuery.append(" where papf.current_employee_flag is null ");

        getAccountQuery.append(" and exists");
        getAccountQuery.append(" (select 'CONT_REC' from Per_Periods_Of_Placement where date_start = ");
        getAccountQuery.append(" (select max(date_start) from Per_Periods_Of_Placement where person_id=papf.person_id ");
        getAccountQuery.append(" and Business_Group_Id=papf.Business_Group_Id and date_start <= sysdate) ");
        getAccountQuery.append(" and person_id=papf.person_id and Business_Group_Id=papf.Business_Group_Id and ");
        getAccountQuery.append(" (actual_termination_date is null or actual_termination_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') )) ");

        return getAccountQuery.toString();
    }


    private String getSQLForAllFutureDatedEBSUsers(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP, EMAIL_ADDRESS,  FULL_NAME, ");
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(" then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");

        // Apply row rank on User
        getAccountQuery.append(" (select CASE WHEN person_id IS NOT NULL THEN ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) else 1 end as ROWNUMBER,");
        getAccountQuery.append(" fujoinppf.* ");
        getAccountQuery.append(" from ");

        getAccountQuery.append(" (select fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER, ppf.FULL_NAME, ppf.OBJECT_VERSION_NUMBER, ppf.PERSON_ID, ");
        getAccountQuery.append(" ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG, ppf.NPW_NUMBER, ppf.EFFECTIVE_START_DATE from ");
        getAccountQuery.append(" (select START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from ");
        // Keep only the most recently created user per employee
        getAccountQuery.append(" (select CASE WHEN employee_id IS NOT NULL ");
        getAccountQuery.append(" THEN ROW_NUMBER() OVER (PARTITION BY employee_id order by creation_date desc) ELSE 1 END AS ROWNUMBER, ");
        getAccountQuery.append(" START_DATE, END_DATE," + csvList);
        getAccountQuery.append(" from FND_USER ");
        getAccountQuery.append(" where start_date > sysdate and (end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') or end_date is null)) where rownumber=1) fu ");
        getAccountQuery.append(" left outer join PER_ALL_PEOPLE_F ppf on fu.employee_id=ppf.person_id ");
        getAccountQuery.append(" and ppf.effective_end_date >= TO_DATE('" + _effectiveDate + "', 'MM/DD/YYYY') and ppf.effective_start_date > sysdate) ");
        getAccountQuery.append(" fujoinppf )");
        getAccountQuery.append(" where rownumber=1 ");

        return getAccountQuery.toString();
    }

    private String getSQLForFutureDatedEmployees(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select fujoinppf.* ");

        getAccountQuery.append(" from ");

        // Apply row rank on User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) as ROWNUMBER, fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG ");
        getAccountQuery.append(" from (select ");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null ");
        getAccountQuery.append(" and start_date > sysdate) fu ");
        getAccountQuery.append(" join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" ppf.employee_number is not null and ppf.current_npw_flag is null and ppf.effective_start_date > sysdate) fujoinppf ");
        getAccountQuery.append(" where fujoinppf.ROWNUMBER=1)");
        return getAccountQuery.toString();
    }

    private String getSQLForFutureDatedContractors(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, NPW_NUMBER AS EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select fujoinppf.* ");

        getAccountQuery.append(" from ");

        // Apply row rank on User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) as ROWNUMBER, fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG ");
        getAccountQuery.append(" from (select ");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null ");
        getAccountQuery.append(" and start_date > sysdate) fu ");
        getAccountQuery.append(" join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" ppf.npw_number is not null and ppf.current_employee_flag is null and ppf.effective_start_date > sysdate) fujoinppf ");
        getAccountQuery.append(" where fujoinppf.ROWNUMBER=1)");

        return getAccountQuery.toString();
    }

    private String getSQLForFutureDatedEmpAndContractors(String csvList) {
        StringBuilder getAccountQuery = new StringBuilder();
        getAccountQuery.append("select ");
        getAccountQuery.append(csvList);
        getAccountQuery.append(",to_char(START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP,  FULL_NAME, ");
        getAccountQuery.append(" (case when EMPLOYEE_NUMBER is not null and CURRENT_NPW_FLAG is null ");
        getAccountQuery.append(" then EMPLOYEE_NUMBER when NPW_NUMBER is not null and CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when EMPLOYEE_NUMBER is not null and NPW_NUMBER is not null then ");
        getAccountQuery.append(" (case when CURRENT_EMPLOYEE_FLAG is null then NPW_NUMBER ");
        getAccountQuery.append(" when CURRENT_NPW_FLAG is null then EMPLOYEE_NUMBER end) ");
        getAccountQuery.append(" end) as EMPLOYEE_NUMBER from ");

        getAccountQuery.append(" (select fujoinppf.* ");

        getAccountQuery.append(" from ");

        // Apply row rank on User
        getAccountQuery.append(" (select ROW_NUMBER() OVER (PARTITION BY person_id order by effective_start_date asc) as ROWNUMBER, fu.*, ");
        getAccountQuery.append(" ppf.EMPLOYEE_NUMBER,ppf.NPW_NUMBER,ppf.FULL_NAME,ppf.OBJECT_VERSION_NUMBER,ppf.effective_end_date, ");
        getAccountQuery.append(" ppf.PERSON_ID, ppf.PERSON_TYPE_ID, ppf.BUSINESS_GROUP_ID,ppf.CURRENT_EMPLOYEE_FLAG, ppf.CURRENT_NPW_FLAG ");
        getAccountQuery.append(" from (select ");
        getAccountQuery.append(" START_DATE, END_DATE, " + csvList);
        getAccountQuery.append(" from FND_USER where employee_id is not null ");
        getAccountQuery.append(" and start_date > sysdate) fu ");
        getAccountQuery.append(" join PER_ALL_PEOPLE_F ppf ");
        getAccountQuery.append(" on fu.employee_id=ppf.person_id and ");
        getAccountQuery.append(" (ppf.employee_number is not null or ppf.npw_number is not null) and ppf.effective_start_date > sysdate) fujoinppf ");

        getAccountQuery.append(" where fujoinppf.ROWNUMBER=1)");

        return getAccountQuery.toString();
    }

    private String getObjectSQL(Schema schema, Map<String, Object> ops, boolean isSingle) throws ConnectorException {
        StringBuilder getObjectSQL = new StringBuilder();
        String csvList = buildColumnNames(schema, ops, isSingle);

        if (null != csvList) {
            getObjectSQL.append("select ");
            getObjectSQL.append(csvList);
            getObjectSQL.append(",to_char(FND_USER.START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(FND_USER.END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(FND_USER.START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(FND_USER.END_DATE, 'YYYYMMDD') as END_DATE_TEMP, PASSWORD_LIFESPAN_ACCESSES, PASSWORD_LIFESPAN_DAYS, FND_USER.EMAIL_ADDRESS,  PER_ALL_PEOPLE_F.FULL_NAME, ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null ");
            getObjectSQL.append(" then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER when PER_ALL_PEOPLE_F.NPW_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.NPW_NUMBER is not null then ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER end) ");
            getObjectSQL.append(" end) as EMPLOYEE_NUMBER from ");
            getObjectSQL.append(" FND_USER left outer join PER_ALL_PEOPLE_F ");
            getObjectSQL.append(" on (FND_USER.employee_id=PER_ALL_PEOPLE_F.person_id) and (trunc(sysdate) between ");
            getObjectSQL.append(" trunc(PER_ALL_PEOPLE_F.effective_start_date) and trunc(PER_ALL_PEOPLE_F.effective_end_date)) ");

            getObjectSQL.append(" where FND_USER.start_date <= sysdate and FND_USER.USER_NAME = ? ");
        }
        return getObjectSQL.toString();
    }

    private String getObjectSQLForFutureHires(Schema schema, Map<String, Object> ops) throws ConnectorException {
        StringBuilder getObjectSQL = new StringBuilder();
        String csvList = buildColumnNames(schema, ops, true);
        if (csvList != null) {
            getObjectSQL.append("select ");
            getObjectSQL.append(csvList);
            getObjectSQL.append(",to_char(FND_USER.START_DATE, 'YYYY/MM/DD') as START_DATE, to_char(FND_USER.END_DATE, 'YYYY/MM/DD') as END_DATE, to_char(FND_USER.START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(FND_USER.END_DATE, 'YYYYMMDD') as END_DATE_TEMP, PASSWORD_LIFESPAN_ACCESSES, PASSWORD_LIFESPAN_DAYS, FND_USER.EMAIL_ADDRESS,  PER_ALL_PEOPLE_F.FULL_NAME, ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null ");
            getObjectSQL.append(" then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER when PER_ALL_PEOPLE_F.NPW_NUMBER is not null and PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER is not null and PER_ALL_PEOPLE_F.NPW_NUMBER is not null then ");
            getObjectSQL.append(" (case when PER_ALL_PEOPLE_F.CURRENT_EMPLOYEE_FLAG is null then PER_ALL_PEOPLE_F.NPW_NUMBER ");
            getObjectSQL.append(" when PER_ALL_PEOPLE_F.CURRENT_NPW_FLAG is null then PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER end) ");
            getObjectSQL.append(" end) as EMPLOYEE_NUMBER from ");
            getObjectSQL.append(" FND_USER left outer join PER_ALL_PEOPLE_F ");
            //Need to fetch future dated employees using sysdate
            getObjectSQL.append(" on (FND_USER.employee_id=PER_ALL_PEOPLE_F.person_id) and ");
            getObjectSQL.append(" PER_ALL_PEOPLE_F.effective_start_date > sysdate ");

            getObjectSQL.append(" where FND_USER.start_date > sysdate and FND_USER.USER_NAME = ? order by PER_ALL_PEOPLE_F.effective_start_date asc ");
        }
        return getObjectSQL.toString();
    }

    private String getResponsibilitySQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeIdentity) throws ConnectorException {
        StringBuilder sql = new StringBuilder();
        sql.append("select r.responsibility_name, a.application_name as APPLICATION_NAME,"
                + "r.responsibility_id, r.APPLICATION_ID as APPLICATION_ID,"
                + "r.responsibility_key,");
        sql.append("" +
                " to_char(r.start_date, 'YYYY/MM/DD') as START_DATE " +
                ",to_char(r.end_date, 'YYYY/MM/DD') as END_DATE " +
                ",to_char(r.start_date, 'YYYYMMDD') as START_DATE_TEMP " +
                ",to_char(r.end_date, 'YYYYMMDD') as END_DATE_TEMP," +
                "");
        sql.append(" r.version, r.web_host_name,r.web_agent_name, r.description,d.data_group_name , da.application_name as DATA_GROUP_APPL_NAME, ");
        sql.append(" m.menu_name,re.request_group_name,ra.application_name as REQUEST_GROUP_APPL_NAME from ");
        sql.append("fnd_responsibility_vl r,fnd_application_vl a,fnd_application_vl da,fnd_data_groups d,fnd_menus m,fnd_request_groups re, fnd_application_vl ra ");
        sql.append("where a.application_id = r.application_id  and da.application_id = r.data_group_application_id ");
        sql.append(" and d.data_group_id = r.data_group_id and m.menu_id(+) = r. MENU_ID and r.request_group_id = re.request_group_id(+)");
        sql.append(" and ra.application_id(+) = r.group_application_id and r.version IN ('4','W','M') and a.application_id is not null ");

        if (_aggregateActiveGroups) {
            sql.append(" AND (r.end_date IS NULL OR r.end_date > TRUNC(SYSDATE)) ");
            sql.append(" AND (r.start_date <= TRUNC(SYSDATE)) ");
        }

        if (isSingle) {
            sql.append(" and r.responsibility_id = ?");
            if (_useResponsibilityWithApplication) {
                sql.append(" and r.application_id = ?");
            }
        } else {
            //return ALL responsibilities UNLESS filterCondition is specified
            //If filter is specified, it has first priority - we want to use it
            if (_filterCondition !=null) {
                sql.append(" and ").append(_filterCondition);
            } else {
                sql.append(" and r.responsibility_id > ? ");
                sql.append(" order by r.responsibility_id");
            }
        }

        return sql.toString();
    }

	private String getRoleSQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeIdentity) throws ConnectorException {

		StringBuilder groupAggregationQuery = new StringBuilder();

		// Framing the role aggregation query as follows depending on whether
		// Active role or all assigned roles are being requested
		groupAggregationQuery.append("SELECT WFR.NAME, WFR.DISPLAY_NAME, ");
		groupAggregationQuery.append("WFR.DESCRIPTION, WFR.START_DATE, ");
		groupAggregationQuery.append("WFR.EXPIRATION_DATE, ");
		groupAggregationQuery.append("WFR.STATUS, APPT.APPLICATION_NAME  ");

		// Checking if Active roles or Assigned roles needs to be aggregated
		if (!_aggregateActiveGroups) {
			groupAggregationQuery.append("FROM WF_LOCAL_ROLES WFR, FND_APPLICATION_VL APPT WHERE ");
		} else {
			groupAggregationQuery.append("FROM WF_ROLES WFR, FND_APPLICATION_VL APPT WHERE ");
		}

		// Constructing only the remainder of SQL for single object aggregation
		if (isSingle) {
			groupAggregationQuery.append("  WFR.NAME= ?  ");
		} else {
			if (_filterCondition != null)
				groupAggregationQuery.append(_filterCondition);
			else
				groupAggregationQuery.append("  WFR.NAME > ?");
		}
		groupAggregationQuery.append(" AND WFR.ORIG_SYSTEM_ID='0'  AND");
		groupAggregationQuery.append(" (WFR.OWNER_TAG=APPT.APPLICATION_SHORT_NAME)  ");
		groupAggregationQuery.append(" ORDER BY 1 ");
		return groupAggregationQuery.toString();
	}

	private String getOracleAppsVersion(Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet result = null;
		String version = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select RELEASE_NAME from fnd_product_groups");

		try {
			statement = this.getStatement(connection, sql.toString());
			result = this.executeStatement(statement, true);
			while (result.next()) {
				version = result.getString("RELEASE_NAME");
			}

		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {

			this.closeResult(result);
			this.closeStatement(statement);
			result = null;
			statement = null;
		}

		return version;
	}

	private String getObjectName(ResourceObject object) {
		String userName = object.getDisplayName();
		if (userName == null) {
			userName = object.getIdentity();
		}
		return userName;
	}

	private void handleEnableStatus(Map<String, Object> hMap) {

		Object startDate = hMap.get("START_DATE_TEMP");
		Object endDate = hMap.get("END_DATE_TEMP");

		int date_start = 0;
		int date_end = 0;

		try {
			if (null != startDate) {
				date_start = Integer.parseInt((String) startDate);
				if (log.isDebugEnabled())
					log.debug("date_start " + date_start);
			}
			if (null != endDate) {
				date_end = Integer.parseInt((String) endDate);
				if (log.isDebugEnabled())
					log.debug("date_end " + date_end);
			}

			if ((_iSysDate >= date_end && date_end != 0) || (_iSysDate < date_start)) {

				if (log.isDebugEnabled())
					log.debug("*******DISABLE***************");
				if (_currObjType == ObjectType.ACCOUNT) {
					hMap.put("IIQDisabled", new Boolean(true));
				} else {
					hMap.put("STATUS", "Disabled");
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("*******ENABLE***************");
				if (_currObjType == ObjectType.ACCOUNT) {
					hMap.put("IIQDisabled", new Boolean(false));
				} else {
					hMap.put("STATUS", "Enabled");
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Excpetion in handleEnableStatus for user " + hMap.get("USER_NAME"));
		}
	}

	/**
	 * Overriding this class to support iterating using Prepared statements.
	 */
	protected class OracleEBSObjectIterator extends JDBCObjectIterator {
		Map<String, Object> _ops = null;
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected PreparedStatement _statement;

		public OracleEBSObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con,
				Map<String, Object> options) {
			super(schema, statement, result, con);
			this._ops = options;
			this._connection = con;
			this._result = result;
			this._statement = statement;
			this._schema = schema;
			bCustomMetaDataVisted = false;

		}

		@Override
		public boolean hasNext() {
			boolean status = true;

			try {
				if (log.isDebugEnabled()) {
					log.debug(" Current count is  " + currentCount);
				}
				if (_currObjType == ObjectType.ACCOUNT) {
					if (!_processFutureDatedRecords) {
						if (_result.next()) {
							currentCount++;
							this.populateObject();
						} else if (_useEffectiveDate) {
							this.buildStatementAndResultSetForFutureDatedRecords();
							_processFutureDatedRecords = true;
							status = this.getFutureDatedUsers();
						} else {
							status = false;
						}
					} else {
						status = this.getFutureDatedUsers();
					}
				} else {
					if (_result.next()) {
						currentCount++;
						this.populateObject();
					} else if (currentCount < _chunkSize) {
						status = false;
					} else {
						currentCount = 0;
						status = this.getNextChunkofUsers();
					}
				}

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return status;
		}

		@Override
		public ResourceObject next() {

			if (_next != null)
				return _next;
			else
				throw new NoSuchElementException();
		}

		public void populateObject() throws ConnectorException {

			try {

				if (_currObjType != ObjectType.ACCOUNT) {

					if (currentCount == _chunkSize) {
						if (_currObjType == ObjectType.ROLE) {
							_lastEntityName = _result.getString("NAME");
						} else {
							_lastRespId = _result.getLong("RESPONSIBILITY_ID");
						}
					}
				}

				_next = buildObject(_connection, this.getSchema(), _result, _ops, false);

			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Exception in populateObject method " + e);
				throw new ConnectorException(e);
			}
		}

		/**
		 * Delegates to the method that builds the next future dated user
		 * which has not already been fetched.
		 *
		 * @return true if a future dated user was built, false if there are
		 *         no more future dated users.
		 * @throws ConnectorException
		 */
		private boolean getFutureDatedUsers() throws ConnectorException {

			boolean builtFutureDatedUser = false;
			try {

				builtFutureDatedUser = this.buildFutureDatedObjectIfNotAlreadyFetched();

				return builtFutureDatedUser;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception in the getFutureDatedUsers method. Exception: " + e);
				}
				throw new ConnectorException(e);
			}
		}

		/**
		 * Closes the current cursors and executes the query for future dated
		 * account records.
		 *
		 * @throws ConnectorException
		 */
		private void buildStatementAndResultSetForFutureDatedRecords() throws ConnectorException {

			try {

				this.closeOpenCursors();

				String sql = getAccountSQLForFutureData(_schema, _ops, false);

				if (log.isInfoEnabled()) {
					log.info("SQl query is for retrieving future dated users is : " + sql);
				}

				_statement = _connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);

				_statement.setFetchSize(_chunkSize);

				_result = executeStatement(_statement, true);

				_result.setFetchSize(_chunkSize);

			} catch (Exception e) {

				// Setting this to true as we don't want to fetch all users
				// again just to fetch future dated records.
				_processFutureDatedRecords = true;
				if (log.isErrorEnabled()) {
					log.error("Exception while buildStatementAndResultSetForFutureDatedRecords. Exception: " + e);
				}
				throw new ConnectorException(e);
			}

		}

		/**
		 * Moves through the future dated records, skipping users that have
		 * already been fetched, and builds the next object.
		 *
		 * @return true if an object was built, false if no records remain.
		 * @throws ConnectorException
		 */
		private boolean buildFutureDatedObjectIfNotAlreadyFetched() throws ConnectorException {

			boolean objectCanBeBuilt = false;
			try {

				while (!objectCanBeBuilt) {

					if (_result.next()) {

						String userName = _result.getString("USER_NAME");

						if (!_processedRecords.isEmpty() && _processedRecords.contains(userName)) {
							if (log.isInfoEnabled()) {
								log.info("Skipping future dated user: " + userName
										+ " , as it has already been fetched.");
							}
						} else {

							objectCanBeBuilt = true;
							currentCount++;
							populateObject();
						}
					} else {
						if (log.isInfoEnabled()) {
							log.info(
									"Either there are no future dated records on the managed system or all the future dated records have been processed.");
						}
						return objectCanBeBuilt;
					}
				}
				return objectCanBeBuilt;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception in the buildFutureDatedObjectIfNotAlreadyFetched method. Exception: " + e);
				}
				throw new ConnectorException(e);
			}
		}

		/**
		 * This method is responsible for fetching next chunk of roles or
		 * responsibilities, starting after the last fetched role name or
		 * responsibility id.
		 *
		 * @return true if another object was built from the next chunk.
		 */
		public boolean getNextChunkofUsers() {
			boolean more = false;
			if (log.isDebugEnabled()) {
				log.debug("FETCH NEXT ORACLE APPS  Entity " + _lastEntityName);
			}
			try {

				this.closeOpenCursors();

				IterateSQLData();

				_result.last();
				int rowcount = _result.getRow();
				_result.beforeFirst(); // to come back to the top

				if (rowcount == 0) {
					more = false;
					this.closeOpenCursors();
				} else {
					if (_result.next()) {
						currentCount++;
						this.populateObject();
						more = true;
					}
				}

				return more;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception in the getNextChunkofUsers method. Exception: " + e);
				}
				throw new RuntimeException(e);
			}
		}

		public void IterateSQLData() throws GeneralException {
			String sql = null;
			try {
				sql = iterateObjectsSQL(_schema, _ops);
				if (log.isDebugEnabled()) {
					log.debug("IterateSQLData Sql query is " + sql);
				}
				_statement = getStatement(_connection, sql);

				_statement.setMaxRows(_chunkSize);

				if (_currObjType == ObjectType.ROLE) {

					_statement.setString(1, _lastEntityName);
				} else {

					_statement.setLong(1, _lastRespId);
				}
				_result = executeStatement(_statement, true);

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception while getting next chunk of users. Exception: " + e);
				}
				throw new GeneralException(e);
			}
		}

		public void closeOpenCursors() {
			try {
				if (null != _statement) {
					_statement.close();
					_statement = null;
				}

				if (null != _result) {
					_result.close();
					_result = null;
				}

			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Exception in closeOpenCursors ", e);
			}
		}

		@Override
		public void close() {
			this.closeOpenCursors();
			try {

				if (_connection != null) {
					_connection.close();
					_connection = null;
				}
				if (null != _connCacheMap) {
					_connCacheMap.clear();
				}

				if (null != iiqCustomAttributeList) {
					iiqCustomAttributeList.clear();
					iiqCustomAttributeList = null;
				}

				if (log.isInfoEnabled()) {
					log.info("Aggregation is completed. ");
				}

			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error("Failure closing JDBC connection: " + e.getMessage(), e);
				}
			}
			_connection = null;
			_statement = null;
			_result = null;

		}

	}

	/**
	 * Builds a SQL condition from a leaf filter.
	 *
	 */
	private String extractFilterCriteria(Filter filter) throws ConnectorException {
		String str = null;
		try {

			Filter.LeafFilter leaf = (Filter.LeafFilter) filter;

			if (null != leaf) {
				String property = leaf.getProperty();
				String value = (String) leaf.getValue();
				// Escape quotes so the value stays inside the SQL literal
				if (value != null) {
					value = value.replace("'", "''");
				}
				String oper = leaf.getOperation().name();

				if (oper.equals("EQ")) {
					str = property + " = '" + value + "'";
				} else if (oper.equals("GT")) {
					str = property + " > '" + value + "'";
				} else if (oper.equals("LT")) {
					str = property + " < '" + value + "'";
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in the extractFilterCriteria method. Exception: " + e);
			}

			throw new ConnectorException("Exception in the extractFilterCriteria method. Exception: " + e);
		}
		return str;
	}

	private void checkForEffectiveDate() throws ConnectorException {

		String datePattern = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}";

		_effectiveDate = getStringAttribute("effectiveDate");

		if (Util.isNullOrEmpty(_effectiveDate)) {

			SimpleDateFormat dFormat = new SimpleDateFormat("MM/dd/yyyy");

			try {

				java.util.Date date = _dateformatter.parse(_sysDate.toString());
				_effectiveDate = dFormat.format(date);

				_attributeToAddMap = new HashMap<String, Object>();

				_attributeToAddMap.put("effectiveDate", _effectiveDate);

				saveConnectorState(_attributeToAddMap);

			} catch (java.text.ParseException e) {
				if (log.isWarnEnabled())
					log.warn(" Exception while parsing effective_date: " + _sysDate);

			}
		} else if (!(_effectiveDate.matches(datePattern))) {
			throw new ConnectorException("Provide proper effectiveDate.The valid format is 'MM/dd/yyyy'");
		}

	}

	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request) throws SchemaNotDefinedException {
		Schema schema = null;
		if (request.isGroupRequest()) {
			schema = getSchema(request.getType(), false);
			if (null == schema)
				schema = getSchema("group");
		} else {
			schema = getSchema("account");
		}
		return schema;
	}

	/**
	 * This method uses an API to set the party ID for the user.
	 *
	 * @param nativeIdentity
	 *            The user name of the user.
	 * @param partyIDRequest
	 *            Attribute request containing the party ID value for the
	 *            person.
	 * @param connection
	 *            Active JDBC connection.
	 */
	private void setPersonPartyID(String nativeIdentity, ProvisioningPlan.AttributeRequest partyIDRequest,
			Connection connection) throws ConnectorException {

		CallableStatement partyIdStmt = null;
		try {

			partyIdStmt = connection.prepareCall("Begin fnd_user_pkg.AssignPartyToUser(?, ?); end;");
			partyIdStmt.setString(1, nativeIdentity);
			partyIdStmt.setInt(2, Integer.parseInt(partyIDRequest.getValue().toString()));

			partyIdStmt.execute();

		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error("Person Party ID  can not be set For User " + nativeIdentity + e.getMessage(), e);
			// Adding this exception info to warning object instead of
			// failing the request.
			if (null == iiqWarning) {
				iiqWarning = new ArrayList<String>();
			}

			iiqWarning.add("Person Party ID  can not be set For User  " + nativeIdentity + e.getMessage());
		} finally {
			closeStatement(partyIdStmt);
		}
		return;
	}

	private boolean ifProxyFeatureEnabled() {

		if (Util.isNullOrEmpty(getStringAttribute("sptProxyEBSUser"))
				&& Util.isNullOrEmpty(getStringAttribute("branoBexEBSUser"))) {
			return false;
		}
		return true;
	}

	public void initializeSession(Connection connection, boolean isSelfPasswordChangeRequest) {
		StringBuilder initializeSessionQuery = new StringBuilder();

		CallableStatement initializeSessionStatement = null;
		try {

			String configSptEBSUser = getStringAttribute("sptProxyEBSUser");
			String configEBSUserOld = getStringAttribute("branoBexEBSUser");

			// if it is not the case of self change password only
			if (!isSelfPasswordChangeRequest) {
				if (!Util.isNullOrEmpty(configEBSUserOld))
					setUserIdForProvisioning(connection, "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?",
							configEBSUserOld);

				// This lookup runs after the one for branoBexEBSUser.
				if (!Util.isNullOrEmpty(configSptEBSUser))
					setUserIdForProvisioning(connection, "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?",
							configSptEBSUser);

			}
			initializeSessionQuery.append("Begin FND_GLOBAL.APPS_INITIALIZE( user_id=> ");
			initializeSessionQuery.append(" ? ");
			initializeSessionQuery.append(", resp_id=> ");
			initializeSessionQuery.append(" ? ");
			initializeSessionQuery.append(" ,resp_appl_id=>  ?");
			initializeSessionQuery.append("); END;");

			if (log.isDebugEnabled())
				log.debug("initializeSessionQuery " + initializeSessionQuery.toString());

			initializeSessionStatement = connection.prepareCall(initializeSessionQuery.toString());
			initializeSessionStatement.setInt(1, loggedInUserId);
			initializeSessionStatement.setInt(2, Responsibility_ID);
			initializeSessionStatement.setInt(3, Application_ID);
			initializeSessionStatement.execute();

		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception is " + e.getMessage());
		} finally {
			closeStatement(initializeSessionStatement);
			initializeSessionStatement = null;
		}
	}
}
