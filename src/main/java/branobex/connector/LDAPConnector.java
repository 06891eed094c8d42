package branobex.connector;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Application;
import branobex.tools.Util;

/**
 * Connector for LDAP directories. The constructor maps the application type name to a serverType
 * code. The constants hold configuration keys, object classes, attribute names and per-server bind
 * error codes.
 */
public class LDAPConnector
    extends AbstractIQserviceConnector{
	
	private static Log log = LogFactory.getLog(LDAPConnector.class);

	private static final String GROUP_ENTITLEMENT_ATTR = "groupEntitlementAttr";
	private static final String REVOKE_ATTR = "revokeAttr";
	protected static final String REVOKE_VAL = "revokeVal";
	private static final String REVOKED_VAL = "revokedVal";
	private static final String RESTORE_ATTR = "restoreAttr";
	private static final String RESTORE_ACTION = "restoreAction";
	private static final String UNLOCK_ACTION = "unlockAction";
	private static final String REVOKE_ACTION = "revokeAction";
	private static final String RESTORE_VAL = "restoreVal";
	private String restoreOrRevokeValueForSunOne;

	private static final String PASSWORD_ATTR = "passwordAttr";
	private static final String ENABLE_ACCOUNT_ATTR = "enableAccountAttr";
	private static final String LOCK_ATTR = "lockAttr";
	private static final String LOCK_VAL = "lockVal";
	private static final String UNLOCK_ATTR = "unlockAttr";
	private static final String UNLOCK_VAL = "unlockVal";
	
	/** The field names for the partitioning configuration parameters. */
    public static final String PARTITION_CONTEXT = "partitionCtx";
    public static final String PARTITION_FILTER = "partitionFilter";
    public static final String PARTITION_OPS = "partitionOps";
    public static final int MAX_CACHE_SIZE = 1000;

    protected DirContext ldapCtx = null;

    // Some default values
    public static final String NATIVE_USER_TYPE = "inetOrgPerson";
    public static final String NATIVE_GROUP_TYPE = "groupOfUniqueNames";
    public static final String NATIVE_POSIX_GROUP_TYPE = "posixgroup";
    public static final String NATIVE_NISNET_GROUP_TYPE = "nisNetgroup";

    public static final String CONFIG_MEMBER_PREFIX = "memberPrefix";
    public static final String CONFIG_MEMBER_SUFFIX = "memberSuffix";
    public static final String CONFIG_MEMBER_ATTR = "memberAttribute";
    public static final String CONFIG_SET_ATTRIBUTE_LEVEL_RESULT =
                                                      "setAttributeLevelResult";
    public static final String MAX_EMPTY_ENUMERATION_COUNT = "maxEmptyEnumerationCount";
	public static final int DEFAULT_MAX_EMPTY_ENUMERATION_COUNT = 100;
	
    public static final String CONFIG_TRUST_ALL_CERTS = "trustAllCerts";
    public static final String CONFIG_USE_SSL = "useSSL";
    public static final String CONFIG_AUTH_TYPE = "authorizationType";
    public static final String CONFIG_SEARCH_SCOPE = "searchScope";
    public static final String CONFIG_GROUP_SEARCH_SCOPE = "group.searchScope";
    public static final String CONFIG_ITERATE_SEARCH_FILTER = "iterateSearchFilter";
    public static final String CONFIG_SEARCH_DN = "searchDN";
    public static final String CONFIG_SEARCH_DNS = "searchDNs";
    public static final String CONFIG_SEARCH_COUNT_LIMIT = "searchCountLimit";
    public static final String CONFIG_SEARCH_TIME_LIMIT = "searchTimeLimit";
    public static final String CONFIG_SEARCH_DEFER_LINK = "searchDeferLink";
    public static final String CONFIG_SEARCH_RETURNING_OBJ = "searchReturningObj";
    public static final String CONFIG_NISNETGROUPTRIPLE_ENABLED = "enableNetGroups";
    public static final String CONFIG_NISNETGROUPTRIPLE_MEMBER_ATTRIBUTE =
    	"nisNetGroupTriple_Member_Attribute";
    public static final String CONFIG_NISNETGROUPTRIPLE_BRACE_OVERRIDE =
    	"nisNetGroupTriple_Brace_Override";
    public static final String CONFIG_QUERY_USER_MEMBERSHIP = "queryUserMembership";
    public static final int CONFIG_MAX_RANGE = 1000;
    public static final String CONFIG_USE_HAS_MORE_ELEMENTS = "useHasMoreElements";
    /**
     * JNDI environment property that names the attributes to return as byte arrays instead of
     * strings.
     */
    public static final String CONFIG_LDAP_ATTR_BINARY = "java.naming.ldap.attributes.binary";

    public static final String CONFIG_PRIMARY_GROUP_SEARCH_DN = "primaryGroupSearchDN";
    public static final String CONFIG_GROUPMEMBER_SEARCH_DN = "groupMemberSearchDN";
    public static final String CONFIG_GROUPMEMBERSHIP_SEARCH_DN =  "groupMembershipSearchDN";
    public static final String CONFIG_GROUPMEMBER_SEARCH_SCOPE =  "groupMemberSearchScope";
    public static final String CONFIG_GROUPMEMBER_FILTER_STRING =  "groupMemberFilterString";
    public static final String CONFIG_REFERRAL =  "referral";
    /**
     * As with the sort key, the string value itself is the lookup key, so its spelling must stay
     * as it is.
     */
    public static final String CONFIG_LDAP_DEREF_ALIASES =  "ldapDrefAliases";
    public static final String CONFIG_GROUP_ATTR = "groupMemberAttribute";
    public static final String CONFIG_ITERATE_MODE_OVERRIDE = "iterateModeOverride";
    public static final String CONFIG_DISABLE_POOLING = "disablePooling";
    public static final String CONFIG_DISABLE_SORT = "disableSort";
    public static final String CONFIG_SORT_ATTR = "sortAttribute";
    /**
     * Settings are looked up by this exact string, spelling included, as the constructor does with
     * getAttribute. Renaming the constant is harmless, but changing the value means settings saved
     * under the old key are no longer found.
     */
    public static final String CONFIG_SORT_CRITICAL = "sortCritcal";
    public static final String CONFIG_AUTH_SEARCH_ATTRIBUTES = "authSearchAttributes";
    public static final String CONFIG_LDAP_CONTEXT_FACTORY = "ldapContextFactory";
    public static final String CONFIG_EXPIRED_PASSWORD_MESSAGES = "expiredPasswordErrorMessages";
    public static final String CONFIG_SKIP_NULL_ATTR_LOG = "skipNullAttrLogging";
    public static final String CONFIG_DN_SEARCH_FILTER = "dnSearchFilter";

    public static final String CONFIG_DISABLE_DN_SEARCH = "disableDNSearch";

    public static final String CONFIG_APP_ADAM_DIRECT = "ADAM - Direct";
    public static final String CONFIG_APP_SUN_DIRECT = "SunOne - Direct";
    public static final String CONFIG_APP_TIVOLI_DIRECT = "IBM Tivoli DS - Direct";
    public static final String CONFIG_APP_OID_DIRECT = "OID - Direct";
    public static final String CONFIG_APP_EDIRECTORY_DIRECT = "Novell eDirectory - Direct";
    public static final String CONFIG_APP_OPENLDAP_DIRECT = "OpenLDAP - Direct";
    public static final String CONFIG_APP_AD_DIRECT = "Active Directory - Direct";
    public static final String CONFIG_APP_AD = "Active Directory";
    public static final String CONFIG_APP_LDAP_DIRECT = "LDAP";
    public static final String CONFIG_APP_RACF_LDAP = "RACF LDAP";
    public static final String CONFIG_APP_TOP_SECRET_LDAP = "Top Secret LDAP";

    public static final String CONFIG_DOMAIN_SETTING = "domainSettings";
    public static final String CONFIG_DOMAIN_DN = "domainDN";
    public static final String CONFIG_DOMAIN_SETTING_SERVERS = "servers";

	public static final String CONFIG_ALLOW_NAMING_EXCEPTION = "allowNamingException";

    public static final String CONFIG_ALLOW_PARTIAL_RESULT_EXCEPTION = "allowPartialResultException";
    public static final String CONFIG_IS_LEAF_NODE_IN_TREE = "isLeafNodeInTree";
    public static final String CONFIG_OBJECTTYPE = "objectType";
    public static final String CONFIG_LDAPAPPLICATIONVERSION = "LDAPApplicationVersion";
    public static final String CONFIG_GROUPMEMEBERSHIPSEARCHSCOPE = "groupMembershipSearchScope";

    /**
     * signifies if posix groups are to be provisioned and aggregated
     */
    public static final String CONFIG_POSIXGROUP_ENABLED = "enablePosixGroups";

    public static final String CONFIG_POSIXGROUP_MEMBER_ATTRIBUTE = "posixGroup_Member_Attribute";

    public static final String CONFIG_RACF_CONNECT_PROFILE_DN = "racfConnectProfileDN";
    public static final String CONFIG_RACF_SET_GROUP_AS_OWNER = "setGroupAsConnectionOwner";
    public static final String CONFIG_RACF_MODIFY_ALL_CONNECTION = "provisionPropertiesToAllConnections";

    public static final String SERVER_TYPE_SUNONE = "SunOne";
    public static final String SERVER_TYPE_TIVOLI= "Tivoli";
    public static final String SERVER_TYPE_AD = "AD";
    public static final String SERVER_TYPE_ADAM = "ADAM";
    public static final String SERVER_TYPE_EDIR = "eDirectory";
    public static final String SERVER_TYPE_OID = "OID";
    public static final String SERVER_TYPE_OPENLDAP = "OpenLDAP";
    public static final String SERVER_TYPE_LDAP = "LDAP";
    public static final String SERVER_TYPE_RACF_LDAP = "RACFLDAP";
    public static final String SERVER_TYPE_TSS_LDAP = "TSSLDAP";
    public static final String SERVER_TYPE_UNKNOWN = "UnknownApp" ;

	public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
	public static final String CONFIG_DELETED_OBJECTS_CONTAINER = "deletedObjectsContainer";
	public static final String CONFIG_DROP_DEFGRP_CONNECTION = "dropDefaultGroupConnection";

	public static final String CONFIG_CHARS_TO_ESCAPE_IN_DN = "charsToEscapeInDN";
	public static final String CONFIG_CHARS_TO_ESCAPE_AT_START_IN_DN = "charsToEscapeAtStartInDN";
	public static final String CONFIG_CHARS_TO_ESCAPE_AT_END_IN_DN = "charsToEscapeAtEndInDN";
	public static final String CONFIG_CHARS_TO_ESCAPE_WHILE_PROVISIONING = "charsToEscapeWhileProvisioning";
	
	public static final String CONFIG_HEX_TO_CHARACTERS = "convertHexToCharacter";

	public static final String CONFIG_SKIP_BACKSALSH_IN_FILTER = "skipBackslashInFilter";
	
	public static final String SERVER_ADMINISTRATION_OBJECTS_OID = "1.3.18.0.2.10.15";
	public static final String DELETED_OBJECTS_CONTAINER_PREFIX = "CN=Deleted Objects";
	
	public static final String KEY_ADDITIONAL_ATTRS = "additionalAttrs";
	
	/**
	 * Class name of the JDK's built-in LDAP InitialContextFactory.
	 */
	public static final String LDAP_CONTEXT = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * JNDI environment property that puts a context's connections into the JDK LDAP connection
	 * pool when set to "true".
	 */
	public static final String JNDI_POOL_PROPERTY = "com.sun.jndi.ldap.connect.pool";

	/**
	 * System property listing the protocols the JDK pool covers. By default only plain connections
	 * are pooled, so SSL connections are pooled only when "ssl" is in the list.
	 */
	public static final String JNDI_POOL_PROTOCOL_PROPERTY =
			"com.sun.jndi.ldap.connect.pool.protocol";

	/**
	 * Search control that keeps a search within the domain of the server queried, so no referrals
	 * are generated.
	 */
	public static final String LDAP_SERVER_DOMAIN_SCOPE_OID = "1.2.840.113556.1.4.1339";

	/**
	 * Search control that also returns deleted (tombstone) objects, which sit under the container
	 * named by DELETED_OBJECTS_CONTAINER_PREFIX.
	 */
	public static final String LDAP_SERVER_SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

    // LDAP common attributes
    public static final String ATTR_DN = "dn";
    public static final String ATTR_CN = "cn";
    public static final String ATTR_UID = "uid";
    public static final String ATTR_MAIL = "mail";
    public static final String ATTR_SURNAME = "sn";
    public static final String ATTR_GIVEN_NAME = "givenName";
    public static final String ATTR_MANAGER = "manager";
    public static final String ATTR_OBJECT_CLASS = "objectClass";
    public static final String ATTR_OBJECT_CATEGORY = "objectCategory";
    public static final String ATTR_UNIQUE_MEMBER = "uniqueMember";
    public static final String ATTR_MEMBER = "member";
    public static final String ATTR_MEMBERUID = "memberUid";
    public static final String ATTR_DISTINGUISHEDNAME = "distinguishedName";
    public static final String ATTR_HIGHESTCOMMITTEDUSN = "highestCommittedUSN";
    private static final String ATTR_LASTCHANGENUMBER = "lastchangenumber";
    /**
     * This attribute holds groups for which user is a member.
     */
    public static final String ATTR_MEMBEROF = "memberOf";
    /**
     * LDAP matches attribute names without regard to case, so this lowercase form names the same
     * server attribute as objectGUID. Java string comparisons on it are still case-sensitive.
     */
    public static final String ATTR_OBJECTGUID = "objectguid";
    public static final String ATTR_MSEXCH_MAILBOXGUID = "msExchMailboxGuid";
    public static final String ATTR_NSUNIQUEID = "nsUniqueId";
    public static final String ATTR_OBJECT_SID = "objectSid";
    public static final String ATTR_RETRYABLE_ERRORS = "retryableErrors";

    public static final String ATTR_NISNETGROUPS = "nisnetgroups";
    public static final String ATTR_POSIXGROUPS = "posixgroups";
    public static final String ATTR_NISNETGROUPTRIPLE = "nisnetgrouptriple";

   //Attribute to retry aggregation on corrupt user or group
    protected static final String ATT_AGGREGATION_MAX_RETRIES =
            "aggregationMaxRetries";

    // Attribute for list of attributes to retry for exception corrupt
    protected static final String ATT_AGGREGATION_RETRY_THRESHOLD =
            "aggregationRetryThreshold";

    //Max number of times a user or group object needs to be retried for corruption.
    public static final int MAX_RETRY_AGGREGATION_ATTEMPT =5;
    public static final int RETRY_INTERVAL_SECONDS =10;

   //String constants
    public static final String CHAR_COLON = ":";
    public static final String CHAR_NEWLINE = "\n";

    /**
     * Constants related to RACF.
     */

     public static final String ATTR_RACFCONNECT = "racfconnect";
     public static final String ATTR_RACF_CONNECT_OWNER = "racfconnectowner";
     public static final String ATTR_RACF_USERID =  "racfuserid";
     public static final String ATTR_RACF_GROUPID =  "racfgroupid";
     public static final String ATTR_RACF_ATTRIBUTES =  "racfattributes";
     public static final String ATTR_RACF_PWD_NOEXPIRED =  "NOEXPIRED";
     public static final String ATTR_RACF_NOPASSWORD =  "NOPASSWORD";


    /**
     * maximum allowed length of password for Racf
     */
    public static final int MAINFRAME_PWD_MAX_LENGTH = 8;
    /**
     * RACF connection specific attributes mapped in RACF schema
     */
    public static final String RACF_CONNECTION_ATTR_PREFIX = "connection_";

    /**
    * Mapped to RACF attribute Name in RACF schema
    */
    public static final String ATTR_RACF_ID = "racfid";


    /**
    * Mapped to RACF attribute Days when user is allowed to logon in RACF schema
    */
    public static final String ATTR_RACF_LOGON_DAYS = "racfLogonDays";

    /**
    * Mapped to RACF default group in RACF schema.
    */
    public static final String ATTR_RACF_DEFAULT_GROUP = "racfDefaultGroup";

    /**
    * Mapped to RACF Account owner attribute in RACF schema.
    */
    public static final String ATTR_RACF_ACCOUNT_OWNER = "racfOwner";

   /**
    * the agg flag set by partitioned connector task during aggregation.
    */
   public static final String TASK_ARG_ENABLE_PARTITIONING = "enablePartitioning";

   /**
    * Enum to hold iterate mode values.
    */
   public static enum IterateMode{PAGED_RESULTS, VIRTUAL_LIST_VIEW, DEFAULT};

    protected String serverType = null;
    private String lastChangeAttribute = null;
    private String iterateSearchStr = null;
    private String matchedSearchDN = null;
    protected boolean isMultiGroupApp = false;
    protected boolean isPosixEnabledInOldConfig = false;
    protected boolean isNisNetEnabledInOldConfig = false;
    
    
    protected boolean grpAggrInTwoPhaseDelta = false;
    protected boolean isRACFescape = false;
    protected boolean isFetchingGrpMemberships = false;

   public enum DeltaIterationMode {CHANGE_LOG, USN_CHANGE, NONE};

   /**
    * Plain HashMap with no synchronization, so concurrent writers must coordinate outside it.
    */
   Map<String, Object> _deltaOptionsFlag = new HashMap<String, Object>();

	public static final String CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA = "disableContainerFilterForDelta";
	
	private static final String OP_INCLUDE_OBJECT_CLASS = "explicityIncludeObjectClass";
	private static final String OP_TWOPHASE_DELTA_GET_MEMBER = "twoPhaseAggGetMember";
	private static final String SUPPORTED_CONTROL_ATTR = "supportedcontrol";

	protected boolean isDeltaForGroup;

	/**
	 * Arrays.asList gives a fixed-size list. Elements can be replaced, but add or remove throws
	 * UnsupportedOperationException, and every instance shares the same list.
	 */
	private static final List<String> DEFAULT_EXPIRED_MESSAGES = Arrays.asList("password expired",
			"expired password");

	public static final String EXP_MSG_FAILED_AFTER_RETRY = "reconnectAndSearch :: Failed to create ldap context";
	public static final String IS_DELTA_AGG = "isDeltaAgg";
	public static final String CONFIG_CONTACT = "contact";
	public static final String ATTR_MS_DS_CONSISTENCYGUID = "mS-DS-ConsistencyGuid";
	public static final String ATTR_SID_HISTORY = "sIDHistory";

	ChangeLogIterator _changeLogIterator;
	USNIterator _uSNIterator;
	public ContainerIterator _currenContainerIterator;

    public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";
	
	public static final String CHANGE_SAVED_FOR_USERS = "change_saved_for_users";
	public static final String CHANGE_SAVED_FOR_GROUPS = "change_saved_for_groups";
	public static final String CHANGE_SAVED_FOR_MULTIGROUPGROUPS = "change_saved_for_";
	public static final String ATTR_USNCHANGED = "uSNChanged";
	
	private static final String ATTR_CHANGENUMBER = "changeNumber";
	private static final String CHANGELOG_DN = "cn=changelog";

	private static final String ATTR_USERPASSWORD = "userPassword";
	private static final String ATTR_RACFPASSWORD = "racfPassword";
	private static final String ATTR_RACFPASSPHRASE = "racfPassPhrase";
	protected static final String ATTR_PREEXPIRE = "preExpire";
	private static final String ATTR_PWDLASTSET = "pwdLastSet";
	private static final String ATTR_PASSWORDEXPIRATIONTIME = "passwordExpirationTime";

	private static final String ADAM_PASSWORD_EXPIRED = "20ee";
	/**
	 * Same value as ADAM_ACCOUNT_PASSWORD_EXPIRED below. The two constants are independent, so a
	 * change to one is not seen through the other.
	 */
	private static final String ADAM_PASSWORD_EXPIRED_CODE = "773";
	private static final String NOVELL_PASSWORD_EXPIRED = "-222";
	private static final String NOVELL_ACCOUNT_EXPIRED = "-220";
	private static final String NOVELL_ACCOUNT_LOCKED = "-197";
	private static final String ADAM_ACCOUNT_DISABLE = "533";
	private static final String ADAM_ACCOUNT_LOCKED = "775";
	private static final String ADAM_ACCOUNT_EXPIRED = "701";
	private static final String ADAM_ACCOUNT_PASSWORD_EXPIRED = "773";

	private static final String OID_ACCOUNT_LOCKED = "GSL_ACCOUNTLOCKED_EXCP";
	private static final String OID_ACCOUNT_DISABLED = "GSL_ACCTDISABLED_EXCP";
	private static final String SUNONE_ACCOUNT_LOCKED = "Exceed password retry limit";

	private static final String RACF_PASSWORD_EXPIRED = "R000100";
	private static final String RACF_INVALID_CREDENTIALS = "R004062";
	private static final String RACF_USER_REVOKED = "R000102";
	private static final String TSS_LDAP_INCORRECT_PASSWORD = "009";
	private static final String TSS_LDAP_PASSWORD_PHRASE_MISSING = "007";
	private static final String TSS_LDAP_ACCOUNT_PASSWORD_EXPIRED = "010";
	private static final String TSS_LDAP_ACCOUNT_DISABLED_LOCKED = "001";
	private static final String TSS_LDAP_ACCOUNT_EXPIRED = "005";

	private static final String PASSWORDEXPIRATIONTIME_ZERO = "0";
	private static final String ATTR_PASSWORDRESET = "pwdReset";
	protected static final String ATTR_CURRENTPASSWORD = "currentPassword";
	private static final String PWDRESET_TRUE = "TRUE";
	private static final String PWDRESET_FALSE = "FALSE";
	private static final String PWDRESET_ONE = "1";
	private static final String PWDLASTSET_ZERO = "0";
	private static final String RACF_PROFILETYPE = "profiletype";
	private static final String RACF_PROFILETYPE_USER = "USER";

	// This error code means user already exist or information is deleted or not
	// correct
	private static final String RACF_USER_ALREADY_EXIST_OR__DELETED_OR_INVALID = "IKJ56702I";
	private static final String RACF_CONNECTION_ALREADY_EXIST = "ICH02005I";
	private static final String RACF_CONNECTION_ALREADY_DELETED = "ICH03002I";
	private static final String RACF_DEFAULT_GROUP_NOT_REMOVED = "ICH03014I";
	
    private DeltaIterationMode deltaIterMode;
    private int _pageSize;
    protected static String[] EMPTY_ARRAY = new String[0];
    
    private LdapContext _membershipConnection;

	private Boolean _disableConnectionPooling;


	private Map<String, LdapContext> _domainSettingContextMapForMembership;

	private boolean _isProvisioningReq;

	Integer _requestID;

	public Integer get_requestID() {
	return _requestID;
}

	/**
	 * The argument is not checked, so null or a negative id can replace the one set by the
	 * constructor.
	 */
	public void set_requestID(Integer _requestID) {
	this._requestID = _requestID;
}
	private static Random random = new Random();

private Map<String, LdapContext> _contextMapForGetObjectDelta;	

/**
	 * Constructor.
	 * @param app the Application to be configured
	 **/
	public LDAPConnector(Application app) {
		
		super(app);
		String type = getApplication().getType();
		// Draws from 0 to Integer.MAX_VALUE - 1, so a new connector never starts with a negative
		// id. Only set_requestID can change that. All instances share the one static Random.
		_requestID = random.nextInt(Integer.MAX_VALUE);
		// True only when LDAPApplicationVersion holds a non-empty value. The cast throws
		// ClassCastException if that attribute is stored as anything other than a String.
		isMultiGroupApp = Util.isNotNullOrEmpty
								((String) getAttribute(CONFIG_LDAPAPPLICATIONVERSION));	
		// Runs after isMultiGroupApp is set and before serverType is, so keep this order if the
		// call reads either field.
		isPosixOrNisNetEnabledInOldConfig();
		
		// A null application type skips every branch and leaves serverType null, which differs
		// from SERVER_TYPE_UNKNOWN. Code reading serverType has to allow for both.
		if (null != type) {
			if (type.equalsIgnoreCase(CONFIG_APP_ADAM_DIRECT)) {
				serverType = SERVER_TYPE_ADAM;
			} else if (type.equalsIgnoreCase(CONFIG_APP_SUN_DIRECT)) {
				serverType = SERVER_TYPE_SUNONE;
			} else if (type.equalsIgnoreCase(CONFIG_APP_TIVOLI_DIRECT)) {
				serverType = SERVER_TYPE_TIVOLI;
			} else if (type.equalsIgnoreCase(CONFIG_APP_AD_DIRECT) || type.equalsIgnoreCase(CONFIG_APP_AD)) {
				serverType = SERVER_TYPE_AD;
			} else if (type.equalsIgnoreCase(CONFIG_APP_EDIRECTORY_DIRECT)) {
				serverType = SERVER_TYPE_EDIR;
			} else if (type.equalsIgnoreCase(CONFIG_APP_OID_DIRECT)) {
				serverType = SERVER_TYPE_OID;
			} else if (type.equalsIgnoreCase(CONFIG_APP_OPENLDAP_DIRECT)) {
				serverType = SERVER_TYPE_OPENLDAP;
			} else if (type.equalsIgnoreCase(CONFIG_APP_LDAP_DIRECT)) {
				serverType = SERVER_TYPE_LDAP;
			} else if (type.equalsIgnoreCase(CONFIG_APP_RACF_LDAP)) {
				serverType = SERVER_TYPE_RACF_LDAP;
			} else if (type.equalsIgnoreCase(CONFIG_APP_TOP_SECRET_LDAP)) {
				serverType = SERVER_TYPE_TSS_LDAP;
			} else {
				if (log.isDebugEnabled())
					log.debug("Unknown server type");
				serverType = SERVER_TYPE_UNKNOWN;
			}
		}
	}
	
	
    

    /**
     * Equal in value to SERVER_TYPE_LDAP and CONFIG_APP_LDAP_DIRECT but not tied to them, so
     * changing one leaves the others as they are.
     */
    public static final String CONNECTOR_TYPE = "LDAP";
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }
   

}
