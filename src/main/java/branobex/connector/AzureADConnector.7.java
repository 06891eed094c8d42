package branobex.connector;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.tools.Util;

/**
 * Provisions users and groups through the Graph endpoint at graph.windows.net. _objectType decides
 * whether URLs and filters target users or groups.
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	private String _accessToken;
	private String _domainName;
	private String _api_version;
	private HttpURLConnection _urlConnection;
	/**
	 * Holds the body of the last response read by processReadRequest.
	 */
	private JSONObject _jsonObject;

	private static Log _log = LogFactory.getLog(AzureADConnector.class);
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";

	private String _immutableID = null;
	private String _filter = null;
	boolean _accountEnabled = true;
	boolean _forceChangePwdNextLogOn = true;
	boolean _isFederatedDomain = false;
	private String _objectType = "account";
	/**
	 * Cache of subscribed skus, filled by populateLicenseDetail and reused by getSubscribedSku.
	 */
	private List<Map<String, Object>> _licenseList = new ArrayList<Map<String, Object>>(); 
	private ArrayList<String> excludeAttributeList = new ArrayList<String>();
	
	public ProvisioningResult enableDisable(ProvisioningPlan.AbstractRequest req,
			String nativeIdentifier, boolean status) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Enter enableDisable");

		if (Util.isNullOrEmpty(nativeIdentifier)) {
			if (_log.isErrorEnabled())
				_log.error("Native identity is empty or null");
			throw new ConnectorException(
					"Operation failed. Native identity is empty or null");
		}
		init();

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		try {
			String objectURL = null;
			objectURL = getBaseUrl(nativeIdentifier);
			processReadRequest(objectURL);
			// The object just read is copied so its accountEnabled can be compared with the
			// requested state.
			Map<String, Object> fetchedObjectMap = new HashMap<String, Object>(
					_jsonObject);

			if ("account".equals(_objectType)) {
				/**
				 * This section is for EnableDisable operation for Account
				 */
				Boolean currentStatus = (Boolean) fetchedObjectMap
						.get("accountEnabled");
				// Only accounts are checked against their current state. Asking for the state the
				// user already has throws instead of sending a PATCH.
				if (status == currentStatus.booleanValue()) {
					String errorMsg = "User is already ";
					if (status) {
						errorMsg = errorMsg + "enabled";
					} else {
						errorMsg = errorMsg + "disabled";
					}
					throw new ConnectorException(errorMsg);
				}
			}
			// The status PATCH is sent before any other attribute change. When the request also
			// carries attributes, the result of update replaces the committed result built above.
			changeStatus(nativeIdentifier, status);
			List<ProvisioningPlan.AttributeRequest> attributeReq = req.getAttributeRequests();
			if(!Util.isEmpty(attributeReq))
			{
				result = update(req, attributeReq);
			}
			
		} catch (IOException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			// When shouldRetry accepts the failure, the result it filled in is attached to the
			// request and returned instead of throwing.
			if (shouldRetry(e, message, result)) {
				req.setResult(result);
				return result;
			}
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		} catch (ParseException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("Object was not found", e);
			throw e;
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				req.setResult(result);
				return result;
			}
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		} finally {
			// Runs on every path, including the retry returns and rethrows, so the connection from
			// the read or PATCH is closed.
			close();
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit enableDisable");
		return result;
	}

	void changeStatus(String nativeIdentifier, boolean status)
			throws IOException, ParseException, Exception {

		if (_log.isDebugEnabled())
			_log.debug("Enter changeStatus");

		// This method can be called without enableDisable, so it fetches a token only when none is
		// held yet.
		if (Util.isNullOrEmpty(_accessToken))
			init();
		/*
		 * Forming the URL to PATCH.
		 */

		String objectURL = getBaseUrl(nativeIdentifier);
		StringBuffer paramBuffer = new StringBuffer();
		JSONObject reqObject = new JSONObject();
		reqObject.put("accountEnabled", status);
		paramBuffer.append(reqObject.toString());

		int responseCode = processUpdateRequest(objectURL, "PATCH",
				paramBuffer, false);

		// 404 becomes ObjectNotFoundException so callers can tell a missing object apart from
		// other HTTP failures.
		if (responseCode == 404)
			throw new ObjectNotFoundException();

		// A successful PATCH is expected to answer 204 with no body. Any other code, including
		// 200, is reported as a failure.
		if (responseCode != 204) {
			String errorMsg = "HTTP not ended OK.  Response Code - "
					+ responseCode + " Error - "
					+ _urlConnection.getResponseMessage() + " "
					+ getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error(errorMsg);
			throw new ConnectorException(errorMsg);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit changeStatus");
	}

	public ProvisioningResult setPassword(String nativeIdentifier,
			ProvisioningPlan.AttributeRequest item) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {
		if (_log.isDebugEnabled())
			_log.debug("Enter setPassword");

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");

		if (Util.isNullOrEmpty(nativeIdentifier)) {
			if (_log.isErrorEnabled())
				_log.error("Native identity is empty or null");
			throw new ConnectorException(
					"Operation failed. Native identity is empty or null");
		}
		if (Util.isNullOrEmpty((String) item.getValue())) {
			String errormsg = "Password cannot be null or empty";
			if (_log.isErrorEnabled())
				_log.error(errormsg);
			result.addError(errormsg);
			result.setStatus("failed");
			item.setResult(result);
			// An empty password records a failed result on the item and returns null, not the
			// result object.
			return null;
		}
		try {
			init();
			boolean forceChangePassword = false;
			if (item.getBoolean("preExpire")) {
				forceChangePassword = true;
			}
			String objectURL = getBaseUrl(nativeIdentifier);
			StringBuffer paramBuffer = new StringBuffer();
			JSONObject passwordProfileObject = new JSONObject();
			JSONObject reqObject = new JSONObject();
			reqObject.put("password", item.getValue());
			reqObject.put("forceChangePasswordNextLogin", forceChangePassword);
			passwordProfileObject.put("passwordProfile", reqObject);
			paramBuffer.append(passwordProfileObject.toString());

			int responseCode = processUpdateRequest(objectURL,
					"PATCH", paramBuffer, false);

			if (responseCode == 404)
				throw new ObjectNotFoundException();

			if (responseCode != 204) {
				String errorMsg = "HTTP not ended OK.  Response Code - "
						+ responseCode + " Error - "
						+ _urlConnection.getResponseMessage() + " "
						+ getErrorMessage();
				if (_log.isErrorEnabled())
					_log.error(errorMsg);
				throw new ConnectorException(errorMsg);
			}
		} catch (IOException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("IOException occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				return result;
			}
			throw new ConnectorException(
					"IOException occurred.  Error message - " + message);
		} catch (ParseException e) {
			String message = getErrorMessage();
			if (_log.isErrorEnabled())
				_log.error("ParseException occurred.  " + message, e);
			throw new ConnectorException(
					"ParseException occurred.  Error message - " + message);
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("Object was not found", e);
			throw e;
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			if (shouldRetry(e, message, result)) {
				return result;
			}
			throw new ConnectorException(
					"Exception occurred.  Error message - " + message);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit setPassword");
		return result;
	}

	@SuppressWarnings("unchecked")
	private void IncludeRules(String operation, Map<String, Object> Data)
			throws Exception {
		if (getAttributes().containsKey("nativeRules")) {
			String strOperation = "";
			// Enable, disable and unlock share the modify rules. For example, "enable" looks for
			// types "rule_type_before_modify" and "rule_type_after_modify".
			if (operation.equalsIgnoreCase("disable")
					|| operation.equalsIgnoreCase("enable")
					|| operation.equalsIgnoreCase("unlock")) {
				strOperation = "modify";
			} else {
				strOperation = operation;
			}

			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;

			for (Object strRuleName : (ArrayList) getAttributes().get(
					"nativeRules")) {
				Rule ruleObj = (Rule) getConnectorServices().getObject(
						Rule.class, (String) strRuleName);
				if (ruleObj != null) {
					// The decoded password is written to this copy, not to the object returned by
					// getObject.
					Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
					Rule.Type ruleType = rule.getType();
					String password = (String) rule
							.getAttributeValue("password");
					if (password != null)
						rule.setAttribute("password", RPCService
								.encode(getConnectorServices().decrypt(
										password)));
					// Rules whose type matches neither key are skipped. When several match the
					// same key, the last one in the list wins.
					if (ruleType.getMessageKey().equalsIgnoreCase(
							strPreScriptType)) {
						Data.put("preScript", rule);
					} else if (ruleType.getMessageKey().equalsIgnoreCase(
							strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}
			// The Application entry is added only when nativeRules is configured.
			Map<String, Object> app = new HashMap<String, Object>();
			app = EncodePasswords();
			Data.put("Application", app);
		}
	}

	/**
	 * It will take a url containing '$skiptoken=' and return the part of it
	 * that follows the '$skiptoken=' marker.
	 * 
	 * @param skipToken
	 *            url string which going to parsed
	 * @return
	 */
	private static String getSkipToken(String skipToken) {
		// The marker "$skiptoken=" is 11 characters long, so for "…/users?$skiptoken=abc" this
		// returns "abc". If the marker is absent, indexOf gives -1 and the result starts at index
		// 10.
		int index = skipToken.indexOf("$skiptoken=")
				+ new String("$skiptoken=").length();
		return skipToken = skipToken.substring(index);
	}

	private String getPartitionName(String type, int currentPartition,
			int total, String filter) {
		if (_log.isDebugEnabled())
			_log.debug("Inside getPartitionName");
		// currentPartition is zero-based. ("account", 0, 4, f) gives "Account partition 1 of 4.
		// Filter = f".
		return capitalize(type) + " partition " + (currentPartition + 1)
				+ " of " + total + ". " + "Filter = " + filter;

	}

	private String getBaseUrl(String id) {
		String url = null;
		if (Util.isNotNullOrEmpty(id)) {
			if (_objectType
					.equalsIgnoreCase("account")) {

				url = "https://graph.windows.net/" + _domainName + "/"
						+ "users" + "/" + id;
			} else if (_objectType
					.equalsIgnoreCase("group")) {
				url = "https://graph.windows.net/" + _domainName + "/"
						+ "groups" + "/" + id;
			}
			if (Util.isNotNullOrEmpty(url)) {
				url = url + "?" + "api-version"
						+ "=" + _api_version;
			}

		}
		return url;
	}

	/**
	 * It will constrcut filter string for given key and value. Additional
	 * filter inlcuding AAD search string will be appended with 'and' condition
	 * 
	 * @param attributeName
	 *            attribute key for search
	 * @param id
	 *            attribute value for search
	 */
	private void constructGetObjectFilter(String attributeName, String id) {
		if (_log.isDebugEnabled())
			_log.debug("Enter constructGetObjectFilter");
		String filterString = null;
		// single quotes inside an OData string literal are escaped by doubling them
		String escapedId = (id == null) ? null : id.replace("'", "''");
		// if object type is group then discard distribution groups
		if (_objectType.equalsIgnoreCase("group")) {
			// Groups always carry the security filter. For example, ("mail", "a") gives "(
			// securityEnabled eq true ) and ( mail eq 'a' )".
			filterString = "( " + DEFAULT_GROUP_FILTER + " ) and ( "
					+ attributeName + " eq '" + escapedId + "' )";
		} else {
			filterString = attributeName + " eq '" + escapedId + "'";
		}
		String searchString = getFilterStrings();
		if (Util.isNotNullOrEmpty(searchString)) {
			filterString += " and ( " + searchString + " )";
		}
		if (Util.isNotNullOrEmpty(filterString)) {
			_filter = filterString;
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit constructGetObjectFilter");
	}

	/**
	 * It will take the user or group filter string from the application and
	 * turn ' AND ' and ' OR ' into lower case.
	 * 
	 * @return the edited filter string, or null if no filter is configured
	 */
	private String getFilterStrings() {
		if (_log.isDebugEnabled())
			_log.debug("Enter appendFilterStrings");
		String filterName = "userFilters";
		String searchString = null;
		if (!_objectType.equalsIgnoreCase("account"))
			filterName = "groupFilters";
		if (getAttribute(filterName) != null) {
			String filter = (String) getAttribute(filterName);
			// replaceAll treats its first argument as a regex. Only upper-case AND and OR with a
			// space on each side change, so "a AND b" becomes "a and b" and "And" is left as is.
			filter = filter.replaceAll(" AND ", " and ");
			filter = filter.replaceAll(" OR ", " or ");
			searchString = filter;
			if (_log.isDebugEnabled())
				_log.debug("Exit appendFilterStrings");
		}
		return searchString;
	}

	private String capitalize(String line) {
		// Expects a non-empty string, since charAt(0) throws on "".
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}

	public RpcResponse callIQService(Map<String, Object> Data, String ruleType)
			throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Enter callIQService");
		RPCService service = getService();
		// The rule type is sent as the method of a ScriptExecutor request through the IQService.
		RpcRequest request = new RpcRequest("ScriptExecutor", ruleType, Data);
		RpcResponse response = service.execute(request);
		if (_log.isDebugEnabled())
			_log.debug("Exit callIQService");
		return response;
	}

	/**
	 * Get SkuName from Sku Id
	 * 
	 * @param skuId
	 */
	public String getSkuName(String skuId) {
		if (_log.isDebugEnabled())
			_log.debug("Enter getSkuName");
		String skuName = null;

		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for (Map<String, Object> singlePack : subscribedSkus) {
				// Ids are compared ignoring case and the first match is returned. Null means no
				// match, or no skus available.
				if (singlePack.get("skuId").toString()
						.equalsIgnoreCase(skuId)) {
					skuName = (String) singlePack
							.get("skuPartNumber");
					return skuName;
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getSkuName");
		return skuName;
	}

	/**
	 * Get SkuId from SkuName
	 * 
	 * @param skuName
	 */
	public String getSkuId(String skuName) {
		if (_log.isDebugEnabled())
			_log.debug("Enter getSkuId");
		String skuId = null;

		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for (Map<String, Object> singlePack : subscribedSkus) {
				// Names are compared ignoring case and the first match wins. Null means no match,
				// or no skus available.
				if (singlePack.get("skuPartNumber")
						.toString().equalsIgnoreCase(skuName)) {
					skuId = (String) singlePack.get("skuId");
					return skuId;
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getSkuId");
		return skuId;
	}

	/**
	 * Get servicePlanName from skuId and servicePlanId
	 * 
	 * @param servicePlanId
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getPlanName(Map<String, String> tempList,
			String servicePlanId, String assignedLicenseId, Map<String, String> disabledLicenseWithSku) {
		if (_log.isDebugEnabled())
			_log.debug("Enter getPlanName");
		String planName = null;

		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		ArrayList<String> planNames = new ArrayList<>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for (Map<String, Object> singlePack : subscribedSkus) {
				String skuId = singlePack.get("skuId")
						.toString();
				// tempList maps skuId to the name used as prefix. An empty assignedLicenseId
				// accepts every sku in tempList. A plan is left out only when
				// disabledLicenseWithSku maps its planId to this same skuId. An entry reads
				// "<prefix> : <servicePlanName>".
				if (tempList.containsKey(skuId)
						&& (!Util.isNotNullOrEmpty(assignedLicenseId) || assignedLicenseId
								.equalsIgnoreCase(skuId))) {
					List<Map<String, String>> servicePlans = new ArrayList<Map<String, String>>();
					servicePlans = (List<Map<String, String>>) singlePack
							.get("servicePlans");

					for (Map<String, String> planObj : servicePlans) {
						String planId = planObj.get(
								"servicePlanId")
								.toString();
						String servicePlanName = planObj.get(
								"servicePlanName")
								.toString();

						if (planId.equalsIgnoreCase(servicePlanId)) {
							if(Util.isEmpty(disabledLicenseWithSku) || !disabledLicenseWithSku.containsKey(planId) || !disabledLicenseWithSku.get(planId).equals(skuId))
							{
							planName = tempList.get(skuId) + " : "
									+ servicePlanName;
							planNames.add(planName);
							}
						}
					}
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getPlanName");
		return planNames;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getSubscribedSku() {
		if (_log.isDebugEnabled())
			_log.debug("Enter getSubscribedSku");
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		// Lookup order is the cached _licenseList, then the subscribedSkus attribute, then a fresh
		// populateLicenseDetail. A failure there is only logged, and the method returns an empty
		// list.
		if (!Util.isEmpty(_licenseList)) {
			subscribedSkus = _licenseList;
		} else if (getAttribute("subscribedSkus") != null) {
			subscribedSkus = (List<Map<String, Object>>) getAttribute("subscribedSkus");
		} else {
			try {
				populateLicenseDetail();
				subscribedSkus = _licenseList;
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred while getting license details. ",
							e);
				}
			}
		}
		if (_log.isDebugEnabled())
			_log.debug("Exit getSubscribedSku");
		return subscribedSkus;
	}

	@SuppressWarnings("unchecked")
	public JSONObject handleGenericAttribute(ProvisioningPlan.AttributeRequest item,
			JSONObject jsonReqObject) throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter handleGenericAttribute");
		}
		JSONObject passwordObject = null;

		String name = item.getName();
		Object itemValue = item.getValue();

		if (Util.isNullOrEmpty(name)) {
			if (_log.isInfoEnabled())
				_log.info("AttributeRequest name is null or emtpy");
			return jsonReqObject;
		}

		if (name.equalsIgnoreCase("password")) {
			// The profile is built after this chain so it picks up the flag wherever
			// forceChangePasswordNextLogin falls in the request list. If the flag comes first, the
			// field is already set here. If it comes later, the branch below patches the existing
			// profile.
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("Password can not be empty or null");
				}
				throw new ConnectorException(
						"Password can not be empty or null");
			}
			passwordObject = new JSONObject();
			passwordObject.put("password", itemValue);

		} else if (name.equalsIgnoreCase("displayName")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("Display name can not be empty or null");
				}
				throw new ConnectorException(
						"Display name can not be empty or null");
			}
			jsonReqObject.put(name, itemValue);
		} else if (name.equalsIgnoreCase("mailNickname")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("Mail nickname can not be empty or null");
				}
				throw new ConnectorException(
						"Mail nickname can not be empty or null");
			}
			jsonReqObject.put(name, itemValue);
		} else if (name.equalsIgnoreCase("userPrincipalName")) {
			if (!Util.isNotNullOrEmpty((String) itemValue)) {
				if (_log.isErrorEnabled()) {
					_log.error("UserPrincipalName can not be empty or null");
				}
				throw new ConnectorException(
						"UserPrincipalName can not be empty or null");
			}
			jsonReqObject.put(name, itemValue);
		} else if (name.equalsIgnoreCase("accountEnabled")) {
			// _accountEnabled and _forceChangePwdNextLogOn live on the instance, so values set
			// here carry into later calls on this connector.
			_accountEnabled = (Boolean) itemValue;
			jsonReqObject.put(name, _accountEnabled);

		} else if (name.equalsIgnoreCase("forceChangePasswordNextLogin")) {
			// A missing value means false.
			_forceChangePwdNextLogOn = ((Boolean) itemValue != null) ? (Boolean) itemValue
					: false;
			if (jsonReqObject
					.containsKey("passwordProfile")) {
				JSONObject passwordProfileObject = (JSONObject) jsonReqObject
						.get("passwordProfile");
				if (passwordProfileObject != null) {
					passwordProfileObject.put(
							"forceChangePasswordNextLogin",
							_forceChangePwdNextLogOn);
					jsonReqObject.put(
							"passwordProfile",
							passwordProfileObject);
				}
			}
		} else if (name.equalsIgnoreCase("usageLocation")) {
			if (Util.isNotNullOrEmpty((String) itemValue)) {
				String stringVal = itemValue.toString();
				// Keeps only the text after the first semicolon, so "a;b" is sent as "b".
				if (stringVal.contains(";")) {
					int index = stringVal.indexOf(";") + 1;
					itemValue = stringVal.substring(index);
				}
				jsonReqObject.put("usageLocation",
						itemValue);
			}
		} else if (name.equalsIgnoreCase("immutableID")) {
			// immutableID is kept in the field and is not put in the request body.
			if (itemValue != null && Util.isNotNullOrEmpty(itemValue.toString())) {
				_immutableID = (String) itemValue;
			}
		} else if (name
				.equalsIgnoreCase("isFederatedDomain")) {
			_isFederatedDomain = (Boolean) itemValue;
		} else {
			// Any other attribute is copied as is unless its value is null or its name is in
			// excludeAttributeList.
			if (itemValue != null && !excludeAttributeList.contains(name)) {
				jsonReqObject.put(name, itemValue);
			}
		}

		if (passwordObject != null) {
			passwordObject.put(
					"forceChangePasswordNextLogin",
					_forceChangePwdNextLogOn);
			jsonReqObject.put("passwordProfile",
					passwordObject);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit handleGenericAttribute");
		}
		return jsonReqObject;
	}

	private void generateImmutableID() throws Exception {
		try {
			// A random UUID string becomes the immutableID.
			String uuid = UUID.randomUUID().toString();
			if (Util.isNotNullOrEmpty(uuid)) {
				_immutableID = uuid;
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Error occurred while genrating immutableId", e);
			}
			throw new ConnectorException(
					"Error occurred while genrating immutableId. "
							+ getExceptionMessage(e));
		}
	}
}
