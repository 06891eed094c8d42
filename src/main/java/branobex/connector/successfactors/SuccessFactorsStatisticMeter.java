/*
 * Collects the IDs seen during an account aggregation run for one Application and logs a summary
 * when the run ends. Callers add each person or user ID to the set for its outcome: active,
 * inactive or future status, contingent or not, missing SOAP data, missing job, personal or
 * employment information, multiple employments, or transport errors. The sets drop duplicate IDs,
 * so the summary counts each ID once. Most sets start null, are created by their first add call,
 * and are handed out directly by their getters. generateAuditSummery reads the set sizes and logs
 * counts at info level and capped ID listings at debug level.
 */
package branobex.connector.successfactors;

import connector.common.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;

public class SuccessFactorsStatisticMeter {

  /**
   * Used only for its name in the summary's start and end log lines, so it must be non-null before
   * generateAuditSummery runs.
   */
  private Application app;
  /**
   * Grows through setCount, which adds to it instead of replacing it.
   */
  private int count = 0;
  /**
   * These sets stay null until their first add call, so each matching getter returns null, not an
   * empty set, until something has been added.
   */
  private Set<String> activeUserList;
  private Set<String> inactiveUserList;
  private Set<String> futureUserList;
  private Set<String> activePersonIDList;
  private Set<String> inactivePersonIDList;
  private Set<String> futurePersonIDList;
  private Set<String> contingentWorkerList;
  private Set<String> contingentWorkerPersonIdList;
  private Set<String> nonContingentWorkerList;
  private Set<String> nonContingentWorkerPersonIdList;
  private Set<String> noDataUserList;
  private Set<String> duplicatePersonIdSet;
  /**
   * Maps a person ID to a skip reason; a second reason for the same ID replaces the first, because
   * HashMap.put keeps one value per key.
   */
  private Map<String,String> collectionOfCauseOFSkipping;
  private Set<String> totalScannedList;
  private Set<String> noJobDataList;
  private Set<String> missingPersonIdList;
  private Set<String> noPersonalInfoPersonIDList;
  private Set<String> noEmploymentInfoActivePersonIDList;
  private Set<String> noEmploymentInfoInActivePersonIDList;
  private Set<String> noEmploymentInfoFuturePersonIDList;
   private Set<String> noJobDataActivePersonIDList;
  private Set<String> noJobDataInActivePersonIDList;
  private Set<String> noJobDataFuturePersonIDList;
  private Set<String> noHireDatePersonIdSet;
  private Set<String> multipleEmpPersonIDList;
  private Set<String> multipleEmpTerminatedPersonIDList;
  /**
   * Both counters only ever change through the addTo methods below, which differ in how much of
   * their argument they add.
   */
  private int skippedUserIdCountMultipleEmp = 0;
  private int skippedUserIdCountMultipleEmpTerminated = 0;

  /**
   * Unlike the lazily created sets above, these two are created eagerly, so their getters return
   * an empty set, not null, before any add.
   */
  private Set<String> activePersonIdSet = new HashSet<String>();
  private Set<String> inactiveUserIdSet = new HashSet<String>();

  /**
   * Also created eagerly; the null check in its add method only matters if the field is set to
   * null elsewhere.
   */
  private Set<String> trasportErrorMissingUserIDs=new HashSet<String>();

  /**
   * Adds every ID in the list. Unlike the List overloads further down, the list is not checked
   * with Util.isEmpty, so a null argument makes addAll throw a NullPointerException.
   */
  public void addTotrasportErrorMissingUserIDs(List<String> userID) {
    if(null == trasportErrorMissingUserIDs) {
      trasportErrorMissingUserIDs = new HashSet<String>();
    }
    trasportErrorMissingUserIDs.addAll(userID);
  }
  
  public Set<String> getTrasportErrorMissingUserIDs() {
    return trasportErrorMissingUserIDs;
  }

  /**
   * Accumulates: setCount(5) called twice leaves count at 10.
   */
  public void setCount(int count) {
    this.count += count;
  }

  public int getSkippedUserIdCountMultipleEmp() {
    return skippedUserIdCountMultipleEmp;
  }

