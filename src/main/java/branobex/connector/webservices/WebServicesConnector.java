/*
 * Drives a provisioning and read connector over configurable HTTP endpoints: each named operation
 * is looked up in the application's "connectionParameters" list, turned into EndPoint objects
 * ordered by sequence number, and run by a shared RequestOrchestrator with a data map built from
 * the request. provision dispatches each plan request to a per-operation handler and writes the
 * results back onto the requests. Reads transform response maps into ResourceObjects through the
 * account or group schema, and aggregation pages through an inner iterator. The orchestrator is
 * created lazily; delete, enable, disable, unlock and update rely on provision having created it.
 */
package branobex.connector.webservices;

import com.google.gson.Gson;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Holds per-instance state shared by all calls: the orchestrator, the pagination info read by the
 * iterator, and the single-request entitlement flag.
 */
public class WebServicesConnector extends AbstractConnector {
	/** Orchestrator that executes the configured HTTP requests **/
	private RequestOrchestrator reqOrchestratorObj = null;

	public WebServicesConnector(Application application) {

		super(application);
	}

	/**
	 * Builds the orchestrator only when none exists, so later calls reuse it.
	 * handleExpiredPasswordException sets the field back to null to force a new one.
	 * executeAuthenticateOperation replaces it outright with an orchestrator built for
	 * Pass-through Authentication, and this check then keeps reusing that one.
	 */
	private void initializeOrchestrator() throws InvalidConfigurationException {
		if (null == reqOrchestratorObj) {
			reqOrchestratorObj = new RequestOrchestrator(this, getApplication());
		}
	}

	/**
	 * Key : Attribute value for exception type , Value : Class of the exception
	 * object to be returned
	 **/
	private static final Map<String, Class> EXCEPTIONHANDLINGMAP = initializeExceptionHandlingMap();

	/**
	 * Keys are application list attributes holding error-message fragments. handleCustomException
	 * checks them in this map's iteration order, which HashMap does not define, so a message
	 * matching fragments under two keys may map to either exception class. The map is wrapped
	 * unmodifiable so the shared static cannot be altered.
	 */
	private static Map initializeExceptionHandlingMap() {
		Map<String, Class> exceptionMap = new HashMap<String, Class>();
		exceptionMap.put("authenticationFailedErrorMsg", AuthenticationFailedException.class);
		exceptionMap.put("objectNotFoundErrorMsg", ObjectNotFoundException.class);
		exceptionMap.put("expiredPasswordErrorMsg", ExpiredPasswordException.class);
		return Collections.unmodifiableMap(exceptionMap);
	}

	/** The log object for this class **/
	private static Log log = LogFactory.getLog(WebServicesConnector.class);

	/** Attribute for transient values **/
	private static final String TRANSIENT_VALUES_MAP_KEY = "transientValues";
	/** Value for key specifying whether more results exist **/
	private static final String TRANSIENT_VALUES_HAS_MORE = "hasMore";

	/**
	 * Read only by the iterator's checkHasMore, where null counts as no further pages unless the
	 * transient hasMore value says otherwise.
	 */
	PaginationInfo paginationInfo;

	/**
	 * This flag is used to specify whether the entitlement requests of one
	 * operation are sent in a single request
	 **/
	boolean addEntInSingleReq = false;

	/**
	 * Executes the endpoints configured for the Test Connection operation.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		// Creates the orchestrator before use because this entry point can be the first call on a
		// new connector.
		initializeOrchestrator();
		try {
			// Passing true makes a missing Test Connection configuration throw instead of
			// returning null. The requests run with a null data map since there is no account to
			// identify. Any failure, including a ConnectorException, is logged and rewrapped in a
			// new ConnectorException.
			Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Test Connection", true);
			reqOrchestratorObj.executeAllRequests(sortedMap, "Test Connection", null);

		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception occurred in Test Connection.", e);
			throw new ConnectorException(e);
		}

	}

	/**
	 * Each request in the plan gets its own ProvisioningResult, and a failing request is marked
	 * failed on that request while the loop moves on, so one bad account does not stop the rest.
	 * The returned plan-level result stays committed unless something outside the per-request
	 * handling throws, such as getAllRequests or logPlan. A null plan is rejected with an
	 * exception rather than a result.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		initializeOrchestrator();

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		if (plan != null) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Provisioning plan: ");
					logPlan(plan);
				}

				List<AbstractRequest> requests = plan.getAllRequests();

				if (!Util.isEmpty(requests)) {

					ProvisioningResult accountResult = null;

					for (AbstractRequest req : requests) {

						try {
							// A fresh result per request, committed by default, so a failure in
							// one request never leaks into the next one's status.
							accountResult = new ProvisioningResult();
							accountResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

							if (null != req) {
								ObjectOperation op = req.getOp();

								// A request with no operation is treated as Modify, so it runs the
								// attribute and permission update path.
								if (op == null) {
									op = ObjectOperation.Modify;
								}
								if (log.isDebugEnabled()) {
									log.debug("Operation " + op + " on identity " + req.getNativeIdentity());
								}

								switch (op) {

								// Only Create receives accountResult, because it may attach the
								// created ResourceObject or a warning about a missing native
								// identity.
								case Create:
									create(req, accountResult);
									break;

								case Modify:
									update(req);
									break;

								case Delete:
									delete(req);
									break;

								case Enable:
									enable(req);
									break;

								case Disable:
									disable(req);
									break;

								case Unlock:
									unlock(req);
									break;

								default:
									if (log.isDebugEnabled())
										log.debug("Cannot determine operation : " + op);
									throw new ConnectorException("Cannot determine operation : " + op);
								}
							}
						} catch (Exception e) {
							// shouldRetry is given the failed result, and its boolean is only
							// logged here. continue skips the warning merge below, so a failed
							// request carries just this error.
							accountResult.setStatus(ProvisioningResult.STATUS_FAILED);
							if (log.isErrorEnabled())
								log.error("\nException occured in handling Object Request for . " + req.getNativeIdentity()
										+ "Operation : " + req.getOp(), e);
							boolean shouldRetry = shouldRetry(e, null, accountResult);
							if (log.isErrorEnabled())
								log.error("Set status retry : " + shouldRetry);
							accountResult.addError(e.getMessage());
							req.setResult(accountResult);
							continue;
						}
						// Copies warnings that already sit on the request's result into the new
						// one, so they are not lost when setResult replaces that result.
						ProvisioningResult warnResult = req.getResult();
						if (null != warnResult) {
							List<Message> warnMsg = warnResult.getWarnings();
							if (null != warnMsg) {
								for (Message m : warnMsg) {
									accountResult.addWarning(m.getMessage());
								}
							}
						}
						req.setResult(accountResult);
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Final Provisioning plan: ");
					logPlan(plan);
				}
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("\nException occured in handling Object Request for identity : " + plan.getNativeIdentity(), e);
				// Only failures outside the per-request catch reach here; they mark the whole plan
				// result failed while requests already processed keep their own results.
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		} else {
			throw new ConnectorException("No plan found for requested operation");
		}

		return result;

	}

	/**
	 * Create a user account by using provisioning plan.
	 * 
	 * @param req
	 *            Account attribute request details
	 * @param provResult
	 *            ProvisioningResult to set the resource object
	 * @throws ConnectorException
	 */
	private void create(AbstractRequest req, ProvisioningResult provResult) throws ConnectorException {
		// Called from provision, which has already created the orchestrator; calling it again here
		// costs nothing because the field is reused once set.
		initializeOrchestrator();
		Object response = null;
		Map<Integer, EndPoint> getObjSortedMap = null;
		List<AttributeRequest> addEntitlementList = new ArrayList<AttributeRequest>();
		Map<Integer, EndPoint> addEntitlementSortedMap = null;
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String strIdAttribute = null;

		// The account schema supplies the identity and display attribute names used below, so
		// without it the create cannot proceed.
		Schema schema = getApplication().getAccountSchema();

		if (null == schema) {
			if (log.isErrorEnabled())
				log.error("Application schema is not present ");
			throw new ConnectorException("Application schema is not present");
		}
		strIdAttribute = schema.getIdentityAttribute();

		String nativeIdentity = req.getNativeIdentity();
		// Create Account endpoints are required; with none configured this throws before any data
		// is prepared.
		Map<Integer, EndPoint> createOpSortedMap = getSortedEndPointsByOperation("Create Account", true);

		Map<String, Object> responseMap = null;
		String objectType = "account";

		Map<String, Object> dataMap = new HashMap<String, Object>();

		boolean isQuotesEnabled = getApplication().getBooleanAttributeValue("isQuotesEnabled");
		List<Schema> schemas = getApplication().getSchemas();
		// The type map is filled only when isQuotesEnabled is true. Otherwise it is empty, and
		// values are sent as strings, Booleans or JSON array text.
		Map<String, String> schemaAttrTypeMap = getNonStringSchemaAttributesMap(isQuotesEnabled, schemas);

		List<AttributeRequest> attributeList = req.getAttributeRequests();
		if (null != attributeList) {
			// Fills dataMap with plain attributes. Entitlement attributes are either folded into
			// the payload or collected in addEntitlementList, to be sent as separate requests
			// after the account exists.
			prepareRequestForCreateAccount(addEntitlementList, schema, dataMap, isQuotesEnabled, schemaAttrTypeMap, attributeList);
		}
		// The plan's native identity goes into the payload under "nativeIdentity" only when the
		// schema also names an identity attribute.
		if (Util.isNotNullOrEmpty(nativeIdentity) && Util.isNotNullOrEmpty(strIdAttribute)) {

			dataMap.put("nativeIdentity", nativeIdentity);
		}

		response = reqOrchestratorObj.executeAllRequests(createOpSortedMap, "Create Account", dataMap);

		responseMap = (Map<String, Object>) response;
		// The account can be identified from the plan's native identity or from the identity
		// attribute in the create response; when neither is available only a warning is added and
		// no object is set. Example: no plan identity, schema identity attribute "id", response
		// {"id":"17"} gives nativeIdentity "17".
		if ((Util.isNotNullOrEmpty(strIdAttribute) && !Util.isEmpty(responseMap) && responseMap.containsKey(strIdAttribute))
				|| Util.isNotNullOrEmpty(nativeIdentity)) {

			boolean isNativeIdPlan = false;
			if (Util.isNullOrEmpty(nativeIdentity)) {
				nativeIdentity = responseMap.get(strIdAttribute).toString();
			} else {
				isNativeIdPlan = true;
			}

			// Passing false lets Get Object and Add Entitlement be absent; a null map then means
			// the object is built locally or the deferred entitlements are skipped.
			getObjSortedMap = getSortedEndPointsByOperation("Get Object", false);

			if (!Util.isEmpty(addEntitlementList)) {
				addEntitlementSortedMap = getSortedEndPointsByOperation("Add Entitlement", false);
			}

			// Without Get Object the result object is built locally. It comes from the plan
			// identity plus the display attribute value sent in the payload, or from the whole
			// response map when the identity came from the response.
			if (Util.isNotNullOrEmpty(nativeIdentity) && Util.isEmpty(getObjSortedMap)) {
				ResourceObject resourceObject = null;
				if (isNativeIdPlan) {
					Map<String, Object> tempRO = new HashMap<String, Object>();
					String displayName = schema.getDisplayAttribute();
					tempRO.put(strIdAttribute, nativeIdentity);
					if (!Util.isEmpty(dataMap) && dataMap.get(displayName) != null
							&& Util.isNotNullOrEmpty(dataMap.get(displayName).toString()))
						tempRO.put(displayName, dataMap.get(displayName).toString());

					resourceObject = defaultTransformObject(schema, tempRO);
				} else {
					Map<String, Object> roObj = (Map<String, Object>) response;

					if (roObj != null) {
						resourceObject = defaultTransformObject(schema, roObj);
					}
				}
				provResult.setObject(resourceObject);

			} else if (Util.isNotNullOrEmpty(nativeIdentity) && (Util.isEmpty(addEntitlementList) || Util.isEmpty(addEntitlementSortedMap))) {
				provResult.setObject(getObject(objectType, nativeIdentity, null));
			}
		} else {
			provResult.addWarning("NativeIdentity is not present in the plan and response");
		}
		// Each deferred entitlement is sent as its own Add Entitlement request, and its outcome is
		// stored on that attribute request, not on provResult. The account is then re-read if Get
		// Object is configured. If Add Entitlement has no endpoints, the deferred requests are
		// neither sent nor given a result.
		if (!Util.isEmpty(addEntitlementList) && !Util.isEmpty(addEntitlementSortedMap) && Util.isNotNullOrEmpty(nativeIdentity)) {
			for (AttributeRequest attributeRequest : addEntitlementList) {
				result = addRemoveEntitlement(attributeRequest, nativeIdentity);
				attributeRequest.setResult(result);
			}
			if (!Util.isEmpty(getObjSortedMap)) {
				provResult.setObject(getObject(objectType, nativeIdentity, null));
			}

		}
	}

