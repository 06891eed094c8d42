package eldevan.connector;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2015.SetReportSelectionCriteria;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateUserGroups_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateUserGroups_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateLoginDepartments;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateUserGroups;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.IPersonnelManagement2017_UpdateBIDefaultUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2017.UpdateBIDefaultUser;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * A Connector for Epic. 
 */
public class EPICConnector extends AbstractConnector
{
	/** EPIC web services */
	eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub stub2015 = null;
	/**
	 * Each stub stays null until its connect method runs, so every update method calls that method
	 * right before using the stub.
	 */
	eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub stub2016 = null;
	eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub stub2017 = null;

	/**
	 * @name : UpdateUserGroups 
	 * @parameters : List of items, String id, user map.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update User Group. 
	 */ 
	private boolean UpdateUserGroups(List<Item> userGroupsItems, String id, Map<String, Object> userMap) {
		if (log.isDebugEnabled())
			log.debug("Entering UpdateUserGroups() for userID " + id);
		
		UpdateUserGroups updateUserGroupsRequest = new UpdateUserGroups();
		updateUserGroupsRequest.setUserID(getIDType(id));
		List<String> existingUserGroups = null;
		
		if (userMap != null) {
			// The list taken from userMap is edited in place below (until a Set item swaps it for
			// a new list), so the caller's map sees those edits. A stored value that is not a List
			// fails this cast before any request is built.
			existingUserGroups = (List<String>)userMap.get("UserGroups");
		}
		
		if (existingUserGroups == null) {
			existingUserGroups = new ArrayList<String>();
		} 
		
		// Items are applied in order. Add does not check for duplicates. A value that is neither a
		// List nor a String is ignored, as is any operation other than Add, Remove or Set.
		for (Item item : userGroupsItems) {
			if (Item.Operation.Add.equals(item.getOperation())) {
				if (item.getValue() instanceof java.util.List) {
					existingUserGroups.addAll((List) item.getValue());
				} else if (item.getValue() instanceof java.lang.String) {
					existingUserGroups.add((String) item.getValue());
				}
			} else if (Item.Operation.Remove.equals(item.getOperation())) {
				if (item.getValue() instanceof java.util.List) {
					existingUserGroups.removeAll((List) item.getValue());
				} else if (item.getValue() instanceof java.lang.String) {
					// Removing a single String drops only its first occurrence, so a group added
					// twice stays once.
					existingUserGroups.remove((String) item.getValue());
				}
			} else if (Item.Operation.Set.equals(item.getOperation())) {
				// Set starts a new list, so any Add or Remove items before it in the same call are
				// discarded. For example, [A, B] then Add "C" then Set "D" sends [D].
				existingUserGroups = new ArrayList<String>();
				if (item.getValue() instanceof java.util.List) {
					existingUserGroups.addAll((List) item.getValue());
				} else if (item.getValue() instanceof java.lang.String) {
					existingUserGroups.add((String) item.getValue());
				}
			}
		}
		ArrayOfstring arrayOfUserGroups = new ArrayOfstring();
		for (String userGroup : existingUserGroups) 
		{
			arrayOfUserGroups.addString(userGroup);
		}
		// Append is false, so the list sent replaces the user's whole group list. That is why the
		// groups from userMap are merged in first. For example, existing [A, B] with Add "C" and
		// Remove [A] sends [B, C]; without the merge, a single Add would wipe every other group.
		updateUserGroupsRequest.setAppend(false);
		updateUserGroupsRequest.setUserGroups(arrayOfUserGroups);
		connectPersonnelManagement2016Module();
		
		// Every failure marks all group items as Failed and returns false instead of throwing.
		// Exceptions raised before this try, such as a failing cast in the loop, are not caught
		// here.
		try {
			stub2016.updateUserGroups(updateUserGroupsRequest);
		} catch (RemoteException e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage());
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage(), userGroupsItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateUserGroups_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), userGroupsItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateUserGroups_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), userGroupsItems);
			return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update UpdateUserGroups failed. " + e.getMessage());
			setItemsFailed("Update UpdateUserGroups failed. " + e.getMessage(), userGroupsItems);			
			return false;
		}
		return true;
	}

	/**
	 * @name : updateBIDefaultUser 
	 * @parameters : Item, String id.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update the BI default user. 
	 */
	private boolean updateBIDefaultUser(Item bIDefaultUserItem, String id) 
	{
		if (log.isDebugEnabled())
			log.debug("Entering updateBIDefaultUser() for UserID " + id);

		UpdateBIDefaultUser updateBIDefaultUserRequest = new UpdateBIDefaultUser();
		// The ID and default user are set only when the value is non-null. A value that is not a
		// String throws ClassCastException here, outside the try, so no Failed result is recorded
		// on the item.
		if (bIDefaultUserItem.getValue() != null) {
			updateBIDefaultUserRequest.setUserID(getIDType(id));
			updateBIDefaultUserRequest.setBIDefaultUser((String) bIDefaultUserItem.getValue());
		}
		connectPersonnelManagement2017Module();
		try {
			stub2017.updateBIDefaultUser(updateBIDefaultUserRequest);
		} catch (RemoteException e) {
			if(log.isErrorEnabled())
				log.error("Update BIDefaultUser failed. " + e.getMessage());
			// Failures are recorded on this single item rather than on a list, because this method
			// handles just one attribute.
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() );			
	        bIDefaultUserItem.setResult( itemResult );
	        return false;
		} catch (IPersonnelManagement2017_UpdateBIDefaultUser_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
			log.error("Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017) );			
	        bIDefaultUserItem.setResult( itemResult );
	        return false;
		} catch (IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
			log.error("Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017));
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2017) );			
	        bIDefaultUserItem.setResult( itemResult );
	        return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update BIDefaultUser failed. " + e.getMessage());
			Result itemResult = new Result(Result.Status.Failed);
	        itemResult.add( "Update BIDefaultUser failed. " + e.getMessage() );			
	        bIDefaultUserItem.setResult( itemResult );
			return false;
		}
		if (log.isDebugEnabled())
			log.debug("updateBIDefaultUser()...");
		return true;
	}

	/** 
	 * @name : updateReportSelectionCriteria
	 * @parameters : List of items, String id, user map.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update report selection criteria. 
	 */ 
	private boolean updateReportSelectionCriteria(List<Item> reportSelectionCriteriaItems, String userId, Map<String, Object> userMap) {
		if (log.isDebugEnabled())
			log.debug("Entering updateReportSelectionCriteria for userID " + userId); 
		
		List<String> existingReportAuthorizedServiceAreas = null;
		List<String> existingReportAuthorizedLocations = null ;
		List<String> existingReportAuthorizedDepartments = null;
		List<String> existingReportAuthorizedDepartmentGroups = null;
		List<String> existingReportAuthorizedUsers = null;
		List<String> existingReportAuthorizedProviders = null;
		
		SetReportSelectionCriteria setReportSelectionCriteriaRequest = new SetReportSelectionCriteria();
		// Unlike the other update methods, the raw userId is sent here with the ID type fixed to
		// "External" instead of going through getIDType.
		setReportSelectionCriteriaRequest.setUserID(userId); 
		setReportSelectionCriteriaRequest.setUserIDType("External");
		
		// Names are matched case-insensitively, and items with any other name are ignored. Each
		// attribute's existing values are loaded from userMap only on its first matching item.
		// Later items of the same name keep editing that one list, so several items on one
		// attribute add up.
		for (Item item : reportSelectionCriteriaItems) {
			if ("ReportAuthorizedServiceAreas".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedServiceAreas == null) {
					// The cast needs userMap to hold an ArrayList for this key; any other List
					// type throws ClassCastException outside the try.
					existingReportAuthorizedServiceAreas = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedServiceAreas") : null));
				}
				createAttributeList(existingReportAuthorizedServiceAreas, item);
			} else if ("ReportAuthorizedLocations".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedLocations == null) {
					existingReportAuthorizedLocations = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedLocations") : null));
				}
				createAttributeList(existingReportAuthorizedLocations, item);
			} else if ("ReportAuthorizedDepartments".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedDepartments == null) {
					existingReportAuthorizedDepartments = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedDepartments") : null));
				}
				createAttributeList(existingReportAuthorizedDepartments, item);
			} else if ("ReportAuthorizedDepartmentGroups".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedDepartmentGroups == null) {
					existingReportAuthorizedDepartmentGroups = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedDepartmentGroups") : null)); 
				}
				createAttributeList(existingReportAuthorizedDepartmentGroups, item);
			} else if ("ReportAuthorizedUsers".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedUsers == null) {
					existingReportAuthorizedUsers = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedUsers") : null));
				}
				createAttributeList(existingReportAuthorizedUsers, item);
			} else if ("ReportAuthorizedProviders".equalsIgnoreCase(item.getName())) {
				if (existingReportAuthorizedProviders == null) {
					existingReportAuthorizedProviders = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("ReportAuthorizedProviders") : null)); 
				}
				createAttributeList(existingReportAuthorizedProviders, item);
			}
		}
		// Only attributes that appeared in the items are sent. Each is paired with a "Replace"
		// entry, so the server overwrites that attribute with the full merged list and leaves
		// attributes that were not named alone.
		ArrayOfItem arrayOfItems = new ArrayOfItem();		
		if (existingReportAuthorizedServiceAreas != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedServiceAreas(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedServiceAreas));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedServiceAreas");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedLocations != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedLocations(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedLocations));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedLocations");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedDepartments != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedDepartments(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedDepartments));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedDepartments");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedDepartmentGroups != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedDepartmentGroups(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedDepartmentGroups));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedDepartmentGroups");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedUsers != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedUsers(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedUsers));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedUsers");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		if (existingReportAuthorizedProviders != null) {
			setReportSelectionCriteriaRequest.setReportAuthorizedProviders(convertListToArrayOfIndexedRecordIn(existingReportAuthorizedProviders));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			item.setName("ReportAuthorizedProviders");
			item.setMode("Replace");
			arrayOfItems.addItem(item);
		}
		setReportSelectionCriteriaRequest.setItems(arrayOfItems);
		connectPersonnelManagement2015Module();		
		// A RemoteException has no catch of its own here, so it lands in the generic Exception
		// branch and its message carries no fault text.
		try {
			stub2015.setReportSelectionCriteria(setReportSelectionCriteriaRequest);
		} catch (IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
			setItemsFailed("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015), reportSelectionCriteriaItems);
			return false;
		} catch (IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015));
			setItemsFailed("Update ReportSelectionCriteria failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2015), reportSelectionCriteriaItems);
			return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update ReportSelectionCriteria failed. " + e.getMessage());
			setItemsFailed("Update ReportSelectionCriteria failed. " + e.getMessage(), reportSelectionCriteriaItems);
			return false;
		}
		if (log.isDebugEnabled())
			log.debug("Exiting updateReportSelectionCriteria()...");
		return true; 
	}

	/** 
	 * @name : updateLoginDepartement 
	 * @parameters : List of items, String id, user map.
	 * @returns : boolean: Operation success/failure flag
	 * @Description : This method update Login department. 
	 */ 
	private boolean updateLoginDepartement(List<Item> loginDeptItems, String userId, Map<String, Object> userMap) {
		if (log.isDebugEnabled())
			log.debug("Entering updateLoginDepartement() for UserID " + userId);
	
		List<String> preferredLoginDeptList = null;
		List<String> loginDeptFilterList = null;
		Object value;
		
		UpdateLoginDepartments updateLoginDeptRequset = new UpdateLoginDepartments();
		updateLoginDeptRequset.setUserID(getIDType(userId));
		
		ArrayOfItem arrayOfItems = new ArrayOfItem();
		
		for (Item item : loginDeptItems) {
			// The filter setting is applied as soon as it is seen, so the last such item wins.
			// Each such item also adds its own "Replace" entry, so repeats add duplicate entries
			// of the same name. A non-String value throws ClassCastException outside the try.
			if ("LoginDepartmentFilterSetting".equalsIgnoreCase(item.getName())) {
				updateLoginDeptRequset.setDepartmentFilterSetting((String) item.getValue());
				
				eldevan.connector.Epic.webservices.personnelmanagement2012.Item loginDeptItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
				loginDeptItem.setMode("Replace");
				loginDeptItem.setName("LoginDepartmentFilterSetting");
				arrayOfItems.addItem(loginDeptItem);
			} else if ("LoginDepartmentFilterList".equalsIgnoreCase(item.getName())) {
				// The filter list is loaded once, on the first matching item. When userMap has it,
				// that list object itself is edited, so Add, Remove and the clear() below change
				// the caller's map. When there is no user map or no stored list, editing starts
				// from an empty list.
				if (loginDeptFilterList == null) {
					if (userMap != null) {
						loginDeptFilterList = (userMap.get("LoginDepartmentFilterList") != null) ? (List<String>) userMap.get("LoginDepartmentFilterList") : (List<String>) new ArrayList();
					// User doesn't exist -- build the LoginDepartments list from item.value
					} else {
						loginDeptFilterList = (List<String>) new ArrayList();
					}
				}
				Item.Operation op = item.getOperation();
				value = item.getValue();
				// Switching on a null operation throws NullPointerException here, outside the try.
				// Operations other than Add, Remove and Set fall into default and change nothing.
				switch (op) {
					case Add:
						if (value instanceof java.util.List) {
							loginDeptFilterList.addAll((List) value);
						} else if (value instanceof java.lang.String) {
							loginDeptFilterList.add((String) value);
						}
						break;

					case Remove:
						if (value instanceof java.util.List) {
							loginDeptFilterList.removeAll((List) value);
						} else if (value instanceof java.lang.String) {
							loginDeptFilterList.remove((String) value);
						}
						break;

					case Set:
						// clear() empties the same list object rather than replacing it, which is
						// how Set differs here from the user group method.
						loginDeptFilterList.clear();
						if (value instanceof java.util.List) {
							loginDeptFilterList.addAll((List) value);
						} else if (value instanceof java.lang.String) {
							loginDeptFilterList.add((String) value);
						}
						break;

					default:
						break;
				}
			} else if ("PreferredLoginDepartments".equalsIgnoreCase(item.getName())) {
				if (preferredLoginDeptList == null) {
					preferredLoginDeptList = getIdByParseIdName((ArrayList<String>) (userMap != null ? userMap.get("PreferredLoginDepartments") : null));
				}
				createAttributeList(preferredLoginDeptList, item);
			}
		}
		
		// The filter list and preferred departments are attached only after the loop, once all
		// items for them have been merged. Their "Replace" entries therefore follow any filter
		// setting entries already added.
		if (loginDeptFilterList != null) {
			updateLoginDeptRequset.setLoginDepartmentFilterList(convertListToArrayOfIndexedRecordIn(loginDeptFilterList));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item loginDeptItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			loginDeptItem.setMode("Replace");
			loginDeptItem.setName("LoginDepartmentFilterList");
			arrayOfItems.addItem(loginDeptItem);
		}
		if (preferredLoginDeptList != null) {
			updateLoginDeptRequset.setPreferredLoginDepartments(convertListToArrayOfIndexedRecordIn(preferredLoginDeptList));
			
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item loginDeptItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			loginDeptItem.setMode("Replace");
			loginDeptItem.setName("PreferredLoginDepartments");
			arrayOfItems.addItem(loginDeptItem);
		}
		updateLoginDeptRequset.setItems(arrayOfItems);
		connectPersonnelManagement2016Module();
		// As with report criteria, a RemoteException falls into the generic Exception branch.
		// Every failure marks all login department items as Failed and returns false.
		try {
			stub2016.updateLoginDepartments(updateLoginDeptRequset);
		} catch (IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), loginDeptItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update Login Department failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), loginDeptItems);
			return false;
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update Login Department failed. " + e.getMessage());
			setItemsFailed("Update Login Department failed. " + e.getMessage(), loginDeptItems);
			return false;
		}
		if (log.isDebugEnabled())
			log.debug("Exiting updateLoginDepartement()...");
		return true;
	}
}
