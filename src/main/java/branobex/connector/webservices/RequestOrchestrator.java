package branobex.connector.webservices;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.oauth2.TokenGenerator;
import connector.common.oauth2.TokenGeneratorFactory;
import connector.common.oauth2.common.TokenType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.connector.webservices.paging.PagingConstants;
import branobex.connector.webservices.paging.WebServicesPaginator;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.tools.GeneralException;

/**
 * Class which acts like a bridge between WebServicesConnector and various other worker classes to manager request and response processing.
 *
 */
public class RequestOrchestrator {


    /**
     * The WebServicesConnector Object which acts as the bridge between endPointBuilder and WebServicesConnector
     */
    WebServicesConnector connectorObject      = null;
    /**
     * The Application object
     */
    Application          webServiceApp        = null;
    String               operationType        = null;
    /**
     * The LOG object for RequestOrchestrator
     */
    private static Log   log                  = LogFactory.getLog(RequestOrchestrator.class);
    private static final String DEFAULT_PLACEHOLDER = "$";
    private static final String APPLICATION_PLACEHOLDER = DEFAULT_PLACEHOLDER + "application" + ".";
    private static final String OAUTH2_401_UNAUTHORIZED = "401 : Unauthorized";
    private static final String ATTR_KEY          = "KEY";
    private static final String ATTR_VALUE        = "VALUE";
    private static final String LOCK_STATUS_ATTR  = "lockStatus";
    private static final String ENABLE_STATUS_ATTR = "enableStatus";
    private static final String EQUAL_SEPERATOR   = "=";
    private static final String ATTR_TRUE          = "true";

    /* Pre and Post Rule Related constants */
    private static final String RULE_ACCOUNTLIST_KEY                = "data";
    private static final String RULE_INPUT_APP_KEY                  = "application";
    private static final String RULE_INPUT_RESTCLIENT_KEY           = "restClient";
    private static final String RULE_INPUT_REQMAP_ENDPOINT          = "requestEndPoint";
    private static final String RULE_INPUT_RESPONSE_PARSED_KEY      = "processedResponseObject";
    private static final String RULE_INPUT_RESPONSE_RAW_KEY         = "rawResponseObject";
    private static final String RULE_INPUT_OLDRESOBJ_KEY            = "oldResponseMap";

    /**
     * OAuth2 Token Generator.
     */
    private TokenGenerator      tokenGenerator;