  /**
   * Adds one less than the argument. Passing 3 adds 2, passing 1 adds nothing, and passing 0
   * lowers the total by one.
   */
  public void addToSkippedUserIdCountMultipleEmp(int skippedUserIdCountMultipleEmp) {
    this.skippedUserIdCountMultipleEmp += (skippedUserIdCountMultipleEmp - 1);
  }

  /**
   * Adds the whole argument, unlike addToSkippedUserIdCountMultipleEmp; passing 3 adds 3.
   */
  public void addToSkippedUserIdCountMultipleEmpTerminated (int skippedUserIdCountMultipleEmpTerminated) {
    this.skippedUserIdCountMultipleEmpTerminated += skippedUserIdCountMultipleEmpTerminated;
  }

  private static Log log = LogFactory.getLog(SuccessFactorsStatisticMeter.class);


  public SuccessFactorsStatisticMeter(Application app){
    this.app = app;
  }

  /**
   * Fills multipleEmpPersonIDList. The summary reports this set as "Multiple employment
   * information", both as a count and as a listing.
   */
  public void addToConcurrentEmpPersonIDList(String PersonID) {

    if(null == multipleEmpPersonIDList) {
      multipleEmpPersonIDList= new HashSet<String>();
    }
    multipleEmpPersonIDList.add(PersonID);
  }

  /**
   * Fills multipleEmpTerminatedPersonIDList. The summary counts this set under the skipped active
   * records.
   */
  public void addToConcurrentEmpTerminatedPersonIDList  (String PersonID) {

    if (null == multipleEmpTerminatedPersonIDList) {
      multipleEmpTerminatedPersonIDList = new HashSet<String>();
    }
    multipleEmpTerminatedPersonIDList.add(PersonID);
  }

  /**
   * activeUserList is kept apart from activePersonIDList; the "records aggregated" count reads
   * only activePersonIDList.
   */
  public void addToActiveUserList(String PersonID){
    if (null == activeUserList){
      activeUserList = new HashSet<>();
    }
    activeUserList.add(PersonID);
  }
  
  
  public void addToActivePersonIDList(String PersonID){
    if (null == activePersonIDList){
      activePersonIDList = new HashSet<>();
    }
    activePersonIDList.add(PersonID);
  }

  /**
   * The set is created even when the list is empty, so after any call the getter returns an empty
   * set, not null. Elements are added only when Util.isEmpty reports the list as non-empty.
   */
  public void addToActiveUserList(List<String> userList){
    if(null == activeUserList){
      activeUserList = new HashSet<>();
    }
    if(!Util.isEmpty(userList)){
      activeUserList.addAll(userList);
      }
  }

  public Set<String> getActiveUserList(){
    return this.activeUserList;
  }
  
  public Set<String> getActivePersonIDList(){
    return this.activePersonIDList;
  }

  /**
   * There is no emptiness check here, so a null list makes addAll throw a NullPointerException.
   * Its size becomes the "Active Records processed" count.
   */
  public void addScannedUserList(List<String> PersonIDList){
    if(null == totalScannedList){
      totalScannedList = new HashSet<>();
    }

    totalScannedList.addAll(PersonIDList);
  }

  /**
   * Single-ID form; adding an ID already present leaves the scanned count unchanged.
   */
  public void addScannedUserList(String PersonID){
    if(null == totalScannedList){
      totalScannedList = new HashSet<>();
    }
    totalScannedList.add(PersonID);
  }
  
  public Set<String> getScannedUserList(){
    return totalScannedList; 
  }
  
  /**
   * futureUserList and futurePersonIDList are separate sets. Only futurePersonIDList is sized in
   * the summary, and that size is never logged.
   */
  public void addToFutureUserList(String PersonID){
    if (null == futureUserList){
      futureUserList = new HashSet<>();
    }

    futureUserList.add(PersonID);
  }
  
  public void addToFuturePersonIDList(String PersonID){
    if (null == futurePersonIDList){
      futurePersonIDList = new HashSet<>();
    }

    futurePersonIDList.add(PersonID);
  }

