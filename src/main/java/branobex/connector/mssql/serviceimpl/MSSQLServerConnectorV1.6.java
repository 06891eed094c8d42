package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import branobex.connector.MSSQLServerConnector;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.tools.JdbcUtil;

public class MSSQLServerConnectorV1 extends JDBCConnector {

    JDBCObjectIterator iterator = null;


    private HashSet<String> _dbNameList;
    /**
     * Only databases in this set may receive database-user operations.
     */
    private HashSet<String> _priviledgedDBList;
    /**
     * Pending database role requests, keyed by request, with values of the form role@database.
     * Entries are removed as they are assigned.
     */
    private HashMap<AttributeRequest, Object> _databaseRoleList;
    private String serverName = null;
    private boolean _databaseRolesFlag;

    /**
     * Holds the user@database entries successfully added through Add on this instance.
     */
    private List<String> _returnedPlanList = new ArrayList<String>();

    /**
     * Logs under the MSSQLServerConnector category, so this class shares that category's log
     * settings.
     */
    private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);

    /**
     * Creates, removes or renames database users for an account request from its DBUser attribute
     * requests. Values are user@database strings or lists of them.
     */
    public void createDBUser(Connection connection, AbstractRequest object, String entityCreated, String loginType) throws ConnectorException {
        Operation operation = null;
        String objAttrName = null;
        Object objAttrValue = null;
        ArrayList<Integer> indexList = new ArrayList<Integer>();

        List<String> addroleList = new ArrayList<String>();
        List<String> removeRoleList = new ArrayList<String>();
        List<String> setRoleList = new ArrayList<String>();

        List<String> directRolesList = new ArrayList<String>();

        ArrayList<String> roleList = new ArrayList<String>();
        List directAddDbUserList = new ArrayList<String>();
        List<String> addDbUserList = new ArrayList<String>();
        List directSetDbUserList = new ArrayList<String>();
        List<String> setDbUserList = new ArrayList<String>();
        List directRemoveDbUserList = new ArrayList<String>();
        List<String> removeDbUserList = new ArrayList<String>();
        AttributeRequest addDBUserReq = null;
        AttributeRequest setDBUserReq = null;
        AttributeRequest removeDBUserReq = null;

        try {

            AttributeRequest tempAttribute = null;

            List<AttributeRequest> attrRequests = object.getAttributeRequests();

            ArrayList<String> accountObjectAddRoleList = new ArrayList<String>();

            String name = null;
            String password = null;
            String database_name = null;
            String server_name = null;
            String type_desc = null;
            String dbuser = null;


            if ((object.getType() != null && object.getType().equals("account")) || object.isAccountRequest()) {
                for (AttributeRequest attrRequest : attrRequests) {
                    Object val = attrRequest.getValue();
                    operation = attrRequest.getOp();
                    if (val != null && attrRequest.getName().equalsIgnoreCase("DBUser")) {

                        tempAttribute = attrRequest;

                        if (operation.name().equalsIgnoreCase("Add")) {

                            if (val instanceof String) {
                                dbuser = (String) val;

                                addDbUserList.add(dbuser);


                            } else if (val instanceof List) {
                                // A list value replaces any earlier list for the same operation
                                // rather than merging with it, so the last DBUser list request
                                // wins. Single string values accumulate instead.
                                directAddDbUserList = (List) val;
                            }


                        }
                        if (operation.name().equalsIgnoreCase("Set")) {

                            if (val instanceof String) {
                                dbuser = (String) val;
                                setDbUserList.add(dbuser);


                            } else if (val instanceof List) {
                                directSetDbUserList = (List) val;
                            }


                        }
                        if (operation.name().equalsIgnoreCase("Remove")) {

                            if (val instanceof String) {
                                dbuser = (String) val;
                                removeDbUserList.add(dbuser);

                            } else if (val instanceof List) {
                                directRemoveDbUserList = (List) val;
                            }


                        }
                    }

                }

                // Database users are handled only when the login belongs to this server, compared
                // without regard to case. Operations run in a fixed order: Add, then Remove, then
                // Set.
                if (loginType != null && serverName.equalsIgnoreCase(loginType)) {

                    // A list from a direct request takes precedence over accumulated string values
                    // for the same operation. The two are never applied together.
                    if (!Util.isEmpty(directAddDbUserList)) {
                        int directAddDbUserListCount = directAddDbUserList.size();
                        for (int i = 0; i < directAddDbUserListCount; i++) {
                            // The elements must be Strings. Any other element type throws, and the
                            // exception is rewrapped by the outer catch.
                            addroleList.add((String) directAddDbUserList.get(i));
                        }
                        // The last DBUser request seen (tempAttribute) receives the results of
                        // every operation, whichever request supplied the users.
                        dbUserOperation(connection, addroleList, tempAttribute, entityCreated, Operation.Add);
                    } else if (!Util.isEmpty(addDbUserList)) {
                        dbUserOperation(connection, addDbUserList, tempAttribute, entityCreated, Operation.Add);
                    }
                    if (!Util.isEmpty(directRemoveDbUserList)) {
                        int directRemoveDbUserListCount = directRemoveDbUserList.size();
                        for (int i = 0; i < directRemoveDbUserListCount; i++) {
                            removeRoleList.add((String) directRemoveDbUserList.get(i));
                        }

                        dbUserOperation(connection, removeRoleList, tempAttribute, entityCreated, Operation.Remove);

                    } else if (!Util.isEmpty(removeDbUserList)) {
                        dbUserOperation(connection, removeDbUserList, tempAttribute, entityCreated, Operation.Remove);


                    }


                    if (!Util.isEmpty(directSetDbUserList)) {
                        int directSetDbUserListCount = directSetDbUserList.size();
                        for (int i = 0; i < directSetDbUserListCount; i++) {
                            setRoleList.add((String) directSetDbUserList.get(i));
                        }

                        dbUserOperation(connection, setRoleList, tempAttribute, entityCreated, Operation.Set);

                    } else if (!Util.isEmpty(setDbUserList)) {
                        dbUserOperation(connection, setDbUserList, tempAttribute, entityCreated, Operation.Set);


                    }
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            // Every failure, including one from a null serverName, surfaces as this single
            // ConnectorException with the cause attached.
            throw new ConnectorException("User added but roles not added reason is ", e);
        }


    }

    /**
     * Applies one operation to each user@database entry. Each entry is attempted independently and
     * errors are gathered into one failed result on attributeRequest.
     */
    public void dbUserOperation(Connection connection, List<String> databaseUserList, AttributeRequest attributeRequest, String serverLogin, Operation operationName) throws ConnectorException {
        PreparedStatement dbUserOperationStatement = null, checkDBUserStatement = null;
        String dbuserName = null;
        String database_name = null;
        StringBuffer dbUserOperationQuery = null;
        StringBuffer error = new StringBuffer();
        String tempName = null;
        int delimiterIndex;
        ResultSet checkDBUserResult = null;

        HashMap<AttributeRequest, Object> databaseRoleMap = null;

        if (!Util.isEmpty(databaseUserList)) {
            try {

                int databaseUserListCount = databaseUserList.size();
                for (int i = 0; i < databaseUserListCount; i++) {
                    dbuserName = databaseUserList.get(i);
                    tempName = dbuserName;
                    // Entries have the form user@database and are split at the first '@'. For
                    // example "app_user@Sales" gives user "app_user" and database "Sales".
                    if (dbuserName.contains("@")) {
                        delimiterIndex = dbuserName.indexOf("@");
                        database_name = dbuserName.substring((delimiterIndex + 1), (dbuserName.length()));
                        dbuserName = dbuserName.substring((0), (delimiterIndex));
                    } else {

                        error.append("User name or database name is wrong,");

                    }
                    List<String> databaseList = new ArrayList(_priviledgedDBList);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Database list: " + databaseList);
                    }
                    // Only databases in _priviledgedDBList are touched, matched by exact
                    // case-sensitive comparison. Any other database is reported as an error and
                    // skipped.
                    if (database_name != null && databaseList.contains(database_name)) {
                        try {
                            useDatabase(database_name, connection);

                        } catch (ConnectorException e) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Exception occured.", e);
                            }
                            error.append(e.toString());
                            error.append(",");
                        }
                        try {
                            databaseRoleMap = new HashMap<AttributeRequest, Object>();
                            dbUserOperationQuery = new StringBuffer();
                            if (operationName.toString().equals("Set")) {
                                String oldDBuserName = null;
                                // The database name is placed inside brackets in the SQL text,
                                // because an object name cannot be bound. By this point it can
                                // only be a name found in _priviledgedDBList. The login is bound
                                // as a parameter. The query finds the database user that is mapped
                                // to the login's SID.
                                String checkuser = "SELECT NAME FROM [" + database_name + "].SYS.DATABASE_PRINCIPALS DP WHERE DP.SID =(SELECT SID  FROM [MASTER].SYS.SERVER_PRINCIPALS SP WHERE SP.NAME = ? ) ";
                                checkDBUserStatement = connection.prepareStatement(checkuser);
                                checkDBUserStatement.setString(1, serverLogin);
                                checkDBUserResult = checkDBUserStatement.executeQuery();
                                // Set renames the user already mapped to this login in the target
                                // database. If no user is mapped yet, Set creates one, so Set also
                                // acts as an upsert.
                                if (checkDBUserResult.next()) {
                                    oldDBuserName = checkDBUserResult.getString("NAME");
                                    dbUserOperationQuery.append("ALTER USER ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(oldDBuserName));
                                    dbUserOperationQuery.append(" WITH NAME = ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                } else {
                                    dbUserOperationQuery.append("CREATE USER ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                    dbUserOperationQuery.append(" FOR LOGIN ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
                                }

                            } else if (operationName.toString().equals("Add")) {
                                // When role provisioning is on, Add creates the user only if at
                                // least one requested role names this database. Otherwise it
                                // records an error and leaves the query empty, so nothing runs for
                                // that entry.
                                if (_databaseRolesFlag) {
                                    databaseRoleMap = getAllDBRolesForSingleDBUser(database_name);
                                    if (!Util.isEmpty(databaseRoleMap)) {
                                        dbUserOperationQuery.append("CREATE USER ");
                                        dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                        dbUserOperationQuery.append(" FOR LOGIN ");
                                        dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
                                    } else {
                                        error.append("Invalid Database user account ");
                                        error.append(tempName);
                                        error.append(" for provided Database Roles,");
                                    }
                                } else {
                                    dbUserOperationQuery.append("CREATE USER ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                    dbUserOperationQuery.append(" FOR LOGIN ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
                                }


                            } else if (operationName.toString().equals("Remove")) {
                                dbUserOperationQuery.append("DROP USER ");
                                dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                            }
                            if (_log.isDebugEnabled()) {
                                _log.debug("Query to perform DB user operation is : " + dbUserOperationQuery);
                            }

                            // An empty query means no statement applies, for example Add when none
                            // of the requested roles name this database.
                            if (!Util.isEmpty(dbUserOperationQuery.toString())) {

                                dbUserOperationStatement = getStatement(connection, dbUserOperationQuery.toString());
                                executeStatement(dbUserOperationStatement, false);

                                if (operationName.toString().equalsIgnoreCase("Add")) {
                                    // Only successful Adds are recorded, as the original
                                    // "user@database" text. The list is a field, so it keeps
                                    // growing across calls on this instance.
                                    _returnedPlanList.add(tempName);

                                }

                                if (!Util.isEmpty(databaseRoleMap)) {
                                    parseRoleList(connection, dbuserName, databaseRoleMap, database_name);
                                }
                            }
                        } catch (ConnectorException exception) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Exception occured.", exception);
                            }
                            String message = "already exists in the current database";
                            // An "already exists" failure counts as success only when database
                            // roles are being provisioned. The Add is still recorded and the roles
                            // are still granted to the existing user. Any other failure is
                            // collected and the loop moves on to the next entry.
                            if (exception.toString().contains(message) && _databaseRolesFlag && !Util.isEmpty(dbUserOperationQuery.toString())) {
                                if (operationName.toString().equalsIgnoreCase("Add")) {
                                    _returnedPlanList.add(tempName);
                                }
                                if (!Util.isEmpty(databaseRoleMap)) {
                                    parseRoleList(connection, dbuserName, databaseRoleMap, database_name);

                                }

                            } else {

                                error.append(exception.toString());
                                error.append(",");
                            }


                        }
                    } else {

                        error.append(" Either database name is not provided in include database list or database name is invalid ,");
                    }

                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                error.append(" Adding ");
                error.append(tempName);
                error.append(" with invalid database ");


            } finally {
                JdbcUtil.closeStatement(dbUserOperationStatement);
                JdbcUtil.closeStatement(checkDBUserStatement);
                JdbcUtil.closeResult(checkDBUserResult);
                if (!Util.isNothing(error.toString())) {
                    // Every message appended to error ends in a separator (a comma, or a space
                    // after "with invalid database"), so dropping the last character trims it. For
                    // example "User name or database name is wrong," becomes "User name or
                    // database name is wrong". Any collected error marks the caller's attribute
                    // request as failed instead of throwing.
                    String errorMessage = error.substring(0, (error.length() - 1));
                    ProvisioningResult pr = new ProvisioningResult();
                    pr.setStatus("failed");
                    pr.addError(errorMessage);
                    attributeRequest.setResult(pr);
                }
            }
        }


    }

    /**
     * Returns the pending role requests that name the given database after '@', matched without
     * regard to case.
     */
    private HashMap<AttributeRequest, Object> getAllDBRolesForSingleDBUser(String database_name) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in getAllDBRolesForSingleDBUser ");
        }
        ArrayList<String> roleList = new ArrayList<String>();
        HashMap<AttributeRequest, Object> databaseRoleMap = new HashMap<AttributeRequest, Object>();
        HashMap<AttributeRequest, Object> tempDBRoleList = new HashMap<AttributeRequest, Object>();

        String roleType = null;
        int delimiterIndex;
        // Iterate over a copy because matching entries are removed from _databaseRoleList inside
        // the loop. Removing them during iteration of the live map would throw
        // ConcurrentModificationException.
        tempDBRoleList.putAll(_databaseRoleList);


        Iterator<Map.Entry<AttributeRequest, Object>> databaseRoles = tempDBRoleList.entrySet().iterator();
        while (databaseRoles.hasNext()) {
            Map.Entry<AttributeRequest, Object> dbRole = databaseRoles.next();

            Object roleName = dbRole.getValue();

            if (roleName instanceof String) {
                String tempRoleName = roleName.toString();
                if (tempRoleName.contains("@")) {

                    delimiterIndex = tempRoleName.indexOf("@");
                    roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                }
                if (roleType.equalsIgnoreCase(database_name)) {
                    databaseRoleMap.put(dbRole.getKey(), roleName);
                    // String-valued role requests are consumed once their database is handled, so
                    // a later user in another database does not pick them up again. List-valued
                    // requests are never removed here.
                    _databaseRoleList.remove(dbRole.getKey());
                    if (_log.isDebugEnabled()) {
                        _log.debug("Removed Role from DB Role list  " + databaseRoleMap);
                    }

                }
            }

            if (roleName instanceof List) {
                List<String> roleNameList = (List) roleName;
                Iterator<String> iterator = roleNameList.iterator();
                while (iterator.hasNext()) {
                    String tempRoleName = iterator.next();
                    if (tempRoleName.contains("@")) {

                        delimiterIndex = tempRoleName.indexOf("@");
                        roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                    }
                    if (roleType.equalsIgnoreCase(database_name)) {
                        // If any element of a list names this database, the whole list is mapped
                        // under its request, not just the matching element.
                        databaseRoleMap.put(dbRole.getKey(), roleName);

                    }

                }


            }
        }
        return databaseRoleMap;
    }

    /**
     * Creates a database user for the login in each database named by the pending role requests,
     * then assigns the roles.
     */
    private void createDBUsersToAssignDatabaseRoles(Connection connection, String serverLogin) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in createDBUsersToAssignDatabaseRoles ");
        }
        HashMap<AttributeRequest, Object> tempDBRoleList = new HashMap<AttributeRequest, Object>();
        HashMap<AttributeRequest, Object> pendingRolesList = new HashMap<AttributeRequest, Object>();
        String roleType = null;
        int delimiterIndex;
        // Iterate over a copy so that dbUserOperation and parseRoleList can change
        // _databaseRoleList during the loop.
        tempDBRoleList.putAll(_databaseRoleList);
        if (_log.isDebugEnabled()) {
            _log.debug(" DB Role list for which we need to create DB user accounts " + _databaseRoleList);
        }

        Iterator<Map.Entry<AttributeRequest, Object>> databaseRoles = tempDBRoleList.entrySet().iterator();
        ArrayList<String> databaseNames = new ArrayList<String>();
        while (databaseRoles.hasNext()) {
            Map.Entry<AttributeRequest, Object> dbRole = databaseRoles.next();
            Object roleName = dbRole.getValue();
            if (roleName instanceof String) {
                List<String> createDBUserList = new ArrayList<String>();
                String tempRoleName = roleName.toString();
                if (tempRoleName.contains("@")) {

                    delimiterIndex = tempRoleName.indexOf("@");
                    roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                    if (databaseNames.contains(roleType)) {

                        databaseNames.remove(roleType);
                        createDBUserList.clear();
                    } else {
                        databaseNames.add(roleType);
                        // The entry is built in the user@database form that dbUserOperation
                        // splits, using the server login as the database user name.
                        createDBUserList.add(serverLogin + "@" + roleType);
                    }
                }
                if (databaseNames.contains(roleType)) {

                    {
                        if (_log.isDebugEnabled()) {
                            _log.debug("Create the database user for database " + roleType);
                        }
                        // Results of creating the user are reported on the role request that
                        // caused it.
                        dbUserOperation(connection, createDBUserList, dbRole.getKey(), serverLogin, Operation.Add);

                    }
                }

            }

            if (roleName instanceof List) {
                List<String> createDBUserList = new ArrayList<String>();
                List<String> roleNameList = (List) roleName;
                Iterator<String> iterator = roleNameList.iterator();
                while (iterator.hasNext()) {
                    String tempRoleName = iterator.next();
                    if (tempRoleName.contains("@")) {
                        delimiterIndex = tempRoleName.indexOf("@");
                        roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                        if (databaseNames.contains(roleType)) {
                            pendingRolesList.put(dbRole.getKey(), tempRoleName);
                            databaseNames.remove(roleType);
                            createDBUserList.clear();
                        } else {
                            databaseNames.add(roleType);
                            createDBUserList.add(serverLogin + "@" + roleType);

                        }
                    }
                    if (databaseNames.contains(roleType)) {
                        {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Create the database user for database " + roleType);
                            }
                            dbUserOperation(connection, createDBUserList, dbRole.getKey(), serverLogin, Operation.Add);

                        }

                    } else {
                        parseRoleList(connection, (serverLogin + "@" + roleType), pendingRolesList, roleType);

                    }

                }


            }

        }


    }

    /**
     * Changes the password of the server login named by a native identity of the form
     * login@server.
     */
    public void updatePassword(Connection connection, AbstractRequest object, String entityCreated)
            throws ConnectorException {

        PreparedStatement statement = null;
        String name = "";
        String database_name = null;
        StringBuilder sqlBuilder;
        String alterLoginPasswordQuery = "";
        int delimiterIndex;
        String tempname = null;
        String password = "";
        try {

            if ((object.getType() != null && object.getType().equals("account")) || object.isAccountRequest()) {
                List<AttributeRequest> attrRequests = object.getAttributeRequests();
                String data = object.getNativeIdentity();
                if (data != null) {
                    if (!data.contains("@")) {
                        // The native identity must carry a server after '@'. This and the other
                        // throws below are caught by the outer catch, which adds its own
                        // "Exception occured." prefix.
                        throw new ConnectorException("nativeIdentity needs to be in form of login@server ") ;
                    }
                    tempname = data;
                    delimiterIndex = data.indexOf("@");
                    database_name = data.substring((delimiterIndex + 1), (data.length()));
                    name = data.substring((0), (delimiterIndex));
                }

                // Passwords are changed only for server logins, meaning the suffix equals
                // serverName ignoring case. A database user, meaning a suffix in _dbNameList, is
                // rejected explicitly. Any other or missing identity is rejected as invalid.
                if (database_name != null && serverName.equalsIgnoreCase(database_name)) {

                    for (AttributeRequest attrRequest : attrRequests) {
                        Object val = attrRequest.getValue();

                        if (val != null && attrRequest.getName().equalsIgnoreCase("password")) {

                            if (val instanceof String) {

                                // If several password attributes are present, the last String
                                // value wins.
                                password = (String) val;
                            }
                        }
                    }
                    if (password != null && name != null) {
                        try {
                            sqlBuilder = new StringBuilder();
                            sqlBuilder.append("ALTER LOGIN ");
                            sqlBuilder.append(Util.quoteNameSQLObject(name));
                            sqlBuilder.append(" WITH PASSWORD ='");
                            sqlBuilder.append(Util.quoteSQLPassword(password));
                            sqlBuilder.append("'");
                            alterLoginPasswordQuery = sqlBuilder.toString();
                            String maskedPasswordString;
                            if (null != password) {
                                // Only the masked copy of the statement is ever logged. The
                                // statement that is executed keeps the real password.
                                maskedPasswordString = alterLoginPasswordQuery.toString().replace(password, "********");
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Update Password query is: " + maskedPasswordString);
                                }
                            }
                            statement = getStatement(connection, alterLoginPasswordQuery);
                            executeStatement(statement, false);

                        } catch (ConnectorException e) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Exception occured.", e);
                            }
                            // The cause is folded into the message text rather than chained, so
                            // only its toString survives.
                            throw new ConnectorException("Exception occured." + e);
                        }

                    }

                } else if ((database_name != null) && (_dbNameList.contains(database_name)) && (tempname != null)) {
                    throw new ConnectorException("Set password operation not suppoted for Database user " + tempname + " ") ;
                } else {
                    throw new ConnectorException("Not valid account provided,provided is " + tempname + " ") ;
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException("Exception occured." + e);
        }
    }


}
