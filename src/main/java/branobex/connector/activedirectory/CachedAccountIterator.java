package branobex.connector.activedirectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Iterator over the cached account store.
 */
public class CachedAccountIterator extends AbstractObjectIterator<ResourceObject> {

    private static Log _log = LogFactory.getLog(CachedAccountIterator.class);
    
    /**
     * Index of this partition
     */
    private int partitionIndex;
    
    /**
     * Index from where cached keys are read
     */
    private int _cacheBeginOffset = 0;

    /**
     * Number of  elements to be processed per partition
     */
    private int numberOfElementsPerPartition;
    
    /**
     * Parent connector instance
     */
    private ADLDAPConnector _connectorInstance;
    
    /**
     * CacheStore object
     */
    ActiveDirectoryMembershipCache _cacheStore;
    
    /**
     * Keys fetched from cache
     */
    List<String> _keys;
    
    /**
     * Partitions count
     */
    int _suggestedPartitionCount;

    
    /**
     * List to store processed users 
     */
    Set<String> _alreadyAggregatedUsers;
    
    int i = 1;
    
    boolean isInited;
    
    /* Store the complete DC where the object will get filtered*/
    Map<String, String> _DomainDNsWithFilter = null;
    
    /* Flag to control container filtering for objects */
    public static final String CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA = "disableContainerFilterForDelta";
    /**
     * Constructor
     * 
     * @param schema The filtering schema definition.
     * @param options Parameters used to filter results.
     * @param connectorInstance Connector instance
     */
    @SuppressWarnings("unchecked")
    public CachedAccountIterator(Schema schema, Map<String, Object> options, ADLDAPConnector connectorInstance) {
        super(schema);
        
        _connectorInstance = connectorInstance;
        _keys = new ArrayList<String>();
        _alreadyAggregatedUsers = new HashSet<String>();
        
        if(!Util.isEmpty(options)) {
            partitionIndex = Util.otoi(options.get("partitionIndex"));
            _suggestedPartitionCount  = Util.otoi(options.get("NumberOfPartitionThread"));
            
            /* Get cache store key count to split the keys between partitions */
            _cacheStore = _connectorInstance.getUtility().groupMembershipStore();
            int size = _cacheStore.getKeys().size();
            if(_log.isDebugEnabled()) {
                _log.debug("Size of the cache keys " + size);
            }
            if(size > 0) {
                // Integer division with a remainder that goes to the last partition. For example,
                // 10 keys over 3 partitions give offsets 0, 3 and 6. Partitions 0 and 1 take 3
                // keys each and the last takes 3 + 1 = 4. NumberOfPartitionThread must be positive
                // here, or this divides by zero.
                numberOfElementsPerPartition = size/_suggestedPartitionCount;
                // With fewer keys than partitions, the share is 0 and the offset stays 0. Only the
                // last partition then gets work. For 2 keys over 4 partitions, partitions 0 to 2
                // read nothing and partition 3 reads keys 0 and 1.
                if(numberOfElementsPerPartition != 0)
                {
                    _cacheBeginOffset = partitionIndex * numberOfElementsPerPartition;
                    if(_log.isInfoEnabled()) {
                        _log.info("For partition " + partitionIndex  + " cache begin inx is " + _cacheBeginOffset + " and number of elements to pick are " + numberOfElementsPerPartition);
                    }
                }

                if(isLastPartition(partitionIndex) && (size%_suggestedPartitionCount > 0))
                {
                    numberOfElementsPerPartition += size%_suggestedPartitionCount;
                    if(_log.isInfoEnabled()) {
                        _log.info("For partition " + partitionIndex  + " number of elements to pick are " + numberOfElementsPerPartition);
                    }
                }     
                if(_log.isDebugEnabled()) {
                    _log.debug("numberOfElementsPerPartition : " + numberOfElementsPerPartition + " partitionIndex : " + partitionIndex);
                }
                // A partition with no share loads neither keys nor the already-aggregated set, so
                // hasNext is false at once.
                if(numberOfElementsPerPartition != 0) {
                    getKeyList();
                    populateAlreadyAggregatedUserList();    
                }
            }
        }     
    }
    
  

