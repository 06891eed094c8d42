package eldevan.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

public class GoogleAppsDirect extends AbstractConnector {

    private String _domainName;

	/**
	 * In the Directory API this value refers to the customer account of the authenticated
	 * administrator.
	 */
	private String _customerID = "my_customer";
	
	private boolean _skipAlias=false;

	private HttpURLConnection _urlConnection;

	private BufferedReader _bufferedReader;

	private JSONParser _jsonParser;

	private Object _object;

	private JSONObject _jsonObject;
	
	/**
	 * Joins "customSchemas" to the schema and field parts when custom schema attribute names are
	 * matched.
	 */
	private String _separator = ".";
	

	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

	private Result updateRole(String nativeIdentifier, List<Item> items)
			throws IOException, ParseException {

				if (log.isDebugEnabled())
					log.debug("Withing updateRole ");
				Result result = new Result(Result.Status.Committed);
				JSONObject jsonObject = new JSONObject();
				JSONArray privilegsList = new JSONArray();
				for (Item item : items) {
					String provisioningAttr = item.getName();
					
					if (provisioningAttr.equalsIgnoreCase("roleName")) {
						String roleName = (String) item.getValue();
						jsonObject.put("roleName", roleName);
					}

					// Each privilege value must be the text of a JSON object. A String holds one
					// privilege and a List holds several. Text that is not a JSON object fails
					// while parsing or casting.
					if (provisioningAttr.equalsIgnoreCase("rolePrivileges")) {
						JSONParser parser = new JSONParser();
						Object obj = item.getValue();
						if(obj  instanceof String){
                           String privilage = (String) item.getValue();
                           JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                           privilegsList.add(privilegeAndServiceIdMap);
                           if(log.isDebugEnabled())
                        	   log.debug("updateRole : single rolePrivilege "+privilegeAndServiceIdMap);
						} else if(obj instanceof List){
							List<String> privilages = (List<String>) obj;
							for(String privilage : privilages){
								JSONObject privilegeAndServiceIdMap = (JSONObject) parser.parse(privilage.toString());
                                privilegsList.add(privilegeAndServiceIdMap);
							}
						}
						jsonObject.put("rolePrivileges", privilegsList);
					}

					if (provisioningAttr.equalsIgnoreCase("roleDescription")) {
						String roleDescription = (String) item.getValue();
						jsonObject.put("roleDescription", roleDescription);
					}
				}

				StringBuffer urlBuffer = new StringBuffer();
				urlBuffer
						.append("https://www.googleapis.com/admin/directory/v1/customer/");
				urlBuffer.append(_customerID);
				urlBuffer.append("/roles");
				urlBuffer.append("/" + nativeIdentifier + "?");
				StringBuffer params = new StringBuffer("");
				// An update with none of roleName, rolePrivileges or roleDescription is rejected
				// before any request is sent.
				if (!jsonObject.isEmpty()) {
					params.append(jsonObject.toString());
					if (log.isDebugEnabled())
						log.debug("updateRole : params - " + params);
					
					int responseCode = processUpdateRequest(urlBuffer.toString(),
							false, "PUT", params, false);

					// A 204 response is treated as a missing object and raises
					// ObjectNotFoundException. Any other status except 200 raises
					// ConnectorException.
					if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
						if(_log.isErrorEnabled())
							_log.error("In updateRole for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ObjectNotFoundException();
					} else if (responseCode != HttpURLConnection.HTTP_OK) {
						if(_log.isErrorEnabled())
							_log.error("In updateRole for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ConnectorException(
								"HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection.getResponseMessage());
					}
					
					if(_log.isDebugEnabled())
						_log.debug("Exiting updateRole");

					return result;
				}else {
				
				if(_log.isErrorEnabled())
					_log.error("All required fields not present during updateRole request");
				throw new ConnectorException("Please provide all required fields to update Role");

			}
	}


	 private Result updateGroup(String nativeIdentifier, List<Item> items)
			throws ConnectorException {
		
		if(_log.isDebugEnabled())
			_log.debug("Entering updateGroup for nativeIdentifier - "+nativeIdentifier);
		
		Result result = new Result(Result.Status.Committed);
		try {

			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("https://www.googleapis.com/groups/v1/groups/");
			// The current group email is read before any change is sent. It is used in the
			// settings URL, for the membership calls, and as the value written back if a later
			// step fails.
			String groupEmail = getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/groups/",
					"email");
			urlBuffer.append(groupEmail);
			StringBuffer emailBuffer = new StringBuffer();
			StringBuffer emailParam = new StringBuffer("");
			JSONObject emailAttr = new JSONObject();
			boolean emailFlag = false;

			StringBuffer params = new StringBuffer("");

			JSONObject attributes = new JSONObject();
			List memberList = new ArrayList();
			List ownerList = new ArrayList();
			List managerList = new ArrayList();
			for (Item item : items) {

				if (item.getName().equalsIgnoreCase("OWNERS")) {
					// A single String value is appended to the list. A List value replaces the
					// list entirely, so an earlier single value for the same name is dropped.
					if(item.getValue() instanceof String)
						ownerList.add(item.getValue());
					else
						ownerList = (List) item.getValue();
				} else if (item.getName().equalsIgnoreCase("MANAGERS")) {
					if(item.getValue() instanceof String)
						managerList.add(item.getValue());
					else
						managerList = (List) item.getValue();
				} else if (item.getName().equalsIgnoreCase("MEMBERS")) {
					if(item.getValue() instanceof String)
						memberList.add(item.getValue());
					else
						memberList = (List) item.getValue();
				} else {
					// objectID identifies the group and is never sent as a field. The email entry
					// is moved out of the settings body so that it goes only to the directory
					// groups call.
					if(!"objectID".equals(item.getName())){
						attributes.put(item.getName(), item.getValue());
					}
					if (item.getName().toString().equals("email")) {
						emailFlag = true;
						emailAttr.put(item.getName(), item.getValue());
						attributes.remove(item.getName());
					}
				}
			}

			params.append(attributes.toString());

			int responseCode = 0;
			int emailResponseCode = 0;

			emailBuffer
					.append("https://www.googleapis.com/admin/directory/v1/groups/");
			emailBuffer.append(nativeIdentifier);

			emailParam.append(emailAttr.toString());

			// A serialized JSONObject with no entries is "{}", two characters, so a length above 2
			// means that request body holds at least one field.
			if (params.length() > 2 || emailParam.length() > 2) {
				// With an email change, the new email is sent first. If that succeeds and other
				// attributes remain, the settings PUT follows. If the settings PUT then fails, the
				// original email is written back before throwing, and the result of that restore
				// call is not checked.
				if (emailFlag) {
					emailResponseCode = processUpdateRequest(emailBuffer
									.toString(), false, "PUT",
							emailParam, false);

					// Rebuild the request that restores the original group email
					emailBuffer = new StringBuffer("");

					emailAttr = new JSONObject();

					emailParam = new StringBuffer("");

					emailBuffer
							.append("https://www.googleapis.com/admin/directory/v1/groups/");
					emailBuffer.append(nativeIdentifier);

					emailAttr.put("email", groupEmail);

					emailParam.append(emailAttr.toString());

					// This branch is also reached when the email PUT succeeded but no other
					// attributes remain. In that case nothing is thrown and the settings call is
					// skipped.
					if (emailResponseCode != HttpURLConnection.HTTP_OK
							|| attributes.isEmpty()) {
						if (emailResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
							if(_log.isErrorEnabled())
								_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
							
							throw new ObjectNotFoundException();
						} else if (emailResponseCode != HttpURLConnection.HTTP_OK) {
							if(_log.isDebugEnabled())
								_log.debug("In updateGroup for native identifier - "
												+ nativeIdentifier
												+ "HTTP not ended OK. Reponse Code - "
												+ emailResponseCode
												+ " Error - "
												+ _urlConnection
														.getResponseMessage());
							throw new ConnectorException(
									"HTTP not ended OK. Reponse Code - "
											+ emailResponseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						}
					} else {
						responseCode = processUpdateRequest(urlBuffer
								.toString(), false, "PUT", params,
								false);

						if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
							processUpdateRequest(emailBuffer.toString(),
									false, "PUT", emailParam,
									false);
							if(_log.isErrorEnabled())
								log.error("In updateGroup for native identifier - "
												+ nativeIdentifier
												+ "HTTP not ended OK. Reponse Code - "
												+ responseCode
												+ " Error - "
												+ _urlConnection
														.getResponseMessage());
							throw new ObjectNotFoundException();
						} else if (responseCode != HttpURLConnection.HTTP_OK) {
							processUpdateRequest(emailBuffer.toString(),
									false, "PUT", emailParam,
									false);
							if(_log.isErrorEnabled())
								_log.error("In updateGroup for native identifier - "
												+ nativeIdentifier
												+ "HTTP not ended OK. Reponse Code - "
												+ responseCode
												+ " Error - "
												+ _urlConnection
														.getResponseMessage());
							throw new ConnectorException(
									"HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						}
					}
				} else if (!attributes.isEmpty()) {
					responseCode = processUpdateRequest(urlBuffer.toString(),
							false, "PUT", params, false);

					if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
						if(_log.isErrorEnabled())
							_log.error("In updateGroup for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ObjectNotFoundException();
					} else if (responseCode != HttpURLConnection.HTTP_OK) {
						if(_log.isErrorEnabled())
							_log.error("In updateGroup for native identifier - "
											+ nativeIdentifier
											+ "HTTP not ended OK. Reponse Code - "
											+ responseCode
											+ " Error - "
											+ _urlConnection
													.getResponseMessage());
						throw new ConnectorException(
								"HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection.getResponseMessage());
					}
				}
			}

			// Memberships are sent in the order members, owners, managers. A failure stops the
			// later lists, and changes already sent are not undone.
			if (!Util.isEmpty(memberList)) {
				responseCode = updateConnection(memberList, groupEmail,
						"MEMBER");

				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					if(_log.isErrorEnabled())
						_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
					
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					if(_log.isErrorEnabled())
						_log.error("In updateGroup for native identifier - "
										+ nativeIdentifier
										+ "HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection
												.getResponseMessage());
					throw new ConnectorException(
							"HTTP not ended OK. Reponse Code - "
									+ responseCode
									+ " Error - "
									+ _urlConnection.getResponseMessage());
				}
			}
			if (!Util.isEmpty(ownerList)) {
				responseCode = updateConnection(ownerList, groupEmail,
						"OWNER");

				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					if(_log.isErrorEnabled())
						_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
					
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					if(_log.isErrorEnabled())
						_log.error("In updateGroup for native identifier - "
										+ nativeIdentifier
										+ "HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection
												.getResponseMessage());
					throw new ConnectorException(
							"HTTP not ended OK. Reponse Code - "
									+ responseCode
									+ " Error - "
									+ _urlConnection.getResponseMessage());
				}
			}
			if (!Util.isEmpty(managerList)) {
				responseCode = updateConnection(managerList, groupEmail,
						"MANAGER");

				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					if(_log.isErrorEnabled())
						_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier);
					
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					if(_log.isErrorEnabled())
						_log.error("In updateGroup for native identifier - "
										+ nativeIdentifier
										+ "HTTP not ended OK. Reponse Code - "
										+ responseCode
										+ " Error - "
										+ _urlConnection
												.getResponseMessage());
					throw new ConnectorException(
							"HTTP not ended OK. Reponse Code - "
									+ responseCode
									+ " Error - "
									+ _urlConnection.getResponseMessage());
				}
			}

		} catch (ParseException | IOException e) {
			if(_log.isErrorEnabled())
				_log.error("Exception occurred in updateGroup for nativeIdentifier - "+nativeIdentifier, e);
			
			throw new ConnectorException(e);
		}
		
