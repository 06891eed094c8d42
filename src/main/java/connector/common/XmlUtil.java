package connector.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM and XPath helpers.
 */
public class XmlUtil {

	private static Log log = LogFactory.getLog(XmlUtil.class);

	/**
	 * Parses the XML text into a namespace-aware document.
	 */
	public static Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses the XML text without namespace processing and returns its root element, or null when
	 * it cannot be parsed. A dtd, when given, is used for any external entity the document names.
	 */
	public static Element parseOld(String xml, final String dtd, boolean validating) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (dtd != null) {
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(dtd)));
			}
			return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			log.error("Unable to parse XML: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns an XPath that resolves the prefixes of the given prefix-to-URI map.
	 */
	public static XPath getXpath(final Map<String, String> namespaces) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (namespaces != null) {
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					String uri = namespaces.get(prefix);
					return uri != null ? uri : XMLConstants.NULL_NS_URI;
				}

				public String getPrefix(String namespaceURI) {
					for (Map.Entry<String, String> entry : namespaces.entrySet()) {
						if (entry.getValue().equals(namespaceURI)) {
							return entry.getKey();
						}
					}
					return null;
				}

				public Iterator<String> getPrefixes(String namespaceURI) {
					String prefix = getPrefix(namespaceURI);
					return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
				}
			});
		}
		return xpath;
	}

	public static XPathExpression getXpathExpression(String expression, Map namespaces) throws XPathExpressionException {
		return getXpath(namespaces).compile(expression);
	}

	/**
	 * Evaluates the expression on the document; returnType is one of the XPathConstants.
	 */
	public static Object evaluateXpath(Document doc, String expression, Map<String, String> namespaces, QName returnType)
			throws XPathExpressionException {
		return getXpath(namespaces).evaluate(expression, doc, returnType);
	}

	/**
	 * Returns the first child element with the given name (with or without its prefix), or null.
	 */
	public static Element getChildElement(Node parent, String name) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = child.getNodeName();
					String localName = child.getLocalName() != null ? child.getLocalName()
							: nodeName.substring(nodeName.indexOf(':') + 1);
					if (name.equals(nodeName) || name.equals(localName)) {
						return (Element) child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the text content of the element, or null for a null element.
	 */
	public static String getContent(Element e) {
		return e == null ? null : e.getTextContent();
	}
}
