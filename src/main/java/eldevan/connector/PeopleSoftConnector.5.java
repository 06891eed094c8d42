package eldevan.connector;

import connector.common.Util;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Request;
import eldevan.connector.peoplesoft.PeopleSoft;

@SuppressWarnings("rawtypes")
public class PeopleSoftConnector extends AbstractConnector {

    /**
     * Holds the request lists under the keys "removeRoleList", "modifyRoleList", "addRoleList",
     * "setRoleList" and "existRoleList".
     */
    private Map<String, List<String>> _validatedMap;
    private String KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls";
    private String KEY_RTE_CNTL_PROFILE = "RTE_CNTL_PROFILE";

    /**
     * Applies the requested role and route control changes to the user:
     * removals first, then modifications, then additions (including the
     * "set" list). The component interface is saved after each stage.
     *
     * @throws ConnectorException
     *
     */
    private void setRolesAndRouteControl(PeopleSoft.ComponentInterface ci, Request.Operation opr, String id)
            throws ConnectorException {
        // Each request list holds strings that processRolesAndRouteControl turns into maps of role
        // name to route control names. A missing or empty list skips its stage.
        final List<String> removeRoleAndRoutersList = _validatedMap.get("removeRoleList");
        if (log.isDebugEnabled()) {
             log.debug("remove role and routeControl " + removeRoleAndRoutersList);
        }
        PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName("Roles");
        try {
            if (!Util.isEmpty(removeRoleAndRoutersList)) {
                final List<Map<String, List<String>>> removeRolesMap = processRolesAndRouteControl(
                            removeRoleAndRoutersList);
                // remove role and remove route control
                final List<Long> roleIndexToBeDeleted = new ArrayList<Long>();
                for (Map<String, List<String>> removeRole : removeRolesMap) {
                    final Map<String, List<String>> removeRoleMap = removeRole;
                    removeRolesAndRouteControl(collection, removeRoleMap, roleIndexToBeDeleted);
                }
                // This save applies the route control deletions before role items are removed. The
                // second save applies the role deletions. The role indexes were collected before
                // anything was deleted, so they still refer to the same rows.
                saveCIAndGetHandle(ci, id);
                // remove role items
                deleteRoleORRouteControlItems(roleIndexToBeDeleted, collection);
                saveCIAndGetHandle(ci, id);
            }

            final List<String> modifyRoleAndRouters = _validatedMap.get("modifyRoleList");
            if (!Util.isEmpty(modifyRoleAndRouters)) {
                final List<Map<String, List<String>>> modifyRolesMap = processRolesAndRouteControl(
                        modifyRoleAndRouters);
                for (Map<String, List<String>> modifyRole : modifyRolesMap) {
                    final Map<String, List<String>> modifyRoleMap = modifyRole;
                    modifyRolesAndRouteControl(collection, modifyRoleMap, opr, id);
                }
                saveCIAndGetHandle(ci, id);
            }
            List<String> addRoleAndRouters = _validatedMap.get("addRoleList");
            List<String> setRoleAndRouters = _validatedMap.get("setRoleList");
            // The set list is merged only when an add list exists, so a set list on its own is
            // never applied. addAll changes the list held in _validatedMap, so later readers of
            // "addRoleList" see the merged entries.
            if (!Util.isEmpty(setRoleAndRouters) && null != addRoleAndRouters) {
            	addRoleAndRouters.addAll(setRoleAndRouters);
            }
            if (log.isDebugEnabled()) {
                 log.debug("add role list= " + addRoleAndRouters);
                 log.debug("set role list= " + setRoleAndRouters);
            }
            if (!Util.isEmpty(addRoleAndRouters)) {
                if (log.isDebugEnabled()) {
                     log.debug("add role and routeControl " + addRoleAndRouters);
                }
                // refresh the collection after earlier saves
                if (!Util.isEmpty(modifyRoleAndRouters) || !Util.isEmpty(removeRoleAndRoutersList)) {
                    // The collection is fetched again only when an earlier stage saved; otherwise
                    // the handle from the start is still used.
                    collection = ci.getCollectionPropertyByName("Roles");
                }
                final List<Map<String, List<String>>> addRolesMap = processRolesAndRouteControl(addRoleAndRouters);
                for (Map<String, List<String>> addRole : addRolesMap) {
                    final Map<String, List<String>> addRoleMap = addRole;
                     addRolesAndRouteControl(collection, addRoleMap, opr, ci, id);
                     // Each role is saved on its own, so a failure partway through leaves the
                     // roles before it already saved.
                     saveCIAndGetHandle(ci, id);
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                 log.debug("Excepiton in provisioning request " + e.getMessage());
            }
            // Every failure, including one raised by a save, is wrapped in ConnectorException.
            // Stages saved before the failure are not undone here.
            throw new ConnectorException(e);
        }
    }

    /**
     * Adds the requested route controls to the matching roles in the collection.
     *
     * @param collection
     * @param modifyRoleMap
     * @param opr
     * @param id
     *
     */
    private void modifyRolesAndRouteControl(PeopleSoft.DataCollection collection,
            Map<String, List<String>> modifyRoleMap, Request.Operation opr, String id) {
        String roleName = null;
        List<String> routeControlNames = null;
        if (log.isDebugEnabled()) {
             log.debug("Role with routeControl list which is requested " + modifyRoleMap);
        }
        // Null or empty role names are skipped. Every role item whose name matches gets the route
        // controls, so duplicate role rows are all changed.
        for (Map.Entry<String, List<String>> roleMap : modifyRoleMap.entrySet()) {
            roleName = roleMap.getKey();
            routeControlNames = roleMap.getValue();
            if (!Util.isEmpty(roleName)) {
                //Role collection
                final long roleCount = collection.getCount();
                //search the role which is requested
                for (int i = 0; i < roleCount; i++) {
                    final PeopleSoft.Item roleItem = collection.getItem(i);
                    final String roleAttrName = (String) roleItem.getPropertyByName("RoleName_1");
                    if (log.isDebugEnabled()) {
                         log.debug("Role assigned to user" + roleAttrName);
                    }
                    if (roleName.equals(roleAttrName)) {
                        if (log.isDebugEnabled()) {
                             log.debug("Role assigned to user which is requested" + roleAttrName);
                        }
                        addRouteControlToUser(routeControlNames, roleItem);
                    }
                }
            }
        }

    }

    /**
     * Remove Role and/or Route Control from user
     *
     * @param collection
     * @param currentMap
     * @param roleIndexToBeDeleted
     */
    private void removeRolesAndRouteControl(PeopleSoft.DataCollection collection,
            Map<String, List<String>> currentMap, List<Long> roleIndexToBeDeleted) {
        String roleName = null;
        List<String> routeControlNames = null;
        if (log.isDebugEnabled()) {
             log.debug("Role with routeControl list which is requested " + currentMap);
        }

        for (Map.Entry<String, List<String>> roleMap : currentMap.entrySet()) {
            roleName = roleMap.getKey();
            routeControlNames = roleMap.getValue();
            if (!Util.isEmpty(roleName)) {
                final long roleCount = collection.getCount();
                // search the role which is requested
                for (long i = 0; i < roleCount; i++) {
                    // Role indexes are only collected here and are deleted later by the caller, so
                    // the indexes read in this loop stay valid for every request map that shares
                    // roleIndexToBeDeleted. Route controls are different: they are deleted from
                    // the role's child collection straight away.
                    boolean deleteRole = false;
                    final PeopleSoft.Item roleItem = collection.getItem(i);
                    final String roleAttrName = (String) roleItem.getPropertyByName("RoleName_1");
                    if (log.isDebugEnabled()) {
                         log.debug("Role assigned to user" + roleAttrName);
                    }
                    if (roleName.equals(roleAttrName)) {
                        if (log.isDebugEnabled()) {
                             log.debug("Role assigned to user which is requested" + roleAttrName);
                        }
                        if (!Util.isEmpty(routeControlNames)) {
                            //used for removing route control from role
                            final List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
                            final PeopleSoft.DataCollection routeControlColl = roleItem.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);
                            final List<String> oldRolesList = _validatedMap.get("existRoleList");
                            // remove role if all its route controls are requested to be removed
                            deleteRole = isRemoveRoleWithRouteControl(oldRolesList, roleName, routeControlNames);
                            // get index of route controls which are requested to be removed
                            getRouteControlItemToRemove(routeControlColl, routeControlNames, indexOfItemsToBeDeleted);
                            deleteRoleORRouteControlItems(indexOfItemsToBeDeleted, routeControlColl);
                            if (deleteRole) {
                                roleIndexToBeDeleted.add(i);
                            }
                        } else {
                            //remove role in case no route control is requested
                            roleIndexToBeDeleted.add(i);
                        }
                    }
                }
            }
        }

    }

