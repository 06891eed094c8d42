/*
 * Runs the HR people connector end to end through RunnerSupport, against an H2 database in Oracle
 * mode that H2Example seeds from an init script and describes in a generated app file. Each test
 * builds its own app path. It then issues command-line style commands (test, iterate, get,
 * provision) and checks the text they print.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OracleAppsHRMSConnectorTest {

    @Test
    void testIterateGetAndModify() throws Exception {
        // The generated app file carries the login APPS with password apps. Both tests in this
        // class use the same database file path under target.
        Path app = H2Example.createAs("examples/oraclehrms/app.json", "jdbc:h2:./target/oraclehrms-example;MODE=Oracle", "APPS", "apps",
                                      "examples/oraclehrms/init.sql");
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String people = RunnerSupport.run(app, "iterate", "account");
        // Each iterated object prints as one line: type, identity, display name in parentheses,
        // then a JSON map of attributes. The supervisor shows as a person's name rather than an
        // id.
        assertTrue(people.contains("account 501 (Smith, John) {\"ORGANIZATION\":\"Research\",\"POSITION\":\"Engineer\"")
                   && people.contains("\"SUPERVISOR\":\"Boss, Ann\"") && people.contains("\"WORK_TELEPHONE\":\"+1 555 0101\""), people);
        assertTrue(RunnerSupport.run(app, "get", "account", "500").startsWith("account 500 (Boss, Ann)"));
        // An unknown person id must raise ObjectNotFoundException rather than print an empty
        // result.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "999"));
        RunnerSupport.run(app, "provision", "examples/oraclehrms/plan-modify.json");
        String john = RunnerSupport.run(app, "get", "account", "501");
        assertTrue(john.contains("\"EMAIL_ADDRESS\":\"john.smith@example.test\"") && john.contains("\"WORK_TELEPHONE\":\"+1 555 0199\""), john);
        // This second plan is checked on person 500, so it changes a different person's phone from
        // the one the first plan changed.
        RunnerSupport.run(app, "provision", "examples/oraclehrms/plan-modify-phone.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "500").contains("\"WORK_TELEPHONE\":\"+1 555 0100\""));
    }

    @Test
    void failedRequestKeepsItsOwnResult() throws Exception {
        Path app = H2Example.createAs("examples/oraclehrms/app.json", "jdbc:h2:./target/oraclehrms-example;MODE=Oracle", "APPS", "apps",
                                      "examples/oraclehrms/init.sql");
        Path plan = Files.createTempFile("plan", ".json");
        // Order matters: the Modify of unknown id 999 comes first. The later Modify of 501 must
        // still commit, so one failed request neither stops nor relabels the next.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"999\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS\", \"op\": \"Set\", \"value\": \"x@example.test\"}]},"
                           + " {\"op\": \"Modify\", \"nativeIdentity\": \"501\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS\", \"op\": \"Set\", \"value\": \"john.smith@example.test\"}]}]}")
                           .getBytes(StandardCharsets.UTF_8));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        assertTrue(out.contains("result Modify 999: failed") && out.contains("result Modify 501: committed"), out);
    }
}
