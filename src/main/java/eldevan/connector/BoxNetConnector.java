/*
 * Implements an AbstractConnector over the Box 2.0 REST API: it pages through users or groups,
 * reads one by id, and creates, updates, enables, disables and deletes them, with group
 * memberships and email-alias handling for users. setObjectType picks one of two auth modes. With
 * a configured refresh token it uses OAuth refresh-token grants, whose tokens are judged by saved
 * create times and written back to connector state. Without one, the inner BoxJwtClient signs a
 * JWT assertion. Every API call goes through performBoxTransaction, which adds a bearer token,
 * then getServerResponse and getHTTPClientResponse, which retry a 401 once with new tokens.
 * parseJSONResponse turns replies into maps keyed by object id; the iterator and read share the
 * boxObjList page and the page_offset that the fetch methods advance.
 */
package eldevan.connector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.oauth.jwt.AbstractJwtClient;
import eldevan.oauth.jwt.EncryptionAlgorithm;
import eldevan.rest.RestApi;

import org.apache.http.Header;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import branobex.tools.Message;

/**
 * Holds mutable per-instance state (the current page, token buffers, paging counters, retry and
 * test flags) that the methods below read and overwrite in turn.
 */
public class BoxNetConnector extends AbstractConnector{

    /**
     * Created anew by each iterate call; its constructor clears boxObjList and freshToken.
     */
    private BoxNetIterator boxIterator ;

    /**
     * The current batch of fetched objects, keyed by id string, each value a HashMap of
     * attributes. getManagedUsers and getGroups replace it wholesale, the iterator's next removes
     * entries one at a time, and read swaps it out and back. Null means nothing has been fetched
     * yet or the last fetch parsed to nothing.
     */
    private Map<String,Object> boxObjList;
    /**
     * Set true by getFreshTokens once new tokens are saved; while true, isValidAccessToken and
     * isValidRefreshToken report valid without reading create times. The BoxNetIterator
     * constructor resets it to false.
     */
    private boolean freshToken ;
    /**
     * Config key naming the account attribute that carries group memberships. Items with that name
     * are diverted into group provisioning instead of the user JSON, and on read the user's group
     * ids are stored under it.
     */
    private static final String GROUP_ENTITLEMENT_ATTR="groupEntitlementAttr";
    /**
     * Config key for the aggregation page size, parsed in BoxNetIterator.init.
     */
    private static final String PAGE_SIZE = "page_size";
    private static final String ID_ATTR = "id";
    private static final String NAME_ATTR = "name";
    private static final String USER_STATUS = "status";
    private static final String USER_ACTIVE = "active";
    private static final String USER_INACTIVE = "inactive";
    private static final String BOX_USER = "user";
    private static final String BOX_GROUP = "group";
    private static final String ENTRIES = "entries";

    private static final String HTTP_GET="GET";
    private static final String HTTP_POST="POST";
    private static final String HTTP_PUT="PUT";
    private static final String HTTP_DELETE="DELETE";
    /**
     * Path segment under /users/{id} used to list, add and delete a user's email aliases.
     */
    private static final String EMAIL_ALIASES="email_aliases";
    private static final String ATTR_EMAIL="email";




    //URI Constants
    private static final String USERS_URI = "/users";
    private static final String GROUPS_URI = "/groups";
    private static final String MEMBERSHIPS_URI = "/memberships";
    private static final String GROUP_MEMBERSHIPS_URI = "/group_memberships";
    private static final String SLASH = "/";
    private static final String QUERY_MARK = "?";

    /**
     * Serves both as the default API host and as the config key that can override it, since getUrl
     * and BoxJwtClient call getString with this same value.
     */
    private static final String BOX_URL_20 = "api.box.com";
    private static final String BOX_20_URL = "https://www.box.com/api/2.0";
    /**
     * Likewise both the default host for refresh-token requests and the config key that
     * getBoxTokens reads to override it.
     */
    private static final String BOX_URL = "www.box.com";

    /**
     * Path on the refresh-token host; unlike the 2.0 API paths it gets no /2.0 prefix from getUrl.
     */
    private static final String BOX_AUTHTOKEN_URI = "/api/oauth2/token";



    //refresh token attributes
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String BOX_TOKEN_INFO = "box_token_info";


    /**
     * Connector state keys written by getFreshTokens and read by isValidRefreshToken; the create
     * time is epoch milliseconds as a decimal string.
     */
    private static final String REFRESH_TOKEN_CREATE_TIME = "refreshTokenCreateTime";
    private static final String REFRESH_TOKEN_VALID_TIME_IN_DAYS = "refreshTokenValidDays";
    /**
     * Default for both the access-token validity in minutes and the refresh-token validity in days
     * when the config value is absent.
     */
    private static final String SIXTY = "60";

    /**
     * Holds the epoch-millisecond string saved by getFreshTokens; if it holds the
     * EXPIRED_ACCESS_TOKEN marker instead, isValidAccessToken reports expired.
     */
    private static final String ACCESS_TOKEN_CREATE_TIME = "accessTokenCreateTime";
    private static final String ACCESS_TOKEN_VALID_TIME_IN_MINUTES = "refreshTokenValidMinutes";

    /**
     * Joined as limit=N&offset=M, e.g. limit=100&offset=200 for the third page of 100.
     */
    private static final String PAGE_LIMIT = "limit=";
    private static final String PAGE_OFFSET = "&offset=";
    /**
     * Start of the refresh-token form body; getBoxTokens appends the client_id, client_secret and
     * refresh_token pairs after it.
     */
    private static final String GRANT_REFRESH = "grant_type=refresh_token&";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String EQUALS = "=";

    //JWT App Config Keys
    private static final String ENTERPRISE_ID = "enterprise_id";
    private static final String ENTERPRISE = "enterprise";
    private static final String PRIVATE_KEY = "private_key";
    private static final String PRIVATE_KEY_PASSWORD = "private_key_password";
    private static final String PUBLIC_KEY_ID = "publickey_id";
    /**
     * JWS header names: kid carries the public key id and typ is set to JWT.
     */
    private static final String KEY_ID = "kid";
    private static final String ASSERTION = "typ";
    private static final String ASSERTION_TYPE = "JWT";
    /**
     * Claim added to each assertion with the value enterprise.
     */
    private static final String BOX_SUB_TYPE = "box_sub_type";
	private static final String ATTR_LOGIN = "login";
	private static final String SPACE_AMOUNT = "space_amount";
	private static final String UNLIMITED = "unlimited";
	private static final String MAX_UPLOAD_SIZE = "max_upload_size";
    /**
     * Marker compared case-insensitively with the access-token create time in connector state.
     */
    private static final String EXPIRED_ACCESS_TOKEN = "expired_access_token";
    /**
     * Keys into latestTokenMap; only the refresh-token entry is read back, in getBoxTokens.
     */
    private static final String LATEST_ACCESS_TOKEN = "latest_access_token";
    private static final String LATEST_REFRESH_TOKEN = "latest_refresh_token";
    /**
     * Config flag read on each getManagedUsers call; when true, no membership lookups are made per
     * user.
     */
    private static final String DISABLE_GROUP_MEMBERSHIP = "disable_group_membership";

    /** URL to Post to retrieve the access and refresh tokens */
    private static final String BOX_TOKEN_URL = "https://api.box.com/oauth2/token";
    /** The grant type parameter for the JWT Post */
    private static final String JWT_GRANT_TYPE = "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&client_id=%s&client_secret=%s&assertion=%s";
    
    /**
     * Client credentials read as required in setObjectType. Both auth modes need them, and
     * getBoxTokens refuses to run if either is null.
     */
    private String clientId;
    private String clientSecret;
    /**
     * JWT-mode settings, filled only when setObjectType picks JWT mode and then passed into
     * BoxJwtClient.
     */
    private String enterpriseUserId;
    private String privateKey;
    private String privateKeyPassword;
    /**
     * setObjectType assigns only RSA_SHA_256 here.
     */
    private EncryptionAlgorithm encAlgo;
    private String boxPublicKeyId;
    /**
     * Set true by BoxNetIterator.init and by testConnection; limit/offset URLs are built only when
     * it is true and no id is given.
     */
    private boolean hasPaging;
    /**
     * Set true in setObjectType when no refresh token is configured. It decides whether
     * performBoxTransaction and retryServerResponse take tokens from BoxJwtClient or from the
     * OAuth buffers, and whether token state is saved after each call.
     */
    private boolean isJWTAuth = false;
    /**
     * Recomputed on each getManagedUsers call from config and from whether the entitlement
     * attribute is in the schema.
     */
    private boolean disableGroupMembership;
    
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Offset of the next page for paged fetches; init resets it to 0, and getManagedUsers and
     * getGroups advance it by the number of objects received.
     */
    private int page_offset = 0;

    /**
     * Page size sent as limit=; testConnection forces it to 1.
     */
    private int page_size = 0;
    /**
     * OAuth-mode access token in use; null means login must obtain one. getFreshTokens replaces it
     * with a new buffer that getBoxTokens fills.
     */
    private StringBuffer accessTokenBuf;
    
    /**
     * Receives the refresh token from the last grant; getFreshTokens saves its contents to
     * connector state.
     */
    private StringBuffer refreshTokenBuf;
    
    /**
     * Set by testConnection. It makes login accept a configured access token even when its timing
     * check fails, stops 401 retries, and stops checkTokenChange from saving. Nothing in this
     * class sets it back to false.
     */
    private boolean isInTestConnection =false;

    /**
     * Guards against nested retries: while it is true, getHTTPClientResponse throws on a 401
     * instead of retrying. retryServerResponse sets it and clears it in finally.
     */
    private boolean isRetrying = false;

     /**
      * Maps group id to operation name (Add, Set, Remove), gathered by setUserAttributes from the
      * entitlement attribute and passed by create and update to provisionGroupMembership. Null
      * when the last request had no such items.
      */
     HashMap<String,Object> entitlementAttrs4Groups = null;
     
     /**
      * Serialized JWT token state read from connector state in setObjectType and handed to
      * BoxJwtClient.deserialize. checkTokenChange compares new serializations with it to decide
      * whether to save.
      */
     private String boxTokenInfo;
     
     /**
      * Built in setObjectType only in JWT mode; in refresh-token mode it stays null, and every use
      * of it is guarded by isJWTAuth.
      */
     private BoxJwtClient boxJwtClient;

     // Access token and refresh token saving as key/value pair in a thread safe 
     // synchronized map to persist latest updated tokens.
     private Map<String, String> latestTokenMap = Collections.synchronizedMap(new HashMap<>());

      private class BoxJwtClient extends AbstractJwtClient {

        /**
         * Value of the kid header; the constructor guarantees it is non-empty.
         */
        private String publicKeyId = null;

        private BoxJwtClient(String clientId,
                            String clientSecret,
                            String enterpriseUserId,
                            String privateKey,
                            String privateKeyPassword,
                            EncryptionAlgorithm encAlgo,
                            String boxPublicKeyId) {

            super(getString(BOX_URL_20) == null ? BOX_TOKEN_URL : "https://" + getString(BOX_URL_20) + "/oauth2/token", clientId, clientSecret, null, enterpriseUserId, null, privateKey, privateKeyPassword, encAlgo);
            // An empty or null public key id fails construction, so setObjectType throws before
            // any token request.
            if (Util.isNotNullOrEmpty(boxPublicKeyId)) {
                this.publicKeyId = boxPublicKeyId;
            } else {
                throw new IllegalArgumentException(new Message("box_connector_public_key_id_empty").toString());
            }
        }

