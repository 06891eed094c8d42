/*
 * Reads and provisions Sybase logins (accounts), server roles (groups) and per-database groups
 * over JDBC. Reads first build the list of databases the connection may visit (populateDBList,
 * checkDBValidity, checkDatabaseAccess), then take a query from getEntitySQL and turn each row
 * into a ResourceObject in buildObject, which adds the roles, database users, groups and aliases
 * found across that list. Aggregation runs through SybaseObjectIterator, which pages by name or
 * walks databases with sp_helpgroup. Provisioning sorts each request's attribute requests into
 * maps keyed by operation, then applies them with system procedures and GRANT/REVOKE statements.
 * State is shared in fields such as _dblist, _currObjType and _type, and useDatabase changes the
 * connection's current database, so the order of calls matters.
 */
package branobex.connector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import branobex.tools.Util;
import java.sql.CallableStatement;
import java.util.Iterator;
import org.apache.commons.collections.MultiMap;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import java.util.ListIterator;
import org.apache.commons.collections.map.MultiValueMap;
import java.sql.SQLWarning;
import java.util.Collections;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import java.util.NoSuchElementException;

/**
 * Extends JDBCConnector and relies on its getConnection, getStatement, executeStatement and
 * attribute getters. One instance keeps state in fields between calls, so its calls do not run
 * independently of each other.
 */
public class SybaseDirectConnector extends JDBCConnector {

    /**
     * Name of the config attribute that gives the most rows fetched per query. iterateObjects
     * reads it through this constant and IterateSQLData through the same literal; each passes the
     * value to setMaxRows.
     */
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
    /**
     * Config key. When its value is true (in any case), deleteLoginUser drops the login's aliases
     * and database users before the login itself; otherwise any such user or alias makes the
     * delete fail. deleteLoginUser reads the same literal.
     */
    public static final String DELETE_LOGIN_BY_DEFAULT = "DeleteLoginBYdefault";
    public static final String TYPE = "Sybase";
    /**
     * Value bound to the "name > ?" of the next login or role chunk. iterateObjects starts it at
     * "%", and populateLastObjectName moves it to each row's name, so every new chunk starts after
     * the last row read.
     */
    public String finalObjectName = null;

    /**
     * Maps a status bit position to its text, and a lock reason code to its text. Both are null
     * until populateStatusTypes runs; getObject and iterateObjects call it before
     * getLoginUserStatus reads the maps.
     */
    public HashMap<Integer,String> mapSybaseStatusType = null;
    public HashMap<Integer,String> mapSybaseLockType = null;

    /** Attribute names used by this connector **/
    private static final String NATIVE_IDENTITY = "native_identity";
    /**
     * Column label that checkDBValidity reads for each database name.
     */
    private static final String NAME = "name";
    private static final String PASSWORD = "password";
    private static final String FULLNAME = "full_name";

    /**
     * Schema attribute names. When the schema defines db_user_name_detail, database_groups or
     * aliases, the matching flag below is set and buildObject adds that list to each account.
     */
    private static final String DB_USER_NAME = "db_user_name_detail";
    private static final String DELIMITER = ".";
    private static final String DEFAULT_DATABASE = "default_database";
    private static final String DEFAULT_LANGUAGE = "default_language";
    private static final String ROLES = "roles";
    private static final String GROUP_NAME = "groupname";
    private static final String DATABASE_GROUP = "database_groups";
    private static final String ALIASES = "aliases";
    /**
     * Config key that holds the custom alias names; checkIfCustomAlaises splits its value on the
     * exact separator " , ".
     */
    private static final String ARG_AGGREGATE_CUSTOM_ALIASES = "aggregateCustomAlias";
    private static final String MEMBER_ROLES = "member_roles";
    /**
     * Config key whose value must be a List of extra attribute names; getCustomConfigParameter
     * copies it for attributeBuilder.
     */
    private static final String CUSTOM_ATTRIBUTE="customAttribute";

    /** Query and constants **/
    private static final String DB_NAME_TAB = "<db-name-tab>";
    /**
     * Placeholders in the UNIONLOGINUSER and UNIONALIAS templates. <db-name-tab> becomes the bare
     * database name that qualifies the tables; <db-name> becomes the same name as a quoted
     * literal, which fills the dbname column.
     */
    private static final String DB_NAME = "<db-name>";
    /**
     * Custom alias names from the config, or null. checkIfCustomAlaises assigns it only when the
     * config value is non-empty, so otherwise an earlier value stays. A single "*" entry means
     * every alias.
     */
    public List<String> _aliasesCustomList=null;

    private static final int USER_LOCKED = 2;
    private static final int USER_PASSWORD_EXPIRED = 4;
    private static final int USER_PASSWORD_EXPIRED_AND_LOCKED = 6;

    /**
     * The entity type getManagedSystemName last set for this instance.
     */
    private EntityType _type = EntityType.UNKNOWN;
    /**
     * When false, provision does not log the plan before handling it.
     */
    private boolean bLogEnabled = false; //For enabling the logging

