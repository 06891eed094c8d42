// Stand-in for the Windows helper service (IQService) that RPCService talks to: answers the service/method
// pairs the connectors send, from an in-memory model of objects per service, on loopback only.
// Start: java -cp target/security.jar iqservice.IQService DATA.json [PORT]
package iqservice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.xml.XMLObjectFactory;

/**
 * DATA.json: {"services": {SERVICE: {"login": {"userAttribute", "user", "password"} (optional),
 * "pageSize": N, "disabledAttribute", "lockedAttribute", "types": {TYPE: {"identity": ATTR,
 * "objects": [{...}]}}}}}. TYPE is what the connector names ("user", "group", "Person", ...);
 * account requests go to "accountType" (default "user"). Stored passwords are never read back.
 * Each provision stamps its object with a change count; the last page of a run tells the count it began at
 * (ChangeToken), and a delta run answers only the objects changed since.
 */
public class IQService {

    private final JSONObject _config;
    private final Map<String, Map<String, Map<String, Map<String, Object>>>> _store = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> _pages = new ConcurrentHashMap<>();
    /** The change counter: each provision stamps the object it changed or deleted (SERVICE/TYPE/ID) with the next count. */
    private final java.util.concurrent.atomic.AtomicLong _changes = new java.util.concurrent.atomic.AtomicLong();
    private final Map<String, Long> _stamps = new ConcurrentHashMap<>();
    /** Deleted objects per SERVICE/TYPE, by identity. */
    private final Map<String, Map<String, Map<String, Object>>> _deleted = new ConcurrentHashMap<>();
    /** The count when the last run of each SERVICE/TYPE began, and when each paged run (by request id) began. */
    private final Map<String, Long> _lastRun = new ConcurrentHashMap<>(), _runStart = new ConcurrentHashMap<>();
    private final ServerSocket _server;
    private final Thread _acceptor;

    public IQService(String dataFile, int port) throws IOException {
        _config = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONObject services = _config.getJSONObject("services");
        for (String svc : services.keySet()) {
            JSONObject types = services.getJSONObject(svc).getJSONObject("types");
            Map<String, Map<String, Map<String, Object>>> byType = new ConcurrentHashMap<>();
            for (String type : types.keySet()) {
                Map<String, Map<String, Object>> objs = new java.util.TreeMap<>();
                String id = types.getJSONObject(type).getString("identity");
                for (Object o : types.getJSONObject(type).getJSONArray("objects").toList()) {
                    @SuppressWarnings("unchecked") Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
                    objs.put(String.valueOf(m.get(id)), m);
                }
                byType.put(type, objs);
            }
            _store.put(svc, byType);
        }
        // This stub accepts connections only from the same machine because it binds to the
        // loopback address. The real service runs on a separate Windows host, and connectors reach
        // it over the network at the host and port set in the application.
        _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        _acceptor = new Thread(this::serve, "iqservice");
        _acceptor.setDaemon(true);
        _acceptor.start();
    }

    public int getPort() { return _server.getLocalPort(); }

