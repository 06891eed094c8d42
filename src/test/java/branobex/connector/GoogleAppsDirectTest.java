package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import branobex.launch.GoogleDirectoryServer;

class GoogleAppsDirectTest {

    static final String DIR = "examples/google/";
    HttpServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = GoogleDirectoryServer.start(DIR + "data.json", 0);
        app = Files.createTempFile("google", ".json");
        Files.writeString(app, Files.readString(Paths.get(DIR + "app.json"))
            .replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + server.getAddress().getPort())
            .replaceAll("\"(account|group)DeltaTimeStamp\": \"[^\"]*\",?", ""));
    }

    @AfterEach
    void stop() {
        // Zero means the server stops without waiting for exchanges in progress.
        server.stop(0);
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testConnectionAndBadRefreshToken() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // Changing the refresh token alone is enough to make the connection test fail.
        Files.writeString(app, Files.readString(app).replace("refresh-1", "refresh-x"));
        Exception e = assertThrows(Exception.class, () -> run("test"));
        assertTrue(e.getMessage().contains("Test Connection failed"), e.getMessage());
    }

    @Test
    void iterateAccountsOverPagesWithMemberships() throws Exception {
        String out = run("iterate", "account");
        // The split matches "account " at the start of the output or after a newline. The leading
        // match leaves an empty first piece, so "account a\naccount b\naccount c" gives four
        // pieces, minus one equals three records.
        assertEquals(3, out.split("\naccount |^account ").length - 1, out);
        assertTrue(out.contains("\"aliases\":[\"turing@example.test\"],\"Groups\":[\"201\"]"), out);
        assertTrue(out.contains("\"*disabled*\":true") && out.contains("\"orgUnitPath\":\"example.test/Research\""), out);
    }

    @Test
    void iterateGroupsAndRoles() throws Exception {
        String groups = run("iterate", "group");
        assertTrue(groups.contains("\"MEMBERS\":[\"101\",\"102\"],\"OWNERS\":[\"ada@example.test\"]"), groups);
        assertTrue(groups.contains("\"MANAGERS\":[\"grace@example.test\"]"), groups);
        String roles = run("iterate", "Role");
        assertTrue(roles.contains("\"roleName\":\"Helpdesk\"") && roles.contains("\"objectID\":\"301\""), roles);
    }

    @Test
    void getAndUnknownId() throws Exception {
        assertTrue(run("get", "account", "102").contains("\"primaryEmail\":\"alan@example.test\""));
        assertTrue(run("get", "group", "201").contains("\"MEMBERS\":[\"101\",\"102\"]"));
        Exception e = assertThrows(Exception.class, () -> run("get", "account", "999"));
        assertTrue(e.getMessage().contains("'999' was not found"), e.getMessage());
    }

    @Test
    void partitionsByGivenName() throws Exception {
        String out = run("partitions", "account");
        // Only the text from the second partition header onward is searched, so this checks which
        // users landed in the last of the two partitions.
        String second = out.substring(out.indexOf("partition 2 of 2"));
        assertTrue(second.contains("grace@example.test") && !second.contains("ada@example.test"), out);
    }

    @Test
    void createUpdateDeleteAccountAndDelta() throws Exception {
        // The full iteration is what writes accountDeltaTimeStamp back into the app file; the
        // later delta run depends on it.
        run("iterate", "account");
        assertTrue(Files.readString(app).contains("accountDeltaTimeStamp"));
        assertTrue(run("provision", DIR + "plan-create.json").contains("Committed"));
        assertTrue(run("provision", DIR + "plan-update.json").contains("Committed"));
        assertTrue(run("provision", DIR + "plan-disable.json").contains("Committed"));
        // The account is now fetched by email rather than by numeric id.
        String alan = run("get", "account", "alan@example.test");
        assertTrue(alan.contains("\"Groups\":[\"202\"]") && alan.contains("Mathison-Turing"), alan);
        assertTrue(run("get", "account", "ada@example.test").contains("\"*disabled*\":true"));
        // Turns delta on by inserting the flag just before the pageSize key of the app file.
        Files.writeString(app, Files.readString(app).replace("\"pageSize\"", "\"deltaAggregation\": true, \"pageSize\""));
        String delta = run("iterate", "account");
        // The delta holds only users created or changed since the stored timestamp, so the
        // untouched user is absent.
        assertTrue(delta.contains("linus@example.test") && delta.contains("Mathison-Turing") && !delta.contains("grace@"), delta);
        assertTrue(run("provision", DIR + "plan-delete.json").contains("Committed"));
        assertThrows(Exception.class, () -> run("get", "account", "linus@example.test"));
    }

    @Test
    void deltaReportsUserCreatedAndDeletedSinceLastRunAsDeleted() throws Exception {
        // The baseline is taken before the user exists, so the create and the delete both happen
        // after the timestamp, and the delta must still report the user as deleted.
        run("iterate", "account");
        assertTrue(run("provision", DIR + "plan-create.json").contains("Committed"));
        assertTrue(run("provision", DIR + "plan-delete.json").contains("Committed"));
        Files.writeString(app, Files.readString(app).replace("\"pageSize\"", "\"deltaAggregation\": true, \"pageSize\""));
        String delta = run("iterate", "account");
        assertTrue(delta.contains("\"*deleted*\":true") && delta.contains("linus@example.test"), delta);
    }

    @Test
    void createUpdateDeleteGroupAndMembership() throws Exception {
        assertTrue(run("provision", DIR + "plan-group-create.json").contains("Committed"));
        assertTrue(run("provision", DIR + "plan-group-update.json").contains("Committed"));
        assertTrue(run("get", "group", "qa@example.test").contains("\"description\":\"Quality assurance\""));
        assertTrue(run("provision", DIR + "plan-group-members.json").contains("Committed"));
        String ops = run("get", "group", "ops@example.test");
        // After the membership plan, the group lists one owner and no MANAGERS attribute at all.
        assertTrue(ops.contains("\"OWNERS\":[\"grace@example.test\"]") && !ops.contains("MANAGERS"), ops);
        assertTrue(run("provision", DIR + "plan-group-delete.json").contains("Committed"));
        assertThrows(Exception.class, () -> run("get", "group", "qa@example.test"));
    }
}
