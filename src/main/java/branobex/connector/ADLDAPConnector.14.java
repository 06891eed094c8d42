package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.ForestStats;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {
    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);
    /**
     * These are shared by every iterator of this connector and are released in
     * DirSyncIterator.close.
     */
    Map<String, LdapContext> _filterCheckdomainContextMap = new HashMap<String, LdapContext>();
    LdapContext _filterContext = null;
    /**
     * Loops through the result set and returns the ResourceObjects.
     */

    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject>
    {
        private Map<String, String> iterateSearchFilterMap = new HashMap<String, String>();
        ArrayList<String> _containerList = new ArrayList<String>();
        boolean _isFspOnlyDomain = false;

        ArrayList<String> _accountContainerList = new ArrayList<String>();

        Map<String, List<String>> _addUsersMembershipList = new HashMap<String, List<String>>();
        Map<String, List<String>> _removeUsersMembershipList = new HashMap<String, List<String>>();

        LdapContext _currentContext = null;

        NamingEnumeration<SearchResult> _resultSet = null;
        Schema _schema;

        boolean _closed = false;
        Map<String, Boolean> _processedDNs = new HashMap<String, Boolean>();
        boolean _skipGetObjForMemChanges = false;
        String _partitionContextDN = null;
        boolean _groupMembershipPreload = false;

        Set<String> accountSearchList;

        public Object buildMembershipRO(Map<String, List<String>> membershipList, String operation) throws ConnectorException {

            if(_log.isDebugEnabled()){
                _log.debug(get_requestID() + "Building RO for operaton :" + operation);
            }
            branobex.object.ResourceObject memberResourceObj = null;

            // The map must not be empty, since next() throws on an empty key set. The DN taken is
            // whichever key the HashMap yields first, so users come out in no fixed order.
            String userDN = membershipList.keySet().iterator().next();

            //Process the user only when the userDN has some valid membership changes.
            if ( Util.isNotNullOrEmpty(userDN)) {
                //Process the user only when complete RO not processed for this DN.
                if (!isFullROProcessedForDN(userDN)) {
                    // A user with entries in both the add and remove maps gets one full object
                    // read instead of two partial ROs. The finally block clears the user from both
                    // maps, so the other list never emits a membership-only RO for the same DN.
                    if (!_skipGetObjForMemChanges && userHasMembershipChangesInBothLists(userDN, _addUsersMembershipList, _removeUsersMembershipList)) {
                        if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() + " Building full RO for user " + userDN + " as it has changes in add/remove lists");
                        }
                        Map<String, Object> options = new HashMap<String, Object>();
                        options.put("isDeltaAgg", true);

                        try {
                            memberResourceObj = getObject(_schema.getObjectType(), userDN, options);

                        } catch (Exception exp) {
                            if(_log.isDebugEnabled()){
                                _log.debug("Error occurred while building object for " + userDN, exp);
                            }else if(_log.isInfoEnabled()){
                                _log.info("Error occured while building full RO in membership changes processing" + userDN + exp.getMessage());
                            }
                        }finally {
                            //Remove any stored memberships so that we do not process this user again.
                            removeStoredMembershipsOfUserFromMap(userDN,_addUsersMembershipList, _removeUsersMembershipList);

                        }
                    }else {
                        if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() +" Building membership only RO for user " + userDN);
                        }
                        boolean isInScope = isMemberInScope(userDN);
                        if(isInScope) {
                            memberResourceObj = new branobex.object.ResourceObject();
                            // Get the groups collected for this user.
                            List<String> newMeberList = membershipList.get(userDN);
                            if(_log.isDebugEnabled()){
                                _log.debug(get_requestID() + " New group count for user : " + userDN + " is " + newMeberList.size());
                            }
                            memberResourceObj.setIdentity(userDN);
                            // The operation name is compared ignoring case. Any value other than
                            // Add or Remove yields an RO with neither the incremental nor the
                            // remove flag set.
                            if("Add".equalsIgnoreCase(operation)){
                                memberResourceObj.setIncremental(true);
                            }else if("Remove".equalsIgnoreCase(operation)){
                                memberResourceObj.setRemove(true);
                            }


                            memberResourceObj.setAttribute(ATTR_MEMBER_OF, newMeberList);

                            // Only the first membership-only RO for a DN is flagged final. The
                            // false entry stored here does not make isFullROProcessedForDN true,
                            // so later membership ROs for the same DN are still built, just
                            // without the final flag.
                            if (!_processedDNs.containsKey(userDN)) {
                                memberResourceObj.setFinalUpdate(true);
                                _processedDNs.put(userDN, false);
                            }

                        }else if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() + " isObjectPresent returned false for the user : " +  userDN);
                        }
                    }
                }else if(_log.isDebugEnabled()){
                    _log.debug(get_requestID() + "Discarding membership change for user  :" + userDN + "as complete RO already processed"
                    +"as part of account delta");
                }

            }

            // The DN is removed even when null is returned, so a caller that loops until the map
            // is empty always makes progress. A null return means nothing is emitted for this
            // user.
            membershipList.remove(userDN);

            if(_log.isDebugEnabled()){
                _log.debug(get_requestID() + "RO list size for "+ operation + " " + membershipList.keySet().size());
            }

            return memberResourceObj;
        }

        private boolean shouldProceedWithTwoPhaseDelta(){
            // This is true when no partition context DN is set, or when it contains "dc=" in any
            // case.
            return (Util.isEmpty(_partitionContextDN))
                    ||
                    (!Util.isEmpty(_partitionContextDN) && _partitionContextDN.toLowerCase().contains("dc="));
        }

        private boolean isMemberInScope(String userDN) {

            boolean isInScope = false;
            String ouNameOfObject = null;
            // This filter is used unless the matched container has its own entry in
            // iterateSearchFilterMap.
            String objectDefaultFilter = "(sAMAccountType=805306368)";

            // This is a case-insensitive substring match and the first hit in list order wins.
            // With nested containers, the order of _containerList decides which container's filter
            // applies.
            if(!Util.isEmpty(_containerList))
            for (String ouname : _containerList) {
                if ((userDN.toLowerCase().contains(ouname.toLowerCase()))) {
                    ouNameOfObject = ouname;
                    break;
                }
            }
            if(ouNameOfObject != null){
                if((!Util.isEmpty(iterateSearchFilterMap))&&
                        (iterateSearchFilterMap.containsKey(ouNameOfObject.toLowerCase()))){
                    // Filter map keys are looked up by the lowercased container name, so they must
                    // be stored in lower case to match. Without a match, the default filter above
                    // is used.
                    objectDefaultFilter = (String) iterateSearchFilterMap.get(ouNameOfObject.toLowerCase());
                }

                // If the skipObjTypeCheckForMembersInDelta set to true then skip checking for object type for
                // the user whose membership is changed
                if(!getBooleanAttribute("skipObjTypeCheckForMembersInDelta")){
                    try{
                        if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() + " Checking if member is within scope " + userDN);
                        }
                        isInScope = isObjectPresent(userDN, ouNameOfObject, objectDefaultFilter, null, null);
                    }catch(Exception e){
                        if(_log.isWarnEnabled()){
                            _log.warn(get_requestID() +" Scope validation failed for the user : " + userDN + "  with " +
                                    "the error: " + e.getMessage() + " Ignoring exception and sending resource object", e);
                        }
                        isInScope = true;
                    }
                }else{
                    if(_log.isTraceEnabled()){
                        _log.trace("skipObjTypeCheckForMembersInDelta set to 'True'");
                    }
                    // With the flag set, any DN under a configured container is in scope without a
                    // directory lookup.
                    isInScope = true;
                }

            }else if(_log.isInfoEnabled()){
                _log.info(get_requestID() +" Skip processing membership change for " + userDN + " as it does not " +
                        "fall under scope defined in application");
            }

            return isInScope;
        }


        private boolean userHasMembershipChanges(String userDN, Map<String, List<String>> addMembershipsMap,
                                          Map<String, List<String>> removeMembershipsMap) {
            boolean hasMembershipChanges = false;
            // Null or empty maps count as no change. The remove map is checked only when the add
            // map has no entry for the DN.
            if(!Util.isEmpty(addMembershipsMap)){
                hasMembershipChanges = addMembershipsMap.containsKey(userDN);
            }
            if (!hasMembershipChanges && !Util.isEmpty(removeMembershipsMap) ) {
                hasMembershipChanges = removeMembershipsMap.containsKey(userDN);
            }
            return hasMembershipChanges;
        }

        /**
         * Remove the memberships of given user in both the add and remove membership map
         * @param userDN
         */
        private void removeStoredMembershipsOfUserFromMap(String userDN, Map<String, List<String>> addMembershipsMap,
                                                          Map<String, List<String>> removeMembershipsMap){
            if(!Util.isEmpty(addMembershipsMap)){
                addMembershipsMap.remove(userDN);
            }
            if(!Util.isEmpty(removeMembershipsMap)){
                removeMembershipsMap.remove(userDN);
            }
        }

        private boolean userHasMembershipChangesInBothLists(String userDN, Map<String, List<String>> addMembershipsMap,
                                                            Map<String, List<String>> removeMembershipsMap) {
            // Unlike the helpers around it, this does no empty check, so both maps must be
            // non-null.
            return (removeMembershipsMap.containsKey(userDN) && addMembershipsMap.containsKey(userDN));
        }

        private boolean isFullROProcessedForDN(String userDN){
            boolean isProcessed = false;
            // Only an entry whose value is true counts as a fully processed DN. The containsKey
            // guard keeps the Boolean unboxing off a missing key.
            if(_processedDNs.containsKey(userDN) && _processedDNs.get(userDN)){
                isProcessed = true;
            }
            return isProcessed;
        }

        public boolean isWithinScope(String userDN, ArrayList<String> containerList) {
            boolean inScope = false;
            boolean inExclusionList = false;

            //Performs a check to ensure the object is not filted out by a specified restriction.
            List<String> blackListContainers = getListAttribute("exclusionOUList");
            if(blackListContainers != null){
                for(String conatiner: blackListContainers){
                    // The exclusion match is case-sensitive, unlike the scope matches below, which
                    // lowercase both sides. An excluded DN is out of scope even if a container or
                    // search list also matches it.
                    if(userDN.contains(conatiner)){
                        inExclusionList = true;
                        if(_log.isDebugEnabled()){
                            _log.debug("Rejecting userDN as it conatins exclusion OU " + conatiner + " UserDN" + userDN);
                        }
                        break;
                    }
                }
            }

            if(!inExclusionList && (!Util.isEmpty(containerList))){
                for (String ouName : containerList) {

                    if (Util.isNotNullOrEmpty(userDN) && (userDN.toLowerCase().contains(ouName.toLowerCase()))){
                        inScope = true;
                        break;
                    }
                }
            }
            // accountSearchList is consulted only when a partition context DN is set. A match here
            // can put a DN in scope that _containerList alone would reject.
            if (!inExclusionList && Util.isNotNullOrEmpty(_partitionContextDN) && !Util.isEmpty(accountSearchList)) {
                for (String ouName : accountSearchList) {
                    if (Util.isNotNullOrEmpty(userDN) && (userDN.toLowerCase().contains(ouName.toLowerCase()))) {
                        inScope = true;
                        break;
                    }
                }
            }

            return inScope;
        }


        private HashMap<String,List<String>> processDeltaGroupMembership(SearchResult groupObject){
            return processDeltaGroupMembership(groupObject,false);
        }

        private HashMap<String,List<String>> processDeltaGroupMembership(SearchResult groupObject, boolean onlyFsps){
            String groupDN = groupObject.getNameInNamespace();

            if (_log.isDebugEnabled()) {
                _log.debug("Start processing membership changes for the group : " + groupDN);
            }

            Attributes attrs = groupObject.getAttributes();

            List<String> listOfAddedDn = new ArrayList<String>();
            List<String> listOfRemovedDn = new ArrayList<String>();

            // In these results, member;range=1-1 is read as the values added and member;range=0-0
            // as the values removed.
            Attribute membersAdded = attrs.get("member;range=1-1");
            Attribute membersRemoved = attrs.get("member;range=0-0");
            //Sending this information back to caller, so that membership data can be loaded before proceeding with full RO build
            HashMap<String, List<String>> changedGroupMebMap = new HashMap<String, List<String>>();

            try {
                if (membersAdded != null) {
                    NamingEnumeration vals = membersAdded.getAll();

                    if (vals != null) {
                        while (vals.hasMore()) {
                            Object val = vals.next();
                            boolean isWithinScope = false;
                            // Foreign members skip the container check. When loading is enabled
                            // they are resolved and always accepted; otherwise they are dropped as
                            // null.
                            if (getUtility().isForeignUser(val.toString())) {
                                if (getUtility().isForeignMembershipLoadingEnabled()) {
                                    if (_log.isDebugEnabled())
                                        _log.debug("Resolving User account for SID: " + val);
                                    val = getUtility().resolveUserIdentifier(val);
                                    isWithinScope = true;
                                } else {
                                    if (_log.isDebugEnabled())
                                        _log.debug("disableFspAggregation is set to 'false' hence rejecting Foreign User having SID: " + val);
                                    val = null;
                                }
                            } else if(!_isFspOnlyDomain && !onlyFsps) {
                                isWithinScope = isWithinScope((String) val, _accountContainerList);
                            }else{
                                isWithinScope = false;
                            }

                            if ((null != val ) && isWithinScope) {
                                listOfAddedDn.add((String) val);
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member added : " + val);
                                }
                            }else {
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member addition rejected because  : " +
                                            ((val == null) ? "null" : "out of scope"));
                                }
                            }
                        }
                        // The key is stored only when the attribute was present. A caller must
                        // treat a missing "membersAdded" or "membersRemoved" key as no change, and
                        // a stored list can be empty when every value was rejected.
                        changedGroupMebMap.put("membersAdded", listOfAddedDn);
                    }
                }
            } catch (NamingException e) {
                if (_log.isErrorEnabled())
                    _log.error("Error occurred while processing attribute member;range=1-1", e);
            }

            try {
                if (null != membersRemoved) {
                    NamingEnumeration vals = membersRemoved.getAll();
                    if (vals != null) {
                        while (vals.hasMore()) {
                            Object val = vals.next();
                            boolean isWithinScope = false;
                            if (getUtility().isForeignUser(val.toString())) {
                                if (getUtility().isForeignMembershipLoadingEnabled()) {
                                    if (_log.isDebugEnabled())
                                        _log.debug("Resolving User account for SID: " + val);
                                    val = getUtility().resolveUserIdentifier(val);
                                    isWithinScope = true;
                                } else {
                                    if (_log.isDebugEnabled())
                                        _log.debug("disableFspAggregation is set to 'false' hence rejecting Foreign User having SID: " + val);
                                    val = null;
                                }
                            } else if(!_isFspOnlyDomain && !onlyFsps) {
                                isWithinScope = isWithinScope((String) val, _accountContainerList);
                            }else{
                                isWithinScope = false;
                            }

                            if ((null != val) && isWithinScope) {
                                listOfRemovedDn.add((String) val);
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member removed : "  + val);
                                }
                            }else{
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member removal rejected because  : " + ((val == null) ? "null" :"out of scope"));
                                }
                            }
                        }
                        changedGroupMebMap.put("membersRemoved", listOfRemovedDn);
                    }
                }
            } catch (NamingException e) {
                if (_log.isErrorEnabled())
                    _log.error("Error occurred while processing attribute member;range=0-0",e);
            }

            // In preload mode the per-user maps are left untouched. Only the returned map carries
            // the changes.
            if(_groupMembershipPreload){
                //stop updating the class level added/remove member list as the data will be preloaded during scope check.
                return changedGroupMebMap;
            }
            if (!listOfAddedDn.isEmpty()) {
                for (String dn : listOfAddedDn) {
                    // Group DNs accumulate per user across calls, one entry per group seen.
                    // Duplicates are not filtered.
                    if (_addUsersMembershipList.containsKey(dn)) {
                        List<String> existingMemberOf = _addUsersMembershipList.get(dn);
                        if (existingMemberOf != null) {
                            existingMemberOf.add(groupDN);

                        } else {
                            existingMemberOf = new ArrayList<String>();
                            existingMemberOf.add(groupDN);

                        }
                    } else {
                        List<String> memberOfList = new ArrayList<String>();
                        memberOfList.add(groupDN);
                        _addUsersMembershipList.put(dn, memberOfList);
                    }
                }
            }
            // Record removed memberships per user
            if (!listOfRemovedDn.isEmpty()) {
                for (String dn : listOfRemovedDn) {
                    if (_removeUsersMembershipList.containsKey(dn)) {
                        List<String> existingMemberOf = _removeUsersMembershipList.get(dn);
                        if (existingMemberOf != null) {
                            existingMemberOf.add(groupDN);

                        } else {
                            existingMemberOf = new ArrayList<String>();
                            existingMemberOf.add(groupDN);

                        }
                    } else {
                        List<String> memberOfList = new ArrayList<String>();
                        memberOfList.add(groupDN);
                        _removeUsersMembershipList.put(dn, memberOfList);
                    }
                }
            }
            return changedGroupMebMap;
        }

        @Override
        public void close() {
            // _closed is set before cleanup, so a failing close is never retried. Any exception
            // skips the remaining steps and is only logged. For example, a failure closing the
            // result set leaves the contexts open and skips the shell RPC.
            if (!_closed) {
                _closed = true;
                try {

                    // The result set is closed before the context it was read from.
                    if(_resultSet != null) {
                        _resultSet.close();
                        _resultSet = null;
                    }
                    ConnectionManager.closeContext(_currentContext);
                    _currentContext = null;

                    // _filterContext and _filterCheckdomainContextMap belong to the outer
                    // connector. Closing this iterator closes them for every user of the
                    // connector.
                    ConnectionManager.closeContext(_filterContext);
                    _filterContext = null;

                    closeContextForDomains(_filterCheckdomainContextMap);
                    /* Init. Delta aggregation RPC request call if we have creted any dynamic Shell */
                    if (_requestId != null) {
                        initiateRPCToDisposeShell();
                    }
                }
                catch (Exception e) {
                    if(_log.isWarnEnabled())
                        _log.warn(e.getMessage());
                }
            }
        }
    }

    public static String ATTR_MEMBER_OF="memberOf";

    private String _requestId = null;

    protected class ADLDAPIterator extends LDAPIterator {
        Hashtable<String, Object> _env = null;
        boolean _manageRecycleBin = false;
        Map<String, LdapContext> _domainContextMap = new HashMap<String, LdapContext>();
        private Map<String, LdapContext> domainSettingContextMap=new HashMap<String, LdapContext>();
        ArrayList<String> _containerList = new ArrayList<String>();
        boolean _isDomainSettingDefined = false;
        String _strPrincipalName ="";
        boolean _twoPhaseDeltaAgg = false;
        /**
         * Field initializers run after super(...) returns, so _schema comes from getSchema()
         * rather than directly from the schema argument.
         */
        Schema _schema = getSchema();
        private Map<String, ForestStats> _forestStatsMap;

        public Map<String, ForestStats> get_forestStatsMap() {
            return _forestStatsMap;
        }
        public void set_forestStatsMap(Map<String, ForestStats> _forestStatsMap) {
            this._forestStatsMap = _forestStatsMap;
        }

        public ADLDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> ops, boolean manageRecyclebin) {
            super(schema, ctx, filter, ops);

            this._manageRecycleBin = manageRecyclebin;
            // Read twoPhaseDeltaAgg value from the options
            this._twoPhaseDeltaAgg = Util.getBoolean(ops, "twoPhaseDeltaAgg");
        }

    }
}
