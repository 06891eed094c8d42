// Stand-in for the HR service's Human_Resources SOAP web service (urn:com.workday/bsvc) as the WorkDay
// connector calls it: an in-memory JDK HttpServer on loopback answering Get_Workers and
// Get_Organizations from a workers file (read again at each call, so edits show at once). It checks the
// WS-Security UsernameToken against the file's users and honours what the request asks: worker
// references, Exclude_Inactive_Workers / Exclude_Employees / Exclude_Contingent_Workers, organization
// references, As_Of_Effective_Date and As_Of_Entry_DateTime, transaction-log criteria (business
// process types, effective and updated windows), Include_Transaction_Log_Data, Count and Page. A
// worker is active on a day between its hireDate and terminationDate; its events (process, effective,
// entered) form its transaction log; an event without "entered" counts as entered when the file was
// last changed. Dates may be written "today", "today+N" or "today-N" (days, UTC). A bad login, an
// unknown worker ID or a bad Count is a SOAP fault (Validation_Fault or Processing_Fault detail).
// Start: java -cp target/security.jar standin.WorkdayServer PORT examples/workday/workers.json
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request is parsed as namespace-aware XML, the workers file is read fresh, and the
 * UsernameToken is checked. The first child of the SOAP Body then picks getWorkers or
 * getOrganizations, whose XML fragment handle() wraps in the matching _Response element and a SOAP
 * envelope. A Fault becomes a status-500 SOAP fault carrying its code and detail; any other
 * exception becomes a SOAP-ENV:Server fault. getWorkers filters workers by reference, exclusion
 * flags, organization and transaction-log criteria, keeping each worker's filtered events beside
 * it. It then cuts the Count-sized page and renders each worker through worker(). Lookups through
 * first() walk direct children by local name, so namespace prefixes do not matter.
 */
public class WorkdayServer {

    static final String WD = "urn:com.workday/bsvc";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private final HttpServer server;
    private final Path dataFile;

    public static void main(String[] args) throws Exception {
        WorkdayServer s = new WorkdayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Workday stand-in on http://127.0.0.1:" + s.port() + "/ccx/service/<tenant>/Human_Resources/<version>");
    }

