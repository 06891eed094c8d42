/*
 * Builds account objects for HR employees by combining two remote APIs. OData REST queries
 * classify user ids as active, inactive or future-dated, or as changed since the last run. SOAP
 * CompoundEmployee queries then fetch full records for pages of those ids, and a response parser
 * turns each record into a map that becomes a resource object. iterateObjects must run
 * resetServerDateFields first, then build both clients and fill the id lists; the inner iterator
 * then drains the lists one page per query. getObject follows the same path for a single person
 * id. The lists, flags, current type, paging link and cached server dates live in unsynchronized
 * fields that these steps share.
 */
package branobex.connector.successfactors;

import com.successfactors.sfapi.fault.SFWebServiceFault;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.SFObject;

import connector.common.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.successfactors.dto.UserDetails;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.connector.successfactors.sfapi.SuccessFactorsResponseParser;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapApi;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapXmlParser;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;
import branobex.tools.SensitiveTraceReturn;

/**
 * Holds the configuration read in the constructor and the working state that one aggregation or
 * getObject run builds up. Because the id lists shrink as pages are consumed, an instance carries
 * state from one call to the next.
 */
public class SuccessFactorsAccountAggregator {
    /**
     * Set by each getODATAUserList call. parseJsonArray reads it to decide whether a returned
     * person id goes into the active person id set.
     */
    private boolean isactive;
    private static Log log = LogFactory.getLog(SuccessFactorsAccountAggregator.class);
    /**
     * Delta query templates. The %s takes the OData base URL, and each filter ends with its
     * timestamp field name, so populateDelta appends an encoded " ge ... and ... le ..." range
     * straight after it.
     */
    private static final String EMP_JOB_ENTITY_DELTA_QUERY = "%sEmpJob?$format=json&$select=userId&$filter=lastModifiedDateTime";
    private static final String EMP_EMPLOYMENT_ENTITY_DELTA_QUERY = "%sEmpEmployment?$format=json&$select=userId&$filter=lastModifiedDateTime";
    private static final String USER_ENTITY_DELTA_QUERY = "%sUser?&$format=json&$select=userId,lastModifiedWithTZ&$filter=lastModifiedWithTZ";
    /**
     * Cut-off used by the latest delta run. setLastAggregationDate stores it as
     * lastAggregationCutOffTime, and the next delta run reads it back to tell which future-dated
     * ids it has already covered.
     */
    private String oldCutOffDateStr;
    /**
     * Copy of the active ids returned by OData. prepareMissingPersonIdsList removes every id the
     * SOAP parser reported, so whatever remains had no usable SOAP record.
     */
    private List<String> _activeOdataUserList;
    /**
     * These regexes are applied to the raw XML text of a record in getUserTimeStampData. The
     * reluctant group matches each tag pair on its own, so repeated find() calls return every
     * occurrence.
     */
    private static final Pattern PATTERN_START_DATE = Pattern.compile("<start_date>(.+?)</start_date>");
    private static final Pattern PATTERN_MODIFIED_DATE = Pattern.compile("<last_modified_on>(.+?)</last_modified_on>");
    private static final Pattern PATTERN_USER_ID = Pattern.compile("<user_id>(.+?)</user_id>");

    /**
     * Key the parser sets in a parsed record for a future-dated row. createRoList clears any
     * record that carries it.
     */
    private static final String FUTURE_USER = "futureUser";

    /**
     * Millisecond UTC form. It parses SOAP last_modified_on values and prints the bounds of the
     * delta modification-time queries.
     */
    private static final DateTimeFormatter TO_DATE_TZFORMATTER = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Seconds-only UTC form. It is used for OData datetime literals, the cached server timestamp
     * and the stored aggregation times.
     */
    private static final DateTimeFormatter TO_DATE_TZFORMATTER_ODATA = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final DateTimeFormatter TO_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Maps person id to user id for inactive records that were skipped because their termination
     * fell outside the offset window. During a FUTURE page, a future record for one of these
     * persons moves the user id to _terminatedFutureHireList.
     */
    private Map<String, String> _terminatedUserMap = new HashMap<String, String>();
    /**
     * User ids that a terminated-then-rehired check has queued. processTerminatedWithFutureHire
     * pages through them as INACTIVE once the future list is empty, with _isTerminatedFutureHire
     * set to true for that call.
     */
    private List<String> _terminatedFutureHireList = new ArrayList<String>();
    private boolean _isTerminatedFutureHire = false;

    private SuccessFactorsSoapApi _soapApi;
    private SuccessFactorsRestApi _restApi;
    private Application _app;
    /**
     * While this is false, getAggregationQueryString builds a fresh query from the next ids on
     * every call and resets _querySessionId.
     */
    private boolean _initialPageFetched = false; // flag used to check if
    // first page/chunk is fetched
    // or not.
    private String _querySessionId;
    private boolean _hasMore = true;
    private SuccessFactorsResponseParser _sfapiResponseParser;
    private Filter _filter;
    private Map<String, Object> _options;

    // Config parameter varaibles
    private String _privateKey;
    private String _userName;
    private String _baseURL;
    private String _clientID;
    private String _companyID;
    private String _password;
    private String _soapURL;
    private String _soapVersion;
    /**
     * Filled by getConfigParameter and handed to the REST client constructor. The OData query
     * builders also read restOdataUrl from it, so getConfigParameter must run before any of them.
     */
    Map<String, String> sfConfigMap = new HashMap<String, String>();
    /**
     * Connector used by saveMasterData to set and persist connector state.
     */
    AbstractConnector _sfObj;
    private String _restAPIVersion;

    private SFMasterData _sfMasterData;
    boolean _skipContingentWorkers = false;
    private String apiTimeout;
    /**
     * Number of ids put into one CompoundEmployee query, and the page size passed to the SOAP
     * query. The constructor turns a blank or 0 value into 200, and checkPageSize rejects negative
     * values and values above 800.
     */
    private int _pageSize;

    /**
     * Static cache of master-data code mappings, shared by all instances. The iterator's close and
     * getObject's finally block set it to null, so the next run fetches it again.
     */
    private static Map<CodeNameEnum, Map<String, String>> sfMasterDataMappings;

    private boolean _isAggregationDone;
    /**
     * Person ids passed to the parser on every record. createRoList removes a person from it when
     * that person's future record is queued for the terminated-future-hire pass.
     */
    public List<String> _personIdList = null;
    /**
     * Live work lists. getCSVList removes ids from the front of whichever list is being paged, so
     * each list shrinks to empty as the iterator advances. The Copy list keeps the full active set
     * for later lookups.
     */
    private List<String> _activeUserList;
    private List<String> _activeUserListCopy;
    private List<String> _inactiveUserList;
    public List<String> _inactiveUserWithNoJobInfoList;
    private List<String> _inactiveUserWithNoPersonalInfo;
    private List<String> _futureUserList;
    private List<String> futurePersonIdList;
    private List<String> _noDataUserList; // list of users who don't have data
    // on server
    private boolean _getActiveUser = true;
    private boolean deltaAggregationMode;

    /**
     * Day counts that bound the future-hire and termination windows. odataInClauseSize is the
     * largest number of ids placed in one OData "in" filter; processIds and processUserList lower
     * it by 50 when a request fails with 414.
     */
    private long _offsetFuture = 30;
    private long _offsetTermination = 30;
    private int odataInClauseSize = 100;

    /**
     * Ids that getCSVList took for the current SOAP page. The parser receives it, a transport
     * error records it as missing, and createRoList clears it after each page.
     */
    public List<String> _currentListInExecution = new ArrayList<String>();
    public SuccessFactorsStatisticMeter _statisticMeter;
    private boolean _aggregate_future_hires;
    private boolean _aggregate_inactive_employees;
    /**
     * Server time values set by resetServerDateFields from the TimeZone entity. They hold the
     * instant parsed as GMT, the raw timestamp text used in OData and delta bounds, and the date
     * part before 'T' that is used for day-based windows.
     */
    public Date _serverDateFormatted;
    public String _next;
    private String _apiServerUrl;
    private boolean _isPartialRo;
    private String _userId;
    public String _serverDateOdataTS;
    public String _serverDateAbsolute;
    public boolean isGetObjectOperation = false;
    String OBJECT_TYPE = "ObjectType";
    private boolean _isProvisionOperation;
    /**
     * Set when a SOAP query or record fails with a message containing "Transport error". The
     * iterator's close then throws, listing the user ids that were affected.
     */
    private boolean isTransportErrorOccured = false;

    public boolean getIsProvisionOperation() {
        return _isProvisionOperation;
    }

    public void setIsProvisionOperation(boolean _isProvisionOperation) {
        this._isProvisionOperation = _isProvisionOperation;
    }


    /* enum for different list types being processed */

    public TYPE currentType = null;

    /**
     * Kind of list being paged. It chooses the OData filter in getODATAUserList, how
     * parseJsonArray files returned ids, and how createRoList treats each parsed record.
     */
    public enum TYPE {
        ACTIVE, INACTIVE, FUTURE, GETOBJECT
    }

    /**
     * Static maps, so the overrides that updateOdataEventCodeMap applies stay in place for every
     * later instance in the same JVM. FUTURE_EVENT_KV_MAP values feed the OData "jobInfoNav/event
     * in" filter for future hires.
     */
    private static final Map<String, String> FUTURE_EVENT_KV_MAP = new HashMap<String, String>();
    private static final Map<String, String> EMPL_STATUS_KV_MAP;
    /**
     * Application attribute holding a map of overrides for the two maps above.
     */
    private static final String EVENT_KV_MAP = "odataEventOptionIdMap";
    private boolean skipApiAuthorization = false;
    private boolean isAggregateOperation = false;
    /**
     * Filled by parseJsonArray with the user name and employment status of each returned user id.
     * getUserDetails removes an entry as it reads it.
     */
    private Map<String, UserDetails> userDataMap;
    /**
     * Set by getCSVList to the number of ids still left in the list it last paged. The iterator
     * keeps fetching pages while this is above zero.
     */
    private int currentProcessingListSize;//current users count that we are processing in iterator

    /* Populate future event and employee status maps*/
    static {
        // Default event ids for future-hire events. An override replaces a value only when its key
        // matches one of these keys exactly.
        FUTURE_EVENT_KV_MAP.put("Hire", "3669");
        FUTURE_EVENT_KV_MAP.put("Rehire", "3676");
        FUTURE_EVENT_KV_MAP.put("SCWK", "30768");

        EMPL_STATUS_KV_MAP = new HashMap<String, String>();
        // Comma-separated option ids. Whitespace around the commas is trimmed where the lists are
        // compared or sent. validateEmployeeStatusMap rejects any value that appears in both lists
        // when inactive aggregation is on.
        EMPL_STATUS_KV_MAP.put("EmplStatus-ActiveOptionIds", "4595,4603,4596,4597,4599");
        EMPL_STATUS_KV_MAP.put("EmplStatus-InActiveOptionIds", "4601,4602,4598,4600");
    }

    /**
     * Receives client-build failures during iterateObjects instead of letting them propagate
     * directly.
     */
    private IMSFExceptionHandlerService sfExceptionHandler;

    /**
     * Reads configuration only; it makes no remote calls. A non-numeric offset or page size
     * attribute throws NumberFormatException here, from Long.parseLong or Integer.parseInt.
     */
    public SuccessFactorsAccountAggregator(Application app, AbstractConnector successFactorConnectorImpl) {
        _app = app;

        // ========== get pageSize value
        _skipContingentWorkers = _app.getBooleanAttributeValue("skipContingentWorkers");
        // Both offsets go through getOffsetValue, so a blank attribute gives 30 days and "0" gives
        // 0.
        String futureOffsetValue = _app.getStringAttributeValue("futureOffset");
        String inactiveOffsetValue = _app.getStringAttributeValue("inactiveOffset");
        _offsetFuture = getOffsetValue(futureOffsetValue);
        _offsetTermination = getOffsetValue(inactiveOffsetValue);
        _aggregate_future_hires = _app.getBooleanAttributeValue("aggregate_future_hires");
        _aggregate_inactive_employees = _app.getBooleanAttributeValue("aggregate_inactive_employees");
        // Example: attribute "500" gives 500; blank or "0" gives 200; "-5" is kept here and
        // rejected later by checkPageSize when a client is built.
        String pageSize = getAggregationPageSize();

        if (Util.isNotNullOrEmpty(pageSize)) {
            _pageSize = Integer.parseInt(pageSize);
            if (_pageSize == 0) {
                _pageSize = 200;
                log.info("Page size is set to 0,Setting the default size as 200");
            }
        } else {
            _pageSize = 200;
        }
        _soapApi = null;

        _sfObj = successFactorConnectorImpl;
        _sfMasterData = new SFMasterData(app);
        _statisticMeter = new SuccessFactorsStatisticMeter(app);
        userDataMap = new HashMap<String, UserDetails>();

        // Applies the configured event and status overrides to the static maps before any query
        // uses them.
        this.updateOdataEventCodeMap();
        // An attribute value of 0 becomes the default of 100 ids per "in" clause.
        this.setUserListPayloadSize(_app.getIntAttributeValue("odataInClauseSize"));

        sfExceptionHandler = new SFExceptionHandlerService();

    }

    public void setUserListPayloadSize(
            int odataInClauseSize) {
        // A value of 0 is replaced by 100. Any other value, including a negative one, is stored as
        // given.
        this.odataInClauseSize = (odataInClauseSize == 0) ? 100 : odataInClauseSize;

    }

    /**
     * Splits both lists on commas with optional surrounding spaces, so "4595, 4603" yields two
     * ids. It throws a configuration error with a detail key and a suggestion key as soon as an
     * active id is also an inactive id. The check runs only when inactive employees are
     * aggregated.
     */
    private void validateEmployeeStatusMap() throws InvalidConfigurationException {
        if (_aggregate_inactive_employees) {
            List<String> inactiveEmplStatusList = Arrays.asList(EMPL_STATUS_KV_MAP
                    .get("EmplStatus-InActiveOptionIds").trim().split("\\s*,\\s*"));
            for (String value : Arrays.asList(EMPL_STATUS_KV_MAP.get("EmplStatus-ActiveOptionIds").trim()
                    .split("\\s*,\\s*"))) {
                // The inactive list is built once before the loop, and each active value is looked
                // up in it; the first shared value stops the check.
                if (inactiveEmplStatusList.contains(value)) {
                    InvalidConfigurationException e = new InvalidConfigurationException();
                    e.setDetailedError("aggregate_successfactor_invalid_emplstatus_conf_error");
                    e.setPossibleSuggestion("aggregate_successfactor_invalid_emplstatus_conf_suggestion");
                    throw e;
                }
            }
        }
    }

