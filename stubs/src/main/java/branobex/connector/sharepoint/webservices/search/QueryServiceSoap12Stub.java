/*
 * Stand-in for the generated Axis stub of the site's Search service (not served): runs a people query
 * packet (StartAt, Count, the query's "AccountName"='...' condition) over the in-memory site's users and
 * answers with a ResponsePacket of Documents and their Properties.
 */
package branobex.connector.sharepoint.webservices.search;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import branobex.connector.sharepoint.webservices.SiteStandIn;

public class QueryServiceSoap12Stub extends org.apache.axis.client.Stub implements QueryServiceSoap_PortType {

    /**
     * These properties are returned whatever columns the query selects, while the Search service
     * returns the columns that were asked for.
     */
    static final String[] PROPERTIES = { "AccountName", "FirstName", "LastName", "PreferredName", "UserName", "UserProfile_GUID", "Path", "AboutMe" };

    public QueryServiceSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }

    public String query(String queryXml) throws java.rmi.RemoteException {
        org.json.simple.JSONObject site = SiteStandIn.site(this);
        Document packet;
        try {
            packet = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(queryXml)));
        } catch (Exception e) {
            throw new java.rmi.RemoteException("Malformed query packet: " + e.getMessage(), e);
        }
        int startAt = Integer.parseInt(packet.getElementsByTagName("StartAt").item(0).getTextContent().trim());
        int count = Integer.parseInt(packet.getElementsByTagName("Count").item(0).getTextContent().trim());
        String sql = packet.getElementsByTagName("QueryText").item(0).getTextContent();
        // Only the AccountName equality is read from the query text, and every other condition or
        // ordering is ignored, while the Search service evaluates the whole query.
        Matcher m = Pattern.compile("\"AccountName\"\\s*=\\s*'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE).matcher(sql);
        String account = m.find() ? m.group(1).replace("''", "'") : null;
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> u : SiteStandIn.list(site, "users")) {
            if (!"True".equals(u.get("IsDomainGroup")) && (account == null || account.equalsIgnoreCase(String.valueOf(u.get("LoginName"))))) hits.add(u);
        }
        if (hits.isEmpty()) {
            return "<ResponsePacket xmlns=\"urn:Microsoft.Search.Response\"><Response><Status>ERROR_NO_RESULTS_FOUND</Status></Response></ResponsePacket>";
        }
        StringBuilder sb = new StringBuilder("<ResponsePacket xmlns=\"urn:Microsoft.Search.Response\"><Response><Range>");
        List<Map<String, Object>> page = hits.subList(Math.min(startAt - 1, hits.size()), Math.min(startAt - 1 + count, hits.size()));
        sb.append("<StartAt>").append(startAt).append("</StartAt><Count>").append(page.size()).append("</Count><TotalAvailable>").append(hits.size()).append("</TotalAvailable><Results>");
        for (Map<String, Object> u : page) {
            sb.append("<Document><Properties>");
            for (String p : PROPERTIES) {
                Object v = p.equals("AccountName") ? u.get("LoginName") : u.get(p);
                if (v != null) sb.append("<Property><Name>").append(p.toUpperCase()).append("</Name><Type>String</Type><Value>").append(SiteStandIn.escape(v)).append("</Value></Property>");
            }
            sb.append("</Properties></Document>");
        }
        return sb.append("</Results></Range><Status>SUCCESS</Status></Response></ResponsePacket>").toString();
    }
}
