// Stand-in for a Remedy help-desk SOAP web service, served by RestServer on POST /remedy/...: the
// body's first element names the operation: *Submit* creates an incident (fields from its children)
// and answers its Incident_Number; *Query*/*Get* answers the incident's fields (with InstanceId);
// *Modify*/*Update*/*WorkInfo* changes the incident named by Incident_Number or InstanceId. An
// unknown incident is a SOAP fault. Incidents are kept in memory in collection "remedy/incidents".
// The header's AuthenticationInfo (userName, password) must be a user of collection "remedy/logins".
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

class RemedySoap {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    final RestServer server;

    RemedySoap(RestServer server) {
        this.server = server;
    }

    void handle(HttpExchange ex, String body) throws IOException {
        Element op;
        String user, password;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Element soapBody = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
            op = first(soapBody);
            Element header = (Element) doc.getElementsByTagNameNS(ENV, "Header").item(0);
            user = text(header, "userName");
            password = text(header, "password");
        } catch (Exception e) {
            fault(ex, "soapenv:Client", "Malformed request: " + e.getMessage());
            return;
        }
        JSONObject login = server.coll("remedy/logins").get(user);
        if (login == null || !password.equals(login.optString("password", null))) {
            fault(ex, "soapenv:Server", "ERROR (623): Authentication failed; " + user);
            return;
        }
        String name = op.getLocalName(), ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
        Map<String, JSONObject> incidents = server.coll("remedy/incidents");
        JSONObject in = new JSONObject();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) in.put(n.getLocalName(), n.getTextContent());
        JSONObject inc = null;
        if (name.contains("Submit")) {
            String number = String.format("INC%012d", server.nextId.incrementAndGet());
            inc = new JSONObject(in.toMap()).put("Incident_Number", number).put("InstanceId", "AGGAA" + number)
                .put("Status", in.optString("Status", "New"));
            incidents.put(number, inc);
            reply(ex, ns, name, new JSONObject().put("Incident_Number", number));
            return;
        }
        for (JSONObject o : incidents.values())
            if (o.getString("Incident_Number").equals(in.optString("Incident_Number"))
                || o.getString("InstanceId").equals(in.optString("InstanceId"))) inc = o;
        if (inc == null) {
            fault(ex, "soapenv:Client", "ERROR (302): Entry does not exist in database; " + in.optString("Incident_Number", in.optString("InstanceId")));
            return;
        }
        if (name.contains("Query") || name.contains("Get")) {
            reply(ex, ns, name, inc);
            return;
        }
        for (String k : in.keySet()) if (!k.equals("Incident_Number") && !k.equals("InstanceId")) inc.put(k, in.get(k));
        reply(ex, ns, name, new JSONObject().put("Incident_Number", inc.get("Incident_Number")));
    }

    static String text(Element parent, String name) {
        Node n = parent == null ? null : parent.getElementsByTagNameNS("*", name).item(0);
        return n == null ? "" : n.getTextContent();
    }

    static Element first(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("empty SOAP body");
    }

    static String esc(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void reply(HttpExchange ex, String ns, String op, JSONObject fields) throws IOException {
        StringBuilder sb = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body><ns0:" + op
            + "Response xmlns:ns0=\"" + esc(ns) + "\">");
        for (String k : fields.keySet()) sb.append("<ns0:").append(k).append('>').append(esc(fields.get(k))).append("</ns0:").append(k).append('>');
        sb.append("</ns0:").append(op).append("Response></soapenv:Body></soapenv:Envelope>");
        RestServer.send(ex, 200, sb.toString(), "text/xml; charset=utf-8");
    }

    static void fault(HttpExchange ex, String code, String message) throws IOException {
        RestServer.send(ex, 500, "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body><soapenv:Fault><faultcode>" + code
            + "</faultcode><faultstring>" + esc(message) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>",
            "text/xml; charset=utf-8");
    }
}
