/*
 * Holds the SharePoint Online connector's shared constants: configuration keys, error texts, REST
 * URL templates, JSON keys, schema attribute names and OData query fragments. URL templates carry
 * placeholders for callers to fill in. Tags such as <domain> and <TenantId> are swapped with
 * String.replace, and %s and %d slots are filled with String.format. Several keys differ only in
 * case or spelling, such as client_id, client_Id and clientID, so each caller must use the exact
 * one its counterpart expects.
 */
package branobex.connector.sharepointonline;

import java.util.Arrays;
import java.util.List;

public class SharePointOnlineConstants {

	/**
	 * The token service and the tenant's authenticate header use these lower-case names;
	 * setTenantInfo matches header parts with the same literal texts.
	 */
	public static final String REALM_KEY = "realm";
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_PUT = "PUT";
	public static final String HTTP_GET = "GET";
	public static final String CLIENT_CREDENTIALS = "client_credentials";
	/**
	 * Despite the name, this is the HTTP response header that setTenantInfo reads after a 401 to
	 * find the realm and client_id.
	 */
	public static final String BEARER_MAP = "WWW-Authenticate";
	public static final String DOMAIN_TAG = "<domain>";
	/**
	 * Replaced in SHAREPOINT_LOGIN_URL by the tenant id before the token request is sent.
	 */
	public static final String TENANT_ID_TAG = "<TenantId>";
	public static final String TENANT_ID_KEY = "TenantId";
	public static final String RESOURCE_TENANT_ID_KEY = "ResourceTenantId";
	public static final String ACCESS_TOKEN_KEY = "accessToken";
	/**
	 * Configuration key for the client id, read by initializeVariables; CLIENT_ID_KEY above is the
	 * form field name in the token request instead.
	 */
	public static final String CLIENTID_KEY = "client_Id";
	public static final String CLIENT_SECRET_KEY = "client_Secret";
	public static final String SHAREPOINT_DOMAIN_KEY = "sharepoint_Domain";
	public static final String PAGE_SIZE_KEY = "pageSize";
	public static final String ALL_SITES_KEY = "allSites";
	public static final String SITE_INCLUSION_LIST_KEY = "siteInclusionList";
	public static final String SITE_EXCLUSION_LIST_KEY = "siteExclusionList";
	public static final String USER_EXCLUSION_LIST = "userExclusionList";
	public static final String AUTH_TYPE_KEY = "authType";
	public static final String GRANT_TYPE_OPTION = "grantTypeOption";
	// Exception Texts constants
	public static final String UNAUTHORISED_CLIENT_TEXT = "unauthorized_client";
	public static final String INVALID_CLIENT_SECRET_TEXT = "Invalid client secret is provided";
	public static final String EMPTY_CLIENT_SECRET = "'client_secret' is not defined";
	public static final String EMPTY_CLIENT_ID = "'client_ID' is not defined";
	public static final String EMPTY_SHAREPOINT_DOMAIN = "'Domain' is not defined";
	public static final String CLASS_NAME_ATTRIBUTE = "authenticationClass";
	public static final String DOMAIN_IS_INVALID_ERROR = "Domain is Invalid";
	public static final String HOST_NULL_ERROR = "host = null";
	public static final String SKIP_DOMAIN_GROUPFLAG = "skipDomainGroups";
	public static final String INVALID_RESOURCE_ERROR = "invalid_resource";
	public static final String FILE_NOT_FOUND_ERROR = "404 FILE NOT FOUND";
	public static final String NETWORK_NOT_REACHABLE = "Network is unreachable: connect";
	public static final String CONNECTION_REFUSED_ERROR = "Connection refused: connect";

	public static final String ERROR_ACCESSTOKEN_EXPIRE = "Invalid JWT token. The token is expired.";
	public static final String ERROR_MESSAGE_PERMISSIONS_TOKEN = "Microsoft.IdentityModel.Tokens.AudienceUriValidationFailedException";
	public static final String ERROR_MESSAGE_SECURITY_TOKEN_FAILED = "The Security Token failed Audience restriction validation";
	public static final String ERROR_MESSAGE_SITES_EMPTY = "Sites are not present at Managed System";
	public static final String ERROR_MESSAGE_ACCESS_DENIED = "Access denied";
	public static final String IDENTITY_NULL_ERROR_MESSAGE = "Identity cannot be null";
	public static final String OBJECT_NOT_FOUND_ERROR_MESSAGE = "Object Not found";
	public static final String EXPAND_USERS_FILTER = "?$expand=Users";
	public static final String ERROR_PLAN_WITHOUT_REQUEST = "Provisioning Plan is invalid";
	public static final String ERROR_NATIVE_IDENTITY_EMPTY = "Required attribute 'nativeIdentity' is not defined";
	public static final String SUGGESTION_PLAN_WITHOUT_REQUEST = "Provide correct Provisioning plan with request object";
	public static final String SUGGESTION_PLAN_IDENTITY_EMPTY = "Verify that 'nativeIdentity' has a valid value";

