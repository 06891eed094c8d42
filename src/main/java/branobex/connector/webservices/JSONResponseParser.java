package branobex.connector.webservices;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import connector.common.JsonUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.tools.GeneralException;

/**
 * The Class JSONResponseParser.
 */
public class JSONResponseParser implements HttpResponseParser 
{
	
	/** The log4j instance for JSONResponseParser. */
	private static Log log = LogFactory.getLog(JSONResponseParser.class);
	
	/** The Constant ATTR_ELEMENTS. */
	private static final String ATTR_ELEMENTS = "elements";
	
	/** The Constant ATTR_MEMBERS. */
	private static final String ATTR_MEMBERS = "members";
	
	/** The Constant DEFAULT_PLACEHOLDER.. */
    private static final String DEFAULT_PLACEHOLDER = "$";
	
	/**
	 * Parse response in JSON Object structure.
	 *
	 * @param responseObj           Object to parse.
	 * @param endPoint              Current EndPoint.
	 * @param isFirst               True, if this is the first EndPoint to execute.
	 * @param operationType         The operation Type for the current EndPoint.
	 * @param sortedEndPointlist    List of sorted EndPoint.
	 * @param dataMap             DataMap of extractAttribute variable and its value for current EndPoint.
	 * @return JsonElement value after parsing response.
	 * @throws GeneralException the general exception
	 */
	@Override
	public JsonElement parseResponse(Object responseObj, EndPoint endPoint, boolean isFirst, String operationType, Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> dataMap) throws GeneralException
	{
		JsonElement jsonElement = null;
		try
		{	
			Map<String, String> xpathMap = endPoint.getResMappingObj();
			String rootElementPath = endPoint.getRootPath();
			// An empty root path falls back to "$", the JsonPath root, so the whole response is
			// handed on.
			if (Util.isNullOrEmpty(rootElementPath)) {
                rootElementPath = DEFAULT_PLACEHOLDER;
            }
			Gson gson = new Gson();
			Object response = null;
	
			// A null response gives null rather than an exception.
			if(responseObj == null)
				return jsonElement;
			// responseObj must be a String; any other type fails this cast and is rethrown below
			// as GeneralException.
			response = JsonUtil.parse((String)responseObj);
	
			// With no response mapping there is nothing to extract, so null is returned even for a
			// valid body.
			if(response == null || Util.isEmpty(xpathMap))
				return jsonElement;

			// The parsed object is written back to JSON text because JsonPath is fed a string
			// below.
			String json = gson.toJson(response);
			if(Util.isNullOrEmpty(json))
			{
				if(log.isTraceEnabled())
					log.trace(responseObj);
				throw new ConnectorException("Not able to convert json object in json string format");
	
			}

			Configuration conf = getConfiguration();
            // For example, root path "$.users" on {"users":[{...},{...}]} yields a two-item list,
            // which becomes a JsonArray of two elements.
            Object parseObject = com.jayway.jsonpath.JsonPath.using(conf).parse(json).read(rootElementPath);
            jsonElement = gson.toJsonTree(parseObject);
		}
		catch (Exception e) 
		{
			// Every failure, including the ConnectorException above, reaches the caller as
			// GeneralException.
			if(log.isErrorEnabled())
				log.error("Exception occured in parseJSONResponse : " + e.getMessage(), e);
			throw new GeneralException(e.getMessage(), e);
		}
		return jsonElement;
	}
	
	/**
	 * Get list of resource object by parsing JSON response.
	 *
	 * @param responseXpathMap Map of JsonPath.
	 * @param elements response object
	 * @return Resource object list.
	 * @throws ConnectorException the connector exception
	 */
	@Override
	public List<Map<String, Object>> getResourceObject(Map<String, String> responseXpathMap, Object elements) throws ConnectorException 
	{
		// elements must be a JsonElement, as returned by parseResponse. Null elements or an empty
		// mapping give null, not an empty list. An array gives one map per item in order, an
		// object gives one map, and a primitive or JSON null root gives an empty list.
		JsonElement jsonElements = (JsonElement) elements;
		if(jsonElements != null  && !responseXpathMap.isEmpty())
		{
			List<Map<String, Object>> roList =  new ArrayList<Map<String, Object>>();

			if (jsonElements.isJsonArray())
			{
				JsonArray jsonROElementArray = jsonElements.getAsJsonArray();
				Iterator<JsonElement> itr = jsonROElementArray.iterator();
				while (itr.hasNext()) 
				{
					JsonElement element = itr.next();
					Map<String, Object> resourceObject = prepareResponseRo(responseXpathMap, element);
					roList.add(resourceObject);
				}
			}
			else if (jsonElements.isJsonObject())
			{
				Map<String, Object> resourceObject = prepareResponseRo(responseXpathMap, jsonElements);
				roList.add(resourceObject);
			}

			return roList;
		}
		return null;
	}
	
