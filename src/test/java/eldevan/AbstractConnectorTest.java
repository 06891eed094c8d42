/*
 * Tests the base connector framework directly and through SimulatedConnector. It covers typed
 * configuration lookups with per-object-type overrides, identity lookup from the schema, the
 * default feature list, state saving through host services, provision dispatch of a plan's
 * requests, and message formatting. Before each test a new stub of the host services is
 * registered; it records whatever the connector saves. config builds a configuration with account
 * and group schemas, and simulated configures a SimulatedConnector on the account type.
 */
package eldevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.connector.SimulatedConnector;
import eldevan.tools.Message;

/**
 * The framework rules the eldevan connectors rest on, through SimulatedConnector where it can.
 */
class AbstractConnectorTest {

    /** The host's services as the test sees them: it records what the connector saves. */
    static class Services implements ConnectorServices {
        /**
         * Holds the attributes the connector saves through the two setter methods. The test's own
         * services map is cleared between checks.
         */
        final Map<String,Object> saved = new HashMap<String,Object>();
        /**
         * runRule and getObject throw, so any path that reaches them fails at once.
         */
        public Object runRule(String rule, Map<String,Object> args) { throw new UnsupportedOperationException(); }
        public Object getObject(Class clz, String name) { throw new UnsupportedOperationException(); }
        public void setApplicationAttribute(String app, String attr, Object value) { saved.put(attr, value); }
        public void setApplicationAttributes(String app, Map<String,Object> attrs) { saved.putAll(attrs); }
        /**
         * decrypt and deepCopy return their argument, so configured values are compared exactly as
         * given.
         */
        public String decrypt(String value) { return value; }
        public Object deepCopy(Object value) { return value; }
        public OpenMessagePart createEmptyMessage() { return new OpenMessagePart(null); }
        public OpenMessagePart createInfoMessage(String key, Object... args) { return new OpenMessagePart(key, args); }
        public OpenMessagePart createWarnMessage(String key, Object... args) { return new OpenMessagePart(key, args); }
        public OpenMessagePart createErrorMessage(String key, Object... args) { return new OpenMessagePart(key, args); }
    }

    Services services;

    @BeforeEach
    void register() {
        services = new Services();
        // A new stub is registered before each test, so message lookups go to the current test's
        // instance.
        MessageLocalizationHelper.registerMessageLocalizationService(services);
    }

    /**
     * keyValues alternates names and values. An odd count would read past the end at keyValues[i +
     * 1]. The account type is identified by uid and the group type by name.
     */
    static ConnectorConfig config(Object... keyValues) {
        ConnectorConfig config = new ConnectorConfig();
        for (int i = 0; i < keyValues.length; i += 2) {
            config.setAttribute((String) keyValues[i], keyValues[i + 1]);
        }
        for (String[] s : new String[][] {{"account", "uid"}, {"group", "name"}}) {
            Schema schema = new Schema();
            schema.setObjectType(s[0]);
            schema.setIdentityAttribute(s[1]);
            config.addSchema(schema);
        }
        return config;
    }

    static SimulatedConnector simulated(Object... keyValues) {
        SimulatedConnector c = new SimulatedConnector();
        c.configure(config(keyValues), new SystemOutLog());
        c.setObjectType("account");
        return c;
    }

    @Test
    void typedConfigLookups() {
        // The string "10" is read as the int 10, and an absent key falls back to the default 5.
        // Once the type is group, the "group.pageSize" entry takes precedence and gives 20.
        SimulatedConnector c = simulated("pageSize", "10", "group.pageSize", 20, "url", " ", "count", "ten");
        assertEquals(10, c.getInt("pageSize", 5));
        assertEquals(5, c.getInt("missing", 5));
        c.setObjectType("group");
        assertEquals(20, c.getInt("pageSize", 5));

        // A whitespace-only url counts as missing for a required string. The error message names
        // the key in single quotes.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                                                       () -> c.getRequiredString("url"));
        assertTrue(e.getMessage().contains("'url'"), e.getMessage());
        // "ten" cannot be read as an int, so getInt throws instead of returning the default 1.
        assertThrows(InvalidConfigurationException.class, () -> c.getInt("count", 1));
    }

    @Test
    void nativeIdentifierComesFromTheSchemaOfTheObjectType() {
        SimulatedConnector c = simulated();
        Map<String,Object> obj = new HashMap<String,Object>();
        obj.put("uid", 7);
        obj.put("name", "admins");
        // For account, the uid 7 is read and returned as the string "7". For group, the name
        // attribute is used. A map without the identity attribute gives null.
        assertEquals("7", c.getNativeIdentifier(obj));
        c.setObjectType("group");
        assertEquals("admins", c.getNativeIdentifier(obj));
        assertNull(c.getNativeIdentifier(new HashMap<String,Object>()));

        c.setObjectType("role");
        // "role" has no schema in the config, so asking for its identity is a configuration error.
        assertThrows(InvalidConfigurationException.class, () -> c.getNativeIdentifier(obj));
    }

