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

public class OracleEBSConnector extends JDBCConnector {

    /**
     * Static so the nested UserTypes enum can log through it as well.
     */
    private static Log log = LogFactory.getLog(OracleEBSConnector.class);

    /** Connector Name **/
    public static String TYPE = "Oracle Applications";

    /** Account Table Name **/
    public static String USER_EMP_TABLE = "PER_PEOPLE_F";
    public static String USER_CUST_TABLE = "RA_CUSTOMERS";

    /** Role Related Table Name **/
    public static String ROLE_APP_TABLE = "FND_APPLICATION_VL";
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
     * Older configurations name the responsibility object type "group". getObject still treats
     * that name as a responsibility.
     */
    public static final String ATTR_DEPRECATED_GROUP_OBJECT = "group";

    /** OracleEBS Account Attributes **/
    private static final String ATTR_USERNAME = "USER_NAME";
    private static final String ATTR_USERID = "USER_ID";
    private static final String ATTR_START_DATE = "START_DATE";
    private static final String ATTR_END_DATE = "END_DATE";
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
    private static final String FUTURE_DATED_ENTITLEMENT_ASSIGNMENT = "1";
    private static final String ASSIGNMENT_STATUS = "ASSIGNMENT_STATUS";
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
    private static final String ATTR_PERSON_PARTY_ID = "person_party_id";

    /** OracleEBS Table Names **/
    private static final String USERS_TABLE = "FND_USER";
    private static final String FND_USER_TABLE_ALIAS = "FND_USER.";
    private static final String RESPONSIBILITIES_TABLE = "FND_RESPONSIBILITY_VL";
    private static final String ROLES_TABLE = "WF_ROLES";

    /** Status attribute values for the accounts **/
    private static final String INACTIVE = "INACTIVE";

    /** Schema Attribute Options **/
    private static final String ACCOUNT_SCHEMA_QUERY = "SELECT * FROM FND_USER";
    private static final String ROLE_SCHEMA_QUERY = "SELECT * FROM WF_ROLES";
    private static final String RESPONSIBILITY_SCHEMA_QUERY = "SELECT * FROM FND_RESPONSIBILITY_VL";

    /** Supported multi-value attribute subtypes. **/
    private static final String ATTR_STRING = "string";

    /** Options to get a user list **/
    private static final String DBA_USER_QUERY = "SELECT USER_ID FROM DBA_USERS WHERE USERNAME = ?";
    private static final String FND_USER_QUERY = "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?";

    /** Chunk To Fetch */
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

    /** account schema attributes **/
    private static final String PASSWORD = "password";

    /* To store custom meta data */
    public List<String> iiqCustomAttributeList = null;
    /**
     * False until the first account lookup has loaded the custom metadata. After that it stays
     * true for this instance.
     */
    private boolean bCustomMetaDataVisted;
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
    private static final String SELF_SERVICE_WEB_APPLICATION = "Self_Service Web Application";
    private static final String ORACLE_MOBILE_APPLICATION = "Oracle Mobile Application";

    /** For Password Attribute **/
    private static final String USERNAME = "USERNAME";

    /**
     * Configuration parameters applications to distinguish responsibilities with same names
     */
    private static final String CONFIG_USE_RESPONSIBILITY_WITH_APPLICATION = "useResponsibilityWithApplication";
    /**
     * Used only when responsibilities are combined with their application name. It separates the
     * two parts, and the constructor falls back to the default below when it is not set.
     */
    private static final String CONFIG_SEPARATOR_FOR_RESP_AND_APPLICATION = "responsibilityApplicationSeparator";
    private static final String DEFAULT_SEPARATOR_FOR_RESPONSIBILITY_AND_APPLICATION = "~";
    private static final String APPLICATION_SHORT_NAME = "APPLICATION_SHORT_NAME";
    private static final String NAME = "NAME";

    private boolean _useResponsibilityWithApplication;
    private String _responsibilityApplicationSeparator;

    /** Attributes to remove from the rule state. */
    private static final List<String> _attrsToRemove =
        Arrays.asList(ATTR_RESPONSIBILITIES, ATTR_ROLES,
                     ATTR_START_DATE, ATTR_STATUS, ATTR_END_DATE,
                     ATTR_PASSWORD_EXPR, ATTR_CUST_NAME, ATTR_FULL_NAME,
                     ATTR_EMP_NUM, ATTR_PASSWORD_NO_OF_DAYS);

    /** Attributes required to differentiate user during aggregation */
    private static final String USERS_TO_AGGREGATE = "usersToAggregate";
    private static final String EMPLOYEE = "employee";
    private static final String EMPLOYEE_AND_CONTRACTOR = "employeeAndContractor";
    private static final String CONTRACTOR = "contractor";
    private static final String ALL_EBS_USERS = "allEBSUsers";

    private UserTypes _userType;
    private String _sysDate;
    private int _iSysDate;
    private String _applicationID;
    /**
     * Static, so its value is shared by every connector instance in the same class loader rather
     * than held per application.
     */
    private static boolean _isRole = false;
    private Map<String, String> _futureUserDetails;
    private String _effectiveDate;
    /**
     * Default chunk size, used unless a configured "chunkToFetch" value replaces it.
     */
    private int _chunkSize = 1000;
    private int currentCount = 0;
    private int loggedInUserId;
    private Map<String, Object> _attributeToAddMap = null;
    private List<String> _processedRecords;
    private boolean _processFutureDatedRecords = false;
    private String _filterCondition = null;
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

    enum UserTypes {
        EMPLOYEE,
        CONTRACTOR,
        EMPLOYEE_AND_CONTRACTOR,
        ALL_EBS_USERS;