	/**
	 * Attributes whose operation is Add Entitlement go inside the create payload when
	 * createAccountWithEntReq is set, and are deferred to addEntitlementList otherwise.
	 * Multi-valued attributes gather every value into one list. Single-valued ones keep the first
	 * value and mark later requests failed. Example with quotes off: multi-valued "groups" with
	 * requests "a" and ["b","c"] yields groups = [a, b, c]. Other attributes need a name and a
	 * non-null value, and a repeated name overwrites the earlier value.
	 */
	private void prepareRequestForCreateAccount(List<AttributeRequest> addEntitlementList, Schema schema, Map<String, Object> dataMap,
			boolean isQuotesEnabled, Map<String, String> schemaAttrTypeMap, List<AttributeRequest> attributeList)
			throws ConnectorException {
		for (AttributeRequest attribute : attributeList) {
			String operation = getConnectorOperationFromAttributeRequest(attribute);
			String name = attribute.getName();
			Object attributeValue = attribute.getValue();

			if (Util.isNotNullOrEmpty(operation) && "Add Entitlement".equalsIgnoreCase(operation)) {
				if (getBooleanAttribute("createAccountWithEntReq")) {
					if (schema.isMultiValued(name)) {
						List list = (List) dataMap.get(name);
						if (null == list)
							list = new ArrayList<String>();
						if (attributeValue instanceof List) {
							for (Object value : (List) attributeValue)
								list.add(getAttributeValueForDataMap(isQuotesEnabled, schemaAttrTypeMap, name, value));
						} else {
							list.add(getAttributeValueForDataMap(isQuotesEnabled, schemaAttrTypeMap, name, attributeValue));
						}
						dataMap.put(name, list);

					} else {

						if (null == dataMap.get(name)) {
							dataMap.put(name, getAttributeValueForDataMap(isQuotesEnabled, schemaAttrTypeMap, name, attributeValue));
						} else {

							log.debug("MultiValues not supported by this attribute-->" + name);
							ProvisioningResult attrResult = new ProvisioningResult();
							attrResult.addError(new Message("err_msg_rws_ent_multi_value_true", new Object[] {}));
							attrResult.setStatus(ProvisioningResult.STATUS_FAILED);
							attribute.setResult(attrResult);
						}
					}
				} else {
					addEntitlementList.add(attribute);
				}

			} else if (Util.isNotNullOrEmpty(name) && attributeValue != null) {
				dataMap.put(name, getAttributeValueForDataMap(isQuotesEnabled, schemaAttrTypeMap, name, attributeValue));
			}
		}
	}

	/**
	 * With quotes off, Booleans stay Booleans, lists become a JSON array string through Gson, and
	 * anything else becomes its toString; for example ["x","y"] becomes the text ["x","y"] and 5
	 * becomes "5". With quotes on, values that Util.isBooleanOrNumberOrList accepts pass through
	 * unchanged. Strings are converted to the schema type when the attribute appears in
	 * schemaAttrTypeMap.
	 */
	private Object getAttributeValueForDataMap(boolean isQuotesEnabled, Map<String, String> schemaAttrTypeMap, String name,
			Object attributeValue) {
		if (!isQuotesEnabled) {
			if (attributeValue instanceof Boolean) {
				return attributeValue;
			} else if (attributeValue instanceof List) {
				return getJsonTokens((List<String>) attributeValue);
			} else {
				return attributeValue.toString();
			}
		} else {

			if (Util.isBooleanOrNumberOrList(attributeValue))
				return attributeValue;
			else {

				if (Util.isNotNullOrEmpty(schemaAttrTypeMap.get(name))) {
					return setValueFromSchemaAttributeType(schemaAttrTypeMap, name, attributeValue);
				} else {
					return attributeValue.toString();
				}

			}

		}
	}

	/**
	 * Update a user account by using the provisioning plan. Updates the user's
	 * account attributes and adds or removes associated entitlements and
	 * permissions in the resource system using the provisioning plan.
	 * 
	 * @param accountRequest
	 *            Account attribute and permission request details
	 * @throws ConnectorException
	 * 
	 */
	private void update(AbstractRequest accountRequest) throws ConnectorException {

		// Attribute requests run before permission requests. An exception from the attribute step
		// propagates out, so permissions are then not processed for this account.
		handleAttributeRequests(accountRequest);
		handlePermissionRequests(accountRequest);

	}

