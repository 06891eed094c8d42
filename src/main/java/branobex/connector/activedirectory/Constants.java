/*
 * Central holder of string keys, default values and fixed text shared across the Active Directory
 * connector, grouped into nested holder classes by concern such as cache, membership, domain,
 * LDAP, forest, search and delta handling. Most members are compile-time constants, which the Java
 * compiler copies into each class that reads them, so a changed value only reaches callers once
 * they are recompiled. Other code compares against the string values, not the constant names, and
 * several keys are defined more than once with the same value in different holders. The Kerberos
 * and JaasConfig holders instead build multi-line configuration text when their class is
 * initialized.
 */
package branobex.connector.activedirectory;

import java.io.File;

public class Constants {

    /**
     * Read from the running platform, so text built from it uses carriage return plus line feed on
     * Windows and a single line feed on most other systems. It is a method result rather than a
     * compile-time constant, so every string built from it, as in Kerberos and JaasConfig, is
     * computed at class initialization.
     */
    public static final String NEW_LINE = System.lineSeparator();

    public static final String ATT_CREATED_MEMBERSHIPS_ON_GROUP_DCS = "groupDCs";

    public static final String CONFIG_ATT_LDAP_EXTENDED_CONTROLS = "ldapExtendedControls";

    public static final String CONFIG_ATT_USE_SNGLE_THREADED_COOKIE_SRCH = "useSingleThreadedCookieSearch";

    // Variable used to specify state of partition while aggregation progress.
    public static final String PARTITION_OPS_PHASE = "PHASE";
    // Variable used to maintain number of required partition while aggregation progress.
    public static final String PARITION_OPS_SUGGESTED_PARTITION_COUNT = "suggestedPartitionCount";

    

    // Partition Name for preload membership.
    public static final String PARTITION_NAME_PRELOAD_MEMBERSHIPS = "Preload Memberships";

    public static final String CONFIG_CONFIGURATION = "CONFIGURATION";
    public static final String CONFIG_SERVER_INFO = "SERVER_INFO";
    public static final String CONFIG_EXCHANGE_SETTINGS = "exchangeSettings";

    /**
     * Key for the authentication setting; the next two constants are the only values for it that
     * this class defines.
     */
    public static final String CONFIG_AUTHENTICATION_TYPE = "authenticationType";
    public static final String CONFIG_AUTHENTICATION_TYPE_VALUE_SIMPLE = "simple";
    public static final String CONFIG_AUTHENTICATION_TYPE_VALUE_STRONG = "strong";

    public static final String ATT_ALLOW_AUTO_PARTITIONING = "allowAutoPartitioning";
    public static final String ATT_USE_ACCOUNT_SCOPE_FOR_CONTACT = "useAccountScopeForContact";
    /**
     * Key naming which attribute serves as the display attribute for contacts; the constant after
     * it is paired with it by name as the default.
     */
    public static final String ATT_DISPLAY_ATTR_FOR_CONTACTS = "displayAttributeForContacts";

    public static final String ATT_DEFAULT_DISPLAY_ATTR_FOR_CONTACTS = "cn";

    /**
     * 256 equals the number of distinct single-byte values, 0x00 through 0xff.
     */
    public static final int MAX_GUID_BASED_PARTITIONS = 256;
    /**
     * The Java literal holds one backslash, so the value is (objectGUID=*\ with the parenthesis
     * still open; in LDAP filter syntax a backslash starts a two-hex-digit escape of one byte, so
     * text appended to this prefix has to complete that escape and add the closing parenthesis
     * before the filter is valid.
     */
    public static final String GUID_PARTITION_PREFIX = "(objectGUID=*\\";
    /**
     * Character codes of '0' and '9': a char is a decimal digit when its int value lies in the
     * closed range ASCII_ZERO to ASCII_NINE, e.g. '5' is 53.
     */
    public static final int ASCII_ZERO = 48;
    public static final int ASCII_NINE = 57;

    public static final String PARTITION_NAME_UNKNOWN = "UNKNOWN";

    public static final int LOG_INFO_CACHE_ENTRIES_PRINT_INTERVAL = 1000;

