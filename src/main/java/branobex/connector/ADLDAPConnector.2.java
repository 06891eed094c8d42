package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.CachedAccountIterator;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {

    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);
    
    public static String ATTR_DELTA_ITERATION_MODE = "deltaIterationMode";
    
    public static String ATTR_MANAGE_RECYCLEBIN = "manageRecycleBin";
    
    /**
     * ADUSNIterator iterator object
     */
    ADUSNIterator _adUSNIterator;
    
    /**
     * 
     * Variable set to know whether we are running aggregation flow 
     * and not test configuration flow
     */
    boolean _isAggFlow = false;    
    
    // Define phases here 
    private int _currentPartitionPhase;
    
    private boolean isPartitionedAggregation;
    
    
    /**
     * When set, the dirSync cookies are also fetched for each partition.
     */
    private boolean _doStatsOnCompletionOfHasNext;

    /**
     * For delta aggregation
     */
    private boolean _isDeltaAgg;
    

    
    HashMap<String, HashMap<String,String>> cookieMap;
         
    boolean _isDeltaPartitionAggregation = false;
    
    /**
     * Placeholder iterator that always reports no elements. A partitioned membership-preload
     * partition returns it, so that partition emits no accounts.
     */
    public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator {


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
			
		}
    }

    
    @SuppressWarnings("unchecked")
	public List<Partition> getIteratorPartitionsMultiForest(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		
		// Create phase partition
    	Partition membershipPreloadParition = getUtility().getCacheBuilderPartition(objectType, ops, suggestedPartitionCount, _currentPartitionPhase++);
    	
    	List<Partition> partitions = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, filter, ops);
    	
    	// Only account partitions get the preload partition appended or the cache created.
    	if("account".equals(objectType) && null != partitions) {
    		if (null != membershipPreloadParition) {
				partitions.add(membershipPreloadParition);
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " Membership Preloading partition added to the paritions list");
				}
			}
    		else {
	    		// Create the cache if data analysis is enabled
	    		if (getUtility().isDataAnalysisPhaseEnabled()) {
	    			getUtility().createCache();
	    		}
    		}
    		if (getUtility().isDataAnalysisPhaseEnabled()) {
    			// The ops map is passed only when there is no group membership store.
    			getUtility().storePartitionNames("userPartitionsList", partitions, getUtility().groupMembershipStore() == null ? ops : null);
    		}
    	}
    	
    	// A null result from the single-forest call passes through unsorted.
    	return null != partitions ? sortPartitions(partitions) : null;
    }
    
    /**
     * Requires the deltaAggregation cookie map saved by a full aggregation; a missing or empty map
     * throws. Partitions are created in this order: preload (phase 0), one account partition per
     * distinct domain DN (phase 1), group partitions (phase 2), then the post-aggregation
     * partition.
     */
    public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
    	List<Partition> patitionsList = new ArrayList<Partition>();
    	Object appObj  =  getApplication().getAttributeValue("deltaAggregation");
    	
		if (appObj != null) { 
			
			HashMap<String, HashMap<String,String>> cookieMap = (HashMap<String, HashMap<String,String>>) appObj;
			
			if(Util.isEmpty(cookieMap)){
				if(_log.isErrorEnabled()){
					_log.error(get_requestID() +"Full aggregation needs to be run before running delta aggregation.");
				}
				throw new ConnectorException("Full aggregation needs to be run before running delta aggregation.");
			}
		}
		else{
			if(_log.isErrorEnabled()){
				_log.error(get_requestID() +"Full aggregation needs to be run before running delta aggregation.");
			}
			throw new ConnectorException("Full aggregation needs to be run before running delta aggregation.");
		}
    		
    	
    	// reset the current phase to start with
    	_currentPartitionPhase = 0;
    	// Create phase partition 
    	Partition membershipPreloadParition = getUtility().getCacheBuilderPartition(objectType, ops, suggestedPartitionCount, _currentPartitionPhase);
    	// Delta partitioning cannot run without the cache builder partition.
    	if (membershipPreloadParition == null) {
    		throw new ConnectorException("task_result_warn_ad_delta_partition_not_supported_without_cache");
    	}
    	patitionsList.add(membershipPreloadParition);
    	
    	// For Delta Phase
    	_currentPartitionPhase++;
    	// This changes the caller's map before any clone is taken, so no account or group
    	// partition carries GroupMembershipDelta. The preload partition was built before the
    	// removal.
    	ops.remove("GroupMembershipDelta");
    	List<SearchDNConfig> searchDNs = getADApplicationConfig().getSearchDN();
    	Set<String> domainList = new HashSet<String>();
    	for(SearchDNConfig searchDN : Util.safeIterable(searchDNs)){
    		
    		// for searchDNs, restrict only one delta search for one DomainDN as searchDN need not to be unique (ex:- two searchDN configured for one Domain, but delta iteration perform only for one Domain.)
    		if(!domainList.contains(searchDN.getDomainDN())){
    			// Each partition gets its own shallow clone of ops, so later puts on ops do not
    			// leak into it. The cast requires ops to be a non-null HashMap; otherwise this
    			// throws.
    			Partition partition = createAccountPartition(objectType, searchDN.getDomainDN(), filter, (Map<String, Object>)((HashMap)ops).clone());
    			domainList.add(searchDN.getDomainDN());
    			patitionsList.add(partition);
    		}
    	}
    	
    	if(null != membershipPreloadParition){
    		_currentPartitionPhase++;
    		// A non-positive count falls back to 5 group partitions, with indices 0 to 4.
    		if (suggestedPartitionCount <= 0) {
                suggestedPartitionCount = 5;
            }
    		ops.put("NumberOfPartitionThread", suggestedPartitionCount);
    		for (int prtitionIndex = 0; prtitionIndex < suggestedPartitionCount; prtitionIndex++) {
				// The index is put on the shared ops and then cloned, so each clone keeps its own
				// index. Afterwards ops holds the last index.
				ops.put("partitionIndex", prtitionIndex);
    			Partition partition = createGroupPartition(objectType, prtitionIndex, filter, (Map<String, Object>)((HashMap)ops).clone());
    			patitionsList.add(partition);
    		}
    	}
    	
    	String deltaIterMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
    	
    	// post agg phase
    	Partition  savePhase = getPostAggregationPhase(objectType, deltaIterMode, filter, (Map<String, Object>)((HashMap)ops).clone());
    	patitionsList.add(savePhase);

    	// The preload and post-aggregation partitions are always added, so this never returns
    	// null.
    	return (!patitionsList.isEmpty()) ? patitionsList : null;
	}
    
    private Partition createAccountPartition(String objectType, String domainDN, Filter filter, Map<String, Object> ops){
    	Partition partitionPhaseOne = new Partition();
    	partitionPhaseOne.setName("Account Aggregation: Parition for " + domainDN);
		partitionPhaseOne.setAttribute("partitionCtx", domainDN);
		partitionPhaseOne.setObjectType(objectType);
		partitionPhaseOne.setAttribute("partitionFilter", filter);
		ops.put("DeltaPhase", true);
		ops.put("phaseName", "account");
		partitionPhaseOne.setAttribute("partitionOps",ops);
		partitionPhaseOne.setAttribute("DeltaPhase", true);
		partitionPhaseOne.setAttribute("PHASE", _currentPartitionPhase);
		partitionPhaseOne.setAttribute("deltaAggregation", true);
		return partitionPhaseOne;
    }
    
    private Partition createGroupPartition(String objectType, int prtitionIndex, Filter filter, Map<String, Object> ops){
    	ops.put("PHASE", 1);
    	ops.put("phaseName", "group");
    	Partition partitionPhaseTwo = new Partition();
    	partitionPhaseTwo.setName("Membership Aggregation:" + prtitionIndex);
    	partitionPhaseTwo.setObjectType(objectType);
		partitionPhaseTwo.setAttribute("partitionIndex", ops.get("partitionIndex"));
		// For group partitions the context is the partition index, not a DN.
		partitionPhaseTwo.setAttribute("partitionCtx", ops.get("partitionIndex"));
		partitionPhaseTwo.setAttribute("partitionFilter", filter);
		partitionPhaseTwo.setAttribute("partitionOps",ops);
		partitionPhaseTwo.setAttribute("PHASE", _currentPartitionPhase);
		partitionPhaseTwo.setAttribute("deltaAggregation", true);	
		return  partitionPhaseTwo;
    }
    
    /** returns an iterator object for LDAP
     * @see branobex.connector.ADLDAPConnector.ADLDAPIterator
     */
   
    public CloseableIterator<branobex.object.ResourceObject> iterateObjectsSingleForest(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		
		CloseableIterator<branobex.object.ResourceObject> iterator = null;
		
		// The group phase is served from the cached data through CachedAccountIterator and returns
		// before any delta or full setup runs.
		if(null != options && getPhaseName(options).equals("group")) {
			Schema schema = getSchema(objectType);
			iterator = new CachedAccountIterator(schema, options, this);

			if (_log.isInfoEnabled()) {
				_log.info("Phase is " + getPhaseName(options) + ". So returning " + CachedAccountIterator.class.toString());
			}
			return iterator;
		}
		
		boolean isPartitionedIterate = isPartitionedIteration(options);
		
		// Cookies are fetched on each partition when the option is set or when
		// _doStatsOnCompletionOfHasNext is set.
		boolean bringCookieOnEachPartition = (Util.getBoolean(options, "bringCookieOnEachPartition"))|| _doStatsOnCompletionOfHasNext;
		
		isDeltaForGroup = _isDeltaAgg;
	    Schema schema = getSchema(objectType);
		// CASE 1: RC config is showing mode as uSNChanged = delta iterator is uSNIterator
		// CASE 2: RC config is showing mode as dirSync = delta iterator is dirSyncIterator
		
		String deltaIterMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
		
		Boolean isRecycleBinEnabled = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);
		
		_isAggFlow = true;
		
		// An unset mode becomes "". In a delta run it then matches neither mode and throws below;
		// in a full run it skips cookie capture.
		if (Util.isNullOrEmpty(deltaIterMode)) {
			deltaIterMode = "";
		}
			
		// Case:: DELTA
		if (_isDeltaAgg) {
			if ("uSNChanged".equalsIgnoreCase(deltaIterMode)) {
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " Starting Delta aggregation using uSNChange...");
				}
				initializeDeltaIterationMode();
				_adUSNIterator = new ADUSNIterator(schema, filter, options);
				_adUSNIterator.init();
				iterator = _adUSNIterator;
			}
			
			else if ("dirSync".equalsIgnoreCase(deltaIterMode)) {
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " Starting Delta aggregation using dirSync...");
				}
				
				// GroupMembershipDelta is set only for non-partitioned account delta runs.
				if(null != options && "account".equalsIgnoreCase(objectType) && !_isDeltaPartitionAggregation){
					options.put("GroupMembershipDelta", true);
				}
				
				DirSyncIterator dirSyncIterator = new DirSyncIterator(schema, options, isRecycleBinEnabled);
				dirSyncIterator.init(schema, null);
				
				if("account".equalsIgnoreCase(objectType) && !_isDeltaPartitionAggregation){
					dirSyncIterator.populateAccountCotainers(schema);
				}
				
				iterator = dirSyncIterator;
			} else {
				// Unsupported delta iteration mode
				String exceptionMessage = "Delta iteration mode can be either uSNChanged or dirSync. Provide correct value for attribute '" + ATTR_DELTA_ITERATION_MODE
						+ "' under application configuration.";
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID() + " " + exceptionMessage);
				}
				throw new ConnectorException(exceptionMessage);
			}
		}
		// Case: NORMAL AGG
		else {
			
			// If iteration mode is dirSync, populate the containers cookies here
			if ("dirSync".equalsIgnoreCase(deltaIterMode) && filter == null) {
				// only do this if we are doing an actual refresh. (filter==null) 
				
				if (!isPartitionedIterate || bringCookieOnEachPartition) {
					
					// The dirSync cookies are taken before the full read starts, and only for
					// unfiltered runs.
					HashMap<String, HashMap<String,String>> cookieMap = initializeDirSyncForDelta(options, schema);
					
					// Non-partitioned aggregation saves the cookies on the application right away
					if (!isPartitionedIterate) {
						if(_log.isDebugEnabled()){
							_log.debug("Saving cookie in application object");
							for(String domainName : Util.safeIterable(cookieMap.keySet())){
								HashMap<String,String> domainData = cookieMap.get(domainName);
								for(String deltaAggKey : Util.safeIterable(domainData.keySet())){
									String value = domainData.get(deltaAggKey);
									_log.debug("For Domain: " + domainName + ", " + deltaAggKey + " = " + value);
								}
							}
						}
						// Partitioned runs do not save cookies on the application here.
						getApplication().setAttribute("deltaAggregation", cookieMap);
					}
				} 
			} else if ("uSNChanged".equalsIgnoreCase(deltaIterMode) && filter == null) {
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " getting latest cookies for uSNChanged.");
				}
				_adUSNIterator = new ADUSNIterator(schema, filter, options);
				// A failure here is logged only at debug level, and the full aggregation
				// continues.
				try {
					_adUSNIterator.getHighestChangeNumber();
				} catch (GeneralException e) {
					if (_log.isDebugEnabled()) {
						_log.debug(get_requestID() + " uSNChange initialisation failed ", e);
					}
				}
				
			}
			
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Starting Full aggregation ...");
			}
			
			// A partitionCtx marks a partition scan. Without one, init gets null and the whole
			// scope is read.
			String partitionContext = Util.getString(options, "partitionCtx");
			if (partitionContext != null) {
			    /* This is a partition scan */
			    if (_log.isInfoEnabled())
			        _log.info(get_requestID() + " Full aggregation started for partition Context: " + partitionContext);
			} else {
		        if (_log.isInfoEnabled()) 
		            _log.info(get_requestID() + " Performing non-partitioned aggregation");			    
			}
	
			iterator = new ADLDAPIterator(schema, null, filter, options, isRecycleBinEnabled);
			((ADLDAPIterator) iterator).init(partitionContext);
		}
			
		if (_log.isInfoEnabled()) {
			_log.info(get_requestID() + " Iteration initiated...");
		}
		return iterator;
	}

	/**
     * @see branobex.connector.ADLDAPConnector.ADLDAPIterator
     */
	public CloseableIterator<branobex.object.ResourceObject> iterateObjectsMultiForest(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
    	CloseableIterator<branobex.object.ResourceObject> iterator = null;
		
    	isPartitionedAggregation = isPartitionedIteration(options);
		
		// Data analysis is switched on only for full aggregation, that is, with no filter.
		if (filter == null) {
    		// It is full aggregation and we should enable data analysis if it is enabled
    		getUtility().setEnableDataAnalysis(getUtility().isDataAnalysisEnabled());
    	}
		
		if("account".equals(objectType) && filter == null) {
				
			if(null != options) {
				getUtility().setActiveServers((List)options.get("SERVER_INFO"));
			}
			
			// Preload happens for the preloading partition, or for an aggregation
			// that is neither partitioned nor delta; otherwise wait for the cache.
			if(isPreloadingPartition(options) || (!isPartitionedAggregation && !isDeltaAgg())) {
				if (_log.isInfoEnabled()) {
                    _log.info("Prefetching memberships");
                }
				getUtility().prefetchMemberships(options, getSuggestedPartitionCount(options));
				
				if(null != options && null != options.get("userPartitionsList")) {
					getUtility().storePartitionNames("userPartitionsList", (List)options.get("userPartitionsList"));
				}
				if(null != getUtility().groupMembershipStore()) {
					getUtility().groupMembershipStore().putCompletionKey();
				}
				
				// Partitioned preload returns the empty iterator. A non-partitioned run prefetches
				// and then still iterates accounts below.
				if(isPartitionedAggregation) {
					iterator = new EmtpyCloseableIterator<>();
				}
				
			} else {
				getUtility().waitForCacheToReplicate(options);
			}
			
			// Preload failures are read from the failedPreloadDomain entry. The preload partition
			// fails with the whole list. An account partition fails only if an error string
			// contains its partitionCtx as a substring.
			if (_isDeltaPartitionAggregation && null != getUtility().groupMembershipStore() && !Util.isEmpty(options)) {
				List<String> preloadingErrors = Util.otol(getUtility().groupMembershipStore().get("failedPreloadDomain"));
				if(!Util.isEmpty(preloadingErrors)){
					if("Preload Memberships".equals(options.get("partitionCtx"))){
						throw new ConnectorException(preloadingErrors.toString());
					} else if("account".equals(options.get("phaseName")) && null != options.get("partitionCtx")){
						for(String domainErrors :  Util.safeIterable(preloadingErrors)){
							if(domainErrors.contains(Util.otoa(options.get("partitionCtx")))){
								throw new ConnectorException(domainErrors);
							}
						}
					}
				}
			}
		}
		// Any case that did not choose the empty iterator goes through single-forest iteration.
		if(null == iterator) {
			iterator = iterateObjectsSingleForest(objectType, filter, options);
		}
		return iterator;
    }

}
