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
import branobex.connector.azuread.CachedObjectIdIterator;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.simple.parser.ParseException;

/**
 * This connector provides support to Azure Active Directory
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	/* Connector specific variables */
	private String _clientID;
	/**
	 * With _clientID and _domainName, reloaded raw from configuration by each init and then
	 * URL-encoded in place by getAccessToken; because init always rereads them first, the encoding
	 * is applied once per init and does not stack.
	 */
	private String _clientSecret;
	/**
	 * An empty value here is the "not yet initialized" signal: several methods call init only when
	 * it is null or empty, and requests send it as "<_tokenType> <_accessToken>" in the
	 * Authorization header.
	 */
	private String _accessToken;
	private String _domainName;
	private String _api_version;
	private String _iqServiceHost;
	/**
	 * Phase counter for delta partitions, reset to 0 by getDeltaIteratorPartitions; the DeltaSync
	 * partition is built with phase 0 and the DeltaROProcessor partitions with the value after one
	 * increment.
	 */
	private int _currentPartitionPhase = 0;
	/**
	 * Used when the configured IQServicePort reads as 0.
	 */
	private int _iqServicePort = 5050;
	/**
	 * Value sent as $top; getMap lowers it to 100 when manager or owners is in the schema, and
	 * that lowered value stays in the field for later pages and calls.
	 */
	private int _pageSize;
	private static final int _defaultMemberOfPageSize = 999;
	private String _tokenType;
	/**
	 * Token for the next page, cut from odata.nextLink by getSkipToken; null after a page without
	 * a next link, which makes getMap set _stop.
	 */
	private String _skipToken;
	private URL _url;
	/**
	 * Number of extra attempts processReadRequest makes after the first one asks for a retry, so
	 * the default 5 allows up to 6 requests in all.
	 */
	private int _maxReadRetryCount = 5;
	/**
	 * Seconds slept before re-reading an account after create or entitlement changes, so the read
	 * sees the new state; 20 means a 20000 ms pause.
	 */
	private int _createAaccountTimelag = 20;
	/**
	 * Connection of the most recent request; callers read getResponseMessage and the error stream
	 * from it after processUpdateRequest returns, so another request in between would replace what
	 * they read.
	 */
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private BufferedReader _bufferedReader;
	/**
	 * Parser and parsed result of the last response; processRead sets _jsonParser to null again in
	 * its finally block.
	 */
	private JSONParser _jsonParser;
	private Object _object;
	/**
	 * Last parsed response body; processResponse replaces it only for a 200 or 201 response, so
	 * after other codes it still holds an earlier body, and most callers copy it into a HashMap
	 * straight away.
	 */
	private JSONObject _jsonObject;
	/**
	 * Set by iterateObjects(Partition); while true, iterateObjects joins the partition filter with
	 * the configured filter and does not add the default group filter.
	 */
	private boolean _partitionedAggregation = false;
	/**
	 * True only while the first account partition still has to load subscribed SKU details;
	 * cleared once populateLicenseDetail has run.
	 */
	private boolean _isFirstPartition = false;
	/**
	 * One-shot flag telling processUpdateRequest to append the client-credentials form fields to
	 * the body; processUpdateRequest clears it as soon as it has used it.
	 */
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
	/**
	 * Default Graph host; it is also sent as the resource parameter of every token request,
	 * through _graphUrl.
	 */
	private static final String RESOURCE_URL = "https://graph.windows.net";
	/* graph and token hosts, settings graphURL and loginURL (scheme included) */
	private String _graphUrl = RESOURCE_URL;
	/**
	 * Token endpoints are built as this value, then "/", the encoded domain, then
	 * "/oauth2/token?api-version=1.5".
	 */
	private String _loginUrl = "https://login.windows.net";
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
	/**
	 * The misspelled value matches the literal "isFirstPatition" that getIteratorPartitions writes
	 * and iterateObjects(Partition) reads, so any rename has to change all of them together.
	 */
	private static final String ATTR_IS_FIRST_PARTITION = "isFirstPatition";
	private static final String ASSINGED_PLANS_BYNAME = "assignedPlanByName";
	private static final String DISABLED_LICENSE_PLAN_MAP = "disabledLicensePlanMap";
	private static final String DELTA_LINK = "deltaLink";
	/**
	 * Header processRead adds while _fetchDeltaKey is set, so the response carries only a delta
	 * token and no objects.
	 */
	private static final String ATTR_INCLUDE_DELTA_TOKEN_ONLY = "ocp-aad-dq-include-only-delta-token";
	/**
	 * Header processRead adds while _deltaAggregation is set, so delta responses list only changed
	 * properties.
	 */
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

	/**
	 * Default for the api-version query parameter, replaced by the api-version attribute when it
	 * is set.
	 */
	private static String DEFAULT_API_VERSION = "1.5";
	/**
	 * Added in front of group searches so only security groups are read; constructGetObjectFilter
	 * uses it too for group lookups.
	 */
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";
	/**
	 * Joined to DEFAULT_GROUP_FILTER by iterateObjects when skipMailEnabledGroup is true, which
	 * leaves out mail-enabled groups.
	 */
	private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";
	private static final int DEFAULT_PAGE_SIZE = 500 ;
	private static final int BAD_REQUEST_RESPONSE_CODE = 400 ;
	private static final String PARTITION_STRING = "partitionString";
	private static final String Exclude_Attributes = "excludeAttributesFromProvisioning";
	private static final String FETCH_LATEST_OBJECT = "fetchLatestObject";
	/**
	 * updateAccount and executeFailedPlans search license plan errors for this same text, written
	 * there as a literal, to queue a plan for another attempt.
	 */
	private static final String DEPENDENCY_ERROR = "depends on the service plan";
	private static final String ACCESS_DENIED_ERROR_MSG = "Access Denied";
	private static final String SKIP_MAILENABLED_FILTER = "skipMailEnabledGroup";
	
	/* Cache related variables */
	public GenericCache _cache	;
	/**
	 * Cache key for the set of created or modified object ids found by the delta query.
	 */
	public static String CHANGED_OBJECT_ID = "changedObjectIDs";
	/**
	 * Cache key for the set of deleted ids, each stored with the "DEL:" prefix.
	 */
	public static String DELETED_OBJECT_ID = "deletedObjectIDs";
	/**
	 * Built lazily by getCacheHosts and kept for the life of the instance.
	 */
	private List<CacheHost> _cacheHosts = null;
	/**
	 * Read timeout in seconds; processRead multiplies it by 1000, so the default 180 becomes
	 * 180000 ms.
	 */
	private int _maxReadTimeout = 180;
	/**
	 * Value from an immutableID attribute request, or one made by generateImmutableID for a
	 * federated domain; createAccount resets it to null after putting it in the body.
	 */
	private String _immutableID = null;
	/**
	 * Iterator over the current page, shared between iterateObjects, AzureADIterator and its
	 * IterateNextPage.
	 */
	private Iterator<branobex.object.ResourceObject> _iteratorObject = null;
	/**
	 * OData $filter text getMap appends; iterateObjects, a Filter argument or
	 * constructGetObjectFilter set it, and it keeps its last value between calls.
	 */
	private String _filter = null;
	/**
	 * Set by getMap once a page comes back without a next link; AzureADIterator then stops paging
	 * and IterateNextPage stores a fresh delta link.
	 */
	boolean _stop = false;
	/**
	 * Tells getObjectsMap that the next call is the first page: it then runs init if needed and
	 * does not clear _objects first.
	 */
	boolean _first = true;
	/**
	 * Sent as accountEnabled when an account is created; handleGenericAttribute overwrites it from
	 * a request, and the value stays for later requests on this instance.
	 */
	boolean _accountEnabled = true;
	/**
	 * Placed in passwordProfile whenever a password is set through handleGenericAttribute; an
	 * earlier forceChangePasswordNextLogin request changes it.
	 */
	boolean _forceChangePwdNextLogOn = true;
	/**
	 * Set from an isFederatedDomain attribute request; while true, create and update add an
	 * immutableID, and createAccount clears it after use.
	 */
	boolean _isFederatedDomain = false;
	boolean _fetchLatestObject = false;
	/**
	 * Also makes processRead ask for changed properties only.
	 */
	boolean _deltaAggregation = false;
	/**
	 * Set only around the read in updateDeltaLink so processRead adds the delta-token-only header.
	 */
	boolean _fetchDeltaKey = false;
	private boolean _isContinueOnError = false;
	/**
	 * Drives which endpoint getBaseUrl, getMap and getFilterStrings use; getObject, iterateObjects
	 * and provision set it first.
	 */
	private String _objectType = "account";
	/**
	 * Attribute names of the current schema; buildUserObject and buildGroupObject drop any
	 * response attribute not listed here, and it also decides which extra lookups run.
	 */
	private ArrayList<String> _schemaAttributes = new ArrayList<String>();
	/**
	 * Subscribed SKUs of the tenant as returned by the subscribedSkus endpoint;
	 * populateLicenseDetail appends to it without clearing it, and getSubscribedSku prefers it
	 * over other sources.
	 */
	private List<Map<String, Object>> _licenseList = new ArrayList<Map<String, Object>>();
	/**
	 * Exact exception messages that processRead may retry; when unset, an unexpected failure is
	 * thrown at once.
	 */
	private List<String> _retryableErrorsOnAgg = null;
	/**
	 * Attribute names left out of group bodies and generic account attributes; provision adds the
	 * configured list on each call and never clears it first.
	 */
	private ArrayList<String> excludeAttributeList = new ArrayList<String>();
	/**
	 * Objects of the current page keyed by native id; a repeated id overwrites the earlier entry.
	 */
	private Map<String, branobex.object.ResourceObject> _objects = new HashMap<String, branobex.object.ResourceObject>();
	/**
	 * Server list from the SERVER_INFO option, used to decide host affinity, partition counts and
	 * cache hosts.
	 */
	List<Server> _taskServers = null;

	/**
	 * Only sets page size and api-version defaults; configuration is not read until init runs.
	 */
	public AzureADConnector(Application config) {
		super(config);
		_pageSize = DEFAULT_PAGE_SIZE;
		_api_version = DEFAULT_API_VERSION;
	}

	/**
	 * Releases the connection and the parsed body but keeps the token and configuration, so the
	 * next call can reuse the token.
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

	/**
	 * init proves the credentials by fetching a token; an IQService call is added only when a host
	 * is configured, and every failure is reported as one ConnectorException.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Enter testConnection");

		try {

			init();

			// Checks the remote script service only when IQServiceHost is set, since it is needed
			// only for pre and post provisioning scripts.
			if (Util.isNotNullOrEmpty(_iqServiceHost)) {
				try {
					if (_log.isDebugEnabled())
						_log.debug("validating IQService connection");
					RPCService service = getService();
					RpcRequest request = new branobex.object.RpcRequest(
							AZURE_RPC_SERVICE, ATTR_TEST_CONFIGURATION, null);
					// Runs the testConfiguration operation of ScriptExecutor; any exception from
					// it counts as a failed check.
					service.execute(request);

				} catch (Exception e) {
					if (_log.isErrorEnabled())
						_log.error(
								"Error occurred while validating Iqservice details",
								e);
					throw new Exception(
							"Error occurred while validating Iqservice details."
									+ getExceptionMessage(e));
				}

			}

		} catch (Exception e) {
			// getExceptionMessage prefers the cause, so a failure wrapped by init reports the
			// underlying error.
			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled()) {
				_log.error("Exception occurred.  " + message, e);
			}
			throw new ConnectorException(
					"Test Connection failed with exception.  Error message - "
							+ message);
		} finally {
			// Runs whether or not the test failed, so the token request's connection is released
			// either way.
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

		// Rereads every setting on each call, so a token refresh after a 401 also picks up changed
		// configuration.
		if (_log.isDebugEnabled())
			_log.debug("Enter init");

		// Raw values replace the URL-encoded copies left by the previous getAccessToken, so the
		// encoding there starts from plain text again.
		_clientID = getStringAttribute(CLIENT_ID);
		_clientSecret = getStringAttribute(CLIENT_SECRET);
		_domainName = getStringAttribute(DOMAIN_NAME);
		if (Util.isNotNullOrEmpty(getStringAttribute("graphURL")))
			_graphUrl = getStringAttribute("graphURL");
		if (Util.isNotNullOrEmpty(getStringAttribute("loginURL")))
			_loginUrl = getStringAttribute("loginURL");

		// A non-numeric pageSize, createAccountTimelag, maxRetryCount or maxReadTimeout throws
		// NumberFormatException out of init.
		String pageSize = getStringAttribute(PAGE_SIZE);
		if (Util.isNotNullOrEmpty(pageSize))
			_pageSize = Integer.parseInt(pageSize);

		String apiVersion = getStringAttribute(API_VERSION);
		if (Util.isNotNullOrEmpty(apiVersion))
			_api_version = apiVersion;

		String createAaccountTimelag = getStringAttribute(CREATE_ACCOUNT_TIMElAG);
		if (Util.isNotNullOrEmpty(createAaccountTimelag))
			_createAaccountTimelag = Integer.parseInt(createAaccountTimelag);

		// retryableErrorsOnAgg keeps its earlier value when the attribute is missing.
		if (getListAttribute(RETRYABLE_ERRORS_ON_AGG) != null)
			_retryableErrorsOnAgg = getListAttribute(RETRYABLE_ERRORS_ON_AGG);

		String maxRetryCont = getStringAttribute(MAX_RETRY_COUNT);
		if (Util.isNotNullOrEmpty(maxRetryCont))
			_maxReadRetryCount = Integer.parseInt(maxRetryCont);

		String maxReadTimeout = getStringAttribute(MAX_READ_TIMEOUT);
		if (Util.isNotNullOrEmpty(maxReadTimeout))
			_maxReadTimeout = Integer.parseInt(maxReadTimeout);

		// The required attributes are checked only after the optional ones are parsed, and before
		// any network call.
		if (Util.isNullOrEmpty(_clientID) || Util.isNullOrEmpty(_clientSecret)
				|| Util.isNullOrEmpty(_domainName)) {
			if (_log.isErrorEnabled())
				_log.error("One or more required configuration attributes are not provided");
			throw new ConnectorException(
					"One or more required configuration attributes are not provided");
		}

		_iqServiceHost = getStringAttribute("IQServiceHost");
		_iqServicePort = getIntAttribute("IQServicePort");
		// Treats a port read as 0 as not configured.
		if (_iqServicePort == 0)
			_iqServicePort = 5050;
		_isContinueOnError = getBooleanAttribute(CONTINUE_ON_ERROR);
		// Runs last, after all fields are set, because the token request uses the domain and the
		// client credentials read above.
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

		// Posts a client-credentials form to the token endpoint and keeps access_token and
		// token_type; any failure, including its own, leaves as a ConnectorException carrying
		// getExceptionMessage text.
		if (_log.isDebugEnabled())
			_log.debug("Enter getAccessToken");

		try {

			// Encoding is needed because the values go into a form body and, for the domain, into
			// the URL path.
			if (Util.isNotNullOrEmpty(_clientID))
				_clientID = URLEncoder.encode(_clientID, "UTF-8");

			if (Util.isNotNullOrEmpty(_clientSecret))
				_clientSecret = URLEncoder.encode(_clientSecret, "UTF-8");

			if (Util.isNotNullOrEmpty(_domainName))
				_domainName = URLEncoder.encode(_domainName, "UTF-8");

			// The body starts empty; processUpdateRequest fills it because _isAccessTokenCall is
			// set on the next line.
			StringBuffer paramBuffer = new StringBuffer();

			_isAccessTokenCall = true;
			// encoded=true sends the body as application/x-www-form-urlencoded, which the token
			// endpoint requires.
			int responseCode = processUpdateRequest(_loginUrl + "/" + _domainName
					+ TOKEN_URL, REQUEST_TYPE_POST, paramBuffer, true);

			if (_log.isDebugEnabled())
				_log.debug("responseCode - " + responseCode);

			HttpURLConnection connection = _urlConnection;

			// getErrorMessage pulls error_description or odata.error text from the error stream
			// into the message.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String errorMsg = "HTTP not ended OK.  Response Code - "
						+ responseCode + " Error - "
						+ _urlConnection.getResponseMessage() + " "
						+ getErrorMessage();
				if (_log.isErrorEnabled())
					_log.error(errorMsg);

				throw new ConnectorException(errorMsg);
			}

			// Valid only after a 200, when processResponse has just replaced _jsonObject with the
			// token response.
			_accessToken = (String) _jsonObject.get(ACCESS_TOKEN);
			_tokenType = (String) _jsonObject.get(TOKEN_TYPE);

			this._urlConnection.disconnect();

			// A 200 without access_token is still treated as a failure.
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

		// Tells the two not-found cases apart in the catch below: a direct read that failed (not
		// found) and an object that exists but is outside the configured filter (reported as
		// Access Denied).
		boolean userFound = false;
		if (_log.isDebugEnabled())
			_log.debug("Enter getObject");

		if (Util.isNullOrEmpty(identity)) {
			if (_log.isErrorEnabled())
				_log.error("Object ID is null");
			throw new ConnectorException("Get object failed, object id is null or empty");
		}
		// A null or empty type falls back to account, but the schema below is looked up with the
		// argument as given.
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
			// Lazy login, so getObject works without a prior testConfiguration or aggregation.
			if (Util.isNullOrEmpty(_accessToken)) {
				init();
			}
			if (!_objectType.equalsIgnoreCase("account"))
				filterName = GROUP_FILTERS;

			// getBaseUrl uses _objectType set above; for a type other than account or group it
			// returns null.
			String objectURL = getBaseUrl(identity);

			// If any filter is defined for get object operation, search that filtered identity
			// else directly fetch the given object.
			String filterString = (String) this.getAttribute(filterName);
			// With a userFilters or groupFilters attribute, the object must also match that
			// filter, so it is read directly and then searched for again with the filter applied.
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
				// From here on, a missing match means the object exists but the filter excludes
				// it.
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
					// Reads one page into _objects using _filter and the schema attributes set
					// above; it also changes _skipToken and _stop.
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
						ro = iteratorObject.next();
						return ro;
					}
				}

				// If filter is not defined, fetch the object directly based on the provided identity
			} else {
				// Without a filter, the object read by id is built the same way aggregation builds
				// it.
				processReadRequest(objectURL);

				Map<String, Object> fetchedObjectMap = new HashMap<String, Object>(_jsonObject);
							
				// Build the user or group object from the response
				if ("account".equals(_objectType)) {
					// For accounts this also runs license and membership lookups when those
					// attributes are in the schema.
					fetchedObjectMap = buildUserObject(fetchedObjectMap);
				} else {
					fetchedObjectMap = buildGroupObject(fetchedObjectMap);
				}

				if (!Util.isEmpty(fetchedObjectMap)) {
					objectMap = fetchedObjectMap;
				}
			}

			// Also covers a group search that had no entry with the requested objectId.
			if (Util.isEmpty(objectMap) ) {
				throw new ObjectNotFoundException();
			}
			
			//Get display attribute name
			String displayAttr = schema.getDisplayAttribute();
			//Get identity attribute name
			String identityAttr = schema.getIdentityAttribute();
			String displayName = null;
			String nativeID = null;
			
			// Schema display and identity attributes win; displayName and objectId are the
			// fallbacks.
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
			if (userFound == true)
				throw new ConnectorException(ACCESS_DENIED_ERROR_MSG);
			else
				throw new ObjectNotFoundException(_objectType + " '" + identity + "' not found");
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("get Object exception occurred.  ", e);
			throw new ConnectorException(e);
		} finally {
			// Clearing _objects drops the page the filtered search put there.
			this.close();
			_objects.clear();
		}
	}
	

	// delta aggregation related code starts

	public GenericCache getCache() {

		// Null until a delta partition sets it up in iterateObjects or populateCache.
		return _cache;
	}

	/**
	 * Matches the name getCacheBuilderPartition gives the partition that runs the delta query and
	 * fills the cache.
	 */
	public boolean isDeltaSearchPartition(Partition partition) {
		
		return "DeltaSync".equals(partition.getName());
	}

	/**
	 * Matches the name getCacheCleanUpPartition gives the last partition.
	 */
	public boolean isDeltaCacheCleanUpPartition(Partition partition) {
		
		return "cacheCleanUp".equals(partition.getName());
	}

	/**
	 * Matches the names "DeltaROProcessor:<index>" given by createChangedObjectsPartitions.
	 */
	public boolean isDeltaObjectPartition(Partition partition) {
		
		return  partition.getName().contains("DeltaROProcessor");
	}

	/**
	 * Gives every partition that has partitionOps its own copy of the SERVER_INFO list; the value
	 * must be an ArrayList because it is cast before clone.
	 */
	public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> thisOps) {

		if (null != thisOps && null != thisOps.get("SERVER_INFO")) {
			for (Partition partition : Util.safeIterable(partitions)) {
				
				if (partition.getAttribute("partitionOps") != null) {
					((Map) partition.getAttribute("partitionOps")).put("SERVER_INFO",
							((ArrayList) (thisOps.get("SERVER_INFO"))).clone());
				}
			}
		}
	}

	/**
	 * Public entry point that allows one rebootstrap when the first wait times out.
	 */
	public void waitForGroupMembershipStoreReady(DistributedCache membershipStore, Map<String, Object> state)
			throws ConnectorException {
		waitForGroupMembershipStoreReady(membershipStore, true, state);
	}



	/**
	 * Returned by partitions whose work is done inside iterateObjects itself (the delta query, the
	 * cache cleanup) and that yield no objects.
	 */
	public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator {


		/**
		 * No element is ever produced, so callers end their loop at once.
		 */
		@Override
		public boolean hasNext() {

			// always returns false.
			return false;
		}

		@Override
		public Object next() {

			return null;
		}

		@Override
		public void close() {

		}

	}

	/**
	 * Polls isCacheReady every 100 ms up to the cacheReplicationTimeout minutes; after a timeout
	 * it may replicate once and wait again with rebootstrap off.
	 */
	private void waitForGroupMembershipStoreReady(DistributedCache membershipStore, boolean allowRebootstrap,
			Map<String, Object> options) throws ConnectorException {

		_log.info("Waiting for group membership store to replicate");

		// The default is 5 minutes, which is 300000 ms.
		int MAX_WAIT_MILLIS = 5 * 60 * 1000; /* default: 5 Minutes */

		final int WAIT_INTERVAL_MILLIS = 100;
		String maxWaitInMin = getStringAttribute("cacheReplicationTimeout");
		if (Util.isNotNullOrEmpty(maxWaitInMin)) {
			// The attribute is in minutes, so "2" gives 120000 ms.
			MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin) * 60 * 1000;
		}
		long waitTimeMillis = 0;
		boolean timedOut = false;

		if (!Util.isEmpty(options)) {
			// printInfoLogs limits the "cache is not ready" log to the first check and then one
			// check in five.
			options.put("printInfoLogs", true);
		}

		while (!isCacheReady(membershipStore, options) && !timedOut) {
			options.put("printInfoLogs", false);
			if (waitTimeMillis < MAX_WAIT_MILLIS) {
				try {
					Thread.sleep(WAIT_INTERVAL_MILLIS);
					waitTimeMillis += WAIT_INTERVAL_MILLIS;
					// Waits grow in 100 ms steps, so this is true at 500, 1000, 1500 ms and so on,
					// about two log lines a second.
					if (waitTimeMillis % 500 == 0) {
						options.put("printInfoLogs", true);
					}
				} catch (InterruptedException e) {
					throw new ConnectorException(e);
				}
			} else {
				timedOut = true;
				break;
			}
		}
		if (timedOut) {
			// Without rebootstrap rights or any remote host a timeout is final; otherwise the
			// store is replicated and waited for once more, and a second timeout throws from the
			// recursive call.
			if (!allowRebootstrap || membershipStore.getRemoteCacheHosts().size() <= 0) {
				throw new ConnectorException(
						"Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
			}
			// The cache appears broken, so reload it
			if (_log.isInfoEnabled()) {
				_log.info("Timed out waiting for cache to replicate, but rebootstrapping");
			}
			membershipStore.replicate();
			waitForGroupMembershipStoreReady(membershipStore, false, options);
		}

		if (_log.isInfoEnabled()) {
			_log.info("Cache is ready on " + Util.getHostName() + " : " + membershipStore);
		}

	}

	/**
	 * Logs at info level when printInfoLogs is missing or true, and returns whether the store
	 * reports itself replicated.
	 */
	private boolean isCacheReady(DistributedCache membershipStore, Map<String, Object> options) {
		boolean isCacheReady = membershipStore.isReplicated();

		if (_log.isInfoEnabled()) {
			boolean printInfoLogs = true;

			if (!Util.isEmpty(options) && options.get("printInfoLogs") != null) {
				printInfoLogs = Util.getBoolean(options, "printInfoLogs");
			}
			if (printInfoLogs) {
				_log.info(" Cache is " + ((isCacheReady) ? "ready" : " not ready"));
			}

		}

		return isCacheReady;
	}

	/**
	 * Handles the three delta partition kinds itself and otherwise sets up partitioned full
	 * aggregation before handing over to iterateObjects(String, Filter, Map).
	 */
	@Override
	public CloseableIterator<branobex.object.ResourceObject> iterateObjects(Partition partition)
			throws ConnectorException {
		
		String objectType = partition.getObjectType();
		Schema schema = getApplication().getSchema(objectType);
		// partitionOps carries SERVER_INFO and the deltaAggregation flag from
		// getIteratorPartitions or getDeltaIteratorPartitions.
		Map options = (Map) partition.get("partitionOps");
	
		if (!Util.isEmpty(options)) {

			if (options.get("SERVER_INFO") != null) {
				_taskServers = (List<Server>) options.get("SERVER_INFO");
			}

			_deltaAggregation = Util.getBoolean(options, "deltaAggregation");

		}
		
		
		try {

			// The DeltaSync partition runs the delta query now; with partitioned mode on,
			// performDeltaSearch also fills the cache that the other partitions read.
			if (_deltaAggregation && isDeltaSearchPartition(partition)) {
				DeltaSyncIterator delta = new DeltaSyncIterator(schema);
				delta.setPartitionedAggregation(true);
				delta.performDeltaSearch();
				// _cookie is the new deltaLink when one came back, otherwise the link the query
				// started from.
				setConnectorState("account".equals(objectType) ? "accountDeltaLink" : "groupDeltaLink", delta._cookie);
				saveConnectorState();
				return new EmtpyCloseableIterator();
			}

			// Processor partitions attach to the cache the DeltaSync partition created: a
			// distributed one when cacheRmiPort is set, which must finish replicating first,
			// otherwise a local one keyed by application name.
			if(_deltaAggregation && isDeltaObjectPartition(partition)) {

				if(Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))){
					_cache = DeltaObjectCache.existingInstance(-1, encodeCacheName(getApplication().getName()), getCacheHosts(), getCachePort(), getRemoteObjectPort());

					waitForGroupMembershipStoreReady((DistributedCache)_cache, options);

				}else {

					// standalone instance
					_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());
				}

				return new CachedObjectIdIterator(getSchema("account"),options, this, partition);
			}

			// The cleanup partition destroys the local cache and yields nothing.
			if (_deltaAggregation && isDeltaCacheCleanUpPartition(partition)) {

				_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());

				if (_cache != null) {
					destroyCache();
				}

				return new EmtpyCloseableIterator();
			}

		} catch (Exception e) {

			// in case of any exceptions while retrieving the delta link reset the
			// previous delta cookie.
			if (_deltaAggregation) {
				setConnectorState("account".equals(objectType)
						? "accountDeltaLink" : "groupDeltaLink", Util.getString(options,
								"prevDeltaCookie"));
				saveConnectorState();

				if (_log.isErrorEnabled()) {

					_log.error("Restored previous delta cookie");
				}
			}

		}

		if (_log.isDebugEnabled())
			_log.debug("Inside iterate(Partition)");

		// From here on the partition's own filter is joined with the configured one.
		_partitionedAggregation = true;
		// Paging state is reset so this partition starts from its first page.
		_stop = false;
		_skipToken = null;
		_objects.clear();
		String partitionName = partition.getName();
		if (Util.isNullOrEmpty(objectType)) {
			throw new ConnectorException("No objectType found for partition:" + partitionName);
		}
		// Holds one entry of the userPartitions list, an OData filter such as "department eq 'A'".
		String partitionString = (String) partition.getAttribute("value");
		_isFirstPartition = partition.getAttribute("isFirstPatition") != null ? true : false;

		Object obj = partition.get("partitionFilter");
		Map<String, Object> ops = null;

		obj = partition.get("partitionOps");
		if (obj != null)
			ops = (HashMap<String, Object>) obj;
		else
			ops = new HashMap<String, Object>();

		// The partition filter reaches iterateObjects through the partitionString option.
		ops.put("partitionString",partitionString);

		if (_log.isDebugEnabled())
			_log.debug("Exiting iterate(Partition)");

		return iterateObjects(objectType, null, ops);
	}

	@Override
	public CloseableIterator<branobex.object.ResourceObject> iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Inside iterateObjects");

		//Get schema for object type
		Schema schema = getSchema(objectType);
		// _objectType and _schemaAttributes are read by getMap and the build methods during
		// iteration.
		_objectType = objectType;
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();
		_deltaAggregation = Util.getBoolean(options, "deltaAggregation");
		boolean isSkipMailEnabledGroup = getBooleanAttribute("skipMailEnabledGroup");

		// With a stored delta link the changes are replayed; without one a full aggregation runs,
		// and at its end IterateNextPage stores the first delta link.
		if (_deltaAggregation) {
			if (_log.isInfoEnabled()) {
				_log.info("Initiating Delta Aggregation");
			}

			if (getStringAttribute(
					"account".equals(_objectType) ? "accountDeltaLink" : "groupDeltaLink") != null) {
				return new DeltaSyncIterator(schema);
			} else {
				_deltaAggregation = false;

				if (_log.isInfoEnabled()) {

					_log.info("No delta cookie found.Initiating full " + objectType + " aggregation");

				}
			}
		}

		if (objectType.equals("account")) {

			if (_log.isDebugEnabled()) {
				_log.debug("Object Type is a account");
				_log.debug("Populate filter variable");
			}

			// For accounts the partition filter becomes the starting _filter.
			if (!Util.isEmpty(options) && options.get("partitionString") != null) {

				_filter = (String) options.get("partitionString");
				if (_log.isDebugEnabled())
					_log.debug("Filter = " + _filter);

			}
		}

		// Store the retrieved filter value in a string
		String filterString = getFilterStrings();
		// Without partitions, groups get the security filter; for example "displayName eq 'x'"
		// becomes "( securityEnabled eq true ) and displayName eq 'x'".
		if (!_partitionedAggregation) {
			if (objectType.equals("group")) {
				if (_log.isDebugEnabled())
					_log.debug("Object Type is a group");
				if (!isSkipMailEnabledGroup) {
					if (Util.isNotNullOrEmpty(filterString)) {
						filterString = "( " + DEFAULT_GROUP_FILTER + " ) and " + filterString;
					} else {
						filterString = DEFAULT_GROUP_FILTER;
					}
				} else {
					// With skipMailEnabledGroup the result is "( securityEnabled eq true and
					// mailEnabled eq false ) and " followed by the configured filter.
					if (Util.isNotNullOrEmpty(filterString)) {
						filterString = "( " + DEFAULT_GROUP_FILTER + " and " + MAILENABLED_GROUP_FILTER + " ) and "
								+ filterString;
					} else {
						filterString = DEFAULT_GROUP_FILTER + " and " + MAILENABLED_GROUP_FILTER;
					}
				}

			}
			// When no filter text results, _filter keeps whatever it held before.
			if (Util.isNotNullOrEmpty(filterString))
				_filter = filterString;
		} else {
			// A partition filter "department eq 'A'" with configured "accountEnabled eq true"
			// gives "department eq 'A' and accountEnabled eq true".
			if (_filter != null) {
				if (filterString != null)
					_filter = _filter + " and " + filterString;
			} else {
				_filter = filterString;
			}
		}


		// An explicit Filter replaces everything built above; double quotes become single quotes
		// and "==" becomes "eq".
		if (filter != null && Util.isNotNullOrEmpty(filter.toString()))
			_filter = filter.toString().replace("\"", "'").replace("==", "eq");

		if (objectType.equals("account")) {

			try {
				// SKU details are loaded once per aggregation: when not partitioned, or on the
				// first partition only, and only when no explicit Filter was given; failures are
				// logged and aggregation goes on.
				if ((filter == null) && ((_partitionedAggregation && _isFirstPartition) || !_partitionedAggregation)) {

					populateLicenseDetail();
					if (_isFirstPartition)
						_isFirstPartition = false;

				}
			} catch (Exception e) {

				if (_log.isErrorEnabled())
					_log.error("Exception occurred while getting license details. ", e);
			}
		}

		/**
		 * Prepare a map of objects for _iteratorObject
		 */

		try {
			// _first makes getObjectsMap run init and load the first page; the values are copied
			// into a list so remove() on this iterator leaves _objects untouched.
			_first = true;
			_iteratorObject = new ArrayList<>(getObjectsMap().values()).iterator();
		}

		catch (Exception e) {

			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			throw new ConnectorException("Exception occurred.  Error message - " + message);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting iterate(Filter)");

		return new AzureADIterator(schema);

	}

	/**
	 * Uses delta partitions when a delta link is stored; otherwise only accounts are split, one
	 * partition per userPartitions entry, and null is returned when there is none.
	 */
	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Inside getIteratorPartitions");

		String deltaAttribute = "account".equals(objectType) ? "accountDeltaLink" : "groupDeltaLink";
		if (Util.getBoolean(ops, "deltaAggregation")
				&& getStringAttribute(deltaAttribute) != null) {

			return getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
		}

		List<Partition> partitions = new ArrayList<Partition>();
		List partitionsObject = new ArrayList();

		if (objectType.equals("account")) {

			partitionsObject = getListAttribute("userPartitions");
			if (_log.isDebugEnabled())
				_log.debug("Initiated partitionanig for accounts");

		}

		int total = 0;
		if (!Util.isEmpty(partitionsObject)) {
			total = partitionsObject.size();
			if (_log.isDebugEnabled())
				_log.debug("total partitions - " + total);
			for (int i = 0; i < partitionsObject.size(); i++) {
				Partition p = new Partition();
				// For example "Account partition 1 of 3. Filter = department eq 'A'".
				p.setName(getPartitionName(objectType, i, total, (String) partitionsObject.get(i)));
				p.setObjectType(objectType);
				p.setAttribute("partitionFilter", filter);
				p.setAttribute("value",partitionsObject.get(i));
				// Only the first partition is flagged, so license details are fetched once.
				if (i == 0)
					p.setAttribute("isFirstPatition", true);
				partitions.add(p);
			}
			if (_log.isDebugEnabled())
				_log.debug("partitionsObject - " + partitionsObject);
		} else {
			if (_log.isDebugEnabled())
				_log.debug("No partitions defined for " + objectType);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getIteratorPartitions");

		return partitions.size() > 0 ? partitions : null;
	}

	/**
	 * The getObjectsMap() method is used to return a Map<String, ResourceObject> of objects
	 *
	 * @return Map - Map of ResourceObject objects
	 * @throws Exception
	 */
	private Map<String, branobex.object.ResourceObject> getObjectsMap() throws Exception {
		// The first call loads page one after making sure a token exists; later calls clear
		// _objects and load the page named by _skipToken.
		if (_log.isDebugEnabled())
			_log.debug("Inside getObjectsMap");

		if (_first) {
			if (Util.isNullOrEmpty(_accessToken)) {
				init();
			}

			getMap();
			_first = false;
			return _objects;
		} else {
			if (_log.isDebugEnabled())
				_log.debug("_first=false");

			// Clear objects temporary storage
			_objects.clear();
			//Get next batch of users or groups and store it in a map
			getMap();
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getObjectsMap");
		return _objects;
	}

	/*
	 * This method is used to update the delta link for the object type which was triggered for aggregation
	 */

	private void updateDeltaLink() {

		// Asks the delta endpoint for a link that marks "now" without returning objects, and saves
		// it so the next delta aggregation starts after this full one.
		if (_log.isDebugEnabled()) {
			_log.debug("Inside updateDeltaLink");
		}

		// For accounts the URL is
		// "<graph>/<domain>/directoryObjects?&api-version=<v>&deltaLink=&ocp-aad-dq-include-only-delta-token=true";
		// groups use "groups?" instead.
		StringBuffer urlBuffer = new StringBuffer("");
		String deltaAttribute = "accountDeltaLink";
		urlBuffer.append(_graphUrl+"/");
		urlBuffer.append(_domainName + "/");

		if ("account".equalsIgnoreCase(_objectType)) {
			urlBuffer.append("directoryObjects?");

		} else {
			urlBuffer.append("groups?");
			deltaAttribute = "groupDeltaLink";
		}
		urlBuffer.append("&api-version=" + _api_version);
		urlBuffer.append("&deltaLink=");
		urlBuffer.append("&ocp-aad-dq-include-only-delta-token=true");


		Map<String, Object> objectMap = null;
		try {
			// The same flag is also sent as a request header by processRead.
			_fetchDeltaKey = true;
			processReadRequest(urlBuffer.toString());
			objectMap = new HashMap<String, Object>(_jsonObject);
			String deltaLink = (String) objectMap.get("aad.deltaLink");
			setConnectorState(deltaAttribute, deltaLink);
			saveConnectorState();
		} catch (ConnectorException | IOException | ParseException e) {
			if (_log.isWarnEnabled()) {
				_log.warn("Excpetion occured while fetching delta link for " + _objectType + " : " + e);
			}
		} finally {
			_fetchDeltaKey = false;
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exiting updateDeltaLink");
		}
	}

	/**
	 * The getMap() method is used to read Map of objects from DataSource and process them into iterator
	 *
	 * @throws Exception
	 *
	 */
	@SuppressWarnings("unchecked")
	private void getMap() throws Exception {
		// Loads one page of users or groups into _objects, advances _skipToken and sets _stop on
		// the last page.
		if (_log.isDebugEnabled())
			_log.debug("Inside getMap");

		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> objectMap = null;
		List<Map<String, Object>> objectList = null;
		Iterator<Map<String, Object>> iterator;
		String nativeID = "";

		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append(_graphUrl+"/");
		urlBuffer.append(_domainName + "/");

		if (_objectType.equalsIgnoreCase("account")) {
			urlBuffer.append("users?");
		} else
			urlBuffer.append("groups?");

		// Expanding manager or owners limits a page to 100 entries, so larger page sizes are
		// lowered.
		if (_schemaAttributes.contains("manager")) {

			urlBuffer.append("$expand=manager&");

			if (_pageSize > 100) {
				_pageSize = 100;

				if (_log.isDebugEnabled())
					_log.debug("Manager attribute is present in the schema. Due to api limitation resetting page size to 100");
			}
		}

		// When both manager and owners are in the schema, both $expand parts are added.
		if (_schemaAttributes.contains("owners")) {
			urlBuffer.append("$expand=owners&");

			if (_pageSize > 100) {
				_pageSize = 100;

				if (_log.isDebugEnabled())
					_log.debug("Owners attribute is present in the schema. Due to api limitation resetting page size to 100");
			}
		}

		// A full URL looks like
		// "<graph>/<domain>/users?$expand=manager&$top=100&$skiptoken=T&api-version=1.5&$filter=<encoded>".
		urlBuffer.append("$top=" + _pageSize);

		if (Util.isNotNullOrEmpty(_skipToken)) {
			urlBuffer.append("&$skiptoken=" + _skipToken);
			if (_log.isDebugEnabled())
				_log.debug("skipToken is not null. Retrieving next page");
		}

		urlBuffer.append("&api-version=" + _api_version);

		if (Util.isNotNullOrEmpty(_filter)) {
			if (_log.isDebugEnabled())
				_log.debug("_filter is not null");
			// The filter holds spaces and quotes, so it is URL-encoded before it is appended.
			String tempfilter = URLEncoder.encode(_filter, "UTF-8");

			urlBuffer.append("&$filter=" +  tempfilter);

		}

		// Clears the previous page's body before the next read.
		if (_jsonObject != null) {
			_jsonObject.clear();
		}

		processReadRequest(urlBuffer.toString());

		objectMap = new HashMap<String, Object>(_jsonObject);
		// odata.nextLink carries the next page's skip token; getSkipToken keeps the text after
		// "$skiptoken=".
		if (objectMap.containsKey("odata.nextLink") && objectMap.get("odata.nextLink").toString() != null) {
			_skipToken = getSkipToken((objectMap.get("odata.nextLink").toString()));
		} else {
			_skipToken = null;
			if (_log.isDebugEnabled())
				_log.debug("skipToken is null");
		}

		objectList = (List) objectMap.get("value");

		if (!Util.isEmpty(objectList)) {
			iterator = objectList.iterator();

			while (iterator.hasNext()) {
				map = iterator.next();
				Schema schema = getSchema(_objectType);

				String displayAttr = schema.getDisplayAttribute();
				String identityAttr = schema.getIdentityAttribute();

				String displayName = null;

				if (Util.isNotNullOrEmpty(displayAttr)) {
					displayName = (String) map.get(displayAttr);
				} else {
					displayName = (String) map.get("displayName");
				}

				// The native id is taken before building, since building may drop attributes not
				// in the schema.
				if (Util.isNotNullOrEmpty(identityAttr)) {
					nativeID = (String) map.get(identityAttr);
				} else {
					nativeID = (String) map.get("objectId");
				}

				// With continueOnError, an object that fails to build is left out and the page
				// goes on; otherwise the whole read fails.
				try {
					if (_objectType.equalsIgnoreCase("account")) {
						map = buildUserObject(map);
					} else {
						map = buildGroupObject(map);
					}
				} catch (Exception e) {

					String objectDisplayName = null;
					if (map.containsKey("displayName")) {
						objectDisplayName = (String) map.get("displayName");
					}

					if (_log.isErrorEnabled())
						_log.error("Error occurred while building object: " + objectDisplayName, e);
					if (_isContinueOnError) {
						if (_log.isInfoEnabled())
							_log.info("continueOnError  is set to true, skipping object build for: " + objectDisplayName);
						continue;
					} else {
						throw new Exception("Error occurred while building object: " + objectDisplayName + " Error: "
								+ e.getMessage());
					}
				}


				// Keyed by native id, so two entries with the same id leave only the later one.
				_objects.put(nativeID, new branobex.object.ResourceObject(nativeID, displayName,
						_objectType, map));
			}
		} else {
			if (_log.isDebugEnabled())
				_log.debug("objectList is null");
		}

		if (Util.isNullOrEmpty(_skipToken)) {
			if (_log.isDebugEnabled())
				_log.debug("Before _stop=true");
			_stop = true;
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getMap");
	}

	/**
	 * The buildUserObject() method is used to build a user map of user object to be aggregated
	 *
	 * @param map - user map
	 * @return Map of user map to be aggregated
	 * @throws Exception
	 */
	private Map<String, Object> buildUserObject(Map<String, Object> map) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Enter buildUserObject");

		// License processing runs before pruning so it can still read the raw assignedLicenses and
		// assignedPlans values.
		if (_schemaAttributes.contains("assignedPlans") || _schemaAttributes.contains("assignedLicenses")) {
			map = getLicense(map, false);
		}
		// Makes at least one memberOf request per user, so groups or roles in the schema add HTTP
		// calls to aggregation.
		if (_schemaAttributes.contains("groups") || _schemaAttributes.contains("roles")) {
			map = processGroupMembership(map);
		}

		// remove all the attribute which are not defined in schema
		ArrayList<String> keySet = new ArrayList<String>(map.keySet());
		for (String attributeName : keySet) {
			if (!_schemaAttributes.contains(attributeName)) {
				map.remove(attributeName);
			}else if(map.get(attributeName) == null) {
				map.remove(attributeName);
			}
		}
		// The expanded manager object is reduced to its displayName, or removed when that is
		// empty.
		if (map.containsKey("manager")) {
			Map<String, Object> managerObject = (Map<String, Object>) map.get("manager");
			String managerDisplayName = (String) managerObject.get("displayName");
			if (Util.isNotNullOrEmpty(managerDisplayName)) {
				map.put("manager", managerDisplayName);
			} else {
				map.remove("manager");
			}
		}

		// Add IIQDisabled based accountEnabled
		if (map.containsKey("accountEnabled")) {
			map.put("IIQDisabled", !(Boolean) map.get("accountEnabled"));
		}

		if (_log.isDebugEnabled())
			_log.debug("Exit buildUserObject");

		return map;

	}

    
    /**
	 * <p>
	 * Returns the license of original {@code Map}.
	 * 
	 * @param map
	 * 		{@code Map} fetched from REST API call.
	 * @param useId
	 * 		boolean value, true to use ids instead of names.
	 * @return {@code Map} processed map with License details.
	 */
    private Map<String,Object> getLicense(Map<String,Object> map, boolean useId) {
    	// Turns raw license data into names of the form "SKU : plan", or into ids when useId is
    	// true. Example: SKU id a1 named A with plans p1 and p2, where p2 is disabled and p1 is
    	// Enabled, gives assignedLicenses [A], disabledPlans [A : P2] and assignedPlans [A : P1].
    	if(_log.isDebugEnabled())
			_log.debug("Enter getLicense");
    	
    	List<String> assignedLicenses = new ArrayList<String>();
    	List<String> assignedPlansByName = new ArrayList<String>();
    	// skuId to skuPartNumber for this user's SKUs; getPlanName only searches SKUs listed here.
    	Map<String,String> tempList = new HashMap<String,String>();
	    List<Map<String,Object>> assignedList = new ArrayList<Map<String,Object>>();
	    // With useId, maps "SKU : plan" to the plan id; addRemoveLicensePlan looks plans up by
	    // name here.
	    Map<String,String> planObjectIdToNameMap = new HashMap<String,String>();
	    // Plan id to the SKU id under which it is disabled, so the assignedPlans pass can leave
	    // out a plan only for that SKU.
	    Map<String,String> disabledLicenseWithSku = new HashMap<String,String>();
    	
    	
    	if(map.containsKey("assignedLicenses")){
    		
	        assignedList =  (List<Map<String,Object>>)map.get("assignedLicenses");
	        
	        ArrayList<String> disabledLicense = new ArrayList<String>();
    		ArrayList<String> planSkus = new ArrayList<String>();
    		ArrayList<String> planNames = new ArrayList<String>();
    		
    		
	        Map<String, Object> disabledLicenseMap = new HashMap<String,Object>();
	        
			if (!Util.isEmpty(assignedList)) {
				for (Map<String, Object> singleLicense : assignedList) {
								
					String skuId = (String) singleLicense.get("skuId"); 				
					
					// Looks the name up in the subscribed SKUs; an unknown id yields null and is
					// left out of tempList.
					String name = getSkuName(skuId);
					
					if(Util.isNotNullOrEmpty(name)){
						tempList.put(skuId, name);
					}
					
					if(useId){
						name = skuId;
					} 
					
					assignedLicenses.add(name);	
									
					if(singleLicense.get("disabledPlans")!=null){						
						ArrayList<String> disabledIds = (ArrayList<String>)singleLicense.get("disabledPlans");
						// Keys are SKU names, or SKU ids when useId is true; manageLicensePlan
						// reads this map by SKU id, so getCurrentLicenseStatus asks for ids.
						disabledLicenseMap.put(name,disabledIds);
						
						if(disabledIds.size() > 0){
							for (String planId : disabledIds) {
								if(Util.isNotNullOrEmpty(planId)){
									// Passing skuId limits the search to that one SKU, so a plan
									// shared by two SKUs is named only under this one.
									planSkus = getPlanName(tempList,planId,skuId,null);
									if(!Util.isEmpty(planSkus)){
										// With ids, each matched name maps to the plan id, and the
										// id is added once per match.
										if(useId){
											planNames.clear();
											for(int i=0; i<planSkus.size(); i++){
												planObjectIdToNameMap.put(planSkus.get(i),planId);
												planNames.add(planId);
											}

											disabledLicense.addAll(planNames);
											
										} else {
											disabledLicense.addAll(planSkus);
										}
									}
									
									if(Util.isNotNullOrEmpty(skuId)){
										disabledLicenseWithSku.put(planId,skuId);
									}
								}
							}
						}	
					}
				}
				
				// Written back only when the schema has the attribute and something was resolved;
				// otherwise the raw list is removed.
				if(_schemaAttributes.contains("assignedLicenses") && assignedLicenses.size() > 0){
					map.put("assignedLicenses", assignedLicenses);						
				} else {
					map.remove("assignedLicenses");
				}
				// disabledLicensePlanMap goes with disabledPlans so later provisioning can read it
				// from the same map.
				if(_schemaAttributes.contains("disabledPlans") && disabledLicense.size() > 0){ 					
					map.put("disabledPlans", disabledLicense);
					map.put("disabledLicensePlanMap", disabledLicenseMap);
				}			
			}
    	}
		List<Map<String,Object>> licenseList = null;
		if(map.containsKey("assignedPlans")){
			ArrayList<String> planSkus = new ArrayList<String>();
    		ArrayList<String> planIds = new ArrayList<String>();
		
			licenseList =  (List<Map<String,Object>>)map.get("assignedPlans");					
			if(!Util.isEmpty(licenseList)){
				Iterator<Map<String,Object>> licenseIterator =  licenseList.iterator();
				ArrayList<String> enabledLicense = new ArrayList<String>();				
						
				while(licenseIterator.hasNext()){
					
					Map<String,Object> licenseObjectMap = licenseIterator.next();
					
					String servicePlanId = (String)licenseObjectMap.get("servicePlanId");							
					// No SKU limit here, so the plan is named under every assigned SKU that holds
					// it, except the SKU that disables it.
					planSkus = getPlanName(tempList,servicePlanId,null,disabledLicenseWithSku);
	    			
					ArrayList<String> planNames = new ArrayList<String>();
					planNames.addAll(planSkus);

					if(!Util.isEmpty(planSkus) && Util.isNotNullOrEmpty(servicePlanId)){
						
						if(useId){
							planIds.clear();
							for(int i=0; i<planSkus.size(); i++){
								planObjectIdToNameMap.put(planSkus.get(i),servicePlanId);
								planIds.add(servicePlanId);
							}
						}
						
						// Only plans whose capabilityStatus is Enabled count as assigned.
						if (licenseObjectMap.containsKey("capabilityStatus") && licenseObjectMap.get("capabilityStatus").toString().equalsIgnoreCase("Enabled")) {
							if (useId){
								enabledLicense.addAll(planIds);	
							} else { 
								enabledLicense.addAll(planNames);
							}
								
							// Always names, even with useId, because addRemoveLicensePlan compares
							// request values against names.
							assignedPlansByName.addAll(planNames);
						}				
					}
				}
				
				if(_schemaAttributes.contains("assignedPlans") && enabledLicense.size() > 0){ 					
					map.put("assignedPlans", enabledLicense);
				} else {
					map.remove("assignedPlans");
				}				
			}
		}
		
		// provisionedPlans is always removed from the map.
		if(map.containsKey("provisionedPlans")){
			map.remove("provisionedPlans");
		}
		
		if(!Util.isEmpty(assignedPlansByName)){
			map.put("assignedPlanByName",assignedPlansByName);
			if(_log.isDebugEnabled())
				_log.debug("ASSINGED_PLANS_BYNAME added to map");
		}
		
		// Only callers asking for ids get the name to id map.
		if(useId){
			map.put("planIdToNameMap", planObjectIdToNameMap);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit getLicense");
		}
		return map;
     }
	    

    /**
   	 * <p>
   	 * Returns the group membership and roles of original {@code Map}.
   	 *  
   	 * @param map
   	 * 		{@code Map} fetched from REST API call.
   	 * @return {@code Map} processed map with group membership and roles related details.
   	 * @throws Exception 
   	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> processGroupMembership(Map<String, Object> map) throws Exception
	{
		// Pages through the user's memberOf list, 999 entries a page, keeping the objectIds of
		// groups that are not mail-enabled and the displayNames of roles.
		if (_log.isDebugEnabled())
			_log.debug("Enter processGroupMembership");
		
		String groupMembershipSkipToken = null;
		String objectId = null;
		
		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<String> roles = new ArrayList<String>();
		
		do {
			objectId = (String)map.get("objectId");
			String objectNativeID = null;
			String objectType = null;
			
			// URL example:
			// "<graph>/<domain>/users/<objectId>/memberOf?api-version=1.5&$top=999&$skiptoken=T".
			StringBuffer urlBuffer = new StringBuffer(_graphUrl);
			urlBuffer.
			append(new StringBuilder().
			append("/").
			append(_domainName).
			append("/").append("users").append("/").
			append(objectId).append("/").
			append("memberOf").append("?").toString());
			urlBuffer.append("api-version="+_api_version);
			urlBuffer.append("&$top=999");
			if (Util.isNotNullOrEmpty(groupMembershipSkipToken)) 
			{
				if (_log.isDebugEnabled())
					_log.debug("Skip token is not null, fetching next page");
				urlBuffer.append("&$skiptoken=" + groupMembershipSkipToken);
			}
			
			  if (Util.isNullOrEmpty(_accessToken)){
	   
					init();
			   } 		
				
			    // Without an objectId no request is made and the token stays null, so the loop
			    // ends after one pass.
			    if(Util.isNotNullOrEmpty(objectId)){				
				try {	
					
					processReadRequest(urlBuffer.toString());
					
					Map<String, Object> objectMap = new HashMap<String,Object>(_jsonObject);
					
					List<Map<String, Object>> objectList = null;
					objectList = (List<Map<String,Object>>)objectMap.get("value");
					
					if (!Util.isEmpty(objectList)){
						Iterator<Map<String,Object>> iterator = objectList.iterator();
						while (iterator.hasNext()) {
							
							boolean mailEnabled = false;							
							Map<String,Object> groupsMap = iterator.next();
							
							objectNativeID = (String)groupsMap.get("objectId");
							objectType = (String)groupsMap.get("objectType");
							// Only groups that are not mail-enabled are kept, matching the
							// security-group filter of group aggregation.
							if (_schemaAttributes.contains("groups") && objectType.equalsIgnoreCase("group")){ 							
								mailEnabled = (Boolean)groupsMap.get("mailEnabled");
								
								if (mailEnabled == false) {									
									groups.add(objectNativeID);									
								}							
							}							
							// Roles are named by displayName, the form getRoleId takes when roles
							// are provisioned.
							if (_schemaAttributes.contains("roles") && objectType.equalsIgnoreCase("role")){								
								String displayName = (String)groupsMap.get("displayName");								
								roles.add(displayName);							
							}	
						}
					}
					
					// A nextLink means more pages; its skip token drives the next pass of the
					// loop.
					if (objectMap.containsKey("odata.nextLink") && objectMap.get("odata.nextLink").toString() != null){
						groupMembershipSkipToken = getSkipToken(objectMap.get("odata.nextLink").toString());
					} else {
						groupMembershipSkipToken = null;
					}
					
					if (_log.isDebugEnabled() && !Util.isEmpty(groups))
						_log.debug("Number of group membership fetched so far:" + groups.size());
					
				} catch (IOException e) {
					if (_log.isErrorEnabled())
						_log.error("Error occurred while processing groupMembership",e);
				} catch (ParseException e) {
					if (_log.isErrorEnabled())				
					_log.error("Error occurred while processing groupMembership",e);
				}
					
			}
		} while (Util.isNotNullOrEmpty(groupMembershipSkipToken));
		
		// The keys are set only when something was found, so users with no membership have no
		// groups or roles attribute.
		if (groups.size() > 0) {
			map.put("groups", groups);
		}
		if (roles.size() > 0){
			map.put("roles", roles);			
	  	}
		
		if (_log.isDebugEnabled()) {
			_log.debug("Exit processGroupMembership");
		}

		return map;
	}
		    
    
    /**
	 * Builds the Group ObjectType {@code Map} from original {@code Map}.
	 * 
	 * @param map
	 * 		{@code Map} fetched from REST API call.
	 * @return {@code Map} processed map with all required attributes for group object.
	 */
	private Map<String, Object> buildGroupObject(Map<String, Object> map) {
		// Groups need no lookups; only attributes outside the schema and null values are removed.
		if (_log.isDebugEnabled()) {
			_log.debug("Enter buildGroupObject");
		}

		ArrayList<String> keySet = new ArrayList<String>(map.keySet());

		for (String attributeName : keySet) {

			if (!_schemaAttributes.contains(attributeName)) {
				map.remove(attributeName);
				continue;
			}
			if (map.get(attributeName) == null) {
				map.remove(attributeName);

			} 
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit buildGroupObject");
		}

		return map;
	}


    /**
	 * <p>
	 * It reads the urlString via HTTP Connection.
	 * 
	 * @param urlString
	 * 		Request url.
	 * @throws ConnectorException 
	 * @throws ParseException 
	 * @throws IOException 
	 */
	private void processReadRequest(String urlString) throws IOException, ParseException, ConnectorException{		

		// Retries a GET while processRead asks for it, sleeping between attempts; a 404 leaves as
		// ObjectNotFoundException and every other failure as ConnectorException.
		try{
					
			
			int nRetryCount = 1;
						
			if (_log.isDebugEnabled())
				_log.debug("Enter Process Read Request");
			
			boolean bRetry = processRead(urlString);
			
			// Each extra attempt runs first and is then followed by a sleep of (1 << n) * 1000 ms
			// plus up to 1000 ms of jitter; with the default 5 that is about 2, 4, 8, 16 and 32
			// seconds.
			while (bRetry && nRetryCount <= _maxReadRetryCount)
			{
				bRetry = processRead(urlString);
				Random randomGenerator = new Random();
				
				if (_log.isDebugEnabled())
					_log.debug("Applying retry mechanism : Retry count : " + nRetryCount);
				int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
				if (_log.isDebugEnabled())
					_log.debug("Sleep Interval : " + sleepInterval + "");
				try
				{
					Thread.sleep(sleepInterval);
				}
				catch (InterruptedException ex)
				{
					// An interrupted sleep is logged and the loop goes on.
					if (_log.isErrorEnabled())
						_log.error("Inside the catch block of while loop..",ex);
				} 
				nRetryCount++;
	
			}
			// Reached when the last allowed attempt still asked for a retry; nRetryCount is then 6
			// with the default of 5.
			if (bRetry && nRetryCount > _maxReadRetryCount)
			{
				throw new Exception ("Exception occurred while trying to receive data from Server. Number of retries exceeded.");
			}
		} 
		catch (ObjectNotFoundException exObjNot) {
			
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException Exception occurred.  ",exObjNot);
			throw exObjNot;
		}
		catch (Exception ex)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in processReadRequest.  ",ex);
			throw new ConnectorException(
					"Exception occurred in processReadRequest.  Error - " + getExceptionMessage(ex));		
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exit Process Read Request");
		
	}

	/**
	 * <p>
	 * It executes the urlString via HTTP Connection.
	 * 
	 * @param urlString
	 * 		Request url.
	 * @return {@code Boolean} value true to retry for URL execution and false to not retry for URL execution.
	 * @throws ParseException 
	 * @throws IOException 
	 */
	private boolean processRead(String urlString) throws IOException, ParseException, Exception {	
		
		// Runs one GET and reports whether the caller should try again; on a 200 the body is
		// parsed into _jsonObject.
		if(_log.isDebugEnabled())
			_log.debug("Enter processRead");
		
		boolean bRetryRequest = false;
		try{
			int responseCode=HttpURLConnection.HTTP_BAD_REQUEST;

			// A new connection each attempt, stored in the field so getErrorMessage can read its
			// error stream.
			_url  = new URL(urlString);			
			_urlConnection = (HttpURLConnection) _url.openConnection();
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout); 
			
			_urlConnection.setRequestProperty("Accept", "application/json");			
			_urlConnection.setRequestMethod("GET");
	     
				// Built from the current token fields; a 401 below runs init again, so the retry
				// carries a fresh token.
				_urlConnection.setRequestProperty("Authorization", _tokenType +" "+_accessToken);
			
			if(_deltaAggregation){
				_urlConnection.setRequestProperty("ocp-aad-dq-include-only-changed-properties", "true");
			}
			
			if(_fetchDeltaKey){
				_urlConnection.setRequestProperty("ocp-aad-dq-include-only-delta-token", "true");
			}
			
			_urlConnection.setDoOutput(true); 
			_urlConnection.setDoInput(true);
			
			if(_log.isDebugEnabled())	    	
				_log.debug("URL Connection - " + _urlConnection.toString());
			
		    responseCode = _urlConnection.getResponseCode();
		    
		    if(_log.isDebugEnabled())	    	
				_log.debug("responseCode - " + responseCode);
		    
		    if( _urlConnection.HTTP_OK == responseCode){			       
			       processResponse();
		    }		    
		    else if (_urlConnection.HTTP_UNAUTHORIZED == responseCode){
		    	bRetryRequest = true;
				
		    	if(_log.isDebugEnabled())	    	
					_log.debug("inside HTTP_UNAUTHORIZED");
		    	
		    	if(_log.isDebugEnabled())	    	
					_log.debug("calling init again");
		    	
		    	init();
				
				if(_log.isDebugEnabled())	    	
					_log.debug("After init .. ");				
			} else
		     
		     if (_urlConnection.HTTP_UNAVAILABLE == responseCode
					|| _urlConnection.HTTP_CLIENT_TIMEOUT == responseCode
					|| _urlConnection.HTTP_BAD_GATEWAY == responseCode
					|| _urlConnection.HTTP_GATEWAY_TIMEOUT == responseCode
					|| _urlConnection.HTTP_INTERNAL_ERROR == responseCode
					|| _urlConnection.HTTP_FORBIDDEN == responseCode )	    
		     {
		    	 if(_log.isDebugEnabled())	    	
						_log.debug("Received response code " + responseCode + ". Retrying...");
		    	 
		    	 bRetryRequest = true;		    	 
		     } else
		      	 
		      if (_urlConnection.HTTP_NOT_FOUND == responseCode){		    		
		    	  if(_log.isErrorEnabled())	    	
						_log.error("Object was not found");		    	 
					throw new ObjectNotFoundException();
		      }			      		      				     
		    else {	    	
		     	String errorMsg = "Response Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage() + " " + getErrorMessage();
		     	
				if(_log.isErrorEnabled())	    	
					_log.error(errorMsg);
				
				// The service reports a malformed user id this way, so for accounts it counts as
				// not found too.
				if(_objectType.equalsIgnoreCase("account") && errorMsg.contains("Invalid object identifier")){
					throw new ObjectNotFoundException();
				}
				
				// This ConnectorException is caught by the general catch below, so its exact
				// message can still be retried through retryableErrorsOnAgg.
				throw new ConnectorException(errorMsg);
		    }
		} catch (ObjectNotFoundException objectNotFoundExp){
			
			if(_log.isErrorEnabled())	    	
				_log.error("Object was not found", objectNotFoundExp);
			
			throw objectNotFoundExp;
			
		} catch(SocketTimeoutException ex){
	    	if(_log.isErrorEnabled())	    	
				_log.error("Exception in reading " + urlString, ex);
			bRetryRequest = true;
	    } catch (ParseException parsEx){
	    	if(_log.isErrorEnabled())	    	
				_log.error("Parse exception occurred in reading. Retrying.. " + urlString, parsEx);
	    	bRetryRequest = true;
	    } catch(Exception e)	{
	    	if(_log.isErrorEnabled())	    	
				_log.error("General exception in reading " + urlString, e);
	    	
	    	if(Util.isEmpty(_retryableErrorsOnAgg)){
	    		if(_log.isDebugEnabled())
	    			_log.debug("retryableErrorsOnAgg is not configured");
	    		
	    		throw new ConnectorException(getExceptionMessage(e));
	    	}
	    	
	    	// Matching is on the whole message; a list entry "Connection reset" retries only a
	    	// failure whose message is exactly that.
	    	if (e.getMessage() != null && _retryableErrorsOnAgg.contains(e.getMessage())) {
				bRetryRequest = true;
				
				if(_log.isDebugEnabled())
					_log.debug("Retrying for " + e.getMessage());
			} else {
				if(_log.isDebugEnabled())
					_log.debug("Non retryable error "+ e.getMessage());
				throw new ConnectorException(getExceptionMessage(e));
			}
		    	
		    	
	    } finally{
	    	
	    	// The reader opened by processResponse is closed on every path.
	    	if (_bufferedReader != null)
			{
	    		_bufferedReader.close();
	    		_bufferedReader = null;
			}
	    	
	    	if(_jsonParser!=null){
	    		_jsonParser = null;
	    	}	    	
	    }
		      
	    if(_log.isDebugEnabled())
			_log.debug("Exit processRead");
	       return bRetryRequest;
	}
	 
	/**
	 * <p>
	 * It executes the url via HTTP Connection.
	 * 
	 * @param urlString
	 * 		Request url.
	 * @param requestType
	 * 		Type of Request determined by operation
	 * @param paramBuffer
	 * 		Request body, may be null.
	 * @param encoded
	 * 		true to send the body as form-urlencoded.
	 * @return {@code Integer} response code for requested url.
	 * @throws ParseException 
	 * @throws ConnectorException 
	 * @throws IOException 
	 */
	private int processUpdateRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean encoded) throws IOException, ParseException, ConnectorException {				
		// Sends a write (or the token POST) and returns the HTTP status without throwing on error
		// codes; a 200 or 201 body is parsed into _jsonObject, and callers check the code and read
		// getErrorMessage themselves.
		if (_log.isDebugEnabled())
			_log.debug("Enter processUpdateRequest");

		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		_url = new URL(urlString);	
		
		if(_log.isDebugEnabled())
			_log.debug("No proxy configured");
		
		_urlConnection = (HttpURLConnection) _url.openConnection();
		
		// Token requests get their form fields here, from the encoded client id and secret, and
		// the flag is cleared so later requests do not repeat them.
		if(_isAccessTokenCall){
			paramBuffer.append("resource=" + _graphUrl);
			paramBuffer.append("&client_id="+_clientID);
			paramBuffer.append("&client_secret="+_clientSecret);
			paramBuffer.append("&grant_type=client_credentials");
			_isAccessTokenCall = false;
		}
		if(paramBuffer!= null)
		    _urlConnection.setRequestProperty("Content-Length", paramBuffer.length() + "");	
		
		_urlConnection.setRequestProperty("Accept","application/json");
		// JSON is the default; encoded=true replaces it with the form content type used by token
		// requests.
		_urlConnection.setRequestProperty("Content-Type","application/json");
		
		if(encoded)
			_urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		
		// Left off while no token exists yet, as during the first token request.
		if(Util.isNotNullOrEmpty(_accessToken)){
			_urlConnection.setRequestProperty("Authorization", _tokenType + " "+ _accessToken);
		}
		
		// HttpURLConnection does not accept PATCH as a method, so it is sent as POST with
		// X-HTTP-Method-Override.
		if (requestType.equalsIgnoreCase("PATCH")) {
			_urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			_urlConnection.setRequestMethod("POST");
			
		} else {
			_urlConnection.setRequestMethod(requestType);
		}
		
		_urlConnection.setDoOutput(true); 
		_urlConnection.setDoInput(true);	
		
		// DELETE calls pass null and send no body.
		if(paramBuffer!=null){	
			if (_log.isDebugEnabled())
				_log.debug("inside paramBuffer!=null");
			
			_outputStreamWriter = new OutputStreamWriter(_urlConnection.getOutputStream(),"UTF-8");
			_outputStreamWriter.write(paramBuffer.toString());		
			_outputStreamWriter.flush();
			_outputStreamWriter.close();	
		}

        responseCode = _urlConnection.getResponseCode();
        
        if (_log.isDebugEnabled())
			_log.debug("responseCode - " + responseCode);
         
         // 204 bodies are not read, so after a successful PATCH or DELETE _jsonObject still holds
         // an older body.
         if(_urlConnection.HTTP_OK == responseCode){                       
             processResponse();
         }                   
         else if (_urlConnection.HTTP_CREATED == responseCode){
             processResponse();
         }
         
         if (_log.isDebugEnabled())
			_log.debug("Exit processUpdateRequest");
         
         return responseCode;
          
	}
	
	/**
	 * <p>
	 * It processes result obtained from HTTP connection and parses it.
	 * 
	 * @throws IOException
	 * @throws ConnectorException 
	 * @throws ParseException 
	 */
	private void processResponse() throws IOException, ParseException, ConnectorException{
		
		// Reads the body line by line, joining lines without separators, and parses it as one JSON
		// object.
		_bufferedReader = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream(), "UTF-8"));
		if(_log.isDebugEnabled())
			_log.debug("process JSON");			
				
		StringBuffer inputBuffer = new StringBuffer();
		String inputLine = "";		

		// Reading stops at the first empty line as well as at end of stream.
		while(Util.isNotNullOrEmpty((inputLine=_bufferedReader.readLine()))){
			inputBuffer.append(inputLine);
		}
		
		_jsonParser = new JSONParser();
		_object = null;				
		_object = _jsonParser.parse(inputBuffer.toString());
				
		if (_object != null){
			// The body must be a JSON object; a JSON array would fail this cast.
			_jsonObject = (JSONObject)_object;
		} else {
			if (_log.isErrorEnabled())
				_log.error("No response received");
			
			throw new ConnectorException("No response received");
		}
	}
	
	/**
	 * Reads the last connection's error stream and picks the readable message out of it, or
	 * returns "" when there is none or it cannot be parsed.
	 */
	private String getErrorMessage() throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter getErrorMessage");
		}
		String message = "";
		if (_urlConnection != null) {
			InputStream inputStream = _urlConnection.getErrorStream();
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				if (inputStreamReader != null) {
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuffer tempBuffer = new StringBuffer();
					String line = null;
					try {
						while (Util.isNotNullOrEmpty(line = bufferedReader.readLine())) {
							tempBuffer.append(line);
						}
					} catch (IOException e) {
						if (_log.isErrorEnabled()) {
							_log.error("Exception occurred in getErrorMessage.  ", e);
						}
						throw new ConnectorException(
								"Exception occurred in getErrorMessage.  Error - " + e);
					}
					
					JSONParser jsonParser = new JSONParser();
					String tempBufferStr = tempBuffer.toString();
					if (Util.isNotNullOrEmpty(tempBufferStr)) {
						try {
							// Trims text around the JSON, so "xx{...}yy" is parsed as "{...}"; a
							// body with no braces in order returns "".
							if (!tempBufferStr.startsWith("{") || !tempBufferStr.endsWith("}")) {
								int start = tempBufferStr.indexOf("{");
								int end = tempBufferStr.lastIndexOf("}");
								if (start < 0 || end < start) {
									return message;
								}
								tempBufferStr = tempBufferStr.substring(start, end + 1);
							}
							Object object = jsonParser.parse(tempBufferStr);
							if (object != null) {
					
								JSONObject jsonObject = (JSONObject) object;
								Object errorObject = jsonObject.get("odata.error");
								if (errorObject != null) {
									// Graph errors look like
									// {"odata.error":{"message":{"value":"text"}}}, giving "text";
									// a plain string message or string odata.error is taken as it
									// is.
									if (errorObject instanceof JSONObject) {
										if (errorObject != null) {
											JSONObject error = (JSONObject) errorObject;
											Object msgObject = error.get("message");
											if (msgObject instanceof JSONObject) {
												JSONObject msgJson = (JSONObject) msgObject;
												message = (String) msgJson.get("value");
											} else {
												message = (String) msgObject;
											}
										}
									} else if (errorObject instanceof String) {
										message = (String) errorObject;
									}
								} else {
									// Token endpoint errors carry their text in error_description
									// instead.
									errorObject = jsonObject.get("error_description");
									if (errorObject != null) {
										message = (String) errorObject;
									}
								}
							}
						} catch (ParseException e) {
							if (_log.isErrorEnabled()) {
								_log.error("Exception occurred in getErrorMessage.  ", e);
							}
						}
					}
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit getErrorMessage");
		}
		return message;
	}
	
	/**
	 * Appends the tenant's subscribed SKUs to _licenseList and stores them as connector state, so
	 * getSubscribedSku can later read them from the subscribedSkus attribute.
	 */
	public void populateLicenseDetail() throws Exception, ParseException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter populateLicenseDetail");
		}
		if (Util.isNullOrEmpty(_accessToken)) {
			init();
		}
		
		StringBuffer urlBuffer = new StringBuffer(_graphUrl);
		urlBuffer.append((new StringBuilder()).append("/").append(_domainName)
				.append("/").append("subscribedSkus").append("?").toString());

		urlBuffer.append("api-version=" + _api_version);
		processReadRequest(urlBuffer.toString());

		Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
		if (!Util.isEmpty(objectMap)) {
			List<Map<String, Object>> objectList = null;
			objectList = (List<Map<String, Object>>) objectMap.get("value");
			if (!Util.isEmpty(objectList)) {
				Iterator<Map<String, Object>> iterator = objectList.iterator();
				while (iterator.hasNext()) {
					Map<String, Object> licenseObject = iterator.next();
					// The list is not cleared first, so a second call adds the same SKUs again.
					_licenseList.add(licenseObject);
				}
			}
		}
		if (!Util.isEmpty(_licenseList)) {
			this.setConnectorState("subscribedSkus", _licenseList);
		}
		// State is saved even when no SKUs came back.
		saveConnectorState();
		if (_log.isDebugEnabled()) {
			_log.debug("Exit populateLicenseDetail");
		}
	}
	
	/**
	 * Lists directory roles and returns the objectId of the first one whose displayName matches
	 * without regard to case, or null; only the first response page is read.
	 */
	public String getRoleId(String roleDisplayName) throws Exception, ParseException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter getRoleId");
		}
		if (Util.isNullOrEmpty(_accessToken)) {
			init();
		}
		String roleObjectId = null;
		
		StringBuffer urlBuffer = new StringBuffer(_graphUrl);
		urlBuffer.append("/" + _domainName + "/" + "directoryRoles?");
		
		urlBuffer.append("api-version=" + _api_version);
		processReadRequest(urlBuffer.toString());

		Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
		if (!Util.isEmpty(objectMap)) {
			List<Map<String, Object>> objectList = null;
			List<String> objectIdList = new ArrayList<String>();
			
			objectList = (List<Map<String, Object>>) objectMap.get("value");
			if (!Util.isEmpty(objectList)) {
				for(Map<String, Object> roleObject : objectList) {
					String displayName = (String)roleObject.get("displayName");
					if(Util.isNotNullOrEmpty(displayName) && displayName.equalsIgnoreCase(roleDisplayName)) {
						roleObjectId = (String)roleObject.get("objectId");
						return roleObjectId;
					}
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit getRoleId");
		}
		return roleObjectId;
	}
	
	/**
	 * Walks the pages of a full aggregation. hasNext fetches and removes the next element and
	 * keeps it in obj, and next just returns it, so hasNext must be called once before each next.
	 */
	private class AzureADIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		branobex.object.ResourceObject obj = null;
		
		public AzureADIterator(Schema schema) {
			super(schema);
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			try {
				if (_iteratorObject != null) {
					// When the page is used up, the next page is loaded before answering.
					if (!_iteratorObject.hasNext()) {
						_iteratorObject = IterateNextPage(null);
					}
					hasNext = _iteratorObject.hasNext();
					
					// Skip objects without an objectId, moving on to the next page when this one is used up
					while (hasNext) {
						obj = _iteratorObject.next();
						// Removes the element from the current page iterator; for pages from
						// IterateNextPage this also deletes it from _objects.
						this.remove();
						
						if(obj != null){
							String objectID = (String) obj.get("objectId");
							
							// Objects without an objectId are skipped, and the loop moves to the
							// next one.
							if (Util.isNullOrEmpty(objectID)) {
								if (_log.isErrorEnabled()) {
									_log.error("objectID is Null or Empty");
								}
								hasNext = _iteratorObject.hasNext();
							}else {
								return hasNext;
							}
						} else {
							hasNext = _iteratorObject.hasNext();
						}
						// A page made only of skipped objects leads to the following page.
						if(!hasNext) {
							_iteratorObject = IterateNextPage(null);
							hasNext = _iteratorObject.hasNext();
						}
					}
				}
			} catch (Exception e) {
				// Checked exceptions cannot leave hasNext, so they become RuntimeException after
				// the connection is released.
				close();
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred in hasNext.  ", e);
				}
				throw new RuntimeException("Failed to Aggregate " + e.getMessage());
			} finally {
				// Cleanup runs once nothing is left and the last page has been read.
				if (!hasNext && _stop) {
					close();
				}
			}
			return hasNext;
		}

		@Override
		public branobex.object.ResourceObject next() {
			return obj;
		}

		public void remove() {
			_iteratorObject.remove();
		}

		/**
		 * Loads the next page while more remain; after the last page it resets _first, stores a
		 * fresh delta link and returns the used-up iterator.
		 */
		public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {
			if (_log.isDebugEnabled()) {
				_log.debug("Inside IterateNextPage");
			}
			try {
				if (_stop) {
					_first = true;
					// Runs at the end of every full aggregation, so the next delta aggregation
					// starts from this point.
					updateDeltaLink();
					return _iteratorObject;
				} else {
					if (_log.isDebugEnabled()) {
						_log.debug("IterateNextPage - Before getObjectsMap().values()");
					}
					// Iterates _objects directly, so hasNext's remove() empties it as objects are
					// returned.
					_iteratorObject = AzureADConnector.this.getObjectsMap().values().iterator();
					if (_log.isDebugEnabled()) {
						_log.debug("IterateNextPage - After getObjectsMap().values()");
					}
				}
				
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred.  ", e);
				}
				throw new ConnectorException(AzureADConnector.this.getExceptionMessage(e));
			}	
			return _iteratorObject;
		}

		/**
		 * Drops the page iterator, connection and body; the connector's own fields stay for later
		 * calls.
		 */
		@Override
		public void close() {
			if (_iteratorObject != null) {
				_iteratorObject = null;
			}
			if (_urlConnection != null) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
			if (_jsonObject != null) {
				_jsonObject.clear();
				_jsonObject = null;
			}
		}
	}
	
	// Provision method
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		// Handles each request in turn: optional pre-script, dispatch by operation, retry marking,
		// optional post-script. It returns the last request's result, while each request also gets
		// its own through setResult.
		if (_log.isDebugEnabled()) {
			_log.debug("Enter provision");
		}
		ProvisioningResult connectionResult = new ProvisioningResult();

		if (plan != null) {
			if (_log.isInfoEnabled()) {
				try {
					// Logs a copy made for logging; a serialization failure is only logged.
					_log.info("provisioning plan: \n" + ProvisioningPlan.getLoggingPlan(plan).toXml());
				} catch (Throwable t) {
					_log.error("Unable to serialize plan");
				}
			}
			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<ProvisioningPlan.AccountRequest>();
			boolean isPreScriptConfigured = false;
			// Added each time provision runs, on top of what earlier calls added.
			List<String> lstExcludeAttribute = (ArrayList<String>)getListAttribute("excludeAttributesFromProvisioning");
			if(!Util.isEmpty(lstExcludeAttribute)) {
				for(String str : lstExcludeAttribute) {
					excludeAttributeList.add(str);
				}		
			}
			
			if (requests != null) {
				for (ProvisioningPlan.AbstractRequest req : requests) {
					ProvisioningResult result = null;
					try {
						if (_log.isInfoEnabled()) {
							_log.info("Handling provisioning request for id:" + req.getNativeIdentity());
						}
						ProvisioningPlan.ObjectOperation op = req.getOp();
						Map<String, Object> Data = new HashMap<String, Object>();
						
						// A null operation is looked up as Modify; IncludeRules puts the matching
						// pre and post rules into Data under preScript and postScript.
						IncludeRules((op != null ? op : ProvisioningPlan.ObjectOperation.Modify).toString(), Data);		
						
						// The pre-script runs remotely on the request; a returned updated_request
						// replaces it, and an AccountRequest replacement marks the plan for
						// rewriting at the end.
						if(Data.containsKey("preScript")) {
							if (_log.isDebugEnabled()) {
								_log.debug("Application has PreScript configured for the requested operation");
							}	
							Data.put("Request", req);
							RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
							if(iqserviceResponse != null) {
								Map<String, Object> responseAttrbutes = iqserviceResponse.getResultAttributes();
								if(!Util.isEmpty(responseAttrbutes)) {
									if(responseAttrbutes.get("updated_request") != null) {
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");	
										if(req != null && req instanceof ProvisioningPlan.AccountRequest) {
											isPreScriptConfigured = true;
										}
									}
								}
							}
						}
						
						// The schema follows the request class, so an AccountRequest always uses
						// the account schema.
						Schema schema = getSchema(req);
						_objectType = schema.getObjectType();
						_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();
						List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
						
						// A null operation is handled as Modify; Enable and Disable also apply any
						// attribute requests through update.
						if (op == ProvisioningPlan.ObjectOperation.Create) {
							result = create(req, attrRequests);
	
						} else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
	
							result = update(req, attrRequests);
	
						} else if (op == ProvisioningPlan.ObjectOperation.Enable) {
	
							result = enable(req);
	
						} else if (op == ProvisioningPlan.ObjectOperation.Disable) {
	
							result = disable(req);
	
						} else if (op == ProvisioningPlan.ObjectOperation.Delete) {
	
							result = delete(req);
	
						} else {
							throw new ConnectorException("Cannot determine action for object request");
						}
	
						
						// Stops at the first error message for which shouldRetry returns true.
						if (result != null && result.getStatus() == ProvisioningResult.STATUS_FAILED) {
							List<Message> errors = result.getErrors();
							for (Message msg : errors) {
								boolean retry = shouldRetry(null, msg.getMessage(), result);
								if(retry) {
									break;
								}
							}
						}
						
						req.setResult(result);
						
						// The post-script sees the request with its result set; its messages
						// become warnings on the result.
						if(Data.containsKey("postScript")) {
							if (_log.isDebugEnabled()) {
								_log.debug("Application has PostScript configured for the requested operation");
							}	
							Data.put("Request", req);
							RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
							if(iqserviceResponse != null) {
								Map<String, Object> responseAttrbutes = iqserviceResponse.getResultAttributes();
								if(!Util.isEmpty(responseAttrbutes)) {
									if(responseAttrbutes.get("updated_request") != null) {
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");	
									}
								}
								if(iqserviceResponse.hasMessages()) {
									List<String> resultMessages = iqserviceResponse.getMessages();
									for (String warn : resultMessages) {
										if(Util.isNotNullOrEmpty(warn)) {
											result.addWarning(warn);
										}
									}
								}
							}
						}
						
						connectionResult = result;
	
					} catch (Throwable t) {
						result = new ProvisioningResult();
						result.addError(t);
						shouldRetry(null, t.getMessage(), result);
						req.setResult(result);
						connectionResult = result;
					} finally {
						// Account requests, replaced or not, are collected in plan order for the
						// rewrite below.
						if(req != null && req instanceof ProvisioningPlan.AccountRequest) {
							tempAccRequest.add((ProvisioningPlan.AccountRequest)req);
						}
						this.close();
					}
				}
				// The plan's account requests are replaced by the collected ones only when a
				// pre-script returned a replacement.
				if(isPreScriptConfigured) {
					plan.setAccountRequests(tempAccRequest);
					isPreScriptConfigured = false;
				}
				if (_log.isDebugEnabled()) {
					_log.debug("Exit provision");
				}
	
				return connectionResult;

			} else {
				if (_log.isErrorEnabled()) {
					_log.error("ProvisioningPlan dose not contain request object");
				}
				throw new ConnectorException(
						"ProvisioningPlan dose not contain request object");
			}
		} else {
			if (_log.isErrorEnabled()) {
				_log.error("ProvisioningPlan is null");
			}
			throw new ConnectorException("ProvisioningPlan is null");
		}
	}
	
	/**
	 * Runs init each time, then creates an account or group and copies the new identity onto the
	 * request; shouldRetry decides whether a failure comes back as a result or is thrown.
	 */
	public ProvisioningResult create(ProvisioningPlan.AbstractRequest req,
			List<ProvisioningPlan.AttributeRequest> attrRequests)
			throws ConnectorException, ObjectAlreadyExistsException,
			UnsupportedOperationException {
		ProvisioningResult result = new ProvisioningResult();
		try {
			if (_log.isDebugEnabled()) {
				_log.debug("Enter create");
			}
			Schema schema = getSchema(req);
			_objectType = schema.getObjectType();
			init();
			
			String objectID = "";

			// For other types result stays empty, so the warning below is added.
			if(_objectType.equalsIgnoreCase("account")) {
				result = createAccount(req, attrRequests);
			}else if(_objectType.equalsIgnoreCase("group")) {
				result = createGroup(req, attrRequests);
			} 
			
			branobex.object.ResourceObject object = result.getObject();
			if (object != null) {
				objectID = object.getIdentity();
				if(Util.isNotNullOrEmpty(objectID)){
					// Lets later steps of the plan find the new object by its native identity.
					req.setNativeIdentity(objectID);
					if (_log.isDebugEnabled()) {
						_log.debug(object.toMap());
					}
				} else{
					if (_log.isDebugEnabled()) {
						_log.debug("Identity attribute is null or empty for newly created object");
					}
				}
				
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("Get operation after create, returned null");
				}
				result.addWarning("Get operation after create, returned null");
			}
		} catch (ObjectAlreadyExistsException exp) {
			if (_log.isErrorEnabled()) {
				_log.error("Object alredy exists.", exp);
			}
			throw exp;
		}
		 catch (Exception e) {
			 String message = "";
				message = getExceptionMessage(e);
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred.  " + message, e);
				}
				if(shouldRetry(e, message, result)) {
					req.setResult(result);
					return result;
				} else {
					throw new ConnectorException("Exception occurred.  Error message - " + message);
				}
		} finally {
			close();
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit create");
		}
		return result;
	}
	
	/**
	 * Creates an account.
	 */
	public ProvisioningResult createAccount(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception,ParseException
	{
		// POSTs a new user with the plain attributes, then applies the rest through updateAccount;
		// duplicate userPrincipalName or immutableId errors become ObjectAlreadyExistsException.
		if (_log.isDebugEnabled())
			_log.debug("Enter createAccount");	

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		StringBuffer params = new StringBuffer();
		String newObjectId = null;
		JSONObject jsonReqObject = new JSONObject();
		StringBuffer urlBuffer = new StringBuffer("");
		List<ProvisioningPlan.AttributeRequest> updateAttributes = new ArrayList<ProvisioningPlan.AttributeRequest>();

		// Uses the value left in _accountEnabled, which an accountEnabled request in the loop
		// below overwrites in the body.
		jsonReqObject.put("accountEnabled",_accountEnabled);

		for(ProvisioningPlan.AttributeRequest item:items)
		{			
			String name = item.getName();
			// Memberships, licenses, plans and otherMails need the new user's id, so they are held
			// back for updateAccount after creation.
			if(!name.equalsIgnoreCase("groups")				
					&& !name.equalsIgnoreCase("roles")						
					&& !name.equalsIgnoreCase("assignedLicenses")
					&& !name.equalsIgnoreCase("assignedPlans")
					&& !name.equalsIgnoreCase("otherMails")
					)
			{
				jsonReqObject = handleGenericAttribute(item,jsonReqObject);
			}
			else{
				updateAttributes.add(item);
			}

		}

		//If the domain is configured as federated domain, immutableId attribute need to be populated.
		//If no immutableId value is present, one is generated.
		if(_isFederatedDomain)
		{
			// A federated domain needs an immutableID, so a random UUID is made when none was
			// given.
			if(Util.isNullOrEmpty(_immutableID)){
				generateImmutableID();
			}
			//if immutableId is entered during provisioning, check the format of entered value.
			//if entered immutableId is in a valid Guid format, base64 encode it and send it to Azure AD.
			//In Azure AD the displayed immutableID is GUID, but the value sent to Azure AD to be base64 encoded.
			//if the immutableId is not in a valid Guid format, consider it as a custom string and don't alter the value before sending to Azure AD.

			//if immutableId value is null or empty, don't pass it as an attribute otherwise pass the immutableID attribute for user account while creating an account.
			if(Util.isNotNullOrEmpty(_immutableID)){

				try{
					//If the entered immutableId string is in a GUID format, convert it into byte array and base64 endode it.
					//remove "{" and "}" character if present to check the string is in a UUID format.
					String tempImmutableId = _immutableID.trim();
					// Braces are removed only when both are present, so "{uuid}" parses as a UUID.
					if(_immutableID.startsWith("{") && _immutableID.endsWith("}")){
						tempImmutableId = tempImmutableId.replace("{", "").replace("}", "");
					}

					// A valid UUID is sent as base64 of its bytes in GUID order, see
					// UuidToGuidByteArray; anything else is sent as plain text.
					UUID uuidObject = UUID.fromString(tempImmutableId.trim());
					byte[] base64EncByte=org.apache.commons.codec.binary.Base64.encodeBase64(UuidToGuidByteArray(uuidObject));
					_immutableID=new String(base64EncByte,"UTF-8");

					if(Util.isNullOrEmpty(_immutableID))
					{
						throw new ConnectorException("immutableId is null or empty");
					}
					if(_log.isDebugEnabled()){
						_log.debug("immutableId:"+_immutableID);
					}

				}catch(IllegalArgumentException argExp){

					//If it failed to convert to string to GUID, the value is a non GUID string value.
					//pass the immutableID string value to Azure AD without modifying it.
					if(argExp.getMessage().toLowerCase().contains("invalid uuid string")){

						if(_log.isDebugEnabled()){ _log.debug("immutableId is a non GUID string");
						}
						_immutableID= _immutableID.trim();
					}
					else {
						if(_log.isErrorEnabled()){
							_log.error("Failed to convert to GUID format. ",argExp);
						}
						throw new ConnectorException("Failed to convert to GUID format. "+getExceptionMessage(argExp));
					}
				}catch(Exception ex)
				{
					String errorMsg = "Exception occurred, while base64 encoding immutableId value";
					if(_log.isErrorEnabled())
						_log.error(errorMsg, ex);
					throw new ConnectorException(errorMsg+" "+getExceptionMessage(ex));
				}
				jsonReqObject.put("immutableID", _immutableID);
				// Clearing both fields keeps them from carrying over to the next request on this
				// instance.
				_immutableID= null;
				_isFederatedDomain = false;
			}
		}

		// If all the required params are available
		if(!jsonReqObject.isEmpty())
		{
			params.append(jsonReqObject.toString());

			urlBuffer.append(_graphUrl+"/");
			urlBuffer.append(_domainName+"/");
			urlBuffer.append("users?");
			urlBuffer.append("api-version="+_api_version);

			int responseCode = processUpdateRequest(urlBuffer.toString(), "POST",params,false);

			// If user is provisioned successfully 
			if(_urlConnection.HTTP_CREATED == responseCode)
			{
				Map<String, Object>newObjectMap = _jsonObject;
				if(!Util.isEmpty(newObjectMap))
					newObjectId= (String) newObjectMap.get("objectId");

				//check if updateAttributes list contains atleast one attribute request then call updateAccount method otherwise
				//set result object and return
				if(updateAttributes.size() > 0){

					// isCreateOperation=true makes updateAccount re-read the user after the
					// timelag and put it into the result.
					result = updateAccount(newObjectId, updateAttributes,true);

				}else{
					branobex.object.ResourceObject object = new branobex.object.ResourceObject();
					// Without deferred attributes the new account is read back right away.
					object  = getObject("account", newObjectId, null);
					result.setObject(object);
				}

			}
			//If user is not provisioned 
			else
			{
				// if http response code is other than 201, throw ConnectorException
				String responseMsg  = getErrorMessage();

				String errorMsg = "HTTP not ended OK.  Response Code - "+ responseCode+" Error - "+_urlConnection.getResponseMessage()+" "+responseMsg ;

				if(_log.isDebugEnabled())
					_log.debug(errorMsg);

				String alredyExistError = "Another object with the same value for property userPrincipalName already exists";
				String federatedUserError = "Another object with the same value for property immutableId already exists";

				// Error text is compared without regard to case against the two duplicate
				// messages.
				if(Util.isNotNullOrEmpty(responseMsg) && (responseMsg.toLowerCase().contains(alredyExistError.toLowerCase())
						|| responseMsg.toLowerCase().contains(federatedUserError.toLowerCase()))){
					throw new ObjectAlreadyExistsException(responseMsg, null);
				}else {
					throw new ConnectorException(errorMsg);
				}
			}

		}else{
			throw new ConnectorException("Please provide all required fields");
		}

		if(_log.isDebugEnabled())
			_log.debug("Exit createAccount");	

		return result;
	}


	/**
	 * Creates a group.
	 */
	public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception
	{
		// POSTs a new group from the request attributes and reads it back; displayName and
		// mailNickname, when present, must be non-empty.
		if (_log.isDebugEnabled())
			_log.debug("Enter createGroup");	
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		StringBuffer params = new StringBuffer();
		JSONObject jsonReqObject = new JSONObject();
		StringBuffer urlBuffer = new StringBuffer("");

		for(ProvisioningPlan.AttributeRequest attrRequest: items)
		{

			Object itemValue = attrRequest.getValue();
			String name = attrRequest.getName();		

			if(name.equalsIgnoreCase("displayName"))
			{
				if(Util.isNotNullOrEmpty((String) itemValue)){
					jsonReqObject.put(attrRequest.getName(),itemValue.toString().trim());
				}else{
					if(_log.isErrorEnabled()){
						_log.error("Display name can not be empty or null");
					}
					throw new ConnectorException("Display name can not be empty or null");
				}
			}

			if(name.equalsIgnoreCase("mailNickname"))
			{
				if(Util.isNotNullOrEmpty((String) itemValue)){
					jsonReqObject.put(attrRequest.getName(),itemValue.toString().trim());
				}else{
					if(_log.isErrorEnabled()){
						_log.error("Mail nickname can not be empty or null");
					}
					throw new ConnectorException("Mail nickname can not be empty or null");
				}	
			}


			// If itemValue is not null and it is not in excluded list
			if(itemValue != null && !excludeAttributeList.contains(name))
			{
				if(itemValue instanceof String)
					itemValue=itemValue.toString().trim();

				jsonReqObject.put(attrRequest.getName(),itemValue);
			}
		}

		// The group is always created as a security group that is not mail enabled.
		jsonReqObject.put("mailEnabled", false);	
		jsonReqObject.put("securityEnabled", true);

		// If all the required params are available
		if(!jsonReqObject.isEmpty())
		{
			params.append(jsonReqObject.toString());

			urlBuffer.append(_graphUrl+"/");
			urlBuffer.append(_domainName+"/");
			urlBuffer.append("groups?");
			urlBuffer.append("api-version="+_api_version);
			int responseCode = processUpdateRequest(urlBuffer.toString(), "POST",params,false);

			// If group is provisioned successfully 
			if(_urlConnection.HTTP_CREATED == responseCode)
			{
				String newObjectId =null;

				Map<String, Object>newObjectMap = _jsonObject;
				if(!Util.isEmpty(newObjectMap))
					newObjectId= (String) newObjectMap.get("objectId");

				branobex.object.ResourceObject newObject = new branobex.object.ResourceObject();

				if(Util.isNotNullOrEmpty(newObjectId))
				{
					newObject = getObject("group", newObjectId, null);
					result.setObject(newObject);
				}
			}else{
				// if http response code is other than 201, throw ConnectorException
				String errorMsg = "HTTP not ended OK.  Response Code - "+ responseCode+" Error - "+_urlConnection.getResponseMessage()+". "+getErrorMessage();
				if(_log.isErrorEnabled())
					_log.error(errorMsg);

				throw new ConnectorException(errorMsg);
			}
		}else{
			throw new ConnectorException("Please provide all required fields");
		}

		if(_log.isDebugEnabled())
			_log.debug("Exiting createGroup");
		return result;
	}

	/**
	 * Adds/Removes Entitlement.
	 *
	 * @param nativeID the native id
	 * @param item the item
	 * @param objectType the entitlement type
	 * @return the string
	 * @throws Exception the exception
	 */
	public String addRemoveEntitlement(String nativeID, ProvisioningPlan.AttributeRequest item, String objectType)throws Exception
	{
		// Adds or removes the user as a member of a group or directory role through the $links
		// API; returns null on success or an error message, which handleEntitlementReq records.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String errorMsg = null;
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

		if(_log.isDebugEnabled())
			_log.debug("Enter addRemoveEntitlement");

		String userUrl = null;

		if(Util.isNotNullOrEmpty(nativeID))
		{
			// Full URL of the user, sent as the "url" of the link when a member is added.
			userUrl = new StringBuilder().append(_graphUrl+"/").append(_domainName).append("/").append("users").append("/").append(nativeID).toString();
		}

		try
		{
			ProvisioningPlan.Operation op = item.getOperation();
			String reqType = "POST";

			// Remove sends DELETE; every other operation sends POST.
			if(op.equals(ProvisioningPlan.Operation.Remove))
				reqType="DELETE";

			String entitleMentName = (String) item.getValue();
			String objectName = entitleMentName;
			String entityType = "groups";

			if(objectType.equalsIgnoreCase("role"))
			{
				// Roles are requested by display name and need their objectId; group values are
				// used as group objectIds directly.
				entitleMentName = getRoleId(entitleMentName);
				entityType="directoryRoles";
			}

			// For example "<graph>/<domain>/groups/<groupId>/$links/members"; DELETE adds
			// "/<userId>" to it.
			StringBuffer urlBuffer = new StringBuffer(_graphUrl+"/"+_domainName+"/"+entityType+"/");
			urlBuffer.append(entitleMentName);
			urlBuffer.append("/$links");			
			urlBuffer.append("/members");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", userUrl);

			StringBuffer paramBuffer = new StringBuffer("");
			paramBuffer.append(jsonObject.toString());

			if(reqType.equalsIgnoreCase("POST")){
				urlBuffer.append("?api-version="+_api_version);
				responseCode = processUpdateRequest(urlBuffer.toString(),"POST",paramBuffer, false);
			}
			else if(reqType.equalsIgnoreCase("DELETE")){
				urlBuffer.append("/"+nativeID);
				urlBuffer.append("?api-version="+_api_version);
				responseCode = processUpdateRequest(urlBuffer.toString(),"DELETE",null, false);
			}

			// Both link calls answer 204 on success.
			if(_urlConnection.HTTP_NO_CONTENT != responseCode)
			{
				errorMsg = "Provisioning failed for "+nativeID+". Entitlement ID: "+objectName +" .Response Code - "+responseCode + " Error - "+_urlConnection.getResponseMessage()+" "+getErrorMessage();

				if(_log.isDebugEnabled())
					_log.debug(errorMsg);

				if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
				{
					// The "ObjectNotFoundException " prefix marks a 404 inside the returned
					// message text.
					errorMsg ="ObjectNotFoundException "+ errorMsg;
				}
			}
		}catch(Exception e){
			// Exceptions become the returned message instead of being thrown.
			errorMsg = "Exception occurred while processing group provisioning request "+getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Exception occurred while processing group provisioning request. ", e);
		}

		if(_log.isDebugEnabled())
			_log.debug("Exiting addRemoveEntitlement");

		return errorMsg;

	}

	/**
	 * Adds/Removes License Plan.
	 *
	 * @param nativeId the native id
	 * @param item the item
	 * @return the string
	 * @throws ObjectNotFoundException the object not found exception
	 * @throws Exception the exception
	 */
	public String addRemoveLicensePlan(String nativeId,ProvisioningPlan.AttributeRequest item)
			throws ObjectNotFoundException,Exception
			{
		// Adds or removes one service plan named "SKU : plan" by reading the user's license state
		// with ids and handing over to manageLicensePlan; returns null on success or an error
		// message.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String errorMsg = null;

		if(_log.isDebugEnabled())
			_log.debug("Enter addRemoveLicensePlan");

		try
		{
			List<String> assignedPlans = new ArrayList<String>();
			List<String> disabledPlans = new ArrayList<String>();
			List<String> assignedLicenses = new ArrayList<String>();
			List<String> assignedPlanByName = new ArrayList<String>();
			Map<String, String> planObjectIdToNameMap = new HashMap<String, String>();
			Map<String, Object> disabledLicenseMap = new HashMap<String, Object>();

			// Lists come back with plan ids, while assignedPlanByName holds "SKU : plan" names.
			Map  map = getCurrentLicenseStatus(nativeId);
			//get the current assigned plans of a user
			assignedPlans = (List<String>) map.get("assignedPlans");

			//get the current disabled plans of a user
			disabledPlans = (List<String>)map.get("disabledPlans");

			assignedLicenses = (List<String>)map.get("assignedLicenses");

			//get map (key:planName,value:planObjectId)
			planObjectIdToNameMap = (Map<String, String>)map.get("planIdToNameMap");

			//get all the already assigned license plans
			assignedPlanByName = (List<String>)map.get("assignedPlanByName");

			//get the disable plan list 
			disabledLicenseMap = (Map<String, Object>)map.get("disabledLicensePlanMap");

			ProvisioningPlan.Operation op = item.getOperation();	
			String licenseName = (String) item.getValue();

			String licenseID = null;

			// get the planobject id
			if(!Util.isEmpty(planObjectIdToNameMap)
					&& planObjectIdToNameMap.containsKey(licenseName))
			{
				licenseID = planObjectIdToNameMap.get(licenseName);
			}

			//Add account license attribute
			if(op.equals(ProvisioningPlan.Operation.Add))
			{
				// Adding is refused only when the plan id is enabled and the name is among the
				// user's enabled plans.
				if(Util.isNotNullOrEmpty(licenseID)
						&& assignedPlans.contains(licenseID)
						&& assignedPlanByName.contains(licenseName))
				{
					throw new ConnectorException(licenseName+" is already assigned to user");
				}	
				//update the user's license plan 
				result = manageLicensePlan(nativeId, licenseName,
						assignedLicenses,assignedPlanByName,disabledLicenseMap,"Add");
			}
			else if(op.equals(ProvisioningPlan.Operation.Remove))
			{
				// A plan whose name the user's SKUs do not resolve cannot be removed.
				if(!Util.isNotNullOrEmpty(licenseID)){
					throw new ConnectorException("Invalid operation, user dont have any license plan assigned");
				}else if(disabledPlans.contains(licenseID) && !assignedPlanByName.contains(licenseName))
				{
					throw new ConnectorException(licenseName+" is not assigned to user");
				}

				//update the user's license plan 
				result = manageLicensePlan(nativeId, licenseName, assignedLicenses,assignedPlanByName,disabledLicenseMap,"Remove");
			}

			// Result errors are joined with tab separators into one message.
			if(!Util.isEmpty(result.getErrors())){
				for(Message error: result.getErrors()){
					if(Util.isNullOrEmpty(errorMsg)){
						errorMsg = error.toString()+"\t";
					}else{
						errorMsg = errorMsg+error.toString()+"\t";
					}
				}
			}
		}catch(ObjectNotFoundException objexp){
			errorMsg = "ObjectNotFoundException "+getExceptionMessage(objexp);
		}catch(Exception e){
			errorMsg = "Exception occurred while processing license plan provisioning request "+getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error(errorMsg,e);
		}

		if(_log.isDebugEnabled())
			_log.debug("Exit addRemoveLicensePlan");

		return errorMsg;	
			}


	/**
	 * Adds/Removes SKU.
	 *
	 * @param nativeId the native id
	 * @param item the item
	 * @return the string
	 * @throws Exception the exception
	 */
	public String addRemoveSku(String nativeId,ProvisioningPlan.AttributeRequest item)throws Exception{

		// Assigns or removes a whole SKU through assignLicense; returns null on success or an
		// error message.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		if(_log.isDebugEnabled())
			_log.debug("Enter addRemoveSku");

		String errorMsg = null;

		StringBuffer paramBuffer = new StringBuffer();

		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(_graphUrl).append("/").append(_domainName).append("/").append("users").append("/").
		append(nativeId).append("/assignLicense").append("?").append("api-version").
		append("=").append(_api_version);

		String objectUrl = urlBuffer.toString();

		try{
			ProvisioningPlan.Operation op = item.getOperation();
			String skuName = (String) item.getValue();

			//create an empty array 
			ArrayList emptyArray = new ArrayList();

			//add sku
			if(op.equals(ProvisioningPlan.Operation.Add)){

				JSONObject addLicensesJson = new JSONObject();
				JSONObject sku = new JSONObject();
				JSONArray arrayObj = new JSONArray();

				// Found by skuPartNumber without regard to case; an unknown name gives null.
				String skuId = getSkuId(skuName);

				sku.put("skuId", skuId);
				sku.put("disabledPlans",emptyArray);
				arrayObj.put(sku);

				addLicensesJson.put("addLicenses", arrayObj);
				addLicensesJson.put("removeLicenses",emptyArray);

				paramBuffer.append(addLicensesJson.toString());
			}
			//remove sku
			else if(op.equals(ProvisioningPlan.Operation.Remove)){

				JSONObject addLicensesJson = new JSONObject();
				ArrayList<String> removeLicList = new ArrayList<String>();

				String skuId = getSkuId(skuName);

				removeLicList.add(skuId);

				addLicensesJson.put("addLicenses", emptyArray);
				addLicensesJson.put("removeLicenses", removeLicList);

				paramBuffer.append(addLicensesJson.toString());
			}

			int responseCode = processUpdateRequest(objectUrl, "POST",paramBuffer,false);

			//append sku provisioning errors
			if(_urlConnection.HTTP_OK != responseCode)
			{	
				errorMsg = skuName+": "+getErrorMessage();

				if(_log.isErrorEnabled())
					_log.error("Provisioing sku failed for "+nativeId+". Sku name: "+skuName);

				if(responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					errorMsg ="ObjectNotFoundException "+ errorMsg;										
				}	
			}
		}catch(Exception ex){
			errorMsg = "Exception occurred while processing license provisioning request "+getExceptionMessage(ex);
			if(_log.isErrorEnabled())
				_log.error(errorMsg,ex);
		}
		if(_log.isDebugEnabled())
			_log.debug("Exit addRemoveSku");
		return errorMsg;
	}


	/**
	 * Authenticates the identity/password
	 *
	 * @param identity the identity
	 * @param password the password
	 * @return the resource object
	 * @throws AuthenticationFailedException the authentication failed exception
	 */

	@Override
	public branobex.object.ResourceObject authenticate(String identity, String password)
			throws ConnectorException, AuthenticationFailedException,
			ExpiredPasswordException, ObjectNotFoundException {

		// Checks the password through login first, then returns the account read with the same
		// identity.
		if(_log.isDebugEnabled())
			_log.debug("Enter authenticate() method");
		branobex.object.ResourceObject object = new branobex.object.ResourceObject();
		int responseCode =  login(identity.trim(), password);
		object  = getObject("account", identity.trim(), null);
		if(_log.isDebugEnabled())
			_log.debug("Returned ResponseCode = "+responseCode+" Exiting authenticate() method");
		return object;
	}

	/**
	 * logins to the service
	 *
	 * @param userName the user name
	 * @param password the password
	 * @return the int
	 * @throws AuthenticationFailedException the authentication failed exception
	 * @throws ExpiredPasswordException the expired password exception
	 * @throws ObjectNotFoundException the object not found exception
	 * @throws ConnectorException the connector exception
	 */
	public int login(String userName,String password)
			throws AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException,ConnectorException
			{
		// Runs an OAuth password grant for the user against the token endpoint and maps failures
		// to specific exceptions; the returned token is not kept.
		if(_log.isDebugEnabled())
			_log.debug("Enter login");
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		StringBuffer paramBuffer = new StringBuffer();
		try
		{
			// init supplies the encoded client id and secret used in the form body.
			init();
			paramBuffer.append("resource=" + _graphUrl);
			paramBuffer.append("&client_id="+_clientID);
			paramBuffer.append("&client_secret="+_clientSecret);
			// This is an OAuth2 password grant for the configured graph resource. Only the
			// username and password are URL-encoded.
			paramBuffer.append("&grant_type=password");
			paramBuffer.append("&username="+URLEncoder.encode(userName, "UTF-8"));
			paramBuffer.append("&password="+URLEncoder.encode(password, "UTF-8"));
			responseCode = processUpdateRequest(_loginUrl+"/"+_domainName+"/oauth2/token?api-version=1.5","POST",paramBuffer,true);

			if(_urlConnection.HTTP_OK != responseCode){
				
				String errorMessage =  getErrorMessage();

				// A 401 whose error mentions user_password_expired or AADSTS50055 means the
				// password has expired.
				if(responseCode == _urlConnection.HTTP_UNAUTHORIZED &&
						(errorMessage.contains("user_password_expired")  || errorMessage.contains("AADSTS50055: Force Change Password")))
				{
					throw new ExpiredPasswordException(userName);
				}
				// The token endpoint answers wrong credentials with 400.
				if(responseCode== _urlConnection.HTTP_BAD_REQUEST)
				{
					throw new AuthenticationFailedException("The UserName/Password is not correct."+
							"Error Message :"+errorMessage);
				}
				if(responseCode ==_urlConnection.HTTP_NOT_FOUND){
					if(_log.isErrorEnabled()){
						_log.error("Required Object Not Found");
					}
					throw new ObjectNotFoundException("ObjectNotFound "+ userName+"error :"+errorMessage);
				}else{
					StringBuilder message = new StringBuilder("Exception occurred for");
					message.append(userName).
					append("Response code : "+responseCode).append("errorMessage "+errorMessage);
					throw new ConnectorException(message.toString());
				}

			}

		} catch (ExpiredPasswordException e) {

			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Password Expired.  "+ message, e);
			// The rethrown exception carries the account, read through getObject.
			ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
			exp.setResourceObject(getObject("account", userName, null));
			throw exp;	

		} catch (AuthenticationFailedException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Authentication failed Exception occurred.  "+ message, e);
			throw e;

		} catch(ObjectNotFoundException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("ObjectNotFoundException  occurred.  "+ message, e);
			throw e;

		}catch(MalformedURLException e){
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("MalFormedURLException occurred.  "+ message, e);
			throw new ConnectorException("MalformedException occurred.  Error message - "+message, e);
		}catch (IOException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("IOException occurred.  "+ message, e);
			throw new ConnectorException("IOException occurred.  Error message - "+message, e);
		} catch (ParseException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("ParseException occurred.  "+ message, e);
			throw new ConnectorException("ParseException occurred.  Error message - "+message, e);
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Exception occurred.  "+ message, e);
			throw new ConnectorException("Exception occurred.  Error message - "+message, e);
		}finally{
			close();
		}

		if(_log.isDebugEnabled())
			_log.debug("Exiting the login");
		return responseCode;
			}

	/**
	 * Call this method to get user's license and plan details
	 */
	public Map<String, Object> getCurrentLicenseStatus(String nativeId) throws ObjectNotFoundException, Exception
	{
		// Reads the user and returns license state with plan ids under fixed keys, using empty
		// defaults for missing parts.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter getCurrentLicenseStatus");
		}
		Map<String, Object> userLicenseMap = new HashMap<String, Object>();
		List<String> assignedPlans = new ArrayList<String>();
		List<String> disabledPlans = new ArrayList<String>();
		List<String> assignedLicenses = new ArrayList<String>();
		List<String> assignedPlanByName = new ArrayList<String>();
		Map<String, Object> disabledLicenseMap = new HashMap<String, Object>();
		String objectURL = null;
		objectURL = getBaseUrl(nativeId);
		processReadRequest(objectURL);
		Map<String, Object> fetchedObjectMap = new HashMap<String, Object>(_jsonObject);
		// Uses _objectType set by the caller; only accounts get license processing.
		if ("account".equalsIgnoreCase(_objectType))
		{
			fetchedObjectMap = getLicense(fetchedObjectMap, true);
		}
		if (!Util.isEmpty(fetchedObjectMap))
		{
			// getLicense removes assignedPlans when no plan is enabled, and then every list here
			// stays empty.
			if (fetchedObjectMap.containsKey("assignedPlans"))
			{
				if(fetchedObjectMap.get("assignedPlans")!= null){
				assignedPlans = (List) fetchedObjectMap.get("assignedPlans");
				}
				if(fetchedObjectMap.get("disabledPlans")!= null){
					disabledPlans = (List) fetchedObjectMap.get("disabledPlans");	
				}
				if(fetchedObjectMap.get("assignedLicenses")!= null){
					assignedLicenses = (List) fetchedObjectMap.get("assignedLicenses");
				}
				if(fetchedObjectMap.get("planIdToNameMap")!= null){
					userLicenseMap.put("planIdToNameMap", fetchedObjectMap.get("planIdToNameMap"));
				}
				if(fetchedObjectMap.get("assignedPlanByName")!= null){
					assignedPlanByName = (List) fetchedObjectMap.get("assignedPlanByName");
				}
				if(fetchedObjectMap.get("disabledLicensePlanMap")!= null){
					disabledLicenseMap = (Map) fetchedObjectMap.get("disabledLicensePlanMap");
				}
			}
		} else
		{
			throw new ObjectNotFoundException();
		}
		userLicenseMap.put("assignedPlans", assignedPlans);
		userLicenseMap.put("disabledPlans", disabledPlans);
		userLicenseMap.put("assignedLicenses", assignedLicenses);
		userLicenseMap.put("assignedPlanByName", assignedPlanByName);
		userLicenseMap.put("disabledLicensePlanMap", disabledLicenseMap);
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit getCurrentLicenseStatus");
		}
		return userLicenseMap;
	}
	
	/**
	 * Adds or removes a single service plan of a license for the user
	 */
	public ProvisioningResult manageLicensePlan(String nativeId, String compositePlanName, List<String> assignedLicense, List<String> assignedPlanByName, Map<String, Object> disabledPlanMap, String reqType) throws Exception
	{
		// Sets one plan of one SKU by rewriting the SKU's disabled plan list through
		// assignLicense, and removes the SKU when its last enabled plan is removed.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter manageLicensePlan");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String licenseName = null;
		String planName = null;
		String planId = null;
		String skuId = null;
		String errormsg = null;
		StringBuffer urlBuffer = new StringBuffer();
		List<String> assignPlans = null;
		List<String> disabledPlans = null;
		urlBuffer.append(_graphUrl).append("/").append(_domainName).append("/").append("users").append("/").append(nativeId).append("/assignLicense").append("?").append("api-version").append("=").append(_api_version);
		String objectUrl = urlBuffer.toString();
		//0 index will have sku name
		String [] licenseNameSplit = compositePlanName.split(":");
		if(!Util.isEmpty(licenseNameSplit))
		{
			licenseName = licenseNameSplit[0].trim();
			planName = licenseNameSplit[1].trim();
		}
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		// SKU part names and plan names come from the tenant's subscribed SKUs.
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0)
		{
			for (Map<String, Object> singlePack : subscribedSkus)
			{
				String skupName = (String) singlePack.get("skuPartNumber");
				if (Util.isNotNullOrEmpty(skupName) && skupName.equalsIgnoreCase(licenseName))
				{					
					skuId = singlePack.get("skuId").toString();
					// Keyed by SKU id, matching the useId map getCurrentLicenseStatus builds.
					disabledPlans  = disabledPlanMap.get(skuId) != null ?  (List<String> )disabledPlanMap.get(skuId) :null ;
					List<Map<String, String>> servicePlans = new ArrayList<Map<String, String>>();
					servicePlans = (List<Map<String, String>>) singlePack.get("servicePlans");
					if(Util.isEmpty(disabledPlans))
						disabledPlans = new ArrayList<String>();
					if(Util.isEmpty(assignPlans))
						assignPlans = new ArrayList<String>();
					for (Map<String, String> planObj : servicePlans)
					{
						String planIdValue = planObj.get("servicePlanId").toString();
						if(planObj.get("servicePlanName").toString().equalsIgnoreCase(planName)){ 
						  planId = planIdValue;
							
						}
						// For a SKU the user does not have yet, every plan starts as disabled, so
						// only the requested plan becomes enabled.
						if(!assignedLicense.contains(skuId))
							disabledPlans.add(planIdValue);
						String newPlan = skupName+" : "+planObj.get("servicePlanName").toString();
						// assignPlans collects the SKU's currently enabled plans, to spot removal
						// of the last one.
						if(assignedPlanByName.contains(newPlan)){
							assignPlans.add(planIdValue);
						}	
					}
				}
			}
		}
		JSONObject addLicensesJson = new JSONObject();
		JSONObject sku = new JSONObject();
		JSONArray arrayObj = new JSONArray();
		boolean removeLicense = false;
		sku.put("skuId", skuId);
		if(reqType.equalsIgnoreCase("Add")){
			// Example: SKU A with plans P1, P2, P3 not yet assigned; adding "A : P2" leaves
			// disabledPlans [P1, P3].
			if(disabledPlans.contains(planId)){
				disabledPlans.remove(planId);
			}
		}else if(reqType.equalsIgnoreCase("Remove")){
			//add it to disabled plans
			disabledPlans.add(planId);
			if(assignPlans.size() == 1){
				removeLicense = true;				
			}
		}
		
		sku.put("disabledPlans",disabledPlans);
		arrayObj.put(sku);
		addLicensesJson.put("addLicenses",arrayObj);	
		ArrayList<String> emptyArray = new ArrayList<>();		
		addLicensesJson.put("removeLicenses",emptyArray);
		StringBuffer paramBuffer = new StringBuffer();
		paramBuffer.append(addLicensesJson.toString());
		// Posts the SKU again with its new disabled list,
		// {"addLicenses":[{"skuId":..,"disabledPlans":[..]}],"removeLicenses":[]}.
		int responseCode = processUpdateRequest(objectUrl, "POST", paramBuffer,false);
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			//Error occurredd
			errormsg = getErrorMessage();
			result.addError(compositePlanName + ": " + errormsg);
			if (_log.isErrorEnabled())
			{
				_log.error("Provisioing license plan failed for " + nativeId + ". Plan name: " + compositePlanName);
			}
			// A 404 is thrown as ObjectNotFoundException; other errors are only added to the
			// result.
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException(errormsg);
			}
		}
		StringBuffer param = new StringBuffer();
		// The second call removes the whole SKU once no plan of it is left enabled.
		if(removeLicense){
			JSONObject rmLicensesJson = new JSONObject();			
		ArrayList<String> removeLicList = new ArrayList<>();
		removeLicList.add(skuId);    
		rmLicensesJson.put("addLicenses",emptyArray);
		rmLicensesJson.put("removeLicenses",removeLicList);
			
		param.append(rmLicensesJson.toString());
		responseCode = processUpdateRequest(objectUrl, "POST", param,false);
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			//Error occurredd
			errormsg = getErrorMessage();
			result.addError(compositePlanName + ": " + errormsg);
			if (_log.isErrorEnabled())
			{
				_log.error("Provisioning license failed for " + nativeId + ". Plan name: " + compositePlanName);
			}
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException(errormsg);
			}
		}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit manageLicensePlan");
		}
		return result;
	}
	
	/**
	 * Call this method to update an account or a group object
	 */
	public ProvisioningResult update(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items)
			throws Exception	{
		// Runs init, then updates by the _objectType that provision set; group failures other than
		// not-found become a failed result instead of an exception.
		ProvisioningResult result = new ProvisioningResult();
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter update");
		}
		String nativeIdentifier = req.getNativeIdentity();
		init();
		if (_objectType.equalsIgnoreCase("account"))
		{
			result = updateAccount(nativeIdentifier, items, false);
		} else if (_objectType.equalsIgnoreCase("group"))
		{
			try
			{
				updateGroup(nativeIdentifier, items);
			}
			catch (IOException ioExp)
			{
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(getExceptionMessage(ioExp));
			}
			catch (ObjectNotFoundException objExp)
			{
				throw objExp;
			}
			catch (Exception exp)
			{
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(getExceptionMessage(exp));
			}
			finally
			{
				close();
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit update");
		}
		return result;
	}

	/**
	 * Call this method to update the account with the attributes in the item list
	 */
	public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items, boolean isCreateOperation) throws Exception
	{
		// Applies an account update in a fixed order: PATCH plain attributes, groups, password,
		// roles, service plans, SKUs, then otherMails. It collects errors in the result, and on
		// success may re-read the account.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter updateAccount");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		boolean isEntitlementReq = false;
		try
		{
			if (Util.isNullOrEmpty(nativeIdentifier))
			{
				throw new ConnectorException("Update operation failed. Native identity is empty or null");
			}
			List<ProvisioningPlan.AttributeRequest> licensePlans = new ArrayList<ProvisioningPlan.AttributeRequest>();
			List<ProvisioningPlan.AttributeRequest> skuList = new ArrayList<ProvisioningPlan.AttributeRequest>();
			JSONObject jsonReqObject = new JSONObject();
			StringBuffer params = new StringBuffer();
			String objectUrl = getBaseUrl(nativeIdentifier);
			List<ProvisioningPlan.AttributeRequest> groups = new ArrayList<ProvisioningPlan.AttributeRequest>();
			List<ProvisioningPlan.AttributeRequest> roleList = new ArrayList<ProvisioningPlan.AttributeRequest>();
			ProvisioningPlan.AttributeRequest otherMails = null;
			ProvisioningPlan.AttributeRequest passwordReq = null;
			// When true, a successful update always ends with the account read back into the
			// result.
			_fetchLatestObject = getBooleanAttribute("fetchLatestObject");
			for (ProvisioningPlan.AttributeRequest item : items)
			{
				Object itemValue = item.getValue();
				String name = item.getName();
				// password is left out here because setPassword sends it later in its own request.
				if (!name.equalsIgnoreCase("groups") && !(name.equalsIgnoreCase("roles")) && !name.equalsIgnoreCase("assignedLicenses") && !name.equalsIgnoreCase("assignedPlans") && !name.equalsIgnoreCase("otherMails") && !name.equalsIgnoreCase("password"))
				{
					jsonReqObject = handleGenericAttribute(item, jsonReqObject);
				}
				if (name.equalsIgnoreCase("groups"))
				{
					groups.add(item);
				}
				else if (name.equalsIgnoreCase("password"))
				{
					if (itemValue != null)
					{
						passwordReq = item;
					}
				}
				else if (name.equalsIgnoreCase("roles"))
				{
					roleList.add(item);
				}
				else if (name.equalsIgnoreCase("assignedLicenses"))
				{
					skuList.add(item);
				}
				else if (name.equalsIgnoreCase("assignedPlans"))
				{
					licensePlans.add(item);
				}
				else if (name.equalsIgnoreCase("otherMails"))
				{
					if (itemValue != null)
					{
						otherMails = item;
					}
				}
			}
			//Generate new immutable if domain is federated and immutable id not present for the user
			if (_isFederatedDomain && Util.isNullOrEmpty(_immutableID))
			{
				generateImmutableID();
				if (Util.isNotNullOrEmpty(_immutableID))
				{
					jsonReqObject.put("immutableID", _immutableID);
				}
			}
			if (!jsonReqObject.isEmpty())
			{
				params.append(jsonReqObject.toString());
				// PATCH answers 204 on success.
				int responseCode = processUpdateRequest(objectUrl, "PATCH", params,false);
				if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
				{
					if (responseCode == 404)
					{
						throw new ObjectNotFoundException(getErrorMessage());
					}
					else
					{
						throw new ConnectorException(getErrorMessage());
					}
				}
			}
			if (!Util.isEmpty(groups))
			{
				for (ProvisioningPlan.AttributeRequest item : groups)
				{
					handleEntitlementReq(nativeIdentifier, item, result, "groups");
				}
			}
			if (passwordReq != null)
			{
				setPassword(nativeIdentifier, passwordReq);
			}
			if (!Util.isEmpty(roleList))
			{
				for (ProvisioningPlan.AttributeRequest item : roleList)
				{
					handleEntitlementReq(nativeIdentifier, item, result, "roles");
				}
			}
			if (!Util.isEmpty(licensePlans))
			{
				isEntitlementReq = true;
				List<ProvisioningPlan.AttributeRequest> failedPlans = null;
				List<ProvisioningPlan.AttributeRequest> itemList = null;
				// List values are split into one request per value before they are applied.
				for (ProvisioningPlan.AttributeRequest item : licensePlans)
				{
					if (item.getValue() instanceof List<?>)
					{
						List<String> valueList = (List<String>) item.getValue();
						itemList = handleListValue(valueList, item.getName(), item.getOperation());
					}
					else
					{
						itemList = new ArrayList<ProvisioningPlan.AttributeRequest>();
						itemList.add(item);
					}
					for (ProvisioningPlan.AttributeRequest singleitem : itemList)
					{
						handleEntitlementReq(nativeIdentifier, singleitem, result, "assignedPlans");
						//Add to rerun request to process again after all other licenses are processed
						if (!Util.isEmpty(singleitem.getResult().getErrors()) && ((Message) singleitem.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan"))
						{
							if (Util.isEmpty(failedPlans))
							{
								failedPlans = new ArrayList<ProvisioningPlan.AttributeRequest>();
							}
							failedPlans.add(singleitem);
						}
					}
				}
				//Run failed plans again as the required dependent license should be assigned by now
				if (!Util.isEmpty(failedPlans))
				{
					// Up to one extra round per queued plan; for example 2 queued plans allow 2
					// rounds, ending early when a round leaves none.
					int retryCount = failedPlans.size();
					while (!Util.isEmpty(failedPlans) && retryCount > 0)
					{
						failedPlans = executeFailedPlans(nativeIdentifier, result, failedPlans);
						retryCount --;
					}
				}
			}
			if (!Util.isEmpty(skuList))
			{
				isEntitlementReq = true;
				for (ProvisioningPlan.AttributeRequest item : skuList)
				{
					handleEntitlementReq(nativeIdentifier, item, result, "assignedLicenses");
				}
			}
			if (otherMails != null)
			{
				isEntitlementReq = true;
				setOtherMail(nativeIdentifier, otherMails, true, result);
			}
			if (_log.isDebugEnabled())
			{
				_log.debug("Exit updateAccount");
			}
		}
		catch (ObjectNotFoundException objexp)
		{
			if (_log.isErrorEnabled())
			{
				_log.error("Object was not found", objexp);
			}
			throw objexp;
		}
		catch (Exception e)
		{
			String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(errorMsg);
		}
		if (!Util.isEmpty(result.getErrors()))
		{
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		else if (isCreateOperation || isEntitlementReq || _fetchLatestObject)
		{
			branobex.object.ResourceObject object = new branobex.object.ResourceObject();
			try
			{
				// The pause lets the directory show the change before the read; 20 seconds by
				// default.
				Thread.sleep(_createAaccountTimelag * 1000);
			}
			catch (InterruptedException ie)
			{
				if (_log.isErrorEnabled())
				{
					_log.error(ie);
				}
			}
			object = getObject("account", nativeIdentifier, null);
			result.setObject(object);
		}
		return result;
	}
	
	
	/**
	 * Method to execute failed license plans
	 * @param nativeIdentifier
	 * @param result
	 * @param rerunPlan
	 * @return plans that still failed because of a missing dependent plan
	 * @throws Exception
	 */
	public List<ProvisioningPlan.AttributeRequest> executeFailedPlans(String nativeIdentifier, ProvisioningResult result, List<ProvisioningPlan.AttributeRequest> rerunPlan) throws Exception
	{
		// Runs the queued plans again from last to first and returns those that still fail on a
		// missing dependency, or null when none do.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter executeFailedPlans");
		}
		List<ProvisioningPlan.AttributeRequest> plans = null;
		for (int i = rerunPlan.size() - 1; i >= 0;i--)
		{
			ProvisioningPlan.AttributeRequest item = rerunPlan.get(i);
			handleEntitlementReq(nativeIdentifier,item,result,"assignedPlans");
			//Add to rerun request to process again after all other licenses are processed
			if (!Util.isEmpty(item.getResult().getErrors()) && ((Message) item.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan"))
			{
				if (Util.isEmpty(plans))
				{
					plans = new ArrayList<ProvisioningPlan.AttributeRequest>();
				}
				plans.add(item);
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit executeFailedPlans");
		}
		return plans;
	}

	/**
	 * Call this method to update group object
	 */
	public ProvisioningResult updateGroup(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items) throws IOException, Exception
	{
		// PATCHes the group with every non-null attribute not in the exclude list; an "Invalid
		// object identifier" error or a 404 is thrown as not found.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter updateGroup");
		}
		if (Util.isNullOrEmpty(nativeIdentifier))
		{
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String objectUrl = getBaseUrl(nativeIdentifier);
		StringBuffer params = new StringBuffer();
		JSONObject jsonReqObject = new JSONObject();
		if (Util.isNullOrEmpty(_accessToken))
		{
			init();
		}
		for (ProvisioningPlan.AttributeRequest item : items)
		{
			Object itemValue = item.getValue();
			if (itemValue != null && !excludeAttributeList.contains(item.getName()))
			{
				jsonReqObject.put(item.getName(), itemValue);
			}
		}
		if (!jsonReqObject.isEmpty())
		{
			params.append(jsonReqObject.toString());
			int responseCode = processUpdateRequest(objectUrl, "PATCH", params,false);
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				String errorMsg = "Response Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage() + " " + getErrorMessage();
				if (_log.isErrorEnabled())
				{
					_log.error(errorMsg);
				}
				if (errorMsg.contains("Invalid object identifier"))
				{
					throw new ObjectNotFoundException();
				}
				else if (responseCode == 404)
				{
					throw new ObjectNotFoundException(errorMsg);
				}
				else
				{
					throw new ConnectorException(errorMsg);
				}
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit updateGroup");
		}
		return result;
	}
	
	/**
	 * Call this method to delete object. It could be account or a group
	 */
	public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException
	{
		// DELETEs the account or group at its native identity; 404 is thrown as not found, and
		// other errors may come back as a retry result through shouldRetry.
		if (_log.isDebugEnabled())
		{
			_log.debug("Inside delete");
		}
		String nativeIdentifier = req.getNativeIdentity();
		if (Util.isNullOrEmpty(nativeIdentifier))
		{
			if (_log.isErrorEnabled())
			{
				_log.error("Native identity is empty or null");
			}
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		try
		{
			init();
			String objectURL = getBaseUrl(nativeIdentifier);
			// DELETE answers 204 on success.
			int responseCode = processUpdateRequest(objectURL, "DELETE", null,false);
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException();
			}
			else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage() + ". " + getErrorMessage();
				if (_log.isErrorEnabled())
				{
					_log.error(errorMsg);
				}
				throw new ConnectorException(errorMsg);
			}
		}
		catch (ObjectNotFoundException objExp)
		{
			if (_log.isErrorEnabled())
			{
				_log.error("Object was not found", objExp);
			}
			throw objExp;
		}
		catch (Exception e)
		{
			String errorMsg = getExceptionMessage(e);
			if (_log.isErrorEnabled())
			{
				_log.error("Exception occurred.  " + errorMsg, e);
			}
			if (shouldRetry(e, errorMsg, result))
			{
				req.setResult(result);
				return result;
			}

			throw new ConnectorException("Exception occurred.  Error message - " + errorMsg);
		}
		finally
		{
			close();
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exiting delete");
		}
		return result;
	}

	/**
	 * Call this method to enable account
	 */
	public ProvisioningResult enable(ProvisioningPlan.AbstractRequest req) throws Exception
	{
		// Same as enableDisable with status true.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter enable");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String nativeIdentifier = req.getNativeIdentity();
		result = enableDisable(req, nativeIdentifier, true);
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit enable");
		}
		return result;
	}

	/**
	 * Call this method to disable account
	 */
	public ProvisioningResult disable(ProvisioningPlan.AbstractRequest req) throws Exception
	{
		// Same as enableDisable with status false.
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter disable");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String nativeIdentifier = req.getNativeIdentity();
		result = enableDisable(req, nativeIdentifier, false);
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit disable");
		}
		return result;
	}
	
	/**
	 * Reads the object, refuses a no-op status change for accounts, PATCHes accountEnabled and
	 * then applies any other attribute requests through update.
	 */
	public ProvisioningResult enableDisable(ProvisioningPlan.AbstractRequest req,
			String nativeIdentifier, boolean status) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Enter enableDisable");

		if (Util.isNullOrEmpty(nativeIdentifier)) {
			if (_log.isErrorEnabled())
				_log.error("Native identity is empty or null");
			throw new ConnectorException(
					"Operation failed. Native identity is empty or null");
		}
		init();

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		try {
			String objectURL = null;
			objectURL = getBaseUrl(nativeIdentifier);
			processReadRequest(objectURL);
			Map<String, Object> fetchedObjectMap = new HashMap<String, Object>(
					_jsonObject);

			if ("account".equals(_objectType)) {
				/**
				 * This section is for EnableDisable operation for Account
				 */
				Boolean currentStatus = (Boolean) fetchedObjectMap
						.get("accountEnabled");
				// An account already in the requested state fails with "User is already enabled"
				// or "User is already disabled".
				if (status == currentStatus.booleanValue()) {
					String errorMsg = "User is already ";
					if (status) {
						errorMsg = errorMsg + "enabled";
					} else {
						errorMsg = errorMsg + "disabled";
					}
					throw new ConnectorException(errorMsg);
				}
			}
			changeStatus(nativeIdentifier, status);
			List<ProvisioningPlan.AttributeRequest> attributeReq = req.getAttributeRequests();
			if(!Util.isEmpty(attributeReq))
			{
				// Extra attributes on an enable or disable request are applied as a normal modify.
				result = update(req, attributeReq);
			}
			
		} catch (IOException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				req.setResult(result);
				return result;
			}
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		} catch (ParseException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("Object was not found", e);
			throw e;
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				req.setResult(result);
				return result;
			}
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		} finally {
			close();
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit enableDisable");
		return result;
	}

	/**
	 * PATCHes {"accountEnabled":status}; 404 is thrown as not found and anything but 204 as an
	 * error.
	 */
	void changeStatus(String nativeIdentifier, boolean status)
			throws IOException, ParseException, Exception {

		if (_log.isDebugEnabled())
			_log.debug("Enter changeStatus");

		if (Util.isNullOrEmpty(_accessToken))
			init();
		/*
		 * Forming the URL to PATCH.
		 */

		String objectURL = getBaseUrl(nativeIdentifier);
		StringBuffer paramBuffer = new StringBuffer();
		JSONObject reqObject = new JSONObject();
		reqObject.put("accountEnabled", status);
		paramBuffer.append(reqObject.toString());

		int responseCode = processUpdateRequest(objectURL, "PATCH",
				paramBuffer, false);

		if (responseCode == 404)
			throw new ObjectNotFoundException();

		if (responseCode != 204) {
			String errorMsg = "HTTP not ended OK.  Response Code - "
					+ responseCode + " Error - "
					+ _urlConnection.getResponseMessage() + " "
					+ getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error(errorMsg);
			throw new ConnectorException(errorMsg);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit changeStatus");
	}

	/**
	 * PATCHes passwordProfile with the new password; an empty password marks the item failed and
	 * returns null without a request.
	 */
	public ProvisioningResult setPassword(String nativeIdentifier,
			ProvisioningPlan.AttributeRequest item) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {
		if (_log.isDebugEnabled())
			_log.debug("Enter setPassword");

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");

		if (Util.isNullOrEmpty(nativeIdentifier)) {
			if (_log.isErrorEnabled())
				_log.error("Native identity is empty or null");
			throw new ConnectorException(
					"Operation failed. Native identity is empty or null");
		}
		if (Util.isNullOrEmpty((String) item.getValue())) {
			String errormsg = "Password cannot be null or empty";
			if (_log.isErrorEnabled())
				_log.error(errormsg);
			result.addError(errormsg);
			result.setStatus("failed");
			item.setResult(result);
			return null;
		}
		try {
			init();
			boolean forceChangePassword = false;
			// preExpire on the request asks for a password change at next sign-in.
			if (item.getBoolean("preExpire")) {
				forceChangePassword = true;
			}
			String objectURL = getBaseUrl(nativeIdentifier);
			StringBuffer paramBuffer = new StringBuffer();
			JSONObject passwordProfileObject = new JSONObject();
			JSONObject reqObject = new JSONObject();
			reqObject.put("password", item.getValue());
			reqObject.put("forceChangePasswordNextLogin", forceChangePassword);
			// Body: {"passwordProfile":{"password":..,"forceChangePasswordNextLogin":..}}.
			passwordProfileObject.put("passwordProfile", reqObject);
			paramBuffer.append(passwordProfileObject.toString());

			int responseCode = processUpdateRequest(objectURL,
					"PATCH", paramBuffer, false);

			if (responseCode == 404)
				throw new ObjectNotFoundException();

			if (responseCode != 204) {
				String errorMsg = "HTTP not ended OK.  Response Code - "
						+ responseCode + " Error - "
						+ _urlConnection.getResponseMessage() + " "
						+ getErrorMessage();
				if (_log.isErrorEnabled())
					_log.error(errorMsg);
				throw new ConnectorException(errorMsg);
			}
		} catch (IOException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("IOException occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				return result;
			}
			throw new ConnectorException(
					"IOException occurred.  Error message - " + message);
		} catch (ParseException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("ParseException occurred.  " + message, e);
			throw new ConnectorException(
					"ParseException occurred.  Error message - " + message);
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("Object was not found", e);
			throw e;
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				return result;
			}
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit setPassword");
		return result;
	}

	/**
	 * Finds the configured nativeRules whose type fits the operation and adds them to Data with
	 * the application attributes, for the pre and post scripts.
	 */
	@SuppressWarnings("unchecked")
	private void IncludeRules(String operation, Map<String, Object> Data)
			throws Exception {
		if (getAttributes().containsKey("nativeRules")) {
			String strOperation = "";
			// Enable, disable and unlock use the modify rules.
			if (operation.equalsIgnoreCase("disable")
					|| operation.equalsIgnoreCase("enable")
					|| operation.equalsIgnoreCase("unlock")) {
				strOperation = "modify";
			} else {
				strOperation = operation;
			}

			// For example operation "Create" gives "rule_type_before_Create", compared without
			// regard to case with the rule type's message key.
			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;

			for (Object strRuleName : (ArrayList) getAttributes().get(
					"nativeRules")) {
				Rule ruleObj = (Rule) getConnectorServices().getObject(
						Rule.class, (String) strRuleName);
				if (ruleObj != null) {
					// The rule is deep-copied so its password can be decrypted and re-encoded for
					// the RPC call without changing the stored rule.
					Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
					Rule.Type ruleType = rule.getType();
					String password = (String) rule
							.getAttributeValue("password");
					if (password != null)
						rule.setAttribute("password", RPCService
								.encode(getConnectorServices().decrypt(
										password)));
					if (ruleType.getMessageKey().equalsIgnoreCase(
							strPreScriptType)) {
						Data.put("preScript", rule);
					} else if (ruleType.getMessageKey().equalsIgnoreCase(
							strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}
			Map<String, Object> app = new HashMap<String, Object>();
			app = EncodePasswords();
			Data.put("Application", app);
		}
	}

	/**
	 * It will take a url containing '$skiptoken=' and return the part of it
	 * that follows the '$skiptoken=' marker.
	 * 
	 * @param skipToken
	 *            url string which going to parsed
	 * @return
	 */
	private static String getSkipToken(String skipToken) {
		// "…?$skiptoken=T" gives "T", along with anything after it; without the marker the index
		// is -1 + 11, so the text from position 10 on is returned.
		int index = skipToken.indexOf("$skiptoken=")
				+ new String("$skiptoken=").length();
		return skipToken = skipToken.substring(index);
	}

	/**
	 * For example ("account", 0, 3, "x") gives "Account partition 1 of 3. Filter = x".
	 */
	private String getPartitionName(String type, int currentPartition,
			int total, String filter) {
		if (_log.isDebugEnabled())
			_log.debug("Inside getPartitionName");
		return capitalize(type) + " partition " + (currentPartition + 1)
				+ " of " + total + ". " + "Filter = " + filter;

	}

	/**
	 * Gives "<graph>/<domain>/users/<id>?api-version=<v>" or ".../groups/..." by _objectType, and
	 * null for an empty id or another type.
	 */
	private String getBaseUrl(String id) {
		String url = null;
		if (Util.isNotNullOrEmpty(id)) {
			if (_objectType
					.equalsIgnoreCase("account")) {

				url = _graphUrl + "/" + _domainName + "/"
						+ "users" + "/" + id;
			} else if (_objectType
					.equalsIgnoreCase("group")) {
				url = _graphUrl + "/" + _domainName + "/"
						+ "groups" + "/" + id;
			}
			if (Util.isNotNullOrEmpty(url)) {
				url = url + "?" + "api-version"
						+ "=" + _api_version;
			}

		}
		return url;
	}

	/**
	 * It will constrcut filter string for given key and value. Additional
	 * filter inlcuding AAD search string will be appended with 'and' condition
	 * 
	 * @param attributeName
	 *            attribute key for search
	 * @param id
	 *            attribute value for search
	 */
	private void constructGetObjectFilter(String attributeName, String id) {
		// Builds the equality filter for getObject's filtered lookup and joins the configured
		// filter to it.
		if (_log.isDebugEnabled())
			_log.debug("Enter constructGetObjectFilter");
		String filterString = null;
		// single quotes inside an OData string literal are escaped by doubling them
		String escapedId = (id == null) ? null : id.replace("'", "''");
		// if object type is group then discard distribution groups
		if (_objectType.equalsIgnoreCase("group")) {
			// Groups also carry the security filter: "( securityEnabled eq true ) and (
			// displayName eq 'Sales' )".
			filterString = "( " + DEFAULT_GROUP_FILTER + " ) and ( "
					+ attributeName + " eq '" + escapedId + "' )";
		} else {
			filterString = attributeName + " eq '" + escapedId + "'";
		}
		String searchString = getFilterStrings();
		if (Util.isNotNullOrEmpty(searchString)) {
			filterString += " and ( " + searchString + " )";
		}
		if (Util.isNotNullOrEmpty(filterString)) {
			_filter = filterString;
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit constructGetObjectFilter");
	}

	/**
	 * It will take the user or group filter string from the application and
	 * turn ' AND ' and ' OR ' into lower case.
	 * 
	 * @return the edited filter string, or null if no filter is configured
	 */
	private String getFilterStrings() {
		// Only " AND " and " OR " with spaces around them are lowercased; other case mixes are
		// left as they are.
		if (_log.isDebugEnabled())
			_log.debug("Enter appendFilterStrings");
		String filterName = "userFilters";
		String searchString = null;
		if (!_objectType.equalsIgnoreCase("account"))
			filterName = "groupFilters";
		if (getAttribute(filterName) != null) {
			String filter = (String) getAttribute(filterName);
			filter = filter.replaceAll(" AND ", " and ");
			filter = filter.replaceAll(" OR ", " or ");
			searchString = filter;
			if (_log.isDebugEnabled())
				_log.debug("Exit appendFilterStrings");
		}
		return searchString;
	}

	/**
	 * Needs a non-empty string, since it reads the first character.
	 */
	private String capitalize(String line) {
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}

	/**
	 * Runs the given ScriptExecutor operation, runBeforeScript or runAfterScript, with Data on the
	 * configured service.
	 */
	public RpcResponse callIQService(Map<String, Object> Data, String ruleType)
			throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Enter callIQService");
		RPCService service = getService();
		RpcRequest request = new RpcRequest("ScriptExecutor", ruleType, Data);
		RpcResponse response = service.execute(request);
		if (_log.isDebugEnabled())
			_log.debug("Exit callIQService");
		return response;
	}

	/**
	 * Get SkuName from Sku Id
	 * 
	 * @param skuId
	 */
	public String getSkuName(String skuId) {
		// Returns the skuPartNumber of the first subscribed SKU whose id matches without regard to
		// case, or null.
		if (_log.isDebugEnabled())
			_log.debug("Enter getSkuName");
		String skuName = null;

		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for (Map<String, Object> singlePack : subscribedSkus) {
				if (singlePack.get("skuId").toString()
						.equalsIgnoreCase(skuId)) {
					skuName = (String) singlePack
							.get("skuPartNumber");
					return skuName;
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getSkuName");
		return skuName;
	}

	/**
	 * Get SkuId from SkuName
	 * 
	 * @param skuName
	 */
	public String getSkuId(String skuName) {
		// Reverse of getSkuName: the skuId of the first SKU whose skuPartNumber matches without
		// regard to case, or null.
		if (_log.isDebugEnabled())
			_log.debug("Enter getSkuId");
		String skuId = null;

		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for (Map<String, Object> singlePack : subscribedSkus) {
				if (singlePack.get("skuPartNumber")
						.toString().equalsIgnoreCase(skuName)) {
					skuId = (String) singlePack.get("skuId");
					return skuId;
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getSkuId");
		return skuId;
	}

	/**
	 * Get servicePlanName from skuId and servicePlanId
	 * 
	 * @param servicePlanId
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getPlanName(Map<String, String> tempList,
			String servicePlanId, String assignedLicenseId, Map<String, String> disabledLicenseWithSku) {
		// Names a plan id as "SKU : plan" for each assigned SKU in tempList that holds it,
		// optionally limited to one SKU id, leaving out the SKU that disables the plan.
		if (_log.isDebugEnabled())
			_log.debug("Enter getPlanName");
		String planName = null;

		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		ArrayList<String> planNames = new ArrayList<>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for (Map<String, Object> singlePack : subscribedSkus) {
				String skuId = singlePack.get("skuId")
						.toString();
				// A null or empty assignedLicenseId means every SKU in tempList is searched.
				if (tempList.containsKey(skuId)
						&& (!Util.isNotNullOrEmpty(assignedLicenseId) || assignedLicenseId
								.equalsIgnoreCase(skuId))) {
					List<Map<String, String>> servicePlans = new ArrayList<Map<String, String>>();
					servicePlans = (List<Map<String, String>>) singlePack
							.get("servicePlans");

					for (Map<String, String> planObj : servicePlans) {
						String planId = planObj.get(
								"servicePlanId")
								.toString();
						String servicePlanName = planObj.get(
								"servicePlanName")
								.toString();

						if (planId.equalsIgnoreCase(servicePlanId)) {
							// A plan disabled under this very SKU is skipped; the same plan under
							// another SKU is still named.
							if(Util.isEmpty(disabledLicenseWithSku) || !disabledLicenseWithSku.containsKey(planId) || !disabledLicenseWithSku.get(planId).equals(skuId))
							{
							planName = tempList.get(skuId) + " : "
									+ servicePlanName;
							planNames.add(planName);
							}
						}
					}
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getPlanName");
		return planNames;
	}

	/**
	 * Prefers the in-memory list, then the saved subscribedSkus attribute, and fetches from the
	 * service only when both are empty; a failed fetch gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getSubscribedSku() {
		if (_log.isDebugEnabled())
			_log.debug("Enter getSubscribedSku");
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		if (!Util.isEmpty(_licenseList)) {
			subscribedSkus = _licenseList;
		} else if (getAttribute("subscribedSkus") != null) {
			subscribedSkus = (List<Map<String, Object>>) getAttribute("subscribedSkus");
		} else {
			try {
				populateLicenseDetail();
				subscribedSkus = _licenseList;
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred while getting license details. ",
							e);
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getSubscribedSku");
		return subscribedSkus;
	}

	/**
	 * Puts one attribute request into the JSON body, checking required values and keeping
	 * federation and password settings in fields.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject handleGenericAttribute(ProvisioningPlan.AttributeRequest item,
			JSONObject jsonReqObject) throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter handleGenericAttribute");
		}
		JSONObject passwordObject = null;

		String name = item.getName();
		Object itemValue = item.getValue();

		if (Util.isNullOrEmpty(name)) {
			if (_log.isInfoEnabled())
				_log.info("AttributeRequest name is null or emtpy");
			return jsonReqObject;
		}

		if (name.equalsIgnoreCase("password")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("Password can not be empty or null");
				}
				throw new ConnectorException(
						"Password can not be empty or null");
			}
			// The password is wrapped in passwordProfile below, together with the current
			// force-change setting.
			passwordObject = new JSONObject();
			passwordObject.put("password", itemValue);

		} else if (name.equalsIgnoreCase("displayName")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("Display name can not be empty or null");
				}
				throw new ConnectorException(
						"Display name can not be empty or null");
			}
			jsonReqObject.put(name, itemValue);
		} else if (name.equalsIgnoreCase("mailNickname")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("Mail nickname can not be empty or null");
				}
				throw new ConnectorException(
						"Mail nickname can not be empty or null");
			}
			jsonReqObject.put(name, itemValue);
		} else if (name.equalsIgnoreCase("userPrincipalName")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("UserPrincipalName can not be empty or null");
				}
				throw new ConnectorException(
						"UserPrincipalName can not be empty or null");
			}
			jsonReqObject.put(name, itemValue);
		} else if (name.equalsIgnoreCase("accountEnabled")) {
			_accountEnabled = (Boolean) itemValue;
			jsonReqObject.put(name, _accountEnabled);

		} else if (name.equalsIgnoreCase("forceChangePasswordNextLogin")) {
			// A forceChangePasswordNextLogin request after the password updates the profile
			// already in the body; one before it changes the field the password step reads.
			_forceChangePwdNextLogOn = ((Boolean) itemValue != null) ? (Boolean) itemValue
					: false;
			if (jsonReqObject
					.containsKey("passwordProfile")) {
				JSONObject passwordProfileObject = (JSONObject) jsonReqObject
						.get("passwordProfile");
				if (passwordProfileObject != null) {
					passwordProfileObject.put(
							"forceChangePasswordNextLogin",
							_forceChangePwdNextLogOn);
					jsonReqObject.put(
							"passwordProfile",
							passwordProfileObject);
				}
			}
		} else if (name.equalsIgnoreCase("usageLocation")) {
			if (Util.isNotNullOrEmpty((String) itemValue)) {
				String stringVal = itemValue.toString();
				// "x;US" becomes "US"; only text after the first ";" is kept.
				if (stringVal.contains(";")) {
					int index = stringVal.indexOf(";") + 1;
					itemValue = stringVal.substring(index);
				}
				jsonReqObject.put("usageLocation",
						itemValue);
			}
		} else if (name.equalsIgnoreCase("immutableID")) {
			if (itemValue != null && Util.isNotNullOrEmpty(itemValue.toString())) {
				_immutableID = (String) itemValue;
			}
		} else if (name
				.equalsIgnoreCase("isFederatedDomain")) {
			_isFederatedDomain = (Boolean) itemValue;
		} else {
			if (itemValue != null && !excludeAttributeList.contains(name)) {
				jsonReqObject.put(name, itemValue);
			}
		}

		if (passwordObject != null) {
			passwordObject.put(
					"forceChangePasswordNextLogin",
					_forceChangePwdNextLogOn);
			jsonReqObject.put("passwordProfile",
					passwordObject);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit handleGenericAttribute");
		}
		return jsonReqObject;
	}

	/**
	 * Keeps a random UUID string in _immutableID.
	 */
	private void generateImmutableID() throws Exception {
		try {
			String uuid = UUID.randomUUID().toString();
			if (Util.isNotNullOrEmpty(uuid)) {
				_immutableID = uuid;
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Error occurred while genrating immutableId", e);
			}
			throw new ConnectorException(
					"Error occurred while genrating immutableId. "
							+ getExceptionMessage(e));
		}
	}    
    
    /**
     * Splits list values into single requests, applies each through the matching add or remove
     * method, and records every error on one result that is set on the original item.
     */
    private void handleEntitlementReq(String nativeIdentifier, ProvisioningPlan.AttributeRequest item, ProvisioningResult result, String attributeName) throws Exception {
        
        if (_log.isDebugEnabled()){_log.debug("Enter handleEntitlementReq");}
		ProvisioningResult itemResult = new ProvisioningResult();
		itemResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String errorMsg = null;
		List<ProvisioningPlan.AttributeRequest>  itemList = null;
		if(item.getValue() instanceof List) {
			List<String> valueList = (List<String>) item.getValue();
			itemList = handleListValue(valueList, item.getName(), item.getOperation());
		}
		else {
			itemList = new ArrayList<>();
			itemList.add(item);
		}
		
		for(ProvisioningPlan.AttributeRequest singleItem : itemList ) {
            if(attributeName.equalsIgnoreCase("groups"))
            errorMsg = addRemoveEntitlement(nativeIdentifier, singleItem,"group");
            else if(attributeName.equalsIgnoreCase("roles"))
            errorMsg = addRemoveEntitlement(nativeIdentifier, singleItem,"role");
            else if(attributeName.equalsIgnoreCase("assignedLicenses"))
            	errorMsg = addRemoveSku(nativeIdentifier, singleItem);
            else if(attributeName.equalsIgnoreCase("assignedPlans"))
            	errorMsg = addRemoveLicensePlan(nativeIdentifier, singleItem);
            if(Util.isNotNullOrEmpty(errorMsg) ) {
            	itemResult.addError(errorMsg);
            	// shouldRetry may mark the item result for retry based on the message.
            	shouldRetry(null, errorMsg, itemResult);
            }
            	
            item.setResult(itemResult);
		}
        if (_log.isDebugEnabled()){_log.debug("Exit handleEntitlementReq");}
    }
    
    /**
     * Rewrites the user's otherMails list: Add joins the new values to the existing ones, Remove
     * deletes matches without regard to case, and failures are added to result instead of thrown.
     */
    private void setOtherMail(String natvieIdentifier, ProvisioningPlan.AttributeRequest itemObject, boolean isModify, ProvisioningResult result) {
        
        if (_log.isDebugEnabled()){_log.debug("Enter setOtherMail");}
        Object itemValue = itemObject.getValue();
        ProvisioningPlan.Operation op = itemObject.getOperation();
        List<String> existingValue = null;
        List<String> otherMails = new ArrayList<>();
        StringBuffer paramBuffer = new StringBuffer();
        String objectURL = getBaseUrl(natvieIdentifier);
        
        try {
            // A string is split on ";", so "a@x;b@y" gives two addresses; a list is used as it is.
            if(itemValue != null && itemValue instanceof String && Util.isNotNullOrEmpty(itemValue.toString())) {
                String stringVal = itemValue.toString();
                if(stringVal.contains(";"))
                    otherMails.addAll(Arrays.asList(stringVal.split(";")));
                else
                    otherMails.add(stringVal);
            }
            else
                otherMails = (List<String>) itemValue;
            
            if(isModify) {
                // The current list is read first because the PATCH replaces the whole attribute.
                processReadRequest(objectURL);
                Map<String, Object> fetchedObjectMap =new HashMap<String, Object>(_jsonObject);
                if(!Util.isEmpty(fetchedObjectMap) && fetchedObjectMap.containsKey("otherMails")) {
                    existingValue = (List<String>) fetchedObjectMap.get("otherMails");
                }
            }
            if(op.equals(ProvisioningPlan.Operation.Add)) {
                // Values already present are not removed, so the list can hold duplicates.
                if(!Util.isEmpty(existingValue))
                    otherMails.addAll(existingValue);
            }
            else if(op.equals(ProvisioningPlan.Operation.Remove)) {
                if(!Util.isEmpty(existingValue)) {
                    for(String mail : otherMails) {
                        boolean found =false;
                        String matchedMail = null;
                        for(String strMail : existingValue) {
                            // Removing "A@X" from [a@x, b@x] leaves [b@x]; an address not found is
                            // reported as an error.
                            if(strMail.equalsIgnoreCase(mail)) {
                                found =true;
                                matchedMail = strMail;
                                break;
                            }
                        }
                        if(found)
                            existingValue.remove(matchedMail);
                        else
                            result.addError("Existing otherMail list doesn't contain "+ mail);
                    }
                    otherMails = existingValue;
                }
                else {
                    result.addError("Invalid operation, otherMails is not set for the user "+ natvieIdentifier);
                }
            }
            
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("otherMails", otherMails);
            paramBuffer.append(jsonObject.toString());
            
            // PATCH answers 204 on success.
            int responseCode = processUpdateRequest(objectURL,"PATCH", paramBuffer, false);
            HttpURLConnection connection = _urlConnection;
            if(responseCode != 204) {
                String errorMsg = "Error occurred while setting 'otherMails' value. ResponseCode: "+responseCode +" "+ getErrorMessage();
                if(_log.isDebugEnabled()) {
                    _log.debug(errorMsg);
                }
                result.addError(errorMsg);
            }
        }
        catch (Exception exp) {
            if(_log.isErrorEnabled()){
                _log.error("Error occurred while setting 'otherMails'. ", exp);
              }
            result.addError("Error occurred while setting 'otherMails. "+ getExceptionMessage(exp));
        }        
        if (_log.isDebugEnabled()){_log.debug("Exit setOtherMail");}
    }
    
    /**
     * Turns a multi-valued request into one request per non-empty value with the same name and
     * operation.
     */
    private List<ProvisioningPlan.AttributeRequest> handleListValue(List<String> objectList, String name, ProvisioningPlan.Operation op) {
        if (_log.isDebugEnabled()){_log.debug("Enter handleListValue");}
        List<ProvisioningPlan.AttributeRequest> listOfItem = new ArrayList<>();
        for (String objValue : objectList) {
            if (Util.isNotNullOrEmpty(objValue) && Util.isNotNullOrEmpty(name)) {
                ProvisioningPlan.AttributeRequest item = new ProvisioningPlan.AttributeRequest(name,
                        op,
                        objValue);
                listOfItem.add(item);
            }
        }
        if (_log.isDebugEnabled()){_log.debug("Exit handleListValue");}
        return listOfItem;
    }

	/**
	 * Writes the UUID's 16 bytes and reverses the first three fields, giving GUID byte order. For
	 * 00112233-4455-6677-8899-aabbccddeeff the bytes become 33 22 11 00 55 44 77 66 88 99 aa bb cc
	 * dd ee ff.
	 */
	private byte[] UuidToGuidByteArray(UUID uuid) {
    	if (_log.isDebugEnabled()){_log.debug("Enter UuidToGuidByteArray");}
    	    
    	    ByteBuffer bytebuffObj = ByteBuffer.wrap(new byte[16]);

            // Place higher-level UUID bits into the buffer
            bytebuffObj.putLong(uuid.getMostSignificantBits());
            // Place lower-level UUID bits into the buffer            
            bytebuffObj.putLong(uuid.getLeastSignificantBits());
            
            byte[] guidFormatObj = bytebuffObj.array();
            // reverse the byte order of the first three GUID fields
            byte swap = guidFormatObj[0];
            guidFormatObj[0] = guidFormatObj[3];
            guidFormatObj[3] = swap;
            swap = guidFormatObj[1];
            guidFormatObj[1] = guidFormatObj[2];
            guidFormatObj[2] = swap;
            swap = guidFormatObj[4];
            guidFormatObj[4] = guidFormatObj[5];
            guidFormatObj[5] = swap;
            swap = guidFormatObj[6];
            guidFormatObj[6] = guidFormatObj[7];
            guidFormatObj[7] = swap;
            
            if (_log.isDebugEnabled()){_log.debug("Exit UuidToGuidByteArray");}
              return guidFormatObj;
	}

    /**
     * Any request that is not an AccountRequest is treated as a group request.
     */
    private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
        Schema schema;
        if (req instanceof ProvisioningPlan.AccountRequest ) {
            schema = getApplication().getSchema("account");
        }
        else { //Group Request
            schema = getApplication().getSchema("group");
        }
        return schema;
    }
    
    /**
     * Works on a deep copy so encoding password and clientSecret for the RPC call leaves the
     * application unchanged.
     */
    private Map<String,Object> EncodePasswords() throws Exception {
      Map<String,Object> app = new HashMap<String,Object> ();
      Application appObj = (Application) getConnectorServices().deepCopy(getApplication());

      app = appObj.getAttributes();
      
      if (app.get("password") != null) {
          String encodedValue = RPCService.encode(app.get("password").toString());
          app.put("password", encodedValue);
      }
      
      if(app.get("clientSecret") != null) {
          String encodedValue = RPCService.encode(app.get("clientSecret").toString());
          app.put("clientSecret", encodedValue);
      }
      
      return app;
    }
    
    /**
     * Adds the error, marks the result failed and logs it.
     */
    public void setErrorMessage(String errorMSg, ProvisioningResult result) {
        
        result.addError(errorMSg);
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        if(_log.isErrorEnabled()){
            _log.error(errorMSg);
        }
    }
    
    /**
     * Prefers the cause's toString, so a wrapper of IOException("x") gives "java.io.IOException:
     * x"; otherwise the message, or toString when there is no message.
     */
    public String getExceptionMessage(Exception expObj) {
    	String message=null;
        message =  (expObj.getCause() !=null)? (expObj.getCause().toString()) : (expObj.getMessage() !=null)? expObj.getMessage(): expObj.toString();
        return message;
    }
    
    
    /**
     * Iterates over delta aggregated groups/accounts.
     */
    
    public class DeltaSyncIterator  extends AbstractObjectIterator<branobex.object.ResourceObject> {
        
        /**
         * Schema and object type of this delta run.
         */
        Schema _schema = null;
        String _objectType = null;
        /**
         * Delta link in use, replaced by each new aad.deltaLink and saved once iteration finishes.
         */
        String _cookie = null;
        /**
         * The link the query started from, stored in the cache as prevDeltaCookie.
         */
        String _prevCookie = null;
        /**
         * aad.nextLink of the current delta page; null ends the paging loop.
         */
        String _nextLink = null;
        /**
         * Ids still to return; null until the first delta search.
         */
        Set _changedObjectID = null;
        /**
         * Deleted ids, each stored as "DEL:<objectId>".
         */
        Set _deletedObjectID = new HashSet();
        boolean _isPartitionedAgg = false;
        /**
         * True once the service returned a new delta link, so only a completed query is saved.
         */
        boolean _cookieUpdated = false;
        
        String _deltaAttribute = "accountDeltaLink";
        
        public DeltaSyncIterator(Schema schema) {
            super(schema);
            
            _schema = schema;
            _objectType = getObjectType();
            // Each object type keeps its own delta link.
            _deltaAttribute = ("account".equals(_objectType))?"accountDeltaLink":"groupDeltaLink";
            
    }
        public void setPartitionedAggregation(boolean isPartitionedAgg) {
            this._isPartitionedAgg = isPartitionedAgg;
        }
        /**
         * The first call runs the delta query; after that it answers from the two sets and saves
         * the new link once both are empty.
         */
        @Override
        public boolean hasNext() {
            
            boolean hasNext = false;
            
            if(_changedObjectID == null) {
                try {
                    performDeltaSearch();
                }
                catch (ConnectorException e) {
                    if(_log.isErrorEnabled()){
                        _log.error("Error occurred in has next " + e);
                    }
                    throw new RuntimeException("Failed to perfrom delta aggregation "+e);                    
                }
            }
            hasNext = !(Util.isEmpty(_changedObjectID)) || !(Util.isEmpty(_deletedObjectID));
            if(!hasNext && _cookieUpdated && _cookie != null ) {
                if(_log.isInfoEnabled()) {
                    _log.info("Saving deltaLink in application");
                }
                 setConnectorState(_deltaAttribute, _cookie);
                 saveConnectorState();               
            }
            
            return hasNext;
        }
        
        
        /**
         * Follows the stored delta link and every aad.nextLink until the service gives a new
         * deltaLink, filling the changed and deleted sets; without a stored link it throws.
         */
        private void performDeltaSearch() throws ConnectorException {
            _changedObjectID = new HashSet();
            if(_cookie == null) {
                _cookie = getStringAttribute(_deltaAttribute);
            }
            
            if(!Util.isEmpty(_cookie)  ) {
            	_prevCookie = _cookie;
                if(_log.isInfoEnabled()) {
                    _log.info("Found cookie for "+_objectType +" : "+_cookie);
                
                }
                
                StringBuffer urlBuffer = new StringBuffer("");
                urlBuffer.append(_cookie);
                // The stored link already has query parameters, so api-version is added with "&".
                urlBuffer.append("&api-version="+_api_version);
                invokeDeltaQuery(_changedObjectID, urlBuffer);
                while(_nextLink != null ) {
                    StringBuffer nextLinkURL = new StringBuffer("");
                    nextLinkURL.append(_nextLink);
                    nextLinkURL.append("&api-version="+_api_version);
                    invokeDeltaQuery(_changedObjectID,nextLinkURL);
                }
                if(!Util.isEmpty(_changedObjectID) && !Util.isEmpty(_deletedObjectID))
                    _changedObjectID.removeAll(_deletedObjectID);
                
                // In partitioned mode the sets go into a cache for the processor partitions
                // instead of being returned here.
                if(_isPartitionedAgg)
                    populateCache();
                
                return;
                
            }
            if(_log.isErrorEnabled()) {
                _log.error("No delta cookie found ," + _objectType +" delta aggregation can't continue");
            }
            
            // A delta link exists only after a full aggregation, through updateDeltaLink.
            throw new ConnectorException("At least one full aggregation must be performed to execute delta");
        }
        
        /**
         * Creates a new distributed cache when cacheRmiPort is set, otherwise a local one keyed by
         * application name, and stores the id sets and prevDeltaCookie in it.
         */
        public void populateCache() throws ConnectorException  {
            if(Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
                _cache =  DeltaObjectCache.newInstance(-1, encodeCacheName(getApplication().getName()),
                        getCacheHosts(),  getCachePort(), getRemoteObjectPort(), -1);
            }
            else {
                _cache = LocalObjectsCache.getNewInstance(getApplication().getName());
            }
            _cache.put(CHANGED_OBJECT_ID, _changedObjectID);
            _cache.put(DELETED_OBJECT_ID, _deletedObjectID);
            _cache.put("prevDeltaCookie", _prevCookie);
            _cache.put("Cache.TotalSizeKey",_changedObjectID.size()+_deletedObjectID.size()+2);
            
        }
        /**
         * Reads one delta page, records the next or delta link, and sorts each entry into changed
         * or deleted by its objectType and deletion flags.
         */
        private void invokeDeltaQuery(Set changedObjectID,  StringBuffer urlBuffer) throws ConnectorException {
            try {
                if(_log.isInfoEnabled()) {
                    _log.info("URL for delta sync query" + urlBuffer );
                }
                
                processReadRequest(urlBuffer.toString());
                
                Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
                if(objectMap.containsKey("aad.nextLink") && objectMap.get("aad.nextLink") != null) {
                    _nextLink = objectMap.get("aad.nextLink").toString();
                    if(_log.isInfoEnabled()) {
                        _log.info("NextLink Found : " + _nextLink);
                   }
                }else if(objectMap.containsKey("aad.deltaLink") && objectMap.get("aad.deltaLink") != null) {
                    _nextLink = null;
                    String deltaLink = objectMap.get("aad.deltaLink").toString();
                    if(_log.isInfoEnabled()) {
                        _log.info("deltaLink Found : " + deltaLink);
                    }
                    if(Util.isNotNullOrEmpty(deltaLink)) {
                        _cookieUpdated = true;
                        _cookie = deltaLink;                                
                    }
                }
                
                List<Map<String, Object>> objectList = null;
                
                objectList = (List<Map<String, Object>>) (objectMap.get("value"));
                
                if(!Util.isEmpty(objectList)) {
                    Iterator<Map<String, Object>> iterator = objectList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = iterator.next();
                        String interceptionDataType =  map.get("objectType").toString();
                        String objectId = map.get("objectId").toString();
                        // Group entries count only in group aggregation; User entries are recorded
                        // whatever the object type; DirectoryLinkChange marks its targetObjectId
                        // as changed.
                        switch(interceptionDataType) {
                            case "Group":
                                if("group".equalsIgnoreCase(_objectType)) {
                                    // aad.isDeleted or aad.isSoftDeleted true means the object is
                                    // reported as deleted.
                                    if((map.get("aad.isDeleted") != null && ((Boolean)map.get("aad.isDeleted")) == true) || 
                                            (map.get("aad.isSoftDeleted") != null && ((Boolean)map.get("aad.isSoftDeleted")) == true)) {
                                        if(Util.isEmpty(_deletedObjectID)) {
                                            _deletedObjectID = new HashSet();
                                        }
                                        if(_log.isDebugEnabled()) {
                                            _log.debug("deleted group objectID : "+objectId);
                                        }
                                        _deletedObjectID.add("DEL:"+objectId);
                                    }
                                    else {
                                        if(_log.isDebugEnabled()) { 
                                            _log.debug("Created/modified group objectID : "+objectId);
                                        }
                                        changedObjectID.add(objectId);
                                    }
                                }
                                continue;
                            case "User":
                                if((map.get("aad.isDeleted") != null && ((Boolean)map.get("aad.isDeleted")) == true) || 
                                        (map.get("aad.isSoftDeleted") != null && ((Boolean)map.get("aad.isSoftDeleted")) == true)) {
                                    if(_deletedObjectID == null) {
                                        _deletedObjectID = new HashSet();
                                    }
                                    if(_log.isDebugEnabled()) {
                                        _log.debug("deleted user objectID : "+objectId);
                                    }
                                    _deletedObjectID.add("DEL:"+objectId);
                                }
                                else {
                                    if(_log.isDebugEnabled()) {
                                        _log.debug("Created/modified user objectID : "+objectId);
                                    }
                                    changedObjectID.add(objectId);                                    
                                }
                                continue;
                            case "DirectoryLinkChange":
                                changedObjectID.add(map.get("targetObjectId").toString());
                                if(_log.isDebugEnabled()) {
                                    _log.debug("Link change for user objectID : "+map.get("targetObjectId").toString());
                                }
                                continue;
                            default  :
                                if(_log.isInfoEnabled()) {
                                    _log.info("Ignoring Change in unknown object type"+interceptionDataType);
                                }
                                continue;
                        }
                    } 
                }
            }
            catch (ConnectorException | IOException | ParseException e) { 
                // With continueOnError, _nextLink is cleared and the error is only logged, so the
                // paging loop in performDeltaSearch ends. Otherwise _nextLink is cleared
                // and the error is thrown, so no new cookie is saved.
                if(_isContinueOnError ) {
                  _nextLink = null;
                  //In case of continue on error, Log error and continue without this link
                    if(_log.isErrorEnabled()) {
                        _log.error("Error occurred in delta aggregation"  + e);
                        _log.error("continueOnError  is set to true , continuing with next link ");
                    }
                  return;
                }
                
                _nextLink = null;
                if(_log.isErrorEnabled()) {
                    _log.error("Failed to follow next link, stopping delta agg", e);
                }
                throw new ConnectorException("Error occurred in delta aggregation"  + e);
            }
            finally {
                if(!Util.isEmpty(_changedObjectID) && _log.isInfoEnabled()) {
                    _log.info("Total change count :"+_changedObjectID.size());
                }
                if(!Util.isEmpty(_deletedObjectID) && _log.isInfoEnabled()) {
                    _log.info("Total deleted count :"+_deletedObjectID.size());
                }
            }
        } 
        /**
         * Returns the next changed object read in full, then the deleted ones as delete markers;
         * it may return null for a skipped object.
         */
        @Override
        public Object next() {
            
            branobex.object.ResourceObject ro = null;
            
            if(!_changedObjectID.isEmpty()) {
                
                String objectID = _changedObjectID.iterator().next().toString();
                try{
                    if(_log.isDebugEnabled()) {
                        _log.debug("building full RO for :" + objectID);
                    }
                    
                    // Delta responses hold only changed properties, so the object is read again in
                    // full.
                    ro = getObject(_objectType,objectID, null);
                    
                    // Groups that are not security-enabled are returned as null.
                    if(ro.getAttributes().get("securityEnabled") !=null &&  !ro.getAttributes().getBoolean("securityEnabled")) {
                        if(_log.isDebugEnabled()) {
                            _log.debug("Returning RO as NULL for Non Security Enabled group: "+objectID);
                        }
                        ro = null;
                    }
                }
                catch (ObjectNotFoundException e) {                    
                    // A changed object that no longer exists is sent as deleted.
                    if(_log.isInfoEnabled()) { _log.info("Object not found exception occurred for "+objectID+" , creating deleted account RO");
                    }
                    ro= new branobex.object.ResourceObject();
                    ro.setObjectType(_objectType);
                    ro.setIdentity(objectID);
                    ro.setDelete(true); 
                }
                catch (ConnectorException e) {
                    // "Access Denied" from getObject means the object is outside the configured
                    // filter, so it is skipped.
                    if( Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied") ) {
                        if(_log.isInfoEnabled()) {
                            _log.info("Access Denied error occured while building RO for "+objectID+ " ,Skipping account from delta");
                        }
                    }
                    else {
                        if(_log.isErrorEnabled()) {
                            _log.error("Error occured while building RO for "+objectID+ "Error:"+e);
                        }                 
                        throw new RuntimeException("Failed to perfrom delta aggregaton "+e);
                    }
                    
                }                
                // Removing the id moves the next call on to another object.
                _changedObjectID.remove(objectID);
                
            } else if(!_deletedObjectID.isEmpty()) {
                String deletedObjectID = _deletedObjectID.iterator().next().toString();
                // Strips the "DEL:" prefix to get the plain objectId.
                deletedObjectID = deletedObjectID.substring("DEL:".length());
                if(_log.isDebugEnabled()) {
                    _log.debug("sending delete RO for :" + deletedObjectID);
                }
                ro= new branobex.object.ResourceObject();
                ro.setIdentity(deletedObjectID);
                ro.setObjectType(_objectType);
                ro.setDelete(true);
                
                _deletedObjectID.remove("DEL:"+deletedObjectID);
                
            }
            
                return ro;
        }
    
        /**
         * Drops state; a later hasNext would run a new delta search.
         */
        @Override
        public void close() {
            _schema = null;
            _objectType = null;
            _cookie = null;
            _nextLink = null;
            _changedObjectID = null;
        }
    }

	/**
	 * This method identifies Partitions to be created based on the Connector's
	 * Architecture. This method is specific to Delta Aggregation.
	 *
	 * @return List containing the Created Partition details.
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException {
		// Builds the delta partition list: one DeltaSync partition, then one processor partition
		// per suggested count, and a cleanup partition for multi-server local caches.
		List<Partition> partitionsList = new ArrayList<Partition>();
		getApplication().getAttributeValue("deltaAggregation");
		_currentPartitionPhase = 0;
		_taskServers = (List<Server>) ops.get("SERVER_INFO");

		// May return 0 after integer division, which the check below turns into 5.
		suggestedPartitionCount = getSuggestedPartitionCount(suggestedPartitionCount);

		// Create Cache builder partition as first partition
		Partition deltaChangePreloadParition = getCacheBuilderPartition(objectType, ops, suggestedPartitionCount,
				_currentPartitionPhase);
		partitionsList.add(deltaChangePreloadParition);
		_currentPartitionPhase++;

		// create 2nd Phase of processing, one read only partition per
		// suggested partition
		if (suggestedPartitionCount <= 0)
			suggestedPartitionCount = 5;
		ops.put("NumberOfPartitionThread", suggestedPartitionCount);

		// Each processor partition gets its own copy of ops with its own partitionIndex.
		for (int prtitionIndex = 0; prtitionIndex < suggestedPartitionCount; prtitionIndex++) {
			ops.put("partitionIndex", prtitionIndex);
			Partition partition = createChangedObjectsPartitions(objectType, prtitionIndex, filter,
					(Map<String, Object>) ((HashMap<String, Object>) ops).clone());
			partitionsList.add(partition);
		}

		// Create Cache Clean Up partition as last partition
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty((String) this.getAttribute("cacheRmiPort"))) {
			Partition partition = getCacheCleanUpPartition(objectType, ops);
			partitionsList.add(partition);
		}
		if (_log.isDebugEnabled())
			_log.debug("Task Servers " + (ArrayList<Server>) ops.get("SERVER_INFO"));
		insertServerInfoInPartitions(partitionsList, ops);
		return !partitionsList.isEmpty() ? partitionsList : null;
	}

	/**
	 * This method is to suggest number of partitions to be queued based on
	 * number of suggested partitions and number of active servers.
	 */
	private int getSuggestedPartitionCount(int suggestedPartitionCount) {
		// On several servers with a local cache, uses this host's maxRequestThreads when set,
		// otherwise the suggested count divided by active servers, for example 8 across 3 gives 2.
		int partitionCount = suggestedPartitionCount;
		boolean hostPartitionsFound = false;
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
			int activeServerCount = 0;
			String hostName = Util.getHostName();

			if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
				hostName = (String) this.getAttribute("partitionHost");
			}

			for (Server server : _taskServers) {
				if (!server.isInactive()) {
					activeServerCount++;
					/*
					 * When the current host is this server and its
					 * maxRequestThreads is configured, that setting decides
					 * the partition count.
					 */
					if (hostName.equals(server.getName()) && server.getInt("maxRequestThreads") > 0) {
						partitionCount = server.getInt("maxRequestThreads");
						hostPartitionsFound = true;
						break;
					}
				}
			}
			// If partitions for the host are not found and we have active
			// servers suggest partitions as per the number of active servers
			if (!hostPartitionsFound && activeServerCount > 0) {
				partitionCount = suggestedPartitionCount / activeServerCount;
			}
			return partitionCount;
		}
		return partitionCount;

	}

	/**
	 * This method creates the partition definition for the Predefined Number of
	 * partitions.
	 *
	 * @return Partition
	 */
	private Partition createChangedObjectsPartitions(String objectType, int prtitionIndex, Filter filter,
			Map<String, Object> ops) {
		// Named "DeltaROProcessor:<index>" so isDeltaObjectPartition knows it.
		ops.put("PHASE", "ROProcessing");
		ops.put("phaseName", "RO");

		Partition partitionPhaseTwo = new Partition();
		partitionPhaseTwo.setName("DeltaROProcessor:" + prtitionIndex);
		partitionPhaseTwo.setObjectType(objectType);
		partitionPhaseTwo.setAttribute("partitionIndex", ops.get("partitionIndex"));
		partitionPhaseTwo.setAttribute("partitionCtx", ops.get("partitionIndex"));
		partitionPhaseTwo.setAttribute("partitionFilter", filter);
		partitionPhaseTwo.setAttribute("partitionOps", ops);
		partitionPhaseTwo.setAttribute("PHASE", _currentPartitionPhase);
		partitionPhaseTwo.setAttribute("deltaAggregation", true);
		// add hostAffinity to partition
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
			String hostName = Util.getHostName();

			if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
				hostName = (String) this.getAttribute("partitionHost");
			}

			partitionPhaseTwo.setAttribute("hostAffinity", hostName);
		}
		return partitionPhaseTwo;
	}

	private boolean isCacheEnabled() {
		return true;
	}

	/**
	 * This method creates the partition definition for the Cache Builder
	 *
	 * @return Partition
	 * @throws ConnectorException
	 */

	public Partition getCacheBuilderPartition(String objectType, Map<String, Object> ops,
			int suggestedPartitionCount, int currentPartitionPhase) throws ConnectorException {
		// Named "DeltaSync" so isDeltaSearchPartition knows it; pinned to the host when several
		// servers share a local cache.
		Partition preloadDeltaChangePartition = new Partition();
		preloadDeltaChangePartition.setName("DeltaSync");
		preloadDeltaChangePartition.setAttribute("partitionCtx", "DeltaSync");
		preloadDeltaChangePartition.setObjectType(objectType);
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
			String hostName = Util.getHostName();

			if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
				hostName = (String) this.getAttribute("partitionHost");
			}

			preloadDeltaChangePartition.setAttribute("hostAffinity", hostName);
		}
		if (null != ops) {
			ops.put("suggestedPartitionCount", suggestedPartitionCount);
		}
		preloadDeltaChangePartition.setAttribute("partitionOps", ops);
		// The post-increment changes only the parameter, so the partition gets the value passed
		// in.
		preloadDeltaChangePartition.setAttribute("PHASE", currentPartitionPhase++);
		return preloadDeltaChangePartition;
	}

	@Override
	public boolean supportsPartitionedDeltaAggregation() {
		return true;
	}

	/**
	 * This method creates the partition definition for the Cache Cleanup
	 *
	 * @return Partition
	 * @throws ConnectorException
	 */

	public Partition getCacheCleanUpPartition(String objectType, Map<String, Object> ops) throws ConnectorException {
		// Always pinned to this host or partitionHost, since it destroys a local cache.
		Partition deltaCacheCleanUpPartition = new Partition();
		deltaCacheCleanUpPartition.setName("cacheCleanUp");
		deltaCacheCleanUpPartition.setAttribute("partitionCtx", "cacheCleanUp");
		deltaCacheCleanUpPartition.setObjectType(objectType);
		String hostName = Util.getHostName();
		if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
			hostName = (String) this.getAttribute("partitionHost");
		}
		deltaCacheCleanUpPartition.setAttribute("hostAffinity", hostName);

		deltaCacheCleanUpPartition.setAttribute("partitionOps", ops);
		deltaCacheCleanUpPartition.setAttribute("PHASE", _currentPartitionPhase++);
		return deltaCacheCleanUpPartition;
	}

	/**
	 * Returns the option cast to the given type, or null when it is missing; a value of another
	 * type throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private <ReturnType> ReturnType getAttribute(Map<String, Object> optionsMap, String attributeName,
			Class<ReturnType> type) {
		if (!Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName))
			return type.cast(optionsMap.get(attributeName));
		else
			return null;
	}

	public String concatenateStrings(String... strings) {
		return this.concatenateStrings(',', strings);
	}

	/**
	 * ("a","b") gives "a, b"; at least one string is needed, since the last two characters are cut
	 * off.
	 */
	public String concatenateStrings(char separatorSymbol, String... strings) {
		StringBuilder stringConcatenator = new StringBuilder();
		for (String aString : strings) {
			stringConcatenator.append(aString).append(separatorSymbol).append(" ");
		}
		return stringConcatenator.substring(0, stringConcatenator.length() - 2);
	}

	/**
	 * This method makes a call to clear the cache populated and utilized
	 * during the operation.
	 * @throws ConnectorException 
	 */
	@Override
	public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
		// Destroys the delta cache only when no aggregationType is given and the phase is
		// "finish", an unpartitioned run with phaseName "", or a termination; other calls are
		// ignored.
		String aggregationType = this.getAttribute(optionsMap, "aggregationType", String.class);
		String phaseName = this.getAttribute(optionsMap, "phaseName", String.class);
		boolean isTerminate = Boolean.TRUE.equals(this.getAttribute(optionsMap, "isTerminate", Boolean.class));
		boolean deltaAggregation = Boolean.TRUE.equals(this.getAttribute(optionsMap, "deltaAggregation", Boolean.class));
		boolean isPartitioned = Boolean.TRUE.equals(this.getAttribute(optionsMap, "isPartitioned", Boolean.class));
		if (_log.isInfoEnabled()) {
			_log.info(" Trying to destroy connector resources on " + Util.getHostName());

			_log.info(this.concatenateStrings(" Flags: aggregationType = " + aggregationType, "phaseName = " + phaseName,
					"isTerminate = " + isTerminate, "deltaAggregation = " + deltaAggregation,
					"isPartitioned = " + isPartitioned));
		}
		// finished or single phase aggregation, or termination, destroys the
		// delta cache
		if (null == aggregationType
				&& ("finish".equals(phaseName) || ("".equals(phaseName) && !isPartitioned) || isTerminate))
		{
			destroyCache();
			if (_log.isInfoEnabled()) {
				_log.info(" Connector resources destroyed successfully on " + Util.getHostName());
			}
		} else if (_log.isInfoEnabled()) {
			_log.info(" Ignoring call to destroy ");
		}
	}

	/**
	 * Destroys the distributed cache by encoded application name, or the local cache; failures are
	 * only logged.
	 */
	public void destroyCache() throws ConnectorException {
		try {
			if (_log.isDebugEnabled()) {
				_log.debug(" Trying to destroy group membership store");
			}
			if (Util.isNotNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
				DistributedCache.destroyInstance(this.encodeCacheName(this.getApplication().getName()));
			} else if (_cache != null && _cache instanceof LocalObjectsCache) {
				_cache.destroy();
			}
			_cache = null;
			if (_log.isDebugEnabled()) {
				_log.debug(" Group membership store destroyed successfully on " + Util.getHostName());
			}
		} catch (Exception connException) {
			if (_log.isErrorEnabled()) {
				_log.error(
						" Failed to destroy group membership store on " + Util.getHostName() + ". Reason " + connException);
			}
		}
	}

	/**
	 * First configured cache host's RMI port, else a positive cacheRmiPort, else -1.
	 */
	public int getCachePort() throws ConnectorException {
		if (!Util.isEmpty(this.getCacheHosts())) {
			return this.getCacheHosts().get(0).getRmiPort();
		}

		if (!AzureADConnector.isNumeric((String) this.getAttribute("cacheRmiPort")))
			throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
		if (this.getIntAttribute("cacheRmiPort") > 0)
			return this.getIntAttribute("cacheRmiPort");
		return -1;
	}

	/**
	 * Returns the list of CacheHosts either required to connect to existing
	 * cache host or for task servers
	 * 
	 * @throws ConnectorException 
	 */
	@SuppressWarnings("unchecked")
	public List<CacheHost> getCacheHosts() throws ConnectorException {
		// Built once from the cacheHosts attribute, or from the task servers with cacheRmiPort;
		// stays null when neither applies.
		if (null == _cacheHosts) {
			List<Map<String, Object>> hostsFromAppConfig = this.getListAttribute("cacheHosts");
			if (!Util.isEmpty(hostsFromAppConfig)) {
				if (_log.isDebugEnabled())
					_log.debug("Cache hosts are defined in application : " + hostsFromAppConfig.toArray());
				_cacheHosts = new ArrayList<CacheHost>();
				for (Map<String, Object> hostConfig : hostsFromAppConfig) {
					_cacheHosts.add(new CacheHost(hostConfig));
				}
			} else if (!Util.isEmpty(_taskServers)) {
				if (!AzureADConnector.isNumeric((String) this.getAttribute("cacheRmiPort")))
					throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
				if (_log.isDebugEnabled())
					_log.debug("Reading from task Servers  : " + _taskServers.toArray());
				int rmiPort = this.getIntAttribute("cacheRmiPort");
				int remoteObjectPort = this.getIntAttribute("cacheRemoteObjectPort");
				if (rmiPort > 0) {
					_cacheHosts = new ArrayList<CacheHost>();
					for (Server server : _taskServers) {
						// A remote object port of -1 is passed as null.
						_cacheHosts.add(new CacheHost(server.getName(), rmiPort,
								(remoteObjectPort == -1) ? null : remoteObjectPort));
					}
				}
			}

		}
		return _cacheHosts;
	}

	/**
	 * The first cache host's port wins over the attribute; a host without one gives -1.
	 */
	public int getRemoteObjectPort() throws ConnectorException {
		if (!AzureADConnector.isNumeric((String) this.getAttribute("cacheRemoteObjectPort")))
			throw new ConnectorException(
					"Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");

		int remoteObjectPort = this.getIntAttribute("cacheRemoteObjectPort");
		if (!Util.isEmpty(this.getCacheHosts())) {
			remoteObjectPort = (this.getCacheHosts().get(0).getRemoteObjectPort() == null) ? -1
					: this.getCacheHosts().get(0).getRemoteObjectPort();
		}
		return remoteObjectPort;
	}

	/**
	 * Encodes the name for use as a cache name, so "My App" becomes "My+App".
	 */
	public String encodeCacheName(String cacheName) throws ConnectorException {
		try {
			cacheName = URLEncoder.encode(cacheName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should not happen, UTF-8 is supported by all JVMs
			throw new ConnectorException(e);
		}
		return cacheName;
	}

	/**
	 * null counts as numeric, so a missing port attribute passes the checks.
	 */
	public static boolean isNumeric(String stringToParse) {
		if (null == stringToParse)
			return true;
		try {
			Integer.parseInt(stringToParse);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