    public static final String SPACE_SEPARATOR = " ";

    public static final String PHASE_FINISH = "finish";

    /**
     * Selects by a single numeric sAMAccountType value rather than by object class, so the digits
     * must be kept exactly as written.
     */
    public static final String DEFAULT_USER_OBJECT_SEARCH_FILTER = "(sAMAccountType=805306368)";
    /**
     * AND of two terms whose first term is the whole of DEFAULT_USER_AND_CONTACT_SEARCH_FILTER, so
     * every object this filter matches is also matched by that broader filter.
     */
    public static final String DEFAULT_CONTACT_OBJECT_SEARCH_FILTER = "(&(objectCategory=Person)(objectClass=Contact))";

    public static final String DEFAULT_USER_AND_CONTACT_SEARCH_FILTER = "(objectCategory=Person)";

    public static final String OPENING_PARENTHESIS = "(";
    public static final String CLOSING_PARENTHESIS = ")";
    /**
     * Pieces for building filters by concatenation: "(&" + "(" + OBJECT_CLASS + EQUAL_SYMBOL +
     * "user" + ")" + CLOSING_PARENTHESIS gives (&(objectClass=user)); each (& opened this way
     * needs its own closing parenthesis.
     */
    public static final String LDAP_AND_OPERATOR_PREFIXED_WITH_PARENTHESIS = "(&";
    public static final String OBJECT_CLASS = "objectClass";
    public static final String EQUAL_SYMBOL = "=";

    /**
     * Message text rather than a key, all in lower case; Java equals and contains checks are
     * case-sensitive, so matching it against other text depends on exact case.
     */
    public static final String SASL_PTA_PASSWORD_EXPIRED_EXCEPTION = "password has expired";
    
    /**
     * Non-static inner holder; it may declare these static fields because each is a compile-time
     * constant, and they are read as Constants.ServerInfo members without any instance.
     */
    public class ServerInfo {
        public static final String CONFIG_FREE_MEMORY = "freeMemory";
        public static final String CONFIG_USABLE_SPACE = "usableSpace";

        public static final String CONFIG_MAX_THREADS = "maxThreads";
        /**
         * Default paired by name with CONFIG_MAX_THREADS.
         */
        public static final int CONFIG_DEFAULT_MAX_THREADS = 4;
    }

    public class Ehcache {
        public static final String CONFIG_CACHE_HOSTS = "cacheHosts";
        public static final String CONFIG_CACHE_RMI_PORT = "cacheRmiPort";
        // Overrides the listener port for cache notification
        // event processing.
        public static final String CONFIG_CACHE_REMOTE_OBJECT_PORT = "cacheRemoteObjectPort";

        public static final String CONFIG_ENABLE_CACHE = "enableCache";

        public static final String CACHE_REP_TIMEOUT = "cacheReplicationTimeout";
        public static final String CACHE_SOC_TIMEOUT_MS = "cacheSocketTimeoutMillis";

        // Used along with enableCache to enable DN to Sam caching.
        public static final String ATTR_DISABLE_FSP_AGGREGATION = "disableFspAggregation";

        /**
         * Key for the cache's in-memory size, counted in elements per its name; with the character
         * assumptions that follow, one user DN plus 50 group DNs of 64 characters each comes to 64
         * + 50 × 64 = 3264 characters.
         */
        public static final String CACHE_MEMORY_STORE_SIZE_IN_ELEMENTS = "memoryStoreSizeInElements";
        /**
         * Key for the minimum disk space; its default below is 2147483648, one more than
         * Integer.MAX_VALUE, which is why that default is a long with an L suffix, since an int
         * literal of that size does not compile.
         */
        public static final String CACHE_MIN_DISK_SPACE_IN_BYTES = "cacheMinDiskSpaceInBytes";
        // Assumed size of a group DN in characters.
        public static final int CACHE_DEAFULT_GROUP_DN_SIZE_IN_CHARS = 64;

        // Assumed size of a user DN in characters.
        public static final int CACHE_DEAFULT_USER_DN_SIZE_IN_CHARS = 64;

        // Assumed average number of group memberships per user.
        public static final int CACHE_DEAFULT_PER_USER_MEMBERSHIPS = 50;

