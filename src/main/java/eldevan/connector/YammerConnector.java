/*
 * Reads Yammer users and groups through its REST API for the eldevan connector framework, and
 * authenticates each request with the bearer token from the "token" setting. iterate resets the
 * paging state and loads the first page. PagingIterator then calls IterateNextPage whenever the
 * current page runs out, which asks getObjectsMap for the next 50-entry page of /users.json or
 * /groups.json until a shorter page arrives. Accounts gain group ids from a user-to-group MultiMap
 * that createUserGroupMap builds once per account iteration, and each group gains its member names
 * from getUserForGroup. read fetches one user or group by identifier, and the paging requests wait
 * setDelay seconds (default 1) before each call.
 */
package eldevan.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/****************************************************************************************************
* Yammer Connector config parameters
* The following parameters to be set in the connector configuration object:
*
*	Parameter					Description					Sample input
*	setDelay 					time delay 					(optional) 
*	token 						bearer Token 				<bearerToken>
*	getConnection				to get user->group map  	'Y' or 'N'
****************************************************************************************************/ 
public class YammerConnector extends AbstractConnector {
	/**
	 * @Attribute m_sAccessToken - Access token for authenticating http request to yammer
	 * @Attribute m_nENTRIES_PER_PAGE - Page size; a smaller page marks the last one
	 * @Attribute m_bMoreUsers - Checking flag for more users
	 * @Attribute m_bMoreGroups - Checking flag for more groups
	 * @Attribute m_nUserPage - No of pages of users
	 * @Attribute m_nGroupPage - No of pages of groups
	 * @Attribute m_nCountUser - No of entries of users
	 * @Attribute m_nCountGroup - No of entries of groups
	 * @Attribute m_userGroupMap - Map of users and their groups
	 * @Attribute m_bIsConnectionsFetch - Checking flag for fetching users groups memberships
	 * @Attribute log - Logger of this class
	 * @Attribute it - Iterator to get the value of accounts and groups
	 * @Attribute bLogEnabled - Set the logs if set to true
	 * @Attribute _accountsMap - A map of account attributes and its respective values
	 * @Attribute _groupsMap - A map of group attributes and its respective values
	 */
	private String m_sAccessToken;
	/**
	 * Fixed at 50. Every paging loop stops on a page shorter than this, so 120 users take pages of
	 * 50, 50 and 20, while exactly 100 users need a third request that returns zero entries.
	 */
	private final int m_nENTRIES_PER_PAGE = 50;
	private boolean m_bMoreUsers;
	private boolean m_bMoreGroups;
	/**
	 * Next user page to request. getObjectsMap advances it after each successful page, and
	 * initMemberVariables, iterate and IterateNextPage set it back to 1 once users run out;
	 * m_nGroupPage follows the same rules for groups.
	 */
	private int m_nUserPage;
	private int m_nGroupPage;
	/**
	 * Running totals that appear only in debug log lines and are reset together with the page
	 * numbers.
	 */
	private int m_nCountUser;
	private int m_nCountGroup;
	/**
	 * Built by createUserGroupMap: each key is a user's "name" and its values are the ids of the
	 * groups that list that user, which fillAccountMap looks up by the same name.
	 */
	private MultiMap m_userGroupMap;
	/**
	 * Set once getObjectsMap has built m_userGroupMap for the current account iteration, so later
	 * pages reuse it; iterate and IterateNextPage set it back to false so the next iteration
	 * rebuilds the map.
	 */
	private boolean m_bIsConnectionsFetch;
	private static Log log = LogFactory.getLog(YammerConnector.class);
	/**
	 * Current page iterator, shared by PagingIterator, IterateNextPage and iterate;
	 * IterateNextPage replaces it with each new page.
	 */
	private Iterator<Map<String, Object>> it;
	/**
	 * True only when debug logging was enabled at construction; most debug lines and the enter and
	 * exit traces check this flag instead of asking the logger.
	 */
	public boolean bLogEnabled;
		
	/**
	 * @Attribute ATTR_NAME - UserName
	 * @Attribute ATTR_GROUPS - Groups
	 * @Attribute ATTR_NETDOMAIN - NetworkDomain
	 * @Attribute ATTR_LOCATION - Location
	 * @Attribute ATTR_JOBTITLE - JobTitle
	 * @Attribute ATTR_NETID - NetworkID
	 * @Attribute ATTR_URL - UserURL
	 * @Attribute ATTR_EMAIL - Email
	 * @Attribute ATTR_EMAILTYPE - EmailType
	 * @Attribute ATTR_ADMIN - Admin
	 * @Attribute ATTR_ID - UserID
	 * @Attribute ATTR_TYPE - UserType
	 * @Attribute ATTR_FULLNAME - FullName
	 * @Attribute ATTR_SUMMARY - Summary
	 * @Attribute ATTR_NETNAME - NetworkName
	 * @Attribute ATTR_WEBURL - UserWebURL
	 * @Attribute ATTR_DEPARTMENT - Department
	 */
	/*Account attribute names*/
 	public static final String ATTR_NAME = "UserName";
	/**
	 * Holds the collection of group ids from m_userGroupMap, and is set only when group lookup is
	 * on and the user has at least one group.
	 */
	public static final String ATTR_GROUPS = "Groups";
	public static final String ATTR_NETDOMAIN = "NetworkDomain";
	public static final String ATTR_LOCATION = "Location";
	public static final String ATTR_JOBTITLE = "JobTitle";
	public static final String ATTR_NETID = "NetworkID";
	public static final String ATTR_URL = "UserURL";
	public static final String ATTR_EMAIL = "Email";
	public static final String ATTR_EMAILTYPE = "EmailType";
	public static final String ATTR_ADMIN = "Admin";
	public static final String ATTR_ID = "UserID";
	public static final String ATTR_TYPE = "UserType";
	public static final String ATTR_FULLNAME = "FullName";
	public static final String ATTR_SUMMARY = "Summary";
	public static final String ATTR_NETNAME = "NetworkName";
	public static final String ATTR_WEBURL = "UserWebURL";
	public static final String ATTR_DEPARTMENT = "Department";
	/*Group attribute names*/
	public static final String GROUP_ATTR_NAME = "GroupName";
	public static final String GROUP_ATTR_URL = "GroupURL";
	public static final String GROUP_ATTR_ID = "GroupID";
	public static final String GROUP_ATTR_TYPE = "GroupType";
	public static final String GROUP_ATTR_FULLNAME = "GroupFullName";
	public static final String GROUP_ATTR_WEBURL = "GroupWebURL";
	public static final String GROUP_ATTR_DESCRIPTION = "GroupDescription";
	public static final String GROUP_ATTR_PRIVACY = "GroupPrivacy";
	public static final String GROUP_ATTR_STATE = "GroupState";
	/**
	 * Holds the list of member names from getUserForGroup, and is set only when the group has at
	 * least one member.
	 */
	public static final String GROUP_MEMBERS = "GroupMembers";
	/*Constants for Yammer App URL*/
	public static final String YAMMER_BASE_URL = "https://www.yammer.com/api/v1";

