/*
 * Connects a provisioning framework to a UNIX host by running shell commands over an SSH session
 * and parsing their text output. Every operation resolves its command line through CommandBuilder,
 * with m_defaultCommandInfo as fallback, and hands it to run, which turns a non-zero exit status
 * into an exception. Group reads grep one row of the group file and split it by the DEF_* field
 * lists; aggregation takes names from the first field of the passwd or group file and reads each
 * in turn, caching them in accounts or groups. Writes turn items into command options, merge Add
 * and Remove changes with the current host value, and return the object read back. Hook methods
 * return defaults that subclasses replace.
 */
package eldevan.connector.unix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 * Base of the UNIX connectors: runs shell commands over SSH (SshCommunicator) built by CommandBuilder from
 * the command of each operation (an application setting of the operation's name, else the connector's
 * default). It tests the connection and does all provisioning; it reads the passwd, shadow, group and
 * user_attr files of System V style hosts, which subclasses override where the host differs.
 */
public class UnixConnector extends AbstractConnector {

    public static final String UNIX_ACCOUNT_DUMP_FILE = "/tmp/unix_accounts.dump";
    public static final String UNIX_GROUP_DUMP_FILE = "/tmp/unix_groups.dump";
    public static final String UNIX_LASTUPDATE_DUMP_FILE = "/tmp/unix_lastupdate.dump";
    public static final String UNIX_LASTLOGIN_DUMP_FILE = "/tmp/unix_lastlogin.dump";
    public static final String UNIX_GET_GROUP = "get.group";

    /** Field names of /etc/passwd, /etc/group, /etc/shadow and user_attr rows. */
    protected List<String> DEF_PWD_DB_FORMAT = Collections.unmodifiableList(Arrays.asList("username", "password", "uid", "primgrp", "comment", "home", "shell"));
    protected List<String> DEF_GROUP_DB_FORMAT = Collections.unmodifiableList(Arrays.asList("groupname", "password", "groupid", "memberlist"));
    /**
     * Index 1, "password", is the field getAccountStatus checks for the locked marker.
     */
    protected String[] DEF_SHADOW_DB_FORMAT = { "username", "password", "pwdlastchg", "pwdminage", "pwdmaxage", "pwdwarn", "inactive", "expire" };
    protected List<String> DEF_USER_ATTR_DB_FORMAT = Collections.unmodifiableList(Arrays.asList("username", "qualifier", "res1", "res2", "attr"));
    /**
     * Read when loadDefaultInfo builds the get.oldaccountval command, so a different path must be
     * set before that call.
     */
    protected String USER_ATTR_FILE_DEF_UNIX_PATH = "/etc/user_attr";

    protected Log m_log;
    protected SshCommunicator m_objSshComm;
    /**
     * Empty until loadDefaultInfo runs; until then every operation needs its command in the
     * application settings, or CommandBuilder throws.
     */
    protected Map<String, Object> m_defaultCommandInfo = new HashMap<String, Object>();
    /**
     * Keyed by user name in passwd file order; cleared and refilled by each account iteration.
     */
    protected Map<String, Map<String, Object>> accounts = new LinkedHashMap<String, Map<String, Object>>();
    /**
     * Keyed by group name in group file order; cleared and refilled by each group iteration.
     */
    protected Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
    /** User name to last login text, filled by buildLastLoginLookup. */
    protected Map<String, String> acctLastLoginMap;
    /** Non-comment lines of the sudoers file, filled by initSudoCommandCache. */
    private List<String> sudoLines;

    public UnixConnector(Log log) {
        super();
        m_log = log;
        m_objSshComm = new SshCommunicator();
    }

    public UnixConnector(ConnectorConfig config, Log log) {
        super(config, null);
        m_log = log;
        m_objSshComm = new SshCommunicator();
    }

    ////////////////////////////////////////////////////////////////////
    // Session and commands
    ////////////////////////////////////////////////////////////////////

    protected void unixLogin() {
        // init runs on every login so the communicator always has the current config; login does
        // nothing when a session is already connected.
        m_objSshComm.init(m_log, config);
        m_objSshComm.login();
    }

    protected void unixLogoff() {
        m_objSshComm.logoff();
    }

    @Override
    public void close() {
        unixLogoff();
    }

