/*
 * Pushes attribute changes to a ServiceNow ticket. `update` turns the supplied items into one JSON
 * body, builds a fresh REST client from the url, username and password settings, and sends the
 * body. It then maps the returned record back through the "ticket" schema into the result. Map
 * values become nested JSON objects and lists become JSON arrays; values of any other non-string
 * type are logged and dropped. The client is kept in a field so the next `update` or `close` can
 * release it, and `read` and `iterate` always throw.
 */
package eldevan.connector.servicecatalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import connector.common.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.servicenow.ServiceNowRestClient;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.UpdateResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * This connector performs update operations on ServiceNow tickets.
 */
public class ServiceNowTicketConnector extends AbstractConnector {
	private static Log log = LogFactory.getLog(ServiceNowTicketConnector.class);

	//ServiceNow Only
    private static final String SERVICENOW_URL = "url";

    private static final String SERVICENOW_USER = "username";

    private static final String SERVICENOW_PASSWORD = "password";

    /**
     * Holds the client opened by the latest `update`, or null when none is open; `releaseClient`
     * closes it and resets it to null.
     */
    ServiceNowRestClient snowClient = null;

    private static final String RESPONSE_MESSAGE = "message";
    /**
     * Compared exactly against the error message; only this text turns an error into
     * `ObjectNotFoundException`.
     */
    public static final String RECORD_NOT_FOUND = "Record not found.";

