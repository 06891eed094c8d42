package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class SAPInternalConnector extends AbstractConnector {
    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    /**
     * If _enabled is set to true, limits are applied to BAPI_USER_GETLIST
     * before the user list is read from SAP.
     **/
    public boolean _enabled = false;
    /**
     * Boolean flag to check whether aggregation is delta aggregation or not.
     */
    public boolean _isDeltaAggregation;

    /**
     * Stores the current date from the SAP box
     */
    public static String _aggrDate;

    /**
     * Stores the current time from the SAP box
     */
    public static String _aggrTime;

    /**
     * The two patterns below, joined by a space, give this pattern, which is the form a stored
     * delta start must have.
     */
    private DateFormat dateFormatter  = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat serverDateFormatter  = new java.text.SimpleDateFormat("yyyy-MM-dd");
    private DateFormat serverTimeFormatter  = new java.text.SimpleDateFormat("HH:mm:ss");

    public void getMultiColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2,
                                     Map<String, Object> columnValues)
            throws ConnectorException {

        List<String> childRoles = new ArrayList<String>();

        //Get the table
        JCoTable ags = function.getTableParameterList().getTable(tableKey);

        if (ags == null) {
            throw new ConnectorException("Unable to find table[" + tableKey + "]");
        }

        //Loop through table and build lists of values here
        int rows = ags.getNumRows();

        for (int i = 0; i < rows; i++) {

            ags.setRow(i);

            //Get column values
            String val1 = Util.getString(ags.getString(rowKey1));

            if (Util.isNotNullOrEmpty(val1)) {

                // A role already collected is skipped before its type column is read, so each name
                // appears once, in first-seen order.
                if (!childRoles.contains(val1)) {

                    String val2 = Util.getString(ags.getString(rowKey2));

                    // Only rows whose second column is "C", in any case, count as child roles.
                    if (Util.isNotNullOrEmpty(val2) && val2.equalsIgnoreCase("C")) {

                        childRoles.add(val1);

                    }

                }

            }


        }

        // The key is set only when something was found. Otherwise any existing "Child Roles" entry
        // is left as it was.
        if (!Util.isEmpty(childRoles)) {
            columnValues.put("Child Roles", childRoles);
        }

    }

    public boolean validatePartition(String partitionStmt) throws ConnectorException {

        boolean partitionValidated = false;
        if (Util.isNotNullOrEmpty(partitionStmt)) {

            // The last character is left out of the dash search, so "A-Z" passes while "AB-"
            // throws. Null or empty input returns false without throwing.
            if (partitionStmt.length() >= 2 && partitionStmt.substring(0, partitionStmt.trim().length()
                    - 1).trim().contains("-")) {

                partitionValidated = true;

            } else {

                throw new ConnectorException("Partition is not in valid format " + partitionStmt);

            }
        }

        return partitionValidated;

    }

    public void setColumnValue(JCoFunction function, String structKey, String columnKey)
            throws ConnectorException {

        JCoStructure structure = function.getImportParameterList().getStructure(structKey);

        if (structure == null) {
            throw new ConnectorException("Unable to find structure [" + structKey + "]");
        }

        structure.setValue(columnKey, "X");

    }

    public JCoTable getTable(JCoFunction function, String tableName) throws ConnectorException {

        JCoTable table = function.getTableParameterList().getTable(tableName);

        if (table == null) {
            throw new ConnectorException("Table [" + tableName + "] could not be found.");
        }

        return table;

    }

    public JCoFunction getFunction(JCoDestination destination, String name) throws ConnectorException {

        JCoFunction function = null;

        try {

            function = destination.getRepository().getFunction(name);

        } catch (JCoException e) {

            throw new ConnectorException("Error getting function [" + name + "]." + e.toString());

        }

        // A null lookup result is turned into an exception, so callers never receive a null
        // function.
        if (function == null) {
            throw new ConnectorException("Function [" + name + "] was not found.");
        }

        return function;

    }

    public void executeFunction(JCoDestination destination, JCoFunction function)
            throws ConnectorException {

        try {

            function.execute(destination);
            // Runs only after execute returns normally. A JCoException from either call is wrapped
            // below.
            checkForExceptions(function);

        } catch (JCoException e) {
            // The JCo error group becomes the exception message.
            throw new ConnectorException(e, e.getGroup() + "");
        }

    }

    public void executeFunctionForTable(JCoDestination destination, JCoFunction function,
                                        ProvisioningPlan.AbstractRequest req) throws ConnectorException {

        try {

            function.execute(destination);
            checkForExceptionsInTable(function, req);

        } catch (JCoException e) {
            // Unlike executeFunction, this wraps the JCoException without adding its group as the
            // message.
            throw new ConnectorException(e);
        }

    }

    public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName, String delimiter) throws ConnectorException {

        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");

        //Add table in question
        readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);
        if (Util.isNotNullOrEmpty(delimiter)) {
            readTable.getImportParameterList().setValue("DELIMITER", delimiter);
        }

        //Add query where conditions
        if (!Util.isEmpty(conditions)) {

            JCoTable optionsTable = readTable.getTableParameterList().getTable("OPTIONS");

            for (int i = 0; i < conditions.size(); i++) {

                String query = conditions.get(i);

                optionsTable.appendRow();

                String fqQuery = null;
                // From the second condition on, a condition whose text contains "IN" anywhere is
                // joined with OR and every other one with AND. Each condition fills its own
                // OPTIONS row. For ["A = 1", "B IN ('X')", "C = 2"] the rows read "A = 1", " OR B
                // IN ('X')" and " AND C = 2".
                if (i > 0) {
                    if (query.contains("IN")) {
                        fqQuery = " OR " + query;
                    } else {
                        fqQuery = " AND " + query;
                    }
                } else {

                    fqQuery = query;

                }

                optionsTable.setValue("TEXT", fqQuery);

            }

        }

        if (!Util.isEmpty(fields)) {

            JCoTable fieldsTable = readTable.getTableParameterList().getTable("FIELDS");

            Iterator<String> it = fields.iterator();

            while (it.hasNext()) {

                fieldsTable.appendRow();
                String field = it.next();
                fieldsTable.setValue("FIELDNAME", field);

            }

        }

        executeFunction(destination, readTable);

        List<String> results = getColumnValues(readTable, resultName, "WA");

        // Callers get null, not an empty list, when no rows come back.
        return !Util.isEmpty(results) ? results : null;

    }

    /**
     * Unlike the overload with a delimiter, this one joins every condition after the first with
     * AND and never sends a DELIMITER.
     */
    public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName) throws ConnectorException {

        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");

        //Add table in question
        readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);

        //Add query where conditions
        if (!Util.isEmpty(conditions)) {

            JCoTable optionsTable = readTable.getTableParameterList().getTable("OPTIONS");

            for (int i = 0; i < conditions.size(); i++) {

                String query = conditions.get(i);

                optionsTable.appendRow();

                String fqQuery = null;
                if (i > 0) {

                    fqQuery = " AND " + query;

                } else {

                    fqQuery = query;

                }

                optionsTable.setValue("TEXT", fqQuery);

            }

        }

        if (!Util.isEmpty(fields)) {

            JCoTable fieldsTable = readTable.getTableParameterList().getTable("FIELDS");

            Iterator<String> it = fields.iterator();

            while (it.hasNext()) {

                fieldsTable.appendRow();
                String field = it.next();
                fieldsTable.setValue("FIELDNAME", field);

            }

        }

        executeFunction(destination, readTable);

        List<String> results = getColumnValues(readTable, resultName, "WA");

        return !Util.isEmpty(results) ? results : null;

    }

    public List<String> getSAPTableEntries(JCoDestination destination, String tableName, String resultKey)
            throws ConnectorException {
        JCoFunction getTableEntries = getFunction(destination, "RFC_GET_TABLE_ENTRIES");

        getTableEntries.getImportParameterList().setValue("TABLE_NAME", tableName);

        //Execute the function
        executeFunction(destination, getTableEntries);

        List<String> vals = getColumnValues(getTableEntries, resultKey, "WA");

        // As with querySAPTable, an empty result is returned as null.
        return !Util.isEmpty(vals) ? vals : null;

    }

    /**
     * This function will fetch the current date and time from SAP server
     * and store them in _aggrDate and _aggrTime.
     *
     * @param destination JCoDestination to get the repository
     * @throws ConnectorException
     */
    public void getServerDateTime(JCoDestination destination) throws ConnectorException {

        JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");

        if (null != getDetail) {

            //Function is available execute it now
            executeFunction(destination, getDetail);


            //now retrieve the server date and time
            serverDateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
            // SAPDATE is cast to Date. SAPTIME is passed to format as a plain Object, which
            // DateFormat accepts only as a Date or Number.
            Date date = (Date) getDetail.getExportParameterList().getValue("SAPDATE");
            _aggrDate = serverDateFormatter.format(date);
            if (log.isDebugEnabled())
                log.debug("Server's aggregation Date is " + _aggrDate);

            Object time = (Object) getDetail.getExportParameterList().getValue("SAPTIME");
            serverTimeFormatter = new java.text.SimpleDateFormat("HH:mm:ss");
            _aggrTime = serverTimeFormatter.format(time);
            if (log.isDebugEnabled())
                log.debug("Server's aggregation time is " + _aggrTime);

        }

    }

    /**
     * The <code>SAPJCOIterator</code> is a class that provides
     * the Iterator that <code>getObjects</code> returns when the connector
     * is used.
     */
    protected abstract class SAPJCOIterator implements CloseableIterator<ResourceObject> {

        protected JCoDestination _destination;

        /**
         * The schema of the object type to iterate over
         */
        Schema _schema;

        /**
         * Map to maintain the state across the invocations
         */
        Map<String, Object> _ruleState;

        /**
         * The native IDs for all of the objects found in SAP
         */
        protected Iterator<Object> _objectNames;

        public SAPJCOIterator(Schema schema) {

            this._schema = schema;
            this._ruleState = new HashMap<String, Object>();

        }

        /**
         * The destination must exist before ids, licenses and server time are read through it.
         * Licenses are loaded only when the schema defines "Contractual User Type ID".
         */
        public void init() throws ConnectorException {

            this._destination = connect();

            this._objectNames = getObjectIds();

            if (this._schema.getAttributeDefinition("Contractual User Type ID") != null) {

                //Populating Active Licenses for deriving contractual user type ID
                populateActiveLicenses(this._destination);

            }

            // This runs after getObjectIds, so on a delta run it overwrites the window end that
            // the change document calls just used.
            getServerDateTime(this._destination);

        }

        /**
         * Clearing the identity on every call keeps the log context of the previous object from
         * carrying over to the next one.
         */
        public boolean hasNext() {
            //Clear the native identity used for logging
            LoggerUtil.unsetNativeIdentity();

            if (_objectNames == null || !_objectNames.hasNext())
                return false;
            return true;
        }

        public ResourceObject next() {
            ResourceObject obj = null;
            try {
                obj = getNextObject();
            } catch (ConnectorException e) {
                // Iterator.next cannot throw checked exceptions, so the ConnectorException is
                // wrapped in an unchecked one.
                throw new RuntimeException(e);
            }
            return obj;
        }

        /**
         * Method to access the _ruleState for this iterator
         *
         * @return The rule state
         */
        public Map<String, Object> getRuleState() {
            return _ruleState;
        }

        public abstract ResourceObject getNextObject() throws ConnectorException;

        /**
         * Returns the native Ids of the objects to aggregate
         *
         * @return
         * @throws ConnectorException
         */
        public abstract Iterator<Object> getObjectIds() throws ConnectorException;

        @Override
        public void close() {
            // After close, getRuleState returns null.
            _ruleState = null;
        }

    }

    protected class SAPJCOAccountIterator extends SAPJCOIterator {

        public SAPJCOAccountIterator(Schema schema) {
            super(schema);
        }

        public ResourceObject getNextObject() throws ConnectorException {

            ResourceObject object = null;
            // Ids come from getObjectIds, and toString turns each one into the native identity
            // used for the lookup and the log context.
            String id = _objectNames.next().toString();

            //Set ident of object being aggregated for logging
            LoggerUtil.setNativeIdentity(id);

            object = buildAccountObject(this._destination, this._schema, id, this.getRuleState(), null);

            return object;

        }

        public Iterator<Object> getObjectIds() throws ConnectorException {

            if (_isDeltaAggregation) {

                return getDeltaAggregationIds();

            } else {

                return getAggregationIds();

            }

        }

        private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
            Object attrObject = null;
            String lastAggrDate = null;
            String lastAggrTime = null;
            Map attrMap = null;

            List attrList = getListAttribute("deltaAggregation");
            // Only the first element of the deltaAggregation list is read, and only if it is a
            // Map. lastAggregationDate is required, while lastAggregationTime is optional.
            if (!Util.isEmpty(attrList)) {
                attrObject = attrList.get(0);
                if ((null != attrObject) && (attrObject instanceof Map)) {
                    attrMap = (Map) attrObject;
                    lastAggrDate = Util.getString((Map<String, Object>) attrMap, ("lastAggregationDate"));
                    lastAggrTime = Util.getString((Map<String, Object>) attrMap, ("lastAggregationTime"));
                }
                if (log.isDebugEnabled())
                    log.debug("last agg date is  " + lastAggrDate + "Last Agg time is " + lastAggrTime);
            }

            if (Util.isNothing(lastAggrDate)) {
                throw new ConnectorException(" Last aggregation date needs to be set in configuration");
            }

            // A missing time means the window starts at midnight of the configured date.
            if (Util.isNothing(lastAggrTime)) {
                lastAggrTime = "00:00:00";
            }

            String completeDate = lastAggrDate + " " + lastAggrTime;

            // Parsing is strict, so a day that does not exist in its month is rejected instead of
            // rolled into the next month. The date must be yyyy-MM-dd and the time HH:mm:ss.
            if (!validateDate(completeDate)) {
                throw new ConnectorException("Unparsable date " + completeDate);
            }

            // A set, so a user found in both the user and the role change documents is aggregated
            // once. The order in which ids come out is unspecified.
            Set<Object> userIds = new HashSet<Object>();

            /* call delta USR_CHANGE_DOC_USERS */
            buildDeltaData(userIds, lastAggrDate, lastAggrTime);
            /* call delta USR_CHANGE_DOC_ROLES */
            buildRoleDeltaData(userIds, lastAggrDate, lastAggrTime);
            return userIds.iterator();
        }

        private boolean validateDate(String completeDate) {

            boolean status = true;

            // Each check replaces the shared formatter with a fresh, non-lenient one.
            dateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatter.setLenient(false);

            try {

                dateFormatter.parse(completeDate);

            } catch (Exception e) {

                status = false;
                log.error("Parse error for date ", e);

            }

            return status;

        }

        /**
         * Collects the ids of users changed since the given date and time
         *
         * @param userIds       Set to hold the userIds from Change Document
         * @param lastAggrDate  start date from which the aggregation is required
         * @param lastAggrTime  start time from which the aggregation is required
         * @throws ConnectorException
         */
        private void buildDeltaData(Set<Object> userIds, String lastAggrDate, String lastAggrTime) throws ConnectorException {

            // Refreshes the shared _aggrDate and _aggrTime so the window ends at the current
            // server time. The role query fetches again, so its window end can be slightly later
            // than this one.
            getServerDateTime(_destination);

            JCoFunction userData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_USERS");

            userData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
            userData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
            userData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
            userData.getImportParameterList().setValue("IV_TTIME", _aggrTime);

            userData.getImportParameterList().setValue("IV_USER_CRT", "X");
            userData.getImportParameterList().setValue("IV_USER_DEL", "X");

            userData.getImportParameterList().setValue("IV_PASS", "X");
            userData.getImportParameterList().setValue("IV_TYPE", "X");
            userData.getImportParameterList().setValue("IV_ALOCK_S", "X");
            userData.getImportParameterList().setValue("IV_ALOCK_D", "X");
            userData.getImportParameterList().setValue("IV_FLOCK_S", "X");
            userData.getImportParameterList().setValue("IV_FLOCK_D", "X");
            userData.getImportParameterList().setValue("IV_TVAL", "X");
            userData.getImportParameterList().setValue("IV_ACCNT", "X");
            userData.getImportParameterList().setValue("IV_GROUP", "X");
            userData.getImportParameterList().setValue("IV_PROF_ASS", "X");
            userData.getImportParameterList().setValue("IV_PROF_DEL", "X");

            userData.getImportParameterList().setValue("IV_VIEW", "C");
            userData.getImportParameterList().setValue("IV_ARCHIVE", "X");

            executeFunction(_destination, userData);

            Object output = userData.getExportParameterList().getValue("ET_CDRED_OUTPUT");

            if (output instanceof JCoTable) {

                JCoTable tab = (JCoTable) output;

                for (int i = 0; i < tab.getNumRows(); i++) {

                    tab.setRow(i);

                    // BNAME holds the user name of each changed record. Duplicates across rows
                    // collapse in the set.
                    userIds.add(tab.getString("BNAME"));

                }

            }

            log.debug(" Delta Ids  " + userIds);

        }

        private void buildRoleDeltaData(Set<Object> userIds, String lastAggrDate, String lastAggrTime) throws ConnectorException {

            getServerDateTime(_destination);

            JCoFunction userData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_ROLES");

            userData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
            userData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
            userData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
            userData.getImportParameterList().setValue("IV_TTIME", _aggrTime);

            userData.getImportParameterList().setValue("IV_ROLE", "X");

            userData.getImportParameterList().setValue("IV_ARCHIVE", "X");

            executeFunction(_destination, userData);

            Object output = userData.getExportParameterList().getValue("ET_CDRED_OUTPUT");

            if (output instanceof JCoTable) {

                JCoTable tab = (JCoTable) output;

                for (int i = 0; i < tab.getNumRows(); i++) {

                    tab.setRow(i);

                    userIds.add(tab.getString("BNAME"));

                }

            }

            log.debug(" Delta Ids  " + userIds);

        }

        private Iterator<Object> getAggregationIds() throws ConnectorException {

            // A Stack iterator walks elements in push order, so users come out in the order SAP
            // returned them, not last-in-first-out.
            Stack<Object> userIds = new Stack<Object>();

            JCoFunction getUserList = getFunction(_destination, "BAPI_USER_GETLIST");

            // Limits are set before the function runs, so they shape the USERLIST that comes back.
            if (_enabled) {

                //Restrict the users returned by BAPI_USER_GETLIST
                setLimitsToBapiUserGetList(getUserList, this._schema);

            }

            executeFunction(_destination, getUserList);

            JCoTable table = getTable(getUserList, "USERLIST");

            for (int i = 0; i < table.getNumRows(); i++) {
                table.setRow(i);
                String uid = table.getString("USERNAME");
                // Blank user names are dropped.
                if (Util.isNotNullOrEmpty(uid)) {
                    userIds.push(uid);
                }
            }

            if (log.isDebugEnabled())
                log.debug("USERIDS: " + userIds.size() + "[" + Util.listToCsv(new ArrayList<Object>(userIds)));

            // Returns null instead of an empty iterator, and hasNext treats null as no more
            // objects.
            return (userIds.size() > 0) ? userIds.iterator() : null;

        }

        /**
         * The stored date and time become the lower bound of the next delta run. A full run
         * fetches a fresh server time here. A delta run keeps the value fetched last, which is the
         * one taken at the end of init. Errors are only logged, so closing never throws.
         */
        @Override
        public void close() {
            try {

                if (!_isDeltaAggregation) {

                    getServerDateTime(_destination);

                }

                Application app = getApplication();

                Map<String, Object> attrMap = new HashMap<String, Object>();

                Attributes<String, Object> applicationAttributes = null;

                attrMap.put("lastAggregationDate", _aggrDate);

                attrMap.put("lastAggregationTime", _aggrTime);

                app.setAttribute("deltaAggregation", attrMap);
                if (log.isDebugEnabled()) {
                    applicationAttributes = app.getAttributes();
                    if ( null != applicationAttributes ) {

                        log.debug(" Inside close() .. setting Map " + applicationAttributes.getMap());
                    }
                }
            } catch (Exception e) {

                log.error("Exception during close method ", e);

            }

        }
    }

}
