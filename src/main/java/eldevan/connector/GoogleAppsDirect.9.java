package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Manages accounts, groups and roles through the Directory API over HTTPS, building the JSON
 * request bodies by hand.
 */
public class GoogleAppsDirect extends AbstractConnector {

    /**
     * When set, it is stripped from orgUnitPath values to leave the unit path.
     */
    private String _domainName;

    /**
     * Used in the roles URL as the customer path segment.
     */
    private String _customerID = "my_customer";

    //Checks if return value for create group request should contain Group Details or Group ID alone
    private String _groupDetails;

    private HttpURLConnection _urlConnection;

    private JSONObject _jsonObject;

    /**
     * Splits custom schema item names into their prefix, schema and attribute parts.
     */
    private String _separator = ".";

    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    /**
     * Builds the user JSON body from the items, creates the user, then adds the requested groups
     * and roles. Any non-200 create response throws ConnectorException.
     */
    private Result createAccount(String nativeIdentifier, List<Item> items) throws Exception {

        if(_log.isDebugEnabled()) {

            _log.debug("Inside createAccount for nativeIdentifier - " + nativeIdentifier);
        }

        Result result= new Result(Result.Status.Committed);

        JSONObject nameObject = new JSONObject();

        JSONObject addrObject = new JSONObject();

        JSONObject emailsObject = new JSONObject();

        JSONObject externalIdsObject = new JSONObject();

        JSONObject imsObject = new JSONObject();

        JSONObject relationsObject = new JSONObject();

        JSONObject orgObject = new JSONObject();

        JSONObject phonesObject = new JSONObject();

        Map<String, Object> customSchemaObject = new HashMap<String , Object>();

        List<String> groups = new ArrayList<String>();

        List<String> roles = new ArrayList<String>();

        String primaryEmail = "";

        String password = "";

        String suspended = "";

        String orgUnitPath = "";

        String ipWhiteListed = "";

        String includeInGlobalAddressList = "";

        String itemValue = "";

        String newPassword ="";

        String hashFunction = "";

        String changePasswordAtNextLogin = "";

        String crValue = "";

        String itemName = "";

        // Every item is tested against every name. A repeated name overwrites the earlier value in
        // the same object.
        for(Item item : items) {

            itemName = item.getName();

            if (itemName.equalsIgnoreCase("givenName")) {

                nameObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("familyName")) {

                nameObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryEmail")) {

                primaryEmail = (String)item.getValue();
            }
            // The name matches only the literal "*password*", asterisks included, in any letter
            // case.
            if (itemName.equalsIgnoreCase("*password*")) {

                password = (String)item.getValue();

                if(Util.isNotNullOrEmpty(password)) {
                    //Escape special characters so the password can be placed in the JSON request body
                    newPassword = StringEscapeUtils.escapeJava(password);
                }
            }
            if (itemName.equalsIgnoreCase("country")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("addressCustomType")) {

                addrObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("countryCode")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("extendedAddress")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("locality")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("poBox")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("postalCode")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryAddress")) {

                addrObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("region")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("sourceIsStructured")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("streetAddress")) {

                addrObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("addressType")) {

                addrObject.put("type", (String)item.getValue());
            }
            if(itemName.equalsIgnoreCase("changePasswordAtNextLogin")){

                changePasswordAtNextLogin=(String) item.getValue();
            }
            if (itemName.equalsIgnoreCase("emailAddress")) {

                emailsObject.put("address", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("emailCustomType")) {

                emailsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("ifPrimary")) {

                emailsObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("emailType")) {

                emailsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("externalIdsCustomType")) {

                externalIdsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("externalIdsType")) {

                externalIdsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("externalIdsValue")) {

                externalIdsObject.put("value", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("hashFunction")) {

                hashFunction = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("IMCustomProtocol")) {

                imsObject.put("customProtocol", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMCustomType")) {

                imsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMID")) {

                imsObject.put("im", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryIM")) {

                imsObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMProtocol")) {

                imsObject.put("protocol", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("IMType")) {

                imsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("includeInGlobalAddressList")) {

                includeInGlobalAddressList = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("ipWhitelisted")) {

                ipWhiteListed = (String)item.getValue();
            }
            // Both names feed the same value. When both are present, the later item in the list
            // wins.
            if (itemName.equalsIgnoreCase("organizationUnit") || itemName.equalsIgnoreCase("orgUnitPath")) {

                orgUnitPath = (String)item.getValue();
            }
            if (itemName.equalsIgnoreCase("organizationCustomType")) {

                orgObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("costCenter")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("department")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("description")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("domain")) {

                orgObject.put(itemName, (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationLocation")) {

                orgObject.put("location", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationName")) {

                orgObject.put("name", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryOrganization")) {

                orgObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationSymbol")) {

                orgObject.put("symbol", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationTitle")) {

                orgObject.put("title", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("organizationType")) {

                orgObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("phoneCustomType")) {

                phonesObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("primaryPhone")) {

                phonesObject.put("primary", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("phoneType")) {

                phonesObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("phoneNumber")) {

                phonesObject.put("value", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("relationCustomType")) {

                relationsObject.put("customType", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("relationType")) {

                relationsObject.put("type", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("relation")) {

                relationsObject.put("value", (String)item.getValue());
            }
            if (itemName.equalsIgnoreCase("Groups")) {

                // A single String is appended. A List replaces everything collected so far,
                // including earlier single values.
                if(item.getValue() instanceof String){

                    groups.add((String)item.getValue());
                }else {

                    List tempGroups = (List) item.getValue();
                    groups = new ArrayList<String>(tempGroups);
                }
            }
            if (itemName.equalsIgnoreCase("Roles")) {

                if(item.getValue() instanceof String){

                    roles.add((String)item.getValue());
                }else {

                    List tempRoles = (List) item.getValue();
                    roles = new ArrayList<String>(tempRoles);
                }
            }
            if (itemName.equalsIgnoreCase("suspended")) {

                suspended = (String)item.getValue();
            }
            // Unlike the other names, this prefix check is case-sensitive. The full key is kept
            // for later splitting.
            if (itemName.startsWith("customSchemas")) {

                customSchemaObject.put(itemName,item.getValue());
            }

        }

        StringBuffer urlBuffer = new StringBuffer();

        // Drop the trailing slash so the request goes to the users collection itself:
        // ".../v1/users/" becomes ".../v1/users".
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/"
                .substring(0, "https://www.googleapis.com/admin/directory/v1/users/".length() - 1));

        StringBuffer params = new StringBuffer();

        // The name block is appended first and with no leading comma, because every field appended
        // after it begins with ",". Keep it first so the JSON stays valid.
        params.append("{");

        if(!nameObject.isEmpty()){

            params.append("\"name\": ");
            params.append(nameObject.toString());
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("All values not present for " + nativeIdentifier);
            }

            // At least givenName or familyName is required. Without one, this throws before any
            // request is sent.
            throw new ConnectorException("Please provide all required fields");
        }

        params = createParam(params,"primaryEmail",primaryEmail,null,1);

        // A password is sent only when it is non-blank after trimming. It is placed inside quotes,
        // so it relies on the escaping done above.
        if(newPassword != null && !newPassword.trim().isEmpty()){

            params.append(",");
            params.append("\"password\": \""+newPassword+"\"");
        }

        params = createParam(params,"suspended",suspended,null,1);

        params = createParam(params,"hashFunction",hashFunction,null,1);

        params = createParam(params,"includeInGlobalAddressList",includeInGlobalAddressList,null,1);

        params = createParam(params,"ipWhitelisted",ipWhiteListed,null,1);

        params = createParam(params,"changePasswordAtNextLogin",changePasswordAtNextLogin,null,1);

        if(Util.isNotNullOrEmpty(orgUnitPath)) {

            params.append(",");
            if(Util.isNotNullOrEmpty(_domainName)) {

                if(orgUnitPath.equalsIgnoreCase(_domainName)) {

                    // An orgUnitPath equal to the domain name maps to the root unit "/".
                    params.append("\"orgUnitPath\": \"/\"");
                }
                else {
                    // Remove the domain to leave the unit path, e.g. "corp/Sales" with domain
                    // "corp" gives "/Sales". replaceAll treats _domainName as a regular
                    // expression.
                    String organization = orgUnitPath.replaceAll(_domainName, "");
                    params.append("\"orgUnitPath\": \"" + organization + "\"");

                }
            }
            else {
                if(orgUnitPath.contains("/")) {

                    // Keep everything from the first slash on, e.g. "corp/Sales/East" gives
                    // "/Sales/East".
                    String organization = orgUnitPath.substring(orgUnitPath.indexOf("/"));
                    params.append("\"orgUnitPath\": \"" + organization + "\"");
                }
                else {
                    if(_log.isWarnEnabled()) {

                        _log.warn("organization Unit Path is not in proper format. So setting it to / ");
                    }
                    // A value with no slash and no configured domain is sent as the root unit.
                    params.append("\"orgUnitPath\": \"/\"");

                }


            }
        }


        params = createParam(params,"addresses",null,addrObject,2);

        params = createParam(params,"emails",null,emailsObject,2);

        params = createParam(params,"externalIds",null,externalIdsObject,2);

        params = createParam(params,"ims",null,imsObject,2);

        params = createParam(params,"relations",null,relationsObject,2);

        params = createParam(params,"phones",null,phonesObject,2);

        params = createParam(params,"organizations",null,orgObject,2);

        // The customSchemas block is added only when at least one such item was given.
        if(!Util.isEmpty(customSchemaObject)) {
            params = createCustomSchemaParam(params,customSchemaObject);
        }

        params.append("}");


        // The response is read back from the shared _jsonObject and _urlConnection fields, so read
        // them right after this call.
        int responseCode = processUpdateRequest(urlBuffer.toString(), false,
                "POST", params, false);

        HttpURLConnection connection = _urlConnection;

        // Only 200 counts as success. Any other code, including other 2xx codes, throws.
        if (responseCode == 200) {

            JSONObject jsonObj = (JSONObject)_jsonObject;

            String identity = (String)jsonObj.get("id");

            // Groups and roles are assigned only after the user exists. Groups are keyed by
            // primary email and roles by the id the create call returned.
            if (!Util.isEmpty(groups)) {

                for(int i = 0; i < groups.size(); i++) {

                    manageConnection(primaryEmail, groups.get(i), "POST");
                }
            }

            if (!Util.isEmpty(roles)) {

                for(int i = 0; i < roles.size(); i++) {

                    roleAssignmentProvision(identity, roles.get(i), "POST");
                }
            }

            // Re-read the account so the result shows the server's view. Groups and Roles are then
            // set to the requested lists, not read back.
            Map<String, Object> accountObj = getAccount(identity);

            if (!Util.isEmpty(groups)) {

                accountObj.put("Groups", groups);
            }

            if (!Util.isEmpty(roles)) {

                accountObj.put("Roles", roles);
            }

            result.setObject(accountObj);

            if(_log.isDebugEnabled()) {


                _log.debug("Exiting createAccount");
            }

            return result;
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("In createAccount for native identifier - " + nativeIdentifier
                        + "HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "
                        + _urlConnection.getResponseMessage());
            }

            throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                    + responseCode + " Error - "
                    + _urlConnection.getResponseMessage());
        }
    }

    /**
     * Appends a ',"customSchemas": {...}' block to params, grouping attributes by schema name from
     * keys of the form customSchemas<sep>schema<sep>attribute.
     */
    public StringBuffer createCustomSchemaParam(StringBuffer params,Map customSchemaMap){

        if(_log.isDebugEnabled()) {

            _log.debug("Entering createCustomSchemaParam");
        }

        Object value = null;

        JSONObject objChild = new JSONObject();

        Set<String> keys = customSchemaMap.keySet();

        Map<String , Object> schemaObject = new HashMap<String , Object>();

        Set<String> schemaList = new HashSet<String>();

        for (String key: keys) {

            // Entries for which addRemoveCustomschema returns null are left out of the request
            // body.
            Object obj = addRemoveCustomschema(null,null,key,customSchemaMap.get(key),0);

            // key format: customSchemas<separator>schema<separator>attribute
            String [] val = key.replace(_separator,";").split(";");

            // The key must have at least three segments after splitting, e.g.
            // "customSchemas.Emp.id" gives schema "Emp" and attribute "id"; a shorter key throws
            // ArrayIndexOutOfBoundsException.
            String  attribute = val[2];

            String  schema = val[1];

            if(obj != null) {

                JSONObject jsonObject = new JSONObject();

                jsonObject.put(attribute,obj);

                schemaList.add(schema);

                // The first attribute of a schema is stored as a single JSONObject. The second
                // turns it into a JSONArray holding both, and later ones are appended to that
                // array.
                if(schemaObject.containsKey(schema)){

                    Object existingValue = schemaObject.get(schema);

                    if(existingValue instanceof  JSONArray){

                        ((JSONArray) existingValue).add(jsonObject);

                        schemaObject.put(schema,existingValue);
                    }else if(existingValue instanceof JSONObject){

                        JSONArray jsonArray = new JSONArray();

                        jsonArray.add(existingValue);
                        jsonArray.add(jsonObject);

                        schemaObject.put(schema,jsonArray);
                    }

                }else {

                    schemaObject.put(schema,jsonObject);
                }

            }

        }
        params.append(",");
        params.append("\"customSchemas\": {");

        for (String schema: schemaList) {
            params.append("\""+schema+"\": {");

            String stringParam = null;

            if(schemaObject.get(schema)instanceof JSONArray){

                JSONArray arrObj = (JSONArray) schemaObject.get(schema);

                for(int i=0;i<arrObj.size();i++){

                    stringParam = arrObj.get(i).toString();

                    // Strip the outer braces of each one-attribute object so the attributes merge
                    // into one schema object: [{"id":"7"},{"dept":"X"}] becomes
                    // "id":"7","dept":"X".
                    params.append(stringParam.substring(1,stringParam.length()-1));

                    params.append(",");
                }

                // Remove the comma left after the last attribute of this schema.
                params.deleteCharAt(params.length()-1);

            }else{

                stringParam = schemaObject.get(schema).toString();

                params.append(stringParam.substring(1,stringParam.length()-1));

            }

            params.append("},");
        }

        // Remove the comma left after the last schema block before closing customSchemas.
        params.deleteCharAt(params.length()-1);

        params.append("}");

        if(_log.isDebugEnabled()) {

            _log.debug("Exiting createCustomSchemaParam");
        }

        return params;
    }

    /**
     * Creates a role from roleName, rolePrivileges and roleDescription items, and returns the
     * response with roleId moved to objectID.
     */
    private Result createRole(List<Item> items) throws IOException, ParseException {

        if (_log.isDebugEnabled()) {

            _log.debug("Inside createRole");
        }

        Result result = new Result(Result.Status.Committed);

        JSONObject jsonObject = new JSONObject();

        JSONArray privilegsList = new JSONArray();

        for (Item item : items) {

            String provisioningAttr = item.getName();

            if (provisioningAttr.equalsIgnoreCase("roleName")) {

                String roleName = (String) item.getValue();
                jsonObject.put("roleName", roleName);
            }

            if (provisioningAttr.equalsIgnoreCase("rolePrivileges")) {

                JSONParser parser = new JSONParser();
                Object obj = item.getValue();

                if (obj instanceof String) {
                    String privilage = (String) item.getValue();
                    // Each privilege must be a JSON object string. Malformed text throws
                    // ParseException, and a non-object value throws ClassCastException.
                    JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                    privilegsList.add(privilegeAndServiceIdMap);
                    if (log.isDebugEnabled()) {
                        log.debug("createRole : single rolePrivilege "+privilegeAndServiceIdMap);
                    }

                } else if (obj instanceof List) {
                    List<String> privilages = (List<String>) obj;

                    for (String privilage : privilages) {
                        JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                        privilegsList.add(privilegeAndServiceIdMap);
                    }
                }

                // A second rolePrivileges item appends to the same array, so privileges from all
                // such items are sent together.
                jsonObject.put("rolePrivileges", privilegsList);
            }

            if (provisioningAttr.equalsIgnoreCase("roleDescription")) {

                String roleDescription = (String) item.getValue();
                jsonObject.put("roleDescription", roleDescription);
            }
        }

        StringBuffer urlBuffer = new StringBuffer();

        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
        urlBuffer.append(_customerID);
        urlBuffer.append("/roles?");

        StringBuffer params = new StringBuffer();

        // An empty body throws before any request is sent. Any single recognised field is enough
        // to proceed.
        if (!jsonObject.isEmpty()) {

            params.append(jsonObject.toString());

            if (log.isDebugEnabled()) {

                log.debug("createRole : params - " + params);
            }

            int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", params, false);

            HttpURLConnection connection = _urlConnection;

            if (responseCode == 200) {

                Map<String, Object> object = new HashMap<String, Object>();

                object = (Map<String, Object>) _jsonObject;

                Set keys = new HashSet();

                keys.add("rolePrivileges");

                jsonArrayToList(object, keys);

                // The server's roleId is returned under objectID instead.
                String id = (String) object.get("roleId");

                // Setting the objectID
                object.remove("roleId");
                object.put("objectID", id);

                result.setObject(object);

                if (_log.isDebugEnabled()) {

                    _log.debug("Exiting createRole");
                }
                return result;
            } else {

                if (_log.isErrorEnabled()) {

                    _log.error("In createRole HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - "
                            + _urlConnection.getResponseMessage());
                }

                throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "
                        + _urlConnection.getResponseMessage());
            }
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("All required fields not present while creating Role");
            }

            throw new ConnectorException("Please provide all required fields to create Role");

        }
    }

    /**
     * Creates a group from email, description and name items. The returned map always carries the
     * new id as objectID.
     */
    private Result createGroup(List<Item> items) throws Exception {

        if(_log.isDebugEnabled()) {

            _log.debug("Inside createGroup");
        }

        Result result= new Result(Result.Status.Committed);

        JSONObject nameObject = new JSONObject();

        String email = "";

        for(Item item : items) {

            if (item.getName().equalsIgnoreCase("email")) {

                email = (String)item.getValue();

                nameObject.put("email", email);
            }
            if (item.getName().equalsIgnoreCase("description")) {

                nameObject.put("description", (String)item.getValue());
            }
            if (item.getName().equalsIgnoreCase("name")) {

                // A blank name is left out of the body, not sent as empty.
                if(Util.isNotNullOrEmpty((String)item.getValue())) {

                    nameObject.put("name", (String)item.getValue());
                }
            }
        }

        StringBuffer urlBuffer = new StringBuffer();

        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");

        StringBuffer params = new StringBuffer();

        if(!nameObject.isEmpty()){

            params.append(nameObject.toString());
        } else {

            if(_log.isErrorEnabled()) {

                _log.error("All required fields not present");
            }

            throw new ConnectorException("Please provide all required fields");
        }

        int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", params, false);
        HttpURLConnection connection = _urlConnection;

        if (responseCode == 200) {

            Map<String, Object> object = new HashMap<String , Object>();
            object = (Map<String, Object>) _jsonObject;
            String id = (String)object.get("id");

            // _groupDetails must be set before this runs. "Y", in any case, returns the full group
            // read back by email. Any other value returns the create response.
            if (_groupDetails.equalsIgnoreCase("Y")) {

                Map groupDetailsObject = getGroup(email);

                // Setting the objectID
                groupDetailsObject.put("objectID", id);
                // The id is replaced by objectID so both branches return the same key.
                groupDetailsObject.remove("id");

                result.setObject(groupDetailsObject);
            } else {

                // Setting the objectID
                object.remove("id");
                object.put("objectID", id);

                result.setObject(object);
            }

            if(_log.isDebugEnabled()) {

                _log.debug("Exiting createGroup");
            }

            return result;

        }else {

            if(_log.isErrorEnabled()) {

                _log.error("In createGroup HTTP not ended OK. Reponse Code - " + responseCode + " Error - "
                        + _urlConnection.getResponseMessage());
            }

            throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                    + responseCode + " Error - "
                    + _urlConnection.getResponseMessage());
        }
    }

}
