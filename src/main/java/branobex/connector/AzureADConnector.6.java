package branobex.connector;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector
{
	private String _accessToken;

	private String _domainName;
	
	private String _api_version;

	/**
	 * Seconds to wait before re-reading an account after create or entitlement changes.
	 */
	private int _createAaccountTimelag = 20;
	
	private HttpURLConnection _urlConnection;

	private JSONObject _jsonObject;

	private static Log _log = LogFactory.getLog(AzureADConnector.class);

	private String _immutableID = null;
	
	/**
	 * When true, a user without an immutable ID gets one generated during update.
	 */
	boolean _isFederatedDomain = false;

	boolean _fetchLatestObject = false;

	private String _objectType = "account";
	
	private ArrayList<String> excludeAttributeList = new ArrayList<String>();

	/**
	 * Call this method to get user's license and plan details
	 */
	public Map<String, Object> getCurrentLicenseStatus(String nativeId) throws ObjectNotFoundException, Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter getCurrentLicenseStatus");
		}
		Map<String, Object> userLicenseMap = new HashMap<String, Object>();
		List<String> assignedPlans = new ArrayList<String>();
		List<String> disabledPlans = new ArrayList<String>();
		List<String> assignedLicenses = new ArrayList<String>();
		List<String> assignedPlanByName = new ArrayList<String>();
		Map<String, Object> disabledLicenseMap = new HashMap<String, Object>();
		String objectURL = null;
		objectURL = getBaseUrl(nativeId);
		processReadRequest(objectURL);
		// processReadRequest fills _jsonObject, so this copy must come after it. The copy keeps
		// getLicense from altering the shared field.
		Map<String, Object> fetchedObjectMap = new HashMap<String, Object>(_jsonObject);
		if ("account".equalsIgnoreCase(_objectType))
		{
			fetchedObjectMap = getLicense(fetchedObjectMap, true);
		}
		// An empty read result means the object does not exist.
		if (!Util.isEmpty(fetchedObjectMap))
		{
			// The license fields are read only when assignedPlans is present. Otherwise the
			// returned map still carries all five keys with empty values, and planIdToNameMap is
			// added only when present.
			if (fetchedObjectMap.containsKey("assignedPlans"))
			{
				if(fetchedObjectMap.get("assignedPlans")!= null){
				assignedPlans = (List) fetchedObjectMap.get("assignedPlans");
				}
				if(fetchedObjectMap.get("disabledPlans")!= null){
					disabledPlans = (List) fetchedObjectMap.get("disabledPlans");	
				}
				if(fetchedObjectMap.get("assignedLicenses")!= null){
					assignedLicenses = (List) fetchedObjectMap.get("assignedLicenses");
				}
				if(fetchedObjectMap.get("planIdToNameMap")!= null){
					userLicenseMap.put("planIdToNameMap", fetchedObjectMap.get("planIdToNameMap"));
				}
				if(fetchedObjectMap.get("assignedPlanByName")!= null){
					assignedPlanByName = (List) fetchedObjectMap.get("assignedPlanByName");
				}
				if(fetchedObjectMap.get("disabledLicensePlanMap")!= null){
					disabledLicenseMap = (Map) fetchedObjectMap.get("disabledLicensePlanMap");
				}
			}
		} else
		{
			throw new ObjectNotFoundException();
		}
		userLicenseMap.put("assignedPlans", assignedPlans);
		userLicenseMap.put("disabledPlans", disabledPlans);
		userLicenseMap.put("assignedLicenses", assignedLicenses);
		userLicenseMap.put("assignedPlanByName", assignedPlanByName);
		userLicenseMap.put("disabledLicensePlanMap", disabledLicenseMap);
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit getCurrentLicenseStatus");
		}
		return userLicenseMap;
	}
	
	/**
	 * Adds or removes a single service plan of a license for the user
	 */
	public ProvisioningResult manageLicensePlan(String nativeId, String compositePlanName, List<String> assignedLicense, List<String> assignedPlanByName, Map<String, Object> disabledPlanMap, String reqType) throws Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter manageLicensePlan");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String licenseName = null;
		String planName = null;
		String planId = null;
		String skuId = null;
		String errormsg = null;
		StringBuffer urlBuffer = new StringBuffer();
		List<String> assignPlans = null;
		List<String> disabledPlans = null;
		urlBuffer.append("https://graph.windows.net").append("/").append(_domainName).append("/").append("users").append("/").append(nativeId).append("/assignLicense").append("?").append("api-version").append("=").append(_api_version);
		String objectUrl = urlBuffer.toString();
		//0 index will have sku name
		String [] licenseNameSplit = compositePlanName.split(":");
		if(!Util.isEmpty(licenseNameSplit))
		{
			licenseName = licenseNameSplit[0].trim();
			planName = licenseNameSplit[1].trim();
		}
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0)
		{
			for (Map<String, Object> singlePack : subscribedSkus)
			{
				String skupName = (String) singlePack.get("skuPartNumber");
				if (Util.isNotNullOrEmpty(skupName) && skupName.equalsIgnoreCase(licenseName))
				{					
					skuId = singlePack.get("skuId").toString();
					disabledPlans  = disabledPlanMap.get(skuId) != null ?  (List<String> )disabledPlanMap.get(skuId) :null ;
					List<Map<String, String>> servicePlans = new ArrayList<Map<String, String>>();
					servicePlans = (List<Map<String, String>>) singlePack.get("servicePlans");
					if(Util.isEmpty(disabledPlans))
						disabledPlans = new ArrayList<String>();
					if(Util.isEmpty(assignPlans))
						assignPlans = new ArrayList<String>();
					for (Map<String, String> planObj : servicePlans)
					{
						String planIdValue = planObj.get("servicePlanId").toString();
						if(planObj.get("servicePlanName").toString().equalsIgnoreCase(planName)){ 
						  planId = planIdValue;
							
						}
						// If the user does not yet hold this SKU, every one of its service plans
						// starts out disabled, so an Add enables just the requested plan. For
						// example, plans P1, P2 and P3 with Add P2 gives disabledPlans [P1, P3].
						if(!assignedLicense.contains(skuId))
							disabledPlans.add(planIdValue);
						// The key is built as "sku : plan" with one space on each side of the
						// colon, and contains() is case-sensitive. Entries in assignedPlanByName
						// must match that exact form.
						String newPlan = skupName+" : "+planObj.get("servicePlanName").toString();
						if(assignedPlanByName.contains(newPlan)){
							assignPlans.add(planIdValue);
						}	
					}
				}
			}
		}
		// Body shape is {"addLicenses":[{"skuId":..,"disabledPlans":[..]}],"removeLicenses":[]}.
		// Re-adding the SKU with a new disabled list is how a single plan is switched on or off.
		JSONObject addLicensesJson = new JSONObject();
		JSONObject sku = new JSONObject();
		JSONArray arrayObj = new JSONArray();
		boolean removeLicense = false;
		sku.put("skuId", skuId);
		if(reqType.equalsIgnoreCase("Add")){
			if(disabledPlans.contains(planId)){
				disabledPlans.remove(planId);
			}
		}else if(reqType.equalsIgnoreCase("Remove")){
			//add it to disabled plans
			disabledPlans.add(planId);
			// assignPlans holds the plans of this SKU the user currently has. When the plan being
			// removed is the only one, the whole SKU is dropped by the second call below.
			if(assignPlans.size() == 1){
				removeLicense = true;				
			}
		}
		
		sku.put("disabledPlans",disabledPlans);
		arrayObj.put(sku);
		addLicensesJson.put("addLicenses",arrayObj);	
		ArrayList<String> emptyArray = new ArrayList<>();		
		addLicensesJson.put("removeLicenses",emptyArray);
		StringBuffer paramBuffer = new StringBuffer();
		paramBuffer.append(addLicensesJson.toString());
		int responseCode = processUpdateRequest(objectUrl, "POST", paramBuffer,false);
		// assignLicense succeeds with 200, unlike PATCH which expects 204.
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			//Error occurredd
			errormsg = getErrorMessage();
			result.addError(compositePlanName + ": " + errormsg);
			if (_log.isErrorEnabled())
			{
				_log.error("Provisioing license plan failed for " + nativeId + ". Plan name: " + compositePlanName);
			}
			// Only 404 throws here. Other failures are added to the result's errors and processing
			// continues.
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException(errormsg);
			}
		}
		StringBuffer param = new StringBuffer();
		if(removeLicense){
			JSONObject rmLicensesJson = new JSONObject();			
		ArrayList<String> removeLicList = new ArrayList<>();
		removeLicList.add(skuId);    
		rmLicensesJson.put("addLicenses",emptyArray);
		rmLicensesJson.put("removeLicenses",removeLicList);
			
		param.append(rmLicensesJson.toString());
		responseCode = processUpdateRequest(objectUrl, "POST", param,false);
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			//Error occurredd
			errormsg = getErrorMessage();
			result.addError(compositePlanName + ": " + errormsg);
			if (_log.isErrorEnabled())
			{
				_log.error("Provisioning license failed for " + nativeId + ". Plan name: " + compositePlanName);
			}
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException(errormsg);
			}
		}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit manageLicensePlan");
		}
		return result;
	}
	
	/**
	 * Call this method to update an account or a group object
	 */
	public ProvisioningResult update(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items)
			throws Exception	{
		ProvisioningResult result = new ProvisioningResult();
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter update");
		}
		String nativeIdentifier = req.getNativeIdentity();
		init();
		// init() runs before dispatch. Only the group path closes the connection here.
		if (_objectType.equalsIgnoreCase("account"))
		{
			result = updateAccount(nativeIdentifier, items, false);
		} else if (_objectType.equalsIgnoreCase("group"))
		{
			// Group update errors become a failed status, except not-found, which is rethrown for
			// the caller.
			try
			{
				updateGroup(nativeIdentifier, items);
			}
			catch (IOException ioExp)
			{
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			catch (ObjectNotFoundException objExp)
			{
				throw objExp;
			}
			catch (Exception exp)
			{
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			finally
			{
				close();
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit update");
		}
		return result;
	}

	/**
	 * Call this method to update the account with the attributes in the item list
	 */
	public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items, boolean isCreateOperation) throws Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter updateAccount");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		boolean isEntitlementReq = false;
		try
		{
			if (Util.isNullOrEmpty(nativeIdentifier))
			{
				throw new ConnectorException("Update operation failed. Native identity is empty or null");
			}
			List<ProvisioningPlan.AttributeRequest> licensePlans = new ArrayList<ProvisioningPlan.AttributeRequest>();
			List<ProvisioningPlan.AttributeRequest> skuList = new ArrayList<ProvisioningPlan.AttributeRequest>();
			JSONObject jsonReqObject = new JSONObject();
			StringBuffer params = new StringBuffer();
			String objectUrl = getBaseUrl(nativeIdentifier);
			List<ProvisioningPlan.AttributeRequest> groups = new ArrayList<ProvisioningPlan.AttributeRequest>();
			List<ProvisioningPlan.AttributeRequest> roleList = new ArrayList<ProvisioningPlan.AttributeRequest>();
			ProvisioningPlan.AttributeRequest otherMails = null;
			ProvisioningPlan.AttributeRequest passwordReq = null;
			_fetchLatestObject = getBooleanAttribute("fetchLatestObject");
			for (ProvisioningPlan.AttributeRequest item : items)
			{
				Object itemValue = item.getValue();
				String name = item.getName();
				// These six names are left out of the PATCH body because each is sent through its
				// own call after the PATCH. The order is groups, password, roles, plans, licenses,
				// then otherMails.
				if (!name.equalsIgnoreCase("groups") && !(name.equalsIgnoreCase("roles")) && !name.equalsIgnoreCase("assignedLicenses") && !name.equalsIgnoreCase("assignedPlans") && !name.equalsIgnoreCase("otherMails") && !name.equalsIgnoreCase("password"))
				{
					jsonReqObject = handleGenericAttribute(item, jsonReqObject);
				}
				if (name.equalsIgnoreCase("groups"))
				{
					groups.add(item);
				}
				else if (name.equalsIgnoreCase("password"))
				{
					if (itemValue != null)
					{
						passwordReq = item;
					}
				}
				else if (name.equalsIgnoreCase("roles"))
				{
					roleList.add(item);
				}
				else if (name.equalsIgnoreCase("assignedLicenses"))
				{
					skuList.add(item);
				}
				else if (name.equalsIgnoreCase("assignedPlans"))
				{
					licensePlans.add(item);
				}
				else if (name.equalsIgnoreCase("otherMails"))
				{
					if (itemValue != null)
					{
						otherMails = item;
					}
				}
			}
			//Generate new immutable if domain is federated and immutable id not present for the user
			if (_isFederatedDomain && Util.isNullOrEmpty(_immutableID))
			{
				generateImmutableID();
				if (Util.isNotNullOrEmpty(_immutableID))
				{
					jsonReqObject.put("immutableID", _immutableID);
				}
			}
			if (!jsonReqObject.isEmpty())
			{
				params.append(jsonReqObject.toString());
				int responseCode = processUpdateRequest(objectUrl, "PATCH", params,false);
				// PATCH success is 204 No Content. A 404 escapes as ObjectNotFoundException, while
				// any other code becomes a ConnectorException that the generic catch turns into a
				// failed result.
				if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
				{
					if (responseCode == 404)
					{
						throw new ObjectNotFoundException(getErrorMessage());
					}
					else
					{
						throw new ConnectorException(getErrorMessage());
					}
				}
			}
			if (!Util.isEmpty(groups))
			{
				for (ProvisioningPlan.AttributeRequest item : groups)
				{
					handleEntitlementReq(nativeIdentifier, item, result, "groups");
				}
			}
			if (passwordReq != null)
			{
				setPassword(nativeIdentifier, passwordReq);
			}
			if (!Util.isEmpty(roleList))
			{
				for (ProvisioningPlan.AttributeRequest item : roleList)
				{
					handleEntitlementReq(nativeIdentifier, item, result, "roles");
				}
			}
			if (!Util.isEmpty(licensePlans))
			{
				// Plans, licenses and otherMails set this flag, which triggers the delayed re-read
				// below. Groups, roles and password do not set it.
				isEntitlementReq = true;
				List<ProvisioningPlan.AttributeRequest> failedPlans = null;
				List<ProvisioningPlan.AttributeRequest> itemList = null;
				for (ProvisioningPlan.AttributeRequest item : licensePlans)
				{
					if (item.getValue() instanceof List<?>)
					{
						List<String> valueList = (List<String>) item.getValue();
						itemList = handleListValue(valueList, item.getName(), item.getOperation());
					}
					else
					{
						itemList = new ArrayList<ProvisioningPlan.AttributeRequest>();
						itemList.add(item);
					}
					for (ProvisioningPlan.AttributeRequest singleitem : itemList)
					{
						handleEntitlementReq(nativeIdentifier, singleitem, result, "assignedPlans");
						//Add to rerun request to process again after all other licenses are processed
						if (!Util.isEmpty(singleitem.getResult().getErrors()) && ((Message) singleitem.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan"))
						{
							if (Util.isEmpty(failedPlans))
							{
								failedPlans = new ArrayList<ProvisioningPlan.AttributeRequest>();
							}
							failedPlans.add(singleitem);
						}
					}
				}
				//Run failed plans again as the required dependent license should be assigned by now
				if (!Util.isEmpty(failedPlans))
				{
					// Each rerun pass can clear at least one link of a dependency chain, so the
					// number of passes is capped at the initial count of failed plans. For
					// example, 3 failed plans allow at most 3 reruns. Plans still failing after
					// that keep their errors on the result.
					int retryCount = failedPlans.size();
					while (!Util.isEmpty(failedPlans) && retryCount > 0)
					{
						failedPlans = executeFailedPlans(nativeIdentifier, result, failedPlans);
						retryCount --;
					}
				}
			}
			if (!Util.isEmpty(skuList))
			{
				isEntitlementReq = true;
				for (ProvisioningPlan.AttributeRequest item : skuList)
				{
					handleEntitlementReq(nativeIdentifier, item, result, "assignedLicenses");
				}
			}
			if (otherMails != null)
			{
				isEntitlementReq = true;
				setOtherMail(nativeIdentifier, otherMails, true, result);
			}
			if (_log.isDebugEnabled())
			{
				_log.debug("Exit updateAccount");
			}
		}
		catch (ObjectNotFoundException objexp)
		{
			if (_log.isErrorEnabled())
			{
				_log.error("Object was not found", objexp);
			}
			throw objexp;
		}
		catch (Exception e)
		{
			String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(errorMsg);
		}
		// Entitlement handlers record errors on the result without throwing, so any error here
		// marks the whole update as failed.
		if (!Util.isEmpty(result.getErrors()))
		{
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		else if (isCreateOperation || isEntitlementReq || _fetchLatestObject)
		{
			branobex.object.ResourceObject object = new branobex.object.ResourceObject();
			try
			{
				Thread.sleep(_createAaccountTimelag * 1000);
			}
			catch (InterruptedException ie)
			{
				if (_log.isErrorEnabled())
				{
					_log.error(ie);
				}
			}
			object = getObject("account", nativeIdentifier, null);
			result.setObject(object);
		}
		return result;
	}
	
	
	/**
	 * Method to execute failed license plans
	 * @param nativeIdentifier
	 * @param result
	 * @param rerunPlan
	 * @return plans that still failed because of a missing dependent plan
	 * @throws Exception
	 */
	public List<ProvisioningPlan.AttributeRequest> executeFailedPlans(String nativeIdentifier, ProvisioningResult result, List<ProvisioningPlan.AttributeRequest> rerunPlan) throws Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter executeFailedPlans");
		}
		List<ProvisioningPlan.AttributeRequest> plans = null;
		// Walks the list backwards. Failures are appended in visiting order, so the returned list
		// is reversed, and successive passes alternate direction over the remaining plans.
		for (int i = rerunPlan.size() - 1; i >= 0;i--)
		{
			ProvisioningPlan.AttributeRequest item = rerunPlan.get(i);
			handleEntitlementReq(nativeIdentifier,item,result,"assignedPlans");
			//Add to rerun request to process again after all other licenses are processed
			if (!Util.isEmpty(item.getResult().getErrors()) && ((Message) item.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan"))
			{
				if (Util.isEmpty(plans))
				{
					plans = new ArrayList<ProvisioningPlan.AttributeRequest>();
				}
				plans.add(item);
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit executeFailedPlans");
		}
		return plans;
	}

	/**
	 * Call this method to update group object
	 */
	public ProvisioningResult updateGroup(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items) throws IOException, Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter updateGroup");
		}
		if (Util.isNullOrEmpty(nativeIdentifier))
		{
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String objectUrl = getBaseUrl(nativeIdentifier);
		StringBuffer params = new StringBuffer();
		JSONObject jsonReqObject = new JSONObject();
		// The connection is initialised only when no access token is held yet.
		if (Util.isNullOrEmpty(_accessToken))
		{
			init();
		}
		for (ProvisioningPlan.AttributeRequest item : items)
		{
			Object itemValue = item.getValue();
			// Null values and names in excludeAttributeList are never sent.
			if (itemValue != null && !excludeAttributeList.contains(item.getName()))
			{
				jsonReqObject.put(item.getName(), itemValue);
			}
		}
		if (!jsonReqObject.isEmpty())
		{
			params.append(jsonReqObject.toString());
			int responseCode = processUpdateRequest(objectUrl, "PATCH", params,false);
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				String errorMsg = "Response Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage() + " " + getErrorMessage();
				if (_log.isErrorEnabled())
				{
					_log.error(errorMsg);
				}
				// This error text is treated as not-found even when the code is not 404.
				if (errorMsg.contains("Invalid object identifier"))
				{
					throw new ObjectNotFoundException();
				}
				else if (responseCode == 404)
				{
					throw new ObjectNotFoundException(errorMsg);
				}
				else
				{
					throw new ConnectorException(errorMsg);
				}
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit updateGroup");
		}
		return result;
	}
	
	/**
	 * Call this method to delete object. It could be account or a group
	 */
	public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Inside delete");
		}
		String nativeIdentifier = req.getNativeIdentity();
		if (Util.isNullOrEmpty(nativeIdentifier))
		{
			if (_log.isErrorEnabled())
			{
				_log.error("Native identity is empty or null");
			}
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		try
		{
			init();
			String objectURL = getBaseUrl(nativeIdentifier);
			int responseCode = processUpdateRequest(objectURL, "DELETE", null,false);
			// 404 maps to not-found, and any code other than 204 is an error.
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException();
			}
			else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage() + ". " + getErrorMessage();
				if (_log.isErrorEnabled())
				{
					_log.error(errorMsg);
				}
				throw new ConnectorException(errorMsg);
			}
		}
		catch (ObjectNotFoundException objExp)
		{
			if (_log.isErrorEnabled())
			{
				_log.error("Object was not found", objExp);
			}
			throw objExp;
		}
		catch (Exception e)
		{
			String errorMsg = getExceptionMessage(e);
			if (_log.isErrorEnabled())
			{
				_log.error("Exception occurred.  " + errorMsg, e);
			}
			// When a retry applies, the result is attached to the request and returned instead of
			// throwing.
			if (shouldRetry(e, errorMsg, result))
			{
				req.setResult(result);
				return result;
			}

			throw new ConnectorException("Exception occurred.  Error message - " + errorMsg);
		}
		finally
		{
			close();
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("Exiting delete");
		}
		return result;
	}

	/**
	 * Call this method to enable account
	 */
	public ProvisioningResult enable(ProvisioningPlan.AbstractRequest req) throws Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter enable");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String nativeIdentifier = req.getNativeIdentity();
		// Overwrites the preset result; the status set above is not used.
		result = enableDisable(req, nativeIdentifier, true);
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit enable");
		}
		return result;
	}

	/**
	 * Call this method to disable account
	 */
	public ProvisioningResult disable(ProvisioningPlan.AbstractRequest req) throws Exception
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("Enter disable");
		}
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String nativeIdentifier = req.getNativeIdentity();
		// Overwrites the preset result; the status set above is not used.
		result = enableDisable(req, nativeIdentifier, false);
		if (_log.isDebugEnabled())
		{
			_log.debug("Exit disable");
		}
		return result;
	}

}
