/*
 * Runs the connector's test, iterate, get and provision jobs through RunnerSupport against an H2
 * database and checks the printed text for account, role and privilege attributes. Before each
 * test, H2Example.createAs is given the JDBC URL, the SYSTEM login and the init script, and the
 * path it returns is the application file that every job call uses. Provisioning is checked by
 * reading an account back with get after a plan runs, so each read depends on the plan before it.
 * Inline plans go through provision, which saves the JSON to a temp file because the provision job
 * takes a file path.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SAPHANAConnectorTest {

    /**
     * Application file for every job in a test; set before each test and set again by
     * schemaRoleKeepsItsPrivileges with an extra script.
     */
    Path app;

    @BeforeEach
    void database() throws Exception {
        // NON_KEYWORDS=VALUE is the H2 setting that lets VALUE be used as an ordinary identifier
        // in the scripts.
        app = H2Example.createAs("examples/saphana/app.json", "jdbc:h2:./target/saphana-example;NON_KEYWORDS=VALUE", "SYSTEM", "manager",
                               "examples/saphana/init.sql");
    }

    /**
     * Returns the provision job's printed output, one "result <op> <identity>: ..." line per
     * request, which callers search for committed or failed text.
     */
    String provision(String plan) throws Exception {
        Path file = Files.createTempFile("plan", ".json");
        Files.write(file, plan.getBytes());
        return RunnerSupport.run(app, "provision", file.toString());
    }

    @Test
    void testIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Each printed object takes one line, so three lines means three seeded accounts.
        assertEquals(3, accounts.split("\n").length, accounts);
        // The seeded lock and disable state comes out as the boolean attributes IIQLocked and
        // IIQDisabled, with role memberships as lists of role IDs.
        assertTrue(accounts.contains("\"CATALOG_ROLES\":[\"131002\"]") && accounts.contains("\"REPOSITORY_ROLES\":[\"140001\"]")
                   && accounts.contains("\"IIQLocked\":true") && accounts.contains("\"IIQDisabled\":true"), accounts);
        // A catalog role's display name joins schema and role name with a dot.
        assertTrue(RunnerSupport.run(app, "iterate", "catalog_role").contains("catalog_role 131003 (SALES.SALES_READER)"));
        assertEquals(2, RunnerSupport.run(app, "iterate", "repository_role").split("\n").length);
        assertTrue(RunnerSupport.run(app, "get", "account", "150001").startsWith("account 150001 (ALICE)"));
        // An unknown identity makes get throw rather than print an empty object.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "999"));
    }

    @Test
    void createAndModifyEntitlements() throws Exception {
        // The plan creates the account with identity 200000, which is read back next to check
        // roles, privileges and the forced password change.
        String created = RunnerSupport.run(app, "provision", "examples/saphana/plan-create.json");
        assertTrue(created.contains("result Create 200000: committed"), created);
        String dave = RunnerSupport.run(app, "get", "account", "200000");
        assertTrue(dave.contains("\"CATALOG_ROLES\":[\"131002\",\"131003\"]") && dave.contains("\"REPOSITORY_ROLES\":[\"140002\"]")
                   && dave.contains("\"APPLICATION_PRIVILEGES\":[\"sap.hana.xs.ide::Editor\"]") && dave.contains("\"FORCE_PWD_CHG_ON_NEXT_LOGON\":\"YES\""), dave);
        RunnerSupport.run(app, "provision", "examples/saphana/plan-modify.json");
        String alice = RunnerSupport.run(app, "get", "account", "150001");
        // After the modify plan the REPOSITORY_ROLES key is gone entirely, so an emptied
        // multi-valued attribute is left out of the output rather than printed as an empty list.
        assertTrue(alice.contains("\"CATALOG_ROLES\":[\"131001\"]") && !alice.contains("REPOSITORY_ROLES")
                   && alice.contains("\"SYSTEM_PRIVILEGES\":[\"CATALOG READ\",\"USER ADMIN\"]"), alice);
    }

    @Test
    void statusPasswordAndDelete() throws Exception {
        RunnerSupport.run(app, "provision", "examples/saphana/plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "150001").contains("\"IIQDisabled\":true"));
        RunnerSupport.run(app, "provision", "examples/saphana/plan-enable.json");
        // Enabling removes the IIQDisabled key instead of setting it to false.
        assertTrue(!RunnerSupport.run(app, "get", "account", "150003").contains("IIQDisabled"));
        RunnerSupport.run(app, "provision", "examples/saphana/plan-unlock.json");
        assertTrue(!RunnerSupport.run(app, "get", "account", "150002").contains("IIQLocked"));
        // Checking that the timestamp is absent first shows that the password plan below is what
        // sets it.
        assertTrue(!RunnerSupport.run(app, "get", "account", "150001").contains("LAST_PASSWORD_CHANGE_TIME"));
        RunnerSupport.run(app, "provision", "examples/saphana/plan-password.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "150001").contains("LAST_PASSWORD_CHANGE_TIME"));
        // Adds endDateOnDelete false right after the chunkToFetch setting in the app file; the
        // replace only takes effect if the file holds that exact text. With the flag off, the
        // delete commits and the account can no longer be read.
        Files.write(app, new String(Files.readAllBytes(app)).replace("\"chunkToFetch\": 2", "\"chunkToFetch\": 2, \"endDateOnDelete\": false").getBytes());
        assertTrue(RunnerSupport.run(app, "provision", "examples/saphana/plan-delete.json").contains("result Delete 150002: committed"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "150002"));
    }

    @Test
    void entitlementRules() throws Exception {
        // an Add and a Remove of one role cancel out; a role the service account did not grant is not revoked
        String out = provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"150003\", \"attributes\": ["
            + "{\"name\": \"CATALOG_ROLES\", \"op\": \"Add\", \"value\": \"131001\"}, {\"name\": \"CATALOG_ROLES\", \"op\": \"Remove\", \"value\": \"131001\"}]}]}");
        // The request commits, yet account 150003 shows no CATALOG_ROLES at all, so the paired Add
        // and Remove granted nothing.
        assertTrue(out.contains("result Modify 150003: committed") && !RunnerSupport.run(app, "get", "account", "150003").contains("CATALOG_ROLES"), out);
        out = provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"150002\", \"attributes\": ["
            + "{\"name\": \"CATALOG_ROLES\", \"op\": \"Remove\", \"value\": \"131003\"}, {\"name\": \"CATALOG_ROLES\", \"op\": \"Add\", \"value\": \"555\"}]}]}");
        // One request reports two separate errors: the refused revoke and the unknown role ID.
        assertTrue(out.contains("permission to revoke CATALOG_ROLE : SALES_READER") && out.contains("Role ID 555 does not exist"), out);
        out = provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"150001\", \"attributes\": ["
            + "{\"name\": \"CATALOG_ROLES\", \"op\": \"Set\", \"value\": [\"131001\", \"555\"]}]}]}");
        // A Set naming one unknown ID fails the CATALOG_ROLES attribute, and the error names that
        // ID.
        assertTrue(out.contains("CATALOG_ROLES: failed errors=[Role ID 555 does not exist"), out);
        // Enable on an identity that is not there is reported in the result text instead of being
        // thrown.
        assertTrue(provision("{\"accountRequests\": [{\"op\": \"Enable\", \"nativeIdentity\": \"999\"}]}").contains("999 is either inactive, end-dated or does not exist"));
    }

    @Test
    void requestsOfOnePlanStayApart() throws Exception {
        // a Create after a request on another account creates its own user
        provision("{\"accountRequests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"150001\"}, {\"op\": \"Create\", \"nativeIdentity\": \"erin\", \"attributes\": ["
            + "{\"name\": \"USER_NAME\", \"op\": \"Set\", \"value\": \"erin\"}, {\"name\": \"Password\", \"op\": \"Set\", \"value\": \"Init1234\"}]}]}");
        // The new user is listed with its name in upper case, erin becoming ERIN.
        assertTrue(RunnerSupport.run(app, "iterate", "account").contains("(ERIN)"));
        // a privilege added after a refused removal is granted
        provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"150003\", \"attributes\": ["
            + "{\"name\": \"SYSTEM_PRIVILEGES\", \"op\": \"Remove\", \"value\": \"USER ADMIN\"}, {\"name\": \"SYSTEM_PRIVILEGES\", \"op\": \"Add\", \"value\": \"CATALOG READ\"}]}]}");
        String carol = RunnerSupport.run(app, "get", "account", "150003");
        // Only CATALOG READ is left on account 150003 after the Remove and the Add in one request.
        assertTrue(carol.contains("\"SYSTEM_PRIVILEGES\":[\"CATALOG READ\"]"), carol);
        // a request that fails keeps its own failure when a later one commits
        String out = provision("{\"accountRequests\": [{\"op\": \"Enable\", \"nativeIdentity\": \"999\"}, {\"op\": \"Enable\", \"nativeIdentity\": \"150003\"}]}");
        // Each request's result line carries its own identity and status.
        assertTrue(out.contains("result Enable 999: failed") && out.contains("result Enable 150003: committed object"), out);
    }

    @Test
    void schemaRoleKeepsItsPrivileges() throws Exception {
        // A one-line SQL script gives the SALES_READER role the CATALOG READ system privilege, run
        // after init.sql.
        Path grant = Files.write(Files.createTempFile("grant", ".sql"),
            "INSERT INTO SYS.GRANTED_PRIVILEGES VALUES ('SALES_READER', 'ROLE', 'SYSTEM', 'SYSTEMPRIVILEGE', 'CATALOG READ', 'FALSE');".getBytes());
        // Rebuilding the application here replaces the one set up before each test, so the extra
        // grant is in place for iteration.
        app = H2Example.createAs("examples/saphana/app.json", "jdbc:h2:./target/saphana-example;NON_KEYWORDS=VALUE", "SYSTEM", "manager",
                               "examples/saphana/init.sql", grant.toString());
        // Takes the third printed role, index 2, which the assertion expects to be role 131003.
        String role = RunnerSupport.run(app, "iterate", "catalog_role").split("\n")[2];
        assertTrue(role.startsWith("catalog_role 131003 (SALES.SALES_READER)") && role.contains("\"SYSTEM_PRIVILEGES\":[\"CATALOG READ\"]"), role);
    }
}