	/**
	 * Update a user account by using the provisioning plan. Updates the user's
	 * account attributes and adds or removes associated entitlements in the
	 * resource system using the provisioning plan.
	 * 
	 * @param accountRequest
	 *            Account attribute request details
	 * @throws ConnectorException
	 * 
	 */
	private void handleAttributeRequests(AbstractRequest accountRequest) throws ConnectorException {
		List<AttributeRequest> attributeRequestList = accountRequest.getAttributeRequests();

		// Groups the requests by connector operation so each group can be sent with the matching
		// endpoint set. Groups are kept in a HashMap, so the order in which the operations run is
		// not defined.
		Map<String, List<AttributeRequest>> mapAttributeRequestsByOperation = new HashMap<String, List<AttributeRequest>>();

		if (!Util.isEmpty(attributeRequestList)) {

			// Split attribute request list by operation type
			for (AttributeRequest attributeRequest : attributeRequestList) {
				String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequest);
				List<AttributeRequest> listAttributeRequests = mapAttributeRequestsByOperation.get(connectorOperation);
				if (Util.isEmpty(listAttributeRequests)) {
					listAttributeRequests = new ArrayList<AttributeRequest>();
					listAttributeRequests.add(attributeRequest);
				} else {
					listAttributeRequests.add(attributeRequest);
				}
				mapAttributeRequestsByOperation.put(connectorOperation, listAttributeRequests);
			}

			if (log.isTraceEnabled()) {
				log.trace("Map by operation : " + mapAttributeRequestsByOperation);
			}

			Iterator iterator = mapAttributeRequestsByOperation.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, List<AttributeRequest>> pair = (Map.Entry) iterator.next();
				String connectorOperation = pair.getKey();
				List<AttributeRequest> listAttributeRequests = pair.getValue();

				// All Update Account attributes go out together in one request. Any failure is
				// wrapped and rethrown, which fails the whole account request in provision rather
				// than a single attribute.
				if (Util.isNotNullOrEmpty(connectorOperation)) {
					if (connectorOperation.equals("Update Account")) {
						try {
							String nativeIdentity = accountRequest.getNativeIdentity();
							otherUpdateOperations(listAttributeRequests, nativeIdentity);
						} catch (Exception e) {
							throw new ConnectorException(e);
						}
						continue;
					}
				}

				if (!Util.isEmpty(listAttributeRequests)) {
					String nativeIdentity = accountRequest.getNativeIdentity();
					log.debug("Updating native identity :" + nativeIdentity);

					// The flag is re-read from the application for each group and stored in the
					// field, so its value follows the current configuration.
					addEntInSingleReq = getBooleanAttribute("addRemoveEntInSingleReq");
					log.debug("Value of flag for add remove entitlement in single request : " + addEntInSingleReq);

					// If addEntInSingleReq is true, add entitlement with single
					// request
					if (addEntInSingleReq && !connectorOperation.equals("Change Password")) {

						ProvisioningResult result = addRemoveEntitlement(listAttributeRequests, nativeIdentity);
						for (AttributeRequest attributeRequest : listAttributeRequests) {
							attributeRequest.setResult(result);
						}
					}
					// If addEntInSingleReq is false, add entitlement with
					// separate requests
					else {
						// Here each attribute request gets its own call and result, so one failing
						// entitlement does not mark the others failed.
						for (AttributeRequest attributeRequest : listAttributeRequests) {
							ProvisioningResult result = addRemoveEntitlement(attributeRequest, nativeIdentity);
							attributeRequest.setResult(result);
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * This method deletes the existing end user on target endpoint.The
	 * configurations configured in accounts tab should be configured against
	 * delete request to identify the end user.
	 * 
	 * @param accountRequest
	 *            contains end user ID value
	 * @throws ConnectorException
	 */
	private void delete(AbstractRequest accountRequest) throws ConnectorException {
		// Like enable, disable and unlock, this uses the orchestrator created by provision and
		// sends the account request's native identity and attributes through setDataMap. Delete
		// Account endpoints are required. A missing configuration or a failed call throws to
		// provision, which marks the request failed.
		Object response = null;
		Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Delete Account", true);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap = setDataMap(accountRequest, null, null);

		if (log.isDebugEnabled()) {
			log.debug("sortedMap : " + sortedMap + "dataMap : " + dataMap);
		}
		response = reqOrchestratorObj.executeAllRequests(sortedMap, "Delete Account", dataMap);
	}

	/**
	 * 
	 * The method enables existing end user on the target endpoint The
	 * configurations configured in accounts tab should be configured against
	 * enable request to identify the end user.
	 * 
	 * 
	 * @param accountRequest
	 *            contains end user ID value
	 * @throws ConnectorException
	 */
	private void enable(AbstractRequest accountRequest) throws ConnectorException {
		Object response = null;
		// Enable Account endpoints must be configured. The data map carries the native identity
		// plus any attributes on the request, so endpoint templates can refer to them.
		Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Enable Account", true);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap = setDataMap(accountRequest, null, null);

		if (log.isDebugEnabled()) {
			log.debug("sortedMap : " + sortedMap + "dataMap : " + dataMap);
		}
		response = reqOrchestratorObj.executeAllRequests(sortedMap, "Enable Account", dataMap);
	}

	/**
	 * 
	 * The method disables existing end user on the target endpoint. The
	 * configurations configured in accounts tab should be configured against
	 * disable request to identify the end user.
	 * 
	 * @param accountRequest
	 * @throws ConnectorException
	 */
	private void disable(AbstractRequest accountRequest) throws ConnectorException {
		Object response = null;
		// Same flow as enable, using the Disable Account endpoints; nothing from the response is
		// kept.
		Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Disable Account", true);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap = setDataMap(accountRequest, null, null);

		if (log.isDebugEnabled()) {
			log.debug("sortedMap : " + sortedMap + "dataMap : " + dataMap);
		}
		response = reqOrchestratorObj.executeAllRequests(sortedMap, "Disable Account", dataMap);
	}

	/**
	 * The method unlocks existing user on target. The configurations configured
	 * in accounts tab should be configured against unlock request to identify
	 * the end user.
	 * 
	 * @param accountRequest
	 * @throws ConnectorException
	 */
	private void unlock(AbstractRequest accountRequest) throws ConnectorException {
		Object response = null;
		// Same flow using the Unlock Account endpoints; an exception reaches provision and fails
		// only this request.
		Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Unlock Account", true);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap = setDataMap(accountRequest, null, null);

		if (log.isDebugEnabled()) {
			log.debug("sortedMap : " + sortedMap + "dataMap : " + dataMap);
		}
		response = reqOrchestratorObj.executeAllRequests(sortedMap, "Unlock Account", dataMap);
	}

	/**
	 * Executes the update user operation on endpoint by using given attribute
	 * value list. This method will update the user account attributes on target
	 * application using the provisioning plan.
	 * 
	 * @param listAttributeRequests
	 *            List<AttributeRequest> contains other operations specified in
	 *            the provisioning plan.
	 * @param nativeIdentity
	 *            String reprenting the user-id value on which operation need to
	 *            be execute.
	 * @throws ConnectorException
	 */

	private void otherUpdateOperations(List<AttributeRequest> listAttributeRequests, String nativeIdentity) throws ConnectorException {
		Object response = null;
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// The endpoints are looked up before the try, so a missing Update Account configuration
		// throws directly. Failures inside the try are logged and wrapped once more, and
		// handleAttributeRequests wraps them again.
		Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Update Account", true);
		try {
			dataMap = setDataMap(null, listAttributeRequests, nativeIdentity);
			if (log.isDebugEnabled()) {
				log.debug("sortedMap : " + sortedMap + "dataMap : " + dataMap);
			}
			response = reqOrchestratorObj.executeAllRequests(sortedMap, "Update Account", dataMap);

			if (log.isDebugEnabled()) {
				log.debug("Update operation response : " + response);
			}

		} catch (ConnectorException e) {
			if (log.isDebugEnabled()) {
				log.debug("Could not complete the update operation : " + e.getMessage(), e);
			}
			throw new ConnectorException(e);
		}

	}

	/**
	 * There are two ways to call this. With a list and a non-empty identity, those are used as
	 * given; otherwise both come from accountRequest, which must then be non-null.
	 * "nativeIdentity" is always present in the map, even when its value is null. Attributes
	 * without a name or with a null value are skipped, and a repeated name keeps the last value.
	 */
	private Map<String, Object> setDataMap(AbstractRequest accountRequest, List<AttributeRequest> attributeList, String nativeIdentity) {

		Map<String, Object> dataMap = new HashMap<String, Object>();

		// Get native Id and attribute request list from account request
		if (attributeList == null || !Util.isNotNullOrEmpty(nativeIdentity)) {
			attributeList = accountRequest.getAttributeRequests();
			nativeIdentity = accountRequest.getNativeIdentity();
		}

		dataMap.put("nativeIdentity", nativeIdentity);
		List<Schema> schemas = getApplication().getSchemas();
		boolean isQuotesEnabled = getApplication().getBooleanAttributeValue("isQuotesEnabled");
		Map<String, String> schemaAttrTypeMap = getNonStringSchemaAttributesMap(isQuotesEnabled, schemas);

		if (attributeList != null) {
			for (AttributeRequest attribute : attributeList) {
				String name = attribute.getName();
				Object attributeValue = attribute.getValue();
				if (Util.isNotNullOrEmpty(name) && attributeValue != null)
					dataMap.put(name, getAttributeValueForDataMap(isQuotesEnabled, schemaAttrTypeMap, name, attributeValue));
			}
		}
		return dataMap;
	}

	/**
	 * Converts the string form of the value to the type recorded for the attribute: "boolean" via
	 * Boolean.valueOf, "int" and "date" via Integer.valueOf, "long" via Long.valueOf, and any
	 * other type stays a string. Example: "42" typed int becomes Integer 42, and "yes" typed
	 * boolean becomes false because Boolean.valueOf does not fail. A parse failure such as "abc"
	 * typed int is logged, and the original value is returned.
	 */
	public Object setValueFromSchemaAttributeType(Map<String, String> schemaAttrTypeMap, String name, Object attributeValue) {
		String type = schemaAttrTypeMap.get(name);
		Object obj = null;
		try {
			String value = attributeValue.toString();
			switch (type) {
			case "boolean":
				obj = Boolean.valueOf(value);
				break;
			case "int":
				obj = Integer.valueOf(value);
				break;
			case "long":
				obj = Long.valueOf(value);
				break;
			case "date":
				obj = Integer.valueOf(value);
				break;
			default:
				obj = value;
			}
		}

		catch (Exception e) {
			log.error("Unable to parse" + obj + " " + e);
			obj = attributeValue;

		}
		return obj;

	}

	/**
	 * Maps attribute name to type for attributes typed boolean, long, int or date across every
	 * schema, but only when quotes are enabled; otherwise the map is empty and no typed conversion
	 * happens. Names are not qualified by schema, so when two schemas share an attribute name the
	 * later non-string definition wins.
	 */
	protected Map<String, String> getNonStringSchemaAttributesMap(boolean isQuotesEnabled, List<Schema> schemas) {
		Map<String, String> schemaAttrTypeMap = new HashMap<String, String>();
		if (isQuotesEnabled) {
			for (Schema sch : schemas) {
				Set<Map.Entry<String, AttributeDefinition>> attrDefMap = sch.getAttributeMap().entrySet();
				for (Map.Entry<String, AttributeDefinition> entry : attrDefMap) {

					if ("boolean".equals(entry.getValue().getType()) || "long".equals(entry.getValue().getType())
							|| "int".equals(entry.getValue().getType()) || "date".equals(entry.getValue().getType())) {
						schemaAttrTypeMap.put(entry.getKey(), entry.getValue().getType());
					}
				}
			}
		}
		return schemaAttrTypeMap;
	}

	/**
	 * Parses the update attribute request list and get data in key value pair
	 * for the remove /add entitlement operation .
	 * 
	 * @param attributeList
	 *            List<attributeList>form the provisioning plan
	 * @param nativeIdentity
	 *            String userId of the user
	 * @return dataMap Map<String,Object> ready for preparing REST request.
	 */

	private Map<String, Object> setDataMapForEntitlements(List<AttributeRequest> attributeList, String nativeIdentity) {

		// The identity goes in first, so endpoint templates can always reference it regardless of
		// the attributes that follow.
		Map<String, Object> dataMap = new HashMap<String, Object>();

		String value = null;

		dataMap.put("nativeIdentity", nativeIdentity);

		Iterator attributeRequestIterator = attributeList.iterator();
		Application application = getApplication();
		List<String> entitlementLst = application.getEntitlementAttributeNames();
		log.debug("List of attributes marked as entitlement=true -> " + entitlementLst.toString());

		boolean isQuotesEnabled = getApplication().getBooleanAttributeValue("isQuotesEnabled");

		while (attributeRequestIterator.hasNext()) {
			// The quotes setting is constant, so every element goes through the same branch. In
			// the quotes-on branch the helper consumes the iterator element itself, which is why
			// next() is not called there.
			if (!isQuotesEnabled) {

				boolean isListInstance = false;
				AttributeRequest attribute = (AttributeRequest) attributeRequestIterator.next();
				String attributeName = attribute.getName();
				Object attributeValue = attribute.getValue();

				// With quotes off, a list value replaces the key with its JSON text, a Boolean is
				// stored as is, and a single string for an entitlement attribute is appended to a
				// list under that name. Example: two requests for "groups" with "g1" then "g2"
				// give groups = [g1, g2]. Strings for attributes not marked as entitlements are
				// dropped.
				if (attributeValue instanceof List) {
					isListInstance = true;
					value = getJsonTokens((List<String>) attributeValue);
				} else if (attributeValue instanceof Boolean) {
					dataMap.put(attributeName, attributeValue);
					continue;

				} else {
					value = (String) attributeValue;
				}

				if (entitlementLst.contains(attributeName)) {
					if (!isListInstance) {
						List<String> list = (List<String>) dataMap.get(attributeName);
						if (Util.isEmpty(list)) {
							list = new ArrayList<String>();
							dataMap.put(attributeName, list);
						}

						list.add(value);

					} else {
						dataMap.put(attributeName, value);
					}
				} else {
					log.debug("Skipping attribute :" + attributeName + "as it has not been marked as entitlement=true on the application");
				}

			} else {
				setEntitleWithIsQuotesEnabledTrue(dataMap, attributeRequestIterator, entitlementLst);
			}

		}

		return dataMap;

	}

	/**
	 * Consumes exactly one element from the caller's iterator per call, so the caller's loop
	 * advances only through this method. Values accepted by Util.isBooleanOrNumberOrList are
	 * stored unchanged, and other values are cast to String. Entitlement strings accumulate into a
	 * list as in the quotes-off path, while non-entitlement strings are stored directly under
	 * their name.
	 */
	public void setEntitleWithIsQuotesEnabledTrue(Map<String, Object> dataMap, Iterator attributeRequestIterator, List<String> entitlementLst) {
		String value;
		AttributeRequest attribute = (AttributeRequest) attributeRequestIterator.next();
		String attributeName = attribute.getName();
		Object attributeValue = attribute.getValue();

		if (Util.isBooleanOrNumberOrList(attributeValue)) {
			dataMap.put(attributeName, attributeValue);

		} else {
			value = (String) attributeValue;

			if (entitlementLst.contains(attributeName)) {

				List<String> list = (List<String>) dataMap.get(attributeName);
				if (Util.isEmpty(list)) {
					list = new ArrayList<String>();
					dataMap.put(attributeName, list);
				}

				list.add(value);

			} else {
				dataMap.put(attributeName, value);
				log.debug("Skipping attribute :" + attributeName + "as it has not been marked as entitlement=true on the application");
			}
		}
	}

	/**
	 * Serializes the list as a JSON array with Gson, so [a, b] becomes ["a","b"]. It is used when
	 * lists are sent as text rather than as list objects.
	 */
	private String getJsonTokens(List<String> values) {

		Gson gson = new Gson();
		return gson.toJson(values);
	}

	/**
	 * Update a user account by using the provisioning plan. Adds or removes
	 * permissions to the user in the resource system using the provisioning
	 * plan.
	 * 
	 * @param accountRequest
	 *            Account permission request details
	 * 
	 */
	private void handlePermissionRequests(AbstractRequest accountRequest) {
		// Permission requests are processed one at a time, each with its own data map and result.
		// A failure is recorded on that permission's result instead of being thrown, so the
		// remaining permissions still run. A list value sends one request per element, overwriting
		// the target key each time. A value that is neither String nor List sends nothing and
		// leaves the result committed.
		Object response = null;
		List<PermissionRequest> permissionRequestList = accountRequest.getPermissionRequests();
		if (!Util.isEmpty(permissionRequestList)) {
			for (PermissionRequest permissionRequest : permissionRequestList) {
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("nativeIdentity", accountRequest.getNativeIdentity());
				String connectorOperation = getConnectorOperationFromPermissionRequest(permissionRequest);
				ProvisioningResult result = new ProvisioningResult();
				try {
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					// If the operation is neither Add nor Remove nor Revoke, connectorOperation is
					// null, no endpoint matches, and this throws; the catch turns that into a
					// failed result.
					Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation(connectorOperation, true);
					Object attributevalue = permissionRequest.getValue();

					if (log.isDebugEnabled()) {
						log.debug("Executing the request, Permission value : " + attributevalue);
					}
					if (attributevalue instanceof String) {
						dataMap.put(permissionRequest.getTarget(), attributevalue);

						if (log.isDebugEnabled()) {
							log.debug("connectorOperation : " + connectorOperation + " sortedMap : " + sortedMap + " dataMap : "
									+ dataMap);
						}
						response = reqOrchestratorObj.executeAllRequests(sortedMap, connectorOperation, dataMap);

					} else if (attributevalue instanceof List) {
						List<String> valueList = new ArrayList<String>();
						valueList.addAll((List) attributevalue);
						for (String value : valueList) {
							dataMap.put(permissionRequest.getTarget(), value);

							if (log.isDebugEnabled()) {
								log.debug("connectorOperation : " + connectorOperation + " sortedMap : " + sortedMap + " dataMap : "
										+ dataMap);
							}
							response = reqOrchestratorObj.executeAllRequests(sortedMap, connectorOperation, dataMap);
						}
					}
				} catch (ConnectorException e) {
					if (log.isDebugEnabled()) {
						log.debug("Exception while updating permission(s) : " + e.getMessage(), e);
					}
					result.addError(e.getMessage());
					result.setStatus(ProvisioningResult.STATUS_FAILED);
				}
				permissionRequest.setResult(result);
			}
		}

	}

	/**
	 * Gets the target operation type as Add Entitlement or Remove Entitlement
	 * based on the Provisioning plan Operation type Add or Revoke.
	 * 
	 * @param permissionRequest
	 * @return String name of operation type.
	 */
	private String getConnectorOperationFromPermissionRequest(PermissionRequest permissionRequest) {
		// Maps Add to Add Entitlement and Remove or Revoke to Remove Entitlement. Any other
		// operation, or a null request, yields null.
		String connectorOperation = null;

		if (permissionRequest != null) {
			Operation op = permissionRequest.getOp();

			if (op.equals(Operation.Add)) {
				connectorOperation = "Add Entitlement";

			} else if (op.equals(Operation.Remove) || op.equals(Operation.Revoke)) {
				connectorOperation = "Remove Entitlement";
			}
		}
		return connectorOperation;

	}

	/**
	 * Add or remove entitlement values on provided user using provisioning plan
	 * or account request. This method will parse the provisioning plan,
	 * identifies the type of entitlement value and add or remove the values on
	 * user account.
	 * 
	 * @param attributeRequestList
	 *            List<attributeRequest>
	 * @param nativeIdentity
	 *            String nativeIdentity
	 * @return ProvisioningResult
	 * @throws ConnectorException
	 */
	private ProvisioningResult addRemoveEntitlement(List<AttributeRequest> attributeRequestList, String nativeIdentity) throws ConnectorException {

		// Expects a non-empty list whose members share one operation, which the grouping in
		// handleAttributeRequests provides. The operation and extra arguments come from the first
		// request only. Arguments are added after the entitlement values, so an argument with the
		// same name as an attribute replaces it. A ConnectorException is not thrown out: its
		// message is added to the returned result, and shouldRetry is consulted with that result.
		Object response = null;

		Map<String, Object> dataMap = new HashMap<String, Object>();

		ProvisioningResult result = new ProvisioningResult();
		try {
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequestList.get(0));
			Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation(connectorOperation, true);
			dataMap = setDataMapForEntitlements(attributeRequestList, nativeIdentity);
			Attributes<String, Object> argumentList = attributeRequestList.get(0).getArguments();

			// If argument list is present in the attribute request
			if (!Util.isEmpty(argumentList)) {
				Iterator argumentIterator = argumentList.entrySet().iterator();
				while (argumentIterator.hasNext()) {

					Map.Entry argument = (Map.Entry) argumentIterator.next();
					String argumentName = (String) argument.getKey();
					Object argumentValue = argument.getValue();

					dataMap.put(argumentName, argumentValue);
				}

			}

			log.debug("sortedMap : " + sortedMap + "dataMap : " + dataMap);
			response = reqOrchestratorObj.executeAllRequests(sortedMap, connectorOperation, dataMap);

			log.debug("Update operation response : " + response);

		} catch (ConnectorException e) {
			log.error("Exception while updating account.", e);
			result.addError(e.getMessage());
			boolean shouldRetry = shouldRetry(e, null, result);
			log.error("Setting retry status for the entitlement as: " + shouldRetry);
		}

		return result;
	}

	/**
	 * Arguments go into the data map before the value, so a String value under the same name as an
	 * argument replaces it. A String value produces one call. A List produces one call per
	 * element, each with a fresh map holding only the native identity and that element, so
	 * arguments are not sent for list values. Other value types send nothing.
	 */
	private ProvisioningResult addRemoveEntitlement(AttributeRequest attributeRequest, String nativeIdentity) throws ConnectorException {

		Object response = null;

		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("nativeIdentity", nativeIdentity);
		ProvisioningResult result = new ProvisioningResult();

		try {
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);

			// Add or remove entitlement value operation
			String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequest);
			Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation(connectorOperation, true);

			// The value can be a string or a List.
			Object attributevalue = attributeRequest.getValue();
			Attributes<String, Object> argumentList = attributeRequest.getArguments();

			// If argument list is present in the attribute request
			if (!Util.isEmpty(argumentList)) {
				Iterator argumentIterator = argumentList.entrySet().iterator();
				while (argumentIterator.hasNext()) {

					Map.Entry argument = (Map.Entry) argumentIterator.next();
					String argumentName = (String) argument.getKey();
					Object argumentValue = argument.getValue();

					dataMap.put(argumentName, argumentValue);
				}

			}

			// Debug output is skipped for Change Password so the password value does not reach the
			// log.
			if (log.isDebugEnabled() && !connectorOperation.equals("Change Password")) {
				log.debug("Executing the request, Entitlement value : " + attributevalue);
			}

			if (attributevalue instanceof String) {
				dataMap.put(attributeRequest.getName(), attributevalue);
				if (log.isDebugEnabled() && !connectorOperation.equals("Change Password")) {
					log.debug("connectorOperation : " + connectorOperation + " sortedMap : " + sortedMap + " dataMap : " + dataMap);
				}
				response = reqOrchestratorObj.executeAllRequests(sortedMap, connectorOperation, dataMap);

			} else if (attributevalue instanceof List) {
				List<String> valueList = new ArrayList<String>();
				valueList.addAll((List) attributevalue);
				for (String value : valueList) {
					Map<String, Object> dataMapSingle = new HashMap<String, Object>();
					dataMapSingle.put("nativeIdentity", nativeIdentity);
					dataMapSingle.put(attributeRequest.getName(), value);
					if (log.isDebugEnabled() && !connectorOperation.equals("Change Password")) {
						log.debug("connectorOperation : " + connectorOperation + " sortedMap : " + sortedMap + " dataMap : " + dataMap);
					}
					response = reqOrchestratorObj.executeAllRequests(sortedMap, connectorOperation, dataMapSingle);
				}
			}

		} catch (ConnectorException e) {
			// Errors are logged and recorded on the returned result rather than thrown.
			// shouldRetry receives that result, and only its return value is logged.
			if (log.isErrorEnabled())
				log.error("Exception while updating account.", e);
			result.addError(e.getMessage());
			boolean shouldRetry = shouldRetry(e, null, result);

			if (log.isErrorEnabled())
				log.error("Setting retry status for the entitlement as: " + shouldRetry);
		}

		return result;
	}

	/**
	 * Gets the target operation type either Add Entitlement, Remove
	 * Entitlement, Change Password or Update Account based on Provisioning plan
	 * Operation and entitlement attribute details specified in application.
	 * 
	 * @param request
	 * @return String name of operation type.
	 */

	private String getConnectorOperationFromAttributeRequest(AttributeRequest request) throws ConnectorException {
		// A null operation counts as Add. For attributes named as entitlements, Add or Set gives
		// Add Entitlement and Remove or Revoke gives Remove Entitlement; other operations give
		// null. For other attributes, Set on a name equal to "password" ignoring case gives Change
		// Password, and everything else gives Update Account. Example: op Add on "Password" is
		// Update Account, while op Set on it is Change Password.
		String connectorOperation = null;
		if (request != null) {

			Operation op = request.getOp();
			if (op == null) {
				op = Operation.Add;
			}
			String name = request.getName();
			Application application = getApplication();
			List<String> entitlementLst = application.getEntitlementAttributeNames();
			if (entitlementLst.contains(name)) {
				if (op.equals(Operation.Add) || op.equals(Operation.Set)) {
					connectorOperation = "Add Entitlement";
				} else if (op.equals(Operation.Remove) || op.equals(Operation.Revoke)) {
					connectorOperation = "Remove Entitlement";
				}
			} else {
				if (op.equals(Operation.Set) && name.equalsIgnoreCase("password")) {
					connectorOperation = "Change Password";
				} else {
					connectorOperation = "Update Account";
				}

			}
		}
		return connectorOperation;
	}

	/**
	 * Used at utility method. It returns the EndPoint object based on the given
	 * operation type.It will navigate through the connectionParameters
	 * attribute and build the EndPoint object from each operation type. Throws
	 * exception if no configuration found operation type attribute is not
	 * defined in the operation
	 * 
	 * @param operationType
	 *            name of the operation
	 * @param isExpReq
	 *            whether or not configuration found flag
	 * @return Map<Integer, EndPoint> returns the EndPoint object
	 * @throws ConnectorException
	 */
	private Map<Integer, EndPoint> getSortedEndPointsByOperation(String operationType, boolean isExpReq) throws ConnectorException {

		// Scans every configured operation entry. An entry lacking the operationType key aborts
		// the lookup for every operation, not only its own, and matching is case-insensitive. An
		// empty or absent connectionParameters list always throws, whatever isExpReq says.
		// isExpReq only decides whether finding no matching entry throws or returns null.
		List<EndPoint> endPointsByOp = new LinkedList<EndPoint>();
		Map<Integer, EndPoint> sortedMap = null;

		List<Map<String, Object>> operationParameter = (List<Map<String, Object>>) getAttributes().get("connectionParameters");
		Map<String, List<?>> httpErrors = (Map<String, List<?>>) getAttributes().get("possibleHttpErrors");

		// Get Endpoint details from connection operations
		if (!Util.isEmpty(operationParameter)) {
			for (Map<String, Object> iterateMap : operationParameter) {
				// If operation name is present
				if (iterateMap.containsKey("operationType")) {
					String key = (String) iterateMap.get("operationType");

					if (Util.isNotNullOrEmpty(key) && (key.equalsIgnoreCase(operationType))) {
						String afterRule = (String) iterateMap.get("afterRule");
						String beforeRule = (String) iterateMap.get("beforeRule");
						String contextUrl = (String) iterateMap.get("contextUrl");
						String httpMethodType = (String) iterateMap.get("httpMethodType");
						String opType = (String) iterateMap.get("operationType");
						String rootPath = (String) iterateMap.get("rootPath");

						// The sequence number is stored as a string and parsed with Util.atoi. It
						// becomes the sort key, so it must come out greater than zero.
						int sequenceNumberForEndpoint = Util.atoi((String) iterateMap.get("sequenceNumberForEndpoint"));

						String uniqueNameForEndPoint = (String) iterateMap.get("uniqueNameForEndPoint");

						Map resMappingObj = (Map) iterateMap.get("resMappingObj");

						// Headers are trimmed first, which also yields a new map when headers
						// exist. The Authorization value is then decrypted or filled in from the
						// access token.
						Map header = trimHeaders((Map) iterateMap.get("header"));
						Map body = (Map) iterateMap.get("body");
						List responseCode = (List) iterateMap.get("responseCode");

						EndPoint endPoint = new EndPoint();

						endPoint.setAfterRule(afterRule);
						endPoint.setBeforeRule(beforeRule);
						endPoint.setBody(body);
						endPoint.setContextUrl(contextUrl);
						endPoint.setHeader(decryptAuthorizationHeader(header));
						endPoint.setHttpMethodType(httpMethodType);
						endPoint.setOperationType(opType);
						endPoint.setResMappingObj(resMappingObj);
						endPoint.setResponseCode(responseCode);
						endPoint.setRootPath(rootPath);
						endPoint.setSequenceNumberForEndpoint(sequenceNumberForEndpoint);
						endPoint.setUniqueNameForEndPoint(uniqueNameForEndPoint);
						// paginationSteps is stored XML-escaped and is unescaped here, so "&lt;"
						// becomes "<".
						endPoint.setPaginationSteps(StringEscapeUtils.unescapeXml((String) iterateMap.get("paginationSteps")));
						// Paging defaults to offset 0 and page size 50 when the entry lacks these
						// keys. A value that is present must be an Integer for the cast to
						// succeed.
						endPoint.setPagingInitialOffset(null != iterateMap.get("pagingInitialOffset")
								? ((int) iterateMap.get("pagingInitialOffset")) : 0);
						endPoint.setPagingSize(null != iterateMap.get("pagingSize")
								? ((int) iterateMap.get("pagingSize")) : 50);
						endPoint.setXpathNamespaces((Map) iterateMap.get("xpathNamespaces"));
						// Every endpoint of the operation carries the same application-wide
						// possibleHttpErrors map.
						endPoint.setPossibleHttpErrors(httpErrors);
						endPointsByOp.add(endPoint);
					}

				} else {
					if (log.isErrorEnabled())
						log.error("operationType is not specified");
					throw new ConnectorException("operationType is not specified");
				}
			}

		}

		else {
			if (log.isErrorEnabled())
				log.error("No configuration found for " + operationType + " . Please add atleast one operation and try again.");
			throw new ConnectorException("No configuration found for " + operationType + " . Please add atleast one operation and try again.");

		}

		// Sorts EndPoints by Operation sequence
		if (!Util.isEmpty(endPointsByOp)) {
			// Several entries for one operation are ordered by sequence number so the orchestrator
			// runs them in that order.
			sortedMap = sortEndpointBySequence(endPointsByOp);
		} else {
			if (log.isWarnEnabled())
				log.warn("No configuration found for " + operationType + " . Please add atleast one operation and try again");
			if (isExpReq) {
				throw new ConnectorException("No configuration found for " + operationType + " . Please add atleast one operation and try again");
			}
		}

		return sortedMap;
	}

	/**
	 * Trims the keys and values of the headers and drops empty entries.
	 * 
	 * @param headers
	 * @return
	 */
	private static Map<String, Object> trimHeaders(Map<String, Object> headers) {

		// A null or empty map is returned as the same object. Otherwise a new map is built with
		// keys and values trimmed, and entries whose key or value is empty are dropped. Example: "
		// Accept " mapped to " text/xml " becomes "Accept" mapped to "text/xml". Values are cast
		// to String.
		if (Util.isEmpty(headers)) {
			return headers;
		}

		Map<String, Object> trimmedHeaders = new HashMap<String, Object>();
		Iterator<Map.Entry<String, Object>> itr = headers.entrySet().iterator();

		while (itr.hasNext()) {
			Map.Entry<String, Object> headerEntry = itr.next();
			String key = headerEntry.getKey();
			String value = (String) headerEntry.getValue();
			if (Util.isNotNullOrEmpty(key) && Util.isNotNullOrEmpty(value)) {
				trimmedHeaders.put(key.trim(), value.trim());
			}

		}

		return trimmedHeaders;
	}

	/**
	 * If the header has Authorization, its value is decrypted, and a failed decryption is logged
	 * with the header returned unchanged. When decryption works and the value holds the
	 * "$application.accesstoken$" placeholder after a leading word equal to the access token's own
	 * first word, that leading word and its space are removed. Example: header "Bearer
	 * $application.accesstoken$" with token "Bearer xyz" becomes "$application.accesstoken$".
	 */
	protected Map decryptAuthorizationHeader(Map header) throws ConnectorException {
		String accessToken = "";
		if (!Util.isEmpty(header) && header.containsKey("Authorization")) {
			String authorization = (String) header.get("Authorization");
			String decryptedAuthorization = null;
			try {
				decryptedAuthorization = getDecryptedAttributeValue(authorization);
			} catch (GeneralException e) {
				log.error("Unable to decrypt value --> " + authorization);
			}

			if (null != decryptedAuthorization) {
				try {
					accessToken = getDecryptedAttributeValue(
							getApplication().getStringAttributeValue("accesstoken"));
				} catch (GeneralException e) {
					log.error("Error while decrypting accessToken " + e);
					throw new ConnectorException(e);
				}

				String[] decryptedAuthorizationSplitArr = decryptedAuthorization.split(" ");

				if (decryptedAuthorization.contains("$application.accesstoken$")
						&& decryptedAuthorizationSplitArr.length > 1 && Util.isNotNullOrEmpty(accessToken) && accessToken.split(" ").length > 1
						&& decryptedAuthorizationSplitArr[0].equals(accessToken.split(" ")[0])) {
					decryptedAuthorization = decryptedAuthorization.replace(decryptedAuthorizationSplitArr[0] + " ", "");
				}
				// When called from getSortedEndPointsByOperation, this map is the copy built by
				// trimHeaders, so the stored configuration entry is not modified.
				header.put("Authorization", decryptedAuthorization);
			}
		} else {
			// Without an Authorization header, OAuthLogin applications get one from the decrypted
			// access token. A token that already contains a space is used as is; otherwise "Bearer
			// " is prepended, so "xyz" becomes "Bearer xyz". The header is copied first, and an
			// empty token leaves it without Authorization.
			String authMethod = getApplication().getStringAttributeValue("authenticationMethod");
			if (Util.isNotNullOrEmpty(authMethod) && "OAuthLogin".equals(authMethod)) {
				try {
					accessToken = getDecryptedAttributeValue(
							getApplication().getStringAttributeValue("accesstoken"));
				} catch (GeneralException e) {
					log.error("Error while decrypting accessToken " + e);
					throw new ConnectorException(e);
				}
				header = (null == header) ? new HashMap<String, Object>() : new HashMap<String, Object>(header);

				if (Util.isNotNullOrEmpty(accessToken)) {
					header.put("Authorization",
							(Util.isNotNullOrEmpty(accessToken) && accessToken.split(" ").length > 1) ? accessToken : "Bearer " + accessToken);
				}

			}

		}
		return header;
	}

	/**
	 * 
	 * if initial size of list is not null and greater than zero then sorts the
	 * endpoints according to the sequence and returns a map with sequence number
	 * as key and endpoint as value else throws exception
	 * 
	 * @param endPointsTestConnection
	 * @return Map<Integer,EndPoint>
	 * @throws ConnectorException
	 */
	private Map<Integer, EndPoint> sortEndpointBySequence(List<EndPoint> endPointsTestConnection) throws ConnectorException {
		// TreeMap keys give ascending sequence order, and a sequence number of zero or less
		// throws. Two endpoints with the same sequence number share a key, so the later one in the
		// list replaces the earlier and only one of them runs. Example: sequences 2, 1, 2 give
		// keys 1 and 2, with the last entry at 2.
		Map<Integer, EndPoint> sortedMap = new TreeMap<Integer, EndPoint>();
		for (EndPoint iterateEndPtObj : endPointsTestConnection) {

			int sequenceNumber = iterateEndPtObj.getSequenceNumberForEndpoint();
			if (sequenceNumber > 0) {

				sortedMap.put(sequenceNumber, iterateEndPtObj);
			} else {
				if (log.isErrorEnabled())
					log.error("Operation sequence is invalid. Please check operation for " + iterateEndPtObj.getOperationType() + " Operation : "
							+ endPointsTestConnection);
				throw new ConnectorException("Operation sequence is invalid. Please check operation for" + iterateEndPtObj.getOperationType());
			}
		}
		return sortedMap;
	}

	/**
	 * Returns the user object as per provided user id. This method retrieves
	 * the user information from the target and returns them in a Map object.
	 * The returned user details are transformed into the appropriate schema
	 * based on application account schema.
	 * 
	 * @param objectType
	 *            String which represents as user or group.
	 * @param identity
	 *            String which represent as user id
	 * @return ResourceObject for the user details.
	 * @throws ConnectorException
	 *             in case of ambiguity and ObjectNotFoundException if user
	 *             account not found.
	 */

	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {

		// Needed because getObject is also called directly, not only after provision.
		initializeOrchestrator();

		String operationType = null;
		try {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("nativeIdentity", identity);

			// Options are merged after the identity, so an option named nativeIdentity replaces
			// it.
			if (options != null) {
				dataMap.putAll(options);
			}

			// Only "account" and "group" are supported. Any other type, or a null type, fails
			// inside the try and comes out as a ConnectorException.
			switch (objectType) {

			case "account":
				operationType = "Get Object";
				break;

			case "group":
				operationType = "Get Object-Group";
				break;
			default:
				throw new Exception("ObjectType not supported");

			}

			Object response = null;
			Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation(operationType, true);
			response = reqOrchestratorObj.executeAllRequests(sortedMap, operationType, dataMap);

			Map<String, Object> roObj = (Map<String, Object>) response;
			Schema schema = getSchema(objectType);
			ResourceObject r = null;

			// A null response gives a null object rather than an exception.
			if (roObj != null) {
				r = defaultTransformObject(schema, roObj);
			}
			return r;
		} catch (Exception e) {
			// An error whose message contains a configured objectNotFoundErrorMsg fragment,
			// compared without case, becomes ObjectNotFoundException; all other errors become
			// ConnectorException.
			Boolean notFound = checkObjectNotFoundException(e);
			log.error("Identity  " + identity + " options : " + options + " objectType : " + objectType + " Exception occurred : " + e.getMessage(),
					e);
			if (notFound)
				throw new ObjectNotFoundException(e);
			throw new ConnectorException(e);
		}

	}

	/**
	 * Return an iterator over the requested objectType. The list of resource
	 * object of the requested type is returned to iterator and all objects are
	 * retrieved from the target.
	 * 
	 * @param objectType
	 *            String which can be user or group.
	 * @return CloseableIterator<ResourceObject> iterator list of the
	 *         ResourceObjects
	 * @throws ConnectorException
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException, SchemaNotDefinedException {

		// No request is sent here; the iterator fetches the first page on its first hasNext call.
		initializeOrchestrator();
		Schema schema = getSchema(objectType);
		return new WebServiceIterator(schema);
	}

	/**
	 * Returns, rather than throws, the exception to use. Each configured exception type's fragment
	 * list is compared against the message ignoring case, and the first match yields an instance
	 * of the mapped class. Example: message "HTTP 401 invalid credentials" with "Invalid
	 * Credentials" listed under authenticationFailedErrorMsg gives AuthenticationFailedException.
	 * With no match, or no message, a plain ConnectorException wraps e.
	 */
	private ConnectorException handleCustomException(Exception e) throws ConnectorException {
		if (null != e && Util.isNotNullOrEmpty(e.getMessage())) {
			String errMsg = e.getMessage();
			if (Util.isNotNullOrEmpty(errMsg)) {

				for (String exceptionType : EXCEPTIONHANDLINGMAP.keySet()) {
					ArrayList<String> objNotFoundList = (ArrayList<String>) getListAttribute(exceptionType);
					if (!Util.isEmpty(objNotFoundList)) {
						for (String expString : objNotFoundList) {
							if (errMsg.toLowerCase().contains(expString.toLowerCase())) {
								log.debug("Caught Exception for exception type " + exceptionType);
								return buildAndThrowCustomException(e, EXCEPTIONHANDLINGMAP.get(exceptionType));
							}
						}
					}
				}
			}
		}

		return new ConnectorException(e);

	}

	/**
	 * Creates the exception through its no-argument constructor and attaches e as the cause. If
	 * reflection fails, the failure is logged and a plain ConnectorException is returned instead.
	 */
	private ConnectorException buildAndThrowCustomException(Exception e, Class exceptionClass) throws ConnectorException {

		try {
			ConnectorException ex = (ConnectorException) exceptionClass.newInstance();
			ex.initCause(e);
			return ex;

		} catch (InstantiationException | IllegalAccessException e1) {
			log.error("Unable to initiate exception ", e1);
			return new ConnectorException(e);
		}
	}

	/**
	 * Uses the same case-insensitive fragment match as handleCustomException, limited to
	 * objectNotFoundErrorMsg. A null or empty message is never treated as not found.
	 */
	private boolean checkObjectNotFoundException(Exception e) {
		Boolean isObjNotFound = false;
		if (null != e && Util.isNotNullOrEmpty(e.getMessage())) {
			String errMsg = e.getMessage();
			if (Util.isNotNullOrEmpty(errMsg)) {
				ArrayList<String> objNotFoundList = (ArrayList<String>) getListAttribute("objectNotFoundErrorMsg");
				if (!Util.isEmpty(objNotFoundList)) {
					for (String expString : objNotFoundList) {
						if (errMsg.toLowerCase().contains(expString.toLowerCase())) {
							log.debug("Caught ObjectNotFound Exception");
							isObjNotFound = true;
							break;
						}
					}

				}

			}

		}
		return isObjNotFound;

	}

	/**
	 * With isGetObjectRequiredForPTA set, the account is read first and returned, and the
	 * authentication response is ignored. Otherwise the authentication response itself is turned
	 * into the account object. A null object in either mode becomes ObjectNotFoundException.
	 */
	@Override
	public ResourceObject authenticate(String username, String password)
			throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

		ResourceObject resourceObject = null;
		boolean isGetObjectRequiredForPTA = getApplication().getBooleanAttributeValue("isGetObjectRequiredForPTA");

		try {
			if (isGetObjectRequiredForPTA) {

				resourceObject = getObject("account", username, null);
				if (null == resourceObject)
					throw new ObjectNotFoundException();

				executeAuthenticateOperation(username, password, isGetObjectRequiredForPTA);
				return resourceObject;
			} else {
				resourceObject = executeAuthenticateOperation(username, password, isGetObjectRequiredForPTA);
				if (null == resourceObject)
					throw new ObjectNotFoundException();
				return resourceObject;
			}

		} catch (ExpiredPasswordException ex) {
			// handleExpiredPasswordException always ends by throwing. resourceObject is still null
			// here when there was no prior lookup, and the method then fetches the account itself.
			handleExpiredPasswordException(username, resourceObject, ex);
			return resourceObject;
		} catch (ObjectNotFoundException e) {
			log.error("ObjectNotFoundException occured in Pass-through authentication operation ", e);
			// The specific exception types are handled before the general ConnectorException
			// catch, so they get a localized message naming the user. Anything that is not a
			// ConnectorException is wrapped.
			e.setLocalizedMessage(new Message("err_msg_rws_usernotfound_exception", new Object[] { username }));
			throw e;
		} catch (AuthenticationFailedException e) {
			log.error("AuthenticationFailedException occured in Pass-through authentication operation ", e);
			e.setLocalizedMessage(new Message("err_msg_rws_authenticationexception", new Object[] { username }));
			throw e;
		} catch (ConnectorException e) {
			log.error("ConnectorException occured in Pass-through authentication operation ", e);
			throw e;
		} catch (Exception e) {
			log.error("Caught Exception in Pass-through authentication operation ", e);
			throw new ConnectorException(e);
		}

	}