        // Default value for free memory usage;
        public static final int CACHE_DEFAULT_FREE_MEM_USAGE_PERCENT = 30;
        // Default value for cache disk store.
        public static final long CACHE_DEFAULT_MIN_DISK_SPACE_IN_BYTES = 2147483648L; // 2GB

        // if set to -2 memory store size in elements will be infinity.
        public static final int CACHE_ALL_ELEMENTS_IN_MEMORY = -2;
        // Max/Min port number.
        public static final int MIN_PORT_NUMBER = 0;
        /**
         * 0 to 65535 is the full range of a 16-bit port number, so these bounds cover every value
         * a TCP or UDP port can take.
         */
        public static final int MAX_PORT_NUMBER = 65535;

        // flag which determines whether cache logs must be logged as info or debug.
        public static final String PRINT_INFO_LOGS = "printInfoLogs";
    }

    public class Membership {
        public static final String CONFIG_RESOLVE_FOREIGN_IDENT_DB =
                "resolveForeignIdentitiesUsingDatabase";

        public static final String CONFIG_CORRELATION_KEY_FOR_OBJECTSID =
                "correlationKeyForObjectSid";
        // Flag to indicate whether full scan should collect only security groups
        // or respective distribution groups as well.
        public static final String CONFIG_ONLY_SECURITY_GROUPS =
                "onlySecurityGroups";

        /**
         * Same value as Domain.ATT_USE_GROUP_MEMBERSHIP_PRELOADING and
         * Forest.ATT_USE_GROUP_MEMBERSHIP_PRELOADING, so all three name one key; changing one
         * value without the others splits them into separate keys.
         */
        public static final String CONFIG_USE_GROUP_MEMBERSHIP_PRELOADING = "useGroupMembershipPreloading";

        // Well known timer name shared by all the threads.
        public static final String MEMBERSHIP_UPDATE_TIMER_NAME = "membership-stats";
        // Timer stats are logged for every 60 seconds.
        public static final int MEMBERSHIP_STATS_TIMER_IN_MS = 60 * 1000;
        // Threshold of total membership operations needed to log the statistics
        // in log file.
        public static final int MEMBERSHIP_LOG_THRESHOLD = 2000;

        /**
         * Inner holder nested inside Membership, reached as Constants.Membership.Foreign.
         */
        public class Foreign {
            /**
             * Differs from the next value only in the case of its first letter; Java string
             * equality is case-sensitive, so code comparing against either must use the matching
             * one or ignore case.
             */
            public static final String NATIVE_FOREIGN_SECURITY_PRINICIPAL =
                    "ForeignSecurityPrincipal";
            public static final String ATTR_FOREIGN_SECURITY_PRINICIPAL =
                    "foreignSecurityPrincipal";
            // Attribute indicates the DN to specify the domain specific fsp-container.
            public static final String CONFIG_DOMAIN_FSP_CONTAINER_DN = "domainFspContainerDn";
        }
    }

    /**
     * Adding or reordering constants changes ordinal() values, and renaming one changes what
     * name() returns and what valueOf() accepts, so any stored or configured form of a bind type
     * depends on these exact names.
     */
    public enum BindType {
        DEFAULT,
        IQSERVICE,
        SERVERBIND,
        DNS
    }
    
    /**
     * Keys and defaults for per-domain settings; LDAP_URL, MAX_VALUE, RPC_SERVICE,
     * CONFIG_LDAP_ATTR_BINARY, ATTR_OBJECTGUID, ATTR_MSEXCH_MAILBOXGUID, ATTR_OBJECT_SID and
     * CONFIG_LDAP_CONTEXT_FACTORY repeat the LDAP holder's strings exactly, so an edit to one copy
     * should be matched in the other.
     */
    public class Domain {

        public static final String ATT_DOMAIN_DN = "domainDN";
        public static final String ATT_USER = "user";
        public static final String ATT_PASSWORD = "password";
        public static final String ATT_SERVERS = "servers";
        public static final String ATT_USE_SSL = "useSSL";
        public static final String ATT_PORT = "port";
        public static final String ATT_AUTH_TYPE = "authorizationType";
        public static final String ATT_DOMAIN_ITERATE_SEARCH_FILTER =
                "domainIterateSearchFilter";
        public static final String ATT_USE_GROUP_MEMBERSHIP_PRELOADING = "useGroupMembershipPreloading";

