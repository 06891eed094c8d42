package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class IdmTestConnectorTest {

    @Test
    void testIterateAndGet() throws Exception {
        Path app = H2Example.create("examples/idm/app.json", "jdbc:h2:./target/idm-example;DATABASE_TO_LOWER=TRUE", "examples/idm/init.sql");
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String all = RunnerSupport.run(app, "iterate", "account");
        assertTrue(all.contains("account mjones (Mary Jones) {\"groups\":[\"Sales Team\",\"IT Admins\"]"), all);
        assertEquals(2, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        String it = RunnerSupport.run(app, "iterate", "account", "dept == \"IT\" || email.startsWith(\"js\")");
        assertEquals(2, it.split("\n").length, it);
        assertTrue(RunnerSupport.run(app, "get", "account", "jsmith").startsWith("account jsmith (John Smith)"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
    }
}
