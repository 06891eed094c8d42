/*
 * Connects to Google's admin REST services to aggregate and provision users, groups and admin
 * roles, and each call is authorized by an access token that init() gets from the configured
 * refresh token. Most requests go through processReadRequest or processUpdateRequest, which leave
 * the connection and the parsed body in shared fields such as _urlConnection and _jsonObject, so a
 * caller must read its result before the next request. iterate(Filter) either pages through all
 * objects through getObjectsMap and getMap, driven by _nextPageToken and _stop, or builds one
 * delta list from admin activity reports. PagingIterator hands out the maps and fetches more pages
 * through IterateNextPage.
 */
package eldevan.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Result;
import eldevan.Schema;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GoogleAppsDirect extends AbstractConnector {

	/**
	 * OAuth client credentials and refresh token. init() reloads all three from config before
	 * every token request, and getAccessToken posts them as a refresh-token grant to obtain
	 * _accessToken and _tokenType.
	 */
	private String _clientID;	
	private String _clientSecret;
	private String _refreshToken;
	private String _accessToken;
	/**
	 * When set, _domainName scopes list calls (domain= instead of customer=), filters group
	 * memberships and delta emails by domain, and is put in front of orgUnitPath values on reads
	 * and stripped from them again on create and update.
	 */
	private String _domainName;
	/**
	 * Customer key used in list, role and role-assignment URLs. init() overwrites it from the
	 * customerID setting and falls back to my_customer when that setting is empty.
	 */
	private String _customerID = "my_customer";
	/**
	 * Page token shared by several readers. getMap reads one page per call and leaves the next
	 * token here; getDeltaChanges, getDeletedUserWithObjectID and prepareMembershipMap each loop
	 * until it is null, so each of them expects to start with it null, and initMembership resets
	 * it before account paging begins.
	 */
	private String _nextPageToken;
	/**
	 * Config value; "Y" in any case makes group reads also fetch the Groups Settings resource
	 * through getGroup. initMembership sets it to "N" while it preloads memberships and restores
	 * the saved value afterwards.
	 */
	private String _groupDetails;
	/**
	 * Member-to-group map used when account aggregation lists Groups. initMembership keys it by
	 * the member id reported in group member lists; prepareMembershipMap, in delta runs, keys it
	 * by user email. The values are always lists of group ids.
	 */
	private Map<String, List<String>> _groupMembership;
	/**
	 * User id to the set of role ids assigned to that user, filled by roleAssignmentsRead from
	 * every page of the customer's role assignments and read by getUserRoles.
	 */
	private Map<String, Set<String>> _roleAssignments;
	/**
	 * Cache for getRoleAssignmentId: user id to a list of single-entry maps from role id to
	 * role-assignment id. Removing a role sends a DELETE to the assignment id, not the role id, so
	 * this lookup is needed; roleAssignmentProvisionOperations clears it before a batch of
	 * removals.
	 */
	private Map<String, List<Map<String, String>>> _roleAssignmentId;
	/**
	 * Page size sent as maxResults; it starts at PAGE_SIZE (100) and is replaced by the pageSize
	 * setting on the first getObjectsMap call.
	 */
	private int _pageSize;
	private String _tokenType;	
	/**
	 * Number of retries after the first attempt on the read paths; with the default 5 a read is
	 * tried at most six times. init() overrides it from maxReadRetryCount.
	 */
	private int _maxReadRetryCount = 5;
	/**
	 * Read timeout in seconds, multiplied by 1000 for setReadTimeout; the default 180 gives 180000
	 * ms per read.
	 */
	private int _maxReadTimeout = 180;
	/**
	 * When true, aggregation logs and moves past users whose map preparation throws a
	 * ConnectorException and groups whose loader task fails, instead of aborting the whole run.
	 */
	private boolean _isContinueOnError = false;
	/**
	 * Set by getObjectsMap just before initMembership so that IterateNextPage, on reaching the
	 * last group page of that preload pass, clears _stop again and lets the account pages follow.
	 */
	private boolean _grpAggFlag = false;
	private boolean _skipAlias = false;
	/**
	 * True only while initMembership runs; read() skips the group settings call while it is set.
	 */
	private boolean _accAggFlag = false;
	/**
	 * Marks a group aggregation in progress. While true, getGroup and getMembers use the
	 * multithreaded read path, whose response stays in local variables; iterate and getMap set it,
	 * and getMap clears it once the page's loaders have finished.
	 */
	private boolean _grpAgg = false;
	/**
	 * Copy of the deltaAggregation setting for the current iterate call; IterateNextPage fetches
	 * further pages only when it is false.
	 */
	private boolean _isDelta = false;
	/**
	 * Scratch flag shared by updateCustomSchemaAttribute and addRemoveCustomschema telling whether
	 * the custom schema attribute being processed is multi-valued; updateCustomSchemaAttribute
	 * resets it before each key.
	 */
	private boolean _isMultiValueAttr = false;
	/**
	 * Timestamp in the Reports API's ISO form. A full run sets it to the run's start time and
	 * IterateNextPage saves it when paging ends; a delta run loads it from connector state and
	 * uses it as startTime of the activity query.
	 */
	private String lastDeltaTimeStamp = null;
	/**
	 * How many status polls performDataTransfer makes before it gives up on a transfer that still
	 * reports inProgress; default 5, overridden by maxDataTransferStatusRetryCount.
	 */
	private int _maxDataTransferStatusRetryCount = 5;
	/**
	 * Connection of the last request sent by processRead or processUpdateRequest. Callers read
	 * response messages and error streams from _urlConnection after the call, so every new request
	 * replaces what they see.
	 */
	private URL _url;	
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	/**
	 * Reader over the last response body. For email settings reads setObjectValue leaves it unread
	 * so getUserDelegates can consume the XML itself.
	 */
	private BufferedReader _bufferedReader;
	private JSONParser _jsonParser;
	/**
	 * Raw parsed body of the last JSON response and the same value cast to JSONObject;
	 * performDataTransfer reads _object, most other callers read _jsonObject.
	 */
	private Object _object;		
	private JSONObject _jsonObject;
	/**
	 * Guards the token refresh: a 401 while it is true triggers one init() and a retry, and it
	 * stays false until the next 200, so a second 401 in a row is raised as an error instead of
	 * looping.
	 */
	private boolean _validAccess;
	/**
	 * Separator between the parts of custom schema attribute names, e.g.
	 * customSchemas.Schema.Field with the default "."; the separator setting overrides it.
	 */
	private String _separator = ".";
	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

	/**
	 * Current page iterator shared by iterate, IterateNextPage and PagingIterator; each fetched
	 * page replaces it.
	 */
	Iterator<Map<String, Object>> it = null;
	/**
	 * Filter from the last account iterate call; getMap turns its first condition into the query
	 * parameter of user list requests.
	 */
	Filter _filter;
	/**
	 * Pool used by loadMembershipDetails; it is created on demand and shut down by initMembership
	 * and by close.
	 */
	ThreadPoolExecutor threadPool = null;
	/**
	 * Set by getMap when a page arrives without a next page token; IterateNextPage then stops
	 * fetching pages.
	 */
	boolean _stop = false;
	/**
	 * True until getObjectsMap has run its one-time setup (init, preloads, first page);
	 * IterateNextPage sets it back to true when paging stops.
	 */
	boolean _first = true;
	/**
	 * True during the membership preload, when group loaders skip the settings read and getMap
	 * leaves _getMembers unchanged.
	 */
	boolean _loadMembershipOnly = false;
	/**
	 * Whether group reads page through member lists; set from isGetMemberRequired so groups are
	 * not paged for members when the schema has none of MEMBERS, OWNERS or MANAGERS.
	 */
	boolean _getMembers = true;
	/**
	 * Objects of the current page keyed by objectID; getObjectsMap clears it before each later
	 * page is read.
	 */
	private Map<String, Map<String, Object>> _objects = new HashMap<String, Map<String, Object>>();
	/**
	 * Emails collected from activity reports in a delta run, one set per kind of change; iterate
	 * combines these sets with set operations before reading the objects that remain.
	 */
	private Set<String> _modifiedObjects = new HashSet<String>();
	private Set<String> _createdObjects = new HashSet<String>();
	private Set<String> _membershipChangeObjects = new HashSet<String>();
	private Set<String> _deletedObjects = new HashSet<String>();
	/**
	 * Old email to new email for users renamed within the delta window, so iterate can move
	 * entries filed under the old address to the new one.
	 */
	private Map<String, String> renamedUsers = new HashMap<String, String>();
	/**
	 * Warning texts added by membership and role-assignment calls; the same list instance is
	 * attached to every Result that gets warnings.
	 */
	private List<String> warningMessages = new ArrayList<String>();


	private static final String ATTR_CUSTOM_TYPE = "customType";
	private static final String ATTR_PRIMARY = "primary";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_RETRY = "retry";
	private static final String ATTR_ADDRESSES = "addresses";
	private static final String ATTR_EMAILS = "emails";
	private static final String ATTR_EXTERNALIDS = "externalIds";
	private static final String ATTR_IMS = "ims";
	private static final String ATTR_RELATIONS = "relations";
	private static final String ATTR_MEMBERS = "MEMBERS";
	private static final String ATTR_COUNTRY = "country";
	private static final String ATTR_ADDRESS_CUSTOM_TYPE = "addressCustomType";
	private static final String ATTR_COUNTRY_CODE = "countryCode";
	private static final String ATTR_EXTENDED_ADDRESS = "extendedAddress";
	private static final String ATTR_LOCALITY = "locality";
	private static final String ATTR_PO_BOX = "poBox";
	private static final String ATTR_POSTAL_CODE = "postalCode";
	private static final String ATTR_PRIMARY_ADDRESS = "primaryAddress";
	private static final String ATTR_REGION = "region";
	private static final String ATTR_SOURCE_IS_STRUCTURED = "sourceIsStructured";
	private static final String ATTR_STREET_ADDRESS = "streetAddress";
	private static final String ATTR_ADDRESS_TYPE = "addressType";
	private static final String ATTR_CHANGE_PASSWORD_AT_NEXT_LOGIN = "changePasswordAtNextLogin";
	private static final String ATTR_EMAIL_ADDRESS = "emailAddress";
	private static final String ATTR_EMAIL_CUSTOM_TYPE = "emailCustomType";
	private static final String ATTR_ADDRESS = "address";
	private static final String ATTR_PRIMARY_EMAIL = "ifPrimary";
	private static final String ATTR_EMAIL_TYPE = "emailType";
	private static final String ATTR_EXTERNAL_IDS_CUSTOM_TYPE = "externalIdsCustomType";
	private static final String ATTR_EXTERNAL_IDS_TYPE = "externalIdsType";
	private static final String ATTR_EXTERNAL_IDS_VALUE = "externalIdsValue";
	private static final String ATTR_HASH_FUNCTION = "hashFunction";
	private static final String ATTR_IM_CUSTOM_PROTOCOL = "IMCustomProtocol";
	private static final String ATTR_CUSTOM_PROTOCOL = "customProtocol";
	private static final String ATTR_IM_CUSTOM_TYPE = "IMCustomType";
	private static final String ATTR_IM_ID = "IMID";
	private static final String ATTR_IM = "im";
	private static final String ATTR_PRIMARY_IM = "primaryIM";
	private static final String ATTR_IM_PROTOCOL = "IMProtocol";
	private static final String ATTR_PROTOCOL = "protocol";
	private static final String ATTR_IM_TYPE = "IMType";
	private static final String ATTR_INCLUDE_IN_GLOBAL_ADDRESS_LIST = "includeInGlobalAddressList";
	private static final String ATTR_IP_WHITE_LISTED = "ipWhitelisted";
	private static final String ATTR_ORGANIZATION_UNIT_PATH = "orgUnitPath";
	private static final String ATTR_ORGANIZATION_UNIT = "organizationUnit";
	private static final String ATTR_ORGANIZATION_CUSTOM_TYPE = "organizationCustomType";
	private static final String ATTR_COST_CENTER = "costCenter";
	private static final String ATTR_DEPARTMENT = "department";
	private static final String ATTR_ORG_DESCRIPTION = "description";
	private static final String ATTR_DOMAIN = "domain";
	private static final String ATTR_LOCATION = "location";
	private static final String ATTR_ORGANIZATION_LOCATION = "organizationLocation";
	private static final String ATTR_ORGANIZATION_NAME = "organizationName";
	private static final String ATTR_ORG_NAME = "name";
	private static final String ATTR_PRIMARY_ORGANIZATION = "primaryOrganization";
	private static final String ATTR_ORGANIZATION_SYMBOL = "organizationSymbol";
	private static final String ATTR_ORGANIZATION_TITLE = "organizationTitle";
	private static final String ATTR_ORG_SYMBOL = "symbol";
	private static final String ATTR_ORG_TITLE = "title";
	private static final String ATTR_ORG_TYPE = "organizationType";
	private static final String ATTR_PHONE_CUSTOM_TYPE = "phoneCustomType";
	private static final String ATTR_PRIMARY_PHONE = "primaryPhone";
	private static final String ATTR_PHONE_TYPE = "phoneType";
	private static final String ATTR_PHONE_VALUE = "phoneNumber";
	private static final String ATTR_RELATIONS_CUSTOM_TYPE = "relationCustomType";
	private static final String ATTR_RELATIONS_TYPE = "relationType";
	private static final String ATTR_RELATIONS_VALUE = "relation";
	private static final String CUSTOM_SCHEMAS = "customSchemas";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_GIVEN_NAME = "givenName";
	private static final String ATTR_FAMILY_NAME = "familyName";
	/**
	 * Name of the password item in create requests, as the framework sends it.
	 */
	private static final String ATTR_IIQ_PASSWORD = "*password*";
	private static final String ATTR_PASSWORD = "password";
	private static final String ATTR_CLIENT_SCERET = "client_secret";
	private static final String ATTR_REFRESH_TOKEN = "refresh_token";
	private static final String ATTR_CLIENT_ID = "client_id";
	private static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";

	private static final String PRIVILEGE_NAME = "privilegeName";
	private static final String SERVICE_ID = "serviceId";
	private static final String ATTR_ROLE_PRIVILEGES = "rolePrivileges";
	private static final String ATTR_ROLE_NAME = "roleName";
	private static final String ATTR_ROLE_DESCRIPTION = "roleDescription";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_ROLE = "role";
	private static final String ROLE_VALUE = "MEMBER";
	private static final int PAGE_SIZE = 100;
	private static final String ATTR_GROUPS = "Groups";
	public static final String OBJECT_TYPE_ROLE = "Role";
	private static final String ATTR_ROLES = "Roles";
	private static final String ATTR_DELEGATED_ADMINS = "delegatedAdmins";
	private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	private static final String AUTHORIZATION = "Authorization";
	/**
	 * Endpoint bases; toURL replaces their scheme and host when a baseURL setting is present.
	 */
	private static final String DIRECTORY_API_USERS = "https://www.googleapis.com/admin/directory/v1/users/";
	private static final String DIRECTORY_API_ROLES_AND_ROLE_ASSIGNMENT = "https://www.googleapis.com/admin/directory/v1/customer/";
	private static final String DIRECTORY_API_GROUPS = "https://www.googleapis.com/admin/directory/v1/groups/";
	private static final String GROUPS_SETTINGS = "https://www.googleapis.com/groups/v1/groups/";
	private static final String EMAIL_SETTINGS = "https://apps-apis.google.com/a/feeds/emailsettings/2.0/";
	private static final String DIRECTORY_API_REPORTS = "https://www.googleapis.com/admin/reports/v1/activity/users/all/applications/admin";
	private static final String DIRECTORY_API_DELETED_USERS = "https://www.googleapis.com/admin/directory/v1/users?customer=my_customer&showDeleted=true";
	private static final String DIRECTORY_API_USER_MEMBERSHIP = "https://www.googleapis.com/admin/directory/v1/groups?userKey";
	private static final String DIRECTORY_API_DATATRANSFER = "https://www.googleapis.com/admin/datatransfer/v1/transfers";
	private static final String DIRECTORY_API_SUBSCRIBED_APPLICATION = "https://www.googleapis.com/admin/datatransfer/v1/applications?customerId=my_customer";

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CONTENT_TYPE_ATOM = "application/atom+xml";
	private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";	
	private static final String REQUEST_TYPE_POST = "POST";
	private static final String REQUEST_TYPE_PUT = "PUT";
	private static final String REQUEST_TYPE_GET = "GET";
	private static final String REQUEST_TYPE_DELETE = "DELETE";
	private static final String NEXT_PAGE_TOKEN = "nextPageToken";
	private static final String USERS_TAG = "users";
	private static final String GROUPS_TAG = "groups";
	private static final String ITEM_TAG = "items";
	private static final String MEMBERS_TAG = "members";
	private static final String UTF8_TAG = "UTF-8";
	private static final String FEED_TAG = "feed";
	private static final String ENTRY_TAG = "entry";
	private static final String VALUE_TAG = "value";
	private static final String NAME_TAG = "name";
	/**
	 * The API's id field is renamed to objectID on every returned map, the key the framework and
	 * PagingIterator read.
	 */
	private static final String IDENTITY_ATTR = "id";
	private static final String IDENTITY = "objectID";
	private static final String ASSIGNED_TO = "assignedTo";
	private static final String ROLE_ID = "roleId";
	private static final String ROLE_ASSIGNMENT_ID = "roleAssignmentId";
	private static final String SCOPE_TYPE = "scopeType";
	private static final String ROLE_NAME = "roleName";
	private static final String USER_PRIMARY_EMAIL = "primaryEmail";
	private static final String GROUP_EMAIL = "email";
	private static final String SUSPENDED_TAG = "suspended";
	private static final String USER_EMAIL = "email";
	private static final String PARTITION_FILTER = "partitionFilter";
	private static final String ADDRESSES = "addresses";
	private static final String EMAILS = "emails";
	private static final String EXTERNALIDS = "externalIds";
	private static final String IMS = "ims";
	private static final String ORGANIZATIONS = "organizations";
	private static final String PHONES = "phones";
	private static final String RELATIONS = "relations";
	private static final String ATTR_ALIASES = "aliases";
	/**
	 * Declared as Object; it is used as the JSON key both when posting an alias and when reading
	 * the alias list back.
	 */
	private static final Object ALIAS_TAG = "alias";
	private static final String CLIENT_ID = "clientID";
	private static final String CLIENT_SECRET = "clientSecret";
	private static final String REFRESH_TOKEN = "refreshToken";
	private static final String DOMAIN_NAME = "domainName";
	private static final String GROUP_DETAILS = "groupDetails";
	private static final String ATTR_FULLNAME = "fullName";

	private static final String PARSE_ERROR = "Parse Error";
	private static final String MAX_READ_RETRY_COUNT = "maxReadRetryCount";
	private static final String MAX_READ_TIMEOUT_IN_SECONDS = "maxReadTimeout";
	private static final String IS_CONTINUE_ON_ERROR = "isContinueOnError";
	private static final String IS_EXCEPTION = "Exception occurred ";
	private static final String HTTP_ERROR = "HTTP not ended OK. Reponse Code - ";
	private static final String ERROR = " Error - ";
	private static final String EXE_OCCURED = "Exception occurred. Error message - ";
	private static final String IS_SKIP_ALIAS = "isSkipAlias";
	private static final String MAX_THREAD_COUNT = "maxThreadCount";
	/**
	 * Message thrown when a delta run finds no timestamp saved by an earlier full run.
	 */
	private static final String deltaTimeStampNotPresent = "At least one full aggregation must be run before initiating delta";
	/**
	 * Key that marks a map as a deletion in delta output.
	 */
	private static final String deleted = "*deleted*";
	/**
	 * Flags put on delta objects that already existed before the delta window.
	 */
	private static final String incomplete = "incomplete";
	private static final String finalUpdate = "finalUpdate";
	private static final String accountDeltaTimeStamp = "accountDeltaTimeStamp";
	private static final String groupDeltaTimeStamp = "groupDeltaTimeStamp";
	private static final String USER_DELETION_TIME = "deletionTime";
	private static final String CREATE_USER_EVENT = "CREATE_USER";
	private static final String DELETE_USER_EVENT = "DELETE_USER";
	private static final String DELETE_GROUP_EVENT = "DELETE_GROUP";
	private static final String CREATE_GROUP_EVENT = "CREATE_GROUP";
	private static final String RENAME_USER_EVENT = "RENAME_USER";
	private static final String USER_EMAIL_PARAM = "USER_EMAIL";
	private static final String GROUP_EMAIL_PARAM = "GROUP_EMAIL";
	/**
	 * DATE_PARSING_FORMAT parses Reports timestamps after T and Z have been replaced;
	 * GOOGLE_DATE_FORMAT formats the start of a full run before its slash is swapped for T.
	 */
	private static final String DATE_PARSING_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String GOOGLE_DATE_FORMAT = "yyyy-MM-dd/HH:mm:ss.SSS";
	private static final String ENABLE_DATA_TRANSFER_ON_DELETE = "enableDataTransferOnDelete";
	private static final String DATA_TRANSFER_STATUS = "overallTransferStatusCode";
	private static final String RELATIONS_FOR_DATA_TRANSFER = "relationsForDataTransfer";
	private static final String DEFAULT_TRANSFER_STATUS = "inProgress";
	private static final String DATA_TRANSFER_COMPLETED = "completed";
	private static final String APPLICATION_TAG = "applications";
	private static final String EMAIL_CHAR = "@";
	private static final String CALENDAR_APP = "Calendar";	
	private static final String MAX_DATA_TRANSFER_STATUS_RETRY_COUNT = "maxDataTransferStatusRetryCount";
	private static final String PARTITION_EMAIL = "partitionEmail";
	private static final String PARTITION_GIVENNAME = "partitionGivenName";
	private static final String PARTITION_FAMILYNAME = "partitionFamilyName";
	private static final String ATTR_PAGE_SIZE = "pageSize";
	private static final String ATTR_DIRECT_MEMBER_COUNT = "directMembersCount";
	private static final String ATTR_NEW_OWNER = "newOwner";
	private static final String ATTR_SUBSCRIBED_APP = "subscribedGoogleApps";
	private static final String ATTR_EXLUDE_APP = "excludeAppsFromTransfer";
	/**
	 * Pipe-delimited list: a 403 error message is lowercased and wrapped as |message| before the
	 * contains test, so only whole entries match. Example: "User Rate Limit Exceeded" becomes
	 * "|user rate limit exceeded|" and is retried.
	 */
	private static final String RETRY_ERROR = "|rate limit exceeded|user rate limit exceeded|";
	private static final String ATTR_SEPARATOR = "separator";
	private static final String ACCOUNT_UPDATE_EVENTS = "accountUpdateEvents";
	private static final String GROUP_UPDATE_EVENTS = "groupUpdateEvents";


	/**
	 * Default account activity events that put a user on the modified list; the
	 * accountUpdateEvents setting replaces the list written out in retrieveAccountDelta.
	 */
	private static final String DEFAULT_ACCOUNT_UPDATE_EVENT = "|ADD_NICKNAME|CHANGE_USER_RELATION|"
			+ "CHANGE_USER_ORGANIZATION|CHANGE_USER_IM|CHANGE_LAST_NAME|"
			+ "CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|MOVE_USER_TO_ORG_UNIT|"
			+ "REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|"
			+ "CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|CHANGE_USER_CUSTOM_FIELD|";

	/**
	 * Default group activity events that put a group on the modified list; the groupUpdateEvents
	 * setting replaces them.
	 */
	private static final String DEFAULT_GROUP_UPDATE_EVENT = "|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|"
			+ "CHANGE_GROUP_NAME|DELETE_GROUP|REMOVE_GROUP_MEMBER|";
	
	/**
	 * Operation codes; the delegate and alias helpers are called with the literal values 1 and 2
	 * for add and remove.
	 */
	private static final int SET = 0;
	private static final int ADD = 1;
	private static final int REMOVE = 2;

	/**
	 * Modes for createParam: 1 appends with a leading comma, 2 wraps a JSON object in an array, 3
	 * adds a comma only after other content.
	 */
	private static final int SIMPLE_ATTRIBUTES = 1;
	private static final int COMPLEX_ATTRIBUTES = 2;
	private static final int SIMPLE_UPDATE_ATTRIBUTES = 3;
	private static final String CUSTOMER_ID = "customerID";
	private static final String DEFAULT_CUSTOMER_ID = "my_customer";
	/**
	 * Pool settings are static and shared by every connector instance; init() writes the
	 * maxThreadCount setting into _maxPoolSize, so the last value read applies to all instances.
	 */
	private static int _poolSize = 1;
	private static int _maxPoolSize = 4;
	private static int _keepAliveTime = 60;
	private static final String DEFAULT_SEPARATOR = ".";
	/**
	 * Config key; when "true" account aggregation lists each user's groups one by one instead of
	 * preloading a member-to-group map.
	 */
	private static final String SKIP_PRELOADING_MEMBERSHIPS = "skipPreloadingMemberships";
	/**
	 * Iterator handed to the framework. The constructor argument is not kept; hasNext works on the
	 * outer field it, skips null maps and maps with an empty objectID, and calls IterateNextPage
	 * when the current page runs out. next() only returns the map found by the last hasNext, so
	 * hasNext must be called before every next.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		/**
		 * Map found by the last hasNext call and returned by next.
		 */
		Map<String, Object> obj = null;		
		public PagingIterator(Iterator<Map<String, Object>> iterator) {
		}
		public boolean hasNext() {
			try {
				// Empty page: ask for another one first. In delta mode, or after the last page,
				// IterateNextPage hands back the same exhausted iterator, so hasNext then answers
				// false.
				if (!it.hasNext())
					it = IterateNextPage(null);
				boolean hasNext = it.hasNext();
				while (hasNext) {
					LoggerUtil.unsetNativeIdentity();
					obj =(it.next());
					// The entry is removed from the page list as soon as it is taken, so the page
					// holds only the maps not yet handed out.
					remove();
					if (obj!=null) {
						// Maps without an objectID are logged and skipped rather than returned,
						// and the loop moves to the next entry.
						if (Util.isNullOrEmpty((String) obj.get(IDENTITY))) {
							if (_log.isErrorEnabled())
								_log.error("objectID is Null or Empty");	
							hasNext = it.hasNext();
						} else {
							LoggerUtil.setNativeIdentity((String) obj.get(IDENTITY));
							break;
						}
					} else {
						hasNext = it.hasNext();
					}
					// The page ran out while skipping bad entries: fetch another page and keep
					// looking, so several skipped maps at the end of a page do not end the
					// iteration early.
					if (!hasNext) {
						it = IterateNextPage(null);
						hasNext = it.hasNext();
					}
				}
				return hasNext;
			} catch (Exception ex) {
				if (_log.isErrorEnabled())
					_log.error( IS_EXCEPTION, ex);
				throw new ConnectorException("Failed to Aggregate");
			}
		}
		/**
		 * Returns the map cached by hasNext without advancing; calling next twice returns the same
		 * map.
		 */
		public Map<String, Object> next() {
			return obj;
		}
		public void remove() {
			it.remove();
		}
	}
	/**
	 * Supplies the next page. Once getMap has set _stop paging ends; until then a full run reads
	 * the next page through getObjectsMap. In a delta run all objects arrive in one list, so the
	 * current iterator is returned unchanged, and the filter argument is never used.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		if (_log.isDebugEnabled())
			_log.debug("Inside IterateNextPage");
		LoggerUtil.unsetNativeIdentity();
		try {
			if (_stop) {				
				// End of the group pass run by initMembership: both flags are reset so the account
				// pages that follow are still fetched, and no timestamp is saved for that pass.
				if (_grpAggFlag) {
					_stop = false;
					_grpAggFlag = false;
				}
				// Makes the next getObjectsMap call run its setup (init and first page) again.
				_first = true;				
				// Normal end of a full run: the run's start time is stored as the base for the
				// next delta run, under the account or the group timestamp key, and saved at once.
				if (_stop) {
					String variableName = accountDeltaTimeStamp;
					if (!objectType.equals("account"))
						variableName = groupDeltaTimeStamp;
					setConnectorState(variableName, lastDeltaTimeStamp);
					saveConnectorState();
				}
				return it;
			} if (!_isDelta){
				// Full run with more pages: getObjectsMap clears _objects and fills it with the
				// next page.
				it = getObjectsMap().values().iterator();
			}
		} catch (Exception ex) {
			if (_log.isErrorEnabled())
				_log.error( "Exception occurred  in IterateNextPage", ex);
			throw new ConnectorException(ex);
		}
		return it;
	}
	
	/**
	 * No-argument form; sets the page size and the valid-access flag, but config, which init()
	 * reads, is only set by the other constructor.
	 */
	public GoogleAppsDirect() throws Exception {
		_pageSize = PAGE_SIZE;
		_validAccess = true;		
		if (_log.isDebugEnabled())
			_log.debug("inside default constructor of GoogleAppsDirect");
	}


	/** Constructor */
	public GoogleAppsDirect(ConnectorConfig config, eldevan.Log _log) throws Exception {
		super(config, _log);
		_pageSize = PAGE_SIZE;
		_validAccess = true;
		// Here _log is the eldevan.Log parameter, which hides the static commons-logging field
		// inside this constructor.
		if (_log.isDebugEnabled())
			_log.debug("Inside parameterised constructor of GoogleAppsDirect");
	}

	/** Points the fixed https hosts at the configured baseURL (e.g. a stand-in), if one is set. */
	private URL toURL(String urlString) throws IOException {
		String base = config.getString("baseURL");
		// The regex drops the scheme and host, up to the first slash after them, and puts baseURL
		// in their place, keeping path and query; with no baseURL the string is used unchanged.
		return new URL(Util.isNotNullOrEmpty(base) ? base + urlString.replaceFirst("^https://[^/]+", "") : urlString);
	}

	/** Implementing abstract Method of Interface **/
	public void close() {
		// Stops the group loader pool from taking new work; tasks already submitted still run.
		if (threadPool != null)
			threadPool.shutdown();
	}

	/** Implementing abstract Method of Abstract connector **/
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		// Every Feature value is reported for every object type; the objectType argument is not
		// consulted.
		return Arrays.asList(Connector.Feature.values());
	}

	/**
	 * This function send a read request to the google server with given url.
	 * The variable emailsettings specifies whether the request should be for
	 * read email settings or others i.e. user accounts, group accounts,
	 * membership etc.
	 * 
	 */
	private void processReadRequest(String urlString, boolean emailSettings)
			throws IOException, ParseException {
		try {
			// One first attempt, then up to _maxReadRetryCount retries. The count starts at 1 and
			// is checked before each retry, so the default 5 allows retries 1 to 5 and six
			// attempts in all.
			int nRetryCount = 1;
			if (_log.isDebugEnabled()) {
				_log.debug("Inside Process Read Request with emailSettings - "
						+ emailSettings + " and urlString - " + urlString);
			}
			boolean bRetry = processRead(urlString, emailSettings);
			while (bRetry && nRetryCount <= _maxReadRetryCount) {
				// Apply retry mechanism.
				Random randomGenerator = new Random();
				if (_log.isDebugEnabled()) {
					_log.debug("Applying retry mechanasim : Retry count : "
							+ nRetryCount);
				}
				// Exponential back-off with jitter: 2^n seconds plus 0 to 1000 ms. With the
				// default count the waits are about 2, 4, 8, 16 and 32 seconds, roughly 62 to 67
				// seconds before the read is given up.
				int sleepInterval = (1 << nRetryCount) * 1000
						+ randomGenerator.nextInt(1001);
				if (_log.isDebugEnabled()) {
					_log.debug("Sleep Interval : " + sleepInterval + "");
				}
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					if (_log.isDebugEnabled()) {
						_log.debug("Inside the catch block of while loop. ");
					}
				}
				bRetry = processRead(urlString, emailSettings);
				nRetryCount++;
			}
			// The loop ends with bRetry still set only when the count has passed the limit, so
			// this test marks exhausted retries.
			if (bRetry && nRetryCount > _maxReadRetryCount) {
				if (_log.isErrorEnabled()) {
					_log.error("Exceeded max retry count " + _maxReadRetryCount);
				}
				throw new Exception(
						"Exception occurred while trying to receive data from Server.");
			}
		} catch (ObjectNotFoundException e) {
			// ObjectNotFoundException passes through unchanged so callers can treat a 404 as a
			// missing object; everything else, including the exhausted-retry exception, is wrapped
			// in ConnectorException.
			if (_log.isErrorEnabled()){
				_log.error("ObjectNotFoundException occurred in processReadRequest. ",e);
			}
			throw e;
		}catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in processReadRequest. ", e);
			throw new ConnectorException(
					"Exception occurred in processReadRequest.  Error - " + e, e);
		}
	}

	/**
	 * This function makes a multithreaded read request to the server with given
	 * url. the parameter emailSettings specifies whether the request is for
	 * email setting readRequest. It returns a jsonObject which calling method
	 * shall use to check for the need of retry
	 * 
	 */
	@SuppressWarnings("unchecked")
	private JSONObject processReadRequestMultithreaded(String urlString,
			boolean emailSettings) throws IOException, ParseException {
		JSONObject object = null;
		try {
			int nRetryCount = 1;
			if (_log.isDebugEnabled()) {
				_log.debug("Inside processReadRequestMultithreaded with emailSettings - "
						+ emailSettings + " and urlString - " + urlString);
			}
			// Same retry policy as processReadRequest, but the response travels in the returned
			// object. processReadMultithreaded marks a needed retry with a "retry" key, which is
			// removed here so the caller gets only the response data.
			Boolean bRetry = false;
			object = processReadMultithreaded(urlString, emailSettings);
			if (object != null && object.get("retry") != null) {
				bRetry = (Boolean) object.get("retry"); // Retry Mechanism Call
				object.remove("retry");
			}
			while (bRetry && nRetryCount <= _maxReadRetryCount) {
				// Apply retry mechanism.
				Random randomGenerator = new Random();
				if (_log.isDebugEnabled()) {
					_log.debug("processReadRequestMultithreaded :Applying retry mechanism : Retry count : "
							+ nRetryCount);
				}
				int sleepInterval = (1 << nRetryCount) * 1000
						+ randomGenerator.nextInt(1001);
				if (_log.isDebugEnabled()) {
					_log.debug("Sleep Interval : " + sleepInterval + "");
				}
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					if (_log.isDebugEnabled()) {
						_log.debug("processReadRequestMultithreaded : InterruptedExceptionException occurred Inside the catch block of while loop. ");
					}
				}
				object = processReadMultithreaded(urlString, emailSettings);
				// A null result ends the retries; setObjectValueMultithreaded returns null only
				// for email settings reads.
				if (object == null)
					break;
				bRetry = Boolean.TRUE.equals(object.remove("retry"));
				nRetryCount++;
			}
			if (bRetry && nRetryCount > _maxReadRetryCount) {
				if (_log.isErrorEnabled()) {
					_log.error("processReadRequestMultithreaded : InterruptedException Exceeded max retry count "
							+ _maxReadRetryCount);
				}
				throw new Exception(
						"Exception occurred while trying to receive data from Server.");
			}
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled()){
				_log.error("ObjectNotFoundException occurred in processReadRequestMultithreaded. ",e);
			}
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in processReadRequestMembership. ", e);
			throw new ConnectorException(
					"Exception occurred in processReadRequestMembership.  Error - "
							+ e, e);
		}
		return object;
	}

	/**
	 * This function makes a multithreaded readRequest using given url. The
	 * parameter emailSetting specifies whether the request is for email
	 * settings. Returns a JSON object to calling function, which it can use to
	 * check for need of the retry again.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private JSONObject processReadMultithreaded(String urlString,
			boolean emailSettings) throws IOException, ParseException {
		if (_log.isDebugEnabled()) {
			_log.debug("Inside processReadMultithreaded with emailSettings - "
					+ emailSettings + " and urlString - " + urlString);
		}
		// Starts as an empty object so the retry flag can be put on it when no body is read.
		JSONObject jsonObject = new JSONObject();
		// Local connection, unlike processRead, so loader threads running this at the same time
		// each keep their own connection and response.
		HttpURLConnection urlConnection;
		try {
			int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			URL url = toURL(urlString);
			ConnectorProxy connProxy = new ConnectorProxy();
			// ConnectorProxy decides per URL whether the connection goes through a proxy.
			Proxy proxy = connProxy.getProxy(url);
			if (proxy != null) {
				if (_log.isDebugEnabled())
					_log.debug("proxy configured");
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				if (_log.isDebugEnabled())
					_log.debug("No proxy configured");
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			if (emailSettings) {
				urlConnection.setRequestProperty("Content-Type",
						"application/atom+xml");
			} else {
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
			urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", _tokenType + " "
					+ _accessToken);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			responseCode = urlConnection.getResponseCode();

			if (_log.isDebugEnabled()) {
				_log.debug("responseCode - " + responseCode
						+ " response message - "
						+ urlConnection.getResponseMessage()
						+ " for URL Connection - "
						+ urlConnection.toString());
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				_validAccess = true;
				jsonObject = setObjectValueMultithreaded(emailSettings,
						urlConnection);
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
					&& _validAccess) {
				// First 401 since the last success: refresh the token through init() and ask for a
				// retry. While _validAccess is false a second 401 reaches the final else branch
				// and throws.
				_validAccess = false;
				init();
				jsonObject.put("retry", true);
				if (_log.isInfoEnabled()) {
					_log.info("Inside HTTP_UNAUTHORIZED and calling init again and retry for url:"
							+ urlString);
				}
			} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
					|| responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					&& "|rate limit exceeded|user rate limit exceeded|"
							.contains("|" + 
									this.readErrorMessage(urlConnection)
									.toLowerCase() + "|")) {
				// Reached for 503 and 500 always, and for 403 only when the error message is one
				// of the RETRY_ERROR entries, because && binds tighter than ||. A 403 with any
				// other message falls to the final else and throws.
				if (_log.isInfoEnabled()) {
					_log.info("responseCode - " + responseCode
							+ " response message - "
							+ urlConnection.getResponseMessage()
							+ " for url:" + urlString + "Retry:True");
				}
				jsonObject.put("retry", true);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// 404 becomes ObjectNotFoundException, which the retry wrapper passes through
				// unchanged.
				if(_log.isErrorEnabled()){
					_log.error("ObjectNotFoundException occurred in processReadMultithreaded. ");
				}
				throw new ObjectNotFoundException();
			} else {
				if (_log.isErrorEnabled()) {
					_log.error("In processReadMemebership HTTP not ended OK. Reponse Code - "
							+ responseCode
							+ " Error - "
							+ urlConnection.getResponseMessage());
				}
				throw new ConnectorException(
						"HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - "
								+ urlConnection.getResponseMessage());
			}
		} catch (SocketTimeoutException ex) {
			// A read timeout counts as a retryable failure, not an error.
			if (_log.isDebugEnabled())
				_log.debug(
						"SocketTimeoutException in processReadMultithreaded in reading "
								+ urlString, ex);
			jsonObject.put("retry", true);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exiting processReadMultithreaded");
		}
		return jsonObject;
	}

	/**
	 * This function reads the response from the given URL. emailSettings
	 * determines if the request is for read of email settings or not. Returns
	 * true if the request shall be retried.
	 * 
	 */
	private boolean processRead(String urlString, boolean emailSettings)
			throws IOException, ParseException {
		if (_log.isDebugEnabled())
			_log.debug("Inside processRead with emailSettings - "
					+ emailSettings + " and urlString - " + urlString);
		// Returns true when the caller should retry. On success the parsed body is left in
		// _jsonObject, or for email settings unread in _bufferedReader.
		boolean bRetryRequest = false;
		try {
			int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			// Kept in _url and _urlConnection so callers and getErrorMessage can read the response
			// code, message and error stream after this returns.
			_url = toURL(urlString);
			ConnectorProxy connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(_url);
			if (proxy != null) {
				if (_log.isDebugEnabled())
					_log.debug("Inside proxy != null");
				_urlConnection = (HttpURLConnection) _url.openConnection(proxy);
			} else {
				if (_log.isDebugEnabled())
					_log.debug("No proxy configured");
				_urlConnection = (HttpURLConnection) _url.openConnection();
			}
			if (emailSettings) {
				_urlConnection.setRequestProperty("Content-Type",
						"application/atom+xml");
			} else {
				_urlConnection.setRequestProperty("Content-Type",
						"application/json");
				_urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout); // Set Read
																	// Timeout in
																	// Milli
																	// Seconds.
			_urlConnection.setRequestMethod("GET");
			_urlConnection.setRequestProperty("Authorization", _tokenType + " "
					+ _accessToken);
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);
			responseCode = _urlConnection.getResponseCode();

			if (_log.isDebugEnabled()) {
				_log.debug("responseCode - " + responseCode
						+ " response message - "
						+ _urlConnection.getResponseMessage()
						+ " for URL Connection - "
						+ _urlConnection.toString());
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (_log.isDebugEnabled())
					_log.debug("Valid response");
				_validAccess = true;
				setObjectValue(emailSettings);
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
					&& _validAccess) {
				_validAccess = false;
				if (_log.isDebugEnabled()) {
					_log.debug("Inside HTTP_UNAUTHORIZED and calling init again");
				}
				// The token refresh goes through processUpdateRequest, so after init()
				// _urlConnection holds the token request's connection.
				init();
				bRetryRequest = true; // Set Flag if Request shall be retried
			} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
					|| responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					&& "|rate limit exceeded|user rate limit exceeded|"
							.contains("|" 
									+ this.getErrorMessage(null)
									.toLowerCase() + "|")) {
				// Same retry rule as the multithreaded path; here the 403 message comes from
				// getErrorMessage, which reads the error stream of _urlConnection.
				if (_log.isDebugEnabled()) {
					_log.debug("Inside HTTP_UNAVAILABLE,HTTP_INTERNAL_ERROR,HTTP_FORBIDDEN");
				}
				if (_log.isInfoEnabled()) {
					_log.info("responseCode - " + responseCode
							+ " response message - "
							+ _urlConnection.getResponseMessage()
							+ " for url:" + urlString + "Retry:True");
				}
				bRetryRequest = true; // Set Flag if Request shall be retried
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// 404 is reported as ObjectNotFoundException so read, update and delete can tell a
				// missing object from other failures.
				if(_log.isErrorEnabled()){
					_log.error("ObjectNotFoundException occurred in processRead. ");
				}
				throw new ObjectNotFoundException();
			} else {
				if (_log.isErrorEnabled()) {
					_log.error("In processRead HTTP not ended OK. Reponse Code - "
							+ responseCode
							+ " Error - "
							+ _urlConnection.getResponseMessage());
				}
				throw new ConnectorException(
						"HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - "
								+ _urlConnection.getResponseMessage());
			}
		} catch (SocketTimeoutException ex) {
			if (_log.isDebugEnabled())
				_log.debug("SocketTimeoutException in processRead in reading "
						+ urlString, ex);
			// Timeouts are retried the same way as 503 and 500.
			bRetryRequest = true;
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exiting processRead");
		}
		return bRetryRequest;
	}

	/**
	 * This function is used for every patch, push and create request to the
	 * server. It takes urlstring, emailSettings flag, RequestType, Paramter of
	 * request ,paramBuffer to send to the server and encoded Flag which
	 * sepecifies that the data is to be sent to the server has to be encoded
	 * with the reuest.
	 */
	private int processUpdateRequest(String urlString, boolean emailSettings,
			String requestType, StringBuffer paramBuffer, boolean encoded)
			throws IOException, ParseException {
		// Debug logging hides secrets: a body containing "password" is parsed as JSON and logged
		// without that key, and a body containing client_id, refresh_token or client_secret is not
		// logged at all.
		if (_log.isDebugEnabled()) {
			if (paramBuffer != null && paramBuffer.length() > 0
					&& paramBuffer.toString().contains("password")) {
				JSONParser parser = new JSONParser();
				JSONObject jsonobj = (JSONObject) parser.parse(paramBuffer
						.toString());
				jsonobj.remove("password");
				_log.debug("Inside processUpdateRequest with emailSettings - "
						+ emailSettings + " requestType - " + requestType
						+ " paramBuffer - " + jsonobj + " urlString - "
						+ urlString);
			} else if (paramBuffer == null
					|| (paramBuffer != null
							&& paramBuffer.length() > 0
							&& !paramBuffer.toString().contains("client_id")
							&& !paramBuffer.toString().contains("refresh_token")
							&& !paramBuffer.toString().contains("client_secret")))
				_log.debug("Inside processUpdateRequest with emailSettings - "
						+ emailSettings + " requestType - " + requestType
						+ " paramBuffer - " + paramBuffer + " urlString - "
						+ urlString);
		}

		// Unlike the read path there is no retry or status mapping here: any code is returned to
		// the caller, and only 200 and 201 bodies are parsed into _jsonObject.
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		_url = toURL(urlString);
		ConnectorProxy connProxy = new ConnectorProxy();
		Proxy proxy = connProxy.getProxy(_url);
		if (proxy != null) {
			if (_log.isDebugEnabled())
				_log.debug("Inside proxy != null");
			_urlConnection = (HttpURLConnection) _url.openConnection(proxy);
		} else {
			if (_log.isDebugEnabled())
				_log.debug("No proxy configured");
			_urlConnection = (HttpURLConnection) _url.openConnection();
		}
		if (paramBuffer != null) {
			_urlConnection.setRequestProperty("Content-Length",
					paramBuffer.length() + "");
		}
		if (emailSettings) {
			_urlConnection.setRequestProperty("Content-Type",
					"application/atom+xml");
		} else {
			_urlConnection.setRequestProperty("Content-Type",
					"application/json");
			// Form bodies, used by the token request, replace the JSON content type.
			if (encoded) {
				_urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
		}
		// No Authorization header until a token exists, so the first token request is sent without
		// one.
		if (Util.isNotNullOrEmpty(_accessToken))
			_urlConnection.setRequestProperty("Authorization", _tokenType + " "
					+ _accessToken);
		_urlConnection.setRequestMethod(requestType);
		_urlConnection.setDoOutput(true);
		_urlConnection.setDoInput(true);
		// DELETE calls pass null and send no body.
		if (paramBuffer != null) {
			if (_log.isDebugEnabled())
				_log.debug("inside paramBuffer!=null");
			_outputStreamWriter = new OutputStreamWriter(
					_urlConnection.getOutputStream(), "UTF-8");
			_outputStreamWriter.write(paramBuffer.toString());
			_outputStreamWriter.flush();
			_outputStreamWriter.close();
		}
		responseCode = _urlConnection.getResponseCode();
		if (_log.isDebugEnabled())
			_log.debug("responseCode - " + responseCode);
		// For other codes _jsonObject still holds the previous response, so callers must check the
		// returned code before using it.
		if (responseCode == HttpURLConnection.HTTP_OK
				|| responseCode == HttpURLConnection.HTTP_CREATED)
			setObjectValue(emailSettings);

		if (_log.isDebugEnabled()) {
			_log.debug("Exiting processUpdateRequest");
		}
		return responseCode;
	}

	/**
	 * This function is used to get the access token by sending the stored
	 * refresh token to the authroisation server and getting the access token.
	 * It also gets access token Type.
	 * 
	 */
	private void getAccessToken() {
		if (_log.isDebugEnabled())
			_log.debug("Inside getAccessToken");
		try {
			// Form-encoded refresh-token grant, posted with encoded true so the form content type
			// is used.
			StringBuffer paramBuffer = new StringBuffer();
			paramBuffer.append("refresh_token=" + _refreshToken);
			paramBuffer.append("&client_id=" + _clientID);
			paramBuffer.append("&client_secret=" + _clientSecret);
			paramBuffer.append("&grant_type=refresh_token");
			int responseCode = processUpdateRequest(
					"https://accounts.google.com/o/oauth2/token", false, "POST",
					paramBuffer, true);
			if (_log.isDebugEnabled())
				_log.debug("responseCode - " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (_log.isErrorEnabled()) {
					_log.error("In getAccessToken HTTP not ended OK. Reponse Code - "
							+ responseCode
							+ " Error - "
							+ _urlConnection.getResponseMessage());
				}
				throw new ConnectorException(
						"HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - "
								+ _urlConnection.getResponseMessage());
			}
			// The token and its type, such as Bearer, together form the Authorization header of
			// every later request.
			_accessToken = (String) _jsonObject.get("access_token");
			_tokenType = (String) _jsonObject.get("token_type");
			_urlConnection.disconnect();
			if (Util.isNullOrEmpty(_accessToken)) {
				if (_log.isErrorEnabled()) {
					_log.error("Access Token is null");
				}
				throw new ConnectorException("Access Token is null");
			}
		} catch (Exception e) {
			// Every failure, including a non-200 reply or an empty token, is rethrown wrapped in
			// ConnectorException.
			if (_log.isErrorEnabled()) {
				_log.error("Exception occurred  in getAccessToken", e);
			}
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exiting getAccessToken");
		}
	}

	/**
	 * This function is used to initialise the connector with given parameters
	 * and get the access token and checks if maximum number of thread count and
	 * retry count is configured in the connector.
	 */
	private void init() {
		if (_log.isDebugEnabled())
			_log.debug("Inside init");
		// Runs at the start of most operations and after a 401, so config is read again and a new
		// access token fetched each time.
		this._clientID = config.getString("clientID");
		this._clientSecret = config.getString("clientSecret");
		this._refreshToken = config.getString("refreshToken");
		this._domainName = config.getString("domainName");
		this._groupDetails = config.getString("groupDetails");
		_skipAlias = config.getBoolean("isSkipAlias");
		String poolSize = config.getString("maxThreadCount");
		// Numeric settings go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException. _maxPoolSize is static, so this value applies to every instance.
		if (Util.isNotNullOrEmpty(poolSize))
			_maxPoolSize = Integer.parseInt(poolSize);
		this._separator = config.getString("separator");
		if (Util.isNullOrEmpty(_separator))
			_separator = ".";
		String strMaxRetryCount = config.getString("maxReadRetryCount"); // Get
																			// the
																			// max
																			// retry
																			// count
																			// from
																			// the
																			// Application.
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxReadRetryCount = Integer.parseInt(strMaxRetryCount);
		}
		strMaxRetryCount = config.getString("maxDataTransferStatusRetryCount"); // Get
																				// the
																				// maxDataTransferRetryCount
																				// from
																				// the
																				// Application.
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxDataTransferStatusRetryCount = Integer
					.parseInt(strMaxRetryCount);
		}
		String strMaxReadTimeout = config.getString("maxReadTimeout");
		if (Util.isNotNullOrEmpty(strMaxReadTimeout)) {
			_maxReadTimeout = Integer.parseInt(strMaxReadTimeout);
		}
		_isContinueOnError = config.getBoolean("isContinueOnError");

		_customerID = config.getString("customerID");
		if (Util.isNullOrEmpty(_customerID)) {
			_customerID = "my_customer";
		}
		// Must run last: the token request uses the client values read above.
		getAccessToken();
		if (_log.isDebugEnabled())
			_log.debug("Exiting init");
	}

	/**
	 * This function determines whether a given attribute MANAGERS and OWENERS
	 * is involved or not in the schema which needs to be provisioned.
	 */
	public boolean isGetMemberRequired() {
		List<String> attributeList = getSchema().getAttributeNames();
		// Returns true when MEMBERS, OWNERS or MANAGERS is in the schema, since getMembers fills
		// all three.
		if(attributeList.contains("MEMBERS") || attributeList.contains("MANAGERS")
				|| attributeList.contains("OWNERS"))
			return true;
		return false;
	}

    /**
     * method to filter attributes which are not in the default Attribute list
     *
     * @param jsonObject jsonObject
     */

    public void filterAttributes(Map<String, Object> jsonObject) {

        if (_log.isDebugEnabled()) {
            _log.debug("Entering filterAttributes with JSON Object - " +
                                                                jsonObject);
        }

        // Iterates over a copy of the keys so entries can be removed from the map inside the loop.
        Set<String> keySet = new HashSet<String>(jsonObject.keySet());

        List<String> schemaList = getSchema().getAttributeNames();

        // *disabled* and MEMBERS are kept even when the schema does not list them; every other key
        // must be in the schema. Example: {primaryEmail, etag, *disabled*} with schema
        // [primaryEmail] keeps primaryEmail and *disabled*.
        List<String> skipList = new ArrayList<String>();
        skipList.add("*disabled*");
        skipList.add("MEMBERS");

        // objectID, which prepareObjectMap puts in before calling this, is kept only if the schema
        // names it.
        for (String key : keySet) {
            if (schemaList.contains(key) == false &&
                                            skipList.contains(key) == false) {
                jsonObject.remove(key);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting filterAttributes");
        }

    }

    /**
     * Method to test the connection.
     *
     * @throws ConnectorException if connection is not created
     */

    @Override
    public void testConnection() {

        if (_log.isDebugEnabled()) {
            _log.debug("Inside testConnection");
        }

        try {
            
            // A successful token request is the whole test; no directory call is made.
            init();
            
        } catch (Exception e) {
            // getErrorMessage prefers the error body of the last connection, here the token
            // request, over the exception text.
            String message = getErrorMessage(e);

            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred " + message, e);
            }
            throw new ConnectorException("Test Connection failed with " +
                    "exception. Error message - " + message);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting testConnection");
        }

    }

    /**
     * Returns the ids of the groups that have email as a member, limited to the connector's
     * domain, paging until no next page token is returned.
     */
    private List<String> getConnections(String email) throws IOException,
            ParseException {

        if (_log.isDebugEnabled()) {
            _log.debug("Inside getConnections for email - " + email);
        }

        String nextPageToken = "";

        String domainString = "";

        // Domain used to filter groups: _domainName if set, else the text after the @ of email.
        // With neither, domainString stays empty and every group passes, since contains("") is
        // true.
        if (Util.isNotNullOrEmpty(_domainName)) {
            domainString = _domainName;
        } else if (Util.isNotNullOrEmpty(email)) {
            String[] arrayString = email.split("@");

            if (arrayString != null && arrayString.length > 1) {
                domainString = arrayString[1];
            }
        }

        List<String> groupList = new ArrayList<String>();
        List<Map<String, Object>> objectList;

        do {
            StringBuffer urlBuffer = new StringBuffer("");

            urlBuffer.append("https://www.googleapis.com/admin/directory/v1" +
                    "/groups/");
            // Lists groups whose members include this user, one page per pass of the loop.
            urlBuffer.append("?userKey=" + email);

            if (Util.isNotNullOrEmpty(nextPageToken)) {
                urlBuffer.append("&pageToken=" + nextPageToken);
            }
            
            // _jsonObject is cleared in place before the request; it exists here because init's
            // token request already filled it.
            _jsonObject.clear();

            processReadRequest(urlBuffer.toString(),false);

            // Copied because the next request replaces _jsonObject.
            Map<String, Object> objectMap = new HashMap<String, Object>(
                    _jsonObject);

            if (_log.isDebugEnabled()) {
                _log.debug("After objectMap - " + objectMap);
            }

            nextPageToken = (String) objectMap.get("nextPageToken");

            if (_log.isDebugEnabled()) {
                _log.debug("After nextPageToken - " + nextPageToken);
            }
            objectList = (List<Map<String, Object>>) objectMap.get("groups");

            if (_log.isDebugEnabled()) {
                _log.debug("objectList - " + objectList);
            }

            if (!Util.isEmpty(objectList)) {
                Iterator<Map<String, Object>> iterator = objectList.iterator();
                String groupEmail = "";
                if (_log.isDebugEnabled()) {
                    _log.debug("Before iterator.hasNext()");
                }
                while (iterator.hasNext()) {

                    if (_log.isDebugEnabled()) {
                        _log.debug("Inside iterator.hasNext()");
                    }
                    Map<String, Object> map = iterator.next();

                    if (map != null) {

                        groupEmail = (String) map.get("email");

                        // Substring test on the group email: with domainString "x.com" a group at
                        // x.com is kept and one at y.org is dropped.
                        if (groupEmail.contains(domainString)) {
                            groupList.add((String) map.get("id"));
                        }
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("group map is null");
                        }
                    }
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("objectList is empty");
                }
            }

        } while (Util.isNotNullOrEmpty(nextPageToken));

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getConnections");
        }

        return groupList;

    }

    /**
     * method to get the attributes value of Objects.
     *
     * @param nativeIdentifier nativeidentifier of the object.
     * @return Map
     * @throws ConnectorException if unable to create connection
     * @throws ObjectNotFoundException if object is not to be found
     *
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier) throws
                                                           ConnectorException,
                                                           ObjectNotFoundException,
                                                           UnsupportedOperationException {

        Map object = null;

        try {

            if (_log.isDebugEnabled()) {
                _log.debug("Inside read for nativeIdentifier - " +
                                                            nativeIdentifier);
            }            
            
            // Refreshes config and token; getAccount below runs init once more.
            init();

            StringBuffer urlBuffer = new StringBuffer("");

            if ("account".equals(objectType)) {
               
                try {
                    // Account read: the full user map, without Groups and Roles because getAccount
                    // prepares it with type false, then group ids from getConnections and role ids
                    // from getUserRoles.
                    object = getAccount(nativeIdentifier);  

                    String email = (String) object.get("primaryEmail");
                    List<String> groupList = getConnections(email);

                    if (!Util.isEmpty(groupList)) {
                        object.put("Groups", groupList);
                    }

                    // Loads every role assignment of the customer on the first call and answers
                    // later calls from _roleAssignments.
                    List<String> roleList =  getUserRoles(nativeIdentifier);

                    if (!Util.isEmpty(roleList)) {
                        object.put("Roles", roleList);
                    }
                } catch (ObjectNotFoundException e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("ObjectNotFoundException occurred for " +
                                "nativeIdentifier - " + nativeIdentifier +
                                                              " in read", e);
                    }
                    throw e;
                } catch (IOException | ParseException e) {
                  if (_log.isErrorEnabled()) {
                      _log.error("Exception occurred for nativeIdentifier - " +
                              nativeIdentifier + "in read", e);
                  }
                    throw new ConnectorException(e);
                }
            } else if (objectType.equalsIgnoreCase("Role") && 
                    Util.isNotNullOrEmpty(nativeIdentifier)) {
                // Role read: roleId is moved to objectID, the same shape aggregateRoles produces.
                object = getRole(nativeIdentifier);
                String id = (String) object.get("roleId");
                object.remove("roleId");
                object.put("objectID", id);
            } else {
                //Entry will be for group                       
 
                    try {
                        String email = "";                       

                            // Reads the group by id through the directory; besides returning its
                            // email, this leaves the directory group in _jsonObject, which the
                            // else branch below copies.
                            email =
                            getEmail(nativeIdentifier,
                                     "https://www.googleapis.com/admin/directory/v1/groups/",
                                     "email");

                        // Settings are fetched when groupDetails is Y, except while initMembership
                        // is running.
                        if (_groupDetails.equalsIgnoreCase("Y") &&
                            !_accAggFlag) {
                            object = getGroup(email);
                        } else {
                            object = new HashMap<String, Object>(_jsonObject);
                        }
     
                        // Adds MEMBERS, OWNERS and MANAGERS to the map when the group has any.
                        getMembers((String) object.get("email"), object,
                                   (String) object.get("id"));
                        // objectID is the identifier the caller asked for, replacing the directory
                        // id key.
                        object.put("objectID", nativeIdentifier);
                        object.remove("id");
                    } catch (ObjectNotFoundException e) {
                        if (_log.isErrorEnabled()) {
                            _log.error("ObjectNotFoundException occurred for nativeIdentifier - " +
                                       nativeIdentifier + "in read", e);
                        }                       
                        throw e;
                    } catch (IOException | ParseException e) {                        
                        if (_log.isErrorEnabled()) {
                            _log.error("Exception occurred for nativeIdentifier - " +
                                       nativeIdentifier + "in read", e);
                        }
                        throw new ConnectorException(e);
                    }

                }
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier + "in read", e);
            }
            // A bare ObjectNotFoundException is replaced by one carrying the identifier, so the
            // caller knows which object was missing.
            throw Util.isNullOrEmpty(e.getMessage()) ? new ObjectNotFoundException(nativeIdentifier) : e;
        }        
        catch (Exception e) {
            String message = getErrorMessage(e);

            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred " +
                                message + "for nativeIdentifier - " +
                                nativeIdentifier + "in read", e);
            }
            throw new ConnectorException("Exception occurred. Error message - " +
                                         message);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting read");
        }
        return object;
    }

    /**
     * method to get the attributes value of given Account Object.
     *
     * @param nativeIdentifier nativeidentifier of the object.
     * @return Map
     * @throws ConnectorException if unable to create connection
     * @throws ObjectNotFoundException if object is not to be found
     *
     */
    public Map<String, Object> getAccount(String nativeIdentifier) throws
                                                                  ConnectorException,
                                                                  ObjectNotFoundException,
                                                                  UnsupportedOperationException {

        if (_log.isDebugEnabled()) {
            _log.debug("Inside getAccount for nativeIdentifier - " +
                       nativeIdentifier);
        }
        
        // Runs init itself, so it can be called outside read, e.g. from createAccount and the
        // delta path.
        init();

        Map object = new HashMap();

        StringBuffer urlBuffer = new StringBuffer("");

        if ("account".equals(objectType)) {
            try {
                urlBuffer.append("https://www.googleapis.com/admin/directory/" +
                        "v1/users/");

                urlBuffer.append(nativeIdentifier);
                urlBuffer.append("?projection=full");


                processReadRequest(urlBuffer.toString(), false);
                
                
                // prepareObjectMap with false leaves Groups and Roles out; callers that need them
                // add them.
                object = prepareObjectMap(_jsonObject, false);
                
            }
             catch (ObjectNotFoundException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier + "in getAccount", e);
                }
                throw e;
            }
             catch (IOException | ParseException | SAXException | ParserConfigurationException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred for nativeIdentifier - " + nativeIdentifier + "in getAccount", e);
                }
                throw new ConnectorException(e);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getAccount");
        }

        // Returns an empty map when objectType is not account.
        return object;

    }

    /**
     * method to get the Object values of Group Object.
     *
     * @param groupEmail email of the group.
     * @return Map
     * @throws ConnectorException if unable to create connection
     * @throws ObjectNotFoundException if object is not to be found
     *
     */
    public Map<String, Object> getGroupObject(String groupEmail) throws
                                                                ConnectorException,
                                                                ObjectNotFoundException,
                                                                UnsupportedOperationException {
        if (_log.isDebugEnabled()) {
            _log.debug("Inside getGroupObject for groupEmail - " + groupEmail);
        }

            
         // Used for groups in delta runs, where each modified group is read again by email.
         init();
        
        Map groupMap = new HashMap();
        StringBuffer urlBuffer = new StringBuffer("");

        try {
            urlBuffer.append("https://www.googleapis.com/admin/directory/" +
                    "v1/groups/");


            urlBuffer.append(groupEmail);


            processReadRequest(urlBuffer.toString(), false);

            // groupMap is the parsed directory group; its id is kept in nativeID before the map is
            // changed.
            groupMap = _jsonObject;

            String nativeID = (String) groupMap.get("id");

            boolean objectPresent = true;

            // With groupDetails Y the settings are merged in; if that read fails, members are
            // tried instead, and a 404 there marks the group as gone so no objectID is set.
            if (this._groupDetails.equalsIgnoreCase("Y")) {
                try {
                    Map map = getGroup(groupEmail);
                    groupMap.putAll(map);
                } catch (Exception e) {
                    try {
                        if (_getMembers) {
                            getMembers(groupEmail, groupMap, nativeID);
                        }

                    } catch (ObjectNotFoundException obe) {
                        objectPresent = false;
                        if (_log.isErrorEnabled()) {
                            _log.error("ObjectNotFoundException occurred for email - " +
                                        groupEmail, obe);
                        }
                    }
                }
            }

            if (objectPresent) {
                try {
                    String memberCount =
                        (String) groupMap.get("directMembersCount");

                    // directMembersCount is a string. A count of "0" skips the member lookup,
                    // while a missing or empty count still fetches members. A non-numeric count
                    // throws, and the catch below then rethrows it as a ConnectorException.
                    if (_getMembers && Util.isNotNullOrEmpty(memberCount)) {
                        if (Integer.parseInt(memberCount) > 0) {
                            getMembers(groupEmail, groupMap, nativeID);
                        }
                    } else if (_getMembers) {
                        getMembers(groupEmail, groupMap, nativeID);
                    }

                    // The directory id becomes objectID.
                    groupMap.remove("id");
                    groupMap.put("objectID", nativeID);

                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("Exception occurred for email - " + groupEmail,
                                   e);
                    }
                    throw new ConnectorException(e);
                }
            }


        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ObjectNotFoundException occurred for groupEmail - " +
                           groupEmail + "in getGroupObject", e);
            }
            throw e;
        }  catch (IOException | ParseException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred for groupEmail - " +
                           groupEmail + "in getGroupObject", e);
            }
                throw new ConnectorException(e);
            }


        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getGroupObject");
        }

        return groupMap;
    }


    /**
     * Sorts the events of one activity report item into the created, modified, deleted and
     * membership-change sets, by the USER_EMAIL parameter of each event.
     */
    public void retrieveAccountDelta(Map map) {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering retriveDeltaInfo");
        }
        String updateEvents; 
        String membershipEvent;
        String oldValue = null;
        String newValue = null;
            // Activity event names that count as a plain modification; the accountUpdateEvents
            // setting replaces this default.
            updateEvents =
                Util.isEmpty(config.getString("accountUpdateEvents")) ? "|ADD_NICKNAME|CHANGE_USER_RELATION|CHANGE_USER_ORGANIZATION|" +
                        "CHANGE_USER_IM|CHANGE_LAST_NAME|CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|" +
                        "MOVE_USER_TO_ORG_UNIT|REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|" +
                        "CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|CHANGE_USER_CUSTOM_FIELD|" :
                config.getString("accountUpdateEvents");

            // Membership events only record the user; prepareMembershipMap later reads that user's
            // current groups.
            membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";

        // One activity item can hold several events, each with a list of name/value parameters.
        JSONArray eventArray = (JSONArray) map.get("events");
        if (eventArray != null) {
            for (Object s : eventArray) {
                JSONObject o = (JSONObject) s;
                String operation = (String) o.get("name");
                JSONArray paramArray = (JSONArray) o.get("parameters");
                if (paramArray != null) {
                    Map<String, String> param;
                    for (Object ob : paramArray) {
                        param = (Map<String, String>) ob;
                        // Branches run in order, so DELETE_USER and RENAME_USER are recognised
                        // before the update list is checked. Operations are matched against the
                        // pipe list with contains, as substrings.
                        if ("DELETE_USER".equalsIgnoreCase(operation) &&
                            "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _deletedObjects.add(param.get("value"));
                        } else if ("RENAME_USER".equals(operation)) {
                            if ("USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                                oldValue = param.get("value");
                            } else {
                                newValue = param.get("value");
                            }
                        } else if (updateEvents.contains(operation) &&
                                   "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _modifiedObjects.add(param.get("value"));
                        } else if ("CREATE_USER".equals(operation) &&
                                   "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _createdObjects.add(param.get("value"));
                        }
                        else if (membershipEvent.contains(operation) &&
                                   "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                          {
                            // A value of * is skipped, as it names no single user.
                            if (!param.get("value").equalsIgnoreCase("*")){
                                _membershipChangeObjects.add(param.get("value"));
                            }
                          }
                    }
                }

                }
            }
        }
        // After a rename the old address leaves the deleted and modified sets and the new one is
        // read instead; renamedUsers keeps the mapping so iterate can move entries from other
        // items as well.
        if (oldValue != null && newValue != null) {
            _deletedObjects.remove(oldValue);
            _modifiedObjects.remove(oldValue);
            _modifiedObjects.add(newValue);
            renamedUsers.put(oldValue, newValue);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Deleted Users :" + _deletedObjects.size() +
                    " Modified User:" + _modifiedObjects.size() +
                    " Membership Changed User:" + _membershipChangeObjects.size());
            _log.debug("Exiting retriveDeltaInfo");
        }
    }

    public String retrieveDate(Map map) {        
        if (_log.isDebugEnabled()) {
            _log.debug("Entering Retrive Date");
        }
        String deltaDate = null;
        // The activity id object carries the event time; getDeltaChanges uses the time of the
        // first item on the first page as the next stored timestamp.
        JSONObject jsonObject = (JSONObject)map.get("id");
        deltaDate = (String)jsonObject.get("time");        
        if (_log.isDebugEnabled()) {
            _log.debug("Exiting Retrive Date");
        }        
        return deltaDate;        
    }


    /**
     * Group form of retrieveAccountDelta, keyed by the GROUP_EMAIL parameter.
     */
    public void retrieveGroupDelta(Map map) {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering retriveGroupDelta");
        }
        String updateEvents; 
        String membershipEvent;
        String oldValue = null;
        String newValue = null;
            // Group events that count as modifications; groupUpdateEvents overrides this default.
            updateEvents =
                Util.isEmpty(config.getString("groupUpdateEvents")) ?
                "|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|" +
                "CHANGE_GROUP_NAME|" +
                "DELETE_GROUP|" +
                "REMOVE_GROUP_MEMBER|" : config.getString("groupUpdateEvents");

            membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";

        JSONArray eventArray = (JSONArray) map.get("events");
        if (eventArray != null) {
            for (Object s : eventArray) {
                JSONObject o = (JSONObject) s;
                String operation = (String) o.get("name");
                JSONArray paramArray = (JSONArray) o.get("parameters");
                if (paramArray != null) {
                    Map<String, String> param;
                    for (Object ob : paramArray) {
                        param = (Map<String, String>) ob;
                        // DELETE_GROUP is checked first, so it is filed as a deletion even though
                        // the default update list also names it.
                        if ("DELETE_GROUP".equalsIgnoreCase(operation) &&
                            "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _deletedObjects.add(param.get("value"));
                        } else if (updateEvents.contains(operation) &&
                                   "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _modifiedObjects.add(param.get("value"));
                        } else if ("CREATE_GROUP".equals(operation) &&
                                   "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _createdObjects.add(param.get("value"));
                        }
                        else if (membershipEvent.contains(operation) &&
                                   "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            
                            // Unlike accounts, group membership events put the group on
                            // _modifiedObjects, so the whole group with its members is read again;
                            // * is skipped.
                            if (!param.get("value").equalsIgnoreCase("*")){
                            _modifiedObjects.add(param.get("value"));
                            }
                        }
                    }

                }
            }        
        }

      if (_log.isDebugEnabled()) {
          _log.debug("Deleted Users :" + _deletedObjects.size() +
                  " Modified User:" + _modifiedObjects.size() +
                  " Membership Changed User:" + _membershipChangeObjects.size());
          _log.debug("Exiting retriveGroupDelta");
      }
    }

    /**
     * Builds a readable message for logs and exceptions, preferring the server's error body over
     * the exception.
     */
    private String getErrorMessage(Exception exe) {
        String message = "";

        boolean msgFlag = false;

        // Reads the error body of _urlConnection, whichever connection processRead or
        // processUpdateRequest opened last.
        if (_urlConnection != null) {
            InputStream inputStream = _urlConnection.getErrorStream();

            if (inputStream != null) {
                InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);

                if (inputStreamReader != null) {
                    BufferedReader bufferedReader =
                        new BufferedReader(inputStreamReader);

                    StringBuffer tempBuffer = new StringBuffer();

                    String line = null;
                    try {
                        // Reading stops at the first empty line.
                        while (Util.isNotNullOrEmpty(line =
                                                     bufferedReader.readLine())) {
                            tempBuffer.append(line);
                        }
                    } catch (IOException e) {
                        if (_log.isErrorEnabled()) {
                            _log.error("IOException occurred in getErrorMessage. ",
                                       e);
                        }
                        throw new ConnectorException("Exception occurred in getErrorMessage. Error - " +
                                                     e);
                    }

                    JSONParser jsonParser = new JSONParser();

                    if (Util.isNotNullOrEmpty(tempBuffer.toString())) {
                        try {
                            Object object =
                                jsonParser.parse(tempBuffer.toString());

                            if (object != null) {
                                JSONObject jsonObject = (JSONObject)object;
                                Object errorObject =
                                    jsonObject.get("error");

                                // Handles both error forms: an object with a message field, or a
                                // plain string.
                                if (errorObject instanceof JSONObject) {
                                    if (errorObject != null) {
                                        JSONObject error =
                                            (JSONObject)errorObject;
                                        message =
                                                (String)error.get("message");
                                    }
                                } else if (errorObject instanceof String) {
                                    message = (String)errorObject;
                                }
                            }
                        } catch (ParseException e) {
                            // A body that is not JSON throws instead of falling back to the
                            // exception text.
                            if (_log.isErrorEnabled()) {
                                _log.error("ParseException occurred in getErrorMessage. ",
                                           e);
                            }
                            throw new ConnectorException("ParseException occurred in getErrorMessage. " +
                                                         e);
                        }
                    } else {
                        msgFlag = true;
                    }
                }
            } else {
                msgFlag = true;
            }
        } else {
            msgFlag = true;
        }

        // Exception text is used only when no error body was found: the cause's text first, then
        // the message, then toString.
        if (msgFlag) {
            if (exe != null) {
                message =
                        exe.getCause() != null ? exe.getCause().toString() : exe.getMessage() !=
                        null ? exe.getMessage() : exe.toString();
            }
        }

        return message;
    }

    /**
     * Per-connection form of getErrorMessage for the multithreaded read path; it never returns
     * null, so callers can call toLowerCase on the result.
     */
    private String readErrorMessage(HttpURLConnection connection) throws IOException, ParseException {
        String message = "";
        InputStream inputStream = connection.getErrorStream();
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer tempBuffer = new StringBuffer();
            String line = null;
            while (Util.isNotNullOrEmpty(line = reader.readLine())) {
                tempBuffer.append(line);
            }
            reader.close();
            if (tempBuffer.length() > 0) {
                Object object = new JSONParser().parse(tempBuffer.toString());
                if (object instanceof JSONObject) {
                    Object errorObject = ((JSONObject) object).get("error");
                    if (errorObject instanceof JSONObject) {
                        message = (String) ((JSONObject) errorObject).get("message");
                    } else if (errorObject instanceof String) {
                        message = (String) errorObject;
                    }
                }
            }
        }
        return message != null ? message : "";
    }

    /**
     * Pages through admin activity reports since lastDeltaTimeStamp, filling the delta sets, and
     * returns the time to store for the next delta run.
     */
    public String getDeltaChanges() {
        if (_log.isDebugEnabled())
            _log.debug("Inside getDeltaChanges");
        init();
        Map object = new HashMap<String, Object>();
        boolean firstPage = false;
        StringBuffer urlBuffer = null;
        String changeTimeStamp = null;
        do {
            try {
                urlBuffer = new StringBuffer("https://www.googleapis.com/admin/reports/v1/activity/users/all/applications/admin");
                // The first request asks for events since lastDeltaTimeStamp; later ones follow
                // the page token. Entry therefore expects _nextPageToken to be null and
                // lastDeltaTimeStamp to be set.
                if (lastDeltaTimeStamp != null && _nextPageToken == null) {
                    urlBuffer.append("?startTime=" + lastDeltaTimeStamp);
                    firstPage = true;
                } else
                    urlBuffer.append("?pageToken=" + _nextPageToken);
                processReadRequest(urlBuffer.toString(), false);
                object = _jsonObject;
                _nextPageToken = (String) object.get("nextPageToken");
                List<Map<String, Object>> objectList = null;
                objectList = (List) object.get("items");
                if (firstPage) {
                    // No events since the stored time: nothing changed, and null is returned so
                    // iterate keeps the stored timestamp.
                    if (Util.isEmpty(objectList))
                        break;
                    // The time of the first item on the first page becomes the new stored
                    // timestamp.
                    changeTimeStamp = retrieveDate(objectList.get(0));
                    firstPage = false;
                }
                for (Map m : objectList) {
                    if (_log.isDebugEnabled())
                        _log.debug("Delta objectList is not null");
                    if (objectType.equals("account")) {
                        retrieveAccountDelta(m);
                    }
                    else {
                        // Recomputed for groups so getGroupObject later knows whether to page
                        // members.
                        _getMembers = isGetMemberRequired();
                        retrieveGroupDelta(m);
                    }
                }
            }
            catch (ObjectNotFoundException e) {
                if (_log.isErrorEnabled())
                    _log.error("ObjectNotFound in getDeltaChanges", e);
                throw e;
            }
            catch (IOException | ParseException e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  in getDeltaChanges", e);
                throw new ConnectorException(e);
            }

        } while (_nextPageToken != null);
        if (_log.isDebugEnabled())
            _log.debug("Exiting getDeltaChanges");

        return changeTimeStamp;
    }

    /**
     * Maps the email of each user deleted since the stored timestamp to that user's id, for
     * reporting deletions by objectID.
     */
    public Map<String, String> getDeletedUserWithObjectID() {
        _log.debug("Entering getDeletedUserWithObjectID");
        init();
        Map object = new HashMap<String, Object>();
        StringBuffer urlBuffer = null;
        Map<String, String> emailObjectIDMap = new HashMap<String, String>();
        // Turns the stored ISO timestamp into the parse format and rounds it down to the start of
        // its minute, e.g. a time part 10:15:42.123Z becomes 10:15:00.000, so users deleted
        // earlier in that minute are still included.
        String startTimeStamp = lastDeltaTimeStamp.replace("T", " ").replace("Z", "");
        startTimeStamp = startTimeStamp.substring(0, startTimeStamp.lastIndexOf(":")) + ":00.000";
        // Both the start and each deletionTime are parsed in the JVM's zone from UTC strings, so
        // comparing them is consistent.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        do {
            try {
                Date startDate = format.parse(startTimeStamp);
                // Lists deleted users page by page until no next page token remains.
                urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/users?customer=my_customer&showDeleted=true");
                if (!Util.isNullOrEmpty(_nextPageToken))
                    urlBuffer.append("&pageToken=" + _nextPageToken);
                processReadRequest(urlBuffer.toString(), false);
                object = _jsonObject;
                _nextPageToken = (String) object.get("nextPageToken");
                List<Map<String, Object>> objectList = null;
                if ("account".equals(objectType)) {
                    objectList = (List) object.get("users");
                }
                if (!Util.isEmpty(objectList)) {
                    for (Map m : objectList) { 
                            String objectId=(String) m.get("id");
                            String email=(String) m.get("primaryEmail");
                            String deletionTime = (String) m.get("deletionTime");
                            Date deletionDate = format.parse(deletionTime.replace("T",
                                    " ").replace("Z", ""));
                            // Keeps users deleted at or after the start, mapping email to id so
                            // iterate can report them by objectID.
                            if (startDate.compareTo(deletionDate) <= 0) 
                                emailObjectIDMap.put(email, objectId);
                        }
                 }
               }catch (IOException | ParseException e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  in getDeletedUserWithObjectID ", e);
                throw new ConnectorException(e);
            }
            catch (java.text.ParseException e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  while date parsing  -in getDeletedUserWithObjectID ", e);
                throw new ConnectorException(e);
            }

        } while (_nextPageToken != null);
      
        return emailObjectIDMap;
    }

  /**
   * Fills _groupMembership for users on the membership-change list, keyed by their email, before
   * iterate reads those users.
   */
  public void prepareMembershipMap() {
        if (_log.isDebugEnabled())
            _log.debug("Entering prepareMembershipMap");
        if (Util.isEmpty(_groupMembership))
            _groupMembership = new HashMap<String, List<String>>();
        init();
        Map object = new HashMap<String, Object>();
        StringBuffer urlBuffer = null;
        // For each such user, lists every group the user belongs to and stores the group ids under
        // the user's email.
        for (String userEmail : _membershipChangeObjects) {
            do {
                try {
                    urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/groups?userKey");
                    urlBuffer.append("=" + userEmail);
                    if (!Util.isNullOrEmpty(_nextPageToken))
                        urlBuffer.append("&pageToken=" + _nextPageToken);
                    processReadRequest(urlBuffer.toString(), false);
                    object = _jsonObject;
                    _nextPageToken = (String) object.get("nextPageToken");
                    List<Map<String, Object>> objectList = null;
                    objectList = (List) object.get("groups");
                    List<String> lstGroupObjectIDs = _groupMembership.get(userEmail);
                    if (!Util.isEmpty(objectList)) {
                        for (Map m : objectList) {
                            String groupObjectId = (String) m.get("id");
                            String groupEmail = (String) m.get("email");
                            if (Util.isEmpty(lstGroupObjectIDs))
                                lstGroupObjectIDs = new ArrayList<String>();
                            // With _domainName set, groups in other domains are skipped; here the
                            // domain part must match exactly, ignoring case.
                            if (Util.isNotNullOrEmpty(_domainName)) {
                                String emailDomain = groupEmail.substring(groupEmail.indexOf('@') + 1,
                                        groupEmail.length());
                                if (!emailDomain.equalsIgnoreCase(_domainName))
                                    continue;
                            }
                            lstGroupObjectIDs.add(groupObjectId);
                        }
                        // Written only when this page lists groups; a later page of the same user
                        // adds to the same list.
                        _groupMembership.put(userEmail, lstGroupObjectIDs);
                    }

                }
                catch (ObjectNotFoundException e) {
                    // A user that no longer exists is treated as deleted, and the token is reset
                    // so the next user starts from page one.
                    if (_log.isInfoEnabled())
                        _log.info("User:" + userEmail + " from membership change list was not found ,moving into deleted list");
                    _deletedObjects.add(userEmail);
                    _nextPageToken = null;
                }
                catch (IOException | ParseException e) {
                    if (_log.isErrorEnabled())
                        _log.error("Exception occurred  in prepareMembershipMap ", e);
                    throw new ConnectorException(e);
                }

            } while (_nextPageToken != null);

        }

        if (_log.isDebugEnabled())
            _log.debug("Membership Map:" + _groupMembership);
        if (_log.isDebugEnabled())
            _log.debug("Exiting prepareMembershipMap");
    }

    String getEmail(String identity, String apiType, String emailType) throws IOException, ParseException {
        if (_log.isDebugEnabled())
            _log.debug("Inside getEmail for " + identity + " of email type " + emailType);

        Map<String, Object> object = new HashMap<String, Object>();
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(apiType);
        urlBuffer.append(identity);
        // Reads the whole object; it stays in _jsonObject for the caller, which read() uses for
        // groups.
        processReadRequest(urlBuffer.toString(), false);
        object = _jsonObject;
        String email = (String) object.get(emailType);

        if (_log.isDebugEnabled())
            _log.debug("Exiting getEmail : email - " + email);
        return email;
    }

    private String getPartitionName(String type, int currentPartition, int total, String filter) {
        if (_log.isDebugEnabled())
            _log.debug("Inside getPartitionName");
        // Example: type account, index 0, total 3 and filter a* give "Account partition 1 of 3.
        // Filter retrieved = a*".
        return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Filter retrieved = "
                + filter;
    }

    /**
     * Capitalize the first letter of the first word.
     */
    public String capitalize(String tempString) {

        if (_log.isDebugEnabled())
            _log.debug("Inside capitalize for " + tempString);
        // Needs a non-empty string, since charAt(0) throws on an empty one. Only the first
        // character changes: group becomes Group.
        char first = tempString.charAt(0);
        if (Character.isLowerCase(first)) {
            tempString = Character.toUpperCase(first) + tempString.substring(1);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting capitalize:tempString - " + tempString);
        return tempString;
    }

    /**
     * Return a List of partitions, one for each value configured in partitionEmail, partitionGivenName and
     * partitionFamilyName. Returns null when no partition values are configured.
     */
    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
            throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("Inside getIteratorPartitions with partition count - " + suggestedPartitionCount + " filter - "
                    + filter + " ops - " + ops);

        // suggestedPartitionCount and ops do not affect the result; partitions come only from the
        // partitionEmail, partitionGivenName and partitionFamilyName settings.
        List<Partition> partitions = new ArrayList<Partition>();
        List partitionEmail = new ArrayList();
        List partitionGivenName = new ArrayList();
        List partitionFamilyName = new ArrayList();

        partitionEmail = (List) config.getAttribute("partitionEmail");
        partitionGivenName = (List) config.getAttribute("partitionGivenName");
        partitionFamilyName = (List) config.getAttribute("partitionFamilyName");
        // total counts all three lists so every name shows the overall count, while the index
        // restarts per list: emails [a, b] and given names [c] give 1 of 3, 2 of 3, then 1 of 3.
        int total = 0;
        if (partitionEmail != null)
            total = partitionEmail.size();
        if (partitionGivenName != null)
            total = total + partitionGivenName.size();
        if (partitionFamilyName != null)
            total = total + partitionFamilyName.size();
        if (_log.isDebugEnabled())
            _log.debug("total partitions - " + total);

        if (!Util.isEmpty(partitionEmail)) {
            for (int i = 0; i < partitionEmail.size(); i++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, i, total, (String) partitionEmail.get(i)));
                partition.setObjectType(objectType);
                // The original filter is stored on the partition, but iterate(Partition) builds
                // its own filter from type and value.
                partition.setAttribute("partitionFilter", filter);
                partition.setAttribute("type", "email");
                partition.setAttribute("value", partitionEmail.get(i));
                partitions.add(partition);
            }
            if (_log.isDebugEnabled())
                _log.debug("partitionEmail - " + partitionEmail);
        }

        if (!Util.isEmpty(partitionGivenName)) {
            for (int i = 0; i < partitionGivenName.size(); i++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, i, total, (String) partitionGivenName.get(i)));
                partition.setObjectType(objectType);
                partition.setAttribute("partitionFilter", filter);
                partition.setAttribute("type", "givenName");
                partition.setAttribute("value", partitionGivenName.get(i));
                partitions.add(partition);
            }
            if (_log.isDebugEnabled())
                _log.debug("partitionGivenName - " + partitionGivenName);
        }
        if (!Util.isEmpty(partitionFamilyName)) {
            for (int i = 0; i < partitionFamilyName.size(); i++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, i, total, (String) partitionFamilyName.get(i)));
                partition.setObjectType(objectType);
                // Family name partitions carry only type and value, with no partitionFilter
                // attribute.
                partition.setAttribute("type", "familyName");
                partition.setAttribute("value", partitionFamilyName.get(i));
                partitions.add(partition);
            }
            if (_log.isDebugEnabled())
                _log.debug("partitionFamilyName - " + partitionFamilyName);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getIteratorPartitions");
        return partitions.size() > 0 ? partitions : null;
    }

    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("Inside iterate(Partition)");
        String partitionName = partition.getName();
        // The partition's object type is only checked for presence; iterate(Filter) uses the
        // connector's own objectType.
        String objectType = partition.getObjectType();
        if (Util.isNullOrEmpty(objectType)) {
            if (_log.isErrorEnabled())
                _log.error("No objectType found for partition:" + partitionName);
            throw new ConnectorException("No objectType found for partition:" + partitionName);
        }
        String type = (String) partition.getAttribute("type");
        String value = (String) partition.getAttribute("value");
        Filter filter = new Filter();
        // One condition on type and value; getMap turns it into query=type:value for account
        // reads.
        filter.add(type, null, value);
        if (_log.isDebugEnabled())
            _log.debug("Exiting iterate(Partition)");
        return iterate(filter);
    }

    /**
     * Return an iterator on the given object type. With delta aggregation only the objects changed since the last
     * stored timestamp are returned; otherwise all objects are read.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {
        if (_log.isDebugEnabled())
            _log.debug("Inside iterate(Filter)");
        if (objectType.equals("account")) {
            if (_log.isInfoEnabled())
                _log.info("Filter value :" + filter);
            // Only account runs keep the filter, since getMap applies it only to user lists.
            _filter = filter;
        }
        try {
            // deltaAggregation chooses between the two paths below.
            _isDelta = config.getBoolean("deltaAggregation");
            String updatedTimeStamp = null;
            String timestampAttributeName = "accountDeltaTimeStamp";
            if (!objectType.equals("account")) {
                timestampAttributeName = "groupDeltaTimeStamp";
                // Group runs load member lists through the multithreaded path.
                _grpAgg = true;
            }

            if (_isDelta) {
                if (_log.isInfoEnabled())
                    _log.info("Delta Aggregation initiated");
                lastDeltaTimeStamp = config.getString(timestampAttributeName);
                // A delta run needs the timestamp saved by an earlier full run.
                if (Util.isEmpty(lastDeltaTimeStamp)) {
                    if (_log.isErrorEnabled())
                        _log.error("Exception occurred  lastDeltaTimeStamp is null");
                    throw new ConnectorException("At least one full aggregation must be run before initiating delta");
                }

                // Fills the delta sets and returns the timestamp to store, or null when there were
                // no events.
                updatedTimeStamp = getDeltaChanges();
                Set<String> keys = renamedUsers.keySet();
                Map<String, Map<String, Object>> objectsMap = new HashMap<String, Map<String, Object>>();
                // Entries filed under a user's old email are moved to the new one, since only the
                // new address can be read.
                for (String key : keys) {
                    if (_modifiedObjects.contains(key)) {
                        _modifiedObjects.remove(key);
                        _modifiedObjects.add(renamedUsers.get(key));
                    }
                    if (_deletedObjects.contains(key)) {
                        _deletedObjects.remove(key);
                        _deletedObjects.add(renamedUsers.get(key));
                    }
                    if (_createdObjects.contains(key)) {
                        _createdObjects.remove(key);
                        _createdObjects.add(renamedUsers.get(key));
                    }
                }
                // Deleted users are not also read as modified, users created in the window are not
                // reported as deleted, and deleted users need no membership lookup. Order matters:
                // modified is pruned before created and membership users are added to it.
                _modifiedObjects.removeAll(_deletedObjects);
                _deletedObjects.removeAll(_createdObjects);
                _membershipChangeObjects.removeAll(_deletedObjects);
                if (_log.isInfoEnabled())
                    _log.info("Created Users :" + _createdObjects.size() + " Deleted Users :" + _deletedObjects.size() + " Modified User:"
                            + _modifiedObjects.size() + " Membership Changed User:" + _membershipChangeObjects.size());
                if (_log.isDebugEnabled())

                    _log.debug("Created Users :" + _createdObjects + "\n Deleted Users :" + _deletedObjects + "\n Modified User:"
                            + _modifiedObjects + "\n Membership Changed User:" + _membershipChangeObjects);
                // The read list becomes modified plus created plus membership-changed, and being a
                // set, holds each email once even when several changes apply.
                _modifiedObjects.addAll(_createdObjects);
                _modifiedObjects.addAll(_membershipChangeObjects);

                if (Util.isNotNullOrEmpty(_domainName)) {
                    List<String> toBeRemoved = new ArrayList<String>();
                    for (String email : _modifiedObjects) {
                        // Emails outside _domainName are dropped. toBeRemoved is reused, so the
                        // membership set also loses the emails collected from the modified set.
                        String emailDomain = email.substring(email.indexOf('@') + 1, email.length());
                        if (!_domainName.equalsIgnoreCase(emailDomain))
                            toBeRemoved.add(email);
                    }
                    _modifiedObjects.removeAll(toBeRemoved);
                    for (String email : _membershipChangeObjects) {
                        String emailDomain = email.substring(email.indexOf('@') + 1, email.length());
                        if (!_domainName.equalsIgnoreCase(emailDomain))
                            toBeRemoved.add(email);
                    }
                    _membershipChangeObjects.removeAll(toBeRemoved);
                }

                if (!Util.isEmpty(_membershipChangeObjects)) {
                    if (_log.isDebugEnabled())
                        _log.debug("Membership changes found. Changes Count " + _membershipChangeObjects.size());
                    // Fills _groupMembership for users whose group membership changed.
                    prepareMembershipMap();

                }
                if (_modifiedObjects != null && _modifiedObjects.size() > 0) {
                    for (String email : _modifiedObjects) {
                        try {
                            Map<String, Object> object = (objectType.equals("account")) ? getAccount(email)
                                    : getGroupObject(email);
                            // Objects that existed before the window get the incomplete and
                            // finalUpdate flags.
                            if (!_createdObjects.contains(email)) {
                                object.put("incomplete", true);
                                object.put("finalUpdate", true);
                            }
                            // Users whose membership changed get their current group ids from
                            // prepareMembershipMap.
                            if (_membershipChangeObjects.contains(email)) {
                                if (_groupMembership.get(email) != null)
                                    object.put("Groups", _groupMembership.get(email));
                            }
                            objectsMap.put(email, object);

                        }
                        catch (ObjectNotFoundException e) {
                            // An object that can no longer be read is reported as deleted instead.
                            if (_log.isInfoEnabled())
                                _log.info("User:" + email + "from modified list was not found ,moving into deleted list");
                            _deletedObjects.add(email);

                        }
                        catch (ConnectorException e) {
                            // A ConnectorException whose message contains "Type not supported:
                            // userKey" skips this email; any other ends the run.
                            String errorMsg = getErrorMessage(e);
                            if (errorMsg.contains("Type not supported: userKey")) {
                                continue;
                            }
                            else
                                throw e;
                        }
                    }
                }
                if (!Util.isEmpty(_deletedObjects)) {
                    if (objectType.equals("account")) {
                        // Deleted accounts are reported by objectID, which only the deleted-users
                        // listing provides; an empty mapping aborts the run.
                        Map<String, String> ObjectIDEmailMapping = getDeletedUserWithObjectID();
                        if (Util.isEmpty(ObjectIDEmailMapping)) {
                            if (_log.isErrorEnabled())
                                _log.error("ObjectIDEmailMapping map is null");
                            throw new ConnectorException("Exception occurred. Error message -  in fetching deleted accounts");
                        }
                        for (String email : _deletedObjects) {
                            // An email missing from the mapping gets an objectID of null.
                            String objectID = ObjectIDEmailMapping.get(email);
                            Map<String, Object> obj = new HashMap<String, Object>();
                            obj.put("objectID", objectID);
                            obj.put("primaryEmail", email);
                            obj.put("*deleted*", true);
                            objectsMap.put(email, obj);
                        }
                    }
                    else {
                        // Deleted groups are reported by email only.
                        for (String email : _deletedObjects) {
                            Map<String, Object> obj = new HashMap<String, Object>();
                            obj.put("email", email);
                            obj.put("*deleted*", true);
                            objectsMap.put(email, obj);
                        }
                    }

                }

                // All delta objects form one list; PagingIterator finds no further page because
                // IterateNextPage returns this iterator unchanged in delta mode.
                it = new ArrayList<Map<String, Object>>(objectsMap.values()).iterator();

                // The new timestamp is saved here, before the caller has consumed the objects.
                if (!Util.isEmpty(updatedTimeStamp)) {
                    setConnectorState(timestampAttributeName, updatedTimeStamp);
                    saveConnectorState();
                }
            }
            else {
                // Full run: the start time is formatted with a slash between date and time, then
                // turned into the ISO form with T and a trailing Z that the Reports query expects
                // as startTime.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSS");
                sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
                String timeStamp = sdf.format(new Date());
                lastDeltaTimeStamp = timeStamp.replace("/", "T") + "Z";

                // First page; later pages come through PagingIterator and IterateNextPage.
                it = new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
                // Reloads the subscribed-application map kept in connector state for data
                // transfers on delete.
                if(config.getBoolean("enableDataTransferOnDelete"))
                {
                    getSubscribedApplicationMap(true);
                }
            }
        }
        catch (Exception e) {
            // All errors, including the missing-timestamp check, become one ConnectorException
            // carrying the best message getErrorMessage finds.
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled())
                _log.error("Exception occurred " + message + " in iterate(Filter filter)", e);
            throw new ConnectorException("Exception occurred. Error message - " + message);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting iterate(Filter)");
        return new PagingIterator(it);

    }

    /**
     * Reads the preloaded member-to-group map, keyed by member id; returns null when the user is
     * in no group or no preload ran.
     */
    private List<String> getAccountConnections(String userId) throws IOException, ParseException {
        if (_log.isDebugEnabled())
            _log.debug("Inside getAccountConnections for userId - " + userId);
        if (_groupMembership.get(userId) != null)
            return _groupMembership.get(userId);
        else {
            if (_log.isDebugEnabled())
                _log.debug("No groups connected to this user - " + userId);
            return null;
        }
    }

   /**
  * Returns a list of roles attached to user. Read from the map that stores all
  * role assignments and returns the corresponding details.
  * 
  * @param userId :
  *            userid for which roles need to be fetched
  * @return List of roles corresponding to user
  * @throws ParseException 
  * @throws IOException 
  */

  private List<String> getUserRoles(String userId) throws IOException, ParseException {

    List<String> userRolesList = new ArrayList<String>();

    if (_log.isDebugEnabled()) {
      _log.debug("Inside getUserRoles for userId - " + userId);
    }

    // Loads all role assignments once; an empty result leaves the map empty, so the next call
    // reads them again.
    if (Util.isEmpty(_roleAssignments)) {
      if (_log.isDebugEnabled()) {
        _log.debug("getUserRoles:_roleAssignments map found empty");
      }
      roleAssignmentsRead();
    }

    if (_log.isDebugEnabled()) {
      _log.debug("getUserRoles:_roleAssignments " + _roleAssignments);

    }

    // Returns role ids, or an empty list when the user has none.
    if (!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(userId)) {
      Set<String> rolesIds = _roleAssignments.get(userId);
      if (!Util.isEmpty(rolesIds)) {
        userRolesList.addAll(rolesIds);
        if (_log.isDebugEnabled()) {
          _log.debug(" getUserRoles:Roles attached to user - " + userId + "Attached RoleIds - " + userRolesList);
        }
      }
    } else {
      if (_log.isDebugEnabled()) {
        _log.debug("No Roles connected to this user - " + userId);
      }
    }

    if (_log.isDebugEnabled()) {

      _log.debug("Exiting getUserRoles");
    }

    return userRolesList;
  }

  /**
	 * Function used to initialize the groupMembership hash map before beginning account aggregation.
	 */
   void initMembership() {

    if (_log.isDebugEnabled()) {
      _log.debug("Inside initMembership");
    }

    // Runs a group aggregation inside the account aggregation: objectType is switched to group so
    // iterate and getMap read groups.
    LoggerUtil.setObjectType("group");
    this.objectType = "group";

    String tempGroupDetails = _groupDetails;
    // Settings reads are turned off and only members loaded, since only membership is needed here.
    _accAggFlag = true;
    _groupDetails = "N";
    _groupMembership = new HashMap<String, List<String>>();
    _loadMembershipOnly = true;
    // The group pass ends when IterateNextPage sees _stop with _grpAggFlag set and resets both.
    Iterator<Map<String, Object>> it = this.iterate(_filter);
    while (it.hasNext()) {
      Map tempMap = (Map) it.next();
      String strGroup = (String) tempMap.get("objectID");
      // Inverts group to members into member to groups. Example: group G1 with members [u1, u2]
      // and G2 with [u1] give u1 to [G1, G2] and u2 to [G1].
      Object tempList = tempMap.get("MEMBERS");
      if (tempList != null) {
        List<String> members = (List) tempList;
        for (String strUser : members) {
          if (_log.isDebugEnabled()) {
            _log.debug("In initMembership : String strUser : members" + strUser);
          }
          List<String> lstGroups = _groupMembership.get(strUser);
          if (Util.isEmpty(lstGroups)) {
            lstGroups = new ArrayList<String>();
          }
          lstGroups.add(strGroup);
          _groupMembership.put(strUser, lstGroups);
        }
      }// end of if retrieve members
      if (_log.isDebugEnabled()) {
        _log.debug("Exiting initMembership");
      }
    }// end of while
    // Restores account state; _objects is cleared so group maps do not appear in the first account
    // page, and the page token is reset so accounts start from page one.
    this.objectType = "account";
    LoggerUtil.setObjectType("account");
    _accAggFlag = false;
    _objects.clear();
    _groupDetails = tempGroupDetails;
    _loadMembershipOnly = false;
    _nextPageToken = null;
    // The pool is shut down; loadMembershipDetails creates a new one when group loading runs
    // again.
    if (threadPool != null) {
      threadPool.shutdown();
    }
  }

   /**
	 * This function is used to get the Map(objectID, <attrName, AttrValue>) for the objectType.
	 *
	 * It initializes the connector on the first call before reading the first page.
	 */
   private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

    if (_log.isDebugEnabled()) {
      _log.debug("Inside getObjectsMap");
    }

    // Initialize on the first call
    if (_first) {
      init();

      if (objectType.equals("account")) {

        List<String> schemaList = this.getSchema().getAttributeNames();

        // Below part of the code will prepare Membership Map.
        if (!isSkipPreLoadingMemberships() && schemaList.contains("Groups")) {

          if (_log.isInfoEnabled()) {
            _log.info("Initiating Membership Map preparation");
          }
          // Reached only when Groups is in the account schema and skipPreloadingMemberships is not
          // true; otherwise prepareObjectMap lists each user's groups one by one. The flag lets
          // IterateNextPage tell the end of the preload pass from the end of the run.
          _grpAggFlag = true;
          this.initMembership();

          if (_log.isInfoEnabled()) {
            _log.info("Membership Map preparation completed");
          }
        }
        
        // Role assignments are read once here when the schema has Roles, so each user's roles come
        // from memory.
        if( schemaList.contains("Roles"))
        {
          roleAssignmentsRead();
        }
      }

      // pageSize applies from the first page on.
      String pageSize = this.config.getString("pageSize");

      if (Util.isNotNullOrEmpty(pageSize)) {
        _pageSize = Integer.parseInt(pageSize);
      }

      getMap();
    
      // Later calls take the else branch and read the next page.
      _first = false;

      return _objects;
    }
    else
    {
      if(_log.isDebugEnabled())
      {
        _log.debug("_first=false");
      }

      // The previous page is dropped before the next is read; iterate copies values into a new
      // list, but IterateNextPage iterates _objects directly.
      _objects.clear();      
    
      getMap();  
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Exiting getObjectsMap");
    }

    return _objects;

  }

  /**
	 * Reads the role assignments of all the users into _roleAssignments. This is used to store 
   * role to user mapping.
	 * 
	 */

  private void roleAssignmentsRead() throws IOException, ParseException {

    if (_log.isDebugEnabled()) {
      _log.debug("In roleAssignmentsRead");
    }

    // Rebuilt from scratch on every call.
    _roleAssignments = new HashMap<String, Set<String>>();
    String nextPageToken = "";

    do {
      StringBuffer urlBuffer = new StringBuffer("");
      urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
      urlBuffer.append (_customerID );
      urlBuffer.append ("/roleassignments?");
      // Each pass reads one page of up to _pageSize assignments.
      urlBuffer.append("&maxResults=" + _pageSize);

      if (Util.isNotNullOrEmpty(nextPageToken)) {
        urlBuffer.append("&pageToken=" + nextPageToken);
      }
      if (_log.isDebugEnabled()) {
        _log.debug("roleAssignmentsRead : urlBuffer - " + urlBuffer);
      }
      _jsonObject.clear();
      this.processReadRequest(urlBuffer.toString(), false);

      Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);

      if (_log.isDebugEnabled()) {
        _log.debug("After objectMap - " + objectMap);
      }

      nextPageToken = (String) objectMap.get("nextPageToken");
      if (_log.isDebugEnabled()) {
        _log.debug("After nextPageToken - " + nextPageToken);
      }

      List<Map<String, Object>> objectList = (List) objectMap.get("items");
      if (_log.isDebugEnabled()) {
        _log.debug("objectList - " + objectList);
      }
      if (!Util.isEmpty(objectList)) {

        Iterator<Map<String, Object>> iterator = objectList.iterator();
        while (iterator.hasNext()) {
          Map<String, Object> tempMap = iterator.next();
          String user_id = (String) tempMap.get("assignedTo");
          String role_id = (String) tempMap.get("roleId");
          Set<String> roles = new HashSet<String>();
          _roleAssignments.entrySet().iterator();
          // Example: assignments (u1, r1), (u1, r2) and (u2, r1) give u1 to {r1, r2} and u2 to
          // {r1}; duplicates collapse because the values are sets.
          if (!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(user_id)) {
            roles = _roleAssignments.get(user_id);
            if (!Util.isEmpty(roles)) {
              roles.add(role_id);
              _roleAssignments.put(user_id, roles);
            }
          } else {
            roles.add(role_id);
            _roleAssignments.put(user_id, roles);
          }

        }
      }

    }

    while (Util.isNotNullOrEmpty(nextPageToken));

    if (_log.isDebugEnabled()) {
      _log.debug("roleAssignmentsRead _roleAssignments : " + _roleAssignments);
    }
    if (_log.isDebugEnabled()) {
      _log.debug("Exiting roleAssignmentsRead");
    }
  }
  
  /**
	 * Function which is used to get Map of objectID as string, and object attributes as Map. Example for
	 * Account : objectID --> Account ID <Attr Name, attr value> --> Account
	 * attribute.
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
  private void getMap() throws IOException, ParseException, SAXException, ParserConfigurationException, ConnectorException {

    if (_log.isDebugEnabled()) {
      _log.debug("Inside getMap");
    }

    String nativeID = "";

      StringBuffer urlBuffer = new StringBuffer("");
      // The endpoint follows objectType: users, customer roles, or groups for anything else.
      if ("account".equals(objectType)) {
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
      } else if( "Role".equalsIgnoreCase(objectType))
      {
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");        
      }
      else{
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");        
      }

      // Roles are listed under the customer path; users and groups are scoped by domain when
      // _domainName is set, otherwise by customer, and since init always sets _customerID one of
      // the two applies.
      if( "Role".equalsIgnoreCase(objectType)){
        urlBuffer.append (_customerID);
        urlBuffer.append( "/roles?");
      }else if (Util.isNotNullOrEmpty(_domainName)) {
        urlBuffer.append("?domain=" + _domainName);
      } else if (Util.isNotNullOrEmpty(_customerID)) {
        urlBuffer.append("?customer=" + _customerID);
      }
      // The parameters from here on start with &, which is why the role URL ends in ?.
      urlBuffer.append("&maxResults=" + _pageSize);
      
      if( Util.isNotNullOrEmpty(_nextPageToken ))
      urlBuffer.append("&pageToken=" + _nextPageToken);
      
      if (objectType.equals("account")) {
        urlBuffer.append("&projection=full");
      }

      // Only the first filter condition is sent, as query=property:value.
      if (objectType.equals("account") && _filter != null) {
        if (_log.isDebugEnabled()) {
          _log.debug("_filter != null");
        }

        List<Filter> filterList = _filter.getFilters();

        Filter filter = filterList.get(0);
        urlBuffer.append("&query=" + filter.getProperty() + ":" + filter.getValue());
      }


    _jsonObject.clear();
    this.processReadRequest(urlBuffer.toString(), false);

    // Copied so the next request, which replaces _jsonObject, does not change this page.
    Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
    _nextPageToken = (String) objectMap.get("nextPageToken");

    // Each type lists its objects under a different key.
    List<Map<String, Object>> objectList = null;
    if ("account".equals(objectType)) {
      objectList = (List) objectMap.get("users");
    } else if ("group".equalsIgnoreCase(objectType)) {
      objectList = (List) objectMap.get("groups");
    } else if( "Role".equalsIgnoreCase(objectType)){
      objectList = (List) objectMap.get("items");
    }

    if ("account".equals(objectType) && objectList != null) {

      Iterator<Map<String, Object>> iterator = objectList.iterator();
      boolean objectPresent = true;

      while (iterator.hasNext()) {
        objectPresent = true;
        Map<String, Object> map = iterator.next();

        // etag is not kept in the object map
        map.remove("etag");
        if (objectType != null) {
          if ("account".equals(objectType)) {
            try {
            String email = (String) map.get("primaryEmail");
            nativeID = (String) map.get("id");
            if (_log.isDebugEnabled()) {
              _log.debug("email - " + email + " nativeID - " + nativeID);
            }
            LoggerUtil.setNativeIdentity(nativeID);            
            // true adds Groups and Roles to the user map.
            map = prepareObjectMap(map, true);
            }
            catch (ConnectorException e) {
              // Without isContinueOnError any failure aborts the page; with it, the failure is
              // logged and the loop goes on to the next user.
              if (!_isContinueOnError) {
                if (_log.isErrorEnabled()) {
                  _log.error("Aggregation failed for nativeID - " + nativeID + " email -" + map.get("primaryEmail") + "with exception : " + e);
                }
                throw e; 
              }
              else
              {
                String email = (String) map.get("primaryEmail");
                if (_log.isDebugEnabled()) {
                  _log.debug("Failed to aggregate user : " + email + e.getMessage()); }
              }
            }
          }
        }
        if (objectPresent) {
          _objects.put(nativeID, map);
        }
      }
    } else if ("group".equalsIgnoreCase(objectType) && objectList != null) {
      GoogleAppsDirect._log.debug("load group/membership details");
      // During the preload pass _getMembers keeps its current value and _grpAgg is not set here.
      if (!_loadMembershipOnly) {
        _grpAgg = true;
        _getMembers = this.isGetMemberRequired();
      }
      // Group details and members load in parallel; the loaders put finished groups into _objects.
      this.loadMembershipDetails(objectList.iterator());
      _grpAgg = false;
    }
    else if( "Role".equalsIgnoreCase(objectType) && objectList != null ){
      if(_log.isInfoEnabled())
      {
        _log.info("Aggregating : Role");
      }
      
      aggregateRoles(objectList);
      
    }
    else {
      if (_log.isDebugEnabled()) {
        _log.debug("objectList is null");
      }
    }

    // No next page token means this was the last page; IterateNextPage stops paging on its next
    // call.
    if (Util.isNullOrEmpty(_nextPageToken)) {
      if (_log.isDebugEnabled()) {
        _log.debug("Before _stop=true");
      }
      _stop = true;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Exiting getMap");
    }
  }

  /**
    * Function to convert JSONArray values of the map to Java Lists
    * @param map
    * @param arrayList 
    */
   void jsonArrayToList(Map<String, Object> map, Set<String> arrayList) {

    if (_log.isDebugEnabled()) {
    _log.debug(" Entering jsonArrayToList");
        }
    // Each JSONArray value of these keys is replaced by a list of its elements' JSON text; missing
    // or empty arrays are left as they are.
    JSONArray relationsArray = (JSONArray) map.get("relations");
    JSONArray phonesArray = (JSONArray) map.get("phones");
    JSONArray organizationsArray = (JSONArray) map.get("organizations");
    JSONArray emailsArray = (JSONArray) map.get("emails");
    JSONArray imsArray = (JSONArray) map.get("ims");
    JSONArray addrArray = (JSONArray) map.get("addresses");
    JSONArray externalIdsArray = (JSONArray) map.get("externalIds");

    if (!Util.isEmpty(relationsArray)) {
      List<String> relations = new ArrayList<String>();
      for (Object s : relationsArray) {
        relations.add(s.toString());
      }

      map.remove("relations");
      map.put("relations", relations);
    }

    if (!Util.isEmpty(phonesArray)) {
      List<String> phones = new ArrayList<String>();
      for (Object s : phonesArray) {
        phones.add(s.toString());
      }

      map.remove("phones");
      map.put("phones", phones);
    }

    if (!Util.isEmpty(organizationsArray)) {
      List<String> organizations = new ArrayList<String>();
      for (Object s : organizationsArray) {
        organizations.add(s.toString());
      }

      map.remove("organizations");
      map.put("organizations", organizations);
    }

    if (!Util.isEmpty(emailsArray)) {
      List<String> emails = new ArrayList<String>();
      for (Object s : emailsArray) {
        emails.add(s.toString());
      }

      map.remove("emails");
      map.put("emails", emails);
    }

    if (!Util.isEmpty(imsArray)) {
      List<String> ims = new ArrayList<String>();
      for (Object s : imsArray) {
        ims.add(s.toString());
      }

      map.remove("ims");
      map.put("ims", ims);
    }

    if (!Util.isEmpty(addrArray)) {
      List<String> addr = new ArrayList<String>();
      for (Object s : addrArray) {
        addr.add(s.toString());
      }

      map.remove("addresses");
      map.put("addresses", addr);
    }

    if (!Util.isEmpty(externalIdsArray)) {
      List<String> externalIds = new ArrayList<String>();
      for (Object s : externalIdsArray) {
        externalIds.add(s.toString());
      }

      map.remove("externalIds");
      map.put("externalIds", externalIds);
    }
    // arrayList names extra keys to convert, such as rolePrivileges for roles; it may be null.
    if (!Util.isEmpty(arrayList)) {
      for (Object key : arrayList) {
        JSONArray jsonArray = (JSONArray) map.get(key);
        if (!Util.isEmpty(jsonArray)) {
          List<String> arrayList1 = new ArrayList<String>();
          for (Object s : jsonArray) {
            arrayList1.add(s.toString());
          }
          map.remove((String) key);
          map.put((String) key, arrayList1);
        }
      }
    }
    if (_log.isDebugEnabled()) {
    _log.debug("Exiting jsonArrayToList");
        }
  }
  
  /**
    * Function which is used to get the members connected to the group 
    */
   void getMembers(String groupEmail, Map<String, Object> groupMap, String id) throws IOException, ParseException {

    if (_log.isDebugEnabled()) {
      _log.debug("Inside getMembers with group email - " + groupEmail + " native identifier - " + id);
    }

    StringBuffer urlBuffer = null;

    List<Map<String, Object>> objectList = null;
    // Pages through the group's members, collecting member ids for every role and emails for
    // owners and managers.
    String nextPageToken = new String();
    List managers = new ArrayList();
    List owners = new ArrayList();
    List members = new ArrayList();


    Map<String, Object> objectMap = null;

    do {

      urlBuffer = new StringBuffer("");
      urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
      urlBuffer.append(groupEmail + "/members");
      if (Util.isNotNullOrEmpty(nextPageToken)) {
        urlBuffer.append("?pageToken=" + nextPageToken);
      }
      // Loader threads use the multithreaded read, which keeps its response local; other callers
      // use the shared path.
      if (_loadMembershipOnly || _grpAgg) {
        objectMap = this.processReadRequestMultithreaded(urlBuffer.toString(), false);
      } else {
        _jsonObject.clear();
        this.processReadRequest(urlBuffer.toString(), false);
        objectMap = _jsonObject;
      }

      nextPageToken = (String) objectMap.get("nextPageToken");

      objectList = (List) objectMap.get("members");

      if (objectList != null) {

        Iterator<Map<String, Object>> iterator = objectList.iterator();

        while (iterator.hasNext()) {

          Map<String, Object> map = iterator.next();

          // Example: {id 1, email a, role OWNER} and {id 2, email b, role MEMBER} give MEMBERS [1,
          // 2] and OWNERS [a]; managers and owners count as members too.
          if (map.get("role").equals("MANAGER")) {
            managers.add(map.get("email"));
            members.add(map.get("id"));
          }

          if (map.get("role").equals("OWNER")) {
            owners.add(map.get("email"));
            members.add(map.get("id"));
          }
          if (map.get("role").equals("MEMBER")) {
            members.add(map.get("id"));
          }
        }
      }
    }

    while (Util.isNotNullOrEmpty(nextPageToken));

    // Empty lists add no key, so a group without managers has no MANAGERS entry.
    if (!Util.isEmpty(members)) {
      groupMap.put("MEMBERS", members);
    }

    if (!Util.isEmpty(owners)) {
      groupMap.put("OWNERS", owners);
    }

    if (!Util.isEmpty(managers)) {
      groupMap.put("MANAGERS", managers);
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Exiting getMembers");
    }
  }

  /**
    * Function which is used to add/remove the user delegates
    */
   void addRemoveUserDelegates(String email, List delegates, int delegatesOp) throws IOException, ParseException {

    if (_log.isDebugEnabled()) {
      _log.debug("Inside addRemoveUserDelegates for email - " + email);
    }

    StringBuffer urlBuffer = null;
    StringBuffer params = new StringBuffer();

    String requestType = "";
    for (int i = 0; i < delegates.size(); i++) {

      urlBuffer = new StringBuffer("");
      // Email settings URL: domain from _domainName or from the address, then the local part
      // before the @.
      String[] name = email.split("@");
      urlBuffer.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");

      if (Util.isNotNullOrEmpty(_domainName)) {
        urlBuffer.append(_domainName);
      } else if (name != null && name.length > 1) {
        urlBuffer.append(name[1]);
      }
      urlBuffer.append("/" + name[0]);
      urlBuffer.append("/delegation");

      // 1 posts one Atom entry per delegate; 2 sends a DELETE with the delegate in the URL.
      switch (delegatesOp) {
        case 1:
          if (_log.isDebugEnabled()) {
            _log.debug("Add User Delegates for email - " + email);
          }

          // escape the delegate address for the XML attribute
          String delegate = String.valueOf(delegates.get(i)).replace("&", "&amp;").replace("<", "&lt;")
              .replace(">", "&gt;").replace("\"", "&quot;");
          params = new StringBuffer();
          params.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
          params.append("<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:apps=\"http://schemas.google.com/apps/2006\">");
          params.append("<apps:property name=\"address\" value=\"" + delegate + "\" />");
          params.append("</atom:entry>");

          requestType = "POST";
          break;
        case 2:
          if (_log.isDebugEnabled()) {
            _log.debug("Remove User Delegates for email - " + email);
          }

          urlBuffer.append("/" + delegates.get(i));

          params = null;
          requestType = "DELETE";
          break;
        default:
          break;
      }

      // emailSettings true sends the Atom content type.
      int responseCode = this.processUpdateRequest(urlBuffer.toString(), true, requestType, params, false);
      // Any 2xx counts as success.
      if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
        if (_log.isErrorEnabled()) {
          _log.error("In addRemoveUserDelegates for email - " + email + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
        }
        throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
      }
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Exiting addRemoveUserDelegates");
    }
  }
	
    /**
     * Used to get all User delegates of an account.
     * @param email The email Id of the account.
     * @param state Boolean variable to indicate whether to keep the status attribute in user delegate attribute.
     * @return The list of user delegates.
     * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
     */
    
	List getUserDelegates(String email, boolean state) throws IOException, ParseException, ParserConfigurationException, SAXException {
		
		if(_log.isDebugEnabled()){
			_log.debug("Inside getUserDelegates for email - " + email);
		}
		
		List emailList = new ArrayList();
		StringBuffer urlBuffer = new StringBuffer("");
		try{
			String[] name = email.split("@");
			urlBuffer.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");
			if(Util.isNotNullOrEmpty(_domainName)){
				urlBuffer.append(_domainName);
			}
			else if(name!=null && name.length > 1){
				urlBuffer.append(name[1]);
			}

			urlBuffer.append("/"+name[0]);
			urlBuffer.append("/delegation");

			// With emailSettings true the response is left unread in _bufferedReader and read
			// here.
			processReadRequest(urlBuffer.toString(),true);
			StringBuffer paramBuffer = new StringBuffer();
		    String inputLine = "";
		    // Reading stops at the first empty line.
		    while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
		    	paramBuffer.append(inputLine);
		    }
		    _bufferedReader.close();
		    
		    //Get the response document in as a decoded String.
		    String responseXML = URLDecoder.decode(paramBuffer.toString(),"UTF-8");
		    
		    //Get the XML document form the String obtained.
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    //Reject DOCTYPE declarations so no external entities are resolved.
		    docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    InputSource inputSource = new InputSource();
		    inputSource.setCharacterStream(new StringReader(responseXML));
		    Document document = docBuilder.parse(inputSource);
		    
		    //Get the feed tag nodes from the XML document.
		    NodeList nodes = document.getElementsByTagName("feed");
		    // The first feed element; each entry element under it describes one delegate.
		    Element feedElement = (Element)nodes.item(0);
		    
		    //Get the entry tag node elements(user/email and status elements).
		    NodeList entry = feedElement.getElementsByTagName("entry");
		    String status = "";
		    for(int i=0 ; i < entry.getLength() ;i++){
		    	Element entryElement = (Element)entry.item(i);
		    	
		    	//Get the apps:property tag node elements.
		    	NodeList names = entryElement.getElementsByTagName("apps:property");
		    	String emailID = "";
		    	status = "";
		    	for(int j=0; j<names.getLength(); j++){
		    		Element appElement = (Element)names.item(j);
		    		
		    		if(appElement!=null){
		    			//Get the user/email id name from XML document.
		    			Attr attribute = appElement.getAttributeNode("name");
		    			// An entry's properties give the delegate address and its status.
		    			if(attribute.getValue().equalsIgnoreCase("address")){
		    				attribute = appElement.getAttributeNode("value");
		    				emailID = attribute.getValue();
		    			}
		    			
		    			//Get the user/email status from XML document.
		    			if(attribute.getValue().equalsIgnoreCase("status")){
		    				attribute = appElement.getAttributeNode("value");
		    				status = attribute.getValue();
		    			}
		    		}
		    	}
		    	//Form the user delegates with status.
		    	if(state){
		    		// With state true each delegate reads "address (status)"; without it just the
		    		// address, which is the form updateAccount compares and deletes by.
		    		emailList.add(emailID + " ("+status+")");
		    	}
		    	else{
			    	//Form the user delegates without status.
		    		emailList.add(emailID);
		    	}
		    }
		}
		catch (Exception e) {
			// Any failure is logged at debug and yields the delegates gathered so far, possibly
			// none.
			if (_log.isDebugEnabled()) {
				_log.debug("Failed to get user delegates : " + e.getMessage() + " for user - " + email);
			}
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting getUserDelegates");
		}
		return emailList;
	}

	/**
	 * Used to update the custom schema attributes of a user.
	 * @param email The email id of the user.
	 * @param customSchemaMap The custom schema properties added for an attribute custom schemas.
	 * @param customSchemaObject The existing custom schema properties for an attribute custom schemas.
	 * @param customSchemaOpMap The operation for each custom schema property.
	 * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
	 */
	void updateCustomSchemaAttribute(String email,Map<String,Object> customSchemaMap, Object customSchemaObject,Map<String,Item.Operation> customSchemaOpMap)
	throws IOException, ParseException, ParserConfigurationException, SAXException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside updateCustomSchemaAttribute for email - " + email);
		}
		
		
		StringBuffer urlBuffer = new StringBuffer("");
		StringBuffer paramBuffer = null;

		// Each key gets its own PUT carrying only that attribute under its schema.
		Set<String> keys = customSchemaMap.keySet();
		JSONObject customschemaObj = new JSONObject();
		JSONObject schemaObj = new JSONObject();
		urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/"+email);
		Object value= null;
		int type=0;
		Item.Operation op= null;

		for (String key : keys){
			type=0;
			String keyCopy =key;
			_isMultiValueAttr = false;
			paramBuffer = new StringBuffer("");
			customschemaObj.clear();
			schemaObj.clear();

			if(customSchemaMap.get(key) instanceof List){ 
				value = (List)customSchemaMap.get(key);
			}
			else{
				value = (String)customSchemaMap.get(key);
			}

			// Key format customSchemas<sep>schema<sep>attribute; the separator is replaced
			// literally before the split. With separator ".", customSchemas.Emp.Id gives schema
			// Emp and attribute Id.
			String[] val = key.replace(_separator, ";").split(";");
			String attribute = val[2];
			String schema = val[1];
			Object existingValue = null;
			op = customSchemaOpMap.get(keyCopy);
			//Check for Add, Remove operations on the custom schema attribute.
			if (op.equals(Item.Operation.Add))
				type = 1;
			else if (op.equals(Item.Operation.Remove))
				type = 2;
			// Add maps to 1, Remove to 2, and any other operation, including Set, to 0.
			switch (type){
			case 0:		
				if(_log.isDebugEnabled()){
					_log.debug("Set Custom schema for email - " + email);
				}
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,0);
				break;
			case 1:
				if(_log.isDebugEnabled()){
					_log.debug("Add Custom schema " + key +" for email - " + email);
				}
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,1);
				break;

			case 2:
				if(_log.isDebugEnabled()){
					_log.debug("Remove Custom schema " + key +" for email - " + email);
				}
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,2);
				break;
			default:
				break;
			}
			JSONObject object = new JSONObject();
			// Body: {"customSchemas": {schema: {attribute: value}}}, where a removed single value
			// is sent as null.
			object.put(attribute,existingValue);
						
			schemaObj.put(schema,object);
			customschemaObj.put("customSchemas",schemaObj);
			paramBuffer = new StringBuffer("");//Used to for method SET and POST to write data in Body of HTTP request.
			paramBuffer.append(customschemaObj.toString());

			int responseCode = processUpdateRequest(urlBuffer.toString(),false,"PUT",paramBuffer,false);
			// Add accepts only 200; Set and Remove also accept 204.
			boolean checkCode = type==1?((responseCode == HttpURLConnection.HTTP_OK)):
				(responseCode==HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT);

			if(responseCode == HttpURLConnection.HTTP_NO_CONTENT && type == 2 && _log.isDebugEnabled()){
				_log.debug("HTTP_NO_CONTENT while updating customschema for  email - " + email);
			}
			if (!checkCode) {
				if(_log.isErrorEnabled()){
					_log.error("In updateCustomSchemaAttribute - HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
				}
				throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}						
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting updateCustomSchemaAttribute");
		}
	}

	/**
	 * Used to construct the multi and non mutli valued custom schemas attributes based on operations.
	 * @param email The email id of the user for which the custom schemas all to be added.
	 * @param customSchemaObject The existing value of attribute fetched from the user object.
	 * @param keyCopy The attribute FQ path.
	 * @param value The attribute value.
	 * @param op Operation on custom schema attribute.
	 * @return  The resultant object to be set in custom schema attribute.
	 */
	public Object addRemoveCustomschema(String email,Object customSchemaObject,String keyCopy, Object value, int op){
		if(_log.isDebugEnabled()){
			_log.debug("Entering addRemoveCustomschema for email - " + email);
		}
		Object existingValue = null;
		List<String> attrListAdd = new ArrayList<String>();
		attrListAdd.add(keyCopy);
		try{
			// Set (op 0) ignores the stored value and starts from scratch; Add and Remove start
			// from the value read out of the user's customSchemas object.
			if(0!=op)
				existingValue = getJsonObjectAttributes((JSONObject)customSchemaObject,attrListAdd).get(keyCopy);

			// No stored value: whether the attribute is multi-valued comes from the schema; a
			// stored list means multi-valued.
			if(existingValue==null){
				existingValue = new ArrayList<String>();
				List<Schema.Attribute> attrList = getSchema().getAttributes();
				for(Schema.Attribute attr : attrList){
					if(attr.getName().equalsIgnoreCase(keyCopy)){
						_isMultiValueAttr = attr.isMulti();
						break;
					}
				}
			}
			else if(existingValue instanceof List){
				_isMultiValueAttr = true;
			}
			// Set: multi-valued attributes get the new values in a fresh list, single ones the
			// value itself.
			if(0==op){
				if(_isMultiValueAttr){
					if(value instanceof List){
						((List)existingValue).addAll((List)value);
					}
					else{
						((List)existingValue).add(value);					
					}
				}
				else{
					existingValue = value;
				}
			}
			// Add and Remove on a multi-valued attribute edit the stored list: existing [a] plus
			// add b gives [a, b], and removing a from [a] gives [].
			if(_isMultiValueAttr && 0 != op){
				if(value instanceof List){				
					if(2==op)
						((List)existingValue).removeAll((List)value);
					else
						((List)existingValue).addAll((List)value);						
				}
				else{				
					if(2==op)
						((List)existingValue).remove(value);
					else
						((List)existingValue).add(value);
				}
			}
			else if(0!=op){
				// Single-valued: Remove clears to null, Add replaces the value.
				if(2==op)
					existingValue = null;
				else
					existingValue = (String)value;
			}
			//Wrap each multi-valued entry as a {"value": ...} object.
			if(_isMultiValueAttr){			
				// Example: [a, b] becomes [{"value": a}, {"value": b}], the shape
				// getJsonObjectAttributes reads back.
				List<Object> multiObject = new ArrayList<Object>();
				for(String s : (List<String>)existingValue){
					JSONObject obj = new JSONObject();
					obj.put("value", s);
					multiObject.add(obj);
				}
				existingValue = multiObject;
			}

		}catch (IOException | ParseException | ParserConfigurationException e) {
			if (_log.isErrorEnabled()){
				_log.error("Exception occurred  in addRemoveCustomschema - ",e);
			}
			throw new ConnectorException(e);
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting addRemoveCustomschema for email - " + email);
		}
		return existingValue;

	}
	
	/**
	 * Used to add or remove alias from an account.
	 * @param email The email id of the user.
	 * @param aliasList List of user aliases to be changed.
	 * @param requestType The HTTP method of the request.
	 * @param type 1 to add, 2 to remove.
	 * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
	 */
	void addRemoveUserAliases(String email,List aliasList,String requestType,int type)
	throws IOException, ParseException, ParserConfigurationException, SAXException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside addRemoveUserAliases for email - " + email);
		}

		//Used to construct URL base on operation code.
		StringBuffer urlBuffer = new StringBuffer("");
		StringBuffer paramBuffer = new StringBuffer("");

		//Process each alias depending on operation type.
		for(int i=0;i<aliasList.size();i++){
			paramBuffer = new StringBuffer("");
			urlBuffer = new StringBuffer("");
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(email+"/aliases");

			switch(type){
			case 1:
				if(_log.isDebugEnabled()){
					_log.debug("Add User Aliases for email - " + email);
				}

				//Add alias to a user account.
				JSONObject object = new JSONObject();
				object.put(ALIAS_TAG,aliasList.get(i));
				paramBuffer = new StringBuffer("");//Used to for method SET and POST to write data in Body of HTTP request.
				paramBuffer.append(object.toString());

				break;
			case 2:
				if(_log.isDebugEnabled()){
					_log.debug("Remove User Aliases for email - " + email);
				}

				//Remove alias to a user account.
				urlBuffer.append("/"+aliasList.get(i));
				paramBuffer = null;

				break;
			}

			int responseCode = processUpdateRequest(urlBuffer.toString(),false,requestType,paramBuffer,false);
			// Adding needs 200; removing accepts 200 or 204.
			boolean checkCode = type==1?((responseCode == HttpURLConnection.HTTP_OK)):
				(responseCode==HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT);
			if(responseCode == HttpURLConnection.HTTP_NO_CONTENT && type == 2 && _log.isDebugEnabled()){
				_log.debug("HTTP_NO_CONTENT for alias - " + aliasList.get(i));
			}
			if (!checkCode) {
				if(_log.isErrorEnabled()){
					_log.error("In addRemoveUserAliases for alias - " + aliasList.get(i) + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
				}
				throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting addRemoveUserAliases");
		}
	}

	/**
	 * Used to get all user aliases of an account.
	 * @param email The email id of the user.
	 * @return List of aliases of an account.
	 * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
	 */
	List getUserAliases(String email) throws IOException, ParseException, ParserConfigurationException, SAXException{

		if(_log.isDebugEnabled()){
			_log.debug("Inside getUserAliases for email - " + email);
		}

		List aliasList = new ArrayList();
		StringBuffer urlBuffer = new StringBuffer("");
		try{
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(email + "/aliases");
			// Errors are logged at debug and produce an empty or partial list.
			processReadRequest(urlBuffer.toString(),false);
			Map<String, Object> objectMap = _jsonObject;
			if(_jsonObject!=null){
				List objectList =  (List)objectMap.get("aliases");
				if(objectList!=null){
					for(Iterator<Map<String, Object>> iterator = objectList.iterator(); iterator.hasNext();) {
						Map<String,Object> map = iterator.next();
						String alias = (String)map.get(ALIAS_TAG);
						if(Util.isNotNullOrEmpty(alias)){
							aliasList.add(alias);
						}
					}
				}
			}
		}
		catch(Exception e){
			if(_log.isDebugEnabled()){
				_log.debug("Failed to get user aliases: " + e.getMessage() + "For user : " + email);
			}
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting getUserAliases");
		}
		return aliasList;
	}

	/**
	 * Used to get the specific Role from google Apps.
	 * @param nativeIdentifier The role name associated with the role.
	 * @return The map containing all attribute values of a role.
	 * @throws IOException, ParseException Error.
	 */
	private Map<String, Object> getRole(String nativeIdentifier)throws IOException, ParseException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside getRole - " + nativeIdentifier);
		}

		Map<String, Object> map = null;
		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
		urlBuffer.append(_customerID);
		urlBuffer.append("/roles");
		urlBuffer.append("/"+nativeIdentifier);
		processReadRequest(urlBuffer.toString(),false);
		// Copied so later requests do not change the returned map.
		map = new HashMap<String, Object>(_jsonObject);

		if(_log.isDebugEnabled()){
			_log.debug("Exiting getRole - " + map);
		}
		return map;
	}

	/**
	 * Used to get the specific group from google Apps.
	 * @param groupEmail The email associated with the group.
	 * @return The map containing all attribute values of a group.
	 * @throws IOException, ParseException Error.
	 */
	private Map<String, Object> getGroup(String groupEmail)throws IOException, ParseException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside getGroup for group email - " + groupEmail);
		}

		
        StringBuffer urlBuffer = new StringBuffer("");
		// Groups Settings resource, addressed by email with alt=json.
		urlBuffer.append("https://www.googleapis.com/groups/v1/groups/");
		urlBuffer.append(groupEmail+"?alt=json");
		
		Map<String, Object> map =null;
		// Group aggregation uses the multithreaded read so each loader thread keeps its own
		// response.
		if(_grpAgg)
		    map =  processReadRequestMultithreaded(urlBuffer.toString(),false);
		else
		{
		    processReadRequest(urlBuffer.toString(),false);
		    map = new HashMap<String, Object>(_jsonObject);
		}
		// Keys not in the schema are dropped, except *disabled* and MEMBERS.
		filterAttributes(map);
		
		if(_log.isDebugEnabled()){
			_log.debug("Exiting getGroup");
		}
		return map;
	}

	/**
	 * Used to disable the specified Google User.
	 * @param nativeIdentifier The email Id of the user.
	 * @param options Operation options.
	 */
	@Override
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException,ObjectNotFoundException {

		//Setting operation for logging.
		LoggerUtil.setOperation("Disable");

		if(_log.isDebugEnabled()){
			_log.debug("Inside disable for nativeIdentifier - " + nativeIdentifier);
		}

		// true means suspend.
		Result result = enableDisable(nativeIdentifier, true);

		if(_log.isDebugEnabled()){
			_log.debug("Exiting disable");
		}

		return result;
	}

	/**
	 * Used to enable the specified Google User.
	 * @param nativeIdentifier The email Id of the user.
	 * @param options Operation options.
	 */
	@Override
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException,
	ObjectNotFoundException {

		LoggerUtil.setOperation("Enable");
		if(_log.isDebugEnabled()){
			_log.debug("Inside enable for native Identifier - " + nativeIdentifier);
		}

		// false means unsuspend.
		Result result = enableDisable(nativeIdentifier, false);
		if(_log.isDebugEnabled()){
			_log.debug("Exiting enable");
		}

		return result;
	}

	/**
	 * Used to enable and disable google user based on native identifier passed.
	 * @param identifier The email id of the user.
	 * @param statusFlag True to disable the user, false to enable.
	 * @return The result of enable or disable operation.
	 * @throws ConnectorException, ObjectNotFoundException Error.
	 */
	public Result enableDisable(String identifier, boolean statusFlag) throws ConnectorException, ObjectNotFoundException {

		if(_log.isDebugEnabled()){
			_log.debug("Exiting enableDisable for native Identifier - " + identifier);
		}
		String message;


		Result result = new Result(Result.Status.Committed);
		try {
			changeStatus(identifier, statusFlag);
		} catch (IOException e) {
			message = getErrorMessage(e);
			if (_log.isErrorEnabled()){
				_log.error("IOException occurred in enableDisable for nativeIdentifier - " + identifier + message,e);
			}

			// IO and other failures may return Retry as shouldRetry decides; parse failures never
			// do, and a missing user passes through unchanged.
			if (shouldRetry(e, null))
				return new Result(Result.Status.Retry);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		} catch (ParseException e) {
			message = getErrorMessage(e);
			if (_log.isErrorEnabled())
				_log.error("ParseException occurred in enableDisable for nativeIdentifier - " + identifier + message,e);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred in enableDisable for nativeIdentifier - " + identifier + e.getMessage(),e);
			throw e;
		} catch (Exception e) {
			message = getErrorMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in enableDisable for nativeIdentifier - " + identifier+ message,e);
			if (shouldRetry(e, null))
				return new Result(Result.Status.Retry);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting enableDisable");
		}

		return result;
	}

	/**
	 * Disable or enable a google apps account based on status flag set.
	 * @param nativeIdentifier email id of google user.
	 * @param status status set is true for disable and false for enable.
	 * @throws IOException, ParseException Error.
	 */
	void changeStatus(String nativeIdentifier, boolean status) throws IOException, ParseException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside changeStatus for nativeIdentifier - " + nativeIdentifier);
		}

		init();
		/*
		 * create URL buffer
		 */
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
		urlBuffer.append(nativeIdentifier);

		/*
		 * Create parameter for method PUT to post data in body.
		 */
		StringBuffer paramBuffer = new StringBuffer();
		// Body {"suspended": "true"} or "false": the flag is sent as a string.
		paramBuffer.append("{\"suspended\": \""+status+"\"}");
		int responseCode = processUpdateRequest(urlBuffer.toString(),false,"PUT",paramBuffer,false);
		// processUpdateRequest does not map codes, so 404 and other failures are turned into
		// exceptions here.
		if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred in changeStatus for nativeIdentifier - " + nativeIdentifier);
			throw new ObjectNotFoundException();
		}
		if (responseCode != HttpURLConnection.HTTP_OK) {
			if (_log.isErrorEnabled()){
				_log.error("In changeStatus for nativeIdentifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}
			throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
		}

		if(_log.isDebugEnabled()){
			_log.debug("Exiting changeStatus");
		}
	}

    /**
     * Method to set a new password for the object with the specified native identifier.
     *
     * @param options     the password policy options; if "preExpire" is true the password is pre-expired
     * @see eldevan.AbstractConnector#setPassword(String, String, String, Date, Map)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Result setPassword(String nativeIdentifier, String newPassword,
            String currentPassword, Date expiration, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        LoggerUtil.setOperation("SetPassword");
        if (_log.isDebugEnabled()) {_log.debug("Inside setPassword for nativeIdentifier - " + nativeIdentifier);}
        final Result result = new Result(Result.Status.Committed);

        try {
            init();

            int responseCode;
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
            urlBuffer.append(nativeIdentifier);

            StringBuffer paramBuffer = new StringBuffer();

            JSONObject object = new JSONObject();
            // JSONObject escapes the password when the body is written.
            object.put("password", newPassword);
            // preExpire true also forces a password change at next login.
            if (null != options && options.containsKey("preExpire")
                    && (Boolean) options.get("preExpire"))
                object.put("changePasswordAtNextLogin", "true");

            paramBuffer.append(object.toString());
            // PUT to the user resource; the debug log in processUpdateRequest drops the password
            // key.
            responseCode = processUpdateRequest(urlBuffer.toString(), false, "PUT", paramBuffer, false);

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier);}
                throw new ObjectNotFoundException();
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (_log.isErrorEnabled()) {_log.error("In setPassword for nativeIdentifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "+ _urlConnection.getResponseMessage());}
                throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "+ _urlConnection.getResponseMessage());
            }
        } catch (IOException e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("IOException occurred for nativeIdentifier - " + nativeIdentifier  + message, e);}
            // Retry or failure is chosen by shouldRetry.
            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            else
                throw new ConnectorException("Exception occurred. Error message - " + message);
        } catch (ParseException e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("ParseException occurred for nativeIdentifier - " + nativeIdentifier + message, e);}
            throw new ConnectorException("Exception occurred. Error message - " + message, e);
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier  + (e.getMessage()), e);}
            throw e;
        } catch (Exception e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("Exception occurred for nativeIdentifier=" + nativeIdentifier, e);} 
            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            else
                throw new ConnectorException("Exception occurred. Error message - " + message);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting setPassword");}
        return result;
    }

    private boolean ifPrimaryTrue(List attributes) {
        if (_log.isDebugEnabled()) {_log.debug("Inside ifPrimaryTrue with attributes - " + attributes);}
        boolean primary = false;
        if(!Util.isEmpty(attributes))
        {
            for (int i = 0; i < attributes.size(); i++)
            {

                String attrValue = attributes.get(i) == null ? null : attributes.get(i).toString();
                if (Util.isNotNullOrEmpty(attrValue))
                {
                    // Whitespace is removed before matching, so '{ "primary" : true }' counts;
                    // both a boolean and the string "true" match.
                    String tempAttribute = ((String) attributes.get(i)).replaceAll("\\s","");
                    if (tempAttribute.contains("\"primary\":\"true\"")
                            || tempAttribute.contains("\"primary\":true")) {
                        primary = true;
                    }
                }
            }
            if (_log.isDebugEnabled()) {_log.debug("Exiting ifPrimaryTrue");}
        }
        return primary;
    }

    private void removePrimary(List attributesList) {
        if (_log.isDebugEnabled()) {_log.debug("Inside removePrimary with attributes - " + attributesList);}
        String tempAttribute;
        boolean primary = false;
        for (int i = 0; i < attributesList.size(); i++) {
            primary = false;
            tempAttribute = (String) attributesList.get(i);
            // Matches only the compact form "primary":true; a match is removed and its
            // whitespace-free copy with primary false is appended at the end. Example:
            // ['{"a":1,"primary":true}'] becomes ['{"a":1,"primary":false}'].
            if (tempAttribute.contains("\"primary\":true")) {
                primary = true;
            }
            if (primary) {
                String attribute = (String) attributesList.get(i);
                attributesList.remove(i);
                String newValue = attribute.replaceAll("\\s", "").replaceAll("\"primary\":true", "\"primary\":false");
                attributesList.add(newValue);
            }
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting removePrimary");}
    }

    /**
     * Merges one array attribute item into updatedList as JSON text and returns true when the
     * attribute should be sent as null.
     */
    public boolean updateAttribute(JSONArray jsonArray, Map<String, Object> object, String attribute,List<String> updatedList, Item item) throws ParseException
    {
        if (_log.isDebugEnabled()) {_log.debug("Inside updateAttribute");}
        boolean empty = false;
        Item.Operation operation = item.getOperation();
        Object value = item.getValue();
        if (_log.isDebugEnabled()) { _log.debug("operation  - " + operation); }
        switch (operation)
        {
        case Add:
            // Add: current elements, then the new ones; if a new value is marked primary, current
            // primaries are demoted first so only one stays primary.
            jsonArray = (JSONArray) object.get(attribute);
            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.size(); i++) {
                    updatedList.add(jsonArray.get(i).toString());
                }
            }
            if(value instanceof String)
            {
                String itemValue = (String) value;
                List<String> itemValueList = new ArrayList<String>();
                itemValueList.add(itemValue);
                if (!Util.isEmpty(itemValueList))
                {
                    boolean primary = ifPrimaryTrue(itemValueList);
                    if (primary)
                    {
                        removePrimary(updatedList);
                    }
                    updatedList.add(itemValue);
                }
            }
            else
            {
                List<String> itemValues = (List<String>)value;
                if (!Util.isEmpty(itemValues))
                {
                    boolean primary = ifPrimaryTrue(itemValues);
                    if (primary)
                        removePrimary(updatedList);
                    updatedList.addAll(itemValues);
                }
            }
            break;
        case Remove:
            // Remove: each value is parsed and removed from the current array by JSONObject
            // equality, which ignores key order; the remainder becomes the list.
            jsonArray = (JSONArray) object.get(attribute);
            if (jsonArray != null)
            {
                JSONObject obj = new JSONObject();
                JSONParser parser = new JSONParser();

                if(value instanceof String)
                {
                    String itemValue = (String)value;
                    if(Util.isNotNullOrEmpty(itemValue))
                    {
                        obj = (JSONObject)parser.parse(itemValue);
                        jsonArray.remove(obj);
                    }
                }
                else
                {
                    List<String> itemValues = (List<String>)value;
                    if(!Util.isEmpty(itemValues))
                    {
                        for (String str : itemValues) {
                            obj = (JSONObject)parser.parse(str);
                            jsonArray.remove(obj);
                        }
                    }
                }

                updatedList.clear();
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    updatedList.add(jsonArray.get(i).toString());
                }
                // Nothing left means the attribute is sent as null.
                if (Util.isEmpty(updatedList))
                    empty = true;
            }
            break;
        case Set:
            // Set replaces everything with the given values; no values means null.
            updatedList.clear();
            if(value instanceof String)
            {
                String itemValue = (String)value;
                if(Util.isNotNullOrEmpty(itemValue))
                {
                    updatedList.add(itemValue);
                }
            }
            else
            {
                Collection< ? extends String> itemVal = (Collection<String>) item.getValue();
                if(!Util.isEmpty(itemVal))
                    updatedList.addAll(itemVal);
            }
            if (Util.isEmpty(updatedList))
                empty = true;
            break;
        default:
            break;
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting updateAttribute");}
        // true tells addToRequest to send the attribute as null.
        return empty;
    }

    /**
     * Appends one array attribute to a PUT body being built.
     */
    public void addToRequest(List<String> updatedList, boolean empty, StringBuffer params, String attribute) {
        if (_log.isDebugEnabled()) {_log.debug("Inside addToRequest with params - " + params + " attribute - " + attribute);}
        if (empty) {
            if(params.length()> 1)
                params.append(",");
            params.append("\"" + attribute + "\": null");
        } else {
            if(params.length()> 1)
                params.append(",");
            // List.toString joins elements with ", " inside brackets; the elements are JSON object
            // texts, so ['{"x":1}', '{"y":2}'] gives [{"x":1}, {"y":2}].
            params.append("\"" + attribute + "\": " + updatedList.toString());
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting addToRequest");}
    }

    /**
     * Updates the account, group or role with the specified native identifier, depending on the object type.
     *
     * @see eldevan.AbstractConnector#update(String, List)
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
        if (_log.isDebugEnabled()) {_log.debug("Inside update for nativeIdentitfier - " + nativeIdentifier);}
        Result result = new Result(Result.Status.Committed);
        try{
            init();
            String name = "";
            Object value = null;
            boolean update = false;
            List<String> updatedList = new ArrayList<>();

            // Dispatches by objectType; any other type leaves the result Committed without a
            // request.
            if ("account".equals(objectType)) {
                result = updateAccount(nativeIdentifier, items);
            } else if ("group".equals(objectType)) {
                result = updateGroup(nativeIdentifier, items);
            } else if ("Role".equals(objectType)) {
                result = updateRole(nativeIdentifier, items);
            }
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred  in update for nativeIdentifier - "  + nativeIdentifier, e);}
            throw e;
        }  catch (Exception e) {
            String message = getErrorMessage(e);

            // A bare parse error message is replaced by a hint about attribute values.
            if(message.equalsIgnoreCase("Parse Error")) {
                message = "Please check attribute values.  One or more values are incorrect";
            }
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in update for nativeIdentifier - " + nativeIdentifier + message, e);}
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException("Exception occurred. Error message - " + message);
            }
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting update");}
        return result;
    }

    /**
     * Sets the role of each listed member with one PUT each.
     */
    @SuppressWarnings({ "unchecked" })
    private int updateConnection( List members, String groupEmail, String type) {
        if (_log.isDebugEnabled()) {_log.debug("Inside updateConnection for group email - " + groupEmail);}
        int responseCode = 0;
        try {
            for (int i = 0; i < members.size(); i++) {
                StringBuffer urlBuffer = new StringBuffer("");
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
                urlBuffer.append(groupEmail);
                urlBuffer.append("/members/");
                urlBuffer.append(members.get(i));

                JSONObject object = new JSONObject();
                object.put("role", type);

                StringBuffer paramBuffer = new StringBuffer("");
                paramBuffer.append(object.toString());

                responseCode = processUpdateRequest(urlBuffer.toString(), false, "PUT", paramBuffer, false);
                // Any non-200 throws, so the returned code is 200 after a non-empty list and 0 for
                // an empty one.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (_log.isErrorEnabled()) {_log.error("In updateConnection for group email - " + groupEmail + "HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                    throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());
                }
            }
        } catch (IOException | ParseException e) {
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in updateConnection for group email - " + groupEmail, e);}
            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting updateConnection");}
        return responseCode;
    }

    /**
     * Adds or removes one user in one group, turning "already a member" and "not a member" into
     * warnings.
     */
    @SuppressWarnings({ "unchecked" })
    private Result manageConnection(String nativeIdentifier, String groupEmail, String type) {
        if (_log.isDebugEnabled()) {_log.debug("Inside manageConnection for nativeIdentifier - " + nativeIdentifier + " group email - " + groupEmail);}
        Result result = new Result(Result.Status.Committed);
        try {
            StringBuffer urlBuffer = new StringBuffer("");
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
            urlBuffer.append(groupEmail);
            urlBuffer.append("/members");

            if (type.equalsIgnoreCase("POST")) {
                JSONObject object = new JSONObject();
                object.put("role", "MEMBER");
                object.put("email", nativeIdentifier);

                StringBuffer paramBuffer = new StringBuffer("");
                paramBuffer.append(object.toString());

                int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (_log.isErrorEnabled()) {_log.error("In manageConnection for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                    // 409, the user already being a member, becomes a warning on the result
                    // instead of a failure.
                    if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                        if (_log.isErrorEnabled()) {_log.error("Group Email already present so skipping group email - " + groupEmail + " of - " + nativeIdentifier);}
                        warningMessages.add("Group e-mail " + groupEmail + " already present for " + nativeIdentifier);
                        result.setMessages(warningMessages);
                    } else {
                        throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                                + responseCode + " Error - " + _urlConnection.getResponseMessage());
                    }
                }
            } else if (type.equalsIgnoreCase("DELETE")) {
                urlBuffer.append("/" + nativeIdentifier);
                int responseCode = processUpdateRequest(urlBuffer.toString(), false, "DELETE", null, false);
                // 404 on removal, the user not being a member, is also only a warning.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred in manageConnection for nativeIdentifier - " + nativeIdentifier
                            + " group email - " + groupEmail);}
                    if (_log.isErrorEnabled()) {_log.error("Group Email doesn't exist so skipping group email - " + groupEmail + " of - " + nativeIdentifier);}
                    warningMessages.add("Group e-mail " + groupEmail + " doesn't exist for " + nativeIdentifier);
                    result.setMessages(warningMessages);
                } else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    if (_log.isErrorEnabled()) {_log.error("In manageConnection for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                    throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());
                }
            }
        } catch (IOException | ParseException e) {
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in manageConnection for nativeIdentifier - " + nativeIdentifier
                    + " group email - " + groupEmail, e);}
            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting manageConnection");}
        return result;
    }

    /**
     * Method to delete an account, group or role from GoogleAppsDirect.
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        LoggerUtil.setOperation("Delete");
        if (_log.isDebugEnabled()) {_log.debug("Inside delete for nativeIdentifier - " + nativeIdentifier);}
        Result result = new Result(Result.Status.Committed);
        StringBuffer urlBuffer = new StringBuffer();
        try {
            if ("account".equals(objectType)) {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
                // Transfer the user's data to the new owner first when enabled in the config.
                if (config.getBoolean("enableDataTransferOnDelete")) {
                    // performDataTransfer finds an owner from the user's relations when newOwner
                    // is absent.
                    performDataTransfer(nativeIdentifier, (String) options.get("newOwner"));
                }
            } else if ("group".equals(objectType)) {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
            } else if ("Role".equals(objectType)) {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
                urlBuffer.append(_customerID);
                urlBuffer.append("/roles/");
            }
            // Token refresh happens after the URL is built; performDataTransfer above runs its own
            // init.
            init();
            urlBuffer.append(nativeIdentifier);
            int responseCode = processUpdateRequest(urlBuffer.toString(), false, "DELETE", null, false);
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred in delete for nativeIdentifier - " + nativeIdentifier);}
                throw new ObjectNotFoundException();
            }
            // Only 204 counts as a successful delete.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                if (_log.isErrorEnabled()) {_log.error("In delete for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - " + _urlConnection.getResponseMessage());
            }
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred in delete for nativeIdentifier - " + nativeIdentifier, e);}
            throw e;
        } catch (Exception e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in delete for nativeIdentifier - " + nativeIdentifier + message, e);}
            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            else
                throw new ConnectorException("Exception occurred. Error message - " + message);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting delete");}
        return result;
    }

	/**
	 * Moves a user's data to a new owner through the Data Transfer API and waits until the
	 * transfer completes.
	 */
	@SuppressWarnings("unchecked")
	public void performDataTransfer(String nativeIdentifier, String dataOwner)
	{
		if (_log.isDebugEnabled())
			_log.debug("Inside performDataTransfer for nativeIdentifier - " + nativeIdentifier + " with data Owner : " + dataOwner);

		StringBuffer urlBuffer = new StringBuffer();

		StringBuffer paramBuffer = new StringBuffer();

		Map<String, Object> object = new HashMap<String, Object>();

		// Does nothing unless enableDataTransferOnDelete is set.
		if (config.getBoolean("enableDataTransferOnDelete"))
		{
			_log.debug("Inside performDataTransfer ENABLE_DATA_TRANSFER_ON_DELETE - " + nativeIdentifier);

			init();

			try
			{
				// Owner from options first, else the first configured relation type found on the
				// user.
				if (Util.isEmpty(dataOwner))
				{
					@SuppressWarnings("unchecked")
					List<String> relations = (List<String>) config.getAttribute("relationsForDataTransfer");
					if (!Util.isEmpty(relations))
					{
						dataOwner = retrieveNewOwnerFromRelations(nativeIdentifier, relations);
					}
					if (Util.isEmpty(dataOwner))
					{
						if (_log.isErrorEnabled())
							_log.error("No new Owner found to perform data transfer" + "Exception occurred in performDataTransfer for nativeIdentifier - " + nativeIdentifier);

						throw new ConnectorException("No new Owner found to perform data transfer");
					}
				}

				// An owner given as an email is turned into a user id, the form the transfer
				// request uses.
				if (dataOwner.contains("@"))
				{
					dataOwner = getObjectIdFromEmail(dataOwner);
				}
				// Application map from connector state when present, otherwise read from the API.
				Map<String, Long> applicationMap = getSubscribedApplicationMap(false);

				@SuppressWarnings("unchecked")
				List<String> excludeApps = (List<String>) config.getAttribute("excludeAppsFromTransfer");

				// Excluded application names are turned into ids; names not in the map are
				// ignored.
				List<Long> excludeAppId = new ArrayList<>();

				if (!Util.isEmpty(excludeApps))
				{
					for (String appName : excludeApps)
					{
						if (applicationMap.containsKey(appName))
							excludeAppId.add(applicationMap.get(appName));
					}
				}

				if (Util.isEmpty(applicationMap))
				{
					if (_log.isErrorEnabled())
						_log.error("Data Transfer for " + nativeIdentifier + "failed ");

					throw new ConnectorException("No application subscribed to perform data transfer");
				}

				urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");

				// Body built by hand:
				// {"newOwnerUserId":"N","oldOwnerUserId":"O","applicationDataTransfers": [{
				// "applicationId": 1 },{ "applicationId": 2 }] }, one entry per application not
				// excluded.
				paramBuffer.append("{");
				paramBuffer.append("\"");
				paramBuffer.append("newOwnerUserId").append("\"").append(":");
				paramBuffer.append("\"").append(dataOwner).append("\"");
				paramBuffer.append(",");
				paramBuffer.append("\"");
				paramBuffer.append("oldOwnerUserId").append("\"").append(":");
				paramBuffer.append("\"").append(nativeIdentifier).append("\"");
				paramBuffer.append(",\"");
				paramBuffer.append("applicationDataTransfers").append("\": [");

				for (Iterator<Long> it = applicationMap.values().iterator(); it.hasNext();)
				{
					Long appID = it.next();
					if (!excludeAppId.contains(appID))
					{
						paramBuffer.append("{ \"applicationId\": ").append(appID).append(" }");
						paramBuffer.append(",");
					}
				}

				// Delete extra comma at end
				if (paramBuffer.charAt(paramBuffer.length() - 1) == ',')
					paramBuffer.deleteCharAt(paramBuffer.length() - 1);
				paramBuffer.append("] }");

				// Send data transfer request
				int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);

				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					if (_log.isErrorEnabled())
						_log.error("In performDataTransfer for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - " + _urlConnection.getResponseMessage());

					throw new ConnectorException("Data Transfer request failed with response code " + responseCode);
				}

				// The POST response gives the transfer id and its first status.
				object = (Map<String, Object>) _object;
				String id = (String) object.get("id");
				String dataTransferStatus = (String) object.get("overallTransferStatusCode");
				long sleepinterval = 100;
				int nRetryCount = 1;
				do
				{
					// Applying Exponential back-off mechanism to check the
					// status of requested Data Transfer request
					Random randomGenerator = new Random();
					// Status checks back off exponentially: waits of about 2, 4, 8, 16 and 32
					// seconds plus up to 1 s of jitter. With the default limit of 5, a fifth check
					// that still reports inProgress throws.
					int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
					if (_log.isDebugEnabled())
					{
						_log.debug("Applying exponential back-off mechanism " + " for status check count : " + nRetryCount + ".Status will be checked after : " + sleepInterval
								+ " ms");
					}

					try
					{
						Thread.sleep(sleepInterval);
					} catch (InterruptedException e)
					{
						if (_log.isDebugEnabled())
							_log.debug("InterruptedException occured for status check thread", e);
					}
					nRetryCount++;
					dataTransferStatus = getDataTransferStatus(id);
					// The count is compared only after the status call, and the exception is thrown
					// only if the last allowed check still reports the transfer in progress.
					if (_maxDataTransferStatusRetryCount < nRetryCount && "inProgress".equalsIgnoreCase(dataTransferStatus))
					{
						throw new ConnectorException(
								"Could not verify the status of data transfer request after retrying " + _maxDataTransferStatusRetryCount + " times." + " Data Transfer request is initiated and would be in progress in background");
					}
				} while (dataTransferStatus.equalsIgnoreCase("inProgress"));
				// Any final status other than completed counts as failure.
				if (!"completed".equalsIgnoreCase(dataTransferStatus))
				{
					if (_log.isErrorEnabled())
						_log.error("Data Transfer for " + nativeIdentifier + "failed ");

					throw new ConnectorException("Data Transfer failed");
				}

			} catch (IOException | ParseException e)
			{
				// IO and parse failures are wrapped; a 404 from a read passes on as
				// ObjectNotFoundException.
				throw new ConnectorException(e);
			}
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exiting performDataTransfer");
	}

	/**
	 * To check the status of Data Transfer request
	 *
	 * @param dataTransferId
	 * @return data Transfer Status
	 */
	public String getDataTransferStatus(String dataTransferId)
	{
		if (_log.isDebugEnabled())
			_log.debug("Inside getDataTransferStatus for dataTransferId - " + dataTransferId);

		String status = "pending";
		StringBuffer urlBuffer = new StringBuffer();

		if (Util.isNotNullOrEmpty(dataTransferId))
		{
			urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");
			urlBuffer.append("/" + dataTransferId);
			try
			{
				// Send request to get status of Data transfer
				processReadRequest(urlBuffer.toString(), false);
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) _jsonObject;
				// Returns the transfer's overallTransferStatusCode, e.g. inProgress or completed,
				// the two values performDataTransfer checks.
				status = (String) dataMap.get("overallTransferStatusCode");
			} catch (IOException | ParseException e)
			{
				if (_log.isErrorEnabled())
					_log.error("Exception occurred in getDataTransferStatus", e);

				throw new ConnectorException(e);
			}

			if (_log.isDebugEnabled())
				_log.debug("Exiting getDataTransferStatus with status as: " + status);

			return status;
		} else
			throw new ConnectorException("Data transfer ID is null");

	}

	/**
	 * To get new Owner Id from Google relations
	 *
	 * @param nativeIdentifier
	 * @param relations
	 * @return newOwnerId
	 */
	@SuppressWarnings("unchecked")
	public String retrieveNewOwnerFromRelations(String nativeIdentifier, List<String> relations)
	{
		if (_log.isDebugEnabled())
			_log.debug("Inside retrieveNewOwnerFromRelations for nativeIdentifier - " + nativeIdentifier);

		Map<String, Object> object = new HashMap<String, Object>();

		Map<String, String> relationsMap = new HashMap<>();

		String newOwner = "";
		StringBuffer urlBuffer = new StringBuffer("");
		try
		{
			// Get account information
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");

			urlBuffer.append(nativeIdentifier);

			urlBuffer.append("?projection=full");

			processReadRequest(urlBuffer.toString(), false);

			object = (Map<String, Object>) _jsonObject;

			JSONArray relationsArray = (JSONArray) object.get("relations");

			// No relations: empty string, which performDataTransfer treats as no owner.
			if (relationsArray == null)
			{
				return newOwner;
			}

			// Collects the value of each relation whose type is configured; a later relation of
			// the same type overwrites an earlier one.
			for (int i = 0; i < relationsArray.size(); i++)
			{
				JSONObject obj = (JSONObject) relationsArray.get(i);
				String relationType = (String) obj.get("type");
				String relationValue = (String) obj.get("value");
				if (relations.contains(relationType))
				{
					relationsMap.put(relationType, relationValue);
				}
			}
			if (!Util.isEmpty(relationsMap))
			{
				// The configured order sets the priority: with [manager, assistant] and a user
				// having both, the manager's value wins.
				for (String relation : relations)
				{
					if (relationsMap.containsKey(relation))
					{

						newOwner = relationsMap.get(relation);
						break;
					}
				}
			}

		} catch (ObjectNotFoundException e)
		{
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier + "in retrieveNewOwnerFromRelations", e);

			throw e;
		} catch (IOException | ParseException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred for nativeIdentifier - " + nativeIdentifier + "in retrieveNewOwnerFromRelations", e);

			throw new ConnectorException(e);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting retrieveNewOwnerFromRelations with new owner as :" + newOwner);

		return newOwner;
	}

	/**
	 * Returns application name to application id, from connector state or freshly from the API,
	 * and stores a fresh list in connector state.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Long> getSubscribedApplicationMap(boolean reloadMap)
	{
		if (_log.isDebugEnabled())
			_log.debug("Entering getSubscribedApplicationMap with reloadMap :" + reloadMap);

		Map<String, Long> applicationMap = new HashMap<>();
		Map<String, Object> object = new HashMap<String, Object>();
		StringBuffer urlBuffer = new StringBuffer("");

		// Without reload, a non-empty map stored in connector state is returned without a request.
		if (!reloadMap)
		{
			applicationMap = (Map<String, Long>) config.getAttribute("subscribedGoogleApps");
			if (!Util.isEmpty(applicationMap))
				return applicationMap;
			else
				applicationMap = new HashMap<>();
		}
		try
		{
			// Get subscribed applications
			urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/applications?customerId=" + "my_customer");

			processReadRequest(urlBuffer.toString(), false);

			object = (Map<String, Object>) _jsonObject;

			JSONArray applicationsArray = (JSONArray) object.get("applications");

			for (int i = 0; i < applicationsArray.size(); i++)
			{
				JSONObject obj = (JSONObject) applicationsArray.get(i);
				String applicationName = (String) obj.get("name");
				// Application ids arrive as strings and are stored as Long.
				Long applicationId = Long.parseLong((String) obj.get("id"));
				applicationMap.put(applicationName, applicationId);
			}

		} catch (IOException | ParseException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred  in getSubscribedApplicationMap", e);

			throw new ConnectorException(e);
		}

		if (!Util.isEmpty(applicationMap))
		{
			List<String> excludeApps = (List<String>) config.getAttribute("excludeAppsFromTransfer");
			// First load with no exclusions configured stores NONE and Calendar as the default
			// exclusion list.
			if (excludeApps == null)
			{
				excludeApps = new ArrayList<>();
				excludeApps.add("NONE");
				excludeApps.add("Calendar");
				setConnectorState("excludeAppsFromTransfer", excludeApps);
			}
			setConnectorState("subscribedGoogleApps", applicationMap);
		}
		// State is saved even when the list came back empty.
		saveConnectorState();
		if (_log.isDebugEnabled())
			_log.debug("Exiting getSubscribedApplicationMap ");

		return applicationMap;
	}

	/**
	 * To get new Owner Id from Email address
	 *
	 * @param email
	 * @return newOwnerId
	 */
	@SuppressWarnings("unchecked")
	public String getObjectIdFromEmail(String email)
	{
		if (_log.isDebugEnabled())
			_log.debug("Entering getObjectIdFromEmail for email: " + email);

		String objectId = null;
		Map<String, Object> object = new HashMap<String, Object>();
		StringBuffer urlBuffer = new StringBuffer("");
		try
		{
			// Get account information
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");

			urlBuffer.append(email);

			processReadRequest(urlBuffer.toString(), false);

			object = (Map<String, Object>) _jsonObject;

			objectId = (String) object.get("id");

		} catch (IOException | ParseException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred  in getObjectIdFromEmail for email: " + email, e);

			throw new ConnectorException(e);
		} catch (ObjectNotFoundException e)
		{
			// A missing owner is reported as a ConnectorException naming the address.
			if (_log.isErrorEnabled())
				_log.error("Provided newOwner :" + email + "does not exist", e);

			throw new ConnectorException("Provided newOwner :" + email + "does not exist .");
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getObjectIdFromEmail email: " + email);

		return objectId;
	}

	@Override
	public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException,
			ExpiredPasswordException
	{

		return null;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException
	{
		Result result = null;
		try
		{
			if (_log.isDebugEnabled())
				_log.debug("Inside create for nativeIdentifier - " + nativeIdentifier);

			init();

			// Dispatches by objectType; any other type returns null.
			if ("account".equals(objectType))
			{
				result = createAccount(nativeIdentifier, items);
			} else if ("group".equals(objectType))
			{
				result = createGroup(items);
			}

			else if ("Role".equals(objectType))
			{
				result = createRole(items);
			}

		} catch (ObjectNotFoundException e)
		{
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred in create for nativeIdentifier - " + nativeIdentifier, e);

			throw e;

		} catch (Exception e)
		{
			String message = getErrorMessage(e);
			if (message.equalsIgnoreCase("Parse Error"))
				message = "Please check attribute values.  One or more values are incorrect.";
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in create for nativeIdentifier - " + nativeIdentifier + message, e);

			if (shouldRetry(e, null))
			{
				return new Result(Result.Status.Retry);
			}
			throw new ConnectorException("Exception occurred. Error message - " + message);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exiting create");
		return result;
	}

	/**
	 * Finds the role assignment id of a role for a user, filling the role
	 * assignment cache from the directory on first use.
	 *
	 * @param roleId
	 * @param userId
	 * @return the role assignment id, or an empty string if none was found
	 */
	@SuppressWarnings("unchecked")
	private String getRoleAssignmentId(String roleId, String userId) throws IOException, ParseException
	{
		if (_log.isDebugEnabled())
			_log.debug("In getRoleAssignmentId for roleId - " + roleId + "userId - " + userId);

		String roleAssignmentId = "";
		// The cache is filled once per connector instance from a read of all pages of the
		// customer's role assignments; later calls use only the cache.
		if (Util.isEmpty(_roleAssignmentId))
		{
			_roleAssignmentId = new HashMap<String, List<Map<String, String>>>();
			if (_log.isDebugEnabled())
				_log.debug("_roleAssignmentId Map found empty so calling API to populate it");

			String nextPageToken = "";
			do
			{
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
			urlBuffer.append(_customerID);
			urlBuffer.append("/roleassignments");
			if (Util.isNotNullOrEmpty(nextPageToken))
				urlBuffer.append("?pageToken=" + nextPageToken);
			_jsonObject.clear();
			processReadRequest(urlBuffer.toString(), false);

			Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
			nextPageToken = (String) objectMap.get("nextPageToken");

			List<Map<String, Object>> objectList = null;

			objectList = (List<Map<String, Object>>) objectMap.get("items");

			for (Iterator<Map<String, Object>> iterator = objectList.iterator(); iterator.hasNext();)
			{

				Map<String, Object> map = iterator.next();

				String role_Id = (String) map.get("roleId");

				String user_Id = (String) map.get("assignedTo");

				String roleAssignmnet_Id = (String) map.get("roleAssignmentId");

				// While filling the cache, the first pass also looks for the wanted pair with
				// exact string comparison.
				if (Util.isNotNullOrEmpty(role_Id) && Util.isNotNullOrEmpty(user_Id) && role_Id.equals(roleId) && user_Id.equals(userId))
				{
					roleAssignmentId = roleAssignmnet_Id;
				}

				Map<String, String> tempMap = new HashMap<>();
				List<Map<String, String>> tempList = new ArrayList<>();

				// Example: assignments (u1, r1, a1) and (u1, r2, a2) give u1 to [{r1: a1}, {r2:
				// a2}].
				if (!Util.isEmpty(_roleAssignmentId) && _roleAssignmentId.containsKey(user_Id))
				{
					tempList = _roleAssignmentId.get(user_Id);
					if (!Util.isEmpty(tempList))
					{
						tempMap.put(role_Id, roleAssignmnet_Id);
						tempList.add(tempMap);
						_roleAssignmentId.put(user_Id, tempList);
					}
				} else
				{
					tempMap.put(role_Id, roleAssignmnet_Id);
					tempList.add(tempMap);
					_roleAssignmentId.put(user_Id, tempList);
				}

			}
			} while (Util.isNotNullOrEmpty(nextPageToken));
		} else
		{
			// Later calls search the user's entries by role id, ignoring case.
			List<Map<String, String>> tempList = _roleAssignmentId.get(userId);

			if (_log.isDebugEnabled())
				_log.debug("_roleAssignmentId Map did not found empty - using it to get roleAssignmentId "
						+ "_roleAssignmentId- " + _roleAssignmentId);

			if (tempList != null)
			{
				for (Map<String, String> map : tempList)
				{
					for (Map.Entry<String, String> mEntry : map.entrySet())
					{
						if (mEntry.getKey().equalsIgnoreCase(roleId))
						{
							roleAssignmentId = mEntry.getValue();
							break;
						}
					}

				}
			}
		}

		if (log.isInfoEnabled())
			log.info("getRoleAssignmentId () :: Returning roleAssignmentId -" + roleAssignmentId);

		// Empty string when no assignment matches.
		return roleAssignmentId;
	}

	/**
	 * Assigns (POST) or unassigns (DELETE) one role for one user id, turning conflicts and missing
	 * assignments into warnings.
	 */
	@SuppressWarnings("unchecked")
	private Result roleAssignmentProvision(String nativeIdentifier, String roleId, String HttpReqType) throws IOException, ParseException
	{
		if (_log.isDebugEnabled())
			_log.debug("In roleAssignmentProvision for native identifier - " + nativeIdentifier + "roleId - " + roleId);

		Result result = new Result(Result.Status.Committed);

		StringBuffer urlBuffer = new StringBuffer();

		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
		urlBuffer.append(_customerID);

		urlBuffer.append("/roleassignments");

		if (HttpReqType.equalsIgnoreCase("POST"))
		{

			// POST creates an assignment of the role to the user id at customer scope.
			JSONObject object = new JSONObject();
			object.put("assignedTo", nativeIdentifier);
			object.put("roleId", roleId);
			object.put("scopeType", "CUSTOMER");

			StringBuffer paramBuffer = new StringBuffer("");
			paramBuffer.append(object.toString());

			if (_log.isDebugEnabled())
				_log.debug("roleAssignmenetProvision urlBuffer - " + urlBuffer);

			int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);

			if ((responseCode != HttpURLConnection.HTTP_OK))
			{

				if (_log.isErrorEnabled())
					_log.error("In roleAssignmentProvision for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - "
							+ _urlConnection.getResponseMessage());

				// 409, the role already being assigned, becomes a warning.
				if (responseCode != 409)
				{

					throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
				} else
				{
					if (_log.isErrorEnabled())
						_log.error("roleAssignment operation failed for role - " + roleId + " of - " + nativeIdentifier);

					warningMessages.add("RoleAssignmet of " + roleId + " operation failed for " + nativeIdentifier);
					result.setMessages(warningMessages);
				}

			}

		} else if (HttpReqType.equalsIgnoreCase("DELETE"))
		{
			// Removal needs the assignment id, found through the cache.
			String roleAssignmentId = getRoleAssignmentId(roleId, nativeIdentifier);

			if (Util.isNotNullOrEmpty(roleAssignmentId))
				urlBuffer.append("/" + roleAssignmentId);
			else
			{
				warningMessages.add("RoleAssigmnetId did not found for user : " + nativeIdentifier + "Role : " + roleId);
				result.setMessages(warningMessages);
			}

			StringBuffer paramBuffer = new StringBuffer("");

			int responseCode = processUpdateRequest(urlBuffer.toString(), false, "DELETE", paramBuffer, false);

			// 404 is a warning; only 204 is success.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
			{

				if (_log.isErrorEnabled())
					_log.error("ObjectNotFoundException occurred in manageConnection for nativeIdentifier - " + nativeIdentifier + " role - " + roleId);

				if (_log.isErrorEnabled())
					_log.error("Role Assignment operation failed for role- " + roleId + " of - " + nativeIdentifier);

				warningMessages.add("Role Assignment " + roleId + " doesn't exist for " + nativeIdentifier);
				result.setMessages(warningMessages);
			} else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				if (_log.isErrorEnabled())
					_log.error("In roleAssignmentProvision for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - "
							+ _urlConnection.getResponseMessage());

				throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}

		}
		return result;
	}

    /**
     * Builds a user from the request items, posts it, then adds group memberships and role
     * assignments and reads the new account back.
     */
    private Result createAccount(String nativeIdentifier, List<Item> items) throws Exception {

        if(_log.isDebugEnabled()) {

            _log.debug("Inside createAccount for nativeIdentifier - " + nativeIdentifier);
        }

        Result result= new Result(Result.Status.Committed);

        JSONObject nameObject = new JSONObject();

        JSONObject addrObject = new JSONObject();

        JSONObject emailsObject = new JSONObject();

        JSONObject externalIdsObject = new JSONObject();

        JSONObject imsObject = new JSONObject();

        JSONObject relationsObject = new JSONObject();

        JSONObject orgObject = new JSONObject();

        JSONObject phonesObject = new JSONObject();

        Map<String, Object> customSchemaObject = new HashMap<String , Object>();

        List<String> groups = new ArrayList<String>();

        List<String> roles = new ArrayList<String>();

        String primaryEmail = "";

        String password = "";

        String suspended = "";

        String orgUnitPath = "";

        String ipWhiteListed = "";

        String includeInGlobalAddressList = "";

        String itemValue = "";

        String newPassword ="";

        String hashFunction = "";

        String changePasswordAtNextLogin = "";

        String crValue = "";

        String itemName = "";

        // Each item fills one field of the request. Address, email, external id, IM, organization,
        // phone and relation items each build a single object, so one account gets at most one of
        // each.
        for(Item item : items) {

            itemName = item.getName();

            if (itemName.equalsIgnoreCase("givenName")) {

                nameObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("familyName")) {

                nameObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryEmail")) {

                primaryEmail = (String)item.getValue();
            }
            // *password* is the framework's password item.
            if (itemName.equalsIgnoreCase("*password*")) {

                password = (String)item.getValue();

                if(Util.isNotNullOrEmpty(password)) {
                    //Escape special characters so the password can be placed in the JSON request body
                    newPassword = StringEscapeUtils.escapeJava(password);
                }
            }
            if (itemName.equalsIgnoreCase("country")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("addressCustomType")) {

                addrObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("countryCode")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("extendedAddress")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("locality")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("poBox")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("postalCode")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryAddress")) {

                addrObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("region")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("sourceIsStructured")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("streetAddress")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("addressType")) {

                addrObject.put("type", (String)item.getValue());
            }
            if(itemName.equalsIgnoreCase("changePasswordAtNextLogin")){

                changePasswordAtNextLogin=(String) item.getValue();
            }
            if (itemName.equalsIgnoreCase("emailAddress")) {

                emailsObject.put("address", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("emailCustomType")) {

                emailsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("ifPrimary")) {

                emailsObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("emailType")) {

                emailsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("externalIdsCustomType")) {

                externalIdsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("externalIdsType")) {

                externalIdsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("externalIdsValue")) {

                externalIdsObject.put("value", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("hashFunction")) {

                hashFunction = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("IMCustomProtocol")) {

                imsObject.put("customProtocol", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMCustomType")) {

                imsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMID")) {

                imsObject.put("im", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryIM")) {

                imsObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMProtocol")) {

                imsObject.put("protocol", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMType")) {

                imsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("includeInGlobalAddressList")) {

                includeInGlobalAddressList = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("ipWhitelisted")) {

                ipWhiteListed = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("organizationUnit") || itemName.equalsIgnoreCase("orgUnitPath")) {

                orgUnitPath = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("organizationCustomType")) {

                orgObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("costCenter")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("department")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("description")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("domain")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationLocation")) {

                orgObject.put("location", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationName")) {

                orgObject.put("name", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryOrganization")) {

                orgObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationSymbol")) {

                orgObject.put("symbol", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationTitle")) {

                orgObject.put("title", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationType")) {

                orgObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("phoneCustomType")) {

                phonesObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryPhone")) {

                phonesObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("phoneType")) {

                phonesObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("phoneNumber")) {

                phonesObject.put("value", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("relationCustomType")) {

                relationsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("relationType")) {

                relationsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("relation")) {

                relationsObject.put("value", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("Groups")) {

                if(item.getValue() instanceof String){

                    groups.add((String)item.getValue());
                }else {

                    List tempGroups = (List) item.getValue();
                    groups = new ArrayList<String>(tempGroups);
                }
            }
            if (itemName.equalsIgnoreCase("Roles")) {

                if(item.getValue() instanceof String){

                    roles.add((String)item.getValue());
                }else {

                    List tempRoles = (List) item.getValue();
                    roles = new ArrayList<String>(tempRoles);
                }
            }
            if (itemName.equalsIgnoreCase("suspended")) {

                suspended = (String)item.getValue();
            }
            // Custom schema items keep their full path names for createCustomSchemaParam.
            if (itemName.startsWith("customSchemas")) {

                customSchemaObject.put(itemName,item.getValue());
            }

        }

        StringBuffer urlBuffer = new StringBuffer();

        // Users endpoint without its trailing slash: the create POST goes to the collection.
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/"
                .substring(0, "https://www.googleapis.com/admin/directory/v1/users/".length() - 1));

        StringBuffer params = new StringBuffer();

        params.append("{");

        // name is required and comes first, so all later fields can be added with a leading comma.
        if(!nameObject.isEmpty()){

            params.append("\"name\": ");
            params.append(nameObject.toString());
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("All values not present for " + nativeIdentifier);
            }

            throw new ConnectorException("Please provide all required fields");
        }

        // Simple fields are added only when non-empty.
        params = createParam(params,"primaryEmail",primaryEmail,null,SIMPLE_ATTRIBUTES);

        if(newPassword != null && !newPassword.trim().isEmpty()){

            params.append(",");
            params.append("\"password\": \""+newPassword+"\"");
        }

        params = createParam(params,"suspended",suspended,null,SIMPLE_ATTRIBUTES);

        params = createParam(params,"hashFunction",hashFunction,null,SIMPLE_ATTRIBUTES);

        params = createParam(params,"includeInGlobalAddressList",includeInGlobalAddressList,null,SIMPLE_ATTRIBUTES);

        params = createParam(params,"ipWhitelisted",ipWhiteListed,null,SIMPLE_ATTRIBUTES);

        params = createParam(params,"changePasswordAtNextLogin",changePasswordAtNextLogin,null,SIMPLE_ATTRIBUTES);

        // orgUnitPath becomes a path from the root: with _domainName D, "D" becomes "/" and
        // "D/Sales" becomes "/Sales"; without a domain the text from the first slash is kept, so
        // "corp/Sales" becomes "/Sales", and a value with no slash becomes "/".
        if(Util.isNotNullOrEmpty(orgUnitPath)) {

            params.append(",");
            if(Util.isNotNullOrEmpty(_domainName)) {

                if(orgUnitPath.equalsIgnoreCase(_domainName)) {

                    params.append("\"orgUnitPath\": \"/\"");
                }
                else {
                    String organization = orgUnitPath.replaceAll(_domainName, "");
                    params.append("\"orgUnitPath\": \"" + JSONObject.escape(organization) + "\"");

                }
            }
            else {
                if(orgUnitPath.contains("/")) {

                    String organization = orgUnitPath.substring(orgUnitPath.indexOf("/"));
                    params.append("\"orgUnitPath\": \"" + JSONObject.escape(organization) + "\"");
                }
                else {
                    if(_log.isWarnEnabled()) {

                        _log.warn("organization Unit Path is not in proper format. So setting it to / ");
                    }
                    params.append("\"orgUnitPath\": \"/\"");

                }


            }
        }


        // Each complex object is sent as a one-element array, e.g. "addresses": [{...}], and only
        // when it has any field.
        params = createParam(params,"addresses",null,addrObject,COMPLEX_ATTRIBUTES);

        params = createParam(params,"emails",null,emailsObject,COMPLEX_ATTRIBUTES);

        params = createParam(params,"externalIds",null,externalIdsObject,COMPLEX_ATTRIBUTES);

        params = createParam(params,"ims",null,imsObject,COMPLEX_ATTRIBUTES);

        params = createParam(params,"relations",null,relationsObject,COMPLEX_ATTRIBUTES);

        params = createParam(params,"phones",null,phonesObject,COMPLEX_ATTRIBUTES);

        params = createParam(params,"organizations",null,orgObject,COMPLEX_ATTRIBUTES);

        if(!Util.isEmpty(customSchemaObject)) {
            params = createCustomSchemaParam(params,customSchemaObject);
        }

        params.append("}");


        int responseCode = processUpdateRequest(urlBuffer.toString(), false,
                "POST", params, false);

        HttpURLConnection connection = _urlConnection;

        // 200 carries the new user; its id is used for role assignments and the final read.
        if (responseCode == 200) {

            JSONObject jsonObj = _jsonObject;

            String identity = (String)jsonObj.get("id");

            if (!Util.isEmpty(groups)) {

                for(int i = 0; i < groups.size(); i++) {

                    // Group memberships use the primary email; role assignments use the new id.
                    manageConnection(primaryEmail, groups.get(i), "POST");
                }
            }

            if (!Util.isEmpty(roles)) {

                for(int i = 0; i < roles.size(); i++) {

                    roleAssignmentProvision(identity, roles.get(i), "POST");
                }
            }

            // The created account is read back so the result holds the stored values, with the
            // requested Groups and Roles added.
            Map<String, Object> accountObj = getAccount(identity);

            if (!Util.isEmpty(groups)) {

                accountObj.put("Groups", groups);
            }

            if (!Util.isEmpty(roles)) {

                accountObj.put("Roles", roles);
            }

            result.setObject(accountObj);

            if(_log.isDebugEnabled()) {


                _log.debug("Exiting createAccount");
            }

            return result;
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("In createAccount for native identifier - " + nativeIdentifier
                        + "HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "
                        + _urlConnection.getResponseMessage());
            }

            throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                    + responseCode + " Error - "
                    + _urlConnection.getResponseMessage());
        }
    }

    /**
     * Appends a customSchemas object to a create body from items named
     * customSchemas<sep>schema<sep>attribute.
     */
    public StringBuffer createCustomSchemaParam(StringBuffer params,Map customSchemaMap){

        if(_log.isDebugEnabled()) {

            _log.debug("Entering createCustomSchemaParam");
        }

        Object value = null;

        JSONObject objChild = new JSONObject();

        Set<String> keys = customSchemaMap.keySet();

        Map<String , Object> schemaObject = new HashMap<String , Object>();

        Set<String> schemaList = new HashSet<String>();

        for (String key: keys) {

            // op 0 with no email builds the value from the item alone, wrapped as value objects
            // when the schema marks it multi-valued.
            Object obj = addRemoveCustomschema(null,null,key,customSchemaMap.get(key),0);

            // key format: customSchemas<separator>schema<separator>attribute
            String [] val = key.replace(_separator,";").split(";");

            String  attribute = val[2];

            String  schema = val[1];

            if(obj != null) {

                JSONObject jsonObject = new JSONObject();

                jsonObject.put(attribute,obj);

                schemaList.add(schema);

                // A schema's first attribute is kept as one object; further attributes turn it
                // into an array of objects.
                if(schemaObject.containsKey(schema)){

                    Object existingValue = schemaObject.get(schema);

                    if(existingValue instanceof  JSONArray){

                        ((JSONArray) existingValue).add(jsonObject);

                        schemaObject.put(schema,existingValue);
                    }else if(existingValue instanceof JSONObject){

                        JSONArray jsonArray = new JSONArray();

                        jsonArray.add(existingValue);
                        jsonArray.add(jsonObject);

                        schemaObject.put(schema,jsonArray);
                    }

                }else {

                    schemaObject.put(schema,jsonObject);
                }

            }

        }
        // Each schema's objects have their outer braces stripped and are joined inside one brace
        // pair. Example: customSchemas.S.A=1 and customSchemas.S.B=2 give "customSchemas": {"S":
        // {"A":"1","B":"2"}}, in whatever order the sets yield.
        params.append(",");
        params.append("\"customSchemas\": {");

        for (String schema: schemaList) {
            params.append("\""+schema+"\": {");

            String stringParam = null;

            if(schemaObject.get(schema)instanceof JSONArray){

                JSONArray arrObj = (JSONArray) schemaObject.get(schema);

                for(int i=0;i<arrObj.size();i++){

                    stringParam = arrObj.get(i).toString();

                    params.append(stringParam.substring(1,stringParam.length()-1));

                    params.append(",");
                }

                // Removes the comma after the schema's last object.
                params.deleteCharAt(params.length()-1);

            }else{

                stringParam = schemaObject.get(schema).toString();

                params.append(stringParam.substring(1,stringParam.length()-1));

            }

            params.append("},");
        }

        // Removes the comma after the last schema.
        params.deleteCharAt(params.length()-1);

        params.append("}");

        if(_log.isDebugEnabled()) {

            _log.debug("Exiting createCustomSchemaParam");
        }

        return params;
    }

    /**
     * Creates an admin role from roleName, rolePrivileges and roleDescription items.
     */
    private Result createRole(List<Item> items) throws IOException, ParseException {

        if (_log.isDebugEnabled()) {

            _log.debug("Inside createRole");
        }

        Result result = new Result(Result.Status.Committed);

        JSONObject jsonObject = new JSONObject();

        JSONArray privilegsList = new JSONArray();

        for (Item item : items) {

            String provisioningAttr = item.getName();

            if (provisioningAttr.equalsIgnoreCase("roleName")) {

                String roleName = (String) item.getValue();
                jsonObject.put("roleName", roleName);
            }

            // Each privilege is JSON text parsed into an object, such as one with privilegeName
            // and serviceId fields.
            if (provisioningAttr.equalsIgnoreCase("rolePrivileges")) {

                JSONParser parser = new JSONParser();
                Object obj = item.getValue();

                if (obj instanceof String) {
                    String privilage = (String) item.getValue();
                    JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                    privilegsList.add(privilegeAndServiceIdMap);
                    if (log.isDebugEnabled()) {
                        log.debug("createRole : single rolePrivilege "+privilegeAndServiceIdMap);
                    }

                } else if (obj instanceof List) {
                    List<String> privilages = (List<String>) obj;

                    for (String privilage : privilages) {
                        JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                        privilegsList.add(privilegeAndServiceIdMap);
                    }
                }

                jsonObject.put("rolePrivileges", privilegsList);
            }

            if (provisioningAttr.equalsIgnoreCase("roleDescription")) {

                String roleDescription = (String) item.getValue();
                jsonObject.put("roleDescription", roleDescription);
            }
        }

        StringBuffer urlBuffer = new StringBuffer();

        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
        urlBuffer.append(_customerID);
        urlBuffer.append("/roles?");

        StringBuffer params = new StringBuffer();

        // No recognised items means nothing to send, which is reported as missing fields.
        if (!jsonObject.isEmpty()) {

            params.append(jsonObject.toString());

            if (log.isDebugEnabled()) {

                log.debug("createRole : params - " + params);
            }

            int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", params, false);

            HttpURLConnection connection = _urlConnection;

            if (responseCode == 200) {

                Map<String, Object> object = new HashMap<String, Object>();

                // rolePrivileges becomes a list of JSON texts and roleId becomes objectID,
                // matching aggregated roles.
                object = (Map<String, Object>) _jsonObject;

                Set keys = new HashSet();

                keys.add("rolePrivileges");

                jsonArrayToList(object, keys);

                String id = (String) object.get("roleId");

                // Setting the objectID
                object.remove("roleId");
                object.put("objectID", id);

                result.setObject(object);

                if (_log.isDebugEnabled()) {

                    _log.debug("Exiting createRole");
                }
                return result;
            } else {

                if (_log.isErrorEnabled()) {

                    _log.error("In createRole HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - "
                            + _urlConnection.getResponseMessage());
                }

                throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "
                        + _urlConnection.getResponseMessage());
            }
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("All required fields not present while creating Role");
            }

            throw new ConnectorException("Please provide all required fields to create Role");

        }
    }

    /**
     * Creates a group from email, description and name items and returns it with objectID.
     */
    private Result createGroup(List<Item> items) throws Exception {

        if(_log.isDebugEnabled()) {

            _log.debug("Inside createGroup");
        }

        Result result= new Result(Result.Status.Committed);

        JSONObject nameObject = new JSONObject();

        String email = "";

        for(Item item : items) {

            if (item.getName().equalsIgnoreCase("email")) {

                email = (String)item.getValue();

                nameObject.put("email", email);
            }
            if (item.getName().equalsIgnoreCase("description")) {

                nameObject.put("description", (String)item.getValue());
            }
            if (item.getName().equalsIgnoreCase("name")) {

                // Empty names are left out.
                if(Util.isNotNullOrEmpty((String)item.getValue())) {

                    nameObject.put("name", (String)item.getValue());
                }
            }
        }

        StringBuffer urlBuffer = new StringBuffer();

        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");

        StringBuffer params = new StringBuffer();

        if(!nameObject.isEmpty()){

            params.append(nameObject.toString());
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("All required fields not present");
            }

            throw new ConnectorException("Please provide all required fields");
        }

        int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", params, false);
        HttpURLConnection connection = _urlConnection;

        if (responseCode == 200) {

            Map<String, Object> object = new HashMap<String , Object>();
            object = (Map<String, Object>) _jsonObject;
            String id = (String)object.get("id");

            // With groupDetails Y the result holds the settings of the new group, read by email,
            // instead of the directory response.
            if (_groupDetails.equalsIgnoreCase("Y")) {

                Map groupDetailsObject = getGroup(email);

                // Setting the objectID
                groupDetailsObject.put("objectID", id);
                groupDetailsObject.remove("id");

                result.setObject(groupDetailsObject);
            } else {

                // Setting the objectID
                object.remove("id");
                object.put("objectID", id);

                result.setObject(object);
            }

            if(_log.isDebugEnabled()) {

                _log.debug("Exiting createGroup");
            }

            return result;

        }else {

            if(_log.isErrorEnabled()) {

                _log.error("In createGroup HTTP not ended OK. Reponse Code - " + responseCode + " Error - "
                        + _urlConnection.getResponseMessage());
            }

            throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                    + responseCode + " Error - "
                    + _urlConnection.getResponseMessage());
        }
    }

    /**
     * Applies one role operation to every role in the item value and returns the Result of the
     * last one.
     */
    private Result roleAssignmentProvisionOperations(Object value, String email,
	    String userId, String HttpReqType, String message, Result result)
	    throws IOException, ParseException {

	if (_log.isDebugEnabled()) {
	    _log.debug("Inside roleAssignmentProvisionOperation for " + message
		    + " for email - " + email);
	}
	List<String> roles = new ArrayList<String>();
	// A single role may be sent as a string; it is transformed
	// into a list
	if (value instanceof String) {
	    roles.add((String) value);

	} else {
	    List tempRoles = (List) value;
	    roles = new ArrayList<String>(tempRoles);
	    if (_log.isDebugEnabled()) {
		_log.debug("Operation : Delete Roleassignment :- roles are sent in list to perform operation.");
	    }
	}

	// {Clearing _roleAssignmentId for deleteroles}
	if (HttpReqType.equalsIgnoreCase("DELETE")
		&& !Util.isEmpty(_roleAssignmentId)) {
	    // The cache is dropped before removals so assignment ids are read fresh, including ones
	    // made after it was filled.
	    if (_log.isDebugEnabled()) {
		_log.debug("clearing _roleAssignmentId before calling roleAssignmentProvision userId- "
			+ userId + " for email - " + email);
	    }
	    _roleAssignmentId.clear();

	}

	// Every call shares the instance's warning list, so the last Result carries all warnings.
	for (int i = 0; i < roles.size(); i++) {
	    // calling with the given HTTP method
	    result = roleAssignmentProvision(userId, roles.get(i), HttpReqType);
	}
	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting roleAssignmentProvisionOperation");
	}
	return result;
    }

    /**
     * This method is used to construct an attribute for a request's body
     * 
     * @param type
     *            1 appends a string value with a leading comma, 2 appends
     *            jsonAttr wrapped in an array, 3 appends a string value with
     *            a comma only if params already holds content
     * @return params with the attribute appended
     */
    private StringBuffer createParam(StringBuffer params, String attrName,
	    String attrValue, JSONObject jsonAttr, int type) {
	if (_log.isDebugEnabled()) {
	    if (attrName.equalsIgnoreCase("password")) {
		_log.debug("Entering createParam with attribute name - "
			+ attrName + " attribute value - ****");
	    } else {
		_log.debug("Entering createParam with attribute name - "
			+ attrName + " attribute value - " + attrValue);
	    }
	}
	// Example with mode 3 and params "{": hashFunction MD5 gives {"hashFunction": "MD5", and a
	// second field then gets a leading comma.
	switch (type) {
	case SIMPLE_ATTRIBUTES:
	    if (Util.isNotNullOrEmpty(attrValue)) {
		params.append(",");
		// JSONObject.escape escapes quotes, backslashes and control characters in the value.
		params.append("\"" + attrName + "\": \""
			+ JSONObject.escape(attrValue) + "\"");
	    }
	    break;
	case COMPLEX_ATTRIBUTES:
	    JSONArray valueJson = new JSONArray();
	    if (!jsonAttr.isEmpty()) {
		params.append(",");
		params.append("\"" + attrName + "\": ");
		valueJson.add(jsonAttr);
		params.append(valueJson.toString());
	    }
	    break;

	case SIMPLE_UPDATE_ATTRIBUTES:
	    if (Util.isNotNullOrEmpty(attrValue)) {
		if (params.length() > 1) {
		    params.append(",");
		}
		params.append("\"" + attrName + "\": " + "\""
			+ JSONObject.escape(attrValue) + "\"");
	    }
	default:
	    break;
	}
	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting createParam");
	}
	return params;
    }

    /**
     * 
     * 
     * This method used to perform Add Delete operation while updating groups
     * attribute
     * 
     * @param type
     *            HTTP request type
     * @param message
     *            : - for logging The perform ADD operation, message appended
     *            will be ADD. For DELETE operation message will be REMOVE.
     */
    private Result AddRemoveManageConnection(Object value, String email,
	    String type, String message, Result result) {
	if (_log.isDebugEnabled()) {
	    _log.debug("inside AddRemoveManageConnection for " + message
		    + " for email - " + email);
	}

	List<String> groups = new ArrayList<String>();

	// A single group may arrive as a string; the Result of the last group is returned.
	if (value instanceof String) {
	    groups.add((String) value);
	} else {
	    List tempGroup = (List) value;
	    groups = new ArrayList<String>(tempGroup);
	}
	for (int i = 0; i < groups.size(); i++) {
	    result = manageConnection(email, groups.get(i), type);
	}
	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting AddRemoveManageConnection");
	}
	return result;
    }

    /**
     * Applies account updates in two phases: memberships and roles through their own endpoints,
     * then one PUT of the user plus custom schema, delegate and alias calls.
     */
    @SuppressWarnings("unchecked")
    private Result updateAccount(String nativeIdentifier, List<Item> items)
	    throws ConnectorException {
	if (_log.isDebugEnabled()) {
	    _log.debug("Entering updateAccount for nativeIdentifier - "
		    + nativeIdentifier);
	}
	Item.Operation op = null;
	boolean update = false;
	List<Item> updateItems = new ArrayList<Item>();
	Result result = new Result(Result.Status.Committed);

	try {
	    String email = "";
	    String name = "";
	    Object value = null;

	    // Assign Attribute name,value and operation to each item in items.
	    for (Item item : items) {

		name = item.getName();
		value = item.getValue();
		op = item.getOperation();

		// Updating Groups attribute
		// Groups are not included in the update request
		if (name.equalsIgnoreCase("Groups")) {

		    // Membership calls need the primary email, read once from the user.
		    if (Util.isNullOrEmpty(email)) {
			email = getEmail(
				nativeIdentifier,
				"https://www.googleapis.com/admin/directory/v1/users/",
				"primaryEmail");
		    }

		    switch (op) {
		    case Add:
			result = AddRemoveManageConnection(value, email,
				"POST", "ADD", result);
			break;
		    case Remove:
			result = AddRemoveManageConnection(value, email,
				"DELETE", "REMOVE", result);
			break;
		    default:
			// Ignore all other operations
		    }
		}
		// Updating Roles attribute
		// Roles are not included in the update request
		else if (name.equalsIgnoreCase("Roles")) {
		    // Role assignments use nativeIdentifier as the user id; email is only used in logs
		    // here.
		    switch (op) {
		    case Add:
			result = roleAssignmentProvisionOperations(value,
				email, nativeIdentifier, "POST", "ADD", result);
			break;
		    case Remove:
			result = roleAssignmentProvisionOperations(value,
				email, nativeIdentifier, "DELETE", "REMOVE",
				result);
			break;
		    default:
			// Ignore all other operations
		    }
		}
		// All other attributes are collected for the account update
		else {
		    // Every other item is kept for the account update below.
		    Item tempItem = new Item();
		    tempItem.setName(name);
		    tempItem.setValue(value);
		    tempItem.setOperation(op);
		    updateItems.add(tempItem);
		    update = true;
		}

	    }
	} catch (IOException | ParseException e) {
	    if (_log.isErrorEnabled()) {
		_log.error(
			"Exception occurred in updateAccount for nativeIdentifier - "
				+ nativeIdentifier, e);
	    }
	    throw new ConnectorException(e);
	}

	// Update account
	if (update) {
	    String orgUnitPath = "";
	    String ipWhiteListed = "";
	    String email = "";
	    String includeInGlobalAddressList = "";
	    String hashFunction = "";
	    String givenName = "";
	    String familyName = "";
	    String changePasswordAtNextLogin = "";
	    String accountName = "";
	    String primaryEmail = "";

	    boolean nameFlag = true;

	    JSONArray addrArray = new JSONArray();
	    JSONArray emailsArray = new JSONArray();
	    JSONArray externalIdsArray = new JSONArray();
	    JSONArray imsArray = new JSONArray();
	    JSONArray relationsArray = new JSONArray();
	    JSONArray organizationsArray = new JSONArray();
	    JSONArray phonesArray = new JSONArray();

	    boolean addrBool = false;
	    boolean emailsBool = false;
	    boolean externalIdsBool = false;
	    boolean imsBool = false;
	    boolean relationsBool = false;
	    boolean organizationsBool = false;
	    boolean phonesBool = false;

	    List delegatedAdmins = new ArrayList();
	    List aliases = new ArrayList();
	    List<String> addresses = new ArrayList<String>();
	    List<String> emails = new ArrayList<String>();
	    List<String> externalIds = new ArrayList<String>();
	    List<String> ims = new ArrayList<String>();
	    List<String> organizations = new ArrayList<String>();
	    List<String> phones = new ArrayList<String>();
	    List<String> relations = new ArrayList<String>();
	    List<String> accountGroups = new ArrayList<String>();
	    Map<String, Object> customSchemaMap = new HashMap<String, Object>();
	    Map<String, Item.Operation> customSchemaOpMap = new HashMap<String, Item.Operation>();
	    JSONObject customSchemaObject = new JSONObject();
	    StringBuffer urlBuffer = new StringBuffer();
	    urlBuffer
		    .append("https://www.googleapis.com/admin/directory/v1/users/");
	    urlBuffer.append(nativeIdentifier);
	    urlBuffer.append("?projection=full");
	    try {
		// Full user read; it stays in _jsonObject and supplies the current arrays and
		// customSchemas for the merge below.
		processReadRequest(urlBuffer.toString(), false);
	    }

	    catch (IOException | ParseException e) {

		if (_log.isErrorEnabled()) {
		    _log.error(
			    "Exception occurred in updateAccount for nativeIdentifier - "
				    + nativeIdentifier, e);
		}
		throw new ConnectorException(e);
	    }

	    Map<String, Object> object = _jsonObject;
	    email = (String) object.get("primaryEmail");

	    Item.Operation delegatedAdminOp = null;
	    Item.Operation aliasOp = null;

	    // iterate though each items to get values and operation on that
	    // values.
	    for (Item item : updateItems) {
		Object val = item.getValue();

		try {

		    // A single delegate or alias arrives as a string, several as a list.
		    if (item.getName().equalsIgnoreCase("delegatedAdmins")) {
			if (val instanceof String) {
			    String itemValue = (String) val;
			    if (Util.isNotNullOrEmpty(itemValue)) {
				delegatedAdmins.add(itemValue);
			    }
			}

			else {
			    List<String> itemValues = (List<String>) val;
			    if (!Util.isEmpty(itemValues)) {
				delegatedAdmins = itemValues;
			    }
			}
			delegatedAdminOp = item.getOperation();
		    }

		    if (item.getName().equalsIgnoreCase("aliases")) {
			if (val instanceof String) {
			    String itemValue = (String) val;
			    if (Util.isNotNullOrEmpty(itemValue)) {
				aliases.add(itemValue);
			    }
			}

			else {
			    List<String> itemValues = (List<String>) val;
			    if (!Util.isEmpty(itemValues)) {
				aliases = itemValues;
			    }
			}
			aliasOp = item.getOperation();
		    }

		    if (item.getName().startsWith("customSchemas")) {
			customSchemaMap.put(item.getName(), val);
			customSchemaOpMap.put(item.getName(),
				item.getOperation());
			// Current customSchemas of the user, the base for Add and Remove.
			customSchemaObject = (JSONObject) object
				.get("customSchemas");
		    }
		    if (item.getName().equalsIgnoreCase("name")) {
			accountName = (String) item.getValue();
		    }
		    // Any name part item switches to building the name from parts.
		    if (item.getName().equalsIgnoreCase("givenName")) {
			givenName = (String) item.getValue();
			nameFlag = false;
		    }
		    if (item.getName().equalsIgnoreCase("familyName")) {
			familyName = (String) item.getValue();
			nameFlag = false;
		    }
		    if (item.getName().equalsIgnoreCase("hashFunction")) {
			hashFunction = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase(
			    "includeInGlobalAddressList")) {
			includeInGlobalAddressList = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("ipWhitelisted")) {
			ipWhiteListed = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("organizationUnit")
			    || item.getName()
				    .equalsIgnoreCase("orgUnitPath")) {
			orgUnitPath = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("primaryEmail")) {
			primaryEmail = (String) item.getValue();
		    }
		    // Array attributes are merged with the current values by updateAttribute; the boolean
		    // says whether the result is empty.
		    if (item.getName().equalsIgnoreCase("addresses")) {
			addrBool = updateAttribute(addrArray, object,
				"addresses", addresses, item);
		    }
		    if (item.getName().equalsIgnoreCase("emails")) {
			emailsBool = updateAttribute(emailsArray, object,
				"emails", emails, item);
		    }
		    if (item.getName().equalsIgnoreCase("externalIds")) {
			externalIdsBool = updateAttribute(externalIdsArray,
				object, "externalIds", externalIds, item);
		    }
		    if (item.getName().equalsIgnoreCase("ims")) {
			imsBool = updateAttribute(imsArray, object, "ims", ims,
				item);
		    }
		    if (item.getName().equalsIgnoreCase("organizations")) {
			organizationsBool = updateAttribute(organizationsArray,
				object, "organizations", organizations, item);
		    }
		    if (item.getName().equalsIgnoreCase("phones")) {
			phonesBool = updateAttribute(phonesArray, object,
				"phones", phones, item);
		    }
		    if (item.getName().equalsIgnoreCase("relations")) {
			relationsBool = updateAttribute(relationsArray, object,
				"relations", relations, item);
		    }
		}

		catch (ParseException e) {
		    if (_log.isErrorEnabled()) {
			_log.error(
				"ParseException occurred in updateAccount for nativeIdentifier - "
					+ nativeIdentifier
					+ " Attribute name - " + item.getName()
					+ " Attribute value - "
					+ ("password".equalsIgnoreCase(item.getName()) ? "****"
						: item.getValue()),
				e);
		    }
		    throw new ConnectorException(e);
		}
		catch (Exception e) {
		    if (_log.isErrorEnabled()) {
			_log.error(
				"Exception occurred in updateAccount for nativeIdentifier - "
					+ nativeIdentifier
					+ " Attribute name - " + item.getName()
					+ " Attribute value - "
					+ ("password".equalsIgnoreCase(item.getName()) ? "****"
						: item.getValue()),
				e);
		    }
		    throw new ConnectorException(e);
		}

	    }

	    {
		urlBuffer = new StringBuffer();
		urlBuffer
			.append("https://www.googleapis.com/admin/directory/v1/users/");
		urlBuffer.append(nativeIdentifier);

		// Build the body of the PUT request from the collected values

		StringBuffer params = new StringBuffer();
		params.append("{");

		// {For Name Update}
		// $.name.$familyName and $.name.$givenName are two attributes.
		// If either of them is not present in items, its current value
		// is read from the account.
		if (nameFlag && Util.isNotNullOrEmpty(accountName)) {
		    // The name item is written as it is, so it must be JSON object text such as the one
		    // prepareObjectMap produces.
		    params.append("\"name\": ");
		    params.append(accountName);
		}
		if (!nameFlag) {
		    params.append("\"name\": ");
		    // Missing name parts come from a fresh read, e.g. givenName A alone gives
		    // {"givenName":"A","familyName":<current>}. This read replaces _jsonObject.
		    Map<String, Object> nameAttribute = getAccount(nativeIdentifier);

		    if ("".equalsIgnoreCase(givenName)) {
			givenName = (String) nameAttribute.get("givenName");
		    }
		    if ("".equalsIgnoreCase(familyName)) {
			familyName = (String) nameAttribute.get("familyName");
		    }
		    params.append("{\"givenName\":\""
			    + JSONObject.escape(givenName) + "\",");
		    params.append("\"familyName\":\""
			    + JSONObject.escape(familyName) + "\"}");
		}

		// {For Array Type Attribute update}
		// Request are prepared for each attributes
		if (!Util.isEmpty(addresses) || addrBool) {
		    addToRequest(addresses, addrBool, params, "addresses");
		}

		if (!Util.isEmpty(emails) || emailsBool) {
		    addToRequest(emails, emailsBool, params, "emails");
		}

		if (!Util.isEmpty(externalIds) || externalIdsBool) {
		    addToRequest(externalIds, externalIdsBool, params,
			    "externalIds");
		}

		if (!Util.isEmpty(ims) || imsBool) {
		    addToRequest(ims, imsBool, params, "ims");
		}

		if (!Util.isEmpty(organizations) || organizationsBool) {
		    addToRequest(organizations, organizationsBool, params,
			    "organizations");
		}

		if (!Util.isEmpty(phones) || phonesBool) {
		    addToRequest(phones, phonesBool, params, "phones");
		}

		if (!Util.isEmpty(relations) || relationsBool) {
		    addToRequest(relations, relationsBool, params, "relations");
		}

		// {For String type Attribute update}
		// Request are prepared for each attributes

		params = createParam(params, "hashFunction", hashFunction, null,
			SIMPLE_UPDATE_ATTRIBUTES);

		params = createParam(params, "includeInGlobalAddressList",
			includeInGlobalAddressList, null, SIMPLE_UPDATE_ATTRIBUTES);

		params = createParam(params, "ipWhitelisted", ipWhiteListed,
			null, SIMPLE_UPDATE_ATTRIBUTES);

		// Same orgUnitPath conversion as createAccount.
		if (Util.isNotNullOrEmpty(orgUnitPath)) {
		    if (params.length() > 1) {
			params.append(",");
		    }

		    if (Util.isNotNullOrEmpty(_domainName)) {
			if (orgUnitPath.equalsIgnoreCase(_domainName)) {
			    params.append("\"orgUnitPath\": " + "\"/\"");
			} else {
			    String organization = orgUnitPath.replaceAll(
				    _domainName, "");
			    params.append("\"orgUnitPath\": " + "\""
				    + JSONObject.escape(organization) + "\"");
			}
		    } else {
			if (orgUnitPath.contains("/")) {
			    String organization = orgUnitPath.substring(orgUnitPath
				    .indexOf("/"));
			    params.append("\"orgUnitPath\": " + "\""
				    + JSONObject.escape(organization) + "\"");
			} else {
			    if (_log.isWarnEnabled()) {
				_log.warn("organization Unit Path is not in proper format. So setting it to / ");
			    }
			    params.append("\"orgUnitPath\": " + "\"/\"");
			}
		    }
		}

		params = createParam(params, "primaryEmail", primaryEmail,
			null, SIMPLE_UPDATE_ATTRIBUTES);

		params.append("}");

		int responseCode = 0;
		try {
		    // params longer than "{}" means there is something to PUT.
		    if (params.length() > 2) {
			responseCode = processUpdateRequest(urlBuffer.toString(),
				false, "PUT", params, false);

			HttpURLConnection connection = _urlConnection;

			if (responseCode != HttpURLConnection.HTTP_OK) {
			    if (_log.isErrorEnabled()) {
				_log.error("In updateAccount for native identifier - "
					+ nativeIdentifier
					+ "HTTP not ended OK. Reponse Code - "
					+ responseCode
					+ " Error - "
					+ _urlConnection.getResponseMessage());
			    }
			    throw new ConnectorException(
				    "HTTP not ended OK. Reponse Code - "
					    + responseCode + " Error - "
					    + _urlConnection.getResponseMessage());
			}
		    }

		    // {updateCustomSchemaAttribute method is called only
		    // if there is $.customSchemas.$key provided in items list}
		    if (!Util.isEmpty(customSchemaMap)) {
			// A NullPointerException while updating custom schemas is only logged.
			try {
			    updateCustomSchemaAttribute(nativeIdentifier,
				    customSchemaMap, customSchemaObject,
				    customSchemaOpMap);
			} catch (NullPointerException npe) {
			    if (_log.isDebugEnabled()) {
				_log.debug("The value in updateAccount for customSchema op of email - "
					+ email + " is " + npe);
			    }
			}
		    }

		    // {updating delegatedAdmins attribute}
		    // if $.delegatedAdmins is not provided then this operation
		    // is not performed.
		    if (!Util.isEmpty(delegatedAdmins)) {
			// After a PUT, _jsonObject holds the updated user, whose primaryEmail is current even
			// if it was just changed; without a PUT the email is read again.
			if (params.length() > 2) {
			    email = (String) _jsonObject.get("primaryEmail");
			} else {
			    email = getEmail(
				    nativeIdentifier,
				    "https://www.googleapis.com/admin/directory/v1/users/",
				    "primaryEmail");
			}

			try {
			    switch (delegatedAdminOp) {
			    case Add:
				addRemoveUserDelegates(email, delegatedAdmins, 1);
				break;

			    case Remove:
				addRemoveUserDelegates(email, delegatedAdmins, 2);
				break;

			    case Set:
				// Set becomes add and remove: existing [a, b] and new [b, c] add c and remove a.
				List existingDelegates = getUserDelegates(email,
					false);

				List addDelegates = new ArrayList<String>(
					delegatedAdmins);

				// new delegatedAdmins - existing
				// delegatedAdmins
				if (!Util.isEmpty(existingDelegates)) {
				    addDelegates.removeAll(existingDelegates);
				}
				if (!Util.isEmpty(addDelegates)) {
				    addRemoveUserDelegates(email, addDelegates, 1);
				}

				// existing delegatedAdmins - new
				// delegatedAdmins
				existingDelegates.removeAll(delegatedAdmins);
				if (!Util.isEmpty(existingDelegates)) {
				    addRemoveUserDelegates(email,
					    existingDelegates, 2);
				}

				break;
			    default:
				// No other operations occur.
			    }
			} catch (NullPointerException npe) {
			    if (_log.isDebugEnabled()) {
				_log.debug("The value in updateAccount for delegatedAdminOp of email - "
					+ email + " is " + npe);
			    }
			}
		    }

		    // {updating aliases attribute}
		    // if $.aliases is not provided then this operation
		    // is not performed.
		    if (!Util.isEmpty(aliases)) {
			if (params.length() > 2) {

			    email = (String) _jsonObject.get("primaryEmail");

			} else {
			    email = getEmail(
				    nativeIdentifier,
				    "https://www.googleapis.com/admin/directory/v1/users/",
				    "primaryEmail");
			}

			try {
			    switch (aliasOp) {
			    case Add:
				addRemoveUserAliases(email, aliases, "POST", 1);
				break;

			    case Remove:
				addRemoveUserAliases(email, aliases, "DELETE",
					2);
				break;

			    case Set:
				// Same Set logic as delegates, for aliases.
				List existingAliases = getUserAliases(email);

				List addAliases = new ArrayList<String>(
					aliases);

				// new Aliases - existing aliases
				if (!Util.isEmpty(existingAliases)) {
				    addAliases.removeAll(existingAliases);
				}
				if (!Util.isEmpty(addAliases)) {
				    addRemoveUserAliases(email, addAliases,
					    "POST", 1);
				}

				// existing Aliases - new Aliases
				existingAliases.removeAll(aliases);
				if (!Util.isEmpty(existingAliases)) {
				    addRemoveUserAliases(email,
					    existingAliases, "DELETE", 2);
				}

				break;
			    default:
				// No other operations occur.
			    }
			} catch (NullPointerException npe) {
			    if (_log.isDebugEnabled()) {
				_log.debug("The value in updateAccount for aliasOp is "
					+ npe);
			    }
			}
		    }
		} catch (IOException | ParseException | ParserConfigurationException
			| SAXException e) {
		    if (_log.isErrorEnabled()) {
			_log.error(
				"Exception occurred in updateAccount for for nativeIdentifier - "
					+ nativeIdentifier, e);
		    }
		    throw new ConnectorException(e);
		}

	    }
	}

	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting updateAccount");
	}
	return result;
    }

	/**
	 * Replaces a role's name, privileges and description with one PUT.
	 */
	private Result updateRole(String nativeIdentifier, List<Item> items)
			throws IOException, ParseException {

				if (log.isDebugEnabled())
					log.debug("Withing updateRole ");
				Result result = new Result(Result.Status.Committed);
				JSONObject jsonObject = new JSONObject();
				JSONArray privilegsList = new JSONArray();
				for (Item item : items) {
					String provisioningAttr = item.getName();
					
					if (provisioningAttr.equalsIgnoreCase("roleName")) {
						String roleName = (String) item.getValue();
						jsonObject.put("roleName", roleName);
					}

					if (provisioningAttr.equalsIgnoreCase("rolePrivileges")) {
						JSONParser parser = new JSONParser();
						Object obj = item.getValue();
						if(obj  instanceof String){
                           String privilage = (String) item.getValue();
                           JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                           privilegsList.add(privilegeAndServiceIdMap);
                           if(log.isDebugEnabled())
                        	   log.debug("updateRole : single rolePrivilege "+privilegeAndServiceIdMap);
						} else if(obj instanceof List){
							List<String> privilages = (List<String>) obj;
							for(String privilage : privilages){
								JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                                privilegsList.add(privilegeAndServiceIdMap);
							}
						}
						jsonObject.put("rolePrivileges", privilegsList);
					}

					if (provisioningAttr.equalsIgnoreCase("roleDescription")) {
						String roleDescription = (String) item.getValue();
						jsonObject.put("roleDescription", roleDescription);
					}
				}

				StringBuffer urlBuffer = new StringBuffer();
				urlBuffer
						.append("https://www.googleapis.com/admin/directory/v1/customer/");
				urlBuffer.append(_customerID);
				urlBuffer.append("/roles");
				// PUT to the role; the trailing ? adds no parameters.
				urlBuffer.append("/" + nativeIdentifier + "?");
				StringBuffer params = new StringBuffer("");
				if (!jsonObject.isEmpty()) {
					params.append(jsonObject.toString());
					if (log.isDebugEnabled())
						log.debug("updateRole : params - " + params);
					
					int responseCode = processUpdateRequest(urlBuffer.toString(),
							false, "PUT", params, false);

					// 204 is read as a missing role and any other non-200 as failure.
					if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
						if(_log.isErrorEnabled())
							_log.error("In updateRole for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ObjectNotFoundException();
					} else if (responseCode != HttpURLConnection.HTTP_OK) {
						if(_log.isErrorEnabled())
							_log.error("In updateRole for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ConnectorException(
								"HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection.getResponseMessage());
					}
					
					if(_log.isDebugEnabled())
						_log.debug("Exiting updateRole");

					return result;
				}else {
				
				if(_log.isErrorEnabled())
					_log.error("All required fields not present during updateRole request");
				throw new ConnectorException("Please provide all required fields to update Role");

			}
	}


	 /**
	  * Updates a group: email through the directory, other attributes through Groups Settings, and
	  * member roles one by one.
	  */
	 private Result updateGroup(String nativeIdentifier, List<Item> items)
			throws ConnectorException {
		
		if(_log.isDebugEnabled())
			_log.debug("Entering updateGroup for nativeIdentifier - "+nativeIdentifier);
		
		Result result = new Result(Result.Status.Committed);
		try {

			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("https://www.googleapis.com/groups/v1/groups/");
			// Other attributes go to the Groups Settings resource, addressed by the current email,
			// found here from the group id.
			String groupEmail = getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/groups/",
					"email");
			urlBuffer.append(groupEmail);
			StringBuffer emailBuffer = new StringBuffer();
			StringBuffer emailParam = new StringBuffer("");
			JSONObject emailAttr = new JSONObject();
			boolean emailFlag = false;

			StringBuffer params = new StringBuffer("");

			JSONObject attributes = new JSONObject();
			List memberList = new ArrayList();
			List ownerList = new ArrayList();
			List managerList = new ArrayList();
			for (Item item : items) {

				// OWNERS, MANAGERS and MEMBERS set member roles; email is sent to the directory
				// separately; objectID is never sent.
				if (item.getName().equalsIgnoreCase("OWNERS")) {
					if(item.getValue() instanceof String)
						ownerList.add(item.getValue());
					else
						ownerList = (List) item.getValue();
				} else if (item.getName().equalsIgnoreCase("MANAGERS")) {
					if(item.getValue() instanceof String)
						managerList.add(item.getValue());
					else
						managerList = (List) item.getValue();
				} else if (item.getName().equalsIgnoreCase("MEMBERS")) {
					if(item.getValue() instanceof String)
						memberList.add(item.getValue());
					else
						memberList = (List) item.getValue();
				} else {
					if(!"objectID".equals(item.getName())){
						attributes.put(item.getName(), item.getValue());
					}
					if (item.getName().toString().equals("email")) {
						emailFlag = true;
						emailAttr.put(item.getName(), item.getValue());
						attributes.remove(item.getName());
					}
				}
			}

			params.append(attributes.toString());

			int responseCode = 0;
			int emailResponseCode = 0;

			emailBuffer
					.append("https://www.googleapis.com/admin/directory/v1/groups/");
			emailBuffer.append(nativeIdentifier);

			emailParam.append(emailAttr.toString());

			// Something other than "{}" to send.
			if (params.length() > 2 || emailParam.length() > 2) {
				if (emailFlag) {
					// The email change is sent first, to the directory group by id.
					emailResponseCode = processUpdateRequest(emailBuffer
									.toString(), false, "PUT",
							emailParam, false);

					// Rebuild the request that restores the original group email
					emailBuffer = new StringBuffer("");

					// Prepares a request that puts the original email back, used when the later
					// settings update fails.
					emailAttr = new JSONObject();

					emailParam = new StringBuffer("");

					emailBuffer
							.append("https://www.googleapis.com/admin/directory/v1/groups/");
					emailBuffer.append(nativeIdentifier);

					emailAttr.put("email", groupEmail);

					emailParam.append(emailAttr.toString());

					// If the email change failed, or it was the only change, its own result
					// decides: 204 means not found, other non-200 means failure.
					if (emailResponseCode != HttpURLConnection.HTTP_OK
							|| attributes.isEmpty()) {
						if (emailResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
							if(_log.isErrorEnabled())
								_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
							
							throw new ObjectNotFoundException();
						} else if (emailResponseCode != HttpURLConnection.HTTP_OK) {
							if(_log.isDebugEnabled())
								_log.debug("In updateGroup for native identifier - "
												+ nativeIdentifier
												+ "HTTP not ended OK. Reponse Code - "
												+ emailResponseCode
												+ " Error - "
												+ _urlConnection
														.getResponseMessage());
							throw new ConnectorException(
									"HTTP not ended OK. Reponse Code - "
											+ emailResponseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						}
					} else {
						responseCode = processUpdateRequest(urlBuffer
								.toString(), false, "PUT", params,
								false);

						if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
							// The settings update failed: the original email is restored before
							// the error is raised.
							processUpdateRequest(emailBuffer.toString(),
									false, "PUT", emailParam,
									false);
							if(_log.isErrorEnabled())
								log.error("In updateGroup for native identifier - "
												+ nativeIdentifier
												+ "HTTP not ended OK. Reponse Code - "
												+ responseCode
												+ " Error - "
												+ _urlConnection
														.getResponseMessage());
							throw new ObjectNotFoundException();
						} else if (responseCode != HttpURLConnection.HTTP_OK) {
							processUpdateRequest(emailBuffer.toString(),
									false, "PUT", emailParam,
									false);
							if(_log.isErrorEnabled())
								_log.error("In updateGroup for native identifier - "
												+ nativeIdentifier
												+ "HTTP not ended OK. Reponse Code - "
												+ responseCode
												+ " Error - "
												+ _urlConnection
														.getResponseMessage());
							throw new ConnectorException(
									"HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						}
					}
				} else if (!attributes.isEmpty()) {
					// No email change: only the settings PUT.
					responseCode = processUpdateRequest(urlBuffer.toString(),
							false, "PUT", params, false);

					if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
						if(_log.isErrorEnabled())
							_log.error("In updateGroup for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ObjectNotFoundException();
					} else if (responseCode != HttpURLConnection.HTTP_OK) {
						if(_log.isErrorEnabled())
							_log.error("In updateGroup for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ConnectorException(
								"HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection.getResponseMessage());
					}
				}
			}

			// Member roles are set after the attribute updates.
			if (!Util.isEmpty(memberList)) {
				responseCode = updateConnection(memberList, groupEmail,
						"MEMBER");

				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					if(_log.isErrorEnabled())
						_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
					
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					if(_log.isErrorEnabled())
						_log.error("In updateGroup for native identifier - "
										+ nativeIdentifier
										+ "HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection
												.getResponseMessage());
					throw new ConnectorException(
							"HTTP not ended OK. Reponse Code - "
									+ responseCode
									+ " Error - "
									+ _urlConnection.getResponseMessage());
				}
			}
			if (!Util.isEmpty(ownerList)) {
				responseCode = updateConnection(ownerList, groupEmail,
						"OWNER");

				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					if(_log.isErrorEnabled())
						_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
					
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					if(_log.isErrorEnabled())
						_log.error("In updateGroup for native identifier - "
										+ nativeIdentifier
										+ "HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection
												.getResponseMessage());
					throw new ConnectorException(
							"HTTP not ended OK. Reponse Code - "
									+ responseCode
									+ " Error - "
									+ _urlConnection.getResponseMessage());
				}
			}
			if (!Util.isEmpty(managerList)) {
				responseCode = updateConnection(managerList, groupEmail,
						"MANAGER");

				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					if(_log.isErrorEnabled())
						_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
					
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					if(_log.isErrorEnabled())
						_log.error("In updateGroup for native identifier - "
										+ nativeIdentifier
										+ "HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection
												.getResponseMessage());
					throw new ConnectorException(
							"HTTP not ended OK. Reponse Code - "
									+ responseCode
									+ " Error - "
									+ _urlConnection.getResponseMessage());
				}
			}

		} catch (ParseException | IOException e) {
			if(_log.isErrorEnabled())
				_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier, e);
			
			throw new ConnectorException(e);
		}
		
		if(_log.isDebugEnabled())
			_log.debug("Exiting updateGroup");

		return result;

	}

	
	
	
    /**
     * Reads the body as UTF-8 up to the first empty line and parses it into a new object; for
     * email settings nothing is read and null is returned.
     */
    private JSONObject setObjectValueMultithreaded(boolean  emailSettings,HttpURLConnection urlConnection) throws ParseException,
			IOException {

		if(_log.isDebugEnabled())
			_log.debug("Entering setObjectValueMultithreaded with emailSettings - "+emailSettings);
		JSONObject jsonObject = null;
		
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
				urlConnection.getInputStream(),"UTF-8"));
		if (!emailSettings) {
			if(_log.isDebugEnabled())
				_log.debug("process JSON");
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";

			while (Util.isNotNullOrEmpty(inputLine = bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			bufferedReader.close();

			JSONParser jsonParser = new JSONParser();

			Object object =null;

			object = jsonParser.parse(paramBuffer.toString());

			if (object == null) {
				if(_log.isErrorEnabled())
					_log.error("_object is null in setObjectValueMultithreaded");
				
				throw new ConnectorException("No response received");
			}

			jsonObject = (JSONObject) object;
		}
		if(_log.isDebugEnabled())
			_log.debug("Exiting setObjectValueMultithreaded");
		
		return jsonObject;
	}

	
	
	/**
	 * Shared-field form of setObjectValueMultithreaded used by processRead and
	 * processUpdateRequest.
	 */
	private void setObjectValue(boolean  emailSettings) throws ParseException,
			IOException {

		if(_log.isDebugEnabled())
			_log.debug("Entering setObjectValue with emailSettings - "+emailSettings);
		
		_bufferedReader = new BufferedReader(new InputStreamReader(
				_urlConnection.getInputStream(),"UTF-8"));
		if (!emailSettings) {
			if(_log.isDebugEnabled())
				_log.debug("process JSON");
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";

			while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			_bufferedReader.close();

			_jsonParser = new JSONParser();

			_object =null;

			// The result goes to the shared _object and _jsonObject, replacing the previous
			// response.
			_object = _jsonParser.parse(paramBuffer.toString());

			if (_object == null) {
				if(_log.isErrorEnabled())
					_log.error("_object is null in setObjectValue");
				
				throw new ConnectorException("No response received");
			}

			_jsonObject = (JSONObject) _object;
		}
		if(_log.isDebugEnabled())
			_log.debug("Exiting setObjectValue");
	}
	
	
	
	/**
	 * Prepares the map of attributes of a user object.
	 * 
	 * @param nameMap
	 * @param type
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	@SuppressWarnings("unchecked")
	private Map prepareObjectMap(Map nameMap, boolean type) throws IOException,
			ParseException, ParserConfigurationException, SAXException {

		if(_log.isDebugEnabled())
			_log.debug("Entering prepareObjectMap");
		
		// Flattens the nested name: familyName, givenName and fullName become top-level keys, and
		// name becomes the JSON text of an object with the first two, the form updateAccount sends
		// back as is.
		JSONObject nameObject = (JSONObject) nameMap.get("name");
		
		String email = "";
		
		String userId = "";

		if (null != nameObject) {
			nameMap.remove("name");

			JSONObject nameObj = new JSONObject();
			Object familyName = null;
			Object givenName = null;
			Object fullName = null;
			familyName = nameObject.get("familyName");
			givenName = nameObject.get("givenName");
			fullName = nameObject.get("fullName");
			email = (nameMap.get("primaryEmail") == null) ? null :nameMap.get("primaryEmail").toString();
			userId = (nameMap.get("id") == null) ? null :nameMap.get("id").toString();
			
			
			if (null != familyName) {
				nameObj.put("familyName", familyName);
				nameMap.put("familyName",familyName);
			}
			if (null != givenName) {
				nameObj.put("givenName", givenName);
				nameMap.put("givenName",givenName);
			}
			
			if(null != nameObj){
				nameMap.put("name", nameObj.toString());
			}
			
			if(null != fullName){
				nameMap.put("fullName",fullName);
			}
			
			
		} else {
			if(_log.isDebugEnabled())
				_log.debug("nameObject is null in prepareObjectMap for email - "+email);
		}

		// suspended becomes the framework's *disabled* flag.
		boolean suspended = (Boolean) nameMap.get("suspended");
		nameMap.put("*disabled*", suspended);

		List<String> SchemaList = getSchema().getAttributeNames();
		// Delegates are listed with status, e.g. "a (status)".
		if (SchemaList.contains("delegatedAdmins")) {
			List delegates = getUserDelegates(email, true);
			if (!Util.isEmpty(delegates)) {
				nameMap.put("delegatedAdmins", delegates);
			}

		}

		// Aliases cost one request per user; isSkipAlias turns them off.
		if (SchemaList.contains("aliases")&&!_skipAlias) {

			List aliases = getUserAliases(email);
			if (!Util.isEmpty(aliases)) {
				nameMap.put("aliases", aliases);
			}

		}
		// Groups and Roles only when type is true, i.e. during aggregation. With preloading
		// skipped, groups are listed per user by getConnections; otherwise they come from the
		// preloaded map.
		if (SchemaList.contains("Groups")&&type){
		{
			if(_log.isDebugEnabled())
				_log.debug(" email of userId : " + userId + " is : " + email);

			List<String> groupList = null;
			if (isSkipPreLoadingMemberships()) {
				groupList = getConnections(userId);
			} else {
				groupList = getAccountConnections(userId);
			}
			if (!Util.isEmpty(groupList)) {
				nameMap.put("Groups", groupList);

			}
		}
				
		}
		
		// Roles come from the role assignment map read once per run.
		if (SchemaList.contains("Roles")&&type) {
			if(_log.isDebugEnabled())
				_log.debug("PrepareObjectMap : found attribute - Roles in account schema");

			List<String> roles = getUserRoles(userId);

			if (!Util.isEmpty(roles)) {
				nameMap.put("Roles", roles);
				if(_log.isDebugEnabled())
					_log.debug("Populating value for account attribute - Roles of userId : "
						+ userId + " is : " + email+" roles : "+roles);

			}
		}

		if (nameMap.get("customSchemas") != null) {
			if(_log.isDebugEnabled())
				_log.debug(" email of userId : " + userId + " is : " + email);
			JSONObject jsonCustomSchemaObj = (JSONObject) nameMap
					.get("customSchemas");
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			List<String> scehmaAttributes = getSchema().getAttributeNames();
			List<String> attributes = new ArrayList();
			for (int i = 0; i < scehmaAttributes.size(); i++) {
				// Only schema attributes named customSchemas<sep>... are extracted.
				if (scehmaAttributes.get(i).startsWith("customSchemas" + _separator)) {
					attributes.add(scehmaAttributes.get(i));
				}

			}
			if (jsonCustomSchemaObj instanceof JSONObject && !Util.isEmpty(attributes)) {
				attributeMap = getJsonObjectAttributes(jsonCustomSchemaObj,
						attributes);
			}
			// The nested customSchemas object is replaced by one flat key per schema attribute
			// path.
			nameMap.remove("customSchemas");
			nameMap.putAll(attributeMap);
		}

		if (nameMap.get("orgUnitPath") != null) {
			String organization = (String) nameMap.get("orgUnitPath");
			nameMap.remove("orgUnitPath");
			if (Util.isNotNullOrEmpty(organization)) {
				// orgUnitPath is shown with the domain in front: "/" becomes the domain, "/Sales"
				// becomes the domain followed by "/Sales"; createAccount and updateAccount strip
				// it again.
				if (organization.equalsIgnoreCase("/")
						&& Util.isNotNullOrEmpty(_domainName)) {
					nameMap.put("orgUnitPath", _domainName);
				} else {
					if(Util.isNotNullOrEmpty(_domainName)){
						organization = _domainName + organization;
					}
					nameMap.put("orgUnitPath", organization);
				}
			}
		} else {
			if(_log.isDebugEnabled())
				_log.debug("map.get(ATTR_ORGANIZATION_UNIT_PATH) is Null in prepareObjectMap");
		}
		
		// Array attributes become lists of JSON text.
		jsonArrayToList(nameMap, null);

		String nativeID = (String) nameMap.get("id");
		
		nameMap.remove("id");
		
		nameMap.put("objectID", nativeID);
		
		// Last step, so objectID and the flattened keys are filtered against the schema too.
		filterAttributes(nameMap);
		
		if(_log.isDebugEnabled())
			_log.debug("Resource Object - "+nameMap);

		if(_log.isDebugEnabled())
			_log.debug("Exiting prepareObjectMap");

		return nameMap;

	}
    /**
     * Reads values out of a nested customSchemas object for each attribute path and returns them
     * keyed by the full path.
     */
    private Map<String,Object> getJsonObjectAttributes(JSONObject jsonCustomSchemaObj,List<String> customSchemaAttributes ) throws IOException, ParseException, ParserConfigurationException{

    	if ( _log.isDebugEnabled() )  
    		_log.debug("Entering getJsonObjectAttributes with JSONObject: " + jsonCustomSchemaObj + " and custom schema attributes: "+ customSchemaAttributes + " with separator: " + _separator);

		Map<String,Object> attmap = new HashMap<String,Object>();
        if ( jsonCustomSchemaObj != null && customSchemaAttributes.size() > 0 )  {
	        for(int i=0;i<customSchemaAttributes.size();i++)
	        {
	        	JSONObject customSchemaObj = jsonCustomSchemaObj;
	        	Object valueString = null ;
	        	String attribute = customSchemaAttributes.get(i);
				// The separator is escaped with a backslash for the regex split.
				String[] str = attribute.split("\\" + _separator);
				// the first segment is skipped
				for(int j=1;j<str.length;j++) {
					// Walks the path: objects are descended into, an array yields the value fields
					// of its elements, and any other value ends the walk. Example:
					// {"Emp":{"Id":"7","Tags":[{"value":"a"},{"value":"b"}]}} gives
					// customSchemas.Emp.Id as 7 and customSchemas.Emp.Tags as [a, b].
					String attrname = str[j];
					if (customSchemaObj instanceof JSONObject && customSchemaObj.containsKey(attrname) && customSchemaObj.get(attrname) != null) {
						if (customSchemaObj.get(attrname) instanceof JSONObject) {
							customSchemaObj = (JSONObject)customSchemaObj.get(attrname);
						} else if ( customSchemaObj.get(attrname) instanceof JSONArray ) {
							// logic to process multivalued attributes
							List<String> multivalued = new ArrayList<String>();
                            JSONArray customSchemaArr = (JSONArray) customSchemaObj.get(attrname);
                            for (int k=0; k< customSchemaArr.size(); k++) {
                            	Map<String, String> param = (Map) customSchemaArr.get(k);
                            	multivalued.add(param.get("value"));
        					}
                        	if(!Util.isEmpty(multivalued)) {
                        		valueString = multivalued;
                        	}
							
						} else {
							valueString = customSchemaObj.get(attrname);
							break ;
						}
					}
				}
				// Paths with no value add no key.
				if ( valueString != null ) {
						attmap.put(attribute, valueString);
				}
				
			}
        }
		if ( _log.isDebugEnabled() )  
			_log.debug("Exiting getJsonObjectAttributes with - " + attmap.toString());

        return attmap;
    }


    
    /*
     * Function to aggregate the Roles
     *
     * @param List of Maps containing details of all Roles
    */

	private void aggregateRoles(List<Map<String,Object>> rolesList)
    {
		String roleID="";
		if ( _log.isDebugEnabled() )
			_log.debug("inside aggregateRoles");
		for (Iterator<Map<String,Object>> iterator = rolesList.iterator(); iterator.hasNext();) {
			Map<String, Object> roleMap = iterator.next();
			java.util.Set keys = new java.util.HashSet<String>();
			// rolePrivileges becomes a list of JSON texts, and roleId becomes objectID, the key in
			// _objects.
			keys.add("rolePrivileges");		//multi valued
			this.jsonArrayToList(roleMap,keys);
			String id = (String)roleMap.get("roleId");
			roleMap.remove("roleId");
			roleMap.put("objectID", id);
			_objects.put((String)roleMap.get("objectID"), roleMap);
		}
		if ( _log.isDebugEnabled() )  
			_log.debug("aggregatedRoles : "+_objects);
		
		if ( _log.isDebugEnabled() )
	        _log.debug("Exiting aggregateRoles");
    }
	
	/*
     * Function to load the group details and memberships in parallel
     *
     * @param Iterator over Maps containing details of the Groups
     */
	
	 public void loadMembershipDetails(Iterator<Map<String, Object>> iterator) throws ConnectorException {
		
		    if (log.isDebugEnabled()) {
				log.debug("Enter loadMembershipDetails");
			}
			if (log.isInfoEnabled()) {
				log.info("Initiating group membership loader with membershipOnly flag : " + _loadMembershipOnly);
			}
		 
		    List<GroupMembershipLoader> groupMembershiploader = new ArrayList<GroupMembershipLoader>();
		    //creating tasks for each thread
		    while(iterator.hasNext())
		    	groupMembershiploader.add(new GroupMembershipLoader(iterator.next()));
			
		    // A pool shut down by initMembership or close is replaced by a new one.
		    if(threadPool==null || threadPool.isShutdown()) {
		    	if (log.isDebugEnabled()) {
					log.debug("Thread Pool Initiated with PoolSize " + _poolSize);
				}
				// Core size _poolSize, maximum _maxPoolSize, idle threads kept 60 seconds,
				// unbounded queue.
				threadPool = new ThreadPoolExecutor(_poolSize,_maxPoolSize,_keepAliveTime, TimeUnit.SECONDS,  new LinkedBlockingQueue<Runnable>());
		    }
			try {
				//Executing each thread in thread pool
				List<Future<Map<String,Object>>> futures = threadPool.invokeAll(groupMembershiploader) ;
				//aggregating all the groups
				for (Future<Map<String,Object>> future : futures) {
					// A task that threw makes get() throw ExecutionException. Unless
					// isContinueOnError is set this fails the load; otherwise that group is
					// skipped and the later futures are still added.
					Map<String,Object> map = null;
					try {
						map = future.get();
					} catch (ExecutionException e) {
						if(log.isErrorEnabled()) {
							log.error("ExecutionException Exception occurred in loadMembershipDetails for thread" + e);
						}
						if (!_isContinueOnError)
							throw e;
					}
				    //Adding details in the common object map
					if(map != null)
				    	_objects.put((String)map.get("objectID"),map);
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting is only logged; groups already collected stay in
				// _objects.
				if(log.isErrorEnabled()) {
	    			log.error("InterruptedException Exception occurred  in loadMembershipDetails for thread" + e);
	    		}
			} catch (ExecutionException e) {
				// Reached when a failed task was rethrown above, so it is always wrapped and
				// thrown here.
				if (!_isContinueOnError)
					throw new ConnectorException(e);
				if(log.isErrorEnabled()) {
	    			log.error("ExecutionException Exception occurred in loadMembershipDetails for thread" + e);
	    		}
			}
	    	if (log.isDebugEnabled()) {
				log.debug("Exit loadMembershipDetails");
			}
			if (log.isInfoEnabled()) {
				log.info("Group membership loading completed with membershipOnly flag : " + _loadMembershipOnly);
			}
	 }   
	       	 
	       /*
	         * Method to check whether preloading of memberships is to be skipped
	         */
	        private boolean isSkipPreLoadingMemberships() {
	        	if ( _log.isDebugEnabled() )
	    			_log.debug("Inside  isSkipPreLoadingMemberships check");
	        	// true, in any case, skips the preload; any other value or none keeps it.
	        	final String skip = this.config.getString("skipPreloadingMemberships");
	        	if( Util.isNotNullOrEmpty(skip)) {
	        		if ( _log.isDebugEnabled() )
	        			_log.debug("Exiting...SkipPreLoadingMemberships = "+skip);
	        		return (skip.equalsIgnoreCase("true")? Boolean.TRUE : Boolean.FALSE) ;
	        	}
	        	if ( _log.isDebugEnabled() )
	    			_log.debug("Exiting...SkipPreLoadingMemberships = false");
	        	return false;
	        }

    

	    /**
	     * One task per group map from a page: it adds settings and members to the map it was given
	     * and returns it, or null when loading fails so the group is left out.
	     */
	    private class GroupMembershipLoader implements Callable<Map<String,Object>>  {
	    	private Map<String, Object> groupMap;
	    	private String email;
	    	private String nativeID;
	    	/**
	    	 * Cleared when the fallback member read finds the group gone, which skips the member
	    	 * step.
	    	 */
	    	private boolean objectPresent =true;
	    	public  GroupMembershipLoader(Map<String, Object> groupMap){
	    		this.groupMap = groupMap;
	    	}
        	public Map<String,Object> call() throws Exception {
        		Map<String, Object> map = new HashMap<String, Object>();
				email = (String)groupMap.get("email");
				if ( _log.isDebugEnabled() )  
					_log.debug("Getting details for group email - " + email);
				
				nativeID = (String)groupMap.get("id");
				LoggerUtil.setNativeIdentity(nativeID);
				// A group without email cannot be read and fails the task.
				if ( Util.isNullOrEmpty(email))
					throw new ConnectorException("Email is null for group");
				
				// Settings are skipped during the membership preload.
				if(_groupDetails.equalsIgnoreCase("Y")&&!_loadMembershipOnly ) {
					try{
						map = getGroup(email);
						groupMap.putAll(map);
					}catch(Exception e) {
						// group details could not be read, fall back to the memberships
						try{  //Membership only
							if(_getMembers)
				        		getMembers(email, groupMap,nativeID);
				        }catch(ObjectNotFoundException obe) {
				        	objectPresent = false;
				        	if(_log.isErrorEnabled())
				        		_log.error("ObjectNotFoundException occurred for email - " + email, obe);	
				        }
					}
					
				}	

								
						if( objectPresent == true ) {
							try{  //Membership only
								// Same member-count rule as getGroupObject: "0" skips the member
								// read, and a missing count still reads members.
								String memberCount = (String)groupMap.get("directMembersCount");
								if ( _getMembers && Util.isNotNullOrEmpty(memberCount)) {
									if (Integer.parseInt(memberCount) > 0) {
										getMembers(email, groupMap,nativeID);
									}
								} else if (_getMembers){
									getMembers(email, groupMap,nativeID);
								}
							  	groupMap.remove("id");
								groupMap.put("objectID", nativeID);
							}catch(Exception e){
								// Any failure here returns null, which loadMembershipDetails
								// skips.
								groupMap = null;
								if(_log.isErrorEnabled())
							    	_log.error("Exception occurred for email - " + email,e);
							}
						}	
						
				// Returns the input map, now holding objectID instead of id.
				return groupMap;
        	}
        	
	    }
}