        // Flag used to indicate whether the domain should be treated
        // as attribute or leaf node when forest schema (global catalog)
        // is the target.
        public static final String ATT_IS_LEAF_NODE_IN_TREE = "isLeafNodeInTree";

        /**
         * Standard LDAP port, with SSL_PORT the standard LDAP-over-SSL port; both are kept as
         * strings, not ints.
         */
        public static final String DEFAULT_PORT = "389";
        public static final String SSL_PORT = "636";
        public static final String AUTH_TYPE_SIMPLE = "simple";

        public static final String CONFIG_DOMAIN_SETTING = "domainSettings";

        public static final String CONFIG_USE_SERVERLESS = "useServerless";
        public static final String CONFIG_FASTEST_DC = "fastestDC";
        /**
         * Scheme prefix ending in the double slash; a full URL still needs a host after it.
         */
        public static final String LDAP_URL = "ldap://";

        /**
         * Integer.MAX_VALUE, 2147483647, the largest int.
         */
        public static final int MAX_VALUE = Integer.MAX_VALUE;
        public static final String RPC_SERVICE = "ADConnector";

        public static final String CONFIG_HOST = "host";
        public static final String CONFIG_ACCOUNT = "account";
        public static final String CONFIG_GROUP = "group";
        public static final String CONFIG_CONTACT = "contact";
        public static final String ATTR_NAME = "name";

        /**
         * Name of the JNDI environment property listing attributes that the LDAP provider returns
         * as byte arrays instead of strings, which binary attributes such as objectGUID and
         * objectSid need.
         */
        public static final String CONFIG_LDAP_ATTR_BINARY = "java.naming.ldap.attributes.binary";
        /**
         * All lower case while ATTR_OBJECT_SID is camel case; LDAP matches attribute names without
         * regard to case, but Java string comparisons of these values do not.
         */
        public static final String ATTR_OBJECTGUID = "objectguid";
        // Object Type attribute
        public static final String ATTR_OBJECTTYPE = "objectType";
        // Mail box GUID
        public static final String ATTR_MSEXCH_MAILBOXGUID = "msExchMailboxGuid";
        public static final String ATTR_OBJECT_SID = "objectSid";
        public static final String CONFIG_LDAP_CONTEXT_FACTORY = "ldapContextFactory";

        public static final String ATT_AGGREGATION_MAX_RETRIES =
                "aggregationMaxRetries";
        public static final String ATT_AGGREGATION_RETRY_THRESHOLD =
                "aggregationRetryThreshold";
        /**
         * Fixed retry count and interval, separate from the ATT_AGGREGATION_* constants above,
         * which are only key names.
         */
        public static final int MAX_RETRY_AGGREGATION_ATTEMPT = 5;
        public static final int RETRY_INTERVAL_SECONDS = 10;
        
        // Don't bind using DNS & prefer servers list. If servers are not configured,then bind using DNS
        public static final String SKIP_BIND_USING_DNS = "skipBindUsingDNS";

    }

    /**
     * Holder for LDAP and JNDI connection settings, context keys and attribute names.
     */
    public class LDAP {
        public static final String LDAP_URL = "ldap://";
        public static final int MAX_VALUE = Integer.MAX_VALUE;
        public static final String RPC_SERVICE = "ADConnector";

        public static final String CONFIG_LDAP_ATTR_BINARY =
                "java.naming.ldap.attributes.binary";
        public static final String ATTR_OBJECTGUID = "objectguid";
        public static final String ATTR_MSEXCH_MAILBOXGUID =
                "msExchMailboxGuid";
        public static final String ATTR_OBJECT_SID = "objectSid";
        public static final String ATTR_MS_DS_CONSISTENCYGUID = "mS-DS-ConsistencyGuid";
        public static final String ATTR_SID_HISTORY = "sIDHistory";