  /**
   * As with the active overload, the set exists after any call, and it grows only when
   * Util.isEmpty reports the list as non-empty.
   */
  public void addToFutureUserList(List<String> userList) {
    if(null == futureUserList){
      futureUserList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      futureUserList.addAll(userList);
    }
  }  
  public Set<String> getFutureUserList(){
    return this.futureUserList;
  }
  
  public Set<String> getFuturePersonIDList(){
    return this.futurePersonIDList;
  }  

  public void addToInactiveUserList(String PersonID){
    if(null == inactiveUserList){
      inactiveUserList = new HashSet<>();
    }

    inactiveUserList.add(PersonID);
  }
  
  /**
   * Feeds the inactive count in generateAuditSummery; that count is computed but never logged.
   */
  public void addToInactivePersonIDList(String PersonID){
    if(null == inactivePersonIDList){
      inactivePersonIDList = new HashSet<>();
    }

    inactivePersonIDList.add(PersonID);
  }

  public void addToInactiveUserList(List<String> userList) {
    if(null == inactiveUserList){
      inactiveUserList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      inactiveUserList.addAll(userList);
    }
  }

  /**
   * getMissingActiveUserList returns this set. The summary logs its size and listing at debug
   * level.
   */
  public void addToMissingPersonIdList(List<String> userList) {
    if(null == missingPersonIdList){
      missingPersonIdList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      missingPersonIdList.addAll(userList);
    }
  }

  /**
   * Returns missingPersonIdList, the set filled by addToMissingPersonIdList; it is null until that
   * method has been called once.
   */
  public Set<String> getMissingActiveUserList() {
    return this.missingPersonIdList;
  }
  
  public Set<String> getInactivePersonIdList(){
    return this.inactivePersonIDList;
  }

  public Set<String> getInactiveUserList(){
    return this.inactiveUserList;
  }

  /**
   * noDataUserList is also returned by getNoDataPersonIDList, so both getters share one set.
   */
  public void addToNoDataUserList(String PersonID){
    if(null ==noDataUserList){
      noDataUserList = new HashSet<>();
    }
    noDataUserList.add(PersonID);
  }

  /**
   * Sized in generateAuditSummery, but the size is never logged.
   */
  public void addToduplicatePersonIdSet(String PersonID) {
    if(null ==duplicatePersonIdSet){
      duplicatePersonIdSet = new HashSet<>();
    }
    duplicatePersonIdSet.add(PersonID);
  }

  public void addToNoDataUserList(List<String> userList) {
    if(null == noDataUserList){
      noDataUserList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      noDataUserList.addAll(userList);
    }
  }

  public Set<String> getNoDataUserList(){
    return this.noDataUserList;
  }
  
  
  /**
   * The three noEmploymentInfo sets below are split by active, inactive and future status. The
   * summary sizes each one but logs none of them.
   */
  public void addToNoEmploymentInfoActivePersonIDList(String PersonID){
    if(null ==noEmploymentInfoActivePersonIDList){
      noEmploymentInfoActivePersonIDList = new HashSet<>();
    }
    noEmploymentInfoActivePersonIDList.add(PersonID);
  }
  
  public Set<String> getNoEmploymentInfoActivePersonIDList(){
    return this.noEmploymentInfoActivePersonIDList;
  }
  
  public void addToNoEmploymentInfoInActivePersonIDList(String PersonID){
    if(null ==noEmploymentInfoInActivePersonIDList){
      noEmploymentInfoInActivePersonIDList = new HashSet<>();
    }
    noEmploymentInfoInActivePersonIDList.add(PersonID);
  }
  
  public Set<String> getNoEmploymentInfoInActivePersonIDList(){
    return this.noEmploymentInfoInActivePersonIDList;
  }
  
  public void addToNoEmploymentInfoFuturePersonIDList(String PersonID){
    if(null ==noEmploymentInfoFuturePersonIDList){
      noEmploymentInfoFuturePersonIDList = new HashSet<>();
    }
    noEmploymentInfoFuturePersonIDList.add(PersonID);
  }
  
