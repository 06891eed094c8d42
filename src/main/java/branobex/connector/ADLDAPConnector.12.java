package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.Base64;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector
{

	private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

	   public static String ATTR_IS_DELETED = "isDeleted";
	    public static String ATTR_IS_RECYCLED = "isRecycled";

	    // Last used dirsync server per domain, keyed by lower case domain DN
	    Map<String,String> _serverMap = new HashMap<String,String>();

	    /**
	     * Per-domain saved state, keyed by root DN. Each value maps users_cookie, groups_cookie
	     * and lastDirsyncServer to strings.
	     */
	    HashMap<String,HashMap<String,String>> cookieMap;

	public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        String _objectType = null;
        Set<String> _usersWithMembershipChanges = new HashSet<String>();


        /**
         * Lower-case DNs of domains whose cookies must not be saved.
         */
        List<String> _failedDomain = new ArrayList<String>();
        protected StringBuilder _aggErrors = null;


        ArrayList<String> _containerList = new ArrayList<String>();

        // To store all the added memberships for group and store against their DNs
        Map<String,List<String>> _addUsersMembershipList = new HashMap<String,List<String>>();
        // To store all the removed memberships for group and store against their DNs
        Map<String,List<String>> _removeUsersMembershipList = new HashMap<String,List<String>>();
        Map<String,LdapContext> _contextMapToResolveSID = new HashMap<String,LdapContext>();
        LdapContext _currentContext=null;
        String _currentrootDN = null;
 


        byte[] _cookie = null;
        /**
         * Latest cookie per domain, keyed by root DN as given, not lower-cased.
         */
        HashMap<String,byte[]> _domainCookie = new HashMap<String,byte[]>();

        HashMap<String,byte[]> _cookieMapOfGroupMemRun = new HashMap<String,byte[]>();

        Schema _schema;

        boolean _isCookieSaveTask = false;
        boolean _twoPhaseDeltaAgg = false;
        boolean _groupMemberDelta = false;
        boolean _listMemberOfProcessing = false;
        Map<String,Map<String,String>> _existingCookieMap = null;
        String _partitionContextDN = null;
        boolean _groupMembershipPreload;

        ActiveDirectoryMembershipCache cacheStoreForCookie;

        // Set during initialization. While set, the last saved dirsync server is not reused
        // and no membership processing follows the account search.
        boolean _initializeDirSync = false;
        
        /**
         * Returns an empty array, never a saved value, when no usable cookie exists for rootDN. A
         * dirsync search with an empty cookie starts from the beginning.
         */
        public byte[] readLastCookie(String rootDN) throws ConnectorException {

            if(_log.isDebugEnabled()) _log.debug(get_requestID() +" Within DirSyncIterator.readLastCookie()");
            byte[] ck = null;
            HashMap<String,String> savedObject = new HashMap<String,String>();
            Object appObj = null;

            // Once _existingCookieMap is filled, it is read instead of the application attribute.
            if (Util.isEmpty(_existingCookieMap)) {
                appObj = getApplication().getAttributeValue("deltaAggregation");
            } else {
                appObj = _existingCookieMap;
            }

            // For an account delta aggregation with group membership changes
            // keep a copy of the saved cookies.
            if ("account".equalsIgnoreCase(_objectType) && _groupMemberDelta && appObj != null) {
                HashMap<String,HashMap<String,String>> cookieMap = (HashMap<String,HashMap<String,String>>)appObj;
                _existingCookieMap = ADUtil.deepCloneMap(cookieMap);

            }

            if(null != appObj){
                // Saved cookies per domain
                HashMap<String,HashMap<String,String>> cookieMap = (HashMap<String,HashMap<String,String>>)appObj;
                if(_log.isDebugEnabled() && cookieMap != null) printCookieMap(cookieMap);
                if(_log.isDebugEnabled())_log.debug(get_requestID() + " Found map in app object.");
                // Lookup uses rootDN exactly as given, while _serverMap below is keyed in lower
                // case.
                if(cookieMap.containsKey(rootDN)){
                    if(_log.isDebugEnabled()) _log.debug(get_requestID()+ " Found cookies for domain " + rootDN);
                    savedObject = (HashMap<String,String>)cookieMap.get(rootDN);

                    if(savedObject.containsKey("lastDirsyncServer") && !_initializeDirSync) {
                        String fastestDC = savedObject.get("lastDirsyncServer");
                        if(_log.isDebugEnabled()) _log.debug("Found lastDirsyncServer for "+ rootDN + " : " + fastestDC);
                        _serverMap.put(rootDN.toLowerCase(),fastestDC);
                    }

                    if(savedObject != null){
                        // The type comes from the schema, and the match is case-sensitive, unlike
                        // the _objectType check above.
                        if("account".equals(_schema.getObjectType())) {
                            if(savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))){
                                ck = Base64.decode((savedObject.get("users_cookie")));
                            } else {
                                if(_log.isWarnEnabled()) _log.warn("No last saved user cookies found for " + rootDN + " Performing full aggregation with dirSync control.");
                                ck= new byte[0];
                            }
                        } else if("group".equals(_schema.getObjectType())){
                            // In two phase delta the users cookie is preferred

                            if(_twoPhaseDeltaAgg && savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))){
                                ck = Base64.decode((savedObject.get("users_cookie")));
                            } else if(savedObject.containsKey("groups_cookie") && Util.isNotNullOrEmpty(savedObject.get("groups_cookie"))){
                                ck = Base64.decode((savedObject.get("groups_cookie")));
                            } else {
                                if(_log.isWarnEnabled()) _log.warn("No last saved group cookies found for " + rootDN + " Performing full aggregation with dirSync control.");
                                ck= new byte[0];
                            }
                        } else {
                            // Only account and group types have cookies, so any other type is
                            // rejected.
                            if(_log.isErrorEnabled())_log.error(get_requestID()+" Unknown object type is being delta aggregated.");
                            throw new ConnectorException("Unknown object type is being delta aggregated.");
                        }
                    }
                    else{
                        if(_log.isWarnEnabled()) _log.warn(get_requestID() + " Null cookies found for " + rootDN+"Setting cookies to null.");
                        ck = new byte[0];
                    }

                }
                else {
                    if(_log.isWarnEnabled())_log.warn(get_requestID()+ " No 'cookies found for " + rootDN);
                    ck = new byte[0];
                }
            }
            else{
                if(_log.isWarnEnabled())_log.warn(get_requestID()+ " key dirSyncCookie doesn't exists. ");
                ck = new byte[0];
            }

            if(_log.isDebugEnabled()) _log.debug(get_requestID()+ " Exiting DirSyncIterator.readLastCookie(). ");
            return ck;
        }

        public void saveLatestCookie() throws ConnectorException
        {
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Within DirSyncIterator.saveLatestCookie().");
            }

            try {
                String save4Str = null;
                if(_log.isDebugEnabled())_log.debug(get_requestID()+ " Within ADLDAPConnector.saveLatestCookie().");
                if ("account".equals(_schema.getObjectType())) {
                    save4Str = "users_cookie";
                    if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Saving latest cookies for accounts: ");

                    // 2 phase account group used so we have delta cookies from memebership run as well which needs to be saved
                    if (_groupMemberDelta) {
                        // For 2 phase account group agg we need to save user cookie aswell

                        save4Str = "users_cookie";
                        // Snapshot of the domains covered by the membership run. A later call
                        // without _groupMemberDelta drops these domains from _domainCookie, so
                        // only the other domains are written as account cookies.
                        _cookieMapOfGroupMemRun = (HashMap<String,byte[]>)_domainCookie.clone();

                    }
                    else if (!Util.isEmpty(_cookieMapOfGroupMemRun)) {
                        // removing all domains processsed for group aggregation.
                        for (String domainDN : Util.safeIterable(_cookieMapOfGroupMemRun.keySet())) {
                            if (_domainCookie.containsKey(domainDN)) {
                                _domainCookie.remove(domainDN);
                            }
                        }
                    }
                } else if ("group".equals(_schema.getObjectType())) {
                    save4Str = "groups_cookie";
                    if(_log.isDebugEnabled())_log.debug(get_requestID()+ " Saving latest cookies for groups:");
                } else {
                    if(_log.isErrorEnabled())_log.error(get_requestID()+ " Unknown object type found:" + _schema.getObjectType());
                    throw  new ConnectorException("Unknown object type found:" + _schema.getObjectType());
                }

                Application app = getStoredApplication();
                Object appObj = null;
                if(app!=null) appObj = app.getAttributeValue("deltaAggregation");
                else  { // application object is null so let's check within existing obj.
                    appObj = getApplication().getAttributeValue("deltaAggregation");
                }

                HashMap<String,HashMap<String,String>> localcookieMap=null;
                HashMap<String,String> temp=null;
                // In a cookie save task the stored cookies are ignored. cookieMap then holds only
                // the domains this run produced a cookie for.
                if(appObj!=null && !_isCookieSaveTask){
                    localcookieMap = (HashMap<String,HashMap<String,String>>)appObj;
                }

               // The HashMap copy constructor is shallow. The per-domain inner maps are still the
               // ones held by the stored application, so the temp.put calls below also change
               // them.
               if(null != localcookieMap) cookieMap = new HashMap<String,HashMap<String,String>>(localcookieMap);
               else cookieMap = new HashMap<String,HashMap<String,String>>();
               

                for(String rootdn : _domainCookie.keySet()){

                  // Failed domains are skipped and keep their previously saved cookie, so the next
                  // delta run repeats them. Entries in _failedDomain are lower case.
                  if(!_failedDomain.contains(rootdn.toLowerCase())){

                      String encodedCookie = Base64.encodeBytes(_domainCookie.get(rootdn));
                      // An empty cookie encodes to an empty string and is not saved, leaving any
                      // earlier cookie for that domain in place.
                      if(Util.isNotNullOrEmpty(encodedCookie)) {

                          if (cookieMap.containsKey(rootdn))
                              temp = (HashMap<String, String>) cookieMap.get(rootdn);
                          else
                              temp = new HashMap<String, String>();
                          if (_log.isInfoEnabled()) {
                              _log.info(">>> SAVING IN APP >>> [" + rootdn + "], Cookie = [" + encodedCookie + "]");
                          }
                          temp.put(save4Str, encodedCookie);

                          // The dirsync server is saved only together with a cookie for the same
                          // domain.
                          if (Util.isNotNullOrEmpty(_serverMap.get(rootdn.toLowerCase()))) {
                              if(_log.isDebugEnabled()) _log.debug("Saving lastDirsyncServer for " + rootdn + " : " + _serverMap.get(rootdn.toLowerCase()));
                              temp.put("lastDirsyncServer", _serverMap.get(rootdn.toLowerCase()));
                          }

                          if (_log.isDebugEnabled())
                              _log.debug(get_requestID() + " cookies value:" + encodedCookie);
                          cookieMap.put(rootdn, temp);
                      }
                      else{
                          if(_log.isDebugEnabled()) _log.debug(get_requestID()+" Unable to save cookise for domain " + rootdn +" because it is null of empty.");
                      }
                  }
                }
                
                // TestCase saving cookie to cookieMap
                if(getBooleanAttribute("TestNG"))
                    getApplication().setAttribute("deltaAggregation", cookieMap);
            } catch(Exception e) {
                 if(_log.isErrorEnabled())_log.error(get_requestID()+ " Error occurred while saving cookies.Error:" + e.getMessage(), e);
                throw  new ConnectorException("Error occurred while saving cookies. Error:" + e.getMessage());
            }
            if(_log.isDebugEnabled())_log.debug(get_requestID()+ " Exiting DirSyncIterator.saveLatestCookie().");
        }
        
        
        /**
         * Null until saveLatestCookie has run at least once.
         */
        public Map<String,HashMap<String,String>> getCookieMap(){
            return cookieMap;
        }

        public void saveCookieInCache() throws ConnectorException {
            if (null != cacheStoreForCookie) {
                // With no cookie captured, or after errors, the last saved cookie is cached
                // instead, so the cache never moves past a failed run.
                if(null == _cookie || null != _aggErrors) {
                    // Partition runs may never set a current domain. The partition context DN then
                    // serves as the domain key.
                    if(_currentrootDN == null && !Util.isEmpty(_partitionContextDN)) {
                        _currentrootDN = _partitionContextDN;
                    }
                    _cookie = readLastCookie(_currentrootDN);
                }
                // An empty cookie means nothing was saved, so nothing is cached.
                if (null != _cookie && _cookie.length > 0) {

                    String encodedCookie = Base64.encodeBytes(_cookie);
                    HashMap<String, String> temp = new HashMap<String, String>();

                    if (_log.isDebugEnabled()) {
                        _log.debug(">>> SAVING IN APP >>> [" + _currentrootDN + "], Cookie = [" + encodedCookie + "]");
                    }
                    // The cached cookie is always stored as users_cookie, whatever object type was
                    // aggregated.
                    temp.put("users_cookie", encodedCookie);


                    if (Util.isNotNullOrEmpty(_serverMap.get(_currentrootDN.toLowerCase()))) {
                        if (_log.isDebugEnabled())
                            _log.debug("Saving lastDirsyncServer for " + _currentrootDN + " : " + _serverMap.get(_currentrootDN.toLowerCase()));
                        temp.put("lastDirsyncServer", _serverMap.get(_currentrootDN.toLowerCase()));
                    }

                    if (_log.isDebugEnabled())
                        _log.debug(get_requestID() + " cookies value:" + encodedCookie);
                    storeAgainstDomanName(_currentrootDN, "DeltaCookie", temp);

                }

            }
        }



        @Override
        public boolean hasNext()
        {
            boolean hasNext = false;

            if(_log.isDebugEnabled())_log.debug(get_requestID() + " In DirSyncIterator.hasNext");

            try
            {
                if(_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " DirSyncIterator is now processing " + (_twoPhaseDeltaAgg ? "Two phase delta" : (_groupMemberDelta ? "Group Membership changes" : (!_listMemberOfProcessing ? "Account changes" : "Changes stored in list"))));
                }

                if (_twoPhaseDeltaAgg) {
                    if (!shouldProceedWithTwoPhaseDelta()) {
                        return hasNext = false;
                    }
                    hasNext = searchDelta();
                    // Two-phase mode returns here, so the cookie storing, context closing and
                    // error reporting below never run for it.
                    return hasNext;
                } else {
                    if (!_listMemberOfProcessing) {
                        hasNext = searchDelta();
                    }

                    // Account delta runs in up to three stages: group membership changes, then
                    // account changes, then the collected membership lists. Initialization stops
                    // after the first search.
                    if (!_initializeDirSync && !hasNext && "account".equalsIgnoreCase(_objectType)) {
                        if (Util.isEmpty(_partitionContextDN) && !_listMemberOfProcessing && _groupMemberDelta) {
                            // Group membership changes are done, start over for account changes

                            _groupMemberDelta = false;
                            // Cleared so that init rebuilds the container list for the
                            // account-change search.
                            _containerList.clear();

                            init(_schema);
                            if (_log.isInfoEnabled()) {
                                _log.info("Done with group membership changes, now fetching account changes");
                            }
                        }

                        if (!_listMemberOfProcessing) {
                            hasNext = searchDelta();
                        }

                        // Once both searches are exhausted, pending membership additions or
                        // removals switch the iterator to list processing. Later calls then skip
                        // searchDelta.
                        if (!hasNext) {
                            if (_addUsersMembershipList.isEmpty() && _removeUsersMembershipList.isEmpty()) {
                                hasNext = false;
                            } else {
                                if (_log.isInfoEnabled() && !hasNext) {
                                    _log.info("Total Group membership changes to process  - Memberships Added:  " + _addUsersMembershipList.size() + "Memberships Removed" + _removeUsersMembershipList.size());
                                }
                                hasNext = true;
                                _listMemberOfProcessing = true;
                                
                            }
                        }
                    }
                }


                // storing cookies in the application
                if (!hasNext) {
                    // Partition runs do not write cookies to the application. Their cookie goes to
                    // the cache through saveCookieInCache.
                    if (null != cookieMap && Util.isEmpty(_partitionContextDN)) {

                        if (_log.isDebugEnabled()) {
                            _log.debug("Saving cookie in application object for delta aggregation");
                            for (String domainName : Util.safeIterable(cookieMap.keySet())) {
                                HashMap<String,String> domainData = cookieMap.get(domainName);
                                for (String deltaAggKey : Util.safeIterable(domainData.keySet())) {
                                    String value = domainData.get(deltaAggKey);
                                    _log.debug("For Domain: " + domainName + ", " + deltaAggKey + " = " + value);
                                }
                            }
                        }

                        getApplication().setAttribute("deltaAggregation", cookieMap);

                    }
                    closeContextForGetObjects();

                    // Closing all the connection that we had made to resolve SID.
                    closeContextForDomains(_contextMapToResolveSID);

                    // Storing cookie in cache
                    saveCookieInCache();

                    // The changed-user set is stored per domain only for partition runs without
                    // membership preload.
                    if (!_groupMembershipPreload && Util.isNotNullOrEmpty(_partitionContextDN)) {
                        storeAgainstDomanName(_currentrootDN, "UsersWithMemChanges", _usersWithMembershipChanges);
                        storeAgainstDomanName(_currentrootDN, "UsersWithMemChangesCount", _usersWithMembershipChanges.size());
                    }

                    // Errors collected across domains are thrown only after cookies are stored and
                    // contexts closed, so domains that succeeded keep their progress. Clearing
                    // _aggErrors first stops a later call from throwing them again.
                    if (_aggErrors != null) {
                        _failedDomain = null;
                        String aggErrors = _aggErrors.toString();
                        _aggErrors = null;

                        // finally firing exception
                        throw new RuntimeException(aggErrors);
                    }
                }


            } catch(Exception e) {
                // Only the message is kept. The RuntimeException carrying the aggregation errors
                // is wrapped here again.
                throw new RuntimeException(e.getMessage());
            }

            if(_log.isDebugEnabled())_log.debug(get_requestID() + " Existing DirSyncIterator.hasNext = " + hasNext);

            return hasNext;
        }

        private boolean isDeleted(String distinguishedName)
        {
            // Case-insensitive substring match anywhere in the DN. Null or empty returns false.
            return Util.isNotNullOrEmpty(distinguishedName) && distinguishedName.toLowerCase().contains("cn=deleted objects");

        }

        private boolean isRecycledOrIsDeleted(Attributes attributeList)
        {
        	                 
            // Presence alone counts. An isDeleted or isRecycled attribute with any value,
            // including false, makes this return true.
            return (attributeList != null && (attributeList.get(ATTR_IS_DELETED) != null || attributeList.get(ATTR_IS_RECYCLED) != null));
        }

        public Attributes getDeletedObjectAttributes(String objectGuid) throws Exception
        {

            Attributes delObjectAttributs = null;
            try {

                LdapContext deletedObjContext = _currentContext;
                Control[] delArray = new Control[1];
                // This OID is the Active Directory show-deleted control. Without it, a GUID lookup
                // of a tombstoned object finds nothing.
                Control c = new GenericLDAPControl("1.2.840.113556.1.4.417");
                delArray[0] = c;
                // The control is set on the shared current context itself, not on a separate one,
                // so JNDI keeps sending it with every later request made on that context.
                deletedObjContext.setRequestControls(delArray);

                // Braces are stripped, so "{abc-123}" becomes "abc-123" and the lookup name is
                // "<GUID=abc-123>".
                String tempGuid = objectGuid.replaceAll("[{}]","");

                String bindstr = "<GUID=" + tempGuid + ">";

                delObjectAttributs = deletedObjContext.getAttributes(bindstr);


            } catch(Exception exp) {

                if (_log.isDebugEnabled()) {
                    _log.debug("Error occurred while getting attributes of deleted object " + objectGuid, exp);
                }
            }
            return delObjectAttributs;
        }


    }
}
