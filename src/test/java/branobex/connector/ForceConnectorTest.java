/*
 * Exercises the CRM connector through RunnerSupport against a per-test copy of
 * examples/force/org.json in a JUnit temp directory, so every test starts from the example data
 * and provisioning changes never leak between tests. Two app files are copied and rewritten so
 * that their file URL base lies in that directory: app is used for reads and plans, and byUsername
 * for authentication. plan writes a JSON provisioning plan to a temp file, runs it and returns the
 * result lines. Tests probe those lines for "committed", "failed" or specific errors, then often
 * read the account back with get to confirm the change.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CRM connector from the start, over a copy of examples/force/org.json in a temp directory. */
class ForceConnectorTest {

    /**
     * JUnit supplies a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;
    Path app;
    /**
     * A second app definition, used only for authenticate calls.
     */
    Path byUsername;

    @BeforeEach
    void copyExample() throws Exception {
        Files.copy(Paths.get("examples/force/org.json"), dir.resolve("org.json"));
        app = copy("app.json");
        byUsername = copy("app-username.json");
    }

    Path copy(String name) throws Exception {
        String s = new String(Files.readAllBytes(Paths.get("examples/force", name)), StandardCharsets.UTF_8);
        Path p = dir.resolve(name);
        Files.write(p, s.replace("file:examples/force/52.0", dir.toUri() + "52.0").getBytes(StandardCharsets.UTF_8));
        return p;
    }

    /**
     * createTempFile gives each call a unique name, so several plans in one test never overwrite
     * each other. Plans always run with app, never with byUsername.
     */
    String plan(String json) throws Exception {
        Path p = Files.createTempFile(dir, "plan", ".json");
        Files.write(p, json.getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", p.toString());
    }

    @Test
    void testConnection() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
    }

    @Test
    void iterateAccountsWithEntitlementsAndFrozenFlag() throws Exception {
        String out = RunnerSupport.run(app, "iterate", "account");
        assertTrue(out.contains("\"PermissionSet\":[\"ReportBuilder\",\"ApiAccess\"]"), out);
        assertTrue(out.contains("\"PublicGroups\":[\"Sales\"]"), out);
        assertTrue(out.contains("\"UserLicense\":\"Platform\""), out);
        // (?s) lets "." cross newlines. The pattern requires account 005000000000003 to be
        // followed somewhere later in the output by both the disabled and the frozen flag, in that
        // order.
        assertTrue(out.matches("(?s).*account 005000000000003 .*\"IIQDisabled\":true.*\"IsFrozen\":true.*"), out);
        assertTrue(out.contains("account 005000000000001 "), out);
    }

