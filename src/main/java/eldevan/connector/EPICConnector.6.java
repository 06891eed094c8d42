package eldevan.connector;

import connector.common.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUserResponseE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementCreateUser2Response;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * Creates Epic user accounts. Fields go into a single CreateUser request, and settings that need
 * the new user's external ID are applied by separate calls afterwards.
 */
public class EPICConnector extends AbstractConnector {

	/**
	 * Set to true by create(). This method never resets it, so it stays true on this instance
	 * afterwards.
	 */
	boolean isCreate = false;

	/**
	 * Dates given as Date objects are formatted with this pattern before being sent. String dates
	 * bypass it.
	 */
	private DateFormat epicDateFormat = new SimpleDateFormat(epicDateFormatString);

	public static final List<String> USERDEMOGRAPHICS_ATTRIBUTES = Arrays.asList("EmailAddress", "PhoneNumber",
			"FaxNumber", "UpdateLinkedProviderRecord");
	public static final List<String> REPORT_SELECTION_CRITERIA_ATTRIBUTES = Arrays.asList("ReportAuthorizedServiceAreas",
			"ReportAuthorizedLocations", "ReportAuthorizedDepartments", "ReportAuthorizedDepartmentGroups",
			"ReportAuthorizedUsers", "ReportAuthorizedProviders");
	public static final List<String> LOGIN_DEPT_ATTRIBUTES = Arrays.asList("PreferredLoginDepartments",
			"LoginDepartmentFilterList", "LoginDepartmentFilterSetting");

