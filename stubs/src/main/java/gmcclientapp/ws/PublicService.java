/*
 * Stand-in for the mobile control server's web-service port (JAX-WS generated from its WSDL, not
 * served): the port operations GoodClient calls, answered by an in-memory server. The records
 * (admin, password, servers, policySets, roles, consoleEntities, handhelds) are read once per JVM from
 * the JSON file named by the system property gmc.data; what is written is kept in memory for later
 * calls in the same JVM.
 */
package gmcclientapp.ws;

import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PublicService {

    static final Map<String, JSONObject> SERVERS = new HashMap<String, JSONObject>();
    final JSONObject data;

    /**
     * wsdlLocation only appears in the error text. No WSDL is fetched, unlike a JAX-WS Service,
     * which reads the WSDL when it is constructed.
     */
    public PublicService(URL wsdlLocation, String username, String password) {
        String file = System.getProperty("gmc.data");
        if (file == null) {
            throw new IllegalStateException("No mobile control server at " + wsdlLocation + " (set -Dgmc.data=DATA.json)");
        }
        synchronized (SERVERS) {
            data = SERVERS.computeIfAbsent(file, f -> {
                try (FileReader r = new FileReader(f)) {
                    return (JSONObject) new JSONParser().parse(r);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + f + ": " + e.getMessage(), e);
                }
            });
        }
        if (!String.valueOf(data.get("admin")).equals(username) || !String.valueOf(data.get("password")).equals(password)) {
            throw new IllegalStateException("HTTP 401: Unauthorized (" + username + ")");
        }
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.computeIfAbsent(name, k -> new JSONArray());
    }

    Map<String, Object> find(String name, String guid) {
        for (Map<String, Object> m : list(name)) {
            if (guid != null && guid.equals(m.get("guid"))) {
                return m;
            }
        }
        return null;
    }

    Map<String, Object> handheld(String guid) throws EMFException {
        Map<String, Object> h = find("handhelds", guid);
        if (h == null) {
            throw new EMFException("Handheld " + guid + " not found");
        }
        return h;
    }

    static ServiceResult result(String value) {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("stringResult", value);
        r.put("softErrors", new ArrayList<String>());
        return new ServiceResult(r);
    }

    ServerList servers(String productType) {
        ServerList l = new ServerList();
        for (Map<String, Object> s : list("servers")) {
            if (productType == null || productType.equals(s.get("productType"))) {
                l.items.add(new Server(s));
            }
        }
        return l;
    }

    public ServerList getAllServers() {
        return servers(null);
    }

    public ServerList getServersByProductType(String productType) {
        return servers(productType);
    }

    public String getServerGuidByName(String serverName) {
        for (Map<String, Object> s : list("servers")) {
            if (serverName.equalsIgnoreCase((String) s.get("hostname"))) {
                return (String) s.get("guid");
            }
        }
        return "";
    }

    public List<Handheld> listAllHandhelds(int startIndex, int pageSize, HandheldAttribute sortBy, Boolean sortAscending) {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(list("handhelds"));
        // sortBy is not read: lists are always sorted on the "email" key, as its text. The order
        // is ascending unless sortAscending is FALSE, so null also gives ascending.
        Comparator<Map<String, Object>> byEmail = Comparator.comparing(m -> String.valueOf(m.get("email")));
        all.sort(Boolean.FALSE.equals(sortAscending) ? byEmail.reversed() : byEmail);
        List<Handheld> page = new ArrayList<Handheld>();
        for (int i = startIndex; i < all.size() && i - startIndex < pageSize; i++) {
            page.add(new Handheld(all.get(i)));
        }
        return page;
    }

    public ExportHandheldItem exportHandheld(String handheldGuid) throws EMFException {
        return new ExportHandheldItem(handheld(handheldGuid));
    }

    @SuppressWarnings("unchecked")
    public List<Application> getAppsForHandheld(String handheldGuid) throws EMFException {
        List<Application> apps = new ArrayList<Application>();
        for (Object name : (List<Object>) handheld(handheldGuid).getOrDefault("apps", new ArrayList<Object>())) {
            Map<String, Object> a = new HashMap<String, Object>();
            a.put("name", name);
            apps.add(new Application(a));
        }
        return apps;
    }

    public ServiceResult lockHandheld(String handheldGuid) throws EMFException {
        handheld(handheldGuid).put("locked", Boolean.TRUE);
        return result(null);
    }

    public ServiceResult getHandheldTemporaryUnlockCode(String handheldGuid, String deviceId) throws EMFException {
        Map<String, Object> h = handheld(handheldGuid);
        h.put("locked", Boolean.FALSE);
        return result(Integer.toString(Math.abs((handheldGuid + deviceId).hashCode()) % 1000000));
    }

    public ServiceResult disableHandheld(String handheldGuid) throws EMFException {
        list("handhelds").remove(handheld(handheldGuid));
        return result(null);
    }

    public ServiceResult wipeHandheld(String handheldGuid, Boolean justAppData) throws EMFException, HandheldException {
        Map<String, Object> h = handheld(handheldGuid);
        h.put("eraseDataRequested", Boolean.TRUE);
        h.put("eraseDataState", Boolean.TRUE.equals(justAppData) ? "App data wipe pending" : "Wipe pending");
        return result(null);
    }

    public String enableHandheld(EnableHandheld params) throws EMFException {
        if (params.userDN == null || params.serverGUIDs.isEmpty() || find("servers", params.serverGUIDs.get(0)) == null) {
            throw new EMFException("A user DN and a known GMM server are required");
        }
        String policy = params.policySetGUID;
        if (policy == null) {
            for (Map<String, Object> p : list("policySets")) {
                if (Boolean.TRUE.equals(p.get("default"))) policy = (String) p.get("guid");
            }
        }
        Map<String, Object> h = new JSONObject();
        h.put("guid", UUID.randomUUID().toString());
        h.put("dn", params.userDN);
        h.put("displayName", params.userDN.replaceFirst("^CN=([^,]*).*", "$1"));
        h.put("policySetGUID", policy);
        h.put("serverName", find("servers", params.serverGUIDs.get(0)).get("hostname"));
        h.put("otaProvisioningStatus", "Pending");
        list("handhelds").add(h);
        return (String) h.get("guid");
    }

    public List<PolicySet> listPolicySets() {
        List<PolicySet> l = new ArrayList<PolicySet>();
        for (Map<String, Object> p : list("policySets")) {
            int count = 0;
            for (Map<String, Object> h : list("handhelds")) {
                if (p.get("guid").equals(h.get("policySetGUID"))) count++;
            }
            p.put("handheldCount", count);
            l.add(new PolicySet(p));
        }
        return l;
    }

    public BulkServiceResult setHandheldsPolicySet(GUIDs guids, String policySetGUID) throws PolicySetNotFoundException {
        if (find("policySets", policySetGUID) == null) {
            throw new PolicySetNotFoundException("Policy set " + policySetGUID + " not found");
        }
        BulkServiceResult r = new BulkServiceResult();
        for (String guid : guids.items) {
            Map<String, Object> item = new HashMap<String, Object>();
            Map<String, Object> h = find("handhelds", guid);
            item.put("hardError", h == null ? "Handheld " + guid + " not found" : "");
            if (h != null) h.put("policySetGUID", policySetGUID);
            r.items.add(new BulkServiceResultItem(item));
        }
        return r;
    }

    public List<Role> listRoles() throws EMFDbAccessException {
        List<Role> l = new ArrayList<Role>();
        for (Map<String, Object> r : list("roles")) l.add(new Role(r));
        return l;
    }

    @SuppressWarnings("unchecked")
    public List<ConsoleEntity> listRoleMembers(String roleGuid) throws EMFDbAccessException, EMFException {
        Map<String, Object> role = find("roles", roleGuid);
        if (role == null) throw new EMFException("Role " + roleGuid + " not found");
        List<ConsoleEntity> l = new ArrayList<ConsoleEntity>();
        for (Object guid : (List<Object>) role.getOrDefault("members", new ArrayList<Object>())) {
            Map<String, Object> e = find("consoleEntities", (String) guid);
            if (e != null) l.add(new ConsoleEntity(e));
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    public void revokeRole(String roleGuid, List<String> consoleEntityGuids) throws EMFDbAccessException, EMFException {
        Map<String, Object> role = find("roles", roleGuid);
        if (role == null) throw new EMFException("Role " + roleGuid + " not found");
        ((List<Object>) role.getOrDefault("members", new ArrayList<Object>())).removeAll(consoleEntityGuids);
    }
}