    /* Initialize the log object.*/
    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);

    /** Config Attributes **/
    private boolean _includeSchema = false; //For direct permissions in includeSchema.
    /**
     * Turns the schema's columns of a result row into attributes in buildObject, together with the
     * custom attribute list.
     */
    private final SybaseServerAttributeBuilder attributeBuilder;
    /**
     * Database names from the includeDatabases and excludeDatabases config entries. Each
     * createPrivilegedDBList rereads them, and they are empty when the entry is blank.
     */
    private List<String> includedDatabases;
    private List<String> excludedDatabases;
    /**
     * Rebuilt by checkDatabaseAccess: useDatabase moves a database the login cannot enter from
     * _includeDB to _excludedDB. A non-empty _excludedDB fails testConfiguration, and makes the
     * iterator throw once aggregation has ended.
     */
    private ArrayList<String> _excludedDB;
    private ArrayList<String> _includeDB;
    // true only while checkDatabaseAccess visits the databases
    private boolean _checkingDBAccess = false;


    /**
     * The iterator that iterateObjects returned last.
     */
    protected JDBCConnector.JDBCObjectIterator iterator = null;
    /**
     * Databases this instance visits. populateDBList fills it only while it is empty, so entries
     * persist across calls on the same instance. checkDBValidity adds included names and drops
     * excluded ones, and checkDatabaseAccess narrows the list to databases the login can enter.
     * isDbNameValid, and through it useDatabase, checks names against this list.
     */
    protected ArrayList<String> _dblist;

    /**
     * The kind of object being read. getObject and initObjectType set it; buildObject,
     * getAttribute, getSQLLoginData and the iterator read it.
     */
    private ObjectType _currObjType = ObjectType.UNKNOWN;
    /**
     * Connection opened by iterateObjects and handed to the iterator, which closes it. It is
     * closed here only when setup fails.
     */
    private Connection _connection = null;
    /**
     * Database whose groups the iterator is currently reading; getAttribute and buildObject use it
     * as the prefix of group names.
     */
    private String _grpDBName = null;

    /**
     * Column labels of the SINGLEDBGROUP query. Results of sp_helpgroup are read through the same
     * Group_name label.
     */
    private static final String SYBASE_GROUP_NAME = "Group_name";
    private static final String SYBASE_GROUP_ID = "Group_id";

    /**
     * Maps a database name to a database user name. It is rebuilt from the requested list on each
     * createDBUserwithList call.
     */
    public HashMap<String,String> listOfHashMap;

    /**
     * Databases still to visit in a database-group iteration. It is created on the first hasNext
     * while it is null, and one database is popped at a time.
     */
    private Stack<String> _dbListStack = null;

    /**
     * Set when the plan adds db_user_name_detail. It sends createLoginUser and modifyLoginUser to
     * handleRolesAndDBUserList instead of handleDbUserGroup. Once on, it stays on for this
     * instance.
     */
    private boolean _isDbUserNameDetail_active= false;

    /**
     * Lists the server roles granted to a login: joins syslogins, sysloginroles and syssrvroles by
     * suid and srid, and filters on the login name.
     */
    private static final String getUserRoleQuery = "select l.name as username, r.name as rolename, lr.status from " +
            "master.dbo.syslogins l,  master.dbo.sysloginroles lr, master.dbo.syssrvroles r " +
            "where l.suid = lr.suid and lr.srid = r.srid and  l.name =?";

    /**
     * Set from the schema by getSingleLoginUser and iterateObjects. They are only ever set to
     * true. When they are on, buildObject adds the database group, database user and alias lists
     * to an account.
     */
    private boolean _isDatabaseGroups = false;
    private boolean _isDatabaseUserName = false;
    private boolean _isAlias = false;
    /**
     * Alias query from getAliasQuery. The minimum-permission path of getDBUsersForLoginUser runs
     * it for each database.
     */
    private String aliasQuery = null;
    private static String dbUserQuery = null;
    /**
     * Copy of the configured custom attribute list, or null. It is passed to attributeBuilder and
     * cleared when an iterator closes.
     */
    public List<String> iiqCustomAttributeList = null;
    /**
     * True once getCustomConfigParameter has run. An iterator's close resets it, so the next read
     * takes the list from the config again.
     */
    private boolean customMetaDataVisted = false;
    /**
     * Set by populateDBList when it skips a database that is loading or offline; deleteUser then
     * appends "with override" to drop login.
     */
    private boolean _isOfflineDBPresent = false;
    /**
     * Config key. When true, getDBUsersForLoginUser queries each database in turn instead of
     * building union queries, and getAliases takes the database name from its argument rather than
     * from the row. The code reads the same literal.
     */
    private static final String IS_MINIMUM_PERMISSION_USER = "isMinimumPermissionUser";

    /** SQL query**/
    // Queries for multiple object type
    enum EntityType {
        /**
         * Selects the SQL in getEntitySQL and records what kind of identity getManagedSystemName
         * found. getEntitySQL throws for UNKNOWN and ALIASUSER, which have no query.
         */
        UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER,SINGLELOGINUSER,SINGLEDATABASEUSER,SINGLEDBGROUP,SINGLEROLE,ALIAS,UNIONLOGINUSER,UNIONALIAS
    }

    /** Operation to be performed on database group **/
    enum DB_GROUP_OP {
        /**
         * Group change requested of modifyDBUser. Only ADD and SET pass; any other value throws.
         */
        UNKNOWN, ADD, SET, REMOVE;
    }

    enum ObjectType {
        /**
         * Object kind parsed from the schema: "account" gives ACCOUNT, "group" gives GROUP, and
         * any other type gives DATABASE_GROUP. ALIAS only tells getManagedSystemName how to
         * classify an alias name.
         */
        UNKNOWN, ACCOUNT, GROUP,DATABASE_GROUP,ALIAS
    }

    /**
     * The database lists start empty; _dblist is filled on the first populateDBList call.
     */
    public SybaseDirectConnector(Application application) {
        super(application);
        attributeBuilder = new SybaseServerAttributeBuilder();
        includedDatabases = new ArrayList<String>();
        excludedDatabases = new ArrayList<String>();
        _dblist = new ArrayList<String>();
    }

    @Override
    public String getConnectorType() {
        return TYPE;
    }


    /**
     * Opens a connection with the account schema and builds the privileged database list. Any
     * configured database that is missing, or that the login cannot enter, fails the test. A
     * driver class that cannot be loaded is reported as an invalid driver. The finally block
     * closes the connection in every case.
     */
    @Override
    public void testConfiguration()
            throws ConnectionFailedException, ConnectorException {
        Connection connection = null;
        try {
            connection = getConnection(getSchema("account"), null);
            // This also throws when an included or excluded name is not a database on the server.
            createPrivilegedDBList(connection); //created list according to user privilege.

            // After the build, _excludedDB holds the databases where the login is not a database
            // user.
            if (!Util.isEmpty(_excludedDB)) {
                // throw exception for invalid database list

                throw new ConnectorException(new Message(
                        "sybase_test_connection_exception_message", new Object[] {_excludedDB
                }));
            }

        } catch (ConnectorException e) {
            String strStackTrace = Util.stackToString(e);
            // The driver failure is found by searching the whole printed stack trace, so a
            // ClassNotFoundException wrapped at any depth matches.
            if (strStackTrace.indexOf("java.lang.ClassNotFoundException") != -1) {
                throw new ConnectorException("Not a valid driver "
                        + e.getMessage());
            }
            throw e;
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * this create list of database on which user has access
     * @param connection
     * @throws ConnectorException
     */
    private void createPrivilegedDBList(Connection connection) throws ConnectorException
    {
        // The config is reread on each call, so changed include or exclude entries take effect on
        // the next read.
        initializeIncludedExcludeLists();
        // Queries sysdatabases only when _dblist is empty; otherwise the list from an earlier call
        // is reused.
        populateDBList(connection);
        // Find Valid Database and assign it to _dblist
        checkDBValidity(connection);
        // Runs last because it tries to enter each database that the steps above have already
        // narrowed down.
        checkDatabaseAccess(connection);
    }

    /**
     * check the Database permission
     * @param connection
     * @throws ConnectorException
     */
    private void checkDatabaseAccess(Connection connection) throws ConnectorException {
        // Both lists are new on each call, so earlier results do not carry over.
        _excludedDB = new ArrayList<String>();
        _includeDB = new ArrayList<String>();
        //check each database for user permission
        if (!Util.isEmpty(_dblist)) {
            // Every database starts as included, and useDatabase removes those it cannot enter
            // while _checkingDBAccess is true. Example: _dblist [a, b, c], with the login not a
            // user in b, leaves _includeDB [a, c] and _excludedDB [b].
            _includeDB.addAll(_dblist);
            _checkingDBAccess = true;
            try {
                for (String dbName : _dblist) {
                    // useDatabase checks names against _dblist, which still holds the full list
                    // here, so each name passes that check. The connection is left in whichever
                    // database was entered last.
                    useDatabase(dbName, connection);
                }
            } finally {
                _checkingDBAccess = false;
            }
            // _dblist now refers to the included list itself, not to a copy.
            _dblist = _includeDB;
            if(log.isDebugEnabled())
                log.debug("User having access on " + _dblist + " databases.");
        }
    }

    /**
     * Helpers that write at debug level only.
     */
    public void enterFunction(String functionName){
        log.debug("Entering function ********* "+functionName+" ************* ");
    }

    public void exitFunction(String functionName){
        log.debug("Exitting function ********* "+functionName+" ************* ");
    }

    public void writeExceptionInLog(Throwable e) {
        log.debug("Exception : ", e);
        log.debug("Message : " + e.getMessage());
    }

    /*****************************************************************************************
     * Get Object implementation
     ********************************************************************************************/

    @Override
    public ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException,
            ConnectorException {
        // Builds the privileged database list and the alias settings on each call, then reads one
        // login, server role or database group by its native identity. The connection is opened
        // and closed within this call.
        Schema schema = getSchema(objectType);
        ResourceObject object = null;
        Connection connection = null;
        String identity = null;
        try {
            connection = getConnection(schema, options);

            createPrivilegedDBList(connection);//created list according to user privilege.
            // Replaces _aliasesCustomList only when the config value is non-empty.
            checkIfCustomAlaises();//check the customAlaises setting
            // dbUserQuery is static, so every instance of this connector shares the last value
            // set here; aliasQuery belongs to this instance.
            aliasQuery = getAliasQuery();
            dbUserQuery = getDBUserQuery();
            // Reads the custom attribute list once per instance, until an iterator's close resets
            // the flag.
            if(!customMetaDataVisted)
                getCustomConfigParameter();
            // Same mapping as initObjectType: any type other than account and group is treated as
            // a database group.
            if (objectType.equals("account")) {
                _currObjType = ObjectType.ACCOUNT;
            } else if (objectType.equals("group")) {
                _currObjType = ObjectType.GROUP;
            } else {
                _currObjType = ObjectType.DATABASE_GROUP;
            }
            if (_currObjType.equals(ObjectType.ACCOUNT)) {
                // The status maps must exist before buildObject turns the login's status bits into
                // text.
                populateStatusTypes();
                object = getSingleLoginUser(nativeIdentity, connection, schema);
            } else if (_currObjType.equals(ObjectType.GROUP)) {
                object = getSingleServerRole(nativeIdentity, connection, schema);
            } else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                StringBuffer databaseName = new StringBuffer();
                // Splits "database.group" and records the result in _type. Example:
                // "salesdb.editors" with salesdb in _dblist returns "editors", leaves "salesdb" in
                // databaseName and sets _type to DBGROUP. A name with no dot, or with an unlisted
                // database, leaves _type UNKNOWN.
                identity = getManagedSystemName(nativeIdentity, databaseName, ObjectType.DATABASE_GROUP);

                // This throws unless _type is DBGROUP after the getManagedSystemName call.
                if (!_type.equals(EntityType.DBGROUP)) {
                    throw new ConnectorException(" Database Group " + nativeIdentity
                            + " is not valid database group.");
                }
                //getSingleDatabaseGroup.
                if (!databaseName.toString().isEmpty()) {
                    object = getSingleDatabaseGroup(identity, connection, databaseName, schema);
                }
            }

        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }  finally {
            // The connection is closed whether the read succeeds or fails.
            closeConnection(connection);
            connection = null;
        }

        return  object;
    }

    /**
     * Return single database function.
     * @param nativeIdentity
     * @param connection
     * @param databaseName
     * @param schema
     * @return
     * @throws ObjectNotFoundException
     * @throws ConnectorException
     */
    private ResourceObject getSingleDatabaseGroup(String nativeIdentity, Connection connection,
                                                  StringBuffer databaseName, Schema schema) throws ConnectorException, ObjectNotFoundException {
        String sql = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject object = null;

        try {
            // The query uses sysusers without a qualifier, so the connection must first be
            // switched to the group's database.
            useDatabase(databaseName.toString(), connection);
            // SINGLEDBGROUP matches group rows by name: uid between the server's group id bounds,
            // or uid 0, and not a role.
            sql = getEntitySQL(EntityType.SINGLEDBGROUP);
            if(log.isDebugEnabled())
                log.debug("getSingleDatabaseGroup query is  "+sql);
            statement = getStatement(connection, sql);
            statement.setString(1, nativeIdentity);
            results = executeStatement(statement, true);
            if (!results.next()) {
                // The catch below catches this ObjectNotFoundException and rethrows it wrapped in
                // a ConnectorException.
                throw new ObjectNotFoundException("Database Group " + nativeIdentity + " not found on server.");
            }
            object = new ResourceObject();
            // buildObject is used instead of buildObjectInternal, so no identity attribute is read
            // from the row. buildObject sets native_identity to "database.group" from
            // databaseName.
            buildObject(schema, results, connection, databaseName, object);
            // The identity is that qualified name, for example "salesdb.editors".
            object.setIdentity(object.getStringAttribute("native_identity"));
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(results);
        }
        return object;
    }

    /**
     *
     * @param loginName
     * @param connection
     * @param schema
     * @return
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */

    private ResourceObject getSingleLoginUser(String loginName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {
        String sql = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject object = null;
        try
        {
            // SINGLELOGINUSER reads the login's row from master..syslogins by exact name.
            sql = getEntitySQL(EntityType.SINGLELOGINUSER);
            if(log.isDebugEnabled())
                log.debug("getSingleLoginUser query is  "+sql);
            statement = getStatement(connection, sql);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            if (!result.next()) {
                // Thrown directly; the catch below passes it on without wrapping.
                throw new ObjectNotFoundException("User " + loginName + " not found on server");
            }
            // Set here as well as in iterateObjects, because buildObject reads these flags.
            if (schema.getAttributeDefinition(DATABASE_GROUP) != null) {
                _isDatabaseGroups = true;
            }
            if (schema.getAttributeDefinition(DB_USER_NAME) != null) {
                _isDatabaseUserName = true;
            }
            if (schema.getAttributeDefinition(ALIASES) != null) {
                _isAlias = true;
            }
            // No database name is passed here; only database groups use it.
            object = buildObjectInternal(schema, result, connection,null);
        }
        catch (ObjectNotFoundException ex){
            throw ex;
        }
        catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return object;
    }


    /**
     * Marks the list as read before reading it, so a failing read is not retried until an
     * iterator's close resets the flag. A value that is not a List fails the call; a missing value
     * leaves the list null.
     */
    public void getCustomConfigParameter() throws ConnectorException {
        customMetaDataVisted=true;// to make sure parameter is read only once.
        Map<String, Object> _attrMap = null;
        _attrMap = getAttributes();
        if (!Util.isEmpty(_attrMap)) {

            Object tempAttrList = _attrMap.get(CUSTOM_ATTRIBUTE);
            if (null != tempAttrList) {
                // Any other type, such as a comma-separated string, is rejected rather than
                // converted.
                if (!(tempAttrList instanceof List)) {
                    if (log.isDebugEnabled()) {
                        log.debug(CUSTOM_ATTRIBUTE + " defined is not instance of List .Please change it accordingly");
                    }
                    throw new ConnectorException(CUSTOM_ATTRIBUTE + " defined is not instance of List. Please change it accordingly.");
                }
                // A copy, so clearing it when an iterator closes leaves the configured list as it is.
                iiqCustomAttributeList = new ArrayList<String>((List<String>) tempAttrList);
                if (Util.isEmpty(iiqCustomAttributeList)) {
                    if (log.isDebugEnabled()) {
                        log.debug("No custom attribute is defined in config parameter");
                    }
                }
                else if (log.isDebugEnabled()) {
                    log.debug("custom attr " + iiqCustomAttributeList);
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("attribute " + CUSTOM_ATTRIBUTE + " not defined or the value is null.");
                }
                iiqCustomAttributeList = null;
            }
        }
    }

    /**
     * Return single online role function.
     * @param roleName
     * @param connection
     * @param schema
     * @return
     * @throws ObjectNotFoundException
     * @throws ConnectorException
     */
    private ResourceObject getSingleServerRole(String roleName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {
        String sql = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject object = null;

        try {
            // SINGLEROLE reads the role's row from master..syssrvroles by exact name.
            sql = getEntitySQL(EntityType.SINGLEROLE);
            if(log.isDebugEnabled())
                log.debug("getSingleServerRole query is  "+sql);
            statement = getStatement(connection, sql);
            statement.setString(1, roleName);
            results = executeStatement(statement, true);
            if (!results.next()) {
                throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
            }
            object = buildObjectInternal(schema, results, connection,null);

        } catch (ObjectNotFoundException ex){
            throw ex;
        }
        catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(results);
        }
        return object;
    }


    /*****************************************************************************************
     * Iterate Object implementation
     ********************************************************************************************/
    @Override
    public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {

        // Opens the connection, sets up the state that buildObject relies on, runs the first chunk
        // query, and hands the connection, statement and results to a SybaseObjectIterator. From
        // then on the iterator owns them and closes them.
        Schema schema = getSchema(objectType);
        _connection = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        boolean error = false;
        String sql = null;
        // Sets _currObjType, which decides the query below and how each row is built.
        initObjectType(schema);

        try
        {
            /* populate status and lockType map so that it can be use to get the status value */
            populateStatusTypes();
            /** Create the connection **/
            _connection = getConnection(schema, options);
            /** get the result fetch size**/
            int pageSize =getIntAttribute(CHUNK_SIZE_TO_FETCH);
            createPrivilegedDBList(_connection); //get the list of database where user have access.
            // Lower bound of the first chunk: rows whose name is greater than "%" are fetched, and
            // each later chunk starts after the last name read.
            finalObjectName = "%";
            checkIfCustomAlaises();
            // includePermissions only leads to a log line saying direct permissions are
            // unsupported; no permission data is read.
            if (schema.includePermissions()) {
                _includeSchema = true;
            }
            if (_includeSchema) {
                if(log.isDebugEnabled())
                    log.debug("Direct Permission is no longer supported");
            }
            if (schema.getAttributeDefinition(DATABASE_GROUP) != null) {
                _isDatabaseGroups = true;
            }


            if (schema.getAttributeDefinition(DB_USER_NAME) != null) {
                _isDatabaseUserName = true;
            }

            if (schema.getAttributeDefinition(ALIASES) != null) {
                _isAlias = true;
            }

            // The custom attribute parameter is read on the first call for this instance and again
            // after an iterator has closed.
            if (!customMetaDataVisted) getCustomConfigParameter();

            // Sets the static query that all instances share.
            dbUserQuery = getEntitySQL(EntityType.DBUSER);
            aliasQuery = getAliasQuery();

            // The LOGINUSER, ROLE or DBGROUP query, chosen by _currObjType.
            sql = getSQLLoginData();
            if (log.isDebugEnabled())
                log.debug("iterateObjects Sql query is " + sql.toString());
            statement = getStatement(_connection, sql);
            int count = 1;
            // The DBGROUP query lists database names and has no placeholder, so nothing is bound
            // for database groups.
            if (!_currObjType.equals(ObjectType.DATABASE_GROUP))
                statement.setString(count,finalObjectName);
            // Caps each chunk; the iterator fetches the next chunk when this one runs out.
            statement.setMaxRows(pageSize);
            results = executeStatement(statement, true);
            // Create a new Iterator with retrieved result set
            iterator = new SybaseObjectIterator(schema, statement, results, _connection, options, filter, objectType);

        }
        catch (SQLException e) {
            error = true;
            throw new ConnectorException(e);
        }
        catch (Exception e) {
            error = true;
            throw new ConnectorException(e);
        }
        finally {
            // Resources are released only on failure; on success they belong to the iterator.
            if (error) {
                closeResult(results);
                closeStatement(statement);

                closeConnection(_connection);
                _connection = null;
                results = null;
                statement = null;
            }
        }
        return iterator;
    }

    /**
     * to get all the aliases defined in config param
     */
    private void  checkIfCustomAlaises(){
        // Splits on the exact text " , ". Example: "dbo , sa" gives [dbo, sa], while "dbo,sa"
        // stays one entry, "dbo,sa".
        String aggregateCustomAliases= getStringAttribute(ARG_AGGREGATE_CUSTOM_ALIASES);
        if(!Util.isEmpty(aggregateCustomAliases)){
            _aliasesCustomList = new ArrayList(Arrays.asList(aggregateCustomAliases.split(" , ")));
        }
    }

    /**
     * Set the current object type from the schema
     * @param objectType
     */
    private void initObjectType(Schema objectType) throws ConnectorException {
        // A null schema fails the call. Otherwise the schema's object type sets _currObjType, and
        // anything other than account or group is read as a database group.
        if(objectType != null){
            if(objectType.getObjectType().equals("account"))
            {
                _currObjType = ObjectType.ACCOUNT;
            }
            else if(objectType.getObjectType().equals("group"))
            {
                _currObjType = ObjectType.GROUP;
            }
            else
            {
                _currObjType = ObjectType.DATABASE_GROUP;
            }
        }
        else{
            throw new ConnectorException("Invalid objectType "+objectType);
        }

    }

    /**
     * Return the required SQL for Entity type specified
     * @param entityTypeForOperation
     * @return
     * @throws ConnectorException
     */
    public String getEntitySQL(
            EntityType entityTypeForOperation) throws ConnectorException {
        // Returns fixed SQL text for each entity type. Callers bind every ? themselves, and the
        // union templates still carry the <db-name> placeholders, which callers replace.
        String query = null;

        StringBuilder sqlBuilder = new StringBuilder();
        switch (entityTypeForOperation) {

            // Keyset paging: rows whose name is greater than the bound value, in name order. A
            // chunk capped by setMaxRows can therefore be followed by one that starts after its
            // last name.
            case LOGINUSER:
                sqlBuilder.append(" SELECT name AS name, ");
                sqlBuilder.append(" suid AS server_user_id, ");
                sqlBuilder.append("  fullname AS full_name, ");
                sqlBuilder.append(" dbname AS default_database, ");
                sqlBuilder.append(" status AS status,");
                sqlBuilder.append("  language AS default_language,crdate as create_date, ");
                sqlBuilder.append("  lastlogindate AS last_login_date ,pwdate as password_chg_date,lockdate as lock_date,lockreason " );
                sqlBuilder.append(
                        "  FROM master..syslogins where name > ? ORDER BY name  ");
                break;
            case ROLE:
                sqlBuilder.append(" SELECT name AS name, ");
                sqlBuilder.append(" srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name > ? ORDER BY name  ");
                break;
            // Runs against the current database's sysusers. u.uid<>u.gid drops group rows, g is
            // the user's group, and lr ties the user to the login by suid.
            case DBUSER:{
                sqlBuilder.append("select  u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id from sysusers u,");
                sqlBuilder.append(" sysusers g,master.dbo.syslogins lr where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid  and lr.name=?");

            }
                break;
            case SINGLELOGINUSER:
                sqlBuilder.append("SELECT name AS name,suid AS server_user_id, fullname AS full_name,dbname AS default_database,");
                sqlBuilder.append("status AS status,language AS default_language,crdate as create_date,lastlogindate AS last_login_date ,pwdate as password_chg_date,lockdate as lock_date,lockreason " );
                sqlBuilder.append("  FROM master..syslogins where name =?");
                break;
            case SINGLEROLE:
                sqlBuilder.append("SELECT name AS name,srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name = ?");
                break;

            // Lists every database name on the server; it has no parameter.
            case DBGROUP: {
                sqlBuilder.append("select name FROM master..sysdatabases");
            }
                break;

            // Group rows of the current database: uid inside @@mingroupid..@@maxgroupid or uid 0,
            // and not a role in sysroles. The columns are labelled Group_name and Group_id.
            case SINGLEDBGROUP: {
                sqlBuilder.append("select Group_name = name, Group_id = gid from sysusers G where ((G.uid between @@mingroupid and @@maxgroupid)" +
                        " or G.uid = 0)"+
                        " and not exists (select * from sysroles R where G.uid = R.lrid) and G.name= ?");
            }
                break;

            // Takes two parameters: the login name, and the name of the database user it is
            // aliased to in the current database.
            case ALIAS: {
                sqlBuilder.append("select u.name from sysalternates a, sysusers u where a.altsuid = u.suid and suser_name (a.suid)= ? and u.name = ?");
            }
                break;

            // Per-database template that getDBUsersForLoginUser joins with union; the literal
            // dbname column tells rows from different databases apart.
            case UNIONLOGINUSER: {
                sqlBuilder.append("select <db-name> as dbname,u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id");
                sqlBuilder.append(" from <db-name-tab>.dbo.sysusers u,<db-name-tab>.dbo.sysusers g,master.dbo.syslogins lr");
               sqlBuilder.append(" where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid and lr.name=?");

            }
                break;

            // The login's aliases to sa in one database. Like UNIONLOGINUSER, it carries a dbname
            // column for getAliases.
            case UNIONALIAS: {
                sqlBuilder.append("select <db-name> as dbname, suser_name(suid) Uname, suser_name(altsuid) AliasTo ");
                sqlBuilder.append("from <db-name-tab>.dbo.sysalternates ");
                sqlBuilder.append("where suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'");
            }
            break;

            // UNKNOWN and ALIASUSER land here.
            default:
                if(log.isDebugEnabled())
                    log.debug("Invalid Requested SQL: " );
                throw new ConnectorException("Invalid requested SQL for: " + entityTypeForOperation);
        }
        if(log.isDebugEnabled())
            log.debug("Requested SQL is : " + sqlBuilder);
        query = sqlBuilder.toString();
        return query;
    }

    /**
     * Check the validity of databases defined in config attribute
     * and assigns a valid database list.
     * @param connection
     * @throws ConnectorException
     */
    public void checkDBValidity(Connection connection)throws ConnectorException{

        // Compares the configured include and exclude names with the server's databases. Valid
        // included names are appended to _dblist and excluded names are removed from it; any name
        // not on the server is collected and fails the call. Example: include "a,x" on a server
        // with a and b adds a, then fails with [x].
        HashSet<String> _invalidDBList=new HashSet<String>();
        try {
            String query = getEntitySQL(EntityType.DBGROUP);

            // apply prepare statement.
            PreparedStatement statement = getStatement(connection, query);

            // execute returns true when the first result is a result set, which the loop then
            // reads.
            boolean success = statement.execute();
            ResultSet databases = null;
            List<String> databaseList = new ArrayList<String>();
            if (success) {
                databases = statement.getResultSet();
                while (databases.next()) {

                    String dbName = databases.getString(NAME);
                    databaseList.add(dbName);
                }
            }

            // Names are compared exactly, so their case must match the server's.
            if(!Util.isEmpty(includedDatabases)){
               for(String val:includedDatabases) {
                   if (!databaseList.contains(val)){
                       // not valid database found
                       _invalidDBList.add(val);
                   }
                   else if(!_dblist.contains(val)){
                       // new Entry
                       _dblist.add(val);

                   }
               }
            }
            // Exclusion runs after inclusion, so a name in both lists ends up removed.
            if(!Util.isEmpty(excludedDatabases)){
                for(String val:excludedDatabases) {
                    if (!databaseList.contains(val)){
                        // not valid database found
                        _invalidDBList.add(val);
                    }

                    if(_dblist.contains(val)){
                        _dblist.remove(val);
                    }
                }
            }
            // The catch below catches the ConnectorException thrown here and wraps it again.
            if(!Util.isEmpty(_invalidDBList))
                    throw new ConnectorException("Databases list contain invalid databases "+_invalidDBList);
            }catch (Exception e){
            throw new ConnectorException(e);
        }
    }


    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException
    {
        // Each request in the plan gets a result object of its own; the plan's result is the last
        // request's.
        ProvisioningResult result = new ProvisioningResult();
        // With a null plan nothing is done and a new, empty result is returned.
        if (null != plan)
        {
            try
            {
                if (bLogEnabled && log.isDebugEnabled())
                {
                    log.debug("Initial plan: ");
                    logPlan(plan);
                }

                // Every request in the plan, accounts and groups alike, is handled in order.
                List<AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0)
                {
                    for (AbstractRequest req : requests)
                    {
                        try
                        {
                            // Each request starts with a new committed result, so a failure in an
                            // earlier request neither reaches it nor stops it from reading back its
                            // object.
                            result = new ProvisioningResult();
                            result.setStatus("committed");
                            handleObjectRequest(req);
                        }
                        catch (Exception e)
                        {
                            if (log.isErrorEnabled())
                            {
                                log.error("\nException occured in handling Object Request. ", e);
                            }
                            // A failing request records its error on its own result, and the loop
                            // moves on to the next request.
                            String strActualError = e.getMessage();
                            result.addError(strActualError);
                            shouldRetry(e, null, result);
                            req.setResult(result);
                            continue;
                        }
                        
                        // After a committed create, modify, enable, disable or unlock, the object
                        // is read back with getObject and attached to the result. A group request
                        // is read with its own type.
                        if (result.isCommitted()
                            && !req.getOp().equals(ObjectOperation.Delete))
                        {
                            String objectType = "account";
                            if (req.isGroupRequest())
                            {
                                objectType = req.getType();
                            }
                            // An exception here leaves the loop: the catch below adds the error to
                            // this result and marks it failed, and the remaining requests are not
                            // handled.
                            result.setObject(getObject(objectType,
                                    req.getNativeIdentity(), null));
                        }
                        req.setResult(result);
                    }
                }
            }
            catch (Exception e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("\nException occured in handling Object Request. ", e);
                }
                result.addError(e.getMessage());
                result.setStatus("failed");
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("Final plan: ");
            logPlan(plan);
        }
        // Only the last request's result is returned; each request carries its own result through
        // setResult.
        return result;
    }

    /*
     * Method to delegate the operation request to their respective method
     */
    private void handleObjectRequest(AbstractRequest objectReq) throws Exception
    {
        // Validates the request type and identity, then calls the handler for its operation. Group
        // requests need an identity, and database_group requests are refused. Any other type, null
        // included, is an account whose identity must be non-empty and contain no dot, so
        // database-qualified names are rejected.
        ObjectOperation op = objectReq.getOp();
        String nativeIdentity = objectReq.getNativeIdentity();
        boolean isAccount = false;
        if (objectReq.getType() != null
            && objectReq.getType().equals("group"))
        {
            isAccount = false;
            if (Util.isEmpty(nativeIdentity))
            {
                throw new ConnectorException("Sybase Role is not valid");
            }
        }
        else 
        {
            if (objectReq.getType() != null
                && objectReq.getType().equals("database_group"))
            {
                throw new ConnectorException("database_group provisioning operation is not supported");
            }
            else
            {
                isAccount = true;
                if (Util.isEmpty(nativeIdentity) || nativeIdentity.contains("."))
                {
                    throw new ConnectorException("Sybase Account is not valid");
                }
            }
        }
        
        switch (op)
        {
            case Create:
                create(objectReq, isAccount);
                break;
            case Delete:
                delete(objectReq, isAccount);
                break;
            case Modify:
                modify(objectReq, isAccount);
                break;
            case Enable:
                enable(objectReq, isAccount);
                break;
            case Disable:
                disable(objectReq, isAccount);
                break;
            case Unlock:
                /* Unlock is handled the same way as Enable */
                enable(objectReq, isAccount);
                break;
            // Operations with no case are only logged, so they still count as committed.
            default:
                if (log.isDebugEnabled())
                {
                    log.debug("Case not handled ");
                }
        }
    }
    
    /**
     * method to Create Login user at server
     *
     */
    public void createLoginUser(
                                Map<String, Object> loginUserMap,
                                String nativeIdentity, Connection connection,
                                HashMap<String, HashMap<AttributeRequest, Object>> hroleMap,
                                HashMap<String, HashMap<AttributeRequest, List<String>>> hdbUsersList,
                                HashMap<String, HashMap<AttributeRequest, Object>> hMap_dbGroups,
                                HashMap<String, HashMap<AttributeRequest, Object>> hMap_aliases,
                                MultiMap multimap_attrReq, Boolean isAdd) throws Exception
    {
        // Creates the login with sp_addlogin, then applies roles, database users, groups and
        // aliases. Placeholders are appended in step with the values bound below, so their counts
        // match.
        String password = null;
        String dbname = null;
        String language = null;
        String fullname = null;
        CallableStatement cstmt = null;
        String sql = null;
        try
        {
            StringBuilder query = new StringBuilder();
            query.append("sp_addlogin ?, ");
            password = (String) loginUserMap.get("password");
            if (password != null)
            {
                int pwdlen = password.length();
                // A fixed minimum of 6 characters applies here; modifyLoginUser asks the server
                // for the minimum instead.
                if (pwdlen < 6)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Password length is less then the minimum "
                                  + pwdlen);
                    }
                    throw new ConnectorException(
                                                 "Account creation failed .Password length is less then the minimum length required 6.");
                }
                query.append("?, ");
            }

            if (null != loginUserMap.get("default_database"))
            {
                dbname = (String) loginUserMap.get("default_database");
                // isDbNameValid checks _dblist, which setUserAttributes fills before calling this
                // method.
                boolean found = isDbNameValid(dbname);
                if (!found)
                {
                    throw new ConnectorException("Database name " + dbname
                                                 + " invalid");
                }
            }
            else 
            {
                // Without a default database, master is sent, so that placeholder is always
                // present.
                dbname = "master";
            }
            query.append("?, ");
            if (null != loginUserMap.get("default_language"))
            {
                language = (String) loginUserMap
                        .get("default_language");
                // us_english is taken as present without a check.
                if (!language.equals("us_english"))
                {
                    boolean found = checkifLangExist(language, connection);
                    if (!found)
                    {
                        throw new ConnectorException("Default Language "
                                                     + language + " not found ");
                    }
                }
            }
            else
            {
                // Without a language, us_english is sent, so that placeholder is always present
                // too.
                language = "us_english";
            }
            query.append("? ");
            if (null != loginUserMap.get("full_name"))
            {
                fullname = (String) loginUserMap.get("full_name");
                // Example: with both a password and a full name the SQL is "sp_addlogin ?, ?, ?, ?
                // ,? ", bound to login, password, database, language and full name.
                query.append(",? ");
            }
            sql = query.toString();
            if (log.isDebugEnabled())
            {
                log.debug("CreateLoginUser query is  " + sql);
            }
            // sp_addlogin runs with master as the current database.
            useDatabase("master", connection);
            cstmt = connection.prepareCall(sql);
            int count = 1;
            cstmt.setString(count, nativeIdentity);
            if (null != password)
            {
                cstmt.setString(++count, password);
            }
            if (null != dbname)
            {
                cstmt.setString(++count, dbname);
            }
            if (null != language)
            {
                cstmt.setString(++count, language);
            }
            if (null != fullname)
            {
                cstmt.setString(++count, fullname);
            }
            cstmt.executeUpdate();
            // setUserAttributes always passes a map here, so in practice the db_user_name_detail
            // flag picks the path.
            if (!_isDbUserNameDetail_active && hMap_dbGroups != null)
            {
                handleDbUserGroup(loginUserMap, nativeIdentity, hroleMap,
                        hMap_dbGroups, hMap_aliases, connection,
                        multimap_attrReq, isAdd);
            }
            else 
            {
                handleRolesAndDBUserList(loginUserMap, nativeIdentity, hroleMap,
                        hdbUsersList, hMap_dbGroups, hMap_aliases, connection,
                        multimap_attrReq, isAdd);
            }
        }
        catch (SQLException e)
        {
            throw new ConnectorException(e);
        }
        catch (ConnectorException e)
        {
            throw e;
        }
        finally
        {

            JdbcUtil.closeStatement(cstmt);

        }

    }

    /**
     * 
     * method to iterate on the dbusernamedetail map and call method for
     * adding,removing roles and create db users
     * 
     */

    public void handleRolesAndDBUserList(
                                         Map<String, Object> loginUserMap,
                                         String nativeIdentity,
                                         HashMap<String, HashMap<AttributeRequest, Object>> hroleMap,
                                         HashMap<String, HashMap<AttributeRequest, List<String>>> hdbUsersList,
                                         HashMap<String, HashMap<AttributeRequest, Object>> hMap_dbGroups,
                                         HashMap<String, HashMap<AttributeRequest, Object>> hMap_aliases,
                                         Connection conn,
                                         MultiMap multimap_attrReq, boolean isAdd) throws Exception
    {

        // Applies changes in this order: role grants, then revokes; the db_user_name_detail Set,
        // by difference with the server; database group removals; alias removals, then additions;
        // db_user_name_detail additions; and database group additions.
        String removeDB = null;
        Iterator iter = null;
        if (!Util.isEmpty(hroleMap))
        {
            HashMap<AttributeRequest, Object> tempAddRoleMap = hroleMap
                    .get("Add");
            HashMap<AttributeRequest, Object> tempSetRoleMap = hroleMap
                    .get("Set");
            HashMap<AttributeRequest, Object> tempRemoveRoleMap = hroleMap
                    .get("Remove");
            /* iterating on Add Roles map */
            if (!Util.isEmpty(tempAddRoleMap))
            {
                addRemoveRolesToUser(tempAddRoleMap, conn, nativeIdentity,
                        true);
            }
            /* iterating on Remove Roles map */
            if (!Util.isEmpty(tempRemoveRoleMap))
            {
                addRemoveRolesToUser(tempRemoveRoleMap, conn, nativeIdentity,
                        false);
            }
        }
        /*
         * fetching for List from DbUserName on Set condition in
         * dbusersDetailList
         */
        HashMap<AttributeRequest, List<String>> hMap = hdbUsersList
                .get("Set");
        // setUserAttributes always stores one entry under Set, possibly with a null request key
        // and an empty list; the empty-list check below is what skips the work.
        if (!Util.isEmpty(hMap))
        {
            iter = hMap.keySet().iterator();
            while (iter.hasNext())
            {
                AttributeRequest key = (AttributeRequest) iter.next();
                List<String> setDbUserList = hMap.get(key);
                ArrayList<String> aliasList = new ArrayList<String>();
                if (!Util.isEmpty(setDbUserList))
                {

                    // The server's groups go to a list of their own, so the requested list
                    // stays as it was asked for.
                    List<String> serverList = getDBUsersConnectedtoLoginUser(
                            nativeIdentity, conn,
                            new ArrayList<String>(), aliasList);
                    /* getting dbuserlist  user which needs to be created at server */
                    List<String> temp1 = new ArrayList<>();
                    /* getting dbuserlist for user which needs to be removed at server */
                    List<String> temp2 = new ArrayList<>();
                    // The comparison is exact string equality against the "database.user" names
                    // the server lookup returns. Example: requested [db1.bob, db2.bob] against
                    // server [db1.bob, db3.bob] gives temp1 [db2.bob] to create and temp2
                    // [db3.bob] to remove.
                    temp1.addAll(setDbUserList);
                    temp2.addAll(serverList);
                    temp1.removeAll(serverList);
                    temp2.removeAll(setDbUserList);

                    if (log.isDebugEnabled())
                    {
                        log.debug("temp1 list  is  " + temp1);
                    }
                    if (log.isDebugEnabled())
                    {
                        log.debug("temp2 list  is  " + temp2);
                    }
                    // Removal runs before creation.
                    if (null != temp2 && !temp2.isEmpty())
                    {
                        removeDbUserFromList(temp2, nativeIdentity, conn, key);
                    }

                    if (null != temp1 && !temp1.isEmpty())
                    {
                        createDBUserwithList(loginUserMap, temp1,
                                nativeIdentity, conn, key, hMap_dbGroups, multimap_attrReq, isAdd);
                    }
                }
            }
        }
        /*
         * fetching HashMap<DBUSERNAME> object according to Remove condition
         * from dbusername in HashMapHmapdbgroup
         */
        HashMap<AttributeRequest, Object> hDeleteMap = hMap_dbGroups
                .get("Remove");
        if (!Util.isEmpty(hDeleteMap))
        {
            Iterator delIter = hDeleteMap.keySet().iterator();
            while (delIter.hasNext())
            {
                AttributeRequest key = (AttributeRequest) delIter.next();
                Object removeDbUserObject = hDeleteMap.get(key);
                if(removeDbUserObject != null){
                    // A Remove value may be either a list of names or a single name.
                    if (removeDbUserObject instanceof List)
                    {
                        List removeDbGroupList = (List) removeDbUserObject;
                        /*
                         * fetching List<DBUSERNAME(s)> from HashMap, on Remove
                         * condition from HashMap
                         */
                        if (!Util.isEmpty(removeDbGroupList))
                        {
                            removeDbUserFromList(removeDbGroupList,
                                    nativeIdentity, conn, key);
                        }

                    }
                    else if (removeDbUserObject instanceof String)
                    {
                        removeDB = (String) removeDbUserObject;
                        StringBuffer dbName = new StringBuffer();
                        String dbUserName = null;
                        // For a single "database.group" name, the login's database user in that
                        // database is found and dropped, so removing a group removes the user.
                        getManagedSystemName(removeDB, dbName, ObjectType.ACCOUNT);
                        dbUserName = getSingleDatabaseDBUsersForLoginUser(
                                nativeIdentity, dbName.toString(), conn);
                        // With checkforDB true, deleteDBUser first confirms that the user exists.
                        deleteDBUser(dbUserName, dbName.toString(), conn, true);
                    }
                }
               
            }
        }

        /*
         * fetching for HashMap appended into HashMap of alias according to Add
         * or Remove
         */
        if (!Util.isEmpty(hMap_aliases))
        {
            HashMap<AttributeRequest, Object> tempAddAliasMap = hMap_aliases
                    .get("Add");
            HashMap<AttributeRequest, Object> tempRemoveAliasMap = hMap_aliases
                    .get("Remove");
            /* iterating on Remove Alias map */
            if (!Util.isEmpty(tempRemoveAliasMap))
            {
                addRemoveAliasesToUser(tempRemoveAliasMap, conn,
                        nativeIdentity, false, multimap_attrReq);
            }
            /* iterating on Add Alias map */
            if (!Util.isEmpty(tempAddAliasMap))
            {
                addRemoveAliasesToUser(tempAddAliasMap, conn, nativeIdentity,
                        true, multimap_attrReq);
            }

        }
        /*
         * fetching for List from DBUsername on Add condition from
         * dbusersDetailList
         */
        HashMap<AttributeRequest, List<String>> addhMap = hdbUsersList
                .get("Add");
        // Database users are added after the alias changes. The database group additions are
        // passed along so each user can be placed in its group.
        if (!Util.isEmpty(addhMap))
        {
            iter = addhMap.keySet().iterator();
            while (iter.hasNext())
            {
                AttributeRequest key = (AttributeRequest) iter.next();
                List<String> addDbUserList = addhMap.get(key);
                if (!Util.isEmpty(addDbUserList))
                {
                    createDBUserwithList(loginUserMap, addDbUserList,
                            nativeIdentity, conn, key, hMap_dbGroups, multimap_attrReq, isAdd);
                }
            }
        }
        /*
         * fetching HashMap<<DBUSERNAME> value according to Add condition from
         * dbusername in HashMapHmapdbgroup
         */
        HashMap<AttributeRequest, Object> addMap = hMap_dbGroups
                .get("Add");
        if (!Util.isEmpty(addMap))
        {
            iter = addMap.keySet().iterator();
            List addDbUserList = new ArrayList();
            while (iter.hasNext())
            {
                AttributeRequest key = (AttributeRequest) iter.next();
                /*
                 * fetching map having Attribute request with addDBuser String
                 * according to Add condition in HashMapHmapdbgroup
                 */

                Object removeDbUserObject = addMap.get(key);
                if (removeDbUserObject != null)
                {
                    if (removeDbUserObject instanceof List)
                    {
                        // The plan's list is used as it is; it is not copied.
                        addDbUserList = (List) removeDbUserObject;
                        if (!Util.isEmpty(addDbUserList))
                        {
                            createDBUserwithList(loginUserMap, addDbUserList,
                                    nativeIdentity, conn, key, hMap_dbGroups, multimap_attrReq, isAdd);
                        }

                    }
                    else if (removeDbUserObject instanceof String)
                    {
                        String addDB = (String) removeDbUserObject;
                        if (Util.isNotNullOrEmpty(addDB))
                        {
                            addDbUserList.add(addDB);
                            createDBUserwithList(loginUserMap, addDbUserList,
                                    nativeIdentity, conn, key, hMap_dbGroups, multimap_attrReq, isAdd);
                        }
                    }
                }
               
            }
        }

    }

    /**
     * method to handle roles,alias and dbusergroups at connector level
     * 
     */

    public void handleDbUserGroup(
                                  Map<String, Object> loginUserMap,
                                  String nativeIdentity,
                                  HashMap<String, HashMap<AttributeRequest, Object>> hroleMap,
                                  HashMap<String, HashMap<AttributeRequest, Object>> hMap_dbGroups,
                                  HashMap<String, HashMap<AttributeRequest, Object>> hMap_aliases,
                                  Connection conn,
                                  MultiMap multimap_attrReq, boolean isAdd) throws Exception
    {

        // Path used when db_user_name_detail is not in the plan. Roles are granted then revoked,
        // and aliases removed then added. Then database groups are removed, which drops the
        // login's database user, before groups are added.
        String removeDB = null;
        if (!Util.isEmpty(hroleMap))
        {
            HashMap<AttributeRequest, Object> tempAddRoleMap = hroleMap
                    .get("Add");
            HashMap<AttributeRequest, Object> tempRemoveRoleMap = hroleMap
                    .get("Remove");
            /* iterating on Add Roles map */
            if (!Util.isEmpty(tempAddRoleMap))
            {
                addRemoveRolesToUser(tempAddRoleMap, conn, nativeIdentity, true);
            }
            /* iterating on Remove Roles map */
            if (!Util.isEmpty(tempRemoveRoleMap))
            {
                addRemoveRolesToUser(tempRemoveRoleMap, conn, nativeIdentity,
                        false);
            }
        }
        /*
         * fetching for HashMap appended into HashMap of alias according to Add
         * or Remove
         */
        if (!Util.isEmpty(hMap_aliases))
        {
            HashMap<AttributeRequest, Object> tempAddAliasMap = hMap_aliases
                    .get("Add");
            HashMap<AttributeRequest, Object> tempRemoveAliasMap = hMap_aliases
                    .get("Remove");
            /* iterating on Remove Alias map */
            if (!Util.isEmpty(tempRemoveAliasMap))
            {
                addRemoveAliasesToUser(tempRemoveAliasMap, conn,
                        nativeIdentity, false, multimap_attrReq);
            }
            /* iterating on Add Alias map */
            if (!Util.isEmpty(tempAddAliasMap))
            {
                addRemoveAliasesToUser(tempAddAliasMap, conn, nativeIdentity,
                        true, multimap_attrReq);
            }

        }
        /*
         * fetching HashMap<DBUSERNAME> object according to Remove condition
         * from dbusername in HashMapHmapdbgroup
         */
        if (!Util.isEmpty(hMap_dbGroups))
        {

            HashMap<AttributeRequest, Object> tempAddDBGroupMap = hMap_dbGroups
                    .get("Add");

            HashMap<AttributeRequest, Object> hDeleteMap = hMap_dbGroups
                    .get("Remove");

            if (!Util.isEmpty(hDeleteMap))
            {
                Iterator delIter = hDeleteMap.keySet().iterator();
                while (delIter.hasNext())
                {
                    AttributeRequest key = (AttributeRequest) delIter.next();
                    /*
                     * fetching DBUSER(s) String according to Remove condition
                     * in HashMapHmapdbgroup
                     */

                    Object removeDbUserObject = hDeleteMap.get(key);
                    if(removeDbUserObject != null){
                        if (removeDbUserObject instanceof List)
                        {
                            List removeDbGroupList = (List) removeDbUserObject;

                            /*
                             * fetching List<DBUSERNAME(s)> from HashMap, on Remove
                             * condition from HashMap
                             */

                            if (!Util.isEmpty(removeDbGroupList))
                            {

                                removeDbUserFromList(removeDbGroupList,
                                        nativeIdentity, conn, key);
                            }

                        }
                        else if (removeDbUserObject instanceof String)
                        {
                            removeDB = (String) removeDbUserObject;
                            StringBuffer dbName = new StringBuffer();
                            String dbUserName = null;
                            // Same single-name removal as in handleRolesAndDBUserList: the group
                            // name only supplies the database.
                            getManagedSystemName(removeDB, dbName, ObjectType.ACCOUNT);
                            dbUserName = getSingleDatabaseDBUsersForLoginUser(
                                    nativeIdentity, dbName.toString(), conn);
                            deleteDBUser(dbUserName, dbName.toString(), conn, true);
                        }
                    }

                }
            }

            // Additions come last, after any removal in the same database has dropped the user.
            if (!Util.isEmpty(tempAddDBGroupMap))
            {
                addRemoveDBGroupAndCreateDBUser(loginUserMap, tempAddDBGroupMap, conn,
                        nativeIdentity, true, multimap_attrReq, isAdd);
            }

        }

    }

    /**
     * method to add or remove aliases of a login user by invoking the
     * respective method
     * 
     */

    private void addRemoveAliasesToUser(
                                        HashMap<AttributeRequest, Object> hMapAlias,
                                        Connection connection, String loginName,
                                        boolean oper,
                                       MultiMap multimap_attrReq) throws ConnectorException

    {
        // Calls addAliasToUser for each alias name of each request; errors are recorded on the
        // request rather than thrown.
        Iterator iter = hMapAlias.keySet().iterator();
        String dbAliasList = null;
        Object obj = null;
        AttributeRequest key = null;
        StringBuffer errorBuffer = new StringBuffer();
        Iterator listIter = null;
        while (iter.hasNext())
        {
            key = (AttributeRequest) iter.next();
            obj = hMapAlias.get(key);
            if (obj instanceof List && obj != null)
            {
                List dbAliasLists = (List) obj;
                listIter = dbAliasLists.iterator();
                while (listIter.hasNext())
                {
                    dbAliasList = (String) listIter.next();
                    addAliasToUser(dbAliasList, loginName, connection, key,
                            oper, multimap_attrReq, errorBuffer);
                }
            }
            else if (obj instanceof String)
            {
                dbAliasList = (String) obj;
                addAliasToUser(dbAliasList, loginName, connection, key, oper,
                        multimap_attrReq, errorBuffer);
            }

            // A new buffer for each request keeps one request's errors out of the next.
            errorBuffer = new StringBuffer();

        }

    }

    /**
     * method to add alias to db
     * 
     */

    private void addAliasToUser(
                                String aliasName,
                                String loginName,
                                Connection connection,
                                AttributeRequest key, boolean oper, MultiMap multimap_attrReq,
                                StringBuffer error) throws ConnectorException
    {
        // Adds or removes an alias, given as "database.user", for the login. Failures are written
        // into error and attached to the request as a failed result; none of them is thrown.
        boolean exist = false;
        StringBuffer databaseName = new StringBuffer();
        ProvisioningResult result = null;
        String alias = null;

        /* check the database in the Alias name should be in correct format */
        alias = getManagedSystemName(aliasName, databaseName, ObjectType.ALIAS);

        // ALIASUSER means the part before the dot is a listed database; anything else is reported
        // as a bad format.
        if (_type.equals(EntityType.ALIASUSER))
        {
            if (oper)
            {

                // More than one Add entitlement on the same database is refused. Example: aliases
                // "db1.dbo" together with database_groups "db1.editors" gives a list of two.
                List entitlementList = (List) multimap_attrReq.get(databaseName.toString());
                if (Util.size(entitlementList) > 1)
                {
                    error.append("The  alias ").append(aliasName).append(
                            " can not be assigned to login user ").append(
                            loginName).append(
                            "  because "
                                    + " alias and database_group are assigned on same database.The respective entitltments are ") .append(entitlementList);
                    setErrorStatus(key, error);
                }
                else
                {
                    // An alias is allowed only when the login has no database user of its own name
                    // in that database.
                    exist = checkForExistence(EntityType.DBUSER,
                            databaseName.toString(), loginName, connection);

                    if (exist == false)
                    {
                        // The target user must exist in that database.
                        exist = checkForExistence(EntityType.DBUSER,
                                databaseName.toString(), alias, connection);
                        if (exist == true)
                        {
                            addAliasQuery(loginName, databaseName.toString(),
                                    alias, connection);
                        }
                        else
                        {
                            error.append("Alias ").append(alias).append(
                                    " is not present in the ").append(
                                    databaseName.toString()).append(" database.");
                        }
                    }
                    else
                    {
                        error.append("Can not assign alias ").append(
                                alias).append(
                                " because databse user '").append(
                                databaseName.toString()).append(".").append(
                                loginName).append(
                                        "' is already exist on server in the database '")
                                .append(databaseName.toString()).append("'");

                    }
                }
            }
            else
            {
                // Removal only reports a missing alias; it does not throw for it.
                boolean isAddSUCC = removeAliasFromUser(loginName,
                        databaseName.toString(), alias, connection);
                if (isAddSUCC == false)
                {
                    error.append("The  alias ").append(alias).append(
                            " For user ").append(loginName).append(" on ")
                            .append(databaseName).append(
                                    " database does not exist.");

                    if (log.isErrorEnabled())
                    {
                        log.error("Error at removeAliasFromUser:-"
                                  + error.toString());
                    }
                }

            }

        }
        else
        {

            error.append("Alias ").append(aliasName).append(
                    " is not in proper format.");

        }
        if (error.length() > 0)
        {
            if (log.isErrorEnabled())
            {
                log.error("Error at addRemoveAliasesToUser:-" + error);
            }
            setErrorStatus(key, error);
        }

    }

    /**
     * method to remove aliases from db
     */
    private boolean removeAliasFromUser(String loginName, String dbName,
                                        String alias, Connection connection) throws ConnectorException
    {
        // Uses the ALIAS query to check that the login is aliased to the given user in dbName; if
        // it is, drops the login's alias there with sp_dropalias. Returns whether the alias was
        // found.
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        boolean found = false;
        try
        {
            useDatabase(dbName, connection);
            query = getEntitySQL(EntityType.ALIAS);
            statement = getStatement(connection, query);
            if (!Util.isEmpty(loginName))
            {
                statement.setString(1, loginName);
            }
            if (!Util.isEmpty(alias))
            {
                statement.setString(2, alias);
            }
            result = executeStatement(statement, true);
            if (result.next())
            {
                found = true;
            }
            JdbcUtil.closeStatement(statement);
            statement = null;

            if (found == true)
            {
                // sp_dropalias takes the login name. It runs in dbName because useDatabase
                // switched the connection above.
                query = "sp_dropalias ?";
                statement = getStatement(connection, query);
                if (!Util.isEmpty(alias))
                {
                    statement.setString(1, loginName);
                }
                executeStatement(statement, false);
            }
            else
            {
                if (log.isErrorEnabled())
                    log.error("Alias is not present at server.");
            }

        }
        catch (Exception e)
        {
            if (log.isErrorEnabled())
                log.error("Error at removeAliasFromUser:-" + alias);
            throw new ConnectorException(e);
        }
        finally
        {
            /* close all statements and results */
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return found;
    }

	private void addAliasQuery(String loginName, String databaseName,
			String dbAliasName, Connection connection)
			throws ConnectorException {
		// Switches to the database, then runs sp_addalias with the login and the database user it
		// is to act as.
		CallableStatement cstmt = null;
		String sql = null;
		try {
			useDatabase(databaseName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_addalias ?," + " ?");
			sql = query.toString();
			if (log.isDebugEnabled())
				log.debug("createAlias query is " + sql);
			cstmt = connection.prepareCall(sql);
			int count = 1;
			cstmt.setString(count, loginName);
			if (null != dbAliasName) {
				count++;
				cstmt.setString(count, dbAliasName);
			}
			cstmt.executeUpdate();
		} catch (ConnectorException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeStatement(cstmt);
		}
	}
	
	private void addRemoveDBGroupAndCreateDBUser(
			Map<String, Object> loginUserMap,
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddDBGroupMap,
			Connection connection, String loginName, boolean oper,
			MultiMap multimap_attrReq, boolean isAdd) throws ConnectorException,
			GeneralException {
		// For each "database.group" to add: a database with more than one Add entitlement gets an
		// error on the request. On create, the login must not yet be a database user there; it is
		// then added in the group with sp_adduser, and otherwise an exception is thrown. On
		// modify, modifyLoginByAddRemoveDBUser creates the user or changes its group.
		Iterator iter = tempAddDBGroupMap.keySet().iterator();
		String dbGroupName = null;
		boolean exist = false;
		List dbGroupList = null;
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		StringBuffer dbName = new StringBuffer();
		String aliasName = null;
		StringBuffer exceptionBuffer = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj = tempAddDBGroupMap.get(key);
			log.debug(" I ");
			if (obj instanceof List && obj!=null) {
				dbGroupList = (List) obj;
				Iterator listIter = dbGroupList.iterator();
				while (listIter.hasNext()) {
					dbGroupName = (String) listIter.next();
					int delmiterIndex = dbGroupName.indexOf(".");
					String groupName = null;
					// List entries without a dot are skipped.
					if (delmiterIndex != -1) {
						if (key.getName().equals("database_groups")
								|| key.getName().equals("aliases")) {
							dbName = new StringBuffer();
							groupName = getManagedSystemName(dbGroupName,
									dbName, ObjectType.DATABASE_GROUP);
						}
						// Keys come from scanPlanForRedandancy, which uses the text before the
						// first dot, the same text getManagedSystemName put into dbName.
						List entitlementList = (List) multimap_attrReq.get(dbName.toString());
						if (Util.size(entitlementList) > 1) {
							setErrorStatement(key, dbName, groupName,
									entitlementList, null, errorBuffer, false);
						} else {
							if (isAdd) {
								exist = checkForExistence(EntityType.DBUSER,
										dbName.toString(), loginName,
										connection);
								if (!exist) {
									// The database user is given the login's name.
									createDBUser(loginName, loginName, dbName
											.toString(), groupName, connection,
											true);
								} else {
									String databaseName = dbName.toString();
									Message deleteErrorMsg = new Message(
											"sybase_error_message_for_create_login_user",
											new Object[] { databaseName,
													loginName, databaseName,
													groupName });
									exceptionBuffer.append(new Message(
											deleteErrorMsg
													.getLocalizedMessage()));
									// Throwing here ends the whole request, unlike the per-request
									// errors above.
									throw new ConnectorException(exceptionBuffer.toString());
								}
							} else {
								modifyLoginByAddRemoveDBUser(key, dbName,
										loginName, entitlementList, aliasName,
										groupName, errorBuffer, connection);
							}
						}
					}
				}
			} else if (obj instanceof String) {
				dbGroupName = (String) obj;
				String groupName = null;
				if (key.getName().equals("database_groups")
						|| key.getName().equals("aliases")) {
					dbName = new StringBuffer();
					groupName = getManagedSystemName(dbGroupName, dbName,
							ObjectType.DATABASE_GROUP);
				}
				List entitlementList = (List) multimap_attrReq.get(dbName.toString());
				if (Util.size(entitlementList) > 1) {
					setErrorStatement(key, dbName, groupName, entitlementList,
							null, errorBuffer, false);
				} else {
					if (isAdd) {
						exist = checkForExistence(EntityType.DBUSER, dbName
								.toString(), loginName, connection);
						if (exist) {
							String databaseName = dbName.toString();
							Message deleteErrorMsg = new Message(
									"sybase_error_message_for_create_login_user",
									new Object[] { databaseName, loginName,
											databaseName, groupName });
							exceptionBuffer.append(new Message(
									deleteErrorMsg.getLocalizedMessage()));
							throw new ConnectorException(exceptionBuffer
									.toString());
						}else{
							createDBUser(loginName, loginName, dbName
									.toString(), groupName, connection, true);
						}
					} else {
						modifyLoginByAddRemoveDBUser(key, dbName, loginName,
								entitlementList, aliasName, groupName,
								errorBuffer, connection);
					}
				}
			}
			errorBuffer = new StringBuffer();
		}
	}

	public void modifyLoginByAddRemoveDBUser(ProvisioningPlan.AttributeRequest key,
			StringBuffer dbName, String loginName, List entitlementList,
			String alias, String groupName, StringBuffer errorBuffer,
			Connection connection) throws ConnectorException, GeneralException {
		// On modify: with no database user and no alias, one is created in the group. An alias in
		// that database blocks this with an error on the request. An existing user is moved into
		// the group with sp_changegroup.
		String aliasName = null;
		boolean exist = false;
		exist = checkForExistence(EntityType.DBUSER, dbName.toString(),
				loginName, connection);
		if (!exist) {
			aliasName = checkForAlias(dbName.toString(), loginName, connection);
			if (Util.isNotNullOrEmpty(aliasName)) {
				setErrorStatement(key, dbName, groupName, entitlementList,
						aliasName, errorBuffer, true);
			} else {
				createDBUser(loginName, loginName, dbName.toString(), groupName,
						connection, true);
			}
		} else {
			modifyDBUser(groupName, loginName, dbName.toString(), connection,
					DB_GROUP_OP.ADD);
		}
	}

	public void setErrorStatement(ProvisioningPlan.AttributeRequest key, StringBuffer dbName,
			String groupName, List entitlementList, String alias,
			StringBuffer errorBuffer, boolean isAlias) {
		// The caller's buffer is replaced by a new one, so the message goes only to the request's
		// result and the caller's buffer stays as it was.
		errorBuffer = new StringBuffer();
		if (isAlias) {
			Message deleteErrorMsg = new Message(
					"sybase_error_message_for_alias_in_create_login_user",
					new Object[] { dbName.toString(), groupName, alias,
							dbName.toString() });
			errorBuffer.append(new Message(deleteErrorMsg
					.getLocalizedMessage()));
			setErrorStatus(key, errorBuffer);
		} else {
			Message deleteErrorMsg = new Message(
					"sybase_error_message_for_database_group_in_create_login_user_list",
					new Object[] { dbName.toString(), groupName,
							entitlementList });
			errorBuffer.append(new Message(deleteErrorMsg
					.getLocalizedMessage()));
			setErrorStatus(key, errorBuffer);
		}
	}

	/**
	 * Attaches a failed result to the attribute request. The object request itself carries on and
	 * keeps its own status.
	 */
	private void setErrorStatus(ProvisioningPlan.AttributeRequest key, StringBuffer error) {
		if (log.isErrorEnabled()) {
			log.error("Error at setErrorStatus:-" + error);
		}
		ProvisioningResult presult = new ProvisioningResult();
		presult.setStatus("failed");
		presult.addError(error.toString());
		key.setResult(presult);
	}

	public void createDBUser(String userName, String nativeIdentity,
			String dbName, String groupName, Connection connection,
			boolean isGroupAssigned) throws ConnectorException {
		// Switches to the database and runs sp_adduser with the login name, the name in the
		// database, and the group.
		CallableStatement cstmt = null;
		String sql = null;
		try {
			useDatabase(dbName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_adduser ?,"
					+ " ?, ? ");
			sql = query.toString();
			if (log.isDebugEnabled())
				log.debug("createDBUser query is  " + sql);
			cstmt = connection.prepareCall(sql);
			int count = 1;
			cstmt.setString(count, nativeIdentity);
			if (null != userName) {
				count++;
				cstmt.setString(count, userName);
			}
			if (null != groupName) {
				count++;
				cstmt.setString(count, groupName);
			}
			cstmt.execute();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (ConnectorException e) {
			throw e;
		} finally {
			JdbcUtil.closeStatement(cstmt);
		}
	}

	public void create(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException, GeneralException {
		// On the create path, isAdd true makes the setters require that the login or role does not
		// exist yet.
		boolean isAdd = true;

		Schema schema = null;
		if (isAccount) {
			schema = getSchema("account");
			setUserAttributes(objectReq, isAdd, schema);
		} else {
			schema = getSchema("group");
			setGroupAttributes(objectReq, isAdd, schema);
		}
	}

	private void setGroupAttributes(ProvisioningPlan.AbstractRequest objectReq, boolean isAdd,
			Schema schema) throws ConnectorException {
		// Collects a password and member role names from Add and Set requests. It then creates the
		// role or, on modify, replaces its member roles. Remove requests are not read.
		String nativeIdentity = objectReq.getNativeIdentity();
		List<ProvisioningPlan.AttributeRequest> provisioning_list = null;
		provisioning_list = objectReq.getAttributeRequests();
		ProvisioningPlan.AttributeRequest provElements = null;
		String objAttrName = null;
		Object objAttrValue = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		Connection connection = null;
		List<String> memberroles = new ArrayList<String>();
		if (null != provisioning_list) {
			// The loop ends through the break once the list is used up; the null test never stops
			// it.
			for (ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
					.listIterator(); null != itrProvList;) {
				if (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					ProvisioningPlan.Operation op = provElements.getOp();
					String opName = op.name();

					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equalsIgnoreCase("password"))
							attrMap.put("password", objAttrValue);

						if (objAttrName.equalsIgnoreCase("member_roles")) {
							if (null != objAttrValue)
								if (objAttrValue instanceof String)
									memberroles.add((String) objAttrValue);
								else if (objAttrValue instanceof List)
									memberroles.addAll((List) objAttrValue);
						}
					}
				} else
					break;
			}
		}
		try {
			connection = getConnection(schema, null);
			boolean exist = false;
			// Roles live in master, so the database argument is fixed.
			exist = checkForExistence(EntityType.ROLE, "master", nativeIdentity, connection);
			if (isAdd) {
				if (exist)
					throw new ConnectorException(
							"Role " + nativeIdentity + " already exist on the server"
							);
				createUserRole(attrMap, nativeIdentity, connection);
			} else {
				if (!exist) {
					throw new ConnectorException(
							"Role " + nativeIdentity + " does not exist on the server"
							);
				}
				if (log.isDebugEnabled()) {
					log.debug("memberroles os "  + memberroles);

				}
					// Member roles are replaced before permission requests are looked at, so a
					// plan with permission requests fails after that change has been made.
					modifyRole(attrMap, nativeIdentity, memberroles, connection);
					List<ProvisioningPlan.PermissionRequest> permRequestList = objectReq.getPermissionRequests();
					if (null != permRequestList) {
						if (log.isDebugEnabled()) {
							log.debug("Direct Permission is no longer supported");

						}
						throw new Exception("Direct Permission is no longer supported" );
					}
			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeConnection(connection);
		}
	}
	
	private void modifyRole(Map<String, Object> attr, String rolename, List<String> memeberroles,
			Connection connection) throws ConnectorException {
		// Every requested member role must exist; if one is missing, nothing changes. Otherwise
		// all current member roles are revoked in one statement and the requested ones granted in
		// another. Example: current [r1, r2] and requested [r3] for admin give "revoke role
		// [r1],[r2] from [admin]" then " grant role [r3] to [admin]". An empty request only
		// revokes.
		PreparedStatement statement = null;
		try {

			String errorlist = "";
			boolean found = false;
			String tempRole = null;
			for (int i = 0; i < memeberroles.size(); i++) {
				tempRole = memeberroles.get(i);
				found = checkForExistence(EntityType.ROLE, "master", tempRole, connection);
				if (!found) {
					errorlist += "Role " + tempRole + " not found ";
				}
			}

			if (errorlist.length() > 0) {
				throw new ConnectorException(errorlist);
			} else {
				// sp_displayroles lists the roles granted to this role.
				List<String> existingRoles = getMemeberRoles(rolename, connection);

				StringBuffer revokeStr = new StringBuffer();
				String sql = "";
				revokeStr.append("revoke role ");

				if (!existingRoles.isEmpty()) {
					for (int i = 0; i < existingRoles.size(); i++) {
						tempRole = existingRoles.get(i);
						revokeStr.append(quoteRoleName(tempRole));
						revokeStr.append(",");
					}
					sql = revokeStr.toString();
					// Drops the trailing comma.
					sql = sql.substring(0, sql.length() - 1);
					sql = sql + " from " + quoteRoleName(rolename);
					if (log.isDebugEnabled()) {
						log.debug("revoke query  os " + sql);
					}

					statement = getStatement(connection, sql);
					executeStatement(statement, false);
				JdbcUtil.closeStatement(statement);
				statement = null;
				}
				String grantrole = " grant role ";
				if (!memeberroles.isEmpty()) {
					for (int i = 0; i < memeberroles.size(); i++) {
						tempRole = memeberroles.get(i);
						grantrole += quoteRoleName(tempRole);
						grantrole += ",";
					}
					grantrole = grantrole.substring(0, grantrole.length() - 1);
					grantrole = grantrole + " to " + quoteRoleName(rolename);
					if (log.isDebugEnabled()) {
						log.debug("grant query  os " + grantrole);
					}
					statement = getStatement(connection, grantrole);
					executeStatement(statement, false);
				JdbcUtil.closeStatement(statement);
				statement = null;
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	private void createUserRole(Map<String, Object> attr,String rolename, Connection connection)
	throws ConnectorException {
		// Runs CREATE ROLE in master, with an optional password literal. A failure whose message
		// mentions a database that is offline, or whose load is incomplete, is ignored, and the
		// role is treated as created.
		useDatabase("master", connection);
		PreparedStatement statement = null;
		StringBuilder val = new StringBuilder();
		val.append("CREATE ROLE ");
		val.append(quoteRoleName(rolename));

		String passwd=(String) attr.get("password");
		if (null != passwd) {
			val.append(" WITH passwd '");
			// single quotes are doubled so the password stays one string literal
			val.append(passwd.replace("'", "''"));
			val.append("'");
			}
		try {
			if (log.isDebugEnabled()) {
				log.debug("createUserRole for role " + rolename);
			}
			statement = getStatement(connection, val.toString());
			executeStatement(statement, false);
		} catch (Exception e) {
			if(e.getMessage().toLowerCase().contains("is currently offline") || e.getMessage().toLowerCase().contains("load database incomplete")){
				return;
			}
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeStatement(statement);
		}
	};

	/**
	 * A role name written into a statement is a delimited identifier: enclosed in brackets,
	 * with any closing bracket doubled, so it stays one name whatever it holds.
	 */
	private static String quoteRoleName(String rolename) {
		// Example: a]b becomes [a]]b].
		return "[" + rolename.replace("]", "]]") + "]";
	}


	
	/**
	 * This method appends to databaseName the database name found within the
	 * native identity, if there is one, and sets the entity type.
	 * 
	 * @param  nativeIdentity The native identity of the entity to get.
	 * @param databaseName the buffer that receives the database name.
	 * @param objectType the type of the object
	 * @return the manage system name
	 * @throws ConnectorException 
	 */
	private String getManagedSystemName(String nativeIdentity,
			StringBuffer databaseName, ObjectType objectType)
			throws ConnectorException {

		// Only the first dot splits the name: "db.a.b" gives identity "a.b" and database "db".
		int delmiterIndex = nativeIdentity.indexOf(".");
		String identity = nativeIdentity;
		String dbName = null;

		// The result is passed back through this instance's _type field, which callers read right
		// after this call. Unless one of the branches below sets it, it stays UNKNOWN.
		_type = EntityType.UNKNOWN;

		if (delmiterIndex != -1) {
			identity = nativeIdentity.substring(delmiterIndex + 1).trim();
			dbName = nativeIdentity.substring(0, delmiterIndex).trim();

			if (!Util.isNullOrEmpty(dbName)) {
				_type = checkUserType(dbName, objectType);
				// The text before the dot is appended whatever _type becomes, so callers pass a
				// new buffer. For example, "j.smith" as an account, where j is not a listed
				// database, still leaves "j" in the buffer.
				databaseName.append(dbName);
			} else if (objectType.equals(ObjectType.ACCOUNT)) {
				_type = SybaseDirectConnector.EntityType.LOGINUSER;
			}
		} else {
			if (objectType.equals(ObjectType.ACCOUNT)) {
				_type = SybaseDirectConnector.EntityType.LOGINUSER;
			}
		}

		// A login's identity is the whole native identity, dot included, as in "j.smith". By
		// contrast, "salesdb.bob" with salesdb listed gives DBUSER and returns "bob".
		if (_type.equals(EntityType.LOGINUSER)) {
			identity = nativeIdentity;
		}
		return identity;
	}
	
	

	
	/**
	 * This method loops through all the provisioning requests and puts them in the
	 * different provisioning maps
	 * @param objectReq a provisioning plan
	 * @param isAdd a value indicating if this is a provision all or only modify operation.
	 * @param schema the schema object
	 * @throws ConnectorException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setUserAttributes(ProvisioningPlan.AbstractRequest objectReq,
			boolean isAdd, Schema schema) throws ConnectorException {
		// Sorts an account request's attribute requests into maps keyed by operation, then creates
		// or modifies the login. Only plain logins are accepted: a name whose prefix is a listed
		// database is a database user, and is refused.
		String identity = null;
		Connection connection = null;
		DB_GROUP_OP dbOp = DB_GROUP_OP.UNKNOWN;
		StringBuffer databaseName = new StringBuffer();
		MultiMap multimap_attrReq =new MultiValueMap();
		try {

			String nativeIdentity = objectReq.getNativeIdentity();
			if (log.isDebugEnabled()) {
				log.debug("setUserAttributes nativeIdentity received "
						+ nativeIdentity);
			}

			List directAddDbUserList = new ArrayList();
			List<String> addDbUserList = new ArrayList<String>();
			List directSetDbUserList = new ArrayList();
			List<String> setDbUserList = new ArrayList<String>();
			List directRemoveDbUserList = new ArrayList();
			List<String> removeDbUserList = new ArrayList<String>();

			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_roles = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleSetList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hMap_dbuser = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>>();

			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_dbGroupsAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_dbGroupsRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();

			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_aliasAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_aliasSetList= new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_aliasRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			connection = getConnection(schema, null);
			// _dblist must be filled before getManagedSystemName and isDbNameValid consult it.
			populateDBList(connection);
			identity = getManagedSystemName(nativeIdentity, databaseName,
					ObjectType.ACCOUNT);
			if (log.isDebugEnabled()) {
				log.debug("usertype is <" + _type + ">");
			}

			if (_type.equals(EntityType.UNKNOWN)) {
				throw new ConnectorException("User not received properly");
			}

			String objAttrName = null;
			Object objAttrValue = null;
			ProvisioningPlan.AttributeRequest provElements = null;
			ProvisioningPlan.AttributeRequest addDBUserReq = null;
			ProvisioningPlan.AttributeRequest setDBUserReq = null;
			ProvisioningPlan.AttributeRequest removeDBUserReq = null;
			Map<String, Object> attrMap = new HashMap<String, Object>();

			List<ProvisioningPlan.AttributeRequest> provisioning_list = objectReq
					.getAttributeRequests();
			if (provisioning_list != null) {

				// Counts, per database, the Add entitlements for groups and aliases, so the
				// handlers can refuse two on the same database.
				multimap_attrReq = scanPlanForRedandancy(provisioning_list,multimap_attrReq);
				ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
						.listIterator();
				while (itrProvList.hasNext()) {

					provElements = itrProvList.next();

					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					ProvisioningPlan.Operation op = provElements.getOp();
					String opName = op.name();

					// For single-valued attributes, Add and Set mean the same thing: the value is
					// stored to be set.
					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equalsIgnoreCase("password")) {
							attrMap.put("password", objAttrValue);
						}
						if (objAttrName.equalsIgnoreCase("groupname")) {
							attrMap.put("groupname", objAttrValue);
							dbOp = DB_GROUP_OP.ADD;
						}
						if (objAttrName.equalsIgnoreCase("default_database")) {
							attrMap.put("default_database", objAttrValue);
						}
						if (objAttrName.equalsIgnoreCase("default_language")) {
							attrMap.put("default_language", objAttrValue);
						}
						if (objAttrName.equalsIgnoreCase("full_name")) {
							attrMap.put("full_name", objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("roles")) {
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

					if (objAttrName.equalsIgnoreCase("db_user_name_detail")) {

						if (opName.equals("Add")) {
							// A string is added to the list, while a list value replaces the list
							// kept so far. With several requests of one operation, the last
							// request becomes the key that results go to.
							if (objAttrValue instanceof String)
								addDbUserList.add((String) objAttrValue);
							else if (objAttrValue instanceof List)
								directAddDbUserList = (List) objAttrValue;
							addDBUserReq = provElements;
							// Only Add turns the flag on.
							_isDbUserNameDetail_active = true;
						}
						if (opName.equals("Set")) {
							if (objAttrValue instanceof String)
								setDbUserList.add((String) objAttrValue);
							else if (objAttrValue instanceof List)
								directSetDbUserList = (List) objAttrValue;
							setDBUserReq = provElements;
						}
						if (opName.equals("Remove")) {
							if (objAttrValue instanceof String)
								removeDbUserList.add((String) objAttrValue);
							else if (objAttrValue instanceof List)
								directRemoveDbUserList = (List) objAttrValue;
							removeDBUserReq = provElements;
						}
					}
					if (objAttrName.equalsIgnoreCase("database_groups")) {

						if (opName.equals("Add")) {
							hMap_dbGroupsAddList.put(provElements, objAttrValue);
						}
						if (opName.equals("Remove")) {
							dbOp = DB_GROUP_OP.REMOVE;
							attrMap.put("groupname", objAttrValue);
							hMap_dbGroupsRemoveList.put(provElements,
									objAttrValue);

						}
					}
					if (objAttrName.equalsIgnoreCase("aliases")) {

						if (opName.equals("Add")) {
							hMap_aliasAddList.put(provElements, objAttrValue);
						}
						if (opName.equals("Set")) {
							hMap_aliasSetList.put(provElements, objAttrValue);
						}
						if (opName.equals("Remove")) {
							hMap_aliasRemoveList.put(provElements, objAttrValue);
						}
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No attribure request received for "
							+ nativeIdentity);
				}
			}

			boolean isEntityPresent = false;
			if (_type.equals(EntityType.LOGINUSER)) {

				if (!hMap_roleAddList.isEmpty()) {
					hMap_roles.put("Add", hMap_roleAddList);
				}
				if (!hMap_roleRemoveList.isEmpty()) {
					hMap_roles.put("Remove", hMap_roleRemoveList);
				}
				if (!hMap_roleSetList.isEmpty()) {
					hMap_roles.put("Set", hMap_roleSetList);
				}
				if (!hMap_aliasAddList.isEmpty()) {
					hMap_aliases.put("Add", hMap_aliasAddList);
				}
				if (!hMap_aliasRemoveList.isEmpty()) {
					hMap_aliases.put("Remove", hMap_aliasRemoveList);
				}
				if (!hMap_aliasSetList.isEmpty()) {
					hMap_aliases.put("Set", hMap_aliasSetList);
				}
				// Add and Remove are stored together when either has entries, so the handlers find
				// both keys present.
				if (!hMap_dbGroupsAddList.isEmpty()
						|| !hMap_dbGroupsRemoveList.isEmpty()) {
					hMap_dbGroups.put("Add", hMap_dbGroupsAddList);
					hMap_dbGroups.put("Remove", hMap_dbGroupsRemoveList);
				}
				// Merging UI/Rule inputed list values into one
				if (!directAddDbUserList.isEmpty()) {
					int addDBSize = directAddDbUserList.size();
					for (int i = 0; i < addDBSize; i++) {
						addDbUserList.add((String) directAddDbUserList.get(i));
					}
				}
				HashMap<ProvisioningPlan.AttributeRequest, List<String>> tempAdd = new HashMap<ProvisioningPlan.AttributeRequest, List<String>>();
				// An entry is stored even when there was no request; its key is then null and its
				// list empty.
				tempAdd.put(addDBUserReq, addDbUserList);
				hMap_dbuser.put("Add", tempAdd);

				if (!directRemoveDbUserList.isEmpty()) {
					int removeDBSize = directRemoveDbUserList.size();
					for (int i = 0; i < removeDBSize; i++) {
						removeDbUserList.add((String) directRemoveDbUserList
								.get(i));
					}
				}
				HashMap<ProvisioningPlan.AttributeRequest, List<String>> tempRemove = new HashMap<ProvisioningPlan.AttributeRequest, List<String>>();
				tempRemove.put(removeDBUserReq, removeDbUserList);
				hMap_dbuser.put("Remove", tempRemove);

				if (!directSetDbUserList.isEmpty()) {
					int setDBSize = directSetDbUserList.size();
					for (int i = 0; i < setDBSize; i++) {
						setDbUserList.add((String) directSetDbUserList.get(i));
					}
				}
				HashMap<ProvisioningPlan.AttributeRequest, List<String>> tempSet = new HashMap<ProvisioningPlan.AttributeRequest, List<String>>();
				tempSet.put(setDBUserReq, setDbUserList);
				hMap_dbuser.put("Set", tempSet);

				// Existence is checked in master by exact login name.
				isEntityPresent = checkForExistence(EntityType.LOGINUSER,
						"master", identity, connection);
			} else {
				throw new ConnectorException(
						"Database User provisioning is not supported ");
			}

			if (isAdd) {
				if (isEntityPresent) {
					throw new ConnectorException("Login user " + identity
							+ " already exist on Sybase server ");
				}
				createLoginUser(attrMap, identity, connection, hMap_roles,
						hMap_dbuser, hMap_dbGroups, hMap_aliases,multimap_attrReq,isAdd);

			} else {
				if (!isEntityPresent) {
					throw new ConnectorException("Login user " + identity
							+ " does not exist on Sybase server ");
				}
				modifyLoginUser(attrMap, identity, connection, hMap_roles,
						hMap_dbuser, hMap_dbGroups, hMap_aliases, schema,multimap_attrReq,isAdd);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeConnection(connection);
		}
	}
	
	/**
	 * This method scan the provisioning plan and identifies if users needs to be 
	 * in more than one db. 
	 * 
	 * @param attributeRequests an array of information about the provisioning plan. 
	 * @param userGroupNameMap a map to track the number of user database information 
	 * @return the populated userGroupNameMap
	 * @throws SchemaNotDefinedException 
	 * @throws ObjectNotFoundException 
	 * @throws ConnectionFailedException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public MultiMap scanPlanForRedandancy(List<ProvisioningPlan.AttributeRequest> attributeRequests, MultiMap userGroupNameMap) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException{

		// Only Add requests of database_groups and aliases count. Each value "database.name" is
		// stored under the text before its first dot, and MultiValueMap keeps every value for a
		// key. Example: "db1.editors" and "db1.dbo" give db1 → [db1.editors, db1.dbo]. A value
		// with no dot makes substring throw StringIndexOutOfBoundsException.
		if (log.isDebugEnabled()) {
			log.debug("scanPlanForRedandancy---------");
		}

		ProvisioningPlan.AttributeRequest provElements = new ProvisioningPlan.AttributeRequest();
		Object object = null;
		String dBUserNativeIdentity = null;
		List<String> dBUserNativeIdentityList = null;

		if(!Util.isEmpty(attributeRequests)) {
			ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = attributeRequests.listIterator();
			while (itrProvList.hasNext()) {
				provElements = itrProvList.next();

				String objAttrName = provElements.getName();
				ProvisioningPlan.Operation op = provElements.getOp();
				String opName = op.name();
				if(opName.equals("Add")) {

					if(objAttrName.equals("database_groups") || objAttrName.equals("aliases")){
						object = provElements.getValue();
						if(object instanceof String){
							dBUserNativeIdentity = (String) object;
							int delmiterIndex = dBUserNativeIdentity.indexOf(".");
							String dbName = dBUserNativeIdentity.substring(0,delmiterIndex).trim();

							userGroupNameMap.put(dbName, dBUserNativeIdentity);
						}else if(object instanceof List){
							dBUserNativeIdentityList = (List<String>) object;
							Iterator listIter = dBUserNativeIdentityList.iterator();
							while (listIter.hasNext()) {
								dBUserNativeIdentity = (String) listIter.next();
								int delmiterIndex = dBUserNativeIdentity.indexOf(".");
								String dbName = dBUserNativeIdentity.substring(0,delmiterIndex).trim();

								userGroupNameMap.put(dbName, dBUserNativeIdentity);
							}
						}
					}

				}
			}
		}
		return userGroupNameMap;
	}
	
	/**
	 * This method does a basic update to the database user/group/role.
	 * @param grpName the database group to add the user to 
	 * @param nativeIdentity the account native id
	 * @param dbName the database name
	 * @param connection the connection object 
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	public void modifyDBUser(String grpName, String nativeIdentity,
			String dbName, Connection connection, DB_GROUP_OP oper)
			throws ConnectorException, GeneralException {
		// Moves a database user into a group with sp_changegroup. A null group does nothing. For
		// ADD and SET the group must exist in the database; any other operation fails.
		CallableStatement cstmt = null;
		if (log.isDebugEnabled()) {
			log.debug("Entering modifyDBUser " + dbName);
		}
		if (grpName != null) {
			try {

				if ((oper == DB_GROUP_OP.ADD) || (oper == DB_GROUP_OP.SET)) {
					// This check also switches the connection to dbName, where sp_changegroup then
					// runs.
					boolean found = checkForExistence(EntityType.DBGROUP,
							dbName, grpName, connection);
					if (!found) {
						if (log.isDebugEnabled()) {
							log.debug("DB Group " + grpName
									+ " not found on database " + dbName);
						}
						throw new ConnectorException("DB Group " + grpName
								+ " not found on database " + dbName);
					}
				} else {
					throw new ConnectorException(
							"Remove database group operation not supported for database user");
				}

				StringBuffer changeGroupString = new StringBuffer();
				changeGroupString.append("sp_changegroup ?, ?");

				String sql = changeGroupString.toString();

				if (log.isDebugEnabled()) {
					log.debug("The SQL statement for modifyDBUser method is "
							+ sql);
				}

				cstmt = connection.prepareCall(sql);

				int count = 1;

				if (null != grpName) {
					cstmt.setString(count, grpName);
				}

				if (null != nativeIdentity) {
					count++;
					cstmt.setString(count, nativeIdentity);
				}
				cstmt.executeUpdate();
			} catch (ConnectorException e) {
				throw e;
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JdbcUtil.closeStatement(cstmt);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Nothing needs to be changed on database");
			}
		}
	}
	
	/**
	 * This method checks whether the given entity exists
	 * @param type the object type
	 * @param dbName the database
	 * @param loginName the account id
	 * @param connection the connection object
	 * @return true if found
	 * @throws ConnectorException
	 */
	 private boolean checkForExistence(EntityType type,String dbName, String loginName,
	 Connection connection) throws ConnectorException {
	 // Runs one lookup and reports whether it returned a row. Logins and roles are read from
	 // master whatever dbName is; database users and groups switch the connection to dbName first.
	 // Database users are rows with gid<>uid and groups are rows with uid=gid, both matched by
	 // name.
	 PreparedStatement statement = null;
	 ResultSet result = null;
	 String query = null;
	 boolean found = false;
	 StringBuffer str = new StringBuffer();
	 try {
		if (type == EntityType.LOGINUSER) {
		 query = getEntitySQL(EntityType.SINGLELOGINUSER);
		}else if (type == EntityType.DBUSER) {
		 useDatabase(dbName, connection);
			str.append("select user_name(uid) as username  from sysusers where gid<>uid and user_name(uid) =?");
			query = str.toString();
	 }else if (type == EntityType.ROLE) {
		 query = getEntitySQL(EntityType.SINGLEROLE);
	 }else if (type == EntityType.DBGROUP) {
		 useDatabase(dbName, connection);
		 str.append("select * from sysusers where uid=gid and name=?");
		 query = str.toString();
		}
	  if (log.isDebugEnabled()) {
			log.debug("checkForExistence for entity " + type + " query is  "
					+ query);
	  }
	  statement = getStatement(connection, query);
	 // A null name leaves the parameter unbound.
	 if (null != loginName) {
		statement.setString(1, loginName);
	 }
	 result = executeStatement(statement, true);
	 if (result.next()) {
		found = true;
	 }
	 return found;
	 }catch (Exception e) {
			throw new ConnectorException(e);
	 }	
	}
	 
	 private boolean isDbNameValid(String databaseName)
	{
		 // Tests exact, case-sensitive membership in _dblist; an empty list makes every name
		 // invalid.
		 boolean found = false;
	  if (_dblist != null && !_dblist.isEmpty()) {
	  found = _dblist.contains(databaseName);
	 }
	 return found;
	}
	 
	/**
	 * This method modifys the login user. update password. change default db,
	 * default language, full name
	 * 
	 * @param loginUserMap a map of the login attributes to change. 
	 * @param nativeIdentity a string of the account id
	 * @param connection the connecton object
	 * @param hroleMap a map of role changes to the account  
	 * @param hdbUsersList a map of database user changes to the account 
	 * @param hMap_dbGroups a map of the group changes to the account 
	 * @param hMap_aliases a map of alias changes to the account 
	 * @param schema the schema object.
	 * @param multimap_attrReq a map of the databases the account will belong to. 
	 * @param isAdd this is a provisioning plan all or only to modify
	 * @throws ConnectorException
	 */
	public void modifyLoginUser(Map<String, Object> loginUserMap,
			String nativeIdentity, Connection connection,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,List<String>>> hdbUsersList,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,Object>> hMap_aliases, Schema schema, MultiMap multimap_attrReq,boolean isAdd)
			throws ConnectorException {
		// Changes the default database, default language, full name and password, one call at a
		// time. Problems with the database, language or password are collected and thrown together
		// after the other changes have run. In that case the role, database user and alias changes
		// are skipped.
		String query = null;
		String errorlist = "";

		try {

			String dbName = (String) loginUserMap.get("default_database");
			StringBuffer str = new StringBuffer();
			boolean found = false;

			// The default database must be in _dblist.
			if (null != dbName) {
				found = isDbNameValid(dbName);
				if (found) {
					CallableStatement cstmt = null;
					str.append("sp_modifylogin ?, defdb, ?");

					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is " + query);
					}

					cstmt = connection.prepareCall(query);

					int count = 1;

					cstmt.setString(count, nativeIdentity);

					if (null != dbName) {
						count++;
						cstmt.setString(count, dbName);
					}
					cstmt.execute();
					cstmt.close();
				} else {
					errorlist = errorlist + "Default DB " + dbName
							+ " not found ";
				}
			}
			String defLanguage = (String) loginUserMap
					.get("default_language");
			// us_english is never sent, so a request for it makes no call.
			if (defLanguage != null
					&& ((defLanguage.equals("us_english")) == false)) {
				found = checkifLangExist(defLanguage, connection);
				if (found) {
					CallableStatement cstmt = null;
					str = null;
					str = new StringBuffer();
					str.append("sp_modifylogin ?, deflanguage, ?");

					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is " + query);
					}

					cstmt = connection.prepareCall(query);

					int count = 1;

					cstmt.setString(count, nativeIdentity);

					if (null != defLanguage) {
						count++;
						cstmt.setString(count, defLanguage);
					}

					cstmt.execute();
					cstmt.close();
				} else {
					errorlist = errorlist + "Default Language " + defLanguage
							+ " not found ";
				}
			}
			String fullname = (String) loginUserMap.get("full_name");
			if (null != fullname) {
				CallableStatement cstmt = null;
				str = null;
				str = new StringBuffer();
				str.append("sp_modifylogin ?, fullname, ?");

				query = str.toString();

				if (log.isDebugEnabled()) {
					log.debug("The SQL for modify is " + query);
				}

				cstmt = connection.prepareCall(query);

				int count = 1;

				cstmt.setString(count, nativeIdentity);

				if (null != fullname) {
					count++;
					cstmt.setString(count, fullname);

				}
				cstmt.execute();
				cstmt.close();

			}
			String chgPasswd = (String) loginUserMap.get("password");
			if (chgPasswd != null) {
				// sp_password is called with the connecting account's password from the schema
				// config, the new password and the login name.
				String adminPassword = getEncryptedSchemaConfig(schema,
						"password");
				// The server's minimum, or -1 when it cannot be read, which lets a password of any
				// length through.
				int pwdlen = minPasswdlength(nativeIdentity, connection);
				if (chgPasswd.length() < pwdlen) {
					errorlist = errorlist
							+ "Password length is less then the minimum "
							+ pwdlen + " ";
				} else {
					CallableStatement cstmt = null;
					str = null;
					str = new StringBuffer();
					str.append("sp_password ?,?,?");

					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is " + query);
					}

					cstmt = connection.prepareCall(query);

					int count = 1;
					cstmt.setString(count, adminPassword);
					if (null != chgPasswd) {
						count++;
						cstmt.setString(count, chgPasswd);
					}
					if (null != nativeIdentity) {
						count++;
						cstmt.setString(count, nativeIdentity);
					}
					cstmt.execute();
					cstmt.close();
				}
			}

			// Example: an unknown database x and a 3-character password with minimum 6 give
			// "Default DB x not found Password length is less then the minimum 6 ". By then the
			// full name change has already been applied.
			if (errorlist != null && errorlist.length() > 0) {
				if (log.isErrorEnabled()) {
					log.error("errorlist " + errorlist);
				}
				throw new ConnectorException(errorlist);
			}else{
				if( !_isDbUserNameDetail_active && hMap_dbGroups !=null){
					handleDbUserGroup(loginUserMap, nativeIdentity,hroleMap,
							hMap_dbGroups, hMap_aliases, connection,multimap_attrReq,isAdd);
				}else{
					handleRolesAndDBUserList(loginUserMap, nativeIdentity,hroleMap,
							hdbUsersList,hMap_dbGroups, hMap_aliases, connection,multimap_attrReq,isAdd);
				}
			}

			
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}


    public int minPasswdlength(String loginName, Connection connection) throws ConnectorException {

        // Reads the report of sp_displaylogin from the statement's SQL warnings and parses the
        // value after "Minimum password length:". For example, "Minimum password length: 6" gives
        // 6. Returns -1 when no such line is found.
        int length = -1;

        CallableStatement cstmt = null;
        try {

            StringBuffer str = new StringBuffer();
            str.append("sp_displaylogin ?");
            String sql = str.toString();
            if (log.isDebugEnabled())
                log.debug("The SQL  is " + sql);

            cstmt = connection.prepareCall(sql);
            cstmt.setString(1, loginName);
            cstmt.executeUpdate();
            SQLWarning sqw = cstmt.getWarnings();
            while (sqw != null) {

                sqw = sqw.getNextWarning();
                if (sqw != null) {
                    String message = sqw.getMessage();
                    String text = "Minimum password length:";
                    int index = message.indexOf(text);

                    if (index != -1) {
                        String minlength = message.substring(index + text.length(), message.length()).trim();
                        length = Integer.parseInt(minlength);
                        return length;
                    }
                }
            }

            return length;


        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception ");
            throw new ConnectorException(e);

        } finally {
            closeStatement(cstmt);
        }

    }

    //to check for language present on Sybase
    private boolean checkifLangExist(String lang, Connection connection) throws ConnectorException {

        // Switches to master and scans syslanguages for an exact name match.
        PreparedStatement statement = null;
        ResultSet results = null;
        String query = null;
        boolean found = false;
        try {

            useDatabase("master", connection);
            query = "select name from syslanguages";
            statement = getStatement(connection, query);
            results = executeStatement(statement, true);
            while (results.next()) {
                if (results.getString("name").equals(lang)) {
                    found = true;
                    break;
                }
            }

        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(results);
        }

        return found;

    }

    //to grant and revoke sybase roles
    private void addRemoveRolesToUser(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole, Connection connection, String loginName, boolean oper) throws ConnectorException {


        // Builds one GRANT ROLE ... TO ? or REVOKE ROLE ... FROM ? with a placeholder for each
        // valid role, then binds the roles in order and the login last. Invalid roles are recorded
        // as failed results on their requests, while the valid ones are still applied.
        Iterator iter = hMaprole.keySet().iterator();
        String roleName = null;
        boolean exist = false;
        ProvisioningResult presult = null;
        Iterator listIter = null;
        // the roles whose placeholders are in the query, in the same order; they are bound below
        List roleList = new ArrayList<String>();
        StringBuffer error = new StringBuffer();
        StringBuffer sucess = new StringBuffer();
        StringBuffer query = null;

        int count = 1;

        if (oper)
            query = new StringBuffer("GRANT ROLE ");
        else
            query = new StringBuffer("REVOKE ROLE ");

        ArrayList loginuserRoleList = null;
        boolean alreadyPresent = false;

        Object obj = null;
        ProvisioningPlan.AttributeRequest key = null;

        // errors and successes are collected per role, so one failing role does not fail the whole request
        ArrayList<String> errorlist = new ArrayList<String>();
        ArrayList<String> sucesslist = new ArrayList<String>();
        StringBuffer validQuery = new StringBuffer();
        boolean isValidQuery = false;

        while (iter.hasNext()) {

            key = (ProvisioningPlan.AttributeRequest)iter.next();
            obj = hMaprole.get(key);

            log.debug(" I ");

            if (obj instanceof List && obj != null) {
                log.debug(" II " + obj);
                listIter = ((List)obj).iterator();
                while (listIter.hasNext()) {

                    roleName = (String)listIter.next();
                    formAddRemoveRoleQuery(oper, roleName, errorlist, sucesslist, connection, validQuery, true, loginName);

                    if (log.isDebugEnabled())
                        log.debug("Validquery is 1 " + validQuery.toString());

                    // formAddRemoveRoleQuery marks a usable role by writing "true" into
                    // validQuery, which is reset after each role.
                    if (validQuery.toString().equals("true")) {

                        query.append("?,");
                        roleList.add(roleName);
                        isValidQuery = true;

                    }
                    validQuery = new StringBuffer();
                }

                if (!errorlist.isEmpty()) {

                    for (String element : errorlist)
                        error.append(element);

                    if (error.length() > 0) {

                        if (!sucesslist.isEmpty()) {
                            log.debug("sucess list  " + sucesslist);
                            for (String element : sucesslist)
                                sucess.append(element);
                        }


                        if (sucess.length() > 0)
                            error.append(sucess);

                        presult = new ProvisioningResult();
                        presult.setStatus("failed");
                        // Drops the trailing separator of the last entry.
                        presult.addError(error.substring(0, error.length() - 1));
                        key.setResult(presult);


                    }
                }

            } else if (obj instanceof String) {

                roleName = (String)obj;

                formAddRemoveRoleQuery(oper, roleName, errorlist, sucesslist, connection, validQuery, false, loginName);

                if (log.isDebugEnabled())
                    log.debug("Validquery is 2 " + validQuery.toString());

                if (validQuery.toString().equals("true")) {
                    query.append("?").append(",");
                    roleList.add(roleName);
                    isValidQuery = true;
                    log.debug("query is 1 " + query.toString());
                }
                validQuery = new StringBuffer();

                if (!errorlist.isEmpty()) {

                    for (String element : errorlist)
                        error.append(element);

                    if (error.length() > 0) {

                        presult = new ProvisioningResult();
                        presult.setStatus("failed");
                        presult.addError(error.toString());
                        key.setResult(presult);


                    }
                }

                errorlist = new ArrayList<String>();
            }

        } //END of while

        // Nothing runs when no role passed the checks.
        if (isValidQuery) {

            String sql = null;
            if (query.length() > 0)
                sql = query.substring(0, query.length() - 1);
            String subs = null;
            if (oper)
                subs = " TO ";
            else
                subs = " FROM ";

            sql = sql + subs + " ?";

            PreparedStatement statement = null;
            ResultSet result = null;


            try {

                if (log.isDebugEnabled())
                    log.debug("addRemoveRolesToUser " + sql);

                statement = getStatement(connection, sql);
                listIter = roleList.iterator();
                while (listIter.hasNext()) {

                    roleName = (String)listIter.next();
                    statement.setString(count, roleName);
                    count ++;
                }

                if (null != loginName) {
                    statement.setString(count, loginName);
                }

                executeStatement(statement, false);

            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception removeRolesToUser " + e.getMessage(), e);
                throw new ConnectorException(e);

            } finally {
                JdbcUtil.closeStatement(statement);

            }
        }


    }


    //operation :true --Add
    //false -- Remove
    private void formAddRemoveRoleQuery(boolean oper, String roleName, ArrayList<String> errorList, ArrayList<String> sucessList, Connection conn, StringBuffer validQuery,
                                        boolean isList, String loginName) throws ConnectorException {


        // Validates one role, which must exist in master. For a revoke it must also be granted to
        // the login (a case-sensitive match); a grant is not checked against current grants.
        // Errors, and for list values success notes, go to the given lists.
        StringBuffer error = new StringBuffer();
        StringBuffer sucess = new StringBuffer();
        ArrayList loginuserRoleList = null;
        boolean alreadyPresent = false;
        boolean exist = checkForExistence(EntityType.ROLE, "master", roleName, conn);
        if (!exist) {
            log.debug(" in not exist ");
            error.append("Cannot ");
            if (oper)
                error.append("add ");
            else
                error.append("remove ");
            error.append(" role ").append(roleName).append(", it does not exist ");

            if (isList)
                error.append(",");

        } else {

            if (!oper) { //for remove or revoke

                // getRoles opens a connection of its own for this lookup.
                loginuserRoleList = getRoles(loginName);

                if (null != loginuserRoleList && !loginuserRoleList.isEmpty()) {

                    alreadyPresent = loginuserRoleList.contains(roleName); // to check with case sensitive
                }

                if (alreadyPresent) { //found role to be revoked
                    validQuery.append("true");
                    if (isList)
                        sucess.append(" Removed role ").append(roleName).append("'");

                } else {

                    error.append(" Role ").append(roleName).append(" has not been granted to user ").append(loginName);
                    if (isList)
                        error.append(" ,");
                }


            } else {
                validQuery.append("true");
                if (isList)
                    sucess.append(" Sucessfully  Added role ").append(roleName).append(" ,");


            }

        }

        if (error.length() > 0) {
            log.debug("adding to erro list ");
            errorList.add(error.toString());
        }

        if (sucess.length() > 0) {

            log.debug("adding to sucess list ");
            sucessList.add(sucess.toString());

        }

    }

    //To change the user status
    //false --lock
    //true--unlock
    private void changeUserStatus(String loginName, boolean status, Connection connection) throws ConnectorException {



        // The login must exist. The lock action is written into the SQL as a literal; only the
        // login name is bound.
        boolean exist = checkForExistence(EntityType.LOGINUSER, "master", loginName, connection);
        StringBuffer error = new StringBuffer();
        if (exist) {

            CallableStatement cstmt = null;
            StringBuffer str = new StringBuffer();
            str.append(" sp_locklogin ?");

            String sql = str.toString();

            if (!status)
                sql = sql + " , 'lock'";
            else
                sql = sql + " , 'unlock'";

            try {

                if (log.isDebugEnabled())
                    log.debug("changeUserStatus query is  " + sql);
                cstmt = connection.prepareCall(sql);
                cstmt.setString(1, loginName);
                cstmt.executeUpdate();
            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeStatement(cstmt);
            }

        } else
            throw new ConnectorException(" LoginUser does not exist");


    }

    public void disable(ProvisioningPlan.AbstractRequest object, boolean isAccount)
        throws ConnectorException, ObjectNotFoundException {

        // Attribute changes in the request are applied first through modify, on their own
        // connection; then the login is locked.
        Schema schema = null;
        String nativeIdentity = object.getNativeIdentity();
        List<ProvisioningPlan.AttributeRequest> attrRequestslist = object.getAttributeRequests();

        if (isAccount) {

            Connection connection = null;
            try {
                if (!Util.isEmpty(attrRequestslist))
                    this.modify(object, isAccount);

                schema = getSchema("account");
                connection = this.getConnection(schema, null);
                this.changeUserStatus(nativeIdentity, false, connection);

            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeConnection(connection);
            }
        } else
            throw new ConnectorException("Disable operation is not supported for Non Account type");
    }

    public void enable(ProvisioningPlan.AbstractRequest object, boolean isAccount)
        throws ConnectorException, ObjectNotFoundException {

        // Same as disable, but unlocks; Unlock requests also arrive here.
        Schema schema = null;
        List<ProvisioningPlan.AttributeRequest> attrRequestslist = object.getAttributeRequests();
        String nativeIdentity = object.getNativeIdentity();
        if (isAccount) {
            Connection connection = null;
            try {
                if (!Util.isEmpty(attrRequestslist))
                    this.modify(object, isAccount);

                schema = getSchema("account");
                connection = this.getConnection(schema, null);
                changeUserStatus(nativeIdentity, true, connection);

            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeConnection(connection);
            }

        } else
            throw new ConnectorException("Enable operation is not supported for Non Account type");


    }

    public void delete(ProvisioningPlan.AbstractRequest object, boolean isAccount) throws ConnectorException,
    ObjectNotFoundException,
    SQLException {

        // An account goes through deleteLoginUser after _dblist is filled. A role is dropped by
        // name after an existence check in master.
        Connection connection = null;
        PreparedStatement statement = null;
        String nativeIdentity = object.getNativeIdentity();
        Schema schema = null;
        StringBuffer sql = new StringBuffer();
        if (isAccount) {

            try {

                schema = getSchema("account");
                connection = this.getConnection(schema, null);
                this.populateDBList(connection);
                this.deleteLoginUser(nativeIdentity, connection);

            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeConnection(connection);
            }


        } else {

            sql.append("drop role '");
            // The role name is written as a string literal, with single quotes doubled.
            sql.append(nativeIdentity == null ? null : nativeIdentity.replace("'", "''"));
            sql.append("'");
            try {

                connection = this.getConnection(schema, null);
                this.useDatabase("master", connection);
                boolean found = this.checkForExistence(EntityType.ROLE, "master", nativeIdentity, connection);
                if (!found)
                    throw new ObjectNotFoundException("Role " + nativeIdentity + " not found on sybase server ");
                statement = getStatement(connection, sql.toString());
                executeStatement(statement, false);

            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeStatement(statement);
                JdbcUtil.closeConnection(connection);
            }

        }

    }


    public EntityType checkUserType(String checkString, ObjectType objectType) throws ConnectorException {

        // With the name in _dblist: ACCOUNT gives DBUSER, DATABASE_GROUP gives DBGROUP, ALIAS
        // gives ALIASUSER and GROUP gives UNKNOWN. Without it, only ACCOUNT gives LOGINUSER and
        // the rest stay UNKNOWN.
        EntityType userType = EntityType.UNKNOWN;
        if (_dblist == null)
            return userType;
        else {


            boolean found = isDbNameValid(checkString);


            if (!found) {
                if (objectType.equals(ObjectType.ACCOUNT))
                    userType = EntityType.LOGINUSER;
            } else {

                if (objectType.equals(ObjectType.ACCOUNT))
                    userType = EntityType.DBUSER;
                else if (objectType.equals(ObjectType.DATABASE_GROUP))
                    userType = EntityType.DBGROUP;
                else if (objectType.equals(ObjectType.ALIAS))
                    userType = EntityType.ALIASUSER;

            }

        }
        return userType;


    }

    public void deleteDBUser(String identity, String database, Connection connection, boolean checkforDB) throws ConnectorException, ObjectNotFoundException {

        // Switches to the database, optionally checks that a non-group user of that name exists,
        // then drops the user with sp_dropuser.
        PreparedStatement statement = null;
        CallableStatement cstmt = null;
        ResultSet result = null;
        boolean found_user = true;


        String dbsql = "use " + database;
        try {

            useDatabase(database, connection);

            if (checkforDB) {
                found_user = false;
                // The name is matched with like, so % or _ in it act as wildcards.
                String checkSql =
                    "select suser_name (u.suid), g.name " + "from sysusers u, sysusers g where u.gid <> u.uid and u.gid = g.uid   and " +
                    " u.name like ?";

                if (log.isDebugEnabled())
                    log.debug("deletDBUser " + checkSql);
                statement = this.getStatement(connection, checkSql);
                statement.setString(1, identity);
                result = this.executeStatement(statement, true);
                while (result.next()) {
                    found_user = true;
                }


            }

            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);

            if (!found_user) {
                // The catch below catches this and rethrows it inside a ConnectorException.
                throw new ObjectNotFoundException("User " + identity + " not found in  database " + database);
            }

            StringBuffer str = new StringBuffer();
            str.append("sp_dropuser ?");

            String sql = str.toString();
            if (log.isDebugEnabled())
                log.debug("deletDBUser " + sql);
            cstmt = connection.prepareCall(sql);
            cstmt.setString(1, identity);
            cstmt.executeUpdate();


        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("deletDBUser Exception  " + e.getMessage());
            throw new ConnectorException(e);

        }
    }

    public void deleteAliasUser(String identity, Connection connection) throws ConnectorException, ObjectNotFoundException {


        // Runs in whatever database the connection is in; deleteLoginUser calls it right after
        // checkForAlias has switched to the database.
        CallableStatement cstmt = null;
        try {

            StringBuffer str = new StringBuffer();
            str.append("sp_dropalias ?");

            String sql = str.toString();
            if (log.isDebugEnabled())
                log.debug("**************** deleteAliasUser " + sql);
            cstmt = connection.prepareCall(sql);
            cstmt.setString(1, identity);
            cstmt.executeUpdate();

        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("deleteAliasUser Exception  " + e.getMessage());
            throw new ConnectorException(e);

        } finally {

            JdbcUtil.closeStatement(cstmt);
        }
    }

    public void deleteDirectUser(String identity, Connection connection) throws ConnectorException, ObjectNotFoundException {

        // Also runs in the current database, which checkForAlias switched to just before.
        CallableStatement cstmt = null;

        try {

            StringBuffer str = new StringBuffer();
            str.append("sp_dropuser ?");

            String sql = str.toString();
            if (log.isDebugEnabled())
                log.debug("************* deleteDirectUser " + sql);
            cstmt = connection.prepareCall(sql);
            cstmt.setString(1, identity);
            cstmt.executeUpdate();

        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception  " + e.getMessage());
            throw new ConnectorException(e);

        } finally {
            JdbcUtil.closeStatement(cstmt);
        }
    }

    public void deleteUser(String identity, Connection connection) throws ConnectorException, ObjectNotFoundException {

        CallableStatement cstmt = null;


        // The login is dropped while master is current. "with override" is added when
        // populateDBList has seen a database that is loading or offline.
        try {

            StringBuffer str = new StringBuffer();
            str.append("drop login ?");
            if (_isOfflineDBPresent)
                str.append(" with override");
            String sql = str.toString();
            if (log.isDebugEnabled())
                log.debug(" deleteUser " + sql);
            cstmt = connection.prepareCall(sql);
            cstmt.setString(1, identity);
            cstmt.executeUpdate();

        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("deleteUser Exception  " + e.getMessage());
            throw new ConnectorException(e);

        }
    }


    public void useDatabase(String dbName, Connection connection) throws ConnectorException {


        // The name is joined into the statement, so it must be master or a listed database.
        if (!"master".equals(dbName) && !isDbNameValid(dbName))
            throw new ConnectorException("Database name " + dbName + " invalid");
        // use cannot take a bound parameter, so the name is concatenated. Example: "salesdb" runs
        // "use salesdb".
        String dbsql = "use " + dbName;
        if (log.isDebugEnabled())
            log.debug("useDatabase " + dbsql);
        PreparedStatement statement = null;
        try {

            // The switch lasts for this connection: every later statement on it runs in this
            // database until the next switch.
            statement = this.getStatement(connection, dbsql);
            this.executeStatement(statement, false);
            JdbcUtil.closeStatement(statement);
        } catch (Exception e) {

            if (log.isErrorEnabled())
                log.error(e.getMessage().toString() + " _excludedDB " + _excludedDB + "   _includeDB" + _includeDB);
            // a database the user cannot access is moved to the excluded list while checkDatabaseAccess runs
            if (e.getMessage().toString().contains("is not a valid user in database") &&
                _checkingDBAccess) {
                // While checkDatabaseAccess visits the databases, one this login cannot enter is
                // moved from the include list to the exclude list and the exception is swallowed.
                // At any other time the failure is thrown, so nothing runs in whatever database
                // was current before.
                _excludedDB.add(dbName);
                _includeDB.remove(dbName);
            } else {
                throw new ConnectorException(e);
            }

        }

    }

    public String checkForAlias(String dbName, String identity, Connection con) throws ConnectorException {

        // Switches to the database and returns the name of the user the login is aliased to there.
        // With several rows the last one wins; with none the result is null.
        String alias = null;

        this.useDatabase(dbName, con);

        StringBuffer str = new StringBuffer();
        str.append("select u.name from sysalternates a, sysusers u where a.altsuid = u.suid and suser_name (a.suid)=?");

        String sql = str.toString();
        if (log.isDebugEnabled())
            log.debug("checkForAlias " + sql);
        PreparedStatement statement = null;
        ResultSet result = null;
        try {

            statement = this.getStatement(con, sql);
            statement.setString(1, identity);
            result = this.executeStatement(statement, true);
            while (result.next()) {
                alias = result.getString("name");
            }


        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }

        return alias;
    }

    private String checkForDirectUser(String identity, Connection con) throws ConnectorException {


        // Uses the current database, which the caller has just switched to. Returns the last
        // database user name mapped to the login by suid, or null.
        StringBuffer str = new StringBuffer();
        str.append("select u.name as username, g.name from sysusers u, sysusers g " +
                   "where u.gid <> u.uid and u.gid = g.uid  and  suser_name (u.suid) =?");


        String sql = str.toString();
        PreparedStatement statement = null;
        ResultSet result = null;
        String directName = null;
        if (log.isDebugEnabled())
            log.debug("checkForDirectUser " + sql);
        try {

            statement = this.getStatement(con, sql);
            statement.setString(1, identity);
            result = executeStatement(statement, true);
            while (result.next()) {
                directName = result.getString("username");
            }

        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {

            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);

        }

        return directName;
    }

    public void deleteLoginUser(String identity, Connection connection) throws ConnectorException, ObjectNotFoundException {

        // Walks every database in _dblist. Without DeleteLoginBYdefault set to true, the first
        // alias or database user found stops the loop and fails the delete with nothing dropped.
        // With it, each one is dropped, and then the login is dropped from master. With an empty
        // database list no statement runs, the login drop included.
        boolean found = false;
        //This variable will hold name of user which connected to dbname with different user name
        String aliasName = null;
        boolean deleteUser = false;
        String directName = null;
        String value = this.getStringAttribute("DeleteLoginBYdefault");
        if (!Util.isEmpty(value))
            if (value.equalsIgnoreCase("true"))
                deleteUser = true;

        if (!Util.isEmpty(_dblist)) {

            for (String dbName : _dblist) {
                try {

                    // An alias is checked first; a database user is looked for only where there is
                    // no alias.
                    aliasName = this.checkForAlias(dbName, identity, connection);
                    if (!Util.isEmpty(aliasName)) {

                        if (log.isDebugEnabled())
                            log.debug("Alias found for  " + identity + " is " + aliasName);
                        if (!deleteUser) {
                            found = true;
                            break;
                        } else
                            deleteAliasUser(identity, connection);
                    } else {

                        //Direct user
                        directName = this.checkForDirectUser(identity, connection);
                        if (!Util.isEmpty(directName)) {


                            if (!deleteUser) {
                                found = true;
                                break;
                            }

                            this.deleteDirectUser(directName, connection);
                        }

                    }
                } catch (Exception e) {
                    throw new ConnectorException(e);
                }
                aliasName = null;
                directName = null;
            }

            if (found && !deleteUser) {

                Message deleteErrorMsg = new Message("sybase_delete_login_user_exception_message", new Object[]{identity});
                throw new ConnectorException(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
            }
            try {

                this.useDatabase("master", connection);
                this.deleteUser(identity, connection);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

        }

    }


    public void modify(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException, GeneralException {
                
        Schema schema = null;


        if (isAccount) {

            schema = getSchema("account");
            
        } else {

            schema = getSchema("group");           
        }
        

        // On the modify path, isAdd false makes the setters require an existing login or role.
        boolean isAdd = false;

                if (isAccount)
                    setUserAttributes(objectReq, isAdd, schema);
                else
                    setGroupAttributes(objectReq, isAdd, schema);

    }

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Config attributes offered for a new application, with defaults for the user, the URL
		// template, the driver class and a chunk size of 1000.
		List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();
		AttributeDefinition user_name = new AttributeDefinition("user",
				"string", "Connection User", true,
				"sa");
		response.add(user_name);
		AttributeDefinition pwd = new AttributeDefinition("password",
				"secret", "Password", true);
		response.add(pwd);
		AttributeDefinition url = new AttributeDefinition("url",
				"string",
				"url to the database.", true,
				"jdbc:sybase:Tds:<HostName>:<SybasePort>");
		response.add(url);
		AttributeDefinition driverClass = new AttributeDefinition(
				"driverClass", "string",
				"JDBC DriverClass", true,
				"com.sybase.jdbc2.jdbc.SybDataSource");
		response.add(driverClass);
		AttributeDefinition totalParForPagination = new AttributeDefinition(
				"chunkToFetch", "int",
				"attribute which is used for getting n number of data in one chunk while iteration",
				false, 1000);
		response.add(totalParForPagination);
		AttributeDefinition DeleteLoginBYdefault= new AttributeDefinition(
				"DeleteLoginBYdefault", "string",
				"attribute which is used for getting n number of data in one chunk while iteration",
				false);
		response.add(DeleteLoginBYdefault);
		return response;
	}

	/**
	 * Set the includedDatabases and excludedDatabases class attributes from
	 * the values of the equivalent config entries.  The attributes could
	 * either be a single database name or CSV of multiple record(s)
	 */	
	private void initializeIncludedExcludeLists(){
		includedDatabases=getDatabaseList("includeDatabases");
		excludedDatabases=getDatabaseList("excludeDatabases");
	}
	/**
	 * Get each database csv and return a list of database names
	 * 
	 * @param attributeName
	 * @return list of databases names or Empty List if none found
	 */
	private List<String> getDatabaseList(String attributeName) {
		// A blank or missing value gives an empty list; otherwise Util.csvToList splits the value.
		String includedDatabasesCsv = (String)getAttribute(attributeName);
		if(isStringEmpty(includedDatabasesCsv)){
			return Collections.emptyList();
		}
		return Util.csvToList(includedDatabasesCsv);
	}


	private boolean isStringEmpty(String string) {
		return string==null || string.trim().length()==0;
	}

	/**
	 * Build the ResourceObject.  Object type can be either Account or Group
	 * 
	 * @param schema
	 * @param results
	 * @param conn
	 * @return ResourceObject
	 */
	private ResourceObject buildObjectInternal(Schema schema,ResultSet results,Connection conn,StringBuffer databaseName) throws ConnectorException, GeneralException {
		// The identity comes from the schema's identity attribute and the name from its display
		// attribute, both read through getAttribute, which treats native_identity specially.
		String id = getId(schema, results);
		String displayAttr = schema.getDisplayAttribute();
		String name = getAttribute(displayAttr, results);
		String type = schema.getObjectType();
		ResourceObject object = new ResourceObject(id, name, type);
		buildObject(schema, results, conn,databaseName, object);
		return object;
	}

	

	/**
	 * Build the resource object and populate it with attributes
	 * @param schema
	 * @param results
	 * @param conn
	 * @param databaseName
	 * @param object
	 * @return rObject
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	private ResourceObject buildObject(Schema schema, ResultSet results, Connection conn,StringBuffer databaseName,  ResourceObject object) throws ConnectorException, GeneralException {
			
		// Builds attributes from the row and merges in the optional build rule's map. Then, for
		// schemas that define native_identity, it adds the identity and the extra data for the
		// object kind. For accounts this runs further queries per row across the database list.
		Map<String,Object> ruleState = new HashMap<String,Object>();
		Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, results,iiqCustomAttributeList);
		// buildMapRule is used, falling back to jdbcbuildMapRule; the rule's values override the
		// builder's.
		String buildRule = getStringAttribute("buildMapRule");
		if(Util.isNullOrEmpty(buildRule)){
			buildRule = getStringAttribute("jdbcbuildMapRule");
		}

		if(Util.isNotNullOrEmpty(buildRule)){
			Map<String, Object> map = buildMap(results, schema, ruleState,conn);
			attrs.putAll(map);
		}
		
		if (null != object) {
			object.setAttributes(attrs);
		}
	
		try {
			
	    	 if(schema.getAttributeType("native_identity")!=null){
	    		 
		    	 if (_currObjType.equals(ObjectType.ACCOUNT)) {
					// getLoginUserStatus reads the status attribute set above, so setAttributes
					// must come first.
					String loginName = results.getString("name");
					ArrayList<String> dbUsersList = new ArrayList<String>();
					ArrayList<String> dbGroupList = new ArrayList<String>();
					ArrayList<String> aliasList = new ArrayList<String>();
					object.put("native_identity",results.getString("name"));				
					String lockReason = results.getString("lockreason");
					getLoginUserStatus(object, lockReason);	
					if(schema.getAttributeDefinition("roles")!=null )
						getRoles(loginName, object, conn);
					// Fills the three lists for this login; they are attached below only when the
					// schema flags are on.
					getDBUsersForLoginUser(loginName, conn, schema, dbUsersList, dbGroupList, aliasList);
					if (_isDatabaseGroups) {
						object.put("database_groups",dbGroupList);
						if(log.isDebugEnabled())
							log.debug("Database Group "+dbGroupList + " is assoicated with user "+loginName);
					}
					if (_isDatabaseUserName) {
						object.put("db_user_name_detail",dbUsersList);
						if(log.isDebugEnabled())
							log.debug("Database users "+dbUsersList + " is assoicated with user "+loginName);
					}
					if(_isAlias)
						object.put("aliases",aliasList);
		    	} else if (_currObjType.equals(ObjectType.GROUP)) {
		    		 String loginRole = results.getString("name");
		    		 object.put("name",loginRole);
					 object.put("native_identity",loginRole);
					 // member_roles is set only when the role has any.
					 if(schema.getAttributeDefinition("member_roles")!=null) {
						 List<String> memberRolesList=getMemeberRoles(loginRole, conn);
						 if(null!= memberRolesList && !memberRolesList.isEmpty())
							 object.setAttribute("member_roles",memberRolesList);
					 }
					 if (_includeSchema) {
						 
						if (log.isDebugEnabled()) {
							log.debug("Direct Permission is no longer supported");
						}
						
					 }
				} else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {	
					String databaseGroup = results.getString("Group_name");
					String groupName = null;
					// getObject passes the database name; during iteration it comes from
					// _grpDBName.
					if(null == databaseName)
						 groupName = getManagedEntityName(_grpDBName, databaseGroup);
					else
						groupName = getManagedEntityName(databaseName.toString(), databaseGroup);
					if(Util.isNotNullOrEmpty(groupName)){
							object.put("native_identity",groupName);
							
						 }
					
				}
	    	 } else{
	    		 if(log.isDebugEnabled())
			    	  log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
			    }
	    	 return object;
		} catch (SQLException sqlExp) {

			throw new ConnectorException("Unable to get Login", sqlExp);

		} catch(Exception exp){
			throw new ConnectorException("Generic Exception ", exp);

		}
	}

	/**
	 * To get the list of Aliases for login user
	 * @param loginName
	 * @param conn
	 * @param aliasQuery
	 * @param dbName
	 * @param aliasList
	 * @param aliasCount
	 * @throws ConnectorException 
	 */
	private void getAliases(String loginName, Connection conn, String aliasQuery, String dbName, ArrayList<String> aliasList,int aliasCount) throws ConnectorException { 
		// Runs the alias query with loginName bound to each of its aliasCount placeholders, one
		// per union part, and adds a "database.user" entry for each row.
		PreparedStatement statement = null;
		ResultSet result = null;
		String dbo = "dbo";
		String aliasTo = "AliasTo";
		String sa = "sa";
		String query = aliasQuery;
		try {
			statement = getStatement(conn, query);
			for(int i = 1;i<=aliasCount;i++){
				statement.setString(i, loginName);
			}
			result = executeStatement(statement, true);
			while (result.next()) {					
				// Outside minimum-permission mode, the row's dbname column names the database,
				// falling back to the argument when the column is null. In that mode the column is
				// never read, so queries without it also work.
				if (!getBooleanAttribute("isMinimumPermissionUser"))
					dbName = (result.getString("dbname") == null) ? dbName : result.getString("dbname");
				
				// Without custom aliases the query returns only aliases to sa, and each one
				// becomes "database.dbo".
				if(Util.isEmpty(_aliasesCustomList))
				{
					String alias = getManagedEntityName(dbName, dbo);
					if (Util.isNotNullOrEmpty(alias))
						aliasList.add(alias);
				}
				else
				{
					if(!Util.isEmpty(_aliasesCustomList))
					{
						// A single "*" keeps every alias: sa becomes dbo, and the others keep
						// their own name.
						if(_aliasesCustomList.size() == 1 && "*".equals(_aliasesCustomList.get(0)))
						{
							String alias;
							if (result.getString(aliasTo).equals(sa)) {
								alias = getManagedEntityName(dbName, dbo);
							} else {
								alias = getManagedEntityName(dbName, result.getString(aliasTo));
							}
							if (Util.isNotNullOrEmpty(alias))
								aliasList.add(alias);
						}
						else
						{
							String aliasName=result.getString(aliasTo);
							// The test looks for a substring of the list's text, so [editor, dbo]
							// also matches "edit".
							if(_aliasesCustomList.toString().contains(aliasName))
							{
								String alias = getManagedEntityName(dbName, aliasName);
								if (Util.isNotNullOrEmpty(alias))
									aliasList.add(alias);							
							}
							else if(aliasName.equals(sa))
							{
								// An alias to sa is kept, as dbo, only when the list text contains
								// dbo.
								if(_aliasesCustomList.toString().contains(dbo))
								{
									String alias = getManagedEntityName(dbName, dbo);
									if (Util.isNotNullOrEmpty(alias))
										aliasList.add(alias);
								}									
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ConnectorException("Unable to get Aliases"+e);
		} finally{
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
	}

	/**
	 * Get the Status of login from the ResultSet
	 * @param ro
	 * @param lockReason
	 * @throws Exception
	 */
	private void getLoginUserStatus(ResourceObject ro, String lockReason) throws Exception {
		// Turns the numeric status into text. The binary form is reversed so that index i is bit
		// i, and each set bit with a map entry adds its text. Example: 4 is "100", reversed "001",
		// so bit 2 gives "Password has expired"; with no lock reason the result is "Password has
		// expired,Account has not been locked.". Status 0 gives "Account is unlocked" and ignores
		// the lock reason.
		String loginUserStatus = (String) ro.getAttribute("status");
		if(log.isDebugEnabled())
			log.debug("Status found is "+loginUserStatus);
		if (!Util.isNullOrEmpty(loginUserStatus)) {
			int stat = Integer.parseInt(loginUserStatus);
			if (stat != 0) {
				String numInBin = Integer.toBinaryString(Integer.parseInt(loginUserStatus));
				StringBuffer buff = new StringBuffer();
				buff.append(numInBin);
				buff.reverse();
				String finalString = "";
				String val = null;
				for (int i = 0; i < buff.length(); i++) {
					if (buff.charAt(i) == '1') {
						val = mapSybaseStatusType.get(i);
						if (val != null)
							finalString = finalString + val + ",";
					}
				}
				if (!Util.isEmpty(finalString))
					finalString = finalString.substring(0, finalString.length() - 1);
				if (Util.isNullOrEmpty(lockReason)) {
					finalString = finalString + ",Account has not been locked.";
				} else {
					// A lock reason adds its text. Reason 2 marks the account as locked; any other
					// reason marks it disabled.
					int lock = Integer.parseInt(lockReason);
					val = mapSybaseLockType.get(lock);
					if(Util.isNotNullOrEmpty(val))
					{
						if (Util.isEmpty(finalString)) {
							finalString = val;
						} else {
							finalString = finalString + "," + val;
						}
					}
					if (lock == 2) {
						ro.setAttribute("IIQLocked",true);
					} else {
						ro.setAttribute("IIQDisabled",true);	
					}
				}
				ro.setAttribute("status", finalString);
			} else if (stat == 0) {
				ro.setAttribute("status", "Account is unlocked");
			}
		}
	}
	
	/**
	 * Get all the roles for Login
	 * @param loginName
	 * @param ro
	 * @param connection
	 * @throws ConnectorException
	 */
	private void getRoles(String loginName, ResourceObject ro, Connection connection) throws ConnectorException {
		// Uses the caller's connection; the roles attribute is set only when the login has any
		// roles.
		PreparedStatement statement = null;
		ResultSet result = null;
		List<String> roleNameList=new ArrayList<String> ();
		try {
			statement = getStatement(connection, "select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,  master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  " + 
					"l.name =?");
			statement.setString(1, loginName);
			result = executeStatement(statement, true);
			while (result.next()) {
				roleNameList.add(result.getString("rolename"));
			}
			if(!roleNameList.isEmpty()) 
			{
				ro.setAttribute("roles",roleNameList);
				if (log.isDebugEnabled()) {
					log.debug("Roles found  "+ roleNameList + " for user " + loginName);
				}
			}
			else
			{
				if (log.isDebugEnabled()) {
					log.debug("No roles found for  "+ loginName);
				}
			}
		} catch (Exception e) {
			throw new ConnectorException("Unable to get getRoles", e);
		} finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
	}

	/**
	 * Get all the roles for Login
	 * @param loginName
	 * @return ArrayList
	 * @throws ConnectorException
	 */
	private ArrayList getRoles(String loginName) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet result = null;
		Connection con = null;
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,");
		sqlBuilder.append(" master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  " );
		sqlBuilder.append("l.name =?");
		String sql = sqlBuilder.toString();
		if(log.isDebugEnabled())
			log.debug("getRoles query " + sql);
		ArrayList<String> roleNameList=new ArrayList<String> ();
		try {
			// Opens a connection of its own with the account schema and closes it after reading.
			con = getConnection(getSchema("account"),null);
			statement = getStatement(con, sql);
			statement.setString(1, loginName);
			result = executeStatement(statement, true);
			while (result.next()) {
				roleNameList.add(result.getString("rolename"));
			}
			
		} catch (Exception e) {
			throw new ConnectorException("Unable to get getRoles", e);
		}
		JdbcUtil.closeStatement(statement);
		JdbcUtil.closeResult(result);
		JdbcUtil.closeConnection(con);
		return roleNameList;
	}
	
	/**
	 * Get Identitity 
	 * 
	 * @param schema
	 * @param result
	 * @return String
	 * @throws ConnectorException
	 */
	private String getId(Schema schema, ResultSet result)
			throws ConnectorException {
		// A missing identity value fails the build.
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);
		if (id == null) {
			throw new ConnectorException("Identity attribute [" + idAttrName
					+ "] was not found.");
		}
		return id;
	}

	
	/**
	 * Get the attribute from result set
	 * @param attributeName
	 * @param results
	 * @return String
	 * @throws ConnectorException
	 */
	private String getAttribute(String attributeName, ResultSet results)
			throws ConnectorException {
		// native_identity has no column of its own. For database groups it is
		// "database.Group_name", built from _grpDBName; otherwise it is the name column. Other
		// attributes are read by column label.
		String response = null;
		if (attributeName != null) {
			if(attributeName.equals("native_identity")){
				try {
					if(_currObjType.equals(ObjectType.DATABASE_GROUP)){
					
					 String groupName = getManagedEntityName(_grpDBName, results.getString("Group_name"));
					 if(Util.isNotNullOrEmpty(groupName))
						 response = groupName;
					}
					else{
						response = results.getString("name");
					}
				} catch ( SQLException ex) {
					throw new ConnectorException("Unable to get native_identity"
									+ attributeName, ex);
				}
			}
			else{
				try {
					response = results.getString(attributeName);
				} catch ( SQLException ex) {
					throw new ConnectorException(
							"Unable to get display attrbute [ " + attributeName
									+ " ] from result set", ex);
				}
			}

		}
		return response;
	}
	
	/**
	 * Determine SQL Query to be used for  Login user retriving based on the schema
	 * @return String
	 * @throws ConnectorException
	 */
	private String getSQLLoginData()
			throws ConnectorException {
		// Chooses the query for the first or next chunk by object kind: logins, server roles, or
		// database names for database groups.
		String response = null;

		if (_currObjType.equals(ObjectType.ACCOUNT)) {
			response = this.getEntitySQL(EntityType.LOGINUSER);
		} else if (_currObjType.equals(ObjectType.GROUP)) {
				response = this.getEntitySQL(EntityType.ROLE);
		} else {
				response = this.getEntitySQL(EntityType.DBGROUP);
		}

		return response;
	
	}
	
	/**
	 * Get Single Database named DB User  
	 * 
	 * @param userName
	 * @param dbName
	 * @param connection
	 * @return String
	 * @throws Exception
	 */
	public String getSingleDatabaseDBUsersForLoginUser(String userName, String dbName, Connection connection) throws Exception {
		// Switches to the database and returns the login's database user name there, the last row
		// winning, or null when the login has none.
		PreparedStatement statement = null;
		ResultSet result = null;
		String dbUser = null;
		String query = null;
		String groupName = null;
		try {
			query = getDBUserQuery();
			useDatabase(dbName, connection);
			if (log.isDebugEnabled()) {
				log.debug("getDBUsersForLoginUser db is  " + dbName + " query is  " + query);
			}
			statement = getStatement(connection, query);
			statement.setString(1, userName);
			result = executeStatement(statement, true);
			while (result.next()) {
				groupName = result.getString("groupname");
				dbUser = result.getString("username");
			}
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		} catch (SQLException ex) {

			throw new ConnectorException("Unable to get Login", ex);

		} finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
		return dbUser;
	}

	/**
	 * method that return the number of database by considering open database in
	 * sybase, number of aux desc and versioning table.
	 * 
	 * @param conn
	 * @return int
	 * @throws ConnectorException
	 */
	public int getDatabaseCount(Connection conn) throws ConnectorException  {  
		// Decides how many databases one union query may cover. It takes the smaller of the
		// database count and the configured number of open databases, lowers that to (aux - 10) /
		// 3 when the aux scan descriptors number under 3n + 10, then caps it at versionTables (100
		// when not set). Example: 50 databases, 12 open and 40 descriptors give n = 12; 40 < 46,
		// so (40 - 10) / 3 = 10, which is under 100, so the result is 10.
		CallableStatement cstmt = null;
		ResultSet result = null;
		StringBuilder sql = new StringBuilder();
		int openDb = 0, auxFree = 0, auxActive = 0, aux = 0,dbCount = 0,verTabCount=0;
		String configVerTab = getStringAttribute("versionTables");
		int noOfDb = _dblist.size();
		try {
			sql.append("sp_monitorconfig 'open'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			while (result.next()) {
				String opDb = "";
				if (Util.isNotNullOrEmpty(result.getString("option_name")))
					opDb = result.getString("option_name").toString().trim();
				if (opDb.equalsIgnoreCase("number of open databases")) {
					if (Util.isNotNullOrEmpty(result.getString("config_value"))) {
						openDb = Integer.parseInt(result.getString("config_value").toString().trim());
					}
				}
			}
			sql = new StringBuilder();
			sql.append("sp_monitorconfig 'aux scan descriptors'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			while (result.next()) {
				auxFree = (result.getString("Num_free") == null) ? 0 : Integer.parseInt(result.getString("Num_free"));
				auxActive = (result.getString("Num_active") == null) ? 0
						: Integer.parseInt(result.getString("Num_active"));
				aux = auxFree + auxActive;
			}
			verTabCount = Util.isAnyNullOrEmpty( new String[]{configVerTab})?100:Integer.parseInt(configVerTab);
			dbCount = (noOfDb < openDb) ? noOfDb : openDb;
			// With 12 or fewer descriptors this gives 0 or less.
			dbCount = (aux < (3*dbCount+10)) ? ((aux - 10)/3) : dbCount;
			dbCount= (dbCount <= verTabCount) ? dbCount:verTabCount;
			return dbCount;
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} 
	}

	/**
	 * Get All Database Users associated to user 
	 * 
	 * @param userName
	 * @param connection
	 * @param schema
	 * @param dbusersList
	 * @param dbgroupList
	 * @param aliasList
	 * @throws Exception
	 */
	public void getDBUsersForLoginUser(String userName, Connection connection, Schema schema,
			ArrayList<String> dbusersList, ArrayList<String> dbgroupList, ArrayList<String> aliasList) throws Exception {
		// Collects the login's database users, their groups and its aliases across _dblist, each
		// as a "database.name" entry.
		PreparedStatement statement = null;
		ResultSet result = null;
		String dbNameQuery = "";
		String dbName = "";
		String groupName = null;
		// This local buffer hides the static dbUserQuery field.
		StringBuffer dbUserQuery = null;
		StringBuffer dbAliasQuery = null;
		boolean remainDB = false;
		int dbCount=_dblist.size(),indexVal=0,dbIter = 0,aliasIter = 0;
		// Minimum-permission mode handles one database at a time: it takes the first user row, and
		// looks for aliases only where there is no user.
		if(getBooleanAttribute("isMinimumPermissionUser"))
		{
			try { 
				for (String dbNames : _dblist) {
    				        useDatabase(dbNames, connection);
    				        statement = getStatement(connection, this.getEntitySQL(EntityType.DBUSER));
    				        statement.setString(1, userName);
    				        result = executeStatement(statement, true);
    				        if (result.next()) {
    							groupName = result.getString("groupname");
    							String dbUser = result.getString("username");
    							String dbUserName = getManagedEntityName(dbNames, dbUser);
    							if (Util.isNotNullOrEmpty(dbUserName))
    		    					dbusersList.add(dbUserName);
    							String dbGroupName = getManagedEntityName(dbNames, groupName);
    		    				if (Util.isNotNullOrEmpty(dbGroupName))
    		    					dbgroupList.add(dbGroupName);
    						}
    				        else
    				            getAliases(userName,connection,aliasQuery,dbNames,aliasList,1); 
					JdbcUtil.closeStatement(statement);
					JdbcUtil.closeResult(result);
				}
			} catch (SQLException ex) {
				throw new ConnectorException("Unable to get Login", ex);
			} finally {
				JdbcUtil.closeStatement(statement);
				JdbcUtil.closeResult(result);
			}
		
		}
		else
		{

			try {
				// Union mode takes databases in chunks of getDatabaseCount, and each chunk needs
				// one user query and one alias query. Example: 25 databases in chunks of 10 give 3
				// parts, covering indexes 0-9, then 10-19, then 20-24 with 5 placeholders bound.
				int dbChunk = getDatabaseCount(connection);
				int dbPart=dbCount/dbChunk;
				int dbRemAcc=dbCount%dbChunk;
				if(dbRemAcc!=0){
					dbPart++;
					remainDB = true;
				}
				for(int strtDb = 1;strtDb<=dbPart;strtDb++)
				{
					 dbUserQuery = new StringBuffer("");
					 dbAliasQuery = new StringBuffer("");
					 aliasIter=dbChunk;
					 if(strtDb==dbPart && remainDB){
						 dbIter = (strtDb-1)*dbChunk+dbRemAcc;
						 if(dbRemAcc!=0)
							 aliasIter=dbRemAcc;
					 }
					 else{
						 dbIter = strtDb*dbChunk;
					 }
					 // indexVal carries over between chunks, so each database is used once.
					 for(int k= indexVal;k<dbIter;k++)
					 {
							dbName = _dblist.get(k);						
							if (dbUserQuery.length() == 0) {
								// Each part gets the database name both as the table qualifier and
								// as the quoted dbname literal. The name is written into the SQL,
								// and only names from _dblist reach here.
								dbUserQuery.append(this.getEntitySQL(EntityType.UNIONLOGINUSER).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
			
							else {
								dbUserQuery.append(" union ").append(this.getEntitySQL(EntityType.UNIONLOGINUSER).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
							
							if (dbAliasQuery.length() == 0) {
								dbAliasQuery.append(this.getEntitySQL(EntityType.UNIONALIAS).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
			
							else {
								dbAliasQuery.append(" union ").append(this.getEntitySQL(EntityType.UNIONALIAS).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
							indexVal++;
					 }
				        
				        statement = getStatement(connection,dbUserQuery.toString());
				        // The login is bound once per union part; aliasIter counts the parts in
				        // this chunk.
				        for(int m = 1;m<=aliasIter;m++){
				        	statement.setString(m, userName);
				        }
				        result = executeStatement(statement, true);
					while (result.next()) {
						groupName = result.getString("groupname");
						String dbUser = result.getString("username");
						dbNameQuery = result.getString("dbname");
						String dbUserName = getManagedEntityName(dbNameQuery, dbUser);
						if (Util.isNotNullOrEmpty(dbUserName))
	    					dbusersList.add(dbUserName);
						String dbGroupName = getManagedEntityName(dbNameQuery, groupName);
	    				if (Util.isNotNullOrEmpty(dbGroupName))
	    					dbgroupList.add(dbGroupName);
					}
			
					  // dbNameQuery is the database of the last user row; it is used only where an
					  // alias row has no dbname.
					  getAliases(userName,connection,dbAliasQuery.toString(),dbNameQuery,aliasList,aliasIter);
					
					  JdbcUtil.closeStatement(statement);
					  JdbcUtil.closeResult(result);
				  }
				} catch (SQLException ex) {
					
					throw new ConnectorException("Unable to get Login", ex);
					
				} finally {
					JdbcUtil.closeStatement(statement);
					JdbcUtil.closeResult(result);
				}
			
			}
	}
    
    
    
    
	
	/**
	 * Get query to get aliases for the login name.
	 *
	 * @return query for getting aliases
	 */

	private String getAliasQuery(){

		// Without custom aliases only aliases to sa are read; with them, every alias of the login
		// is read. sysalternates is unqualified, so the query runs in the current database.
		String query = null;
		if(Util.isEmpty(_aliasesCustomList))
			query = "select suser_name(suid) Uname, suser_name(altsuid) AliasTo from sysalternates where suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'";
		else
			query = "select suser_name(suid) Uname, suser_name(altsuid) AliasTo from sysalternates where suid=(select suid from master..syslogins where name=?)";

		if(log.isDebugEnabled()) {
			log.debug("getAliases query=>" + query);
		}
		return query;
	}








	/**
	 * Get the managed entity name for the database name and entity name
	 *
	 * @param databaseName -
	 * @param entityName -
	 */
	private String getManagedEntityName(String databaseName, String entityName) {

		// Example: ("salesdb", "bob") gives "salesdb.bob"; an empty or null part gives null, which
		// callers skip.
		String managedEntityName = null;
		if(!Util.isNullOrEmpty(databaseName) && !Util.isNullOrEmpty(entityName)) {
			managedEntityName = databaseName + "." + entityName;
		}
		return managedEntityName;
	}






	/**
	 * get sp_displayroles role server role name
	 *
	 * @param serverRoleName 			   - 	Role Name
	 * @param con 	                       -    Connection
	 */
	private List<String> getMemeberRoles(String serverRoleName,Connection con) throws ConnectorException{

		// sp_displayroles lists the roles granted to the given role; the "Role Name" column of
		// each row is collected.
		List<String> memberRoleList = new ArrayList<String>();
		CallableStatement cstmt = null;
		ResultSet result = null;
		try {
			cstmt =  con.prepareCall("sp_displayroles ?");
			cstmt.setString(1, serverRoleName);
			result = cstmt.executeQuery();
			while(result.next()) {
				String role = result.getString("Role Name");
				memberRoleList.add(role);
			}
		} catch(Exception e) {
			throw new ConnectorException("Unable to get getDirectPermission", e);
		} finally {
			JdbcUtil.closeStatement(cstmt);
			JdbcUtil.closeResult(result);

		}
		return memberRoleList;
	}
	
	
	/**
	 * Populates the Status Type
	 */
	public void populateStatusTypes(){
		// Status keys are bit positions as counted by getLoginUserStatus; lock keys are lockreason
		// values. Both maps are rebuilt on each call.
		mapSybaseStatusType = new HashMap<Integer,String>();
		mapSybaseStatusType.put(2,"Password has expired") ;
		mapSybaseStatusType.put(3, "User has RepSrv authorization");
		mapSybaseStatusType.put(4, "OMNI:autoconnect mode is enabled.");
		mapSybaseStatusType.put(5, "May use Adaptive Server internal authentication mechanism - syslogins.");
		mapSybaseStatusType.put(6, "May use LDAP external authentication");
		mapSybaseStatusType.put(7, "May use PAM external authentication");

		mapSybaseLockType = new HashMap<Integer,String>();
		mapSybaseLockType.put(0, "Account locked by administrator by manually");
		mapSybaseLockType.put(1, "Account locked due to account inactive");
		mapSybaseLockType.put(2, "Account locked by user due to failed login attempts.");
		mapSybaseLockType.put(3, "Account locked due to the password downgrade period has ended ");

	}
	

	/**
	 * Get query to get the database user for a login
	 *
	 * @return query for getting database users
	 */
	public String getDBUserQuery() throws ConnectorException {
		return getEntitySQL(EntityType.DBUSER);
	}	
	
	
	/**
	 * Populate the list of databases that are not offline and not in loading process
	 *
	 * param connection 			-  Connection to the sybase database used in iteration.
	 */
	public void populateDBList(Connection connection)throws ConnectorException{
		// Fills _dblist from master's sysdatabases, once, while the list is empty. A row whose
		// masked status is nonzero (load) or whose masked status2 is nonzero (offline), as the
		// warnings name them, is skipped and sets _isOfflineDBPresent. Other rows are kept when
		// isIncludedDatabase accepts them.
		PreparedStatement statement = null;
		ResultSet results = null;
		String status = "";
		String status2 = "";
		String message = "";
		boolean dbStatusFlag=true;	
		try {
			if(_dblist.isEmpty())
			{
			useDatabase("master",connection);
			String dbsql = "Select name,(status & 32) as status,(status2 & 48) as status2 from sysdatabases ";
			statement =  getStatement(connection,dbsql);
			results = executeStatement(statement, true);
			while(results.next()) {
					
					dbStatusFlag=true;
						
					status= results.getString("status");
					
					if(Util.isNotNullOrEmpty(status) && Integer.parseInt(status)>0)
					{
						dbStatusFlag=false;
						_isOfflineDBPresent = true;
						message=" is load database";
					}
					
					// status2 is read only when status has not already marked the database.
					if(dbStatusFlag){
					status2= results.getString("status2");
				if(Util.isNotNullOrEmpty(status2) && Integer.parseInt(status2)>0)
					{
						dbStatusFlag=false;
						_isOfflineDBPresent = true;
						message=" is offline";
					}
					}
					
				String db = results.getString("name");
				if(isIncludedDatabase(db) && dbStatusFlag) {
											
					_dblist.add(db);

				} else {
					if(log.isDebugEnabled())
						log.debug("populateDBList Ignoring  " + db);
					if(!dbStatusFlag)
					  log.warn(db+message);	
				}
			}
		 }	
		}	catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error("Failed to get populateDBList ");

			throw new ConnectorException("Unable to get populate DB list", ex);
		}
		finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(results);
		}
		if(log.isDebugEnabled())
			log.debug("dblist  " + _dblist);

	}


	/**
	 * @param databaseName The name of the database to check.
	 * @return True if the database is an included or not excluded database.  False otherwise.
	 */
	private boolean isIncludedDatabase(String databaseName) throws ConnectorException
	{
		// A non-empty include list decides on its own; the exclude list applies only when the
		// include list is empty. Example: include [a] with exclude [a] accepts a here, and
		// checkDBValidity removes it later.
		if (includedDatabases.isEmpty())
			return !isExcludedDatabase(databaseName);
		else
			return includedDatabases.contains(databaseName);
	}
	
	
	/**
	 * @param databaseName The name of the database to check.
	 * @return True if the database is an excluded database.  False otherwise.
	 */
	private boolean isExcludedDatabase(String databaseName) throws ConnectorException
	{
		if (excludedDatabases.isEmpty())
			return false;
		else
			return excludedDatabases.contains(databaseName);
	}
	
	
	
	/** Creates database users, or adds them to database groups, for the
	 * database groups requested for the login user.
	 *
	 * @param loginUserMap 		  -   Login user map (not used).
	 * @param dbUserList 		  -   List got from Plan
	 * @param nativeIdentity 	  -  native identity for the user
	 * @param connection 		  -   Connection
	 * @param attrReq 			  -   AttributeRequest got from plan
	 * @param hMap_dbGroups  	  -   Map of db groups got from plan
	 * @param multimap_attrReq 	  -   MultiMap got from plan
	 * @param isAdd 			  -   isAdd for createDBUser
	 */
	public void createDBUserwithList(Map<String, Object> loginUserMap, List dbUserList, String nativeIdentity, Connection connection,
			ProvisioningPlan.AttributeRequest attrReq, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, MultiMap multimap_attrReq,boolean isAdd) throws Exception{




		// For each database group requested under Add, creates or updates the login's user in that
		// database. The user is named from dbUserList when that list has an entry for the
		// database, and after the login otherwise.
		String dbUserName=null;
		StringBuffer error = new StringBuffer();
		boolean exist=false;
		StringBuffer errorBuffer=new StringBuffer();
		HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddDBGroupMap = null;
		StringBuffer exceptionBuffer=new StringBuffer();
		String groupName=null;
		// Maps each database to its user name; for example, "bob2.salesdb" gives salesdb → bob2.
		listOfHashMap=compileDBUserList(dbUserList);
		if(!Util.isEmpty(hMap_dbGroups))
		{			
			// setUserAttributes stores Add and Remove together, so a non-empty map here has an Add
			// entry.
			tempAddDBGroupMap =hMap_dbGroups.get("Add");
			Iterator iter = tempAddDBGroupMap.keySet().iterator();
			String dbGroupName=null;
			Iterator listIter=null;
			List dbGroupList=null;
			Object obj=null;
			ProvisioningPlan.AttributeRequest key=null;
			String aliasName=null;
			while(iter.hasNext()){

				key = (ProvisioningPlan.AttributeRequest)iter.next();
				obj = tempAddDBGroupMap.get(key);
				log.debug(" I ");
				if (obj instanceof List &&  obj != null)
				{


					dbGroupList = (List) obj;
					listIter=dbGroupList.iterator();
					while(listIter.hasNext()){

						dbGroupName=(String)listIter.next();

						StringBuffer dbNameWithGroups=new StringBuffer();	
						int delmiterIndex=dbGroupName.indexOf(".");
						if(delmiterIndex!=-1){

							if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
							{
								groupName=getManagedSystemName(dbGroupName,dbNameWithGroups,ObjectType.DATABASE_GROUP);
							} 
							// null when dbUserList names no user for this database.
							dbUserName= listOfHashMap.get(dbNameWithGroups.toString());
							
							
							List entitlementList=(List)multimap_attrReq.get(dbNameWithGroups.toString());
							// Two or more Add entitlements on the database put an error on the
							// request instead.
							if(Util.size(entitlementList)>1)
							{
								Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[]{dbNameWithGroups.toString(),groupName,entitlementList});
								errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
								setErrorStatus(key, errorBuffer);
							}else{

								if(isAdd)
								{ 
									// Create without a custom name: the login must not already be
									// a user in that database.
									if(Util.isNullOrEmpty(dbUserName)){

										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);

										if(exist)
										{
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{nativeIdentity});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer.toString());
										}
										createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);
									}
									// Create with a custom name: that name must not already be a
									// user in that database.
									if(!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName)){

										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);

										if(!exist)
										{
											createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);

											listOfHashMap.remove(dbNameWithGroups);
										}
										else
										{
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{dbUserName});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer.toString());

										}
									}
								}else{
									// Modify: a missing user is created unless an alias exists in
									// that database; an existing user is moved into the group.
									if(Util.isNullOrEmpty(dbUserName))
									{
										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);
										if(!exist)
										{
											aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);

											if(Util.isNotNullOrEmpty(aliasName))
												setErrorStatement(key, dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
											else
												createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);

										}else{

											modifyDBUser(groupName, nativeIdentity, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);

										}

									}else{
										if(!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName))
										{
											exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);

											if(!exist)
											{
												aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);


												if(Util.isNotNullOrEmpty(aliasName))
													setErrorStatement(key, dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
												else{
													createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);
													listOfHashMap.remove(dbNameWithGroups);
												}

											}else{

												modifyDBUser(groupName, dbUserName, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);
											}
										}
									}
								}
							}
						}

					}
				} else if (obj instanceof String &&  obj != null){

					dbGroupName = obj.toString();		
					int delmiterIndex=dbGroupName.indexOf(".");
					StringBuffer dbNameWithGroups=new StringBuffer();	
					if(delmiterIndex!=-1){
						if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
						{
							groupName= getManagedSystemName(dbGroupName,dbNameWithGroups,ObjectType.DATABASE_GROUP);
						} 
						dbUserName= listOfHashMap.get(dbNameWithGroups.toString());
						List entitlementList=(List)multimap_attrReq.get(dbNameWithGroups.toString());
						if(Util.size(entitlementList)>1)
						{
							if(dbUserName!=null)
							{
								Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[]{dbNameWithGroups.toString(),groupName,entitlementList});
								errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
							}
							else
							{
								Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[]{dbNameWithGroups.toString(),groupName,entitlementList});
								errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));

							}

							setErrorStatus(key, errorBuffer);
						}else{
							if(isAdd)
							{ 
								if(Util.isNullOrEmpty(dbUserName)){

									exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);

									if(exist)
									{
										Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{nativeIdentity});
										exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
										throw new ConnectorException(exceptionBuffer.toString());
									}
									createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);									
								}else{

									exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);
									if(exist)
									{
										Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{dbUserName});
										exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
										throw new ConnectorException(exceptionBuffer.toString());
									}
									createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);
								}
							}else{

								if(Util.isNullOrEmpty(dbUserName))
								{
									exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);
									if(!exist)
									{
										aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);
										if(Util.isNotNullOrEmpty(aliasName))
											setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
										else
											createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);

									}else{
										aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);

										if(Util.isNotNullOrEmpty(aliasName))
											setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
										else
											modifyDBUser(groupName, nativeIdentity, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);

									}

								}else{
									if(!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName))
									{
										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);
										if(!exist)
										{
											aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);
											if(Util.isNotNullOrEmpty(aliasName))
												setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
											else{
												createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);
												listOfHashMap.remove(dbNameWithGroups);	
											}

										}else{
											aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);

											if(Util.isNotNullOrEmpty(aliasName))
												setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
											else
												modifyDBUser(groupName, dbUserName, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);
										}
									}
								}
							}

						}
					}

				}
				errorBuffer=new StringBuffer();

			}
		}

		if(log.isDebugEnabled())
			log.debug("error string is  " + error);

	}




	/**
	 * Builds a map of database name to database user name from entries
	 * of the form "user.database".
	 *
	 * @param dbUserList
	 */
	public HashMap<String,String> compileDBUserList(List dbUserList){

		// Entries have the form "user.database": the part before the first dot is the user, and
		// the rest is the database. A later entry for the same database replaces an earlier one;
		// null entries and entries without a dot are skipped.
		HashMap<String,String> listOpHashMap=new HashMap<String,String>();
		String identity=null;
		String dbName=null;
		String nativeIdentity=null;
		if(!dbUserList.isEmpty()){

			Iterator iterator=dbUserList.iterator();
			while(iterator.hasNext()){

				nativeIdentity=(String) iterator.next();
				if(nativeIdentity!=null){
					int delmiterIndex=nativeIdentity.indexOf(".");
					if(delmiterIndex!=-1){
						identity=nativeIdentity.substring(0, (delmiterIndex)).trim();
						dbName=nativeIdentity.substring(delmiterIndex+1).trim();
						listOpHashMap.put(dbName,identity);
					}
				}
			}
		}
		return listOpHashMap;
	}


	/**
	 * Deletes the database users in the list for the login user and
	 * records the errors in the result of the attribute request.
	 *
	 * @param dbUserList - 			DB User List
	 * @param connection - 			Sybase Connection
	 * @param attrReq -             Attribute Request  recieved
	 */
	public void removeDbUserFromList(List dbUserList,String nativeIdentity,Connection connection,ProvisioningPlan.AttributeRequest attrReq)throws ConnectorException{

		// For each "database.x" entry whose database is listed, drops the login's database user
		// there when its name equals the login name, and otherwise records an error. The errors,
		// preceded by the successes, go to the request as a failed result; none of them is thrown.
		String listEntry=null;
		String dbUserName=null;
		String dbGroup=null;
		String error ="";
		String sucess="";
		if(!dbUserList.isEmpty()){
			if(log.isDebugEnabled())
				log.debug("dbUserList is "+dbUserList.size());
			Iterator iterator=dbUserList.iterator();
			while(iterator.hasNext()){
				listEntry=(String) iterator.next();
				if(listEntry!=null){
					log.debug("listEntry  is  "  + listEntry );
					StringBuffer dbName=new StringBuffer();


					dbUserName = getManagedSystemName(listEntry,dbName,ObjectType.ACCOUNT);
					if(_type.equals(EntityType.DBUSER)){
						dbGroup="public";
						// The user looked up is the one mapped to the login in that database.
						String s_dbUser = checkIfDBUserExistForLoginUser(nativeIdentity, dbName.toString(), connection);
						if (s_dbUser != null)
						{	
							log.debug("  s_dbUser is  "  + s_dbUser);
							if (s_dbUser.equals(nativeIdentity))
							{
								
								log.debug(" The nativeIdentity for deleteDBUser method is :- "+ nativeIdentity);
								deleteDBUser(nativeIdentity,  dbName.toString(), connection,true);	
								sucess=sucess+" Entry "+listEntry+" deleted ,";
							}
							else
								{
								error = error + " No Database user with name " + nativeIdentity + " exist in " +dbName + ",";
								}
							}
						else
							{
							error = error +" No Database user found for " +dbName+ " for login "+nativeIdentity+" '";
							}
					}else if(_type.equals(EntityType.UNKNOWN)){
						error=error+" Database name "+dbName+ " not valid  cannot add " +listEntry ;
						// The entry is removed from the caller's list.
						iterator.remove();	
					} 

				}
			}

		}

		if(log.isDebugEnabled())
			log.debug("removeDbUserFromList error string is  " + error);
		if(error!=null && error.length()>0)
		{
			// The last character of the error text, a separator, is dropped.
			error=sucess+"  "+error.substring(0, error.length()-1);
			ProvisioningResult pr = new ProvisioningResult();
			pr.setStatus("failed");
			pr.addError(error);
			attrReq.setResult(pr);
		}	
	}

	
	/**
	 * Return list of Database users mapped to the login user name,
	 * collecting their database groups and aliases as well.
	 *
	 * @param loginName -           Native Identity
	 * @param connection -  		Connection
	 * @param dbgroupList - 		List the database groups are added to
	 * @param aliasList 	-  		List of aliases
	 */ 
	public  ArrayList<String> getDBUsersConnectedtoLoginUser(String loginName,Connection connection,ArrayList<String> dbgroupList,ArrayList<String> aliasList) throws ConnectorException{


		// Goes one database at a time. The first user row gives "database.user" and
		// "database.group"; the returned list holds the users, and the groups go into dbgroupList.
		ArrayList<String> dbUserList=new ArrayList<String>();
		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		try {
			
			if(log.isDebugEnabled())
			{
				log.debug("getDBUsers query For Login user "+loginName+" is - " + query);
				log.debug(" Database list is- "+_dblist);
			}
			for(String dbName:_dblist){
				useDatabase(dbName,connection);
				query = getDBUserQuery();
				statement = getStatement(connection, query);
				statement.setString(1, loginName);
				result = executeStatement(statement, true);
				if(result.next()){
					if(log.isDebugEnabled())
					  log.debug("Adding to dbUserList  ");
					String dbUserName = getManagedEntityName(dbName, result.getString("username"));
					
					if(Util.isNotNullOrEmpty(dbUserName))
					 dbUserList.add(dbUserName);
					String dbGroupName = getManagedEntityName(dbName, result.getString("groupname"));
					if(Util.isNotNullOrEmpty(dbGroupName))
					dbgroupList.add(dbGroupName);
				}else{
					// Aliases are looked up only in databases where the login has no database
					// user. The query is this database's part of the aggregation's alias union, which
					// carries the dbname column getAliases reads.
					getAliases(loginName, connection, getEntitySQL(EntityType.UNIONALIAS).replace(DB_NAME_TAB, dbName).replace(DB_NAME, "'"+dbName+"'"), dbName, aliasList, 1);
					
				}
			} 
		} catch(Exception ex) {
			throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
		}
		finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
		
		
		if(log.isDebugEnabled())
			log.debug("size if list is  " + dbgroupList.size());
		return dbUserList;
	}

    /**
     * Switches to the database and returns the login's database user name, the last row winning,
     * or null.
     */
    public String checkIfDBUserExistForLoginUser(String loginName, String dbName, Connection conn) throws ConnectorException {
        String query;
        PreparedStatement statement = null;
        ResultSet result = null;
        String dbuserName = null;
        try {
            useDatabase(dbName, conn);
            query = getDBUserQuery();
            statement = getStatement(conn, query);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            while (result.next()) {
                dbuserName = result.getString("username");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeResult(result);
        }
        return dbuserName;
    }

    /************************** RESPONSIBLE TO ITERATE OVER THE OBJECTS TO AGGREGATE ***********************************/

    protected class SybaseObjectIterator extends JDBCObjectIterator {
        /**
         * Reads one row ahead: hasNext advances the cursor and builds the object, and next returns
         * that object without moving. Calling next before any hasNext throws
         * NoSuchElementException, and repeated next calls return the same object.
         */
        Map<String,Object> _ops;
        protected ResourceObject _next;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected Filter _filter;
        protected String _objectType;
        protected PreparedStatement _statement;
        protected boolean _firstIteration = true;

        protected Iterator _iterator;

        /**
         * The connecting user, named in the error raised when aggregation ends with databases the
         * login could not enter.
         */
        protected String _connectionUser = getStringAttribute("user");

        /**
         * Keeps the resources that iterateObjects opened; close releases them.
         */
        public SybaseObjectIterator(Schema schema,
                                    PreparedStatement statement, ResultSet result, Connection con, Map<String,Object> options, Filter filter, String objectType) {
            super(schema, statement, result, con);
            _ops = options;
            _result = result;
            _statement = statement;
            _schema = schema;
            _connection = con;
            _filter = filter;
            _objectType = objectType;

        }

        public void populateLastObjectName() throws Exception {
            try {
                if(_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                    finalObjectName = _result.getString("Group_name");
                } else {
                    finalObjectName = _result.getString("name");
                }

                // The name is kept exactly as read: the next chunk binds it as a parameter.
                // Building happens here, not in next(). Each hasNext() call advances the cursor
                // and replaces _next.
                _next = buildObjectInternal(getSchema(), _result, _connection, null);
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception is  populateLastObjectName ");
                throw new RuntimeException(e);
            }
        }

        @Override
        /* Advances to the next row and builds the object from it; when the current
         * chunk is exhausted, fetches the next chunk or the next database's groups.
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            boolean status = true;
            // Database groups take their own path through the database list; logins and roles page
            // by name.
            if(_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                status = processDatabaseGroup();
            } else {
                if(log.isDebugEnabled()) log.debug(" Going for Sql login data ");
                try {
                    if(_result.next()) {
                        // Keeps track of the last object name so the next chunk can be queried from it.
                        populateLastObjectName();
                        status = true;
                    }else {
                        status = getNextChunkofUsers();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Raised after the last object, so every readable object has been delivered before the
            // inaccessible databases are reported.
            if(!status && !Util.isEmpty(_excludedDB) ) {
                try{
                    throw new Exception("Aggregation is completed but user "
                            + _connectionUser + " does not have access on the following databases " + _excludedDB );
                } catch (Exception e) {
                    throw  new RuntimeException(e) ;
                }
            }
            return status;
        }

        /**
         * Processes database groups for {@link #hasNext()}.
         * @return boolean
         */
        private boolean processDatabaseGroup() {
            boolean status = false;
            try {
                // The first call sets up the databases to visit: _dblist when it has entries,
                // otherwise every name in the DBGROUP result. The first cursor is closed either
                // way, so _result stays null until a database is opened.
                if(_dbListStack == null) {
                    _dbListStack = new Stack<String>();
                    if(!Util.isEmpty(_dblist)){
                        // Stack order: the last database in _dblist is read first.
                        _dbListStack.addAll(_dblist);
                    } else {
                        while (_result.next()) {
                            _dbListStack.add(_result.getString("name"));
                        }
                    }
                    closeOpenCursors();
                }
                // Rows of the current database's groups come first; the next database is opened
                // only when they run out.
                if (_result != null && _result.next()) {
                    populateLastObjectName();
                    status = true;
                } else if(!Util.isEmpty(_dbListStack)) {
                    status = getDatabaseGroupList();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return status;
        }

        /**
         * Called from {@link #processDatabaseGroup()}; takes the next database off the stack and reads its groups.
         * @return boolean
         */
        private boolean getDatabaseGroupList() {
            boolean status = false;
            try {
                if(log.isDebugEnabled()) log.debug("In getDatabaseGroupList");
                // Popping also sets _grpDBName, which names each group built from this database.
                _grpDBName = _dbListStack.pop();
                if(log.isDebugEnabled()) log.debug("Iterate DatabaseGroup of Database=" + _grpDBName);
                if(_grpDBName != null) {
                    getDatabaseGroup(_grpDBName);
                    if (_result.next()) {
                        populateLastObjectName();
                        status = true;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return status;
        }

        /**
         * Runs sp_helpgroup on the given database.
         */
        private void getDatabaseGroup(String databaseName)
                throws SQLException, ConnectorException {
            StringBuilder sqlBuilder = new StringBuilder();
            // sp_helpgroup lists the current database's groups, so the switch must come first.
            useDatabase(databaseName, _connection);
            sqlBuilder.append("sp_helpgroup");
            String query = sqlBuilder.toString();
            _statement = getStatement(_connection, query);
            _result = _statement.executeQuery();
        }

        /*
         * Fetches the next chunk of logins from master, starting after the last object name.
         */
        public boolean getNextChunkofUsers() {
            boolean more = false;
            if(log.isDebugEnabled()) log.debug("FETCFH NEXT SYBASE LOGIN USER " );
            try {
                // The old chunk is closed and master is made current again, because building
                // accounts during the chunk switches the connection between databases.
                closeOpenCursors();
                useDatabase("master",_connection);
                // Example: with chunkToFetch 1000, if the last chunk ended at "mike", this fetches
                // up to 1000 names greater than "mike"; if no rows come back, the iteration ends.
                IterateSQLData();
                // Moves to the end and back to before the first row, then reads the first row of
                // the new chunk.
                _result.last();
                _result.getRow();
                _result.beforeFirst();
                if(_result.next()) {
                    populateLastObjectName();
                    more = true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return more;
        }

        @Override
        /**
         * @return ResourceObject
         */
        public ResourceObject next() {

            if (_next != null) {
                return _next;
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * Errors while closing are ignored.
         */
        public void closeOpenCursors(){
            try {
                if(null != _statement) {
                    _statement.close();
                    _statement = null;
                }
                if(null != _result) {
                    _result.close();
                    _result = null;
                }
            } catch(Exception e) {
            }
        }

        /*
            Executes the login query with the last object name, fetching at most chunkToFetch rows.
        */
        public void IterateSQLData() throws GeneralException {
            String sql = null;
            try {
                sql =  getSQLLoginData() ;
                if(log.isDebugEnabled()) log.debug("Sql query is " + sql.toString());
                int pageSize = getIntAttribute("chunkToFetch");
                _statement =  getStatement(_connection,sql);
                // Binds the last name read, so the chunk starts just after it.
                _statement.setString(1,finalObjectName);
                _statement.setMaxRows(pageSize);
                _result = executeStatement(_statement,true);
            } catch(Exception e) {
                throw new GeneralException(e);
            }
        }

        @Override
        public void close() {
            closeOpenCursors();
            try {
                // This list belongs to the outer connector, so closing the iterator also clears it
                // for the connector; the next read takes it from the configuration again.
                if(null !=  iiqCustomAttributeList) {
                    iiqCustomAttributeList.clear();
                    iiqCustomAttributeList = null;
                }
                customMetaDataVisted = false;

                if(_connection != null)
                {
                    _connection.close();
                    _connection = null;
                }
            } catch (SQLException e) {

                if (log.isErrorEnabled())
                    log.error("Failure closing JDBC connection: " + e.getMessage(), e);
            }
            _connection = null;
            _statement = null;
            _result = null;
        }
    }
}