	@Override
	public Result create(String id, List<Item> items) {

		if (log.isDebugEnabled()) {
			log.debug("Entering create()...");

			log.debug("Create the account '" + id + "'.");
		}

		Result result = new Result(Result.Status.Committed);
		String userId = null;
		List<Item> communityUserItems = new ArrayList<>();
		Item BIDefaultUserItem = null;
		List<Item> userGroupsItems = new ArrayList<>();
		List<Item> userDemographicsItems = new ArrayList<>();
		List<Item> reportSelectionCriteriaItems = new ArrayList<>();
		List<Item> loginDeptItems = new ArrayList<>();
		try {
			connectPersonnelManagement2014Module();
			verifyAdminUser();
			Map<String, String> externalIdPasswordMap = new HashMap<>();

			isCreate = true;

			CreateUserE createUserReq = new CreateUserE();
			// "*" stays unless id is non-blank. A UserInternalID item still replaces either value,
			// because the item loop runs afterwards.
			createUserReq.setUserInternalID("*");

			if (id != null && !id.trim().isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("UserID set with value " + id);
				createUserReq.setUserInternalID(id);
			}

			// Items are applied only for the "account" object type. For any other type the request
			// carries just the internal ID, and none of the follow-up update lists are filled.
			if (items != null && "account".equals(objectType)) {
				List<Item> lstSubLinkedTemplates = new ArrayList<Item>();
				List<Item> lstUserRoles = new ArrayList<Item>();
				List<Item> lstLinkedTemplates = new ArrayList<Item>();
				List<Item> lstLinkedTemplateConfigItems = new ArrayList<Item>();
				String defaultTemplate = null;
				List<String> lstlInBasketClassification = new ArrayList<String>();
				String contactComment = "Epic account created by BranoBex Identity Management.";
				// Set before the loop so that an IsActive item, wherever it appears, overrides
				// this default.
				createUserReq.setIsActive(true);
				PersonName userComplexName = null;
				// The first matching branch wins, so the order of the prefix and list tests below
				// decides where a name goes.
				for (Item item : items) {
					if (item.getName().equalsIgnoreCase("Name")) {
						createUserReq.setName((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("UserInternalID")) {
						createUserReq.setUserInternalID((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("EndDate")) {
						// A Date is formatted with epicDateFormat and a String is passed
						// unchanged. Any other type, or null, leaves the end date null.
						String endDateString = null;
						if (item.getValue() instanceof Date) {
							Date endDate = (Date) item.getValue();
							endDateString = epicDateFormat.format(endDate);
						} else if (item.getValue() instanceof String) {
							endDateString = (String) item.getValue();
						}
						createUserReq.setEndDate(endDateString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("DefaultLoginDepartmentID")) {
						String defltDeptVal = (String) item.getValue();
						// Only values containing the exact " ; " separator are reduced with
						// getIdByParseIdName. Any other value is sent as is.
						if (defltDeptVal != null && defltDeptVal.contains(" ; ")) {
							defltDeptVal = getIdByParseIdName(defltDeptVal);
						}
						createUserReq.setDefaultLoginDepartmentID(getIDType(defltDeptVal));
					}
					else if (item.getName().equalsIgnoreCase("LinkedSubtemplateIDs")) {
						lstSubLinkedTemplates.add(item);
					} else if (item.getName().equalsIgnoreCase("LinkedProviderID")) {
						String linkProviderID = (String) item.getValue();
						IDType idType = new IDType();
						idType.setID(linkProviderID);
						// The linked provider ID is always sent with type "External".
						idType.setType("External");
						createUserReq.setLinkedProviderID(idType);
					} else if (item.getName().equalsIgnoreCase("LinkedTemplateID")) {
						lstLinkedTemplates.add(item);
					} else if (item.getName().equalsIgnoreCase("LinkedTemplateConfig")) {
						lstLinkedTemplateConfigItems.add(item);
					} else if (item.getName().equalsIgnoreCase("DefaultLinkedTemplateID"))
						defaultTemplate = otos(item.getValue());
					else if (item.getName().equalsIgnoreCase("UserRoles")) {
						lstUserRoles.add(item);
					} else if (item.getName().equalsIgnoreCase("StartDate")) {
						String startDateString = null;
						if (item.getValue() instanceof Date) {
							Date startDate = (Date) item.getValue();
							startDateString = epicDateFormat.format(startDate);
						} else if (item.getValue() instanceof String) {
							startDateString = (String) item.getValue();
						}
						createUserReq.setStartDate(startDateString);
					} else if (item.getName().equalsIgnoreCase("UserAlias")) {
						createUserReq.setUserAlias((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("SystemLoginID")) {
						createUserReq.setSystemLoginID((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ReportGrouper1")) {
						createUserReq.setReportGrouper1((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ReportGrouper2")) {
						createUserReq.setReportGrouper2((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ReportGrouper3")) {
						createUserReq.setReportGrouper3((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("Notes")) {
						createUserReq.setNotes((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ContactComment")) {

						contactComment = otos(item.getValue());
					} else if (item.getName().equalsIgnoreCase("UserDictionaryPath")) {
						createUserReq.setUserDictionaryPath((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("LDAPOverrideID")) {
						createUserReq.setLDAPOverrideID((String) item.getValue());
					} else if (item.getName().equalsIgnoreCase("ContactDate")) {
						String contactDateString = null;
						if (item.getValue() instanceof Date) {
							Date contactDate = (Date) item.getValue();
							contactDateString = epicDateFormat.format(contactDate);
						} else if (item.getValue() instanceof String) {
							contactDateString = (String) item.getValue();
						}
						createUserReq.setContactDate(contactDateString);
					} else if (item.getName().equalsIgnoreCase("InBasketClassifications")) {
						Object value = item.getValue();
						if (value != null) {
							if (value instanceof List<?>) {
								// The list elements are taken to be strings.
								lstlInBasketClassification.addAll((List<String>) value);
							} else if (value instanceof String) {
								lstlInBasketClassification.add(value.toString());
							}
						}
					} else if (item.getName().startsWith("EmployeeDemographics_Index_")) {
						if (log.isDebugEnabled()) {
							log.debug(
									"Received item  is " + item.getValue() + " and index is" + (String) item.getValue());
						}
						/*
						 * The code block is doing following steps: a. get
						 * ArrayOfEmployeeDemographics object from CreateUserE object b. Create EmployeeDemographics
						 * object c. Set all values d. Add the object to ArrayOfEmployeeDemographics e. Set the
						 * ArrayOfEmployeeDemographics to the userCreate request object.
						 */

						ArrayOfEmployeeDemographics employeeDemographicsArray = (createUserReq
								.getEmployeeDemographics() == null) ? new ArrayOfEmployeeDemographics()
										: createUserReq.getEmployeeDemographics();

						EmployeeDemographics employeeDemographics = new EmployeeDemographics();
						employeeDemographics.setIndex((String) item.getValue());
						// Companion values are found by swapping the prefix and keeping the
						// suffix. For example, "EmployeeDemographics_Index_2" pairs with
						// "EmployeeDemographics_EmployeeDemographic1_2". Each Index item adds one
						// entry, and the companion items match no branch of their own.
						employeeDemographics.setEmployeeDemographic1((String) getValue(
								item.getName().replace("EmployeeDemographics_Index_",
										"EmployeeDemographics_EmployeeDemographic1_"),
								items));
						employeeDemographics.setEmployeeDemographic2((String) getValue(
								item.getName().replace("EmployeeDemographics_Index_",
										"EmployeeDemographics_EmployeeDemographic2_"),
								items));
						employeeDemographics.setEmployeeDemographic3((String) getValue(
								item.getName().replace("EmployeeDemographics_Index_",
										"EmployeeDemographics_EmployeeDemographic3_"),
								items));
						employeeDemographicsArray.addEmployeeDemographics(employeeDemographics);
						createUserReq.setEmployeeDemographics(employeeDemographicsArray);
					} else if (item.getName().toLowerCase().startsWith("ExternalIdentifier_type".toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Received item ExternalIdentifier with type " + (String) item.getValue());
						}
						/*
						 * The code block is doing following steps: a. get
						 * ArrayOfExternalIdentifier object from CreateUserE
						 * object b. Create ExternalIdentifier object c. Set all
						 * values d. Add the object to ArrayOfExternalIdentifier
						 * e. Set the ArrayOfExternalIdentifier to the
						 * userCreate request object.
						 */

						ArrayOfExternalIdentifier arrayOfExternalIdentifier = null;
						if (createUserReq.getExternalIdentifiers() != null) {
							if (log.isDebugEnabled()) {
								log.debug("Getting ArrayOfExternalIdentifier from CreateRequest object.");
							}
							arrayOfExternalIdentifier = createUserReq.getExternalIdentifiers();
						} else {
							if (log.isDebugEnabled()) {
								log.debug(
										"The ArrayOfExternalIdentifier in the CreateRequest is not found, hence creating the new instance of ArrayOfExternalIdentifier.");
							}
							arrayOfExternalIdentifier = new ArrayOfExternalIdentifier();
						}

						ExternalIdentifier externalIdentifier = new ExternalIdentifier();
						// The item name is lower-cased before the suffix is swapped, so the
						// companion names are lower-case. For example, "ExternalIdentifier_Type_1"
						// gives "externalidentifier_id_1", "externalidentifier_isActive_1" and
						// "externalidentifier_password_1". Those companion items match no branch
						// in this loop and are read only through getValue.
						String idItemName = item.getName().toLowerCase().replaceFirst("_type", "_id");
						String idItemIsActive = item.getName().toLowerCase().replaceFirst("_type", "_isActive");
						String externalIdentifierItemPassword = item.getName().toLowerCase().replaceFirst("_type",
								"_password");
						String idItemValue = otos(getValue(idItemName, items));
						boolean isActive = otob(getValue(idItemIsActive, items));
						String password = otos(getValue(externalIdentifierItemPassword, items));
						Object value = item.getValue();
						externalIdentifier.setIdentifierType((String) value);
						externalIdentifier.setIdentifier(idItemValue);

						externalIdentifier.setIsActive(isActive);

						// Passwords are keyed by identifier type, so a second identifier of the
						// same type replaces the earlier password. They are sent only after the
						// user exists.
						if (password != null) {
							externalIdPasswordMap.put((String) value, password);
						}
						if (log.isDebugEnabled()) {
							log.debug("ExternalIdentifiers is set with id " + externalIdentifier.getIdentifier()
									+ " , type " + externalIdentifier.getIdentifierType() + " and isActive "
									+ externalIdentifier.getIsActive());
						}
						arrayOfExternalIdentifier.addExternalIdentifier(externalIdentifier);
						createUserReq.setExternalIdentifiers(arrayOfExternalIdentifier);
					} else if (item.getName().equalsIgnoreCase("AuthenticationConfigurationID")) {
						String authId = (String) item.getValue();
						IDType idType = new IDType();
						idType.setID(authId);
						idType.setType("External");
						createUserReq.setAuthenticationConfigurationID(idType);
					} else if (item.getName().toLowerCase().startsWith("CustomUserDictionary_index".toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Received the item CustomUserDictionary with index " + (String) item.getValue());
						}

						/*
						 * The code block is doing following steps: a. get ArrayOfIndexedString
						 * object from CreateUserE object b. Create IndexedString object c. Set
						 * all values d. Add the object to ArrayOfIndexedString e. Set the
						 * ArrayOfIndexedString to the userCreate request object.
						 */

						ArrayOfIndexedString arrayOfIndexedString = null;
						if (createUserReq.getCustomUserDictionaries() != null) {
							if (log.isDebugEnabled()) {
								log.debug("Getting arrayOfIndexedString from CreateRequest object");
							}
							arrayOfIndexedString = createUserReq.getCustomUserDictionaries();
						} else {
							if (log.isDebugEnabled()) {
								log.debug(
										"The arrayOfIndexedString in the CreateRequest is not found, hence creating the new instance of arrayOfIndexedString.");
							}
							arrayOfIndexedString = new ArrayOfIndexedString();
						}

						IndexedString indexedString = new IndexedString();
						// Same pairing as above. "CustomUserDictionary_Index_5" becomes
						// "customuserdictionary_value_5".
						String customDirvalueItemName = item.getName().toLowerCase().replaceFirst("_index", "_value");
						String customDirvalueItemValue = otos(getValue(customDirvalueItemName, items));
						Object value = item.getValue();
						indexedString.setIndex((String) value);
						indexedString.setValue(customDirvalueItemValue);
						if (log.isDebugEnabled()) {
							log.debug(
									"CustomUserDictionaries is set with index " + (String) item.getValue() + " and value "
											+ indexedString.getValue());
						}
						arrayOfIndexedString.addIndexedString(indexedString);
						createUserReq.setCustomUserDictionaries(arrayOfIndexedString);
					}

					else if (item.getName() != null && item.getName().equalsIgnoreCase("IsActive")) {
						createUserReq.setIsActive((otob(item.getValue())));
					}
					// Block status with optional BlockComment and BlockReason
					else if (item.getName() != null && item.getName().equalsIgnoreCase("IsBlocked")) {
						BlockStatus blockStatus = new BlockStatus();

						boolean isBlockeds = otob(item.getValue());
						blockStatus.setIsBlocked(isBlockeds);
						// BlockComment and BlockReason are looked up in the whole item list, so
						// their position relative to IsBlocked does not matter. They have no
						// branch of their own.
						String blockComment = otos(getValue("BlockComment", items));
						if (blockComment != null) {
							blockStatus.setComment(blockComment);
						}
						String blockReason = otos(getValue("BlockReason", items));
						if (blockReason != null) {
							blockStatus.setReason(blockReason);
						}
						createUserReq.setBlockStatus(blockStatus);
					}
					else if (item.getName() != null && item.getName().equalsIgnoreCase("UserPhotoPath")) {
						createUserReq.setUserPhotoPath((String) item.getValue());
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("Sex")) {
						createUserReq.setSex((String) item.getValue());
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("ProviderAtLoginOption")) {
						createUserReq.setProviderAtLoginOption((String) item.getValue());
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper1")) {
						List<String> categoryReportGrouper1 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper1 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper1 = new ArrayList<String>();
							categoryReportGrouper1.add((String) item.getValue());
						}
						// If an item with the same name appeared earlier, its values are appended
						// after this item's values. When the value is a List, that same list
						// object is the one extended.
						if ((createUserReq.getCategoryReportGrouper1() != null) && (categoryReportGrouper1 != null)) {
							categoryReportGrouper1.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper1()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper1);
						createUserReq.setCategoryReportGrouper1(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper2")) {
						List<String> categoryReportGrouper2 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper2 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper2 = new ArrayList<String>();
							categoryReportGrouper2.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper2() != null) && (categoryReportGrouper2 != null)) {
							categoryReportGrouper2.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper2()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper2);
						createUserReq.setCategoryReportGrouper2(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper3")) {
						List<String> categoryReportGrouper3 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper3 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper3 = new ArrayList<String>();
							categoryReportGrouper3.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper3() != null) && (categoryReportGrouper3 != null)) {
							categoryReportGrouper3.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper3()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper3);
						createUserReq.setCategoryReportGrouper3(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper4")) {
						List<String> categoryReportGrouper4 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper4 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper4 = new ArrayList<String>();
							categoryReportGrouper4.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper4() != null) && (categoryReportGrouper4 != null)) {
							categoryReportGrouper4.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper4()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper4);
						createUserReq.setCategoryReportGrouper4(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper5")) {
						List<String> categoryReportGrouper5 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper5 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper5 = new ArrayList<String>();
							categoryReportGrouper5.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper5() != null) && (categoryReportGrouper5 != null)) {
							categoryReportGrouper5.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper5()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper5);
						createUserReq.setCategoryReportGrouper5(arrayOfString);
					} else if (item.getName() != null && item.getName().equalsIgnoreCase("CategoryReportGrouper6")) {
						List<String> categoryReportGrouper6 = null;
						if (item.getValue() instanceof List<?>) {
							categoryReportGrouper6 = (List<String>) item.getValue();
						} else if (item.getValue() instanceof String) {
							categoryReportGrouper6 = new ArrayList<String>();
							categoryReportGrouper6.add((String) item.getValue());
						}
						if ((createUserReq.getCategoryReportGrouper6() != null) && (categoryReportGrouper6 != null)) {
							categoryReportGrouper6.addAll(convertArrayOfStringToList(createUserReq.getCategoryReportGrouper6()));
						}
						final ArrayOfstring arrayOfString = convertListToArrayOfString(categoryReportGrouper6);
						createUserReq.setCategoryReportGrouper6(arrayOfString);
					} else if (item.getName() != null && item.getName().startsWith("UserComplexName_")) {
						// A single PersonName collects every UserComplexName_ part. It is attached
						// only after the loop, so the parts may arrive in any order.
						if (userComplexName == null) {
							userComplexName = new PersonName();
						}
						prepareUserComplexNameObject(userComplexName, item);
					} else if (item.getName() != null && item.getName().startsWith("CommunityUser_")) {
						communityUserItems.add(item);
					} else if ("BIDefaultUser".equalsIgnoreCase(item.getName())) {
						BIDefaultUserItem = item;
					} else if ("UserGroups".equalsIgnoreCase(item.getName())) {
						userGroupsItems.add(item);
					}
					/*
					 * If the item is ReportSelectionCriteria attribute insert into a list.
					 */
					else if (REPORT_SELECTION_CRITERIA_ATTRIBUTES.contains(item.getName())) {
						reportSelectionCriteriaItems.add(item);
					}
					/*
					 * If the item is LoginDepart attribute insert into a list as we
					 * have 3 attributes which are related for loginDepartment.
					 */
					else if (LOGIN_DEPT_ATTRIBUTES.contains(item.getName())) {
						loginDeptItems.add(item);
					}
					/*
					 * Demographics and address items are updated after the user is created.
					 */
					else if (USERDEMOGRAPHICS_ATTRIBUTES.contains(item.getName())
							|| item.getName().startsWith("Address_"))
						userDemographicsItems.add(item);
				}

				// The classifications field is left unset when no values were collected.
				if (!Util.isEmpty(lstlInBasketClassification)) {
					ArrayOfstring inBasketArray = new ArrayOfstring();
					inBasketArray.setString(lstlInBasketClassification.toArray(new String[0]));
					createUserReq.setInBasketClassifications(inBasketArray);
				}

				// A DefaultLinkedTemplateID alone is enough to send a linked-template config.
				if (!lstLinkedTemplates.isEmpty() || !lstLinkedTemplateConfigItems.isEmpty() || defaultTemplate != null)
					createUserReq.setLinkedTemplatesConfig(
						prepareLinkedTemplateConfig(lstLinkedTemplates, lstLinkedTemplateConfigItems, null, defaultTemplate));
				if (!lstSubLinkedTemplates.isEmpty()) {
					createUserReq.setUserSubtemplateIDs(processSubLinkedTemplates(lstSubLinkedTemplates, null));
				}

				if (!lstUserRoles.isEmpty()) {
					createUserReq.setUserRoleIDs(processUserRoles(lstUserRoles, null));
				}
				// Set after the loop, so a ContactComment item replaces the default text whatever
				// its position.
				createUserReq.setContactComment(contactComment);
				if (userComplexName != null) {
					createUserReq.setUserComplexName(userComplexName);
				}
			}

			CreateUserResponseE createResponse = createUser(createUserReq);
			PersonnelManagementCreateUser2Response createResult = createResponse.getCreateUserResult();

			if (createResult != null) {
				ArrayOfIDType userIDs = createResult.getUserIDs();

				// Only the first ID whose type is "External" (any case) is used. If there is none,
				// userId stays null: external passwords are skipped, the readback is skipped, and
				// the follow-up updates still run.
				if (userIDs != null && userIDs.getIDType() != null && userIDs.getIDType().length > 0) {
					IDType[] idTypes = userIDs.getIDType();

					/**
					 * Find the external ID returned from userIDs array and use that for further processing.
					 */
					if (idTypes != null) {
						for (IDType userID : idTypes) {
							if (userID.getType() != null && userID.getType().equalsIgnoreCase("External")) {
								userId = userID.getID();
								break;
							}
						}
					}
				}

				// Status was already Committed from construction. A null createResult leaves it
				// unchanged.
				result.setStatus(Result.Status.Committed);
				if (log.isDebugEnabled()) {
					log.debug("Created user successfully");
				}
			}

			// Needs the external ID from the response, so it cannot be folded into the create
			// request.
			if ((userId != null) && (!externalIdPasswordMap.isEmpty())) {
				if (log.isDebugEnabled()) {
					log.debug("Calling Update for Set External Passwords");
				}
				Result passwdResult = setUserExternalPasswords(externalIdPasswordMap, userId);
				result.add(passwdResult.getMessages());
			}

		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Failed to create the account. " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to create the account. " + e.getMessage(), null, e);
			if (log.isErrorEnabled()) {
				log.error(ex.getMessage(), ex);
			}
			throw ex;
		}

		// These follow-up updates run only after the create call has returned, because they
		// address the new user by its external ID. They sit outside the try block, so their
		// exceptions reach the caller without the "Failed to create the account." wrapping or
		// logging. userId is still null here if the response held no External ID.
		if (!Util.isEmpty(loginDeptItems)) {
			updateLoginDepartement(loginDeptItems, userId, null);
		}
		if (!Util.isEmpty(reportSelectionCriteriaItems)) {
			updateReportSelectionCriteria(reportSelectionCriteriaItems, userId, null);
		}
		if (!Util.isEmpty(communityUserItems)) {
			updateCommunityUser(communityUserItems, userId, null);
		}
		if (BIDefaultUserItem != null) {
			updateBIDefaultUser(BIDefaultUserItem, userId);
		}
		if (!Util.isEmpty(userGroupsItems)) {
			UpdateUserGroups(userGroupsItems, userId, null);
		}
		if (!Util.isEmpty(userDemographicsItems)) {
			updateUserDemographics(userDemographicsItems, userId);
		}

		if (userId != null) {
			// The returned object is read back from the system rather than built from the request
			// items.
			Map<String, Object> obj = read(userId);
			if (obj != null)
				result.setObject(obj);

		}

		if (log.isDebugEnabled())
			log.debug("Exiting Create()...");

		return result;
	}

}
