/*
 * Resolves paging variable names to values taken from the current page's XML response body, its
 * response headers, the application, the endpoint, or the pagination variable map. resolveInternal
 * removes "$" characters, splits the name on dots and dispatches on the first segment. "response"
 * keys become XPath string lookups, "responseHeaders" keys become header lookups that can extract
 * a next link, and NO_RECORDS / RECORDS_COUNT count the nodes at the endpoint's root path.
 * Request-side keys are not resolved and yield null.
 */
package branobex.connector.webservices.paging;

import connector.common.Util;
import connector.common.XmlUtil;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.connector.webservices.EndPoint;
import branobex.object.Application;

public class WebServicesXmlVariableResolver extends VariableResolver {
	private static Log log = LogFactory.getLog(WebServicesXmlVariableResolver.class);

	public WebServicesXmlVariableResolver(PaginationInfo paginationInfo) {
		super(paginationInfo);
	}

	/**
	 * Resolve the token
	 * @param oprString name of the variable 
	 * @return resolved value
	 */
	@Override
	protected Object resolveInternal(String oprString) {

		log.debug("PAGING: Attempting to resolve: " +oprString );
		// Every "$" is removed, so "$response.page.next$" becomes "response.page.next". The split
		// pattern escapes the dot so it matches a literal dot.
		oprString = oprString.replace("$", "");
		String response = null;
		Object value = null;
		String lexemeSplit[] = oprString.split("\\.");
		if (lexemeSplit.length > 0) {
			if ("response".equals(lexemeSplit[0])) {
				response = getPaginationInfo().getResponseBody();
				log.debug("PAGING: Attempting to resolve '" +oprString +"' using response body: " +response );
				value = extractFromResponseBody(response, lexemeSplit, ((EndPoint)getPaginationInfo().getEndpoint()).getXpathNamespaces());

			} else if ("responseHeaders".equals(lexemeSplit[0])) { 
				Map<String, String> responseHeaders = getPaginationInfo().getResponseHeaders();
				log.debug("PAGING: Attempting to resolve '" +oprString +"' using response headers: " +responseHeaders );
				value = extractFromResponseHeaders(responseHeaders, lexemeSplit);
			} else if ("application".equals(lexemeSplit[0])) {
				// Only the "baseUrl" segment is supported, and it reads the
				// "genericWebServiceBaseUrl" attribute. Any other second segment yields null.
				value = "baseUrl".equalsIgnoreCase(lexemeSplit[1]) ? ((Application)getPaginationInfo().getApplication()).getAttributeValue("genericWebServiceBaseUrl") : null;
			} else if ("endpoint".equals(lexemeSplit[0])) {
				EndPoint ep = (EndPoint)getPaginationInfo().getEndpoint();
				// "fullUrl" returns the full URL and "relativeUrl" returns the context URL; any
				// other segment yields null.
				value = "fullUrl".equalsIgnoreCase(lexemeSplit[1]) ? ep.getFullUrl() : 
					("relativeUrl".equalsIgnoreCase(lexemeSplit[1]) ? ep.getContextUrl() : null);
			} else if ("request".equals(lexemeSplit[0])) { 
				log.debug("PAGING: Variable resolution not supported for request body.");
			} else if ("requestHeaders".equals(lexemeSplit[0])) { 
				log.debug("PAGING: Variable resolution not supported for request headers.");
			} else if ("NO_RECORDS".equals(lexemeSplit[0]) || "RECORDS_COUNT".equals(lexemeSplit[0])) {
				EndPoint ep = (EndPoint)getPaginationInfo().getEndpoint();
				try {
					String rootElementPath = ep.getRootPath();
					if(Util.isNullOrEmpty(rootElementPath)) rootElementPath = "/*";
					Document doc =  XmlUtil.getDocument(getPaginationInfo().getResponseBody().toString());
					NodeList nodes = (NodeList)XmlUtil.evaluateXpath(doc, rootElementPath, ep.getXpathNamespaces(), XPathConstants.NODESET);		
					if ("NO_RECORDS".equals(lexemeSplit[0])) {
						// NO_RECORDS yields a Boolean and RECORDS_COUNT yields an Integer. For
						// example, root path "//item" over a response with three item elements
						// gives false and 3; with none it gives true and 0.
						value = nodes == null || nodes.getLength() == 0;
					} else {
						value = nodes == null || nodes.getLength() == 0 ? 0 : nodes.getLength();
					}
				} catch (SAXException | IOException | ParserConfigurationException  | XPathExpressionException e) {
					throw new RuntimeException(e);
				}
			} else {
				// Last resort: try the variable map
				value = getPaginationInfo().getVariableMap().get(lexemeSplit[0]);	
			}
		}

		return value; 
	}
	
	/**
	 * Extract data from the response body
	 * @param response response body
	 * @param lexemeSplit individual paging variable elements (deliminated by '.')
	 * @return resolved token
	 */
	private Object extractFromResponseBody(String response, String lexemeSplit[], Map<String, String> xpathNamespaces) {
		try {
			// "response.data.nextToken" becomes "//data/nextToken". XPathConstants.STRING returns
			// the string value of the first match, or an empty string when nothing matches.
			StringBuilder rootElementPath = new StringBuilder("//");
			for (int index = 1; index < lexemeSplit.length; index++) {
				if (index > 1) {
					rootElementPath.append("/");
				}
				rootElementPath.append(lexemeSplit[index]);
			}
			Document doc =  XmlUtil.getDocument(response);
			return XmlUtil.evaluateXpath(doc, rootElementPath.toString(), xpathNamespaces, XPathConstants.STRING);
		} catch (SAXException | IOException | ParserConfigurationException  | XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Segment 1 is the header name and is looked up as an exact key in the map. For
	 * "responseHeaders.Link.next", the Link header is split on commas. The entry containing
	 * rel="next" gives the text between its first '<' and last '>', so "</items?page=3>;
	 * rel=\"next\"" yields "/items?page=3". The third segment's own text is never checked.
	 */
	private static Object extractFromResponseHeaders(Map<String, String> responseHeaders, String[] lexemeSplit) {
		// Returns null when there are no headers or the key names no header.
		if(Util.isEmpty(responseHeaders) || lexemeSplit.length < 2)
			return null;
		
		String tempValue = null;
		for(int index = 1;index < lexemeSplit.length;index++) {
			if(index == 1) {
				tempValue = responseHeaders.get(lexemeSplit[index]);
			} else if(!Util.isEmpty(tempValue) && (lexemeSplit[index - 1]).equalsIgnoreCase("Link")) {
				String links[] = tempValue.split(",");
				if(Util.isEmpty(links)) {
					tempValue = null;
					break;
				}
				
				boolean linkFound = false;
				for(String link : links) {
					if(link.contains("rel=\"next\"")) {
						tempValue = link.substring(link.indexOf("<") + 1, link.lastIndexOf(">"));
						linkFound = true;
						break;
					}
				}
				
				// If no entry has rel="next", the result is null.
				if(!linkFound) {
					tempValue = null;
				}
				return tempValue;
			}
			
			// Stops as soon as a lookup is empty. Segments after a header other than Link leave
			// the header value unchanged.
			if(Util.isEmpty(tempValue))
				break;
		}
		
		return tempValue;
	}
}
