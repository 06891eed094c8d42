package eldevan.connector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Request;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftConstants;

/**
 * Connector that reads and writes accounts through a PeopleSoft component interface (CI). Every
 * update loads the object into the shared CI, changes it, saves it, then resets the CI.
 */
public class PeopleSoftConnector extends AbstractConnector {

    /**
     * Attribute name in a request that is validated against the CI's "Roles" property info instead
     * of a property of its own name.
     */
    private String KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls";

    /**
     * Cached PeopleSoft Application.
     */
    private Class<?> _oAPI;

    /**
     * The component interface object.
     */
    private PeopleSoft.ComponentInterface _ci;

    /**
     * The Routing Control Component interface object.
     */

    private PeopleSoft.ComponentInterface _routeControlCI;

    /**
     * Map holding the attributes name and value
     */
    private Map<String, Object> mapAttVal;


    /**
     * Name of the active CI; setFindKeys(Filter) uses it as the key into _ciFindKeys.
     */
    private String _ciName;

    /**
     * Cache of find key names per CI name, so the CI's find key collection is read only once per
     * CI.
     */
    private Map<String, List<String>> _ciFindKeys;

    /**
     * Set by parseException when a find failure means the network is unreachable;
     * getNativeIdentifiers then gives up instead of splitting the search.
     */
    private boolean _isNetworkError;

    /**
     * A null input gives an empty list. Null entries are logged and dropped, so callers never see
     * a null statement.
     */
    private List<String> filterNullStatements(List<String> statements) {
        List<String> filteredList = new ArrayList<String>();
        if( null != statements ) {
            for ( String statement : statements ) {
                if( null == statement ) {
                    if( log.isWarnEnabled() )
                        log.warn("Found null partition statement in Peoplesoft configuration for this app skipping invalid parition...");
                } else
                    filteredList.add(statement);
            }
        }
        return filteredList;
    }

    /**
     * currentPartition is zero-based and shown one-based. For example ("user", 0, 4, "a-f") gives
     * "User partition 1 of 4. Statement = a-f".
     */
    private String getPartitionName(String type, int currentPartition, int total, String statement) {
        return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Statement = " + statement;
    }

    /**
     * str must be non-empty, because charAt(0) throws on "". Only the first character changes, so
     * "user" becomes "User".
     */
    public static String capitalize(String str)
    {
        char first = str.charAt(0);
        if (Character.isLowerCase(first)) {
            str = Character.toUpperCase(first) + str.substring(1);
        }
        return str;
    }

    /**
     * Returns every character from firstVal to lastVal inclusive, so ('a', 'd') gives "abcd". The
     * first pass stores firstVal, so the result is never null once the order check passes.
     */
    public char[] formCharArray(char firstVal, char lastVal) {
        String nativeIdInitials = null;
        if ( firstVal > lastVal )
            throw new ConnectorException("The limits " + firstVal + "-" + lastVal + " specified in partition is not in correct order.");

        for ( int i = firstVal; i <= lastVal; i++ ) {
            if ( null == nativeIdInitials )
                nativeIdInitials = "" + firstVal;
            else
                nativeIdInitials = nativeIdInitials + (char)i;
        }
        return nativeIdInitials.toCharArray();
    }

    /**
     * A partition must be exactly three characters with '-' in the middle, such as "a-f". A null
     * statement returns false instead of throwing.
     */
    public boolean validatePartition( String partitionStmt ) throws ConnectorException {
        boolean partitionValidated = false;
        if( null != partitionStmt ) {
            if( partitionStmt.length() != 3 || partitionStmt.charAt(1) != '-' ) {
                throw new ConnectorException("PeopleSoftConnector: Patition is not in a valid format " + partitionStmt);
            }
            partitionValidated = true;
        }
        return partitionValidated;
    }