    /** Runs the command; a non-zero exit status throws with its output. */
    protected String run(String command) {
        // The communicator keeps only the last run's status, so it is read right after the run and
        // before any other command.
        m_objSshComm.setCommand(command);
        String output = m_objSshComm.sshCommandExecute();
        String status = m_objSshComm.getShellExecutionStatus();
        if (!"0".equals(status))
            throw new InvalidResponseException("Command failed. Status: " + status + ". Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - " + command, null);
        return output;
    }

    protected void removeFile(String path) {
        // The status is not checked here; rm -f exits 0 for a missing file, and the leading
        // backslash keeps a shell alias from replacing rm.
        m_objSshComm.setCommand(new CommandBuilder("remove.remotefile", config, m_log, m_defaultCommandInfo).buildCommand(path).getCommandString());
        m_objSshComm.sshCommandExecute();
    }

    /** The default commands of System V style hosts (passwd, shadow, group files; useradd family). */
    protected void loadDefaultInfo(String className) {
        // Keyed by operation; the grep commands get their search text as the quoted native
        // identifier that CommandBuilder appends last, e.g. cat /etc/group | grep '^staff:'.
        Map<String, String> names = new HashMap<String, String>();
        names.put("testconnection", "echo 'TestConnection'");
        names.put("aggregate.account", "cat /etc/passwd");
        names.put("aggregate.group", "cat /etc/group");
        names.put("create.account", "useradd");
        names.put("modify.account", "usermod");
        names.put("delete.account", "userdel");
        names.put("create.group", "groupadd");
        names.put("modify.group", "groupmod");
        names.put("delete.group", "groupdel");
        names.put("change.password", "passwd");
        names.put("changepassword.resetmode", "passwd -f");
        names.put("enable.account", "passwd -u");
        names.put("disable.account", "passwd -l");
        names.put("unlock.account", "passwd -u");
        names.put("get.userpwdrow", "cat /etc/passwd | grep");
        names.put("get.usershadowrow", "cat /etc/shadow | grep");
        names.put("get.oldaccountval", "cat " + USER_ATTR_FILE_DEF_UNIX_PATH + " | grep");
        names.put("get.oldaccountgroups", "groups");
        names.put("get.RemoteDate", "date '+%m/%d/%Y %H:%M:%S'");
        names.put("get.AllowedLoginRetries", "cat /etc/default/login | grep RETRIES");
        names.put("get.loginRetrySetting", "cat /etc/security/policy.conf | grep LOCK_AFTER_RETRIES");
        names.put(UNIX_GET_GROUP, "cat /etc/group | grep");
        names.put("remove.remotefile", "\\rm -f");
        // Prints only lines whose first character is not #, which drops comment and empty lines.
        names.put("sudoUserCommand", "awk '/^[^#]/' /etc/sudoers");
        Map<String, Object> info = new HashMap<String, Object>();
        // Used by useradd and usermod: an item comment "Build user" becomes -c 'Build user'.
        Map<String, String> userFlags = new HashMap<String, String>();
        userFlags.put("comment", "-c");
        userFlags.put("home", "-d");
        userFlags.put("shell", "-s");
        userFlags.put("uid", "-u");
        userFlags.put("primgrp", "-g");
        userFlags.put("groups", "-G");
        // Keyed by command text, not operation, because CommandBuilder and hasFlags look flags up
        // by the resolved command; a configured command such as /usr/sbin/useradd matches no entry
        // and gets no flags.
        info.put("useradd", Collections.singletonMap("flags", userFlags));
        info.put("usermod", Collections.singletonMap("flags", userFlags));
        Map<String, String> groupFlags = Collections.singletonMap("groupid", "-g");
        info.put("groupadd", Collections.singletonMap("flags", groupFlags));
        info.put("groupmod", Collections.singletonMap("flags", groupFlags));
        // The only userdel flag; delete adds it when the removehome option is true.
        info.put("userdel", Collections.singletonMap("flags", Collections.singletonMap("removehome", "-r")));
        m_defaultCommandInfo.put("commandNames", names);
        m_defaultCommandInfo.put("commandInfo", info);
    }

    ////////////////////////////////////////////////////////////////////
    // Test and read
    ////////////////////////////////////////////////////////////////////

