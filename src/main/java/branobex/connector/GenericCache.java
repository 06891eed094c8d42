package branobex.connector;

import java.util.List;

/**
 * 
 * Interface for implementing a generic cache with strings as keys and
 * objects as values.
 * 
 * 
 */
public interface GenericCache {

  // ~ Static fields/initializers --------------------------------------------

  public static final String GRP_MEMBERSHIP_STORE_KEY_CACHE_TOTAL_SIZE = "Cache.TotalSizeKey";
  
  /**
   * This is the system property name for the JVM temporary directory, not a path. Pass it to
   * System.getProperty to get the actual location.
   */
  public static final String JAVA_TMP_DIR = "java.io.tmpdir";
  
  // ~ Methods ---------------------------------------------------------------

  /**
   * Store a key, value pair to cache
   * 
   * @param key
   * @param value
   */
  public void put(String key, Object value);

  /**
   * Output at end of iteration
   */
  public void putCompletionKey();

  /**
   * Get the value for corresponding key
   * 
   * @param key
   * @return the value stored for the key
   */
  public Object get(String key);

  /**
   * Remove entry for key if any
   * 
   * @param key
   */
  public void remove(String key);

  /**
   * @return all the string keys
   */
  public List<String> getKeys();

  /**
   * @return whether the cache has been previously replicated
   */
  public boolean isReplicated();

  /**
   * Replicate cache if needed to be
   * 
   * @throws ConnectorException
   */
  public void replicate() throws ConnectorException;

  /**
   * Destroy the secondary storage of cache
   */
  public void destroy();

}
