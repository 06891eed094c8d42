package branobex.connector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector for reading from flat files on a Unix system.
 *
 * This connector provides basic support for reading information from passwd
 * and group files. The format for users (passwd) and group files are:
 *
 * User: root:x:0:0:root:/root:/bin/bash
 * Group: root:x:0:root
 *
 * There are two operating modes for computing group membership.
 *
 * 1) Memory
 *    The other file is read once and cached until the end of the
 *    aggregation.
 *
 * 2) File
 *    The other file is re-read for every object in order to compute group
 *    memberships and assignments. This uses less memory at the cost of
 *    performance.
 *
 * The modes are selected with the flags
 * "readUsersGroupsFromFile"             - groups of a user
 * "readGroupPrimaryMembersFromFile"     - primary members of a group
 *
 * <ConnectorConfig>
 * <Unstructured>
 * <ImplementedInterfaces>
 * <string>branobex.connector.Connector</string>
 * </ImplementedInterfaces>
 * <ConnectorType>Unix</ConnectorType>
 * </Unstructured>
 * <Description>
 * Connector for Unix platforms
 * </Description>
 * </ConnectorConfig>
 */

public class UnixConnector extends DelimitedFileConnector {

    ////////////////////////////////////////////////////////////////////////
    //
    // FIELDS
    //
    ////////////////////////////////////////////////////////////////////////

    /** This connector uses the local log object for logging */
    private static Log log = LogFactory.getLog(UnixConnector.class);

    /**
     * A delimiter for separating fields on a line in the passwd / group file.
     */
    private static char UNIX_DELIMITER = ':';

    /** Connector type. */
    public static final String CONNECTOR_TYPE = "Unix";


    //
    // Configuration parameters for app
    //

    /**
     * Name of the file that contains the password info. Default value is
     * "/etc/passwd".
     */
    public static final String CONFIG_PASSWD_FILE = "passwdfile";

    /**
     * Name of the file that contains the group info.
     */
    public static final String CONFIG_GROUP_FILE = "groupfile";


    /**
     * Pair of configuration flags that control whether the file is re-read
     * per object or loaded once into memory.
     */
    private String CONFIG_USE_GROUP_FILE = "readUsersGroupsFromFile";
    /**
     * When set to true, the passwd file is read again for each group; otherwise primary members
     * come from a cache built once.
     */
    private String CONFIG_USE_PASSWD_FILE = "readGroupPrimaryMembersFromFile";

    //
    // User attributes
    // Schema: passwd
    //
    public static final String ATTR_USER_NAME = "userName";
    public static final String ATTR_USER_ID = "userId";
    public static final String ATTR_HOME_DIR = "homeDirectory";
    public static final String ATTR_SHELL = "shell";
    public static final String ATTR_INFO = "userIdInfo";
    public static final String ATTR_PRIMARY_GROUP_ID = "primaryGroupId";
    public static final String ATTR_PRIMARY_GROUP_NAME = "primaryGroupName";

    /**
     * These are the passwd columns in order. The null sits on the password column so that later
     * names line up with their fields. For example, "root:x:0:0:root:/root:/bin/bash" gives
     * userName=root, userId=0, primaryGroupId=0, userIdInfo=root, homeDirectory=/root,
     * shell=/bin/bash.
     */
    private static final String[] userAttrOrder = new String[] {
            ATTR_USER_NAME,
            null,
            ATTR_USER_ID,
            ATTR_PRIMARY_GROUP_ID,
            ATTR_INFO,
            ATTR_HOME_DIR,
            ATTR_SHELL
    };

    //
    // Group attributes
    // Schema: group
    //
    private static final String ATTR_GROUP_NAME = "groupName";
    private static final String ATTR_GROUP_ID = "groupId";
    private static final String ATTR_GROUP_MEMBERS = "members";

    /**
     * These are the group file columns. For example, "root:x:0:root" gives groupName=root,
     * groupId=0, members="root". The members value stays one raw string until it is split into a
     * list below.
     */
    private static final String[] groupAttrOrder = new String[] {
            ATTR_GROUP_NAME,
            null,
            ATTR_GROUP_ID,
            ATTR_GROUP_MEMBERS
    };