    @Test
    void supportedTypesAndFeaturesAndUnsupportedOperations() {
        assertEquals(Arrays.asList("account", "group"), simulated().getSupportedObjectTypes());

        // An empty subclass reports ITERATE and GET. The returned list accepts add, so callers can
        // extend it.
        AbstractConnector base = new AbstractConnector() { };
        List<Connector.Feature> features = base.getSupportedFeatures("account");
        features.add(Connector.Feature.CREATE);
        assertEquals(Arrays.asList(Connector.Feature.ITERATE, Connector.Feature.GET, Connector.Feature.CREATE),
                     features);

        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                                                       () -> simulated().authenticate("u", "p"));
        // The refusal message names the operation that is not supported.
        assertTrue(e.getMessage().contains("authenticate"), e.getMessage());
    }

    @Test
    void connectorStateIsSavedOnTopOfTheSavedState() {
        Map<String,Object> saved = new HashMap<String,Object>();
        saved.put("token", "t1");
        // Starting from a saved map holding token t1, with watermark 4 configured, close stores
        // connectorStateMap as {token t1, watermark 5}. The earlier entries are kept and the new
        // value is added on top.
        SimulatedConnector c = simulated("simulateConnectorState", "true", "watermark", "4",
                                         "connectorStateMap", saved);
        c.close();
        Map<String,Object> expected = new HashMap<String,Object>();
        expected.put("token", "t1");
        expected.put("watermark", 5);
        assertEquals(expected, services.saved.get("connectorStateMap"));

        services.saved.clear();
        // Without the simulation settings, saving writes nothing.
        simulated().saveConnectorState();
        assertTrue(services.saved.isEmpty());
    }

    static Request request(Request.Operation op, String id, Item... items) {
        Request req = new Request();
        req.setOperation(op);
        req.setId(id);
        for (Item item : items) {
            req.add(item);
        }
        return req;
    }

    @Test
    void provisionDispatchesRequestsAndSystemItems() {
        final List<String> calls = new ArrayList<String>();
        // Each override behaves differently so one plan covers all outcomes. create records the
        // names of its items, update throws a connector error mentioning a timeout, delete throws
        // not-found, and disable records its call and returns null.
        AbstractConnector c = new AbstractConnector() {
            @Override
            public Result create(String id, List<Item> items) {
                List<String> names = new ArrayList<String>();
                for (Item item : items) {
                    names.add(item.getName());
                }
                calls.add("create " + id + " " + names);
                return new Result(Result.Status.Committed);
            }
            @Override
            public Result update(String id, List<Item> items) {
                throw new ConnectorException("socket timeout");
            }
            @Override
            public Result delete(String id, Map<String,Object> options) {
                throw new ObjectNotFoundException(id);
            }
            @Override
            public Result disable(String id, Map<String,Object> options) {
                calls.add("disable " + id);
                return null;
            }
        };
        // "timeout" is matched against the "socket timeout" error from update. That request is
        // therefore marked Retry instead of Failed.
        c.configure(config("retryableErrors", "timeout"), new SystemOutLog());
        c.setObjectType("account");

        Plan plan = new Plan();
        // create receives every item in plan order, including *password*.
        Request create = request(Request.Operation.Create, "a", new Item("mail", "a@x"), new Item("*password*", "pw"));
        Item disabled = new Item("*disabled*", Boolean.TRUE);
        // An Update whose only item is *disabled* true is sent to disable, not update. Both the
        // request and the item end up Committed, even though disable returns null.
        Request disable = request(Request.Operation.Update, "b", disabled);
        // Deleting an object that is not found still leaves the request Committed.
        Request delete = request(Request.Operation.Delete, "c");
        // An Update without an id fails without update being called.
        Request noId = request(Request.Operation.Update, null, new Item("mail", "x"));
        Request failing = request(Request.Operation.Update, "d", new Item("mail", "x"));
        plan.setRequests(Arrays.asList(create, disable, delete, noId, failing));
        c.provision(plan);

        // Only create and disable reach the recorder, in plan order. The other requests take the
        // exception or missing-id paths.
        assertEquals(Arrays.asList("create a [mail, *password*]", "disable b"), calls);
        assertEquals(Result.Status.Committed, create.getResult().getStatus());
        assertEquals(Result.Status.Committed, disabled.getResult().getStatus());
        assertEquals(Result.Status.Committed, disable.getResult().getStatus());
        assertEquals(Result.Status.Committed, delete.getResult().getStatus());
        assertEquals(Result.Status.Failed, noId.getResult().getStatus());
        assertEquals(Result.Status.Retry, failing.getResult().getStatus());
    }

    @Test
    void messagesAreFormattedFromKeyAndParameters() {
        // A message given with a suggestion is prefixed by the exception's simple name and
        // followed by "Possible suggestion:". The single-argument constructor keeps braces as
        // literal text. Message.error fills {0} and {1} in order, giving "Found 2 of 3".
        assertEquals("InvalidConfigurationException: Host is blank. Possible suggestion: Set the host.",
                     new InvalidConfigurationException("Host is blank.", "Set the host.", null).getMessage());
        assertEquals("ConnectorException: Host is blank.",
                     new ConnectorException("Host is blank.", null, null).getMessage());
        assertEquals("Can't parse {x}", new ConnectorException("Can't parse {x}").getMessage());
        assertEquals("Found 2 of 3", Message.error("Found {0} of {1}", 2, 3).getMessage());
    }
}