	@Override
	public Result update(String ticketId, List<Item> items) {
		Result result = new Result(Result.Status.Committed);
		// Items are keyed by name, so a later item with the same name overwrites an earlier one.
		Map<String,Object> attrMap = new HashMap();
		try {
			// Process each item to get the committed list of changes
			if (items != null) {
				for (Item item : items) {
					String name = item.getName();
					Object value = item.getValue();
					// Map values are converted to JsonObject here, so the later top-level
					// conversion passes them through unchanged.
					if(value instanceof Map) {
						Map<String, Object> valueMap = (Map<String, Object>) value;
						JsonObject json = prepareJSonRequest(valueMap);
						attrMap.put(name, json);
					} else if(value instanceof List){
						List values = getAsList(value);
						attrMap.put(name, values);
					} else
						attrMap.put(name, value);
				}
			}

			// Values that are not String, List, Map or JsonObject, including null, are logged and
			// left out; items status="2" and priority=3 (an Integer) produce {"status":"2"}.
			JsonObject jsonObj = prepareJSonRequest(attrMap);
			log.debug("JSON request to update the ServiceNow Ticket: " + ticketId + "\n" + jsonObj);

			UpdateRequest updateRequest = new UpdateRequest("", jsonObj);

			// Any client left from an earlier call is closed before a new one is built, so each
			// update uses the current url and credentials.
			releaseClient();
			snowClient = getServiceNowClient();

			UpdateResponse updateResponse = snowClient.update(updateRequest,"");

			if (updateResponse == null) {
				throw new InvalidResponseException("Empty response received from ServiceNow.", null, null);
			}

			//Check if error is returned by ServiceNow when updating the request
			JsonObject error = updateResponse.getError();
			if (error != null) {
				JsonElement message = error.get(RESPONSE_MESSAGE);
				// Any other error, including one without a message, becomes
				// `InvalidResponseException`, with the message appended when present.
				if (message != null && message.getAsString().equals(RECORD_NOT_FOUND))
					throw new ObjectNotFoundException("The Ticket '" + ticketId + "' is not found in the ServiceNow instance.",null, null);
				else
					throw new InvalidResponseException("Cannot update the ticket '" + ticketId + "'. " + (message != null ? message.getAsString() : ""), null, null);
			}

			JsonObject json = updateResponse.getObjectNoRoot();

			// Throws if the "ticket" schema is missing or has no attributes, even though the
			// update itself already succeeded.
			Map<String, Object> objectMap = convertJsonObjectToMap(json, config.getSchema("ticket"));
			// The result object is set only when at least one schema attribute produced a value.
			if (!Util.isEmpty(objectMap)) {
				result.setObject(objectMap);
			}

			// Pass the warnings returned by ServiceNow back as result messages.
			String[] warnings = updateResponse.getWarnings();
			if (warnings.length > 0) result.setMessages(Arrays.asList(warnings));
			return result;
		} catch (ConnectorException e) {
			log.error("Failed to update the " + objectType + ": " + ticketId + ". " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped with the object type and ticket id, keeping the
			// original as the cause.
			ConnectorException ex = new ConnectorException( "Failed to update the " + objectType + ": " + ticketId + ". " + e.getMessage(), null,e);
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * All three settings must be non-empty and the URL must parse as a URI; otherwise
	 * `InvalidConfigurationException` is thrown. User name and password are trimmed, so
	 * surrounding whitespace in the configuration is ignored.
	 */
	private ServiceNowRestClient getServiceNowClient() throws ConnectorException {

		String requestedUri = getRequiredString(SERVICENOW_URL);
		String userName = getRequiredString(SERVICENOW_USER);
		String password = getRequiredString(SERVICENOW_PASSWORD);
		URI uri;

		if (Util.isNullOrEmpty(requestedUri)) {
			throw new InvalidConfigurationException("ServiceNow URL is required.", null, null);
		}
		if (Util.isNullOrEmpty(userName)) {
			throw new InvalidConfigurationException("User name is required.", null, null);
		}
		if (Util.isNullOrEmpty(password)) {
			throw new InvalidConfigurationException("Password is required.", null, null);
		}
		try {
			uri = new URI(requestedUri);
		} catch (URISyntaxException e) {
			InvalidConfigurationException ex = new InvalidConfigurationException(e);
			ex.setDetailedError("The URI '" + requestedUri + "' is malformed. " + e.getMessage());
			ex.setPossibleSuggestion("Ensure the ServiceNow URI is correct as per URI Specification.");
			throw ex;
		}
		return new ServiceNowRestClient(uri, userName.trim(), password.trim(), "", "", createServiceNowHeaders());
	}

	/**
	 * Every request sent by the client carries a JSON content type.
	 */
	private List<Header> createServiceNowHeaders() {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		return headers;
	}

	/**
	 * Release HTTP Connections of HTTP client
	 */
	private void releaseClient() {
		// Close failures are only logged, so `update` and `close` carry on after them.
		if (snowClient != null) {
			try {
				snowClient.close();
				snowClient = null;
			} catch (ConnectorException e) {
				log.warn("Failed to release the connection held by ServiceNow REST client. " + e.getMessage(), e);
			} catch (Exception e) {
				log.warn("Failed to release the connection held by ServiceNow REST client. " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void close() {
		releaseClient();
	}

	/**
	 * Prepare the JSON object to update the attributes of Ticket
	 */
	private JsonObject prepareJSonRequest(Map<String, Object> attrMap) {
		// Recurses into nested maps; entries with a null or empty key are skipped.
		JsonObject jsonRequest = new JsonObject();
		for (String key : attrMap.keySet()) {
			Object val = attrMap.get(key);
			if (!Util.isNullOrEmpty(key)) {
				if (val != null && val instanceof String)
					jsonRequest.addProperty(key, val.toString());
				else if (val != null && val instanceof List) {
					// Lists are serialized with Gson and parsed back into a JsonArray, so
					// ["a","b"] becomes a two-element array of strings.
					JsonArray jsonArray = new JsonParser().parse(new Gson().toJson((List) val)).getAsJsonArray();
					jsonRequest.add(key, jsonArray);
				} else if (val != null && (val instanceof Map || val instanceof JsonObject))
					jsonRequest.add(key, val instanceof Map ? prepareJSonRequest((Map<String, Object>) val) : (JsonObject) val);
				else {
					log.warn("Cannot convert data type of " + key + " to JsonObject");
				}
			}
		}
		return jsonRequest;
	}

	/**
	 * Converts the JsonObject to Map Object by retrieving attributes listed in the
	 * schema.
	 * 
	 * @param jsonObject Object to be converted to Map
	 * @return Map object filled with attribute values.
	 */
	private Map<String, Object> convertJsonObjectToMap(JsonObject jsonObject, Schema schema) {
		// Copies only attributes named in the schema, skipping absent and JSON-null ones. For a
		// nested object, each primitive child is kept as a string and any other child becomes
		// null. Arrays go through `convertJsonArrayToList`, and other values are kept as strings;
		// both are dropped when empty. For example,
		// {"state":"","assigned_to":{"value":"x","link":{}}} yields only assigned_to ->
		// {value:"x", link:null}.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		if (schema == null || Util.isEmpty(schema.getAttributes())) {
			throw new InvalidConfigurationException("Schema not defined for " + objectType + ".", "Furnish the " + objectType + " schema in the application configuration.", null);
		}

		for (Schema.Attribute att : schema.getAttributes()) {
			String attName = att.getName();
			Object attVal = jsonObject.get(attName);
			if (Util.isNotNullOrEmpty(attName) && attVal != null && !(attVal instanceof JsonNull)) {
				if (attVal instanceof JsonObject) {
					JsonObject json = (JsonObject) attVal;
					Set<Map.Entry<String, JsonElement>> map = json.entrySet();
					HashMap<String, Object> objectMap = new HashMap();
					for (Map.Entry<String, JsonElement> mapEntry : map) {
						String key = mapEntry.getKey();
						Object value = null;
						if (mapEntry.getValue() instanceof JsonPrimitive)
							value = ((JsonPrimitive) mapEntry.getValue()).getAsString();
						objectMap.put(key, value);
					}
					resultMap.put(attName, objectMap);
				}else if(attVal instanceof JsonArray){
					List<String> list = convertJsonArrayToList(attVal);
					if(!Util.isEmpty(list))
						resultMap.put(attName, list);
				}else {
                    String val = jsonObject.get(attName).getAsString();
                    if (Util.isNotNullOrEmpty(val))
                        resultMap.put(attName, val);
                }
			}
		}
		return resultMap;
	}

	/**
	 * Collects the display names of reference objects;
	 * [{"_ref":"r1","_refObjectName":"Alpha"},{"_ref":null,"_refObjectName":"Beta"}] yields
	 * ["Alpha"]. An element that is not an object fails the cast, and `update` reports that as a
	 * `ConnectorException`.
	 */
	private List<String> convertJsonArrayToList(Object attVal) {
		JsonArray jsonArray = (JsonArray) attVal;
		List<String> list = new ArrayList();
		for (int i = 0; i < jsonArray.size(); i++) {
			// Each element must be an object; it counts only when "_refObjectName" is non-empty
			// primitive text and "_ref" is present and not JSON null.
			JsonObject jsonObject = (JsonObject) jsonArray.get(i);
			Object object = jsonObject.get("_refObjectName");
			if (object != null && jsonObject.get("_ref") != null && !jsonObject.get("_ref").isJsonNull() && !(object instanceof JsonArray)) {
				String value = null;
				if (object instanceof JsonPrimitive) {
					value = ((JsonPrimitive) object).getAsString();
				}
				if (Util.isNotNullOrEmpty(value))
					list.add(value);
			}
		}
		return list;
	}

	@Override
	public Map<String, Object> read(String id) {
		// This connector only updates tickets, so reads are rejected.
		throw new UnsupportedOperationException("Read operation is not supported.");
	}

	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		// Listing tickets is likewise rejected.
		throw new UnsupportedOperationException("Iterate is not supported.");
	}
}
