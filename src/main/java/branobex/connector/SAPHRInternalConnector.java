package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.sap.BAPIProcessor;
import branobex.object.Application;
import branobex.tools.Util;

/**
 * Internal connector for SAP HR. Reads the connector's configuration attributes,
 * validates the termination and future-hire offsets, upgrades settings from an older
 * application, and builds the table column to attribute name map.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {
    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

    /**
     * Date formatter in the form yyyyMMdd
     */
    private  final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");

    /**
     * Server date formatter in the form yyyy-MM-dd
     */
    private  final DateFormat _serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * One mapper instance is shared by all connector instances.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPHRConnector.HRAttributeMapper();

    /**
     * Name of the result table returned by RFC_READ_TABLE
     */
    private static final String RESULT_HEADER = "DATA";

    private static final String ACTION_CODE_TABLE = "T529T";
    private static final String HRP1001_HR_DATA_TABLE = "HRP1001";
    private static final String ACTION_REASON_TABLE = "T530T";

    /**
     * Table PA0000 stores the actions an employee has undergone, such as hiring, promotion etc., with the start and end date of each action.
     */
    private static final String USER_ACTIONS_INFO_TABLE = "PA0000";

    /**
     * Table PA0002 stores the personal data of employees, such as their name.
     */
    private static final String USER_PERSONAL_INFO_TABLE = "PA0002";

    /**
     * Table PA0001 stores the organizational assignment of employees: org unit, position, job, cost center etc.
     */
    private static final String USER_ORG_INFO_TABLE = "PA0001";

    /**
     * Table PA0105 stores email id, email type, telephone numbers and type of the communication details
     */
    private static final String USER_COMM_INFO_TABLE = "PA0105";

    /**
     * Table PA0006 stores the address used by the employees. This address point to the building name/ building number, street name, location, postal codes, country and region
     */
    private static final String USER_ADDRESS_INFO_TABLE = "PA0006";

    /**
     * Denotes the client number configuration attribute
     */
    private static final String CONFIG_CLIENT_NUMBER = "clientNumber";
    /**
     * Configuration key whose value is stored in _infotype0000.
     */
    private static final String ACTIONS_TO_SUPPORT = "actionToSupport";
    private static final String ACTION_TYPE = "MASSN";
    private static final String ACTIONS_TYPE_NAME = "MNTXT";
    private static final String ACTION_TYPE_REASON = "MASSG";
    private static final String ACTION_TYPE_REASON_NAME = "MGTXT";
    private static final String EMPTY_STRING = "";

    public boolean _getAllTerminatedFlag = false;
    public boolean _getAllFutureHired = false;

    private String _managerRelationshipModel;

    /**
     * BAPI caller client
     */
    protected JCoDestination _destination = null;

    /**
     * Value is set to {@code TRUE} if partition aggregation is executed.
     */
    private boolean _isPartitionAggregation = false;

    private boolean _isSingleGet = false;
    public String _parentOrg = null;

    /**
     * Cache map having key as supervisor number and suspervisor display name as value
     */
    private HashMap<String, String> _supervisorCache;

    /**
     * Cache map containing supervisor ID and it's JSON data string
     */
    private HashMap<String, String> _supervisorJSONDataCache;

    /**
     * Cache map containing organizational unit ID and it's display name
     */
    private HashMap<String, String> _organizationCache;

    /**
     * Cache map containing position unit ID and it's display name
     */
    private HashMap<String, String> _positionCache;

    /**
     * Cache map containing job unit ID and it's display name
     */
    private HashMap<String, String> _jobCache;

    /**
     * Offset for inactive (terminated) employees
     */
    public String _terminationOffset = null;

    /**
     * Identifier to denote if terminated employees are included or not.
     */
    public boolean _includeTerminate = false;

    /**
     * Offset for future dated hires
     */
    public String _futureOffset = null;

    /**
     * Actions to support, from the actionToSupport configuration attribute
     */
    public String _infotype0000 = null;

    /**
     * Date of the last aggregation, taken from the delta aggregation attribute
     */
    public String _lastAggregationDate = null;

    /**
     * Additional BAPI to fetch the filtered record values
     */
    public String _aggregationFilterBapi;

    /**
     * Additional BAPI to fetch the additional attribute
     */
    public String _additionalAttrBAPI;

    /**
     * Executes additional BAPI for filtered records and sets them in the account map
     */
    private BAPIProcessor _bapiProcessorObject;

    /**
     * Parameter names that the filter BAPI must receive. The list is filled in
     * initializeConfigAttributes.
     */
    private List<String> _mandatoryListForFilterBAPI;

    /**
     * Parameter names that the additional attribute BAPI must receive; it holds only PERNR.
     */
    private List<String> _mandatoryListForAddAttrBAPI;

    /**
     * Exception names taken from the exceptionsToIgnore attribute. The list is empty when that
     * attribute is missing or not a List.
     */
    private List<String> _listOfExceptionsToIgnore;

    /**
     * To get application name
     */
    private String _applicationName;

    /**
     * Value of Server time
     */
    private Date _serverDate;

    /**
     * Start dates for the termination and future-hire ranges.
     */
    private String _dateForRangeTermination = null;
    private String _dateForRangeFutureHiring = null;

    public HashMap<String, String> _employmentStatusMap;

    public HashMap<String, String> _tableColumnAttributeMap;

    public HashMap<String, Object> _ruleState = new HashMap<String, Object>();

    private HashMap<String, String> _actionCodeActionTextMap;
    private HashMap<String, Object> _actionCodesActionReasonMap;
    /**
     * Date string for the aggregation filter BAPI.
     */
    private String _dateForAggregationBapi = null;
    private String _clientNumber = null;
    private List<String> _supportedActionList;
    ManagerRelationshipModel managerRelationshipModel = null;

    public static final String MANAGER_RELATIONSHIP_MODEL = "managerRelationshipModel";
    private static final String MANAGER_RELATIONSHIP_SS_MODEL = "SS";
    private static final String MANAGER_RELATIONSHIP_OOSP_MODEL = "OOSP";
    private static final String MANAGER_RELATIONSHIP_CUSTOM_MODEL = "CUSTOMRULE";

    private static final String RELATED_OBJECT_ID = "SOBID";
    /**
     * These condition fragments carry leading and trailing spaces, so they can be joined into a
     * table query's WHERE clause without adding separators.
     */
    private static final String OBJECT_TYPE_POSITION = " OTYPE = 'S' ";
    private static final String OBJECT_TYPE_ORG_UNIT = " OTYPE = 'O' ";
    private static final String PLAN_VERSION_CURRENT = " PLVAR = '01' ";
    private static final String PLAN_SIGN_UP = " RSIGN = 'A' ";
    private static final String PLAN_SIGN_DOWN = " RSIGN = 'B' ";
    private static final String PLANING_STATUS = " ISTAT = '1' ";
    private static final String OBJECT_RELAT_HOLDER = " RELAT = '008' ";
    private static final String OBJECT_RELAT_MANAGES = " RELAT = '012' ";
    private static final String OBJECT_RELAT_BELONGS_TO = " RELAT = '003' ";
    private static final String OBJECT_RELAT_REPORTS_TO = " RELAT = '002' ";
    private static final String RELATED_OBJ_TYPE_PERS = " SCLAS = 'P' ";
    private static final String RELATED_OBJ_TYPE_ORG = " SCLAS = 'O' ";
    private static final String OBJECT_ID = "OBJID";
    private static final String CHANGED_ON_DATE = "AEDTM";

    private boolean _isdisablePersData = false;
    private boolean _isdisableOrgData = false;
    private boolean _isdisableCommData = false;
    private boolean _isdisableAddrsData = false;
    private boolean _isdisableCmpnyData = false;
    public boolean _isGetPartitionIds = false;

    enum ManagerRelationshipModel {
        SS, OOSP, CUSTOMRULE

    }

    public StringBuilder _supervisorsInJSONFormat = null;

    public JCoFunction _get_data_function = null;
    public JCoFunction _get_addrs_function = null;
    public JCoFunction _get_perns_data_getlist_function = null;
    public JCoFunction _get_perns_data_getdetail_function = null;
    public JCoFunction _get_comm_detail = null;
    public JCoFunction _read_table = null;
    public JCoFunction _get_cmpny_detail = null;

    public Date _intervalLow = null;
    public Date _intervalHigh = null;

    /**
     * Employee Status attribute in the IIQ ProvisioningPlan may have one of the following value
     * Active, Inactive, future, withdrawn, retiree
     */
    enum EmploymentStatus {
        ACTIVE("3"),
        INACTIVE("1"),
        WITHDRAWN("0"),
        RETIREE("2"),
        FUTURE("3");

        public String stat2Code;

        /**
         * toString returns this code, so ACTIVE and FUTURE both print as "3".
         */
        EmploymentStatus(String code) {
            this.stat2Code = code;
        }

        @Override
        public String toString() {
            return String.valueOf(this.stat2Code);
        }
    }

    public Set<String> _errorSet = null;

    /**
     * Field initializers, including the ones declared below this constructor, run before this
     * body, so the assignments made here are not reset to null afterwards.
     */
    public SAPHRInternalConnector(Application config) {
        super(config);
        _applicationName = getApplication().getName();
        if( log.isDebugEnabled()) {
            log.debug("Application name is: " + _applicationName);
        }
        // The two builders must exist before the configuration is read, since they are the only
        // setup done ahead of initializeConfigAttributes.
        _sprsl = new StringBuilder();
        _mandt = new StringBuilder();

        // Configuration must be read first: it creates _errorSet and _attributeToAddMap, which
        // validateAttribute, upgrade and the check methods write into.
        initializeConfigAttributes();
        initializeAttributeMap();
    }
    public String _displayNameForSupervisor = null;
    private String _displayNameForPosition = null;
    private String _dispNameStat2Current = null;
    private String _dispNameStat2Next = null;
    private String _stat2NextStartDate = null;

    private String _attrEffectiveDates = null;
    private String _actionType400 = null;
    private String _actionType0000JSON = null;

    public String _sapHRManagerRule = null;

    private String _orgTxt = null;

    private String _orgUnit = null;

    private String _jobTxt = null;

    private String _jobId = null;

    private String _posTxt = null;
    private String _posId = null;

    private String _attrSupervisor = null;
    private String _attrLastName = null;

    /**
     * Set by checkForOldApp; while true, validateAttribute skips the standalone termination offset
     * check.
     */
    private boolean _oldApp = false;

    private StringBuilder _sprsl = null;
    private StringBuilder _mandt = null;

    /**
     * Configuration attributes to be saved back to the application
     */
    private Map<String, Object> _attributeToAddMap = null;

    /**
     * This method initializes the configuration attributes passed to the connector.
     */
    public void initializeConfigAttributes() {
        // Checking the application definition whether we need to fetch additional data or  not
        _isdisableOrgData = getBooleanAttribute("disableOrgData");
        _isdisableAddrsData = getBooleanAttribute("disableAddressData");
        _isdisablePersData = getBooleanAttribute("disablePersonalData");
        _isdisableCommData = getBooleanAttribute("disableCommData");
        _terminationOffset = getStringAttribute("terminationOffset");
        _includeTerminate = getBooleanAttribute("includeTerminatedEmployees");
        _futureOffset = getStringAttribute("futureOffset");
        _isdisableCmpnyData = getBooleanAttribute("disableCompanyData");
        _attributeToAddMap = new HashMap<String, Object>();
        // Fetching value of ACTION to support
        _infotype0000 = getStringAttribute(ACTIONS_TO_SUPPORT);
        _clientNumber = getStringAttribute(CONFIG_CLIENT_NUMBER);
        _sapHRManagerRule = getStringAttribute("saphrCustomManagerModelRule");
        // Get the last aggregation date
        _lastAggregationDate = getLastAggregationDate();
        _errorSet = new HashSet<String>();
        // Fetch the custom BAPI to filter attributes
        _aggregationFilterBapi = getStringAttribute("aggregateFilterBAPI");
        _additionalAttrBAPI = getStringAttribute("additionalAttrBAPI");
        if(Util.isNotNullOrEmpty(_additionalAttrBAPI)) {
            log.info("Custom BAPI " +  _additionalAttrBAPI + " to fetch additional attributes is detected during connection.");
        }
        _listOfExceptionsToIgnore = new ArrayList<String>();
        // Only a List value is used; any other type, or a missing attribute, leaves the ignore
        // list empty.
        Object exceptionsToIgnore = getAttribute("exceptionsToIgnore");
        if(null != exceptionsToIgnore && exceptionsToIgnore instanceof List ) {
            List<String> exceptionsToIgnoreList = (List) exceptionsToIgnore;
            log.info("Exceptions to Ignore :" + exceptionsToIgnoreList);
            if(!Util.isEmpty(exceptionsToIgnoreList)) {
                _listOfExceptionsToIgnore.addAll(exceptionsToIgnoreList);
            }
        }
        _bapiProcessorObject = new BAPIProcessor();
        _mandatoryListForFilterBAPI = new ArrayList<String>();
        Collections.addAll( _mandatoryListForFilterBAPI,"AGGREGATION_MODE","EMPLOYEE_STATUS",
                "INACTIVE_OFFSET",
                "FUTURE_HIRE_OFFSET");
        _mandatoryListForAddAttrBAPI = new ArrayList<String>();
        _mandatoryListForAddAttrBAPI.add("PERNR");

        // These run last, after every offset and flag above has been read from the configuration.
        modifyTermOffset();
        initializeAttrMapperDisName();
    }
    /**
     * Validates both offsets. Each failure is logged and added to _errorSet instead of stopping at
     * once, so checkForError at the end reports all problems in one exception.
     */
    public void validateAttribute() throws ConnectorException {
        String terminationOffset = getStringAttribute("terminationOffset");
        String futureOffset = getStringAttribute("futureOffset");
        String errorMessage = null;
        // _oldApp is recomputed only during a test connection; otherwise it keeps whatever upgrade
        // or an earlier call left, which starts as false.
        if(_operationType == OperationTypes.TESTCONFIGURATION) {
            _oldApp = checkForOldApp();
        }
        // For an old application the termination offset is still checked below, but only when a
        // future offset is also set.
        if(!_oldApp) {
            try {

                if (Util.isNotNullOrEmpty(terminationOffset)) {
                    if (!validateRange(terminationOffset)) {
                        errorMessage = "Value '" + terminationOffset + "' is not proper for 'Inactive Employees Offset'";
                        _errorSet.add(errorMessage);
                        throw new ConnectorException(errorMessage);
                    }
                }
            } catch (ConnectorException e) {
                if (log.isErrorEnabled()) {
                    log.error("Error in the attribute validation " + _errorSet.toString());
                }
            }
        }
            if (Util.isNotNullOrEmpty(futureOffset)) {
                try {
                    if (!validateRange(futureOffset)) {
                        errorMessage = "Value '" + futureOffset + "' is not proper for" +
                                " 'Future Dated Hires Offset'";
                        _errorSet.add(errorMessage);
                        throw new ConnectorException(errorMessage);
                    }
                    // The same message may be added twice here; _errorSet is a HashSet, so it
                    // appears once.
                    if (Util.isNotNullOrEmpty(terminationOffset)) {
                        if (!validateRange(terminationOffset)) {
                            errorMessage = "Value '" + terminationOffset + "' is not proper for 'Inactive Employees Offset'";
                            _errorSet.add(errorMessage);
                            throw new ConnectorException(errorMessage);
                        }
                    }
                } catch (ConnectorException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error in the attribute validation " + _errorSet.toString());
                    }
                }
            } else if(Util.isNullOrEmpty(_futureOffset)) {
                _futureOffset = "-1";
            }
        checkForError();
    }

    /**
     *This method is used to update upgrade dialog flow
     * @throws ConnectorException
     */
    public  void upgrade() throws  ConnectorException {
        _oldApp = checkForOldApp();
        if(_oldApp) {
            checkForSearchAdditionalField();
            checkForTerminationOffset();
            checkForError();
            saveConnectorState(_attributeToAddMap);
        }
        validateAttribute();
    }

    /**
     * Returns true only when acctAggregationEnd is set while neither a future offset nor a last
     * aggregation date exists. The first branch leaves the default false unchanged.
     */
    public boolean checkForOldApp() {
        boolean oldApp = false;
        String aggregationEndDate = getStringAttribute("acctAggregationEnd");
        String lastAggregationDate = getLastAggregationDate();
        if(Util.isNullOrEmpty(aggregationEndDate)) {
            // _futureOffset comes from the configuration read in the constructor, not from values
            // migrated later.
            if(Util.isNullOrEmpty(_futureOffset) && Util.isNullOrEmpty(lastAggregationDate)) {
                oldApp = false;
            }
        } else {
            if(Util.isNullOrEmpty(_futureOffset) && Util.isNullOrEmpty(lastAggregationDate)) {
                oldApp = true;
            }
        }
        return oldApp;
    }
    public void checkForError() throws ConnectorException{
        if(!Util.isEmpty(_errorSet) ) {
            throw new ConnectorException(_errorSet.toString());
        }
    }
    /**
     * This method takes old value of searchAdditionalField and updates futureOffset
     */
    public void checkForSearchAdditionalField() {
        String fieldName = getStringAttribute("searchAdditionalField");
        String errorMessage = null;
        if(Util.isNotNullOrEmpty(fieldName)) {
            if (!fieldName.equalsIgnoreCase("SEARCH_DATE") && !fieldName.equalsIgnoreCase("DATE")) {
                _futureOffset = "0";
                _attributeToAddMap.put("futureOffset", _futureOffset);

            } else {
                List<String> searchAdditionalStrings = (List)getAttribute("searchAdditionalStrings");
                String date = null;
                if(!Util.isEmpty(searchAdditionalStrings)) {
                    date = searchAdditionalStrings.get(0);
                    if (Util.isNotNullOrEmpty(date)) {
                        // If value is like +10, taking the substring
                        String firstChar = date.substring(0,1);
                        // A lone "+" leaves an empty string, which validateRange rejects, so it
                        // ends up as an error.
                        if (firstChar.equals("+")) {
                            _futureOffset = date.substring(1);
                            if (log.isDebugEnabled()) {
                                log.debug("Offset is " + _futureOffset);
                            }
                            if (!validateRange(_futureOffset)) {
                                // Digit-only is required, so "+1a" becomes the null marker and is
                                // also recorded as an error.
                                _futureOffset = SAPHRConnector.ATTR_NULL_VALUE;
                                errorMessage = "Value" + _futureOffset + " is not proper for 'Future Dated Hires Offset'";
                                _errorSet.add(errorMessage);
                            }
                            _attributeToAddMap.put("futureOffset", _futureOffset);
                        } else {
                            // Value without a leading '+' falls back to an offset of 120
                            _futureOffset = "120";
                            _attributeToAddMap.put("futureOffset", _futureOffset);

                        }
                    }
                }
            }
        } else {
            _futureOffset = "0";
            _attributeToAddMap.put("futureOffset", _futureOffset);
        }

    }



    /**
     * This method takes terminationOffset and updates if needed
     */
    public void checkForTerminationOffset() {
        boolean includeTerminationOffset = getBooleanAttribute("includeTerminatedEmployees");
        if(log.isDebugEnabled()) {
            log.debug("Value for includeTerminationOffset is " + includeTerminationOffset + " and for " +
                    "terminationOffset is " + _terminationOffset );
        }
        if(includeTerminationOffset) {
            // This default is kept in memory only; nothing is added to the save map.
            if(Util.isNullOrEmpty(_terminationOffset)) {
                _terminationOffset = "-1";
            } else if (Util.isNotNullOrEmpty(_terminationOffset) && _terminationOffset.equals("-1")) {
                _attributeToAddMap.put("terminationOffset",
                                SAPHRConnector.ATTR_NULL_VALUE);
            }
        } else {
            if (Util.isNullOrEmpty(_terminationOffset)) {
                _terminationOffset = "0";
                _attributeToAddMap.put("terminationOffset", _terminationOffset);
            } else if (_terminationOffset.equals("0")) {
                _terminationOffset = "0";
                _attributeToAddMap.put("includeTerminatedEmployees", false);
                _attributeToAddMap.put("terminationOffset", _terminationOffset);
            } else if (_terminationOffset.equals("-1")) {
                _terminationOffset = "0";
                _attributeToAddMap.put("terminationOffset", _terminationOffset);

            }
        }
    }

    /**
     * Checks the Proposed value for future hire and Termination offset is number based
     * @param value Proposed value for future hire and Termination offset
     * @return {@code TRUE} if value consists of digits only, else {@code FALSE}
     */
    public boolean validateRange (String value) {
        //using pattern
        String regex="[0-9]+";
        boolean matches = false;
        if(value.matches(regex) ){
            matches = true;
        } else if(log.isDebugEnabled()) {
            String msg = "Value " + value + " is not a proper number";
            log.debug(msg);
        }
        return matches;
    }

    /**
     * Returns last aggregation date
     * @return last aggregation date
     */
    public String getLastAggregationDate() {
        Object deltaObject;
        String lastAggDate = null;
        Map deltaMap = null;
        List attrDeltaList = getListAttribute("deltaAggregation");
        if(!Util.isEmpty(attrDeltaList)) {
            deltaObject = attrDeltaList.get(0);
            if(null != deltaObject && deltaObject instanceof Map) {
                deltaMap = (Map) deltaObject;
                if(!Util.isEmpty(deltaMap)) {
                    lastAggDate = (String) deltaMap.get("lastAggregationDate");

                }
            }

        }
        if(log.isDebugEnabled()) {
            log.debug("Last aggregation date in YYYYMMDD format is " + lastAggDate);
        }
        return lastAggDate;
    }


    /**
     *This method is used to initialize the tableColumnAttributeMap
     */
    public void initializeAttributeMap() {
        _tableColumnAttributeMap = new HashMap<String, String>();
        _tableColumnAttributeMap.put("PERNR", "Employee Number");
        _tableColumnAttributeMap.put("VORNA", "FirstName");
        _tableColumnAttributeMap.put("NACHN", "LastName");
        _tableColumnAttributeMap.put("MIDNM",  "MiddleName");
        _tableColumnAttributeMap.put("TITEL",  "Title");
        _tableColumnAttributeMap.put("NATIO",  "Nationality");
        _tableColumnAttributeMap.put("SPRSL",  "Language Code");
        _tableColumnAttributeMap.put("PERID",  "Personal Number");
        _tableColumnAttributeMap.put("GBDAT",  "Birth Date");
        _tableColumnAttributeMap.put("GBLND", "Country of Birth Code");
        _tableColumnAttributeMap.put("GBDEP", "Name State of Birth");
        _tableColumnAttributeMap.put("GBORT", "GBORT");
        _tableColumnAttributeMap.put("BEGDA", "BEGDA");
        _tableColumnAttributeMap.put("ENDDA", "ENDDA");
        _tableColumnAttributeMap.put("NAME2", "Birth Name");
        _tableColumnAttributeMap.put("ORGEH", "Org Unit");
        _tableColumnAttributeMap.put("VDSK1", "Org Key");
        _tableColumnAttributeMap.put("ABKRS", "Payarea");
        _tableColumnAttributeMap.put("SACHA", "Payrole Admin");
        _tableColumnAttributeMap.put("SACHP", "Personal Admin");
        _tableColumnAttributeMap.put("WERKS", "Personal Area");
        _tableColumnAttributeMap.put("PLANS", "Position");
        _tableColumnAttributeMap.put("GSBER", "Business Area");
        _tableColumnAttributeMap.put("BUKRS",  "Comp Code");
        _tableColumnAttributeMap.put("KOSTL", "Cost Center");
        _tableColumnAttributeMap.put("PERSG", "E Group");
        _tableColumnAttributeMap.put("PERSK", "Sub E Group");
        _tableColumnAttributeMap.put("STELL", "Job");
        _tableColumnAttributeMap.put("JUPER", "LegPerson");
        _tableColumnAttributeMap.put("ENAME", "Name");
        _tableColumnAttributeMap.put("BTRTL", "P subArea");
        _tableColumnAttributeMap.put("ANSVH", "Contract");
        _tableColumnAttributeMap.put("SACHZ", "Time Admin");
        _tableColumnAttributeMap.put("SBMOD", "Admin Group");
        _tableColumnAttributeMap.put("KOKRS", "Co Area");
        _tableColumnAttributeMap.put("COMP_NAME", "Company Name");

    }
    @Override
    public String getConnectorType() {
        // Always returns null.
        return null;
    }
}
