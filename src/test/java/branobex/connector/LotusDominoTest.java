/*
 * Drives the directory connector configured by examples/lotusdomino/app.json against a copy of
 * names.nsf.json in a per-test temporary directory. Provisioning and the text edits made here
 * therefore never reach the example files. copyDirectory runs before each test and writes app.json
 * with its file: location pointed at that directory. Tests then edit either copy in place through
 * read and write, and call run or provision. Within one test, later assertions see the changes
 * made by earlier plans, so the order of steps matters.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LotusDominoTest {

    @TempDir
    Path dir;
    Path app;

    @BeforeEach
    void copyDirectory() throws Exception {
        Files.copy(Paths.get("examples/lotusdomino/names.nsf.json"), dir.resolve("names.nsf.json"));
        app = dir.resolve("app.json");
        // Only the "file:examples/lotusdomino" prefix is replaced, so each file: reference in
        // app.json now resolves inside dir.
        write(app, read(Paths.get("examples/lotusdomino/app.json")).replace("file:examples/lotusdomino", "file:" + dir));
    }

    static String read(Path p) throws Exception {
        // Reading and writing both use UTF-8 explicitly, so text survives the round trip whatever
        // the platform's default charset is.
        return new String(Files.readAllBytes(p), "UTF-8");
    }

    static void write(Path p, String s) throws Exception {
        Files.write(p, s.getBytes("UTF-8"));
    }

    String run(String... cmd) throws Exception {
        return RunnerSupport.run(app, cmd);
    }

    String provision(String json) throws Exception {
        // Every call overwrites the same plan.json, so a provision only ever sees the plan passed
        // to it.
        Path plan = dir.resolve("plan.json");
        write(plan, json);
        return run("provision", plan.toString());
    }

    @Test
    void testConfigurationChecksTheAdminLogin() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // Changing the configured admin password in the copy makes the next test fail with a
        // ConnectorException whose message carries the login error.
        write(app, read(app).replace("admin-secret", "wrong"));
        ConnectorException e = assertThrows(ConnectorException.class, () -> run("test"));
        assertTrue(e.getMessage().contains("Invalid user name or password"), e.getMessage());
    }

    @Test
    void iterateAccountsAndGroupsOverPages() throws Exception {
        // pageSize 2: the three people come in two pages
        String accounts = run("iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // The 8FE entry shows its full hierarchical name as display name, and its Groups list is
        // filled from group membership.
        assertTrue(accounts.contains("account 8FE (Ann Smith/Sales/Acme)") && accounts.contains("\"Groups\":[\"Sales\"]"), accounts);
        String groups = run("iterate", "group");
        assertEquals(3, groups.split("\n").length, groups);
        assertTrue(groups.contains("\"GroupType\":\"Deny List only\""), groups);
    }

    @Test
    void getAccountAndGroup() throws Exception {
        assertTrue(run("get", "account", "8FA").startsWith("account 8FA (John Doe/Acme)"));
        assertTrue(run("get", "group", "Sales").contains("\"Members\":[\"CN=John Doe/O=Acme\",\"CN=Ann Smith/OU=Sales/O=Acme\"]"));
        // An unknown id must raise ObjectNotFoundException specifically, not just any error.
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "999"));
    }

    @Test
    void authenticateChecksPasswordAndDenyGroups() throws Exception {
        assertTrue(run("authenticate", "jdoe", "john-pw").contains("account 8FA"));
        assertThrows(Exception.class, () -> run("authenticate", "jdoe", "bad"));
        // Adding the account's canonical name to the Members of the group whose type includes
        // "Deny access" puts it on a deny list. Authentication with the correct password then
        // fails with a "disabled" message. This call logs in with the hierarchical name rather
        // than the short name used above.
        write(dir.resolve("names.nsf.json"), read(dir.resolve("names.nsf.json"))
            .replace("\"Deny access\"], \"Members\": []", "\"Deny access\"], \"Members\": [\"CN=John Doe/O=Acme\"]"));
        Exception e = assertThrows(Exception.class, () -> run("authenticate", "John Doe/Acme", "john-pw"));
        assertTrue(e.getMessage().contains("disabled"), e.getMessage());
    }

    @Test
    void indexedDirectoryFindsAGroupWithASpaceInItsName() throws Exception {
        // replaceFirst on the first brace inserts ftIndexed as the first key of the top-level
        // object, and the group gets a name containing a space. The next line sets indxDb to Y, so
        // the get below goes through the indexed lookup and must still find the spaced name.
        write(dir.resolve("names.nsf.json"), read(dir.resolve("names.nsf.json")).replaceFirst("\\{", "{\"ftIndexed\": true,")
            .replace("\"ListName\": [\"Sales\"]", "\"ListName\": [\"Sales Team\"]"));
        write(app, read(app).replace("\"indxDb\": \"N\"", "\"indxDb\": \"Y\""));
        assertTrue(run("get", "group", "Sales Team").startsWith("group Sales Team (Sales Team)"));
    }

    @Test
    void setGroupsWithAListValue() throws Exception {
        // A Set with a list value replaces the whole Groups list; the get below also checks that
        // the given order is kept.
        provision("{\"accountRequests\":[{\"op\":\"Modify\",\"nativeIdentity\":\"8FA\",\"attributes\":["
            + "{\"name\":\"Groups\",\"op\":\"Set\",\"value\":[\"Sales\",\"LocalDomainAdmins\"]}]}]}");
        assertTrue(run("get", "account", "8FA").contains("\"Groups\":[\"Sales\",\"LocalDomainAdmins\"]"));
    }

    String plan(String name) throws Exception {
        return provision(read(Paths.get("examples/lotusdomino/plan-" + name + ".json")));
    }

    @Test
    void createRegistersAUserInItsGroups() throws Exception {
        String out = plan("create");
        assertTrue(out.contains("result Create Bruce Wayne/Acme: committed object=account"), out);
        assertTrue(run("authenticate", "bwayne", "bruce-pw1").contains("\"Groups\":[\"Sales\"]"));
        // the certifier password is checked
        out = provision(read(Paths.get("examples/lotusdomino/plan-create.json")).replace("cert-secret", "wrong"));
        assertTrue(out.contains("failed") && out.contains("Wrong password for certifier"), out);
    }

    @Test
    void modifyAttributesGroupsRenameAndMove() throws Exception {
        // The modify, rename and move plans run against the same data one after another. The
        // rename assertion checks that the member name stored in the Sales group follows the
        // renamed account.
        plan("modify");
        String got = run("get", "account", "8FA");
        assertTrue(got.contains("\"InternetAddress\":\"john.doe@acme.example\"") && got.contains("\"Groups\":[\"Sales\",\"LocalDomainAdmins\"]"), got);
        plan("rename");
        assertTrue(run("get", "group", "Sales").contains("\"CN=John Doe-Smith/O=Acme\""));
        plan("move");
        assertTrue(run("get", "account", "8FA").startsWith("account 8FA (John Doe-Smith/Sales/Acme)"));
    }

    @Test
    void disableEnableUnlockAndSetPassword() throws Exception {
        plan("disable");
        assertTrue(run("get", "account", "8FA").contains("\"IIQDisabled\":true"));
        plan("enable");
        // After enable, the IIQDisabled attribute is absent from the output rather than set to
        // false.
        assertTrue(!run("get", "account", "8FA").contains("IIQDisabled"));
        assertTrue(plan("unlock").contains("Unlock 8FA: committed"));
        plan("password");
        assertTrue(run("authenticate", "jdoe", "john-new-pw").contains("account 8FA"));
    }

    @Test
    void deleteAccountAndGroup() throws Exception {
        plan("delete");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "8FE"));
        // Deleting the account also removes its name from the Sales group's members.
        assertTrue(!run("get", "group", "Sales").contains("Ann Smith"));
        plan("group-create");
        assertTrue(run("get", "group", "Marketing").contains("\"ListDescription\":\"Marketing team\""));
        plan("group-delete");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "group", "Marketing"));
    }

    @Test
    void deltaIterateAndPasswordResetGoThroughIQService() throws Exception {
        // Port 0 lets the service take a free port; getPort returns the port it actually bound,
        // which replaces "5050" in app.json.
        iqservice.IQService iq = new iqservice.IQService("examples/iqservice/data.json", 0);
        try {
            write(app, read(app).replace("\"5050\"", "\"" + iq.getPort() + "\""));
            run("iterate", "account");
            Thread.sleep(1100); // the changes must come a second after the full run's time
            plan("modify");
            // The delta property makes only the next iterate a delta run; the finally block clears
            // it, so a failure here cannot turn later iterations into delta runs.
            System.setProperty("delta", "true");
            String delta;
            try {
                delta = run("iterate", "account");
            } finally {
                System.clearProperty("delta");
            }
            // Only 8FA, changed by the modify plan after the full run, comes back in the delta;
            // 8FE, which was not touched, does not.
            assertTrue(delta.startsWith("account 8FA (John Doe/Acme)") && !delta.contains("8FE"), delta);
            assertTrue(plan("reset").contains("Modify 8FA: committed"));
            assertTrue(run("authenticate", "jdoe", "reset-pw-2").contains("account 8FA"));
        } finally {
            // Stopping in finally releases the service even when an assertion above fails.
            iq.stop();
        }
    }
}