    /** Stops listening; returns once no connection can be taken any more. */
    public void stop() throws IOException {
        _server.close();
        try {
            _acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        IQService s = new IQService(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 5050);
        System.out.println("IQService stand-in listening on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    private void serve() {
        while (!_server.isClosed()) {
            try {
                Socket s = _server.accept();
                if (_server.isClosed()) {
                    s.close();
                    return;
                }
                Thread t = new Thread(() -> handle(s), "iqservice-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] buf;
                try {
                    buf = new byte[in.readInt()];
                } catch (EOFException e) {
                    return;
                }
                in.readFully(buf);
                RpcResponse resp = new RpcResponse();
                try {
                    Map<?, ?> msg = (Map<?, ?>) XMLObjectFactory.getInstance().parseXml(null, new String(buf, StandardCharsets.UTF_8), false);
                    RpcRequest req = (RpcRequest) msg.get("request");
                    Map<String, Object> args = req.getArguments() != null ? req.getArguments() : new LinkedHashMap<>();
                    for (Object name : (Collection<?>) msg.get("encryptedAttributes"))
                        args.put((String) name, decode(args.get(name)));
                    resp.setRequestId(req.getRequestId());
                    resp.setResultAttributes(call(req, args, resp));
                } catch (Exception e) {
                    resp.addError(e.getMessage() != null ? e.getMessage() : e.toString());
                }
                byte[] reply = XMLObjectFactory.getInstance().toXml(resp).getBytes(StandardCharsets.UTF_8);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // connection dropped
        }
    }

    static String decode(Object v) {
        return v == null ? null : new String(Base64.getDecoder().decode(v.toString()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(RpcRequest req, Map<String, Object> args, RpcResponse resp) throws Exception {
        String svc = req.getServiceName(), method = req.getMethod();
        if ("DependancyData".equals(svc)) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("Name", "IQService");
            data.put("IQServiceStatus", "Running");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("IQService", data);
            return r;
        }
        if ("ScriptExecutor".equals(svc)) return script(method, args, resp);
        if ("ADConnector".equals(svc)) return ADConnectorService.call(method, args);
        if ("LotusDominoConnector".equals(svc)) return LotusDominoConnectorService.call(method, args);
        if (!_store.containsKey(svc)) throw new Exception("Invalid service " + svc);
        if ("TerminateRequest".equals(method)) {
            if (req.getRequestId() != null) {
                _pages.remove(req.getRequestId());
                _runStart.remove(req.getRequestId());
            }
            return null;
        }
        JSONObject conf = _config.getJSONObject("services").getJSONObject(svc);
        Map<String, Object> app = (Map<String, Object>) args.get("Application");
        if (app == null) throw new Exception("No Application in the request " + svc + "/" + method);
        login(conf, app, args);
        Map<String, Object> result = new LinkedHashMap<>();
        String type = typeOf(conf, app, args);
        switch (method) {
        case "testConfiguration":
            return result;
        case "getObject":
            result.put("object", visible(find(svc, type, identity(args))));
            return result;
        case "iterateObjects":
            return page(svc, conf, type, app, req.getRequestId(), resp);
        case "authenticate": {
            Map<String, Object> obj = find(svc, type, identity(args));
            String given = (String) args.get("*password*");
            // NTConnector encodes the password to check itself; the others leave that to RPCService.
            if ("NTConnector".equals(svc)) given = decode(given);
            // This stub checks the password only against the "password" value kept in its
            // in-memory object. The real service checks the credentials against the managed
            // directory itself.
            if (given == null || !given.equals(obj.get("password")))
                throw new Exception("Authentication failed for " + identity(args) + ": bad password");
            result.put("object", visible(obj));
            return result;
        }
        case "provision":
            return provision(svc, conf, type, args, resp);
        case "DoOperation":
            return doOperation(svc, conf, type, args);
        case "discoverApplication": {
            // Each entry is {NAME: {"Type", "Schema"}}; a managed system asked for by name gets only its own.
            List<Object> apps = new ArrayList<>();
            for (Object a : conf.getJSONArray("applications").toList())
                if (!"false".equals(app.get("Proxy")) || ((Map<?, ?>) a).containsKey(app.get("AppName"))) apps.add(a);
            if (apps.isEmpty()) throw new Exception("Unknown managed system " + app.get("AppName"));
            result.put("applicationList", apps);
            return result;
        }
        default:
            throw new Exception("Invalid method " + svc + "/" + method);
        }
    }

    /**
     * Native rules (the scripts of before/after rules) are PowerShell on the real service; the stand-in
     * runs none, says which it was given, and leaves the request as it is.
     */
    private Map<String, Object> script(String method, Map<String, Object> args, RpcResponse resp) throws Exception {
        if ("testConfiguration".equals(method)) return null;
        Object rule = args.get("runBeforeScript".equals(method) ? "preScript" : "runAfterScript".equals(method) ? "postScript" : null);
        if (!(rule instanceof branobex.object.Rule)) throw new Exception("No script for ScriptExecutor/" + method);
        resp.addMessage("Script " + ((branobex.object.Rule) rule).getName() + " received for " + identity(args) + " (not run by the stand-in)");
        return null;
    }

    private void login(JSONObject conf, Map<String, Object> app, Map<String, Object> args) throws Exception {
        if (!conf.has("login")) return;
        JSONObject login = conf.getJSONObject("login");
        String user = String.valueOf(app.get(login.getString("userAttribute")));
        // The connection password comes encoded by the connector, at the top (authenticate) or in the
        // Application; FIM sends it plain under "*password*" (RPCService's encoding already undone).
        String pw = args.get("password") != null ? decode(args.get("password"))
                : app.get("password") != null ? decode(app.get("password")) : (String) args.get("*password*");
        if (!login.getString("user").equals(user) || !login.getString("password").equals(pw))
            throw new Exception("Login failed for " + user + ": bad user name or password");
    }

    private String typeOf(JSONObject conf, Map<String, Object> app, Map<String, Object> args) {
        Object t = app.get("objectType");
        if (t == null) t = args.get("ResourceType");
        AbstractRequest r = (AbstractRequest) args.get("Request");
        if (t == null && r != null && !(r instanceof AccountRequest) && r.getType() != null) t = r.getType();
        return t != null ? t.toString() : conf.optString("accountType", "user");
    }

    private static String identity(Map<String, Object> args) {
        for (String k : new String[] { "nativeIdentity", "NativeIdentity", "identity", "objectID" })
            if (args.get(k) != null) return args.get(k).toString();
        AbstractRequest r = (AbstractRequest) args.get("Request");
        Object app = args.get("Application");
        if (r == null && app instanceof Map && ((Map<?, ?>) app).get("nativeIdentity") != null)
            return ((Map<?, ?>) app).get("nativeIdentity").toString();
        return r != null ? r.getNativeIdentity() : null;
    }

    private Map<String, Map<String, Object>> objects(String svc, String type) throws Exception {
        Map<String, Map<String, Object>> objs = _store.get(svc).get(type);
        if (objs == null) throw new Exception("Unknown object type " + type);
        return objs;
    }

    private Map<String, Object> find(String svc, String type, String id) throws Exception {
        Map<String, Object> obj = objects(svc, type).get(id);
        if (obj == null) throw new Exception("Object " + id + " could not be found");
        return obj;
    }

    private static Map<String, Object> visible(Map<String, Object> obj) {
        Map<String, Object> m = new LinkedHashMap<>(obj);
        m.keySet().removeIf(ProvisioningPlan::isSecret);
        return m;
    }

    private Map<String, Object> page(String svc, JSONObject conf, String type, Map<String, Object> app, String requestId, RpcResponse resp) throws Exception {
        List<Map<String, Object>> rest = requestId != null ? _pages.remove(requestId) : null;
        Long start = requestId != null ? _runStart.remove(requestId) : null;
        if (rest == null) {
            if (requestId != null) throw new Exception("Unknown request id " + requestId);
            rest = new ArrayList<>();
            Object filter = app.get("filter");
            String idAttr = conf.getJSONObject("types").getJSONObject(type).getString("identity");
            // A delta run answers what changed after the token it gives (SharePoint: lastSavedToken), else
            // after the start of the last run of this service and type (FIM: deltaAggregation).
            start = _changes.get();
            Long last = _lastRun.put(svc + "/" + type, start);
            Object token = "true".equals(String.valueOf(app.get("isDeltaAggregation"))) ? app.get("lastSavedToken") : null;
            long since = token != null ? Long.parseLong(token.toString())
                    : "true".equals(String.valueOf(app.get("deltaAggregation"))) ? (last != null ? last : 0) : -1;
            for (Map<String, Object> o : objects(svc, type).values())
                if ((filter == null || filter.toString().equals(String.valueOf(o.get(idAttr))))
                        && (since < 0 || _stamps.getOrDefault(svc + "/" + type + "/" + o.get(idAttr), 0L) > since)) rest.add(visible(o));
            // SharePoint's delta also tells the objects deleted since, by their ID (or identity).
            if (token != null)
                for (Map.Entry<String, Map<String, Object>> d : _deleted.getOrDefault(svc + "/" + type, new java.util.HashMap<>()).entrySet())
                    if (_stamps.get(svc + "/" + type + "/" + d.getKey()) > since)
                        rest.add(java.util.Collections.singletonMap("DeletedUGId", d.getValue().getOrDefault("ID", d.getKey())));
        }
        int size = conf.optInt("pageSize", 100);
        List<Object> page = new ArrayList<>(rest.subList(0, Math.min(size, rest.size())));
        rest = new ArrayList<>(rest.subList(page.size(), rest.size()));
        // A request id is handed out only while objects remain.
        String id = rest.isEmpty() ? null : UUID.randomUUID().toString();
        resp.setRequestId(id);
        resp.setComplete(rest.isEmpty());
        if (!rest.isEmpty()) {
            _pages.put(id, rest);
            _runStart.put(id, start);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("objectList", page);
        // The last page tells the count the run began at: the token a later delta run gives back.
        if (rest.isEmpty()) result.put("ChangeToken", String.valueOf(start));
        return result;
    }

    /** Stamps SERVICE/TYPE/ID with the next change count; a deleted object (as it was) is kept apart. */
    private void stamp(String svc, String type, String id, Map<String, Object> deleted) {
        _stamps.put(svc + "/" + type + "/" + id, _changes.incrementAndGet());
        Map<String, Map<String, Object>> gone = _deleted.computeIfAbsent(svc + "/" + type, k -> new ConcurrentHashMap<>());
        if (deleted != null) gone.put(id, deleted);
        else gone.remove(id);
    }

    /**
     * The FIM form of provisioning: Operation, NativeIdentity, and one {op, name, value, isMulti} map per
     * attribute; multi-valued values are kept joined with ";", as FIM sends them.
     */
    private Map<String, Object> doOperation(String svc, JSONObject conf, String type, Map<String, Object> args) throws Exception {
        String id = identity(args), op = String.valueOf(args.get("Operation"));
        Map<String, Map<String, Object>> objs = objects(svc, type);
        Map<String, Object> obj;
        synchronized (objs) {
            if ("Create".equals(op)) {
                if (id == null || objs.containsKey(id)) throw new Exception("Cannot create " + id + ": no identity or it already exists");
                obj = new LinkedHashMap<>();
                obj.put(conf.getJSONObject("types").getJSONObject(type).getString("identity"), id);
                obj.put("enableStatus", "true");
                objs.put(id, obj);
            } else {
                obj = find(svc, type, id);
            }
            if ("Delete".equals(op)) {
                objs.remove(id);
                // A deleted person leaves the groups it was a member of.
                for (Map<String, Object> g : _store.get(svc).getOrDefault("Group", new java.util.HashMap<>()).values())
                    if (g.get("member") != null) {
                        List<String> l = new ArrayList<>(java.util.Arrays.asList(g.get("member").toString().split(";")));
                        if (l.remove(id)) {
                            g.put("member", String.join(";", l));
                            stamp(svc, "Group", String.valueOf(g.get(conf.getJSONObject("types").getJSONObject("Group").getString("identity"))), null);
                        }
                    }
            } else if ("Enable".equals(op) || "Disable".equals(op)) obj.put("enableStatus", String.valueOf("Enable".equals(op)));
            else if ("Unlock".equals(op)) obj.put("lockStatus", "false");
            for (Map.Entry<String, Object> e : args.entrySet()) {
                if (!(e.getValue() instanceof Map) || !((Map<?, ?>) e.getValue()).containsKey("op") || "Delete".equals(op)) continue;
                Map<?, ?> d = (Map<?, ?>) e.getValue();
                String name = String.valueOf(d.get("name")), aop = String.valueOf(d.get("op"));
                Object value = d.get("value");
                if ("setPwd".equals(e.getKey())) {
                    obj.put("password", decode(value));
                } else if ("true".equals(String.valueOf(d.get("isMulti")))) {
                    List<String> l = new ArrayList<>();
                    if (obj.get(name) != null && !"Set".equals(aop)) l.addAll(java.util.Arrays.asList(obj.get(name).toString().split(";")));
                    for (String v : value == null ? new String[0] : value.toString().split(";")) {
                        l.remove(v);
                        if (!"Remove".equals(aop)) l.add(v);
                    }
                    if (l.isEmpty()) obj.remove(name);
                    else obj.put(name, String.join(";", l));
                } else if ("Remove".equals(aop) || value == null) {
                    obj.remove(name);
                } else {
                    obj.put(name, value);
                }
            }
            stamp(svc, type, id, "Delete".equals(op) ? obj : null);
        }
        // A delete answers with the object as it was.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("object", visible(obj));
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> provision(String svc, JSONObject conf, String type, Map<String, Object> args, RpcResponse resp) throws Exception {
        AbstractRequest req = (AbstractRequest) args.get("Request");
        if (req == null) throw new Exception("No Request to provision");
        for (String script : new String[] { "preScript", "postScript" })
            if (args.get(script) instanceof branobex.object.Rule)
                resp.addMessage("Script " + ((branobex.object.Rule) args.get(script)).getName() + " received (not run by the stand-in)");
        String id = identity(args);
        Map<String, Map<String, Object>> objs = objects(svc, type);
        String idAttr = conf.getJSONObject("types").getJSONObject(type).getString("identity");
        Map<String, Object> obj;
        String op = String.valueOf(args.get("Operation") != null ? args.get("Operation") : req.getOp());
        synchronized (objs) {
            if (op.equalsIgnoreCase("Create")) {
                if (id == null) throw new Exception("No identity to create");
                if (objs.containsKey(id)) throw new Exception("Object " + id + " already exists");
                obj = new LinkedHashMap<>();
                obj.put(idAttr, id);
            } else {
                obj = find(svc, type, id);
            }
            if (op.equalsIgnoreCase("Delete")) {
                objs.remove(id);
            } else if (op.equalsIgnoreCase("Enable") || op.equalsIgnoreCase("Disable")) {
                obj.put(conf.optString("disabledAttribute", "Disabled"), op.equalsIgnoreCase("Disable"));
            } else if (op.equalsIgnoreCase("Unlock")) {
                obj.put(conf.optString("lockedAttribute", "Lockedout"), false);
            }
            if (!op.equalsIgnoreCase("Delete") && req.getAttributeRequests() != null) {
                for (AttributeRequest ar : req.getAttributeRequests()) {
                    // Secrets come encoded by the connector; Office 365's ForceChangePassword is a flag.
                    boolean secret = ProvisioningPlan.isSecret(ar.getName()) && !"ForceChangePassword".equals(ar.getName());
                    Object v = secret ? decode(ar.getValue()) : ar.getValue();
                    String n = secret ? "password" : ar.getName();
                    String aop = String.valueOf(ar.getOp());
                    if ("Add".equals(aop) || "Remove".equals(aop)) {
                        List<Object> l = new ArrayList<>();
                        Object old = obj.get(n);
                        if (old instanceof Collection) l.addAll((Collection<Object>) old);
                        else if (old != null) l.add(old);
                        for (Object x : (v instanceof Collection ? (Collection<Object>) v : java.util.Collections.singletonList(v))) {
                            l.remove(x);
                            if ("Add".equals(aop)) l.add(x);
                        }
                        obj.put(n, l);
                    } else if (v == null) {
                        obj.remove(n);
                    } else {
                        obj.put(n, v);
                    }
                }
            }
            if (op.equalsIgnoreCase("Create")) objs.put(id, obj);
            stamp(svc, type, id, op.equalsIgnoreCase("Delete") ? obj : null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (!op.equalsIgnoreCase("Delete")) result.put("object", visible(obj));
        result.put("nativeIdentity", id);
        return result;
    }
}
