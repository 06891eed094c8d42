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

public class SybaseDirectConnector extends JDBCConnector {

    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
    public static final String DELETE_LOGIN_BY_DEFAULT = "DeleteLoginBYdefault";
    public static final String TYPE = "Sybase";
    public String finalObjectName = null;

    public HashMap<Integer,String> mapSybaseStatusType = null;
    public HashMap<Integer,String> mapSybaseLockType = null;

    /** Attribute names used by this connector **/
    private static final String NATIVE_IDENTITY = "native_identity";
    private static final String NAME = "name";
    private static final String PASSWORD = "password";
    private static final String FULLNAME = "full_name";

    private static final String DB_USER_NAME = "db_user_name_detail";
    private static final String DELIMITER = ".";
    private static final String DEFAULT_DATABASE = "default_database";
    private static final String DEFAULT_LANGUAGE = "default_language";
    private static final String ROLES = "roles";
    private static final String GROUP_NAME = "groupname";
    private static final String DATABASE_GROUP = "database_groups";
    private static final String ALIASES = "aliases";
    private static final String ARG_AGGREGATE_CUSTOM_ALIASES = "aggregateCustomAlias";
    private static final String MEMBER_ROLES = "member_roles";
    private static final String CUSTOM_ATTRIBUTE="customAttribute";

    /** Query and constants **/
    private static final String DB_NAME_TAB = "<db-name-tab>";
    private static final String DB_NAME = "<db-name>";
    public List<String> _aliasesCustomList=null;

    /**
     * These values combine as flags: 6 = USER_LOCKED (2) + USER_PASSWORD_EXPIRED (4).
     */
    private static final int USER_LOCKED = 2;
    private static final int USER_PASSWORD_EXPIRED = 4;
    private static final int USER_PASSWORD_EXPIRED_AND_LOCKED = 6;

    /**
     * This is static, so all connector instances share the last entity type set.
     */
    private static EntityType _type = EntityType.UNKNOWN;
    private boolean bLogEnabled = false; //For enabling the logging