    /** Logs in and runs the test command, whose output must hold the command's expected success text. */
    @Override
    @SuppressWarnings("unchecked")
    public void testConnection() {
        unixLogin();
        CommandBuilder cmdObj = new CommandBuilder("testconnection", config, m_log, m_defaultCommandInfo);
        String command = cmdObj.buildCommand().getCommandString();
        String output = run(command);
        // Info is looked up by command text; the entries loadDefaultInfo makes hold only flags, so
        // with them expected stays null and only run's exit status check applies.
        Map<String, Map<String, Object>> info = (Map<String, Map<String, Object>>) m_defaultCommandInfo.get("commandInfo");
        Map<String, String> exitsts = (info != null && info.get(command) != null) ? (Map<String, String>) info.get(command).get("exitsts") : null;
        String expected = exitsts != null ? exitsts.get("Success") : null;
        if (expected != null && (output == null || !output.contains(expected)))
            throw new ConnectionFailedException("Test connection failed. Output: " + output, "The command " + command + " should print " + expected, null);
    }

    /** The accounts or groups named in the first field of the passwd or group file, each read in full (no filter). */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {
        unixLogin();
        boolean account = TYPE_ACCOUNT.equals(objectType);
        // The output is the whole passwd or group file; run throws if it cannot be read.
        String output = run(new CommandBuilder(account ? "aggregate.account" : "aggregate.group", config, m_log, m_defaultCommandInfo).buildCommand().getCommandString());
        // Only accounts get last login data, and only when the schema asks for it.
        if (account && schema != null && schema.getAttributeNames().contains("lastLogin"))
            buildLastLoginLookup();
        // Runs for accounts and groups alike; once filled, sudoLines stays set, so later
        // iterations still add sudo commands from the rules read then.
        if (schema != null && schema.getAttributeNames().contains("sudoCommands"))
            initSudoCommandCache();
        Map<String, Map<String, Object>> objects = account ? accounts : groups;
        // Clearing first means the cache holds only what this pass read.
        objects.clear();
        for (String line : output.split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // The name is the text before the first colon, or the whole line without one, e.g.
            // "staff::10:alice,bob" gives "staff".
            String name = line.substring(0, line.indexOf(':') < 0 ? line.length() : line.indexOf(':')).trim();
            Map<String, Object> obj = account ? read(name) : readGroup(name);
            if (account && acctLastLoginMap != null && acctLastLoginMap.containsKey(name))
                obj.put("lastLogin", acctLastLoginMap.get(name));
            if (sudoLines != null)
                populateSudoCommands(account ? name : "%" + name, obj);
            objects.put(name, obj);
        }
        // Returns an iterator over a copy, so a later iteration clearing the cache does not
        // disturb a caller still iterating.
        return new ArrayList<Map<String, Object>>(objects.values()).iterator();
    }

