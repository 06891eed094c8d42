/*
 * Reads DB2 users and roles from the SYSCAT catalog views over JDBC and applies provisioning plans
 * to them as GRANT, REVOKE and DROP ROLE statements. Reads start at iterateObjects or getObject
 * and go through getObjectDetailsMap. That method joins one column row built by buildMap with the
 * roles listed in SYSCAT.ROLEAUTH and, when the schema asks for them, the direct permissions
 * gathered by the per-object-kind *Perms methods. Writes start at provision and pass through
 * handleObjectRequest into create, modify or delete, each on a connection opened for that one
 * request. Query text is kept in StringBuilder fields shared across calls, so db2queries must run
 * before role lookups and db2PermissionsQuery before any *Perms method.
 */
package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Application.Feature;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * This is generic DB2 connector.
 */
public class DB2WindowsServerConnector extends JDBCConnector {

    /**
     * DB2Logger.
     */
    private static Log _log = LogFactory.getLog(DB2WindowsServerConnector.class);

    /**
     * Connector type static string.
     */
    public static final String TYPE = "DB2 Server";

    /**
     * String used for username.
     */
    private static final String ATTR_USERNAME = "GRANTEE";

    /**
     * String used for rolename.
     */
    private static final String ATTR_ROLENAME = "ROLENAME";

    /**
     * Table name to get attributes from.
     */
    private static final String USERS_TABLE = "syscat.dbauth";

    /**
     * Table name to get attributes from.
     */
    private static final String ROLES_TABLE = "syscat.roles";

    /**
     *  Connector Attributes names.
     */
    public static final String ATTR_ROLES = "roles";

    /**
     *  HierarchicalRoles ATTR_H_ROLES. .
     */
    public static final String ATTR_H_ROLES = "HierarchicalRoles";

    /**
     *  Typically user table.
     */
    public static final String CONFIG_USER_TABLE = "userTable";

    /**
     *  Typically role table.
     */
    public static final String CONFIG_ROLE_TABLE = "roleTable";

    /**
     *  User query.
     */
    private StringBuilder _userQuery = new StringBuilder();

    /**
     * Role query.
     */
    private StringBuilder _roleQuery = new StringBuilder();

    /**
     * get TABLE Permissions Query.
     */
    private StringBuilder _getTablePermsQuery;

    /**
     * get View Permissions Query.
     */
    private StringBuilder _getViewPermsQuery;

    /**
     * get TABLESPACE Permissions Query.
     */
    private StringBuilder _getTableSpacePermsQuery;

    /**
     * get DATABASE Permissions Query.
     */
    private StringBuilder _getDbPermsQuery;

    /**
     * get SCHEMA Permissions Query.
     */
    private StringBuilder _getSchemaPermsQuery;

    /**
     * get FUNCTION,PROCEDURE,METHOD Permissions Query.
     */
    private StringBuilder _getRoutinePermsQuery;

    /**
     * get PACKAGE Permissions Query.
     */
    private StringBuilder _getPackPermsQuery;

    /**
     * get INDEX Permissions Query.
     */
    private StringBuilder _getIndexPermsQuery;

    /**
     *   List of roles connected to the entity.
     */
    private StringBuilder _listRolesConnected;

    /**
     * Full or incremental.
     */
    private boolean _isFull;

    /**
     * Last entity name.
     */
    private String _lastEntityName;

    /**
     *  Default constant for DeleteUser.
     */
    public static final String DELETE_USER = "DeleteDatabaseUserBYdefault";

    /**
     *  Default constant for DeleteRole.
     */
    public static final String DELETE_ROLE = "DeleteRoleBYdefault";

    /**
     * direct permission map containing attributes and their values.
     */
    private HashMap<String, String> _permissionsTarget = new HashMap<String, String>();

    /**
     * Constant for the revoke code.
     */
    private static final int REVOKECODE = -556;

    /**
     * Double quote.
     */
    private static String doubleQuote = "\"";

    /**
     * Single quote.
     */
    private static String singleQuote = "'";

    /**
     * Creates the connector and fills the direct permission map.
     *
     * @param application
     *            The Application.
     */
    public DB2WindowsServerConnector(Application application) {
        // The authority map is filled once per instance here. createAccount, setUserAttributes and
        // removeAllDirectPermission all read it, and with an empty map they would find no keyword
        // for any attribute.
        super(application);
        populatePermissionsMap();
    }

    /**
     * This is used to populate the map used for populating direct permission attributes.
     */
    public void populatePermissionsMap() {
        // Each key is a SYSCAT.DBAUTH column name, as it arrives in an attribute request name or
        // in result-set metadata. Each value is the database authority keyword spliced into GRANT
        // or REVOKE ... ON DATABASE. Every value carries a leading and a trailing blank, so
        // joining several with " , " still keeps the tokens apart: CONNECTAUTH followed by
        // LOADAUTH gives " CONNECT  ,  LOAD ".
        _permissionsTarget.put("CONNECTAUTH", " CONNECT ");
        _permissionsTarget.put("BINDADDAUTH", " BINDADD ");
        _permissionsTarget.put("CREATETABAUTH", " CREATETAB ");
        _permissionsTarget.put("NOFENCEAUTH", " CREATE_NOT_FENCED_ROUTINE ");
        _permissionsTarget.put("DBADMAUTH", " DBADM ");
        _permissionsTarget.put("IMPLSCHEMAAUTH", " IMPLICIT_SCHEMA ");
        _permissionsTarget.put("LOADAUTH", " LOAD ");
        _permissionsTarget.put("EXTERNALROUTINEAUTH", " CREATE_EXTERNAL_ROUTINE ");
        _permissionsTarget.put("QUIESCECONNECTAUTH", " QUIESCE_CONNECT ");
        _permissionsTarget.put("SECURITYADMAUTH", " SECADM ");
        _permissionsTarget.put("LIBRARYADMAUTH", " LIBRARYADM ");
        _permissionsTarget.put("SQLADMAUTH", " SQLADM ");
        _permissionsTarget.put("WLMADMAUTH", " WLMADM ");
        _permissionsTarget.put("EXPLAINAUTH", " EXPLAIN ");
        _permissionsTarget.put("DATAACCESSAUTH", " DATAACCESS ");
        _permissionsTarget.put("ACCESSCTRLAUTH", " ACCESSCTRL ");
        _permissionsTarget.put("CREATESECUREAUTH", " CREATESECURE ");
    }

    /**
     * Quotes a value for use inside a DB2 script statement.
     *
     * @param value
     *            Value to quote, may be null.
     *
     * @return the quoted value, or null if the value is null.
     */
    private static String quoteForScript(String value) throws SQLException {
        // A null value is returned as null and never reaches JdbcUtil.useQuoteForScripts.
        // addGroupPermission relies on this for a target such as a tablespace, which has no name
        // token, so its name stays null. The other arguments are always the same: the double-quote
        // string, the single-quote string and false.
        return (null == value) ? null
                : JdbcUtil.useQuoteForScripts(value, doubleQuote, singleQuote, false);
    }

    /*（non-Javadoc）
     * @see branobex.connector.JDBCConnector#
     * * discoverSchema(java.lang.String,java.util.Map)
     */
    @SuppressWarnings("null")
    @Override
    public Schema discoverSchema(String objectType, Map<String, Object> options)
            throws ConnectorException {
        Schema discoveredSchema = null;
        // A schema built from the object type alone lets isGroup, isAccount and getSchemaConfig
        // pick the table before any schema has been discovered. The table is never parsed: the
        // column list of a select * on the chosen table becomes the attribute list.
        Schema mockedUpSchema = new Schema(objectType, objectType);
        Connection connection = null;
        String sql = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String usersTable = null;
        String rolesTable = null;

        try {
            // Group types read the roleTable setting and fall back to syscat.roles. Every other
            // type reads userTable and falls back to syscat.dbauth, so an unconfigured connector
            // always discovers from the catalog views.
            if (isGroup(mockedUpSchema)) {
                // Default to the catalog table when no roleTable is configured.
                rolesTable = (String) getSchemaConfig(mockedUpSchema, CONFIG_ROLE_TABLE);
                if (null == rolesTable) {
                    rolesTable = ROLES_TABLE;
                }
                sql = "select * from " + rolesTable;
            } else {
                // Default to the catalog table when no userTable is configured.
                usersTable = (String) getSchemaConfig(mockedUpSchema, CONFIG_USER_TABLE);
                if (null == usersTable) {
                    usersTable = USERS_TABLE;
                }
                sql = "select * from " + usersTable;
            }

            connection = getConnection(mockedUpSchema, options);

            if (_log.isDebugEnabled()) {
                _log.debug(sql);
            }

            statement = getStatement(connection, sql);
            // Rows are never read here; only the column names of the result feed
            // stringListToSchema. With the default user table, columns such as GRANTEE and
            // CONNECTAUTH become attributes of the discovered schema.
            result = executeStatement(statement, true);
            List<String> columnNames = getColumnNames(result);
            discoveredSchema = stringListToSchema(objectType, columnNames);

            // The roles attribute is not a table column. It is added as a multi-valued entitlement
            // that getObjectDetailsMap fills from SYSCAT.ROLEAUTH, and getIterateSQLDB2 removes it
            // again before building a select, so the select never names it.
            if (isAccount(mockedUpSchema) && null != discoveredSchema) {
                discoveredSchema.addMultiValuedAttributeDefinition(ATTR_ROLES, "string",
                        "Entitlement attribute for account schema DB2");
                // GRANTEE becomes the identity attribute only when the default catalog table is
                // used. A custom userTable gets no identity attribute set at this point.
                if (usersTable.equalsIgnoreCase(USERS_TABLE)) {
                    discoveredSchema.setIdentityAttribute(ATTR_USERNAME);
                }
                // The native object type records the table that was read. getIterateSQLDB2 later
                // selects from schema.getNativeObjectType(), so reads use the same table that
                // discovery used.
                discoveredSchema.setNativeObjectType(usersTable);
                discoveredSchema.setGroupAttribute(ATTR_ROLES, "group");
            }
            // Groups mirror the account case. ROLENAME becomes the identity for the default
            // syscat.roles table, and HierarchicalRoles is added as the multi-valued attribute
            // that getObjectDetailsMap fills with the roles granted to the role.
            if (isGroup(mockedUpSchema) && null != discoveredSchema) {
                if (rolesTable.equalsIgnoreCase(ROLES_TABLE)) {
                    discoveredSchema.setIdentityAttribute(ATTR_ROLENAME);
                }
                discoveredSchema.addMultiValuedAttributeDefinition(ATTR_H_ROLES, "string",
                        "Entitlement attribute for group shema of DB2");
                discoveredSchema.setNativeObjectType(rolesTable);
            }
        } catch (Exception e) {
            // Every failure is wrapped with the attempted SQL in the message, including a table
            // missing from the database. The table name tried is therefore visible to whoever
            // reads the error.
            throw new ConnectorException(
                    "Error while trying to discover the columns. SQL["
                            + sql + "]" + e.toString());

        } finally {

            // discoverSchema opens its own connection and closes it here, together with the result
            // and the statement. getObjectSet differs: it works on a connection that its caller
            // keeps open.
            closeResult(result);
            closeStatement(statement);
            closeConnection(connection);
            connection = null;
            statement = null;
            result = null;

        }

        return discoveredSchema;
    }

    /**
     * This method is used to get list of all objects from DB server.
     *
     * @param schema
     *            Contains schema and the available list of attribute.
     *
     * @param objectType
     *            Object type specified on application.
     *
     * @param connection
     *            Connection object.
     *
     * @return the object list based on schema and object type.
     *
     * @throws ConnectorException
     *             if any error occurs.
     */
    public Set<String> getObjectSet(Schema schema, String objectType,
            Connection connection)
            throws ConnectorException {
        // A set is used so that a user appearing in several authorization tables gives one native
        // id. Values are trimmed, so ids that differ only by trailing blanks collapse into one
        // entry.
        Set<String> nativeIds = new HashSet<String>();
        String sql = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        try {

            // Accounts use the union over the authorization catalog tables built by
            // createUserListQuery. Groups use a plain select on the schema's native table. Because
            // nativeIdentity is null there, no WHERE clause is added and every row is listed.
            if (isAccount(schema)) {
                sql = createUserListQuery(schema);

            } else {
                sql = getIterateSQLDB2(schema, null);
            }
            if (_log.isDebugEnabled()) {
                _log.debug(sql);
            }
            // Only the statement and the result are closed in finally. The connection stays open
            // because iterateObjects passes it on to the iterator, which reuses it for each detail
            // lookup and closes it at the end.
            statement = getStatement(connection, sql);
            result = executeStatement(statement, true);
            if (null != result) {
                // The identity attribute is read by column name from each row, so it must be a
                // column of the query. For the account union that column is GRANTEE; for groups it
                // is whatever identity the group schema declares.
                while (result.next()) {
                    nativeIds.add(result.getString(
                            schema.getIdentityAttribute()).trim());
                }
            }

        } catch (Exception e) {
            throw new ConnectorException(
                    "Error while trying to Get object list from server. SQL["
                            + sql + "]" + e.toString());

        } finally {
            closeResult(result);
            closeStatement(statement);
            statement = null;
            result = null;

        }

        return nativeIds;
    }

