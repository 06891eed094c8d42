package eldevan.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

/**
 * Connector for the Google Admin Directory API over HTTPS with JSON bodies. It reads accounts,
 * groups and roles, and collects object emails from audit activities for delta aggregation.
 */
public class GoogleAppsDirect extends AbstractConnector {

    private String _domainName;

    // Group Attributes

    private String _groupDetails;

    // Account Aggregation

    private boolean _accAggFlag = false;

    /**
     * HTTP connection object.
     */
    private HttpURLConnection _urlConnection;

    /**
     * Holds the parsed body of the most recent request. Every request reuses it, so read or copy
     * it before the next call.
     */
    private JSONObject _jsonObject;

    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    /**
     * When false, getGroupObject skips every member lookup.
     */
    boolean _getMembers = true;

    // Objects collected from the audit events during delta aggregation
    private Set<String> _modifiedObjects = new HashSet<String>();
    /**
     * These are sets, so an object named by several events is recorded once.
     */
    private Set<String> _createdObjects = new HashSet<String>();
    private Set<String> _membershipChangeObjects = new HashSet<String>();
    private Set<String> _deletedObjects = new HashSet<String>();
    /**
     * Maps an old user email to its new one, taken from RENAME_USER events.
     */
    private Map<String, String> renamedUsers = new HashMap<String, String>();

    /**
     * method to filter attributes which are not in the default Attribute list
     *
     * @param jsonObject jsonObject
     */

    public void filterAttributes(Map<String, Object> jsonObject) {

        if (_log.isDebugEnabled()) {
            _log.debug("Entering filterAttributes with JSON Object - " +
                                                                jsonObject);
        }

        // Iterates over a copy of the keys so that removing entries does not alter the live key
        // view during the loop, which would throw ConcurrentModificationException.
        Set<String> keySet = new HashSet<String>(jsonObject.keySet());

        List<String> schemaList = getSchema().getAttributeNames();

        List<String> skipList = new ArrayList<String>();
        // These keys survive filtering even when the schema does not list them.
        skipList.add("*disabled*");
        skipList.add("MEMBERS");

        for (String key : keySet) {
            if (schemaList.contains(key) == false &&
                                            skipList.contains(key) == false) {
                jsonObject.remove(key);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting filterAttributes");
        }

    }

    /**
     * Method to test the connection.
     *
     * @throws ConnectorException if connection is not created
     */

    @Override
    public void testConnection() {

        if (_log.isDebugEnabled()) {
            _log.debug("Inside testConnection");
        }

        try {
            
            // Only init is run. Failures are rethrown with the API error text when getErrorMessage
            // finds one.
            init();
            
        } catch (Exception e) {
            String message = getErrorMessage(e);

            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred " + message, e);
            }
            throw new ConnectorException("Test Connection failed with " +
                    "exception. Error message - " + message);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting testConnection");
        }

    }

