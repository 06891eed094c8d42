package branobex.connector;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(LDAPConnector.class);

     protected String serverType = null; 

    /**
     * USNIterator.hasNext reads the USN to save through this field.
     */
    USNIterator _uSNIterator;


    /**
     * enum used for iterationMode
     */
    public enum IterateMode {
        /**
         * Using PAGED_RESULTS Control.
         */
        PAGED_RESULTS,

        /**
         * Using LDAP VIRTUAL_LIST_VIEW based paging.
         */
        VIRTUAL_LIST_VIEW,
        
        DEFAULT
    }
    
    /**
     * enum used for deltaIterateMode
     */
    public enum DeltaIterationMode {
        CHANGE_LOG,

        /**
         * Selected by USNIterator.init when it starts the delta search.
         */
        USN_CHANGE,

        NONE
    }

    /**
     * Holds the iterator's options only while LDAPIterator.hasNext runs and is emptied afterwards.
     */
    Map<String, Object> _deltaOptionsFlag = new HashMap<String, Object>();
    Integer _requestID;


/*************************** LDAPIterator implementation **************************/

    /**
     * Iterator over a stack of ContainerIterators, one per search container.
     */
    public class LDAPIterator extends AbstractObjectIterator<ResourceObject> {

        protected LdapContext _ctx;
        protected Map<String, Object> _options;

        protected Stack<ContainerIterator> _iterators;

        /**
         * Container iterator currently being read.
         */
        public ContainerIterator _currentIterator;

        /**
         * Aggregation errors of all containerIterator which are collated.
         */
        protected StringBuilder _aggErrors = null;

        /**
         * ErrorCount for{@link #_aggErrors}
         */
        protected int errorCount = 0;

        public Stack<ContainerIterator> getIterators() {
            return _iterators;
        }

        /**
         * Pops containers off the stack until one initializes. Returns null once the stack is
         * empty. A container that fails init is dropped. The run continues when
         * allowNamingException is "true", when a RACFLDAP server reports no matching entries, or
         * when the server is AD, where the error is also collated. Any other failure aborts the
         * run. serverType must be set before an init failure reaches this point, because it is
         * dereferenced directly.
         */
        protected ContainerIterator getIterator() {
            if (_currentIterator==null ) {
                //there is no  _currentIterator set up one
                while (!_iterators.empty()) {
                    _currentIterator = _iterators.pop();

                    try {
                        if(log.isInfoEnabled())
                            log.info(_requestID + " Initializing Containeriterator for dn: " + _currentIterator._baseDn);
                        _currentIterator.init();
                        break;
                    } catch (ConnectorException ce) {
                        if(log.isErrorEnabled()) {
                            log.error(_requestID + " Aggregation failed.");
                            log.error(" Aggregation failed. " + ce.getMessage(), ce);
                        }

                        // allowNamingException lets aggregation go on with the next
                        // container when a container cannot be read.
                        String strAllowNamingException = getStringAttribute("allowNamingException");
                        // On RACFLDAP, the ICH31005I message means the container simply has no
                        // entries, so it is treated as empty rather than as a failure.
                        if ((strAllowNamingException != null && strAllowNamingException.toLowerCase().equals("true")) ||(serverType.equalsIgnoreCase("RACFLDAP") && ce.getMessage().contains("ICH31005I NO ENTRIES MEET SEARCH CRITERIA"))) {
                            _currentIterator = null;
                            continue;
                        } else if ("AD".equalsIgnoreCase(serverType)){
                            //Aggregation should not fail for Active Directory when
                        	//some containers are not available for given user.
                            _currentIterator = null;
                            collateErrors(ce);
                        } else {
                        	throw new RuntimeException(ce);
                        }
                    } catch(Exception e) {
                        if(log.isErrorEnabled())
                            log.error(_requestID + " Failed to Initialize Containeriterator for dn: " + _currentIterator._baseDn, e);
                        // For any server type other than AD, an unexpected init error aborts the
                        // whole aggregation.
                        if(!serverType.equalsIgnoreCase("AD")) {
                            ConnectorException ex = new ConnectorException("ldap_error_message_aggregation_failed" + e.getMessage(), null, e);
                            throw new RuntimeException(ex);
                        }
                        if ("AD".equalsIgnoreCase(serverType)) {
                            //Aggregation should not fail for Active Directory when
                            //some containers are not available for given user.
                            _currentIterator = null;
                            collateErrors(e);
                        } else {
                        	throw new RuntimeException(e);
                        }
                    }

                }
            }
            return _currentIterator;
        }


        @Override
        public boolean hasNext() {
            // The options are exposed through _deltaOptionsFlag only for the duration of this call
            // and cleared before it returns normally.
            if (!Util.isEmpty(_options)) {
                _deltaOptionsFlag.putAll(_options);
            }
            boolean hasNext = false;
            ContainerIterator it = getIterator();
            setCurrenContainerIterator(it);
            while ((it != null) && !hasNext) {
                try {
                    hasNext = it.hasNext();
                } catch(Exception ex) {
                    //Aggregation should not fail for Active Directory when
                    //some containers are not available for given user.
                    if ("AD".equalsIgnoreCase(serverType)) {
                        collateErrors(ex);
                        hasNext = false;
                    } else {
                        throw ex;
                    }
                }
                if (!hasNext) {
                    it.close();
                    _currentIterator = null;
                    it = getIterator();
                    //Set current iterator in connector so that it can be used by some user-defined methods.
                    setCurrenContainerIterator(it);
                }
            }
            if(!Util.isEmpty(_deltaOptionsFlag)) {
                _deltaOptionsFlag.clear();
            }
            // If hasNext is false and there are errors then throw them
            // and reset the error count.
            if (_aggErrors != null && !hasNext && !checkForMoreContainerIterator()) {
                errorCount=0;
                throw new RuntimeException(_aggErrors.toString());
            }
            return hasNext;
        }

        @Override
        public ResourceObject next() {
            ResourceObject obj = null;
            try {

                if (_currentIterator!=null) {
                    obj = _currentIterator.next();
                }

                if (obj == null)
                {
                    // _lastException lets a failed read be told apart from a normal end of
                    // results.
                    if ( _currentIterator.getLastException()!=null)
                        throw new RuntimeException(_currentIterator.getLastException());
                    else
                        throw new NoSuchElementException();
                }

            }
            catch(Exception ex) {
                // On AD with containers still pending, the error is collated and null is returned,
                // so callers must accept a null object.
                if ("AD".equalsIgnoreCase(serverType) && checkForMoreContainerIterator() ) {
                    collateErrors(ex);
                } else if (_aggErrors != null && !checkForMoreContainerIterator()) {
                    collateErrors(ex);
                    errorCount = 0;
                    throw new RuntimeException(_aggErrors.toString());
                } else
                    throw ex;
            }
            return obj;
        }

        /** Method used to check if there is other instance of ContainerIterator in the stack
         * @return return true if _iterators stack is not empty
         */
        protected boolean checkForMoreContainerIterator() {
            // Only reports whether containers are still waiting on the stack. The current
            // container is not counted.
            boolean hasMore = false;
            if (!Util.isEmpty(_iterators))
                hasMore = true;
            return hasMore;
        }

        /**
         * Adds an exception to _aggErrors, once for each distinct exception text.
         * @param ex exception to add; null is ignored
         */
        protected void collateErrors(Exception ex) {
            if (_aggErrors == null) {
                _aggErrors = new StringBuilder();
            }
            if (ex!=null && !_aggErrors.toString().contains(ex.toString())) {
                errorCount++;
                _aggErrors.append("[ERROR ").append(errorCount).append("] ").append(ex.toString());
            }
        }

        @Override
        public void close() {
            if (_currentIterator!=null) {
                if(log.isDebugEnabled())
                    log.debug(_requestID + " Closed iterator for dn: " + _currentIterator._baseDn);
                _currentIterator.close();
                _currentIterator = null;
            }
                if (_ctx != null) {
                closeContext(_ctx);
                _ctx = null;
            }
            closeMembershipConnection();
            closeContextForDomains(getDomainSettingContextMapForMembership());
        }
    }
    /*************************** LDAPIterator implementation **************************/

    /*************************** USNIterator implementation **************************/

    public class USNIterator extends AbstractObjectIterator<ResourceObject> {

        String _baseDN;
        SearchControls _ctls;

        LDAPIterator _ldapIterator;

        /**
         * Last saved changeNumber
         */
        int _lastSavedChangeNumber;

        /**
         * Highest change USN change number retrieved
         */
        String _highestCommittedUSNChanged;

        /**
         * Objects for which Delta events have been processed
         * Key = targetDN Value = highest committed USN when the object was processed
         */
        HashMap<String, String> _changedObjMap;

        /**
         * fields relevant to delta aggregation
         */
        //attribute to check for change number
        private static final String ATTR_USNCHANGED = "uSNChanged";

        //attribute to hold highest committed USN value for server
        private static final String ATTR_HIGHESTCOMMITTEDUSN = "highestcommittedUSN";

        //attribute to check for newly created object
        private static final String ATTR_USNCREATED = "uSNCreated";


        //attribute marking a deleted object
        private static final String ATTR_ISDELETED = "isDeleted";

        private static final String USNCHANGED_MAP = "uSNChangedMap";

        public USNIterator(Schema schema, LdapContext ctx,
                           Filter filter, Map<String, Object> ops) {

            super(schema);
            // All searching is delegated to this iterator. The search controls and base DN below
            // are only defaults.
            _ldapIterator = new LDAPIterator(schema, ctx, filter, ops);

            //set default search control parameters for searching
            _ctls = new SearchControls();
            _ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            _baseDN = "";
            _highestCommittedUSNChanged = "";
            _changedObjMap = new HashMap<String, String>();
        }

        public void init() throws ConnectorException {
            if (log.isDebugEnabled())
                log.debug(_requestID + " Within USNIterator.init()");

            // Active Directory control to also return deleted objects
            Control ctrl = new GenericLDAPControl("1.2.840.113556.1.4.417");

            //retrieve the highest committed USN for AD server
            this._highestCommittedUSNChanged=LDAPConnector.this.getHighestChangeNumber(ATTR_HIGHESTCOMMITTEDUSN);

            // Both the current and the saved USN are required. If either is missing, init fails
            // before any search starts.
            if(Util.isNullOrEmpty(this._highestCommittedUSNChanged))

                throw new ConnectorException("ldap_error_message_could_not_retrieve_highestcommittedusn",
                                             null, null);

            if(log.isDebugEnabled())
                log.debug(_requestID + " Current highestCommittedUSN:"
                          + this._highestCommittedUSNChanged);

            //read the last saved change number
            String savedUSNChanged = LDAPConnector.this.readLastChangeNumber(this._schema);

            if(Util.isNullOrEmpty(savedUSNChanged))
                throw new ConnectorException("ldap_error_message_could_not_retrieve_savedusnchanged_number",
                                             null, null);

            if(log.isDebugEnabled())
                log.debug(_requestID + " Last saved highestCommittedUSN: " + savedUSNChanged);

            _ldapIterator.initAsDeltaAggregator(ctrl, savedUSNChanged,
                                                this._highestCommittedUSNChanged,
                                                DeltaIterationMode.USN_CHANGE);

            if (log.isDebugEnabled())
                log.debug(_requestID + " Exiting USNIterator.init()");
        }

        /**
         * Builds a ResourceObject for an object found by the delta search:
         * a delete marker for deleted objects, or the object read again
         * from the server for created or modified ones.
         * @param sr search result of the changed object
         * @return the ResourceObject, or null if none could be built
         */
        protected ResourceObject getDeltaObject(SearchResult sr) {

            String sUSNChanged;
            String sUSNCreated;
            String sIsDeleted;

            String targetDN;
            String type;

            boolean isDeleted;
            int uSNChanged;
            int uSNCreated;

            ResourceObject ro = null;

            try {

                if (log.isDebugEnabled())
                    log.debug(_requestID + " Within USNIterator.getDeltaObject()");

                //the object is fetched based on its object type
                type = _schema.getObjectType();

                if (null != sr) {

                    if (log.isDebugEnabled())
                        log.debug(_requestID + " Retrieving attributes of object: " + sr.getName());

                    //read the attributes of the object
                    Attributes objAttrs = sr.getAttributes();

                    //read the DN of the object
                    targetDN = sr.getNameInNamespace();

                    //read the USN change number of the object
                    sUSNChanged = LDAPConnector.this.getSingleLDAPAttrValue(objAttrs, ATTR_USNCHANGED);
                    sUSNCreated = LDAPConnector.this.getSingleLDAPAttrValue(objAttrs, ATTR_USNCREATED);

                    //when picking up deleted objects
                    sIsDeleted = LDAPConnector.this.getSingleLDAPAttrValue(objAttrs, ATTR_ISDELETED);
                    uSNChanged = Util.atoi(sUSNChanged);
                    uSNCreated = Util.atoi(sUSNCreated);
                    isDeleted = Util.atob(sIsDeleted);

                    // Entries with no DN, or whose uSNChanged does not parse to a positive number,
                    // produce null.
                    if (null != targetDN && uSNChanged > 0) {

                        Map<String, Object> ops = new HashMap<String, Object>();

                        String sObjectGUID = null;

                        //try to extract the objectGUID to correlate the account in the link table
                        try {

                            if(log.isDebugEnabled())
                                log.debug("Finding objectGUID of object: " + targetDN);

                            Attribute guidAttr = objAttrs.get("objectguid");

                            if (guidAttr != null) {

                                byte[] guidBytes = (byte[]) guidAttr.get();
                                if (guidBytes != null){
                                    sObjectGUID = getObjectGUIDAsString(guidBytes);
                                }

                            } else if(log.isWarnEnabled())
                                log.warn(_requestID + " objectGUID attribute not found");

                        } catch (Exception e) {

                            if(log.isErrorEnabled())
                                log.error(_requestID + " Failed to convert objectGUID to string."
                                                     + "Message: " + e.getMessage(), e);
                        }

                        //process delete events from the AD server
                        if (isDeleted) {

                            if (log.isInfoEnabled())
                                log.info(_requestID + " Object " + targetDN + " has been deleted.");

                            //pass delete flag to IIQ if objectGUID could be extracted
                            if (sObjectGUID != null) {
                                if(log.isDebugEnabled())
                                    log.debug(_requestID + " Found ObjectGUID: " + sObjectGUID);

                                ro = new ResourceObject();
                                ro.setUuid(sObjectGUID);
                                ro.setIdentity(null);
                                ro.setDelete(true);

                                if (log.isDebugEnabled())
                                    log.debug(_requestID + " Sent object with uUID: " + sObjectGUID
                                                         + " as deleted object to IIQ");

                            } else if (log.isWarnEnabled())
                                log.warn(_requestID + " Could not insert objectGUID value for target: " + targetDN
                                         + ".  IIQ would not be ableto delete account link.");

                        } else {

                            //check to see if the object with usn has been created or modified
                            if (uSNCreated > _lastSavedChangeNumber
                                || uSNChanged > _lastSavedChangeNumber) {

                                if (log.isInfoEnabled())
                                    log.info(_requestID + " Object: " + targetDN
                                             + " with usnchanged: " + uSNChanged + " has been created or modified");

                                //current highest committed USN, kept with the object in the cache
                                int highestChange = Util.atoi(LDAPConnector.this.getHighestChangeNumber(ATTR_HIGHESTCOMMITTEDUSN));

                                if (_changedObjMap!= null) {

                                    //check that object has not already been processed
                                    if (_changedObjMap.containsKey(targetDN)) {

                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Object " + targetDN
                                                      + " has already been processed");
                                        }

                                    } else {

                                        // uSNChanged is requested as an extra attribute so that
                                        // the fetched object carries its change number.
                                        ops.put("additionalAttrs",
                                                new String[]{ ATTR_USNCHANGED });

                                        try {
                                            if (log.isDebugEnabled()) {
                                                log.debug(_requestID + " Retrieving the object from LDAP server");
                                            }
                                            ro = LDAPConnector.this.getObject(type, targetDN, ops);
                                            //set the objectGUID so a later delete can be correlated
                                            if(ro != null && sObjectGUID != null) {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(_requestID + " Set resourceObject uuid as: " + sObjectGUID);
                                                }
                                                ro.setUuid(sObjectGUID);
                                            } else if (log.isWarnEnabled()) {
                                                log.warn(_requestID + " Could not insert objectGUID value for target: " + targetDN
                                                        + ".  IIQ would not be ableto delete account link when object gets deleted.");
                                            }
                                        } catch (Exception e) {

                                            if (log.isDebugEnabled())
                                                log.debug(_requestID + " object: " + targetDN + " is invalid IIQ object."
                                                                     + "Message: " + e.getMessage());
                                        }

                                        //clear the usn Map if its size has reached a certain limit
                                        if (_changedObjMap.size() >= 1000) {
                                            if (log.isDebugEnabled())
                                                log.debug(_requestID + " Clearing changes cache");
                                            _changedObjMap.clear();
                                        }

                                        //save the current highest change number for the object
                                        _changedObjMap.put(targetDN, Util.itoa(highestChange));
                                    }

                                } else
                                    throw new Exception(_requestID +  " Found changedObjMap set to null.");

                            } else if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Unknown uSNChange number: " + uSNChanged);
                            }
                        }
                    } else if (log.isDebugEnabled())
                        log.debug(_requestID + " Could not find targetDN or uSNChanged value of object");
                }

            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error(_requestID + " Error occurred in buildObject()."
                                         + "Message: " + e.getMessage(), e);
            }

            if(log.isDebugEnabled())
                log.debug(_requestID + " Exiting USNIterator.getDeltaObject()");

            return ro;
        }
        
        public String getHighestRetrievedUSN() {
            return _highestCommittedUSNChanged;
        }


        @Override
        public boolean hasNext() {
            if(log.isDebugEnabled())
                log.debug(_requestID + " Within USNIterator.hasNext()");
            boolean hasMore = _ldapIterator.hasNext();
            String usnChangeToSave;

            // The checkpoint is written only once the wrapped iterator is exhausted, and again on
            // every later hasNext call that returns false. A run that stops early keeps the
            // previous saved USN.
            if(!hasMore) {
                if(log.isDebugEnabled())
                    log.debug(_requestID + " deltaAggregation completed.");

                // This reads the connector's _uSNIterator field rather than this instance, so that
                // field must point at the USNIterator being iterated. The value saved is the
                // highest committed USN read in init, so changes committed after init fall into
                // the next delta run.
                usnChangeToSave = _uSNIterator.getHighestRetrievedUSN();


                if (log.isInfoEnabled())
                    log.info(_requestID + " Using value of highest retrieved uSNChange :" + usnChangeToSave + ": to store in map");

                //update latest retrieved change Number
                LDAPConnector.this.saveLastChangeNumber(_schema,
                                                        true,
                                                        usnChangeToSave,
                                                        null);
            } else {

                if (log.isDebugEnabled())
                    log.debug(_requestID + " HasMore objects to retrieve");
            }

            if (log.isDebugEnabled())
                log.debug(_requestID + " Exiting USNIterator.hasNext()");

            return hasMore;
        }

        @Override
        public Object next() {
            return _ldapIterator.next();
        }

        /**
         * Closes the wrapped LDAPIterator.
         */
        @Override
        public void close() {
            _ldapIterator.close();
        }

    }
    /*************************** USNIterator implementation **************************/

    /***************************Containeriterator implementation **************************/

    /**
     * Iterates over the search results of one container (base DN).
     */
    
    public class ContainerIterator extends AbstractObjectIterator<ResourceObject> {

        NamingEnumeration<SearchResult> _results;
        public LdapContext _dirContext;
        public String _searchString;
        public SearchControls _controls;

        boolean _printSupportedControlsLog = true;

        String _primaryGroupSearchDn;
        String[] _groupMembershipSearchDN = null;
        public String _groupMembershipSearchFilter = null;
        Map<String, String> _multiGroupMembershipSearchFilter = new HashMap<String, String>();
        Map<String, List<String>> _multiGroupMembershipSearchDN = new HashMap<String, List<String>>();
        boolean _preloadGroupMembershipEnabled = false;
        String _partitionContext = null;

        public String getPartitionContext() {
            return _partitionContext;
        }

        public void setPartitionContext(String _partitionContext) {
            this._partitionContext = _partitionContext;
        }

        public String _baseDn;
        CompositeName _compositeName;
       
        int _requestedTargetOffset;
        byte[] _lastContextID;
        int _lastListSize = 0;
        int _lastTargetOffset = 0;

        int _currentPosition = 1;
        public int _totalObjectsAggreated = 0;

        byte[] _currentCookie = null;

        /**
         * To set last Exception occurred in ContainerIterator while aggregating some object
         */
        private Exception _lastException = null;

        /**
        * MaxEmptyEnumerationCount
        */
        int _maxEmptyEnumerationCount;
        int _maxRetryAttempt;
        int _currentRetryAttempt = 0;

        IterateMode _iterateMode;
        String _sortAttribute;

        boolean _isDeltaAggregator;
        DeltaIterationMode _deltaIterationMode;
        
        private ResourceObject _rObject;
        
        SearchDNConfig _searchDNConfig;

        DateTime aggStartTimeStamp = null;
        public DateTime getAggStartTimeStamp() {
            return aggStartTimeStamp;
        }
        /**
         * Captures the current time. Until this is called, getAggStartTimeStamp returns null.
         */
        public void setAggStartTimeStamp() {
            this.aggStartTimeStamp = new DateTime();
        }
        /**
         * Configured values that are unset or out of range fall back to defaults: a page size of
         * 500 when it is at most 0, 100 empty enumerations when it is at most 0, and 5 retries
         * when it is below 1.
         */
        public ContainerIterator(Schema schema, LdapContext ldapContext, String baseDn,
                                 String searchString, SearchControls controls)
                throws ConnectorException, GeneralException, IOException, NamingException {
            super(schema);

            this._dirContext = ldapContext;
            this._searchString = searchString;
            this._controls = controls;
            this._baseDn= baseDn;
            // The composite name is derived from the base DN and context when the iterator is
            // built, so a DN that cannot be parsed fails construction.
            this._compositeName = getCompositeName(this._baseDn, this._dirContext);
            
            setPageSize(getIntAttribute("pageSize"));
            this._maxEmptyEnumerationCount = getIntAttribute("maxEmptyEnumerationCount");
            this._iterateMode = getIterateMode();
            this._sortAttribute = getSortAttribute(schema);
            
            // Every container iterator starts as a full aggregation. Delta mode has to be switched
            // on afterwards.
            this._isDeltaAggregator = false;

            if (getPageSize() <= 0)
                setPageSize(500);

            if (this._maxEmptyEnumerationCount <= 0)
                this._maxEmptyEnumerationCount = 100;

            this._maxRetryAttempt = getIntAttribute("aggregationMaxRetries");
            if (this._maxRetryAttempt < 1)
                this._maxRetryAttempt = 5;


            if(log.isInfoEnabled()) {

                Map<Object,Object> logsList = new HashMap<Object,Object>();

                logsList.put("SearchString",this._searchString);
                logsList.put("baseDn",this._baseDn);
                logsList.put("pageSize",getPageSize());
                logsList.put("maxEmptyEnumerationCount",this._maxEmptyEnumerationCount);
                logsList.put("iterateMode",this._iterateMode);
                logsList.put("sortAttribute",this._sortAttribute);
                logsList.put("maxRetryAttempt",this._maxRetryAttempt);

                log.info("ContainerIterator flages :" + logsList.toString());
            }
        }

        public Exception getLastException() {
            return this._lastException;
        }

    }
/*************************** Containeriterator implementation **************************/

}
