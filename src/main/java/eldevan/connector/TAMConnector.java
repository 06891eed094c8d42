/*
 * Maps account and group operations onto a policy server through the PDAdmin, PDUser, PDGroup,
 * PDAcl and PDSSOCred admin API. Each operation starts with CreateContext, which rereads admin
 * credentials, domain and config_url, initializes PDAdmin and opens a PDContext, and callers pair
 * it with PDAdmin.shutdown. Aggregation is paged: the first page call lists names into a backlog,
 * getAccounts or getGroups turn up to 250 of them per call into attribute maps, and PagingIterator
 * pulls further pages through IterateNextPage. Partition statements parsed in iterate narrow the
 * user listing. AMExceptions turns PDException messages into exceptions and sets shudRetry, which
 * write operations report as Retry.
 */
package eldevan.connector;

import com.tivoli.pd.jadmin.PDAcl;
import com.tivoli.pd.jadmin.PDAclEntryGroup;
import com.tivoli.pd.jadmin.PDAclEntryUser;
import com.tivoli.pd.jadmin.PDAdmin;
import com.tivoli.pd.jadmin.PDGroup;
import com.tivoli.pd.jadmin.PDSSOCred;
import com.tivoli.pd.jadmin.PDUser;
import com.tivoli.pd.jazn.PDAuthorizationContext;
import com.tivoli.pd.jazn.PDLoginModule;
import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessage;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRgyGroupName;
import com.tivoli.pd.jutil.PDRgyUserName;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import connector.common.Util;
import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Result;
import eldevan.Schema;

/**
 * The TAMConnector provides integration with the IBM Tivoli Access Manager
 * product. Using the TAMConnector, its possible to create and manage Users and
 * Groups within the TAM server. The connector can manage the following
 * operations:
 *
 * <br><br> <b>create</b>In the AbstractConnector class
 * <br><br> <b>disable</b>In the AbstractConnector class
 * <br><br> <b>enable</b>In the AbstractConnector class
 * <br><br> <b>setPassword</b>In the AbstractConnector class
 * <br><br> <b>read</b>In the AbstractConnector class
 * <br><br> <b>update</b>In the AbstractConnector class
 * <br><br> <b>delete</b>In the AbstractConnector class
 * <br><br> <b>iterate</b>In the AbstractConnector class
 * <br><br> <b>authenticate</b>In the AbstractConnector class
 */
public class TAMConnector extends AbstractConnector {

    /**
     * Admin login name, password and domain; CreateContext overwrites them from admin_name,
     * admin_password and domain on each call, and an unset domain becomes "Default".
     */
    private String admin;
    private String adminPassword;
    private String domain;
    /**
     * Iterator over the current page of object maps. iterate and IterateNextPage replace it, and
     * PagingIterator reads, advances and removes through this field directly, so whichever page is
     * stored here is what the caller sees next.
     */
    private Iterator<Map<String, Object>> it = null;
    private String str = "";
    private Locale locale = new Locale("ENGLISH", "US");
    private URL configURL = null;
    /**
     * Message collection passed to every PD call in this class. processMsgs logs and clears it, so
     * messages from one call are not reported again after the next.
     */
    PDMessages msgs = new PDMessages();
    /**
     * Set by AMExceptions when the server cannot be contacted, cleared by CreateContext at the start
     * of each call. create, update, delete, enable, disable and setPassword then answer
     * Result.Status.Retry instead of throwing.
     */
    private Boolean shudRetry = false;
    public static final String PROGRAM_NAME = "IdentityIQ";
    /**
     * Attribute names used both as schema attribute names when reading and as item names or map
     * keys when creating and updating, so read-side and write-side code compare against the same
     * constants.
     */
    public static final String ATTR_USER_ID = "userid";
    public static final String ATTR_ACL_MEMBERSHIP = "aclpermissions";
    public static final String ATTR_FIRST_NAME = "first_name";
    public static final String ATTR_LAST_NAME = "last_name";
    public static final String ATTR_REGISTRYUID = "registryUID";
    public static final String ATTR_GROUPS = "groups";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_NOPWDPOLICY = "noPwdPolicy";
    public static final String ATTR_SYNCGSOCREDS = "syncGSOCreds";
    public static final String ATTR_SSO_USER = "ssoUser";
    public static final String ATTR_PASSWORD_VALID = "passwordvalid";
    public static final String ATTR_ACCOUNT_VALID = "accountValid";
    public static final String ATTR_GSOWEBCREDS = "gsoWebCreds";
    public static final String ATTR_GSOGROUPCREDS = "gsoGroupCreds";
    /**
     * Matched case-insensitively by update for a Set item that changes the password; create reads
     * the password from the "*password*" key instead.
     */
    public static final String ATTR_PASSWORD = "password";
    /**
     * When true in create's attributes, the user is imported from the registry through importUser
     * instead of being created with a password.
     */
    public static final String ATTR_IMPORT_FROM_REGISTRY = "importFromRegistry";
    public static final String ATTR_DEL_FROM_REGISTRY = "deleteFromRegistry";
    public static final String GROUP_ATTR_NAME = "name";
    /**
     * Item name in a group update whose value, a single String or a List, holds the user ids to
     * add to or remove from the group.
     */
    public static final String GROUP_ATTR_MEMBERS = "members";
    public static final String GROUP_ATTR_ACLMEMBERS = "ACLMembers";

    /**
     * Presents the paged aggregation as one iterator. Page data lives in the outer field it;
     * hasNext moves to a new page from IterateNextPage when the current one is drained, and
     * iteration ends once a page comes back empty, which getAccounts and getGroups return after
     * their backlog is used up.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {

        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        /**
         * The argument is not read; the outer field it is captured into itc at construction, while
         * hasNext, next and remove all go through the outer field, so they follow page
         * replacements.
         */
        public PagingIterator(Iterator<Map<String, Object>> it) {
            itc = TAMConnector.this.it;
        }

        /**
         * Example: with 600 users in the backlog, pages hold 250, 250 and 100 entries; after the
         * third is drained the next fetch returns an empty page and this returns false. Any
         * failure while fetching, whatever its cause, becomes a ConnectorException with a fixed
         * message, dropping the original.
         */
        public boolean hasNext() {
            try {
                if (!TAMConnector.this.it.hasNext()) {
                    TAMConnector.this.it = TAMConnector.this.IterateNextPage(null);
                    return TAMConnector.this.it.hasNext();
                } else {
                    return TAMConnector.this.it.hasNext();
                }
            } catch (Exception e) {
                throw new ConnectorException("Failed to Aggregate; please check network or Application attributes");
            }
        }

        /**
         * Each element is removed from its page as soon as it is read, so the page iterator holds
         * only entries not yet handed out.
         */
        public Map<String, Object> next() {
            obj = TAMConnector.this.it.next();
            if (obj != null) {
                remove();
            }
            return obj;
        }

