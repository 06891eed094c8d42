package branobex.connector;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * This connector's iterator builds one ContainerIterator per search container and keeps them on a
 * stack, for both multi-group and delta aggregation.
 */
public class LDAPConnector extends AbstractIQserviceConnector
{

    ////////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////////////////////

    private static Log log = LogFactory.getLog(LDAPConnector.class);

    /**
     * Flag to indicate if two phase group aggregation for delta aggregation should be done.
     */
    protected boolean grpAggrInTwoPhaseDelta = false ;
    
    /**
     * CHANGE_LOG and USN_CHANGE select how initAsDeltaAggregator builds its searches. NONE is
     * rejected there with an exception.
     */
    public static enum DeltaIterationMode {
        CHANGE_LOG,
        USN_CHANGE,
        NONE;
    }

    /** The current request ID. */
    Integer _requestID;


    ////////////////////////////////////////////////////////////////////////////
    //
    // Iterator Implementation
    //
    ////////////////////////////////////////////////////////////////////////////

    public class LDAPIterator extends AbstractObjectIterator<ResourceObject>
    {

        ////////////////////////////////////////////////////////////////////////////
        //
        // Fields
        //
        ////////////////////////////////////////////////////////////////////////////

        /** The LDAP context to iterate. **/
        protected LdapContext _ctx;
        
        /** Miscellaneous options to manage the iteration. */
        protected Map<String, Object> _options;

        /** Filter to apply to iterator. **/
        protected Filter _filter;

        /** Stack of ContainerIterator object references used to aggregate objects in the various search containers.
         *  If no search DNs are specified, the stack will contain one ContainerIterator object for the root of the container tree. **/
        protected Stack<ContainerIterator> _iterators;


        ////////////////////////////////////////////////////////////////////////////
        //
        // Multigroup Iterator
        //
        ////////////////////////////////////////////////////////////////////////////