    /**
     * Adds the identity value of every object matching f to ids. A find that fails or returns 300
     * or more items is split into one sub-search per search character, and each sub-search extends
     * the identity STARTS_WITH value by that character. This recurses until every branch returns
     * fewer than 300 items.
     */
    private void getNativeIdentifiers(Filter f, Set<String> ids) {
        if (log.isDebugEnabled())
            log.debug("PeopleSoftConnector :: getNativeIdentifiers() : START");
        // Set the find keys onto the CI before finding the native identifiers.
        setFindKeys(f);

        // Try to get the native identifiers - if there are more than 300 we
        // will get back an exception.
        PeopleSoft.DataCollection objects = null;
        // numObjects keeps -1 when find throws; objects then stays null, so the code takes the
        // granular branch.
        long count, numObjects = -1;
        try {
            objects = this._ci.find();
            numObjects = objects.getCount();
        } catch (ConnectorException e) {
            // Write an information message to the log.
            if (log.isInfoEnabled())
                log.info("Calling find threw: " + e.getMessage() + " - going to search more granularly.");
            // A network failure cannot be fixed by narrowing the filter, so it is rethrown instead
            // of recursing.
            parseException(e); // Set flag if network not reachable
            if (_isNetworkError)
                throw new ConnectorException("Network not reachable");
        }

        // If we got back less then 300 items, return the IDs.
        if ((null != objects) && (numObjects < 300L)) {
            if (log.isDebugEnabled())
                log.debug("Find returned less than 300 items (" + numObjects
                        + ") - adding IDs to result.");

            for (count = 0; count < numObjects; count++) {

                // A missing item is logged and skipped, so one bad handle does not stop the
                // remaining IDs from being collected.
                PeopleSoft.Item currentObject = objects.getItem(count);
                if (currentObject != null) {
                    // The identity property is cast to String; items with a null identity still
                    // add a null to ids.
                    String nativeId = (String) (currentObject.getPropertyByName(schema.getIdentityAttribute()));
                    ids.add(nativeId);
                } else {
                    if (log.isErrorEnabled())
                        log.error("Count not get item handle (pointer) having index " + count + " in result list");
                }
            }

            // We are done with this now, so reset the CI (to free up memory).
            resetCI();
        } // Try searching more granularly.
        else {
            if (log.isDebugEnabled())
                log.debug("Find returned >= 300 items, searching more granularly.");

            // For example, with characters a and b, a null filter becomes "a" and "b". If "a"
            // still returns 300 or more items, it splits again into "aa" and "ab". The CI is reset
            // first because setFindKeys writes the new keys onto the same CI.
            for (char c : PeopleSoftConstants.SEARCH_CHARS) {
                if (log.isDebugEnabled())
                    log.debug("Appending '" + c + "' to native identity filter and performing sub-search.");

                // Reset the CI before performing the sub-search.
                resetCI();

                // Create a new filter and append the next character.
                getNativeIdentifiers(appendToNativeIdentifierFilter(f, c), ids);
            }
        }

        log.debug("PeopleSoftConnector :: getNativeIdentifiers() : END");
    }

    /**
     * Set the find keys onto the ComponentInterface.
     *
     * @param filter
     *            Filter to set find keys from.
     */
    private void setFindKeys(Filter filter) throws ConnectorException {
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : START");
        }

        // Bail if there is no filter, or no sub-filters.
        if ((null != filter) && (null != filter.getFilters())) {
            // Make sure this is an AND.
            if (!Filter.Conjunct.AND.equals(filter.getConjunct())) {
                throw new ConnectorException("PeopleSoft only supports AND queries: " + filter.getConjunct());
            }
            // This method is to prevent reflection call to PS CI API when keys are not available in keys list to avoid
            // performance issue.
            List<String> findKeys = this._ciFindKeys.get(this._ciName);
            // getFindKeys makes a reflective call on the CI, so its result is cached per CI name.
            if (null == findKeys) {
                findKeys = getFindKeys();
                this._ciFindKeys.put(this._ciName, findKeys);
                if (log.isInfoEnabled())
                    log.info("Intializing the find keys for " + this._ciName);
            }

            // Every sub-filter property must be a find key of the CI, compared case-insensitively;
            // one unknown key rejects the whole filter before it is applied.
            for (Filter subFilter : filter.getFilters()) {
                String key = subFilter.getProperty();
                if (!containsIgnoreCase(findKeys, key)) {
                    throw new ConnectorException("KEY : " + key + "is not find key");
                }
                // Convert the operator into a search string that the CI will
                // understand.
                Object searchValue = getSearchValue(subFilter);

                // Set the attribute.
                this._ci.setPropertyByName(key, searchValue);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : END");
        }
    }

