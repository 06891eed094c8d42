// Stand-in for the GRC system's SOAP web services that SAPGRCConnector calls (user access request,
// request details, inbound audit logs, risk analysis without number), on 127.0.0.1 only. Each call
// must carry Basic credentials of a user in the data file (else 401) and go to the binding path of
// its service (else 404); a user may call only the services listed for him (else a SOAP fault; for
// risk analysis a return message with number 4, as the system answers a missing authorization).
// Requests are kept in memory: a user access request adds one, details and audit logs read one.
// Start: java -cp target/security.jar standin.GrcServer examples/sapgrc/data.json 18452
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GrcServer {

	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	static final Map<String, String> SERVICES = Map.of("GracIdmUsrAccsReqServices", "grac_user_acces_ws",
			"GracIdmReqDetailsServices", "grac_request_details_ws", "GracIdmInboundAuditLogs", "grac_audit_logs_ws",
			"GracIdmRiskWoutNoServices", "grac_risk_analysis_wout_no_ws");

	private final Map<String, JSONObject> users = new LinkedHashMap<>();

	private final Map<String, JSONObject> requests = new LinkedHashMap<>();

	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		GrcServer s = new GrcServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("GRC web services stand-in on http://127.0.0.1:" + s.port());
	}

	public GrcServer(String dataFile, int port) throws IOException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		for (Object u : data.getJSONArray("users"))
			users.put(((JSONObject) u).getString("id"), (JSONObject) u);
		for (Object r : data.optJSONArray("requests") == null ? new JSONArray() : data.getJSONArray("requests"))
			requests.put(((JSONObject) r).getString("number"), (JSONObject) r);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] cred = auth == null || !auth.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		JSONObject user = cred.length == 2 ? users.get(cred[0]) : null;
		if (user == null || !user.getString("password").equals(cred[1])) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SAP NetWeaver Application Server\"");
			send(ex, 401, "Unauthorized");
			return;
		}
		Element op;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
					.getElementsByTagNameNS(ENV, "Body").item(0);
			op = (Element) body.getElementsByTagNameNS("*", "*").item(0);
		} catch (Exception e) {
			fault(ex, "Malformed request: " + e.getMessage());
			return;
		}
		String name = op.getLocalName();
		if (!SERVICES.containsKey(name) || !ex.getRequestURI().getPath().contains("/" + SERVICES.get(name))) {
			send(ex, 404, "No service for " + name + " at " + ex.getRequestURI().getPath());
			return;
		}
		boolean allowed = user.getJSONArray("services").toList().contains(name);
		if (!allowed && !name.equals("GracIdmRiskWoutNoServices")) {
			fault(ex, "User " + cred[0] + " is not authorized for service " + SERVICES.get(name));
			return;
		}
		StringBuilder out = new StringBuilder();
		JSONObject request = requests.get(text(op, "RequestNumber"));
		if (name.equals("GracIdmUsrAccsReqServices")) {
			String userid = text(op, "Userid");
			if (userid.isEmpty()) {
				message(out, "4", "ERROR", "User ID is missing in the request");
			} else {
				// No field of the request other than Userid is checked, and the new request stays
				// OPEN for good because nothing here approves or rejects it. The real service
				// validates the request and runs it through its approval workflow.
				String number = String.valueOf(1000000 + requests.size() + 1);
				requests.put(number, new JSONObject().put("number", number).put("userid", userid).put("status", "OPEN")
						.put("requestor", cred[0]).put("log", new JSONArray().put("Request " + number + " submitted by " + cred[0])));
				out.append("<RequestNo>").append(number).append("</RequestNo>");
				message(out, "0", "SUCCESS", "Request " + number + " created");
			}
		} else if (name.equals("GracIdmRiskWoutNoServices")) {
			// No risks are analysed or returned: an authorized caller always gets success, while
			// the real service reports the risk violations it finds.
			if (!allowed)
				message(out, "4", "ERROR", "User " + cred[0] + " has no authorization for risk analysis");
			else
				message(out, "0", "SUCCESS", "Risk analysis done for object type " + text(op, "ObjectType"));
		} else if (request == null) {
			message(out, "4", "ERROR", "Request number '" + text(op, "RequestNumber") + "' not found");
		} else if (name.equals("GracIdmReqDetailsServices")) {
			// Only the stored status is returned, not the users, roles and other details that the
			// real service lists for a request.
			out.append("<Status>").append(request.getString("status")).append("</Status>");
			message(out, "0", "SUCCESS", "Request details of " + request.getString("number"));
		} else {
			out.append("<AuditLogs>");
			for (Object line : request.getJSONArray("log"))
				out.append("<item><Description>").append(esc(line)).append("</Description></item>");
			out.append("</AuditLogs>");
			message(out, "0", "SUCCESS", "Audit log of " + request.getString("number"));
		}
		send(ex, 200, "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body><n0:" + name + "Response xmlns:n0=\""
				+ op.getNamespaceURI() + "\">" + out + "</n0:" + name + "Response></soapenv:Body></soapenv:Envelope>");
	}

	private static String text(Element op, String name) {
		NodeList l = op.getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static void message(StringBuilder out, String no, String type, String statement) {
		out.append("<MsgReturn><MsgNo>").append(no).append("</MsgNo><MsgType>").append(type).append("</MsgType><MsgStatement>")
				.append(esc(statement)).append("</MsgStatement></MsgReturn>");
	}

	private static String esc(Object v) {
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void fault(HttpExchange ex, String message) throws IOException {
		send(ex, 500, "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
				+ esc(message) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