    /**
     * Input streams kept open so the iterators can rewind them while
     * aggregating users and groups.
     */
    private InputStream _groupStream = null;
    /**
     * These are opened lazily and then rewound for each object. They stay open until
     * closeResources.
     */
    private InputStream _passwdStream = null;


    /**
     * A cache of the group elements. This will be used in place of opening a
     * new file stream on the group file.
     */
    private List<Map<String, Object>> _groupCache = null;

    /**
     * Mapping between group ids and the members. This information will be
     * gathered by reading the users file looking at the primaryGroupId element.
     * This will avoid us needing to do repeated lookups when resolving primary
     * group info.
     */
    private Map<String, HashSet<String>> _primaryGroupMappingCache = null;


    public UnixConnector(Application application) {
        super(application);

        _groupCache = null;
        _groupStream = null;
        _passwdStream = null;
    }

    /**
     * Returns a string indicating the connector type
     */
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Unix connector does not support random access.
     */
    @Override
    public List<Application.Feature> getSupportedFeatures() {
        // A new list is built here, so the parent class's features are replaced rather than added
        // to.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.NO_RANDOM_ACCESS);
        return features;
    }

    /**
     * Return a default list of schema with all of the attributes that one would
     * expect for a unix connector.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemaList = new ArrayList<Schema>();

        Schema userSchema = new Schema("account", "User");
        userSchema.setDisplayAttribute(ATTR_USER_NAME);
        userSchema.setIdentityAttribute(ATTR_USER_NAME);
        userSchema.addAttributeDefinition(ATTR_USER_ID, "string", "User Id");
        userSchema.addAttributeDefinition(ATTR_USER_NAME, "string", "User Name");
        userSchema.addAttributeDefinition(ATTR_HOME_DIR, "string", "Home Directory");
        userSchema.addAttributeDefinition(ATTR_SHELL, "string", "Login Shell");
        userSchema.addAttributeDefinition(ATTR_INFO, "string", "User Information");
        userSchema.addAttributeDefinition(ATTR_PRIMARY_GROUP_ID,"string", "Primary Group Id");
        userSchema.addAttributeDefinition(ATTR_PRIMARY_GROUP_NAME,"string", "Primary Group Name");

        // Multi-valued, because a user may be in any number of secondary groups plus the primary
        // one.
        AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups a user is assigned");
        groups.setMultiValued(true);
        userSchema.addAttributeDefinition(groups);
        schemaList.add(userSchema);


        Schema groupSchema = new Schema("group", "group");
        groupSchema.setDisplayAttribute(ATTR_GROUP_NAME);
        groupSchema.setIdentityAttribute(ATTR_GROUP_NAME);
        groupSchema.addAttributeDefinition(ATTR_GROUP_NAME, "string", "Group Name");
        groupSchema.addAttributeDefinition(ATTR_GROUP_ID, "string", "Group Id");

        AttributeDefinition members = new AttributeDefinition(ATTR_GROUP_MEMBERS, "string", "List of users assigned to this group, either directly or from primary group assignment");
        members.setMultiValued(true);
        groupSchema.addAttributeDefinition(members);
        schemaList.add(groupSchema);

        return schemaList;
    }

    /**
     * Return a list of the configuration attributes required to connector an
     * application using this connector. The file transport attributes are
     * required for retrieving data from a file based resource.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

        // Add file transport related attributes
        config.add(new AttributeDefinition("filetransport", "string",
                "Which file transport should be used when retrieving files from this application. (local, scp, ftp)",
                true, "local"));

        config.add(new AttributeDefinition("host", "string",
                "Unix server host name, only required when trasnfering the file using ftp or scp."));

        config.add(new AttributeDefinition("transportUser", "string",
                "User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports."));

        config.add(new AttributeDefinition(
                "transportUserPassword", "secret", "User's password."));

        // Add the schema specific attributes
        config.add(new AttributeDefinition(CONFIG_PASSWD_FILE, "string",
                "Location of the passwd file for this unix server.", true,
                "/etc/passwd"));

        config.add(new AttributeDefinition(CONFIG_GROUP_FILE, "string",
                "Location of the group file for this unix server.", true,
                "/etc/group"));

        // Looks up partitioning configuration from super class and gives them
        // back here as well.
        List<AttributeDefinition> pconfigs = getPartitionConfigs();
        // Partition settings are added after the file settings, and only when the parent class
        // returns some.
        if (pconfigs != null) {
            config.addAll(pconfigs);
        }

        return config;
    }

    /**
     * Return an iterator for a specific object type.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
            Filter filter, Map<String,Object> options) throws ConnectorException {

        Schema schema = getSchema(objectType);
        String fileAttr = getTargetFileAttributeName(schema);
        CloseableIterator<ResourceObject> it = null;
        InputStream stream = null;

        try {
            String fileName = getRequiredStringAttribute(fileAttr);
            // The opened stream is handed to the iterator; it is closed here only when no
            // iterator is built.
            stream = getFileStream(fileName);
            if (null == stream) {
                throw new ConnectorException(
                        "Unable to open filestream  for file: " + fileName);
            }

            it = getIterator(stream, schema, options);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } finally {
            if (it == null) {
                closeStream(stream);
            }
        }
        return it;
    }

    /**
     * Retrieve the appropriate iterator for the Unix Connector.
     * NOTE: This will be a different iterator than the one returned by the
     * {@link DelimitedFileConnector} for 2 simple reasons.
     *
     * 1) UnixConnector needs to be capable of resolving primary and secondary
     *    group membership of the account
     * 2) UnixConnector also resolves group members by returning the user list,
     *    as well as any primary group mapping onto the users list where the
     *    user information comes from a different location.
     */
    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream stream,
            Schema schema, Map<String,Object> options)
            throws ConnectorException {

        return new UnixDelimitedIterator(stream, schema, options);
    }

    /**
     * Return the configured file name for the object type of the given schema.
     */
    @Override
    public String getFileName(Schema schema) throws ConnectorException {
        // A per-schema "file" setting takes precedence over the application-level passwd or group
        // file setting.
        String fileName = (String) getSchemaConfig(schema, "file");
        if (fileName == null) {
            String fileAttr = getTargetFileAttributeName(schema);
            try {
                fileName = getRequiredStringAttribute(fileAttr);
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
        }
        return fileName;
    }

    /**
     * Return the name of the configuration attribute that holds the name of
     * the file to read for the given object type.
     */
    private String getTargetFileAttributeName(Schema schema) {
        String type = schema.getObjectType();
        String attrName = null;
        // Only the account and group types map to a file. Any other type, or a null type, gives
        // null.
        if (type != null) {
            if ("account".compareTo(type) == 0) {
                attrName = CONFIG_PASSWD_FILE;
            } else if ("group".compareTo(type) == 0) {
                attrName = CONFIG_GROUP_FILE;
            }
        }

        return attrName;
    }

    /**
     * Fall back to the well known column order when no column names
     * are configured.
     */
    @Override
    public List<String> getColumnNames(Schema schema)
            throws ConnectorException {

        List<String> cols = super.getColumnNames(schema);
        // Configured column names always win. Without them, account uses the passwd order and
        // every other schema uses the group order.
        if (Util.size(cols) == 0) {
            if (isAccount(schema)) {
                cols = Arrays.asList(userAttrOrder);
            } else {
                cols = Arrays.asList(groupAttrOrder);
            }
        }

        return cols;
    }


    /**
     * Gets an account iterator using the passwd file.
     * @throws ConnectorException
     */
    protected UnixDelimitedMapIterator getAccountIterator()
            throws ConnectorException {

        InputStream accountStream = null;
        try {
            String accountFile = getRequiredStringAttribute(CONFIG_PASSWD_FILE);
            accountStream = getFileStream(accountFile);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }

        return getAccountIterator(accountStream);
    }

    /**
     * Gets an account iterator using the supplied stream.
     * @throws ConnectorException
     */
    protected UnixDelimitedMapIterator getAccountIterator(InputStream accountStream )
            throws ConnectorException {

        // Passing null options means these helper iterators get the parent class's default
        // options, not the caller's.
        return new UnixDelimitedMapIterator(accountStream, getSchema("account"), null);
    }

    /**
     * Gets a group iterator using the group file.
     * @throws ConnectorException
     */
    protected UnixDelimitedMapIterator getGroupIterator() 
            throws ConnectorException {

        InputStream groupStream = null;
        try {
            String groupfile = getRequiredStringAttribute(CONFIG_GROUP_FILE);
            groupStream = getFileStream(groupfile);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }

        return getGroupIterator(groupStream);
    }

    /**
     * Gets an group iterator using the supplied stream.
     * @throws ConnectorException
     */
    protected UnixDelimitedMapIterator getGroupIterator(InputStream groupStream )
            throws ConnectorException {

        return new UnixDelimitedMapIterator(groupStream, getSchema("group"), null);
    }

    private void closeStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Error closing stream. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Close the cached group and passwd streams along with the resources
     * of the super class, and clear the stream references.
     */
    @Override
    protected void closeResources() {
        // The streams are closed before the parent class releases its own resources.
        closeStream(_groupStream);
        closeStream(_passwdStream);

        super.closeResources();

        // The references are cleared so the next aggregation opens fresh streams instead of
        // resetting closed ones.
        _groupStream = null;
        _passwdStream = null;
    }

    //
    // local iterator
    //
    private class UnixDelimitedMapIterator extends DelimitedContentsIterator {

        Map<String, Object> _nextMap = null;

        public UnixDelimitedMapIterator(InputStream stream, Schema schema,
                Map<String,Object> options)
                throws ConnectorException {
            super(UNIX_DELIMITER, stream, schema, options);
        }

        @Override
        public synchronized boolean hasNext() {

            boolean hasNext = false;

            try {

                // Each call reads and consumes one record. getNextMap returns the record from the
                // latest hasNext, so calling hasNext twice skips a record.
                Map<String, Object> map = getNextCompleteRecord();
                if (map != null) {
                    _processed++;
                    printProgress();
                    _nextMap = map;
                    if (_nextMap != null) {
                        hasNext = true;

                        if (log.isDebugEnabled()) {
                            log.debug("Next Record" + UnixConnector.this.toXml(_nextMap));
                        }
                    }
                }
            } catch (ConnectorException e) {
                // The iterator interface can't throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            } catch ( GeneralException e ) {
                throw new RuntimeException(e);
            }

            // _iteratedToEnd is set once no complete record is left.
            if (!hasNext) {
                _iteratedToEnd = true;
                if (log.isDebugEnabled()) {
                    log.debug("Returned [" + _returned + "]");
                    log.debug("Merged [" + _merged + "]");
                    log.debug("Processed [" + _processed + "]");
                }
            }

            return hasNext;
        }

        public Map<String, Object> getNextMap() {
            return _nextMap;
        }

    }


    public class UnixDelimitedIterator extends DelimitedContentsIterator {

        ////////////////////////////////////////////////////////////////////////
        //
        // Iterator implementation
        //
        ////////////////////////////////////////////////////////////////////////

        /**
         * Constructor. Parses the supplied stream using the unix delimiter.
         *
         * @param stream
         * @param schema
         * @param options
         * @throws ConnectorException
         */
        public UnixDelimitedIterator(InputStream stream, Schema schema,
                Map<String,Object> options) throws ConnectorException {
            super(UNIX_DELIMITER, stream, schema, options);
        }


        @Override
        public Map<String, Object> buildMap(List<String> record,
                List<String> cols) throws ConnectorException {

            Map<String,Object> object = null;
            try {
                // The columns are parsed first. The derived groups or members are added after
                // that, and only when the schema defines that attribute.
                object = super.buildMap(record, cols);
                Schema schema = getSchema();
                if (isAccount(schema)) {
                    AttributeDefinition def = schema.getAttributeDefinition("groups");
                    if (null != def) {
                        List<String> groups = buildGroupList(object);
                        // An empty result leaves the attribute off, so the column value from the
                        // file (if any) is not overwritten.
                        if (Util.size(groups) > 0) {
                            object.put("groups", groups);
                        }
                    }
                } else if (isGroup(schema)) {
                    AttributeDefinition def = schema.getAttributeDefinition(ATTR_GROUP_MEMBERS);
                    if (null != def) {
                        List<String> members = buildMemberList(object);
                        if (Util.size(members) > 0) {
                            object.put(ATTR_GROUP_MEMBERS, members);
                        }
                    }
                }
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }

            return object;
        }


        ////////////////////////////////////////////////////////////////////////
        //
        // Build Group Membership Lists
        //      - Groups list for users object
        //
        ////////////////////////////////////////////////////////////////////////

        /**
         * Locate the group membership, if any, for a given user.
         */
        private List<String> buildGroupList(Map<String, Object> map)
                throws ConnectorException {

            // When set to true, the group file is rescanned for every user; otherwise the groups
            // are cached in memory after the first user.
            boolean useFile = getBooleanAttribute(CONFIG_USE_GROUP_FILE);
            if (useFile) {
                return lookupGroupsFromFile(map);
            }
            return lookupGroupsFromMemory(map);
        }

        /**
         * Retrieve or generate the local group file stream. The stream is
         * rewound for each user aggregated instead of being reopened.
         *
         * NOTE: Reading the group file per user makes the runtime on the
         * order of O(n x m) where n is the number of users and m is the
         * number of groups, but uses less memory than
         * lookupGroupsFromMemory.
         *
         * @throws ConnectorException
         */
        private InputStream getLocalGroupStream() throws ConnectorException {
            try {
                String fileName = getRequiredStringAttribute(CONFIG_GROUP_FILE);
                // The first call opens and marks the stream. Later calls rewind to that mark.
                if (_groupStream == null) {
                    _groupStream = getFileStream(fileName);
                    if (null == _groupStream) {
                        throw new ConnectorException(
                                "Unable to open filestream  for file: " + fileName);
                    }
                    // mark the stream so we can rewind between iterations
                    _groupStream.mark(0);
                } else {
                    try {
                        _groupStream.reset();
                    }
                    catch(Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception : " + e.toString() +
                                " while attempting to rewind. Reloading from stream.");
                        }
                        // If the rewind fails, the file is opened again from the start rather than
                        // read from a partly consumed stream.
                        closeStream(_groupStream);
                        _groupStream = null;

                        // rewind failed, open the file again
                        _groupStream = getFileStream(fileName);
                    }
                }
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }

            return _groupStream;
        }

        /**
         * This method will read the local group file, and check it for entries
         * that match the user.
         *
         * @param account
         *            - A user map
         * @return A list of all the groups that the user is a member of
         * @throws ConnectorException
         */
        private List<String> lookupGroupsFromFile(Map<String, Object> account)
                throws ConnectorException {

            List<String> groups = new ArrayList<String>();
            InputStream groupStream = getLocalGroupStream();

            if (null != groupStream) {
                UnixDelimitedMapIterator it = null;
                try {
                    // The whole group file is scanned for each user, which gives n users × m
                    // groups reads.
                    it = getGroupIterator(groupStream);
                    while (it.hasNext()) {
                        Map<String, Object> group = it.getNextMap();
                        updateUsersGroups(group, account, groups);
                    }
                } finally {
                    if (it != null) {
                        it.close();
                    }
                    it = null;
                }
            } else {
                log.error("Group stream was null when trying to read group file");
            }

            // A null return, not an empty list, tells buildMap to leave the groups attribute
            // unset.
            return groups.size() > 0 ? groups : null;
        }

        /**
         * Initialize the cache of groups that are to be globally accessed from
         * memory.
         *
         * @return A list of all of the groups that an account is a member of.
         * @throws ConnectorException
         */
        private List<String> lookupGroupsFromMemory(Map<String, Object> account)
                throws ConnectorException {

            List<String> groups = new ArrayList<String>();
            // The cache is filled and this first account is matched in the same pass, so the first
            // user isn't missed. Later users only walk the cache.
            if (null == _groupCache) {
                _groupCache = new ArrayList<Map<String, Object>>();
                UnixDelimitedMapIterator it = null;
                try {
                    it = getGroupIterator();
                    while (it.hasNext()) {
                        Map<String, Object> group = it.getNextMap();
                        _groupCache.add(group);
                        updateUsersGroups(group, account, groups);
                    }
                } finally {
                    if (it != null) {
                        it.close();
                    }
                    it = null;
                }
            } else if (Util.size(_groupCache) > 0) {
                for (Map<String, Object> group : _groupCache) {
                    updateUsersGroups(group, account, groups);
                }
            }

            return Util.size(groups) > 0 ? groups : null;
        }


        /**
         * Checks to see if the user is a member of the group. This handles
         * group membership, as well as a user's primary group membership.
         *
         * NOTE: This will modify the supplied groups list on success.
         *
         * @param group
         * @param account
         * @param groups
         */
        private void updateUsersGroups(Map<String, Object> group,
                Map<String, Object> account, List<String> groups) {

            // Secondary membership is matched on the login name listed in the group's members
            // column.
            String memberName = (String) account.get(ATTR_USER_NAME);
            String groupName = (String) group.get(ATTR_GROUP_NAME);

            // The contains check keeps a group from appearing twice when the user is both listed
            // and primary.
            if (inMemberList(group, memberName) && !groups.contains(groupName)) {
                groups.add(groupName);
            }

            // Primary group membership comes from the passwd entry rather
            // than from the group file.
            String usersPrimaryGroup = (String) account.get(ATTR_PRIMARY_GROUP_ID);
            // A primary group id match adds the group even if the user is not in its members
            // column. It also writes primaryGroupName into the account map as a side effect.
            if (null != usersPrimaryGroup) {
                String groupsId = (String) group.get(ATTR_GROUP_ID);
                if (null != groupsId &&
                        usersPrimaryGroup.compareTo(groupsId) == 0) {
                    if( !groups.contains(groupName) ) groups.add(groupName);
                    account.put(ATTR_PRIMARY_GROUP_NAME, groupName);
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error("Account [" + memberName +
                            "] did not have a primary group id.");
                }
            }
        }

        /**
         * Checks to see if the member name is in the group's member list.
         */
        private boolean inMemberList(Map<String, Object> group, String memberName) {
            boolean member = false;
            String memberString = (String) group.get(ATTR_GROUP_MEMBERS);
            List<String> members = null;
            // A blank or missing members value means no members.
            if (Util.getString(memberString) != null) {
                members = CollectorServices.buildStringList(memberString, true);
            }
            if (Util.size(members) > 0 && members.contains(memberName)) {
                member = true;
            }

            return member;
        }


        ////////////////////////////////////////////////////////////////////////
        //
        // Build Member List
        //
        ////////////////////////////////////////////////////////////////////////

        /**
         * Build the list of members of a specific group.
         */
        private List<String> buildMemberList(Map<String, Object> group)
                throws ConnectorException {

            // The listed members come first and primary-group users are appended after them, with
            // no duplicates.
            String memberString = (String) group.get(ATTR_GROUP_MEMBERS);
            List<String> members = null;
            if (Util.getString(memberString) != null) {
                members = CollectorServices.buildStringList(memberString, true);
            }

            // Always start from a list, even an empty one, so primary-group users can still be
            // added to groups that list no members.
            if (members == null) {
                members = new ArrayList<String>();
            }

            addInPrimaryGroupReferences(group, members);

            return Util.size(members) > 0 ? members : null;
        }

        /**
         * Add the users whose primary group is this group.
         */
        private void addInPrimaryGroupReferences(Map<String, Object> group,
                List<String> members) throws ConnectorException {
            boolean useFile = getBooleanAttribute(CONFIG_USE_PASSWD_FILE);
            if (useFile) {
                lookupPrimaryGroupUsersFromFile(group, members);
            } else {
                lookupPrimaryGroupUsersFromMemory(group, members);
            }
        }


        /**
         * Retrieve or generate the local user file stream. The stream is
         * rewound for each group aggregated instead of being reopened while
         * computing primary group memberships.
         *
         * @throws ConnectorException
         */
        private InputStream getLocalUserStream() throws ConnectorException {
            try {
                String fileName = getRequiredStringAttribute(CONFIG_PASSWD_FILE);
                // The first call opens and marks the passwd stream. Later calls, one per group,
                // rewind it.
                if (_passwdStream == null) {
                    _passwdStream = getFileStream(fileName);
                    if (null == _passwdStream) {
                        throw new ConnectorException(
                            "Unable to open filestream  for file: " + fileName);
                    }
                    // mark this stream so we can re-wind
                    _passwdStream.mark(0);
                } else {
                    // We're not guaranteed anything about input streams, so
                    // if the rewind fails we'll need to recreate it :/
                    try {
                        _passwdStream.reset();
                    }
                    catch(Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception : " + e.toString() +
                                " while attempting to rewind." +
                                " Reloading from stream.");
                        }

                        // If the rewind fails, the file is reopened so each group scan starts from
                        // the first passwd line.
                        closeStream(_passwdStream);
                        _passwdStream = null;

                        // rewind failed, open the file again
                        _passwdStream = getFileStream(fileName);
                    }
                }
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
            return _passwdStream;
        }


        /**
         * Using the passwd / user file, seek all lines that have an entry in
         * the primaryGroupId field the match the id supplied in the group
         * object.
         *
         * @param group
         * @param members
         * @throws ConnectorException
         */
        private void lookupPrimaryGroupUsersFromFile(Map<String, Object> group,
                List<String> members) throws ConnectorException {

            InputStream userStream = getLocalUserStream();

            if (null != userStream) {
                String groupId = (String) group.get(ATTR_GROUP_ID);
                UnixDelimitedMapIterator it = null;
                try {
                    it = getAccountIterator(userStream);
                    while (it.hasNext()) {
                        Map<String, Object> account = it.getNextMap();
                        String userId = (String) account.get(ATTR_USER_NAME);
                        String usersPrimaryGroup = (String) account.get(ATTR_PRIMARY_GROUP_ID);
                        // This matches the user's primary group id against this group's id as
                        // strings, e.g. "0" with "0".
                        if (usersPrimaryGroup.compareTo(groupId) == 0) {
                            if (!members.contains(userId)) {
                                members.add(userId);
                            }
                        }
                    } 
                } finally {
                    if (it != null) {
                        it.close();
                    }
                    it = null;
                }
            } else {
                log.error("Group stream was null when trying to read group file");
            }
        }

        /**
         * Using the global cache, iterate over the data, building a mapping
         * between group ids and the appropriate users. Then use that object to
         * update all groups that shows up.
         *
         * @throws ConnectorException
         */
        private void lookupPrimaryGroupUsersFromMemory(Map<String, Object> group,
                List<String> members) throws ConnectorException {

            // The cache is built once on the first group. It maps each primary group id to the
            // login names that use it.
            if (null == _primaryGroupMappingCache) {
                fillUserCache();
            }

            String groupId = (String) group.get(ATTR_GROUP_ID);
            // Groups with no id get no primary members and only a warning.
            if (null != groupId) {
                HashSet<String> primaryGroupUsers =
                        _primaryGroupMappingCache.get(groupId);
                if (Util.size(primaryGroupUsers) > 0) {
                    for (String name : primaryGroupUsers) {
                        if (!members.contains(name)) {
                            members.add(name);
                        }
                    }
                }
            }
            else {
                if (log.isWarnEnabled()) {
                    log.warn("Group encountered without an id. [" +
                        (String)group.get(ATTR_GROUP_NAME) + "]");
                }
            }
        }

        private void fillUserCache() throws ConnectorException {

            log.debug("FILLING USER CACHE...");
            // This is built from one full pass over the passwd file. For example, users root (gid
            // 0) and bin (gid 0) give {"0": {root, bin}}.
            _primaryGroupMappingCache = new HashMap<String, HashSet<String>>();
            UnixDelimitedMapIterator it = null;
            try {
                it = getAccountIterator();
                while (it.hasNext()) {
                    Map<String, Object> account = it.getNextMap();
                    String userId =
                            (String) account.get(ATTR_USER_NAME);
                    String usersPrimaryGroup =
                            (String) account.get(ATTR_PRIMARY_GROUP_ID);
                    HashSet<String> currentMembers =
                            _primaryGroupMappingCache.get(usersPrimaryGroup);
                    // The first user seen for a group id creates its set. Later users with that id
                    // join the same set.
                    if (null == currentMembers) {
                        currentMembers = new HashSet<String>();
                    }
                    if (!currentMembers.contains(userId)) {
                        currentMembers.add(userId);
                    }

                    // Accounts with no primary group id are stored under a null key. No group
                    // lookup reaches that key, because id-less groups are skipped.
                    _primaryGroupMappingCache.put(usersPrimaryGroup, currentMembers);
                }
            } finally {
                if (it != null) {
                    it.close();
                }
                it = null;
            }
        }
    }

}
