/*
 * Tests the PeopleSoft HRMS connector, which reads person data and joins in job data from a second
 * component interface. Most tests go through RunnerSupport commands on the example app or on
 * copies of it with one setting or data path replaced. One test builds the configuration in code
 * and calls configure, setObjectType and discoverSchema, in that order, before reading and
 * iterating on the same connector instance. Provisioning runs on a temporary copy of the example
 * data file, so the example file stays unchanged.
 */
package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import eldevan.ConnectorConfig;
import eldevan.Filter;
import eldevan.Partition;
import eldevan.Schema;
import eldevan.SystemOutLog;

/** PeopleSoftHRMSConnector (personal and job data interfaces) against the component-interface client stand-in. */
class PeopleSoftHRMSConnectorTest {

    static final String APP = "examples/peoplesoft/hrms-ci.json";

    @Test
    void testAndIterateJoinJobData() throws Exception {
        // The test command must succeed before the account iterate is checked.
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        String out = RunnerSupport.run(APP, "iterate", "account");
        assertEquals(3, out.split("\n").length, out);
        // Each account line holds person fields, business email and job fields such as the job
        // code, which shows the two interfaces were joined per person.
        assertTrue(out.contains("\"BUSINESS_EMAIL\":\"alan@example.test\"") && out.contains("\"KEYPROP_EMPLID\":\"K0G003\"")
                   && out.contains("\"PROP_JOBCODE\":\"ENG1\""), out);
        // a refused login fails the iterate with the server's message
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "Secret1", "wrong"), "iterate", "account"));
        assertTrue(e.getMessage().contains("Invalid user ID or password"), e.getMessage());
    }

    @Test
    void iterateNarrowsAFindOf300OnAnotherKey() throws Exception {
        // The example data is loaded as JSON so extra person records can be appended before it is
        // written to a temporary file.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/peoplesoft/ci.json")), StandardCharsets.UTF_8));
        // Adds 300 persons with IDs S100 to S399, all sharing one last name that is not the key.
        for (int i = 0; i < 300; i++) {
            data.getJSONObject("records").getJSONArray("persons").put(new JSONObject().put("KEYPROP_EMPLID", "S" + (100 + i)).put("PROP_LAST_NAME", "Smith"));
        }
        Path file = Files.write(Files.createTempFile("ci", ".json"), data.toString().getBytes(StandardCharsets.UTF_8));
        // The app copy points at the enlarged file, and the filter is on the last name rather than
        // on the employee ID key.
        String out = RunnerSupport.run(RunnerSupport.copy(APP, "examples/peoplesoft/ci.json", file.toString()), "iterate", "account", "PROP_LAST_NAME == \"Smith\"");
        // Exactly 300 lines means no matching person is dropped or repeated, and that no original
        // person has this last name.
        assertEquals(300, out.split("\n").length, out);
    }

    @Test
    void getOne() throws Exception {
        String ada = RunnerSupport.run(APP, "get", "account", "K0G001");
        assertTrue(ada.contains("\"BUSINESS_PHONE\":\"555-0101\"") && ada.contains("\"PROP_DEPTID\":\"10000\""), ada);
        // An ID that is not in the data fails the get instead of returning an empty account.
        assertThrows(Exception.class, () -> RunnerSupport.run(APP, "get", "account", "K0G999"));
        // a schema without the email collection still gives the business phone
        ada = RunnerSupport.run(RunnerSupport.copy(APP, "COLL_EMAIL_ADDRESSES", "PROP_CITY"), "get", "account", "K0G001");
        assertTrue(ada.contains("\"BUSINESS_PHONE\":\"555-0101\""), ada);
    }

    @Test
    void oneInstanceReadsTheParentAndTheFilterAfterSchemaAndPartition() throws Exception {
        // Starts from the example app's attributes so that only partitionMode differs from the
        // command-line runs.
        Map<String, Object> attrs = new JSONObject(new String(Files.readAllBytes(Paths.get(APP)), StandardCharsets.UTF_8)).getJSONObject("attributes").toMap();
        attrs.put("partitionMode", true);
        ConnectorConfig config = new ConnectorConfig();
        config.setConfig(attrs);
        Schema schema = new Schema();
        schema.setObjectType("account");
        schema.setIdentityAttribute("KEYPROP_EMPLID");
        // The schema lists only three attributes, with the employee ID as identity, to check that
        // reads still work with this reduced schema.
        schema.setAttributes(Arrays.asList(new Schema.Attribute("KEYPROP_EMPLID"), new Schema.Attribute("PROP_LAST_NAME"), new Schema.Attribute("PROP_DEPTID")));
        config.addSchema(schema);
        PeopleSoftHRMSConnector ps = new PeopleSoftHRMSConnector();
        // configure, setObjectType and discoverSchema run in this order before any read, and the
        // same instance then serves the read, the partitioned iterate and the filtered iterate.
        ps.configure(config, new SystemOutLog());
        ps.setObjectType("account");
        ps.discoverSchema();
        // The department comes from the job data, so a single read must still do the join.
        assertEquals("10000", ps.read("K0G001").get("PROP_DEPTID"));
        Partition none = new Partition();
        none.setAttribute("partitionStatement", "A-C");
        // The assertion expects this partition statement to match no person.
        assertFalse(ps.iterate(none).hasNext());
        Filter turing = new Filter();
        turing.add("PROP_LAST_NAME", Filter.Operator.EQ, "Turing");
        // An EQ filter on the last name must return the person with ID K0G002 first.
        assertEquals("K0G002", ps.iterate(turing).next().get("KEYPROP_EMPLID"));
    }

    @Test
    void updateBusinessEmailAndPhone() throws Exception {
        Path data = Files.createTempFile("ci", ".json");
        // Copying to a temporary file keeps the example data unchanged for the other tests.
        Files.copy(Paths.get("examples/peoplesoft/ci.json"), data, StandardCopyOption.REPLACE_EXISTING);
        Path app = RunnerSupport.copy(APP, "examples/peoplesoft/ci.json", data.toString());
        String out = RunnerSupport.run(app, "provision", "examples/peoplesoft/plan-hrms-ci.json");
        // The provision output echoes the new business phone with the committed result.
        assertTrue(out.contains("Committed") && out.contains("\"BUSINESS_PHONE\" : \"555-0199\""), out);
        // The written email is read back through a separate get on the same data copy.
        assertTrue(RunnerSupport.run(app, "get", "account", "K0G001").contains("\"BUSINESS_EMAIL\":\"ada.lovelace@example.test\""));
        // a second update in the plan writes its collections from their start again
        Path two = RunnerSupport.copy("examples/peoplesoft/plan-hrms-ci.json", "]}]}",
                                      "]}, {\"op\": \"Modify\", \"nativeIdentity\": \"K0G002\", \"attributes\": [{\"name\": \"BUSINESS_PHONE\", \"value\": \"555-0202\"}]}]}");
        out = RunnerSupport.run(app, "provision", two.toString());
        // The second update must commit its phone and no request may fail, which checks that
        // collections are written again for the second account.
        assertTrue(out.contains("\"BUSINESS_PHONE\" : \"555-0202\"") && !out.contains("Failed"), out);
        // Pointing the example plan at an unknown ID makes that request fail with the connector's
        // not-found exception text.
        Path bad = RunnerSupport.copy("examples/peoplesoft/plan-hrms-ci.json", "K0G001", "K0G999");
        out = RunnerSupport.run(app, "provision", bad.toString());
        assertTrue(out.contains("Failed") && out.contains("ObjectNotFoundException: An object named 'K0G999' was not found"), out);
        // a save that fails (a phone number longer than its field) fails the update
        Path tooLong = RunnerSupport.copy("examples/peoplesoft/plan-hrms-ci.json", "555-0199", "+44 161 555 0199 ext. 2041");
        // The overlong phone is only rejected when saved, and the test expects that save error to
        // appear in the failed result.
        out = RunnerSupport.run(app, "provision", tooLong.toString());
        assertTrue(out.contains("Failed") && out.contains("PROP_PHONE is longer than its field"), out);
    }
}
