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

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.sap.BAPIProcessor;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Connector for SAP HR that aggregates employees by employment status and resolves supervisors
 * through the relations stored in HRP1001.
 */
public class SAPHRInternalConnector extends SAPInternalConnector
{
    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

    /**
     * Both formatters are shared instance fields, and SimpleDateFormat is not thread-safe, so
     * calls that use them must not run concurrently on one connector.
     */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");
    private final DateFormat _serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    public boolean _getAllTerminatedFlag = (false);
    public boolean _getAllFutureHired = (false);
    protected JCoDestination _destination = null;
    private boolean _isPartitionAggregation = false;

    private HashMap<String, String> _supervisorCache;
    private HashMap<String, String> _supervisorJSONDataCache;
    private HashMap<String, String> _organizationCache;
    private HashMap<String, String> _positionCache;
    private HashMap<String, String> _jobCache;

    public String _terminationOffset = null;
    public String _futureOffset = null;
    public String _lastAggregationDate = null;
    public String _aggregationFilterBapi;
    private BAPIProcessor _bapiProcessorObject;
    private List<String> _mandatoryListForFilterBAPI;

    private String _applicationName;
    private Date _serverDate;
    private String _dateForAggregationBapi = null;
    public Date _intervalLow = null;
    public Date _intervalHigh = null;

    enum EmploymentStatus
    {
        /**
         * ACTIVE and FUTURE share the STAT2 code "3", so they are told apart by name, not by code
         * or toString. Declaration order is the order in which getAggregationIds queries the
         * statuses, with ACTIVE first.
         */
        ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE("2"), FUTURE("3");
        public String stat2Code;

        EmploymentStatus(String code)
        {
            stat2Code = code;
        }

        @Override
        public String toString()
        {
            return String.valueOf(stat2Code);
        }
    }

    /*
    * Resolves the supervisor of the given position: first the superior
    * position (relation 002), then the holder of that position (relation 008)
    */
    private String lookupSupervisor(JCoDestination destination, String id, String position) throws ConnectorException
    {
        String supervisorId = null;
        try
        {
            String currentDate = getTodaysDateFormatted();
            List<String> fields = new ArrayList<String>();
            fields.add("SOBID");
            List<String> conditions = new ArrayList<String>();
            conditions.add(" OTYPE = 'S' ");
            conditions.add(" RELAT = '002' ");
            // The superior position is searched only among relations valid today (BEGDA <= today
            // <= ENDDA). The dates are fixed-width yyyyMMdd strings, so string comparison matches
            // date order.
            conditions.add(createQueryString("OBJID = '", position));
            conditions.add(" PLVAR = '01' ");
            conditions.add(" ISTAT = '1' ");
            conditions.add(" RSIGN = 'A' ");
            conditions.add(createQueryString("ENDDA >= '", currentDate));
            conditions.add(createQueryString("BEGDA <= '", currentDate));
            List<String> supervisorPositions = querySAPTable(destination, "HRP1001", conditions, fields, "DATA");
            if(!Util.isEmpty(supervisorPositions))
            {
                if(Util.size(supervisorPositions) > 0)
                {
                    // If several superior positions come back, the first distinct one is used and
                    // a warning is logged.
                    String supervisorPosition = getOneValue(supervisorPositions, "supervisorPosition", id);
                    if(Util.isNotNullOrEmpty(supervisorPosition))
                    {
                        if(log.isDebugEnabled())
                        {
                            log.debug("SupervisorPosition resolved[" + supervisorPosition + "]");
                        }
                        conditions.clear();
                        fields.clear();
                        fields.add("SOBID");
                        fields.add("BEGDA");
                        conditions.add(" OTYPE = 'S' ");
                        conditions.add(" RELAT = '008' ");
                        conditions.add(createQueryString("OBJID = '", supervisorPosition));
                        conditions.add(" PLVAR = '01' ");
                        conditions.add(" ISTAT = '1' ");
                        conditions.add(" RSIGN = 'A' ");
                        // Unlike the first query, this one sets no BEGDA bound, so holders whose
                        // assignment starts in the future are returned too. SOBID and BEGDA come
                        // back joined by "#".
                        conditions.add(createQueryString("ENDDA >= '", currentDate));
                        List<String> supervisorIdList = querySAPTable(destination, "HRP1001", conditions, fields,
                                "DATA", "#");
                        if(!Util.isEmpty(supervisorIdList))
                        {
                            List<String> supervisorIds = populateFutureDataManagerForSSModel(supervisorIdList);
                            supervisorId = getOneValue(supervisorIds, "supervisor", supervisorPosition);
                            if(!Util.isEmpty(supervisorId))
                            {
                                if(log.isDebugEnabled())
                                {
                                    log.debug("SupervisorId resolved[" + supervisorId + "] for [" + id + "].");
                                }
                            }
                            else if(log.isWarnEnabled())
                            {
                                log.warn("SupervisorId NOT resolved[" + supervisorPosition + "] for [" + id + "].");
                            }
                        }
                        else if(log.isWarnEnabled())
                        {
                            log.warn("Supervisor is not associated with the position id " + supervisorPosition);
                        }
                    }
                    else if(log.isWarnEnabled())
                    {
                        log.warn("SupervisorPosition(2) NOT resolved[" + supervisorPosition + "] for [" + id + "].");
                    }
                }
                else if(log.isWarnEnabled())
                {
                    log.warn("SupervisorPosition(1) NOT resolved for employee [" + id + "] and position[" + position
                            + "]");
                }
            }
            else if(log.isWarnEnabled())
            {
                log.warn("Supervisor Positions List is null");
            }
            // Null whenever any step fails to resolve; each such case is only logged.
            return supervisorId;
        }
        catch(Exception e)
        {
            if(log.isErrorEnabled())
            {
                log.error("Getting exception while populating future data manager : " + e);
            }
            throw new ConnectorException("Getting exception while populating future data manager : " + e);
        }
    }

