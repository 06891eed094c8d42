/*
 * Implements the AbstractConnector operations against a REST service that manages organizers
 * (accounts) and their groups, over HttpURLConnection with an optional proxy, an OAuth token
 * header and json-simple parsing. Every operation calls getConfigParam first, so the base URL,
 * token, page size and endpoint paths are re-read from the config on each call. Account
 * aggregation runs iterate, then getObjectsMap, then PagingIterator, which calls IterateNextPage
 * whenever the current page runs dry. The fields it, first, stop and groupKeys carry the paging
 * state between these calls. Create, read, delete, enable and disable each make one request and
 * map HTTP status codes to connector exceptions.
 */
package eldevan.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * This connector connects to GoToMeeting Application API's for accessing information and remediating organizers details.
 */
public class GoToMeeting extends AbstractConnector {
    /**
     * Base URL set by getConfigParam; every request URL is this value followed by an endpoint path
     * and, where needed, a key.
     */
    String goToMeetingUrl;

    /**
     * Sent as "OAuth oauth_token=" plus this value in the Authorization header. When it is null,
     * delete, changeStatus, create and read return without a request and getObjectsMap throws.
     */
    String accessToken;

    /**
     * Number of groups, not organizers, whose organizers are loaded per page during account
     * aggregation; getConfigParam overwrites it from config with a default of 100.
     */
    int pageSize = 100;

    /**
     * Current page iterator, shared by iterate, PagingIterator and IterateNextPage; assigning a
     * new iterator here switches the page PagingIterator reads from.
     */
    Iterator<Map<String, Object>> it = null;

    Filter _filter;

    private static Log log = LogFactory.getLog(GoToMeeting.class);

    PrintWriter out;

    BufferedReader in;

    int num = 1;

    /**
     * Set true by getObjectsMap once the last queued group key has been processed; IterateNextPage
     * then ends the aggregation instead of fetching another page.
     */
    boolean stop = false;

    /**
     * True means the next account load starts over by fetching the group list. getObjectsMap
     * clears it after queuing the keys, and IterateNextPage sets it again when stop is reached, so
     * a later aggregation starts fresh.
     */
    boolean first = true;

    /**
     * Queue of group keys whose organizers are still to be fetched; entries are consumed from the
     * front, one per loop pass in getObjectsMap.
     */
    List<String> groupKeys;

    private static final String OBJ_KEY                 = "key";


    /**
     * Name of the config attribute holding an optional map that replaces the organizers and groups
     * paths below.
     */
    private static final String REST_ENDPOINT_MAP       = "restEndPointMap";
    private static final String OAUTH_TOKEN             = "OAuth oauth_token=";
    private static final String FORWARD_SLASH           = "/";


    /**
     * Endpoint paths appended to the base URL; getConfigParam replaces both when the endpoint map
     * in config is non-empty.
     */
    private String goToMeetingOrganizers = "/organizers";
    private String goToMeetingGroups  = "/groups";


    /**
     * Pages through aggregation results by delegating every call to the outer field it rather than
     * holding its own state, so when IterateNextPage swaps that field the next page is read
     * transparently.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {
        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> it) {
            itc = GoToMeeting.this.it;
        }

        /**
         * When the current page is exhausted, asks IterateNextPage for the next one and reports
         * whether it has any element, so a page with no elements ends the iteration. Any failure,
         * including HTTP errors from the page load, surfaces as a ConnectorException "Failed to
         * Aggregate".
         */
        public boolean hasNext() {
            try {
                if (!GoToMeeting.this.it.hasNext()) {
                    GoToMeeting.this.it = GoToMeeting.this.IterateNextPage(null);
                    return GoToMeeting.this.it.hasNext();
                } else {
                    return GoToMeeting.this.it.hasNext();
                }
            } catch (Exception e) {
                throw new ConnectorException("Failed to Aggregate", e);
            }
        }

        /**
         * Returns the next element of the current page and removes it from the backing collection,
         * so each record is handed out once and the page drains as it is read.
         */
        public Map<String, Object> next() {
            obj = GoToMeeting.this.it.next();
            if (obj != null) {
                remove();
            }
            return obj;
        }

