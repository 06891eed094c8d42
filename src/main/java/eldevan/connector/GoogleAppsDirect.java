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

public class GoogleAppsDirect extends AbstractConnector {

	private String _clientID;	
	private String _clientSecret;
	private String _refreshToken;
	private String _accessToken;
	private String _domainName;
	/**
	 * Starts at the same value as DEFAULT_CUSTOMER_ID.
	 */
	private String _customerID = "my_customer";
	private String _nextPageToken;
	private String _groupDetails;
	private Map<String, List<String>> _groupMembership;
	private Map<String, Set<String>> _roleAssignments;
	private Map<String, List<Map<String, String>>> _roleAssignmentId;
	private int _pageSize;
	private String _tokenType;	
	private int _maxReadRetryCount = 5;
	private int _maxReadTimeout = 180;
	private boolean _isContinueOnError = false;
	private boolean _grpAggFlag = false;
	private boolean _skipAlias = false;
	private boolean _accAggFlag = false;
	private boolean _grpAgg = false;
	private boolean _isDelta = false;
	private boolean _isMultiValueAttr = false;
	/**
	 * Written to connector state when iteration stops. It stays null until something assigns it.
	 */
	private String lastDeltaTimeStamp = null;
	private int _maxDataTransferStatusRetryCount = 5;
	private URL _url;	
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private BufferedReader _bufferedReader;
	private JSONParser _jsonParser;
	private Object _object;		
	private JSONObject _jsonObject;
	private boolean _validAccess;
	/**
	 * Starts at the same value as DEFAULT_SEPARATOR.
	 */
	private String _separator = ".";
	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

	/**
	 * Shared cursor between PagingIterator and IterateNextPage. Whichever of them assigns it last
	 * decides what the iterator reads next.
	 */
	Iterator<Map<String, Object>> it = null;
	Filter _filter;
	ThreadPoolExecutor threadPool = null;
	boolean _stop = false;
	boolean _first = true;
	boolean _loadMembershipOnly = false;
	boolean _getMembers = true;
	private Map<String, Map<String, Object>> _objects = new HashMap<String, Map<String, Object>>();
	private Set<String> _modifiedObjects = new HashSet<String>();
	private Set<String> _createdObjects = new HashSet<String>();
	private Set<String> _membershipChangeObjects = new HashSet<String>();
	private Set<String> _deletedObjects = new HashSet<String>();
	private Map<String, String> renamedUsers = new HashMap<String, String>();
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
	private static final String deltaTimeStampNotPresent = "At least one full aggregation must be run before initiating delta";
	private static final String deleted = "*deleted*";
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
	 * Each entry is wrapped in '|' on both sides, so searching for '|' + name + '|' matches whole
	 * names only.
	 */
	private static final String RETRY_ERROR = "|rate limit exceeded|user rate limit exceeded|";
	private static final String ATTR_SEPARATOR = "separator";
	private static final String ACCOUNT_UPDATE_EVENTS = "accountUpdateEvents";
	private static final String GROUP_UPDATE_EVENTS = "groupUpdateEvents";


	/**
	 * Same '|' delimited form. For example, "|CHANGE_PASSWORD|" does not match inside
	 * "|CHANGE_PASSWORD_ON_NEXT_LOGIN|".
	 */
	private static final String DEFAULT_ACCOUNT_UPDATE_EVENT = "|ADD_NICKNAME|CHANGE_USER_RELATION|"
			+ "CHANGE_USER_ORGANIZATION|CHANGE_USER_IM|CHANGE_LAST_NAME|"
			+ "CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|MOVE_USER_TO_ORG_UNIT|"
			+ "REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|"
			+ "CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|CHANGE_USER_CUSTOM_FIELD|";

	/**
	 * Same '|' delimited form as the account event list.
	 */
	private static final String DEFAULT_GROUP_UPDATE_EVENT = "|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|"
			+ "CHANGE_GROUP_NAME|DELETE_GROUP|REMOVE_GROUP_MEMBER|";
	
