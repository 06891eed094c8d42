/*
 * Exposes an Oracle EBS database through JDBC as a connector. Users in FND_USER become account
 * objects and responsibilities in FND_RESPONSIBILITY_VL become group objects; the connector also
 * authenticates users and applies provisioning plans by calling the FND_USER_PKG and
 * FND_RESPONSIBILITY_PKG PL/SQL procedures. Reads go from getObject or iterateObjects through the
 * SQL builders to buildObject, which adds the enabled status, password policy, employee or
 * customer details and roles. Writes go from provision through handleObjectRequest to create,
 * modify, delete, enable or disable, which collect attribute requests into maps and build call
 * strings whose ? marks are bound in the same order. Entry points set the shared _currObjType that
 * the helpers read, and getSystemDate caches the database date in _sysDate and _iSysDate before
 * any date comparison.
 */
package branobex.connector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * <p>
 * Oracle Applications (Oracle EBS) Connector implementation.
 * </p>
 * <p>
 * This connector supports iterate, aggregate and refresh of Oracle EBS users or
 * responsibilities. It supports provisioning operation namely
 * create,modify,delete,disable,enable.
 * </p>
 * <p>
 * It supports following application config parameter.
 * disableConnectionCache:This parameter governs whether to cache the roles or
 * not. Valid values are Y or N. disableStmtCache:This parameter governs whether
 * to cache statements. Valid values are Y and N.
 * </p>
 *
 */
public class OracleAppsConnector extends JDBCConnector {

    /**
     * Logging
     */
    private static Log log = LogFactory.getLog(OracleAppsConnector.class);

    /**
     * Used to identify the type of this <code>Connector</code>.
     */
    public static String TYPE = "Oracle Applications";

    public static String USER_EMP_TABLE = "PER_PEOPLE_F";
    public static String USER_CUST_TABLE = "RA_CUSTOMERS";

    public static String ROLE_APP_TABLE = "FND_APPLICATION_VL";
    public static String ROLE_DGRP_TABLE = "FND_DATA_GROUPS";
    public static String ROLE_MENU_TABLE = "FND_MENUS";
    public static String ROLE_RGRP_TABLE = "FND_REQUEST_GROUPS";

    public static String OBJECT_ROLE_TABLE = "FND_USER_RESP_GROUPS_ALL";

    /**
     * Roles attribute
     */
    public static final String ATTR_ROLES = "ROLES";

    /**
     * Column names of FND_USER. Each string is used in three ways: as a schema attribute name, as
     * a result-set column label, and as a key in the attribute maps passed between
     * setUserAttributes, adjustUser, createUser and modifyUser. Renaming one changes all three
     * uses at once.
     */
    private static final String ATTR_USERNAME = "USER_NAME";
    private static final String ATTR_USERID = "USER_ID";
    private static final String ATTR_START_DATE = "START_DATE";
    private static final String ATTR_END_DATE = "END_DATE";
    /**
     * Aliases that getAccountSQL and getResponsibilitySQL give to the dates in yyyyMMdd form.
     * handleEnableStatus parses these as integers. START_DATE and END_DATE carry the yyyy/MM/dd
     * form that is shown on objects.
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
    /**
     * EMPLOYEE_NUMBER, FULL_NAME and CUSTOMER_NAME are not selected from FND_USER.
     * buildColumnNames strips them from the select, and addAttributes fills EMPLOYEE_NUMBER and
     * CUSTOMER_NAME with separate queries after the object is built.
     */
    private static final String ATTR_EMP_NUM = "EMPLOYEE_NUMBER";
    private static final String ATTR_FULL_NAME = "FULL_NAME";
    private static final String ATTR_CUST_ID = "CUSTOMER_ID";
    private static final String ATTR_CUST_NAME = "CUSTOMER_NAME";
    private static final String ATTR_SUPPLIER_ID = "SUPPLIER_ID";
    /**
     * Derived password-policy attributes. handlePasswordData sets PASSWORD_EXPR to None, Access or
     * Days and PASSWORD_NO_OF_DAYS from the lifespan columns; createUser and modifyUser turn the
     * pair back into the two lifespan arguments. PASSWORD_MODE is read only by createUser, and
     * PASSWORD_PRE_EXPIRY only by modifyUser.
     */
    private static final String ATTR_PASSWORD_EXPR = "PASSWORD_EXPR";
    private static final String ATTR_PASSWORD_NO_OF_DAYS = "PASSWORD_NO_OF_DAYS";
    private static final String ATTR_PASSWORD_MODE = "PASSWORD_MODE";
    private static final String ATTR_PASSWORD_PRE_EXPIRY = "PASSWORD_PRE_EXPIRY";

    /** responsibility attributes */
    private static final String ATTR_ROLENAME = "RESPONSIBILITY_NAME";
    private static final String ATTR_ROLEID = "RESPONSIBILITY_ID";
    private static final String ATTR_ROLE_KEY = "RESPONSIBILITY_KEY";
    /**
     * STATUS is computed, never read from a column. Groups get Enabled or Disabled from their
     * start and end dates, which is why buildColumnNames and buildAttributes leave it out of the
     * row read.
     */
    private static final String ATTR_STATUS = "STATUS";
    /**
     * VERSION is stored as the codes 4 or W. buildObject shows these as Oracle Application or
     * Self_Service Web Application, and createResponsibility maps those two labels back to the
     * codes.
     */
    private static final String ATTR_VERSION = "VERSION";
    private static final String ATTR_WEB_HOST = "WEB_HOST_NAME";
    private static final String ATTR_WEB_AGENT = "WEB_AGENT_NAME";

    private static final String ATTR_APP_ID = "APPLICATION_ID";
    private static final String ATTR_APP_NAME = "APPLICATION_NAME";

    private static final String ATTR_DGAPP_ID = "DATA_GROUP_APPLICATION_ID";
    private static final String ATTR_DGRP_ID = "DATA_GROUP_ID";
    private static final String ATTR_DGRP_NAME = "DATA_GROUP_NAME";
    private static final String ATTR_DGRP_APPL_NAME = "DATA_GROUP_APPL_NAME";

    private static final String ATTR_MENU_ID = "MENU_ID";
    private static final String ATTR_MENU_NAME = "MENU_NAME";

    private static final String ATTR_GAPP_ID = "GROUP_APPLICATION_ID";
    private static final String ATTR_RGRP_ID = "REQUEST_GROUP_ID";
    private static final String ATTR_RGRP_NAME = "REQUEST_GROUP_NAME";
    private static final String ATTR_RGRP_APPL_NAME = "REQUEST_GROUP_APPL_NAME";
    /**
     * Holds the same string as ATTR_DGRP_APPL_NAME. So when adjustResponsibility writes under this
     * constant, it fills the key that modifyResponsibility later reads under the other name.
     */
    private static final String ATTR_DATA_GROUP_APPL_NAME = "DATA_GROUP_APPL_NAME";

    /**
     * Specifies table name for the users.
     */
    private static final String USERS_TABLE = "FND_USER";

    /**
     * Specifies table name for the roles.
     */
    private static final String ROLES_TABLE = "FND_RESPONSIBILITY_VL";

    /**
     * Specifies the no of records to be fetched during connector iteration.
     */
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

    /**
     * Specifies the name of the attribute to hold password for an account
     * during create/modify.
     */
    private static final String PASSWORD = "password";

    /**
     * List of IIQ attributes which need to be retrieved from EBS server
     */
    public List<String> iiqCustomAttributeList = null;

    /**
     * UNKNOWN is the value until getObject, iterateObjects, authenticate or handleObjectRequest
     * first sets a type. create, modify and delete treat every value other than ACCOUNT as a
     * group.
     */
    enum ObjectType {
        UNKNOWN, ACCOUNT, GROUP
    }

    /**
     * Lookup types for Oracle Applications entities
     */
    enum OraApplType {
        /**
         * Each constant that checkOraApplType handles selects one lookup query by name or id.
         * ORA_APPL_RESP_ID returns two columns joined as id|application id; the other handled
         * types return a single column.
         */
        ORA_APPL_KEY,
        ORA_APPL_NAME, // Application name
        ORA_APPL_ID, // Application id
        ORA_APPL_DG, // Data group
        ORA_APPL_DGAPPL, // Data group app/unit
        ORA_APPL_DGAPPL_NAME, // Data group appl name
        ORA_APPL_MENU_NAME, // Menu Name
        ORA_APPL_MENU_ID, // Menu Id
        ORA_APPL_WEBH, // Web host
        ORA_APPL_WEBA, // Web agent
        ORA_APPL_RG, // request group
        ORA_APPL_RG_NAME, // request group name
        ORA_APPL_RGAPPL, // request group app/unit
        ORA_APPL_RGAPPL_NAME, // request group appl name
        ORA_APPL_RESP_ID
    }

    /**
     * enum which determines to what object to operate.
     */
    private ObjectType _currObjType = ObjectType.UNKNOWN;

    /**
     * Boolean which indicates whether its required to go to Customer
     * responsibility table
     */

    private boolean _isCustomerDetailReqd = true;

    /**
     * Date formatter which keeps date in tightly packed format
     */

    private SimpleDateFormat _dateformatter;

    /**
     * Date formatter which keeps date in Oracle EBS supported format
     */

    private SimpleDateFormat _displayDateformatter;

    /**
     * Rule state passed along while building object maps
     */
    private Map<String, Object> _ruleState = null;

    /**
     * Definitions looked up from the account schema at the start of getObject and iterateObjects.
     * buildObject runs the employee, customer and roles lookups only when the matching definition
     * is non-null, so a schema without these attributes skips those extra queries for every
     * object.
     */
    AttributeDefinition _empAttrs;
    AttributeDefinition _custName;
    AttributeDefinition _rolesDef;

    /** roles of all users, keyed by user name, loaded at start of iteration */
    private HashMap<String, List<String>> _connCacheMap;

    /**
     * Set true by iterateObjects when disableConnectionCache is Y. Roles are then read per user
     * instead of from _connCacheMap. Nothing in this class sets it back to false, so it stays true
     * for later iterations of the same instance.
     */
    private boolean _disableCaching = false;

    /**
     * Default Constructor taking the application from which this connector
     * should be created.
     *
     * @param app The application associated with this connector.
     */
    public OracleAppsConnector(Application app) {
        super(app);
        // The two formatters convert between the yyyy/MM/dd form that requests carry and the
        // yyyyMMdd form that is bound to procedures and compared as integers. checkDateFormat uses
        // both of them.
        _dateformatter = new SimpleDateFormat("yyyyMMdd");
        _displayDateformatter = new SimpleDateFormat("yyyy/MM/dd");
    }

    /**
     * Returns the type of connector.
     */
    @Override
    public String getConnectorType() {
        return TYPE;
    }

    /**
     * Retrieves resource object from Oracle EBS server and builds the
     * ResourceObject using schemaMap.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        Schema schema = getSchema(objectType);
        ResourceObject object = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        // True marks a single read. This makes buildObject query this object's roles directly
        // instead of taking them from the role cache that iteration fills.
        boolean isSingle = true;

        try {

            // A fresh rule state for each read. buildObject passes it on to buildMap.
            _ruleState = new HashMap<String, Object>();
            // Set ObjectType
            if (objectType.equals("account")) {
                _currObjType = ObjectType.ACCOUNT;
            } else if (objectType.equals("group")) {
                _currObjType = ObjectType.GROUP;
            }

            // An object type other than account or group leaves _currObjType as the previous call
            // set it, so this branch and fetchObjectSQL follow that older value.
            if (_currObjType == ObjectType.ACCOUNT) {
                // convert username to upper case as Oracle EBS is
                // case-sensitive
                // and usernames are stored in upper case.
                identity = identity.toUpperCase();
                _empAttrs = schema.getAttributeDefinition(ATTR_EMP_NUM);
                _custName = schema.getAttributeDefinition(ATTR_CUST_NAME);
                _rolesDef = schema.getAttributeDefinition(ATTR_ROLES);
                // Custom attributes are read once and then reused. The iterator constructor clears
                // the flag so that the next read loads them again; buildColumnNames uses the list
                // to drop those names from the select.
                if (!bCustomMetaDataVisted) {
                    getCustomConfigParameter();
                    bCustomMetaDataVisted = true;
                }
            }

            connection = getConnection(schema, options);

            // get system date
            getSystemDate(connection);
            // getSystemDate has just cached the database date that handleEnableStatus compares
            // with inside buildObject. fetchObjectSQL picks the account or responsibility query
            // from _currObjType; each query has one ? bound to the name.
            String sql = fetchObjectSQL(schema, identity, options);
            statement = getStatement(connection, sql);

            // The identity is escaped only after the SQL is built. It is then bound to the query's
            // single placeholder.
            if (null != identity) {
                identity = JdbcUtil.escapeSpecialCharactor(identity, JdbcUtil.ConnectorType.OracleApplications);
            }
            if (log.isDebugEnabled()) {
                log.debug("getObject SQL " + sql);
            }
            statement.setString(1, identity);
            result = this.executeStatement(statement, true);

            // Names are matched exactly: the account query uses the upper-cased name, and the
            // responsibility query uses the name as given. No row means ObjectNotFoundException,
            // which the first catch passes on unchanged.
            if (!result.next()) {
                throw new ObjectNotFoundException("Object not found: " + identity + " on Oracle EBS Server.");
            }

            // Receive the object from the result set with schema define
            // mapping of attributes.
            object = buildObject(connection, schema, result, options, isSingle);

        } catch (ObjectNotFoundException e) {
            // Not-found is rethrown unchanged. Every other failure, including errors from
            // buildObject, becomes a ConnectorException.
            throw e;
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            // The result set, statement and connection are closed on both success and failure, in
            // reverse order of opening.
            this.closeResult(result);
            this.closeStatement(statement);
            this.closeConnection(connection);

            result = null;
            statement = null;
            connection = null;
        }

        return (object);
    }

    /**
     * <p>
     * Test the connection using the proper application schema attributes.
     * </p>
     * <p>
     * Specifically we are trying to see if we can get a new connection and
     * read the release name of the Oracle EBS server.
     * </p>
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        Connection connection = null;
        try {
            // The account schema supplies the connection settings. Reading RELEASE_NAME from
            // fnd_product_groups proves both the login and access to EBS tables.
            Schema schema = getSchema("account");
            connection = getConnection(schema, null);
            String version = getOracleAppsVersion(connection);
            if (log.isDebugEnabled())
                log.debug("Oracle EBS server version is " + version);
        } catch (ConnectorException e) { // handling exception Connection
                                         // Failed: java.lang.ClassNotFound
            // Get stacktrace and get inner exception
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            String strStackTrace = sWriter.toString();
            // A missing JDBC driver class shows up deep in the cause chain. The printed stack
            // trace is therefore searched for ClassNotFoundException and reported as an invalid
            // driver; other connector errors pass through as thrown.
            if (strStackTrace.indexOf("java.lang.ClassNotFoundException") != -1) {
                throw new ConnectorException("Not a valid driver " + e.getMessage());
            }
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeConnection(connection);
            connection = null;
        }
    }

    /**
     * Constructs ResourceObjects for all the entities.
     */
    @Override
    public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException {
        Schema schema = getSchema(objectType);
        JDBCConnector.JDBCObjectIterator iterator = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet results = null;

        try {
            // get ObjectType and initialize chunkSize
            initObjectTypeAndChunkSize(objectType);

            // initialize rule state map
            _ruleState = new HashMap<String, Object>();

            // Same per-call definition lookup as in getObject. initObjectTypeAndChunkSize has
            // already rejected any type other than account or group.
            if (_currObjType == ObjectType.ACCOUNT) {
                _empAttrs = schema.getAttributeDefinition(ATTR_EMP_NUM);
                _custName = schema.getAttributeDefinition(ATTR_CUST_NAME);
                _rolesDef = schema.getAttributeDefinition(ATTR_ROLES);
                if (!bCustomMetaDataVisted) {
                    getCustomConfigParameter();
                    bCustomMetaDataVisted = true;
                }
            }

            // Only the exact value Y turns role caching off. Any other value, or a missing
            // attribute, keeps the current setting.
            String connCache = getStringAttribute("disableConnectionCache");
            if (null != connCache && connCache.equals("Y")) {
                _disableCaching = true;
                if (log.isDebugEnabled()) {
                    log.debug("_disableConnCaching is true ");
                }
            }

            // A local flag. With Y the inherited getConnection is used; otherwise a connection
            // with implicit statement caching is opened right here.
            boolean _disableStmtCahce = false;
            String stmtCache = getStringAttribute("disableStmtCache");
            if (null != stmtCache && stmtCache.equals("Y")) {
                _disableStmtCahce = true;
                if (log.isDebugEnabled()) {
                    log.debug("_disableStmtCahce is true ");
                }
            }

            if (_disableStmtCahce) {
                connection = getConnection(schema, options);
            } else {
                // get connection
                String driverClass = getStringAttribute("jdbcDriverClass");

                // The application attributes jdbcDriverClass and dbURL take precedence over the
                // schema's driverClass and url settings. user and password always come from the
                // schema.
                if (driverClass == null) {
                    driverClass = (String) this.getRequiredSchemaConfig(schema, "driverClass");
                }

                String url = getStringAttribute("dbURL");
                if (url == null) {
                    url = (String) this.getRequiredSchemaConfig(schema, "url");
                }
                String user = (String) this.getRequiredSchemaConfig(schema, "user");
                String password = this.getEncryptedSchemaConfig(schema, "password");

                // Loads the driver class by name so that DriverManager can find it. If the class
                // is missing, the exception leads to the catch below, which closes everything and
                // wraps it.
                Class.forName(driverClass);
                connection = DriverManager.getConnection(url, user, password);

                // The cast requires the driver to return an Oracle connection. Implicit caching
                // keeps up to 10 prepared statements for reuse, which serves the per-chunk and
                // per-object queries that iteration repeats.
                OracleConnection ocon = (OracleConnection) connection;

                ocon.setImplicitCachingEnabled(true);
                ocon.setStatementCacheSize(10);

            }

            // With caching on, one query loads every user's active responsibilities into
            // _connCacheMap before the first row is built. buildObject then takes each user's list
            // from the map instead of querying once per user.
            if (!_disableCaching) {
                // Preload the roles of all users in the map.
                _connCacheMap = new HashMap<String, List<String>>();
                getAllConnections(connection);
            }

            // get system date
            getSystemDate(connection);
            // The first chunk starts from %. Later chunks start from the last name of the previous
            // chunk. currentCount counts the rows of the current chunk and is shared with the
            // iterator, so it is reset here for a new iteration.
            _lastEntityName = "%";
            currentCount = 0;
            String sql = iterateObjectsSQL(schema, options);
            if (log.isDebugEnabled()) {
                log.debug("query is  " + sql);
            }
            statement = getStatement(connection, sql);

            // Fetch only _chunkSize no of data
            if (log.isDebugEnabled()) {
                log.debug("Chunk size is " + _chunkSize);
            }

            // setMaxRows
            statement.setMaxRows(_chunkSize);
            statement.setString(1, _lastEntityName);

            results = executeStatement(statement, true);
            // On success the iterator takes ownership of the statement, result set and connection
            // and closes them. Only the failure paths below close them here.
            iterator = new OracleAppsObjectIterator(schema, statement, results, connection, options);
        } catch (SQLException e) {
            this.closeResult(results);
            this.closeStatement(statement);
            this.closeConnection(connection);
            throw new ConnectorException(e);
        } catch (Exception e) {
            this.closeResult(results);
            this.closeStatement(statement);
            this.closeConnection(connection);
            throw new ConnectorException(e);
        }
        return iterator;
    }