	private void handleExpiredPasswordException(String username, ResourceObject resourceObject, ExpiredPasswordException ex)
			throws ConnectorException, ExpiredPasswordException {
		// Indication that the password expired so a new one needs to be set;
		// the exception is rethrown with the resource object attached
		log.debug("Password expired for user: " + username);
		// A missing object means authentication ran without a prior lookup. The orchestrator at
		// this point was built for Pass-through Authentication, so clearing it lets getObject's
		// initializeOrchestrator build a general one before reading the account.
		if (null == resourceObject) {
			// Reset the orchestrator so the lookup runs with a fresh one
			reqOrchestratorObj = null;

			try {
				resourceObject = getObject("account", username, null);
			} catch (ExpiredPasswordException e) {
				log.error("ExpiredPasswordException occured in get object operation ", e);
				throw new ConnectorException(e.getMessage());
			}

			if (null == resourceObject) {
				log.error("Failed to get the user " + username);
				throw new ObjectNotFoundException(new Message("err_msg_rws_usernotfound_exception", new Object[] { username }));
			}
		}

		// The expired-password exception is rethrown with the account and identity attached, so
		// the caller has both alongside the expiry.
		ex.setResourceObject(resourceObject);
		ex.setNativeIdentity(username);

		throw ex;
	}

