/*
 * Looks up values for dollar-wrapped variables during JSON paging. After the dollar signs are
 * stripped and the name is split on dots, the first part selects the source: the last response
 * body read with JsonPath, the response headers, the application base URL attribute, the endpoint
 * URLs, a record check on the endpoint's root path, or the shared variable map for any other name.
 * Request body and request headers cannot be read and resolve to null.
 */
package branobex.connector.webservices.paging;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import connector.common.Util;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.webservices.EndPoint;
import branobex.object.Application;

public class WebServicesJsonVariableResolver extends VariableResolver{

	
	private static Log log = LogFactory.getLog(WebServicesJsonVariableResolver.class);
	

	public WebServicesJsonVariableResolver(PaginationInfo paginationInfo) {
		super(paginationInfo);
	}

	@Override
	protected Object resolveInternal(String oprString) {
		log.debug("PAGING: Attempting to resolve: " + oprString);
		// All dollar signs are removed, including any inside the name, before splitting.
		oprString = oprString.replace("$", "");
		Object value = null;
		
		String[] lexemeSplit = oprString.split("\\.");
		if(lexemeSplit.length > 0) {
			if("response".equals(lexemeSplit[0])) {
				String response = getPaginationInfo().getResponseBody();
				log.debug("PAGING: Attempting to resolve '" + oprString + "' using response body: " + response);
				value = extractFromResponseBody(response, lexemeSplit);
				
			} else if("responseHeaders".equals(lexemeSplit[0])) {

				Map<String, String> responseHeaders = getPaginationInfo().getResponseHeaders();
				log.debug("PAGING: Attempting to resolve '" + oprString + "' using response headers: " + responseHeaders);
				value = extractFromResponseHeaders(responseHeaders, lexemeSplit);
				
			} else if("application".equals(lexemeSplit[0])) {

				// Only "baseUrl" is supported; it reads the "genericWebServiceBaseUrl" attribute,
				// and any other name gives null.
				value = ("baseUrl".equalsIgnoreCase(lexemeSplit[1])) ? 
						((Application) getPaginationInfo().getApplication()).getAttributeValue("genericWebServiceBaseUrl") : null;
				
			} else if("endpoint".equals(lexemeSplit[0])) {
				
				EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
				value = ("fullUrl".equalsIgnoreCase(lexemeSplit[1])) ? ep.getFullUrl() : 
								 (("relativeUrl".equalsIgnoreCase(lexemeSplit[1])) ? ep.getContextUrl() : null);

			} else if("request".equals(lexemeSplit[0])) {
				log.debug("PAGING: Variable resolution not supported for request body.");
				
			} else if("requestHeaders".equals(lexemeSplit[0])) {
				log.debug("PAGING: Variable resolution not supported for request headers.");

			} else if("NO_RECORDS".equals(lexemeSplit[0])) {

				// NO_RECORDS is true when the root path is missing, null, not an array, or an
				// empty array. For example, a root path yielding [] gives true, and [1,2] gives
				// false. An object at the root path also counts as no records.
				EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
				Object data = null;
				try {
					data = JsonPath.using(getConfiguration()).parse(getPaginationInfo().getResponseBody()).read(ep.getRootPath(), new Predicate[0]);
				} catch(PathNotFoundException e) {
					data = null;
				}

				
				JsonElement jsonElement = new Gson().toJsonTree(data);
				value = ((null == jsonElement)||(JsonNull.INSTANCE.equals(jsonElement))||
						 (!(jsonElement instanceof JsonArray))||(jsonElement.getAsJsonArray().size() <= 0));
				
				
			} else if("RECORDS_COUNT".equals(lexemeSplit[0])) {

				EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
				Object data = null;
				try {
					data = JsonPath.using(getConfiguration()).parse(getPaginationInfo().getResponseBody()).read(ep.getRootPath(), new Predicate[0]);
				} catch(PathNotFoundException e) {
					data = null;
				}

				JsonElement jsonElement = new Gson().toJsonTree(data);
				// RECORDS_COUNT defaults to 0 and becomes the array size only when the root path
				// yields a JSON array.
				value = new Integer(0);
				if((null != jsonElement)&&!(JsonNull.INSTANCE.equals(jsonElement))&&(jsonElement instanceof JsonArray)) {
					value = jsonElement.getAsJsonArray().size();
				}
				
			} else {				
				//Unknown variables resolve to null instead of raising an error
				value = getPaginationInfo().getVariableMap().get(lexemeSplit[0]);
			}
		}

		return value;
	}

	/**
	 * Each call replaces JsonPath's global defaults with json-smart providers and no options, then
	 * returns the default configuration. With no options set, a missing path raises
	 * PathNotFoundException, which the callers catch.
	 */
	private static Configuration getConfiguration() {
		Configuration.setDefaults(new Configuration.Defaults() {
			private final JsonProvider jsonProvider = new JsonSmartJsonProvider();
			private final MappingProvider mappingProvider = new JsonSmartMappingProvider();

			public JsonProvider jsonProvider() {
				return jsonProvider;
			}

			public MappingProvider mappingProvider() {
				return mappingProvider;
			}

			public Set<Option> options() {
				return EnumSet.noneOf(Option.class);
			}
		});

		return Configuration.defaultConfiguration();
	}

	/**
	 * Each part after "response" is read as a separate path against the result of the previous
	 * read. That result is re-serialized with Gson and parsed again for the next step. A missing
	 * path at any step returns null, and a name with only "response" returns null because the loop
	 * never runs.
	 */
	private static Object extractFromResponseBody(String responseBody, String[] lexemeSplit) {
		Object tempResponse = null;
		for(int index = 1; index < lexemeSplit.length; index++) {
			try {
				tempResponse = JsonPath.using(getConfiguration()).parse(responseBody).read(lexemeSplit[index], new Predicate[0]);
			} catch(PathNotFoundException e) {
				tempResponse = null;
				break;
			}
			responseBody = new Gson().toJson(tempResponse);
		}
		return tempResponse;
	}
	
	/**
	 * The second part names the header, read by exact key. A further part is considered only after
	 * a non-empty "Link" header. In that case the comma-separated entries are searched for
	 * rel="next", and the text between the first "<" and last ">" is returned. For example,
	 * <a?page=2>; rel="next", <a?page=9>; rel="last" yields a?page=2. If no next entry exists, the
	 * result is null.
	 */
	private static Object extractFromResponseHeaders(Map<String, String> responseHeaders, String[] lexemeSplit) {
		if(Util.isEmpty(responseHeaders) || lexemeSplit.length < 2) {
			return null;
		}

		String tempValue = null;
						
		for(int index = 1; index < lexemeSplit.length; index++) {
			//First attempt to get the actual header
			if(index == 1) {
				tempValue = responseHeaders.get(lexemeSplit[index]);
				continue;
			}

			//Only an element following a non-empty Link header is handled;
			//its entries are searched for the one marked rel="next"
			if (Util.isEmpty(tempValue) || !lexemeSplit[index-1].equalsIgnoreCase("Link")) {
				continue;
			}

			String[] links = tempValue.split(",");
			
			if (Util.isEmpty(links)) {
				return null;
			}

			boolean linkFound = false;
			for(String link : links) {
				if(link.contains("rel=\"next\"")) {
					tempValue = link.substring(link.indexOf("<")+1, link.lastIndexOf(">"));
					linkFound = true;
					break;
				}
			}
			
			if(!linkFound) {
				tempValue = null;
			}						
			break;
		}

		return tempValue;
	}

}