    /**
     * Builds the query listing the user grantees of all authorization
     * catalog tables.
     *
     * @param schema
     *            Schema of the object.
     *
     * @return the sql for getting the user list.
     *
     * @throws ConnectorException
     *             if any error occurs.
     */
    public String createUserListQuery(Schema schema) throws ConnectorException {

        // The configured user table, or syscat.dbauth, comes first, followed by the catalog
        // authorization tables. Each table contributes SELECT GRANTEE, GRANTEETYPE FROM <table>
        // WHERE GRANTEETYPE ='U', so only user grantees are listed, not groups or roles.
        List<String> tablesToQuery = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();

        try {
            // Default to the catalog table when no userTable is configured.
            String userTable = (String) getSchemaConfig(schema, CONFIG_USER_TABLE);
            if (null == userTable) {
                userTable = USERS_TABLE;
            }
            tablesToQuery.add(userTable);
            tablesToQuery.add("SYSCAT.TABAUTH");
            tablesToQuery.add("SYSCAT.PACKAGEAUTH");
            tablesToQuery.add(" SYSCAT.INDEXAUTH");
            tablesToQuery.add("SYSCAT.COLAUTH");
            tablesToQuery.add("SYSCAT.SCHEMAAUTH");
            tablesToQuery.add("SYSCAT.SCHEMAAUTH");
            tablesToQuery.add("SYSCAT.PASSTHRUAUTH");
            tablesToQuery.add("SYSCAT.ROLEAUTH");
            int tableToQuerySize = tablesToQuery.size();
            // " UNION " is placed only between entries, so n tables are joined by n-1 unions. With
            // two entries the result is SELECT GRANTEE, GRANTEETYPE FROM syscat.dbauth WHERE
            // GRANTEETYPE ='U' UNION SELECT GRANTEE, GRANTEETYPE FROM SYSCAT.TABAUTH WHERE
            // GRANTEETYPE ='U'. UNION drops duplicate rows, so a user granted rights in several
            // tables appears once. Every listed table needs both the GRANTEE and the GRANTEETYPE
            // column.
            for (int i = 0; i < tableToQuerySize; i++) {

                sql.append("SELECT ");
                sql.append("GRANTEE, ");
                sql.append("GRANTEETYPE ");
                sql.append("FROM ");
                sql.append(tablesToQuery.get(i));
                sql.append(" WHERE ");
                sql.append(" GRANTEETYPE ='" + "U" + "'");
                if (i < (tableToQuerySize - 1)) {
                    sql.append(" UNION ");
                }
            }
        } catch (Exception e) {

            throw new ConnectorException(e);

        }

        return sql.toString();
    }

    /**
     * This method returns the sql for getting object list.
     *
     * @param schema
     *            Schema of the object.
     *
     */
    public String getIterateSQLDB2(Schema schema, String nativeIdentity)
            throws ConnectorException {
        // Returns null when the schema is null. Otherwise the schema's attribute names become the
        // column list. For accounts the roles entry is removed; for other types HierarchicalRoles
        // is removed. Neither is a table column.
        String sqlStatement = null;
        if (schema != null) {
            List<String> attrNames = schema.getAttributeInternalOrNames();

            if (isAccount(schema)) {
                if (null != attrNames) {
                    attrNames.remove(ATTR_ROLES);
                }
            } else {
                attrNames.remove(ATTR_H_ROLES);
            }
            // When Util.listToCsv returns null, the select falls back to *. Any non-null list is
            // used exactly as Util.listToCsv joins it.
            String csvList = Util.listToCsv(attrNames);
            if (csvList == null) {
                csvList = "*";
            }
            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append(csvList);
            sql.append(" from ");
            sql.append(schema.getNativeObjectType());
            // With an identity, the query filters on the identity attribute through one
            // placeholder, which getObjectDetailsMap binds as parameter 1. For example, identity
            // attribute ROLENAME on syscat.roles gives select <columns> from syscat.roles where
            // ROLENAME=?. Without an identity, the query returns every row.
            if (null != nativeIdentity) {
                sql.append(" where ").append(schema.getIdentityAttribute());
                sql.append("=?");
            }
            sqlStatement = sql.toString();

        }
        return sqlStatement;
    }

    /**
     * This method returns user details based on the object schema.
     *
     * @param schema
     *            Schema of the object.
     *
     * @param connection
     *            Connection object.
     *
     * @return a map of object Details based on schema and object type.
     *
     * @throws ConnectorException
     *             if any error occurs.
     */

    public ResourceObject getObjectDetailsMap(Schema schema,
            String nativeIdentifier, Connection connection)
            throws ConnectorException,
            ObjectNotFoundException {

        PreparedStatement statement = null;
        ResultSet result = null;
        String sql = null;
        ResourceObject object = null;
        List<Permission> perm = null;
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> buildMap = null;
        List<String> roleList = null;

        try {
            // Groups and accounts are handled in a different order. For a group, the row is read
            // first, and roles and permissions are added only if the row produced entries. For an
            // account, roles and permissions are gathered first and the row is merged over them.
            // An account with grants but no row in the user table is therefore still found.
            boolean isAccount = isAccount(schema);
            String IdentityAttribute = schema.getIdentityAttribute();

            if (!isAccount) {
                sql = getIterateSQLDB2(schema, nativeIdentifier);
                if (_log.isDebugEnabled()) {
                    _log.debug(sql);
                }
                statement = getStatement(connection, sql);
                // Binding parameter 1 depends on the "=?" that getIterateSQLDB2 adds whenever the
                // identifier is not null.
                statement.setString(1, nativeIdentifier);
                result = executeStatement(statement, true);

                map = buildMap(result, schema, new HashMap<String,
                        Object>(), connection);

                if (null != map && map.size() > 0) {

                    // The roles granted to this role, as listed in SYSCAT.ROLEAUTH, are stored
                    // under HierarchicalRoles. An empty list adds no key, so the attribute is
                    // absent rather than empty.
                    roleList = getAssignedRoles(nativeIdentifier, connection);
                    if (null != roleList && roleList.size() > 0) {
                        map.put(ATTR_H_ROLES,
                                getAssignedRoles(nativeIdentifier,
                                        connection));
                    }
                    // Direct permissions are fetched only when the schema includes permissions.
                    // They are stored under directPermissions only when at least one was found.
                    if (schema.includePermissions()) {

                        perm = getDirectPermissions(nativeIdentifier,
                                connection);
                    }
                    if (null != perm && perm.size() > 0) {
                        map.put("directPermissions", perm);
                    }

                }
            } else if (isAccount) {
                sql = getIterateSQLDB2(schema, nativeIdentifier);
                if (schema.includePermissions()) {

                    perm = getDirectPermissions(nativeIdentifier, connection);
                }

                if (null != perm && perm.size() > 0) {

                    map.put("directPermissions", perm);
                }

                // The account's granted roles go under the roles attribute only when at least one
                // exists. Because this happens before the row is read, a user with only role
                // grants still gets a non-empty map.
                roleList = getAssignedRoles(nativeIdentifier, connection);
                if (null != roleList && roleList.size() > 0) {
                    map.put(ATTR_ROLES, roleList);
                }

                if (_log.isDebugEnabled()) {
                    _log.debug(sql);
                }
                statement = getStatement(connection, sql);
                statement.setString(1, nativeIdentifier);
                result = executeStatement(statement, true);

                // buildMapFromResultSet returns null when there is no row, and buildMap passes
                // that on. In that case only the roles and permissions gathered above remain in
                // the map.
                buildMap = buildMap(result, schema, new HashMap<String,
                        Object>(), connection);

                if (null != buildMap) {
                    map.putAll(buildMap);
                }
                if (map.size() > 0) {

                    // The requested identifier fills the identity attribute only when something
                    // else was found. The identifier alone can therefore never turn an empty
                    // lookup into a hit.
                    if (null == map.get(IdentityAttribute)) {
                        map.put(IdentityAttribute, nativeIdentifier);
                    }
                }

            }
            // A map with at most one entry, or no map at all, counts as not found. An account with
            // no row, no roles and no permissions leaves an empty map and throws. An account with
            // only a role grant holds roles plus the identity attribute, which is two entries, and
            // is returned. A group whose row yields a single non-null column is also reported as
            // not found.
            if ((map != null && map.size() <= 1) || map == null) {
                throw new ObjectNotFoundException("Object "
                        + nativeIdentifier
                        + " Not found");
            }
            if (map != null) {
                // defaultTransformObject turns the collected attribute map into the ResourceObject
                // returned to getObject or to the iterator.
                object = defaultTransformObject(schema, map);
            }

        } catch (ObjectNotFoundException e) {
            // This is required here as the method throws it and this exception
            // should not be caught by the below
            // catch block.
            throw e;
        } catch (Exception e) {

            // Every other failure becomes a ConnectorException that names the identifier and the
            // SQL last built, so the failing query can be seen.
            throw new ConnectorException(
                    "Error while trying to get Details for object " + nativeIdentifier + ". SQL[" + sql + "]"
                            + e.toString());

        } finally {

            // Only the statement and the result are closed here. The connection belongs to the
            // caller, either getObject or DB2ServerObjectIterator.
            closeResult(result);
            closeStatement(statement);
            statement = null;
            result = null;

        }

        return object;
    }