    /**
     * This method used to remove the item.
     *
     * @param indexOfItemsToBeDeleted : that store index of items
     * @param collection
     *
     */
    private void deleteRoleORRouteControlItems(List<Long> indexOfItemsToBeDeleted, PeopleSoft.DataCollection collection) {
        // Sort the list and delete from the bottom so indexes stay valid
        if (!indexOfItemsToBeDeleted.isEmpty()) {
            // Indexes are sorted in place (this changes the caller's list) and then reversed so
            // the highest index is deleted first; for [3, 1, 5], deleting 5, 3 and 1 in that order
            // leaves each remaining index pointing at the same item.
            Collections.sort(indexOfItemsToBeDeleted);
            Collections.reverse(indexOfItemsToBeDeleted);
            for (Long index : indexOfItemsToBeDeleted) {
                final boolean deleteItem = collection.deleteItem(index);
                if (deleteItem) {
                    if (log.isDebugEnabled()) {
                         log.debug("Item number " + index + " is deleted");
                    }
                } else {
                    // A failed deletion goes to errorHandler. The loop continues with the next
                    // index only if errorHandler returns.
                    errorHandler();
                }
            }
        }
    }

    /** 
     *
     * Method gets the items index to be deleted depens on Routecontrol ID
     * @param collection : Route control item
     * @param routeControlNames :
     * @param indexOfItemsToBeDeleted :
     *
     */
    private void getRouteControlItemToRemove(PeopleSoft.DataCollection collection, List<String> routeControlNames,
            List<Long> indexOfItemsToBeDeleted) {

        final long count = collection.getCount();
        for (String routeControlName : routeControlNames) {
            // Every item whose profile equals a requested name is recorded. Indexes are appended
            // in request order and are sorted only when they are deleted.
            for (long j = 0; j < count; j++) {
                final PeopleSoft.Item item = collection.getItem(j);
                final String rcName = (String) item.getPropertyByName(KEY_RTE_CNTL_PROFILE);
                if (routeControlName.equals(rcName)) {
                    indexOfItemsToBeDeleted.add(j);
                }
            }
        }

    }

