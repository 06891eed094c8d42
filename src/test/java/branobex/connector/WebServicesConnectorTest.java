package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.webservices.EndPoint;
import branobex.connector.webservices.JSONResponseParser;
import branobex.connector.webservices.XmlResponseParser;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.connector.webservices.paging.PagingConstants;
import branobex.connector.webservices.paging.WebServicesPaginator;
import standin.RestServer;

class WebServicesConnectorTest {

    RestServer server;
    Path app;

    /** Starts the stand-in on a free loopback port and writes that port into a copy of the example app. */
    static Path startApp(RestServer server, String example) throws Exception {
        // Data is loaded before start(0). port() then gives the port the server actually uses.
        server.load(new String(Files.readAllBytes(Paths.get("examples/webservices/data.json")), "UTF-8"));
        server.start(0);
        Path app = Files.createTempFile("app", ".json");
        Files.write(app, new String(Files.readAllBytes(Paths.get(example)), "UTF-8")
            .replace("127.0.0.1:8089", "127.0.0.1:" + server.port()).getBytes("UTF-8"));
        return app;
    }

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        app = startApp(server, "examples/webservices/app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testIterateWithPagingAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // Each account line is type, id and name in parentheses, followed by the JSON attributes.
        // The groups value must arrive as a list of two ids.
        assertTrue(accounts.contains("account u3 (grace)") && accounts.contains("\"groups\":[\"g1\",\"g2\"]"), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.startsWith("group g1 (Engineering)") && groups.contains("\"description\":\"Researchers\""), groups);
        assertTrue(RunnerSupport.run(app, "get", "account", "u2").startsWith("account u2 (alan)"));
        // A missing id surfaces the server's 404 in the exception message.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "u9"));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void provisionAndAuthenticate() throws Exception {
        String created = RunnerSupport.run(app, "provision", "examples/webservices/plan-create.json");
        // Create prints the id the server assigned, 1001, together with the returned object.
        assertTrue(created.contains("result Create : committed object=account 1001 (barbara)"), created);
        RunnerSupport.run(app, "provision", "examples/webservices/plan-modify.json");
        RunnerSupport.run(app, "provision", "examples/webservices/plan-disable.json");
        RunnerSupport.run(app, "provision", "examples/webservices/plan-enable.json");
        RunnerSupport.run(app, "provision", "examples/webservices/plan-delete.json");
        // The five plans run in order on the same server data. The checks below read the state all
        // of them leave behind: groups and email on one account, active as the string false on
        // another, and a third account gone from iteration.
        String ada = RunnerSupport.run(app, "get", "account", "u1");
        assertTrue(ada.contains("\"groups\":[\"g2\"]") && ada.contains("ada.lovelace@example.test"), ada);
        assertTrue(RunnerSupport.run(app, "get", "account", "u2").contains("\"active\":\"false\""));
        assertFalse(RunnerSupport.run(app, "iterate", "account").contains("account u3 "));
        assertTrue(RunnerSupport.run(app, "authenticate", "ada", "Secret1!").startsWith("Authenticated: account u1 (ada)"));
        // A wrong password fails with the server's 401 in the message.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "ada", "wrong"));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void createWithEntitlementsSendsEachValue() throws Exception {
        // The create body's empty groups list becomes the quoted $plan.groups$ placeholder, and
        // createAccountWithEntReq and isQuotesEnabled are turned on. The escaped quotes match the
        // body text as it sits inside a JSON string in the app file.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\\\"groups\\\": []", "\\\"groups\\\": \\\"$plan.groups$\\\"")
            .replace("\"username\": \"admin\"", "\"username\": \"admin\", \"createAccountWithEntReq\": true, \"isQuotesEnabled\": true").getBytes("UTF-8"));
        // The Create request has an empty nativeIdentity and adds groups as a two-value list. The
        // created object must list both groups.
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"\", \"attributes\": ["
            + "{\"name\": \"userName\", \"op\": \"Set\", \"value\": \"edsger\"}, {\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"g1\", \"g2\"]}]}]}").getBytes("UTF-8"));
        String created = RunnerSupport.run(app, "provision", plan.toString());
        assertTrue(created.contains("(edsger)") && created.contains("\"groups\":[\"g1\",\"g2\"]"), created);
    }

    @Test
    void oauthTokenStaysOutOfStoredHeaders() throws Exception {
        // BasicLogin becomes OAuthLogin with access token abc, and the first header object is
        // emptied. test must fail. The app file must still not contain Bearer abc, so a header
        // built from the token is never written back into the saved definition.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\"BasicLogin\"", "\"OAuthLogin\", \"accesstoken\": \"abc\"")
            .replaceFirst("\"header\": \\{[^}]*\\}", "\"header\": {}").getBytes("UTF-8"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        assertFalse(new String(Files.readAllBytes(app), "UTF-8").contains("Bearer abc"));
    }

    @Test
    void serviceLoginIsChecked() throws Exception {
        // Two more data sets are loaded into the same running server, so the examples that use
        // them can be served at once.
        for (String d : new String[] {"servicenow", "cloudbridge"})
            server.load(new String(Files.readAllBytes(Paths.get("examples/" + d + "/data.json")), "UTF-8"));
        for (String ex : new String[] {"webservices", "scim", "scim2", "oim", "servicenow", "servicedesk", "cloudbridge"}) {
            // Both the host:port form and a bare quoted 8089 are rewritten, since the example apps
            // store the port in either form.
            String text = new String(Files.readAllBytes(Paths.get("examples/" + ex + "/app.json")), "UTF-8")
                .replace("127.0.0.1:8089", "127.0.0.1:" + server.port()).replace("\"8089\"", "\"" + server.port() + "\"");
            Files.write(app, text.getBytes("UTF-8"));
            assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"), ex);
            // The regex appends x to every password value, e.g. pw becomes pwx. Each app must then
            // fail test, which shows its login really checks credentials.
            Files.write(app, text.replaceAll("\"password\": \"([^\"]+)\"", "\"password\": \"$1x\"").getBytes("UTF-8"));
            assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"), ex);
        }
    }

    @Test
    void pagingStepsResolveResponseAndTerminate() {
        EndPoint ep = new EndPoint();
        ep.setRootPath("$.items");
        // limit is 2, and offset is 4 + 2 * 3 = 10 because multiplication binds first. page is (3
        // - 1) * 10 - 2 - 3 = 15 because subtraction runs left to right. RECORDS_COUNT counts the
        // two items under $.items; 2 is not below 2, so paging goes on.
        PaginationInfo info = new PaginationInfo().setEndpoint(ep).setResponseBody("{\"items\":[1,2],\"offset\":4,\"next\":{\"page\":3}}");
        new WebServicesPaginator(PagingConstants.PaginatorType.JSON, info).evaluate(
            "$limit$ = 2", "$offset$ = $response.offset$ + $limit$ * 3", "$page$ = ($response.next.page$ - 1) * 10 - 2 - 3",
            "TERMINATE_IF $RECORDS_COUNT$ < $limit$");
        assertEquals(10, info.getVariableMap().get("offset"));
        assertEquals(15, info.getVariableMap().get("page"));
        assertFalse(info.isTerminate());
        // The variable map lives in info, so the second paginator still sees limit 2 and offset
        // 10. One item is below the limit, so paging terminates, and the later offset step is not
        // applied: offset stays 10.
        info.setResponseBody("{\"items\":[1]}");
        new WebServicesPaginator(PagingConstants.PaginatorType.JSON, info).evaluate("TERMINATE_IF $RECORDS_COUNT$ < $limit$", "$offset$ = 99");
        assertTrue(info.isTerminate());
        assertEquals(10, info.getVariableMap().get("offset"));
    }

    @Test
    void pagingConditionsFollowPrecedence() {
        EndPoint ep = new EndPoint();
        ep.setRootPath("$.items");
        PaginationInfo info = new PaginationInfo().setEndpoint(ep).setResponseBody("{\"items\":[1,2],\"offset\":4,\"total\":6,\"last\":\"true\",\"state\":\"all done\"}");
        // done compares a response field with a quoted string that contains a space and comes out
        // true. In the condition, && binds looser than + and >=: last is the string true, and 4 +
        // 2 >= 6, so paging terminates.
        new WebServicesPaginator(PagingConstants.PaginatorType.JSON, info).evaluate("$limit$ = 2", "$done$ = ($response.state$ == \"all done\")",
            "TERMINATE_IF $response.last$ && $response.offset$ + $limit$ >= $response.total$");
        assertEquals(true, info.getVariableMap().get("done"));
        assertTrue(info.isTerminate());
    }

    @Test
    void pageWithoutRootPathHasNoRecords() {
        EndPoint ep = new EndPoint();
        ep.setRootPath("$.items");
        PaginationInfo info = new PaginationInfo().setEndpoint(ep).setResponseBody("{\"total\":6}");
        // The body has no items key, so NO_RECORDS is true and RECORDS_COUNT is 0. 0 is below 2,
        // which ends paging.
        new WebServicesPaginator(PagingConstants.PaginatorType.JSON, info).evaluate("$empty$ = $NO_RECORDS$", "TERMINATE_IF $RECORDS_COUNT$ < 2");
        assertEquals(true, info.getVariableMap().get("empty"));
        assertTrue(info.isTerminate());
    }

    @Test
    void xmlWithoutRootPathReadsTheDocumentElement() throws Exception {
        EndPoint ep = new EndPoint();
        ep.setResMappingObj(Collections.singletonMap("id", "id"));
        XmlResponseParser parser = new XmlResponseParser();
        // No root path is set, so the document element is read as the single record.
        // getResourceObject maps its id child into a list with one map.
        Object nodes = parser.parseResponse("<user><id>u1</id></user>", ep, true, "Get Object", null, null);
        assertEquals("[{id=u1}]", String.valueOf(parser.getResourceObject(ep.getResMappingObj(), nodes)));
    }

    @Test
    void jsonDecimalKeepsItsDigits() throws Exception {
        EndPoint ep = new EndPoint();
        ep.setResMappingObj(Collections.singletonMap("salary", "salary"));
        JSONResponseParser parser = new JSONResponseParser();
        // The decimal value must come out with the same digits it had in the body.
        Object nodes = parser.parseResponse("{\"salary\": 1234567.89}", ep, true, "Get Object", null, null);
        assertEquals("[{salary=1234567.89}]", String.valueOf(parser.getResourceObject(ep.getResMappingObj(), nodes)));
    }

    @Test
    void xmlPagingResolvesResponseXpath() {
        EndPoint ep = new EndPoint();
        ep.setRootPath("//items/item");
        // The XPath root finds two item elements, so count is 2 + 1 = 3. NO_RECORDS is false, so
        // paging does not terminate.
        PaginationInfo info = new PaginationInfo().setEndpoint(ep).setResponseBody("<items total=\"5\"><item><id>a</id></item><item><id>b</id></item></items>");
        new WebServicesPaginator(PagingConstants.PaginatorType.XML, info).evaluate(
            "$count$ = $RECORDS_COUNT$ + 1", "TERMINATE_IF $NO_RECORDS$ == TRUE");
        assertEquals(3, info.getVariableMap().get("count"));
        assertFalse(info.isTerminate());
    }
}
