package branobex.connector.webservices;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import branobex.connector.ConnectorException;

/**
 * The Class RestRequestExecutor.
 * It executes the Http Request.
 */
public class RestRequestExecutor 
{
	/** The Constant used to mask sensitive values in logs. */
	private static final String MASK_CHARS = "*****";
	
	/** The name of the authorization header. */
	private static final String AUTHORIZATION = "Authorization";
	
	/**
	 * Logging for the RestRequestExecutor.
	 */
	private static Log log = LogFactory.getLog(RestRequestExecutor.class);

	/**
	 * Executes the HTTP call and wraps the result in a response object.
	 * @param restClient The client that will execute the request
	 * @param endPoint The endpoint to execute
	 * @return An object containing the response of the call
	 * @throws ConnectorException An unrecoverable error
	 */
	public HttpResponseWrapper executeHttpRequestWrapResponse( final WebServicesClient restClient, EndPoint endPoint )
			throws ConnectorException{
		// The status is recorded as 200. The headers are those the client holds after this call.
		final String response = executeHttpRequest( restClient, endPoint );
		return new HttpResponseWrapper( 200, response, restClient.getResponseHeaders() );
	}

	/**
	 * Executes the HTTP call.
	 * @param restClient The client that will execute the request
	 * @param endPoint The endpoint to execute
	 * @return The response in String format
	 * @throws ConnectorException An unrecoverable error
	 */

