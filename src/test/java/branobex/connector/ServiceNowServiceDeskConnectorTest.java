package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.ConnectorConfig;
import eldevan.Result;
import eldevan.SystemOutLog;
import eldevan.connector.servicedesk.ServiceNowServiceDeskConnector;
import standin.RestServer;

class ServiceNowServiceDeskConnectorTest {

    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        server.load(new String(Files.readAllBytes(Paths.get("examples/servicenow/data.json")), "UTF-8"));
        app = WebServicesConnectorTest.startApp(server, "examples/servicedesk/app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Loads the attributes object of the app JSON into a ConnectorConfig map and configures a new
     * connector that logs to standard output. It is called once per assertion, so each checkStatus
     * call uses a new connector.
     */
    ServiceNowServiceDeskConnector connector() throws Exception {
        ConnectorConfig config = new ConnectorConfig();
        config.setConfig(new JSONObject(new String(Files.readAllBytes(app), "UTF-8")).getJSONObject("attributes").toMap());
        ServiceNowServiceDeskConnector c = new ServiceNowServiceDeskConnector();
        c.configure(config, new SystemOutLog());
        return c;
    }

    @Test
    void ticketForAPlanThenItsStatus() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String out = RunnerSupport.run(app, "provision", "examples/servicedesk/plan-ticket.json");
        // Provisioning reports a Queued status with token REQ1001, and the next line checks that
        // token's status.
        assertTrue(out.contains("status:\"Queued\",token:\"REQ1001\""), out);
        // the request's state maps to a result status through statusMap
        assertEquals(Result.Status.Queued, connector().checkStatus("REQ1001").getStatus());
        // REQ0010001 is not created in this test, so its state comes from the loaded data and maps
        // to Committed.
        assertEquals(Result.Status.Committed, connector().checkStatus("REQ0010001").getStatus());
    }

    @Test
    void quoteInTheRequestDescription() throws Exception {
        // Inserts escaped quotes into the description text of the app file. The ticket must still
        // be queued, so quoting in the description does not break the request.
        Path quoted = RunnerSupport.copy(app.toString(), "by the identity", "by the \\\"identity\\\"");
        assertTrue(RunnerSupport.run(quoted, "provision", "examples/servicedesk/plan-ticket.json").contains("status:\"Queued\""));
    }

    @Test
    void unknownCatalogItemIsAnError() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // Renaming the plan's application leaves it with no configured catalog item, so run throws
        // with that application name in the message.
        Files.write(plan, new String(Files.readAllBytes(Paths.get("examples/servicedesk/plan-ticket.json")), "UTF-8")
            .replace("HR System", "Other").getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "provision", plan.toString()));
        assertTrue(e.getMessage().contains("Catalog Item is not configured correctly for the resource application Other"), e.getMessage());
    }
}