        /**
         * Requests new access and refresh tokens from Box.
         */
        @Override
        public Object executeRequest() {
            URL url;
            try {
                // A malformed token URL is logged and rethrown unchecked, and no request is
                // attempted.
                url = new URL(getTokenUrl());
            } catch (MalformedURLException e) {
                log.error(MessageFormat.format(new Message("box_connector_invalid_token_url").toString(), getTokenUrl()));
                throw new RuntimeException(e);
            }

            //Create required parameters to connect to Box
            String urlParameters = prepareAuthParameters();
            List<Header> headers = new ArrayList<>();
            RestApi restApi = new RestApi(null, null, null, null, null, headers);

            try {
                String json = restApi.doPost(url.toString(), urlParameters);
                // An empty reply counts as failure. The IllegalStateException thrown here is
                // caught just below and passed through handleException like any other error.
                if (Util.isNullOrEmpty(json)) {
                    log.error(MessageFormat.format(new Message("box_connector_failed_to_retrieve_box_tokens").toString(), getTokenUrl()));
                    throw new IllegalStateException(MessageFormat.format(new Message("box_connector_failed_to_retrieve_box_tokens").toString(), getTokenUrl()));
                }
                // This Gson JsonObject is the type that extractTokenInfo casts its argument to.
                return new JsonParser().parse(json).getAsJsonObject();
            } catch (Exception e) {
                log.error(MessageFormat.format(new Message("box_connector_failed_to_retrieve_box_tokens").toString(), e.getMessage()));
                // handleException turns known Box error texts into localized hints; other errors
                // keep their message and cause.
                throw handleException(e);
            } finally {
                // The RestApi is closed whether or not the post succeeded; a close failure is only
                // logged, so it does not replace the result or the original error.
                try {
                    restApi.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        /**
         * Picks a RuntimeException by substring checks on the message, tried in order: sub claim,
         * iss claim, signature verification, then 400 Bad Request. For example, a message
         * containing "Please check the 'iss' claim" becomes the check-client-id message, without
         * the original cause.
         */
        private RuntimeException handleException(Exception e) {
            String msg = e.getMessage();
           RuntimeException returnEx;

            if (msg.contains("Please check the 'sub' claim")) {
                returnEx = new RuntimeException(new Message("box_connector_check_enterprise_id").toString());
            } else if (msg.contains("Please check the 'iss' claim")) {
                returnEx = new RuntimeException(new Message("box_connector_check_client_id").toString());
            } else if(msg.contains("OpenSSL unable to verify data:")) {
                returnEx = new RuntimeException(new Message("box_connector_check_public_key_id").toString());
            }  else if(msg.contains("400 Bad Request")) {
                returnEx = new RuntimeException(new Message("box_connector_enter_valid_creds").toString());
            }  else {
                returnEx = new RuntimeException(msg, e);
            }
            return returnEx;
        }

         /**
          *
          * @return The parameters that are required to connect to Box via JWT.
          */
        private String prepareAuthParameters() {
            // Fills the grant template's three slots in order: client id, client secret, then a
            // newly signed assertion, so each call signs a new JWT.
            return String.format(JWT_GRANT_TYPE, getClientId(), getClientSecret(), constructJWTAssertion());
        }


        /**
         * JWT
         *
         * @return the JWT Assertion (3rd party) used by Box to grant access to your application.
         */
        private String constructJWTAssertion() {
            // Sets the claims: issuer is the client id, audience is the token URL, expiry is one
            // minute ahead, subject comes from getSubject, box_sub_type is enterprise, and the jti
            // is generated from 64 random bytes so each assertion is unique.
            JwtClaims claims = new JwtClaims();
            claims.setIssuer(getClientId());
            claims.setAudience(getTokenUrl());
            claims.setExpirationTimeMinutesInTheFuture(1f);
            claims.setSubject(getSubject());
            claims.setClaim(BOX_SUB_TYPE, ENTERPRISE);
            claims.setGeneratedJwtId(64);

            // Signs the payload with the configured private key under the base class's algorithm
            // identifier, and sets typ=JWT and kid as headers.
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.toJson());
            jws.setKey(getPrivateKey());
            jws.setAlgorithmHeaderValue(getAlgorithmIdentifier());
            jws.setHeader(ASSERTION, ASSERTION_TYPE);

            if (Util.isNotNullOrEmpty(publicKeyId)) {
                jws.setHeader(KEY_ID, publicKeyId);
            }

            String assertion;
            try {
                // Compact serialization performs the signing; a JoseException is logged and
                // rethrown unchecked.
                assertion = jws.getCompactSerialization();
            } catch (JoseException e) {
                log.error(new Message("box_connector_error_serializing_token").toString());
                throw new RuntimeException(e);
            }
            return assertion;
        }

        /**
         * Margin before expiry at which needsRefresh asks for a new token.
         */
        private final static long TEN_MINUTES_MS = 600000L;

        @Override
        protected boolean needsRefresh() {
            long now = System.currentTimeMillis();
            long tokenDuration = now - getLastRefresh();
            // Asks for a refresh once the token's age reaches its TTL minus ten minutes. For
            // example, a TTL of 3,600,000 ms triggers after 3,000,000 ms, i.e. fifty minutes.
            return tokenDuration >= getAccessTokenTtl() - TEN_MINUTES_MS;
        }

        @Override
        protected void extractTokenInfo(Object tokenInfo) {
            if (null == tokenInfo) {
                throw new IllegalStateException(new Message("box_connector_error_token_object_not_null").toString());
            }

            // Expects the Gson JsonObject from executeRequest. access_token and expires_in must be
            // present; refresh_token may be absent and is then stored as null.
            JsonObject jsonObject = (JsonObject) tokenInfo;
            setAccessToken(jsonObject.get(ACCESS_TOKEN).getAsString());
            setRefreshToken(null == jsonObject.get(REFRESH_TOKEN) ? null : jsonObject.get(REFRESH_TOKEN).getAsString());
            setLastRefresh(System.currentTimeMillis());
            // expires_in is in seconds and the TTL in milliseconds: 3600 becomes 3,600,000.
            setAccessTokenTtl(jsonObject.get(EXPIRES_IN).getAsLong() * 1000);
        }
    } 
    
    /**
     * Walks the whole user or group set page by page over the shared boxObjList. hasNext fetches a
     * page when the list is null or emptied, and next hands out and removes one object per call.
     * The page content and offset live in the outer instance, so a read in the middle keeps the
     * iterator's place only because read restores boxObjList.
     */
    private class BoxNetIterator implements Iterator<Map<String,Object>>{

        /**
         * Clearing boxObjList makes the first hasNext fetch from the start; clearing freshToken
         * makes token validity be checked again.
         */
        public BoxNetIterator(){
            freshToken = false;
            boxObjList = null;
        }

        /**
         * In refresh-token mode it logs in first, so a bad token fails iterate before any fetch;
         * JWT mode gets its token per request.
         */
        public void init() throws ConnectorException{

            try {
                if (log.isDebugEnabled())
                    log.debug("Within BoxNetIterator.init()");

                if (!isJWTAuth)
                    login();

                // If page_size is unset or not a number, 100 is kept. A zero or negative value is
                // still stored. page_offset is reset whatever the page size.
                page_size = DEFAULT_PAGE_SIZE;
                page_offset = 0;
                String pagingSz = config.getString(PAGE_SIZE);
                if(pagingSz!=null && !pagingSz.equals("")){
                    try{
                        page_size = Integer.parseInt(pagingSz);
                        if(page_size > 0){
                            if (log.isDebugEnabled())
                                log.debug("Using aggregation page size:"+page_size);
                            hasPaging = true;
                        }
                    } catch(Exception e){
                        if (log.isDebugEnabled())
                            log.debug("Page size Exception "+e.getMessage());
                    }
                }

            } catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug(" Received exception "+e.getMessage());
                // Any failure here, including a login failure, reaches the caller as a
                // ConnectorException carrying only the message.
                throw new ConnectorException(e.getMessage());
            }
            // Paging ends up on after every successful init, including when page_size parsed to
            // zero or less.
            hasPaging = true;
            if (log.isDebugEnabled())
                log.debug("Found page size :"+page_size);
            if (log.isDebugEnabled())
                log.debug("Exitted BoxNetIterator.init()");
        }

        /**
         * The state of boxObjList decides the step. Null fetches the first page, or fetches again
         * after a fetch that parsed to nothing. Non-empty means objects remain. Empty with paging
         * on fetches the next page at page_offset. For example, with size 100 and 250 users,
         * fetches run at offsets 0, 100, 200 and 250, and the last one returns no entries and so
         * false.
         */
        public boolean hasNext() {
            boolean hasMore = false;
            try {
                if (log.isDebugEnabled())
                    log.debug("Within BoxNetIterator.hasNext()");
                if(boxObjList == null){
                    if (log.isInfoEnabled())
                        log.info("Starting Box aggregation for "+schema.getObjectType());
                    hasMore = getBoxObjects(null);

                } else if(boxObjList!=null && !boxObjList.isEmpty()){
                    if (log.isDebugEnabled())
                        log.debug("Yet one more box object to send to IIQ");
                    hasMore = true;
                } else if((hasPaging)&&(boxObjList.isEmpty())){
                    if (log.isDebugEnabled())
                        log.debug("Retrieving next paged results...");
                    hasMore = getBoxObjects(null);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception occurred while checking for more box resource Objects.Message:"+e.getMessage(),e);
                // Fetch errors are rethrown, so aggregation stops rather than skipping a page.
                throw new ConnectorException(e.getMessage());
            }
            if (log.isDebugEnabled())
                log.debug("Exitted BoxNetIterator.hasNext()");
            if(!hasMore && log.isInfoEnabled()){
                log.info("Full aggregation has Ended.......");
            }
            return hasMore;
        }

        /**
         * Removes and returns the first entry whose value is a HashMap, in the map's key order.
         * Returns null when the list is null, empty or holds no HashMap value; errors are logged
         * and also give null.
         */
        public Map<String,Object> next() {
            Map<String,Object> obj = null;
            Map<String,Object> objCopy = null;
            try {
                if (log.isDebugEnabled())
                    log.debug("Within BoxNetIterator.next()");
                if(boxObjList != null && !boxObjList.isEmpty()){
                    if (log.isDebugEnabled())
                        log.debug("Returning next box object");
                    Iterator iterator = boxObjList.keySet().iterator();
                    while(iterator.hasNext()){
                        String key = (String) iterator.next();
                        Object mapObj = boxObjList.get(key);
                        if(mapObj != null && mapObj instanceof HashMap<?,?>){
                            if (log.isDebugEnabled())
                                log.debug("Remaining Box object list size:"+boxObjList.size());
                            HashMap<String,Object> map = (HashMap<String, Object>) mapObj;
                            // Breaking right after remove keeps the key-set iterator from being
                            // advanced after the map changed.
                            objCopy = (Map<String, Object>) boxObjList.remove(key);
                            break;
                        }
                    }

                }
            } catch (Exception e) {
                log.error("Exception occurred in next() of box object list.Message:"+e.getMessage(),e);
            }
            if (log.isDebugEnabled())
                log.debug("Exitted BoxNetIterator.next()");
            return objCopy;
        }

        /**
         * Removal through the iterator does nothing; next already removes what it returns.
         */
        public void remove() {


        }
    }

    /**
     * Chooses the auth mode after the base class sets the type: no configured refresh token means
     * JWT. Client id and secret are required in both modes. JWT mode also requires the enterprise
     * id, private key, its password and the public key id; it then builds BoxJwtClient and loads
     * any saved token state into it.
     */
    public void setObjectType(String type) {
        log.debug("Entering function setObjectType ...");
        super.setObjectType(type);
        String refTok = getString(REFRESH_TOKEN);
        if (Util.isNullOrEmpty(refTok)) {
            isJWTAuth = true;
            log.debug("Refresh Token is not present, JWTaAuth : " + isJWTAuth);
        }
        clientId = getRequiredString(CLIENT_ID);
        clientSecret = getRequiredString(CLIENT_SECRET);
        if (isJWTAuth) {
            enterpriseUserId = getRequiredString(ENTERPRISE_ID);
            privateKey = getRequiredString(PRIVATE_KEY);
            privateKeyPassword = getRequiredString(PRIVATE_KEY_PASSWORD);
            encAlgo = EncryptionAlgorithm.RSA_SHA_256;
            boxPublicKeyId = getRequiredString(PUBLIC_KEY_ID);
            boxTokenInfo = getString(BOX_TOKEN_INFO);
            boxJwtClient = new BoxJwtClient(clientId, clientSecret, enterpriseUserId, privateKey, privateKeyPassword, encAlgo, boxPublicKeyId);
            // Loads the token state that checkTokenChange saved on an earlier run.
            boxJwtClient.deserialize(boxTokenInfo); 
            log.debug("clientId= "+ clientId);
            log.debug("Box Enterprise User ID = "+ enterpriseUserId);
            log.debug("Encryption Algorithm = "+ encAlgo);
            log.debug("Box Public Key ID = "+ boxPublicKeyId);
           
        }
        log.debug("Exitting function setObjectType ...");

    }

    /**
     * Fetches one user with only the id field, e.g. /2.0/users?fields=id&limit=1&offset=0 on a new
     * instance, to prove the credentials work. In refresh-token mode any failure triggers a token
     * refresh and still throws, with a message that the tokens expired or that new ones were
     * generated, so this call fails even when the refresh succeeds.
     */
    @Override
    public void testConnection() {
    	isInTestConnection =true;
        this.hasPaging = true;
        this.page_size = 1;
        List<String> attrs = new ArrayList<String>();
        attrs.add(ID_ATTR);
        try{
            getManagedUsers(null,attrs);
        } catch( Exception e){
            log.error("Exception occured ",e);
            if (!isJWTAuth) {
                try {
                    getFreshTokens();
                }catch(Exception ex){
                    throw new ConnectorException(Message.localize("box_connector_current_tokens_expired")+ex.getMessage());

                }
                throw new ConnectorException(Message.localize("box_connector_new_tokens_generated").getMessage());
            } else {
                throw new ConnectorException(e);
            }
        }
    }

    /**
     * Returns a new iterator after running its init; objects are fetched only when its hasNext is
     * called.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
        if (log.isDebugEnabled())
            log.debug("Within BoxNetIterator.iterate()");
        if (log.isInfoEnabled())
            log.info("Full aggregation has started.......");
        boxIterator = new BoxNetIterator();
        boxIterator.init();
        if (log.isDebugEnabled())
            log.debug("Exitted BoxNetIterator.iterate()");
        return boxIterator;
    }

    /**
     * Fetches one object by id into boxObjList and takes its single entry. Every failure,
     * including a missing id or a network error, comes out as ObjectNotFoundException with the
     * original message.
     */
    @Override
    public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException {
        Map<String,Object> boxObj  = null;
        // read fills the same boxObjList the iterator uses, so the page in progress is kept here
        // and put back afterwards.
        Map<String,Object> page = boxObjList;
        try {
            if(id == null || id.isEmpty()){
                throw new ConnectorException(Message.localize("box_connector_object_details_needed").getMessage());
            }
            // getBoxObjects returns false when the by-id fetch parsed to no objects.
            if(!getBoxObjects(id)){
                throw new ObjectNotFoundException(Message.localize("box_connector_object_not_found")+id);
            }
            // A by-id reply is a single JSON object, so the map holds one entry keyed by its id.
            Iterator iterator = boxObjList.keySet().iterator();
            if(iterator.hasNext()){
                String key = (String) iterator.next();
                boxObj = (Map<String, Object>) boxObjList.remove(key);
            }
        } catch (Exception e) {
            throw new ObjectNotFoundException(e.getMessage());
        } finally {
            boxObjList = page;
        }
        return boxObj;
    }

    /**
     * Builds the JSON from the items, posts it, adds group memberships for new accounts, then
     * re-reads the object so the result carries its full attributes. Errors anywhere become a
     * Failed result holding the message rather than an exception.
     */
    @Override
    public Result create(String id, List<Item> attrVals) throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug("Within BoxNetConnector.create()");
        JSONObject boxJSON = null;
        Result result=null;
        boolean isAdd = true;
        try {
            // setUserAttributes also refills entitlementAttrs4Groups, which is read below, so it
            // must run before provisionGroupMembership.
            boxJSON= setUserAttributes( attrVals,  isAdd);
            result = createBoxObject(boxJSON);
            if(result!=null){
                Map<String,Object> rObj = result.getObject();
                // The object from createBoxObject holds only the id entry, so idAttrObj is
                // non-null only when the schema's identity attribute is named id.
                String idAttr = schema.getIdentityAttribute();
                Object idAttrObj = null;
                if(rObj != null){
                    idAttrObj = rObj.get(idAttr);
                    if(schema.getObjectType().equals("account")){
                        if (log.isInfoEnabled())
                            log.info("Created managed user:"+idAttrObj);
                        if (log.isDebugEnabled())
                            log.debug("Processing entitlements request if any...");
                        if(idAttrObj != null){
                            // A failed group change fails the create, although the user was created.
                            Result entitlementResult = provisionGroupMembership(idAttrObj.toString(),entitlementAttrs4Groups);
                            if(entitlementResult != null && entitlementResult.isFailed())
                                result = entitlementResult;
                        }
                    }else{
                        if (log.isInfoEnabled())
                            log.info("Created group:"+idAttrObj);
                    }
                    if (log.isInfoEnabled())
                        log.info("Reading box Object:"+idAttrObj);

                    if(idAttrObj != null){
                        // If read throws, the catch below sets the result to Failed and adds the
                        // message.
                        rObj = read(idAttrObj.toString());
                    }
                    if(rObj != null){
                        if (log.isInfoEnabled())
                            log.info("Found box Object. Setting into result:");
                        // result is non-null here, so the re-read object replaces the id-only
                        // object.
                        result.setObject(rObj);
                    } else{
                        if (log.isInfoEnabled())
                            log.info("Could not find box Object. Could not set into result:");
                    }
                } else{
                    if (log.isInfoEnabled())
                        log.info("No result Object found. Cannot search and insert box object into result");
                }
            } else{
                if (log.isWarnEnabled())
                    log.warn("No result returned as part of Box object creation. No user entitlements would be added if Box user is created.");
            }

        } catch (Exception e) {
            log.error("Exception occurred while creating box object.Message:"+e.getMessage(),e);
            if(result == null)
                result = new Result();
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted BoxNetIterator.create()");
        return result;
    }

    /**
     * Turns provisioning items into the Box JSON body. Entitlement-attribute items go to
     * entitlementAttrs4Groups, Add and Set items are put with value conversions, Remove items are
     * put as empty strings, and any other operation throws. isAdd is true for create. Returns null
     * when no item reaches the JSON, and rethrows any error as a ConnectorException carrying only
     * the message.
     */
    private JSONObject setUserAttributes(List<Item> attrVals, boolean isAdd) {
        JSONObject boxJSON = null;
        boolean unlimitedVisited = false;
        String groupEntitlementAttr= null;
        // Each request starts without the group changes of an earlier one.
        entitlementAttrs4Groups = null;

        groupEntitlementAttr = getString(GROUP_ENTITLEMENT_ATTR);

        // Without this setting every item, group ones included, is treated as a plain attribute.
        if(groupEntitlementAttr == null || groupEntitlementAttr.equals("")){
            log.warn("No group entitlement attribute has been specified.No entitlements would be handled");
        }
        try{
            for(Item item:attrVals){
                String attrName = item.getName();
                Object attrVal = item.getValue();
                // The name match ignores case, and a matching item goes through
                // insertGroupEntitlements instead of the JSON.
                if((groupEntitlementAttr!=null)&&attrName.equalsIgnoreCase(groupEntitlementAttr)){
                    if (log.isDebugEnabled())
                        log.debug("Found group membership attribute:"+attrVal);
                    if(entitlementAttrs4Groups == null)
                        entitlementAttrs4Groups = new HashMap<String,Object>();
                    insertGroupEntitlements(entitlementAttrs4Groups, attrName, attrVal, item.getOperation());
                    continue;
                }
                // On update a *password* item is refused; on create it falls through and is sent
                // under that name like any other attribute.
                if(attrName.equalsIgnoreCase("*password*") && !isAdd){
                    throw new ConnectorException(Message.localize("box_connector_password_modification_not_allowed").getMessage());
                }
                if(item.getOperation().equals(Item.Operation.Add)||item.getOperation().equals(Item.Operation.Set)){
                    if(attrName.equalsIgnoreCase("name") && isAdd){
                        if (log.isDebugEnabled())
                            log.debug("Found name attribute :"+attrVal);
                        // Only an empty string is rejected; a null name or login passes and is put
                        // into the JSON as null.
                        if(attrVal!=null && attrVal.toString().equals(""))
                            throw new ConnectorException(Message.localize("box_connector_name_attribute_not_found").getMessage());
                    } else if(attrName.equalsIgnoreCase(ATTR_LOGIN) && isAdd){
                        if (log.isDebugEnabled())
                            log.debug("Found login attribute :"+attrVal);
                        if(attrVal!=null && attrVal.toString().equals(""))
                            throw new ConnectorException(Message.localize("box_connector_login_attribute_not_found").getMessage());
                    }
                    else if(attrName.equalsIgnoreCase(USER_STATUS)){
                        if (log.isDebugEnabled())
                            log.debug("Found login attribute :"+attrVal);
                        // The value must be a Boolean or the cast throws. true is sent as inactive
                        // and false as active, the same polarity as the *disabled* flag set on
                        // read.
                        Boolean statusVal = (Boolean)attrVal;
                        if(statusVal)
                            attrVal = USER_INACTIVE;
                        else
                            attrVal=USER_ACTIVE;
                    } else if(attrName.equalsIgnoreCase(UNLIMITED)){
                    	// Yes in any case turns the item into space_amount = -1; any other value
                    	// keeps the name unlimited and is sent as given. Both paths write the same
                    	// space_amount key, so a Yes wins whatever the order: a later space_amount
                    	// item writes -1 itself, and a later Yes overwrites the converted bytes.
                    	if(attrVal.toString().equalsIgnoreCase("Yes")){
                            attrName = SPACE_AMOUNT;
                    		attrVal = -1;
                    		unlimitedVisited = true;
                    	}
                    } else if(attrName.equalsIgnoreCase(SPACE_AMOUNT)){
                        // Converts gigabytes to bytes unless an unlimited Yes came earlier; e.g. 2
                        // becomes 2,147,483,648.
                        if( !(attrName.equalsIgnoreCase(SPACE_AMOUNT)&&unlimitedVisited)){
                        	attrVal = (Object)getSpaceAmount(attrVal.toString(), false);
                        }
                        else{
                        	attrVal = -1;
                        }
                    } else if(attrName.equalsIgnoreCase("max_upload_size")){
                        if (log.isDebugEnabled())
                            log.debug("Found "+attrName+" attribute :"+attrVal);
                        // Also converts gigabytes to bytes; a non-numeric value throws from
                        // getSpaceAmount and fails the request.
                        attrVal = (Object)getSpaceAmount(attrVal.toString(), false);
                    }
                    if(boxJSON == null)
                        boxJSON = new JSONObject();
                    // JSONObject is a map, so a repeated attribute name keeps its last value.
                    boxJSON.put(attrName, attrVal);
                    if (log.isDebugEnabled())
                        log.debug("Found val for attr:"+attrName);
                } else if(item.getOperation().equals(Item.Operation.Remove)){
                    if (log.isDebugEnabled())
                        log.debug("attribute:"+attrName+" operation:REMOVE");
                    // Only the exact lower-case name unlimited is renamed here, unlike the
                    // case-insensitive check for Add and Set.
                    if(attrName.equals(UNLIMITED))
                    	attrName = SPACE_AMOUNT;
                    if(boxJSON == null)
                        boxJSON = new JSONObject();
                    // Clearing an attribute is sent as an empty string.
                    boxJSON.put(attrName, "");
                } else{
                    throw new ConnectorException("Operation for attribute "+attrName+" cannot be determined.Specify an action(Add,Remove,Set) for this attribute");
                }
            }

        } catch(Exception e){
            log.error("Error while creating managed user.Error:"+e.getMessage());
            throw new ConnectorException(e.getMessage());
        }
        return boxJSON;

    }

    /**
     * Collects the schema's attribute names and dispatches on object type; types other than
     * account and group fetch nothing and return false. A null objectId means a paged fetch,
     * otherwise a read by id.
     */
    protected boolean getBoxObjects(String objectId) throws ConnectorException{
        boolean haveMore = false;
        try {
            if (log.isDebugEnabled())
                log.debug("Within BoxNetConnector.getBoxObjects()");

            List<Schema.Attribute> mappedAttrs = schema.getAttributes();
            List<String> attrNames = new ArrayList<String>();
            for(Schema.Attribute attr:mappedAttrs){
                attrNames.add(attr.getName());
            }
            if(schema.getObjectType().compareTo("account")==0){
                if (log.isDebugEnabled())
                    log.debug("Fetching box managed users...");
                if(attrNames != null){
                    // status is always requested for accounts so that getManagedUsers can derive
                    // *disabled*.
                    attrNames.add(USER_STATUS);

                }
                haveMore = getManagedUsers(objectId,attrNames);

            } else if(schema.getObjectType().compareTo("group")==0){
                if (log.isDebugEnabled())
                    log.debug("Fetching box groups...");
                haveMore = getGroups(objectId,attrNames);

            }
        } catch (ConnectorException e) {
            log.error("Exception occurred while retrieving box Objects.Message:"+e.getMessage(),e);
            throw e;
        }
        if (log.isDebugEnabled())
            log.debug("Exitted BoxNetConnector.getBoxObjects()");
        return haveMore;
    }

    /**
     * Fetches users into boxObjList, either a page or one user when user_id is given. Each user is
     * then enriched with group ids under the entitlement attribute, *disabled* from status, and
     * space_amount and max_upload_size converted from bytes to whole gigabytes. Returns true when
     * the fetch produced at least one user.
     */
    public boolean getManagedUsers(String user_id,List<String> attrNames) throws ConnectorException {
        boolean haveMore = false;
        
        // Read on every call, so a config change takes effect on the next page.
        this.disableGroupMembership = getBoolean(DISABLE_GROUP_MEMBERSHIP);
        String groupEntitlementAttr=getString(GROUP_ENTITLEMENT_ATTR);
        
        //If the groupEntitlementAttr does not belong to schema, set disableGroupMembership flag to 'true'
        try {
        	List<String> schemaAttrs= schema.getAttributeNames();
        	if(groupEntitlementAttr!=null && !schemaAttrs.contains(groupEntitlementAttr))
        		disableGroupMembership=true;
        	
            if (log.isDebugEnabled())
                log.debug("Within BoxNetConnector.getManagedUsers()");

            String uri = USERS_URI;
            if(user_id != null)
                uri += "/"+ user_id;
            URL url = null;
            if(this.hasPaging && user_id == null){
                StringBuilder urlStr = new StringBuilder(getUrl("") + USERS_URI + QUERY_MARK);
                if (log.isDebugEnabled())
                    log.debug("Retrieving next box page with url: "+ urlStr);
                if(attrNames != null && !attrNames.isEmpty()){
                    formBoxUrlUsingSchema(urlStr, attrNames);
                    urlStr.append("&");
                }

                urlStr.append(PAGE_LIMIT+ page_size + PAGE_OFFSET + page_offset);
                if (log.isDebugEnabled())
                    log.debug("Retrieving next box page with url: "+ urlStr);
                url = URI.create(urlStr.toString()).toURL();
            }else{
                StringBuilder urlStr = new StringBuilder(getUrl("") + USERS_URI );
                urlStr.append(SLASH + user_id + QUERY_MARK);
                if (log.isDebugEnabled())
                    log.debug("Retrieving next box page with url: "+ urlStr);
                formBoxUrlUsingSchema(urlStr, attrNames);
                url = URI.create(urlStr.toString()).toURL();
            }
            String idAttr = schema.getIdentityAttribute();
            // parseJSONResponse copies only the requested attributes from each entry and keys them
            // by the identity attribute value; entries without that value are dropped.
            boxObjList = getRestObjects(url,idAttr,attrNames);
            if(boxObjList!= null && !boxObjList.isEmpty()){
                // A paged read moves the offset by the number of distinct ids on this page; a read
                // by id leaves it. Paging ends when a page comes back empty or cannot be parsed.
                if(this.hasPaging && user_id == null)
                    page_offset += boxObjList.size();
                haveMore = !boxObjList.isEmpty() ? true:false;

                for(String key : boxObjList.keySet()){

                    // The values are the HashMaps that parseJSONResponse built.
                    HashMap<String, Object> boxuser = (HashMap<String,Object>)boxObjList.get(key);
                    String objId = boxuser.get(ID_ATTR).toString();
                    if(objId != null){

                        if (log.isDebugEnabled())
                            log.debug("Retrieving memberships of user with id:"+objId);
                        Map<String,String> memberGroups = null;
                        // Costs one extra GET per user; a failure is logged and the user is
                        // returned without memberships rather than failing the page.
                        if(!disableGroupMembership){
                            try{

                                memberGroups = getUserMemberships(objId);
                            }catch(ConnectorException e){
                                log.error("Failed to retrieve group memberships of user :"+objId,e);
                            }
                        }
                        if(memberGroups != null && !memberGroups.isEmpty()){
                            if(groupEntitlementAttr != null){
                                List<String> memberArr = new ArrayList<String>(memberGroups.keySet());
                                // Stores only the group ids, the keys of getUserMemberships' map;
                                // the membership ids are not kept here.
                                boxuser.put(groupEntitlementAttr, memberArr);
                                if (log.isDebugEnabled())
                                    log.debug("Populated group memberships");
                            } else{
                                log.error("groupEntitlementAttr not found.Cannot insert group memberships.");
                            }
                        }
                        Object statusObj = boxuser.get(USER_STATUS);
                        if(statusObj != null){
                            if (log.isDebugEnabled())
                                log.debug("Retrieving box user status");
                            // Only the exact value active counts as enabled; any other status
                            // marks the user disabled.
                            if(statusObj.toString().equals(USER_ACTIVE)){
                                boxuser.put("*disabled*", false);
                                if (log.isDebugEnabled())
                                    log.debug("Box user found active");
                            } else{
                                boxuser.put("*disabled*", true);
                                if (log.isDebugEnabled())
                                    log.debug("Box user found inactive");

                            }
                        }
                        Object obj = boxuser.get(SPACE_AMOUNT);
                        if(obj != null){
                            // Box reports bytes; dividing by 1024^3 and truncating gives whole
                            // gigabytes, e.g. 5,368,709,120 becomes 5.
                            Long space = getSpaceAmount(obj.toString(), true);
                            boxuser.put(SPACE_AMOUNT, (Object)space);
                        }
                        obj = boxuser.get(MAX_UPLOAD_SIZE);
                        if(obj != null){
                            Long space = getSpaceAmount(obj.toString(), true);
                            boxuser.put(MAX_UPLOAD_SIZE, (Object)space);
                        }
                    }

                }
            }
        } catch (Exception e) {
            log.error("Failed to retrieve Box user(s). Error :"+e.getMessage());
            throw new ConnectorException(e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted BoxNetConnector.getManagedUsers()");
        return haveMore;
    }

    /**
     * Appends fields=a,b,c for the given names and drops the trailing comma; the caller adds the ?
     * before and any & after.
     */
    private void formBoxUrlUsingSchema(StringBuilder urlStr,
                                       List<String> attrNames) throws Exception {
        if (attrNames != null) {
            urlStr.append("fields=");
            for (String attr:attrNames)
                urlStr.append( attr + "," );

            urlStr.deleteCharAt(urlStr.length()-1);
        }
        urlStr.append("");
        if (log.isDebugEnabled())
            log.debug("url get data from box:"+ urlStr);
    }

    /**
     * Lists the user's memberships and returns a map of group id to membership id;
     * removeUserFromGroup needs the membership id for its DELETE. Only the group field of each
     * entry is copied, and entries whose group has no id are skipped. Returns null when the user
     * is in no group, and rethrows errors as ConnectorException.
     */
    public Map<String,String> getUserMemberships(String userId){
        Map<String,String> memberGroupIds = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within BoxNetConnector.getUserMemberships()");
            List<String> attrs = new ArrayList<String>();
            attrs.add(BOX_GROUP);

            // Example path: /2.0/users/42/memberships. No limit or offset is sent, so the result
            // is whatever a single reply holds.
            URL url = getUrl((USERS_URI+ SLASH + userId + MEMBERSHIPS_URI));
            Map<String,Object> groupMemberships = getRestObjects(url,ID_ATTR,attrs);
            if(groupMemberships != null && !groupMemberships.isEmpty()){

                if (log.isDebugEnabled())
                    log.debug("User :"+userId+" is memberOf following groups");
                for(String key : groupMemberships.keySet()){
                    Object membershipId = key;
                    HashMap<String,Object> groupObj = (HashMap<String,Object>)groupMemberships.get(key);
                    // The nested group is a JSONObject, itself a HashMap, holding the group's id
                    // and name.
                    HashMap<String,Object> group = (HashMap<String,Object>) groupObj.get(BOX_GROUP);
                    Object groupId = group.get(ID_ATTR);
                    Object groupName = group.get(NAME_ATTR);
                    if(groupId != null){
                        if (log.isDebugEnabled())
                            log.debug("group Id:"+groupId+" groupName:"+groupName);
                        if(memberGroupIds == null)
                            memberGroupIds = new HashMap<String,String>();
                        memberGroupIds.put(groupId.toString(), membershipId.toString());

                    }
                }
            }
        } catch (Exception e) {
            if(log.isErrorEnabled())
                log.error("Unable to retrieve userMemberships for user:"+userId+". Error:"+e.getMessage(),e);
            throw new ConnectorException(e);
        }
        if (log.isDebugEnabled())
            log.debug("Exitted BoxNetConnector.getUserMemberships()");
        return memberGroupIds;
    }

    /**
     * Works like getManagedUsers for groups, without enrichment. The paged URL carries only limit
     * and offset, with no fields list, and parseJSONResponse keeps only the schema attributes from
     * each group. Returns true when at least one group was read.
     */
    public boolean getGroups(String group_id,List<String> attrNames) throws ConnectorException{
        boolean haveMore = false;
        try {
            if (log.isDebugEnabled())
                log.debug("Within BoxNetConnector.getGroups()");
            String groupEntitlementAttr=getString(GROUP_ENTITLEMENT_ATTR);
            String uri = GROUPS_URI;
            if(group_id != null)
                uri += SLASH+ group_id;
            URL url = null;

            if(this.hasPaging && group_id == null){
                String urlStr = getUrl("") + GROUPS_URI + QUERY_MARK + PAGE_LIMIT + page_size + PAGE_OFFSET + page_offset;
                if (log.isDebugEnabled())
                    log.debug("Retrieving groups page with url:"+urlStr);
                url = URI.create(urlStr).toURL();
            }else{
                if (log.isDebugEnabled())
                    log.debug("Retrieving group(s) using url :"+BOX_20_URL + uri);
                url = getUrl((uri));
            }
            String idAttr = schema.getIdentityAttribute();
            this.boxObjList = getRestObjects(url,idAttr,attrNames);
            if(boxObjList!= null && !boxObjList.isEmpty()){
                if(this.hasPaging && group_id == null)
                    page_offset += this.boxObjList.size();
                haveMore = true;
            }

        } catch (Exception e) {
            log.error("Failed to retrieve Box groups.Error:"+e.getMessage(),e);
            throw new ConnectorException(Message.localize("box_connector_failed_to_retrieve_box_groups")+e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted BoxNetConnector.getGroups()");
        return haveMore;
    }

    /**
     * Posts the JSON to /users or /groups by schema type and returns a result whose object is the
     * created item reduced to its id. performBoxTransaction throws on failed codes except 409, so
     * 409 is the only non-2xx code that reaches getBoxResult here.
     */
    public Result createBoxObject(JSONObject boxUserJSON) throws ConnectorException{
        Result result = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within createBoxObject()");
            String boxObjType = USERS_URI;
            if(schema.getObjectType().equals("group"))
                boxObjType = GROUPS_URI;
            URL url = getUrl(boxObjType);
            if (log.isDebugEnabled())
                log.debug("Adding user with details:"+boxUserJSON.toJSONString());

            StringBuffer strBuf = new StringBuffer();
            // objectId starts as the name, for the failure message, and is replaced below by the
            // new id.
            Object objectId = boxUserJSON.get(NAME_ATTR);
            int code = performBoxTransaction( url , HTTP_POST, boxUserJSON, strBuf);
            result = getBoxResult(code,"create box object "+objectId,strBuf);
            // With otherAttrs null the parsed object holds only the id entry.
            Map<String,Object> boxObjs = parseJSONResponse(strBuf, ID_ATTR,null);
            if(boxObjs != null && !boxObjs.isEmpty()){
                if(result == null){
                    log.error("No result object found.");
                    result = new Result();
                    result.setStatus(Result.Status.Committed);
                }
                Iterator iterator = boxObjs.keySet().iterator();
                if(iterator.hasNext()){
                    String key = (String) iterator.next();
                    objectId = key;
                }
                Object boxObj = boxObjs.get(objectId);
                if(boxObj instanceof Map<?,?>){
                    result.setObject((Map<String,Object>) boxObj);
                }
            }

            if(strBuf != null && log.isDebugEnabled())
                log.debug("Server Response:"+strBuf.toString());

        } catch (Exception ex) {
            log.error("Error while creating managed user.Error:"+ex.getMessage(),ex);
            throw new ConnectorException(ex.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted createBoxObject()");
        return result;
    }

    /**
     * Builds the JSON with isAdd false and sends it only when it holds something. It then applies
     * group changes and re-reads the object into the result. All failures become a Failed result
     * with the message.
     */
    @Override
    public Result update(String objectId, List<Item> items) throws ConnectorException, ObjectNotFoundException {
        Result result = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within update()");

            if(objectId == null || objectId.equals("")){
                throw new ConnectorException(Message.localize("box_connector_object_id_not_specified_for_modify_provisioning_request").getMessage());
            }
            if (log.isInfoEnabled())
                log.info("Modifying object:"+objectId);
            JSONObject jsonObject = setUserAttributes(items, false);
            if(jsonObject!=null){
                result = updateBoxObject(objectId, jsonObject);
            }
            Result entitlementResult = null;

            // Also called for groups; it returns null when the request had no entitlement items. A
            // non-null membership result replaces the result of the attribute update.
            entitlementResult = provisionGroupMembership(objectId, entitlementAttrs4Groups);
            if(entitlementResult != null){
                result=entitlementResult;
            }
            if(result!= null){
                // read throws ObjectNotFoundException on failure, and the catch turns that into a
                // Failed result.
                Map<String,Object> modifiedObject = read(objectId);
                result.setObject(modifiedObject);
            }

        } catch (Exception e) {
            if(result ==null)
                result=new Result();
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
            if(log.isErrorEnabled())
                log.error("Operation failed for object["+objectId+"]:"+e.getMessage(),e);
        }
        if (log.isDebugEnabled())
            log.debug("Exitted update()");
        return result;
    }

    @Override
    public Result enable(String id, Map<String, Object> options) {
        return enableObject(id, true);
    }

    @Override
    public Result disable(String id, Map<String, Object> options) {
        return enableObject(id, false);
    }

    /**
     * Sends {"status": "active"} or {"status": "inactive"} by PUT through updateBoxObject; errors
     * become a Failed result instead of an exception.
     */
    private Result enableObject(String objectId,boolean mustEnable){
        Result result = null;

        try{
            if (log.isDebugEnabled())
                log.debug("Within enableObject()");

            if(objectId==null||objectId.equals("")){
                throw new ConnectorException(Message.localize("box_connector_object_id_not_specified_for_modify_provisioning_request").getMessage());
            }
            JSONObject enableVals = new JSONObject();
            if(mustEnable){
                if (log.isDebugEnabled())
                    log.debug("Enabling user:"+objectId);
                enableVals.put(USER_STATUS, USER_ACTIVE);
            }else{
                if (log.isDebugEnabled())
                    log.debug("Disabling user:"+objectId);
                enableVals.put(USER_STATUS, USER_INACTIVE);
            }

            result = updateBoxObject(objectId, enableVals);

        } catch (Exception e) {
            result = new Result();
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
            log.error("Exception occurred while enabling user.Exception Message:"+e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted enableObject()");
        return result;
    }

    /**
     * Sends DELETE to /users/{id} or /groups/{id} by schema type. Any error, including the
     * exception performBoxTransaction raises for failed codes, becomes a Failed result.
     */
    @Override
    public Result delete(String objectId, Map<String, Object> options) throws ConnectorException {
        Result result = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within delete()");
            String boxObjectType = null;
            if(schema.getObjectType().equals("account"))
                boxObjectType = USERS_URI+SLASH+objectId;
            else if(schema.getObjectType().equals("group"))
                boxObjectType = GROUPS_URI+SLASH+objectId;

            URL url = getUrl(boxObjectType);
            StringBuffer strBuf = new StringBuffer();
            int code = performBoxTransaction( url , HTTP_DELETE, null, strBuf);
            result = getBoxResult(code,"delete box object "+objectId,strBuf);
            parseJSONResponse(strBuf, ID_ATTR, null);
            if(strBuf != null && log.isDebugEnabled())
                log.debug("Server Response:"+strBuf.toString());
        } catch (Exception e) {
            result = new Result();
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
            log.error("Exception occurred while enabling user.Exception Message:"+e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted enableObject()");
        return result;
    }

    /**
     * PUTs the JSON to /users/{id} or /groups/{id}. For an account with a login item, the login is
     * first taken out of the JSON and changed in its own steps. The new login is made an email
     * alias (GET the aliases, POST one if it is missing). The login is then PUT. If an alias was
     * added, the alias that appeared since the login change is deleted. The rest of the JSON is
     * PUT afterwards, and errors are rethrown as ConnectorException.
     */
    public Result updateBoxObject(String objectId,JSONObject boxUserJSON) throws ConnectorException{
        Result result = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within updateBoxObject()");
            String boxObjectType = null;
            if(schema.getObjectType().equals("account"))
                boxObjectType = USERS_URI+SLASH;
            else if(schema.getObjectType().equals("group"))
                boxObjectType = GROUPS_URI+SLASH;

            URL url = getUrl((boxObjectType+objectId));
            if (log.isDebugEnabled())
                log.debug("User modification json:"+boxUserJSON.toJSONString());

			// Update the login only after changing the Email Alias (if needed)
			if (boxUserJSON.containsKey(ATTR_LOGIN)
					&& schema.getObjectType().equals("account")) {
				if (log.isDebugEnabled())
					log.debug("Primary Login Update for Box");

				// GET Login from JSON and remove
				String loginEmail = (String) boxUserJSON.remove(ATTR_LOGIN);

				if (Util.isNullOrEmpty(loginEmail)) {
					throw new ConnectorException("Login Email can not be null or empty");
				}

				// Check for existing aliases
				URL getEmailAliasURL = getUrl(boxObjectType + objectId + SLASH + EMAIL_ALIASES);

				StringBuffer responseBuff = new StringBuffer();
				int responseCode = performBoxTransaction(getEmailAliasURL, HTTP_GET, null, responseBuff);
				// The alias map keeps only each alias's id as the extra attribute, with the email
				// as key.
				List<String> otherAttrsFromJsonResponse = new ArrayList<>();
                otherAttrsFromJsonResponse.add(ID_ATTR);

				// Aliases keyed by email, each value a map holding the alias id and the email.
				Map<String ,Object> getAliasesEmailMap = parseJSONResponse(responseBuff, ATTR_EMAIL, otherAttrsFromJsonResponse);
				boolean isAliasExist = false;
				if (getAliasesEmailMap != null) {
					// An exact, case-sensitive match of the login against the existing alias
					// emails.
					if (getAliasesEmailMap.containsKey(loginEmail)) {
						if (log.isDebugEnabled())
							log.debug("Login exist in alias:" + loginEmail);
						isAliasExist = true;
					}
				}

				if (!isAliasExist) {
					// A fresh buffer per call, since performBoxTransaction appends to the one it
					// is given.
					responseBuff = new StringBuffer();

					JSONObject jsonEmailAliasData = new JSONObject();
					jsonEmailAliasData.put(ATTR_EMAIL, loginEmail);

					if (log.isDebugEnabled())
						log.debug("Adding email alias data:" + jsonEmailAliasData);

					if (log.isDebugEnabled())
						log.debug("email alias URL:" + getEmailAliasURL);

					responseCode = performBoxTransaction(getEmailAliasURL, HTTP_POST, jsonEmailAliasData, responseBuff);

					/*
					 * Fetch the updated aliases details and put it into map.
					 */
					responseBuff = new StringBuffer();
					// Re-reading after the POST puts the alias just added into the baseline, so
					// the later comparison finds only what the login change introduced.
					responseCode = performBoxTransaction(getEmailAliasURL, HTTP_GET, null, responseBuff);

					Map<String, Object> getUpdatedAliasesEmailMap = parseJSONResponse(responseBuff, ATTR_EMAIL, otherAttrsFromJsonResponse);

					// after alias email added, update the existing email map
					getAliasesEmailMap = getUpdatedAliasesEmailMap;

				}

				// Login Email update logic
				JSONObject newLoginEmailData = new JSONObject();
				newLoginEmailData.put(ATTR_LOGIN, loginEmail);

				if (log.isDebugEnabled())
					log.debug("New email login DATA:" + newLoginEmailData);

				responseBuff = new StringBuffer();

				if (log.isDebugEnabled())
					log.debug("Channge primary email PUT MEthod URL:" + url);

				// performBoxTransaction throws for codes outside 2xx other than 409 (after a
				// single 401 retry), which stops the update before the alias cleanup.
				responseCode = performBoxTransaction(url, HTTP_PUT, newLoginEmailData, responseBuff);

				// Delete the Primary Alias after changing Login
				if (!isAliasExist) {

					// check whether alias email is newly added
					responseBuff = new StringBuffer();
					responseCode = performBoxTransaction(getEmailAliasURL, HTTP_GET, null, responseBuff);

					// aliases map after the login email update
					Map<String, Object> getAliasMapAfterLoginEmailUpdated = parseJSONResponse(responseBuff, ATTR_EMAIL, otherAttrsFromJsonResponse);

					// Identify the element that is not compared with given primary alias map earlier
					// (a null map: no aliases remain)
					Set<String> newlist = getAliasMapAfterLoginEmailUpdated == null ? Collections.<String>emptySet() : getAliasMapAfterLoginEmailUpdated.keySet();
					// keySet() is a live view, so removeAll also drops those entries from
					// getAliasMapAfterLoginEmailUpdated. The emails left are the aliases that
					// appeared after the login PUT. If none appeared, there is no alias to delete.
					if (getAliasesEmailMap != null)
						newlist.removeAll(getAliasesEmailMap.keySet());

					// iterate over result and remove elements specified in primary alias earlier
					// from current aliases
					if (!newlist.isEmpty()) {
						// Only the first new alias, in key-set order, is deleted, by its alias id.
						String emailToRemove = newlist.iterator().next();
						@SuppressWarnings("unchecked")
						Map<String, String> emailToRemoveMap = (Map<String, String>) getAliasMapAfterLoginEmailUpdated.get(emailToRemove);

						if (log.isDebugEnabled())
							log.debug("Removing email from alias :" + url);

						// The alias id goes into the DELETE path
						// /users/{id}/email_aliases/{aliasId}.
						String alias_id = emailToRemoveMap.get("id");
						responseBuff = new StringBuffer();
						URL url2 = getUrl(boxObjectType + objectId + SLASH + EMAIL_ALIASES + SLASH + alias_id);
						responseCode = performBoxTransaction(url2, HTTP_DELETE, null, responseBuff);
					}
				}
			}

            StringBuffer strBuf = new StringBuffer();
            // Sends the remaining attributes; for a login-only change this is an empty JSON
            // object.
            int code = performBoxTransaction( url , HTTP_PUT, boxUserJSON, strBuf);
            result = getBoxResult(code,"update box object "+objectId,strBuf);
            if(strBuf != null ){
                if (log.isDebugEnabled())
                    log.debug("Server Response:"+strBuf.toString());
                // The parsed object holds only the id, since otherAttrs is null, and replaces the
                // result's object.
                Map<String,Object> boxObj = parseJSONResponse(strBuf, ID_ATTR,null);
                if(result !=null && boxObj != null){
                    if (log.isDebugEnabled())
                        log.debug("Inserting boxObj into result");
                    result.setObject(boxObj);
                }

            }

        } catch (Exception ex) {
            log.error("Error while updating box object.Error:"+ex.getMessage());
            throw new ConnectorException(ex);
        }
        if (log.isDebugEnabled())
            log.debug("Exitted updateBoxObject()");
        return result;
    }

    /**
     * Maps a status code to a Result: 2xx is Committed, anything else is Failed with one message
     * list. For example, a 409 on create with an empty body gives "Failed to create box object X.
     * Error: ", while a 404 whose body contains "not found" gives the warning text instead.
     */
    public Result getBoxResult(int responseCode, String actionMessage,StringBuffer restResponse){
        if (log.isDebugEnabled())
            log.debug("Within getBoxResult()");
        Result provResult =new Result();
        if(responseCode >= 200 && responseCode < 300)
            provResult.setStatus(Result.Status.Committed);
        else{
            provResult.setStatus(Result.Status.Failed);
            String failureMsg = "Failed to "+actionMessage+". Error: ";
            List<String> errorList = new ArrayList<String>();
            // A 401 gets this text only with a null buffer; with a buffer it takes the generic
            // branch below, which appends the body.
            if(responseCode == 401 && restResponse == null){
                failureMsg+="Unauthorized access.";
                errorList.add(failureMsg);
            }
            if(responseCode == 404){
                if(restResponse!= null && restResponse.toString().contains("not found"))
                    errorList.add("Warning:Box Group has already been deleted");
                else
                    errorList.add(failureMsg);
            }
            else if(restResponse!= null)
                errorList.add((failureMsg+restResponse.toString()));
            provResult.add(errorList);
        }
        if (log.isDebugEnabled())
            log.debug("Exitted getBoxResult()");
        return provResult;
    }

    /**
     * Records each value of an entitlement item in the given map as group to operation name; a
     * list or other collection counts as many values and anything else as one. The only caller
     * passes a non-null map, so the null checks never swap in a new one. A group listed twice
     * keeps the operation of its last item.
     */
    private void insertGroupEntitlements(
                                         HashMap<String, Object> entitlementAttrs4Groups, String attrName, Object attrVal,
                                         Item.Operation op) {
        List groupsList = null;
        log.debug("Within insertGroupEntitlements()");
        try{
            if (log.isDebugEnabled())
                log.debug("attribute :"+attrName+" values:"+attrVal.toString()+" operation:"+op.toString());
            // asList returns null only for a null value, which takes the warning branch below.
            groupsList =  asList(attrVal);
        } catch(Exception e){
            if (log.isDebugEnabled())
                log.debug("Could not convert attribute value:"+attrVal+" to List type:"+e.getMessage()+"Treating it as a scalar");
            if(null == entitlementAttrs4Groups)
                entitlementAttrs4Groups = new HashMap<String, Object>();
            entitlementAttrs4Groups.put(attrVal.toString(), op.toString());
        }
        if(groupsList != null){

            Iterator it  = groupsList.iterator();
            while(it.hasNext()){
                Object group = it.next();
                if (log.isDebugEnabled())
                    log.debug("group:"+group.toString()+" operation:"+op.toString());
                if(null == entitlementAttrs4Groups)
                    entitlementAttrs4Groups = new HashMap<String, Object>();
                try{
                    entitlementAttrs4Groups.put(group.toString(), op.toString());
                }catch(Exception e){
                    e.printStackTrace();
                    if (log.isDebugEnabled())
                        log.debug("Could not insert value:"+group.toString()+" into entitlement cache:"+e.getMessage());
                }

            }
        }else{
            if(log.isWarnEnabled())
                log.warn("No values found or attribute:"+attrName);
        }
        log.debug("Exitted insertGroupEntitlements()");

    }

    /**
     * Set acts like Add: it adds the listed groups without removing any others. The first failed
     * group's result is returned, with the messages of later failures added; without a failure,
     * the result for the last group, in HashMap order. Returns null when the map is null or empty.
     */
    private Result provisionGroupMembership(String userId,
                                            HashMap<String, Object> entitlementAttrs) throws Exception {
        log.debug("Within provisionGroupMembership()");
        Result result = null;
        Result failed = null;
        if(null != entitlementAttrs){
            Set<String> groupKeySet = entitlementAttrs.keySet();
            Iterator<String> it = groupKeySet.iterator();
            while(it.hasNext()){
                String groupId = it.next();
                try{
                    // Operations are matched by name, ignoring case, against Item.Operation's
                    // names as insertGroupEntitlements stored them.
                    Object op = entitlementAttrs.get(groupId);
                    // Remove looks up the membership first. A user who is not in the group yields
                    // null, which is not counted as a failure and is returned only if it is the
                    // last outcome.
                    if(op.toString().equalsIgnoreCase(Item.Operation.Remove.toString())){
                        if (log.isInfoEnabled())
                            log.info("Removing entitlement for user:"+userId+" from group:"+groupId);
                        //Fetch the membership id for this user and the group
                        result=removeUserFromGroup(userId,groupId);
                    } else if(op.toString().equalsIgnoreCase(Item.Operation.Add.toString())){
                        if (log.isInfoEnabled())
                            log.info("Adding entitlement for user:"+userId+" to group:"+groupId);
                        result = addUserToGroup(userId, groupId);
                    } else if(op.toString().equalsIgnoreCase(Item.Operation.Set.toString())){
                        if (log.isInfoEnabled())
                            log.info("Setting entitlement for user:"+userId+" to group:"+groupId);
                        result = addUserToGroup(userId, groupId);
                    } else{
                        result = new Result();
                        if(log.isErrorEnabled())
                            log.error("Provisioning plan operation:"+op.toString()+" does not resolve to ADD/REMOVE/REPLACE Box operations");
                        result.setStatus(Result.Status.Failed);
                        result.add("Operation not found");
                    }
                } catch(Exception e){
                    result = new Result();
                    if(log.isErrorEnabled())
                        log.error("Failed to provision entitlement in group "+groupId+" for object:"+userId,e);
                    result.setStatus(Result.Status.Failed);
                    result.add(e.getMessage());
                }
                if(result != null && result.isFailed()){
                    if(failed == null)
                        failed = result;
                    else
                        failed.add(result.getMessages());
                }
            }

        }
        if (log.isDebugEnabled())
            log.debug("Exitted provisionGroupMembership()");
        return failed != null ? failed : result;
    }

    /**
     * POSTs {"user":{"id":...},"group":{"id":...}} to /group_memberships; any exception becomes a
     * Failed result rather than propagating.
     */
    public Result addUserToGroup(String userId, String groupId) throws ConnectorException{
        Result result = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within addUserToGroup()");
            result = new Result();
            URL url = getUrl(GROUP_MEMBERSHIPS_URI);

            JSONObject jobj = new JSONObject();
            JSONObject userObj = new JSONObject();
            userObj.put(ID_ATTR, userId);
            jobj.put(BOX_USER, userObj);
            JSONObject groupObj = new JSONObject();
            groupObj.put(ID_ATTR, groupId);
            jobj.put(BOX_GROUP, groupObj);
            if (log.isDebugEnabled())
                log.debug("Membership JSON:"+jobj.toJSONString());
            HashMap<String,String> requestProps = new HashMap<String, String>();


            StringBuffer strBuf = new StringBuffer();
            int responseCode = performBoxTransaction(url, HTTP_POST, jobj,strBuf);

            if(strBuf != null && log.isDebugEnabled())
                log.debug("Server Response:"+strBuf.toString());
            //A 409 response is not treated as a failure
            if((responseCode >= 200 && responseCode < 300) || responseCode ==409 ){
                result.setStatus(Result.Status.Committed);
            }else{
                result.setStatus(Result.Status.Failed);
                result.add("Response returned from server. code:"+responseCode);
            }
        } catch (Exception e) {
            log.debug("Exception occurred while adding user to Group.Message:"+e.getMessage());
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted addUserToGroup()");
        return result;
    }

    /**
     * Finds the membership id for the pair and sends DELETE to /group_memberships/{membershipId}.
     * Returns null when the user is not in the group; errors become a Failed result.
     */
    public Result removeUserFromGroup(String userId, String groupId) throws ConnectorException{
        if (log.isDebugEnabled())
            log.debug("Within removeUserFromGroup()");
        Result result = null;
        String memberValue =null;
        try {

            Map<String,String> memberGroupIds = getUserMemberships(userId);

            if(memberGroupIds != null && memberGroupIds.containsKey(groupId)){
                memberValue = memberGroupIds.get(groupId).toString();
                URL url = getUrl((GROUP_MEMBERSHIPS_URI+ SLASH + memberValue));
                StringBuffer restResponse = new StringBuffer();
                int respCode = performBoxTransaction(url, HTTP_DELETE, null, restResponse);
                result = getBoxResult(respCode,"remove user "+userId+" from group "+groupId,restResponse);
            }
        } catch (Exception e) {
            log.debug("Exception occurred while removing user from group.Message:"+e.getMessage());
            result = new Result();
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted removeUserFromGroup()");
        return result;
    }

    /**
     * Used in refresh-token mode. Keeps the cached access token while it passes
     * isValidAccessToken, otherwise falls back to the configured access_token. getFreshTokens is
     * called when none is configured or the configured one has timed out. Failures are rethrown as
     * ConnectorException.
     */
    public void login(){

        String accessTokenCreateTime = null;
        String refreshTokenCreateTime = null;

        try {

            if (log.isDebugEnabled())
                log.debug("Within login()");
            if(this.accessTokenBuf != null ){
                // isValidAccessToken judges by the saved create time, not by the string passed in.
                if(!isValidAccessToken(this.accessTokenBuf.toString())){
                    this.accessTokenBuf = null;
                } else{
                    log.info("Box Access token is valid.");
                }
            }
            if(this.accessTokenBuf == null){
                if (log.isDebugEnabled())
                    log.debug("Retrieving a new access token");
                String accessTok = getString(ACCESS_TOKEN);
                // During a test connection an expired configured token is used as is; the catch in
                // testConnection then refreshes the tokens.
                if(accessTok != null && !isValidAccessToken(accessTok) && !isInTestConnection){
                    getFreshTokens();
                } else if(accessTok == null ){
                    getFreshTokens();
                }
                else{
                    log.info("Box Access token is valid.");
                    this.accessTokenBuf = new StringBuffer(accessTok);
                }
            }
        } catch (Exception ex) {
            log.error("Failed to login into box server:"+ex.getMessage(),ex);
            throw new ConnectorException(Message.localize("box_connector_failed_to_login_into_box_server")+ex.getMessage());
        }

        if (log.isDebugEnabled())
            log.debug("Exitted login()");
    }

    /**
     * Posts a refresh-token grant and appends the returned access and refresh tokens to the two
     * buffers, so they must arrive empty. The refresh token sent is the newest one in
     * latestTokenMap, or the configured one before any refresh in this instance. Nothing is
     * appended unless the reply is 2xx and holds the token fields.
     */
    public void getBoxTokens(String refreshToken, StringBuffer accessTokenBuf,
                             StringBuffer refreshTokenBuf) throws ConnectorException {

        try {
            if (log.isDebugEnabled())
                log.debug("Within getBoxTokens()");

            String urlParams = "";
            if(clientId == null)
                throw new ConnectorException(Message.localize("box_connector_cannot_retrieve_new_auth_token_client_id_cannot_be_null").getMessage());
            if(clientSecret == null)
                throw new ConnectorException(Message.localize("box_connector_cannot_retrieve_new_auth_token_client_secret_cannot_be_null").getMessage());
            
            String refresh_token = null;

            if (!latestTokenMap.containsKey(LATEST_REFRESH_TOKEN))
                refresh_token = getString(REFRESH_TOKEN);
            else
                refresh_token = latestTokenMap.get(LATEST_REFRESH_TOKEN);

            if (refresh_token == null)
                throw new ConnectorException(Message.localize("box_connector_cannot_retrieve_new_auth_token_refresh_token_cannot_be_null").getMessage());
            
            urlParams+=GRANT_REFRESH;
            urlParams+=CLIENT_ID+EQUALS+clientId+"&";
            urlParams+=CLIENT_SECRET+EQUALS+clientSecret+"&";

            urlParams+=REFRESH_TOKEN+EQUALS+refresh_token;

            URL url = null;
            if (log.isDebugEnabled())
                log.debug("urlParams prepared for token request");
            url = getUrl(getString(BOX_URL) != null ? getString(BOX_URL) : BOX_URL, BOX_AUTHTOKEN_URI);

            StringBuffer strBuf = new StringBuffer();

            JSONParser  parser  =  new  JSONParser();
            if (log.isDebugEnabled())
                log.debug("Fetching new auth token");
            // No headers are sent, and if a 401 is retried the retry also goes without headers.
            int responseCode = getServerResponse(url, HTTP_POST, urlParams, null,strBuf);
            if(responseCode >=200 && responseCode < 300){
                if (log.isDebugEnabled())
                    log.debug("Auth Token response code:" + responseCode);
                if(strBuf != null){

                    Object obj = parser.parse( strBuf.toString());
                    if(obj!= null){
                        JSONObject jObj = (JSONObject)obj;
                        Object tokenObj = jObj.get(ACCESS_TOKEN);
                        if(tokenObj != null){
                            if (log.isDebugEnabled())
                                log.debug("Retrieved new access token");
                            if(accessTokenBuf == null)
                                accessTokenBuf = new StringBuffer();
                            accessTokenBuf.append(tokenObj.toString());
                            // Keeping the newest token lets a later getBoxTokens in this instance
                            // send the refresh token just issued rather than the configured one.
                            latestTokenMap.put(LATEST_ACCESS_TOKEN, tokenObj.toString());
                            
                            if (log.isDebugEnabled())
                                log.debug("LATEST_ACCESS_TOKEN is being persisted in latestTokenMap");
                        }

                        tokenObj = jObj.get(REFRESH_TOKEN);
                        if(tokenObj != null){
                            if (log.isDebugEnabled())
                                log.debug("Retrieved new refresh token");
                            if(refreshTokenBuf == null)
                                refreshTokenBuf = new StringBuffer();
                            refreshTokenBuf.append(tokenObj.toString());
                            latestTokenMap.put(LATEST_REFRESH_TOKEN, tokenObj.toString());
                            
                            if (log.isDebugEnabled())
                                log.debug("LATEST_REFRESH_TOKEN is being persisted in latestTokenMap");
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("Failed to retrieve box tokens.Error:"+e.getMessage(),e);
            throw new ConnectorException(Message.localize("box_connector_failed_to_retrieve_box_tokens")+e.getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted getBoxTokens()");
    }

    //Get REST response from box server
    @SuppressWarnings("unchecked")
    public Map<String,Object> getRestObjects(URL url,String idAttribute,List<String> otherAttrs) throws ConnectorException{

        Map<String,Object> objectList = null;
        try {
            StringBuffer restResponseBuff = new StringBuffer();
            int responseCode = performBoxTransaction(url, HTTP_GET, null, restResponseBuff);
            // Any code other than 200, other 2xx codes included, becomes a ConnectorException
            // before parsing.
            if(responseCode != 200)
                throw new ConnectorException(Message.localize("box_connector_could_not_retrieve_box_object")+""+responseCode);
            // Returns null when the body is empty, cannot be parsed, or has no entries with the id
            // attribute.
            objectList = parseJSONResponse(restResponseBuff,idAttribute,otherAttrs);
        } catch (Exception ex) {
            if (log.isDebugEnabled())
                log.debug("Failed to getObjects.Error:"+ex.getMessage());
            throw new ConnectorException(ex.getMessage());
        }
        return objectList;

    }



    //Method to return REST response from server
    public int getServerResponse(URL url, String method, Object param,
                                 HashMap<String, String> requestProperties, StringBuffer restResponse) throws ConnectorException {
        // Thin wrapper that logs failures and rethrows them as ConnectorException carrying only
        // the message.
        if (log.isDebugEnabled())
            log.debug("****************Within getServerResponse() for url  "+url.toString());
        int responseCode = -1;
        try {
            responseCode = getHTTPClientResponse(url, method, param,
                    requestProperties, restResponse);
        } catch (Exception e) {
            log.error("Failed to get server response .Error:"+e.getMessage(),e);
            throw new ConnectorException(e.getMessage());
        }

        if (log.isDebugEnabled())
            log.debug("Exitted getServerResponse()");
        return responseCode;
    }

    /**
     * Executes the request and returns the response code. A 401 outside of
     * test connection is retried once with new tokens.
     */
    private int getHTTPClientResponse(URL url, String method, Object param,
                                      HashMap<String, String> requestProperties, StringBuffer restResponse)
            throws Exception {
        int responseCode = -1;
        Map<String,String> headers = null;
        // Headers are copied into a plain Map for the request wrapper; with none, headers stays
        // null.
        if(!Util.isEmpty(requestProperties)) {
            headers = requestProperties.entrySet().stream().collect(Collectors. toMap(e -> e.getKey(), e-> e.getValue()));
        }

        // 401 and 409 come back as codes for the branches below; execute throws on any other
        // status outside 2xx.
        HttpRequestWrapper request = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(method.toUpperCase()), url.toString(), headers, Util.preparePayloadJson(param), null, null, Arrays.asList("2*", "401", "409"));
        HttpResponseWrapper response = null;
        try(HttpClientWrapper client = new HttpClientWrapper()) {
            response = client.execute(request);
        } catch (HttpException | IOException e) {
            throw new ConnectorException(new StringBuilder("Failed to get server response. Response returned: ")
                    .append(e instanceof HttpException && Util.isEmpty(e.getMessage()) ? ((HttpException) e).getErrorCode() : e.getMessage()).toString(), e);
        }
        responseCode = response.getStatus();

        log.debug("Found server response code:"+responseCode);
        // A 2xx body is appended to the caller's buffer; with a null buffer it is dropped.
        if(responseCode >= 200 && responseCode < 300 && null != restResponse) {
            restResponse.append(response.getResponse());
        }
        else if(responseCode == 409) {
            // A 409 returns its code with no body appended; createBoxObject and updateBoxObject
            // then get a Failed result from getBoxResult.
            log.error("Found error info in server response:"+response.getResponse());
        } else if(responseCode == 401 && !isInTestConnection && !isRetrying){
            responseCode = retryServerResponse(url, method, param, requestProperties, restResponse);
        } else {
            // Reached by a 401 during test connection or inside a retry. The body joins the
            // message only when the buffer already held text; with an empty buffer the message is
            // just the code, e.g. Box error code:401.
            log.error("Found error info in server response:"+restResponse);
            String errorResponse = "Box error code:" + responseCode;
            if(restResponse != null && !restResponse.toString().isEmpty()) {
                restResponse.append(response.getResponse());
                errorResponse = errorResponse + " Box error message:" + restResponse;
            }

            throw new ConnectorException(errorResponse);
        }

        return responseCode;
    }

    /**
     * Retries the request with a new access token.
     */
    private int retryServerResponse(URL url, String method, Object param,
                                    HashMap<String, String> requestProperties, StringBuffer restResponse) {
        int responseCode = -1;
        //If unauthorized(expired token), get new access token and retry
        try{
            isRetrying = true;
            String accessToken = null;
            if(log.isDebugEnabled())
                log.debug("url++++++++++++++++"+url+"+++++restresponse+++++++++++++++++++"+restResponse);


                // Refresh-token mode asks for new tokens and uses the new buffer; JWT mode takes
                // the access token from BoxJwtClient.
                if(!isJWTAuth)			{
                    getFreshTokens();
                    accessToken = this.accessTokenBuf.toString();
                } else
                    accessToken = boxJwtClient.getAccessToken();


            HashMap<String,String> requestProps = new HashMap<String, String>();
            // Headers are rebuilt only when the first attempt had them, so a token request, which
            // has none, is retried without them.
            if(requestProperties != null){
                requestProps.put("Authorization", "Bearer "+accessToken);
                requestProps.put("Content-Type", "application/json");
            } else{
                requestProps = null;
            }
            // The retry goes through getServerResponse again. Until it returns, another 401, here or
            // on the token request, is not retried but fails.
            responseCode = getServerResponse(url, method, param, requestProps, restResponse);
        } catch(Exception e){
            log.error("Failed to get server response .Error:"+e.getMessage(),e);
            throw new ConnectorException(e.getMessage());
        }
        finally {
            // Clearing the flag in finally lets a later request be retried even if this retry
            // threw.
            isRetrying = false;
            // In JWT mode any token change made during the retry is saved.
            if (isJWTAuth)
                checkTokenChange();
        }
        return responseCode;
    }


    /**
     * Parses a Box response into a map of objects keyed by their id attribute value.
     */
    public Map<String,Object> parseJSONResponse(StringBuffer restResponseBuff, String idAttribute, List<String> otherAttrs) {
        Map<String,Object> objectList = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Within parseJSONResposne()");
            // An empty or null body returns null, and so do parse errors and a reply that is not a
            // JSON object, which are only logged.
            if(restResponseBuff != null && Util.isNotNullOrEmpty(restResponseBuff.toString())){
                if (log.isDebugEnabled())
                    log.debug("Parsing input data");
                JSONParser jsonParser = new JSONParser();
                Object obj = jsonParser.parse(restResponseBuff.toString());
                Object jObj = null;
                JSONObject jsonBoxObj = null;
                if(obj!=null){
                    if (log.isDebugEnabled())
                        log.debug("Parsed input data. Formed JSON objects");
                    // A list reply carries its objects under entries; any other object is treated
                    // as the single object itself.
                    jObj = ((JSONObject)obj).get(ENTRIES);
                    if(jObj != null && jObj instanceof JSONArray){
                        if (log.isDebugEnabled())
                            log.debug("Found JSONArray object");
                        JSONArray acctArr = (JSONArray)jObj;
                        Iterator<?> iterator = acctArr.iterator();
                        while(iterator.hasNext()){
                            // Each entry keeps only the otherAttrs fields plus its id as a string.
                            // Entries with no id value are skipped, and a repeated id keeps the
                            // later entry.
                            HashMap<String, Object> boxObj = new HashMap<String, Object>();
                            Object jsonObject = iterator.next();
                            if(jsonObject!= null){
                                jsonBoxObj = (JSONObject)jsonObject;
                                Object idAttrObj = jsonBoxObj.get(idAttribute);
                                if(idAttrObj != null && jsonBoxObj!= null){
                                    if (log.isDebugEnabled())
                                        log.debug("Inserting record with id:"+idAttrObj.toString());
                                    JsonToMap(jsonBoxObj, boxObj, otherAttrs);
                                    if(boxObj != null){
                                        try{
                                            // The id is stored as a string even when the JSON
                                            // holds a number, matching the key used for the map.
                                            boxObj.put(idAttribute, idAttrObj.toString());
                                        }catch(Exception e){
                                            log.warn("Could not insert id attribute.Error:"+e.getMessage());
                                        }
                                    }
                                    if(objectList == null)
                                        objectList = new HashMap<>();
                                    if (log.isDebugEnabled())
                                        log.debug("Inserting box object details into boxObjlist");
                                    objectList.put(idAttrObj.toString(),boxObj);
                                }
                            }
                        }
                    } else if(obj != null && obj instanceof JSONObject){
                        if (log.isDebugEnabled())
                            log.debug("Found JSONObject data");
                        HashMap<String, Object> boxObj = new HashMap<String, Object>();
                        jsonBoxObj = (JSONObject)obj;
                        Object idAttrObj = jsonBoxObj.get(idAttribute);
                        if(idAttrObj != null){
                            if (log.isDebugEnabled())
                                log.debug("Found id attribute value:"+idAttrObj.toString());
                            boxObj.put(idAttribute, idAttrObj.toString());
                        }
                        JsonToMap(jsonBoxObj, boxObj, otherAttrs);
                        if(objectList == null)
                            objectList = new HashMap<>();
                        if (log.isDebugEnabled())
                            log.debug("Inserting box object details into boxObjlist");
                        // A single object with no id value throws on this line, and the catch then
                        // returns the empty map created just above.
                        objectList.put(idAttrObj.toString(),boxObj);
                    } else{
                        log.error("JSON Object is found null!!!!!");
                    }
                }

            }
        } catch (Exception ex) {
            log.error("Failed to parseJSON object:"+ex.getMessage(),ex);
        }
        if (log.isDebugEnabled())
            log.debug("Exitted parseJSONResponse()");
        return objectList;
    }
    /**
     * Copies only the listed keys whose values are non-null; nested objects are put as the same
     * instances the parser built. A null list copies nothing.
     */
    private void JsonToMap(JSONObject jsonBoxObj, HashMap<String, Object> boxObj,List<String> otherAttrs) {
        if(jsonBoxObj!= null && otherAttrs!= null){
            for(String key:otherAttrs){
                Object val = jsonBoxObj.get(key);
                if(val != null){
                    if (log.isDebugEnabled())
                        log.debug("   "+key+":"+val);
                    boxObj.put(key, val);
                }
            }
        }

    }

    //Form url , open connection and perform action
    public int performBoxTransaction(URL url, String method, JSONObject jobj,StringBuffer restResponse) throws ConnectorException{
        try{
            String accessToken = null;
            log.debug("Within performBoxTransaction()");
            // Refresh-token mode runs login before each request, which may refresh and save
            // tokens; JWT mode asks BoxJwtClient for its current token.
            if(!isJWTAuth){
                login();
                accessToken = this.accessTokenBuf.toString();
                }
            else
                accessToken = boxJwtClient.getAccessToken();

            HashMap<String,String> requestProps = new HashMap<String,String>();
            // Every request is sent as JSON with a bearer token; the response body goes to
            // restResponse only on 2xx.
            requestProps.put("Authorization", "Bearer "+accessToken);
            requestProps.put("Content-Type", "application/json");
            int responseCode = getServerResponse(url, method,  jobj, requestProps, restResponse);
            log.debug("Exitted performBoxTransaction()");
            return responseCode;
        }
        finally {
            // finally saves changed JWT token state even when the request failed.
            if (isJWTAuth)
                checkTokenChange();
        }
    }
    public URL getUrl(String actionUri) throws MalformedURLException, URISyntaxException{
        String boxUrl = getString(BOX_URL_20);
        if(boxUrl == null)
            boxUrl = BOX_URL_20;
        return (new URI("https",boxUrl,"/2.0"+actionUri,null,null)).toURL();
    }

    /**
     * Uses the given host with the path as is, without the /2.0 prefix; a null host falls back to
     * the single-argument form.
     */
    public URL getUrl(String baseUrl,String actionUri) throws MalformedURLException, URISyntaxException{
        URL url = null;
        if(baseUrl != null){
            url = (new URI("https",baseUrl,actionUri,null,null)).toURL();
        } else
            url = getUrl(actionUri);
        return url;
    }

    /**
     * Shallow copy: the new map shares its values with the original, and null stays null.
     */
    private Map<String,Object> copy(Map<String,Object> obj){
        return null!=obj ? new HashMap<String,Object>(obj) : null;
    }
    /**
     * Converts between gigabytes and bytes with a factor of 1024^3 = 1,073,741,824, truncating
     * toward zero. inGigs true divides bytes down to gigabytes; false multiplies gigabytes up to
     * bytes. Example: 1.5 with inGigs false gives 1,610,612,736. Null or empty input gives 0, and
     * a non-numeric one throws.
     */
    public Long getSpaceAmount(String spaceAmount, boolean inGigs) throws Exception{
        if (log.isDebugEnabled())
            log.debug("Within getSpaceAmount()");
        Double gigSpaceInDouble = null;
        long gigSpaceInLong = 0;
        if(spaceAmount != null && !spaceAmount.equals("")) {
            try{
                gigSpaceInDouble = Double.parseDouble(spaceAmount);
            } catch(Exception e){
                if(log.isErrorEnabled())
                    log.error("Space amount "+spaceAmount+" is not been specified correctly.Message:"+e.getMessage());
                throw new Exception("Space amount "+spaceAmount+" is not been specified correctly.Specify a decimal value for space in Gigabytes");
            }
            if(inGigs)
                gigSpaceInLong	= (long) (gigSpaceInDouble/(1 * 1024 * 1024 * 1024));
            else
                gigSpaceInLong	= (long) (gigSpaceInDouble*(1 * 1024 * 1024 * 1024));
        }
        if (log.isDebugEnabled())
            log.debug("Exitted getSpaceAmount()");
        return gigSpaceInLong;
    }
    @SuppressWarnings("unchecked")
    public List asList(Object o) {
// null input results in null output
        if(null==o) {
            return null;
        } else if(o instanceof List) { // just cast if already a list
            // The list itself is returned, not a copy, so changes to it reach the caller's value.
            return (List<Object>)o;
        }
// otherwise wrap the given value as list
// (in case it is scalar or non-list collection)
        List<Object> list = new ArrayList<Object>();
        if(o instanceof Collection) {
            list.addAll((Collection<Object>)o);
        } else {
            list.add(o);
        }
        return list;
    }

    /**
     * Judges validity from the saved create time, not from the token string, and reports valid
     * after getFreshTokens has run in this instance. With no create time saved the token is
     * assumed valid, and the expired marker makes it invalid. Otherwise the token is valid for its
     * configured minutes less ten: with the default 60, for 50 minutes, i.e. 3,000,000 ms after
     * creation.
     */
    public boolean isValidAccessToken(String accessToken){

        if (log.isDebugEnabled())
            log.debug("Within isValidAccessToken()");
        boolean isValid = false;
        if(!freshToken){
            String accessTokenCreateTime = getString(ACCESS_TOKEN_CREATE_TIME);
            if(accessTokenCreateTime != null){
                if(accessTokenCreateTime.equalsIgnoreCase(EXPIRED_ACCESS_TOKEN)) {
                    isValid = false;
                } else{
                    String accessTokenThresholdInMinutes = getString(ACCESS_TOKEN_VALID_TIME_IN_MINUTES);
                    int accessTokenValidityTime = 60;
                    try {
                        if(accessTokenThresholdInMinutes == null)
                            accessTokenThresholdInMinutes = SIXTY;
                        // A non-numeric setting keeps 60.
                        accessTokenValidityTime = Integer.parseInt(accessTokenThresholdInMinutes);
                    } catch(Exception e){
                        log.error("Invalid refresh token validity found. Value:"+accessTokenThresholdInMinutes);
                        log.warn("Setting to a default value of 60 minutes");
                    }
                    // A create time that is neither the marker nor a number throws
                    // NumberFormatException to the caller.
                    long accessTokenTime = Long.parseLong(accessTokenCreateTime);
                    long currentTime = System.currentTimeMillis();
                    long validityTime = ((accessTokenValidityTime-10)*60*1000);
                    if (log.isDebugEnabled())
                        log.debug("currentTime:"+currentTime+" accessTokenCreateTime:"+accessTokenTime+"Token valid till:"+(accessTokenTime+ validityTime));
                    if(currentTime < (accessTokenTime + validityTime)){
                        log.debug("Access token found valid.");
                        isValid = true;
                    }
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("Access token create time not found. Assuming access token to be valid in case of first TestConnection.");
                isValid = true;
            }
        }
        else{
            isValid = true;
            if (log.isDebugEnabled())
                log.debug("Using Token as it has just been created.");
        }
        if (log.isDebugEnabled())
            log.debug("Exitted isValidAccessToken():"+isValid);
        return isValid;
    }

    /**
     * Follows the same pattern for the refresh token, in days less one hour. With the default 60
     * days, 1,440 hours is 5,184,000,000 ms, and minus 3,600,000 ms that leaves a window of
     * 5,180,400,000 ms after the saved create time.
     */
    public boolean isValidRefreshToken(String refreshToken){

        if (log.isDebugEnabled())
            log.debug("Within isValidRefreshToken()");
        boolean isValid = false;
        if(!freshToken){
            String refreshTokenCreateTime = getString(REFRESH_TOKEN_CREATE_TIME);
            if(refreshTokenCreateTime != null){
                String refreshTokenThresholdInDays = getString(REFRESH_TOKEN_VALID_TIME_IN_DAYS);
                int refreshTokenValidityTime = 60;
                try {
                    if(refreshTokenThresholdInDays == null)
                        refreshTokenThresholdInDays = SIXTY;
                    refreshTokenValidityTime = Integer.parseInt(refreshTokenThresholdInDays);
                } catch(Exception e){
                    log.error("Invalid refresh token validity found. Value:"+refreshTokenThresholdInDays);
                    log.warn("Setting to a default value of 60 days");
                }
                long refreshTokenTime = Long.parseLong(refreshTokenCreateTime);
                long currentTime = System.currentTimeMillis();

                // The int product days*24 is taken first; getTimeInMilliSeconds then multiplies in
                // long.
                long validityTime = getTimeInMilliSeconds(refreshTokenValidityTime*24) - getTimeInMilliSeconds(1);
                if (log.isDebugEnabled())
                    log.debug("currentTime:"+currentTime+" refreshTokenCreateTime:"+(refreshTokenTime+ validityTime));
                if(currentTime < (refreshTokenTime + validityTime))
                    isValid = true;
            } else {
                if (log.isDebugEnabled())
                    log.debug("Refresh token create time not found. Assuming Refresh token to be valid.");
                isValid = true;
            }
        }
        else{
            isValid = true;
            if (log.isDebugEnabled())
                log.debug("Token has just been created.");
        }
        if (log.isDebugEnabled())
            log.debug("Exitted isValidRefreshToken():"+isValid);
        return isValid;
    }

    /**
     * Checks the configured refresh token, gets new tokens, and saves both tokens to connector
     * state with one shared create time, marking them fresh. The create time is taken before the
     * request, so the saved age reads slightly older than the tokens.
     */
    public void getFreshTokens() throws ConnectorException, InterruptedException {

        if (log.isDebugEnabled())
            log.debug("Within getFreshTokens()");
        String refreshTok  = getString(REFRESH_TOKEN);
        if(refreshTok == null)
            throw new ConnectorException(Message.localize("box_connector_no_refresh_token_configured").getMessage());
        // A failed check throws before any request is made.
        if(!isValidRefreshToken(refreshTok))
            throw new ConnectorException(Message.localize("box_connector_refresh_token_has_expired").getMessage());

        // New empty buffers are needed because getBoxTokens appends to them.
        this.accessTokenBuf = new StringBuffer();	//re-initialize access token
        this.refreshTokenBuf = new StringBuffer();//reinitialize refresh token

        String accessTokenCreateTime =Long.toString(System.currentTimeMillis());
        getBoxTokens(refreshTok,accessTokenBuf,refreshTokenBuf);

        // Both tokens must come back; a grant without a refresh token fails here.
        if((accessTokenBuf != null && accessTokenBuf.toString().isEmpty()) || (refreshTokenBuf!= null && refreshTokenBuf.toString().isEmpty())){
            throw new ConnectorException(Message.localize("box_connector_could_not_get_access_refresh_token_from_box").getMessage());
        }
        if (log.isTraceEnabled()) {
            log.trace("access_token: retrieved");
            log.trace("refreshToken: retrieved");
        }
        if ((accessTokenBuf != null && !accessTokenBuf.toString().isEmpty())
                || (refreshTokenBuf != null && !refreshTokenBuf.toString().isEmpty())) {
            // The refresh token's create time is reset along with the access token's, since a new
            // refresh token was just issued.
            setConnectorState(REFRESH_TOKEN, refreshTokenBuf.toString());
            setConnectorState(REFRESH_TOKEN_CREATE_TIME, accessTokenCreateTime);
            setConnectorState(ACCESS_TOKEN, accessTokenBuf.toString());
            setConnectorState(ACCESS_TOKEN_CREATE_TIME, accessTokenCreateTime);
            saveConnectorState();
            // From here on both validity checks pass without reading create times.
            this.freshToken = true;
            log.info("Saved new access and refresh token into app config. Time value:" + accessTokenCreateTime);
        } else {
            log.error("Failed to retrieve new access or refresh token");
            throw new ConnectorException(Message.localize("box_connector_failed_to_retrieve_new_access_or_refresh_token").getMessage());
        }
        if (log.isDebugEnabled())
            log.debug("Exitted getFreshTokens()");
    }
    
    /**
     * Saves BoxJwtClient's serialized state to connector state when not in a test connection and
     * either nothing was loaded at setup or the new serialization differs from it, ignoring case.
     * boxTokenInfo keeps the value loaded in setObjectType.
     */
    private void checkTokenChange() {

        String newBoxTokInfo = boxJwtClient.serialize();
        if (!isInTestConnection && (Util.isNullOrEmpty(boxTokenInfo) || ((Util.isNotNullOrEmpty(newBoxTokInfo)) && !newBoxTokInfo.toLowerCase().equalsIgnoreCase(boxTokenInfo)))) {
            setConnectorState(BOX_TOKEN_INFO, newBoxTokInfo);
            saveConnectorState();
        }
    }


    /**
     * Converts hours to milliseconds in long arithmetic; e.g. 24 gives 86,400,000.
     */
    public long getTimeInMilliSeconds(int hours){
        return (1000L*60*60*hours);
    }
}