    /**
     * Constructor to set the connector object
     *
     * @param connector
     * @param app
     * @throws InvalidConfigurationException
     */
    public RequestOrchestrator(WebServicesConnector connector, Application app)
            throws InvalidConfigurationException {
        this.connectorObject = connector;
        this.webServiceApp   = app;

        // OAuth2 handling.
        if ("OAuth2Login".equalsIgnoreCase(app.getStringAttributeValue("authenticationMethod"))) {
            // Adapt attributes to the internal token management framework.
            Map<String, Object> attributes = new HashMap();
            for (Entry<String, Object> attr : this.connectorObject.getAttributes().entrySet()) {
                String key = attr.getKey();
                Object value = attr.getValue();
                setDecryptedAttributeMap(key, value, attributes, app);
            }

            // Create the appropriate token generator based on all our attributes.
            try {
                this.tokenGenerator = TokenGeneratorFactory.getTokenGenerator(attributes);
            }
            catch (Exception e) {
                // Any failure to build the token generator is reported as a configuration problem.
                // The orchestrator is then not created.
                throw new InvalidConfigurationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Overloaded Constructor to set the connector object
     *
     * @param connector
     * @param app
     * @param operationType
     * @throws InvalidConfigurationException
     */
    public RequestOrchestrator(WebServicesConnector connector, Application app, String operationType)
            throws InvalidConfigurationException {
        this.connectorObject = connector;
        this.webServiceApp   = app;
        // This constructor creates no token generator. Requests made through this instance cannot
        // generate or refresh OAuth2 tokens.
        this.operationType   = operationType;
    }

    private void setDecryptedAttributeMap(String key, Object value, Map<String, Object> attributes, Application app) {
        try {
            // Retain maps.
            if (value instanceof Map) {
                // A nested map is stored as is, and its entries are then resolved and decrypted in
                // place inside that same map.
                attributes.put(key, value);

                // Recursively process child elements.
                Map<String, Object> internalMap = (Map<String, Object>)value;
                for (Map.Entry<String, Object> entry : internalMap.entrySet())
                    setDecryptedAttributeMap(entry.getKey(), entry.getValue(), internalMap, app);
            }
            // Pass through if not a string.
            else if (!(value instanceof String))
                attributes.put(key, value);
            // Decrypt string data.
            else {
                value = replacePlaceHolder(value,app);
                attributes.put(key, this.connectorObject.getDecryptedAttributeValue((String)value));
            }
        }
        catch (Exception e) {
            // If resolving or decrypting fails, the value reached so far is kept, so one bad
            // attribute does not stop token generator setup.
            attributes.put(key, value);
            log.debug("Error decrypting attribute: " + key);
        }    
    }

    /**
     * Resolves values of the form "$application.<name>$" to the named application attribute. For
     * example, "$application.clientId$" becomes the value of "clientId". Any other value is
     * returned unchanged.
     */
    private Object replacePlaceHolder(Object value, Application app) {
        
        if (null != value) {
           
            if (value.toString().toLowerCase().startsWith(APPLICATION_PLACEHOLDER)) {
                // The prefix is removed, then every "$" in the value is removed.
                String appAttributename = value.toString().replace(APPLICATION_PLACEHOLDER, "").replace(DEFAULT_PLACEHOLDER, "");
                value = app.getAttributeValue(appAttributename);
            }
           
        }
        
        return value;
    }
        
    
    /**
     * Method will parse and execute the endpoint and fetch the response.
     *
     * @param sortedEndPtByOperation
     * @param operationType
     * @param datamap
     * @return Object
     * @throws ConnectorException
     *
     *
     */
    @SuppressWarnings("unchecked")
    public Object executeAllRequests(Map<Integer,EndPoint> sortedEndPtByOperation,String operationType,Map<String, Object> datamap)throws ConnectorException{    
        
        Object finalResponse =null;
        //It is for merging different aggregation request call.
        Map<String, Object> finalResponseMap = null;
        try {
            for(Entry<Integer,EndPoint> entry : sortedEndPtByOperation.entrySet()){
                EndPoint endPoint = entry.getValue();
                if(operationType.equals("Account Aggregation") ||
                   operationType.equals("Group Aggregation")){
                    // Aggregation returns after the first endpoint. Later endpoints run inside
                    // parseResourceObject, once per record.
                    finalResponse = executeRequest(endPoint,null,true,operationType,sortedEndPtByOperation,datamap);  
                    /*We are proceeding with only first one as treating as individual object */
                    return finalResponse;
                }
                else{
                    if(operationType.equals("Pass-through Authentication")){
                       finalResponse = executePTARequest(endPoint,finalResponseMap,true,operationType,sortedEndPtByOperation,datamap);  
                    }else{
                       finalResponse = executeRequest(endPoint,finalResponseMap,true,operationType,sortedEndPtByOperation,datamap);  
                    }
                    // Each endpoint's first record is merged into one map. That map is passed to
                    // the next endpoint as its previous response. A later endpoint overwrites keys
                    // set by an earlier one.
                    List<Map<String,Object>> objectResponse = (List<Map<String, Object>>) finalResponse;
                    if(objectResponse !=null && !objectResponse.isEmpty()){
                        if(finalResponseMap ==null){
                            // The first endpoint's own result map becomes the merged map and is
                            // changed in place by later merges.
                            finalResponseMap = objectResponse.get(0); 
                        }
                        else{
                            finalResponseMap.putAll(objectResponse.get(0));
                        }
                    }
                }
            }

            // Null when no endpoint returned any record.
            return finalResponseMap;
        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error("Request failed for operation : "+operationType+". SortedMap : "+sortedEndPtByOperation+"\n Exception: "+e.getMessage(),e);
            }
            throw new ConnectorException(e.getMessage(),e);
        }



    }

    /**
     * Method will parse the endpoint and execute the endpoint and fetch the response.
     *
     * @param endPoint
     * @param preResponseMap
     * @param isFirst
     * @param operationType
     * @param sortedEndPointlist
     * @param datamap
     * @return Object
     * @throws Exception
     *
     */
    public Object executeRequest(EndPoint endPoint,Map<String, Object> preResponseMap, boolean isFirst, String operationType,Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> datamap ) throws Exception {

        Object finalResponse = null;
        String url = null;
        EndPoint requestEndpoint = new EndPoint();

        // Once by default, but a second time if unauthorized
        for (int retry = 1; retry >= 0; ) {
            try {

                url = endPoint.getContextUrl();

                // Prepare the request.
                HttpRequestBuilder reqBuilder = prepareRequestBuilder(endPoint);

                // Prepare OAuth2 access token.
                prepareOAuth2AccessToken(endPoint);

                // Get application attributes for EL eval
                Attributes<String, Object> appAttributes = this.connectorObject.getAttributes();

                // Get attribute map for placeholder replacement.
                Map<String, Object> requestOptions = setRequestOptionMap(endPoint,preResponseMap,datamap,url,appAttributes);

                // Retrieve pagination information.
                PaginationInfo paginationInfo = this.connectorObject.paginationInfo;

                if(reqBuilder!=null){
                    // The build must come after prepareOAuth2AccessToken. That call stores
                    // "accesstoken" in the application attributes, so the
                    // "$application.accesstoken$" header placeholder resolves to the current
                    // token.
                    requestEndpoint = reqBuilder.buildRequest(requestOptions);

                    // If this is a continuing pagination operation, it means the previous place-holder evaluation needs
                    // to be invalidated and a new one carried out.
                    if (null != paginationInfo && null != paginationInfo.getEndpoint() && ((EndPoint)paginationInfo.getEndpoint()).getPaginationSteps().equals(requestEndpoint.getPaginationSteps())) {
                        log.trace("==> Found a pagination info object. Setting it for placeholder replacement: " + requestEndpoint);
                        requestOptions.put("paginationInfo", paginationInfo);
                        requestEndpoint = reqBuilder.buildRequest(requestOptions);
                    }
                    
                    setValuesForMasking(requestEndpoint, datamap);

                }

                // The client built here is only what the before rule receives. It is rebuilt after
                // the rule in case the rule changed the URL or headers.
                WebServicesClient webServiceClient = getRestService(requestEndpoint.getFullUrl(),requestEndpoint.getHeader());

                // Execute the before rule
                requestEndpoint = executeBeforeRule(preResponseMap, requestEndpoint, webServiceClient);
                // Continue with the stored pagination endpoint if this is the paginated endpoint.
                if (null != paginationInfo && null != paginationInfo.getEndpoint() && ((EndPoint)paginationInfo.getEndpoint()).getPaginationSteps().equals(requestEndpoint.getPaginationSteps())) {
                    requestEndpoint = (EndPoint) (paginationInfo.getEndpoint());
                    log.trace("==> Found a pagination info object in connector: " + requestEndpoint);
                }
                
                // Recreate REST service with new URL in case the URL is changed through the before rule.
                webServiceClient = getRestService(requestEndpoint.getFullUrl(),requestEndpoint.getHeader());

                url = requestEndpoint.getFullUrl();

                if (log.isDebugEnabled()) {
                    log.debug("Sending request on URL : "+ url +"\n Operation data : "+requestEndpoint);
                }
                RestRequestExecutor restReqExecutor = new RestRequestExecutor();
                HttpResponseWrapper responseWrapper = restReqExecutor.executeHttpRequestWrapResponse(webServiceClient,requestEndpoint);
                Map headerMap =requestEndpoint.getHeader();

                // Retrieve the response type (accept).
                String responseType = headerMap.containsKey("Accept")?(String)headerMap.get("Accept"):(String)headerMap.get("Content-Type");

                // Parse the response into resource objects.
                HttpResponseParser respParserObj = ResponseFactory.getResponseParser(responseType);
                List<Map<String, Object>> operationResponse = null;
                if(respParserObj != null){
                    // Parse the response sub-elements.
                    Object elements = respParserObj.parseResponse(responseWrapper.getResponse(),requestEndpoint,isFirst,operationType,sortedEndPointlist,datamap);
                    Map<String, String> xpathMap = requestEndpoint.getResMappingObj();

                    // Unescape XML entities in the response mapping values.
                    for (String key : xpathMap.keySet()) {
                        // Mapping values are stored XML-escaped and are unescaped in the
                        // endpoint's own map before parsing. For example, "&amp;" becomes "&".
                        xpathMap.put(key, StringEscapeUtils.unescapeXml(xpathMap.get(key)));
                    }

                    // Parse the resource objects out of the response sub-elements.
                    operationResponse = parseResourceObject(respParserObj,elements,xpathMap,isFirst,operationType,sortedEndPointlist,datamap);
                    finalResponse = operationResponse;
                }

                // Execute the after rule
                Map<String, Object> updatedResponseMap = executeAfterRule(requestEndpoint, webServiceClient, responseWrapper, operationResponse);
                if (!Util.isEmpty(updatedResponseMap)) {
                    // An after rule can replace the parsed records by returning a map whose "data"
                    // entry is a non-empty list. An empty or missing list keeps the parsed
                    // records.
                    List<Map<String, Object>> accountMapList = (List<Map<String, Object>>) updatedResponseMap.get(RULE_ACCOUNTLIST_KEY);

                    if (!Util.isEmpty(accountMapList))
                        finalResponse = accountMapList;
                }

                // Process any pagination.
                // Only if this is the original pagination endpoint
                if (null == paginationInfo || (null != paginationInfo.getEndpoint() && ((EndPoint)paginationInfo.getEndpoint()).getPaginationSteps().equals(requestEndpoint.getPaginationSteps()))) {
                    // Evaluate pagination logic and set pagination info if pagination is being used
                    PaginationInfo tempPaginationInfo = processPaginationLogic(this.connectorObject.getApplication(), requestEndpoint, responseWrapper, ResponseFactory.getPaginatorType(responseType), paginationInfo);
                    // If we had a previous pagination info object, but the new one has the same data hash, we terminate paging.
                    if (null != paginationInfo && paginationInfo.getDataHash().equals(tempPaginationInfo.getDataHash())) {
                        tempPaginationInfo.setTerminate(Boolean.TRUE);
                    }

                    // This result is stored on the connector and read at the start of the next
                    // call. A null result (no paging steps) clears any earlier paging state.
                    this.connectorObject.paginationInfo = tempPaginationInfo;
                }

                // Success
                break;
            }
            catch (Exception e) {
                log.error("Exception:", e);
                log.error("Current EndPoint object details :" + requestEndpoint);

                boolean unauthorized = OAUTH2_401_UNAUTHORIZED.equals(e.getMessage());

                // Status codes and responses specified by the user to retry OAuth2 authentication.
                boolean customErrors = false;
                Map<String, List<?>> possibleHttpErrors = (Map<String, List<?>>)this.connectorObject.getAttributes().get("possibleHttpErrors");
                if (!Util.isEmpty(possibleHttpErrors)) {
                    // Look for status codes.
                    List<Integer> errorCodes = (List<Integer>)possibleHttpErrors.get("errorCodes");
                    if (!Util.isEmpty(errorCodes)) {
                        for (int errorCode : errorCodes) {
                            // The status code is matched as a prefix of the exception message. For
                            // example, code 403 matches a message starting "403 : Forbidden".
                            customErrors = e.getMessage().startsWith(String.valueOf(errorCode));
                            if (customErrors) {
                                log.debug("==> Status code " + errorCode + " encountered in error: " + e.getMessage());
                                break;
                            }
                        }
                    }

                    // Look for error messages.
                    List<String> errorMsgs = (List<String>)possibleHttpErrors.get("errorMessages");
                    if (!customErrors && !Util.isEmpty(errorMsgs)) {
                        for (String errorMsg : errorMsgs) {
                            // A configured error text matches when it appears anywhere in the
                            // exception message.
                            customErrors = e.getMessage().contains(errorMsg);
                            if (customErrors) {
                                log.debug("==> Error message '" + errorMsg + "' found in body.");
                                break;
                            }
                        }
                    }
                }

                // Retry if we are unauthorized, or if at least one custom error was found and this is the first iteration.
                if ((unauthorized && retry < 1) || (!unauthorized && (!customErrors || (customErrors && retry < 1)))) {
                    throw new ConnectorException("Exception occured while getting response for url: " + url + " and the exception is : " + e.getMessage(), e);
                }
                else {
                    // Token refresh required.  Regenerate the token and perform another iteration.
                    log.debug("Attempting to regenerate access token...");
                    OAuthToken tokenInfo = null;
                    // Without a token generator no new token can be produced, so the original
                    // failure is rethrown.
                    if (null == this.tokenGenerator) {
                        log.debug("Token generator not available. Aborting...");
                        throw new ConnectorException("Exception occured while getting response for url: " + url + " and the exception is : " + e.getMessage(), e);
                    }
                    else {
                        if (null != this.tokenGenerator) {
                            try {
                                tokenInfo = this.tokenGenerator.getTokenInfo();
                            }
                            catch (Exception oauthEx) {
                                log.error("Exception occurred while generating access token: " + oauthEx);
                                throw new ConnectorException("Exception occurred while generating access token: " + oauthEx.getMessage(), oauthEx);
                            }

                            // Retry is decremented whether or not a new token was obtained, so
                            // the request is repeated once at most. The next pass runs
                            // prepareOAuth2AccessToken again, which reads the refreshed
                            // "oauth_token_info" attribute.
                            retry--;

                            // If we have a token, set it as an attribute and save it.
                            if (null != tokenInfo) {
                                // The new token is kept in the live attributes for the next
                                // attempt. It is also written to the connector state, but only
                                // when the application has been saved and has an id.
                                this.connectorObject.getAttributes().put("oauth_token_info", new Gson().toJson(tokenInfo));

                                if (!Util.isEmpty(this.connectorObject.getApplication().getId())) {
                                    this.connectorObject.setConnectorState("oauth_token_info", new Gson().toJson(tokenInfo));
                                    this.connectorObject.saveConnectorState();
                                }
                            }
                        }
                    }
                }
            }
        }

        return finalResponse;
    }
    
    
    private void setValuesForMasking(EndPoint requestEndpoint, Map<String, Object> datamap) {
        // The attribute map is copied, so removing entries does not change the connector
        // attributes.
        Map<String, Object> attrsClone = new Attributes<>(this.connectorObject.getAttributes());
        List<String> encryptedAttrs = this.connectorObject.getStringListAttribute("encrypted");
        encryptedAttrs.add("password");
        // Only values of attributes listed under "encrypted", plus "password", are kept. These
        // values are attached to the endpoint so they can be masked.
        attrsClone.entrySet().removeIf(entry -> !encryptedAttrs.contains(entry.getKey()));

        requestEndpoint.setEncryptedAttrValues(new ArrayList<>(attrsClone.values()));
        if (!Util.isEmpty(datamap)) {
            attrsClone = new HashMap<>(datamap);
            attrsClone.entrySet().removeIf(entry -> !encryptedAttrs.contains(entry.getKey()));

            // Values in the operation data with the same names are added to the same masking list.
            requestEndpoint.getEncryptedAttrValues().addAll(new ArrayList<>(attrsClone.values()));
        }



    }
    /**
     * Method will parse the PTA endpoint and execute the endpoint and fetch the response.
     *
     * @param endPoint - Endpoint
     * @param preResponseMap - previous Response Map
     * @param isFirst - If endpoint is the first one
     * @param operationType - Context Operation Type
     * @param sortedEndPointlist - Sorted PTA endpoint list
     * @param datamap - Data Map
     * @return Object - Response Object
     * @throws ConnectorException
     *
     */
    private Object executePTARequest(EndPoint endPoint,Map<String, Object> preResponseMap, boolean isFirst, String operationType,Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> datamap ) throws ConnectorException {

        Object finalResponse = null;
        String url = null;
        EndPoint requestEndpoint = null;

        // Pass-through authentication runs once with no token retry. Credentials come from the
        // operation data, not the application.
        try {
            //Create empty web service client
            WebServicesClient webServiceClient = new WebServicesClient();

            url = endPoint.getContextUrl();

            // Prepare the request.
            HttpRequestBuilder reqBuilder = prepareRequestBuilder(endPoint);

            // Get application attributes as a map for expression eval
            Attributes<String, Object> appAttributes = this.connectorObject.getAttributes();

            // Get attribute map for placeholder replacement.
            Map<String, Object> requestOptions = setRequestOptionMap(endPoint,preResponseMap,datamap,url,appAttributes);
            requestEndpoint = reqBuilder.buildRequest(requestOptions);
            
            setValuesForMasking(requestEndpoint, datamap);

            // Create a Web Service client
            prepareBasicWebserviceClient(datamap, requestEndpoint.getFullUrl(), webServiceClient);

            // Execute the before rule
            requestEndpoint = executeBeforeRule(preResponseMap, requestEndpoint, webServiceClient);

            if (log.isDebugEnabled()) {
                log.debug("Sending request on URL : "+ requestEndpoint.getFullUrl() +"\n Operation data : "+requestEndpoint);
            }

            // The URL after the before rule is passed on, and the client is configured again with
            // it before sending.
            finalResponse = getResponseForPTArequest(isFirst, operationType, sortedEndPointlist, datamap, requestEndpoint.getFullUrl(),
                                                     requestEndpoint, webServiceClient);

        } catch (Exception e) {
            log.error("Exception:", e);
            log.error("Current EndPoint object details :" + requestEndpoint);

            throw new ConnectorException("Exception occured while getting response for url: " + url + " and the exception is : " + e.getMessage(), e);
        }

        return finalResponse;
    }

    /**
     * Executing the PTA endpoint and perform parsing the response.
     * Used only in case of operation type is PTA.
     *
     * @param isFirst - If endpoint is the first one
     * @param operationType - Context Operation Type
     * @param sortedEndPointlist - Sorted PTA endpoint list
     * @param datamap - Data Map
     * @param url - Context URL
     * @param requestEndpoint - Endpoint with resolved placeholders
     * @param webServiceClient - Empty web service client Object
     * @return Object - Response Object
     * @throws Exception
     * @throws ConnectorException
     * @throws GeneralException
     */
    private Object getResponseForPTArequest(boolean isFirst, String operationType, Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> datamap, String url,
                                            EndPoint requestEndpoint, WebServicesClient webServiceClient)
        throws Exception, ConnectorException, GeneralException {
        Object finalResponse = null;
        //Prepare basic Web service client
        prepareBasicWebserviceClient(datamap, url, webServiceClient);

        RestRequestExecutor restReqExecutor = new RestRequestExecutor();
        HttpResponseWrapper responseWrapper = restReqExecutor.executeHttpRequestWrapResponse(webServiceClient, requestEndpoint);
        Map headerMap = requestEndpoint.getHeader();

        // Retrieve the response type (accept).
        String responseType = headerMap.containsKey("Accept") ?
                              (String)headerMap.get("Accept") :
                              (String)headerMap.get("Content-Type");

        // Parse the response into resource objects.
        HttpResponseParser respParserObj = ResponseFactory.getResponseParser(responseType);
        List<Map<String, Object>> operationResponse = null;
        if (respParserObj != null) {
            // Parse the response sub-elements.
            Object elements = respParserObj.parseResponse(responseWrapper.getResponse(), requestEndpoint, isFirst, operationType, sortedEndPointlist, datamap);
            Map<String, String> xpathMap = requestEndpoint.getResMappingObj();

            // Parse the resource objects out of the response sub-elements.
            operationResponse = parseResourceObject(respParserObj, elements, xpathMap, isFirst, operationType, sortedEndPointlist, datamap);
            finalResponse = operationResponse;
        }

        // Execute the after rule
        Map<String, Object> updatedResponseMap = executeAfterRule(requestEndpoint, webServiceClient, responseWrapper, operationResponse);
        if (!Util.isEmpty(updatedResponseMap)) {
            List<Map<String, Object>> accountMapList = (List<Map<String, Object>>)updatedResponseMap.get(RULE_ACCOUNTLIST_KEY);
            if (!Util.isEmpty(accountMapList))
                finalResponse = accountMapList;
        }
        return finalResponse;
    }

    /**
     * Creates and configure a web service client with information from the provided username, password, and target URL.
     *
     * @param datamap - Data Map object
     * @param url - Endpoint URL
     * @param webServiceClient - Empty Web Service client Object
     * @throws Exception
     */
    private void prepareBasicWebserviceClient(Map<String, Object> datamap, String url, WebServicesClient webServiceClient)
        throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // datamap must not be null. Credentials are set only when both username and password are
        // present.
        String username = (String)datamap.get("username");
        String password = (String)datamap.get("password");

        if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
            config.put("username", username);
            config.put("password", password);
        }

        //Setup Timeout if configured
        String timeoutInSeconds = (String)this.connectorObject.getAttributes().get("timeoutInSeconds");
        if (Util.isNotNullOrEmpty(timeoutInSeconds)) {
            config.put("timeoutInSeconds", timeoutInSeconds.trim());
        }

        // The client is configured only when a URL is known. Otherwise it stays unconfigured.
        if (Util.isNotNullOrEmpty(url)) {
            config.put("url", url);
            //Build the configuration
            webServiceClient.configure(config);
        }

    }

