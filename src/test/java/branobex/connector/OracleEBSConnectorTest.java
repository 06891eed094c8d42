package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OracleEBSConnectorTest {

    Path app;

    @BeforeEach
    void database() throws Exception {
        app = H2Example.createAs("examples/oracleebs/app.json", "jdbc:h2:./target/oracleebs-example;MODE=Oracle", "APPS", "apps",
                                 "examples/oracleapps/init.sql", "examples/oracleebs/init.sql");
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testIterateGetAndAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        String accounts = run("iterate", "account");
        assertTrue(accounts.contains("\"ROLES\":[\"UMX|HR_SELF_SERVICE\"],\"RESPONSIBILITIES\":[\"20420\",\"50553\"]") && !accounts.contains("OLDUSER"), accounts);
        assertTrue(run("iterate", "RESPONSIBILITY").contains("RESPONSIBILITY 50600 (HR Manager)"));
        assertTrue(run("iterate", "ROLE").contains("ROLE UMX|HR_SELF_SERVICE (HR Self Service) {\"SUBORDINATE_RESPONSIBILITIES\":[],\"SUBORDINATE_ROLES\":[\"UMX|FND_RESP_ADMIN\"]"));
        assertTrue(run("get", "account", "MJONES").contains("\"RESPONSIBILITIES\":[\"50600\"]"));
        assertThrows(ConnectorException.class, () -> run("get", "account", "NOBODY"));
        assertTrue(run("authenticate", "JSMITH", "welcome1").startsWith("Authenticated: account JSMITH"));
        assertThrows(Exception.class, () -> run("authenticate", "JSMITH", "wrong"));
    }

    @Test
    void provision() throws Exception {
        run("provision", "examples/oracleebs/plan-create.json");
        String kim = run("get", "account", "KLEE");
        assertTrue(kim.contains("\"ROLES\":[\"UMX|HR_SELF_SERVICE\"],\"RESPONSIBILITIES\":[\"50600\"]"), kim);
        run("provision", "examples/oracleebs/plan-modify.json");
        String john = run("get", "account", "JSMITH");
        assertTrue(john.contains("\"ROLES\":[\"UMX|FND_RESP_ADMIN\"],\"RESPONSIBILITIES\":[\"50553\",\"50600\"]") && john.contains("john.smith@"), john);
        run("provision", "examples/oracleebs/plan-disable.json");
        assertTrue(run("get", "account", "MJONES").contains("\"IIQDisabled\":true"));
        run("provision", "examples/oracleebs/plan-enable.json");
        String mary = run("get", "account", "MJONES");
        assertTrue(mary.contains("\"IIQDisabled\":false") && !mary.contains("END_DATE"), mary); // to_date('2', 'J') clears the end date
        assertTrue(run("authenticate", "MJONES", "welcome2").startsWith("Authenticated: account MJONES"));
        assertTrue(run("provision", "examples/oracleebs/plan-resp-create.json").contains("result Create 50601: committed"));
        assertTrue(run("get", "RESPONSIBILITY", "50601").contains("\"RESPONSIBILITY_KEY\":\"GL_INQUIRY\""));
        run("provision", "examples/oracleebs/plan-resp-modify.json");
        String inquiry = run("get", "RESPONSIBILITY", "50601");
        assertTrue(inquiry.contains("(GL Inquiry and Reports)") && inquiry.contains("\"MENU_NAME\":\"FND_NAVIGATE4\""), inquiry);
        run("provision", "examples/oracleebs/plan-resp-delete.json");
        assertThrows(ConnectorException.class, () -> run("get", "RESPONSIBILITY", "50601")); // end-dated today
    }
}
