package branobex.connector;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector implementation for LDAP directories.
 */
public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(LDAPConnector.class);

    protected String serverType = null;

    /**
     * Flag to force group aggregation during 2-phase-aggregation of Full Account agg or Delta account Agg.
     */
    protected boolean grpAggrInTwoPhaseDelta = false;

    /**
     * Iteration modes for delta aggregation.
     */
    public enum DeltaIterationMode {
        CHANGE_LOG,
        USN_CHANGE,
        NONE
    }

    Integer _requestID;

    /**
     * Implementation of the ObjectIterator that wraps an LDAP search result.
     */
    public class ContainerIterator extends AbstractObjectIterator<ResourceObject> {
          /**
         * The underlying iterator on the search results
         */
        NamingEnumeration<SearchResult> _results;
        /**
         * The dir context - store this so that we can allow for reconnects
         */
        public LdapContext _dirContext;
        /**
         * The search string
         */
        public String _searchString;
        /**
         * SearchControls object for getting the iterator
         */
        public SearchControls _controls;

        /**
         * The Primary group search domain.
         */
        String _primaryGroupSearchDn;

        /**
         * The Group membership search domains
         */
        String[] _groupMembershipSearchDN = null;

        /**
         * The Group membership search Filter
         */
        public String _groupMembershipSearchFilter = null;

        /**
         * The Multi Group  membership search Filter
         */
        Map<String, String> _multiGroupMembershipSearchFilter = new HashMap<String, String>();

        /**
         * The Multi Group membership search DNs, by object type
         */
        Map<String, List<String>> _multiGroupMembershipSearchDN = new HashMap<String, List<String>>();

        /**
         * Flag to control preloading of group membership.
         */
        boolean _preloadGroupMembershipEnabled = false ;

        /**
         * The baseDn
         */
        public String _baseDn;

        /**
         * CompositeName object used for the searches
         */
        CompositeName _compositeName;
        
        /** Target offset requested for the next virtual list view block **/
        int _requestedTargetOffset;
        
        /** LDAP specific context id used to identify a virtual list view collection**/
        byte[] _lastContextID;
        
        /** LDAP specific List size used to generate the offsets for a virtual list view **/
        int _lastListSize = 0;
        
        /** LDAP specific int used to identify the offset within a virtual list view**/
        int _lastTargetOffset = 0;

        /** Current position within the virtual list view **/
        int _currentPosition = 1;

        /** The object returned by next() **/
        private ResourceObject _rObject;

        /**
         * Search DN configuration of this ContainerIterator
         */
        SearchDNConfig _searchDNConfig ;

        /**
         * Recreates the LdapContext for the base dn, falling back to a
         * new connection, and reruns the search on it.
         */
        private void reconnectAndSearch(Control[] newRequestControls) throws Exception {
        	// A context bound to the base DN is tried first. A new connection is only made when no
        	// domain setting is defined, so with domain settings a failed recreate ends in the
        	// exception below.
        	LdapContext ctxTemp = createContextForDN(_baseDn);
        	if( null == ctxTemp ) {
				if (!isDomainSettingDefined()) {
					ctxTemp = connect();
				}
        	}        	
        	// No need to proceed if we can't reconnect
        	if (ctxTemp == null) {
        		if (log.isDebugEnabled()){
        			log.debug(_requestID + " checkForMorePages - CommunicationException block: LdapContext returned null after recreate attempt for "+_baseDn);
        		}
        		throw new Exception("reconnectAndSearch :: Failed to create ldap context");
        	}
        	_dirContext = ctxTemp;

            if( null != newRequestControls ) {    		
            	// Controls are set before the search so that it runs with them. With null, the
            	// context keeps whatever request controls it already carries.
            	_dirContext.setRequestControls(newRequestControls);
            }
			
            // The old enumeration is closed and cleared before the new search replaces it. If the
            // search throws, _results stays null.
            closeEnumeration(_results);
            _results = null;
            
            // Getting the next iteration to take place
            _results = search(_dirContext, _compositeName, _searchString, _controls);
            if (log.isInfoEnabled())
                log.info(_requestID + " Search successfull with new ldap context");
        	
        }
        
        private boolean checkForMoreVirtualPages() throws NamingException, IOException, ConnectorException{
        	
        	if (log.isDebugEnabled()){
        		log.debug(_requestID + " Within checkForMoreVirtualPages()");
        	}
        	
        	boolean hasMore = false;
        	
        	// The VLV state comes from the response controls of the last search on _dirContext.
        	// This must therefore run after that search and before any other operation on the
        	// context.
        	Control[] controls = _dirContext.getResponseControls();
        	
        	if (null != controls) {
        		for (int i = 0; i < controls.length; i++) {
        			if (controls[i] instanceof VirtualListViewResponseControl) {
        				VirtualListViewResponseControl vlvrc = (VirtualListViewResponseControl) controls[i];
        				if (vlvrc.getResultCode() == 0) {
        					_lastContextID = vlvrc.getContextID();
        					_lastListSize = vlvrc.getListSize();
        					_lastTargetOffset = vlvrc.getTargetOffset();
        					
        					if (log.isInfoEnabled()){
        						log.info(_requestID + " VLVR settings: "+ " _lastListSize: '" + _lastListSize +
        								"' _lastTargetOffset: '" + _lastTargetOffset +
        								"' currentPosition: '" + _currentPosition  +
        								" ldapContextId: '" + _lastContextID + "'");
        					}
        				}
        				else {        					
        					// On a non-zero result code the values from the previous response are
        					// kept, so the position check below uses the last list size that was
        					// reported.
        					if (log.isErrorEnabled()){
        						log.error(_requestID + " VirtualListView returned a non zero  result."+ vlvrc.getResultCode());
        					}
        				}        				
        				// Only the first VLV response control is read.
        				break;
        			}
        		}        		 
        		// _currentPosition starts at 1 and _lastListSize at 0, so no block is requested
        		// until a VLV response has reported a list size. For example, with a list size of
        		// 250 and a position of 101, the next request targets offset 101. When the
        		// response carried no controls, this check is never reached and false is returned.
        		if (_currentPosition <= _lastListSize) {
        			_requestedTargetOffset = _currentPosition;
        			if (log.isInfoEnabled()){
        				log.info(_requestID + " Fetching another block (using vlv).  offset: " + _requestedTargetOffset);
        			}
        			// The new request controls must be set before the search, because they apply
        			// to the next request made on the context.
        			Control[] reqControls = getRequestControls(getVlvControl());
        			_dirContext.setRequestControls(reqControls);
        			if (log.isDebugEnabled()){
        				log.debug(_requestID + " Retrieving next vlv of results");        	
        			}
        			_results = null;
                    _results = search(_dirContext, _compositeName, _searchString, _controls);
        			if (null != _results) {
        				hasMore = hasMore(_results);
        				if (hasMore){
        					if (log.isDebugEnabled()){
        						log.debug(_requestID + " Retrieved next vlv of results");
        					}
        				}
        			} 
        			else {
        				hasMore = false;        				
        				if (log.isDebugEnabled()){
        					log.debug(_requestID + " No more vlv of results");
        				}
        			}					
        		}
        	} 

        	if (log.isDebugEnabled()){
        		log.debug(_requestID + " Exiting checkForMoreVirtualPages()");
        	}
        	return hasMore;
        }
        
        @Override
        public ResourceObject next() {
            // next() does not advance the search. It only returns the object held in _rObject,
            // which stays unchanged until it is reassigned.
            return _rObject;
        }

        @Override
        public void close() {
            closeEnumeration(_results);
            _results = null;
        }

       public String getPrimaryGroupSearchDn() {
            return _primaryGroupSearchDn;
        }

        public void setPrimaryGroupSearchDn(String primaryGroupSearchDn) {
            this._primaryGroupSearchDn = primaryGroupSearchDn;
        }

        public String[] getGroupMembershipSearchDN() {
            return _groupMembershipSearchDN;
        }

        public void setGroupMembershipSearchDN(String groupMembershipSearchDN) {
            // A null or empty value leaves the current DNs unchanged. The value is split on ";"
            // without trimming. For example, "ou=a;ou=b" gives two DNs, and "ou=a; ou=b" keeps a
            // leading space on the second.
            if (Util.isNotNullOrEmpty(groupMembershipSearchDN)) {
                String[] membershipDNArray = groupMembershipSearchDN.split(";");
                this._groupMembershipSearchDN = membershipDNArray;
            }
        }

        public void setGroupMembershipSearchDNs(Set<String> groupMembershipSearchDN) {
            // A null set leaves the current DNs unchanged. The array order follows the set's
            // iteration order.
            if (null != groupMembershipSearchDN) {
                this._groupMembershipSearchDN = groupMembershipSearchDN.toArray(
                        new String[groupMembershipSearchDN.size()]);
            }
        }

        public String getGroupMembershipSearchFilter() {
            return _groupMembershipSearchFilter;
        }

        public void setGroupMembershipSearchFilter(String groupMembershipSearchFilter) {
            this._groupMembershipSearchFilter = groupMembershipSearchFilter;
        }


        public boolean isPreloadGroupMembershipEnabled() {
            return _preloadGroupMembershipEnabled;
        }

        public void setPreloadGroupMembershipEnabled(boolean preloadGroupMembershipDomains) {
            this._preloadGroupMembershipEnabled = preloadGroupMembershipDomains;
        }

        public Map<String, String> get_multiGroupMembershipSearchFilter() {
            return _multiGroupMembershipSearchFilter;
        }

        public void set_multiGroupMembershipSearchFilter(Map<String, String> _multiGroupMembershipSearchFilter) {
            this._multiGroupMembershipSearchFilter = _multiGroupMembershipSearchFilter;
        }


        public Map<String, List<String>> get_multiGroupMembershipSearchDN() {
            return _multiGroupMembershipSearchDN;
        }

        public void set_multiGroupMembershipSearchDN(Map<String, List<String>> _multiGroupMembershipSearchDN) {
            this._multiGroupMembershipSearchDN = _multiGroupMembershipSearchDN;
        }

        public SearchDNConfig getSearchDNConfig() {
            return _searchDNConfig;
        }

        public void setSearchDNConfig(SearchDNConfig searchDNConfig) {
            this._searchDNConfig = searchDNConfig;
        }
    }

    /**
      * Visitor to build the string search filter for objects that match attributes of the account
      */
     protected static class LDAPSearchFilterVisitor extends Filter.BaseFilterVisitor {
         private StringBuilder sb;

         public LDAPSearchFilterVisitor() {
             this.sb = new StringBuilder();
         }

         public String getStringValue() {
             return this.sb.toString();
         }

         public void visitAnd(Filter.CompositeFilter filter) throws GeneralException {
             visitComposite(filter, '&');
         }

         public void visitOr(Filter.CompositeFilter filter) throws GeneralException {
             visitComposite(filter, '|');
         }

         public void visitNot(Filter.CompositeFilter filter) throws GeneralException {
             visitComposite(filter, '!');
         }

         /**
          * Filters are written in prefix form, so and(eq(a,1), eq(b,2)) becomes "(&(a=1)(b=2))". A
          * not with several children puts all of them under one "!".
          */
         private void visitComposite(Filter.CompositeFilter filter, char op) throws GeneralException {
             sb.append('(').append(op);
             for (Filter f : filter.getChildren()) {
                 f.accept(this);
             }
             sb.append(')');
         }

         public void visitEQ(Filter.LeafFilter filter) {
             visitComparison(filter, "=");
         }

         public void visitNE(Filter.LeafFilter filter) {
             // Not-equal is written as a negated equality, for example "(!(a=1))".
             sb.append("(!");
             visitComparison(filter, "=");
             sb.append(')');
         }

         public void visitLT(Filter.LeafFilter filter) {
             visitComparison(filter, "<");
         }

         public void visitGT(Filter.LeafFilter filter) {
             visitComparison(filter, ">");
         }

         public void visitLE(Filter.LeafFilter filter) {
             visitComparison(filter, "<=");
         }

         public void visitGE(Filter.LeafFilter filter) {
             visitComparison(filter, ">=");
         }

         private void visitComparison(Filter.LeafFilter filter, String op) {
             // TODO: is more escaping required here
             String property = filter.getProperty();
             Object val = filter.getValue();
             // The value is written through its string form as it is. A null value is written as
             // "null".
             sb.append('(').append(property).append(op).append(val).append(')');
         }

         public void visitIn(Filter.LeafFilter filter) throws GeneralException {
             visitContainmentFilter(filter);
         }

         public void visitContainsAll(Filter.LeafFilter filter) throws GeneralException {
             visitContainmentFilter(filter);
         }

         private void visitContainmentFilter(Filter.LeafFilter filter) throws GeneralException {
             String property = filter.getProperty();
             Object val = filter.getValue();
             // Only Iterables and object arrays are accepted. A primitive array such as int[] is
             // not an Object[] and is rejected.
             if (!(val instanceof Iterable) && !(val instanceof Object[])) {
                 throw new GeneralException(" An 'in' filter must have an array or collection value.");
             }
             List<Filter> filters = new ArrayList<Filter>();
             if (val instanceof Iterable) {
                 for (Object current : (Iterable) val) {
                     filters.add( Filter.eq(property, current) );
                 }
             } else if(val instanceof Object[]) {
                 for (Object current : (Object[]) (Object[]) val) {
                     filters.add( Filter.eq(property, current) );
                 }
             }
             // IN joins the equalities with OR, and ContainsAll joins them with AND. For example,
             // in("cn", ["x","y"]) gives "(|(cn=x)(cn=y))". An empty collection gives "(|)" or
             // "(&)".
             if (Filter.LogicalOperation.IN.equals(filter.getOperation())) {
                 //Build an or filter from this
                 Filter.or(filters).accept(this);
             } else {
                 //Build an and filter from this
                 Filter.and(filters).accept(this);
             }
         }

         public void visitLike(Filter.LeafFilter filter) {
             String property = filter.getProperty();
             Object val = filter.getValue();
             sb.append('(').append(property).append("=");
             // The value must not be null, since toString is called on it. The match mode decides
             // where the "*" wildcards are placed.
             sb.append(filter.getMatchModeString(val.toString(), "*")).append(')');
         }

         public void visitNotNull(Filter.LeafFilter filter) {
             // "(attr=*)" is an LDAP presence test, and isNull writes its negation.
             sb.append('(').append(filter.getProperty()).append("=*)");
         }

         public void visitIsNull(Filter.LeafFilter filter) {
             sb.append("(!(").append(filter.getProperty()).append("=*))");
         }

     }
         
     /**
      * An iterator on the delta result set.
      */
     public class ChangeLogIterator extends AbstractObjectIterator<ResourceObject> {

         /**
          * The underlying iterator on LDAPIterator
          */
         LDAPIterator _ldapIterator;
         
         /**
          * The iterator options
          */
         Map<String,Object> _options;
        
         /**
          * Filter that should be applied to objects returned by the iterator.
          */
         Filter _filter;

         /**
          * The underlying iterator on the search results
          */
         NamingEnumeration<SearchResult> _results;        

         /**
          * String holding the highest change number fetched during aggregation.
          */
         String _highestChangeNumber;

         /**
          * - Map of all objects that have changed since the last target
          *   change number.  This is used to handle the case where an object has
          *   been modified multiple times since the last targetChangeNumber.  That's why it's implemented as a Map.
          */
          public Map<String, String> _changedObjMap;

          /**
           * Fixed constants 
           */
          private static final String CHANGETYPE_ADD = "Add";
          private static final String CHANGETYPE_MODIFY = "Modify";
          private static final String CHANGETYPE_DELETE = "Delete";
          private static final String SUNONE_DELETED_ENTRY_ATTRS = "deletedentryattrs";

          
          private static final String ATTR_TARGETDN = "targetDN";
          private static final String ATTR_CHANGETYPE = "changeType";
          private static final String ATTR_CHANGENUMBER = "changeNumber";

          /**
           *  List of Search OU's.
           */
          private List<SearchOU> _searchOUList;


          private class SearchOU {

              /** Saves search base dn to be used for searching changes in that ou **/
              public String _baseDN;

              /** To store search controls for search **/
              public SearchControls _searchCtls;

              /**
               * Search filter string
               */
              public String _searchFilter;

              public SearchOU(String baseDN, SearchControls searchCtls, String searchFilter) {
                  this._baseDN = baseDN;
                  this._searchCtls = searchCtls;
                  this._searchFilter = searchFilter;
              }
          }


         public ChangeLogIterator(Schema schema, LdapContext ctx, Filter filter, Map<String,Object> ops) {
                 super(schema);
                   _ldapIterator = new LDAPIterator(schema, ctx, filter, ops);
                 // An empty string means no change number has been read yet. init() either
                 // replaces it or throws.
                 _highestChangeNumber = "";
                 _changedObjMap = new HashMap<String, String> ();
                 _searchOUList = new ArrayList<SearchOU>();
         }
         
         /**
          * Reads the current and the saved change numbers, collects the
          * search OUs from the LDAPIterator's container iterators and
          * initializes the LDAPIterator for change log delta aggregation.
          */                 
         public void init() throws ConnectorException {
        	 
                 if (log.isDebugEnabled()){
                    log.debug(_requestID + " Within ChangeLogIterator.init()");
                 }

                 try {
                       // First ask for the last changeid
                       _highestChangeNumber = getHighestChangeNumber("lastchangenumber");

                         // Both the server's current last change number and the saved one must be
                         // non-empty. If either is missing, delta aggregation ends with a
                         // ConnectorException.
                         if(Util.isNullOrEmpty(_highestChangeNumber)) {
                                throw new ConnectorException("ldap_error_message_could_not_retrieve_lastchangenumber", null, null);
                     }
                         if (log.isDebugEnabled()){
                              log.debug(_requestID + " current changeNumber:" + _highestChangeNumber);
                         }
                       String savedChangeNumber = readLastChangeNumber(_schema);
                       
                       if(Util.isNullOrEmpty(savedChangeNumber)) {
                             throw new ConnectorException("ldap_error_message_could_not_found_saved_change_number", null, null);
                     }                       
                       if (log.isDebugEnabled()){
                              log.debug(_requestID + " Prior savedChangeNumber: " + savedChangeNumber);
                       }
                       if (log.isDebugEnabled()){
                              log.debug(_requestID + " Retrieved savedChangeNumber: "+savedChangeNumber+" from application map");
                       }
                       
                       // init(null) builds the container iterators whose base DN, controls and
                       // filter are copied into search OUs below.
                       _ldapIterator.init(null);
                       
                       // Take the search OUs from the LDAPIterator's container
                       // iterators, then drop those iterators.
                       if (_ldapIterator._iterators != null && !grpAggrInTwoPhaseDelta) {

                           // Without two-phase group aggregation, each container's own base DN,
                           // controls and filter become one search OU.
                           for(ContainerIterator cIter : _ldapIterator._iterators) {
                               _searchOUList.add(new SearchOU(cIter._baseDn, cIter._controls, cIter._searchString));
                           }
                           // The container iterators are cleared once their scope is copied, so
                           // the LDAPIterator keeps none of them.
                           _ldapIterator._iterators.clear();

                       } else if (grpAggrInTwoPhaseDelta) {

                           // Use the group membership scope (DN, filter) of the object type where one is set,
                           // otherwise the container's base dn with the default filter.
                           for(ContainerIterator cIter : _ldapIterator._iterators) {
                               String objectType = cIter.getSchema().getObjectType();
                               // The base DN with the default filter is used when the object type
                               // is empty or has no membership DNs mapped to it.
                               if (Util.isNullOrEmpty(objectType) || Util.isEmpty(cIter.get_multiGroupMembershipSearchDN()) || Util.isEmpty(cIter.get_multiGroupMembershipSearchDN().get(objectType)) ) {
                                   _searchOUList.add(new SearchOU(cIter._baseDn, cIter._controls,
                                           buildDefaultFilterString(cIter.getSchema().getNativeObjectType())));
                               } else {
                                   if (log.isInfoEnabled()) {
                                       log.info("Populating _searchOUList from account scope for object type " +
                                               objectType + "for base dn :" + cIter._baseDn);
                                   }
                                   // For example, for object type "group" with membership DNs
                                   // ["ou=g1","ou=g2"] and no filter for that type, two search OUs
                                   // are added, both with the default filter of the schema's
                                   // native object type.
                                   for(String groupMembershipDn : cIter.get_multiGroupMembershipSearchDN().get(objectType)) {
                                       // A missing filter map, or a null or empty filter for the
                                       // type, falls back to the default filter.
                                       if (Util.isEmpty(cIter.get_multiGroupMembershipSearchFilter()) || !Util.isNotNullOrEmpty( cIter.get_multiGroupMembershipSearchFilter().get(objectType)) ) {
                                           _searchOUList.add(new SearchOU(groupMembershipDn, cIter._controls,
                                                   buildDefaultFilterString(cIter.getSchema().getNativeObjectType())));
                                       } else {
                                           _searchOUList.add(new SearchOU(groupMembershipDn, cIter._controls,
                                                   cIter.get_multiGroupMembershipSearchFilter().get(objectType)));
                                       }
                                   }

                               }
                           }

                           _ldapIterator._iterators.clear();
                       }
                       // The delta range runs from the saved change number up to the current one
                       // read above.
                       _ldapIterator.initAsDeltaAggregator(null, savedChangeNumber, _highestChangeNumber, DeltaIterationMode.CHANGE_LOG);
                 }catch (ConnectorException e){
                     if (log.isErrorEnabled()){
                         log.error(_requestID + " DeltaAggregation failed during creating iterators : ", e);
                     }
                     // ConnectorExceptions are rethrown unchanged, so their message keys are kept.
                     throw e;
                 } catch (Exception e) {
                         if (log.isErrorEnabled()){
                                    log.error(_requestID + " DeltaAggregation failed during creating iterators : ", e);
                         }
                         // Other exceptions are wrapped. The message is the key with the cause's
                         // message appended directly, with no separator.
                         ConnectorException ex = new ConnectorException("ldap_error_message_delta_aggregation_failed" + e.getMessage(), null, e);
                         throw ex;
                 }

                 if (log.isDebugEnabled()){
                        log.debug(_requestID + " Exiting ChangeLogIterator.init()");
                 }

    }


         /**
          * Builds the changed object for a change log entry, or returns
          * null if it was already fetched or cannot be retrieved.
          */
         protected ResourceObject getDeltaObject(SearchResult sr) {
                 boolean isDeleted = false;

                 if (log.isDebugEnabled()){
                     log.debug(_requestID + " Within ChangeIterator.getDeltaObject()");
                 }

                 ResourceObject ro = null;
                 try {
                         String type = _schema.getObjectType();

                         String targetDN = null;
                         String changeType = null;
                         String sChangeNumber = null;

                         if (null != sr) {
                                 Map<String, Object> ops = new HashMap<String, Object>();
                                 Attributes changeAttrs = sr.getAttributes();
                                 targetDN = getSingleLDAPAttrValue(changeAttrs, ATTR_TARGETDN);
                                 changeType = getSingleLDAPAttrValue(changeAttrs, ATTR_CHANGETYPE);
                                 sChangeNumber = getSingleLDAPAttrValue(changeAttrs, ATTR_CHANGENUMBER);                                   
                                 Util.atoi(sChangeNumber);
                                 
                                 if (log.isDebugEnabled()){
                                         log.debug(_requestID + " Found targetDN: " + targetDN + " changeType: "+changeType+ " changeNumber: "+sChangeNumber +" objectclass: " + "<unknown>");
                                 }
                                 
                                 // Change entries missing a target DN or a change type yield null.
                                 if (null != targetDN && null != changeType) {
                                         if (_changedObjMap == null) {
                                                 throw new ConnectorException(_requestID + " Found changedObjMap set to null.");
                                         }

                                                 // Entries are keyed by target DN, so only the first
                                                 // change log entry seen for a DN triggers a
                                                 // retrieval. Later entries for the same DN are only
                                                 // logged while the DN stays in the map.
                                                 if (!_changedObjMap.containsKey(targetDN)) {    
                                                         // The cache holds at most 1000 DNs. The 1001st
                                                         // distinct DN clears it and starts it over at size
                                                         // 1, so a DN seen before the clear can be retrieved
                                                         // again.
                                                         if (_changedObjMap.size() >= 1000){
                                                                 // Dont hold on to the last map
                                                                 // clean and reuse
                                                                 if (log.isDebugEnabled()){
                                                                  log.debug(_requestID + " Clearing changes cache");
                                                                 }
                                                                 _changedObjMap.clear();
                                                         }
                                                         // The DN is recorded before retrieval is attempted,
                                                         // so a DN whose retrieval fails below is still
                                                         // skipped for its later change entries.
                                                         _changedObjMap.put(targetDN, sChangeNumber);
                                                         
                                                         if (changeType.equalsIgnoreCase(CHANGETYPE_DELETE)){
                                                                 if (log.isInfoEnabled()){
                                                                  log.info(_requestID + " Object: " + targetDN + " has been detected as deleted.  Attempting retrieve.");
                                                                 }
                                                                 isDeleted = true;
                                                         } else if (changeType.equalsIgnoreCase(CHANGETYPE_ADD) || changeType.equalsIgnoreCase(CHANGETYPE_MODIFY)) { 
                                                                 if (log.isInfoEnabled()){
                                                                  log.info(_requestID + " Object :" + targetDN + " has been detected as added or modified." + "Attempting retrieve.");
                                                                 }
                                                         }
                                                         
                                                         // Change types other than add, modify and delete are
                                                         // still retrieved, with isDeleted left false.
                                                         try {
                                                                 ro = validateNGetObject(type, targetDN, ops, isDeleted);
                                                                 /**
                                                                  * For SunOne directories take the nsUniqueId value from
                                                                  * the deleted entry attributes and set it as the uuid.
                                                                  */
                                                                 if ((ro != null) && (isDeleted) &&
                                                                         (serverType.equalsIgnoreCase("SunOne")) &&
                                                                         (changeAttrs.get(SUNONE_DELETED_ENTRY_ATTRS) != null)) {
                                                                     String deleteEntryAttrs = getSingleLDAPAttrValue(changeAttrs, SUNONE_DELETED_ENTRY_ATTRS);
                                                                     if (Util.isNotNullOrEmpty(deleteEntryAttrs)) {
                                                                         // The whole attribute text is lowercased before it
                                                                         // is split on newlines, so the uuid that is set is
                                                                         // lowercase. For example, a line "nsUniqueId: AB-12"
                                                                         // yields "ab-12". A trailing carriage return on a
                                                                         // line stays in the value.
                                                                         String[] tokens = (deleteEntryAttrs.toLowerCase()).split("\n");
                                                                         for (String token : tokens) {
                                                                             // Only the first line holding "nsuniqueid: " with
                                                                             // exactly one space is used, and every occurrence of
                                                                             // that prefix in the line is removed.
                                                                             if (token.contains("nsUniqueId".toLowerCase() + ":" + " ")) {
                                                                                 deleteEntryAttrs = token.replace("nsUniqueId".toLowerCase() + ":" + " ", "");
                                                                                 ro.setUuid(deleteEntryAttrs);
                                                                                 break;
                                                                             }
                                                                         }
                                                                     }
                                                                 }
                                                         }
                                                         // Objects that cannot be retrieved are skipped for this aggregation.
                                                         catch (Exception e) {                                                                
                                                                 // A failed retrieval is only logged at debug level.
                                                                 // ro keeps whatever value it had when the exception
                                                                 // was thrown.
                                                                 if (log.isDebugEnabled()){
                                                                         log.debug(_requestID + " Object invalid for this aggregation.  Object: " + targetDN + ".  Message:" + e.getMessage(), e);
                                                                 } 
                                                         }
                                                 } else {
                                                         if (log.isDebugEnabled()){
                                                                 log.debug(_requestID + " Already fetched object: " + targetDN);
                                                         }
                                                 }                                    
                                 } else {
                                     if (log.isErrorEnabled()){
                                         log.error(_requestID + " TargetDN or changeType found to be null");
                                     }
                                 }
                         }
                 }catch (Exception e) {
                     // Any other failure, including the null-map check above, is logged rather
                     // than thrown, and ro is returned as it stands.
                     if (log.isErrorEnabled()){
                         log.error(_requestID + " Exception occurred in " + "ChangeLogIterator.buildObject()." + "Message:" + e.getMessage(), e);
                     }
                 }
            if (log.isDebugEnabled()){
                log.debug(_requestID + " Exiting ChangeLogIterator.getDeltaObject()");
            }
            return ro;
         }
    }
}