    /**
     * Create the appropriate request builder based on the endpoint content-type.
     *
     * @param endPoint
     * @return HttpRequestBuilder
     */
    private HttpRequestBuilder prepareRequestBuilder(EndPoint endPoint) {
        String conType = null;
        if (endPoint.getHeader() != null) {
            conType = (String)endPoint.getHeader().get("Content-Type");
        }

        // The request builder is chosen from the endpoint's Content-Type header, or from null when
        // the endpoint has no headers.
        return RequestFactory.getRequestObject(conType);
    }

    private Map<String, Object> executeAfterRule(EndPoint requestEndpoint, WebServicesClient webServiceClient, HttpResponseWrapper responseWrapper,
                                                List<Map<String, Object>> operationResponse)
        throws GeneralException {
        Map<String, Object> updatedResponseMap = null;
        // Execute after rule
        String afterOpRule = requestEndpoint.getAfterRule();
        // With no after rule configured the result is null, and the parsed response is used
        // unchanged.
        if (Util.isNotNullOrEmpty(afterOpRule)) {
            updatedResponseMap =
                    handleAfterOperationRule(afterOpRule, requestEndpoint, operationResponse, responseWrapper.getResponse(), webServiceClient);
        }
        return updatedResponseMap;
    }

    private EndPoint executeBeforeRule(Map<String, Object> preResponseMap, EndPoint requestEndpoint, WebServicesClient webServiceClient)
        throws GeneralException {
        EndPoint updatedEndPoint = null;
        // Execute before rule
        String beforeOpRule = requestEndpoint.getBeforeRule();
        if (Util.isNotNullOrEmpty(beforeOpRule)) {
            updatedEndPoint = handleBeforeOperationRule(beforeOpRule, requestEndpoint, preResponseMap, webServiceClient);
            // A before rule that returns anything other than an EndPoint leaves the built endpoint
            // unchanged.
            if (updatedEndPoint != null) {
                requestEndpoint = updatedEndPoint;
            }
        }
        return requestEndpoint;
    }

