/*
 * Reads SAP HR employees over JCo for full, delta, partitioned and single-object aggregation, and
 * hands provisioning to configured rules. Each public entry point runs upgrade() to migrate and
 * validate the offsets. initializeAllAttributes then fetches the server date, binds the function
 * handles and turns the offsets into yyyyMMdd range dates. SAPHRIterator picks employee ids from
 * PA0000 by status, from a filter BAPI, from a compressed partition list or from delta queries,
 * and buildAccountObject fills each account from many tables and BAPIs. Function handles, caches,
 * _serverDate and the SPRSL/MANDT condition builders are shared fields, so initializeAllAttributes
 * must run before any read.
 */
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
import com.sap.conn.jco.JCoException;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Compressor;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import com.sap.conn.jco.JCoTable;
import java.text.ParseException;
import java.util.Iterator;
import java.util.StringTokenizer;
import org.apache.commons.lang.time.StopWatch;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import java.util.Calendar;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import java.util.Collection;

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
     * Shared mapper from SAP field names to schema display names; resolveDisplayName,
     * initializeAttrMapperDisName and getPersonalInformation all look names up through it, so a
     * field missing here cannot reach the schema under its display name.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPHRConnector.HRAttributeMapper();

    /**
     * Name of the result table returned by RFC_READ_TABLE
     */
    private static final String RESULT_HEADER = "DATA";

    /**
     * Text tables for action codes and action reasons, and the relationship table used by the
     * supervisor and subordinate queries; the queries further down pass the same table names as
     * literals.
     */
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
     * Configuration key whose comma separated value lists the supported action codes;
     * initializeConfigAttributes stores it in _infotype0000 and populateActionMaps splits it into
     * _supportedActionList.
     */
    private static final String ACTIONS_TO_SUPPORT = "actionToSupport";
    /**
     * Column names in the action and reason text tables; the populate methods request code then
     * text in this order, so each result row has the form code#text.
     */
    private static final String ACTION_TYPE = "MASSN";
    private static final String ACTIONS_TYPE_NAME = "MNTXT";
    private static final String ACTION_TYPE_REASON = "MASSG";
    private static final String ACTION_TYPE_REASON_NAME = "MGTXT";
    private static final String EMPTY_STRING = "";

    /**
     * Set by initializeTerminationOffset when the termination offset is -1 or a positive day
     * count; getAggregationIds queries INACTIVE, WITHDRAWN and RETIREE employees only while it is
     * true.
     */
    public boolean _getAllTerminatedFlag = false;
    /**
     * Set by initializeOffset when the future offset is -1 or a positive day count;
     * getAggregationIds queries FUTURE employees, and checkForOffsetExceptions admits a future
     * hire, only while it is true.
     */
    public boolean _getAllFutureHired = false;

    /**
     * Raw manager model text from the schema config; managerRelationshipModel holds the parsed
     * enum, while getSupervisorByCustomModel compares against this string.
     */
    private String _managerRelationshipModel;

    /**
     * BAPI caller client
     */
    protected JCoDestination _destination = null;

    /**
     * Value is set to {@code TRUE} if partition aggregation is executed.
     */
    private boolean _isPartitionAggregation = false;

    /**
     * Switched on once by getObject when it runs outside partition and delta aggregation; only
     * then does a missing employee raise ObjectNotFoundException instead of returning null.
     */
    private boolean _isSingleGet = false;
    /**
     * Parent org reached during the last OOSP climb in getSupervisorOfEmployee;
     * getSupervisorByOOSPModel resets it to null before each lookup.
     */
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
     * Input names the filter BAPI must receive; passed to executeBAPI in
     * populateFilteredPersonIds, and they match the mandatoryInputParams_ keys filled there.
     */
    private List<String> _mandatoryListForFilterBAPI;

    /**
     * The additional attribute BAPI is told that PERNR is its only mandatory input.
     */
    private List<String> _mandatoryListForAddAttrBAPI;

    /**
     * Substrings of exception messages; when a build failure message contains one of them,
     * buildAccountObject logs it and returns instead of throwing.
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
     * yyyyMMdd lower bound for the BEGDA of terminated-type employees, the server date minus a
     * positive termination offset; it stays null for -1 and 0, so no lower bound is added to those
     * queries.
     */
    private String _dateForRangeTermination = null;
    /**
     * yyyyMMdd upper bound for the BEGDA of future hires, the server date plus a positive future
     * offset; null for -1, which reads all future hires, and for 0, where future hires are not
     * read at all.
     */
    private String _dateForRangeFutureHiring = null;

    public HashMap<String, String> _employmentStatusMap;

    /**
     * Maps RFC_READ_TABLE column names to attribute names; fillAttribute and getCompanyData store
     * values under the mapped name.
     */
    public HashMap<String, String> _tableColumnAttributeMap;

    /**
     * State map handed to the custom manager rule as "state" on every call, so a rule can keep
     * data from one employee to the next for this connector instance.
     */
    public HashMap<String, Object> _ruleState = new HashMap<String, Object>();

    /**
     * Action code to action text, read from T529T; populateActionMaps rebuilds it only while it is
     * empty, so it is normally filled once per connector instance.
     */
    private HashMap<String, String> _actionCodeActionTextMap;
    /**
     * Action code to a map of reason code to reason text, read from T530T; the values are
     * HashMap<String, String> and are cast back when the JSON and CSV rows are built.
     */
    private HashMap<String, Object> _actionCodesActionReasonMap;
    /**
     * Server date in yyyy-MM-dd, set by initializeServerDate and passed as DATE to
     * BAPI_EMPLOYEE_GETDATA for every employee that is not a future hire.
     */
    private String _dateForAggregationBapi = null;
    private String _clientNumber = null;
    /**
     * Action codes split from the actionToSupport CSV; getActionData passes this list to
     * getActionDetailsOfUser for both the CSV and the JSON attribute.
     */
    private List<String> _supportedActionList;
    /**
     * Parsed manager model chosen by initializeManagerRelationshipModel; getSupervisor and
     * getDeltaIds switch on it, and getAssignedOrganization adds an extra relation filter when it
     * is OOSP.
     */
    ManagerRelationshipModel managerRelationshipModel = null;

    /**
     * Schema config key that initializeManagerRelationshipModel reads; an empty value there
     * selects the SS model.
     */
    public static final String MANAGER_RELATIONSHIP_MODEL = "managerRelationshipModel";
    private static final String MANAGER_RELATIONSHIP_SS_MODEL = "SS";
    private static final String MANAGER_RELATIONSHIP_OOSP_MODEL = "OOSP";
    private static final String MANAGER_RELATIONSHIP_CUSTOM_MODEL = "CUSTOMRULE";

    /**
     * Query fragments for HRP1001 relationship reads; each condition string carries its own
     * surrounding spaces because querySAPTable joins conditions with " AND " as they are.
     */
    private static final String RELATED_OBJECT_ID = "SOBID";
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

    /**
     * Each disable flag comes from a boolean application attribute and skips one block of work:
     * org, address, personal and communication data in employeeDetails, and the company name
     * lookup in fillAttribute and getOrgData_InternalData.
     */
    private boolean _isdisablePersData = false;
    private boolean _isdisableOrgData = false;
    private boolean _isdisableCommData = false;
    private boolean _isdisableAddrsData = false;
    private boolean _isdisableCmpnyData = false;
    /**
     * Set by getIteratorPartitions before it gathers ids, so getColumnValues only records PERNRs
     * in _employeeIds and builds no Employee objects.
     */
    public boolean _isGetPartitionIds = false;

    /**
     * Supervisor resolution modes selected by the managerRelationshipModel schema setting;
     * getSupervisor dispatches on them and getDeltaIds picks the matching subordinate search.
     */
    enum ManagerRelationshipModel {
        SS, OOSP, CUSTOMRULE

    }

    /**
     * Collects one JSON entry per supervisor seen by populateSupervisorForFutureData while a
     * single employee is processed; employeeDetails copies it into the effective dates document
     * and the per-position cache, then resets it to null.
     */
    public StringBuilder _supervisorsInJSONFormat = null;

    /**
     * JCo function handles bound by initializeAllBapiHandles and reused for every employee; each
     * reader overwrites the import parameters it needs before executing, and cleanAllBapiHandles
     * clears them when the iterator closes.
     */
    public JCoFunction _get_data_function = null;
    public JCoFunction _get_addrs_function = null;
    public JCoFunction _get_perns_data_getlist_function = null;
    public JCoFunction _get_perns_data_getdetail_function = null;
    public JCoFunction _get_comm_detail = null;
    public JCoFunction _read_table = null;
    public JCoFunction _get_cmpny_detail = null;

    /**
     * Default TIMEINTERVALLOW and TIMEINTERVALHIGH for the list BAPIs, from intervalStartDate and
     * intervalEndDate or else the server date; setIntervals replaces them with the action dates
     * for future hires.
     */
    public Date _intervalLow = null;
    public Date _intervalHigh = null;

    /**
     * Employee Status attribute in the IIQ ProvisioningPlan may have one of the following value
     * Active, Inactive, future, withdrawn, retiree
     */
    enum EmploymentStatus {
        /**
         * Each constant carries the STAT2 code used in PA0000 queries; ACTIVE and FUTURE share the
         * same code, so populateOptionMap tells them apart by the BEGDA window and the Employee
         * constructor by comparing the action start with the server date.
         */
        ACTIVE("3"),
        INACTIVE("1"),
        WITHDRAWN("0"),
        RETIREE("2"),
        FUTURE("3");

        public String stat2Code;

        EmploymentStatus(String code) {
            this.stat2Code = code;
        }

        /**
         * Returns the STAT2 code rather than the constant name; populateOptionMap builds the STAT2
         * condition from it and the Employee constructor compares incoming STAT2 values against
         * it.
         */
        @Override
        public String toString() {
            return String.valueOf(this.stat2Code);
        }
    }

    /**
     * Validation messages gathered by validateAttribute and checkForSearchAdditionalField;
     * checkForError throws as soon as the set holds any entry, and being a set it keeps one copy
     * of a repeated message.
     */
    public Set<String> _errorSet = null;

    /**
     * Resolves the application name, creates the empty condition builders and reads all
     * configuration; no SAP call happens here, so the server date and function handles stay unset
     * until initializeAllAttributes runs.
     */
    public SAPHRInternalConnector(Application config) {
        super(config);
        _applicationName = getApplication().getName();
        if( log.isDebugEnabled()) {
            log.debug("Application name is: " + _applicationName);
        }
        // The builders start empty here; initializeOptionValues appends the SPRSL and MANDT
        // conditions to them later.
        _sprsl = new StringBuilder();
        _mandt = new StringBuilder();

        // Configuration must be read before initializeAttributeMap, and it ends by normalising the
        // termination offset and caching the mapper display names.
        initializeConfigAttributes();
        initializeAttributeMap();
    }
    /**
     * Display names resolved once from ATTRIBUTE_MAPPER by initializeAttrMapperDisName;
     * employeeDetails checks each against the schema before computing the matching attribute.
     */
    public String _displayNameForSupervisor = null;
    private String _displayNameForPosition = null;
    private String _dispNameStat2Current = null;
    private String _dispNameStat2Next = null;
    private String _stat2NextStartDate = null;

    private String _attrEffectiveDates = null;
    private String _actionType400 = null;
    private String _actionType0000JSON = null;

    /**
     * Name of the rule that getSupervisorByCustomModel runs when the model is CUSTOMRULE, read
     * from saphrCustomManagerModelRule.
     */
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
     * True when checkForOldApp finds an application set up before the offset attributes existed;
     * upgrade then migrates the settings, and validateAttribute skips its first termination check.
     */
    private boolean _oldApp = false;

    /**
     * Hold the SPRSL and MANDT query conditions built by initializeOptionValues; the action text,
     * reason text and action detail queries add their toString() as conditions.
     */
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
        // The raw termination offset is read here and rewritten by modifyTermOffset at the end of
        // this method according to includeTerminatedEmployees.
        _terminationOffset = getStringAttribute("terminationOffset");
        _includeTerminate = getBooleanAttribute("includeTerminatedEmployees");
        _futureOffset = getStringAttribute("futureOffset");
        _isdisableCmpnyData = getBooleanAttribute("disableCompanyData");
        // Created fresh here, so only values migrated by upgrade on this connector instance are
        // saved back.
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
        // Only a List value is accepted; any other type, or no value, leaves the ignore list empty
        // so every build failure propagates.
        Object exceptionsToIgnore = getAttribute("exceptionsToIgnore");
        if(null != exceptionsToIgnore && exceptionsToIgnore instanceof List ) {
            List<String> exceptionsToIgnoreList = (List) exceptionsToIgnore;
            log.info("Exceptions to Ignore :" + exceptionsToIgnoreList);
            if(!Util.isEmpty(exceptionsToIgnoreList)) {
                _listOfExceptionsToIgnore.addAll(exceptionsToIgnoreList);
            }
        }
        // One processor serves both the filter BAPI in populateFilteredPersonIds and the
        // additional attribute BAPI in fetchAdditionalAttributes; each call first feeds it a
        // parameter map through createInputForBAPI.
        _bapiProcessorObject = new BAPIProcessor();
        _mandatoryListForFilterBAPI = new ArrayList<String>();
        // These four names correspond to the mandatoryInputParams_ keys that
        // populateFilteredPersonIds puts into its parameter map.
        Collections.addAll( _mandatoryListForFilterBAPI,"AGGREGATION_MODE","EMPLOYEE_STATUS",
                "INACTIVE_OFFSET",
                "FUTURE_HIRE_OFFSET");
        _mandatoryListForAddAttrBAPI = new ArrayList<String>();
        _mandatoryListForAddAttrBAPI.add("PERNR");

        // Must follow the reads of _includeTerminate and _terminationOffset above, because it
        // rewrites the offset from both.
        modifyTermOffset();
        initializeAttrMapperDisName();
    }
    /**
     * Checks that the termination and future offsets are digits only and raises one
     * ConnectorException listing every problem. Each failure is added to _errorSet and thrown
     * inside its own try, where it is caught and logged; only checkForError at the end actually
     * raises. When the futureOffset attribute is blank and _futureOffset is still empty,
     * _futureOffset becomes -1 so all future hires are read.
     */
    public void validateAttribute() throws ConnectorException {
        String terminationOffset = getStringAttribute("terminationOffset");
        String futureOffset = getStringAttribute("futureOffset");
        String errorMessage = null;
        // Only a test connection re-evaluates _oldApp here; other operations keep the value set by
        // upgrade just before this call.
        if(_operationType == OperationTypes.TESTCONFIGURATION) {
            _oldApp = checkForOldApp();
        }
        // For an old application this first termination check is skipped, but the termination
        // offset is still checked below whenever a future offset is present.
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
            // This block runs for old and new applications alike; validateRange accepts digits
            // only, so a configured value such as -1 is recorded as an error here.
            if (Util.isNotNullOrEmpty(futureOffset)) {
                try {
                    if (!validateRange(futureOffset)) {
                        errorMessage = "Value '" + futureOffset + "' is not proper for" +
                                " 'Future Dated Hires Offset'";
                        _errorSet.add(errorMessage);
                        throw new ConnectorException(errorMessage);
                    }
                    // The termination offset is checked a second time on this path; for a new
                    // application an equal message added twice is kept once by the set.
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
                // Blank futureOffset attribute: the in-memory offset defaults to -1 unless
                // something earlier, such as checkForSearchAdditionalField, already set it.
                _futureOffset = "-1";
            }
        // Raises every message in the set, including any added before this call.
        checkForError();
    }

    /**
     *This method is used to update upgrade dialog flow
     * @throws ConnectorException
     */
    public  void upgrade() throws  ConnectorException {
        // Every getObject, iterateObjects, getIteratorPartitions and provision call runs this; the
        // migration branch only runs when checkForOldApp returns true.
        _oldApp = checkForOldApp();
        if(_oldApp) {
            // Order matters: the future offset is derived first, then the termination offset, and
            // any error from either stops before the values are saved.
            checkForSearchAdditionalField();
            checkForTerminationOffset();
            checkForError();
            // Only reached without errors, because checkForError throws before it.
            saveConnectorState(_attributeToAddMap);
        }
        validateAttribute();
    }

    /**
     * An application counts as old only when acctAggregationEnd is set while both _futureOffset
     * and the stored last aggregation date are empty; every other combination returns false.
     * Example: acctAggregationEnd set, no futureOffset and no deltaAggregation list gives true.
     */
    public boolean checkForOldApp() {
        boolean oldApp = false;
        String aggregationEndDate = getStringAttribute("acctAggregationEnd");
        String lastAggregationDate = getLastAggregationDate();
        if(Util.isNullOrEmpty(aggregationEndDate)) {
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
    /**
     * Throws when any validation message is pending; the exception text is the set's toString,
     * such as [first message, second message].
     */
    public void checkForError() throws ConnectorException{
        if(!Util.isEmpty(_errorSet) ) {
            throw new ConnectorException(_errorSet.toString());
        }
    }
    /**
     * This method takes old value of searchAdditionalField and updates futureOffset
     */
    public void checkForSearchAdditionalField() {
        // Migrates the old search field settings into futureOffset. No field gives 0, and a field
        // other than SEARCH_DATE or DATE also gives 0. For a date field the first
        // searchAdditionalStrings entry decides: "+10" gives 10, "+" followed by anything other
        // than digits records an error, and a value without a leading "+" gives 120.
        String fieldName = getStringAttribute("searchAdditionalField");
        String errorMessage = null;
        if(Util.isNotNullOrEmpty(fieldName)) {
            if (!fieldName.equalsIgnoreCase("SEARCH_DATE") && !fieldName.equalsIgnoreCase("DATE")) {
                _futureOffset = "0";
                _attributeToAddMap.put("futureOffset", _futureOffset);

            } else {
                // The cast assumes the attribute holds a List; only its first entry is read, and
                // an empty list leaves _futureOffset untouched.
                List<String> searchAdditionalStrings = (List)getAttribute("searchAdditionalStrings");
                String date = null;
                if(!Util.isEmpty(searchAdditionalStrings)) {
                    date = searchAdditionalStrings.get(0);
                    if (Util.isNotNullOrEmpty(date)) {
                        // If value is like +10, taking the substring
                        String firstChar = date.substring(0,1);
                        if (firstChar.equals("+")) {
                            _futureOffset = date.substring(1);
                            if (log.isDebugEnabled()) {
                                log.debug("Offset is " + _futureOffset);
                            }
                            // A remainder such as "abc" or "-5" fails the digits-only test; the
                            // offset becomes the connector's null marker and the message makes
                            // upgrade throw at checkForError.
                            if (!validateRange(_futureOffset)) {
                                errorMessage = "Value " + _futureOffset + " is not proper for 'Future Dated Hires Offset'";
                                _futureOffset = SAPHRConnector.ATTR_NULL_VALUE;
                                _errorSet.add(errorMessage);
                            }
                            // Recorded even when invalid; upgrade then throws at checkForError, so
                            // saveConnectorState is not reached with it.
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
        // Reconciles includeTerminatedEmployees with _terminationOffset, which modifyTermOffset
        // already normalised in the constructor. When included, an empty offset becomes -1 in
        // memory only, and -1 is saved as the null marker. When excluded, empty, 0 and -1 all end
        // as 0; 0 also saves includeTerminatedEmployees as false.
        boolean includeTerminationOffset = getBooleanAttribute("includeTerminatedEmployees");
        if(log.isDebugEnabled()) {
            log.debug("Value for includeTerminationOffset is " + includeTerminationOffset + " and for " +
                    "terminationOffset is " + _terminationOffset );
        }
        if(includeTerminationOffset) {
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
        // One or more ASCII digits pass, so "30" and "007" are valid while "-1", "+5", " 7" and ""
        // are not; a null value throws NullPointerException from String.matches, which is why
        // callers check for empty first.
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
        // deltaAggregation is read as a list whose first element is a map, and only its
        // lastAggregationDate entry is used, in the yyyyMMdd form that setLastAggregationDate
        // formats.
        List attrDeltaList = getListAttribute("deltaAggregation");
        if(!Util.isEmpty(attrDeltaList)) {
            deltaObject = attrDeltaList.get(0);
            if(null != deltaObject && deltaObject instanceof Map) {
                deltaMap = (Map) deltaObject;
                if(!Util.isEmpty(deltaMap)) {
                    // The cast assumes a String; the result stays null when the list, the map or
                    // the entry is missing.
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
        // Keys are the column names that RFC_READ_TABLE and the org BAPI return; values are the
        // attribute names fillAttribute and getCompanyData write. PERNR maps to "Employee Number",
        // but fillAttribute stores PERNR values under the PERID name instead.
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
        // GBORT, BEGDA and ENDDA keep the raw column name as their attribute name.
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
        // COMP_NAME is not a table column; getCompanyData fills it from the company code BAPI.
        _tableColumnAttributeMap.put("COMP_NAME", "Company Name");

    }
    @Override
    public String getConnectorType() {
        return null;
    }


        /**
         * Looks up one employee by PERNR in PA0000 as of the server date, falls back to a record
         * that starts later, and builds the account from it. Outside partition and delta runs a
         * missing employee raises ObjectNotFoundException; inside them null is returned so the
         * iterator can count the id as skipped. Any other failure is wrapped in a
         * ConnectorException naming the id.
         */
        @Override
        public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

            ResourceObject object = null;
            
            List<String> fields = new ArrayList<String>();
            
            List<String> opt = new ArrayList<String>();
            
            Schema schema = null;
            
            boolean isEmpAggregate = true;

            // getSchema failing leaves schema null, so every exception from it becomes
            // SchemaNotDefinedException.
            try{
                schema = getSchema(objectType);
            }catch(Exception e){
                if (null == schema)
                {
                    throw new SchemaNotDefinedException("Schema not found in getObject");
                }
            }
            
            try {
                // Migration and validation run on every lookup, including the lookups the iterator
                // makes for each partition or delta id.
                upgrade();
                
                if(Util.isNotNullOrEmpty(identity)) {
                    // Connects lazily on the first call; later calls, including iterator-driven
                    // ones, reuse _destination and the handles bound by initializeAllAttributes.
                    if (null == _destination) {
                        this._destination = connect();
                        initializeAllAttributes(_destination);
                        initializeManagerRelationshipModel(schema);
                    }
                    if (isAccount(schema)) {
                        if(log.isDebugEnabled()) {
                            log.debug("Getting details for employee " + identity);
                        }

                        //If not partition aggregation and Delta Aggregation then we are in Single get mode
                        if (!_isSingleGet && !_isDeltaAggregation && !_isPartitionAggregation) {
                            _isSingleGet = true;
                        }
                        SAPHRIterator hrObj = new SAPHRIterator(schema);
                        // todayDate comes from the SAP server clock, so a current record means
                        // BEGDA <= server date <= ENDDA.
                        String todayDate = _dateFormatter.format(_serverDate);
                        String empid = identity.toString().trim();
                        fields.add("PERNR");
                        fields.add("BEGDA");
                        fields.add("ENDDA");
                        // STAT2 is requested so each row has four fields; with a null status,
                        // getColumnValues reads it and the Employee constructor derives the status
                        // from it.
                        fields.add("STAT2");
                        
                        opt.add(createQueryString("PERNR = '", empid));
                        opt.add(createQueryString("BEGDA <= '", todayDate));
                        opt.add(createQueryString("ENDDA >= '", todayDate));
                        // A fresh SAPHRIterator is used only for its querySAPTable, so its
                        // _employeeIds starts empty and de-duplicates just this lookup.
                        List<Object> personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
                        
                        //Check if employee is future hired
                        if (Util.isEmpty(personIds)) {
                            // No current record: look for records starting after today, which the
                            // Employee constructor marks FUTURE when STAT2 matches the active
                            // code.
                            opt.clear();
                            opt.add(createQueryString("PERNR = '", empid));
                            opt.add(createQueryString("BEGDA > '", todayDate));
                            personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
                            
                            if (Util.isEmpty(personIds)) {
                                if(log.isErrorEnabled()) {
                                    log.error("Id : " + identity + " not found in getObject");
                                }

                                if (_isSingleGet) {
                                    throw new ObjectNotFoundException();
                                }
                            }
                        }
                        
                        // Each returned record is built in turn and object keeps the last one
                        // built.
                        if (!Util.isEmpty(personIds)) {
                            for (Object emp : personIds) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Employee details " + emp.toString());
                                }
                                Employee tempEmp = (Employee) emp;

                                // In delta runs a future hire is built only when
                                // checkForOffsetExceptions places its start inside the future hire
                                // window.
                                if (_isDeltaAggregation && tempEmp.getStatusCode().equals(EmploymentStatus.FUTURE)) {
                                    isEmpAggregate = false;
                                    if (checkForOffsetExceptions(tempEmp)) {
                                        isEmpAggregate = true;
                                    }
                                }

                                if (isEmpAggregate) {
                                    object = buildAccountObject(_destination, schema, tempEmp, new HashMap<String, Object>());

                                    // buildAccountObject returns null when org data says to skip
                                    // the employee or when an ignored exception stopped the build.
                                    if (null == object) {
                                        if (log.isErrorEnabled()) {
                                            log.error("Id : " + identity + " not found");
                                        }

                                        if (_isSingleGet) {
                                            throw new ObjectNotFoundException();
                                        }
                                    }
                                }
                            }
                        }                        
                   }
                }
                else {
                    if(log.isErrorEnabled()) {
                        log.error("Id : " + identity + " not found in getObject");
                    }

                    if (_isSingleGet) {
                        throw new ObjectNotFoundException();
                    }
                }
                 
            } catch (ObjectNotFoundException e) {
                // Both catches replace the original message with one naming the id; only
                // ObjectNotFoundException keeps its type.
                throw new ObjectNotFoundException( "Id : " + identity + " not found. Either employee is not present or filter criteria does not match.");
            } catch (Exception e) {
                throw new ConnectorException("Id : " + identity + " not found", e);
            }
               
                return object;
        }

        /**
         * Decides whether a future-dated employee falls inside the future hire window. With
         * _getAllFutureHired false the answer is false; with no window date (offset -1) it is
         * true; otherwise the start must lie between the server date and
         * _dateForRangeFutureHiring, both inclusive. Example: offset 30 sets the bound 30 days
         * after the server date, so a start 20 days ahead passes and one 40 days ahead fails.
         */
        public boolean checkForOffsetExceptions(Employee emp) throws ConnectorException{
            
            boolean isEmpFutureHired = false;
            
            try {
                if(_getAllFutureHired) {
                    if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
                        Date actionStartDate = _dateFormatter.parse(emp.getActionStartDate());
                        Date futureOffsetStartDate = _dateFormatter.parse(_dateForRangeFutureHiring);

                        boolean isActionSDLTEquals = (actionStartDate.before(futureOffsetStartDate) || actionStartDate.equals(futureOffsetStartDate));
                        boolean isActionSDGTEquals = (actionStartDate.after(_serverDate) || actionStartDate.equals(_serverDate));

                        if(isActionSDLTEquals && isActionSDGTEquals) {
                            isEmpFutureHired = true;
                        }
                        else if(log.isErrorEnabled()) {
                            log.error("Skipped the employee id : " + emp.getEmployeeId() + " as based on 'Offset' employee is future hired and not in range");
                        }
                    }
                    else {
                        isEmpFutureHired = true;
                    }
                }
                else if(log.isErrorEnabled()) {
                    log.error("Skipped the employee id : " + emp.getEmployeeId() + " as based on 'Offset' employee is future hired and not in range");
                }
                return isEmpFutureHired;
            }
            catch(Exception e) {
                if(log.isErrorEnabled()) {
                    log.error("Exception in check for offset " + e.getMessage() + " for id : " + emp.getEmployeeId());
                }
                throw new ConnectorException(e);
            }  
        }

    /**
     * Splits all employee ids into consecutive slices of at most ceil(n / suggested) ids and
     * stores each slice as compressed CSV under EmployeesPartition. Example: 10 ids and 3
     * suggested give slices of 4, namely ids 0-3, 4-7 and 8-9. Returns null rather than an empty
     * list when no ids are found.
     */
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
        if(log.isDebugEnabled()) {
            log.debug("Inside getIterator Partition method. SuggestedPartitionCount for application " + _applicationName + " is: " + suggestedPartitionCount);
        }
        upgrade();
        List<Partition> partitions = new ArrayList<Partition>();
        Schema schema = getSchema(objectType);

        SAPHRIterator iterator = new SAPHRIterator(schema);

        try {
            //Connecting again since we are generating employee list rather than relying on previously obtained employee list calculated in the iterator.
            iterator._destination = connect();
            // Tells getColumnValues to record ids only, so no Employee object is built for any row
            // while partitions are planned.
            _isGetPartitionIds = true;
            // The returned iterator is not used; the ids are read from iterator._employeeIds,
            // which getColumnValues or readDataFromTable fill in first-seen order.
            iterator.getObjectIds();
        } catch(Exception e) {
            if(log.isErrorEnabled()) {
                log.error("Exception while creating partitions for application " + _applicationName + ". Exception: " + e);
            }
            throw new ConnectorException(e);
        }

        if(log.isDebugEnabled()) {
            log.debug("Total number of employee ids are: " + iterator._employeeIds.size());
        }

        if(!Util.isEmpty(iterator._employeeIds)) {
            // Held as a double so the division below is not truncated before ceil is applied.
            double employeeidListSize = iterator._employeeIds.size();

            // With a suggested count of 0 the division is infinite and the cast yields
            // Integer.MAX_VALUE, so all ids land in one slice.
            int maxCountPerPartition = (int)Math.ceil(employeeidListSize / suggestedPartitionCount);
            if(log.isDebugEnabled()) {
                log.debug("Number of employee ids per partitioning is: " + maxCountPerPartition);
            }

            int i=0;
            
            int startIndex = 0;

            List<List<String>> partitionList = new ArrayList<List<String>>();

            for (int partIndex = 0 ; partIndex < employeeidListSize ; partIndex += maxCountPerPartition) {

                // Each slice is a view on _employeeIds; the last one is shorter when n is not a
                // multiple of the slice size.
                partitionList.add(iterator._employeeIds.subList(partIndex, (int)Math.min(partIndex+maxCountPerPartition, employeeidListSize)));

            }

            for(List<String> employeePartition:partitionList) {

                Partition partition = new Partition();

                partition.setObjectType(objectType);

                partition.setSize(employeePartition.size()); 

                // Labels count from 1, as in "Account partition 1 of 3", using the suggested count
                // as the total rather than the number of slices made.
                partition.setName(getPartitionName(objectType, i, suggestedPartitionCount));

                Attributes<String, Object> attrs = new Attributes<String, Object>();

                attrs.put("startObject", startIndex);

                attrs.put("endObject", startIndex + employeePartition.size());

                try {
                    String commaSeparatedIds = Util.listToCsv(employeePartition);
                    // The compressed CSV is exactly what getPartitionAggregationIds decompresses
                    // and splits back into ids.
                    String compressed = Compressor.compress(commaSeparatedIds);
                    attrs.put("EmployeesPartition", compressed);
                } catch (GeneralException e) {                          
                    if(log.isErrorEnabled()) {
                        log.error("Exception while compressing employee ids for application " + _applicationName + ". Exception: " + e);
                    }
                    throw new ConnectorException(e);
                }

                partition.setAttributes(attrs);

                partitions.add(partition);

                if(log.isDebugEnabled()) {
                    log.debug("Partition " + i + " has size: " + employeePartition.size() + ". Employee object List : "+ employeePartition.toString());
                }
                i++;
            }   
        }

        // close() also stores the last aggregation date and clears the function handles.
        iterator.close();
        return partitions.size() > 0 ? partitions : null;    
    }
    
    /**
     * This method is invoke when test connection button is clicked
     * It connects, pings the destination and validates the attributes
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        // Sets the logging context, resets the auth fields, connects, pings and validates the
        // offsets; only JCo failures become ConnectionFailedException, while a null destination or
        // an invalid offset surfaces as ConnectorException.
        try {
            LoggerUtil.setApplication(getApplication().getName());
            LoggerUtil.setAppType(getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

            _isAuthReq = false;
            
            _authUser = null;
            _authPasswd = null;
            
            JCoDestination destination = connect();
            if(destination == null) {
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed", new Object[0]));
            }
            destination.ping();
            validateAttribute();
        }
        catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP." + e.toString());
        }
    }
    
        @Override
        public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
            // Upgrade runs here and again in the three-argument iterateObjects this delegates to.
            upgrade();

            String objectType = partition.getObjectType();
            // Partitions without an object type are treated as account partitions.
            if (objectType == null) {
                objectType = "account";
            }

            if(log.isDebugEnabled()) {
                log.debug("iterateObjects with partition processing partition: " + partition.getName());
            }

            HashMap<String,Object> ops = new HashMap<String,Object>();
            // The partition travels in the options map; the three-argument overload reads it back
            // and switches partition mode on.
            ops.put("partition", partition);

            return iterateObjects(objectType, null, ops);

        }
        
        /**
         * Builds a 1-based label: type "account", index 0 and total 4 give "Account partition 1 of
         * 4".
         */
        private String getPartitionName(String type, int currentPartition, int total) {

            return Util.capitalize(type) + " partition " + (currentPartition + 1) + " of " + total;

          }
        
        @Override
        public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException{
            upgrade();
            
            Schema schema = getSchema(objectType);
            // The model is set before the iterator exists, because building accounts and
            // collecting delta ids both switch on it.
            initializeManagerRelationshipModel(schema);
            if(options!=null){
                // Once a partition has been seen, _isPartitionAggregation stays true for this
                // connector instance.
                _partition = (Partition) options.get("partition");
                if(null!=_partition){
                    _isPartitionAggregation = true;
                    if(log.isDebugEnabled()) {
                        log.debug("Iterating partition: " + _partition.getName() + " with size "+_partition.getSize()+" for application " + _applicationName);
                    }
                }
                _isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
                
                // The two modes choose different id sources in getObjectIds and getNextObject, so
                // enabling both is rejected.
                if(_isPartitionAggregation && _isDeltaAggregation) {
                    throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time.");
                }
            }
            SAPHRIterator iterator = new SAPHRIterator(schema);
            iterator.init();
            return iterator;
        }
        
        /**
         * Initializes the manager relationship model based on the declared value
         * @throws ConnectorException
         */
        public void initializeManagerRelationshipModel(Schema schema) throws ConnectorException{
            // An empty setting selects SS; an unknown non-empty value is logged and leaves
            // managerRelationshipModel as it was before this call.
            this._managerRelationshipModel = Util.otos(getSchemaConfig(schema,"managerRelationshipModel", isAccount(schema)));
            if(Util.isNotNullOrEmpty(_managerRelationshipModel)){
                if(_managerRelationshipModel.equals("SS")){
                    managerRelationshipModel = ManagerRelationshipModel.SS;
                }else if(_managerRelationshipModel.equals("OOSP")){
                    managerRelationshipModel = ManagerRelationshipModel.OOSP;
                }else if(_managerRelationshipModel.equals("CUSTOMRULE")){
                    managerRelationshipModel = ManagerRelationshipModel.CUSTOMRULE;
                }else{
                    if(log.isInfoEnabled()){
                        log.info("Invalid mode manager model ");
                    }
                }
                if(log.isInfoEnabled()){
                    log.info("Manager relationship model is :- "+ managerRelationshipModel);
                }
            }else{
                managerRelationshipModel = ManagerRelationshipModel.SS;
                if(log.isInfoEnabled()){
                    log.info("Manager relationship model is :- "+ managerRelationshipModel);
                }
            }
        }
  
        /**
         * Chooses between one global rule for the whole plan and one rule per request operation,
         * based on provisionRule. An empty provisionRule means global; "globalRule" and
         * "operationRule" select a mode and any other value does nothing. Exceptions become errors
         * on the result; in operation mode each request gets its own result and the last one is
         * returned.
         */
        @Override
        public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
            ProvisioningResult result = new ProvisioningResult();
            Schema schema = null;
            String operationOption = getStringAttribute("provisionRule");
            String provisioningRule = getStringAttribute("saphrProvisionRule");
            boolean isGlobal = false;
            boolean isOperationRule = false; 
            if(log.isDebugEnabled()) {
                log.debug("RULE TYPE IS " + operationOption);
            }

            if (!Util.isNullOrEmpty(operationOption)) {          
                // compareTo(...) == 0 is an exact, case-sensitive match, so "GlobalRule" selects
                // neither mode.
                isGlobal = "globalRule".compareTo(operationOption) == 0;
                isOperationRule = "operationRule".compareTo(operationOption) == 0;
        
            }
            else {
                    isGlobal = true;
            }
            if(plan!=null) {
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan1: " + plan.toXml());
                }
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if(Util.size(requests)>0) {
                    if (log.isDebugEnabled()) {
                        log.debug(" Account size is  " + Util.size(requests));
                    }
                    
                    try {
                        upgrade();
                        
                        // The global rule receives a null schema and no request, only the whole
                        // plan.
                        if(isGlobal){
                            if (log.isDebugEnabled()) {
                                log.debug(" Executing Global Rule :-  " + provisioningRule);
                            }
                            result= handleSapHrOperations(provisioningRule, schema, plan, null);
                        } else if(isOperationRule){
                                for(ProvisioningPlan.AbstractRequest req:requests){
                                    // Group requests use their own type's schema and fall back to
                                    // "group"; every other request uses "account".
                                    schema = schemaForRequest(req);
                                    result = handleSapHrObjectRequest(schema,plan,req);
                                    req.setResult(result);
                                }                
                        }else{
                            if (log.isDebugEnabled()) {
                                log.debug(" Provisioning rule is not specified");
                            }
                        }
                    } catch (GeneralException e) {
                        result.addError(e.getMessage());
                    } catch (Exception e) {
                       result.addError(e.getMessage());
                    }
                }  
                
                
                if (log.isDebugEnabled()) {
                    log.debug("Final Provisioning plan: " + plan.toXml());
                }
            }
            return result;
        }
        
        /**
         * Return the schema associated with the given request
         * @param request ProvisioningRequest
         * @throws SchemaNotDefinedException
         */
        private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request) throws SchemaNotDefinedException{
            Schema schema;
            if ( request.isGroupRequest() ) {
                // if there is no group schema don't get upset
                schema = getSchema(request.getType(), false);
                if ( schema == null )
                    schema = getSchema("group");
            }
            else  {
                schema = getSchema("account");
            }
            return schema;
        }
        
        /**
         * Maps the request operation to its saphr<Operation>ProvisioningRule attribute and runs
         * that rule; any other operation is logged and null is returned, which provision then
         * stores on the request.
         */
        private ProvisioningResult handleSapHrObjectRequest( Schema schema, ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)throws Exception{
            ProvisioningResult result = null;
            ProvisioningPlan.ObjectOperation op = abstrReq.getOp() ;
            // The logging context is set per request, before its rule runs.
            LoggerUtil.setOperation(op.toString());
            String objectType = schema.getObjectType();
            if(Util.isNotNullOrEmpty(objectType)){
                LoggerUtil.setObjectType(objectType);
            }
            
            String provisionigOperationRule = null;
            switch (op){                    
                case Create:
                    provisionigOperationRule = getStringAttribute("saphrCreateProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                
                case Delete:
                    provisionigOperationRule = getStringAttribute("saphrDeleteProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                
                case Modify:
                    provisionigOperationRule = getStringAttribute("saphrModifyProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                    
                case Enable:
                    provisionigOperationRule = getStringAttribute("saphrEnableProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                    
                case Disable:
                    provisionigOperationRule = getStringAttribute("saphrDisableProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                
                case Unlock:
                    provisionigOperationRule = getStringAttribute("saphrUnlockProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                    
                default:
                    if(log.isDebugEnabled()) {
                        log.debug("Case not handled for operation " + op);
                    }
                    break;                      
            }
           return result;
        }

        /**
         * Runs the named rule with the application, a new destination, schema, plan, connector
         * and, when given, the request. A missing rule name fails without connecting; a rule
         * returning anything other than a ProvisioningResult counts as committed; any exception
         * gives a failed result with its message.
         */
        private ProvisioningResult handleSapHrOperations( String provisionigOperationRule, Schema schema, ProvisioningPlan plan, ProvisioningPlan.AbstractRequest request) throws Exception{
            JCoDestination destination = null;
            ProvisioningResult result = new ProvisioningResult();
            if(Util.isNullOrEmpty(provisionigOperationRule)){
                log.info("ProvisioningRule must be specified.");
                result.setStatus("failed");
                result.addError(new Message("error_message_custom_provisioning_configuration", new Object[0]));
                return result;
            }
            try {
                // Opens a new connection for each rule run instead of reusing _destination.
                destination = connect();
                Map<String, Object> ruleContext = new HashMap<String, Object>();
                ruleContext.put("application", getApplication());
                ruleContext.put("destination", destination);
                ruleContext.put("schema", schema);
                ruleContext.put("plan", plan);
                ruleContext.put("connector", this);
                if(request!=null) {
                    ruleContext.put("request", request);
                }
                Object ruleResult = runRule(provisionigOperationRule, ruleContext);
                
                if(ruleResult instanceof ProvisioningResult){
                    result = (ProvisioningResult)ruleResult;
                }else{
                    result.setStatus("committed");
                    log.info("ProvisioningRule must return a ProvisioningResult.");
                }
            } catch (Exception e) {
                result.setStatus("failed");
                result.addError(e.getMessage());
            }
            return result;
        }


    
    /**
     * Falls back to the SAP name itself when the mapper has no usable display name, so getCommData
     * and readAdditionalAttributesFromTable always get a key.
     */
    @Override
    public String resolveDisplayName(String name) {
        
        String displayName = ATTRIBUTE_MAPPER.getDisplayName(name);
        
        if(Util.getString(displayName) == null) {
            displayName = name;
            if(log.isDebugEnabled()) {
                log.debug("Could not find mapping for [" + name + "]");
            }
        }
        
        return displayName;
    }
    /**
     * Builds the SPRSL condition from getLanguage() and the MANDT condition from _clientNumber;
     * the action text, reason text and action detail queries include them.
     */
    public void initializeOptionValues()
    {
        _sprsl.append("SPRSL = '");
        _sprsl.append(getLanguage());
        _sprsl.append("'");
        _mandt.append("MANDT = '");
        _mandt.append(_clientNumber);
        _mandt.append("'");
    }


    /**
     * Method to create a Map of all ActionCodes and its ActionName to be used for processing
     * the Text details of the action codes.
     *
     * @param destination Contains destination parameter.
     * @param actionCodeList Contains List of all the action codes.
     * @throws ConnectorException
     */
    private void populateActionCodeAndActionTextData(JCoDestination destination, List<String> actionCodeList) throws ConnectorException {
        // The map is replaced on each call, so texts for codes not in actionCodeList are dropped.
        _actionCodeActionTextMap = new HashMap<String, String>();
        List<String> fields = new ArrayList<String>();
        fields.add("MASSN");
        fields.add("MNTXT");

        // Checking if actionCodeList is not null and proceeding with its possible values
        if (!Util.isEmpty(actionCodeList)) {
            for (String actionCode: actionCodeList) {
                List<String> options = new ArrayList<String>();
                options.add(_sprsl.toString());
                options.add(_mandt.toString());

                // An empty code adds no MASSN condition, so that query returns the texts of every
                // action code for the language and client.
                if (Util.isNotNullOrEmpty(actionCode)) {
                    options.add(createQueryString("MASSN = '", actionCode));
                }

                if (log.isDebugEnabled()) {
                    log.debug("options list for Action Code " + actionCode +" is - " + options);
                }

                List<String> actionCodeandActionTextResultData = new ArrayList<String>();
                // Rows come back as MASSN#MNTXT because the fields are requested in that order
                // with "#" as delimiter.
                actionCodeandActionTextResultData = querySAPTable(destination, "T529T", options, fields, "DATA", "#");
                if (!Util.isEmpty(actionCodeandActionTextResultData)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Data received for Action Code " + actionCode +" is - " +actionCodeandActionTextResultData );
                    }

                    for (String action : actionCodeandActionTextResultData) {
                        if (Util.isNotNullOrEmpty(action)) {
                            try {
                                // Splits at the first "#": a row "X1#Some text" stores X1 mapped
                                // to Some text; a row without "#" or with an empty side is
                                // dropped.
                                if (action.contains("#")) {
                                    int delimiterIndex = action.indexOf("#");
                                    String actionTextName = action.substring(delimiterIndex + 1, action.length());
                                    String actionCodeValue = action.substring(0, delimiterIndex);
                                    if (Util.isNotNullOrEmpty(actionCodeValue) && Util.isNotNullOrEmpty(actionTextName)) {
                                        _actionCodeActionTextMap.put(actionCodeValue, actionTextName);
                                    }
                                }
                            } catch (Exception exception) {
                                if (log.isErrorEnabled()) {
                                    log.error("Exception occured while populating ActionCodeAndActionTextMap " + exception);
                                }
                            }
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Map populated for Action Code and Action Name is " + _actionCodeActionTextMap);
            }

        } else {
            if (log.isInfoEnabled()) {
                log.info("Action Code List is null");
            }
        }
    }

    /**
     * Method to create a Map of all ActionCode with their associated ReasonCode and ReasonCodeText.
     * The map is also used for processing Reason of the action code.
     *
     * @param destination Contains destination parameter.
     * @param actionCodeList Contains List of all the action codes.
     * @throws ConnectorException
     */
    private void populateActionCodesWithActionReasonData(JCoDestination destination, List<String> actionCodeList) throws ConnectorException {
        // Builds action code to reason code to reason text from T530T, one query per non-empty
        // action code.
        _actionCodesActionReasonMap = new HashMap<String, Object>();
        List<String> fields = new ArrayList<String>();
        fields.add("MASSG");
        fields.add("MGTXT");

        // Checking if actionCodeList is not null and proceeding with its possible values
        if (!Util.isEmpty(actionCodeList)) {
            for (String actionCode: actionCodeList) {
                // A fresh inner map per action code; it is stored under that code once it holds an
                // entry.
                HashMap<String, String> populateReasonTextandReasonCodeMap = new HashMap<String, String>();

                if (Util.isNotNullOrEmpty(actionCode)) {
                    List<String> options = new ArrayList<String>();
                    options.add(_sprsl.toString());
                    options.add(_mandt.toString());
                    options.add(createQueryString("MASSN = '", actionCode));

                    if (log.isDebugEnabled()) {
                        log.debug("options list for Action Code " + actionCode +" is - " + options);
                    }

                    List<String> reasonCodeReasonTextList = querySAPTable(destination, "T530T", options, fields, "DATA", "#");
                    if (!Util.isEmpty(reasonCodeReasonTextList)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Data received for Action Code " + actionCode +" is - " +reasonCodeReasonTextList );
                        }

                        for (String reasonCodeandReasonText: reasonCodeReasonTextList) {
                            String reasonOfActionName = null;
                            String reasonOfActionCode = null;

                            if (Util.isNotNullOrEmpty(reasonCodeandReasonText)) {
                                try {
                                    if (reasonCodeandReasonText.contains("#")) {
                                        int delimiterIndex = reasonCodeandReasonText.indexOf("#");
                                        // Everything after the first "#" is the reason text,
                                        // everything before it the reason code.
                                        reasonOfActionName = reasonCodeandReasonText.substring(delimiterIndex + 1, reasonCodeandReasonText.length());
                                        reasonOfActionCode = reasonCodeandReasonText.substring(0, delimiterIndex);

                                        if (reasonOfActionCode.length() > 0 && reasonOfActionName.length() > 0) {
                                            populateReasonTextandReasonCodeMap.put(reasonOfActionCode, reasonOfActionName);
                                        }
                                    }
                                } catch (Exception exception) {
                                    if (log.isErrorEnabled()) {
                                        log.error("Exception occured while populating ActionCodesWithActionReasonDetailsMap " + exception);
                                    }
                                }
                            }
                            // The same inner map is stored again after each row, so reasons added
                            // by later rows are visible through the stored reference.
                            if (!Util.isEmpty(populateReasonTextandReasonCodeMap)) {
                                _actionCodesActionReasonMap.put(actionCode, populateReasonTextandReasonCodeMap);
                            }
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Map populated for Action Codes and its associated Reasons is " + _actionCodesActionReasonMap);
            }

        } else {
            if (log.isInfoEnabled()) {
                log.info("Action Code List is null");
            }
        }
    }

    /**
     * Method to change the date format from SAP server format.
     * 
     * @param inputDate Contains input date which requires formatting.
     * @return String - Returns the formatted date.
     * @throws ConnectorException
     */
    private String getFormattedDate(String inputDate) throws ConnectorException {
        // Converts an eight-digit yyyyMMdd value to yyyy-MM-dd; empty or unparsable input returns
        // null and the error is only logged.
        String tempDate = null;
        Date date = null;

        try {
            if (Util.isNotNullOrEmpty(inputDate)) {
                date = _dateFormatter.parse(inputDate);
                tempDate = _serverDateFormatter.format(date);
            }
        } catch (ParseException exception) {
            if (log.isErrorEnabled()) {
                log.error("ParseException occured while formatting date " + exception);
            }
        } catch (Exception exception) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while formatting date" + exception);
            }
        }
        return tempDate;
    }

    /**
     * Method to create Action Details information for given input employee.
     *
     * @param destination Contains destination parameter.
     * @param identity employee id for which action information needs to be generated.
     * @param actionCodeList List of supported action type codes for which action details need to be fetched.
     * @param isJSON Boolean field to decide whether to compute for JSON data or CSV data
     * @return List<String> - It contains all the action details information details for employee.
     * @throws ConnectorException
     */
    private List<String> getActionDetailsOfUser(JCoDestination destination, String identity, List<String> actionCodeList, Boolean isJSON) throws ConnectorException {
        // Queries PA0000 once per supported action code for this PERNR and turns each row into
        // either one CSV-style string or one JSON entry. In JSON mode the list holds a single
        // document, with an empty Actions array when nothing matched; in CSV mode it holds one
        // string per row. A failure ends the loop and keeps what was built so far.
        List<String> fields = new ArrayList<String>();
        fields.add("MASSN");
        fields.add("MASSG");
        fields.add("BEGDA");
        fields.add("ENDDA");

        List<String> actionInfo0000DetailsList = new ArrayList<String>();
        List<String> userActionInfoDetailsResult = null;
        StringBuilder jsonString = new StringBuilder();
        List<String> options = new ArrayList<String>();
        options.add(createQueryString("PERNR = '", identity));
        // _mandt must already hold its condition, so initializeOptionValues has to have run.
        options.add(_mandt.toString());

        // Prepare upper part of JSON object in case application template is JSON
        if (isJSON) {
            prepareHeader("Actions", jsonString);
        }

        if (!Util.isEmpty(actionCodeList)) {
            try {
                for (String actionCode: actionCodeList) {
                    if (Util.isNotNullOrEmpty(actionCode)) {
                        // The MASSN condition is added for this code and removed after the query,
                        // so PERNR and MANDT stay the fixed part of every query.
                        options.add(createQueryString("MASSN = '", actionCode));
                        StopWatch sw = null;

                        if (log.isDebugEnabled()) {
                            log.debug("options list for Action Code "+ actionCode + " is - " + options);
                            sw = new StopWatch();
                            sw.start();
                        }
                        userActionInfoDetailsResult = querySAPTable(destination, "PA0000", options, fields, "DATA", "#");
                        if (!Util.isEmpty(userActionInfoDetailsResult)) {
                            if (log.isDebugEnabled()) {
                                // The stopwatch exists only when debug logging is on, and it is
                                // stopped only under the same check.
                                sw.stop();
                                log.debug("Data received for Action Code " + actionCode +" is - " + userActionInfoDetailsResult + " time taken is " + sw.getTime() + " MilliSeconds");
                            }

                            // For each row received the following logic executes
                            for (String userActionInfoRow: userActionInfoDetailsResult) {
                                if (isJSON) {
                                    prepareActionJSONData(userActionInfoRow, jsonString);
                                } else {
                                    String actionCSVRow = prepareActionCSVData(userActionInfoRow);
                                    actionInfo0000DetailsList.add(actionCSVRow);
                                }
                            }
                        }

                        // Removing the last set of action value for further processing of next action code value in the loop
                        options.remove(createQueryString("MASSN = '", actionCode));
                    }
                }

            } catch (Exception exception) {
                if (log.isErrorEnabled()) {
                    log.error("Exception occured while getting Action information for user "+ identity + " Exception " +exception);
                }
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Action Code List is null");
            }
        }

        // Preparing lower part of the JSON object in case application template is JSON
        if(isJSON) {
            prepareFooter(jsonString);
            actionInfo0000DetailsList.add(jsonString.toString());
        }

        if (log.isDebugEnabled()) {
            log.debug("Action Details for user " + identity +" are - " +actionInfo0000DetailsList);
        }
        return actionInfo0000DetailsList;
    }

    /**
     * Method to populate Maps for creating Action Details information for given employees.
     * 
     * @param destination Contains destination parameter.
     * @param id Contains ID of employee for whom the Action details needs to be created.
     * @throws ConnectorException
     */
    public void populateActionMaps(JCoDestination destination, String id) throws ConnectorException {
        // The emptiness check uses the live attribute, but the codes are split from _infotype0000,
        // read at construction. The maps are built only while the text map is empty or not yet
        // built; if no texts were found it stays empty and the queries repeat for the next
        // employee.
        String infotype0000 = getStringAttribute("actionToSupport");
        try {
            StringBuilder logmsg = new StringBuilder("Building Action Details List");
            logApplicationNameAndEmployeeId(id, logmsg);

            // Checking if infotype0000 has action code. If yes then execution starts else nothing happens
            if (Util.isNotNullOrEmpty(infotype0000)) {
                if (log.isDebugEnabled()) {
                    log.debug("Supported Action codes received from Application are - " +infotype0000);
                }
                if (Util.isEmpty(_actionCodeActionTextMap)) {
                    _supportedActionList = Util.csvToList(_infotype0000);
                    _clientNumber = getStringAttribute("clientNumber");
                    populateActionCodeAndActionTextData(destination, _supportedActionList);
                    populateActionCodesWithActionReasonData(destination, _supportedActionList);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception found while populating the action maps for employee "+ id
                          + " in the application " + _applicationName + ". Exception: " + e);
            }
        }
    }

    /**
     * Method to prepare the top part of the JSON object.
     *
     * @param header Contains the text value to write in the JSON that names the kind of action details
     *                  information that is inside the JSON
     * @param jsonString JSON string that needs to built or populated
     */
    private void prepareHeader(String header, StringBuilder jsonString) {
        // Opens { "<header>": [ ; entries are appended after it and prepareFooter closes the array
        // and object.
        jsonString.append(" { \"");
        jsonString.append(header);
        jsonString.append("\": [");
    }

    /**
     * Method to prepare the footer part of the JSON object.
     *
     * @param jsonString JSON string that needs to built or populated
     * @throws ConnectorException
     */
    private void prepareFooter(StringBuilder jsonString) throws ConnectorException {
        // Every entry ends with a comma, so the trailing one is removed before " ] } " closes the
        // document.
        try {
            // Remove the last comma if present from the JSON string
            if (jsonString.toString().endsWith(",")) {
                jsonString.deleteCharAt(jsonString.length() - 1);
            }
            jsonString.append(" ] } ");
        } catch(Exception exception) {
            if (log.isErrorEnabled()) {
                log.error("Exception found while preparing JSON footer. Exception " + exception);
            }
        }
    }

    /**
     * Method to prepare the Action Details JSON object for a given employee.
     *
     * @param userActionInfoRow Contains a single row of Action Details of the employee from the application.
     * @param jsonString JSON string that needs to built or populated
     * @throws ConnectorException
     */
    private void prepareActionJSONData(String userActionInfoRow, StringBuilder jsonString) throws ConnectorException {
        String actionCodevalue = null;
        String actionReasonvalue = null;
        String actionName = null;
        String reasonName = null;
        String startDate = null;
        String endDate = null;

        try {
            // Split the data using the special character
             String[] tokenList = userActionInfoRow.split("#");
             // Rows are MASSN#MASSG#BEGDA#ENDDA; a missing column raises an index error that the
             // catch logs, leaving whatever was already appended.
             actionCodevalue = tokenList[0].trim();
             actionReasonvalue = tokenList[1].trim();

             // Getting the Action Name from the Action Code data received from the
             // map.
             if (Util.isNotNullOrEmpty(actionCodevalue)) {
                 // With an empty action code the opening ActionTypeCode part is not written; only
                 // the reason and date fields follow.
                 actionName = _actionCodeActionTextMap.get(actionCodevalue);

                 // Getting the Action Reason from the Action Reason Text data
                 // received from the map.
                 Map<String, String> getActionReasonFromMap = new HashMap<String, String>();
                 getActionReasonFromMap = (HashMap<String, String>) _actionCodesActionReasonMap.get(actionCodevalue);
                 if (Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)) {
                     reasonName = getActionReasonFromMap.get(actionReasonvalue);
                 }
                 // Writing data in JSON
                 jsonString.append("{ \"ActionTypeCode\" : \"");
                 jsonString.append(Util.isNotNullOrEmpty(actionCodevalue) ? actionCodevalue :"");
                 jsonString.append("\", \"ActionTypeName\": \"");
                 jsonString.append(Util.isNotNullOrEmpty(actionName) ? actionName : "");
             }
             jsonString.append("\", \"ReasonCode\" : \"");
             jsonString.append(Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "") ;
             jsonString.append("\", \"ReasonTypeText\": \"");
             jsonString.append(Util.isNotNullOrEmpty(reasonName) ? reasonName : "" );
             jsonString.append("\", \"ActionStartDate\" : \"");

             startDate = tokenList[2].trim();
             // Dates are rewritten as yyyy-MM-dd; an unparsable date makes getFormattedDate return
             // null, which StringBuilder appends as the text "null".
             jsonString.append(Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : "");

             jsonString.append("\", \"ActionEndDate\" : \"");
             endDate = tokenList[3].trim();
             jsonString.append(Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : "");
             // Each entry ends with " ," so prepareFooter can trim the last one.
             jsonString.append("\" } ,");

         } catch (Exception exception) {
             if (log.isErrorEnabled()) {
                 log.error("Exception found while preparing JSON data. Exception " + exception);
             }
         }
    }

    /**
     * Method to prepare the Action Details CSV row for a given employee.
     *
     * @param userActionInfoRow Contains a single row of Action Details of the employee from the application.
     * @return String - the action details as a comma separated row.
     * @throws ConnectorException
     */
    private String prepareActionCSVData(String userActionInfoRow) throws ConnectorException {
        String actionCodevalue = null;
        String actionReasonvalue = null;
        String actionName = null;
        String reasonName = null;
        String startDate = null;
        String endDate = null;
        StringTokenizer tokenList = null;
        StringBuilder actionInfo0000 = null;

        try {
            actionInfo0000 = new StringBuilder();
            // Split the data using the special character
            tokenList = new StringTokenizer(userActionInfoRow, "#");
            // StringTokenizer treats consecutive delimiters as one, so an empty field between two
            // "#" shifts the following values one position left.
            actionCodevalue = tokenList.nextToken();
            actionReasonvalue = tokenList.nextToken();

            // Getting the Action Name from the Action Code data received from the
            // map.
            if (Util.isNotNullOrEmpty(actionCodevalue)) {
                actionName = _actionCodeActionTextMap.get(actionCodevalue);

                // Getting the Action Reason from the Action Reason Text data
                // received from the map.
                HashMap<String, String> getActionReasonFromMap = new HashMap<String, String>();
                getActionReasonFromMap = (HashMap<String, String>) _actionCodesActionReasonMap.get(actionCodevalue);
                if (Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)) {
                    reasonName = getActionReasonFromMap.get(actionReasonvalue);
                }

                 // Writing data in CSV
                 actionInfo0000.append("ActionTypeCode=");
                 // Missing values are written as the word Null.
                 actionInfo0000.append(Util.isNotNullOrEmpty(actionCodevalue) ? actionCodevalue : "Null");
                 actionInfo0000.append(", ActionTypeName=");
                 actionInfo0000.append(Util.isNotNullOrEmpty(actionName) ? actionName : "Null");
             }
             actionInfo0000.append(", ReasonCode=");
             actionInfo0000.append(Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "Null");
             actionInfo0000.append(", ReasonTypeText=");
             actionInfo0000.append(Util.isNotNullOrEmpty(reasonName) ? reasonName : "Null");
             actionInfo0000.append(", ActionStartDate=");

             startDate = tokenList.nextToken();
             actionInfo0000.append(Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : "Null");

             actionInfo0000.append(", ActionEndDate=");
             endDate = tokenList.nextToken();
             actionInfo0000.append(Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : "Null");

         } catch (Exception exception) {
             if (log.isErrorEnabled()) {
                 log.error("Exception found while preparing CSV action data. Exception " + exception);
             }
         }
        // The builder exists before any parsing, so the text built so far is returned even when a
        // token was missing.
        return actionInfo0000.toString();
    }

    /**
     * Fills attributes through employeeDetails, builds the object, then merges fields from the
     * additional attribute BAPI when one is configured. Returns null when employeeDetails reports
     * a skip. An exception whose message contains an ignore entry is swallowed, returning null or
     * the object built before the failure; any other exception becomes ConnectorException.
     */
    protected ResourceObject buildAccountObject(JCoDestination destination, Schema schema, Employee emp, Map<String, Object> state)  throws ConnectorException, JCoException{
        Attributes<String, Object> attrs = new Attributes();
        Attributes<String, Object> additionalAttrs = null;
        ResourceObject object = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Building Account: " + emp.toString());
            }

            List<String> allow = new ArrayList<String>();
            // The allow list holds one error number that executeFunction accepts for the address,
            // personal and communication BAPIs.
            allow.add(new String("009"));
            if (employeeDetails(emp, attrs, destination, schema, allow)) {
                StringBuilder logmsg = new StringBuilder("Populating Resource Object");
                logApplicationNameAndEmployeeId(emp.getEmployeeId(), logmsg);
                object = buildResourceObject(destination, schema, attrs, state);
            }

            // Fetching additional information from BAPI during account iterator
            if (null != object) {
                // attrs now points at the object's own map, so the extra fields merge onto what
                // buildResourceObject produced.
                attrs = object.getAttributes();

                if (_additionalAttrBAPI != null) {

                    if (log.isDebugEnabled()) {
                        log.debug("Custom BAPI "+ _additionalAttrBAPI + " to fetch additional attributes " +
                                        "is detected during connection.Fetching additional attributes for account "+emp.toString());
                    }

                    // Called per employee; each call runs the custom BAPI once for this PERNR.
                    additionalAttrs = fetchAdditionalAttributes(schema, emp, object);

                    if (null != additionalAttrs) {
                        attrs.putAll(additionalAttrs);
                        object.setAttributes(attrs);
                    }
                }
            }
        } catch (Exception e) {

            // A matching ignore entry lets aggregation continue past this employee.
            if (!checkExceptionToIgnore(e)) {

                if (log.isErrorEnabled()) {
                    log.error("Exception while building resource object "+ e);
                }
                throw new ConnectorException(e);
            }
        }
        return object;
    }

    /**
     * Checks whether the message of the given exception contains one of the exceptions to ignore.
     *
     * @param e exception that occurred
     * @return true if the aggregation should continue
     */
    private boolean checkExceptionToIgnore(Exception e) {

        // Variable initialization
        boolean continueAgg = false;
        // Matching is a substring test: an entry "timeout" ignores any message containing it.
        // Exceptions without a message are never ignored.
        String errorMsg = e.getMessage();

        // Checking if exception has message and has list of exceptions to be ignored
        if (Util.isNotNullOrEmpty(errorMsg) && (!Util.isEmpty(_listOfExceptionsToIgnore))) {

            // Loop over the list of exceptions and check if the exception that has occured exists in the list
            for (String exceptionToIgnore : _listOfExceptionsToIgnore) {

                if (errorMsg.contains(exceptionToIgnore)) {

                    if (log.isErrorEnabled()) {
                        log.error("Skipping error message " + errorMsg
                                    + " and continuing with the aggregation");
                    }
                    // Flag of continuing the aggregation is set to true if the exception occurred is present in list
                    continueAgg = true;
                    break;
                }
            }
        }
        return continueAgg;
    }

    /**
     * This method fetches the additional attributes for the employee during account aggregation.
     * The fetched data in stored in for of Attributes<String, Object> for future processing and use
     *
     * @param schema - Schema object
     * @param emp - Employee Object containing information about the employee
     * @param object - ResourceObject that contains information about the employee object along with its attributes
     * @return attrs - returns the Attributes value containing the list of new additional attributes fetched from the Custom BAPI
     * @throws ConnectorException
     * @throws JCoException
     * @See Attributes
     */
    private Attributes<String, Object> fetchAdditionalAttributes(Schema schema, Employee emp,
            ResourceObject object) throws ConnectorException, JCoException {

        // Variable declaration
        Attributes<String, Object> attrs = new Attributes();
        // Keys are grouped by prefix: metadata_ for call settings, mandatoryInputParams_ and
        // additionalInputParams_ for inputs, plus the object and schema.
        Map<String, Object> paramMap = new HashMap<String, Object>();

        //Populating the Hash Map with parameters required to process the BAPI
        paramMap.put("metadata_bapiName", _additionalAttrBAPI);
        paramMap.put("mandatoryInputParams_PERNR", emp.getEmployeeId());

        // Checking if there is additional parameter required in the custom BAPI and populating the same
        if ((getAttribute("customParameterForAdditionalAttrBAPI")) != null) {
            paramMap.put("additionalInputParams_BAPIAdditionalAttributes", getAttribute("customParameterForAdditionalAttrBAPI"));
        }

        // Uses the connector-level _destination, set by getObject or initializeAllAttributes.
        paramMap.put("metadata_destination", _destination);
        paramMap.put("metadata_structureName", "EMPLOYEE_DETAILS");
        paramMap.put("metadata_tableName", "ADDITIONAL_ATTRIBUTE_LIST");
        paramMap.put("ResourceObject", object);
        paramMap.put("schema", schema);

        // Creating the required inputs to execute the BAPI
        _bapiProcessorObject.createInputForBAPI(paramMap);

        // Execution of BAPI and storing its data to an JCoTable Object
        JCoTable outputTable = _bapiProcessorObject.executeBAPI(_mandatoryListForAddAttrBAPI);

        // Reading the BAPI Output table and adding its data to the attrs Attributes List
        readAdditionalAttributesFromTable(outputTable, schema, attrs);
        return attrs;
    }


	/**
	 * Read the fields of the first row of the table into the attributes,
	 * keeping only those whose display name is in the schema.
	 */
	private void readAdditionalAttributesFromTable(JCoTable outputTable, Schema schema,
			Attributes<String, Object> attrs) throws ConnectorException {
		// A null or empty table adds nothing; a non-empty one contributes one value per field at
		// most.
		if (outputTable != null && !outputTable.isEmpty()) {
			JCoRecordFieldIterator fields = outputTable.getRecordFieldIterator();
			outputTable.firstRow();
			if (fields != null) {
				while (fields.hasNextField()) {
					JCoRecordField field = fields.nextRecordField();
					String name = field.getName();
					String type = field.getTypeAsString();
					String val = Util.getString(field.getString());
					if (log.isDebugEnabled()) {
						log.debug("Attribute [" + name + "] Type[" + type + "] val[" + val + "].");
					}
					// Empty names and values are skipped, so a blank BAPI value never overwrites
					// an attribute.
					if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {
						String displayName = resolveDisplayName(name);
						if (Util.isNotNullOrEmpty(displayName)) {
							// empty SAP dates are skipped
							if (val.compareTo("0000-00-00") != 0) {
								// Only fields whose display name is a schema attribute are kept;
								// others are logged at debug level.
								if (schema.getAttributeNames().contains(displayName)) {
									attrs.put(displayName, val);
									continue;
								}
								if (log.isDebugEnabled()) {
									log.debug("schema does not contain " + displayName + " attribute");
								}
							}
							continue;
						}
						if (log.isDebugEnabled()) {
							log.debug("Could not find mapping for [" + name + "]");
						}
					}
				}
			}
		}
		if (outputTable != null) {
			// The table is cleared after reading, whether or not any field was kept.
			outputTable.clear();
		}
	}

	/**
	 * Writes at trace level only; callers build their message before this check.
	 */
	public void logApplicationNameAndEmployeeId(String id, StringBuilder logMsg) {
		if (log.isTraceEnabled()) {
			log.trace("Application : " + getApplication().getName() + ", Id : " + id + ", message : " + logMsg);
		}
	}

	/**
	 * Build a query condition: the condition, the value and a closing quote.
	 */
	private String createQueryString(String strCondition, String object) {
		// Joins condition, value and a closing quote: ("PERNR = '", "00001234") gives PERNR =
		// '00001234'. The value is inserted as given and the caller supplies the opening quote.
		StringBuilder strSB = new StringBuilder();
		strSB.append(strCondition);
		strSB.append(object);
		strSB.append("'");
		if (log.isDebugEnabled()) {
			log.debug("Data received for string to set condition for query is - " + strCondition + " " + object);
		}
		return strSB.toString();
	}

	public void initializeAttrMapperDisName() {
		// SUPERVISOR is resolved into both _displayNameForSupervisor and _attrSupervisor, and
		// POSITION into both _displayNameForPosition and _posId, so each pair holds equal values.
		_displayNameForSupervisor = ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
		_displayNameForPosition = ATTRIBUTE_MAPPER.getDisplayName("POSITION");
		_dispNameStat2Current = ATTRIBUTE_MAPPER.getDisplayName("STAT2_CURRENT");
		_dispNameStat2Next = ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT");
		_stat2NextStartDate = ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT_START_DATE");
		_attrEffectiveDates = ATTRIBUTE_MAPPER.getDisplayName("EFFECTIVE_DATES");
		_actionType400 = ATTRIBUTE_MAPPER.getDisplayName("Infotype0000");
		_actionType0000JSON = ATTRIBUTE_MAPPER.getDisplayName("Infotype0000JSON");
		_orgTxt = ATTRIBUTE_MAPPER.getDisplayName("ORGTXT");
		_attrSupervisor = ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
		_attrLastName = ATTRIBUTE_MAPPER.getDisplayName("LASTNAME");
		_orgUnit = ATTRIBUTE_MAPPER.getDisplayName("ORG_UNIT");
		_jobTxt = ATTRIBUTE_MAPPER.getDisplayName("JOBTXT");
		_jobId = ATTRIBUTE_MAPPER.getDisplayName("JOB");
		_posTxt = ATTRIBUTE_MAPPER.getDisplayName("POSTXT");
		_posId = ATTRIBUTE_MAPPER.getDisplayName("POSITION");
	}

	/**
	 * Get employee details: org, action, address, personal, communication and
	 * effective-dated data.
	 */
	public boolean employeeDetails(Employee employee, Attributes<String, Object> attrs, JCoDestination destination,
			Schema schema, List<String> allow) {

		// Collects the effective dates document: LastNameChanges first, then SupervisorChanges,
		// closed at the end of this method.
		StringBuilder jsonString = new StringBuilder();

		try {
			String id = employee.getEmployeeId();

			if (log.isDebugEnabled()) {
				log.debug("Getting other details for employee " + id);
			}

			// Org data comes first because a false result skips the employee, and because the
			// position and org unit it stores feed the supervisor and description steps below.
			if (!_isdisableOrgData) {
				if (!getOrgData_InternalData(destination, attrs, employee))
					return false;
			}
			// Action data is gathered even when org data is disabled; its failures are logged
			// inside getActionData.
			getActionData(id, attrs, destination, schema);
			if (!_isdisableAddrsData) {
				getAddressData(employee, attrs, destination, allow);
			}

			// If no table supplied an employee number, the id itself fills it.
			String employeeId = attrs.getString("Employee Number");
			if (Util.getString(employeeId) == null) {
				attrs.put("Employee Number", id);
			}

			if (!_isdisablePersData) {
				getPersonalInformation(destination, schema, attrs, employee, allow);

				// If attribute _attrEffectiveDates is present in schema of application then getting future changes data of employees
				if (schema.getAttributeDefinition(_attrEffectiveDates) != null) {
					// LastNameChanges is written only when personal data is enabled and the
					// effective dates attribute is in the schema.
					prepareHeader("LastNameChanges", jsonString);
					populateFutureLastNames(destination, id, jsonString);
					if (jsonString.toString().endsWith(",")) {
						jsonString.deleteCharAt(jsonString.length() - 1);
					}
					// Closes the last name array with " ] , "; the end of this method turns a
					// trailing " , " into a closing brace.
					jsonString.append(" ] , ");
				}
			}

			if (!_isdisableCommData) {
				getCommData(destination, attrs, employee, allow);
			}

			//// ## If Stat2_Current & STAT2_Next is present in the schema then set the values of these attribute
			if (schema.getAttributeDefinition(_dispNameStat2Current) != null) {
				// Current status is Active only for ACTIVE; FUTURE, INACTIVE, WITHDRAWN and
				// RETIREE all map to Inactive.
				if (Util.nullSafeCaseInsensitiveEq("Active", employee.getStatus())) {
					attrs.put(_dispNameStat2Current, "Active");
				} else {
					attrs.put(_dispNameStat2Current, "Inactive");
				}
			}
			if (schema.getAttributeDefinition(_dispNameStat2Next) != null) {
				// A future hire's next status is Active from its action start; every other
				// employee gets it from the next later PA0000 record through populateStat2Next.
				if (Util.nullSafeCaseInsensitiveEq("FUTURE", employee.getStatus())) {
					attrs.put(_dispNameStat2Next, "Active");
					attrs.put(_stat2NextStartDate,
							getFormattedDate(employee.getActionStartDate()));
				} else {
					populateStat2Next(destination, schema, attrs, employee, _dispNameStat2Next, _stat2NextStartDate);
				}
			}
			// ## ends here for Stat2_Next

			/// ## Start here to fetch Supervisors ##//
			if (schema.getAttributeDefinition(_displayNameForSupervisor) != null) {
				// The position comes from the org data stored above under the POSITION display
				// name; without it no supervisor is looked up.
				String position = attrs.getString(_displayNameForPosition);
				if (Util.isNotNullOrEmpty(position)) {
					// The lookup may fill _supervisorsInJSONFormat as a side effect, in the SS
					// model through populateFutureDataManagerForSSModel and in OOSP through
					// getEmployeePositionRelation; a cache hit leaves it null.
					String supervisor = getSupervisor(destination, id, position, schema);

					if (Util.isNotNullOrEmpty(Util.getString(supervisor))) {
						attrs.put(_displayNameForSupervisor, supervisor);
					}

					/// preparing supervisor JSON in the given format
					if (jsonString.length() == 0) {
						// When personal data did not open the document, the supervisor array
						// starts a new object.
						jsonString.append(" {");
					}
					jsonString.append(" \"SupervisorChanges\" : [");

					// JSON from this lookup is used and cached by position; otherwise a cached
					// copy from an earlier employee with the same position is reused.
					if (null != _supervisorsInJSONFormat) {
						jsonString.append(_supervisorsInJSONFormat);
						if (_supervisorJSONDataCache != null) {
							_supervisorJSONDataCache.put(position, _supervisorsInJSONFormat.toString());
						}
					} else if (!Util.isEmpty(_supervisorJSONDataCache)
							&& _supervisorJSONDataCache.containsKey(position)) {
						String jsonDataSupervisor = _supervisorJSONDataCache.get(position);
						if (log.isDebugEnabled()) {
							log.debug("Used cached copy of supervisor data in JSON format " + jsonDataSupervisor
									+ " for id " + id);
						}
						jsonString.append(jsonDataSupervisor);
					} else if (log.isDebugEnabled()) {
						log.debug("Supervisor data in JSON format not found in cache for id " + id);
					}
					// prepareFooter closes with " ] } ", finishing the document, so the " , " step
					// at the end does not apply after a supervisor array.
					prepareFooter(jsonString);
					// Reset so the next employee does not inherit these entries.
					_supervisorsInJSONFormat = null;
				}
			}
			//## Ends here to fetch Supervisors ##//

			// Setting OrgUnit description
			if (schema.getAttributeDefinition(_orgTxt) != null) {
				// Descriptions use the ids stored by the org step and are read from HRP1000
				// through the per-type caches.
				String orgId = attrs.getString(_orgUnit);
				if (orgId != null) {
					String description = getFullOrgDescription(destination, orgId);
					if (Util.getString(description) != null) {
						attrs.put(_orgTxt, description);
					}
				}
			}

			// Setting Job description
			if (schema.getAttributeDefinition(_jobTxt) != null) {
				String jobId = attrs.getString(_jobId);
				if (jobId != null) {
					String description = getFullJobDescription(destination, jobId);
					if (Util.getString(description) != null) {
						attrs.put(_jobTxt, description);
					}
				}
			}

			// Setting Position description
			if (schema.getAttributeDefinition(_posTxt) != null) {
				String positionId = attrs.getString(_posId);
				if (positionId != null) {
					String description = getFullPositionDescription(destination, positionId);
					if (Util.getString(description) != null) {
						attrs.put(_posTxt, description);
					}
				}
			}

			if (Util.isNotNullOrEmpty(jsonString.toString())) {
				// Trace: " ] , " loses its last two characters, leaving " ] ", and "} " is added,
				// giving " ] } ".
				if (jsonString.toString().endsWith(" , ")) {
					jsonString.setLength(jsonString.length() - 2);
					jsonString.append("} ");
				}
				if (log.isDebugEnabled()) {
					StringBuilder logMessage = new StringBuilder("Effective data for employee ");
					logMessage.append(id);
					logMessage.append(" is: ");
					logMessage.append(jsonString.toString());
					log.debug(logMessage);
				}
				// The builder itself is stored as the value, not a String copy.
				attrs.put(_attrEffectiveDates, jsonString);
			}
		}

		catch (Exception e) {
			// Any failure is logged and the employee still counts as found, with whatever
			// attributes were gathered.
			if (log.isErrorEnabled()) {
				log.error("Exception found while getting details for employee " + employee.getEmployeeId()
						+ "Exception: " + e);
			}
		}

		return true;
	}
	
	/**
	 * Returns the supervisors whose start date has been reached and records
	 * every supervisor in the effective date JSON.
	 */
	public List<String> populateFutureDataManagerForSSModel(List<String> supervisorList) throws ConnectorException {
		List<String> listOfSuperVisor = new ArrayList<>();
		try {
			if (!Util.isEmpty(supervisorList)) {
			    for (String supervisors : supervisorList) {

			        // Splitting supervisor details to get start date and id details
					String[] supervisorDetails = supervisors.split("#");
			        // Rows are SOBID#BEGDA; a row missing its date raises an index error that is
			        // rethrown as ConnectorException.
			        String supervisor = supervisorDetails[0].trim();
			        String startDate = supervisorDetails[1].trim();
			        
			        // supervisors whose start date has been reached are returned
					if (Util.isNotNullOrEmpty(startDate)) {
						// A start on or before the server timestamp counts as reached; later
						// starts are only recorded for the JSON.
						Date beginDate = _dateFormatter.parse(startDate);
						if (_serverDate.after(beginDate) ||  _serverDate.equals(beginDate)) {
							listOfSuperVisor.add(supervisor);
						}
					}
					// Every supervisor, current or future, goes into the JSON so scheduled changes
					// are visible.
					populateSupervisorForFutureData(supervisor, startDate);
			    }
			    
			}
			return listOfSuperVisor;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while populating future data manager : " + e);
			}
			throw new ConnectorException("Getting exception while populating future data manager : " + e);
		}
	}
	
	/**
	 * Prepare effective date JSON for supervisor
	 */
	public void populateSupervisorForFutureData(String supervisor, String startDate) {
		try {
			// Entries without id or date are skipped; the builder is created lazily, so it stays
			// null when nothing qualifies, which makes employeeDetails fall back to the cache.
			if (Util.isNotNullOrEmpty(supervisor) && Util.isNotNullOrEmpty(startDate)) {
				if (null == _supervisorsInJSONFormat) {
					_supervisorsInJSONFormat = new StringBuilder();
				}
				_supervisorsInJSONFormat.append("{ \"EffectiveDate\" : \"");
				_supervisorsInJSONFormat.append(getFormattedDate(startDate));
				_supervisorsInJSONFormat.append("\" , \"");
				// The key is the supervisor display name, giving entries of the form {
				// "EffectiveDate" : "yyyy-MM-dd" , "<supervisor>" :"<id>" } ,
				_supervisorsInJSONFormat.append(_attrSupervisor);
				_supervisorsInJSONFormat.append("\" :\"");
				_supervisorsInJSONFormat.append(supervisor.trim());
				_supervisorsInJSONFormat.append("\" } ,");
                
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while populating managers. Exception : " + e);
			}
		}
	}
	
	/**
	 * Used to get future date data of Last Name
	 * @param destination
	 * @param id
	 * @param jsonString
	 */
	public void populateFutureLastNames(JCoDestination destination, String id, StringBuilder jsonString) {
		
		// Reads every PA0002 record of the employee, past and future, with no date condition, and
		// appends one EffectiveDate and last name entry per record.
		List<String> fields = new ArrayList<>();
		List<String> options = new ArrayList<>();

		fields.add("NACHN");
		fields.add("BEGDA");

		options.add(createQueryString("PERNR = '", id.trim()));

		try {
			List<String> recordList = querySAPTable(destination, "PA0002", options, fields, "DATA", "#");
			if (!Util.isEmpty(recordList)) {
				for (String record: recordList) {
					// Rows are NACHN#BEGDA; the last name is trimmed for the JSON, the date is
					// reformatted.
					String[] recordDetails = record.split("#");
					String lastName = recordDetails[0];
					String beginDate = recordDetails[1];

					jsonString.append("{ \"EffectiveDate\" : \"");
					jsonString.append(getFormattedDate(beginDate));
					jsonString.append("\" , \"");
					jsonString.append(_attrLastName);
					jsonString.append("\" :\"");
					jsonString.append(lastName.trim());
					jsonString.append("\" } ,");
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found while getting last names changes. Exception: " + e);
			}
		}
	}
	
	/**
	 * Set the next status and its start date from the first status entry
	 * that starts after the server date.
	 */
	public void populateStat2Next(JCoDestination destination, Schema schema, Attributes<String, Object> attrs,
			Employee employee, String dispNameStat2Next, String stat2NextStartDate) throws ConnectorException {
		String id = employee.getEmployeeId();
		StringBuilder logmsg = new StringBuilder("Building STAT2Next data");
		logApplicationNameAndEmployeeId(id, logmsg);

		// Later records must begin after the current action's end date, which is in yyyyMMdd as
		// read from PA0000.
		String futureActionStartDate = employee.getActionEndDate();

		List<String> stat2nxtFields = new ArrayList<>();
		List<String> stat2nxtQuery = new ArrayList<>();
		stat2nxtFields.add("STAT2");
		stat2nxtFields.add("BEGDA");

		stat2nxtQuery.add(createQueryString("PERNR = '", id));
		stat2nxtQuery.add(createQueryString("BEGDA > '", futureActionStartDate));

		// getting Stat2_Next data
		List<String> stat2NextInfoDetailsResult = querySAPTable(destination, "PA0000", stat2nxtQuery, stat2nxtFields,
				"DATA", "#");

		if (!Util.isEmpty(stat2NextInfoDetailsResult)) {
			if (log.isDebugEnabled())
				log.debug("Data received for Stat2Next is " + stat2NextInfoDetailsResult);

			for (String stat2nextInfoRow : stat2NextInfoDetailsResult) {
				String[] stat2NextArray = stat2nextInfoRow.split("#");
				// Rows without exactly two fields are ignored.
				if (stat2NextArray.length == 2) {
					String stat2Next = stat2NextArray[0];
					String stat2NextStartDt = stat2NextArray[1];

					try {
						Date startDate = _dateFormatter.parse(stat2NextStartDt);
						if (startDate.after(_serverDate)) {
							// Compares with the code that EmploymentStatus.ACTIVE carries; every
							// other code becomes Inactive.
							if (Util.nullSafeCaseInsensitiveEq(stat2Next, "3")) {
								attrs.put(dispNameStat2Next, "Active");
							}

							else {
								attrs.put(dispNameStat2Next, "Inactive");
							}

							attrs.put(stat2NextStartDate, getFormattedDate(stat2NextStartDt));
							// Only the first entry starting after the server date is used
							break;
						}
					} catch (ParseException e) {
						if (log.isDebugEnabled()) {
							log.debug("Exception for Stat2Next start dates recived start date value   "
									+ stat2NextInfoDetailsResult);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Initialize server date, BAPI handles, intervals, offsets and option values.
	 */
	public void initializeAllAttributes(JCoDestination destination) throws ConnectorException {
		// Only the first destination is kept in _destination; every step below still uses the
		// destination passed in.
		if (null == _destination) {
			_destination = destination;
		}

		// The server date must come first: both intervals default to it and both offset
		// calculations count days from it.
		initializeServerDate(destination);
		initializeAllBapiHandles(destination);
		getLowInterval(destination);
		getHighInterval(destination);
		// Runs on every initialisation, so the range dates follow the current server date.
		initializeTerminationOffset();
		initializeOffset();
		initializeOptionValues();
		if (log.isDebugEnabled()) {
			log.debug("Initialized all attributes and values for application " + _applicationName);
		}
	}

	/**
	 * Modify the value of _terminationOffset according to the
	 * _includeTerminate flag
	 */
	public void modifyTermOffset() {
		// With terminated employees included, an empty offset means -1, all terminated employees,
		// and a set value is kept; without them the offset is forced to 0 whatever was configured.
		if (_includeTerminate) {
			if (Util.isNullOrEmpty(_terminationOffset)) {
				_terminationOffset = "-1"; // Default value
			}
		} else {
			_terminationOffset = "0"; // Disregard Termination
		}
	}

	/**
	 * Method for finding the termination date for today for connecting
	 * terminated employees
	 */
	public void initializeTerminationOffset() throws ConnectorException {
		// Turns the offset into a flag and a date: -1 reads all terminated employees, 0 reads
		// none, and a positive N reads those whose BEGDA lies within the last N days. Example: N =
		// 30 sets _dateForRangeTermination to the server date minus 30 days in yyyyMMdd.
		try {
			if (Util.isNotNullOrEmpty(_terminationOffset)) {

				if (log.isDebugEnabled()) {
					log.debug("Termination offset received from the application " + _applicationName + " is: '"
							+ _terminationOffset + "'");
				}

				/*
				 * Take into consideration negative offsets
				 */
				if (_terminationOffset.equals("-1")) {
					_getAllTerminatedFlag = true;
				} else if (!_terminationOffset.equals("0")) {
					int terminationOffsetNumber = Util.atoi(_terminationOffset);
					if (log.isDebugEnabled()) {
						log.debug("Termination offset in the form of integer '" + _terminationOffset
								+ "' for application: " + _applicationName);
					}
					// Only -1 may be negative; a value such as -5 ends here and fails the whole
					// initialisation.
					if (terminationOffsetNumber <= 0) {
						throw new ConnectorException(
								"Provide proper value for terminationOffset '" + _terminationOffset + "'");
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(_serverDate);
					cal.add(Calendar.DATE, -terminationOffsetNumber);
					Date effectiveDate = cal.getTime();
					_dateForRangeTermination = _dateFormatter.format(effectiveDate);
					_getAllTerminatedFlag = true;
					if (log.isDebugEnabled()) {
						log.debug("Termination Date calculated from offset is: " + _dateForRangeTermination
								+ " for application: " + _applicationName);
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Termination offset is not present in the application " + _applicationName);
				}
			}
			return;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Initialization of Termination offset failed for application " + _applicationName
						+ " Exception: " + e);
			}
			throw new ConnectorException("Initialization of Termination offset failed for application "
					+ _applicationName + " Exception: " + e.getMessage());
		}
	}

	/**
	 * Compute the future hiring date range from the future offset.
	 */
	public void initializeOffset() throws ConnectorException {
		// Same scheme for future hires: -1 reads all of them, 0 reads none, and a positive N reads
		// those starting within N days after the server date.
		try {

			if (Util.isNullOrEmpty(_futureOffset)) {
				if (log.isDebugEnabled()) {
					log.debug("Future hiring offset is not present in the application " + _applicationName
							+ " , so modifing it to default value 30 ");
				}
				// An empty offset defaults to 30.
				_futureOffset = "30"; // Default value
			}
			 else
				if (Util.isNotNullOrEmpty(_futureOffset)) {

					if (log.isDebugEnabled()) {
						log.debug("Future hiring offset received from the application " + _applicationName + " is: '"
								+ _futureOffset + "'");
					}

					if (_futureOffset.equals("-1")) {
						_getAllFutureHired = true;
					} else if (!_futureOffset.equals("0")) {
						int offsetRangeNumber = Util.atoi(_futureOffset);
						if (log.isDebugEnabled()) {
							log.debug("Future hiring offset is in the form of integer '" + _futureOffset
									+ "' for application: " + _applicationName);
						}
						if (offsetRangeNumber <= 0) {
							throw new ConnectorException("Provide proper value for offset '" + _futureOffset + "'");
						}

						Calendar cal = Calendar.getInstance();
						cal.setTime(_serverDate);
						// Example: 30 gives the server date plus 30 days, the inclusive upper
						// BEGDA bound for FUTURE queries.
						cal.add(Calendar.DATE, offsetRangeNumber);
						Date effectiveDate = cal.getTime();
						_dateForRangeFutureHiring = _dateFormatter.format(effectiveDate);
						_getAllFutureHired = true;
						if (log.isDebugEnabled()) {
							log.debug("Future hiring Date calculated from offset is: " + _dateForRangeFutureHiring
									+ " for application: " + _applicationName);
						}
					}
				}
			return;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Initialization of future hiring offset failed for application " + _applicationName
						+ " Exception: " + e);
			}
			throw new ConnectorException("Initialization of future hiring offset failed for application "
					+ _applicationName + " Exception: " + e.getMessage());
		}
	}

	
	
	/**
	 * Resolves each function once per initialisation; the handles are shared by every employee
	 * read until cleanAllBapiHandles runs.
	 */
	public void initializeAllBapiHandles(JCoDestination destination) throws ConnectorException {
		_get_data_function = getFunction(destination, "BAPI_EMPLOYEE_GETDATA");
		_get_addrs_function = getFunction(destination, "BAPI_ADDRESSEMPGETDETAILEDLIST");
		_get_perns_data_getlist_function = getFunction(destination, "BAPI_PERSDATA_GETLIST");
		_get_perns_data_getdetail_function = getFunction(destination, "BAPI_PERSDATA_GETDETAIL");
		_get_comm_detail = getFunction(destination, "BAPI_EMPLCOMM_GETDETAILEDLIST");
		_read_table = getFunction(destination, "RFC_READ_TABLE");
		_get_cmpny_detail = getFunction(destination, "BAPI_COMPANYCODE_GETDETAIL");
	}

	/**
	 * Called from the iterator's close() after the last aggregation date is stored.
	 */
	public void cleanAllBapiHandles() throws ConnectorException {
		_get_data_function = null;
		_get_addrs_function = null;
		_get_perns_data_getlist_function = null;
		_get_perns_data_getdetail_function = null;
		_get_comm_detail = null;
		_read_table = null;
	}

	/**
	 * Reads the current PA0001 rows for a terminated-type employee, picks the one with the latest
	 * BEGDA and copies its columns into attrs; errors are only logged.
	 */
	public void getOrgUnitDetail(String employeeId, Attributes<String,Object> attrs, String todayDate, 
			JCoDestination destination) {
		List<String> orgUnitField = new ArrayList<String>();
		List<String> options = new ArrayList<String>();
		String latestRecord = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Reading table PA0001 for employee " + employeeId);
			}
	
			orgUnitField.add("ORGEH");
			orgUnitField.add("VDSK1");
			orgUnitField.add("ABKRS");
			orgUnitField.add("SACHA");
			orgUnitField.add("SACHP");
			orgUnitField.add("WERKS");
			orgUnitField.add("PLANS");
			orgUnitField.add("GSBER");
			orgUnitField.add("BUKRS");
			orgUnitField.add("KOSTL");
			orgUnitField.add("PERSG");
			orgUnitField.add("PERSK");
			orgUnitField.add("STELL");
			orgUnitField.add("JUPER");
			orgUnitField.add("ENAME");
			orgUnitField.add("BTRTL");
			orgUnitField.add("ANSVH");
			orgUnitField.add("SACHZ");
			orgUnitField.add("SBMOD");
			orgUnitField.add("KOKRS");

			// PERNR, ENDDA and BEGDA are requested last; getLatestRecord reads the final column as
			// the date, so BEGDA must stay last.
			orgUnitField.add("PERNR");
			//Add Validity Begin and Validity End date
			orgUnitField.add("ENDDA");
			orgUnitField.add("BEGDA");
			
			options.add(createQueryString("PERNR = '", employeeId));
			options.add(createQueryString("BEGDA <= '", todayDate));
			options.add(createQueryString("ENDDA >= '", todayDate));
	
			if (!Util.isEmpty(orgUnitField) && !Util.isEmpty(options)) {
				StopWatch sw = null;
				if (log.isDebugEnabled()) {
					log.debug("Option map set for table PA0001 is " + options.toString());
					sw = new StopWatch();
					sw.start();
				}
	
				List<String> personalRecordList = querySAPTable(destination, "PA0001", options, orgUnitField, "DATA", "#");
				if (log.isDebugEnabled()) {
					sw.stop();
					log.debug("Time taken to get oraganization record is " + sw.getTime() + " MilliSeconds");
				}
	
				if (!Util.isEmpty(personalRecordList)) {
					latestRecord = getLatestRecord(personalRecordList);
					// fillAttribute pairs values with field names by position, so the field order
					// above is also the column order of each row.
					fillAttribute(attrs, latestRecord, orgUnitField, destination);
				}
	
				orgUnitField.clear();
				options.clear();
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found in getting organizational record for " + employeeId + ": Exception " + e.getMessage() + " for Application " + _applicationName);
			}
		}
	}

	/**
	 * Builds the action maps when needed, then the CSV or JSON action list for whichever of the
	 * two action attributes the schema defines; each list runs its own PA0000 queries.
	 */
	public void getActionData(String id, Attributes<String,Object> attrs, JCoDestination destination, Schema schema) {
		try {
			StringBuilder logmsg = new StringBuilder("Building ActionData");
			logApplicationNameAndEmployeeId(id, logmsg);
			populateActionMaps(destination, id);
			if (schema.getAttributeDefinition(_actionType400) != null) {
				attrs.put(_actionType400, getActionDetailsOfUser(destination, id, _supportedActionList, false));
			}
			if (schema.getAttributeDefinition(_actionType0000JSON) != null) {
				attrs.put(_actionType0000JSON, getActionDetailsOfUser(destination, id, _supportedActionList, true));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found while getting Action data for identity " + id + ". Exception: " + e);
			}
		}
	}

	public void getAddressData(Employee employee, Attributes<String,Object> attrs, JCoDestination destination, List<String> allow) {
		try {
			StringBuilder logmsg = new StringBuilder("Building Address Data");
			String id = employee.getEmployeeId();
			logApplicationNameAndEmployeeId(id, logmsg);
			// The shared handle keeps values from the previous employee, so the employee number
			// and intervals are set before every execution.
			_get_addrs_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);
			setIntervals(_get_addrs_function, employee);
			// Errors whose number is in allow are accepted; any other RETURN error throws and is
			// logged below, leaving attrs without address data.
			executeAndComputeTime(destination, _get_addrs_function, false, allow);

			JCoTable addressTable = _get_addrs_function.getTableParameterList().getTable("ADDRESS");
			if (!addressTable.isEmpty()){
				//put address values in attributes
				Attributes<String,Object> addressAttrs = buildAttributesFromTable(addressTable);
				if (!Util.isEmpty(addressAttrs)) {
					attrs.putAll(addressAttrs);
				} 
			}
			addressTable.clear();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while reading address data for employee "+employee+". Exception: "+e.getMessage());
			}
		}

	}

	public void getCompanyData(String companyCode, Attributes<String,Object> attrs, JCoDestination destination) {
		try {
			StringBuilder logmsg = new StringBuilder("Building company Data for "+companyCode);
			logApplicationNameAndEmployeeId(companyCode, logmsg);			
			// The company code is stored even when the name lookup fails.
			attrs.put(_tableColumnAttributeMap.get("BUKRS"), companyCode);
			// Build company name if possible
			_get_cmpny_detail.getImportParameterList().setValue("COMPANYCODEID", companyCode);
			// Executed directly, without a RETURN check.
			executeAndComputeTime(destination, _get_cmpny_detail, true, null);
			JCoStructure companyTableStructure = getStructure(_get_cmpny_detail, "COMPANYCODE_DETAIL", false);			
			if (companyTableStructure != null) {
				String companyName = companyTableStructure.getString("COMP_NAME");
				if (Util.isNotNullOrEmpty(companyName)) {
					attrs.put(_tableColumnAttributeMap.get("COMP_NAME"), companyName);
				} 
			}
			companyTableStructure.clear();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Getting exception while reading company data for companyCode "+companyCode+". Exception: "+e.getMessage());
			}
		}
	}

	/**
	 * Pairs each "#" separated value with the field at the same index and stores it under the
	 * mapped attribute name. GBDAT is rewritten as yyyy-MM-dd, BUKRS triggers a company lookup
	 * instead of a plain put, and PERNR goes to the PERID attribute. Empty values are skipped, and
	 * an error ends the loop with earlier fields kept.
	 */
	public void fillAttribute(Attributes<String,Object> attrs, String latestRecord, List<String> fields, JCoDestination destination) {
		String[] recordsArray = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Filling table attribute for application " + _applicationName);
			}
			if (Util.isNotNullOrEmpty(latestRecord)) {
				// String.split drops trailing empty fields, so the loop covers only as many fields
				// as the row yields.
				recordsArray = latestRecord.split("#");
				int recordLength = recordsArray.length;
				
				for (int i = 0; i < recordLength; i++) {
					String key = fields.get(i);
					String value = recordsArray[i];
					
					// Birth dates arrive as yyyyMMdd and are stored as yyyy-MM-dd.
					if (key.equals("GBDAT")) {
						Date birthDate = null;						
						birthDate = _dateFormatter.parse(value);
						value= _serverDateFormatter.format(birthDate);
					}
					
					if(Util.isNotNullOrEmpty(key) && Util.isNotNullOrEmpty(value)){
						if (log.isDebugEnabled()) {
							log.debug("Key : " + key + " and Value : " + value);
						}
						
						// The company lookup stores the code itself and, when found, the company
						// name.
						if (key.equals("BUKRS") && !_isdisableCmpnyData) {
							getCompanyData(value, attrs, destination);
						} else if (key.equals("PERNR")) {
							// PERNR is stored under the PERID attribute
							attrs.put(_tableColumnAttributeMap.get("PERID"), value.trim());					    
						} else {						
							attrs.put(_tableColumnAttributeMap.get(key), value.trim());
						}
					}
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Parsing the latest record : " + latestRecord + " cause exception :" + e.getMessage());
			}
		}
	}

	/**
	 * Keeps the record whose last field, read as yyyyMMdd, is strictly greatest; on ties the
	 * earlier record stays. A parse failure ends the scan and returns the best record so far; an
	 * empty list returns null.
	 */
	public String getLatestRecord(List<String> recordList) {

		String latestRecord = null;
		String date = null;
		String tempDate = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("Record list is " + recordList);
			}
			for (String record : recordList) {

				tempDate = getDateFromRecord(record);

				// The first record seeds the comparison without parsing.
				if (null == date) {
					latestRecord = record;
					date = tempDate;
					continue;
				}

				Date currentDate = _dateFormatter.parse(date);
				Date changedDate = _dateFormatter.parse(tempDate);

				if (changedDate.compareTo(currentDate) > 0) {
					latestRecord = record;
					date = tempDate;
				}

			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception in getting latest record " + e.getMessage());
			}
		}
		return latestRecord;
	}

	/**
	 * Returns the last "#" separated field: "x#y#z" gives "z"; null or empty input returns null.
	 */
	public String getDateFromRecord(String record) {
		String dateOfRecord = null;
		String[] recordArray = null;

		try {

			if (Util.isNotNullOrEmpty(record)) {
				recordArray = record.split("#");
				int size = recordArray.length;
				dateOfRecord = recordArray[size - 1];
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception for finding date in record " + record +". Exception: "+e.getMessage());
			}
		}
		return dateOfRecord;
	}
		
		
	/**
	 * Two calls: the list BAPI supplies the validity period of the first personal data key, then
	 * the detail BAPI runs for that period with only the export fields the schema needs. Each
	 * returned export field is stored under its mapped display name, except empty SAP dates.
	 */
	private void getPersonalInformation(JCoDestination destination,
			Schema schema, Attributes<String,Object> attrs, Employee employee, List<String> allow) throws ConnectorException, JCoException {
		
		StringBuilder logmsg = new StringBuilder("Building Personal Information");
		String id = employee.getEmployeeId();
		logApplicationNameAndEmployeeId(id, logmsg);
			
		_get_perns_data_getlist_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);

		Date start = null;
		Date end = null;
		String validStart = null;
		String validEnd = null;

		setIntervals(_get_perns_data_getlist_function, employee);
		executeAndComputeTime(destination, _get_perns_data_getlist_function, false, allow);
		JCoTable getPersTable = _get_perns_data_getlist_function.getTableParameterList().getTable("PERSONALDATAKEY");

		try {
			// Only the first row of PERSONALDATAKEY is read.
			if (!getPersTable.isEmpty()) {
				JCoRecordFieldIterator fields = getPersTable.getRecordFieldIterator();
				getPersTable.firstRow();
				if (fields != null) {
					while (fields.hasNextField()) {
						JCoRecordField field = fields.nextRecordField();
						if (Util.nullSafeCaseInsensitiveEq("VALIDBEGIN", field.getName())) {
							validStart = Util.getString(field.getString());
						}
						if (Util.nullSafeCaseInsensitiveEq("VALIDEND", field.getName())) {
							validEnd = Util.getString(field.getString());
						}
					}
				}
			}
			
			if (Util.isNotNullOrEmpty(validStart)) {
				// Parsed with the yyyy-MM-dd formatter; a value in another form throws and both
				// dates are reported in the exception.
				start = _serverDateFormatter.parse(validStart);
			}
			if (Util.isNotNullOrEmpty(validEnd)) {
				end = _serverDateFormatter.parse(validEnd);
			}
		} catch (Exception e) {
			throw new ConnectorException("Exception in parsing validStart : "+validStart+" and validEnd : "+validEnd+" from table PERSONALDATAKEY for BAPI_PERSDATA_GETLIST " + e);
		}
		getPersTable.clear();
		
		_get_perns_data_getdetail_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);
		List<String> attrNames = schema.getAttributeInternalOrNames();
		JCoParameterList personDataParameters = _get_perns_data_getdetail_function.getExportParameterList();
		JCoParameterFieldIterator it = null;
		if (personDataParameters != null) {
			it = personDataParameters.getParameterFieldIterator();
			if (it != null) {
				while (it.hasNextField()) {
					JCoParameterField field = it.nextParameterField();
					if (field != null) {
						String nameString = field.getName(); 
						// Only pass export fields to the BAPI call that we need.
						if (!attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName(nameString))) {
							// Deactivating an export field whose display name is not a schema
							// attribute keeps it out of the BAPI result; the setting stays on the
							// shared handle.
							_get_perns_data_getdetail_function.getExportParameterList().setActive(nameString, false);	
						}
					}
				}
			}
		}
		
		// A null start or end is passed when no validity date was found.
		_get_perns_data_getdetail_function.getImportParameterList().setValue("VALIDITYBEGIN", start);
		_get_perns_data_getdetail_function.getImportParameterList().setValue("VALIDITYEND", end);
		executeAndComputeTime(destination, _get_perns_data_getdetail_function, false, allow);
        it = personDataParameters.getParameterFieldIterator();
        if (it != null) {
    		while (it.hasNextField()) {
				JCoParameterField field = it.nextParameterField();
				
				if (field != null) {
					String value = field.getString(); 
					// Skip empty SAP dates (0000-00-00).
					if (Util.nullSafeEq(value, "0000-00-00")){
						continue;
					}
					attrs.put(ATTRIBUTE_MAPPER.getDisplayName(field.getName()), value);  
				}
    		}
        }
        // Clearing the export list resets it before the next employee's call.
        personDataParameters.clear();
	}

	/**
	 * Returns false only when BAPI_EMPLOYEE_GETDATA reports one of two informational codes meaning
	 * no org data set, which makes employeeDetails skip the employee. Terminated-type employees
	 * are read from PA0001 instead of the BAPI.
	 */
	private boolean getOrgData_InternalData(JCoDestination destination, Attributes<String,Object> attrs, Employee employee) throws ConnectorException {
		
		String id = employee.getEmployeeId();
		_get_data_function.getImportParameterList().setValue("EMPLOYEE_ID", id);
		
		StringBuilder logmsg = new StringBuilder("Building organization data");
		logApplicationNameAndEmployeeId(id, logmsg);

		EmploymentStatus empstatus = employee.getStatusCode();

		if (empstatus.equals(EmploymentStatus.INACTIVE) || empstatus.equals(EmploymentStatus.RETIREE) || empstatus.equals(EmploymentStatus.WITHDRAWN)) {
			// Inactive, retired and withdrawn employees are read from table PA0001
			StringBuilder logmssg = new StringBuilder("Building organization data with table read");
			logApplicationNameAndEmployeeId(id, logmssg);
			// Uses today's server date, so only currently valid PA0001 rows are read.
			String todayDate = _dateFormatter.format(_serverDate);
			getOrgUnitDetail(id, attrs, todayDate, destination);
		} else {			
			// Future employees are read as of their action start date
			if (Util.nullSafeEq(employee.getStatus(), "FUTURE")) {
				// Future hires are read as of their start date, so the org assignment that begins
				// then is returned.
				_get_data_function.getImportParameterList().setValue("DATE", employee.getActionStartDate());
				if (log.isDebugEnabled()) {
					log.debug("Date used for executing the BAPI "+_get_data_function.getName()+" is: " + employee.getActionStartDate() + employee.toString());
				}
			} else {
				_get_data_function.getImportParameterList().setValue("DATE", _dateForAggregationBapi);
				if (log.isDebugEnabled()) {
					log.debug("Date used for executing the BAPI "+_get_data_function.getName()+" is: " + _dateForAggregationBapi + employee.toString());
				}
			}
			
			// Four tables of the BAPI that are not read here are deactivated, and rows left from
			// the previous employee are cleared.
			JCoParameterList exportParameters = _get_data_function.getTableParameterList();
			if (exportParameters != null) {
				exportParameters.setActive("PERSONAL_DATA", false);
				exportParameters.setActive("INTERNAL_CONTROL", false);
				exportParameters.setActive("COMMUNICATION", false);
				exportParameters.setActive("ARCHIVELINK", false);
				exportParameters.clear();
			}
			
			//Make call to BAPI
			try {
				executeAndComputeTime(destination, _get_data_function, true, null);
				JCoStructure returnStructure = getStructure(_get_data_function, "RETURN", false);
				String returnType = returnStructure.getString("TYPE");
				// Only an informational RETURN is inspected; other types fall through and
				// ORG_ASSIGNMENT is read anyway.
				if (returnType.compareTo("I") == 0) {
					String code = returnStructure.getString("CODE");				
					if (Util.nullSafeEq(code, "PG251") || Util.nullSafeEq(code, "PG252")) { 
						StringBuilder msg = new StringBuilder("No organization data set so employee is skipped");
						logApplicationNameAndEmployeeId(id, msg);
						// Skip this employee, no more work to do.
						return false;
					}				
				}
				returnStructure.clear();
			} catch (JCoException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error Executing["+_get_data_function.getName()+"] for application: " + _applicationName + " Exception: " + e + employee.toString());
				}
				throw new ConnectorException("Error Executing["+_get_data_function.getName()+"] for application: " + _applicationName + " Exception: " + e.getMessage());
			}
			
			// table org_assignment
			StringBuilder logmssg = new StringBuilder("Building organization data with ORG_ASSIGNMENT");
			logApplicationNameAndEmployeeId(id, logmssg);

			JCoTable orgTable = _get_data_function.getTableParameterList().getTable("ORG_ASSIGNMENT");
			if (!orgTable.isEmpty()){
				//put values in attributes
				Attributes<String,Object> orgAttrs = buildAttributesFromTable(orgTable);
				if (!Util.isEmpty(orgAttrs)) {

					// The company name lookup adds its values to orgAttrs before the merge.
					if (orgAttrs.get(_tableColumnAttributeMap.get("BUKRS"))!=null && !_isdisableCmpnyData) {
						getCompanyData(orgAttrs.get(_tableColumnAttributeMap.get("BUKRS")).toString(), orgAttrs, destination);
					}

					attrs.putAll(orgAttrs);
				}
			}
			orgTable.clear();
		}
		return true;
	}
	
	/**
	 * Future hires use their own action period as the BAPI time interval so their future records
	 * are returned; everyone else uses the configured or server-date interval. The values go to
	 * setValue as they are, a Date for the defaults and a yyyyMMdd string for future hires.
	 */
	private void setIntervals(JCoFunction function,	Employee employee) throws ConnectorException {
		Object intervalLow = this._intervalLow;
		Object intervalHigh = this._intervalHigh;
		
		if (Util.nullSafeEq(employee.getStatus(), "FUTURE") && Util.isNotNullOrEmpty(employee.getActionStartDate()) && Util.isNotNullOrEmpty(employee.getActionEndDate())){
			intervalLow = employee.getActionStartDate();
			intervalHigh = employee.getActionEndDate();
		} 
		function.getImportParameterList().setValue("TIMEINTERVALHIGH", intervalHigh);
		function.getImportParameterList().setValue("TIMEINTERVALLOW", intervalLow);
        if (log.isDebugEnabled()) {
			log.debug("Executing BAPI "+function.getName()+" with interval:" + intervalLow + " - " + intervalHigh + employee.toString());
		}
	}


    /**
     * Reads every communication row and stores each non-empty ID under the display name of its
     * NAMEOFCOMMTYPE; row order decides which value survives for a repeated type.
     */
    private void getCommData(JCoDestination destination, Attributes<String, Object> attrs, Employee employee, List<String> allow )
            throws ConnectorException, JCoException {

        StringBuilder logmsg = new StringBuilder("Building Communication data");
        String id = employee.getEmployeeId();
        logApplicationNameAndEmployeeId(id, logmsg);
        _get_comm_detail.getImportParameterList().setValue("EMPLOYEENUMBER", id);

        // Set the intervals for validity period
        setIntervals(_get_comm_detail, employee);

        // And run the function
        executeAndComputeTime(destination, _get_comm_detail, false, allow);

        // The table holds rows from this call only if the handle was cleared after the previous
        // employee, which the clear() at the end does.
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
                    if (!commAttrs.containsKey(diaplayCommType)) {
                        commAttrs.put(diaplayCommType, returnId);
                    }
                }
            }
            if (!commAttrs.isEmpty()) {
                attrs.putAll(commAttrs);
            }
        }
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

        // Dispatches on the model set from schema config; each branch returns null when nothing is
        // found.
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
        // Runs the configured rule with the employee, position, destination and the shared state
        // map, and turns its result into a String; rule failures are logged and yield null.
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
        // The context is filled only when the raw model string is CUSTOMRULE, which holds whenever
        // getSupervisor routes here.
        if (_managerRelationshipModel.equals("CUSTOMRULE")) {
            ruleContext.put("application", getApplication());
            ruleContext.put("destination", destination);
            ruleContext.put("schema", schema);
            ruleContext.put("state", _ruleState);
            ruleContext.put("connector", this);
            ruleContext.put("employeeID", id);
            ruleContext.put("position", position);
            ruleContext.put("objectType", objectType);
        }
        try {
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
        // The cache is keyed by position, so every employee in the same position gets the same
        // supervisor without another query. Only non-null results are cached, so an unresolved
        // position is looked up again each time.
        String supervisorId = null;
        if (Util.isNotNullOrEmpty(position)) {
            if (!Util.isEmpty(_supervisorCache)) {
                supervisorId = _supervisorCache.get(position);
                if (supervisorId != null && log.isDebugEnabled()) {
                    log.debug("Using cached copy of supervisor id [" + supervisorId + "] for position[" + position + "]");
                }
            }

            if (supervisorId == null) {

                supervisorId = lookupSupervisor(destination, id, position);

            }

            // _supervisorCache is null when disableSupervisorCache is set, and then nothing is
            // cached.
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
        // Unlike SS, a null result is cached too and found through containsKey, so a position
        // without a supervisor is not queried again.
        _parentOrg = null;
        if (log.isDebugEnabled()) {
            log.debug("SAP_HR_OOSP_MODE is selected" +
                    " for employee id:- " + id
                    + " and application name is :-" + getApplication().getName());
        }
        String supervisorId = null;
        if (!Util.isEmpty(position)) {
            if (!Util.isEmpty(_supervisorCache) && _supervisorCache.containsKey(position)) {
                supervisorId = _supervisorCache.get(position);
                if (log.isDebugEnabled()) {
                    log.debug("Using cached copy of supervisor id [" + supervisorId + "] for position[" + position + "]");
                }
            } else {
                // Resolves the org of the position, then climbs org units until a chief position
                // held by someone other than this position is found.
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
        // When the employee's own position is the chief of its org, the search moves to the parent
        // org and recurses; otherwise a holder of the chief position is the supervisor. The climb
        // ends with null at an org without a parent.
        String chiefPosition = null;
        String supervisorId = null;
        chiefPosition = getChiefPosition(destination, orgUnitForPosition, position,
                id);
        if (Util.isNotNullOrEmpty(chiefPosition)) {
            if (chiefPosition.equals(position)) {

                // When current orgUnit have the supervisor who holding the supervisor position
                // get the Parent Organization of current orgUnit

                if (log.isDebugEnabled()) {
                    log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition)
                            + " employee is chief of current organization." +
                            " So proceeding to check parent organization. ");
                }
                // Stored in the field as well, so the last parent reached is visible after the
                // lookup.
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
                // The chief position differs from the employee's, so its holders are the
                // candidates.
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

        // Reads every holder of the chief position valid from today. Holders whose BEGDA is after
        // today are future and only go into the JSON; among current ones the last row returned
        // wins. With no current holder the search moves to the parent org.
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
                    String[] postionDetails = postion.split("#");
                    final String supervisor = postionDetails[0];
                    final String startDate = postionDetails[1];
                    populateSupervisorForFutureData(supervisor, startDate);
                    if (!Util.isEmpty(supervisor) && !Util.isEmpty(startDate)) {
                        // yyyyMMdd strings sort in date order, so a string comparison is enough
                        // here.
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
                // The last current holder in returned order; no sort is applied.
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

    /**
     * Climbs one level and repeats the chief-position search there; returns null at the top of the
     * hierarchy.
     */
    private String getSupervisorOfParentOrg(JCoDestination destination, String orgUnit, String position,
                                            String employeeId) throws ConnectorException {
        String parentOgrUnit = null;
        String supervisorEmployeID = null;
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)
                    + " is having future hired supervisor need to check with parent organization.");
        }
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
        // Takes the first chief position of the org valid from today; the caller compares it with
        // the employee's position.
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

        // The first row is taken as the chief position when several are returned.
        if (!Util.isEmpty(postionTextResultData)) {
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
            // The parent climb here runs only when the query result is null; an empty list ends
            // with null.
            if (null == postionTextResultData) {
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
        // Uses the local clock through getTodaysDateFormatted, not the SAP server date used by the
        // other relationship queries; the first parent valid today is taken.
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
        // Takes the first org the position belongs to, valid from today, or null when there is
        // none.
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
            orgUnitForPosition = postionAndDateTextResultData.get(0);
        }
        if (log.isDebugEnabled()) {
            log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition));
        }
        return orgUnitForPosition;
    }

    public static String getEmployeeOOSPDetails(String id, String position, String orgUnit) {
        String details = null;
        // Only when id, position and org are all empty is the short form used; otherwise all three
        // are printed, with null for missing ones.
        if (!Util.isNotNullOrEmpty(id) && !Util.isNotNullOrEmpty(position) && !Util.isNotNullOrEmpty(orgUnit)) {
            details = "[" + "Employee id= " + id + "]";
        } else {
            details = "[" + "Employee id= " + id + ", Position id= " + position
                    + ", Organization id = " + orgUnit + "]";
        }
        return details;
    }

    /**
     * Picks the id whose date field is strictly latest; malformed rows are logged and skipped.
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

    /**
     * Cache first, then HRP1000 with object type O; only found descriptions are cached, so misses
     * are queried again.
     */
    private String getFullOrgDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;
        if (id != null) {
            if (_organizationCache != null) {
                description = _organizationCache.get(id);
            }

            if (description == null) {

                description = getDescriptionFromHRP1000(destination, "O", "01", id);

            }

            if (description != null && _organizationCache != null) {
                _organizationCache.put(id, description);
            }

        }
        return description;
    }

    /**
     * Same cache pattern for jobs, object type C.
     */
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

    /**
     * Same cache pattern for positions, object type S.
     */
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
        // Conditions are built by concatenation, so the id is inserted as given; the language and
        // today's local date narrow the result.
        String description = null;

        List<String> fields = new ArrayList<>();
        fields.add("STEXT");

        List<String> conditions = new ArrayList<String>();
        conditions.add("PLVAR = '" + plvar + "'");
        conditions.add("OTYPE = '" + otype + "'");
        conditions.add("OBJID = '" + id + "'");
        conditions.add("ENDDA >= '" + getTodaysDateFormatted() + "'");
        conditions.add("LANGU = '" + getLanguage() + "'");

        // Without a delimiter each result is the single requested STEXT value.
        List<String> descriptions = querySAPTable(destination, "HRP1000", conditions, fields, "DATA");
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


    /*
    * Resolves the supervisor of the given position: first the superior
    * position (relation 002), then the holder of that position (relation 008)
    */
    private String lookupSupervisor(JCoDestination destination, String id, String position) throws ConnectorException
    {
        String supervisorId = null;
        try
        {
            // Both steps use the local clock; the first query also requires BEGDA <= today, the
            // second only ENDDA >= today, so future holders reach
            // populateFutureDataManagerForSSModel.
            String currentDate = getTodaysDateFormatted();
            List<String> fields = new ArrayList<String>();
            fields.add("SOBID");
            List<String> conditions = new ArrayList<String>();
            conditions.add(" OTYPE = 'S' ");
            conditions.add(" RELAT = '002' ");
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
                    // Duplicate superior positions collapse to one; with several distinct ones the
                    // first is used and a warning logged.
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
                        conditions.add(createQueryString("ENDDA >= '", currentDate));
                        List<String> supervisorIdList = querySAPTable(destination, "HRP1001", conditions, fields,
                                "DATA", "#");
                        if(!Util.isEmpty(supervisorIdList))
                        {
                            // Future holders are written to the JSON there and left out of the
                            // returned list, so only current holders can become the supervisor.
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
            // Runs the function, then checks RETURN; when no RETURN structure comes back nothing
            // is checked.
            function.execute(destination);
            JCoStructure returnStructure = getStructure(function, "RETURN", false);
            if(returnStructure != null)
            {
                String msg = returnStructure.getString("MESSAGE");
                String returnType = returnStructure.getString("TYPE");
                // isErrorType decides which TYPE values fail; warnings with a message are logged
                // and let through.
                if(!isErrorType(returnType))
                {
                    if(Util.getString(msg) != null && returnType.equals("W") && log.isWarnEnabled())
                    {
                        log.warn("Warning from SAP while executing function [" + function.getName() + "]" + msg);
                    }
                }
                else
                {
                    String number = returnStructure.getString("NUMBER");
                    // An error passes only when its NUMBER is in acceptErrors; a null list accepts
                    // none.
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
            // Server date and time come from SAP so that every date window follows the server's
            // calendar rather than the local clock.
            JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");
            if(null != getDetail)
            {
                executeFunction(destination, getDetail);
                _serverDate = (Date) getDetail.getExportParameterList().getValue("SAPDATE");
                Object timeObj = getDetail.getExportParameterList().getValue("SAPTIME");
                Date tempDate = (Date) timeObj;
                // Copies the time of day from SAPTIME onto the SAPDATE value, so _serverDate is a
                // full timestamp.
                _serverDate.setHours(tempDate.getHours());
                _serverDate.setMinutes(tempDate.getMinutes());
                _serverDate.setSeconds(tempDate.getSeconds());
                // Also sets the yyyy-MM-dd date passed as DATE to the org BAPI.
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
        // An unset attribute means the server date; an unparsable value falls back to the local
        // current time with a warning.
        String intervalLowStr = getStringAttribute("intervalStartDate");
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
        // Same rules as the low interval, read from intervalEndDate.
        String intervalHighStr = getStringAttribute("intervalEndDate");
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
        // Local JVM clock in yyyyMMdd, unlike _serverDate which comes from SAP.
        return _dateFormatter.format(new Date());
    }

    /*
    * Returns the first distinct value of the list, warning when there is
    * more than one or none
    */
    private String getOneValue(List<String> listOfValues, String type, String id)
    {
        // Duplicates are removed in order before choosing: [a, a, b] becomes [a, b], returns a and
        // logs a warning about two values.
        String val = null;
        if(!Util.isEmpty(listOfValues))
        {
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
        // Direct calls skip the RETURN check; the others go through executeFunction with the
        // allowed error numbers. Timing is measured only when debug logging is on.
        StopWatch sw = null;
        if(log.isDebugEnabled())
        {
            sw = new StopWatch();
            sw.start();
        }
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

    /**
     * Aggregation iterator: getObjectIds chooses the ids for the current mode, and getNextObject
     * turns each into a ResourceObject while next() skips nulls. close() stores the aggregation
     * date, releases the handles and reports errors gathered for non-active statuses.
     */
    protected class SAPHRIterator extends SAPJCOIterator
    {

        /**
         * What getObjectIds iterates: Employee objects for full runs, id strings for partition and
         * delta runs.
         */
        Set<Object> _employeeIdList;
        List<String> _skippedEmployeeIds;
        /**
         * Every PERNR already taken, in order; it de-duplicates across statuses and supplies the
         * ids for partitioning.
         */
        List<String> _employeeIds;
        /**
         * Failures for non-active statuses are appended here and reported as a RuntimeException
         * from close().
         */
        StringBuilder _aggregationErrorMessage;
        /**
         * FULL or DELTA, passed to the filter BAPI.
         */
        String _aggregationMode = null;

        public SAPHRIterator(Schema schema)
        throws ConnectorException {
            super(schema);
            boolean disableSupervisorCache =
            getBooleanAttribute("disableSupervisorCache");
            // The caches are connector fields, so creating an iterator replaces them with empty
            // maps; with the flag set they keep whatever they held before.
            if(!disableSupervisorCache) {

                _supervisorCache = new HashMap<String, String>();
                _supervisorJSONDataCache = new HashMap<String, String>();
                _organizationCache = new HashMap<String, String>();
                _jobCache = new HashMap<String, String>();
                _positionCache = new HashMap<String, String>();
            }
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

            // Must run before any query: it binds the function handles and computes the range
            // dates the status options use.
            initializeAllAttributes(_destination);

            // Partition mode comes first; delta mode needs no filter BAPI and a stored last
            // aggregation date; otherwise a run by status is made. getNextObject applies the same
            // test to know whether ids are strings or Employee objects.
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

                // Statuses run in declaration order, ACTIVE, INACTIVE, WITHDRAWN, RETIREE, FUTURE;
                // since _employeeIds is shared, an id already taken under an earlier status is
                // dropped later.
                EmploymentStatus[] statusArray = EmploymentStatus.values();

                _aggregationMode = _isDeltaAggregation ?  "DELTA" : "FULL";

                for (EmploymentStatus status : statusArray)
                {
                    empStatus = status.name();

                    // Terminated-type statuses need _getAllTerminatedFlag and FUTURE needs
                    // _getAllFutureHired, while ACTIVE is always read. Example: offsets of 0 for
                    // both read ACTIVE only.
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
                            // _employeeIdList is a HashSet, so the iteration order is not the
                            // query order.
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
                // An ACTIVE failure aborts aggregation; failures for other statuses are only
                // logged.
                if(empStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name()))
                {
                    if(log.isErrorEnabled())
                    {
                        log.error("Aggregation failed for status:"+empStatus+" with following exception " + e);
                    }
                    throw new ConnectorException(e);
                }
                else if(log.isErrorEnabled())
                {
                    log.error("Exception while getting employee ids "+e);
                }
            }

            return _employeeIdList.iterator();
        }

        private List<Object> populatePersonIds(EmploymentStatus status,
                List<String> fields) {

            List<Object> employeeList = new ArrayList<Object>();

            try
            {
                List<String> options = new ArrayList<String>();
                // The status decides the STAT2 condition and the BEGDA and ENDDA window.
                populateOptionMap(options, status);

                if(log.isTraceEnabled())
                {
                    log.trace(status.name()+" employee ids are ==> ");
                }

                // Passing the status makes getColumnValues tag every Employee with it and ignore
                // any STAT2 column.
                employeeList = querySAPTable(_destination, "PA0000", options, fields, "DATA", status, "#");
            }
            catch(Exception e)
            {
                if(log.isErrorEnabled())
                {
                    log.error("Exception while getting "+status.name()+" employees ids "+e);
                }
                // The error heading is written once; each failed status adds its own clause.
                if(!Util.isNotNullOrEmpty(_aggregationErrorMessage.toString()))
                {
                    _aggregationErrorMessage.append("Aggregation completed with errors");
                }
                _aggregationErrorMessage.append(". Failed to retrieve ");
                _aggregationErrorMessage.append(status.name());
                _aggregationErrorMessage.append(" employees: ");
                _aggregationErrorMessage.append(e.getMessage());
            }

            // Returns null rather than an empty list when nothing was found or the query failed.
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
                // The offsets go as strings, after modifyTermOffset and validateAttribute
                // normalised them, for example 0 or -1.
                paramHolder.put("mandatoryInputParams_EMPLOYEE_STATUS",status.name());
                paramHolder.put("mandatoryInputParams_INACTIVE_OFFSET",_terminationOffset);

                if(Util.isNotNullOrEmpty(_futureOffset))
                {
                    paramHolder.put("mandatoryInputParams_FUTURE_HIRE_OFFSET",_futureOffset);
                }
                else
                {
                    // An empty future offset is sent as -1.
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
                if(status.name().equalsIgnoreCase(EmploymentStatus.ACTIVE.name()))
                {
                    log.error("Aggregation failed for status:"+status.name()+" with following exception " + e);
                    // Only an ACTIVE failure propagates; for other statuses the error is logged
                    // and an empty list is returned.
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
                    // Rows are compared with _employeeIds, so an id returned for an earlier status
                    // is skipped with a warning; a non-empty STAT2 column overrides the status
                    // passed in.
                    table.setRow(i);
                    String pernum = table.getString("PERNR");
                    String startDate = table.getString("BEGDA");
                    String endDate = table.getString("ENDDA");
                    String stat2 = table.getString("STAT2");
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
            if(null != table)
            {
                table.clear();
            }
            return !Util.isEmpty(employeeList) ? employeeList : null;
        }

    

        public List<Object> querySAPTable(JCoDestination destination,
                                          String tableName, List<String> conditions,
                                          Collection<String> fields, String resultName,
                                          EmploymentStatus status, String delimiter)
                throws ConnectorException, ParseException {
            // Fills the OPTIONS and FIELDS tables of the shared RFC_READ_TABLE handle, runs it,
            // and converts the rows into Employee objects or plain ids through getColumnValues.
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
                optionsTable.clear();
                int conditionCount = conditions.size();
                for (int i = 0; i < conditionCount; i++) {
                    StringBuilder fqQuery = new StringBuilder();
                    String query = conditions.get(i);
                    optionsTable.appendRow();
                    // One OPTIONS row per condition, joined with AND: [A, B] becomes rows "A" and
                    // " AND B".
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
                fieldsTable.clear();
                for (String field : fields) {
                    fieldsTable.appendRow();
                    // The FIELDS order sets the column order of each returned row.
                    fieldsTable.setValue("FIELDNAME", field);
                }
            }
            StopWatch sw = null;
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
            // Each row's text is read from the WA field of the result table.
            List<Object> results =
                getColumnValues(_read_table, resultName, "WA", status);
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
            // Converts each row PERNR#BEGDA#ENDDA[#STAT2] into an Employee, or only records the id
            // while partitions are being planned.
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
                    // A row with only PERNR keeps null dates.
                    if (empRecLength > 1) {
                        actionStart = employeeRecordArray[1];
                        actionEnd = employeeRecordArray[2];
                    }
                    // STAT2 is read only when no status was given, as in getObject.
                    if (null == status && empRecLength == 4) {
                        stat2 = employeeRecordArray[3];
                    }
                    // Ids already seen are skipped, which also drops a second row for the same
                    // PERNR.
                    if (!_employeeIds.contains(employeeID)) {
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
                        // The id is recorded in both modes, so partition planning lists each PERNR
                        // once.
                        _employeeIds.add(employeeID);
                    }


                }
            }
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
            // A parse failure in the constructor, from an unreadable start date, becomes
            // ConnectorException.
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
                // Windows by status, with today as the server date: ACTIVE needs BEGDA <= today <=
                // ENDDA; terminated types add BEGDA >= the termination bound when set; FUTURE
                // needs BEGDA > today and, when set, BEGDA <= the future bound.
                String todayDate =
                    _dateFormatter.format(_serverDate);
                // toString gives the STAT2 code, so ACTIVE and FUTURE query the same STAT2 value
                // and differ only by the BEGDA window.
                options.add(createQueryString("STAT2 = '", status.toString().trim()));
                switch (status) {
                case ACTIVE:
                    options.add(createQueryString("BEGDA <= '", todayDate));
                    options.add(createQueryString("ENDDA >= '", todayDate));
                    break;
                case INACTIVE:
                case WITHDRAWN:
                case RETIREE:
                    if (Util.isNotNullOrEmpty(_dateForRangeTermination)) {
                        options.add(createQueryString("BEGDA >= '",
                                                      _dateForRangeTermination));
                    }
                    options.add(createQueryString("BEGDA <= '", todayDate));
                    options.add(createQueryString("ENDDA >= '", todayDate));
                    break;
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
                // Reverses getIteratorPartitions: decompress the EmployeesPartition text and split
                // the CSV back into id strings.
                String employeeIdList =
                    (String)_partition.getAttribute("EmployeesPartition");
                String idListDecompressed = null;
                idListDecompressed = Compressor.decompress(employeeIdList);
                List<String> idList =
                    Util.csvToList(idListDecompressed);
                Set<Object> _employeeId = new HashSet<Object>();
                _employeeId.addAll(idList);
                // Replaces the id set, so next() walks only this partition's ids, as strings.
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
                    // Iterates the list from getDeltaIds, while _employeeIdList also receives the
                    // ids for the count in close().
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
            // Collects PERNRs from six tables with four date windows each, adds subordinates of
            // people found in relationship changes, and returns them without duplicates.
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

            String todayDate = _dateFormatter.format(_serverDate);
            fields.add("PERNR");
            
            // Both bounds default to today; a non-zero future offset moves them:
            // effectiveDateForDelta is the server date plus the offset, lastEffectiveDateForDelta
            // the last aggregation date plus the offset. Example with 30: window 2 covers BEGDA
            // from the last run plus 30 days to today plus 30 days.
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

            // Window 1: changed since the last run and effective between the last run and the
            // future bound.
            queryOptionList1.add(createQueryString("AEDTM >= '",
                                                   _lastAggregationDate));
            queryOptionList1.add(createQueryString("AEDTM <= '",
                                                   effectiveDateForDelta));
            queryOptionList1.add(createQueryString("BEGDA >= '",
                                                   _lastAggregationDate));
            queryOptionList1.add(createQueryString("BEGDA <= '",
                                                   effectiveDateForDelta));
            // Window 2: records that entered the future window since the last run.
            queryOptionList2.add(createQueryString("BEGDA >= '",
                                                   lastEffectiveDateForDelta));
            queryOptionList2.add(createQueryString("BEGDA <= '",
                                                   effectiveDateForDelta));
            // Window 3: changed since the last run but effective on or before it.
            queryOptionList3.add(createQueryString("AEDTM >= '",
                                                   _lastAggregationDate));
            queryOptionList3.add(createQueryString("BEGDA <= '",
                                                   _lastAggregationDate));

            // Window 4: records that became effective between the last run and today.
            queryOptionList4.add(createQueryString("BEGDA >= '",
                                                   _lastAggregationDate));
            queryOptionList4.add(createQueryString("BEGDA <= '",
                                                   todayDate));
            queryOptionLists.add(queryOptionList1);
            queryOptionLists.add(queryOptionList2);
            queryOptionLists.add(queryOptionList3);
            queryOptionLists.add(queryOptionList4);

            for (String table : tableList) {
                // For HRP1001 the field becomes SOBID and each window gains a person filter; the
                // lists are changed in place, so HRP1001 must stay the last table.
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
                    List<String> tempUserId =
                        SAPHRInternalConnector.this.querySAPTable(destination, table, opt, fields, "DATA",
                                      "#");
                    if (!Util.isEmpty(tempUserId)) {
                        distinctDeltaIds.addAll(tempUserId);
                        if (table.equals("HRP1001")) {
                            List<String> subordinateIds = null;

                            // Subordinates are found according to the model; CUSTOMRULE adds none.
                            switch (managerRelationshipModel) {
                            case SS:
                                for (String id : tempUserId) {
                                    tempSubOrdinates =
                                            getListOfSubOrdinatesSSPModel(destination,
                                                                          id);
                                    // The first non-empty result list is kept and later ones are
                                    // added to it.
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
            // Walks person to positions, positions to positions linked through relation 002 in the
            // B direction, and those to the persons related to them, merging each level into the
            // first non-empty set or list.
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
            // Returns null, not an empty set, when nothing is found or the query fails.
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
            if (!Util.isEmpty(positionList)) {
                positionSet = new HashSet<String>();
                positionSet.addAll(positionList);
            }

            return positionSet;
        }


		/**
		 * Getting the list of subordinates:
		 * Employee - Position - Org - Position - Subordinates.
		 * Get the assigned position for the Employee id.
		 * Get the organization for the Employees(s) position.
		 * Get the position for each organization.
		 * Collect the subordinates of each of those positions.
		 *
		 * @param id - Employee id.
		 */
		public List<String> getListOfSubordinatesOOSPPModel(JCoDestination destination, String id) {
			List<String> subordinates = null;
			Set<String>  orgSet = null;
			Set<String> postionOfEachOrgSet = null;

			Set<String> positionsSet = getAssignedPositions(destination,id);
			if ( log.isDebugEnabled() )
				log.debug("Position for the employee id " + id + " is "+positionsSet);

			if(!Util.isEmpty(positionsSet)) {
				for( String position : positionsSet ) {
					if(Util.isEmpty(orgSet)) {
						orgSet = getAssignedOrganization(destination,position);
					} else {
						Set<String> assignOrg =  getAssignedOrganization(destination,position);
						if(!Util.isEmpty(assignOrg)) {
							orgSet.addAll(assignOrg);
						}
					}
				}
				if ( log.isDebugEnabled() )
					log.debug("Organization Ids for the positions id " + positionsSet + " is "+orgSet);

				if(!Util.isEmpty(orgSet)) {
					for( String organizationId : orgSet) {
						if(Util.isEmpty(postionOfEachOrgSet)) {
							postionOfEachOrgSet = getPositionForEachOrganization(destination, organizationId);
						} else {
							Set<String> posForEachOrg = getPositionForEachOrganization(destination, organizationId);
							if(!Util.isEmpty(posForEachOrg)) {
								postionOfEachOrgSet.addAll(posForEachOrg);
							}
						}
					}
					if ( log.isDebugEnabled() )
						log.debug("Position Id for the organization ids " + orgSet + " is "+postionOfEachOrgSet);
					if(!Util.isEmpty(postionOfEachOrgSet)) {
						for( String eachPositionId : postionOfEachOrgSet ) {
							// Persons related to each position of the org are collected into one
							// list, which may repeat ids.
							List<String> subordinatesList = getSubOrdinates(destination, eachPositionId);
							if(!Util.isEmpty(subordinatesList)) {
								if(Util.isEmpty(subordinates)) {
									subordinates = subordinatesList;
								} else {
									subordinates.addAll(subordinatesList);
								}
							}
						}
						if ( log.isDebugEnabled() )
							log.debug("Subordinates assigned for the Position ids " + postionOfEachOrgSet + " are " + subordinates);
					}
				}
			}
			return subordinates;
		}

		/*
		 * Get the subordinate for the position id.
		 */
		public List<String> getSubOrdinates(JCoDestination destination ,String positionId) {
			List<String> subordinateList = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				// No relation filter: every person related to the position and valid from today is
				// returned.
				queryOption.add(" OTYPE = 'S' ");
				queryOption.add("OBJID = '"+positionId+ "'");
				queryOption.add("SCLAS = 'P'");
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				subordinateList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Person associate to position id " + positionId + " are " + subordinateList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Person for position id : "+positionId + " not found because of exception " + e.getMessage());
			}
			return subordinateList;
		}

		/*
		 * Get position for each organization.
		 */
		public Set<String> getPositionForEachOrganization(JCoDestination destination , String organizationId) {
			List<String> positionList = null;
			Set<String> positionSet = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				// No relation filter either: every position related to the org and valid from
				// today.
				queryOption.add(" OTYPE = 'O' ");
				queryOption.add("OBJID = '"+organizationId+ "'");
				queryOption.add("SCLAS = 'S'");
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				positionList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Position associate to organizationId id " + organizationId + " are " + positionList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Positions for organization id : "+organizationId + " not found because of exception " + e.getMessage());
			}
			if(!Util.isEmpty(positionList)) {
				positionSet = new HashSet<String>();
				positionSet.addAll(positionList);
			}
			return positionSet;
		}

		/*
		 * Get organization for the position.
		 */
		public Set<String> getAssignedOrganization(JCoDestination destination , String positionId) {
			List<String> orgList = null;
			Set<String> orgSet = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				queryOption.add(" OTYPE = 'S' ");
				queryOption.add("OBJID = '"+positionId+ "'");
				queryOption.add("SCLAS = 'O'");
				// In the OOSP model only relation 012 links count; in the SS model any org related
				// to the position does.
				if(managerRelationshipModel.equals(ManagerRelationshipModel.OOSP)) {
					queryOption.add(" RELAT = '012' ");
				}
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				orgList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Organization associate to position id " + positionId + " are " + orgList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Organization for Position id : "+positionId + " not found because of exception " + e.getMessage());
			}
			if(!Util.isEmpty(orgList)) {
				orgSet = new HashSet<String>();
				orgSet.addAll(orgList);
			}
			return orgSet;
		}

		/*
		 * Get the position(s) for the employee id.
		 */
		public Set<String> getAssignedPositions(JCoDestination destination, String id) {
			List<String> positionList = null;
			Set<String> positionSet = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				// Any position related to the person and valid from today.
				queryOption.add("OTYPE = 'P'");
				queryOption.add("OBJID = '"+id+ "'");
				queryOption.add("SCLAS = 'S'");
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				positionList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Position associate to employee id " + id + " are " + positionList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Position for employee id : "+id + " not found because of exception " + e.getMessage());
			}
			if(!Util.isEmpty(positionList)) {
				positionSet = new HashSet<String>();
				positionSet.addAll(positionList);
			}
			return positionSet;
		}

		/*
		 * Shifts the given yyyyMMdd date (or the server date when none is given)
		 * by the offset in days.
		 */
		public String getCalculatedDate(String initialDate, String offset, boolean toSubtract) {
			Date effectiveDate = null;
			if ( log.isDebugEnabled() ) {
				log.debug("InitialDate = "+ initialDate + " offset = " + offset + " toSubtract = " + toSubtract);
			}
			try {
				Calendar cal = Calendar.getInstance();
				// The offset is whole days; toSubtract turns 10 into -10. A null initialDate
				// counts from the server date.
				int numberOffset = Util.atoi(offset);
				if(toSubtract) {
					numberOffset = -numberOffset;
				}
				if(null == initialDate) {
					cal.setTime(_serverDate);
				} else {
					Date initialFormattedDate = _dateFormatter.parse(initialDate);
					cal.setTime(initialFormattedDate);
				}
				cal.add(Calendar.DATE, numberOffset);
				effectiveDate =cal.getTime();
			} catch (Exception e) {
				if ( log.isErrorEnabled() ) {
					log.error("Exception while getCalculatedDate : " + e);
				}
			}
			return _dateFormatter.format(effectiveDate);
		}


		/*
		 * Get Next object ResourceObject.
		 */
		@Override
		public ResourceObject getNextObject() throws ConnectorException {
			ResourceObject object = null;
			Employee id = null;
			try {
				Object nextObject = _objectNames.next();
				// The element type depends on the mode. Partition runs, and delta runs with a
				// stored last aggregation date and no filter BAPI, yield String ids that are
				// fetched one by one. Every other run yields prebuilt Employee objects.
				if ( _isPartitionAggregation ||
				((_isDeltaAggregation) && (Util.isNullOrEmpty(_aggregationFilterBapi)) && (Util.isNotNullOrEmpty(_lastAggregationDate)))) {
					LoggerUtil.setNativeIdentity((String)nextObject);
					object = getObject("account", (String)nextObject, null);
				} else {
					id = (Employee)nextObject;
					LoggerUtil.setNativeIdentity(id.getEmployeeId());
					// Full and filtered runs already carry status and action dates, so the account
					// is built directly with the rule state.
					object = buildAccountObject(_destination, _schema, id, getRuleState());
				}

				if ( object == null ) {
					if ( _isPartitionAggregation ||
							((_isDeltaAggregation) && (Util.isNullOrEmpty(_aggregationFilterBapi)) && (Util.isNotNullOrEmpty(_lastAggregationDate)))) {
						// Null objects are counted as skipped; close() logs the total.
						_skippedEmployeeIds.add((String) nextObject);
					} else {
						_skippedEmployeeIds.add(id.getEmployeeId());
					}
				}
				return object;
			} catch( ConnectorException e) {
				// ConnectorException becomes RuntimeException because next() cannot throw checked
				// exceptions; other exceptions are wrapped as ConnectorException, which next()
				// wraps in turn.
				throw new RuntimeException(e);

			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		}

		@Override
		public ResourceObject next() {
			ResourceObject obj = null;
			try {
				// Loops past null objects so callers only see built accounts; returns null once
				// the ids run out.
				while(obj == null && _objectNames.hasNext()) {
					obj = getNextObject();
				}
			} catch(ConnectorException e) {
				throw new RuntimeException(e);
			}
			return obj;
		}

		@Override
		public void close() {
			try{
				// Stores the server date as the last aggregation date for the next delta run, even
				// after a failed run, then releases the function handles.
				setLastAggregationDate();
				cleanAllBapiHandles();
			} catch(ConnectorException e) {
				throw new RuntimeException("Exception in the clean bapi handles " + e.getMessage() +
						" for application " + _applicationName);
			}
			if ( log.isDebugEnabled() )
			log.debug("Employee ids Skipped during aggregation of application " + _applicationName + " is: " + _skippedEmployeeIds);
			if ( log.isInfoEnabled() ) {
			log.info("Employee ids count skipped during aggregation of application " + _applicationName + " is: " + _skippedEmployeeIds.size());
			// Ids selected minus ids skipped.
			int aggregationCount = (_employeeIdList.size() - _skippedEmployeeIds.size());
			log.info("Final account aggregation count of application " + _applicationName + " is: " + aggregationCount);
			}
			if( _supervisorCache != null )
   			   {
   			     _supervisorCache.clear();
   			   }
   			   // The supervisor caches are dropped; the org, job and position caches stay until
   			   // the next iterator replaces them.
   			   _supervisorCache = null;

   			   if( _supervisorJSONDataCache != null )
   			   {
   				  _supervisorJSONDataCache.clear();
   			   }
   			   _supervisorJSONDataCache = null;

               try {
                     // Failures for non-active statuses surface here, after the date was stored.
                     if(Util.isNotNullOrEmpty(_aggregationErrorMessage.toString())) {
                           _aggregationErrorMessage.append(". Please check the logs for more details.");
                           throw new RuntimeException(_aggregationErrorMessage.toString());
                     }
               }  catch (RuntimeException exception) {
                     throw exception;
               }
		}

		/**
		 *
		 * Storing the aggregation date
		 */
		public void setLastAggregationDate() {
			try {
				Application app = getApplication();
				Map<String, Object> attrMap = new HashMap<String, Object>();
				Attributes<String, Object> applicationAttributes = null;
				// yyyyMMdd from the server clock, matching what getLastAggregationDate reads and
				// getDeltaIds compares with AEDTM and BEGDA.
				attrMap.put("lastAggregationDate", _dateFormatter.format(_serverDate));
				app.setAttribute("deltaAggregation", attrMap);
				if ( log.isDebugEnabled() ) {
					applicationAttributes = app.getAttributes();
					if(null != applicationAttributes) {
					log.debug("Setting value for lastAggregationDate " + applicationAttributes.getString("deltaAggregation"));
					}
				}
			} catch (Exception e) {
				if ( log.isErrorEnabled() ) {
					log.error("Exception during close method " + e);
				}
			}
		}
}


	/**
	 * One PERNR with its status and action dates from PA0000 or the filter BAPI; the status picks
	 * the org data source and the date used for the BAPIs, and future hires use their action
	 * period as interval.
	 */
	protected class Employee {

		private String _employeeId;
		private EmploymentStatus _status;
		private String _actionStartDate;
		private String _actionEndDate;
		/**
		 * Parsed action start, set only when STAT2 matched the active code.
		 */
		private Date _date;

		/**
		 * Takes either an explicit employee status or the stat2 field code;
		 * a non-empty stat2 code decides the status.
		 *
		 * @throws ParseException
		 */
		public Employee(String employeeid, EmploymentStatus status, String actionStartDate, String actionEndDate, String stat2) throws ParseException {
			this._employeeId = employeeid;
			this._actionStartDate = actionStartDate;
			this._actionEndDate = actionEndDate;
			// A non-empty STAT2 overrides the status argument: the active code becomes FUTURE when
			// the start is after the server timestamp, else ACTIVE, and the other codes map to
			// their own constants; an unmatched code leaves the status null.
			if(Util.isNotNullOrEmpty(stat2)) {
				if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.ACTIVE.toString(), stat2)) {
					this._date = _dateFormatter.parse(actionStartDate);
					if( null != _serverDate && this._date.after(_serverDate) ) {
						// valueOf(name()) returns the same constant as FUTURE itself.
						this._status = EmploymentStatus.valueOf(EmploymentStatus.FUTURE.name());
					} else {
						this._status = EmploymentStatus.valueOf(EmploymentStatus.ACTIVE.name());
					}
				}
				else if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.WITHDRAWN.toString(), stat2)) {
					this._status = EmploymentStatus.valueOf(EmploymentStatus.WITHDRAWN.name());
				}
				else if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.INACTIVE.toString(), stat2)) {
					this._status = EmploymentStatus.valueOf(EmploymentStatus.INACTIVE.name());
				}
				else if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.RETIREE.toString(), stat2)) {
					this._status = EmploymentStatus.valueOf(EmploymentStatus.RETIREE.name());
				}
			} else {
				this._status = status;
			}
		}

		public String getEmployeeId() {
			return this._employeeId;
		}

		public String getStatus() {
			// Returns the constant name, such as FUTURE, which employeeDetails and setIntervals
			// compare as text.
			return this._status.name();
		}

		public EmploymentStatus getStatusCode() {
			return this._status;
		}

		public String getActionStartDate() {
			return this._actionStartDate;
		}

		public String getActionEndDate() {
			return this._actionEndDate;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(this.getClass().getName());
			result.append(" Object ==> ");
			result.append(" Employee Id: ");
			result.append(this._employeeId);
			// The status is printed only when both action dates are present; the code part prints
			// the STAT2 code through toString.
			if(null != this._status && null != this._actionStartDate && null != this._actionEndDate) {
				result.append(" Employment Status: ");
				result.append(this._status.name());
				result.append(" Employment Status Code: ");
				result.append(this._status);
			}
			if(null != this._actionStartDate) {
				result.append(" Action start date: ");
				result.append(this._actionStartDate);
			}
			if(null != this._actionEndDate) {
				result.append(" Action end date: ");
				result.append(this._actionEndDate);
			}
			return result.toString();
		}
	}
}