    private List<String> getConnections(String email) throws IOException,
            ParseException {

        if (_log.isDebugEnabled()) {
            _log.debug("Inside getConnections for email - " + email);
        }

        String nextPageToken = "";

        String domainString = "";

        if (Util.isNotNullOrEmpty(_domainName)) {
            domainString = _domainName;
        } else if (Util.isNotNullOrEmpty(email)) {
            String[] arrayString = email.split("@");

            if (arrayString != null && arrayString.length > 1) {
                domainString = arrayString[1];
            }
        }

        List<String> groupList = new ArrayList<String>();
        List<Map<String, Object>> objectList;

        // The first request carries no pageToken; the loop runs until a response has no
        // nextPageToken.
        do {
            StringBuffer urlBuffer = new StringBuffer("");

            urlBuffer.append("https://www.googleapis.com/admin/directory/v1" +
                    "/groups/");
            urlBuffer.append("?userKey=" + email);

            if (Util.isNotNullOrEmpty(nextPageToken)) {
                urlBuffer.append("&pageToken=" + nextPageToken);
            }
            
            // Cleared so that keys from the previous page, nextPageToken above all, read as null
            // when the response lacks them; a stale token would request the same page again.
            _jsonObject.clear();

            processReadRequest(urlBuffer.toString(),false);

            // Copied because the next request clears _jsonObject.
            Map<String, Object> objectMap = new HashMap<String, Object>(
                    _jsonObject);

            if (_log.isDebugEnabled()) {
                _log.debug("After objectMap - " + objectMap);
            }

            nextPageToken = (String) objectMap.get("nextPageToken");

            if (_log.isDebugEnabled()) {
                _log.debug("After nextPageToken - " + nextPageToken);
            }
            objectList = (List<Map<String, Object>>) objectMap.get("groups");

            if (_log.isDebugEnabled()) {
                _log.debug("objectList - " + objectList);
            }

            if (!Util.isEmpty(objectList)) {
                Iterator<Map<String, Object>> iterator = objectList.iterator();
                String groupEmail = "";
                if (_log.isDebugEnabled()) {
                    _log.debug("Before iterator.hasNext()");
                }
                while (iterator.hasNext()) {

                    if (_log.isDebugEnabled()) {
                        _log.debug("Inside iterator.hasNext()");
                    }
                    Map<String, Object> map = iterator.next();

                    if (map != null) {

                        groupEmail = (String) map.get("email");

                        // This is a substring test: a group whose email contains the domain text
                        // anywhere is kept. The list holds group ids, not emails.
                        if (groupEmail.contains(domainString)) {
                            groupList.add((String) map.get("id"));
                        }
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("group map is null");
                        }
                    }
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("objectList is empty");
                }
            }

        } while (Util.isNotNullOrEmpty(nextPageToken));

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getConnections");
        }

        return groupList;

    }

    /**
     * method to get the attributes value of Objects.
     *
     * @param nativeIdentifier nativeidentifier of the object.
     * @return Map
     * @throws ConnectorException if unable to create connection
     * @throws ObjectNotFoundException if object is not to be found
     *
     */
    @Override
    public Map<String, Object> read(String nativeIdentifier) throws
                                                           ConnectorException,
                                                           ObjectNotFoundException,
                                                           UnsupportedOperationException {

        Map object = null;

        try {

            if (_log.isDebugEnabled()) {
                _log.debug("Inside read for nativeIdentifier - " +
                                                            nativeIdentifier);
            }            
            
            init();

            StringBuffer urlBuffer = new StringBuffer("");

            // "account" must match exactly. "Role" may be in any case but needs a non-empty id.
            // Every other type, including a Role with an empty id, is read as a group.
            if ("account".equals(objectType)) {
               
                try {
                    object = getAccount(nativeIdentifier);  

                    // Groups are looked up by primary email and roles by nativeIdentifier. Groups
                    // and Roles are added only when non-empty, so an account without them lacks
                    // the attribute rather than holding an empty list.
                    String email = (String) object.get("primaryEmail");
                    List<String> groupList = getConnections(email);

                    if (!Util.isEmpty(groupList)) {
                        object.put("Groups", groupList);
                    }

                    List<String> roleList =  getUserRoles(nativeIdentifier);

                    if (!Util.isEmpty(roleList)) {
                        object.put("Roles", roleList);
                    }
                } catch (ObjectNotFoundException e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("ObjectNotFoundException occurred for " +
                                "nativeIdentifier - " + nativeIdentifier +
                                                              " in read", e);
                    }
                    throw e;
                } catch (IOException | ParseException e) {
                  if (_log.isErrorEnabled()) {
                      _log.error("Exception occurred for nativeIdentifier - " +
                              nativeIdentifier + "in read", e);
                  }
                    throw new ConnectorException(e);
                }
            } else if (objectType.equalsIgnoreCase("Role") && 
                    Util.isNotNullOrEmpty(nativeIdentifier)) {
                object = getRole(nativeIdentifier);
                // roleId is reported as objectID.
                String id = (String) object.get("roleId");
                object.remove("roleId");
                object.put("objectID", id);
            } else {
                //Entry will be for group                       
 
                    try {
                        String email = "";                       

                            email =
                            getEmail(nativeIdentifier,
                                     "https://www.googleapis.com/admin/directory/v1/groups/",
                                     "email");

                        // The full group read happens only when _groupDetails is "Y" and this is
                        // not account aggregation. Otherwise the map is copied from the last
                        // response in _jsonObject.
                        if (_groupDetails.equalsIgnoreCase("Y") &&
                            !_accAggFlag) {
                            object = getGroup(email);
                        } else {
                            object = new HashMap<String, Object>(_jsonObject);
                        }
     
                        getMembers((String) object.get("email"), object,
                                   (String) object.get("id"));
                        // objectID is the identifier passed in, and it is set only after
                        // getMembers has used the response id.
                        object.put("objectID", nativeIdentifier);
                        object.remove("id");
                    } catch (ObjectNotFoundException e) {
                        if (_log.isErrorEnabled()) {
                            _log.error("ObjectNotFoundException occurred for nativeIdentifier - " +
                                       nativeIdentifier + "in read", e);
                        }                       
                        throw e;
                    } catch (IOException | ParseException e) {                        
                        if (_log.isErrorEnabled()) {
                            _log.error("Exception occurred for nativeIdentifier - " +
                                       nativeIdentifier + "in read", e);
                        }
                        throw new ConnectorException(e);
                    }

                }
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier + "in read", e);
            }
            throw e;
        }        
        catch (Exception e) {
            String message = getErrorMessage(e);

            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred " +
                                message + "for nativeIdentifier - " +
                                nativeIdentifier + "in read", e);
            }
            throw new ConnectorException("Exception occurred. Error message - " +
                                         message);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting read");
        }
        return object;
    }

    /**
     * method to get the attributes value of given Account Object.
     *
     * @param nativeIdentifier nativeidentifier of the object.
     * @return Map
     * @throws ConnectorException if unable to create connection
     * @throws ObjectNotFoundException if object is not to be found
     *
     */
    public Map<String, Object> getAccount(String nativeIdentifier) throws
                                                                  ConnectorException,
                                                                  ObjectNotFoundException,
                                                                  UnsupportedOperationException {

        if (_log.isDebugEnabled()) {
            _log.debug("Inside getAccount for nativeIdentifier - " +
                       nativeIdentifier);
        }
        
        init();

        Map object = new HashMap();

        StringBuffer urlBuffer = new StringBuffer("");

        // For any other objectType this returns an empty map without making a request.
        if ("account".equals(objectType)) {
            try {
                urlBuffer.append("https://www.googleapis.com/admin/directory/" +
                        "v1/users/");

                urlBuffer.append(nativeIdentifier);
                urlBuffer.append("?projection=full");


                processReadRequest(urlBuffer.toString(), false);
                
                
                object = prepareObjectMap(_jsonObject, false);
                
            }
             catch (ObjectNotFoundException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier + "in getAccount", e);
                }
                throw e;
            }
             catch (IOException | ParseException | SAXException | ParserConfigurationException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred for nativeIdentifier - " + nativeIdentifier + "in getAccount", e);
                }
                throw new ConnectorException(e);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getAccount");
        }

        return object;

    }

    /**
     * method to get the Object values of Group Object.
     *
     * @param groupEmail email of the group.
     * @return Map
     * @throws ConnectorException if unable to create connection
     * @throws ObjectNotFoundException if object is not to be found
     *
     */
    public Map<String, Object> getGroupObject(String groupEmail) throws
                                                                ConnectorException,
                                                                ObjectNotFoundException,
                                                                UnsupportedOperationException {
        if (_log.isDebugEnabled()) {
            _log.debug("Inside getGroupObject for groupEmail - " + groupEmail);
        }

            
         init();
        
        Map groupMap = new HashMap();
        StringBuffer urlBuffer = new StringBuffer("");

        try {
            urlBuffer.append("https://www.googleapis.com/admin/directory/" +
                    "v1/groups/");


            urlBuffer.append(groupEmail);


            processReadRequest(urlBuffer.toString(), false);

            // groupMap is the same object as _jsonObject, not a copy, so any later request that
            // clears or refills _jsonObject also changes groupMap.
            groupMap = _jsonObject;

            String nativeID = (String) groupMap.get("id");

            boolean objectPresent = true;

            // Full details are read only when _groupDetails is "Y" in any case. If getGroup throws
            // anything, members are fetched directly instead. A missing group there sets
            // objectPresent to false, which skips the count-based member step and the id rename
            // below.
            if (this._groupDetails.equalsIgnoreCase("Y")) {
                try {
                    Map map = getGroup(groupEmail);
                    groupMap.putAll(map);
                } catch (Exception e) {
                    try {
                        if (_getMembers) {
                            getMembers(groupEmail, groupMap, nativeID);
                        }

                    } catch (ObjectNotFoundException obe) {
                        objectPresent = false;
                        if (_log.isErrorEnabled()) {
                            _log.error("ObjectNotFoundException occurred for email - " +
                                        groupEmail, obe);
                        }
                    }
                }
            }

            if (objectPresent) {
                try {
                    String memberCount =
                        (String) groupMap.get("directMembersCount");

                    // directMembersCount is a string. A count of "0" skips the member lookup,
                    // while a missing or empty count still fetches members. A non-numeric count
                    // throws, and the catch below then returns null.
                    if (_getMembers && Util.isNotNullOrEmpty(memberCount)) {
                        if (Integer.parseInt(memberCount) > 0) {
                            getMembers(groupEmail, groupMap, nativeID);
                        }
                    } else if (_getMembers) {
                        getMembers(groupEmail, groupMap, nativeID);
                    }

                    // id is removed only after getMembers has used nativeID; its value moves to
                    // objectID.
                    groupMap.remove("id");
                    groupMap.put("objectID", nativeID);

                } catch (Exception e) {
                        groupMap = null;
                    if (_log.isErrorEnabled()) {
                        _log.error("Exception occurred for email - " + groupEmail,
                                   e);
                    }
                }
            }


        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ObjectNotFoundException occurred for groupEmail - " +
                           groupEmail + "in getGroupObject", e);
            }
            throw e;
        }  catch (IOException | ParseException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred for groupEmail - " +
                           groupEmail + "in getGroupObject", e);
            }
                throw new ConnectorException(e);
            }


        if (_log.isDebugEnabled()) {
            _log.debug("Exiting getGroupObject");
        }

        return groupMap;
    }


    /**
     * Sorts one user audit activity into the shared sets by its USER_EMAIL parameter. Event names
     * are matched with String.contains against the pipe-separated list; for example
     * "CHANGE_PASSWORD" is found in the default list. A non-empty accountUpdateEvents setting
     * replaces the whole list. RENAME_USER is tested before the update list, so it takes the
     * rename branch even though the default list names it.
     */
    public void retrieveAccountDelta(Map map) {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering retriveDeltaInfo");
        }
        String updateEvents; 
        String membershipEvent;
        String oldValue = null;
        String newValue = null;
            updateEvents =
                Util.isEmpty(config.getString("accountUpdateEvents")) ? "|ADD_NICKNAME|CHANGE_USER_RELATION|CHANGE_USER_ORGANIZATION|" +
                        "CHANGE_USER_IM|CHANGE_LAST_NAME|CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|" +
                        "MOVE_USER_TO_ORG_UNIT|REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|" +
                        "CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|CHANGE_USER_CUSTOM_FIELD|" :
                config.getString("accountUpdateEvents");

            membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";

        JSONArray eventArray = (JSONArray) map.get("events");
        if (eventArray != null) {
            for (Object s : eventArray) {
                JSONObject o = (JSONObject) s;
                String operation = (String) o.get("name");
                JSONArray paramArray = (JSONArray) o.get("parameters");
                if (paramArray != null) {
                    Map<String, String> param;
                    for (Object ob : paramArray) {
                        param = (Map<String, String>) ob;
                        // DELETE_USER is matched in any case, while RENAME_USER and CREATE_USER
                        // must match exactly.
                        if ("DELETE_USER".equalsIgnoreCase(operation) &&
                            "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _deletedObjects.add(param.get("value"));
                        } else if ("RENAME_USER".equals(operation)) {
                            if ("USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                                oldValue = param.get("value");
                            } else {
                                newValue = param.get("value");
                            }
                        } else if (updateEvents.contains(operation) &&
                                   "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _modifiedObjects.add(param.get("value"));
                        } else if ("CREATE_USER".equals(operation) &&
                                   "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _createdObjects.add(param.get("value"));
                        }
                        else if (membershipEvent.contains(operation) &&
                                   "USER_EMAIL".equalsIgnoreCase(param.get("name"))) {
                          {
                            // A "*" value names no single user and is not recorded.
                            if (!param.get("value").equalsIgnoreCase("*")){
                                _membershipChangeObjects.add(param.get("value"));
                            }
                          }
                    }
                }

                }
            }
        }
        // Applied after every event in the activity, so the rename overrides them all. For
        // example, a@x renamed to b@x drops a@x from the deleted and modified sets, adds b@x to
        // modified, and records a@x -> b@x.
        if (oldValue != null && newValue != null) {
            _deletedObjects.remove(oldValue);
            _modifiedObjects.remove(oldValue);
            _modifiedObjects.add(newValue);
            renamedUsers.put(oldValue, newValue);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Deleted Users :" + _deletedObjects.size() +
                    " Modified User:" + _modifiedObjects.size() +
                    " Membership Changed User:" + _membershipChangeObjects.size());
            _log.debug("Exiting retriveDeltaInfo");
        }
    }

    /**
     * Returns the "time" string under the activity's "id" object, or null if "time" is absent.
     */
    public String retrieveDate(Map map) {        
        if (_log.isDebugEnabled()) {
            _log.debug("Entering Retrive Date");
        }
        String deltaDate = null;
        JSONObject jsonObject = (JSONObject)map.get("id");
        deltaDate = (String)jsonObject.get("time");        
        if (_log.isDebugEnabled()) {
            _log.debug("Exiting Retrive Date");
        }        
        return deltaDate;        
    }


    /**
     * Sorts one group audit activity into the shared sets by its GROUP_EMAIL parameter. Branch
     * order decides the set. DELETE_GROUP is tested before the update list, so a deleted group
     * lands only in _deletedObjects even though the default list names it. With the default list,
     * REMOVE_GROUP_MEMBER matches the update branch first, so the "*" check below only sees
     * ADD_GROUP_MEMBER. This method adds group membership changes to _modifiedObjects and never to
     * _membershipChangeObjects.
     */
    public void retrieveGroupDelta(Map map) {
        if (_log.isDebugEnabled()) {
            _log.debug("Entering retriveGroupDelta");
        }
        String updateEvents; 
        String membershipEvent;
        String oldValue = null;
        String newValue = null;
            updateEvents =
                Util.isEmpty(config.getString("groupUpdateEvents")) ?
                "|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|" +
                "CHANGE_GROUP_NAME|" +
                "DELETE_GROUP|" +
                "REMOVE_GROUP_MEMBER|" : config.getString("groupUpdateEvents");

            membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";

        JSONArray eventArray = (JSONArray) map.get("events");
        if (eventArray != null) {
            for (Object s : eventArray) {
                JSONObject o = (JSONObject) s;
                String operation = (String) o.get("name");
                JSONArray paramArray = (JSONArray) o.get("parameters");
                if (paramArray != null) {
                    Map<String, String> param;
                    for (Object ob : paramArray) {
                        param = (Map<String, String>) ob;
                        if ("DELETE_GROUP".equalsIgnoreCase(operation) &&
                            "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _deletedObjects.add(param.get("value"));
                        } else if (updateEvents.contains(operation) &&
                                   "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _modifiedObjects.add(param.get("value"));
                        } else if ("CREATE_GROUP".equals(operation) &&
                                   "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            _createdObjects.add(param.get("value"));
                        }
                        else if (membershipEvent.contains(operation) &&
                                   "GROUP_EMAIL".equalsIgnoreCase(param.get("name"))) {
                            
                            if (!param.get("value").equalsIgnoreCase("*")){
                            _modifiedObjects.add(param.get("value"));
                            }
                        }
                    }

                }
            }        
        }

      if (_log.isDebugEnabled()) {
          _log.debug("Deleted Users :" + _deletedObjects.size() +
                  " Modified User:" + _modifiedObjects.size() +
                  " Membership Changed User:" + _membershipChangeObjects.size());
          _log.debug("Exiting retriveGroupDelta");
      }
    }

    /**
     * Builds an error text, preferring the error body of the last HTTP response. The body's
     * "error" may be an object carrying "message" or a plain string. The method falls back to the
     * exception's cause, then its message, then toString, only when there is no connection, no
     * error stream or an empty body. A body that parses without an "error" key yields "".
     */
    private String getErrorMessage(Exception exe) {
        String message = "";

        boolean msgFlag = false;

        if (_urlConnection != null) {
            InputStream inputStream = _urlConnection.getErrorStream();

            if (inputStream != null) {
                InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);

                if (inputStreamReader != null) {
                    BufferedReader bufferedReader =
                        new BufferedReader(inputStreamReader);

                    StringBuffer tempBuffer = new StringBuffer();

                    String line = null;
                    try {
                        // Reading stops at the first empty line, so anything after a blank line is
                        // not parsed.
                        while (Util.isNotNullOrEmpty(line =
                                                     bufferedReader.readLine())) {
                            tempBuffer.append(line);
                        }
                    } catch (IOException e) {
                        if (_log.isErrorEnabled()) {
                            _log.error("IOException occurred in getErrorMessage. ",
                                       e);
                        }
                        throw new ConnectorException("Exception occurred in getErrorMessage. Error - " +
                                                     e);
                    }

                    JSONParser jsonParser = new JSONParser();

                    if (Util.isNotNullOrEmpty(tempBuffer.toString())) {
                        // An unparseable body throws ConnectorException instead of falling back to
                        // the exception text.
                        try {
                            Object object =
                                jsonParser.parse(tempBuffer.toString());

                            if (object != null) {
                                JSONObject jsonObject = (JSONObject)object;
                                Object errorObject =
                                    jsonObject.get("error");

                                if (errorObject instanceof JSONObject) {
                                    if (errorObject != null) {
                                        JSONObject error =
                                            (JSONObject)errorObject;
                                        message =
                                                (String)error.get("message");
                                    }
                                } else if (errorObject instanceof String) {
                                    message = (String)errorObject;
                                }
                            }
                        } catch (ParseException e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("ParseException occurred in getErrorMessage. ",
                                           e);
                            }
                            throw new ConnectorException("ParseException occurred in getErrorMessage. " +
                                                         e);
                        }
                    } else {
                        msgFlag = true;
                    }
                }
            } else {
                msgFlag = true;
            }
        } else {
            msgFlag = true;
        }

        if (msgFlag) {
            if (exe != null) {
                message =
                        exe.getCause() != null ? exe.getCause().toString() : exe.getMessage() !=
                        null ? exe.getMessage() : exe.toString();
            }
        }

        return message;
    }

}
