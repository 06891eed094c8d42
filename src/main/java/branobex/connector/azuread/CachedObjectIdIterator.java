package branobex.connector.azuread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.GenericCache;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureConstants.Delta;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Iterates over the cached changed and deleted object IDs assigned to one partition
 * and builds a ResourceObject for each of them.
 */
public class CachedObjectIdIterator extends AbstractObjectIterator<ResourceObject>
{
	
	/**
	 * Logger
	 */
	private static Log _log = LogFactory.getLog(CachedObjectIdIterator.class);    
	
	/**
	 * Partition Index.
	 */
	private int partitionIndex;
    /**
     * Start index of this partition's slice within the sorted list of cached IDs.
     */
    private int _cacheBeginOffset = 0;
    private int numberOfElementsPerPartition;
    private AzureADConnector _connectorInstance;
	GenericCache _cacheStore;
	/**
	 * Union of the changed and deleted ID sets, so an ID string present in both is handled once.
	 */
	Set newSet;
	
	/**
	 * List holding object IDs based on number of elements per partition.
	 */
	List<String> _keys;
	
	/**
	 * Number of requested partitions
	 */
	int _suggestedPartitionCount;
    
	/**
	 * Users already aggregated.
	 */
    Set<String> _alreadyAggregatedUsers;
    
    Schema _schema;
    
    String _prevDeltaCookie;
    
    boolean isInited;
    
    /**
	 * Constructor for the CachedObjectIdIterator
	 * 
	 * @param schema Connector schema.
	 * @param options Aggregation options.
	 * @param connectorInstance Azure connector instance.
	 * @param partition partition whose attributes are set.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public CachedObjectIdIterator(Schema schema, Map<String, Object> options, AzureADConnector connectorInstance, Partition partition)
	{
		super(schema);
        this._connectorInstance = connectorInstance;
		_keys = new ArrayList<String>();
		_alreadyAggregatedUsers = new HashSet<String>();
        _schema = schema;        
		if (!Util.isEmpty(options))
		{
            partitionIndex = Util.otoi(options.get(AzureConstants.Partition.PARTITON_INDEX));
            _suggestedPartitionCount = Util.otoi(options.get(AzureConstants.Partition.NUMBER_OF_PARTITION_THREAD));
	        
			//Get cache instance
			_cacheStore = _connectorInstance.getCache();

			/*
	         * Changed and deleted object IDs are held in the cache.
	         * Each partition picks its share of the sorted IDs;
	         * the last partition also takes the remaining IDs.
	         */
			Set changedObjIDsList = null;
			Set deletedObjectIDsList = null;
			
			if (_cacheStore.get(AzureADConnector.CHANGED_OBJECT_ID) != null)
	        {
				changedObjIDsList = (Set) _cacheStore.get(AzureADConnector.CHANGED_OBJECT_ID);
	        }
            if (_cacheStore.get(AzureADConnector.DELETED_OBJECT_ID) != null)
            {
                deletedObjectIDsList = (Set) _cacheStore.get(AzureADConnector.DELETED_OBJECT_ID);
            }
            // Kept so the previous cookie can be written back if building objects fails.
            if(Util.isNotNullOrEmpty((String)_cacheStore.get(Delta.PREVIOUS_DELTA_COOKIE)))
            {
            	_prevDeltaCookie = (String)_cacheStore.get(Delta.PREVIOUS_DELTA_COOKIE);
            }
			newSet = new HashSet<>();
			if (null != changedObjIDsList)
			{
				newSet.addAll(changedObjIDsList);
			}
			if (null != deletedObjectIDsList)
			{
				newSet.addAll(deletedObjectIDsList);
			}
			int size = newSet.size();
			if (_log.isDebugEnabled())
			{
				_log.debug("Size of the cache keys " + size);
			}

			// For example, with 10 IDs and 3 partitions, each takes 3: offsets are 0, 3 and 6, and
			// the last also takes the remainder of 1, covering indices 6 to 9. With 2 IDs and 3
			// partitions, the per-partition count is 0, so only the last partition takes any IDs,
			// both of them from offset 0.
			if ((size > 0) && (_suggestedPartitionCount > 0))
			{
				numberOfElementsPerPartition = (size / _suggestedPartitionCount);
				if (numberOfElementsPerPartition != 0)
				{
					_cacheBeginOffset = (partitionIndex * numberOfElementsPerPartition);
                    if(_log.isInfoEnabled())
                        _log.info("For partition " + partitionIndex + " cache begin index is " + _cacheBeginOffset
                                + " and number of elements to pick are " + numberOfElementsPerPartition);

				}
				// The remainder is added only to the last partition, so the earlier partitions
				// keep equal slices.
				if (isLastPartition(partitionIndex) && ((size % _suggestedPartitionCount) > 0)) {
					// latest partition takes care of rest of the elements of
					// the list
					numberOfElementsPerPartition += (size % _suggestedPartitionCount);
                    if(_log.isInfoEnabled())
                        _log.info("For partition " + partitionIndex + " number of elements to pick are " + numberOfElementsPerPartition);

				}
				if (_log.isDebugEnabled())
				{
					_log.debug("numberOfElementsPerPartition : " + numberOfElementsPerPartition 
								+ " partitionIndex : " + partitionIndex);
				}
			}

