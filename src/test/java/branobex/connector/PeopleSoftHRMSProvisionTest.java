/*
 * Checks that the HR connector's provisioning works through rules which update a JSON file of
 * component-interface records. Each test writes its own copy of the app file. The first test also
 * copies the record file, so writes land in a temp file it can read back. The second test switches
 * the app to per-operation rules.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** PeopleSoftHRMSConnector provisioning through its rule and the component-interface client stand-in. */
class PeopleSoftHRMSProvisionTest {

    @Test
    void provisionRuleUpdatesThePersonThroughTheComponentInterface() throws Exception {
        // Copying the record file first means provisioning writes into the temp copy, and the app
        // copy is then pointed at it by a plain text replace of the example path.
        Path data = Files.createTempFile("ci", ".json");
        Files.copy(Paths.get("examples/peoplesoft/ci.json"), data, StandardCopyOption.REPLACE_EXISTING);
        Path app = Files.createTempFile("hrms", ".json");
        Files.write(app, new String(Files.readAllBytes(Paths.get("examples/peoplesoft/hrms.json")), StandardCharsets.UTF_8)
                    .replace("examples/peoplesoft/ci.json", data.toString()).getBytes(StandardCharsets.UTF_8));
        String out = RunnerSupport.run(app, "provision", "examples/peoplesoft/plan-hrms.json");
        assertTrue(out.startsWith("result plan: committed"), out);
        // The check reads the saved record file, not connector output. Index 1 of records.persons
        // is the person whose city and email the plan sets.
        String alan = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getJSONObject("records")
            .getJSONArray("persons").getJSONObject(1).toString();
        assertTrue(alan.contains("\"PROP_CITY\":\"New York\"") && alan.contains("\"PROP_EMAIL_ADDR\":\"alan.turing@example.test\""), alan);

        Path unknown = Files.createTempFile("plan", ".json");
        // This is the same plan with the employee id swapped for an unknown one. The
        // component-interface error text, with its two numeric codes and the missing key, must
        // appear in the output rather than be thrown.
        Files.write(unknown, new String(Files.readAllBytes(Paths.get("examples/peoplesoft/plan-hrms.json")), StandardCharsets.UTF_8)
                    .replace("K0G002", "K0G999").getBytes(StandardCharsets.UTF_8));
        out = RunnerSupport.run(app, "provision", unknown.toString());
        assertTrue(out.contains("ERROR (91,50) : No rows exist for the specified keys {KEYPROP_EMPLID=K0G999}"), out);
    }

    @Test
    void operationRulesGiveEachRequestItsOwnResult() throws Exception {
        // Modify has no rule and fails; the Create rule runs and commits
        Path app = Files.createTempFile("hrms", ".json");
        // Turns provisionRule into operationRule, names a Create rule, and inserts a rule of that
        // name whose body just returns done. No rule is named for Modify.
        Files.write(app, new String(Files.readAllBytes(Paths.get("examples/peoplesoft/hrms.json")), StandardCharsets.UTF_8)
                    .replace("\"provisionRule\": \"globalRule\"", "\"provisionRule\": \"operationRule\", \"peoplesofthrCreateProvisioningRule\": \"Create\"")
                    .replace("\"rules\": {", "\"rules\": {\"Create\": \"return \\\"done\\\";\", ").getBytes(StandardCharsets.UTF_8));
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"K0G002\"},"
            + " {\"op\": \"Create\", \"nativeIdentity\": \"K0G009\"}]}").getBytes(StandardCharsets.UTF_8));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        // The trailing newline checks that nothing follows committed on the Create result line.
        assertTrue(out.contains("result Modify K0G002: failed") && out.contains("result Create K0G009: committed\n"), out);
    }
}
