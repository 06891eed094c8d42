package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * JDBC connector for Sybase logins. It creates the server login with sp_addlogin, then applies
 * role, database user, database group and alias changes to it. Requests are checked and routed by
 * object type and operation in handleObjectRequest.
 */
public class SybaseDirectConnector extends JDBCConnector
{
    /**
     * Static, so one value is shared by every connector instance in the JVM. addAliasToUser reads
     * it right after getManagedSystemName, and any value other than ALIASUSER is reported as a
     * badly formatted alias.
     */
    private static EntityType _type = EntityType.UNKNOWN;
    private boolean bLogEnabled = false;
    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
    /**
     * Selects the branch taken after a login is created: while false and a database-group map is
     * supplied, handleDbUserGroup runs, otherwise handleRolesAndDBUserList.
     */
    private boolean _isDbUserNameDetail_active = false;

    /**
     * the Entity_TYPE here which is used for JDBC sql query
     *
     */
    enum EntityType
    {
        UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
    }

    /*
     * Object types handled by the connector.
     */
    enum ObjectType
    {
        UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException
    {
        // A single result object is shared by every request in the plan and is attached to each of
        // them. Errors added while handling one request stay in it for the requests that follow.
        ProvisioningResult result = new ProvisioningResult();
        if (null != plan)
        {
            try
            {
                if (bLogEnabled && log.isDebugEnabled())
                {
                    log.debug("Initial plan: ");
                    logPlan(plan);
                }

                List<AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0)
                {
                    for (AbstractRequest req : requests)
                    {
                        try
                        {
                            // The status is reset to committed before each request, so a failure
                            // in an earlier request does not stop later requests from reading back
                            // their object.
                            result.setStatus("committed");
                            handleObjectRequest(req);
                        }
                        catch (Exception e)
                        {
                            if (log.isErrorEnabled())
                            {
                                log.error("\nException occured in handling Object Request. ", e);
                            }
                            String strActualError = e.getMessage();
                            result.addError(strActualError);
                            // A failed request gets the result with its error and skips the
                            // read-back below. The loop then goes on to the next request.
                            shouldRetry(e, null, result);
                            req.setResult(result);
                            continue;
                        }
                        
                        // Deleted objects are not read back. Anything that is not a group request
                        // is read back as "account", and group requests use their own type string.
                        if (result.isCommitted()
                            && !req.getOp().equals(ObjectOperation.Delete))
                        {
                            String objectType = "account";
                            if (req.isGroupRequest())
                            {
                                objectType = req.getType();
                            }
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
        // The final plan is logged whenever debug is on, while the initial plan also needs
        // bLogEnabled.
        if (log.isDebugEnabled())
        {
            log.debug("Final plan: ");
            logPlan(plan);
        }
        return result;
    }

    /*
     * Method to delegate the operation request to their respective method
     */
    private void handleObjectRequest(AbstractRequest objectReq) throws Exception
    {
        ObjectOperation op = objectReq.getOp();
        String nativeIdentity = objectReq.getNativeIdentity();
        boolean isAccount = false;
        // "group" needs a non-empty identity, and "database_group" is always refused. Any other
        // type, including null, is treated as an account. An account name must be non-empty and
        // must not contain "." (the db.login form appears in alias errors).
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
            // Operations not listed here are only logged. No error is added, so the request keeps
            // the committed status.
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
        String password = null;
        String dbname = null;
        String language = null;
        String fullname = null;
        CallableStatement cstmt = null;
        String sql = null;
        try
        {
            StringBuilder query = new StringBuilder();
            // The placeholders must match the binds below in number and order: name, optional
            // password, database, language, optional full name. For example, with no password and
            // no full name the text is "sp_addlogin ?, ?, ? " with three binds: name, database,
            // language.
            query.append("sp_addlogin ?, ");
            password = (String) loginUserMap.get("password");
            if (password != null)
            {
                int pwdlen = password.length();
                // A password shorter than 6 characters is refused before anything runs on the
                // server. An absent password skips this check and its placeholder.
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

            // A supplied default database must pass isDbNameValid. When none is given, master is
            // used, so the database placeholder is always present.
            if (null != loginUserMap.get("default_database"))
            {
                dbname = (String) loginUserMap.get("default_database");
                boolean found = isDbNameValid(dbname);
                if (!found)
                {
                    throw new ConnectorException("Database name " + dbname
                                                 + " invalid");
                }
            }
            else 
            {
                dbname = "master";
            }
            query.append("?, ");
            if (null != loginUserMap.get("default_language"))
            {
                language = (String) loginUserMap
                        .get("default_language");
                // us_english is accepted without a lookup. Any other language must exist on the
                // server, and us_english is also the default when none is given.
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
                language = "us_english";
            }
            query.append("? ");
            if (null != loginUserMap.get("full_name"))
            {
                fullname = (String) loginUserMap.get("full_name");
                query.append(",? ");
            }
            sql = query.toString();
            if (log.isDebugEnabled())
            {
                log.debug("CreateLoginUser query is  " + sql);
            }
            // The login is created with master as the current database.
            useDatabase("master", connection);
            cstmt = connection.prepareCall(sql);
            // Parameters are numbered from 1, and count is pre-incremented so each optional value
            // takes the next free position. dbname and language are never null here, so both are
            // always bound.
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
            // The choice between the two handlers uses _isDbUserNameDetail_active and whether a
            // database-group map was passed, not whether that map is empty.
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
            // SQL errors are wrapped in a ConnectorException, and ConnectorExceptions are rethrown
            // unchanged. The statement is closed on every path.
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

                    // The requested list is cast to ArrayList, so any other List type throws
                    // ClassCastException here.
                    List<String> serverList = getDBUsersConnectedtoLoginUser(
                            nativeIdentity, conn,
                            (ArrayList<String>) setDbUserList, aliasList);
                    /* getting dbuserlist  user which needs to be created at server */
                    List<String> temp1 = new ArrayList<>();
                    /* getting dbuserlist for user which needs to be removed at server */
                    List<String> temp2 = new ArrayList<>();
                    // temp1 is requested minus existing (to create), and temp2 is existing minus
                    // requested (to drop). For example, requested [db1.u, db2.u] and server
                    // [db2.u, db3.u] give temp1 [db1.u] and temp2 [db3.u]. Drops run before
                    // creates.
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
                    // A value may be a list of entries or a single database name. Other types and
                    // null are skipped.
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
                        // A single name identifies a database. The login's user in that database
                        // is looked up and dropped.
                        removeDB = (String) removeDbUserObject;
                        StringBuffer dbName = new StringBuffer();
                        String dbUserName = null;
                        getManagedSystemName(removeDB, dbName, ObjectType.ACCOUNT);
                        dbUserName = getSingleDatabaseDBUsersForLoginUser(
                                nativeIdentity, dbName.toString(), conn);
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
                            getManagedSystemName(removeDB, dbName, ObjectType.ACCOUNT);
                            dbUserName = getSingleDatabaseDBUsersForLoginUser(
                                    nativeIdentity, dbName.toString(), conn);
                            deleteDBUser(dbUserName, dbName.toString(), conn, true);
                        }
                    }

                }
            }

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

            // A fresh buffer for each attribute request keeps one request's errors from being
            // reported on the next.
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
        boolean exist = false;
        StringBuffer databaseName = new StringBuffer();
        ProvisioningResult result = null;
        String alias = null;

        /* check the database in the Alias name should be in correct format */
        alias = getManagedSystemName(aliasName, databaseName, ObjectType.ALIAS);

        if (_type.equals(EntityType.ALIASUSER))
        {
            if (oper)
            {

                // The multimap is keyed by database name. More than one entitlement on the same
                // database means an alias and a database_group were both asked for there, and the
                // alias is refused. For example, one alias and one group on db1 give a size of 2.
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
                    // An alias can be added only when the login has no database user of its own in
                    // that database and the target user does exist there.
                    exist = checkForExistence(EntityType.DBUSER,
                            databaseName.toString(), loginName, connection);

                    if (exist == false)
                    {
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
                // A false return means no matching alias was found, and nothing was dropped.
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
        // Errors are recorded on the request rather than thrown.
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
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        boolean found = false;
        try
        {
            // Switches the connection's current database, so the lookup and sp_dropalias both run
            // in dbName.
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
            // The lookup statement is closed and nulled so that the finally block closes only the
            // drop statement.
            JdbcUtil.closeStatement(statement);
            statement = null;

            if (found == true)
            {
                // sp_dropalias takes the login name, not the alias name, so loginName is bound
                // here.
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

}
