package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class SAPHRInternalConnector extends SAPInternalConnector {

    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

    /** Date format variable used for comparing future dates in queries. */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");

    /** field for managerRelationshipModel */
    private String _managerRelationshipModel;

    /** field for parentOrg */
    public String _parentOrg = null;

    /*
     * Supervisor ids cached by position. When caching is not in use this object is null.
     */
    private HashMap<String,String> _supervisorCache;

    /*
     * Organization Plans may be cached so we don't have to
     * do lookups in 1000 to get the full descriptions
     */
    private HashMap<String,String> _organizationCache;

    /*
     * Position Plans may be cached so we don't have to
     * do lookups in 1000 to get the full descriptions
     */
    private HashMap<String,String> _positionCache;

    /*
     * Job Plans may be cached so we don't have to
     * do lookups in 1000 to get the full descriptions
     */
    private HashMap<String,String> _jobCache;

    /*
     * Date in server format
     */
    private Date _serverDate;

    //Rule state for the rules
    public HashMap<String, Object> _ruleState = new HashMap<String, Object>();

    ManagerRelationshipModel managerRelationshipModel = null;

    // The JCoFunction to use for the Communication Detail attribute
    public JCoFunction _get_comm_detail = null;

    //rule name
    public String _sapHRManagerRule = null;

    private void getCommData(JCoDestination destination, Attributes<String, Object> attrs, Employee employee, List<String> allow )
            throws ConnectorException, JCoException {

        StringBuilder logmsg = new StringBuilder("Building Communication data");
        String id = employee.getEmployeeId();
        logApplicationNameAndEmployeeId(id, logmsg);
        // _get_comm_detail is one function object reused for every employee, so its import
        // parameters and intervals must be reset before each execute.
        _get_comm_detail.getImportParameterList().setValue("EMPLOYEENUMBER", id);

        // Set the intervals for validity period
        setIntervals(_get_comm_detail, employee);

        // And run the function
        executeAndComputeTime(destination, _get_comm_detail, false, allow);

        JCoTable commTable = _get_comm_detail.getTableParameterList().getTable("COMMUNICATION");
        if (!commTable.isEmpty()) {
            Attributes<String, Object> commAttrs = new Attributes<String, Object>();
            String commType;
            String returnId;
            int rows = commTable.getNumRows();
            for (int i = 0; i < rows; i++) {
                commTable.setRow(i);
                commType = Util.getString(commTable.getString("NAMEOFCOMMTYPE"));
                returnId = Util.getString(commTable.getString("ID"));

                if (Util.isNotNullOrEmpty(returnId)) {
                    StringBuilder logmssg = new StringBuilder("commType [" + commType + "]");
                    logApplicationNameAndEmployeeId(id, logmssg);
                    //Resolve the display name; only the first value for each display name is kept.
                    String diaplayCommType = resolveDisplayName(commType);
                    // Several communication types can resolve to the same display name. The first
                    // row with a non-empty ID wins, and later ones are dropped.
                    if (!commAttrs.containsKey(diaplayCommType)) {
                        commAttrs.put(diaplayCommType, returnId);
                    }
                }
            }
            // Existing keys in attrs are overwritten only when at least one communication value
            // was found.
            if (!commAttrs.isEmpty()) {
                attrs.putAll(commAttrs);
            }
        }
        // Clearing the table means the next employee's call on the shared function never reads
        // these rows.
        commTable.clear();
    }

    /**
     * Read the Supervisor of the given employee
     *
     * @param destination
     * @param id
     * @param position
     * @param schema
     * @return supervisor
     * @throws Exception
     */
    private String getSupervisor(JCoDestination destination, String id, String position,
                                 Schema schema) throws Exception {

        // The id to be returned as supervisor
        String supervisorId = null;

        // managerRelationshipModel must be set before this runs, because switching on a null enum
        // throws NullPointerException. Any model not listed falls through and returns null.
        switch (managerRelationshipModel) {
            case SS:
                supervisorId = getSupervisorBySSModel(destination, id, position);
                break;
            case OOSP:
                supervisorId = getSupervisorByOOSPModel(destination, id, position);
                break;
            case CUSTOMRULE:
                supervisorId = getSupervisorByCustomModel(destination, id, schema, position);
                break;
            default:
                break;
        }
        if (log.isDebugEnabled()) {
            log.debug(" Supervisor id : " + supervisorId +
                    " Employee id : " + id + " Position id : " + position);
        }
        return supervisorId;
    }

    /**
     * get manager/supervisor of employee using application rule
     *
     * @param destination : SAP destination which is available because of the current connection being used.
     * @param id          : employee Id to get supervisor
     * @param schema      : schema passed to the rule, also gives the object type
     * @param position    : position of employee
     * @return
     * @throws ConnectorException
     */
    public String getSupervisorByCustomModel(JCoDestination destination, String id,
                                             Schema schema, String position) throws ConnectorException {
        String supervisorId = null;
        Map<String, Object> ruleContext = new HashMap<>();
        Object o = null;
        //Setting everything we have in rule.
        if (log.isDebugEnabled()) {
            log.debug("SAP_HR_CUSTOM_MODE is selected" +
                    " for employee id:- " + id
                    + " and application name is :-" + getApplication().getName());
        }
        String objectType = schema.getObjectType();
        // The context is filled only when the string setting is exactly "CUSTOMRULE". Otherwise
        // the rule runs with an empty context. This string is read separately from the enum that
        // chose this path.
        if (_managerRelationshipModel.equals("CUSTOMRULE")) {
            ruleContext.put("application", getApplication());
            ruleContext.put("destination", destination);
            ruleContext.put("schema", schema);
            // One _ruleState map is handed to every rule call, so a rule can keep data between
            // employees on the same connector instance.
            ruleContext.put("state", _ruleState);
            ruleContext.put("connector", this);
            ruleContext.put("employeeID", id);
            ruleContext.put("position", position);
            ruleContext.put("objectType", objectType);
        }
        try {
            // A GeneralException from the rule is logged and swallowed, so a failing rule produces
            // a null supervisor instead of stopping the read.
            o = runRule(_sapHRManagerRule, ruleContext);
        } catch (GeneralException e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occurred while populating supervisor in custom manager model" + e);
            }
        }
        supervisorId = Util.otos(o);
        return supervisorId;
    }

    /**
     * get supervisor of employee using Supervisor Stop model.
     *
     * @param destination : SAP destination which is available because of the current connection being used.
     * @param id          : employee Id to get supervisor
     * @param position    : position of employee
     * @return
     * @throws ConnectorException
     */
    private String getSupervisorBySSModel(JCoDestination destination, String id,
                                          String position) throws ConnectorException {
        if (log.isDebugEnabled()) {
            log.debug("SAP_HR_SS_MODE is selected" +
                    " for employee id:- " + id);
        }
        String supervisorId = null;
        if (Util.isNotNullOrEmpty(position)) {
            // The cache is read only when it already holds entries. A null lookup result is never
            // stored, so positions without a supervisor are looked up again on every call.
            if (!Util.isEmpty(_supervisorCache)) {
                supervisorId = _supervisorCache.get(position);
                if (supervisorId != null && log.isDebugEnabled()) {
                    log.debug("Using cached copy of supervisor id [" + supervisorId + "] for position[" + position + "]");
                }
            }

            if (supervisorId == null) {

                supervisorId = lookupSupervisor(destination, id, position);

            }

            if (supervisorId != null && _supervisorCache != null) {
                _supervisorCache.put(position, supervisorId);
            }
        }

        return supervisorId;
    }

    /**
     * get manager/supervisor of employee using OOSP mode.
     * gets organization from position and based on organization get chief position and from chief position get supervisor.
     *
     * @param destination
     * @param id
     * @param position
     * @return supervisor
     * @throws ConnectorException
     */
    private String getSupervisorByOOSPModel(JCoDestination destination, String id,
                                            String position) throws ConnectorException {
        // Reset on every call, so a parent left over from the previous employee is never kept.
        _parentOrg = null;
        if (log.isDebugEnabled()) {
            log.debug("SAP_HR_OOSP_MODE is selected" +
                    " for employee id:- " + id
                    + " and application name is :-" + getApplication().getName());
        }
        String supervisorId = null;
        if (!Util.isEmpty(position)) {
            // Unlike the SS model, this path stores a null supervisor in the cache. containsKey
            // then treats that position as resolved, and it is not queried again while the cache
            // lives.
            if (!Util.isEmpty(_supervisorCache) && _supervisorCache.containsKey(position)) {
                supervisorId = _supervisorCache.get(position);
                if (log.isDebugEnabled()) {
                    log.debug("Using cached copy of supervisor id [" + supervisorId + "] for position[" + position + "]");
                }
            } else {
                String orgUnitForPosition = getOrganizationOfPosition(destination, position, id);
                supervisorId = getSupervisorOfEmployee(destination, position,
                        orgUnitForPosition, id);
                if (log.isDebugEnabled()) {
                    log.debug("Employee ID | " + id + " and Supervisor(s) | " + supervisorId
                            + " and application name is :-" + getApplication().getName());
                }
                if (Util.isNullOrEmpty(supervisorId) && log.isDebugEnabled()) {
                    log.debug("Employee ID | " + id + " have no supervisor and parent organization" +
                            " and application name is :-" + getApplication().getName());
                }
                if (_supervisorCache != null) {
                    _supervisorCache.put(position, supervisorId);
                }
            }
        }
        return supervisorId;
    }

    /**
     * Get the supervisor of a supervisor from organization object
     *
     * @param destination
     * @param position
     * @param orgUnitForPosition
     * @param id
     * @return
     * @throws ConnectorException
     */
    private String getSupervisorOfEmployee(JCoDestination destination, String position, String orgUnitForPosition,
                                           String id) throws ConnectorException {
        String chiefPosition = null;
        String supervisorId = null;
        chiefPosition = getChiefPosition(destination, orgUnitForPosition, position,
                id);
        if (Util.isNotNullOrEmpty(chiefPosition)) {
            // If the employee holds the chief position of their own unit, they cannot be their own
            // supervisor. The search climbs to the parent unit and repeats with the same position.
            // It stops only when a chief other than this position is found or a parent lookup
            // comes back empty.
            if (chiefPosition.equals(position)) {

                // When current orgUnit have the supervisor who holding the supervisor position
                // get the Parent Organization of current orgUnit

                if (log.isDebugEnabled()) {
                    log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition)
                            + " employee is chief of current organization." +
                            " So proceeding to check parent organization. ");
                }
                // This writes the shared _parentOrg field on every level of the climb, so after
                // the call it holds the last parent that was visited.
                _parentOrg = getParentOrganization(destination, orgUnitForPosition, position, id);

                if (Util.isNullOrEmpty(_parentOrg)) {
                    supervisorId = null; // Top of the hierarchy reached without finding a
                    // valid supervisor
                    if (log.isDebugEnabled()) {
                        log.debug(getEmployeeOOSPDetails(id, chiefPosition, orgUnitForPosition)
                                + " Employee have no supervisor" +
                                " and parent organization and application name is :-"
                                + getApplication().getName());
                    }
                } else { // if Parent Organization found
                    if (log.isDebugEnabled()) {
                        log.debug(getEmployeeOOSPDetails(id, chiefPosition, orgUnitForPosition)
                                + " have a parent organization=" + _parentOrg);
                    }
                    supervisorId = getSupervisorOfEmployee(destination, position,
                            _parentOrg, id);
                }
            } else {
                supervisorId = getEmployeePositionRelation(destination, chiefPosition, orgUnitForPosition,
                        position, id);
            }
        }
        return supervisorId;
    }

    /**
     * get position relation of employee with chiefPosition.
     *
     * @param destination
     * @param chiefPosition,position,orgUnitForPosition
     * @return supervisor
     * @throws ConnectorException
     */
    private String getEmployeePositionRelation(JCoDestination destination, String chiefPosition, String orgUnit,
                                               String position, String id) throws ConnectorException {

        // All OOSP queries below compare against _serverDate, so it must be set before any
        // supervisor lookup in this mode.
        String todayDate = this._dateFormatter.format(_serverDate);
        String supervisorEmployeID = null;

        List<String> activeSupervisor = new ArrayList<>();

        List<String> fields = new ArrayList<>();
        fields.add("SOBID");
        fields.add("BEGDA");
        List<String> options = new ArrayList<>();

        options.add(" OTYPE = 'S' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '008' ");
        options.add(" SCLAS = 'P' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID = '", chiefPosition));

        // Get the supervisor(s) and date(s) of chief position
        List<String> postionTextResultData = new ArrayList<>();
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA", "#");

        if (!Util.isEmpty(postionTextResultData)) {
            for (String postion : Util.iterate(postionTextResultData)) {
                if (Util.isNotNullOrEmpty(postion)) {
                    // Each non-empty row is expected to hold SOBID and BEGDA joined by '#',
                    // because both indexes are read before anything is checked.
                    String[] postionDetails = postion.split("#");
                    final String supervisor = postionDetails[0];
                    final String startDate = postionDetails[1];
                    // This call receives every row, including future-dated ones, before the date
                    // filter below is applied.
                    populateSupervisorForFutureData(supervisor, startDate);
                    if (!Util.isEmpty(supervisor) && !Util.isEmpty(startDate)) {
                        // Dates are fixed-width yyyyMMdd strings, so comparing them as text gives
                        // the same order as comparing the dates. A start date after the server
                        // date marks a future assignment, which is logged and skipped.
                        if (startDate.compareTo(todayDate) > 0) {
                            if (log.isDebugEnabled()) {
                                log.debug("supervisor=" + supervisor + "#effectiveDate=" + startDate + " is future dated");
                            }
                        } else {
                            activeSupervisor.add(supervisor.trim());
                        }
                    }
                }
            } // end for
            if (!Util.isEmpty(activeSupervisor)) {
                // When several current holders exist, the last row returned wins. If every holder
                // is future-dated, the list stays empty and the search moves on to the parent
                // organization.
                supervisorEmployeID = activeSupervisor.get(activeSupervisor.size() - 1);
            } else {
                supervisorEmployeID = getSupervisorOfParentOrg(destination, orgUnit, position, id);
            }
        } else {

            // If chiefPosition not holding any employee then get supervisor from parent
            // organization
            if (log.isDebugEnabled()) {
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit)
                        + " chiefposition [" + chiefPosition + "] not holding any employee");
            }

            supervisorEmployeID = getSupervisorOfParentOrg(destination, orgUnit, position, id);

        }
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(id, position, orgUnit)
                    + "having active supervisor" + activeSupervisor);
        }

        if (log.isDebugEnabled()) {
            log.debug("Employee id=" + id + " supervisor id=" + supervisorEmployeID);
        }
        return supervisorEmployeID;

    }

    private String getSupervisorOfParentOrg(JCoDestination destination, String orgUnit, String position,
                                            String employeeId) throws ConnectorException {
        String parentOgrUnit = null;
        String supervisorEmployeID = null;
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)
                    + " is having future hired supervisor need to check with parent organization.");
        }
        // Reached when the chief position has no holder, or has only future-dated holders. The
        // search continues from the parent unit and ends with null at the top of the hierarchy.
        parentOgrUnit = getParentOrganization(destination, orgUnit, position, employeeId);
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)
                    + " Parent Organization Id =" + parentOgrUnit);
        }
        if (!Util.isNullOrEmpty(parentOgrUnit)) {
            supervisorEmployeID = getSupervisorOfEmployee(destination, position,
                    parentOgrUnit, employeeId);
        }
        return supervisorEmployeID;
    }

    /**
     * get chiefposition of employee.
     *
     * @param destination,orgUnit,position,id
     * @return chiefPosition
     * @throws ConnectorException
     */
    private String getChiefPosition(JCoDestination destination, String orgUnit,
                                    String position, String id) throws ConnectorException {
        String todayDate = _dateFormatter.format(_serverDate);
        String chiefPosition = null;
        List<String> fields = new ArrayList<>();
        fields.add("SOBID");
        List<String> options = new ArrayList<>();

        options.add(" OTYPE = 'O' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '012' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID ='", orgUnit));

        List<String> postionTextResultData = new ArrayList<>();

        // Get the chief position
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA");

        if (!Util.isEmpty(postionTextResultData)) {
            // Only the first matching chief relation is used.
            chiefPosition = postionTextResultData.get(0);
            if (log.isDebugEnabled()) {
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit)
                        + " have chief position =" + chiefPosition);
            }
        } else {

            // If Organization does not have chief position get parent organization
            // of current organization and fetch it's chief position
            if (log.isDebugEnabled()) {
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit)
                        + " does not have chief proceeding to parent organization.");
            }
            // The climb to the parent unit happens only when the query result is null. An empty
            // result list skips this block and returns null as the chief position.
            if (null == postionTextResultData) {
                // The position argument is null here. getParentOrganization uses it only in its
                // debug message.
                orgUnit = getParentOrganization(destination, orgUnit,
                        chiefPosition, id);
                if (Util.isNullOrEmpty(orgUnit)) {
                    if (log.isDebugEnabled()) {
                        log.debug(getEmployeeOOSPDetails(id, position, orgUnit)
                                + " Returning null because no organization is there.");
                    }
                    return null; // Top of the hierarchy reached without finding a
                    // valid supervisor
                }
                chiefPosition = getChiefPosition(destination, orgUnit, position, id);
            }
        }
        return chiefPosition;
    }

    /**
     * get parent organization from current organization.
     *
     * @param destination
     * @param orgUnit
     * @param position
     * @param id
     * @return
     * @throws ConnectorException
     */
    private String getParentOrganization(JCoDestination destination,
                                         String orgUnit, String position, String id) throws ConnectorException {
        String parentOrg = null;
        String currentDate = getTodaysDateFormatted();
        List<String> fields = new ArrayList<>();
        fields.add("SOBID");
        List<String> options = new ArrayList<>();
        options.add(" OTYPE = 'O' ");
        options.add(" PLVAR = '01' ");
        options.add(" RSIGN = 'A' ");
        options.add(" RELAT = '002' ");
        options.add(" SCLAS = 'O' ");
        options.add(createQueryString("ENDDA >= '", currentDate));
        // Unlike the chief and position queries, this one also requires the relation to have
        // already started (BEGDA on or before today). It uses getTodaysDateFormatted() instead of
        // _serverDate.
        options.add(createQueryString("BEGDA <= '", currentDate));
        options.add(createQueryString("OBJID ='", orgUnit));

        // Get the parent organization of passed organization
        List<String> postionTextResultData = new ArrayList<>();
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA");
        if (!Util.isEmpty(postionTextResultData)) {
            parentOrg = postionTextResultData.get(0);
        }
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(id, position, orgUnit)
                    + " have a Parent Organization=" + parentOrg);
        }
        return parentOrg;
    }

    /**
     * get organization from position.
     *
     * @param destination,position,id
     * @return orgUnitForPosition
     * @throws ConnectorException
     */
    private String getOrganizationOfPosition(JCoDestination destination,
                                             String position, String id) throws ConnectorException {
        String orgUnitForPosition = null;
        String todayDate = _dateFormatter.format(_serverDate);
        List<String> fields = new ArrayList<>();
        fields.add("SOBID");
        List<String> options = new ArrayList<>();

        options.add(" OTYPE = 'S' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '003' ");
        options.add(" SCLAS = 'O' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID = '", position));

        List<String> postionAndDateTextResultData = new ArrayList<>();
        postionAndDateTextResultData = querySAPTable(destination, "HRP1001",
                options, fields, "DATA", "#");
        if (!Util.isEmpty(postionAndDateTextResultData)) {
            // Only the first organization assignment returned for the position is used. Null is
            // returned when the position has none that is still valid.
            orgUnitForPosition = postionAndDateTextResultData.get(0);
        }
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition));
        }
        return orgUnitForPosition;
    }

    public static String getEmployeeOOSPDetails(String id, String position, String orgUnit) {
        String details = null;
        // The short form is used only when id, position and orgUnit are all null or empty. If any
        // one of them is present, all three are printed.
        if (!Util.isNotNullOrEmpty(id) && !Util.isNotNullOrEmpty(position) && !Util.isNotNullOrEmpty(orgUnit)) {
            details = "[" + "Employee id= " + id + "]";
        } else {
            details = "[" + "Employee id= " + id + ", Position id= " + position
                    + ", Organization id = " + orgUnit + "]";
        }
        return details;
    }

    /**
     * Returns the id from the '#'-joined row with the latest date. It returns null when no row has
     * both an id and a date.
     */
    private String getPositionID(List<String> postionAndDateTextResultData) {
        String date = null;
        String id = null;
        String tempDate;
        String positionId = null;
        for (String postion : Util.iterate(postionAndDateTextResultData)) {
            if (Util.isNotNullOrEmpty(postion)) {
                try {
                    String[] postionDetails = postion.split("#");
                    id = postionDetails[0];
                    tempDate = postionDetails[1];
                    if (!Util.isEmpty(id) && !Util.isEmpty(tempDate)) {
                        if (Util.isNullOrEmpty(date)) {
                            positionId = id;
                            date = tempDate;
                        } else {
                            Date currentDate = _dateFormatter.parse(date);
                            Date changedDate = _dateFormatter.parse(tempDate);
                            // The strict comparison means that on equal dates the earlier row
                            // keeps its id. A row whose date cannot be parsed is logged and
                            // skipped, and the rows already seen are kept.
                            if (changedDate.compareTo(currentDate) > 0) {
                                positionId = id;
                                date = tempDate;
                            }
                        }
                    }
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Exception occurred while getting position id" + e);
                    }

                }
            }
        }
        return positionId;
    }

    private String getFullOrgDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;
        // A null id returns null without a query. Only non-null descriptions are cached, so ids
        // without a description in HRP1000 are queried again on every call.
        if (id != null) {
            if (_organizationCache != null) {
                description = _organizationCache.get(id);
            }

            if (description == null) {

                // Object type O with plan version 01. The job and position lookups below differ
                // only in the object type and the cache they use.
                description = getDescriptionFromHRP1000(destination, "O", "01", id);

            }

            if (description != null && _organizationCache != null) {
                _organizationCache.put(id, description);
            }

        }
        return description;
    }

    private String getFullJobDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;
        if (id != null) {
            if (_jobCache != null) {
                description = _jobCache.get(id);
            }

            if (description == null) {

                description = getDescriptionFromHRP1000(destination, "C", "01", id);

            }

            if (description != null && _jobCache != null) {
                _jobCache.put(id, description);
            }

        }
        return description;
    }

    private String getFullPositionDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;
        if (id != null) {
            if (_positionCache != null) {
                description = _positionCache.get(id);
            }

            if (description == null) {

                description = getDescriptionFromHRP1000(destination, "S", "01", id);

            }

            if (description != null && _positionCache != null) {
                _positionCache.put(id, description);
            }

        }
        return description;
    }

    /**
     * Get Description from HRP1000
     * There might be multiple descriptions in table HRP1000; the first one returned is used.
     *
     * @param destination SAP JCO destination
     * @param otype       object type
     * @param plvar       plan version
     * @param id          id
     * @return description
     * @throws ConnectorException
     */
    private String getDescriptionFromHRP1000(JCoDestination destination, String otype, String plvar, String id)
            throws ConnectorException {
        String description = null;

        List<String> fields = new ArrayList<>();
        fields.add("STEXT");

        List<String> conditions = new ArrayList<String>();
        conditions.add("PLVAR = '" + plvar + "'");
        conditions.add("OTYPE = '" + otype + "'");
        conditions.add("OBJID = '" + id + "'");
        conditions.add("ENDDA >= '" + getTodaysDateFormatted() + "'");
        conditions.add("LANGU = '" + getLanguage() + "'");

        List<String> descriptions = querySAPTable(destination, "HRP1000", conditions, fields, "DATA");
        // Rows are limited to the connector language and to entries not yet ended. The first row
        // returned is used, and extras only trigger a warning.
        if (Util.size(descriptions) > 0) {
            description = descriptions.get(0);
            if (Util.size(descriptions) > 1) {
                if (log.isWarnEnabled()) {
                    log.warn("More then one description found for for " + otype + " id:" + id);
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Description not found for " + otype + " id:" + id);
            }
        }
        return description;
    }

}
