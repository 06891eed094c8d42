package eldevan.connector.scim2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import connector.common.oauth2.TokenGeneratorFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.rest.RestApi;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import branobex.scim.common.JSONReader;
import branobex.scim.common.JSONWriter;
import branobex.scim.common.ListResponse;
import branobex.scim.common.Resource;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.common.SchemaAttribute;
import branobex.scim.common.ServiceProviderConfig;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.Mapper;
import branobex.scim.mapping.SchemaMapping;
import branobex.service.scim.AttributePropertyMapping;
import branobex.service.scim.SchemaPropertyMapping;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Util;

/**
 * SCIM 2.0 Connector. It supports integration of EldeVan with
 * scim2.0 supported servers.
 */

public class SCIM2Connector extends AbstractConnector {

    private static final Log log = LogFactory.getLog(SCIM2Connector.class);

    /**
     * Both flags are read once at class load, so later log level changes do not reach code guarded
     * by them.
     */
    private final static boolean _debugEnabled = log.isDebugEnabled();

    private static final boolean _errorEnabled = log.isErrorEnabled();

    /*
     * Configuration parameters
     */
    /**
     * Parameter for SCIM 2.0 URL.
     */
    public static final String CONFIG_URL = "host";

    /**
     * Parameter for SCIM 2.0 Integration User
     */
    public static final String CONFIG_USER = "user";

    /**
     * Parameter for SCIM 2.0 Integration User password
     */
    public static final String CONFIG_PASSWORD = "password";

    /**
     * Parameter for SCIM 2.0 authentication type
     */
    public static final String CONFIG_AUTH_TYPE = "authType";

    /**
     * Value for Basic Authentication Type
     */
    public static final String AUTH_TYPE_BASIC = "Basic";

    /**
     * Value for Bearer Authentication Type
     */
    public static final String AUTH_TYPE_BEARER = "Bearer";

    /**
     * Value for OAuth2Login Authentication Type
     */
    public static final String AUTH_TYPE_OAUTH2 = "OAuth2Login";

    /**
     * Holds oauth bearer token for authentication
     */
    public static final String CONFIG_OAUTH_TOKEN = "oauthBearerToken";

    /**
     * Holds value true/false to either use patch api or not
     */
    public static final String CONFIG_USE_PATCH_OPERATION = "usePatch";

    /**
     * Holds page size for Iterate API
     */
    public static final String CONFIG_PAGE_SIZE = "pageSize";

    /**
     * Parameter to switch to explicit request scheme.
     */
    public static final String CONFIG_EXPLICIT_ATTRIBUTES_REQUEST = "explicitAttributesRequest";

    /**
     * Parameter for SCIM 2.0 attribute mapping
     */
    public static final String CONFIG_SCHEMA_PROPERTY_MAPPING = "schemaPropertyMappings";

    /**
     * Parameter for SCIM 2.0 Accept header value
     */
    public static final String CONFIG_ACCEPT_VALUE = "accept";

    /**
     * Parameter for SCIM 2.0 ContentType header value
     */
    public static final String CONFIG_CONTENT_TYPE_VALUE = "contentType";

    /**
     * Parameter for SCIM 2.0 OAuth token information
     */
    public static final String CONFIG_OAUTH_TOKEN_INFO = "oauthTokenInfo";

    /**
     * Parameter for SCIM 2.0 delta aggregation
     */
    public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";

    /**
     * Parameter for Server Timezone with the help of which changes done in SCIM server
     * are fetched for delta aggregation
     */
    public static final String CONFIG_SERVER_TIMEZONE = "ServerTimeZone";

    /**
     * Parameter for SCIM 2.0 Date evaluation string
     */
    public static final String CONFIG_DATE_EVAL_FORMAT = "dateEvalFormat";

    /**
     * Attribute for SCIM 2.0 Content-Type header
     */
    public static final String SCIM2_CONTENT_TYPE_KEY = "Content-Type";

    /**
     * Attribute for SCIM 2.0 Content-Type header value
     */
    public static final String SCIM2_CONTENT_TYPE_VALUE = "application/scim+json";

    /**
     * Attribute for SCIM 2.0 Authorization header key
     */
    public static final String SCIM2_AUTHORIZATION_KEY = "Authorization";

    /**
     * Attribute for SCIM 2.0 Accept header key
     */
    public static final String SCIM2_ACCEPT_KEY = "Accept";

    /**
     * Attribute for SCIM 2.0 Accept header value
     */
    public static final String SCIM2_ACCEPT_VALUE = "application/scim+json";

    /**
     * The stored key is this prefix plus the object type, for example
     * "lastAggregationDate_account".
     */
    public static final String SCIM2_LAST_AGGREGATION_DATE_PREFIX = "lastAggregationDate_";

    public static final String SPACE_SYMBOL = " ";

    public static final String EQUALS_SYMBOL = "=";

    public static final String QUESTION_SYMBOL = "?";

    public static final String AND_SYMBOL = "&";

    public static final String SLASH_SYMBOL = "/";

    public static final String DOUBLEQOUTES_SYMBOL = "\"";

    /**
     * Attribute for SCIM 2.0 resourcetypes endpoint
     */
    public static final String SCIM2_RESOURCE_TYPES_ENDPOINT = "ResourceTypes";

    /**
     * Attribute for SCIM 2.0 service provider configuration endpoint
     */
    public static final String SCIM2_ENDPOINT_FOR_ALLOWED_OPERATIONS = "ServiceProviderConfig";

    /**
     * Attribute for SCIM 2.0 users endpoint
     */
    public static final String SCIM2_USER_ENDPOINT = "Users";

    /**
     * Attribute for SCIM 2.0 groups endpoint
     */
    public static final String SCIM2_GROUP_ENDPOINT = "Groups";

    /**
     * Attribute for SCIM 2.0 entitlements endpoint
     */
    public static final String SCIM2_ENTITLEMENT_ENDPOINT = "Entitlements";

    /**
     * Attribute for SCIM 2.0 roles endpoint
     */
    public static final String SCIM2_ROLE_ENDPOINT = "Roles";

    /**
     * Query parameter start index for SCIM queries.
     */
    public static final String QUERY_PARAM_START_INDEX = "startIndex";

    /**
     * Query parameter Count for SCIM queries.
     */
    public static final String QUERY_PARAM_COUNT = "count";

    /**
     * Attribute for SCIM 2.0 filter endpoint.
     */
    public static final String QUERY_PARAM_FILTER = "filter";

    /**
     * Constant for id
     */
    public static final String ATTR_ID = "id";

    /**
     * Constant for external id
     */
    public static final String ATTR_EXTERNAL_ID = "externalId";

    /**
     * Constant for display name
     */
    public static final String ATTR_DISPLAY_NAME = "displayName";

    /**
     * Constant for roles
     */
    public static final String ATTR_ROLES = "roles";

    /**
     * Constant for entitlements
     */
    public static final String ATTR_ENTITLEMENTS = "entitlements";

    /**
     * Constant for groups
     */
    public static final String ATTR_GROUPS = "groups";

    /**
     * Constant for members
     */
    public static final String ATTR_MEMBERS = "members";

    /**
     * Constant for account active status
     */
    public static final String ATTR_ACTIVE = "active";

    /**
     * Constant for password
     */
    public static final String ATTR_PASSWORD = "password";

    /*
     * SUB ATTRIBUTE CONSTANTS
     */
    public static final String SUB_ATTR_VALUE = "value";

    public static final String SUB_ATTR_PRIMARY = "primary";

    public static final String SUB_ATTR_SECONDARY = "secondary";

    public static final String SUB_ATTR_TYPE = "type";

    public static final String ERROR_CODE_404 = "404";

    public static final String ERROR_CODE_401 = "401";

    public static final String ERROR_CODE_403 = "403";

    public static final String ERROR_401_UNAUTHORIZED = "401 UNAUTHORIZED";

    public static final String ERROR_400_BAD_REQUEST = "400 Bad Request";

    /**
     * These class names are written into the mappings saved in config and connector state, so
     * moving or renaming the classes changes what is stored.
     */
    private static final String SCIM2_MULTIVALUED_PROPERTY_SETTER = SCIM2MultiValuedPropertySetter.class
	    .getName();

    private static final String SCIM2_MULTIVALUED_PROPERTY_GETTER = SCIM2MultiValuedPropertyGetter.class
	    .getName();

    private static final String SCIM2_DEFAULT_PROPERTY_SETTER = SCIM2PropertySetter.class
	    .getName();

    private static final String SCIM2_DEFAULT_PROPERTY_GETTER = SCIM2PropertyGetter.class
	    .getName();

    private static final String SCIM2_EXTENDED_PROPERTY_SETTER = SCIM2ExtendedPropertySetter.class
	    .getName();

    private static final String SCIM2_EXTENDED_PROPERTY_GETTER = SCIM2ExtendedPropertyGetter.class
	    .getName();

    private static final String SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER = SCIM2ExtendedComplexPropertyGetter.class
	    .getName();

    public static final String ACCOUNT_AGGREGATION_END_DATE = "acctAggregationEnd";

    /*
     * Standard UTF 8 encoding type.
     */
    public static final String UTF_8 = "UTF-8";

    /*
     * The SCIM 2.0 context object
     */
    private SCIM2Context _scim2Context;

    /*
     * The SCIM 2.0 client mapping configuration
     */
    private SCIM2ClientMappingConfiguration _mappingConfig;

    /*
     * The schemaProperty mapping
     */
    private List<SchemaPropertyMapping> _schemaPropertyMappingList;

    private Map<String, String> _endpointsByResourceType;

    /**
     * Aggregation start time per object type, kept for the life of this connector instance.
     */
    private Map<String, Date> _dateByObjectType = new HashMap<String, Date>();

    /**
     * Holds the last full Authorization value from getAccessToken and takes precedence in
     * getRestService.
     */
    private String generatedToken;
    private boolean isRegenerateFlow = false;
    private boolean isInTestConnection = false;
    private String _serverTimeZone;

    private static String UTC_TIMEZONE = "UTC";

    private boolean _isDelta = false;

    /**
     * Returns the types of object that this connector can manage. The
     * supported object types are: account, group
     */
    @Override
    public List<String> getSupportedObjectTypes() {
	// group is added to the base types. Entitlements, roles and server-listed types are reached
	// through mapObjectTypeToSCIMEndpoint.
	List<String> types = super.getSupportedObjectTypes();
	types.add("group");
	return types;
    }

    /**
     * Returns the features/operations that are supported by this connector
     * implementation.
     */
    @Override
    public List<Feature> getSupportedFeatures(String objectType) {
	// The same features are reported for every object type.
	List<Feature> features = super.getSupportedFeatures(objectType);

	features.add(Feature.CREATE);
	features.add(Feature.UPDATE);
	features.add(Feature.DELETE);
	features.add(Feature.ENABLE);
	features.add(Feature.SET_PASSWORD);
	features.add(Feature.DISCOVER_SCHEMA);
	return features;
    }

    /**
     * Tests the SCIM 2.0 connection. The url provided will be hit to fetch
     * resourceTypes which will be served by SCIM server. If the connection
     * fails, ConnectorException is thrown.
     *
     * @throws ConnectorException
     *             - Thrown if the connection cannot be established.
     */
    @Override
    public void testConnection() throws ConnectorException {
	RestApi restApi = null;
	// This stops tokens generated during the test from being saved to connector state.
	isInTestConnection = true;
	try {
	    restApi = getRestService();
	    String url = restApi.buildWsapiUrl();
	    String ref = buildRefString(url + SLASH_SYMBOL
		    + SCIM2_RESOURCE_TYPES_ENDPOINT, null);
	    restApi.doRawGet(ref);
	} catch (Exception e) {
	    processTestConnectionException(e);
	} finally {
	    release(restApi);
	}
    }