        public static final String CONFIG_LDAP_CONTEXT_FACTORY =
                "ldapContextFactory";
        /**
         * Class name of the JDK's built-in LDAP initial context factory, the usual value for the
         * JNDI initial context factory property.
         */
        public static final String LDAP_CONTEXT =
                "com.sun.jndi.ldap.LdapCtxFactory";
        /**
         * Property names from the JDK LDAP provider: the first turns connection pooling on for a
         * context, the second lists which protocols, plain and ssl, may be pooled.
         */
        public static final String JNDI_POOL_PROPERTY =
                "com.sun.jndi.ldap.connect.pool";
        public static final String JNDI_POOL_PROTOCOL_PROPERTY =
                "com.sun.jndi.ldap.connect.pool.protocol";

        public static final String CONFIG_DISABLE_POOLING = "disablepooling";
        public static final String CONFIG_REFERRAL = "referral";
        public static final String CONFIG_LDAP_DEREF_ALIASES =
                "ldapDrefAliases";

        public static final String ATT_AD_CONFIG = "adconfig";
        public static final String ATT_CREATED_ON_SERVER = "createdOnServer";
        public static final String ATT_IS_AGGREGATION = "isAggregation";
        public static final String ATT_LAST_WORKING_SERVER_MAP =
                "lastWorkingServerMap";
        public static final String ATT_DOMAIN_SETTING_SERVERLESS_BIND_MAP = "domainSettingServerlessBindMap";
        public static final String ATT_FASTEST_DC_MAP = "fastestDCMap";;
        public static final String ATT_ENVIRONMENT = "environment";

        public static final String TYPE_FSP = "ForeignSecurityPrincipals";
        /**
         * Same string as Membership.Foreign.ATTR_FOREIGN_SECURITY_PRINICIPAL, while TYPE_FSP holds
         * the plural form.
         */
        public static final String TYPE_FSP_CLASS = "foreignSecurityPrincipal";

        /**
         * Upper-case attribute name as it appears at the start of DNs such as CN=... .
         */
        public static final String ATT_COMMAN_NAME = "CN";
        public static final String ATT_MEMBEROF = "memberOf";
        public static final String ATT_MEMBER = "member";

        // Number of objects retrieved per page.
        public static final String CONFIG_PAGE_SIZE = "pageSize";
        /**
         * Default paired with CONFIG_PAGE_SIZE: entries requested per page.
         */
        public static final int DEFAULT_PAGE_SIZE = 500;
        // Maximum number of empty paged result sets allowed before
        // iteration stops.
        public static final String MAX_EMPTY_ENUMERATION_COUNT =
                "maxEmptyEnumerationCount";
        /**
         * Default paired with MAX_EMPTY_ENUMERATION_COUNT.
         */
        public static final int DEFAULT_MAX_EMPTY_ENUMERATION_COUNT = 100;
        public static final String IS_PARTITION = "partition";

        public static final String TESTNG = "TestNG";
        public static final String TEST_CONNECTION = "testConnection";
    }

    /**
     * Keys for forest-level settings, including separate forest admin credentials and a global
     * catalog server.
     */
    public class Forest {

        public static final String ATT_FOREST_NAME = "forestName";
        public static final String ATT_USE_TLS = "useTLS";
        public static final String ATT_GC_SERVER = "gcServer";
        public static final String ATT_MANAGE_ALL_DOMOAINS =
                "manageAllDomains";
        public static final String ATT_USE_GROUP_MEMBERSHIP_PRELOADING = "useGroupMembershipPreloading";

        public static final String CONFIG_FOREST_LIST = "forestSettings";
        public static final String CONFIG_USE_SSL_FOR_GC = "useSSLForGC";
        // Forest admin user/password/GC
        public static final String ATT_FOREST_ADMIN = "forestAdmin";
        public static final String ATT_FOREST_ADMIN_PASS =
                "forestAdminPassword";
        public static final String ATT_FOREST_GC = "forestGC";

        public static final String DEFAULT_FOREST_NAME = "defaultForest";

    }

    /**
     * Keys for search base and filter settings; two of them are composed from others at compile
     * time.
     */
    public class SearchDN {

