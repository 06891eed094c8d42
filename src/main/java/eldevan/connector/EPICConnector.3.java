package eldevan.connector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Schema;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

public class EPICConnector extends AbstractConnector {

    /**
     * This flag decides the shape of ExternalIdentifiers, CustomUserDictionaries and
     * EmployeeDemographics. When it is true they are cast to Map<String, String>, otherwise to
     * List<String>. The helper methods must return the matching type, or the casts fail.
     */
    boolean isUpdate = false;

    /**
     * These names are matched against schema attribute names with case-sensitive contains. All of
     * them are served by one report-selection-criteria lookup per call.
     */
    public static final List<String> REPORT_SELECTION_CRITERIA_ATTRIBUTES =
            Arrays.asList("ReportAuthorizedServiceAreas",
                    "ReportAuthorizedLocations",
                    "ReportAuthorizedDepartments",
                    "ReportAuthorizedDepartmentGroups",
                    "ReportAuthorizedUsers",
                    "ReportAuthorizedProviders");

    /**
     * These names are matched against schema attribute names with case-sensitive contains. All of
     * them are served by one login-departments lookup per call.
     */
    public static final List<String> LOGIN_DEPT_ATTRIBUTES =
            Arrays.asList("PreferredLoginDepartments",
                    "LoginDepartmentFilterList",
                    "LoginDepartmentFilterSetting");

