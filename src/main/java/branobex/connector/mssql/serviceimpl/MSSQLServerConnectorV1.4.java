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
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;

public class MSSQLServerConnectorV1 extends JDBCConnector {

    /**
     * Database names used to recognise user@database identities in enable and disable.
     */
    private HashSet<String> _dbNameList;
    /**
     * Database-role requests split out by populateRoleList, keyed by their attribute request.
     */
    private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;

    private String serverName = null;

    /**
     * The log category is that of MSSQLServerConnector, so output from this class appears under
     * that name.
     */
    private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);

    private void getRoles(java.sql.Connection connection, ResourceObject object)
            throws ConnectorException {
        String sql = null;
        String principal_id = object.getStringAttribute("principal_id");
        String database_name = object.getStringAttribute("database_name");

        // When the database name equals the server name, the principal is a server login, so
        // membership comes from the server catalog views. Otherwise it comes from that database's
        // own role views.
        if (database_name.equals(object.getStringAttribute("server_name"))) {

            sql = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";

        } else if (isIncludedDatabase(database_name)) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(" SELECT rmRoles.role_principal_id,dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
            // A database name cannot be a bound parameter, so it is quoted as an identifier and
            // spliced into the three-part names. Only the member principal id goes through the
            // placeholder.
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_role_members rmRoles LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE member_principal_id = ? ORDER BY role_name");
            sql = sqlBuilder.toString();
        }

        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = getStatement(connection, sql);

            // The principal id is bound as a string for both the server and the database query.
            statement.setString(1, principal_id);

            ArrayList<String> list = new ArrayList<>();

            boolean success = statement.execute();

            if (success) {
                result = executeStatement(statement, true);
                while (result.next()) {
                    String rolename = result.getString("role_name");
                    list.add(rolename);
                }
                // "roles" is set only when at least one membership was found, so an account with
                // no roles has no "roles" attribute at all.
                if (!list.isEmpty()) {
                    object.put("roles", list);
                }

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

    }

    private void getDbFixedRolePerms(Connection connection, ResourceObject object, ArrayList<String> list) throws ConnectorException {

        PreparedStatement fixedRoles = null;
        PreparedStatement rolePerm = null;
        ResultSet fRoles = null;
        ResultSet rolePerms = null;
        try {
            // The fixed-role listing is scanned for the role named by the object. Only that role's
            // permissions are fetched.
            fixedRoles = getStatement(connection, "exec sp_helpdbfixedrole");
            boolean success = fixedRoles.execute();
            if (success) {
                fRoles = executeStatement(fixedRoles, true);

                while (fRoles.next()) {
                    String dbFixedRole = fRoles.getString("DbFixedRole");

                    if (dbFixedRole.equals(object.getStringAttribute("name"))) {
                        rolePerm = getStatement(connection, "exec sp_dbfixedrolepermission ?");
                        rolePerm.setString(1, dbFixedRole);

                        success = rolePerm.execute();
                        if (success) {
                            rolePerms = executeStatement(rolePerm, true);
                            while (rolePerms.next()) {
                                String perm = rolePerms.getString("Permission");
                                // Entries are appended to the caller's list in the form "DATABASE:
                                // <permission>:  ". The server variant uses a "SERVER: " prefix in
                                // the same shape.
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
        }
    }

    private void getServerFixedRolePerms(Connection connection, ResourceObject object, ArrayList<String> list) throws ConnectorException {

        PreparedStatement fixedRolesStmt = null;

        try {
            fixedRolesStmt = getStatement(connection, "exec sp_helpsrvrole");
            boolean success = fixedRolesStmt.execute();
            if (success) {
                ResultSet fRoles = executeStatement(fixedRolesStmt, true);
                String roleName = object.getStringAttribute("name");
                // One prepared statement is reused for every matching role, so only its parameter
                // changes on each pass.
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
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {

        ProvisioningResult result = new ProvisioningResult();
        // The overall status starts as committed. A null plan or an empty request list returns it
        // unchanged.
        result.setStatus("committed");
        if (_log.isDebugEnabled())
            _log.debug("Start provisioning");
        if (plan != null) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("Provisioning plan: ");
                    logPlan(plan);
                }
                /** Get All request of the plan **/
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    ProvisioningResult accountresult = null;
                    // Each request is handled on its own. One failing request does not stop the
                    // ones after it.
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        String objectType = null;
                        objectType = req.getType();
                        // A request with no type is treated as an account.
                        if (objectType == null)
                            objectType = "account";
                        try {
                            accountresult = new ProvisioningResult();
                            /** handle the request **/
                            handleObjectRequest(req);
                            accountresult.setStatus("committed");
                            // A deleted object cannot be read back, so only non-delete operations
                            // return the fresh object in the result.
                            if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                                accountresult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                            }

                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("\nException occured in handling Object Request. ", e);
                            }
                            // On failure the shared plan-level result receives the error and is
                            // attached to the failed request. Every failed request therefore
                            // points at the same result object, which collects all errors.
                            String strActualError = e.getMessage();

                            /** Added error to result **/
                            result.addError(strActualError);
                            shouldRetry(e, null, result);
                            req.setResult(result);
                            continue;
                        }
                        /** Added request result to a plan **/
                        req.setResult(accountresult);
                        /*
                         * roles will be added while create request if in case if user needs to be
                         * provision with roles.
                         */
                        if (req.getResult().getStatus().equals("committed") && req.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && objectType.equals("account")) {
                            getAccountRequest(plan, req);
                        }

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
                result.setStatus("failed");

                // Any failure outside the per-request handling aborts the whole plan. The status
                // set here is not returned to the caller, because the exception propagates.
                throw new GeneralException(e);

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
     * This method handles a single request: create, modify, delete, enable or disable
     * 
     * @param objectReq
     *                  the object request
     * @throws Exception
     *                   the exception
     */

    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        java.sql.Connection connection = null;
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        LoggerUtil.setOperation(op.toString());
        LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
        if (objectReq.isGroupRequest()) {
            LoggerUtil.setObjectType("group");
        } else {
            LoggerUtil.setObjectType("account");
        }
        try {
            // Get the server.Establish the connection and
            // check the target for user management.
            connection = getConnection(getSchema("account"), null);
            // Server and database access are checked before the operation runs, on the same
            // connection.
            getServer(connection);
            checkDatabaseAccess(connection);

            if (op == null || objectReq == null)
                throw new ConnectorException("Request is not provided");

            // Determine request type and call appropriate method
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
                // Enable and Disable are cast to AccountRequest. A group request with either
                // operation fails on the cast, and the failure is wrapped below like any other
                // error.
                case Disable:
                    disable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                case Enable:
                    enable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured.", e);
            // Every failure, including ConnectorException, is rewrapped in a new
            // ConnectorException.
            throw new ConnectorException(e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * This method implements update operation "enable" for a mssql-server
     * account. account object containing info about the account.
     * 
     * @throws ConnectorException
     *                            If any parameters are missing or error occurred
     *                            preparing or
     *                            committing SQL
     * @throws ObjectNotFoundException
     *                                 If account or role is not found.
     *                                 only be applied to an
     *                                 AccountRequests.
     */

    public void enable(Connection connection, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {

        if (_log.isDebugEnabled()) {
            _log.debug("Enter in enable");
        }
        String user = null;
        String type = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();

        try {

            user = account.getNativeIdentity();
            String tempuser = user;

            // The identity is split at the first '@'. For example, "sa@SRV" gives login "sa" and
            // target "SRV", while "a@b@c" gives login "a" and target "b@c".
            if (!user.contains("@")) {
                throw new ConnectorException("nativeIdentity needs to be in form of login@server ");
            } else {
                int delimiterIndex = user.indexOf("@");
                type = user.substring(delimiterIndex + 1, user.length());
                user = user.substring(0, delimiterIndex);

            }

            // Modify | rename ServerAccount
            if (!Util.isEmpty(attrRequests_list)) {
                // Attribute changes, including a rename, are applied before the enabled state is
                // changed.
                modify(connection, account);
            }

            // The server-name match ignores case, but the database-name lookup is case-sensitive.
            // A target that matches neither falls through and nothing is changed.
            if (type != null && serverName.equalsIgnoreCase(type)) {
                enableOrDisableAccount(connection, user, true);
            } else if (type != null && _dbNameList.contains(type)) {
                throw new ConnectorException("Enable functionality not supported for Database User" + tempuser + " ");
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(rs1);
            JdbcUtil.closeStatement(statement1);
        }

    }

    /**
     * This method implements update operation "disable" for a mssql-server
     * account. account objects containing info about the account.
     * 
     * @throws ConnectorException
     *                            If any parameters are missing or there is
     *                            an
     *                            error occurred preparing or committing SQL
     * @throws ObjectNotFoundException
     *                                 If account or role is not found.
     *                                 only be applied to an
     *                                 AccountRequests.
     */
    public void disable(Connection connection, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in disable");
        }
        String user = null;
        String type = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();

        try {

            user = account.getNativeIdentity();
            String tempuser = user;
            if (!user.contains("@")) {

                throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
            } else {
                int delimiterIndex = user.indexOf("@");
                type = user.substring(delimiterIndex + 1, user.length());
                user = user.substring(0, delimiterIndex);

            }
            // Modify | rename ServerAccount
            if (!Util.isEmpty(attrRequests_list)) {
                modify(connection, account);
            }

            if (type != null && serverName.equalsIgnoreCase(type)) {
                enableOrDisableAccount(connection, user, false);
            } else if (type != null && _dbNameList.contains(type)) {
                throw new ConnectorException("Disable functionality not supported for Database User " + tempuser + " ");
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(rs1);
            JdbcUtil.closeStatement(statement1);
        }

    }

    /**
     * This method implements update operation "disable"/"enable" for a mssql-server
     * login.
     * 
     * @throws ConnectorException
     *                            If the login is missing, already in the requested
     *                            state, or an error occurred preparing or
     *                            committing SQL
     */
    private void enableOrDisableAccount(Connection connection, String user, boolean isEnable) throws ConnectorException {
        StringBuilder sqlBuilder = new StringBuilder();

        PreparedStatement stmtEnableOrDisable = null;
        ResultSet rsEnableOrDisable = null;

        try {
            sqlBuilder.append("select is_disabled from sys.server_principals where name = ?");
            String status = sqlBuilder.toString();
            if (user == null) {
                throw new ConnectorException("Did not receive a valid username:" + user);
            }
            stmtEnableOrDisable = getStatement(connection, status);
            stmtEnableOrDisable.setString(1, user);
            rsEnableOrDisable = executeStatement(stmtEnableOrDisable, true);
            if (null != rsEnableOrDisable) {
                StringBuffer queryEnableOrDisable = new StringBuffer("alter login ");

                // is_disabled is read as text, "1" for disabled and "0" for enabled. Asking for
                // the state the login is already in is an error rather than a no-op. No matching
                // row means the login does not exist.
                if (rsEnableOrDisable.next()) {
                    String isDisabled = rsEnableOrDisable.getString("is_disabled");

                    // If is_disabled comes back null, nothing is executed and no error is raised.
                    if (isDisabled != null) {
                        // ALTER LOGIN takes no parameter for the login name, so the name is quoted
                        // as an identifier. For example, is_disabled "1" with isEnable true builds
                        // "alter login <quoted name> enable".
                        queryEnableOrDisable.append(Util.quoteNameSQLObject(user));

                        if (isDisabled.equals("1") && isEnable) {
                            queryEnableOrDisable.append(" enable");
                            if (_log.isDebugEnabled()) {
                                _log.debug("Enable Account Query is: " + queryEnableOrDisable.toString());
                            }
                        } else if (isDisabled.equals("0") && !isEnable) {

                            queryEnableOrDisable.append(" disable");
                            if (_log.isDebugEnabled()) {
                                _log.debug("Disable Account Query is: " + queryEnableOrDisable.toString());
                            }
                        } else if (isEnable) {
                            throw new ConnectorException("The account " + user + " is already Enabled");
                        } else {
                            throw new ConnectorException("The account " + user + " is already Disabled");
                        }

                        stmtEnableOrDisable = getStatement(connection, queryEnableOrDisable.toString());

                        executeStatement(stmtEnableOrDisable, false);
                    }
                } else {
                    throw new ConnectorException("The user " + user + " does not exist on manage system");
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeResult(rsEnableOrDisable);
            JdbcUtil.closeStatement(stmtEnableOrDisable);
        }

    }

    /**
     * Populates the serverRoleList and databaseRoleList
     * 
     * @param addRoleList    : List of current account roles
     * @param serverRoleList : List of server roles
     */
    @SuppressWarnings("unchecked")
    public void populateRoleList(HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleList, HashMap<ProvisioningPlan.AttributeRequest, Object> serverRoleList) throws ConnectorException {

        if (_log.isDebugEnabled()) {
            _log.debug("Enter in populateRoleList");
        }

        // Each value is either a single String or a List of role names, each of the form
        // role@target. The text after the first '@' is compared case-insensitively with
        // serverName. A match goes to serverRoleList under the same attribute request, and
        // anything else goes to _databaseRoleList. For example, with serverName "srv",
        // "sysadmin@SRV" is a server role and "db_owner@hr" is a database role. Values of any
        // other type are ignored. This method adds to _databaseRoleList and never clears it.
        Iterator<Map.Entry<ProvisioningPlan.AttributeRequest, Object>> roles = addRoleList.entrySet().iterator();

        String tempRoleType = null;
        String currRoleName = null;

        while (roles.hasNext()) {
            Map.Entry<ProvisioningPlan.AttributeRequest, Object> roleAttributeRequest = roles.next();
            Object roleName = roleAttributeRequest.getValue();
            if (roleName instanceof String) {
                String tempRoleName = (String) roleName;
                tempRoleType = null;
                // A single name with no '@', or with nothing after it, is rejected.
                if (tempRoleName.contains("@")) {
                    int delimiterIndex = tempRoleName.indexOf("@");
                    tempRoleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
                }
                if (Util.isNothing(tempRoleType)) {
                    throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                } else {
                    if (tempRoleType.equalsIgnoreCase(serverName)) {

                        serverRoleList.put(roleAttributeRequest.getKey(), roleName);
                    } else {
                        _databaseRoleList.put(roleAttributeRequest.getKey(), roleName);
                    }

                }
            }

            if (roleName instanceof List) {
                List<String> tempRoleNameList = (List<String>) roleName;
                List<Object> tempServerList = new ArrayList<>();
                List<Object> tempDatabaseList = new ArrayList<>();

                if (!Util.isEmpty(tempRoleNameList)) {
                    for (int i = 0; i < tempRoleNameList.size(); i++) {

                        currRoleName = tempRoleNameList.get(i);

                        // Unlike a single String, a list entry without '@' is skipped silently.
                        // Only an entry ending in a bare '@' throws.
                        if (currRoleName.contains("@")) {
                            int delimiterIndex = currRoleName.indexOf("@");
                            tempRoleType = currRoleName.substring(delimiterIndex + 1, currRoleName.length());

                            if (Util.isNothing(tempRoleType)) {
                                throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                            } else {
                                if (tempRoleType.equalsIgnoreCase(serverName)) {
                                    tempServerList.add(currRoleName);
                                } else {
                                    tempDatabaseList.add(currRoleName);
                                }
                            }
                        }
                    }

                    // One attribute request can end up in both maps, each holding its own share of
                    // the list. Empty shares are not stored.
                    if (!Util.isEmpty(tempServerList)) {
                        serverRoleList.put(roleAttributeRequest.getKey(), tempServerList);
                    }
                    if (!Util.isEmpty(tempDatabaseList)) {
                        _databaseRoleList.put(roleAttributeRequest.getKey(), tempDatabaseList);
                    }
                }
            }

        }

    }

}
