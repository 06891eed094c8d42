/*
 * Checks XmlUtil parsing and element lookup on one namespaced sample response. It uses two routes:
 * XPath with a caller-supplied prefix map, and the older parse that returns the root element for
 * walking its children.
 */
package connector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlUtilTest {

	private static final String XML = "<ns1:Response xmlns:ns1=\"urn:test\"><ns1:Results><ns1:Total>3</ns1:Total></ns1:Results>"
			+ "<ns1:Data><ns1:Id>a</ns1:Id></ns1:Data><ns1:Data><ns1:Id>b</ns1:Id></ns1:Data></ns1:Response>";

	@Test
	void xpathWithNamespacesAndChildElements() throws Exception {
		Document doc = XmlUtil.getDocument(XML);
		// The prefix p is bound to urn:test, while the document itself writes ns1. XPath matches
		// by namespace URI, so the differing prefixes still select the same nodes.
		Map<String, String> ns = Map.of("p", "urn:test");
		assertEquals("3", XmlUtil.getXpathExpression("/p:Response/p:Results/p:Total/text()", ns)
				.evaluate(doc, XPathConstants.STRING));
		NodeList data = (NodeList) XmlUtil.evaluateXpath(doc, "//p:Data", ns, XPathConstants.NODESET);
		assertEquals(2, data.getLength());
		// item(1) is the second Data element. Its Id child is found by the plain name "Id" even
		// though the element carries the ns1 prefix.
		assertEquals("b", XmlUtil.getContent(XmlUtil.getChildElement(data.item(1), "Id")));

		Element root = XmlUtil.parseOld(XML, null, false);
		assertEquals("3", XmlUtil.getContent(XmlUtil.getChildElement(XmlUtil.getChildElement(root, "Results"), "Total")));
		assertNull(XmlUtil.getChildElement(root, "Nothing"));
		// parseOld returns null for malformed XML instead of throwing.
		assertNull(XmlUtil.parseOld("<broken>", null, false));
	}
}
