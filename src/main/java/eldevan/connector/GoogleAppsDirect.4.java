package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class GoogleAppsDirect extends AbstractConnector {

    /**
     * When set, only emails whose domain equals this value, ignoring case, are aggregated.
     */
    private String _domainName;

    /**
     * Shared paging cursor for every Google read in this class. Each paging loop runs until the
     * service returns no token, so the cursor is always null when a loop ends and the next method
     * starts from the first page.
     */
    private String _nextPageToken;

    /**
     * Maps a user email to the ids of the groups that user belongs to, limited to the configured
     * domain.
     */
    private Map<String, List<String>> _groupMembership;

    private boolean _grpAgg = false;

    private boolean _isDelta = false;

    private String lastDeltaTimeStamp = null;

    private JSONObject _jsonObject;

    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    Iterator<Map<String, Object>> it = null;

    Filter _filter;

    boolean _getMembers = true;

    /** For Delta **/

    private Set<String> _modifiedObjects = new HashSet<String>();

    private Set<String> _createdObjects = new HashSet<String>();

    private Set<String> _membershipChangeObjects = new HashSet<String>();

    private Set<String> _deletedObjects = new HashSet<String>();

    /**
     * Maps an old user email to its new one, as applied in iterate.
     */
    private Map<String, String> renamedUsers = new HashMap<String, String>();

    public String getDeltaChanges() {
        if (_log.isDebugEnabled())
            _log.debug("Inside getDeltaChanges");
        init();
        Map object = new HashMap<String, Object>();
        boolean firstPage = false;
        StringBuffer urlBuffer = null;
        String changeTimeStamp = null;
        do {
            try {
                urlBuffer = new StringBuffer("https://www.googleapis.com/admin/reports/v1/activity/users/all/applications/admin");
                // Only the first request carries startTime. Every later page is fetched by token
                // alone, because the token already encodes the original query.
                if (lastDeltaTimeStamp != null && _nextPageToken == null) {
                    urlBuffer.append("?startTime=" + lastDeltaTimeStamp);
                    firstPage = true;
                } else
                    urlBuffer.append("?pageToken=" + _nextPageToken);
                processReadRequest(urlBuffer.toString(), false);
                object = _jsonObject;
                _nextPageToken = (String) object.get("nextPageToken");
                List<Map<String, Object>> objectList = null;
                objectList = (List) object.get("items");
                // The timestamp taken from the first item of the first page is returned and stored
                // as the start of the next delta. If the first page is empty the loop stops and
                // null is returned, so the stored timestamp is left unchanged.
                if (firstPage) {
                    if (Util.isEmpty(objectList))
                        break;
                    changeTimeStamp = retrieveDate(objectList.get(0));
                    firstPage = false;
                }
                for (Map m : objectList) {
                    if (_log.isDebugEnabled())
                        _log.debug("Delta objectList is not null");
                    if (objectType.equals("account")) {
                        retrieveAccountDelta(m);
                    }
                    else {
                        // Recomputed for each activity item while reading group changes.
                        _getMembers = isGetMemberRequired();
                        retrieveGroupDelta(m);
                    }
                }
            }
            catch (ObjectNotFoundException e) {
                if (_log.isErrorEnabled())
                    _log.error("ObjectNotFound in getDeltaChanges", e);
                throw e;
            }
            catch (IOException | ParseException e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  in getDeltaChanges", e);
                throw new ConnectorException(e);
            }

        } while (_nextPageToken != null);
        if (_log.isDebugEnabled())
            _log.debug("Exiting getDeltaChanges");

        return changeTimeStamp;
    }

    /**
     * Lists deleted users and maps each primary email to its object id. This needs
     * lastDeltaTimeStamp to be set, and the account object type, since otherwise no users are read
     * and the map is empty.
     */
    public Map<String, String> getDeletedUserWithObjectID() {
        _log.debug("Entering getDeletedUserWithObjectID");
        init();
        Map object = new HashMap<String, Object>();
        StringBuffer urlBuffer = null;
        Map<String, String> emailObjectIDMap = new HashMap<String, String>();
        // Seconds and fractions are cut from the stored stamp, so users deleted at any time within
        // that minute are still matched. For example "T10:15:42.123Z" becomes " 10:15:00.000".
        String startTimeStamp = lastDeltaTimeStamp.replace("T", " ").replace("Z", "");
        startTimeStamp = startTimeStamp.substring(0, startTimeStamp.lastIndexOf(":")) + ":00.000";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        do {
            try {
                Date startDate = format.parse(startTimeStamp);
                urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/users?customer=my_customer&showDeleted=true");
                if (!Util.isNullOrEmpty(_nextPageToken))
                    urlBuffer.append("&pageToken=" + _nextPageToken);
                processReadRequest(urlBuffer.toString(), false);
                object = _jsonObject;
                _nextPageToken = (String) object.get("nextPageToken");
                List<Map<String, Object>> objectList = null;
                if ("account".equals(objectType)) {
                    objectList = (List) object.get("users");
                }
                if (!Util.isEmpty(objectList)) {
                    for (Map m : objectList) { 
                            String objectId=(String) m.get("id");
                            String email=(String) m.get("primaryEmail");
                            String deletionTime = (String) m.get("deletionTime");
                            Date deletionDate = format.parse(deletionTime.replace("T",
                                    " ").replace("Z", ""));
                            // Keeps users whose deletion time is at or after the truncated start.
                            // Both dates are parsed with the same format and zone, so the
                            // comparison is consistent.
                            if (startDate.compareTo(deletionDate) <= 0) 
                                emailObjectIDMap.put(email, objectId);
                        }
                 }
               }catch (IOException | ParseException e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  in getDeletedUserWithObjectID ", e);
                throw new ConnectorException(e);
            }
            catch (java.text.ParseException e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  while date parsing  -in getDeletedUserWithObjectID ", e);
                throw new ConnectorException(e);
            }

        } while (_nextPageToken != null);
      
        return emailObjectIDMap;
    }

  public void prepareMembershipMap() {
        if (_log.isDebugEnabled())
            _log.debug("Entering prepareMembershipMap");
        if (Util.isEmpty(_groupMembership))
            _groupMembership = new HashMap<String, List<String>>();
        init();
        Map object = new HashMap<String, Object>();
        StringBuffer urlBuffer = null;
        // The paging loop runs once for each user. Because the cursor is null after each inner
        // loop ends, every user's lookup starts at page one.
        for (String userEmail : _membershipChangeObjects) {
            do {
                try {
                    urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/groups?userKey");
                    urlBuffer.append("=" + userEmail);
                    if (!Util.isNullOrEmpty(_nextPageToken))
                        urlBuffer.append("&pageToken=" + _nextPageToken);
                    processReadRequest(urlBuffer.toString(), false);
                    object = _jsonObject;
                    _nextPageToken = (String) object.get("nextPageToken");
                    List<Map<String, Object>> objectList = null;
                    objectList = (List) object.get("groups");
                    // Group ids are appended to the user's existing list, so results from all
                    // pages of one user accumulate. A user with no groups in the domain gets no
                    // entry.
                    List<String> lstGroupObjectIDs = _groupMembership.get(userEmail);
                    if (!Util.isEmpty(objectList)) {
                        for (Map m : objectList) {
                            String groupObjectId = (String) m.get("id");
                            String groupEmail = (String) m.get("email");
                            if (Util.isEmpty(lstGroupObjectIDs))
                                lstGroupObjectIDs = new ArrayList<String>();
                            if (Util.isNotNullOrEmpty(_domainName)) {
                                // Only groups in the configured domain are kept. A group email
                                // without '@' is compared whole, so it is skipped.
                                String emailDomain = groupEmail.substring(groupEmail.indexOf('@') + 1,
                                        groupEmail.length());
                                if (!emailDomain.equalsIgnoreCase(_domainName))
                                    continue;
                            }
                            lstGroupObjectIDs.add(groupObjectId);
                        }
                        _groupMembership.put(userEmail, lstGroupObjectIDs);
                    }

                }
                catch (IOException | ParseException e) {
                    if (_log.isErrorEnabled())
                        _log.error("Exception occurred  in prepareMembershipMap ", e);
                    throw new ConnectorException(e);
                }

            } while (_nextPageToken != null);

        }

        if (_log.isDebugEnabled())
            _log.debug("Membership Map:" + _groupMembership);
        if (_log.isDebugEnabled())
            _log.debug("Exiting prepareMembershipMap");
    }

    /**
     * apiType is joined directly to identity, so it must already end with the path separator.
     * Returns null when the response has no field named emailType.
     */
    String getEmail(String identity, String apiType, String emailType) throws IOException, ParseException {
        if (_log.isDebugEnabled())
            _log.debug("Inside getEmail for " + identity + " of email type " + emailType);

        Map<String, Object> object = new HashMap<String, Object>();
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(apiType);
        urlBuffer.append(identity);
        processReadRequest(urlBuffer.toString(), false);
        object = _jsonObject;
        String email = (String) object.get(emailType);

        if (_log.isDebugEnabled())
            _log.debug("Exiting getEmail : email - " + email);
        return email;
    }

    private String getPartitionName(String type, int currentPartition, int total, String filter) {
        if (_log.isDebugEnabled())
            _log.debug("Inside getPartitionName");
        return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Filter retrieved = "
                + filter;
    }

    /**
     * Capitalize the first letter of the first word.
     */
    public String capitalize(String tempString) {

        if (_log.isDebugEnabled())
            _log.debug("Inside capitalize for " + tempString);
        // An empty string throws here. For example "account" becomes "Account".
        char first = tempString.charAt(0);
        if (Character.isLowerCase(first)) {
            tempString = Character.toUpperCase(first) + tempString.substring(1);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting capitalize:tempString - " + tempString);
        return tempString;
    }

    /**
     * Return a List of partitions, one for each value configured in partitionEmail, partitionGivenName and
     * partitionFamilyName. Returns null when no partition values are configured.
     */
    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
            throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("Inside getIteratorPartitions with partition count - " + suggestedPartitionCount + " filter - "
                    + filter + " ops - " + ops);

        List<Partition> partitions = new ArrayList<Partition>();
        List partitionEmail = new ArrayList();
        List partitionGivenName = new ArrayList();
        List partitionFamilyName = new ArrayList();

        partitionEmail = (List) config.getAttribute("partitionEmail");
        partitionGivenName = (List) config.getAttribute("partitionGivenName");
        partitionFamilyName = (List) config.getAttribute("partitionFamilyName");
        // total counts every configured value across all three lists, while the index restarts for
        // each list. With two emails and one given name the names read "... 1 of 3", "... 2 of 3"
        // and then "... 1 of 3" again.
        int total = 0;
        if (partitionEmail != null)
            total = partitionEmail.size();
        if (partitionGivenName != null)
            total = total + partitionGivenName.size();
        if (partitionFamilyName != null)
            total = total + partitionFamilyName.size();
        if (_log.isDebugEnabled())
            _log.debug("total partitions - " + total);

        if (!Util.isEmpty(partitionEmail)) {
            for (int i = 0; i < partitionEmail.size(); i++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, i, total, (String) partitionEmail.get(i)));
                partition.setObjectType(objectType);
                partition.setAttribute("partitionFilter", filter);
                partition.setAttribute("type", "email");
                partition.setAttribute("value", partitionEmail.get(i));
                partitions.add(partition);
            }
            if (_log.isDebugEnabled())
                _log.debug("partitionEmail - " + partitionEmail);
        }

        if (!Util.isEmpty(partitionGivenName)) {
            for (int i = 0; i < partitionGivenName.size(); i++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, i, total, (String) partitionGivenName.get(i)));
                partition.setObjectType(objectType);
                partition.setAttribute("partitionFilter", filter);
                partition.setAttribute("type", "givenName");
                partition.setAttribute("value", partitionGivenName.get(i));
                partitions.add(partition);
            }
            if (_log.isDebugEnabled())
                _log.debug("partitionGivenName - " + partitionGivenName);
        }
        if (!Util.isEmpty(partitionFamilyName)) {
            for (int i = 0; i < partitionFamilyName.size(); i++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, i, total, (String) partitionFamilyName.get(i)));
                partition.setObjectType(objectType);
                partition.setAttribute("type", "familyName");
                partition.setAttribute("value", partitionFamilyName.get(i));
                partitions.add(partition);
            }
            if (_log.isDebugEnabled())
                _log.debug("partitionFamilyName - " + partitionFamilyName);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getIteratorPartitions");
        // Returns null when no partition values are configured.
        return partitions.size() > 0 ? partitions : null;
    }

    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("Inside iterate(Partition)");
        String partitionName = partition.getName();
        String objectType = partition.getObjectType();
        if (Util.isNullOrEmpty(objectType)) {
            if (_log.isErrorEnabled())
                _log.error("No objectType found for partition:" + partitionName);
            throw new ConnectorException("No objectType found for partition:" + partitionName);
        }
        String type = (String) partition.getAttribute("type");
        String value = (String) partition.getAttribute("value");
        Filter filter = new Filter();
        // Turns the partition's type and value into a one-term filter. Reading the partition then
        // follows the same path as a filtered iteration.
        filter.add(type, null, value);
        if (_log.isDebugEnabled())
            _log.debug("Exiting iterate(Partition)");
        return iterate(filter);
    }

    /**
     * Return an iterator on the given object type. With delta aggregation only the objects changed since the last
     * stored timestamp are returned; otherwise all objects are read.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {
        if (_log.isDebugEnabled())
            _log.debug("Inside iterate(Filter)");
        if (objectType.equals("account")) {
            if (_log.isInfoEnabled())
                _log.info("Filter value :" + filter);
            _filter = filter;
        }
        try {
            _isDelta = config.getBoolean("deltaAggregation");
            String updatedTimeStamp = null;
            String timestampAttributeName = "accountDeltaTimeStamp";
            if (!objectType.equals("account")) {
                timestampAttributeName = "groupDeltaTimeStamp";
                _grpAgg = true;
            }

            if (_isDelta) {
                if (_log.isInfoEnabled())
                    _log.info("Delta Aggregation initiated");
                lastDeltaTimeStamp = config.getString(timestampAttributeName);
                if (Util.isEmpty(lastDeltaTimeStamp)) {
                    if (_log.isErrorEnabled())
                        _log.error("Exception occurred  lastDeltaTimeStamp is null");
                    throw new ConnectorException("At least one full aggregation must be run before initiating delta");
                }

                updatedTimeStamp = getDeltaChanges();
                // Entries recorded under a user's old email are moved to the new email, so each
                // change is fetched under the name that still exists. Membership changes are not
                // remapped here.
                Set<String> keys = renamedUsers.keySet();
                Map<String, Map<String, Object>> objectsMap = new HashMap<String, Map<String, Object>>();
                for (String key : keys) {
                    if (_modifiedObjects.contains(key)) {
                        _modifiedObjects.remove(key);
                        _modifiedObjects.add(renamedUsers.get(key));
                    }
                    if (_deletedObjects.contains(key)) {
                        _deletedObjects.remove(key);
                        _deletedObjects.add(renamedUsers.get(key));
                    }
                    if (_createdObjects.contains(key)) {
                        _createdObjects.remove(key);
                        _createdObjects.add(renamedUsers.get(key));
                    }
                }
                // Order matters. A modified user that was later deleted is reported only as
                // deleted. A deleted user that was also created is treated as existing. Users no
                // longer present need no membership lookup.
                _modifiedObjects.removeAll(_deletedObjects);
                _deletedObjects.removeAll(_createdObjects);
                _membershipChangeObjects.removeAll(_deletedObjects);
                if (_log.isInfoEnabled())
                    _log.info("Created Users :" + _createdObjects.size() + " Deleted Users :" + _deletedObjects.size() + " Modified User:"
                            + _modifiedObjects.size() + " Membership Changed User:" + _membershipChangeObjects.size());
                if (_log.isDebugEnabled())

                    _log.debug("Created Users :" + _createdObjects + "\n Deleted Users :" + _deletedObjects + "\n Modified User:"
                            + _modifiedObjects + "\n Membership Changed User:" + _membershipChangeObjects);
                // Created and membership-changed users are merged into the fetch set so that each
                // email is read only once.
                _modifiedObjects.addAll(_createdObjects);
                _modifiedObjects.addAll(_membershipChangeObjects);

                if (Util.isNotNullOrEmpty(_domainName)) {
                    List<String> toBeRemoved = new ArrayList<String>();
                    for (String email : _modifiedObjects) {
                        // An email without '@' gives indexOf -1, so the whole string is compared
                        // with the domain and the entry is dropped.
                        String emailDomain = email.substring(email.indexOf('@') + 1, email.length());
                        if (!_domainName.equalsIgnoreCase(emailDomain))
                            toBeRemoved.add(email);
                    }
                    _modifiedObjects.removeAll(toBeRemoved);
                    // toBeRemoved still holds the emails gathered above, so removing them again
                    // from this set has no other effect.
                    for (String email : _membershipChangeObjects) {
                        String emailDomain = email.substring(email.indexOf('@') + 1, email.length());
                        if (!_domainName.equalsIgnoreCase(emailDomain))
                            toBeRemoved.add(email);
                    }
                    _membershipChangeObjects.removeAll(toBeRemoved);
                }

                if (!Util.isEmpty(_membershipChangeObjects)) {
                    if (_log.isDebugEnabled())
                        _log.debug("Membership changes found. Changes Count " + _membershipChangeObjects.size());
                    prepareMembershipMap();

                }
                if (_modifiedObjects != null && _modifiedObjects.size() > 0) {
                    for (String email : _modifiedObjects) {
                        try {
                            Map<String, Object> object = (objectType.equals("account")) ? getAccount(email)
                                    : getGroupObject(email);
                            // Objects that were not created in this window are flagged incomplete
                            // and finalUpdate. Groups is added only for users whose membership
                            // changed and who have at least one in-domain group.
                            if (!_createdObjects.contains(email)) {
                                object.put("incomplete", true);
                                object.put("finalUpdate", true);
                            }
                            if (_membershipChangeObjects.contains(email)) {
                                if (_groupMembership.get(email) != null)
                                    object.put("Groups", _groupMembership.get(email));
                            }
                            objectsMap.put(email, object);

                        }
                        catch (ObjectNotFoundException e) {
                            if (_log.isInfoEnabled())
                                _log.info("User:" + email + "from modified list was not found ,moving into deleted list");
                            _deletedObjects.add(email);

                        }
                        catch (ConnectorException e) {
                            String errorMsg = getErrorMessage(e);
                            // Changed entries that the API rejects with this message are skipped,
                            // and the rest of the delta continues.
                            if (errorMsg.contains("Type not supported: userKey")) {
                                continue;
                            }
                            else
                                throw e;
                        }
                    }
                }
                if (!Util.isEmpty(_deletedObjects)) {
                    if (objectType.equals("account")) {
                        // Deleted accounts must carry their object id, which only the
                        // deleted-users listing supplies. An empty listing aborts the whole delta.
                        // An email missing from a non-empty listing gets a null objectID.
                        Map<String, String> ObjectIDEmailMapping = getDeletedUserWithObjectID();
                        if (Util.isEmpty(ObjectIDEmailMapping)) {
                            if (_log.isErrorEnabled())
                                _log.error("ObjectIDEmailMapping map is null");
                            throw new ConnectorException("Exception occurred. Error message -  in fetching deleted accounts");
                        }
                        for (String email : _deletedObjects) {
                            String objectID = ObjectIDEmailMapping.get(email);
                            Map<String, Object> obj = new HashMap<String, Object>();
                            obj.put("objectID", objectID);
                            obj.put("primaryEmail", email);
                            obj.put("*deleted*", true);
                            objectsMap.put(email, obj);
                        }
                    }
                    else {
                        for (String email : _deletedObjects) {
                            Map<String, Object> obj = new HashMap<String, Object>();
                            obj.put("email", email);
                            obj.put("*deleted*", true);
                            objectsMap.put(email, obj);
                        }
                    }

                }

                it = new ArrayList<Map<String, Object>>(objectsMap.values()).iterator();

                // The state is saved only when activity was found. An empty activity window keeps
                // the old start time, so the next delta covers that window again.
                if (!Util.isEmpty(updatedTimeStamp)) {
                    setConnectorState(timestampAttributeName, updatedTimeStamp);
                    saveConnectorState();
                }
            }
            else {
                // The full run records its own start time in the "yyyy-MM-ddTHH:mm:ss.SSSZ" form
                // that the delta query sends as startTime.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSS");
                sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
                String timeStamp = sdf.format(new Date());
                lastDeltaTimeStamp = timeStamp.replace("/", "T") + "Z";

                it = new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
                if(config.getBoolean("enableDataTransferOnDelete"))
                {
                    getSubscribedApplicationMap(true);
                }
            }
        }
        catch (Exception e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled())
                _log.error("Exception occurred " + message + " in iterate(Filter filter)", e);
            throw new ConnectorException("Exception occurred. Error message - " + message);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting iterate(Filter)");
        return new PagingIterator(it);

    }

    private List<String> getAccountConnections(String userId) throws IOException, ParseException {
        if (_log.isDebugEnabled())
            _log.debug("Inside getAccountConnections for userId - " + userId);
        // Returns null for a user with no recorded groups, never an empty list.
        if (_groupMembership.get(userId) != null)
            return _groupMembership.get(userId);
        else {
            if (_log.isDebugEnabled())
                _log.debug("No groups connected to this user - " + userId);
            return null;
        }
    }

}
