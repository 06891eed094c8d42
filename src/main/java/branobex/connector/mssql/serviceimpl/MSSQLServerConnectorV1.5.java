package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.MSSQLServerConnector;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.JdbcUtil;

/**
 * Provisions SQL Server logins, database and application roles, and role memberships. Native
 * identities have the form name@target, where the target is either serverName (server level) or a
 * database name.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {

    private HashSet<String> _dbNameList;

    private HashSet<String> _priviledgedDBList;

    private  HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;

    /**
     * create and the role helpers dereference this value, so it must be set before they run. It is
     * compared with the part after "@".
     */
    private String serverName = null;

    //flag set when database level roles are to be provisioned
    private boolean _databaseRolesFlag;

    /**
     * The logger uses the MSSQLServerConnector category, so logging configured for that class
     * applies here.
     */
    private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);
    public void create(Connection connection, ProvisioningPlan.AbstractRequest object) throws ConnectorException {

        if(_log.isDebugEnabled()) _log.debug("Enter in create");
        // This is instance state, so it is reset on every call to keep one request from affecting
        // the next.
        _databaseRolesFlag = false;
        PreparedStatement statement = null;
        String sql = null;
        ProvisioningPlan.Operation operation = null;
        String entityCreated = null;
        String role = null;
        List<String> roleList = null;
        try {

            List<ProvisioningPlan.AttributeRequest> attrRequests = object.getAttributeRequests();
            ProvisioningPlan.AttributeRequest temp = null;
            HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
            HashMap<ProvisioningPlan.AttributeRequest, Object> serverRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
            roleList = new ArrayList<String>();
            String name = null;
            String password = null;
            String database_name = null;
            String server_name = null;
            String type_desc = null;
            String svrLogin = null;
            String maskedPasswordString = null;
            if ((object.getType() != null && object.getType().equals("group")) || (object.isGroupRequest())) {
                // The exception is wrapped by the catch below into a ConnectorException.
                if (Util.size(attrRequests) == 0) {
                    throw(new Exception(
                            "GroupRequest for ["
                                    + object.getNativeIdentity()
                                    + "] for ["
                                    + object.getApplication()
                                    + "] did not have any attribute requests."));
                }
                for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
                    if (attrRequest.getName().equalsIgnoreCase("native_identity")) {
                        name = (String) attrRequest.getValue();
                        if(!name.contains("@")){
                            throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                        }
                        else{
                            // The split is at the first "@". For example, "sales@HR" gives name
                            // "sales" and database "HR", and "a@b@c" gives name "a" and database
                            // "b@c".
                            int delimiterIndex = name.indexOf("@");
                            database_name = name.substring(delimiterIndex+1,name.length());
                            name = name.substring(0,delimiterIndex);
                            // The native identity is rewritten as name@database so it matches the
                            // parsed parts.
                            object.setNativeIdentity(name+"@"+database_name);
                        }
                        if(_log.isDebugEnabled()) _log.debug("Group Name - " + name);
                    }
                    if (attrRequest.getName().equalsIgnoreCase("type_desc")) {
                        type_desc = (String) attrRequest.getValue();
                        if(_log.isDebugEnabled()) _log.debug("type_desc - "+ type_desc);
                    }
                    if (attrRequest.getName().equalsIgnoreCase("password")) {
                        password = (String) attrRequest.getValue();
                    }
                }
                // Group targets are compared with serverName case-sensitively here. Groups may
                // only be created in a database, never at server level.
                if (database_name != null && serverName.equals(database_name))
                    throw  new ConnectorException("Server Group name can not be added");
                // A group can only be created in a database listed in _priviledgedDBList.
                if (database_name == null || !_priviledgedDBList.contains(database_name)){
                    throw  new ConnectorException("Group name or database name is not valid");
                }
                if (type_desc.equalsIgnoreCase("DATABASE_ROLE")) {
                    if (database_name == null || name == null) {
                        throw new ConnectorException("Group name or database name is not provided");
                    } else {
                        StringBuilder sqlBuilder = new StringBuilder();
                        // The connection is switched to the target database before the statement
                        // runs, so the role is created there.
                        useDatabase(database_name, connection);
                        sqlBuilder.append("CREATE ROLE ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sql = sqlBuilder.toString();
                    }
                }
                else if(type_desc.equalsIgnoreCase("APPLICATION_ROLE")){
                    if (database_name == null || name == null||password == null) {
                        throw new ConnectorException("Group name or database name or password is not provided");
                    } else {
                        StringBuilder sqlBuilder = new StringBuilder();
                        useDatabase(database_name, connection);
                        sqlBuilder.append("CREATE APPLICATION ROLE ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sqlBuilder.append("with password = '");
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        sqlBuilder.append("'");
                        sql = sqlBuilder.toString();
                    }
                }
                // Any other type_desc leaves sql null. Nothing is executed, and create returns
                // without error.
                if (sql != null) {
                    if (null != password) {
                        // Every occurrence of the raw password is masked before the statement is
                        // logged.
                        maskedPasswordString = sql.toString().replace(password, "********");
                        if (_log.isDebugEnabled()) {
                            _log.debug("Query to Create entitlement is " + maskedPasswordString);
                        }
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("Query to Create entitlement is " + sql);
                        }
                    }
                    statement = getStatement(connection, sql);
                    executeStatement(statement, false);
                }
            } else if ((object.getType() != null && object.getType().equals("account")) || (object.isAccountRequest())) {
                // For accounts, the identity comes from the request itself. If it is null, name
                // and database_name stay null and the request ends in "Invalid Server name given".
                String data = object.getNativeIdentity();
                if (data != null) {
                    if (!data.contains("@")) {
                        throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                    } else {
                        int delimiterIndex = data.indexOf("@");
                        database_name = data.substring(delimiterIndex + 1, data.length());
                        name = data.substring(0, delimiterIndex);
                    }
                }
                // Only roles, password and type_desc are read, and null values are skipped. Each
                // roles request is kept under its own AttributeRequest so its result can be set
                // individually.
                for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
                    temp = attrRequest;
                    Object val = attrRequest.getValue();
                    if (val != null) {
                        if(attrRequest.getName().equalsIgnoreCase("roles")) {
                            if (val instanceof String) {
                                role = (String) val;
                                addRoleList.put(attrRequest, role);
                            } else if (val instanceof List) {
                                roleList = (List<String>) val;
                                addRoleList.put(temp, roleList);
                                if (_log.isDebugEnabled())
                                    _log.debug("group - " + roleList);
                            }
                        }
                       if (attrRequest.getName().equalsIgnoreCase("password")) {
                           if (val instanceof String) {
                               password = (String) val;
                           }
                       }
                        if (attrRequest.getName().equalsIgnoreCase("type_desc")) {
                            if(val instanceof String) {
                                type_desc = (String) val;
                            }
                            if (_log.isDebugEnabled()) _log.debug("type_desc - " + type_desc);
                        }
                    }
                }
                // Logins are created only when the identity's target is the server name, compared
                // ignoring case.
                if(database_name!= null && serverName.equalsIgnoreCase(database_name)){
                    if (type_desc.equalsIgnoreCase("WINDOWS_LOGIN")){
                        if(name == null){
                            throw new ConnectorException("User name is not provided");
                        }
                        entityCreated = name;
                        sql = null;
                        StringBuilder sqlBuilder = new StringBuilder();
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sqlBuilder.append(" from windows");
                        sql = sqlBuilder.toString();
                    }
                    else if (type_desc.equalsIgnoreCase("SQL_LOGIN")){
                        if (name == null || password == null){
                            throw new ConnectorException("User name or password is not provided");
                        }
                        entityCreated = name;
                        sql = null;
                        StringBuilder sqlBuilder = new StringBuilder();
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sqlBuilder.append(" with password='");
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        sqlBuilder.append("'");
                        sql = sqlBuilder.toString();
                    }
                    // If type_desc is neither login type, no login is created and requested roles
                    // are ignored.
                    if (sql != null) {
                        if (null != password) {
                            maskedPasswordString = sql.toString().replace(password, "********");
                            if (_log.isDebugEnabled()) {
                                _log.debug("Create Account Query is " + maskedPasswordString);
                            }
                        } else {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Create Account Query is " + sql);
                            }
                        }
                        statement = getStatement(connection, sql);
                        executeStatement(statement, false);
                        //Add Role
                        if (!Util.isEmpty(addRoleList)) {
                            // This is recreated before populateRoleList, whose output is read back
                            // from it below. Because it is instance state, leftovers from an
                            // earlier call would otherwise be provisioned again.
                            _databaseRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
                            populateRoleList(addRoleList, serverRoleList);
                            if (!Util.isEmpty(serverRoleList)) {
                                if (_log.isDebugEnabled()) _log.debug("Server role list is " + serverRoleList);
                                // database_name equals serverName here, so parseRoleList handles
                                // roles suffixed with the server name as server roles and the
                                // other suffixes as database roles.
                                parseRoleList(connection, name, serverRoleList, database_name);
                            }
                            if (!Util.isEmpty(_databaseRoleList)) {
                                if (_log.isDebugEnabled()) _log.debug("Database role list is " + _databaseRoleList);
                                _databaseRolesFlag = true;
                            }
                        }
                        //For database credentials provisioning
                        if (!Util.isNothing(entityCreated) && !Util.isNothing(database_name)) {
                            createDBUser(connection, object, entityCreated, database_name);
                        }
                        //For database role provisioning
                        if (!Util.isEmpty(_databaseRoleList)) {
                            createDBUsersToAssignDatabaseRoles(connection, entityCreated);
                        }
                    }
                }
                else if (database_name != null && _dbNameList.contains(database_name)){
                    throw new ConnectorException("Creation of SQL_USER or WINDOWS_USER is not supported");
                }
                else{
                    throw new ConnectorException("Invalid Server name given");
                }
            }
        } catch (Exception e) {
            // Every failure, including a ConnectorException, is wrapped once more in a new
            // ConnectorException.
            if(_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally{
            JdbcUtil.closeStatement(statement);
        }
    }
    /**
     * A role is granted to entity at server level when database_name is the server name, or in an
     * included database otherwise. Errors are not thrown but set as a failed result on temp.
     */
    private void addRoleToLogin(Connection connection,
                                ProvisioningPlan.AttributeRequest temp,
                                String rolename,
                                String entity,
                                String database_name) throws ConnectorException {
        if(_log.isDebugEnabled()) _log.debug("Enter in AddRoleToLogin");
        PreparedStatement validateRoleStatement = null;
        PreparedStatement addRoleStatement = null;
        ResultSet validateRoleResult = null;
        String error = null;
        String addRoleQuery = null;
        String isApplicationRole = null;
        String isDatabaseRole = null;
        String ValidateRoleQuery = null;
        try {
            if(database_name!= null && serverName.equalsIgnoreCase(database_name)) {
                ValidateRoleQuery = "SELECT * FROM sys.server_principals where type='R'and name= ?";
                validateRoleStatement = getStatement(connection, ValidateRoleQuery);
                validateRoleStatement.setString(1,rolename);
                validateRoleResult = executeStatement(validateRoleStatement, true);
                // The role is granted only if a server role of that name exists. With no matching
                // row, nothing is added and no error is recorded.
                while (validateRoleResult.next()) {
                    addRoleQuery = "sp_addsrvrolemember ?,? ";
                    if (_log.isDebugEnabled())
                        _log.debug("Add Server Role to Login Query is " + addRoleQuery);
                    addRoleStatement = getStatement(connection, addRoleQuery);
                    addRoleStatement.setString(1,entity);
                    addRoleStatement.setString(2,rolename);
                    executeStatement(addRoleStatement, false);
                }
            }
            else if(database_name != null && (isIncludedDatabase(database_name))){
                useDatabase(database_name,connection);
                addRoleQuery = "select name,isapprole,issqlrole from sys.sysusers where name=? ";
                addRoleStatement = getStatement(connection,addRoleQuery);
                addRoleStatement.setString(1,rolename);
                validateRoleResult = executeStatement(addRoleStatement,true);
                while (validateRoleResult.next()){
                    isApplicationRole = validateRoleResult.getString("isapprole");
                    isDatabaseRole = validateRoleResult.getString ("issqlrole");
                    // Application roles are rejected. The flags are compared as the string "1" as
                    // returned by sys.sysusers.
                    if(isApplicationRole.equals("1"))
                    {
                        throw  new ConnectorException("Granting application role is not supported");
                    }
                    else if(isDatabaseRole.equals("1"))
                    {
                        addRoleQuery = "sp_addrolemember ? ,?";
                        if (_log.isDebugEnabled())
                            _log.debug("Add Database Role to Login Query is " + addRoleQuery);
                    }
                    addRoleStatement = getStatement(connection,addRoleQuery);
                    // sp_addrolemember takes the role first and the member second, the reverse of
                    // sp_addsrvrolemember above.
                    addRoleStatement.setString(1,rolename);
                    addRoleStatement.setString(2,entity);
                    executeStatement(addRoleStatement,false);
                }
            }
            else {
                throw new ConnectorException("Database or Role is not valid for account " + entity);
            }
        } catch (Exception e){
            if(_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            if (error != null && error.length() > 0) {
                error = error + e.toString() + ",";
            } else {
                error = e.toString() + ",";

            }

        }
        finally {
            JdbcUtil.closeStatement(validateRoleStatement);
            JdbcUtil.closeStatement(addRoleStatement);
            JdbcUtil.closeResult(validateRoleResult);
            if (error != null && error.length() > 0) {
                error = error.substring(0, error.length() - 1);
                ProvisioningResult provisioningResult = new ProvisioningResult();
                provisioningResult.setStatus("failed");
                provisioningResult.addError(error);
                // Failures are recorded on the attribute request rather than thrown, so the caller
                // can carry on with the remaining roles.
                temp.setResult(provisioningResult);
            }
        }

    }
    /**
     * This mirrors addRoleToLogin: the target is either the server name (a server role) or an
     * included database (a database role). Any failure becomes a failed result on temp instead of
     * an exception.
     */
    private void removeRoleFromLogin(Connection connection,
                                ProvisioningPlan.AttributeRequest temp,
                                String rolename,
                                String entity,
                                String database_name) throws ConnectorException {
        if (_log.isDebugEnabled()) _log.debug("Enter in removeRoleFromLogin");
        String removeRoleQuery = null ;
        String error=null;
        StringBuilder sqlBuilder;
        PreparedStatement removeRoleStatement = null;
        try{
            if(database_name!= null && serverName.equalsIgnoreCase(database_name)){
                removeRoleQuery = "sp_dropsrvrolemember @loginame = ?, @rolename =?";
                if (_log.isDebugEnabled())
                    _log.debug("Remove ServerRole member query is: " + removeRoleQuery);
                removeRoleStatement = getStatement(connection,removeRoleQuery);
                removeRoleStatement.setString(1,entity);
                removeRoleStatement.setString(2,rolename);
                executeStatement(removeRoleStatement,false);
            }
            else if(database_name != null && (isIncludedDatabase(database_name))){
                useDatabase(database_name,connection);
                sqlBuilder = new StringBuilder();
                sqlBuilder.append("sp_droprolemember  @rolename =?,");
                sqlBuilder.append("@membername = ? ");
                removeRoleQuery = sqlBuilder.toString();
                if (_log.isDebugEnabled())
                    _log.debug("Remove Database member query is: " + removeRoleQuery);
                removeRoleStatement = getStatement(connection,removeRoleQuery);
                // sp_droprolemember takes the role first, unlike sp_dropsrvrolemember above.
                // Unlike the add path, no existence check is made.
                removeRoleStatement.setString(1,rolename);
                removeRoleStatement.setString(2,entity);
                executeStatement(removeRoleStatement,false);
            }
            else {
                throw new ConnectorException("Database or Role is not valid for account " + entity);
            }
       }catch (Exception e){
            if(_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            if (error != null && error.length() > 0) {
                error = error + e.toString() + ",";
            } else {
                error = e.toString() + ",";
            }
        }finally {
            JdbcUtil.closeStatement(removeRoleStatement);
           if (error != null && error.length() > 0) {
            error = error.substring(0, error.length() - 1);
            ProvisioningResult provisioningResult = new ProvisioningResult();
            provisioningResult.setStatus("failed");
            provisioningResult.addError(error);
            temp.setResult(provisioningResult);
           }
        }
    }

    /**
     * Each role value is "role@target", and entityType is the target the account lives on. Roles
     * are added or removed according to the attribute request's operation. Each role gets its own
     * result on the request.
     */
    private void parseRoleList(Connection connection, String entity, HashMap<ProvisioningPlan.AttributeRequest, Object> roleListHashMap, String entityType) throws ConnectorException {
        if (_log.isDebugEnabled()) _log.debug("Enter in parseRoleList ");
        String roleName = null;
        String roleType = null;
        String error = null;
        int addRoleListSize;
        List<String> roleList;
        List<String> valueList = new ArrayList<String>();
        ProvisioningPlan.AttributeRequest temp = null;
        ProvisioningPlan.Operation opName = null;
        String operationName = null;
        StringBuilder errorBuilder = new StringBuilder();
        try {
            // Only the part before "@" is used as the principal name. For example, "bob@SRV"
            // becomes "bob".
            if (entity.contains("@")) {
                int delimiterIndex = entity.indexOf("@");
                entity = entity.substring(0, delimiterIndex);
            }
            for (Map.Entry<ProvisioningPlan.AttributeRequest, Object> next : roleListHashMap.entrySet()) {
                errorBuilder = new StringBuilder();
                roleList = new ArrayList<String>();

                addRoleListSize = 0;
                temp = next.getKey();
                opName = temp.getOperation();
                operationName = opName.name();
                Object value = next.getValue();
                if (value instanceof String) {
                    roleList.add((String) value);
                } else if (value instanceof List) {
                    valueList = (List<String>) value;
                    if (!valueList.isEmpty()) {
                        for (int i = 0; i < valueList.size(); i++) {
                            roleList.add((valueList.get(i)));
                        }
                    }
                }
                addRoleListSize = roleList.size();
                for (int i = 0; i < addRoleListSize; i++) {
                    errorBuilder = new StringBuilder();
                    roleName = roleList.get(i);
                    roleType = null;
                    if (roleName != null) {
                        // The string is split at the first "@". For example, "db_datareader@HR"
                        // gives roleName "db_datareader" and roleType "HR".
                        if (roleName.contains("@")) {
                            int delimiterIndex = roleName.indexOf("@");
                            roleType = roleName.substring(delimiterIndex + 1, roleName.length());
                            roleName = roleName.substring(0, delimiterIndex);
                        } else {
                            // Without "@", roleType stays null, so the branch below adds its own
                            // message as well. Both texts end up in one failed result.
                            errorBuilder.append("Role name is wrong,");
                        }
                        if (roleType != null && roleName != null) {
                            // The role's target must match entityType exactly and
                            // case-sensitively. For example, "sysadmin@SRV" is applied directly
                            // when entityType is "SRV".
                            if (entityType.equals(roleType)) {
                                // Membership of public cannot be changed, so it gets a warning
                                // without a failed status and the next role is processed.
                                if (roleName.equalsIgnoreCase("public")) {
                                    ProvisioningResult pr = new ProvisioningResult();
                                    pr.addWarning("Membership of the public role cannot be changed. ");
                                    temp.setResult(pr);
                                    continue;
                                } else if (operationName.equalsIgnoreCase("Add")) {
                                    addRoleToLogin(connection, temp, roleName, entity, roleType);
                                } else if (operationName.equalsIgnoreCase("Remove")) {
                                    removeRoleFromLogin(connection, temp, roleName, entity, roleType);
                                }
                            } else if (serverName.equals(entityType)) {
                                // The map is replaced with this single role on every pass, so
                                // createDBUsersToAssignDatabaseRoles only sees the current role
                                // and not earlier ones. The flag is set so that call treats the
                                // entry as a database role.
                                _databaseRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
                                _databaseRoleList.put(temp, roleName + "@" + roleType);
                                _databaseRolesFlag = true;
                               createDBUsersToAssignDatabaseRoles(connection, entity);
                            } else {
                                errorBuilder.append(" ");
                                errorBuilder.append(roleName);
                                errorBuilder.append(" is not valid role for account ");
                                errorBuilder.append(entity);
                                errorBuilder.append(" ");
                                // Drops the trailing space. For example, " x is not valid role for
                                // account bob " becomes " x is not valid role for account bob".
                                error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
                                ProvisioningResult provisioningResult = new ProvisioningResult();
                                provisioningResult.setStatus("failed");
                                provisioningResult.addError(error);
                                temp.setResult(provisioningResult);
                                continue;
                            }
                        } else {
                            errorBuilder.append(" Either proper name or database not provided for role, name provided is ");
                            errorBuilder.append(entity);
                            errorBuilder.append(" And database provided is");
                            errorBuilder.append(roleType);
                            errorBuilder.append(" ");
                        }
                    } else {
                        errorBuilder.append(" valid role is not provided, role provided is ");
                        errorBuilder.append(roleName);
                        errorBuilder.append(" ");
                    }
                    // Only roles that collected a message get a failed result. Successful ones
                    // keep whatever result the helper set.
                    if (!Util.isNothing(errorBuilder.toString())) {
                        error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
                        ProvisioningResult provisioningResult = new ProvisioningResult();
                        provisioningResult.setStatus("failed");
                        provisioningResult.addError(error);
                        temp.setResult(provisioningResult);
                    }
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            errorBuilder.append(e.toString());
            errorBuilder.append(",");
        }
    }
}
