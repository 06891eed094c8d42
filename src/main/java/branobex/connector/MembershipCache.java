package branobex.connector;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for saving a cache of group memberships (resourceObject.Identity) -> (List)resourceObject.groups.valueType
 */
public class MembershipCache extends DistributedCache {

	private Log _log = LogFactory.getLog(MembershipCache.class);
	
	/**
	 * Create a cache instance that is used to store group memberships accross a cluster of servers
	 *  
	 * @param socketTimeoutMillis
	 * @param cacheName
	 * @param cacheHosts
	 * @param rmiPort
	 * @param remoteObjectPort
	 * @return
	 * @throws ConnectorException
	 */
	public static MembershipCache newInstance(int socketTimeoutMillis,
										String cacheName,
										Object cacheHosts,
										int rmiPort,
										int remoteObjectPort)
									throws ConnectorException {
		
		// Delegates with maxElementsInMemory of -1, the same value existingInstance uses.
		return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
	}
	
	/**
	 * Create a cache instance that is used to store group memberships accross a cluster of servers
	 * 
	 * @param socketTimeoutMillis
	 * @param cacheName
	 * @param cacheHosts
	 * @param rmiPort
	 * @param remoteObjectPort
	 * @param maxElementsInMemory
	 * @return
	 * @throws ConnectorException
	 */
	public static MembershipCache newInstance(int socketTimeoutMillis,
										String cacheName,
										Object cacheHosts,
										int rmiPort,
										int remoteObjectPort,
										int maxElementsInMemory)
									throws ConnectorException {
		
		// isInitialCreation is true here. existingInstance passes false for a cache that already
		// exists.
		return new MembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
	}
					
	public static MembershipCache existingInstance(int socketTimeoutMillis,
			String cacheName,
			Object cacheHosts,
			int rmiPort,
			int remoteObjectPort)

	throws ConnectorException {

		// Joins an existing cache. replicate() runs only when isReplicated() reports false.
		MembershipCache instance = new MembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);

		if (!instance.isReplicated()) {
			instance.replicate();
		}

		return instance;
	}
	
	public static void destroyInstance(String cacheName) throws ConnectorException{
		
		// Destroys only when a cache manager exists for the name; otherwise it returns without
		// doing anything.
		if (getCacheManager(cacheName) != null)
	    {
	        MembershipCache instance = new MembershipCache(cacheName);
	        instance.destroy();
	    }
	}
	
	protected MembershipCache(String cacheName) throws ConnectorException {
		super(cacheName);
	}
	
	/**
	 * Public constructor that will create a cache using the application settings
	 * cacheName - Name of the cache
	 * rmiPort - Port that this cache instance will use
	 * socketTimout - How long we are willing to wait for a socket reply before timing out
	 * cacheHosts - The hosts this cache will be replicated to
	 * 
	 * @param socketTimeoutMillis
	 * @param cacheName
	 * @param cacheHosts
	 * @param rmiPort
	 * @param remoteObjectPort
	 */
	public MembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws ConnectorException {

		super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort);
	}
	
	/**
	 * Public constructor that will create a cache using the application settings
	 * cacheName - Name of the cache
	 * rmiPort - Port that this cache instance will use
	 * socketTimeout - How long we are willing to wait for a socket reply before timing out
	 * cacheHosts - The hosts this cache will be replicated to
	 * 
	 * @param socketTimeoutMillis
	 * @param cacheName
	 * @param cacheHosts
	 * @param rmiPort
	 * @param remoteObjectPort
	 * @param maxElementsInMemory
	 * @param isInitialCreation
	 * @throws ConnectorException
	 */
	public MembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws ConnectorException {

		super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation);
	}
	
	/**
	 * This method is used to add a single group, groupIdentity, for identity to the 
	 * cache
	 * @param identity - Identity of object
	 * @param groupIdentity - Group value
	 */
	public void addMembershipForUser(String identity, String groupIdentity) {
		
		
		// A single group is wrapped in a new list so it takes the same append path as a batch.
		List<String> groups = new ArrayList<String>();
		groups.add(groupIdentity);
		addMembershipsForUser(identity, groups);
	}
	

    public void addMembershipsForUser(String identity, List<String> groups) 
	{
        
        List<String> existingGroups = null;
        
        // The cast assumes the value stored for an identity is a List of String, which holds when
        // entries are written only through these methods.
        if (null != super.get(identity))
            existingGroups = (List<String>) super.get(identity);
        
        // When nothing or an empty list is stored, groups replaces it. Otherwise groups are
        // appended without removing duplicates, so adding "g1" twice stores it twice.
        if (!Util.isEmpty(existingGroups))
            existingGroups.addAll(groups);
        else
            existingGroups = groups;
		// put runs on both branches so the cache is given the updated list.
		super.put(identity, existingGroups);
	}

	/**
	 * Get existing groups for a given user.
	 * @param identity
	 * @return A List (empty, if nothing exists) containing existing groups for a given user.
	 */
	public List<String> getMembershipsForUser(String identity) {
		
		// On a miss a new empty list is returned and nothing is stored for the identity.
		return (null != super.get(identity))?(List<String>)super.get(identity):new ArrayList<String>();
	}

	/**
	 * Remove a particular group from an user's existing groups. 
	 * @param identity
	 * @param groupToRemove
	 */
	public void removeMembershipForUser(String identity, String groupToRemove) {
		
		// List.remove drops only the first matching entry, so a group added twice is still present
		// once afterwards.
		List<String> existingGroups = (List<String>)super.get(identity);
		
		if (!Util.isEmpty(existingGroups))
		    existingGroups.remove(groupToRemove);
		// put runs even when the identity had no list, passing null.
		super.put(identity, existingGroups);
	}
	
	/**
	 * Remove all the groups from an user's existing groups.
	 * 
	 * @param identity - Identity of object
	 */
	public void removeMembershipsForUser(String identity) {

		// Removes the whole entry; getMembershipsForUser then returns an empty list.
		super.remove(identity);
	}
}
