package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class GoogleAppsDirect extends AbstractConnector
{

	private String _customerID = "my_customer"; //Using 'alias' for my_customer , which makes code more generic
												//across all tenants. Same 'alias' can be efficiently used across all tenants.

	// Cache of role assignments: user id -> list of (role id -> role assignment id)
	private Map<String, List<Map<String, String>>> _roleAssignmentId;

	/**
	 * Highest number of status checks before performDataTransfer gives up waiting; the transfer
	 * itself keeps running.
	 */
	private int _maxDataTransferStatusRetryCount = 5;

	/**
	 * Connection of the last request, kept so its response message can be logged after a failure.
	 */
	private HttpURLConnection _urlConnection;

	private Object _object;

	private JSONObject _jsonObject;

	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

	Iterator<Map<String, Object>> it = null;

	private List<String> warningMessages = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public void performDataTransfer(String nativeIdentifier, String dataOwner)
	{
		if (_log.isDebugEnabled())
			_log.debug("Inside performDataTransfer for nativeIdentifier - " + nativeIdentifier + " with data Owner : " + dataOwner);

		StringBuffer urlBuffer = new StringBuffer();

		StringBuffer paramBuffer = new StringBuffer();

		Map<String, Object> object = new HashMap<String, Object>();

		// When the flag is off, nothing is transferred and the method returns without error.
		if (config.getBoolean("enableDataTransferOnDelete"))
		{
			_log.debug("Inside performDataTransfer ENABLE_DATA_TRANSFER_ON_DELETE - " + nativeIdentifier);

			init();

			try
			{
				// The owner from the caller wins; relations are looked up only when it is empty,
				// and a missing owner aborts the transfer.
				if (Util.isEmpty(dataOwner))
				{
					@SuppressWarnings("unchecked")
					List<String> relations = (List<String>) config.getAttribute("relationsForDataTransfer");
					if (!Util.isEmpty(relations))
					{
						dataOwner = retrieveNewOwnerFromRelations(nativeIdentifier, relations);
					}
					if (Util.isEmpty(dataOwner))
					{
						if (_log.isErrorEnabled())
							_log.error("No new Owner found to perform data transfer" + "Exception occurred in performDataTransfer for nativeIdentifier - " + nativeIdentifier);

						throw new ConnectorException("No new Owner found to perform data transfer");
					}
				}

				// The transfer API takes user ids, so an owner given as an email address is first
				// resolved to its id.
				if (dataOwner.contains("@"))
				{
					dataOwner = getObjectIdFromEmail(dataOwner);
				}
				Map<String, Long> applicationMap = getSubscribedApplicationMap(false);

				@SuppressWarnings("unchecked")
				List<String> excludeApps = (List<String>) config.getAttribute("excludeAppsFromTransfer");

				List<Long> excludeAppId = new ArrayList<>();

				// Exclusions are configured by application name and turned into ids here; names
				// not in the subscribed map are ignored.
				if (!Util.isEmpty(excludeApps))
				{
					for (String appName : excludeApps)
					{
						if (applicationMap.containsKey(appName))
							excludeAppId.add(applicationMap.get(appName));
					}
				}

				if (Util.isEmpty(applicationMap))
				{
					if (_log.isErrorEnabled())
						_log.error("Data Transfer for " + nativeIdentifier + "failed ");

					throw new ConnectorException("No application subscribed to perform data transfer");
				}

				urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");

				// The body is built by hand, e.g.
				// {"newOwnerUserId":"B","oldOwnerUserId":"A","applicationDataTransfers": [{
				// "applicationId": 55 }] }; if every application is excluded the array stays
				// empty, since the last character is then '[' and not a comma.
				paramBuffer.append("{");
				paramBuffer.append("\"");
				paramBuffer.append("newOwnerUserId").append("\"").append(":");
				paramBuffer.append("\"").append(dataOwner).append("\"");
				paramBuffer.append(",");
				paramBuffer.append("\"");
				paramBuffer.append("oldOwnerUserId").append("\"").append(":");
				paramBuffer.append("\"").append(nativeIdentifier).append("\"");
				paramBuffer.append(",\"");
				paramBuffer.append("applicationDataTransfers").append("\": [");

				for (Iterator<Long> it = applicationMap.values().iterator(); it.hasNext();)
				{
					Long appID = it.next();
					if (!excludeAppId.contains(appID))
					{
						paramBuffer.append("{ \"applicationId\": ").append(appID).append(" }");
						paramBuffer.append(",");
					}
				}

				// Delete extra comma at end
				if (paramBuffer.charAt(paramBuffer.length() - 1) == ',')
					paramBuffer.deleteCharAt(paramBuffer.length() - 1);
				paramBuffer.append("] }");

				// Send data transfer request
				int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);

				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					if (_log.isErrorEnabled())
						_log.error("In performDataTransfer for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - " + _urlConnection.getResponseMessage());

					throw new ConnectorException("Data Transfer request failed with response code " + responseCode);
				}

				// _object holds the parsed body of the last update request; it must be read before
				// any other request replaces it.
				object = (Map<String, Object>) _object;
				String id = (String) object.get("id");
				String dataTransferStatus = (String) object.get("overallTransferStatusCode");
				long sleepinterval = 100;
				int nRetryCount = 1;
				// A do-while, so the status returned in the POST response is never trusted; at
				// least one wait and one status check always happen.
				do
				{
					// Applying Exponential back-off mechanism to check the
					// status of requested Data Transfer request
					Random randomGenerator = new Random();
					// Waits 2^n seconds plus up to one second of jitter: 2000–3000 ms on the first
					// pass, then 4000–5000, 8000–9000, 16000–17000 and 32000–33000 ms, about 62–67
					// s in all before the retry limit ends the wait.
					int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
					if (_log.isDebugEnabled())
					{
						_log.debug("Applying exponential back-off mechanism " + " for status check count : " + nRetryCount + ".Status will be checked after : " + sleepInterval
								+ " ms");
					}

					try
					{
						Thread.sleep(sleepInterval);
					} catch (InterruptedException e)
					{
						if (_log.isDebugEnabled())
							_log.debug("InterruptedException occured for status check thread", e);
					}
					nRetryCount++;
					dataTransferStatus = getDataTransferStatus(id);
					// The count is compared only after the status call, so the fifth status check
					// is followed by this exception whatever status it returned.
					if (_maxDataTransferStatusRetryCount < nRetryCount)
					{
						throw new ConnectorException(
								"Could not verify the status of data transfer request after retrying " + _maxDataTransferStatusRetryCount + " times." + " Data Transfer request is initiated and would be in progress in background");
					}
				} while (dataTransferStatus.equalsIgnoreCase("inProgress"));
				// Any final status other than "completed", including an empty or unknown one,
				// fails the delete.
				if (!"completed".equalsIgnoreCase(dataTransferStatus))
				{
					if (_log.isErrorEnabled())
						_log.error("Data Transfer for " + nativeIdentifier + "failed ");

					throw new ConnectorException("Data Transfer failed");
				}

			} catch (IOException | ParseException e)
			{
				throw new ConnectorException(e);
			}
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exiting performDataTransfer");
	}

	/**
	 * To check the status of Data Transfer request
	 *
	 * @param dataTransferId
	 * @return data Transfer Status
	 */
	public String getDataTransferStatus(String dataTransferId)
	{
		if (_log.isDebugEnabled())
			_log.debug("Inside getDataTransferStatus for dataTransferId - " + dataTransferId);

		String status = "pending";
		StringBuffer urlBuffer = new StringBuffer();

		// A null or empty id throws instead of returning the "pending" default.
		if (Util.isNotNullOrEmpty(dataTransferId))
		{
			urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");
			urlBuffer.append("/" + dataTransferId);
			try
			{
				// Send request to get status of Data transfer
				processReadRequest(urlBuffer.toString(), false);
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) _jsonObject;
				status = (String) dataMap.get("overallTransferStatusCode");
			} catch (IOException | ParseException e)
			{
				if (_log.isErrorEnabled())
					_log.error("Exception occurred in getDataTransferStatus", e);

				throw new ConnectorException(e);
			}

			if (_log.isDebugEnabled())
				_log.debug("Exiting getDataTransferStatus with status as: " + status);

			return status;
		} else
			throw new ConnectorException("Data transfer ID is null");

	}

	/**
	 * To get new Owner Id from Google relations
	 *
	 * @param nativeIdentifier
	 * @param relations
	 * @return newOwnerId
	 */
	@SuppressWarnings("unchecked")
	public String retrieveNewOwnerFromRelations(String nativeIdentifier, List<String> relations)
	{
		if (_log.isDebugEnabled())
			_log.debug("Inside retrieveNewOwnerFromRelations for nativeIdentifier - " + nativeIdentifier);

		Map<String, Object> object = new HashMap<String, Object>();

		Map<String, String> relationsMap = new HashMap<>();

		String newOwner = "";
		StringBuffer urlBuffer = new StringBuffer("");
		try
		{
			// Get account information
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");

			urlBuffer.append(nativeIdentifier);

			urlBuffer.append("?projection=full");

			processReadRequest(urlBuffer.toString(), false);

			object = (Map<String, Object>) _jsonObject;

			JSONArray relationsArray = (JSONArray) object.get("relations");

			if (relationsArray == null)
			{
				// An empty string, not null, means no owner was found.
				return newOwner;
			}

			// If a relation type appears more than once on the user, the last value wins.
			for (int i = 0; i < relationsArray.size(); i++)
			{
				JSONObject obj = (JSONObject) relationsArray.get(i);
				String relationType = (String) obj.get("type");
				String relationValue = (String) obj.get("value");
				if (relations.contains(relationType))
				{
					relationsMap.put(relationType, relationValue);
				}
			}
			if (!Util.isEmpty(relationsMap))
			{
				// Priority follows the order of the configured relations list, not the order in
				// the user record; the first configured type present gives the owner.
				for (String relation : relations)
				{
					if (relationsMap.containsKey(relation))
					{

						newOwner = relationsMap.get(relation);
						break;
					}
				}
			}

		} catch (ObjectNotFoundException e)
		{
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier + "in retrieveNewOwnerFromRelations", e);

			throw e;
		} catch (IOException | ParseException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred for nativeIdentifier - " + nativeIdentifier + "in retrieveNewOwnerFromRelations", e);

			throw new ConnectorException(e);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting retrieveNewOwnerFromRelations with new owner as :" + newOwner);

		return newOwner;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Long> getSubscribedApplicationMap(boolean reloadMap)
	{
		if (_log.isDebugEnabled())
			_log.debug("Entering getSubscribedApplicationMap with reloadMap :" + reloadMap);

		Map<String, Long> applicationMap = new HashMap<>();
		Map<String, Object> object = new HashMap<String, Object>();
		StringBuffer urlBuffer = new StringBuffer("");

		// Without reload, the map saved in the connector state is reused and the API is called
		// only when that map is empty.
		if (!reloadMap)
		{
			applicationMap = (Map<String, Long>) config.getAttribute("subscribedGoogleApps");
			if (!Util.isEmpty(applicationMap))
				return applicationMap;
			else
				applicationMap = new HashMap<>();
		}
		try
		{
			// Get subscribed applications
			urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/applications?customerId=" + "my_customer");

			processReadRequest(urlBuffer.toString(), false);

			object = (Map<String, Object>) _jsonObject;

			JSONArray applicationsArray = (JSONArray) object.get("applications");

			for (int i = 0; i < applicationsArray.size(); i++)
			{
				JSONObject obj = (JSONObject) applicationsArray.get(i);
				String applicationName = (String) obj.get("name");
				// The API sends application ids as strings; they are stored as Long so they can be
				// compared with the exclusion ids.
				Long applicationId = Long.parseLong((String) obj.get("id"));
				applicationMap.put(applicationName, applicationId);
			}

		} catch (IOException | ParseException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred  in getSubscribedApplicationMap", e);

			throw new ConnectorException(e);
		}

		if (!Util.isEmpty(applicationMap))
		{
			List<String> excludeApps = (List<String>) config.getAttribute("excludeAppsFromTransfer");
			// The default exclusions are seeded only when the attribute is absent; an empty list
			// configured on purpose is kept.
			if (excludeApps == null)
			{
				excludeApps = new ArrayList<>();
				excludeApps.add("NONE");
				excludeApps.add("Calendar");
				setConnectorState("excludeAppsFromTransfer", excludeApps);
			}
			// The map is saved only when non-empty, so an empty response leaves the earlier cached
			// map in place.
			setConnectorState("subscribedGoogleApps", applicationMap);
		}
		saveConnectorState();
		if (_log.isDebugEnabled())
			_log.debug("Exiting getSubscribedApplicationMap ");

		return applicationMap;
	}

	/**
	 * To get new Owner Id from Email address
	 *
	 * @param email
	 * @return newOwnerId
	 */
	@SuppressWarnings("unchecked")
	public String getObjectIdFromEmail(String email)
	{
		if (_log.isDebugEnabled())
			_log.debug("Entering getObjectIdFromEmail for email: " + email);

		String objectId = null;
		Map<String, Object> object = new HashMap<String, Object>();
		StringBuffer urlBuffer = new StringBuffer("");
		try
		{
			// Get account information
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");

			urlBuffer.append(email);

			processReadRequest(urlBuffer.toString(), false);

			object = (Map<String, Object>) _jsonObject;

			objectId = (String) object.get("id");

		} catch (IOException | ParseException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred  in getObjectIdFromEmail for email: " + email, e);

			throw new ConnectorException(e);
		} catch (ObjectNotFoundException e)
		{
			if (_log.isErrorEnabled())
				_log.error("Provided newOwner :" + email + "does not exist", e);

			throw new ConnectorException("Provided newOwner :" + email + "does not exist .");
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getObjectIdFromEmail email: " + email);

		return objectId;
	}

	@Override
	public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException,
			ExpiredPasswordException
	{

		return null;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException
	{
		Result result = null;
		try
		{
			if (_log.isDebugEnabled())
				_log.debug("Inside create for nativeIdentifier - " + nativeIdentifier);

			init();

			// The object type names are matched case-sensitively, and "Role" is capitalised; any
			// other type returns a null result.
			if ("account".equals(objectType))
			{
				result = createAccount(nativeIdentifier, items);
			} else if ("group".equals(objectType))
			{
				result = createGroup(items);
			}

			else if ("Role".equals(objectType))
			{
				result = createRole(items);
			}

		} catch (ObjectNotFoundException e)
		{
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred in create for nativeIdentifier - " + nativeIdentifier, e);

			throw e;

		} catch (Exception e)
		{
			String message = getErrorMessage(e);
			if (message.equalsIgnoreCase("Parse Error"))
				message = "Please check attribute values.  One or more values are incorrect.";
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in create for nativeIdentifier - " + nativeIdentifier + message, e);

			// Transient failures, as decided by shouldRetry, are reported as Retry rather than
			// thrown.
			if (shouldRetry(e, null))
			{
				return new Result(Result.Status.Retry);
			}
			throw new ConnectorException("Exception occurred. Error message - " + message);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exiting create");
		return result;
	}

	/**
	 * Finds the role assignment id of a role for a user, filling the role
	 * assignment cache from the directory on first use.
	 *
	 * @param roleId
	 * @param userId
	 * @return the role assignment id, or an empty string if none was found
	 */
	@SuppressWarnings("unchecked")
	private String getRoleAssignmentId(String roleId, String userId) throws IOException, ParseException
	{
		if (_log.isDebugEnabled())
			_log.debug("In getRoleAssignmentId for roleId - " + roleId + "userId - " + userId);

		String roleAssignmentId = "";
		// The cache is filled once per connector instance from a single read of the customer's
		// role assignments; later calls use only the cache.
		if (Util.isEmpty(_roleAssignmentId))
		{
			_roleAssignmentId = new HashMap<String, List<Map<String, String>>>();
			if (_log.isDebugEnabled())
				_log.debug("_roleAssignmentId Map found empty so calling API to populate it");

			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
			urlBuffer.append(_customerID);
			urlBuffer.append("/roleassignments");
			// Cleared before the read; the items are then taken from a copy of the response.
			_jsonObject.clear();
			processReadRequest(urlBuffer.toString(), false);

			Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);

			List<Map<String, Object>> objectList = null;

			objectList = (List<Map<String, Object>>) objectMap.get("items");

			// Each user id maps to a list of one-entry maps of role id to assignment id, one map
			// for each assignment of that user.
			for (Iterator<Map<String, Object>> iterator = objectList.iterator(); iterator.hasNext();)
			{

				Map<String, Object> map = iterator.next();

				String role_Id = (String) map.get("roleId");

				String user_Id = (String) map.get("assignedTo");

				String roleAssignmnet_Id = (String) map.get("roleAssignmentId");

				// While filling, role and user ids must match exactly; lookups from the cache
				// below compare role ids ignoring case.
				if (Util.isNotNullOrEmpty(role_Id) && Util.isNotNullOrEmpty(user_Id) && role_Id.equals(roleId) && user_Id.equals(userId))
				{
					roleAssignmentId = roleAssignmnet_Id;
				}

				Map<String, String> tempMap = new HashMap<>();
				List<Map<String, String>> tempList = new ArrayList<>();

				if (!Util.isEmpty(_roleAssignmentId) && _roleAssignmentId.containsKey(user_Id))
				{
					tempList = _roleAssignmentId.get(user_Id);
					if (!Util.isEmpty(tempList))
					{
						tempMap.put(role_Id, roleAssignmnet_Id);
						tempList.add(tempMap);
						_roleAssignmentId.put(user_Id, tempList);
					}
				} else
				{
					tempMap.put(role_Id, roleAssignmnet_Id);
					tempList.add(tempMap);
					_roleAssignmentId.put(user_Id, tempList);
				}

			}
		} else
		{
			List<Map<String, String>> tempList = _roleAssignmentId.get(userId);

			if (_log.isDebugEnabled())
				_log.debug("_roleAssignmentId Map did not found empty - using it to get roleAssignmentId "
						+ "_roleAssignmentId- " + _roleAssignmentId);

			if (tempList != null)
			{
				for (Map<String, String> map : tempList)
				{
					for (Map.Entry<String, String> mEntry : map.entrySet())
					{
						// The break only leaves the inner loop, so when several entries match, the
						// last one in the list is returned.
						if (mEntry.getKey().equalsIgnoreCase(roleId))
						{
							roleAssignmentId = mEntry.getValue();
							break;
						}
					}

				}
			}
		}

		if (log.isInfoEnabled())
			log.info("getRoleAssignmentId () :: Returning roleAssignmentId -" + roleAssignmentId);

		return roleAssignmentId;
	}

	@SuppressWarnings("unchecked")
	private Result roleAssignmentProvision(String nativeIdentifier, String roleId, String HttpReqType) throws IOException, ParseException
	{
		if (_log.isDebugEnabled())
			_log.debug("In roleAssignmentProvision for native identifier - " + nativeIdentifier + "roleId - " + roleId);

		Result result = new Result(Result.Status.Committed);

		StringBuffer urlBuffer = new StringBuffer();

		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
		urlBuffer.append(_customerID);

		urlBuffer.append("/roleassignments");

		// Only POST and DELETE are handled; any other method returns a Committed result without a
		// request.
		if (HttpReqType.equalsIgnoreCase("POST"))
		{

			JSONObject object = new JSONObject();
			object.put("assignedTo", nativeIdentifier);
			object.put("roleId", roleId);
			// Assignments are always made at customer scope.
			object.put("scopeType", "CUSTOMER");

			StringBuffer paramBuffer = new StringBuffer("");
			paramBuffer.append(object.toString());

			if (_log.isDebugEnabled())
				_log.debug("roleAssignmenetProvision urlBuffer - " + urlBuffer);

			int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);

			if ((responseCode != HttpURLConnection.HTTP_OK))
			{

				if (_log.isErrorEnabled())
					_log.error("In roleAssignmentProvision for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - "
							+ _urlConnection.getResponseMessage());

				// 409 Conflict is turned into a warning on a Committed result instead of a
				// failure.
				if (responseCode != 409)
				{

					throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
				} else
				{
					if (_log.isErrorEnabled())
						_log.error("roleAssignment operation failed for role - " + roleId + " of - " + nativeIdentifier);

					// warningMessages is an instance field, so messages collect across calls and
					// each result carries every warning so far.
					warningMessages.add("RoleAssignmet of " + roleId + " operation failed for " + nativeIdentifier);
					result.setMessages(warningMessages);
				}

			}

		} else if (HttpReqType.equalsIgnoreCase("DELETE"))
		{
			String roleAssignmentId = getRoleAssignmentId(roleId, nativeIdentifier);

			// When no assignment id is found, a warning is added and the DELETE request is still
			// sent.
			if (Util.isNotNullOrEmpty(roleAssignmentId))
				urlBuffer.append("/" + roleAssignmentId);
			else
			{
				warningMessages.add("RoleAssigmnetId did not found for user : " + nativeIdentifier + "Role : " + roleId);
				result.setMessages(warningMessages);
			}

			StringBuffer paramBuffer = new StringBuffer("");

			int responseCode = processUpdateRequest(urlBuffer.toString(), false, "DELETE", paramBuffer, false);

			// 404 means the assignment is already gone; it is reported as a warning, and only 204
			// No Content counts as a clean delete.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
			{

				if (_log.isErrorEnabled())
					_log.error("ObjectNotFoundException occurred in manageConnection for nativeIdentifier - " + nativeIdentifier + " role - " + roleId);

				if (_log.isErrorEnabled())
					_log.error("Role Assignment operation failed for role- " + roleId + " of - " + nativeIdentifier);

				warningMessages.add("Role Assignment " + roleId + " doesn't exist for " + nativeIdentifier);
				result.setMessages(warningMessages);
			} else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				if (_log.isErrorEnabled())
					_log.error("In roleAssignmentProvision for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - "
							+ _urlConnection.getResponseMessage());

				throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}

		}
		return result;
	}

}
