package eldevan.connector;

import connector.common.Util;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.Epic.webservices.core.GetRecordsResultType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateCommunityUser_ApplicationFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage;
import eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateCommunityUser;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * Connector that builds update requests for the personnel management web services from connector
 * items. stub2016 is held on the instance and reused across calls.
 */
public class EPICConnector extends AbstractConnector {
	eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub stub2016 = null;
	private GetRecordsResultType result;
	

	private PersonName prepareuserComplexNameObjectWithExistingValues(Map<String, Object> userMap){
		
		if(log.isDebugEnabled())
			log.debug("Entering prepareuserComplexNameObjectWithExistingValues()...");
		
		PersonName userComplexName = new PersonName();
		
		//set existing user details to userComplexName object
		for(String attr : userMap.keySet()) {
			// The prefix check is case-sensitive while the field names below are matched ignoring
			// case, so a key like "usercomplexname_FirstName" is skipped. Fields absent from the
			// map stay unset on the returned name.
			if(attr.startsWith("UserComplexName_")) {
				if("UserComplexName_AcademicTitle".equalsIgnoreCase(attr))
					userComplexName.setAcademicTitle((String) userMap.get(attr));
				if("UserComplexName_FatherName".equalsIgnoreCase(attr))
					userComplexName.setFatherName((String) userMap.get(attr));
				if("UserComplexName_FirstName".equalsIgnoreCase(attr))
					userComplexName.setFirstName((String) userMap.get(attr));
				if("UserComplexName_GivenNameInitials".equalsIgnoreCase(attr))
					userComplexName.setGivenNameInitials((String) userMap.get(attr));
				if("UserComplexName_GrandfatherName".equalsIgnoreCase(attr))
					userComplexName.setGrandfatherName((String) userMap.get(attr));				
				if("UserComplexName_LastName".equalsIgnoreCase(attr))
					userComplexName.setLastName((String) userMap.get(attr));
				if("UserComplexName_LastNamePrefix".equalsIgnoreCase(attr))
					userComplexName.setLastNamePrefix((String) userMap.get(attr));
				if("UserComplexName_PrimaryTitle".equalsIgnoreCase(attr))
					userComplexName.setPrimaryTitle((String) userMap.get(attr));			
				if("UserComplexName_SpouseLastName".equalsIgnoreCase(attr))
					userComplexName.setSpouseLastName((String) userMap.get(attr));
				if("UserComplexName_MiddleName".equalsIgnoreCase(attr))
					userComplexName.setMiddleName((String) userMap.get(attr));
				if("UserComplexName_SpouseLastNameFirst".equalsIgnoreCase(attr))
					userComplexName.setSpouseLastNameFirst(otob(userMap.get(attr)));				
				if("UserComplexName_SpousePrefix".equalsIgnoreCase(attr))
					userComplexName.setSpousePrefix((String) userMap.get(attr));
				if("UserComplexName_Suffix".equalsIgnoreCase(attr))
					userComplexName.setSuffix((String) userMap.get(attr));
			}
		}		
		if(log.isDebugEnabled())
			log.debug("Exiting prepareuserComplexNameObjectWithExistingValues()...");
		
		return userComplexName;
	}
	
