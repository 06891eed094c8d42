package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.MSSQLServerConnector;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;

/**
 * JDBC connector for SQL Server that returns server logins, their per-database users and roles as
 * ResourceObjects. Database users built while reading a login are also collected in _roList as a
 * side effect.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {

    /**
     * Returned as-is by assembleObject, which ignores its result set argument.
     */
    protected ResourceObject _next;

    /**
     * Names of the databases searched for the database users of each login. Being a HashSet, its
     * iteration order is not fixed.
     */
    private HashSet<String> _priviledgedDBList;
    /**
     * Maps a database name to its id string, which is bound as the database_id column. A name with
     * no entry binds null.
     */
    private HashMap<String, String> hMapDBData;
    private String serverName = null;
    private Connection conn = null;
    /**
     * Chooses the branch in buildObjectInternal. True builds a login with its database users and
     * roles. False builds a role keyed by the display attribute.
     */
    private boolean _isObjectTypeAccount;

    /**
     * Receives the database-user objects built by getDBUsersForLoginUser and
     * getSingleDatabaseUser.
     */
    private List<ResourceObject> _roList;

    private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);
    private final SqlServerAttributeBuilder attributeBuilder = new SqlServerAttributeBuilder();

    /* These controls filtering of the databases we scan for objects */
    private List<String> includedDatabases = new ArrayList<String>();
    private List<String> excludedDatabases = new ArrayList<String>();

    /*****************Single Role ResourceObject*******************************************/
    private ResourceObject getSingleServerRole(String roleName, String RoleType, String dbName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {

        String sql = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject object = null;

        try {
            // "IS_SERVER" is matched ignoring case. Any other RoleType is read as a database role
            // inside dbName.
            if (RoleType.equalsIgnoreCase("IS_SERVER")) {
                StringBuilder query = new StringBuilder();
                // Uses the same column list as the database-role query so both branches are read
                // the same way below. Server roles have no database, so database_id is '0' and the
                // owner columns are null. The derived table lets the outer WHERE filter on the
                // aliased name column.
                query.append("SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?");

                sql = query.toString();
                if (_log.isDebugEnabled()) {
                    _log.debug("getSingleServerRole query is  " + query);
                }
                statement = getStatement(connection, sql);
                statement.setString(1, roleName);
                results = executeStatement(statement, true);
            } else {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
                // The database name is part of an object name and cannot be a bound parameter, so
                // it is quoted into the text. The role name stays bound.
                sqlBuilder.append(Util.quoteNameSQLObject(dbName));
                sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbName));
                sqlBuilder.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id WHERE dp.name = ?");

                sql = sqlBuilder.toString();
                statement = getStatement(connection, sql);
                // Bind order must follow the ? marks in the query: 1 database name, 2 database id,
                // 3 role name.
                String id = hMapDBData.get(dbName);
                statement.setString(1, dbName);
                statement.setString(2, id);
                statement.setString(3, roleName);
                results = executeStatement(statement, true);
            }

            // Only the first row is read. No row means the role is absent, and the catch below
            // rethrows this unchanged so callers can tell absence from failure.
            if (!results.next()) {
                throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
            }

            String loginRole = null;
            String serverName = null;
            String databaseName = null;
            String typeDesc = null;
            object = new ResourceObject();
            loginRole = results.getString("name");
            serverName = results.getString("server_name");
            databaseName = results.getString("database_name");
            typeDesc = results.getString("type_desc");
            object.put("name", loginRole);
            // Role identity is "name@database", e.g. role "r1" in database "d1" gives "r1@d1". For
            // a server role database_name is @@servername, so "r1@SRV1".
            object.put("native_identity", loginRole + "@" + databaseName);
            object.put("database_name", databaseName);
            object.put("type_desc", typeDesc);
            object.put("server_name", serverName);

            if (schema.includePermissions()) {
                getPerms(conn, object);
            }
            // Direct Permissions
            getDirectPermissions(object);
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + ex);
            }
            throw ex;
        } catch (Exception e) {
            // Any other failure, SQLException included, becomes a ConnectorException carrying only
            // the message.
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + e);
            }
            throw new ConnectorException(e.getMessage());
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(results);
        }
        return object;
    }

    /*****************Single Login User ResourceObject*******************************************/
    private ResourceObject getSingleLoginUser(String loginName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {
        String sql = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject object = null;
        try {
            StringBuilder sqlBuilder = new StringBuilder();
            // Reads master.sys.server_principals by full name, so the result does not depend on
            // the connection's current database. database_name and server_name both hold
            // @@servername.
            sqlBuilder.append("SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE name = ?");

            sql = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("getSingleLoginUser query is  " + sql);
            }
            statement = getStatement(connection, sql);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            if (!result.next()) {
                throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
            }
            String id = null;
            ArrayList<String> dbusersList = new ArrayList<>();
            object = new ResourceObject();
            // Login identity is "login@server", e.g. "l1@SRV1".
            object.put("native_identity", loginName + "@" + result.getString("server_name"));
            object.put("name", result.getString("name"));
            // Column labels in JDBC getString lookups are case-insensitive, so "SERVER_NAME" finds
            // the server_name column.
            object.put("server_name", result.getString("SERVER_NAME"));
            object.put("database_name", result.getString("SERVER_NAME"));
            id = result.getString("Login_ID");
            String logintype = result.getString("Login_type");
            String logintypedesc = result.getString("Login_type_desc");
            String disabled = result.getString("is_disabled");
            String principalID = result.getString("principal_id");
            String typeDesc = result.getString("type_desc");
            object.put("login_id", id);
            object.put("login_type", logintype);
            object.put("login_type_desc", logintypedesc);
            object.put("login_is_disabled", disabled);
            object.put("principal_id", principalID);
            object.put("type_desc", typeDesc);

            // Fills dbusersList with "user@database" names and adds each database-user object to
            // _roList. It must run before DBUser is set so the list is populated.
            getDBUsersForLoginUser(id, loginName, conn, schema, dbusersList);

            // is_disabled is read as text. Only "1" marks the login disabled.
            if (disabled.equals("1")) {
                object.put("IIQDisabled", new Boolean(true));
            } else {
                object.put("IIQDisabled", new Boolean(false));
            }
            // Database users built for this login set IIQMultiplexIdentity to "login@server" as
            // well, so both strings must keep the same format to match.
            object.put("IIQMultiplexIdentity", object.get("native_identity"));
            object.setAttribute("DBUser", dbusersList);

            /* Logs the database users found for the login */
            if (_log.isDebugEnabled()) {
                _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
            }

            getRoles(conn, object);

            if (schema.includePermissions()) {
                getPerms(conn, object);
            }
            // Direct Permissions
            getDirectPermissions(object);
            // Set again after the role and permission steps, so this list is the value DBUser ends
            // with.
            object.setAttribute("DBUser", dbusersList);
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + ex);
            }
            throw ex;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + e);
            }
            throw new ConnectorException(e.getMessage());
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return object;
    }

    /*****************Single Database User ResourceObject*******************************************/
    private ResourceObject getSingleDatabaseUser(String dbUser, String dbName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {

        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject ro = null;

        try {
            // Switches the connection's database context. The FROM clauses below are also
            // qualified with the same database name.
            useDatabase(dbName, connection);
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT dp.create_date, ?  AS database_id, ");
            sqlBuilder.append(" ? AS database_name,  dp.default_schema_name collate database_default as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc, dp.modify_date,dp.name collate database_default AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc  FROM ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            // The RIGHT JOIN keeps database principals with no matching login sid. Their login
            // columns (server_login, Login_ID, Login_is_disabled and the like) come back null.
            sqlBuilder.append(".sys.server_principals sp RIGHT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.database_principals dp  ON sp.sid = dp.sid  LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            // Roles are filtered out, so only users can match the name.
            sqlBuilder.append(".sys.database_principals owner  ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE'  AND dp.type_desc <> 'APPLICATION_ROLE'  AND dp.name = ? ");
            String sql = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("getSingleDatabaseUser query is  " + sql);
            }
            statement = getStatement(connection, sql);
            String id = hMapDBData.get(dbName);
            statement = getStatement(connection, sql);
            // The order here differs from the role query: 1 id, 2 database name, 3 user name,
            // following the ? marks in this SELECT.
            statement.setString(1, id);
            statement.setString(2, dbName);
            statement.setString(3, dbUser);
            result = executeStatement(statement, true);

            if (!result.next()) {
                throw new ObjectNotFoundException("Database User " + dbUser + " not found in database " + dbName);
            }

            ro = new ResourceObject();
            // Replaces the caller's argument with the name as stored on the server.
            dbUser = result.getString("name");
            String fullName = dbUser + "@" + dbName;
            ro.setDisplayName(fullName);
            ro.setIdentity(fullName);
            ro.setAttribute("name", dbUser);
            Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, result);
            ro.setAttributes(attrs);
            // Set after setAttributes, so the built attribute map cannot override the identity.
            ro.setAttribute("native_identity", fullName);
            String loginname = result.getString("server_login");
            ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
            String loginId = result.getString("Login_ID");
            String logintype = result.getString("Login_type");
            String logintypedesc = result.getString("Login_type_desc");
            String loginDisabled = result.getString("Login_is_disabled");
            ro.put("login_id", loginId);
            ro.put("login_type", logintype);
            ro.put("login_type_desc", logintypedesc);
            ro.put("login_is_disabled", loginDisabled);

            // A null or empty value (no matching login) gives IIQDisabled false.
            if (Util.isNotNullOrEmpty(loginDisabled)) {
                if (loginDisabled.equals("1")) {
                    ro.put("IIQDisabled", new Boolean(true));
                }
            } else {
                ro.put("IIQDisabled", new Boolean(false));
            }

            getRoles(conn, ro);
            // The same object reference is added before the permission steps, so permissions added
            // later also show on the listed object.
            _roList.add(ro);

            if (schema.includePermissions()) {
                getPerms(conn, ro);
            }

            // Direct Permissions
            getDirectPermissions(ro);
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

    /*****************
     * This method build the resouce object from query result*******************************************
     */
    private ResourceObject buildObjectInternal(Schema schema, ResultSet results, Connection conn) throws ConnectorException {

        // Builds one row into a login object or a role object, depending on _isObjectTypeAccount.
        // Permissions and direct permissions are added in both cases.
        String id = getId(schema, results);
        String displayAttr = schema.getDisplayAttribute();
        String name = getAttribute(displayAttr, results);
        String type = schema.getObjectType();
        ResourceObject object = new ResourceObject(id, name, type);
        Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, results);
        object.setAttributes(attrs);

        try {

            // Identity and login fields are filled only when the schema declares native_identity.
            // Otherwise only the permission steps run.
            if (schema.getAttributeType("native_identity") != null) {
                if (_isObjectTypeAccount) {

                    String loginId = null;
                    String loginName = results.getString("name");
                    ArrayList<String> dbusersList = new ArrayList<>();
                    // Reads "name" from the attributes built above, before the put on the next
                    // line replaces it with the column value.
                    object.put("native_identity", object.get("name") + "@" + results.getString("server_name"));
                    LoggerUtil.setNativeIdentity(object.get("native_identity").toString());

                    object.put("name", results.getString("name"));
                    loginId = results.getString("Login_ID");
                    String logintype = results.getString("Login_type");
                    String logintypedesc = results.getString("Login_type_desc");
                    String disabled = results.getString("is_disabled");

                    object.put("login_id", loginId);
                    object.put("login_type", logintype);
                    object.put("login_type_desc", logintypedesc);
                    object.put("login_is_disabled", disabled);

                    // Uses Login_ID, the server principal_id, to find the database users mapped to
                    // this login.
                    getDBUsersForLoginUser(loginId, loginName, conn, schema, dbusersList);
                    if (disabled.equals("1")) {
                        object.put("IIQDisabled", new Boolean(true));
                    } else {
                        object.put("IIQDisabled", new Boolean(false));
                    }

                    object.put("IIQMultiplexIdentity", object.get("native_identity"));
                    object.setAttribute("DBUser", dbusersList);

                    /* Logs the database users found for the login */
                    if (_log.isDebugEnabled()) {
                        _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
                    }
                    getRoles(conn, object);
                    object.setAttribute("DBUser", dbusersList);
                } else {

                    String loginRole = results.getString("name");
                    object.put("name", loginRole);
                    // A role's identity is the display attribute value read at the top of the
                    // method.
                    object.put("native_identity", name);
                    LoggerUtil.setNativeIdentity(object.get("native_identity").toString());
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
                }
            }

            if (schema.includePermissions()) {

                getPerms(conn, object);
            }

            // Direct Permissions
            getDirectPermissions(object);

            return object;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildObjectInternal method " + exception);
            }
            throw exception;
        } catch (SQLException sqlExp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildObjectInternal method " + sqlExp);
            }
            throw new ConnectorException("SQLException occurred in  buildObjectInternal method " + sqlExp.getMessage());
        } catch (Exception Exp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildObjectInternal method " + Exp);
            }
            throw new ConnectorException("Exception occurred in  buildObjectInternal method " + Exp.getMessage());
        }
    }

    /**
     * For each database in _priviledgedDBList, binds the database id, the database name and the
     * login's principal id into getDBUserQuery. Each row becomes a database-user object added to
     * _roList, and its "user@database" name is appended to arr. An empty database set leaves arr
     * unchanged. SQLException is wrapped in ConnectorException.
     */
    public void getDBUsersForLoginUser(String principle_id, String loginname, Connection connection, Schema schema, ArrayList<String> arr) throws Exception {
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        String dbName = null;

        try {
            ResourceObject ro = null;
            Iterator _priviledgedDBListIterator = _priviledgedDBList.iterator();
            // For every database user we have to query the databse and retreive the data
            while (_priviledgedDBListIterator.hasNext()) {
                dbName = (String) _priviledgedDBListIterator.next();
                // Switched once per database. After the loop the connection stays in the last
                // database scanned.
                useDatabase(dbName, connection);
                query = getDBUserQuery(dbName);
                if (_log.isDebugEnabled()) {
                    _log.debug("getDBUsersForLoginUser query=>" + query);
                }
                String id = hMapDBData.get(dbName);
                statement = getStatement(connection, query);
                statement.setString(1, id);
                statement.setString(2, dbName);
                statement.setString(3, principle_id);
                result = executeStatement(statement, true);
                // Iterate the result and get each row and build a resourceobject for each
                // database
                // user assigned to login user and add it to the ResourceObject of login user in
                // form of list.
                while (result.next()) {
                    ro = new ResourceObject();
                    String dbUser = result.getString("name");
                    String fullName = dbUser + "@" + dbName;
                    ro.setDisplayName(fullName);
                    ro.setIdentity(fullName);

                    ro.setAttribute("name", dbUser);

                    Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, result);
                    ro.setAttributes(attrs);

                    ro.setAttribute("native_identity", fullName);

                    ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
                    String loginId = result.getString("Login_ID");
                    String logintype = result.getString("Login_type");
                    String logintypedesc = result.getString("Login_type_desc");
                    String disabled = result.getString("Login_is_disabled");
                    ro.put("login_id", loginId);
                    ro.put("login_type", logintype);
                    ro.put("login_type_desc", logintypedesc);
                    ro.put("login_is_disabled", disabled);

                    if (disabled.equals("1")) {
                        ro.put("IIQDisabled", new Boolean(true));
                    } else {
                        ro.put("IIQDisabled", new Boolean(false));
                    }

                    getRoles(conn, ro);
                    _roList.add(ro);
                    arr.add(fullName);
                    if (schema.includePermissions()) {
                        getPerms(conn, ro);
                    }
                    // Direct Permissions
                    getDirectPermissions(ro);
                }
                // Closed on every pass because statement and result are reassigned on the next
                // pass.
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
     * Returns every DATABASE_ROLE or APPLICATION_ROLE in dbname, with no name filter. Callers bind
     * 1 database name and 2 database id.
     */
    public String getDBRoleQuery(String dbname) {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc = 'DATABASE_ROLE' OR dp.type_desc = 'APPLICATION_ROLE'");

        String sql = sqlBuilder.toString();
        return sql;
    }

    @Override
    protected ResourceObject assembleObject(Schema schema, ResultSet results, Connection conn, Map<String, Object> ruleState, String last) throws ConnectorException {

        // Returns _next whatever the arguments are. The result set is not read or advanced here.
        return _next;

    }

    /***
     * Method that returns a connection to a server or database
     *
     * @param schema
     * @return Connection
     * @throws ConnectorException
     */
    private Connection getConnection(Schema schema) throws ConnectorException {
        try {
            return super.getConnection(schema, null);
        } catch (GeneralException ex) {
            // The GeneralException is kept as the cause.
            throw new ConnectorException("Unable to get connection", ex);
        }
    }

    /***
     * Returns true if the database passes the include list, or, when no include
     * list is set, is not on the exclude list.
     */
    private boolean isIncludedDatabase(String databaseName) {

        // A non-empty include list takes precedence and the exclude list is not consulted. For
        // example, include [A] with exclude [A] still includes A.
        if (includedDatabases.isEmpty()) {

            return (!isExcludedDatabase(databaseName));
        }

        return isDatabaseValid(databaseName, includedDatabases);
    }

    /***
     * Returns true if the database is on the exclude list.
     */
    private boolean isExcludedDatabase(String databaseName) {

        // An empty exclude list excludes nothing.
        if (excludedDatabases.isEmpty()) {

            return false;
        }

        return isDatabaseValid(databaseName, excludedDatabases);
    }

}