        /**
         * Initialize some stuff that was skipped in the constructor because we
         * need to know the schema.
         */
        public void multiGroupInit(String partitionCtx) throws ConnectorException {
            // Builds the container stack for a multi-group application. The search filter is
            // derived once, then one ContainerIterator per configured search DN is pushed, subject
            // to the partition context.
            try {

                // Create an "iterator" for each base DN.
                if (log.isInfoEnabled())
                    log.info(_requestID + " LDAPIterator.init::  creating ContainerIterator object for " + _schema.getObjectType() + " in muiltigroup application");

                String filterStr = null;

                // If no filter was specified by the caller, create a filter that will return all objects in the specified search DNs.
                if (_filter == null) {
                    String nativeType = _schema.getNativeObjectType();
                    // A native object type is required only when no caller filter is given, since
                    // it is the only input to the default filter.
                    if (!Util.isNotNullOrEmpty(nativeType)) {
                        if (log.isDebugEnabled())
                            log.debug(_requestID + " Unable to generate search string because native type is null");
                        throw new ConnectorException("Unable to generate search string because native type is null.", null, null);
                    }
                    filterStr = buildDefaultFilterString(nativeType);
                } else {
                    // Convert the filter into a string that can be passed to the directory server.
                    LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                    try {
                        // A caller filter is turned into an LDAP search string by the visitor. A
                        // conversion error is rethrown as a ConnectorException.
                        _filter.accept(v);
                    }
                    catch (GeneralException e) {
                        throw new ConnectorException(e.getMessage(), null, e);
                    }
                    filterStr = v.getStringValue();
                }

                SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);

                // Only the "account" object type is handled here; every other type goes through
                // the group path below.
                if (_schema.getObjectType().equals("account")) {

                    Map<String, List<String>> multiGroupMembershipSearchDNs = null;
                    Map <String, String> multiGroupMembershipSearchFilter = null;

                    if(log.isInfoEnabled())
                        log.info(_requestID + " multiGroupInit::  creating ContainerIterator object for " + _schema.getObjectType() + " in muiltigroup application");
                    // Account search DNs come from the schema configuration. When there are none,
                    // _iterators is not replaced.
                    List<Map<String,Object>> searchDns = (List<Map<String,Object>>)getSchemaConfig(_schema ,"searchDNs");

                    if(!Util.isEmpty(searchDns)){
                        Set<String> searchContainerSet = new HashSet<String>();
                        _iterators = new Stack<ContainerIterator>();
                        for(Map<String,Object> accountsearchDn : searchDns) {
                            String dn = (String)accountsearchDn.get("searchDN");

                            String mapFilterStr = "";
                            String iterateFilter = (String)accountsearchDn.get("iterateSearchFilter");

                            // Without a caller filter, an entry's iterateSearchFilter, when set,
                            // replaces the default filter for that container only.
                            if (_filter == null) {              // we will need to consolidates the filter
                                if (Util.isNotNullOrEmpty(iterateFilter)) {
                                    mapFilterStr = iterateFilter;
                                } else {
                                    mapFilterStr = filterStr;
                                }
                            } else {
                                // Search DNs are deduplicated only when the caller supplies a
                                // filter, comparing them in lower case. In that case every
                                // container gets the same filter, so a repeated DN would return
                                // the same objects twice. Without a caller filter, each entry may
                                // carry its own iterateSearchFilter, so repeated DNs are kept.
                                if (searchContainerSet.contains(dn.toLowerCase()) ){
                                    continue;
                                }
                                searchContainerSet.add(dn.toLowerCase());
                                mapFilterStr =filterStr ;
                            }

                            String scope = (String)accountsearchDn.get("searchScope");
                            SearchControls controls =  getSearchControls(_schema.getObjectType(), _options);
                            // A searchScope on the entry overrides the scope from
                            // getSearchControls, and only when it is present. Each container gets
                            // its own SearchControls, so setting the scope affects only that
                            // container.
                            if(scope != null) {
                                controls = getSearchControls(_schema.getObjectType(), _options);
                                controls.setSearchScope(resolveScope(scope));
                            }
                            if (log.isDebugEnabled())
                                log.debug(_requestID +" Mulitiple searchDNs-searchDN : " + dn
                                        + " Mulitiple searchDNs-iterateFilter : " + iterateFilter
                                        + " Mulitiple searchDNs-mapFilterStr : " + mapFilterStr
                                        + " Mulitiple searchDNs-scope : " + scope);
                            ContainerIterator containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                            List<Map<String, Object>> groupMembershipSearchScopes = (List<Map<String, Object>>)accountsearchDn.get("groupMembershipSearchScope");
                            if(Util.size(groupMembershipSearchScopes) > 0 ) {
                                // These two maps are declared outside the loop. Once an entry sets
                                // them, later entries that have no groupMembershipSearchScope of
                                // their own are given the same maps.
                                multiGroupMembershipSearchFilter = getMultiGroupMembershipSearchFilter(groupMembershipSearchScopes);
                                multiGroupMembershipSearchDNs = getMultiGroupMembershipSearchDNs(groupMembershipSearchScopes);
                            }
                            if(!Util.isEmpty(multiGroupMembershipSearchFilter))
                                containerIter.set_multiGroupMembershipSearchFilter(multiGroupMembershipSearchFilter);
                            if(!Util.isEmpty(multiGroupMembershipSearchDNs))
                                containerIter.set_multiGroupMembershipSearchDN(multiGroupMembershipSearchDNs);

                            // With no partition context, every container is pushed. Otherwise only
                            // the first container whose partition context matches is pushed, and
                            // the loop stops there.
                            if(Util.isNullOrEmpty(partitionCtx))
                                _iterators.push(containerIter);
                            else if(partitionCtx.equalsIgnoreCase(getPartitionContext(dn,mapFilterStr))){
                                _iterators.push(containerIter);
                                break ;
                            }
                        }
                        if(_iterators.empty()  && log.isDebugEnabled())
                            log.debug(_requestID + " No entry found in group.serachDns for group schema:: " + _schema.getObjectType());
                    }
                } else {
                    if(log.isInfoEnabled())
                        log.info(_requestID + " LDAPIterator.init::  creating ContainerIterator object for " + _schema.getObjectType() + " in muiltigroup application");

                    // The "<type>.searchDNs" key is tried first. The "<type>searchDNs" key is read
                    // only when the first is missing or empty.
                    List<Map<String, Object>> groupObjectTypeSearchDNs = (List<Map<String, Object>>) getAttribute(_schema.getObjectType()+"."+"searchDNs");
                    if (Util.isEmpty(groupObjectTypeSearchDNs)) {
                        groupObjectTypeSearchDNs = (List<Map<String, Object>>) getAttribute(_schema.getObjectType()+"searchDNs");
                    }
                    // Group-specific search DNs are used only outside two-phase delta group
                    // aggregation. In two-phase mode, the fallback below is taken even when group
                    // DNs exist.
                    if (Util.size(groupObjectTypeSearchDNs)>0 && !grpAggrInTwoPhaseDelta)  {
                        if (log.isDebugEnabled()){
                            log.debug(_requestID + " total " +groupObjectTypeSearchDNs.size() + " groupsearchDns found :");
                        }
                        Set<String> searchContainerSet = new HashSet<String>();
                        _iterators = new Stack<ContainerIterator>();
                        for(Map<String,Object> groupScope : groupObjectTypeSearchDNs) {
                            if(log.isDebugEnabled()){
                                log.debug(_requestID + " Building ContainerIterator objects for:: " + _schema.getNativeObjectType());
                            }

                            String dn = (String)groupScope.get("searchDN");

                            String mapFilterStr = "";
                            String iterateFilter = (String)groupScope.get("iterateSearchFilter");

                            if (_filter == null) {              // we will need to consolidates the filter
                                if (Util.isNotNullOrEmpty(iterateFilter)) {
                                    mapFilterStr = iterateFilter;
                                } else {
                                    mapFilterStr = filterStr;
                                }
                            } else {
                                if (searchContainerSet.contains(dn.toLowerCase()) ){
                                    continue;
                                }
                                searchContainerSet.add(dn.toLowerCase());
                                mapFilterStr =filterStr ;
                            }

                            String scope = (String)groupScope.get("searchScope");
                            SearchControls controls =  getSearchControls(_schema.getObjectType(), _options);
                            if(scope != null) {
                                controls = getSearchControls(_schema.getObjectType(), _options);
                                controls.setSearchScope(resolveScope(scope));
                            }
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Multiple searchDNs-searchDN : " + dn
                                        + " Multiple searchDNs-iterateFilter : " + iterateFilter
                                        + " Multiple searchDNs-mapFilterStr : " + mapFilterStr
                                        + " Multiple searchDNs-scope : " + scope);
                            ContainerIterator containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Inserted Containeriterator object for " + dn + ";filter:" + mapFilterStr);
                            // As with accounts, an empty partition context pushes every group
                            // container. Otherwise only the first matching container is pushed,
                            // and the loop stops there.
                            if(Util.isNullOrEmpty(partitionCtx)) {
                                _iterators.push(containerIter);
                            } else if(partitionCtx.equalsIgnoreCase(getPartitionContext(dn,mapFilterStr))){
                                _iterators.push(containerIter);
                                break ;
                            }
                        }
                    }else if(groupObjectTypeSearchDNs == null || grpAggrInTwoPhaseDelta ){
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " no scope specified for group in group.searchDNs or groupsearchDNs for group schema :: "+ _schema.getObjectType() +" so falling back to searchDNs scope ");
                        }
                        List<Map<String, Object>> searchDns = (List<Map<String, Object>>)getAttribute("searchDNs");
                        // In two-phase delta group aggregation, the account schema's search DNs
                        // replace the application's searchDNs, so groups are searched in the
                        // account containers.
                        if (grpAggrInTwoPhaseDelta ) { // get Identity schema DN's in two phase delta group  Aggregation
                            Schema schemaTemp = new Schema();
                            schemaTemp.setObjectType("account");
                            searchDns = (List<Map<String,Object>>)getSchemaConfig(schemaTemp,"searchDNs");
                        }

