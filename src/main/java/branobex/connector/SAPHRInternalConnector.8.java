package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.tools.Compressor;
import branobex.tools.Util;

public class SAPHRInternalConnector extends SAPInternalConnector {
    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
    
    /**
     * SimpleDateFormat is not thread-safe, and this one instance formats and parses every yyyyMMdd
     * value for the connector, so it must not be used from several threads at once. Because
     * yyyyMMdd is fixed width, two formatted dates compare in the same order as text and as dates.
     */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");
    /** SAP connection details **/
    protected JCoDestination _destination = null;
    public String _futureOffset = null;
    public String _lastAggregationDate = null;
    private String _applicationName;
    
    private Date _serverDate;
    private String _dateForRangeTermination = null;
    private String _dateForRangeFutureHiring = null;
    /** Manager relationship model **/
    ManagerRelationshipModel managerRelationshipModel = null;
    
    public boolean _isGetPartitionIds = false;
    public JCoFunction _read_table = null;

    /**
     * Employment status with its STAT2 code
     */
    enum EmploymentStatus {
        /**
         * ACTIVE and FUTURE share STAT2 code 3. Only the BEGDA and ENDDA conditions added in
         * populateOptionMap tell them apart, so neither code can be changed on its own.
         */
        ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE(
                "2"), FUTURE("3");

        public String stat2Code;

        private EmploymentStatus(String code) {
            this.stat2Code = code;
        }

        /**
         * Returns the STAT2 code, not the constant name. populateOptionMap relies on this to build
         * the STAT2 condition.
         */
        public String toString() {
            return String.valueOf(stat2Code);
        }
    }
    /**
     * _employeeIds must be set before getColumnValues runs, and _employeeIdList before
     * getDeltaAggregationIds runs. Neither is set in this class except _employeeIdList by
     * getPartitionAggregationIds.
     */
    protected class SAPHRIterator extends SAPInternalConnector.SAPJCOIterator {
        Set<Object> _employeeIdList;
        List<String> _employeeIds;

        public List<Object> querySAPTable(JCoDestination destination,
                                          String tableName, List<String> conditions,
                                          Collection<String> fields, String resultName,
                                          EmploymentStatus status, String delimiter)
                throws ConnectorException, ParseException {
            // _read_table is one shared function object. Every import and table parameter set here
            // stays on it for the next call unless it is overwritten or cleared.
            _read_table.getImportParameterList().setValue("QUERY_TABLE",
                    tableName);
            if (Util.isNotNullOrEmpty(delimiter)) {
                _read_table.getImportParameterList().setValue("DELIMITER",
                        delimiter);
            }
            /** Looping through list of conditions **/
            if (!Util.isEmpty(conditions)) {
                JCoTable optionsTable = null;
                optionsTable =
                        _read_table.getTableParameterList().getTable("OPTIONS");
                // Clearing drops the conditions of the previous query run through the shared
                // function.
                optionsTable.clear();
                int conditionCount = conditions.size();
                for (int i = 0; i < conditionCount; i++) {
                    StringBuilder fqQuery = new StringBuilder();
                    String query = conditions.get(i);
                    optionsTable.appendRow();
                    // Each condition takes its own OPTIONS row. Every row after the first starts
                    // with AND, so all rows together act as a single conjunction.
                    if (i > 0) {
                        fqQuery.append(" AND ");
                        fqQuery.append(query);
                    } else {
                        fqQuery.append(query);
                    }
                    // Add condition to query string
                    if (Util.isNotNullOrEmpty(fqQuery.toString())) {
                        optionsTable.setValue("TEXT", fqQuery.toString());
                    }
                }
            }
            // add all the fields that should be returned.
            if (!Util.isEmpty(fields)) {
                JCoTable fieldsTable =
                        _read_table.getTableParameterList().getTable("FIELDS");
                // Clearing drops the field list of the previous query, which would otherwise add
                // extra columns to the result.
                fieldsTable.clear();
                for (String field : fields) {
                    fieldsTable.appendRow();
                    fieldsTable.setValue("FIELDNAME", field);
                }
            }
            StopWatch sw = null;
            // The stopwatch exists only when debug is on. Both checks must agree, or sw.stop()
            // would hit a null.
            if (log.isDebugEnabled()) {
                sw = new StopWatch();
                sw.start();
            }
            executeFunction(destination, _read_table);
            if (log.isDebugEnabled()) {
                sw.stop();
                log.debug("Time taken to execute BAPI " + _read_table.getName() +
                        " is " + sw.getTime() + " MilliSeconds");
            }
            List<Object> results =
                getColumnValues(_read_table, resultName, "WA", status);
            // Returns null rather than an empty list, so callers must check for null.
            return !Util.isEmpty(results) ? results : null;
        }