    /*
    * Executes the function and checks its RETURN structure; error numbers
    * contained in acceptErrors are skipped
    */
    private void executeFunction(JCoDestination destination, JCoFunction function, List<String> acceptErrors)
            throws ConnectorException
    {
        try
        {
            function.execute(destination);
            // Without a RETURN structure the call counts as successful.
            JCoStructure returnStructure = getStructure(function, "RETURN", false);
            if(returnStructure != null)
            {
                String msg = returnStructure.getString("MESSAGE");
                String returnType = returnStructure.getString("TYPE");
                if(!isErrorType(returnType))
                {
                    // Non-error returns are logged only for type W with a message; other types
                    // pass silently.
                    if(Util.getString(msg) != null && returnType.equals("W") && log.isWarnEnabled())
                    {
                        log.warn("Warning from SAP while executing function [" + function.getName() + "]" + msg);
                    }
                }
                else
                {
                    String number = returnStructure.getString("NUMBER");
                    // A null acceptErrors accepts no error numbers.
                    if(acceptErrors == null || !acceptErrors.contains(number))
                    {
                        throw new ConnectorException("Exception executing function[" + function.getName() + "] Msg ["
                                + msg + "]");
                    }
                    if(log.isDebugEnabled())
                    {
                        log.debug("Skipping error code [" + number + "] for function[" + function.getName() + "]");
                    }
                }
            }
            return;
        }
        catch(JCoException e)
        {
            throw new ConnectorException(e);
        }
    }