        public static final String ATT_SEARCH_DN = "searchDN";
        public static final String ATT_ITERATE_SEARCH_FILTER =
                "iterateSearchFilter";
        public static final String ATT_PRIMARY_GROUP_SEARCH_DN =
                "primaryGroupSearchDN";
        public static final String ATT_GROUP_MEMBERSHIP_SEARCH_DN =
                "groupMembershipSearchDN";
        public static final String CONFIG_GROUPMEMBER_SEARCH_DN =
                "groupMemberSearchDN";
        public static final String ATT_GROUP_MEMBER_FILTER_STRING =
                "groupMemberFilterString";
        public static final String ATT_SEARCH_SCOPE = "searchScope";
        public static final String CONFIG_SEARCH_DNS = "searchDNs";

        /**
         * Compile-time concatenation: "group." + "searchDN" + "s" gives group.searchDNs, and the
         * next line gives group.searchScope; renaming ATT_SEARCH_DN or ATT_SEARCH_SCOPE changes
         * these keys as well.
         */
        public static final String CONFIG_GROUP_SEARCH_DNS = "group." + ATT_SEARCH_DN + "s";
        public static final String CONFIG_GROUP_SEARCH_SCOPE = "group." + ATT_SEARCH_SCOPE;

        // Cross Domain Marker
        public static final String ATT_CROSS_DOMAIN_GROUP_SEARCH_DN =
                "crossDomainGroupSearchDN";

    }

    /**
     * Keys for data analysis and group membership preload statistics.
     */
    public class DataAnalysis {
        /** Flag to enable data analysis using appln config */
        public static final String APP_ATTR_DATA_ANALYSIS = "computePreload";

        // Data analysis and statistic related configuration parameters.
        /**
         * DATA_ANALYSIS_ATTR_TOTAL_USERCOUNT indicates the total number of
         * users.
         */
        public static final String DATA_ANALYSIS_ATTR_TOTAL_USERCOUNT =
                "totalUsers";
        /**
         * DATA_ANALYSIS_ATTR_PRELOAD_TIME indicates the amount of time to fill
         * the cache with complete group membership of all the users.
         */
        public static final String DATA_ANALYSIS_ATTR_PRELOAD_TIME = "preloadingTime";

        /**
         * DATA_ANALYSIS_ATTR_WITHOUT_PRELOAD_TIME indicates the amount of time
         * to compute memberships of all the users when there is no preloading
         * happened.
         */
        public static final String DATA_ANALYSIS_ATTR_WITHOUT_PRELOAD_TIME =
                "withoutPreloadingTime";

        /**
         * DATA_ANALYSIS_ATTR_PRELOADING indicates the amount of users used for
         * the cache filling.
         */
        public static final String DATA_ANALYSIS_ATTR_PRELOADING =
                "preloading";

        /**
         * Key of the group membership preload partition list.
         */
        public static final String GROUP_MEMBERSHIP_PRELOAD_PARTITIONS_LIST =
                "groupMembershipPartitionsList";

        /**
         * DATA_ANALYSIS_USER_PARTITIONS_LIST keeps track of the users
         * partitioning.
         */
        public static final String DATA_ANALYSIS_USER_PARTITIONS_LIST =
                "userPartitionsList";

        public static final String DATA_ANALYSIS_PHASE_STATISTICS =
                "PHASE_STATISTICS";

        public static final String CONFIG_DISABLE_COMPUTE_PRELOADING = "disableComputePreloading";

        /**
         * The colon is part of the value, so a key built with it keeps it, e.g. DN: followed by
         * the DN text.
         */
        public static final String CONFIG_USER_AGG_KEY_PREFIX = "DN:";

    }

    /**
     * Keys and markers for delta aggregation.
     */
    public class Delta {
        public static final String DIRSYNC_ITERATOR = "dirSyncIterator";
        public static final String COOKIE_STATS_PHASE = "StatisticsPhase";
        public static final String ATT_MEMBERS_ADDED = "membersAdded";
        public static final String ATT_MEMBERS_REMOVED = "membersRemoved";

        // this is a pattern that is added to the users groups attribute,
        // this simplifies downstream processing
        public static final String USR_GROUPS_ADDED = "+";
        public static final String USR_GROUPS_REMOVED = "-";

