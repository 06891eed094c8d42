package branobex.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {
	// Variables
	private String _accessToken;
	private String _domainName;
	private String _api_version;
	private HttpURLConnection _urlConnection;
	private JSONObject _jsonObject;
	private static Log _log = LogFactory.getLog(AzureADConnector.class);
	private Iterator<branobex.object.ResourceObject> _iteratorObject = null;
	boolean _stop = false;
	boolean _first = true;
	private String _objectType = "account";
	private ArrayList<String> _schemaAttributes = new ArrayList<String>();
	private List<Map<String, Object>> _licenseList = new ArrayList<Map<String, Object>>();	
	private ArrayList<String> excludeAttributeList = new ArrayList<String>();
	
	/**
	 * Returns the error text from the last connection's error stream, or "" when there is no
	 * connection, no body, no recognised field or the body is not valid JSON.
	 */
	private String getErrorMessage() throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter getErrorMessage");
		}
		String message = "";
		if (_urlConnection != null) {
			InputStream inputStream = _urlConnection.getErrorStream();
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				if (inputStreamReader != null) {
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuffer tempBuffer = new StringBuffer();
					String line = null;
					try {
						// Reading stops at the first empty line as well as at end of stream, so
						// anything after a blank line in the error body is not parsed.
						while (Util.isNotNullOrEmpty(line = bufferedReader.readLine())) {
							tempBuffer.append(line);
						}
					} catch (IOException e) {
						if (_log.isErrorEnabled()) {
							_log.error("Exception occurred in getErrorMessage.  ", e);
						}
						throw new ConnectorException(
								"Exception occurred in getErrorMessage.  Error - " + e);
					}
					
					JSONParser jsonParser = new JSONParser();
					String tempBufferStr = tempBuffer.toString();
					if (Util.isNotNullOrEmpty(tempBufferStr)) {
						try {
							// Trims surrounding text down to the span from the first "{" to the
							// last "}" so the parser sees a single JSON object.
							if (!tempBufferStr.startsWith("{") || !tempBufferStr.endsWith("}")) {
								tempBufferStr = tempBufferStr.substring(tempBufferStr.indexOf("{"),
										tempBufferStr.lastIndexOf("}") + 1);
							}
							Object object = jsonParser.parse(tempBufferStr);
							if (object != null) {
					
								JSONObject jsonObject = (JSONObject) object;
								// "odata.error" takes priority over "error_description". Its
								// message may be a plain string or an object whose "value" holds
								// the text.
								Object errorObject = jsonObject.get("odata.error");
								if (errorObject != null) {
									if (errorObject instanceof JSONObject) {
										if (errorObject != null) {
											JSONObject error = (JSONObject) errorObject;
											Object msgObject = error.get("message");
											if (msgObject instanceof JSONObject) {
												JSONObject msgJson = (JSONObject) msgObject;
												message = (String) msgJson.get("value");
											} else {
												message = (String) msgObject;
											}
										}
									} else if (errorObject instanceof String) {
										message = (String) errorObject;
									}
								} else {
									errorObject = jsonObject.get("error_description");
									if (errorObject != null) {
										message = (String) errorObject;
									}
								}
							}
						} catch (ParseException e) {
							if (_log.isErrorEnabled()) {
								_log.error("Exception occurred in getErrorMessage.  ", e);
							}
						}
					}
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit getErrorMessage");
		}
		return message;
	}
	
	public void populateLicenseDetail() throws Exception, ParseException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter populateLicenseDetail");
		}
		if (Util.isNullOrEmpty(_accessToken)) {
			init();
		}
		
		StringBuffer urlBuffer = new StringBuffer("https://graph.windows.net");
		urlBuffer.append((new StringBuilder()).append("/").append(_domainName)
				.append("/").append("subscribedSkus").append("?").toString());

		urlBuffer.append("api-version=" + _api_version);
		processReadRequest(urlBuffer.toString());

		Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
		if (!Util.isEmpty(objectMap)) {
			List<Map<String, Object>> objectList = null;
			objectList = (List<Map<String, Object>>) objectMap.get("value");
			if (!Util.isEmpty(objectList)) {
				Iterator<Map<String, Object>> iterator = objectList.iterator();
				while (iterator.hasNext()) {
					Map<String, Object> licenseObject = iterator.next();
					// Entries are appended to _licenseList, which keeps whatever earlier calls
					// added.
					_licenseList.add(licenseObject);
				}
			}
		}
		// Connector state is set only when at least one SKU is known, but it is saved either way.
		if (!Util.isEmpty(_licenseList)) {
			this.setConnectorState("subscribedSkus", _licenseList);
		}
		saveConnectorState();
		if (_log.isDebugEnabled()) {
			_log.debug("Exit populateLicenseDetail");
		}
	}
	
	public String getRoleId(String roleDisplayName) throws Exception, ParseException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter getRoleId");
		}
		if (Util.isNullOrEmpty(_accessToken)) {
			init();
		}
		String roleObjectId = null;
		
		StringBuffer urlBuffer = new StringBuffer("https://graph.windows.net");
		urlBuffer.append("/" + _domainName + "/" + "directoryRoles?");
		
		urlBuffer.append("api-version=" + _api_version);
		processReadRequest(urlBuffer.toString());

		Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
		if (!Util.isEmpty(objectMap)) {
			List<Map<String, Object>> objectList = null;
			List<String> objectIdList = new ArrayList<String>();
			
			objectList = (List<Map<String, Object>>) objectMap.get("value");
			if (!Util.isEmpty(objectList)) {
				for(Map<String, Object> roleObject : objectList) {
					String displayName = (String)roleObject.get("displayName");
					// Matches are case-insensitive and the first match wins. Returns null when no
					// role matches.
					if(Util.isNotNullOrEmpty(displayName) && displayName.equalsIgnoreCase(roleDisplayName)) {
						roleObjectId = (String)roleObject.get("objectId");
						return roleObjectId;
					}
				}
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit getRoleId");
		}
		return roleObjectId;
	}
	
	/**
	 * Lookahead iterator: hasNext() fetches the next object into obj and removes it from the
	 * current page, and next() only returns obj. Calling next() without a preceding hasNext()
	 * returns the previous object again.
	 */
	private class AzureADIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		branobex.object.ResourceObject obj = null;
		
		public AzureADIterator(Schema schema) {
			super(schema);
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			try {
				if (_iteratorObject != null) {
					if (!_iteratorObject.hasNext()) {
						// An exhausted page triggers the next fetch before deciding, so a page
						// boundary is not mistaken for the end.
						_iteratorObject = (Iterator<branobex.object.ResourceObject>) IterateNextPage(null);
					}
					hasNext = _iteratorObject.hasNext();
					
					// Skip objects without an objectId, moving on to the next page when this one is used up
					while (hasNext) {
						obj = _iteratorObject.next();
						// Removing through the values view drops the consumed entry from the map
						// returned by getObjectsMap.
						this.remove();
						
						if(obj != null){
							String objectID = (String) obj.get("objectId");
							
							// Objects without an objectId are logged and skipped rather than
							// returned.
							if (Util.isNullOrEmpty(objectID)) {
								if (_log.isErrorEnabled()) {
									_log.error("objectID is Null or Empty");
								}
								hasNext = _iteratorObject.hasNext();
							}else {
								return hasNext;
							}
						} else {
							hasNext = _iteratorObject.hasNext();
						}
						if(!hasNext) {
							_iteratorObject = (Iterator<branobex.object.ResourceObject>) IterateNextPage(null);
							hasNext = _iteratorObject.hasNext();
						}
					}
				}
			} catch (Exception e) {
				close();
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred in hasNext.  ", e);
				}
				// hasNext() cannot throw checked exceptions, so failures are wrapped after the
				// connection state is released.
				throw new RuntimeException("Failed to Aggregate " + e.getMessage());
			} finally {
				// Resources are released only once the last page is reached and no object remains.
				if (!hasNext && _stop) {
					close();
				}
			}
			return hasNext;
		}

		@Override
		public branobex.object.ResourceObject next() {
			return obj;
		}

		public void remove() {
			_iteratorObject.remove();
		}

		public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {
			if (_log.isDebugEnabled()) {
				_log.debug("Inside IterateNextPage");
			}
			try {
				// With _stop set, no request is made. The already exhausted iterator is returned
				// so hasNext() reports false, and the delta link is updated and _first reset for
				// the next run.
				if (_stop) {
					_first = true;
					updateDeltaLink();
					return _iteratorObject;
				} else {
					if (_log.isDebugEnabled()) {
						_log.debug("IterateNextPage - Before getObjectsMap().values()");
					}
					_iteratorObject = AzureADConnector.this.getObjectsMap().values().iterator();
					if (_log.isDebugEnabled()) {
						_log.debug("IterateNextPage - After getObjectsMap().values()");
					}
				}
				
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred.  ", e);
				}
				throw new ConnectorException(AzureADConnector.this.getExceptionMessage(e));
			}	
			return _iteratorObject;
		}

		@Override
		public void close() {
			if (_iteratorObject != null) {
				_iteratorObject = null;
			}
			if (_urlConnection != null) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
			if (_jsonObject != null) {
				_jsonObject.clear();
				_jsonObject = null;
			}
		}
	}
	
	// Provision method
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter provision");
		}
		ProvisioningResult connectionResult = new ProvisioningResult();

		if (plan != null) {
			if (_log.isInfoEnabled()) {
				try {
					_log.info("provisioning plan: \n" + ProvisioningPlan.getLoggingPlan(plan).toXml());
				} catch (Throwable t) {
					_log.error("Unable to serialize plan");
				}
			}
			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<ProvisioningPlan.AccountRequest>();
			boolean isPreScriptConfigured = false;
			// Configured exclusions are appended to the field on every provision call.
			List<String> lstExcludeAttribute = (ArrayList<String>)getListAttribute("excludeAttributesFromProvisioning");
			if(!Util.isEmpty(lstExcludeAttribute)) {
				for(String str : lstExcludeAttribute) {
					excludeAttributeList.add(str);
				}		
			}
			
			if (requests != null) {
				for (ProvisioningPlan.AbstractRequest req : requests) {
					ProvisioningResult result = null;
					try {
						if (_log.isInfoEnabled()) {
							_log.info("Handling provisioning request for id:" + req.getNativeIdentity());
						}
						ProvisioningPlan.ObjectOperation op = req.getOp();
						Map<String, Object> Data = new HashMap<String, Object>();
						
						IncludeRules(op.toString(), Data);		
						
						// IncludeRules fills Data with "preScript"/"postScript" only for
						// operations that have them configured.
						if(Data.containsKey("preScript")) {
							if (_log.isDebugEnabled()) {
								_log.debug("Application has PreScript configured for the requested operation");
							}	
							Data.put("Request", req);
							RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
							if(iqserviceResponse != null) {
								Map<String, Object> responseAttrbutes = iqserviceResponse.getResultAttributes();
								if(!Util.isEmpty(responseAttrbutes)) {
									if(responseAttrbutes.get("updated_request") != null) {
										// The script may replace the request. Everything after
										// this uses the replacement, including schema lookup and
										// the operation branch.
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");	
										if(req != null && req instanceof ProvisioningPlan.AccountRequest) {
											// Only an AccountRequest replacement marks the plan
											// for rewriting at the end.
											isPreScriptConfigured = true;
										}
									}
								}
							}
						}
						
						Schema schema = getSchema(req);
						_objectType = schema.getObjectType();
						_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();
						List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
						
						if (op == ProvisioningPlan.ObjectOperation.Create) {
							result = create(req, attrRequests);
	
						} else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
	
							result = update(req, attrRequests);
	
						} else if (op == ProvisioningPlan.ObjectOperation.Enable) {
	
							result = enable(req);
	
						} else if (op == ProvisioningPlan.ObjectOperation.Disable) {
	
							result = disable(req);
	
						} else if (op == ProvisioningPlan.ObjectOperation.Delete) {
	
							result = delete(req);
	
						} else {
							throw new ConnectorException("Cannot determine action for object request");
						}
	
						
						// Stops at the first error message that shouldRetry accepts. shouldRetry
						// receives the result so it can mark it.
						if (result != null && result.getStatus() == ProvisioningResult.STATUS_FAILED) {
							List<Message> errors = result.getErrors();
							for (Message msg : errors) {
								boolean retry = shouldRetry(null, msg.getMessage(), result);
								if(retry) {
									break;
								}
							}
						}
						
						req.setResult(result);
						
						if(Data.containsKey("postScript")) {
							if (_log.isDebugEnabled()) {
								_log.debug("Application has PostScript configured for the requested operation");
							}	
							Data.put("Request", req);
							RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
							if(iqserviceResponse != null) {
								Map<String, Object> responseAttrbutes = iqserviceResponse.getResultAttributes();
								if(!Util.isEmpty(responseAttrbutes)) {
									if(responseAttrbutes.get("updated_request") != null) {
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");	
									}
								}
								if(iqserviceResponse.hasMessages()) {
									List<String> resultMessages = iqserviceResponse.getMessages();
									for (String warn : resultMessages) {
										if(Util.isNotNullOrEmpty(warn)) {
											result.addWarning(warn);
										}
									}
								}
							}
						}
						
						// Only the last request's result is returned. Earlier results are kept on
						// their own requests.
						connectionResult = result;
	
					} catch (Throwable t) {
						result = new ProvisioningResult();
						result.addError(t);
						shouldRetry(null, t.getMessage(), result);
						req.setResult(result);
						connectionResult = result;
					} finally {
						// Every AccountRequest processed, replaced or not, is collected in plan
						// order so the plan can be rebuilt from them.
						if(req != null && req instanceof ProvisioningPlan.AccountRequest) {
							tempAccRequest.add((ProvisioningPlan.AccountRequest)req);
						}
						// Connection and JSON state are dropped after every request so the next
						// one starts fresh.
						this.close();
					}
				}
				if(isPreScriptConfigured) {
					// Replaces the plan's account requests with the collected ones so script
					// changes to requests are visible to the caller.
					plan.setAccountRequests(tempAccRequest);
					isPreScriptConfigured = false;
				}
				if (_log.isDebugEnabled()) {
					_log.debug("Exit provision");
				}
	
				return connectionResult;

			} else {
				if (_log.isErrorEnabled()) {
					_log.error("ProvisioningPlan dose not contain request object");
				}
				throw new ConnectorException(
						"ProvisioningPlan dose not contain request object");
			}
		} else {
			if (_log.isErrorEnabled()) {
				_log.error("ProvisioningPlan is null");
			}
			throw new ConnectorException("ProvisioningPlan is null");
		}
	}
	
	public ProvisioningResult create(ProvisioningPlan.AbstractRequest req,
			List<ProvisioningPlan.AttributeRequest> attrRequests)
			throws ConnectorException, ObjectAlreadyExistsException,
			UnsupportedOperationException {
		ProvisioningResult result = new ProvisioningResult();
		try {
			if (_log.isDebugEnabled()) {
				_log.debug("Enter create");
			}
			Schema schema = getSchema(req);
			_objectType = schema.getObjectType();
			// Called unconditionally, unlike the token check in the other methods.
			init();
			
			String objectID = "";

			if(_objectType.equalsIgnoreCase("account")) {
				result = createAccount(req, attrRequests);
			}else if(_objectType.equalsIgnoreCase("group")) {
				result = createGroup(req, attrRequests);
			} 
			
			// Object types other than "account" and "group" leave result without an object, which
			// ends in the warning below.
			branobex.object.ResourceObject object = result.getObject();
			if (object != null) {
				objectID = object.getIdentity();
				if(Util.isNotNullOrEmpty(objectID)){
					// Records the new object's identity on the request so later steps address the
					// created object.
					req.setNativeIdentity(objectID);
					if (_log.isDebugEnabled()) {
						_log.debug(object.toMap());
					}
				} else{
					if (_log.isDebugEnabled()) {
						_log.debug("Identity attribute is null or empty for newly created object");
					}
				}
				
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("Get operation after create, returned null");
				}
				result.addWarning("Get operation after create, returned null");
			}
		} catch (ObjectAlreadyExistsException exp) {
			if (_log.isErrorEnabled()) {
				_log.error("Object alredy exists.", exp);
			}
			// Rethrown unchanged so callers can tell an existing object from other failures.
			throw exp;
		}
		 catch (Exception e) {
			 String message = "";
				message = getExceptionMessage(e);
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred.  " + message, e);
				}
				// A retryable failure is returned as a result on the request instead of being
				// thrown.
				if(shouldRetry(e, message, result)) {
					req.setResult(result);
					return result;
				} else {
					throw new ConnectorException("Exception occurred.  Error message - " + message);
				}
		} finally {
			close();
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit create");
		}
		return result;
	}

}
