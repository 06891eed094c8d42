package eldevan.connector;

import connector.common.Util;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.core.CategorySearchCriteriaType;
import eldevan.connector.Epic.webservices.core.CategorySearchStateType;
import eldevan.connector.Epic.webservices.core.CategoryType;
import eldevan.connector.Epic.webservices.core.CoreBindingStub;
import eldevan.connector.Epic.webservices.core.GetCategoriesResultType;
import eldevan.connector.Epic.webservices.core.GetRecordsResultType;
import eldevan.connector.Epic.webservices.core.RecordSearchCriteriaType;
import eldevan.connector.Epic.webservices.core.RecordSearchStateType;
import eldevan.connector.Epic.webservices.core.ResultRecordFieldType;
import eldevan.connector.Epic.webservices.core.ResultRecordType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ViewUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ViewUserResponseE;

/**
 * Aggregates Epic objects one page per call. Paging position and the page count live in fields, so
 * an instance carries state between calls.
 */
public class EPICConnector extends AbstractConnector {

	private Iterator<Map<String, Object>> iterator = null;
	private Map<String, Map<String, Object>> recordsMap = new HashMap<>();
	RecordSearchCriteriaType searchCriteria = null;
	RecordSearchStateType searchStateContext = null;
	CategorySearchStateType searchStateType = null;
	CoreBindingStub coreBinding = null;
	boolean isStubCleanUpRequired = false;
	eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014 = null;
	private GetRecordsResultType result;
	private int getRecordsCallsThreshold;
	private int pageSize;
	private int getRecordsCallsNum = 0;
	private boolean isAuthenticate = false;

