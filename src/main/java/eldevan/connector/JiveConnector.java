/*
 * Implements an AbstractConnector over a remote REST service that holds people (accounts) and
 * security groups, covering connection test, read, paged iteration, create, update, delete, enable
 * and disable. Each operation builds a RestApi client from configuration, sends GetRequest,
 * JiveQueryRequest, CreateRequest, UpdateRequest or DeleteRequest objects, converts returned JSON
 * into flat attribute maps guided by the schema, and closes the client in a finally block or when
 * paging ends. Account-to-group membership is not fetched per account; it comes from a
 * process-wide TimedCache that is rebuilt from every group's member list once it expires. Paging
 * relies on the startIndexs field and getStartIndex, which stop as soon as a page returns fewer
 * results than requested.
 */
package eldevan.connector;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import connector.common.Util;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.rest.RestApi;
import eldevan.rest.Util.QueryFilter;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.DeleteRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.request.JiveQueryRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.DeleteResponse;
import eldevan.rest.response.GetResponse;
import eldevan.rest.response.JiveQueryResponse;
import eldevan.rest.response.UpdateResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;

import branobex.tools.Message;

/**
 * Keeps per-instance state in the paging offset startIndexs and in the inherited schema field,
 * which each operation overwrites before converting JSON, plus a reference to the process-wide
 * TimedCache.
 */