    public WorkdayServer(int port, String dataFile) throws IOException {
        this.dataFile = Paths.get(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path is routed to handle(), so the tenant and version in the URL are never
        // checked, whereas Workday serves each tenant only at its own URL.
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A SOAP fault to send back. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code, detail;

        Fault(String code, String message, String detail) {
            super(message);
            this.code = code;
            this.detail = detail;
        }

        static Fault validation(String message) {
            return new Fault("SOAP-ENV:Client.validationError", "Validation error occurred. " + message,
                "<wd:Validation_Fault><wd:Validation_Error><wd:Message>" + esc(message) + "</wd:Message></wd:Validation_Error></wd:Validation_Fault>");
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc;
            try {
                doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                throw new Fault("SOAP-ENV:Client", "Malformed request: " + e.getMessage(), null);
            }
            Element root = doc.getDocumentElement();
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            checkLogin(root, data.optJSONObject("users"));
            Element op = null;
            for (Element b : children(root, null)) if ("Body".equals(b.getLocalName())) op = children(b, null).isEmpty() ? null : children(b, null).get(0);
            String name = op == null ? "" : op.getLocalName();
            if ("Get_Workers_Request".equals(name)) reply = getWorkers(op, data);
            else if ("Get_Organizations_Request".equals(name)) reply = getOrganizations(op, data);
            else throw new Fault("SOAP-ENV:Client", "Unknown operation " + name, null);
            // The response's wd:version is fixed at v24.1 whatever version the request URL names,
            // whereas Workday answers with the version that was requested.
            reply = "<wd:" + name.replace("_Request", "_Response") + " xmlns:wd=\"" + WD + "\" wd:version=\"v24.1\">" + reply
                + "</wd:" + name.replace("_Request", "_Response") + ">";
        } catch (Fault e) {
            status = 500;
            reply = "<SOAP-ENV:Fault xmlns:wd=\"" + WD + "\"><faultcode>" + e.code + "</faultcode><faultstring>" + esc(e.getMessage())
                + "</faultstring>" + (e.detail == null ? "" : "<detail>" + e.detail + "</detail>") + "</SOAP-ENV:Fault>";
        } catch (Exception e) {
            status = 500;
            reply = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static void checkLogin(Element envelope, JSONObject users) throws Fault {
        Element token = first(envelope, "Header", "Security", "UsernameToken");
        String user = text(first(token, "Username")), password = text(first(token, "Password"));
        if (user == null || users == null || !users.has(user) || !users.getString(user).equals(password)) {
            throw new Fault("SOAP-ENV:Client.authenticationError", "invalid username or password", null);
        }
    }

    String getWorkers(Element req, JSONObject data) throws Exception {
        Element criteria = first(req, "Request_Criteria"), filter = first(req, "Response_Filter"), group = first(req, "Response_Group");
        LocalDate asOf = filter != null && first(filter, "As_Of_Effective_Date") != null
            ? LocalDate.parse(text(first(filter, "As_Of_Effective_Date")).substring(0, 10)) : LocalDate.now(ZoneOffset.UTC);
        Instant asOfEntry = filter != null && first(filter, "As_Of_Entry_DateTime") != null ? instant(text(first(filter, "As_Of_Entry_DateTime")), null) : null;
        Instant changed = Files.getLastModifiedTime(dataFile).toInstant();
        JSONArray workers = data.optJSONArray("workers") == null ? new JSONArray() : data.getJSONArray("workers");
        Element ref = first(req, "Request_References", "Worker_Reference", "ID");
        if (ref != null) {
            String id = text(ref), type = ref.getAttributeNS(WD, "type");
            JSONArray one = new JSONArray();
            for (int i = 0; i < workers.length(); i++) {
                JSONObject w = workers.getJSONObject(i);
                if (w.getString("id").equals(id) && (type.equals(w.optString("type", "Employee_ID")) || type.equals("WID"))) one.put(w);
            }
            if (one.isEmpty()) throw Fault.validation("Invalid ID value. '" + id + "' is not a valid ID value for type = '" + type + "'");
            workers = one;
        }
        List<JSONObject> found = new ArrayList<>();
        List<List<JSONObject>> logs = new ArrayList<>();
        for (int i = 0; i < workers.length(); i++) {
            JSONObject w = workers.getJSONObject(i);
            boolean contingent = "Contingent_Worker_ID".equals(w.optString("type"));
            boolean active = !date(w.getString("hireDate")).isAfter(asOf)
                && (w.isNull("terminationDate") || !w.has("terminationDate") || !date(w.getString("terminationDate")).isBefore(asOf));
            if (criteria != null && (flag(criteria, "Exclude_Inactive_Workers") && !active || flag(criteria, "Exclude_Employees") && !contingent
                || flag(criteria, "Exclude_Contingent_Workers") && contingent)) continue;
            Element org = criteria == null ? null : first(criteria, "Organization_Reference", "ID");
            if (org != null && !text(org).equals(w.optString("organization"))) continue;
            List<JSONObject> events = new ArrayList<>();
            JSONArray all = w.optJSONArray("events") == null ? new JSONArray() : w.getJSONArray("events");
            for (int j = 0; j < all.length(); j++) {
                JSONObject e = all.getJSONObject(j);
                Instant entered = instant(e.optString("entered", null), changed);
                if (asOfEntry != null && entered.isAfter(asOfEntry)) continue;
                events.add(new JSONObject(e.toMap()).put("entered", entered.toString()).put("effective", instant(e.getString("effective"), null).toString()));
            }
            List<Element> logCriteria = criteria == null ? new ArrayList<>() : children(criteria, "Transaction_Log_Criteria_Data");
            if (!logCriteria.isEmpty()) {
                List<JSONObject> matching = new ArrayList<>();
                for (JSONObject e : events) for (Element c : logCriteria) if (matches(e, c) && !matching.contains(e)) matching.add(e);
                if (matching.isEmpty()) continue;
                events = matching;
            } else if (!active && date(w.getString("hireDate")).isAfter(asOf)) {
                continue; // not hired yet on that day
            }
            found.add(new JSONObject(w.toMap()).put("active", active));
            logs.add(group != null && flag(group, "Include_Transaction_Log_Data") ? events : new ArrayList<>());
        }
        int count = filter != null && first(filter, "Count") != null ? Integer.parseInt(text(first(filter, "Count"))) : 100;
        int page = filter != null && first(filter, "Page") != null ? Integer.parseInt(text(first(filter, "Page"))) : 1;
        if (count < 1 || count > 999) throw Fault.validation("The value for Count must be between 1 and 999.");
        int pages = (found.size() + count - 1) / count;
        StringBuilder sb = new StringBuilder();
        if (ref != null && !found.isEmpty()) {
            sb.append("<wd:Request_References><wd:Worker_Reference>").append(ids(found.get(0))).append("</wd:Worker_Reference></wd:Request_References>");
        }
        sb.append("<wd:Response_Results><wd:Total_Results>").append(found.size()).append("</wd:Total_Results><wd:Total_Pages>").append(pages)
          .append("</wd:Total_Pages><wd:Page>").append(page).append("</wd:Page></wd:Response_Results><wd:Response_Data>");
        for (int i = (page - 1) * count; i >= 0 && i < Math.min(found.size(), page * count); i++) sb.append(worker(found.get(i), logs.get(i)));
        return sb.append("</wd:Response_Data>").toString();
    }

    /** The event's process is one of the criteria's types, and its moments fall in the windows given. */
    static boolean matches(JSONObject e, Element c) {
        List<String> types = new ArrayList<>();
        for (Element t : descendants(c, "Transaction_Type_Reference")) types.add(text(first(t, "ID")));
        if (!types.isEmpty() && !types.contains(e.getString("process"))) return false;
        Element range = first(c, "Transaction_Date_Range_Data");
        Instant effective = Instant.parse(e.getString("effective")), entered = Instant.parse(e.getString("entered"));
        return within(effective, range, "Effective_From", "Effective_Through") && within(entered, range, "Updated_From", "Updated_Through");
    }

    static boolean within(Instant t, Element range, String from, String through) {
        Element f = first(range, from), u = first(range, through);
        return (f == null || !t.isBefore(instant(text(f), null))) && (u == null || !t.isAfter(instant(text(u), null)));
    }

    static String ids(JSONObject w) {
        return "<wd:ID wd:type=\"WID\">" + esc(w.optString("wid", w.getString("id"))) + "</wd:ID><wd:ID wd:type=\""
            + w.optString("type", "Employee_ID") + "\">" + esc(w.getString("id")) + "</wd:ID>";
    }

    static String worker(JSONObject w, List<JSONObject> log) {
        StringBuilder sb = new StringBuilder("<wd:Worker><wd:Worker_Reference>").append(ids(w)).append("</wd:Worker_Reference><wd:Worker_Data>")
            .append("<wd:Worker_ID>").append(esc(w.getString("id"))).append("</wd:Worker_ID><wd:User_ID>").append(esc(w.optString("userId")))
            .append("</wd:User_ID><wd:Personal_Data><wd:Name_Data><wd:Legal_Name_Data><wd:Name_Detail_Data wd:Formatted_Name=\"")
            .append(esc(w.optString("firstName") + " " + w.optString("lastName"))).append("\"><wd:First_Name>").append(esc(w.optString("firstName")))
            .append("</wd:First_Name><wd:Last_Name>").append(esc(w.optString("lastName"))).append("</wd:Last_Name></wd:Name_Detail_Data></wd:Legal_Name_Data></wd:Name_Data>")
            .append("<wd:Contact_Data><wd:Email_Address_Data><wd:Email_Address>").append(esc(w.optString("email")))
            .append("</wd:Email_Address></wd:Email_Address_Data></wd:Contact_Data></wd:Personal_Data><wd:Employment_Data><wd:Worker_Job_Data><wd:Position_Data>")
            .append("<wd:Business_Title>").append(esc(w.optString("title"))).append("</wd:Business_Title>")
            .append("<wd:Manager_as_of_last_detected_manager_change_Reference><wd:ID wd:type=\"Employee_ID\">").append(esc(w.optString("manager")))
            .append("</wd:ID></wd:Manager_as_of_last_detected_manager_change_Reference></wd:Position_Data></wd:Worker_Job_Data>")
            .append("<wd:Worker_Status_Data><wd:Active>").append(w.getBoolean("active") ? 1 : 0).append("</wd:Active><wd:Hire_Date>")
            .append(date(w.getString("hireDate"))).append("Z</wd:Hire_Date>");
        if (w.has("terminationDate") && !w.isNull("terminationDate")) {
            sb.append("<wd:Terminated>1</wd:Terminated><wd:Termination_Date>").append(date(w.getString("terminationDate"))).append("Z</wd:Termination_Date>");
        }
        sb.append("</wd:Worker_Status_Data></wd:Employment_Data><wd:Organization_Data><wd:Worker_Organization_Data><wd:Organization_Data><wd:Organization_Reference_ID>")
          .append(esc(w.optString("organization"))).append("</wd:Organization_Reference_ID></wd:Organization_Data></wd:Worker_Organization_Data></wd:Organization_Data>");
        if (!log.isEmpty()) {
            sb.append("<wd:Transaction_Log_Entry_Data>");
            for (JSONObject e : log) {
                sb.append("<wd:Transaction_Log_Entry><wd:Transaction_Log_Data><wd:Transaction_Effective_Moment>").append(e.getString("effective"))
                  .append("</wd:Transaction_Effective_Moment><wd:Transaction_Entry_Moment>").append(e.getString("entered"))
                  .append("</wd:Transaction_Entry_Moment><wd:Transaction_Log_Type_Reference><wd:ID wd:type=\"Business_Process_Type\">")
                  .append(esc(e.getString("process"))).append("</wd:ID></wd:Transaction_Log_Type_Reference></wd:Transaction_Log_Data></wd:Transaction_Log_Entry>");
            }
            sb.append("</wd:Transaction_Log_Entry_Data>");
        }
        return sb.append("</wd:Worker_Data></wd:Worker>").toString();
    }

    String getOrganizations(Element req, JSONObject data) throws Fault {
        Element type = first(req, "Request_Criteria", "Organization_Type_Reference", "ID");
        Element filter = first(req, "Response_Filter");
        int count = filter != null && first(filter, "Count") != null ? Integer.parseInt(text(first(filter, "Count"))) : 100;
        int page = filter != null && first(filter, "Page") != null ? Integer.parseInt(text(first(filter, "Page"))) : 1;
        if (count < 1 || count > 999) throw Fault.validation("The value for Count must be between 1 and 999.");
        List<JSONObject> found = new ArrayList<>();
        JSONArray orgs = data.optJSONArray("organizations") == null ? new JSONArray() : data.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) {
            if (type == null || text(type).equals(orgs.getJSONObject(i).optString("type"))) found.add(orgs.getJSONObject(i));
        }
        StringBuilder sb = new StringBuilder("<wd:Response_Results><wd:Total_Results>").append(found.size()).append("</wd:Total_Results><wd:Total_Pages>")
            .append((found.size() + count - 1) / count).append("</wd:Total_Pages><wd:Page>").append(page).append("</wd:Page></wd:Response_Results><wd:Response_Data>");
        for (int i = (page - 1) * count; i >= 0 && i < Math.min(found.size(), page * count); i++) {
            sb.append("<wd:Organization><wd:Organization_Data><wd:Reference_ID>").append(esc(found.get(i).getString("id")))
              .append("</wd:Reference_ID><wd:Name>").append(esc(found.get(i).optString("name"))).append("</wd:Name></wd:Organization_Data></wd:Organization>");
        }
        return sb.append("</wd:Response_Data>").toString();
    }

    /** "today", "today+N", "today-N" (days, UTC) or an ISO date. */
    static LocalDate date(String s) {
        if (s.startsWith("today")) return LocalDate.now(ZoneOffset.UTC).plusDays(s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0);
        return LocalDate.parse(s.substring(0, 10));
    }

    /** A date as its start of day (UTC), an xsd:dateTime as it is; null gives the default. */
    static Instant instant(String s, Instant otherwise) {
        if (s == null || s.isEmpty()) return otherwise;
        if (s.startsWith("today") || s.length() <= 10) return date(s).atStartOfDay().toInstant(ZoneOffset.UTC);
        return OffsetDateTime.parse(s).toInstant();
    }

    static boolean flag(Element parent, String name) {
        Element e = first(parent, name);
        return e != null && ("true".equals(text(e)) || "1".equals(text(e)));
    }

    static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) list.add((Element) n);
        }
        return list;
    }

    static List<Element> descendants(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Element c : children(parent, null)) {
            if (localName.equals(c.getLocalName())) list.add(c);
            list.addAll(descendants(c, localName));
        }
        return list;
    }

    /** The first element down the path of local names. */
    static Element first(Element e, String... path) {
        for (String p : path) {
            List<Element> c = children(e, p);
            e = c.isEmpty() ? null : c.get(0);
        }
        return e;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