	/**
	 * Parse Resource object in JSON Format.
	 *
	 * @param responseXpathMap the Map of  attribute and its path to get value from JSON
	 * @param element response object
	 * @return the Map<String, Object> of a resource
	 */
	private Map<String, Object> prepareResponseRo(Map<String, String> responseXpathMap, JsonElement element)
	{
		// Every mapped attribute gets a key, with null where its path fails, so the map always has
		// one entry per mapping.
		Map<String, Object> resourceObject =  new HashMap<String, Object>();
		Iterator<Map.Entry<String, String>> xpathItr = responseXpathMap.entrySet().iterator();
		while(xpathItr.hasNext())
		{
			Map.Entry<String, String> entry = xpathItr.next();
			Object valueObject = getParseValue(element, entry.getValue());	
			resourceObject.put(entry.getKey(), valueObject);
		}
		return resourceObject;
	}
	
	/**
	 * Parse complex Json and get list of value based on jsonPath.
	 *
	 * @param element parent element.
	 * @param path path of the child element.
	 * @return the value, it can be String or List<String>
	 */
	private Object getParseValue(JsonElement element, String path)
	{
		// Results: a primitive becomes a string (42 gives "42"), an array a List<String> with
		// nested objects as JSON text, an object its JSON text, and JSON null gives null. Any
		// exception, such as a path that is not found, also yields null and is logged only at
		// debug level.
		Object value = null;
		Configuration conf = getConfiguration();
		Object obj = null;
		try 
		{
			// Paths may be stored XML-escaped; "$[?(@.age &gt; 3)]" becomes "$[?(@.age > 3)]"
			// before it is read.
			path = StringEscapeUtils.unescapeXml(path);
			Gson  gson = new Gson();
			obj = com.jayway.jsonpath.JsonPath.using(conf).parse(gson.toJson(element)).read(path);
			JsonElement newJsonElement = gson.toJsonTree(obj);
			if(newJsonElement.isJsonPrimitive()) 
				value = newJsonElement.getAsString();
			else if(newJsonElement.isJsonArray())
	        {
				List<String> list = new ArrayList<String>();
	            JsonArray jsonarray = newJsonElement.getAsJsonArray();
	            for(JsonElement memberObject : jsonarray)
	            {
	            	if(memberObject.isJsonPrimitive())
	            		list.add(memberObject.getAsString());
	            	else
	            		list.add(memberObject.toString());
	            }	 
	            value = list;
	        }
			else if(newJsonElement.isJsonNull())
				value = null;
			else if(newJsonElement.isJsonObject())
				value = newJsonElement.toString();
			else
				value = newJsonElement.toString();
			
		} 
		catch (Exception e) 
		{	
			if(log.isDebugEnabled())
			{
				log.debug("getParseValue : Path - " + path + " , JSONElement - " + element.toString());
				log.debug(e);
			}
		}
		return value;
	}
	
	/**
	 * Sets the default configuration for JsonPath.
	 *
	 * @return the Configuration
	 */
	private Configuration getConfiguration()
	{
		// setDefaults replaces the JsonPath defaults for the whole class loader on every call, so
		// other JsonPath users see the json-smart providers too. With no options, a missing path
		// throws instead of returning null.
		Configuration.setDefaults(new Configuration.Defaults() {

			private final JsonProvider jsonProvider = new JsonSmartJsonProvider();
			private final MappingProvider mappingProvider = new JsonSmartMappingProvider();

			@Override
			public com.jayway.jsonpath.spi.json.JsonProvider jsonProvider() {
				return jsonProvider;
			}

			@Override
			public com.jayway.jsonpath.spi.mapper.MappingProvider mappingProvider() {
				return mappingProvider;
			}

			@Override
			public Set<com.jayway.jsonpath.Option> options() {
				return EnumSet.noneOf(Option.class);
			}
		});

		return Configuration.defaultConfiguration();
	}
}