        /**
         * Like CONFIG_USER_AGG_KEY_PREFIX, ends with a colon that is part of the value.
         */
        public static final String FSP_ONLY_DOMAIN = "FSP_ONLY_DOMAIN:";
        public static final String DELTA_COOKIE = "DeltaCookie";
        public static final String USERS_WITH_MEM_CHANGES =  "UsersWithMemChanges";
        public static final String USERS_WITH_MEM_CHANGES_COUNT =  "UsersWithMemChangesCount";
        public static final String IS_DELTA_AGG = "isDeltaAgg";

        public static final String CONFIG_SKIP_OBJ_TYPE_CHECK_FOR_MEMBERS_IN_DELTA = "skipObjTypeCheckForMembersInDelta";
    }
    
    /**
     * Keys and phase numbers for partitioned delta aggregation.
     */
    public class DeltaPartition {
        public static final String ATT_GROUP_MEMBERSHIP_DELTA = "GroupMembershipDelta";
        public static final String ATT_GROUP_MEM_AGG_PHASE = "GroupMembershipAggPhase";
        public static final String ATT_GROUP_MEMBERSHIP_PRELOAD = "GroupMembershipPerloading";
        /**
         * Phase numbers in ascending order 0, 1, 2; they must stay distinct so a stored phase
         * number maps back to exactly one phase.
         */
        public static final int ACCOUNT_AGG_PHASE = 0;
        public static final int GROUP_MEM_AGG_PHASE = 1;
        public static final int SAVE_LATEST_COOKIES_PHASE = 2;
        public static final String NUMBER_OF_PARTITION_THREAD="NumberOfPartitionThread";
        public static final String PARTITON_INDEX = "partitionIndex";
        public static final String COOKIE_MAP = "cookieMap";
        public static final String DELTA_PHASE = "DeltaPhase";
        /**
         * Same string as the outer PARTITION_OPS_PHASE, so the two cannot be told apart as map
         * keys.
         */
        public static final String PHASE = "PHASE";
        public static final String PHASE_NAME = "phaseName";
        public static final String CACHE_SIZE = "cacheSize";
        public static final String CACHE_GROUP_MEM = "cachedGroupMembership";
        public static final String FAILED_PRELOAD_DOMAIN = "failedPreloadDomain";
        /**
         * Same value, a single space, as the outer SPACE_SEPARATOR.
         */
        public static final String SEPERATOR = " ";
    }


    /**
     * Declared static, unlike the holders above; its values come from System.getProperty, NEW_LINE
     * and toUpperCase/toLowerCase calls, so they are computed when the class is first initialized
     * rather than copied into callers at compile time.
     */
    public static class Kerberos {
        /**
         * Full path in the JVM temporary directory, but without an extension; FILE_NAME_EXTN holds
         * the .conf extension separately.
         */
        public static final String FILE_NAME_SUFFIX = System.getProperty("java.io.tmpdir") + File.separator + "iiq.ad.krb5";
        public static final String FILE_NAME_EXTN = ".conf";
        /**
         * Word used in the realm and domain mapping entries below.
         */
        public static final String DOMAIN_NAME = "DOMAIN.NAME";
        /**
         * File header whose lines are joined with NEW_LINE, ending in the [libdefaults] section
         * with no trailing line separator, so the text placed after it has to start with one.
         */
        public static final String HEADER =
                "#" + NEW_LINE +
                        "# All rights reserved." + NEW_LINE +
                        "#" + NEW_LINE +
                        "#pragma ident @(#)krb5.conf   1.1 00/12/08" + NEW_LINE +
                        "" + NEW_LINE +
                        "[libdefaults]" + NEW_LINE +
                        "  default_checksum = rsa-md5";
        public static final String REALMS_SECTION = "[realms]";
        /**
         * Built from the upper-case and lower-case forms of DOMAIN_NAME: an indented DOMAIN.NAME =
         * { line, a kdc = domain.name line and a closing brace, so text replacing the domain here
         * must match both casings.
         */
        public static final String REALMS_SECTION_ENTRY =
                "        " +
                        DOMAIN_NAME.toUpperCase() + " = {" + NEW_LINE +
                        "                kdc = " + DOMAIN_NAME.toLowerCase() + NEW_LINE +
                        "        }";
        public static final String DOMAIN_REALM_SECTION = "[domain_realm]";
        /**
         * Resolves to "    .domain.name = DOMAIN.NAME"; both references are the same field, one
         * written with its full class path.
         */
        public static final String DOMAIN_REALM_SECTION_ENTRY =
                "    ." + DOMAIN_NAME.toLowerCase() + " = " + Constants.Kerberos.DOMAIN_NAME.toUpperCase();
        /**
         * Closing [logging] and [appdefaults] sections; the lone brace after versions = 10 closes
         * kdc_rotate = {, and the text ends without a line separator.
         */
        public static final String FOOTER =
                "[logging]" + NEW_LINE +
                        "        default = FILE:/var/krb5/kdc.log" + NEW_LINE +
                        "        kdc = FILE:/var/krb5/kdc.log" + NEW_LINE +