        /**
         * Return single column values
         *
         * @param function
         * @param tableKey
         * @param rowKey1
         * @param status
         * @return
         */
        public List<Object> getColumnValues(JCoFunction function,
                                            String tableKey, String rowKey1,
                                            EmploymentStatus status) throws ConnectorException,
                ParseException {
            List<Object> columnValues = new ArrayList<Object>();
            JCoTable ags = function.getTableParameterList().getTable(tableKey);
            if (ags == null) {
                if (log.isInfoEnabled()) {
                    log.info(status.name() +
                            " employee aggregation failed for application " +
                            getApplication().getName() +
                            "Unable to find table[" + tableKey + "]");
                }
                throw new ConnectorException(status.name() +
                                             " employee aggregation failed for application " +
                                             getApplication().getName() +
                                             "Unable to find table[" + tableKey +
                                             "]");
            }
            int rows = ags.getNumRows();
            for (int i = 0; i < rows; i++) {
                ags.setRow(i);
                String employeeDetails = Util.getString(ags.getString(rowKey1));
                // If records are of the form <employeeId>#<ACTION_BEGDA>#<ACTION_NDDA> i.e. 00001234#20030101#20040101
                /**
                 0-Employee ID, 1- Action Record Start Date, 2- Action End Date, 3- STAT2
                 **/
                if (Util.isNotNullOrEmpty(employeeDetails)) {
                    String[] employeeRecordArray = employeeDetails.split("#");
                    String actionStart = null;
                    String actionEnd = null;
                    String stat2 = null;
                    int empRecLength = employeeRecordArray.length;
                    String employeeID = employeeRecordArray[0];
                    if (empRecLength > 1) {
                        actionStart = employeeRecordArray[1];
                        actionEnd = employeeRecordArray[2];
                    }
                    // STAT2 is taken from the row only when no status was requested and the row
                    // has exactly four fields. Otherwise it stays null.
                    if (null == status && empRecLength == 4) {
                        stat2 = employeeRecordArray[3];
                    }
                    // An id already in _employeeIds is skipped, even across calls, so only the
                    // first row seen for an employee produces an Employee.
                    if (!_employeeIds.contains(employeeID)) {
                        // In partition-id mode rows are only recorded as seen. No Employee objects
                        // are built, so the method returns null.
                        if (!_isGetPartitionIds) {
                            columnValues.add(convertStringToEmployee(employeeID,
                                                                     status,
                                                                     actionStart,
                                                                     actionEnd,
                                                                     stat2));
                            Date startDate = null;
                            if (!Util.isNullOrEmpty(actionStart)) {
                                startDate =
                                        _dateFormatter.parse(actionStart);
                                // Without a status, stop at the first record starting after the server date.
                                if (startDate.after(_serverDate) &&
                                        null == status) {
                                    break;
                                }
                            }
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace(employeeID);
                            }
                        }
                        _employeeIds.add(employeeID);
                    }


                }
            }
            // The result rows are cleared once read, so the table cannot be read again from this
            // function.
            ags.clear();
            return !Util.isEmpty(columnValues) ? columnValues : null;
        }