		if(_log.isDebugEnabled())
			_log.debug("Exiting updateGroup");

		return result;

	}

	
	
	
    /**
     * Keeps its reader, parser and result in locals and returns the object instead of setting the
     * shared fields that setObjectValue writes. When emailSettings is true, the body is not read
     * and null is returned.
     */
    private JSONObject setObjectValueMultithreaded(boolean  emailSettings,HttpURLConnection urlConnection) throws ParseException,
			IOException {

		if(_log.isDebugEnabled())
			_log.debug("Entering setObjectValueMultithreaded with emailSettings - "+emailSettings);
		JSONObject jsonObject = null;
		
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
				urlConnection.getInputStream(),"UTF-8"));
		if (!emailSettings) {
			if(_log.isDebugEnabled())
				_log.debug("process JSON");
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";

			// Reading stops at the first empty line as well as at end of stream. The lines are
			// joined with no separator before parsing.
			while (Util.isNotNullOrEmpty(inputLine = bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			bufferedReader.close();

			JSONParser jsonParser = new JSONParser();

			Object object =null;

			object = (Object) jsonParser.parse(paramBuffer.toString());

			if (object == null) {
				if(_log.isErrorEnabled())
					_log.error("_object is null in setObjectValueMultithreaded");
				
				throw new ConnectorException("No response received");
			}

			jsonObject = (JSONObject) object;
		}
		if(_log.isDebugEnabled())
			_log.debug("Exiting setObjectValueMultithreaded");
		
		return jsonObject;
	}

	
	
	/**
	 * Reads the response of _urlConnection, so a request must already have been made on it. The
	 * result is left in _jsonObject. When emailSettings is true, only the reader is opened.
	 */
	private void setObjectValue(boolean  emailSettings) throws ParseException,
			IOException {

		if(_log.isDebugEnabled())
			_log.debug("Entering setObjectValue with emailSettings - "+emailSettings);
		
		_bufferedReader = new BufferedReader(new InputStreamReader(
				_urlConnection.getInputStream(),"UTF-8"));
		if (!emailSettings) {
			if(_log.isDebugEnabled())
				_log.debug("process JSON");
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";

			while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			_bufferedReader.close();

			_jsonParser = new JSONParser();

			_object =null;

			_object = (Object) _jsonParser.parse(paramBuffer.toString());

			if (_object == null) {
				if(_log.isErrorEnabled())
					_log.error("_object is null in setObjectValue");
				
				throw new ConnectorException("No response received");
			}

			_jsonObject = (JSONObject) _object;
		}
		if(_log.isDebugEnabled())
			_log.debug("Exiting setObjectValue");
	}
	
	
	
	/**
	 * Prepares the map of attributes of a user object.
	 * 
	 * @param nameMap
	 * @param type
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	@SuppressWarnings("unchecked")
	private Map prepareObjectMap(Map nameMap, boolean type) throws IOException,
			ParseException, ParserConfigurationException, SAXException {

		if(_log.isDebugEnabled())
			_log.debug("Entering prepareObjectMap");
		
		JSONObject nameObject = (JSONObject) nameMap.get("name");
		
		String email = "";
		
		String userId = "";

		// email and userId are only taken from the map when a name object is present. Otherwise
		// they stay empty, and the delegate, alias, group and role lookups below use those empty
		// values.
		if (null != nameObject) {
			nameMap.remove("name");

			JSONObject nameObj = new JSONObject();
			Object familyName = null;
			Object givenName = null;
			Object fullName = null;
			familyName = nameObject.get("familyName");
			givenName = nameObject.get("givenName");
			fullName = nameObject.get("fullName");
			email = (nameMap.get("primaryEmail") == null) ? null :nameMap.get("primaryEmail").toString();
			userId = (nameMap.get("id") == null) ? null :nameMap.get("id").toString();
			
			
			if (null != familyName) {
				nameObj.put("familyName", familyName);
				nameMap.put("familyName",familyName);
			}
			if (null != givenName) {
				nameObj.put("givenName", givenName);
				nameMap.put("givenName",givenName);
			}
			
			// nameObj is never null, so "name" is always replaced. It becomes the JSON text of
			// familyName and givenName only, and fullName is kept as a separate top-level entry.
			if(null != nameObj){
				nameMap.put("name", nameObj.toString());
			}
			
			if(null != fullName){
				nameMap.put("fullName",fullName);
			}
			
			
		} else {
			if(_log.isDebugEnabled())
				_log.debug("nameObject is null in prepareObjectMap for email - "+email);
		}

		// The unboxing requires "suspended" to be present. A missing value throws
		// NullPointerException.
		boolean suspended = (Boolean) nameMap.get("suspended");
		nameMap.put("*disabled*", suspended);

		List<String> SchemaList = getSchema().getAttributeNames();
		if (SchemaList.contains("delegatedAdmins")) {
			List delegates = getUserDelegates(email, true);
			if (!Util.isEmpty(delegates)) {
				nameMap.put("delegatedAdmins", delegates);
			}

		}

		if (SchemaList.contains("aliases")&&!_skipAlias) {

			List aliases = getUserAliases(email);
			if (!Util.isEmpty(aliases)) {
				nameMap.put("aliases", aliases);
			}

		}
		// Groups and Roles are only filled when type is true. With skip-preloading set, groups are
		// fetched for this user alone; otherwise the account connections are used.
		if (SchemaList.contains("Groups")&&type){
		{
			if(_log.isDebugEnabled())
				_log.debug(" email of userId : " + userId + " is : " + email);

			List<String> groupList = null;
			if (isSkipPreLoadingMemberships()) {
				groupList = getConnections(userId);
			} else {
				groupList = getAccountConnections(userId);
			}
			if (!Util.isEmpty(groupList)) {
				nameMap.put("Groups", groupList);

			}
		}
				
		}
		
		if (SchemaList.contains("Roles")&&type) {
			if(_log.isDebugEnabled())
				_log.debug("PrepareObjectMap : found attribute - Roles in account schema");

			List<String> roles = getUserRoles(userId);

			if (!Util.isEmpty(roles)) {
				nameMap.put("Roles", roles);
				if(_log.isDebugEnabled())
					_log.debug("Populating value for account attribute - Roles of userId : "
						+ userId + " is : " + email+" roles : "+roles);

			}
		}

		if (nameMap.get("customSchemas") != null) {
			if(_log.isDebugEnabled())
				_log.debug(" email of userId : " + userId + " is : " + email);
			JSONObject jsonCustomSchemaObj = (JSONObject) nameMap
					.get("customSchemas");
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			List<String> scehmaAttributes = getSchema().getAttributeNames();
			List<String> attributes = new ArrayList();
			for (int i = 0; i < scehmaAttributes.size(); i++) {
				// Only schema attributes named with the prefix are flattened. With separator "."
				// an attribute such as "customSchemas.Dept.code" qualifies. The raw customSchemas
				// entry is removed even when none match.
				if (scehmaAttributes.get(i).startsWith("customSchemas" + _separator)) {
					attributes.add(scehmaAttributes.get(i));
				}

			}
			if (jsonCustomSchemaObj instanceof JSONObject && !Util.isEmpty(attributes)) {
				attributeMap = getJsonObjectAttributes(jsonCustomSchemaObj,
						attributes);
			}
			nameMap.remove("customSchemas");
			nameMap.putAll(attributeMap);
		}

		if (nameMap.get("orgUnitPath") != null) {
			String organization = (String) nameMap.get("orgUnitPath");
			nameMap.remove("orgUnitPath");
			// The domain is prefixed to the path. With domain "example.com", "/" becomes
			// "example.com" and "/Sales" becomes "example.com/Sales". Without a domain the path is
			// kept as is. An empty path is dropped from the map.
			if (Util.isNotNullOrEmpty(organization)) {
				if (organization.equalsIgnoreCase("/")
						&& Util.isNotNullOrEmpty(_domainName)) {
					nameMap.put("orgUnitPath", _domainName);
				} else {
					if(Util.isNotNullOrEmpty(_domainName)){
						organization = _domainName + organization;
					}
					nameMap.put("orgUnitPath", organization);
				}
			}
		} else {
			if(_log.isDebugEnabled())
				_log.debug("map.get(ATTR_ORGANIZATION_UNIT_PATH) is Null in prepareObjectMap");
		}
		
		// Arrays are converted while the key is still "id". The native id is then moved to
		// objectID, and filtering runs last on the final key set.
		jsonArrayToList(nameMap, null);

		String nativeID = (String) nameMap.get("id");
		
		nameMap.remove("id");
		
		nameMap.put("objectID", nativeID);
		
		filterAttributes(nameMap);
		
		if(_log.isDebugEnabled())
			_log.debug("Resource Object - "+nameMap);

		if(_log.isDebugEnabled())
			_log.debug("Exiting prepareObjectMap");

		return nameMap;

	}
	
	
	
	

}