                        "        kdc_rotate = {" + NEW_LINE +
                        NEW_LINE +
                        "# How often to rotate kdc.log. Logs will get rotated no more" + NEW_LINE +
                        "# often than the period, and less often if the KDC is not used" + NEW_LINE +
                        "# frequently." + NEW_LINE +
                        "" + NEW_LINE +
                        "period = 1d" + NEW_LINE +
                        "" + NEW_LINE +
                        "# how many versions of kdc.log to keep around (kdc.log.0, kdc.log.1, ...)" + NEW_LINE +
                        "" + NEW_LINE +
                        "versions = 10" + NEW_LINE +
                        "}" + NEW_LINE +
                        "" + NEW_LINE +
                        "[appdefaults]" + NEW_LINE +
                        "    gkadmin = {" + NEW_LINE +
                        "         help_url = http://localhost:8888/ab2/coll.384.2/SEAM" + NEW_LINE +
                        "    }" + NEW_LINE +
                        "    kinit = {" + NEW_LINE +
                        "         renewable = true" + NEW_LINE +
                        "         forwardable= true" + NEW_LINE +
                        "    }" + NEW_LINE +
                        "    rlogin = {" + NEW_LINE +
                        "         forwardable= true" + NEW_LINE +
                        "    }" + NEW_LINE +
                        "    rsh = {" + NEW_LINE +
                        "         forwardable= true" + NEW_LINE +
                        "    }" + NEW_LINE +
                        "    telnet = {" + NEW_LINE +
                        "         autologin = true" + NEW_LINE +
                        "         forwardable= true" + NEW_LINE +
                        "    }";
    }

    /**
     * JAAS login configuration with two entries, both using the JDK Krb5LoginModule.
     */
    public static class JaasConfig {
        /**
         * Mutable flags, read only while LOGIN_CONFIG is built at class initialization; assigning
         * them later leaves LOGIN_CONFIG unchanged.
         */
        public static boolean DEBUG = false;
        public static boolean REFRESH_KRB_CONFIG = true;
        /**
         * Full path in the JVM temporary directory, including the .conf extension, unlike the
         * Kerberos file name.
         */
        public static final String FILE_NAME = System.getProperty("java.io.tmpdir") + File.separator + "iiq.ad.gssapi_jaas.conf";
        /**
         * One entry is named Mutual and the other by ConnectionManager's fully qualified class
         * name. With the defaults, the second module line reads client=TRUE, two spaces, then
         * refreshKrb5Config=true; because a false DEBUG adds an empty string.
         */
        public static final String LOGIN_CONFIG =
                "Mutual {"+ NEW_LINE +
                        " com.sun.security.auth.module.Krb5LoginModule required client=TRUE;" + NEW_LINE +
                        "};" + NEW_LINE + ConnectionManager.class.getName() + " {" + NEW_LINE +
                        " com.sun.security.auth.module.Krb5LoginModule required client=TRUE " +
                        (DEBUG ? "debug=true" : "") +
                        " " + (REFRESH_KRB_CONFIG ? "refreshKrb5Config=true;" : "") + NEW_LINE
                        + "};";

    }
}
