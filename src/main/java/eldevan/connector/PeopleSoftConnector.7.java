package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Request;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoft;

/**
 * PeopleSoft Connector <br>
 *
 * <p>
 * Manages PeopleSoft user profiles and their role assignments through a PeopleSoft Component
 * Interface.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PeopleSoftConnector extends AbstractConnector {
    // Role lists from the last validation, keyed addRoleList, removeRoleList, existRoleList,
    // modifyRoleList and setRoleList.
    private Map<String, List<String>> _validatedMap;
    private Class<?> _oAPI;
    // Peopletool version
    private String _peopleSoftVersion;

    private PeopleSoft.ComponentInterface _ci;

    // Collects the attributes of created users; createMap adds to it and returns it.
    private Map<String, Object> mapAttVal;

    // function to update an identity given a ci and id
    @Override
    public Result update(String id, List<Item> items) throws ConnectorException,
            ObjectAlreadyExistsException, UnsupportedOperationException {

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update(): START");
        }

        Result result = new Result(Result.Status.Committed);
        HashMap<String, HashMap<String, Item.Operation>> options = new HashMap<String, HashMap<String, Item.Operation>>();
        List<String> oldRoleList = null;
        try {
            // A null _oAPI means no connection yet; configure, connect and CI setup run only then,
            // and close() in finally ends every call.
            if (null == _oAPI) {
                configure(objectType, config);

                Method method = connectToServer();

                initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
            }

            LoggerUtil.setOperation(LoggerUtil.opModify);

            // read roles of user before update
            Map<String, Object> obj = read(id);

            Object roleList = obj.get("roleNames");

            // Only a List value is used as the old roles; any other value leaves oldRoleList null,
            // which validation treats as no roles.
            if (roleList != null && roleList instanceof List) {
                oldRoleList = new ArrayList();
                oldRoleList = (List) roleList;
            }

            if (items != null) {
                String identityAttr = schema.getIdentityAttribute();
                Map<String, Object> map = attributesToMap(items, options, identityAttr, id,
                        oldRoleList, Request.Operation.Update);
                updateMap(map, options, id);
            }

            // read the object again
            obj = read(id);

            if (obj != null) {
                result.setObject(obj);
                if (log.isDebugEnabled()) {
                    log.debug("Refreshing identity done" + id);
                }
            }

        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("User to be updated with nativeID : " + id + " caught exception", e);
            }
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                // Connector errors are rethrown wrapped; other exceptions go through errorHandler
                // instead, unless a retry is chosen.
                throw new ConnectorException(e);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("User to be updated with nativeID : " + id + " caught exception", e);
            }
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                errorHandler(new ConnectorException(e));
            }
        } finally {
            close();
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update(): END");
        }

        return result;
    }

    // function to set the password
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
            Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: setPassword(): START");
        }

        Result result = new Result(Result.Status.Committed);
        try {
            Method method = null;

            if (null == _oAPI) {
                configure(objectType, config);

                method = connectToServer();

                initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
            }

            // The password is only set when no current password is given.
            if (currentPassword == null || currentPassword.isEmpty()) {
                String identityAttr = schema.getIdentityAttribute();
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(identityAttr, id);

                // A version such as "8.55.10" is cut to its first two parts, "8.55", and parsed as
                // 8.55; "8.6" parses as 8.6, which also passes the 8.55 check below. The version
                // string needs at least two dot-separated parts, or indexing [1] throws and the
                // outer catch reports it as a failed password set.
                String[] versionArray = _peopleSoftVersion.split("\\.");
                double peopletoolVersion = 0;
                if (!Util.isEmpty(versionArray)) {
                    String peopleSoftBaseVersion = versionArray[0] + '.' + versionArray[1];
                    peopletoolVersion = Double.parseDouble(peopleSoftBaseVersion);
                }

                if ((peopletoolVersion >= 8.55) && (null != _ci)) {
                    // Use the CHANGE_PWD_BTN property when the CI has it, otherwise fall back to
                    // the ChangePassword property.

                    try {
                        _ci.getPropertyInfoByName("CHANGE_PWD_BTN"); // checks that the CI has this property

                        map.put("CHANGE_PWD_BTN", "Y");// enable change password Option
                        // checkbox

                        if (log.isDebugEnabled()) {
                            log.debug("Set Password operation is using CHANGE_PWD_BTN property for user: " + id);
                        }

                    } catch (ConnectorException e) {

                        // The fallback depends on the exact text of the exception message. Any
                        // other lookup failure is rethrown. If ChangePassword is also missing,
                        // that exception goes to the outer catch.
                        if (e.toString().contains("Could not find property info for:")) {

                            // As the property is not found, use the ChangePassword property
                            _ci.getPropertyInfoByName("ChangePassword");

                            map.put("ChangePassword", "Y"); // enable change password Option
                                                                                // checkbox
                            if (log.isDebugEnabled()) {
                                log.debug("Set Password operation is using ChangePassword property for user: " + id);
                            }
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error("User to be password set with nativeID : " + id + " caught exception", e);
                            }
                            throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
                        }
                    }
                }

                map.put("Password", newPassword);
                map.put("ConfirmPassword", newPassword);
                updateMap(map, null, id);
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("User to be password set with nativeID : " + id + " caught exception", e);
            }

            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("User to be password set with nativeID : " + id + " caught exception", e);
            }

            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
            }
        } finally {
            close();
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: setPassword(): END");
        }

        return result;
    }

    // function to create an identity using ci and id
    private Map<String, Object> createMap(Map<String, Object> attsCIMap, String id)
            throws ObjectAlreadyExistsException, ConnectorException {

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: createMap() : START");
        }

        if (null == attsCIMap) {
            throw new ConnectorException("No Data (Attribute - value pairs) for creating user profile");
        }

        // iterating attsCIMap to expand linked attributes
        expandSimplifiedAttributes(attsCIMap, null);

        try {

            // Put in before the CI create so the returned map holds every requested attribute.
            mapAttVal.putAll(attsCIMap);

            // real interactive mode
            _ci.setInteractiveMode(true);

            // enable history items
            _ci.setGetHistoryItems(true);

            _ci.setEditHistoryItems(true);

            // 1. get the create keys of the CI
            PeopleSoft.PropertyInfoCollection createKeys = _ci.getCreateKeyInfoCollection();

            // 2. search the values in map and populate if required.
            setKeyValues(createKeys, attsCIMap, false, true);

            // 3. call ComponentInterface.Create(), reporting any errors encountered
            boolean createUser = _ci.create();

            if (createUser == false) {
                errorHandler();
            }

            // 4. set the remaining attributes on the new user
            Boolean addAttributes = modAttributesValue(attsCIMap, null, Request.Operation.Create, id);

            // on failure return null
            if (addAttributes == null || addAttributes == false) {
                return null;
            }

        } catch (ConnectorException e) {
            errorHandler(e);
        } finally {
            // Runs on success and failure so the next operation starts from a reset CI.
            resetCI();
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: createMap() : END");
        }

        return mapAttVal;
    }

    // Returns Map of role list's after validations
    private Map<String, List<String>> getValidatedRoleList(List<Item> items, List<String> oldRoleList, Request.Operation opr) {
        List<String> addRoleList = new ArrayList<String>();
        List<String> removeRoleList = new ArrayList<String>();
        List<String> modifyRoleList = new ArrayList<String>();
        List<String> setRoleList = new ArrayList<String>();
        List<String> addListToValidate = null;
        if (null == oldRoleList) {
            oldRoleList = new ArrayList<String>();
        }
        createRoleLists(items, addRoleList, removeRoleList, oldRoleList, setRoleList, opr);
        // print all role lists
        if (log.isDebugEnabled()) {
            log.debug("Role lists before validation.......");
            log.debug("Add role list is " + addRoleList);
            log.debug("Remove role list is " + removeRoleList);
            log.debug("Old role list is " + oldRoleList);
            log.debug("set role list is " + setRoleList);
            log.debug("modify role list is " + modifyRoleList);
        }
        // The modify list is still empty here; it is filled only after validation.
        addListToValidate = getModifiedAddList(addRoleList, setRoleList);

        // Validation runs on the add list joined with the set list, but the modify split below
        // uses only addRoleList.
        validateRoleLists(addListToValidate, removeRoleList, oldRoleList);
        // print all role lists
        if (log.isDebugEnabled()) {
            log.debug("Role lists after validation.......");
            log.debug("Add role lis is " + addRoleList);
            log.debug("Remove role lis is " + removeRoleList);
            log.debug("Old role list is " + oldRoleList);
            log.debug("set role list is " + setRoleList);
            log.debug("modify role list is " + modifyRoleList);
        }
        createModifyRoleList(addRoleList, modifyRoleList, oldRoleList);

        // _validatedMap is a field, so each call overwrites these five keys in the same map rather
        // than building a new one.
        _validatedMap.put("addRoleList", addRoleList);
        _validatedMap.put("removeRoleList", removeRoleList);
        _validatedMap.put("existRoleList", oldRoleList);
        _validatedMap.put("modifyRoleList", modifyRoleList);
        _validatedMap.put("setRoleList", setRoleList);
        return _validatedMap;
    }

    // Returns addlist by adding addlist and setlist as assign operation on role is add in PeopleSoft
    public List<String> getModifiedAddList(List<String> addRoleList, List<String> setRoleList) {
        List<String> addListToValidate = new ArrayList<String>();
        // The set list is joined only when the add list is also non-empty; otherwise only the add
        // list is returned, possibly empty.
        if (!Util.isEmpty(addRoleList) && !Util.isEmpty(setRoleList)) {
            addListToValidate.addAll(addRoleList);
            addListToValidate.addAll(setRoleList);
        } else if (!Util.isEmpty(addRoleList)) {
            addListToValidate.addAll(addRoleList);
        }
        return addListToValidate;
    }

    // Moves added roles whose role name is already assigned into the modify list
    public void createModifyRoleList(List<String> addRoleList, List<String> modifyRoleList, List<String> oldRoleList) {
        if (!Util.isEmpty(oldRoleList) && !Util.isEmpty(addRoleList)) {
            for (String addRoleName : addRoleList) {
                String roleName = getRoleNameFromValue(addRoleName);
                for (String oldRoleRouteCntlName : oldRoleList) {
                    String oldRoleName = getRoleNameFromValue(oldRoleRouteCntlName);
                    if (roleName.equals(oldRoleName)) {
                        modifyRoleList.add(addRoleName);
                        break;
                    }

                }

            }
            if (!Util.isEmpty(modifyRoleList)) {
                addRoleList.removeAll(modifyRoleList);
            }
        }
    }

    // Returns the part before the first "::", e.g. "ADMIN::RC1" gives "ADMIN"; a value without
    // "::" comes back unchanged.
    public String getRoleNameFromValue(String roleRouteControlName) {
        String roleName = roleRouteControlName;
        if (roleName.contains("::")) {
            roleName = roleName.substring(0, roleName.indexOf("::"));
        }
        return roleName;
    }

    // Validate each role
    private void validateRoleLists(List<String> addRoleList, List<String> removeRoleList, List<String> oldRoleList)
            throws ConnectorException {

        String error = null;

        if (!Util.isEmpty(addRoleList)) {

            // iterate add role list,
            for (String roleNameToAdd : addRoleList) {

                // if addrole list contains only role(no role route control)
                if (!roleNameToAdd.contains("::")) {
                    String addRolesString = addRoleList.toString();
                    // The check runs on the list's toString, e.g. "[R1, R1::RC1]" contains "R1::",
                    // so assigning both a bare role and one of its role::route control values in
                    // one request is rejected.
                    if (addRolesString.contains(roleNameToAdd + "::")) {
                        error = "Error: Invalid Request: Duplicate assignments.\nPossible Causes: You are trying to assign role and role::route control, which includes common role.\nPossible Solution: If you want to assign only role you can choose only role from entitlements or "
                                + "if you want to assign role along with route control you can use role::routecontrol from entitlements.";
                    }
                }
                // and if we are modifying user...
                if (!Util.isEmpty(oldRoleList)) {

                    // check for add role list in old role list.
                    if (oldRoleList.contains(roleNameToAdd)) {
                        error = "Error: Invalid Request: Duplicate assignments.\nPossible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\nPossible Solution: Check your request and"
                                + " assign appropriate role or role::routecontrol.";
                    } else if (oldRoleList.toString().contains(roleNameToAdd + "::")) {
                        error = "Error: Invalid Request: Duplicate assignments.\nPossible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\nPossible Solution: Check your request and"
                                + " assign appropriate role or role::routecontrol.";
                    }
                }
                if (!Util.isEmpty(removeRoleList)) {
                    // Check  for add role list in remove role list
                    if (removeRoleList.contains(roleNameToAdd)) {
                        error = "Error: Invalid Request\nPossible Causes: You are trying to assign and remove same role or role::routecontrol in single request.\nPossible Solution: Check your request and update assignments.";
                    } else if (removeRoleList.toString().contains(roleNameToAdd + "::")) {
                        error = "Error: Invalid Request\nPossible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\nPossible Solution: Check your request and update assignments.";
                    } else if (roleNameToAdd.contains("::")) {
                        // Adding "R1::RC1" while removing plain "R1" in the same request is
                        // rejected.
                        for (String removeRole : removeRoleList) {
                            if (!removeRole.contains("::")
                                    && removeRole.toString().contains(
                                            roleNameToAdd.substring(0, roleNameToAdd.indexOf("::")))) {
                                error = "Error: Invalid Request\nPossible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\nPossible Solution: Check your request and update assignments.";
                            }
                        }
                    }
                }
            }
        }
        // check that every role to remove is assigned to the user
        if (!Util.isEmpty(removeRoleList) && !Util.isEmpty(oldRoleList)) {
            for (String roleNamesToRemove : removeRoleList) {
                if (!oldRoleList.contains(roleNamesToRemove)) {
                    error = "Error: Invalid Request\nPossible Causes: You are trying to remove role or role::routecontrol which is not assigned to user.\nPossible Solution: Check your request and update assignments.";
                }
            }
        }

        // Each failing check overwrites error, so only the message from the last failing check is
        // thrown.
        if (Util.isNotNullOrEmpty(error)) {
            throw new ConnectorException(error);
        }

    }

    // separate roles, constructs list separately and returns roleMap for further validation
    private Map<String, Object> createRoleLists(List<Item> items, List<String> addRoleList, List<String> removeRoleList,
            List<String> oldRoleList, List<String> setRoleList, Request.Operation opr) {

        int sizeOfItems = null != items ? items.size() : 0;
        Map<String, Object> roleMap = new HashMap<String, Object>();
        int count = 0;
        boolean isAddAttribute = false;
        boolean isSetAttribute = false;

        if (null != items && sizeOfItems > 0) {
            for (Item item : items) {
                // attributes to be added/removed to server
                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                String attributeName = item.getName();

                // Only roleNames items are sorted into lists; all other attributes are ignored
                // here.
                if (attributeName.equals("roleNames")) {
                    switch (op) {
                    case Add: {
                        // Add and Set on roleNames exclusive of each other in either order; Remove
                        // may be combined with either.
                        if (isSetAttribute) {
                            throw new ConnectorException("Set and Add request for same attribute not supported.");
                        }

                        isAddAttribute = true;
                        populateList(addRoleList, value);
                        break;
                    }
                    case Remove: {
                        populateList(removeRoleList, value);
                        break;
                    }
                    case Set: {
                        if (isAddAttribute) {
                            throw new ConnectorException("Set and Add request for same attribute not supported.");
                        }

                        isSetAttribute = true;
                        // a set replaces all existing roles, so remove them once
                        if (count < 1) {
                            if (!Util.isEmpty(oldRoleList)) {
                                removeRoleList.addAll(oldRoleList);
                            }
                            count++;
                        }
                        populateList(setRoleList, value);
                        break;
                    }
                    default:
                        throw new ConnectorException("Unknown operation for " + item.getName() + ": " + item.getOperation());
                    }
                } // attributename check done.
            } // end for loop
        }// end null item check

        // A create has no roles to replace, so add and remove together are refused.
        if (opr == Request.Operation.Create) {
            if (!Util.isEmpty(addRoleList) && !Util.isEmpty(removeRoleList)) {
                throw new ConnectorException(
                        "Add and remove operation for same attribute is not suppororted for create operation.");
            }
        }
        if (!Util.isEmpty(addRoleList)) {

            roleMap.put("addRoleList", addRoleList);
        }

        if (!Util.isEmpty(removeRoleList)) {
            roleMap.put("removeRoleList", removeRoleList);
        }

        return roleMap;
    }

    // function to populate value in list
    private void populateList(List<String> list, Object value) {
        List<String> tempList = new ArrayList<String>();
        // for role name
        if (null != value) {
            if (value instanceof String) {
                tempList.add((String) value);
            } else if (value instanceof List) {
                tempList.addAll(((List) value));
            }

            if (log.isDebugEnabled()) {
                log.debug("Temporary list to add is " + tempList);
            }
            list.addAll(tempList);
            if (log.isDebugEnabled()) {
                log.debug("Finally the list to be returned is " + list);
            }

        }
    }

    // function to convert the attributes to map
    private Map<String, Object> attributesToMap(List<Item> items,
            HashMap<String, HashMap<String, Item.Operation>> options, String identityAttr, String nativeId,
            List<String> oldRoleList, Request.Operation opr) throws ConnectorException {

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: attributesToMap() : START");
        }

        Map<String, Object> map = null;
        Item.Operation updateOp;

        if (null != items && !items.isEmpty()) {
            map = new HashMap<String, Object>();
            for (Item item : items) {
                String attrName = item.getName();
                Object value = item.getValue();

                // This is an exact, case-insensitive match on the literal name "*password*", not a
                // wildcard.
                if (attrName.equalsIgnoreCase("*password*")) {
                    attrName = "password";
                }

                // Using this map to store the values(map)
                if (map.get(attrName) == null) {
                    map.put(attrName, value);
                } else {
                    List tempMap = new ArrayList();
                    Object tempAllValue = map.get(attrName);
                    List<String> valueFromMap = asList(tempAllValue);
                    for (Object eachValue : valueFromMap) {
                        if (eachValue instanceof List) {
                            ArrayList eachValueArray = (ArrayList) eachValue;
                            for (Object singleValue : eachValueArray) {
                                tempMap.add((String) singleValue);
                            }
                        } else {
                            tempMap.add((String) eachValue);
                        }
                    }
                    tempMap.add(value);
                    map.put(attrName, tempMap);
                }

                // Use this list to store the operations(map of Map)
                updateOp = mapOperation(item);

                // options maps attribute name to value text to operation; a repeated value keeps
                // the operation of its last item.
                HashMap<String, Item.Operation> mapForSingleEntity = new HashMap<String, Item.Operation>();
                mapForSingleEntity.put(value.toString(), updateOp);
                if (options.get(attrName) == null) {
                    options.put(attrName, mapForSingleEntity);
                } else {
                    HashMap<String, Item.Operation> mapForMultipleEntity = new HashMap<String, Item.Operation>();
                    mapForMultipleEntity.putAll(options.get(attrName));
                    mapForMultipleEntity.put(value.toString(), updateOp);
                    options.put(attrName, mapForMultipleEntity);
                }
            }

            // get name from map
            String existing = (String) map.get(identityAttr);

            // A differing identity value in the plan is only logged; the value from the plan is
            // kept.
            if (null != existing) {
                // check ID mismatch
                if (!existing.equals(nativeId) && log.isWarnEnabled()) {
                    log.warn("Native identity in plan (" + nativeId + ") does not match attribute (" + existing + ")");
                }
            }
            // add id from request to map
            else {
                // When the plan has no identity attribute, the request id is added so the CI can
                // find the user.
                map.put(identityAttr, nativeId);
                setOperation(identityAttr, nativeId, Item.Operation.Set);
            }
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: attributesToMap() : END");
        }

        // validate the role changes of the request
        getValidatedRoleList(items, oldRoleList, opr);

        // Null when items is null or empty.
        return map;
    }

    public Item.Operation getOperation(String attrName, Object value) {
        Object[] valueOp = getValueOp(attrName, value, false);
        // Null when no value/operation pair exists for the attribute and value.
        return null != valueOp ? (Item.Operation) valueOp[1] : null;
    }

    public void setOperation(String attrName, Object value, Item.Operation op) {
        getValueOp(attrName, value, true)[1] = op;
    }

    // Looks up the {value, operation} pair of an attribute value, creating it when asked
    private Object[] getValueOp(String attrName, Object value, boolean create) {
        Object[] valueOp = null;
        Map<String, List<Object[]>> opsMap = null;

        if (null != opsMap || create) {

            if (null == opsMap && create) {
                opsMap = new HashMap<String, List<Object[]>>();
            }

            List<Object[]> attrOps = opsMap.get(attrName);
            if (null == attrOps && create) {
                attrOps = new ArrayList<Object[]>();
                opsMap.put(attrName, attrOps);
            }

            if (null != attrOps) {
                for (Object[] attrOp : attrOps) {
                    if (attrOp[0].equals(value)) {
                        valueOp = attrOp;
                        break;
                    }
                }

                if (null == valueOp && create) {
                    valueOp = new Object[2];
                    valueOp[0] = value;
                    // A newly created pair starts as Set until the caller overwrites it.
                    valueOp[1] = Item.Operation.Set; // default
                    attrOps.add(valueOp);
                }
            }
        }

        return valueOp;
    }

    // function to get the operation
    private Item.Operation mapOperation(Item attrReq) throws ConnectorException {

        Item.Operation updateOp = Item.Operation.Set;

        Item.Operation op = attrReq.getOperation();
        switch (op) {
        case Add:
            updateOp = Item.Operation.Add;
            break;
        case Set:
            updateOp = Item.Operation.Set;
            break;
        case Remove:
            updateOp = Item.Operation.Remove;
            break;
        default:
            // Only Add, Set and Remove are accepted; any other operation throws.
            throw new ConnectorException("Unknown operation for " + attrReq.getName() + ": " + updateOp);
        }

        return updateOp;

    }

}