    /**
     * Same as setFindKeys(Filter), except that the cache is keyed by ciName and the values are set
     * on the route control CI. The key list itself is still read from _ci.
     */
    private void setFindKeys(String ciName, Filter filter) throws ConnectorException {
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : START");
        }

        // Bail if there is no filter, or no sub-filters.
        if ((null != filter) && (null != filter.getFilters())) {
            // Make sure this is an AND.
            if (!Filter.Conjunct.AND.equals(filter.getConjunct())) {
                throw new ConnectorException("PeopleSoft only supports AND queries: " + filter.getConjunct());
            }
            // This method is to prevent reflection call to PS CI API when keys are not available in keys list to avoid
            // performance issue.
            List<String> findKeys = this._ciFindKeys.get(ciName);
            // getFindKeys reads the keys from _ci, not from _routeControlCI.
            if (null == findKeys) {
                findKeys = getFindKeys();
                this._ciFindKeys.put(ciName, findKeys);
                if (log.isInfoEnabled())
                    log.info("Intializing the find keys for " + ciName);
            }

            // Each key is checked before its value is set, so a bad key throws after the earlier
            // keys have already been written to the route control CI.
            for (Filter subFilter : filter.getFilters()) {
                String key = subFilter.getProperty();
                if (!containsIgnoreCase(findKeys, key)) {
                    throw new ConnectorException("KEY : " + key + "is not find key");
                }
                // Convert the operator into a search string that the CI will
                // understand.
                Object searchValue = getSearchValue(subFilter);

                // Set the attribute.
                this._routeControlCI.setPropertyByName(key, searchValue);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : END");
        }
    }

    /**
     * Returns the list of all find keys that are valid for CI.
     *
     */
    private List<String> getFindKeys() throws ConnectorException {
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getFindKeys() : START");
        }
        List<String> listFindKeys = new LinkedList<String>();

        // Find key names are stored exactly as the CI reports them. Matching is case-insensitive
        // through containsIgnoreCase.
        PeopleSoft.PropertyInfoCollection findKeys = this._ci.getFindKeyInfoCollection();

