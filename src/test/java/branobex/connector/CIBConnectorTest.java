package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.cib.request.IIQRequestObject;
import branobex.object.Filter;
import standin.RestServer;

/** The cloud-bridge connector, proxying a target application, against the stand-in bridge. */
class CIBConnectorTest {

    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        server.load(new String(Files.readAllBytes(Paths.get("examples/cloudbridge/data.json")), "UTF-8"));
        app = WebServicesConnectorTest.startApp(server, "examples/cloudbridge/app.json");
        // Only the exact quoted string "8089" is replaced, so the port must appear as a JSON
        // string in the app file.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\"8089\"", "\"" + server.port() + "\"").getBytes("UTF-8"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void readJobs() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        // paged by blockSize 2 over three accounts
        assertEquals(3, RunnerSupport.run(app, "iterate", "account").split("\n").length);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("group Auditors (Auditors)"));
        String parts = RunnerSupport.run(app, "partitions", "account");
        // Three partitions, counted by the occurrences of "partition "; the third covers only
        // account 3, bkent.
        assertEquals(3, parts.split("partition ").length - 1, parts);
        assertTrue(parts.contains("partition account 3-3\naccount bkent"), parts);
        String jdoe = RunnerSupport.run(app, "get", "account", "jdoe");
        // The read must not expose the password attribute.
        assertTrue(jdoe.contains("\"fullName\":\"John Doe\"") && !jdoe.contains("password"), jdoe);
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
        // Schema output lists each attribute indented by two spaces, followed by its type.
        assertTrue(RunnerSupport.run(app, "schema", "account").contains("  department string"));
        // A right password signs in; a wrong one fails with "not correct".
        assertTrue(RunnerSupport.run(app, "authenticate", "jdoe", "Secret1!").startsWith("Authenticated: account jdoe"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "jdoe", "wrong"));
        assertTrue(e.getMessage().contains("not correct"), e.getMessage());
    }

    @Test
    void provision() throws Exception {
        for (String p : new String[] {"create", "modify", "disable", "delete"})
            assertTrue(RunnerSupport.run(app, "provision", "examples/cloudbridge/plan-" + p + ".json").contains("result plan: committed"), p);
        String all = RunnerSupport.run(app, "iterate", "account");
        // After the plans, cwu exists and jdoe has moved to Treasury and Auditors.
        assertTrue(all.contains("account cwu") && all.contains("\"groups\":[\"Auditors\"],\"id\":\"jdoe\",\"department\":\"Treasury\""), all);
        // One account is disabled and bkent is gone.
        assertTrue(all.contains("\"IIQDisabled\":true") && !all.contains("bkent"), all);
        // A plan on a missing object reports a failed plan with the error text, instead of
        // throwing.
        assertTrue(RunnerSupport.run(app, "provision", "examples/cloudbridge/plan-unknown.json").contains("failed errors=[object not found: nobody]"));
    }

    @Test
    void queryStringsRoundTrip() {
        IIQRequestObject r = new IIQRequestObject();
        // Parses eq and sw joined by and; both attribute names must survive.
        Filter f = r.buildFilterFromString("department eq \"IT\" and fullName sw \"Bo\"");
        assertTrue(f.toString().contains("department") && f.toString().contains("fullName"), f.toString());
        java.util.Map<String, Object> ops = new java.util.LinkedHashMap<>();
        ops.put("a b", "x&y");
        // Form encoding: the space becomes '+' and '&' becomes %26.
        assertEquals("a+b=x%26y", r.buildStringFromOptionMap(ops));
        assertEquals("x&y", r.buildOptionMapFromString("a+b=x%26y").get("a b"));
        // An in filter prints as a parenthesised list of quoted values.
        assertEquals("department in (\"IT\", \"HR\")", r.buildStringFromFilter(Filter.in("department", java.util.Arrays.asList("IT", "HR"))));
    }

    @Test
    void requestOptionsDecodeOnce() {
        // Proxy request: getQueryString returns a fixed query, and every other method returns
        // null.
        javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {javax.servlet.http.HttpServletRequest.class},
            (p, m, a) -> "getQueryString".equals(m.getName()) ? "a+b=x%26y%2B1&m=%7B%7D&l=+%5Bu%2C+v%5D" : null);
        java.util.Map<String, Object> ops = new IIQRequestObject(req, null, java.util.Arrays.asList("Users")).getOptions();
        // %2B decodes to '+' once; decoding twice would turn it into a space.
        assertEquals("x&y+1", ops.get("a b"));
        // "%7B%7D" decodes to "{}", which becomes an empty map.
        assertEquals(new java.util.HashMap<String, String>(), ops.get("m"));
        // "+%5Bu%2C+v%5D" decodes to " [u, v]", which becomes a list of u and v.
        assertEquals(java.util.Arrays.asList("u", "v"), ops.get("l"));
        // ne is parsed into a not-equal filter printed as "!=".
        assertTrue(new IIQRequestObject().buildFilterFromString("department ne \"IT\"").toString().contains("!="));
    }

    @Test
    void appSyncLeavesTheTargetApplicationEncrypted() throws Exception {
        branobex.object.Application a = new branobex.object.Application();
        // The connector is built from the attributes of the app file.
        a.setAttributes(new branobex.object.Attributes<String, Object>(new org.json.JSONObject(new String(Files.readAllBytes(app), "UTF-8")).getJSONObject("attributes").toMap()));
        branobex.connector.cib.CIBConnector c = new branobex.connector.cib.CIBConnector(a);
        // Proxy services: decrypt strips the "enc:" prefix, and every other method returns a copy
        // of its first argument made by a round trip through XML.
        c.setConnectorServices((eldevan.ConnectorServices) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {eldevan.ConnectorServices.class}, (p, m, args) -> "decrypt".equals(m.getName()) ? ((String) args[0]).replace("enc:", "")
                : branobex.object.BranoBexObject.parseXml(null, ((branobex.object.BranoBexObject) args[0]).toXml())));
        branobex.object.Application target = new branobex.object.Application();
        target.setName("HR Forest");
        // The Active Directory type brings in the forest and domain password attributes.
        target.setType(branobex.connector.cib.CIBConnector.ACTIVE_DIRECTORY_APPLICATION);
        target.setAttribute("forestAdminPassword", "enc:forest");
        target.setAttribute("domainSettings", new java.util.ArrayList<>(java.util.List.of(new java.util.HashMap<>(java.util.Map.of("password", "enc:domain")))));
        // The sync must report success while leaving the passed object's passwords encrypted.
        assertTrue(c.syncApplicationObject(target));
        assertEquals("enc:forest", target.getAttributeValue("forestAdminPassword"));
        // The same holds for passwords nested in the domainSettings list of maps.
        assertEquals("enc:domain", ((java.util.Map<?, ?>) target.getListAttributeValue("domainSettings").get(0)).get("password"));
    }

    @Test
    void notFilterKeepsItsNegation() {
        IIQRequestObject r = new IIQRequestObject();
        Filter not = Filter.not(Filter.eq("department", "IT"));
        // Printing a not filter and parsing it back must give the same filter, still negated.
        assertEquals(not.toString(), r.buildFilterFromString(r.buildStringFromFilter(not)).toString());
    }
}
