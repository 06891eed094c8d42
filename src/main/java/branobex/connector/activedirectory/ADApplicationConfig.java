package branobex.connector.activedirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Holds the Active Directory layout read from the application: forests, domains and per-schema
 * search DNs, plus lookup maps built from them. Nothing is read in the constructor, so init() must
 * run before any getter returns data.
 */
public class ADApplicationConfig {
	/**
	 * Application._forestList
	 */
	private List<ForestConfig> _forestList;
	/**
	 * Application._domainList
	 */
	private List<DomainConfig> _domainList;
	/**
	 * map of forest Name to list of domain config must set
	 */
	private Map<String, List<DomainConfig>> _forestDomainMap;
	/**
	 * Account schema searchDN settings, read from Application.searchDNs or
	 * Application.searchDN
	 */
	private List<SearchDNConfig> _searchDN;
	/**
	 * Group schema searchDN settings, read from Application.searchDNs or
	 * Application.searchDN
	 */
	private List<SearchDNConfig> _groupSearchDN;
	/**
	 * Contact schema searchDN settings, read from Application.searchDNs or
	 * Application.searchDN
	 */
	private List<SearchDNConfig> _contactSearchDN;
	/**
	 * connector application
	 */
	private Application _application;

	/**
	 * Object type in lower case ("account", "contact") to forest name to the search DN configs of
	 * that forest. It is filled only when more than one forest is configured.
	 */
	private Map<String, Map<String, List<SearchDNConfig>>> _searchDNForestMap;

	/**
	 * Object type in lower case to forest name to the group membership search DNs of that forest.
	 * The lists may hold the same DN more than once.
	 */
	private Map<String, Map<String, List<String>>> _groupSearchDNForestMap;

	/**
	 * Object type in lower case to a search DN's domain DN to the group membership DNs that lie in
	 * that same domain.
	 */
	private Map<String, Map<String, List<String>>> _localSearchDNDomainMap;

	public Map<String, DomainConfig> getDomainDNToDomainConfigMap() {
		return _domainDNToDomainConfigMap;
	}

	/**
	 * Domain DN to its config, rebuilt on every readDomainDetails. getDomainConfigFromDomainDN
	 * strips spaces from its key and lower-cases it, so only entries stored in that form are found
	 * there.
	 */
	private Map<String, DomainConfig> _domainDNToDomainConfigMap;

	private ADLDAPConnector _connectorInstance;

	/**
	 * Makes init() run once. Later calls return without rereading the application.
	 */
	private boolean _isInited = false;

	private static Log _log = LogFactory.getLog(ADApplicationConfig.class);

	/**
	 * Only stores its arguments. All reading happens in init().
	 */
	public ADApplicationConfig(Application application, ADLDAPConnector connectorInstance) throws GeneralException {
		super();
		this._connectorInstance = connectorInstance;
		this.setApplication(application);

	}

	/**
	 * Order matters here. Forests come first because a domain without a user takes its credentials
	 * from its forest. Domains come before search DNs because each search DN must fall in a
	 * configured domain and takes its forest name from it. All lists must exist before the group
	 * membership maps are built, since those compare forests and domains. Throws if a search DN or
	 * group membership DN yields no domain, or if a domain names a forest that is not configured.
	 */
	public void init() throws ConnectorException {

		if (!_isInited) {
			if (_log.isInfoEnabled()) {
				_log.info("Initiating configuration object");
			}
			/*
			 * initialize forest list and domain config list.
			 */

			this.setForestList(this.readForestDetails());
			this.setDomainList(this.readDomainDetails());
			/*
			 * initialize DN search settings
			 */
			this.setSearchDN(this.readSearchDN("account", "searchDNs"));
			// Group search DNs are read but not passed to the group membership building below.
			// Only account and contact get those maps.
			this.setGroupSearchDN(this.readSearchDN("group", "searchDNs"));
			this.setContactSearchDN(this.readSearchDN("contact", "searchDNs"));

			/*
			 * initialize forest to domain map
			 */
			this.setForestDomainMap(this.buildForestDomainMap(_domainList));

			this._localSearchDNDomainMap = new HashMap<String, Map<String, List<String>>>();
			this._searchDNForestMap = new HashMap<String, Map<String, List<SearchDNConfig>>>();
			this._groupSearchDNForestMap = new HashMap<String, Map<String, List<String>>>();

			// Account is always processed. With no account search DNs the call leaves the maps
			// untouched.
			this.buildGroupMemBerShipSearchDN("account", this._searchDN, this._localSearchDNDomainMap,
					this._searchDNForestMap, this._groupSearchDNForestMap);

			if (!Util.isEmpty(_contactSearchDN)) {
				this.buildGroupMemBerShipSearchDN("contact", this._contactSearchDN, this._localSearchDNDomainMap,
						this._searchDNForestMap, this._groupSearchDNForestMap);
			}

			_isInited = true;
		}

	}