        public void remove() {
            GoToMeeting.this.it.remove();
        }

    }

    /**
     * Supplies the next page for PagingIterator; the filter argument is not consulted. Once stop
     * is set it returns the drained iterator, so hasNext reports false, and resets first so the
     * next aggregation begins with a fresh group list.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
        try {
            if (stop) {
                first = true;
                return it;
            }

            // Only account aggregation has further pages; for groups the drained iterator is
            // returned unchanged, ending iteration after the single page loaded by iterate.
            if ("account".equals(objectType)) {
                if(log.isDebugEnabled()) {
                    log.debug("IterateNextPage - Before getObjectsMap().values()");
                }
                // Iterates the live values of the accounts map, so removals made by
                // PagingIterator.next delete from accounts itself.
                it = getObjectsMap().values().iterator();
                if(log.isDebugEnabled()) {
                    log.debug("IterateNextPage - After getObjectsMap().values()");
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return it;
    }

    /**
     * Results of the latest page: accounts keyed by organizer key (or "0" plus email), groups
     * keyed by group key. getObjectsMap clears both at the start of every call.
     */
    private Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();

    /**
     * Attribute names under which organizer fields are stored in each account map.
     */
    public static final String ATTR_FIRSTNAME                  = "FirstName";
    public static final String ATTR_GROUPS                     = "Groups";
    public static final String ATTR_LASTNAME                   = "LastName";
    public static final String ATTR_EMAIL                      = "Email";
    public static final String ATTR_STATUS                     = "Status";
    public static final String ATTR_ORGANIZERKEY               = "OrganizerKey";
    public static final String ATTR_GROUPKEY                   = "GroupKey";
    public static final String ATTR_MAXIMUM_ATTENDEES_ALLOWED  = "MaximumAttendeesAllowed";


    /**
     * Attribute names for group maps; GROUP_KEY holds the same string as ATTR_GROUPKEY.
     */
    public static final String GROUP_ATTR_NAME                 = "GroupName";
    public static final String GROUP_KEY                       = "GroupKey";
    public static final String GROUP_PARENTKEY                 = "ParentKey";
    public static final String GROUP_STATUS                    = "GroupStatus";
    public static final String GROUP_NUMBER_OF_ORGANIZERS      = "NumberOfOrganizers";



    public GoToMeeting() throws Exception {
        if(log.isDebugEnabled()) {
            log.debug("inside non parameterised constructor of GoToMeeting");
        }
    }

    /**
     * Creates an instance of GoToMeeting
     */
    public GoToMeeting(ConnectorConfig config, eldevan.Log log) {
        super(config, log);
        if(log.isDebugEnabled()) {
            log.debug("Inside parameterised constructor of GoToMeeting");
        }
    }

    @Override
    public void close() {

    }

    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Reports every Connector.Feature value, whatever the object type.
        return Arrays.asList(Connector.Feature.values());
    }

    @Override
    public List<String> getSupportedObjectTypes() {
        // Extends the superclass list with the two object types this connector aggregates.
        List<String> types = super.getSupportedObjectTypes();
        types.add("group");
        types.add("account");

        return types;
    }

    /**
     * This method checks and connects through proxy.
     * @param urlXMLServer
     * @return HttpURLConnection
     * @throws IOException
     */
    private HttpURLConnection checkProxy(URL urlXMLServer)
            throws IOException {
        HttpURLConnection urlConnectionXMLServer;

        ConnectorProxy connProxy = new ConnectorProxy();
        Proxy proxy = connProxy.getProxy(urlXMLServer);

        if (proxy != null){
            if(log.isDebugEnabled()) {
                log.debug("Inside proxy != null");
            }
            urlConnectionXMLServer = (HttpURLConnection) urlXMLServer
                    .openConnection(proxy);
        }else{
            if(log.isDebugEnabled()) {
                log.debug("No proxy configured");
            }
            urlConnectionXMLServer = (HttpURLConnection) urlXMLServer
                    .openConnection();

        }
        return urlConnectionXMLServer;

    }

    /**
     * Fetches the organizers of one group and adds one map per organizer to accounts. It never
     * clears accounts; getObjectsMap does that once per page, so a page collects the organizers of
     * several groups. A non-200 code outside the mapped set disconnects and returns with nothing
     * added and no exception.
     */
    @SuppressWarnings("unchecked")
    void getAccounts(String groupKey) throws IOException, ParseException {
        HttpURLConnection urlConn = null;
        Map<String, Object> acc = null;
        getConfigParam();

        // For example, group key 123 gives base URL + "/groups/123/organizers" with the default
        // paths.
        String resourceUrl = goToMeetingUrl + goToMeetingGroups + FORWARD_SLASH + groupKey + goToMeetingOrganizers;
        URL url = new URL(resourceUrl);

        try{

            urlConn = checkProxy(url);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);


            // Sends the request with the default GET method and blocks for the status line.
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer data = new StringBuffer();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    data.append(inputLine);
                }
                reader.close();

                JSONParser parser = new JSONParser();
                Object obj = parser.parse(data.toString());

                if( obj != null) {
                    JSONObject jsonObj = null;
                    // The body is expected to be a JSON array whose elements are organizer
                    // objects.
                    JSONArray arr = (JSONArray) obj;
                    Iterator<Object> iterator = arr.iterator();

                    while(iterator.hasNext()) {

                        acc = new HashMap<String, Object>();

                        jsonObj = (JSONObject) iterator.next();
                        acc.put(ATTR_FIRSTNAME, (String)jsonObj.get("firstName"));
                        acc.put(ATTR_GROUPKEY, jsonObj.get("groupId").toString());
                        acc.put(ATTR_LASTNAME, (String)jsonObj.get("lastName"));
                        String email = (String)jsonObj.get("email");
                        acc.put(ATTR_EMAIL, email);

                        //Disabled attribute
                        String status = (String)jsonObj.get("status");
                        // "active" maps to *disabled* false and "suspended" to true, compared
                        // case-insensitively; any other status adds no *disabled* entry but is
                        // still kept in Status.
                        if(status.equalsIgnoreCase("active")){
                            acc.put("*disabled*", false);
                        }
                        else if(status.equalsIgnoreCase("suspended")) {
                            acc.put("*disabled*", true);
                        }

                        acc.put(ATTR_STATUS,status);

                        // maxNumAttendeesAllowed is optional and stored as a string only when
                        // present.
                        if(jsonObj.get("maxNumAttendeesAllowed") != null)
                            acc.put(ATTR_MAXIMUM_ATTENDEES_ALLOWED, jsonObj.get("maxNumAttendeesAllowed").toString() );

                        // Groups and GroupKey both carry the groupId as a string.
                        acc.put(ATTR_GROUPS, jsonObj.get("groupId").toString());

                        if(jsonObj.get("organizerKey").toString().equalsIgnoreCase("0")){
                            acc.put(ATTR_ORGANIZERKEY, "0"+email);
                            this.accounts.put("0"+email, acc);
                        }
                        else{
                            acc.put(ATTR_ORGANIZERKEY, jsonObj.get("organizerKey").toString());
                            this.accounts.put(jsonObj.get("organizerKey").toString(), acc);
                        }
                    }
                }
                urlConn.disconnect();
            } else {
                urlConn.disconnect();

                // Mapped failures: 400, 403, 405, 429 and 500 throw ConnectorException with a
                // fixed message; 404 throws ObjectNotFoundException carrying the request URL.
                if (responseCode == 400) {
                    if (log.isErrorEnabled()) log.error("Request may be malformed or property may be missing or invalid");
                    throw new ConnectorException("Request may be malformed or property may be missing or invalid");
                } else if (responseCode == 403) {
                    if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                    throw new ConnectorException("Insufficient role - please check your access token");
                } else if (responseCode == 404) {
                    if (log.isErrorEnabled()) log.error("Object Not Found");
                    throw new ObjectNotFoundException(resourceUrl);
                } else if (responseCode == 405) {
                    if (log.isErrorEnabled()) log.error("Request method not allowed");
                    throw new ConnectorException("Request method not allowed");
                } else if (responseCode == 429) {
                    if (log.isErrorEnabled()) log.error("API limit exceeded");
                    throw new ConnectorException("API limit exceeded");
                } else if (responseCode == 500) {
                    if (log.isErrorEnabled()) log.error("Unexpected server error");
                    throw new ConnectorException("Unexpected server error");
                }
            }

        }catch (ObjectNotFoundException obj) {
            if (log.isDebugEnabled()) log.debug("Object not found");
            throw obj;
        }
        catch (ConnectorException e) {
            if (log.isDebugEnabled()) log.debug(e.getMessage());
            throw e;
        }
        catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug("Please check network connection");
            throw new ConnectorException("Please check network connection");
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) log.debug(e);
            throw new ConnectorException(e);
        }
    }

    /**
     * Deletes an organizer with DELETE on organizers/{id}; success is 204 No Content and yields a
     * Committed result with no object.
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        Result result = new Result(Result.Status.Committed);
        HttpURLConnection urlConn = null;
        getConfigParam();

        try {
            // Without a token no request is made and the Committed result is returned.
            if (accessToken == null)
                return result;

            Map<String, Object> acc = null;

            String resourceUrl = goToMeetingUrl + goToMeetingOrganizers + FORWARD_SLASH + nativeIdentifier + "";
            URL url = new URL(resourceUrl);

            urlConn = checkProxy(url);
            urlConn.setRequestMethod("DELETE");
            urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);

            int responseCode = urlConn.getResponseCode();
            // Codes other than 204 disconnect; the mapped ones throw, and any other code falls
            // through to the Committed result.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                urlConn.disconnect();

                if (responseCode == 400) {
                    if (log.isErrorEnabled()) log.error("Request may be malformed or property may be missing or invalid");
                    throw new ConnectorException("Request may be malformed or property may be missing or invalid");
                } else if (responseCode == 403) {
                    if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                    throw new ConnectorException("Insufficient role - please check your access token");
                } else if (responseCode == 404) {
                    if (log.isErrorEnabled()) log.error("Object Not Found");
                    throw new ObjectNotFoundException(resourceUrl);
                } else if (responseCode == 405) {
                    if (log.isErrorEnabled()) log.error("Request method not allowed");
                    throw new ConnectorException("Request method not allowed");
                } else if (responseCode == 429) {
                    if (log.isErrorEnabled()) log.error("API limit exceeded");
                    throw new ConnectorException("API limit exceeded");
                } else if (responseCode == 500) {
                    if (log.isErrorEnabled()) log.error("Unexpected server error");
                    throw new ConnectorException("Unexpected server error");
                }
            }

        } catch (ObjectNotFoundException obj) {
            if (log.isDebugEnabled()) log.debug("Object Not Found");
            throw obj;
        }
        catch (ConnectorException e) {
            if (log.isDebugEnabled()) log.debug(e.getMessage());
            throw e;
        }
        catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug("Please check network connection");
            throw new ConnectorException("Please check network connection");
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) log.debug(e);
            throw new ConnectorException(e);
        }

        return result;
    }

    @Override
    public Result update(String nativeIdentifier, List<Item> items)
            throws ConnectorException, ObjectNotFoundException {
        if(log.isDebugEnabled()) {
            log.debug("Update transactions not supported for GoToMeeting");
        }
        throw new ConnectorException("Update transactions not supported for GoToMeeting");
    }

    /**
     * Sets an organizer's status with PUT on organizers/{id} and a one-field JSON body; disable
     * and enable are its callers. Token handling, 204 success and the status-code mapping follow
     * delete.
     */
    @SuppressWarnings("unchecked")
    Result changeStatus(String nativeIdentifier, String status) {

        Result result = new Result(Result.Status.Committed);
        HttpURLConnection urlConn = null;
        getConfigParam();

        try {
            if (accessToken == null) {
                return result;
            }

            Map<String, Object> acc = null;


            // The body is concatenated without escaping; callers pass fixed words, e.g.
            // {"status":"Suspended"}.
            String requestBody = "{\"status\":\""+ status +"\"}";
            String resourceUrl = goToMeetingUrl + goToMeetingOrganizers + FORWARD_SLASH + nativeIdentifier + "";
            URL url = new URL(resourceUrl);

            urlConn = checkProxy(url);
            urlConn.setRequestMethod("PUT");
            urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            // Content-Length uses the character count, which equals the byte count for ASCII
            // bodies like these.
            urlConn.setRequestProperty("Content-Length", requestBody.length() + "");

            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
            wr.write(requestBody);
            wr.flush();

            // Reading the response code after the body is written completes the request.
            int responseCode = urlConn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                urlConn.disconnect();

                if (responseCode == 400) {
                    if (log.isErrorEnabled()) log.error("Request may be malformed or property may be missing or invalid");
                    throw new ConnectorException("Request may be malformed or property may be missing or invalid");
                } else if (responseCode == 403) {
                    if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                    throw new ConnectorException("Insufficient role - please check your access token");
                } else if (responseCode == 404) {
                    if (log.isErrorEnabled()) log.error("Object Not Found");
                    throw new ObjectNotFoundException(resourceUrl);
                } else if (responseCode == 405) {
                    if (log.isErrorEnabled()) log.error("Request method not allowed");
                    throw new ConnectorException("Request method not allowed");
                } else if (responseCode == 429) {
                    if (log.isErrorEnabled()) log.error("API limit exceeded");
                    throw new ConnectorException("API limit exceeded");
                } else if (responseCode == 500) {
                    if (log.isErrorEnabled()) log.error("Unexpected server error");
                    throw new ConnectorException("Unexpected server error");
                }
            }
        } catch (ObjectNotFoundException obj) {
            if (log.isDebugEnabled()) log.debug("Object Not Found");
            throw obj;
        }
        catch (ConnectorException e) {
            if (log.isDebugEnabled()) log.debug(e.getMessage());
            throw e;
        }
        catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug("Please check network connection");
            throw new ConnectorException("Please check network connection");
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) log.debug(e);
            throw new ConnectorException(e);
        }

        return result;
    }

    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        // "Suspended" is the status that getAccounts and read report as *disabled* true.
        return changeStatus(nativeIdentifier, "Suspended");

    }

    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        // "Active" is the status that getAccounts and read report as *disabled* false.
        return changeStatus(nativeIdentifier, "Active");

    }

    /**
     * Adds an organizer to a group with POST on groups/{group}/organizers and, on 201 Created,
     * reads the new organizer back so the result object has the same attributes as an aggregated
     * account.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {

        Result result = new Result(Result.Status.Committed);
        String groupKey="";
        String email="";

        List groupList = new ArrayList<String>();

        // Scans the items by case-insensitive name: "groups" may hold a List or a String, and
        // "organizerEmail" gives the email. A later item with the same name overrides an earlier
        // one.
        for (Item item : items) {
            //for groups
            if(item.getName().equalsIgnoreCase("groups")){
                if(item.getValue() instanceof List){
                    groupList = (List) item.getValue();
                }
                if(item.getValue() instanceof String){
                    groupKey = (String) item.getValue();
                }
            }
            if(item.getName().equalsIgnoreCase("organizerEmail")){
                email = (String) item.getValue();
            }
        }

        HttpURLConnection urlConn = null;
        String group="";


        // A non-empty list wins and only its first element is used, e.g. ["12","34"] gives group
        // "12"; otherwise the string form, or "", is used.
        if (groupList !=null && !groupList.isEmpty()){
            group = (String) groupList.get(0);
        }
        else{
            group = groupKey;
        }

        getConfigParam();

        try {
            if (accessToken == null) {
                return result;
            }

            // JSONObject.escape keeps quotes and backslashes in the email or group from breaking
            // the JSON body; productType is fixed.
            String requestBody = " { \"organizerEmail\":\""+ JSONObject.escape(email) + "\", \"groupKey\":\""+JSONObject.escape(group)+"\", \"productType\":\"g2m\"} ";
            // The same group value also forms the path segment, without escaping.
            String resourceUrl = goToMeetingUrl + goToMeetingGroups + FORWARD_SLASH + group + goToMeetingOrganizers;
            URL url = new URL(resourceUrl);

            urlConn = checkProxy(url);

            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestProperty("Content-Length", requestBody.length() + "");
            urlConn.setRequestProperty("Content-Type", "application/json");

            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
            wr.write(requestBody);
            wr.flush();
            wr.close();

            int responseCode = urlConn.getResponseCode();
            // Only 201 counts as success; the body is a JSON array and the "key" of its first
            // element, which must be a JSON string given the cast, is passed to read, a second
            // request.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer data = new StringBuffer();
                String inputLine = "";
                while ((inputLine = reader.readLine()) != null) {
                    data.append(inputLine);
                }
                reader.close();

                JSONParser parser = new JSONParser();
                Object obj = parser.parse(data.toString());

                // The parser yields null for a JSON null body; the Committed result is then
                // returned without an object.
                if( obj == null) {
                    return result;
                }
                JSONObject jsonObj = null;
                JSONArray arr = (JSONArray) obj;
                Iterator<Object> iterator = arr.iterator();
                Map<String, Object> acc = null;
                acc = new HashMap<String, Object>();
                jsonObj = (JSONObject) iterator.next();
                Map<String,Object> account = read((String) jsonObj.get("key"));
                result.setObject(account);

            } else {
                urlConn.disconnect();

                if (responseCode == 400) {
                    if (log.isErrorEnabled()) log.error("Request may be malformed or property may be missing or invalid");
                    throw new ConnectorException("Request may be malformed or property may be missing or invalid");
                } else if (responseCode == 403) {
                    if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                    throw new ConnectorException("Insufficient role - please check your access token");
                } else if (responseCode == 404) {
                    if (log.isErrorEnabled()) log.error("Object Not Found");
                    throw new ObjectNotFoundException(resourceUrl);
                } else if (responseCode == 405) {
                    if (log.isErrorEnabled()) log.error("Request method not allowed");
                    throw new ConnectorException("Request method not allowed");
                } else if (responseCode == 409) {
                    if (log.isErrorEnabled()) log.error("Object already exists");
                    throw new ObjectAlreadyExistsException();
                } else if (responseCode == 429) {
                    if (log.isErrorEnabled()) log.error("API limit exceeded");
                    throw new ConnectorException("API limit exceeded");
                } else if (responseCode == 500) {
                    if (log.isErrorEnabled()) log.error("Unexpected server error");
                    throw new ConnectorException("Unexpected server error");
                }
            }
        } catch (ObjectAlreadyExistsException obj) {
            if (log.isDebugEnabled()) log.debug("Object already exists");
            throw obj;
        } catch (ObjectNotFoundException obj) {
            if (log.isDebugEnabled()) log.debug("Object Not Found");
            throw obj;
        } catch (ConnectorException e) {
            if (log.isDebugEnabled()) log.debug(e.getMessage());
            throw e;
        } catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug("Please check network connection");
            throw new ConnectorException("Please check network connection");
        } catch (Exception e) {
            if (log.isDebugEnabled()) log.debug(e);
            throw new ConnectorException(e);
        }

        return result;
    }

    /**
     * Fetches one organizer with GET on organizers/{id} and maps it to the same attributes and key
     * rule as getAccounts. Returns null when the token is null, the body parses to null, or a
     * non-200 code outside the mapped set comes back.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {


        HttpURLConnection urlConn = null;
        getConfigParam();

        try {
            if (accessToken == null) {
                return null;
            }

            Map<String, Object> acc = null;

            String resourceUrl = goToMeetingUrl + goToMeetingOrganizers + "/" + nativeIdentifier + "";
            URL url = new URL(resourceUrl);

            urlConn = checkProxy(url);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);


            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer data = new StringBuffer();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    data.append(inputLine);
                }
                reader.close();

                JSONParser parser = new JSONParser();
                Object obj = parser.parse(data.toString());

                if( obj == null) {
                    return null;
                }
                JSONObject jsonObj = null;
                // The response is an array; only its first element is mapped.
                JSONArray arr = (JSONArray) obj;
                Iterator<Object> iterator = arr.iterator();

                acc = new HashMap<String, Object>();

                jsonObj = (JSONObject) iterator.next();
                acc.put(ATTR_FIRSTNAME, (String)jsonObj.get("firstName"));
                acc.put(ATTR_GROUPKEY, jsonObj.get("groupId").toString());
                acc.put(ATTR_LASTNAME, (String)jsonObj.get("lastName"));
                String email = (String)jsonObj.get("email");
                acc.put(ATTR_EMAIL, email);

                // This reads the field "organizerKey". A zero key becomes "0" plus the email, as
                // in getAccounts, so both paths produce the same identifier.
                if(jsonObj.get("organizerKey").toString().equalsIgnoreCase("0")){
                    acc.put(ATTR_ORGANIZERKEY, "0"+email);
                }
                else{
                    acc.put(ATTR_ORGANIZERKEY,	jsonObj.get("organizerKey").toString());
                }

                //Disabled attribute
                String status = (String)jsonObj.get("status");
                if(status.equalsIgnoreCase("active")){
                    acc.put("*disabled*", false);
                }
                else if(status.equalsIgnoreCase("suspended")) {
                    acc.put("*disabled*", true);
                }
                acc.put(ATTR_STATUS,status);

                if(jsonObj.get("maxNumAttendeesAllowed") != null)
                    acc.put(ATTR_MAXIMUM_ATTENDEES_ALLOWED, jsonObj.get("maxNumAttendeesAllowed").toString() );
                acc.put(ATTR_GROUPS, jsonObj.get("groupId").toString());

                urlConn.disconnect();
                return acc;

            } else {
                urlConn.disconnect();

                if (responseCode == 400) {
                    if (log.isErrorEnabled()) log.error("Request may be malformed or property may be missing or invalid");
                    throw new ConnectorException("Request may be malformed or property may be missing or invalid");
                } else if (responseCode == 403) {
                    if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                    throw new ConnectorException("Insufficient role - please check your access token");
                } else if (responseCode == 404) {
                    if (log.isErrorEnabled()) log.error("Object Not Found");
                    throw new ObjectNotFoundException(resourceUrl);
                } else if (responseCode == 405) {
                    if (log.isErrorEnabled()) log.error("Request method not allowed");
                    throw new ConnectorException("Request method not allowed");
                } else if (responseCode == 429) {
                    if (log.isErrorEnabled()) log.error("API limit exceeded");
                    throw new ConnectorException("API limit exceeded");
                } else if (responseCode == 500) {
                    if (log.isErrorEnabled()) log.error("Unexpected server error");
                    throw new ConnectorException("Unexpected server error");
                }

                // Reached only for unmapped non-200 codes; the caller gets null rather than an
                // exception.
                return null;
            }

        } catch (ObjectNotFoundException obj) {
            if (log.isDebugEnabled()) log.debug("Object Not Found");
            throw obj;
        }
        catch (ConnectorException e) {
            if (log.isDebugEnabled()) log.debug(e.getMessage());
            throw e;
        }
        catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug("Please check network connection");
            throw new ConnectorException("Please check network connection");
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) log.debug(e);
            throw new ConnectorException(e);
        }

    }

    /**
     * Checks connectivity and token by requesting the groups list. Only 500, 403 and 404 raise an
     * error; any other code returns normally.
     */
    @Override
    public void testConnection() {
        try {
            HttpURLConnection urlConn = null;
            getConfigParam();
            String resourceUrl = goToMeetingUrl + goToMeetingGroups;

            URL url = new URL(resourceUrl);

            urlConn = checkProxy(url);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);


            urlConn.disconnect();

            int responseCode = urlConn.getResponseCode();
            if(responseCode == 500){
                if(log.isErrorEnabled()){log.error("Test Connection failed with unexpected server error");}
                throw new ConnectorException("Test Connection failed with unexpected server error");
            } else if (responseCode == 403) {
                if(log.isErrorEnabled()){log.error("Test connection failed with error - insufficient role; please check your access token");}
                throw new ConnectorException("Test connection failed with error - insufficient role; please check your access token");
            } else if (responseCode == 404) {
                throw new ConnectorException("The requested resource " + resourceUrl + " was not found.");
            }

        }
        catch (MalformedURLException e) {
            if(log.isDebugEnabled()) {log.debug("Test Connection failed with exception - MalformedURLException");}
            throw new ConnectorException(e);
        } catch (UnknownHostException e) {
            if(log.isDebugEnabled()) {log.debug("Test Connection failed with exception - Please check network connection");}
            throw new ConnectorException("Test Connection failed with exception - Please check network connection");
        }
        catch (IOException e) {
            if(log.isDebugEnabled()) {log.debug("Test Connection failed with exception - IOException");}
            throw new ConnectorException(e);
        }
    }

    /**
     * Loads one page of results for the current objectType and returns the map whose values
     * iterate or IterateNextPage hands out. For accounts it pages through groups with first, stop
     * and groupKeys; for groups it loads everything in one request.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

        try {
            HttpURLConnection urlConn = null;
            getConfigParam();

            // Aggregation cannot proceed without a token, so this throws a ConnectorException with
            // no message.
            if (accessToken == null)
                throw new ConnectorException();

            // Clearing both maps makes each call return only the current page, not an
            // accumulation.
            accounts.clear();
            groups.clear();

            Map<String, Object> grp = null;

            if ("account".equals(objectType)) {
                // Later account pages take up to pageSize keys from the queue front. With 250
                // groups and pageSize 100, the first call handles 100 (150 left), the next 100 (50
                // left), then 50 and sets stop; after that page drains, IterateNextPage sees stop
                // and iteration ends.
                if (!first) {
                    for(int i=0;i<pageSize && groupKeys.size() > 0;i++){
                        String currentGroupKey = groupKeys.get(0);
                        getAccounts(currentGroupKey);
                        groupKeys.remove(0);
                        if (groupKeys.size() == 0)
                            stop = true;
                    }
                    return accounts;
                }

                // First account page: start a new key queue and clear stop before fetching the
                // group list.
                groupKeys = new ArrayList<String>();
                stop = false;
                //Get the collection of groups.
                String resourceUrl = goToMeetingUrl + goToMeetingGroups;
                URL url = new URL(resourceUrl);

                urlConn = checkProxy(url);
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                urlConn.setRequestProperty("Authorization", "OAuth oauth_token="+accessToken);


                int responseCode = urlConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                    StringBuffer data = new StringBuffer();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        data.append(inputLine);
                    }
                    reader.close();

                    JSONParser parser = new JSONParser();
                    Object obj = parser.parse(data.toString());

                    if( obj != null) {
                        JSONObject jsonObj = null;
                        JSONArray arr = (JSONArray) obj;
                        Iterator<Object> iterator = arr.iterator();
                        while(iterator.hasNext()) {
                            jsonObj = (JSONObject) iterator.next();
                            // The group list uses the lowercase field "groupkey".
                            String groupKey = jsonObj.get("groupkey").toString();
                            groupKeys.add(groupKey);
                        }
                        // first is cleared before the organizer loop so the next call takes the
                        // paging branch above.
                        first = false;
                        // Same pageSize-bounded loop as the paging branch; stop is set as soon as
                        // the queue empties, even if that happens in the middle of the page.
                        for(int i=0;i<pageSize && groupKeys.size() > 0;i++){
                            String currentGroupKey = groupKeys.get(0);
                            getAccounts(currentGroupKey);

                            if(log.isDebugEnabled()) {log.debug("Map Before remove - " + groupKeys);}

                            groupKeys.remove(0);

                            if(log.isDebugEnabled()) {log.debug("Map After remove - " + groupKeys);}

                            if (groupKeys.size() == 0){
                                stop = true;
                            }
                        }
                        return accounts;
                    }
                } else {
                    urlConn.disconnect();

                    if (responseCode == 403) {
                        if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                        throw new ConnectorException("Insufficient role - please check your access token");
                    } else if (responseCode == 404) {
                        throw new ConnectorException("The requested resource " + resourceUrl + " was not found.");
                    } else if (responseCode == 405) {
                        if (log.isErrorEnabled()) log.error("Request method not allowed");
                        throw new ConnectorException("Request method not allowed");
                    } else if (responseCode == 429) {
                        if (log.isErrorEnabled()) log.error("API limit exceeded");
                        throw new ConnectorException("API limit exceeded");
                    } else if (responseCode == 500) {
                        if (log.isErrorEnabled()) log.error("Unexpected server error");
                        throw new ConnectorException("Unexpected server error");
                    }
                }

            } else if ("group".equals(objectType)) {
                String resourceUrl = goToMeetingUrl + goToMeetingGroups;

                URL url = new URL(resourceUrl);

                urlConn = checkProxy(url);
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                urlConn.setRequestProperty("Authorization", OAUTH_TOKEN+accessToken);


                int responseCode = urlConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                    StringBuffer data = new StringBuffer();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        data.append(inputLine);
                    }
                    reader.close();

                    JSONParser parser = new JSONParser();
                    Object obj = parser.parse(data.toString());

                    if( obj != null) {
                        JSONObject jsonObj = null;
                        JSONArray arr = (JSONArray) obj;
                        Iterator<Object> iterator = arr.iterator();

                        while(iterator.hasNext()) {
                            grp = new HashMap<String, Object>();

                            jsonObj = (JSONObject) iterator.next();
                            grp.put(GROUP_ATTR_NAME, (String)jsonObj.get("groupName"));
                            grp.put(GROUP_KEY, jsonObj.get("groupkey").toString());
                            // parentKey and numOrganizers are optional and stored as strings only
                            // when present.
                            if (jsonObj.get("parentKey") != null) {
                                grp.put(GROUP_PARENTKEY, jsonObj.get("parentKey").toString());
                            }
                            grp.put(GROUP_STATUS, (String)jsonObj.get("status"));

                            if (jsonObj.get("numOrganizers") != null)
                                grp.put(GROUP_NUMBER_OF_ORGANIZERS, jsonObj.get("numOrganizers").toString() );

                            // Groups are keyed by groupkey; a repeated key replaces the earlier
                            // entry.
                            this.groups.put(jsonObj.get("groupkey").toString(), grp);
                        }
                    }
                    urlConn.disconnect();

                } else {
                    urlConn.disconnect();

                    if (responseCode == 403) {
                        if (log.isErrorEnabled()) log.error("Insufficient role - please check your access token");
                        throw new ConnectorException("Insufficient role - please check your access token");
                    } else if (responseCode == 404) {
                        throw new ConnectorException("The requested resource " + resourceUrl + " was not found.");
                    } else if (responseCode == 405) {
                        if (log.isErrorEnabled()) log.error("Request method not allowed");
                        throw new ConnectorException("Request method not allowed");
                    } else if (responseCode == 429) {
                        if (log.isErrorEnabled()) log.error("API limit exceeded");
                        throw new ConnectorException("API limit exceeded");
                    } else if (responseCode == 500) {
                        if (log.isErrorEnabled()) log.error("Unexpected server error");
                        throw new ConnectorException("Unexpected server error");
                    }
                }
            }
            // For group aggregation this is the map just filled.
            return this.groups;
        } catch (ObjectNotFoundException obj) {
            if (log.isDebugEnabled()) log.debug("Object Not Found");
            throw obj;
        }
        catch (ConnectorException e) {
            if (log.isDebugEnabled()) log.debug(e.getMessage());
            throw e;
        }
        catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug("Please check network connection");
            throw new ConnectorException("Please check network connection");
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) log.debug(e);
            throw new ConnectorException(e);
        }

    }

    /**
     * Refreshes the connection settings from config; each operation calls it first, so the fields
     * always reflect the current config.
     */
    private void getConfigParam() {
        if(log.isDebugEnabled()) {log.debug("Entering getConfigParam()...");}
        // An empty or missing goToMeetingUrl falls back to the built-in base URL.
        goToMeetingUrl = getString("goToMeetingUrl");
        if(Util.isNullOrEmpty(goToMeetingUrl))
            goToMeetingUrl = "https://api.getgo.com/G2M/rest";

        accessToken = getString("token");

        // Page size comes from config, defaulting to 100 groups per page.
        pageSize = getInt("pageSize", 100);
        @SuppressWarnings("unchecked")
        Map<String, String> endpointsMap = (Map<String, String>) config.getAttribute(REST_ENDPOINT_MAP);

        // A non-empty endpoint map replaces both paths with its "organizers" and "groups" entries.
        if(!Util.isEmpty(endpointsMap)){
            goToMeetingOrganizers = endpointsMap.get("organizers");
            goToMeetingGroups = endpointsMap.get("groups");
        }

        if(log.isDebugEnabled()) {
            log.debug("GoToMeeting Url: " + goToMeetingUrl);
            log.debug("Page Size: " + pageSize);
            log.debug("Organizers Endpoint: " + goToMeetingOrganizers);
            log.debug("Groups Endpoint: " + goToMeetingGroups);
        }
        if(log.isDebugEnabled()) {log.debug("Exiting getConfigParam()...");}
    }

    /**
     * Starts an aggregation: records the filter, loads the first page through getObjectsMap and
     * wraps it in a PagingIterator that pulls later pages on demand.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {


        _filter = filter;
        if(log.isDebugEnabled()) {log.debug("Before getObjectsMap().values()");}
        try {
            // The first page is copied into a new list, so removals by PagingIterator.next affect
            // the copy; pages from IterateNextPage are read from the accounts map directly.
            it = new ArrayList<Map<String, Object>>(getObjectsMap()
                    .values()).iterator();
        } catch (Exception e) {
            throw new ConnectorException("Failed to Aggregate - " + e.getMessage(), e);
        }
        if(log.isDebugEnabled()) {log.debug("After getObjectsMap().values()");}
        return new PagingIterator(it);
    }

}
