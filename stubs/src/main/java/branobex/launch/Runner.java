// Stand-in for the host platform's part: loads an application file, creates its connector as the
// host does and calls it for one command. Not the host itself: no scheduler, UI or repository.
package branobex.launch;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.connector.Connector;
import branobex.connector.ConnectorFactory;
import branobex.connector.ConnectorProxy;
import branobex.connector.ExtendedConnectorServices;
import branobex.connector.bundleinfo.ConnectorBundleVersionable;
import branobex.connector.bundleinfo.Version;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;
import eldevan.MessageLocalizationHelper;
import eldevan.OpenMessagePart;

public class Runner {

    static final String USAGE = "usage: java -jar security.jar APP.json test | schema TYPE | iterate TYPE [FILTER]"
        + " | partitions TYPE | get TYPE ID | provision PLAN.json | authenticate USER PASSWORD | status ID | version";

    final PrintStream out;
    final Path appFile;
    JSONObject appJson;
    Application app;

    public Runner(Path appFile, PrintStream out) {
        this.appFile = appFile;
        this.out = out;
    }

    public static void main(String[] args) {
        // Connector logging goes to standard error; only warnings and worse unless asked for.
        java.util.logging.Level level = java.util.logging.Level.parse(System.getProperty("log.level", "WARNING"));
        java.util.logging.Logger.getLogger("").setLevel(level);
        for (java.util.logging.Handler h : java.util.logging.Logger.getLogger("").getHandlers()) {
            h.setLevel(level);
        }
        if (args.length == 1 && "version".equals(args[0])) {
            args = new String[] { null, "version" };
        }
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        try {
            // Commands joined by "--" run one after another in this process, as in a host that
            // keeps its connectors loaded between calls.
            for (int i = 1, j; i < args.length; i = j + 1) {
                for (j = i; j < args.length && !"--".equals(args[j]); j++);
                String[] command = java.util.Arrays.copyOfRange(args, i - 1, j);
                command[0] = args[0];
                new Runner(args[0] == null ? null : Paths.get(args[0]), System.out).run(command[1], rest(command));
            }
        } catch (Throwable t) {
            System.out.flush();
            System.err.println("ERROR: " + message(t));
            if (Boolean.getBoolean("trace")) {
                t.printStackTrace();
            }
            System.exit(1);
        }
    }

    static String[] rest(String[] args) {
        String[] rest = new String[args.length - 2];
        System.arraycopy(args, 2, rest, 0, rest.length);
        return rest;
    }

    static String message(Throwable t) {
        String msg = t.getLocalizedMessage();
        if ((msg == null || msg.isEmpty()) && t.getCause() != null && t.getCause() != t) {
            return message(t.getCause());
        }
        return msg != null && !msg.isEmpty() ? msg : t.getClass().getName();
    }

    public void run(String command, String... args) throws Exception {
        if ("version".equals(command)) {
            ConnectorBundleVersionable v = new Version();
            out.println("version " + v.getFullVersion());
            out.println("revision " + v.getRevision() + ", built " + v.getBuildDate() + " by " + v.getBuilder()
                        + " on " + v.getBuildHost() + " from " + v.getRepoLocation());
            return;
        }
        load();
        Object connector = create();
        try {
            if (connector instanceof eldevan.Connector) {
                new EldevanRunner(this, (eldevan.Connector) connector).run(command, args);
            } else {
                run((Connector) connector, command, args);
            }
        } finally {
            saveState();
        }
    }

    void need(String[] args, int n) {
        if (args.length < n) {
            throw new IllegalArgumentException(USAGE);
        }
    }

    // ------------------------------------------------------------------
    // Loading the application as the host does
    // ------------------------------------------------------------------

