/*
 * Checks the connector's jobs against an in-memory RFC system kept in a JSON file. Each test gets
 * a temporary directory holding a copy of that file and an application file rewritten to point at
 * the copy, so provisioning changes only the copy. Most tests drive the runner through
 * RunnerSupport and read its printed output. Others build an Application and a
 * SAPInternalConnector in code, to override executeFunction or newUser, to reach the static
 * provider, or to call querySAPTable. Those use a proxy ConnectorServices whose decrypt hands back
 * its first argument and whose other methods return null.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.Schema;
import com.sap.conn.jco.JCoDestination;
import eldevan.ConnectorServices;


/** SAP connector jobs against the in-memory RFC system seeded from examples/sap/system.json (copied per test). */
class SAPConnectorTest {

    Path app;

    @BeforeEach
    void system() throws Exception {
        Path dir = Files.createTempDirectory("sap");
        Path system = dir.resolve("system.json");
        Files.copy(Path.of("examples/sap/system.json"), system);
        app = dir.resolve("app.json");
        // Rewriting the system path ties the connector to this test's copy;
        // roleDatesAreCheckedAndStored later reads system.json beside the app file to see what was
        // stored.
        Files.writeString(app, Files.readString(Path.of("examples/sap/app.json")).replace("examples/sap/system.json", system.toString()));
    }

    /**
     * Plans are chosen by short name: provision("create") runs examples/sap/plan-create.json
     * against this test's app file.
     */
    String provision(String plan) throws Exception {
        return RunnerSupport.run(app, "provision", "examples/sap/plan-" + plan + ".json");
    }