	/* The API base: the "baseUrl" setting, else YAMMER_BASE_URL */
	private String baseUrl() {
		String base = config.getString("baseUrl");
		return (base == null || base.isEmpty()) ? YAMMER_BASE_URL : base;
	}
	
	/*Paging class used for getting different pages of Yammer application*/
	private class PagingIterator implements Iterator<Map<String, Object>> {
		/*Iterator object*/
		private Iterator<Map<String, Object>> itc;
		/**
		 * Last entry handed out by next.
		 */
		Map<String, Object> obj;
		/**
		 * The passed iterator is stored in itc, but hasNext, next and remove all work on the outer
		 * field it, which IterateNextPage keeps replacing.
		 */
		public PagingIterator(Iterator<Map<String, Object>> it) {
			itc = it;
		}
		
		public boolean hasNext() {
			// When the current page is used up, one further page is fetched. Once IterateNextPage
			// finds no more pages it returns the same spent iterator, so this yields false; a
			// fetched page whose entries were all skipped also yields false here.
			if (!it.hasNext()) {
				it = IterateNextPage(null);
				return it.hasNext();
			} else {
			    return it.hasNext();
			}
		}

		public Map<String, Object> next() {
		    // Each returned entry is removed from the page it came from: from the ArrayList copy
		    // for the first page, or from _accountsMap or _groupsMap itself for later pages, since
		    // those iterators are map value views.
		    obj = it.next();
		    if (obj != null){
		     	remove();//drops the consumed entry from the current page
		     }
		    return obj;
		}

		public void remove() {
			it.remove();	
		}
	}
	
	/*Map to store yammer accounts*/
	private Map<String, Map<String, Object>> _accountsMap = new HashMap<String, Map<String, Object>>();
	/*Map to store yammer groups*/
	private Map<String, Map<String, Object>> _groupsMap = new HashMap<String, Map<String, Object>>();
	
	/*
	 * Default constructor
	 */
	public YammerConnector() throws Exception  {
		// Debug status is sampled only once, here; turning debug logging on later does not set
		// bLogEnabled.
		if (log.isDebugEnabled()) {
			log.debug("inside non parameterised constructor of yammer");
			bLogEnabled = true;
		}
		// Runs after bLogEnabled is set, so its enter and exit traces follow the debug setting.
		initMemberVariables();
	}
	
	/*
	 * Constructor of Yammer class for parameterized objects
	 * @param config
	 * @param log
	 */
	public YammerConnector(ConnectorConfig config, eldevan.Log log){
        super(config, log);
		// Here log is the eldevan.Log parameter, which shadows the static logger.
		if (log.isDebugEnabled()) {
			log.debug("Inside parameterised constructor of Yammer");
			bLogEnabled = true;
		}
		initMemberVariables();
	}
	
	/*
	 * Method to establish URL connection with proxy
	 * @param URL of Yammer Application
	 * @return HttpURLConnection object
	 */
	private HttpURLConnection establishConnection(URL url){
		HttpURLConnection urlConn = null;
		try {
		    // ConnectorProxy chooses a proxy for this URL; a null result means a direct
		    // connection.
		    ConnectorProxy connProxy = new ConnectorProxy();
	        Proxy proxy = connProxy.getProxy(url);
	        if (proxy != null) {
				if (log.isDebugEnabled()) {
	                log.debug("Proxy is set : "+proxy);
	            }
	            urlConn = (HttpURLConnection)url.openConnection(proxy);
	        }else {
				if (log.isDebugEnabled()) {
	                log.debug("No proxy is set");
	            }
	            urlConn = (HttpURLConnection)url.openConnection();
	        }
		} catch(Exception e) {
			if (log.isDebugEnabled()) {
				log.error("Failed to get server response .Error:"+e.getMessage(),e);
			}
			// Any failure while choosing the proxy or opening the connection is rethrown as a
			// ConnectorException that carries only the message, and the error is logged only when
			// debug is on.
			throw new ConnectorException(e.getMessage());
		}
		return urlConn;
	}
	
	/*
	 * Implementation of testConnection method
	 */
	public void testConnection() throws ConnectorException {
		String functionName = "testConnection";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		// Only the first page of groups is requested, and its body is never read.
		int page = 1;
	    m_sAccessToken = config.getString("token");
		HttpURLConnection urlConn = null;
		try{
			if (bLogEnabled) {
				log.debug("About to verify the Access Token...");
			}
			URL url = new URL(baseUrl() + "/groups.json?page="+page);
			urlConn = establishConnection(url);
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			setUrlRequestProperty(urlConn, m_sAccessToken);
			// Only a 401 fails the test; any other status, server errors included, counts as a
			// valid token.
			if (urlConn.getResponseCode() == 401) {
				throw new Exception("Invalid Access Token");
			}
			if (bLogEnabled) {
				log.debug("The Access Token is valid");
			}
		} catch(Exception e){
			if (bLogEnabled) {
				log.error("Error for TestConnection",e);
			}
			// The message includes the exception's toString, so a 401 reads "Test Connection
			// failed with message : java.lang.Exception: Invalid Access Token".
			throw new ConnectorException("Test Connection failed with message : "+e);
		}
        if(bLogEnabled){
            exitFucn(functionName);
        }
	}
	/*
	 * Sets the authorization and content type headers on the connection
	 */
	private void setUrlRequestProperty(HttpURLConnection urlConn,
			String m_sAccessToken2) {
		HashMap<String, String> requestProps = new HashMap<String, String>();
		// The header is built from the field m_sAccessToken rather than the parameter; every
		// caller passes that same field, so both hold the same token.
		requestProps.put("Authorization", "Bearer "+m_sAccessToken);
		requestProps.put("Content-Type", "application/json"); 
		
		if(requestProps != null && !requestProps.isEmpty()){
            for(String key: requestProps.keySet()){
                if (log.isDebugEnabled()) {
                    // The Authorization value is masked as **** in debug output so the token is
                    // not written to logs.
                    log.debug("Inserting request property:"+key+":"+("Authorization".equals(key) ? "****" : requestProps.get(key).toString()));
                }
                urlConn.setRequestProperty(key, requestProps.get(key).toString());
            }
        }
	}
	
