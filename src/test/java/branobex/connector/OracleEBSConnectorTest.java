/*
 * Drives the business-suite user connector through RunnerSupport against an H2 database in Oracle
 * mode. The database is built from two init scripts: a shared apps schema and one for this
 * connector. database() writes a new app file before each test, and run and provision wrap
 * RunnerSupport. The tests cover users with their roles and responsibilities, responsibility and
 * role objects, password checks, and provisioning of users and responsibilities. They also cover
 * per-request results in mixed plans and filtering of people by effective end date.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OracleEBSConnectorTest {

    Path app;

    @BeforeEach
    void database() throws Exception {
        app = H2Example.createAs("examples/oracleebs/app.json", "jdbc:h2:./target/oracleebs-example;MODE=Oracle", "APPS", "apps",
                                 "examples/oracleapps/init.sql", "examples/oracleebs/init.sql");
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    String provision(String plan) throws Exception {
        Path file = Files.createTempFile("plan", ".json");
        Files.write(file, plan.getBytes(StandardCharsets.UTF_8));
        return run("provision", file.toString());
    }

    @Test
    void testIterateGetAndAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        String accounts = run("iterate", "account");
        // Roles print as a prefix and a name joined by a bar, and responsibilities print as
        // numeric ids in the order shown. The check also requires that no OLDUSER appears anywhere
        // in the listing.
        assertTrue(accounts.contains("\"ROLES\":[\"UMX|HR_SELF_SERVICE\"],\"RESPONSIBILITIES\":[\"20420\",\"50553\"]") && !accounts.contains("OLDUSER"), accounts);
        // Object types RESPONSIBILITY and ROLE are named in upper case here. The last test shows
        // that a lower-case type name works too.
        assertTrue(run("iterate", "RESPONSIBILITY").contains("RESPONSIBILITY 50600 (HR Manager)"));
        assertTrue(run("iterate", "ROLE").contains("ROLE UMX|HR_SELF_SERVICE (HR Self Service) {\"SUBORDINATE_RESPONSIBILITIES\":[],\"SUBORDINATE_ROLES\":[\"UMX|FND_RESP_ADMIN\"]"));
        assertTrue(run("get", "account", "MJONES").contains("\"RESPONSIBILITIES\":[\"50600\"]"));
        // Unlike the database-account connector's test, an unknown user here only has to raise the
        // broader ConnectorException.
        assertThrows(ConnectorException.class, () -> run("get", "account", "NOBODY"));
        assertTrue(run("authenticate", "JSMITH", "welcome1").startsWith("Authenticated: account JSMITH"));
        assertThrows(Exception.class, () -> run("authenticate", "JSMITH", "wrong"));
    }

    @Test
    void provision() throws Exception {
        // These steps depend on each other. KLEE exists only after plan-create, and responsibility
        // 50601 is created, then modified, then end-dated further down.
        run("provision", "examples/oracleebs/plan-create.json");
        String kim = run("get", "account", "KLEE");
        assertTrue(kim.contains("\"ROLES\":[\"UMX|HR_SELF_SERVICE\"],\"RESPONSIBILITIES\":[\"50600\"]"), kim);
        run("provision", "examples/oracleebs/plan-modify.json");
        String john = run("get", "account", "JSMITH");
        // Before plan-modify, JSMITH held role HR_SELF_SERVICE with responsibilities 20420 and
        // 50553. Afterwards he holds FND_RESP_ADMIN with 50553 and 50600, and his email begins
        // with john.smith@.
        assertTrue(john.contains("\"ROLES\":[\"UMX|FND_RESP_ADMIN\"],\"RESPONSIBILITIES\":[\"50553\",\"50600\"]") && john.contains("john.smith@"), john);
        run("provision", "examples/oracleebs/plan-disable.json");
        // Disable shows as IIQDisabled true. The following enable must both flip that flag and
        // drop END_DATE from the output entirely.
        assertTrue(run("get", "account", "MJONES").contains("\"IIQDisabled\":true"));
        run("provision", "examples/oracleebs/plan-enable.json");
        String mary = run("get", "account", "MJONES");
        assertTrue(mary.contains("\"IIQDisabled\":false") && !mary.contains("END_DATE"), mary); // to_date('2', 'J') clears the end date
        assertTrue(run("authenticate", "MJONES", "welcome2").startsWith("Authenticated: account MJONES"));
        // Creating a responsibility reports its result under the new numeric id, 50601, not under
        // its key.
        assertTrue(run("provision", "examples/oracleebs/plan-resp-create.json").contains("result Create 50601: committed"));
        assertTrue(run("get", "RESPONSIBILITY", "50601").contains("\"RESPONSIBILITY_KEY\":\"GL_INQUIRY\""));
        run("provision", "examples/oracleebs/plan-resp-modify.json");
        String inquiry = run("get", "RESPONSIBILITY", "50601");
        // The modify plan changes both the display name in parentheses and the MENU_NAME
        // attribute.
        assertTrue(inquiry.contains("(GL Inquiry and Reports)") && inquiry.contains("\"MENU_NAME\":\"FND_NAVIGATE4\""), inquiry);
        run("provision", "examples/oracleebs/plan-resp-delete.json");
        assertThrows(ConnectorException.class, () -> run("get", "RESPONSIBILITY", "50601")); // end-dated today
    }

    @Test
    void planWithSeveralRequests() throws Exception {
        // The plan has three requests: an unknown user first, then a Disable and a Modify. The
        // failure must not stop the later two, and the Disable result line also names the object
        // it touched.
        String out = provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"NOBODY\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS\", \"op\": \"Set\", \"value\": \"x@example.test\"}]},"
                               + " {\"op\": \"Disable\", \"nativeIdentity\": \"MJONES\"},"
                               + " {\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS\", \"op\": \"Set\", \"value\": \"john.smith@example.test\"}]}]}");
        assertTrue(out.contains("result Modify NOBODY: failed") && out.contains("result Disable MJONES: committed object=account MJONES")
                   && out.contains("result Modify JSMITH: committed"), out);
        assertTrue(run("get", "account", "JSMITH").contains("john.smith@example.test"));
    }

    @Test
    void createWithoutPasswordAndSetResponsibilities() throws Exception {
        // A Create that supplies no PASSWORD attribute still commits.
        assertTrue(provision("{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"NOPASS\", \"attributes\": [{\"name\": \"DESCRIPTION\", \"op\": \"Set\", \"value\": \"No Password\"}]}]}")
                   .contains("result Create NOPASS: committed"));
        // Set on RESPONSIBILITIES replaces MJONES's list, which held only 50600, with exactly the
        // two ids given.
        provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"MJONES\", \"attributes\": [{\"name\": \"RESPONSIBILITIES\", \"op\": \"Set\", \"value\": [\"50553\", \"50600\"]}]}]}");
        String mary = run("get", "account", "MJONES");
        assertTrue(mary.contains("\"RESPONSIBILITIES\":[\"50553\",\"50600\"]"), mary);
    }

    @Test
    void iterateLowerCaseRoleAndPeopleWithoutEndDate() throws Exception {
        // Reads the H2 URL out of the generated app file so the test can insert person 502 with a
        // NULL EFFECTIVE_END_DATE straight into PER_ALL_PEOPLE_F.
        String url = new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replaceAll("(?s).*\"jdbc:standin:oracle:([^\"]*)\".*", "$1");
        try (Connection c = DriverManager.getConnection(url, "APPS", "apps")) {
            c.createStatement().execute("INSERT INTO PER_ALL_PEOPLE_F (PERSON_ID, EMPLOYEE_NUMBER, FULL_NAME, EFFECTIVE_START_DATE, EFFECTIVE_END_DATE)"
                                        + " VALUES (502, 'E502', 'Jones, Mary', DATE '2000-01-01', NULL)");
        }
        String accounts = run("iterate", "account");
        // Still three lines after the insert and no E502, so a person row with no end date does
        // not become an account line.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"EMPLOYEE_NUMBER\":\"E501\"") && !accounts.contains("E502"), accounts);
        // A copy of the app file with object type ROLE renamed to role checks that the lower-case
        // type is accepted and echoed back in the output line.
        Path lower = RunnerSupport.copy(app.toString(), "\"objectType\": \"ROLE\"", "\"objectType\": \"role\"");
        assertTrue(RunnerSupport.run(lower, "iterate", "role").contains("role UMX|HR_SELF_SERVICE (HR Self Service)"));
    }
}