	/**
	 * Epic Category/In-basket Classification.
	 *
	 * @param user
	 *            user on whose behalf the categories are fetched
	 * @param classificationItem
	 *            item number of the classification
	 * @param searchStateType
	 *            search state of the previous fetch
	 * @return GetCategoriesResultType result of the getCategories call
	 */
	private GetCategoriesResultType getCategories(String user, String classificationItem,
			CategorySearchStateType searchStateType) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getCategories()...");
		}
		GetCategoriesResultType result = null;

		// Create search criteria for categories.
		CategorySearchCriteriaType searchCriteriaType = new CategorySearchCriteriaType();
		searchCriteriaType.setINI("EMP");
		searchCriteriaType.setItem(classificationItem);
		// pageSize bounds how many categories come back per fetch. Later pages come from the
		// passed search state.
		searchCriteriaType.setMaximumCategoriesPerFetch(pageSize);
		// The binding is created on first use and then reused.
		if (coreBinding == null) {
			setCoreBinding();
		}
		try {
			result = coreBinding.getCategories("default", searchCriteriaType, searchStateType, user);
		} catch (RemoteException e) {
			// The checks run in order and the first match wins. An unknown host is detected by
			// cause type before any message text is inspected. A timeout message that also
			// contains "404" is reported as a timeout.
			if (e.getCause() instanceof UnknownHostException) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
				throw ex;
			} else if (compareExceptionMessage(e, "timed out")) {// Timeout case
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			} else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") // Self signed certificate case
					|| compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) { // CA signed certificate but certificate is
																			// not trusted.
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
				throw ex;
			} else if (compareExceptionMessage(e, "404")) {// HTTP Protocol Code 404
				String url = null;
				try {
					// The path is only used in the suggestion text. If the URL is malformed, the
					// suggestion shows null and the same exception is still thrown.
					url = new URL(config.getString("xmlURL")).getPath();
				} catch (MalformedURLException e1) {
					log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
				}
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. The URL resource is "
								+ url
								+ " b) Ensure the scheme provided in Epic URL is correct. ");
				throw ex;
			} else {
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getCategories()...");
		}
		return result;
	}

	/**
	 * Check if the Epic system admin user is active, i.e. neither disabled nor
	 * locked.
	 */
	private void verifyAdminUser() {
		if (log.isDebugEnabled()) {
			log.debug("Entering verifyAdminUser()...");
		}

		String userId = config.getString("siteName");
		if (log.isDebugEnabled()) {
			log.debug("Check the status of the account '" + userId + "'.");
		}

		// The admin ID is read from the siteName setting and must be non-empty before any remote
		// call is made.
		if (Util.isNullOrEmpty(userId)) {
			throw new InvalidConfigurationException("Epic system admin is required.", null, null);
		}

		PersonnelManagementViewUser2Response response = getViewUserResponse(userId);
		// Auth success
		isAuthenticate = true;
		Map<String, Object> acct = new HashMap<String, Object>();
		setAccountStatus(response, acct);
		// A missing or null status counts as active, so only an explicit true rejects the admin
		// user.
		if (acct.containsKey("*disabled*") && acct.get("*disabled*") != null) {
			Boolean disabled = (Boolean) acct.get("*disabled*");
			if (disabled) {
				if (log.isDebugEnabled()) {
					log.debug("Acccount is disabled of User:" + userId);
				}
				throw new InvalidConfigurationException("Epic system admin user is in disabled state.",
						"Ensure the Epic system admin user is active or try a different user.", null);
			}
		}

		if (acct.containsKey("*locked*") && acct.get("*locked*") != null) {
			Boolean isLocked = (Boolean) acct.get("*locked*");
			if (isLocked) {
				if (log.isDebugEnabled()) {
					log.debug("Acccount is locked of User:" + userId);
				}
				throw new InvalidConfigurationException("Epic system admin user is locked out.",
						"Ensure the Epic system admin user is active or try a different user.", null);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exit from  verifyAdminUser: " + userId);
		}
	}

	/**
	 * This method returns the view user response.
	 * 
	 * @param userID
	 *            user id
	 * @return PersonnelManagementViewUser2Response
	 */
	private PersonnelManagementViewUser2Response getViewUserResponse(String userID) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getViewUserResponse()...");
		}

		ViewUserE viewUserRsp = new ViewUserE();
		viewUserRsp.setUserID(userID);
		// The ID is looked up as an external ID.
		viewUserRsp.setUserIDType("External");
		ViewUserResponseE response = null;
		try {
			response = stub2014.viewUser(viewUserRsp);
		} catch (RemoteException e) {
			if (e.getCause() instanceof UnknownHostException) {
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion(
						"a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
				throw ex;
			} else if (compareExceptionMessage(e, "timed out")) {// Timeout case
				TimeoutException ex = new TimeoutException(e);
				ex.setDetailedError("Timeout occurred. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			} else if (compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") // Self signed certificate case
					|| compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) { // CA signed certificate but certificate is
																			// not trusted.
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
				ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
				throw ex;
			} else if (compareExceptionMessage(e, "404")) {// HTTP Protocol Code 404
				String url = null;
				try {
					url = new URL(config.getString("xmlURL")).getPath();
				} catch (MalformedURLException e1) {
					log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
				}
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
				ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. The URL resource is '"
						+ url
						+ "'. b) Ensure the scheme provided in Epic URL is correct. ");
				throw ex;
			} else {
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
				ex.setPossibleSuggestion(
						"Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
				throw ex;
			}
		} catch (IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage e) {
			// The fault text is read from the stub after the fault. LICENSE-NOT-FOUND maps to a
			// permission error, and the two not-found codes map to a missing object. Any other
			// text, or none, becomes a generic ConnectorException.
			String faultMessage = getFaultMessage(stub2014);
			if (faultMessage != null && faultMessage.contains("LICENSE-NOT-FOUND")) {
				throw new InsufficientPermissionException(
						"Insufficient privileges detected. " + e.getMessage() + ", fault message:  " + faultMessage,
						"Furnish appropriate permission to the user on ViewUser web service. ", e);
			} else if (faultMessage != null
					&& (faultMessage.contains("NO-USER-FOUND") || faultMessage.contains("INVALID-RECORD-TYPE"))) {
				// isAuthenticate is only true after the admin check in verifyAdminUser has
				// returned once. Before that, a missing user means the configured admin is wrong
				// and is reported as configuration. Afterwards it means an ordinary object is
				// absent. The flag stays true for every later lookup.
				if (isAuthenticate) {
					throw new ObjectNotFoundException("An object named '" + userID + "' was not found.", null, null);
				} else {
					throw new InvalidConfigurationException("Epic system admin user not found.",
							"Provide correct Epic admin credentials.", e);
				}
			}
			throw new ConnectorException(e.getMessage() + ", fault message: " + faultMessage, e);
		} catch (IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage e) {
			ConnectionFailedException ex = new ConnectionFailedException(e);
			ex.setDetailedError(
					"Failed to connect to Epic System. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2014));
			ex.setPossibleSuggestion(
					"a) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. b) Ensure the 'Interconnect Service' on Epic system is up and running. ");
			throw ex;
		}

		PersonnelManagementViewUser2Response result = response.getViewUserResult();
		if (log.isDebugEnabled()) {
			log.debug("Exiting getViewUserResponse()...");
		}
		return result;
	}


	/**
	 * Returns a map of objects to cache key.
	 * 
	 * @return Map of Objects to key.
	 */
	public Map<String, Map<String, Object>> getObjectsMap() {
		if (log.isDebugEnabled()) {
			log.debug("Entering getObjectsMap()...");
		}
		int recordCount = 0;
		isStubCleanUpRequired = true;
		ResultRecordType[] records = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		// coreBinding must already be set before this method runs. Unlike getCategories, it is not
		// created here.
		String user = coreBinding.getUsername();

		// Clear all previous records if already present.
		recordsMap.clear();

		if ("Department".equals(objectType)) {
			if (log.isDebugEnabled()) {
				log.debug("Fetching departements.");
			}
			records = getBindingContext(user);
			for (ResultRecordType rec : records) {
				attrMap = getDepartmentAttributeMap(rec);
				if (attrMap != null) {
					// Departments are keyed by ExternalID, so a later duplicate replaces an
					// earlier one.
					recordsMap.put((String) attrMap.get("ExternalID"), attrMap);
				}
			}
			return recordsMap;
		} else if ("InBasketClassification".equals(objectType)) {
			if (log.isDebugEnabled()) {
				log.debug("Fetching InBasketClassification.");
			}
			GetCategoriesResultType categories = getCategories(user, "450", searchStateType);
			// The returned search state is kept, so the next call continues from where this fetch
			// stopped instead of restarting.
			searchStateType = categories.getSearchStateContext();
			CategoryType catTypeArray[] = categories.getCategories();
			for (CategoryType catType : catTypeArray) {
				Map<String, Object> inBasketClassificationMap = new HashMap<String, Object>();
				inBasketClassificationMap.put("Number", catType.getNumber());
				inBasketClassificationMap.put("Title", catType.getTitle());
				inBasketClassificationMap.put("Abbreviation", catType.getAbbreviation());
				// Categories are keyed by Number, so duplicates overwrite.
				recordsMap.put(catType.getNumber(), inBasketClassificationMap);
			}
			return recordsMap;
		} else {
			records = getBindingContext(user);

			if (log.isDebugEnabled()) {
				log.debug("Total record received from getRecords call: " + records.length);
			}
			String searchAccountsPatternString = config.getString("searchAccountsPatternString");

			Pattern searchPattern = null;
			Matcher matcher = null;
			// Run the pattern only if searchAccountsPatternString is configured
			if (null != searchAccountsPatternString) {
				// The pattern is compiled once per call and applies only to accounts.
				searchPattern = Pattern.compile(searchAccountsPatternString);
			}

			for (ResultRecordType rec : records) {
				recordCount++;
				try {
					String userID = rec.getID();
					if (log.isDebugEnabled()) {
						log.debug("Record count: " + recordCount + " , UserId '" + userID + "'.");
					}
					/*
					 * As we are not getting all the details in 'getRecords()' method, fetch the complete
					 * details using 'viewUser()' method.
					 */
					attrMap = read(userID);
					if ("account".equals(objectType)) {
						// Skip the inactive accounts if we have filter mentioned.
						if (config.getBoolean("isActive") && otob(attrMap.get("*disabled*"))) {
							if (log.isDebugEnabled()) {
								log.debug("Skipping inactive account '" + userID + "'.");
							}
						} else {
							// Filter specific accounts
							if (null != searchPattern && null != userID) {
								// find() accepts a match anywhere in the trimmed ID. For example,
								// pattern "EMP" keeps " XEMP1 ". Anchor the pattern with ^ and $
								// to require a whole-ID match.
								matcher = searchPattern.matcher(userID.trim());
								if (!matcher.find()) {
									if (log.isDebugEnabled()) {
										log.debug("Skipping Account '" + userID + "'. Does not match pattern: "
												+ searchAccountsPatternString);
									}
									continue;
								}
							}
							// If UserID is not fetched from contextual filter then
							// add the current userID as UserID.
							if (null == attrMap.get("UserID") && null != userID) {
								attrMap.put("UserID", userID.trim());
							}
							// The key is the untrimmed record ID, while pattern matching and the
							// default UserID use the trimmed form.
							recordsMap.put(userID, attrMap);
						}
					} else if ("group".equals(objectType)) {
						processLinkedTemplateIds(attrMap, recordsMap);
					} else if ("linkedSubTemplate".equals(objectType)) {
						processLinkedSubTemplateIds(attrMap, recordsMap);
					}
				} catch (ConnectorException e) {
					// The reason for Remote exception could be Timeout. So, abort the iteration.
					if (e.getCause() instanceof RemoteException || e.getCause() instanceof IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage) {
						throw e;
					}
					if (log.isWarnEnabled()) {
						log.warn("Failed to retrieve the account details for the user: " + rec.getID() + " , Output: "
								+ e.getMessage(), e);
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getObjectsMap()...");
		}
		return recordsMap;
	}

	/**
	 * Returns null when the record has no ExternalID, and the caller skips such records.
	 */
	private Map<String, Object> getDepartmentAttributeMap(ResultRecordType rec) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getDepartmentAttributeMap()...");
		}
		Map<String, Object> acct = null;

		if (rec.getExternalID() != null) {
			acct = new HashMap<String, Object>();
			acct.put("ExternalID", rec.getExternalID());
			acct.put("Name", rec.getName());
			ResultRecordFieldType additionalFields[] = rec.getAdditionalFields();
			// Schema attributes are matched to field titles ignoring case, and the value is stored
			// under the schema's own spelling. If two fields share a title, the later one wins.
			if (additionalFields != null && additionalFields.length >= 1) {
				List<Schema.Attribute> schemaAttributes = config.getSchema("Department")
						.getAttributes();
				for (Schema.Attribute attr : schemaAttributes) {
					String attrName = attr.getName();
					for (ResultRecordFieldType field : additionalFields) {
						if (attrName.equalsIgnoreCase(field.getTitle())) {
							acct.put(attrName, field.getValue());
						}
					}
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Exiting getDepartmentAttributeMap()...");
			}
			return null;
		}

		return acct;
	}

	/**
	 * This method processes the linked template ids from the given attribute map
	 * and adds the linked template ids and names to the records map.
	 *
	 * @param attrMap
	 * @param recordsMap
	 */
	private void processLinkedTemplateIds(Map<String, Object> attrMap, Map<String, Map<String, Object>> recordsMap) {
		if (log.isDebugEnabled()) {
			log.debug("Entering processLinkedTemplateIds()...");
		}
		// The list must be an ArrayList and the name map a HashMap, or the cast throws. When the
		// list is non-empty, the name map must be present.
		List<String> linkedTemplateIDList = (ArrayList<String>) attrMap.get("LinkedTemplateID");
		Map<String, Object> group = null;
		// Create a map for each linked template id not yet recorded.
		if (linkedTemplateIDList != null && linkedTemplateIDList.size() > 0) {
			Iterator<String> iterator = linkedTemplateIDList.iterator();
			Map<String, String> linkedTemplateIDNameMap = (HashMap<String, String>) attrMap.get("LinkedTemplateIDNameMap");
			if (log.isDebugEnabled()) {
				log.debug("Processing Group Aggregation for 'linkedSubTemplate'.");
			}
			while (iterator.hasNext()) {
				String linkedTemplateID = iterator.next();
				// IDs already recorded by an earlier account are skipped, so each template appears
				// once and the first occurrence wins. Null and blank IDs are dropped.
				if (!recordsMap.containsKey(linkedTemplateID) && linkedTemplateID != null
						&& !linkedTemplateID.trim().isEmpty()) {
					group = new HashMap<String, Object>();
					group.put("LinkedTemplateID", linkedTemplateID);
					// The name is null when the ID has no entry in the name map.
					group.put("LinkedTemplateName", linkedTemplateIDNameMap.get(linkedTemplateID));
					if (log.isDebugEnabled()) {
						log.debug("LinkTemplateID '" + linkedTemplateID + "' , LinkTemplateName '"
								+ linkedTemplateIDNameMap.get(linkedTemplateID) + "'.");
					}
					recordsMap.put(linkedTemplateID, group);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting processLinkedTemplateIds()...");
		}
	}

	/**
	 * Processes the linked sub-template IDs from the given attribute map and adds the
	 * linked sub-template IDs and names to the record map.
	 * 
	 * @param attrMap A map containing the attributes of a record.
	 * @param recordsMap A map containing the records to be processed.
	 */
	private void processLinkedSubTemplateIds(Map<String, Object> attrMap, Map<String, Map<String, Object>> recordsMap) {
		if (log.isDebugEnabled()) {
			log.debug("Entering processLinkedSubTemplateIds()...");
		}
		List<String> linkedSubTemplateIDList = (ArrayList<String>) attrMap.get("LinkedSubtemplateIDs");
		Map<String, Object> group = null;
		// Create a map for each linked sub-template id not yet recorded.
		if (linkedSubTemplateIDList != null && linkedSubTemplateIDList.size() > 0) {
			Map<String, String> linkedSubTemplateIDNameMap = (HashMap<String, String>) attrMap
					.get("LinkedSubTemplateIDNameMap");
			if (log.isDebugEnabled()) {
				log.debug("Processing Group Aggregation for 'linkedSubTemplate'.");
			}
			// The same rules apply as for linked templates: the first occurrence wins, and null or
			// blank IDs are skipped.
			for (String linkedSubTemplateID : linkedSubTemplateIDList) {
				if (!recordsMap.containsKey(linkedSubTemplateID) && linkedSubTemplateID != null
						&& !linkedSubTemplateID.trim().isEmpty()) {
					group = new HashMap<String, Object>();
					// The ID is stored under the same key the list was read from. The name is
					// stored under a differently cased key.
					group.put("LinkedSubtemplateIDs", linkedSubTemplateID);
					group.put("LinkedSubTemplateName", linkedSubTemplateIDNameMap.get(linkedSubTemplateID));
					if (log.isDebugEnabled()) {
						log.debug("LinkedSubTemplateID '" + linkedSubTemplateID + "' , LinkedSubTemplateName '"
								+ linkedSubTemplateIDNameMap.get(linkedSubTemplateID) + "'.");
					}
					recordsMap.put(linkedSubTemplateID, group);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting processLinkedSubTemplateIds()...");
		}
	}

	/**
	 * Return the records using contextual fetching by calling GetRecords.
	 * 
	 * @param user
	 * @return the records of the fetched page
	 */
	private ResultRecordType[] getBindingContext(String user) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getBindingContext()...");
		}
		// The empty arrays keep the return value non-null on every path that doesn't throw.
		ResultRecordType[] records = new ResultRecordType[0];
		// Create result container with no records.
		ResultRecordType[] recordArray = new ResultRecordType[0];

		// Each call fetches exactly one page and advances searchStateContext. With a threshold of
		// 5, calls one to five fetch and the sixth throws instead of fetching.
		if (getRecordsCallsNum < getRecordsCallsThreshold) {
			result = getEMPRecords("default", searchCriteria, searchStateContext, user);
			if (result != null) {
				// The counter and the search state only advance on a non-null result. A null
				// result throws without consuming a page.
				getRecordsCallsNum++;
				searchStateContext = result.getSearchStateContext();
				records = result.getResultRecords();
				if (log.isDebugEnabled()) {
					log.debug(records.length + " records received in the page " + getRecordsCallsNum + ".");
					log.debug("Record list: " + records);
				}
				// Page-level filtering applies only to accounts, and only when isActive is set.
				if ("account".equals(objectType) && config.getBoolean("isActive")) {
					recordArray = filterInactiveRecords(records);
				} else {
					recordArray = records;
				}
			} else {
				throw new InvalidResponseException("Empty response received from Epic system.", null, null);
			}
		} else {
			throw new InvalidConfigurationException(
					"Crossed the 'getRecordsCallsThreshold' limit. Total GetRecords count: " + getRecordsCallsNum,
					"Tune the application configuration attribute 'getRecordsCallsThreshold' with correct value.",
					null);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getBindingContext()...");
		}
		return recordArray;
	}

}
