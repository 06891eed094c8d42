/*
 * Creates and updates tickets on a ServiceNow REST service, which it reaches through a RestApi
 * client built from the configured url, username and password at each call and closed in a finally
 * block. create and update turn connector items into one JSON object, send it with the client, and
 * turn the returned ticket back into a map limited to the attributes of the "ticket" schema.
 * update finds the ticket by its "servicenow_number". For an Add or Remove on a multi-valued
 * attribute, update first reads the current values with readTicket and sends the merged list.
 * Failures caused by socket, timeout or unverified-peer errors come back as a Retry result; other
 * failures are wrapped in ConnectorException.
 */
package eldevan.connector;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.rest.RestApi;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.UpdateResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicHeader;

/**
 * Keeps no per-ticket state between calls. The schema field and config it uses come from
 * AbstractConnector, and create assigns the schema field before it converts the response.
 */
public class ServiceNowTicketConnector extends AbstractConnector{

	private static Log log = LogFactory.getLog(ServiceNowTicketConnector.class); 
		
	/**
	 * Configuration keys read by getRestService. URL, user and password must each be non-blank, or
	 * no client is built.
	 */
	public static final String ServiceNowLIC_URL = "url";
	public static final String ServiceNowLIC_USER = "username";
	public static final String ServiceNowLIC_OBJECT_ID = "ObjectID";
	public static final String ServiceNowLIC_PASSWORD = "password";
	public static final String ServiceNowLIC_CONTEXT_URL = "";
	public static final String ServiceNowLIC_TICKETID = "ticketIdAttribute";
	
