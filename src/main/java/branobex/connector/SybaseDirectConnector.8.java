package branobex.connector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

public class SybaseDirectConnector extends JDBCConnector {

    /**
     * Last name read from the current row. The next login chunk is queried from it, so it must
     * hold the last row of the chunk just read.
     */
    public String finalObjectName = null;
    private static final String DATABASE_GROUP = "database_groups";
    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
    private ArrayList<String> _excludedDB;
    protected ArrayList<String> _dblist;
    private ObjectType _currObjType = ObjectType.UNKNOWN;
    private String _grpDBName = null;

    private Stack<String> _dbListStack = null;
    public List<String> iiqCustomAttributeList = null;

    enum ObjectType{
        UNKNOWN,
        ACCOUNT,
        GROUP,
        DATABASE_GROUP,
        ALIAS
    };

    public String checkIfDBUserExistForLoginUser(String loginName, String dbName, Connection conn) throws ConnectorException {
        String query;
        PreparedStatement statement = null;
        ResultSet result = null;
        String dbuserName = null;
        try {
            // This changes the connection's current database, and the change stays after the call
            // returns.
            useDatabase(dbName, conn);
            query = getDBUserQuery();
            statement = getStatement(conn, query);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            // If several rows match, the last username wins. With no match the method returns
            // null.
            while (result.next()) {
                dbuserName = result.getString("username");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeResult(result);
        }
        return dbuserName;
    }

    /************************** RESPONSIBLE TO ITERATE OVER THE OBJECTS TO AGGREGATE ***********************************/

    protected class SybaseObjectIterator extends JDBCObjectIterator {
        Map<String,Object> _ops;
        protected ResourceObject _next;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected Filter _filter;
        protected String _objectType;
        protected PreparedStatement _statement;
        protected boolean _firstIteration = true;

        protected Iterator _iterator;

        protected String _connectionUser = getStringAttribute("user");

        public SybaseObjectIterator(Schema schema,
                                    PreparedStatement statement, ResultSet result, Connection con, Map<String,Object> options, Filter filter, String objectType) {
            super(schema, statement, result, con);
            _ops = options;
            _result = result;
            _statement = statement;
            _schema = schema;
            _connection = con;
            _filter = filter;
            _objectType = objectType;

        }

        public void populateLastObjectName() throws Exception {
            try {
                if(_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                    // Rows from sp_helpgroup give the group in Group_name. Every other object type
                    // reads the name column.
                    finalObjectName = _result.getString("Group_name");
                } else {
                    finalObjectName = _result.getString("name");
                }

                // Only names that contain a single quote are escaped. Other names are kept exactly
                // as read.
                if (null != finalObjectName && finalObjectName.indexOf("'") != -1 ) {
                    finalObjectName = JdbcUtil.escapeSpecialCharactor(finalObjectName,JdbcUtil.ConnectorType.SybaseDirectConnector);
                }
                // Building happens here, not in next(). Each hasNext() call advances the cursor
                // and replaces _next.
                _next = buildObjectInternal(getSchema(), _result, _connection, null);
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception is  populateLastObjectName ");
                throw new RuntimeException(e);
            }
        }

        @Override
        /* Advances to the next row and builds the object from it; when the current
         * chunk is exhausted, fetches the next chunk or the next database's groups.
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            boolean status = true;
            if(_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                status = processDatabaseGroup();
            } else {
                if(log.isDebugEnabled()) log.debug(" Going for Sql login data ");
                try {
                    if(_result.next()) {
                        // Keeps track of the last object name so the next chunk can be queried from it.
                        populateLastObjectName();
                        status = true;
                    }else {
                        status = getNextChunkofUsers();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // When iteration ends and some databases were excluded, the end is reported as a
            // RuntimeException naming them instead of false.
            if(!status && !Util.isEmpty(_excludedDB) ) {
                try{
                    throw new Exception("Aggregation is completed but user "
                            + _connectionUser + " does not have access on the following databases " + _excludedDB );
                } catch (Exception e) {
                    throw  new RuntimeException(e) ;
                }
            }
            return status;
        }

        /**
         * Processes database groups for {@link #hasNext()}.
         * @return boolean
         */
        private boolean processDatabaseGroup() {
            boolean status = false;
            try {
                // Runs once. The database names come from _dblist when it is set, or else from the
                // rows of the initial result.
                if(_dbListStack == null) {
                    _dbListStack = new Stack<String>();
                    if(!Util.isEmpty(_dblist)){
                        // A stack returns the last name added first, so databases are processed in
                        // reverse list order.
                        _dbListStack.addAll(_dblist);
                    } else {
                        while (_result.next()) {
                            _dbListStack.add(_result.getString("name"));
                        }
                    }
                    // This sets _result to null. The check below then skips to the stack and the
                    // first database's groups.
                    closeOpenCursors();
                }
                if (_result != null && _result.next()) {
                    populateLastObjectName();
                    status = true;
                } else if(!Util.isEmpty(_dbListStack)) {
                    // Returns true only if the popped database gives at least one group row.
                    status = getDatabaseGroupList();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return status;
        }

        /**
         * Called from {@link #processDatabaseGroup()}; takes the next database off the stack and reads its groups.
         * @return boolean
         */
        private boolean getDatabaseGroupList() {
            boolean status = false;
            try {
                if(log.isDebugEnabled()) log.debug("In getDatabaseGroupList");
                _grpDBName = _dbListStack.pop();
                if(log.isDebugEnabled()) log.debug("Iterate DatabaseGroup of Database=" + _grpDBName);
                if(_grpDBName != null) {
                    getDatabaseGroup(_grpDBName);
                    if (_result.next()) {
                        populateLastObjectName();
                        status = true;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return status;
        }

        /**
         * Runs sp_helpgroup on the given database.
         */
        private void getDatabaseGroup(String databaseName)
                throws SQLException, ConnectorException {
            StringBuilder sqlBuilder = new StringBuilder();
            // This switches the current database on the shared connection. The login chunk query
            // must switch back to master before it runs.
            useDatabase(databaseName, _connection);
            sqlBuilder.append("sp_helpgroup");
            String query = sqlBuilder.toString();
            _statement = getStatement(_connection, query);
            _result = _statement.executeQuery();
        }

        /*
         * Fetches the next chunk of logins from master, starting after the last object name.
         */
        public boolean getNextChunkofUsers() {
            boolean more = false;
            if(log.isDebugEnabled()) log.debug("FETCFH NEXT SYBASE LOGIN USER " );
            try {
                closeOpenCursors();
                // Logins are read from master. This also undoes any database switch made while
                // reading groups.
                useDatabase("master",_connection);
                IterateSQLData();
                // last() and beforeFirst() need a scrollable result set. On a forward-only one,
                // JDBC throws SQLException, which is rethrown as RuntimeException.
                _result.last();
                _result.getRow();
                _result.beforeFirst();
                // An empty chunk ends the iteration.
                if(_result.next()) {
                    populateLastObjectName();
                    more = true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return more;
        }

        @Override
        /**
         * @return ResourceObject
         */
        public ResourceObject next() {

            // This does not advance. Calling next() twice without hasNext() returns the same
            // object, and calling it before the first hasNext() throws.
            if (_next != null) {
                return _next;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void closeOpenCursors(){
            try {
                // Fields are nulled after closing, so repeated calls are harmless. Close errors
                // are ignored.
                if(null != _statement) {
                    _statement.close();
                    _statement = null;
                }
                if(null != _result) {
                    _result.close();
                    _result = null;
                }
            } catch(Exception e) {
            }
        }

        /*
            Executes the login query with the last object name, fetching at most chunkToFetch rows.
        */
        public void IterateSQLData() throws GeneralException {
            String sql = null;
            try {
                sql =  getSQLLoginData() ;
                if(log.isDebugEnabled()) log.debug("Sql query is " + sql.toString());
                int pageSize = getIntAttribute("chunkToFetch");
                _statement =  getStatement(_connection,sql);
                // The query starts after finalObjectName. With chunkToFetch 500, each call returns
                // at most the 500 logins that follow the previous chunk's last name.
                _statement.setString(1,finalObjectName);
                // In JDBC, a maximum of 0 means no limit, so a chunkToFetch of 0 fetches every
                // remaining row at once.
                _statement.setMaxRows(pageSize);
                _result = executeStatement(_statement,true);
            } catch(Exception e) {
                throw new GeneralException(e);
            }
        }

        @Override
        public void close() {
            closeOpenCursors();
            try {
                // This list belongs to the outer connector, so closing the iterator also clears it
                // for the connector.
                if(null !=  iiqCustomAttributeList) {
                    iiqCustomAttributeList.clear();
                    iiqCustomAttributeList = null;
                }

                if(_connection != null)
                {
                    _connection.close();
                    _connection = null;
                }
            } catch (SQLException e) {

                if (log.isErrorEnabled())
                    log.error("Failure closing JDBC connection: " + e.getMessage(), e);
            }
            _connection = null;
            _statement = null;
            _result = null;
        }
    }
}
