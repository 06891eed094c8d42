/*
 * Tests RPCService against an in-process IQService started from a JSON data file on a port the
 * service picks. The cases cover an unreachable port, response error checking that can be switched
 * off, and encoding of named arguments without changing the caller's map. They also cover status
 * reported by ProjectServer's dependency data, and script requests the service acknowledges. Every
 * test that starts a service stops it, mostly in a finally block. One test stops it mid-way to
 * watch the status change.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import iqservice.IQService;

class RPCServiceTest {

    @Test
    void serviceDownIsAnError() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 yields a port that was free a moment ago, so
        // nothing is listening when execute connects.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RPCService rpc = new RPCService("127.0.0.1", port);
        GeneralException e = assertThrows(GeneralException.class, () -> rpc.execute(new RpcRequest("NTConnector", "testConfiguration", new HashMap<String, Object>())));
        // The message names both host and port of the unreachable service.
        assertTrue(e.getMessage().contains("Unable to reach the IQService at 127.0.0.1:" + port), e.getMessage());
    }

    @Test
    void errorsInResponseThrowUnlessTurnedOff() throws Exception {
        // Port 0 lets the service choose a free port, which getPort then reports to the client.
        IQService service = new IQService("examples/iqservice/data.json", 0);
        try {
            RPCService rpc = new RPCService("127.0.0.1", service.getPort(), true);
            RpcRequest bad = new RpcRequest("NoSuchService", "getObject", new HashMap<String, Object>());
            GeneralException e = assertThrows(GeneralException.class, () -> rpc.execute(bad));
            assertTrue(e.getMessage().contains("Invalid service NoSuchService"), e.getMessage());
            // With checking switched off, the same bad request returns a response whose errors
            // list carries the message instead of throwing.
            rpc.checkForErrors(false);
            RpcResponse r = rpc.execute(bad);
            assertEquals("Invalid service NoSuchService", r.getErrors().get(0));
            // The kept connection still serves the next call.
            assertEquals("IQService", ((Map<?, ?>) rpc.execute(new RpcRequest("DependancyData", "getDependancyData", null)).getResultAttributes().get("IQService")).get("Name"));
            rpc.close();
        } finally {
            service.stop();
        }
    }

    @Test
    void encryptedArgumentsAreEncodedOnACopy() throws Exception {
        IQService service = new IQService("examples/iqservice/data.json", 0);
        try {
            Map<String, Object> app = new HashMap<String, Object>();
            app.put("user", "admin@example.test");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("Application", app);
            data.put("password", RPCService.encode("Secret1"));
            data.put("identity", "alice@example.test");
            data.put("*password*", "Alice#1");
            RPCService rpc = new RPCService("127.0.0.1", service.getPort());
            // Names registered with addEncryptedAttribute, including the literal name *password*,
            // mark which entries of the request data get encoded before sending.
            rpc.addEncryptedAttribute("password");
            rpc.addEncryptedAttribute("*password*");
            // Office 365 style: the service undoes RPCService's encoding of both names.
            RpcResponse r = rpc.execute(new RpcRequest("Office365Connector", "authenticate", data));
            assertFalse(r.hasErrors());
            // The caller's map still holds the plain value after execute, so encoding is applied
            // to a copy of the data.
            assertEquals("Alice#1", data.get("*password*"));
            // encode is static and gives the same output for the same input. This line pins the
            // exact string produced for Secret1.
            assertEquals("U2VjcmV0MQ==", RPCService.encode("Secret1"));
        } finally {
            service.stop();
        }
    }

    @Test
    void dependencyDataReportsTheServiceState() throws Exception {
        IQService service = new IQService("examples/iqservice/data.json", 0);
        branobex.object.Application app = new branobex.object.Application();
        branobex.object.Attributes<String, Object> attrs = new branobex.object.Attributes<String, Object>();
        attrs.put("IQServiceHost", "127.0.0.1");
        // ProjectServer finds the service through the IQServiceHost and IQServicePort application
        // attributes.
        attrs.put("IQServicePort", service.getPort());
        app.setAttributes(attrs);
        ProjectServer ps = new ProjectServer(app);
        assertEquals("Running", ((Map<?, ?>) ps.getDependencyData().get("IQService")).get("IQServiceStatus"));
        service.stop();
        // After stop, the same ProjectServer reports Not Reachable followed by detail, so the
        // status is looked up on each call rather than kept from the first one.
        String down = ((Map<?, ?>) ps.getDependencyData().get("IQService")).get("IQServiceStatus").toString();
        assertTrue(down.startsWith("Not Reachable : "), down);
    }

    @Test
    void nativeScriptsAreReceivedNotRun() throws Exception {
        IQService service = new IQService("examples/iqservice/data.json", 0);
        try {
            branobex.object.Rule rule = new branobex.object.Rule();
            rule.setName("Before create");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("preScript", rule);
            data.put("nativeIdentity", "alice");
            RPCService rpc = new RPCService("127.0.0.1", service.getPort());
            RpcResponse r = rpc.execute(new RpcRequest("ScriptExecutor", "runBeforeScript", data));
            // Both the rule name and the nativeIdentity appear in the reply message, which shows
            // the Rule object arrived intact.
            assertTrue(r.getMessages().get(0).startsWith("Script Before create received for alice"), r.getMessages().toString());
            // The after-script method, given the same data, must raise GeneralException rather
            // than reply.
            assertThrows(GeneralException.class, () -> rpc.execute(new RpcRequest("ScriptExecutor", "runAfterScript", data)));
        } finally {
            service.stop();
        }
    }
}
