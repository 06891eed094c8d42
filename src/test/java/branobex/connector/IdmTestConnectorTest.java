/*
 * Runs the examples/idm application against an H2 database that H2Example.create builds from the
 * listed SQL scripts. It then checks the test, iterate and get commands, including filters written
 * as expressions that combine == and startsWith with ||. The second test adds a row and turns on
 * the SEARCH feature. It then checks that the same kind of filter still selects the right rows and
 * that the value comparison is case-sensitive.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class IdmTestConnectorTest {

    @Test
    void testIterateAndGet() throws Exception {
        // The database is a file under target, and DATABASE_TO_LOWER=TRUE makes H2 fold unquoted
        // names to lower case.
        Path app = H2Example.create("examples/idm/app.json", "jdbc:h2:./target/idm-example;DATABASE_TO_LOWER=TRUE", "examples/idm/init.sql");
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String all = RunnerSupport.run(app, "iterate", "account");
        // Mary Jones's groups are listed in this exact order in the output.
        assertTrue(all.contains("account mjones (Mary Jones) {\"groups\":[\"Sales Team\",\"IT Admins\"]"), all);
        assertEquals(2, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        // Two accounts match, one on the department and one on the email prefix.
        String it = RunnerSupport.run(app, "iterate", "account", "dept == \"IT\" || email.startsWith(\"js\")");
        assertEquals(2, it.split("\n").length, it);
        assertTrue(RunnerSupport.run(app, "get", "account", "jsmith").startsWith("account jsmith (John Smith)"));
        // An unknown identity must raise ObjectNotFoundException itself, not just any exception.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
    }

    @Test
    void searchFiltersBecomeValidSql() throws Exception {
        Path sql = Files.createTempFile("idm", ".sql");
        // Adds a fifth script statement for user tlee, whose department IT_Ops contains an
        // underscore.
        Files.write(sql, "INSERT INTO idm_users VALUES ('tlee', 'Tom Lee', 'tlee@example.test', 'IT_Ops');".getBytes("UTF-8"));
        // The copied application has "features": ["SEARCH"] inserted in front of its attribute
        // map.
        Path app = RunnerSupport.copy(H2Example.create("examples/idm/app.json", "jdbc:h2:./target/idm-example;DATABASE_TO_LOWER=TRUE",
                "examples/idm/init.sql", sql.toString()).toString(), "\"attributes\": {", "\"features\": [\"SEARCH\"], \"attributes\": {");
        String it = RunnerSupport.run(app, "iterate", "account", "dept == \"IT_Ops\" || email.startsWith(\"js\")");
        assertTrue(it.startsWith("account jsmith") && it.contains("account tlee (Tom Lee)") && it.split("\n").length == 2, it);
        // The lower-case value matches no row, so the search comparison keeps the case of the
        // value.
        assertEquals("", RunnerSupport.run(app, "iterate", "account", "dept == \"it_ops\""));
    }
}
