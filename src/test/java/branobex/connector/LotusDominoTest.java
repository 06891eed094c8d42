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
        write(app, read(Paths.get("examples/lotusdomino/app.json")).replace("file:examples/lotusdomino", "file:" + dir));
    }

    static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), "UTF-8");
    }

    static void write(Path p, String s) throws Exception {
        Files.write(p, s.getBytes("UTF-8"));
    }

    String run(String... cmd) throws Exception {
        return RunnerSupport.run(app, cmd);
    }

    String provision(String json) throws Exception {
        Path plan = dir.resolve("plan.json");
        write(plan, json);
        return run("provision", plan.toString());
    }

    @Test
    void testConfigurationChecksTheAdminLogin() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        write(app, read(app).replace("admin-secret", "wrong"));
        ConnectorException e = assertThrows(ConnectorException.class, () -> run("test"));
        assertTrue(e.getMessage().contains("Invalid user name or password"), e.getMessage());
    }

    @Test
    void iterateAccountsAndGroupsOverPages() throws Exception {
        // pageSize 2: the three people come in two pages
        String accounts = run("iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("account 8FE (Ann Smith/Sales/Acme)") && accounts.contains("\"Groups\":[\"Sales\"]"), accounts);
        String groups = run("iterate", "group");
        assertEquals(3, groups.split("\n").length, groups);
        assertTrue(groups.contains("\"GroupType\":\"Deny List only\""), groups);
    }

    @Test
    void getAccountAndGroup() throws Exception {
        assertTrue(run("get", "account", "8FA").startsWith("account 8FA (John Doe/Acme)"));
        assertTrue(run("get", "group", "Sales").contains("\"Members\":[\"CN=John Doe/O=Acme\",\"CN=Ann Smith/OU=Sales/O=Acme\"]"));
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "999"));
    }

    @Test
    void authenticateChecksPasswordAndDenyGroups() throws Exception {
        assertTrue(run("authenticate", "jdoe", "john-pw").contains("account 8FA"));
        assertThrows(Exception.class, () -> run("authenticate", "jdoe", "bad"));
        write(dir.resolve("names.nsf.json"), read(dir.resolve("names.nsf.json"))
            .replace("\"Deny access\"], \"Members\": []", "\"Deny access\"], \"Members\": [\"CN=John Doe/O=Acme\"]"));
        Exception e = assertThrows(Exception.class, () -> run("authenticate", "John Doe/Acme", "john-pw"));
        assertTrue(e.getMessage().contains("disabled"), e.getMessage());
    }
}