    /**
     * Setup the pagination info object for the endpoint.
     *
     * @param application - Application object
     * @param requestEndpoint - Endpoint object
     * @param responseWrapper - HTTP response wrapper
     * @param paginatorType - PaginatorType object
     * @param existingPaginationInfo - Existing paging info
     *
     * @return PaginationInfo
     */
    private static PaginationInfo processPaginationLogic(Application application, EndPoint requestEndpoint, HttpResponseWrapper responseWrapper, PagingConstants.PaginatorType paginatorType, PaginationInfo existingPaginationInfo) {
        PaginationInfo paginationInfo = null;
        String pagingSteps = requestEndpoint.getPaginationSteps();
        if (Util.isNotNullOrEmpty(pagingSteps)) {
            log.debug("==> Begin processing paging logic for endpoint with URL: " + requestEndpoint.getFullUrl());
            paginationInfo = new PaginationInfo();
            paginationInfo.setApplication(application);
            paginationInfo.setEndpoint(requestEndpoint);
            paginationInfo.setResponseBody(responseWrapper.getResponse());
            paginationInfo.setResponseHeaders(responseWrapper.getHeaders());

            // Copy over variables from existing pagination info if carrying them over is needed
            if (null != existingPaginationInfo) {
                // Variables from the previous page carry over so paging steps can build on them,
                // for example an offset or a cursor.
                paginationInfo.getVariableMap().putAll(existingPaginationInfo.getVariableMap());
            }

            //Use Paginator to evaluate
            WebServicesPaginator paginator = new WebServicesPaginator(paginatorType, paginationInfo);
            // Paging steps are evaluated one line at a time, split on newlines.
            paginator.evaluate(pagingSteps.split("\\\n"));

            if (paginationInfo.isTerminate())
                log.debug("==> Paging needs to be terminated for: " + paginationInfo);
            else
                log.debug("==> Paging will continue for: " + paginationInfo);
            
            log.debug("==> Paging logic processing ended for endpoint with URL: " + requestEndpoint.getFullUrl());
        }
        else
            log.debug("==> No pagination configured for endpoint with URL: " + requestEndpoint.getFullUrl());

        return paginationInfo;
    }