    private void initializeServerDate(JCoDestination destination) throws ConnectorException
    {
        try
        {
            // If the function is not found, _serverDate and _dateForAggregationBapi keep their
            // previous values and no error is raised.
            JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");
            if(null != getDetail)
            {
                executeFunction(destination, getDetail);
                _serverDate = (Date) getDetail.getExportParameterList().getValue("SAPDATE");
                Object timeObj = getDetail.getExportParameterList().getValue("SAPTIME");
                Date tempDate = (Date) timeObj;
                // SAPDATE holds the day and SAPTIME the time of day, so the time fields are copied
                // onto the date. These deprecated setters use the JVM default time zone.
                _serverDate.setHours(tempDate.getHours());
                _serverDate.setMinutes(tempDate.getMinutes());
                _serverDate.setSeconds(tempDate.getSeconds());
                _dateForAggregationBapi = _serverDateFormatter.format(_serverDate);
                if(log.isDebugEnabled())
                {
                    log.debug("Server's current Date is : " + _dateForAggregationBapi);
                }
            }
            return;
        }
        catch(Exception e)
        {
            if(log.isDebugEnabled())
            {
                log.debug("Error occurred while fetching Server's Date", e);
            }
            throw new ConnectorException("Error occurred while fetching Server's Date " + e.getLocalizedMessage(), e);
        }
    }

    private void getLowInterval(JCoDestination destination) throws ConnectorException
    {
        String intervalLowStr = getStringAttribute("intervalStartDate");
        // An unset attribute falls back to the server date, which is null until
        // initializeServerDate has set it. An unparseable value falls back to the local clock
        // instead.
        if(intervalLowStr != null)
        {
            try
            {
                _intervalLow = Util.stringToDate(intervalLowStr);
            }
            catch(Exception e)
            {
                if(log.isWarnEnabled())
                {
                    log.warn("Unable to parse TIMEINTERVALLOW. Defaulting to current Date." + intervalLowStr, e);
                }
                // This is the local JVM time, not the SAP server time.
                _intervalLow = new Date();
            }
        }
        else
        {
            _intervalLow = _serverDate;
        }
        if(log.isDebugEnabled())
        {
            log.debug("Low interval is set to " + _intervalLow + " for application " + _applicationName);
        }
    }

    private void getHighInterval(JCoDestination destination) throws ConnectorException
    {
        String intervalHighStr = getStringAttribute("intervalEndDate");
        // Uses the same fallbacks as getLowInterval.
        if(intervalHighStr != null)
        {
            try
            {
                _intervalHigh = Util.stringToDate(intervalHighStr);
            }
            catch(Exception e)
            {
                if(log.isWarnEnabled())
                {
                    log.warn("Unable to parse TIMEINTERVAHIGH. Defaulting to current Date." + intervalHighStr, e);
                }
                _intervalHigh = new Date();
            }
        }
        else
        {
            _intervalHigh = _serverDate;
        }
        if(log.isDebugEnabled())
        {
            log.debug("High interval is set to " + _intervalHigh + " for application " + _applicationName);
        }
    }

    private String getTodaysDateFormatted()
    {
        // Uses the local clock, not _serverDate.
        return _dateFormatter.format(new Date());
    }

    /*
    * Returns the first distinct value of the list, warning when there is
    * more than one or none
    */
    private String getOneValue(List<String> listOfValues, String type, String id)
    {
        String val = null;
        if(!Util.isEmpty(listOfValues))
        {
            // Duplicates are removed while keeping first-seen order. For example, [A, B, A]
            // becomes [A, B], A is returned, and a warning lists both.
            if(listOfValues.size() > 1)
            {
                ArrayList<String> newList = new ArrayList<String>();
                for(String v : listOfValues)
                {
                    if(!newList.contains(v))
                    {
                        newList.add(v);
                    }
                }
                listOfValues = newList;
            }
            if(listOfValues.size() > 0)
            {
                val = listOfValues.get(0);
            }
            if(listOfValues.size() > 1 && log.isWarnEnabled())
            {
                log.warn("More than one value returned for[" + type + "] (" + Util.listToCsv(listOfValues)
                        + ") while processing id[" + id + "]");
            }
            if(listOfValues.isEmpty() && log.isWarnEnabled())
            {
                log.warn("[" + type + "] not returned for[" + id + "]");
            }
        }
        else if(log.isWarnEnabled())
        {
            log.warn("[" + type + "] not returned for[" + id + "] was null");
        }
        return val;
    }

