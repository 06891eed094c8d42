/*
 * Runs the HR suite connector against a StandInServer over a temporary copy of
 * examples/successfactors/company.json. The server starts on port 0, and the app file's host and
 * port are rewritten to the port the server actually got. Each test gets a fresh company copy and
 * server, and the server is stopped afterwards. The tests cover connection, iteration of active
 * employees, reads, employment-status checks, delta iteration after a modify, attribute updates,
 * the inactive-aggregation setting, a multi-request plan in which one request fails, empty email
 * handling, and code maps kept separate per application.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.successfactors.sfapi.server.StandInServer;

/** The HR suite connector from the start, against the web-service stand-in on a free loopback port. */
class SuccessFactorsConnectorTest {

    @TempDir
    Path dir;
    Path app;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        Files.copy(Paths.get("examples/successfactors/company.json"), dir.resolve("company.json"));
        // Port 0 lets the server pick a free port; getPort then returns the one it picked.
        server = new StandInServer(0, dir.resolve("company.json"));
        String s = new String(Files.readAllBytes(Paths.get("examples/successfactors/app.json")), StandardCharsets.UTF_8);
        app = dir.resolve("app.json");
        Files.write(app, s.replace("127.0.0.1:18766", "127.0.0.1:" + server.getPort()).getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testConnection() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("Sfap1-pass", "wrong").getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
    }

    @Test
    void iterateActiveEmployees() throws Exception {
        String out = RunnerSupport.run(app, "iterate", "account");
        assertTrue(out.contains("account 1001 (John Smith)") && out.contains("\"Department\":\"Engineering\"") && out.contains("\"Gender\":\"Male\"")
                   && out.contains("\"EmployeeStatus\":\"Active\"") && out.contains("\"Username\":\"mgarcia\""), out);
        // Employee 1003 must not appear in the iteration of active employees.
        assertTrue(!out.contains("account 1003"), out);
    }