    @Test
    void iterateGroupsOfEachKind() throws Exception {
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("group 00E000000000003 (Platform User)"));
        String sets = RunnerSupport.run(app, "iterate", "PermissionSet");
        // Checks that one permission set is listed and that the X00ex000001 entry is left out.
        assertTrue(sets.contains("ApiAccess") && !sets.contains("X00ex000001"), sets);
        assertTrue(RunnerSupport.run(app, "iterate", "Role").contains("Role 00R000000000002 (Sales Manager)"));
    }

    @Test
    void getAccount() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "005000000000002").contains("\"UserRoleName\":\"Sales Manager\""));
        // An unknown id must make get fail rather than print an empty account.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "005000000000099"));
    }

    @Test
    void authenticateUnknownUserIsNotFound() throws Exception {
        // An unknown user must raise ObjectNotFoundException specifically, which keeps it apart
        // from the generic failure for a wrong password tested below.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(byUsername, "authenticate", "nobody@example.test", "x"));
    }

    @Test
    void authenticate() throws Exception {
        assertTrue(RunnerSupport.run(byUsername, "authenticate", "grace@example.test", "Gr4ce-pass").startsWith("Authenticated"));
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(byUsername, "authenticate", "grace@example.test", "wrong"))
                   .getMessage().contains("INVALID_LOGIN"));
    }

    @Test
    void createAccountWithEntitlements() throws Exception {
        String out = plan("{\"accountRequests\": [{\"op\": \"Create\", \"attributes\": ["
            + "{\"name\": \"Username\", \"value\": \"edsger@example.test\"}, {\"name\": \"LastName\", \"value\": \"Dijkstra\"},"
            + "{\"name\": \"ProfileName\", \"value\": \"Standard User\"}, {\"name\": \"Role\", \"op\": \"Add\", \"value\": \"00R000000000001\"},"
            + "{\"name\": \"PermissionSet\", \"op\": \"Add\", \"value\": \"ApiAccess\"},"
            + "{\"name\": \"PublicGroups\", \"op\": \"Add\", \"value\": \"Support\"}]}]}");
        // The Create request carries no nativeIdentity, so the result line shows null before the
        // newly assigned id 005000000000100.
        assertTrue(out.contains("result Create null: committed object=account 005000000000100"), out);
        String read = RunnerSupport.run(app, "get", "account", "005000000000100");
        // The role was added by its id 00R000000000001 but is read back by name as CEO; the new
        // account also reads back as not frozen.
        assertTrue(read.contains("\"PermissionSet\":[\"ApiAccess\"]") && read.contains("\"PublicGroups\":[\"Support\"]")
                   && read.contains("\"UserRoleName\":\"CEO\"") && read.contains("\"IsFrozen\":false"), read);
        // a second user with the same name is refused
        assertTrue(plan("{\"accountRequests\": [{\"op\": \"Create\", \"attributes\": ["
            + "{\"name\": \"Username\", \"value\": \"edsger@example.test\"}, {\"name\": \"ProfileName\", \"value\": \"Standard User\"}]}]}")
            .contains("already exists"));
    }

    @Test
    void modifyAttributesRoleEntitlementsAndFreeze() throws Exception {
        // One Modify request mixes a plain attribute, a role given by name, two entitlement
        // removals and the freeze flag; all of them must apply without a failed result.
        String out = plan("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"005000000000002\", \"attributes\": ["
            + "{\"name\": \"Email\", \"value\": \"gh@example.test\"}, {\"name\": \"UserRoleName\", \"value\": \"CEO\"},"
            + "{\"name\": \"PermissionSet\", \"op\": \"Remove\", \"value\": \"ReportBuilder\"},"
            + "{\"name\": \"PublicGroups\", \"op\": \"Remove\", \"value\": \"Sales\"}, {\"name\": \"IsFrozen\", \"value\": \"true\"}]}]}");
        assertFalse(out.contains("failed"), out);
        String read = RunnerSupport.run(app, "get", "account", "005000000000002");
        assertTrue(read.contains("\"Email\":\"gh@example.test\"") && read.contains("\"UserRoleName\":\"CEO\"")
                   && read.contains("\"PermissionSet\":[\"ApiAccess\"]") && !read.contains("PublicGroups")
                   && read.contains("\"IsFrozen\":true"), read);
        // a role can be removed only when it is the one assigned
        assertTrue(plan("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"005000000000002\", \"attributes\": ["
            + "{\"name\": \"Role\", \"op\": \"Remove\", \"value\": \"00R000000000002\"}]}]}").contains("failed"));
        // Adding a group that does not exist is reported as a failed result in the output rather
        // than thrown.
        assertTrue(plan("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"005000000000002\", \"attributes\": ["
            + "{\"name\": \"PublicGroups\", \"op\": \"Add\", \"value\": \"NoSuchGroup\"}]}]}").contains("failed"));
    }

    @Test
    void enableDisableAndPasswords() throws Exception {
        // Account 005000000000002 is disabled and then read back as inactive.
        assertTrue(plan("{\"accountRequests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"005000000000002\"}]}").contains("committed"));
        assertTrue(RunnerSupport.run(app, "get", "account", "005000000000002").contains("\"IsActive\":false"));
        // Account 003 starts out disabled, so it is enabled before its password is set and used to
        // authenticate.
        plan("{\"accountRequests\": [{\"op\": \"Enable\", \"nativeIdentity\": \"005000000000003\"}]}");
        plan("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"005000000000003\", \"attributes\": ["
            + "{\"name\": \"password\", \"value\": \"Tur1ng-pass\"}]}]}");
        assertTrue(RunnerSupport.run(byUsername, "authenticate", "alan@example.test", "Tur1ng-pass").startsWith("Authenticated"));
        // A reset with preExpire true sets a new value; afterwards the earlier password no longer
        // authenticates.
        plan("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"005000000000003\", \"attributes\": ["
            + "{\"name\": \"password\", \"value\": \"x\", \"arguments\": {\"preExpire\": true}}]}]}");
        assertThrows(Exception.class, () -> RunnerSupport.run(byUsername, "authenticate", "alan@example.test", "Tur1ng-pass"));
        // Delete is answered with a "not Supported" result instead of an exception.
        assertTrue(plan("{\"accountRequests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"005000000000003\"}]}").contains("not Supported"));
    }

    @Test
    void twoCreatesInOnePlanRunOnceEach() throws Exception {
        // Two Creates without ids in one plan must each run exactly once.
        String out = plan("{\"accountRequests\": [{\"op\": \"Create\", \"attributes\": ["
            + "{\"name\": \"Username\", \"value\": \"edsger@example.test\"}, {\"name\": \"ProfileName\", \"value\": \"Standard User\"}]},"
            + "{\"op\": \"Create\", \"attributes\": ["
            + "{\"name\": \"Username\", \"value\": \"barbara@example.test\"}, {\"name\": \"ProfileName\", \"value\": \"Standard User\"}]}]}");
        assertFalse(out.contains("failed") || out.contains("already exists"), out);
        assertTrue(out.contains("(edsger@example.test)") && out.contains("(barbara@example.test)"), out);
        String all = RunnerSupport.run(app, "iterate", "account");
        // Splitting on "name)" gives two pieces only when the name appears exactly once, so
        // neither user was created twice.
        assertTrue(all.split("edsger@example.test\\)").length == 2 && all.split("barbara@example.test\\)").length == 2, all);
    }

    @Test
    void modifyPasswordWithOtherAttributes() throws Exception {
        // A password change and an ordinary attribute in the same request must both take effect.
        String out = plan("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"005000000000002\", \"attributes\": ["
            + "{\"name\": \"password\", \"value\": \"N3w-pass\", \"arguments\": {\"preExpire\": false}},"
            + "{\"name\": \"Email\", \"value\": \"gh@example.test\"}]}]}");
        assertFalse(out.contains("failed"), out);
        assertTrue(RunnerSupport.run(app, "get", "account", "005000000000002").contains("\"Email\":\"gh@example.test\""));
        assertTrue(RunnerSupport.run(byUsername, "authenticate", "grace@example.test", "N3w-pass").startsWith("Authenticated"));
    }

    @Test
    void createGroup() throws Exception {
        // Groups are created through objectRequests; the given nativeIdentity becomes the group's
        // name in the iteration output.
        assertTrue(plan("{\"objectRequests\": [{\"type\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"Auditor\", \"attributes\": ["
            + "{\"name\": \"Description\", \"value\": \"Auditors\"}]}]}").contains("result Create Auditor: committed"));
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("(Auditor)"));
    }
}
