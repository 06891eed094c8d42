// Stand-in for the ERP application-server client jar (psjoa.jar): a session over an in-memory
// application server whose component interfaces, their records and the operator logins come from the
// JSON file the server path names ("file:PATH:PORT"); saves are written back to that file.
package psft.pt8.joa;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Session implements ISession {

    JSONObject data;
    File file;
    Map<String, Object> records;
    final Messages messages = new Messages();

    /**
     * Only a server string starting with file: works, and the version and token are ignored; the
     * real client reaches an application server over the network and can log in with a token
     * instead of a password.
     */
    public boolean connect(long version, String server, String user, String password, byte[] token) {
        messages.deleteAll();
        String path = server == null ? "" : server.replaceFirst(":[^:]*$", "");
        if (!path.startsWith("file:")) {
            return message(0, 0, "Network Error: no application server at " + server);
        }
        try {
            file = new File(path.substring(5));
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return message(0, 0, "Network Error: cannot read " + path + ": " + e.getMessage());
        }
        String expected = data.optJSONObject("operators") == null ? null : data.getJSONObject("operators").optString(String.valueOf(user), null);
        if (expected == null || !expected.equals(password)) {
            data = null;
            return message(0, 0, "Invalid user ID or password for " + user);
        }
        records = data.getJSONObject("records").toMap();
        return true;
    }

    public boolean connectS(long version, String server, String user, String password, byte[] token, String domainPassword) {
        if (!connect(version, server, user, password, token)) {
            return false;
        }
        if (!data.optString("domainPassword", "").equals(domainPassword)) {
            data = null;
            return message(0, 0, "Invalid domain connection password");
        }
        return true;
    }

    public boolean disconnect() {
        data = null;
        return true;
    }

    public boolean getErrorPending() {
        return !messages.list.isEmpty();
    }

    /**
     * Always false in this stub, whereas the real session reports whether warning messages are
     * pending.
     */
    public boolean getWarningPending() {
        return false;
    }

    public IPSMessageCollection getPSMessages() {
        return messages;
    }

    public Object getCompIntfc(String name) {
        if (data == null) {
            message(0, 0, "Invalid Session: not connected");
            return null;
        }
        JSONObject def = data.getJSONObject("componentInterfaces").optJSONObject(name);
        if (def == null) {
            message(0, 0, "Component interface " + name + " does not exist");
            return null;
        }
        return new CompIntfc(this, def);
    }

    boolean message(long set, long number, String text) {
        messages.list.add(new Message(set, number, text));
        return false;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> records(String name) {
        return (List<Map<String, Object>>) records.computeIfAbsent(name, k -> new ArrayList<Object>());
    }

    void write() {
        try {
            data.put("records", new JSONObject(records));
            Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            message(0, 0, "Cannot write " + file + ": " + e.getMessage());
        }
    }

    public static class Messages implements IPSMessageCollection {
        final List<IPSMessage> list = new ArrayList<IPSMessage>();

        public long getCount() {
            return list.size();
        }

        public IPSMessage item(long index) {
            return index >= 0 && index < list.size() ? list.get((int) index) : null;
        }

        public boolean deleteAll() {
            list.clear();
            return true;
        }
    }

    public static class Message implements IPSMessage {
        final long set, number;
        final String text;

        Message(long set, long number, String text) {
            this.set = set;
            this.number = number;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public long getMessageSetNumber() {
            return set;
        }

        public long getMessageNumber() {
            return number;
        }
    }

    static Map<String, Object> copy(Map<String, Object> row) {
        return new HashMap<String, Object>(new JSONObject(row).toMap());
    }
}