			// A partition with nothing assigned builds no key list and yields no objects.
			if (numberOfElementsPerPartition != 0)
			{
				getKeyList();

			}
		}
	}
	
	@Override
	public boolean hasNext() 
	{
		// Depends only on the remaining keys; next removes one key per call.
		if (_keys.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Returns null when there is no cache or no key left. It also returns null for a key that
	 * fails with "Access Denied", which is skipped.
	 */
	@Override
	public Object next() 
	{		
		ResourceObject ro  = null;	
		boolean errorOccured = false;
		if (null != _cacheStore)
		{
			List<String> groups = null;
			if (!Util.isEmpty(_keys))
			{
				// Keys are consumed in sorted order from the front.
				String key = _keys.remove(0);
				/*
				 * Check is Delta object is already deleted send delete RO so it can be processed directly.
				 */
				 if(key.startsWith(Delta.DELETE_OBJECT_PREFIX))
				 {
					// ResourceObject already deleted create delete RO.
					key = key.substring(Delta.DELETE_OBJECT_PREFIX.length());
					_log.info("sending delete RO for :"+key);
					ro = new ResourceObject();
					ro.setIdentity(key);
					ro.setObjectType(_schema.getObjectType());
					ro.setDelete(true);
				 }else
				 {
					try
					{
						if(_log.isDebugEnabled())
							_log.debug("building full RO for :"+key);
						// A missing object is reported as a delete object, so removals that
						// happened after the change was recorded are still applied.
						ro = _connectorInstance.getObject(_schema.getObjectType(), key, null);
					}
					catch (ObjectNotFoundException e)
					{
						if(_log.isInfoEnabled())
							_log.info("Object not found exception occurred for "+key+" , creating deleted account RO");
						// ResourceObject not found create delete RO.
						ro = new ResourceObject();
						ro.setIdentity(key);
						ro.setObjectType(_schema.getObjectType());
						ro.setDelete(true);
					}
					catch (ConnectorException e)
					{
						// Access Denied errors skip the key instead of failing the whole delta
						// run.
						if(Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied"))
						{
							if(_log.isInfoEnabled())
							_log.info("Access Denied error occured while building RO for "+key+" ,Skipping account from delta");
						}
						else
						{
							if(_log.isErrorEnabled())
								_log.error("Error occured while building RO for "+key+"Error:"+e);
							errorOccured = true;
							// Any other connector failure aborts the run. Setting errorOccured
							// first lets the finally block restore the cookie.
							throw new RuntimeException("Failed to perfrom delta aggregaton "+e);
						}
					}
					catch (Exception e)
					{
						// Rethrows after flagging, so the cookie is also restored for unexpected
						// errors.
						errorOccured = true;
						throw e;
					}
					finally
					{
						/*
						 * Restore previous delta cookie if error occured while processing delta
						 */
						if(errorOccured && Util.isNotNullOrEmpty(_prevDeltaCookie))
						{
							_connectorInstance.setConnectorState("account".equals(_schema.getObjectType())?Delta.ACCOUNT_DELTA_LINK:
								Delta.GROUP_DELTA_LINK, _prevDeltaCookie);
							_connectorInstance.saveConnectorState();
							if(_log.isErrorEnabled())
								_log.error("Restored previous delta cookie");
						}
					}
				 }
			}			
		}
		if(_log.isDebugEnabled())
        _log.info("Returned RO :"+ro);
		return ro;
	}

    @Override
    public void close() 
    {
    }
    
    
    /**
     * Every partition builds its own list from the same set. Sorting gives all partitions the same
     * order, so their offset slices do not overlap.
     */
    private void getKeyList()
    {
    	if (null != _cacheStore)
    	{
    		int index;
    		List<String> sortedKeyList = new ArrayList<String>(newSet);

    		if(!Util.isEmpty(sortedKeyList))
    		{
    			if (_log.isDebugEnabled())
    				_log.debug("Processing cache keys");	
    			Collections.sort(sortedKeyList);
    			if(_log.isInfoEnabled())
    				_log.info(" Partition ["+partitionIndex+"] will process keys from index : " + (0 + _cacheBeginOffset) + "  to " + (_cacheBeginOffset + numberOfElementsPerPartition));
    			
    			for (index = 0; index < numberOfElementsPerPartition; index++)
    			{
					// An index past the end of the list throws. The exception is caught, the
					// cookie is restored, and the loop moves on to the next index.
					int cacheIndex = _cacheBeginOffset + index;
					
					try
					{
						if(_log.isDebugEnabled())
						{_log.debug("key to add : " + sortedKeyList.get(cacheIndex));}
						_keys.add(sortedKeyList.get(cacheIndex));

					}
                    catch (Exception e) 
					{
                        if(_log.isErrorEnabled())
                            _log.error("Exception in reading sorted keys using index = " + index + " cacheIndex = " + cacheIndex + " with exception as " + e);
                        /*
                         * Restore previous delta cookie if error occured while reading the keys
                         */
                        if(Util.isNotNullOrEmpty(_prevDeltaCookie))
                        {
                            _connectorInstance.setConnectorState("account".equals(_schema.getObjectType())?Delta.ACCOUNT_DELTA_LINK:
                                Delta.GROUP_DELTA_LINK, _prevDeltaCookie);
                            _connectorInstance.saveConnectorState();
                            if(_log.isErrorEnabled())
                                _log.error("Restored previous delta cookie");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns true if this partition is last partition 
     * @param partitionInx Partition Index
     * @return boolean true if this is the last partition, false otherwise
     */
    private boolean isLastPartition(int partitionInx)
    {
        // Partition indices are zero-based, so the last one is count minus 1.
        return partitionInx == (_suggestedPartitionCount-1);
    }
}
