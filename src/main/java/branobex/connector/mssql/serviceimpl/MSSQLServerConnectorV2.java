/*
 * Reads and changes logins, database users and roles on a SQL Server instance over JDBC,
 * presenting server logins as accounts and server and database roles as groups. Each entry point
 * first opens a connection, reads @@SERVERNAME into serverName and sorts the server's databases by
 * the include and exclude settings into privileged, restricted and invalid sets, which later
 * queries and provisioning checks share. Native identities take the form name@server or
 * name@database, split at the last '@', and appendHostName decides whether server-level names
 * carry the suffix. Account aggregation streams server logins and expands each with its mapped
 * database users, roles and direct permissions. Group aggregation reads server roles and then, one
 * database at a time from a stack, database roles. Provisioning handles each plan request on a
 * fresh connection, dispatching on object type and operation, and re-reads the changed object for
 * its result.
 */
package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService.ExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.Application.Feature;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;

/**
 * Microsoft SQL Server connector for aggregation and provisioning.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {
    private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV2.class);
    /**
     * Holds the iterator most recently built for aggregation. getGroupObjectIterator assigns and
     * returns it, and iterateObjects returns whatever getIterator produced, which is null for
     * object types other than account and group.
     */
    JDBCObjectIterator iterator = null;
    /**
     * Connection shared by aggregation, getObject and provisioning. initializeData or getObject
     * opens it, and the provisioning helpers use it implicitly, so one of those must run first.
     * Iterators receive it and close it in close(), and provision closes it after each request.
     */
    private Connection _connection;
    /**
     * Every database name seen in sys.databases, filled by checkIncludedDB. Entries accumulate
     * across calls, and names on the exclude list are removed. When no database is selected as
     * privileged, _priviledgedDBList is made to refer to this very set, so a removal from one is
     * seen in the other.
     */
    private HashSet<String> _dbNameList;
    /**
     * Databases the connector reads and provisions. checkDatabaseAccess rebuilds it, and
     * useDatabase removes a name when USE fails because access is denied or the database is
     * offline.
     */
    private HashSet<String> _priviledgedDBList;
    /**
     * Databases moved out of the privileged set by useDatabase. A non-empty set fails
     * testConfiguration, and it makes both iterators throw once their rows run out.
     */
    private HashSet<String> _restrictedDBList;
    /**
     * Configured include or exclude names that do not exist on the server; any entry makes
     * checkIncludedDB throw InvalidConfigurationException.
     */
    private HashSet<String> _invalidDBList;
    private HashMap<AttributeRequest, Object> _databaseRoleList;
    /**
     * Maps each database name to its database_id text, read from sys.databases. The per-database
     * queries bind this value as their database_id column, and a name missing from the map binds
     * null.
     */
    private HashMap<String, String> hMapDBData;
    private String serverName;
    /**
     * JDBC fetch size for the aggregation queries. It starts at 1000 and iterateObjects replaces
     * it with the chunkToFetch attribute.
     */
    private int _pageSize;
    /**
     * Privileged database names still to visit during group aggregation. checkDatabaseAccess fills
     * it, and MssqlGroupIterator pops one name each time the current result set runs out.
     */
    private Stack<String> _dbListStack;
    /**
     * Chooses how getAttribute derives native_identity, in account form or group form. getIterator
     * and getObjectInternal set it before any object is built.
     */
    private boolean _isObjectTypeAccount;
    /**
     * Fills each object's attributes from the result-set columns named by the schema.
     */
    private final SqlServerAttributeBuilder attributeBuilder;
    /**
     * Sorted database names from the includeDatabases and excludeDatabases CSV attributes. A
     * non-empty include list takes precedence over the exclude list both in checkIncludedDB and in
     * isIncludedDatabase.
     */
    private List<String> includedDatabases;
    private List<String> excludedDatabases;
    /**
     * Upper-cased permission names known to the server. It is reloaded before each account
     * permission request and used to reject a requested right the server does not list.
     */
    private List<String> _permissionList;
    /**
     * When true, identities are name@server or name@database. When false, server logins and server
     * roles use the bare name, and a missing '@' is accepted by splitDelimitedString and
     * checkIfNativeIdentityIsValid.
     */
    private Boolean _appendHostName;
    /**
     * Maps each role value from a plan's roles requests to the AttributeRequest that carried it,
     * so setAttributeLevelErrors can report a failure for one role on that request. Entries are
     * added per plan and are not removed in this class.
     */
    HashMap<String, AttributeRequest> _planReqValueMapping;
    /**
     * Receives exceptions from testConfiguration together with the current operation type.
     */
    private IMSSQLExceptionHandlerService _exceptionHandlerService;
    /**
     * Operation tag passed to the exception handler and placed in configuration error messages.
     * testConfiguration and iterateObjects set it; otherwise it keeps its last value.
     */
    private IMSSQLExceptionHandlerService.ExceptionOperationTypes _currOpType = ExceptionOperationTypes.UNKNOWN;

    /**
     * Sets defaults only. No connection is made until testConfiguration, iterateObjects, getObject
     * or provision runs.
     */
    public MSSQLServerConnectorV2(Application application) {
        super(application);
        attributeBuilder = new SqlServerAttributeBuilder();
        includedDatabases = new ArrayList<String>();
        excludedDatabases = new ArrayList<String>();
        _connection = null;
        _dbNameList = new HashSet<String>();
        hMapDBData = new HashMap<String, String>();
        _isObjectTypeAccount = true;
        _pageSize = Integer.parseInt("1000");
        // A missing appendHostName attribute means true; a present value is cast to Boolean.
        _appendHostName = this.getAttribute("appendHostName") != null ? (Boolean) this.getAttribute("appendHostName") : true;
        _planReqValueMapping = new HashMap<String, AttributeRequest>();
        _exceptionHandlerService = new MSSQLExceptionHandler();

    }

    @Override
    public String getConnectorType() {
        return "Microsoft SQL Server";
    }

    /**
     * Advertises direct permission reading and schema discovery; a new list is built on each call.
     */
    @Override
    public List<Feature> getSupportedFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        features.add(Feature.DIRECT_PERMISSIONS);
        features.add(Feature.DISCOVER_SCHEMA);
        return features;
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * Test Configuration
     *
     * ***********************************************************************************************************************************************************
     */

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        // Tags log output with the application and operation before any database work, so failures
        // below are logged with that context.
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        _currOpType = ExceptionOperationTypes.TESTCONNECTION;
        Connection connection = null;
        try {
            // checkDatabaseAccess both validates the include and exclude names and probes each
            // selected database with USE. Probes that fail for access or offline reasons land in
            // _restrictedDBList instead of throwing.
            connection = getConnection(getSchema("account"), null);
            checkDatabaseAccess(connection);
            // Restricted databases make the test fail even though the connection itself works; the
            // message lists those databases.
            if(!Util.isEmpty(_restrictedDBList)){
                throw new InsufficientPermissionException(new Message("test_conf_mssql_insufficient_db_perm_error", _restrictedDBList).toString(),
                        "test_conf_mssql_insufficient_db_perm_suggestion", null);
            }
        }catch (Exception e) {
            // Every failure, including the permission failure raised just above, goes to the
            // exception handler tagged TESTCONNECTION.
            _exceptionHandlerService.handleException(e,null,_currOpType);
        } finally {
            // The connection is handed to closeConnection on success and failure alike.
            closeConnection(connection);
        }
    }

    /**
     * Rebuilds the database classification: the privileged, restricted and invalid sets and the
     * stack are recreated on every call, so nothing from an earlier call carries over except names
     * already in _dbNameList and hMapDBData.
     */
    private void checkDatabaseAccess(Connection connection) throws ConnectorException {
        List<String> _tempPriviledgedDBList = new ArrayList<String>();
        _priviledgedDBList = new HashSet<String>();
        _restrictedDBList = new HashSet<String>();
        _dbListStack = new Stack<String>();
        _invalidDBList = new HashSet<String>();
        // The lists must be loaded before checkIncludedDB, which sorts the server's databases by
        // them.
        initializeIncludedExcludeLists();
        checkIncludedDB(connection, true);
        // Iterates over a copy because useDatabase removes inaccessible names from
        // _priviledgedDBList while the loop runs; looping over the set itself would hit
        // ConcurrentModificationException on the first removal.
        _tempPriviledgedDBList.addAll(_priviledgedDBList);
        for (String dbName : _tempPriviledgedDBList) {
            // Each USE both tests access and leaves the connection in that database. After the
            // loop, the connection's current database is the last one entered successfully.
            useDatabase(dbName, connection);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("User have access on following databases " + _priviledgedDBList);
        }
        // Only databases that survived the USE probe are queued for group aggregation.
        _dbListStack.addAll(_priviledgedDBList);
    }
    

    /*
     * ***********************************************************************************************************************************************************
     *
     * SCHEMA AND ATTRIBUTES
     *
     * ***********************************************************************************************************************************************************
     */

    @Override
    public List<Schema> getDefaultSchemas() {
        // Declares two schemas, account and group, both keyed by native_identity and displayed by
        // name. Their attribute names match the column aliases of the aggregation and lookup
        // queries.
        List<Schema> response = new ArrayList<Schema>();
        Schema account = new Schema("account", "account");

        account.setIdentityAttribute("native_identity");
        account.setDisplayAttribute("name");
        account.setIncludePermissions(true);
        account.addAttributeDefinition("native_identity", "string");
        account.addAttributeDefinition("database_name", "string");
        account.addAttributeDefinition("database_id", "string");
        account.addAttributeDefinition("server_login", "string");
        account.addAttributeDefinition("name", "string");
        account.addAttributeDefinition("principal_id", "string");
        account.addAttributeDefinition("type", "string");
        account.addAttributeDefinition("type_desc", "string");
        account.addAttributeDefinition("default_schema_name", "string");
        account.addAttributeDefinition("create_date", "string");
        account.addAttributeDefinition("modify_date", "string");
        account.addAttributeDefinition("owning_principal_id", "string");
        account.addAttributeDefinition("sid", "string");
        account.addAttributeDefinition("is_fixed_role", "string");
        account.addAttributeDefinition("server_name", "string");
        // roles is the entitlement that links accounts to groups. It is marked as group and
        // multi-valued and holds values such as sysadmin@SRV1 or db_owner@Sales, built by
        // getNativeIdentityForGroup.
        AttributeDefinition attribute = new AttributeDefinition("roles", "string");
        attribute.setEntitlement(true);
        attribute.setGroup(true);
        attribute.setMulti(true);
        account.addAttributeDefinition(attribute);
        response.add(account);

        Schema group = new Schema("group", "group");

        group.setIdentityAttribute("native_identity");
        group.setDisplayAttribute("name");
        group.setIncludePermissions(true);
        group.addAttributeDefinition("native_identity", "string");
        group.addAttributeDefinition("name", "string");
        group.addAttributeDefinition("database_name", "string");
        group.addAttributeDefinition("database_id", "string");
        group.addAttributeDefinition("type_desc", "string");
        group.addAttributeDefinition("principal_id", "string");

        // On groups, roles is plain multi-valued data, not an entitlement.
        attribute = new AttributeDefinition("roles", "string");
        attribute.setMulti(true);
        group.addAttributeDefinition(attribute);
        group.addAttributeDefinition("server_name", "string");

        response.add(group);

        return response;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Connection settings for the application. chunkToFetch defaults to 1000 and becomes the
        // fetch size in iterateObjects.
        List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();

        response.add(new AttributeDefinition("user", "string", "Connection User", true, "sa"));
        response.add(new AttributeDefinition("password", "secret", "Password"));
        response.add(new AttributeDefinition("url", "string", "url to the database.", true, "jdbc:sqlserver://<server\\[instance]>:<port>"));
        response.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true, "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        response.add(new AttributeDefinition("chunkToFetch", "int", "attribute which is used for getting n number of data in one chunk while iteration", false, Integer.valueOf(1000)));
        return response;

    }

    // Get included database as per configuration
    private void initializeIncludedExcludeLists() throws ConnectorException {
        // Any failure while reading or sorting the lists, such as a non-String attribute value
        // failing its cast, is reported as InvalidConfigurationException carrying the current
        // operation type.
        try {
            includedDatabases = getDatabaseList("includeDatabases");
            excludedDatabases = getDatabaseList("excludeDatabases");
            if (!includedDatabases.isEmpty()) {
                Collections.sort(includedDatabases);
            }
            if (!excludedDatabases.isEmpty()) {
                Collections.sort(excludedDatabases);
            }
        } catch (Throwable e) {
            throw new InvalidConfigurationException(new Message("test_conf_mssql_invalid_db_input_error",_currOpType).toString(),"test_conf_mssql_invalid_db_input_suggestion",e);
        }
    }

    /**
     * Get included/excluded database from csv values.
     */
    private List<String> getDatabaseList(String attributeName) {
        // Returns an empty list for a missing or blank attribute, so callers test isEmpty rather
        // than null. Otherwise Util.csvToList splits the value.
        String includedDatabasesCsv = (String) getAttribute(attributeName);
        if (isStringEmpty(includedDatabasesCsv)) {
            return Collections.emptyList();
        }
        return Util.csvToList(includedDatabasesCsv);
    }

    /**
     * Whitespace-only values count as empty; for example, "  " gives true.
     */
    private boolean isStringEmpty(String string) {
        return null == string || string.trim().length() == 0;
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * Iterator Objects
     *
     * ***********************************************************************************************************************************************************
     */

    @Override
    public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        // Opens the shared connection and refreshes the server name and database classification.
        // It then hands the connection to the returned iterator, which owns it from then on and
        // closes it in close().
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in IterateObject method");
        }
        _currOpType = ExceptionOperationTypes.ITERATE;
        try {
            Schema schema = getSchema(objectType);

            // Must run before the query, because getIterator needs _connection and the group
            // iterator needs _dbListStack, and both are set here.
            initializeData();

            // Replaces the constructor default with the configured chunk size for this run.
            _pageSize = getIntAttribute("chunkToFetch");
            // The schema must define native_identity, because getId and getAttribute compute that
            // value instead of reading a column.
            if (schema.getAttributeType("native_identity") == null) {
                if (_log.isErrorEnabled()) {
                    _log.error("Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
                }
                throw new ConnectorException("Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
            }
            iterator = getIterator(_connection, schema, options, objectType);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw (e);
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }
        return iterator;
    }

    private JDBCObjectIterator getIterator(Connection connection, Schema schema, Map<String, Object> options, String objectType) throws ConnectorException {
        // Sets _isObjectTypeAccount before building, so getAttribute derives identities in the
        // right form; any other object type falls through to null.
        if (objectType.equals("account")) {
            _isObjectTypeAccount = true;
            return getAccountIterator(connection, schema);
        } else if (objectType.equals("group")) {
            // Separate iterators for account and group
            _isObjectTypeAccount = false;
            return getGroupObjectIterator(connection, schema);
        }
        return null;

    }

    // Get Account objects in a resultset.
    private JDBCObjectIterator getAccountIterator(Connection connection, Schema schema) throws ConnectorException {
        // Runs one forward-only, read-only query over master.sys.server_principals that skips
        // server roles and orders logins by name. database_name and server_name both come from
        // @@servername, and that equality is how getRoles and getPerms later recognise a login as
        // server-level. The iterator expands each row into users, roles and permissions lazily.
        try {
            PreparedStatement statement = null;
            if (_log.isInfoEnabled()) {
                _log.info("Aggregation query for login users is: SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' order by name");
            }
            statement = connection.prepareStatement("SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' order by name", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The fetch size sets how many rows the driver pulls per round trip; it does not cap
            // the total.
            statement.setFetchSize(_pageSize);

            ResultSet resultSet = executeStatement(statement, true);
            // The iterator receives the shared connection and closes it along with the statement.
            return new MSSQLAccountIterator(schema, statement, resultSet, connection);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }
    }

    protected class MSSQLAccountIterator extends JDBCObjectIterator {

        /**
         * Cursor state for one login query. Each hasNext advances one row and builds the complete
         * account, querying every privileged database on the same connection while the login
         * result set stays open.
         */
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _conn;
        protected PreparedStatement _statement;

        public MSSQLAccountIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con) {
            super(schema, statement, result, con);
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._conn = con;
        }

        /**
         * Each call advances the cursor, so callers must alternate hasNext and next; a second
         * hasNext without next skips a login.
         */
        public boolean hasNext() {
            // Clears the per-object logging identity before the next account is built.
            LoggerUtil.unsetNativeIdentity();
            boolean status = processAccount();
            // Once the rows are exhausted, any database that could not be entered turns the end of
            // aggregation into a RuntimeException naming those databases, so a partial run is not
            // reported as complete.
            if (!status && !Util.isEmpty(_restrictedDBList)) {
                throw new RuntimeException(new Message("con_MSSQL_no_access_on_databases",Util.setToCsv(_restrictedDBList)).getLocalizedMessage());
            }
            return status;
        }

        /**
         * Returns false at the end of the rows. A failure while building one account aborts the
         * whole iteration with a RuntimeException rather than skipping that login.
         */
        private boolean processAccount() {
            boolean status = true;
            try {
                if (_result.next()) {
                    _next = buildAccountObject(_schema, _result, _conn);
                } else {
                    status = false;
                }
                return status;
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred in processAccount method " + e);
                }
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the object built by the last successful hasNext; calling it again without
         * hasNext returns the same object.
         */
        public ResourceObject next() {
            if (_next != null) {
                return _next;
            }
            throw new NoSuchElementException();
        }

        /**
         * Closes the statement, then the result set, nulling each so a second call does nothing;
         * close failures are only logged.
         */
        private void closeOpenCursors() {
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
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }

        /**
         * Also closes the connection the iterator was given, which is the same Connection object
         * the connector holds in _connection.
         */
        public void close() {
            try {
                closeOpenCursors();
                if (null != _conn) {
                    _conn.close();
                    _conn = null;
                }
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing JDBC connection: " + e.getMessage(), e);
                }
            }
        }

    }

    // Get Group objects in a resultset.
    private JDBCObjectIterator getGroupObjectIterator(Connection connection, Schema schema) throws ConnectorException {
        // Starts group aggregation with the server roles other than public; database roles follow
        // when the iterator drains this result. The new iterator is stored in the iterator field
        // as well as returned.
        try {
            PreparedStatement statement = null;
            if (_log.isInfoEnabled()) {
                _log.info("Group aggregation query is: SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE' and dp.name !='public' order by name");
            }
            // database_name is @@servername here too, so the getPerms call in buildGroupObject
            // takes the server-permission branch for these rows.
            statement = connection.prepareStatement("SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE' and dp.name !='public' order by name", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(_pageSize);
            ResultSet resultSet = executeStatement(statement, true);
            iterator = new MssqlGroupIterator(schema, statement, resultSet, connection);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }
        return iterator;
    }

 	// Iterator specific to groups
    protected class MssqlGroupIterator extends JDBCObjectIterator {

        /**
         * processGroup replaces _statement and _result for each database it visits, so
         * closeOpenCursors and close act on whichever query is currently being read.
         */
        protected ResultSet _result;
        protected Schema _schema;
        protected PreparedStatement _statement;
        protected Connection _conn;
        /**
         * Holds the group built by the last successful hasNext, for next to return.
         */
        ResourceObject _next;

        public MssqlGroupIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con) {
            super(schema, statement, result, con);
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._conn = con;
        }

        /**
         * Like the account iterator, each call advances the cursor. If the iteration is exhausted
         * while restricted databases exist, it ends in a RuntimeException wrapping a message that
         * lists them.
         */
        public boolean hasNext() {
            LoggerUtil.unsetNativeIdentity();
            boolean status = false;
            status = processGroup();
            if (!status && !Util.isEmpty(_restrictedDBList)) {
                try {
                    throw new Exception("Aggregation is completed but user could not have access on the following databases " + _restrictedDBList);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
            return status;
        }

        public ResourceObject next() {
            if (_next != null) {
                return _next;
            }
            throw new NoSuchElementException();
        }

        /**
         * Moves to the next group row across database boundaries. When the current result is
         * exhausted or null, it closes its cursors, pops the next database from _dbListStack,
         * queries that database's roles and recurses. Example: server roles A and B, then a
         * database with no roles, then Sales with role Readers yield A, B, Readers; the empty
         * database costs one extra recursion.
         */
        private boolean processGroup() {
            boolean status = false;
            try {
                // The null check covers a failed getDatabaseRoles, which leaves _result null after
                // closeOpenCursors, so this branch moves on to the next database instead of
                // throwing.
                if (_result != null && _result.next()) {
                    _next = buildGroupObject(_schema, _result, _conn);
                    status = true;
                } else {
                    closeOpenCursors();
                    if (!_dbListStack.empty()) {
                        // The stack was filled from a HashSet, so databases are visited in no
                        // defined order.
                        String dbName = _dbListStack.pop();
                        if (dbName != null) {
                            getDatabaseRoles(dbName);
                            status = processGroup();
                        }
                    } else {
                        status = false;
                    }
                }
                return status;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        /**
         * Binds the database name and its database_id from hMapDBData as the two parameters of
         * getDBRoleQuery. A SQLException is logged as a warning and swallowed, so processGroup
         * skips a database whose roles cannot be read.
         */
        private void getDatabaseRoles(String dbName) throws ConnectorException {
            String query = null;
            try {
                query = getDBRoleQuery(dbName);
                String id = hMapDBData.get(dbName);
                if (_log.isDebugEnabled()) {
                    _log.debug("Get DatabaseRole is  " + dbName + " query is  " + query);
                }
                _statement = getStatement(_conn, query);
                _statement.setString(1, dbName);
                _statement.setString(2, id);
                _result = _statement.executeQuery();
            } catch (SQLException ex) {
                if (_log.isWarnEnabled()) {
                    _log.warn("Unable to get Database Role " + ex.getMessage());
                }
            }
        }

        /**
         * Called between databases as well as from close; it closes the statement first, then the
         * result.
         */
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
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }

        /**
         * Ends group aggregation by closing the current query and the shared connection.
         */
        public void close() {
            try {
                closeOpenCursors();
                if (null != _conn) {
                    _conn.close();
                    _conn = null;
                }
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing JDBC connection: " + e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Classifies the suffix of a native identity. A known database name wins; then a match with
     * the server name, or appendHostName being off, makes it server-level; otherwise the result is
     * UNKNOWN_USER. With serverName SRV1, "srv1" gives IS_SERVER, a listed database "Sales" gives
     * IS_DATABASE, and "Other" gives UNKNOWN_USER unless appendHostName is off.
     */
    private String checkUserType(String checkString) {
        String userType = "UNKNOWN_USER";
        if (null != _dbNameList) {
            if (_dbNameList.contains(checkString)) {
                userType = "IS_DATABASE";
            } else if ((this.serverName.equalsIgnoreCase(checkString)) || !_appendHostName) {
                userType = "IS_SERVER";
            }
        }
        return userType;
    }
    
    /**
     * Fetches one account or group by native identity on a fresh connection stored in _connection.
     * That connection is closed in finally whatever the outcome.
     */
    @Override
    public ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options) throws ConnectorException {
        ResourceObject object = null;
        try {
            Schema schema = getSchema(objectType);
            _connection = getConnection(schema,options);
            object = getObjectInternal(objectType, nativeIdentity, options, _connection,schema);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getObject method " + e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getObject method " + e);
            }
            throw new ConnectorException(e);
        } finally {
            closeConnection(_connection);
        }
        return object;
    }

    /**
     * Refreshes serverName and the database classification, splits the identity at its last '@',
     * and dispatches on object type and on whether the suffix is the server or a database.
     * provision also calls it to re-read an object after a change, on the provisioning connection.
     */
    private ResourceObject getObjectInternal(String objectType, String nativeIdentity, Map<String, Object> options, Connection connection, Schema schema) throws ConnectorException {
        ResourceObject resourceObject = null;
        String identity = null;
        String servername = null;
        String userOrGroupType = null;
        try {
            getServer(connection);
            // The classification must be current because checkUserType and the database lookups
            // consult _dbNameList, _priviledgedDBList and hMapDBData.
            checkDatabaseAccess(connection);
            
            if (!checkIfNativeIdentityIsValid(nativeIdentity)) {
                throw new ConnectorException("NativeIdentity for objectType " + objectType + " does not contain the '@' delimiter");
            }
            Map<String, String> delimitedMap = splitDelimitedString(nativeIdentity);
            identity = delimitedMap.get("user_name");
            servername = delimitedMap.get("server_name");
            // With appendHostName off and no '@', the suffix is null and checkUserType reports
            // IS_SERVER, so a bare name is looked up as a server login or server role.
            userOrGroupType = checkUserType(servername);

            if (_log.isDebugEnabled()) {
                _log.debug("Usertype for performing getObject is: " + userOrGroupType + " and objectType is: " + objectType);
            }
            // A suffix that is neither a database nor the server name is rejected before any
            // lookup query runs.
            if (userOrGroupType.equals("UNKNOWN_USER")) {
                throw new ConnectorException("The server name in the native identity " + nativeIdentity + " is incorrect for objectType: " + objectType);
            }
            if (objectType.equals("account")) {
                _isObjectTypeAccount = true;
                resourceObject = getAccountObject(userOrGroupType, identity, servername, options, connection, schema);
            } else if (objectType.equals("group")) {
                _isObjectTypeAccount = false;
                resourceObject = getSingleServerRole(identity, userOrGroupType, servername, connection, schema);
            } else {
                throw new SchemaNotDefinedException("Schema not supported for objectType: " + objectType);
            }
        } catch (SchemaNotDefinedException e) {
            // SchemaNotDefinedException is rewrapped as a plain ConnectorException; other
            // exceptions propagate as they are.
            if (_log.isErrorEnabled()) {
                _log.error("SchemaNotDefinedException occurred in getObjectInternal method " + e);
            }
            throw new ConnectorException(e);
        }
        return resourceObject;
    }

    /**
     * The '@' is required only when appendHostName is on; "bob" is invalid with it on and valid
     * with it off.
     */
    private boolean checkIfNativeIdentityIsValid(String nativeIdentity) {
        int delimiterIndex = 0;
        delimiterIndex = nativeIdentity.lastIndexOf("@");
        if (delimiterIndex == -1 && _appendHostName) {
            return false;
        }
        return true;
    }
    
    /**
     * Fetches a server login or a database user, then resets its identity from the parsed parts.
     * For example, bob and Sales give bob@Sales, or bob when appendHostName is off. Any other
     * userType returns null.
     */
    private ResourceObject getAccountObject(String userType, String loginName, String servername, Map<String, Object> options, Connection connection, Schema schema) throws ConnectorException {
        ResourceObject accountResourceObj = null;
        if (_log.isDebugEnabled()) {
            _log.debug("Account Name for server login: " + loginName + " servername " + servername);
        }
        if (userType.equals("IS_SERVER")) {
            accountResourceObj = getSingleLoginUser(loginName, connection, schema);
            accountResourceObj.setIdentity(getNativeIdentityForAccount(loginName, servername));
        } else if (userType.equals("IS_DATABASE")) {
            accountResourceObj = getSingleDatabaseUser(loginName, servername, connection, schema);
            accountResourceObj.setIdentity(getNativeIdentityForAccount(loginName, servername));
        }
        return accountResourceObj;
    }
    
    /**
     * Looks up one role by name. For IS_SERVER it searches sys.server_principals; otherwise it
     * searches the named database's principals and binds the database name and database_id as the
     * first two columns. dbName receives the identity suffix, which the server-role branch does
     * not use.
     */
    private ResourceObject getSingleServerRole(String roleName, String roleType, String dbName, Connection connection, Schema schema) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject object = null;
        try {
            String sql = null;
            if (roleType.equalsIgnoreCase("IS_SERVER")) {
                sql = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?";
                if (_log.isDebugEnabled()) {
                    _log.debug("getSingleServerRole query is  " + sql);
                }
                statement = getStatement(connection, sql);
                statement.setString(1, roleName);
                results = executeStatement(statement, true);
            } else {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbName));
                sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbName));
                sqlBuilder.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id WHERE dp.name = ?");
                sql = sqlBuilder.toString();
                statement = getStatement(connection, sql);
                String id = this.hMapDBData.get(dbName);
                statement.setString(1, dbName);
                statement.setString(2, id);
                statement.setString(3, roleName);
                results = executeStatement(statement, true);
            }
            // No matching row means the role does not exist, which is reported as
            // ObjectNotFoundException.
            if (!results.next()) {
                throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
            }
            object = new ResourceObject();
            String loginRole = results.getString("name");
            String serverName = results.getString("server_name");
            String databaseName = results.getString("database_name");
            String typeDesc = results.getString("type_desc");
            object.put("name", loginRole);
            // The identity is rebuilt from the row, so its spelling follows the catalog rather
            // than the request. With appendHostName off, a SERVER_ROLE row gets its bare name.
            object.put("native_identity", getNativeIdentityForGroup(loginRole, databaseName, typeDesc));
            object.put("database_name", databaseName);
            object.put("type_desc", typeDesc);
            object.put("server_name", serverName);
            String nativeId = Util.otos(object.getAttribute("native_identity"));
            object.setIdentity(nativeId);
            object.setDisplayName(nativeId);
            object.put("database_id", results.getString("database_id"));
            object.put("principal_id", results.getString("principal_id"));
            object.setObjectType("group");

            // getPerms fills directPermissions as text and getDirectPermissions converts that text
            // into Permission objects, so the second call depends on the first.
            if (schema.includePermissions()) {
                getPerms(connection, object);
                getDirectPermissions(object);
            }
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleServerRole method " + e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + e);
            }
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(results);
        }
        return object;
    }
    
    /**
     * Reads one login with the same column list as the aggregation query, filtered by exact name.
     * It then builds the account through populateAndReturnAccountRO, so a single fetch yields the
     * same attributes as aggregation, including database users, roles and permissions.
     */
    private ResourceObject getSingleLoginUser(String loginName, Connection connection, Schema schema) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject accountResourceObject = null;
        try {
            String sql = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE name = ?";
            if (_log.isDebugEnabled()) {
                _log.debug("getSingleLoginUser query is  " + sql);
            }
            statement = getStatement(connection, sql);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            // An unknown login raises ObjectNotFoundException.
            if (!result.next()) {
                throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
            }
            accountResourceObject = populateAndReturnAccountRO(schema, result, connection);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + e);
            }
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return accountResourceObject;
    }
    
    /**
     * Enters the database, then reads the named user, joined to its login by sid; database and
     * application roles are excluded from the match. database_id and database_name are bound as
     * literal columns, in that order, to match the placeholder order of the SELECT.
     */
    private ResourceObject getSingleDatabaseUser(String dbUser, String dbName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {
        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject ro = null;
        try {
            // If the database is inaccessible, useDatabase moves it to _restrictedDBList instead
            // of throwing whenever either set is non-empty, and the fully qualified query below
            // still runs.
            useDatabase(dbName, connection);
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT dp.create_date, ?  AS database_id, ");
            sqlBuilder.append(" ? AS database_name,  dp.default_schema_name collate database_default as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc, dp.modify_date,dp.name collate database_default AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc  FROM ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.server_principals sp RIGHT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.database_principals dp  ON sp.sid = dp.sid  LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.database_principals owner  ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE'  AND dp.type_desc <> 'APPLICATION_ROLE'  AND dp.name = ? ");
            String sql = sqlBuilder.toString();

            if (_log.isDebugEnabled()) {
                _log.debug("getSingleDatabaseUser query is  " + sql);
            }
            String id = this.hMapDBData.get(dbName);
            statement = getStatement(connection, sql);

            // Parameter order is database_id, then database_name, then the user name, following
            // the placeholders in the SELECT list and the WHERE clause.
            statement.setString(1, id);
            statement.setString(2, dbName);
            statement.setString(3, dbUser);
            result = executeStatement(statement, true);
            if (!result.next()) {
                throw new ObjectNotFoundException("Database User " + dbUser + " not found in database " + dbName);
            }
            ro = new ResourceObject();
            // The name from the row replaces the requested one, so the identity follows the
            // catalog's spelling.
            dbUser = result.getString("name");
            String fullName = dbUser + "@" + dbName;
            ro.setDisplayName(fullName);
            ro.setIdentity(fullName);
            ro.setAttribute("name", dbUser);
            // Get Attribute values from result
            Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, result);
            ro.setAttributes(attrs);
            ro.setAttribute("native_identity", fullName);
            String loginname = result.getString("server_login");
            // IIQMultiplexIdentity ties this database user to its owning login, in the form
            // login@server.
            ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));

            String loginid = result.getString("Login_ID");
            String logintype = result.getString("Login_type");
            String logintypedesc = result.getString("Login_type_desc");
            String disabled = result.getString("Login_is_disabled");
            String databaseName = result.getString("database_name");

            ro.put("login_id", loginid);
            ro.put("login_type", logintype);
            ro.put("login_type_desc", logintypedesc);
            ro.put("login_is_disabled", disabled);
            ro.put("database_name", databaseName);

            // A Login_is_disabled value of "1" sets IIQDisabled to true, and a null or empty value
            // sets it to false; any other value, such as "0", leaves IIQDisabled unset.
            if (Util.isNotNullOrEmpty(disabled)) {
                if (disabled.equals("1")) {
                    ro.put("IIQDisabled", new Boolean(true));
                }
            } else {
                ro.put("IIQDisabled", new Boolean(false));
            }
            // getRoles stores the roles attribute only when the user has roles;
            // canDatabaseUserBeDeleted relies on this.
            getRoles(connection, ro);

            if (schema.includePermissions()) {
                getPerms(connection, ro);
                getDirectPermissions(ro);
            }

        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleDatabaseUser method " + ex);
            }
            throw ex;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleDatabaseUser method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleDatabaseUser method " + e);
            }
            throw new ConnectorException(e.getMessage());
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return ro;
    }
    /*
     * ***********************************************************************************************************************************************************
     *
     * BUILD OBJECT
     *
     * ***********************************************************************************************************************************************************
     */

    // Build Account with all the attributes.
    private ResourceObject buildAccountObject(Schema schema, ResultSet resultSet, Connection connection) throws ConnectorException {
        // Thin wrapper used by the account iterator; the work is done in
        // populateAndReturnAccountRO.
        ResourceObject accountResourceObject = null;
        try {
            accountResourceObject = populateAndReturnAccountRO(schema, resultSet, connection);
            return accountResourceObject;
        } catch (ConnectorException exception) {
            throw exception;
        }
    }

    /**
     * Builds a login account from the current row and adds every database user mapped to the
     * login, the roles of the login and of those users, and, when the schema includes permissions,
     * their direct permissions. The row must come from a login query whose database_name equals
     * server_name, because that equality steers getRoles and getPerms to their server-level
     * queries.
     */
    private ResourceObject populateAndReturnAccountRO(Schema schema, ResultSet resultSet, Connection connection) throws ConnectorException {
        // getId computes native_identity from name and database_name, giving for example bob@SRV1
        // for a login row.
        String identityAttribute = getId(schema, resultSet);
        ResourceObject object = new ResourceObject(identityAttribute, identityAttribute, "account");
        Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, resultSet);
        object.setAttributes(attrs);

        try {
            String loginName = resultSet.getString("name");
            ArrayList<String> dbusersList = new ArrayList<String>();
            ArrayList<String> roleList = new ArrayList<String>();
            List<Permission> permissionList = new ArrayList<Permission>();
            // Set Attributes other than the schema attributes
            object.put("native_identity", getNativeIdentityForAccount((String) object.get("name"), resultSet.getString("server_name")));
            LoggerUtil.setNativeIdentity(object.get("native_identity").toString());
            // set name as loginName
            object.put("name", resultSet.getString("name"));
            String accountStatus = resultSet.getString("is_disabled");
            String loginID = resultSet.getString("Login_ID");
            // Set temporarily so that getRoles and getPerms see database_name equal to
            // server_name; it is removed again before returning.
            object.put("database_name", resultSet.getString("database_name"));
            // getting database users for login user
            getDBUsersForLoginUser(loginID, loginName, connection, schema, dbusersList, roleList, permissionList);
            if (Util.isNotNullOrEmpty(accountStatus) && accountStatus.equals("1")) {
                object.put("IIQDisabled", Boolean.TRUE);
            } else {
                object.put("IIQDisabled", Boolean.FALSE);
            }
            // DBUser lists only the database users that hold at least one role, for example
            // [bob@Sales].
            object.setAttribute("DBUser", dbusersList);
            if (_log.isDebugEnabled()) {
                _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
            }
            // getRoles also writes roles onto the object. The put below replaces that with the
            // combined list, for example [db_datareader@Sales, sysadmin@SRV1].
            roleList.addAll(getRoles(connection, object));
            object.put("roles", roleList);
            if (schema.includePermissions()) {
                getPerms(connection, object);
                // getPerms stores the server permission text and getDirectPermissions converts it.
                // The combined list then overwrites directPermissions, with the database users'
                // permissions first.
                permissionList.addAll(getDirectPermissions(object));
                object.put("directPermissions", permissionList);
            }
            // database_name is only a working value for the role and permission queries and is not
            // part of the returned account.
            object.remove("database_name");
            return object;

        } catch (SQLException sqlExp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + sqlExp);
            }
            throw new ConnectorException("SQLException occurred in  populateAndReturnAccountRO method " + sqlExp.getMessage());
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + e);
            }

            throw new ConnectorException("Exception occurred in  populateAndReturnAccountRO method " + e.getMessage());
        }
    }

    // Build Group with all the attributes.
    private ResourceObject buildGroupObject(Schema schema, ResultSet results, Connection conn) throws ConnectorException {
        // Builds a server or database role from a group row. The identity comes from getId, which
        // in group mode uses getNativeIdentityForGroup with the row's type_desc; the display name
        // comes from the schema's display attribute column. The row's database_name and
        // server_name decide whether getPerms reads server or database permissions.
        String id = getId(schema, results);
        String displayAttr = schema.getDisplayAttribute();
        String name = getAttribute(displayAttr, results);

        ResourceObject object = new ResourceObject(id, name, "group");
        Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, results);
        object.setAttributes(attrs);
        try {
            String loginRole = results.getString("name");
            object.put("name", loginRole);
            object.put("native_identity", name);
            LoggerUtil.setNativeIdentity(object.get("native_identity").toString());
            if (schema.includePermissions()) {
                getPerms(conn, object);
                // convert perms from list of strings to list of permissions
                getDirectPermissions(object);
            }
            return object;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildGroupObject method " + exception);
            }
            throw exception;
        } catch (Exception Exp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildGroupObject method " + Exp);
            }
            throw new ConnectorException("Exception occurred in  buildGroupObject method " + Exp.getMessage());
        }
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * DB USERS FOR A LOGIN USER
     *
     * ***********************************************************************************************************************************************************
     */

    // Takes the list of dbusers for a login user
    private void getDBUsersForLoginUser(String principle_id, String loginname, Connection connection, Schema schema, ArrayList<String> dbUserList, ArrayList<String> roleList, List<Permission> permsList) throws Exception {
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        String dbName = null;
        // For each privileged database, enters it and finds the database users mapped to the
        // login's principal_id through matching sid, skipping database and application roles. Only
        // users holding at least one role contribute: their identity goes to dbUserList, their
        // role identities to roleList and, when permissions are included, their converted
        // permissions to permsList. Example: bob mapped to bob in Sales with db_datareader adds
        // bob@Sales and db_datareader@Sales; a mapped user with no roles adds nothing.
        boolean permissionsIncluded = schema.includePermissions();

        try {
            ResourceObject ro = null;
            Iterator<String> priviledgedDBListIterator = this._priviledgedDBList.iterator();
            while (priviledgedDBListIterator.hasNext()) {
                dbName = priviledgedDBListIterator.next();
                useDatabase(dbName, connection);
                query = getDBUserQuery(dbName);
                if (_log.isDebugEnabled()) {
                    _log.debug("getDBUsersForLoginUser query=>" + query);
                }
                String id = this.hMapDBData.get(dbName);
                statement = getStatement(connection, query);
                // Parameters follow the placeholder order of getDBUserQuery: database_id,
                // database_name, then the login's principal_id.
                statement.setString(1, id);
                statement.setString(2, dbName);
                statement.setString(3, principle_id);
                result = executeStatement(statement, true);
                while (result.next()) {
                    ro = new ResourceObject();
                    String dbUserName = result.getString("name");
                    String fullName = dbUserName + "@" + dbName;
                    ro.setDisplayName(fullName);
                    ro.setIdentity(fullName);
                    ro.setAttribute("name", dbUserName);
                    // Get Attribute values from result
                    Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, result);
                    ro.setAttributes(attrs);
                    ro.setAttribute("native_identity", fullName);
                    String databaseName = result.getString("database_name");
                    ro.put("database_name", databaseName);
                    ro.put("database_id", result.getString("database_id"));
                    // Fetches this user's roles. A user without any role in the database is not
                    // counted as a database user of the login.
                    List<String> dbRoleList = getRoles(connection, ro);
                    if (!Util.isEmpty(dbRoleList)) {
                        roleList.addAll(dbRoleList);
                        dbUserList.add(fullName);
                        if (permissionsIncluded) {
                            getPerms(connection, ro);
                            permsList.addAll(getDirectPermissions(ro));
                        }
                    }

                }
                // Closed for each database because statement and result are reassigned on the next
                // pass; finally closes whatever the last pass left open.
                JdbcUtil.closeStatement(statement);
                JdbcUtil.closeResult(result);
            }
        } catch (SQLException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method " + ex);
            }
            throw new ConnectorException("Exception Occurred  in getDBUsersForLoginUser method  " + ex.getMessage());
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method " + exception);
            }
            throw exception;
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
    }

    /**
     * Builds the role query for one database, with the database name quoted into the FROM clause.
     * Its two placeholders are the database_name and database_id values to echo in every row, and
     * the public role is left out.
     */
    public String getDBRoleQuery(String dbname) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc = 'DATABASE_ROLE' and dp.name !='public'");
        return sqlBuilder.toString();
    }

    // Check whether the databaseName in the included or excluded database list
    private boolean isIncludedDatabase(String databaseName) {
        if (!this.includedDatabases.isEmpty()) {
            return this.isDatabaseValid(databaseName, this.includedDatabases);
        }
        if (!this.excludedDatabases.isEmpty()) {
            return !this.isExcludedDatabase(databaseName);
        }
        return true;
    }

    /**
     * Membership in the exclude list; false when no exclusions are configured.
     */
    private boolean isExcludedDatabase(String databaseName) {
        if (!this.excludedDatabases.isEmpty()) {
            return this.isDatabaseValid(databaseName, this.excludedDatabases);
        }
        return false;
    }

    // Check whether databases are accessible on server and category the
    // databases accordingly
    public void checkIncludedDB(Connection connection, boolean mode) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet databases = null;
        try {
            statement = getStatement(connection, "select name, database_id, owner_sid from sys.databases");
            boolean success = statement.execute();
            // execute returns true when the statement produced a result set, which this SELECT
            // does.
            if (success) {
                databases = statement.getResultSet();
                String dbName;
                String dbId;
                if (null != databases) {
                    while (databases.next()) {
                        dbName = databases.getString("name");
                        dbId = databases.getString("database_id");
                        this._dbNameList.add(dbName);
                        hMapDBData.put(dbName, dbId);
                    }
                }
                if (mode) {
                    if (!this.includedDatabases.isEmpty()) {
                        for (String val : this.includedDatabases) {
                            if (!this._dbNameList.contains(val)) {
                                this._invalidDBList.add(val);
                            } else {
                                this._priviledgedDBList.add(val);
                            }
                        }
                    } else if (!this.excludedDatabases.isEmpty()) {
                        for (String val: this.excludedDatabases) {
                            if (!this._dbNameList.contains(val)) {
                                this._invalidDBList.add(val);
                            }
                            if (this._dbNameList.contains(val)) {
                                this._dbNameList.remove(val);
                            }
                        }
                    }

                    // Covers the exclude-only and no-list cases, and an include list with no
                    // existing names. The privileged set becomes the same object as _dbNameList,
                    // so later removals affect both.
                    if (this._priviledgedDBList.isEmpty()) {
                        this._priviledgedDBList = this._dbNameList;
                    }

                    // Thrown after the sets are filled, so a configuration containing any unknown
                    // name fails as a whole.
                    if (!this._invalidDBList.isEmpty()) {
                        throw new InvalidConfigurationException(new Message("test_conf_mssql_invalid_db_list_error",_currOpType).toString(), new Message("test_conf_mssql_invalid_db_list_suggestion",this._invalidDBList).toString(),null);
                    }
                }
            }
        } catch (SQLException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in checkIncludedDB method  " + e);
            }
            throw new ConnectorException("Exception occurred in checkIncludedDB method  " + e.getMessage());
        } finally {
            JdbcUtil.closeResult(databases);
            JdbcUtil.closeStatement(statement);
        }
    }

    /**
     * Exact, case-sensitive list membership; "sales" does not match "Sales".
     */
    private boolean isDatabaseValid(String dbName, List<String> listname) {
        int foundIndex = -1;
        boolean status = false;
        if (listname.contains(dbName)) {
            status = true;
        }
        return status;
    }

    /**
     * Reads one attribute from the current row. native_identity is computed rather than read: for
     * accounts it is name@database_name, and for groups getNativeIdentityForGroup builds it with
     * the row's type_desc. A null attribute name yields null, and any failure ends as a
     * ConnectorException.
     */
    private String getAttribute(String attributeName, ResultSet resultSet) throws ConnectorException {
        String attributeValue = null;
        try {
            if (attributeName != null) {
                if (attributeName.equals("native_identity")) {
                    try {
                        if (_isObjectTypeAccount) {
                            attributeValue = getNativeIdentityForAccount(resultSet.getString("name"), resultSet.getString("database_name"));
                        } else {
                            attributeValue = this.getNativeIdentityForGroup(resultSet.getString("name"), resultSet.getString("database_name"), resultSet.getString("type_desc"));
                        }
                    } catch (SQLException ex) {
                        throw new ConnectorException("Unable to construct native_identity from result set ", ex);
                    }
                } else {
                    try {
                        attributeValue = resultSet.getString(attributeName);
                    } catch (SQLException ex) {
                        throw new ConnectorException("Unable to get display attrbute [ " + attributeName + " ] from result set", ex);
                    }
                }
            }
            return attributeValue;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Cuts at the first '@', unlike getDelimitedmap, which uses the last: "a@b@SRV1" gives "a"
     * here. Text without an '@' is returned unchanged.
     */
    public String getLoginFromNativeIdentity(String nativeIdentity) {
        int delimiterIndex = nativeIdentity.indexOf("@");
        if (delimiterIndex > -1) {
            nativeIdentity = nativeIdentity.substring(0, delimiterIndex);
        }
        return nativeIdentity;
    }

    /**
     * Builds the database-user query for one database. Its placeholders are database_id,
     * database_name and the login's principal_id, and database and application roles are excluded
     * so only users match.
     */
    public String getDBUserQuery(String dbname) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT dp.create_date, ?  AS database_id, ");
        sqlBuilder.append(" ? AS database_name,  dp.default_schema_name collate database_default as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc, dp.modify_date,dp.name collate database_default AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc  FROM ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.server_principals sp RIGHT JOIN ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals dp  ON sp.sid = dp.sid  LEFT JOIN ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals owner  ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE'  AND dp.type_desc <> 'APPLICATION_ROLE'  AND sp.principal_id =?");
        return sqlBuilder.toString();
    }

    /**
     * Switches the connection's current database with USE on the quoted name. A failure whose
     * message says access is denied or the database is offline moves the database from privileged
     * to restricted and returns normally, provided either set is non-empty. Every other failure,
     * or that same failure when both sets are empty, throws ConnectorException.
     */
    public void useDatabase(String dbName, Connection connection) throws ConnectorException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("USE ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbName));
        String usedbsql = sqlBuilder.toString();
        if (_log.isDebugEnabled()) {
            _log.debug("useDatabase " + usedbsql);
        }
        PreparedStatement statement = null;
        try {
            statement = getStatement(connection, usedbsql);
            executeStatement(statement, false);
            JdbcUtil.closeStatement(statement);
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to use Database " + dbName + " Reason:" + e);
            }
            if ((e.getMessage().toString().contains("is not able to access the database")) || (e.getMessage().toString().contains("cannot be opened because it is offline"))) {
                // When both sets are empty the failure is raised instead of recorded.
                if (!Util.isEmpty(_restrictedDBList) || !Util.isEmpty(_priviledgedDBList)) {
                    this._priviledgedDBList.remove(dbName);
                    this._restrictedDBList.add(dbName);
                } else {
                    throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
                }
            } else {
                throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
            }
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }

    /**
     * Takes the schema's identity attribute through getAttribute, so native_identity is computed.
     * A null result is reported as an error naming the attribute.
     */
    private String getId(Schema schema, ResultSet result) throws ConnectorException {
        // Get the schema's identity attribute
        String idAttrName = schema.getIdentityAttribute();
        String id = getAttribute(idAttrName, result);
        if (id == null) {
            throw new ConnectorException("Identity attribute [" + idAttrName + "] was not found.");
        }
        return id;
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * PERMISSIONS
     *
     * ***********************************************************************************************************************************************************
     */

    // After converting permissions from list of string to list of permissions,
    // set the "directPermissions" back into ResourceObject.

    private List<Permission> getDirectPermissions(ResourceObject object) {
        // Parses strings of the form target: state right: annotation. "[dbo].[Orders]
        // (USER_TABLE): GRANT SELECT: GRANTOR: dbo" on bob@Sales gives target
        // bob@Sales:[dbo].[Orders] (USER_TABLE), rights GRANT SELECT and annotation GRANTOR: dbo.
        // Each string needs at least two colons; the strings built by getPerms and the fixed-role
        // helpers have them. The attribute is replaced only when at least one permission was
        // parsed.
        List<String> permissions = Util.otol(object.getAttribute("directPermissions"));
        List<Permission> permsList = new ArrayList<Permission>();
        if (permissions != null) {
            for (String p : permissions) {
                // convert from permission string to permission object
                // target
                String target = p.substring(0, p.indexOf(":"));
                // right
                String right = p.substring(p.indexOf(":") + 2);
                // annotation
                String anote = right.substring(right.indexOf(":") + 2);
                // rights
                right = right.substring(0, right.indexOf(":"));
                Permission perm = new Permission();
                perm.setRights(right);
                perm.setTarget(object.getIdentity() + ":" + target);
                perm.setAnnotation(anote);
                permsList.add(perm);
            }
        }
        if (!permsList.isEmpty()) {
            object.remove("directPermissions");
            object.put("directPermissions", permsList);
        }
        return permsList;
    }

    // Get permissions for an account
    private void getPerms(Connection connection, ResourceObject object) throws ConnectorException {
        // Collects direct permissions of an account or role as text in the format
        // getDirectPermissions parses, together with fixed-role permissions. Server-level objects
        // read sys.server_permissions. All other objects read the named database's permissions
        // after switching into it.
        String queryDBUserPerm = null;
        PreparedStatement stmtUserPerm = null;
        ResultSet rsUserPerm = null;
        try {
            ArrayList<String> permissionList = new ArrayList<String>();
            // Logins and server roles carry database_name equal to server_name; any other object
            // is treated as belonging to the database named in database_name.
            if (object.getStringAttribute("database_name").equals(object.getStringAttribute("server_name"))) {
                stmtUserPerm = getStatement(connection, " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ");
                String pid = object.getStringAttribute("principal_id");
                // Only the grantee's principal_id is bound; grantor and securable names come from
                // joins and sub-selects.
                stmtUserPerm.setString(1, pid);
                // Get the Fixed Server Roles - System admin, public etc to
                // store permissions.
                getServerFixedRolePerms(connection, object, permissionList);
            } else {
                StringBuilder sqlBuilder = new StringBuilder();
                String dbname = object.getStringAttribute("database_name");
                // The query's unqualified sub-selects on sys views and OBJECT_SCHEMA_NAME resolve
                // in the current database, which is why USE runs first.
                useDatabase(dbname, connection);
                sqlBuilder.append("SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  grantor.name AS grantor,");
                sqlBuilder.append("class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");
                sqlBuilder.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");
                sqlBuilder.append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
                sqlBuilder.append("( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,");
                sqlBuilder.append("( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
                sqlBuilder.append("( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");
                sqlBuilder.append("( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
                sqlBuilder.append("p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc,   dp.sid FROM ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbname));
                sqlBuilder.append(".sys.database_permissions p INNER JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbname));
                sqlBuilder.append(".sys.database_principals dp  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbname));
                sqlBuilder.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id INNER JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbname));
                sqlBuilder.append(".sys.database_principals excludeAppRoles ON excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbname));
                sqlBuilder.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id =");
                sqlBuilder.append(object.getStringAttribute("principal_id"));
                sqlBuilder.append(" ORDER BY object_name  ");
                queryDBUserPerm = sqlBuilder.toString();
                stmtUserPerm = getStatement(connection, queryDBUserPerm);
                String dbid = object.getStringAttribute("database_id");
                // database_id fills OBJECT_NAME's second argument so that object names resolve in
                // this database.
                stmtUserPerm.setString(1, dbid);
                // Get the fixed Database Roles - db_owner, db_backupoperator
                // etc to store
                // permissions.
                getDbFixedRolePerms(connection, object, permissionList);
            }
            rsUserPerm = executeStatement(stmtUserPerm, true);
            while (rsUserPerm.next()) {
                String objectname = rsUserPerm.getString("object_name");
                String objectdesc = rsUserPerm.getString("object_desc");
                String permissionname = rsUserPerm.getString("permission_name");
                String permissionstatedesc = rsUserPerm.getString("permission_state_desc");
                String classdesc = rsUserPerm.getString("class_desc");
                String grantor = rsUserPerm.getString("grantor");
                String securable = rsUserPerm.getString("securable");
                if (!Util.isNullOrEmpty(classdesc)) {
                    // Each securable class has its own name format: [dbo].[Orders] for an object,
                    // USER.[bob] for a database principal, ASSEMBLY.[Lib] for an assembly.
                    // modifyAccountPermissions parses these same forms back.
                    if (classdesc.equals("SERVER_PRINCIPAL") || classdesc.equals("DATABASE_PRINCIPAL")) {
                        objectname = securable + ".[" + objectname + "]";
                    } else if (classdesc.equals("OBJECT_OR_COLUMN")) {
                        objectname = "[" + rsUserPerm.getString("fun_object_schema") + "]." + "[" + rsUserPerm.getString("fun_object_name") + "]";
                    } else if (classdesc.equals("ASSEMBLY")) {
                        objectname = classdesc + ".[" + rsUserPerm.getString("assembly_name") + "]";
                    } else if (classdesc.equals("SYMMETRIC KEY")) {
                        objectname = classdesc + ".[" + rsUserPerm.getString("symmetric_key") + "]";
                    } else if (classdesc.equals("ASYMMETRIC KEY")) {
                        objectname = classdesc + ".[" + rsUserPerm.getString("asymmetric_key") + "]";
                    } else {
                        if (Util.isNullOrEmpty(objectname)) {
                            objectname = rsUserPerm.getString("ser_object_name");
                        }
                        objectname = classdesc + ".[" + objectname + "]";
                    }
                }
                // Database-wide and server-wide permissions are named by their class alone.
                if ("DATABASE".equals(classdesc) || "SERVER".equals(classdesc)) {
                    objectname = classdesc;
                }
                if (null != objectname) {
                    // Rows without an object type, such as DATABASE or SERVER grants, omit the
                    // parenthesised type. This gives "DATABASE: GRANT CONNECT: GRANTOR: dbo" as
                    // against "[dbo].[Orders] (USER_TABLE): GRANT SELECT: GRANTOR: dbo".
                    if (null == objectdesc) { // Incase of Database and SERVER
                        permissionList.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": GRANTOR: " + grantor);
                    } else {
                        permissionList.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname + ": GRANTOR: " + grantor);
                    }

                }
            }
            // Left unset when empty, so getDirectPermissions then returns an empty list and leaves
            // the object unchanged.
            if(!permissionList.isEmpty()){
                object.put("directPermissions", (Object) permissionList);
            }
        } catch (SQLException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to get permissions " + ex.getMessage());
            }
            throw new ConnectorException("Unable to get permissions " + ex.getMessage());

        } finally {
            // Close the statements and Result sets.
            JdbcUtil.closeStatement(stmtUserPerm);
            JdbcUtil.closeResult(rsUserPerm);
        }

    }

    // Get roles for an account and a group
    private List<String> getRoles(Connection connection, ResourceObject object) throws ConnectorException {
        // Lists the roles the object's principal belongs to: server roles for server-level
        // objects, and database roles for objects in an included database. A login in sysadmin
        // yields sysadmin@SRV1, or sysadmin when appendHostName is off. A database user in
        // db_owner yields db_owner@Sales in both cases, because typeDesc stays null for database
        // rows.
        String sql = null;
        String typeDesc = null;
        ArrayList<String> roleList = new ArrayList<String>();
        String principal_id = object.getStringAttribute("principal_id");
        String database_name = object.getStringAttribute("database_name");
        if (database_name.equals(object.getStringAttribute("server_name"))) {
            sql = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp1Roles.type_desc, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
        } else if (isIncludedDatabase(database_name)) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(" SELECT rmRoles.role_principal_id,dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_role_members rmRoles LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            // Application roles are left out of database memberships.
            sqlBuilder.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE  member_principal_id = ? AND dp1Roles.type_desc <> 'APPLICATION_ROLE' ORDER BY role_name");
            sql = sqlBuilder.toString();
        }

        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = getStatement(connection, sql);
            statement.setString(1, principal_id);
            result = executeStatement(statement, true);
            while (result.next()) {
                String rolename = result.getString("role_name");
                // Only the server query returns type_desc. Database rows pass null, so their
                // identity keeps the database suffix.
                if (database_name.equals(object.getStringAttribute("server_name"))) {
                    typeDesc = result.getString("type_desc");
                }
                roleList.add(getNativeIdentityForGroup(rolename, database_name, typeDesc));
            }
            // roles is written only when non-empty, so an object without roles keeps any roles
            // value it already had.
            if (!roleList.isEmpty()) {
                object.put("roles", roleList);
            }
        } catch (SQLException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to get roles  " + ex);
            }
            throw new ConnectorException("Unable to get roles " + ex.getMessage());
        } finally {
            JdbcUtil.closeResult(result);
            JdbcUtil.closeStatement(statement);
        }
        return roleList;
    }

    /**
     * bob with SRV1 gives bob@SRV1, or just bob when appendHostName is off. The suffix may be a
     * server name or a database name.
     */
    private String getNativeIdentityForAccount(String loginName, String serverName) {
        String nativeIdentity = loginName + "@" + serverName;
        if (this._appendHostName) {
            return nativeIdentity;
        } else {
            return loginName;
        }
    }

    /**
     * With appendHostName off, only server roles lose their suffix: (sysadmin, SRV1, SERVER_ROLE)
     * gives sysadmin, while (db_owner, Sales, DATABASE_ROLE) or a null type_desc keeps
     * db_owner@Sales.
     */
    private String getNativeIdentityForGroup(String roleName, String serverOrDBName, String typedesc) {
        String nativeIdentity = roleName + "@" + serverOrDBName;
        if (this._appendHostName) {
            return nativeIdentity;
        } else {
            if (Util.isNotNullOrEmpty(typedesc) && typedesc.equalsIgnoreCase("server_role")) {
                return roleName;
            } else {
                return nativeIdentity;
            }
        }
    }

    private void getDbFixedRolePerms(Connection connection, ResourceObject object, ArrayList<String> list) throws ConnectorException {
        // When the object's name equals one of the fixed database roles listed by
        // sp_helpdbfixedrole, appends each permission from sp_dbfixedrolepermission as "DATABASE:
        // <permission>:  ". That three-part shape lets getDirectPermissions split it into target
        // DATABASE, the permission as rights, and a blank annotation.
        PreparedStatement fixedRoles = null;
        PreparedStatement rolePerm = null;
        ResultSet fRoles = null;
        ResultSet rolePerms = null;

        try {
            fixedRoles = this.getStatement(connection, "exec sp_helpdbfixedrole");
            boolean success = fixedRoles.execute();
            if (success) {
                fRoles = executeStatement(fixedRoles, true);
                while (fRoles.next()) {
                    String dbFixedRole = fRoles.getString("DbFixedRole");
                    // Exact, case-sensitive name match; ordinary users and roles match none and
                    // add nothing.
                    if (dbFixedRole.equals(object.getStringAttribute("name"))) {

                        rolePerm = getStatement(connection, "exec sp_dbfixedrolepermission ?");

                        rolePerm.setString(1, dbFixedRole);
                        success = rolePerm.execute();

                        if (success) {
                            rolePerms = executeStatement(rolePerm, true);
                            while (rolePerms.next()) {
                                String perm = rolePerms.getString("Permission");
                                list.add("DATABASE: " + perm + ":  ");
                            }
                            rolePerms.close();
                            rolePerms = null;

                        }

                    }
                }
                fRoles.close();
                fRoles = null;
            }
        } catch (SQLException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to retrieve Fixed roles  " + ex);
            }
            throw new ConnectorException("Unable to retrieve fixed roles " + ex.getMessage());
        } finally {
            JdbcUtil.closeResult(rolePerms);
            JdbcUtil.closeResult(fRoles);
            JdbcUtil.closeStatement(rolePerm);
            JdbcUtil.closeStatement(fixedRoles);
        }
    }

    private void getServerFixedRolePerms(Connection connection, ResourceObject object, ArrayList<String> list) throws ConnectorException {

        // Does the same for fixed server roles through sp_helpsrvrole and sp_srvrolepermission,
        // producing "SERVER: <permission>:  " entries. Errors are logged and swallowed, so a
        // failure here leaves the list without fixed-role entries but does not stop getPerms.
        PreparedStatement fixedRolesStmt = null;
        try {
            fixedRolesStmt = this.getStatement(connection, "exec sp_helpsrvrole");
            boolean success = fixedRolesStmt.execute();
            if (success) {
                ResultSet fRoles = executeStatement(fixedRolesStmt, true);
                String roleName = object.getStringAttribute("name");
                // One prepared statement is reused, with a new parameter for each matching role.
                PreparedStatement rolePermStmt = getStatement(connection, "exec sp_srvrolepermission ?");
                while (fRoles.next()) {
                    String dbFixedRole = fRoles.getString("ServerRole");
                    if (dbFixedRole.equals(roleName)) {
                        rolePermStmt.setString(1, dbFixedRole);
                        success = rolePermStmt.execute();
                        if (success) {
                            ResultSet rolePermsRes = executeStatement(rolePermStmt, true);
                            while (rolePermsRes.next()) {
                                String perm = rolePermsRes.getString("Permission");
                                list.add("SERVER: " + perm + ":  ");
                            }
                            JdbcUtil.closeResult(rolePermsRes);
                            rolePermsRes = null;
                        }
                    }
                }
                JdbcUtil.closeStatement(rolePermStmt);
                rolePermStmt = null;
                JdbcUtil.closeResult(fRoles);
                fRoles = null;
            }
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("\nException occured in getting ServerFixedRole Permission ", e);
            }
            JdbcUtil.closeStatement(fixedRolesStmt);
            fixedRolesStmt = null;
        } finally {
            JdbcUtil.closeStatement(fixedRolesStmt);
        }
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * PROVISIONING
     *
     * ***********************************************************************************************************************************************************
     */

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
        // Processes every request in the plan independently and records each outcome on the
        // request itself.
        ProvisioningResult result = new ProvisioningResult();
        // The plan-level status stays committed even when individual requests fail; failures are
        // recorded on each request's own result.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        if (_log.isDebugEnabled()) {
            _log.debug("Start provisioning");
        }
        if (plan != null) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("Provisioning plan: ");
                    logPlan(plan);
                }
                List<AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    ProvisioningResult accountresult = null;
                    for (AbstractRequest req : requests) {
                        String objectType = null;
                        objectType = req.getType();
                        // A request without a type is treated as an account when the object is
                        // re-read afterwards.
                        if (objectType == null) {
                            objectType = "account";
                        }
                        accountresult = new ProvisioningResult();
                        try {
                            LoggerUtil.setNativeIdentity(req.getNativeIdentity());
                            // Opens a new connection into _connection and refreshes serverName and
                            // the database sets for every request, so each request starts from the
                            // server's current state.
                            initializeData();
                            if (req.isAccountRequest()) {
                                LoggerUtil.setObjectType("account");
                                handleAccountRequest((AccountRequest) req);
                            } else if (req.isGroupRequest()) {
                                LoggerUtil.setObjectType("group");
                                handleGroupRequest((ObjectRequest) req);
                            }
                            accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            // After Create, Modify, Enable or Disable, the object is re-read on
                            // the same connection and attached to the result; a Delete has nothing
                            // to read back.
                            if (!req.getOp().equals(ObjectOperation.Delete)) {
                                accountresult.setObject(getObjectInternal(objectType, req.getNativeIdentity(), null, _connection, getSchema(objectType)));
                            }
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("\nException occured in handling Object Request. ", e);
                            }
                            String strActualError = e.getMessage();
                            accountresult.addError(strActualError);
                            accountresult.setStatus(ProvisioningResult.STATUS_FAILED);
                            // A failed request is marked failed and passed to shouldRetry, and the
                            // loop moves on; finally still closes the connection before continue
                            // takes effect.
                            shouldRetry(e, null, accountresult);
                            req.setResult(accountresult);
                            continue;
                        } finally {
                            closeConnection(_connection);
                        }
                        req.setResult(accountresult);
                    }
                    if (_log.isDebugEnabled()) {
                        _log.debug("Provisioning Plan: ");
                        logPlan(plan);
                    }
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("\nException occured in handling Object Request. ", e);
                }
                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                // Failures outside the per-request handling, such as in plan logging or request
                // listing, fail the whole call with GeneralException.
                throw new GeneralException(e);
            } finally {
                closeConnection(_connection);
            }
            if (_log.isDebugEnabled()) {
                _log.debug("Provisioning completed.");
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("provision complete : ");
            logPlan(plan);
        }
        return result;
    }

    /**
     * Opens _connection with the account schema's settings, reads the server name and classifies
     * the databases. Later suffix checks need both serverName and the sets, so this must run
     * before any request handling.
     */
    private void initializeData() throws ConnectorException, GeneralException {
        _connection = getConnection(getSchema("account"), null);
        getServer(_connection);
        checkDatabaseAccess(_connection);
    }

    /**
     * Collects distinct permission names, upper-cased, from the grants in the current database and
     * from server grants, for example SELECT or CONNECT SQL. Database grants come from whichever
     * database the connection is in at the time.
     */
    private List<String> getPermissionList() throws ConnectorException {
        List<String> permissionList = new ArrayList<String>();
        PreparedStatement stmtPerm = null;
        ResultSet rsPerm = null;
        try {
            stmtPerm = getStatement(_connection, "select distinct(permission_name) from sys.database_permissions union select  distinct(permission_name) from sys.server_permissions");
            rsPerm = executeStatement(stmtPerm, true);
            while (rsPerm.next()) {
                String permissionName = rsPerm.getString("permission_name");
                permissionList.add(permissionName.toUpperCase());
            }
        } catch (SQLException e) {
            throw new ConnectorException(e.getMessage(), e);
        } finally {
            JdbcUtil.closeStatement(stmtPerm);
            JdbcUtil.closeResult(rsPerm);
        }
        return permissionList;
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * HANDLE GROUPS REQUESTS
     *
     * ***********************************************************************************************************************************************************
     */

    // Delete Group
    private boolean handleGroupDeleteRequest(ObjectRequest groupRequests) throws ConnectorException {
        // Drops a database role named role@database. getDeleteGroupQuery either returns a query or
        // throws.
        String deleteGroupSql = getDeleteGroupQuery(groupRequests);
        return (!Util.isNothing(deleteGroupSql)) ? executeDDLQuery(deleteGroupSql) : false;
    }

    /**
     * Refuses server roles and requires the suffix to be a privileged database. It switches into
     * that database before returning DROP ROLE, because the statement acts on the current
     * database. An empty role name or a missing suffix ends in the invalid-data error.
     */
    private String getDeleteGroupQuery(ObjectRequest groupRequest) throws ConnectorException {

        // Get native identity
        Map<String, String> delimitedMap = splitDelimitedString(groupRequest.getNativeIdentity());
        String suffixName = delimitedMap.get("server_name");
        String delQuery = null;
        if (Util.isNotNullOrEmpty(suffixName) && this.serverName.equalsIgnoreCase(suffixName)) {
            throw new ConnectorException(new Message("con_MSSQL_create_server_role").getLocalizedMessage());
        } else if ((Util.isNotNullOrEmpty(suffixName)) && this._priviledgedDBList.contains(suffixName)) {
            String groupName = delimitedMap.get("user_name");
            if (Util.isNotNullOrEmpty(groupName)) {
                useDatabase(suffixName, this._connection);
                StringBuilder deleteGroupQuery = new StringBuilder();
                deleteGroupQuery.append("DROP ROLE ");
                deleteGroupQuery.append(Util.quoteNameSQLObject(groupName));
                delQuery = deleteGroupQuery.toString();
                return delQuery;
            }
        } else {
            throw new ConnectorException(new Message("con_MSSQL_create_group_with_invalid_data").getLocalizedMessage());
        }

        throw new ConnectorException(new Message("con_MSSQL_create_group_with_invalid_data").getLocalizedMessage());

    }

    // Create Group
    private boolean handleGroupCreateRequest(ObjectRequest groupRequests) throws ConnectorException {
        // A null query, which getCreateGroupQuery returns for a type_desc other than
        // DATABASE_ROLE, means there is nothing to do, and the method returns false.
        String createGroupSql = getCreateGroupQuery(groupRequests);
        return (!Util.isNothing(createGroupSql)) ? executeDDLQuery(createGroupSql) : false;
    }

    // Get DB role create query
    private String getCreateGroupQuery(ObjectRequest groupRequest) throws ConnectorException {
        // Builds CREATE ROLE for a database role. For "Auditors@Sales" with type_desc
        // DATABASE_ROLE and Sales privileged, it switches into Sales and returns CREATE ROLE with
        // the quoted name Auditors. A server-name suffix, a missing suffix or a non-privileged
        // database throws. A missing name or type_desc also throws, and any other type_desc
        // returns null.
        Map<String, String> delimitedMap = null;
        try {
            // A missing '@' is reported with the create-without-delimiter message naming the
            // identity.
            delimitedMap = splitDelimitedString(groupRequest.getNativeIdentity());
        } catch (ConnectorException e) {
            throw new ConnectorException(new Message("con_MSSQL_create_group_without_delimiter", groupRequest.getNativeIdentity()).getLocalizedMessage());

        }
        String suffixName = delimitedMap.get("server_name");
        String typeDesc = null;
        String createGroupQuery = null;
        // Server roles cannot be created here, so a server-name suffix is rejected first.
        if (this.serverName.equalsIgnoreCase(suffixName)) {
            throw new ConnectorException(new Message("con_MSSQL_create_server_role").getLocalizedMessage());
        } else if (Util.isNullOrEmpty(suffixName)) {
            throw new ConnectorException(new Message("con_MSSQL_create_group_without_delimiter", groupRequest.getNativeIdentity()).getLocalizedMessage());
        } else if ((Util.isNotNullOrEmpty(suffixName)) && this._priviledgedDBList.contains(suffixName)) {
            AttributeRequest typeDescAttrReq = groupRequest.getAttributeRequest("type_desc");
            if (null != typeDescAttrReq) {
                typeDesc = Util.otos(typeDescAttrReq.getValue());
            }
            String groupName = delimitedMap.get("user_name");
            if (Util.isNotNullOrEmpty(groupName) && Util.isNotNullOrEmpty(typeDesc)) {
                if (typeDesc.equalsIgnoreCase("DATABASE_ROLE")) {
                    useDatabase(suffixName, this._connection);
                    StringBuilder groupQuery = new StringBuilder();
                    groupQuery.append("CREATE ROLE ");
                    groupQuery.append(Util.quoteNameSQLObject(groupName));
                    createGroupQuery = groupQuery.toString();
                    if (_log.isDebugEnabled()) {
                        _log.debug("The query to create database role is -" + createGroupQuery);
                    }
                }
                return createGroupQuery;
            } else {
                throw new ConnectorException(new Message("con_MSSQL_create_group_with_invalid_data").getLocalizedMessage());
            }
        } else {
            throw new ConnectorException(new Message("con_MSSQL_create_group_with_invalid_data").getLocalizedMessage());
        }
    }

    // Group Request for Create, Modify and Delete
    private void handleGroupRequest(ObjectRequest groupReq) throws ConnectorException {
        // Create makes a database role, Modify only revokes permissions, and Delete drops the
        // role. Other operations are logged and ignored, and a null operation does nothing.
        if (null != groupReq) {
            try {
                ObjectOperation operation = groupReq.getOp();
                if (operation != null) {
                    LoggerUtil.setOperation(operation.toString());
                    switch (operation) {
                    case Create:
                        handleGroupCreateRequest(groupReq);
                        break;
                    case Modify:
                        handleModifyGroupPermissions(groupReq);
                        break;
                    case Delete:
                        handleGroupDeleteRequest(groupReq);
                        break;
                    default:
                        if (_log.isDebugEnabled()) {
                            _log.debug("Unsupported operation " + operation);
                        }
                        break;
                    }
                }
            } catch (ConnectorException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("ConnectorException occured while processing group request.", e);
                }
                throw e;
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occured while processing group request.", e);
                }
                throw new ConnectorException("Unable to process group provisioning request. ", e);
            }

        } else {
            throw new ConnectorException("Group Request is null.");
        }
    }

    /*
     * ***********************************************************************************************************************************************************
     *
     * HANDLE ACCOUNT REQUESTS
     *
     * ***********************************************************************************************************************************************************
     */

    // Account Request for Create, Modify, Delete, Enable and Disable
    private void handleAccountRequest(AccountRequest accntReq) throws ConnectorException {
        // Create makes the login and any requested database users, then applies role changes.
        // Enable and Disable first run the full modify sequence and then alter the login. Failures
        // other than ConnectorException are wrapped.
        if (null != accntReq) {
            try {
                ObjectOperation operation = accntReq.getOp();
                if (operation != null) {
                    LoggerUtil.setOperation(operation.toString());
                    switch (operation) {
                    case Create:
                        handleAccountCreateRequest(accntReq);
                        handleGroupAssignments(accntReq);
                        break;
                    case Modify:
                        handleModifyAccountRequest(accntReq);
                        break;
                    case Delete:
                        handleAccountDeleteRequest(accntReq);
                        break;
                    case Disable:
                        handleModifyAccountRequest(accntReq);
                        handleDisableAccountRequest(accntReq);
                        break;
                    case Enable:
                        handleModifyAccountRequest(accntReq);
                        handleEnableAccountRequest(accntReq);
                        break;
                    default:
                        if (_log.isDebugEnabled()) {
                            _log.debug("Unsupported operation " + operation);
                        }
                        break;
                    }
                }
            } catch (ConnectorException e) {
                throw e;
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occured while processing account request.", e);
                }
                throw new ConnectorException(e);
            }
        } else {
            throw new ConnectorException("Account Request is null.");
        }
    }

    // Enable Account
    private void handleEnableAccountRequest(AccountRequest accntReq) throws ConnectorException {
        // Enables server logins, or any identity when appendHostName is off. A database-user
        // identity is rejected, and a suffix that is neither the server nor a known database does
        // nothing.
        Map<String, String> delimitedMap = splitDelimitedString(accntReq.getNativeIdentity());
        String userName = delimitedMap.get("user_name");
        String nameOfServer = delimitedMap.get("server_name");

        if (this.serverName.equalsIgnoreCase(nameOfServer) || !_appendHostName) {
            enableAccount(userName);
        } else {
            if (Util.isNotNullOrEmpty(nameOfServer) && this._dbNameList.contains(nameOfServer)) {
                throw new ConnectorException("Enable functionality is not supported for the database user '" + userName + "'.");

            }

        }

    }

    // Disable Account
    private void handleDisableAccountRequest(AccountRequest accntReq) throws ConnectorException {
        // Same rules as enabling: server logins are disabled, database users are rejected, and
        // unknown suffixes do nothing.
        Map<String, String> delimitedMap = splitDelimitedString(accntReq.getNativeIdentity());
        String userName = delimitedMap.get("user_name");
        String nameOfServer = delimitedMap.get("server_name");

        if (this.serverName.equalsIgnoreCase(nameOfServer) || !_appendHostName) {
            disableAccount(userName);
        } else {
            if (Util.isNotNullOrEmpty(nameOfServer) && this._dbNameList.contains(nameOfServer)) {
                throw new ConnectorException("Disable functionality is not supported for the database user '" + userName + "'.");

            }

        }

    }

    // Handle other operations other than Create and Delete
    private void handleModifyAccountRequest(AccountRequest accountReq) throws ConnectorException, SQLException {
        // Applies a modify in a fixed order: password, new database users, role additions and
        // removals, cleanup of database users left without roles, then permission revocations.
        // Cleanup must follow role removal because it decides from the user's roles after the
        // change. alterLoginPassword runs first and throws for a database-user identity when
        // appendHostName is on.
        alterLoginPassword(accountReq);
        handleCreateDBusersRequest(accountReq);
        handleGroupAssignments(accountReq);
        deleteDatabaseUserUponRoleRevocation(accountReq);
        handleModifyAccountPermissions(accountReq);
    }

    private void handleModifyAccountPermissions(AccountRequest accountReq) throws ConnectorException {

        // Reloads the server's permission names before each permission request, then revokes that
        // permission.
        for (Iterator iterator = Util.iterate(accountReq.getPermissionRequests()).iterator(); iterator.hasNext();) {
            PermissionRequest permReq = (PermissionRequest) iterator.next();
            _permissionList = getPermissionList();
            modifyAccountPermissions(permReq);
        }

    }

    private boolean alterLoginPassword(AccountRequest accountRequest) throws ConnectorException {
        // Returns false without touching the server when no password was requested.
        String alterLoginPasswordQuery = getQueryForAlteringLoginPasswd(accountRequest);
        return (!Util.isNothing(alterLoginPasswordQuery)) ? executeDDLQuery(alterLoginPasswordQuery) : false;
    }

    private String getQueryForAlteringLoginPasswd(AccountRequest accountRequest) throws ConnectorException {
        // Builds ALTER LOGIN ... WITH PASSWORD for a server login, with the password passed
        // through Util.quoteSQLPassword inside single quotes. A missing user name or password
        // yields null. When appendHostName is on, any suffix other than the server name fails.
        Map<String, String> delimitedMap = splitDelimitedString(accountRequest.getNativeIdentity());
        String userName = delimitedMap.get("user_name");
        String nameOfServer = delimitedMap.get("server_name");
        String alterLoginPasswordQuery = null;
        String password = null;
        if (this.serverName.equalsIgnoreCase(nameOfServer) || !_appendHostName) {
            AttributeRequest passwordAttrReq = accountRequest.getAttributeRequest("password");
            if (null != passwordAttrReq) {
                password = Util.otos(passwordAttrReq.getValue());
            }
            if (Util.isNotNullOrEmpty(userName) && Util.isNotNullOrEmpty(password)) {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("ALTER LOGIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(userName));
                sqlBuilder.append(" WITH PASSWORD ='");
                sqlBuilder.append(Util.quoteSQLPassword(password));
                sqlBuilder.append("'");
                alterLoginPasswordQuery = sqlBuilder.toString();
                // Only a masked copy of the statement reaches the debug log.
                String maskedAlterQuery = alterLoginPasswordQuery.replace(password, "********");
                if (_log.isDebugEnabled()) {
                    _log.debug("Update Password query is: " + maskedAlterQuery);
                }
            }
        } else {
            throw new ConnectorException(new Message("con_MSSQL_create_user_with_invalid_server").getLocalizedMessage());
        }

        return alterLoginPasswordQuery;
    }
    
    /**
     * For every removed role on an included database, deletes the database user of the login
     * once it holds no more roles on that database. The outcome is added as a warning to the
     * result of the attribute request.
     * 
     * @param accountReq
     *            The account request for this operation
     * @throws ConnectorException
     */
    private void deleteDatabaseUserUponRoleRevocation(AccountRequest accountReq) throws ConnectorException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Entering deleteDatabaseUserUponRoleRevocation: ");
        }
        // The login name is the part before the last '@' of the account identity.
        String serverLoginName = splitDelimitedString(accountReq.getNativeIdentity()).get("user_name");
        // Collect to-be-deleted roles.
        for (Iterator iterator = Util.iterate(accountReq.getAttributeRequests("roles")).iterator(); iterator.hasNext();)
        {
            AttributeRequest attrRequest = (AttributeRequest) iterator.next();
            ProvisioningPlan.Operation opName = attrRequest.getOperation();
            // If the role/group is removed, that 's when we have to remove database
            // user if there are no more roles which is valid for the user
            if ((null != opName) && opName.equals(ProvisioningPlan.Operation.Remove))
            {
                // Each removed value is a role identity such as db_owner@Sales, whose suffix names
                // the database. Server roles and databases outside the include rules are skipped.
                for (String roleName : Util.iterate(Util.otol(attrRequest.getValue())))
                {
                    if (Util.isNotNullOrEmpty(roleName))
                    {
                        String dbName = splitDelimitedString(roleName).get("server_name");
                        if (Util.isNotNullOrEmpty(dbName) && (!serverName.equalsIgnoreCase(dbName)) && isIncludedDatabase(dbName))
                        {
                            ProvisioningResult provResult = attrRequest.getResult();
                            if(null == provResult){
                                provResult = new ProvisioningResult();
                            }
                            // Finds the login's user in that database by sid; the user may have a
                            // different name from the login.
                            String dbUserName = getDBUserName(serverLoginName, dbName);
                            if (Util.isNotNullOrEmpty(dbUserName))
                            {
                                // Re-reads the user, which runs getRoles on the database after the
                                // removal, so a user is dropped only when no role remains.
                                ResourceObject dbUserRO = getSingleDatabaseUser(dbUserName, dbName, _connection, getSchema("account"));
                                if(canDatabaseUserBeDeleted(dbUserRO))
                                    try
                                    {
                                        // A drop failure becomes a warning on the roles request
                                        // instead of failing the provisioning request.
                                        deleteDatabaseUser(dbName, dbUserName);
                                        String warnMessage = new Message("con_MSSQL_delete_database_user_success", dbUserName, serverLoginName, dbName).getLocalizedMessage();
                                        provResult.addWarning(warnMessage);
                                        attrRequest.setResult(provResult);
                                    }
                                    catch (Exception e)
                                    {
                                        String warningMessage = new Message("con_MSSQL_delete_database_user_failure", dbUserName, serverLoginName, dbName, e.getMessage()).getLocalizedMessage();
                                        provResult.addWarning(warningMessage);
                                        attrRequest.setResult(provResult);
                                    }
                            }
                            else
                            {
                                _log.debug("Database User is not found or it's already deleted from the database: " + dbUserName);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private boolean canDatabaseUserBeDeleted(ResourceObject dbUserRO){
        // True when the user's roles list has no entries; getRoles writes roles only when there is
        // at least one.
        List<String> listOfRoles = Util.otol(dbUserRO.get("roles"));
        return Util.size(listOfRoles) == 0;
    }
    
    // Handle Account Delete Request
    private void handleAccountDeleteRequest(AccountRequest accountRequest) throws ConnectorException, SQLException {
        // Deletes a server login after dropping its database users. For example, login bob mapped
        // to bob@Sales and bob@Hr, both privileged, drops both users and then the login. If Hr
        // were not privileged, nothing would be dropped. If one DROP USER fails, the login is kept
        // and the error lists the users that remain.
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in handleAccountDeleteRequest");
        }
        HashSet<String> excludedDBUsersList = new HashSet<String>();
        List<String> usersTobeDeletedList = new ArrayList<String>();
        ResultSet result = null;
        try {
            String identity = accountRequest.getNativeIdentity();

            Map<String, String> delimitedMap = splitDelimitedString(identity);
            String username = delimitedMap.get("user_name");
            String resource = delimitedMap.get("server_name");
            if (this.serverName.equalsIgnoreCase(resource) || !_appendHostName) {
                // sp_msloginmappings lists, per database, the users mapped to this login.
                result = getDBUsersForLogin(username);
            } else {
                throw new ConnectorException("Delete functionality is not supported for the account '" + identity + "'.");
            }

            while (result.next()) {
                String userName = result.getString("UserName");
                String databaseName = result.getString("DBName");
                if (Util.isNotNullOrEmpty(databaseName)) {
                    // A mapped user in any database outside the privileged set blocks the whole
                    // delete before anything is dropped.
                    if (!this._priviledgedDBList.contains(databaseName)) {
                        excludedDBUsersList.add(userName + "@" + databaseName);
                    } else {
                        usersTobeDeletedList.add(userName + "@" + databaseName);
                    }
                }
            }
            if (!excludedDBUsersList.isEmpty()) {
                if (_log.isErrorEnabled()) {
                    _log.error("Server Login account " + identity + " was not deleted as it has one or more associated database accounts : " + Util.listToCsv(new ArrayList(excludedDBUsersList))
                            + " on respective databases  which were not included in the application: " + this.getApplication().getName());
                }
                StringBuilder message = new StringBuilder();
                message.append("Server Login account " + identity + " was not deleted as it has one or more database users associated with it on databases which were not included in the application.");
                message.append("\nSuch database users excluded from application are : " + Util.listToCsv(new ArrayList(excludedDBUsersList)) + " ");
                message.append("\n.Please check the logs for more details.");
                throw new ConnectorException(message.toString());
            }

            // Each user dropped is removed from the list; anything left afterwards could not be
            // dropped and stops the login drop.
            Iterator<String> iterator = usersTobeDeletedList.iterator();
            while (iterator.hasNext()) {
                String dbName = null;
                String dbUser = null;
                try {
                    String userName = iterator.next();
                    Map<String, String> usersToDeleteMap = splitDelimitedString(userName);
                    dbUser = usersToDeleteMap.get("user_name");
                    dbName = usersToDeleteMap.get("server_name");
                    deleteDatabaseUser(dbName, dbUser);
                    iterator.remove();
                } catch (ConnectorException e) {
                    if (_log.isWarnEnabled()) {
                        _log.warn("Unable to delete Database User: " + dbUser + " :  for database :" + dbName + " " + e);
                    }
                }
            }
            if (!usersTobeDeletedList.isEmpty()) {
                throw new ConnectorException("Server Login account " + identity + " was not deleted as the following database users could not be deleted: " + Util.listToCsv(usersTobeDeletedList));
            }
            deleteLoginUser(username);
        } finally {
            // getDBUsersForLogin leaves its statement open, so the statement is recovered from the
            // result set and closed here.
            PreparedStatement stmtLoginUser = (null != result) ? (PreparedStatement) result.getStatement() : null;
            JdbcUtil.closeResult(result);
            JdbcUtil.closeStatement(stmtLoginUser);
        }
    }

    // Delete Database User from a database
    private void deleteDatabaseUser(String databaseName, String dbUserName) throws ConnectorException, SQLException {
        // USE must run first because DROP USER acts on the current database. Any failure is
        // rethrown as ConnectorException with the original exception as its cause.
        try {
            useDatabase(databaseName, _connection);
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("DROP USER ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbUserName));
            String queryDropUser = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("Delete user Query : " + queryDropUser);
            }
            executeDDLQuery(queryDropUser);
            if (_log.isDebugEnabled()) {
                _log.debug("Database User" + dbUserName + " dropped");
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    // Delete Server Login user
    private void deleteLoginUser(String serverLoginName) throws ConnectorException, SQLException {
        // Drops the server login. handleAccountDeleteRequest reaches this only after every mapped
        // database user has been dropped.
        try {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("DROP LOGIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(serverLoginName));
            String queryDropUser = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("Delete Account Query is: " + queryDropUser);
            }
            executeDDLQuery(queryDropUser);
            if (_log.isDebugEnabled()) {
                _log.debug("Login User " + serverLoginName + " dropped");
            }
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception while deleting Login user.", e);
            }
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    /**
     * Runs sp_msloginmappings for one login and returns the open result. The caller owns both the
     * result and its statement and must close them.
     */
    private ResultSet getDBUsersForLogin(String user) throws ConnectorException, SQLException {
        ResultSet result = null;
        PreparedStatement stmtLoginUser = null;
        try {
            String queryLoginUser = "exec sp_msloginmappings ?, ?";
            stmtLoginUser = getStatement(_connection, queryLoginUser);
            stmtLoginUser.setString(1, user);
            stmtLoginUser.setInt(2, 0);
            result = executeStatement(stmtLoginUser, false);
            return result;
        } catch (SQLException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception while getting database users associated with Login account.", e);
            }
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    // Handle Account creation
    private boolean handleAccountCreateRequest(AccountRequest accountReq) throws ConnectorException, SQLException {
        // The login is created before its database users, because CREATE USER ... FOR LOGIN needs
        // the login to exist.
        handleCreateLoginRequest(accountReq);
        return handleCreateDBusersRequest(accountReq);

    }

    /**
     * Splits the plan's roles requests into additions and removals, applies all additions first,
     * then all removals. Per-role failures are attached to the originating attribute requests
     * rather than thrown.
     */
    private void handleGroupAssignments(AccountRequest accountReq) throws ConnectorException {
        Map<String, String> delimitedMap = splitDelimitedString(accountReq.getNativeIdentity());
        String loginName = Util.otos(delimitedMap.get("user_name"));

        Map<String, Object> rolesMapByOperation = getRolesByOperation(accountReq);
        addRoles(loginName, rolesMapByOperation);
        removeRoles(loginName, rolesMapByOperation);
    }

    private void addRoles(String loginName, Map<String, Object> rolesMapByOperation) throws ConnectorException {
        // Splits the added roles into server and database roles and applies each group.
        List<String> roleAddList = Util.otol(rolesMapByOperation.get("roleAddList"));
        if (!Util.isEmpty(roleAddList)) {
            Map<String, Object> rolesMap = getRolesByType(roleAddList);

            if ((null != rolesMap.get("server_roles"))) {
                addServerRoles(loginName, Util.otol(rolesMap.get("server_roles")));
            }
            if ((null != rolesMap.get("database_roles"))) {
                addDatabaseRoles(loginName, Util.otol(rolesMap.get("database_roles")));
            }
        }
    }

    private void removeRoles(String loginName, Map<String, Object> rolesMapByOperation) throws ConnectorException {
        // Splits the removed roles into server and database roles and applies each group.
        List<String> roleRemoveList = Util.otol(rolesMapByOperation.get("roleRemoveList"));
        if (!Util.isEmpty(roleRemoveList)) {
            Map<String, Object> rolesMap = getRolesByType(roleRemoveList);

            if ((null != rolesMap.get("server_roles"))) {
                removeServerRoles(loginName, Util.otol(rolesMap.get("server_roles")));
            }
            if ((null != rolesMap.get("database_roles"))) {
                removeDatabaseRoles(loginName, Util.otol(rolesMap.get("database_roles")));
            }
        }
    }

    /**
     * A value whose suffix is the server name, or that has no suffix, is a server role and keeps
     * only its name; anything else is a database role and keeps the whole value. ["sysadmin@SRV1",
     * "db_owner@Sales"] gives server [sysadmin] and database [db_owner@Sales].
     */
    private HashMap<String, Object> getRolesByType(List<String> roleList) throws ConnectorException {

        if (_log.isDebugEnabled()) {
            _log.debug("Enter in getRolesByType: " + roleList);
        }
        HashMap<String, Object> rolesMap = new HashMap<String, Object>();
        List<Object> serverList = new ArrayList<Object>();
        List<Object> databaseList = new ArrayList<Object>();
        for (String role : roleList) {
            Map<String, String> delimitedMap = splitDelimitedString(role);
            String roleName = Util.otos(delimitedMap.get("user_name"));
            String database_name = Util.otos(delimitedMap.get("server_name"));
            if (this.serverName.equalsIgnoreCase(database_name) || Util.isNullOrEmpty(database_name)) {
                serverList.add(roleName);
            } else {
                databaseList.add(role);
            }
        }
        // Both keys are always present, possibly holding empty lists.
        rolesMap.put("server_roles", serverList);
        rolesMap.put("database_roles", databaseList);
        return rolesMap;
    }

    // Add system roles to Login User

    private void addServerRoles(String login_name, List<String> server_role_list) throws ConnectorException {
        // Adds the login to each server role with sp_addsrvrolemember. A failure for one role is
        // logged and recorded on the request that carried role@server, and the loop continues.
        String addRoleQuery = null;
        addRoleQuery = "sp_addsrvrolemember ?,? ";

        for (String role_name : server_role_list) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("Query to add server role to login user is " + addRoleQuery);
                }
                executeRequest(addRoleQuery, login_name, role_name);
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred while adding server role: " + role_name + " Reason: " + e.getMessage());
                }
                String errorMessage = "Unable to provision server role- " + role_name + " Reason: " + e.getMessage();
                setAttributeLevelErrors(role_name + "@" + this.serverName, errorMessage);
            }
        }
    }

    /**
     * Looks up the attribute request by the exact role value. A first error creates a FAILED
     * result and later errors are appended to it; an unknown key is ignored.
     */
    void setAttributeLevelErrors(String attrReqKey, String errorMessage) {
        AttributeRequest req = _planReqValueMapping.get(attrReqKey);

        if (null != req) {
            if (null == req.getResult()) {
                ProvisioningResult presult = new ProvisioningResult();
                presult.setStatus(ProvisioningResult.STATUS_FAILED);
                presult.addError(errorMessage);
                req.setResult(presult);
            } else {
                req.getResult().addError(errorMessage);
            }
        }
    }

    /**
     * Binds login and role as the two parameters, runs the procedure on _connection and closes the
     * statement; exceptions are rethrown unchanged.
     */
    void executeRequest(String query, String loginName, String roleName) throws Exception {
        PreparedStatement statement = null;
        try {
            statement = getStatement(_connection, query);
            statement.setString(1, loginName);
            statement.setString(2, roleName);
            executeStatement(statement, false);
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }

    // Remove system roles to Login User

    private void removeServerRoles(String login_name, List<String> serverRoleList) throws ConnectorException {
        // Same per-role handling as addServerRoles, using sp_dropsrvrolemember with named
        // parameters.
        String removeRoleQuery = null;
        for (String role_name : serverRoleList) {
            try {

                removeRoleQuery = "sp_dropsrvrolemember @loginame = ?, @rolename =?";
                if (_log.isDebugEnabled()) {
                    _log.debug("Query to remove server role from login user is  " + removeRoleQuery);
                }
                executeRequest(removeRoleQuery, login_name, role_name);
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred while removing server role: " + role_name + " Reason: " + e.getMessage());
                }
                String errorMessage = "Unable to provision server role- " + role_name + " Reason: " + e.getMessage();
                setAttributeLevelErrors(role_name + "@" + this.serverName, errorMessage);
            }
        }
    }

    private void addDatabaseRoles(String login_name, List<String> database_role_list) throws ConnectorException {
        // Adds the login's database user to each role in an included database with
        // sp_addrolemember, binding the role first and the member second. For db_owner@Sales, it
        // switches into Sales, finds the user mapped to the login by sid and adds it. Failures are
        // recorded per role value, and the loop continues.
        PreparedStatement statement = null;
        String addRoleQuery = "sp_addrolemember ? ,?";

        if (_log.isDebugEnabled()) {
            _log.debug("Query to add database role to login user is " + addRoleQuery);
        }
        for (String role_name : database_role_list) {
            Map<String, String> delimitedMap = splitDelimitedString(role_name);
            String dbroleName = Util.otos(delimitedMap.get("user_name"));
            String database_name = Util.otos(delimitedMap.get("server_name"));
            if (Util.isNotNullOrEmpty(database_name) && isIncludedDatabase(database_name)) {
                try {
                    useDatabase(database_name, this._connection);
                    statement = getStatement(_connection, addRoleQuery);
                    statement.setString(1, dbroleName);
                    String db_user = getDBUserName(login_name, database_name);
                    if (Util.isNotNullOrEmpty(db_user)) {
                        statement.setString(2, db_user);
                    } else {
                        // Create database user
                        List<String> dbUserList = new ArrayList<String>();
                        dbUserList.add(login_name + "@" + database_name);
                        // When the login has no user in that database, a user named after the
                        // login is created first and then used as the member.
                        processCreateDBUserRequest(login_name, dbUserList);
                        statement.setString(2, login_name);
                    }
                    executeStatement(statement, false);
                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("Exception occurred while assigning database role: " + role_name + " Reason: " + e.getMessage());
                    }
                    String errorMessage = "Unable to provision database role- " + role_name + " Reason: " + e.getMessage();
                    setAttributeLevelErrors(role_name, errorMessage);

                } finally {
                    JdbcUtil.closeStatement(statement);
                }
            }

        }
    }

    private void removeDatabaseRoles(String login_name, List<String> database_role_list) throws ConnectorException {
        // Removes the login's database user from each role in an included database. A missing user
        // is recorded as an error on that role's request, like any other failure.
        String dropRoleQuery = null;
        PreparedStatement statement = null;
        dropRoleQuery = "sp_droprolemember  @rolename =?, @membername =? ";
        if (_log.isDebugEnabled())
            _log.debug("Query to remove database role from login user is: " + dropRoleQuery);
        for (String role_name : database_role_list) {
            Map<String, String> delimitedMap = splitDelimitedString(role_name);
            String dbroleName = Util.otos(delimitedMap.get("user_name"));
            String databaseName = Util.otos(delimitedMap.get("server_name"));
            if (null != databaseName && isIncludedDatabase(databaseName)) {
                try {
                    useDatabase(databaseName, this._connection);
                    statement = getStatement(_connection, dropRoleQuery);
                    statement.setString(1, dbroleName);
                    String db_user = getDBUserName(login_name, databaseName);
                    if (!Util.isNotNullOrEmpty(db_user)) {
                        throw new ConnectorException("Database user does not exists for role provisioning.");
                    }
                    statement.setString(2, db_user);
                    executeStatement(statement, false);
                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("Exception occurred while removing database role: " + role_name + " Reason: " + e.getMessage());
                    }
                    String errorMessage = "Unable to provision remove database role- " + role_name + " Reason: " + e.getMessage();
                    setAttributeLevelErrors(role_name, errorMessage);
                } finally {
                    JdbcUtil.closeStatement(statement);
                }
            }
        }
    }

    // Get DB user name withe server login name.

    private String getDBUserName(String login_name, String database_name) throws ConnectorException {
        // Finds the database user whose sid equals the named login's sid, and returns null when
        // the login has no user there. Closing the statement also closes its result set, per JDBC.
        String dbuserName = null;
        ResultSet dbUserResult = null;
        PreparedStatement statement = null;
        String sql = queryForDBUserCheck(database_name);
        try {
            statement = getStatement(_connection, sql);
            statement.setString(1, login_name);
            dbUserResult = executeStatement(statement, false);
            if (dbUserResult.next()) {
                dbuserName = dbUserResult.getString("name");
            }
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting database user: " + e.getMessage());
            }
            throw new ConnectorException(e);

        } finally {
            JdbcUtil.closeStatement(statement);
        }
        return dbuserName;
    }

    private String queryForDBUserCheck(String database_name) {
        // Qualifies the user catalog with the quoted database name, so the lookup needs no USE;
        // the login name is the only parameter.
        return "SELECT NAME FROM " + Util.quoteNameSQLObject(database_name) + ".SYS.DATABASE_PRINCIPALS DP WHERE DP.SID =(SELECT SID  FROM [MASTER].SYS.SERVER_PRINCIPALS SP WHERE SP.NAME = ? ) ";

    }

    private Map<String, Object> getRolesByOperation(AccountRequest accountRequests) throws ConnectorException {
        // Collects role values from every attribute request named roles, ignoring case, into
        // roleAddList and roleRemoveList, and remembers the originating request of each value. Set
        // requests are ignored and any other operation raises an error. With no attribute requests
        // at all, the returned map is empty.
        Map<String, Object> rolesMapByOperation = new HashMap<String, Object>();
        List<AttributeRequest> attributeRequests = accountRequests.getAttributeRequests();
        if (null != attributeRequests) {
            List<String> roleAddList = new ArrayList<String>();
            List<String> roleRemoveList = new ArrayList<String>();
            for (AttributeRequest attributeRequest : attributeRequests) {
                if (attributeRequest.getName().equalsIgnoreCase("roles")) {
                    Object val = attributeRequest.getValue();
                    ProvisioningPlan.Operation op = attributeRequest.getOp();
                    if (op != null) {
                        switch (op) {
                        case Add:
                            List<String> tempList = Util.otol(val);
                            if (!Util.isEmpty(tempList)) {
                                for(String role: tempList)
                                    _planReqValueMapping.put(role, attributeRequest);
                                roleAddList.addAll(tempList);
                            }
                            break;
                        case Remove:
                            tempList = Util.otol(val);
                            if (!Util.isEmpty(tempList)) {
                                for(String role: tempList)
                                    _planReqValueMapping.put(role, attributeRequest);
                                roleRemoveList.addAll(tempList);
                            }
                            break;
                        case Set:
                            break;
                        default:
                            throw new ConnectorException("Unknown operation.");
                        }
                    }

                }
            }
            rolesMapByOperation.put("roleAddList", roleAddList);
            rolesMapByOperation.put("roleRemoveList", roleRemoveList);
        }
        return rolesMapByOperation;
    }

    // Creating login user
    private boolean handleCreateLoginRequest(AccountRequest accountRequests) throws ConnectorException {
        // Runs the CREATE LOGIN built below, which is either returned or thrown for.
        String createLoginSql = getCreateLoginQuery(accountRequests);
        return executeDDLQuery(createLoginSql);
    }

    private String getCreateLoginQuery(AccountRequest accountRequests) throws ConnectorException {
        // WINDOWS_LOGIN gives CREATE LOGIN ... FROM WINDOWS. SQL_LOGIN needs a password and gives
        // CREATE LOGIN ... WITH PASSWORD, with the password passed through Util.quoteSQLPassword.
        // type_desc is mandatory, and the suffix must be the server name unless appendHostName is
        // off. For example, "bob@SRV1" with SQL_LOGIN and a password creates login bob.
        String password = null;
        String type_desc = null;

        String identity = accountRequests.getNativeIdentity();
        Map<String, String> delimitedMap = null;
        try {
            delimitedMap = splitDelimitedString(identity);
        } catch (ConnectorException e) {
            throw new ConnectorException(new Message("con_MSSQL_create_login_without_delimiter", identity).getLocalizedMessage());
        }

        String username = delimitedMap.get("user_name");
        String database_name = delimitedMap.get("server_name");

        AttributeRequest type_desc_attr = accountRequests.getAttributeRequest("type_desc");

        if (null != type_desc_attr) {
            type_desc = Util.otos(type_desc_attr.getValue());
            String createLoginSql = null;
            StringBuilder sqlBuilder = new StringBuilder();
            if (this.serverName.equalsIgnoreCase(database_name) || !_appendHostName) {
                if (Util.isNotNullOrEmpty(type_desc) && (type_desc.equalsIgnoreCase("WINDOWS_LOGIN"))) {
                    sqlBuilder.append("create login ");
                    sqlBuilder.append(Util.quoteNameSQLObject(username));
                    sqlBuilder.append(" from windows");
                    createLoginSql = sqlBuilder.toString();
                } else if (Util.isNotNullOrEmpty(type_desc) && (type_desc.equalsIgnoreCase("SQL_LOGIN"))) {
                    AttributeRequest password_attr = accountRequests.getAttributeRequest("password");
                    if (null != password_attr) {
                        password = Util.otos(password_attr.getValue());
                    }
                    if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(username));
                        sqlBuilder.append(" with password='");
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        sqlBuilder.append("'");
                        createLoginSql = sqlBuilder.toString();
                    } else {
                        throw new ConnectorException(new Message("con_MSSQL_create_user_with_empty_name").getLocalizedMessage());
                    }
                } else {
                    throw new ConnectorException(new Message("con_MSSQL_create_user_with_invalid_type").getLocalizedMessage());

                }

            } else {
                throw new ConnectorException(new Message("con_MSSQL_create_user_with_invalid_server").getLocalizedMessage());
            }
            return createLoginSql;
        } else {
            throw new ConnectorException(new Message("con_MSSQL_create_user_without_type").getLocalizedMessage());
        }

    }

    // Execute Create query
    private boolean executeDDLQuery(String ddlSql) throws ConnectorException {
        // Runs a statement that returns no rows on _connection. An empty query or a SQL failure
        // throws, so a true result only ever reports success.
        PreparedStatement statement = null;
        boolean status = true;
        try {
            if (!Util.isNotNullOrEmpty(ddlSql)) {
                throw new ConnectorException("Sql query is null.");
            }
            statement = getStatement(_connection, ddlSql);
            executeStatement(statement, false);
        } catch (SQLException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception while executing DDL sql ", e);
            }
            status = false;
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
        }
        return status;
    }

    // Creating login user database

    private boolean handleCreateDBusersRequest(AccountRequest accountRequests) throws ConnectorException, SQLException {
        // Creates the database users named in the DBUser attribute request, for example
        // [bob@Sales], for the login taken from the account identity.
        List<String> dbUsersList = getDBUsersList(accountRequests);

        String data = accountRequests.getNativeIdentity();
        Map<String, String> loginUserAttrMap = splitDelimitedString(data);
        String loginName = Util.otos(loginUserAttrMap.get("user_name"));

        return processCreateDBUserRequest(loginName, dbUsersList);
    }

    // Create database users

    private boolean processCreateDBUserRequest(String login_name, List<String> dbUsersList) throws ConnectorException, SQLException {
        // For each user@database value in a privileged database, enters the database and runs
        // CREATE USER ... FOR LOGIN. The first failure, including a database outside the
        // privileged set, stops the loop with a con_MSSQL_create_dbuser_failure error. An empty
        // list returns true without any work.
        boolean status = true;
        PreparedStatement statement = null;
        for (String dbUser : dbUsersList) {
            try {
                Map<String, String> dbUserAttrMap = splitDelimitedString(dbUser);
                String dbuserName = Util.otos(dbUserAttrMap.get("user_name"));
                String databaseName = Util.otos(dbUserAttrMap.get("server_name"));
                if (null != databaseName && this._priviledgedDBList.contains(databaseName)) {
                    String createDBUserSql = getCreateDBUserQuery(dbuserName, login_name);
                    useDatabase(databaseName, this._connection);
                    executeDDLQuery(createDBUserSql);
                } else {
                    throw new ConnectorException("Provide valid database name.");

                }
            } catch (Exception e) {
                throw new ConnectorException(new Message("con_MSSQL_create_dbuser_failure", dbUser, e).getLocalizedMessage());
            } finally {
                JdbcUtil.closeStatement(statement);

            }
        }
        return status;
    }

    private String getCreateDBUserQuery(String dbuser, String serverLogin) throws ConnectorException {
        // Builds CREATE USER with both names quoted, for example a user bob for login bob.
        StringBuffer dbUserCreationQuery = new StringBuffer();
        dbUserCreationQuery.append("CREATE USER ");
        dbUserCreationQuery.append(Util.quoteNameSQLObject(dbuser));
        dbUserCreationQuery.append(" FOR LOGIN ");
        dbUserCreationQuery.append(Util.quoteNameSQLObject(serverLogin));
        return dbUserCreationQuery.toString();
    }

    private List<String> getDBUsersList(AccountRequest accountRequests) throws ConnectorException {
        // A missing DBUser request yields an empty list.
        List<String> addroleList = new ArrayList<String>();
        AttributeRequest db_users_attr = accountRequests.getAttributeRequest("DBUser");
        if (null != db_users_attr) {
            addroleList = Util.otol(db_users_attr.getValue());
        }
        return addroleList;
    }

    public Map<String, String> splitDelimitedString(String delimitedString) throws ConnectorException {
        // With appendHostName on, an '@' is mandatory: "bob@SRV1" gives user_name bob and
        // server_name SRV1, while "bob" throws. With it off, "bob" gives only user_name bob, so
        // server_name reads as null.
        Map<String, String> delimitedMap = new HashMap<String, String>();
        if (_appendHostName) {
            if (Util.isNothing(delimitedString) || !delimitedString.contains("@")) {
                throw new ConnectorException(new Message("con_MSSQL_create_user_without_delimiter", delimitedString).getLocalizedMessage());
            }
            delimitedMap = getDelimitedmap(delimitedString);
        } else {
            if (Util.isNothing(delimitedString) || !delimitedString.contains("@")) {
                delimitedMap.put("user_name", delimitedString);
            } else {
                delimitedMap = getDelimitedmap(delimitedString);
            }

        }
        return delimitedMap;
    }

    private Map<String, String> getDelimitedmap(String delimitedString) {
        // Splits at the last '@', so user names may themselves contain '@': "a@b@Sales" gives
        // user_name a@b and server_name Sales, and "bob@" gives an empty server_name. The caller
        // must make sure an '@' is present.
        Map<String, String> delimitedMap = new HashMap<String, String>();
        int delimiterIndex = delimitedString.lastIndexOf("@");
        String prefix = delimitedString.substring(0, delimiterIndex);
        String suffix = delimitedString.substring(delimiterIndex + 1, delimitedString.length());
        delimitedMap.put("user_name", prefix);
        delimitedMap.put("server_name", suffix);
        return delimitedMap;
    }

    private void enableAccount(String user) throws ConnectorException {
        // Builds ALTER LOGIN ... ENABLE for the quoted login name and runs it on _connection.
        StringBuilder queryEnable = new StringBuilder();
        queryEnable.append("alter login ");
        queryEnable.append(Util.quoteNameSQLObject(user));
        queryEnable.append(" enable");
        if (_log.isDebugEnabled()) {
            _log.debug("The query to enable an account is : " + queryEnable.toString());
        }
        executeDDLQuery(queryEnable.toString());
    }

    private void disableAccount(String user) throws ConnectorException {

        StringBuilder queryDisable = new StringBuilder();
        queryDisable.append("alter login ");
        queryDisable.append(Util.quoteNameSQLObject(user));
        queryDisable.append(" disable");
        if (_log.isDebugEnabled()) {
            _log.debug("The query to disable an account is : " + queryDisable.toString());
        }
        executeDDLQuery(queryDisable.toString());
    }

    private void handleModifyGroupPermissions(ObjectRequest objectReq) throws ConnectorException {
        // Revokes permissions from a database role, one permission request at a time. Targets
        // naming SERVER and fixed database roles are refused, and the permission must already be
        // granted to the role in its database. A role whose suffix is not a privileged database
        // gets no revoke and no error.
        for (Iterator iterator = Util.iterate(objectReq.getPermissionRequests()).iterator(); iterator.hasNext();) {
            PermissionRequest permissionReq = (PermissionRequest) iterator.next();
            String targetName = permissionReq.getTarget();
            String right = permissionReq.getRights();

            Map<String, String> delimitedMap = splitDelimitedString(objectReq.getNativeIdentity());
            String resource = delimitedMap.get("server_name");
            PreparedStatement permissionStmt = null;
            PreparedStatement permStatement = null;
            ResultSet fixedRoleResult = null;
            ResultSet result = null;
            try{
            // Any target containing SERVER, such as the SERVER entries that come from fixed server
            // roles, is refused.
            if (targetName.contains("SERVER")) {
                if (_log.isErrorEnabled()) {
                    _log.error("Cannot grant, deny or revoke permissions to or from special roles.");
                }
                throw new ConnectorException("Cannot grant, deny or revoke permissions to or from special roles.");

            } else if (Util.isNotNullOrEmpty(resource) && this._priviledgedDBList.contains(resource)) {

                String roleName = delimitedMap.get("user_name");
                // Lists every fixed database role with its permissions; a group whose name matches
                // one of them, ignoring case, is refused.
                String fixedRoleSql = "EXEC sp_dbfixedrolepermission";
                permStatement = getStatement(_connection, fixedRoleSql);

                fixedRoleResult = executeStatement(permStatement, false);

                while (fixedRoleResult.next()) {
                    String role = fixedRoleResult.getString("DBFixedRole");
                    if (role.equalsIgnoreCase(roleName)) { // role is a fixed
                        // role.

                        if (_log.isErrorEnabled()) {
                            _log.error("Cannot grant, deny or revoke permissions to or from special roles.");
                        }

                        throw new ConnectorException("Cannot grant, deny or revoke permissions to or from special roles.");
                    }
                }

                // Drops the first word of the right, so "GRANT SELECT" becomes SELECT, the form in
                // which permission_name is stored.
                StringTokenizer permissionToken = new StringTokenizer(right.trim(), " ");
                permissionToken.nextToken();
                StringBuilder actualPerm = new StringBuilder();
                while (permissionToken.hasMoreTokens()) {
                    actualPerm.append(permissionToken.nextToken() + " ");
                }
                String actualRight = actualPerm.toString().trim();
                useDatabase(resource, this._connection);
                // Requires an existing grant of this permission to the role in the database;
                // otherwise the request fails before any REVOKE runs.
                permissionStmt = getStatement(_connection, "select *, OBJECT_SCHEMA_NAME(major_id) as obj_schema_name,SCHEMA_NAME(major_id) as schema_name from sys.database_permissions pe join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id where pr.name = ? and pe.permission_name = ?");
                permissionStmt.setString(1, roleName);

                permissionStmt.setString(2, actualRight);

                result = executeStatement(permissionStmt, false);
                if (!result.next()) {
                    throw new ConnectorException("Some or all of the specified privileges were not revoked because, they were not granted, or they were granted by some other user.");
                }
                String objectSchema = result.getString("obj_schema_name");
                String schemaName = result.getString("schema_name");

                String revokeQuery = getRevokeQuery(objectSchema, schemaName, actualRight, roleName, targetName);

                if (_log.isDebugEnabled()) {
                    _log.debug("Query for revoking Group permissions : " + revokeQuery);
                }
                executeDDLQuery(revokeQuery);

            }

            } catch(ConnectorException e){
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e, e.getMessage());
            } finally {
                JdbcUtil.closeStatement(permStatement);
                JdbcUtil.closeResult(fixedRoleResult);
                JdbcUtil.closeStatement(permissionStmt);
                JdbcUtil.closeResult(result);
            }
        }
    }

    private String getRevokeQuery(String objectSchema, String schemaName, String right, String roleName, String targetName) {
        // A schema name gives REVOKE ... ON SCHEMA::schema; otherwise an object schema gives
        // REVOKE ... ON schema.object, using the target text before its first "(" as the object
        // name; otherwise the revoke is database-wide. Every form ends in CASCADE.
        String revokeQuery = null;
        if (Util.isNotNullOrEmpty(schemaName)) {
            revokeQuery = "revoke " + right + " on SCHEMA:: " + Util.quoteNameSQLObject(schemaName) + " from " + Util.quoteNameSQLObject(roleName) + " CASCADE ";
        } else if (Util.isNotNullOrEmpty(objectSchema)) {
            String[] target = targetName.split(Pattern.quote("("));
            revokeQuery = "revoke " + right + " on " + Util.quoteNameSQLObject(objectSchema) + "." + Util.quoteNameSQLObject(target[0].trim()) + " from " + Util.quoteNameSQLObject(roleName) + " CASCADE ";
        } else {
            revokeQuery = "revoke " + right + " from " + Util.quoteNameSQLObject(roleName) + " CASCADE ";
        }

        return revokeQuery;
    }

    private void modifyAccountPermissions(PermissionRequest permsRequest) throws ConnectorException {

        String queryRevokePermission = null;
        String target = permsRequest.getTarget();
        String rights = permsRequest.getRights();

        // The last ':' splits the target, so "bob@Sales:[dbo].[Orders] (USER_TABLE)" gives
        // identity bob@Sales and object [dbo].[Orders] (USER_TABLE).
        String nativeIdentity = target.substring(0, target.lastIndexOf(":"));
        target = target.substring(target.lastIndexOf(":") + 1, target.length());
        Map<String, String> delimitedMap = splitDelimitedString(nativeIdentity);
        String userName = delimitedMap.get("user_name");
        String nameOfServerOrDatabase = delimitedMap.get("server_name");
        // Keeps the text from the first space onward, so "GRANT SELECT" becomes " SELECT", which
        // is checked trimmed and upper-cased against the server's permission names.
        rights = rights.substring(rights.indexOf(" "), rights.length());

        if (!_permissionList.contains(rights.toUpperCase().trim())) {
            throw new ConnectorException("Could not revoke permission as the permission " + rights + " is not valid");
        }

        // Server-level identities and bare names revoke in master; database identities revoke in
        // their own database.
        if (Util.isNothing(nameOfServerOrDatabase) || (this.serverName.equals(nameOfServerOrDatabase))) {
            useDatabase("master", this._connection);
        } else {
            useDatabase(nameOfServerOrDatabase, this._connection);
        }

        // Removes the " (USER_TABLE)"-style type suffix from object targets.
        if (target.contains("(")) {
            target = target.substring(0, target.indexOf("("));
        }

        if (target.contains(".")) {
            // A bracketed schema.object target is re-quoted part by part, giving for example
            // REVOKE SELECT ON quoted dbo.quoted Orders FROM quoted bob CASCADE.
            if (target.indexOf("[") == 0) {
                queryRevokePermission = "REVOKE " + rights + " ON " + quoteBracketedObjectName(target) + " FROM " + Util.quoteNameSQLObject(userName) + " CASCADE";
            } else {
                // Class-prefixed targets such as USER.[bob] or DATABASE ROLE.[r] become
                // class::name. The class must consist of letters and underscores in words
                // separated by single spaces, and any further parts are joined back with dots.
                String[] targetArr = target.split(Pattern.quote("."));
                if (null != targetArr) {
                    int length = targetArr.length;
                    String targetName = targetArr[1];
                    for (int i = 2; i < length; i++) {
                        targetName = targetName + "." + targetArr[i];

                    }
                    if (!targetArr[0].matches("[A-Za-z_]+( [A-Za-z_]+)*")) {
                        throw new ConnectorException("Could not revoke permission as the target " + target + " is not valid");
                    }
                    target = targetArr[0] + "::" + quoteBracketedName(targetName);
                    queryRevokePermission = "REVOKE " + rights + " ON " + target + " FROM " + Util.quoteNameSQLObject(userName) + " CASCADE";
                }

            }

        } else {
            // Targets without a dot, such as DATABASE, revoke the permission at database or server
            // scope.
            queryRevokePermission = "REVOKE " + rights + " FROM " + Util.quoteNameSQLObject(userName) + " CASCADE";
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Query to revoke account permission is: " + queryRevokePermission);
        }

        executeDDLQuery(queryRevokePermission);
    }

    // Quotes a target of the form [schema].[object] part by part.
    private String quoteBracketedObjectName(String target) {
        // Splits at the first "].[": "[dbo].[Orders]" gives "[dbo]" and "[Orders]", each stripped
        // of its brackets and quoted again. Without that separator, the whole value is quoted as
        // one name.
        String value = target.trim();
        int separatorIndex = value.indexOf("].[");
        if (separatorIndex == -1) {
            return quoteBracketedName(value);
        }
        String schemaPart = value.substring(0, separatorIndex + 1);
        String objectPart = value.substring(separatorIndex + 2);
        return quoteBracketedName(schemaPart) + "." + quoteBracketedName(objectPart);
    }

    // Quotes a single name, removing the surrounding brackets if present.
    private String quoteBracketedName(String name) {
        // Strips one outer pair of brackets before quoting: "[Orders]" becomes Orders, while
        // "Orders" and a lone "[" pass through unchanged.
        String value = name.trim();
        if (value.length() >= 2 && value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        return Util.quoteNameSQLObject(value);
    }



    public void getServer(Connection connection) throws ConnectorException {
        // Reads @@SERVERNAME into serverName. A null value, meaning the server has no name set, is
        // reported as an error, and every failure, including that one, is rethrown wrapped in a
        // ConnectorException.
        String server = null;
        String queryServerName = null;
        PreparedStatement stmtServerName = null;
        ResultSet result = null;

        try {

            // Select servername from server
            queryServerName = "select @@SERVERNAME as server";

            stmtServerName = getStatement(connection, queryServerName);

            result = executeStatement(stmtServerName, true);

            while (result.next()) {
                server = result.getString("server");
                if (null == server) {
                    throw new ConnectorException(" Server name property not set properly . Please configure the property on server. ");
                }
                if (_log.isDebugEnabled()) {
                    _log.debug(" @@Servername returned ==> " + server);
                }
                this.serverName = server;
            }

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);
        } finally {
            try {
                if (null != stmtServerName) {
                    stmtServerName.close();
                    stmtServerName = null;
                }
                if (null != result) {
                    result.close();
                    result = null;
                }
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }
    }
}
