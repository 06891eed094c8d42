/*
 * Stand-in for a site's SOAP web services (UserGroup.asmx, Search.asmx, SiteData.asmx, Webs.asmx,
 * Permissions.asmx) that the generated Axis port types below stand in for: an in-memory site read once
 * per JVM from the JSON file named by the system property sharepoint.data ({"user", "password",
 * "users": [{attributes..., "groups": [...], "roles": [...]}], "groups": [...], "roles": [...]}),
 * answered with the XML the site's services send back.
 */
package branobex.connector.sharepoint.webservices;

import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.message.MessageElement;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xml.sax.InputSource;

public class SiteStandIn {

    static final Map<String, JSONObject> SITES = new HashMap<String, JSONObject>();

    /** The site's records, after checking the stub's credentials. */
    public static JSONObject site(org.apache.axis.client.Stub stub) throws java.rmi.RemoteException {
        String file = System.getProperty("sharepoint.data");
        if (file == null) {
            throw new java.rmi.RemoteException("No site stand-in (set -Dsharepoint.data=DATA.json)");
        }
        JSONObject site;
        synchronized (SITES) {
            site = SITES.computeIfAbsent(file, f -> {
                try (FileReader r = new FileReader(f)) {
                    return (JSONObject) new JSONParser().parse(r);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + f + ": " + e.getMessage(), e);
                }
            });
        }
        if (!String.valueOf(site.get("user")).equals(stub.getUsername()) || !String.valueOf(site.get("password")).equals(stub.getPassword())) {
            throw new java.rmi.RemoteException("(401)Unauthorized");
        }
        return site;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(JSONObject site, String name) {
        return (List<Map<String, Object>>) site.getOrDefault(name, new java.util.ArrayList<Object>());
    }

    public static Map<String, Object> find(JSONObject site, String name, String key, String value) {
        for (Map<String, Object> m : list(site, name)) {
            if (value != null && value.equalsIgnoreCase(String.valueOf(m.get(key)))) return m;
        }
        return null;
    }

    public static String escape(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One element named tag with the record's plain values as attributes. */
    public static String element(String tag, Map<String, Object> record) {
        StringBuilder sb = new StringBuilder("<" + tag);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (!(e.getValue() instanceof List) && !"password".equals(e.getKey())) sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        return sb.append("/>").toString();
    }

    /** The result body of a UserGroup operation as the message elements of its result. */
    public static MessageElement[] any(String xml) throws java.rmi.RemoteException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return new MessageElement[] { new MessageElement(f.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml))).getDocumentElement()) };
        } catch (Exception e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }
}
