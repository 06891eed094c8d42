package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

public class GoogleAppsDirect extends AbstractConnector {

    // Domain name used in request URLs
    private String _domainName;

    /* 
	 * customerID used in request URLs
	 */
    private String _customerID = "my_customer";

    /** next page token used internally for aggregation. */
    private String _nextPageToken;

    /**
	 * Group details setting, switched to "N" while memberships are loaded.
	 */
    private String _groupDetails;

    /** Holds the groups connected to users. users : groups */
    private Map<String, List<String>> _groupMembership;

    /** Holds roles connected to users. users : roles */
    private Map<String, Set<String>> _roleAssignments;

    /** Page Size used for internal aggregation. */
    private int _pageSize;

    /** To check whether aggregation continue on error. */
    private boolean _isContinueOnError = false;

    /** Used internally for account aggregation. */
    private boolean _grpAggFlag = false;

    /** Used internally for account aggregation. */
    private boolean _accAggFlag = false;

    private boolean _grpAgg = false;

    private JSONObject _jsonObject;

    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    Iterator<Map<String, Object>> it = null;

    Filter _filter;

    ThreadPoolExecutor threadPool = null;

    boolean _stop = false;

    /** Used to intitialize. */
    boolean _first = true;

    boolean _loadMembershipOnly = false;

    boolean _getMembers = true;

  private Map<String, Map<String, Object>> _objects = new HashMap<String, Map<String, Object>> ();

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

    // The assignment map is loaded lazily on the first lookup. An empty result triggers a new read
    // on the next lookup as well.
    if (Util.isEmpty(_roleAssignments)) {
      if (_log.isDebugEnabled()) {
        _log.debug("getUserRoles:_roleAssignments map found empty");
      }
      roleAssignmentsRead();
    }

    if (_log.isDebugEnabled()) {
      _log.debug("getUserRoles:_roleAssignments " + _roleAssignments);

    }

