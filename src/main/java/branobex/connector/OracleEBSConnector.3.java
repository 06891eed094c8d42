package branobex.connector;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * Provisions Oracle E-Business Suite users, responsibilities and roles over JDBC by running
 * FND_USER_PKG calls and queries against the FND and WF tables.
 */
public class OracleEBSConnector extends JDBCConnector {

    private static Log log = LogFactory.getLog(OracleEBSConnector.class);

    public List<String> iiqWarning = null;
    private String _sysDate;
    /**
     * Static, so one value is shared by every instance of this connector; disableConnection sets
     * it just before each of its addRemoveEntitlement loops.
     */
    private static boolean _isRole = false;
    // Database user id of the configured connection user, looked up in setUserIdForProvisioning
    private int loggedInUserId;

    enum ObjectType {
        UNKNOWN,
        ACCOUNT,
        RESPONSIBILITY,
        ROLE
    }

    /**
     * delete and create branch on this; ACCOUNT means the request is about a user.
     */
    private ObjectType _currObjType = ObjectType.UNKNOWN;
    /**
     * Defaults to true but is overwritten from the skipFutureAssignedGroups config attribute at
     * the start of every provision call.
     */
    private boolean _skipFutureAssignedGroups = true;

    /**
     * Only the account schema and the responsibility schema are defined here; ROLE has no default
     * schema, so roles exist only as the ROLES entitlement on the account.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<>();
        Schema user = new Schema("account", "FND_USER");
        user.setIdentityAttribute("USER_ID");
        user.setDisplayAttribute("USER_NAME");
        user.addAttributeDefinition("USER_NAME", "string");
        user.addAttributeDefinition("USER_ID", "string");
        user.addAttributeDefinition("START_DATE", "string");
        user.addAttributeDefinition("END_DATE", "string");
        user.addAttributeDefinition("DESCRIPTION", "string");
        user.addAttributeDefinition("PASSWORD_DATE", "string");
        user.addAttributeDefinition("PASSWORD_ACCESSES_LEFT", "string");
        user.addAttributeDefinition("PASSWORD_LIFESPAN_ACCESSES", "string");
        user.addAttributeDefinition("PASSWORD_LIFESPAN_DAYS", "string");
        user.addAttributeDefinition("EMAIL_ADDRESS", "string");
        user.addAttributeDefinition("FAX", "string");
        user.addAttributeDefinition("EMPLOYEE_ID", "string");
        user.addAttributeDefinition("EMPLOYEE_NUMBER", "string");
        user.addAttributeDefinition("FULL_NAME", "string");
        user.addAttributeDefinition("CUSTOMER_ID", "string");
        user.addAttributeDefinition("CUSTOMER_NAME", "string");
        // RESPONSIBILITIES and ROLES are the only entitlement attributes and both are
        // multi-valued.
        AttributeDefinition responsibilities = new AttributeDefinition("RESPONSIBILITIES", "string");
        responsibilities.setEntitlement(true);
        responsibilities.setMultiValued(true);
        user.addAttributeDefinition(responsibilities);
        AttributeDefinition roles = new AttributeDefinition("ROLES", "string");
        roles.setEntitlement(true);
        roles.setMultiValued(true);
        user.addAttributeDefinition(roles);
        schemas.add(user);
        // The object type name comes from the enum constant, so it is "RESPONSIBILITY" in upper
        // case, unlike "account".
        Schema resp = new Schema(ObjectType.RESPONSIBILITY.toString(), "FND_RESPONSIBILITY_VL");
        resp.setIdentityAttribute("RESPONSIBILITY_ID");
        resp.setDisplayAttribute("RESPONSIBILITY_NAME");
        resp.addAttributeDefinition("RESPONSIBILITY_NAME", "string");
        resp.addAttributeDefinition("RESPONSIBILITY_ID", "string");
        resp.addAttributeDefinition("RESPONSIBILITY_KEY", "string");
        resp.addAttributeDefinition("START_DATE", "string");
        resp.addAttributeDefinition("END_DATE", "string");
        resp.addAttributeDefinition("DESCRIPTION", "string");
        resp.addAttributeDefinition("STATUS", "string");
        resp.addAttributeDefinition("VERSION", "string");
        resp.addAttributeDefinition("WEB_HOST_NAME", "string");
        resp.addAttributeDefinition("WEB_AGENT_NAME", "string");
        resp.addAttributeDefinition("APPLICATION_ID", "string");
        resp.addAttributeDefinition("APPLICATION_NAME", "string");
        resp.addAttributeDefinition("DATA_GROUP_APPLICATION_ID", "string");
        resp.addAttributeDefinition("DATA_GROUP_ID", "string");
        resp.addAttributeDefinition("DATA_GROUP_NAME", "string");
        resp.addAttributeDefinition("MENU_ID", "string");
        resp.addAttributeDefinition("MENU_NAME", "string");
        resp.addAttributeDefinition("GROUP_APPLICATION_ID", "string");
        resp.addAttributeDefinition("REQUEST_GROUP_ID", "string");
        resp.addAttributeDefinition("REQUEST_GROUP_NAME", "string");
        schemas.add(resp);
        return schemas;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<>();
        config.add(new AttributeDefinition("user", "string", "Connection User", true, "apps"));
        config.add(new AttributeDefinition("password", "secret", "Password", false));
        config.add(new AttributeDefinition("url", "string", "url to the database.", true,
                "jdbc:oracle:thin:@<hostname>:<portno>:<SID>"));
        config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass",
                true, "oracle.jdbc.driver.OracleDriver"));
        // Iteration fetches 1000 rows per chunk when this is not configured.
        config.add(new AttributeDefinition("chunkToFetch", "int", "attribute which is "
                + "used for getting n number of data in one chunk during iteration", false, Integer.valueOf(1000)));
        return config;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<>();
        features.add(Application.Feature.PROVISIONING);
        features.add(Application.Feature.ENABLE);
        features.add(Application.Feature.PASSWORD);
        features.add(Application.Feature.DISCOVER_SCHEMA);
        return features;
    }

    /* Looks up the database user id of the given user and keeps it for provisioning */
    public void setUserIdForProvisioning(Connection connection, String query, String loggedInUserName) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet resultset = null;
        try {
            // A null loggedInUserName fails on toUpperCase below; that exception is caught and
            // only logged, so loggedInUserId keeps its previous value.
            statement = getStatement(connection, query.toString());
            // The name is upper-cased before binding, so a lower-case configured user still
            // matches an upper-case stored name.
            statement.setString(1, loggedInUserName.toUpperCase());
            resultset = executeStatement(statement, true);
            if (log.isDebugEnabled()) {
                log.debug("Query to extract USERID is " + query.toString());
            }
            // If several rows match, the last one wins; if none match, loggedInUserId stays
            // unchanged, which is 0 before any successful lookup.
            while (resultset.next()) {
                loggedInUserId = resultset.getInt("user_id");
            }
        } catch (SQLException exception) {
            // Failures here are swallowed and logged only at debug level, so provisioning goes on
            // without a user id.
            if (log.isDebugEnabled()) {
                log.debug("SQLException in setUserIdForProvisioning method " + exception);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception in setUserIdForProvisioning method " + e);
            }
        } finally {
            closeStatement(statement);
            closeResult(resultset);
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
        // One result object is shared by every request in the plan, so errors and warnings from
        // earlier requests stay in it and each request's setResult gets the same object.
        ProvisioningResult result = new ProvisioningResult();
        if (log.isDebugEnabled()) {
            log.debug("Provisioning started.");
        }
        Schema schema = null;
        Connection connection = null;
        if (null != plan) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan: ");
                    logPlan(plan);
                }
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                schema = getSchema("account");
                getUserTypeForAggregation(schema);
                _skipFutureAssignedGroups = getBooleanConfigAttribute("skipFutureAssignedGroups");
                String configuredUser = (String) getRequiredSchemaConfig(schema, "user");
                try {
                    connection = getConnection(schema, null);
                    // The user id is looked up only when the proxy feature is off.
                    if (!ifProxyFeatureEnabled()) {
                        setUserIdForProvisioning(connection, "SELECT USER_ID FROM DBA_USERS WHERE USERNAME = ?", configuredUser);
                    }
                } catch (Exception exc) {
                    if (log.isErrorEnabled()) {
                        log.error("\nException occured while getting connection. ", exc);
                    }
                    String error = exc.getMessage();
                    result.addError(error);
                    shouldRetry(exc, null, result);
                }
                if (Util.size(requests) > 0) {
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        try {
                            schema = schemaForRequest(req);
                            handleObjectRequest(connection, schema, req);
                        } catch (Exception e) {
                            if (log.isErrorEnabled()) {
                                log.error("\nException occured in handling Object Request. ", e);
                            }
                            String strActualError = e.getMessage();
                            result.addError(strActualError);
                            shouldRetry(e, null, result);
                            req.setResult(result);
                            // A failed request skips the warning copy, the committed status and
                            // the read-back below.
                            continue;
                        }
                        // Every entry in iiqWarning is copied into the shared result after each
                        // successful request.
                        if (null != iiqWarning && !iiqWarning.isEmpty()) {
                            for (String warning : iiqWarning) {
                                result.addWarning(warning);
                            }
                        }
                        //If it reaches here, request executed fine
                        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        // Deleted objects are not read back; for any other operation the current
                        // state is fetched and attached.
                        if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                            String objectType = "account";
                            // Group requests read back the object under the request's own type;
                            // all others under "account".
                            if (req.isGroupRequest()) {
                                objectType = req.getType();
                            }
                            result.setObject(getObject(objectType, req.getNativeIdentity(), null));
                        }
                        req.setResult(result);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("\nException occured in handling Object Request. ", e);
                }
                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
            } finally {
                JdbcUtil.closeConnection(connection);
            }
            if (log.isDebugEnabled()) {
                log.debug("Provisioning completed. ");
                log.debug("Final plan: ");
                logPlan(plan);
            }
        } else {
            // A null plan throws instead of returning an empty result.
            throw new GeneralException("No plan found for requested operation");
        }
        return result;
    }

    /**
     * Re-enables a user by rewriting its start and end dates through FND_USER_PKG.UpdateUser. The
     * connection is closed at the end even when the caller passed it in.
     */
    public void enable(Connection connection, ProvisioningPlan.AbstractRequest account, Schema schema) throws ConnectorException,
            ObjectNotFoundException {
        if (log.isDebugEnabled()) {
            log.debug("Enable " + account.getNativeIdentity());
        }
        CallableStatement statement = null;
        String nativeIdentity = account.getNativeIdentity();
        int i_startDate = 0;
        int i_endDate = 0;
        int s_systemDate = 0;
        try {
            StringBuffer sqlStartDate = new StringBuffer();
            sqlStartDate.append("select to_char(start_date, 'YYYYMMDD') from fnd_user where user_name = ?");
            StringBuffer sqlEndDate = new StringBuffer();
            sqlEndDate.append("select to_char(end_date, 'YYYYMMDD') from fnd_user where user_name = ?");
            if (log.isDebugEnabled()) {
                log.debug("Query to Fetch Start Date " + sqlStartDate.toString() + " Query to Fetch End Date " + sqlEndDate.toString());
            }
            if (null == connection) {
                connection = getConnection(schema, null);
            }
            nativeIdentity = account.getNativeIdentity();
            // Dates come back as YYYYMMDD digit strings, so comparing them as integers gives the
            // same order as comparing the dates.
            String startDate = getFormattedDate(sqlStartDate.toString(), connection, nativeIdentity);
            String endDate = getFormattedDate(sqlEndDate.toString(), connection, nativeIdentity);
            getSystemDate(connection);
            // A missing start date, end date or system date is treated as 0 in the comparisons
            // below.
            if (Util.isNotNullOrEmpty(startDate)) {
                i_startDate = Integer.parseInt(startDate);
            }
            if (Util.isNotNullOrEmpty(endDate)) {
                i_endDate = Integer.parseInt(endDate);
            }
            if (Util.isNotNullOrEmpty(_sysDate)) {
                s_systemDate = Integer.parseInt(_sysDate);
            }
            // A start date in the future is pulled back to today so the account is active at once.
            if (i_startDate > s_systemDate) {
                startDate = _sysDate;
            }
            StringBuffer sql = new StringBuffer();
            sql.append("BEGIN ");
            sql.append("FND_USER_PKG.UpdateUser(?");
            nativeIdentity = account.getNativeIdentity();

            sql.append(", null, null, 0, ? ");
            // An end date still in the future is kept as a bound parameter; otherwise a fixed SQL
            // literal takes its place, and only two parameters are bound.
            if (i_endDate > s_systemDate) {
                sql.append(", ? ");
            } else {
                sql.append(",to_date('2', 'J') ");
            }
            sql.append("); END; ");
            if (log.isDebugEnabled()) {
                log.debug("Query to Enable Account is " + sql.toString());
            }
            statement = connection.prepareCall(sql.toString());
            // Parameter 1 is the user name, 2 the start date, and 3 the end date, which is bound
            // only under the same condition used when the SQL was built.
            statement.setString(1, nativeIdentity);
            if (null != startDate) {
                Date st_date = null;
                st_date = formatToSQLDate(startDate);
                statement.setDate(2, st_date);
            }
            if (null != endDate && i_endDate > s_systemDate) {
                Date end_date = null;
                end_date = formatToSQLDate(endDate);
                statement.setDate(3, end_date);
            }
            statement.execute();
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeConnection(connection);
            statement = null;
            connection = null;
        }
        if (log.isDebugEnabled()) {
            log.debug(account.getNativeIdentity() + "Enabled.");
        }
    }

    /**
     * Returns the user names of this employee's FND accounts whose computed IIQDisabled flag is
     * false, that is, the accounts that are still active despite the list's name. Returns an empty
     * list when the employee has none.
     */
    private List<String> getOldFNDActiveRecords(Connection connection, String employeeId) throws ConnectorException {
        StringBuffer getUserSql = new StringBuffer(
                "select user_name, to_char(START_DATE, 'YYYYMMDD') as START_DATE_TEMP, to_char(END_DATE, 'YYYYMMDD') as END_DATE_TEMP from fnd_user where employee_id = ?");
        PreparedStatement statement = null;
        ResultSet result = null;
        getSystemDate(connection);
        List<String> disabledUserList = new ArrayList<>();
        Map<String, Object> map = null;
        if (log.isDebugEnabled()) {
            log.debug("SQL to get the existing FND record is: " + getUserSql.toString());
        }
        try {
            statement = getStatement(connection, getUserSql.toString());
            statement.setString(1, employeeId);
            result = executeStatement(statement, true);
            while (result.next()) {
                String user_name = result.getString("USER_NAME");
                map = new HashMap<>();
                map.put("START_DATE_TEMP", result.getString("START_DATE_TEMP"));
                map.put("END_DATE_TEMP", result.getString("END_DATE_TEMP"));
                //calculate iiqDisabled
                handleEnableStatus(map);
                if (log.isDebugEnabled()) {
                    log.debug("Employee ID " + employeeId + " is having existing account: " + user_name + " and its IIQDisabled status is: " + map.get("IIQDisabled"));
                }
                // If user is active, add it to disabled user list
                if (!Util.otob(map.get("IIQDisabled"))) {
                    disabledUserList.add(user_name);
                }

            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occurred while checking for Duplicate FND Records of Employee ID: " + employeeId);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeResult(result);
        }
        return disabledUserList;
    }

    /**
     * Disables every listed user in one batch, then optionally end-dates their responsibilities
     * and roles. A null or empty list returns false without touching the database.
     */
    private boolean disableUsers(Connection connection, List<String> activeUsersList, boolean endDateUserEntitlements)
            throws ConnectorException, ObjectNotFoundException {
        CallableStatement statement = null;
        boolean disabled = false;
        if (!Util.isEmpty(activeUsersList)) {
            try {
                StringBuffer disableUsersql = new StringBuffer();
                disableUsersql.append("BEGIN FND_USER_PKG.DisableUser(?); END;");
                statement = connection.prepareCall(disableUsersql.toString());
                for (String user_name : activeUsersList) {
                    statement.setString(1, user_name);
                    statement.addBatch();
                }
                statement.executeBatch();
                // Set only after the whole batch has run, so entitlements are end-dated only for a
                // disable that succeeded.
                disabled = true;
            } catch (SQLException e) {
                if (log.isErrorEnabled()) {
                    log.error("DisableUser operation failed. Exception: ", e);
                }
                // ORA-01403 is Oracle's "no data found" error; it is reported as
                // ObjectNotFoundException so callers can tell a missing user from other failures.
                if (e.getMessage() != null && e.getMessage().indexOf("ORA-01403") != -1) {
                    throw new ObjectNotFoundException(e);
                } else {
                    throw new ConnectorException(e);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception while DisableUser operation. ", e);
                }
                throw new ConnectorException(e);
            } finally {
                closeStatement(statement);
            }
            // Disable connection related to user
            try {
                // Entitlement cleanup runs only when endDateUserEntitlements is configured.
                if (endDateUserEntitlements == true && disabled) {
                    for (String nativeIdentity : activeUsersList) {
                        disableConnection(connection, nativeIdentity);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("disable Exception ", e);
                }
                throw new ConnectorException(e);
            }
        }
        return disabled;
    }

    /**
     * Closes the connection in finally, including one passed in by the caller.
     */
    private void disable(Connection connection, ProvisioningPlan.AbstractRequest account, Schema schema) throws ConnectorException,
            ObjectNotFoundException {
        String nativeIdentity = account.getNativeIdentity();
        if (log.isDebugEnabled()) {
            log.debug("Disable user: " + nativeIdentity);
        }
        try {
            boolean endDateUserEntitlements = getBooleanAttribute("endDateUserEntitlements");
            if (null == connection) {
                connection = getConnection(schema, null);
            }
            if (disableUsers(connection, Util.stringToList(nativeIdentity), endDateUserEntitlements)) {
                if (log.isDebugEnabled()) {
                    log.debug(nativeIdentity + " Disabled successfully.");
                }
            }
        } catch (ObjectNotFoundException e) {
            // ObjectNotFoundException and ConnectorException are rethrown unchanged; any other
            // exception is wrapped.
            throw e;
        } catch (ConnectorException ce) {
            throw ce;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception while disabling the user. Exception: ", e);
            }
            throw new ConnectorException(e);
        } finally {
            closeConnection(connection);
        }
        if (log.isDebugEnabled()) {
            log.debug(nativeIdentity + "Disabled.");
        }
    }

    /**
     * Removes a user's directly assigned, still-active responsibilities and roles.
     */
    private void disableConnection(Connection connection, String nativeIdentity)
            throws ConnectorException {
        List<String> roles = new ArrayList<>();
        List<String> responsibility = new ArrayList<>();
        PreparedStatement responsibilityStatement = null;
        PreparedStatement rolesStatement = null;
        ResultSet respResult = null;
        ResultSet rolesResult = null;
        String roleName = null;
        String responsibilityName = null;
        StringBuffer allRolesQuery = new StringBuffer();
        StringBuffer respQuery = new StringBuffer();
        try {
            // Only direct responsibility assignments count whose assignment and responsibility end
            // dates are both unset or in the future.
            respQuery.append(" select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_DIRECT, FND_USER where ");
            respQuery.append(
                    " FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_DIRECT.RESPONSIBILITY_ID and FND_USER.USER_ID = FND_USER_RESP_GROUPS_DIRECT.USER_ID and FND_USER.USER_NAME = ? ");
            respQuery.append(
                    " and (FND_USER_RESP_GROUPS_DIRECT.END_DATE IS NULL or FND_USER_RESP_GROUPS_DIRECT.END_DATE > sysdate) ");
            respQuery.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
            if (log.isDebugEnabled()) {
                log.debug("Query for getting responsibilities assigned to user, for disabling connections : " + respQuery.toString());
            }
            responsibilityStatement = getStatement(connection, respQuery.toString());
            responsibilityStatement.setString(1, nativeIdentity);
            respResult = executeStatement(responsibilityStatement, true);
            respResult = responsibilityStatement.getResultSet();
            while (respResult.next()) {
                responsibilityName = respResult.getString("RESPONSIBILITY_ID");
                responsibility.add(responsibilityName);
            }
            // Only direct (ASSIGNMENT_TYPE 'D') UMX role assignments with no expiration or a
            // future one are selected.
            allRolesQuery.append(" select UNIQUE ROLE_NAME from WF_LOCAL_USER_ROLES, WF_LOCAL_ROLES ,WF_ROLES ");
            allRolesQuery.append(" where USER_NAME =? ");
            allRolesQuery.append(" and (WF_LOCAL_USER_ROLES.ROLE_NAME = WF_LOCAL_ROLES.NAME and WF_LOCAL_ROLES.ORIG_SYSTEM_ID=0) and WF_LOCAL_USER_ROLES.ROLE_ORIG_SYSTEM='UMX'");
            allRolesQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_NAME = WF_ROLES.NAME ");
            allRolesQuery.append(" and (WF_LOCAL_USER_ROLES.EXPIRATION_DATE IS NULL or WF_LOCAL_USER_ROLES.EXPIRATION_DATE > sysdate) ");
            allRolesQuery.append(" and (WF_LOCAL_USER_ROLES.ASSIGNMENT_TYPE='D')");
            if (log.isDebugEnabled()) {
                log.debug("Query for getting roles assigned to user, for disabling connections : " + allRolesQuery.toString());
            }
            rolesStatement = getStatement(connection, allRolesQuery.toString());
            rolesStatement.setString(1, nativeIdentity);
            rolesResult = executeStatement(rolesStatement, true);
            rolesResult = rolesStatement.getResultSet();
            while (rolesResult.next()) {
                roleName = rolesResult.getString("ROLE_NAME");
                roles.add(roleName);
            }
            // Both lists are read in full before anything is removed. Responsibilities go first
            // with _isRole false, then roles with _isRole true, and addRemoveEntitlement runs
            // while that flag holds.
            if (!Util.isEmpty(responsibility)) {
                _isRole = false;
                for (String resp : responsibility) {
                    addRemoveEntitlement(resp, nativeIdentity, connection, false, null, null, null, null);
                }
            }
            if (!Util.isEmpty(roles)) {
                _isRole = true;
                for (String role : roles) {
                    addRemoveEntitlement(role, nativeIdentity, connection, false, null, null, null, null);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception in disableConnection method: ", e);
            }
            throw new ConnectorException(e);
        } finally {
            closeResult(respResult);
            closeResult(rolesResult);
            closeStatement(responsibilityStatement);
            closeStatement(rolesStatement);
        }
    }

    /**
     * Accounts cannot be deleted here. Any other object is end-dated with today's date through
     * adjustResponsibility instead of being removed.
     */
    public void delete(Connection connection, ProvisioningPlan.AbstractRequest objectReq, Schema schema)
            throws ConnectorException, ObjectNotFoundException {
        if (_currObjType == ObjectType.ACCOUNT) {
            throw new ConnectorException("Delete operation is not supported for user .Use Disable operation instead");
        } else {
            try {
                if (connection == null) {
                    connection = getConnection(schema, null);
                }
                getSystemDate(connection);
                Map<String, String> attrMap = new HashMap<>();
                attrMap.put("END_DATE", _sysDate);
                adjustResponsibility(objectReq.getNativeIdentity(), attrMap, connection);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }
    }

    /**
     * Accounts get their user attributes set; every other object type is handled as a group.
     */
    public void create(Connection connection, ProvisioningPlan.AbstractRequest objectReq, Schema schema)
            throws ConnectorException, ObjectNotFoundException, SQLException {
        boolean isAdd = true;
        if (_currObjType == ObjectType.ACCOUNT) {
            setUserAttributes(connection, objectReq, isAdd, schema);
        } else {
            setGroupAttributes(connection, objectReq, isAdd, schema);
        }
    }
}