    private void executeAndComputeTime(JCoDestination destination, JCoFunction function, Boolean isDirectAPICall,
            List<String> allowErrors) throws ConnectorException, JCoException
    {
        StopWatch sw = null;
        // The stopwatch exists only when debug logging is on.
        if(log.isDebugEnabled())
        {
            sw = new StopWatch();
            sw.start();
        }
        // isDirectAPICall must be non-null because it is unboxed here. A direct call skips the
        // RETURN check and ignores allowErrors.
        if(isDirectAPICall)
        {
            function.execute(destination);
        }
        else
        {
            executeFunction(destination, function, allowErrors);
        }
        if(log.isDebugEnabled())
        {
            sw.stop();
            log.debug("Time taken to execute BAPI " + function.getName() + " is " + sw.getTime() + " MilliSeconds");
        }
    }

    protected class SAPHRIterator extends SAPJCOIterator
    {

        Set<Object> _employeeIdList;
        List<String> _skippedEmployeeIds;
        List<String> _employeeIds;
        StringBuilder _aggregationErrorMessage;
        String _aggregationMode = null;

        public SAPHRIterator(Schema schema)
        throws ConnectorException {
            super(schema);
            boolean disableSupervisorCache =
            getBooleanAttribute("disableSupervisorCache");
            // The caches live on the connector, so each new iterator replaces those of the
            // previous one. When the cache is disabled, these fields are not assigned here.
            if(!disableSupervisorCache) {

                _supervisorCache = new HashMap<String, String>();
                _supervisorJSONDataCache = new HashMap<String, String>();
                _organizationCache = new HashMap<String, String>();
                _jobCache = new HashMap<String, String>();
                _positionCache = new HashMap<String, String>();
            }
            // _employeeIdList is a set, so equal ids found under several statuses are returned
            // once, in no defined order.
            _employeeIdList = new HashSet<Object>();
            _employeeIds = new ArrayList<String>();
            _skippedEmployeeIds = new ArrayList<String>();
            _aggregationErrorMessage = new StringBuilder();
        }

        @Override
        public Iterator<Object> getObjectIds() throws ConnectorException
        {
            if(log.isDebugEnabled())
            {
                log.debug("Inside getObjectIds of application "+_applicationName);
            }

            if((Util.isNotNullOrEmpty(_aggregationFilterBapi)) &&
                    (log.isDebugEnabled()))
            {
                log.debug("Custom BAPI "+_aggregationFilterBapi+" detected during connection. Bypassing connector standard behaviour.");
            }

            Iterator<Object> aggregationIds = null;

            initializeAllAttributes(_destination);

            // Partition aggregation takes precedence. Delta ids are used only when no filter BAPI
            // is configured and a last aggregation date exists. Otherwise a full pass runs, which
            // still reports DELTA mode to a filter BAPI.
            if(_isPartitionAggregation)
            {
                aggregationIds = getPartitionAggregationIds();
            }
            else if(_isDeltaAggregation && (Util.isNullOrEmpty(_aggregationFilterBapi)) && null != _lastAggregationDate)
            {
                aggregationIds = getDeltaAggregationIds();
            }
            else
            {
                aggregationIds = getAggregationIds();
            }

            return aggregationIds;
        }

