package eldevan.connector;

import connector.common.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Item;
import eldevan.connector.Epic.webservices.core.CoreBindingStub;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserE;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;
import eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserStub;
import org.apache.axis2.AxisFault;

/**
 * EPICConnector supports EPIC EHR
 * 
 *
 */
public class EPICConnector extends AbstractConnector 
{
      
    	
	private Iterator<Map<String,Object>> iterator = null;
	
	 CoreBindingStub coreBinding = null;
	 PersonnelManagementStub stub2012 = null;
	 eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014 = null;
	 eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub stub2015 = null;
	 eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub stub2016 = null;
	 eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub stub2017 = null;
	 UserStub stubUser2011 = null;
	   /**
     * Helper method to extract given attribute from List 
     *
     * @param itemName - attribute to extract
     * @param itemsList - List of attributes
     * @return - Object containing the attribute from the provided list or null if not found
     */
    private Object getValue(String itemName, List<Item> itemsList) {
    
    	// The first item whose name matches ignoring case wins. Later duplicates are ignored.
    	for (Item item: itemsList) {
    		
    		if (item.getName().equalsIgnoreCase(itemName)) {
    			  			
    			return item.getValue();
    		}
    	}
    	
    	return  null;
    }
    
    
    /**
     * Helper method to extract given attribute from Map
     *
     * @param itemName - attribute to extract
     * @param itemsMap - Map of attributes
     * @return - Object containing the attribute from the provided map or null if not found
     */
    private Object getValue(String itemName, Map<String, Object> itemsMap) {
    	
    	// A null or empty itemName returns null without scanning. Otherwise the first key that
    	// matches ignoring case wins.
    	if (Util.isNotNullOrEmpty(itemName)) {
    		for (Map.Entry<String, Object> item : itemsMap.entrySet()) {
    	    	if (itemName.equalsIgnoreCase(item.getKey())) {
    	    		return item.getValue();
    	    	}
    	    }
    	}
    	
    	return null;
    }
    
    	   
    private IDType getIDType(String id) {
    	
    	IDType idType = new IDType();
    	idType.setID(id);
    	// Every id is sent with type "External", the same type the record-out readers filter on.
    	idType.setType("External");
    	
    	return idType;
    }
    
    
    
    private void processEmployeeDemographics(Map<String, String[]> employeeDemoGraphicsMap, UpdateUserE updateUserRequest) {
    	
    	ArrayOfEmployeeDemographics arrayOfEmployeeDemographics = new ArrayOfEmployeeDemographics();
		
		for (String index : employeeDemoGraphicsMap.keySet()) {
			
			EmployeeDemographics employeeDemographics = new EmployeeDemographics();
			employeeDemographics.setIndex(index);
			
			String[] demographicArray = employeeDemoGraphicsMap.get(index);
			
			// Every value array must hold at least three elements, for demographics 1 to 3. A
			// shorter array throws ArrayIndexOutOfBoundsException.
			employeeDemographics.setEmployeeDemographic1(demographicArray[0]);
			employeeDemographics.setEmployeeDemographic2(demographicArray[1]);
			employeeDemographics.setEmployeeDemographic3(demographicArray[2]);
			
			arrayOfEmployeeDemographics.addEmployeeDemographics(employeeDemographics);
		}
		
		updateUserRequest.setEmployeeDemographics(arrayOfEmployeeDemographics);	
    }
    
    
    
    private void processCustomUserDictionaries(Map<String, String> customDirMap, UpdateUserE updateUserRequest) {
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Entering processCustomUserDictionaries()...");
    	}
    	