	/**
	 * Builds the account map for one user, filling only attributes named in the "account" schema.
	 * UserID is the exception and is always added. If the user lookup returns null, the map is
	 * returned empty, never null.
	 */
	private Map<String, Object> prepareAccountRO(String userId) {
		
    	if(log.isDebugEnabled()) log.debug("Entering prepareAccountRO()...");
    		
        PersonnelManagementViewUser2Response response = getViewUserResponse(userId);
        // Attribute order comes from the schema. The only step that depends on seeing all
        // attributes first is the linked-template handling after the loop.
        List<Schema.Attribute> schemaAttributes = config.getSchema("account").getAttributes();
        Map<String, Object> accountMap = new HashMap<String, Object>();
        
        // Each secondary lookup has a result and a "tried" flag. The flag ensures the lookup runs
        // at most once per call, even when it returns null. A null result then makes every
        // attribute in that group be skipped without another request.
        PersonnelManagementViewCommunityUserResponse viewCommunityUserResult = null;
        boolean isviewCommunityUserTried = false;

        PersonnelManagementViewCurrentReportSelectionCriteriaResponse viewCurrentReportSelectionCriteriaResult = null;
        boolean isViewCurrentReportSelectionCriteriaTried = false;

        PersonnelManagementViewLoginDepartmentsResponse loginDeptResult =null;
        boolean isviewLoginDeptTried = false;
        
        if (response != null) {
        	if(log.isDebugEnabled()) log.debug("Response received for the user '"+response.getName()+"'.");

        	boolean linkedTemplateIdSchemaExists = false;
        	boolean linkedTemplateConfigSchemaExists = false;
            // UserID is always stored, trimmed, whether or not the schema lists it. The loop's
            // UserID and UserInternalID branch only logs, so UserInternalID never appears in the
            // map.
            accountMap.put("UserID", userId.trim());
        	
        	for (Schema.Attribute attribute : schemaAttributes) {
				
        		if(log.isDebugEnabled()) log.debug("Looking for schema attribute '"+attribute.getName()+"'.");
				if (attribute.getName().equalsIgnoreCase("UserID")	|| attribute.getName().equalsIgnoreCase("UserInternalID")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+userId+"'.");
				}else if (attribute.getName().equalsIgnoreCase("UserIDType")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+"External"+"'.");
					accountMap.put("UserIDType", "External");
				}else if (attribute.getName().equalsIgnoreCase("Name")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+response.getName()+"'.");
					accountMap.put("Name", response.getName());
				}else if (attribute.getName().equalsIgnoreCase("IsPasswordChangeRequired")) {
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+response.getIsPasswordChangeRequired()+"'.");
					accountMap.put("IsPasswordChangeRequired", response.getIsPasswordChangeRequired());
				}else if(attribute.getName().equalsIgnoreCase("AuthenticationConfigurationID")){
					String authId = getAuthConfigId(response);
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+authId+"'.");
					if(authId != null){
						accountMap.put("AuthenticationConfigurationID", authId);
					}
				}else if(attribute.getName().equalsIgnoreCase("DefaultLoginDepartmentID")) {
					// Joins every External-typed default login department ID with commas. For
					// example, External IDs "10" and "20" give "10,20". With no matches the value
					// stays "" and is still stored.
					String defaultDeptVal = "";
					ArrayOfIDType defaultLoginDepts = response.getDefaultLoginDepartmentID();
					if (defaultLoginDepts != null && defaultLoginDepts.getIDType() != null && defaultLoginDepts.getIDType().length > 0) {
						IDType[] idTypes = defaultLoginDepts.getIDType();
						for (IDType defaultDeptObj : idTypes) {
							if (defaultDeptObj.getType().equalsIgnoreCase("External")) {
								defaultDeptVal += defaultDeptObj.getID();
								defaultDeptVal += ",";
							}
						}
						// drop the trailing separator
						if (defaultDeptVal.endsWith(",")) {
							defaultDeptVal = defaultDeptVal.substring(0, defaultDeptVal.length() - 1);
						}
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+defaultDeptVal+"'.");
					accountMap.put("DefaultLoginDepartmentID", defaultDeptVal);
				}else if (attribute.getName().equalsIgnoreCase("LinkedProviderID")){
					// Only the first External-typed provider ID is kept. When there is none, null
					// is stored under the key rather than leaving the key out.
					String linkedProvIDVal = null;
					ArrayOfIDType linkedProviderIDs = response.getLinkedProviderID();
					if (linkedProviderIDs != null && linkedProviderIDs.getIDType()!=null && linkedProviderIDs.getIDType().length > 0) {
						for (IDType linkedProvID : linkedProviderIDs.getIDType()) {
							if (linkedProvID.getType() != null && linkedProvID.getType().equalsIgnoreCase("External")) {
								linkedProvIDVal = linkedProvID.getID();
								break;
							}
						}
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+linkedProvIDVal+"'.");
					accountMap.put("LinkedProviderID", linkedProvIDVal);
				}else if(attribute.getName().equalsIgnoreCase("LinkedTemplateID")){
					linkedTemplateIdSchemaExists = true;
				}else if(attribute.getName().equalsIgnoreCase("LinkedTemplateConfig")){
					linkedTemplateConfigSchemaExists = true;
				}else if(attribute.getName().equalsIgnoreCase("LinkedSubtemplateIDs")){
					parseResponseForLinkedSubTemplateID(accountMap, attribute, response);
				}else if(attribute.getName().equalsIgnoreCase("StartDate")){
					String startDateString = response.getStartDate();
					// StartDate is stored only when it has non-whitespace content, so a blank date
					// leaves the key absent rather than empty.
					if(startDateString != null && !startDateString.trim().isEmpty()) {
						accountMap.put("StartDate", startDateString);
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+startDateString+"'.");
				}else if(attribute.getName().equalsIgnoreCase("EndDate")){
					String endDateString = response.getEndDate();
					if(endDateString != null && !endDateString.trim().isEmpty()) {
						accountMap.put("EndDate", endDateString);
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+endDateString+"'.");
				}else if(attribute.getName().equalsIgnoreCase("UserAlias")){
					String userAlias = response.getUserAlias();
					// Unlike the dates, this check does not trim, so an alias made only of spaces
					// is stored.
					if (userAlias != null && !userAlias.isEmpty()) {
						accountMap.put("UserAlias", userAlias);
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+userAlias+"'.");
				}else if(attribute.getName().equalsIgnoreCase("SystemLoginID")){
					// Only the first ID typed SystemLogin is kept. When none is found, "" is
					// stored.
					String sysLoginIDVal = "";
					ArrayOfIDType userIdsArrays = response.getUserIDs();
					if(userIdsArrays!=null && userIdsArrays.getIDType() != null && userIdsArrays.getIDType().length> 0 ){
						IDType[] idTypes = userIdsArrays.getIDType();
						for (IDType sysLoginID : idTypes) {
							if(sysLoginID.getType() != null && sysLoginID.getType().equalsIgnoreCase("SystemLogin")){
								sysLoginIDVal = sysLoginID.getID();
								break;
							}
						}
					}
					if(log.isDebugEnabled()) log.debug("Attribute '"+attribute.getName()+"' , Value '"+sysLoginIDVal+"'.");
					accountMap.put("SystemLoginID", sysLoginIDVal);
				} else if (attribute.getName().equalsIgnoreCase("UserRoles")) {
					parseResponseForUserRoles(accountMap, attribute, response);
				} else if (attribute.getName().equalsIgnoreCase("ExternalIdentifiers")) {
					Object externalIdentifierObject = getExternalIdentifierOject(response, isUpdate);
					// The same isUpdate value selects both the helper's return shape and the cast
					// below. An empty or null result leaves the key absent.
					if (isUpdate) {
						Map<String, String> externalIdentifierMap = (Map<String, String>) externalIdentifierObject;
						if (externalIdentifierMap != null && !externalIdentifierMap.isEmpty()) {
							accountMap.put("ExternalIdentifiers", externalIdentifierMap);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'ExternalIdentifiers' , Value '" + externalIdentifierMap + "'.");
					} else {
						List<String> externalIdentifierList = (List<String>) externalIdentifierObject;
						if (externalIdentifierList != null && !externalIdentifierList.isEmpty()) {
							accountMap.put("ExternalIdentifiers", externalIdentifierList);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'ExternalIdentifiers' , Value '" + externalIdentifierList + "'.");
					}
				} else if (attribute.getName().equalsIgnoreCase("CustomUserDictionaries")) {
					Object custDirObject = getcustomUserDictionariesObject(response, isUpdate);
					if (isUpdate) {
						Map<String, String> customDictionaryMap = (Map<String, String>) custDirObject;
						if (customDictionaryMap != null && !customDictionaryMap.isEmpty()) {
							accountMap.put("CustomUserDictionaries", customDictionaryMap);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'CustomUserDictionaries' , Value '" + customDictionaryMap + "'.");
					} else {
						List<String> customDictionaryList = (List<String>) custDirObject;
						if (customDictionaryList != null && !customDictionaryList.isEmpty()) {
							accountMap.put("CustomUserDictionaries", customDictionaryList);
						}
						if (log.isDebugEnabled()) log.debug("Attribute 'CustomUserDictionaries' , Value '" + customDictionaryList + "'.");
					}
				} else if (attribute.getName().equalsIgnoreCase("ContactComment")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ContactComment' , Value '" + response.getContactComment() + "'.");
					accountMap.put("ContactComment", response.getContactComment());
				}else if (attribute.getName().equalsIgnoreCase("UserDictionaryPath")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'UserDictionaryPath' , Value '" + response.getUserDictionaryPath() + "'.");
					accountMap.put("UserDictionaryPath", response.getUserDictionaryPath());
				} else if (attribute.getName().equalsIgnoreCase("LDAPOverrideID")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'LDAPOverrideID' , Value '" + response.getLDAPOverrideID() + "'.");
					accountMap.put("LDAPOverrideID", response.getLDAPOverrideID());
				} else if (attribute.getName().equalsIgnoreCase("Notes")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'Notes' , Value '" + response.getNotes() + "'.");
					accountMap.put("Notes", response.getNotes());
				} else if (attribute.getName().equalsIgnoreCase("ReportGrouper1")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ReportGrouper1' , Value '" + response.getReportGrouper1() + "'.");
					accountMap.put("ReportGrouper1", response.getReportGrouper1());
				} else if (attribute.getName().equalsIgnoreCase("ReportGrouper2")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ReportGrouper2' , Value '" + response.getReportGrouper2() + "'.");
					accountMap.put("ReportGrouper2", response.getReportGrouper2());
				} else if (attribute.getName().equalsIgnoreCase("ReportGrouper3")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'ReportGrouper3' , Value '" + response.getReportGrouper3() + "'.");
					accountMap.put("ReportGrouper3", response.getReportGrouper3());
				} else if (attribute.getName().equalsIgnoreCase("InBasketClassifications")) {
					// The key is added only when at least one classification is returned.
					ArrayList<String> inBasketClassificationsList = getUsersInBasketClassifications(response);
					if (inBasketClassificationsList != null && !inBasketClassificationsList.isEmpty()) {
						if (log.isDebugEnabled()) log.debug("Attribute 'InBasketClassifications' , Value '" + inBasketClassificationsList + "'.");
						accountMap.put("InBasketClassifications", inBasketClassificationsList);
					}
				} else if (attribute.getName().equalsIgnoreCase("IsActive")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'IsActive' , Value '" + response.getIsActive() + "'.");
					accountMap.put("IsActive", response.getIsActive());
				} else if (attribute.getName().equalsIgnoreCase("IsBlocked")) {
					// IsBlocked, BlockReason and BlockComment all read from the block status
					// object of the same response.
					if (log.isDebugEnabled()) log.debug("Attribute 'IsBlocked' , Value '" + response.getBlockStatus().getIsBlocked() + "'.");
					accountMap.put("IsBlocked", response.getBlockStatus().getIsBlocked());
				} else if (attribute.getName().equalsIgnoreCase("BlockReason")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'BlockReason' , Value '" + response.getBlockStatus().getReason() + "'.");
					accountMap.put("BlockReason", response.getBlockStatus().getReason());
				} else if (attribute.getName().equalsIgnoreCase("BlockComment")) {
					if (log.isDebugEnabled()) log.debug("Attribute 'BlockComment' , Value '" + response.getBlockStatus().getComment() + "'.");
					accountMap.put("BlockComment", response.getBlockStatus().getComment());
				} else if (attribute.getName().equalsIgnoreCase("UserPhotoPath")) {
					accountMap.put("UserPhotoPath", response.getUserPhotoPath());
				} else if (attribute.getName().equalsIgnoreCase("Sex")) {
					accountMap.put("Sex", response.getSex());
				} else if (attribute.getName().equalsIgnoreCase("EmployeeDemographics")) {
					Object empDemographicsObject = getEmployeeDemographicsObject(response);
					// Unlike ExternalIdentifiers, this value is stored even when it is null or
					// empty.
					if(isUpdate) {
						accountMap.put("EmployeeDemographics", (Map<String, String>) empDemographicsObject);
					} else {
						accountMap.put("EmployeeDemographics", (List<String>) empDemographicsObject);
					}
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper1")) {
					// Each category grouper is stored as a list converted from the response's
					// string array.
					accountMap.put("CategoryReportGrouper1", convertArrayOfStringToList(response.getCategoryReportGrouper1()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper2")) {
					accountMap.put("CategoryReportGrouper2", convertArrayOfStringToList(response.getCategoryReportGrouper2()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper3")) {
					accountMap.put("CategoryReportGrouper3", convertArrayOfStringToList(response.getCategoryReportGrouper3()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper4")) {
					accountMap.put("CategoryReportGrouper4", convertArrayOfStringToList(response.getCategoryReportGrouper4()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper5")) {
					accountMap.put("CategoryReportGrouper5", convertArrayOfStringToList(response.getCategoryReportGrouper5()));
				} else if (attribute.getName().equalsIgnoreCase("CategoryReportGrouper6")) {
					accountMap.put("CategoryReportGrouper6", convertArrayOfStringToList(response.getCategoryReportGrouper6()));
				} else if (attribute.getName().equalsIgnoreCase("ProviderAtLoginOption")) {
					accountMap.put("ProviderAtLoginOption", response.getProviderAtLoginOption());
				} else if(attribute.getName().startsWith("UserComplexName_")) {
					Object userComplexNameSubAtrributeValue = getUserComplexNameSubAtrributeValue(response.getUserComplexName(), attribute.getName());
					accountMap.put(attribute.getName(), userComplexNameSubAtrributeValue);
				}else if (attribute.getName().startsWith("CommunityUser_")) {
                    // The community user record is fetched only for the first CommunityUser_
                    // attribute met. Later ones reuse that result.
                    if (!isviewCommunityUserTried) {
                        isviewCommunityUserTried = true;
                        viewCommunityUserResult = getViewCommunityUserResult(userId);
                    }
                    if (viewCommunityUserResult != null) {
                        // These are prefix matches, but the map key is always the fixed base name.
                        // Any schema name that starts with one of these prefixes fills that single
                        // key.
                        if (attribute.getName().startsWith("CommunityUser_WebExternalIdentifier")) {
                            accountMap.put("CommunityUser_WebExternalIdentifier", viewCommunityUserResult.getWebExternalIdentifier());
                        } else if (attribute.getName().startsWith("CommunityUser_ReceiveExternalEmail")) {
                            accountMap.put("CommunityUser_ReceiveExternalEmail", viewCommunityUserResult.getReceiveExternalEmail());
                        } else if (attribute.getName().startsWith("CommunityUser_ReceiveGroupNotifications")) {
                            accountMap.put("CommunityUser_ReceiveGroupNotifications", viewCommunityUserResult.getReceiveGroupNotifications());
                        } else if (attribute.getName().startsWith("CommunityUser_Deactivated")) {
                            accountMap.put("CommunityUser_Deactivated", viewCommunityUserResult.getDeactivated());
                        } else if (attribute.getName().startsWith("CommunityUser_SiteManagerContexts")) {
							ArrayOfstring arrayOfSiteManagerContext = viewCommunityUserResult.getSiteManagerContexts();
							accountMap.put("CommunityUser_SiteManagerContexts", convertArrayOfStringToList((arrayOfSiteManagerContext)));
						} else if (attribute.getName().startsWith("CommunityUser_UserContexts")) {
							ArrayOfstring arrayOfUserContext = viewCommunityUserResult.getUserContexts();
							accountMap.put("CommunityUser_UserContexts", convertArrayOfStringToList((arrayOfUserContext)));
                        }
                    }
                    }else if(attribute.getName().equalsIgnoreCase("BIDefaultUser")) {
					accountMap.put("BIDefaultUser", getBIDefautlUser(userId));
				} else if(attribute.getName().equalsIgnoreCase("UserGroups")) {
					accountMap.put("UserGroups", getUserGroups(userId));
				}else if(REPORT_SELECTION_CRITERIA_ATTRIBUTES.contains(attribute.getName())){
                    if (!isViewCurrentReportSelectionCriteriaTried) {
                        viewCurrentReportSelectionCriteriaResult = getCurrentReportSelectionCriteriaResponse(userId);
                        isViewCurrentReportSelectionCriteriaTried = true;
                    }
                    if(viewCurrentReportSelectionCriteriaResult != null) {
                        if (attribute.getName().equalsIgnoreCase("ReportAuthorizedServiceAreas")) {
                            accountMap.put("ReportAuthorizedServiceAreas",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedServiceAreas()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedLocations")) {
                            accountMap.put("ReportAuthorizedLocations",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedLocations()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedDepartments")) {
                            accountMap.put("ReportAuthorizedDepartments",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedDepartments()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedDepartmentGroups")) {
                            accountMap.put("ReportAuthorizedDepartmentGroups",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedDepartmentGroups()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedUsers")) {
                            accountMap.put("ReportAuthorizedUsers",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedUsers()));
                        } else if (attribute.getName().equalsIgnoreCase("ReportAuthorizedProviders")) {
                            accountMap.put("ReportAuthorizedProviders",
                                    convertArrayOfIndexedRecordOutToList(viewCurrentReportSelectionCriteriaResult.getReportAuthorizedProviders()));
                        }
                    }
                }else if(LOGIN_DEPT_ATTRIBUTES.contains(attribute.getName())){
                    if(!isviewLoginDeptTried){
                        isviewLoginDeptTried = true;
                        loginDeptResult = getLoginDepartments(userId);
                    }
                    if(loginDeptResult != null){
                        if("PreferredLoginDepartments".equalsIgnoreCase(attribute.getName())){
                            accountMap.put(attribute.getName(), convertArrayOfIndexedRecordOutToList(loginDeptResult.getPreferredLoginDepartments()));
                        }else if("LoginDepartmentFilterList".equalsIgnoreCase(attribute.getName())){
                            // The filter list is converted to IDs only, while
                            // PreferredLoginDepartments uses the full record conversion.
                            accountMap.put(attribute.getName(), convertArrayOfIndexedRecordOutToListOfIds(loginDeptResult.getLoginDepartmentFilterList()));
                        }else if("LoginDepartmentFilterSetting".equalsIgnoreCase(attribute.getName())){
                            accountMap.put(attribute.getName(), loginDeptResult.getDepartmentFilterSetting());
                        }
                    }
                }
        	}
        	
        	// This runs after the loop because it needs both LinkedTemplateID and
        	// LinkedTemplateConfig flags, and the schema may list those two attributes in any
        	// order. Neither branch writes to the map inside the loop.
        	parseResponseForLinkedTemplateID(accountMap, linkedTemplateIdSchemaExists, linkedTemplateConfigSchemaExists, response);
		    
			// Account status is set last, after every schema attribute is in the map. It only runs
			// when a user response was received.
			setAccountStatus(response, accountMap);
        }
        
        if(log.isDebugEnabled()) log.debug("Exiting prepareAccountRO()...");
		return accountMap;
	}
	
	
}
