/*
 * Runs the ticket connector end to end through RunnerSupport against a RestServer loaded from the
 * example's data. The test creates, updates and reads a ticket, then checks a missing entry and a
 * wrong credential. Stopping the server after each test lets the next one start from the loaded
 * data again.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RestServer;

/** The Remedy SOAP ticket connector against the stand-in's help-desk web service. */
class RemedyConnectorTest {

    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        server.load(new String(Files.readAllBytes(Paths.get("examples/remedy/data.json")), "UTF-8"));
        // startApp points the example's application file at this server and returns the path that
        // every run reads; the test later edits that file in place.
        app = WebServicesConnectorTest.startApp(server, "examples/remedy/app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void createUpdateReadTicket() throws Exception {
        String created = RunnerSupport.run(app, "provision", "examples/remedy/plan-create.json");
        assertTrue(created.contains("status:\"Committed\",object:{\"Incident_Number\" : \"INC000000001001\"}"), created);
        assertTrue(RunnerSupport.run(app, "provision", "examples/remedy/plan-update.json").contains("Committed"));
        String ticket = RunnerSupport.run(app, "get", "ticket", "INC000000001001");
        // values are XML-escaped into the template and come back as sent
        assertTrue(ticket.contains("\"Status\":\"Resolved\"") && ticket.contains("\"Summary\":\"Grant access to HR System & Payroll\""), ticket);
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "ticket", "INC9"));
        assertTrue(e.getMessage().contains("Entry does not exist"), e.getMessage());
        // Replacing the configured password in the application file makes the next run log in with
        // a wrong credential. That failure comes back in the printed result rather than as a
        // thrown exception.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("demo-secret", "wrong").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/remedy/plan-update.json").contains("ERROR (623): Authentication failed"));
    }
}
