package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import standin.SharePointOnlineServer;

class O365SharepointOnlineConnectorTest {

    /**
     * Paths are relative to the working directory; the folder holds data.json, app.json and the
     * plan files.
     */
    static final String DIR = "examples/o365spo/";
    SharePointOnlineServer server;
    Path app;
    String base;

    @BeforeEach
    void start() throws Exception {
        // The data is read from the example file for every test, so one test's provisioning never
        // carries over to the next.
        server = new SharePointOnlineServer(Files.readString(Paths.get(DIR + "data.json")), 0);
        base = "http://127.0.0.1:" + server.port();
        app = Files.createTempFile("o365spo", ".json");
        // The regex matches a loopback URL with any port digits, so whatever port the example file
        // names, it becomes this server's.
        Files.writeString(app, Files.readString(Paths.get(DIR + "app.json")).replaceAll("http://127.0.0.1:\\d+", base));
    }

    @AfterEach
    void stop() {
        // restart may have replaced the server, so this stops whichever one the field holds last.
        server.stop();
    }

    /** Serves the example data changed by the given edit, with the app file pointed at it. */
    void restart(java.util.function.Consumer<JSONObject> edit) throws Exception {
        // Edits apply to a fresh copy of the example data, not to the running server's current
        // state, so anything provisioned earlier in the same test is lost.
        JSONObject data = new JSONObject(Files.readString(Paths.get(DIR + "data.json")));
        edit.accept(data);
        // The old server is stopped before its replacement is created.
        server.stop();
        server = new SharePointOnlineServer(data.toString(), 0);
        String old = base;
        base = "http://127.0.0.1:" + server.port();
        // A plain replace of the old base keeps any other edits a test already made to the app
        // file, such as changed settings.
        Files.writeString(app, Files.readString(app).replace(old, base));
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    /** A plan file of the example with its site URLs pointed at this test's server. */
    String plan(String name) throws Exception {
        // Each call makes a new temp file, so the same plan can be reused after a restart.
        Path p = Files.createTempFile("o365spo-plan", ".json");
        Files.writeString(p, Files.readString(Paths.get(DIR + name)).replaceAll("http://127.0.0.1:\\d+", base));
        return p.toString();
    }

    @Test
    void testConnectionAndBadSecret() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // Swapping the secret text in the app file makes the next run authenticate with a wrong
        // client secret.
        Files.writeString(app, Files.readString(app).replace("spo-secret", "spo-wrong"));
        Exception e = assertThrows(Exception.class, () -> run("test"));
        assertTrue(e.getMessage().contains("Invalid client secret"), e.getMessage());
    }

    @Test
    void iterateAccountsAcrossSiteCollections() throws Exception {
        String out = run("iterate", "account");
        // Splitting on "account " at the start or after a newline gives one piece more than there
        // are records: "account a\naccount b\naccount c" gives an empty first piece plus three, so
        // 4 - 1 = 3.
        assertEquals(3, out.split("\naccount |^account ").length - 1, out);
        // The slice runs from Alan's record up to Grace's, so it requires Alan to be printed
        // before Grace.
        String alan = out.substring(out.indexOf("account i:0#.f|membership|alan@"), out.indexOf("account i:0#.f|membership|grace@"));
        // Alan belongs to groups in two site collections, so his single record must carry both
        // group URLs.
        assertTrue(alan.contains(base + "/sites/labs/_api/Web/SiteGroups/GetById(5)") && alan.contains(base + "/sites/hr/_api/Web/SiteGroups/GetById(4)"), alan);
    }

    @Test
    void excludedAccountDoesNotEndTheSitesPages() throws Exception {
        // Appends a system account to the first listed site's users; Alan's HR group must still
        // show, so users read after that entry are still aggregated.
        restart(d -> d.getJSONArray("sites").getJSONObject(0).getJSONArray("users").put(new JSONObject("{\"Id\": 21, \"Title\": \"System Account\", "
                + "\"Email\": \"\", \"LoginName\": \"SHAREPOINT\\\\system\", \"PrincipalType\": 1, \"IsSiteAdmin\": false}")));
        String out = run("iterate", "account");
        String alan = out.substring(out.indexOf("account i:0#.f|membership|alan@"), out.indexOf("account i:0#.f|membership|grace@"));
        assertTrue(alan.contains(base + "/sites/hr/_api/Web/SiteGroups/GetById(4)"), out);
    }