        /**
         * Creates Employee object
         *
         * @param employeeId
         * @param stat2
         * @return
         * @throws ConnectorException
         */
        private Employee convertStringToEmployee(String employeeId,
                                                 EmploymentStatus status,
                                                 String actionStartDate,
                                                 String actionEndDate,
                                                 String stat2) throws ConnectorException {
            Employee employee = null;
            try {
                employee =
                        new Employee(employeeId, status, actionStartDate, actionEndDate,
                                     stat2);
                if (log.isTraceEnabled()) {
                    log.trace(employee.getEmployeeId());
                }
                return employee;
            } catch (ParseException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception " + e.getMessage() + " for id " +
                            employeeId +
                            " while creating Employee object of status " +
                            status.name());
                }
                throw new ConnectorException("Exception " + e.getMessage() +
                                             " for id " + employeeId +
                                             " while creating Employee object of status " +
                                             status.name());
            }
        }

        /**
         * Populate the options map
         *
         * @param options
         * @param status
         */
        private void populateOptionMap(List<String> options,
                                       EmploymentStatus status) throws ConnectorException {
            try {
                String todayDate =
                    _dateFormatter.format(_serverDate);
                options.add(createQueryString("STAT2 = '", status.toString().trim()));
                switch (status) {
                // ACTIVE means the record is valid on the server date: BEGDA is on or before it
                // and ENDDA on or after it.
                case ACTIVE:
                    options.add(createQueryString("BEGDA <= '", todayDate));
                    options.add(createQueryString("ENDDA >= '", todayDate));
                    break;
                case INACTIVE:
                case WITHDRAWN:
                case RETIREE:
                    // For the termination statuses, an optional lower bound limits how far back
                    // BEGDA may reach. The same "valid today" window as ACTIVE still applies.
                    if (Util.isNotNullOrEmpty(_dateForRangeTermination)) {
                        options.add(createQueryString("BEGDA >= '",
                                                      _dateForRangeTermination));
                    }
                    options.add(createQueryString("BEGDA <= '", todayDate));
                    options.add(createQueryString("ENDDA >= '", todayDate));
                    break;
                // FUTURE means the record starts after the server date. The optional upper bound
                // caps how far ahead hires are read.
                case FUTURE:
                    options.add(createQueryString("BEGDA > '", todayDate));
                    if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
                        options.add(createQueryString("BEGDA <= '",
                                                      _dateForRangeFutureHiring));
                    }
                    break;
                default:
                    throw new ConnectorException("Invalid Employment Status " +
                                                 status);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception while generating option " + e);
                }
                throw new ConnectorException("Exception in the aggregation of " +
                                             status.name() + " employees " +
                                             e.getMessage());
            }
            if (log.isTraceEnabled()) {
                log.trace("Options specified for " + status.name() +
                          " employees are ==> " + options);
            }
        }

        /**
         * Method returns iterator on the partition employee Ids.
         *
         * @return Iterator<Object> iterator of employee ids for a partition
         * @throws ConnectorException
         */
        private Iterator<Object> getPartitionAggregationIds() throws ConnectorException {
            Iterator<Object> iterator = null;
            try {
                String employeeIdList =
                    (String)_partition.getAttribute("EmployeesPartition");
                String idListDecompressed = null;
                idListDecompressed = Compressor.decompress(employeeIdList);
                List<String> idList =
                    Util.csvToList(idListDecompressed);
                Set<Object> _employeeId = new HashSet<Object>();
                _employeeId.addAll(idList);
                // This replaces any earlier _employeeIdList rather than adding to it.
                _employeeIdList = _employeeId;
                if (log.isDebugEnabled()) {
                    log.debug("Employee ids found for partition " +
                              _partition.getName() + " is: " +
                              _employeeIdList.size());
                }
                iterator = _employeeIdList.iterator();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception while decompressing the employeeIdList list. Exception: " +
                              e);
                }
                throw new ConnectorException(e);
            }

            return iterator;
        }

        /**
         * Returns an iterator on the employee ids changed since the last aggregation.
         *
         * @return
         * @throws ConnectorException
         */
        private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
            // Returns null when nothing changed, so callers must handle a null iterator. The ids
            // found are also added to _employeeIdList.
            log.debug("Invoked getDeltaAggregationIds ");
            Iterator<Object> iterator = null;
            List<Object> _employeeId = new ArrayList<Object>();
            try {
                _employeeId = getDeltaIds(_destination);

                if (!Util.isEmpty(_employeeId)) {
                    _employeeIdList.addAll(_employeeId);
                    if (log.isDebugEnabled()) {
                        log.debug("Employees found during delta aggr " +
                                  _employeeId);
                    }
                    iterator = _employeeId.iterator();
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception for getting delta iterator" + e);
                }
                throw new ConnectorException(e);
            }
            return iterator;
        }
        /**
         * Collects the ids of employees changed since the last aggregation,
         * including subordinates of changed relationships.
         *
         * @param destination
         * @return
         * @throws Exception
         */
        public List<Object> getDeltaIds(JCoDestination destination) throws Exception {
            List<Object> userIds = new ArrayList<Object>();
            List<String> fields = new ArrayList<String>();
            List<String> queryOptionList1 = new ArrayList<String>();
            List<String> queryOptionList2 = new ArrayList<String>();
            List<String> queryOptionList3 = new ArrayList<String>();
            List<String> queryOptionList4 = new ArrayList<String>();

            Set<String> distinctDeltaIds = new HashSet<String>();
            List<List<String>> queryOptionLists =
                new ArrayList<List<String>>();
            List<String> tableList = new ArrayList<String>();
            List<String> tempSubOrdinates = null;
            /**
             * 1. PA0000 - Actions, 2. PA0002 - Personal Data, 3. PA0001 - Organization Assignment, 4. PA0105 - Communication,
             * 5. PA0006 - Address 6. HRP1001 - Relationships
             **/

            tableList.add("PA0000");
            tableList.add("PA0002");
            tableList.add("PA0001");
            tableList.add("PA0105");
            tableList.add("PA0006");
            tableList.add("HRP1001");

            // Without a non-zero future offset, both window ends stay at the server date. Query
            // set 2 then narrows to BEGDA equal to today.
            String todayDate = _dateFormatter.format(_serverDate);
            fields.add("PERNR");
            
            String effectiveDateForDelta = todayDate;
            String lastEffectiveDateForDelta = todayDate;
           
            if (log.isDebugEnabled()) {
                log.debug("Application " + _applicationName +
                          " has Offset defined = " + _futureOffset);
            }
            if (null != _futureOffset &&
                !_futureOffset.equals("0")) {
                effectiveDateForDelta =
                        getCalculatedDate(null, _futureOffset, false);
                lastEffectiveDateForDelta =
                        getCalculatedDate(_lastAggregationDate, _futureOffset,
                                          false);
            }

            // Set 1 finds records changed since the last aggregation that also start between the
            // last aggregation and the window end.
            queryOptionList1.add(createQueryString("AEDTM >= '",
                                                   _lastAggregationDate));
            queryOptionList1.add(createQueryString("AEDTM <= '",
                                                   effectiveDateForDelta));
            queryOptionList1.add(createQueryString("BEGDA >= '",
                                                   _lastAggregationDate));
            queryOptionList1.add(createQueryString("BEGDA <= '",
                                                   effectiveDateForDelta));
            // Set 2 finds records whose start date falls between the last and current window ends,
            // whenever they were changed.
            queryOptionList2.add(createQueryString("BEGDA >= '",
                                                   lastEffectiveDateForDelta));
            queryOptionList2.add(createQueryString("BEGDA <= '",
                                                   effectiveDateForDelta));
            // Set 3 finds records changed since the last aggregation but starting on or before it,
            // i.e. changes made after the fact.
            queryOptionList3.add(createQueryString("AEDTM >= '",
                                                   _lastAggregationDate));
            queryOptionList3.add(createQueryString("BEGDA <= '",
                                                   _lastAggregationDate));

            // Set 4 finds records starting between the last aggregation and the server date. It
            // ignores the offset.
            queryOptionList4.add(createQueryString("BEGDA >= '",
                                                   _lastAggregationDate));
            queryOptionList4.add(createQueryString("BEGDA <= '",
                                                   todayDate));
            queryOptionLists.add(queryOptionList1);
            queryOptionLists.add(queryOptionList2);
            queryOptionLists.add(queryOptionList3);
            queryOptionLists.add(queryOptionList4);

            // All four option sets run against every table, giving 6 × 4 = 24 queries per delta
            // run.
            for (String table : tableList) {
                // HRP1001 must stay last in tableList. This branch replaces the shared field list
                // and appends SCLAS = 'P' to the shared option lists, so any table queried after
                // it would get those changes too.
                if (table.equals("HRP1001")) {
                    fields.clear();
                    fields.add("SOBID");
                    queryOptionList1.add("SCLAS = 'P'");
                    queryOptionList2.add("SCLAS = 'P'");
                    queryOptionList3.add("SCLAS = 'P'");
                    queryOptionList4.add("SCLAS = 'P'");

                }
                for (List<String> opt : queryOptionLists) {
                    if (log.isDebugEnabled()) {
                        log.debug("Application : " + _applicationName +
                                  " : In getDeltaIds Applying option ==> " +
                                  opt + " on table ==> " + table +
                                  ": to get fields ==> " + fields);
                    }
                    // The outer class qualifier is required. The inner querySAPTable with the same
                    // name hides every outer overload of it inside this class.
                    List<String> tempUserId =
                        SAPHRInternalConnector.this.querySAPTable(destination, table, opt, fields, "DATA",
                                      "#");
                    if (!Util.isEmpty(tempUserId)) {
                        distinctDeltaIds.addAll(tempUserId);
                        // For HRP1001 the values returned are SOBID person ids. Subordinates of
                        // those ids are added according to the manager model, and models other
                        // than SS and OOSP add none.
                        if (table.equals("HRP1001")) {
                            List<String> subordinateIds = null;

                            switch (managerRelationshipModel) {
                            case SS:
                                for (String id : tempUserId) {
                                    tempSubOrdinates =
                                            getListOfSubOrdinatesSSPModel(destination,
                                                                          id);
                                    if (Util.isEmpty(subordinateIds)) {
                                        subordinateIds = tempSubOrdinates;
                                    } else {
                                        if (!Util.isEmpty(tempSubOrdinates)) {
                                            subordinateIds.addAll(tempSubOrdinates);
                                        }
                                    }
                                }
                                break;
                            case OOSP:
                                for (String id : tempUserId) {
                                    tempSubOrdinates =
                                            getListOfSubordinatesOOSPPModel(destination,
                                                                            id);
                                    if (Util.isEmpty(subordinateIds)) {
                                        subordinateIds = tempSubOrdinates;
                                    } else {
                                        if (!Util.isEmpty(tempSubOrdinates)) {
                                            subordinateIds.addAll(tempSubOrdinates);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                            if (!Util.isEmpty(subordinateIds)) {
                                distinctDeltaIds.addAll(subordinateIds);
                            }
                        }
                    }
                }
            }
            // distinctDeltaIds removes ids that several tables or option sets return, so each id
            // appears once in the result.
            if (!Util.isEmpty(distinctDeltaIds)) {
                userIds.addAll(distinctDeltaIds);
            }
            if (log.isInfoEnabled()) {
                log.info("UserIds fetched in delta aggregation are " + userIds);
            }
            return userIds;
        }
        /**
         * Subordinates in the SS model.
         *
         * @param destination
         * @param id
         * @return
         */
        public List<String> getListOfSubOrdinatesSSPModel(JCoDestination destination,
                                                         String id) {
            List<String> subordinates = null;
            Set<String> inlinePositionSet = null;
            Set<String> positionSet = getAssignedPositions(destination, id);
            if (!Util.isEmpty(positionSet)) {
                for (String positionId : positionSet) {
                    if (Util.isEmpty(inlinePositionSet)) {
                        inlinePositionSet =
                                getInlinePositions(destination, positionId);
                    } else {
                        Set<String> inlinePosSet =
                            getInlinePositions(destination, positionId);
                        if (!Util.isEmpty(inlinePosSet)) {
                            inlinePositionSet.addAll(inlinePosSet);
                        }
                    }
                }
                if (!Util.isEmpty(inlinePositionSet)) {
                    for (String inlinePosId : inlinePositionSet) {
                        if (Util.isEmpty(subordinates)) {
                            subordinates =
                                    getSubOrdinates(destination, inlinePosId);
                        } else {
                            List<String> subSet =
                                getSubOrdinates(destination,
                                                inlinePosId);
                            if (!Util.isEmpty(subSet)) {
                                subordinates.addAll(subSet);
                            }
                        }
                    }
                }
            }
            return subordinates;
        }


        /**
         * Find positions related to the given position through relation 002.
         *
         * @param destination
         * @param positionId
         * @return
         */
        public Set<String> getInlinePositions(JCoDestination destination,
                                              String positionId) {
            List<String> positionList = null;
            Set<String> positionSet = null;
            try {
                String todayDate =
                    _dateFormatter.format(_serverDate);
                List<String> fields = new ArrayList<String>();
                List<String> queryOption = new ArrayList<String>();
                fields.add("SOBID");

                queryOption.add(" OTYPE = 'S' ");
                queryOption.add("OBJID = '" + positionId + "'");
                queryOption.add("SCLAS = 'S'");
                queryOption.add(" RSIGN = 'B' ");
                queryOption.add(" RELAT = '002' ");
                queryOption.add(createQueryString("ENDDA >= '", todayDate));
                positionList =
                        SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields,
                                      "DATA", "#");
                if (log.isDebugEnabled()) {
                    log.debug("Position associate to organizationId id " +
                              positionId + " are " + positionList);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.debug("Positions for organization id : " + positionId +
                              " not found because of exception " +
                              e.getMessage());
                }
            }
            // Returns null, not an empty set, when no positions are found.
            if (!Util.isEmpty(positionList)) {
                positionSet = new HashSet<String>();
                positionSet.addAll(positionList);
            }

            return positionSet;
        }
    }
}