    @Test
    void getEmployee() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "1002").contains("\"PrimaryEmailAddress\":\"mgarcia@example.test\""));
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "9999")).getMessage().contains("9999"));
    }

    @Test
    void getEmployeeWithUnlistedStatusFails() throws Exception {
        // Maria's status option 4700 is in neither list; John's 459 is only a part of the listed 4595
        Path company = dir.resolve("company.json");
        // The first replace adds status options 4700 (code U) and 459 (code X) ahead of 4601. The
        // other two give employees 1002 and 1001 the codes U and X. Because 459 is a prefix of a
        // listed id, the test checks that status ids are compared as whole values.
        Files.write(company, new String(Files.readAllBytes(company), StandardCharsets.UTF_8)
                .replace("{\"id\": \"4601\"", "{\"id\": \"4700\", \"externalCode\": \"U\", \"label\": \"Unpaid Leave\"}, {\"id\": \"459\", \"externalCode\": \"X\", \"label\": \"Leave\"}, {\"id\": \"4601\"")
                .replace("\"emplStatus\": \"A\", \"event\": \"H\", \"job_title\": \"Account Manager\"", "\"emplStatus\": \"U\", \"event\": \"H\", \"job_title\": \"Account Manager\"")
                .replace("\"emplStatus\": \"A\", \"event\": \"H\", \"job_title\": \"Engineer\"", "\"emplStatus\": \"X\", \"event\": \"H\", \"job_title\": \"Engineer\"")
                .getBytes(StandardCharsets.UTF_8));
        // The company file changed after the server started, so the server is rebuilt on it. The
        // old port is kept so it can be found and replaced in the app file.
        int port = server.getPort();
        server.stop();
        server = new StandInServer(0, company);
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("127.0.0.1:" + port, "127.0.0.1:" + server.getPort())
                .getBytes(StandardCharsets.UTF_8));
        // Both employees must fail the read with invalid_config_empl_status_error.
        for (String id : new String[] {"1002", "1001"}) {
            Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", id));
            assertTrue(e.getMessage().contains("invalid_config_empl_status_error"), e.getMessage());
        }
    }

    @Test
    void deltaReadsOnlyEmployeesChangedSinceLastRun() throws Exception {
        // A full iteration first sets the baseline that the delta run compares against.
        RunnerSupport.run(app, "iterate", "account");
        Path plan = dir.resolve("plan.json");
        Files.write(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"1002\", \"attributes\": [{\"name\": \"Username\", \"value\": \"maria.g\"}]}]}"
                .getBytes(StandardCharsets.UTF_8));
        RunnerSupport.run(app, "provision", plan.toString());
        // Delta mode is a JVM-wide system property, cleared in finally so later tests iterate in
        // full.
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(app, "iterate", "account");
            // Only 1002, the employee changed after the baseline, is returned, and it carries the
            // new user name.
            assertTrue(out.contains("account 1002 (Maria Garcia)") && out.contains("\"Username\":\"maria.g\"") && !out.contains("account 1001"), out);
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void modifyEmailPhoneAndUsername() throws Exception {
        Path plan = dir.resolve("plan.json");
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"1001\", \"attributes\": ["
                           + "{\"name\": \"PrimaryEmailAddress\", \"value\": \"john.smith@example.test\"}, {\"name\": \"BusinessPhone\", \"value\": \"555-0199\"},"
                           + "{\"name\": \"Username\", \"value\": \"john.smith\"}]}]}").getBytes(StandardCharsets.UTF_8));
        // Each request is reported on a line of the form "result <op> <id>: committed".
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("result Modify 1001: committed"));
        String read = RunnerSupport.run(app, "get", "account", "1001");
        assertTrue(read.contains("\"PrimaryEmailAddress\":\"john.smith@example.test\"") && read.contains("\"BusinessPhone\":\"555-0199\"")
                   && read.contains("\"Username\":\"john.smith\""), read);
    }

    @Test
    void inactiveAggregationWithoutOffsetUsesDefault() throws Exception {
        // Swaps the inactiveOffset setting for the inactive-aggregation flag. With no offset
        // given, the run still succeeds and 1003 stays out of the output.
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("\"inactiveOffset\": \"30\"", "\"aggregate_inactive_employees\": true")
                .getBytes(StandardCharsets.UTF_8));
        String out = RunnerSupport.run(app, "iterate", "account");
        assertTrue(out.contains("account 1001 (John Smith)") && !out.contains("account 1003"), out);
    }

    @Test
    void laterFailingRequestLeavesEarlierResult() throws Exception {
        Path plan = dir.resolve("plan.json");
        // The second request, an Enable on 1002 carrying an attribute, comes after a valid Modify.
        // The assertion checks that the first request's committed result survives whatever happens
        // to the second.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"1001\", \"attributes\": [{\"name\": \"Username\", \"value\": \"john.smith\"}]},"
                           + "{\"op\": \"Enable\", \"nativeIdentity\": \"1002\", \"attributes\": [{\"name\": \"Username\", \"value\": \"maria\"}]}]}").getBytes(StandardCharsets.UTF_8));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        assertTrue(out.contains("result Modify 1001: committed"), out);
    }

    @Test
    void emptyEmailIsNotSent() throws Exception {
        Path plan = dir.resolve("plan.json");
        Files.write(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"1001\", \"attributes\": [{\"name\": \"PrimaryEmailAddress\", \"value\": \"\"}]}]}"
                .getBytes(StandardCharsets.UTF_8));
        // Sending an empty email makes the request fail, and the stored address stays unchanged.
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("failed"));
        assertTrue(RunnerSupport.run(app, "get", "account", "1001").contains("\"PrimaryEmailAddress\":\"jsmith@example.test\""));
    }

    @Test
    void phoneCodesOfOneApplicationStayWithIt() throws Exception {
        Path other = dir.resolve("other.json");
        // The second app file adds its own multiValueAttrCodeMap. Reading through it first and
        // then through the original app checks that the original's business phone still reads
        // correctly, so the map does not carry across applications.
        Files.write(other, new String(Files.readAllBytes(app), StandardCharsets.UTF_8)
                .replace("\"aggPageSize\"", "\"multiValueAttrCodeMap\": {\"phone_information-business\": \"X\"}, \"aggPageSize\"").getBytes(StandardCharsets.UTF_8));
        RunnerSupport.run(other, "get", "account", "1001");
        assertTrue(RunnerSupport.run(app, "get", "account", "1001").contains("\"BusinessPhone\":\"555-0100\""));
    }
}
