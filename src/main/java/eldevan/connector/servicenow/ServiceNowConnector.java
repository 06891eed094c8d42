/*
 * Connects the identity platform to ServiceNow users, groups and roles over REST, reading records
 * through the Table API and writing changes as JSON rows posted to import-set endpoints. Each
 * public operation first calls getConfigParam and then getRestService, and most also call
 * holdSession, so settings, the REST client and the session pool are in place before any request.
 * Aggregation builds membership caches in createCaches, fetches pages with createQueryRequest and
 * getNextBlock, and hands them out through PagedIterator, with the shared _offset field carrying
 * the position between pages. Delta aggregation adds users whose memberships changed since the
 * stored start time and emits them as partial records. With OAuth2, a token stored in connector
 * state is reused until its computed expiry and is refreshed on demand.
 */
package eldevan.connector.servicenow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import connector.common.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The fields below carry state between calls on one instance: the REST client, the OAuth token
 * values, the membership caches, the pending delta users and the paging offset. The operations
 * therefore rely on the call order described on each method.
 */
public class ServiceNowConnector extends AbstractConnector
{
    private static Log                log                           = LogFactory.getLog(ServiceNowConnector.class);
    /**
     * Connection settings that getConfigParam fills again at the start of each operation.
     * authenticate later overwrites _username and _password with the values of the user being
     * checked.
     */
    private String                    _url                          = null;
    private String                    _username                     = null;
    private String                    _password                     = null;
    private String                    _authType                     = null;
    private String                    _clientId                     = null;
    private String                    _clientSecret                 = null;
    /**
     * The shared REST client. getRestService creates it, replaces it after a token refresh, and
     * releaseClient closes it and sets it back to null. Request helpers such as executeRequest,
     * getSysID and checkIfAccountExist use it without a null check, so getRestService must run
     * first.
     */
    private ServiceNowRestClient      snowClient                    = null;
    /**
     * Maps a user sys_id to the role sys_ids from sys_user_has_role. createCaches builds it once
     * per instance through initializeCache, and getNextBlock and getConnectionModifiedUsers attach
     * its lists to account records.
     */
    private Map<String, List<String>> userHasRoles                  = null;
    /**
     * Maps a user sys_id to the group sys_ids from sys_user_grmember. It is filled once per
     * instance when the account schema has a groups attribute.
     */
    private Map<String, List<String>> userHasGroups                 = null;
    /**
     * Maps a group sys_id to the role sys_ids from sys_group_has_role. It is filled only for group
     * aggregation when roles are managed for groups.
     */
    private Map<String, List<String>> groupHasRoles                 = null;
    /**
     * Maps a role sys_id to the sys_ids read from contains.sys_id of sys_user_role_contains. It is
     * attached as roles on role records in getNextBlock.
     */
    private Map<String, List<String>> roleHasRoles                  = null;
    /**
     * User sys_ids whose group or role rows changed since the last aggregation and that have not
     * been emitted yet. getNextBlock drops a user once that user arrives in a normal page.
     * getConnectionModifiedUsers drops each user it emits as a partial record, and PagedIterator
     * keeps paging while this set is non-empty.
     */
    private Set<String>               connectionModifiedUsers       = new HashSet<String>();
    /**
     * User sys_ids found in the delete audit for membership tables. createCaches may prune them by
     * the account filter, and then merges them into connectionModifiedUsers.
     */
    private Set<String>               connectionRemovedUsers        = new HashSet<String>();
    /**
     * Log-level flags captured once by getLoggingInfo in the constructor. A later change of the
     * logger level is not seen by this instance.
     */
    private boolean                   isDebugEnabled;
    private boolean                   isErrorEnabled;
    private boolean                   isWarnEnabled;
    /**
     * Set to true by testConnection. While it is set, getAccessToken neither attaches the shared
     * session pool nor writes the new token into connector state.
     */
    private boolean                   isTestConnection;
    /**
     * When true, group reads and aggregation include the group's roles, and group create and
     * update manage roles through the group-role import set.
     */
    private boolean                   _manageRolesForGroups;
    /**
     * The OAuth token values. Each is loaded lazily from connector state when the field is empty.
     * The create time is an epoch time in milliseconds stored as a decimal string, and expires_in
     * is a number of seconds.
     */
    private String                    _accessToken                  = null;
    private String                    _refreshToken                 = null;
    private String                    _tokenType                    = null;
    private String                    _accessTokenExpiresIn         = null;
    private String                    _accessTokenCreateTime        = null;
    /**
     * Optional map from logical table names such as sys_user, or from oauth_token, to replacement
     * paths. It is loaded once from the restEndPointMap configuration attribute.
     */
    private Map<String, String>        _restEndPointMap              = null;
    private String                    _serviceNowAPIVersion         = null;
    private String                    _serviceNowContextUrl         = null;
    /**
     * Path prefix of the last endpoint. Every getEndPointUrl call resets it to /table/ or
     * /import/, so initializeCache and the delta cache methods, which compare or build endpoints
     * with it, see the prefix of the most recent call.
     */
    private String                    _serviceNowTableApi           = null;
    /**
     * Extra query parameters from the requestParamMap configuration attribute. getRequestParam
     * loads the map once and copies display value, fields, view and reference-link settings out of
     * it.
     */
    private Map<String, String>        _requestParamMap              = null;
    private String                    _sysparmDisplayValue          = null;
    private String                    _sysparmFields                = null;
    private String                    _sysparmView                  = null;
    /**
     * Offset of the next page to fetch during aggregation, or null when no further page exists.
     * getNextBlock advances it through getOffset, and createQueryRequest sends 0 when it is null.
     */
    private Integer                    _offset                       = null;
    /**
     * Number of records asked for in each request. It also decides, in getOffset, whether another
     * page follows.
     */
    private Integer                    _pageSize                     = null;
    private String                    _sysparmExcludeReferenceLink  = null;
    private String                    _serviceNowVersion            = null;
    private String                    _accountFilter                = null;
    private String                    _groupFilter                  = null;
    private String                    _roleFilter                   = null;
    /**
     * When false, role lookups add inherited=false to their queries, so only directly assigned
     * user roles are read, cached or removed.
     */
    private boolean                   _manageInheritedRole;
    /**
     * UTC time taken when iterate starts. PagedIterator stores it as the last aggregation time
     * once all records have been returned for accounts.
     */
    private String                     aggregationStartTime          = null;
    /**
     * Set by executeRequest when ServiceNow rejects the group or role reference of a membership
     * row. Callers read it right after each add call to mark that item's result as failed.
     */
    private boolean                    isAddGroupRoleFailed;

    /**
     * Configuration keys read by getConfigParam, with the defaults used when a value is missing or
     * blank.
     */
    public static final String        SERVICENOW_URL                = "url";
    public static final String        SERVICENOW_USER               = "username";
    public static final String        SERVICENOW_PASSWORD           = "password";
    public static final String        SERVICENOW_REST_API_VERSION   = "serviceNowRestAPIVersion";
    public static final String        SERVICENOW_DEFAULT_REST_API_VERSION = "v1";
    public static final String        SERVICENOW_TABLE              = "serviceNowRestTableApi";
    public static final String        SERVICENOW_DEFAULT_TABLE_API  = "/table/";
    public static final String        SERVICENOW_DEFAULT_IMPORT_API = "/import/";
    public static final String        SERVICENOW_CONTEXT_URL        = "serviceNowContextUrl";
    public static final String        SERVICENOW_DEFAULT_CONTEXT_URL = "/api/now/";
    public static final String        SERVICENOW_PAGE_SIZE          = "pageSize";
    /**
     * Default page size used when pageSize is not configured. Configured values must lie between
     * MIN_PAGE_SIZE and MAX_PAGE_SIZE.
     */
    public static final Integer        SERVICENOW_DEFAULT_PAGE_SIZE  = 1000;
    public static final String        SERVICENOW_AUTH_TYPE          = "authtype";
    public static final String        SERVICENOW_REFRESH_TOKEN      = "refreshToken";
    public static final String        SERVICENOW_CLIENT_ID          = "clientId";
    public static final String        SERVICENOW_CLIENT_SECRET      = "clientSecret";
    public static final String        SERVICENOW_MANAGE_ROLES_FOR_GROUPS = "ManageRolesforGroup";
    public static final String        SERVICENOW_MANAGE_INHERITED_ROLE = "manageInheritedRole";
    public static final String        SERVICENOW_VERSION            = "serviceNowVersion";
    public static final String         SESSION_POOL_SIZE             = "sessionPoolSize";
    public static final String         SESSION_RETRY_COUNTER         = "sessionRetryCounter";
    public static final String        SERVICENOW_VERSION_EUREKA     = "Eureka";
    public static final String        SERVICENOW_VERSION_FUJI       = "Fuji";
    public static final String         SERVICENOW_ACCOUNT_FILTER     = "accountFilterAttribute";
    public static final String         SERVICENOW_GROUP_FILTER       = "groupFilterAttribute";
    public static final String         SERVICENOW_ROLE_FILTER        = "roleFilterAttribute";
    public static final int            MIN_PAGE_SIZE                 = 1;
    public static final int            MAX_PAGE_SIZE                 = 10000;
    /**
     * Defaults for the session pool size and retry count. getConfigParam also uses them in place
     * of a configured value that is zero or negative.
     */
    public static final int            MIN_SESSION_POOL_SIZE         = 10;
    public static final int             MIN_SESSION_RETRY_COUNTER     = 10;
    public static final String        OBJECT_TYPE_ROLE              = "role";
    /**
     * Session pool size and retry count after defaults are applied. getAccessToken and holdSession
     * pass them to ServiceNowSessionPool.getInstance.
     */
    public int        sessionPoolSize;
    public int        sessionRetryCount;
    /**
     * Set by create. While it is true, executeRequest reports any error row whose payload carries
     * user_name as ObjectAlreadyExistsException.
     */
    protected boolean                  isCreateAccount               = false;
    public static final String        AUTH_BASIC                    = "Basic";
    public static final String        AUTH_OAUTH2                   = "OAuth2";
    public static final String         OAUTH_GRANT_TYPE              = "grant_type";
    public static final String        OAUTH_GRANT_TYPE_PASS         = "password";
    public static final String        OAUTH_CLIENT_ID               = "client_id";
    public static final String        OAUTH_CLIENT_SECRET           = "client_secret";
    public static final String        OAUTH_ACCESS_TOKEN            = "access_token";
    public static final String        OAUTH_REFRESH_TOKEN           = "refresh_token";
    public static final String        OAUTH_TOKEN_TYPE              = "token_type";
    public static final String        OAUTH_ACCESS_TOKEN_CREATE_TIME = "access_token_create_time";
    public static final String        OAUTH_ACCESS_TOKEN_EXPIRE_TIME = "expires_in";
    public static final String        ENDPOINT_MAP                  = "restEndPointMap";
    /**
     * Logical table names for reads and relation lookups. getEndPointUrl prefixes them with
     * /table/ because none of them starts with x_ or u_.
     */
    public static final String        ENDPOINT_SYS_USER             = "sys_user";
    public static final String        ENDPOINT_SYS_USER_GROUP       = "sys_user_group";
    public static final String        ENDPOINT_SYS_USER_HAS_GROUP   = "sys_user_grmember";
    public static final String        ENDPOINT_SYS_USER_ROLE        = "sys_user_role";
    public static final String        ENDPOINT_SYS_USER_HAS_ROLE    = "sys_user_has_role";
    public static final String        ENDPOINT_SYS_USER_ROLE_CONTAINS = "sys_user_role_contains";
    public static final String        ENDPOINT_SYS_GROUP_HAS_ROLE   = "sys_group_has_role";
    public static final String        ENDPOINT_SYS_AUDIT_DELETE     = "sys_audit_delete";
    /**
     * Import-set table names. They start with x_, so getEndPointUrl routes them under /import/.
     * The names ending in _d are used by the remove and delete paths.
     */
    public static final String        ENDPOINT_IMPORTSET_SYS_USER   = "x_sapo_iiq_connect_sysuser";
    public static final String        ENDPOINT_IMPORTSET_SYS_USER_HAS_GROUP = "x_sapo_iiq_connect_sysusergrmember";
    public static final String        ENDPOINT_IMPORTSET_SYS_USER_HAS_ROLE = "x_sapo_iiq_connect_sysuserhasrole";
    public static final String        ENDPOINT_IMPORTSET_SYS_USER_HAS_GROUP_D = "x_sapo_iiq_connect_sysusergrmember_d";
    public static final String        ENDPOINT_IMPORTSET_SYS_USER_HAS_ROLE_D = "x_sapo_iiq_connect_sysuserhasrole_d";
    public static final String        ENDPOINT_IMPORTSET_SYSUSERGROUP_D = "x_sapo_iiq_connect_sysusergroup_d";
    public static final String        ENDPOINT_IMPORTSET_SYSUSER_D  = "x_sapo_iiq_connect_sysuser_d";
    public static final String        ENDPOINT_IMPORTSET_SYS_USER_GROUP = "x_sapo_iiq_connect_sysusergroup";
    public static final String        ENDPOINT_IMPORTSET_SYS_GROUP_HAS_ROLE = "x_sapo_iiq_connect_sysgrouphasrole";
    public static final String        ENDPOINT_IMPORTSET_SYS_GROUP_HAS_ROLE_DELETE = "x_sapo_iiq_connect_sysgrouphasrole_d";
    /**
     * Import-set names used when serviceNowVersion is Eureka. They start with u_, so they are also
     * routed under /import/.
     */
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_USER = "u_sailpointsysuser";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_USER_GROUP = "u_sailpointsysusergroup";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_GROUP_HAS_ROLE = "u_sailpointsysgrouphasrole";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_GROUP_D = "u_sailpointsysusergrmember_d";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_GROUP_HAS_ROLE_DELETE = "u_sailpointsysgrouphasrole_d";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYSUSER_D = "u_sailpointsysuser_d";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYSUSERGROUP_D = "u_sailpointsysusergroup_d";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_GROUP = "u_sailpointsysusergrmember";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_ROLE = "u_sailpointsysuserhasrole";
    public static final String        ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_ROLE_D = "u_sailpointsysuserhasrole_d";
    public static final String         ENDPOINT_OAUTH                = "oauth_token";
    /**
     * Token path used by getAccessToken when the endpoint map has no oauth_token entry.
     */
    public static final String        ENDPOINT_DEFAULT_OAUTH        = "/oauth_token.do";
    public static final String         SPACE                         = " ";
    public static final String        SLASH                         = "/";
    public static final String        COMMA                         = ",";
    public static final String        FALSE                         = "false";
    public static final String        TRUE                          = "true";
    public static final String        UTF8                          = "UTF-8";
    /**
     * Accepts a local part of letters, digits, underscore, hyphen, apostrophe or plus, optionally
     * in dot-separated pieces, then @, then dot-separated domain labels ending in a label of at
     * least two letters.
     */
    private static final String        EMAIL_PATTERN                 = "^[_A-Za-z0-9-\\'+]+(\\.[_A-Za-z0-9-']+)*@[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    private static final String        DATE_FORMAT                   = "yyyy-MM-dd";
    private static final String        TIME_FORMAT                   = "HH:mm:ss";
    public static final String        DOT                           = ".";
    /**
     * Joiners for ServiceNow encoded queries. The caret ANDs two conditions.
     * cacheUsersForAddedEntitlement looks for all three before schema attribute names when it
     * rewrites the account filter.
     */
    public static final String        AND                           = "^";
    public static final String        OR                            = "^OR";
    public static final String        OR_FILTER                     = "^NQ";
    public static final String        EQUAL                         = "=";
    public static final String        GREATER                       = ">";
    /**
     * Query parameters of the ServiceNow Table API that are added to GetRecordsRequest instances.
     */
    public static final String        URL_REQUEST_PARAM_MAP         = "requestParamMap";
    public static final String        URL_SYSPARAM_QUERY            = "sysparm_query";
    public static final String        URL_SYSPARAM_DISPLAY_VALUE    = "sysparm_display_value";
    public static final String        URL_SYSPARAM_EXCLUDE_REF_LINK = "sysparm_exclude_reference_link";
    public static final String        URL_SYSPARAM_FIELDS           = "sysparm_fields";
    public static final String        URL_SYSPARAM_LIMIT            = "sysparm_limit";
    public static final String        URL_SYSPARAM_VIEW             = "sysparm_view";
    public static final String        URL_SYSPARAM_OFFSET           = "sysparm_offset";
    public static final String        URL_SYSPARAM_UPDATED_ON       = "sys_updated_on";
    public static final String        URL_TABLENAME                 = "tablename";
    public static final String        REQUEST_HEADER_ACCEPT         = "Accept";
    public static final String        REQUEST_HEADER_CONTENT_TYPE   = "Content-Type";
    public static final String        HEADER_VALUE_ACCEPT           = "application/json";
    public static final String         REQUEST_HEADER_AUTHORIZATION  = "Authorization";
    /**
     * Token type used in the Authorization header when no token_type is stored.
     */
    public static final String        HEADER_VALUE_AUTHORIZATION    = "Bearer";
    public static final String        ATTR_USER_NAME                = "user_name";
    public static final String        ATTR_NAME                     = "name";
    public static final String        ATTR_ACTIVE                   = "active";
    public static final String        ATTR_EUREKA_ACTIVE            = "u_active";
    public static final String        ATTR_LOCKED_OUT               = "locked_out";
    public static final String        ATTR_EUREKA_LOCKED_OUT        = "u_locked_out";
    public static final String        ATTR_SYS_ID                   = "sys_id";
    public static final String        ATTR_GROUPS                   = "groups";
    public static final String        ATTR_ROLES                    = "roles";
    public static final String         ATTR_RESULT                   = "result";
    /**
     * Dotted names ask the Table API for a field of the referenced record, for example the sys_id
     * of the role a membership row points to.
     */
    public static final String        ATTR_ROLE_NAME                = "role.name";
    public static final String        ATTR_USER_SYS_ID              = "user.sys_id";
    public static final String        ATTR_ROLE_SYS_ID              = "role.sys_id";
    public static final String        ATTR_GROUP_SYS_ID             = "group.sys_id";
    public static final String        ATTR_INHERITED                = "inherited";
    public static final String        ATTR_GRANTED_BY               = "granted_by";
    public static final String        ATTR_CONTAINS_SYS_ID          = "contains.sys_id";
    public static final String        ATTR_ERROR                    = "error";
    public static final String        ATTR_ERROR_MESSAGE            = "error_message";
    public static final String        ATTR_STATUS_MESSAGE           = "status_message";
    public static final String        ATTR_USER_SYS_UID             = "user_sys_id";
    public static final String        ATTR_EUREKA_SYS_UID           = "u_sys_id";
    /**
     * Fixed value that create writes into the sys id field of a new import row, since the new
     * record has no sys_id yet.
     */
    public static final String        ATTR_SYS_UID_VALUE            = "11111";
    public static final String        ATTR_STATUS                   = "status";
    public static final String        ATTR_INSERTED                 = "inserted";
    public static final String        ATTR_UPDATED                  = "updated";
    private static final String        ATTR_GROUP_SYS_UID            = "group_sys_id";
    /**
     * Prefix added to field names for Eureka import sets, so email becomes u_email.
     */
    public static final String        ATTR_EUREKA_PREFIX            = "u_";
    public static final String         ATTR_EMAIL                    = "email";
    public static final String        ATTR_MESSAGE                  = "message";
    /**
     * Exact error message text compared against error.message in responses to tell an empty result
     * from other failures.
     */
    public static final String        ATTR_RECORD_NOT_FOUND          = "No Record found";
    /**
     * Attribute name for the password in provisioning items. The asterisks are stripped with
     * replaceAll to get the field name password.
     */
    public static final String        ATTR_USER_PASSWORD             = "*password*";
    /**
     * Option key read by setPassword. A true value sends password_needs_reset=true, and a false
     * value sends false.
     */
    public static final String        ATTR_PREEXPIRE                 = "preExpire";
    public static final String        ATTR_PASSWORD_NEED_RESET       = "password_needs_reset";
    public static final String        ATTR_IGNORE                    = "ignored";
    public static final String        JSON_ATTR_VALUE                = "value";
    public static final String        JSON_ATTR_DISPLAY_VALUE        = "display_value";
    public static final String        JSON_ATTR_ALL                  = "all";
    public static final String        JSON_ATTR_USER                 = "user";
    public static final String        JSON_ATTR_GROUP                = "group";
    public static final String        JSON_ATTR_ROLE                 = "role";
    public static final String        JSON_ATTR_EUREKA_USER          = "u_user";
    public static final String        JSON_ATTR_EUREKA_GROUP         = "u_group";
    public static final String        JSON_ATTR_EUREKA_ROLE          = "u_role";
    public static final String        JSON_ATTR_CONTENT              = "content";
    private static final String        DETAIL                         = "detail";
    /**
     * Detail text that, together with NO_RECORD_FOUND, marks a query that matched no rows.
     * getNextBlock and initializeCache treat this pair differently from other errors.
     */
    private static final String        DETAIL_MESSAGE                 = "Records matching query not found. Check query parameter or offset parameter";
    private static final String        NO_RECORD_FOUND                = "No Record found";
    public static final String        CONFIG_DELTA_AGGREGATION       = "deltaAggregation";
    /**
     * Key under which the UTC start time of the last full or delta account aggregation is kept.
     * Its presence switches isDeltaEnabled on.
     */
    public static final String        CONFIG_LAST_AGGREGATION_DATE_TIME = "lastAggrgationDateTime";
    /**
     * Field of sys_audit_delete rows that holds the deleted record as XML.
     */
    public static final String        XML_PAYLOAD                    = "payload";
    /**
     * Flags set to true on the partial records that getConnectionModifiedUsers builds for changed
     * users.
     */
    private static final String        INCOMPLETE                     = "incomplete";
    private static final String        FINAL_UPDATE                   = "finalUpdate";
    private static final String        UNIVERSAL_TIME_COORDINATED     = "UTC";