        /**
         * Removes the last returned element from the current page iterator.
         */
        public void remove() {

            TAMConnector.this.it.remove();
        }
    }
    /**
     * Separator for GSO credential strings made of resource name, resource user and optional
     * password. CreateContext replaces it with gso_field_seperator when that is configured.
     * StringTokenizer treats each character of this string as a separate delimiter and skips empty
     * fields, so "app1::pw" with ":" yields the two fields "app1" and "pw".
     */
    public String GSO_FLD_SEPERATOR = ":";
    /**
     * partitionStatements names the configured list of statements, partitionStatement the
     * attribute holding one statement on a Partition, and OP_PARTITION the key under which
     * iterate(Partition) stores the partition for iterate(Filter).
     */
    public static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";
    public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";
    private static final String OP_PARTITION = "partition";

    public static final String CONFIG_PARTITION_MODE = "partitionMode";
    /**
     * Set to true by checkPartitionEnabled when partitionMode is true; nothing in this class sets
     * it back to false.
     */
    private boolean _partitionEnabled = false;

    /**
     * Holds the Partition passed to iterate(Partition) under OP_PARTITION; iterate(Filter) reads
     * it only when partitioning is enabled.
     */
    private HashMap<String, Object> _partitionMap = null;

    /**
     * Partition results that choose how getAccounts lists users: strArray holds Integer or
     * Character range values from a ranged statement, searchValue a single statement without a
     * dash. With both null the whole registry is listed.
     */
    String searchValue = null;
    ArrayList strArray = null;
    /**
     * checkPattern matches any string containing a letter; pattern, used with String.matches,
     * matches exactly one digit, so "7" matches and "12" does not.
     */
    String checkPattern = ".*[a-zA-Z].*";
    String pattern = "[0-9]";
    /**
     * Backlog of user names listed but not yet returned as maps; listing appends to it and each
     * page removes the names it returns. grpList plays the same role for groups.
     */
    ArrayList<Object> accntList = new ArrayList<Object>();
    /**
     * Result of the latest listUsers call, appended to accntList right after.
     */
    ArrayList accntList2 = null;
    ArrayList grpList = null;
    /**
     * Set once the listing step has run, so later page calls only drain the backlog instead of
     * listing again. iterate clears them, so each aggregation lists afresh.
     */
    private boolean userAggrinProgress = false;
    private boolean groupAggrinProgress = false;

    /*
     *  @exclude
     */
    public TAMConnector() throws Exception {
    }

    /*
     *  @exclude
     */
    public TAMConnector(ConnectorConfig config, Log log) {
        super(config, log);

    }

    /*
     * @exclude
     */
    public void close() {
    }

    /**
     * Reads the boolean partitionMode and raises _partitionEnabled when it is true. A failure to
     * read it is logged and leaves the flag as it was, and a false value does not clear an earlier
     * true.
     */
    public void checkPartitionEnabled(String objectType)
            throws ConnectorException {
        if (log.isInfoEnabled()) {
            log.info("TAMConnector :: configure() : START");
        }
        try {
            boolean partEnable = config.getBoolean(CONFIG_PARTITION_MODE);
            if (partEnable) {
                _partitionEnabled = true;
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception while configuring TAM", e);
            }
        }
        if (log.isInfoEnabled()) {

            log.info("TAMConnector :: configure() : END");
        }

    }

    /**
     * Builds the context used by authenticate from the file named by config_url. An unset
     * config_url, a missing file, a directory or any exception throws ConnectorException.
     */
    private PDAuthorizationContext getAuthorizationContext() throws ConnectorException {
        PDAuthorizationContext ctxt = null;

        // The loop body runs at most once: each pass either assigns ctxt or throws.
        while (ctxt == null) {
            try {
                // First, configure from local file if specified.

                String configFile_ = this.config
                        .getString("config_url");

                if ((configFile_ != null)) {
                    File cFile = new File(configFile_);

                    if (cFile.exists()) {
                        if (cFile.isFile()) {
                            // create the PDContainer

                            URL configURL = new URL("file:///" + configFile_);
                            ctxt = new PDAuthorizationContext(configURL);
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error("Specified configuration file is not a file.");
                            }
                            throw new ConnectorException("Specified configuration file is not a file.");
                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error("Specified configuration file does not exist.");
                        }
                        throw new ConnectorException("Specified configuration file does not exist.");
                    }
                } else {
                    throw new ConnectorException("No configuration file is specified in config_url.");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A ConnectorException thrown above passes through unchanged; any other exception
                // is wrapped with its message and cause, so callers see one exception type.
                throw e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException(e.getMessage(), e);
            }
        }
        return ctxt;
    }

    /**
     * Logs each pending message at debug level with its code and text, then empties the shared
     * collection so the next PD call starts without stale messages.
     */
    void processMsgs(PDMessages msgs) {
        Iterator i = msgs.listIterator();
        while (i.hasNext()) {
            PDMessage msg = (PDMessage) i.next();
            this.log.debug("Tivoli Access Manager Message: Code=" + msg.getMsgCode() + " Text=" + msg.getMsgText());
        }
        msgs.clear();
    }

    /**
     * Must run before any PD call in an operation: it clears shudRetry so a flag left by an
     * earlier call cannot turn this call's failure into Retry, rereads configuration, initializes
     * PDAdmin and opens a context. A PDException goes to AMExceptions, which throws when the
     * exception carries a message list; otherwise this returns null.
     */
    private PDContext CreateContext() throws Exception {
        String prog = "BranobexTAMConnector";
        shudRetry = false;
        admin = this.config.getString("admin_name");
        adminPassword = this.config.getString("admin_password");
        domain = this.config.getString("domain");
        // An unset gso_field_seperator keeps the value already in GSO_FLD_SEPERATOR, which is ":"
        // unless an earlier call changed it.
        String gsoSeperator = this.config.getString("gso_field_seperator");
        if (null != gsoSeperator) {
            GSO_FLD_SEPERATOR = gsoSeperator;
        }
        PDContext ctxt = null;

        if (domain == null) {
            domain = new String("Default");
        }

        if (log.isDebugEnabled()) {
            log.debug("Initializing PDAdmin...\n");
        }

        try {

            // First perform an initialize.
            PDAdmin.initialize(prog, msgs);
            // initialize reports through msgs; those messages are logged and cleared before the
            // context is built.
            processMsgs(msgs);

            // Configure a PDContext
            String configURLStr = new String(this.config
                    .getString("config_url"));
            // Stored in the field rather than a local, so configURL keeps the last built value
            // between calls.
            configURL = new URL("file:///" + configURLStr);
            if (log.isDebugEnabled()) {
                log.debug("Creating a context...\n");
            }

            // create the PDContext
            ctxt = new PDContext(Locale.getDefault(), admin,
                    adminPassword.toCharArray(), domain, configURL);

        } catch (PDException pd) {
            AMExceptions(pd);

        }
        return ctxt;

    }

    /**
     * <p>
     * Test the connection to the account source.
     * </p>
     */
    public void testConnection() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Before Testconnection");
            }
            PDContext ctxt = CreateContext();
            if (log.isDebugEnabled()) {
                log.debug("After AppsForYourDomainClient");
            }

            // Reaching this line means CreateContext produced a context; shutdown then ends the
            // admin session it opened. A PDException from shutdown is handled by the branch below
            // through AMExceptions.
            PDAdmin.shutdown(msgs);

        } catch (PDException e) {
            if (log.isErrorEnabled()) {
                log.error("Error for TestConnection", e);
            }

            AMExceptions(e); // calling AMExceptions method to check internal or external exception..

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error for TestConnection", e);

            }
            // Other failures, including the ConnectorException that AMExceptions throws from
            // inside CreateContext, end up here and are reported with the original message quoted.
            throw new ConnectorException("Test Connection failed with message : \""
                    + e.getMessage() + "\".  Please check the connection details.");
        }
    }

    /**
     * <p>
     * All connector features are reported as supported.
     * </p>
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Every value of Connector.Feature, whatever object type is asked about.
        return Arrays.asList(Connector.Feature.values());
    }

    /**
     * <p>
     * The list of supported object types includes:
     * </p>
     *
     * <ul>
     * <li>account</li>
     * <li>group</li>
     * </ul>
     *
     */
    public List<String> getSupportedObjectTypes() {
        // Supports users and groups
        List<String> types = super.getSupportedObjectTypes();
        // Appends both types to the list the superclass supplies.
        types.add("group");
        types.add("account");
        return types;
    }

    /**
     *
     * Returns the next page of up to 250 accounts from the Tivoli Access
     * Manager registry, keyed by user id.
     *
     */
    public Map<String, Map<String, Object>> getAccounts(Schema objSchema) throws Exception {
        // Create the client instance (authenticate)
        PDContext ctxt = CreateContext();
        // Compared with the exact string "true" when a single user fails to load.
        String continueOnError = this.config.getString("continueOnError");
        Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();

        try {

            // Listing happens once per aggregation. Without a partition every user is listed with
            // "*". With strArray there is one listUsers call per element: an Integer is used as
            // the exact filter, so 5 gives "5", and a Character gets "*" appended, so partition
            // "a-c" gives "a*", "b*" and "c*". Otherwise searchValue is used as given. Names
            // matched by more than one filter are appended more than once.
            if (userAggrinProgress == false) {

                if (strArray == null && searchValue == null) {
                    // Get the users in the directory
                    accntList2 = PDUser.listUsers(ctxt, "*", // name_filter
                            0, // sec_limit
                            false, // incl_attrs
                            msgs);
                    accntList.addAll(accntList2);
                } else if (strArray != null) {

                    for (Object str : strArray) {
                        if (str instanceof Integer) {
                            accntList2 = PDUser.listUsers(ctxt, str.toString(),
                                    0, // sec_limit
                                    false, // incl_attrs
                                    msgs);
                            accntList.addAll(accntList2);
                        } else {
                            String str1 = str.toString() + "*";
                            accntList2 = PDUser.listUsers(ctxt, str1, // name_filter
                                    0, // sec_limit
                                    false, // incl_attrs
                                    msgs);
                            accntList.addAll(accntList2);
                        }
                    }
                } else {

                    String str = searchValue;
                    accntList2 = PDUser.listUsers(ctxt, str, // name_filter
                            0, // sec_limit
                            false, // incl_attrs
                            msgs);
                    accntList.addAll(accntList2);

                }

                processMsgs(msgs);
                userAggrinProgress = true;

            }
            // A non-empty backlog yields a page; an empty one ends the aggregation with a shutdown
            // and an empty map, which stops PagingIterator.
            if (accntList.size() > 0) {
                Iterator itr = accntList.iterator();
                int count = 0;
                PDUser pdUser = null;
                // count grows only for users loaded without error, so a page holds up to 250
                // returned users; with 600 names the pages hold 250, 250 and 100.
                while (itr.hasNext() && count < 250) {
                    Map<String, Object> user = new HashMap<String, Object>();
                    String username = new String(itr.next().toString());

                    try {
                        // Each schema attribute is filled from the loaded user. String values are
                        // stored only when non-null and non-empty, while the boolean flags are
                        // stored whatever their value.
                        PDUser pduser = new PDUser(ctxt, username, msgs);
                        List<Schema.Attribute> attrList = objSchema.getAttributes();
                        Iterator<Schema.Attribute> iterator = attrList.iterator();
                        while (iterator.hasNext()) {
                            Schema.Attribute attr = iterator.next();
                            String attName = attr.getName();
                            Object result = null;

                            if (ATTR_USER_ID.equals(attName)
                                    && pduser.getId() != null && !pduser.getId().isEmpty()) {
                                user.put(ATTR_USER_ID, pduser.getId());

                            } else if (ATTR_FIRST_NAME.equals(attName)
                                    && pduser.getFirstName() != null
                                    && !pduser.getFirstName().isEmpty()) {
                                user.put(ATTR_FIRST_NAME,
                                        pduser.getFirstName());

                            } else if (ATTR_LAST_NAME.equals(attName)
                                    && pduser.getLastName() != null
                                    && !pduser.getLastName().isEmpty()) {
                                user.put(ATTR_LAST_NAME,
                                        pduser.getLastName());

                            } else if (ATTR_REGISTRYUID.equals(attName)
                                    && pduser.getRgyName() != null
                                    && !pduser.getRgyName().isEmpty()) {
                                user.put(ATTR_REGISTRYUID,
                                        pduser.getRgyName());

                            } else if (ATTR_DESCRIPTION.equals(attName)
                                    && pduser.getDescription() != null
                                    && !pduser.getDescription().isEmpty()) {
                                user.put(ATTR_DESCRIPTION,
                                        pduser.getDescription());

                            } else if (ATTR_SSO_USER.equals(attName)) {
                                user.put(ATTR_SSO_USER,
                                        (boolean) pduser.isSSOUser());

                            } else if (ATTR_PASSWORD_VALID.equals(attName)) {
                                user.put(ATTR_PASSWORD_VALID,
                                        (boolean) pduser.isPasswordValid());

                            } else if (ATTR_ACCOUNT_VALID.equals(attName)) {
                                user.put(ATTR_ACCOUNT_VALID,
                                        (boolean) pduser.isAccountValid());
                                // Derived flag that is the negation of accountValid; an invalid
                                // account is reported with "*disabled*" true.
                                user.put("*disabled*", !(boolean) pduser.isAccountValid());

                            } else if (ATTR_SSO_USER.equals(attName)) {
                                user.put(ATTR_SSO_USER,
                                        (boolean) pduser.isSSOUser());

                            } else if (ATTR_GSOGROUPCREDS.equals(attName)) {
                                // getUserGSOCreds builds a map with both the "Web Resource" and
                                // "Resource Group" keys, each holding a list that may be empty, so
                                // the lookup here is not null; an empty list is left out of the
                                // user map.
                                Map<String, List<String>> credInfo = getUserGSOCreds(ctxt, username);
                                if (!credInfo.get("Resource Group").isEmpty()) {
                                    user.put(ATTR_GSOGROUPCREDS, credInfo.get("Resource Group"));
                                }

                            } else if (ATTR_GSOWEBCREDS.equals(attName)) {
                                Map<String, List<String>> credInfo = getUserGSOCreds(ctxt, username);
                                if (credInfo.get("Web Resource") != null && !credInfo.get("Web Resource").isEmpty()) {
                                    user.put(ATTR_GSOWEBCREDS, credInfo.get("Web Resource"));
                                }

                            } else if (ATTR_GROUPS.equals(attName)
                                    && pduser.getGroups() != null
                                    && !pduser.getGroups().isEmpty()) {
                                user.put(ATTR_GROUPS,
                                        pduser.getGroups());

                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("field " + attName + " not found");
                                }
                            }

                        }
                        count++;
                        accounts.put(username, user);
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("Error for getAccount :" + username, e);
                        }

                        if (continueOnError.equals("true")) {
                            continue;
                        } else {
                            throw new ConnectorException("Error for getAccount :" + username, e);
                        }
                    }
                    // Removed only after the map is stored, so the backlog keeps exactly the names
                    // not yet returned.
                    itr.remove();
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Aggregation completed");
                }

                PDAdmin.shutdown(msgs);
                return accounts;
            }

        } catch (PDException e) {
            if (log.isErrorEnabled()) {
                log.error("Error for getAccounts", e);
            }

            AMExceptions(e);

        } catch (Exception e) {

            // Any other failure shuts the session down before being rethrown as a
            // ConnectorException with the original message.
            PDAdmin.shutdown(msgs);

            log.error("Error for getAccounts", e);

            throw new ConnectorException("getAccounts failed with message : \""
                    + e.getMessage());
        } finally {
            // Runs on every exit, including the early return for an empty backlog, so the context
            // is closed once per page call.
            if (ctxt != null) {
                ctxt.close();
            }
        }
        PDAdmin.shutdown(msgs);

        return accounts;
    }

    /**
     *
     * Returns the next page of up to 250 groups from the Tivoli Access
     * Manager registry, keyed by group name.
     *
     */
    public Map<String, Map<String, Object>> getGroups(Schema objSchema) throws Exception {
        PDContext ctxt = CreateContext();
        Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();
        try {
            // Same paging scheme as getAccounts, but the listing filter is always "*"; partition
            // values do not narrow groups.
            if (groupAggrinProgress == false) {
                grpList = PDGroup.listGroups(ctxt, "*", // name_filter
                        0, // sec_limit
                        false, // incl_attrs
                        msgs);

                processMsgs(msgs);

                groupAggrinProgress = true;
            }
            if (grpList.size() > 0) {

                Iterator itr = grpList.iterator();
                int count = 0;
                // count is raised before the group is loaded, so a page holds at most 250 groups.
                // Values are stored without null checks, and any failure ends the page through the
                // catch blocks.
                while (itr.hasNext() && count < 250) {
                    count++;
                    String name = new String();
                    name = itr.next().toString();
                    Map<String, Object> group = new HashMap<String, Object>();

                    PDGroup pdgroup = new PDGroup(ctxt, name, msgs);
                    List<Schema.Attribute> attrList = objSchema.getAttributes();
                    Iterator<Schema.Attribute> iterator = attrList.iterator();
                    while (iterator.hasNext()) {
                        Schema.Attribute attr = iterator.next();
                        String attName = attr.getName();

                        if (GROUP_ATTR_NAME.equals(attName)) {

                            group.put(GROUP_ATTR_NAME, pdgroup.getId());
                        } else if (ATTR_REGISTRYUID.equals(attName)) {

                            group.put(ATTR_REGISTRYUID,
                                    pdgroup.getRgyName());
                        } else if (ATTR_DESCRIPTION.equals(attName)) {
                            group.put(ATTR_DESCRIPTION,
                                    pdgroup.getDescription());
                        } else if (ATTR_DESCRIPTION.equals(attName)) {
                            group.put(ATTR_DESCRIPTION,
                                    pdgroup.getDescription());
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("field " + attName + " not found");
                            }
                        }

                    }
                    groups.put(name, group);
                    // Removed after the group is stored, so the next page continues with the
                    // remaining names.
                    itr.remove();
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Aggregation completed");
                }
                PDAdmin.shutdown(msgs);
                return groups;
            }

        } catch (PDException e) {
            if (log.isErrorEnabled()) {
                log.error("Error for getGroups", e);
            }
            AMExceptions(e);
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            log.error("Error for getGroups", e);
            throw new ConnectorException("getGroups failed with message : \""
                    + e.getMessage());
        }
        PDAdmin.shutdown(msgs);
        return groups;
    }

    private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

        // Any type other than "account" is aggregated as groups, with the schema looked up again
        // on each page call.
        if ("account".equals(objectType)) {
            return getAccounts(config.getSchema("account"));
        } else {
            return getGroups(config.getSchema("group"));
        }
    }

    /*
     * @exclude
     */
    Map<String, Object> InsertUser(PDContext ctxt, String nativeID, Map<String, Object> attrMap) throws Exception {

        // Optional attributes are read as strings. Boolean flags go through new Boolean(String),
        // so only "true" in any case gives true: "TRUE" gives true and "yes" gives false.
        try {

            String registryID = null;
            if (null != attrMap.get(ATTR_REGISTRYUID)) {

                registryID = attrMap.get(ATTR_REGISTRYUID).toString();

            }
            String desc = null;
            if (null != attrMap.get(ATTR_DESCRIPTION)) {

                desc = attrMap.get(ATTR_DESCRIPTION).toString();
            }
            String fname = null;
            if (null != attrMap.get(ATTR_FIRST_NAME)) {
                fname = attrMap.get(ATTR_FIRST_NAME).toString();

            }
            String lname = null;
            if (null != attrMap.get(ATTR_LAST_NAME)) {

                lname = attrMap.get(ATTR_LAST_NAME).toString();
            }
            String password = null;
            if (null != attrMap.get("*password*")) {

                password = attrMap.get("*password*").toString();
            }
            boolean isSsoUser = false;
            if (null != (attrMap.get(ATTR_SSO_USER))) {
                isSsoUser = new Boolean(attrMap.get(ATTR_SSO_USER).toString());
            }
            boolean isPwdPolicy = false;
            if (null != (attrMap.get(ATTR_NOPWDPOLICY))) {
                isPwdPolicy = new Boolean(attrMap.get(ATTR_NOPWDPOLICY).toString());
            }
            boolean importFrmRegistry = false;
            if (null != attrMap.get(ATTR_IMPORT_FROM_REGISTRY)) {
                importFrmRegistry = new Boolean(attrMap.get(ATTR_IMPORT_FROM_REGISTRY).toString());
            }

            // Registry name built from registryUID and the first and last names, any of which may
            // be null when absent.
            PDRgyUserName pdRgyUserName = new PDRgyUserName(registryID, fname, lname);

            // Import takes no password or description; the description is set afterwards. The
            // create path calls toCharArray on the password from "*password*", so a missing
            // password throws there and is rethrown by the generic catch after a shutdown.
            if (importFrmRegistry == true) {
                PDUser.importUser(ctxt, nativeID, pdRgyUserName, null, isSsoUser, msgs);
                processMsgs(msgs);
            } else {
                PDUser.createUser(ctxt, nativeID, pdRgyUserName, desc, password.toCharArray(), null, isSsoUser,
                        isPwdPolicy, msgs);
                processMsgs(msgs);
            }

            //Set Account valid
            boolean isAccntValid = true;
            // Account and password validity default to true when not given, and each is set
            // explicitly after creation.
            if (null != attrMap.get(ATTR_ACCOUNT_VALID)) {
                isAccntValid = new Boolean(attrMap.get(ATTR_ACCOUNT_VALID).toString());
            }
            PDUser.setAccountValid(ctxt, nativeID, isAccntValid, msgs);
            processMsgs(msgs);

            //Set password valid
            boolean isPasswdValid = true;
            if (null != attrMap.get(ATTR_PASSWORD_VALID)) {
                isPasswdValid = new Boolean(attrMap.get(ATTR_PASSWORD_VALID).toString());
            }
            PDUser.setPasswordValid(ctxt, nativeID, isPasswdValid, msgs);
            processMsgs(msgs);

            // Set description
            if (null != desc) {
                PDUser.setDescription(ctxt, nativeID, desc, msgs);
                processMsgs(msgs);
            }

            processMsgs(msgs);

            // GSO credentials go through updateGSOCreds, which merges them with whatever the user
            // already has.
            if (null != (attrMap.get(ATTR_GSOWEBCREDS))) {
                updateGSOCreds(ctxt, nativeID, "Web Resource", attrMap.get(ATTR_GSOWEBCREDS));
            }
            if (null != (attrMap.get(ATTR_GSOGROUPCREDS))) {
                updateGSOCreds(ctxt, nativeID, "Resource Group", attrMap.get(ATTR_GSOGROUPCREDS));
            }

        } catch (PDException e) {

            PDAdmin.shutdown(msgs);
            processMsgs(msgs);

            AMExceptions(e);
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            if (log.isErrorEnabled()) {
                log.error("Exception in insertUser : " + e.getMessage());
            }
            throw e;
        }

        return attrMap;
    }

    /*
     * @exclude
     */
    Map<String, Object> InsertGroup(PDContext ctxt, String nativeID, Map<String, Object> attrMap) throws PDException, Exception {

        try {
            // registryUID is required here: without it toString fails and the generic catch
            // rethrows after a shutdown.
            PDRgyGroupName pdRgyGroupName = new PDRgyGroupName(attrMap.get(ATTR_REGISTRYUID).toString());
            String desc = null;
            if (null != attrMap.get(ATTR_DESCRIPTION)) {

                desc = attrMap.get(ATTR_DESCRIPTION).toString();
            }
            // The description is passed at creation and, when present, set again right after.
            PDGroup.createGroup(ctxt, nativeID, pdRgyGroupName, desc, null, msgs);
            processMsgs(msgs);

            if (null != desc) {
                // Set description
                PDGroup.setDescription(ctxt, nativeID, desc, msgs);
                processMsgs(msgs);
            }

        } catch (PDException e) {
            PDAdmin.shutdown(msgs);
            processMsgs(msgs);
            AMExceptions(e);
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            if (log.isErrorEnabled()) {
                log.error("Exception in insertGroup : " + e.getMessage());
            }
            throw e;
        }

        // Unlike InsertUser, this ends the admin session on success, which closes the session
        // create opened for groups.
        PDAdmin.shutdown(msgs);
        processMsgs(msgs);
        return attrMap;
    }

    /**
     * Create User or Group in the managed system.
     *
     */
    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        Result result = new Result(Result.Status.Committed);
        Map<String, Object> newGrpObj = null;
        Map<String, Object> newUserObj = null;
        Map<String, Object> attrMap = new HashMap<String, Object>();
        List<String> groupList = null;
        try {
            PDContext ctxt = CreateContext();
            // Items named "groups" in any case are gathered apart from the other attributes. A
            // String value is appended, but a List value replaces what was gathered, so "g1"
            // followed by ["g2", "g3"] leaves ["g2", "g3"]. Other items go into attrMap, a later
            // item overwriting an earlier one of the same name.
            for (Item item : items) {
                if (item.getName().equalsIgnoreCase(ATTR_GROUPS)) {
                    if (groupList == null) {
                        groupList = new ArrayList<String>();
                    }
                    if (item.getValue() instanceof String) {
                        groupList.add((String) item.getValue());
                    } else {
                        groupList = (List<String>) item.getValue();
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Group List - " + groupList);
                    }
                    continue;
                }
                attrMap.put(item.getName(), item.getValue());
            }

            // For accounts the user is inserted, added to each gathered group, the session shut
            // down and the user read back through read, which opens its own session, so the result
            // reflects the server. For groups the result is the submitted attribute map.
            if ("account".equals(objectType)) {
                newUserObj = InsertUser(ctxt, nativeIdentifier, attrMap);
                if (groupList != null && groupList.size() > 0) {
                    Iterator<String> it = groupList.iterator();
                    while (it.hasNext()) {
                        addEntitlement(ctxt, it.next(), nativeIdentifier);
                    }
                }
                PDAdmin.shutdown(msgs);
                newUserObj = read(nativeIdentifier);
                result.setObject(newUserObj);

            } else {
                newGrpObj = InsertGroup(ctxt, nativeIdentifier, attrMap);
                result.setObject(newGrpObj);
            }

            return result;

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception in Insert: " + e.getMessage());
            }
            // shudRetry can be true here only if AMExceptions set it during this call, since
            // CreateContext clears it at the start.
            if (shudRetry) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e);
            }
        }
    }

    /*
* @exclude
     */
    Map<String, Object> syncUser(String nativeID, Schema objSchema) throws Exception {

        // Builds the read map for one user. Unlike getAccounts, null and empty values are stored
        // as returned, while GSO lists are stored only when non-empty. A user that cannot be
        // loaded raises a PDException that AMExceptions maps to a not-found or connector error.
        Map<String, Object> obj = new HashMap<String, Object>();
        try {

            // Opens its own session, ended by the shutdown calls on each path out.
            PDContext ctxt = CreateContext();

            PDUser pduser = new PDUser(ctxt, nativeID, msgs);

            List<Schema.Attribute> attrList = objSchema.getAttributes();
            Iterator<Schema.Attribute> iterator = attrList.iterator();
            while (iterator.hasNext()) {
                Schema.Attribute attr = iterator.next();
                String attName = attr.getName();

                if (ATTR_USER_ID.equals(attName)) {

                    obj.put(ATTR_USER_ID, pduser.getId());

                } else if (ATTR_FIRST_NAME.equals(attName)) {
                    obj.put(ATTR_FIRST_NAME, pduser.getFirstName());

                } else if (ATTR_LAST_NAME.equals(attName)) {
                    obj.put(ATTR_LAST_NAME, pduser.getLastName());

                } else if (ATTR_REGISTRYUID.equals(attName)) {
                    obj.put(ATTR_REGISTRYUID, pduser.getRgyName());

                } else if (ATTR_DESCRIPTION.equals(attName)) {
                    obj.put(ATTR_DESCRIPTION, pduser.getDescription());

                } else if (ATTR_SSO_USER.equals(attName)) {
                    obj.put(ATTR_SSO_USER, (boolean) pduser.isSSOUser());

                } else if (ATTR_PASSWORD_VALID.equals(attName)) {
                    obj.put(ATTR_PASSWORD_VALID, (boolean) pduser.isPasswordValid());

                } else if (ATTR_ACCOUNT_VALID.equals(attName)) {
                    obj.put(ATTR_ACCOUNT_VALID, (boolean) pduser.isAccountValid());
                    obj.put("*disabled*", !(boolean) pduser.isAccountValid());

                } else if (ATTR_SSO_USER.equals(attName)) {
                    obj.put(ATTR_SSO_USER, (boolean) pduser.isSSOUser());

                } else if (ATTR_GSOGROUPCREDS.equals(attName)) {
                    Map<String, List<String>> credInfo = getUserGSOCreds(ctxt, nativeID);
                    if (!credInfo.get("Resource Group").isEmpty()) {
                        obj.put(ATTR_GSOGROUPCREDS, credInfo.get("Resource Group"));
                    }

                } else if (ATTR_GSOWEBCREDS.equals(attName)) {
                    Map<String, List<String>> credInfo = getUserGSOCreds(ctxt, nativeID);
                    if (!credInfo.get("Web Resource").isEmpty()) {
                        obj.put(ATTR_GSOWEBCREDS, credInfo.get("Web Resource"));
                    }

                } else if (ATTR_GROUPS.equals(attName)) {
                    obj.put(ATTR_GROUPS, pduser.getGroups());

                }
            }
        } catch (PDException e) {

            PDAdmin.shutdown(msgs);
            AMExceptions(e);

        } catch (Exception e) {
            PDAdmin.shutdown(msgs);

            if (log.isErrorEnabled()) {
                log.error("Exception in getUser : " + e.getMessage());
            }
            throw e;

        }
        PDAdmin.shutdown(msgs);

        return obj;
    }

    /*
     * @exclude
     */
    Map<String, Object> syncGroup(String nativeID, Schema objSchema) throws Exception {
        // Builds the read map for one group from the name, registryUID and description attributes
        // of the schema; other schema attributes are skipped.
        Map<String, Object> obj = new HashMap<String, Object>();
        try {
            PDContext ctxt = CreateContext();
            PDGroup pdgroup = new PDGroup(ctxt, nativeID, msgs);

            List<Schema.Attribute> attrList = objSchema.getAttributes();
            Iterator<Schema.Attribute> iterator = attrList.iterator();
            while (iterator.hasNext()) {
                Schema.Attribute attr = iterator.next();
                String attName = attr.getName();

                if (GROUP_ATTR_NAME.equals(attName)) {
                    obj.put(GROUP_ATTR_NAME,
                            pdgroup.getId());
                } else if (ATTR_REGISTRYUID.equals(attName)) {
                    obj.put(ATTR_REGISTRYUID,
                            pdgroup.getRgyName());
                } else if (ATTR_DESCRIPTION.equals(attName)) {
                    obj.put(ATTR_DESCRIPTION,
                            pdgroup.getDescription());
                }
            }
        } catch (PDException e) {

            PDAdmin.shutdown(msgs);
            // notfoundexcp is checked first so that its message code produces an
            // ObjectNotFoundException carrying the group id rather than the ConnectorException
            // AMExceptions gives it.
            if (notfoundexcp(e)) {
                throw new ObjectNotFoundException(nativeID);
            } else {
                AMExceptions(e);
            }
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            if (log.isErrorEnabled()) {
                log.error("Exception in insertGroup : " + e.getMessage());
            }
            throw e;
        }
        PDAdmin.shutdown(msgs);
        return obj;
    }

    /**
     * Takes a User or Group unique identifier and returns a Map of attributes
     * associated with it.
     *
     */
    public Map<String, Object> read(String nativeIdentifier) throws ConnectorException {
        Map<String, Object> obj = null;

        try {

            // Object types other than account and group leave obj null.
            if ("account".equals(objectType)) {
                if (log.isDebugEnabled()) {
                    log.debug("After retrieve user");
                }
                obj = syncUser(nativeIdentifier, config.getSchema("account"));

            } else if ("group".equals(objectType)) {
                obj = syncGroup(nativeIdentifier, config.getSchema("group"));
            }
        } catch (ObjectNotFoundException e) {
            // Rethrown with the identifier attached.
            throw new ObjectNotFoundException(nativeIdentifier);

        } catch (Exception e) {
            // Any other failure is logged at debug level only and read returns null, so create and
            // authenticate may receive a null map.
            if (log.isDebugEnabled()) {
                log.debug("Exception occured " + e.getMessage());

            }
        }

        return obj;
    }

    public Iterator<Map<String, Object>> IterateNextPage(Filter filter)
            throws Exception {

        try {

            if (log.isDebugEnabled()) {
                log.debug("IterateNextPage - Before getObjectsMap().values()");
            }

            // Stores the next page in the shared field before returning it, so PagingIterator
            // continues from it.
            it = getObjectsMap().values().iterator();

            if (log.isDebugEnabled()) {
                log.debug("IterateNextPage - After getObjectsMap().values()");
            }

        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("IOException in IterateNextPage: " + e.getMessage());
            }
            // Both branches log and rethrow the exception unchanged.
            throw e;

        } catch (Exception e) {

            if (log.isErrorEnabled()) {
                log.error("Exception in IterateNextPage: " + e.getMessage());
            }
            throw e;
        }
        return it;
    }

    /**
     * Returns an Iterator of Maps that represent TAM items in the Domain for
     * the configured object type.
     */
    public Iterator<Map<String, Object>> iterate(Filter filter)
            throws ConnectorException, UnsupportedOperationException {
        if (log.isInfoEnabled()) {
            log.info("TAMConnector :: iterate() : START");
        }

        Partition partition = null;

        try {

            checkPartitionEnabled(objectType);

            // The stored partition is applied only when partitionMode is on and iterate(Partition)
            // left one in _partitionMap.
            if ((_partitionEnabled == true) && (null != _partitionMap)) {
                if (log.isInfoEnabled()) {
                    log.info("TAMConnector: Partiton is enabled for this paticular appliaction..");
                }
                partition = (Partition) _partitionMap.get(OP_PARTITION);
                if (log.isInfoEnabled()) {
                    log.info("TAMConnector: Partition is " + partition);
                }
                if (null != partition) {
                    String partitionStmt = (String) partition.getAttribute(CONFIG_PARTITION_STATEMENT);

                    if (null == partitionStmt) {
                        throw new ConnectorException(
                                "A partition configured during iteration, "
                                + "but the partition did not contain a statement to execute.");
                    }
                    if (log.isInfoEnabled()) {
                        log.info("TAMConnector: Partition statememnt is "
                                + partitionStmt);
                    }

                    // A dash at either end is rejected, so "-5" and "a-" both fail here.
                    char _lastValue = partitionStmt.charAt(partitionStmt.length() - 1);
                    char _intialValue = partitionStmt.charAt(0);
                    if ((_lastValue == '-') || (_intialValue == '-')) {
                        throw new ConnectorException(
                                "TAMConnector: Partition is not in a valid format remove initial and last value '-' " + partitionStmt);
                    }

                    if (partitionStmt.contains("-")) {
                        // Only the first two parts of the split are used, so "a-b-c" gives "a" and
                        // "b", and that statement is then rejected below because both parts
                        // contain letters.
                        String[] str = partitionStmt.split("-");

                        String str1 = str[0];
                        String str2 = str[1];

                        // Three characters with the dash in the middle: two single digits make an
                        // Integer range, so "1-5" gives 1 to 5; any other pair makes a Character
                        // range by character code, so "a-d" gives a, b, c and d.
                        if ((partitionStmt.length() == 3
                                && partitionStmt.charAt(1) == '-')) {
                            if ((str1.matches(pattern) && str2.matches(pattern))) {

                                strArray = formStringArray(str1, str2);

                            } else {
                                char firstVal = str1.charAt(0);
                                char lastVal = str2.charAt(0);
                                strArray = formCharArray(firstVal, lastVal);
                            }
                        } else {
                            // Longer statements are treated as numeric ranges, so "10-20" gives 10
                            // to 20. Both sides containing a letter is rejected here; a single
                            // letter side, as in "10-ab", fails later in Integer.parseInt and
                            // surfaces as a ConnectorException.
                            if (str1.matches(checkPattern)) {
                                if (str2.matches(checkPattern)) {
                                    if (log.isInfoEnabled()) {
                                        log.info("We can't search between two string range or alphanumric range-" + str1 + " and " + str2);
                                    }
                                    throw new ConnectorException(
                                            "TAMConnector: Partition is invalid format, we can't search between two string range or alphanumeric range.");
                                }

                            }
                            strArray = formStringArray(str1, str2);
                        }
                    } else {

                        // Used as the exact listUsers filter with no "*" added, and strArray is
                        // cleared so getAccounts takes the searchValue branch.
                        searchValue = partitionStmt;
                        strArray = null;
                    }
                }

            }

            // Cleared so the next page call lists afresh instead of draining an old backlog.
            userAggrinProgress = false;
            groupAggrinProgress = false;

            if (log.isDebugEnabled()) {
                log.debug("Before getObjectsMap().values()");
            }

            // The first page is copied into an ArrayList, so removals by PagingIterator act on the
            // copy rather than on the map.
            it = new ArrayList(getObjectsMap().values()).iterator();

            if (log.isDebugEnabled()) {
                log.debug("After getObjectsMap().values()");
            }

        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("IOException occured ", e);

            }
            throw new ConnectorException(e);
        } catch (ConnectorException e) {

            // Rethrown by message only, without the original as cause.
            throw new ConnectorException(e.getMessage());

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception occured ", e);
            }
            throw new ConnectorException(e);
        }
        // The caller's filter is handed to FilteredIterator, which wraps the paging iterator.
        return new FilteredIterator(new PagingIterator(it), filter);

    }

    /**
     * Returns an Iterator of Maps for the objects covered by the given
     * partition.
     *
     */
    public Iterator<Map<String, Object>> iterate(Partition partition)
            throws ConnectorException, UnsupportedOperationException {

        String objectType = partition.getObjectType();
        Filter filter = null;

        // Figure out if this is account, group, attribute, or privilege
        // aggregation.
        if (objectType == null) {
            objectType = "account";
        }

        // The partition is left in _partitionMap for iterate(Filter), which is then called with a
        // null filter.
        _partitionMap = new HashMap<String, Object>();
        _partitionMap.put(OP_PARTITION, partition);
        userAggrinProgress = false;
        return iterate(filter);

    }

    /**
     * Partition an iteration of the accounts or groups, one partition per
     * configured partition statement.
     *
     * @param suggestedPartitionCount The number of partitions suggested by the
     * caller.
     *
     * @param filter The filter passed by the caller.
     *
     * @param op If not null, this may contain information about the
     * operation being performed.
     */
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount,
            Filter filter, Map<String, Object> op) throws ConnectorException {

        if (log.isInfoEnabled()) {
            log.info("TAMConnector :: getIteratorPartitions() : END");
        }

        List<Partition> partitions = new ArrayList<Partition>();

        if (log.isInfoEnabled()) {
            log.info("TAMConnector: partition enabled in getIteratorPartitions is "
                    + _partitionEnabled);
        }

        // Refreshes the flag from partitionMode before deciding; with partitioning off no
        // statements are read.
        checkPartitionEnabled(objectType);

        if (_partitionEnabled == true) {
            int filteredListSize = 0;
            List<String> partitionValues = null;
            Object partitionValueObject = this.config
                    .getAttribute(CONFIG_PARTITION_STATEMENTS);

            // Anything other than a List, including an unset value, is rejected once partitioning
            // is on.
            if (!(partitionValueObject instanceof List)) {
                throw new ConnectorException(
                        "Partitioning was enabled on the application, but there are no configured statements.");
            }
            partitionValues = (List<String>) partitionValueObject;
            if (!partitionValues.isEmpty()) {

                List<String> filtered = filterNullStatements(partitionValues);
                filteredListSize = filtered.size();

                // One partition per non-null statement, numbered from 1: ["a-m", null, "n-z"]
                // gives " partition 1 of 2. Statement = a-m" and " partition 2 of 2. Statement =
                // n-z".
                if (!filtered.isEmpty()) {

                    for (int i = 0; i < filteredListSize; i++) {

                        String statement = filtered.get(i);

                        Partition partition = new Partition();
                        partition.setName(getPartitionName(objectType, i,
                                filteredListSize, statement));
                        partition.setAttribute(CONFIG_PARTITION_STATEMENT,
                                statement);
                        partition.setObjectType(objectType);
                        partitions.add(partition);
                    }
                }
            }
        }

        // No partitions, including when partitioning is off, gives null rather than an empty list.
        return (!partitions.isEmpty()) ? partitions : null;

    }

    /**
     * @param statements the configured partition statements
     * @return filteredList the statements without null entries
     *
     */
    private List<String> filterNullStatements(List<String> statements) {
        // Keeps the non-null statements in their original order and warns once per null; a null
        // list gives an empty result.
        List<String> filteredList = new ArrayList<String>();

        if (statements != null) {
            for (String statement : statements) {
                if (null == statement) {
                    if (log.isWarnEnabled()) {
                        log.warn("Found null partition statement in TAMConnector configuration for this app skipping invalid parition...");
                    }
                } else {
                    filteredList.add(statement);
                }
            }
        }
        return filteredList;
    }

    /**
     * This method returns a partition name.
     *
     * @param currentPartition index of current partition
     * @param total number of partitions
     * @param statement partition statement
     * @return partition name
     *
     */
    private String getPartitionName(final String type, final int currentPartition, final int total,
            final String statement) {
        // currentPartition is zero-based and shown one-based, so index 0 of 3 gives " partition 1
        // of 3. Statement = " followed by the statement.
        return " partition " + (currentPartition + 1) + " of " + total + ". Statement = " + statement;
    }

    /**
     * Builds the inclusive range of characters by code: 'a' to 'c' gives [a, b, c] and equal
     * limits give one element. Reversed limits throw ConnectorException.
     */
    public ArrayList<Character> formCharArray(char firstVal, char lastVal) {

        ArrayList<Character> nativeIdInitials = new ArrayList<Character>();

        if (firstVal > lastVal) {

            throw new ConnectorException("The limits " + firstVal
                    + "-" + lastVal + " specified in partition is not in correct order.");
        }
        for (int i = firstVal; i <= lastVal; i++) {
            nativeIdInitials.add((char) i);

        }

        return nativeIdInitials;
    }

    /**
     * Parses both limits with Integer.parseInt, so non-numeric input throws NumberFormatException,
     * and builds the inclusive range: "10" and "12" give [10, 11, 12]. Each element becomes its
     * own listUsers call in getAccounts, so a wide range means many calls.
     */
    public ArrayList<Integer> formStringArray(String firstVal, String lastVal) {

        ArrayList<Integer> nativeIdInitials = new ArrayList<Integer>();

        int value1 = Integer.parseInt(firstVal);
        int value2 = Integer.parseInt(lastVal);

        if (value1 > value2) {

            throw new ConnectorException("The limits " + value1
                    + "-" + value2 + " specified in partition is not in correct order.");
        }
        for (int i = value1; i <= value2; i++) {

            nativeIdInitials.add(i);

        }

        return nativeIdInitials;
    }

    /**
     * Applies the attributes update collected for one account, matching names case-insensitively.
     * Boolean values go through new Boolean(String), so only "true" in any case sets a flag. Names
     * without a branch are logged and skipped rather than failing. Group membership and passwords
     * do not arrive here; update handles them itself.
     */
    private void updateAccount(PDContext ctxt, String nativeID, Map<String, Object> attrMap) {

        try {
            PDUser pdUser = new PDUser(ctxt, nativeID, msgs);

            processMsgs(msgs);
            Set<String> attrNames = attrMap.keySet();
            Iterator<String> it = attrNames.iterator();
            while (it.hasNext()) {
                String attrName = it.next();
                Object attrVal = attrMap.get(attrName);

                if (ATTR_DESCRIPTION.equalsIgnoreCase(attrName)) {
                    pdUser.setDescription(ctxt, attrMap.get(ATTR_DESCRIPTION)
                            .toString(), msgs);

                } else if (ATTR_SSO_USER.equalsIgnoreCase(attrName)) {
                    pdUser.setSSOUser(ctxt,
                            new Boolean(attrMap.get(ATTR_SSO_USER).toString()),
                            msgs);

                } else if (ATTR_PASSWORD_VALID.equalsIgnoreCase(attrName)) {
                    pdUser.setPasswordValid(ctxt,
                            new Boolean(attrMap.get(ATTR_PASSWORD_VALID).toString()),
                            msgs);

                } else if (ATTR_ACCOUNT_VALID.equalsIgnoreCase(attrName)) {
                    pdUser.setAccountValid(ctxt,
                            new Boolean(attrMap.get(ATTR_ACCOUNT_VALID).toString()),
                            msgs);

                } else if (ATTR_SSO_USER.equalsIgnoreCase(attrName)) {
                    pdUser.setSSOUser(ctxt,
                            new Boolean(attrMap.get(ATTR_SSO_USER).toString()),
                            msgs);
                } else if (ATTR_GSOGROUPCREDS.equalsIgnoreCase(attrName)) {
                    updateGSOCreds(ctxt, nativeID, "Resource Group", attrMap.get(ATTR_GSOGROUPCREDS));

                } else if (ATTR_GSOWEBCREDS.equalsIgnoreCase(attrName)) {
                    updateGSOCreds(ctxt, nativeID, "Web Resource", attrMap.get(ATTR_GSOWEBCREDS));
                } else {
                    log.error("Update field" + attrName + " Not supported");
                }
            }
            // The session is ended here on success; a PDException goes to AMExceptions without a
            // shutdown.
            PDAdmin.shutdown(msgs);
        } catch (PDException e) {
            AMExceptions(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Only description is applied. aclpermissions is rejected only when description is absent, so
     * a map holding both sets the description without error; other names are ignored.
     */
    private void updateGroup(PDContext ctxt, String nativeID, Map<String, Object> attrMap) {
        try {
            PDGroup pdgroup = new PDGroup(ctxt, nativeID, msgs);

            processMsgs(msgs);

            if (null != attrMap.get(ATTR_DESCRIPTION)) {

                pdgroup.setDescription(ctxt, attrMap.get(ATTR_DESCRIPTION)
                        .toString(), msgs);
                processMsgs(msgs);
            } else if (null != attrMap.get(ATTR_ACL_MEMBERSHIP)) {
                throw new Exception("Update for field " + ATTR_ACL_MEMBERSHIP + " is not supported");
            }

            PDAdmin.shutdown(msgs);
        } catch (PDException e) {
            AMExceptions(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Update a User or Group in the managed system.
     *
     */
    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {

        Result result = new Result(Result.Status.Committed);

        try {
            PDContext ctxt = CreateContext();

            // Account items are sorted by operation. Group, GSO and password items take effect at
            // once in item order; the remaining Add and Set items are gathered and applied
            // together by updateAccount after the loop.
            if ("account".equals(objectType) && items != null) {
                Map<String, Object> upAccAttrMap = null;
                String name = null;
                Object value = null;
                for (Item item : items) {
                    name = item.getName();
                    value = item.getValue();

                    Item.Operation op = item.getOperation();
                    switch (op) {
                        case Add:
                            if (name.equals(ATTR_GROUPS)) {
                                List group = new ArrayList();
                                if (value instanceof String) {
                                    group.add(value);
                                } else {
                                    group = (List) value;
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("Group/s - " + group);
                                }
                                for (int i = 0; i < group.size(); i++) {
                                    // Group name first, user second, matching addEntitlement's
                                    // parameters.
                                    addEntitlement(ctxt, (String) group.get(i), nativeIdentifier);
                                }
                            } else if (name.equals(ATTR_GSOWEBCREDS)) {
                                // Add merges with the user's existing credentials of that type,
                                // while Set below replaces them all.
                                this.updateGSOCreds(ctxt, nativeIdentifier, "Web Resource", value);
                            } else if (name.equals(ATTR_GSOGROUPCREDS)) {
                                this.updateGSOCreds(ctxt, nativeIdentifier, "Resource Group", value);
                            } else {
                                if (null == upAccAttrMap) {
                                    upAccAttrMap = new HashMap<String, Object>();
                                }
                                upAccAttrMap.put(name, value);
                            }
                            break;

                        case Remove:
                            if (log.isDebugEnabled()) {
                                log.debug("Inside Delete connection");
                            }
                            if (name.equals(ATTR_GROUPS)) {
                                List group = new ArrayList();
                                if (value instanceof String) {
                                    group.add(value);
                                } else {
                                    group = (List) value;
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("Group/s - " + group);
                                }
                                for (int i = 0; i < group.size(); i++) {
                                    removeEntitlement(ctxt, (String) group.get(i), nativeIdentifier);
                                }

                            } else if (name.equals(ATTR_GSOWEBCREDS)) {
                                this.deleteGSOCred(ctxt, nativeIdentifier, "Web Resource", value);
                            } else if (name.equals(ATTR_GSOGROUPCREDS)) {
                                this.deleteGSOCred(ctxt, nativeIdentifier, "Resource Group", value);
                            } else if (item.getScope() != null
                                    && item.getScope().equalsIgnoreCase("*permissions*")) {
                                // A Remove with scope "*permissions*" names the ACL in the item
                                // name and the permissions to drop in the value; Remove items
                                // matching no branch do nothing.
                                removeaclentry(ctxt, nativeIdentifier, name, value.toString());
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("After delete account from group");
                            }
                            break;
                        case Set:
                            if (name.equalsIgnoreCase(ATTR_PASSWORD)) {
                                PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);
                                // Sets the password straight away rather than through
                                // updateAccount.
                                pduser.setPassword(ctxt, value.toString().toCharArray(), msgs);
                            } else if (name.equals(ATTR_GSOWEBCREDS)) {
                                this.setGSOCred(ctxt, nativeIdentifier, "Web Resource", value);
                            } else if (name.equals(ATTR_GSOGROUPCREDS)) {
                                this.setGSOCred(ctxt, nativeIdentifier, "Resource Group", value);
                            } else {
                                if (null == upAccAttrMap) {
                                    upAccAttrMap = new HashMap<String, Object>();
                                }
                                upAccAttrMap.put(name, value);
                            }
                            break;
                        default:
                            // The IllegalArgumentException is caught below and becomes Retry or
                            // ConnectorException like any other failure.
                            throw new IllegalArgumentException("Unknown operation: " + op);

                    }
                }
                if (null != upAccAttrMap) {
                    updateAccount(ctxt, nativeIdentifier, upAccAttrMap);
                }

            }
            // For groups the identifier is the group and the members are the users, so the
            // arguments to addEntitlement are the reverse of the account case.
            if ("group".equals(objectType) && items != null) {
                Map<String, Object> upGrpAttrMap = null;
                String name = null;
                Object value = null;
                for (Item item : items) {
                    name = item.getName();
                    value = item.getValue();
                    Item.Operation op = item.getOperation();
                    switch (op) {
                        case Add:
                            if (item.getName().equals(GROUP_ATTR_MEMBERS)) {
                                List users = new ArrayList();
                                if (item.getValue() instanceof String) {
                                    users.add(item.getValue());
                                } else {
                                    users = (List) item.getValue();
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("Group/s - " + users);
                                }
                                for (int i = 0; i < users.size(); i++) {
                                    addEntitlement(ctxt, nativeIdentifier, (String) users.get(i));
                                }
                            }
                            break;
                        case Remove:
                            // Members are removed as Add adds them; otherwise only the
                            // "*permissions*" scope is handled, and other Remove items do nothing.
                            if (item.getName().equals(GROUP_ATTR_MEMBERS)) {
                                List users = Util.asList(item.getValue());
                                for (int i = 0; i < users.size(); i++) {
                                    removeEntitlement(ctxt, nativeIdentifier, (String) users.get(i));
                                }
                            } else if (item.getScope() != null
                                    && item.getScope().equalsIgnoreCase("*permissions*")) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Handle group permissions");
                                }
                                removeaclentry(ctxt, nativeIdentifier, item.getName(), item.getValue().toString());
                            }
                            break;
                        case Set:
                            if (null == upGrpAttrMap) {
                                upGrpAttrMap = new HashMap<String, Object>();
                            }
                            upGrpAttrMap.put(item.getName(), item.getValue());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown operation: " + op);
                    }
                }
                if (null != upGrpAttrMap) {
                    updateGroup(ctxt, nativeIdentifier, upGrpAttrMap);
                }

            }
            // Committed is returned even when no item matched a handled name.
            return result;

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception occured ", e);
            }
            if (shudRetry) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e);
            }
        }
    }

    /*
     * Removes the given permissions from a user's or group's entry in an ACL;
     * the entry is removed once no permissions are left.
     */
    void removeaclentry(PDContext ctxt, String userID, String aclID, String perms) throws Exception {
        // Removes perms by String.replace of the exact substring: "Trx" without "x" leaves "Tr",
        // and without "Trx" leaves an empty string, which removes the entry. Letters not adjacent
        // in the stored string, such as "Tx" from "Trx", leave it unchanged. The entry is looked
        // up among user entries for accounts and group entries otherwise; no entry means no
        // change.
        try {

            PDAcl pdacl = new PDAcl(ctxt, aclID, msgs);
            String curPermission = null;
            String newPermission = null;
            processMsgs(msgs);
            if ("account".equals(objectType)) {
                HashMap aclUserEntries = pdacl.getPDAclEntriesUser();
                processMsgs(msgs);
                if (null != aclUserEntries.get(userID)) {
                    PDAclEntryUser acluser = (PDAclEntryUser) aclUserEntries.get(userID);
                    curPermission = acluser.getPermission();
                    newPermission = curPermission.replace(perms, "");
                    if ((newPermission != null) && !newPermission.equalsIgnoreCase("")) {
                        acluser.setPermission(newPermission);
                        PDAcl.setPDAclEntryUser(ctxt, aclID, acluser, msgs);
                    } else {
                        pdacl.removePDAclEntryUser(ctxt, userID, msgs);
                    }
                    processMsgs(msgs);
                }
            } else {
                HashMap aclGroupEntries = pdacl.getPDAclEntriesGroup();
                processMsgs(msgs);
                if (null != aclGroupEntries.get(userID)) {
                    PDAclEntryGroup aclgrp = (PDAclEntryGroup) aclGroupEntries.get(userID);
                    curPermission = aclgrp.getPermission();
                    newPermission = curPermission.replace(perms, "");
                    if ((newPermission != null) && !newPermission.equalsIgnoreCase("")) {
                        aclgrp.setPermission(newPermission);
                        pdacl.setPDAclEntryGroup(ctxt, aclgrp, msgs);
                    } else {
                        pdacl.removePDAclEntryGroup(ctxt, userID, msgs);
                    }
                    processMsgs(msgs);
                }
            }
            processMsgs(msgs);

        } catch (PDException e) {
            PDAdmin.shutdown(msgs);
            AMExceptions(e);
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            throw new ConnectorException(e.getMessage());
        }
    }

    /*
* Provisions a account to group 
     */
    void addEntitlement(PDContext ctxt, String groupName, String userID) throws Exception {
        // Adds one user to one group. A PDException ends the admin session before AMExceptions
        // turns it into an exception; any other failure also ends the session and becomes a
        // ConnectorException holding only the message.
        try {
            PDGroup pdgroup = new PDGroup(ctxt, groupName, msgs);
            ArrayList users = new ArrayList();
            users.add(userID);
            pdgroup.addMembers(ctxt, users, msgs);
        } catch (PDException e) {
            PDAdmin.shutdown(msgs);
            AMExceptions(e);
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            throw new ConnectorException(e.getMessage());
        }
    }

    /*
     * Removes an account from a group
     */
    void removeEntitlement(PDContext ctxt, String groupName, String userID) throws Exception {
        try {

            // Mirrors addEntitlement with removeMembers, with the same failure handling.
            PDGroup pdgroup = new PDGroup(ctxt, groupName, msgs);
            ArrayList users = new ArrayList();
            users.add(userID);
            pdgroup.removeMembers(ctxt, users, msgs);

        } catch (PDException e) {
            PDAdmin.shutdown(msgs);
            AMExceptions(e);
        } catch (Exception e) {
            PDAdmin.shutdown(msgs);
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Deletes the User account from TAM server. uses the 
     * deleteFromRegistry flag is used to decide whether the user should be removed completely
     * from the TAM User registry 
     *
     */
    public Result delete(String nativeIdentitifer, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

        // Accounts follow the DeleteFromRegistry config flag; groups are always removed from the
        // registry as well. A PDException here does not reach AMExceptions. It takes the generic
        // branch, where shudRetry is set only when CreateContext found the server unreachable.
        Result result = new Result(Result.Status.Committed);
        // Read before the context is opened and passed to deleteUser as its registry flag.
        boolean deleteFromRegistry = this.config.getBoolean("DeleteFromRegistry");

        try {

            PDContext ctxt = CreateContext();
            if (log.isDebugEnabled()) {
                log.debug("Before login");
            }

            if ("account".equals(objectType)) {
                if (log.isDebugEnabled()) {
                    log.debug("before delete user");
                }
                PDUser.deleteUser(ctxt, nativeIdentitifer, deleteFromRegistry, msgs);
                if (log.isDebugEnabled()) {
                    log.debug("After delete user");
                }
            } else if ("group".equals(objectType)) {
                PDGroup.deleteGroup(ctxt, nativeIdentitifer, true /* deleteFromRegistry */, msgs);
            }
            PDAdmin.shutdown(msgs);
            return result;

        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("IOException occured ", e);
            }
            throw new ConnectorException(e);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception occured ", e);
            }
            if (shudRetry) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e.getMessage());
            }
        }
    }

    /**
     * valid Account will be enabled on TAM
     *
     */
    public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);
        try {
            if (log.isDebugEnabled()) {
                log.debug("Before login");
            }

            PDContext ctxt = CreateContext();
            if (log.isDebugEnabled()) {
                log.debug("After login, before restore user");
            }
            // Loads the user, then marks the account valid. A ConnectorException thrown by
            // AMExceptions from the PDException branch escapes the method, since the generic catch
            // covers only the try block; Retry therefore comes only from failures inside
            // CreateContext. If AMExceptions returns, Committed is returned.
            PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);

            pduser.setAccountValid(ctxt, true, msgs);

            PDAdmin.shutdown(msgs);
            if (log.isDebugEnabled()) {
                log.debug("After restore user");
            }

        } catch (PDException e) {
            AMExceptions(e);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception occured ", e);
            }
            if (shudRetry) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e);
            }
        }
        return result;

    }

    /**
     * Account will be disabled on TAM
     *
     */
    public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

        Result result = new Result(Result.Status.Committed);
        try {
            if (log.isDebugEnabled()) {
                log.debug("Before login");
            }

            PDContext ctxt = CreateContext();
            if (log.isDebugEnabled()) {
                log.debug("After login, before suspend user");
            }
            PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);
            // Same flow as enable with the account marked invalid.
            pduser.setAccountValid(ctxt, false, msgs);

            PDAdmin.shutdown(msgs);
            if (log.isDebugEnabled()) {
                log.debug("After suspend user");
            }

        } catch (PDException e) {
            AMExceptions(e);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception occured ", e);
            }
            if (shudRetry) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e);
            }
        }
        return result;
    }

    /**
     * User password will be set on TAM server.
     *
     */
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        Result result = new Result(Result.Status.Committed);
        try {

            PDContext ctxt = CreateContext();
            if (log.isDebugEnabled()) {
                log.debug("Before retrieve user");
            }
            PDUser pduser = new PDUser(ctxt, nativeIdentifier, msgs);

            if (log.isDebugEnabled()) {
                log.debug("After retrieve user, before set hash function name");
            }

            if (log.isDebugEnabled()) {
                log.debug("Before set password");
            }

            // Same failure handling as enable: a PDException here reaches AMExceptions and is not
            // turned into Retry.
            pduser.setPassword(ctxt, newPassword.toCharArray(), msgs);
            PDAdmin.shutdown(msgs);
            if (log.isDebugEnabled()) {
                log.debug("After set password");
            }

        } catch (PDException e) {
            AMExceptions(e);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception occured ", e);
            }
            if (shudRetry) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e);
            }
        }
        return result;

    }

    /** User authentication will be verified on TAM server.
     *
     */
    public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException,
            AuthenticationFailedException, ExpiredPasswordException {
        // Built from the config_url file, separate from the admin context, and throws
        // ConnectorException when the file is unset or unusable.
        PDAuthorizationContext ctxt = getAuthorizationContext();
        PDCallbackHandler handler = new PDCallbackHandler(identity, password);
        // The user is read before login, so an unknown identity fails with ObjectNotFoundException
        // before any password check; other read failures give a null map, which is returned after
        // a successful login.
        Map<String, Object> obj = this.read(identity);

        LoginContext lc = null;
        String loginContextType = "pd"; // Default with the PD Login Module

        try {

            PDLoginModule pdLogin = new PDLoginModule();
            // The authorization context is set on the login module statically before the
            // LoginContext is built, since JAAS creates its own module instances during login.
            PDLoginModule.setDefaultAuthorizationContext(ctxt);
            // "pd" names the JAAS login configuration entry; the handler answers its name and
            // password callbacks with the given identity and password. Any LoginException,
            // including a rejected password, becomes AuthenticationFailedException.
            lc = new LoginContext(loginContextType, handler);
            lc.login();
            lc.logout();
        } catch (LoginException e) {
            log.error("LoginException occurred with information provided: " + e);
            throw new AuthenticationFailedException(e.getMessage());
        } catch (Exception e) {
            log.error("Exception occured occurred with information provided: " + e);
            throw new ConnectorException(e.getMessage(), e);
        }

        // cleanup
        if (ctxt != null) {
            // Cleanup closes the context and logs out a second time; failures here are printed and
            // do not change the result.
            try {
                ctxt.close();
                lc.logout();
            } catch (LoginException e) {
                e.printStackTrace();
            } catch (PDException pde) {
                pde.printStackTrace();
            }
        }

        return obj;
    }

    /*
     * @exclude
     */
    boolean notfoundexcp(PDException pd) throws ConnectorException {
        // Scans the exception's messages and answers true at the first one with this single code,
        // which AMExceptions logs and passes over; a missing message list gives false.
        PDMessages msgs = pd.getMessages();
        if (msgs != null) {
            Iterator pdi = msgs.iterator();
            PDMessage msg = null;
            int msgCode = 0;
            while (pdi.hasNext()) {
                msg = (PDMessage) pdi.next();
                msgCode = msg.getMsgCode();
                switch (msgCode) {
                    case 348132396:
                        log.error("Message: " + msg.getMsgText() + "\n");
                        return true;
                }
            }
        }
        return false;
    }

    /*
     * @exclude
     */
    void AMExceptions(PDException pd) throws ConnectorException {
        // With a message list, messages are logged in order; one code sets shudRetry, one throws
        // ObjectNotFoundException at once without looking further, and otherwise a
        // ConnectorException with the last message's text is thrown after the loop. Without a
        // message list the cause, if any, is printed and the method returns normally, so callers
        // carry on after their catch.
        PDMessages msgs = pd.getMessages();
        if (msgs != null) {
            Iterator pdi = msgs.iterator();
            PDMessage msg = null;
            int msgCode = 0;
            while (pdi.hasNext()) {
                msg = (PDMessage) pdi.next();
                msgCode = msg.getMsgCode();
                switch (msgCode) {
                    case 813334628:
                        log.error("### Invalid Context Parameter ###");
                        log.error("Message: " + msg.getMsgText() + "\n");
                        break;
                    case 813334629:
                        log.error("### Invalid PDMessage Parameter ###");
                        log.error("Message: " + msg.getMsgText() + "\n");
                        break;
                    case 813334644:
                        log.error("### The Server cannot be contacted ###");
                        log.error("Message: " + msg.getMsgText() + "\n");
                        // Only sets the flag; the loop continues and the method still throws
                        // afterwards.
                        shudRetry = true;
                        break;
                    case 348132082:
                        log.error("Message: " + msg.getMsgText() + "\n");
                        throw new ObjectNotFoundException();
                    case 348132396:
                        log.error("###  An invalid group identification or Distinguished Name (DN) was specified. ###");
                        log.error("Message: " + msg.getMsgText() + "\n");
                        break;
                    case 348132088:
                        log.error("###  The group name already exists in the registry ###");
                        log.error("Message: " + msg.getMsgText() + "\n");
                        break;
                    default:
                        log.error("Message: " + msg.getMsgText() + "\n");
                }
            }
            throw new ConnectorException(msg.getMsgText());
        } else {
            Throwable t = pd.getCause();
            if (t != null) {
                log.error("java exception is");
                t.printStackTrace();
            }
        }
    }

    /*
     * @exclude
     */
    void updateGSOCredPasswd(PDContext ctxt, String uid, String password) {
        // Sets the same password on every GSO credential of the user, keeping each credential's
        // resource name, type and user.
        if (log.isDebugEnabled()) {
            log.debug("Inside  updateGSOCredPasswd");
        }
        try {
            ArrayList creds = PDSSOCred.listAndShowSSOCreds(ctxt, uid, msgs);
            processMsgs(msgs);
            if (null != creds) {
                for (Object o : creds) {
                    PDSSOCred.CredInfo credInfo = (PDSSOCred.CredInfo) o;
                    String resName = credInfo.getResourceName();
                    String resType = credInfo.getResourceType();
                    String resUser = credInfo.getResourceUser();
                    PDSSOCred.setSSOCred(ctxt, uid, resName, resType, resUser, password.toCharArray(), msgs);

                    processMsgs(msgs);
                }
            }

        } catch (PDException e) {
            AMExceptions(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting updateGSOCredPasswd");
        }
    }

    /*
     * @exclude
     */
    void updateGSOCreds(PDContext ctxt, String nativeID, String type, Object credentials) throws PDException {
        // Need to handle existing user GSO credentials
        if (log.isDebugEnabled()) {
            // Merges new credentials into the user's credentials of one type. Old credentials
            // whose key, the first field, appears among the new keys are deleted first, then each
            // non-empty new credential goes to addGSOCred. Example with ":": old "app1:bob" and
            // new "app1:bob2:pw" and "app2:al:pw2" delete app1 and create both new ones.
            log.debug("Inside updateGSOCreds");
        }
        List<String> newCredentials = new ArrayList<String>();
        if (credentials instanceof String) {
            newCredentials.add(credentials.toString());
        } else {
            // A List argument is used as is, not copied, so the caller's list is changed by the
            // removals below.
            newCredentials = (ArrayList<String>) credentials;
        }
        Map<String, List<String>> credInfo = getUserGSOCreds(ctxt, nativeID);
        List<String> oldCreds = (ArrayList<String>) credInfo.get(type);
        List<String> newCredentialKeys = getCredentialKeys(newCredentials);
        List<String> oldCredentialKeys = getCredentialKeys(oldCreds);

        if ((null == oldCredentialKeys) || oldCredentialKeys.isEmpty()) {
            // The user has no GSO creds, go ahead and add all of the new ones
        } else {
            for (String cred : oldCreds) {
                if (newCredentialKeys.contains(getCredentialKey(cred))) {
                    // The old cred is replaced by a new one with the same key, delete it first.
                    PDSSOCred.deleteSSOCred(ctxt, getCredentialKey(cred), type, nativeID, msgs);
                    processMsgs(msgs);
                }
            }
        }

        if ((null != newCredentials) && !newCredentials.isEmpty()) {
            // The loop runs over a copy because each added credential is removed from
            // newCredentials during it.
            List<String> creds = new ArrayList<String>(newCredentials);
            for (String cred : creds) {
                StringTokenizer tok = new StringTokenizer(cred, GSO_FLD_SEPERATOR, false);
                // Currently Only first field is used for uniqueness search; just check for the existenc of this attribute
                String credKey = null;
                if (tok != null) {
                    credKey = tok.nextToken();
                }

                if (!(cred.equalsIgnoreCase(""))) {
                    addGSOCred(ctxt, nativeID, type, cred);
                    newCredentials.remove(cred);
                }
            }
        }
    }

    /**
     * Returns the first field of each credential with at least two fields, in order; "app1:bob:pw"
     * gives "app1" and a bare "app1" is skipped. A null list gives an empty list.
     */
    List<String> getCredentialKeys(List<String> creds) {
        String method = "getCredentialKeys";
        List<String> credentialKeys = new ArrayList<String>();
        if (creds != null) {
            for (String strCredential : creds) {
                StringTokenizer tok = new StringTokenizer(strCredential, GSO_FLD_SEPERATOR, false);

                if ((tok != null) && (tok.countTokens() > 1)) {
                    credentialKeys.add(tok.nextToken());
                }
            }
        }
        return credentialKeys;

    }

    /**
     * Same rule for one credential; null when it has fewer than two fields.
     */
    String getCredentialKey(String credential) {
        String credentialKey = null;
        if (credential != null) {
            StringTokenizer tok = new StringTokenizer(credential, GSO_FLD_SEPERATOR, false);

            if ((tok != null) && (tok.countTokens() > 1)) {
                credentialKey = tok.nextToken();
            }
        }
        return credentialKey;
    }

    /**
     * Splits into resource name, resource user and optional password, and creates the credential
     * only when all three are present: "app:bob:secret" creates it, "app:bob" creates nothing.
     * Because empty fields are skipped, "app::pw" gives name "app", user "pw" and no password.
     */
    void addGSOCred(PDContext ctxt, String uid, String type, String cred) throws PDException {
        String resName = null;
        String resUser = null;
        String resPassword = null;
        StringTokenizer tok = new StringTokenizer(cred, GSO_FLD_SEPERATOR, false);

        if ((tok != null) && (tok.countTokens() > 1)) {
            resName = tok.nextToken();
            resUser = tok.nextToken();
            if (tok.hasMoreTokens()) {
                resPassword = tok.nextToken();
            }
        }
        if (resPassword != null) {
            String password = new String();
            password = new String(resPassword.toCharArray());
            PDSSOCred.createSSOCred(ctxt, resName, type, uid, resUser, resPassword.toCharArray(), msgs);
            processMsgs(msgs);
        }
    }

    /**
     * Same parsing as addGSOCred, but sets the credential even without a password, sending
     * PDSSOCRED_EMPTYPASSWORD instead; with fewer than two fields, name and user stay null.
     */
    void updateGSOCred(PDContext ctxt, String uid, String type, String cred) throws PDException {
        String resName = null;
        String resUser = null;
        String resPassword = null;
        StringTokenizer tok = new StringTokenizer(cred, GSO_FLD_SEPERATOR, false);

        if ((tok != null) && (tok.countTokens() > 1)) {
            resName = tok.nextToken();
            resUser = tok.nextToken();
            if (tok.hasMoreTokens()) {
                resPassword = tok.nextToken();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Calling PDSSOCredential.setSSOCredential()");
        }
        PDSSOCred.setSSOCred(ctxt, uid, resName, type, resUser, (resPassword != null) ? resPassword.toCharArray() : PDSSOCred.PDSSOCRED_EMPTYPASSWORD,
                msgs);
        processMsgs(msgs);
    }

    /**
     * Replaces all of the user's credentials of one type: each old key is deleted, then
     * updateGSOCreds lists the reduced set again and adds the new ones. Example: old "app1:bob"
     * and Set "app3:carol:pw" delete app1 and create app3.
     */
    void setGSOCred(PDContext ctxt, String nativeID, String type, Object credentials) throws PDException {
        Map<String, List<String>> credInfo = getUserGSOCreds(ctxt, nativeID);
        List<String> oldCreds = (ArrayList<String>) credInfo.get(type);

        //Remove Old creds 
        List<String> oldCredentialKeys = getCredentialKeys(oldCreds);
        for (String cred : oldCredentialKeys) {
            PDSSOCred.deleteSSOCred(ctxt, cred, type, nativeID, msgs);
            processMsgs(msgs);
        }

        // Now update with new credentials
        this.updateGSOCreds(ctxt, nativeID, type, credentials);
    }

    /**
     * Deletes by key only, so "app1:bob" and "app1:other" both delete the app1 credential of the
     * given type, and a value with one field deletes nothing. The "name:user" strings returned by
     * reads can be passed back here directly.
     */
    void deleteGSOCred(PDContext ctxt, String uid, String type, Object credentials) throws PDException {

        List<String> credsToDelete = new ArrayList<String>();

        if (credentials instanceof String) {
            credsToDelete.add(credentials.toString());
        } else {
            credsToDelete = (ArrayList<String>) credentials;
        }

        List<String> deleteCredKeys = getCredentialKeys(credsToDelete);

        for (String cred : deleteCredKeys) {
            PDSSOCred.deleteSSOCred(ctxt, cred, type, uid, msgs);
            processMsgs(msgs);
        }
    }

// The credential fields are formatted in the following format
    // "<resource Name>:<resource user Name>:<resource user password>"

    Map<String, List<String>> getUserGSOCreds(PDContext ctxt, String uid) throws PDException {
        // Returns the user's credentials as name, separator and user strings without passwords.
        // Type "Resource Group" in any case goes to the group list and every other type to the web
        // list. Both keys are present even with empty lists, so callers can call get on either key
        // without a null check.
        if (log.isDebugEnabled()) {
            log.debug("Inside getUserGSOCreds");
        }
        // Get the GSO credentials for the user
        ArrayList gsoCredentialInfo = PDSSOCred.listAndShowSSOCreds(ctxt, uid, msgs);
        processMsgs(msgs);

        List<String> gsoWebCredentials = new ArrayList<String>();
        List<String> gsoGroupCredentials = new ArrayList<String>();

        if (gsoCredentialInfo != null) {
            for (Object o : gsoCredentialInfo) {
                PDSSOCred.CredInfo credInfo = (PDSSOCred.CredInfo) o;
                // With ":" a credential for resource app1 and user bob becomes "app1:bob".
                StringBuilder sb = new StringBuilder(credInfo.getResourceName());
                sb.append(GSO_FLD_SEPERATOR);
                sb.append(credInfo.getResourceUser());
                if (credInfo.getResourceType().equalsIgnoreCase("Resource Group")) {
                    gsoGroupCredentials.add(sb.toString());
                } else {
                    gsoWebCredentials.add(sb.toString());
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("gsoWebCredentials = " + gsoWebCredentials);
            log.debug("gsoGroupCredentials = " + gsoGroupCredentials);

        }
        Map<String, List<String>> credInfo = new HashMap<String, List<String>>(2);
        credInfo.put("Web Resource", gsoWebCredentials);
        credInfo.put("Resource Group", gsoGroupCredentials);
        return credInfo;
    }

    /**
     * Answers JAAS callbacks for authenticate: name callbacks get the stored user id and password
     * callbacks a new char array of the stored password. Any other callback type stops handling
     * with UnsupportedCallbackException.
     */
    class PDCallbackHandler implements CallbackHandler {

        private String userID;
        private String password;

        public PDCallbackHandler() {
            userID = null;
            password = null;
        }

        public PDCallbackHandler(String userID, String password) {
            this.userID = userID;
            this.password = password;
        }

        /**
         * Handle the callbacks.
         *
         * @param callbacks an array of callback objects provided by an
         * underlying security service which contains the information requested
         * by a service.
         */
        public void handle(Callback callbacks[]) throws IOException,
                UnsupportedCallbackException {

            for (int i = 0; i < callbacks.length; i++) {
                Callback cbk = callbacks[i];
                if (cbk instanceof NameCallback) { // USERID Callback

                    NameCallback nc = (NameCallback) cbk;
                    nc.setName(userID);

                } else if (cbk instanceof PasswordCallback) { // Password Callback
                    PasswordCallback pc = (PasswordCallback) cbk;
                    pc.setPassword(password.toCharArray());

                } else {
                    throw new UnsupportedCallbackException(callbacks[i],
                            "Unrecognized Callback");
                }
            }
        }
    }
}
