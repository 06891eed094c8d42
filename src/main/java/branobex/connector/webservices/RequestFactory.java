package branobex.connector.webservices;

import branobex.tools.Util;

/**
* This class decides what type of request will be made - XML or JSON
*/
public class RequestFactory
{
	/**
	 * Private constructor to avoid default public constructor.
	 */
	private RequestFactory(){}
	
	/** The Constant to hold request type json. */
	private static final String REQUEST_TYPE_JSON = "json";
	
	/** The Constant to hold request type xml. */
	private static final String REQUEST_TYPE_XML = "xml";
	
	/**
	 * Method to get the correct Request - For the time being, only two suppositions are considered either the request type will be JSON or XML 
	 *
	 * @param requestType - type of Request XML or JSON
	 * @return the HTTP request object
	 */
	public static HttpRequestBuilder getRequestObject(String requestType)
	{
		// Null, empty or any type containing "json", in any case, gives JSON. This is tested
		// first, so a type containing both "json" and "xml" picks JSON, and an unknown type also
		// falls back to JSON.
		if (Util.isNullOrEmpty(requestType) || requestType.toLowerCase().contains(REQUEST_TYPE_JSON)) 
		{
			return new JSONRequestBuilder();
		}
		else if(requestType.toLowerCase().contains(REQUEST_TYPE_XML))
		{
			return new XmlRequestBuilder();
		}
		return new JSONRequestBuilder();
	}
}