        long countFindKeys = findKeys.getCount();
        if (log.isDebugEnabled())
            log.debug("Number of KEYS :" + countFindKeys);
        for (long count = 0; count < countFindKeys; count++) {
            PeopleSoft.PropertyInfo findKey = findKeys.item(count);
            String name = findKey.getName();
            if (log.isDebugEnabled())
                log.debug(" ---------- KEY " + count + " :" + name);
            listFindKeys.add(name);
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getFindKeys() : END");
        }
        return listFindKeys;
    }

    /**
     * Add the given character to the native identifier filter (which should be a "start with").
     *
     * @param f
     *            Filter to append the character to.
     * @param c
     *            Character to append to the filter.
     *
     * @return A new filter with the character appended.
     */
    private Filter appendToNativeIdentifierFilter(Filter f, char c) throws ConnectorException {
        Filter newFilter = null;

        String identityAttr = this.schema.getIdentityAttribute();

        if (null != f) {
            // An OR cannot be narrowed by extending one branch, so only AND filters can be split.
            if (Filter.Conjunct.OR.equals(f.getConjunct())) {
                throw new ConnectorException("Cannot filter more than 300 results with an OR filter.");
            } else {
                // Create a new filter to add to.
                newFilter = new Filter(f.getConjunct());
                // Go through each filter and add it to the new one. For the
                // native identity, append the new character.
                for (Filter child : f.getFilters()) {
                    String property = child.getProperty();
                    Filter.Operator op = child.getOp();
                    Object value = child.getValue();
                    boolean negate = child.isNegate();

                    // The identity attribute is matched case-insensitively. Every other sub-filter
                    // is copied unchanged, with its operator and negation.
                    if (identityAttr.equalsIgnoreCase(property)) {
                        if (!Filter.Operator.STARTS_WITH.equals(op)) {
                            throw new ConnectorException(
                                    "Cannot filter more than 300 results with a non-STARTS_WITH native identity filter.");
                        } else {
                            // For example, identity STARTS_WITH "ab" with c = 'x' becomes
                            // STARTS_WITH "abx".
                            value = value.toString() + c;
                        }
                    }

                    newFilter.add(property, op, value, negate);
                }
            }
        } else {
            // Create a new filter on the native identity.
            newFilter = new Filter();
            // With no filter, the split starts from a one-character prefix on the identity
            // attribute.
            newFilter.add(identityAttr, Filter.Operator.STARTS_WITH, Character.toString(c));
        }

        return newFilter;
    }

    /**
     * Checks if collection contains a string ignoring case
     *
     * @param collection
     *            : collection of string
     * @param value
     *            : String to search into collection
     * @return true when value string present in collection
     */
    private boolean containsIgnoreCase(Collection<String> collection, String value){
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: containsIgnoreCase() : START");
        }

        boolean contains = false;

        // A null value is a caller error. A null collection simply yields false.
        if (value == null)
            throw new IllegalArgumentException("containsIgnoreCase() : value is NULL");

        if (null != collection) {
            for (String current : collection) {
                // The loop does not stop at the first match; the result is the same, only the
                // whole collection is scanned.
                if (current.equalsIgnoreCase(value))
                    contains = true;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: containsIgnoreCase() : END");
        }
        return contains;
    }

    /**
     * Convert the operator into a search string that the CI will understand.
     *
     * @param f
     *            The filter
     *
     * @return The search value
     */
    private Object getSearchValue(Filter f) throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getSearchValue() : START");
        }

        // Only String values are rewritten. Other value types pass through whatever the operator
        // is.
        Object searchValue = f.getValue();
        Filter.Operator op = f.getOp();

        if (searchValue instanceof String) {
            String searchString = (String) searchValue;
            if (Filter.Operator.GT.equals(op) || Filter.Operator.GE.equals(op) || Filter.Operator.LT.equals(op) || Filter.Operator.LE.equals(op)
                    || Filter.Operator.NULL.equals(op)) {
                throw new ConnectorException("Unsupported search operator: " + op);
            } else if (Filter.Operator.EQ.equals(op) || Filter.Operator.STARTS_WITH.equals(op)) {
                // Nothing to do for these.
            } else if (Filter.Operator.ENDS_WITH.equals(op)) {
                // For example, ENDS_WITH "son" becomes "%son", with % as the leading wildcard.
                searchValue = "%" + searchString;
            } else if (Filter.Operator.SUBSTRING.equals(op)) {
                // For example, SUBSTRING "dam" becomes "%dam%".
                searchValue = "%" + searchString + "%";
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getSearchValue() : END");
        }
        return searchValue;
    }

    /**
     * <p>
     * Unlock an object in the target system. Most targets won't implement this method, since most targets don't support
     * locking. If this target doesn't support unlock, it should throw an UnsupportedOperationException.
     * </p>
     *
     * @param id
     *            The native identifier of the object to modify.
     * @param options
     *            Additional name/value string options passed in. May be null.
     * @return Result Describes the result of the unlock.
     * @throws ObjectNotFoundException
     *             If the object to be modified doesn't exist.
     * @throws ConnectorException
     *             If the object can't be modified for some other reason.
     * @throws UnsupportedOperationException
     *             If this connector doesn't support the unlock operation.
     */
    @Override
    public Result unlock(String id, Map<String, Object> options) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        // The CIs are created lazily on the first operation.
        if (null == this._oAPI)
            initializeAllCI();
        Result result = new Result(Result.Status.Committed);

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: unlock() : START ");
        }
        // Unlocking is the same as enabling: AccountLocked is set to 0.
        enableDisable(id, true);
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: unlock() : END ");
        }
        return result;
    }

    /**
     * Enables the account by clearing AccountLocked. A failure that shouldRetry accepts becomes a
     * Retry result instead of an exception.
     */
    @Override
    public Result enable(String id, Map<String, Object> options) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        Result result = null;
        try {
            // Initialization happens only when a configuration is present.
            if (null != config) {
                if (null == this._oAPI)
                    initializeAllCI();
            }
            LoggerUtil.setOperation(LoggerUtil.opEnable);
            result = new Result(Result.Status.Committed);

            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: enable() : START ");
            }
            enableDisable(id, true);
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: enable() : END ");
            }
        } catch (ObjectNotFoundException e) {
            // If ObjectNotFoundException is a subtype of ConnectorException, this block must stay
            // ahead of the ConnectorException block.
            if (log.isDebugEnabled())
                log.debug("Error while enabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (ConnectorException e) {
            if (log.isDebugEnabled())
                log.debug("Error while enabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (UnsupportedOperationException e) {
            if (log.isDebugEnabled())
                log.debug("Error while enabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } finally {
            // The connection is closed on every path, including the Retry returns and rethrown
            // exceptions.
            this.close();
        }

        return result;
    }

    /**
     * <p>
     * Disable an object in the target system. Most targets won't implement this method, since most targets don't support
     * locking. If this target doesn't support disable, it should throw an UnsupportedOperationException.
     * </p>
     *
     * @param id
     *            The native identifier of the object to modify.
     * @param options
     *            Additional name/value string options passed in. May be null.
     * @return Result Describes the result of the disable.
     * @throws ObjectNotFoundException
     *             If the object to be modified doesn't exist.
     * @throws ConnectorException
     *             If the object can't be modified for some other reason.
     * @throws UnsupportedOperationException
     *             If this connector doesn't support the disable operation.
     */
    @Override
    public Result disable(String id, Map<String, Object> options) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        Result result = null;
        try {
            // Mirrors enable(), except that AccountLocked is set to 1.
            if (null != config) {
                if (null == this._oAPI)
                    initializeAllCI();
            }
            LoggerUtil.setOperation(LoggerUtil.opDisable);
            result = new Result(Result.Status.Committed);
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: disable() : START ");
            }
            enableDisable(id, false);
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: disable() : END ");
            }
        } catch (ObjectNotFoundException e) {
            if (log.isDebugEnabled())
                log.debug("Error while disabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (ConnectorException e) {
            if (log.isDebugEnabled())
                log.debug("Error while disabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (UnsupportedOperationException e) {
            if (log.isDebugEnabled())
                log.debug("Error while disabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } finally {
            this.close();
        }
        return result;
    }

    /**
     * Enable/Disable user workflow.
     *
     * @param nativeIdentifier
     *            String representing native ID of the user which needs to be enabled or disabled.
     * @param enable
     *            true to enable (unlock), false to disable (lock).
     *
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    private void enableDisable(String nativeIdentifier, boolean enable) throws ConnectorException,
            ObjectNotFoundException {
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: enableDisable() : START ");
        }

        if (nativeIdentifier == null) {
            throw new IllegalArgumentException("Native ID is null");
        }

        // The identity must be in the map, because updateMap reads it from there to load the
        // object.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put(getIdentityAttribute(), nativeIdentifier);
        // 0 unlocks (enables) the account and 1 locks (disables) it.
        dataMap.put("AccountLocked", enable ? 0 : 1);
        updateMap(dataMap, null, nativeIdentifier);
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: enableDisable() : END ");
        }
    }

    /**
     * Add/Update given attribute-value pairs to the target system, for a Collection type attribute, id-operation pairs
     * must be specified in the options map If operation is not specified, Add is performed.
     *
     * @param replaceMap
     *            The input collection of attribute-value pairs to be written to target system
     * @param optionsMap
     *            The options from task definition The input attributes can have prefix :: -|+| which signify operation
     *            Remove|Add in case of Collection type attributes
     * @param id
     *            The native identifier of the user
     *
     * @throws ConnectorException
     *             if required attributes are missing
     */
    public Map<String, Object> updateMap(Map<String, Object> replaceMap, Map<String, HashMap<String, Item.Operation>> optionsMap, String id)
            throws ObjectNotFoundException, ConnectorException {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: update() : START");

        // A null or empty map is rejected before anything is touched on the CI.
        if ((null == replaceMap) || (replaceMap != null && replaceMap.isEmpty())) {
            throw new ConnectorException("No Data (Attribute - value pairs) for updating user profile");
        }

        // Expansion runs before the values are copied, so mapAttVal and the CI see the expanded
        // attribute names.
        this.expandSimplifiedAttributes(replaceMap, optionsMap);

        try {
            // mapAttVal is a field, so values accumulate across calls; the returned map can hold
            // keys from earlier updates.
            this.mapAttVal.putAll(replaceMap);

            // determine if an update has been requested on the native identity
            String identityAttribute = this.schema.getIdentityAttribute();

            // The identity value must be a String; any other type fails on this cast.
            String identityAttributeValue = (String) replaceMap.get(identityAttribute);
            if (identityAttributeValue == null) {
                throw new ConnectorException("Native Identity for update is not specified");
            }

            // Set the NatvieID in the CI and call Get()

            if (null != this._ci)
                this._ci.setPropertyByName(identityAttribute, identityAttributeValue);
            setGetKeys(replaceMap);
            // Calls PeopleSoft method to Retrieve an item
            boolean userExists = false;

            // get() loads the object using the keys set just above, so the keys must be set first.
            if (null != this._ci)
                userExists = this._ci.get();

            // A missing object is handed to errorHandler instead of being created.
            if (!userExists) {
                errorHandler();
            } else {
                // Iterates through al the attributes , check if it is simple or collection
                // then based on the operation specified adds or removes the attribur-value pairs
                // calls respective method
                Boolean addAttributes = this.modAttributesValue(replaceMap, optionsMap, Request.Operation.Update, id);
                if (addAttributes == false)
                    return null;
            }
        } catch (ConnectorException e) {
            // Any ConnectorException from loading or modifying the object goes to errorHandler.
            // The finally block still resets the CI.
            errorHandler(e);
        } finally {
            // The CI is reset on every path, including the early null return, so the next call
            // starts with no stale keys or properties.
            this.resetCI();
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: update() : END");
        return this.mapAttVal;
    }

    /**
     * Applies the attribute values to the already-loaded CI and then saves it. Roles go through
     * setRolesAndRouteControl, and the password goes through SetPassword when the CI supports it.
     * The caller's map is modified, because "password" is removed from it.
     */
    private Boolean modAttributesValue(Map<String, Object> attrValueMap, Map<String, HashMap<String, Item.Operation>> optionsMap, Request.Operation oper, String id)
            throws ConnectorException {
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: modAttributesValue() : START");
        }
        Boolean resultOper = false;
        Boolean foundRolesInRequest = false;

        if (attrValueMap == null) {
            throw new ConnectorException("Data for Add/Update is empty");
        }

        // Check if the Component Interface supports the SetPassword() method.
        // If so, remove the password values from the property map and call the SetPassword() method later.
        String password = (String) attrValueMap.remove("password");
        // Without SetPassword, the password is written as the Password and ConfirmPassword
        // properties in the loop below.
        if (null != password) {
            if (!this._ci.supportsSetPassword()) {
                if (log.isInfoEnabled())
                    log.info("Component interface does not support SetPassword function - setting password properties.");
                attrValueMap.put("Password", password);
                attrValueMap.put("ConfirmPassword", password);
            }
        }

        for (Map.Entry<String, Object> entry : attrValueMap.entrySet()) {
            String entryAttName = entry.getKey();
            Object entryAttValue = entry.getValue();
            PeopleSoft.PropertyInfo propInfo;
            // This key is validated against the CI's "Roles" property info.
            if (entryAttName.equals(KEY_RTE_CNTL_USER_VIEW)) {
                propInfo = this._ci.getPropertyInfoByName("Roles");
            }
            else
                propInfo = this._ci.getPropertyInfoByName(entryAttName);

            if (null != propInfo) {
                boolean attrIsCollection = propInfo.isCollection();
                if (!attrIsCollection) {
                    Item.Operation opr = null;
                    // Look up the operation for this value in the options; the default operation is Set.
                    if (null != optionsMap) {
                        // An option applies when one of its keys equals the value, ignoring case.
                        // The loop never breaks, so the last match found wins.
                        for (Map.Entry<String, HashMap<String, Item.Operation>> optionsMapEntry : optionsMap
                                .entrySet()) {
                            HashMap<String, Item.Operation> optionsMapValue = optionsMapEntry.getValue();
                            for (String key : optionsMapValue.keySet()) {
                                if(entryAttValue != null && key.equalsIgnoreCase(entryAttValue.toString()))
                                    opr = optionsMapValue.get(key);
                            }
                        }
                    }
                    // The default for single-valued attributes is Set. Remove writes an empty
                    // string instead of deleting anything.
                    opr = (null != opr) ? opr : Item.Operation.Set;

                    if (opr.equals(Item.Operation.Set) || opr.equals(Item.Operation.Add))
                        setAttributeValue(this._ci, entryAttName, entryAttValue, propInfo);
                    // set in PS CI will handle both add and update
                    else if (opr.equals(Item.Operation.Remove))
                        setAttributeValue(this._ci, entryAttName, "", propInfo);
                    else {
                        throw new ConnectorException("Unhandled operation: " + opr);
                    }

                } else {
                    // Attribute is Collection type-one or more rows will be added/updated
                    List<Map<String, Object>> valuesList = asList(entryAttValue);
                    // Only an attribute named exactly "Roles" is deferred. Every other collection
                    // is handled row by row here.
                    if (!"Roles".equals(entryAttName)) {

                        List<Map<String, Object>> addAttributes = new ArrayList<Map<String, Object>>();
                        List<Map<String, Object>> removes = new ArrayList<Map<String, Object>>();
                        // Look up the operation for every row; the default operation is Add.
                        for (Map<String, Object> attrValue : valuesList) {
                            Item.Operation operation = null;
                            if (null != optionsMap) {
                                for (Map.Entry<String, HashMap<String, Item.Operation>> optionTmp : optionsMap
                                        .entrySet()) {
                                    HashMap<String, Item.Operation> tmpMap = optionTmp.getValue();
                                    for (String tmpAttrName : tmpMap.keySet()) {
                                        String key = tmpAttrName;
                                        // A row matches when the option key contains the row's
                                        // values joined without brackets. For example, a row
                                        // {ROLENAME=Admin} gives "Admin", and {A=x, B=y} gives "x,
                                        // y" in the map's iteration order.
                                        if (tmpAttrName.contains(attrValue.values().toString().replaceAll("[\\[\\]]", "")))
                                            operation = tmpMap.get(key);
                                    }
                                }
                            }
                            // The default for collection rows is Add. Add and Set are treated the
                            // same.
                            operation = (null != operation) ? operation : Item.Operation.Add;
                            switch (operation) {
                                case Add:
                                case Set:
                                    addAttributes.add(attrValue);
                                    break;
                                case Remove:
                                    removes.add(attrValue);
                                    break;
                                default:
                                    throw new ConnectorException("Unhandled operation: " + operation);

                            }
                        }
                        if (!addAttributes.isEmpty()) {
                            // On Create the rows are added or set; on Update, existing rows are
                            // updated.
                            if (oper == Request.Operation.Create) {
                                addOrSetValue(this._ci, entryAttName, addAttributes);
                            } else {
                                updateValue(this._ci, entryAttName, addAttributes);
                            }
                            if (log.isDebugEnabled())
                                log.debug("Added items to Collection attribute : " + entryAttName);

                        }
                        if (!removes.isEmpty()) {
                            // Removals are applied to the collection currently loaded in the CI.
                            PeopleSoft.DataCollection collection = this._ci.getCollectionPropertyByName(entryAttName);
                            deleteItems(collection, removes);
                            if (log.isDebugEnabled())
                                log.debug("Deleted items from Collection attribute : " + entryAttName);

                        }
                    } else {
                        // Roles are handled separately after all attributes are set
                        foundRolesInRequest = true;
                    }
                }
            } else if (log.isErrorEnabled())
                log.error("Invalid Attribute Name :" + entryAttName);

        }
        // Updating Route Control Component Interface
        if (foundRolesInRequest) {
            // Roles are applied only after every other attribute has been set on the CI.
            setRolesAndRouteControl(this._ci, oper, id);
        }

        // When SetPassword is supported, it is called after all properties are set and before the
        // save. A false return goes to errorHandler.
        if (null != password) {
            if (this._ci.supportsSetPassword()) {
                if (log.isInfoEnabled())
                    log.info("Component interface supports SetPassword function - calling it.");
                if (!this._ci.setPassword(password))
                    errorHandler();
            }
        }

        // Nothing reaches PeopleSoft until this save; every change above only changes the loaded
        // CI.
        saveCI();
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: modAttributesValue() : END");
        }
        return resultOper;
    }

}