public class JiveConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(JiveConnector.class);

	//------------------------------------------------------
    //Connect specific constants
    //------------------------------------------------------    
	public static final String JIVE_URL = "host";
	/**
	 * Serves two roles: the configuration key holding the admin account name, read by
	 * getRestService and testConnection, and the REST collection segment for people in
	 * buildRefString and buildPersonURI.
	 */
	public static final String JIVE_USER = "people";
	/**
	 * Path segment for group queries and group references; JIVE_GROUP_SERVICE is the same value
	 * with a leading slash and is used for create and membership calls.
	 */
	public static final String JIVE_GROUP = "securityGroups";
	
	public static final String JIVE_USER_SERVICE 				= "/people";
	public static final String JIVE_GROUP_SERVICE 				= "/securityGroups";
	/**
	 * Appended to a group path to list or change its members; JIVE_TYPE_ADMINISTRATORS lists its
	 * administrators instead. Both are passed as the type argument of getMembersConnectedToGroup.
	 */
	public static final String JIVE_TYPE_MEMBERS				= "/members";
	public static final String JIVE_TYPE_ADMINISTRATORS        = "/administrators";
	public static final String JIVE_DEFAULT_VERSION 			= "v3";
	/**
	 * Context path handed to RestApi and read back in buildPersonURI, where it sits between the
	 * host and the API version.
	 */
	public static final String JIVE_CONTEXT_URL 				= "/api/core/";
	public static final String JIVE_PASSWORD = "password";
	/**
	 * Configuration keys read through getInt. The page size governs iterate and PagedIterator
	 * only; member and cache queries always use JIVE_DEFAULT_PAGE_SIZE.
	 */
	public static final String JIVE_PAGE_SIZE 				= "pageSize";
	/**
	 * Cache lifetime in whole minutes, read again on every getCache call so a changed setting is
	 * pushed into the shared TimedCache.
	 */
	public static final String JIVE_CACHE_TIMEOUT			= "timedCacheTimeout";
	public static final int JIVE_DEFAULT_CACHE_TIMEOUT = 60; // In minutes
	
	//------------------------------------------------------
    //Schema specific constants
    //------------------------------------------------------  
	public static final String JIVE_ATT_ID 						= "id";
	public static final String JIVE_ATT_GROUPS 					= "groups";
	public static final String JIVE_ATT_USERNAME 				= "username";
	
	public static final int 	JIVE_DEFAULT_PAGE_SIZE 			= 100;
	/**
	 * Optional configuration key for the API version segment; when blank, both getRestService and
	 * buildPersonURI fall back to JIVE_DEFAULT_VERSION.
	 */
	public static final String CONFIG_JIVE_WSAPI_VERSION 		= "jiveWSAPIVersion";
	/**
	 * Attribute names whose values convertJsonUserObjectTOMap parses into Date objects rather than
	 * storing as strings.
	 */
	public static final String JIVE_UPDATED = "updated";
	public static final String JIVE_PUBLISHED = "published";
	/**
	 * Attribute set by enable and disable; prepareJSonRequestForAccount places it inside the
	 * nested jive object because it appears in JIVE_JIVE_ATTR.
	 */
	public static final String JIVE_USER_ENABLED = "enabled";
	
	//------------------------------------------------------
    //Added specific scehma constants
    //------------------------------------------------------ 
	public static final String JIVE_JIVE_ATTR = "enabled external externalContributer federated level locale *password* profile timeZone username visible"; 
	/**
	 * These space-separated lists route flat account keys into nested JSON in
	 * prepareJSonRequestForAccount. Membership is tested with String.contains, so a key matches
	 * wherever its text occurs inside a list, not only as a whole word. The work and home lists
	 * use the prefixed names that convertJsonArrayToMap produces when reading.
	 */
	public static final String JIVE_JIVE_PROFILE_ATTR ="Title Department Company Biography Expertise";
	public static final String JIVE_NAME_ATTR = "familyName givenName formatted";
	public static final String JIVE_WORK_ADDRESS_ATTR = "work_country work_locality work_postalCode work_region work_street_1 work_street_2";
	public static final String JIVE_HOME_ADDRESS_ATTR = "home_country home_locality home_postalCode home_region home_street_1 home_street_2";
	
	/**
	 * Status codes are detected by searching exception message text, not by reading a response
	 * status; read and getExceptionString both work this way.
	 */
	public static final String HTTP_CODE_401 = "401";
	public static final String HTTP_CODE_404 = "404";
	public static final String HTTP_CODE_463 = "463";
	
	/**
	 * Offset of the next page in the current iteration, shared between getNextBlock and
	 * PagedIterator.hasNext. Null means the last fetched page was short, so no further page is
	 * requested.
	 */
	private Integer startIndexs = null;
	
	/**
	 * Set by getCache to the shared TimedCache singleton; fillTimedCache reads it to store the
	 * rebuilt membership map.
	 */
	TimedCache timedCache;

	/**
	 * Iterator class to iterate through objects.
	 * 
	 */
	private class PagedIterator implements Iterator<Map<String, Object>> {

		/**
		 * Walks the current in-memory page; when it runs out, hasNext fetches the next page with
		 * the same RestApi, which this iterator owns and closes once paging ends.
		 */
		private Iterator<Map<String, Object>> jiveUserIterator;
		Map<String, Object> obj;

		RestApi _restApi=null;

		/**
		 * Takes over the client opened by iterate, which must stay open until hasNext reports the
		 * end.
		 */
		public PagedIterator(Iterator<Map<String, Object>> it, RestApi _restApi) {
			jiveUserIterator = it;
			this._restApi = _restApi;
		}

		/** Check if JiveUser has more user or not **/
		public boolean hasNext() {
			// A null iterator marks one that has already finished and released its client, so
			// later calls return false without touching the client again.
			if (jiveUserIterator == null) {
				return false;
			}
			if (!jiveUserIterator.hasNext()) {
				// No further page exists, so state is dropped and the client is closed; nulling
				// the iterator keeps a later call from releasing it a second time.
				if (startIndexs == null) {
					obj = null;
					jiveUserIterator = null;
					release(_restApi);
					return false;
				}
				JiveQueryRequest jiveRequest = null;
				List<Map<String,Object>> _returnList = null;
				try {
					if (startIndexs == null){
						if (log.isErrorEnabled())
							log.error("Invalid context for next block.");
						throw new ConnectorException("Invalid context for next block.");
					}
					// Fetches the page at startIndexs, and getNextBlock then advances or clears
					// startIndexs for the page after it. Example with pageSize 100: the first page
					// held 100 items, so startIndexs is 100 and this requests items 100 to 199.
					jiveRequest = createJiveRequest(startIndexs, getInt(JIVE_PAGE_SIZE, JIVE_DEFAULT_PAGE_SIZE), _restApi);
					_returnList = getNextBlock(jiveRequest, _restApi);
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("Unable to fetch next block of " + getObjectType() + " ."+ e.getMessage());
					throw new ConnectorException("Unable to fetch next block of "+ getObjectType()
							+ " ."+ e.getMessage());
				}
				jiveUserIterator = _returnList.iterator();
				// An empty page can follow a full one when the total is an exact multiple of the
				// page size, for example 200 items with pageSize 100; iteration ends here in that
				// case.
				if (!jiveUserIterator.hasNext()) {
					obj = null;
					jiveUserIterator = null;
					release(_restApi);
					return false;
				}
				return true;
			}
			return jiveUserIterator.hasNext();
		}

		/** Iterate JiveUser Object **/
		public Map<String, Object> next() {
			obj = jiveUserIterator.next();
			if (null != obj) {
				remove();
			}
			return obj;
		}

		public void remove() {
			jiveUserIterator.remove();
		}
	}
	
	 /**
     * Returns rest client handler
     * 
     * @return RestApi
     * @throws Exception
     */
	private RestApi getRestService() throws Exception{
		// Builds a fresh client on every call; the caller owns it and must hand it to release.
		// Credentials go both into the RestApi constructor and into the prebuilt headers from
		// createJiveHeaders.
		RestApi restApi = null;
		String _url = null;
		String _name = null;
		String _password = null;

		// The version defaults to JIVE_DEFAULT_VERSION when the setting is missing or blank.
		String jiveAPIVersion = getString(CONFIG_JIVE_WSAPI_VERSION);
		if (isNullOrEmpty(jiveAPIVersion)) {
			jiveAPIVersion = JIVE_DEFAULT_VERSION;
		}

		_url = getRequiredString(JIVE_URL);
		_name = getRequiredString(JIVE_USER);
		_password = getRequiredString(JIVE_PASSWORD);

		// getRequiredString runs first; this check also rejects values that are present but
		// consist only of whitespace, since isNullOrEmpty trims.
		if (isNullOrEmpty(_url) || isNullOrEmpty(_name)
				|| isNullOrEmpty(_password)) {
			if (log.isErrorEnabled())
				log.error("Connection info required to connect to JIVE Software is not entered correctly.");
			throw new Exception(
					"Connection info required to connect to JIVE Software is not entered correctly.");
		}
		if (log.isDebugEnabled()) {
			log.debug("JIVE URL used is " + _url);
		}

		restApi = new RestApi(new URI(_url), _name.trim(), _password.trim(),
				jiveAPIVersion, JIVE_CONTEXT_URL, createJiveHeaders(_name, _password));
		return restApi;
	}
	
	/** 
	 * It tests the connection to the target system i.e. Jive system
	 * 
	 */
	public void testConnection() throws ConnectorException {
		// Checks reachability and credentials by looking up the configured admin account by
		// username; the response body is not inspected, only whether the call throws.
		RestApi _restApi = null;
		GetResponse getResponse = null;
		GetRequest getRequest = null;
		try {
			_restApi = getRestService();
			String user = getRequiredString(JIVE_USER);
			
				// Produces a path of the form /people/username/<configured name>, for example
				// /people/username/admin1.
				String _ref = buildRefString(JIVE_USER+"/"+JIVE_ATT_USERNAME, user);
				getRequest = new GetRequest(_ref);
				getResponse = _restApi.get(getRequest, "");
				
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Unable to connect to JIVE Software. "
						+ e.getMessage());
			
			
			// Errors are classified from the lowercased toString, which includes the exception
			// class name, so a java.net.ConnectException, or any message containing that word,
			// maps to the localized server-unreachable message.
			String exptString=e.toString().toLowerCase();
			
			
			if(Util.isNotNullOrEmpty(exptString) && exptString.contains("connectexception".toLowerCase()))
			{
				 String msg=new Message("error_message_server_unreachable_for_jive", new Object[0]).toString();
			     throw new ConnectorException(msg);
			}
			
			
			// A JsonSyntaxException means a response arrived but was not the expected JSON; it is
			// reported with a generic hint to check the settings.
			if (e instanceof JsonSyntaxException)
				throw new ConnectorException(
						"Unable to connect to JIVE Software. Please check if above values are entered correctly.");
			else {
				// Configuration key names found in the error text are swapped for readable labels.
				// replace acts on every occurrence, so the word people anywhere in the message
				// becomes the admin-user label.
				String exceptionString = getExceptionString(e);
				throw new ConnectorException(
						"Unable to connect to JIVE Software. "+exceptionString
						.replace(JIVE_USER, "JIVE Admin User")
						.replace(JIVE_URL, "JIVE URL")
						.replace(JIVE_PASSWORD, "Password")
								);
			}
		} finally {
			// Runs on both success and failure, so the client from getRestService is always
			// closed.
			release(_restApi);
		}
	}
	
	/** 
	 * It closes RestApi object 
	 * 
	 */
	private void release(RestApi restApi){
		// Null is accepted because callers release in finally blocks even when creating the client
		// failed; a close failure becomes an unchecked ConnectorException.
		if(restApi!=null){
			try {
				restApi.close();
			} catch (IOException e) {
				throw new ConnectorException(e);
			}			
		}
	}
	
	/** 
     * Returns Object type
     */
	public String getObjectType() {
		return this.objectType;
	}
	
	/** 
	 * Read - Gets an object from a native identifier. The returned object must
	 * include the required and identity attributes as defined in the schema,
	 * and the 'groups' attribute is optional.
	 * 
	 * @param id Account or Group ID
	 * @throws ObjectNotFoundException If object with given ID does not exist
	 * @throws ConnectorException If getting the object fails
	 */
	public Map<String,Object> read(String id)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		// Chooses schema and reference path from the object type: account uses /people/<id>, and
		// any other type is handled as a group at /securityGroups/<id>. The schema field set here
		// is then used for conversion.
		RestApi _restApi = null;
		GetResponse getResponse = null;
		GetRequest getRequest = null;
		Map<String, Object> _objectMap = null;
		if ("account".equals(getObjectType())) {
			schema = config.getSchema("account");
			String _ref = buildRefString(JIVE_USER, id);
			getRequest = new GetRequest(_ref);
		} else {
			schema = config.getSchema("group");
			String _ref = buildRefString(JIVE_GROUP, id);
			getRequest = new GetRequest(_ref);
		}

		try {
		// The outer try exists so that its finally block closes the client on every path,
		// including the not-found throws below.
		try {
			_restApi = getRestService();
			getResponse = _restApi.get(getRequest, "");
		} catch (Exception e) {
			// Not-found is recognized by 404 appearing in the exception message and becomes
			// ObjectNotFoundException; every other failure is wrapped in ConnectorException.
			if (e.getMessage() != null && e.getMessage().contains(HTTP_CODE_404)) {
				String msg = "Cannot fetch JIVE " + getObjectType()
						+ " with ID [ " + id + " ]";
				if (log.isErrorEnabled())
					log.error(msg);
				throw new ObjectNotFoundException(id);
			} else {
				if (log.isErrorEnabled()) {
					log.error("Exception occured during " + getObjectType()
							+ " read "+ e.getMessage());
				}
				throw new ConnectorException(e);
			}
		}

		JsonObject _jsonObject = getResponse.getObject();
		if (_jsonObject != null) {
			log.debug("In read object read : " + _jsonObject.toString());
		}
		_objectMap = convertJsonUserObjectTOMap(_jsonObject, schema);
		// Groups get two extra lookups that collect member and administrator usernames. Each list
		// is added only when non-null, which means the group has at least one entry of that kind.
		if (_objectMap != null
				&& "group".equals(getObjectType())) {
			String groupId = (String) _objectMap.get(JIVE_ATT_ID);
			if (!isNullOrEmpty(groupId)) {
				List<String> _returnMembersList = getMembersConnectedToGroup(
						groupId, JIVE_ATT_USERNAME, _restApi, JIVE_TYPE_MEMBERS);
				if (_returnMembersList != null) {
					_objectMap.put("members", _returnMembersList);
				}

				List<String> _returnAdminsList = getMembersConnectedToGroup(
						groupId, JIVE_ATT_USERNAME, _restApi, JIVE_TYPE_ADMINISTRATORS);
				if (_returnAdminsList != null) {
					_objectMap.put("administrators", _returnAdminsList);
				}
			}

		} else if (_objectMap != null && "account".equals(getObjectType())) {
			// Accounts take their group ids from the shared membership cache, keyed by account id;
			// this call may first rebuild the cache by querying every group. An account with no
			// cache entry gets no groups attribute.
			Map<String, List<String>> cache = getCache();
			if (cache != null && cache.containsKey(_objectMap.get(JIVE_ATT_ID))) {
				_objectMap.put(JIVE_ATT_GROUPS, cache.get(_objectMap.get(JIVE_ATT_ID)));
			}
		}
		if (_objectMap == null) {
			String msg = "Cannot fetch JIVE " + getObjectType() + " with ID [ "
					+ id + " ]";
			if (log.isErrorEnabled())
				log.error(msg);
			throw new ObjectNotFoundException(id);
		}
		return _objectMap;
		} finally {
			release(_restApi);
		}
	}
		
	/** 
	 * JIVE Connector - iterate through groups/accounts
	 * 
	 * @param filter
	 * @return
	 * @throws ConnectorException
	 */
	public Iterator<Map<String,Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
		// Opens the client that the returned PagedIterator keeps for later pages and closes when
		// paging ends.
		RestApi _restApi = null;
		List<Map<String,Object>> _returnList = null;
		try {
			_restApi = getRestService();
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Unable to create REST client. "+ e.getMessage());
			throw new ConnectorException("Unable to create REST client. " + e.getMessage());
		} 
		// The first request always starts at offset 0 with the configured page size;
		// createJiveRequest rejects object types other than account and group.
		JiveQueryRequest jiveRequest = createJiveRequest(null, getInt(JIVE_PAGE_SIZE, JIVE_DEFAULT_PAGE_SIZE), _restApi);
		
		try {
			_returnList = getNextBlock(jiveRequest, _restApi);
		} catch (Exception e) {
			String exceptionString = getExceptionString(e);
			if (log.isErrorEnabled())
				log.error("Unable to fetch next block of " + getObjectType()
						+ " ." + exceptionString);
			throw new ConnectorException("Unable to fetch next block of "
					+ getObjectType() + " ." +exceptionString);
		}
		return new PagedIterator(_returnList.iterator(), _restApi);
	}
	
	/**
	 * Creates Jive Query request object
	 * 
	 * @param startIndex
	 * @param pageSize
	 * @param _restApi
	 * @return
	 */
	private JiveQueryRequest createJiveRequest(Integer startIndex, Integer pageSize, RestApi _restApi){
		// Besides building the query, this sets the schema field that getNextBlock uses for
		// conversion. Account queries add include-disabled=true so that disabled people are listed
		// as well.
		JiveQueryRequest jiveRequest = null;
		if ("account".equals(getObjectType())) {
			jiveRequest = new JiveQueryRequest("people");
			jiveRequest.setPageSize(pageSize);
			jiveRequest.setStart(startIndex != null ? startIndex : 0);
			QueryFilter queryFilter = new QueryFilter("include-disabled", "=",
					"true");
			jiveRequest.setQueryFilter(queryFilter);
			schema = config.getSchema("account");
		} else if ("group".equals(getObjectType()))  {
			jiveRequest = new JiveQueryRequest(JIVE_GROUP);
			jiveRequest.setPageSize(pageSize);
			jiveRequest.setStart(startIndex != null ? startIndex : 0);
			schema = config.getSchema("group");
		} else {
			if (log.isErrorEnabled())
				log.error("JIVE Connector supports only Users and Groups for aggregation operation.");
			throw new ConnectorException("JIVE Connector supports only Users and Groups for aggregation operation.");
		}
		return jiveRequest;
	}
	
	/**
	 * Returns the next block of objects. The block size is the configured pageSize (default 100).
	 * 
	 * @param jiveRequest
	 * @param _restApi
	 * @return
	 */
	private List<Map<String,Object>> getNextBlock( JiveQueryRequest jiveRequest,RestApi _restApi) {
		// Runs one query, advances startIndexs from the size of the result, then converts each
		// result with the current schema. Each group result triggers member and administrator
		// lookups and each account reads the cache, so a page of groups costs at least two further
		// queries per group.
		JiveQueryResponse queryResponse =null;
		Map<String, Object> _objectMap = null;
		List<Map<String,Object>> _returnList = new ArrayList<Map<String,Object>>();
		try {
			queryResponse = _restApi.queryForJive(
					jiveRequest, "");
			//Set the startIndex to be used for the next block.
			startIndexs = getStartIndex(queryResponse,startIndexs,jiveRequest.getPageSize());
		} catch (Exception e) {
			String exceptionString = getExceptionString(e);
			if (log.isErrorEnabled())
				log.error("Exception occured during " + getObjectType()
						+ " aggregation: "+exceptionString);
			throw new ConnectorException("Exception occured during "
					+ getObjectType() + " aggregation: " +exceptionString);
		}
		
		for (JsonElement result : queryResponse.getResults()) {
			JsonObject _jsonObject = result.getAsJsonObject();
			_objectMap = convertJsonUserObjectTOMap(_jsonObject, schema);
			if (_objectMap != null && "group".equals(getObjectType())) {
				String groupId = (String) _objectMap.get(JIVE_ATT_ID);
				if (!isNullOrEmpty(groupId)) {
					List<String> _returnMembersList = getMembersConnectedToGroup(
							groupId, JIVE_ATT_USERNAME, _restApi, JIVE_TYPE_MEMBERS);
					if (_returnMembersList != null) {
						_objectMap.put("members", _returnMembersList);
					}

					List<String> _returnAdminsList = getMembersConnectedToGroup(
							groupId, JIVE_ATT_USERNAME, _restApi, JIVE_TYPE_ADMINISTRATORS);
					if (_returnAdminsList != null) {
						_objectMap.put("administrators", _returnAdminsList);
					}
				}
			}
			if (_objectMap != null) {
				if ("account".equals(getObjectType())) {
					Map<String, List<String>> cache = getCache();
					if (cache != null && cache.containsKey(_objectMap.get(JIVE_ATT_ID))) {
						_objectMap.put(JIVE_ATT_GROUPS, cache.get(_objectMap.get(JIVE_ATT_ID)));
					}
				}
				_returnList.add(_objectMap);
			}
		}
		
		return _returnList;
	}
	/**
	 * Returns the startIndex to be used for fetching the next block.
	 * @param queryResponse - the response that is obtained by fetching the block
	 * @param lastStartIndex - last startIndex used.
	 * @param reqPageSize - pageSize
	 * @return the startIndex that is to be used next.
	 */
	private Integer getStartIndex(JiveQueryResponse queryResponse,Integer lastStartIndex, Integer reqPageSize){
		// Computes the next offset from how many results came back. Example with reqPageSize 100:
		// a first page (lastStartIndex null) of 100 results gives 100; a second full page gives
		// 100 + 100 = 200; a page of 37 gives null, meaning stop. Only a count equal to the page
		// size continues; any other count leaves the result null.
		Integer newStartIndex = null;
		if(queryResponse != null && queryResponse.getResults().getAsJsonArray().size() == reqPageSize){ //Checking if the no of records obtained if equal to requested pageSize
			if(lastStartIndex == null){
				newStartIndex = queryResponse.getResults().getAsJsonArray().size();
			}else{
				newStartIndex = lastStartIndex+queryResponse.getResults().getAsJsonArray().size();
			}
		}else if(queryResponse.getResults().getAsJsonArray().size() < reqPageSize){ 
			//Checking if the no of records obtained is less than the requested pageSize
			newStartIndex = null;
		}
		
		return newStartIndex;
	}

	
	/**
	 * Method to get the Members and Administrators connected to the group.
	 * 
	 * @param groupId
	 * @param att
	 * @param _restApi
	 * @param type
	 * @return
	 */
	private List<String> getMembersConnectedToGroup(String groupId,String att,RestApi _restApi,String type) {
		// Pages through /securityGroups/<id>/members or /administrators at the fixed default page
		// size and collects one string per entry: the id when att is JIVE_ATT_ID, or the nested
		// jive.username when att is JIVE_ATT_USERNAME. Returns null when there are no entries,
		// otherwise the collected list.
		JiveQueryRequest jiveRequestForMembers = null;
		JiveQueryResponse queryResponseForMembers = null;
		List<String> _returnMembersList = null;
		Integer startIndex = null;
		while(true){
			queryResponseForMembers = null;
			jiveRequestForMembers = null;
			if (isNullOrEmpty(groupId)) {
				return null;
			}
			jiveRequestForMembers = new JiveQueryRequest(
					JIVE_GROUP+"/" + groupId + type);
			jiveRequestForMembers.setPageSize(JIVE_DEFAULT_PAGE_SIZE);
			jiveRequestForMembers.setStart(startIndex != null ? startIndex : 0);
			try {
				queryResponseForMembers = _restApi
						.queryForJive(jiveRequestForMembers, "");
				// getStartIndex runs before the emptiness check so the loop can stop after a short
				// page. For example 250 members are read as pages of 100, 100 and 50, and the last
				// page sets startIndex to null.
				startIndex = getStartIndex(queryResponseForMembers, startIndex, jiveRequestForMembers.getPageSize());
				if(queryResponseForMembers != null && queryResponseForMembers.getResults().getAsJsonArray().size() > 0){
					if (_returnMembersList == null) {
						_returnMembersList = new ArrayList<String>();
					}
				}else{
					// An empty page ends the loop with whatever was gathered. With exactly 200
					// members, the third request at offset 200 returns nothing and the 200
					// collected names are returned; a group with no members at all returns null.
					return _returnMembersList;
				}
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Exception occured while aggregating AccountGroup Membership "
							+ e.getMessage());
				throw new ConnectorException(
						"Exception occured while aggregating AccountGroup Membership "
								+ e.getMessage());
			}
			if (queryResponseForMembers != null && queryResponseForMembers.getResults().getAsJsonArray().size() > 0) {
				for (JsonElement resultForMemeber : queryResponseForMembers.getResults()) {
					JsonObject _memeberJson = resultForMemeber.getAsJsonObject();
					if (_memeberJson != null) {
						if (att.equals(JIVE_ATT_ID)) {
							JsonElement jsonId = _memeberJson.get(JIVE_ATT_ID);
				            if (jsonId != null) {
				            	 // toString on a JsonElement keeps JSON quoting for strings, so
				            	 // the quotes are stripped here; numeric ids come out as plain
				            	 // digits.
				            	 _returnMembersList.add(jsonId.toString().replaceAll("\"", ""));
				            }
						} else if(att.equals(JIVE_ATT_USERNAME)) {
							// Entries lacking a jive object or a username are skipped and do not
							// fail the group.
							JsonObject jsonJive = _memeberJson.getAsJsonObject("jive");
				            if (jsonJive != null) {
				              JsonElement jsonUsername = jsonJive.get(JIVE_ATT_USERNAME);
				              if (jsonUsername != null) {
				            	  _returnMembersList.add(jsonUsername.toString().replaceAll("\"", ""));
				              }
				            }
						}
					}
				}
			}else{
				break;
			}
			
			
			//Stop once the last page has been read.
			if(startIndex==null){
				// Reached after a short, non-empty page, so the list was created and filled by
				// that page.
				if(_returnMembersList.size()>0){
					return _returnMembersList;
				}else{
					return null;
				}
			}
		}
		return null;

	}
	
	/**
	 * Method to convert Json object  to a Map 
	 * @param _userMap
	 * @param schema
	 * @return
	 */
	private Map<String, Object> convertJsonUserObjectTOMap(
			JsonObject _userMap, Schema schema) {
		
		// Builds a flat map by walking the schema attributes rather than the JSON keys, so JSON
		// fields outside the schema are ignored and nested fields are merged into the top level
		// under their own names. A later key overwrites an earlier one with the same name.
		Map<String, Object> _returnMap = new HashMap<String, Object>();
		List<Schema.Attribute> attrs = schema.getAttributes();
		// An empty schema is a configuration error and is thrown before the try, so the catch
		// below does not swallow it.
		if (isEmpty(attrs))
			throw new ConnectorException("Cannot retrieve schema attributes for Jive connector.");
		
		/**
		 * The logic for retrieving items from the Object is to pick from the schema. For those items from the schema which represent a complex
		 * structure which needs to be further parsed, along with them the internal structure needs to be added in the constant for eg
		 * JIVE_JIVE_ATTR is having a attribute named jive that needs to be converted into a map and hence he jive along with enabeld and other elements is added to the constant
		 * in order to match them with the entries from the Object return. If there are extra elements in the constants above which are not part of the Object then they will be ignored.
		 */
		
		try {
			for (Schema.Attribute att : attrs) {
				String attName = att.getName();
				Object attVal = _userMap.get(attName);
	
				if (!isNullOrEmpty(attName)) {
					// JsonObject.get returns null for an absent key and JsonNull for an explicit
					// null; both are skipped.
					if (attVal != null && !(attVal instanceof JsonNull)) {
						/**
						 * The complex structures which need to be inflated into a map are *jive*,work Address, home Address,profile and name.
						 * The structure of the constants JIVE_JIVE_ATTR, JIVE_WORK_ADDRESS_ATTR, JIVE_HOME_ADDRESS_ATTR is such that both the outer
						 * and  internal elements are added as seen above. The parsing logic tries to ensure that he outer and inner elements element are matched accordingly
						 */
						if (attVal instanceof JsonObject){
							 JsonObject json = (JsonObject) attVal;
							Set<Map.Entry<String, JsonElement>> map = json.entrySet();
							for (Map.Entry<String, JsonElement> entry : map) {
								 String key = entry.getKey();
								 String value = null;
								 // A false enabled flag in any nested object adds the marker key
								 // *disabled* = true, and the primitive branch below still copies
								 // enabled itself as a string. Example: {jive:{enabled:false,
								 // username:u1}} yields *disabled*=true, enabled=false and
								 // username=u1.
								 if(key.equalsIgnoreCase("enabled")){
									 if(!entry.getValue().getAsBoolean()){
										 logInfo(attName, "false");
										 _returnMap.put("*disabled*", new Boolean(true));
									 }
								 }
								 if(entry.getValue() instanceof JsonPrimitive){
									 value = entry.getValue().getAsString();
									 if (!isNullOrEmpty(key) && value != null) {
										 logInfo(key, value);
										 _returnMap.put(key, value);
									 }
								 } else if(entry.getValue() instanceof JsonObject){
									 // A second level of nesting is flattened as well, but only
									 // its primitive values are kept; deeper objects and arrays
									 // there are dropped.
									 JsonObject innerJson = entry.getValue().getAsJsonObject();
									 if (innerJson != null) {
										 Set<Map.Entry<String, JsonElement>> innerMap = innerJson.entrySet();
											for (Map.Entry<String, JsonElement> innerEntry : innerMap) {
												String innerKey = innerEntry.getKey();
												Object innerValue = null;
												if(innerEntry.getValue() instanceof JsonPrimitive) {
													 innerValue = innerEntry.getValue().getAsString();
												}
												if (!isNullOrEmpty(innerKey) && innerValue != null) {
													logInfo(innerKey, innerValue);
													_returnMap.put(innerKey, innerValue);
												}
											}
				                    } 
								 }  else if(entry.getValue() instanceof JsonArray){
									 // Arrays nested inside an object become label-keyed entries
									 // through convertJsonArrayToMap, the same as top-level
									 // arrays.
									 Map<String, String> arrayMap = convertJsonArrayToMap(entry.getValue());
					                  if (!isEmpty(arrayMap))
					                  {
					                	for (Map.Entry<String, String> arrayEntry : arrayMap.entrySet()) {
					                      String keyStr = arrayEntry.getKey();
					                      String valueStr = arrayEntry.getValue();
					                      logInfo(keyStr, valueStr);
					                      _returnMap.put(keyStr, valueStr);
					                    }
					                  }
								 }
							}
					    } else if (attVal instanceof JsonArray) {
					        // Top-level arrays are flattened through convertJsonArrayToMap, keyed
					        // by each element's label or by type-prefixed field names.
					        Map<String, String> map = convertJsonArrayToMap(attVal);
					        if (!isEmpty(map)) {
					          for (Map.Entry<String, String> entry : map.entrySet()) {
					            String key = entry.getKey();
					            String value = entry.getValue();
					            logInfo(key, value);
					            _returnMap.put(key, value);
					          }
					        }
					    } else if (attName.equals(JIVE_UPDATED) || attName.equals(JIVE_PUBLISHED)) {
					        // The pattern expects milliseconds and a numeric zone offset; a value
					        // in any other form throws ParseException, which the outer catch turns
					        // into a logged error and a partly filled map.
					        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					        Date dateVal = dateFormat.parse(_userMap.get(attName).getAsString());
					        if (dateVal != null) {
					          logInfo(attName, dateVal);
					          _returnMap.put(attName, dateVal);
					        }
					    } else {
					        // Any other primitive is stored as its string form; blank strings are
					        // omitted.
					        String val = _userMap.get(attName).getAsString();
					        if (!isNullOrEmpty(val)) {
					          logInfo(attName, val);
					          _returnMap.put(attName, val);
					        }
					    }
					
					}
				}
			}
		} catch (Exception e) {
			// A failure stops the walk but is only logged; the caller gets whatever was added
			// before it, and never null.
			if (log.isErrorEnabled())
				log.error("Exception occured while parsing Json object to Map "
						+ e.getMessage());
		}
		return _returnMap;
	}

	/**
	 * Debug-only trace of each value added; callers pass strings as well as Date and Boolean
	 * values.
	 */
	private void logInfo(String attName, Object val) {
		if (log.isDebugEnabled()) {
			log.debug("Adding attribute " + attName + " with value " + val
					+ " to resource map ");
		}
	}

	/**
	 * Method to convert json array to HashMap
	 * @param attVal
	 * @return
	 */
	private HashMap<String, String> convertJsonArrayToMap(Object attVal) {
		
		// Each element is cast to JsonObject and is read by its value field. A primitive value is
		// keyed by jive_label, so {jive_label:Title, value:V} gives Title=V. Null values and array
		// values are skipped.
		JsonArray jarray = (JsonArray) attVal;
		HashMap<String, String> _attMap = new HashMap<String, String>();
		for (int i = 0; i < jarray.size(); i++) {
			JsonObject obj = (JsonObject) jarray.get(i);
			Object val, label;
			label = obj.get("jive_label");
			val = obj.get("value");
			
			if (!(val == null || obj.get("value").isJsonNull() || val instanceof JsonArray)) {
				String _val = null;	
				if(val instanceof JsonPrimitive){
				 _val = ((JsonPrimitive)val).getAsString();
				if (!isNullOrEmpty(_val.toString()) && !isNullOrEmpty(_val)) {
					// label.toString() keeps the JSON quotes, so they are removed to get the plain
					// key.
					_attMap.put(label.toString().replaceAll("\"", ""), _val);
				}
				} else if(val instanceof JsonObject){
					// Object values are flattened with the element's type as a prefix. Example:
					// type work with value {streetAddress: A\nB, locality: L, formatted: F} gives
					// work_street_1=A, work_street_2=B and work_locality=L; formatted is skipped,
					// and an element without a type contributes nothing.
					JsonObject innerJson = (JsonObject) (val);
					if (innerJson != null) {
						 Set<Map.Entry<String, JsonElement>> innerMap = innerJson.entrySet();
						 for (Map.Entry<String, JsonElement> innerEntry : innerMap) {
								String innerKey = innerEntry.getKey();
								if(innerKey!=null && innerKey.toString().equals("streetAddress")) {
									// Street lines are split on newlines and numbered from 1, and
									// blank lines are skipped without using up a number; this
									// mirrors how prepareJSonRequestForAccount joins work_street_1
									// and work_street_2.
									String[] streetAddress = ((JsonPrimitive)innerEntry.getValue()).getAsString().split("\n");
									int count = 0;
									for(String str : streetAddress ){
										if(!isNullOrEmpty(str) && obj.get("type")!=null){
											_attMap.put(obj.get("type").getAsString()+"_street_"+(++count),str);
										}
									}
								} else if(innerKey!=null && !innerKey.toString().equals("formatted")) {
									_val = ((JsonPrimitive)innerEntry.getValue()).getAsString();
									if (!isNullOrEmpty(innerKey) && !isNullOrEmpty(_val) && obj.get("type")!=null) {
										_attMap.put(obj.get("type").getAsString()+"_"+innerEntry.getKey().toString().replaceAll("\"", ""), _val);
									}
								}
						 }
					}
				}
					
			}
		}
		return _attMap;
	}

	/** 
	 * Create - Create an object with the given native identifier. The objects
	 * Map may contain other key/values from the schema besides the identifier
	 * as well. This is passed as one result includes other attributes.
	 * 
	 * @return Result The result of the operation.
	 * @throws ObjectAlreadyExistsException If object with given ID already exists.
	 * @throws ConnectorException if creation fails.
	 *  
	 */
	public Result create(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectAlreadyExistsException {

		// Splits the items into group ids, held back for membership calls once the object exists,
		// and attributes for the create body. String values pass through, Map values become nested
		// JsonObjects, and List values are normalized with getAsList.
		Result result = new Result(Result.Status.Committed);
		RestApi _restApi=null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		List<String> groupIds = null;
		ArrayList<String> returnGroupIds = null;
		try {
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
				if (name.equals(JIVE_ATT_GROUPS)) {
					if (groupIds == null) {
						groupIds = new ArrayList<String>();
					}
					if (returnGroupIds == null) {
						returnGroupIds = new ArrayList<String>();
					}
					if (value instanceof String) {
						groupIds.add(value.toString());
					} else if(value instanceof List) {
						// A List value replaces any ids gathered from earlier String items of the
						// same name.
						groupIds = (List<String>) value;
					}
				} else {
					if (value instanceof String) {
						attrMap.put(name, value);
					} else if(value instanceof Map){
						Map<String, Object> _map = (Map<String, Object>) value;
						JsonObject json = prepareJSonRequest(_map);
						attrMap.put(name, json);
					} else if(value instanceof List){
						List values = getAsList(value);
						attrMap.put(name, values);
					} else {
						attrMap.put(name, value);
					}
				}
			}
			CreateRequest createRequest = null;
			JsonObject jsonObj = null;
			// An item list holding only groups, or nothing, leaves attrMap empty and is rejected
			// before any network call.
			if (isEmpty(attrMap)) {
				throw new ConnectorException("Mandatory field information required for Create operation is not specified.");
			} else if ("account".equals(getObjectType())) {
				// Accounts need the nested layout from prepareJSonRequestForAccount, while groups
				// are sent as a flat object. The schema set here is used to convert the response.
				jsonObj = prepareJSonRequestForAccount(attrMap);
				createRequest = new CreateRequest(JIVE_USER_SERVICE,
						jsonObj);
				schema = config.getSchema("account");
			} else if ("group".equals(getObjectType()) ) {
				jsonObj = prepareJSonRequest(attrMap);
				createRequest = new CreateRequest(JIVE_GROUP_SERVICE,
						jsonObj);
				schema = config.getSchema("group");
			} else {
				if (log.isErrorEnabled()) 
					log.error("JIVE Connector supports User and securityGroup creation only.");
				throw new ConnectorException("JIVE Connector supports User and securityGroup creation only.");
			}
			
			_restApi = getRestService();
			CreateResponse createResponse = _restApi.create(createRequest, "");
			String[] errors = createResponse.getErrors();
			// Errors reported in the response body become an exception so that the catch block
			// reports them; warnings are kept for the Result.
			if (errors.length > 0) {
				throw new Exception("Error occured while creating "
						+ getObjectType() +" . "+
						errors[0]);
			}
			String[] warnings = createResponse.getWarnings();
			JsonObject json = createResponse.getObjectFromRoot();
			Map<String, Object> _objectMap = convertJsonUserObjectTOMap(json, schema);
			// Memberships can only be added once the new account's id is known from the response,
			// so they follow the create call. Groups are added one at a time, and the first
			// failure stops the rest with a ConnectorException.
			if (_objectMap != null && groupIds != null
					&& groupIds.size() > 0 && "account".equals(getObjectType())) {
				String userID = _objectMap.get(JIVE_ATT_ID).toString();
				if (userID != null) {
					for (String groupId : groupIds) {
						try {
							addGroup(userID, groupId, _restApi);
							returnGroupIds.add(groupId);
						} catch (Exception e) {
							if (log.isErrorEnabled())
								log.error("Error occurred during Add Entitlement in create user [ "
										+ userID
										+ " ] with group ID [ "
										+ groupId
										+ " ]");
							throw new ConnectorException(
									"Error occurred during Add Entitlement in create user [ "
											+ userID
											+ " ] with group ID [ "
											+ groupId + " ]");
						}
					}
					if (returnGroupIds != null && returnGroupIds.size() > 0)
						_objectMap.put(JIVE_ATT_GROUPS, returnGroupIds);
					// Records the new account's groups in the shared cache so that a read within
					// the cache lifetime sees them without a rebuild.
					Map<String, List<String>> cache = getCache();	
					if (cache != null) {
						cache.put(_objectMap.get(JIVE_ATT_ID).toString(), (List<String>) _objectMap.get(JIVE_ATT_GROUPS));
					}
				}
			}
			if (!isEmpty(_objectMap)) {
				result.setObject(_objectMap);
				result.setStatus(Result.Status.Committed);
			}
			if (warnings.length > 0) {
				result.setMessages(Arrays.asList(warnings));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Error occurred during creation of JIVE "
						+ getObjectType() +". "+e.getMessage());
			// Network-level failures, as classified by shouldRetry, produce a Retry result instead
			// of an exception.
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			}
			String exceptionString = getExceptionString(e);
			// One known error code from the service is replaced by readable text.
			if("api.core.v3.error.missing_password".equals(exceptionString))
				exceptionString="Missing Password";
			throw new ConnectorException(
					"Error occurred during creation of JIVE "
							+ getObjectType() +": "+exceptionString);
		} finally {
			release(_restApi);
		}
		return result;
	}
	
	
	/** 
	 * add group associaton for JIVE
	 * @param personId
	 * @param groupId
	 * @param _restApi
	 * @throws Exception
	 */
	private void addGroup(String personId, String groupId, RestApi _restApi)
			throws Exception {
		// Adds a membership by posting, to /securityGroups/<groupId>/members, a JSON array holding
		// the person's full URI from buildPersonURI.
		try {
			CreateRequest createRequest = new CreateRequest(JIVE_GROUP_SERVICE+"/" + groupId
					+ JIVE_TYPE_MEMBERS, buildPersonURI(personId, _restApi));
			_restApi.create(createRequest, "");
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/** 
	 * remove a group associaton for JIVE
	 * @param personId
	 * @param groupId
	 * @param _restApi
	 * @throws Exception
	 */
	private void removeGroup(String personId, String groupId, RestApi _restApi)
			throws Exception {
		// Removes a membership with DELETE on /securityGroups/<groupId>/members/<personId>; the
		// response is not examined, and only a thrown exception counts as failure.
		DeleteResponse deleteResponse = null;
		try {
			DeleteRequest deleteRequest = new DeleteRequest(
					JIVE_GROUP_SERVICE+"/" + groupId + JIVE_TYPE_MEMBERS + "/" + personId);

			deleteResponse = _restApi.delete(deleteRequest, "");
		} catch (Exception e) {
			throw e;
		}
	}
	
	/** 
	 * construct URI object
	 * @param personId
	 * @param _restApi
	 * @return JsonArray
	 */
	private JsonArray buildPersonURI(String personId, RestApi _restApi) {
		// Builds a single URI string from the configured host, the client's context path, the
		// version and /people/<id>. Example: person 42 with version v3 gives host + "/" + context
		// path + "v3/people/42".
		JsonElement jsonElem = null;
		JsonArray jsonArray = new JsonArray();
		String _url = getRequiredString(JIVE_URL);
		String contextURL = _restApi.getContextURL();
		String jiveAPIVersion = getString(CONFIG_JIVE_WSAPI_VERSION);

		if (isNullOrEmpty(jiveAPIVersion)) {
			jiveAPIVersion = JIVE_DEFAULT_VERSION;
		}

		if (isNullOrEmpty(_url) || isNullOrEmpty(contextURL)
				|| isNullOrEmpty(jiveAPIVersion)) {
			if (log.isErrorEnabled())
				log.error("Error occurred while bulding URI for Person ID[ "
						+ personId + " ]");
			throw new ConnectorException(
					"Error occurred while bulding URI for Person ID[ "
							+ personId + " ]");
		}
		jsonElem = new JsonPrimitive(_url + "/" +
			 					contextURL + jiveAPIVersion + "/" +
			 					JIVE_USER + "/" + personId);
		jsonArray.add(jsonElem);
		return jsonArray;
	}

	/** 
	 * Update - Update an object with the given native identifier and the given
	 * changes.
	 * 
	 *  @throws ConnectorException 
	 *  @throws ObjectNotFoundException 
	 */
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {

		// Works from a full current snapshot: read supplies every mapped attribute, plus the
		// cached groups for accounts, the items are applied on top, and the whole map is sent back
		// with PUT. Group changes are carried out at once, one group at a time through addGroup
		// and removeGroup, before the PUT.
		Result result = new Result(Result.Status.Committed);
		RestApi _restApi = null;
		Map<String, Object> _objectMap = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		ArrayList<String> addedGroupIds = null;
		ArrayList<String> removedGroupIds = null;

		if (log.isDebugEnabled()) {
			log.debug("Trying to update " + getObjectType() + " id - "
					+ nativeIdentifier);
		}
		try {
			// read also confirms the object exists, so a missing object raises
			// ObjectNotFoundException before any change is made; retryable read errors return
			// Retry.
			attrMap = read(nativeIdentifier);
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			} else {
				throw new ConnectorException(e);
			}
		}
		if (null == attrMap) {
			throw new ObjectNotFoundException(nativeIdentifier);
		}
		try {
			_restApi = getRestService();
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception occurred while fetching rest client. ");
		}

		if (items != null) {
			for (Item item : items) {
				String name = item.getName();
				item.getScope();
				Object value = item.getValue();
				Item.Operation op = item.getOperation();

				switch (op) {
	
					case Add: {
						// Add on groups calls addGroup for each id straight away and records it in
						// addedGroupIds; a single String or a List of ids is accepted, and the
						// first failing id aborts the whole update.
						if (name.equals(JIVE_ATT_GROUPS)) {
							if (addedGroupIds == null) {
								addedGroupIds = new ArrayList<String>();
							}
							List groups = new ArrayList();
	
							if (value instanceof String) {
								groups.add(value.toString());
							} else if (value instanceof List) {
								groups = (List) item.getValue();
							}
							if (log.isDebugEnabled()) {
								log.debug("Group/s - " + groups);
							}
							for (int i = 0; i < groups.size(); i++) {
								try {
									addGroup(nativeIdentifier,
											groups.get(i).toString(), _restApi);
									addedGroupIds.add(groups.get(i).toString());
								} catch (Exception e) {
									if (log.isErrorEnabled())
										log.error("Error occurred during Add Entitlement for user [ "
												+ nativeIdentifier
												+ " ] with group ID [ "
												+ groups.get(i).toString()
												+ " ]");
									throw new ConnectorException(
											"Error occurred during Add Entitlement for user [ "
													+ nativeIdentifier
													+ " ] with group ID [ "
													+ groups.get(i).toString()
													+ " ]");
								}
							}
						} else if(isMultiValuedAttriubte(name)){
							// For multi-valued schema attributes, Add appends the new values to
							// the current list instead of replacing it.
							List currentList = getAsList(attrMap.get(name));
							List values = getAsList(value);
							currentList.addAll(values);
							attrMap.put(name, currentList);
						} else {
							attrMap.put(name, value);
						}
						break;
					}
	
					case Remove: {
						if (name.equals(JIVE_ATT_GROUPS)) {
							if (removedGroupIds == null) {
								removedGroupIds = new ArrayList<String>();
							}
							List groups = new ArrayList();
	
							if (value instanceof String) {
								groups.add(value.toString());
							} else if (value instanceof List) {
								groups = (List) item.getValue();
							}
							if (log.isDebugEnabled()) {
								log.debug("Group/s - " + groups);
							}
							for (int i = 0; i < groups.size(); i++) {
								try {
									removeGroup(nativeIdentifier.toString(),
											groups.get(i).toString(), _restApi);
									removedGroupIds.add(groups.get(i)
											.toString());
								} catch (Exception e) {
									if (log.isErrorEnabled())
										log.error("Error occurred during Remove Entitlement for user [ "
												+ nativeIdentifier
												+ " ] and group [ "
												+ groups.get(i).toString()
												+ " ]");
									throw new ConnectorException(
											"Error occurred during Remove Entitlement for user [ "
													+ nativeIdentifier
													+ " ] and group [ "
													+ groups.get(i).toString()
													+ " ]");
								}
							}
						} else if(isMultiValuedAttriubte(name)) {
							// Remove drops matching values from a multi-valued attribute and sends
							// an empty string once none remain; single-valued attributes are set
							// to an empty string. prepareJSonRequestForAccount skips empty
							// strings, so for accounts the field is left out of the request body.
							List currentList = getAsList(attrMap.get(name));
							List values = getAsList(value);
							currentList.removeAll(values);
							if (currentList.isEmpty()) {
								attrMap.put(name, "");
							} else{
								attrMap.put(name, currentList);
							}
						} else {
							attrMap.put(name, "");
						}
						break;
					}
					// Set on groups replaces membership: every group cached for this account is
					// removed first, then each requested group is added and taken back out of
					// removedGroupIds. Example: cached [g1, g2] and Set [g2, g3] remove g1 and g2,
					// add g2 and g3, and end with removed [g1] and added [g2, g3].
					case Set: {
						if (name.equals(JIVE_ATT_GROUPS)) {
							if (removedGroupIds == null) {
								removedGroupIds = new ArrayList<String>();
							}
							
							Map<String, List<String>> cache = getCache();
							ArrayList<String> grpToRemove = null;
							// The groups to remove come from the shared cache, looked up by the
							// native identifier.
							if (cache != null && cache.containsKey(nativeIdentifier)) {
								grpToRemove = (ArrayList<String>) cache.get(nativeIdentifier);
							}
							if (grpToRemove != null && grpToRemove.size() > 0) {
								for (String grp : grpToRemove) {
									try {
										removeGroup(nativeIdentifier, grp, _restApi);
										removedGroupIds.add(grp);
									} catch (Exception e) {
										if (log.isErrorEnabled())
											log.error("Error occurred during Remove Entitlement for user [ "
													+ nativeIdentifier
													+ " ] and group [ "
													+ grp
													+ " ]");
										throw new ConnectorException(
												"Error occurred during Remove Entitlement for user [ "
														+ nativeIdentifier
														+ " ] and group [ "
														+ grp
														+ " ]");
									}
								}
							}
							if (addedGroupIds == null) {
								addedGroupIds = new ArrayList<String>();
							}
							List groups = new ArrayList();
	
							if (value instanceof String) {
								groups.add(value.toString());
							} else if (value instanceof List) {
								groups = (List) item.getValue();
							}
							if (log.isDebugEnabled()) {
								log.debug("Group/s - " + groups);
							}
							for (int i = 0; i < groups.size(); i++) {
								try {
									addGroup(nativeIdentifier,
											groups.get(i).toString(), _restApi);
									addedGroupIds.add(groups.get(i).toString());
									removedGroupIds.remove(groups.get(i).toString());
								} catch (Exception e) {
									if (log.isErrorEnabled())
										log.error("Error occurred during Add Entitlement for user [ "
												+ nativeIdentifier
												+ " ] with group ID [ "
												+ groups.get(i).toString()
												+ " ]");
									throw new ConnectorException(
											"Error occurred during Add Entitlement for user [ "
													+ nativeIdentifier
													+ " ] with group ID [ "
													+ groups.get(i).toString()
													+ " ]");
								}
							}
						} else {
							// Set on any other attribute simply overwrites the value; enable and
							// disable rely on this.
							attrMap.put(name, value);
						}
						break;
					}
	
					default:
						throw new IllegalArgumentException("Unknown operation: "
								+ op);
	
				}
			}
		}
		// An empty map returns the Committed result without sending a PUT.
		if (isEmpty(attrMap)) {
			if (log.isDebugEnabled())
				log.debug("Empty attribute map...");
			return result;
		}

		try {
			UpdateRequest updateRequest = null;
			JsonObject jsonObj = null;
			if ("account".equals(getObjectType())) {
				schema = config.getSchema("account");
				String _ref = buildRefString(JIVE_USER, nativeIdentifier);
				jsonObj = prepareJSonRequestForAccount(attrMap);
				updateRequest = new UpdateRequest(_ref, jsonObj);
			} else {
				schema = config.getSchema("group");
				String _ref = buildRefString(JIVE_GROUP, nativeIdentifier);
				jsonObj = prepareJSonRequest(attrMap);
				updateRequest = new UpdateRequest(_ref, jsonObj);
			}
			// The PUT body is the complete merged map, so attributes the items did not touch are
			// resent with their current values.
			UpdateResponse updateResponse = _restApi.updateViaPUT(
					updateRequest, "");
			String[] errors = updateResponse.getErrors();
			if (errors.length > 0) {
				throw new Exception("Error occured while update " + errors[0]);
			}
			String[] warnings = updateResponse.getWarnings();
			JsonObject json = updateResponse.getObjectNoRoot();
			if ("account".equals(getObjectType())) {
				_objectMap = convertJsonUserObjectTOMap(json,
						config.getSchema("account"));
				if (_objectMap == null) {
					throw new ObjectNotFoundException(nativeIdentifier);
				}
				boolean updatedGroup = false;
				Map<String, List<String>> cache = getCache();
				// Rebuilds the groups attribute of the returned object, since the converted PUT
				// response carries none. The list from attrMap is the one read took from the
				// cache, so adding to it also changes that cached list before the explicit
				// cache.put. Example: current [g1] and added [g2] give [g1, g2].
				if (addedGroupIds != null && addedGroupIds.size() > 0) {
					ArrayList<String> groups = (ArrayList<String>) attrMap
							.get(JIVE_ATT_GROUPS);

					if (groups != null) {
						for (String addedgroup : addedGroupIds) {
							if (!groups.contains(addedgroup)) {
								groups.add(addedgroup);
							}
						}
						_objectMap.put(JIVE_ATT_GROUPS, groups);
						updatedGroup = true;
					} else {
						// With no current groups, the added ids alone become the attribute.
						_objectMap.put(JIVE_ATT_GROUPS, addedGroupIds);
					}
					if (cache != null) {
						cache.put(_objectMap.get(JIVE_ATT_ID).toString(), (List<String>) _objectMap.get(JIVE_ATT_GROUPS));
					}
				}

				// Removals apply to the list just built when additions happened, otherwise to the
				// read snapshot; the result is written back to the cache under the account id.
				if (removedGroupIds != null && removedGroupIds.size() > 0) {
					ArrayList<String> groups = null;
					if (updatedGroup) {
						groups = (ArrayList<String>) _objectMap
								.get(JIVE_ATT_GROUPS);
					} else {
						groups = (ArrayList<String>) attrMap
								.get(JIVE_ATT_GROUPS);
					}
					if (groups != null && !groups.isEmpty()) {
						for (String removedGroup : removedGroupIds) {
							if (groups.contains(removedGroup)) {
								groups.remove(removedGroup);
							}
						}
						_objectMap.put(JIVE_ATT_GROUPS, groups);
					}	
					if (cache != null) {
						cache.put(_objectMap.get(JIVE_ATT_ID).toString(), (List<String>) _objectMap.get(JIVE_ATT_GROUPS));
					}
				}
			} else {
				// Groups are enriched again with members and administrators, as in read, so the
				// Result reflects membership after the update.
				_objectMap = convertJsonUserObjectTOMap(json,
						config.getSchema("group"));
				if (_objectMap == null) {
					throw new ObjectNotFoundException(nativeIdentifier);
				}
				String groupId = (String) _objectMap.get(JIVE_ATT_ID);
				if (!isNullOrEmpty(groupId)) {
					List<String> _returnMembersList = getMembersConnectedToGroup(
							groupId, JIVE_ATT_USERNAME, _restApi, JIVE_TYPE_MEMBERS);
					if (_returnMembersList != null) {
						_objectMap.put("members", _returnMembersList);
					}

					List<String> _returnAdminsList = getMembersConnectedToGroup(
							groupId, JIVE_ATT_USERNAME, _restApi, JIVE_TYPE_ADMINISTRATORS);
					if (_returnAdminsList != null) {
						_objectMap.put("administrators", _returnAdminsList);
					}
				}
			}
			if (!isEmpty(_objectMap)) {
				result.setObject(_objectMap);
			}
			if (warnings.length > 0) {
				result.setMessages(Arrays.asList(warnings));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Error occurred while updating JIVE "
						+ getObjectType() + " with ID[ " + nativeIdentifier
						+ " ] " + e.getMessage());
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			}
			throw new ConnectorException(
					"Error occurred while updating JIVE " + getObjectType()
							+ " " + e.getMessage());
		} finally {
			release(_restApi);
		}

		return result;
	}

	
	/**
	 * Delete - Delete an object with the given native identifier.
	 *  
	 * @throws ObjectNotFoundException If object with given ID does not exist.
	 * @throws ConnectorException If deletion fails. 
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		// Reads first, so a missing object is reported before any delete call. Other read failures
		// that are not retryable are rethrown wrapped in ConnectorException.
		RestApi _restApi = null;
		DeleteRequest deleteRequest = null;
		DeleteResponse deleteResponse = null;
		String ref = null;

		Map<String, Object> existing;

		if (log.isDebugEnabled()) {
			log.debug("Trying to delete -JIVE " + getObjectType() + " id - "
					+ nativeIdentifier);
		}
		try {
			existing = read(nativeIdentifier);
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			} else {
				throw new ConnectorException(e);
			}
		}

		if (null == existing) {
			throw new ObjectNotFoundException(nativeIdentifier);
		}

		Result result = new Result(Result.Status.Committed);

		try {
			if ("group".equals(getObjectType())) {
				ref = buildRefString(JIVE_GROUP, nativeIdentifier);
			} else if ("account".equals(getObjectType())) {
				ref = buildRefString(JIVE_USER, nativeIdentifier);
			} else {
				if (log.isErrorEnabled())
					log.error("JIVE Connector supports User and securityGroup deletion only.");
				throw new ConnectorException(
						"JIVE Connector supports User and securityGroup deletion only.");
			}
			deleteRequest = new DeleteRequest(ref);
			_restApi = getRestService();
			deleteResponse = _restApi.delete(deleteRequest, "");
			// The Result starts as Committed, so any delete call that returns without throwing
			// counts as success.
			if (null == deleteResponse) {
				result.setStatus(Result.Status.Committed);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Error occurred during deletion of JIVE Object with ID["
						+ nativeIdentifier + "]" + e.getMessage());
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			}
			throw new ConnectorException(
					"Error occurred during deletion of JIVE Object: "
							+ e.getMessage());
		} finally {
			release(_restApi);
		}

		return result;
	}
	
	
	/** 
	 * Enable a JIVE account
	 */
	public Result enable(String id, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException,
			UnsupportedOperationException {

		// Sends a single Set of enabled=true through update, so a missing account raises
		// ObjectNotFoundException and network failures can return Retry.
		List<Item> disableRequestList = new ArrayList<Item>();
		Item disableRequest = new Item(JIVE_USER_ENABLED, Item.Operation.Set, "true");
		disableRequestList.add(disableRequest);
		return update(id, disableRequestList);
	}

	/** 
	 * Disable JIVE account
	 */
	public Result disable(String id, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException,
			UnsupportedOperationException {

		// Works the same as enable but with the string false; prepareJSonRequestForAccount writes
		// it into the jive object as a string property.
		List<Item> disableRequestList = new ArrayList<Item>();
		Item disableRequest = new Item(JIVE_USER_ENABLED, Item.Operation.Set,
				"false");
		disableRequestList.add(disableRequest);

		return update(id, disableRequestList);
	}
	
	/** Builds _ref for the particular request type  **/
	private String buildRefString(String refObject, String nativeIdentifier) {
		// Example: (people, 42) gives /people/42. A blank object or identifier leaves _ref null
		// and raises ConnectorException, so callers never receive a partial path.
		String _ref = null;

		if (!isNullOrEmpty(refObject) && !isNullOrEmpty(nativeIdentifier))
			_ref = "/" + refObject + "/" + nativeIdentifier;

		if (isNullOrEmpty(_ref))
			throw new ConnectorException(
					"Unable to construct _ref object for get/update/delete operations");
		return _ref;
	}
	
	/**
	 * Decides whether Retry has to be sent for the exceptions during
	 * create/update/delete: retry for SocketException, TimeoutException or
	 * SSLPeerUnverifiedException.
	 * 
	 * @Return <code>true</code> to retry
	 * 
	 */
	boolean shouldRetry(Exception e) {
		// Only one level is examined: the direct cause when there is one, otherwise the exception
		// itself. A ConnectorException wrapping a SocketException is retried, but one whose cause
		// wraps the SocketException a level deeper is not.
		boolean ret = false;
		Throwable th;
		// see if the cause is set
		th = e.getCause();

		if (null == th) {
			// just check the exception itself
			th = e;
		}
		if (th instanceof SocketException
				|| th instanceof TimeoutException
				|| th instanceof SSLPeerUnverifiedException) {
			ret = true;
		}

		return ret;
	}
	

	/**
	 *  Method to convert attribute Map to JSonObject for all objects which are not accounts
	 * @param attrMap
	 * @return
	 */
	private JsonObject prepareJSonRequest(Map<String, Object> attrMap) {
		/**
		 * For all the objects other than Account the map
		 * attrMap is directly converted into JsonObject so that request to be
		 * sent to JIVE server can be prepared.
		 */
		JsonObject newJiveEntity = new JsonObject();
		// Converts each entry by runtime type: strings and booleans become properties, lists
		// become arrays, maps recurse, and JsonObjects are embedded as they are. Date values and
		// other types are left out of the body, and blank keys are skipped.
		for (String str : attrMap.keySet()) {
			Object val = attrMap.get(str);
			String value;
			if (!isNullOrEmpty(str)) {
				if (val != null && val instanceof String) {
					value = (String) val;
					logInfo(str, value);
					newJiveEntity.addProperty(str, value);
				} else if (val != null && val instanceof List) {
					JsonArray jsonArray = getJsonArrayFromList(val);
					newJiveEntity.add(str, jsonArray);
				} else if (val != null && val instanceof Map) {
					newJiveEntity.add(str, prepareJSonRequest((Map<String, Object>) val));
				} else if (val != null && val instanceof JsonObject) {
					newJiveEntity.add(str, (JsonObject) val);
				} else if (val != null && val instanceof Boolean) {
					newJiveEntity.addProperty(str, (Boolean) val);
				} else if (val != null && val instanceof Date) {
					continue;
				} else {
					if (log.isWarnEnabled())
						log.warn("Cannot convert data type of " + str
								+ " to JsonObject");
					continue;
				}
			}
		}
		return newJiveEntity;
	}

	/**
	 *  Method to convert attribute Map to JSonObject for Accounts
	 * @param attrMap
	 * @return
	 * @throws ConnectorException
	 */
	private JsonObject prepareJSonRequestForAccount(Map<String, Object> attrMap) throws ConnectorException{
		/**
		 * In Account object certain fields are arranged in nested structure and
		 * hence special handling is required.Nested structures are jive,
		 * name,addresses, emails and phoneNumbers.
		 */
		JsonObject newJiveEntity = new JsonObject();
		// Routes each flat attribute into the nested layout: emails and phoneNumbers arrays, a
		// jive object, a name object, and an addresses array with work and home entries. Null and
		// empty-string values are skipped, which is how Remove leaves a field out, and keys that
		// match no rule, other than location, are dropped.
		JsonObject j2 = null;
		JsonObject j3 = null;
		JsonObject newJiveEntity2 = new JsonObject();
		JsonObject newJiveEntity3 = new JsonObject();
		JsonArray jsonArray2 = null;
		JsonArray jsonArrayForProfileAtt = null;
		JsonArray jsonArrayForEmails = new JsonArray();
		JsonArray jsonArrayForPhoneNumbers = new JsonArray();
		JsonObject j4 = null, j5 = null;
		String homeStreetAddress = null, workStreetAddress = null;

		for (String str : attrMap.keySet()) {
			Object val = attrMap.get(str);
			if (val == null || (val.equals("")))
				continue;

			// Email is marked primary and Alternate Email is appended to the same array; the array
			// is re-added after each addition, so emails holds both whichever key comes first.
			if (str.equals("Email")) {
				JsonObject j1 = new JsonObject();
				j1.addProperty("value", val.toString());
				j1.addProperty("jive_label","Email");
				j1.addProperty("primary", true);
				jsonArrayForEmails.add(j1);
				newJiveEntity.add("emails", jsonArrayForEmails.getAsJsonArray());
			
			} else if (str.equals("Alternate Email")) {
				JsonObject j1 = new JsonObject();
				j1.addProperty("value", val.toString());
				j1.addProperty("jive_label","Alternate Email");
				jsonArrayForEmails.add(j1);
				newJiveEntity.add("emails", jsonArrayForEmails.getAsJsonArray());
			} else if (str.equals("Phone Number")) {
				JsonObject j6 = new JsonObject();
				j6.addProperty("value", val.toString());
				j6.addProperty("jive_label","Phone Number");
				j6.addProperty("primary", true);
				jsonArrayForPhoneNumbers.add(j6);
				newJiveEntity.add("phoneNumbers", jsonArrayForPhoneNumbers.getAsJsonArray());
			}else if (str.equals("Mobile Phone Number")) {
				JsonObject j6 = new JsonObject();
				j6.addProperty("value", val.toString());
				j6.addProperty("jive_label","Mobile Phone Number");
				j6.addProperty("type", "mobile");
				jsonArrayForPhoneNumbers.add(j6);
				newJiveEntity.add("phoneNumbers", jsonArrayForPhoneNumbers.getAsJsonArray());
			}
			else if (JIVE_JIVE_ATTR.contains(str)) {
				// The schema name *password* is written as the plain property password inside the
				// jive object.
				if("*password*".equalsIgnoreCase(str))
				{
					str="password";
				}
				if (j2 == null) {
					j2 = new JsonObject();
					j2.addProperty(str, val.toString());
				} else
					j2.addProperty(str, val.toString());
			} else if (JIVE_NAME_ATTR.contains(str)) {
				if (j3 == null) {
					j3 = new JsonObject();
					j3.addProperty(str, val.toString());
				} else
					j3.addProperty(str, val.toString());
			} else if (JIVE_WORK_ADDRESS_ATTR.contains(str)) {
				String str1;
				// The two street lines are joined with a newline in whatever order HashMap
				// iteration yields them. Example: work_street_2=B first gives \nB, then
				// work_street_1=A rewrites it to A\nB by stripping the old newline; work_street_1
				// alone gives A\n.
				if (str.equals("work_street_1")) {
					if (workStreetAddress != null) {
						String newStr = workStreetAddress;
						workStreetAddress = val.toString() + "\n";
						workStreetAddress = workStreetAddress
								+ newStr.replaceAll("\n", "");
					} else
						workStreetAddress = val.toString() + "\n";
					if (j4 == null) {
						j4 = new JsonObject();
					}
					continue;
				} else if (str.equals("work_street_2")) {
					if (workStreetAddress == null)
						workStreetAddress = "\n";
					workStreetAddress = workStreetAddress + val.toString();
					if (j4 == null) {
						j4 = new JsonObject();
					}
					continue;
				} else {
					// Other address keys lose their prefix, so work_locality becomes locality
					// inside the work value object.
					str1 = str.replace("work_", "");
					if (jsonArray2 == null) {
						jsonArray2 = new JsonArray();
					}
					if (j4 == null) {
						j4 = new JsonObject();
						j4.addProperty(str1, val.toString());
					} else
						j4.addProperty(str1, val.toString());
				}
			} else if (JIVE_HOME_ADDRESS_ATTR.contains(str)) {
				String str1;
				if (str.equals("home_street_1")) {
					if (homeStreetAddress != null) {
						String newStr = homeStreetAddress;
						homeStreetAddress = val.toString() + "\n";
						homeStreetAddress = homeStreetAddress
								+ newStr.replaceAll("\n", "");
					} else
						homeStreetAddress = val.toString() + "\n";
					if (j5 == null) {
						j5 = new JsonObject();
					}
					continue;
				} else if (str.equals("home_street_2")) {
					if (homeStreetAddress == null)
						homeStreetAddress = "\n";
					homeStreetAddress = homeStreetAddress + val.toString();
					if (j5 == null) {
						j5 = new JsonObject();
					}
					continue;
				} else {
					str1 = str.replace("home_", "");
					jsonArray2 = new JsonArray();
					if (j5 == null) {
						j5 = new JsonObject();
						j5.addProperty(str1, val.toString());
					} else {

						j5.addProperty(str1, val.toString());
					}
				}
			} else if (JIVE_JIVE_PROFILE_ATTR.contains(str)) {
				// Profile attributes become label/value pairs, so Title=T gives {value:T,
				// jive_label:Title}.
				if (jsonArrayForProfileAtt == null) {
					jsonArrayForProfileAtt = new JsonArray();

				}
				JsonObject jsonObjectForProfileAtt = new JsonObject();
				jsonObjectForProfileAtt.addProperty("value", val.toString());
				jsonObjectForProfileAtt.addProperty("jive_label", str);
				jsonArrayForProfileAtt.add(jsonObjectForProfileAtt);
			} else if (str.equals("location")) {
				newJiveEntity.addProperty(str, val.toString());
			}
		}

		// Profile entries are attached inside the jive object, so they reach the body only when at
		// least one jive attribute is present.
		if (j2 != null) {
			if (jsonArrayForProfileAtt != null) {
				j2.add("profile", jsonArrayForProfileAtt);
			}
			newJiveEntity.add("jive", j2);
		}
		if (j3 != null)
			newJiveEntity.add("name", j3);
		// An address entry is emitted when any of its keys was seen, with the street text, if any,
		// added last as streetAddress. Work comes before home in the addresses array.
		if (j4 != null) {
			if (workStreetAddress != null)
				j4.addProperty("streetAddress", workStreetAddress);
			newJiveEntity2.add("value", j4.getAsJsonObject());
			newJiveEntity2.addProperty("jive_label", "Address");
			newJiveEntity2.addProperty("type", "work");
			if (jsonArray2 == null) {
				jsonArray2 = new JsonArray();
			}
			jsonArray2.add(newJiveEntity2);
		}
		if (j5 != null) {
			if (homeStreetAddress != null)
				j5.addProperty("streetAddress", homeStreetAddress);
			newJiveEntity3.add("value", j5.getAsJsonObject());
			newJiveEntity3.addProperty("jive_label", "Home Address");
			newJiveEntity3.addProperty("type", "home");
			if (jsonArray2 == null) {
				jsonArray2 = new JsonArray();
			}
			jsonArray2.add(newJiveEntity3);
		}
		if (jsonArray2 != null)
			newJiveEntity.add("addresses", jsonArray2.getAsJsonArray());

		return newJiveEntity;
	}

	
	/**
	 *  creates headers for rest calls
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception
	 */
	private List<Header> createJiveHeaders(String username, String password)
			throws Exception{
		// Produces a JSON content-type header and a Basic authorization header computed from the
		// credentials; the empty HttpGet only fills the authenticate parameter and is never sent.
		List<Header> headers = new ArrayList<Header>();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				username, password);
		HttpGet httpGet;
		httpGet = new HttpGet();

		@SuppressWarnings("deprecation")
		BasicScheme bs = new BasicScheme();
		Header auth = bs.authenticate(creds, httpGet, null);

		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(auth);
		return headers;
	}
	
	/**
	 * Returns Json Array from a List Object
	 * @param val
	 * @return
	 */
	private JsonArray getJsonArrayFromList(Object val){
		// Round-trips the list through Gson text to obtain a JsonArray; generics are erased, so
		// elements are serialized by their actual types despite the List<String> cast.
		Gson gson = new Gson();
		String json = gson.toJson((List<String>) val);
		JsonParser parser = new JsonParser();
		return parser.parse(json).getAsJsonArray();
	}
	
	/**
	 * check for multivalued attributes
	 * @param attrName
	 * @return
	 */
	private boolean isMultiValuedAttriubte(String attrName) {
		// Uses getSchema() rather than the schema field set by the operations; an attribute absent
		// from the schema, or a missing schema, counts as single-valued.
		boolean multi = false;
		Schema schema = getSchema();
		
		if (null != schema) {
			Schema.Attribute attr = null;
			for (Schema.Attribute current : schema.getAttributes()) {
				if (attrName.equals(current.getName())) {
					attr=current;
					break;
				}
			}
			if (null != attr) {
				multi = attr.isMulti();
			}
			return multi;
		}
		return multi;
	}
	
	/**
	 * checks if a string is null or Empty
	 * @param str
	 * @return
	 */
	public static boolean isNullOrEmpty( String str )
	{
		// Whitespace-only strings count as empty, so three spaces return true.
		if ( str == null ){
			return true;
		}else{
			return ( str.trim().length() == 0 );
		}
	}
	
	/**
	 * checks if the collection is empty
	 * @param collection
	 * @return
	 */
	public static boolean isEmpty( Collection collection ) {
		return (collection!=null) ? collection.isEmpty() : true;
	}
	
	/**
	 * checks if the map is empty
	 * @param map
	 * @return
	 */
	public static boolean isEmpty( Map map ) {
		return (map!=null) ? map.isEmpty() : true;
	}
	
	/**
	 * internal class for timed cache
	 *  
	 */
	static class TimedCache{
		/**
		 * Process-wide holder of the map from account id to group ids, shared by every connector
		 * instance through the static cache field. cacheInitTime marks the last refill, and
		 * cacheTimeout is in minutes.
		 */
		private Date cacheInitTime;
		private Map<String, List<String>> accGrpMembershipMap;
		private long cacheTimeout;
		private static TimedCache cache;
		
		private TimedCache() {
		}
		
		/**
		 * Configures a fresh instance with a null map and the current time as its start; isTimeout
		 * treats the null map as expired, so the first getCache fills it.
		 */
		private TimedCache(long timeout) {
			this.cache = new TimedCache();
			this.cache.accGrpMembershipMap = null;
			this.cache.cacheInitTime = new Date();
			this.cache.cacheTimeout = timeout;
		}

		public long getTimeout() {
            return cacheTimeout;
        }
		
		
		public void setTimeout(long timeout) {
            this.cacheTimeout = timeout;
        }
		
		private void setAccGrpMembershipMap(Map<String, List<String>> accGrpMembershipMap) {
			this.cache.accGrpMembershipMap =accGrpMembershipMap;
		}
		
		private Map<String, List<String>> getAccGrpMembershipMap() {
			return this.accGrpMembershipMap;
		}
		
		/**
		 * Double-checked creation under the class lock makes concurrent first callers share one
		 * instance. The timeout argument only matters on that first call; getCache pushes later
		 * changes through setTimeout.
		 */
		private static TimedCache getInstance(long timeout) {
			if (cache == null) {
				synchronized (TimedCache.class) {
					if (cache == null) {
						// the constructor stores the new instance in the static cache field
						new TimedCache(timeout);
						if (log.isDebugEnabled())
							log.debug("TimedCache has been inisialized with hashcode : [ "+ cache.hashCode()+ " ] at " + cache.cacheInitTime);
					}
				}
			}
			return cache;
		}
		// Method to check timeout
		private boolean isTimeout() {
			if (cacheInitTime != null) {
				// Elapsed time is truncated to whole minutes before the comparison. Example with
				// cacheTimeout 60: after 59.9 minutes the value is 59 and the cache stays; at 60
				// minutes it expires. A null map also counts as expired.
				if ((((System.currentTimeMillis() - cacheInitTime.getTime()) / (1000 * 60)) >= cacheTimeout)|| accGrpMembershipMap == null) {
					if (log.isDebugEnabled())
						log.debug("TimedCache timeout has been occurred at " + cacheInitTime);
					return true;
				}
			} else {
				if (log.isErrorEnabled())
					log.error(" Exception in isTimeout Account-Group cache never initialised. ");
				throw new ConnectorException(" Exception in isTimeout Account-Group cache never initialised. ");
			}
			return false;
		}
		
	}
	
	// Returns the Account-Group cache, refilling it when it has timed out
	private Map<String, List<String>> getCache() {
		// Every call gets the singleton, applies the currently configured timeout and refills when
		// isTimeout says so. On a refill after expiry the old map is dropped first and the start
		// time is reset afterwards; the very first fill keeps the start time set at construction.
		long timeout = getInt(JIVE_CACHE_TIMEOUT, JIVE_DEFAULT_CACHE_TIMEOUT);
		timedCache = TimedCache.getInstance(timeout);
		if (log.isDebugEnabled() && timedCache != null)
			log.debug("TimedCache has been used with hashcode : [ "
					+ timedCache.hashCode() + " ] at " + new Date());

		if (timedCache != null && timeout != timedCache.getTimeout()) {
			timedCache.setTimeout(timeout);
		}

		if (timedCache != null && timedCache.isTimeout()) {
			if (timedCache.getAccGrpMembershipMap() == null) {
				fillTimedCache();
				return timedCache.getAccGrpMembershipMap();
			}else{
				timedCache.setAccGrpMembershipMap(null);
				fillTimedCache();
				timedCache.cacheInitTime.setTime(System.currentTimeMillis());
				return timedCache.getAccGrpMembershipMap();
			}
		} else{
			return timedCache.getAccGrpMembershipMap();
		}
	}
	
	/**
	 * Method to refresh Account-Group Cache
	 */
	private void fillTimedCache() {
		if (log.isDebugEnabled()) {
			log.debug("Filling Account-Group cache [ " + timedCache.hashCode()
					+ " ]");
		}
		// Builds the inverse membership map by paging through all groups 100 at a time and
		// collecting each group's member ids with getMembersConnectedToGroup. Example: g1 has
		// members u1 and u2 and g2 has u1, giving u1=[g1, g2] and u2=[g1].
		Map<String, List<String>> accGrpMembershipMap = new HashMap<String, List<String>>();
		Integer startIndex = null;
		RestApi _restApi = null;
		try {
		while(true){
			JiveQueryRequest jiveRequestForGrpConn = new JiveQueryRequest(
					JIVE_GROUP);
			jiveRequestForGrpConn.setPageSize(JIVE_DEFAULT_PAGE_SIZE);
			jiveRequestForGrpConn.setStart(startIndex != null ? startIndex : 0);
			JiveQueryResponse queryResponse =null;
			try {
				// One client is opened lazily and reused for all group and member queries, then
				// closed in the finally block.
				if (_restApi == null) {
					_restApi = getRestService();
				}
				queryResponse = _restApi.queryForJive(jiveRequestForGrpConn,
						"");
				startIndex = getStartIndex(queryResponse, startIndex ,jiveRequestForGrpConn.getPageSize());
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Exception occured during creating Account-Group connection cache "
							+ e.getMessage());
				// A failed query aborts the refill with ConnectorException; the new map is stored
				// only after every page has succeeded.
				throw new ConnectorException(
						"Exception occured during creating Account-Group connection cache "
								+ e.getMessage());
			}
			
			for (JsonElement result : queryResponse.getResults()) {
				JsonObject _jsonObject = result.getAsJsonObject();
				if (_jsonObject.get(JIVE_ATT_ID) != null) {
					// The id is taken through toString, so JSON string quotes are removed to match
					// the ids used by member lookups and reads.
					String groupId = _jsonObject.get(JIVE_ATT_ID).toString()
							.replaceAll("\"", "");
					if (!isNullOrEmpty(groupId)) {
						List<String> _returnMembersList = getMembersConnectedToGroup(
								groupId, JIVE_ATT_ID, _restApi, JIVE_TYPE_MEMBERS);
						if (_returnMembersList != null) {
							for (String member : _returnMembersList) {
								if (accGrpMembershipMap.get(member) == null) {
									List<String> grpList = new ArrayList<String>();
									grpList.add(groupId);
									accGrpMembershipMap.put(member, grpList);
								} else {
									List<String> grpList = accGrpMembershipMap
											.get(member);
									grpList.add(groupId);
									accGrpMembershipMap.put(member, grpList);
								}
							}
						}
					}
				}
			}
			if(startIndex==null){
			 break;
			}
		}
		} finally {
			release(_restApi);
		}
		
		timedCache.setAccGrpMembershipMap(accGrpMembershipMap);
		if (log.isDebugEnabled()) {
			log.debug("Account-Group cache has been reloaded [ "
					+ timedCache.hashCode() + " ]");
			log.debug(timedCache.getAccGrpMembershipMap());
		}
		
	}
	
	/**
	 * construct Error String from Exception object
	 * @param exception
	 * @return
	 */
	private String getExceptionString(Exception exception){
		// Turns an exception into user-facing text. A 401 in the cause message gives a
		// bad-credentials note, and a 404 in the cause or a 463 in the exception message gives a
		// hint to check the URL. Otherwise the message is parsed as JSON into Error, returning its
		// nested error message or its own message; any parse failure, a non-JSON message included,
		// returns the raw message.
		Gson gson = new Gson();
		String string = exception.getMessage();
		Error error= new Error();
		
		if(exception.getCause()!=null && String.valueOf(exception.getCause().getMessage()).contains(HTTP_CODE_401)){
			return exception.getCause().getMessage()+": Bad Credentials";
		} else if(exception.getCause()!=null && (String.valueOf(exception.getCause().getMessage()).contains(HTTP_CODE_404) || String.valueOf(exception.getMessage()).contains(HTTP_CODE_463))){
			return exception.getCause().getMessage()+": Please check the JIVE URL";
		}
		
		try {
		  error = gson.fromJson(string, Error.class);
		  if(error.getError()!=null){
			  return error.getError().getMessage();
		  }
		  return error.getMessage();
		} catch(Exception e){
			return exception.getMessage();
		}
	}
	
}