    /** A group row of the group file: its fields by DEF_GROUP_DB_FORMAT, the member list as a list. */
    public Map<String, Object> readGroup(String nativeIdentifier) {
        unixLogin();
        // The pattern '^name:' is anchored at line start and ends at the colon, so "staff" does
        // not match a row for "staffing".
        Command cmd = new CommandBuilder(UNIX_GET_GROUP, config, m_log, m_defaultCommandInfo).buildCommand("^" + nativeIdentifier + ":");
        m_objSshComm.setCommand(cmd.getCommandString());
        // Runs without run() because grep exits with 1 when no line matches, which means not found
        // rather than a failed command.
        String output = m_objSshComm.sshCommandExecute();
        String status = m_objSshComm.getShellExecutionStatus();
        if ("1".equals(status) || (output != null && output.isEmpty()))
            throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
        if (!"0".equals(status))
            throw new InvalidResponseException("Command failed. Cannot collect group's attribute information. Status: " + status + ". Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
        // Uses the first matching row only; the -1 limit keeps trailing empty fields, so
        // "staff::10:" still yields four fields.
        String[] fields = output.split("\n")[0].split(":", -1);
        Map<String, Object> attMap = new HashMap<String, Object>();
        for (int i = 0; i < fields.length && i < DEF_GROUP_DB_FORMAT.size(); i++) {
            String key = DEF_GROUP_DB_FORMAT.get(i);
            // Index 3 is the member list, stored as a list and left out when empty; index 1, the
            // password, is never stored. E.g. "staff:x:10:alice,bob" gives groupname staff,
            // groupid 10, memberlist [alice, bob].
            if (i == 3) {
                if (!fields[i].isEmpty()) attMap.put(key, new ArrayList<String>(Arrays.asList(fields[i].split(","))));
            } else if (i != 1) {
                attMap.put(key, fields[i]);
            }
        }
        // The identity attribute also gets the group name, under the schema's own attribute name.
        if (schema != null && schema.getIdentityAttribute() != null)
            attMap.put(schema.getIdentityAttribute(), fields[0]);
        return attMap;
    }

    /** The value of an attribute as the host has it now, for merging adds and removes. */
    public String getOldAccountAttributeValue(String userName, String key, Boolean account) {
        // account must not be null, as it is unboxed; returns null when the object lacks the
        // attribute, and lists come back comma-joined.
        Map<String, Object> current = account ? read(userName) : readGroup(userName);
        return convertValue(current.get(key));
    }

    /** Parses a user_attr row (user:qualifier:res1:res2:key=v1,v2;key=v) to {user: {key: [values]}}. */
    protected Map<String, Object> getExtendedAttributeList(String line) {
        Map<String, Object> result = new HashMap<String, Object>();
        String[] fields = line.trim().split(":", -1);
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The attr field is index 4; a row with fewer fields yields an empty attribute map.
        int attrIndex = DEF_USER_ATTR_DB_FORMAT.indexOf("attr");
        if (fields.length > attrIndex) {
            for (String pair : fields[attrIndex].split(";")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or starting with '=' are skipped. E.g.
                // "alice::::roles=admin,dev;profiles=All" gives {alice: {roles: [admin, dev],
                // profiles: [All]}}.
                if (eq > 0)
                    attrs.put(pair.substring(0, eq).trim(), new ArrayList<String>(Arrays.asList(pair.substring(eq + 1).split(","))));
            }
        }
        result.put(fields[0], attrs);
        return result;
    }

    /** A value as command text: lists joined with commas. */
    protected String convertValue(Object value) {
        // Keeps null as null, unlike join, which gives "" for null, so callers can tell an absent
        // value from an empty one.
        if (value == null) return null;
        return CommandBuilder.join(value);
    }

    /** Reads what the host reports about itself that reading an account needs; nothing on this host type. */
    public void getSystemInformation() {
    }

    /** Disabled when the shadow password is locked (*LK*); lock state needs host-specific data. */
    public AccountStatus getAccountStatus(Map<String, String> shadowAttributes, Map<String, Object> userAttributes, String userName) {
        AccountStatus status = new AccountStatus();
        // Without shadow data the account counts as enabled; the lock status is never set here and
        // stays false.
        String pwd = shadowAttributes != null ? shadowAttributes.get(DEF_SHADOW_DB_FORMAT[1]) : null;
        // E.g. a password field "*LK*abc" marks the account disabled.
        status.setDisableStatus(pwd != null && pwd.startsWith("*LK*"));
        return status;
    }

    /** Last login times for all accounts; this host type offers no listing of them. */
    protected void buildLastLoginLookup() {
        // Leaving the map null makes iterate add no lastLogin; a subclass fills it keyed by user
        // name.
        acctLastLoginMap = null;
    }

    /** Reads the sudoers rules once for populateSudoCommands. */
    protected void initSudoCommandCache() {
        // run throws on a non-zero status, e.g. when the sudoers file cannot be read.
        String output = run(new CommandBuilder("sudoUserCommand", config, m_log, m_defaultCommandInfo).buildCommand().getCommandString());
        sudoLines = new ArrayList<String>(Arrays.asList(output.split("\n")));
    }

    /** Puts the commands the sudoers rules give the user (or %group) under "sudoCommands". */
    protected void populateSudoCommands(String name, Map<String, Object> attMap) {
        if (sudoLines == null) initSudoCommandCache();
        List<String> commands = new ArrayList<String>();
        for (String line : sudoLines) {
            // The first whitespace-separated token is the user or %group; the rest is the rule.
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2 || !parts[0].equals(name)) continue;
            String rule = parts[1];
            // Commands start after the first ')' or, failing that, after the first '='; with
            // neither, indexOf gives -1 and the whole rule is used. E.g. "ALL=(ALL) /bin/ls,
            // /bin/cat" gives [/bin/ls, /bin/cat].
            int start = rule.indexOf(')') >= 0 ? rule.indexOf(')') + 1 : rule.indexOf('=') + 1;
            for (String c : rule.substring(start).split(","))
                if (!c.trim().isEmpty()) commands.add(c.trim());
        }
        // Several matching lines add to one list; with no match the attribute is left out.
        if (!commands.isEmpty()) attMap.put("sudoCommands", commands);
    }