	/**
	 * Following information is formed in this method that is being used at different
	 * places.
	 * <ul>
	 * <li>groupMembershipSearchDNs(Set<String>) for searchDN(if it is not
	 * defined)</li>
	 * <li>crossGroupMembershipSearchDNs(Set<String>) for searchDN</li>
	 * <li>localGroupMembershipSearchDNs(Set<String>) for searchDN</li>
	 * <li>groupSearchDNForestMap(Map<ForestName,List<SearchDN>)</li>
	 * <li>searchDNForestMap(Map<ForestName,List<SearchDNConfig>>)</li>
	 * <li>localSearchDNDomainMap(Map<ObjectType,Map<String, List<String>>>)</li>
	 * </ul>
	 * If groups are distributed among all the domains of the same forest, then group
	 * search DN can be used to search the accounts from all the domains of that
	 * forest. If group search dn is null, then it would set all search DNs of the
	 * given object type as its group search DN.
	 * 
	 */
	private void buildGroupMemBerShipSearchDN(String objectType, List<SearchDNConfig> searchDNs,
			Map<String, Map<String, List<String>>> localSearchDNDomainMap,
			Map<String, Map<String, List<SearchDNConfig>>> searchDNForestMap,
			Map<String, Map<String, List<String>>> groupSearchDNForestMap) throws ConnectorException {

		// Build group search DN when forest size is more than 1 . build once if
		// multiple searchDN exists or can build group search dn
		if (null != searchDNs) {

			Map<String, List<String>> tmpLocalSearchDNDomainMap = new HashMap<String, List<String>>();
			Map<String, List<SearchDNConfig>> tmpSearchDNForestMap = new HashMap<String, List<SearchDNConfig>>();
			Map<String, List<String>> tmpGroupSearchDNForestMap = new HashMap<String, List<String>>();

			// With two or more forests, group scopes are gathered per forest. With one forest or
			// none, all search DNs share a single scope.
			if (null != _forestList && _forestList.size() > 1) {
				if (_log.isDebugEnabled()) {
					_log.debug("_forestList size > 1 ");
				}
				for (SearchDNConfig searchDNConfig : searchDNs) {
					String forestName = searchDNConfig.getForestName();
					if (null == searchDNConfig.getGroupMembershipSearchDNs()) {
						if (_log.isDebugEnabled()) {
							_log.debug("Building group member searchDN for forest : " + forestName);
						}
						// A search DN without a forest name gets no group DNs here, so its cross,
						// local and FSP sets all stay empty.
						if (null != forestName) {
							// Build search DN for forests
							// If not one time build can be done
							if (tmpSearchDNForestMap.isEmpty()) {
								// This runs once per object type, on the first search DN that
								// lacks group DNs, and covers every search DN that has a forest.
								// Each such search DN then gets its own copy of its forest's list.
								// Example: in forest f1, A (OU=a,DC=x, no groups) and B (groups
								// {OU=g,DC=y}) leave A with {OU=a,DC=x, OU=g,DC=y}.
								for (SearchDNConfig innerSearchDNConfig : searchDNs) {
									String innerforestName = innerSearchDNConfig.getForestName();
									if (null != innerforestName) {
										// build map of forest name to searchDN
										this.addToMap(innerforestName, searchDNConfig, tmpSearchDNForestMap);
										// build map of forest name to groupmembership search DN
										if (null != innerSearchDNConfig.getGroupMembershipSearchDNs()) {
											// group search dns are present
											for (String groupDn : innerSearchDNConfig.getGroupMembershipSearchDNs()) {
												addToMap(innerforestName, groupDn, tmpGroupSearchDNForestMap);
											}
										} else {
											// group search dns are not present so set account dn as the group dn
											addToMap(innerforestName, innerSearchDNConfig.getSearchDN(),
													tmpGroupSearchDNForestMap);
										}
									}
								}
							}
							// add group search dn belongs to forest to the respective searchDN
							searchDNConfig
									.setGroupMembershipSearchDNs(new HashSet<String>(tmpGroupSearchDNForestMap.get(forestName)));
						}
					} else {
						// add search DN's group membership dns to forest map if group building is
						// already done
						Set<String> groupScopeForSearchDN = searchDNConfig.getGroupMembershipSearchDNs();
						// A search DN that already has group DNs adds them to its forest's entry.
						this.addToGroupScopeForForestMap(forestName, groupScopeForSearchDN, tmpGroupSearchDNForestMap);
					}
					// build cross and FSP SearchDN for a given searchDN
					this.buildCrossAndFSPGroupSearchDN(searchDNConfig, tmpLocalSearchDNDomainMap);
				}
			} else {
				// FOREST SIZE IS 1 OR FORESTS ARE NOT DEFINED

				boolean isGroupSearchDNBuild = false;
				// This set is built once, and the same instance is given to every search DN that
				// lacks group DNs. Changing it through one config changes it for all of them.
				// Example: A (OU=a,DC=x, no groups) and B (groups {OU=g,DC=x}) both end with
				// {OU=a,DC=x, OU=g,DC=x}.
				Set<String> groupMemberShipDNs = new HashSet<String>();
				for (SearchDNConfig searchDNConfig : searchDNs) {
					if (null == searchDNConfig.getGroupMembershipSearchDNs()) {
						if (!isGroupSearchDNBuild) {
							if (_log.isDebugEnabled()) {
								_log.debug("Building group member searchDN ");
							}
							for (SearchDNConfig innerSearchDNConfig : searchDNs) {
								if (null != innerSearchDNConfig.getGroupMembershipSearchDNs()) {
									groupMemberShipDNs.addAll(innerSearchDNConfig.getGroupMembershipSearchDNs());
								} else {
									groupMemberShipDNs.add(innerSearchDNConfig.getSearchDN());
								}
							}
							isGroupSearchDNBuild = true;
							if (null != searchDNConfig.getForestName()) {
								// Only the forest of the first search DN that lacks group DNs
								// receives this union in the forest map.
								tmpGroupSearchDNForestMap.put(searchDNConfig.getForestName(),
										new ArrayList<String>(groupMemberShipDNs));
							}
						}
						searchDNConfig.setGroupMembershipSearchDNs(groupMemberShipDNs);
					} else {
						if (null != searchDNConfig.getForestName()) {
							Set<String> groupScopeForSearchDN = searchDNConfig.getGroupMembershipSearchDNs();
							this.addToGroupScopeForForestMap(searchDNConfig.getForestName(), groupScopeForSearchDN,
									tmpGroupSearchDNForestMap);
						}
					}
					// Runs for every search DN, including those that kept their own group DNs.
					this.buildCrossAndFSPGroupSearchDN(searchDNConfig, tmpLocalSearchDNDomainMap);
				}
			}
			// add SearchDN details to application so it can be used
			localSearchDNDomainMap.put(objectType.toLowerCase(), tmpLocalSearchDNDomainMap);
			// Keys are lower-cased here, and the getters lower-case them again on lookup.
			searchDNForestMap.put(objectType.toLowerCase(), tmpSearchDNForestMap);
			groupSearchDNForestMap.put(objectType.toLowerCase(), tmpGroupSearchDNForestMap);

		}
	}