	// Constants for SharePoint Online Url parameters
	public static final String SHAREPOINT_LOGIN_URL = "https://accounts.accesscontrol.windows.net/<TenantId>/tokens/OAuth/2";
	public static final String SHAREPOINT_TENANT_INFO = "https://<domain>/_vti_bin/client.svc/";
	/**
	 * Ends with "&startrow=", so a caller appends the row offset of the page it wants.
	 */
	public static final String GET_SITES_COLLECTION = "https://<domain>/_api/search/query?querytext='contentclass:STS_site%20contentclass:STS_web%20contentclass:STS_List'&startrow=";
	/**
	 * A relative path to append to a site URL, filled by String.format with a filter fragment
	 * (%s), then $top and $skip (%d). For example, formatting with DOMAIN_SKIP_TRUE_FILTER, 100
	 * and 0 gives "...principalType&$filter=PrincipalType+eq+1&$top=100&$skip=0". The fixed
	 * LoginName order keeps successive $skip pages in the same sequence.
	 */
	public static final String GET_USERS = "/_api/web/siteusers?$expand=Groups"
			+ "&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d"
			+ "&$orderby=+LoginName+asc";
	/**
	 * Takes only the two %d slots, $top then $skip, and has no filter slot and no $orderby.
	 */
	public static final String GET_GROUPS = "/_api/web/sitegroups?$expand=Users"
			+ "&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,odata.id,OwnerTitle,LoginName,Title,Description,"
			+ "AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,"
			+ "OnlyAllowMembersViewMembership&$top=%d&$skip=%d";
	public static final String URL_GET_USER = "/_api/web/siteusers(@v)?@v='%s'&$expand=Groups";

	// keys of json attributes
	public static final String JSON_KEY_VALUE = "value";
	/**
	 * The same three keys as JSON_KEY_PRIMARY_RESULT, JSON_KEY_RELEVANT_RESULTS and
	 * JSON_KEY_TABLE, joined with dots for path-style lookup.
	 */
	public static final String JSON_PATH_SITE_COLLECTION = "PrimaryQueryResult.RelevantResults.Table";
	public static final String JSON_KEY_ROWS = "Rows";
	public static final String JSON_KEY_CELLS = "Cells";
	public static final String JSON_KEY = "Key";
	public static final String JSON_KEY_PATH = "Path";
	public static final String JSON_KEY_PARENT_LINK = "ParentLink";
	public static final String JSON_KEY_SITE_NAME = "SiteName";
	public static final String JSON_KEY_ORIGINAL_PATH = "OriginalPath";
	public static final String JSON_KEY_PRIMARY_RESULT = "PrimaryQueryResult";
	public static final String JSON_KEY_RELEVANT_RESULTS = "RelevantResults";
	public static final String JSON_KEY_TABLE = "Table";
	public static final String JSON_KEY_SITE_VALUE = "Value";
	public static final String JSON_KEY_ROW_COUNT = "RowCount";

	// Constants used in Schema
	public static final String GROUPS = "Groups";
	public static final String SITE_COLLECTION = "SiteCollections";
	public static final String TITLE = "Title";
	public static final String FIRSTNAME = "FirstName";
	public static final String LASTNAME = "LastName";
	public static final String LOGINNAME = "LoginName";
	public static final String NAME = "Name";
	public static final String IS_DOMAIN_GROUP = "IsDomainGroup";
	public static final String PRINCIPAL_TYPE = "PrincipalType";
	/**
	 * Named URL, but its value is the OData entity id key, which is also requested in the
	 * GET_GROUPS select list.
	 */
	public static final String URL = "odata.id";
	public static final String ID = "Id";
	public static final String DESCRIPTION = "Description";
	public static final String GROUP_URL = "Group URL";
	public static final String USERS = "Users";
	public static final String AZUREGROUPS = "Azure AD Groups";

