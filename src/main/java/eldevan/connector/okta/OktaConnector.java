/*
 * Bridges the connector framework to the Okta REST API: each public operation (test, schema
 * discovery, iterate, read, create, update, delete, enable, disable, unlock, authenticate, set
 * password) becomes one or more HTTP calls. Every call takes the same path: getRequestURL builds
 * the address from the configured host plus an endpoint map, then doRestRequest hands it to the
 * inner OktaHttpClient, which stores the reply in the shared responseHeaders and responseBody
 * fields and turns error statuses and Okta error codes into typed exceptions. Paged listings
 * follow the "next" Link header through getNextBlockLink. Aggregation first fills membership
 * caches, either fully or as a delta built from system log events, then PagingIterator pulls pages
 * lazily and saves the aggregation start time when account iteration ends. Because every request
 * overwrites the two response fields, each caller reads the body or next link before it sends
 * another request.
 */
package eldevan.connector.okta;

import connector.common.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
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
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectionFailedException;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.JsonUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The fields config, schema and objectType, and the helpers getRequiredString, getInt,
 * setConnectorState and saveConnectorState, are used here but not declared here, so they come from
 * AbstractConnector. The methods below depend on getConfigParam having filled host, apiToken,
 * pageSize and restEndPointMap first.
 */
public class OktaConnector extends AbstractConnector {

	/**
	 * LOGGER
	 */
	private static Log log = LogFactory.getLog(OktaConnector.class);
	/**
	 * Built lazily by OktaHttpClient.getHttpClient on the first request and reused for every later
	 * request. close() releases it. The proxy choice made at build time holds for the client's
	 * whole life.
	 */
	private CloseableHttpClient httpClient;
	/**
	 * Holds the HttpClients builder only while the client is being built, so checkForProxy,
	 * setProxy and setProxyCredentails can add a route planner and credentials to it before
	 * build() is called.
	 */
	private HttpClientBuilder builder;
	/**
	 * JVM system property names that setProxy reads. The https pair wins over the http pair when
	 * both host and port are set.
	 */
	private static final String HTTPS_PROXYHOST = "https.proxyHost";
	private static final String HTTPS_PROXYPORT = "https.proxyPort";
	private static final String HTTP_PROXYHOST = "http.proxyHost";
	private static final String HTTP_PROXYPORT = "http.proxyPort";
	/**
	 * Pipe-separated list of host patterns. checkForProxy splits it into noProxyHostList to decide
	 * whether the Okta host bypasses the proxy.
	 */
	private static final String NO_PROXY_HOSTS = "http.nonProxyHosts";
	private static final String HTTPS_PROXYUSER = "https.proxyUser";
	private static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";
	private static final String HTTP_PROXYUSER = "http.proxyUser";
	private static final String HTTP_PROXYPASSWORD = "http.proxyPassword";
	/**
	 * Static, so it is parsed from the system property once and shared by every connector instance
	 * in the JVM. The list is synchronized because instances can reach it concurrently.
	 */
	private static List<String> noProxyHostList = null;
	/**
	 * Operation keys for the switch in doRestRequest. Any other string there raises
	 * InvalidRequestException.
	 */
	private static final String HTTP_GET = "get";
	private static final String HTTP_PUT = "put";
	private static final String HTTP_POST = "post";
	private static final String HTTP_DELETE = "delete";
	/**
	 * Reset to null at the start of every fetch and then set from the response. getNextBlockLink
	 * and checkForRateLimit read it, so the next-page link has to be taken before any other
	 * request replaces it.
	 */
	private Header[] responseHeaders = null;
	/**
	 * The trimmed text of the last response, decoded as UTF-8. Callers parse it with JsonUtil
	 * right after doRestRequest. disable() also reads it after a failure, to inspect the error
	 * object left by the failed call.
	 */
	private String responseBody = null;

	/**
	 * Okta defined HTTP RESPONSE CODE
	 */
	private static final int HTTP_OK = 200;
	private static final int HTTP_CREATED = 201;
	private static final int HTTP_ACCEPTED = 202;
	private static final int HTTP_NO_CONTENT = 204;
	/**
	 * Any status at or above this value has its body parsed as an Okta error object in
	 * setResponseBody before the status switch picks an exception.
	 */
	private static final int HTTP_BAD_REQUEST = 400;
	private static final int HTTP_UNAUTHORIZED = 401;
	private static final int HTTP_FORBIDDEDN = 403;
	private static final int HTTP_NOT_FOUND = 404;
	private static final int HTTP_METHOD_NOT_ALLOWED = 405;
	/**
	 * A 429 carrying the E0000047 code is not raised as an error. setResponseBody waits for the
	 * rate-limit window and sends the same request again.
	 */
	private static final int API_LIMIT_EXCEEDED = 429;
	private static final int INTERNAL_SERVER_ERROR = 500;

	/**
	 * Okta defined EXCEPTION CODE
	 */
	private static final String RECORD_NOT_FOUND_07 = "E0000007";
	/**
	 * With a 404, this code and E0000007 become ObjectNotFoundException. The delta lookups catch
	 * that type to skip users or applications that no longer exist. Other 404 codes become
	 * configuration errors instead.
	 */
	private static final String RECORD_NOT_FOUND_48 = "E0000048";
	private static final String RESOURCE_NOT_FOUND_08 = "E0000008";
	private static final String RESOURCE_NOT_FOUND_26 = "E0000026";
	private static final String AUTHENTICATION_FAILED = "E0000004";
	private static final String EXPIRED_PASSWORD = "E0000064";
	private static final String INVALID_TOKEN = "E0000011";
	/**
	 * disable() catches a failure carrying this code and treats the account as already disabled,
	 * returning Committed instead of rethrowing.
	 */
	private static final String API_VALIDATION_FAILED = "E0000001";
	/**
	 * A 403 with this code or UNLOCK_FAILED only logs a warning. The request is then treated as
	 * successful and the error body stays in responseBody.
	 */
	private static final String ACTIVATION_FAILED = "E0000016";
	private static final String UNLOCK_FAILED = "E0000032";
	private static final String INSUFFIENT_PERMISSION_ON_FEATURE = "E0000015";
	private static final String INSUFFIENT_PERMISSION_ON_ACTION = "E0000006";
	private static final String NO_CHANGE_PASSWORD_ALLOWED = "E0000035";
	private static final String OPERATION_NOT_ALLOWED = "E0000038";
	/**
	 * Returned with a 400 when a search or filter expression is rejected. The resulting
	 * configuration error quotes the configured group or account filter, chosen by whether the
	 * request path contains the groups or users endpoint.
	 */
	private static final String INVALID_FILTER = "E0000031";
	private static final String OKTA_INTERNAL_SERVER_ERROR = "E0000009";
	/**
	 * The only 429 error code that triggers the wait-and-retry path. A 429 with any other code
	 * raises ConnectorException.
	 */
	private static final String API_LIMIT_EXCEED_ERROR_CODE = "E0000047";

	/**
	 * Okta defined SUPPORTED OBJECTS
	 */
	private static final String ROLES = "roles";
	/**
	 * Used three ways: as an account attribute name, as a key into restEndPointMap, and as a
	 * literal path segment such as /users/{id}/groups.
	 */
	private static final String GROUPS = "groups";
	private static final String APPLICATIONS = "applications";
	/**
	 * Object type name for groups. It is also the schema object type that the groups entitlement
	 * attribute points to in handleNonProfileAttributes.
	 */
	private static final String OKTA_GROUP = "group";
	private static final String OKTA_APPLICATION = "application";
	/**
	 * Keys used to walk the default user schema document: definitions, then base or custom, then
	 * properties, then each property's type or items.type.
	 */
	private static final String DEFINITIONS = "definitions";
	private static final String BASE = "base";
	private static final String PROPERTIES = "properties";
	private static final String CUSTOM = "custom";
	private static final String TYPE = "type";
	private static final String ARRAY = "array";
	private static final String ITEMS = "items";

	/**
	 * Native object type stamped on the schema that discoverSchema returns.
	 */
	private static final String USER = "user";
	private static final String OBJECT_TYPE = "objectType";
	/**
	 * Exact, case-sensitive target type that the log scans require before they count a target id
	 * as a user.
	 */
	private static final String LOGS_USER = "User";

	/**
	 * Captured in UTC at millisecond precision, with a literal Z suffix, before the first
	 * aggregation request. PagingIterator saves it as the last account aggregation time, so
	 * anything that changes while a run is in progress still falls after the next run's since
	 * bound.
	 */
	private String aggregationStartTime = null;
	/**
	 * Iterator over the first block, built eagerly in iterate() and handed to PagingIterator.
	 */
	private Iterator<Map<String, Object>> it = null;
	/**
	 * The next page to fetch. It is null or empty before the first block is built and after the
	 * last page, which is how getNextBlock and PagingIterator know whether more pages remain.
	 */
	private String aggregationUrl = null;

	/**
	 * Connector attributes
	 */
	private String host = null;
	private String apiToken = null;
	/**
	 * Sent as the limit parameter of listing URLs and also used as the cap on delta entries
	 * appended to one block. getConfigParam replaces it from config, defaulting to 200.
	 */
	private int pageSize = 200;
	private static final String HOST = "host";
	private static final String API_TOKEN = "apiToken";
	private static final String PAGE_SIZE = "pageSize";
	/**
	 * Config key of an optional map whose entries override default endpoint paths by key, for
	 * example a users entry replacing /api/v1/users.
	 */
	private static final String REST_ENDPOINT_MAP = "restEndPointMap";
	/**
	 * Config key of the account search expression. In full mode it replaces the status list; in
	 * delta mode it is and-ed to the lastUpdated condition. When set, it also limits which users
	 * the log scans count.
	 */
	private static final String ACCOUNT_AGG_FILTER = "accountAggFilter";
	private Map<String, String> restEndPointMap = null;
	/**
	 * Config keys of lists that replace the default read-only attribute names.
	 * getReadOnlyAttributes reads them on every getConfigParam call.
	 */
	private static final String ATTR_ACCOUNT_READ_ONLY = "accountReadOnlyAttribute";
	private static final String ATTR_GROUP_READ_ONLY = "groupReadOnlyAttribute";
	/**
	 * Delta mode needs this flag, a stored last account aggregation time, and the account object
	 * type together; see isDeltaEnabled.
	 */
	public static final String DELTA_AGGREGATION = "deltaAggregation";
	/**
	 * Connector state keys. The account key is written by PagingIterator at the end of an account
	 * run and read back as the since value of the delta queries.
	 */
	public static final String LAST_ACCOUNT_AGGREGATION_DATE_TIME = "lastAccountAggrgationDateTime";
	public static final String LAST_GROUP_AGGREGATION_DATE_TIME = "lastGroupAggrgationDateTime";
	/**
	 * Flags put on records built from caches rather than full user objects. Every delta user
	 * record gets both INCOMPLETE and FINAL_UPDATE; delta group records get only INCOMPLETE.
	 */
	private static final String INCOMPLETE = "incomplete";
	private static final String FINAL_UPDATE = "finalUpdate";
	/**
	 * Key that marks a delta record for a user whose deletion appeared in the system log. Such a
	 * record holds only the id and this flag.
	 */
	private static final String DELETED = "*deleted*";

	/**
	 * Fragments concatenated by getRequestURL. A listing URL takes the shape path + "?limit=200" +
	 * "&filter=" + encoded expression when pageSize is 200.
	 */
	private static final String AND = "&";
	private static final String QUESTION_MARK = "?";
	private static final String LIMIT = "limit";
	private static final String EQUALS = "=";
	private static final String FILTER = "filter";
	private static final String SEARCH = "search";
	private static final String SINCE = "since";
	private static final String OBJECT_TYPE_APPLICATION = "application";
	private static final String ID = "id";
	private static final String GROUP_ID = "groupId";
	private static final String APPLICATION_ID = "applicationId";
	/**
	 * disable() compares the status option against DEPROVISION only, case-insensitively. Any other
	 * value, including this one, suspends the account.
	 */
	private static final String SUSPEND = "Suspend";
	private static final String DEPROVISION = "Deprovision";
	private static final String STATUS = "status";
	/**
	 * Item name read by getCreateAccountUrl to choose a staged account. It is also the query
	 * parameter name in the create URLs, and is never copied into the profile.
	 */
	private static final String ACTIVATE = "activate";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String NEXT_LOGIN = "nextLogin";
	private static final String CHANGE_PASSWORD = "changePassword";
	private static final String PASSWORD = "password";
	private static final String TARGET = "target";
	private static final String PROFILE = "profile";
	/**
	 * Config key of the group filter. It is appended to group listing URLs and, in delta mode,
	 * restricts which of a user's groups are reported.
	 */
	private static final String GROUP_AGG_FILTER = "groupAggFilter";

	/**
	 * Consolidated delta records keyed by user id. A ConcurrentHashMap is used so getDeltaAggUsers
	 * can remove entries while iterating its entrySet without ConcurrentModificationException.
	 */
	private Map<String, Map<String, Object>> deltaUsersMap = null;
	/**
	 * Logger levels are sampled once when the instance is created, so a later change to the logger
	 * level does not affect the guarded log calls.
	 */
	private boolean isDebugEnabled = log.isDebugEnabled();
	private boolean isErrorEnabled = log.isErrorEnabled();
	private boolean isWarnEnabled = log.isWarnEnabled();
	/**
	 * Field names of the Okta error object. They are read both when building exception messages
	 * and in disable() to tell an already-disabled account apart from a real failure.
	 */
	private static final String ERROR_CODE = "errorCode";
	private static final String ERROR_SUMMARY = "errorSummary";
	private static final String ERROR_CAUSE = "errorCauses";
	private static final String HTTP_ERROR_CODE = "HTTP Error code";
	private static final String OKTA_ERROR_CODE = "Okta Error code";

	/**
	 * Okta defined VARIABLIES
	 */
	private String CURRENT_USER = "currentUser";
	/**
	 * Keys of restEndPointMap, so a config override must use these same keys to replace an
	 * endpoint.
	 */
	private String SCHEMAS = "schemas";
	private String USERS = "users";
	private String APPS = "apps";
	private String LOGS = "logs";
	private String AUTH = "auth";

	/**
	 * Okta defined END POINTS
	 */
	private String CURRENT_USER_ENDPOINT = "/api/v1/users/me";
	/**
	 * Default endpoint paths, appended directly to the configured host. The host therefore needs
	 * its scheme and no trailing slash for URLs such as host + /api/v1/users to come out right.
	 */
	private String USER_ENDPOINT = "/api/v1/users";
	private String GROUPS_ENDPOINT = "/api/v1/groups";
	private String APPS_ENDPOINT = "/api/v1/apps";
	private String SCHEMA_ENDPOINT = "/api/v1/meta/schemas/user/default";
	private String LOGS_ENDPOINT = "/api/v1/logs";
	private String AUTH_ENDPOINT = "/api/v1/authn";

	/**
	 * Account attributes
	 */
	private List<String> accountReadOnlySchemaAttributes = new ArrayList<String>(
			Arrays.asList("id", "activated", "created", "status", "lastLogin", "lastUpdated", "passwordChanged",
					"statusChanged"));
	/**
	 * generateSchema skips profile properties with these names, so they do not duplicate the
	 * attributes that handleNonProfileAttributes adds from the default read-only list and the
	 * three entitlement names.
	 */
	private List<String> accountNonProfileSchemaAttributes = Arrays.asList("id", "roles", "applications", "groups",
			"passwordChanged", "lastLogin", "lastUpdated", "statusChanged", "activated", "created", "status");

	/**
	 * Group Attributes
	 */
	private static List<String> groupReadOnlySchemaAttributes = new ArrayList<String>(
			Arrays.asList("groupId", "lastUpdated", "created", "lastMembershipUpdated", "type", "objectClass"));
	/**
	 * Item names that create and update keep out of the profile body and apply as separate
	 * entitlement calls after the user request, because they need the user's id.
	 */
	private List<String> specialSchemaAttributes = Arrays.asList(GROUPS, APPLICATIONS, ROLES);

	/**
	 * Delta Aggregation Attributes
	 */
	private Map<String, List<String>> usersConnectedTogroup = null;
	/**
	 * Delta caches that map a user id to the full current list of groups (the map above), apps
	 * (this map) or role types (the map below), for users whose memberships changed since the last
	 * run. A null list means the user now has none. prepareAccountRO removes entries as it emits
	 * them.
	 */
	private Map<String, List<String>> usersConnectedToApplication = null;
	private Map<String, List<String>> usersConnectedToRoles = null;
	/**
	 * Group id to the application ids changed since the last group aggregation. prepareGroupRO and
	 * getDeltaAggGroups remove entries as they emit them, so a group's applications appear once.
	 */
	private Map<String, List<String>> groupsConnectedToApps = null;

	/**
	 * Aggregation Filter Cache
	 */
	private Set<String> filteredUsers = null;
	/**
	 * Ids of users whose deletion was logged since the last run. The membership scans subtract
	 * this set before looking up current memberships, and populateDeltaUsersMap emits deletion
	 * records for it.
	 */
	private Set<String> deletedUsers = null;
	/**
	 * Ids of groups that match the group filter. getGroupsConnectedToUsers keeps only these when a
	 * group filter is configured. The set stays null if nothing matched.
	 */
	private Set<String> filteredGroups = null;

	/**
	 * Entitlement Caches
	 */
	private Map<String, List<String>> groupCache = null;
	/**
	 * Full-mode caches mapping user id to the group ids (the map above) or app ids (this map) the
	 * user belongs to. They are built by listing every group or app and its members once, so each
	 * account record is filled without a per-user request.
	 */
	private Map<String, List<String>> appCache = null;

	/**
	 * Confirms that the host and token work by fetching the user the token belongs to. Any non-2xx
	 * status surfaces as an exception from setResponseBody.
	 */
	@Override
	public void testConnection() {
		if (isDebugEnabled) {
			log.debug("Entering testConnection()");
		}

		try {
			getConfigParam();
			doRestRequest(getRequestURL("testConnection", null), null, HTTP_GET);
			if (isDebugEnabled) {
				log.debug("Exiting testConnection()");
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("TestConnection failed. " + e.getMessage(), e);
			}
			// Rethrown unchanged so the exception type, detailed error and suggestion set by the
			// HTTP layer reach the caller. Other exceptions are wrapped below.
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}
	}

	/**
	 * Builds the account schema from fixed attributes plus the base and custom properties of the
	 * default user schema document. Other object types are rejected before any request is sent.
	 */
	@Override
	public Schema discoverSchema() {
		if (isDebugEnabled) {
			log.debug("Entering discoverSchema()");
		}
		Schema accountSchema = new Schema();
		try {
			getConfigParam();
			if (!"account".equals(objectType)) {
				throw new ConnectorException(
						"Discover schema operation is not supported for " + getObjectType() + ".", null, null);
			}
			// Added before the profile properties so the read-only and entitlement attributes are
			// always present, even when the schema document is empty.
			handleNonProfileAttributes(accountSchema);
			doRestRequest(getRequestURL("discoverSchema", null), null, HTTP_GET);
			Map<String, Object> jsonObject = (Map<String, Object>) JsonUtil.parse(responseBody);
			if (!Util.isEmpty(jsonObject)) {
				Map<String, Object> definitions = (Map<String, Object>) jsonObject.get(DEFINITIONS);
				if (!Util.isEmpty(definitions)) {
					Map<String, Object> base = (Map<String, Object>) definitions.get(BASE);
					if (!Util.isEmpty(base)) {
						Map<String, Object> properties = (Map<String, Object>) base.get(PROPERTIES);
						// Base and custom properties go into the same schema. A custom property
						// whose name matches a base one is added again rather than merged.
						generateSchema(properties, accountSchema);
					}

					Map<String, Object> custom = (Map<String, Object>) definitions.get(CUSTOM);
					if (!Util.isEmpty(custom)) {
						Map<String, Object> properties = (Map<String, Object>) custom.get(PROPERTIES);
						generateSchema(properties, accountSchema);
					}
				}
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Discover Schema failed for " + objectType + ". " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Discover Schema failed for " + objectType + ". " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}

			throw ex;
		}
		if (isDebugEnabled) {
			log.debug("Exiting discoverSchema()");
		}
		// The native type is set only after a successful walk; every failure path has already
		// thrown.
		accountSchema.setNativeObjectType(USER);
		return accountSchema;
	}