    /**
     * Used in account schema to get roles assigned to user.
     *
     * @param objectName
     *            Name of the Object.
     *
     * @param connection
     *            Connection object.
     *
     * @return list of the names of the assigned roles.
     *
     * @throws SQLException SQLException.
     */
    public List<String> getAssignedRoles(String objectName,
            Connection connection) throws SQLException {
        // Reads the roles granted to an authorization id from SYSCAT.ROLEAUTH, trimming each name.
        // On SQLException the roles read so far are returned instead of an error, so a failed
        // lookup shows up as fewer roles. The finally block still closes the result and the
        // statement after that early return.
        PreparedStatement state = null;
        ResultSet res = null;
        List<String> roleList = new ArrayList<String>();
        try {
            String sql = "SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE=?";
            state = connection.prepareStatement(sql);

            if (_log.isDebugEnabled()) {
                _log.debug(sql);
            }
            state.setString(1, objectName);
            res = state.executeQuery();

            if (null != res) {
                while (res.next()) {
                    roleList.add(res.getString("ROLENAME").trim());
                }
            }
        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Problem in fetching roles for the user  "
                        + objectName + ". Exception", e);
            }
            return roleList;
        } finally {

            closeResult(res);
            closeStatement(state);
            state = null;
            res = null;

        }

        return roleList;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> buildMap(ResultSet result, Schema schema,
            Map<String, Object> ruleState, Connection conn)
            throws GeneralException, ConnectorException {

        // A configured buildMapRule replaces the default column copy entirely. The rule receives
        // the application, the open result, the schema, the state map and the connection, and
        // anything other than a Map fails the call. Without a rule, buildMapFromResultSet reads
        // the first row.
        Map map = null;
        String buildRule = getStringAttribute("buildMapRule");
        if (buildRule != null) {
            Map<String, Object> ruleContext = new HashMap<String, Object>();
            ruleContext.put("application", getApplication());
            ruleContext.put("result", result);
            ruleContext.put("schema", schema);
            ruleContext.put("state", ruleState);
            ruleContext.put("connection", conn);
            Object ruleResult = runRule(buildRule, ruleContext);
            if (!(ruleResult instanceof Map)) {
                throw new ConnectorException("Build Rule must return a Map.");
            }
            map = (Map) ruleResult;
        } else {
            map = buildMapFromResultSet(result);
        }
        return map;
    }

    /**
     * This method builds a map of objects from result set.
     *
     * @param result
     *            ResultSet of the object.
     *
     * @return a map of object Details.
     */
    public static Map<String, Object> buildMapFromResultSet(ResultSet result)
            throws ConnectorException {
        // Only the first row is read. Each column is copied as a string, and null columns are left
        // out instead of being stored as null. An empty map comes back as null, which
        // getObjectDetailsMap treats as no row. For example, a row with GRANTEE USER1, CONNECTAUTH
        // Y and every other column null gives a two-entry map.
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            List<String> columns = getColumnNames(result);

            if (result.next()) {
                for (String column : columns) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Building attribute [" + column + "]");
                    }
                    Object value = result.getString(column);
                    if (value != null) {
                        map.put(column, value);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }

        return (map.size() != 0) ? map : null;
    }

    /**
     * Iterator class implementation that will allow us to do getObject for each
     * row given by our query. This is used as the result for our iterateObjects
     * call.
     */
    @SuppressWarnings("rawtypes")
    protected class DB2ServerObjectIterator extends JDBCObjectIterator {
        // Next Object to return
        protected ResourceObject _next;

        /**
         * _schema is the schema used for every getObjectDetailsMap call this iterator makes.
         * _objectType keeps the type the iteration was started for.
         */
        protected Schema _schema;
        protected String _objectType;

        /*
         * Native identities still to be read, and the connection used to
         * read their details.
         *
         * The constructor takes the schema that describes the object, the
         * connection, the object type specified on the application and an
         * iterator over the native identities.
         */
        @SuppressWarnings("unchecked")
        Iterator<String> _nativIdIterator = null;
        /**
         * The connection comes from iterateObjects and is owned by the iterator from then on. Each
         * next reuses it for one detail lookup, and close releases it.
         */
        Connection _connection = null;

        public DB2ServerObjectIterator(Schema schema, Connection connection,
                String objectType,
                Iterator<String> nativIdIterator) {
            // The base iterator receives only the schema; its other three arguments are null. Rows
            // are produced by hasNext and next below, from the identity iterator and one lookup
            // per identity.
            super(schema, null, null, null);
            _schema = schema;
            _objectType = objectType;
            _nativIdIterator = nativIdIterator;

            this._connection = connection;
        }

        /**
         * Reports only whether identities remain. It does not check whether the next lookup will
         * succeed, so next can still return null.
         */
        @Override
        /**
         * Returns true if there are more results left to process.
         */
        public boolean hasNext() {
            return _nativIdIterator.hasNext();
        }

        /**
         * Returns the details of the next native identity, or null if they
         * could not be read.
         *
         * @exception NoSuchElementException
         *                Thrown if there are no more items in the list.
         */
        @Override
        public ResourceObject next() {
            // Each call runs a full detail lookup for one identity, which is several queries.
            // Iterating n identities therefore costs n lookups. When no identities remain, the
            // identity iterator throws NoSuchElementException.
            String nativeIdentifier = _nativIdIterator.next();
            return getNextResourceObject(_schema, nativeIdentifier);
        }

        /**
         * This method is used to get details of objects.
         *
         * @param schema
         *            Object Schema.
         *
         * @param nativeIdentifier
         *            Native Identifier of the object.
         *
         * @return Object ResourceObject
         */
        public ResourceObject getNextResourceObject(Schema schema,
                String nativeIdentifier) {
            // Any lookup failure is logged at debug level and returned as a null element instead
            // of ending the iteration. This includes ObjectNotFoundException for an identity that
            // vanished after the list was read. Callers must expect null elements.
            ResourceObject object = null;
            try {
                object = getObjectDetailsMap(schema, nativeIdentifier,
                        _connection);
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug(
                            "Error while trying to get Details for object "
                                    + nativeIdentifier + " Exception is : ", e);
                }

            }

            return object;
        }

        /**
         * Closes the iterator. You should get in the habit of always closing
         * iterators when you are done with them.
         */
        @Override
        public void close() {

            // The field is nulled after closing, so a second close does nothing. A failure while
            // closing is only logged.
            try {
                if ((null != _connection)) {
                    _connection.close();
                    _connection = null;
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("problem in closing connection ");
                }

            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * branobex.connector.JDBCConnector#iterateObjects(java.lang.String,
     * branobex.object.Filter, java.util.Map)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public JDBCObjectIterator iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException {

        // One connection is opened for the whole iteration. The full identity set is read up
        // front, then the iterator fetches details one identity at a time and closes the
        // connection in its close method.
        Schema schema = getSchema(objectType);
        JDBCObjectIterator iterator = null;
        Connection connection = null;
        try {
            connection = getConnection(schema, null);

            Set<String> nativeIds = getObjectSet(schema, objectType, connection);
            iterator = new DB2ServerObjectIterator(schema, connection,
                    objectType, nativeIds.iterator());

            return iterator;

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("General Exception: ", e);
            }
            // If anything fails here, the iterator never received the connection, so it is closed
            // before the ConnectorException is thrown.
            closeConnection(connection);
            throw new ConnectorException(e);
        }

    }

    /**
     * This method returns the connector type.
     */
    @Override
    public String getConnectorType() {
        return TYPE;
    }

    /**
     * This method returns the features supported by the connector.
     */

    @Override
    public List<Feature> getSupportedFeatures() {
        // Direct permissions are the only feature listed. getObjectDetailsMap fills the
        // directPermissions attribute when the schema includes permissions.
        List<Feature> features = new ArrayList<Feature>();
        features.add(Feature.DIRECT_PERMISSIONS);
        return features;
    }

    /**
     * This method to get all default attribures .
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();

        response.add(new AttributeDefinition("user", "string",
                "Connection User", true, "[DomainName\\]<login name>"));
        response.add(new AttributeDefinition("password", "secret",
                "Password"));
        response.add(new AttributeDefinition("url", "string",
                "url to the database.", true,
                "jdbc:db2://<server>:<port>/<database name>"));
        response.add(new AttributeDefinition("driverClass", "string",
                "JDBC DriverClass", true,
                "com.ibm.db2.jcc.DB2Driver"));

        return response;
    }

    /**
     * This method is used to get details of objects.
     *
     * @param objectType
     *            Object Type specified on application.
     *
     * @param identity
     *            Identity of the object.
     *
     * @param options
     *            Options.
     *
     * @return the object details
     */
    @Override
    public ResourceObject getObject(String objectType, String identity,
            Map<String, Object> options) throws SchemaNotDefinedException,
            ObjectNotFoundException,
            ConnectionFailedException, ConnectorException {

        // The identity is trimmed before lookup, so surrounding blanks in the request do not cause
        // a miss. The connection opened below exists only for this one lookup and is closed in
        // finally.
        identity = identity.trim();
        Schema schema = getSchema(objectType);

        ResourceObject object = null;
        Connection connection = null;
        try {

            connection = getConnection(schema, null);

            object = getObjectDetailsMap(schema, identity, connection);
        } catch (ObjectNotFoundException e) {
            // This is required here as the method throws it and this exception
            // should not be caught by the below
            // catch block.
            throw e;
        } catch (Exception e) {
            // A failure with no schema defined for the object type is reported as
            // SchemaNotDefinedException, and any other failure as ConnectorException.
            // ObjectNotFoundException is rethrown unchanged by the catch above.
            if (null == schema) {
                throw new SchemaNotDefinedException(e);
            } else {
                throw new ConnectorException(e);
            }

        } finally {
            closeConnection(connection);
        }

        return object;
    }

    /**
     * This method is used to test the configuration parameters.
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException,
            ConnectorException {
        Connection connection = null;
        try {
            // Attempt a connection
            Schema schema = getSchema("account");
            // A missing password setting fails the test before any connection attempt. Otherwise,
            // opening a connection is the whole test, and the connection is closed at once in
            // finally.
            Object obj = getSchemaConfig(schema, "password");
            if (null == obj) {
                throw new ConnectorException("Attribute ["
                        + "password"
                        + "] is required and does not have a value.");
            }
            connection = getConnection(schema, null);
        } catch (GeneralException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception: ", e);
            }
            throw new ConnectorException(e);
        } catch (ConnectorException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Connector Exception: ", e);
            }
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * List of connected roles.
     */
    private List<String> getConnectedRoles(Connection connection,
                                           String username, String type) {
        // The query text comes from _listRolesConnected, which db2queries builds.
        // handleObjectRequest calls db2queries before create, modify or delete, so the field is
        // set whenever AddRoleToLogin reaches this method. Parameter 1 is the authorization id and
        // parameter 2 its type; AddRoleToLogin passes 'U'. Null role names are skipped, and on
        // SQLException the roles read so far are returned.
        List<String> rolesConnectedToEntity = new ArrayList<String>();

        PreparedStatement getConnectedRolesStatement = null;
        ResultSet getConnectedRolesResultSet = null;

        try {
            // Get the list of roles granted to the entity.
            if (_log.isDebugEnabled()) {
                _log.debug(_listRolesConnected.toString());
            }

            getConnectedRolesStatement = connection.prepareStatement(_listRolesConnected.toString());
            getConnectedRolesStatement.setString(1, username);
            getConnectedRolesStatement.setString(2, type);
            getConnectedRolesResultSet = getConnectedRolesStatement.executeQuery();

            while (getConnectedRolesResultSet.next()) {
                String role = getConnectedRolesResultSet.getString("ROLENAME");

                if (null != role) {
                    rolesConnectedToEntity.add(role);
                }
            }
        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Error while getting connected Roles for user  "
                        + username + " ");
            }
            return rolesConnectedToEntity;

        } finally {

            JdbcUtil.closeStatement(getConnectedRolesStatement);
            JdbcUtil.closeResult(getConnectedRolesResultSet);

        }
        return rolesConnectedToEntity;
    }

    /**
     * Used to get dirrect permission for entity.
     *
     * @param nativeIdentity
     *            Name of the object.
     *
     * @param connection
     *            Connection object.
     *
     * @return List of Permission for the user.
     *
     * @throws ConnectorException if errro occurs
     */
    private List<Permission> getDirectPermissions(String nativeIdentity,
            Connection connection) throws ConnectorException {
        // The op "Get" makes each *Perms method append Permission objects instead of revoking. The
        // query builders are rebuilt first because every *Perms method reads its query from a
        // field. In Get mode each category swallows its own SQLException, so one unreadable
        // catalog view drops only that category. The list fills in the order of the calls below.
        List<Permission> perms = new ArrayList<Permission>();
        String op = "Get";

        try {
            // Construct the table, routine, index and packages queries

            db2PermissionsQuery();

            // Generate perms for the table and views accessible to user
            tablePerms(perms, op, nativeIdentity, connection);

            // Schemas, indexes, tablespaces and packages follow tables. Each call appends to the
            // same perms list.
            schemaPerms(perms, op, nativeIdentity, connection);
            indexPerms(perms, op, nativeIdentity, connection);
            tableSpacePerms(perms, op, nativeIdentity, connection);
            packagePerms(perms, op, nativeIdentity, connection);

            // Generate perms for routine's executable by user
            methodPerms(perms, op, nativeIdentity, connection);
            functionPerms(perms, op, nativeIdentity, connection);
            procedurePerms(perms, op, nativeIdentity, connection);

            return perms;
        } catch (Exception e) {
            throw new ConnectorException("Error in Direct permission get", e);
        }
    }

    /**
     * List of tables.
     */
    public void tablePerms(List<Permission> perms, String op,
                           String username, Connection connection) throws SQLException {
        // Every *Perms method follows the same pattern. One prepared query takes the user as
        // parameter 1. With op Get, rows become Permission objects. With Remove, every granted
        // column of each row is revoked. Add and Set do nothing. In Get mode a SQLException is
        // logged and swallowed. In Remove mode it is rethrown, so deleteAccount stops at the first
        // failing category.
        PreparedStatement tablePermsStatement = null;
        ResultSet tablePermsResultSet = null;

        try {
            if (_log.isDebugEnabled()) {
                _log.debug(_getTablePermsQuery.toString());

            }
            tablePermsStatement = connection.prepareStatement(_getTablePermsQuery.toString());

            tablePermsStatement.setString(1, username);

            tablePermsResultSet = tablePermsStatement.executeQuery();

            // If the op is 'GET', then process result set. Otherwise, remove
            // permission if needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(tablePermsResultSet, "TABLE", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(tablePermsResultSet, "TABLE", username,
                            connection);
                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on TABLE for object "
                        + username);

            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;

        } finally {

            // Close the statements and result sets.
            closeResult(tablePermsResultSet);
            closeStatement(tablePermsStatement);
            tablePermsStatement = null;
            tablePermsResultSet = null;

        }
    }

    /**
     * List of databases.
     */
    public void dbPerms(Connection connection, String username) throws SQLException {
        // Unlike the other *Perms methods, it only revokes and always rethrows. It reads every
        // SYSCAT.DBAUTH column for the user and passes them to removeAllDirectPermission with type
        // DATABASE. There, column names are turned into authority keywords through
        // _permissionsTarget.
        PreparedStatement dbPermsStatement = null;
        ResultSet dbPermsResultSet = null;

        try {
            if (_log.isDebugEnabled()) {
                _log.debug(_getDbPermsQuery.toString());
            }
            dbPermsStatement = connection.prepareStatement(_getDbPermsQuery.toString());
            dbPermsStatement.setString(1, username);
            dbPermsResultSet = dbPermsStatement.executeQuery();
            removeAllDirectPermission(dbPermsResultSet, "DATABASE", username, connection);
        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping permission on database for object "
                        + username);
            }
            throw new SQLException(e);
        } finally {
            // Close the statements and result sets.
            closeResult(dbPermsResultSet);
            closeStatement(dbPermsStatement);
            dbPermsStatement = null;
            dbPermsResultSet = null;

        }
    }

    /**
     * Revokes the permission on entity type.
     *
     * @param res
     *            ResultSet.
     *
     * @param type
     *            Target type .
     *
     * @param username
     *            Name of the object.
     *
     * @param connection
     *            Connection object.
     *
     *
     */
    private void removeAllDirectPermission(ResultSet res, String type, String username, Connection connection) throws SQLException {
        // Builds and runs one REVOKE per row, each on its own statement. Columns from 2 onward are
        // scanned. Any cell valued G or Y contributes its column name, or for DATABASE the
        // matching _permissionsTarget keyword. A TABLE row with TARGET APP.ORDERS, SELECT Y and
        // UPDATE G gives REVOKE SELECT , UPDATE ON TABLE APP.ORDERS FROM USER <name>, with the
        // rights, target and name each passed through JdbcUtil.useQuoteForScripts.
        ResultSetMetaData rsmd = res.getMetaData();
        int columnCount = rsmd.getColumnCount();
        StringBuilder permissionArray = new StringBuilder();

        // The user name is quoted once, before the loop, so every REVOKE uses the same form.
        username = JdbcUtil.useQuoteForScripts(username, doubleQuote, singleQuote, false);
        // Fetch the Result
        while (res.next()) {
            Statement removeStatement = connection.createStatement();
            String target;
            // For DATABASE the target is the bare keyword, because database authorities are
            // revoked ON DATABASE. Other types put the object kind before the TARGET column, as in
            // TABLE APP.ORDERS.
            if (type.equalsIgnoreCase("DATABASE")) {
                target = type;
            } else {
                target = type + " " + res.getString("TARGET");
            }
            permissionArray = new StringBuilder();
            String role = "";
            // Column 1 is skipped because the queries from db2PermissionsQuery put TARGET there.
            // The remaining columns carry the right names as aliases, such as SELECT or EXECUTE.
            for (int i = 2; i < (columnCount + 1); i++) {

                if (res.getString(i).equalsIgnoreCase("G") || (res.getString(i).equalsIgnoreCase("Y"))) {
                    if (null != rsmd.getColumnName(i)) {
                        if (type.equalsIgnoreCase("DATABASE")) {
                            role = JdbcUtil.useQuoteForScripts(_permissionsTarget.get(rsmd.getColumnName(i)), doubleQuote, singleQuote, false);
                            permissionArray.append(role);
                            permissionArray.append(" , ");
                        } else {
                            role = JdbcUtil.useQuoteForScripts(rsmd.getColumnName(i), doubleQuote, singleQuote, false);
                            permissionArray.append(role);
                            permissionArray.append(" , ");
                        }
                    }
                }
            }
            // Only the final comma is removed, so the list stays comma-separated. "A , B , "
            // becomes "A , B  ".
            permissionArray.deleteCharAt(permissionArray.lastIndexOf(","));

            try {
                target = JdbcUtil.useQuoteForScripts(target, doubleQuote, singleQuote, false);
                if (_log.isDebugEnabled()) {
                    _log.debug(" REVOKE " + permissionArray.toString() + " ON " + target + " FROM USER " + username + " ");
                }
                // A failing REVOKE is rethrown, which ends the loop and, through the Remove
                // handling in the caller, the account delete. The statement is closed per row in
                // finally whether or not the REVOKE succeeds.
                removeStatement.execute(" REVOKE " + permissionArray.toString() + " ON " + target + " FROM USER " + username + " ");
            } catch (SQLException e) {
                throw new SQLException(e);
            } finally {
                closeStatement(removeStatement);
            }
        }
        Statement removeStatement = null;
    }

    /**
     * Process result set to get permission on entity type.
     *
     * @param res
     *            ResultSet.
     *
     * @param tagetType
     *            Target type .
     *
     * @param perms
     *            List the permissions are added to.
     *
     */

    public void processResultSet(ResultSet res, String tagetType, List<Permission> perms) throws SQLException {
        // Temp variables
        Permission perm = new Permission();
        // Each G or Y cell becomes its own Permission. Its rights are the column alias followed by
        // " : GRANT " or " : YES ", and its target is the type followed by the TARGET column. A
        // row with TARGET APP.ORDERS, SELECT Y and UPDATE G adds two permissions, "SELECT : YES "
        // and "UPDATE : GRANT ", both targeting "TABLE APP.ORDERS". modifyPermissions and
        // setUserAttributes later cut the rights at the colon.
        ResultSetMetaData rsmd = res.getMetaData();
        int columnCount = rsmd.getColumnCount();

        // Fetch the Result
        while (res.next()) {
            // Insert permission into the Permission object
            StringBuilder target = new StringBuilder();
            String tar = new String();
            target.append(tagetType);
            target.append(" " + res.getString("TARGET"));
            tar = target.toString();
            // The scan starts at column 2 because column 1 is TARGET. A fresh Permission is
            // created per cell, so no two list entries share an object.
            for (int i = 2; i < (columnCount + 1); i++) {
                perm = new Permission();

                // G is checked before Y, and any other value, such as N, adds nothing.
                if (res.getString(i).equalsIgnoreCase("G")) {
                    StringBuilder name = new StringBuilder();
                    name.append(rsmd.getColumnName(i));
                    name.append(" : GRANT ");
                    perm.setRights(name.toString());
                    perm.setTarget(tar);
                    perms.add(perm);

                } else if (res.getString(i).equalsIgnoreCase("Y")) {
                    StringBuilder name = new StringBuilder();
                    name.append(rsmd.getColumnName(i));
                    name.append(" : YES ");
                    perm.setRights(name.toString());
                    perm.setTarget(tar);
                    perms.add(perm);
                }
            }
        }
    }

    /**
     * List of SCHEMAs.
     */
    public void schemaPerms(List<Permission> perms, String op,
                            String username, Connection connection) throws SQLException {
        // Same flow as tablePerms, against SYSCAT.SCHEMAAUTH. Targets are bare schema names, such
        // as SCHEMA APP, and the rights are ALTERIN, CREATEIN and DROPIN.
        PreparedStatement schemaPermsStatement = null;
        ResultSet schemaPermsResultSet = null;

        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getSchemaPermsQuery.toString());
            }
            schemaPermsStatement = connection.prepareStatement(_getSchemaPermsQuery.toString());

            schemaPermsStatement.setString(1, username);

            schemaPermsResultSet = schemaPermsStatement.executeQuery();

            // If the op is 'GET', then process result set. Otherwise, remove
            // permission if needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(schemaPermsResultSet, "SCHEMA", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(schemaPermsResultSet, "SCHEMA", username,
                            connection);
                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on SCHEMA for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;

        } finally {

            // Close the statements and result sets.

            closeResult(schemaPermsResultSet);
            closeStatement(schemaPermsStatement);
            schemaPermsStatement = null;
            schemaPermsResultSet = null;

        }

    }

    /**
     * List of indexes.
     */
    public void indexPerms(List<Permission> perms, String op,
                           String username, Connection connection) throws SQLException {
        // Same flow as tablePerms, against SYSCAT.INDEXAUTH. The only right is CONTROL, and the
        // target has the form INDEX schema.index.
        PreparedStatement indexPermsStatement = null;
        ResultSet indexPermsResultSet = null;

        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getIndexPermsQuery.toString());
            }
            indexPermsStatement = connection.prepareStatement(_getIndexPermsQuery.toString());

            indexPermsStatement.setString(1, username);

            indexPermsResultSet = indexPermsStatement.executeQuery();

            // If the op is 'GET', then execute result Process result set
            // Otherwise, remove perm if needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(indexPermsResultSet, "INDEX", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(indexPermsResultSet, "INDEX", username,
                            connection);
                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on INDEX for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;
        } finally {

            // Close the statement and result sets.
            closeResult(indexPermsResultSet);
            closeStatement(indexPermsStatement);
            indexPermsStatement = null;
            indexPermsResultSet = null;

        }

    }

    /**
     * List of views.
     */
    public void viewPerms(List<Permission> perms, String op,
                          String username,
                          Connection connection) throws SQLException {
        // Same flow as tablePerms with type VIEW; the query text is read from _getViewPermsQuery.
        PreparedStatement viewPermsStatement = null;
        ResultSet viewPermsResultSet = null;

        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getViewPermsQuery.toString());
            }
            viewPermsStatement = connection.prepareStatement(_getViewPermsQuery.toString());

            viewPermsStatement.setString(1, username);

            viewPermsResultSet = viewPermsStatement.executeQuery();

            // If the op is 'GET', then execute result Process result set
            // Otherwise, remove perm if needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(viewPermsResultSet, "VIEW", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {

                    removeAllDirectPermission(viewPermsResultSet, "VIEW", username,
                            connection);
                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on VIEW for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;
        } finally {

            // Close the statement and result sets.

            closeResult(viewPermsResultSet);
            closeStatement(viewPermsStatement);
            viewPermsStatement = null;
            viewPermsResultSet = null;

        }
    }

    /**
     * List of packages.
     */

    public void packagePerms(List<Permission> perms, String op,
                             String username,
                             Connection connection) throws SQLException {
        // Same flow as tablePerms, against SYSCAT.PACKAGEAUTH, with the rights CONTROL, BIND and
        // EXECUTE. The target has the form PACKAGE schema.package.
        PreparedStatement packagePermsStatement = null;
        ResultSet packagePermsResultSet = null;

        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getPackPermsQuery.toString());
            }
            packagePermsStatement = connection.prepareStatement(_getPackPermsQuery.toString());

            packagePermsStatement.setString(1, username);

            packagePermsResultSet = packagePermsStatement.executeQuery();

            // If the op is 'GET', then process result set.
            // Otherwise, remove perms as needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(packagePermsResultSet, "PACKAGE", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(packagePermsResultSet, "PACKAGE", username,
                            connection);

                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on PACKAGE for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;
        } finally {

            // Close the statement and result sets.

            closeResult(packagePermsResultSet);
            closeStatement(packagePermsStatement);
            packagePermsStatement = null;
            packagePermsResultSet = null;

        }

    }

    /**
     * List of methods.
     */

    public void methodPerms(List<Permission> perms, String op,
                            String username, Connection connection) throws SQLException {
        // methodPerms, functionPerms and procedurePerms share _getRoutinePermsQuery. Parameter 2
        // selects the routine type, M for methods here. Targets use the specific name, as in
        // METHOD schema.specificname, and EXECUTE is the only right.
        PreparedStatement methodPermsStatement = null;
        ResultSet methodPermsResultSet = null;

        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getRoutinePermsQuery.toString());
            }
            methodPermsStatement = connection.prepareStatement(_getRoutinePermsQuery.toString());

            methodPermsStatement.setString(1, username);
            methodPermsStatement.setString(2, "M");

            methodPermsResultSet = methodPermsStatement.executeQuery();

            // If the op is 'GET', then process result set.
            // Otherwise, remove the permission as needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(methodPermsResultSet, "METHOD", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(methodPermsResultSet, "METHOD", username,
                            connection);

                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on METHOD for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;
        } finally {

            // Close the statement and result sets.

            closeResult(methodPermsResultSet);
            closeStatement(methodPermsStatement);
            methodPermsStatement = null;
            methodPermsResultSet = null;

        }

    }

    /**
     * List of TableSpaces.
     */

    public void tableSpacePerms(List<Permission> perms, String op,
                                String username,
                                Connection connection) throws SQLException {
        // Reads SYSCAT.TBSPACEAUTH, where USE is the only right. The target is TABLESPACE followed
        // by the tablespace name, with no schema. setUserAttributes revokes these with OF rather
        // than ON, matching the REVOKE USE OF TABLESPACE form.
        PreparedStatement tableSpacePermsStatement = null;
        ResultSet tableSpacePermsResultSet = null;

        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getTableSpacePermsQuery.toString());
            }
            tableSpacePermsStatement = connection.prepareStatement(_getTableSpacePermsQuery.toString());

            tableSpacePermsStatement.setString(1, username);

            tableSpacePermsResultSet = tableSpacePermsStatement.executeQuery();

            // If the op is 'GET', then process result set.
            // Otherwise, remove the permission as needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(tableSpacePermsResultSet, "TABLESPACE", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(tableSpacePermsResultSet, "TABLESPACE", username,
                            connection);

                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on tableSpacePerms for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;

        } finally {

            // Close the statement and result sets.

            closeResult(tableSpacePermsResultSet);
            closeStatement(tableSpacePermsStatement);
            tableSpacePermsStatement = null;
            tableSpacePermsResultSet = null;

        }

    }

    /**
     * List of functions.
     */

    public void functionPerms(List<Permission> perms, String op,
                              String username,
                              Connection connection) throws SQLException {
        // Same routine query as methodPerms, with routine type F. Targets come out as FUNCTION
        // schema.specificname, which addGroupPermission grants with ON SPECIFIC FUNCTION.
        PreparedStatement functionPermsStatement = null;
        ResultSet functionPermsResultSet = null;
        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getRoutinePermsQuery.toString());
            }
            functionPermsStatement = connection.prepareStatement(_getRoutinePermsQuery.toString());

            functionPermsStatement.setString(1, username);
            functionPermsStatement.setString(2, "F");

            functionPermsResultSet = functionPermsStatement.executeQuery();

            // If the op is 'GET', then process result Set.
            // Otherwise, remove the permission as needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(functionPermsResultSet, "FUNCTION", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(functionPermsResultSet, "FUNCTION", username,
                            connection);

                }
            }

        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on FUNCTION for object "
                        + username);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;
        } finally {

            // Close the statement and result sets.

            closeResult(functionPermsResultSet);
            closeStatement(functionPermsStatement);
            functionPermsStatement = null;
            functionPermsResultSet = null;

        }

    }

    /**
     * List of procedures.
     */
    public void procedurePerms(List<Permission> perms, String op,
                               String username,
                               Connection connection) throws SQLException {
        // Same routine query with routine type P. Unlike its siblings, it catches any Exception,
        // not only SQLException. In Get mode a runtime failure is swallowed too; in Remove mode it
        // is wrapped as SQLException.
        PreparedStatement procedurePermsStatement = null;
        ResultSet procedurePermsResultSet = null;
        try {
            // Execute the statement
            if (_log.isDebugEnabled()) {
                _log.debug(_getRoutinePermsQuery.toString());
            }
            procedurePermsStatement = connection.prepareStatement(_getRoutinePermsQuery.toString());

            procedurePermsStatement.setString(1, username);
            procedurePermsStatement.setString(2, "P");

            procedurePermsResultSet = procedurePermsStatement.executeQuery();

            // If the op is 'GET', then process result Set.
            // Otherwise, remove the permission as needed.
            if (op.equalsIgnoreCase("Get")) {

                processResultSet(procedurePermsResultSet, "PROCEDURE", perms);

            } else if (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Set")) {
                if (op.equalsIgnoreCase("Remove")) {
                    removeAllDirectPermission(procedurePermsResultSet, "PROCEDURE", username,
                            connection);

                }
            }

        } catch (Exception e) {

            // Only the exception text is logged here, not the user name the other *Perms methods
            // log.
            if (_log.isDebugEnabled()) {
                _log.debug("Excepti is " + e);
            }
            if (op.equalsIgnoreCase("Remove")) {
                // Throw exception if it's a remove op, otherwise gracefully
                // exit.
                throw new SQLException(e);
            }
            return;
        } finally {

            // Close the statement and result sets.

            closeResult(procedurePermsResultSet);
            closeStatement(procedurePermsStatement);
            procedurePermsStatement = null;
            procedurePermsResultSet = null;

        }

    }

    /**
     * Construct queries for direct permissions.
     */

    public void db2PermissionsQuery() {

        //
        // Permissions related queries
        //
        _getTablePermsQuery = new StringBuilder();
        // Every builder is replaced, not appended to, so calling this before each permission pass
        // never duplicates text. Each query returns TARGET first and then one column per right,
        // aliased to the right's SQL keyword. processResultSet and removeAllDirectPermission
        // depend on that column layout.
        _getRoutinePermsQuery = new StringBuilder();
        _getIndexPermsQuery = new StringBuilder();
        _getPackPermsQuery = new StringBuilder();
        _getSchemaPermsQuery = new StringBuilder();
        _getTableSpacePermsQuery = new StringBuilder();
        _getViewPermsQuery = new StringBuilder();

        _getDbPermsQuery = new StringBuilder();

        // TABSCHEMA || '.' || TABNAME forms schema.table. addGroupPermission and
        // removeGroupPermission later split such targets on blanks and dots. The query has one
        // placeholder, the grantee.
        _getTablePermsQuery.append("SELECT  TABSCHEMA || '.' || TABNAME AS TARGET, "
                + "CONTROLAUTH AS CONTROL, ALTERAUTH AS ALTER, DELETEAUTH AS DELETE, "
                + "INDEXAUTH AS INDEX, INSERTAUTH AS INSERT, REFAUTH AS REFERENCES, "
                + "SELECTAUTH AS SELECT, UPDATEAUTH AS UPDATE FROM SYSCAT.TABAUTH WHERE GRANTEE=?");

        // Two placeholders, the grantee and ROUTINETYPE. Every routine *Perms method binds both.
        _getRoutinePermsQuery.append(" SELECT SCHEMA || '.' || SPECIFICNAME "
                + "AS TARGET, EXECUTEAUTH AS EXECUTE FROM SYSCAT.ROUTINEAUTH WHERE GRANTEE=? AND ROUTINETYPE=?");

        _getIndexPermsQuery.append(" SELECT INDSCHEMA || '.' || INDNAME AS "
                + "TARGET, CONTROLAUTH AS CONTROL FROM SYSCAT.INDEXAUTH WHERE GRANTEE=?");

        _getPackPermsQuery.append("SELECT PKGSCHEMA || '.' || PKGNAME AS TARGET, "
                + "CONTROLAUTH AS CONTROL, "
                + "BINDAUTH AS BIND, EXECUTEAUTH AS EXECUTE FROM SYSCAT.PACKAGEAUTH WHERE GRANTEE=?");

        // SCHEMANAME alone is the target because schema privileges have no object below the
        // schema.
        _getSchemaPermsQuery.append(" SELECT SCHEMANAME AS TARGET, ALTERINAUTH AS ALTERIN, " + "CREATEINAUTH AS CREATEIN, DROPINAUTH AS DROPIN FROM "
                + "SYSCAT.SCHEMAAUTH WHERE GRANTEE=?");

        _getTableSpacePermsQuery.append("SELECT TBSPACE AS TARGET, USEAUTH AS "
                + "USE FROM SYSCAT.TBSPACEAUTH WHERE GRANTEE=?");

        // SELECT * keeps the raw DBAUTH column names. Those names are the keys of
        // _permissionsTarget, so removeAllDirectPermission can turn them into authority keywords.
        _getDbPermsQuery.append("SELECT * FROM SYSCAT.DBAUTH WHERE GRANTEE=? ");

    }

    /**
     * Applies every request of the plan and records a result on each request.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws branobex.tools.GeneralException {

        // The top-level result starts committed and stays so even when single requests fail,
        // because each request gets its own ProvisioningResult. Only a failure outside the
        // per-request try, such as the read-back of an account after commit, marks the whole
        // result failed. That failure is then thrown as GeneralException instead of being
        // returned.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        if (plan != null) {
            ProvisioningResult accountresult = null;
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("Provisioning plan: ");
                    logPlan(plan);
                }

                // handle top level (user)
                List<AbstractRequest> requests = plan.getAllRequests();
                // A null or empty request list skips all handling. The plan is then only logged
                // and a committed result is returned.
                if (Util.size(requests) > 0) {

                    for (AbstractRequest req : requests) {
                        try {
                            accountresult = new ProvisioningResult();
                            // handleObjectRequest opens and closes its own connection, so each
                            // request runs on a fresh connection.
                            handleObjectRequest(req);

                            accountresult
                                    .setStatus(ProvisioningResult.STATUS_COMMITTED);
                        } catch (Exception e) {
                            accountresult
                                    .setStatus(ProvisioningResult.STATUS_FAILED);
                            if (_log.isErrorEnabled()) {
                                _log.error("\nException occured in handling Object Request. ",
                                        e);
                            }

                            // shouldRetry receives the exception and this request's result. The
                            // error message is added to the result, and continue skips the
                            // read-back below.
                            shouldRetry(e, null, accountresult);
                            if (_log.isErrorEnabled()) {
                                _log.error("Set status retry");
                            }
                            accountresult.addError(e.getMessage());
                            req.setResult(accountresult);
                            continue;
                        }

                        // After a committed request that is not a delete, an account is read back
                        // with its identity uppercased, matching the uppercasing in create and
                        // setUserAttributes, and attached to the result. Group requests are not
                        // read back.
                        if(accountresult.getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && !req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                            String objectType = req.getType();
                            String grpNativeIdetity = req.getNativeIdentity();
                            if(objectType != null && objectType.equals("account")){
                                accountresult.setObject(getObject(objectType, grpNativeIdetity.toUpperCase(), null));
                            }
                        }

                        req.setResult(accountresult);



                    }
                    if (_log.isErrorEnabled()) {
                        _log.error("Provisioning Plan");
                        logPlan(plan);
                    }

                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("\nException occured in handling Object Request. ",
                            e);
                }

                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);

                throw new branobex.tools.GeneralException(e);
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
     * Handles object request.
     *
     * @param objectReq
     *            Object Request to be synched.
     *
     * @throws Exception
     *             if any error occurs.
     */
    private void handleObjectRequest(AbstractRequest objectReq)
            throws Exception {
        // The connection is opened with the account schema, for group requests as well. db2queries
        // runs before dispatch so that _listRolesConnected is ready for the Set handling in
        // AddRoleToLogin. Any failure is wrapped once more, and the connection is always closed.
        Connection connection = null;

        ObjectOperation op = objectReq.getOp();

        try {

            connection = getConnection(getSchema("account"), null);

            db2queries();
            if (op == null || objectReq == null) {
                throw new ConnectorException("Request is not provided");
            }

            // Operations other than Create, Modify and Delete reach the default branch and change
            // nothing, and provision still reports them as committed.
            switch (op) {
                case Create:
                    create(connection, objectReq);
                    break;
                case Modify:
                    modify(connection, objectReq);
                    break;
                case Delete:
                    delete(connection, objectReq);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);
        } finally {
            closeConnection(connection);
        }

    }

    /**
     * Construct common queries for all user or role
     */
    public void db2QueriesComman() {
        // Appends to the existing builders, so it relies on db2queries having just replaced them.
        // Called twice on the same builders, it would duplicate the text. The user query has the
        // shape select GRANTEE as username, ... from syscat.dbauth where GRANTEETYPE='U'.
        _userQuery.append("  select ");
        _userQuery.append(" GRANTEE as username, ");
        _userQuery.append(" GRANTEETYPE as user_type, ");
        _userQuery.append(" GRANTOR as grantor, ");
        _userQuery.append(" GRANTORTYPE as grantor_type, ");
        _userQuery.append(" BINDADDAUTH as create_packages, ");
        _userQuery.append(" CREATETABAUTH as create_table, ");
        _userQuery.append(" CONNECTAUTH as connect_db, ");

        _userQuery.append(" NOFENCEAUTH as register_routines, ");
        _userQuery.append(" DBADMAUTH as db_admin_auth, ");
        _userQuery.append(" IMPLSCHEMAAUTH as create_schema, ");

        _userQuery.append(" LOADAUTH as access_load_utility, ");
        _userQuery.append(" EXTERNALROUTINEAUTH as create_ext_routine, ");
        _userQuery.append(" QUIESCECONNECTAUTH as connect_quiesced_db, ");
        _userQuery.append(" SECURITYADMAUTH as sec_admin_auth ");

        _userQuery.append(" from ");
        _userQuery.append(" syscat.dbauth ");
        _userQuery.append(" where ");
        _userQuery.append(" GRANTEETYPE='U' ");

        // The role query ends without a WHERE clause, so db2queries starts its own condition with
        // WHERE, while the user query continues with and.
        _roleQuery.append(" select ");
        _roleQuery.append(" ROLENAME as rolename, ");
        _roleQuery.append(" ROLEID as role_id, ");
        _roleQuery.append(" CREATE_TIME as create_time, ");
        _roleQuery.append(" AUDITPOLICYID as audit_policy_id, ");
        _roleQuery.append(" AUDITPOLICYNAME as audit_policy_name, ");
        _roleQuery.append(" REMARKS as remark ");
        _roleQuery.append(" FROM ");
        _roleQuery.append(" SYSCAT.ROLES ");

    }

    /**
     * Method used to form queries based on user or role.
     */
    public void db2queries() {
        // Fresh builders come first, so every call yields exactly one copy of each query.
        _userQuery = new StringBuilder();
        _roleQuery = new StringBuilder();
        _listRolesConnected = new StringBuilder();

        db2QueriesComman();

        // A full read pages after the last entity, otherwise a single entity is selected.
        if (_isFull) {
            // In full mode, a non-empty _lastEntityName adds a lower bound, giving ... where
            // GRANTEETYPE='U' and GRANTEE>? order by username. Ordering by name makes the next
            // read continue after the last entity seen. An empty name reads from the first entity.
            if (_lastEntityName.length() > 0) {
                _userQuery.append(" and ");
                _userQuery.append(" GRANTEE>? ");
            }
            _userQuery.append(" order by username ");

            if (_lastEntityName.length() > 0) {
                _roleQuery.append(" WHERE ");
                _roleQuery.append(" ROLENAME>? ");
            }
            _roleQuery.append(" order by rolename ");
        } else {
            // Outside full mode, one entity is selected by equality, with the same ordering.
            _userQuery.append(" and ");
            _userQuery.append(" GRANTEE=? ");
            _userQuery.append(" order by username ");

            _roleQuery.append(" WHERE ");
            _roleQuery.append(" ROLENAME=? ");
            _roleQuery.append(" order by rolename ");
        }

        // The table function takes an authorization id and its type as its two placeholders.
        // getConnectedRoles binds them in that order.
        _listRolesConnected.append("  SELECT ");
        _listRolesConnected.append("  ROLENAME ");
        _listRolesConnected.append("  FROM TABLE ");
        _listRolesConnected
                .append("  ( SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID (  ? , ?  ) )AS T ");

    }

    /**
     * Method used to create Role or Account.
     *
     * @param connection
     *            Connection object.
     *
     * @param object
     *            Object Request to be synched.
     *
     * @throws ConnectorException
     *             if any error occurs.
     */
    public void create(Connection connection, AbstractRequest object)
            throws ConnectorException {

        try {
            // The identity is trimmed and uppercased, so the existence check and the grants use
            // the uppercase form.
            String identity = object.getNativeIdentity();
            if (identity != null) {
                identity = identity.trim().toUpperCase();
            }
            List<AttributeRequest> attrRequests = object
                    .getAttributeRequests();

            // Group requests must carry attribute requests and are then rejected as unsupported,
            // so no role is created on this path.
            if ((null != object.getType() && object.getType()
                    .equals("group"))
                    || object.isGroupRequest()) {

                if (Util.size(attrRequests) == 0) {
                    throw new Exception("RoleRequest for " + "["
                            + object.getNativeIdentity()
                            + "] for [" + object.getApplication()
                            + "] did not have any attribute requests.");
                }
                throw new UnsupportedOperationException("Role Create operation is not supported");

            } else if ((null != object.getType() && object.getType()
                    .equals("account"))
                    || object.isAccountRequest()) {
                if (Util.size(attrRequests) == 0) {
                    throw new Exception("RoleRequest for " + "["
                            + object.getNativeIdentity()
                            + "] for [" + object.getApplication()
                            + "] did not have any attribute requests.");
                }
                // check if account already exist on server
                boolean accountExist = checkForAccountExist(connection,
                        identity);
                // checkForAccountExist returns false on any error, so a failed lookup lets the
                // create go ahead, and the GRANT itself then decides.
                if (accountExist) {
                    throw new ConnectorException("Account "
                            + object.getNativeIdentity() + " already exist on server");
                }
                // CreateAccount.
                createAccount(connection, attrRequests, identity);
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);

        }

    }

    /**
     * Method used to check if account exist on server before creating new one
     *
     * @param connection
     *            Connection object.
     *
     * @param identity
     *            Identity.
     *
     * @return true if the account was found, false otherwise or on error.
     */
    public boolean checkForAccountExist(Connection connection, String identity) {
        boolean accountExistOnServer = false;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {

            // Wraps the user union in a subquery and filters it by the identity attribute, as in
            // SELECT GRANTEE from ( <union> ) where GRANTEE=?. The SQL comparison is exact, so the
            // identity must already be in the stored case. The hit is then re-checked
            // case-insensitively on the trimmed value. Any exception yields false.
            Schema schema = getSchema("account");
            String identityAttribute = schema.getIdentityAttribute();
            String sql = createUserListQuery(schema);
            if (null != sql) {
                sql = "SELECT " + identityAttribute + " from ( " + sql
                        + " ) where " + identityAttribute + "=?";
                if (_log.isDebugEnabled()) {
                    _log.debug(sql);
                }
                statement = connection.prepareStatement(sql);
                statement.setString(1, identity);
                result = statement.executeQuery();
                if (null != result && result.next()) {
                    String id = result.getString(identityAttribute);
                    if ((null != id)
                            && (identity.equalsIgnoreCase(id.trim()))) {
                        accountExistOnServer = true;
                    }
                }

            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Account " + identity + " Not found on server");

            }
            return accountExistOnServer;
        } finally {

            closeResult(result);
            closeStatement(statement);
            statement = null;
            result = null;

        }
        return accountExistOnServer;
    }

    /**
     * Method used to create Role.
     *
     * @param connection
     *            Connection object.
     *
     * @param attrRequests
     *            Attribute request of object.
     *
     * @param identity
     *            Identity.
     * @throws ConnectorException
     *             if any error occurs.
     */

    public void createRole(Connection connection,
            List<AttributeRequest> attrRequests, String identity)
            throws ConnectorException {

        try {
            // The role name goes through quoteForScript. The statement is closed even when CREATE
            // ROLE fails, and the failure surfaces as ConnectorException.
            String rolename = quoteForScript(identity);
            Statement state = connection.createStatement();
            try {
                state.execute(" CREATE ROLE " + rolename + " ");
            } finally {
                closeStatement(state);
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured while create role.", e);
            }

            throw new ConnectorException(e);

        }

    }

    /**
     * Grants or revokes the requested roles for an entity.
     *
     * @param connection Connection object.
     *
     * @param identity Identity of the entity.
     *
     * @param addRoleMap Attribute requests with their role values.
     *
     * @throws ConnectorException if any error occurs.
     */

    public void connectionConfiguration(Connection connection, String identity,
            HashMap<AttributeRequest, Object> addRoleMap) throws ConnectorException {
        // Each entry is one attribute request with its role value, either a single name or a list.
        // The request's operation name, Add, Remove or Set, decides GRANT or REVOKE in
        // AddRoleToLogin. One list buffer is cleared and reused per entry. An empty list skips the
        // call, and values of any other type are ignored.
        List<String> addroleList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        Operation operation = null;

        try {

            if (!addRoleMap.isEmpty()) {
                for (Entry<AttributeRequest, Object> r : addRoleMap.entrySet()) {
                    AttributeRequest key = r.getKey();
                    Object value = r.getValue();
                    operation = key.getOp();
                    String opName = operation.name();
                    addroleList.clear();
                    if (value instanceof String) {
                        addroleList.add((String) value);
                        AddRoleToLogin(connection, identity, key, addroleList, opName);
                    } else if (value instanceof List) {
                        valueList = (List) value;
                        if (!valueList.isEmpty()) {
                            for (int i = 0; i < valueList.size(); i++) {
                                addroleList.add(valueList.get(i));
                            }
                            AddRoleToLogin(connection, identity, key, addroleList, opName);
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }

            throw new ConnectorException(e);

        }

    }

    /**
     * Method used to Create Account.
     *
     * @param connection
     *            Connection object.
     *
     * @param attrRequests
     *            Attribute request of object.
     *
     * @param identity
     *            Identity.
     */

    public void createAccount(Connection connection,
            List<AttributeRequest> attrRequests, String identity)
            throws ConnectorException {

        // One pass over the attribute requests sorts them two ways. Attributes valued Y whose name
        // is a DBAUTH column become database authorities, granted in one statement. Requests for
        // the roles attribute are collected for connectionConfiguration. CONNECTAUTH Y and
        // CREATETABAUTH Y build " CONNECT  ,  CREATETAB  , "; the last comma is dropped and a
        // single GRANT ... ON DATABASE TO USER runs.
        Statement grantRoleStatement = null;
        try {
            StringBuilder userrights = new StringBuilder();
            String role = null;
            List<String> roleList = null;
            HashMap<AttributeRequest, Object> addRoleMap = new HashMap<AttributeRequest, Object>();
            AttributeRequest temp;
            for (AttributeRequest req : attrRequests) {
                Object val = req.getValue();
                temp = req;
                String iiqElement = req.getName();

                // Null values are skipped entirely. Values other than Y, such as N, grant nothing
                // on create.
                if (val != null) {
                    if (val.toString()
                            .equalsIgnoreCase("Y")) {

                        String appendString = _permissionsTarget
                                .get(iiqElement);

                        if (null != appendString) {

                            userrights.append(appendString);

                            userrights.append(" , ");

                        }

                    }

                    // A roles value is stored under its own attribute request, so any failure in
                    // AddRoleToLogin can be recorded on that request.
                    if (req.getName().equalsIgnoreCase(ATTR_ROLES)) {
                        if (val instanceof String) {
                            role = (String) val;
                            addRoleMap.put(req, role);
                        } else if (val instanceof List) {

                            roleList = (List<String>) val;
                            addRoleMap.put(temp, roleList);

                            if (_log.isDebugEnabled()) {
                                _log.debug("group - " + roleList);
                            }

                        }
                    }

                }

            }
            // The authority GRANT runs before any role grant. Role failures are then recorded on
            // their attribute request by AddRoleToLogin instead of being thrown, so they do not
            // undo the granted authorities.
            if (userrights.length() > 0) {
                userrights.deleteCharAt(userrights.lastIndexOf(","));
                String userRightString = userrights.toString();

                String grantee = quoteForScript(identity);
                grantRoleStatement = connection.createStatement();

                grantRoleStatement
                        .execute(" GRANT " + userRightString
                                + " ON DATABASE TO USER " + grantee + " ");
                if (_log.isDebugEnabled()) {
                    _log.debug(" GRANT " + userRightString
                            + " ON DATABASE TO USER " + grantee + " ");
                }

            }
            if (!addRoleMap.isEmpty()) {
                connectionConfiguration(connection, identity, addRoleMap);

            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }

            throw new ConnectorException(e);

        } finally {

            // Close statements
            closeStatement(grantRoleStatement);
        }

    }

    /**
     * Method used to assign roles to user.
     *
     * @param connection
     *            Connection object.
     *
     * @param name
     *            Object name.
     *
     * @param key
     *            Attribute request.
     *
     * @param addroleList
     *            Role.
     * @param opName
     *            opName specified in request
     * @throws ConnectorException
     *             if any error occurs.
     */
    private void AddRoleToLogin(Connection connection, String name,
            AttributeRequest key, List<String> addroleList, String opName)
            throws ConnectorException {
        // Each value gets its own statement and its own try, so a failing role does not stop the
        // others. Failures are joined into one message and stored as a failed result on the
        // attribute request instead of being thrown. Add grants WITH ADMIN OPTION and Remove
        // revokes BY ALL. Set first revokes every role that AUTH_LIST_ROLES_FOR_AUTHID reports for
        // the user, then grants the value.
        String error = null;
        Statement roleModifyStatement = null;
        boolean revokeRoleQuery = false;
        StringBuilder roleModifyString = null;
        StringBuilder revokeRoleString = null;
        List<String> roleList = new ArrayList<String>();

        try {
            // The user name is quoted once, before the loop, and reused for every statement,
            // including the role lookup in the Set case.
            name = JdbcUtil.useQuoteForScripts(name, doubleQuote, singleQuote,
                    false);
            for (String value : addroleList) {
                // revokeRoleQuery becomes true while Set runs its revocations and is set back to
                // false before the grant. The final execute below therefore runs for Add, Remove
                // and Set.
                revokeRoleQuery = false;
                try {

                    if (value != null) {
                        value = JdbcUtil.useQuoteForScripts(value, doubleQuote,
                                singleQuote, false);

                        roleModifyString = new StringBuilder();
                        if (opName.equals("Add")) {
                            roleModifyString.append(" GRANT ROLE ")
                                    .append(value).append(" TO USER ")
                                    .append(name).append(" WITH ADMIN OPTION ");
                        } else if (opName.equals("Remove")) {

                            roleModifyString.append(" REVOKE ROLE ")
                                    .append(value).append(" FROM USER ")
                                    .append(name).append(" BY ALL ");

                        } else if (opName.equals("Set")) {

                            // The connected roles are read again for every value, and each
                            // revocation runs on a statement that is closed right after it.
                            roleList = getConnectedRoles(connection, name, "U");

                            for (String role : roleList) {
                                role = JdbcUtil.useQuoteForScripts(role,
                                        doubleQuote, singleQuote, false);
                                revokeRoleQuery = true;
                                revokeRoleString = new StringBuilder();
                                roleModifyStatement = connection
                                        .createStatement();

                                revokeRoleString.append(" REVOKE ROLE ")
                                        .append(role).append(" FROM USER ")
                                        .append(name).append(" BY ALL ");

                                if (_log.isDebugEnabled()) {
                                    _log.debug(revokeRoleString);
                                }
                                roleModifyStatement.execute(revokeRoleString
                                        .toString());
                                JdbcUtil.closeStatement(roleModifyStatement);
                            }
                            revokeRoleQuery = false;
                            roleModifyString.append(" GRANT ROLE ")
                                    .append(value).append(" TO USER ")
                                    .append(name).append(" WITH ADMIN OPTION ");
                        }
                    } else {
                        if (!Util.isNothing(error)) {
                            error = error
                                    + " valid role is not provided, role provided is "
                                    + value + " ";

                        } else {

                            error = " valid role is not provided, role provided is "
                                    + value + " ";

                        }
                    }

                    // The statement built for this value runs here. Its closing in the inner
                    // finally keeps one open statement at most per value.
                    if (!revokeRoleQuery) {
                        roleModifyStatement = connection.createStatement();
                        if (_log.isDebugEnabled()) {
                            _log.debug(roleModifyString);
                        }
                        roleModifyStatement.execute(roleModifyString.toString());

                    }

                } catch (Exception e) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Exception occured.", e);
                    }

                    if (!Util.isNothing(error)) {
                        error = error + e.toString() + ",";
                    } else {
                        error = e.toString() + ",";
                    }
                } finally {
                    JdbcUtil.closeStatement(roleModifyStatement);
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }

            if (!Util.isNothing(error)) {
                error = error + e.toString() + ",";
            } else {
                error = e.toString() + ",";
            }

        } finally {

            // Close the statements
            closeStatement(roleModifyStatement);

        }

        // A result is attached only when something failed. The error string loses its final comma,
        // so "e1,e2," becomes "e1,e2".
        if (!Util.isNothing(error)) {
            error = error.substring(0, error.length() - 1);
            ProvisioningResult pr = new ProvisioningResult();
            pr.setStatus(ProvisioningResult.STATUS_FAILED);
            pr.addError(error);
            key.setResult(pr);
        }
    }

    /**
     * Method to modify object.
     *
     * @param connection
     *            Connection object.
     *
     * @param object
     *            Object Request to be synched.
     */
    public void modify(Connection connection, AbstractRequest object)
            throws ConnectorException {

        try {
        // The type string or the account and group flags choose the handler. isAdd is passed as
        // false to both handlers.
        boolean isAdd = false;
        Schema schema = null;

        if ((null != object.getType() && object.getType().equals("account"))
                || object.isAccountRequest()) {
            schema = getSchema("account");

            setUserAttributes(connection, object, isAdd, schema);
        } else if ((null != object.getType() && object.getType().equals("group"))
                || object.isGroupRequest()) {

            schema = getSchema("group");
            setGroupAttributes(connection, object, isAdd, schema);
        }
    } catch (Exception e) {

        throw new ConnectorException(e);

    }

    }

    /**
     * Method to modify group.
     *
     * @param connection
     *            Connection object.
     *
     * @param objectReq
     *            Object Request to be synched.
     *
     * @param isAdd
     *            Boolean to know operation.
     *
     * @param schema
     *            Schema of the group.
     */
    private void setGroupAttributes(Connection connection,
            AbstractRequest objectReq, boolean isAdd, Schema schema)
            throws ConnectorException {

        // Only permission requests are applied to a group; its attribute requests are not read. A
        // null permission list is reported as the role not existing on the server.
        String nativeIdentity = objectReq.getNativeIdentity();
        List<AttributeRequest> provisioning_list = null;

        try {
            List<branobex.object.ProvisioningPlan.PermissionRequest> permRequestList = objectReq
                    .getPermissionRequests();

            ListIterator<ProvisioningPlan.PermissionRequest> itrPrmListIterator = null;
            branobex.object.ProvisioningPlan.PermissionRequest permElement = null;

            if (null == permRequestList) {
                throw new ConnectorException("Role " + nativeIdentity
                        + " does not exist on the server");
            }

            itrPrmListIterator = permRequestList.listIterator();
            if (null != itrPrmListIterator) {
                while (itrPrmListIterator.hasNext()) {
                    permElement = itrPrmListIterator.next();

                    modifyPermissions(objectReq, connection, permElement,
                            nativeIdentity);
                }
            }

        } catch (Exception e) {

            throw new ConnectorException(e);

        }
    }

    /**
     * Method to modify permissions.
     *
     * @param objectReq
     *            Object Request to be synched.
     *
     * @param connection
     *            Connection object.
     *
     * @param permElement
     *            Permission request.
     * @param nativeIdentity
     *            nativeIdentity specified.
     */
    public void modifyPermissions(AbstractRequest objectReq,
            Connection connection, branobex.object.ProvisioningPlan.PermissionRequest permElement, String nativeIdentity)
            throws ConnectorException {

        // The right is cut at the first colon, so "SELECT : GRANT " from processResultSet becomes
        // "SELECT " with its trailing blank. Only the Add and Remove operations act; any other
        // operation changes nothing.
        String targetName = permElement.getTarget();
        String right = permElement.getRights();
        ProvisioningPlan.Operation permOp = null;
        permOp = permElement.getOp();

        String finalRight = null;
        java.util.StringTokenizer st = new java.util.StringTokenizer(right,
                ":");

        finalRight = st.nextToken();

        if ((null != targetName) && (null != right)) {

            if (permOp.name().equalsIgnoreCase("Remove")) {
                removeGroupPermission(nativeIdentity, targetName, finalRight,
                        connection);
            } else if (permOp.name().equalsIgnoreCase("Add")) {

                addGroupPermission(nativeIdentity, targetName, finalRight,
                        connection);
            }
        }

    }

    /**
     * Method to add group permission.
     *
     * @param role
     *            nativeIdentity specified.
     *
     * @param TargetName
     *            Target Name.
     *
     * @param right
     *            Permission of user.
     *
     * @param con
     *            Connection object.
     */
    private void addGroupPermission(String role, String TargetName,
            String right, Connection con) throws ConnectorException {

        // The target is split on blanks and dots. "TABLE APP.ORDERS" gives kind TABLE, schema APP
        // and name ORDERS. "TABLESPACE USERSPACE1" gives schema USERSPACE1 and a null name. When
        // there are more tokens, name keeps the last one. Kinds are compared case-sensitively, so
        // an unknown or differently cased kind runs no statement.
        String name = null;
        StringTokenizer st = new StringTokenizer(TargetName, " .");

        String obj = st.nextToken();
        String schema = st.nextToken();
        while (st.hasMoreTokens()) {
            name = st.nextToken();
        }
        StringBuilder query = new StringBuilder();
        Statement stmt = null;
        try {
            // Every part goes through quoteForScript before it is spliced into SQL. A null name
            // stays null, which the tablespace branch never uses.
            right = quoteForScript(right);
            schema = quoteForScript(schema);
            name = quoteForScript(name);
            role = quoteForScript(role);
            stmt = con.createStatement();
            // TABLE and VIEW grants use the object name qualified with its schema.
            if (obj.equals("TABLE") || obj.equals("VIEW")) {
                query.append("grant ");
                query.append(right);
                query.append(" on ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" to ");
                query.append(role);
                stmt.execute(query.toString());
            } else if (obj.equals("TABLESPACE")) {
                // For a tablespace the schema token holds the tablespace name, and the right is
                // always USE.
                query.append("grant ");
                query.append("USE OF TABLESPACE ");
                query.append(schema);
                query.append(" to ");
                query.append(role);
                stmt.execute(query.toString());

            } else if (obj.equals("role")) {
                // For the role kind, the name token is the role being granted, and role is the
                // grantee role.
                query.append("grant ");
                query.append("role ");
                query.append(name);
                query.append(" to role ");
                query.append(role);
                stmt.execute(query.toString());

            } else if (obj.equals("INDEX")) {
                query.append("grant ");
                query.append("CONTROL ON INDEX ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" to role ");
                query.append(role);
                stmt.execute(query.toString());

            } else if (obj.equals("SCHEMA")) {
                query.append("grant ");
                query.append(right);
                query.append(" ON SCHEMA ");
                query.append(schema);
                query.append(" to role ");
                query.append(role);
                stmt.execute(query.toString());

            } else if (obj.equals("PACKAGE")) {
                query.append("grant ");
                query.append(right);
                query.append(" ON PACKAGE ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" to role ");
                query.append(role);
                stmt.execute(query.toString());

            } else if (obj.equals("SEQUENCE")) {

                // Sequence grants use the name token alone, without its schema.
                query.append("grant ");
                query.append(right);
                query.append(" ON sequence ");
                query.append(name);
                query.append(" to role ");
                query.append(role);
                stmt.execute(query.toString());

            } else if (obj.equals("PROCEDURE")) {

                // Routine grants add RESTRICT. Functions are named by their specific name,
                // matching the SPECIFICNAME in targets read through the routine permission query.
                query.append("grant ");
                query.append(right);
                query.append(" ON PROCEDURE ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" to role ");
                query.append(role);
                query.append(" restrict");

                stmt.execute(query.toString());

            } else if (obj.equals("FUNCTION")) {

                query.append("grant ");

                query.append(right);

                query.append(" ON SPECIFIC FUNCTION ");

                query.append(schema);

                query.append(".");

                query.append(name);

                query.append(" to role ");

                query.append(role);

                query.append(" restrict");

                if (_log.isDebugEnabled()) {
                    _log.debug(query.toString());
                }

                stmt.execute(query.toString());

            }

        } catch (SQLException e) {
            throw new ConnectorException("Cannot Grant Permission:", e);

        } catch (Exception e) {
            throw new ConnectorException("Cannot Grant Permission:", e);
        } finally {
            closeStatement(stmt);
        }

    }

    /**
     * Method to remove group permission.
     *
     * @param role
     *            Role name.
     *
     * @param TargetName
     *            Target Name.
     *
     * @param right
     *            Rights of user.
     *
     * @param con
     *            Connection object.
     */

    private void removeGroupPermission(String role, String TargetName,
                                       String right, Connection con) throws ConnectorException {
        // Splits the target like addGroupPermission. Roles starting with SYSROLE are refused
        // before any statement is built. The role is escaped by doubling its double quotes and is
        // wrapped in double quotes, so MY"ROLE becomes "MY""ROLE" and keeps its exact case. The
        // role kind is matched here as uppercase ROLE.
        String name = null;
        java.util.StringTokenizer st = new java.util.StringTokenizer(
                TargetName, " .");

        String obj = st.nextToken();
        String schema = st.nextToken();
        while (st.hasMoreTokens()) {
            name = st.nextToken();
        }
        StringBuilder query = new StringBuilder();
        Statement stmt = null;
        try {
            if (role.startsWith("SYSROLE")) {
                throw new ConnectorException("You cannot separately "
                        + "revoke the specific privileges inherent"
                        + " in administrative authority.");
            }
            right = quoteForScript(right);
            schema = quoteForScript(schema);
            name = quoteForScript(name);
            role = role.replace("\"", "\"\"");
            stmt = con.createStatement();
            if ((obj.equals("TABLE")) || obj.equals("VIEW")) {
                query.append("REVOKE ");

                query.append(right);

                query.append(" ON ");

                query.append(schema);

                query.append(".");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\"");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());
            } else if (obj.equals("TABLESPACE")) {
                // Tablespace revokes take the tablespace name from the schema token, as the grant
                // does.
                query.append("REVOKE ");
                query.append("USE OF TABLESPACE ");
                query.append(schema);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\"");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());

            } else if (obj.equals("ROLE")) {

                query.append("REVOKE ");

                query.append("ROLE ");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\"");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());

            } else if (obj.equals("INDEX")) {

                query.append("REVOKE ");

                query.append("CONTROL ON INDEX ");

                query.append(schema);

                query.append(".");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\"");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());

            } else if (obj.equals("SCHEMA")) {

                query.append("REVOKE ");

                query.append(right);

                query.append(" ON SCHEMA ");

                query.append(schema);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\"");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());

            } else if (obj.equals("PACKAGE")) {

                query.append("REVOKE ");

                query.append(right);

                query.append(" ON PACKAGE ");

                query.append(schema);

                query.append(".");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);
                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                query.append("\"");

                stmt.execute(query.toString());

            } else if (obj.equals("SEQUENCE")) {

                query.append("REVOKE ");

                query.append(right);

                query.append(" ON sequence ");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\"");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());

            } else if (obj.equals("PROCEDURE")) {

                query.append("REVOKE ");

                query.append(right);

                query.append(" ON PROCEDURE ");

                query.append(schema);

                query.append(".");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\" RESTRICT");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }

                stmt.execute(query.toString());

            } else if (obj.equals("FUNCTION")) {

                query.append("REVOKE ");

                query.append(right);

                query.append(" ON SPECIFIC FUNCTION ");

                query.append(schema);

                query.append(".");

                query.append(name);

                query.append(" FROM ROLE \"");

                query.append(role);

                query.append("\" RESTRICT");

                if (_log.isDebugEnabled()) {
                    _log.debug("Revocation Query is: " + query);
                }
                if (_log.isDebugEnabled()) {
                    _log.debug(query.toString());
                }

                stmt.execute(query.toString());
            }

        } catch (SQLException e) {

            // Both catches keep only the message text in the new ConnectorException.
            throw new ConnectorException(e.getMessage());

        } catch (Exception e) {

            throw new ConnectorException(e.getMessage());
        } finally {
            closeStatement(stmt);
        }

    }

    /**
     * Method to modify user.
     *
     * @param connection
     *            Connection object.
     *
     * @param object
     *            Object Request to be synched.
     *
     * @param isAdd
     *            Boolean to know operation.
     *
     * @param schema
     *            Schema of the account.
     * @throws ConnectorException
     *             if any error occurs.
     */
    private void setUserAttributes(Connection connection,
                                   AbstractRequest object, boolean isAdd, Schema schema)
            throws ConnectorException {

        // Attribute requests are handled before permission requests. With op Add or Set, a Y value
        // collects a DBAUTH authority to grant. With Remove, an N or empty value collects one to
        // revoke. Each request's roles are applied at once through connectionConfiguration.
        // Authorities are batched into one GRANT and one REVOKE after the loop.
        ProvisioningPlan.Operation operation = null;

        String opName = null;

        String target = null;

        String rights = null;

        StringBuilder addUserRights = new StringBuilder();

        StringBuilder remUserRights = new StringBuilder();

        String role = null;
        List<String> roleList = new ArrayList<String>();

        Statement addUserRightStatement = null;
        Statement removeUserRightStatement = null;
        Statement permStatement = null;

        HashMap<AttributeRequest, Object> addRoleMap = new HashMap<AttributeRequest, Object>();

        try {
            if (object.getNativeIdentity() != null) {

                String entity = object.getNativeIdentity();

                if (null != entity) {
                    entity = entity.trim().toUpperCase();

                }
                // The user is trimmed, uppercased and then quoted, so every statement below names
                // the same grantee.
                String grantee = quoteForScript(entity);

                if (object.getAttributeRequests() != null
                        || object.getPermissionRequests() != null) {

                    List<AttributeRequest> attrRequests = object
                            .getAttributeRequests();
                    List<PermissionRequest> permsRequests = object
                            .getPermissionRequests();
                    if (attrRequests != null) {

                        for (AttributeRequest req : attrRequests) {

                            Object val = req.getValue();
                            operation = req.getOp();

                            AttributeRequest temp = req;

                            opName = operation.name();

                            String iiqElement = req.getName();

                            if (val != null) {

                                if (opName.equals("Add") || opName.equals("Set")) {
                                    if (val.toString().equalsIgnoreCase("Y")) {
                                        String appendString = _permissionsTarget
                                                .get(iiqElement);

                                        if (null != appendString) {
                                            addUserRights.append(appendString);
                                            addUserRights.append(" , ");
                                        }

                                    }

                                } else if (opName.equals("Remove")) {

                                    if (val.toString().equalsIgnoreCase("N")
                                            || val.toString()
                                            .equalsIgnoreCase("")) {
                                        String appendString = _permissionsTarget
                                                .get(iiqElement);

                                        if (null != appendString) {
                                            remUserRights.append(appendString);
                                            remUserRights.append(" , ");
                                        }

                                    }

                                }

                                if (req.getName()
                                        .equalsIgnoreCase(ATTR_ROLES)) {
                                    if (val instanceof String) {
                                        role = (String) val;
                                        addRoleMap.put(req, role);

                                    } else if (val instanceof List) {

                                        roleList = (List<String>) val;
                                        addRoleMap.put(temp, roleList);
                                        if (_log.isDebugEnabled()) {
                                            _log.debug("group - " + roleList);
                                        }

                                    }
                                }
                            }

                            // The map is replaced after each use, so one request's roles are never
                            // applied again for a later request.
                            if (!addRoleMap.isEmpty()) {

                                connectionConfiguration(connection, entity,
                                        addRoleMap);
                                addRoleMap = new HashMap<AttributeRequest, Object>();

                            }
                        }

                        // The GRANT runs before the REVOKE. If both lists hold the same authority,
                        // the REVOKE runs last and the authority ends up revoked.
                        if (addUserRights.length() > 0) {
                            addUserRights.deleteCharAt(addUserRights
                                    .lastIndexOf(","));
                            addUserRightStatement = connection
                                    .createStatement();
                            if (_log.isDebugEnabled()) {
                                _log.debug(" GRANT "
                                        + addUserRights.toString()
                                        + " ON DATABASE TO USER " + grantee
                                        + " ");
                            }
                            addUserRightStatement
                                    .execute(" GRANT " + addUserRights.toString()
                                            + " ON DATABASE TO USER " + grantee
                                            + " ");

                            // Close Statement and resultset
                            closeStatement(addUserRightStatement);
                            addUserRightStatement = null;
                        }
                        if (remUserRights.length() > 0) {
                            remUserRights.deleteCharAt(remUserRights
                                    .lastIndexOf(","));
                            removeUserRightStatement = connection
                                    .createStatement();
                            if (_log.isDebugEnabled()) {
                                _log.debug(" REVOKE "
                                        + remUserRights.toString()
                                        + " ON DATABASE FROM USER " + grantee
                                        + " ");
                            }
                            removeUserRightStatement
                                    .execute(" REVOKE "
                                            + remUserRights.toString()
                                            + " ON DATABASE FROM USER " + grantee
                                            + " ");
                            // Close Statement and resultset
                            closeStatement(removeUserRightStatement);
                            removeUserRightStatement = null;
                        }

                    }

                    // Every permission request here is revoked, whatever its operation. Rights are
                    // cut before the colon: for "SELECT : YES ", indexOf gives 7 and substring(0,
                    // 6) gives "SELECT", dropping the blank before the colon. The target is used
                    // whole, as in REVOKE SELECT ON TABLE APP.ORDERS FROM USER <grantee>.
                    if (permsRequests != null) {
                        for (PermissionRequest permsRequest : permsRequests) {
                            if (permsRequest != null) {
                                permStatement = connection.createStatement();

                                target = permsRequest.getTarget();
                                rights = permsRequest.getRights();
                                if (rights.indexOf(":") > -1) {

                                    rights = rights.substring(0, rights
                                            .indexOf(":") - 1);
                                }

                                String quotedRights = quoteForScript(rights);
                                String quotedTarget = quoteForScript(target);

                                // Targets naming a function, procedure or method are revoked with
                                // RESTRICT. Tablespace targets use OF, giving REVOKE USE OF
                                // TABLESPACE <name>. All other targets use ON.
                                if (target.indexOf("FUNCTION") > -1
                                        || target.indexOf("PROCEDURE") > -1
                                        || target.indexOf("METHOD") > -1) {
                                    if (_log.isDebugEnabled()) {
                                        _log.debug(" REVOKE " + quotedRights + " ON "
                                                + quotedTarget + " FROM USER " + grantee
                                                + " RESTRICT ");
                                    }
                                    permStatement.execute(" REVOKE " + quotedRights
                                            + " ON "
                                            + quotedTarget + " FROM USER " + grantee
                                            + " RESTRICT ");

                                } else if (target.indexOf("TABLESPACE") > -1) {
                                    if (_log.isDebugEnabled()) {
                                        _log.debug(" REVOKE " + quotedRights + " OF "
                                                + quotedTarget + " FROM USER " + grantee
                                                + " ");
                                    }
                                    permStatement
                                            .execute(" REVOKE " + quotedRights + " OF "
                                                    + quotedTarget + " FROM USER " + grantee
                                                    + " ");

                                } else {
                                    if (_log.isDebugEnabled()) {
                                        _log.debug(" REVOKE " + quotedRights + " ON "
                                                + quotedTarget + " FROM USER " + grantee
                                                + " ");
                                    }
                                    permStatement
                                            .execute(" REVOKE " + quotedRights + " ON "
                                                    + quotedTarget + " FROM USER " + grantee
                                                    + " ");

                                }

                                // Each permission request's statement is closed and nulled here,
                                // so the finally block below does not close it twice.
                                closeStatement(permStatement);

                                permStatement = null;
                            }
                        }

                    }
                }

            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);

        } finally {
            // Close Statement and resultset
            closeStatement(removeUserRightStatement);
            removeUserRightStatement = null;
            closeStatement(addUserRightStatement);
            addUserRightStatement = null;
            closeStatement(permStatement);
            permStatement = null;

        }

    }

    /**
     * Method to delete the role or account.
     *
     * @param connection
     *            Connection object.
     *
     * @param object
     *            Object Request to be synched.
     * @throws ConnectorException
     *             if any error occurs.
     */
    public void delete(Connection connection, AbstractRequest object)
            throws ConnectorException {

        String deleteRole;
        String deleteUse;
        // The identity is trimmed and uppercased before dispatch.
        List<AttributeRequest> attrRequests = object.getAttributeRequests();
        String identity = object.getNativeIdentity();
        identity = identity.trim().toUpperCase();
        try {
            if ((null != object.getType() && object.getType()
                    .equals("group")) || object.isGroupRequest()) {

                // A role delete needs the DeleteRoleBYdefault attribute set to Y. Without it, the
                // request fails with a message naming that attribute.
                deleteRole = getStringAttribute(DELETE_ROLE);
                if (null == deleteRole
                        || !(deleteRole.equalsIgnoreCase("Y"))) {
                    throw new ConnectorException(DELETE_ROLE
                            + " parameter is not set to Y ");

                }
                deleteRole(connection, attrRequests, identity);
            } else if ((null != object.getType() && object.getType()
                    .equals("account")) || object.isAccountRequest()) {

                // An account delete needs the DeleteDatabaseUserBYdefault attribute set to Y.
                // Without it, the request fails with a message naming that attribute.
                deleteUse = getStringAttribute(DELETE_USER);
                if (null == deleteUse
                        || !(deleteUse.equalsIgnoreCase("Y"))) {
                    throw new ConnectorException(DELETE_USER
                            + " parameter is not set to Y ");

                }
                deleteAccount(connection, attrRequests, identity, object);
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);

        }

    }

    /**
     * Method used for deleting role.
     *
     * @param attrRequests
     *            Attribute request list.
     *
     * @param identity
     *            nativeIdentity specified.
     *
     * @param connection
     *            Connection object.
     */

    public void deleteRole(Connection connection,
            List<AttributeRequest> attrRequests, String identity)
            throws ConnectorException {

        Statement dropRoleStatement = null;

        try {
            // The role name is trimmed and quoted, and one DROP ROLE runs. Its statement is closed
            // in finally even when the drop fails.
            identity = quoteForScript(identity.trim());

            dropRoleStatement = connection.createStatement();
            if (_log.isDebugEnabled()) {
                _log.debug("DROP ROLE " + identity + " ");
            }

            dropRoleStatement.execute("DROP ROLE " + identity + " ");

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Not able to create role." + identity);
                _log.debug("Exception occured.", e);
            }

            throw new ConnectorException(e);

        } finally {
            // close the statement
            closeStatement(dropRoleStatement);

        }

    }

    /**
     * used for deleting account.
     *
     * @param object
     *            Object Request to be synched.
     *
     * @param attrRequests
     *            Attribute request list.
     *
     * @param identity
     *            Identity identity.
     *
     * @param connection
     *            Connection object.
     *
     * @throws ConnectorException if any error occurs.
     */

    public void deleteAccount(Connection connection,
                              List<AttributeRequest> attrRequests, String identity, AbstractRequest object)
            throws ConnectorException {

        // An account delete revokes every privilege the catalog shows for the user, category by
        // category, ending with the database authorities. The op Remove means the perms list stays
        // empty and only fills the method signatures. Every category rethrows its SQLException in
        // this mode, so the first failing category stops the ones after it.
        List<Permission> perms = new ArrayList<Permission>();

        try {

            String op = "Remove";

            // Construct the table, routine, index and packages queries
            db2PermissionsQuery();

            // Revoke perms on the tables and views
            tablePerms(perms, op, identity, connection);

            // Revoke perms on the schemas.
            schemaPerms(perms, op, identity, connection);

            // Revoke perms on indexes
            indexPerms(perms, op, identity, connection);

            // Revoke perms on tablespaces
            tableSpacePerms(perms, op, identity, connection);

            // Revoke perms on routines
            functionPerms(perms, op, identity, connection);
            // Procedures and methods use the same routine query as functions, with routine types P
            // and M.
            procedurePerms(perms, op, identity, connection);
            methodPerms(perms, op, identity, connection);

            // Revoke package and database perms
            packagePerms(perms, op, identity, connection);
            // Database authorities come last, through dbPerms, which always revokes and always
            // rethrows.
            dbPerms(connection, identity);

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);

        }

    }

}