    /**
     * Captures the log levels once, so the guarded debug calls in every method test a field
     * instead of the logger.
     */
    public ServiceNowConnector()
    {
        getLoggingInfo();
    }

    /* Paged Iterator Class */

    private class PagedIterator implements Iterator<Map<String, Object>>
    {
        /**
         * Iterator over the current page list. hasNext sets it to null at the end, after which
         * hasNext keeps returning false.
         */
        private Iterator<Map<String, Object>> objectIterator;
        /**
         * The record most recently returned by next. hasNext sets it to null at the end.
         */
        Map<String, Object>                    obj;

        public PagedIterator(Iterator<Map<String, Object>> it)
        {
            objectIterator = it;
        }

        /* Method to check if there are more records */

        @Override
        public boolean hasNext()
        {
            // When the current page is used up, fetches the next one while _offset shows more
            // pages, and in delta mode tops it up or replaces it with partial records for changed
            // users. When no records and no pending users remain, it ends the iteration and, for
            // accounts, saves the start time for the next delta run. Any failure closes the client
            // before the exception is passed on.
            if (objectIterator != null && !objectIterator.hasNext())
            {
                GetRecordsRequest request = null;
                List<Map<String, Object>> _returnList = new ArrayList<Map<String, Object>>();
                try
                {
                    // A non-null _offset means the previous response was a full page, so another
                    // request is needed.
                    if (_offset != null)
                    {
                        // createQueryRequest puts the current _offset into the request, and
                        // getNextBlock moves _offset on or sets it to null after the last page.
                        request = createQueryRequest();
                        _returnList = getNextBlock(request);
                        if (isDeltaEnabled())
                        {
                            // A page shorter than _pageSize is the last one, so pending users fill
                            // the remaining slots. For example, with a page size of 1000 and 998
                            // records, two partial records are added.
                            if (!_returnList.isEmpty() && _returnList.size() < _pageSize.intValue())
                                _returnList = getConnectionModifiedUsers(_returnList);
                            // This is just to check and add the user whose entitlement has been removed
                            // and incremental aggregation will not be able to return it as this is not
                            // there in source application.
                            // Also this will check the condition that this block will be called only when
                            // aggregation has completed through the complete aggregaton.
                            if (_offset == null && !connectionModifiedUsers.isEmpty())
                            {
                                if (_returnList.isEmpty())
                                    _returnList = getConnectionModifiedUsers(_returnList);
                            }
                        }
                    }
                    else
                    {
                        // This is just to check and add the user whose entitlement has been removed
                        // and incremental aggregation will not be able to return it as this is not
                        // there in source application and aggregation can happen initially on the same call.
                        if (isDeltaEnabled())
                        {
                            // Pages ran out on an earlier call, so the pending changed users are
                            // the only records left to emit. Each call emits up to _pageSize of
                            // them.
                            if (_returnList.isEmpty() && !connectionModifiedUsers.isEmpty())
                                _returnList = getConnectionModifiedUsers(_returnList);
                        }
                    }
                    // Both sources are empty, so iteration ends. The start time is saved only at
                    // this point, so an aggregation that fails midway leaves the previous
                    // benchmark in place.
                    if (_returnList.isEmpty() && connectionModifiedUsers.isEmpty())
                    {
                        obj = null;
                        objectIterator = null;
                        if ("account".equals(getObjectType()))
                        {
                            if (isDebugEnabled)
                                log.debug("Saved last aggegation date and time in app. config " + aggregationStartTime);
                            // The next delta query asks for sys_updated_on at or after this value.
                            // Because it was captured before the first page was fetched, records
                            // changed during this run are picked up again next time.
                            setConnectorState(CONFIG_LAST_AGGREGATION_DATE_TIME, aggregationStartTime);
                            saveConnectorState();
                        }
                        return false;
                    }
                }
                catch (ConnectorException e)
                {
                    if (isErrorEnabled)
                        log.error("Aggregation failed. Object type: " + getObjectType() + " . " + e.getMessage(), e);
                    // Releases the session and closes the REST client so a failed aggregation does
                    // not keep the connection.
                    close();
                    throw e;
                }
                catch (Exception e)
                {
                    ConnectorException ex = new ConnectorException("Aggregation failed. Object type: " + getObjectType() + " . " + e.getMessage(), e);
                    if (isErrorEnabled)
                        log.error(ex.getMessage(), ex);
                    close();
                    throw ex;
                }

                // The new page list may be empty here, in which case hasNext returns false even
                // though pending users may remain.
                objectIterator = _returnList.iterator();

                return (null != objectIterator) && objectIterator.hasNext();
            }

            return (null != objectIterator) && objectIterator.hasNext();
        }

        /* Method to return the next record */

        @Override
        public Map<String, Object> next()
        {
            // Removes the returned record from the page list through the iterator, so the list
            // does not keep records that were already handed out.
            obj = objectIterator.next();
            if (obj != null)
                remove();
            return obj;
        }

        @Override
        public void remove()
        {
            objectIterator.remove();
        }
    }