    // A user with no assignments gets an empty list, never null.
    if (!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(userId)) {
      Set<String> rolesIds = _roleAssignments.get(userId);
      if (!Util.isEmpty(rolesIds)) {
        // The roles are copied into a new list, so callers cannot change the stored set.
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

    LoggerUtil.setObjectType("group");
    this.objectType = "group";

    // The saved group details setting is put back once memberships are loaded, so the later group
    // or account pass sees the configured value.
    String tempGroupDetails = _groupDetails;
    _accAggFlag = true;
    // "N" keeps this internal group pass to what the membership map needs, as the field comment
    // describes.
    _groupDetails = "N";
    _groupMembership = new HashMap<String, List<String>>();
    // While this is true, getMap leaves _grpAgg and _getMembers alone, and getMembers takes the
    // multithreaded request path.
    _loadMembershipOnly = true;
    // This runs a full group iteration with the same filter while objectType is temporarily
    // "group".
    Iterator<Map<String, Object>> it = this.iterate(_filter);
    while (it.hasNext()) {
      Map tempMap = (Map) it.next();
      String strGroup = (String) tempMap.get("objectID");
      Object tempList = tempMap.get("MEMBERS");
      if (tempList != null) {
        List<String> members = (List) tempList;
        for (String strUser : members) {
          if (_log.isDebugEnabled()) {
            _log.debug("In initMembership : String strUser : members" + strUser);
          }
          // The map goes from member id to group objectIDs. A user in groups g1 and g2 ends up
          // with u1 -> [g1, g2].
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
    // These steps reset the state the group pass changed. _objects is cleared and _nextPageToken
    // is nulled so account paging starts again from the first page.
    this.objectType = "account";
    LoggerUtil.setObjectType("account");
    _accAggFlag = false;
    _objects.clear();
    _groupDetails = tempGroupDetails;
    _loadMembershipOnly = false;
    _nextPageToken = null;
    // The pool used by the multithreaded member reads is shut down once the group pass is over.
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
      // init runs once. Later calls skip straight to reading the next page.
      init();

      if (objectType.equals("account")) {

        List<String> schemaList = this.getSchema().getAttributeNames();

        // Below part of the code will prepare Membership Map.
        if (!isSkipPreLoadingMemberships() && schemaList.contains("Groups")) {

          if (_log.isInfoEnabled()) {
            _log.info("Initiating Membership Map preparation");
          }
          _grpAggFlag = true;
          this.initMembership();

          if (_log.isInfoEnabled()) {
            _log.info("Membership Map preparation completed");
          }
        }
        
        // Role assignments are loaded up front only when the schema has a Roles attribute.
        // Otherwise getUserRoles loads them on first use.
        if( schemaList.contains("Roles"))
        {
          roleAssignmentsRead();
        }
      }

      String pageSize = (String) this.config.getString("pageSize");

      // A non-numeric pageSize makes parseInt throw. If pageSize is absent, _pageSize keeps its
      // current value.
      if (Util.isNotNullOrEmpty(pageSize)) {
        _pageSize = Integer.parseInt(pageSize);
      }

      getMap();
    
      // After the first page, each call clears _objects and fetches the page named by
      // _nextPageToken.
      _first = false;

      return _objects;
    }
    else
    {
      if(_log.isDebugEnabled())
      {
        _log.debug("_first=false");
      }

      // Only the current page is returned, so earlier pages must have been consumed already.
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

    // The map is rebuilt from scratch on every call, so assignments left from an earlier read
    // never mix in.
    _roleAssignments = new HashMap<String, Set<String>>();
    // An empty token means the first page. The loop ends when a response has no nextPageToken.
    String nextPageToken = "";

    do {
      StringBuffer urlBuffer = new StringBuffer("");
      urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
      urlBuffer.append (_customerID );
      urlBuffer.append ("/roleassignments?");
      urlBuffer.append("&maxResults=" + _pageSize);

      if (Util.isNotNullOrEmpty(nextPageToken)) {
        urlBuffer.append("&pageToken=" + nextPageToken);
      }
      if (_log.isDebugEnabled()) {
        _log.debug("roleAssignmentsRead : urlBuffer - " + urlBuffer);
      }
      // The response is read back from _jsonObject, so it is cleared first to keep keys from a
      // previous response out.
      _jsonObject.clear();
      this.processReadRequest(urlBuffer.toString(), false);

      // The copy keeps this page's data intact when _jsonObject is cleared for the next request.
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
          // Each user's roles are kept in a set, so repeated assignments collapse. For example,
          // (u1,r1), (u1,r2), (u1,r1) gives u1 -> {r1, r2}.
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
      if ("account".equals(objectType)) {
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
      } else if( "Role".equalsIgnoreCase(objectType))
      {
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");        
      }
      else{
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");        
      }

      // For roles the URL ends in "/roles?", and maxResults follows as "&". For users and groups,
      // a domain takes precedence over a customer id.
      if( "Role".equalsIgnoreCase(objectType)){
        urlBuffer.append (_customerID);
        urlBuffer.append( "/roles?");
      }else if (Util.isNotNullOrEmpty(_domainName)) {
        urlBuffer.append("?domain=" + _domainName);
      } else if (Util.isNotNullOrEmpty(_customerID)) {
        urlBuffer.append("?customer=" + _customerID);
      }
      // Example for accounts with domain d and page size 100:
      // ".../users/?domain=d&maxResults=100&projection=full".
      urlBuffer.append("&maxResults=" + _pageSize);
      
      if( Util.isNotNullOrEmpty(_nextPageToken ))
      urlBuffer.append("&pageToken=" + _nextPageToken);
      
      if (objectType.equals("account")) {
        urlBuffer.append("&projection=full");
      }

      if (objectType.equals("account") && _filter != null) {
        if (_log.isDebugEnabled()) {
          _log.debug("_filter != null");
        }

        List<Filter> filterList = _filter.getFilters();

        // Only the first filter in the list becomes the query, in the form property:value.
        Filter filter = (Filter) filterList.get(0);
        urlBuffer.append("&query=" + filter.getProperty() + ":" + filter.getValue());
      }


    _jsonObject.clear();
    this.processReadRequest(urlBuffer.toString(), false);

    Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
    // This token drives the next call. When it is absent, _stop is set below.
    _nextPageToken = (String) objectMap.get("nextPageToken");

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
            map = prepareObjectMap(map, true);
            }
            catch (ConnectorException e) {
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
          // Accounts are keyed by their id, so a repeated id replaces the earlier entry.
          _objects.put(nativeID, map);
        }
      }
    } else if ("group".equalsIgnoreCase(objectType) && objectList != null) {
      GoogleAppsDirect._log.debug("load group/membership details");
      // Only a real group aggregation switches on _grpAgg and re-reads whether members are needed.
      // The membership-only pass keeps the existing values.
      if (!_loadMembershipOnly) {
        _grpAgg = true;
        _getMembers = this.isGetMemberRequired();
      }
      this.loadMembershipDetails(objectList.iterator());
      // _grpAgg is reset after each page, so getMembers calls made outside group paging take the
      // single-threaded path.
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
    // Each listed attribute that holds a non-empty JSON array is replaced by a list of its
    // elements' toString forms. Object elements become their JSON text.
    JSONArray relationsArray = (JSONArray) map.get("relations");
    JSONArray phonesArray = (JSONArray) map.get("phones");
    JSONArray organizationsArray = (JSONArray) map.get("organizations");
    JSONArray emailsArray = (JSONArray) map.get("emails");
    JSONArray imsArray = (JSONArray) map.get("ims");
    JSONArray addrArray = (JSONArray) map.get("addresses");
    JSONArray externalIdsArray = (JSONArray) map.get("externalIds");

    // Attributes that are absent or empty are left unchanged. A value that is not a JSONArray
    // makes the cast throw.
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
    // Extra keys named in arrayList get the same conversion as the fixed attributes above.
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
    String nextPageToken = new String();
    List managers = new ArrayList();
    List owners = new ArrayList();
    List members = new ArrayList();


    Map<String, Object> objectMap = null;

    // Member pages are followed until no nextPageToken is returned. The results from all pages are
    // collected into the three lists.
    do {

      urlBuffer = new StringBuffer("");
      urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
      urlBuffer.append(groupEmail + "/members");
      if (Util.isNotNullOrEmpty(nextPageToken)) {
        urlBuffer.append("?pageToken=" + nextPageToken);
      }
      // Group paging and the membership-only pass use the multithreaded reader. Any other caller
      // shares _jsonObject, so it is cleared first.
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

          // Managers and owners also count as members. MEMBERS holds ids, while OWNERS and
          // MANAGERS hold emails.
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

    // Each key is set only when its list is non-empty, so a group with no members gets no MEMBERS
    // entry.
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
    // One request is sent per delegate.
    for (int i = 0; i < delegates.size(); i++) {

      urlBuffer = new StringBuffer("");
      // The configured domain takes precedence over the part after "@". The part before "@" is
      // always used as the user segment.
      String[] name = email.split("@");
      urlBuffer.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");

      if (Util.isNotNullOrEmpty(_domainName)) {
        urlBuffer.append(_domainName);
      } else if (name != null && name.length > 1) {
        urlBuffer.append(name[1]);
      }
      urlBuffer.append("/" + name[0]);
      urlBuffer.append("/delegation");

      // Operation 1 POSTs an Atom entry naming the delegate address. Operation 2 DELETEs the
      // delegate's own URL with no body.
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

      this.processUpdateRequest(urlBuffer.toString(), true, requestType, params, false);
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Exiting addRemoveUserDelegates");
    }
  }

}
