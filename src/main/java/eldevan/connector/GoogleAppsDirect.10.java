package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

/**
 * 
 * This class is a connector that allows you to connect Google Apps.
 * 
 */
public class GoogleAppsDirect extends AbstractConnector {

    private String _domainName;

    private Map<String, List<Map<String, String>>> _roleAssignmentId;

    private HttpURLConnection _urlConnection;

    private JSONObject _jsonObject;

    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    private Result roleAssignmentProvisionOperations(Object value, String email,
	    String userId, String HttpReqType, String message, Result result)
	    throws IOException, ParseException {

	if (_log.isDebugEnabled()) {
	    _log.debug("Inside roleAssignmentProvisionOperation for " + message
		    + " for email - " + email);
	}
	List<String> roles = new ArrayList<String>();
	// A single role may be sent as a string; it is transformed
	// into a list
	if (value instanceof String) {
	    roles.add((String) value);

	} else {
	    // Any value that is not a String must be a List, otherwise the cast throws
	    // ClassCastException. Element types are not checked when copying.
	    List tempRoles = (List) value;
	    roles = new ArrayList<String>(tempRoles);
	    if (_log.isDebugEnabled()) {
		_log.debug("Operation : Delete Roleassignment :- roles are sent in list to perform operation.");
	    }
	}

	// {Clearing _roleAssignmentId for deleteroles}
	if (HttpReqType.equalsIgnoreCase("DELETE")
		&& !Util.isEmpty(_roleAssignmentId)) {
	    if (_log.isDebugEnabled()) {
		_log.debug("clearing _roleAssignmentId before calling roleAssignmentProvision userId- "
			+ userId + " for email - " + email);
	    }
	    _roleAssignmentId.clear();

	}

	// Each call replaces result, so only the outcome of the last role is returned.
	for (int i = 0; i < roles.size(); i++) {
	    // calling with the given HTTP method
	    result = roleAssignmentProvision(userId, roles.get(i), HttpReqType);
	}
	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting roleAssignmentProvisionOperation");
	}
	return result;
    }

    /**
     * This method is used to construct an attribute for a request's body
     * 
     * @param type
     *            1 appends a string value with a leading comma, 2 appends
     *            jsonAttr wrapped in an array, 3 appends a string value with
     *            a comma only if params already holds content
     * @return params with the attribute appended
     */
    private StringBuffer createParam(StringBuffer params, String attrName,
	    String attrValue, JSONObject jsonAttr, int type) {
	if (_log.isDebugEnabled()) {
	    // Passwords are masked in the debug log.
	    if (attrName.equalsIgnoreCase("password")) {
		_log.debug("Entering createParam with attribute name - "
			+ attrName + " attribute value - ****");
	    } else {
		_log.debug("Entering createParam with attribute name - "
			+ attrName + " attribute value - " + attrValue);
	    }
	}
	switch (type) {
	case 1:
	    // A null or empty value appends nothing, so the attribute is left out of the request.
	    if (Util.isNotNullOrEmpty(attrValue)) {
		// Type 1 always adds a leading comma, so params must already hold an attribute after "{".
		params.append(",");
		params.append("\"" + attrName + "\": \""
			+ JSONObject.escape(attrValue) + "\"");
	    }
	    break;
	case 2:
	    JSONArray valueJson = new JSONArray();
	    // jsonAttr must not be null for type 2; an empty object appends nothing.
	    if (!jsonAttr.isEmpty()) {
		params.append(",");
		params.append("\"" + attrName + "\": ");
		valueJson.add(jsonAttr);
		params.append(valueJson.toString());
	    }
	    break;

	case 3:
	    if (Util.isNotNullOrEmpty(attrValue)) {
		// Length 1 means params holds only the opening "{". The first attribute therefore gets no
		// leading comma, and later ones do.
		if (params.length() > 1) {
		    params.append(",");
		}
		params.append("\"" + attrName + "\": " + "\""
			+ JSONObject.escape(attrValue) + "\"");
	    }
	default:
	    break;
	}
	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting createParam");
	}
	return params;
    }

    /**
     * 
     * 
     * This method used to perform Add Delete operation while updating groups
     * attribute
     * 
     * @param type
     *            HTTP request type
     * @param message
     *            : - for logging The perform ADD operation, message appended
     *            will be ADD. For DELETE operation message will be REMOVE.
     */
    private Result AddRemoveManageConnection(Object value, String email,
	    String type, String message, Result result) {
	if (_log.isDebugEnabled()) {
	    _log.debug("inside AddRemoveManageConnection for " + message
		    + " for email - " + email);
	}

	List<String> groups = new ArrayList<String>();

	if (value instanceof String) {
	    groups.add((String) value);
	} else {
	    List tempGroup = (List) value;
	    groups = new ArrayList<String>(tempGroup);
	}
	// Each group is sent on its own; result keeps only the outcome of the last one.
	for (int i = 0; i < groups.size(); i++) {
	    result = manageConnection(email, groups.get(i), type);
	}
	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting AddRemoveManageConnection");
	}
	return result;
    }

    @SuppressWarnings("unchecked")
    private Result updateAccount(String nativeIdentifier, List<Item> items)
	    throws ConnectorException {
	if (_log.isDebugEnabled()) {
	    _log.debug("Entering updateAccount for nativeIdentifier - "
		    + nativeIdentifier);
	}
	Item.Operation op = null;
	boolean update = false;
	List<Item> updateItems = new ArrayList<Item>();
	// Starts as Committed. Only the group and role calls replace it; the PUT, custom schema,
	// delegate and alias steps leave it as is.
	Result result = new Result(Result.Status.Committed);

	try {
	    String email = "";
	    String name = "";
	    Object value = null;

	    // Assign Attribute name,value and operation to each item in items.
	    for (Item item : items) {

		name = item.getName();
		value = item.getValue();
		op = item.getOperation();

		// Updating Groups attribute
		// Groups are not included in the update request
		if (name.equalsIgnoreCase("Groups")) {

		    // The email is looked up at most once and reused for any later Groups item.
		    if (Util.isNullOrEmpty(email)) {
			email = getEmail(
				nativeIdentifier,
				"https://www.googleapis.com/admin/directory/v1/users/",
				"primaryEmail");
		    }

		    switch (op) {
		    case Add:
			result = AddRemoveManageConnection(value, email,
				"POST", "ADD", result);
			break;
		    case Remove:
			result = AddRemoveManageConnection(value, email,
				"DELETE", "REMOVE", result);
			break;
		    default:
			// Ignore all other operations
		    }
		}
		// Updating Roles attribute
		// Roles are not included in the update request
		else if (name.equalsIgnoreCase("Roles")) {
		    // email may still be empty here; roleAssignmentProvisionOperations uses it only in log
		    // messages.
		    switch (op) {
		    case Add:
			result = roleAssignmentProvisionOperations(value,
				email, nativeIdentifier, "POST", "ADD", result);
			break;
		    case Remove:
			result = roleAssignmentProvisionOperations(value,
				email, nativeIdentifier, "DELETE", "REMOVE",
				result);
			break;
		    default:
			// Ignore all other operations
		    }
		}
		// All other attributes are collected for the account update
		else {
		    Item tempItem = new Item();
		    tempItem.setName(name);
		    tempItem.setValue(value);
		    tempItem.setOperation(op);
		    updateItems.add(tempItem);
		    update = true;
		}

	    }
	} catch (IOException | ParseException e) {
	    if (_log.isErrorEnabled()) {
		_log.error(
			"Exception occurred in updateAccount for nativeIdentifier - "
				+ nativeIdentifier, e);
	    }
	    throw new ConnectorException(e);
	}

	// Update account
	if (update) {
	    String orgUnitPath = "";
	    String ipWhiteListed = "";
	    String email = "";
	    String includeInGlobalAddressList = "";
	    String hashFunction = "";
	    String givenName = "";
	    String familyName = "";
	    String changePasswordAtNextLogin = "";
	    String accountName = "";
	    String primaryEmail = "";

	    boolean nameFlag = true;

	    JSONArray addrArray = new JSONArray();
	    JSONArray emailsArray = new JSONArray();
	    JSONArray externalIdsArray = new JSONArray();
	    JSONArray imsArray = new JSONArray();
	    JSONArray relationsArray = new JSONArray();
	    JSONArray organizationsArray = new JSONArray();
	    JSONArray phonesArray = new JSONArray();

	    boolean addrBool = false;
	    boolean emailsBool = false;
	    boolean externalIdsBool = false;
	    boolean imsBool = false;
	    boolean relationsBool = false;
	    boolean organizationsBool = false;
	    boolean phonesBool = false;

	    List delegatedAdmins = new ArrayList();
	    List aliases = new ArrayList();
	    List<String> addresses = new ArrayList<String>();
	    List<String> emails = new ArrayList<String>();
	    List<String> externalIds = new ArrayList<String>();
	    List<String> ims = new ArrayList<String>();
	    List<String> organizations = new ArrayList<String>();
	    List<String> phones = new ArrayList<String>();
	    List<String> relations = new ArrayList<String>();
	    List<String> accountGroups = new ArrayList<String>();
	    Map<String, Object> customSchemaMap = new HashMap<String, Object>();
	    Map<String, Item.Operation> customSchemaOpMap = new HashMap<String, Item.Operation>();
	    JSONObject customSchemaObject = new JSONObject();
	    StringBuffer urlBuffer = new StringBuffer();
	    urlBuffer
		    .append("https://www.googleapis.com/admin/directory/v1/users/");
	    urlBuffer.append(nativeIdentifier);
	    urlBuffer.append("?projection=full");
	    try {
		// The current user is read with projection=full so customSchemas are included. The
		// response lands in _jsonObject and serves below as the base for array attributes and
		// custom schemas.
		processReadRequest(urlBuffer.toString(), false);
	    }

	    catch (IOException | ParseException e) {

		if (_log.isErrorEnabled()) {
		    _log.error(
			    "Exception occurred in updateAccount for nativeIdentifier - "
				    + nativeIdentifier, e);
		}
		throw new ConnectorException(e);
	    }

	    // object points at the read response; the fields below are taken from it before later
	    // requests run.
	    Map<String, Object> object = _jsonObject;
	    email = (String) object.get("primaryEmail");

	    Item.Operation delegatedAdminOp = null;
	    Item.Operation aliasOp = null;

	    // iterate though each items to get values and operation on that
	    // values.
	    for (Item item : updateItems) {
		Object val = item.getValue();

		try {

		    if (item.getName().equalsIgnoreCase("delegatedAdmins")) {
			if (val instanceof String) {
			    String itemValue = (String) val;
			    if (Util.isNotNullOrEmpty(itemValue)) {
				delegatedAdmins.add(itemValue);
			    }
			}

			else {
			    // A list value replaces whatever was collected, while a single string is appended.
			    // The operation of the last delegatedAdmins item is the one applied.
			    List<String> itemValues = (List<String>) val;
			    if (!Util.isEmpty(itemValues)) {
				delegatedAdmins = itemValues;
			    }
			}
			delegatedAdminOp = item.getOperation();
		    }

		    if (item.getName().equalsIgnoreCase("aliases")) {
			if (val instanceof String) {
			    String itemValue = (String) val;
			    if (Util.isNotNullOrEmpty(itemValue)) {
				aliases.add(itemValue);
			    }
			}

			else {
			    // As with delegatedAdmins, a list replaces the collected aliases and the last
			    // item's operation wins.
			    List<String> itemValues = (List<String>) val;
			    if (!Util.isEmpty(itemValues)) {
				aliases = itemValues;
			    }
			}
			aliasOp = item.getOperation();
		    }

		    if (item.getName().startsWith("customSchemas")) {
			customSchemaMap.put(item.getName(), val);
			customSchemaOpMap.put(item.getName(),
				item.getOperation());
			// The current customSchemas object may be null when the user has none stored.
			customSchemaObject = (JSONObject) object
				.get("customSchemas");
		    }
		    if (item.getName().equalsIgnoreCase("name")) {
			accountName = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("givenName")) {
			givenName = (String) item.getValue();
			nameFlag = false;
		    }
		    if (item.getName().equalsIgnoreCase("familyName")) {
			familyName = (String) item.getValue();
			nameFlag = false;
		    }
		    if (item.getName().equalsIgnoreCase("hashFunction")) {
			hashFunction = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase(
			    "includeInGlobalAddressList")) {
			includeInGlobalAddressList = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("ipWhitelisted")) {
			ipWhiteListed = (String) item.getValue();
		    }
		    // Both attribute names feed the same orgUnitPath value; the later item wins.
		    if (item.getName().equalsIgnoreCase("organizationUnit")
			    || item.getName()
				    .equalsIgnoreCase("orgUnitPath")) {
			orgUnitPath = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("primaryEmail")) {
			primaryEmail = (String) item.getValue();
		    }
		    if (item.getName().equalsIgnoreCase("addresses")) {
			addrBool = updateAttribute(addrArray, object,
				"addresses", addresses, item);
		    }
		    if (item.getName().equalsIgnoreCase("emails")) {
			emailsBool = updateAttribute(emailsArray, object,
				"emails", emails, item);
		    }
		    if (item.getName().equalsIgnoreCase("externalIds")) {
			externalIdsBool = updateAttribute(externalIdsArray,
				object, "externalIds", externalIds, item);
		    }
		    if (item.getName().equalsIgnoreCase("ims")) {
			imsBool = updateAttribute(imsArray, object, "ims", ims,
				item);
		    }
		    if (item.getName().equalsIgnoreCase("organizations")) {
			organizationsBool = updateAttribute(organizationsArray,
				object, "organizations", organizations, item);
		    }
		    if (item.getName().equalsIgnoreCase("phones")) {
			phonesBool = updateAttribute(phonesArray, object,
				"phones", phones, item);
		    }
		    if (item.getName().equalsIgnoreCase("relations")) {
			relationsBool = updateAttribute(relationsArray, object,
				"relations", relations, item);
		    }
		}

		catch (ParseException e) {
		    if (_log.isErrorEnabled()) {
			_log.error(
				"ParseException occurred in updateAccount for nativeIdentifier - "
					+ nativeIdentifier
					+ " Attribute name - " + item.getName()
					+ " Attribute value - "
					+ ("password".equalsIgnoreCase(item.getName()) ? "****"
						: item.getValue()),
				e);
		    }
		    throw new ConnectorException(e);
		}
		catch (Exception e) {
		    if (_log.isErrorEnabled()) {
			_log.error(
				"Exception occurred in updateAccount for nativeIdentifier - "
					+ nativeIdentifier
					+ " Attribute name - " + item.getName()
					+ " Attribute value - "
					+ ("password".equalsIgnoreCase(item.getName()) ? "****"
						: item.getValue()),
				e);
		    }
		    throw new ConnectorException(e);
		}

	    }

	    {
		urlBuffer = new StringBuffer();
		urlBuffer
			.append("https://www.googleapis.com/admin/directory/v1/users/");
		urlBuffer.append(nativeIdentifier);

		// Build the body of the PUT request from the collected values

		StringBuffer params = new StringBuffer();
		params.append("{");

		// {For Name Update}
		// $.name.$familyName and $.name.$givenName are two attributes.
		// If either of them is not present in items, its current value
		// is read from the account.
		if (nameFlag && Util.isNotNullOrEmpty(accountName)) {
		    params.append("\"name\": ");
		    params.append(accountName);
		}
		// A name object needs both halves. The half not given is read from the current account, so
		// an update with only givenName "Ann" keeps the stored familyName.
		if (!nameFlag) {
		    params.append("\"name\": ");
		    Map<String, Object> nameAttribute = getAccount(nativeIdentifier);

		    if ("".equalsIgnoreCase(givenName)) {
			givenName = (String) nameAttribute.get("givenName");
		    }
		    if ("".equalsIgnoreCase(familyName)) {
			familyName = (String) nameAttribute.get("familyName");
		    }
		    params.append("{\"givenName\":\""
			    + JSONObject.escape(givenName) + "\",");
		    params.append("\"familyName\":\""
			    + JSONObject.escape(familyName) + "\"}");
		}

		// {For Array Type Attribute update}
		// Request are prepared for each attributes
		if (!Util.isEmpty(addresses) || addrBool) {
		    addToRequest(addresses, addrBool, params, "addresses");
		}

		if (!Util.isEmpty(emails) || emailsBool) {
		    addToRequest(emails, emailsBool, params, "emails");
		}

		if (!Util.isEmpty(externalIds) || externalIdsBool) {
		    addToRequest(externalIds, externalIdsBool, params,
			    "externalIds");
		}

		if (!Util.isEmpty(ims) || imsBool) {
		    addToRequest(ims, imsBool, params, "ims");
		}

		if (!Util.isEmpty(organizations) || organizationsBool) {
		    addToRequest(organizations, organizationsBool, params,
			    "organizations");
		}

		if (!Util.isEmpty(phones) || phonesBool) {
		    addToRequest(phones, phonesBool, params, "phones");
		}

		if (!Util.isEmpty(relations) || relationsBool) {
		    addToRequest(relations, relationsBool, params, "relations");
		}

		// {For String type Attribute update}
		// Request are prepared for each attributes

		params = createParam(params, "hashFunction", hashFunction, null,
			3);

		params = createParam(params, "includeInGlobalAddressList",
			includeInGlobalAddressList, null, 3);

		params = createParam(params, "ipWhitelisted", ipWhiteListed,
			null, 3);

		// The organization unit is sent as a path relative to the domain. With _domainName
		// "example.com", "example.com" becomes "/" and "example.com/Sales" becomes "/Sales".
		// replaceAll treats _domainName as a regular expression, so each '.' in it matches any
		// character.
		if (Util.isNotNullOrEmpty(orgUnitPath)) {
		    if (params.length() > 1) {
			params.append(",");
		    }

		    if (Util.isNotNullOrEmpty(_domainName)) {
			if (orgUnitPath.equalsIgnoreCase(_domainName)) {
			    params.append("\"orgUnitPath\": " + "\"/\"");
			} else {
			    String organization = orgUnitPath.replaceAll(
				    _domainName, "");
			    params.append("\"orgUnitPath\": " + "\""
				    + JSONObject.escape(organization) + "\"");
			}
		    } else {
			// With no domain configured, everything before the first '/' is dropped, so
			// "corp/Sales/East" becomes "/Sales/East". A value without '/' is sent as the root
			// "/".
			if (orgUnitPath.contains("/")) {
			    String organization = orgUnitPath.substring(orgUnitPath
				    .indexOf("/"));
			    params.append("\"orgUnitPath\": " + "\""
				    + JSONObject.escape(organization) + "\"");
			} else {
			    if (_log.isWarnEnabled()) {
				_log.warn("organization Unit Path is not in proper format. So setting it to / ");
			    }
			    params.append("\"orgUnitPath\": " + "\"/\"");
			}
		    }
		}

		params = createParam(params, "primaryEmail", primaryEmail,
			null, 3);

		params.append("}");

		int responseCode = 0;
		try {
		    // Length 2 is just "{}". The PUT is sent only if at least one attribute was added, and
		    // only HTTP 200 counts as success.
		    if (params.length() > 2) {
			responseCode = processUpdateRequest(urlBuffer.toString(),
				false, "PUT", params, false);

			HttpURLConnection connection = _urlConnection;

			if (responseCode != HttpURLConnection.HTTP_OK) {
			    if (_log.isErrorEnabled()) {
				_log.error("In updateAccount for native identifier - "
					+ nativeIdentifier
					+ "HTTP not ended OK. Reponse Code - "
					+ responseCode
					+ " Error - "
					+ _urlConnection.getResponseMessage());
			    }
			    throw new ConnectorException(
				    "HTTP not ended OK. Reponse Code - "
					    + responseCode + " Error - "
					    + _urlConnection.getResponseMessage());
			}
		    }

		    // {updateCustomSchemaAttribute method is called only
		    // if there is $.customSchemas.$key provided in items list}
		    if (!Util.isEmpty(customSchemaMap)) {
			try {
			    updateCustomSchemaAttribute(nativeIdentifier,
				    customSchemaMap, customSchemaObject,
				    customSchemaOpMap);
			} catch (NullPointerException npe) {
			    if (_log.isDebugEnabled()) {
				_log.debug("The value in updateAccount for customSchema op of email - "
					+ email + " is " + npe);
			    }
			}
		    }

		    // {updating delegatedAdmins attribute}
		    // if $.delegatedAdmins is not provided then this operation
		    // is not performed.
		    if (!Util.isEmpty(delegatedAdmins)) {
			// When the PUT was sent, primaryEmail is read from _jsonObject as it stands after that
			// request. Otherwise it is fetched from the directory again.
			if (params.length() > 2) {
			    email = (String) _jsonObject.get("primaryEmail");
			} else {
			    email = getEmail(
				    nativeIdentifier,
				    "https://www.googleapis.com/admin/directory/v1/users/",
				    "primaryEmail");
			}

			try {
			    switch (delegatedAdminOp) {
			    case Add:
				addRemoveUserDelegates(email, delegatedAdmins, 1);
				break;

			    case Remove:
				addRemoveUserDelegates(email, delegatedAdmins, 2);
				break;

			    // Set turns into adds and removes. With new [a, b] and existing [b, c], a is added
			    // and c is removed; b is left alone.
			    case Set:
				List existingDelegates = getUserDelegates(email,
					false);

				List addDelegates = new ArrayList<String>(
					delegatedAdmins);

				// new delegatedAdmins - existing
				// delegatedAdmins
				if (!Util.isEmpty(existingDelegates)) {
				    addDelegates.removeAll(existingDelegates);
				}
				if (!Util.isEmpty(addDelegates)) {
				    addRemoveUserDelegates(email, addDelegates, 1);
				}

				// existing delegatedAdmins - new
				// delegatedAdmins
				existingDelegates.removeAll(delegatedAdmins);
				if (!Util.isEmpty(existingDelegates)) {
				    addRemoveUserDelegates(email,
					    existingDelegates, 2);
				}

				break;
			    default:
				// No other operations occur.
			    }
			} catch (NullPointerException npe) {
			    if (_log.isDebugEnabled()) {
				_log.debug("The value in updateAccount for delegatedAdminOp of email - "
					+ email + " is " + npe);
			    }
			}
		    }

		    // {updating aliases attribute}
		    // if $.aliases is not provided then this operation
		    // is not performed.
		    if (!Util.isEmpty(aliases)) {
			if (params.length() > 2) {

			    email = (String) _jsonObject.get("primaryEmail");

			} else {
			    email = getEmail(
				    nativeIdentifier,
				    "https://www.googleapis.com/admin/directory/v1/users/",
				    "primaryEmail");
			}

			try {
			    switch (aliasOp) {
			    case Add:
				addRemoveUserAliases(email, aliases, "POST", 1);
				break;

			    case Remove:
				addRemoveUserAliases(email, aliases, "DELETE",
					2);
				break;

			    // Same reconciliation as for delegatedAdmins: aliases not yet present are POSTed,
			    // and existing ones absent from the new list are DELETEd.
			    case Set:
				List existingAliases = getUserAliases(email);

				List addAliases = new ArrayList<String>(
					aliases);

				// new Aliases - existing aliases
				if (!Util.isEmpty(existingAliases)) {
				    addAliases.removeAll(existingAliases);
				}
				if (!Util.isEmpty(addAliases)) {
				    addRemoveUserAliases(email, addAliases,
					    "POST", 1);
				}

				// existing Aliases - new Aliases
				existingAliases.removeAll(aliases);
				if (!Util.isEmpty(existingAliases)) {
				    addRemoveUserAliases(email,
					    existingAliases, "DELETE", 2);
				}

				break;
			    default:
				// No other operations occur.
			    }
			} catch (NullPointerException npe) {
			    if (_log.isDebugEnabled()) {
				_log.debug("The value in updateAccount for aliasOp is "
					+ npe);
			    }
			}
		    }
		} catch (IOException | ParseException | ParserConfigurationException
			| SAXException e) {
		    if (_log.isErrorEnabled()) {
			_log.error(
				"Exception occurred in updateAccount for for nativeIdentifier - "
					+ nativeIdentifier, e);
		    }
		    throw new ConnectorException(e);
		}

	    }
	}

	if (_log.isDebugEnabled()) {
	    _log.debug("Exiting updateAccount");
	}
	return result;
    }

}
