package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RestServer;

/** The two ticket connectors: servicecatalog.ServiceNowTicketConnector and eldevan.connector.ServiceNowTicketConnector. */
class ServiceNowTicketConnectorsTest {

    /**
     * Only the server is a field; the app file is made inside each test because the two connectors
     * read different example apps.
     */
    RestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        server.load(new String(Files.readAllBytes(Paths.get("examples/servicenow/data.json")), "UTF-8"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void catalogTicketUpdate() throws Exception {
        Path app = WebServicesConnectorTest.startApp(server, "examples/servicecatalog/app.json");
        String out = RunnerSupport.run(app, "provision", "examples/servicecatalog/plan-update.json");
        assertTrue(out.contains("Committed") && out.contains("\"comments\" : \"Access granted by the identity platform\""), out);
        String unknown = RunnerSupport.run(app, "provision", "examples/servicecatalog/plan-unknown.json");
        // An unknown request number is reported as Failed in the output, not thrown as an
        // exception.
        assertTrue(unknown.contains("Failed") && unknown.contains("'REQ9999999' is not found"), unknown);
    }

    @Test
    void incidentCreateThenUpdate() throws Exception {
        Path app = WebServicesConnectorTest.startApp(server, "examples/servicenowticket/app.json");
        String created = RunnerSupport.run(app, "provision", "examples/servicenowticket/plan-create.json");
        assertTrue(created.contains("\"servicenow_number\" : \"INC1001\"") && created.contains("\"state\" : \"New\""), created);
        String updated = RunnerSupport.run(app, "provision", "examples/servicenowticket/plan-update.json");
        assertTrue(updated.contains("Committed") && updated.contains("\"state\" : \"Resolved\""), updated);
        // the native identity alone names the ticket to update
        Path byIdentity = Files.createTempFile("plan", ".json");
        // The regex deletes the servicenow_number attribute object together with the comma and
        // whitespace after it. Example: {"name": "servicenow_number", "value": "INC1001"}, is
        // removed, leaving only the nativeIdentity to name the ticket.
        Files.write(byIdentity, new String(Files.readAllBytes(Paths.get("examples/servicenowticket/plan-update.json")), "UTF-8")
            .replaceAll("\\{\"name\": \"servicenow_number\"[^}]*\\},\\s*", "").getBytes("UTF-8"));
        String updatedById = RunnerSupport.run(app, "provision", byIdentity.toString());
        assertTrue(updatedById.contains("\"servicenow_number\" : \"INC1001\""), updatedById);
        Path unknown = Files.createTempFile("plan", ".json");
        Files.write(unknown, new String(Files.readAllBytes(Paths.get("examples/servicenowticket/plan-update.json")), "UTF-8")
            .replace("INC1001", "INC9").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", unknown.toString()).contains("Record not found."));
        // Replaces the credential in the app file in place, so every later run in this test fails
        // authentication. This is why it is the last step.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("admin-secret", "wrong").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/servicenowticket/plan-update.json").contains("User Not Authenticated"));
    }

    @Test
    void incidentMultiValuedAddAndRemoveKeepOtherValues() throws Exception {
        Path app = WebServicesConnectorTest.startApp(server, "examples/servicenowticket/app.json");
        // Declares watch_list as a multi-valued attribute by appending it after the comments
        // attribute in the app's attribute list.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8")
            .replace("{\"name\": \"comments\"}", "{\"name\": \"comments\"}, {\"name\": \"watch_list\", \"multi\": true}").getBytes("UTF-8"));
        Path create = Files.createTempFile("plan", ".json");
        Files.write(create, ("{\"accountRequests\": [{\"op\": \"Create\", \"attributes\": [{\"name\": \"short_description\", \"op\": \"Set\", \"value\": \"Access\"},"
            + " {\"name\": \"watch_list\", \"op\": \"Set\", \"value\": [\"alice\", \"carol\"]}]}]}").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", create.toString()).contains("\"servicenow_number\" : \"INC1001\""));
        Path modify = Files.createTempFile("plan", ".json");
        // Starting from [alice, carol], Remove alice then Add bob gives [carol, bob]: the
        // untouched value keeps its place and the added value goes last.
        Files.write(modify, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"INC1001\", \"attributes\": ["
            + "{\"name\": \"watch_list\", \"op\": \"Remove\", \"value\": \"alice\"}, {\"name\": \"watch_list\", \"op\": \"Add\", \"value\": \"bob\"}]}]}").getBytes("UTF-8"));
        String updated = RunnerSupport.run(app, "provision", modify.toString());
        assertTrue(updated.contains("\"watch_list\" : [\"carol\", \"bob\"]"), updated);
    }
}
