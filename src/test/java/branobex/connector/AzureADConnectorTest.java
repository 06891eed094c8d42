package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.azuread.LocalObjectsCache;
import standin.AzureGraphServer;

class AzureADConnectorTest {

    static final String DIR = "examples/azuread/";
    AzureGraphServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new AzureGraphServer(Files.readString(Paths.get(DIR + "data.json")), 0);
        app = Files.createTempFile("azuread", ".json");
        Files.writeString(app, Files.readString(Paths.get(DIR + "app.json"))
            .replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + server.port()));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Every runner call in this class goes through the temporary app file.
     */
    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void localCachesCreatedTogetherAreAllKept() throws Exception {
        // Eight threads each register 2000 caches, 16000 in all, under names no other thread uses.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> creations = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // A per-thread prefix such as "app 3 #", to which the loop appends i, giving names
            // like "app 3 #17".
            String app = "app " + t + " #";
            creations.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++)
                    LocalObjectsCache.getNewInstance(app + i).put("Cache.TotalSizeKey", i);
                return null;
            }));
        }
        // get() rethrows any exception a task threw, wrapped in an ExecutionException, so a failed
        // creation fails the test here.
        for (Future<?> creation : creations)
            creation.get();
        pool.shutdown();
        for (int t = 0; t < 8; t++)
            for (int i = 0; i < 2000; i++) {
                // Every cache must still be registered and hold its own i; losing one during the
                // concurrent registrations would make this loop fail.
                LocalObjectsCache cache = LocalObjectsCache.getExistingInstance("app " + t + " #" + i);
                assertEquals(i, cache.get("Cache.TotalSizeKey"));
                // Destroyed so that 16000 caches do not outlive the test.
                cache.destroy();
            }
    }

    @Test
    void testConnectionAndBadSecret() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // Only the secret changes, so the failure below can only come from the secret.
        Files.writeString(app, Files.readString(app).replace("secret-1", "secret-x"));
        Exception e = assertThrows(Exception.class, () -> run("test"));
        assertTrue(e.getMessage().contains("Invalid client secret"), e.getMessage());
    }

    @Test
    void iterateAccountsOverPagesWithMembershipsAndLicences() throws Exception {
        String out = run("iterate", "account");
        // The regex matches an account header at the start of the output or after a newline; three
        // records give four pieces, the first one empty, and minus one gives 3.
        assertEquals(3, out.split("\naccount |^account ").length - 1, out);
        assertTrue(out.contains("\"roles\":[\"Company Administrator\"],\"groups\":[\"g-dev\"]"), out);
        // Service plans are shown as "SKU : plan", split into disabled and assigned lists.
        assertTrue(out.contains("\"disabledPlans\":[\"ENTERPRISEPACK : SHAREPOINTENTERPRISE\"],\"assignedPlans\":[\"ENTERPRISEPACK : EXCHANGE_S_ENTERPRISE\"]"), out);
        // The manager is shown by display name, not by object id.
        assertTrue(out.contains("\"manager\":\"Ada Lovelace\"") && out.contains("\"IIQDisabled\":true"), out);
    }

    @Test
    void iterateGroupsWithFilter() throws Exception {
        String out = run("iterate", "group");
        assertTrue(out.contains("group g-dev (Developers)") && out.contains("group g-ops (Operations)"), out);
        // A filter expression in the connector's own syntax; only grace is in Navy.
        assertTrue(run("iterate", "account", "department == \"Navy\"").startsWith("account u-grace "));
    }

    @Test
    void getAndUnknownId() throws Exception {
        assertTrue(run("get", "account", "u-alan").contains("\"groups\":[\"g-dev\"]"));
        assertTrue(run("get", "group", "g-ops").contains("\"description\":\"Operations staff\""));
        Exception e = assertThrows(Exception.class, () -> run("get", "account", "u-none"));
        // The error names both the object type and the missing id.
        assertTrue(e.getMessage().contains("account 'u-none' not found"), e.getMessage());
    }

    @Test
    void partitionsByUserFilter() throws Exception {
        String out = run("partitions", "account");
        // substring throws if "partition 2 of 2" is missing, so the output must have exactly that
        // second partition, split by user filter.
        String second = out.substring(out.indexOf("partition 2 of 2"));
        assertTrue(second.contains("u-grace") && !second.contains("u-ada"), out);
    }

    @Test
    void authenticateWithPasswordGrant() throws Exception {
        // The password grant maps the sign-in name back to the account's object id.
        assertTrue(run("authenticate", "ada@example.test", "Secret1!").startsWith("Authenticated: account u-ada"));
        Exception e = assertThrows(Exception.class, () -> run("authenticate", "ada@example.test", "wrong"));
        assertTrue(e.getMessage().contains("invalid username or password"), e.getMessage());
    }

    @Test
    void createAccountAndGroupWithMembershipAndLicence() throws Exception {
        String out = run("provision", DIR + "plan-create.json");
        assertTrue(out.contains("\"assignedLicenses\":[\"POWER_BI_STANDARD\"]") && !out.contains("failed"), out);
        String linus = run("iterate", "account", "department == \"Chemistry\"");
        assertTrue(linus.contains("\"groups\":[\"g-dev\"]") && linus.contains("\"assignedPlans\":[\"POWER_BI_STANDARD : BI_AZURE_P0\"]"), linus);
        assertTrue(run("iterate", "group").contains("(Testers)"));
    }

    @Test
    void modifyDisableEnableDeleteAndDelta() throws Exception {
        // A full iteration has to run first; it stores the deltaLink that the delta runs below
        // start from.
        run("iterate", "account");
        assertTrue(Files.readString(app).contains("directoryObjects?deltaLink="));
        assertTrue(!run("provision", DIR + "plan-modify.json").contains("failed"));
        assertTrue(!run("provision", DIR + "plan-disable.json").contains("failed"));
        String alan = run("get", "account", "u-alan");
        assertTrue(alan.contains("\"groups\":[\"g-ops\"]") && alan.contains("\"roles\":[\"Helpdesk Administrator\"]"), alan);
        assertTrue(alan.contains("\"department\":\"Cryptanalysis\"") && alan.contains("\"IIQDisabled\":true"), alan);
        // A disabled account is refused at sign-in with its own message, not as a wrong password.
        Exception refused = assertThrows(Exception.class, () -> run("authenticate", "alan@example.test", "Bombe2!x"));
        assertTrue(refused.getMessage().contains("account is disabled"), refused.getMessage());
        // Delta mode is switched on by the system property and cleared in finally, so that later
        // runs iterate in full again.
        System.setProperty("delta", "true");
        try {
            String delta = run("iterate", "account");
            // Since the stored link only alan has changed, so ada must not appear.
            assertTrue(delta.contains("account u-alan") && !delta.contains("u-ada"), delta);
        } finally {
            System.clearProperty("delta");
        }
        assertTrue(!run("provision", DIR + "plan-enable.json").contains("failed"));
        assertTrue(run("get", "account", "u-grace").contains("\"IIQDisabled\":false"));
        assertTrue(!run("provision", DIR + "plan-delete.json").contains("failed"));
        assertThrows(Exception.class, () -> run("get", "account", "u-grace"));
        // The delete plan removes the group g-ops as well as the account.
        assertTrue(!run("iterate", "group").contains("g-ops"));
        System.setProperty("delta", "true");
        try {
            String parts = run("partitions", "account");
            // In delta mode the partitions are a single DeltaSync partition, which also reports
            // the deleted account.
            assertTrue(parts.contains("partition DeltaSync") && parts.contains("account u-grace deleted") && !parts.contains("u-ada"), parts);
        } finally {
            System.clearProperty("delta");
        }
    }
}