	/**
	 * Copies each CategoryReportGrouper1 to 6 list onto the request and appends a "Replace" item
	 * naming that field. The item gets the canonical name whatever the key's case, and keys
	 * outside these six are ignored.
	 */
	private void processCategoryReportGrouper(Map<String, List<String>> categoryReportGrouperMap, UpdateUserE updateUserRequest){
		
		if(log.isDebugEnabled())
			log.debug("Entering processCategoryReportGrouper()...");
		
		ArrayOfItem arrayOfItems = updateUserRequest.getItems();		
		for(String itemName : categoryReportGrouperMap.keySet()) {			
			// An item is built for every key but added only when the key matches one of the six
			// names.
			eldevan.connector.Epic.webservices.personnelmanagement2012.Item categoryReportGroupItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
			List<String> categoryReportGrouperList = (List<String>) categoryReportGrouperMap.get(itemName);
			if("CategoryReportGrouper1".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper1(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper1");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper2".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper2(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper2");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper3".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper3(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper3");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper4".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper4(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper4");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper5".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper5(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper5");
				arrayOfItems.addItem(categoryReportGroupItem);
			}
			else if("CategoryReportGrouper6".equalsIgnoreCase(itemName)){
				updateUserRequest.setCategoryReportGrouper6(convertListToArrayOfString(categoryReportGrouperList));
				categoryReportGroupItem.setMode("Replace");
				categoryReportGroupItem.setName("CategoryReportGrouper6");
				arrayOfItems.addItem(categoryReportGroupItem);
			}	
			
		}
				
		updateUserRequest.setItems(arrayOfItems);
		
		if(log.isDebugEnabled())
			log.debug("Exiting processCategoryReportGrouper()...");
	}
	
	/**
	 * Applies an Add, Remove or Set item to the list in place. Unlike createAttributeList, values
	 * are not parsed for ";". Set clears the list even when the value is neither a List nor a
	 * String.
	 */
	private void prepareCategoryReportGrouperList(List<String> catagoryReportGrouperList, Item item){
		
		if(log.isDebugEnabled())
			log.debug("Entering prepareCategoryReportGrouperList");
			
			Object itemValue = item.getValue();
			Item.Operation op = item.getOperation();
			switch (op){
				case Add:
					if (itemValue instanceof List){
						catagoryReportGrouperList.addAll((List) itemValue);
					}
					else if(itemValue instanceof String){
						catagoryReportGrouperList.add((String) itemValue);
					}
					
					break;
				case Remove:
					if (itemValue instanceof List){
						catagoryReportGrouperList.removeAll((List) itemValue);
					}
					else if(itemValue instanceof String){
						catagoryReportGrouperList.remove((String) itemValue);
					}
					break;
				case Set:
					catagoryReportGrouperList.clear();
					if (itemValue instanceof List){
						catagoryReportGrouperList.addAll((List) itemValue);
					}
					else if(itemValue instanceof String){
						catagoryReportGrouperList.add((String) itemValue);
					}
					break;	
			}
			
			if(log.isDebugEnabled())
				log.debug("Exiting prepareCategoryReportGrouperList");
		}
	
	
	private void setItemsFailed(String errorString, List<Item> items){
		if(log.isDebugEnabled())
			log.debug("Entering setItemsFailed()...");
		
		// Every item is marked Failed, but only the first carries the error text. An empty list
		// records nothing.
		if(!Util.isEmpty(items)){						
			for(Item item : items){
				Result itemResult = new Result(Result.Status.Failed);
				item.setResult(itemResult);								
			}
			Result result = new Result(Result.Status.Failed);
			result.add(errorString);
			result.setMessages(new ArrayList<String>(Arrays.asList(errorString)));
			items.get(0).setResult(result);
		}
		
		if(log.isDebugEnabled())
			log.debug("Exiting setItemsFailed()...");
	}
	
	private void createAttributeList(List<String> existingAttributeList, Item item){
		
		if(log.isDebugEnabled())
			log.debug("Entering createAttributeList()...");
		
		
		Item.Operation op = item.getOperation();
		String value = null;
		// The operation must not be null, since switching on a null enum throws
		// NullPointerException.
		switch (op) {
		case Add:
			if (item.getValue() instanceof List) {
				List<String> attrList = (List<String>) item.getValue();
				for(String val : attrList){
					// " ; ".trim() is just ";", so any value containing a semicolon is stored as
					// its parsed id rather than as given. A value whose first part lacks "=" is
					// stored as null.
					if(val != null && val.contains(" ; ".trim()))
						existingAttributeList.add(getIdByParseIdName(val));
					else
						existingAttributeList.add(val);
				}
			} else if (item.getValue() instanceof String) {
				value = (String) item.getValue();
				if(value != null && value.contains(" ; ".trim()))
					existingAttributeList.add(getIdByParseIdName(value));
				else
					existingAttributeList.add(value);
			}
			break;
		// Remove parses values the same way Add does, so an "id=...;name=..." value matches the id
		// stored for it. List.remove drops only the first equal entry.
		case Remove:
			if (item.getValue() instanceof List) {
				List<String> attrList = (List<String>) item.getValue();
				for(String val : attrList){
					if(val != null && val.contains(" ; ".trim()))
						existingAttributeList.remove(getIdByParseIdName(val));
					else
						existingAttributeList.remove(val);
				}
			} else if (item.getValue() instanceof String) {
				value = (String) item.getValue();
				if(value != null && value.contains(" ; ".trim()))
					existingAttributeList.remove(getIdByParseIdName(value));
				else
					existingAttributeList.remove(value);
			}
			break;
		// Set clears first, so a value that is neither a List nor a String leaves the list empty.
		// Add and Remove ignore such values.
		case Set:
			existingAttributeList.clear();
			if (item.getValue() instanceof List) {
				List<String> attrList = (List<String>) item.getValue();
				for(String val : attrList){
					if(val != null && val.contains(" ; ".trim()))
						existingAttributeList.add(getIdByParseIdName(val));
					else
						existingAttributeList.add(val);
				}
			} else if (item.getValue() instanceof String) {
				value = (String) item.getValue();
				if(value != null && value.contains(" ; ".trim()))
					existingAttributeList.add(getIdByParseIdName(value));
				else
					existingAttributeList.add(value);
			}
			break;
		}
		
		if(log.isDebugEnabled())
			log.debug("Exiting createAttributeList()...");
		
		
	}
	
	/**
	 * Entries that parse to null are dropped, so the result can be shorter than the input.
	 */
	private List<String> getIdByParseIdName(ArrayList<String> idNameList){
		List<String> idList = new ArrayList<String>();
		if(!Util.isEmpty(idNameList)){
			for(String entry : idNameList){
				String id = getIdByParseIdName(entry);
				if(id != null)
					idList.add(id);				
			}
		}
		return idList;
	}
	
	//Takes the value after "=" in the first ";"-separated part, or the whole string when it has no ";"
	private String getIdByParseIdName(String idNameString){			
		
		if(log.isDebugEnabled())
			log.debug("Entering getIdByParseIdName for " + idNameString);
		
		if(idNameString != null){
			// All spaces are removed first, so "id = 123 ; name = Foo" becomes "id=123;name=Foo"
			// and yields "123". A value without ";" comes back with its spaces stripped, so "ab c"
			// gives "abc".
			idNameString = idNameString.replaceAll(" ", "");
			if(!idNameString.contains(" ; ".trim()))
				return idNameString;
			String[] idNameArray = idNameString.split(" ; ".trim());
	         if(idNameArray != null && idNameArray.length >= 1){
	        	 String idObject = idNameArray[0];
	        	 if(idObject != null && idObject.contains(" = ".trim())){
	        		 String[] idName = idObject.split(" = ".trim());
	        		 // With more than one "=", only the text between the first and second is kept,
	        		 // so "id=1=2" gives "1". A first part without "=" falls through to null.
	        		 if(idName != null && idName.length >= 2){
	        			 if(idName[1] != null)
	        				 return idName[1].trim();	        			 
	        		 }
	        	 } 
	         }
		}
		return null;		
	}
	
	private boolean updateCommunityUser(List<Item> comminityUserItems, String id, Map<String, Object> userMap ){
		if(log.isDebugEnabled())
			log.debug("Entering updateCommunityUser()for UserID "+id);
				
		List<String> exstingUserContext = null;
		List<String> exstingSiteManagerContext = null;		
		UpdateCommunityUser updateCommunityUser = new UpdateCommunityUser();
		updateCommunityUser.setUserID(getIDType(id));
		
		// Items are matched by name ignoring case, and items with any other name are skipped.
		for(Item item : comminityUserItems){
			if("CommunityUser_WebExternalIdentifier".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setWebExternalIdentifier((String)item.getValue());
			else if("CommunityUser_ReceiveExternalEmail".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setReceiveExternalEmail(otob(item.getValue()));
			else if("CommunityUser_Deactivated".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setDeactivated(otob(item.getValue()));
			else if("CommunityUser_ReceiveGroupNotifications".equalsIgnoreCase(item.getName()))
				updateCommunityUser.setReceiveGroupNotifications(otob(item.getValue()));
			else if("CommunityUser_UserContexts".equalsIgnoreCase(item.getName())){
				// The existing list is fetched once, on the first matching item, so several items
				// for the same attribute are applied in order to one list. It is the list held in
				// userMap, not a copy, so the map sees every change.
				if(exstingUserContext == null){
					if(userMap != null)							
						exstingUserContext = (List<String>) userMap.get("CommunityUser_UserContexts");
					exstingUserContext = exstingUserContext == null ? new ArrayList<String>() : exstingUserContext;
				}
				Item.Operation op = item.getOperation();
				switch (op) {
				case Add:
					if (item.getValue() instanceof List)
						exstingUserContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingUserContext.add((String)item.getValue());
					break;
				case Remove:
					if (item.getValue() instanceof List)
						exstingUserContext.removeAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingUserContext.remove((String)item.getValue());
					break;
				case Set:
					exstingUserContext.clear();
					if (item.getValue() instanceof List)
						exstingUserContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingUserContext.add((String)item.getValue());
					break;
				}				
			}else if("CommunityUser_SiteManagerContexts".equalsIgnoreCase(item.getName())){
				if(exstingSiteManagerContext == null){
					if(userMap != null)							
						exstingSiteManagerContext = (List<String>) userMap.get("CommunityUser_SiteManagerContexts");
					exstingSiteManagerContext = exstingSiteManagerContext == null ? new ArrayList<String>() : exstingSiteManagerContext;
				}
				Item.Operation op = item.getOperation();
				switch (op) {
				case Add:
					if (item.getValue() instanceof List)
						exstingSiteManagerContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingSiteManagerContext.add((String)item.getValue());
					break;
				case Remove:
					if (item.getValue() instanceof List)
						exstingSiteManagerContext.removeAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingSiteManagerContext.remove((String)item.getValue());
					break;
				case Set:
					exstingSiteManagerContext.clear();
					if (item.getValue() instanceof List)
						exstingSiteManagerContext.addAll((List)item.getValue());
					else if (item.getValue() instanceof String)
						exstingSiteManagerContext.add((String)item.getValue());
					break;
				}
			}						
		}
		
		// Contexts are sent only when the resulting list is non-empty. If every context was
		// removed, or none were set, the field is left unset on the request.
		if(!Util.isEmpty(exstingUserContext)){
			MultiStringIn multiStringIn = new MultiStringIn(); 
			ArrayOfstring userContextArray = new ArrayOfstring();
			for(String userContext: exstingUserContext){
				userContextArray.addString(userContext);
			}
			multiStringIn.setValues(userContextArray);
			updateCommunityUser.setUserContexts(multiStringIn);
		}
				
		if(!Util.isEmpty(exstingSiteManagerContext)){
			MultiStringIn multiStringIn = new MultiStringIn(); 
			ArrayOfstring siteManagerContextArray = new ArrayOfstring();
			for(String siteManagerContext: exstingSiteManagerContext){
				siteManagerContextArray.addString(siteManagerContext);
			}
			multiStringIn.setValues(siteManagerContextArray);
			updateCommunityUser.setSiteManagerContexts(multiStringIn);
		}		
				
		// stub2016 starts as null, so the module must be connected before the request is sent.
		connectPersonnelManagement2016Module();
		
		// Each failure path marks every community user item failed and returns false. The specific
		// fault types are caught before the general Exception so their fault message can be
		// logged.
		try {
			stub2016.updateCommunityUser(updateCommunityUser);
		} catch (RemoteException e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage());
			setItemsFailed("Update CommunityUser failed. " + e.getMessage(), comminityUserItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), comminityUserItems);
			return false;
		} catch (IPersonnelManagement2016_UpdateCommunityUser_ApplicationFault_FaultMessage e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016));
			setItemsFailed("Update CommunityUser failed. " + e.getMessage() + ", fault message: " + getFaultMessage(stub2016), comminityUserItems);
			return false;
		}catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("Update CommunityUser failed. " + e.getMessage());
			setItemsFailed("Update CommunityUser failed. " + e.getMessage(), comminityUserItems);
			return false;
		}
		
		if(log.isDebugEnabled())
			log.debug("Exiting updateCommunityUser()...");
		
		return true;
	}
}