	public static final String IDENTITY = "identity";
	public static final String USER_PARTITIONS = "userPartitions";
	/**
	 * The same text as USERNAME_PREFIX; a partition letter follows it when filtering login names.
	 */
	public static final String PARTIONING_FILTER_PREFIX = "i:0#.f|membership|";
	public static final String PARTITION_FILTER = "partitionFilter";
	public static final String PARTITIONING_STRING = "partitionString";
	/**
	 * Comma-separated. Splitting on "," gives 39 entries: 26 letters, 10 digits and 3 symbols.
	 */
	public static final String PARTITIONS = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_";
	/**
	 * Configuration keys for row limit and thread count; the values are read elsewhere.
	 */
	public static final String ROWLIMIT = "rowLimit";
	public static final String CONFIG_MAX_THREADS = "maxThreads";
	/**
	 * A different text from FILE_NOT_FOUND_ERROR, so a check must compare against the matching
	 * one.
	 */
	public static final String NOT_FOUND ="404 RESOURCE NOT FOUND";

	public static final String DOMAIN_SKIP_TRUE_FILTER = "&$filter=PrincipalType+eq+1";
	/**
	 * Adds principal type 4, the same value as SECURITY_GROUP_PRINCIPAL_TYPE, to the type accepted
	 * by DOMAIN_SKIP_TRUE_FILTER.
	 */
	public static final String DOMAIN_SKIP_FALSE_FILTER = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))";
	/**
	 * Both fragments begin with an OData operator, so they only form valid syntax when appended
	 * after an existing $filter expression such as the two above; the %s receives the prefix to
	 * match.
	 */
	public static final String PARTITION_FILTER_STRING = "+and+(startswith(LoginName,'%s'))";
	public static final String PARTITION_FILTER_STRING_LOWER = "+or+(startswith(LoginName,'%s'))";

	public static final int SECURITY_GROUP_PRINCIPAL_TYPE = 4;

	// Built-in SharePoint accounts
	public static final List<String> userList = Arrays.asList("_SPOCache", "_SPOCrawler", "_SPOCacheRead",
			"_spocrawler", "System Account");
	
	public static final String CLIENT_ID = "clientID";
    public static final String CLIENT_SECRET = "clientSecret";
    public static final String ATTR_REQ = "Request";
    public static final String ATTR_RUN_BEFORE_SCRIPT = "runBeforeScript";
    public static final String ATTR_RUN_AFTER_SCRIPT = "runAfterScript";
    public static final String ATTR_UPDATED_REQ = "updated_request";
    public static final String ATTR_PRE_SCRIPT = "preScript";
    public static final String ATTR_POST_SCRIPT = "postScript";
    public static final String ATTR_NATIVE_RULES = "nativeRules";
    public static final String ATTR_PASSWORD = "password";
    public static final String RPC_SERVICE_SCRIPT_EXECUTOR = "ScriptExecutor";
    /**
     * The OData type key; DATA_TYPE and DATA_TYPE_GROUP are the type names used as its values for
     * users and groups.
     */
    public static final String DATA_TYPE_STRING = "odata.type";
    public static final String DATA_TYPE = "SP.User";
    public static final String LOGIN_NAME = "LoginName";
    /**
     * Lower-case "loginName", unlike LOGIN_NAME and LOGINNAME, which both hold "LoginName".
     */
    public static final String REMOVE_BY_LOGIN_NAME = "loginName";
    public static final String USERNAME = "userName";
    public static final String USERNAME_PREFIX = "i:0#.f|membership|";

	/**
	 * The method segment for addressing a site group by id under GROUP_REST_URL.
	 */
	public static final String GROUP_BY_ID = "GetById";
	public static final String GROUP_REST_URL = "/_api/web/sitegroups";
	public static final String DATA_TYPE_GROUP = "SP.Group";
	public static final String EVERYONE = "Everyone";
	// Group Constants
	public static final String GROUP_MEMBERS = "Group Members";
	public static final String GROUP_OWNER = "Group Owner";

	// Group attribute constants
	public static final String ATTR_VALUE_YES = "Yes";
	public static final String ATTR_VALUE_NO = "No";
	public static final String ALLOW_EDIT_MEMBERSHIP = "AllowMembersEditMembership";
	public static final String ALLOW_TO_JOIN_LEAVE = "AllowRequestToJoinLeave";
	public static final String AUTO_ACCEPT_REQUEST = "AutoAcceptRequestToJoinLeave";
	public static final String ONLY_MEMBERS_VIEW_MEMBERSHIP = "OnlyAllowMembersViewMembership";
	public static final String EMAIL_SETTING = "RequestToJoinLeaveEmailSetting";

	// Site Collection Constant
	public static final String SITE_COLLECTION_URL = "SiteCollection";
	public static final String OP_ADD = "Add";
	public static final String OP_REMOVE = "Remove";
	/**
	 * The "_api" segment marks where a REST path begins inside a full URL, so text before it is
	 * the site address.
	 */
	public static final String URL_SEPRATOR_STRING = "_api";

}