  public Set<String> getNoEmploymentInfoFuturePersonIDList(){
    return this.noEmploymentInfoFuturePersonIDList;
  }
  
    
  

  /**
   * Returns the same set as getNoDataUserList.
   */
  public Set<String> getNoDataPersonIDList(){
    return this.noDataUserList;
  }


  /**
   * noJobDataList is not one of the per-status sets below; filling it does not change the
   * summary's "Missing Job Information" line.
   */
  public void addToNoJobDataUserList(String PersonID){
    if(null ==noJobDataList){
      noJobDataList = new HashSet<>();
    }
    noJobDataList.add(PersonID);
  }


  public void addToNoJobDataUserList(List<String> userList) {
    if(null == noJobDataList){
      noJobDataList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      noJobDataList.addAll(userList);
    }
  }

  public Set<String> getNoJobDataUserList(){
    return this.noJobDataList;
  }
  
  
  /**
   * This set drives the "Missing Job Information in the SOAP record" count at info level and the
   * matching ID listing at debug level.
   */
  public void addToNoJobDataActivePersonIDList(String PersonID){
    if(null ==noJobDataActivePersonIDList){
      noJobDataActivePersonIDList = new HashSet<>();
    }
    noJobDataActivePersonIDList.add(PersonID);
  }
  


  public void addToNoJobDataActivePersonIDList(List<String> userList) {
    if(null == noJobDataActivePersonIDList){
      noJobDataActivePersonIDList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      noJobDataActivePersonIDList.addAll(userList);
    }
  }

  public Set<String> getNoJobDataActivePersonIDList(){
    return this.noJobDataActivePersonIDList;
  }
  
  
  public void addToNoJobDataInActivePersonIDList(String PersonID){
    if(null ==noJobDataInActivePersonIDList){
      noJobDataInActivePersonIDList = new HashSet<>();
    }
    noJobDataInActivePersonIDList.add(PersonID);
  }
  


  public void addToNoJobDataInActivePersonIDList(List<String> userList) {
    if(null == noJobDataInActivePersonIDList){
      noJobDataInActivePersonIDList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      noJobDataInActivePersonIDList.addAll(userList);
    }
  }
  
  
  /**
   * Returns the inactive no-job-data set, the one filled by addToNoJobDataInActivePersonIDList.
   */
  public Set<String> getNoJobDataPersonIDList(){
    return this.noJobDataInActivePersonIDList;
  }
  
  
  public void addToNoJobDataFuturePersonIDList(String PersonID){
    if(null ==noJobDataFuturePersonIDList){
      noJobDataFuturePersonIDList = new HashSet<>();
    }
    noJobDataFuturePersonIDList.add(PersonID);
  }
  


  public void addToNoJobDataFuturePersonIDList(List<String> userList) {
    if(null == noJobDataFuturePersonIDList){
      noJobDataFuturePersonIDList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      noJobDataFuturePersonIDList.addAll(userList);
    }
  }
  
  
  public Set<String> getNoJobDataFuturePersonIDList(){
    return this.noJobDataFuturePersonIDList;
  }
  
  
  public void addToNoPersonalInfoPersonIDList(String PersonID){
    if(null ==noPersonalInfoPersonIDList){
      noPersonalInfoPersonIDList = new HashSet<>();
    }
    noPersonalInfoPersonIDList.add(PersonID);
  }

  public void addToNoPersonalInfoPersonIDList(List<String> userList) {
    if(null == noPersonalInfoPersonIDList){
      noPersonalInfoPersonIDList = new HashSet<>();
    }

    if(!Util.isEmpty(userList)){
      noPersonalInfoPersonIDList.addAll(userList);
    }
  }
  
  /**
   * This no-argument overload adds nothing; it returns the set itself, or null if no ID has been
   * added yet.
   */
  public Set<String> addToNoPersonalInfoPersonIDList() {
    return this.noPersonalInfoPersonIDList;
  }
  