	private ResourceObject executeAuthenticateOperation(String username, String password, boolean isGetObjectRequiredForPTA)
			throws ConnectorException, InvalidConfigurationException, SchemaNotDefinedException {

		// The endpoints are resolved before the orchestrator is replaced, so a missing
		// configuration throws and leaves the shared orchestrator untouched. The new orchestrator
		// stays in the field and is reused by later calls until something resets it.
		Map<Integer, EndPoint> sortedMap = getSortedEndPointsByOperation("Pass-through Authentication", true);
		reqOrchestratorObj = new RequestOrchestrator(this, getApplication(), "Pass-through Authentication");
		Object response = null;
		// The password-masking map keeps the password text out of any log line that prints the
		// data map.
		Map<String, Object> datamap = createDataMapForPTA();

		datamap.put("username", username);
		datamap.put("password", password);

		try {
			response = reqOrchestratorObj.executeAllRequests(sortedMap, "Pass-through Authentication", datamap);
		} catch (Exception e) {
			// Error messages are matched against the configured fragment lists, so the caller
			// receives AuthenticationFailedException, ObjectNotFoundException or
			// ExpiredPasswordException where those are configured.
			throw handleCustomException(e);
		}
		Map<String, Object> roObj = (Map<String, Object>) response;
		Schema schema = getSchema("account");
		ResourceObject r = null;

		// When a lookup was already done, the response is not transformed and null is returned.
		if (!isGetObjectRequiredForPTA && roObj != null) {
			r = defaultTransformObject(schema, roObj);
		}
		return r;
	}

