/*
 * Serializable record of a forest-wide run: the forest name, user count, elapsed milliseconds,
 * container count and whether preloading was on.
 */
package branobex.connector.activedirectory;

import java.io.Serializable;

public class ForestStats implements Serializable {

    long totalUsers                 = 0;
    long totalTimeInMilli           = 0;
    /**
     * Not set by either constructor, so it stays 0 until setTotalContainers is called.
     */
    int  totalContainers            = 0;
    boolean preloadingEnabled       = false;
    /**
     * Only the constructors set this; no setter replaces it afterwards.
     */
    String forestName               = null;
    
    public ForestStats(String forestName, long totalUsers, long totalTimeInMilli) {
        this.totalUsers = totalUsers;
        this.totalTimeInMilli = totalTimeInMilli;
        this.forestName = forestName;
    }
    /**
     * The fourth argument is stored as the preloading flag; the three-argument constructor leaves
     * that flag false.
     */
    public ForestStats(String forestName, long totalUsers, long totalTimeInMilli, boolean isMultiForest) {
        this(forestName, totalUsers, totalTimeInMilli);
        setPreloadingEnabled(isMultiForest);
    }
    
    public long getTotalUsers() {
        return totalUsers;
    }
    public void setTotalUsers(long totalUsers) {
        this.totalUsers = totalUsers;
    }
    public long getTotalTimeInMilli() {
        return totalTimeInMilli;
    }
    public void setTotalTimeInMilli(long totalTimeInMilli) {
        this.totalTimeInMilli = totalTimeInMilli;
    }
    public int getTotalContainers() {
        return totalContainers;
    }
    public void setTotalContainers(int totalContainser) {
        this.totalContainers = totalContainser;
    }
    public boolean isPreloadingEnabled() {
        return preloadingEnabled;
    }
    public void setPreloadingEnabled(boolean preloadingEnabled) {
        this.preloadingEnabled = preloadingEnabled;
    }
}