	/**
	 * Puts the paging state back to the start for both users and groups and drops the reference to
	 * the user-to-group map; both constructors call it.
	 */
	public void initMemberVariables(){
		String functionName = "initMemberVariables";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		this.it = null;
	     m_bMoreUsers = true;
	     m_bMoreGroups = true;
	     m_nUserPage = 1;
	     m_nGroupPage = 1;
	     m_nCountUser = 0;
	     m_nCountGroup = 0;
	     m_userGroupMap = null;
	     m_bIsConnectionsFetch = false;
	     if(bLogEnabled){
				exitFucn(functionName);
		}
	}
	/*
	 * Method to release the cached maps
	 */
	public void close(){
		// m_userGroupMap is nulled only when it holds entries. The two object maps are replaced
		// with fresh empty maps instead of being nulled, because getObjectsMap and read use them
		// without a null check.
		if (null != m_userGroupMap && !m_userGroupMap.isEmpty()) {
			m_userGroupMap.clear();
			m_userGroupMap = null;
		}
        if (null != _accountsMap && !_accountsMap.isEmpty()) {
            _accountsMap.clear();
            _accountsMap = new HashMap<String, Map<String, Object>>();
        }
        if (null != _groupsMap && !_groupsMap.isEmpty()) {
            _groupsMap.clear();
            _groupsMap = new HashMap<String, Map<String, Object>>();
        }
	}
	
	/*
	 * Method to log various function
	 * @param functionName - Function which is called
	 */
	public void enterFucn(String functionName){
		log.debug("Entering function " + functionName + "  ...............");
	}

	/*
	 * Method to log various function exitting
	 * @param functionName - Function which is called
	 */
	public void exitFucn(String functionName){
		log.debug("Exitting function " + functionName + "  ...............");
	}
	