	/**
	 * An anonymous HashMap whose toString replaces every occurrence of the stored password with
	 * asterisks. Example: {username=u1, password=p4ss} prints as {username=u1, password=******}.
	 * Any other value containing the password text is masked too.
	 */
	private HashMap createDataMapForPTA() {
		return new HashMap() {
			/**
			 * Masks the password in the string form of the map.
			 */
			@Override
			public String toString() {
				String returnValue = super.toString();

				String password = (String) this.get("password");

				if (Util.isNotNullOrEmpty(password)) {
					returnValue = returnValue.replace(password, "******");
				}
				return returnValue;
			}
		};
	}

	/**
	 * Walks aggregation results page by page. hasNext fetches a page into restIterator when the
	 * current one is exhausted, and next hands out and removes entries from it. next must only
	 * follow a true hasNext, since restIterator is null before the first page.
	 */
	protected class WebServiceIterator extends AbstractObjectIterator<ResourceObject> {

		Iterator<Map<String, Object>> restIterator = null;

		/**
		 * True until the first page has been requested.
		 */
		boolean firstRun = true;

		Map<String, Object> restobj = null;
		/**
		 * Read once when the iterator is built. It chooses between looping past empty pages and
		 * fetching at most one page each time a page is used up.
		 */
		boolean enableHasMore = getBooleanAttribute("enableHasMore");

