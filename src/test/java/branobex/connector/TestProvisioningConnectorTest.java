/*
 * Drives the test provisioning connector through RunnerSupport.run, which takes the app definition
 * and a command word with its arguments and returns the printed output. Each check compares that
 * output, or part of it, with an exact string. The connector keeps static state between runs:
 * aggregation objects are set by setAggregationObjects or cleared by clearAggregationObjects, and
 * provisioned plans are recorded until reset and read back with getProvisions. Tests that depend
 * on that state set or clear it first, because JUnit does not promise an order for test methods.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;

class TestProvisioningConnectorTest {

    static final String APP = "examples/testprov/app.json";

    @Test
    void testIterateGetAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        assertEquals("account jdoe (John Doe) {\"groups\":[\"staff\"],\"email\":\"jdoe@example.test\"}\n",
                     RunnerSupport.run(APP, "iterate", "account"));
        assertEquals("group staff {\"description\":\"All staff\"}\n", RunnerSupport.run(APP, "iterate", "group"));
        // Replacing the aggregation objects with one account whose second constructor argument is
        // null makes get return that object. The output has no name in parentheses and an empty
        // attribute map.
        TestProvisioningConnector.setAggregationObjects(Collections.singletonList(new ResourceObject("kim", null, "account")));
        assertEquals("account kim {}\n", RunnerSupport.run(APP, "get", "account", "kim"));
        // The password argument picks the outcome. One value authenticates, and two others raise
        // AuthenticationFailedException and ExpiredPasswordException. run lets the connector's
        // exceptions through instead of printing them.
        assertTrue(RunnerSupport.run(APP, "authenticate", "jdoe", "secret").startsWith("Authenticated: account jdoe"));
        assertThrows(AuthenticationFailedException.class, () -> RunnerSupport.run(APP, "authenticate", "jdoe", "invalid"));
        assertThrows(ExpiredPasswordException.class, () -> RunnerSupport.run(APP, "authenticate", "jdoe", "expired"));
    }

    @Test
    void provisionCreateAndModify() throws Exception {
        // Emptying the recorded plans first makes getProvisions().get(1) below the second plan of
        // this test, the modify one.
        TestProvisioningConnector.reset();
        assertEquals("result plan: committed\nresult Create asmith: committed\n",
                     RunnerSupport.run(APP, "provision", "examples/testprov/plan-create.json"));
        assertEquals("result plan: committed\nresult Modify jdoe: committed\n",
                     RunnerSupport.run(APP, "provision", "examples/testprov/plan-modify.json"));
        ProvisioningPlan modify = TestProvisioningConnector.getProvisions().get(1);
        assertEquals("john.doe@example.test", modify.getAccountRequests().get(0).getAttributeRequest("email").getValue());
        assertEquals(ProvisioningPlan.Operation.Remove, modify.getAccountRequests().get(0).getAttributeRequest("groups").getOp());
    }

    @Test
    void getAccountAfterIteratingGroups() throws Exception {
        // With no aggregation objects left, the later get depends only on the two iterate runs,
        // and the group run comes last. The account must still be found with its display name.
        TestProvisioningConnector.clearAggregationObjects();
        RunnerSupport.run(APP, "iterate", "account");
        RunnerSupport.run(APP, "iterate", "group");
        assertTrue(RunnerSupport.run(APP, "get", "account", "jdoe").startsWith("account jdoe (John Doe)"));
    }

    @Test
    void provisionRunsBeforeRuleWhenAnotherApplicationIsUnknown() throws Exception {
        // Each copy builds on the previous path. The app gains a beforeProvisioningRule named
        // Before whose script sets the plan's resultStatus to queued. The plan gets a leading
        // Modify request for an application named Unknown. Output that starts with queued shows
        // that the rule still ran and its status replaced the configured committed.
        Path app = RunnerSupport.copy(APP, "\"resultStatus\": \"committed\",",
                                      "\"resultStatus\": \"committed\", \"beforeProvisioningRule\": \"Before\",");
        app = RunnerSupport.copy(app.toString(), "\"schemas\": [",
                                 "\"rules\": {\"Before\": \"plan.put(\\\"resultStatus\\\", \\\"queued\\\");\"}, \"schemas\": [");
        Path plan = RunnerSupport.copy("examples/testprov/plan-modify.json", "[{\"op\": \"Modify\",",
                                       "[{\"op\": \"Modify\", \"application\": \"Unknown\"}, {\"op\": \"Modify\",");
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).startsWith("result plan: queued\n"));
    }
}
