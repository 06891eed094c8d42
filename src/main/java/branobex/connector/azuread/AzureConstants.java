/*
 * Collects the string keys and fixed values that the Azure AD connector uses for options, cache
 * entries and saved connector state. They are grouped into nested classes for distributed cache
 * setup, delta aggregation and partitioning.
 */
package branobex.connector.azuread;

/**
 * Constants class holding all contants needed for AzureAD connector
 */
public class AzureConstants
{
	public static final String PARTITION_NAME_PRELOAD_MEMBERSHIPS = "Preload Memberships";
	
    public static final String CONFIG_CONFIGURATION = "CONFIGURATION";
    public static final String CONFIG_SERVER_INFO = "SERVER_INFO";
    public static final String SPACE_SEPARATOR = " ";
    public static final String PHASE_FINISH = "finish";
	public class Ehcache 
	{
    	/**
         * Ehcache configuration items : used when connector setup in distributed mode.
         */
    	public static final String CONFIG_CACHE_HOSTS = "cacheHosts";   	
    	public static final String CONFIG_CACHE_RMI_PORT = "cacheRmiPort";   	
        public static final String CONFIG_CACHE_REMOTE_OBJECT_PORT = "cacheRemoteObjectPort";
        public static final String CACHE_REP_TIMEOUT = "cacheReplicationTimeout";
        public static final String CONFIG_PARITION_HOST = "partitionHost";
        public static final String PRINT_INFO_LOGS = "printInfoLogs";
	}
    public class Delta
    {
        /**
         * Delta Aggregation
         */
        public static final String DELTA_AGGREGATION = "deltaAggregation";
        /**
         * These are connector state keys for the saved delta link. CachedObjectIdIterator restores
         * the previous cookie under the account key when the schema object type is "account" and
         * under the group key otherwise.
         */
        public static final String ACCOUNT_DELTA_LINK = "accountDeltaLink";
        public static final String GROUP_DELTA_LINK = "groupDeltaLink";
        /**
         * A cached object ID that starts with this prefix marks an already deleted object; the
         * iterator strips the prefix and returns a delete ResourceObject without fetching the
         * object.
         */
        public static final String DELETE_OBJECT_PREFIX = "DEL:";
        public static final String PREVIOUS_DELTA_COOKIE = "prevDeltaCookie";
    }
	
	public class Partition
	{
		/**
		 * CachedObjectIdIterator reads these option keys to split the sorted cached IDs: the
		 * thread count gives the number of shares, and the index picks this partition's share.
		 */
		public static final String NUMBER_OF_PARTITION_THREAD = "NumberOfPartitionThread";
        public static final String PARTITON_INDEX = "partitionIndex";
        public static final String PARTITION_CONTEXT = "partitionCtx";
        public static final String DELTA_PHASE= "DeltaPhase";
        public static final String PHASE_NAME = "phaseName";
        public static final String PARTITION_OPS = "partitionOps";
        public static final String PARTITION_OPS_PHASE = "PHASE";
        public static final String PARITION_OPS_SUGGESTED_PARTITION_COUNT = "suggestedPartitionCount";
        public static final String DELTA_SYNC_CONTEXT_NAME = "DeltaSync";
        public static final String DELTA_PROCESSOR_PARTITION = "DeltaROProcessor";
        public static final String HOST_AFFINITY = "hostAffinity";
        public static final String DELTA_CACHE_CLEAN_CONTEXT_NAME = "cacheCleanUp";
    }
	
}