    /**
     * Setup the requestOptionMap required for the rest client
     *
     * @param endPoint
     * @param preResponseMap
     * @param datamap
     * @param url
     * @param appAttributes
     * @return Map<String, Object>
     */
    protected Map<String, Object> setRequestOptionMap(EndPoint endPoint,Map<String, Object> preResponseMap, Map<String, Object> datamap,String url, Attributes<String, Object> appAttributes) {
        Map<String, Object> requestOptions = new HashMap<String, Object>();
        requestOptions.put("request_contextURL",url);
        requestOptions.put("request_endPoint",endPoint);
        requestOptions.put("request_preResponseMap",preResponseMap);
        requestOptions.put("request_appAttributes",appAttributes);
        requestOptions.put("request_dataMap", datamap);

        return requestOptions;
    }

    /**
     * Setup the OAuth2 access tokens before generating the request.
     *
     * @param endPoint
     * @throws GeneralException
     * @throws Exception
     */
    private void prepareOAuth2AccessToken(EndPoint endPoint) throws GeneralException, Exception {
        OAuthToken tokenInfo = null;
        Attributes<String, Object> appAttributes = this.connectorObject.getAttributes();
        String authtype = (String)appAttributes.get("authenticationMethod");

        // Handle OAuth2 access tokens.
        if ("OAuth2Login".equals(authtype)) {
            // Retrieve the access token info.
            log.debug("Attempting to deserialize access token info...");
            String serializedAccessToken = this.connectorObject.getEncryptedAttribute("oauth_token_info");

            if (!Util.isEmpty(serializedAccessToken))
                tokenInfo = new Gson().fromJson(serializedAccessToken, BaseOAuth2Token.class);

            // If the operation is Test Connection, we want to reverify EVERYTHING (access token). By wiping out the access token here,
            // we ensure that it is regenerated, and that we test the functionality of our config parameters.
            if ("Test Connection".equalsIgnoreCase(endPoint.getOperationType())) {
                log.debug("Operation is test connection. Setting access token info to NULL to reverify config parameters...");
                tokenInfo = null;
            }

            // If the access token is null and we have a token generator, generate the access token.
            if (null == tokenInfo && null != this.tokenGenerator) {
                log.debug("Access token info not found. Generating access token...");
                tokenInfo = this.tokenGenerator.getTokenInfo();
            }

            log.debug("Access token information is: " + tokenInfo);

            // Ensure that an auth header is in place.
            Map<String, String> headers = endPoint.getHeader();
            if (null == headers) {
                headers = new HashMap<String, String>();
                endPoint.setHeader(headers);
            }

            // If the authorization header is null or does not contain an application placeholder, set it explicitly.
            if (!headers.containsKey("Authorization") || !headers.get("Authorization").contains(DEFAULT_PLACEHOLDER)) {
                log.debug("Explicitly setting missing authorization header in the endpoint!");
                headers.put("Authorization", APPLICATION_PLACEHOLDER + "accesstoken" + DEFAULT_PLACEHOLDER);
            }

            // Save the access token if possible.
            if (!Util.isEmpty(this.connectorObject.getApplication().getId())) {
                log.debug("Saving access token info in application...");
                this.connectorObject.setConnectorState("oauth_token_info", new Gson().toJson(tokenInfo));
                this.connectorObject.saveConnectorState();
            }
        }
        else if ("OAuthLogin".equals(authtype)) {
            // Retrieve the API token info.
            log.debug("Attempting to deserialize API token info...");
            String serializedAccessToken = this.connectorObject.getEncryptedAttribute("accesstoken");

            if (!Util.isEmpty(serializedAccessToken)) {
                String[] tokenSplit = serializedAccessToken.split(" ");
                // "Bearer abc" gives token type "Bearer" and token "abc". A value without a space
                // is taken as the token alone, with type BEARER.
                tokenInfo = tokenSplit.length == 2 ? new BaseOAuth2Token(tokenSplit[1], tokenSplit[0]) : new BaseOAuth2Token(tokenSplit[0], TokenType.BEARER.toString());
            }

            log.debug("API Token info: " + tokenInfo);
        }

        // If we have token information, set it as an application attribute.
        if (null != tokenInfo) {
            // The value is stored as "<type> <token>", for example "Bearer abc". This is what the
            // Authorization placeholder expands to.
            appAttributes.put("accesstoken", tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
        }
    }

    /**
     * Handle the before operation rule for a specific endpoint or application.
     *
     * @param ruleType
     * @param endPoint
     * @param preResponseMap
     * @param webserviceClient
     * @return
     * @throws GeneralException
     */
    private EndPoint handleBeforeOperationRule(String ruleType, EndPoint endPoint, Map<String, Object> preResponseMap, WebServicesClient webserviceClient)
        throws GeneralException {
        Application app = this.connectorObject.getApplication();
        Map<String, Object> ruleContext = new HashMap<String, Object>();
        EndPoint updatedEndPt = null;

        //Rule Inputs :
        //Endpoint, Application

        ruleContext.put(RULE_INPUT_APP_KEY, app);
        ruleContext.put(RULE_INPUT_REQMAP_ENDPOINT, endPoint);
        ruleContext.put(RULE_INPUT_OLDRESOBJ_KEY, preResponseMap);
        // Add the restClient
        ruleContext.put(RULE_INPUT_RESTCLIENT_KEY, webserviceClient);

        if (log.isDebugEnabled()) {
            log.debug("Before Operation Rule Arguments :");
            log.debug(RULE_INPUT_REQMAP_ENDPOINT + endPoint);

            if (preResponseMap != null) {
                log.debug(RULE_INPUT_OLDRESOBJ_KEY + preResponseMap.toString());
            }
        }

        try {
            Object obj = this.connectorObject.runRule(ruleType, ruleContext);

            if (obj instanceof EndPoint) {
                updatedEndPt = (EndPoint)obj;
                if (log.isDebugEnabled()) {
                    log.debug("Updated Endpoint Before Operation Rule:" + updatedEndPt);
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Before Operation Rule returned invalid information.");
                }
            }

        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error("Exception in the Before Rule: "+e.getMessage(),e);
                log.error("EndPoint: "+endPoint);
            }
            // Rule failures are only logged unless enabled by configuration.
            // throwBeforeAfterRuleException covers the aggregation operations, and
            // throwProvBeforeRuleException covers all other operations.
            if (app.getBooleanAttributeValue("throwBeforeAfterRuleException") && (
                endPoint.getOperationType().equalsIgnoreCase("Account Aggregation") ||
                endPoint.getOperationType().equalsIgnoreCase("Group Aggregation"))) {
                throw new GeneralException(e);
            }
            if (app.getBooleanAttributeValue("throwProvBeforeRuleException") && !endPoint.getOperationType().equalsIgnoreCase("Account Aggregation") &&
                !endPoint.getOperationType().equalsIgnoreCase("Group Aggregation")) {
                throw new GeneralException(e);
            }
        }
        return updatedEndPt;
    }

