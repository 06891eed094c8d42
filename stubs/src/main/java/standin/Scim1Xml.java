// Stand-in part: the XML data format of the SCIM 1.1 service that standin.RestServer serves at
// /scim/v1 (a request body in XML is read into the JSON the server keeps; a reply goes out in XML
// when the client accepts XML).
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import com.sun.net.httpserver.HttpExchange;

class Scim1Xml {

    static boolean isXml(String mediaType) {
        return mediaType != null && mediaType.contains("xml");
    }

    static boolean wantsXml(HttpExchange ex) {
        return ex.getRequestURI().getPath().startsWith("/scim/v1/") && isXml(ex.getRequestHeaders().getFirst("Accept"));
    }

    // <scim:User><userName>..</userName><emails><email>..</email></emails></scim:User> as JSON:
    // an element whose children all carry its name's singular is an array.
    static String toJson(String xml) throws Exception {
        if (xml.isEmpty()) return xml;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return String.valueOf(value(root));
    }

    static Object value(Element e) {
        JSONObject o = new JSONObject();
        JSONArray a = new JSONArray();
        String child = null;
        boolean same = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            String name = n.getLocalName();
            same &= child == null || child.equals(name);
            child = name;
            o.put(name, value((Element) n));
            a.put(value((Element) n));
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node at = attrs.item(i);
            if (!"xmlns".equals(at.getPrefix()) && !"xmlns".equals(at.getNodeName()) && at.getNamespaceURI() == null) o.put(at.getLocalName(), at.getNodeValue());
        }
        if (child == null && o.isEmpty()) {
            String t = e.getTextContent();
            // Only the spellings "true" and "false" become booleans here, and every other text
            // stays a string, numbers and dates included, whereas a SCIM 1.1 service types each
            // attribute by its schema.
            return t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : t;
        }
        String name = e.getLocalName();
        // An array is recognised only by naming, not by the schema's multiValued flag as in SCIM
        // 1.1: emails holding a single email child still collapses to one key and gives [value],
        // and addresses with address children works through the "es" case.
        return same && child != null && o.length() == 1 && (name.equals(child + "s") || name.equals(child + "es")) ? a : o;
    }

    // A JSON reply as XML: a list or error is a scim:Response, a resource is named by the path's type.
    static String toXml(HttpExchange ex, String json) {
        String[] p = ex.getRequestURI().getPath().split("/");
        String type = p.length > 3 ? p[3].replaceAll("s$", "") : "Response";
        JSONObject o = new JSONObject(json);
        String root = o.has("Resources") || o.has("Errors") ? "Response" : type;
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><scim:" + root
            + " xmlns:scim=\"" + RestServer.SCIM1 + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        for (String k : o.keySet()) {
            if (k.equals("schemas")) continue;
            if (k.equals("Resources")) {
                sb.append("<Resources>");
                for (Object r : o.getJSONArray(k)) sb.append(element("Resource", r, " xsi:type=\"scim:" + type + "\""));
                sb.append("</Resources>");
            } else {
                sb.append(element(k, o.get(k), ""));
            }
        }
        return sb.append("</scim:").append(root).append(">").toString();
    }

    static String element(String name, Object v, String attrs) {
        StringBuilder sb = new StringBuilder("<").append(name).append(attrs).append(">");
        if (v instanceof JSONArray) {
            String one = name.endsWith("sses") ? name.substring(0, name.length() - 2) : name.replaceAll("s$", "");
            for (Object e : (JSONArray) v) sb.append(element(one, e, ""));
        } else if (v instanceof JSONObject) {
            for (String k : ((JSONObject) v).keySet()) if (!k.equals("schemas")) sb.append(element(k, ((JSONObject) v).get(k), ""));
        } else {
            sb.append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        return sb.append("</").append(name).append(">").toString();
    }
}
