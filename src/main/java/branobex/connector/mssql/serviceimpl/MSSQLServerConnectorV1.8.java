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
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.MSSQLServerConnector;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;

/**
 * Aggregation keeps mutable per-run state in these fields, which the inner iterator reads and
 * changes. One instance therefore supports only one iteration at a time.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
    private String _finalObjectName = "";

    public Schema _finalSchema = null;
    public boolean _no_rows_now = false;
    public boolean _bAccountWithoutLoginFetched = false;
    JDBCConnector.JDBCObjectIterator iterator = null;
    protected ResourceObject _next;

    /**
     * Databases that are searched for users without a login account
     **/
    private HashSet<String> _priviledgedDBList;

    /**
     * To store Restricted DB list, User doesn't have access to get the list of Restricted DB
     **/
    private HashSet<String> _restrictedDBList;

    /**
     * To store Database ID Vs Database name info
     **/
    private HashMap<String, String> hMapDBData;

    /**
     * Database connection
     **/
    private Connection conn = null;

    /**
     * Per page
     */
    public int _pageSize = 1000;

    /**
     * Database names still to be scanned for roles during group iteration; each is popped once.
     */
    private Stack<String> _dbListStack;

    private boolean _isObjectTypeAccount;

    private boolean _fetchNonLoginUsers;

    /**
     * Queue of ready objects. processAccount takes entries from the front before reading more
     * rows.
     */
    private List<ResourceObject> _roList;

    /**
     * Last name read by populateLastObjectName. It is bound into the next login query to continue
     * paging.
     */
    public String finalObjectName = null;

    /**
     * Native identities of DBUser requests counted as committed by getAccountRequest.
     */
    private List<String> _returnedPlanList = new ArrayList<String>();

    /**
     * Moves the DBUser attribute requests into separate account requests added to the plan.
     *
     * @param plan
     * @param actSingleReq
     */

    private void getAccountRequest(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest actSingleReq) {
        // Each DBUser value is expected as "user@database" and becomes its own Create account
        // request. For example, "appUser@HR" gives dbUser "appUser" and dbName "HR". The request
        // is committed only if its identity is in _returnedPlanList; otherwise it is marked
        // failed.
        List<String> listAttributeReqName = new ArrayList<String>();
        //try to retrieve the attribute request
        List<ProvisioningPlan.AttributeRequest> attributeRequests = actSingleReq.getAttributeRequests();
        ProvisioningPlan.AttributeRequest provElements = new ProvisioningPlan.AttributeRequest();
        List<Message> message = null;
        if (!Util.isEmpty(attributeRequests)) {
            ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = attributeRequests.listIterator();
            while (itrProvList.hasNext()) {
                provElements = itrProvList.next();
                String objAttrName = provElements.getName();
                // Matching DBUser requests are removed from the list returned by
                // getAttributeRequests, so they are not processed again as ordinary attributes.
                if (objAttrName.equals("DBUser")) {
                    ProvisioningResult result = provElements.getResult();
                    if (null != result && result.getStatus().equals("failed")) {
                        // This is overwritten on each failed DBUser request, so only the errors of
                        // the last failed one are attached as warnings.
                        message = result.getErrors();
                    }
                    Object dbUser = provElements.getValue();
                    // A multi-valued DBUser yields one account request per element. A single value
                    // must be a String or the cast fails.
                    if (dbUser instanceof List) {
                        listAttributeReqName.addAll((List) dbUser);
                    } else {
                        listAttributeReqName.add((String) dbUser);
                    }
                    itrProvList.remove();
                }
            }
        }
        //iterate over list and create new accountrequest for each item in the list
        for (String nativeIdentity : listAttributeReqName) {
            ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
            ProvisioningResult accountResult = new ProvisioningResult();
            int delmiterIndex = nativeIdentity.indexOf("@");
            String dbName = nativeIdentity.substring(delmiterIndex + 1).trim();
            String dbUser = nativeIdentity.substring(0, delmiterIndex).trim();
            accountRequest.setNativeIdentity(nativeIdentity);
            accountRequest.setApplication(getApplication().getName());
            accountRequest.setOp(ProvisioningPlan.ObjectOperation.Create);
            ProvisioningPlan.AttributeRequest upAttr = new ProvisioningPlan.AttributeRequest();
            upAttr.setName("DBUser");
            upAttr.setValue(nativeIdentity);
            upAttr.setOperation(ProvisioningPlan.Operation.Add);
            accountRequest.add(upAttr);
            // With an empty _returnedPlanList, every split request is reported failed.
            if (!Util.isEmpty(_returnedPlanList)) {

                if (_returnedPlanList.contains(nativeIdentity)) {
                    //success
                    accountResult.setStatus("committed");
                    try {
                        // Failure to read back the object is only logged; the status stays
                        // committed.
                        accountResult.setObject(getObject("account", accountRequest.getNativeIdentity(), null));
                    } catch (Exception e) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("Exception Occured while getting object for Identity  " + accountRequest.getNativeIdentity() + e);
                        }
                    }
                } else {
                    //failed
                    if (message != null)
                        accountResult.addWarning(message);
                    accountResult.setStatus("failed");

                }
            } else {
                if (message != null)
                    accountResult.addWarning(message);

                accountResult.setStatus("failed");

            }
            accountRequest.setResult(accountResult);
            plan.add(accountRequest);
        }
    } //END OF ACCOUNTREQUEST


    /**
     * SQL Server Object Iterator class extending JDBCObjectIterator class to override only hasnext() and close() , next() method
     */
    protected class MssqlObjectIterator extends JDBCObjectIterator {
        /**
         * Account iteration has two phases: paged login users, then users without a login
         * collected into _roList. Group iteration walks the role query of each database popped
         * from _dbListStack.
         */
        Map<String, Object> _ops;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected Filter _filter;
        protected String _objectType;
        protected PreparedStatement _statement = null;
        protected boolean _firstIteration = true;
        protected Iterator<?> _iterator;

        /**
         * @param schema
         * @param statement
         * @param result
         * @param con
         * @param options
         * @param filter
         * @param objectType
         */
        public MssqlObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con,
                                   Map<String, Object> options, Filter filter, String objectType) {
            super(schema, statement, result, con);
            this._ops = options;
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._connection = con;
            this._filter = filter;
            this._objectType = objectType;
        }//MssqlObjectIterator

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // The restricted-database error is raised only once iteration returns false, so every
            // readable object is handed out before the caller sees it.
            LoggerUtil.unsetNativeIdentity();
            boolean status = false;

            if (_objectType.equals("account")) {
                status = processAccount();
            } else//object type group
            {
                status = processGroup();
            }
            if (!status && !(Util.isEmpty(_restrictedDBList))) {
                try {
                    throw new Exception(
                            "Aggregation is completed but user could not have access on the following databases "
                                    + _restrictedDBList);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
            return status;
        }//HASNEXT


        /**
         * Status starts true, so a queued _roList entry in the login phase counts as a next
         * object. When getNextChunkofUsers switches _fetchNonLoginUsers on, the second block runs
         * in this same call and returns the first non-login user at once.
         */
        public boolean processAccount() {
            boolean status = true;

            if (!_fetchNonLoginUsers) {
                /* Objects already queued in _roList are returned first */
                if (!_roList.isEmpty()) {
                    if (_log.isDebugEnabled())
                        _log.debug(" ROLIST  FOUND for DBuser");
                    _next = (ResourceObject) _roList.remove(0);
                }
                /* Otherwise read the next login user from the result set */
                else {
                    if (_log.isDebugEnabled())
                        _log.debug(" Going for Sql login data ");
                    try {
                        if (_result.next()) {
                            populateLastObjectName();
                            status = true;
                        }
                        /* Original result Set is exhausted, will execute new query and get fresh result set */
                        else {
                            status = getNextChunkofUsers();
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            /* To fetch the users having no login accoun execute this block
             * This block will be executed when all the Login Account are fetched */
            if (_fetchNonLoginUsers) {
                // In the non-login phase, iteration ends as soon as _roList is empty.
                status = false;
                /* If users without Login account are found in _roList then get next object*/
                if (!_roList.isEmpty()) {
                    _next = (ResourceObject) _roList.remove(0);
                    status = true;
                }
                /* If _roList is exhausted and there is no more users having no Login account */
                else {
                    if (_log.isDebugEnabled())
                        _log.debug("DONE WITH USERS HAVING NO LOGIN ACCOUNT");
                }
            }

            return status;
        }//PROCESSACCOUNT

        /**
         * Only one database is popped per call. If that database's role query returns no rows,
         * this call returns false.
         */
        public boolean processGroup() {
            boolean status = false;
            try {
                if (_result.next()) {
                    populateLastObjectName();
                    status = true;
                } else {
                    /* Close existing result set */
                    closeOpenCursors();

                    /* Database list is popped, so that system can iterate (SQL query) over each database object */
                    if (!_dbListStack.empty()) {
                        String dbName = (String) _dbListStack.pop();
                        if (null != dbName) {
                            getGroupIterateSqlDatabase(dbName);
                            if (_result.next()) {
                                populateLastObjectName();
                                status = true;
                            }
                        }
                    } else {
                        status = false;
                    }
                }
                return status;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }//PROCESSGROUP

        /**
         * The next page is bound to finalObjectName, the last name read. A zero-row page ends the
         * login phase and preloads all non-login users.
         */
        public boolean getNextChunkofUsers() {
            boolean more = false;
            if (_log.isDebugEnabled())
                _log.debug("FETCFH NEXT LOGIN USER ");
            try {
                this.closeOpenCursors();

                // Point to master DB
                MSSQLServerConnectorV1.this.useDatabase("master", this._connection);

                // Execute SQL Query to get user data
                IterateSQLData();

                // Counting rows with last()/getRow() needs a scrollable result set; a forward-only
                // one would throw here.
                _result.last();
                int rowcount = _result.getRow();
                _result.beforeFirst(); // not rs.first() because the rs.next() below will move on, missing the first element
                if (rowcount == 0) {
                    more = false;
                    this.closeOpenCursors();
                    // The flag is set before getNonLoginUsers fills _roList, so processAccount
                    // drains that list in the same call.
                    _fetchNonLoginUsers = true;
                    _roList.clear();

                    if (_objectType.equals("account")) {
                    }

                    getNonLoginUsers();
                } else {
                    if (_result.next()) {
                        populateLastObjectName();
                        more = true;
                    }
                }
                return more;
            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception in getNextChunkofUsers Method " + e);
                throw new RuntimeException(e.getMessage());
            }
        }//GETNEXTCHUNK


        /**
         * Parameter 1 is the database name and parameter 2 its id from hMapDBData. The id is bound
         * as null when the name has no entry.
         */
        private void getGroupIterateSqlDatabase(String dbName) throws ConnectorException {
            String query = null;

            try {
                query = getDBRoleQuery(dbName);
                String id = hMapDBData.get(dbName);
                if (_log.isDebugEnabled()) {
                    _log.debug("Get DatabaseRole is  " + dbName + " query is  " + query);
                }
                _statement = getStatement(MSSQLServerConnectorV1.this.conn, query);
                _statement.setString(1, dbName);
                _statement.setString(2, id);
                _result = _statement.executeQuery();

            } catch (SQLException ex) {
                if (_log.isErrorEnabled())
                    _log.error("Unable to get Database Role " + ex.getMessage());
                throw new ConnectorException("Unable to get Database Role " + ex.getMessage());

            }

        }//END OF GETGROUPITERATESQLDB

        /**
         * This method is used for fetching User(Non-login) from SQL Server.
         * A user will be considered as a Non-login user when sys.server_principals does not have a login present for the user
         */
        public void getNonLoginUsers() throws ConnectorException {
            // Results accumulate in _roList; nothing is returned directly. Each privileged
            // database is queried in turn, and cursors are closed after each one and again in
            // finally.
            String query = null;
            Iterator _priviledgedDBListIterator;
            String dbName = null;
            String dbId = null;
            String dbUser = null;
            ResourceObject ro = null;

            try {
                _priviledgedDBListIterator = _priviledgedDBList.iterator();

                while (_priviledgedDBListIterator.hasNext()) {
                    dbName = (String) _priviledgedDBListIterator.next();
                    dbId = hMapDBData.get(dbName);
                    useDatabase(dbName, this._connection);

                    StringBuilder sqlBuilder = new StringBuilder();
                    // The id and name are bound as constant columns so every row carries its
                    // database.
                    sqlBuilder.append("SELECT dp.create_date, ?   AS database_id, ");
                    // SQL binds AND tighter than OR, so the filter reads (SQL user AND sid without
                    // a server login) OR no matching sysusers row.
                    sqlBuilder.append("? AS database_name, dp.is_fixed_role, dp.modify_date, dp.name collate database_default AS name, dp.principal_id ,@@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid ,sp.issqluser ,dp.type_desc from sys.database_principals dp LEFT JOIN sys.sysusers sp ON sp.sid = dp.sid " +
                            " where sp.issqluser='1' and sp.sid not in (select sp1.sid from  sys.server_principals sp1) or sp.sid is null ");
                    query = sqlBuilder.toString();

                    _statement = getStatement(this._connection, query);
                    _statement.setString(1, dbId);
                    _statement.setString(2, dbName);

                    _result = executeStatement(_statement, true);

                    while (_result.next()) {
                        ro = new ResourceObject();

                        dbUser = _result.getString("name");
                        // The "name@database" form is the same one getAccountRequest splits on
                        // "@".
                        String name_database_name = dbUser + "@" + dbName;

                        ro.setDisplayName(name_database_name);
                        ro.setIdentity(name_database_name);
                        ro.setAttribute("name", _result.getString("name"));
                        ro.setAttribute("native_identity", name_database_name);
                        ro.setAttribute("IIQMultiplexIdentity", name_database_name);
                        ro.setAttribute("create_date", _result.getString("create_date"));
                        ro.setAttribute("database_id", _result.getString("database_id"));
                        ro.setAttribute("database_name", _result.getString("database_name"));
                        ro.setAttribute("modify_date", _result.getString("modify_date"));
                        ro.setAttribute("principal_id", _result.getString("principal_id"));
                        ro.setAttribute("server_name", _result.getString("server_name"));
                        ro.setAttribute("type", _result.getString("type"));
                        ro.setAttribute("type_desc", _result.getString("type_desc"));

                        // is_fixed_role is compared as the string "1" and stored as a Boolean.
                        if (_result.getString("is_fixed_role").equals("1")) {
                            ro.setAttribute("is_fixed_role", new Boolean(Boolean.TRUE));
                        } else {
                            ro.setAttribute("is_fixed_role", new Boolean(Boolean.FALSE));
                        }
                        if (_schema.includePermissions()) {

                            // retrieve the users perms aka grants
                            getPerms(MSSQLServerConnectorV1.this.conn, ro);
                        }

                        // retrieve the users roles
                        getRoles(MSSQLServerConnectorV1.this.conn, ro);

                        // retrieve the users direct permissions
                        getDirectPermissions(ro);
                        _roList.add(ro);
                    } // END WHILE

                    closeOpenCursors();
                } //END of While over the privileged databases

            } catch (ConnectorException exception) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  while getting NonLogin users " + exception);
                throw exception;
            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  while getting NonLogin users " + e);
                throw new ConnectorException(e.getMessage());
            } finally {
                closeOpenCursors();
            }

        }//END OF METHOD NONLOGINUSER

        // Iterate SQL database
        public void IterateSQLData() throws GeneralException {
            // For accounts, parameter 1 is finalObjectName, the last name of the previous page.
            // setMaxRows caps each page at _pageSize rows (1000 by default).
            String sql = null;

            try {
                sql = getSQLLoginData();

                if (_log.isDebugEnabled()) {
                    _log.debug("Sql query is " + sql.toString());
                }

                _statement = getStatement(_connection, sql);
                if (_isObjectTypeAccount) {
                    _statement.setString(1, finalObjectName);
                }
                _statement.setMaxRows(_pageSize);
                _result = executeStatement(_statement, true);
            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }

        /**
         * Sets finalObjectName, escaping any single quote for SQL Server, then builds _next from
         * the current row. Errors are rethrown unchecked, keeping only the message.
         */
        public void populateLastObjectName() throws Exception {
            try {
                finalObjectName = _result.getString("name");
                if (null != finalObjectName && (finalObjectName.indexOf("'") != -1)) {
                    finalObjectName = JdbcUtil.escapeSpecialCharactor(finalObjectName, JdbcUtil.ConnectorType.MSSQLServerConnector);
                }
                _next = buildObjectInternal(this.getSchema(), _result, _connection);
            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred in  populateLastObjectName Method  " + e);
                throw new RuntimeException(e.getMessage());
            }
        }//POPULATELASTOBJECT

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ResourceObject next() {
            // next() does not advance or clear _next, so each call must follow a hasNext() that
            // returned true. Two calls in a row return the same object.
            if (_next != null) {
                return _next;
            }
            throw new NoSuchElementException();
        }//NEXT


        /**
         * Close open cursors.
         */
        public void closeOpenCursors() {
            // Fields are set to null after closing so repeated calls are harmless. A close failure
            // is logged, not thrown.
            try {
                if (null != _statement) {
                    _statement.close();
                    _statement = null;
                }
                if (null != _result) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }//CLOSEOPENCURSOR

        /**
         * Besides the cursors, this closes the iterator's connection; the iterator cannot be
         * reused afterwards.
         */
        @Override
        public void close() {
            closeOpenCursors();

            try {
                if (_connection != null) {
                    _connection.close();
                    _connection = null;
                }
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing JDBC connection: " + e.getMessage(), e);
                }
            }
            this._connection = null;
            this._statement = null;
            this._result = null;
        } //CLOSE

        //Perform SQL query on next page
        public void IterateNextPage(Filter filter, Map<String, Object> options, String objectType) throws GeneralException {
            // Runs getIterateSQL for the schema as one page of at most _pageSize rows. For a
            // forward-only set, isBeforeFirst() is false when there are no rows.
            if (_log.isDebugEnabled()) {
                _log.debug("Enter in IterateNextPage");
            }
            PreparedStatement statement = null;
            String sql = null;
            boolean success = false;

            try {
                this.closeOpenCursors();

                sql = getIterateSQL(_schema, filter);
                statement = getStatement(this._connection, sql);
                statement.setMaxRows(_pageSize);

                success = statement.execute();
                if (!success) {
                    throw new ConnectorException("SQL query failed.");
                }

                _result = statement.getResultSet();
                int resultType = _result.getType();
                if (resultType == ResultSet.TYPE_FORWARD_ONLY) {
                    _no_rows_now = !_result.isBeforeFirst();
                } else if (resultType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    _result.last();
                    int count = _result.getRow();
                    _result.beforeFirst();

                    if (count <= 0) {
                        _no_rows_now = true;
                        // For an account schema, the first empty page is not treated as the end.
                        // _no_rows_now is reset once, guarded by _bAccountWithoutLoginFetched, and
                        // _finalObjectName is cleared so one more pass starts from the beginning.
                        if (AbstractConnector.isAccount(_finalSchema)) {
                            if (!_bAccountWithoutLoginFetched) {
                                _no_rows_now = false;
                                _bAccountWithoutLoginFetched = true;
                                _finalObjectName = "";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new GeneralException(e);
            }

        }//ITERATENEXTPAGE


    } //MSSQLOBJECTITERATORCLASS

    /**
     * Logs under the MSSQLServerConnector category, not this class.
     */
    private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);


    private final SqlServerAttributeBuilder attributeBuilder = new SqlServerAttributeBuilder();
    private List<String> includedDatabases = new ArrayList<String>();
    private List<String> excludedDatabases = new ArrayList<String>();


}