	// ********** eldevan.AbstractConnector methods **********

	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
		return null;
	}

	/**
	 * Create HTTP headers for ServiceNow calls
	 * 
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception
	 */
	private List<Header> createServiceNowLICHeaders(String username, String password) throws Exception {
		
		// Only a JSON content-type header is returned. The user name and password reach the
		// service through the RestApi constructor instead.
		List<Header> headers = new ArrayList<Header>();

		new UsernamePasswordCredentials(username, password);
		
		headers.add(new BasicHeader("Content-Type", "application/json"));

		return headers;
	}

	/**
	 * This method creates an instance of RestAPI class 
	 * to connect to and talk with ServiceNow.
	 * @return
	 */
	private RestApi getRestService() throws Exception {
		
		RestApi restApi = null;

		// isNullOrEmpty below also rejects values that are only whitespace, so a password of "   "
		// fails here.
		String _url = getRequiredString(ServiceNowLIC_URL);
		String _name = getRequiredString(ServiceNowLIC_USER);
		String _password = getRequiredString(ServiceNowLIC_PASSWORD);

		/**
		 * contextURL is not required for ServiceNow as
		 * put/post/delete calls --> baseURI + contextUrl + schemaUrl
		 */
		if ((isNullOrEmpty(_url))
				|| (isNullOrEmpty(_name)) 
				|| (isNullOrEmpty(_password))) { 
			
			if (log.isErrorEnabled()){
				log.error("Connection info required to connect Servive Now is not entered correctly.");				
			}
			
			// This is a plain Exception. In create and update it is wrapped as ConnectorException
			// and never retried, because it has no network cause.
			throw new Exception("Connection info required to connect to Service Now is not entered correctly.");
		}
		
		/**
		 * baseURL + servicenow context URL + schemaName
		 */
		if (log.isDebugEnabled()) {
			log.debug("URL used is " + _url);
		}		
		
		// The name and password are trimmed before they go to the client, so " admin " signs in as
		// "admin". The URL is used exactly as configured.
		restApi = new RestApi(new URI(_url), _name.trim(), _password.trim(), ServiceNowLIC_CONTEXT_URL, "", createServiceNowLICHeaders(_name, _password));

		return restApi;
	}

	/**
	 * Close style release of the RestApi resource
	 * 
	 * @param restApi
	 */
	private void release(RestApi restApi) {

		// The null check lets the finally blocks call release even when getRestService failed
		// before a client was assigned. A close failure thrown from finally replaces any result or
		// exception already on its way out.
		if (restApi != null) {
			try {
				restApi.close();
			} catch (IOException e) {
				throw new ConnectorException(e);
			}
		}
	}
	
	@Override
	public String getObjectType() {
		return objectType;
	}

	/**
	 * @param id The object's native identifier
	 * @see eldevan.Connector#read(java.lang.String)
	 */
	@Override
	public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		
		throw new ConnectorException("Method Not supported");
		
	}
	
	/**
	 * Convert JsonObject (get response) to Map
	 * 
	 * @param _userMap
	 * @param schema
	 * @return Map<String, Object> map containing attributes specified in the schema.
	 */
	private Map<String, Object> convertJsonUserObjectTOMap(JsonObject _userMap, Schema schema) {

		// Only attributes named in the schema are copied, so response fields the schema does not
		// declare are dropped.
		Map<String, Object>_returnMap = new HashMap<String, Object>();
		String attName = null;
		Object attVal = null;
		
		List<Schema.Attribute> attrs = schema.getAttributes();
		
		// This check sits outside the try, so it reaches the caller instead of being logged and
		// ignored.
		if (isEmpty(attrs)) {
			throw new ConnectorException("Cannot retrieve schema attributes for ServiceNowTicket connector.");
		}
		
		try {
			for (Schema.Attribute att : attrs) {
			
				attName = att.getName();
				attVal = _userMap.get(attName);
								
				if ((isNullOrEmpty(attName)) 
					|| (attVal == null)
					|| (attVal instanceof JsonNull)) {
					continue;
				}

				// A nested object is flattened one level: primitive members become strings and any
				// other member maps to null. For example, {"a":1,"b":{}} becomes {a:"1", b:null}.
				if (attVal instanceof JsonObject) {
					
					JsonObject json = (JsonObject) attVal;
					Set<Map.Entry<String, JsonElement>> map = json.entrySet();

					HashMap<String, Object> finalMap = new HashMap<String, Object>();

					for (Map.Entry<String, JsonElement> mapEntry : map) {
						String key = mapEntry.getKey();
						Object value = null;

						if (mapEntry.getValue() instanceof JsonPrimitive) {
							value = ((JsonPrimitive) mapEntry.getValue()).getAsString();
						}
						finalMap.put(key, value);
					}
					_returnMap.put(attName, finalMap);
				} else if (attVal instanceof JsonArray) { // multi-valued attribute

					List<String> list = convertJsonArrayToList(attVal);
					
					// An array with no usable elements leaves the attribute out entirely.
					if (!isEmpty(list)) {
						for (String str : list) {
							logInfo(attName, str);
						}
						_returnMap.put(attName, list);
					}
				} else { // single valued attribute
					
					// A single value is read as a string, and blank results such as "  " are left
					// out.
					String val = _userMap.get(attName).getAsString();
					
					if (!isNullOrEmpty(val)) {
						logInfo(attName, val);
						_returnMap.put(attName, val);
					}
				}			
			}
		} catch (Exception e) {
			
			if (log.isErrorEnabled()) {
				log.error("Exception occured while parsing Json object to Map " + e.getMessage());
			}
		}
		
		return _returnMap;
	}

	/**
	 * Log debug info
	 * 
	 * @param attName
	 * @param val
	 */
	private void logInfo(String attName, Object val) {

		if (log.isDebugEnabled()) {
			log.debug("Adding attribute "+ attName + " with value " + val + " to resource map ");
		}
	}
	
	/**
	 * Convert multi-valued attribute to List
	 * 
	 * @param attVal
	 * @return List<String>
	 */
	private List<String> convertJsonArrayToList(Object attVal) {

		// A plain element (a name as update and create send it) is taken as it is; any other
		// element must be a JSON object. Otherwise the cast fails, and the caller ends conversion
		// of the whole map.
		JsonArray jarray = (JsonArray) attVal;			
		List<String> list = new ArrayList<String>();
		
		for (int i=0; i<jarray.size(); i++) {
			
			if (jarray.get(i).isJsonPrimitive()) {
				list.add(jarray.get(i).getAsString());
				continue;
			}
			
			// An object element counts only when its "_refObjectName" is a non-blank primitive and
			// its "_ref" is present and not JSON null. For example,
			// {"_ref":"x","_refObjectName":"Net"} adds "Net", while the same object without "_ref"
			// adds nothing.
			JsonObject obj = (JsonObject) jarray.get(i);
			Object val = obj.get("_refObjectName");
			
			if ((val != null) && (obj.get("_ref") != null) && (!obj.get("_ref").isJsonNull()) && (!(val instanceof JsonArray))) {

				String _val = null;
				
				if (val instanceof JsonPrimitive) {
					_val = ((JsonPrimitive) val).getAsString();
				}
				
				if (!isNullOrEmpty(_val)) {
					list.add(_val);
				}
			}
		}
		
		return list;
	}

	/**
	 * @see eldevan.Connector#create(java.lang.String, java.util.List<eldevan.Item>)
	 */
	@Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {

		// The result starts as Committed and is returned as it is if the response yields no
		// attributes.
		Result result = new Result(Result.Status.Committed);

		RestApi _restApi = null;
		
		Map<String, Object> attrMap = new HashMap<String, Object>();
		CreateRequest createRequest = null;
		CreateResponse createResponse = null;

		try {
						
			for (Item item : items) {
				
				String name = item.getName();
				Object value = item.getValue();
				
				// Maps become JsonObjects here and lists go through getAsList. Other non-String
				// values are stored as they are, but prepareJSonRequest later drops them with a
				// warning, so an Integer item is never sent.
				if (value instanceof String) {

					attrMap.put(name, value);
				} else if (value instanceof Map) {

					Map<String, Object> _map = (Map<String, Object>) value;
					JsonObject json = prepareJSonRequest(_map);
					attrMap.put(name, json);
				} else if (value instanceof List) {

					List values = getAsList(value);
					attrMap.put(name, values);
				} else {
					
					attrMap.put(name, value);
				}
			}			
			
			// The empty check runs before a client is built, so an all-empty request never
			// contacts the service.
			if (isEmpty(attrMap)) {
				throw new ConnectorException("Mandatory field information required for Create operation is not specified.");
			} else {
				
				JsonObject jsonObj = prepareJSonRequest(attrMap);
				createRequest = new CreateRequest("", jsonObj);
			}

			schema = config.getSchema("ticket");

			_restApi = getRestService();
			
			createResponse = _restApi.create(createRequest, "");
			
			String[] errors = createResponse.getErrors();

			// Only the first error text goes into the exception message.
			if ((errors != null) && (errors.length > 0)) {
				throw new Exception("Error occured while creating User " + errors[0]);
			}
			
			String[] warnings = createResponse.getWarnings();
			
			JsonObject json = createResponse.getObjectFromRoot();
			
			// The ticket number is looked up at the top level or one object down. It is put into
			// the result map even when the schema does not declare it, and it is null when absent.
			String ticketIDNum = getTicketAttribute(json, "servicenow_number");
			
			Map<String, Object> _objectMap = convertJsonUserObjectTOMap(json, schema);

			_objectMap.put("servicenow_number", ticketIDNum);
			
			if (!isEmpty(_objectMap)) {
				result.setObject(_objectMap);
			}

			result.setStatus(Result.Status.Committed);

			if (warnings.length > 0) {
				result.setMessages(Arrays.asList(warnings));
			}
		} catch (Exception e) {
						
			if (log.isErrorEnabled()) {
				log.error("Error occurred during ticket creation . " + e.getMessage());
			}
			
			// Retry is returned instead of thrown. The finally block still closes the client.
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			}
			
			throw new ConnectorException(e);
		} finally {
			release(_restApi);
		}
		
		return result;
	}

	/**
	 * @see eldevan.Connector#update(java.lang.String, java.util.List<eldevan.Item>)
	 */
	@Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {

		Result result = new Result(Result.Status.Committed);

		RestApi _restApi = null;
		
		Map<String, Object> attrMap = new HashMap<String, Object>();
		
		if (log.isDebugEnabled()){	
			log.debug("Trying to update - " + nativeIdentifier);
		}
		
		// existing values are read from the ticket at the first change of a multi-valued attribute;
		// each such change is kept there, so the next item on that attribute starts from it
		Map<String, Object> existing = null;
		
		// A null or empty item list leaves attrMap empty, so update returns Committed without
		// sending anything.
		if (items!=null) {
			for (Item item : items) {
				
				String name = item.getName();
				item.getScope();
				Object value = item.getValue();
				Item.Operation op = item.getOperation();
				
				switch (op) {

					// Add on a multi-valued attribute sends the existing values with the added
					// ones.
					case Add:
		
						// Example: the ticket holds ["A","B"] and the item adds ["C"], so
						// ["A","B","C"] is sent. readTicket failures are thrown here, outside the
						// try, so they are not checked for retry.
						if (isMultiValuedAttriubte(name)) {
							existing = (existing != null) ? existing : readTicket(nativeIdentifier);
							List currentList = getAsList(existing.get(name));
							List values = getAsList(value);
							currentList.addAll(values);
							existing.put(name, currentList);
							attrMap.put(name, currentList);
						} else {
							attrMap.put(name, value);
						}
						break;
					case Remove:
		
						// Example: the ticket holds ["A","B"] and the item removes both, so the
						// empty list is sent as "" to clear the attribute. A single-valued Remove
						// always sends "", whatever value the item carries.
						if (isMultiValuedAttriubte(name)) {
							existing = (existing != null) ? existing : readTicket(nativeIdentifier);
							List currentList = getAsList(existing.get(name));
							List values = getAsList(value);
							currentList.removeAll(values);
							existing.put(name, currentList);
							if (currentList.isEmpty()) {
								attrMap.put(name, "");
							} else {
								attrMap.put(name, currentList);
							}
						} else {
							attrMap.put(name, "");
						}
						break;
					// Set replaces the value outright with no read. Maps become JsonObjects and
					// lists go through getAsList.
					case Set:
						
						if (value instanceof Map) {

							Map<String, Object> _map = (Map<String, Object>) value;
							JsonObject json = prepareJSonRequest(_map);
							attrMap.put(name, json);
						} else if (value instanceof List) {

							List values = getAsList(value);
							attrMap.put(name, values);
						} else {
							
							attrMap.put(name, value);
						}						
						break;
					default:
						// This exception is thrown before the try, so it reaches the caller
						// unwrapped.
						throw new IllegalArgumentException("Unknown operation: " + op);
				}
			}
		}

		// When every item was skipped or there were none, the update is reported as Committed
		// without any call to the service.
		if (isEmpty(attrMap)) {
			
			if (log.isDebugEnabled()){
				log.debug("Empty attribute map...");
			}
			
			return result;
		}
		
		try {
			
			// the ticket service finds the ticket to update by its number
			attrMap.put("servicenow_number", nativeIdentifier);
			JsonObject jsonObj = prepareJSonRequest(attrMap);
			
			UpdateRequest updateRequest = new UpdateRequest("", jsonObj);
			
			_restApi = getRestService();
			
			UpdateResponse updateResponse = _restApi.update(updateRequest, "");

			String[] errors = updateResponse.getErrors();

			// Only the first error text is kept in the message.
			if (errors.length > 0){
				throw new Exception("Error occured while updating Ticket " + errors[0]);
			}
			
			String[] warnings = updateResponse.getWarnings();
			
			// The response body is converted against the ticket schema, so the result carries the
			// ticket's state after the update.
			JsonObject json = updateResponse.getObjectNoRoot();
			
			Map<String, Object> _objectMap = convertJsonUserObjectTOMap(json, config.getSchema("ticket"));
			
			if (!isEmpty(_objectMap)) {
				result.setObject(_objectMap);
			}

			result.setStatus(Result.Status.Committed);

			if (warnings.length > 0) {
				result.setMessages(Arrays.asList(warnings));
			}
			
		} catch (Exception e) {
						
			if (log.isErrorEnabled()) {
				log.error("Error occurred while updating ticket with ID[ " + nativeIdentifier + "]" + e.getMessage());
			}
			
			// Retry covers only network-type causes, as in create.
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			}
			
			throw new ConnectorException(e);
		} finally {
			release(_restApi);
		}
		
		return result;
	}

	/**
	 * Read the ticket's current values: the ticket service answers a post of the ticket number
	 * alone with the ticket, changing nothing.
	 * 
	 * @param nativeIdentifier
	 * @return Map<String, Object> map containing attributes specified in the schema.
	 */
	private Map<String, Object> readTicket(String nativeIdentifier) {

		// Each read opens and closes its own client. update calls this at most once per update
		// call, because it keeps the map in its existing variable.
		RestApi _restApi = null;

		try {
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("servicenow_number", nativeIdentifier);

			_restApi = getRestService();

			UpdateResponse updateResponse = _restApi.update(new UpdateRequest("", jsonObj), "");

			String[] errors = updateResponse.getErrors();

			if (errors.length > 0){
				throw new Exception("Error occured while reading Ticket " + errors[0]);
			}

			return convertJsonUserObjectTOMap(updateResponse.getObjectNoRoot(), config.getSchema("ticket"));
		} catch (Exception e) {
			// Every failure here, network ones included, becomes a ConnectorException with no
			// retry check.
			throw new ConnectorException(e);
		} finally {
			release(_restApi);
		}
	}

	/**
	 * Only the immediate cause is checked, or the exception itself when it has none. A
	 * ConnectorException wrapping a SocketException gives true; a bare IOException with no cause
	 * gives false.
	 */
	boolean shouldRetry(Exception e){
		
		boolean ret = false;
		
		Throwable th = e.getCause();
		
		if (null == th){
			th = e;
		}
			
		if ((th instanceof SocketException)
				||(th instanceof TimeoutException)
					||(th instanceof SSLPeerUnverifiedException)) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * @param attrMap
	 * @return JsonObject to create 
	 */
	private JsonObject prepareJSonRequest(Map<String, Object> attrMap) {
		
		// Keys that are blank are skipped. Strings become properties, Lists become arrays through
		// Gson, Maps are converted recursively and JsonObjects are added as they are. Example:
		// {"a":"x","n":5} gives {"a":"x"}, with a warning for "n".
		JsonObject newServiceNowEntity = new JsonObject();

		for (String str : attrMap.keySet()) {
			
			Object val = attrMap.get(str);

			if (!isNullOrEmpty(str)) {
				
				if ((val != null) && (val instanceof String)) {
					
					logInfo(str, val);
					
					newServiceNowEntity.addProperty(str, val.toString());
				} else if ((val != null) && (val instanceof List)) {
					
					JsonArray jsonArray = getJsonArrayFromList(val);
					newServiceNowEntity.add(str, jsonArray);
				} else if ((val != null) && (val instanceof Map || val instanceof JsonObject)) {
					
					// Nested maps go through the same rules, so numbers inside them are dropped
					// too.
					newServiceNowEntity.add(str, (val instanceof Map) ? prepareJSonRequest((Map<String, Object>) val) : (JsonObject) val);										
				} else {
					if (log.isWarnEnabled()) {
						log.warn("Cannot convert data type of " + str + " to JsonObject");
					}
				}
			}
		}
		
		return newServiceNowEntity;
	}

	/**
	 * @param val
	 * @return JsonArray
	 */
	private JsonArray getJsonArrayFromList(Object val) {
		
		Gson gson = new Gson();

		// The cast is unchecked, so the list is not checked for String elements. Gson serializes
		// whatever elements it can, and the text is parsed back into a JsonArray.
		String json = gson.toJson((List<String>) val);

		JsonParser parser = new JsonParser();
		JsonArray jsonArray = parser.parse(json).getAsJsonArray();
		
		return jsonArray;
	}

	/**
	 * Get tickeID value.
	 * 
	 * @param _userMap
	 * @param key
	 * @return String
	 */
	private String getTicketAttribute(JsonObject _userMap, String key) {

		// Entries are searched in iteration order. At each entry the top-level key is checked
		// first, then the direct keys of a nested object, and the first match wins. For example,
		// {"result":{"servicenow_number":"INC1"}} gives "INC1".
		String val = null;
		Set<Map.Entry<String, JsonElement>> jsonMap = _userMap.entrySet();

		for (Map.Entry<String, JsonElement> entry : jsonMap) {
		
			String elementKey = entry.getKey();

			if (key.equals(elementKey)) // check if current key matches the given parameter
			{
				// getAsString on a matched value that is an object or array throws, and the
				// caller's catch handles it.
				val = entry.getValue().getAsString();
				
				return val;
			} else if (entry.getValue() instanceof JsonObject) { // if not found then enter into the inner json map and iterate for the same.
				
				JsonObject innerJson = entry.getValue().getAsJsonObject();

				if (innerJson != null) {
					
					Set<Map.Entry<String, JsonElement>> innerMap = innerJson.entrySet();

					for (Map.Entry<String, JsonElement> innerEntry : innerMap) {
						String innerKey = innerEntry.getKey();

						if (key.equals(innerKey)) {
							
							val = innerEntry.getValue().getAsString();
							
							return val;
						}
					}
				}
			}
		}
		
		return val;
	}

	/**
	 * Check whether the schema marks the attribute as multi-valued.
	 * 
	 * @param attrName
	 * @return boolean 
	 */
	private boolean isMultiValuedAttriubte(String attrName) {
		
		// Scans the ticket schema's attributes in order and uses the first one whose name matches.
		boolean multi = false;
		
		// Uses the ticket schema, as create and update do. The answer is false when there is no
		// schema or the attribute is not declared.
		Schema schema = config.getSchema("ticket");
		
		if (null != schema){
			
			Schema.Attribute attr = null;
			
			for (Schema.Attribute current : schema.getAttributes()){
				
				if (attrName.equals(current.getName())){
					attr = current;
					break;
				}
			}
						
			if (null != attr){
				
				multi = attr.isMulti();
			} 
				
			return multi;
		}
		
		return multi;		
	}

	/**
	 * A string of only whitespace counts as empty.
	 */
	public static boolean isNullOrEmpty(String str) {
		
		if (str == null) {
			return true;
		}

		if (str.trim().length() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * A null collection counts as empty, so callers need no separate null check.
	 */
	public static boolean isEmpty(Collection collection) {
		return (collection != null) ? (collection.isEmpty()) : true;
	}

	/**
	 * A null map counts as empty, which update and create rely on when they skip work.
	 */
	public static boolean isEmpty(Map map) {
		return (map != null) ? (map.isEmpty()) : true;
	}
}
