/*
 * Rewrites the XML request body kept under the "jsonBody" key of the endpoint's body map so the
 * next page request carries updated paging values. updateRequestBody sets the text or value at an
 * XPath built from a variable key that starts with "request", and removeFromRequestBody detaches
 * the node found there. Both methods follow the same steps: reject other keys, create an empty
 * body map if the endpoint has none, skip form-data bodies, parse the stored string into a DOM,
 * find the first matching node, change it, and serialize the whole document back into the same map
 * entry. Parse, XPath and transform failures are rethrown as unchecked exceptions.
 */
package branobex.connector.webservices.paging;

import connector.common.Util;
import connector.common.XmlUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import branobex.connector.webservices.EndPoint;

public class WebServicesXmlVariableModifier extends VariableModifer {
	private static final Log LOG = LogFactory.getLog(WebServicesXmlVariableModifier.class);

	public WebServicesXmlVariableModifier(PaginationInfo paginationInfo) {
		super(paginationInfo);
	}

	@Override
	public void updateRequestBody(String[] variableElements, Object value) {
		if (Util.isEmpty(variableElements) || !"request".equalsIgnoreCase(variableElements[0])){
			LOG.debug("PAGING: Update request body - Variable key does not begin with keywork 'request': " +variableElements[0] );
			return;
		}
		
		EndPoint ep = (EndPoint)getPaginationInfo().getEndpoint();
		Map<String, Object> bodyMap = ep.getBody();
		if (null == bodyMap) {
			bodyMap = new HashMap<>();
			ep.setBody(bodyMap);
		}
		
		boolean isFormData = bodyMap.get("bodyFormat") != null && bodyMap.get("bodyFormat").equals("formData");
		
		if(isFormData){
			LOG.warn("PAGING: Form data is not supported for XML requests");
			return;
		}
		
		try {
			// Element 0 is the "request" keyword and is skipped, so {"request","paging","offset"}
			// becomes "//paging/offset". The leading "//" searches the whole document rather than
			// only from the root.
			StringBuilder stringBuilder = new StringBuilder("//");
			for (int i = 1; i < variableElements.length; i++) {
				stringBuilder.append(variableElements[i]);
				if (i != variableElements.length - 1){
					stringBuilder.append("/");
				}
			}
			Document doc = XmlUtil.getDocument(bodyMap.get("jsonBody").toString());
			NodeList nodes = (NodeList)XmlUtil.evaluateXpath(doc, stringBuilder.toString(), ep.getXpathNamespaces(), XPathConstants.NODESET);
			// Only the first match in document order is changed; any later matches keep their old
			// values.
			Node node = nodes.item(0);
			if (node == null) {
				LOG.warn("PAGING: No node found in XML request body for path: " + stringBuilder.toString());
				return;
			}
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				// Every child, including nested elements, is removed so the element ends up
				// holding only the new text. The next sibling is read before removeChild because
				// the removed node no longer links to its siblings.
				if (node.hasChildNodes()) {
					Node child = node.getFirstChild();
					while (child != null) {
						Node schild = child.getNextSibling();
						node.removeChild(child);
						child = schild;
					}
				}
				// The value is stored as raw text, and characters such as '<' are escaped when the
				// document is serialized.
				Text txt = node.getOwnerDocument().createTextNode( value.toString() );
				node.appendChild(txt); 
				break;
			// An XPath whose last step is "@name" selects an attribute node, which is handled
			// here.
			case Node.ATTRIBUTE_NODE:
				node.setNodeValue(value.toString());
				break;
			// A "text()" step selects a text node, and its new value is XML-unescaped first, so
			// "&amp;" is stored as "&" and escaped again on output.
			case Node.TEXT_NODE:
				((CharacterData)node).setData(StringEscapeUtils.unescapeXml(value.toString()));
				break;
			default:
				LOG.warn("PAGING: Unable to update value of node type: " + node.getNodeType());
				break;
			}

			// The default transformer copies the whole document unchanged, so the map receives the
			// full body and not only the edited node.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			// Overwrites the stored body string in place. The key is "jsonBody" even though the
			// content is XML.
			bodyMap.put("jsonBody", result.getWriter().toString());
		} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException | TransformerException e) {
			LOG.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void removeFromRequestBody(String[] variableElements) {
		if (Util.isEmpty(variableElements) || !"request".equalsIgnoreCase(variableElements[0])){
			LOG.debug("PAGING: Remove from request body - Variable key does not begin with keywork 'request': " +variableElements[0] );
			return;
		}
				
		EndPoint ep = (EndPoint)getPaginationInfo().getEndpoint();
		Map<String, Object> bodyMap = ep.getBody();
		if (null == bodyMap) {
			bodyMap = new HashMap<>();
			ep.setBody(bodyMap);
		}
		
		boolean isFormData = bodyMap.get("bodyFormat") != null && bodyMap.get("bodyFormat").equals("formData");
		
		if(isFormData){
			LOG.warn("PAGING: Form data is not supported for XML requests");
			return;
		}
		
		try {
			StringBuilder stringBuilder = new StringBuilder("//");
			for (int i = 1; i < variableElements.length; i++) {
				stringBuilder.append(variableElements[i]);
				if (i != variableElements.length - 1){
					stringBuilder.append("/");
				}
			}
			Document doc = XmlUtil.getDocument(bodyMap.get("jsonBody").toString());
			NodeList nodes = (NodeList)XmlUtil.evaluateXpath(doc, stringBuilder.toString(), ep.getXpathNamespaces(), XPathConstants.NODESET);
			if (nodes.item(0) == null) {
				LOG.debug("PAGING: No node found in XML request body for path: " + stringBuilder.toString());
				return;
			}
			// Detaches only the first match, together with its whole subtree.
			nodes.item(0).getParentNode().removeChild(nodes.item(0));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			bodyMap.put("jsonBody", result.getWriter().toString());
		} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException | TransformerException e) {
			// Unlike updateRequestBody, failures here are wrapped without being logged.
			throw new RuntimeException(e);
		}
	}

}