    /**
     * This method used to return role item is to delete.
     *
     * @param oldRolesList : existing roles with their route controls
     * @param roleName  : role to be deleted
     * @param routeControlNames : routerCOntrol naem to be deleted 
     * @return deleteRole : remove role item from collection
     *
     */
    private boolean isRemoveRoleWithRouteControl(List<String>  oldRolesList, 
            String roleName, List<String> routeControlNames ) {
        boolean deleteRole = false;
        final List<String> modifyRolesList = _validatedMap.get("modifyRoleList");
        // With no existing-role list the result stays false, so the role keeps its item and only
        // the named route controls are removed.
        if (!Util.isEmpty(oldRolesList)) {
            final List<Map<String, List<String>>> removeRolesMaps = processRolesAndRouteControl(oldRolesList);
            for (Map<String, List<String>> removeRolesMap : removeRolesMaps) {
            	List<String> routeControlList = removeRolesMap.get(roleName);
                if (!Util.isEmpty(routeControlList)) {
                    // Both lists are sorted in place, so the caller's route control list is
                    // reordered as well. The role is marked for deletion only when the request
                    // names exactly the route controls the role already has, in any order.
                    Collections.sort(routeControlList);
                    Collections.sort(routeControlNames);
                    if (routeControlList.equals(routeControlNames)) {
                        if (!Util.isEmpty(modifyRolesList) && !(roleName + "::").contains(modifyRolesList.toString())) {
                            deleteRole = false;
                        } else {
                             deleteRole = true;
                        }
                        if (log.isDebugEnabled()) {
                             log.debug("The role  " + roleName + " which is deleted with route control.");
                        }
                    }
                }
            }
        }
        return deleteRole;
    }

