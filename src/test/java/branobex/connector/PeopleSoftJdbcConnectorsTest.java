package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PeopleSoftJdbcConnectorsTest {

    static final String DIRECT = "examples/peoplesoft/direct.json", HRMS = "examples/peoplesoft/hrms.json";

    @Test
    void directTestIterateGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(DIRECT, "test"));
        String out = RunnerSupport.run(DIRECT, "iterate", "account");
        assertEquals(3, out.split("\n").length, out);
        assertTrue(RunnerSupport.run(DIRECT, "get", "account", "K0G002").contains("\"EMAIL_ADDR\":\"alan@example.test\""));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(DIRECT, "get", "account", "NOPE"));
    }

    @Test
    void hrmsTestIterateWithCurrentJobAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(HRMS, "test"));
        String out = RunnerSupport.run(HRMS, "iterate", "account");
        assertTrue(out.contains("\"JOBCODE\":\"ENG2\"") && !out.contains("\"JOBCODE\":\"ENG1\",\"PHONE\":\"555-0101\""), out);
        assertTrue(out.contains("account K0G003 (Hopper,Grace) {\"IIQDisabled\":true"), out);
        String alan = RunnerSupport.run(HRMS, "get", "account", "K0G002");
        assertTrue(alan.contains("\"SUPERVISOR_ID\":\"K0G001\"") && alan.contains("\"PHONE\":\"555-0102\""), alan);
        assertThrows(Exception.class, () -> RunnerSupport.run(HRMS, "get", "account", "NOPE"));
    }
}