	private static final int SET = 0;
	private static final int ADD = 1;
	private static final int REMOVE = 2;

	private static final int SIMPLE_ATTRIBUTES = 1;
	private static final int COMPLEX_ATTRIBUTES = 2;
	private static final int SIMPLE_UPDATE_ATTRIBUTES = 3;
	private static final String CUSTOMER_ID = "customerID";
	private static final String DEFAULT_CUSTOMER_ID = "my_customer";
	/**
	 * These pool settings are static and not final. A change made by one instance is seen by every
	 * instance.
	 */
	private static int _poolSize = 1;
	private static int _maxPoolSize = 4;
	private static int _keepAliveTime = 60;
	private static final String DEFAULT_SEPARATOR = ".";
	private static final String SKIP_PRELOADING_MEMBERSHIPS = "skipPreloadingMemberships";
	/**
	 * Streams aggregated objects page by page. It skips entries that are null or have an empty
	 * objectID, and ends when IterateNextPage hands back an iterator with nothing left in it.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		Map<String, Object> obj = null;		
		/**
		 * The argument is not kept. Iteration always runs over the outer field it, which
		 * IterateNextPage may replace between pages.
		 */
		public PagingIterator(Iterator<Map<String, Object>> iterator) {
		}
		/**
		 * Each call pulls the next usable object from it and stages it for next(), so every call
		 * consumes one object. Callers must alternate hasNext() and next(), or objects are
		 * skipped.
		 */
		public boolean hasNext() {
			try {
				if (!it.hasNext())
					it = IterateNextPage(null);
				boolean hasNext = it.hasNext();
				while (hasNext) {
					// The identity is cleared before each candidate and set only once one is
					// accepted. This keeps the error logged for a skipped object from carrying the
					// previous object's identity.
					LoggerUtil.unsetNativeIdentity();
					obj =(it.next());
					// Each consumed object is removed through the page iterator as soon as it is
					// read.
					remove();
					if (obj!=null) {
						// objectID must be a String. Any other type throws here and, through the
						// catch below, fails the whole aggregation.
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
					// The current page is used up, so the next one is fetched. If IterateNextPage
					// returns the same exhausted iterator, hasNext stays false and iteration
					// stops.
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
		 * Returns the object staged by the last hasNext() without advancing. Calling it twice
		 * returns the same object, and calling it before any hasNext() returns null.
		 */
		public Map<String, Object> next() {
			return obj;
		}
		public void remove() {
			it.remove();
		}
	}
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		if (_log.isDebugEnabled())
			_log.debug("Inside IterateNextPage");
		LoggerUtil.unsetNativeIdentity();
		try {
			// A set _stop means there is no further page. When it is not cleared below, this
			// returns the current iterator unchanged, which ends the loop in PagingIterator.
			if (_stop) {				
				// With _grpAggFlag set, the stop is cleared instead of honoured. A later call then
				// builds a fresh iterator rather than ending, and no delta timestamp is saved on
				// this pass.
				if (_grpAggFlag) {
					_stop = false;
					_grpAggFlag = false;
				}
				_first = true;				
				// Only reached when _grpAggFlag was false. The last delta timestamp is stored
				// under the account or group state key according to objectType, and it is stored
				// even when it is null.
				if (_stop) {
					String variableName = accountDeltaTimeStamp;
					if (!objectType.equals("account"))
						variableName = groupDeltaTimeStamp;
					setConnectorState(variableName, lastDeltaTimeStamp);
					saveConnectorState();
				}
				return it;
			} if (!_isDelta){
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
	 * Page size starts at PAGE_SIZE (100) and _validAccess starts at true.
	 */
	public GoogleAppsDirect() throws Exception {
		_pageSize = PAGE_SIZE;
		_validAccess = true;		
		if (_log.isDebugEnabled())
			_log.debug("inside default constructor of GoogleAppsDirect");
	}
}
