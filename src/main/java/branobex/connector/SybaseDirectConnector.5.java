package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import branobex.tools.Util;

public class SybaseDirectConnector extends JDBCConnector {

    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
    private ArrayList<String> _excludedDB;
    private ArrayList<String> _includeDB;
    protected ArrayList<String> _dblist;
    private boolean _isOfflineDBPresent = false;

    enum EntityType {
        UNKNOWN,
        LOGINUSER,
        DBUSER,
        DBGROUP,
        ROLE,
        ALIASUSER,
        SINGLELOGINUSER,
        SINGLEDATABASEUSER,
        SINGLEDBGROUP,
        SINGLEROLE,
        ALIAS,
        UNIONLOGINUSER,
        UNIONALIAS
        
    }

    enum ObjectType {
        UNKNOWN,
        ACCOUNT,
        GROUP,
        DATABASE_GROUP,
        ALIAS
    }


    /**
     * Returns -1 when no warning carries the label. A non-numeric value fails in parseInt and
     * surfaces as a ConnectorException.
     */
    public int minPasswdlength(String loginName, Connection connection) throws ConnectorException {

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
            // sp_displaylogin returns its report through the warning chain. The loop moves to the
            // next warning before reading one, and returns the first value found after the
            // "Minimum password length:" label.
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

        PreparedStatement statement = null;
        ResultSet results = null;
        String query = null;
        boolean found = false;
        try {

            // Leaves the session in master after returning.
            useDatabase("master", connection);
            query = "select name from syslanguages";
            statement = getStatement(connection, query);
            results = executeStatement(statement, true);
            while (results.next()) {
                // The language name is compared by exact, case-sensitive equality.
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


        // Each key's value is either a list of role names or a single role name; values of any
        // other type are ignored.
        Iterator iter = hMaprole.keySet().iterator();
        String roleName = null;
        boolean exist = false;
        ProvisioningResult presult = null;
        Iterator listIter = null;
        List roleList = null;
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

            // A null value fails the instanceof test and is skipped.
            if (obj instanceof List && obj != null) {
                log.debug(" II " + obj);
                roleList = (List)obj;
                listIter = roleList.iterator();
                while (listIter.hasNext()) {

                    roleName = (String)listIter.next();
                    formAddRemoveRoleQuery(oper, roleName, errorlist, sucesslist, connection, validQuery, true, loginName);

                    if (log.isDebugEnabled())
                        log.debug("Validquery is 1 " + validQuery.toString());

                    // formAddRemoveRoleQuery reports a usable role by writing "true" into
                    // validQuery. The buffer is replaced after every role so one role's result
                    // never carries over to the next.
                    if (validQuery.toString().equals("true")) {

                        // One placeholder plus a comma is added per usable role. For two roles the
                        // trailing comma is cut below, giving "GRANT ROLE ?,? TO  ?".
                        query.append("?,");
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
                        // The last character is dropped, which is the separator that
                        // formAddRemoveRoleQuery appends to list entries. Success messages are
                        // reported only as part of a failure result.
                        presult.addError(error.substring(0, error.length() - 1));
                        key.setResult(presult);


                    }
                }

            } else if (obj instanceof String) {

                roleName = (String)obj;

                if (roleList == null)
                    roleList = new ArrayList<String>();
                roleList.add(roleName);

                formAddRemoveRoleQuery(oper, roleName, errorlist, sucesslist, connection, validQuery, false, loginName);

                if (log.isDebugEnabled())
                    log.debug("Validquery is 2 " + validQuery.toString());

                if (validQuery.toString().equals("true")) {
                    query.append("?").append(",");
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

                // The error list is cleared after each single-valued request so its errors are not
                // attached to the next key's result.
                errorlist = new ArrayList<String>();
            }

        } //END of while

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
                // Parameters are bound in roleList order starting at 1, and the login name takes
                // the index after the last role.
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


        StringBuffer error = new StringBuffer();
        StringBuffer sucess = new StringBuffer();
        ArrayList loginuserRoleList = null;
        boolean alreadyPresent = false;
        // Roles are always looked up in master, whatever database the session is in.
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

                loginuserRoleList = getRoles(loginName);

                if (null != loginuserRoleList && !loginuserRoleList.isEmpty()) {

                    // Revoke is attempted only for a role the login already holds, matched by
                    // exact case. Grant does no such check.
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



        // The login must exist in master; otherwise nothing is executed and a ConnectorException
        // is thrown.
        boolean exist = checkForExistence(EntityType.LOGINUSER, "master", loginName, connection);
        StringBuffer error = new StringBuffer();
        if (exist) {

            CallableStatement cstmt = null;
            StringBuffer str = new StringBuffer();
            str.append(" sp_locklogin ?");

            String sql = str.toString();

            // status false passes 'lock' and true passes 'unlock' as the second argument to
            // sp_locklogin.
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

        Schema schema = null;
        String nativeIdentity = object.getNativeIdentity();
        List<ProvisioningPlan.AttributeRequest> attrRequestslist = object.getAttributeRequests();

        if (isAccount) {

            Connection connection = null;
            try {
                // Attribute changes are applied before locking, so a failed modify leaves the
                // account unlocked.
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

        Schema schema = null;
        List<ProvisioningPlan.AttributeRequest> attrRequestslist = object.getAttributeRequests();
        String nativeIdentity = object.getNativeIdentity();
        if (isAccount) {
            Connection connection = null;
            try {
                // Attribute changes are applied before unlocking, so a failed modify leaves the
                // account locked.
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

        Connection connection = null;
        PreparedStatement statement = null;
        String nativeIdentity = object.getNativeIdentity();
        Schema schema = null;
        StringBuffer sql = new StringBuffer();
        if (isAccount) {

            try {

                schema = getSchema("account");
                connection = this.getConnection(schema, null);
                // deleteLoginUser walks _dblist, so it must be filled on this connection before
                // the login is deleted.
                this.populateDBList(connection);
                this.deleteLoginUser(nativeIdentity, connection);

            } catch (Exception e) {
                throw new ConnectorException(e);
            } finally {
                JdbcUtil.closeConnection(connection);
            }


        } else {

            sql.append("drop role '");
            // The role name cannot be bound here, so single quotes are doubled to keep the name
            // inside the quoted literal, e.g. o'brien becomes 'o''brien'.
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


    /**
     * Returns UNKNOWN until _dblist is filled. A name that is a listed database maps to a
     * database-level type by objectType. Any other name maps to LOGINUSER for ACCOUNT and to
     * UNKNOWN for the rest, including GROUP.
     */
    public EntityType checkUserType(String checkString, ObjectType objectType) throws ConnectorException {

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

        PreparedStatement statement = null;
        CallableStatement cstmt = null;
        ResultSet result = null;
        boolean found_user = true;


        String dbsql = "use " + database;
        try {

            useDatabase(database, connection);

            if (checkforDB) {
                found_user = false;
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

            // The lookup statement is closed before sp_dropuser so it is not left open alongside
            // the callable statement.
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);

            // Only reachable when checkforDB is true. Otherwise found_user stays true and the drop
            // is attempted directly.
            if (!found_user) {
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


        try {

            StringBuffer str = new StringBuffer();
            str.append("drop login ?");
            // The override clause is added only when _isOfflineDBPresent is set.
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


        String dbsql = "use " + dbName;
        if (log.isDebugEnabled())
            log.debug("useDatabase " + dbsql);
        PreparedStatement statement = null;
        try {

            statement = this.getStatement(connection, dbsql);
            this.executeStatement(statement, false);
            JdbcUtil.closeStatement(statement);
        } catch (Exception e) {

            if (log.isErrorEnabled())
                log.error(e.getMessage().toString() + " _excludedDB " + _excludedDB + "   _includeDB" + _includeDB);
            // a database the user cannot access is moved to the excluded list when include/exclude lists are in use
            if (e.getMessage().toString().contains("is not a valid user in database") &&
                !(Util.isEmpty(_excludedDB) && Util.isEmpty(_includeDB))) {
                // When include or exclude lists are in use, a database this login cannot enter is
                // moved from the include list to the exclude list and the exception is swallowed,
                // so the session stays in whatever database was current before and the caller
                // carries on there.
                _excludedDB.add(dbName);
                _includeDB.remove(dbName);
            } else {
                throw new ConnectorException(e);
            }

        }

    }

    public String checkForAlias(String dbName, String identity, Connection con) throws ConnectorException {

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
            // If several alias rows match, the last one read wins. Returns null when none match.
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

    /**
     * Runs in the session's current database, which checkForAlias has already switched to during
     * the delete scan.
     */
    private String checkForDirectUser(String identity, Connection con) throws ConnectorException {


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
            // If several rows match, the last one read wins. Returns null when none match.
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

        boolean found = false;
        //This variable will hold name of user which connected to dbname with different user name
        String aliasName = null;
        boolean deleteUser = false;
        String directName = null;
        // Unless DeleteLoginBYdefault is "true" (any case), the first alias or database user found
        // in any listed database stops the scan and the delete fails with a localized message.
        // With "true", every alias and database user is dropped first and the login is dropped
        // afterwards in master.
        String value = this.getStringAttribute("DeleteLoginBYdefault");
        if (!Util.isEmpty(value))
            if (value.equalsIgnoreCase("true"))
                deleteUser = true;

        // Everything below, including dropping the login itself, runs only when _dblist is
        // non-empty; with a null or empty list this method returns without touching the server.
        if (!Util.isEmpty(_dblist)) {

            for (String dbName : _dblist) {
                try {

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

                            // The database user name returned by checkForDirectUser is dropped
                            // here, not the login name, because the two can differ. Aliases above
                            // are dropped by login name instead.
                            this.deleteDirectUser(directName, connection);
                        }

                    }
                } catch (Exception e) {
                    throw new ConnectorException(e);
                }
                aliasName = null;
                directName = null;
            }

            // Throws only when the scan stopped on an existing alias or database user while
            // deletion of those is not enabled.
            if (found && !deleteUser) {

                // The localized text is wrapped in a second Message with no arguments so it is
                // passed through as already formatted.
                Message deleteErrorMsg = new Message("sybase_delete_login_user_exception_message", new Object[]{identity});
                throw new ConnectorException(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
            }
            try {

                // The login is dropped from master only after every listed database has been
                // scanned.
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

            // Any request that is not an account is handled with the group schema.
            schema = getSchema("group");           
        }
        

        // modify always passes isAdd false, so attributes are applied as changes to an existing
        // object.
        boolean isAdd = false;

                if (isAccount)
                    setUserAttributes(objectReq, isAdd, schema);
                else
                    setGroupAttributes(objectReq, isAdd, schema);

    }
}