                        Map<String, List<String>> multiGroupMembershipSearchDNs = null;
                        Map<String, String> multiGroupMembershipSearchFilter = null;

                        // An empty or missing fallback list pushes nothing, and only a warning is
                        // logged.
                        if (Util.size(searchDns)>0){
                            if (log.isDebugEnabled()) 
                                log.debug(" total " + searchDns.size()+ " groupsearchDns found :");
                            for(Map<String,Object> searchDn : searchDns) {

                                String dn = (String)searchDn.get("searchDN");

                                String mapFilterStr = "";
                                String iterateFilter = (String)searchDn.get("iterateSearchFilter");

                                if (_filter == null) {              // we will need to consolidates the filter
                                    if (Util.isNotNullOrEmpty(iterateFilter)) {
                                        mapFilterStr = iterateFilter;
                                    } else {
                                        mapFilterStr = filterStr;
                                    }
                                }

                                String scope = (String)searchDn.get("searchScope");
                                SearchControls controls =  getSearchControls(_schema.getObjectType(), _options);
                                if(scope != null) {
                                    controls = getSearchControls(_schema.getObjectType(), _options);
                                    controls.setSearchScope(resolveScope(scope));
                                }
                                ContainerIterator containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                                List<Map<String, Object>> groupMembershipSearchScopes = (List<Map<String, Object>>)searchDn.get("groupMembershipSearchScope");
                                if(Util.size(groupMembershipSearchScopes) > 0 ) {
                                    multiGroupMembershipSearchFilter = getMultiGroupMembershipSearchFilter(groupMembershipSearchScopes);
                                    multiGroupMembershipSearchDNs = getMultiGroupMembershipSearchDNs(groupMembershipSearchScopes);
                                }
                                if(!Util.isEmpty(multiGroupMembershipSearchFilter))
                                    containerIter.set_multiGroupMembershipSearchFilter(multiGroupMembershipSearchFilter);
                                if(!Util.isEmpty(multiGroupMembershipSearchDNs))
                                    containerIter.set_multiGroupMembershipSearchDN(multiGroupMembershipSearchDNs);

                                if(Util.isNullOrEmpty(partitionCtx))
                                    _iterators.push(containerIter);
                            }

                        }else{
                            if (log.isWarnEnabled()) 
                                log.warn(_requestID + " No group will be aggregated as group.searchDNs, groupsearchDNs and searchDNs are not defined for group schema :: " + _schema.getObjectType());
                        }
                    }
                }

                if(_iterators.empty()  && log.isDebugEnabled())
                    log.debug(_requestID + " No entry found in group.serachDns for group schema:: " +_schema.getObjectType());
            }
            catch (IOException i) {
                // IOException, NamingException and GeneralException are all rethrown as
                // ConnectorException, keeping the original as the cause.
                throw new ConnectorException(i.getMessage(),null,i);
            }
            catch (NamingException e) {
                throw new ConnectorException(e.getMessage(),null,e);
            }
            catch (GeneralException e) {
                throw new ConnectorException(e.getMessage(),null,e);
            }
        }
        
        /**
         * Maps each objectType to its groupMemberFilterString. Entries missing either value are
         * skipped, and a later entry for the same objectType replaces an earlier one. An empty
         * list gives an empty map.
         */
        public Map<String, String> getMultiGroupMembershipSearchFilter(
                List<Map<String, Object>> groupMembershipSearchScopes) {
            Map<String,String> multiGroupMembershipSearchFilter = new HashMap<String,String>();
            for(Map<String, Object> groupMembershipSearchScope : groupMembershipSearchScopes) {
                String groupMembershipSearchScopeObjectType = (String)groupMembershipSearchScope.get("objectType");
                String groupMembershipSearchFilter = (String)groupMembershipSearchScope.get("groupMemberFilterString");
                if(Util.isNotNullOrEmpty(groupMembershipSearchScopeObjectType)){
                    if(Util.isNotNullOrEmpty(groupMembershipSearchFilter))      
                        multiGroupMembershipSearchFilter.put(groupMembershipSearchScopeObjectType, groupMembershipSearchFilter);
                } 
            }
            return multiGroupMembershipSearchFilter;
        }


        ////////////////////////////////////////////////////////////////////////////
        //
        // Delta Aggregation
        //
        ////////////////////////////////////////////////////////////////////////////


        /**
         * Initialize this iterator as a DeltaAggregator.
         *
         * This method constructs a search filter (startChangeNumber <= usnChanged <= highestChangeNumber)
         * and assigns a deltaAggregatorControl to the LdapContext.
         */
        public void initAsDeltaAggregator(Control ctrl, String startChangeNumber, String highestChangeNumber, DeltaIterationMode deltaIterateMode) throws ConnectorException {
            //PMD.CloseResource - cIter is returned in _iterators
            try {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Within LDAPIterator.initAsDeltaAggregator()");
                }
                // Equal numbers mean nothing changed since the last run. No iterator is built, and
                // _iterators is left as it was.
                if (!startChangeNumber.equals(highestChangeNumber)) {

                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Retrieving delta changes from " + startChangeNumber + " to " + highestChangeNumber);
                    }

                    int startChangeIndex = Util.atoi(startChangeNumber);
                    // The lower bound is moved one past the stored number because entries at that
                    // number were already read. For start "100" and highest "250", the range
                    // searched is 101 to 250, with both ends inclusive.
                    startChangeNumber = Util.itoa((startChangeIndex + 1)); //don't need records with startChangeNumber value

                    Control[] usnIterCtls = null;
                    String ldapFilterStr = null;
                    String deletedObjectsFilterStr = null;

                    //////////////////////////////////////////////
                    // Controls Management
                    //

                    if (null != ctrl) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Found DeltaAgg control.");
                        }
                        // JNDI returns null here when the context has no request controls yet. In
                        // that case the delta control alone is set.
                        Control[] ldapIterCtls = _ctx.getRequestControls();
                        if (null != ldapIterCtls) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found existing LDAP controls");
                            }
                            //add in existing LDAPContext controls, if any
                            usnIterCtls = new Control[ldapIterCtls.length + 1];
                            int i = 0;
                            for ( ; i < ldapIterCtls.length ; i++) {
                                usnIterCtls[i] = ldapIterCtls[i];
                            }
                            // The delta control goes after the existing request controls, which
                            // are all kept. The combined array is set on the shared context, so it
                            // applies to every later request made through _ctx, not only to this
                            // iteration.
                            usnIterCtls[i] = ctrl;
                        } else {
                            usnIterCtls = new Control[] { ctrl };
                        }
                        _ctx.setRequestControls(usnIterCtls);
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Attached all controls to LDAPContext");
                        }
                    }
                                                                                                                                                                       
                    //////////////////////////////////////////////
                    // Delta Iteration Logic
                    //
                    String baseDN = null;

                    if (deltaIterateMode == DeltaIterationMode.USN_CHANGE) {
                        // The live-object filter is limited to this schema's native object class.
                        // The deleted-objects filter built next has only the uSNChanged range,
                        // with no objectClass term.
                        ldapFilterStr =
                            "(&(objectClass="+_schema.getNativeObjectType()+")(" 
                            + "uSNChanged" 
                            + ">=" 
                            + startChangeNumber 
                            +")(" 
                            + "uSNChanged" 
                            + "<=" 
                            + highestChangeNumber 
                            + "))";
                                                                                                                                                                       
                        //Create search filter for deleted objects
                        deletedObjectsFilterStr =
                            "(&("
                            + "uSNChanged"
                            + ">="
                            +startChangeNumber
                            +")("
                            + "uSNChanged"
                            + "<="
                            + highestChangeNumber
                            + "))";

                        //make sure 'real' containers being searched were initialized
                        init(null);
                                                                                                                                                                       
                        //check if deleted objects needs to be searched
                        boolean insertDeletedObjectsContainer = false;
                        String deletedObjectsContainer =
                            getStringAttribute("deletedObjectsContainer");
                        // A container value ending in "DOMAIN" is treated the same as no value.
                        if ((deletedObjectsContainer != null) && (!deletedObjectsContainer.endsWith("DOMAIN"))) {
                            insertDeletedObjectsContainer = true;
                        } else {
                            if (log.isWarnEnabled()) {
                                log.warn(_requestID + " deletedObjectsContainer has not been specified.  Deleted objects will not be retrieved.");
                            }
                        }
                        boolean containsDeletedObjectsContainer = false;
                                                                                                                                                                       
                        //initialize 
                        for (ContainerIterator cIter : _iterators) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Initializing ContainerIterator with filter:" + ldapFilterStr);
                            }
                            // Each container keeps its own filter and has the change range ANDed
                            // onto it. For a search string "(objectClass=user)" and range 101 to
                            // 250, the result is
                            // "(&(objectClass=user)(&(objectClass=user)(uSNChanged>=101)(uSNChanged<=250)))".
                            if (Util.isNotNullOrEmpty(cIter._searchString)) {
                                cIter._searchString = "(&" + cIter._searchString + ldapFilterStr + ")";
                            } else {
                                cIter._searchString = ldapFilterStr;
                            }
                                                                                                                                                                       
                            //determine if deletedObjectsContainer has been fetched
                            if (insertDeletedObjectsContainer) {
                                String tmpDeletedObjContainer =
                                    "CN=Deleted Objects," + cIter._baseDn;
                                // A configured container whose base DN is the direct parent of the
                                // deleted objects container, and which is searched with subtree
                                // scope, already reaches the deleted objects. In that case no
                                // separate container is added for them. The match ignores case, so
                                // "CN=Deleted Objects,DC=example,DC=com" matches a base DN of
                                // "dc=example,dc=com".
                                if (tmpDeletedObjContainer.equalsIgnoreCase(deletedObjectsContainer) &&
                                        cIter._controls.getSearchScope() == SearchControls.SUBTREE_SCOPE) {
                                    if (log.isInfoEnabled()) {
                                        log.info(_requestID + " Deleted objects container exists");
                                    }
                                    containsDeletedObjectsContainer = true;
                                }
                            }
                                                                                                                                                                       
                            //finish this up last
                            cIter.initAsDeltaAggregator(deltaIterateMode);
                        }
                                                                                                                                                                       
                        //insert the deleted objects container, if necessary
                        if (!containsDeletedObjectsContainer) {
                            if (log.isInfoEnabled()) {
                                log.info(_requestID + " Inserting deletedObjectsContainer:" + deletedObjectsContainer);
                            }
                            // The deleted objects container always uses subtree scope and fresh
                            // default SearchControls, not the schema's configured controls.
                            SearchControls deletedObjSearchCtrl = new SearchControls();
                            deletedObjSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                            ContainerIterator deletedObjectsIterator = new ContainerIterator(_schema, _ctx, deletedObjectsContainer, deletedObjectsFilterStr, deletedObjSearchCtrl);
                            deletedObjectsIterator.initAsDeltaAggregator(DeltaIterationMode.USN_CHANGE);
                            
                            if (_iterators != null) {
                                // It is pushed after the configured containers, so it sits on top
                                // of the stack.
                                _iterators.push(deletedObjectsIterator);
                            }
                        }
                    }
                    else if (deltaIterateMode == DeltaIterationMode.CHANGE_LOG) {
                        // Change log mode discards any containers from an earlier call and
                        // replaces them with one search of "cn=changelog". The configured search
                        // DNs are not used in this mode.
                        if (_iterators == null) {
                            _iterators = new Stack<ContainerIterator>();
                        } else {
                            //wipe out previous entries created last iteration
                            _iterators.clear();
                        }
                        baseDN = "cn=changelog";
                        // objectclass=* matches every change log entry. The changeNumber range is
                        // inclusive at both ends, and its lower bound has already been raised by
                        // one.
                        ldapFilterStr =
                            "(&(objectclass=*)("
                            + "changeNumber"
                            + ">="
                            + startChangeNumber
                            +")("
                            + "changeNumber"
                            + "<="
                            + highestChangeNumber
                            + "))";
                                                                                                                                                                       
                        SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
                                                                                                                                                                       
                        // A null result is not rejected here; it is passed to the
                        // ContainerIterator as it is.
                        if (ctls != null) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found searchControls.");
                            }
                        }
                                                                                                                                                                       
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Instantiating ContainerIterator with baseDN: " + baseDN + " and filter:" + ldapFilterStr);
                        }
                                                                                                                                                                       
                        ContainerIterator cIter = new ContainerIterator(_schema, _ctx, baseDN, ldapFilterStr, ctls);
                                                                                                                                                                       
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Initializing ContainerIterator as DeltaAggregator with startNumber:" + startChangeNumber);
                        }
                                                                                                                                                                       
                        cIter.initAsDeltaAggregator(deltaIterateMode);
                                                                                                                                                                       
                        _iterators.push(cIter);
                    } else {
                        // NONE or a null mode ends up here. The exception is caught below and
                        // wrapped again like any other failure.
                        throw new ConnectorException (_requestID + " Could not resolve deltaIterationMode.");
                    }
                } else {
                        if (log.isInfoEnabled()) {
                        log.info(_requestID + " No changes found since last aggregation");
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(_requestID + " Error occurred in uSNIterator.init().  Message: " + e.getMessage(), e);
                }
                // Every failure in this method is rethrown as a new ConnectorException carrying
                // the original message as a detailed-error argument. This includes a
                // ConnectorException thrown inside the try.
                ConnectorException ce = new ConnectorException(e);
                ce.setDetailedError("ldap_error_message_error_occered_in_usniterator_init",new Object[]{e.getMessage()});
                throw ce;
            }
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Exiting LDAPIterator.initAsDeltaAggregator()");
            }
        }
        
    }
}
