package eldevan.connector;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfigOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2015.ViewCurrentReportSelectionCriteria;
import eldevan.connector.Epic.webservices.personnelmanagement2015.ViewCurrentReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewUserGroupsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewCommunityUser;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewLoginDepartments;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewUserGroups;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewUserGroupsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_ViewBIDefaultUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_ViewBIDefaultUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementViewBIDefaultUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewBIDefaultUser;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewBIDefaultUserResponse;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * Connector that reads user data through three generated PersonnelManagement web service stubs,
 * one per module package, each held in its own field.
 */
public class EPICConnector extends AbstractConnector {

	/**
	 * When true, parsing also records each linked template's start date, end date and login types
	 * in existingLinkedTemplateConfigMap.
	 */
	boolean isUpdate = false;

	eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub stub2015 = null;
	eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub stub2016 = null;
	eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub stub2017 = null;

	/**
	 * Keyed by linked template External ID. Each value holds StartDate, EndDate and LoginTypes,
	 * and is filled only while isUpdate is true.
	 */
	private Map<String, Map<String, Object>> existingLinkedTemplateConfigMap = new HashMap<String, Map<String, Object>>();

	/**
	 * Returns the login departments result, or null when the call fails or returns nothing. Every
	 * failure is logged and swallowed, never thrown.
	 */
	private PersonnelManagementViewLoginDepartmentsResponse getLoginDepartments(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getLoginDepartments() for ID " + userId);
		}

		// The stub fields start as null, so each request connects the matching module first and
		// uses its stub only afterwards.
		connectPersonnelManagement2016Module();

		ViewLoginDepartments viewLoginDeptRequest = new ViewLoginDepartments();
		viewLoginDeptRequest.setUserID(getIDType(userId));

		ViewLoginDepartmentsResponse viewLoginDeptResponse = null;
		try {
			viewLoginDeptResponse = stub2016.viewLoginDepartments(viewLoginDeptRequest);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("ViewLoginDepartments failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("ViewLoginDepartments failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("ViewLoginDepartments failed. " + e.getMessage());
			}
		}

		if (viewLoginDeptResponse != null) {
			return viewLoginDeptResponse.getViewLoginDepartmentsResult();
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getLoginDepartments()...");
		}

