package branobex.connector;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * The Class AzureADConnector used to provide provisioning (like create/update/Delete)
 * using Azure AD Graph API custom connector.
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	/** The _client id. */
	private String _clientID;

	/** The _client secret. */
	private String _clientSecret;

	/** The _domain name. */
	private String _domainName;

	/** The _api_version. */
	private String _api_version;

	/** The _url connection. */
	private HttpURLConnection _urlConnection;

	/** The _json object. */
	private JSONObject _jsonObject;
	
	/** The _log. */
	private static Log _log = LogFactory.getLog(AzureADConnector.class);
	
	/** The _immutable id. */
	private String _immutableID = null;

	/** The _account enabled. */
	boolean _accountEnabled = true;

	/** The _is federated domain. */
	boolean _isFederatedDomain = false;

	
	/** The _exclude attribute list. */
	private ArrayList<String> excludeAttributeList = new ArrayList<String>();
	
	/**
	 * Creates an account.
	 */
	public ProvisioningResult createAccount(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception,ParseException
	{
		if (_log.isDebugEnabled())
			_log.debug("Enter createAccount");	

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		StringBuffer params = new StringBuffer();
		String newObjectId = null;
		JSONObject jsonReqObject = new JSONObject();
		StringBuffer urlBuffer = new StringBuffer("");
		List<ProvisioningPlan.AttributeRequest> updateAttributes = new ArrayList<ProvisioningPlan.AttributeRequest>();

		// accountEnabled is always sent, taken from the _accountEnabled field, before any plan
		// attribute is read.
		jsonReqObject.put("accountEnabled",_accountEnabled);

		for(ProvisioningPlan.AttributeRequest item:items)
		{			
			String name = item.getName();
			// These multi-valued attributes are left out of the create body, matched
			// case-insensitively. They are applied afterwards through updateAccount on the new
			// objectId.
			if(!name.equalsIgnoreCase("groups")				
					&& !name.equalsIgnoreCase("roles")						
					&& !name.equalsIgnoreCase("assignedLicenses")
					&& !name.equalsIgnoreCase("assignedPlans")
					&& !name.equalsIgnoreCase("otherMails")
					)
			{
				jsonReqObject = handleGenericAttribute(item,jsonReqObject);
			}
			else{
				updateAttributes.add(item);
			}

		}

		//If the domain is configured as federated domain, immutableId attribute need to be populated.
		//If no immutableId value is present, one is generated.
		if(_isFederatedDomain)
		{
			// If the value is still empty after this call, no immutableID is added to the request.
			if(Util.isNullOrEmpty(_immutableID)){
				generateImmutableID();
			}
			//if immutableId is entered during provisioning, check the format of entered value.
			//if entered immutableId is in a valid Guid format, base64 encode it and send it to Azure AD.
			//In Azure AD the displayed immutableID is GUID, but the value sent to Azure AD to be base64 encoded.
			//if the immutableId is not in a valid Guid format, consider it as a custom string and don't alter the value before sending to Azure AD.

			//if immutableId value is null or empty, don't pass it as an attribute otherwise pass the immutableID attribute for user account while creating an account.
			if(Util.isNotNullOrEmpty(_immutableID)){

				try{
					//If the entered immutableId string is in a GUID format, convert it into byte array and base64 endode it.
					//remove "{" and "}" character if present to check the string is in a UUID format.
					String tempImmutableId = _immutableID.trim();
					// Braces are stripped only when the raw, untrimmed field both starts with "{"
					// and ends with "}".
					if(_immutableID.startsWith("{") && _immutableID.endsWith("}")){
						tempImmutableId = tempImmutableId.replace("{", "").replace("}", "");
					}

					// UUID.fromString throws IllegalArgumentException for a non-GUID value. The
					// catch below sends such values trimmed and unchanged, so free-form immutable
					// ids still work.
					UUID uuidObject = UUID.fromString(tempImmutableId.trim());
					// Base64 of the GUID byte array is what is sent; if that array is 16 bytes the
					// result is 24 characters ending in "==". The plain GUID text is never sent
					// once it parses.
					byte[] base64EncByte=org.apache.commons.codec.binary.Base64.encodeBase64(UuidToGuidByteArray(uuidObject));
					_immutableID=new String(base64EncByte,"UTF-8");

					if(Util.isNullOrEmpty(_immutableID))
					{
						// This is thrown inside the try, so the catch(Exception) below wraps it
						// again with the base64 error text.
						throw new ConnectorException("immutableId is null or empty");
					}
					if(_log.isDebugEnabled()){
						_log.debug("immutableId:"+_immutableID);
					}

				}catch(IllegalArgumentException argExp){

					//If it failed to convert to string to GUID, the value is a non GUID string value.
					//pass the immutableID string value to Azure AD without modifying it.
					if(argExp.getMessage().toLowerCase().contains("invalid uuid string")){

						if(_log.isDebugEnabled()){ _log.debug("immutableId is a non GUID string");
						}
						_immutableID= _immutableID.trim();
					}
					else {
						if(_log.isErrorEnabled()){
							_log.error("Failed to convert to GUID format. ",argExp);
						}
						throw new ConnectorException("Failed to convert to GUID format. "+getExceptionMessage(argExp));
					}
				}catch(Exception ex)
				{
					String errorMsg = "Exception occurred, while base64 encoding immutableId value";
					if(_log.isErrorEnabled())
						_log.error(errorMsg, ex);
					throw new ConnectorException(errorMsg+" "+getExceptionMessage(ex));
				}
				jsonReqObject.put("immutableID", _immutableID);
				// The immutable id and the federated flag are cleared after use so a later create
				// on this instance does not reuse them. They are cleared only when a value was
				// sent.
				_immutableID= null;
				_isFederatedDomain = false;
			}
		}

		// If all the required params are available
		if(!jsonReqObject.isEmpty())
		{
			params.append(jsonReqObject.toString());

			urlBuffer.append("https://graph.windows.net/");
			urlBuffer.append(_domainName+"/");
			urlBuffer.append("users?");
			urlBuffer.append("api-version="+_api_version);

			int responseCode = processUpdateRequest(urlBuffer.toString(), "POST",params,false);

			// If user is provisioned successfully 
			if(_urlConnection.HTTP_CREATED == responseCode)
			{
				// The new objectId is read from _jsonObject, the state left by the POST above. If
				// it is empty, newObjectId stays null.
				Map<String, Object>newObjectMap = _jsonObject;
				if(!Util.isEmpty(newObjectMap))
					newObjectId= (String) newObjectMap.get("objectId");

				//check if updateAttributes list contains atleast one attribute request then call updateAccount method otherwise
				//set result object and return
				if(updateAttributes.size() > 0){

					// The committed result built above is replaced by the update's result, so
					// errors from the follow-up update are what the caller sees.
					result = updateAccount(newObjectId, updateAttributes,true);

				}else{
					branobex.object.ResourceObject object = new branobex.object.ResourceObject();
					object  = getObject("account", newObjectId, null);
					result.setObject(object);
				}

			}
			//If user is not provisioned 
			else
			{
				// if http response code is other than 201, throw ConnectorException
				String responseMsg  = getErrorMessage();

				String errorMsg = "HTTP not ended OK.  Response Code - "+ responseCode+" Error - "+_urlConnection.getResponseMessage()+" "+responseMsg ;

				if(_log.isDebugEnabled())
					_log.debug(errorMsg);

				String alredyExistError = "Another object with the same value for property userPrincipalName already exists";
				String federatedUserError = "Another object with the same value for property immutableId already exists";

				// A duplicate userPrincipalName or immutableId is found by case-insensitive
				// substring match on the response text. It is reported as
				// ObjectAlreadyExistsException rather than a generic failure.
				if(Util.isNotNullOrEmpty(responseMsg) && (responseMsg.toLowerCase().contains(alredyExistError.toLowerCase())
						|| responseMsg.toLowerCase().contains(federatedUserError.toLowerCase()))){
					throw new ObjectAlreadyExistsException(responseMsg, null);
				}else {
					throw new ConnectorException(errorMsg);
				}
			}

		}else{
			throw new ConnectorException("Please provide all required fields");
		}

		if(_log.isDebugEnabled())
			_log.debug("Exit createAccount");	

		return result;
	}


	/**
	 * Creates a group.
	 */
	public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception
	{
		if (_log.isDebugEnabled())
			_log.debug("Enter createGroup");	
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		StringBuffer params = new StringBuffer();
		JSONObject jsonReqObject = new JSONObject();
		StringBuffer urlBuffer = new StringBuffer("");

		for(ProvisioningPlan.AttributeRequest attrRequest: items)
		{

			Object itemValue = attrRequest.getValue();
			String name = attrRequest.getName();		

			if(name.equalsIgnoreCase("displayName"))
			{
				// The cast needs a String value; a non-String displayName fails with
				// ClassCastException instead of the message below.
				if(Util.isNotNullOrEmpty((String) itemValue)){
					jsonReqObject.put(attrRequest.getName(),itemValue.toString().trim());
				}else{
					if(_log.isErrorEnabled()){
						_log.error("Display name can not be empty or null");
					}
					throw new ConnectorException("Display name can not be empty or null");
				}
			}

			if(name.equalsIgnoreCase("mailNickname"))
			{
				if(Util.isNotNullOrEmpty((String) itemValue)){
					jsonReqObject.put(attrRequest.getName(),itemValue.toString().trim());
				}else{
					if(_log.isErrorEnabled()){
						_log.error("Mail nickname can not be empty or null");
					}
					throw new ConnectorException("Mail nickname can not be empty or null");
				}	
			}


			// If itemValue is not null and it is not in excluded list
			if(itemValue != null && !excludeAttributeList.contains(name))
			{
				if(itemValue instanceof String)
					itemValue=itemValue.toString().trim();

				jsonReqObject.put(attrRequest.getName(),itemValue);
			}
		}

		// The group is always created as a security group that is not mail enabled.
		jsonReqObject.put("mailEnabled", false);	
		jsonReqObject.put("securityEnabled", true);

		// If all the required params are available
		if(!jsonReqObject.isEmpty())
		{
			params.append(jsonReqObject.toString());

			urlBuffer.append("https://graph.windows.net/");
			urlBuffer.append(_domainName+"/");
			urlBuffer.append("groups?");
			urlBuffer.append("api-version="+_api_version);
			int responseCode = processUpdateRequest(urlBuffer.toString(), "POST",params,false);

			// If group is provisioned successfully 
			if(_urlConnection.HTTP_CREATED == responseCode)
			{
				String newObjectId =null;

				Map<String, Object>newObjectMap = _jsonObject;
				if(!Util.isEmpty(newObjectMap))
					newObjectId= (String) newObjectMap.get("objectId");

				branobex.object.ResourceObject newObject = new branobex.object.ResourceObject();

				// Without an objectId the result is still committed, only without an attached
				// object.
				if(Util.isNotNullOrEmpty(newObjectId))
				{
					newObject = getObject("group", newObjectId, null);
					result.setObject(newObject);
				}
			}else{
				// if http response code is other than 201, throw ConnectorException
				String errorMsg = "HTTP not ended OK.  Response Code - "+ responseCode+" Error - "+_urlConnection.getResponseMessage()+". "+getErrorMessage();
				if(_log.isErrorEnabled())
					_log.error(errorMsg);

				throw new ConnectorException(errorMsg);
			}
		}else{
			throw new ConnectorException("Please provide all required fields");
		}

		if(_log.isDebugEnabled())
			_log.debug("Exiting createGroup");
		return result;
	}

	/**
	 * Adds/Removes Entitlement.
	 *
	 * @param nativeID the native id
	 * @param item the item
	 * @param objectType the entitlement type
	 * @return the string
	 * @throws Exception the exception
	 */
	public String addRemoveEntitlement(String nativeID, ProvisioningPlan.AttributeRequest item, String objectType)throws Exception
	{
		// The return value is the contract here: null means success, any text is an error. Text
		// starting with "ObjectNotFoundException " marks a 404.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String errorMsg = null;
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

		if(_log.isDebugEnabled())
			_log.debug("Enter addRemoveEntitlement");

		String userUrl = null;

		// With an empty nativeID, userUrl stays null and the body becomes {"url":null}.
		if(Util.isNotNullOrEmpty(nativeID))
		{
			userUrl = new StringBuilder().append("https://graph.windows.net/").append(_domainName).append("/").append("users").append("/").append(nativeID).toString();
		}

		try
		{
			ProvisioningPlan.Operation op = item.getOperation();
			String reqType = "POST";

			if(op.equals(ProvisioningPlan.Operation.Remove))
				reqType="DELETE";

			String entitleMentName = (String) item.getValue();
			String objectName = entitleMentName;
			String entityType = "groups";

			// Roles are given by name and turned into an id through getRoleId. Group values are
			// used directly as the object id in the URL.
			if(objectType.equalsIgnoreCase("role"))
			{
				entitleMentName = getRoleId(entitleMentName);
				entityType="directoryRoles";
			}

			StringBuffer urlBuffer = new StringBuffer("https://graph.windows.net/"+_domainName+"/"+entityType+"/");
			urlBuffer.append(entitleMentName);
			urlBuffer.append("/$links");			
			urlBuffer.append("/members");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", userUrl);

			StringBuffer paramBuffer = new StringBuffer("");
			paramBuffer.append(jsonObject.toString());

			if(reqType.equalsIgnoreCase("POST")){
				urlBuffer.append("?api-version="+_api_version);
				responseCode = processUpdateRequest(urlBuffer.toString(),"POST",paramBuffer, false);
			}
			else if(reqType.equalsIgnoreCase("DELETE")){
				// Removal addresses the member link by nativeID in the path and sends no body.
				// Adding POSTs {"url": <user url>} instead.
				urlBuffer.append("/"+nativeID);
				urlBuffer.append("?api-version="+_api_version);
				responseCode = processUpdateRequest(urlBuffer.toString(),"DELETE",null, false);
			}

			// Both POST and DELETE count as success only on 204 No Content.
			if(_urlConnection.HTTP_NO_CONTENT != responseCode)
			{
				errorMsg = "Provisioning failed for "+nativeID+". Entitlement ID: "+objectName +" .Response Code - "+responseCode + " Error - "+_urlConnection.getResponseMessage()+" "+getErrorMessage();

				if(_log.isDebugEnabled())
					_log.debug(errorMsg);

				if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
				{
					errorMsg ="ObjectNotFoundException "+ errorMsg;
				}
			}
		}catch(Exception e){
			errorMsg = "Exception occurred while processing group provisioning request "+getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Exception occurred while processing group provisioning request. ", e);
		}

		if(_log.isDebugEnabled())
			_log.debug("Exiting addRemoveEntitlement");

		return errorMsg;

	}

	/**
	 * Adds/Removes License Plan.
	 *
	 * @param nativeId the native id
	 * @param item the item
	 * @return the string
	 * @throws ObjectNotFoundException the object not found exception
	 * @throws Exception the exception
	 */
	public String addRemoveLicensePlan(String nativeId,ProvisioningPlan.AttributeRequest item)
			throws ObjectNotFoundException,Exception
			{
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String errorMsg = null;

		if(_log.isDebugEnabled())
			_log.debug("Enter addRemoveLicensePlan");

		try
		{
			List<String> assignedPlans = new ArrayList<String>();
			List<String> disabledPlans = new ArrayList<String>();
			List<String> assignedLicenses = new ArrayList<String>();
			List<String> assignedPlanByName = new ArrayList<String>();
			Map<String, String> planObjectIdToNameMap = new HashMap<String, String>();
			Map<String, Object> disabledLicenseMap = new HashMap<String, Object>();

			Map  map = getCurrentLicenseStatus(nativeId);
			//get the current assigned plans of a user
			assignedPlans = (List<String>) map.get("assignedPlans");

			//get the current disabled plans of a user
			disabledPlans = (List<String>)map.get("disabledPlans");

			assignedLicenses = (List<String>)map.get("assignedLicenses");

			//get map (key:planName,value:planObjectId)
			planObjectIdToNameMap = (Map<String, String>)map.get("planIdToNameMap");

			//get all the already assigned license plans
			assignedPlanByName = (List<String>)map.get("assignedPlanByName");

			//get the disable plan list 
			disabledLicenseMap = (Map<String, Object>)map.get("disabledLicensePlanMap");

			ProvisioningPlan.Operation op = item.getOperation();	
			String licenseName = (String) item.getValue();

			String licenseID = null;

			// get the planobject id
			if(!Util.isEmpty(planObjectIdToNameMap)
					&& planObjectIdToNameMap.containsKey(licenseName))
			{
				licenseID = planObjectIdToNameMap.get(licenseName);
			}

			//Add account license attribute
			if(op.equals(ProvisioningPlan.Operation.Add))
			{
				// An Add is refused only when the plan id is known and found in both the assigned
				// id list and the assigned name list.
				if(Util.isNotNullOrEmpty(licenseID)
						&& assignedPlans.contains(licenseID)
						&& assignedPlanByName.contains(licenseName))
				{
					throw new ConnectorException(licenseName+" is already assigned to user");
				}	
				//update the user's license plan 
				result = manageLicensePlan(nativeId, licenseName,
						assignedLicenses,assignedPlanByName,disabledLicenseMap,"Add");
			}
			else if(op.equals(ProvisioningPlan.Operation.Remove))
			{
				// A Remove needs the plan name to resolve to a plan id first.
				if(!Util.isNotNullOrEmpty(licenseID)){
					throw new ConnectorException("Invalid operation, user dont have any license plan assigned");
				}else if(disabledPlans.contains(licenseID) && !assignedPlanByName.contains(licenseName))
				{
					throw new ConnectorException(licenseName+" is not assigned to user");
				}

				//update the user's license plan 
				result = manageLicensePlan(nativeId, licenseName, assignedLicenses,assignedPlanByName,disabledLicenseMap,"Remove");
			}

			// Errors are joined with a tab after each one, for example errors "a" and "b" give
			// "a\tb\t".
			if(!Util.isEmpty(result.getErrors())){
				for(Message error: result.getErrors()){
					if(Util.isNullOrEmpty(errorMsg)){
						errorMsg = error.toString()+"\t";
					}else{
						errorMsg = errorMsg+error.toString()+"\t";
					}
				}
			}
		}catch(ObjectNotFoundException objexp){
			errorMsg = "ObjectNotFoundException "+getExceptionMessage(objexp);
		}catch(Exception e){
			errorMsg = "Exception occurred while processing license plan provisioning request "+getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error(errorMsg,e);
		}

		if(_log.isDebugEnabled())
			_log.debug("Exit addRemoveLicensePlan");

		return errorMsg;	
			}


	/**
	 * Adds/Removes SKU.
	 *
	 * @param nativeId the native id
	 * @param item the item
	 * @return the string
	 * @throws Exception the exception
	 */
	public String addRemoveSku(String nativeId,ProvisioningPlan.AttributeRequest item)throws Exception{

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		if(_log.isDebugEnabled())
			_log.debug("Enter addRemoveSku");

		String errorMsg = null;

		StringBuffer paramBuffer = new StringBuffer();

		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("https://graph.windows.net").append("/").append(_domainName).append("/").append("users").append("/").
		append(nativeId).append("/assignLicense").append("?").append("api-version").
		append("=").append(_api_version);

		String objectUrl = urlBuffer.toString();

		try{
			ProvisioningPlan.Operation op = item.getOperation();
			String skuName = (String) item.getValue();

			//create an empty array 
			ArrayList emptyArray = new ArrayList();

			//add sku
			if(op.equals(ProvisioningPlan.Operation.Add)){

				JSONObject addLicensesJson = new JSONObject();
				JSONObject sku = new JSONObject();
				JSONArray arrayObj = new JSONArray();

				String skuId = getSkuId(skuName);

				// The Add body looks like
				// {"addLicenses":[{"skuId":id,"disabledPlans":[]}],"removeLicenses":[]}. The
				// Remove body lists only the sku id under removeLicenses.
				sku.put("skuId", skuId);
				sku.put("disabledPlans",emptyArray);
				arrayObj.put(sku);

				addLicensesJson.put("addLicenses", arrayObj);
				addLicensesJson.put("removeLicenses",emptyArray);

				paramBuffer.append(addLicensesJson.toString());
			}
			//remove sku
			else if(op.equals(ProvisioningPlan.Operation.Remove)){

				JSONObject addLicensesJson = new JSONObject();
				ArrayList<String> removeLicList = new ArrayList<String>();

				String skuId = getSkuId(skuName);

				removeLicList.add(skuId);

				addLicensesJson.put("addLicenses", emptyArray);
				addLicensesJson.put("removeLicenses", removeLicList);

				paramBuffer.append(addLicensesJson.toString());
			}

			int responseCode = processUpdateRequest(objectUrl, "POST",paramBuffer,false);

			//append sku provisioning errors
			if(_urlConnection.HTTP_OK != responseCode)
			{	
				errorMsg = skuName+": "+getErrorMessage();

				if(_log.isErrorEnabled())
					_log.error("Provisioing sku failed for "+nativeId+". Sku name: "+skuName);

				if(responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					errorMsg ="ObjectNotFoundException "+ errorMsg;										
				}	
			}
		}catch(Exception ex){
			errorMsg = "Exception occurred while processing license provisioning request "+getExceptionMessage(ex);
			if(_log.isErrorEnabled())
				_log.error(errorMsg,ex);
		}
		if(_log.isDebugEnabled())
			_log.debug("Exit addRemoveSku");
		return errorMsg;
	}


	/**
	 * Authenticates the identity/password
	 *
	 * @param identity the identity
	 * @param password the password
	 * @return the resource object
	 * @throws AuthenticationFailedException the authentication failed exception
	 */

	@Override
	public branobex.object.ResourceObject authenticate(String identity, String password)
			throws ConnectorException, AuthenticationFailedException,
			ExpiredPasswordException, ObjectNotFoundException {

		if(_log.isDebugEnabled())
			_log.debug("Enter authenticate() method");
		branobex.object.ResourceObject object = new branobex.object.ResourceObject();
		// The identity is trimmed the same way for login and for the account lookup. The lookup
		// runs only if login did not throw.
		int responseCode =  login(identity.trim(), password);
		object  = getObject("account", identity.trim(), null);
		if(_log.isDebugEnabled())
			_log.debug("Returned ResponseCode = "+responseCode+" Exiting authenticate() method");
		return object;
	}

	/**
	 * logins to the service
	 *
	 * @param userName the user name
	 * @param password the password
	 * @return the int
	 * @throws AuthenticationFailedException the authentication failed exception
	 * @throws ExpiredPasswordException the expired password exception
	 * @throws ObjectNotFoundException the object not found exception
	 * @throws ConnectorException the connector exception
	 */
	public int login(String userName,String password)
			throws AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException,ConnectorException
			{
		if(_log.isDebugEnabled())
			_log.debug("Enter login");
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		StringBuffer paramBuffer = new StringBuffer();
		try
		{
			init();
			paramBuffer.append("resource=https://graph.windows.net");
			paramBuffer.append("&client_id="+_clientID);
			paramBuffer.append("&client_secret="+_clientSecret);
			// This is an OAuth2 password grant for the graph.windows.net resource. Only the
			// username and password are URL-encoded.
			paramBuffer.append("&grant_type=password");
			paramBuffer.append("&username="+URLEncoder.encode(userName, "UTF-8"));
			paramBuffer.append("&password="+URLEncoder.encode(password, "UTF-8"));
			responseCode = processUpdateRequest("https://login.windows.net/"+_domainName+"/oauth2/token?api-version=1.5","POST",paramBuffer,true);

			if(_urlConnection.HTTP_OK != responseCode){
				
				String errorMessage =  getErrorMessage();

				// A 401 counts as an expired password only when the error text contains one of
				// these two markers. Otherwise it falls to the generic branch.
				if(responseCode == _urlConnection.HTTP_UNAUTHORIZED &&
						(errorMessage.contains("user_password_expired")  || errorMessage.contains("AADSTS50055: Force Change Password")))
				{
					throw new ExpiredPasswordException(userName);
				}
				// Wrong credentials come back as 400, not 401, so 400 is what maps to
				// AuthenticationFailedException.
				if(responseCode== _urlConnection.HTTP_BAD_REQUEST)
				{
					throw new AuthenticationFailedException("The UserName/Password is not correct."+
							"Error Message :"+errorMessage);
				}
				if(responseCode ==_urlConnection.HTTP_NOT_FOUND){
					if(_log.isErrorEnabled()){
						_log.error("Required Object Not Found");
						throw new ObjectNotFoundException("ObjectNotFound "+ userName+"error :"+errorMessage);
					}
				}else{
					StringBuilder message = new StringBuilder("Exception occurred for");
					message.append(userName).
					append("Response code : "+responseCode).append("errorMessage "+errorMessage);
					throw new ConnectorException(message.toString());
				}

			}

		} catch (ExpiredPasswordException e) {

			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Password Expired.  "+ message, e);
			// The exception is rebuilt so it carries the account's resource object for the caller.
			ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
			exp.setResourceObject(getObject("account", userName, null));
			throw exp;	

		} catch (AuthenticationFailedException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Authentication failed Exception occurred.  "+ message, e);
			throw e;

		} catch(ObjectNotFoundException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("ObjectNotFoundException  occurred.  "+ message, e);
			throw e;

		}catch(MalformedURLException e){
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("MalFormedURLException occurred.  "+ message, e);
			throw new ConnectorException("MalformedException occurred.  Error message - "+message, e);
		}catch (IOException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("IOException occurred.  "+ message, e);
			throw new ConnectorException("IOException occurred.  Error message - "+message, e);
		} catch (ParseException e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("ParseException occurred.  "+ message, e);
			throw new ConnectorException("ParseException occurred.  Error message - "+message, e);
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if(_log.isErrorEnabled())
				_log.error("Exception occurred.  "+ message, e);
			throw new ConnectorException("Exception occurred.  Error message - "+message, e);
		}finally{
			close();
		}

		if(_log.isDebugEnabled())
			_log.debug("Exiting the login");
		return responseCode;
			}

}