    /**
     * Handles the exception of testconnection, retrying after token
     * regeneration or throwing a ConnectorException.
     *
     * @param e
     */
    private void processTestConnectionException(Exception e) {
	String testConnectionError = new Message(Message.Type.Error,
		"err_scim_test_connection_failed").toString();
	String authorizationType = getString(CONFIG_AUTH_TYPE);
	// With OAuth2Login, a 401 regenerates the token and runs the test again. Any other OAuth2Login
	// error gets the generic message.
	if (authorizationType.equalsIgnoreCase(AUTH_TYPE_OAUTH2)
		&& e.getCause() != null) {
	    String errorMessage = e.getCause().getMessage();
	    if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		regenerateAccessToken(e);
		testConnection();
		return;
	    } else {
		log.error("Test Connection Exception: ", e);
		throw new ConnectorException(testConnectionError + e.getMessage(), e);
	    }
	} else {
	    log.error("Test Connection Exception: ", e);
	    if (e.getCause() != null) {
		String errMsg = e.getCause().getMessage();
		if (Util.isNotNullOrEmpty(errMsg)) {
		    // Errors are classified by a substring in the cause's message, with 404 checked before
		    // 401 and 403.
		    if (errMsg.contains(ERROR_CODE_404)) {
			String incorrectUrl = new Message(Message.Type.Error,
				"err_scim_msg_incorrect_base_url").toString();
			throw new ConnectorException(testConnectionError + " : "
				+ e.getCause() + " : " + incorrectUrl, e);
		    } else if (errMsg.contains(ERROR_CODE_401)) {
			// The 401 hint depends on the auth type: bad username or password for Basic, a bad
			// token otherwise.
			if (authorizationType.equalsIgnoreCase(AUTH_TYPE_BASIC)) {
			    String incorrectUserNamePassword = new Message(Message.Type.Error,
				    "err_scim_msg_incorrect_usernameOrPassword").toString();
			    throw new ConnectorException(testConnectionError + " : "
				    + e.getCause() + " : " + incorrectUserNamePassword, e);
			} else {
			    String incorrecOauthToken = new Message(Message.Type.Error,
				    "err_scim_msg_incorrect_oauth2token").toString();
			    throw new ConnectorException(testConnectionError + " : "
				    + e.getCause() + " : " + incorrecOauthToken, e);
			}
		    } else if (errMsg.contains(ERROR_CODE_403)) {
			String error403 = new Message(Message.Type.Error,
				"err_scim_msg_error_403").toString();
			throw new ConnectorException(testConnectionError + " : "
				+ e.getCause() + " : " + error403, e);
		    } else {
			throw new ConnectorException(testConnectionError + " : "
				+ e.getCause(), e);
		    }
		} else {
		    throw new ConnectorException(testConnectionError + " : "
			    + e.getCause(), e);
		}
	    } else {
		throw new ConnectorException(testConnectionError + " : "
			+ e.getMessage(), e);
	    }
	}
    }

    /**
     * Deletes the user or group in the SCIM 2.0 Server with the specified ID.
     *
     * @throws ConnectorException
     *             - Thrown if the id passed is an unknown user or group.
     */
    @Override
    public Result delete(String id, Map<String, Object> options)
	    throws ConnectorException, ObjectNotFoundException,
	    UnsupportedOperationException {
	RestApi restApi = null;
	Result result = new Result();
	try {
	    restApi = getRestService();
	    String url = restApi.buildWsapiUrl();
	    String ref = buildRefString(url + SLASH_SYMBOL + mapObjectTypeToSCIMEndpoint(),
		    id);
	    restApi.doRawDelete(ref);
	    result = new Result(Result.Status.Committed);
	} catch (Exception e) {
	    // The cause's message is preferred and the exception's own message is the fallback. A 401
	    // is retried and a 404 becomes ObjectNotFoundException. Other errors are returned as a
	    // Failed result rather than thrown.
	    String errorMessage = null;
	    if (e.getCause() != null) {
		errorMessage = e.getCause().getMessage();
	    } else {
		errorMessage = e.getMessage();
	    }
	    if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		regenerateAccessToken(e);
		result = delete(id, options);
	    } else if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.contains(ERROR_CODE_404)) {
		throw new ObjectNotFoundException(id);
	    } else {
		if (_errorEnabled) {
		    log.error("Error while deleting user" + id, e);
		}
		result = new Result(Result.Status.Failed);
		result.add(e);
	    }
	} finally {
	    release(restApi);
	}
	return result;
    }

    /**
     * Creates user or group in the SCIM 2.0 Server.
     *
     * @param id
     *            identity of the object to be created
     * @param items
     *            attributes and their approriate values.
     * @return Result of the operation
     */
    @Override
    public Result create(String id, List<Item> items) {
	return createOrUpdate(id, items, true);
    }

    /**
     * Updates user or group in the SCIM 2.0 Server.
     *
     * @param id
     *            identity of the object to be updated
     * @param items
     *            attributes and their approriate values to be updated.
     * @return Result of the operation
     */
    @Override
    public Result update(String id, List<Item> items) {
	return createOrUpdate(id, items, false);
    }

    /**
     * Creates or updates user or group in the SCIM 2.0 Server.
     *
     * @param id
     *            identity of the object
     * @param items
     *            attributes and their approriate values.
     * @param create
     *            boolean variable for Create or Update operations
     * @return Result of the operation
     */
    private Result createOrUpdate(String id, List<Item> items, boolean create) {
	Result result = new Result(Result.Status.Committed);
	RestApi restApi = null;
	try {
	    InputStream response = null;
	    SCIM2Context context = getSCIMContext(false);
	    restApi = getRestService();
	    String url = restApi.buildWsapiUrl();
	    List<Item> accountItems = new ArrayList<Item>();
	    List<Item> groupItems = new ArrayList<Item>();
	    // groups items are never sent in the user body. They are applied afterwards as membership
	    // changes on each group.
	    if (!items.isEmpty()) {
		for (Item item : items) {
		    if (ATTR_GROUPS.equals(item.getName())) {
			groupItems.add(item);
		    } else {
			accountItems.add(item);
		    }
		}
	    }

	    // The identity attribute is always sent with the given id, in the POST body on create and
	    // in the PATCH or PUT items on update.
	    String identityAttribute = getIdentityAttribute();
	    Item idAttr = new Item(identityAttribute, id);
	    accountItems.add(idAttr);
	    Map<String, Object> newObject = null;
	    if (create) {
		response = createObject(restApi, accountItems);
		newObject = convertInputStreamToResourceObject(context, response);
		// After a create the server-assigned id replaces the one passed in, so group membership
		// uses the server's id. Clearing response stops the create response from being converted a
		// second time.
		id = (String) newObject.get(ATTR_ID);
		response = null;
	    } else {
		JSONReader scimJreader = new JSONReader(context);
		// An update first reads the current object. PATCH uses it to choose between Set and Add,
		// and PUT uses it as the base of the full replacement body.
		Resource resource = readResource(
			SLASH_SYMBOL + mapObjectTypeToSCIMEndpoint(), id, url, restApi,
			scimJreader);
		// Fetch the account details of user from Account Schema
		Map<String, Object> iiqResource = buildROfromResource(resource,
			getSCIMContext(false));

		if (isPatchSupported()) {
		    response = patchObject(restApi, id, accountItems,
			    iiqResource);
		} else {
		    response = putObject(restApi, id, accountItems,
			    iiqResource);
		}
	    }
	    // After membership changes the object is read again so the result shows them. Otherwise
	    // the PATCH or PUT response is used. An update that sends nothing leaves the result object
	    // null.
	    if (!groupItems.isEmpty()) {
		modifyGroups(groupItems, id);
		newObject = read(id);
	    } else if (response != null) {
		newObject = convertInputStreamToResourceObject(context, response);
	    }
	    result.setObject(newObject);
	} catch (Exception e) {
	    String errorMessage = null;
	    if (e.getCause() != null) {
		errorMessage = e.getCause().getMessage();
	    }
	    if (Util.isNotNullOrEmpty(errorMessage)
		    && errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		regenerateAccessToken(e);
		// On a 401 the whole operation is retried after token regeneration. That happens at most
		// once, because regenerateAccessToken throws on the second call.
		result = createOrUpdate(id, items, create);
	    } else {
		if (log.isErrorEnabled()) {
		    if (create) {
			log.error("Error while creating account : ", e);
		    } else {
			log.error("Error while updating account with id " + id
				+ " exception : ", e);
		    }
		}
		result.setStatus(Result.Status.Failed);
		// The exception itself is reported unless its message is empty, in which case its cause is
		// reported.
		if (Util.isNotNullOrEmpty(e.getMessage())) {
		    result.add(e);
		} else if (e.getCause() != null) {
		    result.add(e.getCause());
		} else {
		    result.add(e);
		}
	    }
	} finally {
	    release(restApi);
	}
	return result;
    }

    /**
     * Creates a user or group.
     *
     * @param restApi
     *            Object to call post API through Http
     * @param items
     *            object containing attributes for creation of object
     * @return InputStream
     */
    private InputStream createObject(RestApi restApi, List<Item> items)
	    throws Exception {
	String endPoint = buildRefString(
		restApi.buildWsapiUrl() + SLASH_SYMBOL + mapObjectTypeToSCIMEndpoint(),
		null);
	// List values are spread out into repeated values under one key. A list ["a","b"] for emails
	// becomes two emails values.
	MultiValueMap itemsMap = new MultiValueMap();
	for (Item item : items) {
	    Object valueObject = item.getValue();
	    if (valueObject instanceof List<?>) {
		List<Object> valueList = (List<Object>) valueObject;
		for (Object value : valueList) {
		    itemsMap.put(item.getName(), value);
		}
	    } else {
		itemsMap.put(item.getName(), item.getValue());
	    }
	}
	String jsonBody = prepareJSONRequest(itemsMap, mapObjectTypeToSCIMResource());
	return restApi.doRawPost(endPoint, jsonBody);
    }

    /**
     * Updates a user or group with Patch Operation.
     *
     * @param restApi
     *            Object to call patch API through Http
     * @param items
     *            object containing attributes for creation of object
     * @param currentObject
     *            IIQ Resource Map which is used to prepare patch request
     * @return InputStream
     */
    private InputStream patchObject(RestApi restApi, String id, List<Item> items,
	    Map<String, Object> currentObject) throws Exception {
	InputStream response = null;
	// Nothing is sent, and null is returned, when there are no items or the current object is
	// empty.
	if (!items.isEmpty() && !Util.isEmpty(currentObject)) {
	    // If an item has operation Set but the attribute is currently absent, then use Add operation
	    for (Item accountItem : items) {
		String name = accountItem.getName();
		Item.Operation operation = accountItem.getOperation();
		// Set on an attribute the current object does not have is turned into Add. This changes
		// the caller's Item objects.
		if (operation.equals(Item.Operation.Set) && !currentObject.containsKey(name)) {
		    accountItem.setOperation(Item.Operation.Add);
		}
	    }
	    String endPoint = buildRefString(restApi.buildWsapiUrl() + SLASH_SYMBOL
		    + mapObjectTypeToSCIMEndpoint(), id);
	    // Object to form multiple Patch Operation
	    SCIM2Patcher patcher = new SCIM2Patcher(this);
	    String jsonBody = patcher.prepareJsonForPatch(items);
	    response = restApi.doRawPatch(endPoint, jsonBody);
	}
	return response;
    }

    /**
     * Updates a user or group with Put Operation.
     *
     * @param restApi
     *            Object to call put API through Http
     * @param items
     *            list containing attributes for creation of object
     * @param currentObject
     *            IIQ Resource Map which is used to prepare put request
     * @return InputStream
     */
    private InputStream putObject(RestApi restApi, String id, List<Item> items,
	    Map<String, Object> currentObject) throws Exception {
	InputStream response = null;
	if (!items.isEmpty()) {
	    // PUT sends the whole resource: the current object with the items applied. Attributes not
	    // named in items keep their current values.
	    currentObject = updateIIQResource(items, currentObject);
	    String jsonBody = prepareJSONRequest(currentObject,
		    mapObjectTypeToSCIMResource());
	    InputStream stream = new ByteArrayInputStream(jsonBody.getBytes());
	    String endPoint = buildRefString(restApi.buildWsapiUrl() + SLASH_SYMBOL
		    + mapObjectTypeToSCIMEndpoint(), id);
	    response = restApi.doRawPut(endPoint, stream);
	}
	return response;
    }

    /**
     * Returns the JSON Item which is to be fired on the SCIM Service Provider.
     *
     * @param iiqResource
     *            Map which is parsed to JSON
     * @return JSON
     */
    private String prepareJSONRequest(Map<String, Object> iiqResource,
	    String resourceType) {
	// Create SCIM Converter Object which will use Mapping Schema
	// Map IIQ Schema to SCIM Resource.

	String jsonToFire = null;
	try {
	    List<String> include = new ArrayList<String>();
	    // An empty map would build an empty resource, so it is rejected here.
	    if (Util.isEmpty(iiqResource)) {
		throw new ConnectorException(
			"IIQ resource object is empty, please provide a valid map to be parsed to SCIM resource.");
	    }
	    for (String key : iiqResource.keySet()) {
		// Only top-level names go into the include list. "name.familyName" contributes "name", and
		// extension attributes get their schema URN as a prefix.
		String[] keyTokens = key.split("\\.");
		int tokenLength = keyTokens.length;
		if (tokenLength > 1) {
		    include.add(getAttributeName(keyTokens[0]));
		} else {
		    include.add(getAttributeName(key));
		}
	    }

	    Mapper scimMapper = new SCIM2ConnectorMapper(getSCIMContext(false),
		    getSCIMConfiguration());
	    // Map the values into SCIM Resource Schema.
	    Resource resource = scimMapper.build(iiqResource, resourceType, include,
		    null);
	    SCIM2Context scimContext = getSCIMContext(false);
	    JSONWriter writer = new JSONWriter(scimContext);
	    jsonToFire = writer.toString(resource, resourceType);
	} catch (Exception e) {
	    throw new ConnectorException(e);
	}
	if (_debugEnabled) {
	    log.debug("JSON Prepared is : " + logResource(jsonToFire));
	}
	return jsonToFire;
    }

    /**
     * Returns the map object by parsing input stream into SCIM 2.0 resource.
     *
     * @param context
     *            SCIM Context object
     * @param inputStream
     *            response from server
     * @return Map of the resource object
     */
    private Map<String, Object> convertInputStreamToResourceObject(SCIMContext context,
	    InputStream inputStream) throws SCIMException {
	Resource resourceResponse = prepareResource(context, inputStream);
	Map<String, Object> resourceMap = buildROfromResource(resourceResponse,
		context);
	return resourceMap;
    }

    /**
     * Masks the password of a resource before logging it.
     *
     * @param resource
     */
    private Object logResource(Object resource) {
	if (resource instanceof java.lang.String) {
	    String jsonToFire = (String) resource;
	    JSONObject logsJson;
	    try {
		logsJson = new JSONObject(jsonToFire);
		// Only a top-level password is masked, and JSON without one is returned unchanged.
		if (logsJson != null && logsJson.has(ATTR_PASSWORD)) {
		    logsJson.remove(ATTR_PASSWORD);
		    logsJson.put(ATTR_PASSWORD, "*****");

		    return logsJson;
		}
	    } catch (JSONException js) {
		if (_errorEnabled) {
		    log.error("Error while updating Resource before logging :", js);
		}
		return resource;
	    }
	} else if (resource instanceof Map) {
	    Map<String, Object> iiqResource = (Map) resource;
	    // The password is masked in a copy, so the map that is sent is not changed.
	    Map<String, Object> logsRo = new HashMap(iiqResource);
	    if (null != logsRo && logsRo.containsKey(ATTR_PASSWORD)) {
		logsRo.put(ATTR_PASSWORD, "******");
	    }
	    return logsRo;
	}
	return resource;
    }

    /**
     * @return Returns the AttributeName for the provided attribute. If the
     *         attribute belongs to extended schema, urn is prepended to the
     *         attributeName.
     */
    String getAttributeName(String attr) {
	// An attribute mapped under an extension schema gets its URN in front, for example
	// "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:department".
	String urn = findAttributeSchemaUrn(attr);
	StringBuilder includeThis = new StringBuilder();
	if (Util.isNotNullOrEmpty(urn)) {
	    includeThis.append(urn).append(":").append(attr);
	} else {
	    includeThis.append(attr);
	}
	return includeThis.toString();
    }

    /**
     * @return Returns the List Of Multivalued Attributes which are present in
     *         IIQ schema.
     */
    List<String> getIIQMultiValuedAttributes() {
	List<Schema.Attribute> atributes = getSchema().getAttributes();
	List<String> iiqMultiAttributes = new ArrayList<String>();
	if (!Util.isEmpty(atributes)) {
	    for (Schema.Attribute attr : atributes) {
		if (attr.isMulti()) {
		    iiqMultiAttributes.add(attr.getName());
		}
	    }
	}
	return iiqMultiAttributes;
    }

    /**
     * Update the Map object by parsing through our itemsList
     *
     * @param accountItems
     *            Attributes which are to be added or removed.
     * @param iiqResource
     *            existing IIQ Resource Object Map
     * @return IIQ Resource Map Object after Updating.
     */
    private Map<String, Object> updateIIQResource(List<Item> accountItems,
	    Map<String, Object> iiqResource) {
	if (_debugEnabled) {
	    log.debug("Map Before Updating : " + logResource(iiqResource));
	}
	List<String> iiqMultiAttributes = getIIQMultiValuedAttributes();
	for (Item item : accountItems) {
	    Item.Operation op = item.getOperation();
	    String itemName = item.getName();
	    Object itemValue = item.getValue();
	    String[] itemNameTokens = item.getName().split("\\.");
	    int tokens = itemNameTokens.length;
	    Object exsitingValue = iiqResource.get(itemName);
	    boolean isIIQMultiValued = false;

	    // Items count as multi-valued when they are groups, members or multi-valued in the schema.
	    // Names with three or more dotted parts, such as "emails.work.value", are also handled as
	    // lists.
	    if (itemName.equals(ATTR_GROUPS) || itemName.equals(ATTR_MEMBERS)
		    || iiqMultiAttributes.contains(itemName)) {
		isIIQMultiValued = true;
	    }

	    if (isIIQMultiValued || tokens >= 3) {
		// Set replaces the whole list. Add appends without removing duplicates. Remove takes the
		// given values out and drops the key once the list is empty.
		if (op.equals(Item.Operation.Set)) {
		    iiqResource.put(itemName, itemValue);
		} else if (op.equals(Item.Operation.Add)) {
		    List<Object> existingList = Util.asList(exsitingValue);
		    existingList = addValues(existingList, itemValue);
		    iiqResource.put(itemName, existingList);
		} else {
		    if (exsitingValue != null) {
			// A single existing value is turned into a one-element string list so that Remove can
			// apply to it. A list value is changed in place.
			List<String> tempList = null;
			if (exsitingValue instanceof List<?>) {
			    tempList = (List<String>) exsitingValue;
			} else {
			    tempList = new ArrayList<String>();
			    tempList.add(exsitingValue.toString());
			}
			if (itemValue instanceof List<?>) {
			    tempList.removeAll((List<?>) itemValue);
			} else if (itemValue instanceof java.lang.String) {
			    tempList.remove((String) itemValue);
			}
			if (tempList.isEmpty()) {
			    iiqResource.remove(itemName);
			} else {
			    iiqResource.put(itemName, tempList);
			}
		    }
		}		
	    } else {
		// For single-valued attributes Add and Set both overwrite. Any other operation removes the
		// key.
		if (op.equals(Item.Operation.Add) || op.equals(Item.Operation.Set)) {
		    iiqResource.put(itemName, itemValue);
		} else {
		    if (exsitingValue != null) {
			iiqResource.remove(itemName);
		    }
		}
	    }
	}
	Collection<Object> values = iiqResource.values();
	// Removing through values() removes the mapping from the map, one per call. The loop runs
	// until no key with a null value is left, so those keys are not sent.
	while (values.remove(null)) { //Remove Null Values From List
	}
	if (_debugEnabled) {
	    log.debug("Map After Updating : " + logResource(iiqResource));
	}
	return iiqResource;
    }

    private static List<Object> addValues(List<Object> list,
	    Object valueOrValues) {
	// A null list starts empty. A list value is appended element by element.
	list = (null != list) ? list : new ArrayList<Object>();
	if (valueOrValues instanceof List<?>) {
	    list.addAll((List<?>) valueOrValues);
	} else {
	    list.add(valueOrValues);
	}
	return list;
    }

    /**
     * Prepares the Resource object from the response stream.
     *
     * @param context
     *            SCIM Context object
     * @param responseStream
     *            response from server
     * @return Resource resource
     */
    private Resource prepareResource(SCIMContext context, InputStream responseStream)
	    throws SCIMException {
	// A null body is rejected so that callers never parse an empty resource as if it were a real
	// one.
	if (null == responseStream) {
	    throw new ConnectorException(
		    "Can not prepare SCIM Resource, inputStream is null.");
	}
	JSONReader jreader = new JSONReader(context);
	Resource resource = new Resource();
	jreader.fromInputStream(responseStream, resource);
	return resource;
    }

    /**
     * change group membership if "groups" attribute is supplied for modification
     *
     * @param groupItems
     *            the group items whose values are the group ids to change
     * @param userId
     *            id of the user whose membership is changed
     * @throws Exception
     */
    private void modifyGroups(List<Item> groupItems, String userId)
	    throws Exception {
	// Membership is changed on the group side, so the user's server id is required.
	if (null == userId) {
	    throw new SCIMException(
		    "userId is required when changing group membership");
	}
	// Add or set group memberships for the user
	for (Item item : groupItems) {
	    List<String> groupIds = new ArrayList<String>();
	    Object groupOrGroups = item.getValue();
	    // A null value leaves the id list empty, and no group is touched.
	    if (groupOrGroups != null) {
		if (groupOrGroups instanceof List<?>) {
		    groupIds = (List<String>) groupOrGroups;
		} else {
		    groupIds.add((String) groupOrGroups);
		}
	    }
	    // Each groups item becomes a members item on the group that carries this user's id and
	    // keeps the item's operation. So Add adds the user to each listed group, and Remove takes
	    // the user out.
	    Item modifyMemberItem = new Item(ATTR_MEMBERS, item.getOperation(),
		    userId);
	    for (String groupId : groupIds) {
		// The object type is switched to group for the nested update so that endpoint and resource
		// mapping target Groups. The finally block puts it back even when the update fails.
		String prevObjectType = getObjectType();
		try {
		    setObjectType("group");
		    Result result = createOrUpdate(groupId,
			    Collections.singletonList(modifyMemberItem), false);
		    if (result.isFailed()) {
			String error = null;
			if (null != result.getMessages()
				&& !result.getMessages().isEmpty()) {
			    // The first message of a failed group update becomes the exception, and the groups
			    // after it are not processed.
			    error = result.getMessages().get(0);
			}
			throw new SCIMException(error);
		    }
		} finally {
		    setObjectType(prevObjectType);
		}
	    }
	}
    }

    /**
     * Sets the new password for the user or group in the SCIM 2.0 Server with
     * the specified ID.
     *
     * @throws ConnectorException
     *             - Thrown if the id passed is an unknown user or group.
     */
    @Override
    public Result setPassword(String id, String newPassword,
	    String currentPassword, Date expiration, Map<String, Object> options)
	    throws ConnectorException {
	Result result = null;
	try {
	    List<Item> items = new ArrayList<Item>();
	    // Password goes through the normal update path as a single Set item.
	    Item it = new Item(ATTR_PASSWORD, Item.Operation.Set, newPassword);
	    items.add(it);
	    result = createOrUpdate(id, items, false);
	} catch (Exception e) {
	    if (_errorEnabled) {
		log.error("Error while setting new password." + id, e);
	    }
	    throw new ConnectorException(e.getMessage(), e);
	}
	return result;
    }

    /**
     * Enables the specified object.
     *
     * @throws ConnectorException
     *             - Thrown if the id passed is an unknown user or group.
     */
    @Override
    public Result enable(String id, Map<String, Object> options) {
	Result result = null;
	// Enable and disable write only active. formatRO turns it back into *disabled* when reading.
	Item item = new Item(ATTR_ACTIVE, Item.Operation.Set, true);
	List<Item> items = new ArrayList<Item>();
	items.add(item);
	result = createOrUpdate(id, items, false);
	return result;
    }

    /**
     * Disables the specified object.
     *
     * @throws ConnectorException
     *             - Thrown if the id passed is an unknown user or group.
     */
    @Override
    public Result disable(String id, Map<String, Object> options) {
	Result result = null;
	Item item = new Item(ATTR_ACTIVE, Item.Operation.Set, false);
	List<Item> items = new ArrayList<Item>();
	items.add(item);
	result = createOrUpdate(id, items, false);
	return result;
    }

    /**
     * Checks whether the usePatch boolean is set or supportedPatch attribute in
     * usePatch is set.
     *
     * @return boolean true or false
     */
    private boolean isPatchSupported() {
	RestApi restApi = null;

	// SCIM 2.0 Resource object for Service Provider Configurations
	ServiceProviderConfig resource = new ServiceProviderConfig();

	// Input stream object for storing response stream
	InputStream streamResponse = null;
	String ref = null;
	boolean value = false;
	// A configured usePatch of "true" means PATCH and any other value means PUT. Only when it is
	// unset is ServiceProviderConfig asked, and the answer is saved in connector state under the
	// same key.
	String usePatch = getString(CONFIG_USE_PATCH_OPERATION);
	if (null == usePatch) {
	    try {
		restApi = getRestService();

		SCIM2Context scimContext = getSCIMContext(false);

		JSONReader scimJreader = new JSONReader(scimContext);
		String url = restApi.buildWsapiUrl();
		ref = buildRefString(url + SLASH_SYMBOL
			+ SCIM2_ENDPOINT_FOR_ALLOWED_OPERATIONS, null);
		streamResponse = restApi.doRawGet(ref);
		if (streamResponse != null) {
		    scimJreader.fromInputStream(streamResponse, resource);
		}
		value = resource.isPatchSupported();
		// store usePatch config attribute in connector state
		setConnectorState(CONFIG_USE_PATCH_OPERATION, value);
		saveConnectorState();
	    } catch (Exception e) {
		String errorMessage = null;
		if (e.getCause() != null) {
		    errorMessage = e.getCause().getMessage();
		}
		if (Util.isNotNullOrEmpty(errorMessage)
			&& errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		    regenerateAccessToken(e);
		    value = isPatchSupported();
		} else {
		    if (log.isErrorEnabled()) {
			log.error(
				"Unable to get response for URL " + ref, e);
		    }
		    throw new ConnectorException(e.getMessage(), e);
		}
	    } finally {
		release(restApi);
	    }
	} else if (usePatch.equals("true")) {
	    value = true; // If usePatch is true do no fetch supportedPatch
	} else {
	    value = false;
	}
	return value;
    }

    /**
     * This method converts Schema to schemaPropertyMapping which will have
     * attributeMapping based on Schema Attributes
     *
     * @param isDiscoverSchema
     *            boolean value whether schema is discovered or not
     * @param schema
     *            IIQ Schema
     * @return List<SchemaPropertyMapping> list of schemaPropertyMapping
     */
    private List<SchemaPropertyMapping> getSchemaPropertyMapping(
	    boolean isDiscoverSchema, Schema schema) {
	try {
	    // Starts from the mappings already in config, which may have been stored by an earlier
	    // discovery or iteration.
	    _schemaPropertyMappingList = (List<SchemaPropertyMapping>) config
		    .getAttribute(CONFIG_SCHEMA_PROPERTY_MAPPING);
	    //Contructing List
	    if (_schemaPropertyMappingList == null) {
		_schemaPropertyMappingList = new ArrayList<SchemaPropertyMapping>();
	    }
	    // Get Core Schema of the requested Endpoint
	    SchemaPropertyMapping coreSchema = createCoreSchemaPropertyMapping(
		    getResourceTypeCoreSchema(mapObjectTypeToSCIMResource()),
		    getSCIMContext(false), schema,
		    isDiscoverSchema);
	    // The && binds tighter than ||. During discovery the core mapping always replaces any
	    // stored mapping with the same URN. Otherwise it is added only when no mapping with that
	    // URN exists, so stored or edited mappings are kept.
	    if (coreSchema != null
		    && !checkForExistingMapping(coreSchema.getUrn())
		    || isDiscoverSchema) {
		// Drops earlier mappings with the same URN, so the list holds at most one mapping per
		// schema URN.
		_schemaPropertyMappingList.removeIf(
			existingMapping -> (null != existingMapping.getUrn()
			&& existingMapping.getUrn()
			.equals(coreSchema.getUrn())));
		_schemaPropertyMappingList.add(coreSchema);
	    } // end if
	    // Get Extended Schemas of the requested Endpoint
	    List<SchemaPropertyMapping> extendedSchemaList = createExtendedSchemaPropertyMapping(
		    getResourceTypeExtendedSchemaList(mapObjectTypeToSCIMResource()),
		    getSCIMContext(false), schema,
		    isDiscoverSchema);
	    if (!Util.isEmpty(extendedSchemaList)) {
		for (SchemaPropertyMapping extendedSchemaMapping : extendedSchemaList) {
		    // Outside discovery, an extension schema that already has a mapping is left untouched.
		    if (checkForExistingMapping(extendedSchemaMapping.getUrn())
			    && !isDiscoverSchema) {
			continue;
		    }
		    _schemaPropertyMappingList.removeIf(
			    existingMapping -> (null != existingMapping
			    .getUrn() && existingMapping.getUrn()
			    .equals(extendedSchemaMapping.getUrn())));
		    _schemaPropertyMappingList.add(extendedSchemaMapping);
		}
	    } // end if
	} // end try
	catch (Exception sc) {
	    throw new ConnectorException(sc);
	}
	return _schemaPropertyMappingList;
    } // end method

    /**
     * Check for any existing mapping having same urn as new mapping
     *
     * @param newMappingUrn
     *            Urn of new mapping
     * @return boolean true or false based on urn in if-else statement
     */
    private boolean checkForExistingMapping(String newMappingUrn) {
	// Mappings with a null or empty URN never count as a match.
	if (!Util.isEmpty(_schemaPropertyMappingList)) {
	    for (SchemaPropertyMapping existingMapping : _schemaPropertyMappingList) {
		if (existingMapping != null) {
		    String urn = existingMapping.getUrn();
		    if (Util.isNotNullOrEmpty(urn) && urn.equals(newMappingUrn)) {
			return true;
		    }
		}
	    }
	}
	return false;
    }

    /**
     * Maps the object type(account, Group) to defined SCIM Resource type (User,
     * Group) in SCIM protocol
     *
     * @return String defined Resource Type for SCIM Protocol
     */
    private String mapObjectTypeToSCIMResource() {
	if ("account".equals(getObjectType())) {
	    return "User";
	}
	if ("group".equals(getObjectType())) {
	    return "Group";
	}
	if (getObjectType().equals("entitlements")) {
	    return "Entitlement";
	}
	if (getObjectType().equals("roles")) {
	    return "Role";
	}

	// Any other object type is used as the SCIM resource type name unchanged.
	return getObjectType();
    }

    /**
     * Maps the SCIM Resource type (User, Group) in SCIM protocol to object type
     * (account, Group)
     *
     * @return String object type
     */
    private String getObjectTypeFromSCIMResource(String resourceType) {
	String iiqObjectType = null;
	switch (resourceType) {
	case "User":
	    iiqObjectType = "account";
	    break;
	case "Group":
	    iiqObjectType = "group";
	    break;
	case "Entitlement":
	    iiqObjectType = "entitlements";
	    break;
	case "Role":
	    iiqObjectType = "roles";
	    break;
	default:
	    iiqObjectType = resourceType;
	}
	if (log.isDebugEnabled()) {
	    log.debug("Object type being read : " + iiqObjectType);
	}
	return iiqObjectType;
    }

    /**
     * Discovers the schema from the resource type served by the SCIM server.
     * getSchemaPropertyMapping builds the schema attributes and returns the
     * schemaPropertyMapping list, which is stored in the configuration and
     * connector state.
     */
    @Override
    public Schema discoverSchema() {
	Schema discoveredSchema = new Schema();
	// Discovery starts from the configured schema for its identity attribute. Attributes are added
	// to discoveredSchema while the mappings are built.
	this.schema = config.getSchema(getObjectType());
	discoveredSchema.setIdentityAttribute(schema.getIdentityAttribute());
	boolean isDiscoverSchema = true;
	try {
	    discoveredSchema.setObjectType(getObjectType());
	    discoveredSchema.setNativeObjectType(mapObjectTypeToSCIMResource());
	    SCIM2Context scimContext = getSCIMContext(false);
	    ResourceType resourceType = scimContext
		    .getResourceType(mapObjectTypeToSCIMResource());
	    if (resourceType != null) {
		// The mappings are stored in both config and connector state so that later iterations find
		// them.
		_schemaPropertyMappingList = getSchemaPropertyMapping(isDiscoverSchema, discoveredSchema);
		config.setAttribute(CONFIG_SCHEMA_PROPERTY_MAPPING,
			_schemaPropertyMappingList);
		setConnectorState(CONFIG_SCHEMA_PROPERTY_MAPPING,
			_schemaPropertyMappingList);
		saveConnectorState();

		if (_debugEnabled) {
		    List<Schema.Attribute> schemaAttributes = discoveredSchema.getAttributes();
		    if (!Util.isEmpty(schemaAttributes)) {
			log.debug("Schema Attributes : ");
			schemaAttributes.forEach(
				schemaAttr -> log.debug("Attribute : " + schemaAttr.getName()));
		    }
		    _schemaPropertyMappingList.forEach(schemProp -> {
			try {
			    log.debug(
				    "Schema property mapping :" + schemProp.toXml());
			} catch (GeneralException e1) {
			    log.error("Error generating schema property mapping xml",
				    e1);
			}
		    });
		}
	    } else {
		throw new ConnectorException(new Message(Message.Type.Error,
			"err_scim_resource_doesnt_exist").toString() + " : "
			+ mapObjectTypeToSCIMResource());
	    }
	} catch (Exception e) {
	    String errorMessage = null;
	    if (e.getCause() != null) {
		errorMessage = e.getCause().getMessage();
	    }
	    if (Util.isNotNullOrEmpty(errorMessage)
		    && errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		regenerateAccessToken(e);
		discoverSchema();
	    } else {
		if (_errorEnabled) {
		    log.error(new Message(Message.Type.Error, "err_scim_discover_schema")
			    .toString(), e);
		}
		throw new ConnectorException(e);
	    }
	}
	return discoveredSchema;
    } // discoverSchema

    /**
     * Create SchemaPropertyMapping based on Core Schema returned from response.
     * This method intern calls 1) getMultivaluedAttributePropertyMapping method
     * to get SchemaPropertyMapping and schema attributes which can have
     * multiple valued attributes.
     *
     * 2) getNonMultiValuedAttributePropertyMapping to get
     * SchemaPropertyMapping and SchemaAttributes for any complex attributes.
     *
     * And schema attributes for single valued simple attributes (i.e one level
     * depth) is handled in below mentioned method itself.
     *
     * @param coreSchema
     *            urn of Core Schema
     * @return coreSchemaMapping for the fetched core schema.
     */
    private SchemaPropertyMapping createCoreSchemaPropertyMapping(
	    String coreSchema, SCIM2Context scimContext, Schema newSchema,
	    boolean isDiscoverSchema) throws Exception {

	SchemaPropertyMapping schemaPropertyMapping = null;
	// With no core schema URN the result is null. If the server has no such schema, an empty
	// mapping without a URN is returned.
	if (Util.isNotNullOrEmpty(coreSchema)) {
	    // Filling Schema Attributes
	    schemaPropertyMapping = new SchemaPropertyMapping();
	    // scimSchema Object contains schema information
	    branobex.scim.common.Schema scimSchema = scimContext.getSchema(coreSchema);
	    if (scimSchema != null) {
		// getUrn which stores schema information
		schemaPropertyMapping.setUrn(coreSchema);
		List<SchemaAttribute> scimSchemaAttributes = scimSchema
			.getAttributes();
		if (!Util.isEmpty(scimSchemaAttributes)) {
		    List<AttributeMapping> schemaAttributeMappingList = new ArrayList<AttributeMapping>();
		    // Traverse fetched SchemaAttribute one by one and
		    // prepare their corresponding schemaAttribute.
		    for (SchemaAttribute scimAttribute : scimSchemaAttributes) {
			// Create AttributeProperty Mapping from Scim Attribute
			AttributePropertyMapping attributePropertyMapping = new AttributePropertyMapping();
			attributePropertyMapping.setName(scimAttribute.getName());
			// These four reference attributes always use the default setter and the multi-valued
			// getter, and map each sub-attribute by its own name. Unlike the other branches, they
			// add their schema attribute whether or not discovery is running.
			if (scimAttribute.getName().equals(ATTR_ENTITLEMENTS)
				|| scimAttribute.getName().equals(ATTR_ROLES)
				|| scimAttribute.getName().equals(ATTR_GROUPS)
				|| scimAttribute.getName().equals(ATTR_MEMBERS)) {
			    attributePropertyMapping.setSetter(SCIM2_DEFAULT_PROPERTY_SETTER);
			    attributePropertyMapping.setGetter(SCIM2_MULTIVALUED_PROPERTY_GETTER);
			    attributePropertyMapping.setProperty(scimAttribute.getName());
			    createChildAttributesMapping(scimAttribute, attributePropertyMapping);
			    createSchemaAttribute(scimAttribute.getName(), true,
				    getSchemaType(scimAttribute.getType()),
				    getObjectType(), newSchema,
				    scimAttribute.getDescription());
			} else if (scimAttribute.isMultiValued()) {
			    getMultivaluedAttributePropertyMapping(scimAttribute,
				    attributePropertyMapping, newSchema, isDiscoverSchema);
			} else {
			    getNonMultiValuedAttributePropertyMapping(
				    scimAttribute, attributePropertyMapping,
				    newSchema, isDiscoverSchema);
			}
			schemaAttributeMappingList.add(attributePropertyMapping);
		    }
		    schemaPropertyMapping.addAttributePropertyMappings(schemaAttributeMappingList);
		}
	    }
	}
	return schemaPropertyMapping;
    }

    /**
     * Maps each sub-attribute by its own name only. No getter or setter is set on the child
     * mappings.
     */
    private void createChildAttributesMapping(SchemaAttribute scimAttribute,
	    AttributeMapping attrMapping) {
        List<SchemaAttribute> childAttributes = scimAttribute.getSubAttributes();
        List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();
        for (SchemaAttribute subAttribute : childAttributes) {
            AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();
            childAttributePropertyMapping.setName(subAttribute.getName());
            childAttributePropertyMapping.setProperty(subAttribute.getName());
            childAttributeMappingList.add(childAttributePropertyMapping);
        }
        attrMapping.setChildAttributeMappingList(childAttributeMappingList);
    }

    /**
     * Create List of SchemaPropertyMapping based on Extended List returned from
     * response.
     *
     * @param resourceSchemaList
     *            urn List of Extended Schema
     * @return extendedSchemaMappingList with its corresponding mapping fetched
     *         from urnList.
     */
    private List<SchemaPropertyMapping> createExtendedSchemaPropertyMapping(
	    List<String> resourceSchemaList, SCIM2Context scimContext, Schema newSchema,
	    boolean isDiscoverSchema) throws Exception {
	// Extension schemas the server does not know are skipped.
	List<SchemaPropertyMapping> schemaPropertyMappingList = new ArrayList<SchemaPropertyMapping>();

	// Traverse Request Extended List to prepare schema mapping
	for (String schema : resourceSchemaList) {
	    // scimSchema Object contains schema information
	    branobex.scim.common.Schema scimSchema = scimContext.getSchema(schema);
	    if (scimSchema != null) {
		SchemaPropertyMapping schemaPropertyMapping = new SchemaPropertyMapping();
		schemaPropertyMapping.setUrn(schema);
		List<SchemaAttribute> scimSchemaAttributes = scimSchema
			.getAttributes();
		if (!Util.isEmpty(scimSchemaAttributes)) {
		    List<AttributeMapping> schemaAttributeMappingList = new ArrayList<AttributeMapping>();
		    for (SchemaAttribute scimAttribute : scimSchemaAttributes) {
			String attrName = scimAttribute.getName();
			// id and externalId are core attributes, so they are not mapped again under an
			// extension.
			if (!(attrName.equals(ATTR_ID) || attrName.equals(ATTR_EXTERNAL_ID))) {
			    AttributePropertyMapping attributePropertyMapping = new AttributePropertyMapping();
			    attributePropertyMapping.setName(scimAttribute.getName());
			    attributePropertyMapping.setProperty(scimAttribute.getName());
			    attributePropertyMapping.setSetter(SCIM2_EXTENDED_PROPERTY_SETTER);
			    attributePropertyMapping.setGetter(getExtendedAttributeGetter(scimAttribute));
			    createChildAttributesMapping(scimAttribute, attributePropertyMapping);
			    // Schema attributes for extensions are created only during discovery. The mappings
			    // are built either way.
			    if (isDiscoverSchema) {
				createSchemaAttribute(scimAttribute.getName(),
					scimAttribute.isMultiValued(),
					getSchemaType(scimAttribute.getType()), getObjectType(),
					newSchema, scimAttribute.getDescription());
			    }
			    schemaAttributeMappingList.add(attributePropertyMapping);
			}
		    }
		    schemaPropertyMapping.addAttributePropertyMappings(schemaAttributeMappingList);
		}
		schemaPropertyMappingList.add(schemaPropertyMapping);
	    }
	}
	return schemaPropertyMappingList;
    }

    /**
     * Picks the getter for an extension attribute. A multi-valued attribute takes precedence over
     * a complex one, so a multi-valued complex attribute uses the extended getter.
     */
    private static String getExtendedAttributeGetter(SchemaAttribute scimAttribute) {
	String getter = SCIM2_DEFAULT_PROPERTY_GETTER;
	if (scimAttribute.isMultiValued()) {
	    getter = SCIM2_EXTENDED_PROPERTY_GETTER;
	} else if (!Util.isEmpty(scimAttribute.getSubAttributes())) {
	    getter = SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER;
	}
	return getter;
    }

    /**
     * Forming SchemaPropertyMapping and SchemaAttribute for multivalued
     * attributes i.e emails etc. by traversing its subattributes
     *
     * @param scimAttribute
     *            scimAttribute for which Mapping need to be formed
     * @param attributePropertyMapping
     *            Mapping to be formed
     */
    private void getMultivaluedAttributePropertyMapping(
	    SchemaAttribute scimAttribute, AttributePropertyMapping attributePropertyMapping,
	    Schema schema, boolean discoverSchema) {

	// Becomes true if a primary sub-attribute exists, which splits the generated names into
	// primary and secondary.
	boolean isPrimaryAttribute = false;
	attributePropertyMapping.setSetter(SCIM2_MULTIVALUED_PROPERTY_SETTER);
	attributePropertyMapping.setGetter(SCIM2_MULTIVALUED_PROPERTY_GETTER);
	List<SchemaAttribute> subAttributesList = scimAttribute
		.getSubAttributes();
	if (!Util.isEmpty(subAttributesList)) {
	    List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();
	    List<String> canonicalTypes = null;
	    // Traverse to check canonicalValues and create SchemaAttribute
	    for (SchemaAttribute subAttribute : subAttributesList) {
		// Canonical values of the type sub-attribute decide the per-type schema attribute names.
		if (subAttribute.getName().equals(SUB_ATTR_TYPE)) {
		    canonicalTypes = subAttribute.getCanonicalValues();
		}
		if (subAttribute.getName().equals(SUB_ATTR_PRIMARY)) {
		    isPrimaryAttribute = true;
		}
		AttributePropertyMapping childAttributePropertyMapping = new AttributePropertyMapping();
		childAttributePropertyMapping.setName(subAttribute.getName());
		childAttributePropertyMapping
		.setProperty(subAttribute.getName());
		childAttributeMappingList.add(childAttributePropertyMapping);
	    }
	    // Based on canonical values fetched, create SchemaAttribute
	    createSchemaAttributeForMultivalued(canonicalTypes,
		    isPrimaryAttribute, scimAttribute, schema, discoverSchema);
	    // Setting the sub attribute mapping list to the parent mapping.
	    attributePropertyMapping
	    .setChildAttributeMappingList(childAttributeMappingList);
	}
    }

    /**
     * Forming SchemaPropertyMapping and SchemaAttribute for complex attributes
     * i.e name.familyName etc. by traversing its subattributes
     *
     * @param scimAttribute
     *            scimAttribute for which Mapping need to be formed
     * @param attributePropertyMapping
     *            Mapping to be formed
     */
    private void getNonMultiValuedAttributePropertyMapping(SchemaAttribute scimAttribute,
	    AttributePropertyMapping attributePropertyMapping, Schema schema,
	    boolean discoverSchema) {
	List<SchemaAttribute> subAttributesList = scimAttribute
		.getSubAttributes();
	if (!Util.isEmpty(subAttributesList)) {
	    List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();
	    for (SchemaAttribute subAttribute : subAttributesList) {
		AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();
		// Complex sub-attributes are addressed by a dotted path, such as "name.familyName".
		String childAttributeProperty = scimAttribute.getName() + "."
			+ subAttribute.getName();
		childAttributePropertyMapping.setName(subAttribute.getName());
		childAttributePropertyMapping.setSetter(SCIM2_DEFAULT_PROPERTY_SETTER);
		childAttributePropertyMapping.setGetter(SCIM2_DEFAULT_PROPERTY_GETTER);
		childAttributePropertyMapping
		.setProperty(childAttributeProperty);
		childAttributeMappingList.add(childAttributePropertyMapping);
		if (discoverSchema) {
		    createSchemaAttribute(childAttributeProperty, false,
			    getSchemaType(subAttribute.getType()), getObjectType(),
			    schema, getSchemaAttributeDescription(scimAttribute, subAttribute));
		}
	    }
	    attributePropertyMapping
	    .setChildAttributeMappingList(childAttributeMappingList);
	}
	// Handle Single valued attribute which are of single depth that is
	// attributes directly come under URN
	else {
	    if (discoverSchema) {
		createSchemaAttribute(scimAttribute.getName(), false,
			getSchemaType(scimAttribute.getType()), getObjectType(),
			schema, scimAttribute.getDescription());
	    }
	    attributePropertyMapping.setSetter(SCIM2_DEFAULT_PROPERTY_SETTER);
	    attributePropertyMapping.setGetter(SCIM2_DEFAULT_PROPERTY_GETTER);
	    attributePropertyMapping
	    .setProperty(scimAttribute.getName());
	}
    }

    /**
     * creates Schema Attribute for multivalued attributes based on canonical
     * values of the attribute
     *
     * @param canonicalTypes
     *            list of canonical values
     * @param isPrimaryAttribute
     *            boolean for checking whether the attribute should be splitted
     *            as primary and secondary groups or not
     * @param scimAttribute
     *            scimAttribute for which SchemaAttribute need to be formed
     */
    private void createSchemaAttributeForMultivalued(List<String> canonicalTypes,
	    boolean isPrimaryAttribute, SchemaAttribute scimAttribute, Schema schema,
	    boolean discoverSchema) {
	List<SchemaAttribute> subAttributesList = scimAttribute
		.getSubAttributes();
	if (!Util.isEmpty(subAttributesList)) {
	    // With canonical type values, one single-valued string attribute is generated per type and
	    // sub-attribute. For emails with types work and home and a primary sub-attribute, this
	    // gives "emails.work.primary.value" and "emails.work.secondary.value" for each non-type,
	    // non-primary sub-attribute.
	    if (!Util.isEmpty(canonicalTypes)) {
		// Traverse to create schemaAttribute based on canonical values
		for (String type : canonicalTypes) {
		    // If the canonicalValues types are n then attribute is split
		    // into schemas based on type names.
		    // If its a primary attribute then it should be split
		    // into primary and secondary groups
		    if (isPrimaryAttribute) {
			for (SchemaAttribute subAttribute : subAttributesList) {
			    if (!subAttribute.getName().equals(SUB_ATTR_TYPE)
				    && !subAttribute.getName().equals(
					    SUB_ATTR_PRIMARY)) {
				String primaryAttrName = scimAttribute
					.getName()
					+ "."
					+ type
					+ "."
					+ SUB_ATTR_PRIMARY + "."
					+ subAttribute.getName();
				String secondaryAttrName = scimAttribute
					.getName()
					+ "."
					+ type
					+ "."
					+ SUB_ATTR_SECONDARY
					+ "."
					+ subAttribute.getName();
				if (discoverSchema) {
				    createSchemaAttribute(primaryAttrName,
					    false, getSchemaType(SchemaAttribute.Type.STRING),
					    getObjectType(), schema,
					    getSchemaAttributeDescription(scimAttribute, subAttribute));
				    createSchemaAttribute(secondaryAttrName,
					    false, getSchemaType(SchemaAttribute.Type.STRING),
					    getObjectType(), schema,
					    getSchemaAttributeDescription(scimAttribute, subAttribute));
				}
			    }
			}
		    } else {
			// Without a primary sub-attribute the names have no primary or secondary part, for
			// example "emails.work.value" and "emails.work.display".
			for (SchemaAttribute subAttribute : subAttributesList) {
			    if (!subAttribute.getName().equals(SUB_ATTR_TYPE)) {
				String attrName = scimAttribute.getName()
					+ "."
					+ type
					+ "."
					+ subAttribute.getName();
				if (discoverSchema) {
				    createSchemaAttribute(attrName, false,
					    getSchemaType(SchemaAttribute.Type.STRING),
					    getObjectType(), schema,
					    getSchemaAttributeDescription(scimAttribute, subAttribute));
				}
			    }
			}
		    }
		}
	    } else {
		// Traverse to create schemaAttribute for multi-valued
		// attributes which doesn't have any canonical values
		for (SchemaAttribute subAttribute : subAttributesList) {
		    // Without canonical values the names are parent.sub, for example "emails.value" and
		    // "emails.type". They take the parent's type, and COMPLEX maps to STRING.
		    String attrName = scimAttribute.getName() + "."
			    + subAttribute.getName();
		    if (discoverSchema) {
			createSchemaAttribute(attrName, false,
				getSchemaType(scimAttribute.getType()),
				getObjectType(), schema, getSchemaAttributeDescription(scimAttribute, subAttribute));
		    }
		}
	    }
	}
    }

    /**
     * Uses the child's description, or the parent's when the child has none.
     */
    private static String getSchemaAttributeDescription(SchemaAttribute parentAttribute,
	    SchemaAttribute childAttribute) {
	String description = (null != childAttribute) ? childAttribute.getDescription() : null;
	if (Util.isNullOrEmpty(description)) {
	    description = parentAttribute.getDescription();
	}
	return description;
    }

    /**
     * creates Schema Attribute with name and type of attribute and adds to the
     * discoveredSchema.
     *
     * @param attrName
     *            Attribute name for which SchemaAttribute need to be created
     * @param isMultiValued
     *            boolean value which shows whether attribute is multivalued or
     *            not
     * @param attrType
     *            attribute type of the attribute
     * @param attrDescription
     */
    private void createSchemaAttribute(String attrName, boolean isMultiValued,
	    Schema.Type attrType, String objectType, Schema schema, String attrDescription) {
	// Password is never added to a schema, so it is never read back during aggregation.
	if (!attrName.equals(ATTR_PASSWORD)) {
	    // Object to create SchemaAttribute to add to the schemaAttributes.
	    Schema.Attribute schemaAttr = new Schema.Attribute();
	    schemaAttr.setName(attrName);
	    schemaAttr.setMulti(isMultiValued);
	    schemaAttr.setType(attrType);
	    schemaAttr.setObjectType(objectType);
	    // entitlements and roles become managed entitlement attributes whose schema object type is
	    // their own name. groups points at the "group" object type.
	    if (attrName.equals(ATTR_ENTITLEMENTS) || attrName.equals(ATTR_ROLES)) {
		schemaAttr.setSchemaObjectType(attrName);
		schemaAttr.setEntitlement(true);
		schemaAttr.setManaged(true);
	    }
	    if (attrName.equals(ATTR_GROUPS)) {
		schemaAttr.setSchemaObjectType("group");
		schemaAttr.setEntitlement(true);
		schemaAttr.setManaged(true);
	    }
	    if (Util.isNotNullOrEmpty(attrDescription)) {
		schemaAttr.setDescription(attrDescription);
	    }
	    // Attribute names already in the schema are not added again, so the first attribute
	    // created under a name wins.
	    List<String> existingSchemaAttributes = schema.getAttributeNames();
	    if (!Util.isEmpty(existingSchemaAttributes)) {
		if (!(existingSchemaAttributes.contains(attrName))) {
		    schema.addAttribute(schemaAttr);
		    if (_debugEnabled) {
			log.debug("Created schema attribute " + attrName);
		    }
		}
	    } else {
		schema.addAttribute(schemaAttr);
		if (_debugEnabled) {
		    log.debug("Created schema attribute " + attrName);
		}
	    }
	}
    }

    /**
     * Returns extended Schema URN based on Resource Type
     *
     * @param resourceType
     *            for which ScheameExtension is to be fetched
     * @return values List of Schema Extensions
     */
    private List<String> getSchemaExtensionList(String resourceType)
	    throws IOException, SCIMException {
	List<String> values = new ArrayList<String>();
	SCIM2Context scimContext = null;
	try {
	    scimContext = getSCIMContext(false);
	    // An unknown resource type fails here and comes out as a ConnectorException.
	    ResourceType resource = scimContext.getResourceType(resourceType);
	    List<ResourceType.SchemaExtension> schemaExtensionsList = resource
		    .getSchemaExtensions();
	    if (!Util.isEmpty(schemaExtensionsList)) {
		for (ResourceType.SchemaExtension schema : schemaExtensionsList) {
		    values.add(schema.getSchema());
		}
	    }
	} catch (Exception e) {
	    if (log.isErrorEnabled()) {
		log.error("Error while fetching schema extension for resource "
			+ resourceType, e);
	    }
	    throw new ConnectorException(e.getMessage(), e);
	}
	return values;
    }

    /**
     * Maps Attribute Type to Schema's Attribute Type
     *
     * @param type
     *            of scim attribute
     * @return Schema Typre corresponding to the mapped type of scim attribute
     */
    private Schema.Type getSchemaType(SchemaAttribute.Type type) {
	Schema.Type schemaType = null;
	// DECIMAL and INTEGER both map to INT. Binary, reference and complex values are held as
	// strings. Any other type throws.
	switch (type) {
	case STRING:
	case BINARY:
	case REFERENCE:
	case COMPLEX:
	    schemaType = Schema.Type.STRING;
	    break;
	case DECIMAL:
	    schemaType = Schema.Type.INT;
	    break;
	case BOOLEAN:
	    schemaType = Schema.Type.BOOLEAN;
	    break;
	case INTEGER:
	    schemaType = Schema.Type.INT;
	    break;
	case DATE_TIME:
	    schemaType = Schema.Type.DATETIME;
	    break;
	default:
	    throw new ConnectorException("Unknown type: " + type);
	}

	return schemaType;
    }

    /**
     * Create RestApi Object for making http client calls with the configured
     * authentication type
     *
     * @return RestApi
     * @throws Exception
     */
    private RestApi getRestService() throws Exception {
	String authorizationType = getString(CONFIG_AUTH_TYPE);
	RestApi restApi = null;
	String url = getRequiredString(CONFIG_URL);
	if (log.isDebugEnabled()) {
	    log.debug("SCIM 2.0 URL used is " + url);
	}
	if (authorizationType.equalsIgnoreCase(AUTH_TYPE_BASIC)) {
	    String name = getRequiredString(CONFIG_USER);
	    String password = getRequiredString(CONFIG_PASSWORD);
	    // If decryption fails, the failure is logged and the password is used as configured.
	    if (Util.isNotNullOrEmpty(password)) {
		try {
		    password = getConnectorServices().decrypt(password);
		} catch (Throwable t) {
		    log.error("Exception while decrypting password.", t);
		}
	    }
	    restApi = new RestApi(new URI(url), name.trim(), password.trim(), null, null,
		    createScimHeaders(name, password, null));
	} else {
	    // Once getAccessToken has filled generatedToken, that value is used for every non-Basic
	    // auth type, ahead of the configured bearer token.
	    if (generatedToken != null) {
		restApi = new RestApi(new URI(url), null, null, null, null,
			createScimHeaders(null, null, generatedToken));
	    } else if (authorizationType.equalsIgnoreCase((AUTH_TYPE_OAUTH2))) {
		restApi = new RestApi(new URI(url), null, null, null, null,
			createScimHeaders(null, null, getAccessToken(false)));
	    } else {
		restApi = new RestApi(new URI(url), null, null, null, null,
			createScimHeaders(null, null, getOauthToken()));
	    }
	}
	return restApi;
    }

    /**
     * This function regenerates all the tokens of the connector and updates the
     * corresponding field in the application and connector state
     *
     * @param e
     *            The exception which initiates the creation of a new key
     *            throw if some error occurs
     */
    private void regenerateAccessToken(Exception e) throws ConnectorException {

	log.debug("Starting token regeneration ");
	String authType = getString(CONFIG_AUTH_TYPE);
	// isRegenerateFlow is set here and never cleared in this class, so a connector instance
	// regenerates its token at most once. A later 401 lands in the else branch and throws, which
	// ends the retry-by-recursion used in the callers. Auth types other than OAuth2Login always
	// throw here.
	if (AUTH_TYPE_OAUTH2.equals(authType) && !isRegenerateFlow) {
	    isRegenerateFlow = true;
	    getAccessToken(true);
	    try {
		// The cached SCIM2Context was built with a RestApi carrying the old Authorization header,
		// so it has to be rebuilt after a new token is fetched.
		getSCIMContext(true);
	    } catch (Exception ex) {
		log.error("Exception while reloading scimContext.", ex);
		throw new ConnectorException(e.getMessage(), ex);
	    }
	} else {
	    throw new ConnectorException(e.getMessage(), e);
	}

	log.debug("Tokens regenerated");
    }

    /**
     * This function returns access Token.
     *
     * @param enForce
     *            Indicates if a new key need to be enforced
     * @return access Token
     * @throws ConnectorException
     */
    @SensitiveTraceReturn
    private String getAccessToken(boolean enForce) throws ConnectorException {
	log.debug("Entering getAccessToken()");

	Type typeOfHashMap = new TypeToken<Map<String, Object>>() {
	}.getType();
	Map<String, Object> tokenMap = new Gson().fromJson(
		config.getString(CONFIG_OAUTH_TOKEN_INFO), typeOfHashMap);
	// The stored token info is JSON kept in oauthTokenInfo. A new token is requested when that is
	// absent or when enForce is set.
	if (tokenMap == null || enForce) {
	    try {
		tokenMap = TokenGeneratorFactory.getTokenInfo(config.getConfig());
	    } catch (Exception e) {
		throw new ConnectorException("Token generation failed. " + e.getMessage(),
			e);
	    }
	    // During testConnection a freshly generated token is not saved. isInTestConnection is
	    // never reset in this class.
	    if (!isInTestConnection) {
		setConnectorState(CONFIG_OAUTH_TOKEN_INFO,
			new Gson().toJson(tokenMap));
		saveConnectorState();
	    }
	}
	// The header value is token_type and access_token joined by a space, so "Bearer" and "abc"
	// give "Bearer abc".
	generatedToken = (String) tokenMap.get("token_type") + SPACE_SYMBOL
		+ (String) tokenMap.get("access_token");
	log.debug("Exiting getAccessToken() ");
	return generatedToken;
    }

    /**
     * Returns the configured bearer token as an Authorization header value.
     */
    @SensitiveTraceReturn
    private String getOauthToken() {
	String oauthToken = getRequiredString(CONFIG_OAUTH_TOKEN);
	// A token with no space gets the Bearer scheme in front, so "xyz" becomes "Bearer xyz". A
	// value such as "Token xyz" is used as it is.
	String[] arr = oauthToken.split(SPACE_SYMBOL);
	if (arr.length == 1) {
	    return AUTH_TYPE_BEARER + SPACE_SYMBOL + oauthToken;
	} else {
	    return oauthToken;
	}
    }

    /**
     * This function build the _ref object for Scim operations. That is ref
     * object consists of attribute endPoint + endpoint object native identity
     * example users/91hgjds9-dfdf-flkj-slfkslkd
     *
     * @param refObject
     *            Rest Endpoint
     * @param nativeIdentifier
     *            object identifier
     *
     * @return String this is the _ref object
     */
    private String buildRefString(String refObject, String nativeIdentifier) {
	String ref = null;

	// The id is appended after a slash when both parts are present, and the base alone is used
	// when the id is empty. An empty base fails in every case.
	if (Util.isNotNullOrEmpty(refObject)
		&& Util.isNotNullOrEmpty(nativeIdentifier)) {
	    ref = refObject + SLASH_SYMBOL + nativeIdentifier;
	} else if (Util.isNullOrEmpty(nativeIdentifier)) {
	    ref = refObject;
	}
	if (Util.isNullOrEmpty(ref)) {
	    throw new ConnectorException(
		    "Unable to construct _ref object for get/update/delete operations");
	}
	return ref;
    }

    /**
     * Creates the list of headers that is used for all the SCIM REST API calls
     *
     * @param username
     *            User Name to be configured in the connector
     * @param password
     *            Password to be configured in the connector
     * @param bearerToken
     *            Authorization header value for non basic authentication
     *
     * @return List<Header> SCIM Headers(Content-Type, Authorization and Accept)
     *         for making REST API calls
     */
    @SensitiveTraceReturn
    private List<Header> createScimHeaders(String username, String password,
	    String bearerToken) throws AuthenticationException {

	List<Header> headerList = new ArrayList<Header>();
	String contentTypeHeaderValue = getString(CONFIG_CONTENT_TYPE_VALUE);
	// Content-Type is always sent and defaults to application/scim+json. Accept is sent only when
	// it is configured.
	if (Util.isNullOrEmpty(contentTypeHeaderValue)) {
	    contentTypeHeaderValue = SCIM2_CONTENT_TYPE_VALUE;
	}
	String acceptHeaderValue = getString(CONFIG_ACCEPT_VALUE);
	// padding content type headers which is mandatory
	headerList.add(new BasicHeader(SCIM2_CONTENT_TYPE_KEY,
		contentTypeHeaderValue));

	// padding accept headers which is optional
	if (Util.isNotNullOrEmpty(acceptHeaderValue)) {
	    headerList.add(new BasicHeader(SCIM2_ACCEPT_KEY, acceptHeaderValue));
	}
	String authorizationType = getRequiredString(CONFIG_AUTH_TYPE);
	if (authorizationType.equalsIgnoreCase(AUTH_TYPE_BASIC)) {
	    // Create Authorization header
	    org.apache.http.auth.UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
		    username, password);
	    // BasicScheme.authenticate takes a request argument. The HttpGet only fills that argument
	    // and is never sent.
	    HttpGet httpGet = new HttpGet();
	    BasicScheme basicScheme = new BasicScheme();
	    Header auth = basicScheme.authenticate(credentials, httpGet, null);
	    headerList.add(auth);
	} else {
	    // Create Authorization header
	    headerList.add(new BasicHeader(SCIM2_AUTHORIZATION_KEY, bearerToken));
	}
	return headerList;
    }

    /**
     * returns scim context object to get resource types. The SCIM context is
     * regenerated when reloading is requested.
     *
     * @param reloadContext
     *            boolean value indicating reloading of scimContext
     * @return SCIM2Context Object to get resourceTypes supported by the Scim
     *         Service Provider
     */
    private SCIM2Context getSCIMContext(boolean reloadContext) throws Exception {
	// The context is built once and reused. A reload builds a new RestApi so the current token is
	// used.
	if (_scim2Context == null || reloadContext) {
	    RestApi scimRestApi = getRestService();
	    _scim2Context = new SCIM2Context(scimRestApi);
	}
	return _scim2Context;
    }

    /**
     * returns the client mapping configuration, creating it from the
     * connector configuration on first use.
     *
     * @return SCIM2ClientMappingConfiguration
     */
    private SCIM2ClientMappingConfiguration getSCIMConfiguration()
	    throws Exception {
	// Built once per connector instance from the configuration as it was at first use.
	if (_mappingConfig == null) {
	    _mappingConfig = new SCIM2ClientMappingConfiguration(getConfig());
	}
	return _mappingConfig;
    }

    /**
     * Returns the user or group stored in the SCIM 2.0 Server with the
     * specified ID as the source of truth.
     *
     * @throws ConnectorException
     *             - Thrown if the id passed is an unknown user or group.
     */
    @Override
    public Map<String, Object> read(String id)
	    throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
	RestApi scimRestApi = null;
	Map<String, Object> resourceMap = null;
	try {
	    scimRestApi = getRestService();
	    SCIM2Context scimContext = getSCIMContext(false);
	    JSONReader scimJreader = new JSONReader(scimContext);
	    String wsapiUrl = scimRestApi.buildWsapiUrl();
	    // An empty base URL returns null without sending a request.
	    if (Util.isNotNullOrEmpty(wsapiUrl)) {
		// Create Request String and fire it.
		Resource resource = readResource(
			SLASH_SYMBOL + mapObjectTypeToSCIMEndpoint(), id, wsapiUrl,
			scimRestApi, scimJreader);

		if (resource != null) {
		    resourceMap = buildROfromResource(resource, scimContext);
		    if (_debugEnabled) {
			log.debug(
				getObjectType() + " Map after getObject : " + resourceMap);
		    }
		}
	    }
	} catch (Exception e) {
	    String errorMessage = null;
	    if (e.getCause() != null) {
		errorMessage = e.getCause().getMessage();
	    } else {
		errorMessage = e.getMessage();
	    }
	    // A 401 is retried once after regeneration. A 404 becomes ObjectNotFoundException, and any
	    // other error is thrown.
	    if (Util.isNotNullOrEmpty(errorMessage)
		    && errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		regenerateAccessToken(e);
		resourceMap = read(id);
	    } else if (Util.isNotNullOrEmpty(errorMessage)
		    && errorMessage.contains(ERROR_CODE_404)) {
		throw new ObjectNotFoundException(id);
	    } else {
		throw new ConnectorException(e.getMessage(), e);
	    }
	} finally {
	    release(scimRestApi);
	}
	return resourceMap;
    }

    /**
     * Reads the resource with the given id from the endpoint provided and
     * returns the object.
     *
     * @param endpoint
     *            for which resource need to be read
     * @param id
     *            unique id
     * @param wsapiUrl
     *            base ws api url configured for the ws api
     * @param scimRestApi
     *            Object to call operations API through Http
     * @param scimJreader
     *            JSONReader Object to parse the response inputStream
     * @return Resource object corresponding to resource type
     */
    private Resource readResource(String endpoint, String id, String wsapiUrl,
	    RestApi scimRestApi, JSONReader scimJreader) throws Exception {
	InputStream respStream = null;
	String getReadUrl = getReadUrl(endpoint, id, wsapiUrl);
	respStream = scimRestApi.doRawGet(getReadUrl);
	Resource resource = new Resource();
	// A null body gives an empty Resource rather than null.
	if (respStream != null) {
	    scimJreader.fromInputStream(respStream, resource);
	}
	return resource;
    }

    /**
     * Builds the single-object URL. With explicitAttributesRequest it takes the form
     * "/Users/<id>?&attributes=userName,name".
     */
    private String getReadUrl(String endpoint, String id, String wsapiUrl) {
	boolean explicitAttributeRequest = config
		.getBoolean(CONFIG_EXPLICIT_ATTRIBUTES_REQUEST);
	StringBuffer getObjectUrl = new StringBuffer(endpoint + SLASH_SYMBOL + id);
	String getReadUrl = null;
	if (explicitAttributeRequest) {
	    getObjectUrl = getObjectUrl.append(QUESTION_SYMBOL);
	    getObjectUrl = formAggregationQuery(getObjectUrl);
	}
	// Build the base URL
	getReadUrl = wsapiUrl.concat(getObjectUrl.toString());
	return getReadUrl;
    }

    /**
     * Returns a java.util.Iterator for the resource type using the provided
     * filter.
     *
     * @param filter
     *            - The options used to filter the list of resource objects.
     * @return java.util.Iterator - Iterator to iterate through the SCIM
     *         resources.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter)
	    throws ConnectorException, UnsupportedOperationException {
	RestApi scimRestApi = null;
	// Not a schema discovery, existing mappings are kept
	boolean isDiscoverSchema = false;
	Iterator<Map<String, Object>> scimIterator = null;
	try {
	    scimRestApi = getRestService();
	    // Mappings are refreshed without discovery, so existing mappings stay, and they are saved
	    // before iteration starts. Page requests are only sent later from hasNext.
	    _schemaPropertyMappingList = getSchemaPropertyMapping(
		    isDiscoverSchema, config.getSchema(getObjectType()));
	    config.setAttribute(CONFIG_SCHEMA_PROPERTY_MAPPING,
		    _schemaPropertyMappingList);
	    setConnectorState(CONFIG_SCHEMA_PROPERTY_MAPPING,
		    _schemaPropertyMappingList);
	    saveConnectorState();
	    if (_debugEnabled) {
		for (SchemaPropertyMapping schemProp : _schemaPropertyMappingList) {
		    try {
			log.debug(
				"Schema property mapping :" + schemProp.toXml());
		    } catch (GeneralException e) {
			if (_errorEnabled) {
			    log.error("Error generating schema property mapping xml "
				    + e);
			}
		    }
		}
	    }
	    scimIterator = new ScimIterator(scimRestApi, filter);
	} catch (Exception e) {
	    String errorMessage = null;
	    if (e.getCause() != null) {
		errorMessage = e.getCause().getMessage();
	    }
	    if (Util.isNotNullOrEmpty(errorMessage)
		    && errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		regenerateAccessToken(e);
		scimIterator = iterate(filter);
	    } else {
		if (_errorEnabled) {
		    log.error(e.getMessage(), e);
		}
		// For groups, entitlements and roles not supported by the server, handleException returns
		// normally and this method returns null.
		handleException(e);
	    }
	}
	return scimIterator;
    }

    /**
     * internal class for iterating through resources from the SCIM server.
     */
    private class ScimIterator implements Iterator<Map<String, Object>> {

	private static final int DEFAULT_PAGE_SIZE = 50;
	RestApi scimRestApi = null;
	private Filter filter;
	private int pageSize = 0;
	private int startIndex = 1;
	private Iterator<Resource> scimIterator = null;
	private SCIM2Context context = null;
	private int _totalResults = 0;
	private int _totalRecords = 0;
	private boolean _stopIteration = false;
	private boolean _startAggregation = true;
	private String serverTimeZone;


	public ScimIterator(RestApi scimRestApi, Filter filter) {
	    this.scimRestApi = scimRestApi;
	    this.filter = filter;
	    this.pageSize = Util
		    .otoi(SCIM2Connector.this.config.getString(CONFIG_PAGE_SIZE));
	    // A page size of 0 falls back to 50.
	    if (this.pageSize == 0) {
		this.pageSize = DEFAULT_PAGE_SIZE;
	    }
	    this.serverTimeZone = SCIM2Connector.this.config.getString(CONFIG_SERVER_TIMEZONE);
	    if (Util.isNullOrEmpty(serverTimeZone)) {
		// This sets the outer class's _serverTimeZone, which getLastAggregationDate uses. It falls
		// back to UTC when the option is empty.
		_serverTimeZone = UTC_TIMEZONE;
	    } else {
		_serverTimeZone = serverTimeZone;
	    }
	}

	/**
	 * Gets the next page of resources, or returns the current iterator unchanged once the
	 * iteration has stopped. A SCIMException is only logged, which leaves the current iterator in
	 * place.
	 */
	private Iterator<Resource> getIterator() {

	    try {
		this.context = SCIM2Connector.this.getSCIMContext(false);
	    } catch (Exception e) {
		if (SCIM2Connector._errorEnabled) {
		    log.error(e.getMessage(), e);
		}
		throw new ConnectorException(e.getMessage(), e);
	    }
	    try {
		// After the last record, a call here only closes the connection and returns the current
		// iterator without sending another request.
		if (_stopIteration) {
		    release(scimRestApi);
		} else {
		    String resourceType = getResourceTypeCoreSchema(
			    SCIM2Connector.this.mapObjectTypeToSCIMResource());
		    // If the server lists no core schema for this resource type, no request is made and
		    // the iteration yields nothing.
		    if (Util.isNotNullOrEmpty(resourceType)) {
			scimIterator = iterateResources(
				SLASH_SYMBOL + mapObjectTypeToSCIMEndpoint());
		    }
		}
	    } catch (SCIMException sc) {
		if (_errorEnabled) {
		    log.error("error while iterating "
			    + SCIM2Connector.this.getObjectType(), sc);
		}
	    } catch (Exception e) {
		String errorMessage = null;
		if (e.getCause() != null) {
		    errorMessage = e.getCause().getMessage();
		}
		if (Util.isNotNullOrEmpty(errorMessage)
			&& errorMessage.toUpperCase().contains(ERROR_401_UNAUTHORIZED)) {
		    // A 401 while paging regenerates the token, rebuilds the RestApi and asks for the same
		    // startIndex again.
		    regenerateAccessToken(e);
		    try {
			scimRestApi = getRestService();
		    } catch (Exception ex) {
			log.error("Exception while aggregating account", ex);
			throw new RuntimeException(ex);
		    }
		    scimIterator = getIterator();
		} else {
		    throw new RuntimeException(e);
		}
	    } finally {
		release(scimRestApi);
	    }
	    return scimIterator;
	}

	/**
	 * Builds and sends one page request. The URL takes the form "/Users?startIndex=51&count=50",
	 * then "&attributes=..." when explicit attributes are requested, then the filter and the delta
	 * clause.
	 */
	private Iterator<Resource> iterateResources(String endpoint) {
	    Iterator<Resource> scimIterator = null;
	    InputStream respObj = null;
	    JSONReader jreader = null;
	    try {
		jreader = new JSONReader(context);
		// Create Endpoint URL
		StringBuffer resourceAggreUrl = new StringBuffer(
			endpoint + QUESTION_SYMBOL +
			QUERY_PARAM_START_INDEX + EQUALS_SYMBOL + startIndex +
			AND_SYMBOL +
			QUERY_PARAM_COUNT + EQUALS_SYMBOL + pageSize);
		boolean explicitAttributeRequest = SCIM2Connector.this.config
			.getBoolean(CONFIG_EXPLICIT_ATTRIBUTES_REQUEST);
		if (explicitAttributeRequest) {
		    resourceAggreUrl = SCIM2Connector.this
			    .formAggregationQuery(resourceAggreUrl);
		}

		// Set Filter
		addFilterToEndpoint(resourceAggreUrl);

		// Get last aggregation date and set delta filters
		Object lastAggregationDate = getLastAggregationDate();
		// The flag is read again for every page, so a single run cannot switch between delta and
		// full part way through.
		_isDelta = SCIM2Connector.this.config
			.getBoolean(CONFIG_DELTA_AGGREGATION);
                // The delta filter needs both the deltaAggregation flag and a stored date. The
                // first run of an object type has no stored date, so it always aggregates in full.
                if (_isDelta && lastAggregationDate != null) {
		    setDeltaFilters(resourceAggreUrl, lastAggregationDate);
		    log.debug("Performing delta aggregation");
		}
		String wsapiUrl = scimRestApi.buildWsapiUrl();
		String aggreUrl = wsapiUrl.concat(resourceAggreUrl.toString());
		// The start time is taken before the page request is sent. Changes made on the server
		// while the pages are read are newer than this time, so the next "meta.lastModified gt"
		// filter still picks them up.
		setLastAggregationDate();
		respObj = scimRestApi.doRawGet(aggreUrl);
		ListResponse<Resource> resourceList = new ListResponse<Resource>() {
		};
		if (respObj != null) {
		    // Process the response object which will be in JSON format
		    jreader.fromInputStream(respObj, resourceList);
		    List<Resource> allResources = resourceList.getResources();
		    _totalResults = resourceList.getTotalResults();
		    if (SCIM2Connector._debugEnabled) {
			log.debug("Total Records fetched from " + endpoint
				+ ": " + _totalRecords);
		    }
		    // Get iterator
		    scimIterator = allResources.iterator();
		}
	    } catch (Exception e) {
		if (SCIM2Connector._errorEnabled) {
		    log.error(
			    "Error while " + getObjectType() + " aggregation ",
			    e);
		}
		handleException(e);
	    }
	    return scimIterator;
	}

	/**
	 * Records the start date of the aggregation for the current object
	 * type, if not recorded yet.
	 */
	private void setLastAggregationDate() throws ParseException {
	    // Only the first page of an object type records a time. Later pages of the same run keep
	    // it, so the stored value is the moment paging began.
	    if (Util.isEmpty(_dateByObjectType)) {
		_dateByObjectType.put(getObjectType(), new Date());
	    } else if (!_dateByObjectType.containsKey(getObjectType())) {
		_dateByObjectType.put(getObjectType(), new Date());
	    }
	}

	/**
	 * Returns the stored last aggregation date for this object type, or null if there is none. A
	 * stored string is parsed into a Date using dateEvalFormat in the server time zone. A stored
	 * Date is formatted into a string.
	 */
	private Object getLastAggregationDate() throws ParseException {
	    Object lastAggDate = null;
	    lastAggDate = SCIM2Connector.this.config
		    .getAttribute(SCIM2_LAST_AGGREGATION_DATE_PREFIX
			    + getObjectType());
	    String dateFormat = SCIM2Connector.this.config
		    .getString(CONFIG_DATE_EVAL_FORMAT);
	    if (Util.isNullOrEmpty(dateFormat)) {
		// This default format is used when dateEvalFormat is not configured.
		dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	    }
	    DateFormat df= new SimpleDateFormat(dateFormat, Locale.ENGLISH);
	    df.setTimeZone(TimeZone.getTimeZone(_serverTimeZone));
	    if(lastAggDate != null) {
		if(lastAggDate instanceof String) {
		    try {
		    	return df.parse((String) lastAggDate);
		    } catch(ParseException pe) {
			log.error("Error while parsing lastAggregationDate :", pe);
			// If the stored string does not parse, the acctAggregationEnd attribute is parsed
			// instead. A ParseException from that second parse is not caught.
			return df.parse((String) SCIM2Connector.this.config
				.getAttribute(ACCOUNT_AGGREGATION_END_DATE));
		    }
		}
		else
			return df.format((Date) lastAggDate);
	    }
	    return lastAggDate;
	}

	/**
	 * Forms the delta filter from the last aggregation date.
	 *
	 * @param endpoint
	 * @param lastAggregationDate
	 */
	private void setDeltaFilters(StringBuffer endpoint,
		Object lastAggregationDate) {
	    // The delta clause compares meta.lastModified with the last aggregation date inside double
	    // quotes.
	    String filterAttr = "meta.lastModified gt ";
	    StringBuffer filterString = new StringBuffer();
	    String encodedfilterString = null;
	    filterString.append(filterAttr).append(DOUBLEQOUTES_SYMBOL)
		    .append(lastAggregationDate).append(DOUBLEQOUTES_SYMBOL);
	    try {
		log.debug("Delta Filter String : " + filterString);
		encodedfilterString = URLEncoder.encode(filterString.toString(),
			UTF_8);
	    } catch (UnsupportedEncodingException e) {
		log.error("Error while encoding filter string: ", e);
		throw new ConnectorException(e);
	    }
	    // addFilterToEndpoint runs first. If it added a filter, the delta clause is joined to that
	    // filter value with an already-encoded " AND ". Otherwise it becomes a new filter
	    // parameter. The test is a plain substring match on the whole URL.
	    if (endpoint.toString().contains("filter")) {
		endpoint.append("%20AND%20").append(encodedfilterString);
	    } else {
		endpoint.append(AND_SYMBOL).append(QUERY_PARAM_FILTER)
			.append(EQUALS_SYMBOL).append(encodedfilterString);
	    }
	}

	/**
	 * Sets Filters based on the provided filter or the configured filter
	 * of the endpoint.
	 *
	 * @param endpoint
	 */
	private void addFilterToEndpoint(StringBuffer endpoint) {
	    //Set filter
	    String filterString = null;
	    // A Filter passed to iterate takes precedence over the configured per-endpoint filters.
	    // The endpoint is matched by substring, in the order Users, Groups, Entitlements, Roles.
	    if (null != filter) {
		filterString = SCIM2FilterBuilder.buildFilter(filter);
	    } else if (endpoint.toString().contains(SCIM2_USER_ENDPOINT)) {
		filterString = getString("userFilter");
	    } else if (endpoint.toString().contains(SCIM2_GROUP_ENDPOINT)) {
		filterString = getString("groupFilter");
	    } else if (endpoint.toString()
		    .contains(SCIM2_ENTITLEMENT_ENDPOINT)) {
		filterString = getString("entitlementFilter");
	    } else if (endpoint.toString().contains(SCIM2_ROLE_ENDPOINT)) {
		filterString = getString("roleFilter");
	    }
	    if (Util.isNotNullOrEmpty(filterString)) {
		try {
		    // URLEncoder encodes spaces as "+", so a filter like userName eq "a" goes out as
		    // userName+eq+%22a%22.
		    filterString = URLEncoder.encode(filterString, UTF_8);
		} catch (UnsupportedEncodingException e) {
		    throw new ConnectorException(e);
		}
		log.debug("Filter String - " + filterString);
		endpoint.append(AND_SYMBOL).append(QUERY_PARAM_FILTER)
			.append(EQUALS_SYMBOL).append(filterString);
	    }
	}

	@Override
	public boolean hasNext() {
	    if (_stopIteration) {
		release(scimRestApi);
		return false;
	    } else {
		// The first call fetches the page at startIndex 1. Later calls fetch a new page only when
		// the current one is used up. A null page iterator ends the iteration.
		if (_startAggregation) {
		    startIndex = 1;
		    // Begin Aggregation
		    _startAggregation = false;
		    scimIterator = getIterator();
		} else if (scimIterator != null && !scimIterator.hasNext()) {
		    // SCIM startIndex is 1-based. With pageSize 50 the pages start at 1, 51, 101 and so
		    // on.
		    startIndex += pageSize;
		    scimIterator = getIterator();
		}
		return scimIterator == null ? false
			: scimIterator.hasNext();
	    }
	}

	@Override
	public Map<String, Object> next() {
	    Map<String, Object> scimObjectMap = null;
	    Resource scimObject = scimIterator == null ? null : scimIterator.next();
	    if (scimObject != null) {
		scimObjectMap = buildROfromResource(scimObject, context);
		if (_debugEnabled) {
		    log.debug("Resource Map for objectType " + getObjectType()
			    + ": " + scimObjectMap);
		}
		_totalRecords++;
		// The page loop ends on the server's totalResults, not on an empty page. Once this many
		// records have been handed out, the aggregation start time for this object type is written
		// to config and connector state, and the next delta run reads it back.
		if (_totalRecords >= _totalResults) {
		    _stopIteration = true;
		    SCIM2Connector.this.config.setAttribute(
			    SCIM2_LAST_AGGREGATION_DATE_PREFIX
			    + getObjectType(),
			    _dateByObjectType.get(getObjectType()));
		    setConnectorState(
			    SCIM2_LAST_AGGREGATION_DATE_PREFIX
			    + getObjectType(),
			    _dateByObjectType.get(getObjectType()));
		    saveConnectorState();
		}
		// Each resource is removed from the page list once it has been converted, so the list does
		// not keep records that were already returned.
		remove();
	    }
	    return scimObjectMap;
	}

	@Override
	public void remove() {
	    // Remove ScimObject
	    scimIterator.remove();
	}
    }

    /**
     * Maps the object type to its endpoint. Types other than the four fixed ones are looked up
     * from the server's ResourceTypes by name.
     */
    private String mapObjectTypeToSCIMEndpoint() throws Exception {
	if ("account".equals(getObjectType())) {
	    return SCIM2_USER_ENDPOINT;
	}
	if ("group".equals(getObjectType())) {
	    return SCIM2_GROUP_ENDPOINT;
	}
	if (getObjectType().equals("entitlements")) {
	    return SCIM2_ENTITLEMENT_ENDPOINT;
	}
	if (getObjectType().equals("roles")) {
	    return SCIM2_ROLE_ENDPOINT;
	}
	// this get method will parse for the resource type to get endpoint of
	// the resource.
	return getEndpointFromResourceTypes(getObjectType());
    }

    private String getEndpointFromResourceTypes(String resourceType)
	    throws Exception {
	// The endpoint table is built once per instance and is not refreshed when the context is
	// reloaded.
	if (null == _endpointsByResourceType) {
	    _endpointsByResourceType = new HashMap<String, String>();
	    SCIM2Context scimContext = getSCIMContext(false);
	    ListResponse<ResourceType> resourceTypes = scimContext
		    .getResourceTypes();
	    for (ResourceType type : resourceTypes.getResources()) {
		String endpoint = type.getEndpoint();
		// The leading slash is dropped because callers add their own, so "/Users" is stored as
		// "Users".
		if (endpoint.startsWith("/")) {
		    endpoint = endpoint.substring(1);
		}
		_endpointsByResourceType.put(type.getName(), endpoint);
	    }
	}
	String endpoint = _endpointsByResourceType.get(resourceType);
	// A resource type the server does not list is an error rather than a guess.
	if (null == endpoint) {
	    throw new ConnectorException(
		    "No endpoint found for resource type - " + resourceType);
	}
	return endpoint;
    }

    /**
     * Splits the attributeName based on "."
     * Returns the list of name parts, or null if the name has no "."
     * @param attrName
     * @return
     */
    public List<String> getSplitedAttributeName(String attrName) {
	// "name.familyName" gives [name, familyName]. A name with no dot, or an empty name, gives
	// null.
	List<String> subAttribute = null;
	int count = 0;
	if (Util.isNotNullOrEmpty(attrName)) {
	    String[] formAttr = attrName.split("\\.");
	    int noAttr = formAttr.length;
	    if (noAttr >= 2) {
		subAttribute = new ArrayList<String>();
		for (count = 0; count < noAttr; count++) {
		    subAttribute.add(formAttr[count]);
		}
	    } else {
		subAttribute = null;
	    }
	}
	return subAttribute;
    }

    /**
     * This method builds a Map object from the SCIM resource using the
     * mapping configuration.
     *
     * @param resource
     *            SCIM resource of the account/group
     * @return data - Map object contains attributes with its values
     */
    private Map<String, Object> buildROfromResource(Resource resource,
	    SCIMContext scimContext) {

	Map<String, Object> resourceMap = new HashMap<String, Object>();
	try {
	    Mapper scimMapper = new SCIM2ConnectorMapper(scimContext,
		    getSCIMConfiguration());

	    // Mapping is chosen by the resource's meta.resourceType, and the map is then trimmed by
	    // formatRO.
	    scimMapper.apply(resource.getMeta().getResourceType(), resource,
		    resourceMap);

	    // To complete objectType special handling.
	    formatRO(resourceMap, resource.getMeta().getResourceType());
	    return resourceMap;
	} catch (Exception e) {
	    throw new ConnectorException(e);
	}
    }

    /**
     * Handles type and displayName of group and entitlement objects. Sets
     * display name as &lt;Type&gt;#&lt;displayName&gt;
     *
     * @param resourceObject
     *            Object to be formatted
     */
    private void formatRO(Map<String, Object> resourceObject, String resourceType) {
	if (!Util.isEmpty(resourceObject)) {
	    if (getObjectType().equals("entitlements")
		    || getObjectType().equals("roles")
		    || getObjectType().equals("group")) {
		// For groups, entitlements and roles with a non-empty type, displayName becomes
		// type#displayName, so "admin" and "Ops" give "admin#Ops".
		if (resourceObject.containsKey(SUB_ATTR_TYPE)) {
		    String displayName = (String) resourceObject
			    .get(ATTR_DISPLAY_NAME);
		    String type = (String) resourceObject.get(SUB_ATTR_TYPE);
		    if (Util.isNotNullOrEmpty(type)
			    && Util.isNotNullOrEmpty(displayName)) {
			displayName = type + "#" + displayName;
			resourceObject.put(ATTR_DISPLAY_NAME, displayName);
		    }
		}
	    }
	    // This resets the inherited schema field to the configured schema of the resource's object
	    // type. Keys not in that schema are dropped, and the key set is copied first so it can be
	    // removed from while looping.
	    schema = config.getSchema(
		    getObjectTypeFromSCIMResource(resourceType));
	    List<String> attrNames = schema.getAttributeNames();
	    Set<String> resourceKeyList = new HashSet<String>(
		    resourceObject.keySet());
	    if (attrNames != null && !Util.isEmpty(resourceKeyList)) {
		for (String resourceKey : resourceKeyList) {
		    if (!attrNames.contains(resourceKey)) {
			resourceObject.remove(resourceKey);
		    }
		}
	    }
	    // *disabled* is the opposite of active. Because filtering runs first, an object whose
	    // active value was absent or filtered out is marked disabled.
	    if (resourceObject.containsKey(ATTR_ACTIVE)) {
		Boolean isActive = Util.otob(resourceObject.get(ATTR_ACTIVE));
		resourceObject.put("*disabled*", new Boolean(!isActive));
	    } else
		resourceObject.put("*disabled*", true);
	}
    }

    /**
     * This function forms explicit aggregation query by adding IIQ attributes.
     * Fetch schema attributes from schema object present with iiq It traverse
     * through list of schema attributes and fetch its base attribute(first
     * element before period "."). These base attributes are placed in
     * attributesFilter string variable. By appending this string with endpoint
     * url, attributes are supplied as a parameter for making the request. And
     * in resource obtained from response only these requested attributes are
     * present.
     *
     * @param url
     *            url string to which these attributes should be appended.
     * @return url
     */
    public StringBuffer formAggregationQuery(StringBuffer url) {
	// Fetch attributes from iiq schema
	Map<String, List<String>> schemaAttributes = getSchemaAttributes();
	Set<String> queryAttributes = schemaAttributes.keySet();
	// Asks only for the base attributes in the schema. userName, name.familyName and
	// emails.work.value give "&attributes=userName,name,emails", in HashMap order.
	String attributesFilter = "attributes=";
	List<String> attrNameWithSchemaUrn = new ArrayList<String>();
	for (String attrName : queryAttributes) {
	    String schemaName = findAttributeSchemaUrn(attrName);
	    if (Util.isNotNullOrEmpty(schemaName)) {
		attrNameWithSchemaUrn.add(schemaName + ":" + attrName);
	    } else {
		attrNameWithSchemaUrn.add(attrName);
	    }
	}
	String attrList = Util.listToCsv(attrNameWithSchemaUrn);
	if (Util.isNotNullOrEmpty(attrList)) {
	    // Spaces are removed from the CSV because they would break the query string.
	    attrList = attrList.replace(SPACE_SYMBOL, "");
	    attributesFilter = attributesFilter.concat(attrList);
	}
	url = url.append("&" + attributesFilter);
	return url;
    }

    /**
     * Returns the URN of the first extension schema whose mapping has this attribute, or null. id
     * and externalId always belong to the core schema.
     */
    private String findAttributeSchemaUrn(String attrName) {
	if (!(attrName.equals(ATTR_ID) || attrName.equals(ATTR_EXTERNAL_ID))) {
	    try {
		SCIM2ClientMappingConfiguration mappingConfig = getSCIMConfiguration();
		List<String> extendedSchemaList = getSchemaExtensionList(
			mapObjectTypeToSCIMResource());
		if (!Util.isEmpty(extendedSchemaList)) {
		    for (String schema : extendedSchemaList) {
			SchemaMapping schemaMapping = mappingConfig.getSchemaPropertyMapping(schema);
			if (schemaMapping != null && schemaMapping.getAttributePropertyMapping(attrName) != null) {
			    return schemaMapping.getUrn();
			}
		    }
		}
	    } catch (Exception sc) {
		throw new ConnectorException(sc);
	    }
	}
	return null;
    }

    /**
     * Returns the attribute list corresponding to objectType requested
     *
     * @return Map<String,List<String>> that is AttributeName and its Sub
     *         Attributes
     */
    private Map<String, List<String>> getSchemaAttributes() {
	Map<String, List<String>> schemaAttribues = new HashMap<>();

	List<String> subAttributes = null;
	List<String> attributes = getSchema().getAttributeNames();
	if (!Util.isEmpty(attributes)) {
	    for (String attrName : attributes) {
		subAttributes = new ArrayList<String>();
		String[] formAttr = attrName.split("\\.");
		int noOfAttr = formAttr.length;
		if (noOfAttr > 2) {
		    for (int i = 1; i < noOfAttr; i++) {
			subAttributes.add(formAttr[i]);
		    }
		}
		if (noOfAttr == 0) {
		    schemaAttribues.put(attrName, subAttributes);
		} else {
		    // Keys are the part before the first dot, so several sub-attributes collapse into one
		    // key.
		    schemaAttribues.put(formAttr[0], subAttributes);
		}
	    }
	}
	if (_debugEnabled) {
	    log.debug("Schema attributes : " + schemaAttribues);
	}
	return schemaAttribues;
    }

    /**
     * Gets the Extended schema list attribute for the resource type requested.
     *
     * @param resourceType
     *            Resource Type for which schema list needs to be fetched
     * @return schemaList Extended Schema List
     */
    private List<String> getResourceTypeExtendedSchemaList(String resourceType)
	    throws SCIMException {
	List<String> schemaList = new ArrayList<String>();
	SCIM2Context scimContext = null;
	// An empty resourceType is a caller error. Lookup failures are wrapped as ConnectorException.
	if (Util.isNotNullOrEmpty(resourceType)) {
	    try {
		scimContext = getSCIMContext(false);
		ResourceType scimResourceType = scimContext
			.getResourceType(resourceType);
		if (scimResourceType != null) {
		    List<ResourceType.SchemaExtension> schemaExtensions = scimResourceType
			    .getSchemaExtensions();
		    if (!Util.isEmpty(schemaExtensions)) {
			for (ResourceType.SchemaExtension schema : schemaExtensions) {
			    if (schema != null) {
				schemaList.add(schema.getSchema());
			    } // end if
			} // end for
		    } // end if
		} // end if
	    } // end try
	    catch (Exception e) {
		throw new ConnectorException(e);
	    }
	} // end if
	else {
	    throw new SCIMException("resourceType cannot be null");
	}
	return schemaList;
    }

    /**
     * This method gets core schema from resource type object based on endpoint
     * passed to it.
     *
     * @param resourceType
     *            resource type whose core schema needs to be fetched.
     * @return coreSchemaURN for calling get object in create mapping.
     */
    private String getResourceTypeCoreSchema(String resourceType)
	    throws SCIMException {
	SCIM2Context scimContext = null;
	if (Util.isNotNullOrEmpty(resourceType)) {
	    try {
		scimContext = getSCIMContext(false);
		ResourceType scimResourceType = scimContext.getResourceType(resourceType);
		if (scimResourceType != null) {
		    return scimResourceType.getSchema();
		}
		// null means the server has no such resource type. An empty resourceType throws
		// SCIMException instead.
		return null;
	    } catch (Exception e) {
		throw new ConnectorException(e);
	    }
	} else {
	    throw new SCIMException("resourceType cannot be null");
	}
    }

    /**
     * Closes the RestApi if one was created. A close failure becomes a ConnectorException.
     */
    private void release(RestApi restApi) {
	if (restApi != null) {
	    try {
		restApi.close();
	    } catch (IOException e) {
		throw new ConnectorException(e);
	    }
	}
    }

    /**
     * Ignores unsupported resource types of group, entitlement and role
     * aggregation; otherwise rethrows the exception as ConnectorException.
     *
     * @param e
     */
    private void handleException(Exception e) {
	String errMsg = e.getMessage();
	if (errMsg != null) {
	    // Unsupported resource types are logged and ignored only for groups, entitlements and
	    // roles. For accounts the error still propagates.
	    if (errMsg.contains("resourceType is not supported by SCIM server") && (getObjectType()
		    .equals("entitlements")
		    || getObjectType().equals("roles")
		    || getObjectType().equals("group"))) {
		if (_errorEnabled) {
		    log.error("Error while " + getObjectType() + " aggregation ", e);
		}
		return;
	    }
	    // A 400 whose message names invalidFilter is reported as delta aggregation not being
	    // supported.
	    if (e.getCause() != null && e.getCause().getMessage()
		    .contains(ERROR_400_BAD_REQUEST)) {
		if (errMsg.contains("invalidFilter")) {
		    throw new ConnectorException(new Message(Message.Type.Error,
			    "err_scim_delta_aggregation_not_supported").toString(), e);
		}
	    }

	    throw new ConnectorException(errMsg, e);
	} else {
	    throw new ConnectorException(e);
	}

    }

}