    	if (customDirMap != null) {
    		ArrayOfIndexedString arrayOfIndexedString = new ArrayOfIndexedString();
        	
        	for (String key: customDirMap.keySet()) {
        		IndexedString indexedString = new IndexedString();
        		indexedString.setIndex(key);
        		indexedString.setValue(customDirMap.get(key));
        		
        		arrayOfIndexedString.addIndexedString(indexedString);
    		}
        	
        	updateUserRequest.setCustomUserDictionaries(arrayOfIndexedString);
    	}
    	
    
    	if (log.isDebugEnabled()) {
    		log.debug("Exiting processCustomUserDictionaries()...");
    	}
    }
    
    
    /**
     * @param externalIdMap - identifier type mapped to { identifier, isActive }
     * @param updateUserRequest
     */
    private void processExternalIdentifiers(Map<String, Object[]> externalIdMap, UpdateUserE updateUserRequest) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering processExternalIdentifiers()...");
    	}
		
		ArrayOfExternalIdentifier arrayOfExternalIdentifier = new ArrayOfExternalIdentifier();
		
		for (String key : externalIdMap.keySet()) {
			
			Object[] externalIdentifierValueArray = externalIdMap.get(key);
			
			ExternalIdentifier externalIdentifier = new ExternalIdentifier();
			externalIdentifier.setIdentifierType(key);
			
			String externalIdentifierId = otos(externalIdentifierValueArray[0]);
			externalIdentifier.setIdentifier(externalIdentifierId);
				
			boolean isActive = otob(externalIdentifierValueArray[1]);
			externalIdentifier.setIsActive(isActive);
			
			arrayOfExternalIdentifier.addExternalIdentifier(externalIdentifier);
		}
		
		updateUserRequest.setExternalIdentifiers(arrayOfExternalIdentifier);

    	if (log.isDebugEnabled()) {
    		log.debug("Exiting processExternalIdentifiers()...");
    	}
    }
    
    
    /**
     * @param updateUserRequest
     */
    private void processBlockStatus(UpdateUserE updateUserRequest, List<Item> items, 
	    Map<String, Object> userMap, ArrayOfItem arrayOfAllItems) {
		if (log.isDebugEnabled()) {
		    log.debug("Entering processBlockStatus()...");
		}

	// A BlockStatus item in Replace mode is appended to the shared item list, and that list is set
	// on the request. Later steps such as processContactComment append to it instead of
	// overwriting it.
	eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
		item.setName("BlockStatus");
		item.setMode("Replace");
		
		arrayOfAllItems.addItem(item);

		updateUserRequest.setItems(arrayOfAllItems);
		
		BlockStatus blockStatus = new BlockStatus();
		
		boolean isBlocked = otob(userMap.get("IsBlocked"));
		
		// An IsBlocked value in items overrides the one in userMap. If neither is present, or the
		// value is not recognised as true, the user is sent as not blocked.
		Object isBlockedObject = getValue("IsBlocked", items);
		isBlocked = (isBlockedObject != null) ? otob(isBlockedObject) : isBlocked;
		
		blockStatus.setIsBlocked(isBlocked);
		
		String blockReason = otos(getValue("BlockReason", items));
		
		// Reason and comment are set only when they are present as Strings. Non-String values are
		// logged by otos and then dropped.
		if (blockReason != null) {
			blockStatus.setReason(blockReason);
		}
		
		String blockComment = otos(getValue("BlockComment", items));
		
		if (blockComment != null) {
			blockStatus.setComment(blockComment);
		}
		
		updateUserRequest.setBlockStatus(blockStatus);
		
		if (log.isDebugEnabled()) {
		    log.debug("Exiting processBlockStatus()...");
		}
    }
    
    
    /** Process contact comment attribute.
     * 
     * @param updateUserRequest
     * @param contactComment - used unless options hold a ContactComment
     * @param options
     */
	private void processContactComment(UpdateUserE updateUserRequest, String contactComment,
			    Map<String, Object> options) {
	if (log.isDebugEnabled()) {
	    log.debug("Entering processContactComment()...");
	}
	
	// A ContactComment in options overrides the contactComment argument. A non-String option value
	// turns into null rather than falling back to the argument.
	if (options != null) {
	    Object contactCommentObject = getValue("ContactComment", options);
	    contactComment = (contactCommentObject != null) ? otos(contactCommentObject) : contactComment;
	}
	
	if (log.isDebugEnabled()) {
	    log.debug("ContactComment in processContactComment() " + contactComment);
	}
	
	eldevan.connector.Epic.webservices.personnelmanagement2012.Item item = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
	item.setMode("Replace");
	item.setName("ContactComment");

	// Items already on the request are kept, so a BlockStatus item added earlier is sent together
	// with ContactComment.
	ArrayOfItem arrayOfItems = updateUserRequest.getItems();

	if (arrayOfItems == null) {
	    arrayOfItems = new ArrayOfItem();
	}
	
	arrayOfItems.addItem(item);
	updateUserRequest.setItems(arrayOfItems);
	updateUserRequest.setContactComment(contactComment);
	
	if (log.isDebugEnabled()) {
	    log.debug("Exiting processContactComment()...");
	}
    }
    
	
	/** Object to String
	 * 
	 * @param o The object
	 * @return o as String, or null if o is null or not a String.
	 */
	private String otos(Object o) {
		String s = null;
		
		// Non-String values are not converted. They are logged and null is returned, so for
		// example an Integer 5 becomes null.
		if (null != o) {
			if (o instanceof String) {
				s = o.toString();	
			} else {
				log.warn(o.toString() + " must be of type String");
			}
		} 	
		
		return s;
	}
	
	/** Object to boolean
	 *  
	 * @param o The object
	 * @return true if o is true else false.
	 */
	private boolean otob(Object o) {
		boolean val = false;
		 
		if  (o != null) {
			// Non-Boolean values are compared to "true" ignoring case. "TRUE" gives true; "yes",
			// "1" and null give false.
			if (o instanceof Boolean) {
				val = (Boolean) o;
			} else { 
				val=o.toString().equalsIgnoreCase("true");
			}
		} 
		return val;
	}
    
	
	/**
     * Convert a list of strings to the web service array of strings type.
     * 
     * @param list List<String> to be converted.
     * @return the web service array of strings
     */
    private ArrayOfstring convertListToArrayOfString(List<String> list) {   	
    	ArrayOfstring arrayOfString = new ArrayOfstring();  
    	
    	// An empty or null list yields an empty ArrayOfstring, never null.
    	if (!Util.isEmpty(list)) {
    		for (String val : list) {
    		    arrayOfString.addString(val);
    		}
    	}
    	
    	return arrayOfString;	
    } 
	
    
    /**
     * Convert the web service array of strings to a list of strings. 
     *  
     * @param arrayOfString - web service array of strings.
     * @return a String of List.
     */
    private List<String> convertArrayOfStringToList(ArrayOfstring arrayOfString) {
    	List<String> convertedList = null;
	    String[] array = null;
	    
		if (arrayOfString != null) {
			array = arrayOfString.getString();
				
			// Returns null, not an empty list, when the input or its string array is null or
			// empty. Callers must check for null.
			if (array != null && array.length > 0) {
				convertedList = new ArrayList<String>();
					
				for (String val : array) {
				    convertedList.add(val);
				}
			}
		}

		return convertedList;
    } 
    
    
    /**
     * Convert generic objects to the web service ArrayOfIndexedRecordIn type
     * 
     * @param listOfObjects - A list of ids.
     * @return The web service ArrayOfIndexedRecordIn object
     */
    private ArrayOfIndexedRecordIn convertListToArrayOfIndexedRecordIn(List<String> listOfObjects) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertListToArrayOfIndexedRecordIn()...");
    	}
    	
    	ArrayOfIndexedRecordIn arrayOfIndexedRecordIn = new ArrayOfIndexedRecordIn(); 
		Integer index = 0;
		
		for(String entry : listOfObjects) {
			Integer integer = index++;
			IndexedRecordIn indexRecordIn = new IndexedRecordIn();
			indexRecordIn.setIdentifier(getIDType(entry));
			// Indexes are 1-based because index is incremented before it is written. For ["A",
			// "B"] the records get indexes "1" and "2".
			indexRecordIn.setIndex(index.toString());
			arrayOfIndexedRecordIn.addIndexedRecordIn(indexRecordIn);
			}
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Exiting convertListToArrayOfIndexedRecordIn()...");
    	}
    	
    	return arrayOfIndexedRecordIn;
    }
    
    
    /**
     * Collect the External ids of a web service ArrayOfIndexedRecordOut into a list.
     * 
     * @param loginDepartmentFilterList - the web service ArrayOfIndexedRecordOut object
     * @return a list of the External ids.
     */
    private Object convertArrayOfIndexedRecordOutToListOfIds(ArrayOfIndexedRecordOut loginDepartmentFilterList) {
		
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertArrayOfIndexedRecordOutToListOfIds()...");
    	}
    	
    	
		IDType[] idTypes = null;
	
		List<String> returnList = new ArrayList<String>();
			    
		// Never returns null; with no records or no External ids the list is empty. The type match
		// ignores case, and all External ids of a record are collected, e.g. two External ids on
		// one record give two entries.
		if (loginDepartmentFilterList != null) {
			IndexedRecordOut[] indexRecordOut = loginDepartmentFilterList.getIndexedRecordOut();

		    if (indexRecordOut != null && indexRecordOut.length >= 1) {
		    	for (IndexedRecordOut record : indexRecordOut) {
		    	    ArrayOfIDType arrayOfIDType = record.getIdentifiers();

		    	    if (arrayOfIDType != null) {
		    		   idTypes = arrayOfIDType.getIDType();

		    	       if (idTypes != null && idTypes.length >= 1) {
		    		      for (IDType idType : idTypes) {
		    		    	  
		    		         if ("External".equalsIgnoreCase(idType.getType())) {
		    		    		 returnList.add(idType.getID());
		    		         }
		    		       }
		    	       }
		    	    }
		    	}
	        }
		}
		
        if (log.isDebugEnabled()) {
        	log.debug("Exiting convertArrayOfIndexedRecordOutToListOfIds()...");
        }
    	
	return returnList;
    }
    
    
    private Object convertArrayOfIndexedRecordOutToList(ArrayOfIndexedRecordOut arrayOfIndexedRecordOut) {
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertArrayOfIndexedRecordOutToList()...");
    	}
    	
    	List<String> returnList = new ArrayList<>();
    	
    	if (arrayOfIndexedRecordOut != null) {
    		IndexedRecordOut[] indexRecordOutarray =  arrayOfIndexedRecordOut.getIndexedRecordOut();
    		
    		if (indexRecordOutarray != null && indexRecordOutarray.length >= 1) {
    			// Records without an External id are skipped, so the result can be shorter than
    			// the input array.
    			for (IndexedRecordOut indexRecordOut : indexRecordOutarray) {
					String attrValue = convertIndexedRecordOutToIDNameFormat(indexRecordOut);
				
					if (attrValue != null) {
						returnList.add(attrValue);
					
					}
    			}
    		}
    	}
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Exiting convertArrayOfIndexedRecordOutToList()...");
    	}
    	
		return returnList;
    	
    }
    
    
    /**
     * Conveniance method to convert a single indexed record out into a 
     * string of the form Id = <id> ; Name = <name>.
     * Where <id> and <name> are replaced by the proper values.
     * 
     * @param indexRecordOut - a web service IndexedRecordOut object
     * @return String - containing attributes and values, or null if there is no External id.
     */
    
    private String convertIndexedRecordOutToIDNameFormat(IndexedRecordOut indexRecordOut) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering convertIndexedRecordOutToIDNameFormat()...");
    	}
    	
		String id = "";
		String name = "";
		
		if (indexRecordOut != null) {
			ArrayOfIDType arrayOfIdType = indexRecordOut.getIdentifiers();

			if (arrayOfIdType != null) {
				IDType[] idTypeArray = arrayOfIdType.getIDType();

			    for (IDType idType : idTypeArray) {
						
					// Here the type match is case-sensitive, unlike the id-list reader. If several
					// identifiers share a type, the last one wins.
					if ("External".equals(idType.getType())) {
							id = idType.getID();
					} else if ("Name".equals(idType.getType())) {
							name = idType.getID(); 
					} 
			    }
			
				    // The result needs an External id; the name may be missing and then stays
				    // empty. External "123" with Name "Cardiology" gives "Id = 123 ; Name =
				    // Cardiology", and without a Name it gives "Id = 123 ; Name = ".
				    if (!Util.isEmpty(id)) {
					    return new StringBuilder().append("Id = ").append(id).append(" ; ").append("Name").append(" = ").append(name).toString();	
					} 
			}
		}
	
		if (log.isDebugEnabled()) {
			log.debug("Exiting convertIndexedRecordOutToIDNameFormat()...");
		}
		    return null;
    }
      
	    /**
	     * Compares the current exception message with the one provided by the user,
	     * returns true if we find a match else returns false
	     * 
	     * @param t - Throwable to be scanned
	     * @param message - Message to be searched in Throwable
	     * @return true if the given message exists in Throwable else returns false
	     */
	    private boolean compareExceptionMessage(Throwable t, String message) {
	    
	    	// The match is a case-insensitive substring test. A throwable with no message never
	    	// matches.
	    	if (t.getMessage() != null && t.getMessage().toLowerCase().contains(message.toLowerCase())) {
	    		
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    
	    
	    /**
	     * Compares the current fault message with the array of msgs, returns true if 
	     * message matches else returns false.
	     * 
	     * @param faultMessage - web service fault message to be compared
	     * @param messages - Array of Messages to be searched in faultMessage
	     * @return true if any message from array matches faultMessage 
	     */
	    private boolean compareFaultMessage(String faultMessage, String[] messages) {
	    
	    	for (String message : messages) {
				// Only faultMessage is upper-cased, so each entry in messages must already be
				// upper case to match. A null faultMessage never matches.
				if (faultMessage != null && faultMessage.toUpperCase().contains(message)) {
		        	return true;
		        }
			}
	    	
	    	return false;
	    }
    
	    
	    @Override
	    public void close() {
	    	if (log.isDebugEnabled()) {
	    		log.debug("Entering close()...");
	    	}
	    	
	    	// Each stub is cleaned up on its own. A cleanup fault is only logged, so one failing
	    	// stub does not stop the others from being released.
	    	if (stub2014 != null) {
	    		
	        	try {
					
	            	stub2014.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2014 client. " + e.getMessage());	
		        	}
				}
	        	
	    		// The field is cleared even when cleanup failed, so calling close a second time
	    		// skips this stub.
	    		stub2014 = null; 
	    	}
	    	
	    	if (stub2012 != null) {
		     	try {
					
		        	stub2012.cleanup();
		        	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2012 client. " + e.getMessage());	
		        	}
				}
	    		
	    		stub2012 = null; 
	    	}
	     	
	     	if (stub2015 != null) {
	     		
	        	try {
					
	            	stub2015.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2015 client. " + e.getMessage());	
		        	}
				}
	        	
	    		stub2015 = null; 
	    	}
     	
	     	if (stub2016 != null) {
	     		
	        	try {
					
	            	stub2016.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2016 client. " + e.getMessage());	
		        	}
				}
	        	
	    		stub2016 = null; 
	    	}
	     	
	     	if (stub2017 != null) {
	     		
	        	try {
					
	            	stub2017.cleanup();
	            	
				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
		        		log.warn("Failed to cleanup resources held by stub 2017 client. " + e.getMessage());	
		        	}
				}
	        	
	    		stub2017 = null; 
	    	}
	     	
	    	
	    	if (stubUser2011 != null) {
	    		
				try {
					
					stubUser2011.cleanup();

				} catch (AxisFault e) {
					
					if (log.isWarnEnabled()) {
						log.warn("Failed to cleanup resources held by stub User2011 client. " + e.getMessage());
					}
				}
				
				stubUser2011 = null;
			}
		
	     	// coreBinding has no cleanup call here; it is only dropped.
	     	coreBinding = null;
	     	
	    	if (log.isDebugEnabled()) {
	    		log.debug("Exiting close()...");
	    	}
	    }
    
	    
	    
    /**
	 * PagingIterator to help iterate values over all the pages
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {
		private Iterator<Map<String, Object>> _itc;
		private int _pageCount=0;
		
		/**
		 * The iterator state lives in the enclosing connector's iterator field, not in _itc. A
		 * page fetched in hasNext is therefore the one the connector sees.
		 */
		public PagingIterator(Iterator<Map<String,Object>> it){
			_itc = iterator;
		}
		
		@Override
		public boolean hasNext() {
			// When the current page is used up, the next page replaces the shared iterator.
			// hasNext returns false only when that new page is also empty.
			if (!iterator.hasNext()) {
				_pageCount++;
				if(log.isDebugEnabled()) log.debug("Reading next page: "+_pageCount);
				iterator = IterateNextPage(null);
				boolean hasNext = iterator.hasNext();
				return hasNext;
			}
			return iterator.hasNext();
		}
		
		@Override
		public Map<String, Object> next() {
			Map<String,Object> obj = iterator.next();
			if(log.isDebugEnabled()) log.debug("Returning object : "+obj.get("UserID"));
			// Each returned entry is removed from the underlying iterator, so the page does not
			// keep entries already handed out.
			if(null != obj) {
				this.remove();
			}
			return obj;
		}
		
		@Override
		public void remove() {
			iterator.remove();
		}
		
    	}
	    
}
