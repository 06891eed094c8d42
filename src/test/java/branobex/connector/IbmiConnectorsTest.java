/*
 * Drives the IBM i and OS/400 connector configurations end to end through RunnerSupport.run, which
 * takes an application file, a command and its arguments, and returns the printed output or throws
 * on failure. The work directory property is set once for the whole class, not once per test, so
 * every test runs against the same work copy. The read test checks listing, lookup and password
 * checks. The provisioning tests walk one account through its life cycle. The OS/400 test checks
 * that error messages say why a login was refused.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The IBM i connectors from the start, against the stand-in system of examples/ibmi (a fresh work copy). */
class IbmiConnectorsTest {

    /**
     * The first file is the IBM i application and the second is the OS/400 application, and both
     * run against the same work directory.
     */
    static final String IBMI = "examples/ibmi/app.json", OS400 = "examples/os400/app.json";

    @BeforeAll
    static void freshSystem() throws Exception {
        // This runs once, before any test, because the @BeforeAll method is static, so all tests
        // share the new temporary directory.
        System.setProperty("as400.work", Files.createTempDirectory("ibmi").toString());
    }

    /**
     * Builds a plan path from a short name, for example plan("create") gives
     * "examples/ibmi/plan-create.json".
     */
    static String plan(String name) {
        return "examples/ibmi/plan-" + name + ".json";
    }

    @Test
    void ibmiReadJobs() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(IBMI, "test"));
        String accounts = RunnerSupport.run(IBMI, "iterate", "account");
        // Iterate prints one line per object, so four lines means four accounts; the output is the
        // failure message, so a wrong count shows what came back.
        assertEquals(4, accounts.split("\n").length, accounts);
        // Either form passes: the disabled status alone, or the same status preceded by the
        // "*disabled*" flag.
        assertTrue(accounts.contains("\"*disabled*\":true,\"STATUS\":\"*DISABLED\"") || accounts.contains("\"STATUS\":\"*DISABLED\""), accounts);
        assertEquals(2, RunnerSupport.run(IBMI, "iterate", "group").split("\n").length);
        // Supplemental groups come back as a JSON list even when there is only one.
        assertTrue(RunnerSupport.run(IBMI, "get", "account", "ALICE").contains("\"SUPGRPPRF\":[\"OPSGRP\"]"));
        assertTrue(RunnerSupport.run(IBMI, "authenticate", "ALICE", "Alice#1").startsWith("Authenticated: account"));
        assertThrows(Exception.class, () -> RunnerSupport.run(IBMI, "authenticate", "ALICE", "wrong"));
    }

    @Test
    void ibmiProvisioning() throws Exception {
        // The plans depend on each other in this order: create makes DAVE with DEVGRP, then
        // modify, disable, enable, password and delete run on that account, and the final get must
        // fail because DAVE is gone.
        assertTrue(RunnerSupport.run(IBMI, "provision", plan("create")).contains("\"GRPPRF\" : \"DEVGRP\""));
        assertTrue(RunnerSupport.run(IBMI, "provision", plan("modify")).contains("Committed"));
        assertTrue(RunnerSupport.run(IBMI, "get", "account", "DAVE").contains("\"TEXT\":\"DAVE D. DUNN\""));
        RunnerSupport.run(IBMI, "provision", plan("disable"));
        assertTrue(RunnerSupport.run(IBMI, "get", "account", "DAVE").contains("\"STATUS\":\"*DISABLED\""));
        RunnerSupport.run(IBMI, "provision", plan("enable"));
        RunnerSupport.run(IBMI, "provision", plan("password"));
        // This only passes if the password plan has set DAVE's password to Dave#2.
        assertTrue(RunnerSupport.run(IBMI, "authenticate", "DAVE", "Dave#2").startsWith("Authenticated"));
        assertTrue(RunnerSupport.run(IBMI, "provision", plan("delete")).contains("Committed"));
        assertThrows(Exception.class, () -> RunnerSupport.run(IBMI, "get", "account", "DAVE"));
    }

    @Test
    void ibmiAuditLevelAndRemoveOfASingleValue() throws Exception {
        java.nio.file.Path plan = Files.createTempFile("plan", ".json");
        // The inline plan makes two changes in one Modify: Set the audit level, and Remove a
        // single named group value.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": [{\"name\": \"OBJAUD\", \"op\": \"Set\", \"value\": \"*ALL\"}, "
            + "{\"name\": \"GRPPRF\", \"op\": \"Remove\", \"value\": \"DEVGRP\"}]}]}").getBytes());
        assertTrue(RunnerSupport.run(IBMI, "provision", plan.toString()).contains("Committed"));
        // Removing the only group value leaves the attribute set to "*NONE" rather than removing
        // it.
        assertTrue(RunnerSupport.run(IBMI, "get", "account", "BOB").contains("\"GRPPRF\":\"*NONE\""));
    }

    @Test
    void ibmiGroupUpdateKeepsTheOtherValues() throws Exception {
        // Works on a copy of the application in which the USRCLS entry is followed by SPCAUT
        // declared as multi-valued, so that Add can apply to it.
        java.nio.file.Path app = RunnerSupport.copy(IBMI, "{\"name\": \"USRCLS\"}]}", "{\"name\": \"USRCLS\"}, {\"name\": \"SPCAUT\", \"multi\": true}]}");
        // Each value is added in its own plan and its own run, so the second Add must keep the
        // value written by the first.
        for (String value : new String[] {"*JOBCTL", "*SAVSYS"}) {
            java.nio.file.Path plan = Files.createTempFile("plan", ".json");
            Files.write(plan, ("{\"objectRequests\": [{\"type\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"OPSGRP\", \"attributes\": [{\"name\": \"SPCAUT\", \"op\": \"Add\", \"value\": \"" + value + "\"}]}]}").getBytes());
            RunnerSupport.run(app, "provision", plan.toString());
        }
        assertTrue(RunnerSupport.run(app, "get", "group", "OPSGRP").contains("\"SPCAUT\":[\"*JOBCTL\",\"*SAVSYS\"]"));
    }

    @Test
    void os400Jobs() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(OS400, "test"));
        String accounts = RunnerSupport.run(OS400, "iterate", "account");
        // The OS/400 output differs from the IBM i output: it shows the display name in
        // parentheses and uses a lower-case "status" key.
        assertTrue(accounts.contains("account BOB (Bob Baker)") && accounts.contains("\"status\":\"*DISABLED\""), accounts);
        assertTrue(RunnerSupport.run(OS400, "iterate", "group").startsWith("group DEVGRP (Developers)"));
        assertTrue(RunnerSupport.run(OS400, "get", "account", "ALICE").contains("\"groupProfileName\":\"DEVGRP\""));
        assertTrue(RunnerSupport.run(OS400, "authenticate", "ALICE", "Alice#1").startsWith("Authenticated"));
        Exception bad = assertThrows(Exception.class, () -> RunnerSupport.run(OS400, "authenticate", "ALICE", "wrong"));
        assertTrue(bad.getMessage().contains("Password not correct"), bad.getMessage());
        // CAROL's password is right, but the login must still fail with a message about expiry.
        Exception expired = assertThrows(Exception.class, () -> RunnerSupport.run(OS400, "authenticate", "CAROL", "Carol#1"));
        assertTrue(expired.getMessage().contains("expired"), expired.getMessage());
    }
}