    /**
     *  This method Roles and Route Control are added to collection
     *
     * @param collection
     * @param addRoleMap : role and route control  map
     * @param opType : operation type
     * @param ci : component interface
     * @param id : id of the user
     */
    private void addRolesAndRouteControl(PeopleSoft.DataCollection collection, Map<String, List<String>> addRoleMap,
            Request.Operation opType, PeopleSoft.ComponentInterface ci, String id) {
        String roleName = null;
        List<String> routeControlNames = null;
        if (log.isDebugEnabled()) {
             log.debug("Role with routeControl list which is requested " + addRoleMap);
        }
        for (Map.Entry<String, List<String>> roleMap : addRoleMap.entrySet()) {
            roleName = roleMap.getKey();
            routeControlNames = roleMap.getValue();
            if (Util.isNotNullOrEmpty(roleName)) {
                // Add new role to collection
                final PeopleSoft.Item newItem = collection.insertItem(0L);
                newItem.setPropertyByName("RoleName_1", roleName);
                saveCIAndGetHandle(ci, id);
                //refresh collection before adding route control
                collection = ci.getCollectionPropertyByName("Roles");
                if (log.isDebugEnabled()) {
                     log.debug("added new role" + roleName);
                }
                // add route control to new role
                modifyRolesAndRouteControl(collection, addRoleMap, opType, id);
            }
        }
    }
    /**
     * This method used to add route control code to 
     * the role inside roleUserView collection
     *
     * @param routeControlNames : route controlname list
     * @param roleItem : role item
     *
     */
    private void addRouteControlToUser(List<String> routeControlNames, PeopleSoft.Item roleItem) {
        int index = 0;
        if (!Util.isEmpty(routeControlNames)) {
            //Route control collection in role
            final PeopleSoft.DataCollection attrs = roleItem.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);
            for (String routeControlName : routeControlNames) {
                // Add new attribute for Route Control
                final PeopleSoft.Item routeAttr = attrs.insertItem(index);
                routeAttr.setPropertyByName(KEY_RTE_CNTL_PROFILE, routeControlName);
                index++;
                if (log.isDebugEnabled()) {
                     log.debug("Added Route Control " + routeControlName);
                }
            }
        }
    }

    /**
     * This method used to delete other attributes
     * with where clause placed in collection
     * <pre>
     *   "changedItems" : {
     *       "FieldName2":"KEY2",
     *       "FieldName4":"VALUE4",
     *       "FieldNameN":"VALUEn",
     *       ...
     *   }
     * </pre>
     *
     * @param collection = collection of a simple data type attribute, like
     * roles
     * @param removes = A little special as it uses a where style format,
     * specifying the Item Key. Example: In a collection list of Identity Types
     * ("IDTypes"), a remove operation may look like
     * new Remove(IDTypes,[{"IDType":"PPID"}])
     *
     */
    private boolean deleteItems(PeopleSoft.DataCollection collection, List<Map<String, Object>> removes)
            throws ConnectorException {
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: deleteItems() : START ");
        }
        // A null collection or a null list is rejected; an empty list deletes nothing and returns
        // true.
        if (null == collection) {
            throw new IllegalArgumentException("Collection is required.");
        }
        if (null == removes) {
            throw new IllegalArgumentException("List of removals is required.");
        }
        // Get the number of items already exist
        Boolean deleteItem = true;
        final List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
        final long countPropColl = collection.getCount();
        if (log.isDebugEnabled()) {
             log.debug("deleteItems() : Number of items already exist :" + countPropColl);
        }
        // Each map acts as a where clause; each key picks the first item whose value matches. A
        // key whose property is a collection recurses into the item with the nested list.
        for (Map<String, Object> map : removes) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                final String key = entry.getKey();
                if (log.isDebugEnabled()) {
                     log.debug("Deleting Field :" + key);
                }
                for (long count = 0; count < countPropColl; count++) {
                    Object itemProperty;
                    final PeopleSoft.Item item = collection.getItem(count);
                    final Object keyValue = map.get(key);
                    final PeopleSoft.PropertyInfo info = item.getPropertyInfoByName(key);
                    final boolean propIsCollection = info.isCollection();
                    if (propIsCollection) {
                        if (log.isDebugEnabled()) {
                             log.debug("Field : " + key + "is a collection");
                        }
                        final List<Map<String, Object>> childList = asList(keyValue);
                        // Recursively remove child objects of the collection
                        final boolean isItemDeleted = deleteItems(item.toDataCollection(), childList);
                        if (isItemDeleted) {
                            // A nested call returns true even when it found nothing to delete, so
                            // this stops the scan of the remaining items for this key.
                            break;
                        }

                    } else {
                        itemProperty = item.getPropertyByName(key);
                        // Object.equals decides the match, so the value type must agree with the
                        // property type; a string "1" never matches a numeric 1. Skipping indexes
                        // already taken lets repeated where clauses pick successive items: removes
                        // [{ID:"A"},{ID:"A"}] with "A" at items 0 and 2 yields indexes 0 and 2
                        // rather than 0 twice.
                        if (itemProperty.equals(keyValue) && !indexOfItemsToBeDeleted.contains(count)) {
                            if (log.isDebugEnabled()) {
                                 log.debug("Key :" + key + " to be deleted found on index " + count);
                            }
                            indexOfItemsToBeDeleted.add(count);
                            break;
                        }
                    }
                }
            }
        }
        // Sort the list and delete from the bottom so indexes stay valid
        if (!indexOfItemsToBeDeleted.isEmpty()) {
            Collections.sort(indexOfItemsToBeDeleted);
            Collections.reverse(indexOfItemsToBeDeleted);
            for (Long index : indexOfItemsToBeDeleted) {
                deleteItem = collection.deleteItem(index);
                if (deleteItem) {
                    if (log.isDebugEnabled()) {
                         log.debug("Item number " + index + " is deleted");
                    }
                } else {
                    errorHandler();
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                 log.debug("Items to be deleted were not found in collection " + collection);
            }
        }
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: deleteItems() : END ");
        }
        return deleteItem;
    }

    /**
     * This method used to add attribute values.
     * New collection items are always inserted at index 0.
     *
     * @param ci : item to set the value on
     * @param attrName : attribute or collection name
     * @param val : value to be add to collection
     */
    @SuppressWarnings("unchecked")
    private void addOrSetValue(PeopleSoft.Item ci, String attrName, Object val) throws ConnectorException {
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: addOrSetValue() : START ");
        }
        // Collection attributes take a list of maps and add one new item per map. Any other
        // attribute is set directly on ci.
        final PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);
        if (info.isCollection()) {
            final List vals = asList(val);
            final PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            for (Object current : vals) {
                final Map<String, Object> currentMap = (Map<String, Object>) current;
                if ("IDTypes".equals(attrName)) {
                    // Handle the IDTypes seperately since their structure is different
                    setIdentityType(collection.insertItem(0L), currentMap);
                } else {
                    // Each new item goes to index 0, so the input order ends up reversed: [m1, m2]
                    // leaves m2 at index 0 and m1 at index 1. Each field is set through a
                    // recursive call, so nested collections are built the same way.
                    PeopleSoft.Item newItem = collection.insertItem(0L);
                    for (Map.Entry<String, Object> entry : currentMap.entrySet()) {
                        final String name = entry.getKey();
                        final Object value = entry.getValue();
                        this.addOrSetValue(newItem, name, value);
                    }
                }
            }
        } else {
            setAttributeValue(ci, attrName, val, info);
        }
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: addOrSetValue() : END ");
        }
    }

    /**
     * This method used to update value in existing collection of Item
     *
     * @param ci : complete collection of an Item
     * @param attrName : name of attribute present in item's collection
     * @param val : value to be update
     */
    @SuppressWarnings("unchecked")
    private void updateValue(PeopleSoft.Item ci, String attrName, Object val) throws ConnectorException {
        // These are the email types present before any change. The check below for a missing type
        // uses this snapshot, not the collection as it grows.
        List<String> types = new ArrayList<>();
        final PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);
        if (info.isCollection()) {
            final List vals = asList(val);
            final PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            for (int i = 0; i < collection.getCount(); i++) {
                PeopleSoft.Item item = collection.getItem(i);
                String currentType = (String)item.getPropertyByName("EmailType");
                types.add(currentType);
            }
            for (Object current : vals) {
                final Map<String, Object> currentMap = (Map<String, Object>) current;
                PeopleSoft.Item newItem = collection.getItem(0L);
                if ("IDTypes".equals(attrName)) {
                    // Handle the IDTypes seperately since their structure is different
                    setIdentityType(newItem, currentMap);
                } else {
                    for (Map.Entry<String, Object> entry : currentMap.entrySet()) {
                        final String name = entry.getKey();
                        // Apart from IDTypes, only the EmailType entry drives any change;
                        // EmailAddress and PrimaryEmail are read from the same map when a type is
                        // handled.
                        if (null != name && name.equals("EmailType")) {
                            final Object value = entry.getValue();
                            // getCount is read on every pass, so an item inserted during the loop
                            // is included in the count.
                            for (int i = 0; i < collection.getCount(); i++) {
                                PeopleSoft.Item item = collection.getItem(i);
                                String currentType = (String)item.getPropertyByName("EmailType");
                                // Items whose type is null are skipped entirely.
                                if (null != currentType) {
                                    // An item with an empty type causes the whole map to be added
                                    // as a new item at index 0 of the parent collection, and the
                                    // scan stops there.
                                    if (currentType.isEmpty()) {
                                        addOrSetValue(ci, attrName, currentMap);
                                        break;
                                    } else if (currentType.equals(value)) {
                                        Object email = currentMap.get("EmailAddress");
                                        Object primaryEmail = currentMap.get("PrimaryEmail");
                                        updateValue(item, "EmailAddress", email);
                                        updateValue(item, "PrimaryEmail", primaryEmail);
                                    } else if (!types.contains(value)) {
                                        // The new item takes position i, ahead of the item
                                        // currently at that position. The scan then stops.
                                        PeopleSoft.Item itemToInsert = collection.insertItem(i);
                                        Object emailValue = currentMap.get("EmailAddress");
                                        Object primaryEmailValue = currentMap.get("PrimaryEmail");
                                        addOrSetValue(itemToInsert, "EmailAddress", emailValue);
                                        addOrSetValue(itemToInsert, "PrimaryEmail", primaryEmailValue);
                                        addOrSetValue(itemToInsert, "EmailType", value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            setAttributeValue(ci, attrName, val, info);
        }
    }

    /**
     *
     * This method used to set value to ID types collection
     *
     * @param idTypeItem
     * @param idType
     */
    private void setIdentityType(PeopleSoft.Item idTypeItem, Map<String, Object> idType) throws ConnectorException {
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setIdentityType() : START ");
        }
        // Only attribute items that already exist are updated, never created; unknown or null
        // attribute names are logged and skipped. A null Attributes list sets only IDType.
        final String type = (String) idType.get("IDType");
        idTypeItem.setPropertyByName("IDType", type);
        final PeopleSoft.DataCollection attrs = idTypeItem.getCollectionPropertyByName("Attributes");
        final List<Map<String, String>> attributesList = (List<Map<String, String>>) idType.get("Attributes");
        if (null != attributesList) {
            for (Map<String, String> attributesMap : attributesList) {
                final String attrName = attributesMap.get("AttributeName");
                final String attrValue = attributesMap.get("AttributeValue");
                if (attrName == null) {
                    if (log.isErrorEnabled()) {
                         log.error("ATTRNAME for ID TYPE " + type + " not specified");
                    }
                    continue;
                }
                // Run through the collection to find the matching attribute
                boolean attrFieldNameFound = false;
                final long fieldSetCount = attrs.getCount();
                for (int i = 0; i < fieldSetCount; i++) {
                    final PeopleSoft.Item currentAttr = attrs.getItem(i);
                    final String currentAttrName = (String) currentAttr.getPropertyByName("AttributeName");
                    if (attrName.equals(currentAttrName)) {
                        attrFieldNameFound = true;
                        currentAttr.setPropertyByName("AttributeValue", attrValue);
                        break;
                    }
                }
                if (!attrFieldNameFound && log.isErrorEnabled()) {
                     log.error("ATTRNAME " + attrName + " not found for ID TYPE " + idType);
                }
            }
        }
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setIdentityType() : END ");
        }
    }

    /**
     * This method used to set attribute value
     *
     * @param item : Item collection object
     * @param attrName : Attribute name
     * @param attrVal : attribute Value
     * @param propInfo :
     */
    private void setAttributeValue(PeopleSoft.Item item, String attrName, Object attrVal,
            PeopleSoft.PropertyInfo propInfo) throws ConnectorException {
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setAttributeValue() : START ");
        }
        final long attrType = propInfo.getType();
        // Translate incoming booleans according to the underlying attribute type code
        if (attrVal instanceof Boolean) {
            final boolean booleanVal = (Boolean) attrVal;
            if (0L == attrType) {
                if (log.isInfoEnabled()) {
                     log.info("Converting boolean to Y/N for attribute " + attrName);
                }
                attrVal = booleanVal ? "Y" : "N";
            } else if (2L == attrType) {
                if (log.isInfoEnabled()) {
                     log.info("Converting boolean to 0/1 for attribute " + attrName);
                }
                attrVal = booleanVal ? 1 : 0;
            }
        }
        // Date attribute: convert the incoming value to MM/dd/yyyy
        if (4L == attrType) {
            String JSON_DATE_FORMAT = "M/d/y H:m:s a z";
            String TO_DATE_FORMAT = "MM/dd/yyyy";
            Date dateVal = null;
            if (attrVal instanceof Date) {
                dateVal = (Date) attrVal;
            } else if (attrVal instanceof String) {
                SimpleDateFormat fromDateFormat = new SimpleDateFormat(JSON_DATE_FORMAT);
                try {
                    dateVal = fromDateFormat.parse((String) attrVal);
                } catch (ParseException pe) {
                    fromDateFormat = new SimpleDateFormat(TO_DATE_FORMAT);
                    try {
                        dateVal = fromDateFormat.parse((String) attrVal);
                    } catch (ParseException pe2) {
                        // Can't convert to understood format
                        throw new ConnectorException("Cound not parse date string '"
                                + attrVal + "' using " + JSON_DATE_FORMAT + " or " + TO_DATE_FORMAT);
                    }
                }
            }
            final SimpleDateFormat sdf = new SimpleDateFormat(TO_DATE_FORMAT);
            // Formatting uses the default time zone, so a string parsed with a zone can land on a
            // different calendar day. Single-digit month and day are zero-padded: month 3, day 7
            // becomes 03/07.
            attrVal = sdf.format(dateVal);
            if (log.isDebugEnabled()) {
                 log.debug("Converted date to: " + attrVal);
            }
        }

        item.setPropertyByName(attrName, attrVal);
        if (log.isDebugEnabled()) {
            // Password values are masked so they never reach the debug log.
            if (attrName.equalsIgnoreCase("Password") || attrName.equalsIgnoreCase("ConfirmPassword")) {
                 log.debug("Setting Non collection Attribute : " + attrName + " to ********");
            } else {
                 log.debug("Setting Non collection Attribute : " + attrName + " to " + attrVal);
            }
        }

        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setAttributeValue() : END ");
        }
    }

    /**
     *
     * Expand the simplified attributes
     *  - roles
     *  - ids
     *  - emails
     *
     * @param obj
     * @param ops
     */
    private void expandSimplifiedAttributes(Map<String, Object> obj,
            Map<String, HashMap<String, Item.Operation>> ops) {
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: expandSimplifiedAttributes() : START");
        }
        // The three expansions run in this fixed order on the same maps, so each one sees obj and
        // ops as the previous one left them.
        expandSimplifiedRolesAndRouteControl(obj, ops);
        expandSimplifiedIds(obj, ops);
        expandSimplifiedEmails(obj, ops);
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: expandSimplifiedAttributes() : END");
        }
    }

}