		public WebServiceIterator(Schema schema) {
			super(schema);
		}

		/**
		 * Every call runs the full aggregation request sequence with a null data map. restIterator
		 * is assigned only when the page is non-empty, so an empty page returns the null left by
		 * hasNext. An object type other than account or group sends nothing.
		 */
		public Iterator<Map<String, Object>> getIterator() throws ConnectorException {

			try {
				if ("account".equals(getObjectType())) {

					Object response = null;
					Map<Integer, EndPoint> sortedEndPtBySeq = getSortedEndPointsByOperation("Account Aggregation", true);
					response = reqOrchestratorObj.executeAllRequests(sortedEndPtBySeq, "Account Aggregation", null);
					List<Map<String, Object>> accountObjList = (List<Map<String, Object>>) response;

					if (accountObjList != null && !Util.isEmpty(accountObjList)) {
						restIterator = accountObjList.iterator();
					}

				} else if ("group".equals(getObjectType())) {
					Object response = null;
					Map<Integer, EndPoint> sortedEndPtBySeq = getSortedEndPointsByOperation("Group Aggregation", true);
					response = reqOrchestratorObj.executeAllRequests(sortedEndPtBySeq, "Group Aggregation", null);
					List<Map<String, Object>> groupObjList = (List<Map<String, Object>>) response;

					if (groupObjList != null && !Util.isEmpty(groupObjList)) {
						restIterator = groupObjList.iterator();
					}
				}
			} catch (Exception e) {

				if (log.isErrorEnabled())
					log.error("Exception in REST Web Service " + getObjectType() + " aggregation: " + e.getMessage(), e);
				throw new ConnectorException(e.getMessage(), e);
			}

			return restIterator;
		}