        private Iterator<Object> getAggregationIds() throws ConnectorException
        {
            String empStatus = null;

            try
            {
                List<String> fields = new ArrayList<String>();
                fields.add("PERNR");
                fields.add("BEGDA");
                fields.add("ENDDA");

                EmploymentStatus[] statusArray = EmploymentStatus.values();

                _aggregationMode = _isDeltaAggregation ?  "DELTA" : "FULL";

                for (EmploymentStatus status : statusArray)
                {
                    empStatus = status.name();

                    // ACTIVE is always queried. INACTIVE, WITHDRAWN and RETIREE are queried only
                    // with _getAllTerminatedFlag, and FUTURE only with _getAllFutureHired.
                    if (!(!_getAllTerminatedFlag && (status.equals(EmploymentStatus.INACTIVE) || status.equals(EmploymentStatus.RETIREE) || status.equals(EmploymentStatus.WITHDRAWN))) && 
                    	!(!_getAllFutureHired && (status.equals(EmploymentStatus.FUTURE))))
                    {
                        Collection<Object> personIds = new ArrayList<Object>();
                        if(Util.isNotNullOrEmpty(_aggregationFilterBapi))
                        {
                            personIds = populateFilteredPersonIds(status);
                        }
                        else
                        {
                            personIds = populatePersonIds(status, fields);
                        }
                        if (!Util.isEmpty(personIds))
                        {
                            // Both helpers may return null for an empty result, hence the isEmpty
                            // check.
                            _employeeIdList.addAll(personIds);
                        }
                    }
                }

                if(log.isInfoEnabled())
                {
                    log.info("Account aggregation employee id count for application " + _applicationName + " is: " + _employeeIdList.size());
                }
            }
            catch (Exception e)
            {
                // An exception ends the loop, so later statuses are not queried. For non-ACTIVE
                // statuses the error is only logged, and the ids gathered so far are still
                // returned.
                if(log.isErrorEnabled())
                {
                    if(empStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name()))
                    {
                        log.error("Aggregation failed for status:"+empStatus+" with following exception " + e);
                        throw new ConnectorException(e);
                    }
                    else
                    {
                        log.error("Exception while getting employee ids "+e);
                    }
                }
            }

            Iterator<Object> iterator = _employeeIdList.iterator();
            return iterator;
        }

        private List<Object> populatePersonIds(EmploymentStatus status,
                List<String> fields) {

            List<Object> employeeList = new ArrayList<Object>();

            try
            {
                List<String> options = new ArrayList<String>();
                populateOptionMap(options, status);

                if(log.isTraceEnabled())
                {
                    log.trace(status.name()+" employee ids are ==> ");
                }

                // Rows are read from PA0000 with "#" as the field separator; the status filter
                // comes from populateOptionMap.
                employeeList = querySAPTable(_destination, "PA0000", options, fields, "DATA", status, "#");
            }
            catch(Exception e)
            {
                if(log.isErrorEnabled())
                {
                    log.error("Exception while getting "+status.name()+" employees ids "+e);
                }
                // The first failure starts the message and later ones append to it, e.g.
                // "Aggregation completed with errors. Failed to retrieve INACTIVE employees:
                // <msg>".
                if(!Util.isNotNullOrEmpty(_aggregationErrorMessage.toString()))
                {
                    _aggregationErrorMessage.append("Aggregation completed with errors");
                }
                _aggregationErrorMessage.append(". Failed to retrieve ");
                _aggregationErrorMessage.append(status.name());
                _aggregationErrorMessage.append(" employees: ");
                _aggregationErrorMessage.append(e.getMessage());
            }

            // Returns null, not an empty list, when nothing was found or the query failed.
            return !Util.isEmpty(employeeList) ? employeeList : null;
        }