    /* Initialize the log object.*/
    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);

    /** Config Attributes **/
    private boolean _includeSchema = false; //For direct permissions in includeSchema.
    private final SybaseServerAttributeBuilder attributeBuilder;
    private List<String> includedDatabases;
    private List<String> excludedDatabases;
    private ArrayList<String> _excludedDB;
    private ArrayList<String> _includeDB;


    protected JDBCConnector.JDBCObjectIterator iterator = null;
    protected ArrayList<String> _dblist;

    private ObjectType _currObjType = ObjectType.UNKNOWN;
    private Connection _connection = null;
    private String _grpDBName = null;

    private static final String SYBASE_GROUP_NAME = "Group_name";
    private static final String SYBASE_GROUP_ID = "Group_id";

    public HashMap<String,String> listOfHashMap;

    private Stack<String> _dbListStack = null;

    private boolean _isDbUserNameDetail_active= false;

    private static final String getUserRoleQuery = "select l.name as username, r.name as rolename, lr.status from " +
            "master.dbo.syslogins l,  master.dbo.sysloginroles lr, master.dbo.syssrvroles r " +
            "where l.suid = lr.suid and lr.srid = r.srid and  l.name =?";

    private boolean _isDatabaseGroups = false;
    private boolean _isDatabaseUserName = false;
    private boolean _isAlias = false;
    private static String aliasQuery = null;
    private static String dbUserQuery = null;
    public List<String> iiqCustomAttributeList = null;
    private boolean customMetaDataVisted = false;
    private boolean _isOfflineDBPresent = false;
    private static final String IS_MINIMUM_PERMISSION_USER = "isMinimumPermissionUser";

    /** SQL query**/
    // Queries for multiple object type
    enum EntityType {
        UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER,SINGLELOGINUSER,SINGLEDATABASEUSER,SINGLEDBGROUP,SINGLEROLE,ALIAS,UNIONLOGINUSER,UNIONALIAS
    }

    /** Operation to be performed on database group **/
    enum DB_GROUP_OP {
        UNKNOWN, ADD, SET, REMOVE;
    }

    enum ObjectType {
        UNKNOWN, ACCOUNT, GROUP,DATABASE_GROUP,ALIAS
    }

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


    @Override
    public void testConfiguration()
            throws ConnectionFailedException, ConnectorException {
        Connection connection = null;
        try {
            connection = getConnection(getSchema("account"), null);
            createPrivilegedDBList(connection); //created list according to user privilege.

            // _excludedDB was just rebuilt empty by checkDatabaseAccess, so any entry in it comes
            // from the databases checked during this call.
            if (!Util.isEmpty(_excludedDB)) {
                // throw exception for invalid database list

                throw new ConnectorException(new Message(
                        "sybase_test_connection_exception_message", new Object[] {_excludedDB
                }));
            }

        } catch (ConnectorException e) {
            String strStackTrace = Util.stackToString(e);
            // A missing JDBC driver class only shows up in the stack text, so it is reported as a
            // driver problem instead of the original error.
            if (strStackTrace.indexOf("java.lang.ClassNotFoundException") != -1) {
                throw new ConnectorException("Not a valid driver "
                        + e.getMessage());
            }
            throw e;
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } finally {
            // The connection is closed on every path, including success, because this test holds
            // nothing open afterwards.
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
        // The order matters: the lists must be read first, then checked against the server, and
        // only the surviving names are tested for access.
        initializeIncludedExcludeLists();
        populateDBList(connection);
        // Find Valid Database and assign it to _dblist
        checkDBValidity(connection);
        checkDatabaseAccess(connection);
    }

    /**
     * check the Database permission
     * @param connection
     * @throws ConnectorException
     */
    private void checkDatabaseAccess(Connection connection) throws ConnectorException {
        // Both lists are recreated on every call, so results from an earlier call never carry
        // over.
        _excludedDB = new ArrayList<String>();
        _includeDB = new ArrayList<String>();
        //check each database for user permission
        if (!Util.isEmpty(_dblist)) {
            // _includeDB starts as a full copy of _dblist and replaces _dblist once every database
            // has been visited.
            _includeDB.addAll(_dblist);
            for (String dbName : _dblist) {
                useDatabase(dbName, connection);
            }
            _dblist = _includeDB;
            if(log.isDebugEnabled())
                log.debug("User having access on " + _dblist + " databases.");
        }
    }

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
        Schema schema = getSchema(objectType);
        ResourceObject object = null;
        Connection connection = null;
        String identity = null;
        try {
            connection = getConnection(schema, options);

            // This must run before any query that relies on the database list.
            createPrivilegedDBList(connection);//created list according to user privilege.
            checkIfCustomAlaises();//check the customAlaises setting
            // aliasQuery and dbUserQuery are static, so every instance of this connector shares
            // the last value set here.
            aliasQuery = getAliasQuery();
            dbUserQuery = getDBUserQuery();
            if(!customMetaDataVisted)
                getCustomConfigParameter();
            // Any object type other than "account" or "group" is treated as a database group.
            if (objectType.equals("account")) {
                _currObjType = ObjectType.ACCOUNT;
            } else if (objectType.equals("group")) {
                _currObjType = ObjectType.GROUP;
            } else {
                _currObjType = ObjectType.DATABASE_GROUP;
            }
            if (_currObjType.equals(ObjectType.ACCOUNT)) {
                populateStatusTypes();
                object = getSingleLoginUser(nativeIdentity, connection, schema);
            } else if (_currObjType.equals(ObjectType.GROUP)) {
                object = getSingleServerRole(nativeIdentity, connection, schema);
            } else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                StringBuffer databaseName = new StringBuffer();
                identity = getManagedSystemName(nativeIdentity, databaseName, ObjectType.DATABASE_GROUP);

                // This throws unless _type is DBGROUP after the getManagedSystemName call; _type
                // is static and shared across instances.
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
            // SINGLEDBGROUP reads unqualified sysusers and sysroles, so the target database must
            // be selected before the query runs.
            useDatabase(databaseName.toString(), connection);
            sql = getEntitySQL(EntityType.SINGLEDBGROUP);
            if(log.isDebugEnabled())
                log.debug("getSingleDatabaseGroup query is  "+sql);
            statement = getStatement(connection, sql);
            statement.setString(1, nativeIdentity);
            results = executeStatement(statement, true);
            if (!results.next()) {
                throw new ObjectNotFoundException("Database Group " + nativeIdentity + " not found on server.");
            }
            object = new ResourceObject();
            buildObject(schema, results, connection, databaseName, object);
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
            sql = getEntitySQL(EntityType.SINGLELOGINUSER);
            if(log.isDebugEnabled())
                log.debug("getSingleLoginUser query is  "+sql);
            statement = getStatement(connection, sql);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            if (!result.next()) {
                throw new ObjectNotFoundException("User " + loginName + " not found on server");
            }
            // These flags are only ever set to true and never reset, so once one schema enables
            // them they stay on for this instance.
            if (schema.getAttributeDefinition(DATABASE_GROUP) != null) {
                _isDatabaseGroups = true;
            }
            if (schema.getAttributeDefinition(DB_USER_NAME) != null) {
                _isDatabaseUserName = true;
            }
            if (schema.getAttributeDefinition(ALIASES) != null) {
                _isAlias = true;
            }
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


    public void getCustomConfigParameter() throws ConnectorException {
        // The flag is set before reading, so a bad value that throws below is not read again on
        // later calls.
        customMetaDataVisted=true;// to make sure parameter is read only once.
        Map<String, Object> _attrMap = null;
        _attrMap = getAttributes();
        if (!Util.isEmpty(_attrMap)) {

            Object tempAttrList = _attrMap.get(CUSTOM_ATTRIBUTE);
            if (null != tempAttrList) {
                // A non-List value is rejected instead of being cast, so the cast below cannot
                // fail.
                if (!(tempAttrList instanceof List)) {
                    if (log.isDebugEnabled()) {
                        log.debug(CUSTOM_ATTRIBUTE + " defined is not instance of List .Please change it accordingly");
                    }
                    throw new ConnectorException(CUSTOM_ATTRIBUTE + " defined is not instance of List. Please change it accordingly.");
                }
                iiqCustomAttributeList = (List<String>) tempAttrList;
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
                // If the attribute map itself is empty, this branch is skipped and the list keeps
                // its earlier value.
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

        Schema schema = getSchema(objectType);
        // _connection is an instance field; on success it stays open and passes to the iterator
        // with the statement and result set.
        _connection = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        boolean error = false;
        String sql = null;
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
            // This value is the first bound for the "name > ?" filter on account and group
            // queries.
            finalObjectName = "%";
            checkIfCustomAlaises();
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

            // The custom attribute parameter is read only on the first call for this instance.
            if (!customMetaDataVisted) getCustomConfigParameter();

            dbUserQuery = getEntitySQL(EntityType.DBUSER);
            aliasQuery = getAliasQuery();

            sql = getSQLLoginData();
            if (log.isDebugEnabled())
                log.debug("iterateObjects Sql query is " + sql.toString());
            statement = getStatement(_connection, sql);
            int count = 1;
            // No parameter is bound when database groups are listed.
            if (!_currObjType.equals(ObjectType.DATABASE_GROUP))
                statement.setString(count,finalObjectName);
            // The result is capped at pageSize rows. A chunkToFetch of 0 means no limit in JDBC,
            // and a negative value makes setMaxRows throw.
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
            // Resources are closed only on failure; on success the iterator owns them and must
            // close them.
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
        String aggregateCustomAliases= getStringAttribute(ARG_AGGREGATE_CUSTOM_ALIASES);
        if(!Util.isEmpty(aggregateCustomAliases)){
            // The split is on the exact text " , " (space, comma, space), so "a,b" stays a single
            // entry. An empty setting leaves the previous list unchanged.
            _aliasesCustomList = new ArrayList(Arrays.asList(aggregateCustomAliases.split(" , ")));
        }
    }

    /**
     * Set the current object type from the schema
     * @param objectType
     */
    private void initObjectType(Schema objectType) throws ConnectorException {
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
            // objectType is always null here, so the message shows "null".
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
        String query = null;

        StringBuilder sqlBuilder = new StringBuilder();
        switch (entityTypeForOperation) {

            case LOGINUSER:
                sqlBuilder.append(" SELECT name AS name, ");
                sqlBuilder.append(" suid AS server_user_id, ");
                sqlBuilder.append("  fullname AS full_name, ");
                sqlBuilder.append(" dbname AS default_database, ");
                sqlBuilder.append(" status AS status,");
                sqlBuilder.append("  language AS default_language,crdate as create_date, ");
                sqlBuilder.append("  lastlogindate AS last_login_date ,pwdate as password_chg_date,lockdate as lock_date,lockreason " );
                // Because the filter is exclusive and sorted by name, passing the last name of one
                // batch returns the rows after it. With setMaxRows this gives chunked reads.
                sqlBuilder.append(
                        "  FROM master..syslogins where name > ? ORDER BY name  ");
                break;
            case ROLE:
                sqlBuilder.append(" SELECT name AS name, ");
                sqlBuilder.append(" srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name > ? ORDER BY name  ");
                break;
            case DBUSER:{
                // Unqualified sysusers refers to the current database. u.uid<>u.gid skips rows
                // whose uid equals their gid, and the self-join on g.uid = u.gid gives each user's
                // group name.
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

            case DBGROUP: {
                sqlBuilder.append("select name FROM master..sysdatabases");
            }
                break;

            case SINGLEDBGROUP: {
                // Only ids in the group range or uid 0 qualify, and rows that are also roles in
                // sysroles are excluded.
                sqlBuilder.append("select Group_name = name, Group_id = gid from sysusers G where ((G.uid between @@mingroupid and @@maxgroupid)" +
                        " or G.uid = 0)"+
                        " and not exists (select * from sysroles R where G.uid = R.lrid) and G.name= ?");
            }
                break;

            case ALIAS: {
                // This query takes two parameters: the login name, then the user name.
                sqlBuilder.append("select u.name from sysalternates a, sysusers u where a.altsuid = u.suid and suser_name (a.suid)= ? and u.name = ?");
            }
                break;

            case UNIONLOGINUSER: {
                // The <db-name> and <db-name-tab> placeholders (DB_NAME and DB_NAME_TAB) must be
                // replaced with a database before the statement is prepared.
                sqlBuilder.append("select <db-name> as dbname,u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id");
                sqlBuilder.append(" from <db-name-tab>.dbo.sysusers u,<db-name-tab>.dbo.sysusers g,master.dbo.syslogins lr");
               sqlBuilder.append(" where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid and lr.name=?");

            }
                break;

            case UNIONALIAS: {
                sqlBuilder.append("select <db-name> as dbname, suser_name(suid) Uname, suser_name(altsuid) AliasTo ");
                sqlBuilder.append("from <db-name-tab>.dbo.sysalternates ");
                // Only aliases that map to the login 'sa' are returned.
                sqlBuilder.append("where suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'");
            }
            break;

            // Entity types without a case here, such as UNKNOWN, ALIASUSER and SINGLEDATABASEUSER,
            // always throw.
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

        // A set is used so that a name listed twice, or both included and excluded, is reported
        // once.
        HashSet<String> _invalidDBList=new HashSet<String>();
        try {
            String query = getEntitySQL(EntityType.DBGROUP);

            // apply prepare statement.
            PreparedStatement statement = getStatement(connection, query);

            boolean success = statement.execute();
            ResultSet databases = null;
            List<String> databaseList = new ArrayList<String>();
            if (success) {
                databases = statement.getResultSet();
                // Every database on the server is collected here; names given in the config must
                // match exactly, including case, since List.contains is used.
                while (databases.next()) {

                    String dbName = databases.getString(NAME);
                    databaseList.add(dbName);
                }
            }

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
            if(!Util.isEmpty(excludedDatabases)){
                for(String val:excludedDatabases) {
                    if (!databaseList.contains(val)){
                        // not valid database found
                        _invalidDBList.add(val);
                    }

                    // Exclusion runs after inclusion, so a database in both lists ends up
                    // excluded.
                    if(_dblist.contains(val)){
                        _dblist.remove(val);
                    }
                }
            }
            // Any unknown name fails the whole check, even when other names are valid.
            if(!Util.isEmpty(_invalidDBList))
                    throw new ConnectorException("Databases list contain invalid databases "+_invalidDBList);
            }catch (Exception e){
            throw new ConnectorException(e);
        }
    }

}