    @Test
    void failedRefillOfASiteFailsTheAggregation() throws Exception {
        // The data's fail entry names the HR site-users path with a $skip of 2, which is a later
        // page of that site rather than its first one.
        restart(d -> d.put("fail", new JSONObject("{\"/sites/hr/_api/web/siteusers\": {\"$skip\": \"2\"}}")));
        // The 20-second bound makes a run that hangs or keeps retrying fail the test instead of
        // blocking the build.
        Exception e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(Exception.class, () -> run("iterate", "account")));
        assertTrue(e.getMessage().contains("The operation has timed out."), e.getMessage());
    }

    @Test
    void domainGroupsAggregatedWhenNotSkipped() throws Exception {
        // Adds a principal with PrincipalType 4 and a tenant claim login name to the first listed
        // site.
        restart(d -> d.getJSONArray("sites").getJSONObject(0).getJSONArray("users").put(new JSONObject("{\"Id\": 20, \"Title\": \"Research Team\", "
                + "\"Email\": \"research@example.test\", \"LoginName\": \"c:0t.c|tenant|research\", \"PrincipalType\": 4, \"IsSiteAdmin\": false}")));
        // Both replacements depend on the exact text in app.json; one turns skipDomainGroups off,
        // the other adds IsDomainGroup to the account attributes.
        Files.writeString(app, Files.readString(app).replace("\"allSites\": true,", "\"allSites\": true, \"skipDomainGroups\": false,")
                .replace("{\"name\": \"IsSiteAdmin\"}", "{\"name\": \"IsSiteAdmin\"}, {\"name\": \"IsDomainGroup\"}"));
        String out = run("iterate", "account");
        assertTrue(out.contains("account c:0t.c|tenant|research ") && out.contains("\"IsDomainGroup\":\"true\""), out);
    }

    @Test
    void failedSiteSearchEndsTheSearch() throws Exception {
        // The lambda captures the loop's status, and each pass restarts the server with that
        // search status.
        for (int status : new int[] {404, 403}) {
            restart(d -> d.put("searchStatus", status));
            Exception e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(Exception.class, () -> run("iterate", "account")));
            // A 404 and a 403 from the search must surface as different messages.
            assertTrue(e.getMessage().contains(status == 404 ? "Sites are not present at Managed System" : "Search request failed."), e.getMessage());
        }
    }

    @Test
    void failedSearchWindowFailsTheAggregation() throws Exception {
        // Fails the search request whose startrow is 2.
        restart(d -> d.put("fail", new JSONObject("{\"/_api/search/query\": {\"startrow\": \"2\"}}")));
        // A rowLimit of 1 makes the search ask for one row per request, so it pages far enough to
        // reach the failing startrow.
        Files.writeString(app, Files.readString(app).replace("\"allSites\": true,", "\"allSites\": true, \"rowLimit\": 1,"));
        Exception e = assertThrows(Exception.class, () -> run("iterate", "account"));
        assertTrue(e.getMessage().contains("The operation has timed out."), e.getMessage());
    }

    @Test
    void siteAnsweringUnauthorizedIsAskedAgainOnce() throws Exception {
        // A token lifetime of 0 seconds makes tokens expire at once.
        restart(d -> d.put("tokenSeconds", 0));
        // Limits the run to the HR site through the inclusion list, so only that site is asked.
        Files.writeString(app, Files.readString(app).replace("\"allSites\": true", "\"allSites\": false, \"siteInclusionList\": [\"" + base + "/sites/hr\"]"));
        for (String[] get : new String[][] {{"account", "i:0#.f|membership|ada@example.test"}, {"group", base + "/sites/hr/_api/Web/SiteGroups/GetById(4)"}}) {
            // Both gets must end in "Object Not found" within 20 seconds, so repeated unauthorized
            // answers cannot loop forever.
            Exception e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(Exception.class, () -> run("get", get[0], get[1])));
            assertTrue(e.getMessage().contains("Object Not found"), e.getMessage());
        }
    }

    @Test
    void iterateGroupsAcrossSiteCollections() throws Exception {
        String out = run("iterate", "group");
        // Group display names carry their site URL in brackets, which tells apart groups from
        // different site collections.
        assertTrue(out.contains("(HR Owners [" + base + "/sites/hr])") && out.contains("(Labs Visitors [" + base + "/sites/labs])"), out);
    }

    @Test
    void failedGroupPageFailsTheAggregation() throws Exception {
        // Fails the Labs site's first page of groups ($skip 0).
        restart(d -> d.put("fail", new JSONObject("{\"/sites/labs/_api/web/sitegroups\": {\"$skip\": \"0\"}}")));
        Exception e = assertThrows(Exception.class, () -> run("iterate", "group"));
        assertTrue(e.getMessage().contains("The operation has timed out."), e.getMessage());
    }

    /** The example app's settings with an account schema, for calling the connector directly. */
    private Application application() throws Exception {
        Application a = new Application();
        // Every entry of the app file's attributes object is copied, so the connector sees the
        // same settings as the runner and the test server's URLs.
        JSONObject attributes = new JSONObject(Files.readString(app)).getJSONObject("attributes");
        for (String name : attributes.keySet())
            a.setAttribute(name, attributes.get(name));
        Schema account = new Schema("account", "account");
        // LoginName as identity makes getIdentity return login names, which the assertions compare
        // against.
        account.setIdentityAttribute("LoginName");
        a.addSchema(account);
        return a;
    }

    @Test
    void partitionWithoutSiteCollectionsFetchesTheSites() throws Exception {
        Application a = application();
        Partition partition = new Partition();
        // The partition names no site collections, so the connector has to look the sites up
        // itself; with value "A" the expected result is Ada then Alan.
        partition.setObjectType("account");
        partition.setAttribute("value", "A");
        List<String> ids = new ArrayList<>();
        CloseableIterator<ResourceObject> it = new O365SharepointOnlineConnector(a).iterateObjects(partition);
        while (it.hasNext())
            ids.add(it.next().getIdentity());
        // Closing the iterator releases whatever the connector holds for the iteration.
        it.close();
        assertEquals(List.of("i:0#.f|membership|ada@example.test", "i:0#.f|membership|alan@example.test"), ids);
    }

    @Test
    void getAfterTheTokenExpiredFindsTheUser() throws Exception {
        // Tokens live one second here.
        restart(d -> d.put("tokenSeconds", 1));
        Application a = application();
        O365SharepointOnlineConnector connector = new O365SharepointOnlineConnector(a);
        String ada = "i:0#.f|membership|ada@example.test";
        assertEquals(ada, connector.getObject("account", ada, null).getIdentity());
        // 1100 ms outlasts the one-second token, so the second get on the same connector needs a
        // new token.
        Thread.sleep(1100);
        assertEquals(ada, connector.getObject("account", ada, null).getIdentity());
    }

    @Test
    void getAndUnknownId() throws Exception {
        assertTrue(run("get", "account", "i:0#.f|membership|grace@example.test").contains("\"IsSiteAdmin\":\"true\""));
        assertTrue(run("get", "group", base + "/sites/hr/_api/Web/SiteGroups/GetById(4)").contains("\"OwnerTitle\":\"HR Owners\""));
        Exception e = assertThrows(Exception.class, () -> run("get", "account", "i:0#.f|membership|none@example.test"));
        assertTrue(e.getMessage().contains("Object Not found"), e.getMessage());
    }

    @Test
    void createGroupChangeMembershipDeleteGroup() throws Exception {
        // The created Labs group is expected to get id 100.
        assertTrue(run("provision", plan("plan-group-create.json")).contains("result Create " + base + "/sites/labs/_api/Web/SiteGroups/GetById(100): committed"));
        assertTrue(run("provision", plan("plan-membership.json")).contains("committed"));
        String grace = run("get", "account", "i:0#.f|membership|grace@example.test");
        // After the membership plan, Grace's Groups list holds only HR group 4.
        assertTrue(grace.contains("\"Groups\":[\"" + base + "/sites/hr/_api/Web/SiteGroups/GetById(4)\"]"), grace);
        assertTrue(run("provision", plan("plan-group-modify.json")).contains("committed"));
        assertTrue(run("provision", plan("plan-group-delete.json")).contains("committed"));
        String groups = run("iterate", "group");
        // After the modify and delete plans, Labs Editors and Site owners (HR) are listed and Labs
        // Visitors is gone.
        assertTrue(groups.contains("Labs Editors") && groups.contains("Site owners (HR)") && !groups.contains("Labs Visitors"), groups);
    }

    @Test
    void accountDeleteIsRefused() throws Exception {
        Path p = Files.createTempFile("o365spo-plan", ".json");
        // An inline plan with one account Delete request.
        Files.writeString(p, "{\"accountRequests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"i:0#.f|membership|alan@example.test\"}]}");
        Exception e = assertThrows(Exception.class, () -> run("provision", p.toString()));
        assertTrue(e.getMessage().contains("Delete operation is not supported by the connector"), e.getMessage());
    }
}