	public String executeHttpRequest( WebServicesClient restClient, EndPoint endPoint ) throws ConnectorException
	{
		String strResponse = null;
		String methodType = endPoint.getHttpMethodType();
		Map<String, Object> headerMap = endPoint.getHeader();
		String url = endPoint.getFullUrl();
		Map<String,List<?>> possibleHttpErrors = endPoint.getPossibleHttpErrors();

		try 
	    {
			// application/json is added only when some headers exist; an empty header map gets no
			// Content-Type. The endpoint's own header map is changed.
			if(!Util.isEmpty(headerMap) && !headerMap.containsKey("Content-Type"))
			{
				headerMap.put("Content-Type", "application/json");
			}
			List<String> allowedStatuses = endPoint.getResponseCode();
			// With a null client nothing is sent and null is returned.
			if(restClient != null)
			{
				if(methodType.equalsIgnoreCase("GET"))
				{					
					strResponse = restClient.executeGet(url, headerMap, allowedStatuses, possibleHttpErrors);
				}
				else
				{
					// The payload is built before the method is checked, so a broken body
					// configuration fails even for an unsupported method.
					Object payload = getPayload(endPoint);
					// The logged payload is masked for "Change Password" and whenever Content-Type
					// contains "xml".
					logRequestDebugInfo( methodType, url, headerMap, ("Change Password".equals(endPoint.getOperationType()) ||
							(headerMap.containsKey( "Content-Type" ) && headerMap.get( "Content-Type" ).toString().contains( "xml" )) ) ?
							MASK_CHARS : payload, allowedStatuses );
					if(methodType.equalsIgnoreCase("POST"))
					{
						if(Util.isNotNullOrEmpty(url) && !Util.isEmpty(headerMap))
							strResponse = restClient.executePost(url, payload, headerMap, allowedStatuses, possibleHttpErrors);
						else if(Util.isNotNullOrEmpty(url))
							strResponse = restClient.executePost(url, payload, null, allowedStatuses, possibleHttpErrors);
						else
							throw new ConnectorException("The URL cannot be empty for operation POST. Please check the configuration.");
					}
					else if(methodType.equalsIgnoreCase("PUT"))
					{
						if(Util.isNotNullOrEmpty(url) && !Util.isEmpty(headerMap))
							strResponse = restClient.executePut(url, payload, headerMap, allowedStatuses, possibleHttpErrors);
						else if(Util.isNotNullOrEmpty(url))
							strResponse = restClient.executePut(url, payload, null, allowedStatuses, possibleHttpErrors);
						else
							throw new ConnectorException("The URL cannot be empty for operation PUT. Please check the configuration.");
					}
					else if(methodType.equalsIgnoreCase("DELETE"))
					{
						// DELETE sends a body only when both a payload and headers are present.
						if(Util.isNotNullOrEmpty(url) && payload != null && !Util.isEmpty(headerMap))
							strResponse = restClient.executeDelete(url, payload, headerMap, allowedStatuses, possibleHttpErrors);
						else if(Util.isNotNullOrEmpty(url) && !Util.isEmpty(headerMap))
							strResponse = restClient.executeDelete(url, null, headerMap, allowedStatuses, possibleHttpErrors);
						else if(Util.isNotNullOrEmpty(url))
							strResponse = restClient.executeDelete(url, null, null, allowedStatuses, possibleHttpErrors);
						else
							throw new ConnectorException("The URL cannot be empty for operation DELETE. Please check the configuration.");
					}
					else if(methodType.equalsIgnoreCase("PATCH"))
					{
						if(Util.isNotNullOrEmpty(url))
							strResponse = restClient.executePatch(url, payload, !Util.isEmpty(headerMap)?headerMap:null, allowedStatuses, possibleHttpErrors);
						else
							throw new ConnectorException("The URL cannot be empty for operation PATCH. Please check the configuration.");
					}
					else
					{
						throw new ConnectorException("Please check the configuration. Method Type " + methodType + "is not supported");
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions raised above are wrapped again. toString is used when the message is
			// null, so the new exception still names the cause's class.
			if(e.getMessage() != null)
			{
				if(log.isErrorEnabled())
					log.error("Error in execute http type :" +e.getMessage(), e);
				throw new ConnectorException(e.getMessage(), e);
			}
			else
			{
				if(log.isErrorEnabled())
					log.error("Error in execute http type :" + e.toString(), e);
				throw new ConnectorException(e.toString(), e);
			}
			
		}
		return strResponse;
	}
	
	/**
	 * Gets the payload.
	 *
	 * @param endPoint the end point
	 * @return  the Object
	 * @throws ConnectorException the connector exception
	 */
	@SuppressWarnings("unchecked")
	private Object getPayload(EndPoint endPoint) throws ConnectorException 
	{
		// Returns a map for "formData", a string for "raw", and null for any other format or for a
		// raw body without "jsonBody".
		Object payload = null;
		try
		{
			Map<String, Object> body = new HashMap<String, Object>();
			Map<String, Object> postBodyMap = endPoint.getBody();
			String bodyFormat = (String) postBodyMap.get("bodyFormat");

			if (Util.isNotNullOrEmpty(bodyFormat) && bodyFormat.equals("formData")) 
			{
				
				Map<String, Object> formDataBody = (Map<String, Object>) postBodyMap.get("bodyFormData");
				if (!Util.isEmpty(formDataBody)) 
				{
					for (@SuppressWarnings("rawtypes") Map.Entry iteratePostDataMap : formDataBody.entrySet()) 
					{
						String key = ((String) iteratePostDataMap.getKey()).trim();
						// With isQuotesEnabled, values keep their configured type and only strings
						// are trimmed and unescaped. Otherwise each value is cast to String and
						// passed to checkForInteger.
						if(endPoint.getBooleanAttributeValue("isQuotesEnabled")) 
						{
							Object value = iteratePostDataMap.getValue();
							if (null != value && value instanceof String) 
							{
								body.put(key, StringEscapeUtils.unescapeXml(value.toString().trim()));
							} 
							else 
							{
								body.put(key, value);
							}
							log.debug("Body value with data type for key : " + key);
						} 
						else 
						{
							String value = (String) iteratePostDataMap.getValue();
							value = StringEscapeUtils.unescapeXml(value);
							checkForInteger(body, key, value);
						}
					}
				}
				payload = body;
			}
			else if(Util.isNotNullOrEmpty(bodyFormat) && bodyFormat.equals("raw"))
			{
				Object dataBodyObject = postBodyMap.get("jsonBody");
				if (dataBodyObject != null) 
				{
					String dataStr = null;
					try 
					{
						JSONParser parser = new JSONParser();
						dataStr =  StringEscapeUtils.unescapeXml(dataBodyObject.toString());
						// The parse checks the JSON and writes it out again. On a parse error the
						// unescaped text is sent unchanged, which is how XML bodies pass.
						payload = parser.parse(dataStr).toString();
					} 
					catch (ParseException e) 
					{
						log.warn("Unable to process the body for JSON conversion. Assuming to be XML, continuing...");
						payload = dataStr;
					}
				}
			}
		}
		catch (Exception e) 
		{
			if(log.isDebugEnabled())
				log.debug("Exception occurred while reading body data from Application configuration : " + e.getMessage(), e);
			throw new ConnectorException("Exception occurred while reading body data from Application configuration : " + e.getMessage(), e);
		} 
		return payload;
	}
	
	/**
	 * Method to check for body data type and add it as per the data type.
	 *
	 * @param body  object to carry data
	 * @param key body key
	 * @param value body key value
	 */
	public void checkForInteger(Map<String, Object> body, String key, String value) 
	{
		if(Util.isNotNullOrEmpty(value)) 
		{
			try 
			{
				// "42" and "007" become 42 and 7. "4.2" and "3000000000", which is beyond int
				// range, stay strings.
				Integer integerValue = Integer.parseInt(value);
				body.put(key, integerValue);
			} 
			catch (NumberFormatException nfe) 
			{
				body.put(key, value);
			}
		} 
		else 
		{
			// A null or empty value is stored as given, so the key is still present.
			if(log.isDebugEnabled())
				log.debug("Setting Body value Null for key : " + key);
			body.put(key, value);
		}
	}
	/**
	 *
	 * Logs the debug information of the HTTP Request being executed without error checking.
	 * @param httpMethod The HTTP method to execute - POST, GET, DELETE
	 * @param url The URL to which the request will be executed
	 * @param headers The HTTP headers to add to the request
	 * @param payload The HTTP payload to send (if applicable)
	 * @param allowedStatuses The list of allowed status codes
	 */
	private static void logRequestDebugInfo( String httpMethod, String url, Map headers,
											   Object payload, List<String> allowedStatuses )
	{
		log.debug( "Method " + httpMethod + " on: " + url );

		// Works on a copy so that masking Authorization does not change the headers actually sent.
		final Map headerMap =  Util.isEmpty(headers) ? Collections.emptyMap():new HashMap<>( headers );
		if ( headerMap.containsKey( AUTHORIZATION ) ) headerMap.put( AUTHORIZATION, MASK_CHARS );
		log.debug( "Header: " + headerMap );
		log.debug( "Payload: " + payload );
		log.debug( "Allowed Status codes: " + allowedStatuses );
	}
}
