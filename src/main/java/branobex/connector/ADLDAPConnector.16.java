package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {
	private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

	public static String ATTR_DN = "distinguishedName";
	public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";
	public static String ATTR_OBJECT_GUID = "objectGUID";
	public static String ATTR_OBJECT_SID = "objectSid";
	public static String ATTR_MSDS_PRINCIPAL_NAME="msDS-PrincipalName";
	public static String ATTR_LAST_KNOWN_PARENT = "lastknownParent";
	public static String ATTR_IIQ_RESTORABLE = "IIQRestorable";
	
	protected class ADLDAPIterator extends LDAPIterator {
		
		Map<String, LdapContext> _domainContextMap = new HashMap<String, LdapContext>();
		private Map<String, LdapContext> domainSettingContextMap = new HashMap<String, LdapContext>();
		// List of containers to be included in search result 
		ArrayList<String> _containerList = new ArrayList<String>();
		boolean _isDomainSettingDefined = false;
		boolean _twoPhaseDeltaAgg = false;
		Schema _schema = getSchema();
	
		/**
		 * Only USN_CHANGE mode is accepted. Any other mode, and any failure inside, is rethrown as
		 * ConnectorException prefixed with the request id. Containers without a saved or highest
		 * number for their domain are not narrowed or initialized for delta, and only a warning is
		 * logged.
		 */
		@Override
		public void initAsDeltaAggregator(Control ctrl,
				String startChangeNumber, String highestChangeNumber,
				DeltaIterationMode deltaIterateMode) throws ConnectorException {
			// Keyed by domain DN so that at most one Deleted Objects iterator is added per domain,
			// however many containers share it.
			HashMap<String, ContainerIterator> deletedObjectsIteratorMap = new HashMap<String, ContainerIterator>();
			
			try {
				//reads the last saved uSNChanged numbers per domain
				HashMap<String, String> savedChangeNumberForDomain = readLastChangeNumber();
				String ldapFilterStr = null;
				String deletedObjectsFilterStr = null;
				//Only uSNChanged based delta iteration is supported
				if (deltaIterateMode == DeltaIterationMode.USN_CHANGE) {
					//Intialize the ContainerIterator object for group or account oject if ot initialized
					this.init(null);
					//This flag will decide inclusion of deletedObjectsContainer in LDAPiterator
					boolean containsDeletedObjectsContainer = false;
					//Following for loop iterates over all containers that are returned from init() method call
					for (ContainerIterator cIter : _iterators) {
						String startingChangeNumber = "0";
						String highestChangeNumberForDomain = null;
						String iteratorBaseDn = cIter._baseDn;
						String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
						
						if(!Util.isEmpty(savedChangeNumberForDomain)){
										
							//get last saved change number for domain which is assigned to container
							startingChangeNumber = savedChangeNumberForDomain.get(domainName);
							
							//Intialize the _uSNChangeHighestChangeNumMap values with usnChange number for all domains
							if(Util.isEmpty(_uSNChangeHighestChangeNumMap)){
								// The highest committed USN is read only while the map is empty,
								// which is for the first container that reaches this point. Later
								// containers, even in other domains, take their value from the map
								// and are skipped with a warning when their domain is not in it.
								highestChangeNumberForDomain = getHighestChangeNumber("highestCommittedUSN", cIter._dirContext);
								
								if(Util.isNotNullOrEmpty(domainName)){
									// The key is lowercased so the lookup for later containers
									// matches regardless of DN case.
									_uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), highestChangeNumberForDomain);
								}
							} else {
								highestChangeNumberForDomain = _uSNChangeHighestChangeNumMap.get(domainName.toLowerCase());
							
								if (Util.isNullOrEmpty(highestChangeNumberForDomain)) {
									if (_log.isWarnEnabled()) {
										_log.warn(get_requestID()
												+ " Highest change number not found for "
												+ domainName
												+ ".Skipping "
												+ iteratorBaseDn);
									}
									continue;
								}
							}
							
							if (_log.isInfoEnabled()) {
								_log.info(get_requestID()
										+ " Retrieving delta changes for "
										+ domainName + " from "
										+ startingChangeNumber + " to "
										+ highestChangeNumberForDomain);
							}
							//incrementing CurrrentHighestCommittedUsn number by 1
							int _startChangeIndex = Util.atoi(startingChangeNumber);

							// The saved number was already covered by the previous run, so the
							// window starts one past it. For example, a saved 1500 with a highest
							// of 1800 gives uSNChanged>=1501 and <=1800.
							startingChangeNumber = Util.itoa(_startChangeIndex+1);
							
							//creating filter for delta aggregation, Filter will contain last_saved_change_number+1 as starting change number
							ldapFilterStr = "(&(objectClass="
									+ _schema.getNativeObjectType() + ")("
									+ "uSNChanged" + ">="
									+ startingChangeNumber + ")("
									+ "uSNChanged" + "<="
									+ highestChangeNumberForDomain + "))";

							deletedObjectsFilterStr = "(&(uSNChanged>="+ startingChangeNumber + ")("
									+ "uSNChanged" + "<="
									+ highestChangeNumberForDomain + "))";

							//attaching usns changed filter to container specific search stirng from application and overriding it in the current cIter object(ContainerIterator)
							if (!_twoPhaseDeltaAgg
									&& Util.isNotNullOrEmpty(cIter._searchString)) {
								// The window is ANDed onto the configured filter. In two-phase
								// mode the group-membership filter is used instead, and with
								// neither filter the window alone becomes the search.
								cIter._searchString = "(&" + cIter._searchString
										+ ldapFilterStr + ")";
							} else if (_twoPhaseDeltaAgg
									&& Util.isNotNullOrEmpty(cIter._groupMembershipSearchFilter)) {
								cIter._searchString = "(&"
										+ cIter._groupMembershipSearchFilter
										+ ldapFilterStr + ")";
							} else {
								cIter._searchString = ldapFilterStr;
							}
										
							if (_log.isDebugEnabled()) {
								_log.debug(get_requestID()
										+ " Initializing ContainerIterator:"
										+ iteratorBaseDn + " with filter:"
										+ ldapFilterStr);
							}
							Control[] usnIterCtls = null;

							// The delta control is appended after any controls already on the
							// context instead of replacing them. Controls set on a context apply
							// to its later requests, and this context is also handed to the
							// Deleted Objects iterator below.
							if (null != ctrl && cIter._dirContext != null) {
								int i =0;
								if (_log.isDebugEnabled()) {
									_log.debug(get_requestID()+ " Found DeltaAgg control.");
								}
								Control[] ldapIterCtls = cIter._dirContext.getRequestControls();
								
								if (null != ldapIterCtls) {
									if (_log.isDebugEnabled()) {
										_log.debug(get_requestID()+ " Found existing LDAP controls");
									}
									
									usnIterCtls = new Control[ldapIterCtls.length + 1];

									for (i = 0; i < ldapIterCtls.length; i++) {
										usnIterCtls[i] = ldapIterCtls[i];
									}

									// After the copy loop, i equals ldapIterCtls.length, the last
									// slot. For example, 2 existing controls give a 3-slot array
									// with ctrl at index 2.
									usnIterCtls[i] = ctrl;
								} else {
									usnIterCtls = new Control[] { ctrl };
								}

								cIter._dirContext.setRequestControls(usnIterCtls);

								if (_log.isDebugEnabled()) {
									_log.debug(get_requestID()+" Attached all controls to LDAPContext");
								}
							}

							// When the configured container is this domain's Deleted Objects
							// container searched with subtree scope, no extra iterator is needed
							// for the domain.
							String tmpDeletedObjContainer = "CN=Deleted Objects,"+ domainName;
							if(tmpDeletedObjContainer.equalsIgnoreCase(cIter._baseDn)){
								if(cIter._controls.getSearchScope() == SearchControls.SUBTREE_SCOPE){
									if(_log.isDebugEnabled()){
										_log.debug(get_requestID()+" Deleted objects container for "+ domainName+ " already exists.");
									}
									if(deletedObjectsIteratorMap != null && deletedObjectsIteratorMap.containsKey(domainName)){
										//As Already CN Deleted objects exists within _iterators, this delete object custom iterator should be removed from deletedObjectsIteratorMap.
										deletedObjectsIteratorMap.remove(domainName);
									}
									// This flag is declared outside the loop, so once it is set it
									// stays true for every later container, including those of
									// other domains.
									containsDeletedObjectsContainer = true;
								}
							}
							
							//initiiating ContainerIterator for delta aggregation
							cIter.initAsDeltaAggregator(deltaIterateMode);
							
							//check weather CN=Deleted objects container specified in _options(Application configuration)
							if(!containsDeletedObjectsContainer){
								tmpDeletedObjContainer = "CN=Deleted Objects,"+ domainName;
								
								if (_log.isInfoEnabled()) {
									_log.info(get_requestID()+" Inserting deletedObjectsContainer:"+ tmpDeletedObjContainer);
								}
								
								SearchControls deletedObjSearchCtrl = new SearchControls();
								deletedObjSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
								
								//create new ContainerIterator object for CN=Deleted Objects container for deleted objects attributes aggregation
								if(!deletedObjectsIteratorMap.containsKey(domainName)){
									// This reuses the container's context, so it carries the same
									// request controls, including the delta control attached
									// above.
									ContainerIterator deletedObjectsIterator = new ContainerIterator(_schema, cIter._dirContext, tmpDeletedObjContainer, deletedObjectsFilterStr, deletedObjSearchCtrl);
									deletedObjectsIterator.initAsDeltaAggregator(DeltaIterationMode.USN_CHANGE);
									deletedObjectsIteratorMap.put(domainName, deletedObjectsIterator);
								}
							}
 						} else {
							if(_log.isWarnEnabled()){
								_log.warn("Last saved usnChange number not found for "+ domainName+ ".Skipping "+iteratorBaseDn);
							}
						}
					}//end for
					
					// The extra iterators are pushed only after the loop, so the loop over
					// _iterators never narrows or initializes them again.
					if (!Util.isEmpty(deletedObjectsIteratorMap)) {
						for (String domain : deletedObjectsIteratorMap.keySet()) {
							if (this._iterators != null) {
								this._iterators.push(deletedObjectsIteratorMap.get(domain));
							}
						}
					}
				} else {
					if (_log.isErrorEnabled()) {
						_log.error(get_requestID()+" Could not resolve deltaIterationMode.");
					}
					throw new ConnectorException("Could not resolve deltaIterationMode.");
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+ e.getMessage(), e);
				}
				throw new ConnectorException(get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+ e.getMessage());
			}
		}	
		
		/**
		 * Returns root DN to the saved change number for this schema's object type. It returns
		 * null when the deltaAggregation attribute is absent, and an empty map when no domain has
		 * a non-empty value. Groups use the user number when twoPhaseDeltaAgg is set.
		 */
		public HashMap<String, String> readLastChangeNumber(){
			if(_log.isDebugEnabled()){
				_log.debug(get_requestID()+" Within readLastChangeNumber()");
			}
			HashMap<String, String> savedChangeNumberForDomain = null;
			HashMap<String, String> savedObject = new HashMap<String, String>();
			// This is read from _options for this call only; the iterator field of the same name
			// is not changed.
			boolean _twoPhaseDeltaAgg = Util.getBoolean(_options, "twoPhaseDeltaAgg");
			//read object from application attribute deltaAggregation
			Object appObj = getApplication().getAttributeValue("deltaAggregation");

			if (appObj != null) {

				// This is an unchecked cast. The attribute must map root DN to a map of
				// change_saved_for_users / change_saved_for_groups to a change number; other
				// shapes fail with ClassCastException once entries are read.
				HashMap<String, HashMap<String, String>> deltaMap = (HashMap<String, HashMap<String, String>>) appObj;
				String searchObjectType = null;
				if ("account".equals(_schema.getObjectType())) {
					searchObjectType = "change_saved_for_users";
					
				} else if ("group".equals(_schema.getObjectType())) {
					if (_twoPhaseDeltaAgg) {
						searchObjectType = "change_saved_for_users";
					} else {
					searchObjectType = "change_saved_for_groups";
				}
				}
				
				savedChangeNumberForDomain = new HashMap<String, String>();
			
				for (String rootDN : deltaMap.keySet()) {

					savedObject = deltaMap.get(rootDN);

					if (savedObject != null) {
						if (savedObject.containsKey(searchObjectType) && Util.isNotNullOrEmpty(savedObject.get(searchObjectType))) {
							savedChangeNumberForDomain.put(rootDN,savedObject.get(searchObjectType));
						} else {
							if (_log.isDebugEnabled()) {
								_log.debug(get_requestID()+ " There is no "+ searchObjectType+ " found for "+ rootDN+ ".");
							}
						}
					} else {
						if (_log.isDebugEnabled()) {
							_log.debug(get_requestID()
									+ " No last saved uSNChange number found for "
									+ rootDN + ".");
						}
					}
				}
			}
			return savedChangeNumberForDomain;
		}
		
		/**
		 * Fills _containerList and _domainContextMap, one entry per configured search DN, or a
		 * single entry from the schema base DN when none is configured. Exceptions are only
		 * logged, so the lists may be left partly filled.
		 */
		public void initRecyclebin() {
			if(_log.isDebugEnabled()){
				_log.debug(get_requestID()+ " Initializing RecycleBinIterator object.");
			}
			try {
				_isDomainSettingDefined = isDomainSettingDefined();
				// control to return deleted objects
				Control[] requestControls = new Control[] {new GenericLDAPControl("1.2.840.113556.1.4.417")};
				//retrieves schema config object for iterator
				List<SearchDNConfig> baseDns = getADApplicationConfig().getSchemaConfig(_schema);
				//if domain setting is defined and domainSettingCtxMap is empty, that is this is very first call to initRecyclebin
				if (_isDomainSettingDefined && Util.isEmpty(domainSettingContextMap)) {
						// Domain contexts are built once per iterator and reused by later calls.
						domainSettingContextMap = createDomainCtxMapFromDomainSetting(false);
				} 
				//if searchDN config resolves at least one schema.config section
				if (Util.size(baseDns) > 0) {
					for (SearchDNConfig settings : baseDns) {
						LdapContext ctx = null;
						String searchDN = settings.getSearchDN();
						// A search DN inside a configured domain uses that domain's context.
						// Otherwise a new connection is opened and the domain DN is derived from
						// the search DN.
						String domainDN = ADUtil.lookupDNFromDomainCtxMap(domainSettingContextMap,searchDN);
						if (domainDN != null) {
							ctx = domainSettingContextMap.get(domainDN);
						} else {
							//if matching domain is not found for searchDN extract domain DN from searchDN
							//TODO:handle special characters in searchDN
							domainDN = getDomainDNFromSearchDN(searchDN);
							ctx = connect();
						}
						//TODO: if ctx is null that is cannot connect to dirctor, throw exception or continue?
						ctx.setRequestControls(requestControls);
						if (Util.isNotNullOrEmpty(searchDN)
								&& Util.isNotNullOrEmpty(domainDN)) {
							initContainersAndDomainContext(searchDN, domainDN,
									ctx);
						}
					}
				} else {
					
					LdapContext ctx = connect();
					String baseDn = getBaseDN(_schema);
					String domainName = getDomainDNFromSearchDN(baseDn);
					ctx.setRequestControls(requestControls);
					if (Util.isNotNullOrEmpty(baseDn) && Util.isNotNullOrEmpty(domainName)) {
						initContainersAndDomainContext(baseDn, domainName, ctx);
					}
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+" Error occured while initializing RecyclebinIterator: "+ e.getMessage(), e);
				}
			}
		}
			
		protected void initContainersAndDomainContext(String searchDN, String domainDN, LdapContext ctx) {
			// Both DNs pass through ADUtil.removeSpacesFromDN and are lowercased before they are
			// stored.
			searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
			domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
			_containerList.add(searchDN);
			// There is one context per domain, so a second search DN in the same domain replaces
			// the stored context.
			_domainContextMap.put(domainDN, ctx);
		}
				
		@Override
		public void close() {

			super.close();
			closeContextForDomains(_domainSettingContextMap);
			
			if(_requestId != null){
				// The remote shell is disposed only when a request id has been set.
				initiateRPCToDisposeShell();
			}
		}
        
	}
	
	/**
	 * Yields nothing: hasNext() is always false, next() always null, and close() does nothing.
	 */
	public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator{

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Object next() {
			return null;
		}

		@Override
		public void close() {
			return;
			
		}
	}

	/**
	 * Walks deleted, not yet recycled users or groups under one root DN and yields only those
	 * whose lastknownParent contains a configured container.
	 */
	protected class RecycleBinIterator extends ContainerIterator {

		Map<String, Object> _options;
		LdapContext _ctx;
		NamingEnumeration<SearchResult> _resultSet = null;
		ArrayList<String> _containerList = new ArrayList<String>();
		LdapContext _currentContext = null;
		String _currentrootDN = null;
		SearchControls _searchControl = null;
		Schema _schema = null;
		SearchResult _currentSearchResult = null;

		public RecycleBinIterator(Schema schema, LdapContext ctx, String baseDN, Map<String, Object> ops, ArrayList<String> containerList) throws ConnectorException, GeneralException, IOException, NamingException {
			// The superclass gets no base DN, filter or controls; searches here use _currentrootDN
			// and the controls built in init().
			super(schema, ctx,null,null,null);
			_options = ops;
			_ctx = ctx;
			_schema = schema;
			_containerList = containerList;
			_currentContext = ctx;
			_currentrootDN = baseDN;
		}
	
		@Override
		public void init() {
			if(_log.isInfoEnabled()){
				_log.info(get_requestID()+ " Initializing RecycleBinIterator object.");
			}
			// Subtree scope, a count limit of Integer.MAX_VALUE, a time limit of 0 (none), all
			// attributes, returning objects, no alias dereferencing.
			_searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 2147483647L, 0,null, true, false);
		}

		public NamingEnumeration<SearchResult>  getResult(String baseDN, LdapContext ctx) {

			if (_log.isDebugEnabled()) {
				_log.debug(get_requestID()+" Entering RecycleBinIterator.getResultt().");
			}
			NamingEnumeration<SearchResult> searchResult = null;
			try {
				String ObjectType = getObjectType();
				String searchFilter = null;
				
				//create search filter
				if ("Group".equalsIgnoreCase(ObjectType)) {
					// Groups match objectClass=group; anything else is treated as users. Computers
					// are excluded because they also carry objectClass=user.
					searchFilter = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				} else {
					searchFilter = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				}
				
				//adding binary attributes
				ctx.addToEnvironment("java.naming.ldap.attributes.binary",
						ATTR_OBJECT_GUID + " " + ATTR_OBJECT_SID);
				Name name = getCompositeName(baseDN, ctx);
				searchResult = search(ctx, name, searchFilter,_searchControl);
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID()+" Exiting RecycleBinIterator.getResultt().");
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+" Error occured in RecycleBinIterator" + e.getMessage(), e);
				}
			}
			return searchResult;
		}

		@Override
		public boolean hasNext() {
			try {
				// The search runs on the first call only. A failed search leaves _resultSet null,
				// so each later call repeats it.
				if (_resultSet == null) {
					_resultSet = getResult(_currentrootDN, _currentContext);
				}

				if (_resultSet != null && _resultSet.hasMoreElements()) {
					// Entries whose lastknownParent contains none of the containers are passed
					// over. Matching is by substring, so a container also matches entries under
					// its child OUs. A true result leaves the match in _currentSearchResult for
					// next(), and any exception ends iteration with false.
					while (_resultSet != null && _resultSet.hasMoreElements()) {
						_currentSearchResult = _resultSet.next();
						Attributes attrs = _currentSearchResult
								.getAttributes();
						String lastknownParent = getSingleLDAPAttrValue(attrs, ATTR_LAST_KNOWN_PARENT);
						for (int i = 0; i < _containerList.size(); i++) {
							String ouName = _containerList.get(i);
							if (lastknownParent.toLowerCase().contains(
									ouName.toLowerCase())){
								return true;
							} 
						 }
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+ " Error occured in RecycleBinIterator hasNext()" + e.getMessage(),e);
				}
			}
			return false;
		}

		@Override
		public branobex.object.ResourceObject next() {
			try {
				// A result exists only after hasNext() returned true, and it is cleared below, so
				// a second next() without hasNext() returns null.
				if (_currentSearchResult == null) {
					return null;
				}
				Attributes attrs = _currentSearchResult.getAttributes();
				Map<String, Object> map = buildAttributes(null,_schema, attrs);

				String objectGuid = (String) map.get("objectguid");
				//for recycled users the name is modifed on server. In such cases msDS-PrincipalName is not available in result. Compute explicitly.
				if(!map.containsKey(ATTR_MSDS_PRINCIPAL_NAME)){
					
					String samAccountName = (String)map.get(ATTR_SAMACCOUNT_NAME);
					String dn = (String)map.get(ATTR_DN);
					
					if(samAccountName != null && dn != null){
						String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
						map.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
					}
				}
				

				branobex.object.ResourceObject obj = AbstractConnector.defaultTransformObject(_schema, map, true);

				// Only entries with an objectGUID get a uuid and are flagged IIQRestorable.
				if (Util.isNotNullOrEmpty(objectGuid)) {
					obj.setUuid(objectGuid);
					obj.setAttribute(ATTR_IIQ_RESTORABLE, true);
				}
				_currentSearchResult = null;
				return obj;
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID() + " " + e.getMessage() + " ", e);
				}
				return null;
			}
		}

		@Override
		public void close() {
			if (_resultSet != null) {
				try {
					_resultSet.close();
					_currentrootDN = null;
					_currentContext = null;
					
				} catch (NamingException e) {
					if (_log.isErrorEnabled()) {
						_log.error(get_requestID()
								+ " Error occured while closing iterator of RecyclebinObject"
								+ e.getMessage(), e);
					}
				}
				_resultSet = null;
			}
		}
	}


	private Map<String, LdapContext> _domainSettingContextMap = new HashMap<String, LdapContext>();
	private String _requestId = null;
	/**
	 * Maps lowercase domain DN to its highest committed USN. initAsDeltaAggregator only fills it
	 * while it is empty.
	 */
	HashMap<String, String> _uSNChangeHighestChangeNumMap = new HashMap<String, String>();
}