        /*
        * publicMethod to populate the employee ids based on the available filters for the employee id aggregation
        * @params status is the status of the employee id being fetched
        * @return employee ids fetched
        */
        public List<Object> populateFilteredPersonIds(EmploymentStatus status) throws ConnectorException
        {

            /*
            * containers to hold key and values to be passed between the 
            * filtered aggregation
            */
            Map<String, Object> paramHolder = new HashMap<String,Object>();
            List<Object> employeeList = new ArrayList<Object>();

            try
            {
                /*
                * Add the mandatory params to the hashmap
                */
                paramHolder.put("mandatoryInputParams_AGGREGATION_MODE",_aggregationMode);
                // Keys are grouped by prefix: mandatoryInputParams_, metadata_ and
                // additionalInputParams_.
                paramHolder.put("mandatoryInputParams_EMPLOYEE_STATUS",status.name());
                // The inactive offset is put even when it is null.
                paramHolder.put("mandatoryInputParams_INACTIVE_OFFSET",_terminationOffset);

                if(Util.isNotNullOrEmpty(_futureOffset))
                {
                    paramHolder.put("mandatoryInputParams_FUTURE_HIRE_OFFSET",_futureOffset);
                }
                else
                {
                    // "-1" is sent when no future-hire offset is configured.
                    paramHolder.put("mandatoryInputParams_FUTURE_HIRE_OFFSET","-1");
                }
                /*
                * Add the metadata to the hashMapContainer
                */
                if(getAttribute("aggregateFilterBAPI")!=null)
                {
                    paramHolder.put("metadata_bapiName",getAttribute("aggregateFilterBAPI"));
                }
                paramHolder.put("metadata_destination", _destination);
                paramHolder.put("metadata_structureName", "AGGREGATION_FILTER");
                paramHolder.put("metadata_tableName", "AGGREGATION_FILTERED_LIST");


                /*
                * Add custom params to the hashMapContainer(if any)
                */
                if(getAttribute("customParameterForAggregationFilterBAPI")!=null)
                {
                    paramHolder.put("additionalInputParams_BAPIAdditionalAttributes",getAttribute("customParameterForAggregationFilterBAPI"));
                }

                /*
                * Create the input for the BAPI(filtered aggregation)
                */
                _bapiProcessorObject.createInputForBAPI(paramHolder);

                /*
                * Execute the BAPI(filtered aggregation)
                */
                JCoTable outputTable = _bapiProcessorObject.executeBAPI(_mandatoryListForFilterBAPI);

                /*
                * Process the output of the BAPI(filtered aggregation)
                */
                employeeList = readDataFromTable(outputTable,status);

            }
            catch (ConnectorException e)
            {
                // A ConnectorException fails the run only for ACTIVE; for other statuses the empty
                // list is returned. Any other exception is always wrapped and thrown.
                if(status.name().equalsIgnoreCase(EmploymentStatus.ACTIVE.name()))
                {
                    log.error("Aggregation failed for status:"+status.name()+" with following exception " + e);
                    throw e;
                }
                else
                {
                    log.error("Aggregation failed for status:"+status.name()+" with following exception " + e);
                }
            }
            catch (Exception e)
            {
                throw new ConnectorException(e);
            }
            return employeeList;
        }


        /*
        * public method to read the JCOTable and return the
        * Employee Object for further processing
        */
        public List<Object> readDataFromTable(JCoTable table, EmploymentStatus status) throws ConnectorException
        {
            List<Object> employeeList = new ArrayList<Object>();
            if((null != table) && (!(table.isEmpty())))
            {
                int rows = table.getNumRows();

                if(log.isDebugEnabled())
                {
                    log.debug("Number of  " + status.name() + " accounts fetched from BAPI :" + rows);
                }

                for(int i=0; i<rows; i++)
                {
                    table.setRow(i);
                    String pernum = table.getString("PERNR");
                    String startDate = table.getString("BEGDA");
                    String endDate = table.getString("ENDDA");
                    String stat2 = table.getString("STAT2");
                    // _employeeIds persists across statuses for this iterator. A PERNR already
                    // returned for ACTIVE is therefore skipped when it shows up again under a
                    // later status.
                    if(!_employeeIds.contains(pernum))
                    {
                        employeeList.add(convertStringToEmployee(pernum, status, startDate, endDate, stat2));
                        _employeeIds.add(pernum);
                    }
                    else
                    {
                        if(log.isWarnEnabled())
                        {
                            log.warn("Skipping "+pernum+" for status "+status.name()+" as it is already processed.");
                        }
                    }

                }
            }
            // The table is cleared after reading, even when it had no rows.
            if(null != table)
            {
                table.clear();
            }
            // Returns null when no new employees were read.
            return !Util.isEmpty(employeeList) ? employeeList : null;
        }

    }

}