    ////////////////////////////////////////////////////////////////////
    // Provisioning
    ////////////////////////////////////////////////////////////////////

    private String type() {
        // Suffix of the operation keys, e.g. "create.account" or "modify.group".
        return TYPE_ACCOUNT.equals(objectType) ? "account" : "group";
    }

    /** The items as command attributes; with a command that takes flags, only the attributes it has a flag for. */
    private Map<String, Object> attributes(CommandBuilder cmdObj, String command, List<Item> items) {
        // Linked so options appear on the command line in item order.
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        if (items == null) return attrs;
        boolean flagged = hasFlags(command);
        String identity = getIdentityAttribute();
        for (Item item : items) {
            String name = item.getName();
            // Names starting with * carry special values such as *password*, and the identity
            // attribute travels as the native identifier, so neither becomes an option.
            if (name.startsWith("*") || name.equals(identity)) continue;
            // When the command has no flag map, every attribute is passed as name=value instead.
            if (flagged && cmdObj.getFlag(name) == null) {
                if (m_log != null) m_log.warn("The command " + command + " takes no " + name + "; it is left out.");
                continue;
            }
            attrs.put(name, item.getValue());
        }
        return attrs;
    }

    @SuppressWarnings("unchecked")
    private boolean hasFlags(String command) {
        // Looked up by command text, matching the keys loadDefaultInfo uses.
        Map<String, Map<String, Object>> info = (Map<String, Map<String, Object>>) m_defaultCommandInfo.get("commandInfo");
        return info != null && info.get(command) != null && info.get(command).get("flags") != null;
    }

    private String commandName(String operation) {
        // Builds with no arguments, so the result is the bare command text, the key hasFlags
        // needs.
        return new CommandBuilder(operation, config, m_log, m_defaultCommandInfo).buildCommand().getCommandString();
    }

    @Override
    public Result create(String nativeIdentifier, List<Item> items) {
        unixLogin();
        String operation = "create." + type();
        CommandBuilder cmdObj = new CommandBuilder(operation, config, m_log, m_defaultCommandInfo);
        // The object is created first; the password, if any, is set on it afterwards.
        run(cmdObj.buildCommand(nativeIdentifier, attributes(cmdObj, commandName(operation), items), null).getCommandString());
        Result result = new Result(Result.Status.Committed);
        // The removal works on a copy, so the caller's list keeps its password item.
        Item pwd = items != null ? Item.remove(new ArrayList<Item>(items), "*password*") : null;
        // Only accounts get a password; a null expiration makes setPassword use permanent mode.
        if (pwd != null && TYPE_ACCOUNT.equals(objectType))
            setPassword(nativeIdentifier, pwd.getString(), null, null, null);
        result.setObject(TYPE_ACCOUNT.equals(objectType) ? read(nativeIdentifier) : readGroup(nativeIdentifier));
        return result;
    }

