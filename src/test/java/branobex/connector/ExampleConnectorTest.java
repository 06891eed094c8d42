/*
 * Checks the example connector on examples/example/app.json: the test command, iteration of six
 * accounts and of the groups, get with group membership, and password authentication. Unknown ids
 * and wrong passwords must raise ObjectNotFoundException and AuthenticationFailedException rather
 * than produce output.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExampleConnectorTest {

    static final String APP = "examples/example/app.json";

    @Test
    void testIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        assertEquals(6, RunnerSupport.run(APP, "iterate", "account").split("\n").length);
        assertTrue(RunnerSupport.run(APP, "iterate", "group").contains("group defense@dallascowboys.com (defense)"));
        assertTrue(RunnerSupport.run(APP, "get", "account", "Tony.Romo@dallascowboys.com")
                   .contains("\"groups\":[\"offense\",\"specialteams\"]"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(APP, "get", "account", "nobody"));
    }

    @Test
    void authenticate() throws Exception {
        // authenticate takes the account id and then the password, and on success prints the
        // authenticated account.
        assertTrue(RunnerSupport.run(APP, "authenticate", "Tony.Romo@dallascowboys.com", "tromo")
                   .startsWith("Authenticated: account Tony.Romo@dallascowboys.com"));
        assertThrows(AuthenticationFailedException.class,
                     () -> RunnerSupport.run(APP, "authenticate", "Tony.Romo@dallascowboys.com", "wrong"));
    }
}