	/**
	 * Prepares caches, fetches the first page, and returns a PagingIterator that fetches later
	 * pages on demand. Failures close the HTTP client before rethrowing.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		if (isDebugEnabled) {
			log.debug("Entering iterate()");
		}
		try {
			getConfigParam();

			Date now = new Date();
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Taken before any aggregation request, so the saved timestamp is never later than the
			// data it covers.
			aggregationStartTime = formatter.format(now);
			if (log.isDebugEnabled()) {
				log.debug("aggregationStartTime " + aggregationStartTime);
			}

			if ("account".equals(getObjectType())) {
				// createCache also sets the schema field to the account schema, which the read URL
				// and record building rely on for the rest of the run.
				createCache();
			} else if (OKTA_GROUP.equals(getObjectType()) && isDeltaEnabled()) {
				// A ConcurrentHashMap, because getDeltaAggGroups removes entries while iterating
				// over it.
				groupsConnectedToApps = new ConcurrentHashMap<String, List<String>>();
				cacheAppsModifiedGroups();
			}

			// The first block is fetched here rather than lazily, so connection and filter errors
			// surface from iterate() itself and go through the close-and-rethrow handling below.
			it = new ArrayList<Map<String, Object>>(getNextBlock().values()).iterator();
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Aggregation failed for " + objectType + ". " + e.getMessage(), e);
			}
			close();
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}
			close();
			throw ex;
		}
		if (isDebugEnabled) {
			log.debug("Exiting iterate()");
		}
		return new PagingIterator(it);
	}

	/**
	 * Fetches one object by id from the endpoint that matches the current schema's object type and
	 * shapes it the same way aggregation does.
	 */
	@Override
	public Map<String, Object> read(String id) {
		if (isDebugEnabled) {
			log.debug("Entering read()");
		}
		Map<String, Object> resourceObject = new HashMap<String, Object>();
		try {
			// Checked before getConfigParam, so a missing id fails without any request.
			if (Util.isNullOrEmpty(id)) {
				throw new InvalidRequestException("For read, nativeIdentifier is mandatory", null, null);
			}
			getConfigParam();
			doRestRequest(getRequestURL("read", id), null, HTTP_GET);

			Map<String, Object> profileBody = (Map<String, Object>) JsonUtil.parse(responseBody);
			if (schema.getObjectType().equals("account")) {
				if (isDebugEnabled) {
					log.debug("Account Read " + responseBody);
				}

				// Profile keys are kept only if they are in the configured account schema. Roles
				// are fetched live when the schema lists them.
				getProfileInfo(resourceObject, profileBody, config.getSchema("account"));
				setIIQStatus(resourceObject);
				// Groups and applications are always fetched live here, one paged request chain
				// each, whether or not the schema lists them.
				resourceObject.put(GROUPS, generateGroupList(id));
				resourceObject.put(APPLICATIONS, generateAppList(id));
			} else if (schema.getObjectType().equals(OKTA_GROUP)) {
				log.debug("Group Read");
				resourceObject = prepareGroupRO(profileBody, config.getSchema(OKTA_GROUP));

			} else if (schema.getObjectType().equals(OKTA_APPLICATION)) {
				log.debug("App Read");
				resourceObject = prepareAppRO(profileBody, config.getSchema(OKTA_APPLICATION));
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to read the " + objectType + " '" + id + "'. " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to read the " + objectType + " '" + id + "'. " + e.getMessage(), null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}
		if (isDebugEnabled) {
			log.debug("Exiting read()");
		}
		return resourceObject;
	}

	/**
	 * Dispatches on the current schema's object type. Object types other than account and group
	 * return the empty Result created above.
	 */
	@Override
	public Result create(String id, List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering create()");
		}

		Result result = new Result();
		try {
			getConfigParam();
			// Creation returns the created object inside the Result so the caller sees the ids and
			// fields that Okta assigned.
			if (schema.getObjectType().equals("account")) {
				result = createAccount(items);
			} else if (schema.getObjectType().equals(OKTA_GROUP)) {
				result = createGroup(items);
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to create the " + objectType + ". " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to create the " + objectType + ". " + e.getMessage(),
					null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		if (isDebugEnabled) {
			log.debug("Exiting create()");
		}
		return result;
	}

	/**
	 * Dispatches like create(). The id is passed through to build the object URL and the
	 * entitlement calls.
	 */
	@Override
	public Result update(String id, List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering update()");
		}

		Result result = new Result();
		try {
			getConfigParam();
			if (schema.getObjectType().equals("account")) {
				result = updateAccount(id, items);
			} else if (schema.getObjectType().equals(OKTA_GROUP)) {
				result = updateGroup(id, items);
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to update the " + objectType + ": " + id + ". " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to update the " + objectType + ": " + id + ". " + e.getMessage(), null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}
		if (isDebugEnabled) {
			log.debug("Exiting update()");
		}
		return result;
	}

	/**
	 * Passes the object's read URL as the DELETE target. Account deletion first checks the status,
	 * since a user that is not deprovisioned needs two DELETE calls.
	 */
	@Override
	public Result delete(String id, Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering delete()");
		}
		Result result = new Result(Result.Status.Committed);
		
		try {
			getConfigParam();

			if (schema.getObjectType().equals("account")) {
				return deleteAccount(getRequestURL("read", id), id, options);
			} else if (schema.getObjectType().equals(OKTA_GROUP)) {
				return deleteGroup(getRequestURL("read", id), id, options);
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to delete the " + objectType + " '" + id + "'. " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to delete the " + objectType + " '" + id + "'. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}

			throw ex;
		}

		if (isDebugEnabled) {
			log.debug("Exiting delete()");
		}
		return result;
	}

	/**
	 * Reads the current status first, because Okta needs a different lifecycle call for each
	 * disabled state.
	 */
	@Override
	public Result enable(String id, Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering enable()");
		}

		Result result = new Result(Result.Status.Committed);
		try {
			getConfigParam();
			String responseJson = getObject(id);
			String url = null;

			Map<String, Object> userMap = (Map<String, Object>) JsonUtil.parse(responseJson);
			String status = userMap.get(STATUS).toString();

			// Deprovisioned and staged users are activated (the URL asks Okta to send the
			// activation email); suspended users are unsuspended. Any other status only logs a
			// warning and still returns Committed.
			if (status.equalsIgnoreCase("DEPROVISIONED") || status.equalsIgnoreCase("STAGED")) {
				if (isDebugEnabled) {
					log.debug("Performing accountActivate");
				}
				url = getRequestURL("accountActivate", id);

				doRestRequest(url, null, HTTP_POST);
			} else if (status.equalsIgnoreCase("SUSPENDED")) {
				if (isDebugEnabled) {
					log.debug("Performing accountUnsuspend");
				}
				url = getRequestURL("accountUnsuspend", id);
				doRestRequest(url, null, HTTP_POST);
			} else {
				if (isWarnEnabled) {
					log.warn("Account '" + id + "' is already enabled.");
				}
			}
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to enable the account '" + id + "'. " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to enable the account '" + id + "'. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}

			throw ex;
		}
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting enable()");
		}
		return result;
	}

	/**
	 * Suspends by default. Passing options status "Deprovision" (any case) deactivates instead.
	 */
	@Override
	public Result disable(String id, Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering disable()");
		}

