/*
 * Turns an XML response into a list of maps in two steps: parseResponse parses the body and
 * selects the record nodes with the endpoint's root XPath, then getResourceObject evaluates each
 * mapping XPath against every selected node. The namespace mappings read in parseResponse are kept
 * in an instance field and reused by getResourceObject, so both calls must run on the same
 * instance and in that order.
 */
package branobex.connector.webservices;

import connector.common.Util;
import connector.common.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import branobex.connector.ConnectorException;
import branobex.tools.GeneralException;

public class XmlResponseParser implements HttpResponseParser {

	private static final Log LOG = LogFactory.getLog(XmlResponseParser.class);

	/**
	 * Used when the endpoint has no root path; it selects the document element, so the whole
	 * document becomes a single record.
	 */
	private static final String DEFAULT_PLACEHOLDER = "/*";

	private Map<String, String> namespaceMappings;

	@Override
	public Object parseResponse(Object responseObj, EndPoint endPoint, boolean isFirst, String operationType,
			Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> otherdataMap) throws GeneralException {

		NodeList nodes = null;

		try {
			Map<String, String> xpathMap = endPoint.getResMappingObj();
			// Kept for getResourceObject, which builds its XPath from this field rather than from
			// an endpoint.
			namespaceMappings = endPoint.getXpathNamespaces();

			if (Util.isEmpty(namespaceMappings)) {
				LOG.warn("XML namespace information is not configured in the endpoint. This may lead to parsing errors.");
			}

			// With a null response or no mappings nothing is parsed and null is returned.
			if (null != responseObj && !Util.isEmpty(xpathMap)) {
				String rootElementPath = endPoint.getRootPath();
				if (Util.isNullOrEmpty(rootElementPath)) {
					rootElementPath = DEFAULT_PLACEHOLDER;
				}

				Document doc = XmlUtil.getDocument(responseObj.toString());
				nodes = (NodeList) XmlUtil.evaluateXpath(doc, rootElementPath, namespaceMappings,
						XPathConstants.NODESET);
			}
		} catch (Exception e) {
			LOG.error("Error extracting response from XML: " + e.getMessage(), e);
			// Any parse or XPath failure, including a body that is not XML, surfaces as
			// GeneralException with the cause attached.
			throw new GeneralException(e.getMessage(), e);
		}

		LOG.debug("Returning node list: " + nodes);

		return nodes;
	}

	@Override
	public List<Map<String, Object>> getResourceObject(Map<String, String> xpathMap, Object elements)
			throws ConnectorException {

		NodeList nodeList = (NodeList) elements;

		// Returns null rather than an empty list, so callers must check for null.
		if (xpathMap.isEmpty() || ((null == nodeList) || nodeList.getLength() == 0)) {
			LOG.warn("Unable to generate ROs. Either the response mappings are absent or root path does not exist.");
			return null;
		}

		List<Map<String, Object>> roList = new ArrayList<>();
		int size = nodeList.getLength();

		XPath xpath = XmlUtil.getXpath(namespaceMappings);

		for (int index = 0; index < size; index++) {
			Map<String, Object> resourceObject = new HashMap<>();
			// Each selected item is cast to Element, so the root path must select elements.
			Element node = (Element) nodeList.item(index);
			Iterator<Entry<String, String>> mapIterator = xpathMap.entrySet().iterator();

			while (mapIterator.hasNext()) {
				Entry<String, String> entry = mapIterator.next();
				try {
					// Mapping values are evaluated relative to the current node: for a node with
					// two group children, a mapping value "group" yields a List of both texts, one
					// match yields a plain String, and no match leaves the key out of the map.
					NodeList childNodes = (NodeList) xpath.evaluate(entry.getValue(), node, XPathConstants.NODESET);

					if (childNodes.getLength() > 1) {
						List<String> childValues = new ArrayList<>();
						for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) {
							childValues.add(childNodes.item(childIndex).getTextContent());
						}
						resourceObject.put(entry.getKey(), childValues);
					} else if (childNodes.getLength() == 1) {
						resourceObject.put(entry.getKey(), childNodes.item(0).getTextContent());
					}
				} catch (XPathExpressionException e) {
					LOG.error("Error parsing XML resource object for XPATH: " + entry.getValue(), e);
				}
			}

			roList.add(resourceObject);
		}

		return roList;
	}

}