    /**
     * Handle the after operation rule for a specific endpoint or application.
     *
     * @param ruleType
     * @param endPoint
     * @param parsedResponse
     * @param rawResponse
     * @param webserviceClient
     * @return Map<String, Object>
     * @throws GeneralException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> handleAfterOperationRule(String ruleType, EndPoint endPoint, List<Map<String, Object>> parsedResponse, String rawResponse,
                                                         WebServicesClient webserviceClient)
        throws GeneralException {
        Application app = this.connectorObject.getApplication();
        Map<String, Object> ruleContext = new HashMap<String, Object>();
        Map<String, Object> updatedInfoMap = null;

        ruleContext.put(RULE_INPUT_APP_KEY, app);
        ruleContext.put(RULE_INPUT_REQMAP_ENDPOINT, endPoint);
        ruleContext.put(RULE_INPUT_RESPONSE_PARSED_KEY, parsedResponse);
        ruleContext.put(RULE_INPUT_RESPONSE_RAW_KEY, rawResponse);
        // Add webservices client
        ruleContext.put(RULE_INPUT_RESTCLIENT_KEY, webserviceClient);
        try {
            Object obj = this.connectorObject.runRule(ruleType, ruleContext);

            if (obj instanceof Map) {
                updatedInfoMap = (Map<String, Object>)obj;
                if (log.isTraceEnabled()) {
                    log.trace("After Operation Rule updatedInfoMap : " + updatedInfoMap.toString());
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("After Operation Rule returned invalid information.");
                }
            }

        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error("Exception in the After Rule"+e.getMessage(),e);
                log.error("EndPoint : " + endPoint);
                log.error("Raw response : " + rawResponse);
                if (parsedResponse != null) {
                    log.error("Parsed response : " + parsedResponse.toString());
                }
            }
            // After-rule failures propagate only for aggregation with
            // throwBeforeAfterRuleException set. Otherwise the parsed response is kept.
            if (app.getBooleanAttributeValue("throwBeforeAfterRuleException") && (
                endPoint.getOperationType().equalsIgnoreCase("Account Aggregation") ||
                endPoint.getOperationType().equalsIgnoreCase("Group Aggregation"))) {
                throw new GeneralException(e);
            }
        }
        return updatedInfoMap;
    }



    /**
     *
     * Parses the complete resource object to get the data
     *
     * @param connObj
     * @param elementList
     * @param xpathMap
     * @param isFirst
     * @param operationType
     * @param sortedEndPointlist
     * @param dataMap
     * @return List
     * @throws ConnectorException
     *
     */
    private List<Map<String, Object>> parseResourceObject(HttpResponseParser connObj, Object elementList, Map<String, String> xpathMap, boolean isFirst,
                                                          String operationType, Map<Integer, EndPoint> sortedEndPointlist,
                                                          Map<String, Object> dataMap) throws ConnectorException {
        try {
            List<Map<String, Object>> roList = connObj.getResourceObject(xpathMap, elementList);

            // An empty parse yields null rather than an empty list. Callers treat both as no
            // records.
            if (Util.isEmpty(roList)) {
                return null;
            }

            boolean addResourceObject = true;
            for (Map<String, Object> ro : roList) {
                int sortedMapIndex = 0;
                addResourceObject = true;
                if (isFirst) {
                    // For top-level aggregation requests, every endpoint after the first (index 0)
                    // runs once per parsed record. Each child result is merged into that record.
                    // With N records and M endpoints this makes N × (M - 1) extra requests.
                    for (Entry<Integer, EndPoint> entry : sortedEndPointlist.entrySet()) {
                        EndPoint endPoint = entry.getValue();
                        if (sortedMapIndex >= 1) {
                            try {
                                executeAggregationEndPoint(operationType, endPoint, ro, sortedEndPointlist, dataMap);
                            } catch (Exception e) {
                                addResourceObject = false;
                                if (log.isErrorEnabled()) {
                                    log.error(operationType + " Failed for child Url " + endPoint.getContextUrl() + operationType +
                                                           " request Details : " + endPoint);
                                }
                            }
                        }
                        sortedMapIndex++;
                    }
                }
                /*
                 * We are adding whole resourceobject if addResorceObject is false then it mean it fails to add on
                 * for child Url even single attribute for resource then also we are adding this resource.
                 */
                if (!addResourceObject) {
                    log.debug("Adding Partial resource object as exception occured : " + ro);
                }
                enableLockResourceObject(ro);
            }
            return roList;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured in parseResourceObject : " + e.getMessage());
            }
            throw new ConnectorException(e.getMessage(), e);
        }
    }


     /**
     *
     * Set the enable lock status attribute for an account given using the application enable lock status attribute
     * Convert the boolean/String resource object return a boolean enableStatus value
     *
     * @param resourceObjMap
     * @return void
     *
     */
    public void enableLockResourceObject(Map<String, Object> resourceObjMap) {
        // The status attributes take the form "key=value". For example, "status=active" checks the
        // record's "status" attribute against "active".
        String enableStatusAttr = (String) this.webServiceApp.getAttributes().get(ENABLE_STATUS_ATTR);
        String enableKey =   getStatusKeyValue(enableStatusAttr,ATTR_KEY);
        String enableValue = getStatusKeyValue(enableStatusAttr,ATTR_VALUE);


        String lockStatusAttr = (String) this.webServiceApp.getAttributes().get(LOCK_STATUS_ATTR);
        String lockKey=   getStatusKeyValue(lockStatusAttr,ATTR_KEY);
        String lockValue =getStatusKeyValue(lockStatusAttr,ATTR_VALUE);


        //Reset only if key is present in resource object.

        if(resourceObjMap.containsKey(enableKey)){
            // A false result marks the record disabled. The flag is only ever added, never
            // cleared. A record without the key is left as it is.
            if(!getEnableLockStatus(enableValue,resourceObjMap.get(enableKey))){
                resourceObjMap.put("IIQDisabled", true);
            }
        }

        if(resourceObjMap.containsKey(lockKey)){
            if(!getEnableLockStatus(lockValue,resourceObjMap.get(lockKey))){
                resourceObjMap.put("IIQLocked", true);
            }
        }
    }

    /**
     *
     * It will parse Key or value from application attribute value.It will accept Key = value pattern.
     *
     * @param statusKey
     * @param type
     * @return Key or value
     *
     */

    String getStatusKeyValue(String statusKey,String type){
        String key = null;
        if(Util.isNotNullOrEmpty(statusKey) && statusKey.contains(EQUAL_SEPERATOR)){
            // For "status=active", KEY gives "status" and VALUE gives "active". A setting without
            // "=" gives null, and no status flag is set.
            String []strKey =statusKey.split(EQUAL_SEPERATOR);
            if(type.equals(ATTR_KEY)){
                key = strKey[0];
            }else{
                key = strKey[1];
            }
        }
        return key;
    }

    /**
     *
     * Check the enable status string value and Accoumt attribute Value.
     * And decide for the status.
     *
     * @param statusValue- enable status string value.
     * @param attrValue-   Account resource value for enable status
     * @return enableStatus
     *
     */
    boolean getEnableLockStatus(String statusValue,Object attrValue){
        // A true result means enabled or unlocked. A Boolean value is true only when the
        // configured value is "true" in any case and the attribute is true.
        if(attrValue instanceof Boolean){
            boolean booleanValue = (Boolean)attrValue;
            if(Util.isNotNullOrEmpty(statusValue)){
                if(statusValue.toLowerCase().equals(ATTR_TRUE) && booleanValue){
                    return true;
                }
                else{
                    return false;
                }
            }
            return false;
        }else if(attrValue instanceof Integer){
            try {
                int integerValue = (Integer)attrValue;
                // An Integer value is compared with the configured value as a number. For example,
                // 1 matches "1".
                int statusIntegerValue = Util.atoi(statusValue);
                if(integerValue == statusIntegerValue){
                    return true;
                }else{
                    return false;
                }
            } catch (Exception e) {
                // Any failure while parsing or comparing counts as a non-match, so the record is
                // flagged.
                return false;
            }
        }else if(attrValue instanceof String){
            String stringValue = (String)attrValue;
            if(Util.isNotNullOrEmpty(statusValue)){
                // A String value matches the configured value regardless of case. For example,
                // "Active" matches "active".
                if(statusValue.toLowerCase().equals(stringValue.toLowerCase())){
                    return true;
                }else{
                    return false;
                }
            }
            return false;
        }
        /* if value is not match with any type it will be true */
        return true;
    }

    /**
     *
     * Executes all the child Endpoint called from RO and merge to Parent RO.
     *
     * @param operationType
     * @param endPoint
     * @param resourceObjMap
     * @param sortedEndPointlist
     * @param dataMap
     * @return void
     * @throws Exception
     *
     */
    private void executeAggregationEndPoint(String operationType,EndPoint endPoint, Map<String, Object> resourceObjMap, Map<Integer,
                                            EndPoint> sortedEndPointlist, Map<String, Object> dataMap ) throws Exception{

        if(operationType.equals("Account Aggregation") ||
           operationType.equals("Group Aggregation")){
            // The parent record is passed as the previous response, so child placeholders can
            // refer to its values. isFirst is false, so the child's own parse does not fan out
            // into further child calls.
            Object responseObject = executeRequest(endPoint,resourceObjMap,false,operationType,sortedEndPointlist,dataMap);
            List responseObjectList = (List) responseObject;
            if(responseObjectList !=null && !responseObjectList.isEmpty()){
                // Only the first child record is merged. Its keys overwrite same-named keys in the
                // parent record.
                resourceObjMap.putAll((Map) responseObjectList.get(0));
            }
        }
    }


    private WebServicesClient getRestService(String url, Map<String, Object> headerMap)
        throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Base URL + Context URL is: " + url);
        }

        WebServicesClient webServiceClient = new WebServicesClient();
        //Build the configuration using the available parameters.
        Map<String, String> config = new HashMap<String, String>();

        Attributes<String, Object> configAttrs = this.connectorObject.getAttributes();

        String authtype = (String)configAttrs.get("authenticationMethod");
        if (log.isDebugEnabled()) {
            log.debug("Auth login method type :: " + authtype);
        }
        // Application credentials are sent only for BasicLogin and only when both are set. Other
        // methods rely on headers, such as the OAuth2 Authorization header.
        if (Util.isNotNullOrEmpty(authtype) && authtype.equals("BasicLogin")) {
            String username = (String)configAttrs.get("username");
            String password = (String)configAttrs.get("password");
            if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
                config.put("username", username);
                config.put("password", password);
            }
        }

        // Certificate settings are passed even when unset. The value is then null.
        config.put("clientCertificate", (String)configAttrs.get("clientCertificate"));
        config.put("clientKeySpec", (String)configAttrs.get("clientKeySpec"));

        //Setup Timeout if configured
        String timeoutInSeconds = (String)configAttrs.get("timeoutInSeconds");
        if (Util.isNotNullOrEmpty(timeoutInSeconds)) {
            config.put("timeoutInSeconds", timeoutInSeconds.trim());
        }

        if (Util.isNotNullOrEmpty(url)) {
            config.put("url", url);
            //Build the configuration
            webServiceClient.configure(config);
        }

        return webServiceClient;
    }

}