    @Test
    void testIterateGetAndAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // One printed line per user, so three lines means three users in the system file.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"Roles\":[\"Z_FI_CLERK\",\"Z_COMPOSITE\"]") && accounts.contains("\"IIQDisabled\":true")
                   && accounts.contains("\"Profiles\":[\"S_A.USER (User basic authorizations)\"]"), accounts);
        // The lower-case name given to get is found and printed as JSMITH.
        assertTrue(RunnerSupport.run(app, "get", "account", "jsmith").startsWith("account JSMITH (JSMITH) {\"E-Mail\":\"john.smith@example.com\""));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
        assertTrue(RunnerSupport.run(app, "authenticate", "jsmith", "Init#123").startsWith("Authenticated: account JSMITH"));
        // A wrong password throws AuthenticationFailedException instead of printing a failure.
        assertThrows(AuthenticationFailedException.class, () -> RunnerSupport.run(app, "authenticate", "jsmith", "wrong"));
    }

    @Test
    void iterateRolesAndProfiles() throws Exception {
        String roles = RunnerSupport.run(app, "iterate", "role");
        // Four printed lines, one per role in the system file.
        assertEquals(4, roles.split("\n").length, roles);
        assertTrue(roles.contains("role Z_COMPOSITE (Z_COMPOSITE) {\"Child Roles\":[\"Z_FI_CLERK\",\"Z_HR_VIEW\"],\"Type\":\"Composite\"")
                   && roles.contains("\"TCodes\":[\"FB01\",\"FB03\"]") && roles.contains("\"Generated Profile\":\"T-FI00001\""), roles);
        String profiles = RunnerSupport.run(app, "iterate", "profile");
        assertTrue(profiles.contains("profile SAP_ALL (SAP_ALL) {\"Type\":\"Composite\"") && profiles.split("\n").length == 4, profiles);
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "role", "Z_NONE"));
    }

    @Test
    void createModifyAndDelete() throws Exception {
        // Every later step needs AJOHNSON to exist, so create must run first, and delete must come
        // last.
        assertTrue(provision("create").contains("result Create AJOHNSON: committed"));
        String alice = RunnerSupport.run(app, "get", "account", "AJOHNSON");
        assertTrue(alice.contains("\"Roles\":[\"Z_FI_CLERK\",\"Z_HR_VIEW\"]") && alice.contains("\"User Valid To\":\"2030-12-31\"")
                   && alice.contains("\"Profiles\":[\"S_A.USER (User basic authorizations)\"]"), alice);
        provision("modify");
        alice = RunnerSupport.run(app, "get", "account", "AJOHNSON");
        assertTrue(alice.contains("\"Department\":\"Audit\"") && alice.contains("\"Roles\":[\"Z_FI_CLERK\",\"Z_COMPOSITE\"]"), alice);
        provision("delete");
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "AJOHNSON"));
    }

    @Test
    void lockUnlockAndPassword() throws Exception {
        provision("create");
        provision("disable");
        assertTrue(RunnerSupport.run(app, "get", "account", "AJOHNSON").contains("\"IIQDisabled\":true"));
        provision("enable");
        // After enable, the disabled attribute is left out altogether rather than printed as
        // false.
        assertTrue(!RunnerSupport.run(app, "get", "account", "AJOHNSON").contains("IIQDisabled"));
        provision("password");
        // The password plan sets a new password, which authenticate then accepts for the
        // lower-case name.
        assertTrue(RunnerSupport.run(app, "authenticate", "ajohnson", "Changed#1").startsWith("Authenticated: account AJOHNSON"));
        assertTrue(provision("unlock").contains("result Unlock AJOHNSON: committed"));
    }

    @Test
    void cuaRoleRemovalWarnsNotForAnAssignedRole() throws Exception {
        // Adds IsCUASystem to the app file by placing it before partitionMode.
        Files.writeString(app, Files.readString(app).replace("\"partitionMode\"", "\"IsCUASystem\": true, \"partitionMode\""));
        Path plan = Files.createTempFile("plan", ".json");
        // The role value carries a system prefix; this plan adds it to JSMITH, and the next run
        // reuses the same file with Add turned into Remove.
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": [{\"name\": \"Roles\", \"op\": \"Add\", \"value\": \"DEV100\\\\Z_HR_VIEW\"}]}]}");
        RunnerSupport.run(app, "provision", plan.toString());
        String out = RunnerSupport.run(app, "provision", Files.writeString(plan, Files.readString(plan).replace("Add", "Remove")).toString());
        // Removing the role that was just assigned commits without an "already removed" warning,
        // and the prefixed role name does not appear in the output.
        assertTrue(out.contains("result Modify JSMITH: committed") && !out.contains("already removed") && !out.contains("DEV100\\\\Z_HR_VIEW"), out);
    }

    @Test
    void partitionsSplitUsersByName() throws Exception {
        String out = RunnerSupport.run(app, "partitions", "account");
        // Partition headers show their statements: A-K is followed by JSMITH, L-Z holds MJONES,
        // and RFCADMIN also appears.
        assertTrue(out.startsWith("partition Account partition 1 of 2. Statement = A-K\naccount JSMITH")
                   && out.contains("Statement = L-Z\naccount MJONES") && out.contains("account RFCADMIN"), out);
    }

    @Test
    void roleDatesAreCheckedAndStored() throws Exception {
        String ok = provision("roledates");
        // The roledates plan leaves JSMITH with three roles, Z_HR_VIEW added last.
        assertTrue(ok.contains("\"Roles\":[\"Z_FI_CLERK\",\"Z_COMPOSITE\",\"Z_HR_VIEW\"]"), ok);
        // The role's start date is written into the copied system file as FROM_DAT.
        assertTrue(Files.readString(Path.of(app.getParent().toString(), "system.json")).contains("\"FROM_DAT\": \"2026-02-01\""));
        Path bad = Files.createTempFile("plan", ".json");
        Files.writeString(bad, Files.readString(Path.of("examples/sap/plan-roledates.json")).replace("2026-02-01", "2027-02-01"));
        // Shifting the plan's 2026-02-01 date a year later makes date validation fail; the error
        // is printed in the result rather than thrown.
        assertTrue(RunnerSupport.run(app, "provision", bad.toString()).contains("failed errors=[sap_date_validation_error: sap_start_date_before_end_date_error"));
        Files.writeString(bad, Files.readString(Path.of("examples/sap/plan-roledates.json")).replace("Z_HR_VIEW", "Z_UNKNOWN"));
        // An unknown role fails the request with a message naming it.
        assertTrue(RunnerSupport.run(app, "provision", bad.toString()).contains("Role Z_UNKNOWN does not exist"));
    }

    @Test
    void licenceDataOnlyForActiveTypes() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "jsmith").contains("\"Contractual User Type ID\":\"Professional User\""));
        // mjones has no licence type, so the attribute is left out rather than printed empty.
        assertTrue(!RunnerSupport.run(app, "get", "account", "mjones").contains("Contractual"));
        assertTrue(provision("licence").contains("\"Contractual User Type ID\":\"Limited Professional\""));
        Path bad = Files.createTempFile("plan", ".json");
        Files.writeString(bad, Files.readString(Path.of("examples/sap/plan-licence.json")).replace("Limited Professional", "Employee User"));
        // Swapping in a type the system rejects fails the plan with the message quoting that type.
        assertTrue(RunnerSupport.run(app, "provision", bad.toString()).contains("failed errors=[Contractual User Type ID 'Employee User' is inactive or invalid]"));
    }

    @Test
    void deltaListsUsersChangedSinceTheLastRun() throws Exception {
        // Whatever time and date the example file holds, the stored window is reset to midnight
        // 2025-04-01, so only users changed after that point are listed.
        Files.writeString(app, Files.readString(app).replaceAll("\"lastAggregationTime\": \"[0-9:]+\", \"lastAggregationDate\": \"[0-9-]+\"",
                                                                "\"lastAggregationTime\": \"00:00:00\", \"lastAggregationDate\": \"2025-04-01\""));
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(app, "iterate", "account");
            // The first delta run lists only MJONES, the one user whose change falls after that
            // point.
            assertTrue(out.startsWith("account MJONES (MJONES)") && out.split("\n").length == 1, out);
            provision("roledates");
            // Stored times are whole seconds (HH:MM:SS, as the pattern above matches), so the
            // pause moves the next run's window end into a later second than the roledates change.
            Thread.sleep(1000);
            out = RunnerSupport.run(app, "iterate", "account");
            assertTrue(out.startsWith("account JSMITH (JSMITH)") && out.split("\n").length == 1, out);
            // A third run right away finds nothing, which shows the window start moved forward
            // past the change.
            assertEquals("", RunnerSupport.run(app, "iterate", "account"));
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void deltaKeepsChangesMadeWhileItRuns() throws Exception {
        Application a = new Application();
        a.setName("SAPDelta");
        for (String[] kv : new String[][] {{"host", "127.0.0.1"}, {"systemID", "00"}, {"clientNumber", "001"}, {"user", "RFCADMIN"}, {"password", "Admin#123"},
                                           {"jco.inmemory.file", app.getParent().resolve("system.json").toString()}})
            a.setAttribute(kv[0], kv[1]);
        // The application is built in code so the connector can be subclassed below; the delta
        // window starts at midnight 2025-04-01, as in the previous test.
        a.setAttribute("deltaAggregation", new java.util.HashMap<String, Object>(java.util.Map.of("lastAggregationDate", "2025-04-01", "lastAggregationTime", "00:00:00")));
        Schema account = new Schema("account", "account");
        account.setIdentityAttribute("User Name");
        a.addSchema(account);
        // A one-element array lets the anonymous class change the flag, so the lock happens during
        // the first run only.
        boolean[] locked = {false};
        for (String expected : new String[] {"MJONES", "JSMITH"}) {
            // each run on a new connector, as the host does, reading the window the last run stored
            SAPInternalConnector c = new SAPInternalConnector(a) {
                @Override
                public void executeFunction(JCoDestination destination, com.sap.conn.jco.JCoFunction function) throws ConnectorException {
                    super.executeFunction(destination, function);
                    // The lock is triggered only after the real call for the first function whose
                    // name ends in USR_CHANGE_DOC_ROLES has returned.
                    if (!locked[0] && function.getName().endsWith("USR_CHANGE_DOC_ROLES")) {
                        // JSMITH is locked while the first run goes on, after its change documents were read
                        locked[0] = true;
                        try {
                            // Sleeping more than a second on each side puts the lock in a whole
                            // second apart from the change documents just read and from the moment
                            // the run ends.
                            Thread.sleep(1100);
                            com.sap.conn.jco.JCoFunction lock = getFunction(destination, "BAPI_USER_LOCK");
                            lock.getImportParameterList().setValue("USERNAME", "JSMITH");
                            super.executeFunction(destination, lock);
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                            // InterruptedException is wrapped because the overridden method
                            // declares only ConnectorException.
                            throw new ConnectorException(e);
                        }
                    }
                }
            };
            c.setConnectorServices((ConnectorServices) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectorServices.class},
                                                                               (proxy, method, args) -> "decrypt".equals(method.getName()) ? args[0] : null));
            List<String> ids = new java.util.ArrayList<String>();
            // Passing deltaAggregation true in the options makes this iterate a delta run.
            branobex.tools.CloseableIterator<branobex.object.ResourceObject> it = c.iterateObjects("account", null, new java.util.HashMap<String, Object>(java.util.Map.of("deltaAggregation", true)));
            while (it.hasNext()) ids.add(it.next().getIdentity());
            it.close();
            // The first run gives MJONES; the second gives JSMITH only because of the lock made
            // while the first run was going on.
            assertEquals(List.of(expected), ids);
        }
    }

    @Test
    void twoInstancesAuthenticatingTogetherKeepTheirOwnUsers() throws Exception {
        Application a = new Application();
        a.setName("SAPLogons");
        for (String[] kv : new String[][] {{"host", "127.0.0.1"}, {"systemID", "00"}, {"clientNumber", "001"}, {"user", "RFCADMIN"}, {"password", "Admin#123"},
                                           {"jco.inmemory.file", app.getParent().resolve("system.json").toString()}})
            a.setAttribute(kv[0], kv[1]);
        Schema account = new Schema("account", "account");
        account.setIdentityAttribute("User Name");
        a.addSchema(account);
        ConnectorServices services = (ConnectorServices) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectorServices.class},
                                                                                (proxy, method, args) -> "decrypt".equals(method.getName()) ? args[0] : null);
        // newUser is overridden so a second instance authenticates RFCADMIN in the middle of the
        // first instance's logon; each must still return its own user.
        SAPInternalConnector first = new SAPInternalConnector(a) {
            @Override
            public boolean newUser(JCoDestination destination, String identity) throws ConnectorException {
                // another user logs on through another instance while this logon is still running
                SAPInternalConnector second = new SAPInternalConnector(a);
                second.setConnectorServices(services);
                assertEquals("RFCADMIN", second.authenticate("rfcadmin", "Admin#123").getIdentity());
                return super.newUser(destination, identity);
            }
        };
        first.setConnectorServices(services);
        // The first logon must still come back as JSMITH after the nested RFCADMIN logon has
        // finished.
        assertEquals("JSMITH", first.authenticate("jsmith", "Init#123").getIdentity());
    }

    @Test
    void aProviderWhoseRegistrationFailedIsNotHandedOut() throws Exception {
        SAPInternalConnector c = new SAPInternalConnector(new Application());
        var registered = c.getProvider();
        // _provider is static and shared by every instance; clearing it forces a fresh
        // registration, and finally puts the registered one back so later tests keep a working
        // provider.
        SAPInternalConnector._provider = null;
        try {
            // JCo takes one provider only, so registering a second one fails, on each call
            assertThrows(ConnectorException.class, c::getProvider);
            // The second call must fail as well, so a failed registration is never stored in the
            // field and handed out later.
            assertThrows(ConnectorException.class, c::getProvider);
        } finally {
            SAPInternalConnector._provider = registered;
        }
    }

    @Test
    void readTableQueryJoinsInConditionsWithOr() throws Exception {
        Application a = new Application();
        a.setName("SAPQuery");
        for (String[] kv : new String[][] {{"host", "127.0.0.1"}, {"systemID", "00"}, {"clientNumber", "001"}, {"user", "RFCADMIN"}, {"password", "Admin#123"},
                                           {"jco.inmemory.file", app.getParent().resolve("system.json").toString()}})
            a.setAttribute(kv[0], kv[1]);
        SAPInternalConnector c = new SAPInternalConnector(a);
        List<String> conditions = List.of("AGR_NAME = 'Z_FI_CLERK'", "AGR_NAME IN ('Z_HR_VIEW', 'Z_NONE')");
        // The conditions are joined with OR, so Z_FI_CLERK comes from the first and Z_HR_VIEW from
        // the IN list, while Z_NONE matches no row.
        assertEquals(List.of("Z_FI_CLERK", "Z_HR_VIEW"), c.querySAPTable(c.connect(), "AGR_DEFINE", conditions, List.of("AGR_NAME"), "DATA", "#"));
        // Without the trailing "#" argument, the same query returns null.
        assertNull(c.querySAPTable(c.connect(), "AGR_DEFINE", conditions, List.of("AGR_NAME"), "DATA"));
    }
}
