// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
// Entries live per server and form in a static store, so every ARServerUser of one process sees
// them; a JSON file named by the system property arsys.data ({"FORM": [{"1": "ID", "101": ...}]})
// gives the first entries. Login: a user found in form "User" (101 login name, 102 password) must
// give its password; an unknown user is let in as a guest (status 59), as the server does.
package com.bmc.arsys.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARServerUser {

    static final Map<String, Map<String, Map<String, Entry>>> STORE = new HashMap<String, Map<String, Map<String, Entry>>>();
    static int nextId = 1000;

    private String server;
    private String user;
    private String password;
    private boolean loggedIn;
    private List<StatusInfo> lastStatus = new ArrayList<StatusInfo>();

    public void setServer(String server) { this.server = server; }
    /**
     * The port is ignored in this stub, unlike the AR System API, where it sets the port the
     * client connects on; this stub never opens a connection.
     */
    public void setPort(int port) { }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }

    /** Loads a data file ({"FORM": [entries as field id to text]}) into the store of a server. */
    public static synchronized void load(String server, String json) {
        JSONObject data = new JSONObject(json);
        for (String form : data.keySet()) {
            JSONArray arr = data.getJSONArray(form);
            for (int i = 0; i < arr.length(); i++) {
                Entry e = new Entry();
                JSONObject o = arr.getJSONObject(i);
                for (String k : o.keySet()) e.put(Integer.valueOf(k), new Value(o.get(k).toString()));
                e.setEntryId(o.getString("1"));
                forms(server, form).put(e.getEntryId(), e);
            }
        }
    }

    static synchronized Map<String, Entry> forms(String server, String form) {
        Map<String, Map<String, Entry>> s = STORE.get(server);
        if (s == null) {
            STORE.put(server, s = new HashMap<String, Map<String, Entry>>());
            String file = System.getProperty("arsys.data");
            if (file != null) {
                try {
                    load(server, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                } catch (java.io.IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        Map<String, Entry> f = s.get(form);
        if (f == null) s.put(form, f = new LinkedHashMap<String, Entry>());
        return f;
    }

    public void login() throws ARException {
        if (server == null || server.isEmpty()) throw new ARException(90, "Cannot establish a network connection to the AR System server");
        lastStatus = new ArrayList<StatusInfo>();
        for (Entry e : forms(server, "User").values()) {
            if (user != null && user.equals(String.valueOf(e.get(101)))) {
                if (password == null || !password.equals(String.valueOf(e.get(102)))) throw new ARException(623, "Authentication failed");
                loggedIn = true;
                return;
            }
        }
        lastStatus.add(new StatusInfo(59, "User is currently connected as a guest user"));
        loggedIn = true;
    }

    public void logout() {
        loggedIn = false;
    }

    public List<StatusInfo> getLastStatus() {
        return lastStatus;
    }

    /**
     * The form name is ignored here and the qualification is parsed on its own, whereas the AR
     * System API resolves the field names in it against that form's definition on the server.
     */
    public QualifierInfo parseQualification(String form, String qualification) throws ARException {
        return QualifierInfo.parse(qualification);
    }

    private Map<String, Entry> form(String form) throws ARException {
        if (!loggedIn) throw new ARException(90, "Not logged in");
        return forms(server, form);
    }

    static Entry copy(Entry e, int[] fieldIds) {
        Entry c = new Entry();
        c.setEntryId(e.getEntryId());
        if (fieldIds == null) c.putAll(e);
        else for (int id : fieldIds) if (e.containsKey(id)) c.put(id, e.get(id));
        return c;
    }

    /**
     * The sort list and useLocale are ignored in this stub, so matches come back in store order,
     * whereas the AR System API orders them by the given sort list.
     */
    public List<Entry> getListEntryObjects(String form, QualifierInfo qual, int first, int max, Object sortList,
                                           int[] fieldIds, boolean useLocale, OutputInteger nMatches) throws ARException {
        List<Entry> all = new ArrayList<Entry>();
        for (Entry e : form(form).values()) if (qual == null || qual.matches(e)) all.add(e);
        if (nMatches != null) nMatches.setValue(all.size());
        List<Entry> page = new ArrayList<Entry>();
        for (int i = first; i < all.size() && (max <= 0 || i < first + max); i++) page.add(copy(all.get(i), fieldIds));
        return page;
    }

    /** The entries with these entry ids (ids not found are skipped). */
    public List<Entry> getListEntryObjects(String form, List<String> entryIds, int[] fieldIds) throws ARException {
        List<Entry> list = new ArrayList<Entry>();
        for (String id : entryIds) {
            Entry e = form(form).get(id);
            if (e != null) list.add(copy(e, fieldIds));
        }
        return list;
    }

    public Entry getEntry(String form, String entryId, int[] fieldIds) throws ARException {
        Entry e = form(form).get(entryId);
        if (e == null) throw new ARException(302, "Entry does not exist in database");
        return copy(e, fieldIds);
    }

    public synchronized String createEntry(String form, Entry entry) throws ARException {
        String id = String.format("%015d", ++nextId);
        Entry e = new Entry();
        e.putAll(entry);
        e.put(1, new Value(id));
        e.setEntryId(id);
        form(form).put(id, e);
        return id;
    }

    /**
     * The timestamp and option are ignored here, whereas the AR System API can use the timestamp
     * to refuse the change when the entry was modified after it was read.
     */
    public void setEntry(String form, String entryId, Entry entry, Object timestamp, int option) throws ARException {
        Entry e = form(form).get(entryId);
        if (e == null) throw new ARException(302, "Entry does not exist in database");
        e.putAll(entry);
    }

    public void deleteEntry(String form, String entryId, int option) throws ARException {
        if (form(form).remove(entryId) == null) throw new ARException(302, "Entry does not exist in database");
    }
}