  /**
   * Stores user IDs in contingentWorkerList. The contingent count in the summary is taken from
   * contingentWorkerPersonIdList instead.
   */
  public void addToContingentWorkerList(String userID) {

    if (null == contingentWorkerList) {
      contingentWorkerList = new HashSet<>();
    }

    contingentWorkerList.add(userID);
  }

  public void addToContingentWorkerPersonIdList(String PersonID) {

    if (null == contingentWorkerPersonIdList) {
      contingentWorkerPersonIdList = new HashSet<>();
    }

    contingentWorkerPersonIdList.add(PersonID);
  }

  public Set<String> getContingentWorkerList(){
    return this.contingentWorkerList;
  }
  
  
  public Set<String> getContingentWorkerPersonIdList(){
    return this.contingentWorkerPersonIdList;
  }

  public void addToNonContingentWorkerList(String PersonID) {
    if (null == nonContingentWorkerList) {
      nonContingentWorkerList = new HashSet<>();
    }
    nonContingentWorkerList.add(PersonID);
  }

  public Set<String> getNonContingentWorkerList() {
    return this.nonContingentWorkerList;
  }
  
  public void addToNonContingentWorkerPersonIdList(String PersonID) {
    if (null == nonContingentWorkerPersonIdList) {
      nonContingentWorkerPersonIdList = new HashSet<>();
    }
    nonContingentWorkerPersonIdList.add(PersonID);
  }

  public Set<String> getNonContingentWorkerPersonIdList() {
    return this.nonContingentWorkerPersonIdList;
  }


  /**
   * The map is created on the first call and keeps one reason per person ID.
   */
  public void collectTheCauseOfSkipping(String PersonID, String reason) {
    if(null == this.collectionOfCauseOFSkipping) {
      collectionOfCauseOFSkipping = new HashMap<String, String>();
    }
      this.collectionOfCauseOFSkipping
     .put(PersonID, reason);
  }

  /**
   * The parameter is called userId, and the values are read back through getNoHireDateUserIdSet.
   */
  public void addToNoHireDatePersonIdSet(String userId) {
    if (null == this.noHireDatePersonIdSet) {
      this.noHireDatePersonIdSet = new HashSet<String>();
    }

    this.noHireDatePersonIdSet.add(userId);
  }

  public Set<String> getNoHireDateUserIdSet() {
    return this.noHireDatePersonIdSet;
  }

 /**
  * Joins the elements with ", " and keeps at most 30 of them. When a 31st element exists, the
  * trailing separator is removed and "..." is added. A null or empty input returns an empty
  * string.
  */
 public <T extends Iterable<String>> String printList(T list) {

    // A running count stays local to this method; it does not touch the count field, which it
    // hides.
    StringBuffer sb = new StringBuffer();
    int count =0;
    boolean truncated = false;
    if(null !=list) {
      int limit = 29;
      for (String str : list) {
        // With limit 29, count reaches 30 after thirty elements. The 31st element then satisfies
        // count>limit, so ["a",…] with 31 items prints the first 30 followed by "...". With
        // exactly 30 items the loop ends normally.
        if(count>limit){
          // Removes the ", " left after the 30th element so that "..." follows it directly.
          sb.setLength(sb.length() - 2);
          sb.append("...");
          truncated = true;
          break;
        }else{
        count++;
          sb.append(str).append(", ");
        }

      }
      // strip the trailing separator unless the list was cut off
      if(count>0 && !truncated){
        sb.setLength(sb.length() - 2);
      }
    }
    // With a set input, such as a HashSet, the order of the listed IDs follows the set's iteration
    // order, not insertion order.
    return sb.toString();
  }