		Result result = new Result(Result.Status.Committed);
		try {
			String url = null;
			String disableOperation = "Suspend";

			// A null or empty options map keeps the default, so disable(id, null) suspends.
			if (!Util.isEmpty(options) && options.get(STATUS) != null) {
				disableOperation = (String) options.get(STATUS);
			}
			getConfigParam();

			if (disableOperation.equalsIgnoreCase(DEPROVISION)) {
				if (isDebugEnabled) {
					log.debug("Performing accountDeactivate");
				}
				url = getRequestURL("accountDeactivate", id);
			} else {
				if (isDebugEnabled) {
					log.debug("Performing accountSuspend");
				}
				url = getRequestURL("accountSuspend", id);
			}
			doRestRequest(url, null, HTTP_POST);

		} catch (ConnectorException e) {
			// responseBody still holds the error object of the failed lifecycle call, because
			// fetchHttpResponse sets it before setResponseBody throws.
			Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.parse(responseBody);
			String oktaErrorCode = "";
			String oktaErrorMessage = "";
			List<String> oktaErrorCauses = new ArrayList<String>();

			if (!Util.isEmpty(responseMap)) {
				oktaErrorCode = responseMap.get(ERROR_CODE) != null ? (String) responseMap.get(ERROR_CODE)
						: oktaErrorCode;
				oktaErrorMessage = responseMap.get(ERROR_SUMMARY) != null ? (String) responseMap.get(ERROR_SUMMARY)
						: oktaErrorMessage;
				oktaErrorCauses = responseMap.get(ERROR_CAUSE) != null ? (List<String>) responseMap.get(ERROR_CAUSE)
						: oktaErrorCauses;
			}

			// Okta reports E0000001 when the account is already in the target state, so that code
			// is logged as a warning and the operation counts as Committed. Any other code is
			// rethrown.
			if (API_VALIDATION_FAILED.equals(oktaErrorCode)) {
				if (isWarnEnabled) {
					log.warn("Account '" + id + "' is already disabled. Error Details : " + OKTA_ERROR_CODE + " : "
							+ oktaErrorCode + ", " + ERROR_SUMMARY + " : " + oktaErrorMessage + ", " + ERROR_CAUSE
							+ " : " + oktaErrorCauses + ".");
				}
			} else {
				if (isErrorEnabled) {
					log.error("Failed to disable the account '" + id + "'. " + e.getMessage(), e);
				}
				throw e;
			}
			return result;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to disable the account '" + id + "'. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting disable()");
		}
		return result;
	}

	/**
	 * Posts to the unlock lifecycle endpoint. A 403 with E0000032 only warns in setResponseBody,
	 * so the call then returns Committed.
	 */
	@Override
	public Result unlock(String id, Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering unlock()");
		}

		Result result = new Result(Result.Status.Committed);
		try {
			getConfigParam();
			String url = getRequestURL("accountUnlock", id);
			doRestRequest(url, null, HTTP_POST);

		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to unlock the account '" + id + "'. " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to unlock the account '" + id + "'. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting unlock()");
		}
		return result;
	}

	/**
	 * Reads the account first, which confirms it exists and loads the attributes returned on
	 * success. Then it posts the credentials to the authn endpoint. The returned map is the read
	 * result, not the authn response.
	 */
	@Override
	public Map<String, Object> authenticate(String identity, String password) {
		if (isDebugEnabled) {
			log.debug("Entering authenticate()");
		}

		Map<String, Object> user = null;
		try {

			Map<String, Object> details = new HashMap<String, Object>();
			user = read(identity);

			// An expired password is reported before any credentials are sent. A 401 with E0000064
			// from the authn call itself also becomes ExpiredPasswordException in setResponseBody.
			if (user.get(STATUS).toString().equalsIgnoreCase("PASSWORD_EXPIRED")) {
				if (isDebugEnabled) {
					log.debug("Found password to be expired");
				}
				throw new ExpiredPasswordException("The password for '" + identity + "' has expired.", null, null);
			}

			details.put("username", identity);
			details.put(PASSWORD, password);
			Map<String, Object> options = new HashMap<String, Object>();
			// Sent as the authn request's options object next to the username and password.
			options.put("multiOptionalFactorEnroll", true);
			options.put("warnBeforePasswordExpired", true);

			details.put("options", options);
			JSONObject obj = new JSONObject(details);
			if (isDebugEnabled) {
				log.debug("Authenticating");
			}
			// Only the HTTP status matters here: failures throw from setResponseBody, and the
			// authn response body is not read.
			doRestRequest(getRequestURL("authenticate", null), obj.toString(), HTTP_POST);
		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Authentication failed for the account '" + identity + "'. " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			AuthenticationFailedException ex = new AuthenticationFailedException(
					"Authentication failed for the account '" + identity + "'. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}

			throw ex;

		}
		if (isDebugEnabled) {
			log.debug("Exiting authenticate()");
		}
		return user;
	}

	/**
	 * Picks one of three password flows: a self-service change when the current password is given,
	 * an admin reset followed by forced expiry when the preExpire option is true, or a plain admin
	 * reset otherwise. The expiration argument is not used.
	 */
	@Override
	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering setPassword()...");
		}
		Result result = new Result(Result.Status.Committed);

		try {
			getConfigParam();
			String url = null;

			url = getRequestURL("read", id);

			Map<String, Object> finalMap = new HashMap<String, Object>();
			if (currentPassword != null) {
				if (isDebugEnabled) {
					log.debug("Performing self change password operation");
				}
				// The self-service flow posts
				// {"oldPassword":{"value":...},"newPassword":{"value":...}} to the change_password
				// endpoint.
				url = getRequestURL("selfChangePass", id);

				Map<String, Object> oldPasswordMap = new HashMap<String, Object>();
				Map<String, Object> newPasswordMap = new HashMap<String, Object>();

				oldPasswordMap.put("value", currentPassword);
				newPasswordMap.put("value", newPassword);

				finalMap.put("oldPassword", oldPasswordMap);
				finalMap.put("newPassword", newPasswordMap);

			} else if (options != null && options.get("preExpire") != null
					&& ((Boolean) options.get("preExpire"))) {
				if (isDebugEnabled) {
					log.debug("Performing admin change password with preexpire true");
				}

				Map<String, Object> resetPassMap = new HashMap<String, Object>();
				Map<String, Object> credentials = new HashMap<String, Object>();
				Map<String, Object> password = new HashMap<String, Object>();
				password.put("value", newPassword);
				credentials.put(PASSWORD, password);
				resetPassMap.put("credentials", credentials);
				JSONObject obj = new JSONObject(resetPassMap);
				// The new password is written with an extra POST to the user URL first. The
				// expire_password call that follows then posts {"tempPassword":true}.
				doRestRequest(getRequestURL("read", id), obj.toString(), HTTP_POST);
				url = getRequestURL("adminPassExpire", id);

				finalMap.put("tempPassword", true);

			} else {
				if (isDebugEnabled) {
					log.debug("Performing admin change password with preexpire false");
				}

				Map<String, Object> credentials = new HashMap<String, Object>();
				Map<String, Object> password = new HashMap<String, Object>();
				password.put("value", newPassword);
				credentials.put(PASSWORD, password);
				// The body here becomes {"credentials":{"password":{"value":...}}}, posted to the
				// user URL, which updates only the credential.
				finalMap.put("credentials", credentials);
			}

			JSONObject obj = new JSONObject(finalMap);
			// One final POST for every flow. The payload and URL depend on the branch taken above.
			doRestRequest(url, obj.toString(), HTTP_POST);

		} catch (ConnectorException e) {
			if (isErrorEnabled) {
				log.error("Failed to set the password for the account '" + id + "'. " + e.getMessage(), e);
			}

			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to set the password for the account '" + id + "'. " + e.getMessage(), null, e);
			if (isErrorEnabled) {
				log.error(ex.getMessage(), ex);
			}

			throw ex;
		}
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting setPassword()...");
		}
		return result;
	}

	/**
	 * Appends this connector's features to the list returned by the superclass and returns that
	 * same list.
	 */
	@Override
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		if (isDebugEnabled) {
			log.debug("Entering getSupportedFeatures()...");
		}
		List<Connector.Feature> features = super.getSupportedFeatures(objectType);

		features.add(Connector.Feature.CREATE);
		features.add(Connector.Feature.GET);
		features.add(Connector.Feature.ITERATE);
		features.add(Connector.Feature.UPDATE);
		features.add(Connector.Feature.DELETE);
		features.add(Connector.Feature.ENABLE);
		features.add(Connector.Feature.SET_PASSWORD);
		features.add(Connector.Feature.DISCOVER_SCHEMA);
		if (isDebugEnabled) {
			log.debug("Exiting getSupportedFeatures()...");
		}
		return features;
	}

	/**
	 * Adds the application type to the superclass list. Applications can be read and aggregated
	 * but not created or updated.
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		if (isDebugEnabled) {
			log.debug("Entering getSupportedObjectTypes()...");
		}
		List<String> types = super.getSupportedObjectTypes();
		types.add(OKTA_APPLICATION);
		if (isDebugEnabled) {
			log.debug("Entering getSupportedObjectTypes()...");
		}
		return types;
	}


	/**
	 * Sends one POST with the profile, an optional password and optional group ids. Applications
	 * and roles are applied afterwards because they need the new user id. The method then re-reads
	 * the user to return its final state.
	 */
	private Result createAccount(List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering createAccount()...");
		}
		JSONObject jsonObject = null;
		Result result = new Result(Result.Status.Committed);

		List<Item> lstlAppsAndRoles = new ArrayList<Item>();

		List<String> lstlGroups = new ArrayList<String>();
		Map<String, Object> profileMap = new HashMap<String, Object>();
		Map<String, Object> userAccount = new HashMap<String, Object>();
		// The URL is chosen before the loop, from the activate and password items only.
		String url = getCreateAccountUrl(items);

		if (items != null) {
			for (Item item : items) {
				String itemName = item.getName();
				Object itemValue = item.getValue();

				if (itemValue == null) {
					continue;
				}

				// Every other non-null item goes into the profile as is. The password, activate
				// and entitlement names are handled separately, so they never appear as profile
				// keys.
				if (!specialSchemaAttributes.contains(itemName) && !itemName.equals("*password*")
						&& !itemName.equals(ACTIVATE)) {
					if (isDebugEnabled) {
						log.debug("item Name " + item.getName());
						log.debug("item Value " + itemValue);
					}
					profileMap.put(itemName, itemValue);
				} else {
					if (itemName.equals("*password*")) {
						Map<String, Map<String, String>> creds = new HashMap<String, Map<String, String>>();
						Map<String, String> password = new HashMap<String, String>();

						password.put("value", itemValue.toString());
						creds.put(PASSWORD, password);
						userAccount.put("credentials", creds);
					} else if (itemName.equals(GROUPS)) {
						if (isDebugEnabled) {
							log.debug("item Name " + item.getName());
							log.debug("item Value " + itemValue);
						}
						// A single group comes as a String and several come as a List, so both
						// forms are flattened into one list of group ids.
						if (itemValue instanceof String) {
							lstlGroups.add(itemValue.toString());

						} else {
							lstlGroups.addAll((List<String>) itemValue);
						}
					} else if (itemName.equals(APPLICATIONS) || itemName.equals(ROLES)) {
						if (isDebugEnabled) {
							log.debug("item Name " + item.getName());
							log.debug("item Value " + itemValue);
						}
						lstlAppsAndRoles.add(item);
					}
				}
			}
		}

		// Produces {"profile":{...},"credentials":{"password":{"value":...}},"groupIds":[...]}.
		// credentials and groupIds appear only when supplied, so groups are assigned in the same
		// call that creates the user.
		if (userAccount != null) {
			userAccount.put("profile", profileMap);
			if (!Util.isEmpty(lstlGroups)) {
				userAccount.put("groupIds", lstlGroups);
			}
			jsonObject = new JSONObject(userAccount);
		}

		doRestRequest(url, jsonObject.toString(), HTTP_POST);
		Map user = (Map) JsonUtil.parse(responseBody);
		// The id assigned by Okta is needed for the entitlement calls and the re-read below.
		String id = user.get(ID).toString();

		if (log.isDebugEnabled()) {
			log.debug("Okta ID created for the user : " + user.get(PROFILE) + " as : " + id);
		}

		if (lstlAppsAndRoles.size() > 0) {
			// Failures here are recorded on the individual items; they do not abort the create.
			performGroupEntitlementOperations(id, lstlAppsAndRoles);
		}
		// Re-read so the returned object includes status flags, groups and applications as Okta
		// now reports them.
		userAccount = read(id);
		result.setObject(userAccount);
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting createAccount()...");
		}
		return result;
	}

	/**
	 * Picks the create URL from the items. An activate value that Util.otob turns into false gives
	 * a staged user (activate=false), whatever else is present. Otherwise a password gives
	 * activate=true&nextLogin=changePassword, and no password gives activate=true. For example,
	 * items activate=false plus a password still produce the staged URL, because that check comes
	 * first.
	 */
	private String getCreateAccountUrl(List<Item> items) {
		Object activateValue = getValue(ACTIVATE, items);

		if (activateValue != null) {
			if (!Util.otob(activateValue)) {
				return getRequestURL("createStagedAccount", null);
			}
		}
		if (getValue("*password*", items) != null) {
			return getRequestURL("createActiveAccount", null);
		}
		return getRequestURL("createProvisionedAccount", null);

	}

	/**
	 * Posts a partial profile to the user URL, then applies group, application and role items as
	 * separate calls. Entitlement outcomes are reported only on the items; the returned Result
	 * stays Committed.
	 */
	private Result updateAccount(String id, List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering updateAccount()...");
		}

		JSONObject jsonObject = null;
		Result result = new Result(Result.Status.Committed);
		List<Item> lstlGroupsAppsAndRoles = new ArrayList<Item>();
		Map<String, Object> profileMap = new HashMap<String, Object>();
		Map<String, Object> userAccount = new HashMap<String, Object>();
		String url = getRequestURL("read", id);

		if (items != null) {
			for (Item item : items) {
				String itemName = item.getName();
				Object itemValue = item.getValue();

				if (itemValue == null) {
					continue;
				}
				// status items are excluded from the profile because enable and disable handle
				// status. Groups are deferred here, unlike create, since an existing user cannot
				// take groupIds in the profile update.
				if (!specialSchemaAttributes.contains(itemName) && !itemName.equals("*password*")
						&& !itemName.equals(STATUS)) {
					if (isDebugEnabled) {
						log.debug("item Name " + item.getName());
						log.debug("item Value " + itemValue);
					}
					profileMap.put(itemName, itemValue);
				} else {
					if (itemName.equals("*password*")) {
						Map<String, Map<String, String>> creds = new HashMap<String, Map<String, String>>();
						Map<String, String> password = new HashMap<String, String>();

						password.put("value", itemValue.toString());
						creds.put(PASSWORD, password);
						userAccount.put("credentials", creds);
					} else if (itemName.equals(GROUPS) || itemName.equals(APPLICATIONS) || itemName.equals(ROLES)) {
						if (isDebugEnabled) {
							log.debug("item Name " + item.getName());
							log.debug("item Value " + itemValue);
						}
						lstlGroupsAppsAndRoles.add(item);
					}
				}
			}
		}

		if (userAccount != null) {
			userAccount.put(PROFILE, profileMap);
			jsonObject = new JSONObject(userAccount);
		}

		// The POST carries only the profile keys that were supplied, plus credentials when a
		// password was given.
		doRestRequest(url, jsonObject.toString(), HTTP_POST);
		Map user = (Map) JsonUtil.parse(responseBody);
		if (isDebugEnabled) {
			log.debug("Okta account updated for the user for id : " + id + " . Profile :" + user.get(PROFILE));
		}

		if (!Util.isEmpty(lstlGroupsAppsAndRoles)) {
			performGroupEntitlementOperations(id, lstlGroupsAppsAndRoles);
		}
		if (isDebugEnabled) {
			log.debug("Exiting updateAccount()... " + id);
		}

		return result;
	}

	/**
	 * Creates the group from every non-application item, then assigns applications using the id
	 * Okta returned. The returned object is built from the create response, not from a fresh read.
	 */
	private Result createGroup(List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering createGroup()...");
		}
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> groupProfile = new HashMap<String, Object>();
		List<Item> appItems = new ArrayList<Item>();
		for (Item item : items) {
			String itemName = item.getName();
			Object itemValue = item.getValue();

			if (itemValue == null) {
				continue;
			}

			if (!itemName.equals(APPLICATIONS)) {
				groupProfile.put(itemName, itemValue);
			} else {
				appItems.add(item);
			}
		}

		Map<String, Object> groupMap = new HashMap<String, Object>();
		groupMap.put(PROFILE, groupProfile);
		JSONObject jsonObject = new JSONObject(groupMap);
		doRestRequest(getRequestURL("createGroup", null), jsonObject.toString(), HTTP_POST);
		Map<String, Object> createdGroup = (Map<String, Object>) JsonUtil.parse(responseBody);

		String gid = createdGroup.get(ID).toString();
		if (!Util.isEmpty(appItems)) {
			peformGroupApplicationOperation(gid, appItems);
		}

		result.setObject(prepareGroupRO(createdGroup, config.getSchema(OKTA_GROUP)));
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting createGroup()...");
		}
		return result;
	}

	/**
	 * Loads the current group and overlays the item values onto its profile, so the PUT sends a
	 * complete profile and fields not mentioned keep their values. Application items are applied
	 * afterwards and any failure marks the Result Failed.
	 */
	private Result updateGroup(String id, List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering updateGroup()...");
		}

		Result result = new Result(Result.Status.Committed);
		doRestRequest(getRequestURL("read", id), null, HTTP_GET);
		Map<String, Object> group = (Map<String, Object>) JsonUtil.parse(responseBody);
		Map<String, Object> groupProfile = (Map<String, Object>) group.get(PROFILE);
		List<Item> appItems = new ArrayList<Item>();
		for (Item item : items) {
			String itemName = item.getName();
			Object itemValue = item.getValue();
			if (!itemName.equals(APPLICATIONS)) {
				// Null values are copied too (create skips them), so an item with a null value
				// sends that profile field as null.
				groupProfile.put(itemName, itemValue);
			} else {
				appItems.add(item);
			}
		}

		Map<String, Object> groupMap = new HashMap<String, Object>();
		groupMap.put(PROFILE, groupProfile);
		JSONObject jsonObject = new JSONObject(groupMap);
		doRestRequest(getRequestURL("read", id), jsonObject.toString(), HTTP_PUT);
		if (!Util.isEmpty(appItems)) {
			boolean isSuccess = peformGroupApplicationOperation(id, appItems);
			if (!isSuccess) {
				result.setStatus(Result.Status.Failed);
				result.setMessages(new ArrayList<String>(Arrays.asList("Update of group '" + id + "' failed.")));
			}
		}
		// Re-read after all changes so the returned object reflects the group's applications after
		// the assignment calls.
		result.setObject(read(id));
		if (isDebugEnabled) {
			log.debug("Exting updateGroup()...");
		}
		return result;
	}

	/**
	 * Runs every application item even after one fails, and returns false if any did. Details of
	 * each failure are on that item's result.
	 */
	private boolean peformGroupApplicationOperation(String gid, List<Item> appItems) {
		if (isDebugEnabled) {
			log.debug("Entering peformGroupApplicationOperation()...");
		}

		boolean isSuccess = true;

		for (Item appItem : appItems) {
			if (appItem.getOperation().equals(Item.Operation.Add)) {
				if (!addApplicationToGroup(gid, appItem)) {
					isSuccess = false;
				}
			} else if (appItem.getOperation().equals(Item.Operation.Remove)) {
				if (!removeApplicationFromGroup(gid, appItem)) {
					isSuccess = false;
				}
			} else if (appItem.getOperation().equals(Item.Operation.Set)) {
				if (!setApplicationToGroup(gid, appItem)) {
					isSuccess = false;
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting peformGroupApplicationOperation()...");
		}
		return isSuccess;
	}

	/**
	 * Makes the group's assignments match the requested list. Current apps that are not requested
	 * are unassigned; ones already present are dropped from the request, so only new ones get a
	 * PUT. For example, current [A,B] and requested [B,C] delete A and then add C.
	 */
	private boolean setApplicationToGroup(String gid, Item appItem) {
		if (isDebugEnabled) {
			log.debug("Entering setApplicationToGroup()...");
		}

		List<String> existingAppList = getAppsConnectionsForGroup(gid);
		List<String> requestedList = new ArrayList<String>();

		Object itemValue = appItem.getValue();
		if (itemValue instanceof String) {
			requestedList.add((String) itemValue);
		} else if (itemValue instanceof List) {
			requestedList.addAll((List<String>) itemValue);
		}

		if (!Util.isEmpty(existingAppList)) {
			for (String appId : existingAppList) {
				if (!requestedList.contains(appId)) {
					// Unassignment failures here are not caught, so they propagate out of the
					// update instead of being recorded on the item.
					doRestRequest(getRequestURL("addAppsToGroups", appId, gid), null, HTTP_DELETE);
				} else {
					requestedList.remove(appId);
				}
			}
		}
		// The item's value is replaced with only the apps still to add, so the caller's item is
		// left holding that reduced list.
		appItem.setValue(requestedList);
		boolean isSuccess = addApplicationToGroup(gid, appItem);

		if (isDebugEnabled) {
			log.debug("Exiting setApplicationToGroup()...");
		}
		return isSuccess;
	}

	/**
	 * Unassigns one or several apps from the group. It stops at the first failure, records it on
	 * the item, and leaves earlier removals in place.
	 */
	private boolean removeApplicationFromGroup(String gid, Item appItem) {
		if (isDebugEnabled) {
			log.debug("Entering removeApplicationFromGroup()...");
		}

		Object itemValue = appItem.getValue();
		if (itemValue instanceof String) {
			try {
				// The three-argument URL builder takes the app id as its second argument and the
				// group id as its third, giving /apps/{app}/groups/{group}.
				doRestRequest(getRequestURL("addAppsToGroups", (String) itemValue, gid), null, HTTP_DELETE);
			} catch (Exception e) {

				if (isWarnEnabled) {
					log.warn("Remove application " + itemValue + " for group " + gid + " failed." + e.getMessage());
				}
				Result itemResult = new Result(Result.Status.Failed);
				itemResult.add(e.getMessage());
				itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
				appItem.setResult(itemResult);
				return false;
			}
		} else if (itemValue instanceof List) {
			List<String> appIds = (List<String>) itemValue;
			for (String appId : appIds) {
				try {
					doRestRequest(getRequestURL("addAppsToGroups", appId, gid), null, HTTP_DELETE);
				} catch (Exception e) {
					if (isWarnEnabled) {
						log.warn("Remove application " + itemValue + " for group " + gid + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));

					appItem.setResult(itemResult);
					return false;
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting removeApplicationFromGroup()...");
		}
		return true;
	}

	/**
	 * Assigns each app to the group with a PUT on /apps/{app}/groups/{group}. It stops at the
	 * first failure, keeping earlier assignments and recording the error on the item.
	 */
	private boolean addApplicationToGroup(String gid, Item appItem) {
		if (isDebugEnabled) {
			log.debug("Entering addApplicationToGroup()...");
		}

		Object itemValue = appItem.getValue();
		if (itemValue instanceof String) {
			try {
				doRestRequest(getRequestURL("addAppsToGroups", (String) itemValue, gid), null, HTTP_PUT);
			} catch (Exception e) {

				if (isWarnEnabled) {
					log.warn("Add application " + itemValue + " for group " + gid + " failed." + e.getMessage());
				}
				Result itemResult = new Result(Result.Status.Failed);
				itemResult.add(e.getMessage());
				itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
				appItem.setResult(itemResult);
				return false;
			}
		} else if (itemValue instanceof List) {
			List<String> appIds = (List<String>) itemValue;
			for (String appId : appIds) {
				try {
					doRestRequest(getRequestURL("addAppsToGroups", appId, gid), null, HTTP_PUT);
				} catch (Exception e) {

					if (isWarnEnabled) {
						log.warn("Add application " + itemValue + " for group " + gid + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					appItem.setResult(itemResult);
					return false;
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting addApplicationToGroup()...");
		}
		return true;
	}

	/**
	 * Reads the user's status first. A deprovisioned user is removed with one DELETE; otherwise
	 * two DELETEs go to the same URL. The options are not used.
	 */
	private Result deleteAccount(String url, String id, Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering deleteAccount()...");
		}

		Result result = new Result(Result.Status.Committed);
		String responseJson = getObject(id);

		Map<String, Object> userMap = (Map<String, Object>) JsonUtil.parse(responseJson);
		String status = userMap.get(STATUS).toString();

		if (status.equalsIgnoreCase("DEPROVISIONED")) {
			doRestRequest(url, null, HTTP_DELETE);
		} else {
			// the first delete deprovisions the user, the second one deletes it
			doRestRequest(url, null, HTTP_DELETE);
			if (isDebugEnabled) {
				log.debug("Deprovisioned. Proceeding with delete.");
			}
			doRestRequest(url, null, HTTP_DELETE);
		}
		if (isDebugEnabled) {
			log.debug("Exiting deleteAccount()...");
		}
		return result;
	}

	/**
	 * One DELETE on the group URL. Failures propagate from setResponseBody.
	 */
	private Result deleteGroup(String url, String id, Map<String, Object> options) {
		if (isDebugEnabled) {
			log.debug("Entering deleteGroup()...");
		}

		Result result = new Result(Result.Status.Committed);
		doRestRequest(url, null, HTTP_DELETE);
		result.setStatus(Result.Status.Committed);
		if (isDebugEnabled) {
			log.debug("Exiting deleteGroup()...");
		}
		return result;
	}

	/**
	 * Copies the top-level read-only attributes (null where the user object lacks them) and the
	 * profile keys listed in the schema into the record, then fetches role types when the schema
	 * lists roles.
	 */
	private void getProfileInfo(Map<String, Object> roMap, Map<String, Object> account, Schema schema) {
		if (isDebugEnabled) {
			log.debug("Entering getProfileInfo()...");
		}

		List<String> accountSchemaAttributes = null;
		if (schema != null) {
			accountSchemaAttributes = schema.getAttributeNames();
		}

		for (String readOnlyAttr : accountReadOnlySchemaAttributes) {
			roMap.put(readOnlyAttr, account.get(readOnlyAttr));
		}

		Map<String, String> accoutProfileMap = (Map<String, String>) account.get(PROFILE);
		// Profile values are stored as they come from the JSON, so numbers, booleans and lists
		// pass through despite the String type on the map.
		for (String key : accoutProfileMap.keySet()) {
			if (accountSchemaAttributes.contains(key)) {
				roMap.put(key, accoutProfileMap.get(key));
			}
		}

		if (accountSchemaAttributes.contains(ROLES)) {
			roMap.put(ROLES, generateRoleList((String) account.get(ID)));
		}
		if (isDebugEnabled) {
			log.debug("Entering getProfileInfo()...");
		}
	}

	/**
	 * Returns the raw JSON of the object at the current schema type's read URL. enable and
	 * deleteAccount parse its status.
	 */
	private String getObject(String id) {
		if (isDebugEnabled) {
			log.debug("Entering getObject()...");
		}

		doRestRequest(getRequestURL("read", id), null, HTTP_GET);
		if (isDebugEnabled) {
			log.debug("Entering getObject()...");
		}
		return responseBody;
	}

	/**
	 * Maps the Okta status to the *disabled* and *locked* flags. DEPROVISIONED, SUSPENDED and
	 * STAGED count as disabled, and LOCKED_OUT counts as locked. Every other status, such as
	 * ACTIVE or PASSWORD_EXPIRED, sets both flags false. The map must contain a status value.
	 */
	private void setIIQStatus(Map<String, Object> account) {
		if (isDebugEnabled) {
			log.debug("Entering setIIQStatus()...");
		}

		String status = account.get(STATUS).toString();
		if (status.equalsIgnoreCase("DEPROVISIONED") || status.equalsIgnoreCase("SUSPENDED")
				|| status.equalsIgnoreCase("STAGED")) {

			account.put("*disabled*", true);
			account.put("*locked*", false);
		} else if (status.equalsIgnoreCase("LOCKED_OUT")) {
			account.put("*locked*", true);
			account.put("*disabled*", false);
		} else {
			account.put("*disabled*", false);
			account.put("*locked*", false);
		}
		if (isDebugEnabled) {
			log.debug("Exiting setIIQStatus()...");
		}

	}

	/**
	 * Adds the read-only attributes as single-valued strings, then roles, groups and applications
	 * as managed entitlements. Groups and applications point at their object types so entitlements
	 * can be linked to group and application objects.
	 */
	private void handleNonProfileAttributes(Schema accountSchema) {
		if (isDebugEnabled) {
			log.debug("Entering handleNonProfileAttributes()...");
		}
		Schema.Attribute attr = null;
		for (String attrName : accountReadOnlySchemaAttributes) {
			attr = new Schema.Attribute(attrName, Schema.Type.STRING);
			accountSchema.addAttribute(attr);
		}

		attr = new Schema.Attribute(ROLES, Schema.Type.STRING, null, true);
		attr.setEntitlement(true);
		attr.setManaged(true);
		accountSchema.addAttribute(attr);

		attr = new Schema.Attribute(GROUPS, Schema.Type.STRING, null, true);
		attr.setEntitlement(true);
		attr.setManaged(true);
		attr.setSchemaObjectType(OKTA_GROUP);
		accountSchema.addAttribute(attr);

		attr = new Schema.Attribute(APPLICATIONS, Schema.Type.STRING, null, true);
		attr.setEntitlement(true);
		attr.setManaged(true);
		attr.setSchemaObjectType(OKTA_APPLICATION);
		accountSchema.addAttribute(attr);

		if (isDebugEnabled) {
			log.debug("Exiting handleNonProfileAttributes()...");
		}
	}

	/**
	 * Adds one attribute for each schema property except the fixed non-profile names. An array
	 * property becomes multi-valued with its element type:
	 * {"type":"array","items":{"type":"integer"}} becomes a multi-valued INT. A property with no
	 * type keeps the attribute's default type.
	 */
	private void generateSchema(Map<String, Object> properties, Schema accountSchema) {
		if (isDebugEnabled) {
			log.debug("Entering generateSchema()...");
		}

		if (!Util.isEmpty(properties)) {

			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				Schema.Attribute schemaAttr = new Schema.Attribute();
				// Names are trimmed before the skip check and before being stored, so surrounding
				// spaces in the schema document do not create a separate attribute.
				String attrName = entry.getKey().trim();
				if (isDebugEnabled) {
					log.debug("Attribute Name " + attrName);
				}
				if (accountNonProfileSchemaAttributes.contains(attrName)) {
					if (isDebugEnabled) {
						log.debug("Skipped attribute Name " + attrName);
					}
					continue;
				}

				schemaAttr.setName(attrName);
				Map<String, Object> value = (Map<String, Object>) entry.getValue();

				if (value.containsKey(TYPE)) {

					String type = (String) value.get(TYPE);

					if (ARRAY.equalsIgnoreCase(type)) {
						Map<String, Object> items = (Map<String, Object>) value.get(ITEMS);

						if (!Util.isEmpty(items)) {
							String arrayType = (String) items.get(TYPE);
							if (Util.isNotNullOrEmpty(arrayType)) {
								schemaAttr.setType(populateSchemaType(arrayType));
							}
						}
						schemaAttr.setMulti(true);
					} else if (Util.isNotNullOrEmpty(type)) {
						schemaAttr.setType(populateSchemaType(type));
					}
				}
				accountSchema.addAttribute(schemaAttr);
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting generateSchema()...");
		}
	}

	/**
	 * Maps JSON schema types case-insensitively: "Integer" becomes INT and "number" becomes LONG.
	 * An unknown type, such as "object", falls back to STRING.
	 */
	private Schema.Type populateSchemaType(String type) {
		if (isDebugEnabled) {
			log.debug("Entering populateSchemaType()...");
		}
		switch (type.toLowerCase()) {
		case "string":
			return Schema.Type.STRING;
		case "number":
			return Schema.Type.LONG;
		case "integer":
			return Schema.Type.INT;
		case "boolean":
			return Schema.Type.BOOLEAN;
		default:
			return Schema.Type.STRING;
		}
	}

	/**
	 * Called at the start of every public operation, so config changes apply to the next call
	 * without a new instance. It also rebuilds the endpoint map and the read-only lists.
	 */
	private void getConfigParam() {
		if (isDebugEnabled) {
			log.debug("Entering getConfigParam()...");
		}
		host = getRequiredString(HOST);
		apiToken = getRequiredString(API_TOKEN);
		// A missing pageSize falls back to 200, which then appears as limit=200 in the listing
		// URLs.
		pageSize = getInt(PAGE_SIZE, 200);

		if (isDebugEnabled) {
			log.debug("Host " + host);
			log.debug("pageSize " + pageSize);
		}

		getEndPointMap();
		getReadOnlyAttributes();

		if (isDebugEnabled) {
			log.debug("Exiting getConfigParam()...");
		}
	}

	/**
	 * Config lists replace the defaults wholesale. The group list is static, so an override made
	 * by one instance is seen by every instance in the JVM.
	 */
	private void getReadOnlyAttributes() {
		if (isDebugEnabled) {
			log.debug("Entering getReadOnlyAttributes()...");
		}

		accountReadOnlySchemaAttributes = config.getAttribute(ATTR_ACCOUNT_READ_ONLY) != null
				? (List<String>) config.getAttribute(ATTR_ACCOUNT_READ_ONLY)
				: accountReadOnlySchemaAttributes;

		groupReadOnlySchemaAttributes = config.getAttribute(ATTR_GROUP_READ_ONLY) != null
				? (List<String>) config.getAttribute(ATTR_GROUP_READ_ONLY)
				: groupReadOnlySchemaAttributes;

		if (isDebugEnabled) {
			log.debug("Exiting getReadOnlyAttributes()...");
		}
	}

	/**
	 * Starts from the defaults on every call, then overlays config entries by key, so an override
	 * map with only a users entry leaves the other endpoints at their defaults.
	 */
	private void getEndPointMap() {
		if (isDebugEnabled) {
			log.debug("Entering getEndPointMap()...");
		}
		restEndPointMap = createDefaultEndPointmap();

		Map<String, String> endpointsMap = (Map<String, String>) config.getAttribute(REST_ENDPOINT_MAP);
		if (!Util.isEmpty(endpointsMap)) {
			if (isDebugEnabled) {
				log.debug("Configuring endpoint map");
			}
			restEndPointMap.putAll(endpointsMap);
		}

		if (isDebugEnabled) {
			log.debug("Final Endpoint Map " + restEndPointMap.toString());
		}

		if (isDebugEnabled) {
			log.debug("Exiting from getEndPointMap()...");
		}
	}

	private Map<String, String> createDefaultEndPointmap() {
		if (isDebugEnabled) {
			log.debug("Entering createDefaultEndPointmap()...");
		}
		Map<String, String> defaultEndPointMap = new HashMap<String, String>();
		defaultEndPointMap.put(CURRENT_USER, CURRENT_USER_ENDPOINT);
		defaultEndPointMap.put(USERS, USER_ENDPOINT);
		defaultEndPointMap.put(GROUPS, GROUPS_ENDPOINT);
		defaultEndPointMap.put(APPS, APPS_ENDPOINT);
		defaultEndPointMap.put(SCHEMAS, SCHEMA_ENDPOINT);
		defaultEndPointMap.put(LOGS, LOGS_ENDPOINT);
		defaultEndPointMap.put(AUTH, AUTH_ENDPOINT);

		if (isDebugEnabled) {
			log.debug("Exiting from createDefaultEndPointmap()...");
		}
		return defaultEndPointMap;
	}

	/**
	 * Builds the caches that account records are filled from. Delta mode scans the system log for
	 * changes; full mode lists every group and app with its members. Only the entitlement
	 * attributes present in the account schema are cached.
	 */
	private void createCache() {
		log.debug("Entering createCache()... ");

		// Also sets the shared schema field, which read URLs and record building use during the
		// run.
		schema = config.getSchema("account");
		List<String> accountSchemaAttributes = schema.getAttributeNames();

		if (isDeltaEnabled()) {
			usersConnectedTogroup = new HashMap<String, List<String>>();
			usersConnectedToApplication = new HashMap<String, List<String>>();
			usersConnectedToRoles = new HashMap<String, List<String>>();

			if (!Util.isEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
				// Filtered users are gathered first because the deletion and membership scans
				// consult them when an account filter is set.
				getUsers();
			}

			// Deletions are gathered before the membership scans, which subtract deleted users
			// before fetching memberships.
			getDeletedUsers();

			if (accountSchemaAttributes.contains(GROUPS)) {
				if (Util.isNotNullOrEmpty(config.getString(GROUP_AGG_FILTER))) {
					// The filtered group set must exist before the user group lookups run, since
					// they keep only groups in it.
					cacheFilteredGroups();
				}
				cacheUsersForModifiedBuiltInGroups();
				cacheUsersForModifiedAppGroups();
			}
			if (accountSchemaAttributes.contains(APPLICATIONS)) {
				cacheUsersForModifiedApps();
			}

			if (accountSchemaAttributes.contains(ROLES)) {
				cacheUsersForModifiedRoles();
			}
		} else {
			groupCache = new HashMap<String, List<String>>();
			if (accountSchemaAttributes.contains(GROUPS)) {
				populateGroupMembershipsCache();
			}

			appCache = new HashMap<String, List<String>>();
			if (accountSchemaAttributes.contains(APPLICATIONS)) {
				populateAppMembershipCache();
			}
		}
		log.debug("Exiting from createCache()...");
	}

	/**
	 * Fetches one page at the current aggregation URL and shapes each item for the current object
	 * type. Records are keyed by id, so duplicates on a page collapse and the order is not kept.
	 * On the last delta page it appends cached delta records up to pageSize.
	 */
	private Map<String, Map<String, Object>> getNextBlock() {
		if (log.isDebugEnabled()) {
			log.debug("Entering getNextBlock()...");
		}
		Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String, Object>>();

		if (Util.isNullOrEmpty(aggregationUrl)) {
			aggregationUrl = getRequestURL("aggregationURL", null);
		}
		doRestRequest(aggregationUrl, null, HTTP_GET);

		// The next link is read immediately, because building account records can send more
		// requests (roles, for example), and each one replaces responseHeaders.
		aggregationUrl = getNextBlockLink();
		List<Map<String, Object>> lstlItems = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

		if (!Util.isEmpty(lstlItems)) {
			if ("account".equals(getObjectType())) {
				schema = config.getSchema("account");
				for (Map<String, Object> account : lstlItems) {
					// In delta mode prepareAccountRO removes each emitted user from the delta
					// caches, so populateDeltaUsersMap later builds records only for users the
					// lastUpdated search did not return.
					dataMap.put((String) account.get(ID), prepareAccountRO(account, schema));
				}
			} else if (OKTA_GROUP.equals(getObjectType())) {
				schema = config.getSchema(OKTA_GROUP);
				for (Map<String, Object> group : lstlItems) {
					dataMap.put((String) group.get(ID), prepareGroupRO(group, schema));
				}
			} else if (OKTA_APPLICATION.equals(getObjectType())) {
				schema = config.getSchema(OKTA_APPLICATION);
				for (Map<String, Object> app : lstlItems) {
					dataMap.put((String) app.get(ID), prepareAppRO(app, schema));
				}
			}
		}

		// Runs only when no next link exists, so delta-only users are consolidated once the main
		// search is exhausted.
		if (Util.isNullOrEmpty(aggregationUrl) && isDeltaEnabled()) {
			populateDeltaUsersMap();
			dataMap = getDeltaAggUsers(dataMap);
		}

		if (!Util.isEmpty(groupsConnectedToApps)) {
			dataMap = getDeltaAggGroups(dataMap);
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getNextBlock()...");
		}

		return dataMap;
	}

	/**
	 * Merges the group, application and role delta caches into one record per user, then adds
	 * deletion records. For example, a user in the group and role caches gets one record {groups,
	 * roles, id, incomplete, finalUpdate}. Matched keys are removed from the later lists so each
	 * user is visited once.
	 */
	private void populateDeltaUsersMap() {
		if (isDebugEnabled) {
			log.debug("Entering populateDeltaUsersMap()...");
		}

		/** Consolidating modifications on users in a Map. **/
		deltaUsersMap = new ConcurrentHashMap<String, Map<String, Object>>();

		// Key sets are copied into lists so keys can be removed from the lists and caches while
		// the loops run.
		List<String> userToGroupsList = new ArrayList<String>(usersConnectedTogroup.keySet());
		List<String> userToAppsList = new ArrayList<String>(usersConnectedToApplication.keySet());
		List<String> userToRolesList = new ArrayList<String>(usersConnectedToRoles.keySet());

		for (String key : userToGroupsList) {
			log.debug("User " + key + " Connected Group " + usersConnectedTogroup.get(key));

			Map<String, Object> objectMap = new HashMap<String, Object>();
			objectMap.put(GROUPS, usersConnectedTogroup.get(key));

			if (userToAppsList.contains(key)) {
				objectMap.put(APPLICATIONS, usersConnectedToApplication.get(key));
				userToAppsList.remove(key);
				usersConnectedToApplication.remove(key);
			}
			if (userToRolesList.contains(key)) {
				objectMap.put(ROLES, usersConnectedToRoles.get(key));
				userToRolesList.remove(key);
				usersConnectedToRoles.remove(key);
			}

			objectMap.put(ID, key);
			objectMap.put(INCOMPLETE, true);
			objectMap.put(FINAL_UPDATE, true);
			deltaUsersMap.put(key, objectMap);
		}

		for (String key : userToAppsList) {
			if (isDebugEnabled) {
				log.debug("User " + key + " Connected Application " + usersConnectedToApplication.get(key));
			}

			Map<String, Object> objectMap = new HashMap<String, Object>();
			objectMap.put(APPLICATIONS, usersConnectedToApplication.get(key));

			if (userToRolesList.contains(key)) {
				objectMap.put(ROLES, usersConnectedToRoles.get(key));
				userToRolesList.remove(key);
				usersConnectedToRoles.remove(key);
			}

			objectMap.put(ID, key);
			objectMap.put(INCOMPLETE, true);
			objectMap.put(FINAL_UPDATE, true);
			deltaUsersMap.put(key, objectMap);
		}

		for (String key : userToRolesList) {
			if (isDebugEnabled) {
				log.debug("User " + key + " Connected role  " + usersConnectedToRoles.get(key));
			}

			Map<String, Object> objectMap = new HashMap<String, Object>();
			objectMap.put(ROLES, usersConnectedToRoles.get(key));

			objectMap.put(ID, key);
			objectMap.put(INCOMPLETE, true);
			objectMap.put(FINAL_UPDATE, true);
			deltaUsersMap.put(key, objectMap);
		}

		// Deletion records are put last, so for the same id they replace any membership record
		// built above.
		for (String userId : deletedUsers) {
			Map<String, Object> objectMap = new HashMap<String, Object>();
			objectMap.put(ID, userId);
			objectMap.put(DELETED, true);
			deltaUsersMap.put(userId, objectMap);
		}

		if (isDebugEnabled) {
			log.debug("Exiting from populateDeltaUsersMap()...");
		}
	}

	/**
	 * Appends one record per remaining group, holding its changed applications, and removes it
	 * from the cache so it is not emitted again. Nothing is appended when the block already holds
	 * pageSize entries.
	 */
	private Map<String, Map<String, Object>> getDeltaAggGroups(Map<String, Map<String, Object>> dataMap) {

		if (isDebugEnabled) {
			log.debug("Entering getDeltaAggGroups()...");
		}

		int mapSize = dataMap.size();

		for (Map.Entry<String, List<String>> entry : groupsConnectedToApps.entrySet()) {
			if (mapSize >= pageSize) {
				break;
			}

			String groupId = entry.getKey();
			Map<String, Object> objectMap = new HashMap<String, Object>();
			objectMap.put(APPLICATIONS, groupsConnectedToApps.get(groupId));
			objectMap.put(ID, groupId);
			objectMap.put(INCOMPLETE, true);
			groupsConnectedToApps.remove(groupId);
			dataMap.put(groupId, objectMap);
		}
		if (isDebugEnabled) {
			log.debug("Exiting from getDeltaAggGroups()...");
		}

		return dataMap;
	}

	/**
	 * Moves delta records into the block until it reaches pageSize entries. With pageSize 200 and
	 * 150 entries already on the page, up to 50 are moved and the rest wait for later hasNext
	 * calls.
	 */
	private Map<String, Map<String, Object>> getDeltaAggUsers(Map<String, Map<String, Object>> dataMap) {
		if (isDebugEnabled) {
			log.debug("Entering getDeltaAggUsers()...");
		}

		int mapSize = dataMap.size();

		for (Map.Entry<String, Map<String, Object>> deltaUsers : deltaUsersMap.entrySet()) {
			if (mapSize >= pageSize) {
				break;
			}
			dataMap.put(deltaUsers.getKey(), deltaUsers.getValue());
			// Removing while iterating is allowed because deltaUsersMap is a ConcurrentHashMap
			// with weakly consistent iterators.
			deltaUsersMap.remove(deltaUsers.getKey());
			mapSize = mapSize + 1;
		}

		if (isDebugEnabled) {
			log.debug("Exiting from getDeltaAggUsers()...");
		}
		return dataMap;
	}

	/**
	 * Returns the URL from a Link header whose second part is rel="next", with the surrounding
	 * angle brackets stripped, so <U>; rel="next" yields U. Each Link header is checked on its
	 * own, so a self link in another header does not hide the next one. Null means no more pages,
	 * which ends every paging loop.
	 */
	private String getNextBlockLink() {
		if (isDebugEnabled) {
			log.debug("Entring getNextBlockLink()...");
		}
		String nextLink = null;

		for (Header header : responseHeaders) {

			if ("Link".equalsIgnoreCase(header.getName().trim())) {

				String[] array = header.getValue().split(";");

				if (array.length >= 2 && array[1].trim().equalsIgnoreCase("rel=\"next\"")) {
					nextLink = array[0].trim().substring(1, array[0].length() - 1);
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting from getNextBlockLink()..." + nextLink);
		}
		return nextLink;
	}

	/**
	 * Validation method for delta aggregation. Returns true if all the conditions
	 * are satisfied.
	 */
	public boolean isDeltaEnabled() {
		// True only when delta aggregation is switched on, a last account aggregation time has
		// been stored, and the object type is account. A first run with no stored time therefore
		// does a full aggregation.
		boolean isDelta = false;
		if (config.getBoolean(DELTA_AGGREGATION)
				&& !Util.isEmpty(config.getString(LAST_ACCOUNT_AGGREGATION_DATE_TIME)) && "account".equals(objectType)) {
			isDelta = true;
		}
		return isDelta;
	}

	/**
	 * Pages through successful user deletion events logged since the last account aggregation,
	 * collecting the ids of User targets. With an account filter configured, only ids in
	 * filteredUsers count. An empty page ends the scan.
	 */
	private void getDeletedUsers() {

		if (isDebugEnabled) {
			log.debug("Entering getDeletedUsers()...");
		}
		deletedUsers = new HashSet<String>();

		String deletedUsersUrl = null;
		List<Map<String, Object>> list = null;
		deletedUsersUrl = getRequestURL("deltaDelUsersLogs", null);

		while (Util.isNotNullOrEmpty(deletedUsersUrl)) {
			doRestRequest(deletedUsersUrl, null, HTTP_GET);
			deletedUsersUrl = getNextBlockLink();

			list = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (Util.isEmpty(list)) {
				break;
			}

			for (Map<String, Object> mapObject : list) {
				List<Map<String, Object>> targetmap = (List<Map<String, Object>>) mapObject.get(TARGET);
				for (Map<String, Object> targetValue : targetmap) {
					String userID = (String) targetValue.get(ID);

					String type = (String) targetValue.get(TYPE);

					if (type.equals(LOGS_USER)) {
						if (isDeltaEnabled() && !Util.isEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
							if (!Util.isEmpty(filteredUsers) && filteredUsers.contains(userID)) {
								deletedUsers.add(userID);
							}
						} else {
							deletedUsers.add(userID);
						}
					}

				}
			}

		}

		if (isDebugEnabled) {
			log.debug("Exiting from getDeletedUsers()...");
		}

	}

	/**
	 * Collects the ids of every user matching the account filter into filteredUsers, following
	 * next links. The set is created on the first match and stays null when nothing matches, which
	 * makes the filtered scans skip every user.
	 */
	private void getUsers() {
		if (isDebugEnabled) {
			log.debug("Entering getUsers()...");
		}

		String getUserQueryString = null;
		List<Map<String, Object>> userList = null;

		getUserQueryString = getRequestURL("getUserWithFilter", null);

		while (Util.isNotNullOrEmpty(getUserQueryString)) {

			doRestRequest(getUserQueryString, null, HTTP_GET);
			getUserQueryString = getNextBlockLink();
			userList = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			for (Map<String, Object> account : userList) {

				String userID = (String) account.get(ID);

				if (!Util.isEmpty(userID)) {
					if (Util.isEmpty(filteredUsers)) {
						filteredUsers = new HashSet<String>();
						filteredUsers.add(userID);
					} else {
						filteredUsers.add(userID);
					}
				}

			}

		}

		if (isDebugEnabled) {
			log.debug("Exiting from getUsers()...");
		}
	}

	/**
	 * Finds users whose group memberships were added or removed since the last run, drops deleted
	 * users, then fetches each remaining user's complete current group list into the delta cache.
	 */
	private void cacheUsersForModifiedBuiltInGroups() {
		if (isDebugEnabled) {
			log.debug("Entering cacheUsersForModifiedBuiltInGroups()...");
		}
		Set<String> groupsModifiedUsers = new HashSet<String>();
		String usrModifiedBuiltInGrpUrl = null;
		List<Map<String, Object>> grpList = null;

		usrModifiedBuiltInGrpUrl = getRequestURL("deltaAggLogs", null);

		while (Util.isNotNullOrEmpty(usrModifiedBuiltInGrpUrl)) {
			doRestRequest(usrModifiedBuiltInGrpUrl, null, HTTP_GET);
			usrModifiedBuiltInGrpUrl = getNextBlockLink();
			grpList = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (Util.isEmpty(grpList)) {
				break;
			}

			for (Map<String, Object> mapObject : grpList) {
				List<Map<String, Object>> targetmap = (List<Map<String, Object>>) mapObject.get(TARGET);
				for (Map<String, Object> targetValue : targetmap) {
					String userID = (String) targetValue.get(ID);

					String type = (String) targetValue.get(TYPE);

					if (type.equals(LOGS_USER)) {
						if (isDeltaEnabled() && !Util.isEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
							if (!Util.isEmpty(filteredUsers) && filteredUsers.contains(userID)) {
								groupsModifiedUsers.add(userID);
							}
						} else {
							groupsModifiedUsers.add(userID);
						}
					}

				}
			}
		}

		groupsModifiedUsers.removeAll(deletedUsers);
		getGroupsConnectedToUsers(groupsModifiedUsers);

		if (isDebugEnabled) {
			log.debug("Exiting from cacheUsersForModifiedBuiltInGroups()...");
		}

	}

	/**
	 * Same scan as for group membership events, but over successful app.user_management events
	 * with User targets. The users found also get their full group lists refreshed.
	 */
	private void cacheUsersForModifiedAppGroups() {
		if (isDebugEnabled) {
			log.debug("Entering cacheUsersForModifiedAppGroups()...");
		}

		Set<String> appGroupsModifiedUsers = new HashSet<String>();
		String usrModifiedAppGrpUrl = null;
		List<Map<String, Object>> usersModifiedfAppGrpList = null;
		usrModifiedAppGrpUrl = getRequestURL("deltaAppGroupsAggLogs", null);

		while (Util.isNotNullOrEmpty(usrModifiedAppGrpUrl)) {

			doRestRequest(usrModifiedAppGrpUrl, null, HTTP_GET);

			usrModifiedAppGrpUrl = getNextBlockLink();
			usersModifiedfAppGrpList = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (Util.isEmpty(usersModifiedfAppGrpList)) {
				break;
			}

			for (Map<String, Object> mapObject : usersModifiedfAppGrpList) {

				List<Map<String, Object>> targetmap = (List<Map<String, Object>>) mapObject.get(TARGET);
				for (Map<String, Object> targetValue : targetmap) {
					String userID = (String) targetValue.get(ID);
					String type = (String) targetValue.get(TYPE);

					if (type.equals(LOGS_USER)) {
						if (isDeltaEnabled() && !Util.isEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
							if (!Util.isEmpty(filteredUsers) && filteredUsers.contains(userID)) {
								appGroupsModifiedUsers.add(userID);
							}
						} else {
							appGroupsModifiedUsers.add(userID);
						}
					}

				}

			}
		}

		appGroupsModifiedUsers.removeAll(deletedUsers);
		getGroupsConnectedToUsers(appGroupsModifiedUsers);

		if (isDebugEnabled) {
			log.debug("Exiting from cacheUsersForModifiedAppGroups()...");
		}
	}

	/**
	 * Lists the groups that match the group filter, using the same URL as the full membership
	 * cache, and records their ids in filteredGroups.
	 */
	private void cacheFilteredGroups() {
		if (isDebugEnabled) {
			log.debug("Entering cacheGroupsSastifyGroupFilter()... ");
		}
		String groupsUrlString = getRequestURL("aggGroupMembership", null);

		while (Util.isNotNullOrEmpty(groupsUrlString)) {

			doRestRequest(groupsUrlString, null, HTTP_GET);

			groupsUrlString = getNextBlockLink();
			List<Map<String, Object>> grpList = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (!Util.isEmpty(grpList)) {
				for (Map<String, Object> group : grpList) {
					String groupID = (String) group.get(ID);
					if (filteredGroups == null) {
						filteredGroups = new HashSet<String>();
						filteredGroups.add(groupID);
					} else {
						filteredGroups.add(groupID);
					}
				}

			}

		}

		if (isDebugEnabled) {
			log.debug("Exiting from cacheGroupsSastifyGroupFilter()...");
		}

	}

	/**
	 * For each user, pages through /users/{id}/groups and merges the group ids into the delta
	 * cache. A user that no longer exists is skipped. An empty page records null, meaning no
	 * groups. With a group filter configured, only groups in filteredGroups are kept, and a page
	 * that keeps none records nothing.
	 */
	private void getGroupsConnectedToUsers(Set<String> groupsModifiedUsers) {
		if (isDebugEnabled) {
			log.debug("Entering getGroupsConnectedToUsers()...");
		}

		for (String userId : groupsModifiedUsers) {

			String url = getRequestURL("deltaAggGetGroups", userId);

			String groupFilter = config.getString(GROUP_AGG_FILTER);

			while (Util.isNotNullOrEmpty(url)) {
				try {
					doRestRequest(url, null, HTTP_GET);
				} catch (ObjectNotFoundException e) {
					if (isDebugEnabled) {
						log.debug("User not found ");
					}
					break;
				}
				url = getNextBlockLink();

				List<Map<String, Object>> lstlResponseMap = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

				if (Util.isEmpty(lstlResponseMap)) {
					usersConnectedTogroup.put(userId, null);
					continue;
				}

				Set<String> groupsSet = new HashSet<String>();
				for (Map<String, Object> mapObject : lstlResponseMap) {
					String gid = (String) mapObject.get(ID);
					if (Util.isNotNullOrEmpty(groupFilter)) {
						if (!Util.isEmpty(filteredGroups) && filteredGroups.contains(gid)) {
							groupsSet.add(gid);
						}
					} else {
						groupsSet.add(gid);
					}
				}

				if (!Util.isEmpty(groupsSet)) {
					List<String> groupList = new ArrayList<String>(groupsSet);
					addMemberShiptoCache(usersConnectedTogroup, userId, groupList);
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from getGroupsConnectedToUsers()...");
		}
	}

	/**
	 * Finds users whose application assignments were added or removed since the last run, drops
	 * deleted users, and refreshes their full application lists.
	 */
	private void cacheUsersForModifiedApps() {
		if (isDebugEnabled) {
			log.debug("Entering cacheUsersForModifiedApps()...");
		}

		String usrModifiedAppUrl = getRequestURL("deltaAggLogsApps", null);
		Set<String> usersModifiedApp = new HashSet<String>();

		while (Util.isNotNullOrEmpty(usrModifiedAppUrl)) {
			doRestRequest(usrModifiedAppUrl, null, HTTP_GET);
			usrModifiedAppUrl = getNextBlockLink();
			List<Map<String, Object>> lstlUserIds = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (lstlUserIds.isEmpty()) {
				break;
			}
			for (Map<String, Object> userDetailsMap : lstlUserIds) {
				List<Map<String, Object>> targetMap = (List<Map<String, Object>>) userDetailsMap.get(TARGET);
				for (Map<String, Object> targetValue : targetMap) {
					String userID = (String) targetValue.get(ID);
					String type = (String) targetValue.get(TYPE);

					if (type.equals(LOGS_USER)) {
						if (isDeltaEnabled() && !Util.isEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
							if (!Util.isEmpty(filteredUsers) && filteredUsers.contains(userID)) {
								usersModifiedApp.add(userID);
							}
						} else {
							usersModifiedApp.add(userID);
						}

					}

				}
			}
		}
		usersModifiedApp.removeAll(deletedUsers);

		getApplicationConnectedUser(usersModifiedApp);
		if (isDebugEnabled) {
			log.debug("Exiting cacheUsersForModifiedApps()...");
		}
	}

	/**
	 * For each user, lists the apps filtered by user.id and merges their ids into the delta cache.
	 * A 404 object-not-found skips the user, and an empty page records null.
	 */
	private void getApplicationConnectedUser(Set<String> usersModifiedApp) {
		if (isDebugEnabled) {
			log.debug("Entering getApplicationConnectedUser()...");
		}

		for (String userId : usersModifiedApp) {
			String url = getRequestURL("deltaAggGetApps", userId);
			while (Util.isNotNullOrEmpty(url)) {
				try {
					doRestRequest(url, null, HTTP_GET);
				} catch (ObjectNotFoundException e) {
					if (isDebugEnabled) {
						log.debug("User not found ");
					}
					break;
				}
				url = getNextBlockLink();
				List<Map<String, Object>> objectMap = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

				if (Util.isEmpty(objectMap)) {
					usersConnectedToApplication.put(userId, null);
					continue;
				}

				List<String> apps = new ArrayList<String>();
				for (Map<String, Object> mapObject : objectMap) {
					Object appValue = mapObject.get(ID);
					apps.add(appValue.toString());
				}
				addMemberShiptoCache(usersConnectedToApplication, userId, apps);
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting from getApplicationConnectedUser()...");
		}

	}

	/**
	 * Finds users granted or revoked privileges since the last run, drops deleted users, and
	 * refreshes their full role lists.
	 */
	private void cacheUsersForModifiedRoles() {
		if (isDebugEnabled) {
			log.debug("Entering cacheUsersForModifiedRoles()...");
		}
		Set<String> usersModifiedRoles = new HashSet<String>();
		String usrModifiedRoleUrl = getRequestURL("deltaAggLogsRoles", null);

		while (Util.isNotNullOrEmpty(usrModifiedRoleUrl)) {
			doRestRequest(usrModifiedRoleUrl, null, HTTP_GET);
			usrModifiedRoleUrl = getNextBlockLink();
			List<Map<String, Object>> lstlUserIds = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (lstlUserIds.isEmpty()) {
				break;
			}
			for (Map<String, Object> userDetails : lstlUserIds) {
				List<Map<String, Object>> targetmap = (List<Map<String, Object>>) userDetails.get(TARGET);
				for (Map<String, Object> targetValue : targetmap) {
					String userID = (String) targetValue.get(ID);
					String type = (String) targetValue.get(TYPE);

					if (type.equals(LOGS_USER)) {
						if (isDeltaEnabled() && !Util.isEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
							if (!Util.isEmpty(filteredUsers) && filteredUsers.contains(userID)) {
								usersModifiedRoles.add(userID);
							}
						} else {
							usersModifiedRoles.add(userID);
						}
					}

				}
			}

		}
		usersModifiedRoles.removeAll(deletedUsers);

		getRolesConnectedUser(usersModifiedRoles);
		if (isDebugEnabled) {
			log.debug("Exiting from cacheUsersForModifiedRoles()...");
		}

	}

	/**
	 * Stores roles by type, not by role id, matching generateRoleList. Role values therefore
	 * compare the same way in full and delta mode, and removeEntitlements maps types back to ids.
	 */
	private void getRolesConnectedUser(Set<String> usersModifiedRoles) {
		if (isDebugEnabled) {
			log.debug("Entering getRolesConnectedUser()...");
		}

		for (String userId : usersModifiedRoles) {
			String url = getRequestURL("getRoles", userId);
			while (Util.isNotNullOrEmpty(url)) {
				try {
					doRestRequest(url, null, HTTP_GET);
				} catch (ObjectNotFoundException e) {
					if (isDebugEnabled) {
						log.debug("User not found ");
					}
					break;
				}
				url = getNextBlockLink();

				List<Map<String, Object>> objectMap = (List<Map<String, Object>>) JsonUtil.parse(responseBody);
				if (Util.isEmpty(objectMap)) {
					usersConnectedToRoles.put(userId, null);
					continue;
				}

				List<String> roles = new ArrayList<String>();
				for (Map<String, Object> mapObject : objectMap) {
					Object roleValue = mapObject.get(TYPE);
					roles.add(roleValue.toString());
				}
				addMemberShiptoCache(usersConnectedToRoles, userId, roles);
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from getRolesConnectedUser()...");
		}

	}

	/**
	 * Collects every target id of group-to-app assignment events logged since the last group
	 * aggregation, treating those ids as application ids, then records which groups each of those
	 * apps is assigned to.
	 */
	private void cacheAppsModifiedGroups() {
		if (isDebugEnabled) {
			log.debug("Entering cacheAppsModifiedGroups()...");
		}

		Set<String> appsModifiedGroups = new HashSet<String>();
		String eventsUrl = null;
		List<Map<String, Object>> list = null;
		eventsUrl = getRequestURL("deltaGetAppsAggEvents", null);

		while (Util.isNotNullOrEmpty(eventsUrl)) {
			doRestRequest(eventsUrl, null, HTTP_GET);
			eventsUrl = getNextBlockLink();

			list = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			for (Map<String, Object> mapObject : list) {
				List<Map<String, Object>> targetmap = (List<Map<String, Object>>) mapObject.get(TARGET);
				for (Map<String, Object> targetValue : targetmap) {
					String appID = (String) targetValue.get(ID);
					appsModifiedGroups.add(appID);
				}
			}
		}
		getGroupConnectedToApplication(appsModifiedGroups);
		if (isDebugEnabled) {
			log.debug("Exiting from cacheAppsModifiedGroups()...");
		}
	}

	/**
	 * For each application, pages through its assigned groups and appends the app id under each
	 * group id. An application that no longer exists only logs a warning.
	 */
	private void getGroupConnectedToApplication(Set<String> appsModifiedGroups) {
		if (isDebugEnabled) {
			log.debug("Entering getGroupConnectedToApplication()...");
		}

		for (String appId : appsModifiedGroups) {
			String url = getRequestURL("deltaGrpAggGetApps", appId);

			while (Util.isNotNullOrEmpty(url)) {
				try {
					doRestRequest(url, null, HTTP_GET);
				} catch (ObjectNotFoundException oe) {

					if (isWarnEnabled) {
						log.warn("Application not found " + appId);

					}

					break;
				}
				url = getNextBlockLink();
				List<Map<String, Object>> objectMap = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

				for (Map<String, Object> mapObject : objectMap) {
					Object groupId = mapObject.get(ID);
					// The single-id overload appends without a duplicate check, so a group listed
					// on two pages for the same app would carry that app id twice.
					addMemberShiptoCache(groupsConnectedToApps, groupId.toString(), appId);
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from getGroupConnectedToApplication()...");
		}

	}

	/**
	 * Lists every group matching the group filter and, for each, pages through its members,
	 * recording user id to group id. This costs one member listing per group, but spares a request
	 * per account later.
	 */
	private void populateGroupMembershipsCache() {
		if (isDebugEnabled) {
			log.debug("Entering populateGroupMembershipsCache()...");
		}
		String groupsUrlString = getRequestURL("aggGroupMembership", null);

		while (Util.isNotNullOrEmpty(groupsUrlString)) {
			doRestRequest(groupsUrlString, null, HTTP_GET);
			groupsUrlString = getNextBlockLink();
			List<Map<String, Object>> list = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (!Util.isEmpty(list)) {
				for (Map<String, Object> group : list) {
					String groupID = (String) group.get(ID);

					List<String> usersList = getGroupMembers((String) group.get(ID));

					for (String userId : usersList) {
						addMemberShiptoCache(groupCache, userId, groupID);
					}
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from populateGroupMembershipsCache()...");
		}

	}

	/**
	 * Same pattern for applications: every app's users are listed and recorded as user id to app
	 * id.
	 */
	private void populateAppMembershipCache() {
		if (isDebugEnabled) {
			log.debug("Entering populateAppMembershipCache()...");
		}
		String appsUrlString = getRequestURL("aggAppsMembership", null);

		while (Util.isNotNullOrEmpty(appsUrlString)) {
			doRestRequest(appsUrlString, null, HTTP_GET);
			appsUrlString = getNextBlockLink();
			List<Map<String, Object>> list = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (!Util.isEmpty(list)) {
				for (Map<String, Object> app : list) {
					String appID = (String) app.get(ID);
					List<String> usersList = getAppMembers(appID);
					for (String userId : usersList) {
						addMemberShiptoCache(appCache, userId, appID);
					}
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from populateAppMembershipCache()...");
		}

	}

	/**
	 * Pages through /apps/{id}/users and returns the user ids in page order.
	 */
	private List<String> getAppMembers(String appId) {
		if (isDebugEnabled) {
			log.debug("Entering getAppMembers()...");
		}

		List<String> usersList = new ArrayList<String>();

		String appsUrlString = getRequestURL("getAppsMemebers", appId);

		while (Util.isNotNullOrEmpty(appsUrlString)) {
			doRestRequest(appsUrlString, null, HTTP_GET);
			appsUrlString = getNextBlockLink();
			List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (!Util.isEmpty(lstlUsers)) {
				for (Map<String, Object> user : lstlUsers) {
					usersList.add((String) user.get(ID));
				}
			}
			if (isDebugEnabled) {
				log.debug("Exiting from getAppMembers()...");
			}
		}

		return usersList;
	}

	/**
	 * Pages through /groups/{id}/users and returns the member ids in page order.
	 */
	private List<String> getGroupMembers(String gid) {
		if (isDebugEnabled) {
			log.debug("Entering getGroupMembers()...");
		}

		List<String> usersList = new ArrayList<String>();

		String groupsUrlString = getRequestURL("getGroupMemebers", gid);
		while (Util.isNotNullOrEmpty(groupsUrlString)) {
			doRestRequest(groupsUrlString, null, HTTP_GET);
			groupsUrlString = getNextBlockLink();
			List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parse(responseBody);
			if (!Util.isEmpty(lstlUsers)) {
				for (Map<String, Object> user : lstlUsers) {
					usersList.add((String) user.get(ID));
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from getGroupMembers()...");
		}
		return usersList;
	}

	/**
	 * Copies each schema attribute name from the top level of the app object, so nested fields
	 * such as label or status come through only when the schema uses their top-level names. The
	 * Okta id is exposed as applicationId.
	 */
	private Map<String, Object> prepareAppRO(Map<String, Object> app, Schema schema) {
		if (isDebugEnabled) {
			log.debug("Entering prepareAppRO()...");
		}

		Map<String, Object> RoMap = new HashMap<String, Object>();
		List<String> appSchemaAttributes = null;
		if (schema != null) {
			appSchemaAttributes = schema.getAttributeNames();
		}

		for (String attr : appSchemaAttributes) {
			RoMap.put(attr, app.get(attr));
		}

		if (isDebugEnabled) {
			log.debug("Exiting from prepareAppRO()...");
		}
		RoMap.put(APPLICATION_ID, app.get(ID));
		return RoMap;
	}

	/**
	 * Builds an account record from a listed user. It copies read-only and schema profile
	 * attributes, adds the delta flags, fills roles, groups and applications from the delta caches
	 * or the full caches, and finally sets the status flags.
	 */
	private Map<String, Object> prepareAccountRO(Map<String, Object> account, Schema schema) {
		if (isDebugEnabled) {
			log.debug("Entering prepareAccountRO()...");
		}
		Map<String, Object> roMap = new HashMap<String, Object>();
		List<String> accountSchemaAttributes = null;

		if (schema != null) {
			accountSchemaAttributes = schema.getAttributeNames();
		}

		for (String s : accountReadOnlySchemaAttributes) {
			roMap.put(s, account.get(s));
		}

		Map<String, String> accoutProfileMap = (Map<String, String>) account.get(PROFILE);

		for (String key : accoutProfileMap.keySet()) {
			if (accountSchemaAttributes.contains(key)) {
				roMap.put(key, accoutProfileMap.get(key));
			}
		}

		if (isDeltaEnabled()) {
			roMap.put(INCOMPLETE, true);
			roMap.put(FINAL_UPDATE, true);
		}

		if (accountSchemaAttributes.contains(ROLES)) {
			if (isDeltaEnabled()) {
				// In delta mode an attribute is set only when the user's memberships changed.
				// Otherwise it is left out of the record rather than emptied, and the cache entry
				// is removed once used.
				if (usersConnectedToRoles != null && usersConnectedToRoles.containsKey((String) account.get(ID))) {
					roMap.put(ROLES, usersConnectedToRoles.get((String) account.get(ID)));
					usersConnectedToRoles.remove((String) account.get(ID));
				}
			} else {
				// Full mode fetches roles with one request chain per account, because no role
				// cache is built.
				roMap.put(ROLES, generateRoleList((String) account.get(ID)));
			}

		}

		if (accountSchemaAttributes.contains(GROUPS)) {
			if (isDeltaEnabled()) {
				if (usersConnectedTogroup != null && usersConnectedTogroup.containsKey((String) account.get(ID))) {
					roMap.put(GROUPS, usersConnectedTogroup.get((String) account.get(ID)));
					usersConnectedTogroup.remove((String) account.get(ID));
				}
			} else {
				if (groupCache != null) {
					// A user absent from the full cache gets null here, since the cache holds only
					// users found as members of some group.
					roMap.put(GROUPS, groupCache.get((String) account.get(ID)));
				}
			}
		}

		if (accountSchemaAttributes.contains(APPLICATIONS)) {
			if (isDeltaEnabled()) {
				if (usersConnectedToApplication != null
						&& usersConnectedToApplication.containsKey((String) account.get(ID))) {
					roMap.put(APPLICATIONS, usersConnectedToApplication.get((String) account.get(ID)));
					usersConnectedToApplication.remove((String) account.get(ID));
				}
			} else {
				if (appCache != null) {
					roMap.put(APPLICATIONS, appCache.get((String) account.get(ID)));
				}
			}
		}

		setIIQStatus(roMap);
		if (isDebugEnabled) {
			log.debug("Exiting from prepareAccountRO()...");
		}
		return roMap;
	}

	/**
	 * Builds a group record from the read-only attributes, the id as groupId, objectClass when the
	 * schema lists it, and the schema's profile keys. Applications come from the delta cache when
	 * the group is there, otherwise from a live lookup.
	 */
	private Map<String, Object> prepareGroupRO(Map<String, Object> group, Schema schema) {
		if (isDebugEnabled) {
			log.debug("Entering prepareGroupRO()...");
		}

		String groupId = (String) group.get(ID);
		Map<String, Object> RoMap = new HashMap<String, Object>();
		List<String> groupSchemaAttributes = null;

		if (schema != null) {
			groupSchemaAttributes = schema.getAttributeNames();
		}

		for (String groupAttribute : groupReadOnlySchemaAttributes) {
			RoMap.put(groupAttribute, group.get(groupAttribute));
		}

		RoMap.put(GROUP_ID, group.get(ID));
		if (groupSchemaAttributes.contains("objectClass")) {
			List<String> objectClassList = (List<String>) group.get("objectClass");
			RoMap.put("objectClass", objectClassList);
		}

		Map<String, String> groupProfileMap = (Map<String, String>) group.get(PROFILE);

		for (String key : groupProfileMap.keySet()) {
			if (groupSchemaAttributes.contains(key)) {
				RoMap.put(key, groupProfileMap.get(key));
			}
		}

		if (groupSchemaAttributes.contains(APPLICATIONS)) {
			if (!Util.isEmpty(groupsConnectedToApps) && groupsConnectedToApps.containsKey(groupId)) {
				// Removing the entry keeps getDeltaAggGroups from emitting the same group a second
				// time.
				RoMap.put(APPLICATIONS, groupsConnectedToApps.get(groupId));
				groupsConnectedToApps.remove(groupId);
			} else {
				RoMap.put(APPLICATIONS, getAppsConnectionsForGroup(groupId));
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting prepareGroupRO()...");
		}
		return RoMap;
	}

	/**
	 * Returns the ids of every group the user belongs to, following next links. This URL carries
	 * no limit parameter, so Okta's default page size applies.
	 */
	private List<String> generateGroupList(String id) {
		log.debug("Entering generateGroupList()...");

		String userToGroupUrl = getRequestURL("readUsersGroups", id);
		List<String> groupIds = new ArrayList<String>();

		while (Util.isNotNullOrEmpty(userToGroupUrl)) {
			doRestRequest(userToGroupUrl, null, HTTP_GET);
			userToGroupUrl = getNextBlockLink();
			List<Map<String, Object>> temps = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			for (Map<String, Object> temp : temps) {
				groupIds.add(temp.get(ID).toString());
			}
		}
		log.debug("Exiting generateGroupList()...");
		return groupIds;
	}

	/**
	 * Returns the ids of every app assigned to the user, found by filtering the app list on
	 * user.id.
	 */
	private List<String> generateAppList(String id) {
		log.debug("Entering generateAppList()...");

		String userToAppsURL = getRequestURL("readUsersApps", id);
		List<String> appIds = new ArrayList<String>();

		while (Util.isNotNullOrEmpty(userToAppsURL)) {
			doRestRequest(userToAppsURL, null, HTTP_GET);
			userToAppsURL = getNextBlockLink();
			List<Map<String, Object>> temps = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			for (Map<String, Object> temp : temps) {
				appIds.add(temp.get(ID).toString());
			}
		}
		log.debug("Exiting generateAppList()...");
		return appIds;
	}

	/**
	 * Returns the types of the roles assigned to the user, not their ids, following next links.
	 */
	private List<String> generateRoleList(String userId) {
		if (isDebugEnabled) {
			log.debug("Entering generateRoleList()...");
		}

		List<String> roleList = new ArrayList<String>();

		String userToRolesConnUrl = getRequestURL("getRoles", userId);

		while (Util.isNotNullOrEmpty(userToRolesConnUrl)) {
			doRestRequest(userToRolesConnUrl, null, HTTP_GET);
			userToRolesConnUrl = getNextBlockLink();
			List<Map<String, Object>> roleObjectList = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

			if (!Util.isEmpty(roleObjectList)) {
				for (Map<String, Object> appObject : roleObjectList) {
					roleList.add((String) appObject.get(TYPE));
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting generateRoleList()...");
		}
		return roleList;
	}

	/**
	 * Returns the ids of the apps assigned to the group, following next links.
	 */
	private List<String> getAppsConnectionsForGroup(String groupId) {
		if (isDebugEnabled) {
			log.debug("Entering getAppsConnectionsForGroup()...");
		}

		List<String> appList = new ArrayList<String>();
		String appsGroupsConnUrl = getRequestURL("aggGroupAppLinks", groupId);

		while (Util.isNotNullOrEmpty(appsGroupsConnUrl)) {
			doRestRequest(appsGroupsConnUrl, null, HTTP_GET);
			appsGroupsConnUrl = getNextBlockLink();
			List<Map<String, Object>> appObjectList = null;

			appObjectList = (List<Map<String, Object>>) JsonUtil.parse(responseBody);
			if (!Util.isEmpty(appObjectList)) {
				for (Map<String, Object> appObject : appObjectList) {
					appList.add((String) appObject.get(ID));
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting from getAppsConnectionsForGroup()...");
		}

		return appList;
	}

	/**
	 * Get the URL for the operation
	 */
	private String getRequestURL(String operation, String id) {
		// Builds the URL for a named operation from host, endpoint map, paging limit and
		// URL-encoded filters, then validates it with java.net.URL. An unknown operation returns
		// the bare host. For example, deltaAggLogs with pageSize 200 gives host +
		// /api/v1/logs?limit=200&since=<last run>&filter=<encoded expression>.
		if (isDebugEnabled) {
			log.debug("Entering getRequestURL()...");
		}
		URL url = null;
		String requestedUrl = null;
		// Default query string, such as ?limit=200. Branches that need no paging replace it or
		// leave it out.
		String queryString = QUESTION_MARK + LIMIT + EQUALS + pageSize;
		String groupFilter = config.getString(GROUP_AGG_FILTER);
		String lastAggDateTime = config.getString(LAST_ACCOUNT_AGGREGATION_DATE_TIME);
		String lastGrpAggDateTime = config.getString(LAST_GROUP_AGGREGATION_DATE_TIME);
		String filter = null;

		switch (operation) {
		case "testConnection":
			requestedUrl = host + restEndPointMap.get(CURRENT_USER);
			break;
		case "discoverSchema":
			requestedUrl = host + restEndPointMap.get(SCHEMAS);
			break;
		case "deltaDelUsersLogs":
			// Log queries bound their window with the since parameter set to the stored last
			// account aggregation time. The filter keeps successful outcomes only.
			filter = "eventType" + ' ' + "eq" + " \"user.lifecycle.delete.initiated\" and outcome.result" + ' ' + "eq"
					+ " \"SUCCESS\"";
			requestedUrl = host + restEndPointMap.get(LOGS) + queryString + AND + SINCE + EQUALS + lastAggDateTime + AND
					+ FILTER + EQUALS + encodeUrl(filter);
			break;
		case "deltaAggLogs":
			filter = "(eventType" + ' ' + "eq" + " \"group.user_membership.add\" or eventType" + ' ' + "eq"
					+ " \"group.user_membership.remove\") and outcome.result" + ' ' + "eq" + " \"SUCCESS\"";
			requestedUrl = host + restEndPointMap.get(LOGS) + queryString + AND + SINCE + EQUALS + lastAggDateTime + AND
					+ FILTER + EQUALS + encodeUrl(filter);
			break;
		case "deltaAppGroupsAggLogs":
			filter = "eventType" + ' ' + "eq" + " \"app.user_management\" and outcome.result" + ' ' + "eq"
					+ " \"SUCCESS\" and target.type" + ' ' + "eq" + " \"User\"";
			requestedUrl = host + restEndPointMap.get(LOGS) + queryString + AND + SINCE + EQUALS + lastAggDateTime + AND
					+ FILTER + EQUALS + encodeUrl(filter);
			break;
		case "deltaAggGetGroups":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + '/' + GROUPS + queryString;
			break;
		case "deltaAggLogsApps":
			filter = "(eventType" + ' ' + "eq" + " \"application.user_membership.add\" or eventType" + ' ' + "eq"
					+ " \"application.user_membership.remove\") and outcome.result" + ' ' + "eq" + " \"SUCCESS\"";
			requestedUrl = host + restEndPointMap.get(LOGS) + queryString + AND + SINCE + EQUALS + lastAggDateTime + AND
					+ FILTER + EQUALS + encodeUrl(filter);
			break;
		case "deltaAggGetApps":
			// Quoted user id inside an Okta filter expression. encodeUrl form-encodes it, so
			// user.id eq "x" becomes user.id+eq+%22x%22.
			filter = "user.id eq \"" + id + '"';
			requestedUrl = host + restEndPointMap.get(APPS) + queryString + AND + FILTER + EQUALS + encodeUrl(filter);
			break;
		case "deltaAggLogsRoles":
			filter = "(eventType" + ' ' + "eq" + " \"user.account.privilege.grant\" or eventType" + ' ' + "eq"
					+ " \"user.account.privilege.revoke\")" + ' ' + "and outcome.result" + ' ' + "eq" + " \"SUCCESS\"";
			requestedUrl = host + restEndPointMap.get(LOGS) + queryString + AND + SINCE + EQUALS + lastAggDateTime + AND
					+ FILTER + EQUALS + encodeUrl(filter);
			break;
		case "getRoles":
			requestedUrl = (host + restEndPointMap.get(USERS) + '/' + id + '/' + ROLES + queryString);

			break;
		case "deltaGetAppsAggEvents":
			// The group event query bounds time with a published ge condition inside the filter,
			// using the last group aggregation time rather than the since parameter.
			filter = "published ge" + ' ' + '"' + lastGrpAggDateTime + '"' + ' ' + "and (action.objectType" + ' ' + "eq"
					+ ' ' + '"' + "platform.group_app_assignment.app_remove" + '"' + ' ' + "or action.objectType" + ' '
					+ "eq" + ' ' + '"' + "platform.group_app_assignment.app_add" + '"' + ")";
			requestedUrl = host + restEndPointMap.get(LOGS) + queryString + AND + FILTER + EQUALS + encodeUrl(filter);
			break;
		case "deltaGrpAggGetApps":
			requestedUrl = host + restEndPointMap.get(APPS) + '/' + id + '/' + GROUPS + queryString;
			break;
		case "aggGroupMembership":
			requestedUrl = host + restEndPointMap.get(GROUPS) + queryString;
			// The configured group filter is appended as a second, encoded filter parameter.
			if (Util.isNotNullOrEmpty(groupFilter)) {
				requestedUrl = requestedUrl + AND + FILTER + EQUALS + encodeUrl(groupFilter);
			}
			break;
		case "aggAppsMembership":
			requestedUrl = host + restEndPointMap.get(APPS) + queryString;
			break;
		case "getGroupMemebers":
			requestedUrl = host + restEndPointMap.get(GROUPS) + '/' + id + '/' + USERS + queryString;
			break;
		case "getAppsMemebers":
			requestedUrl = (host + restEndPointMap.get(APPS) + '/' + id + '/' + USERS + queryString);
			break;
		case "aggregationURL":

			// Accounts are listed with the search parameter. Delta mode searches lastUpdated ge
			// the last run, and-ed with the account filter when one is set. Full mode lists every
			// status unless an account filter replaces that list entirely.
			if ("account".equals(getObjectType())) {
				requestedUrl = host + restEndPointMap.get(USERS);
				if (isDeltaEnabled()) {
					if (Util.isNotNullOrEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
						filter = " lastUpdated" + ' ' + "ge" + ' ' + '"' + lastAggDateTime + '"' + ' ' + "and"
								+ ' ' + config.getString(ACCOUNT_AGG_FILTER);

					} else {
						filter = " lastUpdated" + ' ' + "ge" + ' ' + '"' + lastAggDateTime + '"';

					}
				} else {
					filter = "status eq \"STAGED\" or status eq \"PROVISIONED\" or status eq \"ACTIVE\" or status eq \"PASSWORD_EXPIRED\" or status eq \"LOCKED_OUT\" or status eq \"RECOVERY\" or status eq \"SUSPENDED\" or status eq \"DEPROVISIONED\"";
					if (Util.isNotNullOrEmpty(config.getString(ACCOUNT_AGG_FILTER))) {
						filter = config.getString(ACCOUNT_AGG_FILTER);
					}

				}
				queryString = queryString + AND + SEARCH + EQUALS + encodeUrl(filter);
			} else if (OKTA_GROUP.equals(getObjectType())) {
				requestedUrl = host + restEndPointMap.get(GROUPS);
				// The delta condition and the group filter are each appended as their own filter
				// parameter, so both may appear on the same URL.
				if (isDeltaEnabled()) {
					filter = encodeUrl(" lastUpdated" + ' ' + "ge" + ' ' + '"' + lastGrpAggDateTime + '"');
					queryString = queryString + AND + FILTER + EQUALS + filter;
				}
				if (Util.isNotNullOrEmpty(groupFilter)) {
					queryString = queryString + AND + FILTER + EQUALS + encodeUrl(groupFilter);
				}
			} else if (OKTA_APPLICATION.equals(getObjectType())) {
				requestedUrl = host + restEndPointMap.get(APPS);
			}

			requestedUrl = requestedUrl + queryString;
			break;

		case "createStagedAccount":
			requestedUrl = host + restEndPointMap.get(USERS);
			// Create URLs carry only activation flags, with no limit parameter.
			queryString = QUESTION_MARK + ACTIVATE + EQUALS + FALSE;
			requestedUrl = requestedUrl + queryString;
			break;
		case "createProvisionedAccount":
			requestedUrl = host + restEndPointMap.get(USERS);
			queryString = QUESTION_MARK + ACTIVATE + EQUALS + TRUE;
			requestedUrl = requestedUrl + queryString;
			break;
		case "createActiveAccount":
			requestedUrl = host + restEndPointMap.get(USERS);
			queryString = QUESTION_MARK + ACTIVATE + EQUALS + TRUE + AND + NEXT_LOGIN + EQUALS + CHANGE_PASSWORD;
			requestedUrl = requestedUrl + queryString;
			break;
		case "aggGroupAppLinks":
			requestedUrl = host + restEndPointMap.get(GROUPS) + '/' + id + '/' + APPS + queryString;
			break;
		case "read":
			// Depends on the shared schema field, so the read URL follows whichever object type's
			// schema was set last.
			if (schema.getObjectType().equals("account")) {
				requestedUrl = host + restEndPointMap.get(USERS) + '/' + id;
			} else if (schema.getObjectType().equals(OKTA_GROUP)) {
				requestedUrl = host + restEndPointMap.get(GROUPS) + '/' + id;
			} else if (schema.getObjectType().equals(OKTA_APPLICATION)) {
				requestedUrl = host + restEndPointMap.get(APPS) + '/' + id;
			}
			break;

		case "readUsersGroups":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + '/' + GROUPS;
			break;
		case "readUsersApps":
			filter = "user.id eq \"" + id + "\"";
			requestedUrl = host + restEndPointMap.get(APPS) + queryString + AND + FILTER + EQUALS
					+ encodeUrl(filter);
			break;
		case "accountActivate":
			// The activation URL asks Okta to send the activation email.
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/lifecycle/activate?sendEmail=true";
			break;
		case "accountDeactivate":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/lifecycle/deactivate";
			break;
		case "accountSuspend":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/lifecycle/suspend";
			break;
		case "accountUnsuspend":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/lifecycle/unsuspend";
			break;
		case "accountUnlock":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/lifecycle/unlock";
			break;
		case "authenticate":
			requestedUrl = host + restEndPointMap.get(AUTH);
			break;
		case "adminPassExpire":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/lifecycle/expire_password";
			break;
		case "selfChangePass":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + "/credentials/change_password";
			break;
		case "updateApps":
			requestedUrl = host + restEndPointMap.get(APPS) + '/' + id + '/' + USERS;
			break;
		case "updateRoles":
			requestedUrl = host + restEndPointMap.get(USERS) + '/' + id + '/' + ROLES;
			break;
		case "createGroup":
			requestedUrl = host + restEndPointMap.get(GROUPS);
			break;
		case "getUserWithFilter":
			requestedUrl = host + restEndPointMap.get(USERS);
			// The account filter is passed through encodeUrl as the search expression. It is
			// called only when that filter is set.
			queryString = queryString + AND + SEARCH + EQUALS + encodeUrl(config.getString(ACCOUNT_AGG_FILTER));
			requestedUrl = requestedUrl + queryString;
			break;
		default:
			requestedUrl = host;
			break;
		}

		if (isDebugEnabled) {
			log.debug("Requested URL: " + requestedUrl);
		}

		try {
			// Parsing catches malformed hosts. The returned value is the URL's string form,
			// unchanged for a well-formed input.
			url = new URL(requestedUrl);
		} catch (MalformedURLException e) {
			InvalidConfigurationException ex = new InvalidConfigurationException(e);
			ex.setDetailedError("The URL '" + requestedUrl + "' is malformed. " + e.getMessage());
			ex.setPossibleSuggestion("Ensure the Okta URL is correct as per URL Specification.");
			throw ex;
		}

		if (isDebugEnabled) {
			log.debug("Exiting getRequestURL()...");
		}

		return url.toString();
	}

	/**
	 * Builds URLs that need two ids, in positional order. For addAppsToGroups the second argument
	 * is the app id and the third the group id, despite the parameter names. The other operations
	 * put the user id and the entitlement id where their paths need them.
	 */
	private String getRequestURL(String operation, String userId, String entilementId) {
		if (isDebugEnabled) {
			log.debug("Entering getRequestURL()...");
		}
		String requestedUrl = null;
		URL url = null;

		switch (operation) {
		case "setGroup":
			requestedUrl = (host + restEndPointMap.get(GROUPS) + '/' + entilementId + '/' + USERS + '/' + userId);
			break;
		case "remApps":
			requestedUrl = (host + restEndPointMap.get(APPS) + '/' + entilementId + '/' + USERS + '/' + userId);
			break;
		case "remRoles":
			requestedUrl = (host + restEndPointMap.get(USERS) + '/' + userId + '/' + ROLES + '/' + entilementId);
			break;
		case "addAppsToGroups":
			requestedUrl = (host + restEndPointMap.get(APPS) + '/' + userId + '/' + GROUPS + '/' + entilementId);
			break;

		}
		if (isDebugEnabled) {
			log.debug("Requested URL: " + requestedUrl);
		}

		try {
			url = new URL(requestedUrl);
		} catch (MalformedURLException e) {
			InvalidConfigurationException ex = new InvalidConfigurationException(e);
			ex.setDetailedError("The URL '" + requestedUrl + "' is malformed. " + e.getMessage());
			ex.setPossibleSuggestion("Ensure the Okta URL is correct as per URL Specification.");
			throw ex;
		}

		if (isDebugEnabled) {
			log.debug("Exiting getRequestURL()...");
		}

		return url.toString();
	}

	/**
	 * Form-encodes a filter or search expression with UTF-8: spaces become + and quotes become
	 * %22. A null or empty input gives an empty string. UTF-8 is a charset every Java platform
	 * must support, so the catch is only a formality.
	 */
	private String encodeUrl(String url) {
		if (isDebugEnabled) {
			log.debug("Entering encodeUrl()...");
		}

		String queryString = "";
		if (Util.isNotNullOrEmpty(url)) {
			try {
				queryString = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("The aggregation constraints '" + url + "' is malformed. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure aggregation filter provided is correct.");
				throw ex;
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from encodeUrl()...");
		}
		return queryString;
	}

	/**
	 * Routes each entitlement item by its operation, continues past failures, and returns false if
	 * any item failed. Items with other operations are ignored.
	 */
	private boolean performGroupEntitlementOperations(String id, List<Item> items) {
		if (isDebugEnabled) {
			log.debug("Entering performGroupEntitlementOperations()...");
		}

		boolean isSuccess = true;
		for (Item item : items) {
			if (item.getOperation().equals(Item.Operation.Add)) {
				if (!addEntitlements(item, id)) {
					isSuccess = false;
				}
			} else if (item.getOperation().equals(Item.Operation.Remove)) {
				if (!removeEntitlements(item, id)) {
					isSuccess = false;
				}
			} else if (item.getOperation().equals(Item.Operation.Set)) {
				if (!setEntitlements(item, id)) {
					isSuccess = false;
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from performGroupEntitlementOperations()...");
		}
		return isSuccess;
	}

	/**
	 * Adds groups with a PUT on /groups/{group}/users/{user}. Applications get a POST to
	 * /apps/{app}/users with {"id":user}, and roles a POST to /users/{user}/roles with
	 * {"type":role}. In a list, the first failure stops the loop and is recorded on the item;
	 * earlier additions stay applied.
	 */
	private boolean addEntitlements(Item item, String id) {
		if (isDebugEnabled) {
			log.debug("Entering addEntitlements()...");
		}

		String itemName = item.getName();
		Object itemValue = item.getValue();

		if (itemName.equals(GROUPS)) {
			if (itemValue instanceof String) {
				try {
					doRestRequest(getRequestURL("setGroup", id, itemValue.toString()), null, HTTP_PUT);
				} catch (Exception e) {
					if (isWarnEnabled) {
						log.warn("Add group " + itemValue + " for user " + id + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					return false;
				}
			} else if (itemValue instanceof List) {
				List<String> lstlGroups = (List<String>) item.getValue();
				for (String groupId : lstlGroups) {
					try {
						doRestRequest(getRequestURL("setGroup", id, groupId), null, HTTP_PUT);
					} catch (Exception e) {
						if (isWarnEnabled) {
							log.warn("Add group " + groupId + " for user " + id + " failed." + e.getMessage());
						}
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(e.getMessage());
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(itemResult);
						return false;

					}
				}
			}
		}

		else if (itemName.equals(APPLICATIONS)) {
			JSONObject payLoadJson = null;
			Map<String, Object> payloadMap = new HashMap<String, Object>();
			payloadMap.put(ID, id);
			payLoadJson = new JSONObject(payloadMap);
			if (itemValue instanceof String) {
				try {
					doRestRequest(getRequestURL("updateApps", itemValue.toString()), payLoadJson.toString(), HTTP_POST);
				} catch (Exception e) {
					if (isWarnEnabled) {
						log.warn("Add application " + itemValue + " for user " + id + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					return false;
				}
			} else if (itemValue instanceof List) {
				List<String> lstlApps = (List<String>) itemValue;

				for (String appId : lstlApps) {
					if (payLoadJson != null) {
						try {
							doRestRequest(getRequestURL("updateApps", appId), payLoadJson.toString(), HTTP_POST);
						} catch (Exception e) {
							if (isWarnEnabled) {
								log.warn("Add application " + appId + " for user " + id + " failed." + e.getMessage());
							}
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(e.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
							item.setResult(itemResult);
							return false;
						}
					}
				}
			}
		}

		else if (itemName.equals(ROLES)) {
			JSONObject payLoadJson = null;
			Map<String, String> roleMap = new HashMap<String, String>();

			if (itemValue instanceof String) {
				roleMap.put(TYPE, itemValue.toString());
				payLoadJson = new JSONObject(roleMap);
				try {
					doRestRequest(getRequestURL("updateRoles", id), payLoadJson.toString(), HTTP_POST);
				} catch (Exception e) {
					if (isWarnEnabled) {
						log.warn("Add role " + itemValue + " for user " + id + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					return false;
				}
			} else if (itemValue instanceof List) {
				List<String> lstlRoles = (List<String>) itemValue;

				for (String roleType : lstlRoles) {
					// The same map is reused, so each POST carries only the current role type.
					roleMap.put(TYPE, roleType);
					payLoadJson = new JSONObject(roleMap);
					try {
						doRestRequest(getRequestURL("updateRoles", id), payLoadJson.toString(), HTTP_POST);
					} catch (Exception e) {
						if (isWarnEnabled) {
							log.warn("Add role " + roleType + " for user " + id + " failed." + e.getMessage());
						}
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(e.getMessage());
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(itemResult);
						return false;
					}
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting addEntitlements()...");
		}
		return true;
	}

	/**
	 * Removes groups or applications by DELETE on the membership URL, and roles by first mapping
	 * their types to role ids. Role types the user does not hold are skipped silently. As with
	 * additions, the first failure stops the loop and is recorded on the item.
	 */
	private boolean removeEntitlements(Item item, String id) {
		if (isDebugEnabled) {
			log.debug("Entering removeEntitlements()...");
		}

		String itemName = item.getName();
		Object itemValue = item.getValue();

		if (itemName.equals(GROUPS)) {
			if (itemValue instanceof String) {
				try {
					doRestRequest(getRequestURL("setGroup", id, itemValue.toString()), null, HTTP_DELETE);
				} catch (Exception e) {
					if (isWarnEnabled) {
						log.warn("Remove group " + itemValue + " for user " + id + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					return false;
				}
			} else if (itemValue instanceof List) {
				List<String> lstlGroups = (List<String>) itemValue;
				for (String groupId : lstlGroups) {
					try {
						doRestRequest(getRequestURL("setGroup", id, groupId), null, HTTP_DELETE);
					} catch (Exception e) {
						if (isWarnEnabled) {
							log.warn("Remove group " + groupId + " for user " + id + " failed." + e.getMessage());
						}
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(e.getMessage());
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(itemResult);
						return false;
					}
				}
			}

		} else if (itemName.equals(APPLICATIONS)) {
			if (itemValue instanceof String) {
				try {
					doRestRequest(getRequestURL("remApps", id, itemValue.toString()), null, HTTP_DELETE);
				} catch (ObjectNotFoundException oe) {
					// A not-found error whose message mentions (AppUser) means the user was not
					// assigned to that app. It is treated as already removed, so only a warning is
					// logged and the loop goes on.
					if (!oe.getMessage().contains("(AppUser)")) {
						if (isWarnEnabled) {
							log.warn("Remove application " + itemValue + " for user " + id + " failed."
									+ oe.getMessage());
						}
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(oe.getMessage());
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(oe.getMessage())));
						item.setResult(itemResult);
						return false;
					} else {
						if (isWarnEnabled) {
							log.warn("User to Application connection not found. Error message : " + oe.getMessage());
						}
					}
				} catch (Exception e) {
					if (isWarnEnabled) {
						log.warn("Remove application " + itemValue + " for user " + id + " failed." + e.getMessage());
					}
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					return false;
				}
			} else if (itemValue instanceof List) {
				List<String> lstlApps = (List<String>) itemValue;
				for (String appId : lstlApps) {
					try {
						doRestRequest(getRequestURL("remApps", id, appId), null, HTTP_DELETE);
					} catch (ObjectNotFoundException oe) {
						if (!oe.getMessage().contains("(AppUser)")) {
							if (isWarnEnabled) {
								log.warn("Remove application " + itemValue + " for user " + id + " failed."
										+ oe.getMessage());
							}
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(oe.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(oe.getMessage())));
							item.setResult(itemResult);
							return false;
						} else {
							if (isWarnEnabled) {
								log.warn("User to Application connection not found. Error message : "
										+ oe.getMessage());
							}
						}
					} catch (Exception e) {
						if (isWarnEnabled) {
							log.warn("Remove application " + appId + " for user " + id + " failed." + e.getMessage());
						}
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(e.getMessage());
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(itemResult);
						return false;
					}
				}
			}
		}

		else if (itemName.equals(ROLES)) {
			if (itemValue instanceof String) {
				String roleId = getRoleId(itemValue.toString(), id);
				if (Util.isNotNullOrEmpty(roleId)) {
					try {
						doRestRequest(getRequestURL("remRoles", id, roleId), null, HTTP_DELETE);
					} catch (Exception e) {
						if (isWarnEnabled) {
							log.warn("Remove role " + itemValue + " for user " + id + " failed." + e.getMessage());
						}
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(e.getMessage());
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(itemResult);
						return false;
					}
				}
			} else if (itemValue instanceof List) {
				List<String> lstlRoleTypes = (List<String>) itemValue;
				// Role ids for all requested types are fetched with one listing. Types without a
				// match are absent from the result and are not reported.
				List<String> lstlRoleIds = getRoleId(lstlRoleTypes, id);

				for (String roleId : lstlRoleIds) {
					if (Util.isNotNullOrEmpty(roleId)) {
						try {
							doRestRequest(getRequestURL("remRoles", id, roleId), null, HTTP_DELETE);
						} catch (Exception e) {
							if (isWarnEnabled) {
								log.warn("Remove role " + roleId + " for user " + id + " failed." + e.getMessage());
							}
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(e.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
							item.setResult(itemResult);
							return false;
						}
					}
				}
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting removeEntitlements()...");
		}
		return true;
	}

	/**
	 * Makes the user's groups, applications or roles match the requested list. It reads the
	 * current list, removes the extras through single-value temporary items, and then adds
	 * whatever is still missing. For example, current groups [G1,G2] and requested [G2,G3] remove
	 * G1 and then add G3.
	 */
	private boolean setEntitlements(Item item, String id) {
		if (isDebugEnabled) {
			log.debug("Entering setEntitlements()...");
		}

		List<String> existingList = null;
		boolean removeSucceeded = true;
		List<String> requestedList = new ArrayList<String>();

		String itemName = item.getName();
		Object itemValue = item.getValue();

		if (itemValue instanceof String) {
			requestedList.add((String) itemValue);
		} else if (itemValue instanceof List) {
			requestedList.addAll((List<String>) itemValue);
		}

		if (itemName.equals(GROUPS)) {
			existingList = generateGroupList(id);
		} else if (itemName.equals(APPLICATIONS)) {
			existingList = generateAppList(id);
		} else if (itemName.equals(ROLES)) {
			existingList = generateRoleList(id);
		}

		if (!Util.isEmpty(existingList)) {
			for (String entilementId : existingList) {
				if (!requestedList.contains(entilementId)) {
					Item tempItem = new Item();
					tempItem.setName(itemName);
					tempItem.setValue(entilementId);
					// A failed removal is recorded on the original item, but the additions still
					// run. The method returns false if either step failed.
					if (!removeEntitlements(tempItem, id)) {
						removeSucceeded = false;
						String failMessage = "Remove " + itemName + " " + entilementId + " for user " + id + " failed.";
						Result itemResult = new Result(Result.Status.Failed);
						itemResult.add(failMessage);
						itemResult.setMessages(new ArrayList<String>(Arrays.asList(failMessage)));
						item.setResult(itemResult);
					}
				} else {
					requestedList.remove(entilementId);
				}
			}
		}

		// Overwrites the caller's item value with only the entries still to add, so
		// addEntitlements sends nothing for ones already held.
		item.setValue(requestedList);
		boolean isSuccess = addEntitlements(item, id) && removeSucceeded;
		if (isDebugEnabled) {
			log.debug("Exiting setEntitlements()...");
		}
		return isSuccess;
	}

	/**
	 * Lists the user's roles and returns the id of the last role whose type equals roleType, or
	 * null when none matches.
	 */
	private String getRoleId(String roleType, String userId) {
		if (isDebugEnabled) {
			log.debug("Entering getRoleId()...");
		}
		doRestRequest(getRequestURL("updateRoles", userId), null, HTTP_GET);
		String roleId = null;

		List<Map<String, Object>> lstlRoles = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

		for (Map<String, Object> roleMap : lstlRoles) {
			if (roleType.equals(roleMap.get(TYPE))) {
				roleId = roleMap.get(ID).toString();
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting getRoleId()...");
		}
		return roleId;
	}

	/**
	 * Same lookup for several types at once. It returns the ids of every role whose type is in the
	 * list, with one request.
	 */
	private List<String> getRoleId(List<String> lstlRoleTypes, String userId) {
		if (isDebugEnabled) {
			log.debug("Entering getRoleId()...");
		}
		doRestRequest(getRequestURL("updateRoles", userId), null, HTTP_GET);
		List<String> lstlRoleId = new ArrayList<String>();

		List<Map<String, Object>> lstlRoles = (List<Map<String, Object>>) JsonUtil.parse(responseBody);

		for (Map<String, Object> roleMap : lstlRoles) {
			if (lstlRoleTypes.contains(roleMap.get(TYPE))) {
				lstlRoleId.add(roleMap.get(ID).toString());
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting getRoleId()...");
		}
		return lstlRoleId;
	}

	/**
	 * This method invoke the Okta rest end point
	 *
	 */
	private void doRestRequest(String url, String payload, String httpOperation) {
		// Sends one request of the given kind and leaves the reply in responseHeaders and
		// responseBody. A null payload becomes "{}", but only PUT and POST send a body. Each call
		// creates a new OktaHttpClient wrapper, and all wrappers share the one outer httpClient.
		if (isDebugEnabled) {
			log.debug("Entering doRestRequest()...");
		}

		if (payload == null) {
			payload = "{}";
		}
		switch (httpOperation) {
		case HTTP_GET:
			new OktaHttpClient().fetchHttpResponse(new HttpGet(url));
			break;
		case HTTP_PUT:
			HttpPut httpPut = new HttpPut(url);
			httpPut.setEntity(new StringEntity(payload, "UTF-8"));
			new OktaHttpClient().fetchHttpResponse(httpPut);
			break;
		case HTTP_POST:
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(payload, "UTF-8"));
			new OktaHttpClient().fetchHttpResponse(httpPost);
			break;
		case HTTP_DELETE:
			new OktaHttpClient().fetchHttpResponse(new HttpDelete(url));
			break;
		default:
			throw new InvalidRequestException("Unknown HTTP operation is detected. Operation is - " + httpOperation,
					null, null);
		}

		if (isDebugEnabled) {
			log.debug("Exiting doRestRequest()...");
		}
	}

	/**
	 * Rate limit check method
	 */
	private void checkForRateLimit() {
		// Waits until the rate-limit window resets when the remaining call count is at or below
		// maxPermissibleCalls (default 20). The reset header holds epoch seconds, so with
		// remaining 15 and reset T, it sleeps T*1000 minus the current time in milliseconds.
		if (isDebugEnabled) {
			log.debug("Entering checkForRateLimit()...");
		}

		Integer remainingLimit = null;
		Long remainingTime = null;
		int allowedLimit = getInt("maxPermissibleCalls", 20);

		if (isDebugEnabled) {
			log.debug("maxPermissibleCalls is " + allowedLimit);
		}

		for (Header h : responseHeaders) {

			if (h.getName().trim().equalsIgnoreCase("x-rate-limit-remaining")) {
				try {
					remainingLimit = Integer.parseInt(h.getValue());
					if (isDebugEnabled) {
						log.debug("Remaining calls is " + remainingLimit);
					}
				} catch (NumberFormatException e) {
					if (isWarnEnabled) {
						log.warn("Number format exception found for x-rate-limit-remaining. Value is " + h.getValue());
					}
				}
			} else if (h.getName().trim().equalsIgnoreCase("x-rate-limit-reset")) {
				try {
					remainingTime = Long.parseLong(h.getValue());
				} catch (NumberFormatException e) {
					if (isWarnEnabled) {
						log.warn("Number format exception found for x-rate-limit-reset. Value is " + h.getValue());
					}
				}
			}
		}

		if (remainingLimit <= allowedLimit) {
			try {
				long sleepTime = remainingTime * 1000 - System.currentTimeMillis();
				// A reset time already in the past gives a non-positive value, so no sleep
				// happens.
				if (sleepTime > 0) {
					if (isDebugEnabled) {
						log.debug("Time to reset X-rate-limit in seconds: " + remainingTime * 1000);
						log.debug("Sleeping for: " + sleepTime);
					}
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up can still see the
				// interruption; the wait is simply cut short.
				Thread.currentThread().interrupt();
				
			}
		}
		if (isDebugEnabled) {
			log.debug("Exiting from checkForRateLimit()...");
		}

	}

	/**
	 * Releases the shared HTTP client. A close failure is only logged, so close() does not throw
	 * for it.
	 */
	@Override
	public void close() {

		if (isDebugEnabled) {
			log.debug("Entering close()...");
		}

		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				if (isWarnEnabled) {
					log.warn("Failed to release the connection held by Okta REST client. " + e.getMessage(), e);
				}
			}
		}

		if (isDebugEnabled) {
			log.debug("Exiting from close()...");
		}
	}

	/**
	 * Merges entitlements into a user's list without adding duplicates: an existing [A] plus [A,B]
	 * becomes [A,B]. For a new user, the given list object itself is stored.
	 */
	void addMemberShiptoCache(Map<String, List<String>> cacheMap, String userId, List<String> entitlements) {
		if (cacheMap.containsKey(userId)) {
			List<String> currentEntilemnets = cacheMap.get(userId);
			for (String entitlement : entitlements) {
				if (!currentEntilemnets.contains(entitlement)) {
					currentEntilemnets.add(entitlement);
				}
			}

			cacheMap.put(userId, currentEntilemnets);
		} else {
			cacheMap.put(userId, entitlements);
		}
	}

	/**
	 * Appends one entitlement, creating the list on first use. There is no duplicate check, unlike
	 * the list overload.
	 */
	void addMemberShiptoCache(Map<String, List<String>> cacheMap, String userId, String entitlementId) {
		if (cacheMap.containsKey(userId)) {
			List<String> currentEntilemnets = cacheMap.get(userId);
			currentEntilemnets.add(entitlementId);
			cacheMap.put(userId, currentEntilemnets);
		} else {
			List<String> newEntitlements = new ArrayList<String>();
			newEntitlements.add(entitlementId);
			cacheMap.put(userId, newEntitlements);
		}
	}

	/**
	 * Returns the value of the first item whose name matches, ignoring case. It returns null when
	 * no item matches or when the matching item's value is null.
	 */
	private Object getValue(String itemName, List<Item> items) {
		for (Item item : items) {
			if (item.getName().equalsIgnoreCase(itemName)) {
				return item.getValue();
			}
		}
		return null;
	}

	/**
	 * Parses the integer part of the given value.
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	private int stoi(String name, String value) {
		// Parses a port, keeping only the part before a dot, so "8080.0" becomes 8080. A dot at
		// index 0 is not cut, so ".5" fails to parse and raises a configuration error naming the
		// property. A null or empty value gives 0.
		int i = 0;
		if (value != null && value.length() > 0) {
			try {
				int dotIndex = value.indexOf('.');
				if (dotIndex > 0) {
					value = value.substring(0, dotIndex);
				}
				i = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("The '" + name + "' provided is incorrect." + e.getMessage());
				ex.setPossibleSuggestion("Provide numeric value for the '" + name + "'");
				throw ex;
			}
		}
		return i;
	}

	/**
	 * Inner class to handle result paging for Okta objects like account, group and
	 * applications.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		/**
		 * Iterator over the current block. hasNext replaces it with the next block, or with the
		 * next batch of delta records, when it runs out.
		 */
		private Iterator<Map<String, Object>> iterator;

		public PagingIterator(Iterator<Map<String, Object>> it) {
			this.iterator = it;
		}

		@Override
		public boolean hasNext() {
			// Order of sources: the rest of the current block, then further pages while a next
			// link exists, then leftover delta records, and finally, for accounts, saving the
			// start time.
			if (iterator != null && iterator.hasNext()) {
				return true;
			} else if (Util.isNotNullOrEmpty(aggregationUrl)) {
				// getNextBlock also appends delta records on the last page, so those records come
				// from here before the deltaUsersMap branch below is reached.
				iterator = new ArrayList<Map<String, Object>>(getNextBlock().values()).iterator();
				return iterator.hasNext();
			} else if (!Util.isEmpty(deltaUsersMap)) {
				iterator = new ArrayList<Map<String, Object>>(getDeltaAggUsers(new HashMap<String, Map<String, Object>>()).values())
						.iterator();
				return iterator.hasNext();
			} else if ("account".equals(getObjectType())) {

				if (isDebugEnabled) {
					log.debug("Saved last account aggegation date and time in app. config " + aggregationStartTime);
				}
				// Saved only after every source is drained, so an aggregation that stops early
				// keeps the old time and the next delta run covers the gap. Each later hasNext
				// call at the end saves it again.
				setConnectorState(LAST_ACCOUNT_AGGREGATION_DATE_TIME, aggregationStartTime);
				saveConnectorState();

			}
			return false;
		}

		@Override
		public Map<String, Object> next() {
			// Each returned record is removed from the block list, so records already handed out
			// can be garbage-collected during long runs.
			Map<String, Object> obj = iterator.next();
			if (obj != null)
				remove();
			return obj;
		}

		@Override
		public void remove() {
			iterator.remove();
		}
	}

	/**
	 * Inner class to handle HTTP RESTful requests, responses and its status code.
	 */

	private class OktaHttpClient {

		/**
		 * Builds the shared client once, with an empty credentials provider, a fixed user agent
		 * and the proxy settings decided from the first request's host. Later calls return the
		 * same client.
		 */
		private CloseableHttpClient getHttpClient(String host) {
			if (httpClient == null) {
				log.debug("Building new httpClient.");
				builder = HttpClients.custom();
				builder.setDefaultCredentialsProvider(new BasicCredentialsProvider());
				builder.setUserAgent("SAILOKTA/1.1");
				checkForProxy(host);
				httpClient = builder.build();
			}

			return httpClient;
		}

		private void fetchHttpResponse(HttpRequestBase request) {
			if (isDebugEnabled) {
				log.debug("Entering fetchHttpResponse()...");
			}
			// Cleared first so no caller can read a previous response after this request fails.
			responseHeaders = null;
			responseBody = null;

			request.addHeader(new BasicHeader("Content-Type", "application/json"));
			// Every request carries a JSON content type and the API token in Okta's SSWS
			// authorization scheme. The 429 retry removes both headers before resending, so they
			// are not added twice.
			request.addHeader(new BasicHeader("Authorization", "SSWS " + apiToken));

			getHttpClient(request.getURI().getHost());

			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
				responseHeaders = response.getAllHeaders();

				setResponseBody(response, request);
				// Rate limiting is checked only for responses that setResponseBody accepted. Error
				// statuses throw before this line.
				checkForRateLimit();
			} catch (UnknownHostException e) {
				log.error("Error in fetch http Response.", e);
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Furnish the correct Okta URL in the application configuration. b) Make sure Okta instance is reachable.");
				throw ex;
			} catch (NoRouteToHostException e) {
				log.error("Error in fetch http Response.", e);
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("No route to host. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (ConnectException e) {
				log.error("Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to the Okta instance. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Make sure Okta instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (SocketException e) {
				log.error("Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to the Okta instance. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Make sure Okta instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (SocketTimeoutException e) {
				log.error("Error in fetch http Response.", e);
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (IOException e) {
				log.error("Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Request execution failed. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			}

			if (isDebugEnabled) {
				log.debug("Exiting fetchHttpResponse()...");
			}
		}

		/**
		 * Stores the body, and for status 400 and above parses the Okta error object into a
		 * message such as "HTTP Error code : 404, Okta Error code : E0000007, errorSummary : ...,
		 * errorCauses:[]." It then maps the status and error code to an exception, a warning, or a
		 * retry. 2xx statuses pass through.
		 */
		private void setResponseBody(HttpResponse response, HttpRequestBase request) {
			if (isDebugEnabled) {
				log.debug("Entering setResponseBody()");
			}
			HttpEntity entity = response.getEntity();
			int responseCode = response.getStatusLine().getStatusCode();

			// Set variables for Okta specific error code
			String oktaErrorCode = "";
			String oktaErrorMessage = "";
			List<String> oktaErrorCauses = new ArrayList<String>();
			String errorMessage = "";

			if (log.isDebugEnabled()) {
				log.debug("Response is received from Okta. Status: " + responseCode);
			}

			if (entity != null) {
				try {
					responseBody = EntityUtils.toString(entity, "UTF-8").trim();
				} catch (ParseException e) {
					throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
				} catch (IOException e) {
					throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
				}

			}

			if (responseCode >= HTTP_BAD_REQUEST) {
				Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.parse(responseBody);

				if (!Util.isEmpty(responseMap)) {
					oktaErrorCode = responseMap.get(ERROR_CODE) != null ? (String) responseMap.get(ERROR_CODE)
							: oktaErrorCode;
					oktaErrorMessage = responseMap.get(ERROR_SUMMARY) != null ? (String) responseMap.get(ERROR_SUMMARY)
							: oktaErrorMessage;
					oktaErrorCauses = responseMap.get(ERROR_CAUSE) != null ? (List<String>) responseMap.get(ERROR_CAUSE)
							: oktaErrorCauses;
				}
				errorMessage = HTTP_ERROR_CODE + " : " + responseCode + ", " + OKTA_ERROR_CODE + " : " + oktaErrorCode
						+ ", " + ERROR_SUMMARY + " : " + oktaErrorMessage + ", " + ERROR_CAUSE + ":" + oktaErrorCauses
						+ ".";
			}

			switch (responseCode) {
			case HTTP_OK:
			case HTTP_CREATED:
			case HTTP_ACCEPTED:
			case HTTP_NO_CONTENT:
				break;
			case INTERNAL_SERVER_ERROR:
				// A 500 becomes InvalidResponseException only for E0000009. Any other code becomes
				// a general ConnectorException.
				switch (oktaErrorCode) {
				case OKTA_INTERNAL_SERVER_ERROR:
					throw new InvalidResponseException("Request execution failed." + errorMessage, null, null);
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}

			case HTTP_BAD_REQUEST:
				switch (oktaErrorCode) {
				case INVALID_FILTER:
					InvalidConfigurationException ex = new InvalidConfigurationException();
					ex.setDetailedError("Request execution failed. " + errorMessage);
					String path = request.getURI().getPath();
					// The hint names whichever configured filter applies, based on whether the
					// request path contains the groups or the users endpoint.
					if (path != null && path.contains(restEndPointMap.get(GROUPS))) {
						ex.setPossibleSuggestion("Ensure the 'Filter Condition for Group' is valid. The Filter Condition for Group is '"
								+ config.getString(GROUP_AGG_FILTER) + "'.");
					} else if (path != null && path.contains(restEndPointMap.get(USERS))) {
						ex.setPossibleSuggestion("Ensure the 'Filter Condition for Account' is valid. The Filter Condition for Account is '"
								+ config.getString(ACCOUNT_AGG_FILTER) + "'.");
					}
					throw ex;
				default:
					throw new InvalidRequestException("Request execution failed." + errorMessage, null, null);
				}

			case HTTP_UNAUTHORIZED:
				switch (oktaErrorCode) {
				case EXPIRED_PASSWORD:
					throw new ExpiredPasswordException("Authentication Failed. " + errorMessage, null, null);
				case AUTHENTICATION_FAILED:
					throw new AuthenticationFailedException("Authentication Failed. " + errorMessage, null, null);
				case INVALID_TOKEN:
					InvalidConfigurationException ei = new InvalidConfigurationException();
					ei.setDetailedError("Authentication failed. " + errorMessage);
					ei.setPossibleSuggestion(
							"a) Furnish the correct Okta URL in the application configuration. b) Ensure the API Token provided is valid.");
					throw ei;
				case INSUFFIENT_PERMISSION_ON_FEATURE:
					InsufficientPermissionException e = new InsufficientPermissionException();
					e.setDetailedError("Insufficient privileges detected. " + errorMessage);
					e.setPossibleSuggestion("Furnish appropriate permission to the Okta API token owner.");
					throw e;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}

			case HTTP_FORBIDDEDN:
				// Activation and unlock refusals only warn and fall through to the normal exit, so
				// enable and unlock still return Committed.
				switch (oktaErrorCode) {
				case ACTIVATION_FAILED:
				case UNLOCK_FAILED:
					if (isWarnEnabled) {
						log.warn(errorMessage);
					}
					break;
				case INSUFFIENT_PERMISSION_ON_ACTION:
				case NO_CHANGE_PASSWORD_ALLOWED:
				case OPERATION_NOT_ALLOWED:
					throw new InsufficientPermissionException("Insufficient privileges detected. " + errorMessage,
							"Furnish appropriate permission to the Okta API token owner.", null);
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
				break;
			case HTTP_NOT_FOUND:
				switch (oktaErrorCode) {
				case RECORD_NOT_FOUND_07:
				case RECORD_NOT_FOUND_48:
					throw new ObjectNotFoundException("The requested object is not found on Okta system. " + errorMessage,
							null, null);
				case RESOURCE_NOT_FOUND_08:
				case RESOURCE_NOT_FOUND_26:
				// A 404 with no Okta error code usually means the path itself does not exist, so
				// it is reported as a configuration error showing that path.
				case "":
					InvalidConfigurationException e = new InvalidConfigurationException();
					e.setDetailedError("Request execution failed. " + errorMessage);
					e.setPossibleSuggestion(
							"Ensure the resource mentioned in the Okta URL is correct. The URL resource is "
									+ request.getURI().getPath());
					throw e;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case HTTP_METHOD_NOT_ALLOWED:
				InvalidConfigurationException e = new InvalidConfigurationException();
				e.setDetailedError("Request execution failed. " + errorMessage);
				e.setPossibleSuggestion("Ensure the resource mentioned in the Okta URL is correct. The URL resource is "
						+ request.getURI().getPath());
				throw e;
			case API_LIMIT_EXCEEDED:
				switch (oktaErrorCode) {
				case API_LIMIT_EXCEED_ERROR_CODE:
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					if (isDebugEnabled) {
						log.debug("API rate limit exceeded for endpoint " + request.getURI());
					}
					// Uses the headers of the 429 response to wait for the window reset. The
					// recursive fetch then replaces responseHeaders and responseBody with the
					// retry's result.
					checkForRateLimit();
					if (isWarnEnabled) {
						log.warn("Retrying the failed request now");
					}

					fetchHttpResponse(request);
					break;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
				break;
			// Any status not listed, including redirects, raises a general ConnectorException.
			default:
				throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
			}

			if (isDebugEnabled) {
				log.debug("Exiting setResponseBody() " + responseBody);
			}
		}

		/**
		 * This method is used to set the proxy configuration if "http.proxy" or
		 * "https.proxy" system property is defined. noProxyHostList contains the lsit
		 * of host for which no proxy is required
		 *
		 * @param host
		 */

		protected void checkForProxy(String host) {
			// Parses the no-proxy list once per JVM. Without a list, the proxy from system
			// properties, if any, is applied. With a list, the Okta host must be known, and the
			// proxy is applied only when no pattern matches it.
			if (log.isDebugEnabled()) {
				log.debug("Entering checkForProxy()...");
			}

			if (noProxyHostList == null && System.getProperty(NO_PROXY_HOSTS) != null) {
				String noProxyHost = System.getProperty(NO_PROXY_HOSTS);

				if (noProxyHost != null && noProxyHost.length() > 0) {
					String noProxyHostText = noProxyHost;
					// The property separates hosts with '|', which Pattern.quote makes a literal
					// split character instead of a regex alternation.
					String[] noProxyHostArr = noProxyHostText.split(Pattern.quote("|"));
					noProxyHostList = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArr)));
				}
			}

			if (noProxyHostList == null || noProxyHostList.size() <= 0) {
				setProxy(builder);
			} else {
				if (Util.isNullOrEmpty(host)) {
					throw new InvalidConfigurationException("Request execution failed for host.",
							"Furnish the correct Okta URL in the application configuration.", null);
				}

				if (checkNoProxyhost(noProxyHostList, host)) {
					setProxy(builder);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Exiting from checkForProxy()...");
			}
		}

		/**
		 * This method sets the HTTP Proxy
		 *
		 * @param httpbuilder
		 */

		protected void setProxy(HttpClientBuilder httpbuilder) {
			// Applies the https proxy when both its host and port properties are set, otherwise
			// the http pair. If neither is complete, the builder is left without a route planner.
			if (log.isDebugEnabled()) {
				log.debug("Entering setProxy()...");
			}

			String httpsHost = System.getProperty(HTTPS_PROXYHOST);
			String httpsPort = System.getProperty(HTTPS_PROXYPORT);
			String httphost = System.getProperty(HTTP_PROXYHOST);
			String httpPort = System.getProperty(HTTP_PROXYPORT);

			if (!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)) {
				String httpsProxyUser = System.getProperty(HTTPS_PROXYUSER);
				String httpsProxyPassword = System.getProperty(HTTPS_PROXYPASSWORD);

				HttpHost proxy = new HttpHost(httpsHost, stoi(HTTPS_PROXYPORT, httpsPort));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				builder.setRoutePlanner(routePlanner);

				setProxyCredentails(httpsHost, httpsPort, httpsProxyUser, httpsProxyPassword);
			} else if (!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)) {
				String httpProxyUser = System.getProperty(HTTP_PROXYUSER);
				String httpProxyPassword = System.getProperty(HTTP_PROXYPASSWORD);

				HttpHost proxy = new HttpHost(httphost, stoi(HTTP_PROXYPORT, httpPort));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				builder.setRoutePlanner(routePlanner);

				setProxyCredentails(httphost, httpPort, httpProxyUser, httpProxyPassword);
			}
			if (log.isDebugEnabled()) {
				log.debug("Exiting from setProxy()...");
			}

		}

		/**
		 * Returns false if the input host matches an entry of the "noProxyHosts" list
		 *
		 * @param noProxyHostList
		 * @param host
		 * @return boolean
		 */
		private boolean checkNoProxyhost(List<String> noProxyHostList, String host) {

			// Each entry is compiled as a regular expression and must match the whole host. A
			// leading * is prefixed with \w, so *.internal becomes \w*.internal, which matches
			// api.internal but not a.b.internal.
			if (log.isDebugEnabled()) {
				log.debug("Entering checkNoProxyhost()...");
			}

			if (noProxyHostList != null && !noProxyHostList.isEmpty()) {
				Iterator<String> it = noProxyHostList.listIterator();
				Pattern pattern;
				Matcher matcher;
				while (it.hasNext()) {
					String skipProxyStr = it.next();
					if (skipProxyStr.startsWith("*")) {
						skipProxyStr = "\\w" + skipProxyStr;
					}
					pattern = Pattern.compile(skipProxyStr);
					matcher = pattern.matcher(host);
					if (matcher.matches())
						return false;
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Exiting from checkNoProxyhost()...");
			}
			return true;
		}


		/**
		 * Sets the proxy credentials
		 *
		 * @param proxyhost
		 * @param proxyport
		 * @param proxyUserName
		 * @param proxyPassword
		 */
		protected void setProxyCredentails(String proxyhost, String proxyport, String proxyUserName,
				String proxyPassword) {
			// Registers proxy credentials only when both the user name and the password are set,
			// scoped to the proxy host and port. The provider replaces the empty default set in
			// getHttpClient.
			if (log.isDebugEnabled()) {
				log.debug("Entering setProxyCredentails()...");
			}
			if (!Util.isNullOrEmpty(proxyUserName) && !Util.isNullOrEmpty(proxyPassword)) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(proxyhost, stoi(HTTPS_PROXYPORT, proxyport)),
						new UsernamePasswordCredentials(proxyUserName, proxyPassword));
				builder.setDefaultCredentialsProvider(credsProvider);
			}
			if (log.isDebugEnabled()) {
				log.debug("Exiting from setProxyCredentails()...");
			}
		}
	}
}
