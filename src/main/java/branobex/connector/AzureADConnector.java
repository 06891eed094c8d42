package branobex.connector;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import branobex.object.Application;
import branobex.object.Partition;
import branobex.object.RpcRequest;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.Util;

/**
 * This connector provides support to Azure Active Directory
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	/* Connector specific variables */
	private String _clientID;
	private String _clientSecret;
	private String _accessToken;
	private String _domainName;
	private String _api_version;
	private String _iqServiceHost;
	private int _currentPartitionPhase = 0;
	private int _iqServicePort = 5050;
	private int _pageSize;
	private static final int _defaultMemberOfPageSize = 999;
	private String _tokenType;
	private String _skipToken;
	private URL _url;
	private int _maxReadRetryCount = 5;
	private int _createAaccountTimelag = 20;
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private BufferedReader _bufferedReader;
	private JSONParser _jsonParser;
	private Object _object;
	private JSONObject _jsonObject;
	private boolean _partitionedAggregation = false;
	private boolean _isFirstPartition = false;
	private boolean _isAccessTokenCall = false;
	private static Log _log = LogFactory.getLog(AzureADConnector.class);
	private static final String ATTR_GROUPS = "groups";
	private static final String ATTR_USERS = "users";
	private static final String ATTR_ROLES = "roles";
	private static final String ATTR_DIRECTORY_ROLES = "directoryRoles";
	private static final String ATTR_SUBSCRIBED_SKUS = "subscribedSkus";
	private static final String ATTR_GROUP = "group";
	private static final String ATTR_ROLE = "role";
	private static final String ATTR_OBJECTID = "objectId";
	private static final String ATTR_OBJECT_TYPE = "objectType";
	private static final String ATTR_DISPLAYNAME = "displayName";
	private static final String ATTR_USER_PRINCIPAL_NAME = "userPrincipalName";
	private static final String ATTR_DIRECTORY_OBJECT = "directoryObjects";
	private static final String TOKEN_URL_BASE = "https://login.windows.net/";
	private static final String TOKEN_URL = "/oauth2/token?api-version=1.5";
	private static final String AUTHORIZATION = "Authorization";
	private static final String PARTITION_FILTER = "partitionFilter";
	private static final String HEADER_ACCEPT = "Accept";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";
	private static final String API_VERSION = "api-version";
	private static final String USER_PARTITIONS = "userPartitions";
	private static final String GROUP_PARTITIONS = "groupPartitions";
	private static final String USER_FILTERS = "userFilters";
	private static final String GROUP_FILTERS = "groupFilters";
	private static final String REQUEST_TYPE_POST = "POST";
	private static final String REQUEST_TYPE_PATCH = "PATCH";
	private static final String REQUEST_TYPE_GET = "GET";
	private static final String REQUEST_TYPE_DELETE = "DELETE";
	private static final String HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";

	/* Connector configuration related attributes */
	private static final String CLIENT_ID = "clientID";
	private static final String CLIENT_SECRET = "clientSecret";
	private static final String DOMAIN_NAME = "domainName";
	private static final String PAGE_SIZE = "pageSize";
	private static final String RETRYABLE_ERRORS_ON_AGG = "retryableErrorsOnAgg";
	private static final String MAX_RETRY_COUNT = "maxRetryCount";
	private static final String MAX_READ_TIMEOUT = "maxReadTimeout";
	private static final String CREATE_ACCOUNT_TIMElAG = "createAccountTimelag";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String TOKEN_TYPE = "token_type";
	private static final String RESOURCE_URL = "https://graph.windows.net";
	private static final String ATTR_TOP = "$top=";
	private static final String ATTR_EXPAND = "$expand=";
	private static final String ATTR_MANAGER = "manager";
	private static final String ATTR_MEMBEROF = "memberOf";
	private static final String ATTR_OWNERS = "owners";
	private static final String ATTR_SKIPTOKEN = "$skiptoken=";
	private static final String ATTR_URL = "url";
	private static final String ATTR_ASSIGNED_PLANS = "assignedPlans";
	private static final String ATTR_DISABLED_PLANS = "disabledPlans";
	private static final String ATTR_ADD_LICENSES = "addLicenses";
	private static final String ATTR_REMOVE_LICENSES = "removeLicenses";
	private static final String ATTR_ASSIGNED_LICENSES = "assignedLicenses";
	private static final String ATTR_USAGE_LOCATION = "usageLocation";
	private static final String ATTR_OTHER_MAILS = "otherMails";
	private static final String ATTR_IMMUTABLE_ID = "immutableID";
	private static final String ATTR_IS_FEDERATED_DOMAIN = "isFederatedDomain";
	private static final String ATTR_PROVISIONED_PLANS = "provisionedPlans";
	private static final String ATTR_CAPABILITY_STATUS = "capabilityStatus";
	private static final String ATTR_PLAN_ID_MAP = "planIdToNameMap";
	private static final String ATTR_ACCOUNT_ENABLED = "accountEnabled";
	private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTLOGIN = "forceChangePasswordNextLogin";
	private static final String ATTR_PASSWORD = "password";
	private static final String ATTR_PASSWRD_PROFILE = "passwordProfile";
	private static final String ATTR_PRE_EXPIRE = "preExpire";
	private static final String ATTR_MAIL_ENABLED = "mailEnabled";
	private static final String ATTR_MAIL_NICKNAME = "mailNickname";
	private static final String ATTR_SKUID = "skuId";
	private static final String ATTR_SECURITY_ENABLED = "securityEnabled";
	private static final String ATTR_SKU_PARTNUMBER = "skuPartNumber";
	private static final String ATTR_SERVICE_PLANS = "servicePlans";
	private static final String ATTR_SERVICE_PLAN_ID = "servicePlanId";
	private static final String ATTR_SERVICE_PLAN_NAME = "servicePlanName";
	private static final String ATTR_PRE_SCRIPT = "preScript";
	private static final String ATTR_POST_SCRIPT = "postScript";
	private static final String ATTR_REQ = "Request";
	private static final String ATTR_RUN_BEFORE_SCRIPT = "runBeforeScript";
	private static final String ATTR_RUN_AFTER_SCRIPT = "runAfterScript";
	private static final String ATTR_UPDATED_REQ = "updated_request";
	private static final String ATTR_TEST_CONFIGURATION = "testConfiguration";
	private static final String ATTR_NATIVE_RULES = "nativeRules";
	private static final String AZURE_RPC_SERVICE = "ScriptExecutor";
	private static final String CONTINUE_ON_ERROR = "continueOnError";
	private static final String ATTR_IS_FIRST_PARTITION = "isFirstPatition";
	private static final String ASSINGED_PLANS_BYNAME = "assignedPlanByName";
	private static final String DISABLED_LICENSE_PLAN_MAP = "disabledLicensePlanMap";
	private static final String DELTA_LINK = "deltaLink";
	private static final String ATTR_INCLUDE_DELTA_TOKEN_ONLY = "ocp-aad-dq-include-only-delta-token";
	private static final String ATTR_INCLUDE_CHANGED_PROPERTIES_ONLY = "ocp-aad-dq-include-only-changed-properties";
	private static final String AAD_IS_DELETED = "aad.isDeleted";
	private static final String AAD_IS_SOFT_DELETED = "aad.isSoftDeleted";
	private static final String ENABLED = "Enabled";
	
	/* Constant response JSON tags */
	private static final String TAG_ODATA_NEXTLINK = "odata.nextLink";
	private static final String TAG_AAD_DELTALINK = "aad.deltaLink";
	private static final String TAG_AAD_NEXTLINK = "aad.nextLink";
	private static final String VALUE_TAG = "value";
	private static final String TAG_ODATA_ERROR = "odata.error";
	private static final String TAG_ERROR_DESCRIPTION = "error_description";
	private static final String TAG_MESSAGE = "message";

	private static String DEFAULT_API_VERSION = "1.5";
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";
	private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";
	private static final int DEFAULT_PAGE_SIZE = 500 ;
	private static final int BAD_REQUEST_RESPONSE_CODE = 400 ;
	private static final String PARTITION_STRING = "partitionString";
	private static final String Exclude_Attributes = "excludeAttributesFromProvisioning";
	private static final String FETCH_LATEST_OBJECT = "fetchLatestObject";
	private static final String DEPENDENCY_ERROR = "depends on the service plan";
	private static final String ACCESS_DENIED_ERROR_MSG = "Access Denied";
	private static final String SKIP_MAILENABLED_FILTER = "skipMailEnabledGroup";
	
	/* Cache related variables */
	public GenericCache _cache	;
	public static String CHANGED_OBJECT_ID = "changedObjectIDs";
	public static String DELETED_OBJECT_ID = "deletedObjectIDs";
	private List<CacheHost> _cacheHosts = null;
	private int _maxReadTimeout = 180;
	private String _immutableID = null;
	private Iterator<branobex.object.ResourceObject> _iteratorObject = null;
	private String _filter = null;
	boolean _stop = false;
	boolean _first = true;
	boolean _accountEnabled = true;
	boolean _forceChangePwdNextLogOn = true;
	boolean _isFederatedDomain = false;
	boolean _fetchLatestObject = false;
	boolean _deltaAggregation = false;
	boolean _fetchDeltaKey = false;
	private boolean _isContinueOnError = false;
	private String _objectType = "account";
	private ArrayList<String> _schemaAttributes = new ArrayList<String>();
	private List<Map<String, Object>> _licenseList = new ArrayList<Map<String, Object>>();
	private List<String> _retryableErrorsOnAgg = null;
	private ArrayList<String> excludeAttributeList = new ArrayList<String>();
	private Map<String, branobex.object.ResourceObject> _objects = new HashMap<String, branobex.object.ResourceObject>();
	List<Server> _taskServers = null;

	/**
	 * These defaults hold until init reads a configured pageSize or api-version.
	 */
	public AzureADConnector(Application config) {
		super(config);
		_pageSize = DEFAULT_PAGE_SIZE;
		_api_version = DEFAULT_API_VERSION;
	}

	/**
	 * Can be called repeatedly. Each resource is released once and its field set to null.
	 */
	public void close() {

		if (_urlConnection != null) {
			_urlConnection.disconnect();
			_urlConnection = null;
		}
		if (_jsonObject != null) {
			_jsonObject.clear();
			_jsonObject = null;
		}
	}

	@Override
	public void testConfiguration() throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Enter testConnection");

		try {

			init();

			// The IQService round trip is tested only when a host is configured. init has already
			// requested a token, so the credentials are checked either way.
			if (Util.isNotNullOrEmpty(_iqServiceHost)) {
				try {
					if (_log.isDebugEnabled())
						_log.debug("validating IQService connection");
					RPCService service = getService();
					RpcRequest request = new branobex.object.RpcRequest(
							AZURE_RPC_SERVICE, ATTR_TEST_CONFIGURATION, null);
					service.execute(request);

				} catch (Exception e) {
					if (_log.isErrorEnabled())
						_log.error(
								"Error occurred while validating Iqservice details",
								e);
					// The cause is reduced to its message here and then wrapped again by the outer
					// catch, so the final text carries both prefixes.
					throw new Exception(
							"Error occurred while validating Iqservice details."
									+ getExceptionMessage(e));
				}

			}

		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled()) {
				_log.error("Exception occurred.  " + message, e);
			}
			throw new ConnectorException(
					"Test Connection failed with exception.  Error message - "
							+ message);
		} finally {
			// Runs on success and on failure, dropping the connection and parsed response left by
			// init.
			this.close();
		}

		if (_log.isDebugEnabled())
			_log.debug("Exit testConnection");
	}

	/**
	 * This method initializes global variables using the application
	 * configuration attributes and fetches the access token.<BR>
	 * 
	 * @throws Exception
	 * @return void
	 */
	private void init() throws Exception {

		if (_log.isDebugEnabled())
			_log.debug("Enter init");

		_clientID = getStringAttribute(CLIENT_ID);
		_clientSecret = getStringAttribute(CLIENT_SECRET);
		_domainName = getStringAttribute(DOMAIN_NAME);

		String pageSize = getStringAttribute(PAGE_SIZE);
		if (Util.isNotNullOrEmpty(pageSize))
			_pageSize = Integer.parseInt(pageSize);

		String apiVersion = getStringAttribute(API_VERSION);
		if (Util.isNotNullOrEmpty(apiVersion))
			_api_version = apiVersion;

		String createAaccountTimelag = getStringAttribute(CREATE_ACCOUNT_TIMElAG);
		if (Util.isNotNullOrEmpty(createAaccountTimelag))
			_createAaccountTimelag = Integer.parseInt(createAaccountTimelag);

		// A null list leaves _retryableErrorsOnAgg at its previous value, which is null unless an
		// earlier init set it.
		if (getListAttribute(RETRYABLE_ERRORS_ON_AGG) != null)
			_retryableErrorsOnAgg = getListAttribute(RETRYABLE_ERRORS_ON_AGG);

		String maxRetryCont = getStringAttribute(MAX_RETRY_COUNT);
		if (Util.isNotNullOrEmpty(maxRetryCont))
			_maxReadRetryCount = Integer.parseInt(maxRetryCont);

		String maxReadTimeout = getStringAttribute(MAX_READ_TIMEOUT);
		if (Util.isNotNullOrEmpty(maxReadTimeout))
			_maxReadTimeout = Integer.parseInt(maxReadTimeout);

		// The required-attribute check comes after the numeric parsing. A non-numeric pageSize,
		// retry count or timeout therefore fails with a NumberFormatException before missing
		// credentials are reported.
		if (Util.isNullOrEmpty(_clientID) || Util.isNullOrEmpty(_clientSecret)
				|| Util.isNullOrEmpty(_domainName)) {
			if (_log.isErrorEnabled())
				_log.error("One or more required configuration attributes are not provided");
			throw new ConnectorException(
					"One or more required configuration attributes are not provided");
		}

		_iqServiceHost = getStringAttribute("IQServiceHost");
		_iqServicePort = getIntAttribute("IQServicePort");
		// A port of 0 falls back to 5050, the same value the field starts with.
		if (_iqServicePort == 0)
			_iqServicePort = 5050;
		_isContinueOnError = getBooleanAttribute(CONTINUE_ON_ERROR);
		getAccessToken();

		if (_log.isDebugEnabled())
			_log.debug("Exit init");

		return;
	}

	/**
	 * This method fetches the OAuth access token
	 * 
	 * @throws ConnectorException
	 * @return void
	 */
	private void getAccessToken() throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Enter getAccessToken");

		try {

			// These fields are replaced by their URL-encoded form. The method therefore relies on
			// init having just re-read the raw values. A second call without init would encode
			// them again and turn each "%" into "%25".
			if (Util.isNotNullOrEmpty(_clientID))
				_clientID = URLEncoder.encode(_clientID, "UTF-8");

			if (Util.isNotNullOrEmpty(_clientSecret))
				_clientSecret = URLEncoder.encode(_clientSecret, "UTF-8");

			if (Util.isNotNullOrEmpty(_domainName))
				_domainName = URLEncoder.encode(_domainName, "UTF-8");

			StringBuffer paramBuffer = new StringBuffer();

			_isAccessTokenCall = true;
			int responseCode = processUpdateRequest(TOKEN_URL_BASE + _domainName
					+ TOKEN_URL, REQUEST_TYPE_POST, paramBuffer, true);

			if (_log.isDebugEnabled())
				_log.debug("responseCode - " + responseCode);

			HttpURLConnection connection = _urlConnection;

			if (responseCode != HttpURLConnection.HTTP_OK) {
				String errorMsg = "HTTP not ended OK.  Response Code - "
						+ responseCode + " Error - "
						+ _urlConnection.getResponseMessage() + " "
						+ getErrorMessage();
				if (_log.isErrorEnabled())
					_log.error(errorMsg);

				throw new ConnectorException(errorMsg);
			}

			// Token fields are read from _jsonObject only after a 200 response. Any other code
			// throws above, so these lines never see an error body.
			_accessToken = (String) _jsonObject.get(ACCESS_TOKEN);
			_tokenType = (String) _jsonObject.get(TOKEN_TYPE);

			this._urlConnection.disconnect();

			// A 200 response without an access_token still fails here. The catch below rewraps it
			// as a new ConnectorException that carries only the message.
			if (Util.isNullOrEmpty(_accessToken))
				throw new ConnectorException("Access Token is null");

		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getAccessToken.  ", e);
			throw new ConnectorException(getExceptionMessage(e));
		}

		if (_log.isDebugEnabled())
			_log.debug("Exit getAccessToken");
	}

	
	/**
	 * This method fetches object information for the given identity provided.<BR> 
	 * 
	 * @throws ConnectorException
	 * @return ResourceObject
	 */
	@Override
	public branobex.object.ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws ConnectorException {

		boolean userFound = false;
		if (_log.isDebugEnabled())
			_log.debug("Enter getObject");

		if (Util.isNullOrEmpty(identity)) {
			if (_log.isErrorEnabled())
				_log.error("Object ID is null");
			throw new ConnectorException("Get object failed, object id is null or empty");
		}
		// A null or empty objectType is treated as "account". The field keeps this value for the
		// rest of the call.
		if (Util.isNotNullOrEmpty(objectType)) {
			_objectType = objectType;
		} else {
			if (_log.isWarnEnabled())
				_log.warn("Object type is null. Assuming 'account' object type");
			_objectType = "account";
		}

		Schema schema = getSchema(objectType);
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();

		String filterName = USER_FILTERS;
		branobex.object.ResourceObject ro = null;

		Map objectMap = null;

		try {
			// init, and with it a token request, runs only when no token is held. Later calls on
			// the same instance reuse the token.
			if (Util.isNullOrEmpty(_accessToken)) {
				init();
			}
			if (!_objectType.equalsIgnoreCase("account"))
				filterName = GROUP_FILTERS;

			String objectURL = getBaseUrl(identity);

			// If any filter is defined for get object operation, search that filtered identity
			// else directly fetch the given object.
			String filterString = (String) this.getAttribute(filterName);
			if (Util.isNotNullOrEmpty(filterString)) {

				if (_log.isDebugEnabled())
					_log.debug("filterName is not null, applying filters for get object operation.");
				
				// Get the object for given identity to validate it has filter properties
				processReadRequest(objectURL);
				Map<String, Object> tempObjectMap = new HashMap<String, Object>(_jsonObject);

				if (tempObjectMap == null || tempObjectMap.size() < 1) {
					if (_log.isErrorEnabled())
						_log.error("Object " + identity + " not found");
					throw new ObjectNotFoundException();
				}
				userFound = true;
				String userPrincipalName = null;
				String attributeName = null;
				String groupObjectId = null;
				
				// Fetch attribute name and its value to apply a filter to fetch
				// the object.
				if (_objectType.equalsIgnoreCase("account")) {
					userPrincipalName = (String) tempObjectMap.get(ATTR_USER_PRINCIPAL_NAME);
					attributeName = ATTR_USER_PRINCIPAL_NAME;
				} else {
					userPrincipalName = (String) tempObjectMap.get(ATTR_DISPLAYNAME);
					attributeName = ATTR_DISPLAYNAME;
				}

				// If relevant group/user data (based on given identity) is found, processing continues otherwise error will be thrown
				if (Util.isNotNullOrEmpty(userPrincipalName)) {
					
					// Construct filter attribute on obtained attribute to apply on get request.
					constructGetObjectFilter(attributeName, userPrincipalName);
					_jsonObject.clear();

					// Fetch given object using filter defined.
					Iterator<branobex.object.ResourceObject> iteratorObject;
					getMap();

					// If no object found
					if (Util.isEmpty(_objects))
						throw new ObjectNotFoundException();

					iteratorObject = _objects.values().iterator();
					if (iteratorObject == null || !iteratorObject.hasNext()) {
						throw new ObjectNotFoundException();
					}

					// for group object, iterate _objects and return ResourceObject based on objectId
					if (_objectType.equalsIgnoreCase("group")) {
						while (iteratorObject.hasNext()) {
							ro = iteratorObject.next();
							objectMap = ro.getAttributes();
							if (!Util.isEmpty(objectMap)) {
								groupObjectId = (String) objectMap.get(ATTR_OBJECTID);
								if (identity.equalsIgnoreCase(groupObjectId)) {
									return ro;
								} else {
									objectMap = null;
								}
							}
						}
					} else {
						// For accounts the first filtered result is returned as it is, without the
						// nativeID and display name lookup done further down.
						ro = iteratorObject.next();
						return ro;
					}
				}

				// If filter is not defined, fetch the object directly based on the provided identity
			} else {
				processReadRequest(objectURL);

				Map<String, Object> fetchedObjectMap = new HashMap<String, Object>(_jsonObject);
							
				// Build the user or group object from the response
				if ("account".equals(_objectType)) {
					fetchedObjectMap = buildUserObject(fetchedObjectMap);
				} else {
					fetchedObjectMap = buildGroupObject(fetchedObjectMap);
				}

				if (!Util.isEmpty(fetchedObjectMap)) {
					objectMap = fetchedObjectMap;
				}
			}

			if (Util.isEmpty(objectMap) ) {
				throw new ObjectNotFoundException();
			}
			
			//Get display attribute name
			String displayAttr = schema.getDisplayAttribute();
			//Get identity attribute name
			String identityAttr = schema.getIdentityAttribute();
			String displayName = null;
			String nativeID = null;
			
			// If the schema names no display attribute, displayName is used. Likewise objectId
			// serves as the native identity when no identity attribute is set.
			if (Util.isNotNullOrEmpty(displayAttr)) {
				displayName = (String) objectMap.get(displayAttr);
			} else {
				displayName = (String) objectMap.get(ATTR_DISPLAYNAME);
			}
			
			if (Util.isNotNullOrEmpty(identityAttr)) {
				nativeID = (String) objectMap.get(identityAttr);
			} else {
				nativeID = (String) objectMap.get(ATTR_OBJECTID);
			}

			if (_log.isDebugEnabled())
				_log.debug("Exit getObject");
			return new branobex.object.ResourceObject(nativeID, displayName, _objectType,objectMap);

		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException Exception occurred in get object.  ", e);
			// userFound is set only after the unfiltered read returned the object. A not-found
			// after that point means the object exists but falls outside the configured filter, so
			// it is reported as access denied rather than not found.
			if (userFound == true)
				throw new ConnectorException(ACCESS_DENIED_ERROR_MSG);
			else
				throw new ObjectNotFoundException();
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("get Object exception occurred.  ", e);
			throw new ConnectorException(e);
		} finally {
			this.close();
			// This runs after the return value is taken, so clearing the map does not affect the
			// ResourceObject already returned. It keeps results from one call out of the next.
			_objects.clear();
		}
	}
	

	// delta aggregation related code starts

	public GenericCache getCache() {

		return _cache;
	}

	public boolean isDeltaSearchPartition(Partition partition) {
		
		return "DeltaSync".equals(partition.getName());
	}

	public boolean isDeltaCacheCleanUpPartition(Partition partition) {
		
		return "cacheCleanUp".equals(partition.getName());
	}

	public boolean isDeltaObjectPartition(Partition partition) {
		
		// This is a substring match, so any name containing "DeltaROProcessor" counts. The two
		// checks above need an exact, case-sensitive name. A partition with a null name throws
		// here but simply returns false in those checks.
		return  partition.getName().contains("DeltaROProcessor");
	}

	public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> thisOps) {

		if (null != thisOps && null != thisOps.get("SERVER_INFO")) {
			for (Partition partition : Util.safeIterable(partitions)) {
				
				// Only partitions that already carry a partitionOps map receive the entry. Each
				// gets its own shallow copy of the SERVER_INFO list, so changing one partition's
				// list leaves the others unchanged, while the list elements stay shared.
				// SERVER_INFO must be an ArrayList or the cast fails.
				if (partition.getAttribute("partitionOps") != null) {
					((Map) partition.getAttribute("partitionOps")).put("SERVER_INFO",
							((ArrayList) (thisOps.get("SERVER_INFO"))).clone());
				}
			}
		}
	}

	public void waitForGroupMembershipStoreReady(DistributedCache membershipStore, Map<String, Object> state)
			throws ConnectorException {
		waitForGroupMembershipStoreReady(membershipStore, true, state);
	}

}