		/**
		 * Since we need to check for paging, we cannot simply depend on the
		 * returned iterator to calculate the result of hasNext. When the
		 * current page is exhausted, the next page is requested while more
		 * results are reported.
		 *
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext() {

			boolean hasNext = false;

			if (null != restIterator) {
				hasNext = restIterator.hasNext();
			}
			// we've exhausted the internal iterator, need to ask the
			// target whether it has more
			if (!hasNext) {

				// Wipe any leftover iterator as a new page will be loaded
				restIterator = null;
				Boolean hasMore = false;
				Iterator<Map<String, Object>> it = null;

				try {

					// With enableHasMore, pages are requested until one has entries or hasMore
					// turns false, so empty pages in between are skipped. Without it, at most one
					// page is requested each time a page is used up. hasMore is read before each
					// fetch, from state left by the previous request. Example: the first call with
					// no transient value and a null paginationInfo fetches page one only because
					// firstRun is true; once that page is used up, a hasMore of false ends
					// iteration.
					if (enableHasMore) {

						hasMore = checkHasMore();
						while (firstRun || hasMore) {
							firstRun = false;
							it = getIterator();
							if (it != null)
								break;

							hasMore = checkHasMore();
						}

					} else {
						hasMore = checkHasMore();
						if (firstRun || hasMore) {
							firstRun = false;
							it = getIterator();
						}

					}

					hasNext = (null != it) && it.hasNext();
				} catch (Exception e) {
					// hasNext cannot throw checked exceptions, so failures surface as
					// RuntimeException.
					throw new RuntimeException(e);
				}

			}

			return hasNext;
		}

		/**
		 * The transientValues application attribute takes precedence: its hasMore entry decides,
		 * and a non-Boolean entry raises a ConnectorException. Without it, more pages exist only
		 * when paginationInfo is set and not terminated.
		 */
		private boolean checkHasMore() throws ConnectorException {
			Map transientValues = (Map) getApplication().getAttributeValue(TRANSIENT_VALUES_MAP_KEY);
			if (!Util.isEmpty(transientValues) && transientValues.containsKey(TRANSIENT_VALUES_HAS_MORE)) {
				try {
					return ((Boolean) transientValues.get(TRANSIENT_VALUES_HAS_MORE)).booleanValue();
				} catch (ClassCastException cce) {
					throw new ConnectorException(new Message("err_msg_rws_hasmore_boolean", new Object[] {}).toString());
				}
			}

			return ((null != paginationInfo) && !paginationInfo.isTerminate());
		}

		@Override
		public ResourceObject next() {

			// Each returned map is removed from the page list, so entries already handed out are
			// not kept in memory. The map is transformed with the iterator's schema.
			restobj = restIterator.next();
			if (restobj != null) {
				restIterator.remove();
			}

			ResourceObject r = AbstractConnector.defaultTransformObject(getSchema(), restobj);

			return r;

		}

		/**
		 * Nothing to release; pages live only in restIterator.
		 */
		@Override
		public void close() {

		}

	}

}