        /**
         * Matching is exact and case-sensitive. A null or empty value falls back to ALL_EBS_USERS,
         * but a non-empty value that matches none of the four names returns null rather than the
         * default, so callers must handle a null user type.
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
     * Starts as UNKNOWN and is set again on every getObject call, so it reflects only the most
     * recent lookup.
     */
    private ObjectType _currObjType = ObjectType.UNKNOWN;
    private boolean _isCustomerDetailReqd = true;
    private SimpleDateFormat _dateformatter;
    private SimpleDateFormat _displayDateformatter;
    private Map<String, Object> _ruleState;
    AttributeDefinition _custName;
    AttributeDefinition _rolesDef;
    AttributeDefinition _respDef;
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
    private boolean _disableCaching = false;
    private boolean _disableIndirectConnection = false;
    private boolean _aggregateActiveGroups = true;
    private boolean _aggregateActiveAccounts = true;
    private boolean _useEffectiveDate = false;
    private boolean _skipFutureAssignedGroups = true;

    /** For Responsibility **/
    private static final int Responsibility_ID = 20873;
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
        // A missing or empty separator setting falls back to "~". The configured value is
        // otherwise used as given, without trimming.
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
        // The users-to-aggregate setting is read from the schema's configuration, and the account
        // flag is passed so the lookup applies to the matching schema kind.
        _userType = UserTypes.getUserType(Util.otos(getSchemaConfig(schema, USERS_TO_AGGREGATE,
                        isAccount(schema))));
    }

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
        // Always true here, since getObject builds exactly one object.
        boolean isSingle = true;

        try {
            // Reset the rule state before building the object
            _ruleState = new HashMap<String, Object>();
            // A null or empty identity is reported as not found rather than as a configuration
            // error. The rule state is reset first, so nothing from an earlier call survives.
            if(null == identity || identity.length() == 0) {
                throw new ObjectNotFoundException("Object not found: " +
                                                  identity + " on Oracle EBS Server.");
            }

            if (objectType == null) {
                throw new ConnectorException("Expected a valid object type " +
                                             "but received null");
            } else if (objectType.equals("account")) {
                _processedRecords = new ArrayList<String>();
                _currObjType = ObjectType.ACCOUNT;
            } else if ((!objectType.equals(ObjectType.RESPONSIBILITY.toString())) && (!objectType.equals(ATTR_DEPRECATED_GROUP_OBJECT))) {
                _currObjType = ObjectType.ROLE;
            } else {
                _currObjType = ObjectType.RESPONSIBILITY;
            }

            if (_currObjType == ObjectType.ACCOUNT) {
                // Account names are upper-cased before being bound, so lookups match regardless of
                // the case the caller used.
                identity = identity.toUpperCase();

                // Identifying attribute definitions
                _custName = schema.getAttributeDefinition(ATTR_CUST_NAME);
                _respDef = schema.getAttributeDefinition(ATTR_RESPONSIBILITIES);
                _rolesDef = schema.getAttributeDefinition(ATTR_ROLES);

                // Custom attribute metadata is read on the first account lookup only and kept for
                // the life of this connector instance.
                if(!bCustomMetaDataVisted) {
                    getCustomConfigParameter();
                    bCustomMetaDataVisted = true;
                }
            }

            // Identify whether to aggregate the inactive/terminated accounts
            checkIsAggregateActive();

            // Create the JDBC connection & statements
            connection = getConnection(schema, options);

            // The database's current date is read on the same connection before the SQL is built,
            // so the lookup does not depend on the application server's clock.
            getSystemDate(connection);

            String sql = fetchObjectSQL(schema, identity, options);

            statement = getStatement(connection, sql);

            if(log.isDebugEnabled()) {
                log.debug("getObject SQL " + sql);
            }

            // Accounts and roles bind the identity as the single parameter. Responsibilities bind
            // through their own helper because their statement takes its parameters differently.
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

            // Only the first matching row is used. Any further rows for the same identity are
            // ignored.
            if (result.next()) {
                object = buildObject(connection, schema, result,
                                     options, isSingle);
            }
            else {
                // Only accounts get a second lookup. A responsibility or role that the main query
                // misses is reported as not found straight away.
                if(_currObjType != ObjectType.ACCOUNT) {
                    throw new ObjectNotFoundException("Object not found: " +
                            identity + " on Oracle EBS Server.");
                }
                // The first statement and result are closed before the variables are reused for
                // the future-hire query. Otherwise they would never be closed, because the finally
                // block only sees the last objects assigned.
                closeStatement(statement);
                closeResult(result);

                // This second query covers accounts the main query does not return, using the same
                // upper-cased identity as its only bind parameter. If it also finds nothing, the
                // account is reported as not found.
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

    @Override
    public void testConfiguration()
       throws ConnectionFailedException, ConnectorException {
        Connection connection = null;
        try {
            // The account schema supplies the connection settings for the test. Options are null
            // because no aggregation or lookup options apply here.
            Schema schema = this.getSchema("account");
            connection = this.getConnection(schema, null);
            // Reading the server version proves both the connection and query access. The result
            // is only logged.
            String version = getOracleAppsVersion(connection);
            if (log.isDebugEnabled()) {
                log.debug("Oracle EBS server version is " + version);
            }
        } catch(ConnectorException e) {
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            String strStackTrace = sWriter.toString();

            // The printed trace includes the cause chain, so a ClassNotFoundException nested
            // anywhere under the ConnectorException is reported as an invalid JDBC driver. Every
            // other ConnectorException is rethrown unchanged.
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

}