	/**
	 * Appends group DNs to the forest's list and creates the list on first use. The list keeps
	 * duplicates.
	 */
	private void addToGroupScopeForForestMap(String forestName, Set<String> groupScopeForSearchDN,
			Map<String, List<String>> groupSearchDNForestMap) {
		List<String> groupMembershipSearchDNs = groupSearchDNForestMap.get(forestName);
		if (groupMembershipSearchDNs != null) {
			groupMembershipSearchDNs.addAll(groupScopeForSearchDN);
			groupSearchDNForestMap.put(forestName, groupMembershipSearchDNs);
		} else {
			groupSearchDNForestMap.put(forestName, new ArrayList<String>(groupScopeForSearchDN));
		}
	}

	/**
	 * Splits a search DN's group DNs by domain. A DN in the same domain as the search DN goes to
	 * the local set. A DN in another domain of the same forest goes to the cross set. A DN in
	 * another forest goes to neither, since the FSP set already holds every domain outside the
	 * forest. When either side has no forest name, any different configured domain counts as
	 * cross. Group DNs whose domain is not configured are dropped, and so are all group DNs of a
	 * search DN that has no domain DN.
	 */
	private void buildCrossAndFSPGroupSearchDN(SearchDNConfig searchDNConfig,
			Map<String, List<String>> localSearchDNDomainMap) throws ConnectorException {
		if (null != searchDNConfig) {
			Set<String> crossDomain = new HashSet<String>();
			Set<String> localDomain = new HashSet<String>();

			if (null != searchDNConfig.getGroupMembershipSearchDNs()) {
				String domainDN = searchDNConfig.getDomainDN();
				if (_log.isDebugEnabled()) {
					_log.debug("Domain DN for searchDN " + domainDN);
				}

				/*
				 * get domain name for group membership search dn, get domain for search dn if
				 * domain name is same for group searchdn add them to local search base dn, if
				 * domain name is different check if forest name of search DN is same as forest
				 * name of groupmembershipsearchdn add to cross search base dn otherwise it is
				 * covered by the FSP search base dn
				 */

				for (String groupDN : searchDNConfig.getGroupMembershipSearchDNs()) {

					if (null != groupDN) {
						String domain = ADUtil
								.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(groupDN));
						if (_log.isDebugEnabled()) {
							_log.debug("Domain DN for groupSearchDN " + domain);
						}
						if (domain == null) {
							// A group DN from which no domain can be derived fails the whole init.
							throw new ConnectorException("Invalid GroupMembershipSearchDN configured : " + groupDN);
						}
						if (null != domainDN && (!domainDN.equalsIgnoreCase(domain))) {
							DomainConfig config = this.getDomainDetailsFromDomainName(domain);
							if (null != config) {
								if (null != searchDNConfig.getForestName() && null != config.getForestName()) {
									if (searchDNConfig.getForestName().equalsIgnoreCase(config.getForestName())) {
										// domainDN is non-null here, since it was checked above.
										if (!searchDNConfig.getDomainDN().equalsIgnoreCase(config.getDomainDN())) {
											if (_log.isDebugEnabled()) {
												_log.debug("Cross groupmembership DN for forest " + groupDN);
											}
											// cross domain
											crossDomain.add(groupDN);
										}
									}
									// else fsp
								} else {
									if (null != searchDNConfig.getDomainDN() && null != config.getDomainDN()) {
										if (!searchDNConfig.getDomainDN().equalsIgnoreCase(config.getDomainDN())) {
											// check if domains are different then add to cross domain
											if (_log.isDebugEnabled()) {
												_log.debug("Cross groupmembership DN without forest " + groupDN);
											}
											crossDomain.add(groupDN);

										}
									}
								}

							}
						} else if (null != domainDN && domainDN.equalsIgnoreCase(domain)) {

							// local search DN
							if (_log.isDebugEnabled()) {
								_log.debug("Local groupmembershipSearchDN " + groupDN);
							}
							localDomain.add(groupDN);
						}
					}
				}
			}

			// add FSP group membership dns
			searchDNConfig.setFSPMembershipSearchDNs(this.getDomainForFSP(searchDNConfig.getForestName()));
			// add cross group search DNs
			searchDNConfig.setCrossGroupMembershipSearchDNs(crossDomain);
			// put details in local map
			if (null != searchDNConfig.getDomainDN()) {
				// Keyed by the search DN's domain DN. A later search DN in the same domain
				// replaces the earlier entry.
				localSearchDNDomainMap.put(searchDNConfig.getDomainDN(), new ArrayList<String>(localDomain));
			}
			// set local membership so OU can be added in qualifying filter
			searchDNConfig.setLocalMembershipSearchDNs(localDomain);

		}
	}

	/**
	 * Returns the domain DNs of every configured domain whose forest differs from forestName.
	 * Domains without a forest name are left out, and a null forestName gives an empty set.
	 */
	public Set<String> getDomainForFSP(String forestName) {
		Set<String> fspDN = new HashSet<>();
		if (_log.isDebugEnabled()) {
			_log.debug("forest name to get FSP domain list " + forestName);
		}
		if(null != forestName){
			List<DomainConfig> configs = this.getDomainList();
			if (null != configs) {
				// find all domain list which are not in current forest
				for (DomainConfig domainConfig : configs) {
					if (null != domainConfig.getForestName()
							&& !forestName.equalsIgnoreCase(domainConfig.getForestName())) {
						fspDN.add(domainConfig.getDomainDN());
					}
				}
			}
		}
		return fspDN;
	}

	/**
	 * Add search DN to a given particular forest. Object of the search DN is added
	 * to a list corresponding to the particular forest.
	 * 
	 * @param forestName
	 *            name of the forest
	 * @param searchDNConfig
	 *            values of the searchDN
	 * @param searchDNForestMap
	 *            map of forest to there respective search DN object.
	 */
	private void addToMap(String forestName, SearchDNConfig searchDNConfig,
			Map<String, List<SearchDNConfig>> searchDNForestMap) {
		if (searchDNForestMap.containsKey(forestName)) {
			List<SearchDNConfig> configs = searchDNForestMap.get(forestName);
			configs.add(searchDNConfig);
			searchDNForestMap.put(forestName, configs);

		} else {
			List<SearchDNConfig> configs = new ArrayList<SearchDNConfig>();
			configs.add(searchDNConfig);
			searchDNForestMap.put(forestName, configs);
		}
	}

	/**
	 * Add group search DN to a map. Map has key as forest name and value as the list
	 * of group search DNs for that particular forest.
	 * 
	 * @param forestName
	 *            name of the forest
	 * @param groupSearchDN
	 *            name of group search DN belongs to given forest
	 * @param groupSearchDNForestMap
	 *            Map of forest to there respective group search DN objects.
	 */
	private void addToMap(String forestName, String groupSearchDN, Map<String, List<String>> groupSearchDNForestMap) {
		if (groupSearchDNForestMap.containsKey(forestName)) {
			List<String> configs = groupSearchDNForestMap.get(forestName);
			configs.add(groupSearchDN);
			groupSearchDNForestMap.put(forestName, configs);

		} else {
			List<String> configs = new ArrayList<String>();
			configs.add(groupSearchDN);
			groupSearchDNForestMap.put(forestName, configs);
		}
	}

	/**
	 * Builds the search DN configs of one object type. It uses the "searchDNs" list when one is
	 * present, otherwise a single "searchDN" attribute. Returns null only when there is no
	 * application; with nothing configured the list is empty.
	 */
	private List<SearchDNConfig> readSearchDN(String objectType, String searchDNKey) throws ConnectorException {
		List<SearchDNConfig> searchDNs = null;
		if (null != this._application) {
			SearchDNConfig searchDNConfig = null;
			searchDNs = new ArrayList<SearchDNConfig>();
			List searchDN = (List) getSchemaConfig(objectType, searchDNKey);

			if (null != searchDN && !searchDN.isEmpty()) {
				if (_log.isDebugEnabled()) {
					_log.debug("Building searchDN config objects");
				}
				for (Object options : searchDN) {
					// Entries without a "searchDN" value are skipped and only logged.
					if (!Util.isNullOrEmpty((String) ((Map) options).get("searchDN"))) {
						searchDNConfig = new SearchDNConfig((Map) options);
						// if primary search dn is null assign it to search Dn of object
						if (null == searchDNConfig.getPrimaryGroupSearchDN()) {
							// The primary group search DN falls back first to the application-wide
							// value, then to the entry's own search DN.
							if (null != _application.getAttributeValue("primaryGroupSearchDN")) {
								searchDNConfig
										.setPrimaryGroupSearchDN((String) _application.getAttributeValue("primaryGroupSearchDN"));
							} else {
								searchDNConfig.setPrimaryGroupSearchDN(searchDNConfig.getSearchDN());
							}
						}
						if (_log.isDebugEnabled()) {
							_log.debug("Primary group Search Dn " + searchDNConfig.getPrimaryGroupSearchDN());
						}
						// if iterate filter is null assign it to iterate filter of object
						if (null == searchDNConfig.getIterateSearchFilter()) {
							Object filter = getSchemaConfig(objectType, "iterateSearchFilter");
							if (null != filter) {
								searchDNConfig.setIterateSearchFilter(Util.otoa(filter));
							}
						}
						/*
						 * If the schema is group then append objectclass to group search filter.
						 */
						if ("group".equalsIgnoreCase(objectType)) {
							// For the group schema the object type is appended to the iterate
							// filter, after any fallback filter has been applied.
							searchDNConfig.setIterateSearchFilter(
									ADUtil.appendObjectTypeToLDAPFilter(searchDNConfig.getIterateSearchFilter(),
											objectType));
						}
						if (_log.isDebugEnabled()) {
							_log.debug("Iterate Search Filter " + searchDNConfig.getIterateSearchFilter());
						}
						// if groupMembership search is null assign all values
						if (null == searchDNConfig.getGroupMembershipSearchDNs() && null != _application
								.getAttributeValue("groupMemberSearchDN")) {

							// The application value is a ";"-separated list, so
							// "OU=a,DC=x;OU=b,DC=x" gives two DNs. It applies only when the entry
							// has no group DNs of its own.
							searchDNConfig.setGroupMembershipSearchDNs(new HashSet<String>(Arrays
									.asList(((String) _application.getAttributeValue("groupMemberSearchDN")).split(";"))));
						}
						if (_log.isDebugEnabled()) {
							_log.debug("GroupMemberShip Search Dn " + searchDNConfig.getGroupMembershipSearchDNs());
						}
						// set domain DN and forest name for the searchdn
						if (null != searchDNConfig.getSearchDN()) {
							String DomainDN = ADUtil.getDomainDNFromSearchDN(searchDNConfig.getSearchDN());
							if (null == DomainDN) {
								throw new ConnectorException(
										"Invalid searchDN  : " + searchDNConfig.getSearchDN());
							}
							// Stored without spaces and in lower case, the form used as the key of
							// the local group map.
							searchDNConfig.setDomainDN(ADUtil.removeSpacesFromDN(DomainDN).toLowerCase());
							// A search DN must fall in a configured domain, and its forest name
							// comes from that domain.
							DomainConfig domain = this.getDomainDetailsFromDomainName(DomainDN);
							if (null == domain) {
								throw new ConnectorException("No domain is defined for searchDN  : "
										+ searchDNConfig.getSearchDN());
							}
							searchDNConfig.setForestName(domain.getForestName());
						}
						if (_log.isDebugEnabled()) {
							_log.debug("Domain DN  " + searchDNConfig.getDomainDN() + "  Forest Name : "
									+ searchDNConfig.getForestName());
						}
						searchDNs.add(searchDNConfig);
					} else {
						if (_log.isDebugEnabled()) {
							_log.debug("ObjectType: " + objectType
									+ ", Found SearchDNConfig object without having value for 'searchDN' key");
						}
					}
				}
				// else check for old application
			} else if (null != getSchemaConfig(objectType, "searchDN")) {
				/*
				 * search DN is defined as a single searchDN attribute in an old application,
				 * build the searchDN config object from the application attributes
				 */
				if (_log.isDebugEnabled()) {
					_log.debug("Building searchDN config object for old application");
				}
				// In this single-attribute form the domain need not be configured. The domain DN
				// is kept as derived, not lower-cased. No forest name is set, so this search DN
				// gets an empty FSP set and no entry in the forest maps.
				searchDNConfig = new SearchDNConfig();
				searchDNConfig.setSearchDN(Util.otoa(getSchemaConfig(objectType, "searchDN")));
				if (_log.isDebugEnabled()) {
					_log.debug("Search Dn " + searchDNConfig.getSearchDN());
				}
				if (null != getSchemaConfig(objectType, "iterateSearchFilter")) {
					String iterateSearchFilter = null;
					iterateSearchFilter = Util.otoa(getSchemaConfig(objectType, "iterateSearchFilter"));
					// Here the object type is appended only to a non-empty filter.
					if(!Util.isEmpty(iterateSearchFilter) && "group".equalsIgnoreCase(objectType)){
						iterateSearchFilter = ADUtil.appendObjectTypeToLDAPFilter(iterateSearchFilter, objectType);
					}
					searchDNConfig.setIterateSearchFilter(iterateSearchFilter);
				}
				if (null != _application.getAttributeValue("primaryGroupSearchDN")) {
					searchDNConfig.setPrimaryGroupSearchDN(Util.otoa(_application.getAttributeValue("primaryGroupSearchDN")));
				} else {
					searchDNConfig.setPrimaryGroupSearchDN(searchDNConfig.getSearchDN());
				}
				if (_log.isDebugEnabled()) {
					_log.debug("Primary group Search Dn " + searchDNConfig.getPrimaryGroupSearchDN());
				}
				if (null != getSchemaConfig(objectType, "searchScope")) {
					searchDNConfig.setSearchScope(Util.otoa(getSchemaConfig(objectType, "searchScope")));
				}
				if (null != _application.getAttributeValue("groupMemberSearchDN")) {
					searchDNConfig.setGroupMembershipSearchDNs(
							new HashSet<String>(Arrays.asList(Util.otoa(_application.getAttributeValue("groupMemberSearchDN")).split(";"))));
				}
				if (_log.isDebugEnabled()) {
					_log.debug("GroupMemberShip Search Dn " + searchDNConfig.getGroupMembershipSearchDNs());
				}
				// Only this form reads "groupMemberFilterString".
				searchDNConfig.setGroupMemberFilterString(Util.otoa(_application.getAttributeValue("groupMemberFilterString")));
				if (_log.isDebugEnabled()) {
					_log.debug("GroupMemberShip Search Dn Filter " + searchDNConfig.getGroupMemberFilterString());
				}
				if (null != searchDNConfig.getSearchDN()) {
					String DomainDN = ADUtil.getDomainDNFromSearchDN(searchDNConfig.getSearchDN());
					if (null == DomainDN) {
						throw new ConnectorException(
								"Invalid searchDN  : " + searchDNConfig.getSearchDN());
					}
					searchDNConfig.setDomainDN(DomainDN);
				}
				searchDNs.add(searchDNConfig);
			}
		}
		return searchDNs;
	}

	/**
	 * This method will look for Schema configuration information in following
	 * orders 1. Schema attribute in dot (.) format. For example
	 * account.searchDNs. 2. Schema attribute in no separator format. For
	 * example accountsearchDNs. 3. Attribute at global level, for example
	 * searchDNs. The global level is not checked for the contact schema.
	 * 
	 * @param objectType
	 *            schema object type
	 * @param name
	 *            name of the attribute
	 * @return value of the attribute or null if it is not defined
	 */
	public Object getSchemaConfig(String objectType, String name) {
		Object value = null;
		String dotKeyName = objectType + "." + name;
		value = _application.getAttributeValue(dotKeyName);
		if (value == null) {
			String keyName = objectType + name;
			value = _application.getAttributeValue(keyName);
		}
		// Example for ("account", "searchDNs"): tries "account.searchDNs", then
		// "accountsearchDNs", then "searchDNs". Contacts never fall back to the global value.
		if ((value == null) && (!("contact").equalsIgnoreCase(objectType))) {
			value = _application.getAttributeValue(name);
		}
		return value;
	}

	/**
	 * Maps forest name to its domains, with keys stored as given rather than lower-cased. Domains
	 * without a forest name are left out. The list must not be null.
	 */
	private Map<String, List<DomainConfig>> buildForestDomainMap(List<DomainConfig> _domainList) {
		Map<String, List<DomainConfig>> forestDomain = new HashMap<String, List<DomainConfig>>();
		for (DomainConfig domainConfig : _domainList) {
			if (Util.isNotNullOrEmpty(domainConfig.getForestName())) {

				if (forestDomain.containsKey(domainConfig.getForestName())) {

					List<DomainConfig> domainListTemp = forestDomain.get(domainConfig.getForestName());
					domainListTemp.add(domainConfig);
					forestDomain.put(domainConfig.getForestName(), domainListTemp);

				} else {
					List<DomainConfig> domainListTemp = new ArrayList<DomainConfig>();
					domainListTemp.add(domainConfig);
					forestDomain.put(domainConfig.getForestName(), domainListTemp);
				}

			} else {
				if (_log.isDebugEnabled()) {
					_log.debug(" Forest is not defined for this domain " + domainConfig.getDomainDN());
				}
			}
		}

		return forestDomain;
	}

	/* Read domain information from the application */
	private List<DomainConfig> readDomainDetails() throws ConnectorException {

		// With "domainSettings", one config is made per entry. Otherwise a single config is built
		// from the flat application attributes.
		List<DomainConfig> domainConfigList = null;
		if (null != _application) {
			DomainConfig domainConfig = null;
			domainConfigList = new ArrayList<DomainConfig>();
			List<String> domains = Util.otol(_application.getAttributeValue("domainSettings"));
			_domainDNToDomainConfigMap = new HashMap<String, DomainConfig>();
			if (null != domains && !domains.isEmpty()) {

				for (Object options : domains) {
					domainConfig = new DomainConfig((Map) options, _connectorInstance);
					// A domain without a user takes the user and password of its forest. With no
					// forest name it stays without credentials.
					if (Util.isNullOrEmpty(domainConfig.getUser())) {
						if (_log.isDebugEnabled()) {
							_log.debug(" User name in domainSetting is null.");
						}
						if (Util.isNotNullOrEmpty(domainConfig.getForestName())) {
							// find the credential of the forest for which this domain is belong to.
							ForestConfig forest = this.getForestFromName(domainConfig.getForestName());
							if (null == forest) {
								// A forest name that is missing from forestSettings is fatal.
								throw new ConnectorException("Please provide user name and password for domain");
							}
							if (_log.isDebugEnabled()) {
								_log.debug(" Setting credentials from forest. " + forest);
							}
							// set the forest credential to the domain and continue
							domainConfig.setUser(forest.getUserName());
							domainConfig.setPassword(forest.getPassword());
						}
					}
					// useSSL falls back to the application value only when the entry has no
					// "useSSL" key.
					if (null == ((Map) options).get("useSSL")) {
						if (_log.isDebugEnabled()) {
							_log.debug(" Setting ssl attribute for domain from application level");
						}
						domainConfig.setUseSSL(Util.otob(_application.getAttributeValue("useSSL")));
					}
					_domainDNToDomainConfigMap.put(domainConfig.getDomainDN(), domainConfig);
					domainConfigList.add(domainConfig);
				}
			} else {
				/*
				 * domain settings is not present initialize old domain input parameters
				 */
				if (_log.isInfoEnabled()) {
					_log.info("Creating domainConfig for old application");
				}
				domainConfig = new DomainConfig(_connectorInstance);
				domainConfig.setUser(Util.otoa(_application.getAttributeValue("user")));
				domainConfig.setPassword(Util.otoa(_application.getAttributeValue("password")));
				domainConfig.setDomainDN(Util.otoa(_application.getAttributeValue("domainDN")));
				// extract domain DN explicitly
				if (null == domainConfig.getDomainDN()) {
					String searchDN = Util.otoa(this.getSchemaConfig("account", "searchDN"));
					// try to extract from search DN
					if (null != searchDN) {
						domainConfig.setDomainDN(ADUtil.getDomainDNFromSearchDN(searchDN));
					} else {
						List<Map<String, Object>> searchDNs = (List<Map<String, Object>>)this.getSchemaConfig("account", "searchDNs");
						if (null != searchDNs) {
							for (Map<String, Object> setting : searchDNs) {
								if (null != setting.get("searchDN")) {
									domainConfig
									.setDomainDN(ADUtil.getDomainDNFromSearchDN((String) setting.get("searchDN")));
									break;
								}
							}
						}
					}
				}
				// strip off spaces
				if (null != domainConfig.getDomainDN()) {
					domainConfig.setDomainDN(ADUtil.removeSpacesFromDN(domainConfig.getDomainDN()).toLowerCase());
				}
				domainConfig.setUseServerless(Util.otob(_application.getAttributeValue("useServerless")));
				domainConfig.setUseSSL(Util.otob(_application.getAttributeValue("useSSL")));
				domainConfig.setAuthType(Util.otoa(_application.getAttributeValue("authorizationType")));
				domainConfig.setPort(Util.otoa(_application.getAttributeValue("port")));
				domainConfig.setServerList(Util.otol(_application.getAttributeValue("host")));
				// If no domain DN could be found, the entry is stored under a null key.
				_domainDNToDomainConfigMap.put(domainConfig.getDomainDN(), domainConfig);
				domainConfigList.add(domainConfig);

			}
		}
		return domainConfigList;
	}

	/* Load forest value from application */
	private List<ForestConfig> readForestDetails() throws ConnectorException {

		// Returns null, not an empty list, when no forests are set. init() then treats the setup
		// as a single forest.
		List<ForestConfig> forestConfigList = null;
		if (null != _application) {
			List forests = ((List) _application.getAttributeValue("forestSettings"));
			if (null != forests && !forests.isEmpty()) {
				forestConfigList = new ArrayList<ForestConfig>();
				for (Object options : forests) {
					forestConfigList.add(new ForestConfig((Map) options, _connectorInstance));
				}
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug(" forestSetting is not defined.");
				}
			}
		}
		return forestConfigList;
	}

	/* Find forest settings from forest Name */
	public ForestConfig getForestFromName(String forestName) {
		if (null != _forestList) {
			for (ForestConfig forest : _forestList) {
				if (forest.getForestName().equalsIgnoreCase(forestName)) {
					return forest;

				} else {
					if (_log.isDebugEnabled()) {
						_log.debug(" forestSetting is not presend for the forest ." + forestName);
					}
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(" Forest List was null");
		}
		return null;
	}

	/* Find searchDN settings from searchDN */
	public SearchDNConfig getSearchDNConfigFromName(String searchDN) {
		if (null != this._searchDN) {
			for (SearchDNConfig searchDNObject : this._searchDN) {
				if (searchDNObject.getSearchDN().equalsIgnoreCase(searchDN)) {
					return searchDNObject;
				} else {
					if (_log.isDebugEnabled()) {
						_log.debug("searchDN settings not found for " + searchDN);
					}
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("searchDNs list is empty");
		}
		return null;
	}

	/* Find domain settings from domain DN */
	public DomainConfig getDomainConfigFromDomainDN(String domainDN) {

		if (null != domainDN) {
			domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
		}
		if (null != _domainDNToDomainConfigMap) {
			return _domainDNToDomainConfigMap.get(domainDN);
		} else {
			if (_log.isDebugEnabled()) {
				_log.debug(" DomainConfigMap was null");
			}

		}
		return null;
	}

	/**
	 * Only "group" maps to the group search DNs. Any other type, and a null schema, yields the
	 * account list.
	 */
	public List<SearchDNConfig> getSchemaConfig(Schema schema) {
		if (schema != null) {
			if ("group".equalsIgnoreCase(schema.getObjectType())) {
				if (_log.isDebugEnabled()) {
					_log.debug(" Got list of group searchDN");
				}
				return _groupSearchDN;
			}
		} else {
			if (_log.isDebugEnabled()) {
				_log.debug(" Schema was null");
			}
		}

		if (_log.isDebugEnabled()) {
			_log.debug(" Got list of account searchDN");
		}

		return _searchDN;
	}

	/**
	 * Compares domain DNs with spaces removed and case ignored.
	 */
	public DomainConfig getDomainDetailsFromDomainName(String domainName) {
		if ((_domainList != null)) {
			for (DomainConfig domainConfig : _domainList) {
				if (null != domainConfig) {
					if (ADUtil.removeSpacesFromDNWithoutCaseChange(domainName).equalsIgnoreCase(
							ADUtil.removeSpacesFromDNWithoutCaseChange(domainConfig.getDomainDN()))) {
						if (_log.isDebugEnabled()) {
							_log.debug(" Domain found in domain list for domain name : " + domainName);
						}
						return domainConfig;
					}
				}
			}
			if (_log.isDebugEnabled()) {
				_log.debug(" Domain was not found in domain list for domain name : " + domainName);
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(" Domain list was null");
		}

		return null;
	}

	/**
	 * Looks up the forest name ignoring case.
	 */
	public List<DomainConfig> getDomainListFromForestName(String forestName) {
		if (null != _forestDomainMap) {
			if (null != forestName) {
				return getIgnoreCase(_forestDomainMap, forestName);
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("Forest name was null");
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(" Forest to domain list map was null ");
		}
		return null;
	}

	/**
	 * Returns the value for the lower-cased key, else for any key equal to it ignoring case.
	 */
	private static <V> V getIgnoreCase(Map<String, V> map, String key) {
		V value = map.get(key.toLowerCase());
		if (null != value) {
			return value;
		}
		for (Map.Entry<String, V> entry : map.entrySet()) {
			if (key.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Only "account" and "contact" have entries. Other object types return null, and so does every
	 * call before init().
	 */
	public List<String> getGroupSearchDnForForest(String objectType, String forestName) {
		if (null != objectType && null != _groupSearchDNForestMap
				&& _groupSearchDNForestMap.get(objectType.toLowerCase()) != null) {
			if (null != forestName) {
				return getIgnoreCase(_groupSearchDNForestMap.get(objectType.toLowerCase()), forestName);
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("Forest name was null");
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(" Forest to groupmemberSearchDNs list map was null ");
		}
		return null;
	}

	/**
	 * Only "account" and "contact" have entries, and the domain name is lower-cased for the
	 * lookup.
	 */
	public List<String> getLocalGroupSearchDnForDomain(String objectType, String domainName) {
		if (null != objectType && null != _localSearchDNDomainMap
				&& _localSearchDNDomainMap.get(objectType.toLowerCase()) != null) {

			if (null != domainName) {
				return _localSearchDNDomainMap.get(objectType.toLowerCase()).get(domainName.toLowerCase());
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug(" domainName is null");
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(" Local searchDns to Domain map  was null");
		}
		return null;

	}

	/**
	 * Null when no domain can be derived from searchDN or that domain is not configured.
	 */
	public String getForestNameFromSearchDN(String searchDN) {

		String forestName = null;
		String domainName = ADUtil.getDomainDNFromSearchDN(searchDN);
		if (Util.isNotNullOrEmpty(domainName)) {
			DomainConfig dc = this.getDomainDetailsFromDomainName(domainName);
			if (dc != null) {
				forestName = dc.getForestName();
			}
		}
		return forestName;
	}

	/**
	 * The forest name is used as given. _forestDomainMap is set only by init(), so init() must run
	 * first.
	 */
	public List<DomainConfig> getDomainsFromForest(String forestName) {
		return this._forestDomainMap.get(forestName);
	}

	public List<ForestConfig> getForestList() {
		return _forestList;
	}

	public void setForestList(List<ForestConfig> forestList) {
		this._forestList = forestList;
	}

	public List<DomainConfig> getDomainList() {
		return _domainList;
	}

	public void setDomainList(List<DomainConfig> domainList) {
		this._domainList = domainList;
	}

	public Map<String, List<DomainConfig>> getForestDomainMap() {
		return _forestDomainMap;
	}

	public void setForestDomainMap(Map<String, List<DomainConfig>> forestDomainMap) {
		this._forestDomainMap = forestDomainMap;
	}

	public List<SearchDNConfig> getSearchDN() {
		return _searchDN;
	}

	public void setSearchDN(List<SearchDNConfig> searchDN) {
		this._searchDN = searchDN;
	}

	public List<SearchDNConfig> getGroupSearchDN() {
		return _groupSearchDN;
	}

	public void setGroupSearchDN(List<SearchDNConfig> groupSearchDN) {
		this._groupSearchDN = groupSearchDN;
	}

	public List<SearchDNConfig> getContactSearchDN() {
		return _contactSearchDN;
	}

	public void setContactSearchDN(List<SearchDNConfig> contactSearchDN) {
		this._contactSearchDN = contactSearchDN;
	}

	public Application getApplication() {
		return _application;
	}

	public void setApplication(Application application) {
		this._application = application;
	}
}
