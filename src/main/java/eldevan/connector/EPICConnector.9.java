package eldevan.connector;

import connector.common.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserE;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUserResponseE;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

public class EPICConnector extends AbstractConnector {
    private DateFormat epicDateFormat = new SimpleDateFormat(epicDateFormatString);

    private boolean skipUpdate = false;

    /**
     * Builds one UpdateUser request from all items and sends it. Each changed field is also listed
     * as a descriptor in arrayOfAllItems with mode Replace or Append. Returns false after marking
     * every item failed if the call throws, and true otherwise.
     */
    private boolean processUpdateUser(List<Item> items, String id, Map<String, Object> userMap, Result result) {
        if (log.isDebugEnabled())  log.debug("Entering processUpdateUser() for UserID " + id);
        UpdateUserE updateUserRequest = new UpdateUserE();
        UpdateUserResponseE updateUserResoponse = null;
        updateUserRequest.setUserID(id);
        // The user is looked up by its external ID, not by an internal one.
        updateUserRequest.setUserIDType("External");

        eldevan.connector.Epic.webservices.personnelmanagement2012.Item epicItem = null;

        boolean removeLinkedTemp = false;
        ArrayList<String> existingLinkedtempList = new ArrayList<String>();
        List<Item> lstLinkedTemplates = new ArrayList<Item>();

        List<Item> lstLinkedTemplateConfigItems = new ArrayList<Item>();
        boolean isLinkedTemplateItemSet = false;
        String defaultTemplate = null;
        int countOfLinkedTemp = 0;
        int initialCntOfLinkedTemp = 0;

        //Map for EmployeeDemographics Multi Valued Atribute
        Map<String, String[]> employeeDemographicsMap = null;

        boolean removeSubTemp = false;
        ArrayList<String> existingLinkedSubtempList = new ArrayList<String>();
        List<Item> lstSubLinkedTemplates = new ArrayList<Item>();
        int countOfSubTemp = 0;
        int initialCntOfSubTemp = 0;

        Map<String, List<String>> categoryReportGrouperMap = new HashMap<String, List<String>>();

        ArrayList<Item> UserRoleItems = new ArrayList<Item>();

        Map<String, Object[]> externalIdMap = null;
        boolean isExternalIdSetVisited = false;

        Map<String, String> customDirMap = null;
        boolean iscustomDiSetVisited = false;

        ArrayList<String> existingInBasketClassifications = null;

        Map<String, String> externalIdPasswordMap = new HashMap<String, String>();

        PersonName userComplexName = null;

        String contactComment = "Epic account modified by BranoBex Identity Management.";

        // This first pass counts the LinkedSubtemplateIDs and LinkedTemplateID items so that the
        // main loop knows which one is last. For example, three LinkedTemplateID items give
        // countOfLinkedTemp 3, and only the third adds the LinkedTemplatesConfig descriptor.
        for (Item item : items) {
            if (item.getName().equalsIgnoreCase("LinkedSubtemplateIDs")) {
                countOfSubTemp++;
            }
            if (item.getName().equalsIgnoreCase("LinkedTemplateID")) {
                countOfLinkedTemp++;
            }
        }
        // This collects one descriptor per changed field, naming the field and whether it is
        // replaced or appended. It is attached to the request just before sending.
        ArrayOfItem arrayOfAllItems = new ArrayOfItem();

        for (Item item : items) {
            // items without a value are skipped
            if(item.getValue() == null) {  
                continue;
            }
            epicItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            if (item.getName().equalsIgnoreCase("UserAlias")) {
                epicItem.setMode("Replace");
                epicItem.setName("UserAlias");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setUserAlias((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("SystemLoginID")) {
                epicItem.setMode("Replace");
                epicItem.setName("SystemLoginID");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setSystemLoginID((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("Name")) {
                epicItem.setMode("Replace");
                epicItem.setName("Name");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setName((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("EndDate")) {
                epicItem.setMode("Replace");
                epicItem.setName("EndDate");
                arrayOfAllItems.addItem(epicItem);
                String endDateString = null;
                // A Date is formatted with epicDateFormat and a String is passed through as given.
                // Any other type leaves the end date null.
                if (item.getValue() instanceof Date) {
                    Date endDate = (Date) item.getValue();
                    endDateString = epicDateFormat.format(endDate);
                } else if (item.getValue() instanceof String) {
                    endDateString = (String) item.getValue();
                }
                updateUserRequest.setEndDate(endDateString);
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("DefaultLoginDepartmentID")) {
                epicItem.setMode("Replace");
                epicItem.setName("DefaultLoginDepartmentID");
                arrayOfAllItems.addItem(epicItem);
                IDType idType = new IDType();
                idType.setID((String) item.getValue());
                idType.setType("External");
                updateUserRequest.setDefaultLoginDepartmentID(idType);
            } else if (item.getName().equalsIgnoreCase("LinkedSubtemplateIDs")) {
                lstSubLinkedTemplates.add(item);

                if (item.getOperation().equals(Item.Operation.Remove)) {
                    removeSubTemp = true;
                }

                // The pre-increment makes this true only on the last LinkedSubtemplateIDs item, so
                // one UserSubtemplateIDs descriptor is added however many items came in. The mode
                // is Append when the user has no current list and this last item is an Add. It is
                // Replace when the current list is non-empty. Any Remove among the items forces
                // Replace.
                if (countOfSubTemp == ++initialCntOfSubTemp) {
                    existingLinkedSubtempList = (ArrayList<String>) userMap.get("LinkedSubtemplateIDs");
                    if(existingLinkedSubtempList == null && item.getOperation().equals(Item.Operation.Add)){
                        epicItem.setMode("Append");
                    }else if(existingLinkedSubtempList != null && existingLinkedSubtempList.size() > 0) {
                        epicItem.setMode("Replace");    
                    }
                    if (removeSubTemp) {
                        epicItem.setMode("Replace");
                    }
                    epicItem.setName("UserSubtemplateIDs");
                    arrayOfAllItems.addItem(epicItem);    
                    existingLinkedSubtempList = null;                   
                }               
            } else if (item.getName().equalsIgnoreCase("LinkedTemplateID")) {
                lstLinkedTemplates.add(item);
                if (item.getOperation().equals(Item.Operation.Remove)) {
                    removeLinkedTemp = true;
                }
                // The same last-item rule applies to LinkedTemplateID. Setting
                // isLinkedTemplateItemSet stops the step after the loop from adding a second
                // LinkedTemplatesConfig descriptor.
                if (countOfLinkedTemp == ++initialCntOfLinkedTemp) {
                    existingLinkedtempList =  (ArrayList<String>) userMap.get("LinkedTemplateID");
                    if(existingLinkedtempList == null && item.getOperation().equals(Item.Operation.Add)){
                        epicItem.setMode("Append");
                    }else if(existingLinkedtempList != null && existingLinkedtempList.size() > 0) {
                        epicItem.setMode("Replace");    
                    }
                    if (removeLinkedTemp) {
                        epicItem.setMode("Replace");
                    }
                    epicItem.setName("LinkedTemplatesConfig");
                    arrayOfAllItems.addItem(epicItem);        
                    existingLinkedtempList = null;
                    isLinkedTemplateItemSet = true;
                }
            } else if (item.getName().equalsIgnoreCase("LinkedTemplateConfig")) {
                // LinkedTemplateConfig items add no descriptor of their own. They are combined
                // with the template IDs and the default template after the loop.
                lstLinkedTemplateConfigItems.add(item);
            } else if (item.getName().equalsIgnoreCase("DefaultLinkedTemplateID")) {
                // The default template is only recorded here, and it is used when the linked
                // template config is built.
                defaultTemplate = otos(item.getValue()); 
            } else if (item.getName().equalsIgnoreCase("UserRoles")) {
                UserRoleItems.add(item);
                epicItem.setName("UserRoleIDs");
                epicItem.setMode("Replace");
                arrayOfAllItems.addItem(epicItem);
            } else if (item.getName().equalsIgnoreCase("LinkedProviderID")) {
                epicItem.setName("LinkedProviderID");
                epicItem.setMode("Replace");
                arrayOfAllItems.addItem(epicItem);
                IDType idType = new IDType();
                idType.setID((String) item.getValue());
                idType.setType("External");
                updateUserRequest.setLinkedProviderID(idType);
            } else if (item.getName().equalsIgnoreCase("StartDate")) {
                epicItem.setMode("Replace");
                epicItem.setName("StartDate");
                arrayOfAllItems.addItem(epicItem);
                String startDateString = null;
                // The same Date-or-String rule as EndDate applies.
                if (item.getValue() instanceof Date) {
                    Date startDate = (Date) item.getValue();
                    startDateString = epicDateFormat.format(startDate);
                } else if (item.getValue() instanceof String) {
                    startDateString = (String) item.getValue();
                }
                updateUserRequest.setStartDate(startDateString);
            } else if (item.getName().equalsIgnoreCase("ReportGrouper1")) {
                epicItem.setMode("Replace");
                epicItem.setName("ReportGrouper1");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setReportGrouper1((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("ReportGrouper2")) {
                epicItem.setMode("Replace");
                epicItem.setName("ReportGrouper2");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setReportGrouper2((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("ReportGrouper3")) {
                epicItem.setMode("Replace");
                epicItem.setName("ReportGrouper3");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setReportGrouper3((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("Notes")) {
                // Notes are appended to the existing notes, while every other scalar field is
                // replaced.
                epicItem.setMode("Append");
                epicItem.setName("Notes");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setNotes((String) item.getValue());
            } else if (!skipUpdate && item.getName().equalsIgnoreCase("ContactComment")) {
                contactComment = otos(item.getValue()); 
            } else if (item.getName().equalsIgnoreCase("UserDictionaryPath")) {
                epicItem.setMode("Replace");
                epicItem.setName("UserDictionaryPath");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setUserDictionaryPath((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("LDAPOverrideID")) {
                epicItem.setMode("Replace");
                epicItem.setName("LDAPOverrideID");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setLDAPOverrideID((String) item.getValue());
            } else if (item.getName().equalsIgnoreCase("ContactDate")) {
                epicItem.setMode("Replace");
                epicItem.setName("ContactDate");
                arrayOfAllItems.addItem(epicItem);
                String contactDateString = null;
                // The same Date-or-String rule as EndDate applies.
                if (item.getValue() instanceof Date) {
                    Date contactDate = (Date) item.getValue();
                    contactDateString = epicDateFormat.format(contactDate);
                } else if (item.getValue() instanceof String) {
                    contactDateString = (String) item.getValue();
                }
                updateUserRequest.setContactDate(contactDateString);
            }//End ContactDate
            else if (item.getName().equalsIgnoreCase("InBasketClassifications")) {
                // The current classifications are loaded once, on the first such item, and only
                // that first item adds the descriptor. The list taken from userMap is changed in
                // place by every later item.
                if (existingInBasketClassifications == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Creating InBasketClassifications List with existing value");
                    }
                    existingInBasketClassifications = (ArrayList<String>) userMap.get("InBasketClassifications");
                    if (existingInBasketClassifications == null) {
                        existingInBasketClassifications = new ArrayList<String>();
                    }
                    epicItem.setMode("Replace");
                    epicItem.setName("InBasketClassifications");
                    arrayOfAllItems.addItem(epicItem);
                }
                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                ArrayList<String> temp = null;
                // Value must be a String or an ArrayList of Strings. Each Set clears the list, so
                // of several Set items only the last one's values remain, plus any later Add
                // items.
                switch (op) {
                    case Add:
                        if (value instanceof String) {
                            temp = new ArrayList<String>();
                            temp.add((String) value);
                        }
                        if (value instanceof List) {
                            temp = ((ArrayList<String>) value);
                        }
                        existingInBasketClassifications.addAll(temp);
                        break;
                    case Remove:
                        if (value instanceof String) {
                            temp = new ArrayList<String>();
                            temp.add((String) value);
                        }
                        if (value instanceof List) {
                            temp = ((ArrayList<String>) value);
                        }
                        existingInBasketClassifications.removeAll(temp);
                        break;
                    case Set:
                        if (value instanceof String) {
                            temp = new ArrayList<String>();
                            temp.add((String) value);
                        }
                        if (value instanceof List) {
                            temp = ((ArrayList<String>) value);
                        }
                        existingInBasketClassifications.clear();
                        existingInBasketClassifications.addAll(temp);
                        break;
                }
                // The request array is rebuilt after every item, so the request ends up holding
                // the result of all Add, Remove and Set items applied in order.
                ArrayOfstring arrayOfstring = new ArrayOfstring();
                String[] inBasketClassification = existingInBasketClassifications.toArray(new String[0]);
                arrayOfstring.setString(inBasketClassification);
                updateUserRequest.setInBasketClassifications(arrayOfstring);
            } else if (item.getName().startsWith("EmployeeDemographics_Index_")) {
                // The current demographics map is loaded once, on the first index item, and the
                // single EmployeeDemographics descriptor is added with it.
                if (employeeDemographicsMap == null) {
                    employeeDemographicsMap = userMap.get("EmployeeDemographics") == null ? new HashMap<String, String[]>() : (HashMap<String, String[]>) userMap.get("EmployeeDemographics");
                    epicItem.setMode("Replace");
                    epicItem.setName("EmployeeDemographics");
                    arrayOfAllItems.addItem(epicItem);
                }

                // only Add and Set put the entry (back) into the map
                switch (item.getOperation()) {
                    // Remove drops the entry keyed by the item's value and skips the put below.
                    // Operations other than Add, Remove and Set are ignored.
                    case Add:
                        break;
                    case Remove:
                        employeeDemographicsMap.remove(item.getValue());
                        continue;
                    // Unlike external identifiers, every Set clears the whole map. Only the last
                    // Set entry survives, together with any Add entries that come after it.
                    case Set:
                        employeeDemographicsMap.clear();
                        break;
                    default:
                        continue;
                }

                // The three sub-values come from sibling items with the same suffix. For example,
                // "EmployeeDemographics_Index_2" reads
                // "EmployeeDemographics_EmployeeDemographic1_2" through
                // "EmployeeDemographics_EmployeeDemographic3_2". An entry is a three-element array
                // keyed by the index item's value.
                String[] subAttr;
                subAttr = new String[3];
                subAttr[0] = (String)getValue(item.getName().replace("EmployeeDemographics_Index_",
                "EmployeeDemographics_EmployeeDemographic1_"), items);
                subAttr[1] = (String)getValue(item.getName().replace("EmployeeDemographics_Index_",
                "EmployeeDemographics_EmployeeDemographic2_"), items);
                subAttr[2] = (String)getValue(item.getName().replace("EmployeeDemographics_Index_",
                "EmployeeDemographics_EmployeeDemographic3_"), items);

                employeeDemographicsMap.put((String) item.getValue(), subAttr);

            } else if (item.getName().toLowerCase().startsWith("ExternalIdentifier_type".toLowerCase())) {
                // The current identifiers are loaded once, and a single ExternalIdentifiers
                // descriptor covers every identifier item.
                if (externalIdMap == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Getting map of Existing values from Manage system");
                    }
                    if (userMap.get("ExternalIdentifiers") == null) {
                        externalIdMap = new HashMap<String, Object[]>();
                    } else {
                        externalIdMap = (Map<String, Object[]>) userMap.get("ExternalIdentifiers");
                    }
                    epicItem.setMode("Replace");
                    epicItem.setName("ExternalIdentifiers");
                    arrayOfAllItems.addItem(epicItem);
                }
                // The name is lowercased before the replacement, so the sibling names are
                // lowercase apart from the inserted text. For example, "ExternalIdentifier_type_1"
                // gives "externalidentifier_id_1", "externalidentifier_isActive_1" and
                // "externalidentifier_password_1".
                String externalIdentifierIdItemName = item.getName().toLowerCase().replaceFirst("_type", "_id");
                String externalIdentifierItemIsActive =  item.getName().toLowerCase().replaceFirst("_type", "_isActive");
                String externalIdentifierItemPassword =  item.getName().toLowerCase().replaceFirst("_type", "_password");
                String externalIdentifierIdItemValue = otos(getValue(externalIdentifierIdItemName, items));
                boolean isActive = otob(getValue(externalIdentifierItemIsActive, items));
                String externalIdentifierItemPasswordValue = otos(getValue(externalIdentifierItemPassword, items));
                // Each map value is {id, isActive}, keyed by the identifier type taken from the
                // item's value.
                Object[] externalIdentifierValueArray = new Object[]{externalIdentifierIdItemValue, isActive};

                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                switch (op) {
                    case Add:
                        externalIdMap.put((String) value, externalIdentifierValueArray);
                        // Passwords are not part of the update request. They are collected here
                        // and sent in a separate call only after the main update returns without
                        // an exception.
                        if (externalIdentifierItemPassword != null) {
                            externalIdPasswordMap.put((String) value, externalIdentifierItemPasswordValue);
                        }
                        break;
                    case Remove:
                        externalIdMap.remove((String) value);
                        break;
                    case Set:
                        // Only the first Set item clears the map, so several Set items together
                        // form the complete new set. Add and Remove change the existing entries.
                        if (!isExternalIdSetVisited) {
                            externalIdMap.clear();
                            isExternalIdSetVisited = true;

                        }
                        externalIdMap.put((String) value, externalIdentifierValueArray);
                        if (externalIdentifierItemPassword != null) {
                            externalIdPasswordMap.put((String) value, externalIdentifierItemPasswordValue);
                        }
                        break;
                }
            } else if (item.getName().toLowerCase().startsWith("CustomUserDictionary_index".toLowerCase())) {
                // The current dictionaries are loaded once, and a single CustomUserDictionaries
                // descriptor covers every dictionary item.
                if (customDirMap == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Getting map of Existing values from Manage system");
                    }
                    if (userMap.get("CustomUserDictionaries") == null) {
                        customDirMap = new HashMap<String, String>();
                    } else {
                        customDirMap = (Map<String, String>) userMap.get("CustomUserDictionaries");
                    }
                    epicItem.setMode("Replace");
                    epicItem.setName("CustomUserDictionaries");
                    arrayOfAllItems.addItem(epicItem);
                }
                String custDirItemName = item.getName().toLowerCase().replaceFirst("_index", "_value");
                String custDirItemValue = otos(getValue(custDirItemName, items));
                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                switch (op) {
                    case Add:
                        customDirMap.put((String) value, custDirItemValue);
                        break;
                    case Remove:
                        customDirMap.remove((String) value);
                        break;
                    case Set:
                        // As with external identifiers, only the first Set clears the map, so all
                        // Set items together become the new full set of dictionaries.
                        if (!iscustomDiSetVisited) {
                            customDirMap.clear();
                            iscustomDiSetVisited = true;
                        }
                        customDirMap.put((String) value, custDirItemValue);
                        break;
                }
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("AuthenticationConfigurationID")) {
                epicItem.setMode("Replace");
                epicItem.setName("AuthenticationConfigurationID");
                arrayOfAllItems.addItem(epicItem);
                IDType idType = new IDType();
                idType.setID((String) item.getValue());
                idType.setType("External");
                updateUserRequest.setAuthenticationConfigurationID(idType);
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("IsActive")) {
                epicItem.setMode("Replace");
                epicItem.setName("IsActive");
                arrayOfAllItems.addItem(epicItem);
                boolean isActive = otob(item.getValue());
                updateUserRequest.setIsActive(isActive);
            } else if (item.getName() != null && (item.getName().equalsIgnoreCase("IsBlocked") || item.getName().equalsIgnoreCase("BlockReason") || item.getName().equalsIgnoreCase("BlockComment"))) {
                // The first of IsBlocked, BlockReason or BlockComment calls processBlockStatus
                // with the full item list. Later ones are skipped once the request has a block
                // status.
                if (updateUserRequest.getBlockStatus() == null) {
                    processBlockStatus(updateUserRequest, items, userMap, arrayOfAllItems);
                }
            } else if (item.getName() != null && item.getName().equalsIgnoreCase("Sex")) {
                epicItem.setMode("Replace");
                epicItem.setName("Sex");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setSex((String) item.getValue());
            }  if (item.getName() != null && item.getName().equalsIgnoreCase("UserPhotoPath")) {
                epicItem.setMode("Replace");
                epicItem.setName("UserPhotoPath");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setUserPhotoPath((String) item.getValue());
            }  if (item.getName() != null && item.getName().equalsIgnoreCase("ForceContactCreation")) {
                epicItem.setMode("Replace");
                epicItem.setName("ForceContactCreation");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setForceContactCreation(otob(item.getValue()));
            }  if (item.getName() != null && item.getName().equalsIgnoreCase("ProviderAtLoginOption")) {
                epicItem.setMode("Replace");
                epicItem.setName("ProviderAtLoginOption");
                arrayOfAllItems.addItem(epicItem);
                updateUserRequest.setProviderAtLoginOption((String) item.getValue());
            } else if (item.getName().startsWith("CategoryReportGrouper")) {
                List<String> catagoryReportGroupList = new ArrayList<String>();
                // The first item for a given grouper name starts from the user's current list in
                // userMap, keyed by the same name.
                if (!categoryReportGrouperMap.containsKey(item.getName())) {
                    catagoryReportGroupList = (List<String>) userMap.get(item.getName());
                    catagoryReportGroupList = catagoryReportGroupList == null ? new ArrayList<String>() : catagoryReportGroupList;
                }
                prepareCategoryReportGrouperList(catagoryReportGroupList, item);
                categoryReportGrouperMap.put(item.getName(), catagoryReportGroupList);
            } else if (item.getName().startsWith("UserComplexName_")) {
                // The complex name starts from the user's existing values once. Each
                // UserComplexName_ item then changes that same object.
                if (userComplexName == null) {
                   userComplexName =  prepareuserComplexNameObjectWithExistingValues(userMap);
                }
                prepareUserComplexNameObject(userComplexName, item);
            }
        } //for loop
        
        // Each collected map is written to the request only if at least one item touched it. An
        // untouched attribute is left out of the request.
        if (employeeDemographicsMap != null) {
            processEmployeeDemographics(employeeDemographicsMap, updateUserRequest);
        }
        if (externalIdMap != null) {
            processExternalIdentifiers(externalIdMap, updateUserRequest);
        }
        if (customDirMap != null) {
            processCustomUserDictionaries(customDirMap, updateUserRequest);
        }
        if(lstSubLinkedTemplates.size()>0){
            updateUserRequest.setUserSubtemplateIDs(processSubLinkedTemplates(lstSubLinkedTemplates, userMap));    
        }
        
        if (!UserRoleItems.isEmpty()) {
            updateUserRequest.setUserRoleIDs(processUserRoles(UserRoleItems, userMap));
        }
        // Its descriptor is added after the loop so that one UserComplexName entry covers all the
        // UserComplexName_ items.
        if(userComplexName != null){
            epicItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
            epicItem.setMode("Replace");
            epicItem.setName("UserComplexName");
            arrayOfAllItems.addItem(epicItem);
            updateUserRequest.setUserComplexName(userComplexName);
        }
        if (lstLinkedTemplates.size() > 0 || lstLinkedTemplateConfigItems.size() > 0 || defaultTemplate != null) {

            // This adds the descriptor when only LinkedTemplateConfig or DefaultLinkedTemplateID
            // items came in, and no LinkedTemplateID item did.
            if(!isLinkedTemplateItemSet){
                epicItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item();
                epicItem.setMode("Replace");
                epicItem.setName("LinkedTemplatesConfig");
                arrayOfAllItems.addItem(epicItem);   
            }
            updateUserRequest.setLinkedTemplatesConfig(prepareLinkedTemplateConfig(lstLinkedTemplates, lstLinkedTemplateConfigItems, userMap, defaultTemplate));
        }
        
        updateUserRequest.setItems(arrayOfAllItems); 
        if(!Util.isEmpty(categoryReportGrouperMap))
            processCategoryReportGrouper(categoryReportGrouperMap, updateUserRequest);
        // A contact comment is attached to every update unless skipUpdate is set. The default text
        // is used when no ContactComment item came in.
        if(!skipUpdate){
            if(log.isDebugEnabled()){
                log.debug("ContactComment in update operation "+contactComment);
            }
            processContactComment(updateUserRequest, contactComment,null);
        }

        // Both exception kinds mark every item failed with the error text and return false, so
        // nothing below runs after a failure.
        try {
            updateUserResoponse = updateUser(updateUserRequest);
        } catch (ConnectorException ex) {
            if (log.isErrorEnabled()) {
                log.error("Update User operation failed. Error :  " + ex.getDetailedError());
            }
            setItemsFailed("Update User operation failed. Error :  " + ex.getDetailedError(), items);
            return false;
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error("Update User operation failed. Error :  " + ex.getMessage());
            }
            setItemsFailed("Update User operation failed. Error :  " + ex.getMessage(), items);
            return false;
        }

        PersonnelManagementUpdateUser2Response updateResult = null;
        if (updateUserResoponse != null) {
            updateResult = updateUserResoponse.getUpdateUserResult();
        }
        // The messages are only logged and do not affect the returned value.
        if (updateResult != null) {
            String[] messages = updateResult.getMessages().getString();
            if (messages != null && log.isDebugEnabled()) {
                log.debug("Exit Update for All attributes , messages : " + messages);
            }
        }

        // The password call's messages are added to the caller's result. This step never runs when
        // the update call failed, because the method has already returned false.
        if (!externalIdPasswordMap.isEmpty()) {
            Result passwdResult = setUserExternalPasswords(externalIdPasswordMap, id);
            result.add(passwdResult.getMessages());
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting performUpdateUser()...");
        }
        return true;
    }

    
}
