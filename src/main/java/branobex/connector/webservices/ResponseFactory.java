package branobex.connector.webservices;

import connector.common.Util;

import branobex.connector.webservices.paging.PagingConstants;

/**
 * Factory to return the Correct response Object / Response Parser depending on the type of response - XML / JSON.
 */
public class ResponseFactory 
{
	
	/**
	 * Private constructor to avoid default public constructor.
	 */
	private ResponseFactory(){	}
	
	/** The constant for json. */
	private static final String RESPONSE_TYPE_JSON = "json";
	
	/**  The constant for xml. */
	private static final String RESPONSE_TYPE_XML = "xml";
	
	/**
	 * Get correct Response Parser depending on the response type - XML / JSON.
	 *
	 * @param responseType response Type
	 * @return the HttpResponseParser
	 */
	public static final HttpResponseParser getResponseParser(String responseType)
	{
		// Same rule as the request factory: null, empty, "json" anywhere in any case, or an
		// unknown type gives the JSON parser. Only a type containing "xml" and not "json" gives
		// the XML parser.
		if (Util.isNullOrEmpty(responseType) || responseType.toLowerCase().contains(RESPONSE_TYPE_JSON)) 
			return new JSONResponseParser();
		else if(responseType.toLowerCase().contains(RESPONSE_TYPE_XML))
			return new XmlResponseParser();
		
		return new JSONResponseParser();
	}
	
	/**
	 * Gets the paginator type.
	 *
	 * @param responseType the response type
	 * @return the paginator type
	 */
	public static final PagingConstants.PaginatorType getPaginatorType(String responseType)
	{
		// Uses the same test as getResponseParser, so the paginator type always matches the parser
		// type for a given response type.
		if (Util.isNullOrEmpty(responseType) || responseType.toLowerCase().contains(RESPONSE_TYPE_JSON)) 
			return PagingConstants.PaginatorType.JSON;
		else if(responseType.toLowerCase().contains(RESPONSE_TYPE_XML))
			return PagingConstants.PaginatorType.XML;
		
		return PagingConstants.PaginatorType.JSON;
	}
}