  /**
   * Takes a snapshot of the set sizes and logs them. Each count stays 0 when its set is null or
   * empty according to Util.isEmpty. Several counts are computed but never logged.
   */
  public void generateAuditSummery() {

    int totalAccountScanned = 0;
    int activeUserListForDisplay = 0;
    int inactiveUserListForDisplay = 0;
    int contingentWorkerListForDisplay = 0;
    int duplicatePersonIdSetCount = 0;
    int nonContingentWorkerListForDisplay = 0;
    int noPersonalInfoPersonID =0;
    int futurePersonIDListForDisplay = 0;
    int missingUserIdListForDisplay = 0;
    int noEmploymentInfoActivePersonIDListForDisplay = 0;
    int noEmploymentInfoInActivePersonIDListForDisplay = 0;
    int noEmploymentInfoFuturePersonIDListForDisplay = 0;
    int skippedActiveNoJobData=0;
    int skippedInActiveNoJobData=0;
    int skippedFutureNoJobData=0;
    int inactiveUserIDListForDisplay =0;
    int  noHireDateUserIdSetForDisplay=0;

    // Each size below is read only after Util.isEmpty confirms the set is non-empty, so a null set
    // leaves its count at 0 instead of throwing.
    if (!Util.isEmpty(this.contingentWorkerPersonIdList)) {
      contingentWorkerListForDisplay = this.contingentWorkerPersonIdList.size();
    }

	if (!Util.isEmpty(this.nonContingentWorkerPersonIdList)) {
      nonContingentWorkerListForDisplay = this.nonContingentWorkerPersonIdList.size();
    }
	
    if (!Util.isEmpty(this.totalScannedList)) {
      totalAccountScanned = this.totalScannedList.size();
    }
    if (!Util.isEmpty(this.activePersonIDList)) {
      activeUserListForDisplay = this.activePersonIDList.size();
    }
    if (!Util.isEmpty(this.inactivePersonIDList)) {
      inactiveUserListForDisplay = this.inactivePersonIDList.size();
    }
    
    if (!Util.isEmpty(this.duplicatePersonIdSet)) {
      duplicatePersonIdSetCount = this.duplicatePersonIdSet.size();
    }
    
	if (!Util.isEmpty(this.noJobDataActivePersonIDList)) {

      skippedActiveNoJobData = this.noJobDataActivePersonIDList.size();

    }
	if (!Util.isEmpty(this.noJobDataInActivePersonIDList)) {

      skippedInActiveNoJobData = this.noJobDataInActivePersonIDList.size();

    }   
	
	if (!Util.isEmpty(this.noJobDataFuturePersonIDList)) {

      skippedFutureNoJobData = this.noJobDataFuturePersonIDList.size();

    }	
	if (!Util.isEmpty(this.noPersonalInfoPersonIDList)) {
      noPersonalInfoPersonID = this.noPersonalInfoPersonIDList.size();
    }

	if (!Util.isEmpty(this.noEmploymentInfoActivePersonIDList)) {
      noEmploymentInfoActivePersonIDListForDisplay = this.noEmploymentInfoActivePersonIDList.size();
    }
	
	if (!Util.isEmpty(this.noEmploymentInfoInActivePersonIDList)) {
      noEmploymentInfoInActivePersonIDListForDisplay = this.noEmploymentInfoInActivePersonIDList.size();
    }

	if (!Util.isEmpty(this.noEmploymentInfoFuturePersonIDList)) {
      noEmploymentInfoFuturePersonIDListForDisplay = this.noEmploymentInfoFuturePersonIDList.size();
    }		
	if (!Util.isEmpty(this.futurePersonIDList)) {
      futurePersonIDListForDisplay = this.futurePersonIDList.size();
    }

    if (!Util.isEmpty(this.missingPersonIdList)) {
      missingUserIdListForDisplay = this.missingPersonIdList.size();
    }    
    // app.getName() is called here, so a null app makes this line throw before anything is logged.
    log.info("<=========== Account aggregation summary Start for " + this.app.getName() + "======================>");

	// activePersonIdSet is created eagerly, and getCollectionCount also turns null into 0, so this
	// line prints a number even when nothing was added.
	log.debug("Number of Active Person Id records as per ODATA API [ " + this.getCollectionCount(activePersonIdSet) + " ]");

	log.debug("Number of User Ids for which no SOAP data was received [ " + this.getCollectionCount(this.missingPersonIdList) + " ]");
	
    // The multiple-employment count is printed only when the set is non-empty; the skipped-record
    // lines below follow the same rule.
    if (!Util.isEmpty(this.multipleEmpPersonIDList)) {      
      log.info("Multiple employment information [ " + this.getCollectionCount(this.multipleEmpPersonIDList) + " ]");
    }
    // Scanned IDs come from both addScannedUserList overloads; duplicates count once because the
    // store is a set.
    log.info("Number of Active Records processed [ " + totalAccountScanned + " ] ");
    // This "aggregated" figure is the size of activePersonIDList, not of activeUserList.
    log.info("Number of records aggregated [ " + activeUserListForDisplay + " ]");
    // The heading is printed only when at least one of the three sub-lines below will be.
    if(
    		!Util.isEmpty(this.multipleEmpTerminatedPersonIDList) ||
    		!Util.isEmpty(this.noJobDataActivePersonIDList) ||
    		!Util.isEmpty(this.noPersonalInfoPersonIDList)
    ) {
	    log.info("Active Records skipped due to,");
	
	    if (!Util.isEmpty(this.multipleEmpTerminatedPersonIDList)) {
	      log.info("      Multiple employment information with Terminated  record [ " + this.getCollectionCount(this.multipleEmpTerminatedPersonIDList) + " ]");
	    }
	    if (!Util.isEmpty(this.noJobDataActivePersonIDList)) {
	      log.info("      Missing Job Information in the SOAP record [ " + skippedActiveNoJobData + " ]");
	    }

    	// This sub-line is logged at debug level, while its heading is logged at info level, so
    	// with info logging only the heading may show up with no reason under it.
    	if (!Util.isEmpty(this.noPersonalInfoPersonIDList)) {
    		log.debug("     Missing personal information in SAOP record [ " + this.getCollectionCount(this.noPersonalInfoPersonIDList) + " ]");

    	}
    }
    // From here on every line is at debug level, and each ID listing goes through printList, so it
    // shows at most 30 IDs.
    log.debug("Account Aggregation Skipped record details");

    if (!Util.isEmpty(this.multipleEmpPersonIDList)) {
		log.debug("     Multiple employment information :- [ Person Ids " + printList(this.multipleEmpPersonIDList) + " ]");

    }
    if (!Util.isEmpty(this.noJobDataActivePersonIDList)) {
		log.debug("     Missing Job Information in the SOAP record :- [ Person Ids " + printList(this.noJobDataActivePersonIDList) + " ]");

    }
    if (!Util.isEmpty(this.missingPersonIdList)) {

		log.debug("      User Ids for which no SOAP data was received [ User Ids " + printList(this.missingPersonIdList) + " ]");
	
	}
	    
    // The transport-error set is created eagerly, so this check rests on Util.isEmpty with an
    // empty set, not on a null test.
    if(!Util.isEmpty(this.trasportErrorMissingUserIDs)){
      log.debug("      User Ids for which transport error occured [ User Ids " + printList(this.trasportErrorMissingUserIDs) + " ]");
    }

    // Closes the block opened by the start line, again naming the application.
    log.info("=========== Account Aggregation Summary End " + this.app.getName() + "======================");

  }

  /**
   * Keeps person IDs reported as active. The summary logs only the size of this set, as the ODATA
   * active count.
   */
  public void addToActivePersonIdSet(String userId) {
    if (null == this.activePersonIdSet) {
      this.activePersonIdSet = new HashSet<String>();
    }

    this.activePersonIdSet.add(userId);
  }
  
  public Set<String> getActivePersonIdSet() {
    return this.activePersonIdSet;
  }

  /**
   * The null guard recreates the set only if the field has been set to null elsewhere, since it
   * starts eagerly created.
   */
  public void addToInActiveUserIdSet(String userId) {
    if (null == this.inactiveUserIdSet) {
      this.inactiveUserIdSet = new HashSet<String>();
    }

    this.inactiveUserIdSet.add(userId);
  }

  /**
   * Returns the number of elements in the given collection, or 0 if it is null.
   */
  private <T extends Iterable<String>>
  int getCollectionCount(T list) {
    if (list == null) {
      return 0;
    }
    // The sets passed in are Collections, so CollectionUtils.size returns their element count.
    return CollectionUtils.size(list);
  }
}