		return null;
	}

	/**
	 * Returns the user's group names, or null on failure or when the user has none.
	 */
	private List<String> getUserGroups(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getUserGroups() for ID " + userId);
		}

		List<String> userGroups = null;

		connectPersonnelManagement2016Module();

		ViewUserGroups viewUserGroupsRequest = new ViewUserGroups();
		viewUserGroupsRequest.setUserID(getIDType(userId));

		ViewUserGroupsResponse viewUserGroupsResponse = null;
		try {
			viewUserGroupsResponse = stub2016.viewUserGroups(viewUserGroupsRequest);
		} catch (IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewUserGroups failed. " + e.getMessage());
			}
		}

		if (viewUserGroupsResponse != null) {
			PersonnelManagementViewUserGroupsResponse viewUserGroupsResult = viewUserGroupsResponse.getViewUserGroupsResult();
			if (viewUserGroupsResult != null) {
				ArrayOfstring arrayOfStrings = viewUserGroupsResult.getUserGroups();
				if (arrayOfStrings != null) {
					String[] viewUserGroups = arrayOfStrings.getString();
					if (viewUserGroups != null && viewUserGroups.length > 0) {
						// Arrays.asList gives a fixed-size view of the response array, so callers
						// cannot add or remove groups. With no groups the method returns null,
						// never an empty list.
						userGroups = Arrays.asList(viewUserGroups);
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getUserGroups()...");
		}

		return userGroups;
	}

	/**
	 * Returns the BI default user from the 2017 module, or null on any failure or empty result.
	 */
	private String getBIDefautlUser(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getBIDefautlUser() for ID " + userId);
		}

		String BIDefaultUser = null;

		connectPersonnelManagement2017Module();
		ViewBIDefaultUser viewBIDefaultUserRequest = new ViewBIDefaultUser();
		viewBIDefaultUserRequest.setUserID(getIDType(userId));

		ViewBIDefaultUserResponse viewBIDefaultUserResponse = null;
		try {
			viewBIDefaultUserResponse = stub2017.viewBIDefaultUser(viewBIDefaultUserRequest);
		} catch (RemoteException e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage());
			}
		} catch (IPersonnelManagement2017_ViewBIDefaultUser_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			}
		} catch (IPersonnelManagement2017_ViewBIDefaultUser_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewBIDefaultUser failed. " + e.getMessage());
			}
		}

		if (viewBIDefaultUserResponse != null) {
			PersonnelManagementViewBIDefaultUserResponse viewBIDefaultUserResult = viewBIDefaultUserResponse.getViewBIDefaultUserResult();
			if (viewBIDefaultUserResult != null) {
				BIDefaultUser = viewBIDefaultUserResult.getBIDefaultUser();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getBIDefautlUser()...");
		}
		return BIDefaultUser;
	}

	/**
	 * Returns the 2015 selection criteria result, or null on failure.
	 */
	private PersonnelManagementViewCurrentReportSelectionCriteriaResponse getCurrentReportSelectionCriteriaResponse(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getCurrentReportSelectionCriteriaResponse for UserID " + userId);
		}

		connectPersonnelManagement2015Module();

		ViewCurrentReportSelectionCriteria viewCurrentReportSelectionCriteria = new ViewCurrentReportSelectionCriteria();
		// This 2015 call takes the ID as a plain string plus a separate type. The 2016 and 2017
		// calls instead take the value built by getIDType.
		viewCurrentReportSelectionCriteria.setUserID(userId);
		viewCurrentReportSelectionCriteria.setUserIDType("External");

		ViewCurrentReportSelectionCriteriaResponse viewCurrentReportSelectionCriteriaResponse = null;
		try {
			viewCurrentReportSelectionCriteriaResponse = stub2015.viewCurrentReportSelectionCriteria(viewCurrentReportSelectionCriteria);
		} catch (RemoteException e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage());
			}
		} catch (IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
			}
		} catch (IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage e) {
			log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCurrentReportSelectionCriteria failed. " + e.getMessage());
			}
		}

		if (viewCurrentReportSelectionCriteriaResponse != null) {
			return viewCurrentReportSelectionCriteriaResponse.getViewCurrentReportSelectionCriteriaResult();
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getCurrentReportSelectionCriteriaResponse()...");
		}
		return null;
	}

	/**
	 * Returns the community user result from the 2016 module, or null when the call fails or
	 * returns nothing.
	 */
	private PersonnelManagementViewCommunityUserResponse getViewCommunityUserResult(String userId) {
		if (log.isDebugEnabled()) {
			log.debug("Entering getViewCommunityUserResult() for user " + userId);
		}

		connectPersonnelManagement2016Module();

		ViewCommunityUser viewCommunityUserRequest = new ViewCommunityUser();
		viewCommunityUserRequest.setUserID(getIDType(userId));

		ViewCommunityUserResponse viewCommunityUserResponse = null;
		try {
			viewCommunityUserResponse = stub2016.viewCommunityUser(viewCommunityUserRequest);
		} catch (RemoteException e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage());
			}
		} catch (IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("viewCommunityUser failed. " + e.getMessage());
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting getViewCommunityUserResult()...");
		}

		PersonnelManagementViewCommunityUserResponse viewCommunityUserResult = null;
		if (viewCommunityUserResponse != null) {
			viewCommunityUserResult = viewCommunityUserResponse.getViewCommunityUserResult();
		}
		return viewCommunityUserResult;
	}


	/**
	 * Maps a UserComplexName_ attribute name, compared ignoring case, to the matching PersonName
	 * part. Returns null for a null name or an unrecognized attribute.
	 */
	private Object getUserComplexNameSubAtrributeValue(PersonName userComplexName, String subAttribute) {
		if (log.isDebugEnabled()) {
			log.debug("Entering parseResponsetoAttributeMap() for attribute :" + subAttribute);
		}

		if (userComplexName != null) {
			if ("UserComplexName_AcademicTitle".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getAcademicTitle();
			}
			if ("UserComplexName_FatherName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getFatherName();
			}
			if ("UserComplexName_FirstName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getFirstName();
			}
			if ("UserComplexName_GivenNameInitials".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getGivenNameInitials();
			}
			if ("UserComplexName_GrandfatherName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getGrandfatherName();
			}
			if ("UserComplexName_LastName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getLastName();
			}
			if ("UserComplexName_LastNamePrefix".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getLastNamePrefix();
			}
			if ("UserComplexName_PrimaryTitle".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getPrimaryTitle();
			}
			if ("UserComplexName_SpouseLastName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSpouseLastName();
			}
			if ("UserComplexName_MiddleName".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getMiddleName();
			}
			if ("UserComplexName_SpouseLastNameFirst".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSpouseLastNameFirst();
			}
			if ("UserComplexName_SpousePrefix".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSpousePrefix();
			}
			if ("UserComplexName_Suffix".equalsIgnoreCase(subAttribute)) {
				return userComplexName.getSuffix();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting parseResponsetoAttributeMap()...");
		}

		return null;
	}

	/**
	 * Fills accountMap from the linked templates config of a ViewUser2 response. The two schema
	 * flags decide which lists are built. In update mode it also records each template's current
	 * settings in existingLinkedTemplateConfigMap.
	 */
	private void parseResponseForLinkedTemplateID(Map<String, Object> accountMap, boolean linkedTemplateIdSchemaExists, boolean linkedTemplateConfigSchemaExists, PersonnelManagementViewUser2Response response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering parseResponseForLinkedTemplateID()...");
		}

		ArrayList<String> linkedTemplateEntList = new ArrayList<String>();
		ArrayList<String> linkedTemplateConfigList = new ArrayList<String>();
		HashMap<String, String> linkedTemplateIDNameMap = new HashMap<String, String>();

		// Both values are declared outside the template loop and never reset per template. A
		// template whose IDs lack a Name or External entry therefore keeps the value left by an
		// earlier template.
		String linkedTemplateName = "";
		String linkedTemplateID = "";
		LinkedTemplatesConfigOut linkedTemplateConfig = response.getLinkedTemplatesConfig();

		if (linkedTemplateConfig != null && linkedTemplateConfig.getAvailableLinkableTemplates().getAvailableTemplateSetupOut() != null) {

			AvailableTemplateSetupOut[] availableTemplateArray = linkedTemplateConfig.getAvailableLinkableTemplates().getAvailableTemplateSetupOut();
			// With no templates in the response, none of the keys below is written. accountMap
			// then has no LinkedTemplateID or DefaultLinkedTemplateID key at all, rather than
			// empty values.
			if (availableTemplateArray.length > 0) {

				for (AvailableTemplateSetupOut availableTemplate : availableTemplateArray) {

					ArrayOfIDType arrLinkedTempIDs = availableTemplate.getLinkedTemplateID();

					if (arrLinkedTempIDs != null && arrLinkedTempIDs.getIDType() != null && arrLinkedTempIDs.getIDType().length > 0) {

						IDType[] idTypes = arrLinkedTempIDs.getIDType();

						if (idTypes != null) {
							for (IDType linkedTempID : idTypes) {

								if (log.isDebugEnabled()) {
									log.debug("LinkedtemplateID type '" + linkedTempID.getType() + "'.");
								}
								// Types are compared ignoring case. Entries whose type is neither
								// Name nor External add nothing.
								if (linkedTempID.getType() != null) {
									if (linkedTempID.getType().equalsIgnoreCase("Name")) {
										if (log.isDebugEnabled()) {
											log.debug("Inside LinkedTemplateID search for '" + linkedTempID.getType() + "'.");
										}
										if (linkedTempID.getID() != null) {
											linkedTemplateName = linkedTempID.getID().trim();

											if (log.isDebugEnabled()) {
												log.debug("linkedTemplateName '" + linkedTemplateName + "'.");
											}
										}
									}

									if (linkedTempID.getType().equalsIgnoreCase("External")) {
										if (log.isDebugEnabled()) {
											log.debug("Inside LinkedTemplateID search for " + linkedTempID.getType());
										}
										if (linkedTempID.getID() != null) {
											if (log.isDebugEnabled()) {
												log.debug("Attribute " + "'LinkedTemplatesConfig' , Value '" + linkedTempID.getID().trim() + "'.");
											}

											linkedTemplateID = linkedTempID.getID().trim();

											if (linkedTemplateIdSchemaExists) {
												linkedTemplateEntList.add(linkedTemplateID);
											}
											if (log.isDebugEnabled()) {
												log.debug("LinkedTemplateID '" + linkedTemplateID + "'.");
											}
										}
									}
								}
							}
							if (log.isDebugEnabled()) {
								log.debug("LinkedTemplateID '" + linkedTemplateID + "' , LinkedTemplateName '" + linkedTemplateName + "'.");
							}

							// One entry per template, pairing the last Name and the last External
							// ID seen. A later template with the same External ID overwrites the
							// earlier name.
							linkedTemplateIDNameMap.put(linkedTemplateID, linkedTemplateName);
						}
					}

					if (linkedTemplateConfigSchemaExists) {
						// Added for every template, including those with no linked IDs, so the
						// list has one entry per available template.
						linkedTemplateConfigList.add(prepareLinkedTemplateConfigList(linkedTemplateID, linkedTemplateName, availableTemplate));
					}
					// In update mode each template's dates and login types are stored under its
					// External ID. Entries with equal IDs replace each other, and this method
					// never removes any.
					if (isUpdate) {
						Map<String, Object> linkedTemplateConfigMap = new HashMap<String, Object>();
						linkedTemplateConfigMap.put("StartDate", availableTemplate.getStartDate());
						linkedTemplateConfigMap.put("EndDate", availableTemplate.getEndDate());
						linkedTemplateConfigMap.put("LoginTypes", convertArrayOfStringToList(availableTemplate.getLoginTypes()));
						existingLinkedTemplateConfigMap.put(linkedTemplateID, linkedTemplateConfigMap);
					}

				}

				if (log.isDebugEnabled()) {
					log.debug("Attribute " + "'LinkedTemplateID' , Value '" + linkedTemplateID + "'.");
				}

				// Written whenever templates exist. It is an empty list when
				// linkedTemplateIdSchemaExists is false, since IDs are collected only under that
				// flag.
				accountMap.put("LinkedTemplateID", linkedTemplateEntList);
				if (linkedTemplateConfigSchemaExists) {
					accountMap.put("LinkedTemplateConfig", linkedTemplateConfigList);
				}
				// Only group objects carry the ID-to-name map.
				if ("group".equals(objectType)) {
					if (log.isDebugEnabled()) {
						log.debug("Attribute " + "'LinkedTemplateIDNameMap' , Value '" + linkedTemplateIDNameMap + "'.");
					}
					accountMap.put("LinkedTemplateIDNameMap", linkedTemplateIDNameMap);
				}

				String defaultLinkedTempId = null;

				IDType[] defaultIdTypes = linkedTemplateConfig.getDefaultTemplateID().getIDType();

				if (defaultIdTypes != null) {
					// Takes the first External entry and stops; Name entries in the default ID are
					// not used.
					for (IDType defaultLinkedTempID : defaultIdTypes) {

						if (defaultLinkedTempID.getType() != null) {
							if (defaultLinkedTempID.getType().equalsIgnoreCase("External") && defaultLinkedTempID.getID() != null) {

								if (log.isDebugEnabled()) {
									log.debug("Attribute " + "'DefaultLinkedTemplateID' , Value '" + defaultLinkedTempID.getID().trim() + "'.");
								}

								defaultLinkedTempId = defaultLinkedTempID.getID().trim();

								break;
							}
						}
					}

				}
				if (log.isDebugEnabled()) {
					log.debug("Attribute " + "'DefaultLinkedTemplateID' , Value '" + defaultLinkedTempId + "'.");
				}

				// Written even when null, so the key is present whenever templates exist.
				accountMap.put("DefaultLinkedTemplateID", defaultLinkedTempId);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting parseResponseForLinkedTemplateID()...");
		}
	}
}