    void load() throws Exception {
        if (!Files.isRegularFile(appFile)) {
            throw new IllegalArgumentException("Application file " + appFile + " was not found.");
        }
        appJson = new JSONObject(new String(Files.readAllBytes(appFile), StandardCharsets.UTF_8));
        BranoBexContext ctx = BranoBexFactory.getCurrentContext();
        app = new Application();
        app.setName(appJson.optString("name", "app"));
        app.setType(appJson.optString("type", null));
        app.setConnector(appJson.has("proxy") ? null : appJson.getString("connector"));
        JSONObject attrs = appJson.optJSONObject("attributes");
        Attributes<String, Object> attributes = new Attributes<String, Object>();
        if (attrs != null) {
            attributes.putAll(toMap(attrs));
        }
        app.setAttributes(attributes);
        JSONArray schemas = appJson.optJSONArray("schemas");
        List<Schema> list = new ArrayList<Schema>();
        for (int i = 0; schemas != null && i < schemas.length(); i++) {
            list.add(schema(schemas.getJSONObject(i)));
        }
        app.setSchemas(list);
        JSONArray templates = appJson.optJSONArray("templates"); // provisioning forms: {"usage", "fields": [names]}
        List<branobex.object.Template> tl = new ArrayList<branobex.object.Template>();
        for (int i = 0; templates != null && i < templates.length(); i++) {
            branobex.object.Template t = new branobex.object.Template();
            t.setUsage(branobex.object.Template.Usage.valueOf(templates.getJSONObject(i).getString("usage")));
            List<branobex.object.Field> fields = new ArrayList<branobex.object.Field>();
            for (Object f : templates.getJSONObject(i).getJSONArray("fields")) {
                branobex.object.Field field = new branobex.object.Field();
                field.setName(f.toString());
                fields.add(field);
            }
            t.setFields(fields);
            tl.add(t);
        }
        app.setTemplates(tl);
        JSONObject rules = appJson.optJSONObject("rules");
        if (rules != null) {
            for (String name : rules.keySet()) {
                Rule rule = new Rule();
                rule.setName(name);
                rule.setSource(rules.getString(name));
                ctx.saveObject(rule);
            }
            app.setCustomizationRule(rule(ctx, app.getStringAttributeValue("customizationRule")));
            app.setBeforeProvisioningRule(app.getStringAttributeValue("beforeProvisioningRule"));
            app.setAfterProvisioningRule(app.getStringAttributeValue("afterProvisioningRule"));
        }
        JSONArray objects = appJson.optJSONArray("objects");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            // What the host keeps from earlier runs: links (accounts read before) and managed attributes (groups).
            Map<String, Object> o = toMap(objects.getJSONObject(i));
            Attributes<String, Object> a = new Attributes<String, Object>(asMap(o.get("attributes")));
            if ("Link".equals(o.get("@class"))) {
                branobex.object.Link link = new branobex.object.Link();
                link.setApplication(app);
                link.setNativeIdentity((String) o.get("nativeIdentity"));
                link.setAttributes(a);
                ctx.saveObject(link);
            } else if ("ManagedAttribute".equals(o.get("@class"))) {
                branobex.object.ManagedAttribute group = new branobex.object.ManagedAttribute();
                group.setApplication(app);
                group.setValue((String) o.get("value"));
                group.setAttributes(a);
                ctx.saveObject(group);
            }
        }
        // An application proxied by another (APP.json "proxy": the proxy's file) runs through the
        // proxy's connector with itself as the target, as the host does.
        if (appJson.has("proxy")) {
            Runner proxy = new Runner(appFile.resolveSibling(appJson.getString("proxy")), out);
            proxy.load();
            app.setProxy(proxy.app);
        }
        ctx.saveObject(app);
    }

    static Rule rule(BranoBexContext ctx, String name) throws Exception {
        if (name == null) {
            return null;
        }
        Rule rule = ctx.getObject(Rule.class, name);
        if (rule == null) {
            throw new IllegalArgumentException("Rule " + name + " is not in the application file.");
        }
        return rule;
    }

    Schema schema(JSONObject js) throws Exception {
        Schema schema = new Schema();
        schema.setObjectType(js.getString("objectType"));
        schema.setNativeObjectType(js.optString("nativeObjectType", schema.getObjectType()));
        schema.setIdentityAttribute(js.optString("identityAttribute", null));
        schema.setDisplayAttribute(js.optString("displayAttribute", null));
        schema.setIncludePermissions(js.optBoolean("includePermissions"));
        JSONArray attrs = js.optJSONArray("attributes");
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            JSONObject a = attrs.getJSONObject(i);
            AttributeDefinition def = new AttributeDefinition(a.getString("name"), a.optString("type", AttributeDefinition.TYPE_STRING));
            def.setMulti(a.optBoolean("multi"));
            def.setEntitlement(a.optBoolean("entitlement"));
            def.setSchemaObjectType(a.optString("schemaObjectType", null));
            schema.addAttributeDefinition(def);
        }
        JSONObject config = js.optJSONObject("config");
        if (config != null) {
            for (Map.Entry<String, Object> e : toMap(config).entrySet()) {
                schema.setAttribute(e.getKey(), e.getValue());
            }
        }
        if (js.has("customizationRule")) {
            schema.setCustomizationRule(rule(BranoBexFactory.getCurrentContext(), js.getString("customizationRule")));
        }
        return schema;
    }

    // JSON values become maps, lists and plain values; an object with "@class" becomes that host object.
    static Object toJava(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> map = toMap((JSONObject) v);
            Object type = map.remove("@class");
            if ("ResourceObject".equals(type)) {
                ResourceObject ro = new ResourceObject((String) map.get("identity"), (String) map.get("displayName"),
                                                   (String) map.get("objectType"));
                Attributes<String, Object> attrs = new Attributes<String, Object>();
                attrs.putAll(asMap(map.get("attributes")));
                ro.setAttributes(attrs);
                return ro;
            }
            if ("Date".equals(type)) {
                return new java.util.Date(((Number) map.get("time")).longValue());
            }
            if ("SchemaPropertyMapping".equals(type)) {
                return MappingJson.fromMap(map);
            }
            if ("Partition".equals(type)) {
                Partition p = new Partition();
                p.setName((String) map.get("name"));
                p.setObjectType((String) map.get("objectType"));
                for (Map.Entry<String, Object> e : asMap(map.get("attributes")).entrySet()) {
                    p.setAttribute(e.getKey(), e.getValue());
                }
                return p;
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (JSONArray) v) {
                list.add(toJava(o));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }

    static Map<String, Object> toMap(JSONObject js) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String key : js.keySet()) {
            map.put(key, toJava(js.get(key)));
        }
        return map;
    }

    Object create() throws Exception {
        Application source = app.getProxy() != null ? app.getProxy() : app;
        Class<?> clazz = Class.forName(source.getConnector());
        if (eldevan.Connector.class.isAssignableFrom(clazz)) {
            return clazz.getConstructor().newInstance();
        }
        Connector connector = ConnectorFactory.createConnector(source.getConnector(), source, null);
        if (appJson.has("features")) {
            List<Application.Feature> features = new ArrayList<Application.Feature>();
            for (Object f : appJson.getJSONArray("features")) {
                features.add(Application.Feature.valueOf((String) f));
            }
            app.setFeatures(features);
        } else if (connector.getSupportedFeatures() != null) {
            app.setFeatures(connector.getSupportedFeatures());
        }
        // A new application takes the connector's default schemas, as the host's application template does.
        if (app.getSchemas().isEmpty() && connector.getDefaultSchemas() != null) {
            app.setSchemas(connector.getDefaultSchemas());
        }
        connector.setConnectorServices(new Services());
        MessageLocalizationHelper.registerMessageLocalizationService(new Services());
        ConnectorProxy proxy = new ConnectorProxy(connector);
        if (app.getProxy() != null) {
            proxy.setTarget(app, null, null);
        }
        // A proxy application names the application it stands for, as the host sets it.
        JSONObject target = appJson.optJSONObject("targetApplication");
        if (target != null) {
            Application t = new Application();
            t.setName(target.getString("name"));
            t.setAttributes(new Attributes<String, Object>(toMap(target.optJSONObject("attributes") != null ? target.getJSONObject("attributes") : new JSONObject())));
            t.setSchemas(app.getSchemas());
            proxy.setTarget(t, null, null);
        }
        return proxy;
    }

    // As the host does: what the connector saved in connectorStateMap goes back into the
    // application's attributes, as do plain values the connector changed, and the file is rewritten.
    @SuppressWarnings("unchecked")
    void saveState() throws Exception {
        JSONObject attrs = appJson.optJSONObject("attributes");
        if (attrs == null) {
            attrs = new JSONObject();
        }
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : app.getAttributes().entrySet()) {
            if ("connectorStateMap".equals(e.getKey()) && e.getValue() instanceof Map) {
                for (Map.Entry<String, Object> s : ((Map<String, Object>) e.getValue()).entrySet()) {
                    // SCIM schema mappings are written as JSON, a date as {"@class": "Date", "time"}; another list
                    // or map of objects has no plain form and stays out (it would not read back).
                    if (s.getValue() instanceof java.util.Date) {
                        changed.put(s.getKey(), new JSONObject().put("@class", "Date").put("time", ((java.util.Date) s.getValue()).getTime()));
                    } else if (MappingJson.isMappingList(s.getValue())) {
                        changed.put(s.getKey(), MappingJson.toJson((Collection<?>) s.getValue()));
                    } else if (plain(s.getValue()) || !(s.getValue() instanceof Collection || s.getValue() instanceof Map)) {
                        changed.put(s.getKey(), plain(s.getValue()) ? s.getValue() : String.valueOf(s.getValue()));
                    }
                }
            } else if (plain(e.getValue()) && !String.valueOf(JSONObject.wrap(e.getValue())).equals(String.valueOf(attrs.opt(e.getKey())))) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> e : changed.entrySet()) {
            attrs.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : JSONObject.wrap(e.getValue()));
        }
        appJson.put("attributes", attrs);
        Files.write(appFile, appJson.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    // Values that JSON holds as they are.
    static boolean plain(Object v) {
        if (v instanceof Map) {
            return ((Map<?, ?>) v).values().stream().allMatch(Runner::plain);
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().allMatch(Runner::plain);
        }
        return v == null || v instanceof String || v instanceof Number || v instanceof Boolean;
    }

    // ------------------------------------------------------------------
    // The commands, through the Connector interface
    // ------------------------------------------------------------------

    void run(Connector c, String command, String[] args) throws Exception {
        Map<String, Object> options = new HashMap<String, Object>();
        if (Boolean.getBoolean("delta")) {
            options.put("deltaAggregation", true);
        }
        switch (command) {
        case "test":
            c.testConfiguration();
            out.println("Test succeeded.");
            break;
        case "schema":
            need(args, 1);
            Schema schema = c.discoverSchema(args[0], options);
            out.println("schema " + schema.getObjectType() + " identity=" + schema.getIdentityAttribute());
            for (AttributeDefinition def : schema.getAttributes()) {
                out.println("  " + def.getName() + " " + def.getType() + (def.isMultiValued() ? " multi" : "")
                            + (def.isEntitlement() ? " entitlement" : ""));
            }
            break;
        case "iterate":
            need(args, 1);
            Filter filter = args.length > 1 ? Filter.compile(args[1]) : null;
            if (filter != null) {
                options.put("allowBruteForceSearch", true);
            }
            if (Boolean.getBoolean("delta")) {
                options.put("deltaAggregation", "true"); // the host's delta aggregation option
            }
            print(c.iterateObjects(args[0], filter, options));
            break;
        case "partitions":
            need(args, 1);
            // the host hands the connector its task servers (here this machine), and they reach each partition's options
            Server self = new Server();
            self.setName(Util.getHostName());
            options.put("SERVER_INFO", new ArrayList<Server>(java.util.Collections.singletonList(self)));
            List<Partition> partitions = c.getIteratorPartitions(args[0], 4, null, options);
            if (partitions == null || partitions.isEmpty()) {
                out.println("The connector offers no partitions for " + args[0] + ".");
                break;
            }
            for (Partition p : partitions) {
                out.println("partition " + p.getName());
                // each partition is iterated by its own connector instance, as the host does
                print(((Connector) create()).iterateObjects(p));
            }
            break;
        case "get":
            need(args, 2);
            ResourceObject ro = c.getObject(args[0], args[1], options);
            if (ro == null) {
                throw new IllegalArgumentException(args[0] + " " + args[1] + " was not found.");
            }
            out.println(line(ro));
            break;
        case "discover":
            need(args, 1);
            JSONObject discoverOptions = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> e : c.discoverApplicationAttributes(toMap(discoverOptions)).entrySet()) {
                out.println(e.getKey() + " " + e.getValue());
            }
            break;
        case "authenticate":
            need(args, 2);
            ResourceObject user = c.authenticate(args[0], args[1]);
            if (user == null) {
                throw new IllegalArgumentException(args[0] + " was not authenticated: the connector returned no account.");
            }
            out.println("Authenticated: " + line(user));
            break;
        case "provision":
            need(args, 1);
            ProvisioningPlan plan = plan(Paths.get(args[0]));
            ProvisioningResult result = c.provision(plan);
            printResult("plan", result != null ? result : plan.getResult());
            for (AbstractRequest req : plan.getAllRequests()) {
                printResult(req.getOp() + " " + req.getNativeIdentity(), req.getResult());
                if (req.getAttributeRequests() != null) {
                    for (AttributeRequest att : req.getAttributeRequests()) {
                        if (att.getResult() != null) {
                            printResult("  " + att.getName(), att.getResult());
                        }
                    }
                }
            }
            break;
        case "status":
            need(args, 1);
            ProvisioningResult status = c.checkStatus(args[0]);
            if (status == null) {
                throw new IllegalArgumentException("The connector returned no status for " + args[0] + ".");
            }
            printResult("status " + args[0], status);
            break;
        default:
            throw new IllegalArgumentException("Unknown command " + command + ". " + USAGE);
        }
    }

    void print(CloseableIterator<ResourceObject> it) {
        if (it == null) {
            return;
        }
        try {
            while (it.hasNext()) {
                ResourceObject ro = it.next();
                if (ro != null) {
                    out.println(line(ro));
                }
            }
        } finally {
            it.close();
        }
    }

    static String line(ResourceObject ro) {
        if (ro.isDelete()) {
            return (ro.getObjectType() != null ? ro.getObjectType() : "object") + " "
                + (ro.getIdentity() != null ? ro.getIdentity() : ro.getUuid()) + " deleted";
        }
        Map<String, Object> attrs = new TreeMap<String, Object>();
        if (ro.getAttributes() != null) {
            attrs.putAll(ro.getAttributes());
        }
        return (ro.getObjectType() != null ? ro.getObjectType() : "object") + " " + ro.getIdentity()
            + (ro.getDisplayName() != null ? " (" + ro.getDisplayName() + ")" : "") + " " + new JSONObject(attrs);
    }

    void printResult(String what, ProvisioningResult result) {
        if (result == null) {
            return;
        }
        out.println("result " + what + ": " + result.getStatus()
                    + (result.getErrors() != null && !result.getErrors().isEmpty() ? " errors=" + result.getErrors() : "")
                    + (result.getWarnings() != null && !result.getWarnings().isEmpty() ? " warnings=" + result.getWarnings() : "")
                    + (result.getObject() != null ? " object=" + line(result.getObject()) : ""));
    }

    ProvisioningPlan plan(Path file) throws Exception {
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Plan file " + file + " was not found.");
        }
        JSONObject js = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        ProvisioningPlan plan = new ProvisioningPlan();
        JSONArray reqs = js.optJSONArray("accountRequests");
        for (int i = 0; reqs != null && i < reqs.length(); i++) {
            AccountRequest req = new AccountRequest();
            fill(req, reqs.getJSONObject(i));
            plan.add(req);
        }
        reqs = js.optJSONArray("objectRequests");
        for (int i = 0; reqs != null && i < reqs.length(); i++) {
            ObjectRequest req = new ObjectRequest();
            req.setType(reqs.getJSONObject(i).optString("type", "group"));
            fill(req, reqs.getJSONObject(i));
            plan.addObjectRequest(req);
        }
        return plan;
    }

    void fill(AbstractRequest req, JSONObject js) {
        req.setApplication(js.optString("application", app.getName()));
        req.setOp(ProvisioningPlan.ObjectOperation.valueOf(js.optString("op", "Modify")));
        req.setNativeIdentity(js.optString("nativeIdentity", null));
        JSONArray attrs = js.optJSONArray("attributes");
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            JSONObject a = attrs.getJSONObject(i);
            AttributeRequest ar = new AttributeRequest(a.getString("name"),
                                         ProvisioningPlan.Operation.valueOf(a.optString("op", "Set")),
                                         toJava(a.opt("value")));
            if (a.has("arguments")) {
                ar.setArguments(new Attributes<String, Object>(toMap(a.getJSONObject("arguments"))));
            }
            req.add(ar);
        }
        JSONArray perms = js.optJSONArray("permissions");
        for (int i = 0; perms != null && i < perms.length(); i++) {
            JSONObject p = perms.getJSONObject(i);
            req.add(new ProvisioningPlan.PermissionRequest(p.getString("target"),
                                                           ProvisioningPlan.Operation.valueOf(p.optString("op", "Add")), toJava(p.opt("rights"))));
        }
    }

    // ------------------------------------------------------------------
    // The services the host hands to connectors
    // ------------------------------------------------------------------

    class Services implements ExtendedConnectorServices {

        public Object runRule(Rule rule, Map<String, Object> args) throws Exception {
            return BranoBexFactory.getCurrentContext().runRule(rule, args);
        }

        public Object runRule(String rule, Map<String, Object> args) throws Exception {
            return runRule(Runner.rule(BranoBexFactory.getCurrentContext(), rule), args);
        }

        public Object getObject(Class clz, String name) throws Exception {
            return BranoBexFactory.getCurrentContext().getObject(clz, name);
        }

        public void setApplicationAttribute(String application, String attribute, Object value) {
            app.setAttribute(attribute, value);
        }

        public void setApplicationAttributes(String application, Map<String, Object> attrs) {
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                app.setAttribute(e.getKey(), e.getValue());
            }
        }

        // The stand-in keeps no secrets encrypted: values are used as given.
        public String decrypt(String value) {
            return value;
        }

        public Object deepCopy(Object value) throws Exception {
            // Host objects copy through their XML, so the copy keeps its class.
            if (value instanceof branobex.object.BranoBexObject)
                return branobex.object.BranoBexObject.parseXml(null, ((branobex.object.BranoBexObject) value).toXml());
            return toJava(JSONObject.wrap(value));
        }

        public OpenMessagePart createEmptyMessage() {
            return new OpenMessagePart(null);
        }

        public OpenMessagePart createInfoMessage(String key, Object... args) {
            return new OpenMessagePart(key, args);
        }

        public OpenMessagePart createWarnMessage(String key, Object... args) {
            return new OpenMessagePart(key, args);
        }

        public OpenMessagePart createErrorMessage(String key, Object... args) {
            return new OpenMessagePart(key, args);
        }
    }
}