    /**
     * Returns the list of custom attributes defined in the application
     * configuration.
     *
     * @return
     */
    public List getIIQCustomList() {
        return iiqCustomAttributeList;
    }

    /** Whether the custom attribute configuration has been read */
    private boolean bCustomMetaDataVisted;

    /**
     * Reads the customAttribute application attribute, which must be a List. Its names are kept in
     * iiqCustomAttributeList and removed from the generated SELECT lists. A missing attribute
     * clears the list; a value that is not a List throws and aborts the read that called this.
     */
    public void getCustomConfigParameter() throws Exception {
        Map<String, Object> _attrList = null;
        _attrList = this.getAttributes();
        if (null != _attrList) {
            Object tempAttrList = _attrList.get("customAttribute");
            if (null != tempAttrList) {
                if (!(tempAttrList instanceof List)) {
                    if (log.isDebugEnabled()) {
                        log.debug("customAttribute defined is not instance of List .Please change it accordingly");
                    }
                    throw new Exception("customAttribute defined is not instance of List. Please change it accordingly.");
                }
                iiqCustomAttributeList = (List) tempAttrList;

                if (null == iiqCustomAttributeList) {
                    if (log.isDebugEnabled())
                        log.debug("No custom attribute is defined in config parameter");
                } else {
                    if (log.isDebugEnabled())
                        log.debug("custom attr " + iiqCustomAttributeList);
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("attribute customAttribute not defined or the value is null.");
                iiqCustomAttributeList = null;
            }
        }
    }

    /**
     * Used to authenticate Oracle EBS users against Oracle EBS server.
     *
     */
    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException,
            ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        ResourceObject object = null;
        Connection connection = null;

        Schema schema = getSchema("account");
        // Authentication always works on accounts, so the shared object type is set before any
        // helper reads it.
        this._currObjType = ObjectType.ACCOUNT;

        try {

            connection = getConnection(schema, null);
            // convert username to upper case as Oracle EBS stores users in
            // upper case
            // and requires case-sensitive operation.
            String tempName = username.toUpperCase();
            // Existence is checked first, so an unknown user gets ObjectNotFoundException rather
            // than a failed login.
            if (null == checkifEntityExist(_currObjType, tempName, connection)) {
                if (log.isDebugEnabled()) {
                    log.debug("Object does not exist for user " + username);
                }
                throw new ObjectNotFoundException("Object not found: " + username + " on Oracle EBS Server.");
            }
            // check if account is endated
            boolean isAccountEndated = isAccountEndated(connection, tempName);

            // throw authentication failed if user is endated
            if (isAccountEndated) {
                if (log.isDebugEnabled()) {
                    log.debug("Authentication failure for user " + tempName + " user endated");
                }
                // An end-dated account fails here, before its password is checked at all. The
                // message is generic and does not say that the account is end-dated.
                throw (new AuthenticationFailedException(
                        "Login failed. Please verify your login information or contact the system administrator."));
            }

            // authenticate user.
            if (!validateLogin(tempName, password, connection)) {
                if (log.isDebugEnabled()) {
                    log.debug("Authentication failure for user " + tempName);
                }
                throw (new AuthenticationFailedException("Invalid username or password"));
            }

            // get object on success
            object = getObject("account", tempName, null);

            // check if password is expired
            if (checkifPasswdExpire(tempName, connection)) {
                if (log.isDebugEnabled()) {
                    log.debug("Password expire for user " + tempName);
                }
                // The object was read before this check so that the ExpiredPasswordException can
                // carry it back to the caller.
                throw new ExpiredPasswordException("Password expired for user " + tempName, object);
            }

        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (AuthenticationFailedException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeConnection(connection);
        }

        return (object);
    }

    /**
     * Used to determine if an Oracle EBS account is endated or not so that user
     * cannot login.
     */
    public boolean isAccountEndated(Connection connection, String user) throws ConnectorException {
        // Dates are read as yyyyMMdd text and compared as integers; in that form a later calendar
        // date is always the larger number.
        String enDate = null;
        boolean isEnDated = false;
        PreparedStatement cstmt = null;
        String startDate = null;
        // get system date.
        getSystemDate(connection);
        ResultSet result = null;
        int _iEnDate = 0;
        int _iStartDate = 0;
        int _isysDate = 0;
        StringBuffer sql1 = new StringBuffer();
        try {
            if (null != user) {
                user = JdbcUtil.escapeSpecialCharactor(user, JdbcUtil.ConnectorType.OracleApplications);
            }

            sql1.append("select to_char(start_date, 'YYYYMMDD') as START_DATE ," + "to_char(end_date, 'YYYYMMDD') as "
                    + "END_DATE from fnd_user where USER_NAME =?");
            String query = sql1.toString();
            cstmt = getStatement(connection, query);
            cstmt.setString(1, user);
            result = executeStatement(cstmt, true);
            if (result.next()) {
                startDate = result.getString(OracleAppsConnector.ATTR_START_DATE);
                enDate = result.getString(OracleAppsConnector.ATTR_END_DATE);
            }

            // A null end date leaves 0, which the test below treats as no end date. A null start
            // date leaves 0, and no system date is below 0.
            if (null != enDate) {
                _iEnDate = Integer.parseInt(enDate);
            }
            if (null != startDate) {
                _iStartDate = Integer.parseInt(startDate);
            }
            if (null != _sysDate) {
                _isysDate = Integer.parseInt(_sysDate);
            }

            // End-dated when today is on or after the end date, or before the start date. An end
            // date equal to today therefore already counts as ended, while a start date equal to
            // today does not block login.
            if ((_isysDate >= _iEnDate && _iEnDate != 0) || (_isysDate < _iStartDate)) {
                isEnDated = true;
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            this.closeStatement(cstmt);
            result = null;
            cstmt = null;
        }

        return (isEnDated);
    }

    /**
     * Method which returns schema attributed defined in the connector.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Schema> getDefaultSchemas() {

        List<Schema> schemas = new ArrayList<Schema>();
        // Add account schema
        Schema user = new Schema("account", USERS_TABLE);
        // Account attributes are all declared as strings. ROLES is added below as the only
        // multi-valued entitlement in the account schema.
        user.setIdentityAttribute(ATTR_USERID);
        user.setDisplayAttribute(ATTR_USERNAME);

        user.addAttributeDefinition(OracleAppsConnector.ATTR_USERNAME, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_USERID, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_START_DATE, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_END_DATE, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_DESCRIPTION, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_PASS_DATE, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_PASS_ACC_LEFT, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_PASS_LIFE_ACC, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_PASS_LIFE_DAYS, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_EMAIL_ADDR, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_FAX, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_EMP_ID, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_EMP_NUM, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_FULL_NAME, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_CUST_ID, "string");
        user.addAttributeDefinition(OracleAppsConnector.ATTR_CUST_NAME, "string");

        // ROLES comes from FND_USER_RESP_GROUPS_ALL, not from a FND_USER column. That is why
        // buildColumnNames and buildAttributes skip it and buildObject fills it.
        AttributeDefinition roles = new AttributeDefinition(ATTR_ROLES, "string");

        roles.setEntitlement(true);
        roles.setMultiValued(true);
        user.addAttributeDefinition(roles);

        schemas.add(user);

        // Add group schema
        Schema role = new Schema("group", ROLES_TABLE);
        // Responsibilities are identified by RESPONSIBILITY_ID and displayed by name. getObject
        // and provisioning look them up by responsibility name.
        role.setIdentityAttribute(ATTR_ROLEID);
        role.setDisplayAttribute(ATTR_ROLENAME);

        role.addAttributeDefinition(ATTR_ROLENAME, "string");
        role.addAttributeDefinition(ATTR_ROLEID, "string");
        role.addAttributeDefinition(ATTR_ROLE_KEY, "string");
        role.addAttributeDefinition(ATTR_START_DATE, "string");
        role.addAttributeDefinition(ATTR_END_DATE, "string");
        role.addAttributeDefinition(ATTR_DESCRIPTION, "string");
        role.addAttributeDefinition(ATTR_STATUS, "string");
        role.addAttributeDefinition(ATTR_VERSION, "string");
        role.addAttributeDefinition(ATTR_WEB_HOST, "string");
        role.addAttributeDefinition(ATTR_WEB_AGENT, "string");
        role.addAttributeDefinition(ATTR_APP_ID, "string");
        role.addAttributeDefinition(ATTR_APP_NAME, "string");
        role.addAttributeDefinition(ATTR_DGAPP_ID, "string");
        role.addAttributeDefinition(ATTR_DGRP_ID, "string");
        role.addAttributeDefinition(ATTR_DGRP_NAME, "string");
        role.addAttributeDefinition(ATTR_MENU_ID, "string");
        role.addAttributeDefinition(ATTR_MENU_NAME, "string");
        role.addAttributeDefinition(ATTR_GAPP_ID, "string");
        role.addAttributeDefinition(ATTR_RGRP_ID, "string");
        role.addAttributeDefinition(ATTR_RGRP_NAME, "string");

        schemas.add(role);

        return (schemas);
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Connection settings and their defaults. chunkToFetch defaults to 1000, the same value
        // initObjectTypeAndChunkSize falls back to when the attribute cannot be read.
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("user", "string", "Connection User", true, "apps"));
        config.add(new AttributeDefinition("password", "secret", "Password", false));
        config.add(new AttributeDefinition("url", "string", "url to the database.", true,
                "jdbc:oracle:thin:@<hostname>:<portno>:<SID>"));
        config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true,
                "oracle.jdbc.driver.OracleDriver"));
        config.add(new AttributeDefinition(CHUNK_SIZE_TO_FETCH, "int",
                "attribute which is used for getting n number of data " + "in one chunk during iteration", false,
                Integer.valueOf(1000)));
        return (config);
    }

    /**
     * @return A list of features supported by this <code>Connector</code>.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<Application.Feature>();

        features.add(Application.Feature.PROVISIONING);
        features.add(Application.Feature.ENABLE);
        features.add(Application.Feature.PASSWORD);
        features.add(Application.Feature.DISCOVER_SCHEMA);
        return (features);
    }

    /**
     * Method which is called for every service request.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
        // The plan-level result starts empty. It turns failed on the first failing request and
        // stays failed for all later ones.
        ProvisioningResult result = new ProvisioningResult();
        if (log.isDebugEnabled()) {
            log.debug("Provisioning started.");
        }
        ProvisioningPlan planCopy = null;
        if (plan == null) {
            throw new GeneralException("No plan found for requested operation");
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Provisioning plan: ");
                logPlan(plan);
            }
            // Requests run in plan order. Each one sets _currObjType through handleObjectRequest,
            // so the shared type matches the request being handled.
            List<AbstractRequest> requests = plan.getAllRequests();
            if (Util.size(requests) > 0) {
                for (AbstractRequest req : requests) {
                    // A failing request is recorded on both itself and the plan result, and the
                    // loop moves on to the next request. shouldRetry may mark the result for
                    // retry.
                    try {
                        if (null != req) {

                            // handle requests
                            handleObjectRequest(req);
                        }
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("\nException occured in handling Object Request. ", e);
                        }
                        String strActualError = e.getMessage();
                        result.addError(strActualError);
                        result.setStatus("failed");
                        shouldRetry(e, null, result);
                        req.setResult(result);
                        continue;
                    }

                    // Each successful request gets its own result; the plan result stays failed
                    // after a failed request.
                    ProvisioningResult requestResult = new ProvisioningResult();
                    // Each successful request gets its own committed result, separate from the
                    // plan result.
                    requestResult.setStatus("committed");
                    // The plan result becomes committed only while no earlier request has failed
                    // or asked for a retry.
                    if (!result.isFailed() && !result.isRetry())
                        result.setStatus("committed");
                    // Deletes have no object left to return. Other operations re-read the object
                    // so the result carries its current state. This re-read is outside the inner
                    // try, so an error here goes to the outer catch and ends processing of the
                    // remaining requests.
                    if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                        // Send object for request processing
                        String objectType = "account";
                        if (req.isGroupRequest()) {
                            objectType = "group";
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
            // Errors outside a single request mark the whole result failed. The result is still
            // returned rather than thrown.
            result.addError(e.getMessage());
            result.setStatus("failed");
        }
        if (log.isDebugEnabled()) {
            log.debug("Provisioning completed.");
            log.debug("Final plan: ");
            logPlan(plan);
        }
        return (result);
    }

    /**
     * Used to Enable a OracleEBS account.
     *
     * @throws ConnectorException
     */
    public void enable(AbstractRequest account) throws ConnectorException, ObjectNotFoundException {

        if (log.isDebugEnabled())
            log.debug("Enable " + account.getNativeIdentity());
        Connection connection = null;
        CallableStatement statement = null;
        String nativeIdentity = account.getNativeIdentity();
        // The identity is escaped here and again after the connection is opened. The last escaping
        // before binding is the value that reaches both queries.
        if (null != nativeIdentity) {
            nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity, JdbcUtil.ConnectorType.OracleApplications);
        }

        try {
            StringBuffer sql = new StringBuffer();
            // Reads the user's current start date as yyyyMMdd. getFormattedDate throws
            // ObjectNotFoundException when no user row matches, and the catch below rethrows it.
            sql.append("select to_char(start_date, 'YYYYMMDD') from fnd_user where user_name" + " like ?");
            if (log.isDebugEnabled()) {
                log.debug("Query1 is " + sql.toString());
            }
            Schema schema = getSchema("account");
            connection = getConnection(schema, null);
            nativeIdentity = account.getNativeIdentity();
            // escaping special char

            if (null != nativeIdentity) {
                nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity,
                        JdbcUtil.ConnectorType.OracleApplications);
            }
            String startDate = getFormattedDate(sql.toString(), connection, nativeIdentity);
            getSystemDate(connection);
            // Both dates are yyyyMMdd text, so comparing them as integers orders them by calendar
            // date. A start date later than today is replaced by today.
            int i_startDate = Integer.parseInt(startDate);
            int s_systemDate = Integer.parseInt(_sysDate);
            if (i_startDate > s_systemDate) {
                startDate = _sysDate;
            }
            sql = null;
            sql = new StringBuffer();
            sql.append("BEGIN ");

            // UpdateUser gets the same leading arguments that modifyUser uses: the name, a fixed
            // owner, no password, 0, the start date and a fixed literal end date. Enabling
            // therefore replaces any stored end date with that literal.
            sql.append("FND_USER_PKG.UpdateUser(?");
            nativeIdentity = account.getNativeIdentity();
            if (null != nativeIdentity) {
                nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity,
                        JdbcUtil.ConnectorType.OracleApplications);
            }
            sql.append(", 'SYSADMIN', null, 0, ?, to_date('22220101', 'YYYYMMDD')); END;");
            if (log.isDebugEnabled())
                log.debug("Query2 is " + sql.toString());
            statement = connection.prepareCall(sql.toString());
            statement.setString(1, nativeIdentity);
            // startDate cannot be null here, because parseInt above would have thrown. The second
            // placeholder is therefore always bound.
            if (null != startDate) {
                java.sql.Date st_date = null;
                st_date = formatToSQLDate(startDate);
                statement.setDate(2, st_date);
            }
            statement.execute();
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeStatement(statement);
            this.closeConnection(connection);
            statement = null;
            connection = null;
        }
        if (log.isDebugEnabled())
            log.debug(account.getNativeIdentity() + "Enabled.");
    }

    /**
     * Used to Disable a OracleEBS account.
     *
     * @throws ConnectorException
     */
    public void disable(AbstractRequest account) throws ConnectorException, ObjectNotFoundException {
        if (log.isDebugEnabled()) {
            log.debug("Disable " + account.getNativeIdentity());
        }
        Connection connection = null;
        CallableStatement statement = null;

        try {
            Schema schema = getSchema("account");
            connection = getConnection(schema, null);

            StringBuffer sql = new StringBuffer();
            sql.append("BEGIN ");
            // DisableUser takes only the user name, which is bound as the single parameter.
            sql.append("FND_USER_PKG.DisableUser(?");
            String nativeIdentity = account.getNativeIdentity();

            if (null != nativeIdentity) {
                nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity,
                        JdbcUtil.ConnectorType.OracleApplications);
            }

            sql.append("); END;");

            statement = connection.prepareCall(sql.toString());
            statement.setString(1, nativeIdentity);
            statement.execute();
        } catch (SQLException e) {
            if (e.getMessage() != null) {
                if (log.isErrorEnabled()) {
                    log.error("Exception is " + e.getMessage());
                }
                // ORA-01403 in the message is mapped to ObjectNotFoundException. Any other SQL
                // error becomes a ConnectorException.
                if (e.getMessage().indexOf("ORA-01403") != -1) {
                    throw new ObjectNotFoundException(e);
                }
            }
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeStatement(statement);
            this.closeConnection(connection);
            statement = null;
            connection = null;
        }
        if (log.isDebugEnabled())
            log.debug(account.getNativeIdentity() + "Disabled.");
    }

    @SuppressWarnings("unused")
    public void delete(AbstractRequest objectReq) throws ConnectorException, ObjectNotFoundException {
        // Accounts cannot be deleted and are refused before any connection is opened. For groups,
        // the responsibility is end-dated at the database date instead of being removed.
        if (_currObjType == ObjectType.ACCOUNT) {
            throw new ConnectorException("Delete operation is not supported for user " + ".Use Disable operation instead");
        }
        Schema schema = getSchema("group");
        Connection connection = null;
        try {

            connection = getConnection(schema, null);
            // get system date
            getSystemDate(connection);
            Map<String, String> attrMap = new HashMap<String, String>();
            // _sysDate is yyyyMMdd, the form formatToSQLDate expects when modifyResponsibility
            // binds the end date. adjustResponsibility keeps all other current values, including
            // the key that modifyResponsibility requires.
            attrMap.put(ATTR_END_DATE, _sysDate);
            adjustResponsibility(objectReq.getNativeIdentity(), attrMap, connection);

        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeConnection(connection);
        }
    }

    /**
     * Method used to create user/groups
     *
     * @param objectReq
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    public void create(AbstractRequest objectReq) throws ConnectorException, ObjectNotFoundException, SQLException {
        boolean isAdd = true;
        Schema schema = null;

        // _currObjType was set from the request by handleObjectRequest. isAdd true makes the
        // setters call the create procedures instead of the adjust paths.
        if (_currObjType == ObjectType.ACCOUNT) {
            schema = getSchema("account");
            setUserAttributes(objectReq, isAdd, schema);
        } else {
            schema = getSchema("group");
            setGroupAttributes(objectReq, isAdd, schema);
        }
    }

    /**
     * Method used to Modify user/groups
     *
     * @param objectReq
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */

    public void modify(AbstractRequest objectReq) throws ConnectorException, ObjectNotFoundException, SQLException {
        boolean isAdd = false;
        Schema schema = null;
        // Same dispatch as create, with isAdd false. This routes to the adjust paths, which merge
        // the request into the current values.
        if (_currObjType == ObjectType.ACCOUNT) {
            schema = getSchema("account");
            setUserAttributes(objectReq, isAdd, schema);
        } else {
            schema = getSchema("group");
            setGroupAttributes(objectReq, isAdd, schema);
        }
    }

    /**
     * Convert date to correct format as received from context
     *
     * @param srcDate
     * @return
     * @throws ConnectorException
     */
    private String checkDateFormat(String srcDate) throws ConnectorException {

        // Parses yyyy/MM/dd with the display formatter and reformats it as yyyyMMdd, the same
        // digits without slashes. Text the formatter cannot parse becomes a ConnectorException.
        String destDate = null;

        try {
            java.util.Date date = _displayDateformatter.parse(srcDate);
            destDate = _dateformatter.format(date);

            if (log.isDebugEnabled())
                log.debug("Conveted src date " + srcDate + " to dest date " + destDate);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        return destDate;
    }

    /**
     * Set user attributes on Oracle EBS server.
     *
     * @param objectReq
     * @param isAdd
     * @param schema
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private void setUserAttributes(AbstractRequest objectReq, boolean isAdd, Schema schema)
            throws ConnectorException, SQLException {

        String identity = null;
        String servername = null;
        Connection connection = null;
        try {
            // Accounts are kept under upper-case names on the server, so the identity is
            // upper-cased before every call below.
            String nativeIdentity = objectReq.getNativeIdentity();
            // convert to identity user on server in upper case
            nativeIdentity = nativeIdentity.toUpperCase();
            connection = getConnection(schema, null);
            List<AttributeRequest> provisioning_list = objectReq.getAttributeRequests();
            String objAttrName = null;
            Object objAttrValue = null;
            AttributeRequest provElements = null;
            Operation op = null;
            String opName = null, tempDate = null;

            // will hold attrs i.e start_date, end_date etc
            Map<String, String> attrMap = new HashMap<String, String>();

            // this map will hold different operation Lists. key being the
            // operation names. eg Add, Remove, Set.
            HashMap<String, HashMap<AttributeRequest, Object>> hMap_roles = new HashMap<String, HashMap<AttributeRequest, Object>>();

            // will hold value of add operations
            HashMap<AttributeRequest, Object> hMap_roleAddList = new HashMap();

            // will hold value of type Set
            HashMap<AttributeRequest, Object> hMap_roleSetList = new HashMap();

            // will hold value of type Remove
            HashMap<AttributeRequest, Object> hMap_roleRemoveList = new HashMap();

            // A request without attribute requests does nothing at all, not even the create call.
            if (provisioning_list != null) {
                ListIterator<AttributeRequest> itrProvList = provisioning_list.listIterator();
                for (; itrProvList.hasNext();) {
                    provElements = itrProvList.next();
                    objAttrName = provElements.getName();
                    objAttrValue = provElements.getValue();

                    // A preExpire argument of true on any attribute request sets pre-expiry for
                    // the whole account. createUser does not read this key, so it affects only
                    // modify.
                    Object expire = provElements.get("preExpire");

                    if (null != expire && expire.toString().equals("true")) {

                        attrMap.put(ATTR_PASSWORD_PRE_EXPIRY, "true");
                    }
                    op = provElements.getOp();
                    opName = op.name();

                    // Password values are kept out of this debug line.
                    if (log.isDebugEnabled() && !(objAttrName.equalsIgnoreCase(PASSWORD))) {

                        log.debug("objAttrName:objAttrValue==>" + objAttrName + ":" + objAttrValue + " operation "
                                + opName);
                    }
                    // Only Add and Set change plain attributes. A later request for the same name
                    // overwrites an earlier one in attrMap. Remove on a plain attribute is
                    // ignored.
                    if (opName.equals("Add") || opName.equals("Set")) {
                        log.debug("opName " + opName);
                        if (objAttrName.equalsIgnoreCase(PASSWORD)) {
                            attrMap.put(PASSWORD, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(OracleAppsConnector.ATTR_START_DATE)) {
                            // Dates arrive as yyyy/MM/dd and are stored as yyyyMMdd. An empty or
                            // null value is stored unchanged, and adjustUser then skips it.
                            tempDate = (String) objAttrValue;
                            if (null != tempDate && tempDate.length() > 0) {
                                tempDate = checkDateFormat(tempDate);
                            }
                            attrMap.put(OracleAppsConnector.ATTR_START_DATE, tempDate);
                        } else if (objAttrName.equalsIgnoreCase(OracleAppsConnector.ATTR_END_DATE)) {
                            tempDate = (String) objAttrValue;
                            if (null != tempDate && tempDate.length() > 0) {
                                tempDate = checkDateFormat(tempDate);
                            }
                            attrMap.put(OracleAppsConnector.ATTR_END_DATE, tempDate);
                        } else if (objAttrName.equalsIgnoreCase(OracleAppsConnector.ATTR_DESCRIPTION)) {
                            attrMap.put(OracleAppsConnector.ATTR_DESCRIPTION, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(OracleAppsConnector.ATTR_EMAIL_ADDR)) {
                            attrMap.put(OracleAppsConnector.ATTR_EMAIL_ADDR, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(OracleAppsConnector.ATTR_FAX)) {
                            attrMap.put(OracleAppsConnector.ATTR_FAX, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(ATTR_SUPPLIER_ID)) {
                            attrMap.put(ATTR_SUPPLIER_ID, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(ATTR_PASSWORD_EXPR)) {
                            attrMap.put(ATTR_PASSWORD_EXPR, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(ATTR_PASSWORD_NO_OF_DAYS)) {
                            attrMap.put(ATTR_PASSWORD_NO_OF_DAYS, (String) objAttrValue);
                        } else if (objAttrName.equalsIgnoreCase(ATTR_PASSWORD_MODE)) {
                            // PASSWORD_MODE and EMPLOYEE_ID use toString, so values that are not
                            // strings are accepted. The other attributes are cast and must be
                            // strings.
                            attrMap.put(ATTR_PASSWORD_MODE, objAttrValue.toString());
                        } else if (objAttrName.equalsIgnoreCase(ATTR_EMP_ID)) {
                            attrMap.put(ATTR_EMP_ID, objAttrValue.toString());
                        }
                    }
                    // Roles are grouped by operation and keyed by their request, so a failure can
                    // be stored on that request. A request's value can be one name or a list of
                    // names.
                    if (objAttrName.equalsIgnoreCase(ATTR_ROLES)) {
                        if (opName.equals("Add")) {
                            hMap_roleAddList.put(provElements, objAttrValue);
                        }
                        if (opName.equals("Set")) {
                            hMap_roleSetList.put(provElements, objAttrValue);
                        }
                        if (opName.equals("Remove")) {
                            hMap_roleRemoveList.put(provElements, objAttrValue);
                        }
                    }
                }
                // check if map is not empty
                if (!hMap_roleAddList.isEmpty()) {
                    hMap_roles.put("Add", hMap_roleAddList);
                }

                if (!hMap_roleRemoveList.isEmpty()) {
                    hMap_roles.put("Remove", hMap_roleRemoveList);
                }

                if (!hMap_roleSetList.isEmpty()) {
                    hMap_roles.put("Set", hMap_roleSetList);
                }

                // Creation runs the user procedure first, so the account exists before
                // responsibilities are assigned to it.
                if (isAdd) {
                    createUser(nativeIdentity, attrMap, hMap_roles, connection);
                    // check roles operation and call role assignement
                    // operations or
                    // return without processing.
                    handleRoles(nativeIdentity, hMap_roles, connection);
                } else {
                    // Add mode is false means ; modify stuff
                    // check roles operation and call role assignement
                    // operations or
                    // return without processing First
                    if ((attrMap.isEmpty()) && !(hMap_roles.isEmpty())) {

                        handleRoles(nativeIdentity, hMap_roles, connection);
                    } else {

                        // This branch is also reached when both maps are empty. In that case
                        // adjustUser calls UpdateUser with the account's current values.
                        adjustUser(nativeIdentity, attrMap, hMap_roles, connection);
                        handleRoles(nativeIdentity, hMap_roles, connection);

                    }
                }
            }
        } catch (Exception e) {
            // All failures, including role errors thrown by handleRoles, become a
            // ConnectorException. The connection is closed either way.
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeConnection(connection);
        }
    }

    /**
     * Set groups attributes on Oracle EBS server.
     *
     * @param objectReq
     * @param isAdd
     * @param schema
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private void setGroupAttributes(AbstractRequest objectReq, boolean isAdd, Schema schema) throws ConnectorException {

        Connection connection = null;
        try {
            // nativeIdentity is the responsibility name. The adjust path uses it as the lookup
            // key, and the create path stores it as the new name.
            connection = getConnection(schema, null);
            // get responsibility name /key
            String nativeIdentity = objectReq.getNativeIdentity();

            List<AttributeRequest> provisioning_list = null;

            provisioning_list = objectReq.getAttributeRequests();

            AttributeRequest provElements = null;
            String objAttrName = null;
            Object objAttrValue = null;
            Map<String, String> attrMap = new HashMap<String, String>();
            String tempDate = null;
            if (provisioning_list != null) {

                ListIterator<AttributeRequest> itrProvList = provisioning_list.listIterator();

                for (; itrProvList.hasNext();) {
                    provElements = itrProvList.next();
                    objAttrName = provElements.getName();
                    objAttrValue = provElements.getValue();
                    Operation op = provElements.getOp();
                    String opName = op.name();

                    // only add and set operations are handled,
                    // the rest are ignored

                    if (opName.equals("Add") || opName.equals("Set")) {
                        // Names are matched case-sensitively here, unlike the account path, which
                        // ignores case.
                        if (objAttrName.equals(ATTR_ROLE_KEY)) {
                            attrMap.put(ATTR_ROLE_KEY, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_DESCRIPTION)) {
                            attrMap.put(ATTR_DESCRIPTION, (String) objAttrValue);
                        } else if (objAttrName.equals(OracleAppsConnector.ATTR_START_DATE)) {
                            tempDate = (String) objAttrValue;

                            if (null != tempDate && tempDate.length() > 0) {
                                tempDate = checkDateFormat(tempDate);
                            }
                            attrMap.put(OracleAppsConnector.ATTR_START_DATE, tempDate);
                        } else if (objAttrName.equals(OracleAppsConnector.ATTR_END_DATE)) {
                            tempDate = (String) objAttrValue;
                            if (null != tempDate && tempDate.length() > 0) {
                                tempDate = checkDateFormat(tempDate);
                            }
                            attrMap.put(OracleAppsConnector.ATTR_END_DATE, tempDate);
                        } else if (objAttrName.equals(ATTR_APP_NAME)) {
                            attrMap.put(ATTR_APP_NAME, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_VERSION)) {
                            attrMap.put(ATTR_VERSION, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_DGRP_NAME)) {
                            attrMap.put(ATTR_DGRP_NAME, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_DGRP_APPL_NAME)) {
                            attrMap.put(ATTR_DGRP_APPL_NAME, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_RGRP_NAME)) {
                            attrMap.put(ATTR_RGRP_NAME, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_RGRP_APPL_NAME)) {
                            attrMap.put(ATTR_RGRP_APPL_NAME, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_VERSION)) {
                            attrMap.put(ATTR_VERSION, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_WEB_HOST)) {
                            attrMap.put(ATTR_WEB_HOST, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_WEB_AGENT)) {
                            attrMap.put(ATTR_WEB_AGENT, (String) objAttrValue);
                        } else if (objAttrName.equals(ATTR_MENU_NAME)) {
                            attrMap.put(ATTR_MENU_NAME, (String) objAttrValue);
                        }
                    }
                }
                // No attribute requests means no procedure call. An empty attrMap on create fails
                // createResponsibility's check for a required key.
                if (isAdd) {
                    createResponsibility(nativeIdentity, attrMap, connection);
                } else {
                    adjustResponsibility(nativeIdentity, attrMap, connection);
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeConnection(connection);
        }
    }

    /**
     * To get the responsibility details based on respname provided as param
     *
     * @param respname
     * @param data
     * @param connection
     * @throws ConnectorException
     */

    private void getCurrentResponsibilityData(String respname, HashMap<String, String> data, Connection connection)
            throws ConnectorException {
        StringBuilder sb = new StringBuilder();
        // Inner joins to data group, application and menu mean that a responsibility missing any
        // of them returns no row, and data stays empty. If several rows come back, the last one
        // read wins.
        sb.append("select r.responsibility_key, r.web_host_name,r.web_agent_name ," + "to_char(r.start_date,'YYYYMMDD')"
                + "  as START_DATE ,to_char(r.end_date,'YYYYMMDD') as "
                + "END_DATE, r.description, d.data_group_name, da.application_"
                + "name, m.menu_name ,r.version ");
        sb.append(" from fnd_data_groups d, fnd_application_vl da, fnd_menus m,"
                + " fnd_responsibility_vl r ");
        sb.append(" where r.application_id = da.application_id and r.data_group_id"
                + " = d.data_group_id " + "and r.menu_id = m.menu_id and r.responsibility_name =?");

        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("query is " + sb.toString());
            }
            statement = getStatement(connection, sb.toString());
            // escaping special char
            if (null != respname) {
                respname = JdbcUtil.escapeSpecialCharactor(respname, JdbcUtil.ConnectorType.OracleApplications);
                statement.setString(1, respname);
            }
            result = executeStatement(statement, true);
            while (result.next()) {
                data.put(ATTR_ROLE_KEY, result.getString(ATTR_ROLE_KEY));
                data.put(ATTR_WEB_HOST, result.getString(ATTR_WEB_HOST));
                data.put(ATTR_WEB_AGENT, result.getString(ATTR_WEB_AGENT));
                data.put(OracleAppsConnector.ATTR_START_DATE, result.getString(OracleAppsConnector.ATTR_START_DATE));
                data.put(OracleAppsConnector.ATTR_END_DATE, result.getString(OracleAppsConnector.ATTR_END_DATE));
                data.put(OracleAppsConnector.ATTR_DESCRIPTION, result.getString(OracleAppsConnector.ATTR_DESCRIPTION));
                data.put(ATTR_DGRP_NAME, result.getString(ATTR_DGRP_NAME));
                data.put(ATTR_MENU_NAME, result.getString(ATTR_MENU_NAME));
                data.put(ATTR_VERSION, result.getString(ATTR_VERSION));
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeStatement(statement);
            this.closeResult(result);
        }
    }

    /**
     * adjust responsibility / group
     *
     * @param nativeIdentity
     * @param hmap
     * @param connection
     * @throws ConnectorException
     * @throws SQLException
     */
    private void adjustResponsibility(String nativeIdentity, Map<String, String> hmap, Connection connection)
            throws ConnectorException, SQLException, Exception {
        // ORA_APPL_RESP_ID returns the responsibility id and application id joined by a bar. For
        // 101|20 the split gives resp_id 101 and appl_id 20. A null result means no responsibility
        // has this name.
        String resp_appl_id = checkOraApplType(OraApplType.ORA_APPL_RESP_ID, nativeIdentity, connection, null);
        if (null != resp_appl_id) {
            int index = resp_appl_id.indexOf("|");
            String resp_id = resp_appl_id.substring(0, index);
            String appl_id = resp_appl_id.substring(index + 1, resp_appl_id.length());

            // retrieve the responsibility details DB
            HashMap<String, String> data = new HashMap<String, String>();
            getCurrentResponsibilityData(nativeIdentity, data, connection);

            // get the request group name
            String request_grp_name = checkOraApplType(OraApplType.ORA_APPL_RG_NAME, nativeIdentity, connection, null);
            // The request group name, its application name and the data group application name
            // come from separate lookups, because the details query does not join them. A
            // responsibility without a request group yields null for the first two.
            data.put(ATTR_RGRP_NAME, request_grp_name);

            // get the request group application name
            String request_grp_appl_name = checkOraApplType(OraApplType.ORA_APPL_RGAPPL_NAME, nativeIdentity,
                    connection, null);
            data.put(ATTR_RGRP_APPL_NAME, request_grp_appl_name);

            // get the data group application name
            String data_grp_appl_name = checkOraApplType(OraApplType.ORA_APPL_DGAPPL_NAME, nativeIdentity, connection,
                    null);
            data.put(ATTR_DATA_GROUP_APPL_NAME, data_grp_appl_name);

            // Modify the map with the values received in request
            if (log.isDebugEnabled())
                log.debug("Map before chaning " + data);

            // Request values override current ones only when non-null, so omitted attributes keep
            // their stored values. Application name and version from the request are not copied,
            // so UPDATE_ROW receives the stored version.
            if (hmap.get(OracleAppsConnector.ATTR_START_DATE) != null) {
                data.put(OracleAppsConnector.ATTR_START_DATE, hmap.get(OracleAppsConnector.ATTR_START_DATE));
            }

            if (hmap.get(ATTR_ROLE_KEY) != null) {
                data.put(ATTR_ROLE_KEY, hmap.get(ATTR_ROLE_KEY));
            }
            if (hmap.get(ATTR_DGRP_NAME) != null) {
                data.put(ATTR_DGRP_NAME, hmap.get(ATTR_DGRP_NAME));
            }

            if (hmap.get(ATTR_MENU_NAME) != null) {
                data.put(ATTR_MENU_NAME, hmap.get(ATTR_MENU_NAME));
            }

            if (hmap.get(OracleAppsConnector.ATTR_DESCRIPTION) != null) {
                data.put(OracleAppsConnector.ATTR_DESCRIPTION, hmap.get(OracleAppsConnector.ATTR_DESCRIPTION));
            }

            if (hmap.get(ATTR_WEB_HOST) != null) {
                data.put(ATTR_WEB_HOST, hmap.get(ATTR_WEB_HOST));
            }
            if (hmap.get(ATTR_WEB_AGENT) != null) {
                data.put(ATTR_WEB_AGENT, hmap.get(ATTR_WEB_AGENT));
            }

            if (hmap.get(OracleAppsConnector.ATTR_END_DATE) != null) {
                data.put(OracleAppsConnector.ATTR_END_DATE, hmap.get(OracleAppsConnector.ATTR_END_DATE));
            }

            if (hmap.get(ATTR_RGRP_NAME) != null) {
                data.put(ATTR_RGRP_NAME, hmap.get(ATTR_RGRP_NAME));
            }
            if (hmap.get(ATTR_RGRP_APPL_NAME) != null) {
                data.put(ATTR_RGRP_APPL_NAME, hmap.get(ATTR_RGRP_APPL_NAME));
            }
            if (hmap.get(ATTR_DGRP_APPL_NAME) != null) {
                data.put(ATTR_DGRP_APPL_NAME, hmap.get(ATTR_DGRP_APPL_NAME));
            }
            // update the context in EBS
            modifyResponsibility(resp_id, appl_id, nativeIdentity, data, connection);
        } else {
            throw new ConnectorException("Responsibility " + nativeIdentity + " does not exist on server");
        }
    }

    /**
     * To update the resposibilty title parameter details
     *
     * @param resp_id
     * @param appl_id
     * @param nativeIdentity
     * @param data
     * @param connection
     * @throws ConnectorException
     * @throws SQLException
     */
    private void modifyResponsibility(String resp_id, String appl_id, String nativeIdentity, HashMap<String, String> data,
            Connection connection) throws ConnectorException, SQLException, Exception {
        String resp_key = null;
        // Builds the UPDATE_ROW call one argument at a time. A null optional value is written as
        // the literal null and gets no binding, so the ? marks and the bind order below must stay
        // in step.
        StringBuilder sql = new StringBuilder("BEGIN FND_RESPONSIBILITY_PKG." + "UPDATE_ROW (?,?,");
        String web_host_name = data.get(ATTR_WEB_HOST);

        if (null != web_host_name) {
            sql.append("?");
        } else {
            sql.append("null");
        }
        sql.append(",");
        String web_agent_name = data.get(ATTR_WEB_AGENT);

        if (null != web_agent_name) {
            sql.append("?");
        } else {
            sql.append("null");
        }

        sql.append(",");

        // Names are turned back into ids: first the data group id, then the application id of the
        // data group unit matched by the application name, then the menu id.
        String data_grp_id = checkOraApplType(OraApplType.ORA_APPL_DG, data.get(OracleAppsConnector.ATTR_DGRP_NAME),
                connection, null);
        String data_grp_appl_id = checkOraApplType(OraApplType.ORA_APPL_DGAPPL, data_grp_id, connection,
                data.get(OracleAppsConnector.ATTR_DGRP_APPL_NAME));
        sql.append("?,?,");
        String menuid = checkOraApplType(OraApplType.ORA_APPL_MENU_ID, data.get(OracleAppsConnector.ATTR_MENU_NAME),
                connection, null);
        sql.append("?,");

        String startDate = data.get(OracleAppsConnector.ATTR_START_DATE);

        sql.append("?,");

        String endDate = data.get(OracleAppsConnector.ATTR_END_DATE);
        if (null != endDate) {
            sql.append("?,");
        } else {
            sql.append("null,");
        }

        String rg_appl_name = data.get(ATTR_RGRP_APPL_NAME);
        String rg_appl_id = null;
        String rg_id = null;
        String desc = null;
        // Request group ids are resolved only when an application name is present. The group
        // lookup needs that application id as its second parameter.
        if (null != rg_appl_name) {
            // handle special chars
            rg_appl_name = JdbcUtil.escapeSpecialCharactor(rg_appl_name, JdbcUtil.ConnectorType.OracleApplications);
            rg_appl_id = checkOraApplType(OraApplType.ORA_APPL_RGAPPL, rg_appl_name, connection, null);
            String rg_name = data.get(ATTR_RGRP_NAME);
            if (null != rg_name) {
                // handle special chars
                rg_name = JdbcUtil.escapeSpecialCharactor(rg_name, JdbcUtil.ConnectorType.OracleApplications);
                rg_id = checkOraApplType(OraApplType.ORA_APPL_RG, rg_name, connection, rg_appl_id);
            }
        }

        if (null != rg_appl_id) {
            sql.append("?");
        } else {
            sql.append("null");
        }

        sql.append(",");

        if (null != rg_id) {
            sql.append("?");
        } else {
            sql.append("null");
        }

        sql.append(",");

        sql.append("?").append(",");

        // Without a responsibility key no call is made. The key is upper-cased before binding, as
        // on create.
        if (null != data.get(ATTR_ROLE_KEY)) {
            resp_key = data.get(ATTR_ROLE_KEY).toUpperCase();
            if (null != resp_key) {
                resp_key = JdbcUtil.escapeSpecialCharactor(resp_key, JdbcUtil.ConnectorType.OracleApplications);
            }
            sql.append("?").append(",");

            if (null != nativeIdentity) {
                nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity,
                        JdbcUtil.ConnectorType.OracleApplications);
            }
            sql.append("?").append(",");

            desc = data.get(OracleAppsConnector.ATTR_DESCRIPTION);
            if (null != desc) {
                // handle special chars;
                desc = JdbcUtil.escapeSpecialCharactor(desc, JdbcUtil.ConnectorType.OracleApplications);
                sql.append("?,");
            } else {
                sql.append("null,");
            }
            // The trailing arguments are the database date, 1 and null, written as literals.
            sql.append("sysdate,1,null); END;");
            CallableStatement statement = null;
            statement = connection.prepareCall(sql.toString());
            // Worked order with a web host, no agent, no end date and no request group: 1 resp_id,
            // 2 appl_id, 3 web host, 4 data group application, 5 data group, 6 menu, 7 start date,
            // 8 version, 9 key, 10 name, and 11 description when present.
            int count = 1;
            statement.setString(count, resp_id);
            count++;
            statement.setString(count, appl_id);
            if (null != web_host_name) {
                count++;
                statement.setString(count, web_host_name);
            }
            if (null != web_agent_name) {
                count++;
                statement.setString(count, web_agent_name);
            }
            count++;
            statement.setString(count, data_grp_appl_id);
            count++;
            statement.setString(count, data_grp_id);
            count++;
            statement.setString(count, menuid);
            if (null != startDate) {
                count++;
                java.sql.Date st_date = null;
                st_date = formatToSQLDate(startDate);
                statement.setDate(count, st_date);
            }
            if (null != endDate) {
                count++;
                java.sql.Date ed_date = null;
                ed_date = formatToSQLDate(endDate);
                statement.setDate(count, ed_date);
            }
            if (null != rg_appl_id) {
                count++;
                statement.setString(count, rg_appl_id);
            }
            if (null != rg_id) {
                count++;
                statement.setString(count, rg_id);
            }

            String version = data.get(ATTR_VERSION);
            count++;
            statement.setString(count, version);

            if (null != resp_key) {
                count++;
                statement.setString(count, resp_key);

            }
            if (null != nativeIdentity) {
                count++;
                statement.setString(count, nativeIdentity);
            }

            if (null != desc) {
                count++;
                statement.setString(count, desc);
            }

            try {
                if (log.isDebugEnabled()) {
                    log.debug("Procedure is " + sql.toString());
                }
                // Any failure of the call becomes a ConnectorException, and the statement is
                // closed. The connection stays open for the caller.
                statement.execute();
            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeStatement(statement);
            }
        } else {
            throw new ConnectorException("Responsibility key not received in request");
        }
    }

    /**
     * Used to create a responsibilty/group
     *
     * @param nativeIdentity
     * @param hmap
     * @param connection
     * @throws ConnectorException
     * @throws SQLException
     */
    private void createResponsibility(String nativeIdentity, Map<String, String> hmap, Connection connection)
            throws ConnectorException, SQLException, Exception {
        // get application id
        String appl_name = hmap.get(ATTR_APP_NAME);
        String appl_id = null;
        String data_grp_appl_id = null;
        // A responsibility key and an application name are both required, and the application must
        // resolve to an id. The key is stored in upper case.
        String resp_key = hmap.get(ATTR_ROLE_KEY);
        if (null != resp_key) {
            // handle special chars
            resp_key = JdbcUtil.escapeSpecialCharactor(resp_key, JdbcUtil.ConnectorType.OracleApplications);
            resp_key = resp_key.toUpperCase();
            if (null != appl_name) {
                // handle special chars
                appl_name = JdbcUtil.escapeSpecialCharactor(appl_name, JdbcUtil.ConnectorType.OracleApplications);
                appl_id = checkOraApplType(OraApplType.ORA_APPL_NAME, appl_name, connection, null);
                if (null == appl_id) {
                    throw new ConnectorException("Application " + appl_name + "  not found on the server");
                }

                // get maxid in resp table and increment by one.
                long maxid = get_max_responsibility_id(connection);
                // The new id is one above the current maximum in fnd_responsibility. For example,
                // a table whose highest id is 50000 gets 50001.
                maxid = maxid + 1;
                String data_group_name = hmap.get(ATTR_DGRP_NAME);
                String data_grp_id = null;

                // The data group name, its application name and the menu name are all required and
                // must resolve to ids. Otherwise a ConnectorException names the missing or unknown
                // value.
                if (null != data_group_name) {
                    // handle special chars
                    data_group_name = JdbcUtil.escapeSpecialCharactor(data_group_name,
                            JdbcUtil.ConnectorType.OracleApplications);
                    data_grp_id = checkOraApplType(OraApplType.ORA_APPL_DG, data_group_name, connection, null);
                    if (null != data_grp_id) {
                        String dg_appl_name = hmap.get(ATTR_DGRP_APPL_NAME);

                        if (null != dg_appl_name) {
                            // handle special chars
                            dg_appl_name = JdbcUtil.escapeSpecialCharactor(dg_appl_name,
                                    JdbcUtil.ConnectorType.OracleApplications);
                            // get appl name
                            data_grp_appl_id = checkOraApplType(OraApplType.ORA_APPL_DGAPPL, data_grp_id, connection,
                                    dg_appl_name);
                            if (null == data_grp_appl_id) {
                                throw new ConnectorException("Data group application name " + dg_appl_name
                                        + " not found on server");
                            }
                        } else {
                            throw new ConnectorException("Data group application name not " + "received in request ");

                        }

                    } else {
                        throw new ConnectorException("Data group name " + data_group_name + " not " + "found on server");
                    }
                } else {
                    throw new ConnectorException("Data group " + " name not received in request ");
                }

                // get menu id
                String menuName = hmap.get(ATTR_MENU_NAME);

                String menuid = null;
                if (null != menuName) {
                    // handle special chars
                    menuName = JdbcUtil.escapeSpecialCharactor(menuName, JdbcUtil.ConnectorType.OracleApplications);
                    menuid = checkOraApplType(OraApplType.ORA_APPL_MENU_ID, menuName, connection, null);
                    if (menuid == null) {
                        throw new ConnectorException("Invalid menu name " + menuName);
                    }
                } else {
                    throw new ConnectorException("Request does not contain menu name");
                }

                String version = hmap.get(ATTR_VERSION);

                // The two display labels become the stored codes 4 and W, and any other non-blank
                // label is rejected. A null version falls back to the literal 4 below; a blank one
                // is passed through unchanged.
                if (null != version && version.trim().length() > 0) {
                    if (version.equalsIgnoreCase("Oracle Application")) {
                        version = "4";
                    } else if (version.equalsIgnoreCase("Self_Service Web Application")) {
                        version = "W";
                    } else {
                        throw new ConnectorException(" Received invalid applciation version " + version);
                    }
                    hmap.put(ATTR_VERSION, version);

                }

                // The request group is optional. Without an application name both ids stay null
                // and both call arguments are written as null.
                String rg_appl_name = hmap.get(OracleAppsConnector.ATTR_RGRP_APPL_NAME);
                String rg_appl_id = null;
                String rg_id = null;
                if (null != rg_appl_name) {
                    // handle special chars
                    rg_appl_name = JdbcUtil.escapeSpecialCharactor(rg_appl_name,
                            JdbcUtil.ConnectorType.OracleApplications);
                    rg_appl_id = checkOraApplType(OraApplType.ORA_APPL_RGAPPL, rg_appl_name, connection, null);
                    String rg_name = hmap.get(OracleAppsConnector.ATTR_RGRP_NAME);
                    if (null != rg_name) {
                        // handle special chars
                        rg_name = JdbcUtil.escapeSpecialCharactor(rg_name, JdbcUtil.ConnectorType.OracleApplications);
                        rg_id = checkOraApplType(OraApplType.ORA_APPL_RG, rg_name, connection, rg_appl_id);
                    }
                }
                // framing procedure call
                StringBuilder sql = new StringBuilder();
                // INSERT_ROW returns a row id through x_rowid, so the call is wrapped in an
                // anonymous block that declares it.
                sql.append("DECLARE x_rowid  VARCHAR2(40);");
                sql.append("BEGIN  FND_RESPONSIBILITY_PKG.INSERT_ROW (  " + "x_rowid,?,?,");
                String web_host_name = hmap.get(ATTR_WEB_HOST);
                if (null != web_host_name) {
                    sql.append("?");
                } else {
                    sql.append("null");
                }
                sql.append(",");
                String web_agent_name = hmap.get(ATTR_WEB_AGENT);
                if (null != web_agent_name) {
                    sql.append("?");
                } else {
                    sql.append("null");
                }
                sql.append(",?,?,?,");
                // A missing start date defaults to the database date, and a missing end date to
                // null.
                String startDate = hmap.get(OracleAppsConnector.ATTR_START_DATE);
                if (null != startDate) {
                    sql.append("?");
                } else {
                    sql.append("sysdate");
                }
                sql.append(",");
                String endDate = hmap.get(OracleAppsConnector.ATTR_END_DATE);
                if (null != endDate) {
                    sql.append("?");
                } else {
                    sql.append("null");
                }
                sql.append(",");
                if (null != rg_appl_id) {
                    sql.append("?");
                } else {
                    sql.append("null");
                }
                sql.append(",");

                if (null != rg_id) {
                    sql.append("?");
                } else {
                    sql.append("null");
                }
                sql.append(",");

                if (null != version) {
                    sql.append("?");
                } else {
                    sql.append("'").append("4").append("'");
                }
                sql.append(",");
                sql.append("?,");
                if (null != nativeIdentity) {
                    nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity,
                            JdbcUtil.ConnectorType.OracleApplications);
                }
                sql.append("?,");

                String desc = hmap.get(OracleAppsConnector.ATTR_DESCRIPTION);

                if (null != desc) {
                    desc = JdbcUtil.escapeSpecialCharactor(desc, JdbcUtil.ConnectorType.OracleApplications);
                } else {
                    // An empty description is bound instead of null, so the description
                    // placeholder is always filled.
                    desc = "";
                }
                sql.append("?,");
                sql.append("sysdate,1,sysdate,1,null); END;");
                // now create a callable statement and pass the values
                CallableStatement statement = null;
                statement = connection.prepareCall(sql.toString());
                // Worked order with only the required values: 1 new id, 2 application id, 3 data
                // group application, 4 data group, 5 menu, 6 key, 7 name, 8 description. The
                // version then appears as the literal 4 and is not bound.
                int count = 1;
                statement.setLong(count, maxid);
                if (null != appl_id) {
                    count++;
                    statement.setString(count, appl_id);
                }
                if (null != web_host_name) {

                    count++;
                    statement.setString(count, web_host_name);
                }
                if (null != web_agent_name) {
                    count++;
                    statement.setString(count, web_agent_name);
                }
                if (null != data_grp_appl_id) {
                    count++;
                    statement.setString(count, data_grp_appl_id);
                }
                if (null != data_grp_id) {
                    count++;
                    statement.setString(count, data_grp_id);
                }
                if (null != menuid) {
                    count++;
                    statement.setString(count, menuid);
                }
                if (null != startDate) {
                    count++;
                    java.sql.Date st_date = null;
                    st_date = formatToSQLDate(startDate);
                    statement.setDate(count, st_date);
                }
                if (null != endDate) {
                    count++;
                    java.sql.Date ed_date = null;
                    ed_date = formatToSQLDate(endDate);
                    statement.setDate(count, ed_date);
                }
                if (null != rg_appl_id) {
                    count++;
                    statement.setString(count, rg_appl_id);
                }

                if (null != rg_id) {
                    count++;
                    statement.setString(count, rg_id);
                }

                if (null != version) {
                    count++;
                    statement.setString(count, version);
                }
                if (null != resp_key) {
                    count++;
                    statement.setString(count, resp_key);
                }
                if (null != nativeIdentity) {
                    count++;
                    statement.setString(count, nativeIdentity);
                }
                if (null != desc) {
                    count++;
                    statement.setString(count, desc);
                }
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Procedure is " + sql.toString());
                    }
                    statement.execute();
                } catch (Exception e) {
                    throw new ConnectorException(e);
                } finally {
                    JdbcUtil.closeStatement(statement);
                }
            } else {
                throw new ConnectorException("Application name not " + "received  in request");
            }
        } else {
            throw new ConnectorException("Responsibility key not received in request");
        }
    }

    /**
     * Method to get max id from responsibility table
     *
     * @param connection
     * @return
     * @throws ConnectorException
     */
    private long get_max_responsibility_id(Connection connection) throws ConnectorException {
        // Reads the largest responsibility_id. On an empty table max yields null, which parseInt
        // rejects, surfacing as a ConnectorException. The value is parsed as an int before it is
        // widened to long.
        StringBuilder sb = new StringBuilder("select max(responsibility_id) as id from fnd_responsibility");
        PreparedStatement statement = null;
        long id = -1;
        ResultSet result = null;
        try {
            statement = getStatement(connection, sb.toString());
            result = executeStatement(statement, true);
            String temp;
            if (result.next()) {
                temp = result.getString("id");
                id = Integer.parseInt(temp);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            this.closeStatement(statement);
        }
        return id;
    }

    /**
     * Creates a user on Oracle EBS server.
     *
     * @param nativeIdentity
     * @param hmap
     * @param connection
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    @SuppressWarnings("static-access")
    private void createUser(String nativeIdentity, Map<String, String> hmap,
            HashMap<String, HashMap<AttributeRequest, Object>> rolehMap, Connection connection)
            throws ConnectorException, SQLException, Exception {
        String end_date = (hmap.get(OracleAppsConnector.ATTR_END_DATE) != null
                ? hmap.get(OracleAppsConnector.ATTR_END_DATE) : null);
        String start_date = (hmap.get(OracleAppsConnector.ATTR_START_DATE) != null
                ? hmap.get(OracleAppsConnector.ATTR_START_DATE) : null);

        String password_mode = (hmap.get(ATTR_PASSWORD_MODE) != null ? hmap.get(ATTR_PASSWORD_MODE) : null);

        // Check for null attributes
        boolean validStartDate = (null != start_date && start_date.length() > 0);
        boolean validEndDate = (null != end_date && end_date.length() > 0);

        if (null != nativeIdentity) {
            nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity, JdbcUtil.ConnectorType.OracleApplications);
        }

        // When both dates are given, the end must not precede the start. checkDate compares the
        // yyyyMMdd strings as integers.
        if (null != start_date && start_date.length() > 0 && null != end_date && end_date.length() > 0) {
            checkDate(start_date, end_date);
        }

        // CreateUser arguments in order: name, fixed owner, password, 0, start, end, null,
        // description, password date, null, lifespan accesses, lifespan days, employee id, email,
        // fax, null, null. Each optional value gets either a ? or a literal, and the bindings
        // below follow the same order.
        StringBuilder sql = new StringBuilder("BEGIN fnd_user_pkg.CreateUser" + "(?,'SYSADMIN',");
        if (hmap.get(PASSWORD) != null) {
            sql.append("?,");
        } else {
            sql.append("null,");
        }
        sql.append("0,");

        if (validStartDate) {
            sql.append("?,");
        } else {
            sql.append("sysdate,");
        }

        if (validEndDate) {
            sql.append("?,");
        } else {
            sql.append("null,");
        }
        sql.append("null,?,");

        // PASSWORD_MODE true passes the database date as the password date. Any other value, or
        // none, passes null.
        if (null != password_mode) {

            if (password_mode.equalsIgnoreCase("true")) {
                sql.append("sysDate,");
            } else {
                sql.append("null,");
            }

        } else {
            sql.append("null,");
        }

        sql.append("null,");

        String pwdExpr = hmap.get(ATTR_PASSWORD_EXPR);
        String pwd_days = hmap.get(ATTR_PASSWORD_NO_OF_DAYS);
        int no_of_days = formPasswordExpr(pwd_days);

        // Access puts the parsed number in the lifespan-accesses slot, and Days puts it in the
        // lifespan-days slot. TO_NUMBER('') gives a null number for the other slot. Any other mode
        // leaves both slots null.
        if (null != pwdExpr) {
            if (pwdExpr.equalsIgnoreCase("Access")) {
                sql.append("?").append(",");
                sql.append("TO_NUMBER(''),");
            } else if (pwdExpr.equalsIgnoreCase("Days")) {
                sql.append("TO_NUMBER(''),");
                sql.append("?").append(",");
            } else {
                sql.append("TO_NUMBER(''),TO_NUMBER(''),");
            }
        } else {
            sql.append("TO_NUMBER(''),TO_NUMBER(''),");
        }
        String tempEmpID = hmap.get(ATTR_EMP_ID);
        int empID = 0;

        if (null != tempEmpID) {
            // A non-numeric employee id throws NumberFormatException, which setUserAttributes
            // wraps in a ConnectorException.
            empID = Integer.parseInt(tempEmpID);
            sql.append("?").append(",");
        } else {
            sql.append("null,");
        }

        String email = (hmap.get(OracleAppsConnector.ATTR_EMAIL_ADDR) != null
                ? hmap.get(OracleAppsConnector.ATTR_EMAIL_ADDR) : null);

        // handle spl char
        if (null != email) {
            email = JdbcUtil.escapeSpecialCharactor(email, JdbcUtil.ConnectorType.OracleApplications);
        }

        if (null != email) {
            sql.append("?");
        } else {
            // Appending a null reference writes the text null, so the email argument becomes a SQL
            // null.
            sql.append(email);
        }
        String fax = hmap.get(OracleAppsConnector.ATTR_FAX);

        if (null != fax) {
            sql.append(",?");
        } else {
            sql.append(",null");
        }

        sql.append(",null,null); END;");

        CallableStatement statement = null;
        statement = connection.prepareCall(sql.toString());
        // Worked order for a name, a password, no dates, Days with 30, no employee, an email and
        // no fax: 1 name, 2 password, 3 description, 4 the number 30, 5 email. The description
        // defaults to empty text, so it is always bound.
        int count = 1;
        statement.setString(count, nativeIdentity);
        String password = (hmap.get(PASSWORD) != null ? hmap.get(PASSWORD) : null);

        if (password != null) {
            count++;
            // handle special chars
            password = JdbcUtil.escapeSpecialCharactor(password, JdbcUtil.ConnectorType.OracleApplications);
            statement.setString(count, password);
        }
        if (validStartDate && null != start_date) {
            count++;
            java.sql.Date st_date = null;
            st_date = formatToSQLDate(start_date);
            statement.setDate(count, st_date);
        }
        if (validEndDate && null != end_date) {
            count++;
            java.sql.Date ed_date = null;
            ed_date = formatToSQLDate(end_date);
            statement.setDate(count, ed_date);
        }
        String description = (hmap.get(OracleAppsConnector.ATTR_DESCRIPTION) != null
                ? hmap.get(OracleAppsConnector.ATTR_DESCRIPTION) : "");

        if (null != description) {
            count++;
            // handle special chars
            description = JdbcUtil.escapeSpecialCharactor(description, JdbcUtil.ConnectorType.OracleApplications);
            statement.setString(count, description);
        }
        if ((null != pwdExpr && pwdExpr.equalsIgnoreCase("Access"))
                || (null != pwdExpr && pwdExpr.equalsIgnoreCase("Days"))) {
            count++;
            statement.setInt(count, no_of_days);
        }
        if (null != tempEmpID) {
            count++;
            statement.setInt(count, empID);
        }
        if (null != email) {
            count++;
            statement.setString(count, email);
        }

        if (null != fax) {
            count++;
            statement.setString(count, fax);
        }

        try {

            if (null != password) {
                String maskedPasswordString = sql.toString().replace(password, "********");
                if (log.isDebugEnabled()) {
                    log.debug("Masked Attribute is " + maskedPasswordString);
                }
            } else if (log.isDebugEnabled()) {
                log.debug("Procedure is " + sql);
            }

            statement.execute();
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }

    /**
     * Used to obtain formatted date from string new Date compatible from sql
     * format
     *
     * @param dateToParse
     * @return
     * @throws Exception
     */
    private java.sql.Date formatToSQLDate(String dateToParse) throws Exception {
        // Parses yyyyMMdd text with a new formatter and wraps the resulting instant as a
        // java.sql.Date for binding. Text in another form throws, and callers turn that into a
        // ConnectorException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        java.util.Date d = sdf.parse(dateToParse);
        return new java.sql.Date(d.getTime());
    }

    /**
     * Used to check if endate is greater then startdate
     *
     * @param startDate
     * @param endDate
     * @throws Exception
     */
    private void checkDate(String startDate, String endDate) throws ConnectorException {
        try {
            // yyyyMMdd strings become integers whose order matches calendar order. Non-numeric
            // input becomes a ConnectorException. An end before the start is rejected; equal dates
            // pass.
            int sdate = Integer.parseInt(startDate);
            int edate = Integer.parseInt(endDate);
            if (edate < sdate) {
                throw new ConnectorException("End date " + endDate + " cannot be less then start Date " + sdate);
            }
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Used to validate user passwd
     */
    private boolean validateLogin(String username, String passwd, Connection connection) throws ConnectorException {
        boolean ret = false;

        if (null != username) {
            // handle spl chars
            username = JdbcUtil.escapeSpecialCharactor(username, JdbcUtil.ConnectorType.OracleApplications);
        }
        // fnd_web_sec.validate_login is evaluated from dual with the user and password bound. Only
        // a returned Y, in any case, counts as valid; no row leaves false.
        StringBuffer sql = new StringBuffer("select fnd_web_sec.validate_login" + "(?,?) as authenticate " + "from dual");
        PreparedStatement statement = null;
        ResultSet result = null;

        if (log.isDebugEnabled())
            log.debug("query is " + sql.toString());
        try {
            statement = getStatement(connection, sql.toString());
            statement.setString(1, username);
            statement.setString(2, passwd);

            result = executeStatement(statement, true);
            if (result.next()) {
                String version = result.getString("authenticate");

                if (log.isDebugEnabled())
                    log.debug("authenticate value is " + version);

                if (version.equalsIgnoreCase("Y")) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        return ret;
    }

    /**
     * Used to check if password expire for a user
     */
    private boolean checkifPasswdExpire(String username, Connection connection) throws ConnectorException {
        // Starts as expired. Only a first row with a non-null password_date clears it, so an
        // unknown user or a null password date counts as expired.
        boolean ret = true;
        PreparedStatement statement = null;
        ResultSet result = null;
        if (null != username) {
            // handle spl chars
            username = JdbcUtil.escapeSpecialCharactor(username, JdbcUtil.ConnectorType.OracleApplications);
        }
        StringBuffer sql = new StringBuffer("select password_date " + "from fnd_user where user_name=?");
        if (log.isDebugEnabled())
            log.debug("query is " + sql.toString());
        try {
            statement = getStatement(connection, sql.toString());
            statement.setString(1, username);
            result = executeStatement(statement, true);
            while (result.next()) {
                String pwd_date = result.getString("password_date");
                if (log.isDebugEnabled())
                    log.debug("pwd_date is " + pwd_date);
                if (pwd_date != null) {
                    ret = false;
                }
                break;
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return ret;
    }

    /**
     * adjust user
     *
     * @param nativeIdentity
     * @param hmap
     * @param connection
     * @throws ConnectorException
     * @throws SQLException
     * @throws Exception
     */
    private void adjustUser(String nativeIdentity, Map<String, String> hmap,
            HashMap<String, HashMap<AttributeRequest, Object>> rolehMap, Connection connection)
            throws ConnectorException, SQLException, Exception {

        boolean onlyChangePasswd = false;
        String passwd = null;
        // Looks the user up by upper-case name, loads the current values, then overlays each
        // non-empty request value before modifyUser issues the update.
        nativeIdentity = nativeIdentity.toUpperCase();
        String user_id = checkifEntityExist(ObjectType.ACCOUNT, nativeIdentity, connection);

        if (null != user_id) {
            HashMap<String, String> data = new HashMap<String, String>();
            // Current values are loaded first, so attributes that getCurrentAccount loads and the
            // request omits are written back unchanged.
            getCurrentAccount(nativeIdentity, data, connection);

            String temp = hmap.get(OracleAppsConnector.ATTR_START_DATE);

            if (null != temp && temp.length() > 0) {
                data.put(OracleAppsConnector.ATTR_START_DATE, temp);

            }
            // add all attributes to map.
            temp = hmap.get(OracleAppsConnector.ATTR_END_DATE);
            if (null != temp && temp.length() > 0) {
                data.put(OracleAppsConnector.ATTR_END_DATE, temp);
            }
            temp = hmap.get(OracleAppsConnector.ATTR_DESCRIPTION);
            if (null != temp && temp.length() > 0) {
                data.put(OracleAppsConnector.ATTR_DESCRIPTION, temp);
            }

            temp = hmap.get(OracleAppsConnector.ATTR_EMAIL_ADDR);
            if (null != temp && temp.length() > 0) {
                data.put(OracleAppsConnector.ATTR_EMAIL_ADDR, temp);
            }
            temp = hmap.get(OracleAppsConnector.ATTR_FAX);
            if (null != temp && temp.length() > 0) {
                data.put(OracleAppsConnector.ATTR_FAX, temp);
            }
            temp = hmap.get(ATTR_PASSWORD_EXPR);
            if (null != temp && temp.length() > 0) {
                data.put(ATTR_PASSWORD_EXPR, temp);
            }
            temp = hmap.get(ATTR_PASSWORD_NO_OF_DAYS);
            if (null != temp && temp.length() > 0) {
                data.put(ATTR_PASSWORD_NO_OF_DAYS, temp);
            }
            temp = hmap.get(PASSWORD);
            if (null != temp && temp.length() > 0) {
                data.put(PASSWORD, temp);
            }
            temp = hmap.get(ATTR_PASSWORD_PRE_EXPIRY);
            if (null != temp && temp.length() > 0) {
                data.put(ATTR_PASSWORD_PRE_EXPIRY, temp);
            }
            temp = hmap.get(ATTR_EMP_ID);
            if (null != temp && temp.length() > 0) {
                data.put(ATTR_EMP_ID, temp);
            }
            modifyUser(nativeIdentity, data, connection);
        } else {
            throw new ConnectorException("User " + nativeIdentity + " does not " + " exist on Oracle EBS server ");
        }
    }

    /**
     * Used to modify accound details
     *
     * @param nativeIdentity
     * @param data
     * @param connection
     * @throws ConnectorException
     * @throws SQLException
     * @throws Exception
     */
    private void modifyUser(String nativeIdentity, HashMap<String, String> data, Connection connection)
            throws ConnectorException, SQLException, Exception {
        String end_date = (data.get(OracleAppsConnector.ATTR_END_DATE) != null
                ? data.get(OracleAppsConnector.ATTR_END_DATE) : null);
        String start_date = (data.get(OracleAppsConnector.ATTR_START_DATE) != null
                ? data.get(OracleAppsConnector.ATTR_START_DATE) : null);
        boolean validStartDate = (null != start_date && start_date.length() > 0);
        boolean validEndDate = (null != end_date && end_date.length() > 0);

        if (null != start_date && start_date.length() > 0 && null != end_date && end_date.length() > 0) {
            checkDate(start_date, end_date);
        }

        if (null != nativeIdentity) {
            nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity, JdbcUtil.ConnectorType.OracleApplications);
        }

        // UpdateUser arguments follow the CreateUser layout in createUser. Here a missing start
        // date becomes the database date, and a missing end date becomes a fixed literal date.
        StringBuilder sql = new StringBuilder("BEGIN FND_USER_PKG.UpdateUser" + "(?,'SYSADMIN',");
        String passwd = data.get(PASSWORD);

        if (null != passwd) {
            // handle spl chars
            passwd = JdbcUtil.escapeSpecialCharactor(passwd, JdbcUtil.ConnectorType.OracleApplications);
            sql.append("?,");
        } else {
            sql.append("null,");
        }
        sql.append("0,");

        if (validStartDate) {
            sql.append("?,");
        } else {
            sql.append("sysdate,");
        }
        if (validEndDate) {
            sql.append("?,");
        } else {
            sql.append("to_date('22220101', 'YYYYMMDD'),");
        }
        sql.append("null,");
        String desc = data.get(OracleAppsConnector.ATTR_DESCRIPTION);

        // A missing description becomes a single space, so the description placeholder is always
        // bound.
        if (null == desc) {
            desc = " ";
        }
        sql.append("?,");

        String pwd_expire = data.get(ATTR_PASSWORD_PRE_EXPIRY);

        // PASSWORD_PRE_EXPIRY true passes a fixed to_date expression as the password date.
        // Otherwise the database date is passed.
        if (null != pwd_expire && pwd_expire.equalsIgnoreCase("true")) {
            sql.append("to_date('2', 'J')" + ",");
        } else {
            sql.append("sysDate,");
        }

        sql.append("null,");

        // Lifespan handling is the same as in createUser. The mode comes only from the request,
        // because getCurrentAccount loads the raw lifespan columns under other keys. So both
        // lifespan arguments are null unless the request gives Access or Days.
        String pwdExpr = data.get(ATTR_PASSWORD_EXPR);
        String pwd_days = data.get(ATTR_PASSWORD_NO_OF_DAYS);
        int no_of_days = formPasswordExpr(pwd_days);

        if (null != pwdExpr) {
            if (pwdExpr.equalsIgnoreCase("Access")) {
                sql.append("?").append(",");
                sql.append("TO_NUMBER(''),");
            } else if (pwdExpr.equalsIgnoreCase("Days")) {
                sql.append("TO_NUMBER(''),");
                sql.append("?").append(",");
            } else {
                sql.append("TO_NUMBER(''),TO_NUMBER(''),");
            }
        } else {
            sql.append("TO_NUMBER(''),TO_NUMBER(''),");
        }
        String tempEmpID = data.get(ATTR_EMP_ID);
        int empID = 0;

        if (null != tempEmpID) {
            empID = Integer.parseInt(tempEmpID);
            sql.append("?").append(",");
        } else {
            sql.append("null,");
        }

        String emailid = data.get(OracleAppsConnector.ATTR_EMAIL_ADDR);

        if (null != emailid) {
            // handle spl chars
            emailid = JdbcUtil.escapeSpecialCharactor(emailid, JdbcUtil.ConnectorType.OracleApplications);
            sql.append("?").append(",");
        } else {
            sql.append("null,");
        }

        String fax = data.get(OracleAppsConnector.ATTR_FAX);

        if (null != fax) {
            sql.append("?").append(",");
        } else {
            sql.append("null,");
        }
        sql.append("null,null); END;");

        CallableStatement statement = null;
        // create the callable statement
        statement = connection.prepareCall(sql.toString());
        // Worked order for a new password, stored start and end dates and an email: 1 name, 2
        // password, 3 start, 4 end, 5 description, 6 email.
        int count = 1;
        statement.setString(count, nativeIdentity);
        if (null != passwd) {
            count++;
            statement.setString(count, passwd);
        }

        if (validStartDate && null != start_date) {
            count++;
            java.sql.Date st_date = null;
            st_date = formatToSQLDate(start_date);
            statement.setDate(count, st_date);
        }
        if (validEndDate && null != end_date) {
            count++;
            java.sql.Date ed_date = null;
            ed_date = formatToSQLDate(end_date);
            statement.setDate(count, ed_date);
        }

        if (null != desc) {
            count++;
            // escape spl char
            desc = JdbcUtil.escapeSpecialCharactor(desc, JdbcUtil.ConnectorType.OracleApplications);
            statement.setString(count, desc);
        }
        if ((null != pwdExpr && pwdExpr.equalsIgnoreCase("Access"))
                || (null != pwdExpr && pwdExpr.equalsIgnoreCase("Days"))) {
            count++;
            statement.setInt(count, no_of_days);
        }
        if (null != tempEmpID) {
            count++;
            statement.setInt(count, empID);
        }
        if (null != emailid) {
            count++;
            statement.setString(count, emailid);
        }

        if (null != fax) {
            count++;
            statement.setString(count, fax);
        }
        try {
            if (null != passwd) {
                // handle spl chars
                passwd = JdbcUtil.escapeSpecialCharactor(passwd, JdbcUtil.ConnectorType.OracleApplications);
                String maskedPasswordString = sql.toString().replace(passwd, "********");
                if (log.isDebugEnabled())
                    log.debug("Masked Attribute is " + maskedPasswordString);
            } else if (log.isDebugEnabled())
                log.debug("Procedure is " + sql);

            statement.execute();
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }

    /**
     * Parses the password lifespan value; 0 when it is not a number.
     *
     * @param pwd_days
     * @return
     */
    @SuppressWarnings("unused")
    private int formPasswordExpr(String pwd_days)
    {
        StringBuilder pwdbuf = new StringBuilder();
        // Returns 0 when the value is null or not a whole number. createUser and modifyUser bind
        // it only in the Access or Days modes.
        int no_of_days = 0;

        try {
            no_of_days = Integer.parseInt(pwd_days);

        } catch (Exception e) {

        }
        return no_of_days;
    }

    /**
     * Get current account details
     *
     * @param nativeIdentity
     * @param data
     * @param connection
     * @throws ConnectorException
     */

    private void getCurrentAccount(String nativeIdentity, HashMap<String, String> data, Connection connection)
            throws ConnectorException {

        StringBuilder sql = new StringBuilder();
        // Dates come back as yyyyMMdd, the form modifyUser passes to formatToSQLDate. Fax,
        // employee id and password data are not loaded, so they reach UpdateUser only from the
        // request.
        sql.append("select to_char(start_date, 'YYYYMMDD') as START_DATE ," + "to_char(end_date, 'YYYYMMDD') as "
                + "END_DATE,description,");
        sql.append("password_lifespan_accesses, "
                + "password_lifespan_days,email_address from fnd_user " + "where user_name = ?");
        if (null != nativeIdentity) {
            // handle spl chars
            nativeIdentity = JdbcUtil.escapeSpecialCharactor(nativeIdentity,
                    JdbcUtil.ConnectorType.OracleApplications);
        }
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("query is " + sql.toString());
            }

            statement = getStatement(connection, sql.toString());
            statement.setString(1, nativeIdentity);
            result = executeStatement(statement, true);
            while (result.next()) {
                data.put(OracleAppsConnector.ATTR_START_DATE, result.getString(OracleAppsConnector.ATTR_START_DATE));
                data.put(OracleAppsConnector.ATTR_END_DATE, result.getString(OracleAppsConnector.ATTR_END_DATE));
                data.put(OracleAppsConnector.ATTR_DESCRIPTION, result.getString(OracleAppsConnector.ATTR_DESCRIPTION));
                data.put(OracleAppsConnector.ATTR_PASS_LIFE_ACC,
                        result.getString(OracleAppsConnector.ATTR_PASS_LIFE_ACC));
                data.put(OracleAppsConnector.ATTR_PASS_LIFE_DAYS,
                        result.getString(OracleAppsConnector.ATTR_PASS_LIFE_DAYS));
                data.put(OracleAppsConnector.ATTR_EMAIL_ADDR, result.getString(OracleAppsConnector.ATTR_EMAIL_ADDR));

            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeStatement(statement);
            this.closeResult(result);
        }
    }

    /**
     * Method which handles the 3 role maps : add ,remove ,set
     *
     * @param nativeIdentity
     * @param hMap_roles
     * @param connection
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private void handleRoles(String nativeIdentity, HashMap<String, HashMap<AttributeRequest, Object>> hMap_roles,
            Connection connection) throws ConnectorException {
        StringBuilder sql = null;
        sql = new StringBuilder();
        if (null != hMap_roles && !hMap_roles.isEmpty()) {

            // Adds run first, then removes, then Set. Set re-reads the user's active
            // responsibilities, so it sees the adds and removes just made.
            HashMap<AttributeRequest, Object> tempAddRoleMap = hMap_roles.get("Add");
            HashMap<AttributeRequest, Object> tempSetRoleMap = hMap_roles.get("Set");
            HashMap<AttributeRequest, Object> tempRemoveRoleMap = hMap_roles.get("Remove");

            if (null != tempAddRoleMap && !tempAddRoleMap.isEmpty()) {
                addRemoveRolesToUser(tempAddRoleMap, connection, nativeIdentity, true);
            }
            if (null != tempRemoveRoleMap && !tempRemoveRoleMap.isEmpty()) {
                addRemoveRolesToUser(tempRemoveRoleMap, connection, nativeIdentity, false);
            }
            if (null != tempSetRoleMap && !tempSetRoleMap.isEmpty()) {

                handleSetOperation(tempSetRoleMap, connection, nativeIdentity);
            }
        }
    }

    private void handleSetOperation(HashMap<AttributeRequest, Object> hMaprole, Connection connection, String loginName)
            throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet result = null;
        List<String> currentRoles = new ArrayList<String>();
        if (null != loginName) {
            loginName = JdbcUtil.escapeSpecialCharactor(loginName, JdbcUtil.ConnectorType.OracleApplications);
        }
        try {
            // addObjectRoles takes the login name from the first list entry, clears the list and
            // refills it with the user's active responsibilities. If that query fails, the error
            // is thrown and the Set operation fails.
            currentRoles.add(loginName);
            addObjectRoles(connection, null, currentRoles);
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }

        // Collects the requested names. Single string values accumulate, while a list value
        // replaces everything gathered so far.
        List<String> iiqRoles = new ArrayList<String>();
        Object obj = null;
        AttributeRequest key = null;
        /** to iterate the map* */
        Iterator iter = hMaprole.keySet().iterator();
        while (iter.hasNext()) {
            key = (AttributeRequest) iter.next();
            obj = hMaprole.get(key);
            if (obj instanceof java.lang.String) {
                String roleName = (String) obj;
                iiqRoles.add(roleName);
            } else if (obj instanceof java.util.List) {
                List<String> l = (List<String>) obj;
                iiqRoles = l;
            }
        }

        /** Check if role list not empty for set operation* */
        if (!iiqRoles.isEmpty()) {
            // Differences against the current roles. With current A,B and requested B,C, toAdd is
            // C and toRemove is A. An empty request changes nothing.
            List<String> toAdd = new ArrayList<String>();
            toAdd.addAll(iiqRoles);
            List<String> toRemove = new ArrayList<String>();
            toRemove.addAll(currentRoles);

            toAdd.removeAll(currentRoles);
            toRemove.removeAll(iiqRoles);

            try {
                if (log.isDebugEnabled()) {
                    log.debug("toAdd list is " + toAdd.toString());
                    log.debug("iiqRoles list is " + iiqRoles.toString());
                    log.debug("currentRoles list is " + currentRoles.toString());
                    log.debug("toRemove list is " + toRemove.toString());
                }

                /** check if toAdd list is empty* */
                if (!toAdd.isEmpty()) {
                    int addSize = toAdd.size();

                    for (int i = 0; i < addSize; i++) {
                        // addRemoveResp gets no request here, so a failure throws and stops the
                        // remaining changes.
                        addRemoveResp(toAdd.get(i), loginName, connection, true, null, null);
                    }
                }
                if (!toRemove.isEmpty()) {
                    int removeSize = toRemove.size();
                    for (int i = 0; i < removeSize; i++) {
                        addRemoveResp(toRemove.get(i), loginName, connection, false, null, null);
                    }
                }
            } catch (ConnectorException e) {
                // The failure is recorded on the last request key the loop above visited, not
                // thrown.
                ProvisioningResult presult = new ProvisioningResult();
                presult.setStatus("failed");
                presult.addError(e.getMessage());
                key.setResult(presult);
            }
        }
    }

    private void addRemoveResp(String respName, String loginName, Connection connection, boolean isAdd,
            AttributeRequest req, ProvisioningResult presult) throws ConnectorException {
        // The group lookup returns the application short name and the responsibility key joined by
        // a bar. For example, APP|KEY_1 splits into APP and KEY_1, and both are needed by AddResp
        // and DelResp.
        String entityData = checkifEntityExist(ObjectType.GROUP, respName, connection);

        String short_name;
        String resp_key;
        StringBuilder error = new StringBuilder();
        if (null != entityData) {
            int index = entityData.indexOf("|");
            if (-1 != index) {
                short_name = entityData.substring(0, index);

                resp_key = entityData.substring(index + 1, entityData.length());
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("short_name " + short_name + " resp_key " + resp_key);
                    }
                    if (isAdd) {
                        assignUserToResp(loginName, short_name, resp_key, connection);
                    } else {
                        deleteUserFromResp(loginName, short_name, resp_key, connection);
                    }
                } catch (ConnectorException e) {
                    // Without a request the error is thrown. With a request it is recorded on
                    // presult, which addRemoveRolesToUser shares across all names of one request,
                    // so the errors accumulate.
                    if (null == req) {
                        throw new ConnectorException(e.getMessage());
                    } else {
                        error.append(e.getMessage());
                        presult.setStatus("failed");
                        presult.addError(error.toString());
                        req.setResult(presult);
                    }
                }
            }
        } else {
            if (null == req) {
                throw new ConnectorException("Could not find " + "responsibility " + respName + " on the " + "server.");
            } else {
                error.append("Could not find responsibility ").append(respName).append(" on the " + "server.");
                presult.setStatus("failed");
                presult.addError(error.toString());
                req.setResult(presult);
            }
        }
    }

    /**
     * Used for assigning and removing roles (now groups) to user.
     *
     * @param hMaprole
     * @param connection
     * @param loginName
     * @param oper
     * @throws ConnectorException
     */

    @SuppressWarnings("unchecked")
    private void addRemoveRolesToUser(HashMap<AttributeRequest, Object> hMaprole, Connection connection,
            String loginName, boolean oper) throws ConnectorException {
        Iterator iter = hMaprole.keySet().iterator();
        AttributeRequest key = null;
        ProvisioningResult presult = null;

        Object obj = null;
        List roleList = null;
        Iterator listIter = null;

        String roleName = null;
        StringBuilder sql = new StringBuilder();

        // check to see if account exists

        String entityData = checkifEntityExist(ObjectType.ACCOUNT, loginName, connection);

        // The account must exist. Each request's names are then processed one by one, and a
        // failure for one name is stored on its request instead of stopping the others.
        if (null != entityData) {

            while (iter.hasNext()) {
                key = (AttributeRequest) iter.next();
                obj = hMaprole.get(key);
                // if obj is a String
                if (obj instanceof java.lang.String) {
                    presult = new ProvisioningResult();
                    roleName = (String) obj;
                    addRemoveResp(roleName, loginName, connection, oper, key, presult);
                } else if (obj instanceof java.util.List && obj != null) {
                    roleList = (List) obj;
                    listIter = roleList.iterator();
                    presult = new ProvisioningResult();
                    if (log.isDebugEnabled()) {
                        log.debug(" list is " + roleList + "  size is  " + roleList.size());
                    }

                    while (listIter.hasNext()) {
                        roleName = (String) listIter.next();
                        addRemoveResp(roleName, loginName, connection, oper, key, presult);
                    }
                }
            }
        } else {
            throw new ConnectorException("User " + loginName + "  not " + "found on Oracle EBS Server.");
        }
    }

    /**
     * Grant Role to user- assign role to user.
     *
     * @param loginName
     * @param short_name
     * @param resp_key
     * @param conn
     * @throws ConnectorException
     */
    private void assignUserToResp(String loginName, String short_name, String resp_key, Connection conn)
            throws ConnectorException {
        if (null != loginName) {
            // handle special chars
            loginName = JdbcUtil.escapeSpecialCharactor(loginName, JdbcUtil.ConnectorType.OracleApplications);
        }

        if (null != short_name) {
            // handle special chars
            short_name = JdbcUtil.escapeSpecialCharactor(short_name, JdbcUtil.ConnectorType.OracleApplications);
        }
        if (null != resp_key) {
            // handle special chars
            resp_key = JdbcUtil.escapeSpecialCharactor(resp_key, JdbcUtil.ConnectorType.OracleApplications);
        }
        CallableStatement statement = null;
        try {
            // Assignment dates come from the connector's own START_DATE and END_DATE attributes in
            // yyyy/MM/dd form, not from the request. A missing start means the database date; a
            // missing end means no end.
            String start_date = getStringAttribute("START_DATE");
            String end_date = getStringAttribute("END_DATE");
            boolean validStartDate = (null != start_date && start_date.length() > 0);
            boolean validEndDate = (null != end_date && end_date.length() > 0);
            if (validStartDate)
                start_date = checkDateFormat(start_date);
            if (validEndDate)
                end_date = checkDateFormat(end_date);
            if (validStartDate && validEndDate) {
                checkDate(start_date, end_date);
            }

            StringBuilder sb = new StringBuilder();
            // AddResp gets the user, the application short name, the responsibility key, the
            // STANDARD security group, a literal description, and the start and end dates.
            sb.append("BEGIN FND_USER_PKG.AddResp(?,?,?,'STANDARD','   ',");

            if (validStartDate) {
                sb.append("?,");
            } else {
                sb.append("sysdate,");
            }
            if (validEndDate) {
                sb.append("?");
            } else {
                sb.append("null");
            }
            sb.append("); END;");

            if (log.isDebugEnabled())
                log.debug("assignUserToResp " + sb.toString());
            // create the callable statement
            statement = conn.prepareCall(sb.toString());
            int count = 1;
            // The user name is bound in upper case, matching how accounts are stored.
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

            if (validStartDate && null != start_date) {
                count++;
                java.sql.Date st_date = null;
                st_date = formatToSQLDate(start_date);
                statement.setDate(count, st_date);
            }
            if (validEndDate && null != end_date) {
                count++;
                java.sql.Date ed_date = null;
                ed_date = formatToSQLDate(end_date);
                statement.setDate(count, ed_date);
            }
            statement.execute();
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }

    /**
     * Method which calls delResp procedure which deletes assigned resp from
     * user.
     *
     * @param loginName
     * @param short_name
     * @param resp_key
     * @param conn
     * @throws ConnectorException
     */
    private void deleteUserFromResp(String loginName, String short_name, String resp_key, Connection conn)
            throws ConnectorException {
        if (null != loginName) {
            // handle special chars
            loginName = JdbcUtil.escapeSpecialCharactor(loginName, JdbcUtil.ConnectorType.OracleApplications);
        }

        if (null != short_name) {
            // handle special chars
            short_name = JdbcUtil.escapeSpecialCharactor(short_name, JdbcUtil.ConnectorType.OracleApplications);
        }
        if (null != resp_key) {
            // handle special chars
            resp_key = JdbcUtil.escapeSpecialCharactor(resp_key, JdbcUtil.ConnectorType.OracleApplications);

        }
        CallableStatement statement = null;
        try {
            StringBuilder sb = new StringBuilder();
            // DelResp takes the user, the application short name, the responsibility key and the
            // STANDARD security group.
            sb.append("BEGIN FND_USER_PKG.DelResp(?,?,?,'STANDARD'); END;");
            if (log.isDebugEnabled()) {
                log.debug("deleteUserFromResp " + sb.toString());

            }
            // create the callable statement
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
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }

    /**
     * This method checks a particular application type e.g if its data group,
     * request group etc and returns respective id or name.
     * 
     * @param type
     * @param entityName
     * @param connection
     * @param applname
     * @return
     * @throws ConnectorException
     */
    private String checkOraApplType(OraApplType type, String entityName, Connection connection, String applname)
            throws ConnectorException {
        // Builds one lookup query for the type, binds entityName first and applname second, and
        // returns the first column of the first row. Returns null when nothing matches.
        String data = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        int count = 1;
        StringBuilder sb = new StringBuilder();
        if (null != entityName) {
            // handle spl chars
            entityName = JdbcUtil.escapeSpecialCharactor(entityName, JdbcUtil.ConnectorType.OracleApplications);
        }

        if (null != applname) {
            // handle spl chars
            applname = JdbcUtil.escapeSpecialCharactor(applname, JdbcUtil.ConnectorType.OracleApplications);
        }
        // Verify application name
        if (type == OraApplType.ORA_APPL_NAME) {
            sb.append("select application_id " + "from fnd_application_vl ");
            sb.append("where application_name=?");
            // verify data group
        } else if (type == OraApplType.ORA_APPL_DG) {
            sb.append("select data_group_id  ");
            sb.append(" from fnd_data_groups ");
            sb.append(" where data_group_name = ?");
            // verify responsibility id
        } else if (type == OraApplType.ORA_APPL_RESP_ID) {
            sb.append("select responsibility_id,application_id ");
            sb.append("from fnd_responsibility_vl ");
            sb.append("where responsibility_name =?");
            // verify data group application name
        } else if (type == OraApplType.ORA_APPL_DGAPPL) {
            // For data group units, entityName carries the data group id, and applname carries the
            // application name.
            sb.append("select dgu.application_id ");
            sb.append(" from fnd_application_tl a, fnd_data_group_units dgu ");
            sb.append(" where data_group_id =? and a.application_id = dgu."
                    + "application_id  " + "  and a.application_name =?");
            // verify menu id
        } else if (type == OraApplType.ORA_APPL_MENU_ID) {
            sb.append("select menu_id  ");
            sb.append(" from fnd_menus  ");
            sb.append(" where menu_name =?");

        } else if (type == OraApplType.ORA_APPL_RGAPPL) {
            // verify request group application
            sb.append(" select application_id ");
            sb.append("from fnd_application_tl ");
            sb.append("where application_name like ?");
            // verify request group
        } else if (type == OraApplType.ORA_APPL_RG) {
            // For request groups, entityName is the group name, and applname is the application id
            // found through ORA_APPL_RGAPPL.
            sb.append(" select distinct u.request_group_id ");
            sb.append("from fnd_request_groups r, " + "fnd_request_group_units u ");
            sb.append("where r.request_group_name " + "like ? " + "and r.request_group_id = u.request_group_id ");
            sb.append(" and u.application_id = ?");
        } else if (type == OraApplType.ORA_APPL_RG_NAME) {
            // get request group name
            sb.append("select rg.request_group_name ");
            sb.append("from fnd_request_groups rg," + "fnd_responsibility_vl r, ");
            sb.append("fnd_application_vl a ");
            sb.append(" where rg.request_group_id = r.request_group_id ");
            sb.append("and a.application_id = r.application_id");
            sb.append(" and r.responsibility_name like ?");

        } else if (type == OraApplType.ORA_APPL_RGAPPL_NAME) {
            // get request group appl name
            sb.append("select ra.application_name ");
            sb.append("from fnd_application_vl ra, " + "fnd_responsibility_vl r, " + "fnd_application_tl a ");
            sb.append(" where ra.application_id = " + "r.group_application_id "
                    + "and a.application_id = r.application_id ");
            sb.append("and r.responsibility_name like ?");
        } else if (type == OraApplType.ORA_APPL_DGAPPL_NAME) {
            // get data group appl name
            sb.append("select ra.application_name ");
            sb.append("from fnd_application_vl ra, " + "fnd_responsibility_vl r, " + "fnd_application_tl a");
            sb.append(" where ra.application_id = " + "r.data_group_application_id ");
            sb.append("and a.application_id = r.application_id and " + "r.responsibility_name like ?");
        }

        try {
            if (log.isDebugEnabled()) {
                log.debug("query is " + sb.toString());
            }
            statement = getStatement(connection, sb.toString());

            if (null != entityName) {
                statement.setString(count, entityName);
            }
            if (null != applname) {
                count++;
                statement.setString(count, applname);
            }
            result = executeStatement(statement, true);
            if (result.next()) {
                if (type == OraApplType.ORA_APPL_RESP_ID) {
                    log.debug(" 1");

                    data = result.getString(1) + "|" + result.getString(2);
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
            this.closeStatement(statement);
            this.closeResult(result);
        }
        return data;
    }

    /**
     * This method tries to find whether an entity is present or not on the
     * server. This is called during group/user creation.
     * 
     * @param type
     * @param entityName
     * @param connection
     * @return
     * @throws ConnectorException
     */
    private String checkifEntityExist(ObjectType type, String entityName, Connection connection)
            throws ConnectorException {
        // Returns the user_id for an account, or short name|key for a responsibility, and null
        // when no row matches. If several rows come back, the last one read wins.
        String data = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        int count = 1;
        StringBuilder sb = new StringBuilder();

        if (null != entityName) {
            entityName = JdbcUtil.escapeSpecialCharactor(entityName, JdbcUtil.ConnectorType.OracleApplications);
        }
        // If its ENTITY_ACCOUNT
        if (type == ObjectType.ACCOUNT) {
            sb.append("select user_id ").append("from ").append(USERS_TABLE).append(" where user_name=?");

            // verify responsibility attributes.
        } else if (type == ObjectType.GROUP) {
            sb.append("select r.responsibility_key, a.application_short_name from"
                    + " fnd_responsibility_vl r, fnd_application_vl a ");
            sb.append(" where r.responsibility_name = ?" + " and a.application_id = r.application_id");

        }
        if (log.isDebugEnabled()) {
            log.debug("checkifEntityExist " + sb.toString());
        }

        try {
            statement = getStatement(connection, sb.toString());
            if (null != entityName && type == ObjectType.ACCOUNT) {
                // Account names are upper-cased before binding. Responsibility names are bound as
                // given.
                entityName = entityName.toUpperCase();
                statement.setString(count, entityName);
            } else if (null != entityName && type == ObjectType.GROUP) {
                statement.setString(count, entityName);
            }
            result = executeStatement(statement, true);
            while (result.next()) {
                if (type == ObjectType.ACCOUNT) {
                    data = result.getString(ATTR_USERID);
                } else {
                    data = result.getString("application_short_name") + "|" + result.getString("responsibility_key");
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeStatement(statement);
            this.closeResult(result);
        }
        return data;
    }

    /**
     * Buid resource objects from schema defined.
     *
     */
    private ResourceObject buildObject(Connection connection, Schema schema, ResultSet result,
            Map<String, Object> options, boolean isSingle) throws SQLException, ConnectorException, GeneralException {
        ResourceObject object = null;
        // buildMap turns the current row into a map. handleEnableStatus then adds the enabled
        // state from the yyyyMMdd aliases before the map becomes an object.
        Map<String, Object> map = buildMap(result, schema, _ruleState, connection);

        if (null != map) {
            if (log.isDebugEnabled()) {
                log.debug("Map is  " + map);
            }

            handleEnableStatus(map);
            // Transform map to resourceobject
            object = defaultTransformObject(schema, map, false);

            if (null != object && _currObjType == ObjectType.ACCOUNT) {
                // handle password policy details
                handlePasswordData(object, map);
                // Employee and customer details each cost one extra query per object. A failed
                // customer query clears _isCustomerDetailReqd, which stops customer lookups for
                // the rest of this instance's life.
                if (_empAttrs != null) {
                    addAttributes(connection, object, ATTR_EMP_NUM);
                }

                if (_custName != null && _isCustomerDetailReqd) {
                    addAttributes(connection, object, ATTR_CUST_NAME);
                }

                if (_rolesDef != null) {
                    // During iteration the roles of all users are cached at
                    // the start; otherwise they are read for this user.
                    if (isSingle || _disableCaching) {
                        addObjectRoles(connection, object, null);
                    } else {

                        // Each user's cached list is removed as it is used, so the cache shrinks
                        // during iteration. A user with no active responsibility gets no ROLES
                        // attribute.
                        String username = (String) map.get(ATTR_USERNAME);
                        if (_connCacheMap != null) {
                            List<String> roleList = _connCacheMap.remove(username);
                            if (null != roleList && !roleList.isEmpty()) {
                                object.put(ATTR_ROLES, roleList);
                            }
                        }
                    }
                }
            } else // if its a group.
            {
                // handle version
                String version = (String) map.get(ATTR_VERSION);
                // The stored codes 4 and W become display labels. Other codes stay as stored.
                if (null != version) {
                    if (version.equals("4")) {
                        version = "Oracle Application";
                    } else if (version.equals("W")) {
                        version = "Self_Service Web Application";
                    }
                    object.put(ATTR_VERSION, version);
                }
            }
        }
        return (object);
    }

    /**
     * Handle PasswordData at account level .Since varchar is unable to handle
     * ist of attributes df column errors are thrown so modified the same.
     *
     * @param ro
     * @param hmap
     */

    private void handlePasswordData(ResourceObject ro, Map<String, Object> hmap) {
        // Accesses take precedence over days. With 50 accesses and 90 days the object gets Access
        // and 50. With neither, it gets None and no count.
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
     * Method which initialized the object type and config parameter received.
     *
     * @param objectType
     * @throws ConnectorException
     */
    private void initObjectTypeAndChunkSize(String objectType) throws ConnectorException {
        // Set ObjectType
        if (objectType.equals("account")) {
            _currObjType = ObjectType.ACCOUNT;
        } else if (objectType.equals("group")) {
            _currObjType = ObjectType.GROUP;
        } else {
            throw new ConnectorException("Invalid objectType " + objectType);
        }

        try {
            // A missing or unreadable chunkToFetch falls back to 1000.
            _chunkSize = getIntAttribute(CHUNK_SIZE_TO_FETCH);
        } catch (Exception e) {
            _chunkSize = 1000;
        }
    }

    /**
     * Method to get system date
     *
     * @param conn
     */
    private void getSystemDate(Connection conn) throws ConnectorException {
        try {
            StringBuffer sql = new StringBuffer();
            // Caches the database date as yyyyMMdd text and as an integer. SQL and connector
            // failures are only logged, leaving the previous values in place.
            sql.append("select to_char(sysdate, 'YYYYMMDD') as SYSTEM_DATE" + " from dual");
            _sysDate = getFormattedDate(sql.toString(), conn, null);
            _iSysDate = Integer.parseInt(_sysDate);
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

    private void getAllConnections(Connection connection) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet result = null;
        // One query for all users' active assignments, meaning those with no end date or an end
        // date after now, ordered by user name. UNIQUE drops duplicate pairs.
        StringBuilder query = new StringBuilder(
                "select UNIQUE RESPONSIBILITY_NAME ,USER_NAME from FND_RESPONSIBILITY_VL,"
                        + " FND_USER_RESP_GROUPS_ALL, FND_USER where ");
        query.append(
                " FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_ALL.RESPONSIBILITY_ID "
                        + "and FND_USER.USER_ID = FND_USER_RESP_GROUPS_ALL.USER_ID and FND_USER.USER_NAME >=' ' ");
        query.append(" and (FND_USER_RESP_GROUPS_ALL.END_DATE IS NULL or"
                + " FND_USER_RESP_GROUPS_ALL.END_DATE > sysdate) order by 2");
        if (log.isDebugEnabled())
            log.debug("roles query " + query.toString());
        try {
            statement = getStatement(connection, query.toString());
            result = executeStatement(statement, true);

            String username = null;
            String resp = null;
            List<String> respList = null;
            while (result.next()) {
                username = result.getString(ATTR_USERNAME);
                resp = result.getString(ATTR_ROLENAME);
                // Appends each responsibility to its user's list, creating the list on the first
                // row for that user.
                respList = _connCacheMap.get(username);
                if (null == respList) {
                    respList = new ArrayList<String>();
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
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            this.closeStatement(statement);
        }
    }

    /**
     * Based on the teh SQL result set and the defined schema, build a resource
     * object. The values in the result set will be converted from JDBC types to
     * Java objects.
     */
    protected Attributes<String, Object> buildAttributes(Schema schema, ResultSet result, Map<String, Object> ops)
            throws SQLException, ConnectorException {
        String startDate = null;
        String endDate = null;
        Attributes<String, Object> spAttrs = new Attributes<String, Object>();

        // The attributeNames option, when given, limits which schema attributes are read.
        List<String> attrNames = (List<String>) Util.get(ops, "attributeNames");
        if (attrNames == null) {
            attrNames = schema.getAttributeNames();
        }

        String objType = schema.getObjectType();
        AttributeDefinition def = null;
        Object value = null;

        for (String name : attrNames) {
            def = schema.getAttributeDefinition(name);

            if (log.isDebugEnabled()) {
                log.debug("Building attribute [" + name + "] " + "multi '" + def.isMultiValued() + "'");
            }

            // Roles, employee number, full name, customer name and status are not columns of the
            // generated select, so reading them from the row is skipped. Other code adds them.
            if ((ATTR_ROLES.compareTo(name) == 0) || (ATTR_EMP_NUM.compareTo(name) == 0)
                    || (ATTR_FULL_NAME.compareTo(name) == 0) || (ATTR_CUST_NAME.compareTo(name) == 0)
                    || (ATTR_STATUS.compareTo(name) == 0)) {
                if (log.isDebugEnabled()) {
                    log.debug("Filtering internal attribute [" + name + "]");
                }
            } else {

                value = result.getObject(name);
                if (value != null) {
                    value = coerceValue(def, value);

                    // For multi-valued attributes, a string becomes a list through buildStringList
                    // and any other value through buildList. An empty list is left out.
                    if (def.isMultiValued()) {
                        List list = new ArrayList();
                        if (value instanceof java.lang.String) {
                            list = buildStringList((String) value, true);
                        } else {
                            list = buildList(value);
                        }

                        if (list != null && list.size() > 0) {
                            spAttrs.put(name, list);
                        }
                    } else {
                        spAttrs.put(name, value);
                    }

                    // Status is derived from START_DATE and END_DATE, compared as text with
                    // _sysDate. The check runs after each of the two dates is read, so the last
                    // run, which has both dates, decides.
                    if (((ATTR_START_DATE.compareTo(name) == 0) || (ATTR_END_DATE.compareTo(name) == 0))) {

                        if (ATTR_START_DATE.compareTo(name) == 0) {
                            startDate = (String) value;
                        }

                        if (ATTR_END_DATE.compareTo(name) == 0) {
                            endDate = (String) value;
                        }

                        if (null != _sysDate && null != startDate) {
                            // change status of disabled to true if sysdate is
                            // less
                            // then startdate or endate is enabled
                            if ((startDate.compareTo(_sysDate) > 0)
                                    || (endDate != null && endDate.compareTo(_sysDate) <= 0)) {

                                // The schema object types account and group match the enum names
                                // ACCOUNT and GROUP only because the comparison ignores case.
                                if (objType.equalsIgnoreCase(ObjectType.ACCOUNT.name())) {
                                    spAttrs.put("IIQDisabled", new Boolean(true));
                                }

                                if (objType.equalsIgnoreCase(ObjectType.GROUP.name())) {
                                    spAttrs.put(ATTR_STATUS, "Disabled");
                                }

                            } else {
                                if (objType.equalsIgnoreCase(ObjectType.ACCOUNT.name())) {
                                    spAttrs.put("IIQDisabled", new Boolean(false));
                                }

                                if (objType.equalsIgnoreCase(ObjectType.GROUP.name())) {
                                    spAttrs.put(ATTR_STATUS, "Enabled");
                                }

                            }
                        }
                    }
                }
            }
        }

        if (objType.equalsIgnoreCase(ObjectType.ACCOUNT.name())) {
            // Accounts are always reported as unlocked.
            spAttrs.put("IIQLocked", new Boolean(false));
        }
        return (spAttrs);
    }

    /**
     * Method which adds the employee or customer details of a user to the
     * object.
     *
     * @param connection
     * @param object
     * @throws SQLException
     * @throws ConnectorException
     */

    public void addAttributes(Connection connection, ResourceObject object, String attr)
            throws SQLException, ConnectorException {

        PreparedStatement statement = null;
        ResultSet result = null;
        try {

            String sql = null;

            // Employee details join per_all_people_f through the user's employee_id. Customer
            // details join ra_customers through customer_id. Only the column named by attr is
            // copied; if several rows come back, the last non-null value wins.
            if (attr.equals(ATTR_EMP_NUM)) {
                StringBuffer sb = new StringBuffer("select p.full_name ," + "p.EMPLOYEE_NUMBER "
                        + "from per_all_people_f p, fnd_user u ");
                sb.append(" where p.person_id = u.employee_id and u.user_name=?");
                sql = sb.toString();
            } else {
                StringBuffer sb = new StringBuffer("select customer_name " + "from fnd_user, ra_customers ");
                sb.append(" where fnd_user.customer_id = ra_customers.customer_id "
                        + "and fnd_user.user_name = ?");
                sql = sb.toString();
            }
            if (log.isDebugEnabled()) {
                log.debug("sql " + sql);
            }
            statement = getStatement(connection, sql);
            // The debug branch casts the statement to OracleStatement to log its cache creation
            // state.
            if (log.isDebugEnabled() && connection instanceof OracleConnection) {

                int state = ((OracleStatement) statement).creationState();

                log.debug(" getImplicitCachingEnabled "
                        + ((OracleConnection) connection).getImplicitCachingEnabled() + "  state is " + state);
            }
            statement.setString(1, object.getIdentity());
            result = executeStatement(statement, true);
            String value = null;
            while (result.next()) {
                value = result.getString(attr);

                if (value != null) {
                    if (log.isDebugEnabled())
                        log.debug(" extra attributes for the identity is" + value);
                    object.put(attr, value);
                }
            }
        } catch (SQLException e) {
            // A failed customer query is not an error. It turns customer lookups off for later
            // objects and returns without the attribute.
            if (attr.equals(ATTR_CUST_NAME)) {
                _isCustomerDetailReqd = false;
                if (log.isErrorEnabled()) {
                    log.error("ConnectorException " + "Failed to get getCustomerRelatedData " + e);
                }
                return;
            } else {
                throw new ConnectorException(e);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            result = null;
            this.closeStatement(statement);
            statement = null;
        }
    }

    /**
     * Method to get roles of user from Oracle EBS server. The roles are put on
     * the object or, when no object is given, into the list whose first entry
     * is the login name.
     *
     * @param object
     * @param connection
     * @throws SQLException
     */
    void addObjectRoles(Connection connection, ResourceObject object, List<String> roleList) throws SQLException {
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            String loginName = null;
            // In list mode, the first entry is the login name and the list is cleared to receive
            // the result. In object mode, the object's identity is bound instead.
            if (null != roleList && !roleList.isEmpty()) {
                loginName = roleList.get(0);
                roleList.clear();
            }
            String sql = this.rolesSQL();
            if (log.isDebugEnabled())
                log.debug("roles query " + sql);

            statement = getStatement(connection, sql);

            if (null != loginName) {
                loginName = JdbcUtil.escapeSpecialCharactor(loginName, JdbcUtil.ConnectorType.OracleApplications);
                statement.setString(1, loginName);
            } else {
                statement.setString(1, object.getIdentity());
            }
            result = executeStatement(statement, true);
            List<String> roles = new ArrayList<String>();
            result = statement.getResultSet();
            String roleName = null;

            // Loop through the results adding in the object role
            // names
            while (result.next()) {
                roleName = result.getString(ATTR_ROLENAME);
                roles.add(roleName);
            }

            // No active responsibilities leaves the object without ROLES and the list empty.
            if (!roles.isEmpty()) {

                if (null != object) {
                    object.put(ATTR_ROLES, roles);
                } else {
                    roleList.addAll(roles);
                }
            }
        } catch (Exception e) {
            // Failures are logged. A roles lookup error leaves the object without ROLES rather
            // than failing the read, but is rethrown when the roles are read into a list.
            if (log.isErrorEnabled()) {
                log.error("addObjectRoles " + "Excpetion ", e);
            }
            if (null != roleList) {
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                throw new SQLException(e);
            }
            // Ignore
            return;
        } finally {
            this.closeResult(result);
            result = null;
            this.closeStatement(statement);
            statement = null;
        }

    }

    /**
     * Method which calls different submethods to handle diff operations
     * represented by diff attributes map.
     */
    private void handleObjectRequest(AbstractRequest objectReq) throws Exception {
        // determine the operation type
        ObjectOperation op = objectReq.getOp();

        // check the request type and set the object type accordingly
        if ((null != objectReq.getType()) && objectReq.getType().equals("group")) {
            if (log.isDebugEnabled()) {
                log.debug(" Received object type as " + "GROUP " + objectReq.getType());
            }
            // Only a request typed group is treated as a group. Any other type, including null, is
            // an account.
            _currObjType = ObjectType.GROUP;
        } else {
            if (log.isDebugEnabled()) {
                log.debug(" Received object type as " + "ACCOUNT " + objectReq.getType());
            }
            _currObjType = ObjectType.ACCOUNT;
        }
        switch (op) {
        case Create:
            if (log.isDebugEnabled())
                log.debug("Inside create");
            create(objectReq);
            // set account identity. Incase its modify operation etc
            // nativeIdentity is found to be already in upper case.
            if (objectReq.isAccountRequest()) {
                // The account was created under its upper-case name, so the request's identity is
                // updated to match before provision re-reads the object.
                objectReq.setNativeIdentity(objectReq.getNativeIdentity().toUpperCase());
            }
            break;

        case Modify:
            if (log.isDebugEnabled())
                log.debug("Inside modify");
            modify(objectReq);
            break;

        case Delete:
            if (log.isDebugEnabled())
                log.debug("Inside delete");
            delete(objectReq);
            break;

        case Enable:
            if (log.isDebugEnabled())
                log.debug("Inside enable()");
            enable(objectReq);
            break;

        case Disable:
            if (log.isDebugEnabled())
                log.debug("Inside disable()");
            disable(objectReq);
            break;

        case Unlock:
            if (log.isDebugEnabled())
                log.debug("Inside unlock");
            throw new ConnectorException("Unlock operation not supported");
        default:
            if (log.isDebugEnabled())
                log.debug("Inside default");
            throw (new ConnectorException("Cannot determine operation" + op));
        }
    }

    /**
     * Used to fetch formatted date for a database entity.
     *
     * @param sql
     * @param connection
     * @param user
     * @return
     * @throws ConnectorException
     * @throws SQLException
     * @throws ObjectNotFoundException
     */
    public String getFormattedDate(String sql, Connection connection, String user)
            throws ConnectorException, SQLException, ObjectNotFoundException {
        // Attempt to fetch the object
        PreparedStatement statement = null;
        ResultSet result = null;
        String date = null;
        try {
            // Returns the first column of the first row as text. No row throws
            // ObjectNotFoundException, naming the user when one is given. A null user leaves the
            // statement without parameters, as for the system date query.
            statement = getStatement(connection, sql);

            if (null != user) {
                statement.setString(1, user);
            }

            result = this.executeStatement(statement, true);
            // If we were able to get the attributes get the object
            if (!result.next()) {
                StringBuffer err = new StringBuffer("Object not found:");
                if (null != user) {
                    err.append(user);
                }
                throw new ObjectNotFoundException(err.toString());
            } else// extract date from resultset
            {
                date = result.getString(1);
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            this.closeStatement(statement);
            result = null;
            statement = null;
        }

        return date;
    }

    protected void executeCallableStatement(Connection connection, String sql) throws SQLException {

        CallableStatement statement = null;
        try {
            // Execute the SQL.
            if (log.isDebugEnabled())
                log.debug("SQL statement[" + sql + "].");

            // Runs a call that has no parameters and rethrows any SQL error. The statement is
            // closed either way.
            statement = connection.prepareCall(sql);
            statement.execute();

        } catch (SQLException e) {

            throw (e);
        } finally {
            this.closeStatement(statement);
            statement = null;
        }
    }

    /**
     * Based on the schema mapping, build the list of column names that need to
     * be used in the SQL statement.
     */
    private String buildColumnNames(Schema schema, Map<String, Object> options) throws ConnectorException {
        // Starts from the attributes the caller asked for and removes each name that is not a
        // plain FND_USER column or is selected separately. That covers roles, custom attributes,
        // employee and customer names, status, the two dates that getAccountSQL adds in formatted
        // form, and the derived password fields.
        List<String> attrNames = getAttributesToRetrieve(schema.getObjectType(), options);

        if (attrNames != null) {
            if (attrNames.contains(ATTR_ROLES)) {
                attrNames.remove(ATTR_ROLES);
            }

            // Remove the custom IIQ mapping columns
            // from the sql
            if (iiqCustomAttributeList != null) {
                for (String counter : iiqCustomAttributeList) {
                    if (attrNames.contains(counter)) {
                        attrNames.remove(counter);
                        if (log.isDebugEnabled())
                            log.debug("Skipped the custom Attribute " + counter + " from CSV list");
                    }
                }
            }

            if (attrNames.contains(ATTR_EMP_NUM)) {
                attrNames.remove(ATTR_EMP_NUM);
            }
            if (attrNames.contains(ATTR_FULL_NAME)) {
                attrNames.remove(ATTR_FULL_NAME);
            }
            if (attrNames.contains(ATTR_CUST_NAME)) {
                attrNames.remove(ATTR_CUST_NAME);
            }

            if (attrNames.contains(ATTR_STATUS)) {
                attrNames.remove(ATTR_STATUS);
            }
            if (attrNames.contains(ATTR_START_DATE)) {
                attrNames.remove(ATTR_START_DATE);
            }
            if (attrNames.contains(ATTR_END_DATE)) {
                attrNames.remove(ATTR_END_DATE);

            }
            if (attrNames.contains(ATTR_PASSWORD_EXPR)) {
                attrNames.remove(ATTR_PASSWORD_EXPR);
            }

            if (attrNames.contains(ATTR_PASSWORD_NO_OF_DAYS)) {
                attrNames.remove(ATTR_PASSWORD_NO_OF_DAYS);
            }
        }
        return Util.listToCsv(attrNames);
    }

    /**
     * Builds SQL to fetch the object
     */
    private String fetchObjectSQL(Schema schema, String identity, Map<String, Object> ops) throws ConnectorException {

        String csvList = buildColumnNames(schema, ops);

        if (csvList == null) {
            csvList = "*";
        }

        String sql = null;

        // The current object type picks the account or responsibility query in its single-row
        // form.
        if (_currObjType == ObjectType.ACCOUNT) {
            sql = getAccountSQL(schema, ops, true, identity);
        } else {
            sql = getResponsibilitySQL(schema, ops, true, identity);
        }

        return sql.toString();
    }

    /**
     * Method which builds query to get employee, customer or responsibility
     * related details of an object.
     *
     * @param object
     * @param attrName
     * @return
     */
    private String attrsSQL(ResourceObject object, String attrName) {
        String objectType = object.getObjectType();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(attrName);
        if (attrName.compareTo(ATTR_EMP_NUM) == 0) {
            sql.append(", ");
            sql.append(ATTR_FULL_NAME);
        }
        sql.append(" from ");

        String table = null;
        String column = null;

        if (attrName.compareTo(ATTR_EMP_NUM) == 0) {
            table = USER_EMP_TABLE;
            column = ATTR_PERSON_ID;
        } else if (attrName.compareTo(ATTR_CUST_NAME) == 0) {
            table = USER_CUST_TABLE;
            column = ATTR_CUST_ID;
        } else if (attrName.compareTo(ATTR_APP_NAME) == 0) {
            table = ROLE_APP_TABLE;
            column = ATTR_APP_ID;
        } else if (attrName.compareTo(ATTR_DGRP_NAME) == 0) {
            table = ROLE_DGRP_TABLE;
            column = ATTR_DGRP_ID;
        } else if (attrName.compareTo(ATTR_MENU_NAME) == 0) {
            table = ROLE_MENU_TABLE;
            column = ATTR_MENU_ID;
        } else if (attrName.compareTo(ATTR_RGRP_NAME) == 0) {
            table = ROLE_RGRP_TABLE;
            column = ATTR_RGRP_ID;
        }

        sql.append(table);

        sql.append(" where ");
        sql.append(column);
        sql.append(" = (select ");

        if (attrName.compareTo(ATTR_EMP_NUM) == 0) {
            column = ATTR_EMP_ID;
        }

        sql.append(column);
        sql.append(" from ");

        String tab = null;
        String col = null;

        if (objectType.compareTo("account") == 0) {
            tab = USERS_TABLE;
            col = ATTR_USERNAME;
        } else if (objectType.compareTo("group") == 0) {
            tab = ROLES_TABLE;
            col = ATTR_ROLENAME;
        }

        sql.append(tab);
        sql.append(" where ");
        sql.append(col);
        sql.append(" = '");
        sql.append(getObjectName(object));
        sql.append("')");

        if (attrName.compareTo(ATTR_EMP_NUM) == 0) {
            sql.append(" and trunc(sysdate) between EFFECTIVE_START_DATE and EFFECTIVE_END_DATE");
        } else if (attrName.compareTo(ATTR_APP_NAME) == 0) {
            sql.append(" and ");
            sql.append(column);
            sql.append(" = (select ");
            sql.append("DATA_GROUP_APPLICATION_ID");
            sql.append(" from ");
            sql.append(tab);
            sql.append(" where ");
            sql.append(col);
            sql.append(" = '");
            sql.append(getObjectName(object));
            sql.append("') and ");
            sql.append(column);
            sql.append(" = (select ");
            sql.append("GROUP_APPLICATION_ID");
            sql.append(" from ");
            sql.append(tab);
            sql.append(" where ");
            sql.append(col);
            sql.append(" = '");
            sql.append(getObjectName(object));
            sql.append("')");
        }

        return sql.toString();
    }

    /**
     * Builds the query to get the roles of a user from Oracle EBS server.
     * Currently unused.
     *
     * @param object
     * @return
     */
    private String rolesSQL(ResourceObject object, String loginName) {
        StringBuffer sql = new StringBuffer();
        sql.append("select UNIQUE ");
        sql.append(ATTR_ROLENAME);
        sql.append(" from ");
        sql.append(ROLES_TABLE);
        sql.append(", ");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(", ");
        sql.append(USERS_TABLE);
        sql.append(" where ");
        sql.append(ROLES_TABLE);
        sql.append(".");
        sql.append(ATTR_ROLEID);
        sql.append(" = ");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(".");
        sql.append(ATTR_ROLEID);
        sql.append(" and ");
        sql.append(USERS_TABLE);
        sql.append(".");
        sql.append(ATTR_USERID);
        sql.append(" = ");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(".");
        sql.append(ATTR_USERID);
        sql.append(" and ");
        sql.append(USERS_TABLE);
        sql.append(".");
        sql.append(ATTR_USERNAME);
        sql.append("=?");
        sql.append(" and (");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(".");
        sql.append(OracleAppsConnector.ATTR_END_DATE);
        sql.append(" IS NULL or ");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(".");
        sql.append(OracleAppsConnector.ATTR_END_DATE);
        sql.append(" > sysdate)");
        return sql.toString();
    }

    /**
     * Method used to get list of roles of current user
     *
     * @return
     */
    private String rolesSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("select UNIQUE RESPONSIBILITY_NAME from "
                + "FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_ALL, FND_USER");
        sql.append(" where FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = " + "FND_USER_RESP_GROUPS_ALL.RESPONSIBILITY_ID "
                + "and ");
        sql.append("FND_USER.USER_ID = FND_USER_RESP_GROUPS_ALL.USER_ID and "
                + "FND_USER.USER_NAME=? and ");
        sql.append(
                "(FND_USER_RESP_GROUPS_ALL.END_DATE IS NULL or FND_USER_RESP_GROUPS_ALL.END_DATE > sysdate)");
        return sql.toString();
    }

    /**
     * Builds SQL for both the account and group iterator
     */
    private String iterateObjectsSQL(Schema schema, Map<String, Object> ops) throws ConnectorException {
        String sql = null;

        if (_currObjType == ObjectType.ACCOUNT) {
            sql = getAccountSQL(schema, ops, false, null);
        } else if (_currObjType == ObjectType.GROUP) {
            sql = getResponsibilitySQL(schema, ops, false, null);
        } else {
            throw new ConnectorException("Not a valid request");

        }

        return sql;
    }

    /**
     * @param schema
     * @param ops
     * @param isSingle
     * @param nativeidentity
     * @return
     */
    private String getAccountSQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeidentity)
            throws ConnectorException {
        StringBuilder sql = new StringBuilder();

        // A null column list becomes *. Both date forms are added: yyyy/MM/dd for display and
        // yyyyMMdd aliases for handleEnableStatus, plus the lifespan columns handlePasswordData
        // reads.
        String csvList = buildColumnNames(schema, ops);
        if (csvList == null) {
            csvList = "*";
        }

        sql.append("select ");
        sql.append(csvList);
        sql.append(",to_char(start_date, 'YYYY/MM/DD') as START_DATE, ");
        sql.append("to_char(end_date, 'YYYY/MM/DD') as END_DATE, ");
        sql.append("to_char(start_date, 'YYYYMMDD') as START_DATE_TEMP, ");
        sql.append("to_char(end_date, 'YYYYMMDD') as END_DATE_TEMP, ");
        sql.append("PASSWORD_LIFESPAN_ACCESSES,PASSWORD_LIFESPAN_DAYS ");

        sql.append(" from ");
        sql.append(USERS_TABLE);

        sql.append(" where ");
        sql.append(ATTR_USERNAME);

        // Single reads match the name exactly. Iteration fetches names strictly after the bound
        // value, so each chunk starts after the last name of the previous one, and ordering by
        // name keeps the chunks contiguous.
        if (isSingle) {
            sql.append(" = ?");
        } else {
            sql.append(" > ? ");

        }

        sql.append(" order by ");
        sql.append(ATTR_USERNAME);

        return sql.toString();
    }

    /**
     * @param schema
     * @param ops
     * @param isSingle
     * @param nativeIdentity
     * @return
     */
    private String getResponsibilitySQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeIdentity)
            throws ConnectorException {
        StringBuilder sql = new StringBuilder();
        // Selects a fixed column set regardless of the schema. The application, data group, menu
        // and request group are returned as names rather than as their ids.
        sql.append("select r.responsibility_name, "
                + "a.application_name as APPLICATION_NAME,r.responsibility_id,r.responsibility_key,");
        sql.append(
                " to_char(r.start_date, 'YYYY/MM/DD') as START_DATE ,to_char(r"
                        + ".end_date, 'YYYY/MM/DD') "
                        + "as END_DATE ,to_char(r.start_date, 'YYYYMMDD') "
                        + "as START_DATE_TEMP ,to_char(r.end_date, 'YYYYMMDD') "
                        + "as END_DATE_TEMP,");
        sql.append(" r.version, r.web_host_name,r.web_agent_name, "
                + "r.description,d.data_group_name , da.application_name as DATA_GROUP_APPL_NAME, ");
        sql.append(" m.menu_name,re.request_group_name,ra.application_name as "
                + "REQUEST_GROUP_APPL_NAME from fnd_responsibility_vl r,fnd_application_vl a,");
        sql.append("fnd_application_vl da,fnd_data_groups d,fnd_menus m,fnd_request_groups re, fnd_application_vl ra ");
        sql.append("where a.application_id = r.application_id " + " and da.application_id = "
                + "r.data_group_application_id ");
        // The (+) outer joins keep responsibilities that have no request group; their request
        // group names come back null. Only versions 4 and W are returned.
        sql.append(" and d.data_group_id = r.data_group_id and m.menu_id ="
                + " r. MENU_ID and r.request_group_id" + " = re.request_group_id(+)");
        sql.append(" and ra.application_id(+) = r.group_application_id and " + "(r.version like '4' or r.version like 'W') ");

        if (isSingle) {
            sql.append(" and r.responsibility_name = ?");
        } else {
            // Iteration orders by name, so the next chunk can start after the last name seen.
            sql.append(" and r.responsibility_name > ? ");
            sql.append(" order by r.responsibility_name");

        }
        return sql.toString();
    }

    /**
     * Get the version of the Oracle Applications instance so that we can see if
     * the version is going to work.
     *
     */
    private String getOracleAppsVersion(Connection connection) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet result = null;
        String version = null;
        StringBuffer sql = new StringBuffer();
        sql.append("select RELEASE_NAME from fnd_product_groups");
        try {

            statement = getStatement(connection, sql.toString());
            result = executeStatement(statement, true);
            // If several rows come back, the last RELEASE_NAME read is returned. No row returns
            // null.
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

        return (version);
    }

    /**
     * Return the name of the object when op is Delete or Modify
     */
    private String getObjectName(ResourceObject object) {
        String userName = object.getDisplayName();
        if (userName == null) {
            userName = object.getIdentity();
        }
        return userName;
    }

    /**
     * Sets the enabled status of an account or group from its start and end
     * dates.
     *
     * @param hMap
     */
    private void handleEnableStatus(Map<String, Object> hMap) {
        // after object from query
        Object startDate = hMap.get(ATTR_START_DATE_TEMP);
        Object endDate = hMap.get(ATTR_END_DATE_TEMP);

        // 0 stands for a missing date. A missing end never ends the object, and a missing start
        // never delays it.
        int date_start = 0;
        int date_end = 0;
        try {

            if (null != startDate) {
                date_start = Integer.parseInt((String) startDate);
                log.debug("date_start " + date_start);
            }
            if (null != endDate) {
                date_end = Integer.parseInt((String) endDate);
                log.debug("date_end " + date_end);
            }

            // Disabled when today is on or after the end date, or before the start date. Accounts
            // get IIQDisabled; groups get a STATUS of Enabled or Disabled. A parse failure is
            // logged and leaves the map without a status.
            if ((_iSysDate >= date_end && date_end != 0) || (_iSysDate < date_start)) {
                log.debug("*******DISABLE***************");
                if (_currObjType == ObjectType.ACCOUNT) {

                    hMap.put("IIQDisabled", new Boolean(true));
                } else if (_currObjType == ObjectType.GROUP) {
                    hMap.put(ATTR_STATUS, "Disabled");
                }

            } else {
                log.debug("*******ENABLE***************");

                if (_currObjType == ObjectType.ACCOUNT) {

                    hMap.put("IIQDisabled", new Boolean(false));
                } else if (_currObjType == ObjectType.GROUP) {
                    hMap.put(ATTR_STATUS, "Enabled");
                }
            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Excpetion handleEnableStatus " + "", e);
            }
        }
    }

    /** chunk size used during iteration */
    private int _chunkSize = 1000;

    /** used for storing the last object name of the current chunk */
    private String _lastEntityName;

    /** used to store current count within the chunk */
    private int currentCount = 0;

    /**
     * The database date as yyyyMMdd text, set by getSystemDate. buildAttributes, delete and enable
     * use the text directly; isAccountEndated parses it again.
     */
    private String _sysDate;

    /**
     * Integer form of _sysDate, read by handleEnableStatus.
     */
    private int _iSysDate;

    /**
     * <p>
     * Extent of JDBCObjectIterator
     * </p>
     * <p>
     * This class reads only _chunkSize number of users at a time. When a chunk
     * is exhausted it gets the next chunk of users from Oracle EBS server until
     * all the records have been returned.
     * </p>
     */

    protected class OracleAppsObjectIterator extends JDBCConnector.JDBCObjectIterator {
        /**
         * Takes over the first chunk's statement and result set. Resetting bCustomMetaDataVisted
         * makes the next getObject or iterateObjects re-read the custom attribute list.
         */
        public OracleAppsObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con,
                Map<String, Object> options) {
            super(schema, statement, result, con);
            this._ops = options;
            this._connection = con;
            this._result = result;

            this._statement = statement;
            this._schema = schema;
            bCustomMetaDataVisted = false;
        }

        Map<String, Object> _ops;
        protected ResourceObject _next;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected PreparedStatement _statement;

        @Override
        public boolean hasNext() {
            // Each call advances the cursor one row and builds the object that next returns.
            // Callers must therefore call hasNext exactly once before each next.
            boolean status = true;
            try {
                if (log.isDebugEnabled())
                    log.debug(" Current count is  " + currentCount);

                if (_result.next()) {
                    currentCount = currentCount + 1;
                    populateObject();

                } else {
                    // A short chunk means the data is exhausted; a full one may have more rows.
                    // With chunk size 1000 and 2500 users, chunks of 1000, 1000 and 500 are read.
                    // With exactly 2000 users, a third query returns no row and iteration ends
                    // there.
                    if (currentCount < _chunkSize) {
                        // kill statement and resultset
                        closeOpenCursors();
                        status = false;
                    } else // fetch chunk size data
                    {
                        // resetting count
                        currentCount = 0;
                        boolean nextChunk = getNextChunkofUsers();
                        status = nextChunk;
                    }

                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return status;
        }

        @Override
        public ResourceObject next() {
            if (this._next != null) {
                return this._next;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void populateObject() throws Exception {
            try {
                // The last row of a full chunk records its name as the start key for the next
                // query.
                if (currentCount == _chunkSize) {
                    if (_currObjType == ObjectType.ACCOUNT) {
                        _lastEntityName = _result.getString(ATTR_USERNAME);
                    } else {

                        _lastEntityName = _result.getString(ATTR_ROLENAME);
                    }
                }
                // isSingle false lets buildObject take the roles from the preloaded cache when
                // caching is on.
                this._next = buildObject(this._connection, getSchema(), this._result, this._ops, false);
            } catch (Exception e) {
                throw new RuntimeException(e);

            }
        }

        public boolean getNextChunkofUsers() {
            boolean more = false;

            if (log.isDebugEnabled())
                log.debug("FETCH NEXT ORACLE APPS " + " Entity " + _lastEntityName);

            try {
                // The old cursor closes before the next query runs. The row count is read by
                // moving to the last row and then back before the first.
                closeOpenCursors();
                IterateSQLData();
                _result.last(); // moves cursor to the last row

                int rowcount = _result.getRow(); // get row id
                _result.beforeFirst();
                if (0 == rowcount) {
                    more = false;
                    closeOpenCursors();
                } else if (_result.next()) {
                    currentCount = currentCount + 1;
                    populateObject();
                    more = true;
                }
            } catch (Exception e) {

                throw new RuntimeException(e);
            }
            return more;

        }

        // runs the iteration query for the next chunk
        public void IterateSQLData() throws GeneralException {
            String sql = null;
            try {
                sql = iterateObjectsSQL(_schema, _ops);
                if (log.isDebugEnabled())
                    log.debug("IterateSQLData " + "Sql query is " + sql);
                _statement = getStatement(_connection, sql);
                // Only fetch _chunkSize no of users
                _statement.setMaxRows(_chunkSize);
                _statement.setString(1, _lastEntityName);

                _result = executeStatement(_statement, true);
            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }

        // closes all open resultset current Iterate statement.
        public void closeOpenCursors() {
            // Close errors are only logged. The fields are set to null, so repeated calls do
            // nothing.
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
                if (log.isErrorEnabled()) {
                    log.error("Exception in closeOpenCursors" + " ", e);
                }
            }
        }

        /**
         * This is the concrete implementation overriding JDBC connector
         * specific close.
         */
        @Override
        public void close() {
            // for any open cursors just close it.(statement and result).
            closeOpenCursors();

            // Closing also empties the shared role cache and drops the custom attribute list, so
            // the next read or iteration starts from fresh configuration.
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

    @SuppressWarnings("unused")
    private static final String ARG_DISABLE_CONN_CACHING = "disableConnectionCache";

    @SuppressWarnings("unused")
    private static final String ARG_DISABLE_STMT_CACHING = "disableStmtCache";

}// end of class