    /**
     * Makes snowClient ready for the configured authentication type. With Basic, the client is
     * built once and reused. With OAuth2, the token is checked on every call, fetched again when
     * missing or expired, and the client is rebuilt whenever the token changes so its
     * Authorization header carries the new one. _authType must be set by getConfigParam first.
     */
    private void getRestService()
    {
        if (isDebugEnabled)
            log.debug("Entering getRestService()...");

        // A Basic client with a non-null snowClient falls through both branches, so an existing
        // client is kept as it is.
        if (snowClient == null && _authType.equals(AUTH_BASIC))
            snowClient = new ServiceNowRestClient(getUri(), _username.trim(), _password.trim(), _serviceNowAPIVersion, _serviceNowContextUrl, createHeaders());
        else if (_authType.equals(AUTH_OAUTH2))
        {
            boolean isTokenChangeDetected = false;
            // Validate the access token available in application configuration.
            if (!performOAuthValidation())
            {
                // Request to get access token is generated if access token expired.
                getAccessToken();
                isTokenChangeDetected = true;
            }
            // Creating new connection only when either client is null or access token has been refreshed.
            if (snowClient == null || isTokenChangeDetected)
            {
                // Release the client which is currently holding the connection, so that new connection with new token can be created.
                releaseClient();
                // No username or password is passed. Authentication comes only from the Bearer
                // header that createHeaders builds from _accessToken.
                snowClient = new ServiceNowRestClient(getUri(), null, null, _serviceNowAPIVersion, _serviceNowContextUrl, createHeaders());
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting getRestService()...");
    }

    /**
     * Converts the configured URL. A syntax error becomes an InvalidConfigurationException that
     * includes the URL.
     */
    private URI getUri()
    {
        if (isDebugEnabled)
            log.debug("Entering getUri()...");
        URI uri = null;
        try
        {
            uri = new URI(_url);
        }
        catch (URISyntaxException e)
        {
            // Passes the URISyntaxException on as the cause, so its position details are kept in
            // the log.
            throw new InvalidConfigurationException("The URL " + _url + " is faulty. " + e.getMessage(), "Make sure the ServiceNow URL is correct as per the URI (Uniform Resource Identifiers) standards.", e);
        }
        if (isDebugEnabled)
            log.debug("Exiting getUri()...");
        return uri;
    }

    /**
     * Builds the headers for every request of the shared client: JSON for Accept and Content-Type,
     * plus an Authorization header. Basic adds one only when both username and password are
     * present. OAuth2 always adds one, even if _accessToken is null.
     */
    private List<Header> createHeaders()
    {
        if (isDebugEnabled)
            log.debug("Entering createHeaders()...");
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader(REQUEST_HEADER_ACCEPT, HEADER_VALUE_ACCEPT));
        headers.add(new BasicHeader(REQUEST_HEADER_CONTENT_TYPE, HEADER_VALUE_ACCEPT));

        if (_authType != null)
        {
            if (_authType.equals(AUTH_BASIC))
            {
                if (isDebugEnabled)
                    log.debug("Creating headers for " + AUTH_BASIC + " Authentication.");
                if (_username != null && _password != null)
                {
                    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(_username, _password);
                    // BasicScheme.authenticate encodes the credentials as UTF-8 and produces a
                    // Basic Authorization header. The false value marks it as a server header
                    // rather than a proxy header.
                    Header auth = BasicScheme.authenticate(creds, UTF8, false);
                    headers.add(auth);
                }
            }
            else if (_authType.equals(AUTH_OAUTH2))
            {
                // The token type is read from connector configuration, not from _tokenType. When
                // it is blank, a token abc gives the header value "Bearer abc".
                String tokenType = getString(OAUTH_TOKEN_TYPE);
                if (isNullOrEmpty(tokenType))
                    tokenType = HEADER_VALUE_AUTHORIZATION;
                headers.add(new BasicHeader(REQUEST_HEADER_AUTHORIZATION, tokenType + SPACE + _accessToken));
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting createHeaders()...");
        return headers;
    }

    /**
     * Builds the form parameters for a refresh_token grant, using the client id and secret. It
     * returns null when an access token is already present or no refresh token is available, and
     * logs an error in the second case.
     */
    private List<NameValuePair> createOAuthParams()
    {
        if (isDebugEnabled)
            log.debug("Entering createOAuthParams()...");
        List<NameValuePair> postParameters = null;
        if (isNullOrEmpty(_accessToken))
        {
            if (!isNullOrEmpty(_refreshToken))
            {
                if (isDebugEnabled)
                    log.debug("Access token is empty/expired. Creating request to get access token using Refresh Token.");
                postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair(OAUTH_GRANT_TYPE, OAUTH_REFRESH_TOKEN));
                postParameters.add(new BasicNameValuePair(OAUTH_REFRESH_TOKEN, _refreshToken));
                postParameters.add(new BasicNameValuePair(OAUTH_CLIENT_ID, _clientId));
                postParameters.add(new BasicNameValuePair(OAUTH_CLIENT_SECRET, _clientSecret));
            }
            else if (isErrorEnabled)
                log.error("Refresh token is null/empty.");
        }
        if (isDebugEnabled)
            log.debug("Exiting createOAuthParams()...");
        return postParameters;
    }

    /**
     * Whitespace counts as empty, so both null and "  " return true, while " a " returns false.
     */
    public static boolean isNullOrEmpty(String str)
    {
        if (str == null)
            return true;
        else
            return (str.trim().length() == 0);
    }

    /**
     * A null collection counts as empty, so callers can test lists that the lookup methods return
     * as null.
     */
    public static boolean isEmpty(Collection collection)
    {
        return collection != null ? collection.isEmpty() : true;
    }

    /**
     * A null map counts as empty. getEndPointUrl and getRequestParam rely on this for their lazily
     * loaded maps.
     */
    public static boolean isEmpty(Map map)
    {
        return map != null ? map.isEmpty() : true;
    }

    /**
     * Reads and checks all connection settings, and throws InvalidConfigurationException when a
     * required value is missing or out of range. Every public operation calls it first, so
     * configuration changes take effect on the next call. It ends by loading the request
     * parameters through getRequestParam.
     */
    private void getConfigParam()
    {
        if (isDebugEnabled)
            log.debug("Entering getConfigParam()...");
        String ServiceNowUrl = getString(SERVICENOW_URL);
        if (isNullOrEmpty(ServiceNowUrl))
            throw new InvalidConfigurationException("ServiceNow URL is required.", null, null);
        else
            _url = ServiceNowUrl.trim();
        if (isDebugEnabled)
            log.debug("ServiceNow URL used is " + _url);

        _authType = getString(SERVICENOW_AUTH_TYPE);

        // The comparison is case-sensitive, so only Basic or OAuth2 exactly are accepted, and
        // anything else, including a blank value, fails in the final else.
        if (!isNullOrEmpty(_authType) && _authType.equals(AUTH_BASIC))
        {
            _username = getString(SERVICENOW_USER);
            _password = getString(SERVICENOW_PASSWORD);
            // Only the username is required for Basic. A blank password is still accepted here.
            if (isNullOrEmpty(_username))
                throw new InvalidConfigurationException("Username is required.", null, null);
        }
        else if (!isNullOrEmpty(_authType) && _authType.equals(AUTH_OAUTH2))
        {
            _refreshToken = getString(SERVICENOW_REFRESH_TOKEN);
            if (isNullOrEmpty(_refreshToken))
                throw new InvalidConfigurationException("Refresh Token is required.", null, null);
            _clientId = getString(SERVICENOW_CLIENT_ID);
            if (isNullOrEmpty(_clientId))
                throw new InvalidConfigurationException("Client ID is required.", null, null);
            _clientSecret = getString(SERVICENOW_CLIENT_SECRET);
            if (isNullOrEmpty(_clientSecret))
                throw new InvalidConfigurationException("Client Secret is required.", null, null);
        }
        else
            throw new InvalidConfigurationException("Invalid authentication type is detected.", "Provide either " + AUTH_OAUTH2 + " or " + AUTH_BASIC + " as an authentication type.", null);

        // A configured value of 0 or 20000 fails with the range message, while an absent value
        // becomes 1000.
        _pageSize = getInt(SERVICENOW_PAGE_SIZE, SERVICENOW_DEFAULT_PAGE_SIZE);
        if (_pageSize != null && (_pageSize < MIN_PAGE_SIZE || _pageSize > MAX_PAGE_SIZE))
            throw new InvalidConfigurationException("Invalid Page size " + _pageSize + ".", "Page size must be in the range from 1 to 10,000.", null);

        _manageRolesForGroups = getBoolean(SERVICENOW_MANAGE_ROLES_FOR_GROUPS);

        _serviceNowAPIVersion = getString(SERVICENOW_REST_API_VERSION);

        _serviceNowVersion = getString(SERVICENOW_VERSION);
        _accountFilter = getString(SERVICENOW_ACCOUNT_FILTER);
        _groupFilter = getString(SERVICENOW_GROUP_FILTER);
        _roleFilter = getString(SERVICENOW_ROLE_FILTER);
        _manageInheritedRole = getBoolean(SERVICENOW_MANAGE_INHERITED_ROLE);
        // Read before the defaults below are applied. Values of zero or less are replaced by 10
        // further down.
        int poolSize = getInt(SESSION_POOL_SIZE, MIN_SESSION_POOL_SIZE);
        int retryCount = getInt(SESSION_RETRY_COUNTER, MIN_SESSION_RETRY_COUNTER);

        // Fuji is the default version, so Eureka behaviour happens only when serviceNowVersion
        // names it explicitly.
        if (isNullOrEmpty(_serviceNowVersion))
            _serviceNowVersion = SERVICENOW_VERSION_FUJI;

        if (isNullOrEmpty(_serviceNowAPIVersion))
            _serviceNowAPIVersion = SERVICENOW_DEFAULT_REST_API_VERSION;

        _serviceNowContextUrl = getString(SERVICENOW_CONTEXT_URL);
        
        if (isNullOrEmpty(_serviceNowContextUrl))
            _serviceNowContextUrl = SERVICENOW_DEFAULT_CONTEXT_URL;
        
        // This value is overwritten by the next getEndPointUrl call, which sets the prefix from
        // the endpoint name.
        _serviceNowTableApi = getString(SERVICENOW_TABLE);
        
        if (isNullOrEmpty(_serviceNowTableApi))
            _serviceNowTableApi = SERVICENOW_DEFAULT_TABLE_API;
        
        sessionPoolSize = (poolSize <= 0) ? MIN_SESSION_POOL_SIZE : poolSize;
        sessionRetryCount = (retryCount <= 0) ? MIN_SESSION_RETRY_COUNTER : retryCount;
        
        getRequestParam();
        if (isDebugEnabled)
            log.debug("Exiting getConfigParam()...");
    }
    
    /**
     * Turns a logical table name into a request path. It looks the name up in the optional
     * endpoint map, falls back to the name itself, and prefixes /import/ for names starting with
     * x_ or u_, or /table/ otherwise. For example, sys_user gives /table/sys_user. As a side
     * effect it sets _serviceNowTableApi, which later cache code compares against.
     */
    private String getEndPointUrl(String endPointUrl)
    {
        if (isDebugEnabled)
            log.debug("Entering getEndPointUrl()...");
        String url = null;
        
        // The map is loaded from configuration only while it is still empty, so it is read once
        // per instance unless it was configured empty.
        if (isEmpty(_restEndPointMap) && config != null)
            _restEndPointMap = (Map) config.getAttribute(ENDPOINT_MAP);
        if (!isEmpty(_restEndPointMap) && !isNullOrEmpty(endPointUrl))
            url = _restEndPointMap.get(endPointUrl);
        
        if (isNullOrEmpty(url))
            url = endPointUrl;
        
        // The prefix is chosen from the logical name, not from a mapped replacement, so a mapped
        // path for sys_user still goes under /table/.
        _serviceNowTableApi = SERVICENOW_DEFAULT_TABLE_API;
        if (endPointUrl.startsWith("x_") || endPointUrl.startsWith("u_"))
            _serviceNowTableApi = SERVICENOW_DEFAULT_IMPORT_API;
        
        url = _serviceNowTableApi + url;
        
        if (isDebugEnabled)
            log.debug("Enpoint URL is : " + url);
        
        if (isDebugEnabled)
            log.debug("Exiting getEndPointUrl()...");
        return url;
    }
    
    /**
     * Copies display value, fields, view and reference-link settings from the requestParamMap
     * attribute. Display value defaults to true, which parseJsonToMap relies on when it chooses
     * between value and display_value.
     */
    private void getRequestParam()
    {
        if (isDebugEnabled)
            log.debug("Entering getRequestParam()...");
        if (isEmpty(_requestParamMap) && config != null)
            _requestParamMap = (Map) config.getAttribute(URL_REQUEST_PARAM_MAP);
        // When the map is empty, the fields keep the values from the previous call on this
        // instance.
        if (!isEmpty(_requestParamMap))
        {
            _sysparmDisplayValue = _requestParamMap.get(URL_SYSPARAM_DISPLAY_VALUE);
            _sysparmFields = _requestParamMap.get(URL_SYSPARAM_FIELDS);
            _sysparmView = _requestParamMap.get(URL_SYSPARAM_VIEW);
            _sysparmExcludeReferenceLink = _requestParamMap.get(URL_SYSPARAM_EXCLUDE_REF_LINK);
        }
        if (isNullOrEmpty(_sysparmDisplayValue))
            _sysparmDisplayValue = TRUE;
        if (isDebugEnabled)
            log.debug("Exiting getRequestParam()...");
    }
    
    /**
     * Returns true when a stored or cached access token exists and has not expired. Otherwise it
     * clears the token and its create time and returns false, which makes getRestService request a
     * new token.
     */
    private boolean performOAuthValidation()
    {
        if (isDebugEnabled)
            log.debug("Entering performOAuthValidation()...");
        boolean isTokenVaild = true;
        // Get the access token from application configuration, if access token is empty.
        if (isNullOrEmpty(_accessToken))
            _accessToken = getString(OAUTH_ACCESS_TOKEN);
        // Only a non-empty token is checked, so a missing token goes straight to the invalid
        // branch below.
        if (!isNullOrEmpty(_accessToken))
        {
            if (!isValidAccessToken())
            {
                _accessToken = null;
                if (isDebugEnabled)
                    log.debug("Access token is expired. Creating a request to get fresh token.");
            }
            else if (isDebugEnabled)
                log.debug("Access token is valid.");
        }
        // Clears the create time as well, so the next validity check reloads it instead of pairing
        // an old time with a new token.
        if (isNullOrEmpty(_accessToken))
        {
            _accessTokenCreateTime = null;
            isTokenVaild = false;
        }
        if (isDebugEnabled)
            log.debug("Exiting performOAuthValidation()...");
        return isTokenVaild;
    }

    /**
     * Decides whether the token is still inside its lifetime. Create time and expires_in are
     * loaded from connector state when the fields are empty, and the token is invalid if either is
     * missing.
     */
    public boolean isValidAccessToken()
    {
        if (isDebugEnabled)
            log.debug("Entering isValidAccessToken()...");
        boolean isValidToken = false;
        if (isDebugEnabled)
            log.debug("Checking Access Token Validity...");
        if (isNullOrEmpty(_accessTokenCreateTime))
            _accessTokenCreateTime = getString(OAUTH_ACCESS_TOKEN_CREATE_TIME);
        if (isNullOrEmpty(_accessTokenExpiresIn))
            _accessTokenExpiresIn = getString(OAUTH_ACCESS_TOKEN_EXPIRE_TIME);
        if (!isNullOrEmpty(_accessTokenCreateTime) && !isNullOrEmpty(_accessTokenExpiresIn))
        {
            // expires_in is in seconds and the create time in milliseconds. With a create time of
            // 1,000,000 and expires_in of 1800, the token is valid while the current time is below
            // 1,000,000 + 1,800,000 = 2,800,000. A non-numeric value throws NumberFormatException.
            int expireTime = Integer.parseInt(_accessTokenExpiresIn);
            long createTime = Long.parseLong(_accessTokenCreateTime);
            long expireTimeLong = expireTime * 1000L;
            long currentTime = System.currentTimeMillis();
            // If current time is less than the sum of access token create time and expire time of access token.
            if (currentTime < createTime + expireTimeLong)
                isValidToken = true;
        }
        if (isDebugEnabled)
            log.debug("Exiting isValidAccessToken()...");
        return isValidToken;
    }

    /**
     * Requests a new access token with the refresh token and client credentials, using a
     * short-lived client. It then stores the token type, token, lifetime and create time in the
     * fields and, outside testConnection, in connector state. The client is always released and
     * closed in the finally block, and a close failure is only logged.
     */
    private void getAccessToken()
    {
        if (isDebugEnabled)
            log.debug("Entering getAccessToken()...");
        String oAuthUrl = null;
        CreateResponse response = null;
        if (isEmpty(_restEndPointMap) && config != null)
            _restEndPointMap = (Map) config.getAttribute(ENDPOINT_MAP);
        if (!isEmpty(_restEndPointMap))
            oAuthUrl = _restEndPointMap.get(ENDPOINT_OAUTH);
        if (isNullOrEmpty(oAuthUrl))
            oAuthUrl = ENDPOINT_DEFAULT_OAUTH;
        // Save the current time when we are creating new access token.
        _accessTokenCreateTime = Long.toString(System.currentTimeMillis());
        // This local client hides the snowClient field, so the shared client is not touched by the
        // token request.
        ServiceNowRestClient snowClient = null;
        try
        {
            // Built without credentials, API version, context URL or headers. The grant parameters
            // in the body carry the client id and secret.
            snowClient = new ServiceNowRestClient(getUri(), null, null, null, null, null);
            // During testConnection no pooled session is taken, so the finally block also skips
            // releasing one.
            if (!isTestConnection)
                snowClient.sessionPool  = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
            CreateRequest request = new CreateRequest(oAuthUrl, null);
            List<NameValuePair> oAuthParam = createOAuthParams();
            request.setParams(oAuthParam);
            response = snowClient.createOAuthRequest(request,"");
        }
        finally
        {
            if (snowClient != null)
            {
                if (snowClient.session != null && !isTestConnection)
                    snowClient.sessionPool.releaseSession(snowClient.session);
                try
                {
                    snowClient.close();
                    snowClient = null;
                }
                catch (IOException e)
                {
                    if (log.isWarnEnabled())
                        log.warn("Failed to release the connection held by ServiceNow REST client to recreate access token. " + e.getMessage(), e);
                }
            }
        }
        // A response is read only after the client is closed. A response without token_type,
        // access_token or expires_in fails with a NullPointerException on the get chain.
        if (response != null)
        {
            JsonObject jsonObject = response.getObjectFromRoot();
            _tokenType = jsonObject.get(OAUTH_TOKEN_TYPE).getAsString();
            _accessToken = jsonObject.get(OAUTH_ACCESS_TOKEN).getAsString();
            _accessTokenExpiresIn = jsonObject.get(OAUTH_ACCESS_TOKEN_EXPIRE_TIME).getAsString();
            // Saving into connector state lets later operations reuse the token through getString
            // until isValidAccessToken reports it expired.
            if (!isTestConnection)
            {
                setConnectorState(OAUTH_TOKEN_TYPE, _tokenType);
                setConnectorState(OAUTH_ACCESS_TOKEN, _accessToken);
                setConnectorState(OAUTH_ACCESS_TOKEN_EXPIRE_TIME, _accessTokenExpiresIn);
                setConnectorState(OAUTH_ACCESS_TOKEN_CREATE_TIME, _accessTokenCreateTime);
                saveConnectorState();
                log.info("Saved new Access token and Access Token expiration time = " + _accessTokenExpiresIn + " into app config. Token Creation Time = " + _accessTokenCreateTime);
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting getAccessToken()...");
    }

    /**
     * Checks configuration and connectivity. For Basic, it looks up the configured user in
     * sys_user. For OAuth2, the only remote call is the token request that getRestService makes
     * when no valid token is stored. Any non-connector failure is wrapped in a ConnectorException.
     */
    @Override
    public void testConnection()
    {
        if (isDebugEnabled)
            log.debug("Entering testConnection()...");
        // Keeps getAccessToken from touching the session pool or saving tokens while the
        // connection is only being tested.
        isTestConnection = true;
        try
        {
            getConfigParam();
            getRestService();
            if (_authType.equals(AUTH_BASIC))
            {
                GetRequest request = null;
                String url = getEndPointUrl(ENDPOINT_SYS_USER);
                request = new GetRequest(url);
                request.addParam(URL_SYSPARAM_QUERY, ATTR_USER_NAME + EQUAL + _username);
                // The response body is not inspected, so success means the request completed
                // without the client raising an exception.
                snowClient.get(request, "");
            }
            if (isDebugEnabled)
                log.debug("TestConnection() successful...");
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("TestConnection failed. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting testConnection()...");
    }

    /**
     * Sets a user's password by posting the sys_id and the new password to the user import set,
     * with password_needs_reset when the preExpire option is given. It checks first that the
     * account exists. An error status in the import result becomes an InvalidResponseException,
     * and a committed Result is returned otherwise.
     */
    @Override
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering setPassword()...");
            log.debug("Set password for the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            // Looks the record up by sys_id path only, so a user name passed as the identifier
            // fails here with ObjectNotFoundException.
            checkIfAccountExist(nativeIdentifier);
            JsonObject jsonObj = new JsonObject();
            String endPoint = null;
            if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
            {
                jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                // Stripping the asterisks and adding the prefix gives the field name u_password.
                jsonObj.addProperty(ATTR_EUREKA_PREFIX + ATTR_USER_PASSWORD.replaceAll("\\*", ""), newPassword);

                if (options != null && options.containsKey(ATTR_PREEXPIRE))
                {
                    // The option value is cast to Boolean. Any other type throws
                    // ClassCastException, which the outer catch wraps in a ConnectorException.
                    if ((Boolean) options.get(ATTR_PREEXPIRE))
                        jsonObj.addProperty(ATTR_EUREKA_PREFIX + ATTR_PASSWORD_NEED_RESET, TRUE);
                    else
                        jsonObj.addProperty(ATTR_EUREKA_PREFIX + ATTR_PASSWORD_NEED_RESET, FALSE);

                }
                endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER);
            }
            else
            {
                jsonObj.addProperty(ATTR_USER_SYS_UID, nativeIdentifier);
                jsonObj.addProperty(ATTR_USER_PASSWORD.replaceAll("\\*", ""), newPassword);

                if (options != null && options.containsKey(ATTR_PREEXPIRE))
                {
                    if ((Boolean) options.get(ATTR_PREEXPIRE))
                        jsonObj.addProperty(ATTR_PASSWORD_NEED_RESET, TRUE);
                    else
                        jsonObj.addProperty(ATTR_PASSWORD_NEED_RESET, FALSE);

                }
                endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER);
            }
            if (!isNullOrEmpty(endPoint))
            {
                CreateRequest createRequest = new CreateRequest(endPoint, jsonObj);
                // Posted directly rather than through executeRequest, so isAddGroupRoleFailed and
                // isCreateAccount play no part here.
                CreateResponse createResponse = snowClient.post(createRequest,"");
                if (createResponse != null)
                {
                    // getJsonObject takes the row result object from the import response, where
                    // status reports the outcome for the posted row.
                    JsonObject resultObj = getJsonObject(createResponse);
                    if (resultObj != null)
                    {
                        JsonElement statusObj = resultObj.get(ATTR_STATUS);
                        if (statusObj != null)
                        {
                            String status = statusObj.getAsString();
                            if (status.equals(ATTR_ERROR))
                                throw new InvalidResponseException("Request execution failed. Status: " + status + " , Output: " + resultObj.get(ATTR_ERROR_MESSAGE).getAsString(), null, null);
                        }
                        if (isDebugEnabled)
                            log.debug("Set password completed successfully for the account '" + nativeIdentifier + "'.");
                    }
                }
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to set the password for the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to set the password for the account '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting setPassword()...");
        return result;
    }

    /**
     * Attaches the shared session pool for this URL to the client when it has none yet. Request
     * methods that release sessions expect a pool, so it runs after getRestService and before
     * queries.
     */
    private void holdSession()
    {
        if (isDebugEnabled)
            log.debug("Entering holdSession()...");
        if (snowClient.sessionPool == null)
            snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
        if (isDebugEnabled)
            log.debug("Exiting holdSession()...");
    }

    /**
     * Returns any held session to the pool, closes the client and clears snowClient. Failures are
     * only logged, so close and a token-driven rebuild continue. If close throws, the field keeps
     * the old client.
     */
    private void releaseClient()
    {
        if (isDebugEnabled)
            log.debug("Entering releaseClient()...");
        if (snowClient != null)
        {
            try
            {
                // The session goes back to the pool before the client is closed, while the client
                // still holds it.
                releseSession();
                snowClient.close();
                snowClient = null;
                if (isDebugEnabled)
                    log.debug("Client released successfully...");
            }
            catch (ConnectorException e)
            {
                if (log.isWarnEnabled())
                    log.warn("Failed to release the connection held by ServiceNow REST client. " + e.getMessage(), e);
            }
            catch (Exception e)
            {
                if (log.isWarnEnabled())
                    log.warn("Failed to release the connection held by ServiceNow REST client. " + e.getMessage(), e);
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting releaseClient()...");
    }
    
    /**
     * Gives the client's current session back to the pool. It does nothing when there is no client
     * or no session, which makes it usable in finally blocks after requests that may not have
     * taken one.
     */
    private void releseSession()
    {
        if (isDebugEnabled)
            log.debug("Entering releseSession()...");
         if (snowClient != null && snowClient.session != null)
         {
             snowClient.sessionPool.releaseSession(snowClient.session);
             if (isDebugEnabled)
                 log.debug("Session released successfully...");
         }
         if (isDebugEnabled)
                 log.debug("Exiting releseSession()...");
    }

    /**
     * Releases the REST client and its pooled session. The aggregation paths call it before
     * rethrowing an error.
     */
    @Override
    public void close()
    {
        if (isDebugEnabled)
            log.debug("Entering close()...");
        releaseClient();
        if (isDebugEnabled)
            log.debug("Exiting close()...");
    }
        
    /**
     * Reads one account or group. It first GETs the record by sys_id path, and if ServiceNow
     * replies No Record found, it searches by user_name or name, since the identifier may be a
     * name. The record is mapped through the schema. Accounts then get their roles and groups, and
     * groups get their roles when group roles are managed, each looked up by the resolved sys_id.
     * A blank identifier returns null without any request.
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier)
    {

        if (isDebugEnabled)
        {
            log.debug("Entering read()...");
            log.debug("Read the " + getObjectType() + " '" + nativeIdentifier + "'.");
        }
        Map<String, Object> objectMap = null;
        JsonObject jsonObject = null;
        try
        {
            if (!isNullOrEmpty(nativeIdentifier))
            {
                getConfigParam();
                getRestService();
                holdSession();
                String url = null;
                // The name field used for the fallback search. Accounts search by user_name, and
                // groups switch to name below.
                String name = ATTR_USER_NAME;
                if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
                    url = getEndPointUrl(ENDPOINT_SYS_USER);
                else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                {
                    url = getEndPointUrl(ENDPOINT_SYS_USER_GROUP);
                    name = ATTR_NAME;
                }

                // Builds the path as the table path plus the sys_id, for example
                // /table/sys_user/abc.
                GetRecordsRequest request = new GetRecordsRequest(buildResourcePath(url, nativeIdentifier));
                request.addParam(URL_SYSPARAM_DISPLAY_VALUE, _sysparmDisplayValue);
                GetRecordsResponse response = snowClient.query(request,"");

                if (response == null)
                    throw new InvalidResponseException("Empty response received from ServiceNow.", null, null);

                JsonObject error = response.getError();
                if (error != null)
                {
                    JsonElement message = error.get(ATTR_MESSAGE);

                    // Only the not-found message triggers the name search. Any other error message
                    // fails the read at once.
                    if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                    {
                        if (isDebugEnabled)
                            log.debug("The " + getObjectType() + " with sys_id : " + nativeIdentifier + " not found. Trying to search using " + name + DOT);
                        // In some cases user name instead of sys id is passed.
                        request = new GetRecordsRequest(url);
                        request.addParam(URL_SYSPARAM_DISPLAY_VALUE, _sysparmDisplayValue);
                        // Searches by name, for example user_name=<identifier>. A second not-found
                        // becomes ObjectNotFoundException.
                        request.addParam(URL_SYSPARAM_QUERY, name + EQUAL + nativeIdentifier);
                        response = snowClient.query(request,"");
                        if (response == null)
                            throw new InvalidResponseException("Empty response received from ServiceNow.", null, null);

                        error = response.getError();
                        if (error != null)
                        {
                            message = error.get(ATTR_MESSAGE);
                            if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                                throw new ObjectNotFoundException("The " + getObjectType() + " '" + nativeIdentifier + "' was not found in the ServiceNow instance.", null, null);
                            else
                                throw new InvalidResponseException("Cannot read " + getObjectType() + " '" + nativeIdentifier + "'. " + message.getAsString(), null, null);
                        }
                        JsonArray jsonArray = response.getResults();
                        if (jsonArray != null)
                        {
                            // Only the first match is used. An empty result array makes get(0)
                            // throw, and the outer catch wraps that.
                            JsonElement jsonElement = jsonArray.get(0);
                            if (jsonElement != null)
                                jsonObject = jsonElement.getAsJsonObject();
                        }
                    }
                    else
                        throw new InvalidResponseException("Cannot read " + getObjectType() + " '" + nativeIdentifier + "'. " + message.getAsString(), null, null);
                }
                else
                    jsonObject = response.getResultObject();

                if (jsonObject != null)
                {
                    if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
                    {
                        // The schema decides which fields are copied, so attributes missing from
                        // the account schema never appear in the result.
                        objectMap = parseJsonToMap(jsonObject, config.getSchema(OBJECT_TYPE_ACCOUNT));

                        // After converting JSON to map, as in some cases - user name is passed
                        // So need to get the sys_id of user and get the roles and groups.
                        Object sysIdObj = objectMap.get(ATTR_SYS_ID);
                        if (sysIdObj != null)
                            nativeIdentifier = objectMap.get(ATTR_SYS_ID).toString();

                        // Uses the resolved sys_id, because membership rows point to users by
                        // sys_id even when a name was passed in.
                        List<String> roleList = getUserRole(nativeIdentifier);
                        List<String> groupList = getUserGroup(nativeIdentifier);

                        if (!isEmpty(roleList))
                            objectMap.put(ATTR_ROLES, roleList);
                        if (!isEmpty(groupList))
                            objectMap.put(ATTR_GROUPS, groupList);
                    }
                    else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                    {
                        objectMap = parseJsonToMap(jsonObject, config.getSchema(OBJECT_TYPE_GROUP));
                        if (_manageRolesForGroups)
                        {
                            // The name may have been passed, so use the resolved sys_id.
                            Object groupSysIdObj = objectMap.get(ATTR_SYS_ID);
                            if (groupSysIdObj != null)
                                nativeIdentifier = groupSysIdObj.toString();
                            List<String> roleList = getGroupRole(nativeIdentifier);
                            if (!isEmpty(roleList))
                                objectMap.put(ATTR_ROLES, roleList);
                        }
                    }
                }
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to read the " + getObjectType() + " '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to read the " + getObjectType() + " '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (log.isErrorEnabled())
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting read()...");
        return objectMap;
    }

    /**
     * Collects the sys_ids of a user's roles from sys_user_has_role, one page of _pageSize rows at
     * a time, until getOffset returns null. It returns null when there are none. Errors are logged
     * and never thrown, so read still returns the account without roles when this lookup fails.
     */
    private List<String> getUserRole(String id)
    {
        if (isDebugEnabled)
            log.debug("Entering getUserRole()...");
        List<String> roles = null;
        try
        {
            Integer newOffset = null;
            do
            {
                String sysuserRoleUrl = getEndPointUrl(ENDPOINT_SYS_USER_HAS_ROLE);
                GetRecordsRequest request = new GetRecordsRequest(sysuserRoleUrl);
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_ROLE_SYS_ID);
                // Example query: user=abc when inherited roles are managed, otherwise
                // user=abc^inherited=false, because the boolean field is concatenated as false.
                if (_manageInheritedRole)
                    request.addParam(URL_SYSPARAM_QUERY, JSON_ATTR_USER + EQUAL + id);
                else
                    request.addParam(URL_SYSPARAM_QUERY, JSON_ATTR_USER + EQUAL + id + AND + ATTR_INHERITED + EQUAL + _manageInheritedRole);

                request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
                request.addParam(URL_SYSPARAM_OFFSET, (newOffset != null) ? newOffset.toString() : "0");
                GetRecordsResponse response = snowClient.query(request,"");
                // getOffset runs before the error check below. For a user with no roles, the
                // not-found error makes it throw outside delta mode, and the catch turns that into
                // an empty result.
                newOffset = getOffset(response, newOffset);

                if (response != null)
                {
                    JsonObject error = response.getError();
                    if (error != null)
                    {
                        JsonElement message = error.get(ATTR_MESSAGE);

                        if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                        {
                            if (isDebugEnabled)
                                log.debug("No role is attached to the user '" + id + "'.");
                        }
                    }
                    else
                    {
                        JsonArray jsonArray = response.getResults();
                        if (jsonArray != null)
                        {
                            for (JsonElement result : jsonArray)
                            {
                                JsonObject roleObj = result.getAsJsonObject();
                                if (roleObj != null)
                                {
                                    // The role.sys_id field requested above arrives as a plain
                                    // string because only that field is asked for.
                                    String roleId = roleObj.get(ATTR_ROLE_SYS_ID).getAsString();
                                    if (!isNullOrEmpty(roleId))
                                    {
                                        if (roles == null)
                                            roles = new ArrayList<String>();
                                        roles.add(roleId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            while (newOffset != null);
        }
        catch (Exception e)
        {
            // Messages that mention No Record found or 404 mean the user has no roles and are
            // logged at debug level. Anything else is logged as a warning, and the roles collected
            // so far are still returned.
            if (e.getMessage() != null && (e.getMessage().contains(ATTR_RECORD_NOT_FOUND) || e.getMessage().contains(String.valueOf(HttpStatus.SC_NOT_FOUND))))
            {
                if (isDebugEnabled)
                    log.debug("No role attached to the user '" + id + "'.");
            }
            else if (isWarnEnabled)
                log.warn("Read roles failed for the user '" + id + "'. " + e.getMessage(), e);
        }
        if (isDebugEnabled)
        {
            if (!isEmpty(roles))
                log.debug("The user '" + id + "' has membership in these roles : " + roles.toString());
            log.debug("Exiting getUserRole()...");
        }
        return roles;
    }

    /**
     * Collects the sys_ids of a user's groups from sys_user_grmember, page by page, with the same
     * paging and error handling as getUserRole. It returns null when the user has none.
     */
    private List<String> getUserGroup(String id)
    {
        if (isDebugEnabled)
            log.debug("Entering getUserGroup()...");
        List<String> groups = null;
        try
        {
            Integer newOffset = null;
            do
            {
                String sysUserGroupUrl = getEndPointUrl(ENDPOINT_SYS_USER_HAS_GROUP);
                GetRecordsRequest request = new GetRecordsRequest(sysUserGroupUrl);
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_GROUP_SYS_ID);
                request.addParam(URL_SYSPARAM_QUERY, JSON_ATTR_USER + EQUAL + id);
                request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
                request.addParam(URL_SYSPARAM_OFFSET, (newOffset != null) ? newOffset.toString() : "0");
                GetRecordsResponse response = snowClient.query(request,"");
                // As in getUserRole, a not-found error can throw from getOffset, and the catch
                // below treats that as no groups.
                newOffset = getOffset(response, newOffset);

                if (response != null)
                {
                    JsonObject error = response.getError();
                    if (error != null)
                    {
                        JsonElement message = error.get(ATTR_MESSAGE);

                        if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                        {
                            if (isDebugEnabled)
                                log.debug("No group is attached to the user '" + id + "'.");
                        }
                    }
                    else
                    {
                        JsonArray jsonArray = response.getResults();
                        if (jsonArray != null)
                        {
                            for (JsonElement result : jsonArray)
                            {
                                JsonObject groupObj = result.getAsJsonObject();
                                if (groupObj != null)
                                {
                                    String groupId = groupObj.get(ATTR_GROUP_SYS_ID).getAsString();
                                    if (!isNullOrEmpty(groupId))
                                    {
                                        if (groups == null)
                                            groups = new ArrayList<String>();
                                        groups.add(groupId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            while (newOffset != null);
        }
        catch (Exception e)
        {
            if (e.getMessage() != null && (e.getMessage().contains(ATTR_RECORD_NOT_FOUND) || e.getMessage().contains(String.valueOf(HttpStatus.SC_NOT_FOUND))))
            {
                if (isDebugEnabled)
                    log.debug("No group is attached to the user '" + id + "'.");
            }
            else if (isWarnEnabled)
                log.warn("Read groups failed for the user '" + id + "'. " + e.getMessage(), e);
        }
        if (isDebugEnabled)
        {
            if (!isEmpty(groups))
                log.debug("The user '" + id + "' has membership in these groups : " + groups.toString());
            log.debug("Exiting getUserGroup()...");
        }
        return groups;
    }

    /**
     * Collects the sys_ids of roles on a group from sys_group_has_role, page by page, and returns
     * null when there are none. Errors are logged rather than thrown.
     */
    private List<String> getGroupRole(String groupId)
    {
        if (isDebugEnabled)
            log.debug("Entering getGroupRole()...");
        List<String> roles = null;
        try
        {
            Integer newOffset = null;
            do
            {
                String sysuserRoleUrl = getEndPointUrl(ENDPOINT_SYS_GROUP_HAS_ROLE);
                GetRecordsRequest request = new GetRecordsRequest(sysuserRoleUrl);
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_ROLE_SYS_ID);
                // The null constant is concatenated as the text null, giving
                // group=<id>^granted_by=null. The same condition is used in getSysID and
                // initializeCache for this table.
                request.addParam(URL_SYSPARAM_QUERY, JSON_ATTR_GROUP + EQUAL + groupId + AND + ATTR_GRANTED_BY + EQUAL + null);
                request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
                request.addParam(URL_SYSPARAM_OFFSET, (newOffset != null) ? newOffset.toString() : "0");
                GetRecordsResponse response = snowClient.query(request,"");
                newOffset = getOffset(response, newOffset);

                if (response != null)
                {
                    JsonObject error = response.getError();
                    if (error != null)
                    {
                        JsonElement message = error.get(ATTR_MESSAGE);

                        if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                        {
                            if (isDebugEnabled)
                                log.debug("No role is attached to the group '" + groupId + "'.");
                        }
                    }
                    else
                    {
                        JsonArray jsonArray = response.getResults();
                        if (jsonArray != null)
                        {
                            for (JsonElement result : jsonArray)
                            {
                                JsonObject roleObj = result.getAsJsonObject();
                                if (roleObj != null)
                                {
                                    String roleId = roleObj.get(ATTR_ROLE_SYS_ID).getAsString();
                                    if (!isNullOrEmpty(roleId))
                                    {
                                        if (roles == null)
                                            roles = new ArrayList<String>();
                                        roles.add(roleId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            while (newOffset != null);
        }
        catch (Exception e)
        {
            if (e.getMessage() != null && (e.getMessage().contains(ATTR_RECORD_NOT_FOUND) || e.getMessage().contains(String.valueOf(HttpStatus.SC_NOT_FOUND))))
            {
                if (isDebugEnabled)
                    log.debug("No role is attached to the group '" + groupId + "'.");
            }
            else if (isWarnEnabled)
                log.warn("Read groups failed for the user '" + groupId + "'. " + e.getMessage(), e);
        }
        if (isDebugEnabled)
        {
            if (!isEmpty(roles))
                log.debug("The group '" + groupId + "' has these role mebmbers : " + roles.toString());
            log.debug("Exiting getGroupRole()...");
        }
        return roles;
    }

    /**
     * Checks a user's password in two steps. It finds the user_name for the given sys_id with the
     * connector's own credentials, then queries sys_user for that name with a separate client that
     * uses the user's own Basic credentials. The last matching record is returned as a schema map.
     * Non-connector failures become AuthenticationFailedException.
     */
    @Override
    public Map<String, Object> authenticate(String nativeIdentifier, String password)
    {
        if (isDebugEnabled)
            log.debug("Entering authenticate()...");
        String userName = null;
        Map<String, Object> resultMap = null;
        String url = null;
        GetRecordsResponse response = null;
        try
        {
            // Blank identifiers or passwords are rejected before any configuration or network
            // work.
            if (isNullOrEmpty(nativeIdentifier) || isNullOrEmpty(password))
                throw new InvalidConfigurationException("Provide right credentials.", null, null);

            getConfigParam();
            getRestService();
            holdSession();
            url = getEndPointUrl(ENDPOINT_SYS_USER);
            // The identifier is used as a sys_id path. Only user_name is requested, since that is
            // all the second step needs.
            GetRecordsRequest request = new GetRecordsRequest(buildResourcePath(url, nativeIdentifier));
            request.addParam(URL_SYSPARAM_FIELDS, ATTR_USER_NAME);

            response = snowClient.query(request,"");

            if (response != null)
            {
                JsonObject jsonObject = response.getResultObject();

                if (jsonObject != null)
                {
                    JsonElement userNameObj = jsonObject.get(ATTR_USER_NAME);
                    if (userNameObj != null)
                        userName = userNameObj.getAsString();
                }
            }

            if (isNullOrEmpty(userName))
                throw new ObjectNotFoundException("The " + getObjectType() + " '" + nativeIdentifier + "' was not found in the ServiceNow instance.", null, null);

            // These fields now hold the authenticating user's values until getConfigParam reads
            // the configuration again.
            _username = userName;
            _password = password;

            String sysUser = getEndPointUrl(ENDPOINT_SYS_USER);
            GetRecordsRequest validateRequest = new GetRecordsRequest(sysUser);
            validateRequest.addParam(URL_SYSPARAM_QUERY, ATTR_USER_NAME + EQUAL + _username);
            validateRequest.addParam(URL_SYSPARAM_DISPLAY_VALUE, TRUE);

            // The lookup runs with the credentials of the user being authenticated.
            List<Header> userHeaders = new ArrayList<Header>();
            userHeaders.add(new BasicHeader(REQUEST_HEADER_ACCEPT, HEADER_VALUE_ACCEPT));
            userHeaders.add(new BasicHeader(REQUEST_HEADER_CONTENT_TYPE, HEADER_VALUE_ACCEPT));
            // The Authorization header carries the user's own credentials, so the query succeeds
            // only if ServiceNow accepts that password.
            userHeaders.add(BasicScheme.authenticate(new UsernamePasswordCredentials(userName, password), UTF8, false));
            // A separate client is used so the shared snowClient keeps the connector's
            // credentials.
            ServiceNowRestClient userClient = new ServiceNowRestClient(getUri(), userName, password, _serviceNowAPIVersion, _serviceNowContextUrl, userHeaders);
            try
            {
                response = userClient.query(validateRequest,"");
            }
            finally
            {
                // This client has no pool unless the client code attaches one, so the session is
                // released only when both are present, and the client is closed in every case.
                if (userClient.session != null && userClient.sessionPool != null)
                    userClient.sessionPool.releaseSession(userClient.session);
                try
                {
                    userClient.close();
                }
                catch (IOException e)
                {
                    if (log.isWarnEnabled())
                        log.warn("Failed to release the connection held by ServiceNow REST client used for authentication. " + e.getMessage(), e);
                }
            }

            if (response != null)
            {
                JsonObject error = response.getError();
                if (error != null)
                {
                    JsonElement message = error.get(ATTR_MESSAGE);
                    if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                        throw new ObjectNotFoundException("The " + getObjectType() + " '" + nativeIdentifier + "' was not found in the ServiceNow instance.", null, null);
                    else
                        throw new ConnectorException("Request execution failed. Output: " + message, null, null);
                }
                else
                {
                    JsonArray jsonArray = response.getResults();
                    if (jsonArray != null)
                    {
                        // Each result overwrites resultMap, so with several matches the last one
                        // is returned.
                        for (JsonElement result : jsonArray)
                        {
                            JsonObject jsonObject = result.getAsJsonObject();
                            resultMap = parseJsonToMap(jsonObject, config.getSchema(OBJECT_TYPE_ACCOUNT));
                        }
                    }
                }
            }
            // No result, or a schema with no matching values, counts as a failed authentication.
            if (isEmpty(resultMap))
                throw new ConnectorException("Request execution failed.", null, null);
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Authentication failed for the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            // Unexpected failures, such as an HTTP error raised by the user's client, are reported
            // as authentication failures rather than general connector errors.
            AuthenticationFailedException ex = new AuthenticationFailedException("Authentication failed for the account '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting authenticate()...");
        return resultMap;
    }

    /**
     * Creates an account or group through its import set, then adds group and role memberships
     * using the sys_id that the import returns. Memberships that ServiceNow rejects mark only
     * their own item as failed. The new record is read back with read and attached to the Result.
     * Groups get roles only when group roles are managed.
     */
    @Override
    public Result create(String nativeIdentifier, List<Item> items)
    {
        if (isDebugEnabled)
            log.debug("Entering create()...");
        Result result = new Result(Result.Status.Committed);
        Map<String, Object> attrMap = new HashMap<String, Object>();
        String response = "";
        // Makes executeRequest report an error row that carries user_name as
        // ObjectAlreadyExistsException.
        isCreateAccount = true;
        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            List<Item> groupList = new ArrayList<Item>();
            List<Item> roleList = new ArrayList<Item>();

            for (Item item : items)
            {
                String name = item.getName();
                Object value = item.getValue();
                // Items with a null value are ignored entirely, so a create cannot send an
                // explicit blank.
                if (value != null)
                {
                    if (name.equals(ATTR_EMAIL))
                    {
                        // An invalid email stops the whole create before anything is sent.
                        if (!isValidEmail(value.toString()))
                            throw new InvalidRequestException("The email address is invalid.", null, null);
                        else
                            attrMap.put(name, value);
                    }
                    else if (name.equals(ATTR_USER_PASSWORD))
                        attrMap.put(ATTR_USER_PASSWORD.replaceAll("\\*", ""), value);
                    else if (name.equalsIgnoreCase(ATTR_GROUPS))
                        groupList.add(item);
                    else if (name.equalsIgnoreCase(ATTR_ROLES))
                        roleList.add(item);
                    else
                        attrMap.put(name, value);
                }
            }
            // Memberships were set aside above, so only plain attributes and the password go into
            // the import row.
            JsonObject jsonObj = prepareJSONfromMap(attrMap);
            String endPoint = null;
            if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
            {
                if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
                {
                    // The sys id field receives the fixed ATTR_SYS_UID_VALUE because no sys_id
                    // exists yet for the new record.
                    jsonObj.addProperty(ATTR_EUREKA_SYS_UID, ATTR_SYS_UID_VALUE);
                    endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER);
                }
                else
                {
                    jsonObj.addProperty(ATTR_USER_SYS_UID, ATTR_SYS_UID_VALUE);
                    endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER);
                }
            }
            else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
            {
                if (_serviceNowVersion.equals(SERVICENOW_VERSION_EUREKA))
                {
                    jsonObj.addProperty(ATTR_EUREKA_SYS_UID, ATTR_SYS_UID_VALUE);
                    endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER_GROUP);
                }
                else
                {
                    jsonObj.addProperty(ATTR_GROUP_SYS_UID, ATTR_SYS_UID_VALUE);
                    endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER_GROUP);
                }
            }

            if (!isNullOrEmpty(endPoint))
            {
                // executeRequest returns the sys_id for an inserted or updated row, or null for
                // other statuses, in which case no memberships are added.
                response = executeRequest(endPoint, jsonObj);
                if (!isNullOrEmpty(response))
                {
                    if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
                    {
                        if (!isEmpty(groupList))
                        {
                            for (Item groupItem : groupList)
                            {
                                Object groups = groupItem.getValue();
                                // Util.otol turns the item value into a list of strings, so one
                                // item may carry several group ids.
                                List<String> lstGroups = Util.otol(groups);
                                for (String groupId : lstGroups)
                                {
                                    addGroupOnUser(response, groupId);
                                    // executeRequest resets the flag before each post, so this
                                    // reflects only the group just added. A later success does not
                                    // clear a failure already set on the item.
                                    if (isAddGroupRoleFailed)
                                    {
                                        Result itemResult = new Result(Result.Status.Failed);
                                        itemResult.setMessages(new ArrayList<String>(Arrays.asList("Group assignement failed because of group id " + groupId + " is not present on the ServiceNow instance.")));
                                        groupItem.setResult(itemResult);
                                    }
                                }
                            }
                        }
                        if (!isEmpty(roleList))
                        {
                            for (Item roleItem : roleList)
                            {
                                Object roles = roleItem.getValue();
                                List<String> lstRoles = Util.otol(roles);
                                for (String roleId : lstRoles)
                                {
                                    addRoleOnUser(response, roleId);
                                    if (isAddGroupRoleFailed)
                                    {
                                        Result itemResult = new Result(Result.Status.Failed);
                                        itemResult.setMessages(new ArrayList<String>(Arrays.asList("Role assignement failed because of role id " + roleId + " is not present on the ServiceNow instance.")));
                                        roleItem.setResult(itemResult);
                                    }
                                }
                            }
                        }
                    }
                    else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                    {
                        if (_manageRolesForGroups)
                        {
                            if (!isEmpty(roleList))
                            {
                                for (Item roleItem : roleList)
                                {
                                    Object roles = roleItem.getValue();
                                    List<String> lstlRoles = Util.otol(roles);
                                    for (String roleId : lstlRoles)
                                        addRoleOnGroup(response, roleId);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to create the " + getObjectType() + ". " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to create the " + getObjectType() + ". " + e.getMessage(), null, e);
            if (log.isErrorEnabled())
                log.error(ex.getMessage(), ex);
            throw ex;
        }

        // Runs outside the try block, so a read failure propagates without the create error
        // message. If no sys_id came back, read returns null and no object is attached.
        Map<String, Object> resultMap = read(response);
        if (resultMap != null)
            result.setObject(resultMap);

        if (isDebugEnabled)
            log.debug("Exiting create()...");
        return result;
    }

    /**
     * Posts a user and group pair to the membership import set, using u_user and u_group for
     * Eureka. A rejected group reference sets isAddGroupRoleFailed instead of throwing, and
     * callers check that flag.
     */
    private void addGroupOnUser(String sysId, String groupId)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering addGroupOnUser()...");
            log.debug("Adding the group '" + groupId + "' to the user '" + sysId + "'.");
        }
        JsonObject jsonObj = new JsonObject();
        String endPoint = null;
        if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
        {
            endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_GROUP);
            jsonObj.addProperty(JSON_ATTR_EUREKA_USER, sysId);
            jsonObj.addProperty(JSON_ATTR_EUREKA_GROUP, groupId);
        }
        else
        {
            endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER_HAS_GROUP);
            jsonObj.addProperty(JSON_ATTR_USER, sysId);
            jsonObj.addProperty(JSON_ATTR_GROUP, groupId);
        }
        if (!isNullOrEmpty(endPoint))
        {
            // The sys_id that executeRequest returns for the new membership row is not needed
            // here.
            executeRequest(endPoint, jsonObj);
            if (!isAddGroupRoleFailed)
            {
                if (isDebugEnabled)
                    log.debug("The group '" + groupId + "' has been assigned successfully to the user '" + sysId + "'.");
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting addGroupOnUser()...");
    }

    /**
     * Posts a user and role pair to the user-role import set, using u_user and u_role for Eureka.
     * A rejected role reference sets isAddGroupRoleFailed instead of throwing.
     */
    private void addRoleOnUser(String sysId, String roleId)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering addRoleOnUser()...");
            log.debug("Adding the role '" + roleId + "' to the user '" + sysId + "'.");
        }
        JsonObject jsonObj = new JsonObject();
        String endPoint = null;
        if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
        {
            endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_ROLE);
            jsonObj.addProperty(JSON_ATTR_EUREKA_USER, sysId);
            jsonObj.addProperty(JSON_ATTR_EUREKA_ROLE, roleId);
        }
        else
        {
            endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER_HAS_ROLE);
            jsonObj.addProperty(JSON_ATTR_USER, sysId);
            jsonObj.addProperty(JSON_ATTR_ROLE, roleId);
        }

        if (!isNullOrEmpty(endPoint))
        {
            executeRequest(endPoint, jsonObj);
            if (!isAddGroupRoleFailed)
            {
                if (isDebugEnabled)
                    log.debug("The role '" + roleId + "' has been assigned successfully to the user '" + sysId + "'.");
            }
        }

        if (isDebugEnabled)
            log.debug("Exiting addRoleOnUser()...");
    }

    /**
     * Posts a group and role pair to the group-role import set. This import set is not one of the
     * two rejection messages that executeRequest recognises, so an error here throws a
     * ConnectorException.
     */
    private void addRoleOnGroup(String groupId, String roleId)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering addRoleOnGroup()...");
            log.debug("Adding the role '" + roleId + "' to the group '" + groupId + "'.");
        }
        String endPoint = null;
        JsonObject jsonObj = new JsonObject();
        if (_serviceNowVersion.equals(SERVICENOW_VERSION_EUREKA))
        {
            jsonObj.addProperty(JSON_ATTR_EUREKA_GROUP, groupId);
            jsonObj.addProperty(JSON_ATTR_EUREKA_ROLE, roleId);
            endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_GROUP_HAS_ROLE);
        }
        else
        {
            jsonObj.addProperty(JSON_ATTR_GROUP, groupId);
            jsonObj.addProperty(JSON_ATTR_ROLE, roleId);
            endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_GROUP_HAS_ROLE);
        }
        if (!isNullOrEmpty(endPoint))
        {
            executeRequest(endPoint, jsonObj);
            if (isDebugEnabled)
                log.debug("The role '" + roleId + "' has been assigned successfully to the group '" + groupId + "'.");
        }
        if (isDebugEnabled)
            log.debug("Entering addRoleOnGroup()...");
    }

    /**
     * Applies Add, Remove and Set operations to an account or group. Memberships are compared with
     * the current state from read, plain attributes are collected and sent as one import row at
     * the end, and the updated object is read back into the Result. A membership that cannot be
     * added marks its item as failed, while other errors abort the update.
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items)
    {
        if (isDebugEnabled)
            log.debug("Entering update()...");
        Result result = new Result(Result.Status.Committed);
        Map<String, Object> attrMap = new HashMap<String, Object>();

        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            // The current roles and groups come from read, and later decisions compare against
            // this snapshot. Changes made earlier in the same call are not seen by later items.
            Map<String, Object> identifierMap = read(nativeIdentifier);
            List<String> existingRole = (List<String>) identifierMap.get(ATTR_ROLES);
            List<String> existingGroup = (List<String>) identifierMap.get(ATTR_GROUPS);

            for (Item item : items)
            {
                String name = item.getName();
                Object value = item.getValue();

                // The email format is checked for every operation, including Remove.
                if (name.equals(ATTR_EMAIL) && value != null)
                {
                    if (!isValidEmail(value.toString()))
                        throw new InvalidRequestException("The email address is invalid.", null, null);
                }

                Item.Operation op = item.getOperation();
                switch (op)
                {
                    case Add:
                    {
                        if (value != null)
                        {
                            if (name.equalsIgnoreCase(ATTR_GROUPS))
                            {
                                if (value != null)
                                {
                                    List<String> groupList = Util.otol(value);
                                    for (String group : groupList)
                                    {
                                        // Skips groups the user already has, so repeating an Add
                                        // posts nothing.
                                        if (!isNullOrEmpty(group) && (isEmpty(existingGroup) || !existingGroup.contains(group)))
                                        {
                                            addGroupOnUser(nativeIdentifier, group);
                                            if (isAddGroupRoleFailed)
                                            {
                                                Result itemResult = new Result(Result.Status.Failed);
                                                itemResult.setMessages(new ArrayList<String>(Arrays.asList("Group assignement failed because of group id " + group + " is not present on the ServiceNow instance.")));
                                                item.setResult(itemResult);
                                            }
                                        }
                                    }
                                }
                            }
                            else if (name.equalsIgnoreCase(ATTR_ROLES))
                            {
                                List<String> roleList = Util.otol(value);
                                for (String role : roleList)
                                {
                                    // For a group, the role goes to the group-role table. For an
                                    // account, it goes to the user-role table.
                                    if (!isNullOrEmpty(role) && (isEmpty(existingRole) || !existingRole.contains(role)))
                                    {
                                        // a group's roles are kept in the group-role table
                                        if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                                            addRoleOnGroup(nativeIdentifier, role);
                                        else
                                            addRoleOnUser(nativeIdentifier, role);
                                        if (isAddGroupRoleFailed)
                                        {
                                            Result itemResult = new Result(Result.Status.Failed);
                                            itemResult.setMessages(new ArrayList<String>(Arrays.asList("Role assignement failed because of role id " + role + " is not present on the ServiceNow instance.")));
                                            item.setResult(itemResult);
                                        }
                                    }
                                }
                            }
                            else if (name.equals(ATTR_USER_PASSWORD))
                                attrMap.put(ATTR_USER_PASSWORD.replaceAll("\\*", ""), value);
                            else
                                attrMap.put(name, value);
                        }
                    }
                        break;
                    case Remove:
                    {
                        if (value != null)
                        {
                            if (name.equalsIgnoreCase(ATTR_GROUPS))
                            {
                                List<String> groupList = Util.otol(value);
                                for (String group : groupList)
                                {
                                    // Only memberships present in the snapshot are removed. Others
                                    // are ignored without error.
                                    if (!isNullOrEmpty(group) && !isEmpty(existingGroup) && existingGroup.contains(group))
                                        removeGroupFromUser(nativeIdentifier, group);
                                }
                            }
                            else if (name.equalsIgnoreCase(ATTR_ROLES))
                            {
                                List<String> roleList = Util.otol(value);
                                for (String role : roleList)
                                {
                                    if (!isNullOrEmpty(role) && !isEmpty(existingRole) && existingRole.contains(role))
                                    {
                                        if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                                            removeRoleFromGroup(nativeIdentifier, role);
                                        else
                                            removeRoleFromUser(nativeIdentifier, role);
                                    }
                                }
                            }
                            else
                            {
                                // Other attributes are written with the value given in the Remove
                                // item.
                                attrMap.put(name, value);
                            }
                        }
                    }
                        break;
                    case Set:
                    {
                        if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
                        {
                            if (!isNullOrEmpty(name))
                            {
                                if (name.equalsIgnoreCase(ATTR_GROUPS))
                                {
                                    if (value != null)
                                    {
                                        // The membership is replaced by the given list. With
                                        // existing [g1, g2] and new [g2, g3], g1 is removed and g3
                                        // is added. A null value leaves group memberships
                                        // unchanged.
                                        List<String> groupList = Util.otol(value);
                                        List<String> removeGroupItem = new ArrayList<String>();
                                        if (!isEmpty(existingGroup))
                                        {
                                            removeGroupItem.addAll(existingGroup);
                                            removeGroupItem.removeAll(groupList);
                                            for (String removableGroup : removeGroupItem)
                                            {
                                                if (!isNullOrEmpty(removableGroup))
                                                    removeGroupFromUser(nativeIdentifier, removableGroup);
                                            }
                                        }
                                        for (String group : groupList)
                                        {
                                            if (!isNullOrEmpty(group) && (isEmpty(existingGroup) || !existingGroup.contains(group)))
                                            {
                                                addGroupOnUser(nativeIdentifier, group);
                                                if (isAddGroupRoleFailed)
                                                {
                                                    Result itemResult = new Result(Result.Status.Failed);
                                                    itemResult.setMessages(new ArrayList<String>(Arrays.asList("Group assignement failed because of group id " + group + " is not present on the ServiceNow instance.")));
                                                    item.setResult(itemResult);
                                                }
                                            }
                                        }
                                    }
                                }
                                else if (name.equalsIgnoreCase(ATTR_ROLES))
                                {
                                    if (value != null)
                                    {
                                        List<String> roleList = Util.otol(value);
                                        List<String> removeRoleItem = new ArrayList<String>();
                                        if (!isEmpty(existingRole))
                                        {
                                            removeRoleItem.addAll(existingRole);
                                            removeRoleItem.removeAll(roleList);
                                            for (String removableRole : removeRoleItem)
                                            {
                                                if (!isNullOrEmpty(removableRole))
                                                    removeRoleFromUser(nativeIdentifier, removableRole);
                                            }
                                        }
                                        for (String role : roleList)
                                        {
                                            if (!isNullOrEmpty(role) && (isEmpty(existingRole) || !existingRole.contains(role)))
                                            {
                                                addRoleOnUser(nativeIdentifier, role);
                                                if (isAddGroupRoleFailed)
                                                {
                                                    Result itemResult = new Result(Result.Status.Failed);
                                                    itemResult.setMessages(new ArrayList<String>(Arrays.asList("Role assignement failed because of role id " + role + " is not present on the ServiceNow instance.")));
                                                    item.setResult(itemResult);
                                                }
                                            }
                                        }
                                    }
                                }
                                else if (name.equals(ATTR_USER_PASSWORD))
                                {
                                    if (value != null)
                                        attrMap.put(ATTR_USER_PASSWORD.replaceAll("\\*", ""), value);
                                }
                                else
                                {
                                    // A single space is stored for a null value because
                                    // prepareJSONfromMap drops null values, so the field still
                                    // reaches ServiceNow.
                                    if (value != null)
                                        attrMap.put(name, value);
                                    else
                                        attrMap.put(name, " ");
                                }
                            }
                        }
                        else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                        {
                            // Group roles are handled only when roles are managed for groups.
                            // Otherwise a roles item falls to the plain attribute branch below.
                            if (name.equalsIgnoreCase(ATTR_ROLES) && _manageRolesForGroups)
                            {
                                // Current roles are fetched again here instead of using the
                                // snapshot from read.
                                List<String> grpRoles = getGroupRole(nativeIdentifier);
                                if (value == null && isEmpty(grpRoles))
                                {
                                    // Setting roles to null on a group that has none fails the
                                    // update.
                                    throw new ConnectorException("No roles attached to the group '" + nativeIdentifier + "'.", null, null);
                                }
                                else if (value == null && !isEmpty(grpRoles))
                                {
                                    for (String role : grpRoles)
                                        removeRoleFromGroup(nativeIdentifier, role);
                                }
                                else
                                {
                                    // A single string becomes a one-element list. A value of
                                    // another type leaves the list empty, which removes all
                                    // current roles below.
                                    List<String> updateGrpRole = new ArrayList<String>();
                                    if (value instanceof String)
                                    {
                                        String role = value.toString();
                                        if (!isNullOrEmpty(role))
                                            updateGrpRole.add(role);
                                    }
                                    else if (value instanceof List)
                                    {
                                        updateGrpRole = (List<String>) value;
                                    }
                                    List<String> removeGrpRole = null;
                                    if (!isEmpty(grpRoles))
                                    {
                                        removeGrpRole = new ArrayList<String>(grpRoles);
                                        if (!isEmpty(updateGrpRole))
                                            removeGrpRole.removeAll(updateGrpRole);
                                    }
                                    List<String> addGrpRole = null;
                                    if (!isEmpty(updateGrpRole))
                                    {
                                        addGrpRole = new ArrayList<String>(updateGrpRole);
                                        if (!isEmpty(grpRoles))
                                            addGrpRole.removeAll(grpRoles);
                                    }
                                    // Both differences are empty but the lists are not equal, for
                                    // example current [r1, r2] and desired [r2, r1]. In that case
                                    // every desired role is posted again.
                                    if ((isEmpty(removeGrpRole) && isEmpty(addGrpRole) && !isEmpty(grpRoles) && !grpRoles.equals(updateGrpRole)))
                                    {
                                        for (String role : updateGrpRole)
                                        {
                                            if (!isNullOrEmpty(role))
                                                addRoleOnGroup(nativeIdentifier, role);
                                        }
                                    }
                                    else
                                    {
                                        if (!isEmpty(removeGrpRole))
                                        {
                                            for (String role : removeGrpRole)
                                            {
                                                if (!isNullOrEmpty(role))
                                                    removeRoleFromGroup(nativeIdentifier, role);
                                            }
                                        }
                                        if (!isEmpty(addGrpRole))
                                        {
                                            for (String role : addGrpRole)
                                            {
                                                if (!isNullOrEmpty(role))
                                                    addRoleOnGroup(nativeIdentifier, role);
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (name != null)
                                {
                                    if (value != null)
                                        attrMap.put(name, value);
                                    else
                                        attrMap.put(name, " ");
                                }
                            }
                        }
                    }
                        break;
                    default:
                        throw new InvalidRequestException("Unknown operation: " + op, "Ensure the provisioning plan is configured with correct operation code.", null);
                }
            }
            // All collected plain attributes go into one import row that is keyed by the
            // identifier as given.
            if (!isEmpty(attrMap))
            {
                JsonObject jsonObj = prepareJSONfromMap(attrMap);
                if (jsonObj != null)
                {
                    String endPoint = null;
                    if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
                    {
                        if (_serviceNowVersion.equals(SERVICENOW_VERSION_EUREKA))
                        {
                            jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                            endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER);
                        }
                        else
                        {
                            jsonObj.addProperty(ATTR_USER_SYS_UID, nativeIdentifier);
                            endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER);
                        }
                    }
                    else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
                    {
                        if (_serviceNowVersion.equals(SERVICENOW_VERSION_EUREKA))
                        {
                            jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                            endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER_GROUP);
                        }
                        else
                        {
                            jsonObj.addProperty(ATTR_GROUP_SYS_UID, nativeIdentifier);
                            endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER_GROUP);
                        }
                    }

                    if (!isNullOrEmpty(endPoint))
                    {
                        String response = executeRequest(endPoint, jsonObj);
                        if (isDebugEnabled)
                            log.debug("Update " + getObjectType() + " provisioning operation is completed. Response - " + response);
                    }
                }
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to update the " + getObjectType() + ": " + nativeIdentifier + ". " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {

            ConnectorException ex = new ConnectorException("Failed to update the " + getObjectType() + ": " + nativeIdentifier + ". " + e.getMessage(), null, e);
            if (log.isErrorEnabled())
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        // The result object is read outside the try block, so a read failure surfaces as read's
        // own exception.
        if (!isNullOrEmpty(nativeIdentifier))
        {
            Map<String, Object> resultMap = read(nativeIdentifier);
            if (!isEmpty(resultMap))
                result.setObject(resultMap);
        }
        if (isDebugEnabled)
            log.debug("Exiting update()...");
        return result;
    }

    /**
     * Removes one role from a group. getSysID finds the sys_id of the group-role row that links
     * them, and that sys_id is posted to the group-role delete import set. Nothing is sent when no
     * row matches.
     */
    private void removeRoleFromGroup(String groupId, String roleId)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering removeRoleFromGroup()...");
            log.debug("Removing the role '" + roleId + "' from the group '" + groupId + "'.");
        }
        String sysId = getSysID(groupId, roleId, ENDPOINT_SYS_GROUP_HAS_ROLE, JSON_ATTR_GROUP, JSON_ATTR_ROLE);

        if (!isNullOrEmpty(sysId))
        {

            JsonObject jsonObj = new JsonObject();
            String endPoint = null;
            if (_serviceNowVersion.equals(SERVICENOW_VERSION_EUREKA))
            {
                jsonObj.addProperty(ATTR_EUREKA_SYS_UID, sysId);
                endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_GROUP_HAS_ROLE_DELETE);
            }
            else
            {
                jsonObj.addProperty(ATTR_SYS_ID, sysId);
                endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_GROUP_HAS_ROLE_DELETE);
            }
            if (!isNullOrEmpty(endPoint))
            {
                CreateRequest createRequest = new CreateRequest(endPoint, jsonObj);
                // The import response is not inspected, so a rejected delete is not reported.
                snowClient.post(createRequest,"");

                if (isDebugEnabled)
                    log.debug("The role '" + roleId + "' has been removed successfully from the group '" + groupId + "'.");
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting removeRoleFromGroup()...");
    }

    /**
     * Finds the sys_id of the relation row that links nativeId and id. The query is
     * nativeIdParam=nativeId^idParam=id, with inherited=false added for user roles and
     * granted_by=null for group roles, for example user=U1^role=R1^inherited=false. It returns
     * null when nothing matches.
     */
    private String getSysID(String nativeId, String id, String endPoint, String nativeIdParam, String idParam)
    {
        if (isDebugEnabled)
            log.debug("Entering getSysID()...");
        String sysId = null;

        String endPointUrl = getEndPointUrl(endPoint);
        if (!isNullOrEmpty(endPointUrl))
        {
            GetRecordsRequest request = new GetRecordsRequest(endPointUrl);
            if (endPoint.equals(ENDPOINT_SYS_USER_HAS_ROLE))
                request.addParam(URL_SYSPARAM_QUERY, nativeIdParam + EQUAL + nativeId + AND + idParam + EQUAL + id + AND + ATTR_INHERITED + EQUAL + FALSE);
            else if (endPoint.equals(ENDPOINT_SYS_GROUP_HAS_ROLE))
                request.addParam(URL_SYSPARAM_QUERY, nativeIdParam + EQUAL + nativeId + AND + idParam + EQUAL + id + AND + ATTR_GRANTED_BY + EQUAL + null);
            else
                request.addParam(URL_SYSPARAM_QUERY, nativeIdParam + EQUAL + nativeId + AND + idParam + EQUAL + id);


            GetRecordsResponse response = snowClient.query(request,"");

            // The response is used without a null check, so the client must return a response
            // object for this query.
            JsonArray jsonArray = response.getResults();
            if (jsonArray != null)
            {
                // Each match overwrites sysId, so with several rows the last one wins.
                for (JsonElement result : jsonArray)
                {
                    JsonObject jsonObject = result.getAsJsonObject();
                    if (jsonObject != null)
                    {
                        JsonElement sysIdObj = jsonObject.get(ATTR_SYS_ID);
                        if (sysIdObj != null)
                            sysId = sysIdObj.getAsString();
                    }
                }
            }
        }
        if (isDebugEnabled)
        {
            log.debug("Sys Id retrieved from serviceNow is '" + sysId + "'.");
            log.debug("Exiting getSysID()...");
        }
        return sysId;
    }

    /**
     * Posts one JSON row to an import-set endpoint and returns the sys_id of the target record
     * when the status is inserted or updated. Other statuses return null. An error status is
     * either turned into an exception or recorded in isAddGroupRoleFailed for the two reference
     * rejections that membership adds can survive.
     */
    public String executeRequest(String url, JsonObject jsonObj)
    {
        if (isDebugEnabled)
            log.debug("Entering executeRequest()...");
        String response = null;
        // Cleared on every call, so the flag describes only the latest post.
        isAddGroupRoleFailed = false;
        CreateRequest createRequest = new CreateRequest(url, jsonObj);
        CreateResponse createResponse = snowClient.post(createRequest,"");

        if (createResponse != null)
        {
            JsonObject resultObj = getJsonObject(createResponse);
            if (resultObj != null)
            {
                JsonElement statusObj = resultObj.get(ATTR_STATUS);
                if (statusObj != null)
                {

                    String status = statusObj.getAsString();
                    if (status.equals(ATTR_ERROR))
                    {
                        String userName = (jsonObj.get(ATTR_USER_NAME) != null) ? jsonObj.get(ATTR_USER_NAME).getAsString() : null;
                        String userSysId = (resultObj.get(ATTR_SYS_ID)) != null ? resultObj.get(ATTR_SYS_ID).getAsString() : null;
                        // error_message must be present in an error row, otherwise getAsString
                        // fails on null.
                        String errorMessage = resultObj.get(ATTR_ERROR_MESSAGE).getAsString();
                        // During create, any error for a payload that carries user_name is
                        // reported as an existing object, together with the server's message.
                        if (isCreateAccount && !isNullOrEmpty(userName))
                            throw new ObjectAlreadyExistsException("The " + getObjectType() + " '" + userName + "' already exists in the ServiceNow instance. " + errorMessage, null, null);

                        else if (errorMessage.contains("Reference field value for sys_user_grmember.group rejected"))
                        {
                            String groupId = (jsonObj.get(JSON_ATTR_GROUP) != null) ? jsonObj.get(JSON_ATTR_GROUP).getAsString() : null;
                            if (log.isWarnEnabled())
                                log.warn("Group assignement failed because of group id " + groupId + " is not present on the ServiceNow instance. " + resultObj.get(ATTR_ERROR_MESSAGE).getAsString());
                            // The membership is skipped and the caller decides how to report it,
                            // instead of the whole operation being aborted.
                            isAddGroupRoleFailed = true;

                        }
                        else if (errorMessage.contains("Reference field value for sys_user_has_role.role rejected"))
                        {
                            String roleId = (jsonObj.get(JSON_ATTR_ROLE) != null) ? jsonObj.get(JSON_ATTR_ROLE).getAsString() : null;
                            if (log.isWarnEnabled())
                                log.warn("Role assignement failed because of role id " + roleId + " is not present on the ServiceNow instance. " + resultObj.get(ATTR_ERROR_MESSAGE).getAsString());
                            isAddGroupRoleFailed = true;
                        }
                        else
                            throw new ConnectorException("Request execution failed for the sys_id '" + userSysId + "'. " + errorMessage, null, null);

                    }
                    else if (status.equals(ATTR_INSERTED) || status.equals(ATTR_UPDATED))
                    {
                        // sys_id in the import result identifies the target record, for example
                        // the newly created user that create then passes to read.
                        JsonElement sysIdObj = resultObj.get(ATTR_SYS_ID);
                        if (sysIdObj != null)
                            response = sysIdObj.getAsString();
                    }
                }
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting executeRequest()...");
        return response;
    }

    private JsonObject prepareJSONfromMap(Map<String, Object> attrMap)
    {
        if (isDebugEnabled)
            log.debug("Entering prepareJSONfromMap()...");
        JsonObject jsonObj = new JsonObject();
        Map<String, Object> jsonObjMap = new HashMap<String, Object>();

        if (attrMap != null)
        {
            for (String str : attrMap.keySet())
            {
                if (str != null)
                {
                    Object val = attrMap.get(str);
                    if (val != null)
                    {
                        if (_serviceNowVersion.equals(SERVICENOW_VERSION_EUREKA))
                            str = ATTR_EUREKA_PREFIX + str;
                        // Keep the password out of the map that is logged.
                        String passwordAttr = ATTR_USER_PASSWORD.replaceAll("\\*", "");
                        // The password field is left out of the map that is logged at debug level,
                        // but it is still added to the JSON below.
                        if (!str.equalsIgnoreCase(passwordAttr) && !str.equalsIgnoreCase(ATTR_EUREKA_PREFIX + passwordAttr))
                            jsonObjMap.put(str, val);
                        // Booleans and numbers are sent as strings, for example true becomes
                        // "true".
                        jsonObj.addProperty(str, val.toString());
                    }
                }
            }
        }
        if (isDebugEnabled)
            log.debug("Json Object Map - " + jsonObjMap);

        if (isDebugEnabled)
            log.debug("Exiting prepareJSONfromMap()...");
        return jsonObj;

    }

    /**
     * Logs at debug level when an exception message contains 404, and does nothing otherwise.
     */
    private void resourceNotFound(Exception e)
    {
        if (e.getMessage() != null && e.getMessage().contains(String.valueOf(HttpStatus.SC_NOT_FOUND)))
        {
            if (isDebugEnabled)
                log.debug("Can not fetch record");
        }
    }

    /**
     * Extracts the per-row result object from an import response. It scans every top-level field,
     * looks inside arrays, and keeps the last JSON object found, so a root of {"result":[{...}]}
     * yields that inner object. It returns null when no array holds an object.
     */
    private JsonObject getJsonObject(CreateResponse createResponse)
    {
        if (isDebugEnabled)
            log.debug("Entering getJsonObject()...");
        JsonObject resultObj = null;
        JsonObject jsonResponse = createResponse.getObjectFromRoot();
        if (jsonResponse != null)
        {
            Set<Map.Entry<String, JsonElement>> response = jsonResponse.entrySet();
            for (Map.Entry<String, JsonElement> entry : response)
            {
                JsonElement attValue = entry.getValue();
                if (!(attValue instanceof JsonNull) && attValue != null)
                {
                    if (attValue instanceof JsonArray)
                    {
                        JsonArray jsonArry = attValue.getAsJsonArray();
                        for (JsonElement jsonElement : jsonArry)
                        {
                            if (jsonElement instanceof JsonObject)
                                resultObj = jsonElement.getAsJsonObject();
                        }
                    }
                }
            }
        }
        if (isDebugEnabled)
        {
            log.debug("Result JSON Object - " + resultObj);
            log.debug("Exiting getJsonObject()...");
        }
        return resultObj;
    }

    /**
     * Removes a user's group membership. getSysID finds the sys_user_grmember row, and its sys_id
     * is posted to the membership delete import set through removeItem. Nothing is sent when no
     * row matches.
     */
    private void removeGroupFromUser(String nativeIdentifier, String groupId)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering removeGroupFromUser()...");
            log.debug("Removing the group '" + groupId + "' from the user '" + nativeIdentifier + "'.");
        }
        String sysId = getSysID(nativeIdentifier, groupId, ENDPOINT_SYS_USER_HAS_GROUP, JSON_ATTR_USER, JSON_ATTR_GROUP);
        if (!isNullOrEmpty(sysId))
        {
            JsonObject jsonObj = new JsonObject();
            // The delete import set is keyed by sys_id for both versions, so no u_ prefix is used
            // here.
            jsonObj.addProperty(ATTR_SYS_ID, sysId);

            String endPointUrl = null;
            if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
                endPointUrl = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_GROUP_D);
            else
                endPointUrl = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER_HAS_GROUP_D);
            if (!isNullOrEmpty(endPointUrl))
            {
                removeItem(endPointUrl, jsonObj);
                if (isDebugEnabled)
                    log.debug("The group '" + groupId + "' has been removed successfully from the user '" + nativeIdentifier + "'.");
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting removeGroupFromUser()...");
    }

    /**
     * Removes a directly assigned user role. getSysID adds inherited=false, so inherited role rows
     * are never found or deleted here.
     */
    private void removeRoleFromUser(String nativeIdentifier, String roleId)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering removeRoleFromUser()...");
            log.debug("Removing the role '" + roleId + "' from the user '" + nativeIdentifier + "'.");
        }
        String sysId = getSysID(nativeIdentifier, roleId, ENDPOINT_SYS_USER_HAS_ROLE, JSON_ATTR_USER, JSON_ATTR_ROLE);
        if (!isNullOrEmpty(sysId))
        {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty(ATTR_SYS_ID, sysId);

            String endPointUrl = null;
            if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
                endPointUrl = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER_HAS_ROLE_D);
            else
                endPointUrl = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER_HAS_ROLE_D);
            if (!isNullOrEmpty(endPointUrl))
            {
                removeItem(endPointUrl, jsonObj);
                if (isDebugEnabled)
                    log.debug("The role '" + roleId + "' has been removed successfully from the user '" + nativeIdentifier + "'.");
            }

        }
        if (isDebugEnabled)
            log.debug("Exiting removeRoleFromUser()...");
    }

    /**
     * Posts a delete row to an import set and checks the status in the result object. Requests
     * without a response or result object pass silently.
     */
    private void removeItem(String endPoint, JsonObject jsonObj)
    {
        if (isDebugEnabled)
            log.debug("Entering removeItem()...");
        CreateResponse createResponse = null;
        CreateRequest createRequest = new CreateRequest(endPoint, jsonObj);
        createResponse = snowClient.post(createRequest,"");

        if (createResponse != null)
        {
            JsonObject resultObj = getJsonObject(createResponse);
            if (resultObj != null)
            {
                JsonElement statusObj = resultObj.get(ATTR_STATUS);
                if (statusObj != null)
                {

                    String status = statusObj.getAsString();
                    if (!status.equals(ATTR_ERROR))
                        throw new InvalidResponseException("Remove request failed. Status:" + status + ", Output: " + resultObj.get(ATTR_STATUS_MESSAGE).getAsString(), null, null);

                }
            }
        }
        if (isDebugEnabled)
            log.debug("Exiting removeItem()...");
    }

    /**
     * Enables an account by posting active=true for its sys_id to the user import set, using
     * u_active and u_sys_id for Eureka, after checking that the account exists.
     */
    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering enable()...");
            log.debug("Enable the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            // The existence check uses the sys_id path, so a user name passed here fails as not
            // found.
            checkIfAccountExist(nativeIdentifier);

            JsonObject jsonObj = new JsonObject();
            String endPoint = null;
            if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
            {
                jsonObj.addProperty(ATTR_EUREKA_ACTIVE, true);
                jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER);
            }
            else
            {
                jsonObj.addProperty(ATTR_ACTIVE, true);
                jsonObj.addProperty(ATTR_USER_SYS_UID, nativeIdentifier);
                endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER);
            }
            if (!isNullOrEmpty(endPoint))
            {
                executeRequest(endPoint, jsonObj);
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to enable the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to enable the account '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }

        if (isDebugEnabled)
            log.debug("Exiting enable()...");

        return result;
    }

    /**
     * Disables an account by posting active=false for its sys_id to the user import set, after
     * checking that it exists. executeRequest turns an error status into an exception.
     */
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering disable()...");
            log.debug("Disable the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            checkIfAccountExist(nativeIdentifier);

            JsonObject jsonObj = new JsonObject();
            String endPoint = null;
            if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
            {
                jsonObj.addProperty(ATTR_EUREKA_ACTIVE, false);
                jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER);
            }
            else
            {
                jsonObj.addProperty(ATTR_ACTIVE, false);
                jsonObj.addProperty(ATTR_USER_SYS_UID, nativeIdentifier);
                endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER);
            }
            if (!isNullOrEmpty(endPoint))
            {
                executeRequest(endPoint, jsonObj);
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to disable the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to disable the account '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting disable()...");
        return result;
    }

    /**
     * Unlocks an account by posting locked_out=false for its sys_id to the user import set. It
     * only clears the lock flag and does not change active.
     */
    @Override
    public Result unlock(String nativeIdentifier, Map<String, Object> options)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering unlock()...");
            log.debug("Unlock the account '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            checkIfAccountExist(nativeIdentifier);

            JsonObject jsonObj = new JsonObject();
            String endPoint = null;
            if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
            {
                jsonObj.addProperty(ATTR_EUREKA_LOCKED_OUT, false);
                jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYS_USER);
            }
            else
            {
                jsonObj.addProperty(ATTR_LOCKED_OUT, false);
                jsonObj.addProperty(ATTR_USER_SYS_UID, nativeIdentifier);
                endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYS_USER);
            }
            if (!isNullOrEmpty(endPoint))
            {
                executeRequest(endPoint, jsonObj);
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to unlock the account '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to unlock the account '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting Unlock()...");
        return result;
    }

    /**
     * Deletes an account or group by posting its sys_id to the matching delete import set through
     * removeItem, after checking that the record exists.
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options)
    {
        if (isDebugEnabled)
        {
            log.debug("Entering delete()...");
            log.debug("Delete the " + getObjectType() + " '" + nativeIdentifier + "'.");
        }
        Result result = new Result(Result.Status.Committed);
        try
        {
            getConfigParam();
            getRestService();
            holdSession();
            // getObjectType selects the table for the check, so both accounts and groups are
            // verified by sys_id path.
            checkIfAccountExist(nativeIdentifier);

            JsonObject jsonObj = new JsonObject();
            String endPoint = null;
            if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
            {
                if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
                {
                    endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYSUSER_D);
                    jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                }
                else
                {
                    endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYSUSER_D);
                    jsonObj.addProperty(ATTR_USER_SYS_UID, nativeIdentifier);
                }
            }
            else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
            {
                if (_serviceNowVersion.equalsIgnoreCase(SERVICENOW_VERSION_EUREKA))
                {
                    endPoint = getEndPointUrl(ENDPOINT_EUREKA_IMPORTSET_SYSUSERGROUP_D);
                    jsonObj.addProperty(ATTR_EUREKA_SYS_UID, nativeIdentifier);
                }
                else
                {
                    endPoint = getEndPointUrl(ENDPOINT_IMPORTSET_SYSUSERGROUP_D);
                    jsonObj.addProperty(ATTR_GROUP_SYS_UID, nativeIdentifier);
                }
            }
            if (!isNullOrEmpty(endPoint))
            {
                removeItem(endPoint, jsonObj);
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Failed to delete the " + getObjectType() + " '" + nativeIdentifier + "'. " + e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Failed to delete the " + getObjectType() + " '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            throw ex;
        }
        if (isDebugEnabled)
            log.debug("Exiting delete()...");
        return result;
    }

    /**
     * Joins a table path and an identifier, so /table/sys_user and abc give /table/sys_user/abc.
     */
    private String buildResourcePath(String refObject, String nativeIdentifier)
    {
        if (isDebugEnabled)
            log.debug("Entering buildResourcePath()...");
        String resourcePath = refObject + SLASH + nativeIdentifier;
        if (isDebugEnabled)
            log.debug("Exiting buildResourcePath()...");
        return resourcePath;
    }

    /**
     * Starts an aggregation for accounts, groups or roles. It loads settings and the client, notes
     * the start time, builds membership caches and delta user sets, and fetches the first page. In
     * delta mode a short first page is topped up with changed users. The returned PagedIterator
     * fetches the remaining pages. Any failure closes the client.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter)
    {
        List<Map<String, Object>> returnList = null;
        try
        {
            getConfigParam();
            getRestService();

            /* Set the aggregation start date and time which can be later used for the 
             next delta aggregation*/
            Date now = new Date();
            // The time format matches the one used in sys_updated_on>= queries, and UTC keeps the
            // value independent of the server's time zone.
            DateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone(UNIVERSAL_TIME_COORDINATED));
            aggregationStartTime = formatter.format(now);

            // The caches must exist before the first page, because getNextBlock attaches their
            // lists to each record.
            createCaches();
            GetRecordsRequest request = createQueryRequest();
            returnList = getNextBlock(request);
            // A first page shorter than _pageSize is also the last one, so pending changed users
            // are appended now.
            if (isDeltaEnabled() && (returnList.size() < _pageSize.intValue()))
            {
                if (!connectionModifiedUsers.isEmpty())
                {
                    returnList = getConnectionModifiedUsers(returnList);
                }
            }
        }
        catch (ConnectorException e)
        {
            if (isErrorEnabled)
                log.error("Aggregation failed. Object type: " + getObjectType() + " . " + e.getMessage(), e);
            close();
            throw e;
        }
        catch (Exception e)
        {
            ConnectorException ex = new ConnectorException("Aggregation failed. Object type:  " + getObjectType() + " . " + e.getMessage(), null, e);
            if (isErrorEnabled)
                log.error(ex.getMessage(), ex);
            close();
            throw ex;
        }
        // An empty first page still yields an iterator, and its hasNext decides whether pending
        // users or more pages remain.
        return new PagedIterator(returnList.iterator());
    }

    /**
     * Delta mode requires all three conditions: the deltaAggregation flag, a stored last
     * aggregation time, and the account object type. The first run therefore does a full
     * aggregation, and its saved start time makes later runs incremental.
     */
    public boolean isDeltaEnabled()
    {
        if (isDebugEnabled)
            log.debug("Entering isDeltaEnabled()...");
        boolean isDelta = false;
        if (config.getBoolean(CONFIG_DELTA_AGGREGATION) && !isNullOrEmpty(config.getString(CONFIG_LAST_AGGREGATION_DATE_TIME)) && OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
            isDelta = true;
        if (isDebugEnabled)
            log.debug("Exiting isDeltaEnabled()... " + isDelta);
        return isDelta;
    }

    /**
     * Appends partial account records for pending changed users until returnList reaches
     * _pageSize. Each record carries the user's sys_id, the cached groups and roles (or null), and
     * the incomplete and finalUpdate flags. Emitted users are removed from the set, and the rest
     * wait for the next call.
     */
    private List<Map<String, Object>> getConnectionModifiedUsers(List<Map<String, Object>> returnList)
    {
        if (isDebugEnabled)
            log.debug("Entering modifyUsersConnection()...");

        Map<String, Object> objectMap = null;

        Iterator<String> iterator = connectionModifiedUsers.iterator();
        while (iterator.hasNext())
        {
            objectMap = new HashMap<String, Object>();
            String userID = iterator.next();

            // Checked after a user is taken, so that user is left in the set when the page is
            // full. For example, with room for 2 and 5 pending, 2 are added and 3 remain.
            if (returnList.size() == _pageSize.intValue())
                break;

            // Empty ids are skipped and remain in the set.
            if (!userID.isEmpty())
            {
                // A null value is stored when the cache has no entry, so the record explicitly
                // states that the user has no groups.
                if (userHasGroups != null && userHasGroups.get(userID) != null)
                    objectMap.put(ATTR_GROUPS, userHasGroups.get(userID));
                else
                    objectMap.put(ATTR_GROUPS, null);

                if (userHasRoles != null && userHasRoles.get(userID) != null)
                    objectMap.put(ATTR_ROLES, userHasRoles.get(userID));
                else
                    objectMap.put(ATTR_ROLES, null);

                objectMap.put(ATTR_SYS_ID, userID);
                objectMap.put(INCOMPLETE, true);
                objectMap.put(FINAL_UPDATE, true);
                returnList.add(objectMap);
                iterator.remove();

            }
        }

        if (isDebugEnabled)
            log.debug("Exiting modifyUsersConnection()...");

        return returnList;
    }

    /**
     * Builds the membership caches for the current object type, each at most once per instance. In
     * delta mode for accounts it also fills connectionModifiedUsers from recently added
     * memberships and connectionRemovedUsers from the delete audit, drops removed users that fail
     * the account filter, and then merges the removed users into the modified set.
     */
    private void createCaches()
    {
        if (isDebugEnabled)
            log.debug("Entering createCaches()...");

        if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
        {
            schema = config.getSchema(OBJECT_TYPE_ACCOUNT);

            List<String> schemaList = null;

            if (schema != null)
                schemaList = schema.getAttributeNames();
            // The group cache is loaded only when the account schema has a groups attribute, so
            // schemas without it skip the full scan of sys_user_grmember.
            if (userHasGroups == null && schemaList != null && schemaList.contains(ATTR_GROUPS))
            {
                String sysUserGroupUrl = getEndPointUrl(ENDPOINT_SYS_USER_HAS_GROUP);
                userHasGroups = initializeCache(sysUserGroupUrl);
            }

            if (userHasRoles == null && schemaList != null && schemaList.contains(ATTR_ROLES))
            {
                String sysUserRoleUrl = getEndPointUrl(ENDPOINT_SYS_USER_HAS_ROLE);
                userHasRoles = initializeCache(sysUserRoleUrl);
            }
        }
        else if (OBJECT_TYPE_GROUP.equals(getObjectType()) && _manageRolesForGroups && groupHasRoles == null)
        {
            // Group roles are cached only when roles are managed for groups and the group schema
            // has a roles attribute.
            schema = config.getSchema(OBJECT_TYPE_GROUP);

            List<String> schemaList = null;

            if (schema != null)
                schemaList = schema.getAttributeNames();
            String sysGroupRoleUrl = getEndPointUrl(ENDPOINT_SYS_GROUP_HAS_ROLE);
            if (schemaList != null && schemaList.contains(ATTR_ROLES))
                groupHasRoles = initializeCache(sysGroupRoleUrl);
        }
        else if (OBJECT_TYPE_ROLE.equals(getObjectType()) && _manageRolesForGroups && roleHasRoles == null)
        {
            // Role containment is cached only when roles are managed for groups, regardless of the
            // role schema.
            String sysRoleContainsRoleUrl = getEndPointUrl(ENDPOINT_SYS_USER_ROLE_CONTAINS);
            roleHasRoles = initializeCache(sysRoleContainsRoleUrl);
        }

        /*
         * Collect users whose memberships changed since the last aggregation.
         */
        if (isDeltaEnabled())
        {
            // The same stored time that createQueryRequest uses bounds the membership changes
            // collected below.
            String lastAggDateTime = config.getString(CONFIG_LAST_AGGREGATION_DATE_TIME);

            /*
             * Call the method to cache users by passing appropriate parameters who have
             * groups or roles assigned after last aggregation benchmark data.
             */
            cacheUsersForAddedEntitlement(snowClient, ENDPOINT_SYS_USER_HAS_GROUP, lastAggDateTime);
            // Scans sys_user_has_role rows updated since the last run, in addition to the group
            // rows collected just before.
            cacheUsersForAddedEntitlement(snowClient, ENDPOINT_SYS_USER_HAS_ROLE, lastAggDateTime);
            // Removed memberships are found in the delete audit, because the deleted rows no
            // longer exist in the membership tables.
            cacheUsersForRemovedEntitlement(snowClient, ENDPOINT_SYS_USER_HAS_GROUP, lastAggDateTime);
            cacheUsersForRemovedEntitlement(snowClient, ENDPOINT_SYS_USER_HAS_ROLE, lastAggDateTime);
            /*
             * Drop users that no longer satisfy the account filter from the
             * connectionRemovedUsers list.
             */
            if (!isNullOrEmpty(_accountFilter))
            {
                // Each removed user is checked against the account filter with one query per user.
                Iterator<String> it = connectionRemovedUsers.iterator();
                while (it.hasNext())
                {
                    String userSysId = it.next();
                    GetRecordsResponse response = checkFilterCriteria(snowClient, userSysId);
                    if (response != null)
                    {
                        JsonObject error = response.getError();
                        if (error != null)
                        {
                            JsonElement message = error.get(ATTR_MESSAGE);
                            // A not-found reply means the user no longer matches the filter, so
                            // the user is not reported.
                            if (message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                            {
                                if (isDebugEnabled)
                                    log.debug("The user '" + userSysId + "' does not satisfy the filter criteria, hence not considered in the connection removed list.");
                                it.remove();
                            }
                        }
                    }
                }
            }
        }

        // Users with removed memberships are emitted like the other changed users, using the
        // current cached memberships.
        if (!isEmpty(connectionRemovedUsers))
            connectionModifiedUsers.addAll(connectionRemovedUsers);

        if (isDebugEnabled)
            log.debug("Exiting createCaches()...");
    }

    /**
     * Asks sys_user for the given user under the account filter. With filter active=true and user
     * U1, the query is active=true^sys_id=U1, and a not-found error means the user does not match.
     */
    private GetRecordsResponse checkFilterCriteria(ServiceNowRestClient apiClient,String userSysID)
    {
        if (isDebugEnabled)
            log.debug("Entering checkFilterCriteria()...");

        String url = getEndPointUrl(ENDPOINT_SYS_USER);
        GetRecordsRequest request = new GetRecordsRequest(url);

        String queryParameter = _accountFilter + AND + ATTR_SYS_ID + EQUAL + userSysID;

        request.addParam(URL_SYSPARAM_QUERY, queryParameter);

        if (isDebugEnabled)
        {
            log.debug("Search criteria is - " + queryParameter);
        }
        GetRecordsResponse response = null;

        response = apiClient.query(request,"");

        if (isDebugEnabled)
            log.debug("Exiting checkFilterCriteria()...");

        return response;
    }

    /**
     * Reads every row of one relation table, page by page, and returns a map from one id to a list
     * of the other, for example user U1 to [R1, R2]. The fields and query depend on which table
     * the endpoint names. An error reply fails the whole aggregation.
     */
    private HashMap<String, List<String>> initializeCache(String endpoint)
    {
        if (isDebugEnabled)
            log.debug("Entering initializeCache()...");

        HashMap<String, List<String>> cache = new HashMap<String, List<String>>();
        Integer newOffset = null;
        do
        {
            GetRecordsRequest request = new GetRecordsRequest(endpoint);
            request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
            request.addParam(URL_SYSPARAM_OFFSET, (newOffset != null) ? newOffset.toString() : "0");

            // Compares against _serviceNowTableApi, which holds /table/ from the getEndPointUrl
            // call that produced this endpoint.
            if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_HAS_ROLE))
            {
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_ROLE_SYS_ID + COMMA + ATTR_USER_SYS_ID);
                if (!_manageInheritedRole)
                    request.addParam(URL_SYSPARAM_QUERY, ATTR_INHERITED + EQUAL + _manageInheritedRole);
            }
            else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_HAS_GROUP))
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_GROUP_SYS_ID + COMMA + ATTR_USER_SYS_ID);
            else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_GROUP_HAS_ROLE))
            {
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_GROUP_SYS_ID + COMMA + ATTR_ROLE_SYS_ID);
                // Same granted_by=null condition as getGroupRole, so the cache and the
                // single-group lookup read the same rows.
                request.addParam(URL_SYSPARAM_QUERY, ATTR_GRANTED_BY + EQUAL + null);

            }
            else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_ROLE_CONTAINS))
                request.addParam(URL_SYSPARAM_FIELDS, ATTR_CONTAINS_SYS_ID + COMMA + ATTR_ROLE_SYS_ID);

            // With OAuth2 the token is checked on every page, because a full scan can outlast its
            // lifetime.
            if (_authType.equals(AUTH_OAUTH2))
                getRestService();

            holdSession();

            GetRecordsResponse response = null;
            try
            {
                response = snowClient.query(request,"");
                if (response != null)
                {
                    JsonObject error = response.getError();
                    if (error != null)
                    {
                        JsonElement message = error.get(ATTR_MESSAGE);
                        JsonElement detail = error.get(DETAIL);
                        if (message != null && detail != null)
                        {
                            // A query with no matching rows is reported as a configuration problem
                            // with a hint about filter conditions. Other errors become
                            // InvalidResponseException.
                            if (NO_RECORD_FOUND.equalsIgnoreCase(message.getAsString()) && DETAIL_MESSAGE.equalsIgnoreCase(detail.getAsString()))
                                throw new InvalidConfigurationException("Failed to initialize the group or role membership cache. Message: " + message.getAsString() + " , Detail: " + detail.getAsString(), "Make sure aggregation filter condition for the group or role are correct.", null);
                            else
                                throw new InvalidResponseException("Failed to initialize the group or role membership cache. Message: " + message.getAsString() + " , Detail: " + detail.getAsString(), null, null);
                        }
                        else
                            throw new InvalidResponseException("Failed to initialize the group or role membership cache.", null, null);
                    }
                }
            }
            finally
            {
                // The session goes back to the pool after each page, even when the page failed.
                releseSession();
            }

            // Runs after the error check, so the response here has no error. A page of exactly
            // _pageSize rows leads to one more request.
            newOffset = getOffset(response, newOffset);
            JsonArray jsonArray = response.getResults();
            if (jsonArray != null)
            {
                for (JsonElement result : jsonArray)
                {
                    JsonObject jsonObject = result.getAsJsonObject();
                    if (jsonObject != null)
                    {
                        if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_HAS_ROLE))
                        {
                            JsonElement roleIdObject = jsonObject.get(ATTR_ROLE_SYS_ID);
                            JsonElement userIdobject = jsonObject.get(ATTR_USER_SYS_ID);
                            if (roleIdObject != null && userIdobject != null)
                            {
                                String roleId = roleIdObject.getAsString();
                                String userId = userIdobject.getAsString();

                                if (!isNullOrEmpty(userId) && !isNullOrEmpty(roleId))
                                {
                                    // Duplicate rows are kept, since every matching row adds
                                    // another entry to the list.
                                    if (cache.get(userId) != null)
                                    {
                                        List<String> roles = cache.get(userId);
                                        roles.add(roleId);
                                        cache.put(userId, roles);
                                    }
                                    else
                                    {
                                        List<String> roles = new ArrayList<String>();
                                        roles.add(roleId);
                                        cache.put(userId, roles);
                                    }
                                }
                            }
                        }
                        else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_HAS_GROUP))
                        {
                            JsonElement groupIdObject = jsonObject.get(ATTR_GROUP_SYS_ID);
                            JsonElement userIdobject = jsonObject.get(ATTR_USER_SYS_ID);
                            if (groupIdObject != null && userIdobject != null)
                            {
                                String groupId = groupIdObject.getAsString();
                                String userId = userIdobject.getAsString();

                                if (!isNullOrEmpty(userId) && !isNullOrEmpty(groupId))
                                {
                                    if (cache.get(userId) != null)
                                    {
                                        List<String> groups = cache.get(userId);
                                        groups.add(groupId);
                                        cache.put(userId, groups);
                                    }
                                    else
                                    {
                                        List<String> groups = new ArrayList<String>();
                                        groups.add(groupId);
                                        cache.put(userId, groups);
                                    }
                                }
                            }
                        }
                        else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_GROUP_HAS_ROLE))
                        {
                            JsonElement groupObj = jsonObject.get(ATTR_GROUP_SYS_ID);
                            JsonElement roleObj = jsonObject.get(ATTR_ROLE_SYS_ID);
                            if (groupObj != null && roleObj != null)
                            {
                                String groupId = groupObj.getAsString();
                                String roleId = roleObj.getAsString();

                                if (!isNullOrEmpty(groupId) && !isNullOrEmpty(roleId))
                                {
                                    if (cache.get(groupId) != null)
                                    {
                                        List<String> roles = cache.get(groupId);
                                        roles.add(roleId);
                                        cache.put(groupId, roles);
                                    }
                                    else
                                    {
                                        List<String> roles = new ArrayList<String>();
                                        roles.add(roleId);
                                        cache.put(groupId, roles);
                                    }
                                }
                            }
                        }
                        else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_ROLE_CONTAINS))
                        {
                            JsonElement containsRoleObj = jsonObject.get(ATTR_CONTAINS_SYS_ID);
                            JsonElement roleObj = jsonObject.get(ATTR_ROLE_SYS_ID);
                            if (containsRoleObj != null && roleObj != null)
                            {
                                String containsRoleId = containsRoleObj.getAsString();
                                String roleId = roleObj.getAsString();

                                if (!isNullOrEmpty(containsRoleId) && !isNullOrEmpty(roleId))
                                {
                                    // Keyed by role.sys_id with the contains.sys_id values
                                    // collected, so each role maps to the roles it contains.
                                    if (cache.get(roleId) != null)
                                    {
                                        List<String> roles = cache.get(roleId);
                                        roles.add(containsRoleId);
                                        cache.put(roleId, roles);
                                    }
                                    else
                                    {
                                        List<String> roles = new ArrayList<String>();
                                        roles.add(containsRoleId);
                                        cache.put(roleId, roles);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        while (newOffset != null);

        if (isDebugEnabled)
            log.debug("Exiting initializeCache()...");

        return cache;
    }

    /**
     * Builds the page request for the current object type: sys_user for accounts, limited to
     * records updated since the last run in delta mode, and sys_user_group or sys_user_role for
     * groups and roles, with their filters. It also sets the schema field that getNextBlock maps
     * with. Any other object type throws InvalidRequestException.
     */
    private GetRecordsRequest createQueryRequest()
    {
        if (isDebugEnabled)
            log.debug("Entering createQueryRequest()...");

        GetRecordsRequest request = null;

        if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
        {
            String sysUserUrl = getEndPointUrl(ENDPOINT_SYS_USER);
            request = new GetRecordsRequest(sysUserUrl);
            String requestParameter = null;
            if (isDeltaEnabled())
            {
                String lastAggDateTime = config.getString(CONFIG_LAST_AGGREGATION_DATE_TIME);

                // In delta mode with filter active=true, the query is
                // active=true^sys_updated_on>=<last time>. Without a filter it is only the time
                // condition.
                if (!isNullOrEmpty(_accountFilter))
                    requestParameter = _accountFilter + AND + URL_SYSPARAM_UPDATED_ON + GREATER + EQUAL + lastAggDateTime;
                else
                    requestParameter = URL_SYSPARAM_UPDATED_ON + GREATER + EQUAL + lastAggDateTime;
            }
            else if (!isNullOrEmpty(_accountFilter))
            {
                requestParameter = _accountFilter;
            }

            if (!isNullOrEmpty(requestParameter))
                request.addParam(URL_SYSPARAM_QUERY, requestParameter);
            // The schema field is shared state, and getNextBlock uses whatever this call set.
            schema = config.getSchema(OBJECT_TYPE_ACCOUNT);
        }
        else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
        {
            String sysUserGroupUrl = getEndPointUrl(ENDPOINT_SYS_USER_GROUP);
            request = new GetRecordsRequest(sysUserGroupUrl);

            if (!isNullOrEmpty(_groupFilter))
                request.addParam(URL_SYSPARAM_QUERY, _groupFilter);
            schema = config.getSchema(OBJECT_TYPE_GROUP);
        }
        else if (OBJECT_TYPE_ROLE.equals(getObjectType()))
        {
            String sysUserRoleUrl = getEndPointUrl(ENDPOINT_SYS_USER_ROLE);
            request = new GetRecordsRequest(sysUserRoleUrl);

            if (!isNullOrEmpty(_roleFilter))
                request.addParam(URL_SYSPARAM_QUERY, _roleFilter);
            schema = config.getSchema(OBJECT_TYPE_ROLE);
        }
        else
            throw new InvalidRequestException("Invalid object type detected.", "Provide Account, Group or Role as an object type for the aggregation operation.", null);

        // Offset 0 is sent for the first page, when _offset is still null.
        request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
        request.addParam(URL_SYSPARAM_OFFSET, (_offset != null) ? _offset.toString() : "0");
        request.addParam(URL_SYSPARAM_DISPLAY_VALUE, _sysparmDisplayValue);

        if (!isNullOrEmpty(_sysparmExcludeReferenceLink))
            request.addParam(URL_SYSPARAM_EXCLUDE_REF_LINK, _sysparmExcludeReferenceLink);
        if (!isNullOrEmpty(_sysparmFields))
        {
            // The field list always includes sys_id and user_name, which the record mapping needs.
            // The change is stored in the field, and the contains checks keep later pages from
            // adding them twice, so email becomes email,sys_id,user_name.
            if (!_sysparmFields.contains(ATTR_SYS_ID))
                _sysparmFields = _sysparmFields + COMMA + ATTR_SYS_ID;
            if (!_sysparmFields.contains(ATTR_USER_NAME))
                _sysparmFields = _sysparmFields + COMMA + ATTR_USER_NAME;
            request.addParam(URL_SYSPARAM_FIELDS, _sysparmFields);
        }

        if (!isNullOrEmpty(_sysparmView))
            request.addParam(URL_SYSPARAM_VIEW, _sysparmView);

        if (isDebugEnabled)
            log.debug("Exiting createQueryRequest()...");
        return request;
    }

    /**
     * Runs one page request and maps each result through the schema. Account records receive
     * cached groups and roles and leave the pending delta set, group records receive cached roles,
     * and role records receive contained roles. _offset is advanced for the next page. A no-match
     * error is tolerated only in delta mode.
     */
    private List<Map<String, Object>> getNextBlock(GetRecordsRequest request)
    {
        if (isDebugEnabled)
            log.debug("Entering getNextBlock()...");

        Map<String, Object> objectMap = null;
        List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();

        // The OAuth2 token is checked before every page.
        if (_authType.equals(AUTH_OAUTH2))
            getRestService();

        holdSession();

        GetRecordsResponse response = null;
        try
        {
            response = snowClient.query(request,"");
            if (response != null)
            {
                JsonObject error = response.getError();
                if (error != null)
                {
                    JsonElement message = error.get(ATTR_MESSAGE);
                    JsonElement detail = error.get(DETAIL);
                    if (message != null && detail != null)
                    {
                        // In delta mode, no records updated since the last run is a normal
                        // outcome, so the page stays empty instead of failing.
                        if (NO_RECORD_FOUND.equalsIgnoreCase(message.getAsString()) && DETAIL_MESSAGE.equalsIgnoreCase(detail.getAsString()))
                        {
                            if (!isDeltaEnabled())
                                throw new InvalidConfigurationException("Failed to retrieve records for the " + getObjectType() + ". Message: " + message.getAsString() + " , Detail: " + detail.getAsString(), "Make sure aggregation filter condition for the " + getObjectType() + " is correct.", null);
                        }
                        else
                            throw new InvalidResponseException("Failed to retrieve records for the " + getObjectType() + ". Message: " + message.getAsString() + " , Detail: " + detail.getAsString(), null, null);
                    }
                    else
                        throw new InvalidResponseException("Failed to retrieve records for the " + getObjectType() + ".", null, null);
                }
            }
        }
        finally
        {
            // The pooled session is released after each page, whether or not the request
            // succeeded.
            releseSession();
        }

        // Sets _offset to the next offset, or to null after a short page, which ends the paging in
        // PagedIterator.
        _offset = getOffset(response, _offset);
        if (response != null)
        {

            JsonArray jsonArray = response.getResults();
            if (jsonArray != null)
            {
                for (JsonElement result : jsonArray)
                {

                    JsonObject _jsonObject = result.getAsJsonObject();
                    objectMap = parseJsonToMap(_jsonObject, schema);

                    if (objectMap != null && OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
                    {
                        Object sysIdObj = objectMap.get(ATTR_SYS_ID);
                        if (sysIdObj != null)
                        {
                            String userSysId = objectMap.get(ATTR_SYS_ID).toString();

                            // A user returned in full is no longer sent again as a partial record
                            // from the pending set.
                            if (isDeltaEnabled())
                                if (connectionModifiedUsers != null && !isNullOrEmpty(userSysId) && connectionModifiedUsers.contains(userSysId))
                                    connectionModifiedUsers.remove(userSysId);

                            // Memberships come from the caches built at the start, not from the
                            // user record.
                            if (userHasGroups != null && userHasGroups.get(userSysId) != null)
                                objectMap.put(ATTR_GROUPS, userHasGroups.get(userSysId));
                            if (userHasRoles != null && userHasRoles.get(userSysId) != null)
                                objectMap.put(ATTR_ROLES, userHasRoles.get(userSysId));
                        }

                        returnList.add(objectMap);
                    }
                    else if (objectMap != null && OBJECT_TYPE_GROUP.equals(getObjectType()))
                    {
                        String groupSysId = objectMap.get(ATTR_SYS_ID).toString();
                        if (_manageRolesForGroups)
                            if (groupHasRoles != null && groupHasRoles.get(groupSysId) != null)
                                objectMap.put(ATTR_ROLES, groupHasRoles.get(groupSysId));
                        returnList.add(objectMap);
                    }
                    else if (objectMap != null && OBJECT_TYPE_ROLE.equals(getObjectType()))
                    {
                        String roleSysId = objectMap.get(ATTR_SYS_ID).toString();
                        if (_manageRolesForGroups)
                            if (roleHasRoles != null && roleHasRoles.get(roleSysId) != null)
                                objectMap.put(ATTR_ROLES, roleHasRoles.get(roleSysId));

                        returnList.add(objectMap);
                    }

                }
            }
        }

        if (isDebugEnabled)
            log.debug("Exiting getNextBlock()...");

        return returnList;
    }

    /**
     * Adds to connectionModifiedUsers every user referenced by rows of the given membership table
     * updated since lastAggDateTime. When an account filter is configured, the rows are also
     * limited to users that match it. The table is read page by page until getOffset returns null.
     */
    private void cacheUsersForAddedEntitlement(ServiceNowRestClient apiClient,String systemEndpoint, String lastAggDateTime)
    {
        if (isDebugEnabled)
            log.debug("Entering cacheUsersForAddedEntitlement()...");

        Integer newOffset = null;
        do
        {
            String endpoint = _serviceNowTableApi + systemEndpoint;
            GetRecordsRequest request = new GetRecordsRequest(endpoint);
            request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
            request.addParam(URL_SYSPARAM_OFFSET, (newOffset != null) ? newOffset.toString() : "0");

            String queryString = null;

            // User-role rows skip inherited assignments unless inherited roles are managed,
            // matching getUserRole.
            if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_HAS_ROLE))
            {
                if (_manageInheritedRole)
                    queryString = URL_SYSPARAM_UPDATED_ON + GREATER + EQUAL + lastAggDateTime;
                else
                    queryString = URL_SYSPARAM_UPDATED_ON + GREATER + EQUAL + lastAggDateTime + AND + ATTR_INHERITED + EQUAL + _manageInheritedRole;
            }
            else if (endpoint.equals(_serviceNowTableApi + ENDPOINT_SYS_USER_HAS_GROUP))
                queryString = URL_SYSPARAM_UPDATED_ON + GREATER + EQUAL + lastAggDateTime;
            // The account filter names sys_user fields, so it is rewritten to apply through the
            // user reference of each membership row.
            if (!isNullOrEmpty(_accountFilter))
            {
                schema = config.getSchema(OBJECT_TYPE_ACCOUNT);

                List<String> schemaList = null;

                if (schema != null)
                    schemaList = schema.getAttributeNames();

                String[] conditionalOperators = new String[] {AND,OR,OR_FILTER};
                String actFilter = _accountFilter;
                // Prefix every schema attribute in the account filter with the user reference.
                for (String schemaElement : schemaList)
                {
                    for (String operator : conditionalOperators)
                    {
                        // Attribute names that follow a joiner get the user. prefix, so
                        // ^department becomes ^user.department. A name at the very start is
                        // handled by the prefix added after the loop.
                        if (actFilter.contains(operator + schemaElement))
                        {
                            String tempStr = actFilter.replace(operator + schemaElement, operator + JSON_ATTR_USER + DOT + schemaElement);
                            actFilter = tempStr;
                        }
                    }
                }
                // With filter active=true^department=HR, the result is
                // user.active=true^user.department=HR, which is then ANDed to the time condition.
                actFilter = JSON_ATTR_USER + DOT + actFilter;
                queryString = queryString + AND + actFilter;
            }
            if (isDebugEnabled)
            {
                log.debug("Search criteria is - " + queryString);
            }
            request.addParam(URL_SYSPARAM_QUERY, queryString);

            GetRecordsResponse response = null;

            response = apiClient.query(request,"");

            newOffset = getOffset(response, newOffset);
            if (response != null)
            {
                JsonArray jsonArray = response.getResults();
                if (jsonArray != null)
                {
                    for (JsonElement result : jsonArray)
                    {
                        JsonObject completeObject = result.getAsJsonObject();
                        if (completeObject != null)
                        {
                            JsonObject jsonResult = result.getAsJsonObject();

                            if (jsonResult != null)
                            {
                                // The user field is cast to a JSON object, and its value member is
                                // taken as the user's sys_id.
                                JsonObject user = (JsonObject) jsonResult.get(JSON_ATTR_USER);
                                if (user != null)
                                {
                                    String uservalue = user.get(JSON_ATTR_VALUE).getAsString();

                                    if (!isNullOrEmpty(uservalue))
                                    {
                                        if (connectionModifiedUsers != null)
                                            connectionModifiedUsers.add(uservalue);
                                        else
                                        {
                                            connectionModifiedUsers = new HashSet<String>();
                                            connectionModifiedUsers.add(uservalue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        while (newOffset != null);

        if (isDebugEnabled)
            log.debug("Exiting cacheUsersForAddedEntitlement()...");
    }

    /**
     * Adds to connectionRemovedUsers every user whose row in the given membership table was
     * deleted since lastAggDateTime, using the delete audit table. Each audit payload is XML, and
     * the user's sys_id is read from it. Missing permission on the audit table is only logged, and
     * that page is skipped.
     */
    private void cacheUsersForRemovedEntitlement(ServiceNowRestClient apiClient,String systemEndpoint, String lastAggDateTime)
    {
        if (isDebugEnabled)
            log.debug("Entering cacheUsersForRemovedEntitlement()...");

        Integer newOffset = null;
        do
        {
            String endpoint = _serviceNowTableApi + ENDPOINT_SYS_AUDIT_DELETE;
            GetRecordsRequest request = new GetRecordsRequest(endpoint);
            // Filters audit rows by time and by the membership table name, for example
            // tablename=sys_user_grmember.
            request.addParam(URL_SYSPARAM_QUERY, URL_SYSPARAM_UPDATED_ON + GREATER + EQUAL + lastAggDateTime + AND + URL_TABLENAME + EQUAL + systemEndpoint);
            request.addParam(URL_SYSPARAM_LIMIT, _pageSize.toString());
            request.addParam(URL_SYSPARAM_OFFSET, (newOffset != null) ? newOffset.toString() : "0");

            GetRecordsResponse response = null;

            try
            {
                response = apiClient.query(request,"");
            }
            catch (InsufficientPermissionException e)
            {
                // response stays null, so getOffset returns null and the loop ends after this
                // warning.
                log.warn(e.getMessage());
            }

            newOffset = getOffset(response, newOffset);

            if (response != null)
            {
                JsonArray jsonArray = response.getResults();
                if (jsonArray != null)
                {
                    for (JsonElement result : jsonArray)
                    {
                        JsonObject jsonResult = result.getAsJsonObject();
                        JsonPrimitive jsonPri = jsonResult.getAsJsonPrimitive(XML_PAYLOAD);
                        String payloadString = jsonPri.getAsString();
                        try
                        {
                            JSONObject objUser = null;
                            // org.json converts the XML payload, so the root element named after
                            // the table becomes a key and its user child a nested object.
                            JSONObject xmlJSONObj = XML.toJSONObject(payloadString);
                            if (systemEndpoint.equals(ENDPOINT_SYS_USER_HAS_ROLE))
                                objUser = xmlJSONObj.getJSONObject(ENDPOINT_SYS_USER_HAS_ROLE).getJSONObject(JSON_ATTR_USER);
                            else if (systemEndpoint.equals(ENDPOINT_SYS_USER_HAS_GROUP))
                                objUser = xmlJSONObj.getJSONObject(ENDPOINT_SYS_USER_HAS_GROUP).getJSONObject(JSON_ATTR_USER);

                            if (objUser != null)
                            {
                                // org.json puts the text of an element that also has attributes
                                // under content, so this is the text inside the user element.
                                String user_sys_id = objUser.get(JSON_ATTR_CONTENT).toString();

                                if (!isNullOrEmpty(user_sys_id))
                                {
                                    if (connectionRemovedUsers != null)
                                        connectionRemovedUsers.add(user_sys_id);
                                    else
                                    {
                                        connectionRemovedUsers = new HashSet<String>();
                                        connectionRemovedUsers.add(user_sys_id);
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            throw new InvalidResponseException("Failed to parse response. Failed to create users cache whose entitlements were removed after the last aggregation benchmark date. " + e.getMessage(), null, e);
                        }
                    }
                }
            }
        }
        while (newOffset != null);
        if (isDebugEnabled)
            log.debug("Exiting from cacheUsersForRemovedEntitlement()...");
    }

    /**
     * Copies the schema's attributes from a ServiceNow record into a map. Reference objects give
     * their value or display_value according to sysparm_display_value, and plain fields give their
     * text. active other than true sets *disabled* and locked_out equal to true sets *locked*. A
     * missing schema, or one with no attributes, throws InvalidConfigurationException.
     */
    private Map<String, Object> parseJsonToMap(JsonObject userMap, Schema schema)
    {
        if (isDebugEnabled)
            log.debug("Entering parseJsonToMap()...");
        if (schema != null && !isEmpty(schema.getAttributes()))
        {
            Map<String, Object> returnMap = new HashMap<String, Object>();
            for (Schema.Attribute att : schema.getAttributes())
            {
                String attName = att.getName();

                Object attVal = userMap.get(attName);

                if (!isNullOrEmpty(attName) && attVal != null && !(attVal instanceof JsonNull))
                {
                    // Reference fields arrive as objects when display values are requested. A
                    // value other than true, all or false drops such attributes.
                    if (attVal instanceof JsonObject)
                    {
                        JsonObject json = (JsonObject) attVal;
                        if (_sysparmDisplayValue.equals(FALSE))
                        {
                            JsonElement value = json.get(JSON_ATTR_VALUE);
                            if (!isNullOrEmpty(value.toString()))
                                returnMap.put(attName, value.getAsString());
                        }
                        else if (_sysparmDisplayValue.equals(TRUE) || _sysparmDisplayValue.equals(JSON_ATTR_ALL))
                        {
                            JsonElement value = json.get(JSON_ATTR_DISPLAY_VALUE);
                            if (!isNullOrEmpty(value.toString()))
                                returnMap.put(attName, value.getAsString());
                        }
                    }
                    else
                    {
                        // Blank values are left out of the map, but active and locked_out are
                        // still checked below.
                        String val = userMap.get(attName).getAsString();

                        if (!isNullOrEmpty(val))
                        {
                            returnMap.put(attName, val);
                        }
                        if (attName.equals(ATTR_ACTIVE))
                        {
                            // Any non-blank value other than true counts as disabled, so both
                            // false and 0 set *disabled*.
                            if (!isNullOrEmpty(val) && !val.equals(TRUE))
                                returnMap.put("*disabled*", true);
                        }
                        else if (attName.equals(ATTR_LOCKED_OUT))
                        {
                            if (!isNullOrEmpty(val) && val.equals(TRUE))
                                returnMap.put("*locked*", true);
                        }
                    }
                }
            }
            if (isDebugEnabled)
            {
                log.debug("User map is - " + returnMap);
                log.debug("Exiting parseJsonToMap()...");
            }
            return returnMap;
        }
        else
        {
            throw new InvalidConfigurationException("Schema not defined for " + getObjectType() + ".", "Furnish the " + getObjectType() + " schema in the application configuration.", null);
        }
    }

    /**
     * Works out the offset of the next page from the record count of a response. A full page of
     * _pageSize gives offset + _pageSize, for example 0, 1000, 2000, and a shorter page gives
     * null. In delta mode a not-found error only logs a warning and returns null, while any other
     * error throws InvalidResponseException.
     */
    private Integer getOffset(GetRecordsResponse response, Integer offset)
    {
        if (isDebugEnabled)
            log.debug("Entering getOffset()...");
        Integer newOffset = null;
        Integer resultSize = null;
        if (response != null)
        {
            JsonObject error = response.getError();
            if (error != null)
            {
                JsonElement message = error.get(ATTR_MESSAGE);
                JsonElement detail = error.get(DETAIL);
                if (message != null && detail != null)
                {
                    // Only delta mode tolerates not-found here. Outside it, the error ends paging
                    // with an exception that callers such as getUserRole catch.
                    if (isDeltaEnabled())
                    {
                        if (message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                        {
                            if (isWarnEnabled)
                                log.warn("Failed to retrieve offset of the next page. Message: " + message.getAsString() + " , Detail: " + detail.getAsString());
                        }
                        else
                            throw new InvalidResponseException("Failed to retrieve offset of the next page. Message: " + message.getAsString() + " , Detail: " + detail.getAsString(), null, null);
                    }
                    else
                        throw new InvalidResponseException("Failed to retrieve offset of the next page. Message: " + message.getAsString() + " , Detail: " + detail.getAsString(), null, null);
                }
                else
                    throw new InvalidResponseException("Failed to retrieve offset of the next page.", null, null);
            }
            else
            {
                resultSize = response.getRecordsCount();
                if (resultSize != null)
                {
                    // Only an exact full page continues, so a count larger than _pageSize also
                    // returns null.
                    if (resultSize.equals(_pageSize))
                    {
                        if (offset == null)
                            newOffset = resultSize;
                        else
                            newOffset = offset + resultSize;
                    }
                    else if (resultSize < _pageSize)
                    {
                        newOffset = null;
                    }
                }
                else
                    newOffset = null;
            }

        }
        if (isDebugEnabled)
            log.debug("Exiting getOffset()...");
        return newOffset;
    }

    /**
     * Stores the logger's levels in fields that the guard checks throughout the class use.
     */
    private void getLoggingInfo()
    {
        isDebugEnabled = log.isDebugEnabled();
        isErrorEnabled = log.isErrorEnabled();
        isWarnEnabled = log.isWarnEnabled();
    }

    /**
     * Checks an email against EMAIL_PATTERN. A blank or null address counts as valid, so an empty
     * email passes create and update. The pattern is compiled on each call.
     */
    private boolean isValidEmail(String email)
    {
        if (!isNullOrEmpty(email))
        {
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            return matcher.matches();
        }
        else
            return true;
    }

    /**
     * Confirms that the account or group exists by a GET on its sys_id path. A not-found reply
     * becomes ObjectNotFoundException, and any other error or a null response becomes
     * InvalidResponseException. Unlike read, it does not fall back to a name search.
     */
    private void checkIfAccountExist(String nativeIdentifier)
    {
        if (isDebugEnabled)
            log.debug("Entering checkIfAccountExist()...");
        String url = null;
        if (OBJECT_TYPE_ACCOUNT.equals(getObjectType()))
            url = getEndPointUrl(ENDPOINT_SYS_USER);
        else if (OBJECT_TYPE_GROUP.equals(getObjectType()))
            url = getEndPointUrl(ENDPOINT_SYS_USER_GROUP);

        GetRecordsRequest request = new GetRecordsRequest(buildResourcePath(url, nativeIdentifier));
        GetRecordsResponse response = snowClient.query(request,"");

        if (response != null)
        {
            JsonObject error = response.getError();
            if (error != null)
            {
                JsonElement message = error.get(ATTR_MESSAGE);
                if (message != null && message.getAsString().equals(ATTR_RECORD_NOT_FOUND))
                    throw new ObjectNotFoundException("The " + getObjectType() + " '" + nativeIdentifier + "' was not found in the ServiceNow instance.", null, null);
                else
                    throw new InvalidResponseException("Cannot read " + getObjectType() + " '" + nativeIdentifier + "'. " + message.getAsString(), null, null);
            }
        }
        else
            throw new InvalidResponseException("Empty response received from ServiceNow.", null, null);

        if (isDebugEnabled)
            log.debug("Exiting checkIfAccountExist()...");
    }
}
