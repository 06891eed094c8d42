// Stand-in for the host platform's part: runs one command on an eldevan.Connector, configured with an
// eldevan.ConnectorConfig built from the application file (see Runner).
package branobex.launch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import branobex.object.AttributeDefinition;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.object.Filter.LogicalOperation;
import branobex.object.Filter.MatchMode;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Item;
import eldevan.MessageLocalizationHelper;
import eldevan.Partition;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.Schema;
import eldevan.SystemOutLog;

class EldevanRunner {

    final Runner runner;
    final Connector connector;
    ConnectorConfig config;

    EldevanRunner(Runner runner, Connector connector) {
        this.runner = runner;
        this.connector = connector;
    }

    void run(String command, String[] args) throws Exception {
        MessageLocalizationHelper.registerMessageLocalizationService(runner.new Services());
        config = new ConnectorConfig();
        Map<String, Object> attrs = new HashMap<String, Object>(runner.app.getAttributes());
        // the connector gets its own copy of list values, as a host hands each connector its own config
        attrs.replaceAll((k, v) -> v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
        attrs.put("applicationName", runner.app.getName());
        if (Boolean.getBoolean("delta")) {
            attrs.put("deltaAggregation", true); // the host's delta aggregation option
        }
        config.setConfig(attrs);
        for (branobex.object.Schema s : runner.app.getSchemas()) {
            Schema schema = new Schema();
            schema.setObjectType(s.getObjectType());
            schema.setNativeObjectType(s.getNativeObjectType());
            schema.setIdentityAttribute(s.getIdentityAttribute());
            schema.setIncludePermissions(s.isIncludePermissions());
            List<Schema.Attribute> list = new ArrayList<Schema.Attribute>();
            for (AttributeDefinition def : s.getAttributes()) {
                Schema.Attribute a = new Schema.Attribute(def.getName());
                a.setMulti(def.isMultiValued());
                a.setEntitlement(def.isEntitlement());
                list.add(a);
            }
            schema.setAttributes(list);
            config.addSchema(schema);
        }
        connector.configure(config, new SystemOutLog());
        connector.setObjectType(args.length > 0 && !"provision".equals(command) && !"authenticate".equals(command)
                                && !"status".equals(command) ? args[0] : Connector.TYPE_ACCOUNT);
        try {
            command(command, args);
        } finally {
            connector.close();
            // the delta state the connector left in its config goes back into the application, as connectorStateMap does
            Object state = config.getAttribute(ConnectorConfig.CONFIG_DELTA_AGGREGATION_STATE);
            if (state != null) {
                runner.app.setAttribute(ConnectorConfig.CONFIG_DELTA_AGGREGATION_STATE, state);
            }
        }
    }

    private void command(String command, String[] args) throws Exception {
        switch (command) {
        case "test":
            connector.testConnection();
            runner.out.println("Test succeeded.");
            break;
        case "schema":
            runner.need(args, 1);
            Schema schema = connector.discoverSchema();
            runner.out.println("schema " + schema.getObjectType() + " identity=" + schema.getIdentityAttribute());
            for (Schema.Attribute a : schema.getAttributes()) {
                runner.out.println("  " + a.getName() + " " + a.getType() + (a.isMulti() ? " multi" : "")
                                   + (a.isEntitlement() ? " entitlement" : ""));
            }
            break;
        case "iterate":
            runner.need(args, 1);
            Filter filter = args.length > 1 ? convert(branobex.object.Filter.compile(args[1])) : null;
            Iterator<Map<String, Object>> it = connector.iterate(filter);
            print(filter != null ? new FilteredIterator(it, filter) : it);
            break;
        case "partitions":
            runner.need(args, 1);
            List<Partition> partitions = connector.getIteratorPartitions(4, null, new HashMap<String, Object>());
            if (partitions == null || partitions.isEmpty()) {
                runner.out.println("The connector offers no partitions for " + args[0] + ".");
                break;
            }
            for (Partition p : partitions) {
                runner.out.println("partition " + p.getName());
                // each partition is iterated by its own connector instance, as the host does
                Connector own = connector.getClass().getConstructor().newInstance();
                own.configure(config, new SystemOutLog());
                own.setObjectType(connector.getObjectType());
                try {
                    print(own.iterate(p));
                } finally {
                    own.close();
                }
            }
            break;
        case "get":
            runner.need(args, 2);
            Map<String, Object> obj = connector.read(args[1]);
            if (obj == null) {
                throw new IllegalArgumentException(args[0] + " " + args[1] + " was not found.");
            }
            runner.out.println(line(obj));
            break;
        case "authenticate":
            runner.need(args, 2);
            Map<String, Object> user = connector.authenticate(args[0], args[1]);
            if (user == null) {
                throw new IllegalArgumentException(args[0] + " was not authenticated: the connector returned no account.");
            }
            runner.out.println("Authenticated: " + line(user));
            break;
        case "status":
            runner.need(args, 1);
            Result status = connector.checkStatus(args[0]);
            if (status == null) {
                throw new IllegalArgumentException("The connector returned no status for " + args[0] + ".");
            }
            printResult("status " + args[0], status);
            break;
        case "provision":
            runner.need(args, 1);
            provision(args[0]);
            break;
        default:
            throw new IllegalArgumentException("Unknown command " + command + ". " + Runner.USAGE);
        }
    }

    void print(Iterator<Map<String, Object>> it) {
        while (it != null && it.hasNext()) {
            runner.out.println(line(it.next()));
        }
    }

    String line(Map<String, Object> obj) {
        return connector.getObjectType() + " " + new JSONObject(new TreeMap<String, Object>(obj));
    }

    // The plan's requests as the eldevan Plan; Enable, Disable and Unlock are updates that carry the
    // *disabled* or *locked* system item, and a password attribute becomes the *password* item.
    void provision(String file) throws Exception {
        if (!Files.isRegularFile(Paths.get(file))) {
            throw new IllegalArgumentException("Plan file " + file + " was not found.");
        }
        JSONObject js = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Plan plan = new Plan();
        for (String key : new String[] { "accountRequests", "objectRequests" }) {
            JSONArray reqs = js.optJSONArray(key);
            for (int i = 0; reqs != null && i < reqs.length(); i++) {
                JSONObject r = reqs.getJSONObject(i);
                Request req = new Request();
                req.setType(r.optString("type", "accountRequests".equals(key) ? Connector.TYPE_ACCOUNT : Connector.TYPE_GROUP));
                req.setId(r.optString("nativeIdentity", null));
                req.setResource(r.optString("application", null));
                if (r.optJSONObject("arguments") != null) {
                    req.setArguments(r.getJSONObject("arguments").toMap());
                }
                String op = r.optString("op", "Modify");
                req.setOperation("Create".equals(op) ? Request.Operation.Create
                                 : "Delete".equals(op) ? Request.Operation.Delete : Request.Operation.Update);
                if ("Enable".equals(op) || "Disable".equals(op)) {
                    req.add(new Item("*disabled*", "Disable".equals(op)));
                } else if ("Unlock".equals(op)) {
                    req.add(new Item("*locked*", false));
                }
                JSONArray attrs = r.optJSONArray("attributes");
                for (int j = 0; attrs != null && j < attrs.length(); j++) {
                    JSONObject a = attrs.getJSONObject(j);
                    String name = a.getString("name");
                    req.add(new Item("password".equals(name) ? "*password*" : name,
                                     Item.Operation.valueOf(a.optString("op", "Set")), Runner.toJava(a.opt("value"))));
                }
                plan.add(req);
            }
        }
        // As the host does, a plan of one object type goes to the connector with that type set.
        Set<String> types = new HashSet<String>();
        for (Request req : plan.getRequests()) types.add(req.getType());
        if (types.size() == 1) connector.setObjectType(types.iterator().next());
        connector.provision(plan);
        printResult("plan", plan.getResult());
        for (Request req : plan.getRequests()) {
            printResult(req.getOperation() + " " + req.getId(), req.getResult());
        }
    }

    void printResult(String what, Result result) {
        if (result != null) {
            runner.out.println("result " + what + ": " + result.toJson());
        }
    }

    // A host filter string in the eldevan form: one AND or OR of simple terms.
    static Filter convert(branobex.object.Filter f) {
        if (f instanceof CompositeFilter && ((CompositeFilter) f).getOperation() != LogicalOperation.NOT) {
            CompositeFilter c = (CompositeFilter) f;
            Filter filter = new Filter(c.getOperation() == LogicalOperation.OR ? Filter.Conjunct.OR : Filter.Conjunct.AND);
            for (branobex.object.Filter child : c.getChildren()) {
                add(filter, child);
            }
            return filter;
        }
        Filter filter = new Filter();
        add(filter, f);
        return filter;
    }

    static void add(Filter filter, branobex.object.Filter f) {
        if (!(f instanceof LeafFilter)) {
            throw new IllegalArgumentException("Only one level of && or || is supported here: " + f);
        }
        LeafFilter l = (LeafFilter) f;
        Object v = l.getValue();
        switch (l.getOperation()) {
        case EQ: filter.add(l.getProperty(), Filter.Operator.EQ, v); break;
        case NE: filter.add(l.getProperty(), Filter.Operator.EQ, v, true); break;
        case LT: filter.add(l.getProperty(), Filter.Operator.LT, v); break;
        case GT: filter.add(l.getProperty(), Filter.Operator.GT, v); break;
        case LE: filter.add(l.getProperty(), Filter.Operator.LE, v); break;
        case GE: filter.add(l.getProperty(), Filter.Operator.GE, v); break;
        case IS_NULL: filter.add(l.getProperty(), Filter.Operator.NULL, null); break;
        case NOT_NULL: filter.add(l.getProperty(), Filter.Operator.NULL, null, true); break;
        case LIKE:
            MatchMode m = l.getMatchMode();
            filter.add(l.getProperty(), m == MatchMode.START ? Filter.Operator.STARTS_WITH
                       : m == MatchMode.END ? Filter.Operator.ENDS_WITH : Filter.Operator.SUBSTRING, v);
            break;
        default:
            throw new IllegalArgumentException("Unsupported filter term here: " + f);
        }
    }
}