    /**
     * Copies every non-blank override value. A key already present in FUTURE_EVENT_KV_MAP replaces
     * that event id. Any key starting with "emplstatus", in any case, is stored in
     * EMPL_STATUS_KV_MAP, but only the two exact keys "EmplStatus-ActiveOptionIds" and
     * "EmplStatus-InActiveOptionIds" are read later.
     */
    private void updateOdataEventCodeMap() {
        if (_app.getAttributeValue(EVENT_KV_MAP) != null) {
            Map<String, String> attrMap = (Map<String, String>) _app.getAttributeValue(EVENT_KV_MAP);
            if (attrMap.keySet() != null) {
                Iterator<String> iterator = attrMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = attrMap.get(key);
                    if (!StringUtils.isBlank(value)) {
                        // Future-event keys are checked first, so a key can never land in both
                        // maps.
                        if (FUTURE_EVENT_KV_MAP.containsKey(key)) {
                            FUTURE_EVENT_KV_MAP.put(key, value);
                        } else if (key.toLowerCase().startsWith("emplstatus")) {
                            EMPL_STATUS_KV_MAP.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param pageSize
     * @throws ConnectorException
     */
    private void checkPageSize(int pageSize) throws ConnectorException {
        // Accepts 0 through 800 inclusive. The constructor has already turned 0 into 200, so in
        // practice the accepted range here is 1 to 800.
        if (pageSize < 0 || pageSize > 800) {
            throw new ConnectorException("aggPageSize must be in range of 1 to 800");

        }
        log.info("Page size = " + pageSize + " For Application =" + _app.getName());

    }

    /**
     * @param attribute
     * @return
     */
    private String getApplicationAttributes(String attribute) {
        return _app.getAttributes().getString(attribute);
    }

    /**
     * @return
     * @throws ConnectorException
     */
    private SuccessFactorsSoapApi initializeSFApi() throws ConnectorException {
        // Defaults to SOAP version v1 and a timeout of "5" (minutes, as the log in
        // getConfigParameter shows) when the attributes are absent.
        _soapVersion = this.getApplicationAttributes("soapApiVersion");
        apiTimeout = this.getApplicationAttributes("apiTimeout");

        if (_soapVersion == null) {
            _soapVersion = "v1";
        }

        // Setting default timeout time to 5 min.
        if (null == apiTimeout) {
            apiTimeout = "5";
        }

        // The endpoint is baseUrl followed by "/sfapi/", the version and "/soap"; with defaults,
        // that is baseUrl plus "/sfapi/v1/soap".
        _soapURL = this.getApplicationAttributes("baseUrl") + "/sfapi/" + _soapVersion + "/soap";

        log.debug("SOAP url being fired is ------->" + _soapURL);
        // Loads and validates the credentials the SOAP client constructor needs. It throws a
        // configuration error if any required attribute is blank.
        getConfigParameter();
        return new SuccessFactorsSoapApi(_soapURL, _companyID, _userName, _password, apiTimeout);
    }

    /**
     * @return
     */
    private String getAggregationPageSize() {
        return this.getApplicationAttributes("aggPageSize");
    }

    /**
     * Consumes up to _pageSize ids from the front of listToProcess through getCSVList and builds
     * one CompoundEmployee query for them. Example: ids [a,b,c] with page size 2 and server date D
     * give "... where isContingentWorker in('true','false') and effective_end_date >=
     * to_date('D','yyyy-mm-dd') and user_id IN('a','b') ORDER BY start_date DESC", leaving [c] in
     * the list.
     */
    private String createQueryString(List<String> listToProcess, TYPE type) throws ConnectorException {
        String queryString = null;
        String usersList = null;
        _app.getAttributes();

        if (Util.isEmpty(listToProcess)) {
            throw new ConnectorException("No query can be created as list is empty ");
        }

        // This removes ids from the caller's list. A list given to this method is therefore worked
        // off page by page.
        usersList = getCSVList(listToProcess, _pageSize);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // Requires resetServerDateFields to have set _serverDateFormatted. The date is formatted
        // in the JVM default time zone.
        String formattedDate = formatter.format(_serverDateFormatted);

        String contingentQueryCondition = " isContingentWorker in('true','false') and ";
        String baseQuery = "select person,personal_information,address_information,"
                + "email_information,phone_information,employment_information,job_information"
                + " from CompoundEmployee";
        String condition = "  user_id IN(" + usersList + ") ORDER BY start_date DESC";
        String whereString = " where ";

        String effectiveDateQuery = " effective_end_date >= to_date('" + formattedDate + "','yyyy-mm-dd') and ";
        String effectiveDateQueryForFuture = " effective_end_date >= to_date('" + formattedDate
                + "','yyyy-mm-dd') and ";
        String finalCondition = null;
        if (type == TYPE.FUTURE) {
            finalCondition = effectiveDateQueryForFuture + condition;
        } else {
            finalCondition = effectiveDateQuery + condition;
        }

        // When contingent workers are not skipped, the query names both isContingentWorker values
        // explicitly; when they are skipped, the query has no isContingentWorker condition at all.
        if (!_skipContingentWorkers) {
            queryString = baseQuery + whereString + contingentQueryCondition + finalCondition;
        } else {
            queryString = baseQuery + whereString + finalCondition;
        }
        return queryString;
    }

    /**
     * Creates the SOAP client lazily on the first page. It returns null only when
     * _initialPageFetched is true, and createSFObject rejects a null query.
     */
    private String getAggregationQueryString(List<String> list, TYPE type) throws ConnectorException {
        String queryString = null;

        if (_soapApi == null) {
            _soapApi = this.initializeSFApi();
        }

        // The branch that builds a query also sets _querySessionId to null before the query runs.
        if (!_initialPageFetched) {

            queryString = createQueryString(list, type);
            checkQueryString(queryString);
            _querySessionId = null;
        } else if (log.isInfoEnabled()) {
            log.info("Aggregating next page using querySessionId -" + _querySessionId);
        }

        return queryString;
    }

    /**
     * @param queryString
     * @throws ConnectorException
     */
    private void checkQueryString(String queryString) throws ConnectorException {
        if (Util.isNullOrEmpty(queryString)) {
            if (log.isDebugEnabled()) {
                log.debug("No query generated while aggregation ");
                log.debug("QueryString is " + queryString);
            }
            throw new ConnectorException("No query generated while aggregation.");
        }
    }

    /**
     * Runs one SOAP query for a page and returns the records stored under "data", or null. On a
     * fault with error code INVALID_SESSION it rebuilds the client and retries the same query
     * once. Other faults and remote errors are wrapped in ConnectorException. A "Transport error"
     * is recorded rather than thrown, so that page yields no records.
     */
    private SFObject[] createSFObject(String queryString) throws ConnectorException {
        Map<String, Object> aggData = null;
        SFObject[] data = null;

        checkQueryString(queryString);

        try {

            // The page size is sent as text, so with _pageSize 200 the API receives "200".
            aggData = _soapApi.query(queryString, Util.itoa(_pageSize));

        } catch (com.successfactors.sfapi.server.SFWebServiceFaultException e) {

            boolean isSessionInactive = false;
            try {
                // The retry reuses the same query string, so the ids already removed from the work
                // list are fetched by the second attempt.
                isSessionInactive = isSessionInactive(e);

                if (isSessionInactive) {
                    _soapApi = initializeSFApi();
                    aggData = _soapApi.query(queryString, Util.itoa(_pageSize));
                }

            } catch (RemoteException ex) {
                throw new ConnectorException(ex);
            } catch (com.successfactors.sfapi.server.SFWebServiceFaultException ex) {
                throw new ConnectorException(ex);
            }
            // A fault that is not an invalid session is rethrown only after the session check,
            // wrapping the original fault.
            if (!isSessionInactive) {
                throw new ConnectorException(e);
            }

        } catch (RemoteException re) {
            throw new ConnectorException(re);
        } catch (Exception re) {
            // Marks the run as failed and records the current page's ids. Aggregation then
            // continues with a null result, and close reports the failure at the end.
            if (re.getMessage().contains("Transport error")) {
                isTransportErrorOccured = true;
                _statisticMeter.addTotrasportErrorMissingUserIDs(_currentListInExecution);
                log.error(re.getMessage(), re);
            } else {
                throw new ConnectorException(re);
            }
        }

        // A response without a "data" entry, or an empty map, leaves the result null. createRoList
        // treats a null result as a page with no records.
        if (!Util.isEmpty(aggData)) {
            Object sfArrayObj = aggData.get("data");
            if (null != sfArrayObj) {
                data = (SFObject[]) sfArrayObj;
            }
        }

        return data;
    }

    /**
     * <p>
     * Checks whether the fault reports an invalid session (error code
     * INVALID_SESSION).
     * </p>
     * 
     * @param e
     * @return
     * @throws SFWebServiceFaultException
     * @throws RemoteException
     */
    private boolean isSessionInactive(com.successfactors.sfapi.server.SFWebServiceFaultException e)
            throws com.successfactors.sfapi.server.SFWebServiceFaultException, RemoteException {
        // Returns false when the fault has no message or no nested fault. The error code is
        // compared without regard to case.
        boolean isSessionInvalid = false;

        SFWebServiceFault fault = e.getFaultMessage();
        if (null != fault) {
            com.successfactors.sfapi.fault.SFWebServiceFaultException exception = fault.getSFWebServiceFault();
            if (null != exception) {
                String errorMessage = exception.getErrorCode();
                if (errorMessage.equalsIgnoreCase("INVALID_SESSION")) {
                    isSessionInvalid = true;
                }
            }
        }
        return isSessionInvalid;
    }

    /**
     * @param data
     * @return
     * @throws ConnectorException
     */
    private List<ResourceObject> createRoList(SFObject[] data, TYPE type)
            throws ConnectorException {

        // Converts one page of SOAP records into resource objects according to type. A record that
        // throws while it is handled is logged and skipped, unless its message contains COE00020,
        // which stops the whole run. Future and inactive objects get IIQDisabled true, active ones
        // false; partial objects never get the attribute.
        List<ResourceObject> roList = new ArrayList<ResourceObject>();
        boolean isIIQDisabled = false;
        _isPartialRo = false;

        // GETOBJECT falls into the false default here; getObject sets IIQDisabled on its own
        // result afterwards.
        if (type == TYPE.FUTURE || type == TYPE.INACTIVE) {
            isIIQDisabled = true;
        }
        Map<String, Object> parsedRecord = null;
        Schema schema = _app.getSchema("account");
        ResourceObject ro;
        if (null != data) {
            for (SFObject obj : data) {

                try {
                    // The parser receives the page's ids and the person id list, so it can report
                    // which user ids it saw and read the shared lists.
                    parsedRecord = _sfapiResponseParser.parse(obj, _currentListInExecution, _personIdList, type);

                    String personIdFuture = null;
                    if (!(Util.isEmpty(parsedRecord))) {
                        personIdFuture = (String) parsedRecord.get("PersonID");
                    }

                    // A future record for a person that processInactive skipped as out-of-window
                    // means a terminated person was rehired. The old user id is queued for the
                    // terminated-future-hire pass, the person is dropped from _personIdList, and
                    // the record is emptied so no future object is built.
                    if (!(Util.isEmpty(personIdFuture)) && _terminatedUserMap.containsKey(personIdFuture)
                            && type == TYPE.FUTURE) {
                        if ((parsedRecord.get(FUTURE_USER)) != null) {
                            _terminatedFutureHireList.add(_terminatedUserMap.get(personIdFuture));
                            _personIdList.remove(personIdFuture);
                            parsedRecord.clear();
                        }
                    }

                    // Any record the parser flags as future-dated is dropped from this page.
                    if (parsedRecord.get(FUTURE_USER) != null) {
                        parsedRecord.clear();

                    } else if (type == TYPE.ACTIVE || type == TYPE.FUTURE) {

                        if (!(Util.isEmpty(parsedRecord)) && Util.isNotNullOrEmpty((String) parsedRecord.get("PersonID"))){
                            generateStatisticData((String) parsedRecord.get("PersonID"), type);
                            ro = buildResourceObject(schema, parsedRecord);
                            if (ro != null) {
                                // createPartialRo sets _isPartialRo; it is checked here and then
                                // reset so it does not carry over to the next record.
                                if (!_isPartialRo) {
                                    ro.setAttribute("IIQDisabled", isIIQDisabled);
                                }
                                _isPartialRo = false;
                                roList.add(ro);
                            }
                        }

                    } else if (!(Util.isEmpty(parsedRecord)) && type == TYPE.INACTIVE) {

                        if (Util.isNotNullOrEmpty((String) parsedRecord.get("PersonID"))){
                            
                            generateStatisticData((String) parsedRecord.get("PersonID"), type);
                            
                            // During aggregation, inactive records must fall inside the
                            // termination window. getObject builds the record without that check.
                            if (!isGetObjectOperation) {
                                processInactive(schema, parsedRecord, roList, obj, isIIQDisabled);
                            } else {
                                processInactiveForGetObject(schema, parsedRecord, roList, obj, isIIQDisabled);
                            }
                        }else if (log.isInfoEnabled()){
                            log.info("Skipping the account record who have sfobjectID as["+obj.getSFObjectChoice_type0().getId()+"] . it does not have PersonID.");
                        }
                    }

                } catch (Exception e) {

                    // COE00020 becomes a ConnectorException carrying only the message. Transport
                    // errors record the page's ids. In both of the non-stopping cases the record
                    // is logged and the loop moves on.
                    if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE00020")) {
                        throw new ConnectorException(e.getMessage());
                    }
                    
                    else if (e.getMessage().contains("Transport error")){
                        _statisticMeter.addTotrasportErrorMissingUserIDs(_currentListInExecution);
                        log.error(e.getMessage(), e);
                    }

                    if (log.isErrorEnabled()) {
                        log.error(
                                "Exception in aggregation with getNextPage method.The error details are:- "
                                        + e.getMessage(), e);
                    }
                }
            }
        }
        // The ids are cleared after every page, including one with no records, so the next page
        // starts with an empty set.
        _currentListInExecution.clear();
        return roList;
    }

    /**
     * @param personId
     * @param Type
     */
    public void generateStatisticData(String personId, TYPE Type) {
        // Passes the inactive no-job-info and no-personal-info lists on every inactive record, not
        // only the record's own person id.
        if (Type == TYPE.ACTIVE) {
            _statisticMeter.addToActivePersonIDList(personId);
            _statisticMeter.addToActivePersonIdSet(personId);
        }
        if (Type == TYPE.FUTURE) {
            _statisticMeter.addToFuturePersonIDList(personId);
        }

        if (Type == TYPE.INACTIVE) {
            _statisticMeter.addToInactivePersonIDList(personId);
            _statisticMeter.addToNoJobDataInActivePersonIDList(_inactiveUserWithNoJobInfoList);
            _statisticMeter.addToNoPersonalInfoPersonIDList(_inactiveUserWithNoPersonalInfo);
        }

    }

    private List<ResourceObject> getNextPage(Filter filter, List<String> list, TYPE type) throws ConnectorException {
        // The query builder removes the next page of ids from list before the query runs, so after
        // this call the list is shorter by up to _pageSize.
        String queryString = getAggregationQueryString(list, type);
        SFObject[] sfObjects = createSFObject(queryString);
        
        return createRoList(sfObjects, type);
        
    }

    /**
     * @param schema
     * @param parsedRecord
     * @param roList
     */
    private void processInactive(Schema schema, Map<String, Object> parsedRecord, List<ResourceObject> roList,
            SFObject obj, boolean isIIQDisabled) {
        // Keeps an inactive record only if its job start date, used as the termination date, falls
        // in the termination window, or if this is the terminated-future-hire pass, or if the
        // parser flagged isFutureRecordRemoved as true while future hires are aggregated. Any
        // other record is remembered in _terminatedUserMap and skipped. An empty record is
        // inspected for missing-section messages instead.
        ResourceObject ro = null;
        String terminationDate = null;
        boolean inOffset = false;
        if (!Util.isEmpty(parsedRecord)) {
            String personId = (String) parsedRecord.get("PersonID");
            String userId = (String) parsedRecord.get("Userid");
            Object terminationDateObject = parsedRecord.get("jobStartDate");

            // A missing or non-string jobStartDate leaves inOffset false, so the record is kept
            // only by one of the other two conditions.
            if (null != terminationDateObject && terminationDateObject instanceof String) {
                terminationDate = (String) terminationDateObject;
                inOffset = isTerminationDateInOffset(terminationDate);
            }

            // During processTerminatedWithFutureHire, every record with both ids passes regardless
            // of its date.
            if (_isTerminatedFutureHire && !Util.isEmpty(personId) && !Util.isEmpty(userId)) {
                inOffset = true;
            }

            // Read as: skip when not in the window and either the removed-future flag is absent,
            // the flag is false, or future hires are not aggregated.
            if (!inOffset
                    && (parsedRecord.get("isFutureRecordRemoved") == null || !Util.atob((String) parsedRecord
                            .get("isFutureRecordRemoved")) || !_aggregate_future_hires)) {

                if (!Util.isEmpty(personId) && !Util.isEmpty(userId)) {
                    // This map lets a later FUTURE page recognise the same person as a rehire.
                    _terminatedUserMap.put(personId, userId);
                }
                if (log.isInfoEnabled()) {
                    log.info("Skipping the account record [" + parsedRecord.get("PersonID")
                            + "] as it does not have inactive date in range of offset.");
                }
            } else {
                ro = buildResourceObject(schema, parsedRecord);
                if (ro != null) {
                    if (!_isPartialRo) {
                        ro.setAttribute("IIQDisabled", isIIQDisabled);
                    }
                    _isPartialRo = false;
                    roList.add(ro);
                }
            }
        } else {
            // An empty parse means the record failed. Its extra elements are scanned to file the
            // person id under the matching missing-data list.
            parseSFObjectToCollectError(obj);
        }

    }

    /**
     * @param schema
     * @param parsedRecord
     * @param roList
     */
    private void processInactiveForGetObject(Schema schema, Map<String, Object> parsedRecord,
            List<ResourceObject> roList, SFObject obj, boolean isIIQDisabled) {
        // Used only for getObject. The record is built whenever the parser returned data, with no
        // termination-window test.
        ResourceObject ro = null;

        if (!Util.isEmpty(parsedRecord)) {
            ro = buildResourceObject(schema, parsedRecord);
            if (ro != null) {
                if (!_isPartialRo) {
                    ro.setAttribute("IIQDisabled", isIIQDisabled);
                }
                _isPartialRo = false;
                roList.add(ro);
            }
        } else {
            parseSFObjectToCollectError(obj);
        }

    }
    /**
     * The window runs from midnight of the server date minus _offsetTermination days up to the
     * current server time. A termination exactly at the lower bound counts as inside. Example with
     * an offset of 30: D-10 is in, D-30 at midnight is in, D-31 is out. Any parse failure logs and
     * returns false.
     */
    private boolean isTerminationDateInOffset(String terminationDate) {

        boolean isTerminatedInOffset = false;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date actualTerminationDate = formatter.parse(terminationDate);
            // If the cached server date cannot be parsed, this returns 0, which puts the lower
            // bound at the epoch.
            long terminationOffsetTime = this.getEpochTimeReduced(_offsetTermination);
            Date offsetDate = new Date(terminationOffsetTime);

            isTerminatedInOffset = compareDatesWithTerminationOffset(actualTerminationDate, offsetDate);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Getting exception while converting date " + e.getMessage());
            }
        }
        return isTerminatedInOffset;
    }

    /**
     * Reads the record's id and checks each extra element's text for a "missing in
     * job_information" or "missing in personal_information" message. The first match adds the id
     * to the matching list and returns, so an id goes into at most one list per record.
     */
    private void parseSFObjectToCollectError(SFObject obj) {
        if (null != obj) {
            String personId = obj.getSFObjectChoice_type0().getId();
            if (Util.isNotNullOrEmpty(personId)) {
                OMElement[] omElement = obj.getExtraElement();
                int sizeOfOmElement = omElement.length;

                if (sizeOfOmElement > 0) {
                    for (int i = 0; i < sizeOfOmElement; i++) {
                        OMElement element = omElement[i];
                        if (null != element) {
                            String msg = element.toString();
                            // The job-information message is checked before the
                            // personal-information message, so an element that contains both is
                            // filed as missing job information.
                            if (msg.contains("missing in job_information")) {
                                _inactiveUserWithNoJobInfoList.add(personId);
                                return;
                            }
                            if (msg.contains("missing in personal_information")) {
                                _inactiveUserWithNoPersonalInfo.add(personId);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param schema
     * @param rawData
     * @return
     */
    private ResourceObject buildResourceObject(Schema schema, Map<String, Object> rawData) {
        // Returns null for a null map. Otherwise it records contingent or non-contingent
        // statistics whenever a user id is present. A map flagged isPartial becomes an incomplete
        // object holding only identity, name and future actions; any other map goes through the
        // schema's default transform.
        if (rawData == null)
            return null;

        ResourceObject partialRo = null;

        ResourceObject ro = null;
        if (!Util.isEmpty(rawData)) {
            Object futureJobInfo = rawData.get("FutureActions");
            Object patrtialObject = rawData.get("isPartial");

            Object userId = rawData.get("Userid");
            Object personId = rawData.get("PersonID");

            // The contingent flag goes through Util.otob. The user id is always counted, and the
            // person id is counted only when present.
            if (null != userId) {
                boolean isContingetntWorker = Util.otob(rawData.get("IsContingentWorker"));
                if (isContingetntWorker) {
                    _statisticMeter.addToContingentWorkerList((String) userId);
                    if (null != personId) {
                        _statisticMeter.addToContingentWorkerPersonIdList((String) personId);
                    }
                } else {
                    if (null != personId) {
                        _statisticMeter.addToNonContingentWorkerPersonIdList((String) personId);
                    }
                    _statisticMeter.addToNonContingentWorkerList((String) userId);
                }
            }

            // Only whether isPartial is present matters here; its value is not read.
            if (null != patrtialObject) {
                partialRo = createPartialRo(rawData, partialRo, futureJobInfo);
                ro = partialRo;
            }
        }
        // Also reached for an empty map, which is passed to the default transform as it is.
        if (null == partialRo) {
            ro = new ResourceObject();
            ro = AbstractConnector.defaultTransformObject(schema, rawData);
        }
        if (log.isTraceEnabled()) {
            log.trace("Printing ResourceObject" + ro);
        }
        return ro;
    }

    /**
     * @param rawMap
     * @param partialRo
     * @param futureJobInfo
     * @return
     */
    private ResourceObject createPartialRo(Map<String, Object> rawMap, ResourceObject partialRo, Object futureJobInfo) {
        // Builds an incomplete account object whose native identity is the person id. FormalName
        // and FutureActions are used only when they are strings; otherwise they are left null.
        String futureJob = null;
        String nativeIdentity = (String) rawMap.get("PersonID");
        Object displayNameObj = rawMap.get("FormalName");
        String displayName = null;

        if (displayNameObj instanceof String) {
            displayName = (String) displayNameObj;
        }

        if (futureJobInfo instanceof String) {
            futureJob = (String) futureJobInfo;
        }
        partialRo = new ResourceObject(nativeIdentity, displayName, "account");
        // Raising _isPartialRo tells the caller to skip setting IIQDisabled. The caller resets the
        // flag right after.
        partialRo.setIncomplete(true);
        _isPartialRo = true;
        fillFutureInfoInPartialRo(partialRo, futureJob);
        return partialRo;
    }

    /**
     * @param partialRo
     * @param futureJob
     * @return
     */
    private ResourceObject fillFutureInfoInPartialRo(ResourceObject partialRo, String futureJob) {

        // Sets FutureActions even when it is null.
        partialRo.setAttribute("FutureActions", futureJob);
        return partialRo;
    }

    /**
     * Validates the configuration, builds and authenticates both clients, and then checks that the
     * active and inactive status lists do not overlap. The REST client is built only if this
     * instance has none yet.
     */
    public void testConfiguration() throws ConnectorException {
        log.info("Future offset value is " + _offsetFuture);
        log.info("Inactive offset value is " + _offsetTermination);
        try {
            LoggerUtil.clearData(OBJECT_TYPE);
            getConfigParameter();
            buildSoapApiClient();
            buildRestApiClient();
            validateEmployeeStatusMap();
        } catch (InvalidConfigurationException e) {
            // Configuration errors pass through unwrapped, so their detail and suggestion keys
            // reach the caller. Any other failure is wrapped.
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * The page size check runs here as well as in buildSoapApiClient, so an out-of-range value
     * fails whichever client is built first.
     */
    @SensitiveTraceReturn
    private SuccessFactorsRestApi initializeRestApi() throws ConnectorException {

        // Check aggPageSize is in range or not (up to 800)
        this.checkPageSize(_pageSize);

        // The client takes all its settings from sfConfigMap, so getConfigParameter must have
        // filled the map before this call.
        return new SuccessFactorsRestApi(sfConfigMap);

    }

    /**
     * Reads and checks the connection attributes, throwing a configuration error for a blank
     * userName, baseUrl, password, clientID, companyId or private key. It copies them into
     * sfConfigMap for the REST client. restApiVersion is read before the OData URL is built,
     * because getRestApiUrl uses it.
     */
    protected void getConfigParameter() throws ConnectorException {
        _userName = _app.getAttributes().getString("userName");

        if (Util.isNullOrEmpty(_userName)) {
            throw new InvalidConfigurationException("User Name is required.", null, null);

        }
        if (log.isDebugEnabled()) {
            log.debug("userName=" + _userName);
        }
        sfConfigMap.put("userName", _userName);

        _restAPIVersion = this.getApplicationAttributes("restApiVersion");

        _baseURL = _app.getAttributes().getString("baseUrl");
        if (Util.isNullOrEmpty(_baseURL)) {
            throw new InvalidConfigurationException("Base Company URL is required.", null, null);
        }
        if (log.isDebugEnabled()) {
            log.debug("baseUrl=" + _baseURL);
        }
        sfConfigMap.put("baseUrl", _baseURL);

        _apiServerUrl = this.getApplicationAttributes("apiServerUrl");

        sfConfigMap.put("restOdataUrl", getRestApiUrl(_baseURL, _apiServerUrl));

        _password = _app.getAttributes().getString("password");

        if (Util.isNullOrEmpty(_password)) {
            throw new InvalidConfigurationException("Password is required", null, null);
        }
        sfConfigMap.put("password", _password);

        _clientID = _app.getAttributes().getString("clientID");
        if (Util.isNullOrEmpty(_clientID)) {
            throw new InvalidConfigurationException("Client ID is required.", null, null);
        }

        _companyID = _app.getAttributes().getString("companyId");
        if (Util.isNullOrEmpty(_companyID)) {
            throw new InvalidConfigurationException("Company ID is required.", null, null);
        }

        // The private key is read from "private_key" first and from "privateKey" when the first
        // one is blank.
        _privateKey = _app.getAttributes().getString("private_key");
        if(Util.isNullOrEmpty(_privateKey)){
            _privateKey = _app.getAttributes().getString("privateKey");
        }
        if (Util.isNullOrEmpty(_privateKey)) {
            throw new InvalidConfigurationException("Private Key is required.", null, null);
        }

        apiTimeout = _app.getAttributes().getString("apiTimeout");

        // Setting default timeout time to 5 min.
        if (Util.isNullOrEmpty(apiTimeout)) {
            apiTimeout = "5";

        }
        log.info("Timeout configured for " + _app.getName() + " is --------> " + apiTimeout + " minutes");
        // userId is taken from sfConfigMap itself and written back, so it keeps whatever value the
        // map already holds.
        _userId = sfConfigMap.get("userId");
        sfConfigMap.put("userId", _userId);
        sfConfigMap.put("apiTimeout", apiTimeout);
        sfConfigMap.put("client_id", _clientID);
        sfConfigMap.put("companyId", _companyID);
        sfConfigMap.put("private_key", _privateKey);

    }

    public String getRestApiUrl(String baseUrl, String apiServerUrl) throws ConnectorException {
        StringBuffer apiUrl = new StringBuffer();
        URL url = null;
        try {
            if (Util.isNullOrEmpty(apiServerUrl)) {
                url = new URL(baseUrl);
                apiUrl.append(url.getProtocol()).append(":").append("//");
                // The host is compared in lower case, so a host starting with "API" is kept as it
                // is.
                if (Util.isNotNullOrEmpty(url.toString()) && url.getHost().toLowerCase().startsWith("api")) {
                    apiUrl.append(url.getHost()).append("/odata/");
                } else {
                    apiUrl.append("api").append(url.getHost()).append("/odata/");
                }
            } else {
                url = new URL(apiServerUrl);
                apiUrl.append(url).append("/odata/");
            }
        } catch (MalformedURLException e) {
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("The URL '" + baseUrl + "' is malformed. " + e.getMessage());
            ex.setPossibleSuggestion("Ensure the Base URL is correct as per documentation.");
            log.error(ex.getMessage(), ex);
            throw ex;
        }

        // The v2 default is stored in the field, so later calls reuse it.
        if (Util.isNullOrEmpty(_restAPIVersion)) {

            _restAPIVersion = "v2";

        }
        apiUrl.append(_restAPIVersion).append("/");
        if (log.isDebugEnabled()) {
            log.debug("Rest API url -->" + apiUrl.toString());
        }
        return apiUrl.toString();
    }

    /**
     * Example: null or "" gives 30, "0" gives 0, "45" gives 45. A non-numeric value throws
     * NumberFormatException.
     */
    private long getOffsetValue(String value) {

        long offset = 30;

        // Negative values are accepted here. In getODATAUserList, a negative future offset hits
        // the swap that makes the window empty.
        if (Util.isNotNullOrEmpty(value)) {
            offset = Long.parseLong(value);
        }

        return offset;
    }

    /**
     * Fetches the TimeZone entity as XML and takes the text of the root's "updated" child, which
     * sets the three server-date fields. Every date window and delta bound depends on these
     * fields, so this must run before any query. Any parsing failure, including a missing
     * "updated" element, becomes a ConnectorException. A null response leaves the previous values
     * in place.
     */
    public void resetServerDateFields() throws ConnectorException {
        getConfigParameter();

        if (_restApi == null) {
            buildRestApiClient();
        }
        String dateWithTime = null;
        String date = null;
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document doc = null;
        InputStream is = null;

        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", "application/xml;charset=utf-8");

        String url = _restApi.get_restOdataUrl() + "TimeZone";

        // The request asks for XML, unlike the JSON requests elsewhere.
        String response = _restApi.executeGetRequest(url, map);
        try {
            if (response != null) {
                factory = DocumentBuilderFactory.newInstance();
                // The parser rejects any document that contains a DOCTYPE declaration.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                builder = factory.newDocumentBuilder();
                is = new ByteArrayInputStream(response.getBytes());
                doc = builder.parse(is);

                if (null != doc) {
                    NodeList nList = doc.getDocumentElement().getChildNodes();
                    for (int i = 0; i < nList.getLength(); i++) {
                        Node nNode = nList.item(i);
                        // Only direct children of the root are checked. If several are named
                        // "updated", the last one wins.
                        if (nNode.getNodeName().equals("updated")) {
                            dateWithTime = nNode.getTextContent();
                            String[] stringPart = dateWithTime.split("T");
                            date = stringPart[0];
                        }
                    }
                }
                // The pattern has no fraction of a second and reads the time as GMT, so the
                // timestamp must be in the form yyyy-MM-ddTHH:mm:ssZ or the parse fails.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                _serverDateFormatted = sdf.parse(dateWithTime);
                _serverDateOdataTS = dateWithTime;
                _serverDateAbsolute = date;
            }
        } catch (Exception e) {
            throw new ConnectorException("Got ConnectorException while getting the server date."
                    + "error is " + e.getMessage(), e);
        }
    }

    /**
     * Loads every active user id through OData. It keeps three views of the result: the work list
     * that paging consumes, a copy for lookups, and a separate copy used to report ids that never
     * came back from SOAP.
     */
    public void populateActiveUserList() throws ConnectorException {
        _getActiveUser = true;
        _personIdList = new ArrayList<String>();

        _activeUserList = getODATAUserList(_getActiveUser, null, TYPE.ACTIVE);

        if (!Util.isEmpty(_activeUserList)) {
            // The copy is taken before paging begins, because getCSVList removes ids from
            // _activeUserList.
            _activeUserListCopy = new ArrayList<String>(_activeUserList);
        }
        _statisticMeter.addToActiveUserList(_activeUserList);
        // Copies the list unconditionally, so getODATAUserList must return a list, which it always
        // does, even when it is empty.
        _activeOdataUserList = new ArrayList<String>(_activeUserList);
        if (log.isDebugEnabled()) {
            log.debug("Total list of active users are " + _activeUserList);
        }
    }

    /**
     * Example: OData returned [u1,u2,u3] and the parser saw [u1,u3], so u2 stays in the list and
     * is reported as missing. When either list is empty, nothing is reported.
     */
    private void prepareMissingPersonIdsList() {
        List<String> parsedUserIds = _sfapiResponseParser.getparsedUserIds();

        if (!(Util.isEmpty(parsedUserIds)) && !Util.isEmpty(_activeOdataUserList)) {
            for (String userId : parsedUserIds) {
                // Removing by object drops only the first match; the OData list is ordered by
                // userId and normally holds each id once.
                if (_activeOdataUserList.contains(userId)) {
                    _activeOdataUserList.remove(userId);
                }
            }
            if (!Util.isEmpty(_activeOdataUserList)) {
                _statisticMeter.addToMissingPersonIdList(_activeOdataUserList);
            }
        }
    }

    /**
     * Loads future-dated user ids through OData. parseJsonArray fills _futureUserList and
     * futurePersonIdList while the response is parsed, so the return value is not needed. The
     * future ids are also appended to _inactiveUserList, and processIds then looks up user names
     * and statuses for the future person ids.
     */
    public void populateFutureUserList() throws ConnectorException {
        _futureUserList = new ArrayList<String>();
        _noDataUserList = new ArrayList<String>();
        futurePersonIdList = new ArrayList<String>();
        _inactiveUserWithNoJobInfoList = new ArrayList<String>();
        _getActiveUser = false;
        // Resets the job-info list, so the list built during an earlier inactive load is replaced
        // here.
        getODATAUserList(_getActiveUser, null, TYPE.FUTURE);


        // Appending rather than replacing keeps any inactive ids that populateInactiveUserList
        // loaded just before.
        if (!Util.isEmpty(_futureUserList)) {
            if (!Util.isEmpty(_inactiveUserList)) {
                _inactiveUserList.addAll(_futureUserList);
            } else {
                _inactiveUserList = new ArrayList<String>();
                _inactiveUserList.addAll(_futureUserList);
            }
        }

        // The HashSet removes duplicate person ids before they are chunked.
        processIds(new HashSet<String>(futurePersonIdList));

        if (log.isDebugEnabled()) {
            log.debug("All future user list in offset range " + _futureUserList);
        }

        if (log.isInfoEnabled()) {
            log.info("UserList which don't have a valid data on server is " + _noDataUserList);
        }

        _statisticMeter.addToFutureUserList(_futureUserList);
        _statisticMeter.addToNoDataUserList(_noDataUserList);
        _statisticMeter.addToNoJobDataUserList(_inactiveUserWithNoJobInfoList);
    }

    /**
     * Fetches user data for the given person ids in chunks; on a 414 response
     * the chunk size is reduced and the whole set is retried.
     */
    private void processIds(Set<String> entityIdSet) throws ConnectorException {
        // Example: 250 ids with odataInClauseSize 100 are sent in chunks of 100, 100 and 50. If a
        // request fails with a message containing 414, the size drops by 50 and the whole set is
        // sent again from the start. At 50 a further 414 is thrown, because only sizes above 50
        // are lowered.
        if (!Util.isEmpty(entityIdSet)) {
            int size = entityIdSet.size();
            int pageSize = odataInClauseSize;
            List<String> chunkList;
            try {
                // A set smaller than the clause size goes out as a single chunk.
                pageSize = (size < pageSize) ? size : pageSize;
                for (int i = 0; i < size;) {
                    chunkList = getChunkData(entityIdSet, i, pageSize);

                    populateUserDataMap(listToOdataCSV(chunkList));
                    i += pageSize;
                    // The final chunk shrinks to the ids that remain, so getChunkData never reads
                    // past the end.
                    pageSize = ((size - i) < pageSize) ? (size - i) : pageSize;
                }
            } catch (Exception e) {
                // The lower clause size is stored in the field, so later calls start from the
                // reduced value.
                if (e.getMessage().contains(String.valueOf(414)) && odataInClauseSize > 50) {
                    odataInClauseSize -= 50;
                    processIds(entityIdSet);
                } else {
                    throw new ConnectorException(e);
                }
            }
        }

    }

    /**
     * Sends one EmpEmployment query for a quoted, comma-separated list of person ids, limited to
     * users whose status is active or inactive. getList records each returned user's name and
     * status in userDataMap. Only the first page of the response is read here.
     */
    private void populateUserDataMap(String personID) throws ConnectorException {
        String finalUrl = null;
        try {
            StringBuffer queryParam = new StringBuffer();

            queryParam = queryParam
                    .append("EmpEmployment?&$format=json&$expand=personNav,userNav"
                            + "&$select=userId,personNav/personId,userNav/username&$filter=");
            if (Util.isNotNullOrEmpty(personID)) {
                // URLEncoder turns spaces into '+'. They are changed to %20 so the service reads
                // them as spaces in the filter.
                queryParam.append(URLEncoder.encode(
                        "personNav/personId in " + personID + " and userNav/status in 'active','inactive' ",
                        "UTF-8").replace("+", "%20"));
            }
            String url = sfConfigMap.get("restOdataUrl");

            if (Util.isNotNullOrEmpty(url)) {
                finalUrl = url + queryParam;
            }

            Map<String, String> requestProperties = new HashMap<String, String>();
            requestProperties.put("Content-Type", "application/json");
            String response = _restApi.executeGetRequest(finalUrl, requestProperties);

            // The returned list is discarded; only the side effects of parsing matter here.
            getList(response);

        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Looks up the employments of one person id, expanding jobInfoNav so parseJsonArray can store
     * each user's employment status in userDataMap. It returns the user ids found, reading only
     * the first page.
     */
    public List<String> getODATAUserListForGetObject(String personID) throws ConnectorException {
        String finalUrl = null;
        List<String> userList = new ArrayList<String>();
        try {
            StringBuffer queryParam = new StringBuffer();

            queryParam = queryParam
                    .append("EmpEmployment?&$format=json&$expand=personNav,userNav,jobInfoNav"
                            + "&$select=userId,jobInfoNav/emplStatus,personNav/personId,userNav/username&$filter=");
            queryParam.append(URLEncoder.encode("personNav/personId eq '" + personID
                    + "' and userNav/status in 'active','inactive' ", "UTF-8").replace("+", "%20"));
            String url = sfConfigMap.get("restOdataUrl");

            if (Util.isNotNullOrEmpty(url)) {
                finalUrl = url + queryParam;
            }

            Map<String, String> requestProperties = new HashMap<String, String>();
            requestProperties.put("Content-Type", "application/json");
            String response = _restApi.executeGetRequest(finalUrl, requestProperties);

            // Called only to reject an empty response and to log when the results are empty. With
            // a null key it collects nothing, and its result is unused.
            this.getOdataResponseProperty(response, null);

            userList = getList(response);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        return userList;
    }

    /**
     * @param isActive
     * @return
     * @throws ConnectorException
     */
    public List<String> getODATAUserList(boolean isActive, String userIdCSV, TYPE type) throws ConnectorException {
        // Builds the EmpEmployment query for the chosen type, optionally narrows it to the quoted
        // user ids in userIdCSV, orders the results by userId descending, and follows "__next"
        // links until the last page. Each page is parsed with currentType set, so the matching
        // lists fill as a side effect.
        isactive = isActive;
        String finalUrl = null;
        DateTime currentDate = null;
        DateTime odataFromDate = null;
        DateTime odataToDate = null;
        DateTime odataToDateJob = null;
        // Set before the request, so parseJsonArray files every page of this call under the same
        // type.
        currentType = type;
        List<String> userList = new ArrayList<String>();
        try {
            StringBuffer queryParam = new StringBuffer();
            switch (type) {
                case ACTIVE:

                    // fetching the active users
                    Map<String, String> activeEventIdMap = new HashMap<String, String>();
                    // Active status ids become both keys and values of a map, so mapValuesToOdata
                    // emits each distinct id once.
                    for (String value : Arrays.asList(EMPL_STATUS_KV_MAP.get("EmplStatus-ActiveOptionIds").split(","))) {
                        activeEventIdMap.put(value, value);
                    }

                    // The whole filter is URL-encoded with spaces as %20. It ends in a space, so
                    // an appended "and userId in ..." clause joins cleanly.
                    queryParam = queryParam
                            .append("EmpEmployment?&$format=json&$expand=personNav,userNav"
                                    + "&$select=userId,personNav/personId,userNav/username&$filter="
                                    + URLEncoder.encode("jobInfoNav/emplStatus in "
                                            + mapValuesToOdata(activeEventIdMap) + " and userNav/status in 'active','inactive' ", "UTF-8")
                                            .replace("+", "%20"));

                    break;

                // Inactive window: job start date after midnight of D minus (inactiveOffset + 1)
                // days. For inactiveOffset 30 that is D-31, so a start on D-30 is included. This
                // uses the constructor's offset, which defaults to 30 when the attribute is unset.
                case INACTIVE:
                    // fetching inactive users
                    odataToDate = TO_DATE_FORMATTER.parseDateTime(_serverDateAbsolute)
                            .minusDays((int) _offsetTermination + 1);

                    Map<String, String> inactiveEventIdMap = new HashMap<String, String>();
                    for (String value : Arrays.asList(EMPL_STATUS_KV_MAP.get("EmplStatus-InActiveOptionIds").split(
                            ","))) {
                        inactiveEventIdMap.put(value, value);
                    }
                    queryParam = queryParam
                            .append("EmpEmployment?&$format=json&$expand=personNav,userNav"
                                    + "&$select=userId,personNav/personId,userNav/username&$filter="
                                    + URLEncoder.encode("jobInfoNav/emplStatus in "
                                            + mapValuesToOdata(inactiveEventIdMap)
                                            + " and jobInfoNav/startDate gt datetime'"
                                            + TO_DATE_TZFORMATTER_ODATA.print(odataToDate)
                                            + "' and userNav/status in 'active','inactive' ", "UTF-8")
                                            .replace("+", "%20"));
                    break;

                // Future window for offset N: fromDate and toDate are D+1 and D+N, and the job
                // start must be after midnight of D and before midnight of D+N+1. With N 30, start
                // dates from D+1 through D+30 match.
                case FUTURE:
                    // fetches future users
                    currentDate = TO_DATE_FORMATTER.parseDateTime(_serverDateAbsolute);
                    // Each bound re-parses the server date, because Joda DateTime objects are
                    // immutable and plusDays returns a new value.
                    odataFromDate = TO_DATE_FORMATTER.parseDateTime(_serverDateAbsolute).plusDays(1);
                    odataToDate = TO_DATE_FORMATTER.parseDateTime(_serverDateAbsolute).plusDays(
                            (int) _offsetFuture);
                    odataToDateJob = TO_DATE_FORMATTER.parseDateTime(_serverDateAbsolute).plusDays(
                            (int) _offsetFuture + 1);

                    // With an offset of 0 or less, fromDate would come after toDate. All bounds
                    // collapse to D instead, giving "gt D and lt D", which matches no start dates.
                    if (odataFromDate.isAfter(odataToDate)) {
                        odataToDate = currentDate;
                        odataFromDate = currentDate;
                        odataToDateJob = currentDate;
                    }
                    // The fromDate and toDate parameters set the effective-dating range of the
                    // query, while the filter restricts job start dates and the event ids from
                    // FUTURE_EVENT_KV_MAP.
                    queryParam = queryParam
                            .append("EmpEmployment?&toDate="
                                    + TO_DATE_FORMATTER.print(odataToDate)
                                    + "&fromDate="
                                    + TO_DATE_FORMATTER.print(odataFromDate)
                                    + "&$expand=personNav,userNav&$select=userId,personNav/personId,"
                                    + "userNav/username&$format=json&$filter=")
                                    .append(URLEncoder.encode("jobInfoNav/startDate gt datetime'"
                                            + TO_DATE_TZFORMATTER_ODATA.print(currentDate) + "'", "UTF-8")
                                            .replace("+", "%20"))
                                    .append(URLEncoder.encode(
                                            " and jobInfoNav/startDate lt datetime'"
                                                    + TO_DATE_TZFORMATTER_ODATA.print(odataToDateJob)
                                                    + "'", "UTF-8").replace("+", "%20"))
                                    .append(URLEncoder.encode(
                                            " and jobInfoNav/event in "
                                                    + mapValuesToOdata(FUTURE_EVENT_KV_MAP) + " ", "UTF-8")
                                            .replace("+", "%20"));
                    break;

                default:
                    break;
            }

            // The ids are appended unquoted, so callers must pass them already quoted and
            // comma-joined, as listToOdataCSV and getObject do.
            if (Util.isNotNullOrEmpty(userIdCSV)) {
                queryParam.append(URLEncoder.encode("and userId in " + userIdCSV + " ", "UTF-8").replace("+", "%20"));
            }
            // The ordering is appended after any user-id clause, so it applies to the whole
            // filtered result.
            queryParam.append("&$orderby=userId").append(URLEncoder.encode(" desc", "UTF-8").replace("+", "%20"));
            String url = sfConfigMap.get("restOdataUrl");

            if (Util.isNotNullOrEmpty(url)) {
                finalUrl = url + queryParam;
            }

            Map<String, String> requestProperties = new HashMap<String, String>();
            requestProperties.put("Content-Type", "application/json");
            // parseJsonObj sets _next to null before every parse and sets it again only when the
            // page carries "__next". The loop therefore stops after a page that has no next link.
            do {
                String response = _restApi.executeGetRequest(finalUrl, requestProperties);
                List<String> tempUserlist = getList(response);
                userList.addAll(tempUserlist);
                finalUrl = _next;
            } while (_next != null);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return userList;
    }


    /**
     * @param map
     * @return
     */
    private String mapValuesToOdata(Map<String, String> map) {
        // Joins the trimmed values with commas and no quoting. Example: values "a" and " b " give
        // "a,b". The order follows the map's key iteration.
        StringBuffer odataInArg = new StringBuffer();
        if (map.keySet() != null) {
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                odataInArg.append(map.get(key).trim()).append(",");
            }
        }
        // The map must not be empty: with no values the length would become -1, and
        // StringBuffer.setLength throws.
        odataInArg.setLength(odataInArg.length() - 1);
        return odataInArg.toString();
    }

    /**
     * @param usersInJson
     * @return
     * @throws ConnectorException
     */
    private List<String> getList(String usersInJson) throws ConnectorException {
        // Any JSON syntax error is logged and wrapped in ConnectorException. The list is filled by
        // the recursive walk in parseJsonObj.
        JSONObject jsonObject;
        List<String> userList = new ArrayList<String>();
        try {
            jsonObject = new JSONObject(usersInJson);
            userList = parseJsonObj(jsonObject, userList);

        } catch (JSONException je) {
            if (log.isErrorEnabled()) {
                log.error("Getting JSON exception in getList = ", je);
            }
            throw new ConnectorException(je);
        }
        return userList;

    }

    /**
     * @param hireDate
     * @return
     */
    private int isFutureRecord(String hireDate) {
        // Returns 1 when the hire falls after the server time and before server time plus
        // _offsetFuture days, or exactly on that upper bound. It returns 0 for a hire before the
        // server time and -1 otherwise.
        Date hireD = this.getHireDate(hireDate);

        long dateAfterOffset = this.getEpochTime(_offsetFuture);
        Date offsetDate = new Date(dateAfterOffset);

        int mutex = this.compareDatesWithFutureOffset(hireD, offsetDate);

        return mutex;

    }

    /**
     * @param hireDate
     * @param offsetDate
     * @return
     */
    private int compareDatesWithFutureOffset(Date hireDate, Date offsetDate) {
        int i = -1;
        // Java precedence reads this as (after and before) or equals, so an exact match on
        // offsetDate counts even without the after check.
        if ((hireDate.after(_serverDateFormatted)) && hireDate.before(offsetDate) || (hireDate.equals(offsetDate))) {
            i = 1;
        } else if (hireDate.before(_serverDateFormatted)) {
            i = 0;
        }

        return i;
    }

    /**
     * 
     * @param terminationDate
     * @param offsetRangeDate
     * @return
     */
    private boolean compareDatesWithTerminationOffset(Date terminationDate, Date offsetRangeDate) {
        // Returns true for a termination before the server time and after the lower bound, or
        // exactly equal to the bound. A termination at or after the current server time is false.
        boolean isTerminated = false;
        if (log.isDebugEnabled()) {
            log.debug("termination Date is " + terminationDate);
            log.debug("offsetRangeDate is " + offsetRangeDate);
        }

        if ((terminationDate.before(_serverDateFormatted)) && terminationDate.after(offsetRangeDate)
                || terminationDate.equals(offsetRangeDate)) {
            isTerminated = true;
        }
        return isTerminated;
    }

    /**
     * @param offset
     * @return
     */
    private long getEpochTime(long offset) {
        // Adds whole days in milliseconds. For example, an offset of 30 adds 2,592,000,000 ms to
        // the server instant.
        return _serverDateFormatted.getTime() + (TimeUnit.DAYS.toMillis(offset));
    }

    private long getEpochTimeReduced(long offset) {
        // Takes midnight of the server date in the JVM default time zone and subtracts whole days.
        // On a parse failure it logs at debug level and returns 0.
        Date date = null;
        long epochToday = 0;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(_serverDateAbsolute);
            epochToday = date.getTime() - (TimeUnit.DAYS.toMillis(offset));
        } catch (ParseException e) {
            log.debug("Parse exception occurred while parsing server absolute date. Server date: "
                    + _serverDateAbsolute);
        }
        return epochToday;
    }

    /**
     * @param hireDate
     * @return
     */
    private Date getHireDate(String hireDate) {
        // Expects the "/Date(ms)/" form. Example: "/Date(86400000)/" keeps the text between the
        // six-character prefix and ')', which is "86400000", and returns that epoch-millisecond
        // instant.
        String toRemoveFromBgin = "/Date(";
        char ch = ')';

        hireDate = hireDate.substring(toRemoveFromBgin.length(), hireDate.indexOf(ch));
        long hDate = Long.parseLong(hireDate);

        Date hiredDate = new Date(hDate);

        return hiredDate;
    }

    /**
     * @param arr
     * @param userList
     * @return
     */
    private List<String> parseJsonArray(JSONArray arr, List<String> userList) throws ConnectorException {
        // Reads each result's userId, personNav.personId, userNav.username and the emplStatus of
        // the first jobInfoNav result. It stores name and status in userDataMap and files the user
        // id according to currentType. Missing navigation objects leave the matching field as an
        // empty string.
        JSONObject obj;

        try {
            int length = arr.length();
            String userName = "";
            String personId = "";
            String employmentStatus = "";
            JSONObject jsonObj;
            JSONObject userJobInfoNavOnject = new JSONObject();
            for (int i = 0; i < length; i++) {
                userName = "";
                personId = "";
                employmentStatus = "";
                obj = arr.getJSONObject(i);

                // Each result must carry userId as a string; any other type fails the cast.
                String userId = (String) obj.get("userId");
                JSONObject personKeyNav = null;
                JSONObject userKeyNav = null;

                if (!obj.isNull("personNav")) {
                    personKeyNav = obj.getJSONObject("personNav");
                }

                if (personKeyNav != null) {
                    // Active queries feed the active person id set. For non-active queries, only
                    // INACTIVE ones record person ids here.
                    personId = personKeyNav.get("personId").toString();
                    if (isactive) {
                        _statisticMeter.addToActivePersonIdSet(personId);
                    } else {
                        if (currentType == TYPE.INACTIVE) {
                            _statisticMeter.addToInactivePersonIDList(personId);
                        }
                    }

                }

                if (!obj.isNull("userNav")) {
                    userKeyNav = obj.getJSONObject("userNav");
                    userName = userKeyNav.getString("username");
                }

                // Only jobInfoNav with a "results" array is read, which is the shape the getObject
                // query produces.
                if (!obj.isNull("jobInfoNav")) {
                    userJobInfoNavOnject = obj.getJSONObject("jobInfoNav");
                    if (!userJobInfoNavOnject.isNull("results")) {
                        JSONArray jsonArray = userJobInfoNavOnject.getJSONArray("results");
                        if (jsonArray.length() > 0) {
                            jsonObj = jsonArray.getJSONObject(0);
                            employmentStatus = jsonObj.getString("emplStatus");
                        }
                    }
                }

                // A later result for the same user id overwrites its userDataMap entry.
                userList.add(userId);
                userDataMap.put(userId, new UserDetails(userName, employmentStatus));

                if (currentType == TYPE.FUTURE) {
                    _futureUserList.add(userId);
                    // Precedence makes this (inactive list present and person not in it) or future
                    // hires aggregated. When future hires are aggregated, every future person id
                    // is collected.
                    if (null != _statisticMeter.getInactivePersonIdList()
                            && !_statisticMeter.getInactivePersonIdList().contains(personId)
                            || _aggregate_future_hires) {
                        futurePersonIdList.add(personId);

                    }
                } else if (currentType == TYPE.INACTIVE) {
                    // This append is what fills _inactiveUserList during populateInactiveUserList
                    // and processUserList.
                    _inactiveUserList.add(userId);
                }

            }
        } catch (JSONException je) {
            if (log.isErrorEnabled()) {
                log.error("Getting JSON exception in parseJsonArray  ", je);
            }
            throw new ConnectorException(je);
        }

        return userList;
    }

    /**
     * @param jsonObject
     * @param userList
     * @return
     * @throws ConnectorException
     */
    private List<String> parseJsonObj(JSONObject jsonObject, List<String> userList) throws ConnectorException {
        // Walks every key of the object recursively. Arrays at any depth go to parseJsonArray,
        // nested objects recurse, and scalar values are skipped except for the "__next" paging
        // link.
        Iterator<?> iterator = jsonObject.keys();
        // Resetting here lets getODATAUserList's loop stop on a page without a next link. Nested
        // calls reset it again before they read their own keys.
        _next = null;
        JSONObject jobject;
        JSONArray arr;
        Object jsonTempObj;
        try {
            while (iterator.hasNext()) {
                String obj = iterator.next().toString();
                jsonTempObj = jsonObject.get(obj);

                if (jsonTempObj instanceof JSONArray) {
                    arr = (JSONArray) jsonTempObj;
                    parseJsonArray(arr, userList);
                } else if (jsonTempObj instanceof JSONObject) {
                    jobject = (JSONObject) jsonTempObj;
                    parseJsonObj(jobject, userList);
                } else {
                    // Only a string "__next" is taken. Other scalar keys, such as counts, are
                    // logged at debug level and ignored.
                    if (!Util.isEmpty(obj) && obj.equals("__next") && null != jsonTempObj
                            && jsonTempObj instanceof String) {
                        _next = (String) jsonTempObj;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Skipping this as the data is not valid here " + jsonTempObj);
                    }
                }
            }
        } catch (JSONException je) {
            if (log.isErrorEnabled()) {
                log.error("Getting JSON exception in parseJsonObj ", je);
            }
            throw new ConnectorException(je);
        }
        return userList;
    }

    /**
     * @param list
     */
    private String getCSVList(List<String> list, int pageSize) {
        // Takes up to pageSize ids from the front of the list and removes them. It adds them to
        // _currentListInExecution and returns them quoted and comma-joined. Example: [a,b,c] with
        // pageSize 2 returns "'a','b'" and leaves [c]. Blank ids are removed but left out of the
        // text.
        String temp = null;
        StringBuilder csvBuilder = new StringBuilder();
        if (null != list) {
            int size = list.size();
            if (size > 0) {
                // Both bounds are fixed before the loop, so exactly min(pageSize, size) entries
                // are removed even though the list shrinks.
                for (int i = 0; i < pageSize && i < size; i++) {

                    _currentListInExecution.add(list.get(0));
                    temp = list.remove(0); // removing user ids from parent list,
                    
                    if (Util.isNotNullOrEmpty(temp))
                        csvBuilder.append("\'").append(temp).append("\'").append(",");
                }
                // Updated only when the list had entries; an empty list leaves the previous count
                // in place.
                currentProcessingListSize=list.size();
                
            }
            
            log.debug("Proccess for next Users size  = " + _currentListInExecution.size());            
        }
        // Drops the trailing comma. An empty builder stays empty, and the caller's query check
        // rejects an empty query only if the whole query text is empty.
        int csvLength = csvBuilder.length();
        if (csvLength > 0) {
            csvBuilder.setLength(csvLength - 1);
        }
        return csvBuilder.toString();
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException {
        // Sets up a full or delta aggregation and returns an iterator that fetches pages lazily.
        // The server date must be refreshed before any list is built, because every date window
        // and the delta bounds use it.
        log.info("Future offset value is " + _offsetFuture);
        log.info("Inactive offset value is " + _offsetTermination);
        this.validateEmployeeStatusMap();
        isAggregateOperation = true;
        // This also reads the configuration and builds the REST client if needed, so the client
        // exists before the other calls below.
        resetServerDateFields();
        Schema schema = _app.getSchema(objectType);
        _filter = filter;
        _options = options;

        // build api clients if not initialized.
        try {
            if (_soapApi == null) {
                buildSoapApiClient();
            }

            buildRestApiClient();

        } catch (Exception e) {
            // A failure to build a client goes to the exception handler rather than straight up
            // the stack.
            sfExceptionHandler.handleException(e, null, IMSFExceptionHandlerService.ExceptionOperationTypes.ITERATE);
        }

        if (!Util.isEmpty(options)) {
            deltaAggregationMode = Util.otob(options.get("deltaAggregation"));
        } else {
            deltaAggregationMode = false;
        }
        String lastAggregationEndTime = getLastAggregationFields("lastAggregationEndTime");

        // Delta mode needs three things: the FEATURE_DELTA_AGGREGATION attribute true, a stored
        // lastAggregationEndTime, and the deltaAggregation option. Without any one of them the run
        // loads the full active, inactive and future lists.
        if (Util.otob(getApplicationAttributes("FEATURE_DELTA_AGGREGATION")) && lastAggregationEndTime != null
                && deltaAggregationMode) {
            log.info("Aggregation mode : delta aggregation");
            this.populateDeltaAggregationIds(lastAggregationEndTime,
                    getLastAggregationFields("lastAggregationCutOffTime"));
        } else {
            log.info("Aggregation mode : full aggregation");
            this.populateActiveUserList();

            if (_aggregate_inactive_employees) {
                this.populateInactiveUserList();
            }

            if (_aggregate_future_hires) {
                this.populateFutureUserList();
            }
        }

        // The parser is created after the lists are built and receives this aggregator, because
        // createRoList uses it on every page.
        _sfapiResponseParser = new SuccessFactorsSoapXmlParser(this, _app);

        SuccessFactorsAccountIterator accountIterator = new SuccessFactorsAccountIterator(schema);

        return accountIterator;

    }

    public void populateInactiveUserList() throws ConnectorException {
        // Loads inactive user ids through OData. parseJsonArray appends each id to
        // _inactiveUserList as pages arrive, so the returned list and the field hold the same ids
        // after the call.
        _inactiveUserList = new ArrayList<String>();
        _noDataUserList = new ArrayList<String>();
        _inactiveUserWithNoJobInfoList = new ArrayList<String>();
        _getActiveUser = false;
        // This uses the INACTIVE filter: inactive status ids and a job start within the
        // termination window.
        List<String> inactiveList = getODATAUserList(_getActiveUser, null, TYPE.INACTIVE);
        if (log.isDebugEnabled()) {
            log.debug("All inactive users " + inactiveList);
            log.debug("Inactive user except future dated users " + _inactiveUserList);
        }
        if (log.isInfoEnabled()) {
            log.info("UserList which don't have a valid data on server is " + _noDataUserList);
        }
        _statisticMeter.addToInactiveUserList(_inactiveUserList);
    }

    /**
     * @param lastAggregationEndTime
     * @throws ConnectorException
     */
    private void populateDeltaAggregationIds(String lastAggregationEndTime, String lastAggregationCutOffTime)
            throws ConnectorException {
        // Gathers user ids modified since the last aggregation from the User, EmpEmployment and
        // EmpJob entities. It dates each of them with a SOAP query and sorts them into
        // current-dated, future and other ids. OData queries then split them into the active,
        // inactive and future work lists. Failures other than ConnectorException are wrapped.
        _personIdList = new ArrayList<String>();
        Set<String> deltaIdsSet = new HashSet<String>();
        Set<String> deltaCurrentDatedIdsSet = new HashSet<String>();
        Set<String> deltaFutureIdsSet = new HashSet<String>();

        DateTime todayDate = null;
        boolean aggInactiveUsers = _app.getBooleanAttributeValue("aggregate_inactive_employees");
        boolean aggFutureUsers = _app.getBooleanAttributeValue("aggregate_future_hires");

        // The stored end time must match the seconds-only UTC pattern, or parseDateTime throws and
        // the run fails.
        DateTime lastAggDate = TO_DATE_TZFORMATTER_ODATA.parseDateTime(lastAggregationEndTime);
        log.debug("Last aggregation date used for delta aggregation: " + lastAggDate);

        todayDate = TO_DATE_TZFORMATTER_ODATA.parseDateTime(_serverDateOdataTS);

        try {
            Integer offset = 0;

            // With neither inactive nor future aggregation on, the modification window ends at the
            // current server time.
            if (!aggFutureUsers && !aggInactiveUsers) {
                populateDelta(deltaIdsSet, lastAggDate, TO_DATE_TZFORMATTER, 0, todayDate);
            } else {
                // Only need to aggregate user delta changes which have start date within offset
                // days.
                offset = getOffset(lastAggDate, todayDate, aggFutureUsers, aggInactiveUsers);
                // The window ends at lastAgg plus the offset. Example: 5 days since the last run,
                // future offset 30 and inactive offset 10 give an offset of 5, so the window ends
                // 5 days after the last run, which is today.
                populateDelta(deltaIdsSet, lastAggDate, TO_DATE_TZFORMATTER, offset, todayDate);
            }
            // Both conditions use the last aggregation's date only, so the SOAP query returns
            // records whose effective end equals that day and whose start is on or after it.
            Map<String, String> filterMap = new HashMap<>();
            filterMap.put("effective_end_date", TO_DATE_FORMATTER.print(lastAggDate));
            filterMap.put("start_date", TO_DATE_FORMATTER.print(lastAggDate));

            Map<String, DateTime> futureRecordsSet = getuserIdTimeStampOfEntity(filterMap);
            if (futureRecordsSet != null && futureRecordsSet.size() > 0) {

                Iterator<String> iterator = futureRecordsSet.keySet().iterator();
                DateTime startDate = null;
                // With future hires, the cut-off is lastAgg plus _offsetFuture days; otherwise it
                // is the current server time.
                DateTime cutOffDate = aggFutureUsers ? lastAggDate.plusDays((int) _offsetFuture) : todayDate;
                // Without a stored cut-off, the last aggregation time serves as the previous
                // cut-off.
                DateTime oldCutOffDate = lastAggregationCutOffTime != null ? TO_DATE_TZFORMATTER_ODATA
                        .parseDateTime(lastAggregationCutOffTime) : lastAggDate;
                // The cut-off is recorded here so setLastAggregationDate can store it for the next
                // run.
                oldCutOffDateStr = TO_DATE_TZFORMATTER_ODATA.print(cutOffDate);
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    startDate = futureRecordsSet.get(key);
                    // A changed user whose latest date lies beyond the cut-off, or before the last
                    // run, is dropped from the delta set.
                    if ((startDate.isAfter(cutOffDate.getMillis()) || startDate.isBefore(lastAggDate))
                            && (deltaIdsSet.contains(key))) {
                        deltaIdsSet.remove(key);
                    } else if ((startDate.isBefore(cutOffDate.getMillis()))
                            && (!startDate.isBefore(lastAggDate.getMillis()))
                            && (startDate.isBefore(todayDate.getMillis()))) {
                        // A date between the last run and the cut-off that is already in the past
                        // counts as current-dated. The id is added to the delta set even if no
                        // entity query returned it.
                        deltaIdsSet.add(key);
                        deltaCurrentDatedIdsSet.add(key);
                    } else if (startDate.isBefore(cutOffDate.getMillis()) &&
                            startDate.isAfter(todayDate.getMillis()) &&
                            (startDate.isAfter(oldCutOffDate.getMillis()) || deltaIdsSet.contains(key))) {
                        // A date after now and before the cut-off, that is either past the
                        // previous cut-off or among the changed ids, is moved from the delta set
                        // to the future set.
                        deltaFutureIdsSet.add(key);
                        deltaIdsSet.remove(key);
                    }
                }
            }
            log.debug("User list payload size is " + odataInClauseSize);

            // processUserList with status false runs the INACTIVE OData query restricted to these
            // ids, so only ids that query returns become future users.
            if (!Util.isEmpty(deltaFutureIdsSet) && aggFutureUsers) {
                _futureUserList = processUserList(deltaFutureIdsSet, false);
            }
            segregateActiveInactiveDelta(deltaIdsSet, aggInactiveUsers, deltaCurrentDatedIdsSet);

            // Ids present in both lists are removed from the inactive list, so each user is paged
            // only once.
            if (!Util.isEmpty(_inactiveUserList) && !Util.isEmpty(_futureUserList)) {
                for (String str : _futureUserList) {
                    if (_inactiveUserList.contains(str)) {
                        _inactiveUserList.remove(str);
                    }
                }
            }

            log.debug("In-active delta user list--->" + _statisticMeter.printList(_inactiveUserList));
            log.debug("active user list--->" + _statisticMeter.printList(_activeUserList));
            log.debug("future user list--->" + _statisticMeter.printList(_futureUserList));
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException("Error occurred while getting delta aggregation ids. " + e.getMessage(), e);
        }
    }

    /**
     * @param lastAggDate
     * @param aggFutureUsers
     * @param aggInactiveUsers
     * @return
     */
    private Integer getOffset(DateTime lastAggDate, DateTime todayDate, boolean aggFutureUsers, boolean aggInactiveUsers) {
        // Each enabled offset is capped at the days since the last run, and the larger capped
        // value wins. Example: future 30, inactive 10 and 20 days since the last run give 20 and
        // 10, so the result is 20. With neither kind enabled, the result is 0.
        Integer inactiveOffset = 0;
        Integer futureOffset = 0;
        Integer offset;
        if (aggFutureUsers) {
            futureOffset = (int) _offsetFuture;
            futureOffset = futureOffset.compareTo(Days.daysBetween(lastAggDate, todayDate).getDays()) > 0 ? Days
                    .daysBetween(lastAggDate, todayDate).getDays() : futureOffset;
        }
        if (aggInactiveUsers) {
            inactiveOffset = (int) _offsetTermination;
            inactiveOffset = inactiveOffset.compareTo(Days.daysBetween(lastAggDate, todayDate).getDays()) > 0 ? Days
                    .daysBetween(lastAggDate, todayDate).getDays() : inactiveOffset;
        }
        // Integer.compareTo compares numeric values, so this picks the larger of the two offsets.
        offset = futureOffset.compareTo(inactiveOffset) > 0 ? futureOffset : inactiveOffset;
        return offset;
    }

    /**
     * @param deltaIdsSet
     * @param aggInactiveUsers
     * @throws ConnectorException
     */
    private void segregateActiveInactiveDelta(Set<String> deltaIdsSet, boolean aggInactiveUsers,
            Set<String> deltaCurrentDatedIdsSet) throws ConnectorException {

        // Resets the inactive list on every call, so earlier inactive ids never carry into a delta
        // run.
        _inactiveUserList = new ArrayList<String>();

        if (!Util.isEmpty(deltaIdsSet)) {
            // Active ids are found first. Ids confirmed as active are removed from deltaIdsSet,
            // which changes the caller's set.
            _activeUserList = processUserList(deltaIdsSet, true);
            _activeUserListCopy = new ArrayList<String>(_activeUserList);
            if (!Util.isEmpty(_activeUserList)) {
                for (String str : _activeUserList) {
                    deltaIdsSet.remove(str);
                }
            }

            // With inactive aggregation on, every remaining id is queued as inactive without
            // further filtering at this step.
            if (!Util.isEmpty(deltaIdsSet) && aggInactiveUsers) {
                _inactiveUserList.addAll(deltaIdsSet);
            }
            // Remaining current-dated ids are queued even when inactive aggregation is off. When
            // the current-dated set is empty, the ids queued above stay in the list without the
            // INACTIVE query.
            if (!Util.isEmpty(deltaIdsSet) && !Util.isEmpty(deltaCurrentDatedIdsSet)) {
                for (String str : deltaIdsSet) {
                    if (deltaCurrentDatedIdsSet.contains(str)) {
                        _inactiveUserList.add(str);
                    }
                }
                if (!Util.isEmpty(_inactiveUserList)) {
                    Set<String> inActiveUserSet = new HashSet<String>(_inactiveUserList);
                    // The set removes the duplicates left when both branches added the same id.
                    // The INACTIVE query then keeps only ids that match its filter.
                    _inactiveUserList = processUserList(inActiveUserSet, false);
                }
            }
        }
    }

    /**
     * @param idsSet
     * @param startIndex
     * @param pageSize
     * @return
     */
    public List<String> getChunkData(Set<String> idsSet, int startIndex, int pageSize) throws ConnectorException {
        // Copies the set into a new list on each call and returns pageSize entries starting at
        // startIndex. Successive chunks line up only while the set is not changed between calls.
        // startIndex plus pageSize must not exceed the set's size, or get throws.
        List<String> userList = new ArrayList<String>();
        List<String> deltaIds = new ArrayList<String>(idsSet);

        if (pageSize > 0) {
            for (int i = startIndex; i < startIndex + pageSize; i++) {
                userList.add(deltaIds.get(i));
            }
        }
        return userList;
    }

    /**
     * @param deltaIdsSet
     * @param status
     * @throws ConnectorException
     */
    private List<String> processUserList(Set<String> deltaIdsSet, boolean status) throws ConnectorException {
        // Sends the ids to getODATAUserList in chunks of odataInClauseSize, using the ACTIVE query
        // when status is true and the INACTIVE query otherwise, and collects the ids returned. On
        // a 414 error the clause size drops by 50 and the whole set is processed again, replacing
        // the partial result.
        List<String> processedList = new ArrayList<String>();
        if (!Util.isEmpty(deltaIdsSet)) {
            int size = deltaIdsSet.size();
            int pageSize = odataInClauseSize;
            List<String> chunkList;
            List<String> userList;

            try {
                pageSize = (size < pageSize) ? size : pageSize;
                for (int i = 0; i < size;) {
                    chunkList = getChunkData(deltaIdsSet, i, pageSize);
                    // The chunk becomes a quoted list such as "'u1','u2'", which getODATAUserList
                    // appends as an "and userId in" clause.
                    userList = getODATAUserList(status, listToOdataCSV(chunkList), status ? TYPE.ACTIVE : TYPE.INACTIVE);

                    processedList.addAll(userList);
                    i += pageSize;
                    pageSize = ((size - i) < pageSize) ? (size - i) : pageSize;
                }
            } catch (Exception e) {
                // The retry assigns processedList, so ids collected before the failure are
                // discarded and the whole set is fetched again.
                if (e.getMessage().contains(String.valueOf(414)) && odataInClauseSize > 50) {
                    odataInClauseSize -= 50;
                    processedList = processUserList(deltaIdsSet, status);
                } else {
                    throw new ConnectorException(e);
                }
            }
        }
        return processedList;
    }

    private <T extends Iterable<String>> String listToOdataCSV(T list) {
        // Wraps each id in single quotes and joins them with commas. Example: u1 and u2 give
        // "'u1','u2'".
        List<String> userIdListForOdata = new ArrayList<>();
        for (String str : list) {
            userIdListForOdata.add("'" + str + "'");
        }
        return Util.isEmpty(userIdListForOdata) ? null : StringUtils.join(userIdListForOdata, ",");
    }

    /**
     * @param deltaIdsSet
     * @param lastAggDate
     * @param fmt
     * @param endOffset
     * @param todayDate
     * @throws UnsupportedEncodingException
     * @throws ConnectorException
     * @throws JSONException
     */
    private void populateDelta(Set<String> deltaIdsSet, DateTime lastAggDate, DateTimeFormatter fmt, int endOffset,
            DateTime todayDate)
                    throws UnsupportedEncodingException, ConnectorException, JSONException {
        String query;
        String response;
        Set<String> deltaResponseSet;
        // Each of the three queries filters its own modification field to the range from
        // lastAggDate up to either the current server time (endOffset 0) or lastAggDate plus
        // endOffset days. The ids from all three are merged into deltaIdsSet.
        query = String.format(USER_ENTITY_DELTA_QUERY, _restApi.get_restOdataUrl())
                + URLEncoder.encode(" ge datetimeoffset'" + fmt.print(lastAggDate)
                        + "' and lastModifiedWithTZ le datetimeoffset'"
                        + (endOffset == 0 ? fmt.print(todayDate) : fmt.print(lastAggDate.plusDays(endOffset)))
                        + "'", "UTF-8").replace("+", "%20");

        // No request headers are passed for the delta queries.
        response = _restApi.executeGetRequest(query, null);

        deltaResponseSet = parseDeltaResponse(response, "userId");
        if (!Util.isEmpty(deltaResponseSet)) {
            deltaIdsSet.addAll(deltaResponseSet);
        }

        query = String.format(EMP_EMPLOYMENT_ENTITY_DELTA_QUERY, _restApi.get_restOdataUrl())
                + URLEncoder.encode(" ge datetimeoffset'" + fmt.print(lastAggDate)
                        + "' and lastModifiedDateTime le datetimeoffset'"
                        + (endOffset == 0 ? fmt.print(todayDate) : fmt.print(lastAggDate.plusDays(endOffset)))
                        + "'", "UTF-8").replace("+", "%20");
        response = _restApi.executeGetRequest(query, null);

        deltaResponseSet = parseDeltaResponse(response, "userId");
        if (!Util.isEmpty(deltaResponseSet)) {
            deltaIdsSet.addAll(deltaResponseSet);
        }

        query = String.format(EMP_JOB_ENTITY_DELTA_QUERY, _restApi.get_restOdataUrl())
                + URLEncoder.encode(" ge datetimeoffset'" + fmt.print(lastAggDate)
                        + "' and lastModifiedDateTime le datetimeoffset'"
                        + (endOffset == 0 ? fmt.print(todayDate) : fmt.print(lastAggDate.plusDays(endOffset)))
                        + "'", "UTF-8").replace("+", "%20");
        response = _restApi.executeGetRequest(query, null);

        deltaResponseSet = parseDeltaResponse(response, "userId");
        if (!Util.isEmpty(deltaResponseSet)) {
            deltaIdsSet.addAll(deltaResponseSet);
        }
    }
    /**
     * Builds a CompoundEmployee query from the given filters and joins each with "and" before the
     * contingent-worker condition. It runs the query on a newly built SOAP client and maps each
     * user id to its latest start or modification date. A query that returns no records yields
     * null.
     */
    public Map<String, DateTime> getuserIdTimeStampOfEntity(Map<String, String> filterMap) throws ConnectorException {

        Map<String, DateTime> userIdList = null;
        StringBuffer query = new StringBuffer(
                "select person,personal_information,address_information,email_information,phone_information,employment_information,job_information from CompoundEmployee where ");

        // Example: both keys set to X produce "where effective_end_date =
        // to_date('X','yyyy-mm-dd') and start_date >= to_date('X','yyyy-mm-dd') and
        // isContingentWorker in ('false','true')".
        if (filterMap.containsKey("effective_end_date")) {
            query.append("effective_end_date = to_date(\'").append(filterMap.get("effective_end_date"))
            .append("\',\'yyyy-mm-dd\') ");
            query.append("and ");
        }
        if (filterMap.containsKey("start_date")) {
            query.append("start_date >= to_date(\'").append(filterMap.get("start_date"))
                    .append("\',\'yyyy-mm-dd\') ");
            query.append("and ");
        }
        query.append("isContingentWorker in (\'false\',\'true\')");

        try {

            // A new SOAP client is built and authenticated on every call, rather than reusing
            // _soapApi.
            this.buildSoapApiClient();
            this._querySessionId = null;
            SFObject[] data = createSFObject(query.toString());
            if (null == data) {
                return null;
            }
            userIdList = getUserTimeStampData(data);
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error occured while getting userID of an entity. ", e);
            throw new ConnectorException("Error occured while getting userID of an entity. " + e.getMessage(),
                    e);
        }
        return userIdList;
    }

    /**
     * @param data
     * @return
     */
    private Map<String, DateTime> getUserTimeStampData(SFObject[] data) {
        // For each record, takes the latest start_date and the latest last_modified_on from the
        // first extra element's XML text. Every user_id in that record is mapped to whichever of
        // the two is later; on a tie the modification time wins. Each record must contain at least
        // one of each date tag.
        Map<String, DateTime> userIdList = new HashMap<String, DateTime>();
        String dateStr;
        String userId;
        DateTime dateObj;
        String sfStr = "";
        List<DateTime> startDateList = null;
        List<DateTime> lastModifiedDateList = null;

        for (SFObject sfObj : data) {
            startDateList = new ArrayList<DateTime>();
            lastModifiedDateList = new ArrayList<DateTime>();

            // Dates are found by regex in the element's serialized text rather than by walking the
            // XML.
            sfStr = sfObj.getExtraElement()[0].toString();
            Matcher m = PATTERN_START_DATE.matcher(sfStr);
            while (m.find()) {
                dateStr = m.group(1);

                dateObj = TO_DATE_FORMATTER.parseDateTime(dateStr);
                startDateList.add(dateObj);
            }
            // Joda DateTime is Comparable, so sorting puts the latest date last.
            Collections.sort(startDateList);
            int latestStartDateIndex = startDateList.size() - 1;

            m = PATTERN_MODIFIED_DATE.matcher(sfStr);
            while (m.find()) {
                dateStr = m.group(1);

                dateObj = TO_DATE_TZFORMATTER.parseDateTime(dateStr);
                lastModifiedDateList.add(dateObj);
            }
            Collections.sort(lastModifiedDateList);
            int latestModifiedDateIndex = lastModifiedDateList.size() - 1;

            m = PATTERN_USER_ID.matcher(sfStr);
            while (m.find()) {
                userId = m.group(1);

                // A later record containing the same user id overwrites the earlier entry.
                if (startDateList.get(latestStartDateIndex).isAfter(lastModifiedDateList.get(latestModifiedDateIndex))) {
                    userIdList.put(userId, startDateList.get(latestStartDateIndex));
                } else {
                    userIdList.put(userId, lastModifiedDateList.get(latestModifiedDateIndex));
                }
            }
        }
        return userIdList;
    }

    /**
     * Reads the OData JSON shape {"d":{"results":[...]}} and collects the non-null values of the
     * named field. It returns null when results is absent and an empty set when results is empty.
     * Malformed JSON becomes a ConnectorException.
     */
    public Set<String> parseDeltaResponse(String queryOutput, String defaultValue) throws ConnectorException, JSONException {
        Set<String> entitySet = null;
        JSONParser parser = new JSONParser();
        org.json.simple.JSONObject jsonObjOfUserName;
        String labelValue;
        try {
            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) parser.parse(queryOutput);
            org.json.simple.JSONObject jsonObjchild = (org.json.simple.JSONObject) jsonObj.get("d");
            List<Object> jsonArray = (List) jsonObjchild.get("results");
            if (jsonArray != null) {
                entitySet = new HashSet<String>();
                Iterator<?> parentItr = jsonArray.iterator();
                while (parentItr.hasNext()) {
                    jsonObjOfUserName = (org.json.simple.JSONObject) parentItr.next();
                    labelValue = "";
                    // Values must be strings; only present values are added, so an entry without
                    // the field is ignored.
                    if (jsonObjOfUserName.get(defaultValue) != null) {
                        labelValue = (String) jsonObjOfUserName.get(defaultValue);
                        entitySet.add(labelValue);
                    }
                }
            }
        } catch (org.json.simple.parser.ParseException e) {
            throw new ConnectorException("Error occurred while parsing response. " + e.getMessage(), e);
        }
        return entitySet;
    }

    /**
     * Hands out one page of resource objects at a time. It drains the active list first, then the
     * inactive list, then future hires, then terminated persons with future hires. Each fetch
     * pulls the next page from whichever list is not yet empty, and close finalises the run.
     */
    protected class SuccessFactorsAccountIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * The page currently being handed out. The process methods return it again while it still
         * has elements.
         */
        protected Iterator<ResourceObject> it;
        List<ResourceObject> data;
        ResourceObject obj;

        public SuccessFactorsAccountIterator(Schema a_schema) {
            super(a_schema);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            try {
                // The loop keeps fetching because a page can convert to no objects while ids are
                // still waiting. It ends once a page yields objects or no ids remain.
                it = iterateUserList();

                while (it == null && currentProcessingListSize > 0) {// keep fetching while users remain but a page yielded no objects
                    it = iterateUserList();                
                }
            } catch (ConnectorException e) {
                // Iterator.hasNext cannot throw checked exceptions, so the connector error is
                // wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
            // Calling hasNext again without next returns the same unfinished page, because each
            // process method checks it.hasNext first.
            return hasMoreData(it);
        }

        /**
         * @return
         * @throws ConnectorException
         */
        private Iterator<ResourceObject> iterateUserList() throws ConnectorException {

            // If active list is not empty, process active users
            it = processActiveList();

            // else if inactive user list is not empty, process inactive users

            if (it == null && Util.isEmpty(_activeUserList)) {
                // The inactive list is paged only once the active list is empty, so inactive
                // records always follow active ones.
                it = processInactiveList();
            }

            // else if future user fetching feature is enabled and inactive user
            // list is empty, process future users
            boolean listCheckFlag = _aggregate_future_hires && Util.isEmpty(_activeUserList)
                    && Util.isEmpty(_inactiveUserList);
            // Future users are paged only when future aggregation is on and both the active and
            // inactive lists are empty.
            if (it == null && listCheckFlag) {
                it = processFutureList();
            }

            // process terminated employees with future hires
            if (it == null && listCheckFlag && Util.isEmpty(_futureUserList)) {

                // This pass runs last, because _terminatedFutureHireList is filled while the
                // future pages are converted.
                it = processTerminatedWithFutureHire();
            }

            // Without future aggregation, the future list is dropped once the inactive list is
            // empty, so it no longer keeps checkListsAndSetAggregationAsDone from seeing all lists
            // empty.
            if (!_aggregate_future_hires && Util.isEmpty(_inactiveUserList)) {
                _futureUserList = null;
            }
            return it;
        }

        /**
         * @param it
         */
        private boolean hasMoreData(Iterator<ResourceObject> it) {
            // After hasNext's loop, a null page implies the count is zero or below. So this
            // returns true exactly when a page iterator was found.
            if (it == null && currentProcessingListSize <= 0) {// Has to check if any users are left to process
                return false;
            } else {
                return true;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ResourceObject next() {
            // A null element is reported as NoSuchElementException. Calling next on an exhausted
            // page iterator throws that too.
            obj = it.next();
            if (null != obj) {
                return obj;
            }
            throw new NoSuchElementException("Iterator got no ResourceObject.");
        }

        /**
         * {@inheritDoc}
         */
        public void remove() {
            it.remove();
        }

        private void checkListsAndSetAggregationAsDone() {
            // The run counts as complete only when all three work lists are empty. A run stopped
            // early therefore does not advance the stored delta timestamps.
            if (Util.isEmpty(_activeUserList) && Util.isEmpty(_futureUserList)
                    && Util.isEmpty(_inactiveUserList)) {
                _isAggregationDone = true;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() {
            // Clears the shared master-data cache, so the next run reloads the mappings.
            sfMasterDataMappings = null;
            checkListsAndSetAggregationAsDone();
            // Saving the aggregation date fetches the server time again, so the stored end time
            // marks when the run closed.
            if (_isAggregationDone) {
                setLastAggregationDate();
            }
            // Reports active ids that OData returned but the SOAP parser never saw.
            prepareMissingPersonIdsList();
            if (!_aggregate_inactive_employees && !_aggregate_future_hires) {
                _statisticMeter.generateAuditSummery();
            }
            // The transport failure is thrown only after the earlier close steps have run, and the
            // message lists the affected user ids.
            if(isTransportErrorOccured){
                throw new RuntimeException(
                        new Message("aggregate_successfactor_err_msg_transport_error", _statisticMeter.printList(_statisticMeter.getTrasportErrorMissingUserIDs())).toString());
            }
        }

        /**
         * Returns the current page if it still has objects; otherwise it fetches the next active
         * page. A COE00020 message stops the run. Any other failure is logged and yields null, and
         * that page's ids, already taken off the list, are not fetched again.
         */
        public Iterator<ResourceObject> processActiveList() throws ConnectorException {
            List<ResourceObject> roList = null;
            Iterator<ResourceObject> itLocal = null;

            try {

                // Returning the live iterator lets iterateUserList skip the other lists until this
                // page is used up.
                if (it != null && it.hasNext()) {
                    return it;
                }
                if (!Util.isEmpty(_activeUserList)) {
                    roList = getNextPage(_filter, _activeUserList, TYPE.ACTIVE);
                }

            } catch (Exception e) {

                if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE00020")) {
                    throw new ConnectorException(e.getMessage());
                }
                if (log.isErrorEnabled()) {
                    log.error("Got exception while parsing the active list ", e);
                }
            }

            if (!Util.isEmpty(roList)) {
                itLocal = roList.iterator();
            }
            return itLocal;
        }

        /**
         * Same flow as processActiveList for the future list, whose pages are converted with
         * TYPE.FUTURE.
         */
        public Iterator<ResourceObject> processFutureList() throws ConnectorException {
            List<ResourceObject> roList = null;
            Iterator<ResourceObject> itLocal = null;
            try {

                if (it != null && it.hasNext()) {
                    return it;
                }
                if (!Util.isEmpty(_futureUserList)) {
                    roList = getNextPage(_filter, _futureUserList, TYPE.FUTURE);
                }

            } catch (Exception e) {

                if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE00020")) {
                    throw new ConnectorException(e.getMessage());
                }
                if (log.isErrorEnabled()) {
                    log.error("Got exception while parsing the future list " + e);
                }
            }
            if (!Util.isEmpty(roList)) {
                itLocal = roList.iterator();
            }

            return itLocal;
        }

        /**
         * Pages the terminated-then-rehired user ids as INACTIVE, with _isTerminatedFutureHire
         * true so processInactive keeps every record whatever its termination date. The flag is
         * cleared once the page has been converted.
         */
        public Iterator<ResourceObject> processTerminatedWithFutureHire() throws ConnectorException {
            List<ResourceObject> roList = null;
            Iterator<ResourceObject> itLocal = null;
            try {

                if (it != null && it.hasNext()) {
                    return it;
                }
                if (!Util.isEmpty(_terminatedFutureHireList)) {
                    _isTerminatedFutureHire = true;
                    roList = getNextPage(_filter, _terminatedFutureHireList, TYPE.INACTIVE);
                    _isTerminatedFutureHire = false;
                }

            } catch (Exception e) {

                if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE00020")) {
                    throw new ConnectorException(e.getMessage());
                }
                log.error("Got exception while parsing the future list ", e);
            }

            if (!Util.isEmpty(roList)) {
                itLocal = roList.iterator();
            }

            return itLocal;
        }

        /**
         * @return
         * @throws ConnectorException
         */
        public Iterator<ResourceObject> processInactiveList() throws ConnectorException {
            // Same flow as processActiveList for the inactive list, except that other failures are
            // logged only at debug level.
            List<ResourceObject> roList = null;
            Iterator<ResourceObject> itLocal = null;
            try {

                if (it != null && it.hasNext()) {
                    return it;
                }
                if (!Util.isEmpty(_inactiveUserList)) {
                    roList = getNextPage(_filter, _inactiveUserList, TYPE.INACTIVE);
                }

            } catch (Exception e) {

                if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE00020")) {
                    throw new ConnectorException(e.getMessage());
                }
                if (log.isDebugEnabled()) {
                    log.debug("Got exception while parsing the inactive list " + e.getMessage());
                }
            }
            if (!Util.isEmpty(roList)) {
                itLocal = roList.iterator();
            }

            return itLocal;
        }
    }

    /**
     * Loads the mappings lazily. Because the cache is static, one instance's load serves every
     * instance until close or getObject sets it to null.
     */
    public Map<CodeNameEnum, Map<String, String>> getSfMasterDataMappings() throws ConnectorException {

        if (Util.isEmpty(sfMasterDataMappings))
            setSfMasterDataMappings();
        return sfMasterDataMappings;
    }

    /**
     * Builds the REST client if needed, fetches the master-data mappings into the static cache and
     * logs the elapsed seconds. During an aggregation it also persists selected mappings as
     * connector state.
     */
    private void setSfMasterDataMappings() throws ConnectorException {
        StopWatch sw = new StopWatch();
        sw.start();
        try {
            buildRestApiClient();
        } catch (Exception e) {
            throw new ConnectorException("Error occurred while initializing rest api object." + e.getMessage(),
                    e);
        }
        // Tells the master-data loader whether an aggregation is running, and the same flag
        // decides whether the mappings are saved below.
        _sfMasterData.setAggregateOperation(isAggregateOperation);
        sfMasterDataMappings = _sfMasterData.fetchSFMasterData(_restApi);

        if (isAggregateOperation) {
            saveMasterData(sfMasterDataMappings);
        }

        sw.stop();
        log.debug("Execution time for getting master data mappings : "
                + TimeUnit.MILLISECONDS.toSeconds(sw.getTime()) + " Seconds");
    }

    /**
     * For each code name in enum order that is both in the save list and present in the map,
     * copies its key-value pairs into a new map. That map is stored as connector state under the
     * code name's string form and saved immediately.
     */
    private void saveMasterData(Map<CodeNameEnum, Map<String, String>> codeValueMap) {
        List<CodeNameEnum> saveCodeList = Arrays.asList(CodeNameEnum.EMPLOYEE_CLASS, CodeNameEnum.EMPLOYEE_TYPE,
                CodeNameEnum.BUSINESS_PHONE, CodeNameEnum.EMPLOYEE_STATUS, CodeNameEnum.ASSIGNMENT_TYPE,
                CodeNameEnum.DIVISION, CodeNameEnum.BUSINESS_UNIT, CodeNameEnum.COMPANY,
                CodeNameEnum.COST_CENTER);
        Map<String, Object> attrMap = null;
        for (CodeNameEnum codeName : CodeNameEnum.values()) {
            if (saveCodeList.contains(codeName) && codeValueMap.containsKey(codeName)) {
                attrMap = new HashMap<String, Object>();
                Iterator<String> iterator = codeValueMap.get(codeName).keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    attrMap.put(key, codeValueMap.get(codeName).get(key));
                }
                // The state is saved once for each stored code name rather than once at the end.
                _sfObj.setConnectorState(codeName.toString(), attrMap);
                _sfObj.saveConnectorState();
            }

        }
    }

    /**
     * Returns the account for one person id. An OData lookup sorts the person's user ids into
     * active, inactive and no-status (future) groups by employment status. Only the first
     * non-empty group, in that order, is fetched from SOAP. The first resulting object becomes the
     * answer, with the FutureActions text of every object in the group concatenated, and
     * IIQDisabled set from a second OData active check. A blank or "account" object type is
     * accepted.
     */
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {
        if (Util.isNotNullOrEmpty(objectType) && !objectType.equals("account")) {
            throw new SchemaNotDefinedException("Schema not found in getObject");
        }
        StopWatch sw = new StopWatch();
        sw.start();
        // Authorization is skipped for every client built from here on, including a REST client
        // created during this call.
        skipApiAuthorization = true;
        isGetObjectOperation = true;
        resetServerDateFields();
        boolean isRoFilledUp = false;
        boolean isActive = true;
        ResourceObject roFinal = new ResourceObject();
        StringBuffer finalFutureEvent = new StringBuffer();
        _personIdList = new ArrayList<String>();
        _activeUserListCopy = new ArrayList<String>();
        List<String> listToCsvForHiringDate = new ArrayList<String>();
        List<String> listActiveUserIDs = new ArrayList<String>();
        List<String> listFutureUserIDs = new ArrayList<String>();
        List<String> listTerminatedUserIDs = new ArrayList<String>();
        try {
            LoggerUtil.setNativeIdentity(identity);
            this.buildSoapApiClient();
            if (log.isDebugEnabled()) {
                log.debug("Getting object details for native identity: " + identity);
            }

            try {
                // This call also fills userDataMap with each user's status, which the loop below
                // reads.
                List<String> userIds = getODATAUserListForGetObject(identity);

                for (String userid : userIds) {
                    UserDetails userDetails = userDataMap.get(userid);
                    String employeeStatus = userDetails.getEmployeeStatus();
                    // A status found in neither configured list, and not empty, throws a
                    // configuration error that names the status.
                    if (Util.isNotNullOrEmpty(employeeStatus)
                            && Arrays.asList(EMPL_STATUS_KV_MAP.get("EmplStatus-ActiveOptionIds").trim().split("\\s*,\\s*")).contains(employeeStatus)) {

                        listActiveUserIDs.add(userid);

                    } else if (Util.isNotNullOrEmpty(employeeStatus)
                            && Arrays.asList(EMPL_STATUS_KV_MAP.get("EmplStatus-InActiveOptionIds").trim().split("\\s*,\\s*")).contains(employeeStatus)) {

                        listTerminatedUserIDs.add(userid);

                    } else if (Util.isNullOrEmpty(employeeStatus)) {

                        // A user id without any employment status is treated as future-dated.
                        listFutureUserIDs.add(userid);
                    } else {
                        InvalidConfigurationException ex = new InvalidConfigurationException();
                        ex.setDetailedError(
                                "get_object_successfactor_invalid_config_empl_status_error",
                                employeeStatus);
                        ex.setPossibleSuggestion("get_object_successfactor_invalid_config_empl_status_suggestion");
                        throw ex;
                    }
                }

                // The active ids are copied before paging, because getNextPage removes the ids it
                // queries.
                if (!Util.isEmpty(listActiveUserIDs)) {
                    _activeUserListCopy.addAll(listActiveUserIDs);
                }

                List<ResourceObject> roActiveUserIDList = new ArrayList<ResourceObject>();
                List<ResourceObject> roFutureUserIDList = new ArrayList<ResourceObject>();
                List<ResourceObject> roTerminatedUserIDList = new ArrayList<ResourceObject>();

                if (!Util.isEmpty(listActiveUserIDs)) {
                    listToCsvForHiringDate.addAll(listActiveUserIDs);
                }

                if (!Util.isEmpty(listFutureUserIDs)) {
                    listToCsvForHiringDate.addAll(listFutureUserIDs);
                }

                if (!Util.isEmpty(listTerminatedUserIDs)) {
                    listToCsvForHiringDate.addAll(listTerminatedUserIDs);
                }

                // getObject does not go through iterateObjects, so the parser is created here
                // before the first page.
                _sfapiResponseParser = new SuccessFactorsSoapXmlParser(this, _app);

                // Only one group is fetched; for example, a person with both active and terminated
                // user ids returns the active record.
                if (!Util.isEmpty(listActiveUserIDs)) {
                    roActiveUserIDList = getNextPage(_filter, listActiveUserIDs, TYPE.ACTIVE);
                } else if (!Util.isEmpty(listTerminatedUserIDs)) {
                    roTerminatedUserIDList = getNextPage(_filter, listTerminatedUserIDs, TYPE.INACTIVE);
                } else if (!Util.isEmpty(listFutureUserIDs)) {
                    roFutureUserIDList = getNextPage(_filter, listFutureUserIDs, TYPE.FUTURE);
                } else {
                    log.warn("No userID is matching the criteria");
                    throw new ObjectNotFoundException("No user with person id " + identity + " was found.");
                }

                // Example: two active objects with FutureActions "A" and "B" give the first object
                // with FutureActions "AB".
                if (!Util.isEmpty(roActiveUserIDList)) {
                    Iterator<ResourceObject> activeIterator = roActiveUserIDList.iterator();
                    while (activeIterator.hasNext()) {
                        ResourceObject roActive = activeIterator.next();
                        if (!isRoFilledUp) {
                            roFinal = roActive;
                            isRoFilledUp = true;
                        }
                        if (roActive.getAttribute("FutureActions") != null) {
                            finalFutureEvent
                                    .append(roActive.getAttribute("FutureActions"));
                        }
                    }
                } else if (!Util.isEmpty(roTerminatedUserIDList)) {
                    Iterator<ResourceObject> deleteIterator = roTerminatedUserIDList.iterator();
                    while (deleteIterator.hasNext()) {
                        ResourceObject roInActive = deleteIterator.next();
                        if (!isRoFilledUp) {
                            roFinal = roInActive;
                            isRoFilledUp = true;
                        }
                        if (roInActive.getAttribute("FutureActions") != null) {
                            finalFutureEvent
                                    .append(roInActive.getAttribute("FutureActions"));
                        }
                    }
                } else if (!Util.isEmpty(roFutureUserIDList)) {
                    Iterator<ResourceObject> futureIterator = roFutureUserIDList.iterator();
                    while (futureIterator.hasNext()) {
                        ResourceObject roFuture = futureIterator.next();
                        if (!isRoFilledUp) {
                            roFinal = roFuture;
                            isRoFilledUp = true;
                        }
                        if (roFuture.getAttribute("FutureActions") != null) {
                            finalFutureEvent
                                    .append(roFuture.getAttribute("FutureActions"));
                        }
                    }
                }

                if (null != finalFutureEvent && finalFutureEvent.length() > 0) {
                    String finalFutureEventString = finalFutureEvent.toString();
                    if (Util.isNotNullOrEmpty(finalFutureEventString)) {
                        roFinal.setAttribute("FutureActions", finalFutureEventString);
                    }
                }


                // The chosen object's Userid is quoted to match the "in" clause form that
                // getODATAUserList appends.
                String userID = (String) roFinal.get("Userid");
                userID = "'" + userID + "'";
                // IIQDisabled is false when the ACTIVE query returns this user id, and true
                // otherwise.
                List<String> activeUser = getODATAUserList(isActive, userID, TYPE.ACTIVE);

                if (Util.isEmpty(activeUser)) {
                    roFinal.setAttribute("IIQDisabled", true);
                } else {
                    roFinal.setAttribute("IIQDisabled", false);
                }
            } catch (ObjectNotFoundException e) {
                throw e;
            } catch (Exception e) {
                log.error(
                        "Exception in parsing result for get object operation.The error details are:- "
                                + e.getMessage(), e);
                throw new ConnectorException(
                        "Exception in parsing result for get object operation.The error details are:- "
                                + e.getMessage(), e);
            }
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error occured in handling Get Object Request. ", e);
            throw new ConnectorException("Error occured in handling Get Object Request." + e.getMessage(),
                    e);
        } finally {
            // Runs on success and on failure, so a getObject never leaves master data cached for
            // the next call.
            sfMasterDataMappings = null;
        }
        sw.stop();
        log.debug("GetObject execution time for identity : [" + identity + "] is "
                + TimeUnit.MILLISECONDS.toSeconds(sw.getTime()) + " Seconds");

        return roFinal;
    }

    /**
     * Strictly after: a hire equal to the server date is not future. Either date being null
     * throws.
     */
    private boolean isFutureEmployee(Date hireDateOfAnEmployee, Date serverDate)
            throws ConnectorException {
        if (null != hireDateOfAnEmployee && null != serverDate) {
            if (hireDateOfAnEmployee.after(serverDate)) {
                return true;
            } else {
                return false;
            }
        } else {
            log.error("Hire date of an employee or Server date is null");
            throw new ConnectorException("Hire date of an employee or Server date is null");
        }
    }

    /**
     * Returns the last element in the set's iteration order, so a single-element set {"x"} returns
     * "x". A null or empty set, or a null element, throws.
     */
    private String extractHireDateStringFromSet(Set<String> hireDate) throws ConnectorException {
        String hireDateStr = null;
        if (null != hireDate && !Util.isEmpty(hireDate)) {
            for (Object aHireDate : hireDate) {
                hireDateStr = (String) aHireDate;
            }
            if (hireDateStr == null) {
                log.error("Hire Date for an employee is null --------> " + hireDateStr);
                throw new ConnectorException("Hire Date for an employee is null" + hireDateStr);
            }
        } else {
            log.error("Empty or null hireDate found ------> " + hireDate);
            throw new ConnectorException("Empty or null hireDate found ------> " + hireDate);
        }
        return hireDateStr;
    }

    public Set<String> getOdataResponseProperty(String queryOutput, String defaultValue)
            throws ConnectorException {

        // Rejects a null or empty response before parsing, unlike parseDeltaResponse.
        if (Util.isNullOrEmpty(queryOutput)) {
            log.error("QueryOutput being passed is NULL");
            throw new ConnectorException("QueryOutput being passed is NULL");
        }
        Set<String> entitySet = null;
        JSONParser parser = new JSONParser();
        org.json.simple.JSONObject jsonObjOfUserName;
        String labelValue;

        try {
            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) parser.parse(queryOutput);
            org.json.simple.JSONObject jsonObjchild = (org.json.simple.JSONObject) jsonObj.get("d");
            List<Object> jsonArray = (List) jsonObjchild.get("results");
            if (jsonArray != null) {
                // An empty result is logged as a possible permission problem but still returns an
                // empty set.
                if (jsonArray.isEmpty()) {
                    log.info("No employee data found or the service account "
                            + "don't have proper permission to execute ODATA API with filters ");
                }
                entitySet = new HashSet<String>();
                Iterator<?> parentItr = jsonArray.iterator();
                while (parentItr.hasNext()) {
                    jsonObjOfUserName = (org.json.simple.JSONObject) parentItr.next();
                    labelValue = "";
                    if (jsonObjOfUserName.get(defaultValue) != null) {
                        labelValue = (String) jsonObjOfUserName.get(defaultValue);
                        entitySet.add(labelValue);
                    }
                }
            }
        } catch (org.json.simple.parser.ParseException e) {
            throw new ConnectorException("Error occurred while parsing response. " + e.getMessage(), e);
        }
        return entitySet;
    }

    /**
     * Looks up a code in the master-data mappings, loading them on first use. Example: with no
     * mapping for key "K", the key "K" itself is returned.
     */
    public String getCodeValue(CodeNameEnum parentTagName, String key) throws ConnectorException {

        Map<CodeNameEnum, Map<String, String>> mapping = getSfMasterDataMappings();
        String value = null;
        if (mapping.containsKey(parentTagName)) {
            value = mapping.get(parentTagName).get(key);
        }
        return value == null ? key : value;
    }

    /**
     * @throws ConnectorException
     */
    private void buildRestApiClient() throws ConnectorException {
        // Builds and authenticates the REST client only once per instance; later calls keep the
        // existing client. Authorization runs unless skipApiAuthorization is set.
        try {
            if (_restApi == null) {
                _restApi = initializeRestApi();
                _restApi.authenticate();
                if (!skipApiAuthorization) {
                    _restApi.authorize();
                }

            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * @throws Exception
     */
    protected void buildSoapApiClient() throws Exception {
        // Unlike the REST client, this builds a new SOAP client on every call, and the new client
        // replaces _soapApi.
        this.checkPageSize(_pageSize);
        _soapApi = this.initializeSFApi();
        _soapApi.authenticate();
        if (!skipApiAuthorization) {
            _soapApi.authorize();
        }
    }

    /**
     * Reads one field from the first element of the deltaAggregation list attribute, when that
     * element is a map. Any other shape gives null.
     */
    public String getLastAggregationFields(String field) {

        String lastAggCutOffTime = null;
        List attrDeltaList = _app.getListAttributeValue("deltaAggregation");
        if (!Util.isEmpty(attrDeltaList)) {
            Object deltaObject = attrDeltaList.get(0);
            if (null != deltaObject && deltaObject instanceof Map) {
                Map deltaMap = (Map) deltaObject;
                if (!Util.isEmpty(deltaMap)) {
                    lastAggCutOffTime = (String) deltaMap.get(field);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(field + " : " + lastAggCutOffTime);
        }
        return lastAggCutOffTime;
    }

    /**
     * Stores the current server time as lastAggregationEndTime and the cut-off from the latest
     * delta run as lastAggregationCutOffTime. A failure to read the server time is logged, and
     * nothing is saved.
     */
    public void setLastAggregationDate() {
        try {
            Map<String, Object> attrMap = new HashMap<String, Object>();
            resetServerDateFields();
            attrMap.put("lastAggregationEndTime",
                    TO_DATE_TZFORMATTER_ODATA.print(TO_DATE_TZFORMATTER_ODATA
                            .parseDateTime(_serverDateOdataTS)));
            // When no delta run has set a cut-off on this instance, null is stored.
            attrMap.put("lastAggregationCutOffTime", oldCutOffDateStr);
            _app.setAttribute("deltaAggregation", attrMap);
        } catch (ConnectorException e) {
            log.error("Error saving aggregation end time." + e.getMessage());
        }

    }

    public List<String> getFutureUserList() {
        return _futureUserList;
    }

    public boolean isAggregateFutureHires() {
        return _aggregate_future_hires;
    }

    public boolean isAggregateInactiveEmployees() {
        return _aggregate_inactive_employees;
    }

    /**
     * Removes only the first occurrence of the id.
     */
    public void removeUserInFutureUserList(String userId) {
        _futureUserList.remove(userId);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getActiveUserListCopy() {
        return _activeUserListCopy;
    }

    /**
     * Removes the entry as it is read, so a second call for the same user id returns null.
     */
    public UserDetails getUserDetails(String userId) {
        return userDataMap.remove(userId);
    }
}