    /** Set replaces a value; the Adds and Removes of one attribute merge, in order, with the value the host has now. */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) {
        unixLogin();
        boolean account = TYPE_ACCOUNT.equals(objectType);
        List<Item> merged = new ArrayList<Item>();
        Map<String, List<String>> lists = new HashMap<String, List<String>>();
        // items must not be null. Each attribute's Adds and Removes collapse into one Set item
        // placed where its first Add or Remove was.
        for (Item item : items) {
            if (item.getOperation() == Item.Operation.Add || item.getOperation() == Item.Operation.Remove) {
                List<String> values = lists.get(item.getName());
                if (values == null) {
                    // The host value is fetched once per attribute and split on commas.
                    String old = getOldAccountAttributeValue(nativeIdentifier, item.getName(), account);
                    values = new ArrayList<String>();
                    if (old != null && !old.trim().isEmpty())
                        for (String v : old.split(",")) values.add(v.trim());
                    lists.put(item.getName(), values);
                    // The Set item holds the same list that the following loop edits.
                    merged.add(new Item(item.getName(), Item.Operation.Set, values));
                }
                Collection<?> change = item.getValue() instanceof Collection ? (Collection<?>) item.getValue() : Collections.singletonList(item.getValue());
                for (Object v : change) {
                    // Removing before adding keeps each value once and moves an added value to the
                    // end. E.g. host "a,b", Add b, Remove a: [a,b] becomes [a,b], then [b].
                    values.remove(String.valueOf(v));
                    if (item.getOperation() == Item.Operation.Add) values.add(String.valueOf(v));
                }
            } else {
                // A Set item for an attribute that also has Adds is kept too; in the attribute map
                // the later of the two wins.
                merged.add(item);
            }
        }
        String operation = "modify." + type();
        CommandBuilder cmdObj = new CommandBuilder(operation, config, m_log, m_defaultCommandInfo);
        Map<String, Object> attrs = attributes(cmdObj, commandName(operation), merged);
        // No command runs when nothing is left, e.g. when only *password* items were given, yet
        // the object is still read back.
        if (!attrs.isEmpty())
            run(cmdObj.buildCommand(nativeIdentifier, attrs, null).getCommandString());
        Result result = new Result(Result.Status.Committed);
        result.setObject(account ? read(nativeIdentifier) : readGroup(nativeIdentifier));
        return result;
    }

    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) {
        unixLogin();
        // The read result is discarded; it runs so a missing object stops the delete before the
        // command, and readGroup throws ObjectNotFoundException for a missing group.
        if (TYPE_ACCOUNT.equals(objectType)) read(nativeIdentifier);
        else readGroup(nativeIdentifier);
        CommandBuilder cmdObj = new CommandBuilder("delete." + type(), config, m_log, m_defaultCommandInfo);
        String command = cmdObj.buildCommand(nativeIdentifier).getCommandString();
        // The option counts when its text is "true" in any case, and only when the command has the
        // flag, giving e.g. userdel -r 'alice'.
        if (options != null && Boolean.parseBoolean(String.valueOf(options.get("removehome"))) && cmdObj.getFlag("removehome") != null)
            command = cmdObj.buildCommand().getCommandString() + " " + cmdObj.getFlag("removehome") + " " + CommandBuilder.quote(nativeIdentifier);
        run(command);
        return new Result(Result.Status.Committed);
    }

    private Result accountCommand(String operation, String nativeIdentifier) {
        unixLogin();
        // Reads before the command so a missing account stops it, then reads again for the result.
        read(nativeIdentifier);
        run(new CommandBuilder(operation, config, m_log, m_defaultCommandInfo).buildCommand(nativeIdentifier).getCommandString());
        Result result = new Result(Result.Status.Committed);
        result.setObject(read(nativeIdentifier));
        return result;
    }

    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options) {
        return accountCommand("enable.account", nativeIdentifier);
    }

    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options) {
        return accountCommand("disable.account", nativeIdentifier);
    }

    @Override
    public Result unlock(String nativeIdentifier, Map<String, Object> options) {
        return accountCommand("unlock.account", nativeIdentifier);
    }

    /**
     * Pipes the new password to the password command; an expiration now or before puts the password in
     * reset mode (the user must change it), else it is made permanent.
     */
    @Override
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
        unixLogin();
        Command cmd = new CommandBuilder("change.password", config, m_log, m_defaultCommandInfo).buildCommand(nativeIdentifier);
        // Feeds the password to the command's standard input; a null password is sent as an empty
        // string. E.g. echo 'pw' | passwd 'alice'.
        run("echo " + CommandBuilder.quote(newPassword == null ? "" : newPassword) + " | " + cmd.getCommandString());
        // An expiration now or in the past means reset mode; null or a future date means permanent
        // mode.
        if (expiration != null && !expiration.after(new Date()))
            setPasswordInResetMode(nativeIdentifier);
        else
            setPasswordPermanentMode(nativeIdentifier);
        return new Result(Result.Status.Committed);
    }

    protected void setPasswordInResetMode(String nativeIdentifier) {
        // With the default command this runs passwd -f on the user.
        run(new CommandBuilder("changepassword.resetmode", config, m_log, m_defaultCommandInfo).buildCommand(nativeIdentifier).getCommandString());
    }

    /** A password the administrator sets stays as it is on this host type. */
    public void setPasswordPermanentMode(String userName) {
    }
}
