package branobex.connector.webservices;

/**
 * Shared attribute keys, header names, HTTP methods and operation names. Several constants share
 * one value: ATTR_RES_CODE and ATTR_RESPONSE_CODE, ATTR_UNIQUE_NAME and
 * ATTR_UNIQUE_NAME_FOR_ENDPOINT, ATTR_BODY_FORMAT and ATTR_BODYFORMAT, ATTR_JSON_BODY and
 * ATTR_JSONBODY, and ATTR_ACCESSTOKEN and PLACEHOLDER_ACCESSTOKEN. Changing one of a pair splits
 * keys that now address the same entry.
 */
public interface WebServicesConstants {

    // End point attribute: operation type
    String ATTR_OPERATION_TYPE = "operationType";

    // End point attribute: sequence number of the end point
    String ATTR_SEQUENCE_NUMBER_FOR_ENDPOINT = "sequenceNumberForEndpoint";

    // Unique Name for endPoint
    String ATTR_UNIQUE_NAME = "uniqueNameForEndPoint";

    // Context URL of an end point
    String ATTR_CONTEXT_URL = "contextUrl";

    // httpMethodType is Value of the attribute httpMethodType
    // Like Get,Post,PUT,Delete in End Point
    // Attribute value=GET
    String ATTR_HTTP_METHOD_TYPE = "httpMethodType";

    // Value of the attribute HEADER
    String ATTR_HEADER = "header";

    // Value of the attribute BODY
    String ATTR_BODY = "body";

    // Value of the attribute BodyFormData
    String ATTR_BODY_FORM_DATA = "bodyFormData";

    //Value of the attribute ResMappingObj
    String ATTR_RES_MAP_OBJ = "resMappingObj";

    // Value of the attribute responseCode
    // Ex: To check wether response code is in range 2* e.g. 201
    String ATTR_RES_CODE = "responseCode";

    // Value of the attribute rootPath
    // Root path in attrMapping of End Point
    String ATTR_ROOT_PATH = "rootPath";

    // Value of the attribute jsonBody
    // body content of end point
    String ATTR_JSON_BODY = "jsonBody";

    // Rule before execution on End Point
    String ATTR_BEFORE_RULE = "beforeRule";

    // Rule after execution on End Point
    String ATTR_AFTER_RULE = "afterRule";

    // Object Status from End Point
    String ATTR_STATUS = "status";

    // Request Body format. Form data, JSON, or Raw.
    String ATTR_BODY_FORMAT = "bodyFormat";

    /**
     * This is a body format value, alongside ATTR_FORM_DATA_TYPE ("formData").
     */
    String ATTR_BODY_FORMAT_RAW = "raw";

    String ATTR_PAGINATION_STEPS = "paginationSteps";

    String ATTR_PAGINATION_INITIAL_OFFSET = "pagingInitialOffset";

    String ATTR_PAGINATION_SIZE = "pagingSize";

    String ATTR_XPATH_NAMESPACES = "xpathNamespaces";

    String ATTR_CLIENT_CERTIFICATE = "clientCertificate";

    String ATTR_CLIENT_KEY_SPEC = "clientKeySpec";

    String ATTR_ACCESSTOKEN = "accesstoken";

    String ATTR_IS_QUOTES_ENABLED = "isQuotesEnabled";

    // Authentication Method Attribute
    String ATTR_AUTHLOGIN_METHOD = "authenticationMethod";

    // Attribute Connection Parameters or operation parameters
    String ATTR_OPERATION_PARAMETER = "connectionParameters";

    // Attribute  responseCode
    String ATTR_RESPONSE_CODE = "responseCode";

    // Unique name of an end point
    String ATTR_UNIQUE_NAME_FOR_ENDPOINT = "uniqueNameForEndPoint";

    // Application account Custom Attribute
    String ATTR_ACCOUNT = "account";

    // Application Group Custom Attribute
    String ATTR_GROUP = "group";

    // Application Generic Webservice Base URL Custom Attribute
    String ATTR_BASE_URL = "genericWebServiceBaseUrl";

    // Body format attribute of an end point body
    String ATTR_BODYFORMAT = "bodyFormat";

    // At body format level json body content Custom Attribute
    String ATTR_JSONBODY = "jsonBody";

    // At body format level form data content Custom Attribute
    String ATTR_FORM_DATA_TYPE = "formData";

    /**
     * These match WebServicesClient's ARG_ keys and the HTTP_ARG_ keys, so one args map serves all
     * three. Keep the values identical.
     */
    String ATTR_URL = "url";
    
    String ATTR_USERNAME = "username";

    String ATTR_PASSWORD = "password";

    String ATTR_TIMEOUT = "timeoutInSeconds";

    // OAuth token Information of OAuth token Authentication
    String ATTR_OAUTH_TOKEN_INFO = "oauth_token_info";

    // HTTP error codes and messages that must be treated as errors
    String ATTR_POSSIBLE_HTTP_ERRORS = "possibleHttpErrors";

    // Application Generic Webservice encrypted Custom Attribute
    String ATTR_ENCRYPTED = "encrypted";

    // Whether exceptions from before/after rules are thrown
    String ATTR_THROW_BEFORE_AFTER_RULE_EXCEPTION = "throwBeforeAfterRuleException";