	/*
	 * Method to check server error
	 * @param urlConn - HttpURLConnection
	 */
	public boolean IsServerError(HttpURLConnection urlConn) throws ConnectorException {
		String functionName = "IsServerError";
		if (bLogEnabled) {
			enterFucn(functionName);
		}
		// Stays true on every path, so the method always ends by throwing a ConnectorException
		// that carries the response code, or -1 if reading the code failed.
		boolean serverError = true;
		int connectionCode = -1;
		try {
			connectionCode = urlConn.getResponseCode();
			if(bLogEnabled){
				log.debug("Response Message :"+urlConn.getResponseMessage());
			}
			// Codes 500 to 505 only add a debug line; they do not change the outcome.
			if (connectionCode == 500 || connectionCode == 501 || connectionCode == 502 || connectionCode == 503 || connectionCode == 504 || connectionCode == 505) {
				if(bLogEnabled){
					log.debug("Server error " + urlConn.getResponseMessage());
				}	
			}
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception in function IsServerError() ", e);
			}
		}
		if (bLogEnabled) {
			exitFucn(functionName);
		}
		if (serverError) {
			throw new ConnectorException("url connection error " + connectionCode);
		}
		return serverError;
	}
	
	/*
	 * Method to get user for group
	 * @param groupID - Group id
	 * @return List of users for a group
	 */
	public List<Object> getUserForGroup(String groupID){
		String functionName = "getUserForGroup";
		if (bLogEnabled) {
			enterFucn(functionName);
		}
		ArrayList<Object>user=new ArrayList<Object>();
		List<Object>userListForGroup=null;
		JSONObject jsonObjAcc=null;
		JSONObject jsonObjOfUserName = null;
		JSONArray arrAcc=null;
		JSONParser parserAcc=new JSONParser();
		Object objAcc;
		Iterator<?> iteratorAcc = null;
		URL url=null;
		HttpURLConnection urlConnection=null;
		BufferedReader accBuffReader;
		int page = 1, count = 0;
		boolean done = false;
		String accInputLine;
		// setDelay is read as whole seconds; when it is unset the loop below uses 1, so each page
		// request waits one second first.
		String timeDelay = config.getString("setDelay");
		
		try {			
			m_sAccessToken = config.getString("token");
			/*Iterating each page of members belonging to the group*/
			for(; done != true ;){
				if(timeDelay==null){
					if (bLogEnabled) {
						log.debug("Time delay is null");
					}
					timeDelay = "1";
				}
				if(bLogEnabled){
					log.debug("The time dealy is   "+timeDelay);
				}
				delay(timeDelay);
				url=new URL(baseUrl() +"/users/in_group/"+groupID+".json?page="+page);
				urlConnection=establishConnection(url);
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestMethod("GET");
				setUrlRequestProperty(urlConnection, m_sAccessToken);
				if(urlConnection.getResponseCode()==(HttpURLConnection.HTTP_OK)){
					accBuffReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF8"));
					StringBuffer dataAcc = new StringBuffer();
					while ((accInputLine = accBuffReader.readLine()) != null) {
						dataAcc.append(accInputLine);
					}
					accBuffReader.close();
					objAcc = parserAcc.parse(dataAcc.toString());
					// Collect the name of each member
					if (objAcc != null) {
						jsonObjAcc = (JSONObject) objAcc;
						arrAcc = (JSONArray) jsonObjAcc.get("users");
						// The page number and count advance only when the body has a "users"
						// array.
						if (arrAcc != null) {
							iteratorAcc = arrAcc.iterator();
							while (iteratorAcc.hasNext()) {
								jsonObjOfUserName = ((JSONObject) iteratorAcc.next());
								user.add(jsonObjOfUserName.get("name"));
							}
							page++;
							count = count + arrAcc.size();
							if (arrAcc.size() < m_nENTRIES_PER_PAGE) {
								done = true;
							}
						}
					}
					urlConnection.disconnect();
				} else {	
					// IsServerError throws on every path, so a non-200 page ends this loop through
					// the catch below as a ConnectorException rather than through done.
					boolean serverError = IsServerError(urlConnection);
					if(serverError){
						done=true;
					}
				}
				// Holds a subList view over the whole collected list, refreshed on each pass; an
				// empty group gives an empty list rather than null.
				userListForGroup=user.subList(0, user.size());
			}
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			// Any failure, including the ConnectorException from IsServerError or delay, is
			// wrapped again in a new ConnectorException.
			throw new ConnectorException(e);
		}
		if(bLogEnabled){
			exitFucn(functionName);
		}
		return userListForGroup;
	}

	/*
	 * Method to get all groups
	 * @return HashMap of group names to group ids
	 */
	public HashMap<String, String> getGroupForUser() throws ConnectorException{
		String functionName = "getGroupForUser";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		int page = 1, count = 0;
		boolean done = false;
		// Maps each group's "name" to its "id" as strings; a later group with the same name
		// overwrites the earlier one's id.
		HashMap<String, String> groupId = new HashMap<String, String>();
		try{
			m_sAccessToken = config.getString("token");
			Object obj = null;
			JSONArray arr = null;
			JSONParser parser = null;
			HttpURLConnection urlConn;
			String timeDelay = config.getString("setDelay");
			
			// Pages /groups.json until a page holds fewer than 50 groups, with the setDelay wait
			// (default 1 second) before each request.
			for(; done != true;){
				if(timeDelay==null){
					if (bLogEnabled) {
						log.debug("Time delay is null");
					}
					timeDelay = "1";
				}
				if(bLogEnabled){
					log.debug("The time dealy is   "+timeDelay);
				}
				delay(timeDelay);
				URL url = new URL(baseUrl() +"/groups.json?page="+page);
				urlConn = establishConnection(url);
				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				urlConn.setRequestMethod("GET");
				setUrlRequestProperty(urlConn, m_sAccessToken);
				if(urlConn.getResponseCode() == 200 ){
					if(bLogEnabled){
						log.debug("the response is ok for the url "+ url.toString());
					}
					BufferedReader in1 = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
					StringBuffer data = new StringBuffer();
					String inputLine;
					while((inputLine = in1.readLine()) != null) {
						data.append(inputLine);
					}
					in1.close();
					parser = new JSONParser();
					obj = parser.parse(data.toString());
					if(obj != null){
						// The groups response is parsed as a top-level JSON array, unlike the
						// in_group responses, which wrap the users in an object.
						arr = (JSONArray)obj;
						Iterator<?> iterator = arr.iterator();
						while(iterator.hasNext()) {
							JSONObject temp = (JSONObject)iterator.next();
							// A group without "name" or "id" throws a NullPointerException here,
							// which the catch below turns into a ConnectorException.
							groupId.put(temp.get("name").toString(), temp.get("id").toString());
						}
						page++;
						count += arr.size();
						if(arr.size() < m_nENTRIES_PER_PAGE) {
							done = true;
							if(bLogEnabled){
								log.debug("Finsihed creating hashmap fo userID and user Name "+count);
							}
						}
						urlConn.disconnect();
					}
				} else {
					boolean serverError = IsServerError(urlConn);
					if(serverError){
						done = true;
					}
				}
			}
		} catch(IOException e){
			if(bLogEnabled){
	            log.debug("Exception occured "+e);
			}
			// The partial map is cleared before rethrowing. I/O errors keep their cause, while
			// other errors keep only their message.
			groupId.clear();
			throw new ConnectorException(e);
		} catch(Exception e){
			if(bLogEnabled){
	             log.debug("Exception occured ", e);
			}
			groupId.clear();
			throw new ConnectorException(e.getMessage());
		}
		if(bLogEnabled){
			exitFucn(functionName);
		}
		return groupId;
	}
	
	/*
	 * Method to create map of user and its corresponding groups
	 * @return MultiMap object of user groups
	 */
	public MultiMap createUserGroupMap() throws ConnectorException {
		String functionName = "createUserGroupMap";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		int page = 1, count = 0;
		boolean done = false;
		// MultiValueMap keeps every value put under a key, so a user in three groups ends up with
		// three group ids under their name.
		MultiMap userGroupNameMap = new MultiValueMap();
		try{
			// One full pass over all group pages comes first, and its name-to-id map drives the
			// member requests below.
			HashMap<String, String> groupGroupIDMap = getGroupForUser();
			JSONParser parser = new JSONParser();
			Set set = groupGroupIDMap.entrySet();
			Iterator iter = set.iterator();
			m_sAccessToken = config.getString("token");
			String timeDelay = config.getString("setDelay");
			
			while(iter.hasNext()){
				Map.Entry me = (Map.Entry)iter.next();
				// The value stored for each member is this group id, not the group name.
				String GroupId = (String)me.getValue();
				// done and page are reset so each group's members are paged from page 1.
				done = false;
				page = 1;
				// Every group costs at least one request, each preceded by the delay. With three
				// groups of 120, 10 and 0 members, this loop makes 3 + 1 + 1 = 5 requests after
				// the single group-list request, about six seconds at the default delay.
				for(; done != true;){
					if(timeDelay==null){
						if (bLogEnabled) {
							log.debug("Time delay is null");
						}
						timeDelay = "1";
					}
					if(bLogEnabled){
						log.debug("The time dealy is   "+timeDelay);
					}
					delay(timeDelay);
					URL url = new URL(baseUrl() +"/users/in_group/"+GroupId+".json?page="+page);
					HttpURLConnection urlConn = establishConnection(url);
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);
					urlConn.setRequestMethod("GET");
					setUrlRequestProperty(urlConn, m_sAccessToken);
					if(urlConn.getResponseCode() == 200 ){
						BufferedReader in1 = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
						JSONObject jsonIteratorArray;
						StringBuffer data = new StringBuffer();
						String inputLine;
						while((inputLine = in1.readLine()) != null) {
							data.append(inputLine);
						}
						in1.close();
						Object obj = parser.parse(data.toString());
						if(obj != null){
							JSONObject jsonUserObj = (JSONObject)obj;
							JSONArray arr = (JSONArray)jsonUserObj.get("users");
							if(arr != null){
								Iterator<?> iterator = arr.iterator();
								while(iterator.hasNext()) {
									jsonIteratorArray = (JSONObject)iterator.next();
									Object userName = jsonIteratorArray.get("name");
									// The key is the member's "name", the same field
									// fillAccountMap looks up, so accounts and memberships are
									// matched by "name" rather than by id.
									userGroupNameMap.put(userName, me.getValue());
								}
								page++;
								count += arr.size();
								if(arr.size() < m_nENTRIES_PER_PAGE) {
									done = true;
									page = 1;
								}
							}
						urlConn.disconnect();
						}
					} else {
		                // IsServerError throws on every path, so one failed member page aborts the
		                // whole map build.
		                boolean serverError=IsServerError(urlConn);
		                if(serverError){
		                	done=true;
		                }	
					}
				}
			}
		} catch(IOException e){
			if(bLogEnabled){
	             log.debug("Exception occured ", e);
			}
			// A partly built map is discarded before rethrowing, so callers never receive partial
			// memberships.
			userGroupNameMap.clear();
			throw new ConnectorException(e);
		} catch(Exception e){
			if(bLogEnabled){
	             log.debug("Exception occured "+e);
			}
			userGroupNameMap.clear();
			throw new ConnectorException(e.getMessage());
		}
		if(bLogEnabled){
			exitFucn(functionName);
		}
		return userGroupNameMap;
	}
	
	/*
	 * Method to fill Map object with account values
	 * @param acct - account values
	 * @param m_userGroupMap - multimap of groups for users
	 * @param uname - user name used to look up the groups
	 * @param accDetails - account detailed values
	 * @param urlConn - HttpUrlConnection
	 * @param getConn - limiting condition to get connection or not
	 * @param isRead - limit condition for read() method
	 */
	public void fillAccountMap(Map<String, Object> acct, MultiMap m_userGroupMap, Object uname, JSONObject accDetails, HttpURLConnection urlConn, boolean getConn, boolean isRead) throws Exception {
		String functionName = "fillAccountMap";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		JSONObject contactDetail = null;
		JSONObject emailDetail = null;
		List userGroups = null;
		JSONArray tempArray = null;
		/*Filling the each attribute for an account one by one*/
		acct.put(ATTR_NAME, accDetails.get("name"));
		try{
			// Groups are looked up only when getConn is true and a map exists; a user with no
			// memberships gets no Groups key at all.
			if(m_userGroupMap != null && getConn){
				userGroups = (List)m_userGroupMap.get(uname);
			}
			if(userGroups != null && !userGroups.isEmpty()){
				acct.put(ATTR_GROUPS, userGroups);
			}
		}catch(Exception e){
			  if(bLogEnabled){
	              log.debug("Exception occured ", e);
			  }
			  throw new ConnectorException(e.toString());	
		}
		tempArray = ((JSONArray)accDetails.get("network_domains"));
		// Each domain overwrites the previous one, so only the last entry of "network_domains" is
		// kept; a missing array throws a NullPointerException.
		for(Iterator<?> tempIterator =  tempArray.iterator(); tempIterator.hasNext();) {
			acct.put(ATTR_NETDOMAIN, tempIterator.next());
		}
		acct.put(ATTR_LOCATION, accDetails.get("location"));
		acct.put(ATTR_JOBTITLE, accDetails.get("job_title"));
		acct.put(ATTR_NETID, accDetails.get("network_id"));
		acct.put(ATTR_URL, accDetails.get("url"));
		contactDetail = (JSONObject)accDetails.get("contact");
		// Likewise, only the last email address and its type survive; a missing "contact" object
		// throws a NullPointerException.
		tempArray = ((JSONArray)contactDetail.get("email_addresses"));
		for(Iterator<?> tempIterator =  tempArray.iterator(); tempIterator.hasNext();) {
			emailDetail = (JSONObject)tempIterator.next();
			acct.put(ATTR_EMAIL, emailDetail.get("address"));
			acct.put(ATTR_EMAILTYPE, emailDetail.get("type"));
		}
		acct.put(ATTR_ADMIN, accDetails.get("admin"));
		// The numeric id is stored as trimmed text.
		acct.put(ATTR_ID, accDetails.get("id").toString().trim());
		acct.put(ATTR_TYPE, accDetails.get("type"));
		acct.put(ATTR_FULLNAME, accDetails.get("full_name"));
		acct.put(ATTR_SUMMARY, accDetails.get("summary"));
		acct.put(ATTR_NETNAME, accDetails.get("network_name"));
		acct.put(ATTR_WEBURL, accDetails.get("web_url"));
		acct.put(ATTR_DEPARTMENT, accDetails.get("department"));
		// "state" decides the "*disabled*" flag. active gives false, suspended gives true, and any
		// other value except deleted leaves the flag unset; a missing state throws a
		// NullPointerException.
		String tmp = ((String)accDetails.get("state"));
		if(tmp.equals("active")){
			acct.put("*disabled*", new Boolean(false));
		}
		else if(tmp.equals("suspended")){
			acct.put("*disabled*", new Boolean(true));
		} else if(tmp.equals("deleted") ){
				// A deleted account is emptied and reported as ObjectNotFoundException.
				// getObjectsMap skips it, while read passes isRead true, so the connection is also
				// disconnected before the exception reaches its caller.
				acct.clear();
				if(isRead){
					urlConn.disconnect();
				}
				throw new ObjectNotFoundException("Account "+accDetails.get("name") + " is Deleted");
		}
		if(bLogEnabled){
			exitFucn(functionName);
		}
    }
	
	/*
	 * Method to fill Map object with group values
	 * @param grp - group values
	 * @param jsonObj - group detailed information
	 * @return Void
	 */
	public void fillGroupMap(Map<String, Object> grp, JSONObject jsonObj){
		String functionName = "fillGroupMap";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		List user_for_group = null;
		try{
			// Keys come straight from the group JSON. The id is stored as trimmed text, and a
			// missing id throws, which ends in a ConnectorException.
			grp.put(GROUP_ATTR_ID, jsonObj.get("id").toString().trim());
			grp.put(GROUP_ATTR_NAME, jsonObj.get("name"));
			grp.put(GROUP_ATTR_URL, jsonObj.get("url"));
			grp.put(GROUP_ATTR_TYPE, jsonObj.get("type"));
			grp.put(GROUP_ATTR_FULLNAME, jsonObj.get("full_name"));
			grp.put(GROUP_ATTR_WEBURL, jsonObj.get("web_url"));
			grp.put(GROUP_ATTR_DESCRIPTION, jsonObj.get("description"));
			grp.put(GROUP_ATTR_PRIVACY, jsonObj.get("privacy"));
			grp.put(GROUP_ATTR_STATE, jsonObj.get("state"));
			// Fetching members here means every group costs its own paged member requests with the
			// setDelay wait, in both getObjectsMap and read.
			user_for_group=getUserForGroup(jsonObj.get("id").toString().trim());
			if(user_for_group != null && !user_for_group.isEmpty()){
				grp.put(GROUP_MEMBERS, user_for_group);
			}	
		} catch(Exception e){
			throw new ConnectorException(e);
		}
		if(bLogEnabled){
			exitFucn(functionName);
		}
	}
	
	/*
	 * Implementation of getSupportedFeatures
	 */
  public List<Connector.Feature> getSupportedFeatures(String objectType) {
    // All features are reported for every object type; objectType is not consulted.
    return Arrays.asList(Connector.Feature.values());
  }
	/*
	 * Implementation of getSupportedObjectTypes
	 */
	public List<String> getSupportedObjectTypes(){
		String functionName = "getSupportedObjectTypes";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		// The list from the superclass is extended in place with the two types this connector
		// pages.
		List<String> types = super.getSupportedObjectTypes();
		types.add("group");
		types.add("account");
		if(bLogEnabled){
			exitFucn(functionName);
		}
		return types;
	}
	
	/*
	 * Method to pause between requests
	 * @param timeInSeconds - time delay in seconds
	 */
	public void delay(String timeInSeconds) throws ConnectorException{
		String functionName = "delay";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		try{
			// setDelay must be a whole number of seconds: "2" sleeps 2000 ms and "0" does not
			// wait. A negative value, text such as "1.5", an interruption, or a value above
			// 2147483 (2147484 * 1000 overflows int to -2147483296) all end in the same
			// not-a-number ConnectorException.
			int time = Integer.parseInt(timeInSeconds);
			time = time*1000;
			Thread.sleep(time);
		}catch(Exception e){
			if(bLogEnabled){
				log.debug("Exception occured",e);
			}
			throw new ConnectorException("The time delay you entered is not a number");
		}
		if(bLogEnabled){
			exitFucn(functionName);
		}
	}
	
	/**
	 * This method returns with a map of users or groups, based on the object type.
	 * Each call fetches the next page of users or groups while more of them exist
	 * according to the previous calls.
	 * 
	 * @return Map of accounts or groups of the current page
	 */
	private Map<String,Map<String,Object>> getObjectsMap() throws Exception {
		String functionName = "getObjectsMap";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		HttpURLConnection urlConn;
        try {
			// The token and setDelay are read again from config on each call.
			m_sAccessToken = config.getString("token");
			String timeDelay = config.getString("setDelay");
			if ( m_sAccessToken == null) {
				throw new ConnectorException("Access token is null");
			}
			// Both maps are cleared first, so the returned map holds only this call's page; a
			// group cached by read is dropped here too.
			_accountsMap.clear();
			_groupsMap.clear();
			if ("account".equals(objectType)) {
		    	// Retrieve the next page of accounts
		    	URL url = null;
				BufferedReader accBuffReader = null;
				String line;
		    	if (bLogEnabled) {
					log.debug("Before retrieving page " + m_nUserPage +" of _accountsMap");
		    	}
		    	Map<String, Object> acct = null;
		    	JSONObject accDetails = null;
		    	// Once m_bMoreUsers is false, no request is made and the empty, just-cleared map
		    	// is returned.
		    	if(m_bMoreUsers){
		    		if(timeDelay==null){
							if (bLogEnabled) {
								log.debug("Time delay is null");
							}
							timeDelay = "1";
						}
						
						if(bLogEnabled){
							log.debug("The time dealy is   "+timeDelay);
						}
						delay(timeDelay);
						url = new URL(baseUrl() +"/users.json?&page="+m_nUserPage);
						urlConn = establishConnection(url);
						urlConn.setDoOutput(true);
						urlConn.setDoInput(true);
						setUrlRequestProperty(urlConn, m_sAccessToken);
						if(urlConn.getResponseCode()==(HttpURLConnection.HTTP_OK)){
							accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
							StringBuffer data = new StringBuffer();
							// The full user-to-group map is built once per iteration, after the
							// users response arrives but before its body is read, because
							// fillAccountMap below needs it; this happens whether or not
							// getConnection is set.
							if(!m_bIsConnectionsFetch) {
								m_userGroupMap = createUserGroupMap();
								m_bIsConnectionsFetch = true;
							}
							while ((line = accBuffReader.readLine()) != null) {
								data.append(line);
							}
							accBuffReader.close();
							JSONParser parser = new JSONParser();
							Object obj = parser.parse(data.toString());
							if(obj != null){
								Object uname = null;
								JSONArray acctArr = (JSONArray)obj;
									for (Iterator<?> iterator = acctArr.iterator(); iterator.hasNext();) {
										acct = new HashMap<String, Object>();
										accDetails = (JSONObject)iterator.next();
										uname = accDetails.get("name");
										// Deleted accounts are skipped and never enter the map,
										// yet they still count toward the page-size check, so a
										// page of 50 with one deleted user returns 49 entries and
										// paging continues.
										try {
											fillAccountMap(acct, m_userGroupMap, uname, accDetails, urlConn, true, false);
										} catch (ObjectNotFoundException e) {
											continue;
										}
										// Accounts are keyed by their id as text.
										_accountsMap.put(accDetails.get("id").toString(), acct);
								 }
								 if (bLogEnabled) {
									 log.debug("After retrieving page " + m_nUserPage +" of _accountsMap");
					    		 }
								 
								 // The page and count move forward only after a 200 response whose
								 // body parsed to a non-null value.
								 m_nUserPage = m_nUserPage + 1;
								 int countOfUserInArray = acctArr.size();
							     m_nCountUser = m_nCountUser + countOfUserInArray;
							     if (bLogEnabled) {
							    		 log.debug("Retrieved " + m_nCountUser + " _accountsMap till now");
								 }
							     // A page shorter than 50 clears m_bMoreUsers, so the next call
							     // returns an empty map.
							     if ( countOfUserInArray < m_nENTRIES_PER_PAGE) {
							    	 m_bMoreUsers = false;
							    	 if (bLogEnabled) {
							    		 log.debug("Finished retrieving " + m_nCountUser + " _accountsMap");
							    	 }
							     }
							}
							urlConn.disconnect();
					    } else {
							// Any other status reads the error body and throws with the status
							// code and body text; the page number is not advanced, so the same
							// page is requested again next time.
							accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream(), "UTF8"));
							StringBuffer data = new StringBuffer();
							while ((line = accBuffReader.readLine()) != null) {
								data.append(line);
								if(bLogEnabled){
								   log.debug(line);
								}
							}
							accBuffReader.close();
							throw new ConnectorException("url connection error " + urlConn.getResponseCode() + " " + data);
						}
		    	}
	    		if (bLogEnabled) {
	    			exitFucn(functionName);
	    		}
		        return (_accountsMap);
			} else if ("group".equals(objectType)) {
				// Retrieve the next page of groups
		    	URL url = null;
				BufferedReader accBuffReader = null;
				String line;
		    	if (bLogEnabled) {
					log.debug("Before retrieving page " + m_nGroupPage +" of _groupsMap");
				}
				Map<String, Object> grp = null;
				if(m_bMoreGroups){
					if(timeDelay==null){
						if (bLogEnabled) {
							log.debug("Time delay is null");
						}
						timeDelay = "1";
					}
						
					if(bLogEnabled){
						log.debug("The time dealy is   "+timeDelay);
					}
					delay(timeDelay);
					url = new URL(baseUrl() +"/groups.json?page="+m_nGroupPage);
					urlConn = establishConnection(url);
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);
					setUrlRequestProperty(urlConn, m_sAccessToken);
					if(urlConn.getResponseCode() == 200 )
					{
						accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
						StringBuffer data = new StringBuffer();
						while ((line = accBuffReader.readLine()) != null) {
							data.append(line);
						}
						accBuffReader.close();
						JSONParser parser = new JSONParser();
						Object obj = parser.parse(data.toString());
						if(obj != null){
							JSONObject grpDetail = null;
							JSONArray grpArr = (JSONArray)obj;
								for (Iterator<?> iterator = grpArr.iterator(); iterator.hasNext();) {
									grp = new HashMap<String, Object>();
									grpDetail = (JSONObject)iterator.next();
									// Each group triggers its own member paging through
									// fillGroupMap, so one full group page means at least 50 extra
									// requests.
									fillGroupMap(grp, grpDetail);
									// Groups are keyed by their trimmed id.
									_groupsMap.put(grpDetail.get("id").toString().trim(), grp);
							 }
							 if (bLogEnabled) {
								 log.debug("After retrieving page " + m_nGroupPage +" of _groupsMap");
				    		 }
							 m_nGroupPage = m_nGroupPage + 1;
							 int groupFetch = grpArr.size();
							 m_nCountGroup = m_nCountGroup + groupFetch;
						     if (bLogEnabled) {
						    		 log.debug("Retrieved " + m_nCountGroup + " _groupsMap till now");
							 }
						     if ( groupFetch < m_nENTRIES_PER_PAGE) {
						    	 m_bMoreGroups = false;
						    	 if (bLogEnabled) {
						    		 log.debug("Finished retrieving " + m_nCountGroup + " _groupsMap");
						    	 }
						     }
						}
						urlConn.disconnect();
				    } else {
						accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream(), "UTF8"));
						StringBuffer data = new StringBuffer();
						while ((line = accBuffReader.readLine()) != null) {
							data.append(line);
							if(bLogEnabled){
							   log.debug(line);
							}
						}
						accBuffReader.close();
						throw new ConnectorException("url connection error " + urlConn.getResponseCode() + " " + data);
					}
	    		}
	    		if (bLogEnabled) {
	    			exitFucn(functionName);
	    		}
		        return (_groupsMap);
		    }else{
		    	// Any object type other than account or group is rejected, and the catch below
		    	// wraps this again.
		    	throw new ConnectorException("Unhandled object type: " + objectType);
		    }
		} catch (ObjectNotFoundException obj){
			// ObjectNotFoundException passes through unwrapped; every other failure, including the
			// ConnectorExceptions raised above, is wrapped in a new ConnectorException.
			throw obj;
		}catch (Exception e) {
	          if (bLogEnabled) {
	                    log.debug("Exception occured ",e);
	           }
	          throw new ConnectorException(e);
		 }       
	}
	
	/**
	 * Read an user or group.
	 * 
	 * @param nativeIdentifier
	 *            The native identifier (userName or ID) for this user.
	 * @return The requested user or group
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException {
		String functionName = "read";
		if (bLogEnabled) {
			enterFucn(functionName);
		}
		try {
			m_sAccessToken = config.getString("token");
			if ("account".equals(objectType)) {
		    	HttpURLConnection urlConn;
		    	boolean bConnForAccount = false;
		    	// getConnection equal to Y in any letter case turns on group lookup for this read;
		    	// any other value, including unset, turns it off.
		    	String connForAccount = config.getString("getConnection");
		    	if ( null != connForAccount && connForAccount.equalsIgnoreCase("Y") ) {
		    		bConnForAccount = true;
		    	} else {
		    		bConnForAccount = false;
		    	}
		    	if (bLogEnabled) {
					log.debug("The value of connForAccount is " +connForAccount);
				}
		    	if (bLogEnabled) {
					log.debug("Before retrieving account => " + nativeIdentifier);
				}
		    	Map<String, Object> acct = null;
		    	URL url = null;
				BufferedReader accBuffReader = null;
				String line;
				if (bLogEnabled) {
					log.debug(YAMMER_BASE_URL+"/users/" + nativeIdentifier + ".json");
				}
				// read's own request has no setDelay wait, unlike the paging methods, and the
				// identifier is placed into the path as given.
				url = new URL(baseUrl() +"/users/" + nativeIdentifier + ".json");
				urlConn = establishConnection(url);
				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				setUrlRequestProperty(urlConn, m_sAccessToken);
				if (urlConn.getResponseCode() == 200) {
					if(bConnForAccount) {
						if (bLogEnabled) {
							log.debug("creating map for user and its groups");
						}
						// With group lookup on, every read rebuilds the full user-to-group map, a
						// pass over all groups and all their member pages, before this single user
						// is parsed.
						m_userGroupMap = createUserGroupMap();
					}
					if(bLogEnabled){
						log.debug("inside urlconn.getresponse");
					}
					accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
					StringBuffer data = new StringBuffer();
					while ((line = accBuffReader.readLine()) != null) {
						if(bLogEnabled){
							log.debug("inside while of read function object type account.........");
						}
						data.append(line);
					}
					accBuffReader.close();
					JSONParser parser = new JSONParser();
					Object obj = parser.parse(data.toString());
					if(obj != null){
						Object uname = null;
						JSONObject accDetails = (JSONObject)obj;
							   acct = new HashMap<String, Object>();
							   uname = accDetails.get("name");
							   // isRead true makes fillAccountMap disconnect before throwing
							   // ObjectNotFoundException for a deleted user. With group lookup
							   // off, any m_userGroupMap left from an earlier iteration is
							   // ignored.
							   fillAccountMap(acct, m_userGroupMap, uname, accDetails, urlConn, bConnForAccount, true);
							   if(bLogEnabled){
									log.debug("The value of ATT_DISABLED  is " +acct.get("*disabled*"));
								}
					}
					if (bLogEnabled) {
						log.debug("After retrieving account => " + nativeIdentifier);
					}
					urlConn.disconnect();
					if (bLogEnabled) {
						exitFucn(functionName);
					}
					// acct stays null if the body parsed to null.
					return acct;	
				} else {	
						accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream(), "UTF8"));
						StringBuffer data = new StringBuffer();
						while ((line = accBuffReader.readLine()) != null) {
							data.append(line);
							if(bLogEnabled){
							   log.debug(line);
							}
						}
						accBuffReader.close();
						throw new ConnectorException("url connection error " + urlConn.getResponseCode() + " " + data);
				}
			}else if ("group".equals(objectType)) {
					if (bLogEnabled) {
						log.debug("Before retrieving group => " + nativeIdentifier);
					}
					Map<String, Object> grp = null;
					URL url = null;
					url = new URL(baseUrl() +"/groups/" + nativeIdentifier + ".json");
					HttpURLConnection urlConn = establishConnection(url);
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);
					setUrlRequestProperty(urlConn, m_sAccessToken);
					if(urlConn.getResponseCode()== 200)
					{
						BufferedReader accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF8"));
						StringBuffer data = new StringBuffer();
						String line;
						while ((line = accBuffReader.readLine()) != null) {
							data.append(line);
						}
						accBuffReader.close();
						JSONParser parser = new JSONParser();
						Object obj = parser.parse(data.toString());
						if(obj != null){
							JSONObject grpDetail = (JSONObject)obj;
							grp = new HashMap<String, Object>();
							fillGroupMap(grp, grpDetail);
							// The group is also cached in _groupsMap under its name, whereas
							// getObjectsMap keys that map by id; the next getObjectsMap call
							// clears it.
							_groupsMap.remove((String)grpDetail.get("name"));
							_groupsMap.put((String)grpDetail.get("name"), grp);
						}
						if (bLogEnabled) {
							log.debug("After retrieving group " + nativeIdentifier);
						}
						urlConn.disconnect();
						if (bLogEnabled) {
							exitFucn(functionName);
						}
						return grp;
					}else {	
						BufferedReader accBuffReader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream(), "UTF8"));
						StringBuffer data = new StringBuffer();
						String line;
						while ((line = accBuffReader.readLine()) != null) {
									data.append(line);
									if(bLogEnabled){
									   log.debug(line);
									}
						}
						accBuffReader.close();
						throw new ConnectorException("url connection error " + urlConn.getResponseCode() + " " + data);
	  				}
			} else {
				throw new ConnectorException("Unhandled object type: " + objectType);
		    }
		} catch (ObjectNotFoundException obj){
			// Lets the ObjectNotFoundException for a deleted account reach the caller unwrapped.
			throw obj;
		}  catch (IOException e) {
	          if (bLogEnabled) {
                  log.debug("Exception occured "+e);
              }
	          throw new ConnectorException(e);
        } catch(Exception e){
          if (bLogEnabled) {
                   log.debug("Exception occured ",e);
          }
          throw new ConnectorException(e);
        }
	}

	/**
	 * Return an iterator over the next page of users or groups
	 * 
	 * @param filter
	 *            Not used.
	 * @return Iterator over the accounts or groups of the next page
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		String functionName = "IterateNextPage";
		if(bLogEnabled){
			enterFucn(functionName);
		}
		try {
			if ("account".equals(objectType)) {
				// With no more users, the page state is rewound for a later pass and the spent
				// iterator is returned unchanged, which is how PagingIterator.hasNext ends.
				// m_bMoreUsers itself stays false until iterate runs.
				if(!m_bMoreUsers){
					if (bLogEnabled) {
						log.debug("end of user iteration...");
					}
					this.m_nUserPage = 1;
					this.m_nCountUser = 0;
					this.m_bIsConnectionsFetch = false;
				}
				else{
					if (bLogEnabled) {
			    		log.debug("IterateNextPage for _accountsMap - Before getObjectsMap().values()");
			    	}
					// The iterator runs over the live values of _accountsMap, so entries removed
					// by PagingIterator.next leave the map; the next getObjectsMap call clears the
					// map only after this page is used up.
					this.it = getObjectsMap().values().iterator();
					if (bLogEnabled) {
			    		log.debug("IterateNextPage for _accountsMap - After getObjectsMap().values()");
			    	}
				}
			}
			else if ("group".equals(objectType)) {
				// Groups get the same rewind, which also clears m_bIsConnectionsFetch even though
				// only the account path uses that flag.
				if(!this.m_bMoreGroups){
					if (bLogEnabled) {
						log.debug("end of group iteration...");
					}
					this.m_nGroupPage = 1;
					this.m_nCountGroup = 0;
					this.m_bIsConnectionsFetch = false;
				}
				else{
					if (bLogEnabled) {
			    		log.debug("IterateNextPage for _groupsMap - Before getObjectsMap().values()");
			    	}
					this.it = getObjectsMap().values().iterator();
					if (bLogEnabled) {
			    		log.debug("IterateNextPage for _groupsMap - After getObjectsMap().values()");
			    	}
				}
		    }
		} catch (IOException e) {
	          if (bLogEnabled) {
	        		  log.debug("Exception occured ", e);
	          }
	          throw new ConnectorException(e);
        }catch(Exception e){
	           if (bLogEnabled) {
	        		   log.debug("Exception occured ",e);
	           }
	           throw new ConnectorException(e);
        }
		if(bLogEnabled){
			exitFucn(functionName);
		}
	    // For any other object type, this.it is returned as it was.
	    return this.it;
	}
	/*Starts a paged iteration over users or groups*/
	public Iterator<Map<String, Object>> iterate(Filter filter) { 
		String functionName = "iterate";
		if(bLogEnabled){
			enterFucn(functionName);
		}
      try {
    	  // Resets paging for both users and groups whatever objectType is set, so each new
    	  // iteration starts from page 1; the filter is not used.
    	  m_nUserPage = 1;
    	  this.m_nGroupPage = 1;
    	  m_nCountUser = 0;
    	  this.m_nCountGroup = 0;
    	  this.m_bIsConnectionsFetch = false;
    	  m_bMoreUsers = true;
    	  this.m_bMoreGroups = true;
    	  // The old memberships are emptied, and because m_bIsConnectionsFetch is false the first
    	  // account page builds a fresh map.
    	  if(m_userGroupMap != null) {
    		  m_userGroupMap.clear();
    	  }
    	  if (bLogEnabled) {
	    			log.debug("Before getObjectsMap().values()");
	      }
    	  // The first page is copied into an ArrayList so it survives the map clearing done when
    	  // the next page is fetched.
    	  this.it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator();
    	  if (bLogEnabled) {
	    			log.debug("After getObjectsMap().values()");
	      }
      } catch (Exception e) {
          if (bLogEnabled) {
                   log.debug("Exception occured ",e);
          }
          throw new ConnectorException(e);
      }
      if(bLogEnabled){
    	  exitFucn(functionName);
      }
	  // The wrapper reads the field it, so the later pages that hasNext fetches replace what
	  // callers iterate over.
	  return new PagingIterator(it);
	}
}
