package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import branobex.connector.activedirectory.ForestConfig;
import branobex.connector.activedirectory.ForestStats;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {
	private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    /**
     * Analyze the Partition list stored in cache. This method merges the information of the partition belonging to the same
     * forest and finally output the report.
     */
    public void dataAnalysis() {

        if(_log.isInfoEnabled()) _log.info("Statistics analysis stared");

        long totalUsers = 0;
        long totalTime = 0;
        Map<String,ForestStats> allForestStats = new HashMap<String, ForestStats>();

        // Get all partitions from the cache, a partition represent a collection of users and their groups under an
        // OU on a domain controller

        ActiveDirectoryMembershipCache membershipStore = getUtility().groupMembershipStore();

        // Without a cache, nothing is logged or stored.
        if(membershipStore != null) {

            // Fetch all user partitions from cache

            List<String> partitionNames = (ArrayList<String>) membershipStore.get("userPartitionsList");
            // User and group membership partitions merge into the same map, so a forest's users
            // and times are summed across both lists.
            mergeForestStats(allForestStats, membershipStore, partitionNames);

            // Fetch all group membership partitions from cache

            List<String> groupMembershipPartitionNames = (ArrayList<String>) membershipStore.get("groupMembershipPartitionsList");
            mergeForestStats(allForestStats, membershipStore, groupMembershipPartitionNames);

            // Print Forest statistics
            printForestStatistics(allForestStats);
            // Store Data analysis information report in Application object
            storeDataAnalysis(allForestStats);
            if(_log.isInfoEnabled()) _log.info("Statistics analysis finished");
        }
    }

    /**
     * Print Forest Statistics
     * @param allForestStats
     */
    private void printForestStatistics(Map<String,ForestStats> allForestStats) {
        for(String forestName : allForestStats.keySet()) {
            ForestStats forestStats = allForestStats.get(forestName);
            if(forestStats != null) {
                // Whole seconds are truncated; for example, 1999 ms logs as 1.
                long totalTimeInSeconds = forestStats.getTotalTimeInMilli() != 0 ? forestStats.getTotalTimeInMilli()/1000 : 0;
                if(_log.isInfoEnabled()) {
                    _log.info("Statistics of forest :"+forestName);
                    _log.info("Total users : " + forestStats.getTotalUsers());
                    _log.info("Total time taken to build all user, in secondes :" + totalTimeInSeconds);
                }
            }
            
        }
    }
    
    /**
     * Store the statistics to the application object
     * @param allForestStats
     */
    private void storeDataAnalysis(Map<String,ForestStats> allForestStats) {

        if(!Util.isEmpty(allForestStats)) {
            Object appObect = getApplication().getAttributeValue("computePreload");
            Map<String, Map<String, Object>> dataAnalysisObject = null;

            if (appObect != null) {
                dataAnalysisObject = (Map<String, Map<String, Object>>) appObect;
            }
            if(dataAnalysisObject == null) {
                dataAnalysisObject = new HashMap<String, Map<String, Object>>();
            }
            
            for(String forestName : allForestStats.keySet()) {

                ForestStats statsObj = allForestStats.get(forestName);
                if (null != statsObj) {
                    long totalTimeForForest = statsObj.getTotalTimeInMilli();
                    long totalUsers = statsObj.getTotalUsers();
                    // Forests with no users are skipped to avoid dividing by zero. Any entry
                    // already stored for them stays as it was.
                    if(0 == totalUsers) {
                        continue;
                    }
                // This is integer division; for example, 5000 ms over 200 users gives 25 ms per
                // user.
                long totalTimeForForestPerUser = totalTimeForForest / totalUsers;
                    statsObj.setTotalTimeInMilli(totalTimeForForestPerUser);
                    Map<String, Object> forestOldObject = new HashMap<String, Object>();
                    // An existing forest entry is updated in place. It keeps the timing for the
                    // other mode so the two can be compared.
                    if (dataAnalysisObject.containsKey(forestName)) {
                        forestOldObject = dataAnalysisObject.get(forestName);
                    }
                    if (statsObj.isPreloadingEnabled()) {
                        forestOldObject.put("preloadingTime", statsObj.getTotalTimeInMilli());
                    } else {
                        forestOldObject.put("withoutPreloadingTime", statsObj.getTotalTimeInMilli());
                    }
                    forestOldObject.put("totalUsers", statsObj.getTotalUsers());
                    setNextRunPrelaodigStatus(forestOldObject);
                    dataAnalysisObject.put(forestName, forestOldObject);
                } else {
                _log.debug("Stats not available for forest"+forestName);
                }
            }



            List<ForestConfig> forestList = getADApplicationConfig().getForestList();
            Set<String> forstNamesList = new HashSet<String>();
            for(ForestConfig forestObj : Util.safeIterable(forestList)) {
                forstNamesList.add(forestObj.getForestName());
            }
            // Drop details of forests that are no longer configured, e.g. after forest movements.
            dataAnalysisObject.keySet().retainAll(forstNamesList);
            

            if(_log.isInfoEnabled()) _log.info("computePreloadforest list"+dataAnalysisObject.keySet());
            setConnectorState("computePreload", dataAnalysisObject);
            saveConnectorState();
        } else {
            _log.info("No stats data to store");
        }
    }

    /**
     * Decide the preloading status for the next run from the stored timings.
     * @param forestOldObject
     */
    private void setNextRunPrelaodigStatus(Map<String, Object> forestOldObject) {
        if(forestOldObject != null) {
            if(forestOldObject.containsKey("preloadingTime") && forestOldObject.containsKey("withoutPreloadingTime")) {
                long preloadTime = (long) forestOldObject.get("preloadingTime");
                long withoutPreloadTime = (long) forestOldObject.get("withoutPreloadingTime");

                float differenceInPercentage = 0;
                // This branch applies only once both modes have been timed. A clear gain turns
                // preloading on; for example, 70 ms with preloading against 100 ms without gives
                // 30%.
                if(preloadTime < withoutPreloadTime) {
                    differenceInPercentage = (100 * (withoutPreloadTime - preloadTime)) / withoutPreloadTime;

                    // Because the percentage uses integer arithmetic, it is truncated before the
                    // float widening; for example, 83 ms against 100 ms gives 17. The test
                    // therefore passes for any value above 16. With 16 or less, the "preloading"
                    // flag from the previous run is kept.
                    if((differenceInPercentage > 20) || ((20 - differenceInPercentage) < 4)) {
                        forestOldObject.put("preloading", true);
                    }
                } else {
                    // both timings are zero: no difference
                    differenceInPercentage = preloadTime == 0 ? 0 : (100 * (preloadTime - withoutPreloadTime)) / (preloadTime);
                    if((differenceInPercentage > 20) || ((20 - differenceInPercentage) < 4)) {
                        forestOldObject.put("preloading", false);
                    }
                }
            } else if(forestOldObject.containsKey("preloadingTime")) {
                forestOldObject.put("preloading", false);
            } else {
                forestOldObject.put("preloading", true);
            }
        }
    }

    /**
     * Merge the individual Forest stats to all other partition's forest stats
     * @param membershipStore
     * @param partitionNames
     */
    private void mergeForestStats(Map<String,ForestStats> allforestStats,ActiveDirectoryMembershipCache membershipStore, List<String> partitionNames) {
        if(!Util.isEmpty(partitionNames)) {
            for(String partitionName : partitionNames) {

                Map<String, ForestStats> forestStatsMapForSinglePartition = (Map<String, ForestStats>) membershipStore.get(partitionName);
                    if(!Util.isEmpty(forestStatsMapForSinglePartition)) {
                        for(String forestName : forestStatsMapForSinglePartition.keySet()) {
                            ForestStats partitionsRecord = forestStatsMapForSinglePartition.get(forestName);
                            // The first partition's record is stored as-is, not copied. Later sums
                            // and the per-user overwrite therefore change that record object.
                            if(allforestStats.containsKey(forestName)) {
                                ForestStats existingRecord = allforestStats.get(forestName);
                                existingRecord.setTotalUsers(partitionsRecord.getTotalUsers() + existingRecord.getTotalUsers());
                                existingRecord.setTotalTimeInMilli(partitionsRecord.getTotalTimeInMilli() + existingRecord.getTotalTimeInMilli());
                                // The last partition read decides the preloading mode recorded for
                                // the forest.
                                existingRecord.setPreloadingEnabled(partitionsRecord.isPreloadingEnabled());
                                allforestStats.put(forestName, existingRecord);
                            } else {
                                allforestStats.put(forestName, partitionsRecord);
                            }
                        }
                    }
                }
            }
        }

    
}