    // Whether exceptions from the provisioning before rule are thrown
    String ATTR_THROW_PROV_BEFORE_RULE_EXCEPTION = "throwProvBeforeRuleException";

    // Custom Attribute for Application
    String ATTR_APPLICATION = "application";

    String ATTR_RESPONSE = "response";

    String ATTR_GETOBJECT = "getobject";

    // Custom Attribute for plan
    String ATTR_PLAN = "plan";

    // Custom Attribute for Pass-through operation
    String ATTR_AUTHENTICATE = "authenticate";

    // Placeholder
    String PLACEHOLDER_ACCESSTOKEN = "accesstoken";

    //Authentication Method - BasicLogin
    String VALUE_BASIC_LOGIN = "BasicLogin";

    // Authentication Method - VALUE_OAUTH_LOGIN
    String VALUE_OAUTH_LOGIN = "OAuth2Login";

    // Authentication Method - VALUE_API_TOKEN
    String VALUE_API_TOKEN = "OAuthLogin";

    // Authentication Method - Client Certificate
    String VALUE_CLIENT_CERTIFICATE_LOGIN = "ClientCertificate";

    /**
     * This is a key name, not a value. It sits apart from the endpoint attribute keys.
     */
    String TRANSIENT_VALUES_MAP_KEY = "transientValues";
        
    String TRANSIENT_VALUES_HAS_MORE="hasMore";
    
    String IDENTIFIER_NATIVEIDENTITY="nativeIdentity";
        
    String CREATE_ACCOUNT_WITH_ENTITLEMENT_REQUEST= "createAccountWithEntReq";
    
    // when add/Remove entitlements is requested as single request.
    String ADD_REMOVE_ENTITLEMENT_IN_SINGLE_REQUEST= "addRemoveEntInSingleReq";
    
    // to check whether get object is required at PTA
    String IS_GET_OBJECT_REQUIRED_FOR_PTA= "isGetObjectRequiredForPTA";
    
    String ENABLE_HAS_MORE = "enableHasMore";
    
    String MASK_CHARS = "*****";

    // HTTP Request type: get
    String HTTP_METHOD_GET = "GET";

    // HTTP Request type: post
    String HTTP_METHOD_POST = "POST";

    // HTTP Request type: Delete
    String HTTP_METHOD_DELETE = "DELETE";

    // HTTP Request type: PATCH
    String HTTP_METHOD_PATCH = "PATCH";

    // HTTP Request type: Put
    String HTTP_METHOD_PUT = "PUT";

    // Possible message list on authentication failure
    String MSG_CONFIG_AUTHENTICATION_FAILURE = "authenticationFailedErrorMsg";

    // Possible message list for ObjectNotFoundException
    String MSG_CONFIG_OBJECTNOTFOUND_EXCEPTION = "objectNotFoundErrorMsg";

    // Possible message list on expired password failure
    String MSG_CONFIG_EXPIRED_PASSWORD_EXCEPTION = "expiredPasswordErrorMsg";

    /* HTTP attributes */
    String HTTP_ARG_URL = "url";

    String HTTP_ARG_USERNAME = "username";

    String HTTP_ARG_PASSWORD = "password";

    String HTTP_ARG_TIMEOUT = "timeoutInSeconds";

    /**
     * The trailing space is part of the value and separates the scheme from the token that follows
     * it.
     */
    String BEARER_WITH_SPACE = "Bearer ";

    String HEADER_TYPE_AUTHORIZATION = "Authorization";

    /**
     * WebServicesClient looks up this exact key in header maps, so the key's case must match. Only
     * the header value is compared ignoring case.
     */
    String HEADER_TYPE_CONTENT_TYPE = "Content-Type";

    // Accept Header attribute
    String ATTR_ACCEPT_KEY = "Accept";

    // form-urlencoded content type
    String HEADER_VALUE_CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";

    // json content type
    String HEADER_VALUE_CONTENT_JSON = "application/json";

    // Supported Operation types on connector
    String OPERATION_TEST_CONNECTION = "Test Connection";

    /**
     * Operation names contain spaces and mixed case and are used as-is.
     */
    String OPERATION_ACCOUNT_AGGREGATION = "Account Aggregation";

    String OPERATION_GROUP_AGGREGATION = "Group Aggregation";

    String OPERATION_ENABLE_ACCOUNT = "Enable Account";

    String OPERATION_DISABLE_ACCOUNT = "Disable Account";

    String OPERATION_UNLOCK_ACCOUNT = "Unlock Account";

    String OPERATION_CHANGE_PASSWORD = "Change Password";

    String OPERATION_ADD_ENTITLEMENT = "Add Entitlement";

    String OPERATION_REMOVE_ENTITLEMENT = "Remove Entitlement";

    String OPERATION_CREATE_ACCOUNT = "Create Account";

    String OPERATION_DELETE_ACCOUNT = "Delete Account";

    String OPERATION_UPDATE_ACCOUNT = "Update Account";

    String OPERATION_GET_OBJECT = "Get Object";

    String OPERATION_GET_OBJECT_GROUP = "Get Object-Group";

    String OPERATION_PTA_AUTHENTICATION = "Pass-through Authentication";
    

}
