package eldevan.connector;

import connector.common.Util;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Partition;
import eldevan.connector.Epic.webservices.core.CategorySearchStateType;
import eldevan.connector.Epic.webservices.core.CategoryType;
import eldevan.connector.Epic.webservices.core.CoreBindingStub;
import eldevan.connector.Epic.webservices.core.GetCategoriesResultType;
import eldevan.connector.Epic.webservices.core.RecordSearchStateType;
import eldevan.connector.Epic.webservices.core.ResultRecordType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage;

public class EPICConnector extends AbstractConnector {

  /** Reference to the API's iterator type Map<String, Object> */
  private Iterator<Map<String, Object>> iterator = null;
  /** Map to hold all the records fetched by the iterator API */
  private Map<String, Map<String, Object>> recordsMap = new HashMap<String, Map<String, Object>>();
  RecordSearchStateType searchStateContext = null;
  CategorySearchStateType searchStateType = null;
  CoreBindingStub coreBinding = null;
  private Map<String, String> inBasketClassificationsMap = new HashMap<String, String>();
  private boolean isAuthenticate = false;

  /*
   * Splits the list of users into partitions, either by the configured
   * partition count or by the suggested partition count, and stores the
   * users and in-basket classifications of each partition as attributes.
   */
  @Override
  public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) {
    List<Partition> partitions = new ArrayList<Partition>();
    List<String> usersList = new ArrayList<String>();
    ResultRecordType[] records = null;
    List<List<String>> partitionList = new ArrayList<List<String>>();
    try {
      if (!"account".equals(getObjectType())) {
        throw new InvalidConfigurationException("Cannot detect partitions for the object type ' " + objectType
            + ". The partitioned aggregation is supported only for the object type " + "account" + ".", null);
      }
      int partitionCount = 0;
      /*
       * If partition count not present in connector configuration then implement
       * auto partitioning mode.
       */
      if (config.getAttribute("partitionCount") == null) {
        if (log.isDebugEnabled())
          log.debug("Partitioning auto mode detected. ");
        // Auto mode: the caller's suggested count is used as is.
        partitionCount = suggestedPartitionCount;
      } else {
        /*
         * Default partition count is 1 if invalid or null listed in configuration
         */
        partitionCount = getInt("partitionCount", 1);
      }

      if (log.isDebugEnabled())
        log.debug("Number of partition to be created " + partitionCount);

      connectPersonnelManagement2014Module();
      verifyAdminUser();
      initialiseCoreEPICVariables("EMP");
      if (config.getSchema("InBasketClassification") != null) {
        if (log.isDebugEnabled()) log.debug("Fetching InBasketClassification.");
        GetCategoriesResultType categories = null;
        // This local shadows the field. It starts null to request the first page, and each
        // response supplies the state for the next page.
        CategorySearchStateType searchStateType = null;
        do {
          categories = getCategories(config.getString("siteName"), "450", searchStateType);
          searchStateType = categories.getSearchStateContext();
          CategoryType[] categoryTypeArray = categories.getCategories();

          for (CategoryType categoryType : categoryTypeArray) {
            if (Util.isNotNullOrEmpty(categoryType.getTitle())) {
              // Keyed by title, so a repeated title keeps the number from the last page read.
              inBasketClassificationsMap.put(categoryType.getTitle(), categoryType.getNumber());
            }
          }
        } while (searchStateType != null);
      }
      // The loop ends only once searchStateContext is null, so getBindingContext must advance or
      // clear that field on each page.
      do {
        String user = coreBinding.getUsername();
        records = getBindingContext(user);
        for (ResultRecordType rec : records) {
          usersList.add(rec.getID());
        }
      } while (searchStateContext != null);

      /*
       * Divide UserList into partitions by partition count
       */
      if (log.isDebugEnabled())
        log.debug("Total no users: " + usersList.size());
      int noofUsers = usersList.size();
      // Chunk size is rounded up so every user lands in a chunk. Example: 10 users and 3
      // partitions give 10 / 3 = 3, remainder 1, so 4, and chunks of 4, 4 and 2. A partition count
      // of 0 throws ArithmeticException, which the generic catch wraps.
      int chunckSize = noofUsers / partitionCount;
      if (noofUsers % partitionCount != 0) {
        chunckSize += 1;
      }
      // Fewer partitions than requested can result: 9 users and 6 partitions give a chunk size of
      // 2 and only 5 partitions. With no users the loop never runs.
      for (int i = 0; i < noofUsers; i += chunckSize) {
        partitionList.add(
            new ArrayList(usersList.subList(i, i + chunckSize >= usersList.size() ? usersList.size() : i + chunckSize)));
      }
      for (int i = 0; i < partitionList.size(); i++) {
        if (log.isDebugEnabled())
          log.debug(i + " partitionList " + partitionList.get(i));
        Partition partition = new Partition();
        partition.setSize(partitionCount);
        partition.setName("Epic Connector Partition " + (i + 1));
        // Every partition gets the same map instance of category titles to numbers.
        partition.setAttribute("inBasketClassificationsMap", inBasketClassificationsMap);
        partition.setAttribute("userPartitions", partitionList.get(i));
        partition.setObjectType(objectType);
        partitions.add(partition);
      }
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error(
            "Cannot detect partitions for the '" + objectType + "'. Partitioned aggregation failed. " + e.getMessage(),
            e);
      // Every failure path calls close() before rethrowing.
      close();
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException("Cannot detect partitions for the object type '" + objectType
          + "'. Partitioned aggregation failed. " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      close();
      throw ex;
    }
    // No users means no partitions, and null is returned instead of an empty list.
    return !partitions.isEmpty() ? partitions : null;
  }

  /*
   * The iterator API invokes iterate for each partition and read data from them.
   */
  @Override
  public Iterator<Map<String, Object>> iterate(Partition partition) {
    List<String> usersList = new ArrayList<String>();
    Map<String, Object> attrMap = new HashMap<String, Object>();
    try {
      /*
       * Read userlist from partition
       */
      partition.getObjectType();
      // This replaces the instance map with the one carried by the partition, so read() finds it
      // non-empty and does not fetch categories again.
      inBasketClassificationsMap = (Map<String, String>) partition.get("inBasketClassificationsMap");
      usersList = (List<String>) partition.get("userPartitions");
      // Counts only inactive accounts; pattern mismatches and failed reads are not counted.
      int skippedAcct = 0;
      if (log.isDebugEnabled())
        log.debug("UsersList size in iterate(partition) " + usersList.size());
      /*
       * Handle Search Accounts pattern attribute
       */
      String searchAccountsPatternString = config.getString("searchAccountsPatternString");
      Pattern searchPattern = null;
      Matcher matcher = null;
      if (null != searchAccountsPatternString) {
        searchPattern = Pattern.compile(searchAccountsPatternString);
      }
      /*
       * Read data from each userId in the list
       */
      for (String userID : usersList) {
        if (log.isDebugEnabled())
          log.debug("Iterate Partition userID " + userID);
        try {
          attrMap = read(userID);
          // Inactive accounts are still read; they are dropped only after their attributes show
          // them disabled.
          if (config.getBoolean("isActive")) {
            /*
             * Account is to be aggregated only when it is active
             */
            if (otob(attrMap.get("*disabled*"))) {
              skippedAcct++;
              if (log.isDebugEnabled())
                log.debug("Skipping inactive account '" + userID + "'.");
              continue;
            }
          }
          /*
           * Apply the search pattern on account names and filter out accounts that do not
           * match the given patterns
           */
          if (null != searchPattern && null != userID) {
            // find() matches anywhere in the trimmed id, so pattern "adm" also accepts "xadmin".
            // Anchor the pattern to match whole ids.
            matcher = searchPattern.matcher(userID.trim());
            if (!matcher.find()) {
              if (log.isDebugEnabled())
                log.debug("Skipping Account '" + userID + "'. Does not match pattern: " + searchAccountsPatternString);
              continue;
            }
          }
          // UserID is filled with the trimmed id only when read() did not supply one.
          if (null == attrMap.get("UserID") && null != userID)
            attrMap.put("UserID", userID.trim());
          // Keyed by the untrimmed userID; a repeated id replaces the earlier record. The map is
          // not cleared here.
          recordsMap.put(userID, attrMap);
        } catch (ConnectorException e) {
          // A RemoteException or a ViewUser internal fault aborts the whole partition. Any other
          // read failure is logged and only that user is skipped.
          if ((e.getCause() instanceof RemoteException)
              || (e.getCause() instanceof IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage)) {
            throw e;
          } else {
            if (log.isWarnEnabled())
              log.warn("Failed to retrieve the account details for the user: " + userID + " , Output: " + e.getMessage(),
                e);
          }
        }
      }
      if (log.isDebugEnabled())
        log.debug("recordsMap size " + recordsMap.size() + " skippedAcct " + skippedAcct);
      iterator = new ArrayList<Map<String, Object>>(recordsMap.values()).iterator();
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error("Partitioned aggregation failed for the object type '" + this.objectType + "'. " + e.getMessage(), e);
      close();
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException(
          "Partitioned aggregation failed for the object type '" + this.objectType + "'. " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      close();
      throw ex;
    }
    return new PagingIterator(iterator);

  }

  /*
   * Returns an iterator over the next page of objects while a search state
   * context is still open; otherwise returns the current iterator.
   */
  public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
    if (log.isDebugEnabled())
      log.debug("Entering IterateNextPage()...");
    try {
      // The iterator is refreshed only while a record or category search state is open. Otherwise
      // the previous iterator, possibly null, is returned.
      if ((null != searchStateContext || null != searchStateType)) {
        iterator = getObjectsMap().values().iterator();
      }
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error("Aggregation failed for " + objectType + ". " + e.getMessage(), e);
      close();
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException("Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      close();
      throw ex;
    }
    if (log.isDebugEnabled())
      log.debug("Exiting IterateNextPage()...");
    return iterator;
  }

  /*
   * Read account by user id.
   */
  @Override
  public Map<String, Object> read(String nativeIdentifier) {
    if (log.isDebugEnabled())
      log.debug("Entering read()...");
    Map<String, Object> objectMap = null;
    try {
      // Null or empty identifiers are rejected before trimming.
      if (Util.isNullOrEmpty(nativeIdentifier))
        throw new InvalidRequestException("UserID is required.", null, null);
      // Remove surrounding whitespace from the identifier
      nativeIdentifier = nativeIdentifier.trim();
      if (log.isDebugEnabled())
        log.debug("Read the " + objectType + " '" + nativeIdentifier + "'.");
      connectPersonnelManagement2014Module();
      // Admin verification runs only until isAuthenticate is set, unlike getIteratorPartitions,
      // which always verifies.
      if (!isAuthenticate)
        verifyAdminUser();
      if (log.isDebugEnabled()) log.debug("Fetching getInBasketClassificationMap.");
      // Categories are fetched only while the map is still empty.
      if ((config.getSchema("InBasketClassification") != null) && (Util.isEmpty(inBasketClassificationsMap))) {
        GetCategoriesResultType categories = null;
        CategorySearchStateType searchStateType = null;
        do {
          categories = getCategories(config.getString("siteName"), "450", searchStateType);
          searchStateType = categories.getSearchStateContext();
          CategoryType[] categoryTypeArray = categories.getCategories();

          for (CategoryType categoryType : categoryTypeArray) {
            if (Util.isNotNullOrEmpty(categoryType.getTitle())) {
              inBasketClassificationsMap.put(categoryType.getTitle(), categoryType.getNumber());
            }
          }
        } while (searchStateType != null);
      }
      objectMap = prepareAccountRO(nativeIdentifier);
    } catch (ConnectorException e) {
      if (log.isErrorEnabled())
        log.error("Failed to read the " + objectType + " '" + nativeIdentifier + "'. " + e.getMessage(), e);
      // Unlike the aggregation methods, read does not call close() on failure.
      throw e;
    } catch (Exception e) {
      ConnectorException ex = new ConnectorException(
          "Failed to read the " + objectType + " '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
      if (log.isErrorEnabled())
        log.error(ex.getMessage(), ex);
      throw ex;
    }
    if (log.isDebugEnabled())
      log.debug("Exiting Read()...");
    return objectMap;
  }

}