    /**
     * @return True if there are more objects to return. False otherwise.
     */
    @Override
    public boolean hasNext() {
        // True while any key remains, even if next returns null for it. Callers must accept null
        // results.
        if(_keys.isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * @return The next object or null if none are remaining.
     */
    @Override
    public Object next() {
        ResourceObject ro = null;
        if(null != _cacheStore) {
            List<String> groups = null;
            if(!Util.isEmpty(_keys)) {
                
                String key = _keys.remove(0);
                
                if(_log.isDebugEnabled()) {
                    _log.debug("Processing key " + key);    
                }
                
                // The first character is a '+' or '-' prefix and the identity is the rest. A
                // zero-length key would make this substring throw.
                String identity = key.substring(1, key.length());
                
                // The aggregated check uses the full key with its prefix, while the scope check
                // uses the bare identity.
                if((isAlreadyAggregated(key)) || (!isWithinScope(identity))) {
                    return null;
                }
                
                // Keys with neither prefix yield null and are dropped.
                if(key.startsWith("+") || key.startsWith("-"))
                {
                    /* Skip the object which is not under the
                     * iterate filter scope for delta run */
                    if(!isWithinIterateFilterScope(identity))
                    {
                        return null;
                    }

                    groups = ADUtil.otol(_cacheStore.get(key));
                    if((!Util.isEmpty(groups)) && (Util.isNotNullOrEmpty(key))) {
                        ro = new ResourceObject();
                        ro.setIdentity(identity);
                        ro.setAttribute("memberOf", groups);
                        
                        if(key.startsWith("+")) {
                            ro.setIncremental(true);
                            // A '+' entry is final only when the same identity has no '-' entry.
                            // Otherwise the '-' entry carries the final update.
                            if(!_cacheStore.contains("-" + ro.getIdentity())) {
                                ro.setFinalUpdate(true);    
                            }    
                        }
                        else if(key.startsWith("-")) {
                            ro.setRemove(true);
                            ro.setFinalUpdate(true);
                        }
                    }    
                }
            }
        }
        return ro;
    }
    
    /**
     * Closes any resources the iterator is using (not the underlying driver though).
     */
    @Override
    public void close() {
        // Nothing to be done here.
    }
    
    /**
     * Reads keys from cache and arranged them in list to be processed by partitions. Based on its index it will process only its records.
     */
    private void getKeyList()
    {
        List<String> sortedKeyList = null;
        if(null != _cacheStore) {
            sortedKeyList = _cacheStore.getKeys();
            if(!Util.isEmpty(sortedKeyList)) {
                if(_log.isDebugEnabled()) {
                    _log.debug("Processing cache keys");
                }
                // Every partition sorts its own key list and slices by offset. The ranges are
                // disjoint only if all partitions see the same key set.
                Collections.sort(sortedKeyList);
                
                if(_log.isInfoEnabled()) {
                    _log.info(" Partition [" + partitionIndex + "] will process keys from index : " +  (0 + _cacheBeginOffset) 
                                            + "  to " + (_cacheBeginOffset + numberOfElementsPerPartition));
                }
            
                /* Rearrangement of keys to process it per thread */        
                int cacheIndex;
                for(int index = 0; index < numberOfElementsPerPartition; index++)
                {
                    cacheIndex = _cacheBeginOffset + index;
                    // If the cache shrank after its size was read, an out-of-range index is logged
                    // and skipped. The loop then goes on with the next index.
                    try {
                        if(_log.isDebugEnabled()) {
                            _log.debug("key to add : " + sortedKeyList.get(cacheIndex));    
                        }
                            _keys.add(sortedKeyList.get(cacheIndex));    
                    }
                    catch(Exception e) {
                        if(_log.isErrorEnabled()) {
                            _log.error("Exception in reading sorted keys using index = " + index  + " cacheIndex = " + cacheIndex + " with exception as " + e );        
                        }
                        
                    }
                }
            }
        }
    }
    
    /**
     * List processed users. To skip them at the time of iteration
     */
    private void populateAlreadyAggregatedUserList() {
        if(null != _cacheStore) {
            // Rebuilt from scratch: the union of the UsersWithMemChanges sets of all configured
            // domains.
            _alreadyAggregatedUsers = new HashSet<String>();

            List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();
            
            for (DomainConfig domain : allDomains) {
                Set<String> usersWithMembershipChanges = (Set<String>) _connectorInstance.getValueForDomainName(domain.getDomainDN(), "UsersWithMemChanges");
                if (!Util.isEmpty(usersWithMembershipChanges)) {
                    _alreadyAggregatedUsers.addAll(usersWithMembershipChanges);
                }
            }
            
        }
    }
    
    /**
     * Check if this is the last partition among all partitions
     * @param partitionInx Current partition index
     * @return  boolean for current partition 
     */
    private boolean isLastPartition(int partitionInx) {
        return  partitionInx == _suggestedPartitionCount - 1;
    }
    
    private boolean isAlreadyAggregated(String userKey) {
        return (_alreadyAggregatedUsers != null)?(_alreadyAggregatedUsers.contains(userKey)):false;
    }
    
    private boolean isWithinScope(String identity) {
        boolean isWithinScope = false;
        List<SearchDNConfig> searchDNs = _connectorInstance.getADApplicationConfig().getSearchDN();
        for (SearchDNConfig searchDN : Util.safeIterable(searchDNs)) {
            // Case-insensitive substring match of a configured search DN within the identity. With
            // no search DNs configured, nothing is in scope.
            if (identity.toLowerCase().contains(searchDN.getSearchDN().toLowerCase())) {
                isWithinScope = true;
                break;
            }
        }
        return isWithinScope;
    }
    
    /**
     * This method validates if the current identity object lies within the
     * iterate filter for delta run
     * 
     * @param identity  Name of the object got changed 
     * @return true When object falls under that scope else false
     */
    private boolean isWithinIterateFilterScope(String identity)
    {
        boolean isWithinScope =false;
      
        /* Get the attribute skipObjTypeCheckForMembersInDelta to control the  object scoring/filtering based on object type */
       if(!_connectorInstance.getBooleanAttribute("skipObjTypeCheckForMembersInDelta"))
       {
           /* Check if Container Filtering to be disabled */
           boolean disableContainerFilterForDelta = _connectorInstance.getBooleanAttribute(CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA);
           String ouNameOfObject = null;
           String objectDefaultFilter = "(sAMAccountType=805306368)";

           /* In case of single or multiple domains getIterateSearchFilterForDN() will return map with DC where object will get filtered. */
           _DomainDNsWithFilter = _connectorInstance.getIterateSearchFilterForDN(identity , "account");

           if (!Util.isEmpty(_DomainDNsWithFilter))
           {
               // With several entries, the last one iterated sets the container. Its filter
               // replaces the default only when non-null and container filtering is not disabled.
               for (String key : _DomainDNsWithFilter.keySet())
               {
                   if (_DomainDNsWithFilter.get(key) != null && !disableContainerFilterForDelta) {
                       objectDefaultFilter = _DomainDNsWithFilter.get(key);
                   }
                   ouNameOfObject =  key;
               }
           }
           try
           {
               if (_log.isDebugEnabled()) {
                   _log.debug(_connectorInstance.get_requestID() + " Checking if member is within scope "
                       + identity);
               }
               /* Get the status of the object , whether member of the object falls
                    under the iterate filter or not*/
               isWithinScope =  _connectorInstance.isObjectPresent(identity , ouNameOfObject , objectDefaultFilter, null, null);
           }
           catch (Exception e)
           {
               if(_log.isWarnEnabled()) {
                   _log.warn(_connectorInstance.get_requestID() +
                           " Scope validation failed for the user : " + identity + "  with the error: " +
                           e.getMessage() +
                           " Ignoring exception and sending resource object", e);
               }
               // A failed lookup counts as in scope, so the object is still sent rather than
               // silently dropped.
               isWithinScope = true;
           }
       }
       /* In case of attribute 'skipObjTypeCheckForMembersInDelta' set to True filtering for obj type
        * is skipped and all the objects qualify */    
       else {
           if(_log.isTraceEnabled()) {
               _log.trace("skipObjTypeCheckForMembersInDelta set to 'True'");
           }
           isWithinScope = true;
       }
       
        return isWithinScope;
    }
}
