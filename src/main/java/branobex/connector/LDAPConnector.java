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
import java.io.IOException;
import java.util.ArrayList;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import javax.naming.AuthenticationException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.tools.CloseableIterator;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;
import branobex.object.AttributeDefinition;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Iterator;
import java.util.Collections;
import org.apache.commons.lang.ArrayUtils;
import java.util.TreeSet;
import java.util.NoSuchElementException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import java.util.Stack;
import branobex.connector.activedirectory.ConnectionManager;
import org.joda.time.DateTime;
import branobex.connector.activedirectory.SearchDNConfig;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.SortControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;
import javax.naming.ldap.LdapName;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import branobex.object.ProvisioningPlan.AttributeRequest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.NoSuchAttributeException;
import branobex.tools.TracedKeyValueParams;
import branobex.tools.TracedSpecialCase;
import java.text.DateFormat;
import branobex.object.ProvisioningPlan.Operation;

/**
 * LDAP connector that authenticates users with expired-password detection per server type, and
 * iterates objects in partitions over multiple search DNs. serverType selects the expiry checks by
 * exact name, compared case-insensitively.
 */
/**
 * Connector for reading and writing to an LDAP V3 directory server.
 */
/**
 * Lightweight generic LDAP connector supporting multiple LDAP platforms.
 */
/**
 * This connector's iterator builds one ContainerIterator per search container and keeps them on a
 * stack, for both multi-group and delta aggregation.
 */
/**
 * 
 * Connector for LDAP directories. Search results are iterated using either
 * PagedResultsControl or VirtualListViewControl. The ldap context used for
 * iteration is kept open across hasNext and next calls so that the paged
 * results cookie stays usable.
 * 
 */
/**
 * Connector implementation for LDAP directories.
 */
/**
 * LDAP connector that also handles RACF over LDAP, posixGroup and nisNetgroup memberships.
 */
/**
 * An LDAP connector in which enable, disable and unlock become attribute modifications taken from
 * the application config and sent through modify.
 */
/**
 * Generic LDAP connector
 */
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


    public void isPosixOrNisNetEnabledInOldConfig(){
        // Checking old and new configuration/application

        if(this.isMultiGroupApp){
            // Old config if the nisNetgroup schema is absent or the nisnetgroups account attribute
            // has no schemaObjectType defined.
            if(getBooleanAttribute("enableNetGroups") && (getApplication().getSchema("nisNetgroup") == null
                    || (getApplication().getAccountSchema() != null && getApplication().getAccountSchema().getAttributeDefinition("nisnetgroups")!= null
                    && getApplication().getAccountSchema().getAttributeDefinition("nisnetgroups").getSchemaObjectType()== null)))
                this.isNisNetEnabledInOldConfig = true;
            // Old config if the posixgroup schema is absent or the posixgroups account attribute
            // has no schemaObjectType defined.
            if(getBooleanAttribute("enablePosixGroups") && (getApplication().getSchema("posixgroup") == null
                    || (getApplication().getAccountSchema() != null && getApplication().getAccountSchema().getAttributeDefinition("posixgroups")!= null
                    && getApplication().getAccountSchema().getAttributeDefinition("posixgroups").getSchemaObjectType()== null)))
                this.isPosixEnabledInOldConfig = true;
        }else{
            // Without multiple group types any enabled flag counts as the old configuration.
            if(getBooleanAttribute("enableNetGroups"))
                this.isNisNetEnabledInOldConfig = true;
            if(getBooleanAttribute("enablePosixGroups"))
                this.isPosixEnabledInOldConfig = true;
        }
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options)
        throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        if(log.isDebugEnabled())
            log.debug("requestID "+_requestID+" serverType "+serverType+" Within getObject()");

        LdapContext ldapContext = null;
        Boolean ldapContextCachingUsed = false;
        ResourceObject ro = null;
        boolean isIdentityObjectGuid = false;
        boolean isServerTypeAD = false;
        // A null options map is replaced so the later containsKey and get calls need no null
        // check.
        if(options == null)
            options = new HashMap<String, Object>();

        // Rejected before the schema lookup so that no context is opened for an empty identity.
        if (Util.isNullOrEmpty(identity)) {
            throw new ConnectorException(_requestID + " In order to fetch an object you must supply an identity to the native object.");
        }

        if(log.isDebugEnabled()){
            log.debug("getObject:: "+_requestID+" Retrieving "+objectType+" schema");
        }

        Schema schema = getSchema(objectType);
        try {
            String bindingString = "";

            if(serverType != null && serverType.equalsIgnoreCase("AD")) {
                isServerTypeAD = true;
                // On AD an identity without "dc=" is taken as an objectGuid: "{1a2b}" becomes
                // "<GUID=1a2b>", and the read binds by GUID instead of by DN.
                if(!identity.toLowerCase().contains("dc=")) {

                    // strip curly braces from the guid
                    if (Util.isNotNullOrEmpty(identity)) {
                        bindingString = identity.replace("{", "").replace("}", "");
                    }
                    bindingString = "<GUID=" + bindingString + ">";
                    isIdentityObjectGuid = true;

                    //this is to provide information to connector about which context it should start search for guid
                    if (options.containsKey("distinguishedName")){
                        Object objectDN = options.get("distinguishedName");
                        if (objectDN != null) {
                            ldapContext = createContextForDN(objectDN.toString());
                            identity = objectDN.toString();
                        }
                    }
                    if(log.isDebugEnabled()){
                        log.debug("getObject :: " + _requestID + " Binding object using objectGuid - " + bindingString);
                    }
                }
                //if it is twoPhase Agg and request was made for delta agg then we need to perform this check
                else if((Util.getBoolean(options, "isDeltaAgg") || Util.getBoolean(options,"twoPhaseAggGetMember")) && identity.toLowerCase().contains("dc=")){
                    //identity passed here would be distinguished name. We need to get particular filter for the same. For that utilizing two phase aggregation
                    //iterateSearchFilter. In case if no filter found (Match for DN specified in identity not present, then no iterateSearchString will be set.)
                    Map<String,String> matchedSearchDNAndFilter = getIterateSearchFilterForDN(identity, objectType);
                    // No matching search DN means the object is outside aggregation scope, so null
                    // is returned rather than an exception.
                    if(Util.isEmpty(matchedSearchDNAndFilter)){
                        //no matching search DN, treat it like object not found
                        return null;
                    }
                    Map.Entry<String,String> entry = matchedSearchDNAndFilter.entrySet().iterator().next();
                    matchedSearchDN = entry.getKey();
                    iterateSearchStr = entry.getValue();
                }
                if(ldapContext == null){
                    // A context taken for delta aggregation is kept in
                    // _contextMapForGetObjectDelta for later calls, so the finally block must not
                    // close it; closeContextForGetObjects releases those contexts.
                    if(options != null && options.containsKey("isDeltaAgg") && (Boolean)options.get("isDeltaAgg")){
                        ldapContextCachingUsed = true;
                    }
                    ldapContext = getContextForGetObjectDelta(identity,options);
                }
            }
            else {
                if(log.isInfoEnabled()){
                    log.info("getObject:: "+_requestID+" Get context from host");
                }
                ldapContext = connect();
            }
            if(ldapContext == null) {
                if(log.isErrorEnabled()){
                    log.error("getObject:: "+_requestID+" Failed to create the LdapContext for identity: " + identity);
                }
                throw new ConnectorException(_requestID + " Failed to create the LdapContext for identity: " + identity);
            }

            if(log.isInfoEnabled()){
                log.info("getObject:: "+_requestID+" Retrieving object: " + identity);
            }

            // Options are copied so that adding explicityIncludeObjectClass does not change the
            // caller's map.
            HashMap<String,Object> ops = new HashMap<String,Object>();
            if(options != null)
                ops.putAll(options);

            boolean doTypeCheck = !getBooleanAttribute("disableTypeCheck");
            // objectClass must be among the requested attributes because validateType matches on
            // it.
            if (doTypeCheck)
            ops.put("explicityIncludeObjectClass",true);
            String[] attrArray = getAttrNames(objectType, ops);
            //Getting native object with provided attributes.

            Attributes ldapAttrs = null;
            //Creating identity variable for provisioning requirements only
            String specialIdentity = identity;
            // On a NamingException the current context is closed, dropped from the per-domain
            // cache and rebuilt for the identity's domain, then the read is tried once more; a
            // second failure reaches the outer catch blocks.
            try {
                if(Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN")) && Util.isNotNullOrEmpty(specialIdentity))
                {
                    specialIdentity = this.escapeCharsWhileProvisioning(specialIdentity);
                }
                ldapAttrs = getLdapAttributes(specialIdentity, ldapContext, isIdentityObjectGuid, bindingString, attrArray);
            }
            catch(NamingException ex)
            {
                if(log.isDebugEnabled())
                    log.debug("getObject:: "+_requestID+"Exception caught while getting Ldap attributes: "+ex.getMessage());

                //If domain failover context is present in contextMap, close and remove it
                closeContext(ldapContext);
                String domainDNForIdentity = getDomainDNFromSearchDN(identity);
                if(_contextMapForGetObjectDelta != null && _contextMapForGetObjectDelta.containsKey(domainDNForIdentity))
                    _contextMapForGetObjectDelta.remove(domainDNForIdentity);
                ldapContext = getContextForGetObjectDelta(domainDNForIdentity,options);
                ldapAttrs = getLdapAttributes(specialIdentity, ldapContext, isIdentityObjectGuid, bindingString, attrArray);

            }

            if (ldapAttrs == null){
                throw new ObjectNotFoundException(_requestID + " ObjectNotFound " + identity);
            }

            boolean isdeltaAgg = Util.getBoolean(options, "isDeltaAgg");
            // Metamerge identity(objectguid pointer in case of AD) based on DN
            if(isIdentityObjectGuid && isServerTypeAD && isdeltaAgg){

                Attribute dn = ldapAttrs.get("distinguishedName");
                if ((dn != null) && (dn.get() != null)) {
                    //Changing identity here for metamerge.Identity here is also used in further processing in getObject.
                    identity = dn.get().toString();
                }
            }
            //Now we got the account, so need to check if this account present in valid iterate filter or not.
            //This is applicable over only twoPhaseAggregation case. If iterateSearchStr is found not null,
            // then we need to check if the account is within this filter.
            if(isServerTypeAD && (options.containsKey("twoPhaseAggGetMember") || isdeltaAgg) && "account".equalsIgnoreCase(objectType) && !Util.isNullOrEmpty(iterateSearchStr) && !getBooleanAttribute("disableContainerFilterForDelta")){
                Attribute guidAttr = ldapAttrs.get("objectguid");
                //As objectguid is default attribute of AD application we will always have found this
                byte[] guidBytes = (byte[])guidAttr.get();

                try{
                    if(log.isDebugEnabled()){
                        log.debug("getObject:: "+_requestID+" Started Check for "+identity+" in "+matchedSearchDN+" with respect to Filter = "+iterateSearchStr);
                    }
                    //If the object is not present, then we are not interested in this object
                    if(!isObjectPresent(identity, matchedSearchDN, iterateSearchStr, guidBytes, ldapContext)){
                        return null; //Object not found
                    }
                    else{
                        if(log.isDebugEnabled()){
                            log.debug("getObject:: "+_requestID+" "+identity+" matched with the Filter = "+iterateSearchStr);
                        }
                    }
                }
                catch(Exception e){
                    throw new ConnectorException(_requestID + " Failed to apply IterateFilter to the LdapContext for identity: " + identity + "Exception occurred - " + e);
                }
            } else if (!isServerTypeAD && options.containsKey("twoPhaseAggGetMember") && "account".equalsIgnoreCase(objectType) && !getBooleanAttribute("disableContainerFilterForDelta")) {

                try{
                    if (log.isDebugEnabled()) {
                        log.debug("getObject:: "+_requestID+" Started Check for " + identity + " in " + matchedSearchDN + " with respect to Filter = " + iterateSearchStr);
                    }
                    // If the object is not present, then we are not interested in this object
                    if (!isObjectInIterateFilterScope(identity, schema, ldapContext)) {
                        // Object not found
                        return null;
                    } else{
                        if (log.isDebugEnabled()) {
                            log.debug("getObject:: "+_requestID+" " + identity + " matched with the Filter = " + iterateSearchStr);
                        }
                    }
                }
                catch(Exception e){
                    throw new ConnectorException(_requestID + " Failed to apply IterateFilter to the LdapContext for identity: " + identity + "Exception occurred - " + e);
                }
            }

            if (doTypeCheck) {
                if(log.isDebugEnabled())
                    log.debug("getObject:: "+_requestID+" Validating object retrieved");
                validateType(ldapAttrs, schema);
            }

            if(log.isDebugEnabled())
                log.debug("getObject:: "+_requestID+" Calling buildObject");
            ro = buildObject(ldapContext, ldapAttrs, schema, identity);

            // The full object XML is logged only for non-provisioning requests.
            if ((!_isProvisioningReq) && log.isInfoEnabled())
                log.info("getObject:: "+_requestID+" Resource Object: \n" + ro.toXml());

        } catch (NameNotFoundException e) {
            throw new ObjectNotFoundException(_requestID + " ObjectNotFound " + identity);
        } catch (NamingException e) {
            throw new ConnectorException(_requestID + " " + e);
        } catch (GeneralException e) {
            throw new ConnectorException(_requestID + " " + e);
        } finally {
            // closeMembershipConnection runs on every exit, including the early null returns and
            // exceptions.
            if(!ldapContextCachingUsed){
                closeContext(ldapContext);
            }
            closeMembershipConnection();
            ldapContext = null;
        }
        
        if(log.isDebugEnabled())
            log.debug("getObject:: "+_requestID+" Exiting getObject()");

        return ro;
    }
    public void closeContextForGetObjects(){
        closeContextForDomains(_contextMapForGetObjectDelta);
    }
    /**
     * Contexts are keyed by the domain DN derived from the identity, so all identities under one
     * domain share a context.
     */
    private LdapContext getContextForGetObjectDelta(String identity, Map<String,Object> options) throws ConnectorException{
        LdapContext ldapContext = null;
        String domainDNForIdentity = getDomainDNFromSearchDN(identity);
        if(_contextMapForGetObjectDelta != null && _contextMapForGetObjectDelta.containsKey(domainDNForIdentity)){
            if(log.isDebugEnabled())
                log.debug("getObject:: "+_requestID+" ldapContext Found in context MAp!!!");
            ldapContext = _contextMapForGetObjectDelta.get(domainDNForIdentity);
        }else{
            if(log.isInfoEnabled())
                log.info("getObject:: "+_requestID+" ldapContext not created!!! Get from domainSetting");
            ldapContext = createContextForDN(domainDNForIdentity);
            // When no domain context can be built, the host connection is used only if referral is
            // unset or "follow"; otherwise null is returned and getObject throws.
            if(ldapContext==null){
                String referral = getStringAttribute("referral");
                //a missing referral key is treated like follow
                if(referral == null || "follow".equalsIgnoreCase(referral)){
                    if(log.isInfoEnabled())
                        log.info("getObject:: "+_requestID+" ldapContext not created!!! Get from host");
                    ldapContext = connect();
                }
            }
            // Only delta aggregation adds to the cache, and an existing entry for a domain is
            // never overwritten.
            if(options != null && options.containsKey("isDeltaAgg") && (Boolean)options.get("isDeltaAgg")){
                if(_contextMapForGetObjectDelta == null){
                    _contextMapForGetObjectDelta = new HashMap<String, LdapContext>();
                    _contextMapForGetObjectDelta.put(domainDNForIdentity, ldapContext);
                }
                else{
                    if(!_contextMapForGetObjectDelta.containsKey(domainDNForIdentity)){
                        _contextMapForGetObjectDelta.put(domainDNForIdentity, ldapContext);
                    }
                }
            }
        }
        return ldapContext;
    }

    private Attributes getLdapAttributes(String identity, LdapContext ldapContext, boolean isIdentityObjectGuid, String bindingString, String[] attrArray) throws InvalidNameException, NamingException {
        Attributes ldapAttrs = null;
        // A non-AD name is added as one CompositeName component so that '/' in a DN is not read as
        // a name separator.
        if(!isIdentityObjectGuid) {
            Name name = null;
            if("AD".equalsIgnoreCase(serverType))
                name = getCompositeName(identity, ldapContext);
            else
                name = new CompositeName().add(this.escapeLDAPSearchFilter(identity));
            //If escape character is provided,then pass name of object to search
            if(Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
                ldapAttrs = ldapContext.getAttributes(identity.toString(), attrArray);
            else
                ldapAttrs = ldapContext.getAttributes(name, attrArray);
        } else {
            if(log.isInfoEnabled())
                log.info("getObject:: "+_requestID+" Retrieving attribute with GUID: "+ bindingString);
            Name name = getCompositeName(bindingString, ldapContext);
            ldapAttrs = ldapContext.getAttributes(name, attrArray);
        }
        return ldapAttrs;
    }

    private void validateType(Attributes object, Schema schema)
        throws ObjectNotFoundException {
        
        if(log.isDebugEnabled()) log.debug(_requestID+" Within validateType()");
        
        boolean valid = false;

        if ( object != null ) {
            String nativeType = schema.getNativeObjectType();
            Attribute type = object.get("objectClass");
            if ( type != null ) {
                // A multi-valued objectClass is scanned value by value, and the first
                // case-insensitive match with the schema's native type accepts the object.
                if(type.size() > 1) {
                    try {
                        if(log.isDebugEnabled()) log.debug( _requestID+" Found objectclass attribute");
                        NamingEnumeration values = type.getAll();
    
                        if ( values != null ) {
                            while ( hasMore(values) ) {
                                Object value = values.next();
                                if ( value != null ) {
                                    String str = Util.getString(value.toString());
                                    if ( nativeType != null && str != null ) {
                                        if ( str.compareToIgnoreCase(nativeType) == 0 ) {
                                            if(log.isDebugEnabled()){
                                                log.debug( _requestID+" ldap object type matched: "+nativeType);
                                                log.debug(_requestID+" Exiting validateType()");
                                            }
                                            return;
                                        }
                                        else if("AD".equalsIgnoreCase(serverType) && isUserType(nativeType) && this.isContactObject(str)){
                                            //If getObject called for contact object 
                                            //and object class found is contact, it should be valid
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch( NamingException e ) {
                        if (log.isErrorEnabled())
                            log.error(_requestID+" "+e.getMessage(), e);
                    } 
                } else {
                    try {
                        Object val = this.resolveAttributeValue(type);
                        if(val != null){
                            List<String>vals = Util.asList(val);
                            if ( vals != null ) {
                                for(String objectClass : vals){
                                    if(objectClass != null && nativeType != null && objectClass.compareToIgnoreCase(nativeType) == 0){
                                        valid = true;
                                        if(log.isDebugEnabled())
                                            log.debug(_requestID+" Objectclass matched:" + nativeType);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch(Exception e){
                        if(log.isWarnEnabled())
                            log.warn(_requestID+" Unable to resolve values of attribute - "+type.getID() );
                    }
                }
            }
        }
        
        // A null object, a missing objectClass or no matching value all end here.
        if ( !valid ) {
        	throw new ObjectNotFoundException(_requestID+" Found object matching dn, but had a" +
                    " different type then was requested. Name[" + object + "]" + 
						" and Type[" + schema.getNativeObjectType()+"]");
        }

        if(log.isDebugEnabled())
            log.debug(_requestID+" Exiting validateType()");
    }

    /**
    * To be overridden by AD connector to determine object that is Contact
    */
    protected boolean isContactObject(String objectClassValue){
        return false;
    }

    /**
    * To be overridden by AD connector, if it is two phase aggregation
    * Used in delta aggregation check for twoPhase
    */
    protected Map<String,String> getIterateSearchFilterForDN(String searchDN, String objectType){
        //default implementation for all other Applications
        return null;
    }

    protected List<String> getAuthSearchAttrs()
    throws SchemaNotDefinedException {

        if(log.isDebugEnabled()){
            log.debug(_requestID+" Within getAuthSearchAttrs()");
        }
        List<String> configuredAttrs = getListAttribute("authSearchAttributes");
        List<String> attrs = new ArrayList<String>();
        // A configured list replaces the defaults completely; it is copied so changes to the
        // result do not reach the configuration.
        if ( configuredAttrs != null ) {
            attrs.addAll(configuredAttrs);
        } else {
            attrs = getDefaultAuthAttrs();
        }
        
        if(log.isDebugEnabled()){
            log.debug(_requestID+" Exited getAuthSearchAttrs()");
        }
            
        return attrs;
    }

    public List<String> getDefaultAuthAttrs() {
        List<String> attrs = new ArrayList<String>();

        Schema userSchema = getApplication().getSchema("account");
        if ( userSchema != null ) {
            String idAttr = userSchema.getIdentityAttribute();
            // The list is empty at this point, so the identity attribute always comes first; if
            // that attribute is "dn" it is removed again at once.
            if ( ! attrs.contains(idAttr) ) {
                attrs.add(idAttr);
                if ( attrs.contains("dn")) {
                    attrs.remove("dn");
                }
            }
            String nameAttr = userSchema.getDisplayAttribute();
            if ( ! attrs.contains(nameAttr) ) {
                attrs.add(nameAttr);
            }
        }
        //RACF LDAP searches only on the schema identity and display attributes
        if(Util.isNotNullOrEmpty(this.serverType) && this.serverType.equalsIgnoreCase("RACFLDAP"))
            return attrs;

        // Result order is identity, display, uid, mail, and a name that is already present is not
        // added twice.
        if ( ! attrs.contains("uid") ) {
            attrs.add("uid");
        }
        if ( ! attrs.contains("mail") ) {
            attrs.add("mail");
        }
        return attrs;
    }

    /**
     * Search LDAP based on the parameters provided.
     *
     * @param context LDAP connection context
     */
    protected NamingEnumeration<SearchResult> search(DirContext context, Name name,
                                                  String filter, SearchControls cons) throws NamingException {
        // initialize the searchResult to null
        NamingEnumeration<SearchResult> searchResult = null;
        try{
            //Call preSearch hook
            preSearch(context, name, filter, cons);
            long start = System.currentTimeMillis();
            searchResult = context.search(name, filter, cons);
            long end = System.currentTimeMillis();
            long delay = (end - start);
            //warn when the search takes longer than 15 seconds
            if(log.isWarnEnabled()){
                // Only the time of the context.search call is measured; any delay over 15000 ms is
                // logged as a warning.
                if(delay > 15000){
                    log.warn("There is delay of  "+delay+" milliseconds while doing a search");
                }
            }
        } finally{
            //Call postSearch hook
            postSearch(context, name, filter, cons);
        }
        return searchResult;
    }

    /**
     * PreSearchHook for connector, by default this is a no-op
     * subclass should override this method to supply their own
     * implementation of pre processing activity
     * @param context LDAP Dircontext
     * @param name search base
     * @param filter
     * @param cons SearchControls
     */
    protected void preSearch(DirContext context, Name name,
               String filter, SearchControls cons) throws NamingException{
    }

    /**
     * PostSearchHook for connector, by default this is a no-op
     * subclass should override this method to supply their own
     * implementation of post processing activity
     * @param context LDAP Dircontext
     * @param name search base
     * @param filter
     * @param cons SearchControls
     */
    protected void postSearch(DirContext context, Name name,
               String filter, SearchControls cons) throws NamingException{
    }
    /**
     *
     * @param iterator ContainerIterator
     * @return boolean true if more pages or false
     */
    protected boolean checkForMorePagesOrVirtualPages(ContainerIterator iterator)
                               throws GeneralException, ConnectorException, 
                               NamingException, IOException, Exception
    {
        boolean hasMore = false;
        IterateMode itrMode = iterator.getIterateMode();
        // DEFAULT mode never reports more pages, so iteration ends after the first batch.
        if(itrMode == IterateMode.PAGED_RESULTS)
        {
            hasMore = iterator.checkForMorePages();
        }
        else if(itrMode == IterateMode.VIRTUAL_LIST_VIEW)
        {
            hasMore = iterator.checkForMoreVirtualPages();
        }
        return hasMore;
    }

    protected String createAuthSearchString(String userName)
    throws SchemaNotDefinedException {
        // Builds one OR filter over all auth attributes; with attributes uid and mail and user
        // name "a*b" the result is (|(uid=a\2ab)(mail=a\2ab)).
        StringBuffer sb = new StringBuffer("(|");
        List<String> attrs = getAuthSearchAttrs();
        // escape filter special characters in the user name (RFC 4515); a backslash comes
        // already hex-escaped by authenticate and is kept as it is
        String filterValue = userName;
        if ( userName != null ) {
            StringBuilder escaped = new StringBuilder();
            for ( char c : userName.toCharArray() ) {
                if ( c == '*' || c == '(' || c == ')' || c == '\0' ) {
                    // Each special character becomes a backslash and two hex digits: '(' becomes
                    // \28, ')' becomes \29, '*' becomes \2a.
                    escaped.append(String.format("\\%02x", (int) c));
                } else {
                    escaped.append(c);
                }
            }
            filterValue = escaped.toString();
        }
        // With no attributes the filter is "(|)".
        if ( attrs != null ) {
            for ( String attr : attrs ) {
                sb.append("(");
                sb.append(attr);
                sb.append("=");
                sb.append(filterValue);
                sb.append(")");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * check if domainDN(s) are defined
     * @return boolean
     */
    public boolean isDomainSettingDefined(){
        boolean bDomainSettingDefined = false;
        List<Map<String,Object>> domainDNs = (List<Map<String,Object>>) getAttribute("domainSettings");
        // True when at least one domainSettings entry exists.
        if(Util.size(domainDNs) > 0){
            bDomainSettingDefined = true;
        }
        return bDomainSettingDefined;
    }

  @Override
  public ResourceObject authenticate(String userName, String password) throws ConnectorException,
      ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

      if (log.isDebugEnabled()) {
          log.debug("Authenticate : : " + _requestID + " Within authenticate()");
      }

      ResourceObject obj = null;
    LdapContext adminContext = null;
    LdapContext authContext = null;
    Schema schema = getSchema("account");

    if (log.isDebugEnabled()) {
      log.debug("Authenticate : : " + _requestID + " Retrieved account schema");
    }

    Set<String> controls = null;

    try {

      if (Util.isNullOrEmpty(userName) || Util.isNullOrEmpty(password)) {
        throw new AuthenticationFailedException("Username or password cannot have null or empty value");
      }

      userName = replaceBackSlashToHex(userName);

      if (log.isDebugEnabled()) {
        log.debug("Authenticate : : " + _requestID + " Autheticating user:" + userName);
        log.debug("Authenticate : : Getting Ldap Context");
      }

      adminContext = connect();

      controls = getSupportedControls(adminContext);
      String searchFilter = createAuthSearchString(userName);

      HashSet<SearchResult> inScopeIdentity = locateUser(adminContext, searchFilter);

      if (inScopeIdentity.isEmpty()) {
        throw new ObjectNotFoundException("Could not locate :" + userName + " on the authentication application.");
      }

      // locateUser lets at most one result through, so the first element is the only one.
      SearchResult sr = (SearchResult) (inScopeIdentity.toArray())[0];
      String identity = sr.getNameInNamespace();

      // Runs after the user name was hex-escaped above. It turns escaped characters in the found
      // DN back into plain ones before the DN is used for the bind and the resource object.
      if (getBooleanAttribute("convertHexToCharacter")) {
        identity = replaceHexToChar(identity, getCharactersToEscapeList());
      }

      if (log.isDebugEnabled()) {
        log.debug("Authenticate : : " + _requestID + " Autheticating identity " + identity);
      }

      Attributes ldapAttrs = sr.getAttributes();

      obj = buildObject(adminContext, ldapAttrs, schema, identity);

      if (log.isDebugEnabled() && (obj != null)) {
        log.debug("Authenticate : : " + _requestID + " Build Object " + obj.toXml());
      }

      // If the user is disabled we do not allow them to login and skip the login attempt
    if (obj.getAttribute("IIQDisabled") != null && obj.getAttribute("IIQDisabled").equals(true)) {
            if (log.isDebugEnabled()) {
                log.debug("Authenticate : : " + _requestID + " User is disabled.  Cannot login");
            }

            throw new ConnectorException(_requestID + " User is disabled.  Cannot login");
    }
    
      if (log.isDebugEnabled())
        log.debug("Authenticate : : " + _requestID + " Found user object." + "Authenticating user");

      Hashtable<String, Object> env = getConnectionSettings(identity, password);

      // The found DN and the given password are bound here. A wrong password surfaces as
      // AuthenticationException and is handled in the catch below.
      authContext = new InitialLdapContext(env, null);

      authContext.reconnect(null);

      // The expiry checks below run only after the bind succeeded, so they report an expired
      // password only for a correct one.
      if (serverType.equalsIgnoreCase("eDirectory")) {

        Attribute att = ldapAttrs.get("passwordExpirationTime");
        String expirationTime = (null != att) ? att.get().toString() : null;

        if (null != expirationTime) {
          try {
            if (isDateExpired(expirationTime, "yyyyMMddHHmmss'Z'")) {

              if (log.isDebugEnabled())
                log.debug("Authenticate : : " + _requestID + " Password has expired, throwing ExpiredPasswordException");

              ExpiredPasswordException exp = new ExpiredPasswordException(userName);

              exp.setResourceObject(obj);

              throw exp;
            }
          } catch (ParseException e) {
            if (log.isDebugEnabled())
              log.debug("Authenticate : : " + _requestID + " Caught Date Parsing error ", e);
          }
        }
      }

      if (serverType.equalsIgnoreCase("ADAM")) {
        String pwdLastSet = (String) obj.getAttribute("pwdLastSet");
        // Only the exact value 0 counts as expired.
        if (pwdLastSet != null && pwdLastSet.equalsIgnoreCase("0")) {
          if (log.isDebugEnabled())
            log.debug("Authenticate : : " + _requestID + " pwdLastSet is zero, throwing ExpiredPasswordException");
          ExpiredPasswordException exp = new ExpiredPasswordException(userName);
          exp.setResourceObject(obj);
          throw exp;
        }
      }

      if (serverType.equalsIgnoreCase("Tivoli") || serverType.equalsIgnoreCase("OpenLDAP")
          || serverType.equalsIgnoreCase("UnknownApp")) {
        String pwdReset = (String) obj.getAttribute("pwdReset");

        // pwdReset counts only when it is TRUE in any case, or 1.
        if (pwdReset != null && (pwdReset.equalsIgnoreCase("TRUE") || pwdReset.equalsIgnoreCase("1"))) {

          if (log.isDebugEnabled())
            log.debug("Authenticate : : " + _requestID + " pwdReset is true, throwing ExpiredPasswordException");

          ExpiredPasswordException exp = new ExpiredPasswordException(userName);

          exp.setResourceObject(obj);

          throw exp;
        }
      }

      if (log.isDebugEnabled())
        log.debug("Authenticate : : " + _requestID + " User authenticated");

    } catch (AuthenticationException e) {
      if (log.isDebugEnabled())
        log.debug("Authenticate : : " + _requestID + " Withing catch block of autheticate function");
      if (userName != null) {
        if (e.getMessage() != null) {
          // These message fragments are checked before the control and text checks, and any hit is
          // reported as an expired password.
          if (e.getMessage().contains("-222") || e.getMessage().contains("20ee") || e.getMessage().contains("773")) {
            ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
            exp.setResourceObject(obj);
            throw exp;
          }
        }

        if (log.isDebugEnabled())
          log.debug("Authenticate : : " + _requestID + " Calling checkForExpiredPasswordException");

        checkForExpiredPasswordException(controls, userName, obj, e);
      }

      // Reached only when neither expiry check threw.
      throw new AuthenticationFailedException(e);
    } catch (NameNotFoundException e) {
      throw new ObjectNotFoundException(_requestID + " ObjectNotFound " + userName);
    } catch (NamingException e) {
      throw new ConnectorException(_requestID + " " + e);
    } catch (ExpiredPasswordException e) {
      throw e;
    } catch (ConnectorException e) {
      if (log.isDebugEnabled())
        log.debug(_requestID + " Authetication failed " + userName + " ", e);
      throw e;
    } catch (GeneralException e) {
      throw new ConnectorException(_requestID + " " + e);
    } finally {
      // Both contexts are closed on every path, including those that throw.
      closeContext(adminContext);
      closeContext(authContext);
      adminContext = null;
      authContext = null;
    }

    return obj;
  }

	/**
	 * Returns the search results for a given authSearchString.
	 * Uses search DNs from schema object. 
	 * 
	 * @param adminContext
	 * @param authSearchString
	 * @return the matching search results
	 * @throws NamingException
	 * @throws ConnectorException
	 */
	public HashSet<SearchResult> locateUser(LdapContext adminContext, String authSearchString) throws ConnectorException, NamingException {

		if (log.isDebugEnabled()) {
			log.debug("locateUser : : " + _requestID + " Within locateUser()");
		}

		HashSet<SearchResult> inScopeIdentity = new HashSet<SearchResult>();
		String identity = null;

		NamingEnumeration<SearchResult> entry = null;

		SearchControls ctls = getSearchControls("account", null);

		String finalSearchFilter = "";
		
		Map<String, String> containerMap = getContainerMap(getSchema("account"));
		
		for (String searchDN : containerMap.keySet()) {

			CompositeName name = null;

			try {

				name = getCompositeName(searchDN);

				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Searching in " + name);
				}

				String iterateSearchfilter = containerMap.get(searchDN);
				
				if (Util.isNotNullOrEmpty(iterateSearchfilter)) {
					if (!iterateSearchfilter.startsWith("(") && !iterateSearchfilter.endsWith(")")) {
						iterateSearchfilter = "(" + iterateSearchfilter + ")";
					}

					if (Util.isNotNullOrEmpty(authSearchString)) {
						// For example, the container filter objectClass=person is wrapped to
						// (objectClass=person). With an auth string of (uid=jdoe), the search
						// becomes (&(objectClass=person)(uid=jdoe)).
						finalSearchFilter = "(&" + iterateSearchfilter + authSearchString + ")";
					} else {
						finalSearchFilter = iterateSearchfilter;
					}

				} else {
					finalSearchFilter = authSearchString;
				}

				if (log.isDebugEnabled()) {
					log.debug(_requestID + " search filter:" + finalSearchFilter);
				}

				entry = search(adminContext, name, finalSearchFilter, ctls);

				if (hasMore(entry)) {

					SearchResult sr = entry.next();
					identity = sr.getNameInNamespace();
					inScopeIdentity.add(sr);

					// A second match in this container, or a match here after one from an earlier
					// container, fails the lookup. The user must therefore resolve to exactly one
					// entry across all configured containers.
					if (hasMore(entry) || (inScopeIdentity.size() > 1)) {
						if (log.isErrorEnabled()) {
							log.error(_requestID + " More than one result found when searching for a valid user.");
						}

						throw new ConnectorException(" More than one result found when searching for a valid user.");
					}
				}

			} catch (ServiceUnavailableException ce) {
				// Reset the connection if it fails here and retry the search once.
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Caught  ServiceUnavailableException while trying to read from : " + searchDN + " - "
							+ getURLFromContext(adminContext) + " - " + ce.getMessage(), ce);
				}

				// The new context is opened before the old one is closed. If no new context is
				// obtained, the original ServiceUnavailableException propagates. The search for
				// this container is retried only once.
				LdapContext ctxTemp = connect();
				closeContext(adminContext);
				adminContext = null;

				if (ctxTemp == null) {
					throw ce;
				}

				adminContext = ctxTemp;

				entry = search(adminContext, name, finalSearchFilter, ctls);

				if (hasMore(entry)) {

					SearchResult sr = entry.next();
					identity = sr.getNameInNamespace();
					inScopeIdentity.add(sr);

					if (hasMore(entry) || (inScopeIdentity.size() > 1)) {
						if (log.isErrorEnabled()) {
							log.error(_requestID + " More than one result found when searching for a valid user.");
						}

						throw new ConnectorException(_requestID + " More than one result found when searching for a valid user.");
					}
				}

				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Successfully connected after retry.");
				}
			} finally {
				closeEnumeration(entry);
				entry = null;
			}

		}

		if (log.isDebugEnabled()) {
			log.debug(_requestID + " Exiting : : locateUser()");
		}

		return inScopeIdentity;
	}
	
	/**
	* Builds a map of containers (DNs) and their iterateSearchFilters.  The map is merged into 
	* a smaller set keyed on unique containers (in case a DN has more than one iterateSearchFilter)
	* and if they are keys the filters are ORed instead of replacing the existing.
	* 
	* @param schema
	* @return Map containerMap
	*/
	protected Map<String, String> getContainerMap(Schema schema) {

		Map<String, String> containerMap = new HashMap<String, String>();
		
		try {
			// On any exception, the map built so far is returned, and it may be empty. In that
			// case locateUser searches nothing and authenticate reports the user as not found.
			List<Map<String, Object>> baseDns = (List<Map<String, Object>>) getSchemaConfig(schema, "searchDNs");

			// No searchDNs list configured: fall back to the single searchDN.
			if (Util.isEmpty(baseDns)) {

				String baseDn = (String) getSchemaConfig(schema, "searchDN");
				
				String baseIterateSearchFilter = (String) getSchemaConfig(schema, "iterateSearchFilter");				
				
				// If no searchDN is configured, the single key is null.
				containerMap.put(baseDn, baseIterateSearchFilter);
				
			} else {
				
				for (Map<String, Object> settings : baseDns) {
					
					String searchDN = (String) settings.get("searchDN");
					String iterateSearchFilter = (String) settings.get("iterateSearchFilter");
					
					// Repeated containers are merged with OR instead of being overwritten.
					if (containerMap.containsKey(searchDN)) {						
						
						iterateSearchFilter = joinSameContainerFilter(containerMap, searchDN, iterateSearchFilter);
						
					}
					containerMap.put(searchDN, iterateSearchFilter);
				}
			}
		} catch (Exception e) {
			if (log.isWarnEnabled())
				log.warn("Caught exception during getContainerMap : ", e);
		}
		return containerMap;
	}
	
	/**
	 * Creates a grouped iterateSearchFilter from existing searchDn filter and
	 * iterateSearchFilter defined in searchDNs attribute. It will handle logic
	 * where the both filters are empty or non empty, just existing filter is not
	 * empty or just iterateSearchFilter is not empty.
	 * 
	 * @param containerMap
	 * @param searchDN
	 * @param iterateSearchFilter
	 * @return combined filter
	 */
	public String joinSameContainerFilter(Map<String, String> containerMap, String searchDN, String iterateSearchFilter) {
		
		// For example, the existing filter objectClass=person and the new filter (uid=*) give
		// (|(objectClass=person)(uid=*)). If only the new filter is set, it is returned unchanged
		// and unwrapped. If both are empty, the result is null.
		String existingFilter = containerMap.get(searchDN);
		
		if (Util.isNotNullOrEmpty(existingFilter) && Util.isNotNullOrEmpty(iterateSearchFilter)) {
			
			if (!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
				iterateSearchFilter = "(" + iterateSearchFilter + ")";
			}
			
			if (!existingFilter.startsWith("(") && !existingFilter.endsWith(")")) {
				existingFilter = "(" + existingFilter + ")";
			}
			
			iterateSearchFilter = "(|" + existingFilter + iterateSearchFilter + ")";							
			
		} else if (Util.isNotNullOrEmpty(existingFilter) && Util.isNullOrEmpty(iterateSearchFilter)) {
			iterateSearchFilter = existingFilter;
			
		} else if (Util.isNullOrEmpty(existingFilter) && Util.isNullOrEmpty(iterateSearchFilter)) {
				iterateSearchFilter = null;
		}

		return iterateSearchFilter;
	}
	
    /**
     * Check if the password has expired.
     *
     * @param controls Controls.
     * @param userName The user name.
     * @param ro       The resource object set on a thrown ExpiredPasswordException.
     * @param e        The exception to check.
     * @throws ExpiredPasswordException
     * @throws AuthenticationFailedException
     */
    protected void checkForExpiredPasswordException(Set<String> controls, String userName, ResourceObject ro, AuthenticationException e) throws ExpiredPasswordException, AuthenticationFailedException
    {

        if (log.isDebugEnabled()) 
        {
            log.debug(_requestID + " checkForExpiredPasswordException : : " + _requestID
                          + " withing checkForExpiredPasswordException");
        }

        // When the server advertises this control (the log calls it
        // PasswordExpiredResponseControl), only the response controls of the failed context
        // decide, and the error text is not consulted. Returning normally means the password is
        // not treated as expired.
        if ((controls != null) && controls.contains("2.16.840.1.113730.3.4.4")) 
        {
            if (log.isDebugEnabled())
            {
                log.debug(_requestID
                + " PasswordExpiredREsponseControl installed, using it to check for expired password.");
            }

            Object resolvedObject = e.getResolvedObj();

            if (resolvedObject != null && resolvedObject instanceof LdapContext) 
            {
                LdapContext lctx = (LdapContext) resolvedObject;

                try 
                {
                    Control[] responseControls = lctx.getResponseControls();

                    if ((responseControls != null) && (responseControls.length > 0)) 
                    {
                        for (Control control : responseControls) 
                        {
                            if ((control != null) && control.getID().compareTo("2.16.840.1.113730.3.4.4") == 0) 
                            {
                                ExpiredPasswordException exp = new ExpiredPasswordException(userName);

                                exp.setResourceObject(ro);

                                throw exp;
                            }
                        }
                    }
                } 
                catch (NamingException nested) 
                {
                    if (log.isErrorEnabled()) 
                    {
                        log.error(_requestID + " " + nested.getMessage(), nested);
                    }

                    // Failing to read the controls is reported as an authentication failure rather
                    // than passed on as a naming error.
                    throw new AuthenticationFailedException(_requestID + " Failure trying to read response controls.");
                }
            }
        }
        else 
        {
            if (log.isDebugEnabled())
            {
                log
                .debug(_requestID
                + " PasswordExpiredResponseControl was not installed, checking error strings against returned message.");
            }

            // Without the control, check the exception text for expired password messages.
            if (isPasswordExpirationException(e)) 
            {
                ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);

                exp.setResourceObject(ro);

                throw exp;
            }
        }

        if (log.isDebugEnabled()) 
        {
            log.debug(_requestID + " checkForExpiredPasswordException : : " + _requestID
            + " Exiting checkForExpiredPasswordException");
        }
    }

  /**
   * Get Domain DN from the search dn.
   *
   * @param searchDN root
   * @return domain DN
   */
  public String getDomainDNFromSearchDN(String searchDN) {
    String domainDN = null;

    if (Util.isNotNullOrEmpty(searchDN))
    {
      // Everything from the first dc= onward is returned in lower case. For example,
      // OU=Staff,DC=corp,DC=local gives dc=corp,dc=local. Without dc=, the result is null.
      int index = searchDN.toLowerCase().indexOf("dc=");
      
      if (index != -1)
        domainDN = searchDN.toLowerCase().substring(index);
    }

    return domainDN;
  }

  /**
   * Checks if the search for pwd expiration exception yields true
   *
   * @param e
   * @return true if the exception text contains an expired password message
   */
  protected boolean isPasswordExpirationException(AuthenticationException e) {
    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Within isPasswordExpirationException()");
      log.debug(_requestID + " Exception string from LDAP: " + e.toString());
    }

    String exceptionText = (e != null) ? e.toString() : null;

    if (exceptionText != null) {
      // A configured list replaces the defaults entirely and is matched case-insensitively.
      List<String> messages = getListAttribute("expiredPasswordErrorMessages");

        if (Util.size(messages) > 0) {
        for (String message : messages) {
          if (message != null) {
            message = message.toLowerCase();
            if (exceptionText.toLowerCase().contains(message)) {
              return true;
            }
          }
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug(_requestID + " Default string checks.");
        }
        // The defaults are matched against the exception text as it is, without lowering its case.
        for (String msg : DEFAULT_EXPIRED_MESSAGES) {
          if (exceptionText.contains(msg)) {
            return true;
          }
        }
      }
    }

    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Exiting isPasswordExpirationException()");
    }

    return false;
  }
  
	/**
	 * Builds one partition per search DN when more than one search DN is configured.
	 * Returns null when no partitions were built.
	 */
	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
			throws ConnectorException
		{
			List<Partition> partitions = new ArrayList<Partition>();
			Schema schema = getSchema(objectType);

			// With zero or one searchDNs, no partitions are built and null is returned, so the
			// caller iterates without partitions.
			List<Map<String, Object>> baseDns = (List<Map<String, Object>>) getSchemaConfig(schema, "searchDNs");

			/* Is multiple OUs case */
			if (Util.size(baseDns) > 1)
			{
				if(log.isDebugEnabled()){
					log.debug(_requestID + " Building partition objects for multiple search DNs");
				}
				for (int i = 0; i < baseDns.size(); i++)
				{
					Map<String, Object> settings = baseDns.get(i);
					String dn = (String) settings.get("searchDN");
					if(log.isDebugEnabled()){
						log.debug(_requestID + " Partition DN: " + dn);
					}
					
					// Without a filter, the precedence is: the entry's own iterateSearchFilter,
					// then the schema-level one, then a default built from the native object type.
					// A given filter overrides all of them for every partition.
					String mapFilterStr = null;
					/* no filter given: use the configured search filters */
					if (filter == null)
					{
						//Look for partition specific filter first
						mapFilterStr = (String) settings.get("iterateSearchFilter");
						if (mapFilterStr == null)
						{
							//next look in aggregation type config settings
							mapFilterStr = (String) getSchemaConfig(schema, "iterateSearchFilter");
							if (mapFilterStr == null)
							{
								//last resort, build with default string
								String nativeType = schema.getNativeObjectType();
								try
								{
									if (nativeType == null)
									{
										throw new ConnectorException(_requestID + " Native object type not found");
									}
									mapFilterStr = buildDefaultFilterString(nativeType);
								}
								catch (Exception e)
								{
									throw new ConnectorException(_requestID
											+ " Unable to generate search filter to perform aggregation on OU :" + dn + ".Message:" + e.getMessage());
								}
							}
						}
					} else
					{
						//Build the filter string from the given filter.
						LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
						try
						{
							filter.accept(v);
						}
						catch (GeneralException e)
						{
							throw new ConnectorException(e);
						}

						mapFilterStr = v.getStringValue();
					}
					
					if(log.isDebugEnabled()){
						log.debug(_requestID + " Partition filter:" + mapFilterStr);
					}
					
					String partitionCtx = getPartitionContext(dn, mapFilterStr);
					
					Partition partition = new Partition();
					partition.setName(getPartitionName(objectType, i, baseDns.size(), partitionCtx));
					// The Filter object itself, not mapFilterStr, is stored for each partition's
					// iterate call. The string only shapes partitionCtx and the partition name.
					partition.setAttribute("partitionCtx", partitionCtx);
					partition.setObjectType(objectType);
					//add this to the partition so the individual iterate calls can use it
					partition.setAttribute("partitionFilter", filter);
					partition.setAttribute("partitionOps", ops);
					partitions.add(partition);
				}
			}

			// Not done for AD servers.
			if (!"AD".equals(serverType))
			{
				// This runs for every non-AD server whether or not partitions were built, and
				// before any partition is iterated.
				if(log.isDebugEnabled()){
					log.debug(_requestID + " Saving last change number before partitioned aggregation begins");
				}
				//change mode before getting last changed number
		    	initializeDeltaIterationMode();
		    	saveLastChangeNumber(schema);
			}
			
			return (!partitions.isEmpty()) ? partitions : null;
		}

	protected String getPartitionName(String type, int currentPartition, int total, String ouDN)
	{
		// Partition numbers are 1-based. Index 0 of a total of 3 reads "partition 1 of 3. OU
		// retrieved = " followed by the context.
		return Util.capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". OU retrieved = " + ouDN;
	}
	
	/**
	 * Perform an iteration for a provided partition. This method is similar to {@link #iterateObjects(String, Filter, Map)} and
	 * any filter, and operational attributes will be extracted from the partition and passed to that method.
	 * 
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException
	{
		CloseableIterator<ResourceObject> iterator = null;
		
		String partitionCtx = partition.getString("partitionCtx");
	
		if (log.isInfoEnabled())
		{
			log.info("requestID: " + _requestID + " serverType: " + serverType + " Performing iteration for partition:" + partition.getName());
		}
		
		String objectType = partition.getObjectType();

		if (objectType == null)
		{
			throw new ConnectorException(_requestID + " No objectType found for partition: " + partitionCtx);
		}
		
		Filter filter = null;
		Object obj = partition.get("partitionFilter");
		if (obj != null)
		{
			filter = (Filter) partition.get("partitionFilter");	
		}
		
		Map<String, Object> ops = null;
		obj = partition.get("partitionOps");
		if (obj != null)
		{
			// The stored map is updated in place, so partitionCtx is also written into the
			// partition's own options. A map that is not a HashMap fails this cast.
			ops = (HashMap<String, Object>) obj;
		}
		else
		{
			ops = new HashMap<String, Object>();
		}
	
		//put the partition context id in operational attributes
		ops.put("partitionCtx", partitionCtx);
	
		// The partitionCtx entry put into ops is what makes isPartitionedIteration true for this
		// call.
		iterator = iterateObjects(objectType, filter, ops);
		return iterator;
	}

	/**
	 * Return true if the given options indicates this is a partitioned iteration.
	 */
	protected static boolean isPartitionedIteration(Map<String, Object> iterateOptions) {
		return (null != iterateOptions) && (null != iterateOptions.get("partitionCtx"));
	}

  /**
   * {@inheritDoc}
   */
  @Override
  public CloseableIterator<ResourceObject> iterateObjects(String objectType,
      Filter filter, Map<String, Object> options)
      throws ConnectorException {

	  if(log.isInfoEnabled()){
		  log.info("iterateObjects:: requestID: " + _requestID + " serverType: " + this.serverType + " Performing iteration...");
	  }

    // A null options map is replaced by an empty one so the later option lookups read from a real
    // map and find no keys.
    if (options == null) {
      options = new HashMap<String, Object>();
    }

    if(log.isInfoEnabled()){
    	log.info("iterateObjects:: " + _requestID + " Getting " + objectType + " schema");
    }
    Schema schema = getSchema(objectType);
    // This context is not closed here. It is handed to whichever iterator is returned.
    LdapContext ldapContext = connect();
    AbstractObjectIterator<ResourceObject> iterator = null;
    if(log.isInfoEnabled()){
    	log.info("iterateObjects:: " + _requestID + " calling initializeDeltaIterationMode");
    }
    // This must run before deltaIterMode is read just below, because it sets that field.
    this.initializeDeltaIterationMode();
    Boolean isDeltaAgg = Util.getBoolean(options, "deltaAggregation");
    if (isDeltaAgg) {
      if (this.deltaIterMode == DeltaIterationMode.USN_CHANGE) {
        if(log.isInfoEnabled()){
        	log.info("iterateObjects:: " + _requestID  + " Starting Delta aggregation using uSNChange...");
        }
        this._uSNIterator = new USNIterator(schema, ldapContext, filter, options);
        this._uSNIterator.init();
        iterator = this._uSNIterator;
      } else if (this.deltaIterMode == DeltaIterationMode.CHANGE_LOG) {
        if (log.isInfoEnabled()) {
        	log.info("iterateObjects:: " + this._requestID + " Starting Delta aggregation using changelog...");
        }
        this._changeLogIterator = new ChangeLogIterator(schema, ldapContext, filter, options);
        this._changeLogIterator.init();
        iterator = this._changeLogIterator;
      } else {
        throw new ConnectorException("ldap_error_message_delta_aggregation_not_supported", null, null);
      }
    } else {
      if(log.isInfoEnabled()){
    	  log.info("iterateObjects:: " + _requestID + " Starting Full aggregation ...");
      }
      // A null partitionCtx means no partition is set; it is still passed through to init().
      String partitionContext = Util.getString(options, "partitionCtx");
      if (partitionContext != null) {
        if(log.isInfoEnabled()){ log.info("iterateObjects:: " + _requestID + " Full aggregation started for partition context:"
                                            + partitionContext);
        }
      } else {
        if(log.isInfoEnabled()){
        	log.info("iterateObjects:: " + _requestID + " Performing non-partitioned aggregation");
        }
      }
      // This runs before the full-aggregation iterator is built, so the saved change number is
      // taken before the full read starts.
      saveLastChangeNumber(schema);
      iterator = new LDAPIterator(schema, ldapContext, filter, options);
      ((LDAPIterator) iterator).init(partitionContext);

    }
    if(log.isDebugEnabled()){
 	   log.debug("iterateObjects:: " + _requestID + " Iteration initiated...");
    }
    return iterator;
  }

  protected String getPrimarySearchDN() {
	  // If there is no current container iterator, this returns an empty string rather than null.
	  String strRet = "";
	  if ( this.getCurrenContainerIterator() != null )
		  strRet = this.getCurrenContainerIterator().getPrimaryGroupSearchDn();
	return strRet;
  }

  /**
   * {@inheritDoc}
   */
  public SearchControls getSearchControls(String objectType, Map<String, Object> options)
      throws ConnectorException {

	  if(log.isDebugEnabled()){ log.debug(this._requestID + " Within getSearchControls()"); }

	  Schema schema = getSchema(objectType);
    // The scope comes from the schema's config, while the limits and flags are read as
    // application-level attributes.
    String scope = (String) getSchemaConfig(schema, "searchScope");
    int countLimit = getIntAttribute("searchCountLimit");
    int timeLimit = getIntAttribute("searchTimeLimit");
    boolean returningObj = getBooleanAttribute("searchReturningObj");
    boolean deferLink = getBooleanAttribute("searchDeferLink");

    SearchControls ctls = getSearchControls(objectType, options, scope, countLimit,
        timeLimit, returningObj, deferLink);

    if(log.isDebugEnabled()){
    log.debug(_requestID + " Retrieved search control for " + objectType + ";scope:" + scope + ";countLimit="
                     + countLimit + ";timeLimit:" + timeLimit + ";deferlink=" + deferLink);
    }
    if(log.isDebugEnabled()){
    	log.debug(this._requestID + " Exiting getSearchControls()");
    }

    return ctls;
  }

  /**
   * Builds the JNDI controls from already resolved values. In JNDI a count or time limit of 0
   * means no limit.
   */
  protected SearchControls getSearchControls(String objectType, Map<String, Object> options, String scope,
      int countLimit, int timeLimit, boolean returningObj, boolean deferLink) throws ConnectorException {
    SearchControls ctls = new SearchControls();
    ctls.setSearchScope(resolveScope(scope));
    ctls.setCountLimit(countLimit);
    ctls.setTimeLimit(timeLimit);
    // A null array from getAttrNames makes JNDI return all attributes of each entry.
    String[] attrArray = getAttrNames(objectType, options);
    ctls.setReturningAttributes(attrArray);
    ctls.setReturningObjFlag(returningObj);
    ctls.setDerefLinkFlag(deferLink);

    return ctls;
  }

  /**
   * Matching is case-insensitive and only the two exact names are recognised. For example,
   * "onelevel_scope" gives ONELEVEL_SCOPE. Null, "SUBTREE" and any other value such as "ONELEVEL"
   * fall back to SUBTREE_SCOPE.
   */
  protected int resolveScope(String scope) {
    int scopeInt = SearchControls.SUBTREE_SCOPE;
    if (scope != null) {
      if (scope.compareToIgnoreCase("OBJECT_SCOPE") == 0) {
        scopeInt = SearchControls.OBJECT_SCOPE;
      } else if (scope.compareToIgnoreCase("ONELEVEL_SCOPE") == 0) {
        scopeInt = SearchControls.ONELEVEL_SCOPE;
      }
    }
    return scopeInt;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void testConfiguration() throws ConnectorException {

	// The logger context is set first so that every log line below, including failures, carries
	// the application and operation.
	LoggerUtil.setApplication(getApplication().getName());
	LoggerUtil.setAppType(getApplication().getType());
	LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

	if(log.isDebugEnabled()){ log.debug("requestID: "+ _requestID + " serverType: " + this.serverType + " Within testConfiguration()"); }

    LdapContext ctx = null;
    try {
      // disable connection pooling before connecting with the current configuration
      disableConnectionPooling();
      // Only a connection attempt is made. The context is closed in the finally block whether or
      // not it opened.
      ctx = connect();
    } catch (ConnectorException e) {
      if (log.isErrorEnabled()) {
    	  log.error(_requestID +" TestConnection failed.");
    	  log.error("TestConnection failed. " + e.getMessage(),e);      }
      throw e;
    } catch (Exception e) {
      ConnectorException ex =
          new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
      if (log.isErrorEnabled()) {
    	  log.error(_requestID +" TestConnection failed.");
    	  log.error(ex.getMessage(),ex);
      }
      throw ex;
    } finally {
      closeContext(ctx);
      ctx = null;
    }

    if(log.isDebugEnabled()){ log.debug(this._requestID + " Exiting testConfiguration()"); }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Schema> getDefaultSchemas() {
    return getDefaultLDAPSchemas();
  }

  /**
   * Returns default account + group schemas.
   *
   * @return List<Schema> - Schemas
   */
  protected List<Schema> getDefaultLDAPSchemas() {
    List<Schema> schemaList = new ArrayList<Schema>();

    // The account schema uses native type inetOrgPerson, with "dn" as the identity and "cn" as the
    // display attribute.
    Schema userSchema = new Schema("account", "inetOrgPerson");
    userSchema.setDisplayAttribute("cn");
    userSchema.setIdentityAttribute("dn");
    userSchema.addAttributeDefinition("businessCategory", "string", "business category");
    userSchema.addMultiValuedAttributeDefinition("carLicense", "string", "vehicle license or registration plate");
    userSchema.addAttributeDefinition("cn", "string", "common name(s) for which the entity is known by");
    userSchema.addAttributeDefinition("dn", "string", "distinguished name for which the entity is known by");
    userSchema.addAttributeDefinition("departmentNumber", "string", "identifies a department within an organization");
    userSchema.addAttributeDefinition("description", "string", "descriptive information");
    userSchema.addAttributeDefinition("destinationIndicator", "string", "destination indicator");
    userSchema
        .addAttributeDefinition("displayName", "string", "preferred name to be used when displaying entries");
    userSchema.addAttributeDefinition("employeeNumber", "string",
        "numerically identifies an employee within an organization");
    userSchema.addAttributeDefinition("employeeType", "string", "type of employment for a person");
    userSchema.addMultiValuedAttributeDefinition("facsimileTelephoneNumber", "string",
        "Facsimile (Fax) Telephone Number");
    userSchema.addAttributeDefinition("givenName", "string", "first name(s) for which the entity is known by");

    // groups, objectClass and uniqueMember are built as separate definitions so they can be marked
    // multi-valued before being added.
    AttributeDefinition groups =
        new AttributeDefinition("groups", "string", "List of groups a user is a member");
    groups.setMultiValued(true);
    userSchema.addAttributeDefinition(groups);

    userSchema.addAttributeDefinition("homePhone", "string", "home telephone number");
    userSchema.addAttributeDefinition("homePostalAddress", "string", "home postal address");
    userSchema.addAttributeDefinition("initials", "string",
        "initials of some or all of names, but not the surname(s).");
    userSchema.addAttributeDefinition("internationalISDNNumber", "string", "international ISDN number");
    userSchema.addAttributeDefinition("l", "string", "city");
    userSchema.addAttributeDefinition("mail", "string", "RFC822 Mailbox");
    userSchema.addAttributeDefinition("manager", "string", "DN of manager");
    userSchema.addAttributeDefinition("mobile", "string", "mobile telephone number");
    userSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
    userSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
    userSchema.addAttributeDefinition("pager", "string", "pager telephone number");
    userSchema.addAttributeDefinition("physicalDeliveryOfficeName", "string", "Physical Delivery Office Name");
    userSchema.addAttributeDefinition("postOfficeBox", "string", "Post Office Box");
    userSchema.addAttributeDefinition("postalAddress", "string", "postal address");
    userSchema.addAttributeDefinition("postalCode", "string", "postal code");
    userSchema.addAttributeDefinition("preferredDeliveryMethod", "string", "preferred delivery method");
    userSchema.addAttributeDefinition("preferredLanguage", "string",
        "preferred written or spoken language for a person");
    userSchema.addAttributeDefinition("registeredAddress", "string", "registered postal address");
    userSchema.addAttributeDefinition("roomNumber", "string", "room number");
    userSchema.addAttributeDefinition("secretary", "string", "DN of secretary");
    userSchema.addAttributeDefinition("seeAlso", "string", "DN of related object");
    userSchema.addAttributeDefinition("sn", "string", "last (family) name(s) for which the entity is known by");
    userSchema.addAttributeDefinition("st", "string", "state or province which this object resides in");
    userSchema.addAttributeDefinition("street", "string", "street address of this object");
    userSchema.addAttributeDefinition("telephoneNumber", "string", "Telephone Number");
    userSchema.addAttributeDefinition("teletexTerminalIdentifier", "string", "Teletex Terminal Identifier");
    userSchema.addAttributeDefinition("telexNumber", "string", "Telex Number");
    userSchema.addAttributeDefinition("title", "string", "title associated with the entity");
    userSchema.addAttributeDefinition("uid", "string", "user identifier");

    AttributeDefinition objectClass =
        new AttributeDefinition("objectClass", "string", "object classes of the entity");
    objectClass.setMultiValued(true);
    userSchema.addAttributeDefinition(objectClass);

    schemaList.add(userSchema);

    // The group schema uses native type groupOfUniqueNames; its membership is held in the
    // multi-valued uniqueMember.
    Schema groupSchema = new Schema("group", "groupOfUniqueNames");
    groupSchema.setDisplayAttribute("cn");
    groupSchema.setIdentityAttribute("dn");
    groupSchema.addAttributeDefinition("cn", "string", "common name(s) for which the entity is known by");

    AttributeDefinition uniqueMembers =
        new AttributeDefinition("uniqueMember", "string", "unique member of a group");
    uniqueMembers.setMultiValued(true);
    groupSchema.addAttributeDefinition(uniqueMembers);
    groupSchema.addAttributeDefinition("dn", "string", "Directory Path");
    groupSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
    groupSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
    groupSchema.addAttributeDefinition("owner", "string", "owner (of the object)");
    groupSchema.addAttributeDefinition("description", "string", "descriptive information");

    schemaList.add(groupSchema);

    return schemaList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AttributeDefinition> getDefaultAttributes() {

    List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
    config.add(new AttributeDefinition("useSSL", "boolean", "Use SSL during connections", false, "false"));
    config.add(new AttributeDefinition("authorizationType", "string", "Authorization scheme", true, "simple"));
    config.add(new AttributeDefinition("user", "string", "Connection User", false, "cn=Admin,dc=example,dc=com"));
    // The password definition has no default value.
    config.add(new AttributeDefinition("password", "secret",
        "Connection User's Password"));
    // The port is stored as a string. buildConnectionURL rejects any value that does not convert
    // to a positive number.
    config.add(new AttributeDefinition("port", "string", "Port to connect", true, "389"));
    config.add(new AttributeDefinition("host", "string", "Hostname of LDAP server", true, "host.example.com"));
    config.add(new AttributeDefinition("searchScope", "string", "Default scope of searches", true,
        "SUBTREE"));
    config.add(new AttributeDefinition("group.searchScope", "string", "Default scope of searches", true,
            "SUBTREE"));
    config.add(new AttributeDefinition("searchDN", "string", "Place in ldap tree to start searches", true,
        "ou=People,dc=example, dc=com"));
    config.add(new AttributeDefinition("iterateSearchFilter", "string",
    "Optional filter to apply when iterating over account objects."));
    config.add(new AttributeDefinition("pageSize", "string",
    "Number of entries to request per page from the LDAP server.", false, "100"));
    config.add(new AttributeDefinition("groupMemberSearchDN", "string",
            "Where to start searching when resolving user's groups membership."));
    config.add(new AttributeDefinition("filterString", "string", "BranoBex Filter which can filter object after the've "
        + "been returned from the " + "underlying " + ""));
    config.add(new AttributeDefinition("groupMemberFilterString", "string", "Filter string template for querying group "
            + "membership. (e.g. (&(objectClass=$(objectClass)($(memberAttribute)=$(identity)))) )"));

    // The auth search attributes default to getDefaultAuthAttrs() and are marked multi-valued.
    AttributeDefinition searchAttributes = new AttributeDefinition("authSearchAttributes", "string",
        "Attribute that will be used when authenticating to this application using pass-through authentication",
        false, getDefaultAuthAttrs());
    searchAttributes.setMulti(true);
    config.add(searchAttributes);

    return config;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Application.Feature> getSupportedFeatures() {
	// Only these three features are reported.
	List<Application.Feature> features = new ArrayList<Application.Feature>();

	features.add(Application.Feature.AUTHENTICATE);
	features.add(Application.Feature.MANAGER_LOOKUP);
	features.add(Application.Feature.SEARCH);

    return features;
  }

  /**
   * Builds the LDAP connection URL from the configured host and port.
   *
   * @throws ConnectorException if the port is not a positive number
   */
  private String buildConnectionURL() throws ConnectorException  {

    String host = getObligatoryStringAttribute("host");
    String port = getObligatoryStringAttribute("port");
    // A port of "0" or "-1" is rejected here with an invalid-port configuration error.
    if (Util.atoi(port) <= 0) {
      InvalidConfigurationException ex = new InvalidConfigurationException();
      ex.setDetailedError("ldap_error_message_invalid_port", new Object[] { port });
      ex.setPossibleSuggestion("ldap_error_suggestion_invalid_port", new Object[0]);
      throw ex;
    }

    return new String("ldap://" + host + ":" + port);
  }

  protected String buildDefaultFilterString(String nativeType) throws ConnectorException, GeneralException {

    // For example, nativeType "inetOrgPerson" gives "(&(objectClass=inetOrgPerson))".
    String searchString = "(&(objectClass=" + nativeType + "))";

	// serverType must be set before this call. For RACFLDAP the filter ignores nativeType
	// entirely.
	if (this.serverType.equalsIgnoreCase("RACFLDAP")) {
		searchString = "(racfid=*)";
	}

    if(log.isDebugEnabled()){ log.debug(_requestID + " SearchString: " + searchString); }

    return searchString;
  }

  /**
   * nativeType must not be null. It is compared case-insensitively, so "person" and
   * "INETORGPERSON" both count as user types.
   */
  protected boolean isUserType(String nativeType) {

    boolean isUser = false;
    if (("User".compareToIgnoreCase(nativeType) == 0)
        || ("Person".compareToIgnoreCase(nativeType) == 0)
        || ("organizationalPerson".compareToIgnoreCase(nativeType) == 0)
        || ("inetOrgPerson".compareToIgnoreCase(nativeType) == 0)) {
      isUser = true;
    }

    return isUser;
  }

  /**
   * Returns an array of attributes.
   *
	 * @param objectType
   * @param options
   * @return attributes to return
   * @throws ConnectorException
   */
  protected String[] getAttrNames(String objectType, Map<String, Object> options) throws ConnectorException {

	  if(log.isDebugEnabled()){ log.debug(_requestID + " Within getAttrNames()"); }
    String[] attrArray = null;

    // builds a list of attributes to retrieve for this object type
    List<String> attrsToGet = getAttributesToRetrieve(objectType, options);

    if (attrsToGet == null) {
      attrsToGet = new ArrayList<String>();
    }

    // get the attribute name for revoked account
    String revokeAttr = getStringAttribute("revokeAttr");

    // If we dont have a revoke attribute specified, only log it
    if (null == revokeAttr) {
      if(log.isDebugEnabled()){log.debug(
          _requestID + " Cannot fetch revoke information of user as no revoke attribute has been specified");}
    } else if (!attrsToGet.contains(revokeAttr)) {
      if(log.isDebugEnabled()){ log.debug(_requestID + " Including revoke attribute: " + revokeAttr);}
      attrsToGet.add(revokeAttr);
    }

    // Get the name of the attribute name for locked account
    String lockAttr = getStringAttribute("lockAttr");

    // If we dont have a lock attribute specified, only log it
    if (null == lockAttr) {
      if(log.isDebugEnabled()){log.debug(
          _requestID + " Cannot fetch locked information of user as no lock attribute has been specified");}
    } else if (!attrsToGet.contains(lockAttr)) {
      if(log.isDebugEnabled()){ log.debug(_requestID + " Including lock attribute: " + lockAttr);}
      attrsToGet.add(lockAttr);
    }

    // ADAM adds memberOf and objectguid, while AD adds only objectguid. A null serverType adds
    // neither.
    if (this.serverType != null) {
    	if (this.serverType.equalsIgnoreCase("ADAM")) {
    		if(log.isDebugEnabled()){ log.debug(_requestID + " Server type is ADAM. Including memberOf attribute"); }
    		if (!attrsToGet.contains("memberOf")) {
    			attrsToGet.add("memberOf");
    		}
    		if (!attrsToGet.contains("objectguid")) {
    			attrsToGet.add("objectguid");
    		}
    	}
    	else if (this.serverType.equalsIgnoreCase("AD")) {
    		if (!attrsToGet.contains("objectguid")) {
    			attrsToGet.add("objectguid");
    		}
    	}
    }
    // Get the explicityIncludeObjectClass flag from options. Whenever explicity include object class flag is true,
    // object class is included in the attributes to return.
    if (Util.getBoolean(options, "explicityIncludeObjectClass")) {
      if (!attrsToGet.contains("objectClass")) {
        if(log.isDebugEnabled()){ log.debug(_requestID + " Including objectclass attribute");}
        attrsToGet.add("objectClass");
      }
    }

    // Get additional attribute names from options and adds them to the search attributes list
    if (null != options && options.containsKey("additionalAttrs")) {
      Object obj = options.get("additionalAttrs");
      // additionalAttrs is honoured only when it is a String[]; a value of any other type is
      // ignored. Null and empty entries are skipped. Unlike the attributes above, these entries
      // are not checked for duplicates.
      if (obj instanceof String[]) {
        String[] additionalAttrs = (String[]) obj;
        if (null != additionalAttrs && additionalAttrs.length > 0) {
          for (int i = 0; i < additionalAttrs.length; i++) {
            String attr = additionalAttrs[i];
            if (attr != null && !attr.equalsIgnoreCase("")) {
              attrsToGet.add(attr);
            }
          }
        }
      }
    }

    // An empty list yields null rather than an empty array, so the search then returns every
    // attribute instead of none.
    if ((attrsToGet != null) && (!attrsToGet.isEmpty())) {
      attrArray = attrsToGet.toArray(new String[attrsToGet.size()]);
    }

    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Exiting getAttrNames()");
    }

    return attrArray;
  }

  protected LdapContext connect() throws ConnectorException {
    LdapContext ldapContext = null;

    Hashtable<String, Object> env = new Hashtable<String, Object>();

    // The settings map replaces the empty Hashtable created just above.
    env = getConnectionSettings();

    try {

      ldapContext = new InitialLdapContext(env, null);

      if ( env.containsKey(Context.PROVIDER_URL) && log.isDebugEnabled())
    	  log.debug(_requestID + " Connected server with url:" + env.get(Context.PROVIDER_URL));

      return ldapContext;

    } catch (AuthenticationException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (AuthenticationNotSupportedException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (InvalidNameException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (InvalidAttributeValueException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (OperationNotSupportedException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (NoPermissionException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (CommunicationException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (NamingException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;
    } catch (NumberFormatException e) {

      ConnectorException conexcp = exceptionBucketing(e);

      throw conexcp;

    }

  }

    /**
     * Maps LDAP and naming exceptions to connector exceptions carrying message
     * and suggestion keys.
     */
    private ConnectorException exceptionBucketing(Exception exception) {
        if(log.isInfoEnabled()){log.info(_requestID+" inside"+" exceptionBucketing");}
        if (exception instanceof AuthenticationException) {
            AuthenticationException e = (AuthenticationException) exception;
            if(serverType.equalsIgnoreCase("RACFLDAP")) {
                if (e.getMessage() != null && e.getMessage().contains("R004062")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("racf_ldap_error_suggestion_authenticationexception_r004062", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("R000102")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("racf_ldap_error_suggestion_authenticationexception_r000102", new Object[0]);
                    return ex;
                } else {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                    return ex;
                }
            } else if(serverType.equalsIgnoreCase("TSSLDAP")){
                if (e.getMessage() != null && (e.getMessage().contains("009") || e.getMessage().contains("007"))) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_provide_right_credentials_and_password", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("010")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_password_expired", new Object[0]);
                    return ex;
                }else if (e.getMessage() != null && e.getMessage().contains("001")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("tss_ldap_error_suggestion_authenticationexception_001", new Object[0]);
                    return ex;
                }
                else if (e.getMessage() != null && e.getMessage().contains("005")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                    return ex;
                }
                else {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                    return ex;
                }
            }
            else {
                if (e.getMessage() != null && e.getMessage().contains("-222")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_operationnotsupportedexcp_account_expired_bad_password_222", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_bad_password_222", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("533")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("775")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_locked_user", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("701")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("773")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_password_expired", new Object[0]);
                    return ex;
                } else {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_authenticationexception", new Object[0]);
                    return ex;
                }
            }
        } else if (exception instanceof AuthenticationNotSupportedException) {
            AuthenticationNotSupportedException e = (AuthenticationNotSupportedException) exception;
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
            ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
            return ex;
        } else if (exception instanceof InvalidNameException) {
            if(serverType.equalsIgnoreCase("RACFLDAP")){
                InvalidNameException e = (InvalidNameException) exception;
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_invalidnameexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                return ex;
            }else {
                InvalidNameException e = (InvalidNameException) exception;
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_invalidnameexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_invalidnameexception", new Object[0]);
                return ex;
            }
        } else if (exception instanceof InvalidAttributeValueException) {
            InvalidAttributeValueException e = (InvalidAttributeValueException) exception;
            if (e.getMessage() != null && e.getMessage().contains("Exceed password retry limit")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user", new Object[0]);
                return ex;
            } else {
                return new ConnectorException(e.getMessage(), null, e);
            }
        } else if (exception instanceof OperationNotSupportedException) {
            OperationNotSupportedException e = (OperationNotSupportedException) exception;
            if (e.getMessage() != null && e.getMessage().contains("-220")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_operationnotsupportedexcp_account_expired_220", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_220", new Object[0]);
                return ex;
            } else if (e.getMessage() != null && e.getMessage().contains("-197")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_operationnotsupportedexcp_account_expired_locked_user_197", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user", new Object[0]);
                return ex;
            } else if (e.getMessage() != null && e.getMessage().contains("GSL_ACCOUNTLOCKED_EXCP")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user", new Object[0]);
                return ex;
            } else if (e.getMessage() != null && e.getMessage().contains("GSL_ACCTDISABLED_EXCP")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                return ex;
            }else if(serverType.equalsIgnoreCase("TSSLDAP")){
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                return ex;
            }else {
                return new ConnectorException(e.getMessage(), null, e);
            }
        } else if (exception instanceof NoPermissionException) {
            if(serverType.equalsIgnoreCase("RACFLDAP")){
                NoPermissionException e = (NoPermissionException) exception;
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                ex.setDetailedError(e.getMessage(), new Object[0]);
                return ex;
            }else {
                NoPermissionException e = (NoPermissionException) exception;
                return new ConnectorException(e.getMessage(), null, null);
            }
        } else if (exception instanceof CommunicationException) {
            CommunicationException e = (CommunicationException) exception;
            if (e.getRootCause() != null && e.getRootCause() instanceof ConnectException) {
                if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("Connection timed out")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_connectexception_timeout", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_connectexception_timeout", new Object[]{this.serverType});
                    return ex;
                } else if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("Connection refused")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_connectexception_connection_refused", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_connectexception_connection_refused", new Object[]{this.serverType});
                    return ex;
                } else {
                    ConnectorException ex = new ConnectorException(e);
                    ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[0]);
                    return ex;
                }
            } else if (e.getRootCause() != null && e.getRootCause() instanceof NoRouteToHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_noroutetohostexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_noroutetohostexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_uknownhostexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_uknownhostexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof SocketException) {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("ldap_error_message_socketexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_socketexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof IOException) {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("ldap_error_message_ioexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_ioexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof IllegalArgumentException) {
                if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("port out of range")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_illegalargumentexception_port", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_illegalargumentexception_port", new Object[0]);
                    return ex;
                } else {
                    ConnectorException ex = new ConnectorException(e);
                    ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[0]);
                    return ex;
                }
            } else {
                ConnectorException ex = new ConnectorException(e);
                ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[0]);
                return ex;
            }
        } else if (exception instanceof NamingException) {
            NamingException e = (NamingException) exception;
            if (e.getRootCause() != null && e.getRootCause() instanceof MalformedURLException) {
                if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("Not an LDAP URL")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setPossibleSuggestion("ldap_error_suggestion_namingexception_malformedurlexception", new Object[0]);
                    ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[]{e.getMessage()});
                    return ex;
                }
            } else {
                ConnectorException ex = new ConnectorException(e);
                ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[]{e.getMessage()});
                return ex;
            }
        } else if (exception instanceof NumberFormatException) {
            NumberFormatException e = (NumberFormatException) exception;
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setPossibleSuggestion("ldap_error_suggestion_provide_value_in_correct_format", new Object[]{e.getMessage()});
            ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[]{e.getMessage()});
            return ex;
        }

        if(log.isInfoEnabled()){log.info(_requestID+" exceptionBucketing : exception needs to bucket : "+exception);}
        ConnectorException conexcep;
        if (exception instanceof ConnectorException) {
            conexcep = (ConnectorException) exception;
        } else {
            conexcep = new ConnectorException(exception.getMessage(),exception);
        }
        if(log.isInfoEnabled()){log.info(_requestID+" exiting"+" exceptionBucketing");}


        return conexcep;
    }

    protected Hashtable<String, Object> getConnectionSettings() throws ConnectorException {
        final String authType = getObligatoryStringAttribute("authorizationType");

        String user = getStringAttribute("user");
        String password = getEncryptedAttr("password");

        if (!"none".equalsIgnoreCase(authType)) {
            if (!Util.isNotNullOrEmpty(user)) {
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("ldap_error_message_attr_not_defined", new Object[]{"user"});
                throw ex;
            }
            user = user.trim();
            if (!Util.isNotNullOrEmpty(password)) {
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("ldap_error_message_attr_not_defined", new Object[]{"password"});
                throw ex;
            }
            password = password.trim();
        }
        return getConnectionSettings(user, password);
    }

    protected Hashtable<String, Object> getConnectionSettings(String user, String password) throws ConnectorException {
        final Hashtable<String, Object> env = new Hashtable<String, Object>();

        final String authType = getObligatoryStringAttribute("authorizationType");

        env.put(Context.SECURITY_AUTHENTICATION, authType);
        if (0 != "none".compareToIgnoreCase(authType)) {
            if (user != null) {
                env.put(Context.SECURITY_PRINCIPAL, user);
            }
            if (password != null) {
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
        }

        final boolean useSSL = getBooleanAttribute("useSSL");
        if (useSSL) {
            //SSL is on, we'll use the stock SSLSocketFactory
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            final boolean trustAllCerts = getBooleanAttribute("trustAllCerts");
            if (trustAllCerts) {
                //By default we use the default system SSLSocketFactory, but this connection
                //uses our own custom SSLSocketFactory if trustAllCerts is true
                env.put("java.naming.ldap.factory.socket", "branobex.connector.LDAPCustomSSLSocketFactory");
            }
        }
        //Retrieve objectGUID and the other listed attributes as binary values
        if(serverType != null && (serverType.equalsIgnoreCase("AD") || serverType.equalsIgnoreCase("ADAM"))){
            if(log.isDebugEnabled()){log.debug(_requestID+" Incorporating facility to retrieve objectGUID");}
            String binaryAttributes = "objectguid objectSid msExchMailboxGuid mS-DS-ConsistencyGuid";
            env.put("java.naming.ldap.attributes.binary", binaryAttributes);
        }

        String ldapContext = getStringAttribute("ldapContextFactory");
        if (ldapContext == null) {
            ldapContext = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapContext);
        env.put(Context.PROVIDER_URL, buildConnectionURL());

        String referral = getStringAttribute("referral");
        if (referral == null) {
            referral = "follow";
        }
        env.put(Context.REFERRAL, referral);

        String drefAliases = getStringAttribute("ldapDrefAliases");
        if (drefAliases != null) {
            env.put("java.naming.ldap.derefAliases", drefAliases);
        }

        //Always using pooling unless the connector turns it off
        if (!isConnectionPoolingDisabled()) {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        Map<String, Object> attrs = getAttributes();
        if (attrs != null) {
            Set<String> set = attrs.keySet();
            if (set != null) {
                Iterator<String> it = set.iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    if (name.startsWith("com.sun.jndi")) {
                        Object value = attrs.get(name);
                        env.put(name, value);
                    }
                }
            }
        }

        return env;
    }
    
    protected String escapeLDAPSearchFilter(String strFilter) {
    	if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
    		return strFilter;
    	} 
        return escapeLDAPSearchFilter(strFilter, null);
    }
	
	
	/**
	 * Escapes a value for use inside an LDAP search filter. Null or empty input returns "". For
	 * RACFLDAP the RACF rules apply and spaces are not removed from the result. Any other
	 * non-empty input has each filter-special character replaced by its \XX hex form, and then
	 * spaces are removed from the DN. serverType must be set before any non-empty value is passed,
	 * because it is dereferenced without a check.
	 */
	protected String escapeLDAPSearchFilter(String strFilter, char[] skipEscapingForChars)
    {
        StringBuilder escapedFilter = null;
        String identity = null;
        int length = strFilter == null ? 0 : strFilter.length();
		if (Util.isNotNullOrEmpty(strFilter))
		{
	        if(serverType.equalsIgnoreCase("RACFLDAP")) //escape special characters in identity for RACLDAP server type
	        {
                escapedFilter = escapeRACFLDAPSearchFilter(strFilter);
                identity = escapedFilter.toString();
                
            }
            else
            {
                escapedFilter = new StringBuilder();
                for(int i = 0; i < length; i++)
                {
                    char curChar = strFilter.charAt(i);
                    // Characters listed in skipEscapingForChars are copied verbatim. This check
                    // comes before the switch, so it also covers parentheses, '*' and backslash.
                    if(skipEscapingForChars != null && ArrayUtils.contains(skipEscapingForChars, curChar))
                    {
                        escapedFilter.append(curChar);
                    } else
                    {
                        switch(curChar)
                        {
                        // Example: "cn=a(b)*" becomes "cn=a\28b\29\2a".
                        case (char)0: // '\0'
                            escapedFilter.append("\\00");
                            break;

                        case 40: // '('
                            escapedFilter.append("\\28");
                            break;

                        case 41: // ')'
                            escapedFilter.append("\\29");
                            break;

                        case 42: // '*'
                            escapedFilter.append("\\2a");
                            break;

                        case 47: // '/'
                            escapedFilter.append("\\2f");
                            break;

                        case 92: // '\\'
                            // While group memberships are being fetched, every backslash becomes
                            // \5c, whatever follows it. Otherwise, for server types other than AD,
                            // Tivoli and eDirectory, some backslash sequences are kept as they
                            // are.
                            if (!isFetchingGrpMemberships) 
                            {
	                            if((i+1) < length)
	                           	{	
		                            if(!serverType.equalsIgnoreCase("AD") && !serverType.equalsIgnoreCase("Tivoli") && !serverType.equalsIgnoreCase("eDirectory"))
		                            {
			                            // An escaped comma ("\,") keeps its backslash, and the
			                            // comma is copied on the next pass through the default
			                            // case.
			                            if(strFilter.charAt(i + 1) == ',')
			                            {
			                                escapedFilter.append(curChar);
			                                continue;
			                            }
			                            if(serverType.equalsIgnoreCase("SunOne") && i + 2 < length && strFilter.charAt(i + 1) == '2' ? strFilter.charAt(i + 2) == '8' || strFilter.charAt(i + 2) == '9' : false)
			                            {
			                                escapedFilter.append(curChar);
			                                i += 2;
			                                continue;
			                            }
			                            // For OpenLDAP, an existing hex-escaped comma "\2C" is
			                            // rewritten as "\,". Only the upper-case 'C' matches, so
			                            // "\2c" falls through and its backslash becomes \5c. The i
			                            // + 2 < length guard keeps charAt in range.
			                            if(serverType.equalsIgnoreCase("OpenLDAP") && i + 2 < length && strFilter.charAt(i + 1) == '2' ? strFilter.charAt(i + 2) == 'C' : false)
			                            {
			                                escapedFilter.append("\\,");
			                                i += 2;
			                                continue;
		                                 }
		                            }
	                            }
                            }
                            // Tivoli keeps a lone backslash unescaped, except during membership
                            // fetches. This comparison is case-sensitive, unlike the server type
                            // checks above.
                            if(!isFetchingGrpMemberships && serverType.equals("Tivoli"))
                            {
                                escapedFilter.append(curChar);
                            } else
                            {
                                escapedFilter.append("\\5c");
                            }
                            break;

                        default:
                            escapedFilter.append(curChar);
                            break;
                        }
                    }
                }
                if(log.isDebugEnabled())
                    log.debug("identity \" dn \" after escaping chars " + escapedFilter.toString());
                identity = removeSpacesFromDNWithoutCaseChange(escapedFilter.toString());
                if(log.isDebugEnabled())
                    log.debug("identity \" dn \" after removing spaces from DN " + identity);
            }
            return identity;
        }
        else
        {
            return "";
        }
    }
	
	/**
	 * When isRACFescape is set, prefixes '"' and '+' with a backslash, and '#' only when it
	 * directly follows '='. Example: "cn=#a+b" becomes "cn=\#a\+b". When the flag is off, the text
	 * is returned unchanged in a new builder. strFilter must not be null.
	 */
	protected StringBuilder escapeRACFLDAPSearchFilter(String strFilter)
    {
        StringBuilder escapedFilter = null;
        if(isRACFescape)
        {
            escapedFilter = new StringBuilder();
            List<Character> validOperators = Arrays.asList(new Character[] {
                Character.valueOf('"'), Character.valueOf('+')
            });
            for(int i = 0; i < strFilter.length(); i++)
            {
                char curChar = strFilter.charAt(i);
                if(validOperators.contains(Character.valueOf(curChar)) || curChar == '#' && i > 0 && strFilter.charAt(i - 1) == '=')
                {
                    escapedFilter.append("\\");
                    escapedFilter.append(curChar);
                } else
                {
                    escapedFilter.append(curChar);
                }
            }

        } else
        {
            escapedFilter = new StringBuilder(strFilter);
        }
        return escapedFilter;
    }
	
	/**
	 * Always true here, so the delta-for-group branch in buildObject never drops memberOf unless a
	 * subclass overrides this method.
	 */
	protected boolean shouldBuildFullROForDelta(Schema schema, Attributes attributes)
	{
		return true; 
	}
	
	  /**
	   * Builds a ResourceObject from the entry's LDAP attributes. For "account" schemas it also
	   * resolves group memberships into "posixgroups", "groups", "nisnetgroups" or "memberOf". A
	   * GeneralException is rethrown unchecked, and the finally block always resets
	   * isFetchingGrpMemberships, even on failure.
	   */
	  protected ResourceObject buildObject(LdapContext ctx, Attributes attributes, Schema schema, String identity)
      throws ConnectorException
  {
      if(log.isDebugEnabled())
          log.debug(_requestID+" Within buildObject()");
      ResourceObject object = null;
      //Call method to remove extra spaces from the DN
      if(Util.isNotNullOrEmpty(identity))
    	  identity = removeSpacesFromDNWithoutCaseChange(identity);
      try
      {
    	  branobex.object.Attributes<String, Object> spAttrs = buildAttributes(identity, schema, attributes);
          String nameAttr = schema.getDisplayAttribute();
          String displayName = null;
          if(nameAttr != null)
          {
              displayName = spAttrs.getString(nameAttr);
              if(log.isDebugEnabled())
                  log.debug(_requestID+" display attribute: " + nameAttr + " value: " + displayName);
          }
          String type = schema.getObjectType();
          // Only account objects get membership resolution. The schema must have an object type,
          // because compareTo is called on it.
          if(type.compareTo("account") == 0)
          {
              String escapeChars = getStringAttribute("charsToEscapeInDN");
              String escapeLead = getStringAttribute("charsToEscapeAtStartInDN");
              String escapeTrail = getStringAttribute("charsToEscapeAtEndInDN");
              Schema groupSchema = getApplication().getSchema("group");
              // The older per-attribute flow runs for single-group applications, or when either
              // old posix or old netgroup configuration is enabled.
              if(!isMultiGroupApp || isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig)
              {
            	  if(serverType != null && (serverType.equalsIgnoreCase("ADAM") || serverType.equalsIgnoreCase("AD")) )
            	  {
            	      /**
            	       * AD/ADAM group membership is resolved below from memberOf and group lookups.
            	       * 
            	       */
            	  }
            	  else	  //for server types other than AD and ADAM
                  {
                      if(log.isDebugEnabled())
                          log.debug("Server type is " + serverType + ".Retrieving group membership value from groups");
                      if(log.isDebugEnabled() && (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig))
                          log.debug("buildObject:: entered in old group membership flow isPosixEnabledInOldConfig :" + isPosixEnabledInOldConfig + "isNisNetEnabledInOldConfig: " + isNisNetEnabledInOldConfig);
                      String memberId = null;
                      List<String> posixGroups = null;
                      //Fetch Posix Groups
                      String posixMemberAttribute = getGroupMembershipAttribute("posixGroup_Member_Attribute");
                      if(posixMemberAttribute != null && groupSchema != null)
                      {
                          memberId = spAttrs.getString(posixMemberAttribute);
                          String membershipFilter = "(&(objectclass=posixgroup)(memberuid=" + memberId + "))";
                          // The else belongs to the inner if. So without charsToEscapeInDN the
                          // unescaped filter built above is used. With it, a "dn" member attribute
                          // uses the default filter builder, and any other member attribute has
                          // its value escaped.
                          if(Util.isNotNullOrEmpty(escapeChars))
                              if("dn".equalsIgnoreCase(posixMemberAttribute))
                              {
                                  membershipFilter = getDefaultGroupMembershipFilterString(memberId, "posixgroup", "memberuid");
                              } else
                              {
                                  membershipFilter = "(&(objectclass=posixgroup)(memberuid=" + escapeStringValue(memberId, escapeChars, escapeLead, escapeTrail) + "))";
                              }
                          if(log.isDebugEnabled())
                              log.debug(" Calling getGroupMembership for posixgroup with membershipFilter:: " + membershipFilter);
                          posixGroups = getGroupMembership(memberId, membershipFilter, "posixgroup");
                          if(posixGroups != null)
                          {
                              if(log.isDebugEnabled())
                                  log.debug("Posixgroup entitlements found");
                          } else
                          if(log.isDebugEnabled())
                              log.debug("No  posixgroup entitlements found");
                      } else
                      if(log.isWarnEnabled() && groupSchema == null)
                          log.warn(" No group schema has been defined for this application");
                      //Fetch Regular/Normal groups
                      AttributeDefinition mAttDef = schema.getAttributeDefinition("posixgroups");
                      if(mAttDef != null && groupSchema != null)
                      {
                          if(groupSchema != null)
                          {
                              // Posix results are stored in "posixgroups" only under the old posix
                              // configuration.
                              if(posixGroups != null && isPosixEnabledInOldConfig)
                              {
                                  if(log.isDebugEnabled())
                                      log.debug("Inserting posix entitlements into posixgroups attribute");
                                  spAttrs.put("posixgroups", posixGroups);
                              }
                              if(log.isDebugEnabled())
                                  log.debug("We need to fetch the Accountgroup entitlements");
                              // Regular group membership is looked up by the entry's DN, not by
                              // the posix member attribute.
                              memberId = identity;
                              AttributeDefinition accountGroupDef = schema.getAttributeDefinition("groups");
                              if(accountGroupDef != null && !isMultiGroupApp)
                              {
                                  if(log.isDebugEnabled())
                                      log.debug(" Calling getGroupMembership(in if) for normal/regular group");
                                  List<String> groups = getGroupMembership(memberId, null, null);
                                  if(groups != null)
                                  {
                                      spAttrs.put("groups", groups);
                                  } else
                                  if(log.isDebugEnabled())
                                      log.debug(" No Accountgroup entitlements found");
                              }
                          } else
                          if(log.isWarnEnabled() && groupSchema == null)
                              log.warn(" No group schema has been defined for this application");
                      } //  close if(mAttDef!=null)
                      else
                      if(groupSchema != null)
                      {
                          String groupNativeObjectType = groupSchema.getNativeObjectType();
                          // When the group schema itself is posixgroup, the posix results become
                          // the "groups" attribute. The native object type must be non-null.
                          if(groupNativeObjectType.equalsIgnoreCase("posixgroup"))
                          {
                              if(posixGroups != null)
                              {
                                  if(log.isDebugEnabled())
                                      log.debug("Inserting posixgroup entitlements into groups attribute");
                                  spAttrs.put("groups", posixGroups);
                              }
                          } else // we need to fetch normal accountgroup membership attributes here
                          {
                              if(log.isDebugEnabled())
                                  log.debug(" Calling getGroupMembership(in else) for normal/regular group");
                              // fetch groups only if groups attribute is defined and not multi group application
                             AttributeDefinition accountGroupDef = schema.getAttributeDefinition("groups");
                              if(accountGroupDef != null && !isMultiGroupApp)
                              {
	                              List<String> groups = getGroupMembership(identity, null, null);
	                              if(groups != null)
	                              {
	                                  spAttrs.put("groups", groups);
	                              } else
	                              if(log.isDebugEnabled())
	                                  log.debug(" No Accountgroup entitlements found");
                                 }
                          }
                      } else
                      if(log.isWarnEnabled())
                          log.warn("No group schema has been defined for this application");
                      //Fetch NisNetGroups
                      AttributeDefinition netgroupMember = schema.getAttributeDefinition("nisnetgroups");
                      if(netgroupMember != null && groupSchema != null)
                      {
                          String netGroupTripleMemberAttr = getStringAttribute("nisNetGroupTriple_Member_Attribute");
                          if(netGroupTripleMemberAttr != null)
                          {
                              String netGroupMemberId = spAttrs.getString(netGroupTripleMemberAttr);
                              if(netGroupMemberId != null)
                              {
                                  String membershipFilter = null;
                                  String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
                                  // Same nesting as the posix case: escaping is applied only when
                                  // charsToEscapeInDN is configured.
                                  if(Util.isNotNullOrEmpty(escapeChars))
                                      if("dn".equalsIgnoreCase(netGroupTripleMemberAttr))
                                      {
                                          netGroupMemberId = replaceBackSlashToHex(netGroupMemberId);
                                      } else
                                      {
                                          netGroupMemberId = escapeStringValue(netGroupMemberId, escapeChars, escapeLead, escapeTrail);
                                      }
                                  // With the default brace, member "jdoe" gives
                                  // "(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*,jdoe,*)))".
                                  // Other brace settings are resolved into matching opening and
                                  // closing strings.
                                  if(braceOverride == null || braceOverride.equals("("))
                                  {
                                      membershipFilter = "(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*," + netGroupMemberId + ",*)))";
                                  } else
                                  {
                                      StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
                                      StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
                                      resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
                                      membershipFilter = "(&(objectclass=nisNetgroup)(nisnetgrouptriple=" + nisNetGroupTripleOpenBrace.toString() + "*," + netGroupMemberId + ",*" + nisNetGroupTripleClosingBrace.toString() + "))";
                                  }
                                  if(log.isDebugEnabled())
                                      log.debug("membershipFilter:" + membershipFilter);
                                  List<String> nisNetGroups = getGroupMembership(netGroupMemberId, membershipFilter, "nisNetgroup");
                                  // Netgroup results are stored only under the old netgroup
                                  // configuration.
                                  if(nisNetGroups != null && isNisNetEnabledInOldConfig)
                                  {
                                      spAttrs.put("nisnetgroups", nisNetGroups);
                                  } else
                                  if(log.isDebugEnabled())
                                      log.debug("No NISNetGroups entitlements found");
                              }
                          } else
                          if(log.isWarnEnabled())
                              log.warn("No value specified for config attribute nisNetGroupTriple_Member_Attribute .Cannot find netgroup memberships for user:" + identity);
                      } else
                      {
                          if(log.isDebugEnabled())
                              log.debug("Definition of nisnetgroups not specified .Skipping netgroup memberships for user:" + identity);
                          if(log.isWarnEnabled() && groupSchema == null)
                              log.warn(" No group schema has been defined for this application");
                      }
                      if(isMultiGroupApp)
                          multiGroupMembership(ctx, attributes, schema, identity, spAttrs);
                  } // not AD/ADAM
              } // not-multi,posix,netgroup
              else
              {
                  if(isMultiGroupApp)
                      multiGroupMembership(ctx, attributes, schema, identity, spAttrs);
              }
              if(!isMultiGroupApp)
              {
                  String objGrpMemberSearchDN = getStringAttribute("groupMemberSearchDN");
                  //fetch groups from memberOf attribute
                  if(serverType.equalsIgnoreCase("ADAM") || serverType.equalsIgnoreCase("AD") && (Util.isNotNullOrEmpty(objGrpMemberSearchDN) || isDomainSettingDefined()))
                  {
                      if(log.isDebugEnabled())
                          log.debug("Server type is " + serverType + ". Retrieving group membership value from groups/memberOf");
                      // Without a "dc=" component, the distinguishedName attribute is used so that
                      // the member filter matches a full DN. identity must be non-null here.
                      if(!identity.toLowerCase().contains("dc="))
                      {
                          Object objectDN = spAttrs.get("distinguishedName");
                          if(objectDN != null)
                              identity = objectDN.toString();
                      }
                      AttributeDefinition memberOfDef = schema.getAttributeDefinition("memberOf");
                      // In a group delta that does not need a full object, memberOf is dropped
                      // rather than recomputed.
                      if(isDeltaForGroup && !shouldBuildFullROForDelta(schema, attributes))
                      {
                          if(log.isDebugEnabled())
                              log.debug("removing memberof attribute for " + identity);
                          spAttrs.remove("memberOf");
                      } else
                      if(memberOfDef != null)
                      {
                          String baseDNs[] = null;
                          List<String> objectClass = (List)spAttrs.get("objectClass");
                          if(!Util.isEmpty(objectClass))
                          {
                              // Contact entries search their own configured DNs instead of the
                              // general group search DNs.
                              if(objectClass.contains("contact"))
                                  baseDNs = getGroupMembershipSearchDnForObjectType("contact");
                              else
                                  baseDNs = getGroupMembershipSearchDNs();
                          } else
                          {
                              baseDNs = getGroupMembershipSearchDNs();
                          }
                          if(baseDNs != null && baseDNs.length > 0)
                          {
                              if(groupSchema != null)
                              {
                                  // Makes escapeLDAPSearchFilter escape every backslash while the
                                  // member filter is built. The flag is cleared after the search,
                                  // and again in finally if the search throws.
                                  isFetchingGrpMemberships = true;
                                  List<String> allGroups = null;
                                  String escapedIdentity = identity;
                                  // The identity is escaped here only when charsToEscapeInDN is
                                  // not configured. Otherwise it is used as given.
                                  if(Util.isAnyNullOrEmpty(new String[] {
                                      getStringAttribute("charsToEscapeInDN")
                                  }))
                                      escapedIdentity = escapeLDAPSearchFilter(identity);
                                  String filter = null;
                                  // For AD non-contact entries, a group member filter is taken
                                  // from the active container iterator if there is one. Otherwise
                                  // it comes from the search-DN map derived from the identity.
                                  if(("AD".equalsIgnoreCase(serverType) && (Util.isEmpty(objectClass) || !objectClass.contains("contact"))))
                                  {
                                      if(getCurrenContainerIterator() != null)
                                      {
                                          if(getCurrenContainerIterator().getGroupMembershipSearchFilter() != null)
                                          {
                                              String groupMemberFilter = getCurrenContainerIterator().getGroupMembershipSearchFilter();
                                              filter = groupMemberFilter;
                                          }
                                      } else
                                      {
                                          HashMap<String,Object> container = getSearchDNMapFromIdentity(identity,null);
                                          if(container != null && container.containsKey("groupMemberFilterString") && container.get("groupMemberFilterString") != null)
                                          {
                                              String groupMemberFilter = container.get("groupMemberFilterString").toString();
                                              if(groupMemberFilter != null)
                                                  filter = groupMemberFilter;
                                          }
                                      }
                                  }
                                  String searchString = getGroupMembershipFilterString(escapedIdentity, groupSchema.getNativeObjectType(), "member", filter,false);
                                  allGroups = getGroupMembership(identity, searchString, null, objectClass);
                                  isFetchingGrpMemberships = false;
                                  String objectType = schema.getObjectType();
                                  if(objectClass != null && objectClass.contains("contact"))
                                      objectType = "contact";
                                  if(allGroups != null)
                                  {
                                      Object group = spAttrs.get("memberOf");
                                      // The entry's own memberOf values, limited to the base DNs,
                                      // are merged in only when no custom filter applies.
                                      if(null != group && filter == null)
                                      {
                                          List<String> groupwithinScope = getScopeGroupMember(objectType, Util.otol(group), baseDNs,identity);
                                          allGroups.addAll(groupwithinScope);
                                      }
                                      // Removes duplicates but not order: [A, B, A] becomes two
                                      // entries in unspecified order.
                                      HashSet groupSet = new HashSet();
                                      groupSet.addAll(allGroups);
                                      allGroups.clear();
                                      allGroups.addAll(groupSet);
                                      spAttrs.put("memberOf", allGroups);
                                  } else
                                  if(Util.isNullOrEmpty(filter))
                                  {
                                      if(log.isDebugEnabled())
                                          log.debug("Filter is not specified.");
                                      Object group = spAttrs.get("memberOf");
                                      if(null == group)
                                      {
                                          spAttrs.put("memberOf", new ArrayList<String>());
                                          if(log.isDebugEnabled())
                                              log.debug("No entitlements found for AD");
                                      } else
                                      {
                                          if(log.isDebugEnabled())
                                              log.debug("Checking if there are any groups within scope.");
                                          List<String> groupwithinScope = getScopeGroupMember(objectType, Util.otol(group), baseDNs,identity);
                                          spAttrs.put("memberOf", groupwithinScope);
                                      }
                                  } else
                                  if(allGroups == null && Util.isNotNullOrEmpty(filter))
                                  {
                                      if(log.isDebugEnabled())
                                          log.debug("Filter is specified, but did not find any groups matching the filter.");
                                      spAttrs.put("memberOf", new ArrayList<String>());
                                  }
                              } else
                              if(log.isWarnEnabled())
                                  log.warn(" No group schema has been defined for this application");
                          }
                      }
                  }
              } // end of !isMultigroup
          }
          object = new ResourceObject(identity, displayName, type);
          object.setAttributes(spAttrs);
          //Update the resource object during two-phase delta aggregation
          if(Util.get(_deltaOptionsFlag, "twoPhaseDeltaAgg") != null && ((String)Util.get(_deltaOptionsFlag, "twoPhaseDeltaAgg")).equals("true"))
              updateROduringTwoPhaseDelta(ctx, attributes, schema, identity, spAttrs);
          // SunOne takes its uuid from nsUniqueId, trying the exact name first and then lower
          // case. AD and ADAM use objectguid. The SunOne match is case-sensitive.
          if(serverType.equalsIgnoreCase("ADAM") || serverType.equalsIgnoreCase("AD") || serverType.equals("SunOne"))
          {
              Object oObjectGUID = null;
              if(serverType.equals("SunOne"))
              {
                  if(spAttrs.containsKey("nsUniqueId"))
                  {
                      oObjectGUID = spAttrs.get("nsUniqueId");
                  } else
                  if(spAttrs.containsKey("nsUniqueId".toLowerCase()))
                      oObjectGUID = spAttrs.get("nsUniqueId".toLowerCase());
              } else
              {
                  oObjectGUID = spAttrs.get("objectguid");
              }
              if(oObjectGUID != null)
              {
                  if(log.isDebugEnabled())
                      log.debug(_requestID+" Setting ResourceObject Uuid :" + oObjectGUID.toString());
                  object.setUuid(oObjectGUID.toString());
                  // objectguid is still used as the uuid but is removed from the attributes when
                  // the schema does not define it.
                  if(schema.getAttributeDefinition("objectguid") == null)
                  {
                      spAttrs.remove("objectguid");
                      if(log.isDebugEnabled())
                          log.debug(_requestID+" Removed entry of objectGUID from spAttributes as it has no attribute definition");
                  }
              }
          }
          {
              if(log.isDebugEnabled())
                  log.debug(_requestID+" Created resource object for identity:" + identity);
          }
      }
      catch(GeneralException e)
      {
          // The exception text, prefixed with the request id, becomes the message of the unchecked
          // exception.
          throw new RuntimeException(_requestID+" "+e);
      } finally
      {
          isFetchingGrpMemberships = false;
      }
      return object;
  }
	
	/**
	 * A List-valued groupMemberSearchDN becomes the base DN array with null entries dropped, e.g.
	 * [dnA, null] gives one element. Any other value falls back to the identity-based lookup.
	 */
	private String[] getGroupMembershipSearchDNs(String identity) throws ConnectorException {
        String baseDnsArr[];
        if(log.isDebugEnabled())
            log.debug(_requestID+ " Within getGroupMembershipSearchDNs()");
        Object objGrpMemberSearchDN = getAttribute("groupMemberSearchDN");
        if(objGrpMemberSearchDN != null && (objGrpMemberSearchDN instanceof List))
        {
            List<String> grpMemberSearchDNList = (List)objGrpMemberSearchDN;
            grpMemberSearchDNList.removeAll(Collections.singleton(null));
            baseDnsArr = grpMemberSearchDNList.toArray(new String[grpMemberSearchDNList.size()]);
        } else
        {
            baseDnsArr = getGroupMembershipSearchDn(identity);
        }
        if(log.isDebugEnabled())
            log.debug(_requestID+ " Exiting getGroupMembershipSearchDNs()");
        return baseDnsArr;
    }

    /**
     * Returns the base DNs to search for the group membership of the given identity.
     * Uses groupMemberSearchDN from the application configuration if set. Otherwise the searchDNs of the
     * account schema configuration that contain the identity are used, preferring those in the identity's
     * domain; their groupMembershipSearchDN is taken when present.
     *
     * @param identity Identity for which group membership need to be fetched
     * @return Group membership search DNs
     * @throws ConnectorException
     */
    private String[] getGroupMembershipSearchDn(String identity)
            throws ConnectorException {
        Set<String> setBaseDNs = new HashSet<String>();
        String baseDN = getStringAttribute("groupMemberSearchDN");
        if (baseDN != null) {
            setBaseDNs = new HashSet<String>(Arrays.asList(baseDN.split(";")));
        }
        identity = removeSpacesFromDNWithoutCaseChange(identity).toLowerCase();
        if (Util.isEmpty(setBaseDNs)) {
            List<Map<String, Object>> configBaseDns = (List<Map<String, Object>>) getSchemaConfig(getSchema("account"), "searchDNs");
            if (Util.size(configBaseDns) > 0) {
                List<String> tempBaseDns = null;
                for (Map<String, Object> settings : configBaseDns) {

                    String dn = ((String) settings.get("searchDN")).toLowerCase();
                    if (getDomainDNFromSearchDN(identity).equalsIgnoreCase(getDomainDNFromSearchDN(removeSpacesFromDNWithoutCaseChange(dn)))) {
                        if (identity.contains(dn)) {
                            String groupMembershipAttr = (String) settings.get("groupMembershipSearchDN");
                            if (Util.isNotNullOrEmpty(groupMembershipAttr)) {
                                List<String> groupMembers = new ArrayList<String>(Arrays.asList(groupMembershipAttr.split(";")));
                                setBaseDNs.addAll(groupMembers);
                            } else {
                                setBaseDNs.add(dn);
                            }
                        }
                    } else {
                        if (identity.contains(dn)) {
                            if (tempBaseDns == null) {
                                tempBaseDns = new ArrayList<String>();
                            }
                            String groupMembershipAttr = (String) settings.get("groupMembershipSearchDN");
                            if (Util.isNotNullOrEmpty(groupMembershipAttr)) {
                                List<String> groupMembers = new ArrayList<String>(Arrays.asList(groupMembershipAttr.split(";")));
                                tempBaseDns.addAll(groupMembers);
                            } else {
                                tempBaseDns.add(dn);
                            }
                        }
                    }
                }

                if (Util.isEmpty(setBaseDNs) && !Util.isEmpty(tempBaseDns)) {
                    setBaseDNs.addAll(tempBaseDns);
                }
            }
        }

        /** If the groupMemberSearchDN is not provided in the Application Configuration
         * and no matching searchDNs are found in the schema configuration
         * Then use the searchDN provided in the account schema configuration
         */
        if(Util.isEmpty(setBaseDNs)) {
        baseDN = (String) getSchemaConfig(getSchema("account"), "searchDN");
            if(Util.isNotNullOrEmpty(baseDN)){
                setBaseDNs.add(baseDN);}
            }

        List<String> baseDNs = new ArrayList<String>(setBaseDNs);
        return baseDNs.toArray(new String[baseDNs.size()]);
    }

    /**
     * Tells whether the base DN is non-leaf node. Which means baseDN itself part of scope.
     * isLeafNodeInTree of the matching domain setting tells whether the base DN is included in the scope or not.
     * When isLeafNodeInTree is missing or false, the base DN is treated as a non-leaf node.
     */
    protected boolean isNonLeafNode(String baseDN) {
        List<Map<String, Object>> domainSetting = (List<Map<String, Object>>) getAttribute("domainSettings");
        String isLeafNodeInTree = null;
        try {
            if (Util.size(domainSetting) > 0) {
                for (Map<String, Object> settings : domainSetting) {
                    String dn = (String) settings.get("domainDN");
                    dn = removeSpacesFromDNWithoutCaseChange(dn).toLowerCase();
                    if (baseDN.equalsIgnoreCase(dn)) {
                        isLeafNodeInTree = (String) settings.get("isLeafNodeInTree");
                        if (Util.isNullOrEmpty(isLeafNodeInTree) || "false".equalsIgnoreCase(isLeafNodeInTree)) {
                            if (log.isDebugEnabled()) {
                                log.debug(get_requestID() + "isLeafNodeInTree is false for domain: " + settings.get("domainDN"));
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error(get_requestID() + " Caught exception during getParentDomainDN : ", e);
        }
          return false;
        }
        return false;
    }

    protected List<String> getScopeGroupMember(String objectType, List<String> memberGroups, String[] baseDN, String identity) {
        Set<String> groups = new HashSet<String>();
        String[] baseDNLowCase = new String[baseDN.length];
        for (int i = 0; i < baseDN.length; i++) {
            baseDNLowCase[i] = removeSpacesFromDNWithoutCaseChange(baseDN[i]).toLowerCase();
        }
        for (String member : memberGroups) {
            String memberLowCase = removeSpacesFromDNWithoutCaseChange(member).toLowerCase();
            for (int i = 0; i < baseDN.length; i++) {
                    if (log.isDebugEnabled()) {
                        log.debug(get_requestID() + "  Matching group " + memberLowCase + " with searchDN " + baseDNLowCase[i]);
                    }
                    if (memberLowCase.contains(baseDNLowCase[i])) {
                        if (log.isDebugEnabled()) {
                            log.debug(get_requestID() + " Adding group  "+member);
                        }
                        groups.add(member);
                        break;
                    }
                }
            }
        return new ArrayList<String>(groups);
    }

    /**
     * Converts the member values of a group to the DNs of the matching inetOrgPerson entries and stores
     * them in the group member attribute provided in group schema.
     *
     * @param context    LdapContext
     * @param attrs      Group Object
     * @param schema     group Schema
     * @param identity   group identity
     * @param spAttrs    spAttrs group object attributes
     * @throws GeneralException
     */
    protected void updateROduringTwoPhaseDelta(LdapContext context, Attributes attrs, Schema schema, String identity, branobex.object.Attributes<String, Object> spAttrs) throws GeneralException, ConnectorException {
        if (log.isDebugEnabled()) {
            log.debug("locateUser : : " + _requestID + " Within updateROduringTwoPhaseDelta()");
        }
        List<String> memberAttributes = schema.getListAttributeValue("memberAttribute");
        Object groupMemberObject = spAttrs.get(schema.getStringAttributeValue("groupMemberAttribute"));
        List<String> memebers = new ArrayList<String>();
        if (groupMemberObject instanceof List && Util.isEmpty(memebers)) {
            memebers = (List<String>) spAttrs.get(schema.getStringAttributeValue("groupMemberAttribute"));
        } else if (groupMemberObject instanceof String && Util.isEmpty(memebers)) {
            String member = (String) spAttrs.get(schema.getStringAttributeValue("groupMemberAttribute"));
            memebers.add(member);
        } else if (Util.isEmpty(memebers)){
            if (log.isWarnEnabled()) {
                log.warn(_requestID + " deltaTwoPhaseUpdateRoObject:: groupMembers from MS are neither of String type or List type");
            }
        }

        if (!Util.isEmpty(memebers) && !Util.isEmpty(memberAttributes) && !memberAttributes.contains("dn")) {
            Map<String, Object> ops = new HashMap<String, Object>();
            String[] attrArray = getAttrNames(getApplication().getSchema("account").getObjectType(), ops);
            SearchControls searchCtrls = getSearchControls(getApplication().getSchema("account").getObjectType(), ops);
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtrls.setReturningAttributes(attrArray);
            NamingEnumeration<SearchResult> results = null;
            String dn = null;
            String[] baseDNs = null;
            LdapContext ldapContext = null;
            List<String> memebersDns = new ArrayList<>();

            int count = 0;
            int pagesize = 100;
            if (getIntAttribute("pageSize") > 0) {
                pagesize = getIntAttribute("pageSize");
            }
            int pageSizeLimit = 0;
            while (count < memebers.size()) {
                StringBuilder groupMembers = new StringBuilder();
                for (; count < pageSizeLimit && count < memebers.size(); ++count) {
                    if(Util.isNotNullOrEmpty(schema.getStringAttributeValue("memberPrefix")) && Util.isNotNullOrEmpty(schema.getStringAttributeValue("memberSuffix"))) {
                        String member = memebers.get(count);
                        if(Util.isNotNullOrEmpty(member)) {
                            if (member.contains(schema.getStringAttributeValue("memberPrefix")) && member.contains(schema.getStringAttributeValue("memberSuffix"))) {
                                member = member.substring(member.indexOf(schema.getStringAttributeValue("memberPrefix")) + schema.getStringAttributeValue("memberPrefix").length(), member.indexOf(schema.getStringAttributeValue("memberSuffix")));
                                for (String memberAttribute : memberAttributes) {
                                    groupMembers.append("(" + memberAttribute + "=" + escapeLDAPSearchFilter(member.trim()) + ")");
                                }
                            }
                        }

                    } else {
                        String member = memebers.get(count);
                        for (String memberAttribute : memberAttributes) {
                            groupMembers.append("(" + memberAttribute + "=" + escapeLDAPSearchFilter(member.trim()) + ")");
                        }
                    }
                }

                if (groupMembers.length() > 0) {
                    String searchString = "(&(objectClass=inetOrgPerson)(|" + groupMembers.toString() + "))";

                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " twoPhaseDeltaConverMemrshiptoDn:: searchString " + searchString);
                    }

                    baseDNs = getMultiGroupMembershipSearchDn(schema.getObjectType());

                    List<String> baseDNsList = new ArrayList<String>(Arrays.asList(baseDNs));
                    Set<String> baseDNsSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    baseDNsSet.addAll(baseDNsList);
                    baseDNsList = new ArrayList<String>(baseDNsSet);
                    baseDNs = baseDNsList.toArray(new String[baseDNsList.size()]);

                    if (baseDNs != null) {
                        for (String baseDN : baseDNs) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Searching in base:" + baseDN + "with searchString " + searchString);
                            }
                            if (ldapContext == null) {
                                try {
                                    ldapContext = connect();
                                } catch (ConnectorException e) {
                                    if (log.isErrorEnabled()) {
                                        log.error(_requestID + " Caught ConnectorException in updateROduringTwoPhaseDelta: " + baseDN + " " + e.getMessage(), e);
                                    }

                                    throw new RuntimeException("Could not bind to: " + baseDN + " " + e.getMessage());
                                }
                            }
                            try {
                                CompositeName targetCompositeName = getCompositeName(baseDN);
                                if (ldapContext != null) {
                                    results = search(ldapContext, targetCompositeName, searchString, searchCtrls);
                                }

                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Completed search");
                                }

                                if (results != null) {
                                    while (hasMore(results)) {
                                        SearchResult sr = results.next();
                                        dn = sr.getNameInNamespace();
                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Found group:" + dn);
                                        }
                                        if (dn != null) {
                                            memebersDns.add(removeSpacesFromDNWithoutCaseChange(dn));
                                        }
                                    }
                                } else {
                                    if (log.isInfoEnabled()) {
                                        log.info(_requestID + " No groups found for " + identity + " in " + baseDN);
                                    }
                                }
                            } catch (Exception e) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Caught ConnectorException in updateROduringTwoPhaseDelta: " + baseDN + " " + e.getMessage(), e);
                                }

                                throw new ConnectorException(_requestID + " twoPhaseDeltaConverMemrshiptoDn:: unable to get dn" + e.getMessage());
                            } finally {
                                closeEnumeration(results);
                                closeContext(ldapContext);
                                ldapContext = null;
                            }
                        }
                    }
                }

                pageSizeLimit = count + pagesize;
            }

            spAttrs.put(schema.getStringAttributeValue("groupMemberAttribute"), memebersDns);
        }
        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting  Within updateROduringTwoPhaseDelta()");
        }
    }

    protected void multiGroupMembership(LdapContext context, Attributes attrs, Schema schema, String identity, branobex.object.Attributes<String, Object> spAttrs) throws ConnectorException {
        try {
            List<Schema> groupSchemaList = getApplication().getGroupSchemas();
            if (!Util.isEmpty(groupSchemaList) && (serverType == null ||
                    (!serverType.equalsIgnoreCase("ADAM") && !serverType.equalsIgnoreCase("AD")))) {
                List groups;
                List groupList = null;
                String objectType = null;
                for (Schema groupSchema : groupSchemaList) {
                    groups = null;
                    groupList = new ArrayList<>();
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " Server type is " + serverType + ".  Retrieving group membership value from groups");
                    }
                    String account = null;
                    String groupMembershipAttribute = null;
                    List<String> posixGroups = null;
                    objectType = groupSchema.getObjectType();
                    List<String> memberAttributes = groupSchema.getListAttributeValue("memberAttribute");
                    if (!Util.isEmpty(memberAttributes)) {
                        groups = new ArrayList<>();
                        for (String memberAttribute : memberAttributes) {
                            isFetchingGrpMemberships = true;
                            // This is the value of the ldap attribute in the account.
                              account = spAttrs.getString(memberAttribute);
                              if (account == null) {
                                  continue;
                              }
                            groupMembershipAttribute = groupSchema.getStringAttributeValue("groupMemberAttribute");
                            // This is the LDAP attribute in the group's that specifies account membership
                            // The memberPrefix and memberSuffix, e.g. for POSIX groups, are wrapped around the account value

                            String prefixValue = groupSchema.getStringAttributeValue("memberPrefix");
                            String suffixValue = groupSchema.getStringAttributeValue("memberSuffix");
                            String nativeObjectType = groupSchema.getNativeObjectType();
                            String memberAttributeValue = null;

                            if (Util.isNotNullOrEmpty(prefixValue)) {
                                memberAttributeValue = prefixValue;
                            }
                            if (memberAttributeValue != null) {
                                memberAttributeValue = memberAttributeValue + account;
                            } else {
                                memberAttributeValue = account;
                            }
                            if (Util.isNotNullOrEmpty(suffixValue)) {
                                memberAttributeValue = memberAttributeValue + suffixValue;
                            }

                            String membershipFilter = null;
                            if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
                                membershipFilter = getGroupMembershipFilterString(memberAttributeValue, nativeObjectType, groupMembershipAttribute);
                            } else {
                                // Special case for SunOne, OpenLDAP and Tivoli when the member attribute is the dn,
                                // which has to be escaped.
                                membershipFilter = "(&(objectclass=" + nativeObjectType + ")(" + groupMembershipAttribute + "=" + memberAttributeValue + "))";

                                if ("dn".equalsIgnoreCase(memberAttribute) && Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
                                    account = replaceBackSlashToHex(account);
                                    membershipFilter = "(&(objectclass=" + nativeObjectType + ")(|(" + groupMembershipAttribute + "=" + memberAttributeValue + ")(" + groupMembershipAttribute + "=" + account + ")))";
                                } else if (memberAttribute.equalsIgnoreCase("dn") && serverType != null && (serverType.equalsIgnoreCase("SunOne") || serverType.equalsIgnoreCase("OpenLDAP") || serverType.equalsIgnoreCase("Tivoli"))) {
                                    membershipFilter = "(&(objectclass=" + nativeObjectType + ")("
                                            + groupMembershipAttribute + "=" + escapeLDAPSearchFilter(memberAttributeValue) + "))";
                                }
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Gettig group Membership for identity ::" + memberAttributeValue + " With filter " + membershipFilter);
                            }
                            try {
                                groups = getGroupMembership(account, membershipFilter, objectType);
                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Error while fetching group membership of group type ::" + objectType + " for account :: " + account + " and reason is :: " + ex.getMessage());
                                }
                                throw new ConnectorException(_requestID + " Error while fetching group membership of group type ::" + objectType + " for account :: " + account + " and reason is :: " + ex.getMessage(), ex);
                            }
                            if (groups != null) {
                                // Replace hex values in the group names with their characters when convertHexToCharacter is set.
                                if (getBooleanAttribute("convertHexToCharacter")) {
                                    for (Object group : Util.safeIterable(groups)) {
                                        if (null != group) {
                                            groupList.add(replaceHexToChar(group.toString(), getCharactersToEscapeList()));
                                        }
                                    }
                                } else {
                                    groupList.addAll(groups);
                                }
                            }
                        }

                        if (Util.size(groupList) > 0) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Entitlements found");
                            }
                            String accountAttributename = null;
                            List<String> entitlementAttrNames = getApplication().getEntitlementAttributeNames();
                            for (String entitlementAttrName : entitlementAttrNames) {
                                AttributeDefinition attributeDef = getApplication().getAccountSchema().getAttributeDefinition(entitlementAttrName);
                                if (Util.isNotNullOrEmpty(attributeDef.getSchemaObjectType())) {
                                    if (attributeDef.getSchemaObjectType().equalsIgnoreCase(objectType)) {
                                        accountAttributename = attributeDef.getName();
                                    }
                                }
                            }
                            if (Util.isNotNullOrEmpty(accountAttributename)) {
                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Adding Entitlements found");
                                }
                                Set<String> uniqueGroupDNs = new HashSet<>(groupList);
                                spAttrs.put(accountAttributename, new ArrayList<String>(uniqueGroupDNs));
                            }
                        }
                    } else {
                        AttributeDefinition def = schema.getAttributeDefinition("groups");
                        groups = new ArrayList<>();

                        if (def != null) {
                            try {
                                groups = getGroupMembership(identity, null, null);
                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Error while fetching group membership of group type :: " + objectType + " for identity :: " + identity + " and reason is :: " + ex.getMessage());
                                }
                            }
                            if (groups != null && groups.size() > 0) {
                                spAttrs.put("groups", groups);
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " No ACCOUNTGROUP entitlements found");
                                }
                            }
                        }

                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Server type is " + serverType + ". Retrieving group membership value from groups/memberOf");
                }
                if (!identity.toLowerCase().contains("dc=")) {
                    Object objectDN = spAttrs.get("distinguishedName");
                    if (objectDN != null) {
                        identity = objectDN.toString();
                    }
                }

                AttributeDefinition memberOfDef = schema.getAttributeDefinition("memberOf");
                if (memberOfDef != null) {
                    // Group membership is resolved only when group membership search DNs are found.
                    String[] baseDNs = getGroupMembershipSearchDNs();
                    List<String> allGroups;

                    if (baseDNs != null && baseDNs.length > 0) {
                        Schema groupSchema = getSchema("group");
                        if (groupSchema == null) {
                            throw new ConnectorException(
                                    "Unable to find schema for group objects. This is necessary to resolve a AD user's group membership.");
                        }
                        String escapedIdentity = escapeLDAPSearchFilter(identity);
                        String searchString = getGroupMembershipFilterString(escapedIdentity, groupSchema.getNativeObjectType(), "member");

                        allGroups = getGroupMembership(identity, searchString, null);

                        if (allGroups != null) {
                            HashSet groupSet = new HashSet<String>();
                            groupSet.addAll(allGroups);
                            allGroups.clear();
                            allGroups.addAll(groupSet);
                            spAttrs.put("memberOf", allGroups);
                        } else {
                            spAttrs.put("memberOf", new ArrayList<String>());
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " No entitlements found for AD");
                            }
                        }
                    }

                }
            }
        } finally {
            isFetchingGrpMemberships = false;
        }
    }

    private String replaceBackSlashToHex(String account) {
        if (Util.isNotNullOrEmpty(account) && account.contains("\\")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < account.length(); i++) {
                if (account.charAt(i) == '\\') {
                    // A doubled backslash becomes \5C5C, a single one \5C
                    if (i + 1 < account.length() && account.charAt(i + 1) == '\\') {
                        sb.append("\\5C5C");
                        i++; // Skip the next backslash
                    } else {
                        sb.append("\\5C");
                    }
                } else {
                    sb.append(account.charAt(i));
                }
            }
            return sb.toString();
        } else {
            return account;
        }
    }

    protected ResourceObject buildDeltaObject(DeltaIterationMode deltaIterationMode, SearchResult sr) throws ConnectorException {
        ResourceObject robj = null;
        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within LDAPConnector.buildDeltaObject()");
            log.debug(_requestID + " Found delta change object:" + sr.getName());
        }
        if (deltaIterationMode == DeltaIterationMode.CHANGE_LOG) {
            if (_changeLogIterator != null) {
                robj = _changeLogIterator.getDeltaObject(sr);
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Exiting LDAPConnector.buildDeltaObject()");
                }
                return robj;
            } else {
                throw new ConnectorException(_requestID + " LDAPConnector._changeLogIterator found to be null");
            }
        } else if (deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
            if (_uSNIterator != null) {
                robj = _uSNIterator.getDeltaObject(sr);
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Exiting LDAPConnector.buildDeltaObject()");
                }
                return robj;
            } else {
                throw new ConnectorException(_requestID + " LDAPConnector._uSNIterator found to be null");
            }
        } else {
            throw new ConnectorException(_requestID + " Unknown deltaIteration mode found");
        }
    }

    protected branobex.object.Attributes<String, Object> buildAttributes(
            String identity, Schema schema, Attributes attrs)
            throws ConnectorException {


        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within buildAttributes()");
        }

        branobex.object.Attributes<String, Object> spAttrs = new branobex.object.Attributes<String, Object>();

        if (attrs == null) {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " No attributes to build");
            }
            return spAttrs;
        }

        try {
            String type = schema.getObjectType();
            List<AttributeDefinition> definitions = schema.getAttributes();


            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Retreived schema attribute definitions");
            }
            String adamEntitlementAttr = null;
            if (type.compareTo("account") == 0
                    && this.serverType != null
                    && this.serverType.equalsIgnoreCase("ADAM")) {
                adamEntitlementAttr = getStringAttribute("groupEntitlementAttr");
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " For ADAM serverType, group entitlement attribute is:"
                            + adamEntitlementAttr);
                }
            }

            Attribute attr = null;
            for (AttributeDefinition def : definitions) {
                String name = def.getInternalOrName();
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Building attribute [" + name + "] multi '"
                            + def.isMultiValued() + "'");
                }

                // For every server type except AD, an entry without a dn attribute gets the
                // identity passed in as its dn. AD entries go through the normal lookup below.
                if (null!= name && name.equalsIgnoreCase("dn") && !this.serverType.equalsIgnoreCase("AD")) {
                    attr = attrs.get("dn");
                    if (attr == null) {
                        spAttrs.put("dn", identity);
                        continue;
                    }
                }

                // For ADAM accounts the schema's group entitlement attribute is filled from
                // memberOf, but it is stored under the schema name.
                if (type.compareTo("account") == 0 && name != null && name.equals(adamEntitlementAttr)) {
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " Retrieving value of memberOf attribute of ADAM user");
                    }
                    attr = attrs.get("memberOf");
                } else {
                    attr = attrs.get(name);
                }

                /** if attribute has no value, skip to next **/
                if (attr == null) {
                      // Null attributes are logged only when skipNullAttrLogging is configured and
                      // false. If the setting is absent, nothing is logged.
                      if ( log.isDebugEnabled() &&
                           null != getApplication().getAttributeValue("skipNullAttrLogging") &&
                           !getBooleanAttribute("skipNullAttrLogging") ) {
                        log.debug(_requestID + " Attribute for ["
                            + name + "] was null.");
                      }
                    continue;
                }

                    /** attribute has more than 1 value, build a list of values **/
                if (attr.size() > 1) {
                    List list = new ArrayList(attr.size());
                    NamingEnumeration values = attr.getAll();
                    if (values != null) {
                        while (hasMore(values)) {
                            Object value = values.next();
                            /** skip null values **/
                            if (value != null) {
                                Object o = coerceValue(def, value);
                                list.add(o);
                            }
                        }
                    }
                    if (!list.isEmpty()) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Retrieved " + name + " as list values");
                        }
                        spAttrs.put(name, list);
                    }
                } else {
                    /** attribute has only 1 value **/
                    try {
                        Object value = resolveAttributeValue(attr);
                        if (value != null) {
                            value = coerceValue(def, value);
                            // A single value is wrapped in a list when the schema says
                            // multi-valued, so callers see a list either way.
                            if (def.isMultiValued()) {
                                value = buildList(value);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Retrieved " + name + " value");
                            }
                            spAttrs.put(name, value);
                        }
                    } catch (NoSuchElementException nEx) {
                        // A NoSuchElementException from the single-value read of member or
                        // memberOf is taken to mean the values exceeded the range limit. The
                        // values are then fetched by range for the entry's identity and stored
                        // under the schema name. For any other attribute this exception drops the
                        // value silently.
                        if (attr.getID().equalsIgnoreCase("member") ||
                                attr.getID().equalsIgnoreCase("memberOf")) {
                            if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Vals for member attribute exceeded maxValsRange. Using range based retrieval");
                            }
                            List list = null;
                            if (attr.getID().equalsIgnoreCase("member")) {
                                list = retrieveAttrValUsingRanger(identity, "member");
                            } else {
                                list = retrieveAttrValUsingRanger(identity, "memberOf");
                            }
                            if (null != list) {
                                spAttrs.put(name, list);
                            }
                        }
                    } catch (Exception e) {
                        if (log.isWarnEnabled()) {
                            log.warn(_requestID + " Could not resolve value of attribute "
                                    + attr.getID());
                        }
                    }
                }
            }

            /** Convert the binary attributes to strings **/
            String[] binaryAttributes = {"objectguid", "objectSid", "msExchMailboxGuid", "mS-DS-ConsistencyGuid", "sIDHistory"};
            for (String binaryAtt : binaryAttributes) {
                attr = attrs.get(binaryAtt);
                try {
                    if (attr != null) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Retrieving " + binaryAtt);
                        }
                        String objGuidStr = "";
                        /** need to process list of SIDs **/
                        if (binaryAtt.equalsIgnoreCase("sIDHistory")) {
                            int size = attr.size();
                            List<String> sidHistoryList = new ArrayList<String>(size);
                            for (int i = 0; i < size; i++) {
                                byte[] guidAsBytes = (byte[]) attr.get(i);
                                objGuidStr = SIDToString(guidAsBytes);
                                sidHistoryList.add(i, objGuidStr);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Retrieved sIDHistory");
                            }
                            if (!Util.isEmpty(sidHistoryList)) {
                                spAttrs.put(binaryAtt, sidHistoryList);
                            } else if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Could not insert " + binaryAtt + " into attributes list");
                            }
                        } else {
                            // objectSid is formatted as a SID, and the remaining attributes as
                            // GUIDs.
                            if (binaryAtt.equalsIgnoreCase("objectSid")) {
                                byte[] guidAsBytes = (byte[]) attr.get();
                                objGuidStr = SIDToString(guidAsBytes);
                            } else {
                                byte[] guidAsBytes = (byte[]) attr.get();
                                objGuidStr = getObjectGUIDAsString(guidAsBytes);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("objects GUID:" + binaryAtt);
                            }
                            if (objGuidStr != null) {
                                spAttrs.put(binaryAtt, objGuidStr);
                            } else if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Could not insert " + binaryAtt + " into attributes list");
                            }
                        }
                    }
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error(_requestID + " Failed to convert " + binaryAtt + " as string." + "Exception:" + e.getMessage(), e);
                    }
                }
            }

            if (type.compareTo("account") == 0) {
                /** check for revoke/restore status of user/service **/
                String revokeAttr = getStringAttribute("revokeAttr");
                // revokedVal is tried first, then revokeVal.
                String revokeVal = getStringAttribute("revokedVal");
                // Fall back to the revokeVal setting
                if (Util.isNullOrEmpty(revokeVal)) {
                    revokeVal = getStringAttribute("revokeVal");
                    // For SunOne, when neither revokedVal nor revokeVal is configured, the value
                    // is looked up once from the first account's identity. It is then cached in
                    // restoreOrRevokeValueForSunOne and reused for every later account built by
                    // this connector instance.
                    if (Util.isNullOrEmpty(revokeVal) && this.serverType.equalsIgnoreCase("SunOne")) {
                        if (Util.isNotNullOrEmpty(restoreOrRevokeValueForSunOne)) {
                            revokeVal = restoreOrRevokeValueForSunOne;
                        } else {
                            revokeVal = getAcctEnableDisableAttrValue(identity);
                            restoreOrRevokeValueForSunOne = revokeVal;
                        }
                    }
                }
                // IIQDisabled is set only when both revokeAttr and a revoke value are known.
                // Otherwise the key is left out.
                if (null != revokeAttr) {
                    if (revokeVal != null) {
                        if (containsVal(attrs, revokeAttr, revokeVal)) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Inserting revoked user value");
                            }
                            spAttrs.put("IIQDisabled", true);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Inserting restored user value");
                            }
                            spAttrs.put("IIQDisabled", false);
                        }
                    } else if (log.isWarnEnabled()) {
                        log.warn(_requestID + " Revoke/Restore value not found in object attributes");
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Cannot find revoke information of user as "
                            + "revoke attribute has not been specified.");
                }

                /** check for Lock/Unlock status of user/service **/
                String lockAttr = getStringAttribute("lockAttr");
                String lockVal = getStringAttribute("lockVal");

                // IIQLocked is set whenever lockAttr is configured, even if lockVal is null.
                if (null != lockAttr) {
                    if (containsVal(attrs, lockAttr, lockVal)) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Inserting user locked value");
                        }
                        spAttrs.put("IIQLocked", true);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Inserting user unlocked value");
                        }
                        spAttrs.put("IIQLocked", false);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Cannot find lock information of user as "
                            + "lock attribute has not been specified.");
                }
            }

        } catch (NamingException e) {
            // Only NamingException escapes as ConnectorException. Per-attribute failures above are
            // logged and the build continues.
            throw new ConnectorException(e);
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting buildAttributes()");
        }

        return spAttrs;
    }

    private Object resolveAttributeValue(Attribute attr) throws Exception {
        Object val = null;

        try {
            val = attr.get();
        }
        catch (Exception e) {
            if (!attr.getID().equalsIgnoreCase("member") || !attr.getID().equalsIgnoreCase("memberOf")) {
                if (log.isWarnEnabled()) {
                    log.warn(_requestID + " Problem resolving [" + attr.getID() + "]" + e.getMessage(), e);
                }
            }
            throw e;
        }

        return val;
    } //request ID holder for logging

    /**
     * The connection opens lazily and is reused until closeMembershipConnection.
     */
    public LdapContext getMembershipConnection() throws ConnectorException {
        if (_membershipConnection == null) {
            _membershipConnection = connect();
        }
        return _membershipConnection;
    }

    protected void closeMembershipConnection() {
        if (_membershipConnection != null) {
            closeContext(_membershipConnection);
            // Clearing the field makes the next getMembershipConnection open a new context.
            _membershipConnection = null;
        }
    }

    /** Returns the membership contexts built from the domain settings,
     * creating them on first use. **/

    public Map<String, LdapContext> getMembershipConnectionForDomainSetting()
        throws ConnectorException, GeneralException {

       // The map is rebuilt whenever it is empty, not only on the first call.
       if (Util.isEmpty(getDomainSettingContextMapForMembership())) {
         setDomainSettingContextMapForMembership(createDomainCtxMapFromDomainSetting(true));
       }

        return getDomainSettingContextMapForMembership();
    }

    protected String[] getGroupMembershipSearchDn() throws ConnectorException {
        return getGroupMembershipSearchDnForObjectType(null);
    }

    /**
     * The search DNs come from the first source that yields any. First is groupMemberSearchDN,
     * split on ";". Next, each searchDNs entry contributes its groupMembershipSearchDN (split on
     * ";") or else its searchDN in lower case. Last comes the account schema's searchDN. For
     * example, "ou=a;ou=b" gives two DNs. The order of the returned array is not defined.
     */
    protected String[] getGroupMembershipSearchDnForObjectType(String objectType) throws ConnectorException {

        String searchDNConfigName = "searchDNs";
        // Contact objects read their scopes from contact.searchDNs instead of searchDNs.
        if ( Util.isNotNullOrEmpty(objectType) && objectType.equalsIgnoreCase("contact") ) {
            searchDNConfigName = "contact.searchDNs";
        }
        //HashSet is used not consider duplicate entries
        Set<String> setBaseDNs = new HashSet<String>();

        // Use a common setting in the application configuration
        String baseDN = getStringAttribute("groupMemberSearchDN");
        if (baseDN != null) {
            setBaseDNs = new HashSet<String>(Arrays.asList(baseDN.split(";")));
        }
        if (Util.isNullOrEmpty(baseDN)) {
            List<Map<String, Object>> configBaseDns = (List) getSchemaConfig(getSchema("account"), searchDNConfigName);
            if (Util.size(configBaseDns) > 0) {
                //Search through all the configurations to obtain
                //the search base DN
                for (Map<String, Object> settings : configBaseDns) {

                    String groupMembershipAttr = (String) settings.get("groupMembershipSearchDN");
                    if ( Util.isNotNullOrEmpty(groupMembershipAttr) ) {
                        ArrayList<String> groupMembers = new ArrayList<String> ((Arrays.asList(groupMembershipAttr.split(";"))));
                        setBaseDNs.addAll(groupMembers);
                    } else {

                        String dn = (String) settings.get("searchDN");
                        // searchDN values are lower-cased before adding, so two spellings of the
                        // same DN collapse into one.
                        if ( Util.isNotNullOrEmpty(dn) && !setBaseDNs.contains(dn.toLowerCase())) {
                            setBaseDNs.add(dn.toLowerCase());
                        }
                    }
                }
            }
        }

        if ( Util.isEmpty(setBaseDNs) ) {
            baseDN = (String) getSchemaConfig(getSchema("account"), "searchDN");
            if ( Util.isNotNullOrEmpty(baseDN) ) {
                setBaseDNs.add(baseDN);
            }
        }

        ArrayList<String> baseDNs = new ArrayList<String> (setBaseDNs);

        return baseDNs.toArray(new String[baseDNs.size()]);

    }


    /**
     * A list-valued groupMemberSearchDN is used as is, with nulls removed. A string value goes
     * through the ";"-split path instead.
     */
    protected String[] getGroupMembershipSearchDNs() throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within getGroupMembershipSearchDNs()");
        }

        String[] baseDnsArr = null;
        Object objGrpMemberSearchDN = getAttribute("groupMemberSearchDN");
        if (objGrpMemberSearchDN != null && objGrpMemberSearchDN instanceof List) {
            List<String> grpMemberSearchDNList = (List<String>) objGrpMemberSearchDN;
            // Remove all null elements from the list
            grpMemberSearchDNList.removeAll(Collections.singleton(null));

            baseDnsArr = grpMemberSearchDNList.toArray(new String[grpMemberSearchDNList.size()]);
        } else {
            baseDnsArr = getGroupMembershipSearchDn();
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting getGroupMembershipSearchDNs()");
        }

        return baseDnsArr;
    }

    /***********************************************************************
     * Return the base DN used to search the LDAP directory.
     *
     * @param schema
     *            The schema whose search DN is returned.
     *
     * @return The base DN or null if no base was found.
     ***********************************************************************/
    protected String getBaseDN(Schema schema) throws ConnectorException {
        return (String) getSchemaConfig(schema, "searchDN");
    }

    /**
     * Return the filter string to use to search for objects in order to
     * determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     * @param objectClass
     *            The group objectClass
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute) {

        return getGroupMembershipFilterString(identity, objectClass, memberAttribute, null);
    }

    /**
     * Return the filter string to use to search for objects in order to
     * determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     * @param objectClass
     *            The group objectClass
     * @param customFilter
     *            Custom filter to use for group membership search
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute, String customFilter) {
        return getGroupMembershipFilterString(identity, objectClass, memberAttribute, customFilter, true);
    }

    /**
     * Return the filter string to use to search for objects in order to
     * determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     * @param objectClass
     *            The group objectClass
     * @param customFilter
     *            Custom filter to use for group membership search
     * @param escapeIdentity
     *            Whether to escape characters in the identity value.
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute, String customFilter, boolean escapeIdentity) {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within getGroupMembershipFilterString()");
        }

        String filter = null;

        if ( Util.isNullOrEmpty(customFilter) ) {
             /* Check if the schema filter string was given */
           filter = getStringAttribute("groupMemberFilterString");
        } else {
           filter = customFilter;
        }

        if (filter == null) {
            filter = getDefaultGroupMembershipFilterString(identity, objectClass, memberAttribute, escapeIdentity);
        } else {

            /**
             * Expand variables in the filter. If the filter does not mention
             * objectClass, memberAttribute and identity, it is combined with
             * the default filter.
             */

            if ( filter.contains("$") ) {
                Map<String, Object> vars = getAttributes();
                if ( vars == null ) {
                    vars = new HashMap<String, Object>();
                }
                vars.put("objectClass", objectClass);
                vars.put("memberAttribute", memberAttribute);
                // In a custom filter the identity always goes through replaceBackSlashToHex. The
                // escapeIdentity flag is not applied here; it only reaches the default filter.
                vars.put("identity", replaceBackSlashToHex(identity));

                filter = Util.expandVariables(filter, vars);

            }

            // The check runs on the filter after variable expansion and is a case-insensitive
            // substring test. Unless all three words still appear, the filter is ANDed with the
            // default one. For example, "department=IT" with objectClass "group", memberAttribute
            // "member" and identity "cn=a,dc=x" gives
            // "(&(department=IT)(&(objectClass=group)(|(member=cn=a,dc=x))))".
            if ( !filter.toLowerCase().contains("objectclass") ||
                 !filter.toLowerCase().contains("memberattribute") ||
                 !filter.toLowerCase().contains("identity") )
            filter =
            "(&("
            + filter
            + ")"
            + getDefaultGroupMembershipFilterString(identity, objectClass, memberAttribute, escapeIdentity)
            + ")";
        }

        return filter;
    }


  /**
   * This returns the groupMemberFilterString of the first searchDNs entry that matches baseDN,
   * ignoring case. An entry matches on its groupMembershipSearchDN, or its searchDN when that is
   * empty. The whole groupMembershipSearchDN is compared, without splitting on ";". The result is
   * null when nothing matches.
   */
  protected String getGroupMembershipFilterString(String baseDN) throws ConnectorException {

    String filter = null;
    List<Map<String, Object>> accountSearchDns = new ArrayList<Map<String, Object>>();
    accountSearchDns = (List<Map<String, Object>>) getSchemaConfig(getSchema("account"), "searchDNs");
    if (Util.size(accountSearchDns) > 0) {
      //Search through all the configurations to obtain
      //the search base DN
      for (Map<String, Object> accountsearchDn : accountSearchDns) {
        String dnGroup  = (String) accountsearchDn.get("groupMembershipSearchDN");
        if (Util.isNullOrEmpty(dnGroup)) {
          dnGroup = (String) accountsearchDn.get("searchDN");
        }
        if (baseDN.equalsIgnoreCase(dnGroup)) {
          filter = (String) accountsearchDn.get("groupMemberFilterString");
          return filter;
        }
      }
    }
    return filter;
  }

  // Builds the group membership filter for the multi group search
  protected String getMultiGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute, String customFilter, String defaultFilter) {
      String filter = null;

      if ( Util.isNotNullOrEmpty(customFilter)) {

          // A custom filter with "$" is expanded and returned alone, never combined with
          // defaultFilter. Without "$" it is always ANDed with defaultFilter. The identity is
          // inserted unchanged. An empty customFilter returns null.
          if (customFilter.contains("$")) {
              Map<String, Object> vars = getAttributes();
              if (vars == null) {
                  vars = new HashMap<String, Object>();
              }
              vars.put("objectClass", objectClass);
              vars.put("memberAttribute", memberAttribute);
              vars.put("identity", identity);

              filter = Util.expandVariables(customFilter, vars);
          } else {
              filter = "(&(" + customFilter
                      + ")"
                      + defaultFilter
                      + ")";
          }
      }

      return filter;
  }

  /**
   * For each searchDNs entry, the DNs configured for groupObjectType in groupMembershipSearchScope
   * are used. Failing those, the entry's searchDN in lower case is used. If nothing is found at
   * all, the account schema's searchDN is the fallback.
   */
  protected String[] getMultiGroupMembershipSearchDn(String groupObjectType) throws ConnectorException {
    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Within getMultiGroupMembershipSearchDn");
    }

    ArrayList<String> baseDNs = new ArrayList<String>();
    List<Map<String, Object>> accountSearchDns = new ArrayList<Map<String, Object>>();
    Map<String, List<String>> multiGroupMembershipSearchDNs = new HashMap<String, List<String>>();
    String baseDN = null;
    accountSearchDns = (List<Map<String, Object>>) getSchemaConfig(getSchema("account"), "searchDNs");
    if (Util.size(accountSearchDns) > 0) {
      for (Map<String, Object> accountsearchDn : accountSearchDns) {
        List<Map<String, Object>> groupMembershipSearchScopes = (List<Map<String, Object>>) accountsearchDn.get("groupMembershipSearchScope");
        List<String> groupMembers = new ArrayList<String>();
        if (groupMembershipSearchScopes != null) {
          multiGroupMembershipSearchDNs = getMultiGroupMembershipSearchDNs(groupMembershipSearchScopes);
        }
        if (multiGroupMembershipSearchDNs != null && Util.isNotNullOrEmpty(groupObjectType)) {
          groupMembers = multiGroupMembershipSearchDNs.get(groupObjectType);
        }
        if (!Util.isEmpty(groupMembers)) {
          baseDNs.addAll(groupMembers);
        } else {
          String dn = (String) accountsearchDn.get("searchDN");
          if (Util.isNotNullOrEmpty(dn) && !baseDNs.contains(dn.toLowerCase())) {
            baseDNs.add(dn.toLowerCase());
          }
        }
      }
    }

    if ( Util.isEmpty(baseDNs) ) {
      baseDN = (String) getSchemaConfig(getSchema("account"), "searchDN");
      if ( Util.isNotNullOrEmpty(baseDN) ) {
        baseDNs.add(baseDN);
      }
    }

    if (baseDN != null && "rootDSE".compareTo(baseDN) == 0) {
      baseDN = null;
    }

    if (log.isDebugEnabled()) {
      log.debug(_requestID + "Exiting getMultiGroupMembershipSearchDn");
    }

    return baseDNs.toArray(new String[baseDNs.size()]);
  }

  /**
   * This maps each scope's objectType to its DN list. Scopes that lack either part are skipped,
   * and a later scope with the same objectType replaces an earlier one.
   */
  public Map<String, List<String>> getMultiGroupMembershipSearchDNs(List<Map<String, Object>> groupMembershipSearchScopes) {
    Map<String, List<String>> multiGroupMembershipSearchDNs =  new HashMap<String, List<String>>();
          for (Map<String, Object> groupMembershipSearchScope: groupMembershipSearchScopes) {
          String groupMembershipSearchScopeObjectType  = (String) groupMembershipSearchScope.get("objectType");
          List<String> groupMembershipSearchScopeList = (List<String>) groupMembershipSearchScope.get("groupMembershipSearchDN");
          if (Util.isNotNullOrEmpty(groupMembershipSearchScopeObjectType) && !Util.isEmpty(groupMembershipSearchScopeList)) {
            multiGroupMembershipSearchDNs.put(groupMembershipSearchScopeObjectType, groupMembershipSearchScopeList);
          }
         }
    return multiGroupMembershipSearchDNs;
  }


    /**
     * Return the default filter string to use to search for objects in order
     * to determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     *
     * @param objectClass
     *            The group objectClass
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getDefaultGroupMembershipFilterString(String identity,
                                                           String objectClass,
                                                           String memberAttribute, boolean escapeIdentity) {

        StringBuffer searchBuf = new StringBuffer();
        searchBuf.append("(&(objectClass=");

        // Escaping applies only to non-AD servers with no charsToEscapeInDN setting, and only when
        // escapeIdentity is true.
        if ( !serverType.equalsIgnoreCase("AD") &&
              Util.isAnyNullOrEmpty(new String[] {getStringAttribute("charsToEscapeInDN")}) ) {
                identity = escapeIdentity ? escapeLDAPSearchFilter(identity) : identity;
        }
        searchBuf.append(objectClass);

        searchBuf.append(")" + "(|(");
        searchBuf.append(memberAttribute);
        searchBuf.append("=");

        // OpenLDAP and Tivoli get backslashes in the identity replaced with hex
        searchBuf.append( ("OpenLDAP".equals(serverType) || "Tivoli".equals(serverType)) ?
                          replaceBackSlashToHex(identity) : identity );
        searchBuf.append(")");

        // When skipBackslashInFilter is true, a second alternative is added to the OR. It uses the
        // identity without the OpenLDAP/Tivoli hex replacement. For example, the filter becomes
        // "(&(objectClass=group)(|(member=X)(member=Y)))", where X may be hex-replaced and Y is
        // not.
        if ( Util.otob(getStringAttribute("skipBackslashInFilter")) ) {
            searchBuf.append("(");
            searchBuf.append(memberAttribute);
            searchBuf.append("=");
            searchBuf.append(identity);
            searchBuf.append(")");
        }

        searchBuf.append("))");
        return searchBuf.toString();
    }

    /**
     * Return the default filter string to use to search for objects in order
     * to determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     *
     * @param objectClass
     *            The group objectClass
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getDefaultGroupMembershipFilterString(String identity,
                                                           String objectClass,
                                                           String memberAttribute) {
        return getDefaultGroupMembershipFilterString(identity, objectClass, memberAttribute, true);
    }

    /**
     * Return the base DN of the current container used to search for objects.
     *
     * @return Return the base DN of the current container used to search for
     *         objects or null if there is no current container iterator.
     */
    protected String getCurrentContainerIteratorBaseDN() {
        // This is null when no container iterator is active.
        return (null != getCurrenContainerIterator()) ? getCurrenContainerIterator()._baseDn : null;
    }

    /*******************************************************************************
     * Get the group membership values that the given identity belongs to.
     *
     * @param groupObjectType
     *            The object type of the group schema
     *
     * @param identity
     *            The identity whose group memberships are returned
     * @throws ConnectorException
     *******************************************************************************/
    protected String[] getGroupMembershipDNs(String groupObjectType, String identity)
            throws ConnectorException {
        return getGroupMembershipDNs(groupObjectType, identity, null);
    }

    /**
     * Retrieve the search dns for a group membership lookup.
     */
    protected String[] getGroupMembershipDNs(final String groupObjectType,
                                             String identity,
                                             final List<String> identityObjectClass)
            throws ConnectorException {

        // Stays null when no branch finds a scope, for example when the type has no map entry and
        // the base DN is empty.
        String[] baseDNs = null;

        // The multi group lookup applies only when an object type is given, the application is
        // multi group and the server type is not AD. Every other case takes the single membership
        // config below.
        if (Util.isNotNullOrEmpty(groupObjectType) && isMultiGroupApp && !serverType.equalsIgnoreCase("AD")) {
            if (log.isDebugEnabled())
                log.debug("Getting group Membership scope from multigroup config");

            // The per-object-type map on the current iterator wins. When it has no entry for this
            // type, the iterator's base DN is the fallback.
            if (getCurrenContainerIterator() != null && getCurrenContainerIterator()._multiGroupMembershipSearchDN != null
                    && !Util.isEmpty(getCurrenContainerIterator().get_multiGroupMembershipSearchDN())) {

                List<String> multiGroupMembershipSearchDNs = (List) getCurrenContainerIterator().get_multiGroupMembershipSearchDN().get(groupObjectType);

                if (!Util.isEmpty(multiGroupMembershipSearchDNs)) {
                    baseDNs = multiGroupMembershipSearchDNs.
                            toArray(new String[multiGroupMembershipSearchDNs.size()]);
                }

                else if (Util.isNotNullOrEmpty(getCurrenContainerIterator()._baseDn)) {
                    String[] baseDn = {getCurrenContainerIterator()._baseDn};
                    baseDNs = baseDn;
                }
            }
            else if (getCurrenContainerIterator() != null && Util.isNotNullOrEmpty(getCurrenContainerIterator()._baseDn)
                    && !getCurrenContainerIterator()._baseDn.equalsIgnoreCase("cn=changelog")) {

                // A "cn=changelog" base DN is never used as the search scope. That case falls
                // through to the multi group config lookup.
                String[] baseDn = {getCurrenContainerIterator()._baseDn};
                baseDNs = baseDn;
            }

            else if (getCurrenContainerIterator() == null || getCurrenContainerIterator()._baseDn.equalsIgnoreCase("cn=changelog")) {
                // Without a container iterator, or when it points at the changelog,
                // take the scope from the multi group config.
                baseDNs = getMultiGroupMembershipSearchDn(groupObjectType);
            }

        } else {
            if (log.isDebugEnabled())
                log.debug("Getting group Membership scope from non multigroup config");

            // The iterator's own membership DNs are used only when non-empty. Otherwise the
            // connector-level DNs apply.
            if (getCurrenContainerIterator() != null && getCurrenContainerIterator()._groupMembershipSearchDN != null
                    && getCurrenContainerIterator().getGroupMembershipSearchDN().length > 0) {
                baseDNs = getCurrenContainerIterator().getGroupMembershipSearchDN();
            } else {
                baseDNs = getGroupMembershipSearchDNs();
            }
        }
        return baseDNs;
    }
    
    /**
     * Looks up group membership without identity object classes.
     *
     * @param identity           The identity of account for which you want membership information
     * @param searchString       The fully qualified name of account for which you want membership information
     * @param groupObjectType    Object type (group and role etc) to which membership is searched.
     * @return                   List of groups in which the account is a member.
     */
    protected List<String> getGroupMembership(final String identity, final String searchString, final String groupObjectType)
            throws ConnectorException {
        // Passes null as the identity object classes.
        return getGroupMembership(identity, searchString, groupObjectType, null);
    }

    /////////////////////////////////////////////////////////////////
    //
    // Group Membership
    //
    /////////////////////////////////////////////////////////////////

    /**
     * Returns a List of strings representing the groups to which the user belongs.
     * An LDAP search is performed to determine which groups contain the user
     * as a member.
     * 
     * return List of groups names to which the user belongs, or null if no there
     * are no matches. Group names are fully distinguished DNs.
     * 
     * @param identity
     *                  The identity to use in the filter when looking up  groups
     *                  that have this identity specified as a member.
     * @param searchString
     *                  search string for fetching groups,
     * @param groupObjectType
     *                  The group object class to be used as the filter when
     *                  looking up groups.
     * @param identityObjectClass
     *                  The object class of the identityName. This is needed to
     *                  query the specific group object class
     */
    protected List<String> getGroupMembership(String identity, String searchString,
                                              String groupObjectType, List<String> identityObjectClass)
            throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within getGroupMembership()");
        }
        //get groups membership DN
        String[] baseDNs = getGroupMembershipDNs(groupObjectType, identity, identityObjectClass);

        // Groups from all base DNs are appended in search order; nothing here removes a group
        // found under two base DNs.
        List<String> groups = new ArrayList<String>();
        //Search only when group membership search DNs were found
        if (!Util.isEmpty(baseDNs)) {

            // A missing or non-positive pageSize falls back to 500 entries per page. The value is
            // set once here and used for every paged request across all base DNs.
            setPageSize((getIntAttribute("pageSize") <= 0) ?
                    500 : getIntAttribute("pageSize"));

            // Upper bound on the paging loop for one base DN, 100 by default. See the check at the
            // end of the loop for how emptyPageCount is counted against it.
            int emptyEnumerationCount = getIntAttribute("maxEmptyEnumerationCount") > 0 ?
                    getIntAttribute("maxEmptyEnumerationCount") : DEFAULT_MAX_EMPTY_ENUMERATION_COUNT;

            Map<String, LdapContext> domainSettingContextMap = null;
            // Defaults the object type so schema and search-control lookups never receive null.
            // After this, groupObjectType is never empty below.
            if (Util.isNullOrEmpty(groupObjectType)) {
                //Prevent NULL to be passed to getSchema - will return null if the schema name is null
                groupObjectType = "group";
            }

            Schema groupSchema = getSchema("group");
            //Fetch groupschema appropriately (it can be null if there is no group object type attribute)
            if (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig) {
                groupSchema = getSchema("group");
            } else {
                groupSchema = getSchema(groupObjectType);
            }

            // Without a group schema there is no native object type to build the membership filter
            // from, so the lookup fails outright.
            if (groupSchema == null) {
                throw new ConnectorException(_requestID + " Unable to find schema for " + groupObjectType + " objects. " +
                        "This is necessary to resolve a user's group membership.");
            }

            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Retrieved group schema");
            }

            LdapContext ldapContext = null;
            try {
                // Marks the membership search as running while search controls are fetched and
                // searches run; cleared in the finally below.
                isFetchingGrpMemberships = true;
                SearchControls ctls = getSearchControls("group", null);
                //Fetch search controls appropriately
                if (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig) {
                    ctls = getSearchControls("group", null);
                } else {
                    ctls = getSearchControls(groupObjectType, null);
                }

                //default group member attr name
                String attrName = "uniqueMember";

                //Override group member attribute if provided by user
                String override = null;
                // The member attribute comes from the group schema first, then from the
                // application attribute. Both are consulted only when an application with a group
                // schema exists; otherwise "uniqueMember" stays.
                if (getApplication() != null && getApplication().getGroupSchema() != null) {

                    override = getApplication().getGroupSchema()
                            .getStringAttributeValue("groupMemberAttribute");

                    if (Util.isNullOrEmpty(override)) {
                        override = getStringAttribute("groupMemberAttribute");
                    }
                }

                if (override != null) {
                    attrName = override;
                }

                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Group membership attribute: " + attrName);
                }
                // Don't need to return any group attributes, but do get
                // the DN of the matching group.
                ctls.setReturningAttributes(EMPTY_ARRAY);

                if ("AD".equalsIgnoreCase(serverType)) {
                    ctls.setReturningAttributes(new String[]{"distinguishedName"});
                }

                // Default to a full subtree search for group membership
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // A configured membership search scope only applies to single-group applications.
                // Multigroup applications always search the full subtree.
                if (!isMultiGroupApp) {
                    String groupScope = getStringAttribute("groupMemberSearchScope");
                    if (Util.getString(groupScope) != null) {
                        if (log.isDebugEnabled())
                            log.debug("Setting scope:" + groupScope);

                        ctls.setSearchScope(resolveScope(groupScope));
                    }
                }

                //In case of multigroup application we need to iterate object type to fetch it groups
                if (Util.isNotNullOrEmpty(groupObjectType) && isMultiGroupApp &&
                        !serverType.equalsIgnoreCase("AD")) {
                    if (getCurrenContainerIterator() != null &&
                            getCurrenContainerIterator()._multiGroupMembershipSearchFilter != null &&
                            !Util.isEmpty(getCurrenContainerIterator().get_multiGroupMembershipSearchFilter())) {
                        //Configure membership search filter for objecttype under iteration
                        String customeFilter = getCurrenContainerIterator()
                                ._multiGroupMembershipSearchFilter.get(groupObjectType);
                        if (Util.isNotNullOrEmpty(customeFilter)) {
                            searchString = getMultiGroupMembershipFilterString(identity, groupObjectType,
                                    attrName, customeFilter, searchString);
                        }
                    }
                } else {
                    if (getCurrenContainerIterator() != null &&
                            Util.isNotNullOrEmpty(getCurrenContainerIterator()._groupMembershipSearchFilter)) {
                        searchString = getCurrenContainerIterator().getGroupMembershipSearchFilter();
                        // For AD the member attribute is forced to "member" and the identity is
                        // filter-escaped. Other servers get the identity unescaped.
                        if (serverType.equalsIgnoreCase("AD")) {
                            attrName = "member";
                            searchString = getGroupMembershipFilterString(
                                    escapeLDAPSearchFilter(identity),
                                    groupSchema.getNativeObjectType(),
                                    attrName, searchString);
                        } else {
                            searchString = getGroupMembershipFilterString(identity,
                                    groupSchema.getNativeObjectType(), attrName,
                                    searchString);
                        }
                    }

                    // Falls back to the plain membership filter when neither the caller nor the
                    // container iterator supplied one.
                    if (searchString == null) {
                        if (serverType.equalsIgnoreCase("AD")) {
                            searchString = getGroupMembershipFilterString(
                                    escapeLDAPSearchFilter(identity),
                                    groupSchema.getNativeObjectType(), attrName);
                        } else {
                            searchString = getGroupMembershipFilterString(identity,
                                    groupSchema.getNativeObjectType(), attrName);
                        }
                    }
                }

                if (!Util.isEmpty(baseDNs)) {
                    // Remove case-insensitive duplicate base DNs
                    List<String> baseDNsList = new ArrayList<String>(Arrays.asList(baseDNs));
                    // Case-insensitive TreeSet: base DNs differing only in case collapse to the
                    // first one seen. For example, "OU=G,DC=x" and "ou=g,dc=x" give one search.
                    // The resulting order is case-insensitively sorted, not the configured order.
                    Set<String> baseDNsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    baseDNsSet.addAll(baseDNsList);
                    baseDNsList = new ArrayList<String>(baseDNsSet);
                    baseDNs = baseDNsList.toArray(new String[baseDNsList.size()]);
                }

                //BASE DNs
                if (log.isDebugEnabled())
                    log.debug(_requestID + " Search string: " + searchString);

                for (String baseDN : baseDNs) {

                    //Without a container iterator use the membership filter configured for the base DN
                    if (getCurrenContainerIterator() == null) {
                        if (serverType.equalsIgnoreCase("AD")) {
                            if (searchString == null) {
                                String configGroupMemberFilter = getGroupMembershipFilterString(baseDN);
                                if (Util.isNotNullOrEmpty(configGroupMemberFilter)) {
                                    attrName = "member";
                                    searchString = getGroupMembershipFilterString(
                                            escapeLDAPSearchFilter(identity),
                                            groupSchema.getNativeObjectType(),
                                            attrName, configGroupMemberFilter);
                                }
                            }
                        } else {
                            String configGroupMemberFilter = getGroupMembershipFilterString(baseDN);
                            if (Util.isNotNullOrEmpty(configGroupMemberFilter)) {
                                searchString = getGroupMembershipFilterString(identity,
                                        groupSchema.getNativeObjectType(), attrName,
                                        configGroupMemberFilter);
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " Searching in base: " + baseDN);
                        log.debug(_requestID + " Search: " + searchString + " dn: " + baseDN);
                    }

                    //For domain setting support retrieve ldap context for membership
                    if (isDomainSettingDefined()) {
                        // With domain settings, each base DN gets the context of its own domain
                        // from the membership map, replacing the context of the previous base DN.
                        ldapContext = getContextFromMembershipContextMap(baseDN);
                    }

                    // Without domain settings the context from the previous base DN is kept. One
                    // connection then serves all base DNs.
                    if (ldapContext == null) {
                        //Get an ldap context for use in the loop below
                        ldapContext = getMembershipConnection();
                    }

                    if (ldapContext == null) {
                        try {
                            ldapContext = getMembershipConnection();
                        } catch (ConnectorException e) {
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " Caught ConnectorException in getGroupMembership: " + baseDN + " " + e.getMessage());
                            }
                            throw new RuntimeException(_requestID + " Could not bind to: " + baseDN + " " + e.getMessage());
                        }
                    }

                    // Paging support is probed at most once per base DN and the answer is kept
                    // across reconnects. null means it has not been probed yet.
                    Boolean isPageControlFound = null;
                    // The composite name is built once per base DN with the context of that
                    // moment, and reused after any reconnect.
                    CompositeName name = getCompositeName(baseDN, ldapContext);

                    NamingEnumeration<SearchResult> results = null;
                    // The cookie starts null for the first page and survives a reconnect. A
                    // retried request therefore asks for the page after the last one read, not the
                    // first page again.
                    byte[] cookie = null;
                    boolean hasMore = false;
                    int emptyPageCount = 0;
                    while (true) {

                        try {
                            if (ldapContext != null) {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }

                                if (isPageControlFound != null && isPageControlFound) {
                                    // Critical paging control: the server must either page the
                                    // result or refuse the search. It is only sent when the probe
                                    // found paging supported.
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);
                            }
                        } catch (CommunicationException ce) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Caught  CommunicationException in getGroupMembership: "
                                        + ce.getMessage());
                            }

                            //Create contxt again
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found CommunicationException: " + "Creating ldap context again");
                            }
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            // The failed context is closed before the replacement takes its place,
                            // so only one context per base DN stays open.
                            closeContext(ldapContext);
                            ldapContext = null;
                            // Plain connect() is only a fallback without domain settings. With
                            // them, a domain that cannot be reached rethrows the original
                            // exception.
                            if (tempLdapContext == null && !isDomainSettingDefined()) {
                                //create ldap context again and store
                                tempLdapContext = connect();
                            }
                            // If even after retry it is not possible the throw the
                            // existing exception
                            if (tempLdapContext == null) {
                                throw ce;
                            }
                            ldapContext = tempLdapContext;

                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            // The new context replaces the map entry for the domain, so later base
                            // DNs or nested lookups in the same domain reuse it. Without domain
                            // settings it becomes the membership connection, reused and closed as such.
                            if (isDomainSettingDefined()) {
                                getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            } else {
                                _membershipConnection = ldapContext;
                            }

                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }

                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception excp) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
                            }
                        } catch (ServiceUnavailableException ce) {
                            // Socket is closed, try creating new one and retry
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Caught ServiceUnavailableException while trying to read from : " +
                                        name + " - " + getURLFromContext(ldapContext) + " - " + ce.getMessage(), ce);
                            }

                            //Create context again
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Not able to create either bad connection
                                throw ce;
                            }
                            ldapContext = tempLdapContext;
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            if (isDomainSettingDefined()) {
                                getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            } else {
                                _membershipConnection = ldapContext;
                            }
                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }

                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Successfully connected after retry.");
                            }
                        } catch (NoInitialContextException ce) {
                            //Retry with a new connection
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Caught NoInitialContextException in " +
                                        "getGroupMembership: " + ce.getMessage(), ce);

                            // get a new connection
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            closeContext(ldapContext);
                            ldapContext = null;
                            if (tempLdapContext == null) {
                                //Not able to create either bad connection
                                throw ce;
                            }
                            ldapContext = tempLdapContext;
                            if (ldapContext == null) {
                                throw ce;
                            }
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            if (isDomainSettingDefined()) {
                                getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            } else {
                                _membershipConnection = ldapContext;
                            }
                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }
                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Successfully connected after retry.");
                            }
                        } catch (OperationNotSupportedException ex) {
                            //Search Operation not supported
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " Caught Exception: " + ex.getMessage()
                                        + " during fetching the group membership for " + identity);
                            }
                        } catch (InvalidSearchFilterException ex) {
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " Exception while reading from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " for group type : " + groupObjectType + " reason is : " + ex.getMessage());
                            }
                            throw new RuntimeException("Exception : " + ex.getMessage() + ". Please check " +
                                    "configuration of group schema :" + groupObjectType);
                        } catch (NullPointerException ne) {
                            if (log.isDebugEnabled())
                                log.debug("Caught NullPointerException in getGroupMembership " +
                                        "for setRequestControls: " + ne.getMessage(), ne);

                            // get a new connection
                            ldapContext = null;
                            LdapContext tempLdapContext = createContextForDN(baseDN);

                            if (tempLdapContext == null) {
                                throw ne;
                            }
                            ldapContext = tempLdapContext;
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            if (isDomainSettingDefined()) {
                                getDomainSettingContextMapForMembership().put(baseDN, ldapContext);
                            } else {
                                _membershipConnection = ldapContext;
                            }

                            try {
                                // This retry path sends the paging control as non-critical and
                                // without probing. A server that cannot page may then answer the
                                // search in one unpaged result.
                                ldapContext.setRequestControls(
                                        new Control[]{new PagedResultsControl(getPageSize(), cookie, false)});
                                results = search(ldapContext, name, searchString, ctls);
                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error("Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException("Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Successfully connected after retry.");
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Exception in reading from : " + name + " - " +
                                        getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
                            if (!shouldRetry(e, null, null)) {
                                throw new RuntimeException(_requestID + " Exception in reading changes for : "
                                        + name + " - " + getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
                            }

                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Retrying connection");

                            // get a new connection
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            closeContext(ldapContext);
                            ldapContext = null;
                            if (tempLdapContext == null) {
                                //Not able to create either bad connection
                                throw new RuntimeException(_requestID + " Create LdapContext returned null ", e);
                            }
                            ldapContext = tempLdapContext;
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            if (isDomainSettingDefined()) {
                                getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            } else {
                                _membershipConnection = ldapContext;
                            }
                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }
                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception ex) {
                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Failed to read from : " + name
                                            + " - " + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Successfully connected after retry.");
                            }
                        }
                        if (log.isDebugEnabled())
                            log.debug(_requestID + " Completed search");

                        if (results != null) {
                            // emptyPageCount is reset by every entry read. So it only grows across
                            // pages that end with a cookie and yield nothing after the last entry
                            // seen. With the default of 100, a base DN that keeps returning
                            // cookies for empty pages stops after 100 increments; the first page
                            // to yield entries counts as 1.
                            while (hasMore = hasMore(results)) {
                                emptyPageCount = 0;  // reset
                                SearchResult sr = results.next();
                                String dn = sr.getNameInNamespace();
                                if (log.isDebugEnabled())
                                    log.debug(_requestID + " Found group:" + dn);

                                if (dn != null) {
                                    // Returned group DNs have spaces removed without changing
                                    // case. Hex escapes for the configured characters are turned
                                    // back into those characters.
                                    dn = removeSpacesFromDNWithoutCaseChange(dn);
                                    groups.add(replaceHexToChar(dn, getCharactersToEscapeList()));
                                }
                            }

                            if (!hasMore) {
                                // Response controls are only read after the current enumeration is
                                // exhausted, since the paging cookie arrives with the end of the
                                // page.
                                Control[] controls = ldapContext.getResponseControls();
                                if (controls != null) {
                                    for (int i = 0; i < controls.length; i++) {
                                        if (controls[i] instanceof PagedResultsResponseControl) {
                                            if (log.isDebugEnabled())
                                                log.debug(_requestID + " Paged result response control " +
                                                        "found in get user group membership");

                                            PagedResultsResponseControl pageResultResponseCtrl =
                                                    (PagedResultsResponseControl) controls[i];

                                            cookie = pageResultResponseCtrl.getCookie();
                                            if (cookie != null) {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(_requestID + " Page response control returned non null cookie");
                                                }
                                                hasMore = true;
                                                emptyPageCount++;
                                            } else {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(_requestID + " Page response control returned null cookie.");
                                                }
                                                // A null cookie means the server has no further
                                                // pages for this base DN.
                                                hasMore = false;
                                            }
                                        }
                                    } // for
                                } else {
                                    if (log.isDebugEnabled())
                                        log.debug("No response control  found.");
                                    // No response controls means the result was not paged, so this
                                    // base DN is complete.
                                    hasMore = false;
                                }
                            }
                        } else {
                            // No search results, continue with the next dn
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " No groups found for  " + identity + " in " + baseDN);
                            // A null result, for example after an unsupported operation, ends this
                            // base DN and goes on with the next.
                            hasMore = false;
                        }
                        if (emptyPageCount > 1) {
                            if (log.isDebugEnabled()) {
                                log.debug("Empty page count: " + emptyPageCount);
                            }
                        }

                        // Leaves the page loop when the server sent no cookie, or after too many
                        // cookie-bearing pages in a row without entries. Either way the loop moves
                        // on to the next base DN with the groups gathered so far.
                        if (!hasMore || emptyPageCount >= emptyEnumerationCount) {
                            break;
                        }
                    }
                }
            } catch (NamingException e) {
                throw new ConnectorException(e);
            } finally {
                // Reset in finally so the flag is cleared on every exit, including the
                // RuntimeExceptions thrown above.
                isFetchingGrpMemberships = false;
            }
        } else {
            if (log.isDebugEnabled())
                log.debug(_requestID + " No group memberserch DN found which requires explicit membership search");
        }

        if (log.isDebugEnabled())
            log.debug(_requestID + " Exiting getGroupMembership()");

        // An empty result is returned as null, as documented, including when no membership DNs
        // were found.
        return (groups.isEmpty() ? null : groups);
    }

    /**
     * Retrieve domain settings ldap context corresponding to per domain policy baseDN
     * configured under domainsetting with group membership attribute
     * @param baseDN
     *              DN of the group
     */
    public LdapContext getContextFromMembershipContextMap(String baseDN) throws ConnectorException {
        // Looks up, or creates and caches, the membership context for the domain of a base DN. A
        // cached context is returned as is.
        LdapContext ldapContext = null;
        if (!Util.isEmpty(getDomainSettingContextMapForMembership())) {
            ldapContext = getContextForDN(getDomainSettingContextMapForMembership(), baseDN);
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Getting the context from MembershipContextMap");
            }
        }
        // The domain DN has spaces removed so map keys match regardless of spacing; case is kept.
        String domainDN = removeSpacesFromDNWithoutCaseChange(getDomainDNFromSearchDN(baseDN));
        if (ldapContext == null) {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Creating context for membership search for baseDN: " + baseDN);
            }
            // A new context is created for the domain, not for the base DN itself, so all base DNs
            // of one domain share it.
            ldapContext = createContextForDN(domainDN);
            if (getDomainSettingContextMapForMembership() == null) {
                // The map is created lazily on the first miss. A Hashtable accepts neither null
                // keys nor null values, so a null context from createContextForDN makes the put
                // below throw NullPointerException.
                setDomainSettingContextMapForMembership(new Hashtable<String, LdapContext>());
            }
            // A null domain DN is not stored, since the map cannot take a null key; the created
            // context is still returned.
            if (domainDN != null) {
                _domainSettingContextMapForMembership.put(domainDN, ldapContext);

                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Storing the contextin  MembershipContextMap for :" + domainDN);
                }
            }
        }
        return ldapContext;
    } // Used for connecting log entries

    /**
     * Utility method to determine if paging is supported by this connected LDAP server.
     *
     * @return Boolean
     */
    public Boolean isPagingSupported(LdapContext ldapContext) throws Exception {
        Boolean isPagingSupported = null;
        Set<String> supportedControls = null;

        // Active Directory is always treated as supporting paging, without querying the server;
        // every other server type is asked for its supported controls.
        if ("AD".equalsIgnoreCase(serverType)) {
            isPagingSupported = true;
            if (log.isDebugEnabled()) {
                log.debug("AD - Paging control support set to true.");
            }

        } else {
            try {
                // Get all the controls
                supportedControls = getSupportedControls(ldapContext);
                // The OID checked here is the simple paged results control. A missing or empty
                // control set yields false, so this method returns true or false and never null.
                if (supportedControls != null &&
                        supportedControls.contains("1.2.840.113556.1.4.319")) {
                    if (log.isDebugEnabled()) {
                        log.debug("Paging control found.");
                    }
                    isPagingSupported = true;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Server doesn't have paging control.");
                    }
                    isPagingSupported = false;
                }
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error occurred in isPagingSupported.", ex);
                }
                // getSupportedControls wraps failures in ConnectorException. Rethrowing the cause
                // hands callers the underlying naming exception instead of the wrapper.
                if (ex.getCause() != null) {
                    throw (Exception) ex.getCause();
                } else {
                    throw ex;
                }
            }
        }
        return isPagingSupported;
    }

    /** Returns the provider URL of the given context. **/
    public String getURLFromContext(LdapContext ctx) {
        // A null context or a failure while reading the environment returns "". A context whose
        // environment lacks the provider URL returns null.
        String strURL="";
        if(ctx!=null)
        {
            try {
                final Hashtable<String, Object> env = (Hashtable<String, Object>)ctx.getEnvironment();
                strURL = (String)env.get("java.naming.provider.url");
            } catch (Exception e) {
                if(log.isErrorEnabled())
                    log.error(_requestID + " Exception during getURLFromContext : " , e);
            }
        }
        return strURL;
    }

    /**
     * Method return host for Context; none by default.
     * @param ldapContext
     * @return
     */
    public String getHostFromContext(LdapContext ldapContext) {

        return null;

    }

    // Incase of Multiple domain feature is ON, Each context associated with domain
    public void closeContextForDomains(Map<String, LdapContext> domainSettingContextMap) {
        // The map is cleared in every case, including when a close throws, so it never keeps
        // references to contexts after this call.
        if (domainSettingContextMap != null && !domainSettingContextMap.isEmpty()) {
            try {
                for (Map.Entry<String, LdapContext> entry : domainSettingContextMap.entrySet()) {
                    LdapContext ldapContext = entry.getValue();
                    ConnectionManager.closeContext(ldapContext);
                    ldapContext = null;
                }
            } catch(Exception e) {
                if (log.isErrorEnabled())
                    log.error(_requestID + " " + e.getMessage(), e);
            } finally {
                domainSettingContextMap.clear();
            }
        }
    }

    /**
     * Close a context quietly.
     *
     * @param ldapContext The context to close.
     */
    public void closeContext(DirContext ldapContext) {
        // Exceptions from closing are only logged as warnings, so this method does not throw.
        if (ldapContext != null) {
            try {
                if (ldapContext instanceof LdapContext) {
                    LdapContext ldap = (LdapContext) ldapContext;
                    ldap.setRequestControls(null);
                }
                ldapContext.close();
                if (log.isDebugEnabled())
                    log.debug(_requestID + " Closed LDAP context");
            } catch (NoInitialContextException nice) {
                if (log.isWarnEnabled())
                    log.warn(_requestID + " Exception occured while closing context - " + nice.getMessage());
            } catch (Exception e) {
                if (log.isWarnEnabled())
                    log.warn(_requestID + " Exception occured while closing context - " + e.getMessage());
            } finally {
                // This only clears the local parameter. The caller's reference is unchanged.
                ldapContext = null;
            }
        }
    }

    /**
     * Checks whether the enumeration has more elements, using
     * hasMoreElements() when the useHasMoreElements setting is on.
     *
     * @param enumeration
     * @return
     * @throws NamingException
     */
    public boolean hasMore(NamingEnumeration enumeration)
            throws NamingException
    {
        boolean hasMore = false;

        // The setting is read on every call, so a configuration change takes effect on the next
        // check.
        boolean useHasMoreElements = getBooleanAttribute("useHasMoreElements");

        // A null enumeration is reported as exhausted rather than throwing, so loops over missing
        // results simply end.
        if (enumeration == null) {
            if (log.isErrorEnabled())
                log.error(_requestID + " hasMore encountered a null enumeration");
            return false;
        }

        if (useHasMoreElements) {
            hasMore = enumeration.hasMoreElements();
        } else {
            hasMore = enumeration.hasMore();
        }
        return hasMore;
    }

    /**
     * LDAP modifications will balk on some characters.
     * @param filter
     * @return filter string
     */

    public String encodeFilterString(String filter) {
        // Each filter metacharacter is replaced by a backslash and its two-digit hex code in one
        // pass, so an inserted backslash is never escaped again. For example, a*(b) becomes
        // a\2a\28b\29. An empty input gives an empty result.
        StringBuffer sb = new StringBuffer();
        char[] chars = filter.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];

            if (ch == '\\') {
                sb.append("\\5c");
            } else if (ch == ')') {
                sb.append("\\29");
            } else if (ch == '(') {
                sb.append("\\28");
            } else if (ch == '*') {
                sb.append("\\2a");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Tries to close the enumeration, catching any exceptions that might occur.
     *
     * @param enumeration
     */
    protected void closeEnumeration(NamingEnumeration enumeration) {
        try {
            if (enumeration != null) {
                enumeration.close();
                enumeration = null;
            }
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(_requestID + " " + e.getMessage(), e);
        }
    }

    protected void disableConnectionPooling() {
        // Once this is called, pooling stays disabled for this instance and the disablePooling
        // setting is no longer consulted.
        _disableConnectionPooling = new Boolean(true);
    }

    protected boolean isConnectionPoolingDisabled() {

        boolean disabled = false;

        // An internally set value overrides the configured setting
        if (_disableConnectionPooling != null) {
            disabled = _disableConnectionPooling.booleanValue();
        } else {
            disabled = getBooleanAttribute("disablePooling");
        }

        return disabled;
    }

    /**
	 * Since baseDN or DN can contains slash (/) and/ or back slash(\), it is added
	 * as a single component so these characters are not parsed.
	 *
	 * @param baseDN
	 * @return
	 * @throws InvalidNameException
	 */
	protected CompositeName getCompositeName(String baseDN) throws InvalidNameException {
		// A null or empty baseDN leaves the name with no components, which refers to the context
		// itself. Otherwise the whole DN is one component, so a DN such as cn=a/b,dc=x is not
		// split at the slash.
		CompositeName name = new CompositeName();
		if (Util.getString(baseDN) != null) {
		   name.add(baseDN);
	   }

		return name;
	}

    /**
     *
     * Builds a composite name holding the base DN as a single component.
     *
     * @param baseDN
     * @param ctx
     * @return
     * @throws InvalidNameException
     */
    public CompositeName getCompositeName(String baseDN, LdapContext ctx)
            throws InvalidNameException {
        if (log.isDebugEnabled()) {
            log.debug(_requestID + " baseDN : " + baseDN);
        }
        // This builds the same name as the single-argument form, with debug logging of the DN
        // added.
        CompositeName name = new CompositeName();
        if (Util.getString(baseDN) != null) {
            name.add(baseDN);
        }
        return name;
    }

    /**
     * Clones and return new dir context
     * @param dirContext
     * @throws Exception
     */
    protected DirContext getNewInstance(DirContext dirContext) throws Exception {

        // newInstance(null) gives a separate context with no request controls, so controls on the
        // caller's context are untouched. The caller must close the copy.
        return (dirContext != null) ? ((LdapContext)dirContext).newInstance(null) : null;

    }

    /**
     * Retrieve set of supported controls from a directory.
     * Leaves DirContext Object opened.
     *
     * @param dirContext
     * @return
     * @throws ConnectorException
     */
    protected Set<String> getSupportedControls(DirContext dirContext)
            throws ConnectorException {
        return getSupportedControls(dirContext, true);
    }

    /**
     * Retrieve set of supported controls from a directory.
     * Leaves DirContext Object opened.
     *
     * @param dirContext
     * @param printLog
     * @return
     * @throws ConnectorException
     */
    protected Set<String> getSupportedControls(DirContext dirContext, boolean printLog)
            throws ConnectorException {
        // A server that does not return the attribute yields an empty set, never null.
        Set<String> set = new HashSet<>();

        LdapContext ctx = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Within getSupportedControls()");
            }
            // The query runs on a copy that is closed in the finally block, which leaves the
            // caller's context open and unchanged.
            ctx = (LdapContext) getNewInstance(dirContext);

            // The empty name addresses the server's root entry, where the supported controls are
            // listed.
            Attributes attrs = ctx.getAttributes("", new String[] { "supportedcontrol" });
            Attribute attr = attrs.get("supportedcontrol");
            if (attr != null) {
                // collect the control OIDs
                NamingEnumeration values = attr.getAll();

                while (hasMore(values)) {
                    Object value = values.next();
                    if (value != null) {
                        String valueString = value.toString();
                        if (valueString != null) { 
                            set.add(valueString);
                        }
                    }
                }

                if (printLog && log.isInfoEnabled()) {
                    log.info(_requestID + " Found supported control:" +
                              set.toString());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " " + "supportedcontrol" + " was not found.");
                }
            }
        } catch (OperationNotSupportedException e) {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Caught OperationNotSupportedException: in getSupportedControls" + e.getMessage(), e);
            }

            // For Tivoli, an unsupported operation here is reported as a permission problem, with
            // a suggestion key pointing at the user's privileges and the search DN.
            if (serverType.equalsIgnoreCase("Tivoli")) {
                InsufficientPermissionException ex = new InsufficientPermissionException(e);
                ex.setDetailedError(e.getMessage());
                ex.setPossibleSuggestion("ldap_error_suggestion_aggregation_user_privilege_and_provide_valid_search_dn");
                throw ex;
            }
            throw new ConnectorException(e.getMessage(), null, e);
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), null, e);
        } finally {
            closeContext(ctx);
            ctx = null;
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting getSupportedControls()");
        }

        return set;
    }

    /**
     * Class to handle the iteration of LDAP searches across multiple search bases.
     */
    public class LDAPIterator extends AbstractObjectIterator<ResourceObject> {
        protected LdapContext _ctx;
        protected Map<String,Object> _options;
        protected Filter _filter;

        protected Stack<ContainerIterator> _iterators;
        public  ContainerIterator _currentIterator;
        protected StringBuilder _aggErrors = null;
        protected int errorCount = 0;

        public LDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> ops) {
            super(schema);
            _ctx = ctx;
            _filter = filter;
            _options = ops;
            _iterators = new Stack<ContainerIterator>();
        }

        public void init(String partitionCtx) throws ConnectorException {
            try {

                if (log.isDebugEnabled())
                    log.debug(_requestID + " Initializing LDAPIterator object");

                // Only the exact string "true" turns this on. The value is stored on the enclosing
                // connector, not on the iterator.
                grpAggrInTwoPhaseDelta = (Util.get(_options, "twoPhaseDeltaAgg") != null && ((String)Util.get(_options, "twoPhaseDeltaAgg")).equals("true"));

                // Multi-group applications use their own initialization path unless the server is
                // Active Directory.
                if (isMultiGroupApp && !serverType.equals("AD")) {

                    if (log.isDebugEnabled())
                        log.debug(_requestID + " Calling multiGroupInit to initialise multigroup containerIterator Objects");

                    multiGroupInit(partitionCtx);
                } else {
                    String groupMembershipSearchDNs = null;
                    String groupMembershipSearchFilter = null;
                    String filterStr = null;

                    if (_filter == null) {
                        // See if we have an explicit iterator filter
                        filterStr = (String)getSchemaConfig(_schema, "iterateSearchFilter");

                        if (filterStr == null) {
                            //Determine if native object type is specified and generate proper DN filter
                            String nativeType = _schema.getNativeObjectType();
                            if (!Util.isNotNullOrEmpty(nativeType)) {
                                if (log.isDebugEnabled())
                                    log.debug(_requestID + " Unable to generate search string because native type is null");
                                throw new ConnectorException(" Unable to generate search string because native type is null.", null, null);
                            }

                            filterStr = buildDefaultFilterString(nativeType);
                        }

                    } else {
                        LDAPSearchFilterVisitor filterVisitor = new LDAPSearchFilterVisitor();
                        try {
                            _filter.accept(filterVisitor);
                        } catch (GeneralException e) {
                            throw new ConnectorException(e.getMessage(), null, e);
                        }

                        filterStr = filterVisitor.getStringValue();
                    }

                    SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
                    // This application-level value is only a starting point. Each container below
                    // replaces it with its own primaryGroupSearchDN entry, including when that
                    // entry is null.
                    String primaryGroupSearchDn = getStringAttribute("primaryGroupSearchDN");     //Check for primary group search dn in application configuration

                    //Determine if multiple base DNs specified - may be legacy searchDN
                    //or multiple groupsearchDN for use with group aggregation
                    List<Map<String,Object>> baseDns = getSearchDNs();

                    if (baseDns != null && log.isInfoEnabled() && baseDns.size() > 1) {
                        log.info(_requestID + " Mulitiple searchDNs found :");
                    }


                    if(Util.size(baseDns) > 0) {
                        Set<String> searchContainerSet = new HashSet<String>();

                        if (log.isDebugEnabled())
                            log.debug(_requestID + " Building iterator objects for multiple search DNs");

                        // The stack is rebuilt here, so repeated init calls do not accumulate
                        // iterators from earlier runs.
                        _iterators = new Stack<ContainerIterator>();

                        for (Map<String, Object> settings : baseDns) {

                            ContainerIterator containerIter;

                            String dn = ((String) settings.get("searchDN"));
                            // RACF servers rewrite a non-empty DN according to the schema's object
                            // type before it is used.
                            if (serverType.equalsIgnoreCase("RACFLDAP") &&
                                    Util.isNotNullOrEmpty(dn)) {
                                dn = getRACFSearchDN(dn, _schema.getObjectType());
                            }

                            // See if we have an explicit iterator filter
                            String mapFilterStr = "";
                            String iterateFilter = (String) settings.get("iterateSearchFilter");
                            // Without a caller filter, each container may use its own
                            // iterateSearchFilter. With a caller filter, every container uses that
                            // filter.
                            if (_filter == null) {
                                // if no filter, use this container's iterator filter
                                // or the global filter we generated earlier
                                if (Util.isNotNullOrEmpty(iterateFilter)) {
                                    mapFilterStr = iterateFilter;
                                } else {
                                    mapFilterStr = filterStr;
                                }
                            } else {
                                // With a filter, each container is searched only once
                                if (searchContainerSet.contains(dn.toLowerCase())) {
                                    continue;
                                } else {
                                    searchContainerSet.add(dn.toLowerCase());
                                    mapFilterStr = filterStr;
                                }
                            }

                            // Per-container primary group and group membership settings
                            primaryGroupSearchDn = (String)settings.get("primaryGroupSearchDN");
                            groupMembershipSearchDNs = (String)settings.get("groupMembershipSearchDN");
                            groupMembershipSearchFilter = (String)settings.get("groupMemberFilterString");

                            if (log.isInfoEnabled()) {
                                if (dn != null) {
                                    log.info(_requestID + " Multiple searchDNs-searchDN : " + dn);
                                }
                                if (iterateFilter != null) {
                                    log.info(_requestID + " Multiple searchDNs-iterateFilter : " + iterateFilter);
                                }
                                if (mapFilterStr != null) {
                                    log.info(_requestID + " Multiple searchDNs-mapFilterStr : " + mapFilterStr);
                                }
                                if (primaryGroupSearchDn != null) {
                                    log.info(_requestID + " Multiple searchDNs-primaryGroupSearchDn : " + primaryGroupSearchDn);
                                }
                                if (groupMembershipSearchDNs != null) {
                                    log.info(_requestID + " Multiple searchDNs-groupMembershipSearchDNs : " + groupMembershipSearchDNs);
                                }
                                if (groupMembershipSearchFilter != null) {
                                    log.info(_requestID + " Multiple searchDNs-groupMembershipSearchFilter : " + groupMembershipSearchFilter);
                                }
                            }

                            // A searchScope entry overrides the default scope for this container
                            // only.
                            String scope = (String) settings.get("searchScope");
                            SearchControls controls  = getSearchControls(_schema.getObjectType(), _options);
                            if(scope != null) {
                                controls = getSearchControls(_schema.getObjectType(), _options);
                                controls.setSearchScope(resolveScope(scope));
                            }

                            containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                            if(primaryGroupSearchDn != null) {
                                containerIter.setPrimaryGroupSearchDn(primaryGroupSearchDn);
                            }

                            if (Util.isNotNullOrEmpty(groupMembershipSearchDNs)) {
                                containerIter.setGroupMembershipSearchDN(groupMembershipSearchDNs);
                            }

                            if (Util.isNotNullOrEmpty(groupMembershipSearchFilter)) {
                                containerIter.setGroupMembershipSearchFilter(groupMembershipSearchFilter);
                            }

                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Inserted Containeriterator object for " + dn + ";filter:" + mapFilterStr);
                            }
                            // Without a partition context every container is iterated,
                            // otherwise only the container matching the partition
                            if (Util.isNullOrEmpty(partitionCtx)) {
                                _iterators.push(containerIter);
                            } else {
                                // The partition match ignores case. At most one container is
                                // pushed, and the loop stops at the first match.
                                if (partitionCtx.equalsIgnoreCase(getPartitionContext(dn, mapFilterStr))) {
                                    _iterators.push(containerIter); // this will be only one element in stack
                                    break;
                                }
                            }
                        }
                    }

                    // An empty stack, for example when no container matches the partition, fails
                    // initialization. The GeneralException is wrapped as a ConnectorException by
                    // the handler below.
                    if (_iterators.empty()) {
                        throw new GeneralException(_requestID + " No containers specified to iterate.");
                    }

                }
            } catch (IOException i) {
                throw new ConnectorException(i.getMessage(), null, i);

            } catch (NamingException e) {
                throw new ConnectorException(e.getMessage(), null, e);
            } catch (GeneralException e) {
                throw new ConnectorException(e.getMessage(), null, e);
            }
        }

        protected List<Map<String,Object>> getSearchDNs() throws ConnectorException, GeneralException {
            // A null schema returns null rather than an empty list.
            List<Map<String,Object>> searchDNs = null;

            if (_schema != null) {
                if (_schema.getObjectType().equalsIgnoreCase("account")) {
                    searchDNs = (List<Map<String,Object>>)getSchemaConfig(_schema, "searchDNs");
                    // For accounts, an empty schema searchDNs list falls back to one entry made
                    // from the base DN and the application-level primaryGroupSearchDN.
                    if(Util.isEmpty(searchDNs)) {
                        searchDNs = new ArrayList<Map<String,Object>>();

                        Map<String, Object> settings = new HashMap<String, Object>();
                        settings.put("searchDN", getBaseDN(_schema));
                        settings.put("primaryGroupSearchDN", getStringAttribute("primaryGroupSearchDN"));
                        searchDNs.add(settings);
                    }
                } else {
                    //Check for group.searchDNs
                    searchDNs = (List<Map<String,Object>>) getAttribute("group.searchDNs");
                    if(Util.isEmpty(searchDNs)) {
                        //we would like to make sure if groupsearchDNs is available
                        searchDNs = (List<Map<String,Object>>)getAttribute("groupsearchDNs");
                        if(Util.isEmpty(searchDNs)) {
                            //determine if group DN is specified - newer configurations may support specifying
                            //a separate group DN and account DN.  Use legacy attribute as fallback
                            String searchDN = getStringAttribute("group.searchDN");
                            if (Util.isEmpty(searchDN)) {
                                searchDN = getStringAttribute("groupsearchDN");
                                if (Util.isEmpty(searchDN)) {
                                    searchDNs = (List<Map<String,Object>>)getAttribute("searchDNs");
                                    if(Util.isEmpty(searchDNs)) {
                                        // When none of the earlier sources is set, this throws if
                                        // searchDN is also absent.
                                        searchDN = getRequiredStringAttribute("searchDN");
                                    }
                                }
                            }

                            // A searchDNs list found above is used as it is. Only a single DN is
                            // wrapped into a one-entry list, without a primaryGroupSearchDN.
                            if(Util.isEmpty(searchDNs)) {
                                searchDNs = new ArrayList<Map<String,Object>>();
                                Map<String, Object> settings = new HashMap<String, Object>();
                                settings.put("searchDN", searchDN);
                                searchDNs.add(settings);
                            }
                        }

                    }
                }
            }

            return searchDNs;
        }


        ////////////////////////////////////////////////////////////////////////////
        //
        // Multigroup Iterator
        //
        ////////////////////////////////////////////////////////////////////////////

        /**
         * Initialize some stuff that was skipped in the constructor because we
         * need to know the schema.
         */
        public void multiGroupInit(String partitionCtx) throws ConnectorException {
            // Builds the container stack for a multi-group application. The search filter is
            // derived once, then one ContainerIterator per configured search DN is pushed, subject
            // to the partition context.
            try {

                // Create an "iterator" for each base DN.
                if (log.isInfoEnabled())
                    log.info(_requestID + " LDAPIterator.init::  creating ContainerIterator object for " + _schema.getObjectType() + " in muiltigroup application");

                String filterStr = null;

                // If no filter was specified by the caller, create a filter that will return all objects in the specified search DNs.
                if (_filter == null) {
                    String nativeType = _schema.getNativeObjectType();
                    // A native object type is required only when no caller filter is given, since
                    // it is the only input to the default filter.
                    if (!Util.isNotNullOrEmpty(nativeType)) {
                        if (log.isDebugEnabled())
                            log.debug(_requestID + " Unable to generate search string because native type is null");
                        throw new ConnectorException("Unable to generate search string because native type is null.", null, null);
                    }
                    filterStr = buildDefaultFilterString(nativeType);
                } else {
                    // Convert the filter into a string that can be passed to the directory server.
                    LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                    try {
                        // A caller filter is turned into an LDAP search string by the visitor. A
                        // conversion error is rethrown as a ConnectorException.
                        _filter.accept(v);
                    }
                    catch (GeneralException e) {
                        throw new ConnectorException(e.getMessage(), null, e);
                    }
                    filterStr = v.getStringValue();
                }

                SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);

                // Only the "account" object type is handled here; every other type goes through
                // the group path below.
                if (_schema.getObjectType().equals("account")) {

                    Map<String, List<String>> multiGroupMembershipSearchDNs = null;
                    Map <String, String> multiGroupMembershipSearchFilter = null;

                    if(log.isInfoEnabled())
                        log.info(_requestID + " multiGroupInit::  creating ContainerIterator object for " + _schema.getObjectType() + " in muiltigroup application");
                    // Account search DNs come from the schema configuration. When there are none,
                    // _iterators is not replaced.
                    List<Map<String,Object>> searchDns = (List<Map<String,Object>>)getSchemaConfig(_schema ,"searchDNs");

                    if(!Util.isEmpty(searchDns)){
                        Set<String> searchContainerSet = new HashSet<String>();
                        _iterators = new Stack<ContainerIterator>();
                        for(Map<String,Object> accountsearchDn : searchDns) {
                            String dn = (String)accountsearchDn.get("searchDN");

                            String mapFilterStr = "";
                            String iterateFilter = (String)accountsearchDn.get("iterateSearchFilter");

                            // Without a caller filter, an entry's iterateSearchFilter, when set,
                            // replaces the default filter for that container only.
                            if (_filter == null) {              // we will need to consolidates the filter
                                if (Util.isNotNullOrEmpty(iterateFilter)) {
                                    mapFilterStr = iterateFilter;
                                } else {
                                    mapFilterStr = filterStr;
                                }
                            } else {
                                // Search DNs are deduplicated only when the caller supplies a
                                // filter, comparing them in lower case. In that case every
                                // container gets the same filter, so a repeated DN would return
                                // the same objects twice. Without a caller filter, each entry may
                                // carry its own iterateSearchFilter, so repeated DNs are kept.
                                if (searchContainerSet.contains(dn.toLowerCase()) ){
                                    continue;
                                }
                                searchContainerSet.add(dn.toLowerCase());
                                mapFilterStr =filterStr ;
                            }

                            String scope = (String)accountsearchDn.get("searchScope");
                            SearchControls controls =  getSearchControls(_schema.getObjectType(), _options);
                            // A searchScope on the entry overrides the scope from
                            // getSearchControls, and only when it is present. Each container gets
                            // its own SearchControls, so setting the scope affects only that
                            // container.
                            if(scope != null) {
                                controls = getSearchControls(_schema.getObjectType(), _options);
                                controls.setSearchScope(resolveScope(scope));
                            }
                            if (log.isDebugEnabled())
                                log.debug(_requestID +" Mulitiple searchDNs-searchDN : " + dn
                                        + " Mulitiple searchDNs-iterateFilter : " + iterateFilter
                                        + " Mulitiple searchDNs-mapFilterStr : " + mapFilterStr
                                        + " Mulitiple searchDNs-scope : " + scope);
                            ContainerIterator containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                            List<Map<String, Object>> groupMembershipSearchScopes = (List<Map<String, Object>>)accountsearchDn.get("groupMembershipSearchScope");
                            if(Util.size(groupMembershipSearchScopes) > 0 ) {
                                // These two maps are declared outside the loop. Once an entry sets
                                // them, later entries that have no groupMembershipSearchScope of
                                // their own are given the same maps.
                                multiGroupMembershipSearchFilter = getMultiGroupMembershipSearchFilter(groupMembershipSearchScopes);
                                multiGroupMembershipSearchDNs = getMultiGroupMembershipSearchDNs(groupMembershipSearchScopes);
                            }
                            if(!Util.isEmpty(multiGroupMembershipSearchFilter))
                                containerIter.set_multiGroupMembershipSearchFilter(multiGroupMembershipSearchFilter);
                            if(!Util.isEmpty(multiGroupMembershipSearchDNs))
                                containerIter.set_multiGroupMembershipSearchDN(multiGroupMembershipSearchDNs);

                            // With no partition context, every container is pushed. Otherwise only
                            // the first container whose partition context matches is pushed, and
                            // the loop stops there.
                            if(Util.isNullOrEmpty(partitionCtx))
                                _iterators.push(containerIter);
                            else if(partitionCtx.equalsIgnoreCase(getPartitionContext(dn,mapFilterStr))){
                                _iterators.push(containerIter);
                                break ;
                            }
                        }
                        if(_iterators.empty()  && log.isDebugEnabled())
                            log.debug(_requestID + " No entry found in group.serachDns for group schema:: " + _schema.getObjectType());
                    }
                } else {
                    if(log.isInfoEnabled())
                        log.info(_requestID + " LDAPIterator.init::  creating ContainerIterator object for " + _schema.getObjectType() + " in muiltigroup application");

                    // The "<type>.searchDNs" key is tried first. The "<type>searchDNs" key is read
                    // only when the first is missing or empty.
                    List<Map<String, Object>> groupObjectTypeSearchDNs = (List<Map<String, Object>>) getAttribute(_schema.getObjectType()+"."+"searchDNs");
                    if (Util.isEmpty(groupObjectTypeSearchDNs)) {
                        groupObjectTypeSearchDNs = (List<Map<String, Object>>) getAttribute(_schema.getObjectType()+"searchDNs");
                    }
                    // Group-specific search DNs are used only outside two-phase delta group
                    // aggregation. In two-phase mode, the fallback below is taken even when group
                    // DNs exist.
                    if (Util.size(groupObjectTypeSearchDNs)>0 && !grpAggrInTwoPhaseDelta)  {
                        if (log.isDebugEnabled()){
                            log.debug(_requestID + " total " +groupObjectTypeSearchDNs.size() + " groupsearchDns found :");
                        }
                        Set<String> searchContainerSet = new HashSet<String>();
                        _iterators = new Stack<ContainerIterator>();
                        for(Map<String,Object> groupScope : groupObjectTypeSearchDNs) {
                            if(log.isDebugEnabled()){
                                log.debug(_requestID + " Building ContainerIterator objects for:: " + _schema.getNativeObjectType());
                            }

                            String dn = (String)groupScope.get("searchDN");

                            String mapFilterStr = "";
                            String iterateFilter = (String)groupScope.get("iterateSearchFilter");

                            if (_filter == null) {              // we will need to consolidates the filter
                                if (Util.isNotNullOrEmpty(iterateFilter)) {
                                    mapFilterStr = iterateFilter;
                                } else {
                                    mapFilterStr = filterStr;
                                }
                            } else {
                                if (searchContainerSet.contains(dn.toLowerCase()) ){
                                    continue;
                                }
                                searchContainerSet.add(dn.toLowerCase());
                                mapFilterStr =filterStr ;
                            }

                            String scope = (String)groupScope.get("searchScope");
                            SearchControls controls =  getSearchControls(_schema.getObjectType(), _options);
                            if(scope != null) {
                                controls = getSearchControls(_schema.getObjectType(), _options);
                                controls.setSearchScope(resolveScope(scope));
                            }
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Multiple searchDNs-searchDN : " + dn
                                        + " Multiple searchDNs-iterateFilter : " + iterateFilter
                                        + " Multiple searchDNs-mapFilterStr : " + mapFilterStr
                                        + " Multiple searchDNs-scope : " + scope);
                            ContainerIterator containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Inserted Containeriterator object for " + dn + ";filter:" + mapFilterStr);
                            // As with accounts, an empty partition context pushes every group
                            // container. Otherwise only the first matching container is pushed,
                            // and the loop stops there.
                            if(Util.isNullOrEmpty(partitionCtx)) {
                                _iterators.push(containerIter);
                            } else if(partitionCtx.equalsIgnoreCase(getPartitionContext(dn,mapFilterStr))){
                                _iterators.push(containerIter);
                                break ;
                            }
                        }
                    }else if(groupObjectTypeSearchDNs == null || grpAggrInTwoPhaseDelta ){
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " no scope specified for group in group.searchDNs or groupsearchDNs for group schema :: "+ _schema.getObjectType() +" so falling back to searchDNs scope ");
                        }
                        List<Map<String, Object>> searchDns = (List<Map<String, Object>>)getAttribute("searchDNs");
                        // In two-phase delta group aggregation, the account schema's search DNs
                        // replace the application's searchDNs, so groups are searched in the
                        // account containers.
                        if (grpAggrInTwoPhaseDelta ) { // get Identity schema DN's in two phase delta group  Aggregation
                            Schema schemaTemp = new Schema();
                            schemaTemp.setObjectType("account");
                            searchDns = (List<Map<String,Object>>)getSchemaConfig(schemaTemp,"searchDNs");
                        }

                        Map<String, List<String>> multiGroupMembershipSearchDNs = null;
                        Map<String, String> multiGroupMembershipSearchFilter = null;

                        // An empty or missing fallback list pushes nothing, and only a warning is
                        // logged.
                        if (Util.size(searchDns)>0){
                            if (log.isDebugEnabled()) 
                                log.debug(" total " + searchDns.size()+ " groupsearchDns found :");
                            for(Map<String,Object> searchDn : searchDns) {

                                String dn = (String)searchDn.get("searchDN");

                                String mapFilterStr = "";
                                String iterateFilter = (String)searchDn.get("iterateSearchFilter");

                                if (_filter == null) {              // we will need to consolidates the filter
                                    if (Util.isNotNullOrEmpty(iterateFilter)) {
                                        mapFilterStr = iterateFilter;
                                    } else {
                                        mapFilterStr = filterStr;
                                    }
                                }

                                String scope = (String)searchDn.get("searchScope");
                                SearchControls controls =  getSearchControls(_schema.getObjectType(), _options);
                                if(scope != null) {
                                    controls = getSearchControls(_schema.getObjectType(), _options);
                                    controls.setSearchScope(resolveScope(scope));
                                }
                                ContainerIterator containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                                List<Map<String, Object>> groupMembershipSearchScopes = (List<Map<String, Object>>)searchDn.get("groupMembershipSearchScope");
                                if(Util.size(groupMembershipSearchScopes) > 0 ) {
                                    multiGroupMembershipSearchFilter = getMultiGroupMembershipSearchFilter(groupMembershipSearchScopes);
                                    multiGroupMembershipSearchDNs = getMultiGroupMembershipSearchDNs(groupMembershipSearchScopes);
                                }
                                if(!Util.isEmpty(multiGroupMembershipSearchFilter))
                                    containerIter.set_multiGroupMembershipSearchFilter(multiGroupMembershipSearchFilter);
                                if(!Util.isEmpty(multiGroupMembershipSearchDNs))
                                    containerIter.set_multiGroupMembershipSearchDN(multiGroupMembershipSearchDNs);

                                if(Util.isNullOrEmpty(partitionCtx))
                                    _iterators.push(containerIter);
                            }

                        }else{
                            if (log.isWarnEnabled()) 
                                log.warn(_requestID + " No group will be aggregated as group.searchDNs, groupsearchDNs and searchDNs are not defined for group schema :: " + _schema.getObjectType());
                        }
                    }
                }

                if(_iterators.empty()  && log.isDebugEnabled())
                    log.debug(_requestID + " No entry found in group.serachDns for group schema:: " +_schema.getObjectType());
            }
            catch (IOException i) {
                // IOException, NamingException and GeneralException are all rethrown as
                // ConnectorException, keeping the original as the cause.
                throw new ConnectorException(i.getMessage(),null,i);
            }
            catch (NamingException e) {
                throw new ConnectorException(e.getMessage(),null,e);
            }
            catch (GeneralException e) {
                throw new ConnectorException(e.getMessage(),null,e);
            }
        }
        
        /**
         * Maps each objectType to its groupMemberFilterString. Entries missing either value are
         * skipped, and a later entry for the same objectType replaces an earlier one. An empty
         * list gives an empty map.
         */
        public Map<String, String> getMultiGroupMembershipSearchFilter(
                List<Map<String, Object>> groupMembershipSearchScopes) {
            Map<String,String> multiGroupMembershipSearchFilter = new HashMap<String,String>();
            for(Map<String, Object> groupMembershipSearchScope : groupMembershipSearchScopes) {
                String groupMembershipSearchScopeObjectType = (String)groupMembershipSearchScope.get("objectType");
                String groupMembershipSearchFilter = (String)groupMembershipSearchScope.get("groupMemberFilterString");
                if(Util.isNotNullOrEmpty(groupMembershipSearchScopeObjectType)){
                    if(Util.isNotNullOrEmpty(groupMembershipSearchFilter))      
                        multiGroupMembershipSearchFilter.put(groupMembershipSearchScopeObjectType, groupMembershipSearchFilter);
                } 
            }
            return multiGroupMembershipSearchFilter;
        }


        ////////////////////////////////////////////////////////////////////////////
        //
        // Delta Aggregation
        //
        ////////////////////////////////////////////////////////////////////////////


        /**
         * Initialize this iterator as a DeltaAggregator.
         *
         * This method constructs a search filter (startChangeNumber <= usnChanged <= highestChangeNumber)
         * and assigns a deltaAggregatorControl to the LdapContext.
         */
        public void initAsDeltaAggregator(Control ctrl, String startChangeNumber, String highestChangeNumber, DeltaIterationMode deltaIterateMode) throws ConnectorException {
            //PMD.CloseResource - cIter is returned in _iterators
            try {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Within LDAPIterator.initAsDeltaAggregator()");
                }
                // Equal numbers mean nothing changed since the last run. No iterator is built, and
                // _iterators is left as it was.
                if (!startChangeNumber.equals(highestChangeNumber)) {

                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Retrieving delta changes from " + startChangeNumber + " to " + highestChangeNumber);
                    }

                    int startChangeIndex = Util.atoi(startChangeNumber);
                    // The lower bound is moved one past the stored number because entries at that
                    // number were already read. For start "100" and highest "250", the range
                    // searched is 101 to 250, with both ends inclusive.
                    startChangeNumber = Util.itoa((startChangeIndex + 1)); //don't need records with startChangeNumber value

                    Control[] usnIterCtls = null;
                    String ldapFilterStr = null;
                    String deletedObjectsFilterStr = null;

                    //////////////////////////////////////////////
                    // Controls Management
                    //

                    if (null != ctrl) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Found DeltaAgg control.");
                        }
                        // JNDI returns null here when the context has no request controls yet. In
                        // that case the delta control alone is set.
                        Control[] ldapIterCtls = _ctx.getRequestControls();
                        if (null != ldapIterCtls) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found existing LDAP controls");
                            }
                            //add in existing LDAPContext controls, if any
                            usnIterCtls = new Control[ldapIterCtls.length + 1];
                            int i = 0;
                            for ( ; i < ldapIterCtls.length ; i++) {
                                usnIterCtls[i] = ldapIterCtls[i];
                            }
                            // The delta control goes after the existing request controls, which
                            // are all kept. The combined array is set on the shared context, so it
                            // applies to every later request made through _ctx, not only to this
                            // iteration.
                            usnIterCtls[i] = ctrl;
                        } else {
                            usnIterCtls = new Control[] { ctrl };
                        }
                        _ctx.setRequestControls(usnIterCtls);
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Attached all controls to LDAPContext");
                        }
                    }
                                                                                                                                                                       
                    //////////////////////////////////////////////
                    // Delta Iteration Logic
                    //
                    String baseDN = null;

                    if (deltaIterateMode == DeltaIterationMode.USN_CHANGE) {
                        // The live-object filter is limited to this schema's native object class.
                        // The deleted-objects filter built next has only the uSNChanged range,
                        // with no objectClass term.
                        ldapFilterStr =
                            "(&(objectClass="+_schema.getNativeObjectType()+")(" 
                            + "uSNChanged" 
                            + ">=" 
                            + startChangeNumber 
                            +")(" 
                            + "uSNChanged" 
                            + "<=" 
                            + highestChangeNumber 
                            + "))";
                                                                                                                                                                       
                        //Create search filter for deleted objects
                        deletedObjectsFilterStr =
                            "(&("
                            + "uSNChanged"
                            + ">="
                            +startChangeNumber
                            +")("
                            + "uSNChanged"
                            + "<="
                            + highestChangeNumber
                            + "))";

                        //make sure 'real' containers being searched were initialized
                        init(null);
                                                                                                                                                                       
                        //check if deleted objects needs to be searched
                        boolean insertDeletedObjectsContainer = false;
                        String deletedObjectsContainer =
                            getStringAttribute("deletedObjectsContainer");
                        // A container value ending in "DOMAIN" is treated the same as no value.
                        if ((deletedObjectsContainer != null) && (!deletedObjectsContainer.endsWith("DOMAIN"))) {
                            insertDeletedObjectsContainer = true;
                        } else {
                            if (log.isWarnEnabled()) {
                                log.warn(_requestID + " deletedObjectsContainer has not been specified.  Deleted objects will not be retrieved.");
                            }
                        }
                        boolean containsDeletedObjectsContainer = false;
                                                                                                                                                                       
                        //initialize 
                        for (ContainerIterator cIter : _iterators) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Initializing ContainerIterator with filter:" + ldapFilterStr);
                            }
                            // Each container keeps its own filter and has the change range ANDed
                            // onto it. For a search string "(objectClass=user)" and range 101 to
                            // 250, the result is
                            // "(&(objectClass=user)(&(objectClass=user)(uSNChanged>=101)(uSNChanged<=250)))".
                            if (Util.isNotNullOrEmpty(cIter._searchString)) {
                                cIter._searchString = "(&" + cIter._searchString + ldapFilterStr + ")";
                            } else {
                                cIter._searchString = ldapFilterStr;
                            }
                                                                                                                                                                       
                            //determine if deletedObjectsContainer has been fetched
                            if (insertDeletedObjectsContainer) {
                                String tmpDeletedObjContainer =
                                    "CN=Deleted Objects," + cIter._baseDn;
                                // A configured container whose base DN is the direct parent of the
                                // deleted objects container, and which is searched with subtree
                                // scope, already reaches the deleted objects. In that case no
                                // separate container is added for them. The match ignores case, so
                                // "CN=Deleted Objects,DC=example,DC=com" matches a base DN of
                                // "dc=example,dc=com".
                                if (tmpDeletedObjContainer.equalsIgnoreCase(deletedObjectsContainer) &&
                                        cIter._controls.getSearchScope() == SearchControls.SUBTREE_SCOPE) {
                                    if (log.isInfoEnabled()) {
                                        log.info(_requestID + " Deleted objects container exists");
                                    }
                                    containsDeletedObjectsContainer = true;
                                }
                            }
                                                                                                                                                                       
                            //finish this up last
                            cIter.initAsDeltaAggregator(deltaIterateMode);
                        }
                                                                                                                                                                       
                        //insert the deleted objects container, if necessary
                        if (!containsDeletedObjectsContainer) {
                            if (log.isInfoEnabled()) {
                                log.info(_requestID + " Inserting deletedObjectsContainer:" + deletedObjectsContainer);
                            }
                            // The deleted objects container always uses subtree scope and fresh
                            // default SearchControls, not the schema's configured controls.
                            SearchControls deletedObjSearchCtrl = new SearchControls();
                            deletedObjSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                            ContainerIterator deletedObjectsIterator = new ContainerIterator(_schema, _ctx, deletedObjectsContainer, deletedObjectsFilterStr, deletedObjSearchCtrl);
                            deletedObjectsIterator.initAsDeltaAggregator(DeltaIterationMode.USN_CHANGE);
                            
                            if (_iterators != null) {
                                // It is pushed after the configured containers, so it sits on top
                                // of the stack.
                                _iterators.push(deletedObjectsIterator);
                            }
                        }
                    }
                    else if (deltaIterateMode == DeltaIterationMode.CHANGE_LOG) {
                        // Change log mode discards any containers from an earlier call and
                        // replaces them with one search of "cn=changelog". The configured search
                        // DNs are not used in this mode.
                        if (_iterators == null) {
                            _iterators = new Stack<ContainerIterator>();
                        } else {
                            //wipe out previous entries created last iteration
                            _iterators.clear();
                        }
                        baseDN = "cn=changelog";
                        // objectclass=* matches every change log entry. The changeNumber range is
                        // inclusive at both ends, and its lower bound has already been raised by
                        // one.
                        ldapFilterStr =
                            "(&(objectclass=*)("
                            + "changeNumber"
                            + ">="
                            + startChangeNumber
                            +")("
                            + "changeNumber"
                            + "<="
                            + highestChangeNumber
                            + "))";
                                                                                                                                                                       
                        SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
                                                                                                                                                                       
                        // A null result is not rejected here; it is passed to the
                        // ContainerIterator as it is.
                        if (ctls != null) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found searchControls.");
                            }
                        }
                                                                                                                                                                       
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Instantiating ContainerIterator with baseDN: " + baseDN + " and filter:" + ldapFilterStr);
                        }
                                                                                                                                                                       
                        ContainerIterator cIter = new ContainerIterator(_schema, _ctx, baseDN, ldapFilterStr, ctls);
                                                                                                                                                                       
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Initializing ContainerIterator as DeltaAggregator with startNumber:" + startChangeNumber);
                        }
                                                                                                                                                                       
                        cIter.initAsDeltaAggregator(deltaIterateMode);
                                                                                                                                                                       
                        _iterators.push(cIter);
                    } else {
                        // NONE or a null mode ends up here. The exception is caught below and
                        // wrapped again like any other failure.
                        throw new ConnectorException (_requestID + " Could not resolve deltaIterationMode.");
                    }
                } else {
                        if (log.isInfoEnabled()) {
                        log.info(_requestID + " No changes found since last aggregation");
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(_requestID + " Error occurred in uSNIterator.init().  Message: " + e.getMessage(), e);
                }
                // Every failure in this method is rethrown as a new ConnectorException carrying
                // the original message as a detailed-error argument. This includes a
                // ConnectorException thrown inside the try.
                ConnectorException ce = new ConnectorException(e);
                ce.setDetailedError("ldap_error_message_error_occered_in_usniterator_init",new Object[]{e.getMessage()});
                throw ce;
            }
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Exiting LDAPIterator.initAsDeltaAggregator()");
            }
        }

        public Stack<ContainerIterator> getIterators() {
            return _iterators;
        }

        /**
         * Pops containers off the stack until one initializes. Returns null once the stack is
         * empty. A container that fails init is dropped. The run continues when
         * allowNamingException is "true", when a RACFLDAP server reports no matching entries, or
         * when the server is AD, where the error is also collated. Any other failure aborts the
         * run. serverType must be set before an init failure reaches this point, because it is
         * dereferenced directly.
         */
        protected ContainerIterator getIterator() {
            if (_currentIterator==null ) {
                //there is no  _currentIterator set up one
                while (!_iterators.empty()) {
                    _currentIterator = _iterators.pop();

                    try {
                        if(log.isInfoEnabled())
                            log.info(_requestID + " Initializing Containeriterator for dn: " + _currentIterator._baseDn);
                        _currentIterator.init();
                        break;
                    } catch (ConnectorException ce) {
                        if(log.isErrorEnabled()) {
                            log.error(_requestID + " Aggregation failed.");
                            log.error(" Aggregation failed. " + ce.getMessage(), ce);
                        }

                        // allowNamingException lets aggregation go on with the next
                        // container when a container cannot be read.
                        String strAllowNamingException = getStringAttribute("allowNamingException");
                        // On RACFLDAP, the ICH31005I message means the container simply has no
                        // entries, so it is treated as empty rather than as a failure.
                        if ((strAllowNamingException != null && strAllowNamingException.toLowerCase().equals("true")) ||(serverType.equalsIgnoreCase("RACFLDAP") && ce.getMessage().contains("ICH31005I NO ENTRIES MEET SEARCH CRITERIA"))) {
                            _currentIterator = null;
                            continue;
                        } else if ("AD".equalsIgnoreCase(serverType)){
                            //Aggregation should not fail for Active Directory when
                        	//some containers are not available for given user.
                            _currentIterator = null;
                            collateErrors(ce);
                        } else {
                        	throw new RuntimeException(ce);
                        }
                    } catch(Exception e) {
                        if(log.isErrorEnabled())
                            log.error(_requestID + " Failed to Initialize Containeriterator for dn: " + _currentIterator._baseDn, e);
                        // For any server type other than AD, an unexpected init error aborts the
                        // whole aggregation.
                        if(!serverType.equalsIgnoreCase("AD")) {
                            ConnectorException ex = new ConnectorException("ldap_error_message_aggregation_failed" + e.getMessage(), null, e);
                            throw new RuntimeException(ex);
                        }
                        if ("AD".equalsIgnoreCase(serverType)) {
                            //Aggregation should not fail for Active Directory when
                            //some containers are not available for given user.
                            _currentIterator = null;
                            collateErrors(e);
                        } else {
                        	throw new RuntimeException(e);
                        }
                    }

                }
            }
            return _currentIterator;
        }


        @Override
        public boolean hasNext() {
            // The options are exposed through _deltaOptionsFlag only for the duration of this call
            // and cleared before it returns normally.
            if (!Util.isEmpty(_options)) {
                _deltaOptionsFlag.putAll(_options);
            }
            boolean hasNext = false;
            ContainerIterator it = getIterator();
            setCurrenContainerIterator(it);
            while ((it != null) && !hasNext) {
                try {
                    hasNext = it.hasNext();
                } catch(Exception ex) {
                    //Aggregation should not fail for Active Directory when
                    //some containers are not available for given user.
                    if ("AD".equalsIgnoreCase(serverType)) {
                        collateErrors(ex);
                        hasNext = false;
                    } else {
                        throw ex;
                    }
                }
                if (!hasNext) {
                    it.close();
                    _currentIterator = null;
                    it = getIterator();
                    //Set current iterator in connector so that it can be used by some user-defined methods.
                    setCurrenContainerIterator(it);
                }
            }
            if(!Util.isEmpty(_deltaOptionsFlag)) {
                _deltaOptionsFlag.clear();
            }
            // If hasNext is false and there are errors then throw them
            // and reset the error count.
            if (_aggErrors != null && !hasNext && !checkForMoreContainerIterator()) {
                errorCount=0;
                throw new RuntimeException(_aggErrors.toString());
            }
            return hasNext;
        }

        @Override
        public ResourceObject next() {
            ResourceObject obj = null;
            try {

                if (_currentIterator!=null) {
                    obj = _currentIterator.next();
                }

                if (obj == null)
                {
                    // _lastException lets a failed read be told apart from a normal end of
                    // results.
                    if ( _currentIterator.getLastException()!=null)
                        throw new RuntimeException(_currentIterator.getLastException());
                    else
                        throw new NoSuchElementException();
                }

            }
            catch(Exception ex) {
                // On AD with containers still pending, the error is collated and null is returned,
                // so callers must accept a null object.
                if ("AD".equalsIgnoreCase(serverType) && checkForMoreContainerIterator() ) {
                    collateErrors(ex);
                } else if (_aggErrors != null && !checkForMoreContainerIterator()) {
                    collateErrors(ex);
                    errorCount = 0;
                    throw new RuntimeException(_aggErrors.toString());
                } else
                    throw ex;
            }
            return obj;
        }

        /** Method used to check if there is other instance of ContainerIterator in the stack
         * @return return true if _iterators stack is not empty
         */
        protected boolean checkForMoreContainerIterator() {
            // Only reports whether containers are still waiting on the stack. The current
            // container is not counted.
            boolean hasMore = false;
            if (!Util.isEmpty(_iterators))
                hasMore = true;
            return hasMore;
        }

        /**
         * Adds an exception to _aggErrors, once for each distinct exception text.
         * @param ex exception to add; null is ignored
         */
        protected void collateErrors(Exception ex) {
            if (_aggErrors == null) {
                _aggErrors = new StringBuilder();
            }
            if (ex!=null && !_aggErrors.toString().contains(ex.toString())) {
                errorCount++;
                _aggErrors.append("[ERROR ").append(errorCount).append("] ").append(ex.toString());
            }
        }

        @Override
        public void close() {
            if (_currentIterator!=null) {
                if(log.isDebugEnabled())
                    log.debug(_requestID + " Closed iterator for dn: " + _currentIterator._baseDn);
                _currentIterator.close();
                _currentIterator = null;
            }
                if (_ctx != null) {
                closeContext(_ctx);
                _ctx = null;
            }
            closeMembershipConnection();
            closeContextForDomains(getDomainSettingContextMapForMembership());
        }

    }
    /*************************** LDAPIterator implementation **************************/

    /*************************** USNIterator implementation **************************/

    public class USNIterator extends AbstractObjectIterator<ResourceObject> {

        String _baseDN;
        SearchControls _ctls;

        LDAPIterator _ldapIterator;

        /**
         * Last saved changeNumber
         */
        int _lastSavedChangeNumber;

        /**
         * Highest change USN change number retrieved
         */
        String _highestCommittedUSNChanged;

        /**
         * Objects for which Delta events have been processed
         * Key = targetDN Value = highest committed USN when the object was processed
         */
        HashMap<String, String> _changedObjMap;

        /**
         * fields relevant to delta aggregation
         */
        //attribute to check for change number
        private static final String ATTR_USNCHANGED = "uSNChanged";

        //attribute to hold highest committed USN value for server
        private static final String ATTR_HIGHESTCOMMITTEDUSN = "highestcommittedUSN";

        //attribute to check for newly created object
        private static final String ATTR_USNCREATED = "uSNCreated";


        //attribute marking a deleted object
        private static final String ATTR_ISDELETED = "isDeleted";

        private static final String USNCHANGED_MAP = "uSNChangedMap";

        public USNIterator(Schema schema, LdapContext ctx,
                           Filter filter, Map<String, Object> ops) {

            super(schema);
            // All searching is delegated to this iterator. The search controls and base DN below
            // are only defaults.
            _ldapIterator = new LDAPIterator(schema, ctx, filter, ops);

            //set default search control parameters for searching
            _ctls = new SearchControls();
            _ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            _baseDN = "";
            _highestCommittedUSNChanged = "";
            _changedObjMap = new HashMap<String, String>();
        }

        public void init() throws ConnectorException {
            if (log.isDebugEnabled())
                log.debug(_requestID + " Within USNIterator.init()");

            // Active Directory control to also return deleted objects
            Control ctrl = new GenericLDAPControl("1.2.840.113556.1.4.417");

            //retrieve the highest committed USN for AD server
            this._highestCommittedUSNChanged=LDAPConnector.this.getHighestChangeNumber(ATTR_HIGHESTCOMMITTEDUSN);

            // Both the current and the saved USN are required. If either is missing, init fails
            // before any search starts.
            if(Util.isNullOrEmpty(this._highestCommittedUSNChanged))

                throw new ConnectorException("ldap_error_message_could_not_retrieve_highestcommittedusn",
                                             null, null);

            if(log.isDebugEnabled())
                log.debug(_requestID + " Current highestCommittedUSN:"
                          + this._highestCommittedUSNChanged);

            //read the last saved change number
            String savedUSNChanged = LDAPConnector.this.readLastChangeNumber(this._schema);

            if(Util.isNullOrEmpty(savedUSNChanged))
                throw new ConnectorException("ldap_error_message_could_not_retrieve_savedusnchanged_number",
                                             null, null);

            if(log.isDebugEnabled())
                log.debug(_requestID + " Last saved highestCommittedUSN: " + savedUSNChanged);

            _ldapIterator.initAsDeltaAggregator(ctrl, savedUSNChanged,
                                                this._highestCommittedUSNChanged,
                                                DeltaIterationMode.USN_CHANGE);

            if (log.isDebugEnabled())
                log.debug(_requestID + " Exiting USNIterator.init()");
        }

        /**
         * Builds a ResourceObject for an object found by the delta search:
         * a delete marker for deleted objects, or the object read again
         * from the server for created or modified ones.
         * @param sr search result of the changed object
         * @return the ResourceObject, or null if none could be built
         */
        protected ResourceObject getDeltaObject(SearchResult sr) {

            String sUSNChanged;
            String sUSNCreated;
            String sIsDeleted;

            String targetDN;
            String type;

            boolean isDeleted;
            int uSNChanged;
            int uSNCreated;

            ResourceObject ro = null;

            try {

                if (log.isDebugEnabled())
                    log.debug(_requestID + " Within USNIterator.getDeltaObject()");

                //the object is fetched based on its object type
                type = _schema.getObjectType();

                if (null != sr) {

                    if (log.isDebugEnabled())
                        log.debug(_requestID + " Retrieving attributes of object: " + sr.getName());

                    //read the attributes of the object
                    Attributes objAttrs = sr.getAttributes();

                    //read the DN of the object
                    targetDN = sr.getNameInNamespace();

                    //read the USN change number of the object
                    sUSNChanged = LDAPConnector.this.getSingleLDAPAttrValue(objAttrs, ATTR_USNCHANGED);
                    sUSNCreated = LDAPConnector.this.getSingleLDAPAttrValue(objAttrs, ATTR_USNCREATED);

                    //when picking up deleted objects
                    sIsDeleted = LDAPConnector.this.getSingleLDAPAttrValue(objAttrs, ATTR_ISDELETED);
                    uSNChanged = Util.atoi(sUSNChanged);
                    uSNCreated = Util.atoi(sUSNCreated);
                    isDeleted = Util.atob(sIsDeleted);

                    // Entries with no DN, or whose uSNChanged does not parse to a positive number,
                    // produce null.
                    if (null != targetDN && uSNChanged > 0) {

                        Map<String, Object> ops = new HashMap<String, Object>();

                        String sObjectGUID = null;

                        //try to extract the objectGUID to correlate the account in the link table
                        try {

                            if(log.isDebugEnabled())
                                log.debug("Finding objectGUID of object: " + targetDN);

                            Attribute guidAttr = objAttrs.get("objectguid");

                            if (guidAttr != null) {

                                byte[] guidBytes = (byte[]) guidAttr.get();
                                if (guidBytes != null){
                                    sObjectGUID = getObjectGUIDAsString(guidBytes);
                                }

                            } else if(log.isWarnEnabled())
                                log.warn(_requestID + " objectGUID attribute not found");

                        } catch (Exception e) {

                            if(log.isErrorEnabled())
                                log.error(_requestID + " Failed to convert objectGUID to string."
                                                     + "Message: " + e.getMessage(), e);
                        }

                        //process delete events from the AD server
                        if (isDeleted) {

                            if (log.isInfoEnabled())
                                log.info(_requestID + " Object " + targetDN + " has been deleted.");

                            //pass delete flag to IIQ if objectGUID could be extracted
                            if (sObjectGUID != null) {
                                if(log.isDebugEnabled())
                                    log.debug(_requestID + " Found ObjectGUID: " + sObjectGUID);

                                ro = new ResourceObject();
                                ro.setUuid(sObjectGUID);
                                ro.setIdentity(null);
                                ro.setDelete(true);

                                if (log.isDebugEnabled())
                                    log.debug(_requestID + " Sent object with uUID: " + sObjectGUID
                                                         + " as deleted object to IIQ");

                            } else if (log.isWarnEnabled())
                                log.warn(_requestID + " Could not insert objectGUID value for target: " + targetDN
                                         + ".  IIQ would not be ableto delete account link.");

                        } else {

                            //check to see if the object with usn has been created or modified
                            if (uSNCreated > _lastSavedChangeNumber
                                || uSNChanged > _lastSavedChangeNumber) {

                                if (log.isInfoEnabled())
                                    log.info(_requestID + " Object: " + targetDN
                                             + " with usnchanged: " + uSNChanged + " has been created or modified");

                                //current highest committed USN, kept with the object in the cache
                                int highestChange = Util.atoi(LDAPConnector.this.getHighestChangeNumber(ATTR_HIGHESTCOMMITTEDUSN));

                                if (_changedObjMap!= null) {

                                    //check that object has not already been processed
                                    if (_changedObjMap.containsKey(targetDN)) {

                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Object " + targetDN
                                                      + " has already been processed");
                                        }

                                    } else {

                                        // uSNChanged is requested as an extra attribute so that
                                        // the fetched object carries its change number.
                                        ops.put("additionalAttrs",
                                                new String[]{ ATTR_USNCHANGED });

                                        try {
                                            if (log.isDebugEnabled()) {
                                                log.debug(_requestID + " Retrieving the object from LDAP server");
                                            }
                                            ro = LDAPConnector.this.getObject(type, targetDN, ops);
                                            //set the objectGUID so a later delete can be correlated
                                            if(ro != null && sObjectGUID != null) {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(_requestID + " Set resourceObject uuid as: " + sObjectGUID);
                                                }
                                                ro.setUuid(sObjectGUID);
                                            } else if (log.isWarnEnabled()) {
                                                log.warn(_requestID + " Could not insert objectGUID value for target: " + targetDN
                                                        + ".  IIQ would not be ableto delete account link when object gets deleted.");
                                            }
                                        } catch (Exception e) {

                                            if (log.isDebugEnabled())
                                                log.debug(_requestID + " object: " + targetDN + " is invalid IIQ object."
                                                                     + "Message: " + e.getMessage());
                                        }

                                        //clear the usn Map if its size has reached a certain limit
                                        if (_changedObjMap.size() >= MAX_CACHE_SIZE) {
                                            if (log.isDebugEnabled())
                                                log.debug(_requestID + " Clearing changes cache");
                                            _changedObjMap.clear();
                                        }

                                        //save the current highest change number for the object
                                        _changedObjMap.put(targetDN, Util.itoa(highestChange));
                                    }

                                } else
                                    throw new Exception(_requestID +  " Found changedObjMap set to null.");

                            } else if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Unknown uSNChange number: " + uSNChanged);
                            }
                        }
                    } else if (log.isDebugEnabled())
                        log.debug(_requestID + " Could not find targetDN or uSNChanged value of object");
                }

            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error(_requestID + " Error occurred in buildObject()."
                                         + "Message: " + e.getMessage(), e);
            }

            if(log.isDebugEnabled())
                log.debug(_requestID + " Exiting USNIterator.getDeltaObject()");

            return ro;
        }
        
        public String getHighestRetrievedUSN() {
            return _highestCommittedUSNChanged;
        }


        @Override
        public boolean hasNext() {
            if(log.isDebugEnabled())
                log.debug(_requestID + " Within USNIterator.hasNext()");
            boolean hasMore = _ldapIterator.hasNext();
            String usnChangeToSave;

            // The checkpoint is written only once the wrapped iterator is exhausted, and again on
            // every later hasNext call that returns false. A run that stops early keeps the
            // previous saved USN.
            if(!hasMore) {
                if(log.isDebugEnabled())
                    log.debug(_requestID + " deltaAggregation completed.");

                // This reads the connector's _uSNIterator field rather than this instance, so that
                // field must point at the USNIterator being iterated. The value saved is the
                // highest committed USN read in init, so changes committed after init fall into
                // the next delta run.
                usnChangeToSave = _uSNIterator.getHighestRetrievedUSN();


                if (log.isInfoEnabled())
                    log.info(_requestID + " Using value of highest retrieved uSNChange :" + usnChangeToSave + ": to store in map");

                //update latest retrieved change Number
                LDAPConnector.this.saveLastChangeNumber(_schema,
                                                        true,
                                                        usnChangeToSave,
                                                        null);
            } else {

                if (log.isDebugEnabled())
                    log.debug(_requestID + " HasMore objects to retrieve");
            }

            if (log.isDebugEnabled())
                log.debug(_requestID + " Exiting USNIterator.hasNext()");

            return hasMore;
        }

        @Override
        public Object next() {
            return _ldapIterator.next();
        }

        /**
         * Closes the wrapped LDAPIterator.
         */
        @Override
        public void close() {
            _ldapIterator.close();
        }

    }
    /*************************** USNIterator implementation **************************/

    /***************************Containeriterator implementation **************************/

    /**
     * Iterates over the search results of one container (base DN).
     */
    
    public class ContainerIterator extends AbstractObjectIterator<ResourceObject> {

        NamingEnumeration<SearchResult> _results;
        public LdapContext _dirContext;
        public String _searchString;
        public SearchControls _controls;

        boolean _printSupportedControlsLog = true;

        String _primaryGroupSearchDn;
        String[] _groupMembershipSearchDN = null;
        public String _groupMembershipSearchFilter = null;
        Map<String, String> _multiGroupMembershipSearchFilter = new HashMap<String, String>();
        Map<String, List<String>> _multiGroupMembershipSearchDN = new HashMap<String, List<String>>();
        boolean _preloadGroupMembershipEnabled = false;
        String _partitionContext = null;

        public String getPartitionContext() {
            return _partitionContext;
        }

        public void setPartitionContext(String _partitionContext) {
            this._partitionContext = _partitionContext;
        }

        public String _baseDn;
        CompositeName _compositeName;
       
        int _requestedTargetOffset;
        byte[] _lastContextID;
        int _lastListSize = 0;
        int _lastTargetOffset = 0;

        int _currentPosition = 1;
        public int _totalObjectsAggreated = 0;

        byte[] _currentCookie = null;

        /**
         * To set last Exception occurred in ContainerIterator while aggregating some object
         */
        private Exception _lastException = null;

        /**
        * MaxEmptyEnumerationCount
        */
        int _maxEmptyEnumerationCount;
        int _maxRetryAttempt;
        int _currentRetryAttempt = 0;

        IterateMode _iterateMode;
        String _sortAttribute;

        boolean _isDeltaAggregator;
        DeltaIterationMode _deltaIterationMode;
        
        private ResourceObject _rObject;
        
        SearchDNConfig _searchDNConfig;

        DateTime aggStartTimeStamp = null;
        public DateTime getAggStartTimeStamp() {
            return aggStartTimeStamp;
        }
        /**
         * Captures the current time. Until this is called, getAggStartTimeStamp returns null.
         */
        public void setAggStartTimeStamp() {
            this.aggStartTimeStamp = new DateTime();
        }
        /**
         * Configured values that are unset or out of range fall back to defaults: a page size of
         * 500 when it is at most 0, 100 empty enumerations when it is at most 0, and 5 retries
         * when it is below 1.
         */
        public ContainerIterator(Schema schema, LdapContext ldapContext, String baseDn,
                                 String searchString, SearchControls controls)
                throws ConnectorException, GeneralException, IOException, NamingException {
            super(schema);

            this._dirContext = ldapContext;
            this._searchString = searchString;
            this._controls = controls;
            this._baseDn= baseDn;
            // The composite name is derived from the base DN and context when the iterator is
            // built, so a DN that cannot be parsed fails construction.
            this._compositeName = getCompositeName(this._baseDn, this._dirContext);
            
            setPageSize(getIntAttribute("pageSize"));
            this._maxEmptyEnumerationCount = getIntAttribute("maxEmptyEnumerationCount");
            this._iterateMode = getIterateMode();
            this._sortAttribute = getSortAttribute(schema);
            
            // Every container iterator starts as a full aggregation. Delta mode has to be switched
            // on afterwards.
            this._isDeltaAggregator = false;

            if (getPageSize() <= 0)
                setPageSize(500);

            if (this._maxEmptyEnumerationCount <= 0)
                this._maxEmptyEnumerationCount = DEFAULT_MAX_EMPTY_ENUMERATION_COUNT;

            this._maxRetryAttempt = getIntAttribute("aggregationMaxRetries");
            if (this._maxRetryAttempt < 1)
                this._maxRetryAttempt = MAX_RETRY_AGGREGATION_ATTEMPT;


            if(log.isInfoEnabled()) {

                Map<Object,Object> logsList = new HashMap<Object,Object>();

                logsList.put("SearchString",this._searchString);
                logsList.put("baseDn",this._baseDn);
                logsList.put("pageSize",getPageSize());
                logsList.put("maxEmptyEnumerationCount",this._maxEmptyEnumerationCount);
                logsList.put("iterateMode",this._iterateMode);
                logsList.put("sortAttribute",this._sortAttribute);
                logsList.put("maxRetryAttempt",this._maxRetryAttempt);

                log.info("ContainerIterator flages :" + logsList.toString());
            }
        }

        public Exception getLastException() {
            return this._lastException;
        }

        /**
         * Applies the request controls for the iterate mode and runs the
         * search against the base DN, reconnecting and retrying on AD.
         *
         * @throws branobex.connector.ConnectorException 
         */
        public void init()
                    throws ConnectorException {
            // This is kept for the reconnect paths below, which reapply it to any replacement
            // context. It stays null in DEFAULT mode.
            Control[] reqControls = null;
            if (_iterateMode == IterateMode.PAGED_RESULTS) {
                if ( log.isInfoEnabled() )
                    log.info( _requestID + " Using PagedResultsControl....PageSize:" + getPageSize() );
                try
                {
                    // The control is marked critical, so a server that cannot page must reject the
                    // search rather than return unpaged results.
                    PagedResultsControl control = new PagedResultsControl(getPageSize(), Control.CRITICAL);
                    reqControls = getRequestControls(control);
                    if( log.isInfoEnabled() )
                        log.info( "Request controls applied on the ldap context: " + reqControls.toString() );
                    _dirContext.setRequestControls(reqControls);
                }
                catch (NoInitialContextException e)
                {
                    // Retry with a new context for the base DN, falling back to the default connection.
                    if ( log.isDebugEnabled() )
                        log.debug( "Caught NoInitialContextException at setRequestControls: " + e.getMessage() );
                    try
                    {
                        LdapContext ctxTemp  = createContextForDN(_baseDn);
                        closeContext(_dirContext);
                        // The same rule as the search retries applies here: the default connection
                        // is used only when no domain setting is defined.
                        if (( ctxTemp == null ) && ( !isDomainSettingDefined() ))
                            ctxTemp = connect();

                        if ( ctxTemp != null )
                        {
                            _dirContext = ctxTemp;
                            if ( reqControls != null )
                                _dirContext.setRequestControls(reqControls);
                        }
                        else
                        {
                            // Because it is thrown inside the try, this is caught just below and
                            // wrapped in a ConnectorException.
                            throw e;
                        }
                    }
                    catch (Exception ex)
                    {
                        if ( log.isErrorEnabled() )
                            log.error( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), ex );
                        throw new ConnectorException( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), null, ex );
                    }
                    if ( log.isDebugEnabled() )
                        log.debug( "Successfully connected after retry." );
                }
                catch (NullPointerException e)
                {
                    // Retry with a new context for the base DN, falling back to the default connection.
                    if ( log.isDebugEnabled() )
                        log.debug( "Caught NullPointerException at setRequestControls: " + e.getMessage() );
                    try
                    {
                        // The failed context is dropped without closeContext, unlike on the
                        // NoInitialContextException path.
                        _dirContext = null;
                        LdapContext ctxTemp  = createContextForDN(_baseDn);
                        if (( ctxTemp == null ) && ( !isDomainSettingDefined() ))
                            ctxTemp = connect();

                        if ( ctxTemp != null )
                        {
                            _dirContext = ctxTemp;
                            if ( reqControls != null )
                                _dirContext.setRequestControls(reqControls);
                        }
                        else
                        {
                            throw e;
                        }
                    }
                    catch (Exception ex)
                    {
                        if ( log.isErrorEnabled() )
                            log.error( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), ex );
                        throw new ConnectorException( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), null, ex );
                    }
                    if ( log.isDebugEnabled() )
                        log.debug( "Successfully connected after retry." );
                }
                catch (NamingException ne)
                {
                    // Any other NamingException from building or applying the controls is wrapped
                    // without a retry. NoInitialContextException is a subclass, so its catch must
                    // come first.
                    throw new ConnectorException( ne.getMessage(), null, ne );
                }
                catch (IOException e)
                {
                    throw new ConnectorException( e.getMessage(), null, e );
                }
            }
            else if (_iterateMode == IterateMode.VIRTUAL_LIST_VIEW) {
                if ( log.isInfoEnabled() )
                    log.info( _requestID + " Using VirtualListViewControl...PageSize:" + getPageSize() );

                // VLV offsets are 1-based, so each init starts from the first entry of the list.
                _requestedTargetOffset = 1;
                try {
                    VirtualListViewControl vlvControl = getVlvControl();
                    // _lastContextID is sent back with the control so the server can tie this
                    // request to the same result list.
                    vlvControl.setContextID(_lastContextID);
                    reqControls = getRequestControls(vlvControl);
                    _dirContext.setRequestControls(reqControls);
                } catch (NamingException ne) {
                    throw new ConnectorException( ne.getMessage(), null, ne );
                }
                catch (IOException e) {
                    throw new ConnectorException( e.getMessage(), null, e);
                }
            }
            else if (_iterateMode == IterateMode.DEFAULT) {
                // Exclude all attributes, except for delta aggregation and TSS.
                if (!_isDeltaAggregator && !serverType.equalsIgnoreCase("TSSLDAP"))
                    _controls.setReturningAttributes(EMPTY_ARRAY);

                if ( log.isInfoEnabled() )
                    log.info( _requestID + " Using Default Iterate Mode...PageSize not being used. Quering for DNs then back for object details." );
            }

            if ( log.isInfoEnabled() )
                log.info( _requestID + " Searching directory for results" );

            // init returns normally only after a search has assigned _results. Every failure path
            // either throws or retries until a search succeeds.
            try{
            	_results =
                search(_dirContext, _compositeName, _searchString,
                       _controls);
            }
            catch (OperationNotSupportedException oe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught OperationNotSupportedException: " + oe.getMessage(), oe );             
                // Only AD reconnects and retries. Every other server type maps the error to a
                // typed exception with a message key and fails at once.
                if (!"AD".equalsIgnoreCase(serverType)){                	
                	if (!"TSSLDAP".equalsIgnoreCase(serverType) && !"RACFLDAP".equalsIgnoreCase(serverType)){
                		InsufficientPermissionException ex = new InsufficientPermissionException(oe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), oe.getMessage()});
                		ex.setPossibleSuggestion("ldap_error_suggestion_aggregation_user_has_sufficient_privilege");
                		throw ex;
                	}
                	if ("RACFLDAP".equalsIgnoreCase(serverType)){
                		InvalidConfigurationException ex = new InvalidConfigurationException(oe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), oe.getMessage()});
                        // If neither reason code appears in the message, the exception carries no
                        // suggestion.
                        if (oe.getMessage().contains("LDAP: error code 53 - R000126")){
                            ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");	
                        }else if (oe.getMessage().contains("LDAP: error code 53 - R000128")){
                            ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_filter");	
                        }
                		throw ex;
                	}	                
            		ConnectorException ex = new ConnectorException(oe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), oe.getMessage()});            		
            		throw ex;
                }
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		// The old context is closed only after createContextForDN returns. If that
                		// call throws, the old context stays open and in _dirContext for the next
                		// attempt.
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		// A default connection is tried only when no domain setting is defined.
                		// With domain settings, a null context for the DN is treated as a failure.
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			// Request controls are set per context, so the paging or VLV controls
                			// must be applied again to each new one. In DEFAULT mode reqControls
                			// stays null and none are set.
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			// This throw is caught by the catch just below, so a missing context
                			// counts as one failed attempt and the loop goes round again instead
                			// of leaving at once.
                			throw oe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(" Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }
            catch (NameNotFoundException nfe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught NameNotFoundException: " + nfe.getMessage(), nfe );  
            	if (!"AD".equalsIgnoreCase(serverType)){                	
                	if ("TSSLDAP".equalsIgnoreCase(serverType) || "RACFLDAP".equalsIgnoreCase(serverType) || "ADAM".equalsIgnoreCase(serverType)){        
                		if ("ADAM".equalsIgnoreCase(serverType)){
                    		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
                    		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
                    		if (ex.getMessage().contains("DSID-0315258B")){
                    			ex.setPossibleSuggestion("ldap_error_suggestion_aggregation_user_has_sufficient_privilege");
                    		}else if (ex.getMessage().contains("DSID-031001E4")){
                        		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
                    		}else if (ex.getMessage().contains("DSID-031001BF")){
                    			ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
                    		}
                    		throw ex;                			
                		}
                		if ("RACFLDAP".equalsIgnoreCase(serverType)){
                    		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
                    		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
                    		if (ex.getMessage().contains("LDAP: error code 32 - R004071") || ex.getMessage().contains("LDAP: error code 32 - R010015")){
                        		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
                    		}
                    		throw ex;                			
                		}                		
                		// A TSSLDAP error without this exact message falls through to the plain
                		// ConnectorException below.
                		if ("TSSLDAP".equalsIgnoreCase(serverType) && (nfe.getMessage().contains("LDAP: error code 32 - ETLDP40I no matching suffix found"))){
                    		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
                    		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
                    		ex.setPossibleSuggestion("tss_ldap_error_suggestion_provide_valid_suffix");
                    		throw ex;
                		}
                		ConnectorException ex = new ConnectorException(nfe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});            		                		                			
                		throw ex;             		
                	}
            		// Any other non-AD type reports a missing name as an invalid search DN.
            		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
            		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
            		throw ex;
            	}
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			throw nfe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );            	
            }
            catch (InvalidNameException npe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught InvalidNameException: " + npe.getMessage(), npe ); 
            	if (!"AD".equalsIgnoreCase(serverType)){                	
                	// TSSLDAP and RACFLDAP get a plain ConnectorException with no suggestion.
                	if ("TSSLDAP".equalsIgnoreCase(serverType) || "RACFLDAP".equalsIgnoreCase(serverType)){
                		ConnectorException ex = new ConnectorException(npe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), npe.getMessage()});            		                		                			
                		throw ex;                		
                	}              	
            		InvalidConfigurationException ex = new InvalidConfigurationException(npe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), npe.getMessage()});
            		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
            		throw ex;
            	}
            	
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			throw npe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }      
            catch (InvalidSearchFilterException sfe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught InvalidSearchFilterException: " + sfe.getMessage(), sfe ); 
            	if (!"AD".equalsIgnoreCase(serverType)){                	
            		InvalidConfigurationException ex = new InvalidConfigurationException(sfe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), sfe.getMessage()});
            		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_filter");          		
            		if (serverType.equalsIgnoreCase("TSSLDAP"))
            			ex.setPossibleSuggestion("racf_tss_ldap_error_suggestion_provide_valid_account_filter");
           			else				
           				ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_filter");
           			throw ex;
            	}  
            	
            	
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			throw sfe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }            
            catch(NamingException ne) {
            	if (!"AD".equalsIgnoreCase(serverType)) {
            		// Only ADAM gets a configuration exception with a possible suggestion. Other
            		// non-AD types get a plain ConnectorException.
            		if(serverType.equalsIgnoreCase("ADAM")){
                		InvalidConfigurationException ex = new InvalidConfigurationException(ne);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), ne.getMessage()});
                		if (ne.getMessage().contains("000020D6")){
                			ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");                			
                		}
                		else if (ne instanceof CommunicationException && ne.getMessage().contains("vmhost.example")){
                			ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");                        							
                		}
                		throw ex;
            		}
            		throw (new ConnectorException(ne.getMessage(), null, ne));
            	}
            	boolean connected = false;
            	int attemptCount = 0;
            	// Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
            	while (!connected && (attemptCount <= 5)) {
            		try {
            			LdapContext ctxTemp = createContextForDN(_baseDn);
            			closeContext(_dirContext);
            			_dirContext = null;
            			if ((ctxTemp == null) && !isDomainSettingDefined())
            				ctxTemp = connect();
            			if (ctxTemp != null) {
            				_dirContext = ctxTemp;
            				if (reqControls != null)
            					_dirContext.setRequestControls(reqControls);
            			}
            			else {
            				// Thrown inside the try, this counts as one failed attempt like any
            				// other.
            				throw new ConnectorException(ne.getMessage(), null, ne);
            			}
            			_results = search(_dirContext, _compositeName, _searchString, _controls);
                        connected = true;
            		}
            		catch(Exception e) {
            			attemptCount++;
            			if (log.isErrorEnabled())
            				log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
            			/* We have retried x times, give up */
            			if (attemptCount > 5)
            				throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
            		}
            	}
            	if (log.isDebugEnabled())
            		log.debug( _requestID + " Successfully connected after retry." );
            }            
            catch (Exception ce)
            {
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught Exception: " + ce.getMessage(), ce ); 
            	if (!"AD".equalsIgnoreCase(serverType)){                	
            		// Rethrowing ce fits the throws clause because Java's precise rethrow limits
            		// it to the checked exceptions the try block can still throw after the catches
            		// above.
            		throw ce;
            	}

            	boolean connected=false; int attemptCount=0;
            	// Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
            	while (!connected && attemptCount<=5) 
            	{
            		try{
            			LdapContext ctxTemp = createContextForDN(_baseDn);
            			closeContext(_dirContext);
            			_dirContext = null;
            			if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
            				ctxTemp = connect();
            			if (ctxTemp != null) {
            				_dirContext = ctxTemp;
            				if (reqControls != null)
            					_dirContext.setRequestControls(reqControls);
            			}
            			else {
            				throw ce;
            			}
            			_results = search(_dirContext, _compositeName, _searchString, _controls);
            			connected=true;
            		}
            		catch(Exception e){
            			attemptCount++;            			
            			if ( log.isErrorEnabled() )
            				log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
            			// We have retried x times, give up.
            			if (attemptCount>5){
            				throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
            			}
            		}
            	}
            	if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }
        } // object prefetched by hasNext()

		/**
		 * Set a search string for iterator instead of using
		 * restriction/iterator filter.
		 */
		public void setSearchString(String searchString) {
			_searchString = searchString;
		}

		/**
		 * Sets up the control properties for search operation. Adds the
		 * SortControl if sorting is configured, then the given control, and
		 * for USN delta aggregation the deleted objects control of the context.
		 * 
		 * @param control
		 *            Any supplemental control to add to the return array
		 * @return Array of controls
		 * @throws IOException
		 * @throws NamingException
		 */
		private Control[] getRequestControls(Control control)
				throws IOException, NamingException {
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Within getRequestControls()");
			}

			List<Control> controls = new ArrayList<Control>();

			SortControl sortControl = getSortControl();

			if (sortControl != null) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Adding sortcontrol");
				}
				// The sort control goes first, ahead of the supplied paging or VLV control.
				controls.add(sortControl);
			}
			controls.add(control);

			if (_isDeltaAggregator
					&& _deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
				// setRequestControls replaces the context's whole set, so the deleted objects
				// control already on the context is copied into the new array. Otherwise it would
				// be dropped from every search after the controls are reset.
				Control reqControls[] = _dirContext.getRequestControls();
				if (reqControls != null) {
					for (int i = 0; i < reqControls.length; i++) {
						if (reqControls[i].getID().equals(
								"1.2.840.113556.1.4.417")) {
							if (log.isDebugEnabled()) {
								log
										.debug(_requestID
												+ " Adding DeletedObjectsControl");
							}
							controls.add(reqControls[i]);
							break;
						}
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Exiting getRequestControls()");
			}
			return controls.toArray(new Control[controls.size()]);
		}

		/**
		 * Returns a SortControl to request ordering by attributes defined for
		 * sorting
		 */
		private SortControl getSortControl() throws IOException {
			boolean critical = getBooleanAttribute("sortCritcal");
			SortControl sc = null;
			// A null sort attribute turns sorting off, and getRequestControls then sends only its
			// other controls.
			if (_sortAttribute != null) {
				sc = new SortControl(new String[] { _sortAttribute }, critical);
			}
			return sc;
		}

		/**
		 * Determines the right attribute to use for sorting.
		 * 
		 * @return the attribute that is being used for sorting.
		 */
		private String getSortAttribute(Schema schema)
				throws ConnectorException {
			String attr = (String) getSchemaConfig(schema, "sortAttribute");
			// With no sortAttribute in the schema config, cn is used unless disableSort is set. In
			// that case null is returned and no SortControl is sent.
			if (attr == null) {
				// Sorting may be disabled by configuration.

				boolean disableSort = getBooleanAttribute("disableSort");
				if (!disableSort) {
					// default
					attr = "cn";
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Sort attribute:" + attr);
			}
			return attr;
		}

		private VirtualListViewControl getVlvControl() throws IOException {
			// The before count is zero and the target entry is returned too, so one less than the
			// page size is asked for after it. A page size of 100 gives the target plus 99
			// following entries.
			int numToGet = (getPageSize() - 1);

			if (log.isInfoEnabled()) {
				log.info(_requestID
						+ " New VLVR settings:  _lastListSize: '" + _lastListSize
						+ "' _lastTargetOffset: '" + _lastTargetOffset
						+ "' currentPosition: '" + _currentPosition
						+ "' _requestedTargetOffset: '"
						+ _requestedTargetOffset + "'");
			}

			VirtualListViewControl vlvControl = new VirtualListViewControl(
					_requestedTargetOffset, _lastListSize, 0, numToGet,
					true);

			// The context ID from the previous response ties this request to the same server-side
			// list.
			vlvControl.setContextID(_lastContextID);
			return vlvControl;
		}

		private IterateMode getIterateMode() throws GeneralException,
				ConnectorException, NamingException {
			// Supported controls are logged on the first call only.
			IterateMode itrMode = getIterateMode(_printSupportedControlsLog);
			_printSupportedControlsLog = false;

			return itrMode;
		}

		private IterateMode getIterateMode(boolean printLog)
				throws ConnectorException {
			IterateMode mode = IterateMode.DEFAULT;

			// Iterate Mode Overide
			String override = getStringAttribute("iterateModeOverride");
			if (override != null) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Iterate mode override:" + override);
				}
				// The override must match an IterateMode constant name exactly. Any other text
				// makes valueOf throw IllegalArgumentException instead of falling back to DEFAULT.
				IterateMode m = IterateMode.valueOf(override);
				return ((m != null) ? m : mode);
			}

			// Else work it out.
			Set<String> controls = getSupportedControls(_dirContext, printLog);
			if (controls != null) {
				if (controls
						.contains("2.16.840.1.113730.3.4.10")) {

					if (log.isDebugEnabled()) {
						log.debug(_requestID + " VLV control found.");
					}

					mode = IterateMode.VIRTUAL_LIST_VIEW;
				}

				if (controls.contains(PagedResultsControl.OID)) {
					if (log.isDebugEnabled()) {
						log.debug(_requestID + " Paged found.");
					}

					// Paged results is checked after VLV, so when the server supports both,
					// PAGED_RESULTS wins. With neither control, or no control list at all, DEFAULT
					// is kept.
					mode = IterateMode.PAGED_RESULTS;
				}
			}

			return mode;
		}

		/**
		 * The initAsDeltaAggregator method prepares ContainerIterator for
		 * delta-aggregation
		 * 
		 * @param deltaAggrMode
		 *            The mode of delta aggregation to be performed
		 */
		public void initAsDeltaAggregator(DeltaIterationMode deltaAggrMode) {
			if (log.isDebugEnabled()) {
				log
						.debug(_requestID
								+ " Within ContainerIterator.initAsDeltaAggregator()");
			}
			_isDeltaAggregator = true;
			_deltaIterationMode = deltaAggrMode;

			// For NONE the returning attributes stay null, which SearchControls takes as all
			// attributes.
			String[] returningAttrs = null;
			if (_deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID
							+ " Setting returning attributes for usnChanged");
				}
				returningAttrs = new String[] {
						"uSNChanged",
						"uSNCreated",
						"isDeleted",
						"objectguid" };
			} else if (_deltaIterationMode == DeltaIterationMode.CHANGE_LOG) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID
							+ " Setting returning attributes for changelog");
				}
				// serverType must be set before a CHANGE_LOG call. SunOne also asks for the
				// attributes of deleted entries.
				if (serverType.equalsIgnoreCase("SunOne")) {
					returningAttrs = new String[] {
							"targetDN",
							"changeType",
							"changeNumber",
							"deletedentryattrs" };
				} else {
					returningAttrs = new String[] {
							"targetDN",
							"changeType",
							"changeNumber" };
				}
			}

			// An existing SearchControls keeps its scope and other settings. Only a new one gets
			// subtree scope.
			if (null != _controls) {
				_controls.setReturningAttributes(returningAttrs);
			} else {
				_controls = new SearchControls();

				_controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				_controls.setReturningAttributes(returningAttrs);
			}
			if (log.isDebugEnabled()) {
				log
						.debug(_requestID
								+ " Exiting ContainerIterator.initAsDeltaAggregator()");
			}
		}// initAsDeltaAggregator

		@Override
		public boolean hasNext() {
			boolean hasMore = false;
			// Cleared first so a call that finds nothing leaves no object from an earlier call. A
			// null _results returns false without searching.
			_rObject = null; // Reset any prefetch

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Prefetching next object if exists.");
			}

			try {
				boolean notFound = false;

				if (_results != null) {
					try {
						hasMore = hasMore(_results);
						if (!hasMore) {
							// When the current page is used up, the next page or virtual page is
							// fetched before giving up.
							hasMore = checkForMorePagesOrVirtualPages(this);
						}
                        // Entries that yield no object are skipped. The loop repeats while the
                        // current enumeration still has entries and the last entry gave no object.
                        do {
                            if (hasMore) {
                                LoggerUtil.unsetNativeIdentity();
                                SearchResult sr = _results.next();
                                // Counts every entry read, including skipped ones.
                                _currentPosition++;
                                String identity = null;

                                notFound = false;

                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Within ContainerIterator.hasNext() hasMore");
                                }

                                Attributes attrs = sr.getAttributes();
                                identity = sr.getNameInNamespace();

                                // Attach the identity of the current entry to the log output.
                                LoggerUtil.setNativeIdentity(identity);
                                // The conversion runs after the native identity is set, so log
                                // output carries the DN as the server returned it.
                                if (getBooleanAttribute("convertHexToCharacter")) {
                                    identity = replaceHexToChar(identity, getCharactersToEscapeList());
                                }

                                if (_isDeltaAggregator) {
                                    if (log.isDebugEnabled()) {
                                        log.debug(_requestID + " Mode is deltaAggregation.  Checking if valid delta object found");
                                    }
                                    // A failure while building a delta object is logged and the
                                    // entry is skipped like one with no delta, rather than ending
                                    // the iteration.
                                    try {
                                        _rObject = buildDeltaObject(_deltaIterationMode,
                                                sr);
                                    } catch (Exception e) {
                                        if(log.isErrorEnabled())
                                        {
                                            log.error(_requestID +" Error occurred while building IIQ object - "+identity,e);
                                        }
                                    }
                                    if (_rObject != null) {
                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Found next resourceObject for " + identity);
                                        }
                                        hasMore = true;
                                        notFound = false;
                                        break;
                                    } else {
                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Not found next resourceObject for - " + identity);
                                        }
                                        notFound = true;
                                        hasMore = hasMore(_results);
                                    }
                                } else {
                                    // DEFAULT mode reads each entry a second time by name, so the
                                    // object gets the schema's attributes and not only those the
                                    // search returned.
                                    if (_iterateMode == IterateMode.DEFAULT) {
                                        try {
                                            // Look up each object again with the search attributes of the schema.
                                            String[] attrArray = getAttrNames(getSchema().getObjectType(), null);

                                            Name name = null;

                                            // AD and RACFLDAP names go through getCompositeName.
                                            // For other servers the DN is escaped, with a
                                            // backslash passed to escapeLDAPSearchFilter only for
                                            // LDAP and SunOne. serverType must be set here.
                                            if (!serverType.equalsIgnoreCase("AD") && !serverType.equalsIgnoreCase("RACFLDAP")) {
                                                name = new CompositeName().add(escapeLDAPSearchFilter(identity, (!serverType.equalsIgnoreCase("LDAP") && !serverType
                                                        .equalsIgnoreCase("SunOne")) ? null : new char[] { '\\' }));
                                            } else {
                                                name = getCompositeName(identity, _dirContext);
                                            }
                                            Attributes ldapAttrs = null;

                                            // TSSLDAP skips the second read and uses the
                                            // attributes already in the search result.
                                            if (serverType.equalsIgnoreCase("TSSLDAP")) {
                                                ldapAttrs = attrs;
                                            } else if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
                                                // Use the unescaped DN instead of the composite name to read the attributes.
                                                ldapAttrs = _dirContext.getAttributes(identity, attrArray);

                                            } else {
                                                ldapAttrs = _dirContext.getAttributes(name, attrArray);
                                            }

                                            _rObject = buildObject(_dirContext, ldapAttrs, getSchema(), identity);
                                        } catch (NameNotFoundException nmEx) {
                                            if(log.isWarnEnabled())
                                            {
                                                log.warn(_requestID + " Object not found during iteration: " + identity);
                                            }
                                            if (log.isDebugEnabled()) {
                                                log.debug(_requestID+ " Object not found during iteration: " + identity,nmEx);
                                            }
                                            notFound = true;
                                            // Keep reading pages of results if
                                            // we are paging
                                            // through everything
                                            hasMore = hasMore(_results);
                                        }
                                    } else {
                                        _rObject = buildObject(_dirContext, attrs, getSchema(), identity);
                                    }

                                    if (log.isDebugEnabled() && _rObject != null) {
                                        log.debug(_requestID + " Fetched:" + _rObject.getIdentity() + " num: "+ _currentPosition);
                                    }
                                }// else
                            }
                        } while (hasMore && notFound);

                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Exiting ContainerIterator.hasNext()");
                        }
                    } catch (Exception nmEx) {
                        // Errors from reading or building entries either lead to a new search or
                        // are rethrown into the outer catch.
                        hasMore = handleContainerIteratorErrors(nmEx);

                    }
                }
				return hasMore;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log
							.error(
									_requestID
											+ " Exception caught while in ContainerIterator.hasNext().",
									e);
				}

				// hasNext declares no checked exceptions, so failures are wrapped in a
				// ConnectorException inside a RuntimeException.
				ConnectorException ex = new ConnectorException(e.getMessage(),
						null, e);
				throw new RuntimeException(ex);
			}// catch
		}// hasNext

		private boolean handleContainerIteratorErrors(Exception nmEx)
				throws ConnectorException, Exception, IOException,
				NamingException {
			boolean hasMore = false;
			_lastException = nmEx;

			if (log.isDebugEnabled()) {
				log
						.debug(
								_requestID
										+ " Exception caught while in ContainerIterator.hasNext()."
										+ "Error:" + _baseDn + " - "
										+ getURLFromContext(_dirContext) + " - "
										+ nmEx.getMessage(), nmEx);
			}

			// Retries happen only for AD with paged results, and only for errors isRetryRequired
			// accepts or an unsupported operation. Everything else is rethrown to hasNext, which
			// wraps it.
			if ((isRetryRequired(nmEx) || (nmEx instanceof OperationNotSupportedException))
					&& "AD"
							.equalsIgnoreCase(serverType)
					&& _iterateMode == IterateMode.PAGED_RESULTS) {
				// This message marks a reconnect that already failed, so it is not retried.
				if ("reconnectAndSearch :: Failed to create ldap context"
						.equals(nmEx.getMessage())) {
					throw nmEx;
				}

				// Each retry uses up one of _maxRetryAttempt attempts. Once they are spent, the
				// original error is rethrown.
				if (_currentRetryAttempt < _maxRetryAttempt) {
					_currentRetryAttempt++;

					if (log.isDebugEnabled()) {
						log.debug(_requestID + "(hasNext) Retry Attempt #"
								+ _currentRetryAttempt);
					}

					// An unsupported operation with a cookie set points to a
					// stale cookie: start again from the beginning of the
					// results.
					if (_currentCookie != null
							&& nmEx instanceof OperationNotSupportedException) {
						_currentCookie = null;
					}

					LdapContext ctxTemp = null;
					Control[] reqControls = null;
					ctxTemp = createContextForDN(_baseDn);

					// When no context can be made for the base DN and no domain setting is
					// defined, a plain connect() is tried. A null from both rethrows the original
					// error.
					if (ctxTemp == null && !isDomainSettingDefined()) {
						ctxTemp = connect();
					}

					if (ctxTemp == null) {
						if (log.isDebugEnabled()) {
							log
									.debug(_requestID
											+ " ContainerIterator.hasNext() : LdapContext returned null after recreate attempt for "
											+ _baseDn);
						}
						throw nmEx;

					} else {

						// The cookie is not valid on another host, so reset
						// it when the new context points to a different host.
						if (_currentCookie != null) {
							// A null or empty current host skips the comparison and keeps the
							// cookie.
							String currentHost = getHostFromContext(_dirContext);
							String newHost = getHostFromContext(ctxTemp);
							if (Util.isNotNullOrEmpty(currentHost))
								if (!currentHost.equalsIgnoreCase(newHost)) {
									_currentCookie = null;
								}
						}
						// The old context is closed only once the new one exists, so a failed
						// recreate leaves it in place.
						closeContext(_dirContext);
						_dirContext = null;
						_dirContext = ctxTemp;

						PagedResultsControl prc = new PagedResultsControl(
								getPageSize(), _currentCookie,
								PagedResultsControl.CRITICAL);

						// The paged results control has to be set on the new
						// context before the search is performed.
						reqControls = getRequestControls(prc);

						_dirContext.setRequestControls(reqControls);

						closeEnumeration(_results);
						_results = null;

						try {
							_results = search(_dirContext, _compositeName,
									_searchString, _controls);

						}
						catch (OperationNotSupportedException opEx) {
							// try once more without a cookie.
							PagedResultsControl pageCntlWithNullCokiee = new PagedResultsControl(
									getPageSize(), null,
									PagedResultsControl.CRITICAL);
							reqControls = getRequestControls(pageCntlWithNullCokiee);

							_dirContext.setRequestControls(reqControls);

							_results = search(_dirContext, _compositeName,
									_searchString, _controls);

						}
					}// else

					hasMore = hasMore(_results);
					if (hasMore) {
						// The first entry of the new search is built here from the attributes the
						// search returned, so hasNext can return true with _rObject set.
						SearchResult sr = _results.next();

						Attributes attrs = sr.getAttributes();
						String identity = sr.getNameInNamespace();
						_rObject = buildObject(_dirContext, attrs, getSchema(),
								identity);
					}// if
					
				} else {
					throw nmEx;
				}
			}
			else {
				throw nmEx;
			}
			return hasMore;
		}
		
		private boolean checkForMorePages() throws NamingException,
				IOException, Exception {

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Within checkForMorePages()");
			}

			boolean hasMore = false;
			int emptyEnumerationCount = 0;
			boolean emptyEnumerationFound = false;

			Control[] newRequestControls = null;
			do {

				try {
					if (emptyEnumerationFound)
						{
						emptyEnumerationFound = false;
					}
					// Get the response controls from the dirContext,
					// not the enumeration
					Control[] controls = _dirContext.getResponseControls();
					if (controls != null) {
						for (int i = 0; i < controls.length; i++) {
							if (controls[i] instanceof PagedResultsResponseControl) {
								PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
								_currentCookie = prrc.getCookie();
								break;
							}

						}
					} else {
						hasMore = false;
						if (log.isDebugEnabled()) {
							log.debug("No Response Control found");
						}
					}

					// A non-null cookie means more pages are available
					if (_currentCookie != null) {
						// There are more entries remained: next block of
						// entries
						if (log.isInfoEnabled()) {
							log
									.info(_requestID
											+ " Fetching another block.  Cookie is not null, cookie len: "
											+ _currentCookie.length);

						}

						PagedResultsControl prc = new PagedResultsControl(
								getPageSize(), _currentCookie,
								PagedResultsControl.CRITICAL);

						// The request controls (i.e. SortControl) are set
						// again for every block so the entries stay sorted.
						newRequestControls = getRequestControls(prc);

						// this is to do a search for the next page, which
						// reuses the previous context
						this._dirContext.setRequestControls(newRequestControls);

						if (log.isDebugEnabled())
							log.debug(_requestID
									+ " Retrieving next page of results");
						// The previous enumeration is closed before searching again on the same
						// context.
						closeEnumeration(_results);
						_results = null;

						// do a search to populate the results
						_results = search(this._dirContext, _compositeName,
								_searchString, _controls);

					} else {
						// No more block
						hasMore = false;
						if (log.isInfoEnabled()) {
							log.info(_requestID + " Null cookie found");
						}

					}
				}// try

				catch (CommunicationException ce) {
					if (log.isErrorEnabled()) {
						log
								.error(_requestID
										+ " checkForMorePages :: Caught CommunicationException: "
										+ ce.getMessage());
					}

					closeContext(_dirContext);
					_dirContext = null;
				} catch (ServiceUnavailableException ce) {
					if (log.isErrorEnabled()) {
						log
								.error(_requestID
										+ " checkForMorePages :: Caught ServiceUnavailableException: "
										+ ce.getMessage());
					}

					closeContext(_dirContext);
					_dirContext = null;

				}// catch

				// The context is null only after one of the two connection catches above.
				// newRequestControls is still null if the failure came before the controls for the
				// next page were built.
				if (_dirContext == null) {
					reconnectAndSearch(newRequestControls);

				}// if

				// If there is an empty result set
				if (_results != null && _currentCookie != null) {
					hasMore = hasMore(_results);
					if (hasMore) {
						// there is info in the results : go ahead
						if (log.isInfoEnabled())
							log.info(_requestID
									+ " Retrieved next page of results");
						emptyEnumerationCount = 0;
						break;
					} // if

					// Empty result set has been found
					if (log.isInfoEnabled())
						log.info(_requestID + " Empty Naming enumeration count: "
								+ emptyEnumerationCount + " - no results found");

					// An empty page that still has a cookie is retried while the count is below
					// _maxEmptyEnumerationCount. With a maximum of 2, up to three empty pages are
					// read before the method reports no more results. With 0, the first empty page
					// ends the iteration.
					if (emptyEnumerationCount < _maxEmptyEnumerationCount) {
						// do the loop once more, an empty enumeration may
						// come back even though the end is not reached.
						_currentCookie = null;
						emptyEnumerationFound = true;
					}
					emptyEnumerationCount++;
				} else {
					// No further page of data
					if (log.isInfoEnabled())
						log.info(_requestID + " No more pages of results");
					hasMore = false;

				}
			} while (emptyEnumerationFound);

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Exiting checkForMorePages()");
			}

			return hasMore;

		}

        /**
         * Recreates the LdapContext for the base dn, falling back to a
         * new connection, and reruns the search on it.
         */
        private void reconnectAndSearch(Control[] newRequestControls) throws Exception {
        	// A context bound to the base DN is tried first. A new connection is only made when no
        	// domain setting is defined, so with domain settings a failed recreate ends in the
        	// exception below.
        	LdapContext ctxTemp = createContextForDN(_baseDn);
        	if( null == ctxTemp ) {
				if (!isDomainSettingDefined()) {
					ctxTemp = connect();
				}
        	}        	
        	// No need to proceed if we can't reconnect
        	if (ctxTemp == null) {
        		if (log.isDebugEnabled()){
        			log.debug(_requestID + " checkForMorePages - CommunicationException block: LdapContext returned null after recreate attempt for "+_baseDn);
        		}
        		throw new Exception("reconnectAndSearch :: Failed to create ldap context");
        	}
        	_dirContext = ctxTemp;

            if( null != newRequestControls ) {    		
            	// Controls are set before the search so that it runs with them. With null, the
            	// context keeps whatever request controls it already carries.
            	_dirContext.setRequestControls(newRequestControls);
            }
			
            // The old enumeration is closed and cleared before the new search replaces it. If the
            // search throws, _results stays null.
            closeEnumeration(_results);
            _results = null;
            
            // Getting the next iteration to take place
            _results = search(_dirContext, _compositeName, _searchString, _controls);
            if (log.isInfoEnabled())
                log.info(_requestID + " Search successfull with new ldap context");
        	
        }
        
        private boolean checkForMoreVirtualPages() throws NamingException, IOException, ConnectorException{
        	
        	if (log.isDebugEnabled()){
        		log.debug(_requestID + " Within checkForMoreVirtualPages()");
        	}
        	
        	boolean hasMore = false;
        	
        	// The VLV state comes from the response controls of the last search on _dirContext.
        	// This must therefore run after that search and before any other operation on the
        	// context.
        	Control[] controls = _dirContext.getResponseControls();
        	
        	if (null != controls) {
        		for (int i = 0; i < controls.length; i++) {
        			if (controls[i] instanceof VirtualListViewResponseControl) {
        				VirtualListViewResponseControl vlvrc = (VirtualListViewResponseControl) controls[i];
        				if (vlvrc.getResultCode() == 0) {
        					_lastContextID = vlvrc.getContextID();
        					_lastListSize = vlvrc.getListSize();
        					_lastTargetOffset = vlvrc.getTargetOffset();
        					
        					if (log.isInfoEnabled()){
        						log.info(_requestID + " VLVR settings: "+ " _lastListSize: '" + _lastListSize +
        								"' _lastTargetOffset: '" + _lastTargetOffset +
        								"' currentPosition: '" + _currentPosition  +
        								" ldapContextId: '" + _lastContextID + "'");
        					}
        				}
        				else {        					
        					// On a non-zero result code the values from the previous response are
        					// kept, so the position check below uses the last list size that was
        					// reported.
        					if (log.isErrorEnabled()){
        						log.error(_requestID + " VirtualListView returned a non zero  result."+ vlvrc.getResultCode());
        					}
        				}        				
        				// Only the first VLV response control is read.
        				break;
        			}
        		}        		 
        		// _currentPosition starts at 1 and _lastListSize at 0, so no block is requested
        		// until a VLV response has reported a list size. For example, with a list size of
        		// 250 and a position of 101, the next request targets offset 101. When the
        		// response carried no controls, this check is never reached and false is returned.
        		if (_currentPosition <= _lastListSize) {
        			_requestedTargetOffset = _currentPosition;
        			if (log.isInfoEnabled()){
        				log.info(_requestID + " Fetching another block (using vlv).  offset: " + _requestedTargetOffset);
        			}
        			// The new request controls must be set before the search, because they apply
        			// to the next request made on the context.
        			Control[] reqControls = getRequestControls(getVlvControl());
        			_dirContext.setRequestControls(reqControls);
        			if (log.isDebugEnabled()){
        				log.debug(_requestID + " Retrieving next vlv of results");        	
        			}
        			_results = null;
                    _results = search(_dirContext, _compositeName, _searchString, _controls);
        			if (null != _results) {
        				hasMore = hasMore(_results);
        				if (hasMore){
        					if (log.isDebugEnabled()){
        						log.debug(_requestID + " Retrieved next vlv of results");
        					}
        				}
        			} 
        			else {
        				hasMore = false;        				
        				if (log.isDebugEnabled()){
        					log.debug(_requestID + " No more vlv of results");
        				}
        			}					
        		}
        	} 

        	if (log.isDebugEnabled()){
        		log.debug(_requestID + " Exiting checkForMoreVirtualPages()");
        	}
        	return hasMore;
        }
        
        @Override
        public ResourceObject next() {
            // next() does not advance the search. It only returns the object held in _rObject,
            // which stays unchanged until it is reassigned.
            return _rObject;
        }

        @Override
        public void close() {
            closeEnumeration(_results);
            _results = null;
        }

       public String getPrimaryGroupSearchDn() {
            return _primaryGroupSearchDn;
        }

        public void setPrimaryGroupSearchDn(String primaryGroupSearchDn) {
            this._primaryGroupSearchDn = primaryGroupSearchDn;
        }

        public String[] getGroupMembershipSearchDN() {
            return _groupMembershipSearchDN;
        }

        public void setGroupMembershipSearchDN(String groupMembershipSearchDN) {
            // A null or empty value leaves the current DNs unchanged. The value is split on ";"
            // without trimming. For example, "ou=a;ou=b" gives two DNs, and "ou=a; ou=b" keeps a
            // leading space on the second.
            if (Util.isNotNullOrEmpty(groupMembershipSearchDN)) {
                String[] membershipDNArray = groupMembershipSearchDN.split(";");
                this._groupMembershipSearchDN = membershipDNArray;
            }
        }

        public void setGroupMembershipSearchDNs(Set<String> groupMembershipSearchDN) {
            // A null set leaves the current DNs unchanged. The array order follows the set's
            // iteration order.
            if (null != groupMembershipSearchDN) {
                this._groupMembershipSearchDN = groupMembershipSearchDN.toArray(
                        new String[groupMembershipSearchDN.size()]);
            }
        }

        public String getGroupMembershipSearchFilter() {
            return _groupMembershipSearchFilter;
        }

        public void setGroupMembershipSearchFilter(String groupMembershipSearchFilter) {
            this._groupMembershipSearchFilter = groupMembershipSearchFilter;
        }


        public boolean isPreloadGroupMembershipEnabled() {
            return _preloadGroupMembershipEnabled;
        }

        public void setPreloadGroupMembershipEnabled(boolean preloadGroupMembershipDomains) {
            this._preloadGroupMembershipEnabled = preloadGroupMembershipDomains;
        }

        public Map<String, String> get_multiGroupMembershipSearchFilter() {
            return _multiGroupMembershipSearchFilter;
        }

        public void set_multiGroupMembershipSearchFilter(Map<String, String> _multiGroupMembershipSearchFilter) {
            this._multiGroupMembershipSearchFilter = _multiGroupMembershipSearchFilter;
        }


        public Map<String, List<String>> get_multiGroupMembershipSearchDN() {
            return _multiGroupMembershipSearchDN;
        }

        public void set_multiGroupMembershipSearchDN(Map<String, List<String>> _multiGroupMembershipSearchDN) {
            this._multiGroupMembershipSearchDN = _multiGroupMembershipSearchDN;
        }

        public SearchDNConfig getSearchDNConfig() {
            return _searchDNConfig;
        }

        public void setSearchDNConfig(SearchDNConfig searchDNConfig) {
            this._searchDNConfig = searchDNConfig;
        }

    }

    /**
      * Visitor to build the string search filter for objects that match attributes of the account
      */
     protected static class LDAPSearchFilterVisitor extends Filter.BaseFilterVisitor {
         private StringBuilder sb;

         public LDAPSearchFilterVisitor() {
             this.sb = new StringBuilder();
         }

         public String getStringValue() {
             return this.sb.toString();
         }

         public void visitAnd(Filter.CompositeFilter filter) throws GeneralException {
             visitComposite(filter, '&');
         }

         public void visitOr(Filter.CompositeFilter filter) throws GeneralException {
             visitComposite(filter, '|');
         }

         public void visitNot(Filter.CompositeFilter filter) throws GeneralException {
             visitComposite(filter, '!');
         }

         /**
          * Filters are written in prefix form, so and(eq(a,1), eq(b,2)) becomes "(&(a=1)(b=2))". A
          * not with several children puts all of them under one "!".
          */
         private void visitComposite(Filter.CompositeFilter filter, char op) throws GeneralException {
             sb.append('(').append(op);
             for (Filter f : filter.getChildren()) {
                 f.accept(this);
             }
             sb.append(')');
         }

         public void visitEQ(Filter.LeafFilter filter) {
             visitComparison(filter, "=");
         }

         public void visitNE(Filter.LeafFilter filter) {
             // Not-equal is written as a negated equality, for example "(!(a=1))".
             sb.append("(!");
             visitComparison(filter, "=");
             sb.append(')');
         }

         public void visitLT(Filter.LeafFilter filter) {
             visitComparison(filter, "<");
         }

         public void visitGT(Filter.LeafFilter filter) {
             visitComparison(filter, ">");
         }

         public void visitLE(Filter.LeafFilter filter) {
             visitComparison(filter, "<=");
         }

         public void visitGE(Filter.LeafFilter filter) {
             visitComparison(filter, ">=");
         }

         private void visitComparison(Filter.LeafFilter filter, String op) {
             // TODO: is more escaping required here
             String property = filter.getProperty();
             Object val = filter.getValue();
             // The value is written through its string form as it is. A null value is written as
             // "null".
             sb.append('(').append(property).append(op).append(val).append(')');
         }

         public void visitIn(Filter.LeafFilter filter) throws GeneralException {
             visitContainmentFilter(filter);
         }

         public void visitContainsAll(Filter.LeafFilter filter) throws GeneralException {
             visitContainmentFilter(filter);
         }

         private void visitContainmentFilter(Filter.LeafFilter filter) throws GeneralException {
             String property = filter.getProperty();
             Object val = filter.getValue();
             // Only Iterables and object arrays are accepted. A primitive array such as int[] is
             // not an Object[] and is rejected.
             if (!(val instanceof Iterable) && !(val instanceof Object[])) {
                 throw new GeneralException(" An 'in' filter must have an array or collection value.");
             }
             List<Filter> filters = new ArrayList<Filter>();
             if (val instanceof Iterable) {
                 for (Object current : (Iterable) val) {
                     filters.add( Filter.eq(property, current) );
                 }
             } else if(val instanceof Object[]) {
                 for (Object current : (Object[]) val) {
                     filters.add( Filter.eq(property, current) );
                 }
             }
             // IN joins the equalities with OR, and ContainsAll joins them with AND. For example,
             // in("cn", ["x","y"]) gives "(|(cn=x)(cn=y))". An empty collection gives "(|)" or
             // "(&)".
             if (Filter.LogicalOperation.IN.equals(filter.getOperation())) {
                 //Build an or filter from this
                 Filter.or(filters).accept(this);
             } else {
                 //Build an and filter from this
                 Filter.and(filters).accept(this);
             }
         }

         public void visitLike(Filter.LeafFilter filter) {
             String property = filter.getProperty();
             Object val = filter.getValue();
             sb.append('(').append(property).append("=");
             // The value must not be null, since toString is called on it. The match mode decides
             // where the "*" wildcards are placed.
             sb.append(filter.getMatchModeString(val.toString(), "*")).append(')');
         }

         public void visitNotNull(Filter.LeafFilter filter) {
             // "(attr=*)" is an LDAP presence test, and isNull writes its negation.
             sb.append('(').append(filter.getProperty()).append("=*)");
         }

         public void visitIsNull(Filter.LeafFilter filter) {
             sb.append("(!(").append(filter.getProperty()).append("=*))");
         }

     }
         
     /**
      * An iterator on the delta result set.
      */
     public class ChangeLogIterator extends AbstractObjectIterator<ResourceObject> {

         /**
          * The underlying iterator on LDAPIterator
          */
         LDAPIterator _ldapIterator;
         
         /**
          * The iterator options
          */
         Map<String,Object> _options;
        
         /**
          * Filter that should be applied to objects returned by the iterator.
          */
         Filter _filter;

         /**
          * The underlying iterator on the search results
          */
         NamingEnumeration<SearchResult> _results;        

         /**
          * String holding the highest change number fetched during aggregation.
          */
         String _highestChangeNumber;

         /**
          * - Map of all objects that have changed since the last target
          *   change number.  This is used to handle the case where an object has
          *   been modified multiple times since the last targetChangeNumber.  That's why it's implemented as a Map.
          */
          public Map<String, String> _changedObjMap;

          /**
           * Fixed constants 
           */
          private static final String CHANGETYPE_ADD = "Add";
          private static final String CHANGETYPE_MODIFY = "Modify";
          private static final String CHANGETYPE_DELETE = "Delete";
          private static final String SUNONE_DELETED_ENTRY_ATTRS = "deletedentryattrs";

          
          private static final String ATTR_TARGETDN = "targetDN";
          private static final String ATTR_CHANGETYPE = "changeType";
          private static final String ATTR_CHANGENUMBER = "changeNumber";

          /**
           *  List of Search OU's.
           */
          private List<SearchOU> _searchOUList;


          private class SearchOU {

              /** Saves search base dn to be used for searching changes in that ou **/
              public String _baseDN;

              /** To store search controls for search **/
              public SearchControls _searchCtls;

              /**
               * Search filter string
               */
              public String _searchFilter;

              public SearchOU(String baseDN, SearchControls searchCtls, String searchFilter) {
                  this._baseDN = baseDN;
                  this._searchCtls = searchCtls;
                  this._searchFilter = searchFilter;
              }
          }


         public ChangeLogIterator(Schema schema, LdapContext ctx, Filter filter, Map<String,Object> ops) {
                 super(schema);
                   _ldapIterator = new LDAPIterator(schema, ctx, filter, ops);
                 // An empty string means no change number has been read yet. init() either
                 // replaces it or throws.
                 _highestChangeNumber = "";
                 _changedObjMap = new HashMap<String, String> ();
                 _searchOUList = new ArrayList<SearchOU>();
         }
         
         /**
          * Reads the current and the saved change numbers, collects the
          * search OUs from the LDAPIterator's container iterators and
          * initializes the LDAPIterator for change log delta aggregation.
          */                 
         public void init() throws ConnectorException {
        	 
                 if (log.isDebugEnabled()){
                    log.debug(_requestID + " Within ChangeLogIterator.init()");
                 }

                 try {
                       // First ask for the last changeid
                       _highestChangeNumber = getHighestChangeNumber("lastchangenumber");

                         // Both the server's current last change number and the saved one must be
                         // non-empty. If either is missing, delta aggregation ends with a
                         // ConnectorException.
                         if(Util.isNullOrEmpty(_highestChangeNumber)) {
                                throw new ConnectorException("ldap_error_message_could_not_retrieve_lastchangenumber", null, null);
                     }
                         if (log.isDebugEnabled()){
                              log.debug(_requestID + " current changeNumber:" + _highestChangeNumber);
                         }
                       String savedChangeNumber = readLastChangeNumber(_schema);
                       
                       if(Util.isNullOrEmpty(savedChangeNumber)) {
                             throw new ConnectorException("ldap_error_message_could_not_found_saved_change_number", null, null);
                     }                       
                       if (log.isDebugEnabled()){
                              log.debug(_requestID + " Prior savedChangeNumber: " + savedChangeNumber);
                       }
                       if (log.isDebugEnabled()){
                              log.debug(_requestID + " Retrieved savedChangeNumber: "+savedChangeNumber+" from application map");
                       }
                       
                       // init(null) builds the container iterators whose base DN, controls and
                       // filter are copied into search OUs below.
                       _ldapIterator.init(null);
                       
                       // Take the search OUs from the LDAPIterator's container
                       // iterators, then drop those iterators.
                       if (_ldapIterator._iterators != null && !grpAggrInTwoPhaseDelta) {

                           // Without two-phase group aggregation, each container's own base DN,
                           // controls and filter become one search OU.
                           for(ContainerIterator cIter : _ldapIterator._iterators) {
                               _searchOUList.add(new SearchOU(cIter._baseDn, cIter._controls, cIter._searchString));
                           }
                           // The container iterators are cleared once their scope is copied, so
                           // the LDAPIterator keeps none of them.
                           _ldapIterator._iterators.clear();

                       } else if (grpAggrInTwoPhaseDelta) {

                           // Use the group membership scope (DN, filter) of the object type where one is set,
                           // otherwise the container's base dn with the default filter.
                           for(ContainerIterator cIter : _ldapIterator._iterators) {
                               String objectType = cIter.getSchema().getObjectType();
                               // The base DN with the default filter is used when the object type
                               // is empty or has no membership DNs mapped to it.
                               if (Util.isNullOrEmpty(objectType) || Util.isEmpty(cIter.get_multiGroupMembershipSearchDN()) || Util.isEmpty(cIter.get_multiGroupMembershipSearchDN().get(objectType)) ) {
                                   _searchOUList.add(new SearchOU(cIter._baseDn, cIter._controls,
                                           buildDefaultFilterString(cIter.getSchema().getNativeObjectType())));
                               } else {
                                   if (log.isInfoEnabled()) {
                                       log.info("Populating _searchOUList from account scope for object type " +
                                               objectType + "for base dn :" + cIter._baseDn);
                                   }
                                   // For example, for object type "group" with membership DNs
                                   // ["ou=g1","ou=g2"] and no filter for that type, two search OUs
                                   // are added, both with the default filter of the schema's
                                   // native object type.
                                   for(String groupMembershipDn : cIter.get_multiGroupMembershipSearchDN().get(objectType)) {
                                       // A missing filter map, or a null or empty filter for the
                                       // type, falls back to the default filter.
                                       if (Util.isEmpty(cIter.get_multiGroupMembershipSearchFilter()) || !Util.isNotNullOrEmpty( cIter.get_multiGroupMembershipSearchFilter().get(objectType)) ) {
                                           _searchOUList.add(new SearchOU(groupMembershipDn, cIter._controls,
                                                   buildDefaultFilterString(cIter.getSchema().getNativeObjectType())));
                                       } else {
                                           _searchOUList.add(new SearchOU(groupMembershipDn, cIter._controls,
                                                   cIter.get_multiGroupMembershipSearchFilter().get(objectType)));
                                       }
                                   }

                               }
                           }

                           _ldapIterator._iterators.clear();
                       }
                       // The delta range runs from the saved change number up to the current one
                       // read above.
                       _ldapIterator.initAsDeltaAggregator(null, savedChangeNumber, _highestChangeNumber, DeltaIterationMode.CHANGE_LOG);
                 }catch (ConnectorException e){
                     if (log.isErrorEnabled()){
                         log.error(_requestID + " DeltaAggregation failed during creating iterators : ", e);
                     }
                     // ConnectorExceptions are rethrown unchanged, so their message keys are kept.
                     throw e;
                 } catch (Exception e) {
                         if (log.isErrorEnabled()){
                                    log.error(_requestID + " DeltaAggregation failed during creating iterators : ", e);
                         }
                         // Other exceptions are wrapped. The message is the key with the cause's
                         // message appended directly, with no separator.
                         ConnectorException ex = new ConnectorException("ldap_error_message_delta_aggregation_failed" + e.getMessage(), null, e);
                         throw ex;
                 }

                 if (log.isDebugEnabled()){
                        log.debug(_requestID + " Exiting ChangeLogIterator.init()");
                 }

    }


         /**
          * Builds the changed object for a change log entry, or returns
          * null if it was already fetched or cannot be retrieved.
          */
         protected ResourceObject getDeltaObject(SearchResult sr) {
                 boolean isDeleted = false;

                 if (log.isDebugEnabled()){
                     log.debug(_requestID + " Within ChangeIterator.getDeltaObject()");
                 }

                 ResourceObject ro = null;
                 try {
                         String type = _schema.getObjectType();

                         String targetDN = null;
                         String changeType = null;
                         String sChangeNumber = null;

                         if (null != sr) {
                                 Map<String, Object> ops = new HashMap<String, Object>();
                                 Attributes changeAttrs = sr.getAttributes();
                                 targetDN = getSingleLDAPAttrValue(changeAttrs, ATTR_TARGETDN);
                                 changeType = getSingleLDAPAttrValue(changeAttrs, ATTR_CHANGETYPE);
                                 sChangeNumber = getSingleLDAPAttrValue(changeAttrs, ATTR_CHANGENUMBER);                                   
                                 Util.atoi(sChangeNumber);
                                 
                                 if (log.isDebugEnabled()){
                                         log.debug(_requestID + " Found targetDN: " + targetDN + " changeType: "+changeType+ " changeNumber: "+sChangeNumber +" objectclass: " + "<unknown>");
                                 }
                                 
                                 // Change entries missing a target DN or a change type yield null.
                                 if (null != targetDN && null != changeType) {
                                         if (_changedObjMap == null) {
                                                 throw new ConnectorException(_requestID + " Found changedObjMap set to null.");
                                         }

                                                 // Entries are keyed by target DN, so only the first
                                                 // change log entry seen for a DN triggers a
                                                 // retrieval. Later entries for the same DN are only
                                                 // logged while the DN stays in the map.
                                                 if (!_changedObjMap.containsKey(targetDN)) {    
                                                         // The cache holds at most 1000 DNs. The 1001st
                                                         // distinct DN clears it and starts it over at size
                                                         // 1, so a DN seen before the clear can be retrieved
                                                         // again.
                                                         if (_changedObjMap.size() >= MAX_CACHE_SIZE){
                                                                 // Dont hold on to the last map
                                                                 // clean and reuse
                                                                 if (log.isDebugEnabled()){
                                                                  log.debug(_requestID + " Clearing changes cache");
                                                                 }
                                                                 _changedObjMap.clear();
                                                         }
                                                         // The DN is recorded before retrieval is attempted,
                                                         // so a DN whose retrieval fails below is still
                                                         // skipped for its later change entries.
                                                         _changedObjMap.put(targetDN, sChangeNumber);
                                                         
                                                         if (changeType.equalsIgnoreCase(CHANGETYPE_DELETE)){
                                                                 if (log.isInfoEnabled()){
                                                                  log.info(_requestID + " Object: " + targetDN + " has been detected as deleted.  Attempting retrieve.");
                                                                 }
                                                                 isDeleted = true;
                                                         } else if (changeType.equalsIgnoreCase(CHANGETYPE_ADD) || changeType.equalsIgnoreCase(CHANGETYPE_MODIFY)) { 
                                                                 if (log.isInfoEnabled()){
                                                                  log.info(_requestID + " Object :" + targetDN + " has been detected as added or modified." + "Attempting retrieve.");
                                                                 }
                                                         }
                                                         
                                                         // Change types other than add, modify and delete are
                                                         // still retrieved, with isDeleted left false.
                                                         try {
                                                                 ro = validateNGetObject(type, targetDN, ops, isDeleted);
                                                                 /**
                                                                  * For SunOne directories take the nsUniqueId value from
                                                                  * the deleted entry attributes and set it as the uuid.
                                                                  */
                                                                 if ((ro != null) && (isDeleted) &&
                                                                         (serverType.equalsIgnoreCase("SunOne")) &&
                                                                         (changeAttrs.get(SUNONE_DELETED_ENTRY_ATTRS) != null)) {
                                                                     String deleteEntryAttrs = getSingleLDAPAttrValue(changeAttrs, SUNONE_DELETED_ENTRY_ATTRS);
                                                                     if (Util.isNotNullOrEmpty(deleteEntryAttrs)) {
                                                                         // The whole attribute text is lowercased before it
                                                                         // is split on newlines, so the uuid that is set is
                                                                         // lowercase. For example, a line "nsUniqueId: AB-12"
                                                                         // yields "ab-12". A trailing carriage return on a
                                                                         // line stays in the value.
                                                                         String[] tokens = (deleteEntryAttrs.toLowerCase()).split("\n");
                                                                         for (String token : tokens) {
                                                                             // Only the first line holding "nsuniqueid: " with
                                                                             // exactly one space is used, and every occurrence of
                                                                             // that prefix in the line is removed.
                                                                             if (token.contains("nsUniqueId".toLowerCase() + ":" + " ")) {
                                                                                 deleteEntryAttrs = token.replace("nsUniqueId".toLowerCase() + ":" + " ", "");
                                                                                 ro.setUuid(deleteEntryAttrs);
                                                                                 break;
                                                                             }
                                                                         }
                                                                     }
                                                                 }
                                                         }
                                                         // Objects that cannot be retrieved are skipped for this aggregation.
                                                         catch (Exception e) {                                                                
                                                                 // A failed retrieval is only logged at debug level.
                                                                 // ro keeps whatever value it had when the exception
                                                                 // was thrown.
                                                                 if (log.isDebugEnabled()){
                                                                         log.debug(_requestID + " Object invalid for this aggregation.  Object: " + targetDN + ".  Message:" + e.getMessage(), e);
                                                                 } 
                                                         }
                                                 } else {
                                                         if (log.isDebugEnabled()){
                                                                 log.debug(_requestID + " Already fetched object: " + targetDN);
                                                         }
                                                 }                                    
                                 } else {
                                     if (log.isErrorEnabled()){
                                         log.error(_requestID + " TargetDN or changeType found to be null");
                                     }
                                 }
                         }
                 }catch (Exception e) {
                     // Any other failure, including the null-map check above, is logged rather
                     // than thrown, and ro is returned as it stands.
                     if (log.isErrorEnabled()){
                         log.error(_requestID + " Exception occurred in " + "ChangeLogIterator.buildObject()." + "Message:" + e.getMessage(), e);
                     }
                 }
            if (log.isDebugEnabled()){
                log.debug(_requestID + " Exiting ChangeLogIterator.getDeltaObject()");
            }
            return ro;
         }
    	
    	/**
         * Return the highest retrieved changenumber in this aggregation 
         * operation. This value is used for saving lastChangeNumber into data 
         * store once aggregation run successfully.
         *
         * @return highest retrieved changenumber
         */
        public String getHighestRetrievedChangeNumber() {
        	return _highestChangeNumber;
        }
        
    	/**
    	 * Returns the changed entry as a ResourceObject if it lies within a configured scope, or a
    	 * deleted marker if it is in scope but not found. Returns null if it is out of scope or on
    	 * any error.
    	 */
    	public ResourceObject validateNGetObject(String objectType, String targetDN, Map<String, Object> options, boolean isDeleted) {
    		ResourceObject ro = null;
    		try {
    			if(log.isDebugEnabled())
         			log.debug(_requestID + " Withing ChangeLogIterator.validateNGetObject()");
    			
    			if(targetDN != null && _ldapIterator != null) {
    				boolean validateObject = false;
    				LdapName targetLdapName = new LdapName(targetDN.toLowerCase());
					boolean foundDuringValidation = false;
					for(SearchOU searchOU : _searchOUList) {
						if(log.isDebugEnabled())
	            		log.debug(_requestID + " Verifying if object: " + targetDN + " lies in scope: " + searchOU._baseDN);
						
						if(searchOU._baseDN == null)
							continue;
						
						LdapName baseDNLdapName = 
							new LdapName(searchOU._baseDN.toLowerCase());	
						
						// LdapName.startsWith matches the base DN's RDNs as a prefix counted from
						// the root end, so it holds only for entries at or under the base. Both
						// names are lowercased first so that a case difference alone never puts an
						// entry out of scope.
						if(targetLdapName.startsWith(baseDNLdapName) && searchOU._searchCtls != null) {							
							int searchScope = searchOU._searchCtls.getSearchScope();
							if(searchScope == SearchControls.OBJECT_SCOPE) {
								if(targetLdapName.equals(baseDNLdapName)) { 
									if(log.isDebugEnabled())
				            			log.debug(_requestID + " Object: " + targetDN + " is within Base scope of baseDN: " + searchOU._baseDN);
									validateObject = true;
								} 
							} else if(searchScope == SearchControls.ONELEVEL_SCOPE) {
								// Exactly one RDN deeper than the base. For example, a base of
								// size 2 admits a target of size 3 only, never the base itself or
								// a grandchild.
								if(targetLdapName.size() == baseDNLdapName.size() + 1) {
									if(log.isDebugEnabled())
				            			log.debug(_requestID + " Object: " + targetDN + " is within One level scope of baseDN: " + searchOU._baseDN);
									validateObject = true;
								} 
							} else if(searchScope == SearchControls.SUBTREE_SCOPE) {
								// Given the startsWith check above, this holds for the base entry
								// itself and for everything beneath it.
								if(targetLdapName.size() >= baseDNLdapName.size()) {
									if(log.isDebugEnabled())
				            			log.debug(_requestID + " Object: " + targetDN + " is within subtree scope of baseDN: " + searchOU._baseDN);
									validateObject = true;
								} 
							} else {
				            	if(log.isWarnEnabled())
				            		log.warn(_requestID + " No scope found for iterator with basedn: " + searchOU._baseDN);		
							}
						} else {
							continue;
						}
						
						// Deleted entries are not read back, because there is nothing left to
						// fetch. They fall through to the deleted ResourceObject built after the
						// loop, but only if some scope matched.
						if(isDeleted) {
							if(log.isDebugEnabled())
	            			log.debug(_requestID + " Object: " + targetDN + ".  Processing deleted entity.");
						} else {
							if(validateObject) {
								ro = getDeltaObject(objectType, targetDN, searchOU._searchFilter, options);
					    		if(ro != null) {
					    			if(log.isDebugEnabled())
						            	log.debug(_requestID + " Found object: " + targetDN + " in " + 
						            			searchOU._baseDN + ".  Sending it to IIQ.");	
					    			foundDuringValidation = true;
					    			// The first scope whose filter returns the entry wins, and
					    			// later scopes are not tried. If the fetch returns null, the
					    			// loop moves on to the next scope.
					    			break;
					    		} 
							} else {
								if(log.isDebugEnabled())
									log.debug(_requestID + " Object: " + targetDN + 
											" did not match scope defined for: " + baseDNLdapName);	
							}
						}
					}
					
					// validateObject stays true once any scope matched, even if a later scope did
					// not. An entry inside a scope that could not be read back through that
					// scope's filter is therefore reported as deleted. For example, an entry that
					// no longer matches the filter is reported as a delete, just as a removed
					// entry is.
					if(validateObject && !foundDuringValidation) {
						if(log.isDebugEnabled())
	            			log.debug(_requestID + " Deleted object: " + targetDN + " not found.");
						
						ro = new ResourceObject();
						ro.setIdentity(targetDN);
						ro.setDelete(true);
						ro.setObjectType(objectType);
		    			if(log.isDebugEnabled())
		        			log.debug(_requestID + " Created ResourceObject as deleted for object: " + 
		        					targetDN + ".  Sending it to IIQ.");
					}
						
    			} else {
         			if(log.isErrorEnabled())
            			log.error(_requestID + " Invalid target or invalid iterator found." +
            					"Cannot validate target.");
        		} 
    			
    			if(ro == null && log.isDebugEnabled()) {
    				log.debug(_requestID + " Object: " + targetDN + 
        					" not found within scope specified.  Skipping change object interception.");
    			} 
    			
    			if(log.isDebugEnabled())
         			log.debug(_requestID + " Exiting ChangeLogIterator.validateNGetObject()");
    			
    		} catch(Exception e) {
    			if(log.isErrorEnabled())
           			log.error(_requestID + " Error occurred while retrieving object: " + e);
    		}
    		return ro;
    	}
    	
    	protected ResourceObject getDeltaObject(String objectType, String identity, String searchString, Map<String, Object>options) throws ConnectorException { 
    		LdapContext ldapContext = null;
    		ResourceObject ro = null;
            NamingEnumeration<SearchResult> results = null;
            try {
            	if(log.isDebugEnabled())
         			log.debug(_requestID + " Within ChangeLogIterator.getDeltaObject()");
            	
                if (options == null) {
                    options = new HashMap<String, Object>();
                }

                if (identity == null) {
                    throw new ConnectorException(_requestID + " In order to fetch an object you must supply an " +
                            "identity to to the native object.");
                }
                
                if(log.isDebugEnabled())
         			log.debug(_requestID + " Retrieving " + objectType + " schema");
                
                Schema schema = getSchema();

                // Connect to LDAP
                ldapContext = connect();

                if (log.isInfoEnabled()) {
                    log.info(_requestID + " Retrieving object: " + identity);
                }

		        // Get the attribute names.
		        HashMap<String, Object> ops = new HashMap<String, Object>();
		        if (options != null) {
		            ops.putAll(options);
		        }

		        // Set on a copy so the caller's options map is never changed. Only the attribute
		        // list sees this flag; the search controls below are built from the original
		        // options.
		        ops.put("explicityIncludeObjectClass", true);
		
		        String[] attrArray = getAttrNames(objectType, ops);
		        SearchControls searchCtrls =
		                getSearchControls(objectType, options);
		        // Object scope reads just the entry named by identity. The filter then acts as a
		        // match test on that one entry: a non-matching entry gives no result and null is
		        // returned.
		        searchCtrls.setSearchScope(SearchControls.OBJECT_SCOPE);
		        searchCtrls.setReturningAttributes(attrArray);
		        Name name = getCompositeName(identity, ldapContext);
		
		        results = search(ldapContext, name, searchString, searchCtrls);
		
		        if ((results != null) && results.hasMore()) {
		            SearchResult res = results.next();
		            Attributes objAttrs = res.getAttributes();
		//          pick up fully qualified name of object
		            identity = res.getNameInNamespace();
		            if (objAttrs != null) {
		                if (objAttrs != null) {
		                	if(log.isDebugEnabled())
		             			log.debug(_requestID + " Validating object retrieved");
		                    validateType(objAttrs, schema);
		                }
		                
		                if(log.isDebugEnabled())
		         			log.debug(_requestID + " Building delta object for identity: " + identity);
		                
		                ro = buildObject(ldapContext, objAttrs,
		                        schema, identity);
		            }
		        } 
            } catch (Exception e) {
            	if (log.isErrorEnabled()) {
                    log.error(_requestID + " Error occurred while retrieving object: " + identity +
                            ".  Error: " + e.getMessage(), e);
                }
            	// A missing entry returns null, which validateNGetObject reports as deleted. Any
            	// other failure is no deletion: it is thrown, and the object is skipped.
            	if (!(e instanceof NameNotFoundException))
            		throw new ConnectorException(_requestID + " " + e);
            } finally {
                // Clean things up.
            	closeEnumeration(results);
                closeContext(ldapContext);
                closeMembershipConnection();
                ldapContext = null;
            }
            if(log.isDebugEnabled())
     			log.debug(_requestID + " Exiting ChangeLogIterator.getDeltaObject()");
    		return ro;
    	}
    	
        @Override
        public boolean hasNext() {
        	if(log.isDebugEnabled())
     			log.debug(_requestID + " Within ChangeIterator.hasNext()");
        	 
        	// This local map hides the _options field. It is only filled from the wrapped
        	// iterator's options to pass to saveLastChangeNumber.
        	Map<String, Object> _options = new HashMap<String, Object>();
        	boolean hasMore = _ldapIterator.hasNext();
        	
        	if(_ldapIterator != null && !Util.isEmpty(_ldapIterator._options))
        			_options.putAll(_ldapIterator._options);
        	
        	// Save LastChangeNumber once done with all objects.
        	if(!hasMore) {
        		try {
               		if(log.isDebugEnabled())
                 		log.debug(_requestID + " deltaAggregation completed.");
               		
               		if(log.isDebugEnabled())
                		log.debug(_requestID + " Using changenumber before aggregation started: " + 
                    			_highestChangeNumber);

				    saveLastChangeNumber(_schema, true, _highestChangeNumber, _options);
        		} catch (Exception e) {
        			if(log.isErrorEnabled())
        				log.error(_requestID + " Could not save lastChangeNumber into application object." +
        						"  Error: " + e.getMessage(), e);
        			}
        	} else {
        		if(log.isDebugEnabled())
         			log.debug(_requestID + " HasMore objects to retrieve");
        	}
        	
        	if(log.isDebugEnabled())
         			log.debug(_requestID + " Exiting ChangeIterator.hasNext()");
            return hasMore;
        }
        
        @Override
        public Object next() {
        	ResourceObject ro = null;
        	try {
        		ro = _ldapIterator.next();
    		} catch (Exception e) {
    			// NoSuchElementException is swallowed and null is returned. Any other failure is
    			// rethrown unchecked so the caller stops iterating.
    			if(!(e instanceof NoSuchElementException)) {
	    			if (log.isErrorEnabled()) {
	        			log.error(_requestID + " Exception occurred while in ChangelogIterator.next()." + 
	        					"  Error:" + e.getMessage());
	        		}
	        		throw new RuntimeException(e);
    			}
			}
            return ro;
        }
        
        @Override
        public void close() {
        	_ldapIterator.close();
        }
    }
	
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws ConnectorException {
        LoggerUtil.setOperation("Provisioning");
        ProvisioningResult connectionResult = null;
        if (log.isDebugEnabled())
            log.debug("requestID " + _requestID + " serverType " + serverType + " Within provision()");

        // if no plan exit
        if (plan == null) {
            throw new ConnectorException(_requestID + " No plan found for requested operation");
        }

        // Try to log the provisioning plan if info is enabled
        if (log.isInfoEnabled()) {
            // Throwable is caught so that a plan which cannot be serialized for the log never
            // stops provisioning.
            try {
                log.info("provisioning plan: \n" + logPlan(plan).toXml());
            } catch (Throwable t) {
                // Consume exception since we don't want this to kill the request
                log.error("Unable to serialize plan");
            }
        }

        // Okay we have a plan, let's cycle through and apply it
        List<AbstractRequest> requests = plan.getAllRequests();

        // If requests is null then we are in trouble
        if (requests == null) {
            throw new ConnectorException(_requestID + " No account request found for operation");
        }

        // Set up stuff for the account requests
        try {
            // Create the context.
            ldapCtx = connect();
            // Without a context no request can run. The exception is caught below and turned into
            // a failed overall result.
            if (ldapCtx == null)
                throw new ConnectorException(_requestID + " Failed to connect to directory server");
            if (log.isInfoEnabled())
                log.info(_requestID + " Established connection with the directory server");
           

            // Iterate over the various requests
            for (AbstractRequest req : requests) {
                
                ProvisioningResult result = null;
                String errorMsg;

                try {                    
                    if (log.isInfoEnabled()) {
                        // Set private variable initializing this to be a provisioning call
                        _isProvisioningReq = true;
                        log.info(_requestID + " Handling provisioning request with id: " + req.getNativeIdentity() +
                                " and request trackingid:" + req.getTrackingId());
                    } 

                    // Determine object type
                    if (Util.isNotNullOrEmpty(req.getType())) {
                        LoggerUtil.setObjectType(req.getType());
                    } else {
                        if (req instanceof AccountRequest) {
                            LoggerUtil.setObjectType("account");
                        } else {
                            LoggerUtil.setObjectType("group");
                        }
                    }

                    // Determine the operation; a missing operation is treated as a modify.
                    ObjectOperation op = req.getOp();
                    if (op == ObjectOperation.Create) {
                        LoggerUtil.setOperation(ObjectOperation.Create.toString());
                        result = create(req);
                    } else if ((op == null) || (op == ObjectOperation.Modify)) {
                        LoggerUtil.setOperation(ObjectOperation.Modify.toString());
                        result = modify(req);
                    } else if (op == ObjectOperation.Enable) {
                        LoggerUtil.setOperation(ObjectOperation.Enable.toString());
                        result = enableObject(req);
                    } else if (op == ObjectOperation.Disable) {
                        LoggerUtil.setOperation(ObjectOperation.Disable.toString());
                        result = disableObject(req);
                    } else if (op == ObjectOperation.Unlock) {
                        String type = req.getType();
                        Schema schema = getSchema(req, type);
                        // Unlock is allowed only when the request's schema is the account schema.
                        // Any other type fails just this request.
                        if ("account".equals(schema.getObjectType())) {
                            LoggerUtil.setOperation(ObjectOperation.Unlock.toString());
                            result = unlockAccount(req);
                        } else {
                            throw new ConnectorException(_requestID + " Unlock operation not supported for groups");
                        }
                    } else if (op == ObjectOperation.Delete) {
                        LoggerUtil.setOperation(ObjectOperation.Delete.toString());
                        result = delete(req);
                    } else {
                        throw new ConnectorException(_requestID + " Cannot determine LDAP action for object request");
                    }

                    // For a failed result, check the errors until one asks for a retry.
                    if (result != null) {
                        if (result.getStatus() == "failed") {
                            List<Message> errors = result.getErrors();
                            // Errors are checked in order until shouldRetry accepts one, so at
                            // most one error decides the retry.
                            for (Message msg : errors) {
                                errorMsg = msg.getMessage();
                                if (shouldRetry(null, errorMsg, result))
                                    break;
                            }
                        }
                    }

                    // Log the results as well so that we can figure out
                    // what happened with it.
                    logResultStatus(result, req, op);

                    req.setResult(result);
                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Completed request with id:" + req.getTrackingId());
                        log.info(_requestID + " provision result status: \n" + result.toXml());
                        if (result.getObject() != null) {
                            log.info(_requestID + " provision result Resource Object: \n" + result.getObject().toXml());
                        }
                        _isProvisioningReq = false;
                    }
                } catch (Throwable t) {
                    // Build a result holding the error.
                    result = new ProvisioningResult();
                    result.addError(t);
                    errorMsg = t.getMessage();
                    shouldRetry(null, errorMsg, result);
                   
                    // attach the errors to the request as well
                    req.setResult(result);

                }

                // Only the result of the last request processed is kept. That result becomes the
                // plan's result, while each request keeps its own.
                connectionResult = result;
            } // end request processing loop
        } catch (Exception e) {
            // Reached when connecting fails or the loop itself throws. The plan then gets a single
            // failed result.
            connectionResult = new ProvisioningResult();
            connectionResult.setStatus("failed");
            connectionResult.addError(e.getMessage());
            if (log.isErrorEnabled()) {
                log.error(_requestID + " " + e.getMessage(), e);
            }
            shouldRetry(null, e.getMessage(), connectionResult);
        } finally {
            // Close the context.
            try {
                // The shared context is closed and cleared on every exit, so a later call never
                // reuses a closed connection.
                if (null != ldapCtx)
                    ldapCtx.close();
                ldapCtx = null;
            } catch (NamingException e) {
                log.error(_requestID + " Failed to close LDAP connection context." + "Message:" + e.getMessage(), e);
            }
        }

        plan.setResult(connectionResult);
        
        if (log.isDebugEnabled())
            log.debug(_requestID + " Exiting provision()");
        return connectionResult;
    }

    /**
     * Logs the result of the provisioning request.
     * 
     * @param result
     *            The result of provisioning the request.
     * @param req
     *            The request that was provisioned.
     * @param op
     *            The operation that was attempted.
     */
    private void logResultStatus(ProvisioningResult result, AbstractRequest req, ObjectOperation op) {
        // Logging only. Any exception is swallowed so reporting a status can never fail a request.
        try {
            String id = req.getNativeIdentity();
            if (result != null) {
                if (result.getStatus() == "failed") {
                    if (log.isErrorEnabled()) {
                        log.error(_requestID + " Failed to " + op + " " + id);
                    }
                } else if (result.getStatus() == "committed") {
                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Completed " + op + " operation for object :" + id);
                    }
                } else if (result.getStatus() == "retry") {
                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Retry " + op + " operation for object :" + id);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn(_requestID + " Cannot determine completion of " + op + " operation for object:" + id +
                                ".Result status:" + result.getStatus());
                    }
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error(_requestID + " Result status of operation " + op + " on object: " + id + 
                            " was found null.Cannot determine status of operation.");
                }
            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                // Log the error and move on
                log.error(_requestID + " Could not validate Provisioning result.");
            }
        }
    }
	
	/**
	 * Creates a directory entry from the request: builds the attributes, binds the entry, then
	 * provisions group memberships, enabling and RACF default-group connections, and returns the
	 * stored object. Errors are reported in the result, never thrown.
	 */
	@SuppressWarnings("unchecked")
	protected ProvisioningResult create(AbstractRequest req) {

		if(log.isDebugEnabled())
			log.debug("requestID "+_requestID +" Within create");

		String objectId = "";
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		
		String type = req.getType();
		// Set on every create and never reset in this method, so it stays true for later calls on
		// this instance.
		isRACFescape=true;
		
		try {

			objectId = req.getNativeIdentity();
			
			// Escaping happens before the empty-id check and is written back to the request, so
			// everything later, including the bind, uses the escaped DN.
			String escapees = getStringAttribute("charsToEscapeInDN");
			String escapeLead = getStringAttribute("charsToEscapeAtStartInDN");
			String escapeTrail = getStringAttribute("charsToEscapeAtEndInDN");
			if(Util.isNotNullOrEmpty(escapees)){
				objectId =getEscapedDN(objectId, escapees, escapeLead, escapeTrail);
				req.setNativeIdentity(objectId);
			}

			if (Util.isNullOrEmpty(objectId)) {

				throw new ConnectorException(_requestID
						+ " No object id specified for provisioning request."
						+ "Cannot proceed with request.");

			}

			if (log.isInfoEnabled())
				log.info(_requestID + " Adding object :" + objectId);

			List<AttributeRequest> attrRequests = req.getAttributeRequests();

			Attributes attrs = null;

			if (attrRequests == null) {

				throw new ConnectorException(_requestID
						+ " No attributerequests found for object."
						+ "Cannot proceed with operation.");

			}

			if (log.isDebugEnabled())
				log.debug(_requestID + " Retrieved attribute requests for object.");

			Schema schema = getSchema(req, type);

			String idAttr = "";

			String grpMembershipAttr = "";
			String groupEntitlementAttr = "";
			String racfDefaultGroup="";
			String racfAccountOwner="";
			ProvisioningPlan.AttributeRequest racfDefaultGroupAttrreq = null;

			Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementAttrs4Groups = null;
			Hashtable<String, ProvisioningPlan.AttributeRequest> nisNetGroupEntitlements = null;
			Hashtable<String, ProvisioningPlan.AttributeRequest> posixGroupEntitlements = null;
			HashMap<String, Hashtable<String, ProvisioningPlan.AttributeRequest>> entitlementAttrsMap = null;
			List<AttributeRequest> connectionAttrReqs = null;
			List<String> entitlementList = getApplication().getEntitlementAttributeNames();
			List<Schema> grpSchemas = getApplication().getGroupSchemas();
			List<String> objectTypeList = new ArrayList<String>();
			boolean isMultigrp = false;
			boolean setGroupAsConnectionOwner = getBooleanAttribute("setGroupAsConnectionOwner");
			// The presence of LDAPApplicationVersion turns on multi-group mode. The group types
			// come from the group schemas, plus the legacy posix and nis types when the old-config
			// flags are set.
			if(getAttribute("LDAPApplicationVersion") != null){
				isMultigrp = true;

				for(Schema s : grpSchemas){
					objectTypeList.add(s.getObjectType());
				}
				if(isPosixEnabledInOldConfig) {
					if(!objectTypeList.contains("posixgroup"))
						objectTypeList.add("posixgroup");
				}	
				if(isNisNetEnabledInOldConfig) {
					if(!objectTypeList.contains("nisNetgroup"))
						objectTypeList.add("nisNetgroup");
				}
			}

			if (schema != null) {
				idAttr = schema.getIdentityAttribute();
				if ("account".equals(schema.getObjectType())) {
					if(getApplication()!= null && getApplication().getGroupSchema()!= null) {
						grpMembershipAttr = getApplication().getGroupSchema().getStringAttributeValue("groupMemberAttribute");
						if(Util.isNullOrEmpty(grpMembershipAttr))
							grpMembershipAttr = getStringAttribute("groupMemberAttribute");
					}
					if (Util.isNullOrEmpty(grpMembershipAttr)) {
						if (log.isWarnEnabled())
							log.warn(_requestID + " No group membership attribute has been specified.");
					}
					
					groupEntitlementAttr = getStringAttribute("groupEntitlementAttr");
					if (null == groupEntitlementAttr) {
						if (log.isWarnEnabled())
							log.warn(_requestID + " No group entitlement attribute has been specified.");
					}
				}

			} else if (result != null) {

				if (log.isErrorEnabled())
					log.error(_requestID + " No schema found for account object type.");

				result.setStatus("failed");
				result.addError("No schema found for account object type.");

				return result;
			}
			
			String nativeObjectType = schema.getNativeObjectType();
			if(null == nativeObjectType) {
				throw new ConnectorException(_requestID + " Cannot provision object: " + objectId + ".  No nativeObjectType found in app schema.");
			}

			Map<String,List<String>> multiValuedAttributes=new HashMap<String,List<String>>();

			// Loop through the attribute requests...
			for (AttributeRequest attrRequest : attrRequests) {

				String attrName = attrRequest.getName();
				Object attrVal = attrRequest.getValue();
				

				if (log.isDebugEnabled())
					log.debug(_requestID + " user attribute:" + attrRequest.getName());

				// The identity attribute is carried by the DN, so it is never added to the entry's
				// attributes. idAttr takes the request's spelling of the name.
				if (attrName.equalsIgnoreCase(idAttr)) {

					idAttr = attrName;
					if (log.isDebugEnabled())
						log.debug(_requestID + " Found " + attrName
								+ ", the identifier attribute."
								+ "  Skipping attribute.");
					continue;
				} 
				// In multi-group mode, entitlements are grouped per schema object type. One table
				// per type is kept in entitlementAttrsMap and used after the bind.
				if(isMultigrp && entitlementList.contains(attrName)){
					String schemaObjectType = getApplication().getAccountSchema().getAttributeDefinition(attrName).getSchemaObjectType();
					boolean skipObjectTypeListCheck = false;
					if(Util.isNullOrEmpty(schemaObjectType)){
						// Legacy posixgroups and nisnetgroups attributes have no schema object
						// type. They are mapped to their group types here and accepted without the
						// object type list check.
						if(isPosixEnabledInOldConfig && attrName.equals("posixgroups")) {
							skipObjectTypeListCheck = true;
							schemaObjectType = "posixgroup";
						}else if(isNisNetEnabledInOldConfig && attrName.equals("nisnetgroups")){
							skipObjectTypeListCheck = true;
							schemaObjectType = "nisNetgroup";
						}
					}
					if(!Util.isNullOrEmpty(schemaObjectType) && (objectTypeList.contains(schemaObjectType) || skipObjectTypeListCheck)){
						if(entitlementAttrsMap == null) {
							entitlementAttrsMap = new HashMap<String, Hashtable<String,ProvisioningPlan.AttributeRequest>>();
						}
						if(entitlementAttrsMap.containsKey(schemaObjectType))
							entitlementAttrs4Groups = entitlementAttrsMap.get(schemaObjectType);
						if(entitlementAttrs4Groups == null)
							entitlementAttrs4Groups = new Hashtable<String, ProvisioningPlan.AttributeRequest>();

						insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);
						entitlementAttrsMap.put(schemaObjectType, entitlementAttrs4Groups);
						// Reset so these per-type tables never leak into the single-group
						// variable. The RACF default-group checks, the default-group connection
						// update and the single-group membership step below all read that
						// variable.
						entitlementAttrs4Groups = null;
						continue;
					}
				} 
				if (attrName.equalsIgnoreCase(groupEntitlementAttr)) {

					if (log.isDebugEnabled())
						log.debug(_requestID + " Found group entitlement attribute: "
								+ attrName);

					if (entitlementAttrs4Groups == null)
						entitlementAttrs4Groups = new Hashtable<String, ProvisioningPlan.AttributeRequest>();

					insertGroupEntitlements(entitlementAttrs4Groups, attrRequest,
							attrName, attrVal);
					continue;

				}
				if (attrName.toLowerCase().startsWith("connection_")) {

					if (log.isDebugEnabled())
						log.debug("Found connection attribute:" + attrName);

					if (connectionAttrReqs == null)
						connectionAttrReqs = new ArrayList<AttributeRequest>();
					
					// With setGroupAsConnectionOwner on, a requested connection owner is dropped.
					// connectionAttrReqs has still been created, even if it ends up empty.
					if(setGroupAsConnectionOwner && attrName.equalsIgnoreCase("connection_racfconnectowner")) {
						continue;
					}

					connectionAttrReqs.add(attrRequest);
					continue;

				}
				// No continue here or for racfOwner: both values are remembered and still written
				// as ordinary attributes further down.
				if(attrName.equalsIgnoreCase("racfDefaultGroup")) {
					if (log.isDebugEnabled())
						log.debug("Found :" + attrName + "=" +attrVal);
					
					racfDefaultGroup = (String) attrVal;
					racfDefaultGroupAttrreq = attrRequest;
			    }
				if(attrName.equalsIgnoreCase("racfOwner")) {
					if (log.isDebugEnabled())
						log.debug(_requestID + " Found :" + attrName + " = " +attrVal);
					
					racfAccountOwner = (String) attrVal;
					
			    }
				if(attrName.equalsIgnoreCase("posixgroups")) {
					if (log.isDebugEnabled())
						log.debug(_requestID  + " Found posixgroup entitlement attribute: " + attrName);
					
					if(posixGroupEntitlements==null)
						posixGroupEntitlements = new Hashtable<String, ProvisioningPlan.AttributeRequest>();
					
					insertGroupEntitlements(posixGroupEntitlements, attrRequest,
							attrName, attrVal);
					continue;
			    }
				// String values of multi-valued attributes are collected by name and written once
				// after the loop. attrs is created here so the loop after the main loop always has
				// a non-null target. Non-String values fall through to the normal handling.
				if (null != schema.getAttributeDefinition(attrName) && schema.getAttributeDefinition(attrName).isMultiValued()) {
					if (attrs == null)
						attrs = new BasicAttributes(true);

					if (attrVal instanceof String) {
						generateMultiValuedAttribute(
								multiValuedAttributes,
								attrName,
								attrVal);
						continue;
					}
				}
				
				// This test comes after the multi-valued check. If the schema marks nisnetgroups
				// as multi-valued and the value is a String, it is written as a plain attribute
				// instead of being treated as an entitlement.
				if(attrName.equalsIgnoreCase("nisnetgroups")) {
					if (log.isDebugEnabled())
						log.debug(_requestID  + " Found nisnetgroup entitlement attribute: " + "nisnetgroups");
					if(nisNetGroupEntitlements==null)
						nisNetGroupEntitlements = new Hashtable<String, ProvisioningPlan.AttributeRequest>();
					
					insertGroupEntitlements(nisNetGroupEntitlements, attrRequest,
							attrName, attrVal);
					continue;
				} 
				if (attrName.equalsIgnoreCase("password")) {

					String passwordAttr = getStringAttribute("passwordAttr");

					// serverType is dereferenced here, so it must be set before create is called.
					// On RACF a password of up to 8 characters goes to racfPassword, e.g.
					// "abc12345". A longer one, e.g. "abc123456", goes to racfPassPhrase and also
					// adds racfattributes=NOPASSWORD. A non-String value fails the cast and the
					// whole request fails.
					if (serverType.equalsIgnoreCase("RACFLDAP")) {
						if (((String) attrVal).length() <= MAINFRAME_PWD_MAX_LENGTH) {
							passwordAttr = "racfPassword";

						} else {
							passwordAttr = "racfPassPhrase";
							BasicAttribute attribute = getBasicAttribute("racfattributes", "NOPASSWORD");
							if (attrs == null)
								attrs = new BasicAttributes(true);
							attrs.put(attribute);
						}
					}

					if (null == passwordAttr) {

						log.error(_requestID
								+ " Cannot modify password."
								+ "Password attribute has not been set.");
						continue;
					} else {

						if (log.isDebugEnabled())
							log.debug(_requestID + " Found password attribute: "
									+ attrName);

						attrName = passwordAttr;
					}
				}
				if (attrs == null){
					attrs = new BasicAttributes(true);
				}


				if (attrVal != null && !attrVal.equals("")

						&& log.isDebugEnabled()) {
					log.debug(_requestID + " Inserting attribute :" + attrName
							+ " value:<hidden>");
				}

				// The schema's native object type is always added to objectClass unless it is
				// already present, ignoring case. For example, ["top","person"] with native type
				// inetOrgPerson gives top, person, inetOrgPerson. Null list entries are skipped.
				if (attrName.equalsIgnoreCase("objectClass")) {
					if(attrVal instanceof List) {
						List<String> objClasses = (List)attrVal;
						BasicAttribute oc = new BasicAttribute("objectClass");
						Boolean nativeObjectTypeInserted = false;
						for (int i=0; i< objClasses.size(); i++) {
							String objClass = objClasses.get(i);
							if(null != objClass) {
								if(objClass.equalsIgnoreCase(nativeObjectType)) {
									nativeObjectTypeInserted=true;
								}
								oc.add(objClass);
							}
						}
						if(!nativeObjectTypeInserted) {
							oc.add(nativeObjectType);
						}
						attrs.put(oc);
					} else {
						BasicAttribute oc = new BasicAttribute(
								"objectClass", attrVal);
						if(!attrVal.toString().equalsIgnoreCase(nativeObjectType)) {
							oc.add(nativeObjectType);
						}
						attrs.put(oc);
					}
				} else {
					BasicAttribute attribute = null;
					
					// Boolean values and the strings "true"/"false" in any case are written as the
					// LDAP Boolean forms "TRUE"/"FALSE". This applies to every attribute, not just
					// boolean ones.
					if (attrVal instanceof String  || attrVal instanceof Boolean) {
						
						if("TRUE".equalsIgnoreCase(attrVal.toString())){
							
							 attribute = getBasicAttribute(
									 attrName, "TRUE");
						} 
						else if("FALSE".equalsIgnoreCase(attrVal.toString())){
							
							 attribute = getBasicAttribute(
									 attrName, "FALSE");
						}
						 
					}
					if(null == attribute) {
						attribute = getBasicAttribute(attrName,
							attrVal);
					}
					attrs.put(attribute);
				}
			}			
			Set<String> attributeValues = multiValuedAttributes.keySet();

			for (String attrNameKey : attributeValues) {

				BasicAttribute attribute = getBasicAttribute(
						attrNameKey, multiValuedAttributes.get(attrNameKey));
				attrs.put(attribute);
			}			
			
			// Makes sure the entry always carries objectClass, even when no attribute produced
			// one.
			if(null == attrs) {
				attrs = new BasicAttributes("objectClass", nativeObjectType);
			} else if (null==attrs.get("objectClass")) {
				attrs.put(new BasicAttribute("objectClass", nativeObjectType));
			}

			// RACF needs a default group. If none was requested, exactly one group entitlement
			// must be present, and that entry's key becomes the default group. Zero or several
			// group entitlements make the create fail. The owner defaults to the default group
			// when not given.
			if("RACFLDAP".equalsIgnoreCase(serverType)) {
				if(Util.isNullOrEmpty(racfDefaultGroup)) {
					if(Util.isEmpty(entitlementAttrs4Groups)) {
						if (log.isErrorEnabled())
							log.error(_requestID + " Failed to create account. " +
									"Specifying default group or one membership is mandatory.");
						
						throw new ConnectorException("Failed to create account. " +
								"Specifying default group or one membership is mandatory.");
					} else if(entitlementAttrs4Groups.size() > 1) {
						if (log.isErrorEnabled())
							log.error(_requestID + " Failed to create account. " +
									"Specifying default group is mandatory " +
									"when more than one groups are requested.");
						
						throw new ConnectorException("Failed to create account. " +
								"Specifying default group is mandatory " +
								"when more than one groups are requested.");
					} else {
						racfDefaultGroup = entitlementAttrs4Groups.keys().nextElement();
						attrs.put(getBasicAttribute("racfDefaultGroup", racfDefaultGroup));
						if (log.isDebugEnabled())
							log.debug(_requestID + " Setting " + racfDefaultGroup + " as Default Group.");
					}
				}
				
				if(Util.isNullOrEmpty(racfAccountOwner)) {
					racfAccountOwner = racfDefaultGroup;
					attrs.put(getBasicAttribute("racfOwner", racfAccountOwner));
					if (log.isDebugEnabled())
						log.debug(_requestID + " Setting " + racfAccountOwner + " as RACF account owner.");
				}
			}
			
			
			// Bind the new object in the directory
			if (ldapCtx == null) throw new ConnectorException(_requestID +
					" Invalid connection object.Cannot handle transaction");
			// Which escaping is applied at bind depends on charsToEscapeInDN. The stored DN is
			// read back with the same choice below.
			if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))){
				String encodeObjectId=	escapeCharsWhileProvisioning(objectId);
				ldapCtx.bind(encodeObjectId, null, attrs);

			}
			else{
				ldapCtx.bind(escapeLDAPSearchFilter(objectId), null, attrs);
			}
			if (log.isInfoEnabled())
				log.info(_requestID + " Created object");
			result.setStatus("committed");

			
			ProvisioningResult result1 = null;
			if("account".equals(schema.getObjectType())) {
				
				log.info("Provisioning entitlements...");
            	if(isMultigrp && entitlementAttrsMap != null){
            		Iterator<String> keyList = entitlementAttrsMap.keySet().iterator();
            		while(keyList.hasNext()){
            			String objectType = keyList.next();
            			String membershipAttrVal = "";
            			Schema groupSchema = getApplication().getSchema(objectType);	
            			if (groupSchema == null && (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig)){
            				//Provisioning group membership in old configuration
            				provisionGroupMembershipForNisPosixWithOldConfig(objectId, entitlementAttrsMap, objectType, grpMembershipAttr, null);
            			} else {
            				// For memberAttribute "cn" or "uid" the member value is derived from
            				// the DN, and for "dn" the DN itself is used. If the list names none
            				// of these, the value stays "" rather than null and membership is
            				// still attempted with it.
            				String membershipAttr = groupSchema.getStringAttributeValue("groupMemberAttribute");
            				List<String> memberAttributes = groupSchema.getListAttributeValue("memberAttribute");
            				if(!Util.isEmpty(memberAttributes)) {
            					if(memberAttributes.contains("cn") || memberAttributes.contains("uid"))
            						membershipAttrVal = evaluateGroupMemberId(objectId, memberAttributes.get(0));
            					else if(memberAttributes.contains("dn"))
            						membershipAttrVal = objectId;
            				} else {
            					if (log.isWarnEnabled()){
            						log.warn("No memberAttribute found for group type ::" + objectType + " so provisioning operation may not succeed !");
            						log.warn("Setting membership Attribute to cn");
            					}
            					// No memberAttribute configured: fall back to deriving the member
            					// value with "cn".
            					membershipAttrVal = evaluateGroupMemberId(objectId, "cn");
            				}
            				if (membershipAttr != null) {
            					if (membershipAttrVal != null) {
            						membershipAttrVal = formatObjectId(membershipAttrVal, groupSchema, false);
            						provisionGroupMembership(membershipAttrVal, membershipAttr, entitlementAttrsMap.get(objectType), objectType, null);
            					}
            				} else {
            					if (log.isWarnEnabled())
            						log.warn("Found " + objectType + " as native object type." + 
            								"No membership attribute value found for user:" + objectId);
            					StringBuilder message = new StringBuilder("No value found for attribute ");
            					message.append(membershipAttr).append( " of user ").append(objectId);
            					message.append(" required for posixgroup functionality");
            					updateEntitlementRequestFailure(entitlementAttrs4Groups,message.toString());
            				}
            			}
            		}
            	}
            	
				Schema groupSchema =  getApplication().getGroupSchema();
				// The single-group path runs only when LDAPApplicationVersion is absent. The posix
				// and nis steps that follow also run only in that case.
				if( !isMultigrp && groupSchema != null) {
					String groupNativeObjectType = groupSchema.getNativeObjectType();

					if (groupNativeObjectType.equalsIgnoreCase("posixgroup")) {
						
						if (log.isDebugEnabled())
							log.debug(_requestID + " Found posixGroup as mapped native group  type");
						
						String posixMembershipAttr = getGroupMembershipAttribute("posixGroup_Member_Attribute");
						if (posixMembershipAttr!=null) {

							String membershipAttrVal = evaluateGroupMemberId(objectId, posixMembershipAttr);
							if (membershipAttrVal!=null) {

								provisionGroupMembership(membershipAttrVal, grpMembershipAttr, entitlementAttrs4Groups, null, null);
							}
						} else {
							if (log.isWarnEnabled())
								log.warn(_requestID + " Found posixgroup as native object type. " + 
										" No membership attribute value found for user: " + objectId);
						}
					} else {
						if (log.isDebugEnabled())
							log.debug(_requestID + " Provisioning membership for group type:" + groupNativeObjectType);
						
						if (serverType.equalsIgnoreCase("RACFLDAP")) {
							provisionRACFMembership(objectId, entitlementAttrs4Groups,
									connectionAttrReqs, racfDefaultGroup, null);

						} else {
							provisionGroupMembership(objectId, grpMembershipAttr, entitlementAttrs4Groups, null, null);
						}
					}

				} 
				String refAttribute;
				refAttribute=getGroupMembershipAttribute("posixGroup_Member_Attribute");
				if (!isMultigrp && refAttribute != null && posixGroupEntitlements != null && !posixGroupEntitlements.isEmpty())
				{
					String posixMemberValue = evaluateGroupMemberId(objectId, refAttribute);
					if (posixMemberValue != null) {
						provisionGroupMembership(posixMemberValue, "memberUid", posixGroupEntitlements, null, null);
					} else {
						updateEntitlementRequestFailure(posixGroupEntitlements, "No value found for attribute" +
								" " + refAttribute + " of user " + objectId + " required for posixgroup functionality");
					}
				}

				refAttribute=getGroupMembershipAttribute("nisNetGroupTriple_Member_Attribute");
				if (!isMultigrp && refAttribute != null && nisNetGroupEntitlements != null && !nisNetGroupEntitlements.isEmpty())
				{
					String nisNetGroupMemberValue = evaluateGroupMemberId(objectId, refAttribute);
					if (nisNetGroupMemberValue != null) {
						String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
						if(braceOverride!=null && !braceOverride.equalsIgnoreCase("(")) {
							//do parsing for brace types here
							if(log.isDebugEnabled())
								log.debug(_requestID + " Brace type '"+ braceOverride +"' configured for nisNetGroupTriple");
							StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
							StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
							resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
							// nisNetgroup triples have the form (host,user,domain) with only the
							// user filled. For a member value u1 the default gives "(,u1,)". A
							// configured override other than "(" supplies both braces.
							nisNetGroupMemberValue = nisNetGroupTripleOpenBrace.toString() + "," + nisNetGroupMemberValue + "," + nisNetGroupTripleClosingBrace.toString(); 
						}
						else
							nisNetGroupMemberValue =  "(," + nisNetGroupMemberValue + ",)";
						if(log.isDebugEnabled())
							log.debug(_requestID + " nisNetGroupMember value:" + nisNetGroupMemberValue);
						provisionGroupMembership(nisNetGroupMemberValue, "nisnetgrouptriple", nisNetGroupEntitlements, null, null);
					} else {
						updateEntitlementRequestFailure(nisNetGroupEntitlements, "No value found for attribute" +
								" " + refAttribute + " of user " + objectId + " required for nisnetgroup functionality");
					}
				}

				if (log.isInfoEnabled())
					log.info(_requestID +
							" Completed provisioning entitlements for object: "
							+ objectId);
				
				String enableAccountAttr = getStringAttribute("enableAccountAttr");
                // Enabling is a separate step after creation, only when enableAccountAttr is
                // "true" in any case.
                if(null != enableAccountAttr && enableAccountAttr.equalsIgnoreCase("true")) {
                	AccountRequest enableReq = new AccountRequest();
                	enableReq.setNativeIdentity(objectId);
                	enableObject(enableReq);
                }
				if ("RACFLDAP".equalsIgnoreCase(serverType) && Util.isNotNullOrEmpty(racfDefaultGroup)) {
                	if(log.isDebugEnabled())
						log.debug(_requestID+"Modifying DefaultGroup Connection Properties");
					ProvisioningResult defaultGrpresult = new ProvisioningResult();
					// Connection properties for the default group are applied after membership. A
					// failure here is caught and recorded only on the racfDefaultGroup attribute
					// request, so the overall result stays committed. When the default group was
					// derived rather than requested, that per-attribute result is dropped.
					if(doModifyConnections(entitlementAttrs4Groups, racfDefaultGroup, connectionAttrReqs)) {
						try {
							modifyRACFConnectionAttributes(escapeLDAPSearchFilter(objectId), racfDefaultGroup, connectionAttrReqs);
							defaultGrpresult.setStatus("committed");
						} catch (Exception e) {
							StringBuilder errormsg = new StringBuilder();
							if (log.isErrorEnabled())
								log.error(_requestID
										+ "Failed to modify default group ["+racfDefaultGroup+"] connection properties:"
										+ e.getMessage(), e);
							errormsg.append("Failed to modify default group ["+racfDefaultGroup+"] connection properties: ");
							errormsg.append(e.getMessage());
							defaultGrpresult.setStatus("failed");
							defaultGrpresult.addError(errormsg.toString());
						}
					} else {
						if (log.isErrorEnabled())
							log.error(_requestID
									+ "Unable to modify default group ["+racfDefaultGroup+"] with specified connection properties due to "
									+ "provisionPropertiesToAllConnections"+" is unchecked");
						defaultGrpresult.setStatus("failed");
						defaultGrpresult.addError("Unable to modify default group ["+racfDefaultGroup+"] with specified connection properties due to "
								+ "provisionPropertiesToAllConnections"+" is unchecked");
					}
					if(racfDefaultGroupAttrreq != null)
						racfDefaultGroupAttrreq.setResult(defaultGrpresult);
                }
			}
			ResourceObject createdObject = getObject(
					schema.getObjectType(), objectId, null);

			if (log.isInfoEnabled())
				log.info(_requestID
						+ " Retrieved created object: " + objectId);
			String convertedDN = null;
			if(Util.isAnyNullOrEmpty(getStringAttribute("charsToEscapeInDN"))){
			convertedDN = resolveStoredDN(ldapCtx,escapeLDAPSearchFilter(objectId), schema, attrs);
			}
			else{
				convertedDN = resolveStoredDN(ldapCtx,objectId, schema, attrs);
			}
			if(getBooleanAttribute("convertHexToCharacter")){
				convertedDN= replaceHexToChar(convertedDN,getCharactersToEscapeList());
			}
			// The returned object's identity and dn are replaced with the DN as stored. When
			// convertHexToCharacter is set, hex escapes are turned back into characters first.
			if(createdObject!=null && convertedDN!=null) {
				createdObject.setIdentity(convertedDN);
				createdObject.setAttribute("dn", convertedDN);
			}
			
			result.setObject(createdObject);

		} catch (Exception e) {
			// Any exception, including one thrown after the bind, marks the whole result failed.
			// The entry may therefore already exist in the directory when "failed" is returned.
			StringBuilder errormsg = new StringBuilder();
			if(serverType.equalsIgnoreCase("RACFLDAP")){
				 // For RACF, a readable hint is prepended when the message contains IKJ56702I.
				 if(e.getMessage().contains("IKJ56702I")){
				errormsg.append("Either account already exist or USERID is invalid ");
			}}
			errormsg.append(e.getMessage());
			result.setStatus("failed");
			result.addError(errormsg.toString());

			if (log.isErrorEnabled())
				log.error(_requestID + " Failed to create object ["
						+ objectId + "]" + ": " + e.getMessage(), e);
		}

		if (log.isDebugEnabled())
			log.debug("requestID "+_requestID +" Exiting create");

		return result;

	}
	
	public  String escapeCharsWhileProvisioning(String objectId) {		
		// The double-slash replacement runs before the configured chars are converted to hex.
		String encodeObjectId = replaceDoubleSlash(objectId);		
		encodeObjectId = replaceCharToHex(encodeObjectId, getStringAttribute("charsToEscapeWhileProvisioning"));
		
		return encodeObjectId;
		
	}
	
	public String getCharactersToEscapeList() {
		StringBuilder charsToEscape = new StringBuilder();
		
		// The start and end lists are added only when charsToEscapeInDN is set. If it is not set,
		// the result is "".
		if(null != getStringAttribute("charsToEscapeInDN")) {
			charsToEscape.append(getStringAttribute("charsToEscapeInDN"));
			
			if(null != getStringAttribute("charsToEscapeAtStartInDN")) {
				charsToEscape.append(getStringAttribute("charsToEscapeAtStartInDN"));
			}
			
			if(null != getStringAttribute("charsToEscapeAtEndInDN")) {
				charsToEscape.append(getStringAttribute("charsToEscapeAtEndInDN"));
			}
		}
		
		return charsToEscape.toString();
		
	}
	
	private String getEscapedDN(String dn, String escapees, String escapeLead, String escapeTrail) {
		StringBuilder builder = new StringBuilder(2 * dn.length());
		List<String> rDNs = getRelativeDNList(dn);
		int i = 0;
		
		for(String rDN : Util.safeIterable(rDNs)) {
			String[] splitRDN = rDN.split("=");
			try {
				// An RDN with no "=" makes splitRDN[1] throw, which the catch turns into returning
				// the whole DN unescaped. RDNs are rejoined with a bare "," and no space.
				builder.append(splitRDN[0] + "=" + escapeStringValue(splitRDN[1], escapees, escapeLead, escapeTrail));
			} catch(Exception ex) {
				if (log.isDebugEnabled()) log.debug ("requestID " + _requestID + " exception in escaping Dn " + ex);
				return dn;
			}
			
			if (i<rDNs.size()-1) {
				builder.append(",");
			}										
			++i;
		}
			
		return builder.toString();
	}
	
	private List<String> getRelativeDNList(String DN) {
		ArrayList<String> al = new ArrayList<String>();
		
		if(null != DN) {
			String[] rDNs = DN.split(",");
			String rdn = null;
			
			// Rebuilds RDNs split at unescaped commas: a piece without "=" is a continuation of
			// the previous value. For example, "cn=Doe, John,ou=People" gives ["cn=Doe, John",
			// "ou=People"]. A null DN gives an empty list.
			for ( int i=0 ; i<rDNs.length; i++)  {	   
			    if (null == rdn) {
			    	rdn = rDNs[i];   
			    }
			    else if(!rDNs[i].contains("=")) {
			    	rdn += "," + rDNs[i];
			    }
			    else {
			    	al.add(rdn);
			    	rdn = rDNs[i];
			    }
			}
			
			if (null != rdn) {
				al.add(rdn);
			}
		}
		
		return al;
	}
	
	private static String escapeStringValue(String val, String escapees, String escapeLead, String escapeTrail) {
		
		// Sanity checks
		if (Util.isAnyNullOrEmpty(new String[] {escapees})||
				Util.isAnyNullOrEmpty(new String[] {val})) {
			return val;
		}
		
		char[] chars = val.toCharArray();
		StringBuilder builder = new StringBuilder( 2 * val.length() );
		// leading whitespace must be escaped
		int lead;
		// lead ends as the count of leading chars found in escapeLead, and trail as the index of
		// the last char not in escapeTrail. If every char matches, lead is the length and trail is
		// -1, so every char gets escaped. A null escapeLead or escapeTrail escapes nothing at that
		// end.
		for( lead = 0; lead < chars.length; lead++ ) {
			if( !isWhitespace( chars[lead], escapeLead ) ) break;
		}
		
		// trailing whitespace must be escaped
		int trail;
		for( trail = chars.length - 1; trail >= 0; trail-- ) {
			if( !isWhitespace( chars[trail], escapeTrail) ) break;
		}
		
		for( int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Each char is escaped when it sits in the leading or trailing run or appears in
			// escapees. For example, " a,b " with lead and trail " " and escapees "," gives "\
			// a\,b\ ".
			if( i < lead  ||  i > trail  ||  escapees.indexOf( c ) >= 0 ) {
				builder.append( '\\' );
			}
			builder.append( c );
		}  
		
		return builder.toString();
	}
	
	private static boolean isWhitespace(char c, String escapees) {
		if (null == escapees) 
			return false;
		
		return escapees.indexOf(c) >= 0;
	}	

	public String replaceHexToChar (String dn, String escapees) {
		String objectId = dn;		
		Map<String ,String > map = null;

		if ( Util.isNotNullOrEmpty(escapees) )
			map = charToHexMap(escapees);		

		// Turns each hex escape of a configured char back into its backslash-char form. The DN
		// comes back unchanged when escapees is empty or the DN is null or empty.
		if (Util.isNotNullOrEmpty(objectId) && null != map ) {
			Set<String> hexKey = map.keySet();

			for(String key : Util.safeIterable(hexKey))	{
				if (objectId.contains(key)) {
					objectId = objectId.replace(key, map.get(key));			    
				}		    
			}
		}		
		return objectId;
	}

	// Maps the backslash-hex form of each character to its backslash-escaped form
	public Map<String ,String > charToHexMap(String escapees) {
		HashMap<String ,String > map = new HashMap<String ,String>();

		if (Util.isNotNullOrEmpty(escapees)) {
			for (int i = 0; i<escapees.length();i++) {
				// The key is a backslash plus the uppercase hex char code, and the value is a
				// backslash plus the char. For example, ',' (0x2C) maps "\2C" to "\,". A repeated
				// char just rewrites the same entry.
				map.put("\\"+Integer.toHexString(escapees.charAt(i)).toUpperCase(), "\\"+escapees.charAt(i));  						    	
			}	
		}
		return map;
	}
	
	/** 
	 * Checks whether the group membership attribute for posix/ netgroups is configured from Ui of connector 
	 * @param membershipAttribute - Type of membership 
	 * @return group membership attribute(as configured in ui)/ null
	 */
	public String getGroupMembershipAttribute( String membershipAttribute ) {
		String ret = null;	
		if( membershipAttribute != null ) {
			if (log.isDebugEnabled()) 
				log.debug (_requestID + " config attribute for membership: " + membershipAttribute);
			
			boolean isEnabled = false;
			// Only these two membership attributes are recognised; any other name returns null.
			if( membershipAttribute.equalsIgnoreCase( "posixGroup_Member_Attribute" ) )
				isEnabled = getBooleanAttribute( "enablePosixGroups" );
			else if( membershipAttribute.equalsIgnoreCase( "nisNetGroupTriple_Member_Attribute" ) )
				isEnabled = getBooleanAttribute( "enableNetGroups" );
			
			if( isEnabled ) {
				ret = getApplication().getStringAttributeValue( membershipAttribute );
				if (log.isDebugEnabled()) 
					log.debug (_requestID + " " + membershipAttribute + ":" + ret);
			}
			else {
				if (log.isDebugEnabled()) 
					log.debug (_requestID + " Feature against config attribute " + membershipAttribute + " has not been enabled.");
			}
		}
		
		return ret;
	}

	/**
	 * 
	 * Obtains the value of the "reference" attribute of the User Account. This ia the value used
	 * as member id, in both posix and netgroups
	 * 
	 * @param objectId - native identity of the account
	 * @param refAttribute - The attribute which needs to be evaluated for fetching its value
	 * @return refvalue - The attribute value of the reference attribute
	 */
	private String evaluateGroupMemberId( String objectId, String refAttribute ) throws NamingException {
		String refValue = null;
		if( refAttribute != null ) {
			// If DN escaping is configured, the identifier gets the provisioning escaping; if not,
			// it gets search-filter escaping.
			if( Util.isNotNullOrEmpty(getStringAttribute( "charsToEscapeInDN" ))) {
				if ( Util.isNotNullOrEmpty(objectId) )
					objectId = escapeCharsWhileProvisioning( objectId );
			} else
				objectId = escapeLDAPSearchFilter( objectId );
			
			Attributes ldapAttrs = ldapCtx.getAttributes( objectId, new String[]{ refAttribute } );
			if( ldapAttrs != null ) {
				Attribute attribute = ldapAttrs.get( refAttribute );
				if( attribute != null ) 
					refValue = attribute.get().toString();
				else  {
					if( log.isWarnEnabled() )
						log.warn( _requestID + " No value found for attribute " + refAttribute + " of user " + objectId + " required for posixgroup/nisnetgroup functionality");
				}
			}
		}
		
		// Returns null when no reference attribute is given or the entry lacks it.
		return refValue;
	}

	/**
	 * Returns the value of the configured posix group member attribute from the given attributes,
	 * or the given member id when none is configured or present.
	 * 
	 * @param memberId - default member id
	 * @param attrs - attributes of the account
	 * @return member id to use for the posix group
	 * @throws NamingException
	 */
	private String evaluatePosixGroupMemberId( String memberId, Attributes attrs ) throws NamingException {
		// Falls back to memberId when the feature is disabled or the account has no value; only
		// the first value is taken.
		String refAttribute = getGroupMembershipAttribute( "posixGroup_Member_Attribute" );
		String memberIdValue = memberId;
		if( refAttribute != null ) {
			Attribute nameAttr = attrs.get( refAttribute );
			if( nameAttr != null ) {
				String attributeValue = nameAttr.get().toString();
				memberIdValue = attributeValue;
			}
		}
		
		return memberIdValue;
	}

	private String resolveStoredDN(DirContext ldapCtx, String nativeIdentifier,
			Schema schema, Attributes atts) throws ConnectorException {
		
		// When disableDNSearch is set for the schema, the identifier is trusted as the DN and no
		// search is made.
		if  ( Util.otob(getSchemaConfig( schema, "disableDNSearch")) )
			return nativeIdentifier;
				
		String storedDN = null;
		NamingEnumeration<SearchResult> searchResults = null;
		
		try {   		
      		SearchControls ctls = new SearchControls();
    		ctls.setReturningAttributes( new String[]{} );
			// A base-object search on the identifier with a count limit of 1 and no attributes
			// returned. It only checks that the entry exists and gets the server's form of its DN.
			ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
			ctls.setCountLimit( 1 );
			
			String filterString = "(&(objectclass=*))";
			
			// serverType is read inside the try, so a null value ends up as a ConnectorException.
			if( serverType.equalsIgnoreCase( "RACFLDAP" ) ) {
				filterString = "(objectClass=*)";
			}
		
			if( Util.isNotNullOrEmpty(getStringAttribute( "charsToEscapeInDN" )) ) {
				nativeIdentifier = escapeCharsWhileProvisioning( nativeIdentifier );
				searchResults = ldapCtx.search(nativeIdentifier, filterString, ctls);
			} else {
				searchResults = search( ldapCtx, getCompositeName( nativeIdentifier, (LdapContext)ldapCtx ), filterString, ctls );
			}
					 
			while(  searchResults != null &&  searchResults.hasMore() ) {
				SearchResult sr = searchResults.next();
				if ( sr == null )
					continue;
				
				storedDN = sr.getNameInNamespace();
				
				if (log.isDebugEnabled()) 
					log.debug (_requestID + " Found dn of object: " + storedDN);
				
				break;
			}	
			
			// storedDN stays null when the entry is not found; that case is not an error here.
			if ( storedDN == null && log.isDebugEnabled() ) {
				log.debug (_requestID + " !! Unable to find object " + nativeIdentifier + 
						" using [" + filterString + "] while attempting to resolve the server stored DN.");	
			}

		} 
		catch (Exception e) {
			throw new ConnectorException(_requestID + " Problem resolving stored LDAP dn value" + e);
		}
		 finally {
			// Runs on success and on failure, so the enumeration never outlives this call.
			closeEnumeration( searchResults );
			searchResults = null;
		}
		
		return storedDN;
	}

	/** 
	 * To get the schema matching the type of the request 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return schema - account schema for account requests, group schema otherwise
	 */
	private Schema getSchema( ProvisioningPlan.AbstractRequest req ) {
		
		Schema schema;
		// Any request that is not an AccountRequest uses the "group" schema.
		if (req instanceof  ProvisioningPlan.AccountRequest)
			schema =  getApplication().getSchema("account");
		else
			schema =  getApplication().getSchema("group");
		
		return schema;
	}
	
	protected Schema getSchema(ProvisioningPlan.AbstractRequest req, String type) {
		Schema schema;
		if (type != null) {
			schema = getApplication().getSchema(type);
		}  
		else {
			schema = getSchema(req);
		} 
		return schema;
	}
	
	/** 
	 * To enable a disabled user 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return ProvisioningResult object 
	 */
	protected ProvisioningResult enableObject(ProvisioningPlan.AbstractRequest req)
	  {
		String id = "";
	    ProvisioningResult result = null;
	    try {
	      id = req.getNativeIdentity();
	      if (Util.isNullOrEmpty(id)) {
	        throw new ConnectorException(_requestID + " No object id specified for enable provisioning request.  Cannot proceed with request.");
	      }
	      
	      if (log.isInfoEnabled()) {
	        log.info( _requestID + " Enabling object:" + id );
	      }
	      
	      String restoreAttr = getStringAttribute( "restoreAttr" );
	      String restoreVal = getStringAttribute( "restoreVal" );
	      
	      // On SunOne with no configured restoreVal, the value becomes the computed role DN. That
	      // may be "" when no root DN matches.
	      if ((Util.isNullOrEmpty(restoreVal)) && (this.serverType.equalsIgnoreCase("SunOne")) ) {
	        this.restoreOrRevokeValueForSunOne = getAcctEnableDisableAttrValue(id);
	        if (log.isDebugEnabled()) { log.debug(_requestID+" "+this.restoreOrRevokeValueForSunOne+"="+this.restoreOrRevokeValueForSunOne); }
	        restoreVal = this.restoreOrRevokeValueForSunOne;
	      }
	      
	      String restoreAction = getStringAttribute("restoreAction");
	      if (null== restoreAttr) {
	        throw new ConnectorException(_requestID + " No restore attribute is specified.  Operation not allowed");
	      }
	      
	      if ( restoreAction == null ) {
				restoreAction = "";
			}

			if ( restoreVal == null ) {
				restoreVal = "";
			}
			
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " restoreAttr=" + restoreAttr);
				log.debug(_requestID + " restoreVal=" + restoreVal);
				log.debug(_requestID + " restoreAction=" + restoreAction);
			}
	      
	      List<ProvisioningPlan.AttributeRequest> attrRequests = new ArrayList<>();
	      // "add" adds restoreVal. "replace" sets it, or removes all values when it is empty. Any
	      // other action, including none, removes restoreVal.
	      if (restoreAction.equalsIgnoreCase("add")) {
	        attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Add, restoreVal));
	      } else {
	        if (restoreAction.equalsIgnoreCase("replace")) {
	          if (!restoreVal.equals("")) {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Set, restoreVal));
	          } else {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Remove, null));
	          }
	          
	        }
	        else 
	        {
	          attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Remove, restoreVal));
	        }
	      }
	      
	      if (req != null) {
	        // The attribute requests are appended to the caller's request, so req is changed by
	        // this call.
	        req.addAll(attrRequests);
	      }
	      
	      result = modify(req);
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Enabled account");
	      }
	      
	      return result;
	    }
	    catch (Exception e)
	    {
	      // Failures, including a null req, come back as a "failed" result and are not thrown.
	      if (result == null) {
	        result = new ProvisioningResult();
	      }
	      result.setStatus("failed");
	      result.addError(e.getMessage());
	      if (log.isErrorEnabled()) {
	        log.error(_requestID + " Failed to enable object [" + id + "]: " + e.getMessage(), e);
	      }
	    }
	    return result;
	  }

	/** 
	 * To disable an enabled user 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return ProvisioningResult object 
	 */
	private ProvisioningResult disableObject(ProvisioningPlan.AbstractRequest req)
	    throws ConnectorException
	  {
	    ProvisioningResult result = null;
	    String id = "";
	    try {
	      id = req.getNativeIdentity();
	      
	      if ((id == null) || (id.equals(""))) {
	        throw new ConnectorException(_requestID + " No object id specified for disable provisioning request.  Cannot proceed with request.");
	      }
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Disabling user:" + id);
	      }
	      
	      String revokeAttr = getStringAttribute( "revokeAttr" );
	      
	      String revokeVal = getStringAttribute( "revokeVal" );
	      
	      // On SunOne with no configured revokeVal, the value becomes the computed role DN.
	      if ((Util.isNullOrEmpty(revokeVal)) && (this.serverType.equalsIgnoreCase("SunOne")) ) {
	        this.restoreOrRevokeValueForSunOne = getAcctEnableDisableAttrValue(id);
	        if (log.isDebugEnabled()) { log.debug(_requestID+" "+this.restoreOrRevokeValueForSunOne+"="+this.restoreOrRevokeValueForSunOne); }
	        revokeVal = this.restoreOrRevokeValueForSunOne;
	      }
	      
	      String revokeAction = getStringAttribute( "revokeAction" );
	      if (null== revokeAttr) {
	        throw new ConnectorException(_requestID + " No revoke attribute specified.  Operation not allowed");
	      }
	      
	      if ( revokeAction == null ) {
				revokeAction = "";
			}

			if ( revokeVal == null ) {
				revokeVal = "";
			}
			
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " revokeAttr=" + revokeAttr);
				log.debug(_requestID + " revokeVal=" + revokeVal);
				log.debug(_requestID + " revokeAction=" + revokeAction);
			}
	      
	      
	      List<ProvisioningPlan.AttributeRequest> attrRequests = new ArrayList<>();
	      // Unlike enable and unlock, an empty revokeAction sets revokeVal and does not remove it.
	      if (revokeAction.equals("")) {
	        attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Set, revokeVal));
	      } else {
	        if (revokeAction.equalsIgnoreCase("add")) {
	          attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Add, revokeVal));
	        } else {
	          if (revokeAction.equalsIgnoreCase("replace")) {
	            if (!revokeVal.equals("")) {
	              attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Set, revokeVal));
	            } else {
	              attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Remove, null));
	            }
	          } else {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Remove, revokeVal));
	          }
	        }
	      }
	      if (req != null) {
	        req.addAll(attrRequests);
	      }
	      
	      result = modify(req);
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Disabled object" );
	      }
	      
	      return result;
	    }
	    catch (Exception e)
	    {
	      if (result == null) {
	        result = new ProvisioningResult();
	      }
	      result.setStatus("failed");
	      result.addError(e.getMessage());
	      if (log.isErrorEnabled()) {
	        log.error(_requestID + " Failed to disable object[" + id + "]: " + e.getMessage(), e);
	      }
	    }
	    return result;
	  }
	
	private String getAcctEnableDisableAttrValue(String nativeIdentity) throws ConnectorException {
		if (log.isDebugEnabled()) { log.debug(_requestID+" In getAcctEnableDisableAttrValue for : " + nativeIdentity); }
		StringBuilder val = new StringBuilder();
		Set<String> rootDns = getLDAPAllRootDns();
		if ((Util.isNotNullOrEmpty(nativeIdentity)) && (!Util.isEmpty(rootDns))) {
			if (log.isDebugEnabled()) { log.debug(_requestID+" getAcctEnableDisableAttrValue appneding RootDn on " + nativeIdentity); }
			// Builds the SunOne value "cn=nsManagedDisabledRole," plus each naming context found
			// in the identity, compared case-insensitively. For example,
			// "uid=jdoe,ou=People,dc=example,dc=com" with root "dc=example,dc=com" gives
			// "cn=nsManagedDisabledRole,dc=example,dc=com".
			val.append("cn=nsManagedDisabledRole").append(",");
			for (String rootDn : rootDns) {
				if (nativeIdentity.toLowerCase().contains(rootDn.toLowerCase())) {
					val.append(rootDn);
					if (log.isDebugEnabled()) { log.debug(_requestID + " getAcctEnableDisableAttrValue : " + val.toString()); }
				}
			}
		}
		// Returns "" when the identity is empty or no naming contexts were read.
		return val.toString();
	}

	
	private Set<String> getLDAPAllRootDns() throws ConnectorException {
		Set<String> rootDns = new HashSet<String>();
		
		// Get a collection of all the root DNs.
		LdapContext ldapContext = null;
		Attributes attributes = null;
		try {
			// Uses its own connection to read namingContexts from the root DSE (empty name), and
			// closes it in finally.
			ldapContext = connect();
			attributes = ldapContext.getAttributes("", new String[] { "namingContexts" });
			if (attributes != null) {
				if (log.isDebugEnabled()) { log.debug(_requestID+" getAllRootDns : found namingContexts"); }
				Attribute attribute = attributes.get("namingContexts");
				NamingEnumeration<?> all = attribute.getAll();
				if (all != null) {
					while (all.hasMore()) {
						String rootDn = (String) all.next();
						rootDns.add(rootDn);
						if (log.isDebugEnabled()) { log.debug(_requestID.intValue() + "getAllRootDns : rootDns : " + rootDn); }								
					}
				}
			}
		} catch (NamingException e) {
			// A NamingException is logged only, so the caller sees an empty set.
			if (log.isDebugEnabled()) { log.debug(_requestID +"Could not retrieve value for namingContexts attribute:." + "Message:" + e.getMessage(), e); }
		} finally {
			closeContext(ldapContext);
			ldapContext = null;
		}
		return rootDns;
	}

	/** 
	 * To unlock a locked user 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return ProvisioningResult object 
	 */
	private ProvisioningResult unlockAccount(ProvisioningPlan.AbstractRequest req)
	    throws ConnectorException
	  {
	    ProvisioningResult result = null;
	    String id = "";
	    try {
	    	
	      id = req.getNativeIdentity();
	      
	      if (Util.isNullOrEmpty(id)) {
	        throw new ConnectorException(_requestID + " No object id specified for unlock provisioning request.  Cannot proceed with request.");
	      }
	      
	      // Reads the current lock state first. A missing IIQLocked value fails with an exception,
	      // which the catch reports as a failed result.
	      ResourceObject ro = getObject("account",id,null);
	      Boolean accountLockStatus = (Boolean) ro.getAttribute("IIQLocked");
	      // Unlocking an account that is not locked is reported as a failed result and modify is
	      // never called.
	      if (!accountLockStatus) {
	    	  if (log.isInfoEnabled()) { 
	    		  log.info(_requestID + " Specified account is already unlocked.  Operation not allowed"); 
	    	  }
	    	  throw new ConnectorException(_requestID + " Specified account is already unlocked.  Operation not allowed"); 
	      }
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Unlocking user:" + id);
	      }
	      
	      String unlockAttr = getStringAttribute( "unlockAttr" );
	      
	      String unlockVal = getStringAttribute( "unlockVal" );
	      
	      String unlockAction = getStringAttribute( "unlockAction" );
	      if (null== unlockAttr) {
	        throw new ConnectorException(_requestID + " No unlock attribute specified.  Operation not allowed");
	      }
	      
	      if ( unlockAction == null ) {
			unlockAction = "";
		}

	    if ( unlockVal == null ) {
			unlockVal = "";
		 }
			
	    if (log.isDebugEnabled()) {
				log.debug(_requestID + " unlockAttr=" + unlockAttr);
				log.debug(_requestID + " unlockVal=" + unlockVal);
				log.debug(_requestID + " unlockAction=" + unlockAction);
			}
	      
	      List<ProvisioningPlan.AttributeRequest> attrRequests = new ArrayList<>();
	      // Uses the same action mapping as enableObject: add, replace (remove all when the value
	      // is empty), otherwise remove the value.
	      if (unlockAction.equalsIgnoreCase("add")) {
	        attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Add, unlockVal));
	      } else {
	        if (unlockAction.equalsIgnoreCase("replace")) {
	          if (!unlockVal.equals("")) {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Set, unlockVal));
	          } else {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Remove, null));
	          }
	        }
	        else 
	        {
	          attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Remove, unlockVal));
	        }
	      }
	      
	      if (req != null) {
	        req.addAll(attrRequests);
	      }
	      
	      result = modify(req);
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Unlocked account");
	      }
	      
	      return result;
	    }
	    catch (Exception e)
	    {
	      if (result == null) {
	        result = new ProvisioningResult();
	      }

	      result.setStatus("failed");
	      result.addError(e.getMessage());
	      if (log.isErrorEnabled()) {
	        log.error(_requestID + " Failed to unlock Account[" + id + "]: " + e.getMessage(), e);
	      }
	    }
	    return result;
	  }

	/** 
	 * To check if password of user is changed by admin 
	 * @param req - ProvisioningPlan.AccountRequest
	 * @return adminReset - true if change password by admin, false if not 
	 */
	@SuppressWarnings("unchecked")
	private boolean checkPreExpire( ProvisioningPlan.AccountRequest req ) {
		boolean adminReset = false;

		// Callers must pass a request that has a "password" attribute request.
		ProvisioningPlan.AttributeRequest passwordReq = req.getAttributeRequest("password");
		branobex.object.Attributes passAttributes = passwordReq.getArguments();
		if(passAttributes!=null){ 
			Boolean preExpireValue = passAttributes.getBoolean("preExpire");
			// adminReset is true only when the password request carries preExpire = true.
			if (preExpireValue){
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Change Password by Admin");
				}
				adminReset = true;
			}			
		}

		return adminReset;
	}

// Critical request control with OID 1.3.18.0.2.10.15, sent with the Tivoli password reset.
private class ServerAdministrationControl implements Control {
	/**
	 * The control carries no encoded value. Under LDAP rules a server that does not recognise a
	 * critical control must refuse the operation rather than ignore it.
	 */
	String _id = "1.3.18.0.2.10.15";
	boolean _isCritical = true;
	byte[] _value = null;

	@Override
	public byte[] getEncodedValue() {
		return _value;
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public boolean isCritical() {
		return _isCritical;
	}

	/**
	 * Wraps the control in the array form that setRequestControls takes.
	 */
	public Control[] getControls() {
		return new Control[] { this };
	}

	public ServerAdministrationControl() {
	}
}

/**
 * Applies a modify request in stages: direct attribute changes in one modify, a password follow-up
 * modify, the RACF default group, group memberships, then a re-read of the object. Failures are
 * reported in the returned result.
 */
protected ProvisioningResult modify(ProvisioningPlan.AbstractRequest req) {
	ProvisioningResult result = null;
	String objectId = "";
	boolean adamAdminReset = false;
	boolean sunOneAdminReset = false;
	boolean novellAdminReset = false;
	boolean tivoliOIDAdminReset = true;
	boolean openLDAPAdminReset = true;
	boolean racfLDAPAdminReset = true;
	boolean passwordChange = false;
	boolean tivoliAdminReset = false;

	final String nativeObjectType = req.getType();
	
	try {
		objectId = req.getNativeIdentity();
		// objectId may be replaced by its escaped form before the modify; the unescaped id is kept
		// for the final re-read.
		String origanalObjectID = objectId;
		
		if (Util.isNullOrEmpty(objectId)) {
			throw new ConnectorException(_requestID + " No object id specified" +
					                    " for modify provisioning request.  Cannot proceed with request.");
		}
		
		if (log.isInfoEnabled())
			log.info(_requestID + " Modifying object:" + objectId);			

		// entitlements
		Hashtable<String,ProvisioningPlan.AttributeRequest> entitlementAttrs4Groups = null;
		Hashtable<String,ProvisioningPlan.AttributeRequest> nisNetGroupEntitlements = null;
		Hashtable<String,ProvisioningPlan.AttributeRequest> posixGroupEntitlements = null;
		HashMap<String,Hashtable<String,ProvisioningPlan.AttributeRequest>> entitlementAttrsMap = null;
		List<ProvisioningPlan.AttributeRequest> connectionAttrReqs = null;
		List<ModificationItem> modsList = null;
		result = new ProvisioningResult();

		// The result starts as committed and is switched to failed on the error paths.
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();

		// Retrieve the schema based on the request type
		Schema schema = getSchema(req, nativeObjectType);
		if (schema == null) {
			if (log.isErrorEnabled()) {
				log.error(_requestID +" No schema found for account object type.");
			}
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError("No schema found for account object type.");
			return result;
		}	
		
		List<String> entitlementList = getApplication().getEntitlementAttributeNames();
		List<Schema> grpSchemas = getApplication().getGroupSchemas();
		List<String> objectTypeList = new ArrayList<String>();
		boolean isMultigrp = false;	
		String racfDefaultGroup = "";
		String racfAccountOwner = "";
		ProvisioningPlan.AttributeRequest racfDefaultGroupAttrreq = null;

		boolean setGroupAsConnectionOwner = getBooleanAttribute(
				"setGroupAsConnectionOwner");

		// LDAPApplicationVersion marks a multiple group configuration.
		if (getAttribute("LDAPApplicationVersion") != null) {
			isMultigrp = true;
			for (Schema s:grpSchemas) {
				objectTypeList.add(s.getObjectType());
			}
			// Posix and NIS net groups from the old configuration count as group types even when
			// no group schema defines them.
			if (isPosixEnabledInOldConfig && !objectTypeList.contains("posixgroup")) {
				objectTypeList.add("posixgroup");
			}
			
			if (isNisNetEnabledInOldConfig && !objectTypeList.contains("nisNetgroup")) {
				objectTypeList.add("nisNetgroup");
			}
		}
		
		if (attrRequests != null) {
			String grpMembershipAttr = null; 
			String groupEntitlementAttr = null;
			// A membership attribute is looked up only for account requests; the group schema
			// value wins over the application-level one.
			if ("account".equals(schema.getObjectType())) {
			
				if (getApplication() != null && getApplication().getGroupSchema() != null) {
					grpMembershipAttr =
						getApplication().getGroupSchema()
							.getStringAttributeValue("groupMemberAttribute");
					if (Util.isNullOrEmpty(grpMembershipAttr)) {
						grpMembershipAttr = getStringAttribute("groupMemberAttribute");
					}
				}
				if (Util.isNullOrEmpty(grpMembershipAttr) && log.isWarnEnabled()) {
					log.warn(_requestID + " No group membership attribute has been specified.");
				}

				groupEntitlementAttr = getStringAttribute("groupEntitlementAttr");
				if (groupEntitlementAttr == null && log.isWarnEnabled()) {
					log.warn(_requestID + " No group entitlement attribute defined"
							+ " in schema.");
				}
			}
			
			// Each request goes to one place: group, posix or NIS entitlements, connection
			// attributes, the RACF default group, or the list of direct modifications. The
			// continue statements keep entitlements out of that list.
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
			    
				String attrName = attrRequest.getName();
				Object attrVal = attrRequest.getValue();
				// Only the password request of a self-service change skips the admin write below.
				tivoliOIDAdminReset = true;

				if (Util.isNullOrEmpty(attrName)) {
					if (log.isWarnEnabled()) {
						log.warn(_requestID+ " No name specified for attribute.  Skipping attribute");
					}
					continue;
				}

				// For multi-grp configuration, use schema to check entitlement type.
				// For single-grp configuration, fallback to old config classification.
				if(isMultigrp && entitlementList.contains(attrName)) {
					// Entitlement schema object type can be null for posixgroups
					// and nisnetgroups; determine it from the old config
					// information (whether posixgroups, nisnetgroups were enabled).
					String schemaObjectType =
						getApplication().getAccountSchema().getAttributeDefinition(attrName).getSchemaObjectType();

					boolean skipObjectTypeListCheck = false;
					if (Util.isNullOrEmpty(schemaObjectType)) {
						if (isPosixEnabledInOldConfig && 
								attrName.equals("posixgroups")) {
							skipObjectTypeListCheck = true;
							schemaObjectType = "posixgroup";
						}
						else
						if (isNisNetEnabledInOldConfig && 
								attrName.equals("nisnetgroups")) {
							skipObjectTypeListCheck = true;
							schemaObjectType = "nisNetgroup";
						}
					}	

					// An entitlement whose type is not among the configured group types is not
					// consumed here and falls through to the single-group classification.
					if(!Util.isNullOrEmpty(schemaObjectType) &&
							(objectTypeList.contains(schemaObjectType) || 
								skipObjectTypeListCheck)) {

						if(entitlementAttrsMap == null) {
							entitlementAttrsMap = 
								new HashMap<String, Hashtable<String, ProvisioningPlan.AttributeRequest>>();
						}
						
						if (entitlementAttrsMap.containsKey(schemaObjectType)) {
							entitlementAttrs4Groups = entitlementAttrsMap.get(schemaObjectType);
						}
						
						if (entitlementAttrs4Groups == null) {
							entitlementAttrs4Groups = new Hashtable<String, ProvisioningPlan.AttributeRequest>();
						}

						insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);

						entitlementAttrsMap.put(schemaObjectType, entitlementAttrs4Groups);
						// Reset so the shared table does not carry into the next type or into the
						// single-group branch below.
						entitlementAttrs4Groups = null;
						continue;
					}
				}
				
				// equalsIgnoreCase(null) is false, so with no groupEntitlementAttr configured this
				// branch never matches.
				if (attrName.equalsIgnoreCase(groupEntitlementAttr)) {
					if (log.isDebugEnabled()) {
						log.debug(_requestID+ " Found group entitlement attribute: " +
								attrName);
					}
					
					if (entitlementAttrs4Groups == null) {
						entitlementAttrs4Groups = 
							new Hashtable<String, ProvisioningPlan.AttributeRequest>();
					}
					
					insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);
					continue;
				}
				else 
					if (attrName.toLowerCase().startsWith("connection_")) {
						if (log.isDebugEnabled()) {
							log.debug("Found connection attribute:" + attrName);
						}
						if (connectionAttrReqs == null) {
							connectionAttrReqs =
								new ArrayList<ProvisioningPlan.AttributeRequest>();
						}
						
						// Skip the connection owner attribute if the group
						// is to be made the owner of the connection.
						if (setGroupAsConnectionOwner && 
								attrName.equalsIgnoreCase("connection_racfconnectowner")) {
							continue;
						}
						connectionAttrReqs.add(attrRequest);
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("racfDefaultGroup")) {
						if (log.isDebugEnabled()) {
							log.debug("Found :" + attrName + "=" + attrVal);
						}
						// racfDefaultGroup is kept out of the direct modification and applied
						// later, together with its connection.
						racfDefaultGroup = (String) attrVal;
						racfDefaultGroupAttrreq = attrRequest;
						continue;
					} 
					else 
					if (attrName.equalsIgnoreCase("racfOwner")) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found :" + attrName + " = " + attrVal);	
						}
						// Unlike racfDefaultGroup, racfOwner is not consumed here: it is also
						// written as an ordinary attribute below, and its value decides after the
						// loop whether the owner is defaulted.
						racfAccountOwner = (String) attrVal;
					}
					
					// For an Add of racfLogonDays the current values are read from the directory
					// and put into the same ADD item as the requested ones. This needs an open
					// ldapCtx.
					if (attrRequest.getOperation() != null 
							&& attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add) 
								&& attrName.equalsIgnoreCase("racfLogonDays")
									&& ldapCtx != null) {
						if (log.isDebugEnabled()) {
							log.debug("Adding racfLogonDays with existing values.");	
						}
						BasicAttribute attribute = getBasicAttribute(attrName, attrVal);
						Attributes ldapAttrs = ldapCtx.getAttributes(objectId, 
								new String[] { "racfLogonDays" });
						if (ldapAttrs != null && ldapAttrs.get("racfLogonDays") != null) {
							NamingEnumeration<String> days = 
								(NamingEnumeration<String>) ldapAttrs.get("racfLogonDays").getAll();
							while (hasMore(days)) {
								attribute.add(days.next());
							}
						}
						
						if (null == modsList) {
							modsList = new ArrayList<ModificationItem>();
						}
						modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, 
								attribute));
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("posixgroups")) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found posixgroup entitlement attribute: " +
									attrName);
						}
						
						if (posixGroupEntitlements == null) {
							posixGroupEntitlements = 
								new Hashtable<String, ProvisioningPlan.AttributeRequest>();
						}
						insertGroupEntitlements(posixGroupEntitlements, attrRequest, attrName, attrVal);
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("nisnetgroups")) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found nisnetgroup entitlement attribute: " +
									"nisnetgroups");
						}
						if (nisNetGroupEntitlements == null) {
							nisNetGroupEntitlements = 
								new Hashtable<String, ProvisioningPlan.AttributeRequest>();
						}
						insertGroupEntitlements(nisNetGroupEntitlements, attrRequest, attrName, attrVal);
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("password")) {
						String passwordAttr = getStringAttribute("passwordAttr");
						// RACF uses a password for up to 8 characters and a pass phrase above that
						if(serverType.equalsIgnoreCase("RACFLDAP")){
							if(((String)attrVal).length() <= MAINFRAME_PWD_MAX_LENGTH ) {
							   passwordAttr = "racfPassword";
							} else {
							   passwordAttr = "racfPassPhrase";
							}
						}
						if (null == passwordAttr) {
							if (log.isErrorEnabled()) {
								log.error(_requestID + " Cannot modify password.  Password attribute has not been set.");
							}
							continue;
						}
						
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found password attribute: " + attrName);
						}
						// From here on the request is handled under the directory's password
						// attribute, so the schema lookup and the Set branch below see that name.
						attrName = passwordAttr;
						passwordChange = true;
				
						// Self-service change: when the request carries currentPassword, the user
						// binds with it and the password is changed on the user's own connection
						// instead of the admin context.
						if (serverType.equalsIgnoreCase("Tivoli") || serverType.equalsIgnoreCase("OID") || serverType.equalsIgnoreCase("SunOne") || serverType.equalsIgnoreCase("UnknownApp") || serverType.equalsIgnoreCase("eDirectory")|| serverType.equalsIgnoreCase("RACFLDAP")) {
						branobex.object.Attributes currentPassword = attrRequest.getArgs();
							if ( currentPassword != null && currentPassword.containsKey("currentPassword")  ) {
								if(log.isDebugEnabled())
								  log.debug(_requestID + " Application " + serverType + " inside currentPassword != null");
								String password = "";
								// RACF takes the old and new password as one bind credential, e.g.
								// current "old1" and new "new2" give "old1/new2". A successful
								// bind is the whole change, so nothing is queued and the loop
								// moves on.
								if (serverType.equalsIgnoreCase("RACFLDAP")) {
									password = currentPassword
											.get("currentPassword") + "/" + (String) attrVal;
								} else {
									password = (String) currentPassword.get("currentPassword");
								}
							
								Hashtable<String, Object> env = getConnectionSettings(objectId, password);
								LdapContext authContext = new InitialLdapContext(env, null);
								if (serverType.equalsIgnoreCase("RACFLDAP")) {
									closeContext(authContext);
								    authContext = null;
								    tivoliOIDAdminReset = false;
								    if(log.isDebugEnabled())
									  log.debug("Modify self-service password successful");
									continue;
							    }
								authContext.reconnect(null);
								if(log.isDebugEnabled())
									log.debug("Reconnect successful");
								// The new password is written through the user's own context as a
								// REPLACE, and that context is closed right after.
								List<ModificationItem> modList = new ArrayList<ModificationItem>();
								BasicAttribute attribute = getBasicAttribute(attrName, attrVal);
								modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
										attribute));
								ModificationItem[] modsArr = modList.toArray(new ModificationItem[modList.size()]);
								authContext.modifyAttributes(objectId, modsArr);
								closeContext(authContext);
								authContext = null;
								tivoliOIDAdminReset = false;
								if(log.isDebugEnabled())
									log.debug("Modify self-service password successful");
							}
						}
					}
				if (null == modsList) {
					modsList = new ArrayList<ModificationItem>();
				}
				// A single valued attribute is replaced instead of added to
				AttributeDefinition attrDef=schema.getAttributeDefinition(attrName);
				if(attrDef!=null){
					if(!attrDef.isMultiValued() && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add)){
						attrRequest.setOperation(ProvisioningPlan.Operation.Set);
					}
				}
				if ( attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add) ){
					BasicAttribute attribute = null;
					// An Add with a null or empty value is skipped with a warning and never sent.
					if (attrVal == null || attrVal.equals("")) {
						log.warn(_requestID + " No value specified for attribute.  Skipping attribute");
						continue;
					}
					if (log.isDebugEnabled()) {
							log.debug(_requestID + " attribute:" + attrName + " operation:ADD value:<hidden>");
					}
					
					// Boolean-like values are normalised to upper case, so "true" or Boolean.TRUE
					// become "TRUE", the form used by the LDAP Boolean syntax. Other values pass
					// through unchanged.
					if ( attrVal instanceof String || attrVal instanceof Boolean ) {
						if ( "TRUE".equalsIgnoreCase(attrVal.toString()) ) {
							attribute = getBasicAttribute(attrName,"TRUE");
						}else if ( "FALSE".equalsIgnoreCase(attrVal.toString()) ) {
							attribute = getBasicAttribute(attrName,"FALSE");
						}
					}

					if ( null == attribute ) {
						attribute = getBasicAttribute(attrName, attrVal);
					}

					modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, 
							attribute));
					
				}else if ( attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove) ) {
					// Remove without a value drops the whole attribute; with a value only those
					// values are removed.
					if ((attrVal == null) || (attrVal.equals(""))) {
						if(log.isDebugEnabled()) {
							log.debug(_requestID +  " attribute: " + attrName + " operation: REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
								new BasicAttribute(attrName)));
					}
					else {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " attribute: " + attrName + " operation: REMOVE value:<hidden>");
						}
						
						BasicAttribute attribute = getBasicAttribute(attrName, attrVal);
						
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
								attribute));
					}
				}				
				else if ( attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set) ) {

					// Set with a null or empty value removes the attribute instead of replacing
					// it.
					if ((attrVal == null) || (attrVal.equals(""))) {
						if(log.isDebugEnabled()) {
							log.debug(_requestID +  " attribute: " + attrName + " operation: REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
								new BasicAttribute(attrName)));
					}
					else {
						// tivoliOIDAdminReset is true for each attribute request and is cleared only
						// after a self-service password change succeeded, so the new password is not
						// sent again with the admin connection.
						if (tivoliOIDAdminReset) {
							if (log.isDebugEnabled()) {
								log.debug(_requestID + " attribute: " + attrName + " operation: REPLACE value:<hidden>");
							}

							BasicAttribute attribute = null;

							if ( attrVal instanceof String || attrVal instanceof Boolean) {
								if ( "TRUE".equalsIgnoreCase(attrVal.toString()) ) {
									attribute = getBasicAttribute(attrName,"TRUE");
								} else if ( "FALSE".equalsIgnoreCase(attrVal.toString()) ) {
									attribute = getBasicAttribute(attrName,"FALSE");
								}
							}	

							// may come here also for attribute type of TRUE, FALSE
							if ( null == attribute ) {
								attribute = getBasicAttribute(attrName, attrVal);
							}

							modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
									attribute));
						}

						if (passwordChange ) {
							if (log.isDebugEnabled()) {
								log.debug(_requestID + "Check for preExpire" );
							}

							// The pre-expire check runs only for these mapped password attributes,
							// and req is cast to an AccountRequest for it.
							if (attrName.equalsIgnoreCase("userPassword") || attrName.equalsIgnoreCase("racfPassword")
									 || attrName.equalsIgnoreCase("racfPassPhrase")) {
								if (serverType.equalsIgnoreCase("ADAM")) {
									adamAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								} else if (serverType.equalsIgnoreCase("SunOne")) {
									sunOneAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								} else if (serverType.equalsIgnoreCase("eDirectory")) {
									novellAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								}else if (serverType.equalsIgnoreCase("OpenLDAP")) {
									openLDAPAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								}else if (serverType.equalsIgnoreCase("RACFLDAP")) {
									racfLDAPAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								} else if (serverType.equalsIgnoreCase("Tivoli")) {
									tivoliAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								}
							}

							// racfLDAPAdminReset starts true, so racfattributes NOEXPIRED is added
							// only when the RACF pre-expire check returned false.
							if ( !racfLDAPAdminReset ) {
								BasicAttribute attribute = getBasicAttribute("racfattributes", "NOEXPIRED");
								modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, 
										attribute));
							}
						}
					}
				}else {
					// Any operation other than Add, Remove or Set aborts the whole request through
					// the outer catch. Nothing has been written by then, because modifications are
					// only sent after the loop.
					throw new ConnectorException(" LDAP operation for attribute " + attrName +
							" cannot be determined.  Specify an action(Add,Remove,Set) for this attribute");
				}
			}
			
			// RACF: with no racfOwner in the request, the default group becomes the account owner.
			if ("RACFLDAP".equalsIgnoreCase(serverType) && Util.isNullOrEmpty(racfAccountOwner) && 
					Util.isNotNullOrEmpty(racfDefaultGroup)) {
				racfAccountOwner = racfDefaultGroup;
				if (null == modsList) {
					modsList = new ArrayList<ModificationItem>();
				}
				
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " setting " + racfAccountOwner + " as RACF account owner.");	
				}
				modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
						getBasicAttribute("racfOwner", racfAccountOwner)));
			}
			
			if (modsList != null && !modsList.isEmpty()) {
				try {
					// perform the modify operation.
					if (log.isDebugEnabled()) {
							log.debug(_requestID + " Modifying the object: " + objectId);
					}
					ModificationItem[] modsArr;
					modsArr = modsList.toArray(new ModificationItem[modsList.size()]);
	
					if (ldapCtx == null) {
						throw new ConnectorException(_requestID + " Invalid connection object.  Cannot handle transaction");
					}
					
					// With no charsToEscapeInDN configured the DN goes through
					// escapeLDAPSearchFilter. Otherwise objectId itself is overwritten with the
					// escaped form, and every later call in this method uses that form.
					if (Util.isAnyNullOrEmpty(new String[]{getStringAttribute("charsToEscapeInDN")})) {
						ldapCtx.modifyAttributes(escapeLDAPSearchFilter(objectId), modsArr);
                    } else {
                        objectId = escapeCharsWhileProvisioning(objectId);
                        ldapCtx.modifyAttributes(objectId, modsArr);
                    }
					

					// change password transaction
					if (passwordChange) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Change password transaction");
						}

						BasicAttribute attribute = null;
						if (serverType.equalsIgnoreCase("OpenLDAP")) {
							// OpenLDAP: pwdReset is TRUE unless the pre-expire check returned
							// false.
							if ( openLDAPAdminReset ) {
								attribute = getBasicAttribute("pwdReset", "TRUE");
							}else if ( !openLDAPAdminReset ) {
								attribute = getBasicAttribute("pwdReset", "FALSE");
							}
						}
						// novellAdminReset starts false, so this block runs on every password
						// change unless the eDirectory pre-expire check returned true. Clearing
						// modsList makes the second modify send only the follow-up attribute, not
						// the first batch again.
						if (adamAdminReset || sunOneAdminReset || !novellAdminReset) {
							modsList.clear();
							if (adamAdminReset) {
								// ADAM gets pwdLastSet 0 and SunOne gets passwordExpirationTime
								// "0" after the password change.
								attribute = getBasicAttribute("pwdLastSet", Integer.toString(0));

							}else if (sunOneAdminReset) {
								attribute = getBasicAttribute("passwordExpirationTime", "0");

							}else if (!novellAdminReset) {
								if (serverType.equalsIgnoreCase("eDirectory")) {
									// eDirectory: the expiry is the current time plus
									// passwordExpirationTime months, 12 when unset; a setting of 6
									// moves it six months ahead. A non-numeric setting throws
									// after the password modify was already applied, and the
									// request is reported failed.
									SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
									String expireTime = getStringAttribute("passwordExpirationTime");
									int numberOfMonths = 12; //default
									if(!Util.isNullOrEmpty(expireTime)) {
										numberOfMonths = Integer.parseInt(expireTime);
									}
									Calendar cal = null;
									cal = Calendar.getInstance();
									cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
									cal.add(Calendar.MONTH, numberOfMonths);
									Date now = cal.getTime();
									attribute = getBasicAttribute("passwordExpirationTime", dateFormatter.format(now).toString());
								}
							}
						}

						// Tivoli specific handling for admin password reset operation
						if (!tivoliAdminReset && serverType.equalsIgnoreCase("Tivoli")) {
							modsList.clear();
							attribute = getBasicAttribute("pwdReset", "FALSE");
							// The control is set on the shared context, so it is removed again
							// after the modify below.
							ServerAdministrationControl serverAdministrationControl = new ServerAdministrationControl();
							((LdapContext) ldapCtx).setRequestControls(serverAdministrationControl.getControls());
						}
						if(attribute != null){
							if (log.isDebugEnabled()) {
								  log.debug(_requestID + " Modifying attribute after change password" );
							}

								modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
									attribute));

							modsArr = modsList.toArray(new ModificationItem[modsList.size()]);
							
							// A failure of this follow-up modify is only logged at debug level;
							// the main modification is already applied and the result stays
							// committed.
							try {
							ldapCtx.modifyAttributes(escapeLDAPSearchFilter(objectId), modsArr);

							// Resetting Tivoli request controls
							if (!tivoliAdminReset && serverType.equalsIgnoreCase("Tivoli")) {
								((LdapContext) ldapCtx).setRequestControls(null);
							}
						  } catch (Exception e) {
                                                    if (log.isDebugEnabled()) {
                                                            log.debug(_requestID + " Failed to modify object["+objectId+"]:"+ e.getMessage());
                                                    }
						}
					  }
					}
					
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					if (log.isInfoEnabled()) {
						log.info(_requestID + " Modified object:" + objectId);
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result.setStatus(ProvisioningResult.STATUS_FAILED);
					result.addError(e.getMessage());
					
					if (log.isErrorEnabled()) {
						log.error(_requestID +" Failed to modify object["+objectId+"]: "+ e.getMessage(), e);
					}
					
					return result;
				}
			}
			
			ProvisioningResult result1 = null;
			
			// Group memberships are handled only for account requests, after the account's own
			// attributes were written.
			if ("account".equals(schema.getObjectType())) {

				// The current account is read first so membership changes can be compared with the
				// groups it already has.
				ResourceObject obj = getObject("account",objectId, null);	
				
				// Handle the default group for RACF.
				if ("RACFLDAP".equalsIgnoreCase(serverType) && 
						Util.isNotNullOrEmpty(racfDefaultGroup)) {
					if (log.isDebugEnabled()) {
							log.debug(_requestID + "Modifying DefaultGroup for Account");
					}
					
					ProvisioningResult defaultGrpresult = new ProvisioningResult();
					try {
						// The connection to the new default group is created before
						// racfDefaultGroup is set to it. obj was read before this change, so
						// currentDefGrp below is the previous default group.
						createRACFConnection(objectId, racfDefaultGroup, null);
						
						ModificationItem[] modsArr = 
							new ModificationItem[]{new ModificationItem(
							DirContext.REPLACE_ATTRIBUTE, 
							getBasicAttribute("racfDefaultGroup", racfDefaultGroup))};
						if (ldapCtx != null) {
							ldapCtx.modifyAttributes(escapeLDAPSearchFilter(objectId), modsArr);
						}
						defaultGrpresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
						
					if (doModifyConnections(entitlementAttrs4Groups, racfDefaultGroup, connectionAttrReqs )) {

						 modifyRACFConnectionAttributes(
								 escapeLDAPSearchFilter(objectId), racfDefaultGroup, connectionAttrReqs);
					} else {
						if (log.isErrorEnabled()) {
						  log.error(_requestID + "Unable to modify default group ["+racfDefaultGroup+"]" +
							  	" with specified connection properties due to provisionPropertiesToAllConnections is unchecked" );
						}
						defaultGrpresult.setStatus(ProvisioningResult.STATUS_FAILED);
						defaultGrpresult.addError("Unable to modify default group ["+racfDefaultGroup+"]" +
						  	" with specified connection properties due to provisionPropertiesToAllConnections is unchecked" );

                    }
					
					 // Remove existing defaultGroup
					   if (getBooleanAttribute("dropDefaultGroupConnection")) {
						   String currentDefGrp = (String) obj.getAttribute("racfDefaultGroup");
						   if(Util.isNotNullOrEmpty(currentDefGrp)) {
						       deleteRACFConnection(objectId, currentDefGrp, getRequiredStringAttribute("racfConnectProfileDN"));
						   }
					   }

					} catch (Exception e) {
						StringBuilder errormsg = new StringBuilder();
						if (log.isErrorEnabled()) {
							log.error(_requestID + "Failed to modify default group ["+racfDefaultGroup+"]:"+ e.getMessage(), e);
					    }	
						errormsg.append("Failed to modify default group ["+racfDefaultGroup+"]: ");
						errormsg.append(e.getMessage());
						defaultGrpresult.setStatus(ProvisioningResult.STATUS_FAILED);
						defaultGrpresult.addError(errormsg.toString());

					} 
					
				//Setting result to the request
				 racfDefaultGroupAttrreq.setResult(defaultGrpresult);
				}
								
				// memberOfGroups is shared by all group types below and is cleared only when a new
				// set of current groups is found.
				List<String> memberOfGroups = new ArrayList<String>();
				if (isMultigrp && entitlementAttrsMap != null) {
					Iterator<String> keyList = entitlementAttrsMap.keySet().iterator();
					while (keyList.hasNext()) {
						String objectType = keyList.next();
						// Collect the account's current groups of this type
						// from its first matching entitlement attribute.
						String membershipAttrVal="";
						if (obj != null) {
							List<AttributeDefinition> defList = 
								schema.getEntitlementAttributes();
							for (AttributeDefinition def : defList) {
								Object value = 
									obj.getAttribute(def.getInternalOrName());
								if (objectType.equalsIgnoreCase((def.getSchemaObjectType())) && 
										value != null) {
									memberOfGroups.clear();
									memberOfGroups.addAll((Collection) value);
									break;
								}
							}
						}
						Schema groupSchema = getApplication().getSchema(objectType);

						// Configurations without a schema for posixgroups and
						// nisnetgroups are handled by the old config flags.
						if (groupSchema == null && 
							(isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig)) {

							provisionGroupMembershipForNisPosixWithOldConfig(objectId, 
								entitlementAttrsMap, objectType, grpMembershipAttr, 
								memberOfGroups);
							continue;
						}
						
						String membershipAttr = 
							groupSchema.getStringAttributeValue("groupMemberAttribute");
						
						List<String> memberAttributes = groupSchema.getListAttributeValue("memberAttribute");
						
						if(!Util.isEmpty(memberAttributes)){
							// cn or uid takes the member id from the first configured
							// memberAttribute; dn uses the account DN itself.
							if(memberAttributes.contains("cn") || memberAttributes.contains("uid")) {
								membershipAttrVal = evaluateGroupMemberId(objectId, memberAttributes.get(0));
							}
							else if(memberAttributes.contains("dn")) {
								membershipAttrVal = objectId;
							}
						}
						else {
							if(log.isWarnEnabled()){
								log.warn("No memberAttribute found for group type ::"+objectType+" so provisioning operation may not succeed !" );
							    log.warn("Setting membership Attribute to cn");
							}
							membershipAttrVal = evaluateGroupMemberId(objectId, "cn");
						}
						
						if (membershipAttr != null) {
							if (membershipAttrVal != null) {
								membershipAttrVal = formatObjectId(membershipAttrVal, groupSchema, false);
								provisionGroupMembership(membershipAttrVal, membershipAttr, 
										entitlementAttrsMap.get(objectType), objectType, 
										memberOfGroups);
							}
						} else {
							if (log.isWarnEnabled()) {
								log.warn("Found " + objectType + " as native object type.No membership attribute value found for user:" + objectId);	
							}
							
							StringBuilder message = new StringBuilder("No value found for attribute ");
							message.append(membershipAttr).append(" of user ");
							message.append(objectId).append(" required for posixgroup functionality");
						
							updateEntitlementRequestFailure(entitlementAttrs4Groups, message.toString());
						}
					}
				} 
				
				// Below code has value in case of older configurations which support only single groups.
				Schema groupSchema = 
					getApplication().getGroupSchema();
				// Single-group configurations only; multi-group ones were handled above.
				if (!isMultigrp && groupSchema != null) {
					String groupNativeObjectType = groupSchema.getNativeObjectType();
				if (groupNativeObjectType.equalsIgnoreCase("posixgroup")) {
					if (log.isDebugEnabled()) {
						log.debug(_requestID + " Found posixGroup as mapped native group  type");
					}

					String posixMembershipAttr = 
						getGroupMembershipAttribute("posixGroup_Member_Attribute");
					if( posixMembershipAttr != null) {
						// Get the account's current posixgroups.
						if (obj != null) {	
							Object value = obj.getAttribute("posixgroups");
							if (value != null) {
								memberOfGroups.clear();
								memberOfGroups.addAll((Collection) value);
							}
						}	
						 
						String membershipAttrVal = 
							evaluateGroupMemberId(objectId, posixMembershipAttr);
						
						if (membershipAttrVal != null) {
							provisionGroupMembership(membershipAttrVal, grpMembershipAttr,
									entitlementAttrs4Groups, null, 
									memberOfGroups);
						}
					}
					else {
						if (log.isWarnEnabled()) {
						   String errorString = " Found posixgroup as native object type.No membership attribute value found for user:" + objectId;
						   log.warn(_requestID + errorString);
						 }
					}
				} else { 
				
					if (log.isDebugEnabled()) {
						log.debug(_requestID + " provisioning membership for group type:" + groupNativeObjectType);
					}
					
					if (obj != null) {
						// Current groups come from groupEntitlementAttr, or from "groups" when
						// that is unset.
						String grpAttr = "groups";
						if (Util.isNotNullOrEmpty(groupEntitlementAttr)) {
							grpAttr = groupEntitlementAttr;
						}
						
						Object value = obj.getAttribute(grpAttr);
						if (value != null) {
							memberOfGroups.clear();
							memberOfGroups.addAll((Collection) value);
						}
					}
					
					// RACF memberships are provisioned as connections, together with the
					// connection attributes.
					if (serverType.equalsIgnoreCase("RACFLDAP")) {
							provisionRACFMembership(objectId, entitlementAttrs4Groups, connectionAttrReqs, 
									racfDefaultGroup, memberOfGroups);
					} else {
						provisionGroupMembership(objectId, grpMembershipAttr, entitlementAttrs4Groups, null, 
								memberOfGroups);
					}
				}
				}

				// Posix groups collected in the single-group classification use memberUid, with
				// the member id taken from posixGroup_Member_Attribute.
				String refAttribute = getGroupMembershipAttribute("posixGroup_Member_Attribute");
				if (refAttribute != null && posixGroupEntitlements != null && !posixGroupEntitlements.isEmpty()) {
					
					String posixMemberValue = 
						evaluateGroupMemberId(objectId, refAttribute);
					if (posixMemberValue != null) {
						if (obj != null) {    
							Object value = obj.getAttribute("posixgroups");
							if (value != null) {
								memberOfGroups.clear();
								memberOfGroups.addAll((Collection) value);
							}
						}						
						provisionGroupMembership(posixMemberValue, "memberUid", 
								posixGroupEntitlements, null, memberOfGroups);
					} else {
						updateEntitlementRequestFailure(posixGroupEntitlements,
                            "No value found for attribute " + refAttribute + " of user " + objectId +
                            " required for posixgroup functionality" );
					}					
				}
				
				refAttribute = getGroupMembershipAttribute("nisNetGroupTriple_Member_Attribute");
				if (refAttribute != null && nisNetGroupEntitlements != null && 
						!nisNetGroupEntitlements.isEmpty()) {
					String nisNetGroupMemberValue = 
						evaluateGroupMemberId(objectId, refAttribute);
					if (nisNetGroupMemberValue != null) {

						StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
						StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
						
						// use different type of brace set.
						String braceOverride = 
							getStringAttribute("nisNetGroupTriple_Brace_Override");
						if (braceOverride != null && !braceOverride.equalsIgnoreCase("(")) {
							if (log.isDebugEnabled()) {
								log.debug(_requestID + " Brace type '" + braceOverride + "' configured " +
										"for nisNetGroupTriple");
							}
							resolveNisNetGroupTripleBraces(braceOverride, 
									nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
							nisNetGroupMemberValue = nisNetGroupTripleOpenBrace.toString() + 
							"," + nisNetGroupMemberValue + "," + nisNetGroupTripleClosingBrace.toString();
						}
						else {
							// The member fills the user slot of a nisNetgroupTriple
							// (host,user,domain): member id "u1" gives "(,u1,)". braceOverride
							// swaps the round brackets for another pair.
							nisNetGroupMemberValue = "(," + nisNetGroupMemberValue + ",)";
						}

						if (log.isDebugEnabled()) {
							log.debug(_requestID + " nisNetGroupMember value:" + nisNetGroupMemberValue);
						}
						
						if (obj != null) {
							Object value = obj.getAttribute("nisnetgroups");
							if (value != null) {
								memberOfGroups.clear();
								memberOfGroups.addAll((Collection) value);
							}
						}							
						provisionGroupMembership(nisNetGroupMemberValue,
								"nisnetgrouptriple",
								nisNetGroupEntitlements, null, memberOfGroups);
					} else {
						updateEntitlementRequestFailure(nisNetGroupEntitlements, 
								"No value found for attribute " + refAttribute + " of user " + objectId + 
								" required for nisnetgroup functionality");
					}
				}
			}

			// The object is re-read under the unescaped id and returned as the result object.
			ResourceObject modifiedObject = getObject(schema.getObjectType(), origanalObjectID, null);
			result.setObject(modifiedObject);
			
			return result;
		}
		else {
			if (log.isErrorEnabled()) {
				log.error(_requestID + " No attribute requests found for operation.");
			}
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError("No attribute requests found for operation.Cannot proceed.");
			return result;
		}
	}
	catch (Exception e) {
		if(result == null)
			result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_FAILED);
		result.addError(e.getMessage());
		
		if (log.isErrorEnabled()) {
			log.error(_requestID +" Operation failed for object["+objectId+"]: "+ e.getMessage(), e);
		}	
	}

	return result;
}
	
	
	/**
	 * Wraps a membership value with the schema's memberPrefix and memberSuffix, if both are configured
	 * @param membershipAttrVal
	 * @param schema
	 * @param forFilter
	 * @return formated value
	 */
	public String formatObjectId(String membershipAttrVal,Schema schema,boolean forFilter)
	{
		String objectIdPrefix = null;
		String objectIdSuffix = null;
		objectIdSuffix = schema.getStringAttributeValue("memberSuffix");
		objectIdPrefix = schema.getStringAttributeValue("memberPrefix");
		
		// The value is wrapped only when both prefix and suffix are configured. With only one of
		// them set, it is returned unchanged.
		if(!Util.isNullOrEmpty(objectIdSuffix) && !Util.isNullOrEmpty(objectIdPrefix))
		{
			// For filters the prefix and suffix get wildcards so that complex values still match.
			// With prefix "uid=", suffix ",ou=people" and value "jdoe" the plain result is
			// "uid=jdoe,ou=people" and the filter form is "uid=*jdoe*,ou=people".
			if(forFilter)
			{
				//In case of usage in filter, appropriate wildcards needs to be added to handle providing membership functionality for complex values
				objectIdSuffix = "*" + objectIdSuffix;
				objectIdPrefix = objectIdPrefix + "*";				
			}
		
			membershipAttrVal = objectIdPrefix + membershipAttrVal + objectIdSuffix;
		}
		
		return membershipAttrVal;
	}
	
	
	/***
	 * Deletes the object identified by the request's native identity
	 */
	public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req)
	{
		ProvisioningResult result = new ProvisioningResult();
		String objectId = "";

		try
		{
			objectId = req.getNativeIdentity();
			
			if (ldapCtx == null)
				throw new ConnectorException(_requestID + " Invalid connection object.Cannot handle transaction");
			
			// When charsToEscapeInDN is configured the DN is escaped with
			// escapeCharsWhileProvisioning. Otherwise it goes through escapeLDAPSearchFilter. The
			// same rule is used for group DNs in provisionGroupMembership.
			if(!Util.isAnyNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
			{
				objectId = escapeCharsWhileProvisioning(objectId);
				ldapCtx.destroySubcontext(objectId);
			}
			else
			{
				ldapCtx.destroySubcontext(this.escapeLDAPSearchFilter(objectId));
			}
			
			// The result is committed only after destroySubcontext returns without error.
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			if (log.isInfoEnabled())
				log.info(_requestID + " Deleted object: " + objectId);
		}
		catch (Exception ex)
		{
			// On RACFLDAP an IKJ56702I message is treated as a successful delete
			if (this.serverType.equalsIgnoreCase("RACFLDAP") && ex.getMessage().contains("IKJ56702I"))
			{
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				log.info("Deleted object:" + objectId);
			}
			else
			{
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(ex.getMessage());

				if (log.isErrorEnabled())
					log.error(_requestID + " Failed to delete object[" + objectId + "]:" + ex.getMessage(), ex);
			}
		}
		return result;
	}
	
	/**
	 * Puts every group value of the attribute request into the entitlement map, keyed by group.
	 * A value that cannot be converted to a list is stored as a single entry.
	 * 
	 * @param entitlementAttrs4Groups - post call holds all the groups where user entitlements need to be added/removed
	 * @param attrRequest  - PlanAttributeRequest
	 * @param attrName - attribute name
	 * @param attrVal - attribute value(s) of the request
	 */
	protected void insertGroupEntitlements(Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementAttrs4Groups,
											ProvisioningPlan.AttributeRequest attrRequest,
											String attrName,
											Object attrVal)
	{
		Object[] groups = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " attribute: " + attrName + " values: " + attrVal.toString() + " operation: " + attrRequest.getOperation().toString());
			}
			
			// A single value or a list both become an array of groups. If the conversion throws,
			// the whole value is stored as one key.
			List groupsList = Util.asList(attrVal);
			
			if (groupsList != null)
			{
				groups = groupsList.toArray();
			}
		}
		catch (Exception e) 
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Could not convert attribute value: " + attrVal + " to List type: " + e.getMessage() + ".  Treating it as a scalar");				
			}
			
			if (null != entitlementAttrs4Groups)
				entitlementAttrs4Groups.put(attrVal.toString(), attrRequest);
			
			return;
		}
		
		if (groups != null)
		{
			for (Object group : groups)
			{
				if (log.isDebugEnabled())
				{
					log.debug(_requestID + " group: " + group.toString() + " operation: " + attrRequest.getOperation().toString());
				}
				try
				{
					// Hashtable rejects null keys and values. A value that cannot be stored is
					// logged and skipped, and the rest still go in. A repeated group name keeps
					// the last request.
					if (null != entitlementAttrs4Groups)
						entitlementAttrs4Groups.put(group.toString(), attrRequest);
				}
				catch (Exception e)
				{
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + " Could not insert value: " + group.toString() + " into entitlement cache: " + e.getMessage());
					}
				}
			}
		}
		else
		{
			if (log.isWarnEnabled())
			{				
				log.warn(_requestID + " No values found or attribute: " + attrName);
			}
		}
	}
	
	/**
	 * Creates a filter to get appropriate group membership
	 * 
	 * @return the filter, or null if it could not be created
	 */
	private String getMembershipFilter(String userId, String grpMembershipAttr,String type)
	{
		String filter = null;
		
		try
		{
			Schema schema = getSchema(type);
			// The value is escaped before formatObjectId adds its wildcards, so the added '*' stay
			// wildcards while any '*' in the user id is matched literally.
			userId = formatObjectId(escapeFilterValue(userId),schema,true);
			// Example: object type "groupOfNames" and attribute "member" give
			// "(&(objectclass=groupOfNames)(member=uid=*jdoe*,ou=people))". Any failure leaves the
			// filter null.
			filter = "(&(objectclass=" + schema.getNativeObjectType() + ")(" + grpMembershipAttr + "=" + userId +"))";
			
		}
		catch(Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Membership filter creation failed for user [" + userId +"]:" + e.getMessage(), e);
			}
		}
	
		return filter;
	}
	
	/**
	 * Escapes special characters of an assertion value used within a search filter (RFC 4515)
	 * @param value
	 * @return escaped value
	 */
	protected static String escapeFilterValue(String value)
	{
		// A null value returns null. Each special character becomes a backslash and two hex
		// digits, so "a*b" becomes "a\2ab".
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Handles provisioning for old config
	 * 
	 * @param entitlementAttrsMap
	 * @param groupObjectType
	 * @param grpMembershipAttr
	 * @param memberOfGroups
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws NamingException
	 * @throws Exception
	 */
	private void provisionGroupMembershipForNisPosixWithOldConfig(String objectId, HashMap<String, Hashtable<String, ProvisioningPlan.AttributeRequest>> entitlementAttrsMap, String groupObjectType, String grpMembershipAttr, List<String> memberOfGroups) throws GeneralException, ConnectorException, NamingException, Exception
	{
		Hashtable<String, ProvisioningPlan.AttributeRequest> posixGroupEntitlements = null;
		Hashtable<String, ProvisioningPlan.AttributeRequest> nisNetGroupEntitlements = null;
		String refAttribute = "";
		
		//old config
		if (groupObjectType.equalsIgnoreCase("posixgroup"))
		{
			posixGroupEntitlements = entitlementAttrsMap.get(groupObjectType);
			
			//support for old config
			refAttribute = getGroupMembershipAttribute("posixGroup_Member_Attribute");
			
			// Work is done only when a reference attribute is configured and there are
			// entitlements for this group type. A user without a value for that attribute fails
			// every entitlement of the type.
			if (refAttribute != null && (posixGroupEntitlements != null) && (!posixGroupEntitlements.isEmpty()))
			{
				String posixMemberValue = evaluateGroupMemberId(objectId, refAttribute);
						
				if (posixMemberValue != null)
				{
					provisionGroupMembership(posixMemberValue, "memberUid", posixGroupEntitlements, null, memberOfGroups);
				}
				else
				{
					updateEntitlementRequestFailure(posixGroupEntitlements, "No value found for attribute " + refAttribute + " of user " + objectId + " required for posixgroup functionality");
				}
			}
		}
		else if (groupObjectType.equalsIgnoreCase("nisNetgroup"))
		{				
			nisNetGroupEntitlements = entitlementAttrsMap.get(groupObjectType);
			//support for old config
			refAttribute = getGroupMembershipAttribute("nisNetGroupTriple_Member_Attribute");

			if (refAttribute != null && (nisNetGroupEntitlements != null) && (!nisNetGroupEntitlements.isEmpty()))
			{					
				String nisNetGroupMemberValue = evaluateGroupMemberId(objectId, refAttribute);
				
				if (nisNetGroupMemberValue != null)
				{
					String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
					// Any brace setting other than "(" is resolved into an opening and a closing
					// brace, and these wrap the triple instead of parentheses.
					if(braceOverride != null && !braceOverride.equalsIgnoreCase("("))
					{
						if (log.isDebugEnabled())
						{
							log.debug(_requestID + " Brace type '"+ braceOverride + "' configured for nisNetGroupTriple");
						}
						
						StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
						StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
						
						this.resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
						nisNetGroupMemberValue = nisNetGroupTripleOpenBrace.toString() + "," + nisNetGroupMemberValue + "," + nisNetGroupTripleClosingBrace.toString();
					}
					else
					{
						// By default the member value fills the user slot of a (host,user,domain)
						// triple, so "jdoe" becomes "(,jdoe,)".
						nisNetGroupMemberValue = "(," + nisNetGroupMemberValue + ",)";
					}
					
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + " nisNetGroupMember value:" + nisNetGroupMemberValue);
					}
					provisionGroupMembership(nisNetGroupMemberValue, "nisnetgrouptriple", nisNetGroupEntitlements, null, memberOfGroups);
				}
				else
				{
					updateEntitlementRequestFailure(nisNetGroupEntitlements, "No value found for attribute " + refAttribute + " of user " + objectId + " required for nisnetgroup functionality");
				}

			}
		}
		
		if (log.isInfoEnabled())
		{
			log.info(_requestID + " Completed provisioning entitlements for object:" + objectId);
		}
	}
	
	/**
	 * Adds/Removes/Sets the user's value in the membership attribute of each requested group
	 * @param userId
	 * @param grpMembershipAttr
	 * @param entitlementAttrs
	 * @param type
	 * @param memberOfGroups
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void provisionGroupMembership(String userId, String grpMembershipAttr, Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementAttrs, String type, List<String> memberOfGroups) throws GeneralException, ConnectorException, NamingException, Exception
	{
		ProvisioningResult result = null;
		
		if ((null != entitlementAttrs) && (!entitlementAttrs.isEmpty()))
		{
			String membershipFilter = null;
			//fetch existing groups - used to skip add/remove requests that would be no-ops
			boolean queryUserMembershipRequired = getBooleanAttribute("queryUserMembership");
			if(queryUserMembershipRequired)
			{
				// A non-empty type other than "group" builds the filter from that type's schema.
				// Otherwise the filter depends on the membership attribute.
				if(Util.isNotNullOrEmpty(type) && !type.equalsIgnoreCase("group"))
				{
					
					membershipFilter = getMembershipFilter(userId,grpMembershipAttr,type);
	
				}
				else if (grpMembershipAttr.equalsIgnoreCase("nisnetgrouptriple"))
				{
					membershipFilter = getNisNetGroupMembershipFilter(userId);
				}
				else if (grpMembershipAttr.equalsIgnoreCase("memberUid"))
				{
					membershipFilter = "(&(objectclass=posixgroup)(memberuid=" + escapeFilterValue(userId) + "))";
				}
				// This replaces the caller's memberOfGroups with the freshly queried membership.
				// The no-op checks below and the Set removals work from this list.
				memberOfGroups = getGroupMembership(userId,membershipFilter,type);
			}
						
			String modValue = null;
			
			for (String groupId : entitlementAttrs.keySet())
			{				
				//instantiate default result
				result = new ProvisioningResult();
				// modValue is reset to the user id on every pass.
				modValue = userId;
				
				ProvisioningPlan.AttributeRequest req = entitlementAttrs.get(groupId);
				
				if (req != null)
				{					
					ProvisioningPlan.Operation op = req.getOp();
					
					if(queryUserMembershipRequired)
					{
						// With membership known, adding to a group the user is already in, or
						// removing from one the user is not in, is committed with a warning and no
						// directory call is made.
						if ( (op == ProvisioningPlan.Operation.Add) || (op == ProvisioningPlan.Operation.Set))
						{
							if ((memberOfGroups != null) && (memberOfGroups.contains(groupId)))
							{
								result.setStatus(ProvisioningResult.STATUS_COMMITTED);
								result.addWarning("User is already a member of " + groupId + ".  Cannot re-add entitlement");
								req.setResult(result);
								continue;
							}
								
						}
						else if (( op== ProvisioningPlan.Operation.Remove) &&
								(memberOfGroups != null) && (!memberOfGroups.contains(groupId)))
						{
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							result.addWarning("User is not a member of " + groupId + ".  Cannot remove non-existing entitlement");
							req.setResult(result);
							continue;
						}
				
					}
					
					ModificationItem[] mods = new ModificationItem[1];
					
					Attribute mod0 = new BasicAttribute(grpMembershipAttr, modValue);
	
					if (op == ProvisioningPlan.Operation.Remove)
					{
						if (log.isInfoEnabled())
						{
							log.info(_requestID + " Removing entitlement for user:" + userId + " from group:" + groupId);
						}
						mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod0);
					}
					else if (op == ProvisioningPlan.Operation.Add)
					{
						if (log.isInfoEnabled())
						{
							log.info(_requestID + " Adding entitlement for user:" + userId + " to group:" + groupId);
						}
						mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod0);
					}
					else if ( (op == ProvisioningPlan.Operation.Set))
					{
						if (log.isInfoEnabled())
						{
							log.info(_requestID + " Setting entitlement for user:" + userId + " to group:" + groupId);
						}
						//Remove user from all existing groups before adding to the set group
						
						if (!Util.isEmpty(memberOfGroups))
						{
							// Set first removes the user from every group it currently belongs to,
							// and stops at the first removal that fails. Only groups that were
							// actually removed are tracked.
							List<String> removedGroups = new ArrayList<String>();
							ModificationItem[] modList = null;
							for (String memberOfGroup : memberOfGroups)
							{
								try
								{
									modList = new ModificationItem[1];
									modList[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(grpMembershipAttr, modValue));
									if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
									{
										String memberOfGroupgroupId = memberOfGroup;
										if(Util.isNotNullOrEmpty(memberOfGroup))
										{
											memberOfGroupgroupId = escapeCharsWhileProvisioning(memberOfGroup);
										}
										ldapCtx.modifyAttributes(memberOfGroupgroupId, modList);
									}
									else
									{
										ldapCtx.modifyAttributes(this.escapeLDAPSearchFilter(memberOfGroup), modList);
									}
									removedGroups.add(memberOfGroup);
								}
								catch (Exception exception)
								{
									if (log.isErrorEnabled())
									{
										log.error(_requestID + " Error occured while setting group " + groupId + "Unable to remove user " + userId + " from " + memberOfGroup + " : " + exception.getMessage());
									}
									result.setStatus(ProvisioningResult.STATUS_FAILED);
									result.addError("Error occured while setting group " + groupId + "Unable to remove user " + userId + " from " + memberOfGroup + " : " + exception.getMessage());
									break;
								}
							}
							// Groups already removed are dropped from memberOfGroups, so a later
							// Set request in this same loop does not try to remove them again.
							memberOfGroups.removeAll(removedGroups);
						}
						//Do not perform set operation for an Empty group id
						if (Util.isNullOrEmpty(groupId) && !result.isFailed())
						{
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							req.setResult(result);
							continue;
						}			
						if (result.isFailed())
						{
							for(Message m : result.getErrors())
								shouldRetry(null,m.getMessage(),result);
							
							req.setResult(result);
							continue;
						}
						else
						{
							//do add
							mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod0);
						}
					}
					else
					{
						if (log.isErrorEnabled())
						{
							log.error(_requestID + " Provisioning plan operation: " + op.toString() + " does not resolve to " + "ADD/REMOVE/REPLACE LDAP operations");
						}
					}
						
					try
					{
						//special part for escape characters.
						if (!Util.isAnyNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
						{
							if(Util.isNotNullOrEmpty(groupId))
							{
								// groupId is reassigned to its escaped form, so the log lines and
								// messages below show the escaped id.
								groupId = escapeCharsWhileProvisioning(groupId);
							}
							ldapCtx.modifyAttributes(groupId, mods);
						}
						else ldapCtx.modifyAttributes(this.escapeLDAPSearchFilter(groupId), mods);
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						if (log.isDebugEnabled())
						{
							log.debug(_requestID + " Added requested entitlement.");
						}
					}   
					catch (NoSuchAttributeException notFoundEx)
					{						
						if (log.isWarnEnabled())
						{
							log.warn(_requestID + " Cannot remove entitlement " + groupId + " for user " + userId + " Entitlement does not exist.", notFoundEx);
						}
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						//Nothing to do for already committed entitlements.
						result.addWarning("Entitlement '" + groupId + "' not found for user. Cannot remove non-existing entitlement" + notFoundEx.getMessage());
					}
					catch (NameNotFoundException nameNotFoundEx)
					{
						//If the group does not exist and the operation is remove, we return status as committed.
						//We return status as failed for any other operation.
						if (ProvisioningPlan.Operation.Remove == req.getOp())
						{
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						}
						else 
						{
							if (log.isErrorEnabled())
							{
								log.error(_requestID + " Cannot " + req.getOp() + " entitlement " + groupId + " for user " + userId + " Entitlement does not exist.", nameNotFoundEx);
							}
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							result.addError("Entitlement '" + groupId + "' not found for user. Cannot " + req.getOp() + " non-existing entitlement" + nameNotFoundEx.getMessage());
						}
					}
					catch (AttributeInUseException alreadyExistEx)
					{						
						if (log.isWarnEnabled())
						{
							log.warn(_requestID + " Cannot add entitlement " + groupId + " for user:" + userId + ". " +
									"Entitlement already exists.", alreadyExistEx);
						}
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						//Nothing to do for already committed entitlements.
						result.addWarning("Entitlement '" + groupId + "' already exists for user."
								+ " Cannot re-add entitlement" + alreadyExistEx.getMessage());
					}
					catch (Exception ex)
					{
						if (log.isErrorEnabled())
						{
							log.error(_requestID + " Cannot " + req.getOp() + " entitlement " + groupId + " for user " + userId + " : " + ex.getMessage(), ex);
						}
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addError("Cannot " + req.getOp() + " entitlement '" + groupId + "' for user " + userId + " : " + ex.getMessage());
					}					
				
					//update result
					if (result.isFailed())
					{
						for(Message m : result.getErrors())
							shouldRetry(null,m.getMessage(),result);
					}
					req.setResult(result);
				}
			}
		}
	}

	/**
	 * Checks to see if attribute values collection (from single result of search) contains provided value
	 * Value comparison is not case sensitive 
	 * @param ldapAttrsVals
	 * @param attribute
	 * @param valToCompare
	 * @return true if provided value is found in attribute, false otherwise.
	 * If valToCompare is null or empty and attribute is non-empty, return true (since any value exists in attribute)
	 * @throws ConnectorException
	 * @throws NamingException
	 */
	protected boolean containsVal(Attributes ldapAttrsVals, String attribute, String valToCompare) throws ConnectorException, NamingException
	{
		Attribute attrVal = ldapAttrsVals.get(attribute);
		String val = null;
		
		if (attrVal != null)
		{
			// A present attribute matches any null or empty value. A missing attribute never
			// matches, even for an empty value.
			if (Util.isNullOrEmpty(valToCompare))
			{
				return true;
			}
			else
			{	
				// Each value is compared by its string form, ignoring case.
				for (int i = 0; i < attrVal.size(); i++)
				{
					val = attrVal.get(i).toString();
					
					if (val.equalsIgnoreCase(valToCompare))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a BasicAttribute from the given value; non-string values are stored as the bytes of their string form
	 * @param attributeName
	 * @param attributeValue
	 * @return the attribute
	 */
	@TracedSpecialCase
	@TracedKeyValueParams(keyParamName = "attributeName", valueParamName = "attributeValue")
	protected BasicAttribute getBasicAttribute(String attributeName, Object attributeValue)
	{
		BasicAttribute attribute;
		
		// Each element of a collection becomes its own value. An empty collection gives an
		// attribute with no values.
		if (attributeValue instanceof Collection)
		{
			attribute = new BasicAttribute(attributeName);
			Collection values = (Collection) attributeValue;
			
			if (values != null && !values.isEmpty())
			{
				for (Object value : values)
				{
					// Non-String values are stored as the bytes of toString() in the platform
					// default charset, so Integer 42 becomes the bytes of "42". Null elements stay
					// null.
					attribute.add(value != null && !(value instanceof String) ? value.toString().getBytes() : value);
				}
			}
		}
		else
		{
			attribute = new BasicAttribute(attributeName,
					attributeValue != null && !(attributeValue instanceof String) ? attributeValue.toString().getBytes() : attributeValue);
		}
		
		return attribute;
	}
	
	
	/**
	 * Returns all values of the given attribute as a NamingEnumeration, or null if not found
	 * @param ldapObjAttrs
	 * @param ldapAttr
	 * @return
	 */
	private Object getLDAPAttributeValue(Attributes ldapObjAttrs, String ldapAttr)
	{
		Object value = null;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Within LDAPConnector.getLDAPAttributeValue()");
			}
			
			if (null != ldapObjAttrs)
			{
				Attribute attr = ldapObjAttrs.get(ldapAttr);
				if (null != attr)
				{
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + "Found attribute:" + attr);
					}
					// getAll returns every value as a NamingEnumeration. The method returns null
					// when the attributes are null, the attribute is absent, or reading it throws.
					value = attr.getAll();	
				}
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Failed to return attribute " + ldapAttr + " value.  Msg: " + e.getMessage(), e);
			}
		}
		
		if (log.isDebugEnabled())
		{
			log.debug(_requestID + " Exiting LDAPConnector.getLDAPAttributeValue()");
		}
		
		return value;
	}
	
	/**
	 * Retrieves highest change number
	 * @param attribute
	 * @param ldapContext
	 * @return highest change number from LDAP
	 * @throws ConnectorException
	 */
	public String getHighestChangeNumber(String attribute, LdapContext ldapContext) throws ConnectorException
	{
		String highestChange = null;
		
		boolean bCloseContext = false;
		
		try
		{
			// A context is opened here only when none is passed in, and only a context opened here
			// is closed in finally.
			if (ldapContext == null)
			{
				ldapContext = connect();
				bCloseContext = true;
			}
			
			if (ldapContext == null)
			{
				throw new ConnectorException(_requestID + " LDAPContext is invalid.  Cannot proceed...");
			}
			
			// The empty name reads the entry the context itself points at, asking only for the
			// requested attribute.
			Attributes attrs = ldapContext.getAttributes("", new String[] {attribute});
			
			if (null != attrs && attrs.size() > 0)
			{
				Attribute attr = attrs.get(attribute);
				if (attr == null)
				{
					throw new Exception(_requestID + "Cannot find " + attribute + ".Cannot retrieve highestChange.");
				}
				
				// Only the first value is returned.
				highestChange = attr.get().toString();
				
				if (log.isDebugEnabled())
				{
					log.debug(_requestID + "Attribute :" + attribute + " value:" + highestChange);
				}
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + "Could not retrieve value highestChange attribute:" + attribute + ".Message:" + e.getMessage(), e);
			}
		}
		finally
		{
			if (bCloseContext)
			{
				closeContext(ldapContext);
				ldapContext = null;
			}
		}
		return highestChange;
	}
	
	/**
	 * Opens its own connection and closes it after reading.
	 */
	public String getHighestChangeNumber(String attribute) throws ConnectorException
	{
		return getHighestChangeNumber(attribute, null);
	}
	
	/**
	 * Retrieves first value of
	 * <b>Multi</b>-valued ldap attribute only
	 * @param ldapObjAttrs
	 * @param ldapAttr
	 * @return
	 */
	public String getSingleLDAPAttrValue(Attributes ldapObjAttrs, String ldapAttr) throws ConnectorException
	{
		if (log.isDebugEnabled())
		{
			log.debug(_requestID + " Within LDAPConnector.getSingleLDAPAttrValue()");
		}
		
		String value = null;
		NamingEnumeration enumer = null;
		
		try
		{
			Object obj = getLDAPAttributeValue(ldapObjAttrs, ldapAttr);
			
			if (null != obj)
			{
				enumer = (NamingEnumeration)obj; 
				
				// Only the first value is read, and an absent attribute gives null. Read errors
				// are rethrown as ConnectorException.
				if (enumer.hasMore())
				{
					value = enumer.next().toString();
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + " Attribute:" + ldapAttr + " Value:" + value);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error(_requestID + " Could not retrieve value of attribute: " + ldapAttr, e);
			}
			throw new ConnectorException(_requestID + " Could not retrieve value of attribute: " + ldapAttr + ".  Message: " + e.getMessage());
		}
		
		if (log.isDebugEnabled())
		{
			log.debug(_requestID + " Exiting LDAPConnector.getSingleLDAPAttrValue()");
		}
		
		return value;
	}

    public String getObjectGUIDAsString(byte[] GUID) {
        String strGUID = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Within LDAPConector.getObjectGUIDAsString()");
            }
            // Only arrays of at least 16 bytes are formatted; a null or shorter array yields null.
            // The first three groups are written byte-reversed and the last two in stored order,
            // so bytes 00 01 02 … 0F give "{03020100-0504-0706-0809-0a0b0c0d0e0f}", in lowercase
            // hex.
            if (GUID != null && (GUID.length > 15)) {
                strGUID = "{";
                // The 0xFF mask turns signed bytes into 0..255, so a byte of -1 becomes "ff"
                // rather than a negative hex string.
                strGUID = strGUID + addLeadingZero((int) GUID[3] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[2] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[1] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[0] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[5] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[4] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[7] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[6] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[8] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[9] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[10] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[11] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[12] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[13] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[14] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[15] & 0xFF);
                strGUID = strGUID + "}";
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) 
                log.error(_requestID + " Error occurred while forming objectGUID value.  Message: " + e.getMessage(), e);
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting LDAPConnector.getObjectGUIDAsString()");
        }
        return strGUID;
    }

    /**
     * Pads a value in 0..15 to two hex digits, so 10 gives "0a" and 255 gives "ff". Callers mask
     * to 0..255, so each byte always becomes exactly two characters.
     */
    protected String addLeadingZero(int k) {
        return (k <= 0xF) ? ("0" + Integer.toHexString(k)) : Integer.toHexString(k);
    }

    protected void initializeDeltaIterationMode() {
        if (null != serverType) {
            // serverType is compared case-insensitively. Any other value leaves both the mode and
            // the change attribute unchanged, which is null unless set earlier.
            if (serverType.equalsIgnoreCase("AD") || serverType.equalsIgnoreCase("ADAM")) {
                deltaIterMode = DeltaIterationMode.USN_CHANGE;
                lastChangeAttribute = "highestCommittedUSN";
            } else if (serverType.equalsIgnoreCase("SunOne") || serverType.equalsIgnoreCase("Tivoli")) {
                deltaIterMode = DeltaIterationMode.CHANGE_LOG;
                lastChangeAttribute = "lastchangenumber";
            }
            if (log.isInfoEnabled()) log.info(_requestID + " Performing aggregation for serverType: " + serverType);
        }
        if (log.isInfoEnabled()) log.info("requestID: " + _requestID + " Exiting initializeDeltaIterationMode");
    }

    public String readLastChangeNumber(Schema schema) throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within LDAPConnector.readLastChangeNumber()");
        }

        String savedUSNChanged = null;
        Object savedObject = null;
        Object appObj = null;
        appObj = this.getApplication().getAttributeValue("deltaAggregation");
        List<Schema> groupSchemaList = this.getApplication().getGroupSchemas();

        // The map lives under the "deltaAggregation" application attribute. Its absence means no
        // full aggregation has stored a starting point, hence the configuration error below.
        if (appObj != null) {
            HashMap<String, String> changeNumberMap = (HashMap) appObj;
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Found map in app object.Initialiing LDAPIterator as a delta aggregator");
            }
            // A missing key throws, but a key present with a null value is read as "0".
            if (schema.getObjectType().equals("account")) {
                if (changeNumberMap.containsKey("change_saved_for_users") == false) {
                    log.error(_requestID + " No 'change_saved_for_users' key found for users in application object");
                    throw new ConnectorException(_requestID + " No 'change_saved_for_users' key found for users in application object");
                }
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Found 'change_saved_for_users' key");
                }
                savedObject = changeNumberMap.get("change_saved_for_users");
                if (savedObject != null) {
                    savedUSNChanged = savedObject.toString();
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn(_requestID + " Value for 'change_saved_for_users' key not found.  Initializing it to 0");
                    }
                    savedUSNChanged = "0";
                }
                if (log.isDebugEnabled())
                    log.debug(_requestID + " Value for 'change_saved_for_users' key: " + savedUSNChanged);
            } else if (schema.getObjectType().equals("group") && !isMultiGroupApp) {
                if (changeNumberMap.containsKey("change_saved_for_groups") == false) {
                    log.error(_requestID + " No 'change_saved_for_groups' key found for groups in application object");
                    throw new ConnectorException(_requestID + " No 'change_saved_for_groups' key found for groups in application object");
                }
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Found 'change_saved_for_groups' key");
                }
                savedObject = changeNumberMap.get("change_saved_for_groups");
                if (savedObject != null) {
                    savedUSNChanged = savedObject.toString();
                } else {
                    log.warn(_requestID + " Value for 'change_saved_for_groups' key not found. Initializing it to 0");
                    savedUSNChanged = "0";
                }

                log.debug(_requestID + " Value for 'change_saved_for_groups' key :" + savedUSNChanged);
            } else if (isMultiGroupApp && !schema.getObjectType().equals("account") && !Util.isEmpty(groupSchemaList)) {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Entered in multigroup app flow to get read readLastChangeNumber for schema : " + schema.getObjectType());
                }

                String save4Str = null, groupSchemaObjectType;
                for (Schema groupSchema : groupSchemaList) {
                    groupSchemaObjectType = groupSchema.getObjectType();
                    if (Util.isNotNullOrEmpty(groupSchemaObjectType) && schema.getObjectType().equals(groupSchemaObjectType)) {
                        save4Str = "change_saved_for_" + schema.getObjectType();
                        if (changeNumberMap.containsKey(save4Str)) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found '" + save4Str + "' key");
                            }
                            savedObject = changeNumberMap.get(save4Str);
                            if (savedObject != null) {
                                savedUSNChanged = savedObject.toString();
                            } else {
                                if (log.isWarnEnabled()) {
                                    log.warn(_requestID + " Value for '" + save4Str + "' key not found. Initializing it to 0");
                                }
                                savedUSNChanged = "0";
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Value for '" + save4Str + "' key is: " + savedUSNChanged);
                            }
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " No '" + save4Str + "' key found for " + schema.getObjectType() + " schema in application object");
                            }
                            throw new ConnectorException("No '" + save4Str + "' key found for " + schema.getObjectType() + " schema in application object");
                        }
                    }
                }
            } else {
                // Any other combination, such as a non-account schema in a multi-group application
                // with no group schemas, throws.
                throw new ConnectorException(_requestID + " Unknown object type is being delta aggregated");
            }

            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Exiting LDAPConnector.readLastChangeNumber()");
            }
            return savedUSNChanged;
        } else {
            InvalidConfigurationException ex = new InvalidConfigurationException();
            ex.setDetailedError("ldap_error_message_could_not_find_deta_aggregation_key_in_app");
            ex.setPossibleSuggestion("ldap_error_suggestion_run_full_acct_group_aggregation_once");
            throw ex;
        }
    }

    public void saveLastChangeNumber(Schema schema) throws ConnectorException {

        // lastChangeAttribute is set only by initializeDeltaIterationMode, so that must run first
        // for this lookup to target a server attribute.
        String changeNumberToSave = getHighestChangeNumber(lastChangeAttribute);
        if (log.isDebugEnabled())
            log.debug(_requestID + " Highest change number before Full Aggregation:" + changeNumberToSave);
        // When the server reports no change number nothing is saved. The isDeltaAggregation flag
        // is false here, so a full aggregation may create the map.
        if (changeNumberToSave != null) {
            saveLastChangeNumber(schema, false, changeNumberToSave, null);
        } else {
            if (log.isDebugEnabled())
                log.debug(_requestID + " No changeNumber found to save.");
        }
    }

    public void saveLastChangeNumber(Schema schema, boolean isDeltaAggregation, String changeNumberToSave, Map<String, Object> _options) {
        try {
            String save4Str = null;
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Within LDAPConnector.saveLastChangeNumber()");
            }
            List<Schema> groupSchemaList = this.getApplication().getGroupSchemas();
            

            // grpAggrInTwoPhaseDelta routes every schema, groups included, to the users key.
            if (schema.getObjectType().equals("account") || grpAggrInTwoPhaseDelta) {
                save4Str = "change_saved_for_users";
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Saving last change number for accounts:" + changeNumberToSave);
                }
            } else if (schema.getObjectType().equals("group") && !isMultiGroupApp) {
                save4Str = "change_saved_for_groups";
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Saving last change number for groups:" + changeNumberToSave);
                }
            } else if (isMultiGroupApp && !schema.getObjectType().equals("account") && !Util.isEmpty(groupSchemaList)) {
                // The per-type key is chosen only when the twoPhaseDeltaAgg option is absent or
                // not "true" (case-insensitive). A schema type that matches no group schema also
                // leaves the key unset.
                if (Util.get(_options, "twoPhaseDeltaAgg") == null || !((String)Util.get(_options, "twoPhaseDeltaAgg")).equalsIgnoreCase("true")) {
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID
                                + " Entered in multigroup app flow to retriving save saveLastChangeNumber for schema : "
                                + schema.getObjectType());
                    }
                    
                    for (Schema groupSchema : groupSchemaList) {
                        String groupSchemaObjectType = groupSchema.getObjectType();
                        if (Util.isNotNullOrEmpty(groupSchemaObjectType)
                                && schema.getObjectType().equals(groupSchemaObjectType)) {
                            save4Str = "change_saved_for_" + schema.getObjectType();
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID
                                        + " Saving last change number in  MultigroupSchema for schemaType "
                                        + schema.getObjectType() + " :: " + changeNumberToSave);
                            }
                            break;
                        }
                    }
                }
            } else {
                throw new ConnectorException(_requestID + " Unknown object type found: " + schema.getObjectType());
            }

            HashMap<String, String> changeNumberMap = null;
            Object applicationObj = (HashMap) this.getApplication().getAttributeValue("deltaAggregation");
            if (applicationObj != null) {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Found lastRtrvdChange values in map." + "Need to store new value :" + changeNumberToSave);
                }
                changeNumberMap = (HashMap) applicationObj;
                // A null change number leaves an existing map untouched. In the new-map branch
                // below, though, it is stored as the value.
                if (changeNumberToSave != null) {
                    if (changeNumberMap.containsKey(save4Str)) {
                        changeNumberMap.remove(save4Str);
                        changeNumberMap.put(save4Str, changeNumberToSave);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Saving changeNumber:" + changeNumberToSave + " into application object.");
                        }
                        changeNumberMap.put(save4Str, changeNumberToSave);
                    }
                }
            } else {
                // During delta aggregation a missing map raises an error, which is logged by the
                // catch below. Only a full aggregation may create the map.
                if (isDeltaAggregation) {
                    throw new ConnectorException(_requestID
                            + " Could not find application object during Delta Aggregation."
                            + "  Full aggregation may not have been performed.");
                }
                changeNumberMap = new HashMap<String, String>();
                changeNumberMap.put(save4Str, changeNumberToSave);
            }
            // The map is written back to the application and then to connector state, and that
            // state is persisted. This order lets the next readLastChangeNumber see the new value.
            this.getApplication().removeAttribute("deltaAggregation");
            this.getApplication().setAttribute("deltaAggregation", changeNumberMap);
            this.setConnectorState("deltaAggregation", changeNumberMap);
            this.saveConnectorState();
            if (log.isInfoEnabled())
                log.info(_requestID + " Stored lastchangenumber value :" + changeNumberToSave + " in map");
        } catch (Exception e) {
            log.error(_requestID + " Error occurred while saving latest changenumber." + "Error:" + e.getMessage(), e);
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting LDAPConnector.saveLastChangeNumber()");
        }
    }
    
    public LdapName getLDAPName(String rdnAttr, String ldapString) throws InvalidNameException{
        LdapName ldName = null;
        try {
            // Any string containing "=" is taken as a full DN. Otherwise rdnAttr is prefixed, so
            // rdnAttr "uid" and "jdoe" give "uid=jdoe".
            if (ldapString.contains("=")){
                ldName = new LdapName(ldapString);
            } else{
                ldName = new LdapName( rdnAttr + "=" + ldapString);
            }
        } catch (InvalidNameException invalidNameExc) {
            if (log.isErrorEnabled()) {
                log.error(_requestID + " Unable to convert string " + ldapString + " to ldap name." + invalidNameExc.getMessage(), invalidNameExc);
            }
        }
        
        return ldName;
    }
    
    
    /* This method is used for updating the Provisioning Result with Failure status.  */
    
    public void updateEntitlementRequestFailure(Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementMap,
    String errorMessage){
        // A null or empty map changes nothing. Each request gets its own new result, so results
        // are never shared.
        if(entitlementMap != null && !entitlementMap.isEmpty()){
            Collection<ProvisioningPlan.AttributeRequest> requests =  entitlementMap.values();
            for(ProvisioningPlan.AttributeRequest req : requests){
                ProvisioningResult res = new ProvisioningResult();
                res.addError(errorMessage);
                res.setStatus("failed");
                req.setResult(res);
            }
        }
    }
    
    /**
     * Appends to the caller's builders. A null or "(" override, or an unsupported one, leaves them
     * empty.
     */
    public void resolveNisNetGroupTripleBraces(String braceOverride, StringBuilder nisNetGroupTripleOpenBrace, StringBuilder nisNetGroupTripleClosingBrace)
    {
        if (braceOverride != null && !braceOverride.equals("("))
        {
            if (braceOverride.equals("{"))
            {
                nisNetGroupTripleOpenBrace.append("{");
                nisNetGroupTripleClosingBrace.append("}");
            }
            else if (braceOverride.equals("["))
            {
                nisNetGroupTripleOpenBrace.append("[");
                nisNetGroupTripleClosingBrace.append("]");
            }
            else if (braceOverride.equals("<"))
            {
                nisNetGroupTripleOpenBrace.append("<");
                nisNetGroupTripleClosingBrace.append(">");
            }
            else
            {
                log.error(_requestID + " Unsupported nisNetGroupTriple brace type has been specified");
            }
        }
    }
    
    
    /* This method is used for retrieving the values of the given attribute of the given Object
     * using Range Retrievals, in blocks of 1000 values.
     */
    public List retrieveAttrValUsingRanger(String objectId, String attribute){
        List memberList = null;
        LdapContext ldapContext = null;
        int retryCount = 0;
        try{
            if(log.isDebugEnabled()){
                 log.debug(_requestID + " Within retrieveAttrValUsingRanger()");   
            }
           
           memberList = new ArrayList();
           if(isDomainSettingDefined()) {
               if (log.isDebugEnabled()) {
                   log.debug(_requestID + " Going to create the context from domainSettings for : " + objectId);
               }
               ldapContext = this.createContextForDN(objectId);
               if (ldapContext == null) {
                   String referral = this.getStringAttribute("referral");
                   // The host connection is used only when no referral setting exists or it is
                   // "follow". Any other value leaves the context null and fails the lookup below.
                   if (referral == null || "follow".equalsIgnoreCase(referral)) {
                       if (log.isInfoEnabled()) log.info(_requestID + " ldapContext not created!!! get from host");
                       ldapContext = connect();
                   }
               }
           } else{
               ldapContext = connect();
           }
           if (ldapContext == null) {
               throw new ConnectorException(_requestID + " Failed to connect to server while retreving the members using ranger for: " + objectId);
           } 
           boolean retry = false;
           do {
               try {
                   int low = 0;
                   int high = -1;
                   // Values are fetched in blocks of 1000: the first request is
                   // "attr;range=0-999", then "attr;range=1000-1999", and so on.
                   int range = CONFIG_MAX_RANGE;
                   String highStr = "";
                   while (!highStr.equals("*")) {
                       low = high + 1;
                       high = high + range;
                       String newRange = attribute + ";range=" + low + "-" + high;
                       if (log.isDebugEnabled()) {
                           log.debug(_requestID + " Retrieving attribute: " + newRange);
                       }
                       Name name = null;
                       // The first attempt escapes the id and resolves it against ldapCtx. Only
                       // the AD retry uses the raw id against the context opened here.
                       if (retry) {
                           name = getCompositeName(objectId, ldapContext);
                       } else {
                           name = getCompositeName(escapeLDAPSearchFilter(objectId), (LdapContext) ldapCtx);
                       }
                       Attributes attrs = ldapContext.getAttributes(name, new String[] { newRange });
                       if (attrs != null) {
                           Attribute attr = attrs.get(newRange);
                           // The server names the final block "attr;range=<low>-*", so it is
                           // missing under the requested name. A second lookup under the "*" form
                           // collects it, and setting highStr ends the loop.
                           if (attr == null) {
                               highStr = "*";
                               newRange = attribute + ";range=" + low + "-" + highStr;
                               if (log.isDebugEnabled()) {
                                   log.debug(_requestID + " Retrieving attribute :" + newRange);
                               }
                               attr = attrs.get(newRange);
                           }
                           if (attr != null) {
                               NamingEnumeration vals = attr.getAll();
                               if (vals != null) {
                                   while (vals.hasMore()) {
                                       Object val = vals.next();
                                       memberList.add(val);
                                   }
                               }
                           }
                       } else {
                           if (log.isDebugEnabled()) {
                               log.debug(_requestID + " No attribute/attribute values found using attribute: "
                                       + newRange);
                           }
                           highStr = "*";
                       }
                   }
                   log.info(_requestID + " Retrieved " + memberList.size() + " values for attribute: " + attribute);
                   // Setting retryCount to 2 ends the do-while after a successful pass.
                   retryCount = 2;
               } catch (InvalidNameException e) {
                   log.warn("Failed to get CompositeName of Identity -" + objectId);
                   retryCount++;
                   // Only AD gets a second attempt after an InvalidNameException; every other
                   // server type, and a second failure, rethrows to the outer catch.
                   if (!serverType.equalsIgnoreCase("AD") || retryCount >= 2)
                       throw e;
                   else
                       retry = true;

               }
           } while (retryCount < 2);
        } catch(Exception e){
            log.error(_requestID + " Error occurred while retrieving attribute using range. Error:" + e.getMessage(), e);
        }finally{
            // The context is closed on every path, including after a failure.
            closeContext(ldapContext);
            ldapContext = null;
        }
        
        if(log.isDebugEnabled()){
            log.debug(_requestID + " Exited retrieveAttrValUsingRanger()");   
       }
        
        return memberList;
    }
    
    protected String getPartitionContext(String dn, String filter){
    
        // Combines both inputs into one key, for example
        // "dn:ou=People,dc=example|filter:(objectclass=*)".
        String partitionCtx = "dn:" + dn + "|filter:" + filter;
    
        return partitionCtx;
    }
    
    public String getNisNetGroupMembershipFilter(String netGroupMemberId)
    {
        String membershipFilter = null;
        String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
        // Netgroup membership filter will be '(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*,netGroupMemberId,*) ) )', unless override is specified
        if (braceOverride != null && !braceOverride.equals("("))
        {
            StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
            StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
            resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
            membershipFilter = ("(&(objectclass=nisNetgroup)(nisnetgrouptriple=" + nisNetGroupTripleOpenBrace.toString() + "*," + netGroupMemberId + ",*" + nisNetGroupTripleClosingBrace.toString() + "))");
        }
        else
        {
            // With no override the triple uses parentheses, for example
            // "(nisnetgrouptriple=(*,jdoe,*))".
            membershipFilter = "(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*," + netGroupMemberId + ",*)))";
        }
        if(log.isDebugEnabled()) {
            log.debug(_requestID + " membershipFilter:" + membershipFilter);
        }
        return membershipFilter;
    }
    
    // Default implementation creates no context.
    protected LdapContext createContextForDN(String strDN) throws ConnectorException {
        LdapContext ctx = null;

        return ctx;
    }
    
    // Default implementation creates no context.
    protected LdapContext createAndValidateContextOnRetry(Hashtable<String, Object> hashtable, String domainDN) {
        LdapContext ctx = null;
        
        return ctx;
    }
    
    // Default implementation finds no context.
    protected LdapContext getContextForDN(Map<String, LdapContext> domainContextMap, String searchDN) throws ConnectorException {
        return null;
    }
    
    // Default implementation returns an empty map.
    protected Map<String, LdapContext> createDomainCtxMapFromDomainSetting(boolean bRemoveSpaces) throws GeneralException, ConnectorException {
        return new Hashtable<String, LdapContext>();
    }
    
    public boolean isRetryRequired(Exception ex) {
        if (log.isDebugEnabled()) log.debug(get_requestID() + " Entering " + "isRetryRequired");
        boolean retryFlag = false;

        // A null exception or one with no message never triggers a retry.
        if (ex != null && ex.getMessage() != null) {
            retryFlag = shouldRetry(ex, null, null);

            // The message check is a fallback used only when shouldRetry declines. It matches
            // "socket closed" or "connection reset" case-insensitively anywhere in the message.
            if (!retryFlag) {
                if (ex.getMessage().toLowerCase().contains("socket closed")
                        || ex.getMessage().toLowerCase().contains("connection reset")) {
                    retryFlag = true;
                    if (log.isDebugEnabled())
                        log.debug(get_requestID() + " Retry required, exception message contains either socket closed or connection reset.");
                }
            }
        }
        if (log.isDebugEnabled()) log.debug(get_requestID() + " Exiting " + "isRetryRequired with flag : " + String.valueOf(retryFlag));

        return retryFlag;
    }
    
    protected boolean isObjectPresent(String targetDN, String matchingDN, String searchfilter, byte[] guidBytes,
            LdapContext existingContext) throws Exception {
        // This default never reports an object as present.
        return false;

    }
    
    protected boolean isDateExpired(String time, String format) throws ParseException
    {
        Date date = null;
        Date currentDate = new Date();
        
        // A new formatter is built per call because SimpleDateFormat keeps per-instance state. The
        // time is read as UTC whatever the host zone, and unparseable input throws ParseException.
        DateFormat formatter = new SimpleDateFormat(format);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(tz);
        
        date = formatter.parse(time);

        // The date counts as expired only when the current moment is strictly after it; an exactly
        // equal time is not expired.
        return currentDate.after(date);
    }
        
       /**
        * Trims spaces around each RDN of a comma-separated DN but keeps case and any space that
        * belongs to a value. Splitting on every comma also splits at escaped commas, so pieces
        * without an unescaped "=" are glued back unchanged. Example: "cn=Doe\, John ,ou=x" splits
        * into "cn=Doe\", " John " and "ou=x" and is rebuilt as "cn=Doe\, John ,ou=x". On any
        * exception the input is returned as given.
        */
       protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
         String containerDN = strDN;
         try {
              if (Util.isNotNullOrEmpty(containerDN)) {
                   String[] splits = containerDN.split(",");
                   // For any DN which is first character is Space or contains spaces at the end.
                   if (null != splits[0]) {
                        splits[0] = splits[0].trim(); // Just remove the leading and trailing 
                        // spaces. DONOT convert to 
                        // lower case
                        if (splits[0].endsWith("\\") && splits[1].contains("=")
                                     && getCountOfChar(splits[0], '\\') % 2 == 1) {
                             // An odd run of trailing backslashes means the last one escaped a
                             // space that trim() just removed, so one space is put back:
                             // "cn=Smith\ " trims to "cn=Smith\" and becomes "cn=Smith\ " again.
                             // The next piece must contain "=", otherwise the backslash escaped a
                             // comma instead. A DN of a single RDN ending in a backslash has no
                             // splits[1]; the exception is caught and the DN is returned as given.
                             splits[0] = splits[0] + " ";
                        }
                   }
                   StringBuilder dnWithoutSpaces = new StringBuilder(splits[0]);
                   for (int cnt = 1; cnt < splits.length; cnt++) {
                        String currentToken = splits[cnt];
                        dnWithoutSpaces.append(",");
                        // Only a piece whose "=" is not escaped starts a new RDN and is trimmed;
                        // the rest continue a value split at an escaped comma and keep their
                        // spaces. A piece starting with "=" makes charAt(-1) throw, which the
                        // catch turns into returning the input unchanged.
                        if (currentToken.contains("=") && currentToken.charAt(currentToken.indexOf("=") - 1) != '\\') {
                             dnWithoutSpaces.append(currentToken.trim());
                        } else {
                             dnWithoutSpaces.append(currentToken);
                        }
                   }
                   containerDN = dnWithoutSpaces.toString().trim();
              }
         } catch (Exception e) {
              if (log.isErrorEnabled()) {
                   log.error(get_requestID()+" Failed to remove spaces for DN " + containerDN, e);
              }
         }
         return containerDN;
    }
     /**
      * Counts the run of token at the end of name, stopping at the first other character; index 0
      * is never checked. A name ending in two backslashes gives 2, an even run, so the last
      * backslash is itself escaped and escapes nothing.
      */
     private int getCountOfChar(String name, char token) {
        int count = 0;
        for (int i = name.length()-1; i > 0; --i) {
             if (name.charAt(i) == token) {
                  ++count;
             } else {
                  break;
             }
        }
        return count;
    }
    /**
	 * This method is used to provision RACF membership in Mainframe/RACF Connector.
	 * 
	 * @param userId - UserID
	 * @param entitlementAttrs - entitlement attributes for group
	 * @param connectionAttrReqs - list of connection attributes request to be provisioned
	 * @param racfDefaultGroup - Default group of the user
	 * @param memberOfGroups - List of all the connections exist on the mainframe
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws NamingException
	 * @throws Exception
	 */
	private void provisionRACFMembership( String userId,Hashtable<String,AttributeRequest> entitlementAttrs,List<AttributeRequest> connectionAttrReqs, String racfDefaultGroup, List<String> memberOfGroups)
			throws GeneralException, ConnectorException, NamingException, Exception  {
		
		ProvisioningResult result = null;
		
		boolean modifyConnection =true;

		// A null or empty map does nothing. Whether connection properties may be provisioned is
		// decided once for the whole batch, before any group is touched. Hashtable key order is
		// unspecified, so groups are handled in no fixed order.
		if(entitlementAttrs!=null && !entitlementAttrs.isEmpty())
		{
			String ConnectProDN = getRequiredStringAttribute("racfConnectProfileDN");
			
			//decide whether connection properties may be provisioned with the added groups
			modifyConnection = doModifyConnections(entitlementAttrs, racfDefaultGroup, connectionAttrReqs);
			
			for(String groupId : entitlementAttrs.keySet())
			{
				AttributeRequest req = entitlementAttrs.get(groupId);
				result = new ProvisioningResult();
				// A request mapped to null is skipped and gets no result.
				if(req!=null){

					try{
						// Operations other than Add, Set and Remove change nothing and the request
						// gets a result with no status set here.
						Operation op = req.getOp();
						//add 
						if((op == Operation.Add) || (op == Operation.Set))
						{
							if(modifyConnection)
							{
								// For Set the user is first removed from every group in
								// memberOfGroups, then added to groupId. Removal stops at the
								// first failure whose message lacks ICH03014I; failures containing
								// it are ignored and that group stays in the list.
								if(op == Operation.Set && !Util.isEmpty(memberOfGroups)){
									List<String> removedGroups = new ArrayList<String>();
									for(String memberOfGroup : memberOfGroups)
									{
										try{
											deleteRACFConnection(userId, memberOfGroup, ConnectProDN);
											removedGroups.add(memberOfGroup);
										}catch(Exception exception){
											if(!exception.getMessage().contains("ICH03014I"))
											{
												if (log.isErrorEnabled()) {
													log.error(_requestID+" Error occured while setting group "+groupId+"Unable to remove user "+userId+" from "+memberOfGroup+" : "+ exception.getMessage());
												}
												result.setStatus("failed");
												result.addError("Error occured while setting group "+groupId+"Unable to remove user "+userId+" from "+memberOfGroup+" : "+ exception.getMessage());
												break;
											}
										}
									}
									// Takes the removed groups out of the caller's list, so a
									// later Set in the same batch, and the caller, see only what
									// remains.
									memberOfGroups.removeAll(removedGroups);
									//it is to have only the groups that are not set so that they can be removed later
									if(!Util.isNullOrEmpty(groupId) || result.isFailed())
									{
										if(result.isFailed())
										{
											for(Message m : result.getErrors())
												shouldRetry(null, m.getMessage(), result);

											req.setResult(result);
											continue;
										}
									}
									else
									{
										result.setStatus("committed");
										req.setResult(result);
										continue;
									}
									
								}
								//call to create RACF/Mainframe connection
								createRACFConnection(escapeLDAPSearchFilter(userId), groupId,connectionAttrReqs);
								result.setStatus("committed");
							}
							else
							{
								// Reached only when connection properties are present but not
								// allowed for this batch; Add and Set then fail for this group
								// instead of adding it without properties.
								if (log.isErrorEnabled()) {
									log.error(_requestID+" Unable to add entitlement " +groupId+ " with specified connection properties due to " +
											"modifyAllRACFConnections is unchecked");
								}
								result.setStatus("failed");
								result.addError("Unable to add entitlement " +groupId+ " with specified connection properties due to " +
										"modifyAllRACFConnections is unchecked");
							}
						}
						//delete group
						else if (op == Operation.Remove)
						{
							deleteRACFConnection(userId, groupId,ConnectProDN);
							result.setStatus("committed");
						}
					} catch (NameNotFoundException nameNotFound) {
						// This catch and the next two handle NamingException subclasses and must
						// stay ahead of the general NamingException catch, which Java would
						// otherwise reject as unreachable.
						if (log.isErrorEnabled()) {
							log.error(_requestID+" Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + " for user:"
									+ userId + ".", nameNotFound);
						}
						result.setStatus("failed");
						result.addError("Cannot " + req.getOp().toString()
								+ " entitlement " + groupId + nameNotFound.getMessage());
					} catch (InvalidNameException invalidName) {
						if (log.isErrorEnabled()) {
							log.error(_requestID+" Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + " for user:"
									+ userId + ".", invalidName);
						}
						result.setStatus("failed");
						result.addError("Cannot " + req.getOp().toString()
								+ " entitlement" + groupId + invalidName.getMessage());
					} catch (OperationNotSupportedException notSupported) {
						if (log.isErrorEnabled()) {
							log.error(_requestID+" Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + " for user:"
									+ userId + ".", notSupported);
						}
						result.setStatus("failed");
						result.addError("Cannot " + req.getOp().toString()
								+ " entitlement" + groupId + notSupported.getMessage());
					}catch (NamingException alreadyExistEx) {
						/*
						 * if the connection already exists
						 */
						if (alreadyExistEx.getMessage().contains("ICH03002I") ||
								alreadyExistEx.getMessage().contains("ICH02005I"))
						{
							result.setStatus("committed");
						}
						
						else 
						{
							if (log.isErrorEnabled()) {
								log.error(_requestID+" Cannot " + req.getOp().toString()
										+ " entitlement " + groupId + " for user:"
										+ userId + ".", alreadyExistEx);
							}
							result.setStatus("failed");
							result.addError("Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + alreadyExistEx.getMessage());
						}
					}
					// Every error of a failed result goes through shouldRetry before the result is
					// attached.
					if(result.isFailed())
					{
						for(Message m : result.getErrors())
							shouldRetry(null, m.getMessage(), result);
					}
					req.setResult(result);
				}
			}
		}
	}
    /**
	 * 
	 * This method is to split the string into array of strings using regex and return
	 * the mentioned index element of the array
	 * 
	 * @param strToSplit - string to split
	 * @param splitter - regex to be used for split
	 * @param position - index element to return
	 * @return - element at specfied index
	 */
	public String getSplittedValue(String strToSplit, String splitter, int position){
		// splitter is a regular expression, so characters such as "." or "|" need escaping.
		// Returns null, after logging, for a null input or a position outside the pieces. Example:
		// ("CN=name", "=", 1) gives "name"; ("a=b=c", "=", 1) gives "b".
		String val = null;

		try{
			
			String[] arr = strToSplit.split(splitter);
			if(position<0 || arr==null || arr.length<=position)
				throw new ConnectorException(_requestID+" Unable to find component "+strToSplit+" value");

			val = arr[position].trim();
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Cannot get Splitted String value for String:" + strToSplit+e.getMessage());
			}
		}
		return val;
	}
	/**
	 * Get the required component value from DN 
	 * CN=name,OU=RACF,O=LOM,C=US  
	 * if pos=1 returns CN value ("name") and if pos=4 returns C value ("US")
	 * 
	 * @param DN - 
	 * @param pos - return that value, if DN =CN=name,OU=RACF 1 returns name 2 returns RACF
	 * @return
	 */
	public String getDNComponentValue(String DN,int pos){
		String val = null;

		try{
			// LdapName indexes RDNs from the right, index 0 being the last one (C=US in the
			// example above), so pos counts from the left via size - pos. A pos of 0 or below
			// overruns the index and yields null, as does an unparsable DN.
			LdapName ldapName = new LdapName(DN);
			if(pos>ldapName.size())
				throw new ConnectorException(_requestID+" Component position "+pos+" cannot be greater than DN length "+ldapName.size());

			String temp =ldapName.get(ldapName.size()-pos);
			val = getSplittedValue(temp, "=", 1);
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Could not find DN component value. Error:" + e.getMessage());
			}
		}
		return val;
	}
	/**
	 * Creates RACF connection DN and binds the connection 
	 * 
	 * 
	 * @param userDN - DN syntax of a user
	 * @param groupDN - DN syntax of a group, like 123456TEST
	 * @param connectionAttrs - set of attribute requests for connection to add
	 * @throws NamingException 
	 * @throws OperationNotSupportedException 
	 * @throws GeneralException 
	 */
	public void createRACFConnection(String userDN,String groupDN,List<AttributeRequest> connectionAttrs ) throws OperationNotSupportedException, NamingException, ConnectorException, GeneralException
	{
		// Throws ConnectorException before any attribute is built if either id cannot be read from
		// its DN.
		String connectDN = buildRACFConnectString(userDN, groupDN);
		boolean setGroupAsConnectionOwner = getBooleanAttribute("setGroupAsConnectionOwner");

		// Attribute ids ignore case, so a later put with the same id replaces an earlier one: the
		// owner and objectClass puts below override same-named request attributes.
		BasicAttributes attrs = new BasicAttributes(true); 

		/*
		 * add connection connectionAttrs to LDAP 
		 */
		if(!Util.isEmpty(connectionAttrs))
			for(AttributeRequest connectionAttr : connectionAttrs)
			{
				// The attribute name is the part after the first underscore; a name without one is
				// used whole. Example: "x_y" becomes "y".
				String attrName = connectionAttr.getName().substring(connectionAttr.getName().indexOf('_') + 1);
				Object attrVal = connectionAttr.getValue();

				// set the connection connectionAttrs
				attrs.put(getBasicAttribute(attrName, attrVal));
			}

		if(setGroupAsConnectionOwner)
		{
			if (log.isDebugEnabled()) {
				log.debug(_requestID+" Setting : "+groupDN+" as conection owner for "+connectDN);
			}
			attrs.put(getBasicAttribute("racfconnectowner", groupDN));
		}

		//add required attributes -- Object class 
		attrs.put(new BasicAttribute("objectClass","racfconnect"));
		LdapName ldName=new LdapName(connectDN);

		// With no context the bind is skipped without error and the caller still records the
		// request as committed.
		if(ldapCtx!=null)
			ldapCtx.bind(ldName, null, attrs);

	}

	/**
	 * 
	 * Deletes RACF connection DN by unbinding it.
	 * 
	 * @param userDN - DN syntax of a user
	 * @param groupDN - DN syntax of a groups, like 123456@USER-EST 
	 * @param ConnectProDN - profile DN,  like ou=connect,OU=RACF,O=LOM,C=US
	 * @throws OperationNotSupportedException
	 * @throws NamingException
	 * @throws ConnectorException
	 */
	public void deleteRACFConnection(String userDN,String groupDN, String ConnectProDN) throws OperationNotSupportedException, NamingException, ConnectorException
	{
		// Builds the same connection DN as buildRACFConnectString, but under the ConnectProDN
		// passed in.
		String userId = getDNComponentValue(userDN, 1);
		String groupId = getDNComponentValue(groupDN, 1);

		if( Util.isNotNullOrEmpty(userId) && Util.isNotNullOrEmpty(groupId))
		{
			// e.g. process connections for Racf groups object class

			String connectDN = new StringBuilder().append("racfuserid=").append(userId)
					.append("+").append("racfgroupid").append("=").append(groupId)
					.append(",").append(ConnectProDN).toString();

			if (log.isInfoEnabled()) {
				log.info(_requestID+" DN for removing user from a group :" + connectDN);
			}
			LdapName ldName=new LdapName(connectDN);

			if(ldapCtx!=null)
				ldapCtx.unbind(ldName);
		}
		else{

			if (log.isErrorEnabled()) {
				log.error(_requestID+" Could not resolve userDN/groupDN component value.");
			}
			throw new ConnectorException(_requestID+" Could not resolve userDN/groupDN component value.");
		}

	}

	/**
	 * creates search DN
	 * 
	 * @param DN - e.g. "BRANOBEX_GRP,RACFGroupProfileDN"
	 * @param objectType - account/group
	 * @return
	 */
	protected String getRACFSearchDN(String DN, String objectType) {
		StringBuilder searchDN= new StringBuilder();
		try{
			// A DN naming profiletype or starting with racfid is kept, except for a group search
			// under a profiletype RDN whose value contains "user" in any case; its first RDN is
			// swapped, so "profiletype=USER,cn=RACF" becomes "profiletype=group,cn=RACF".
			if(DN.toLowerCase().contains("profiletype")||DN.toLowerCase().startsWith("racfid")){
				if(DN.toLowerCase().startsWith("profiletype")&& objectType.equalsIgnoreCase("group")){
					String value = getDNComponentValue(DN, 1);
					if(value.toLowerCase().contains("USER".toLowerCase())){
						searchDN.append("profiletype");
						searchDN.append("=");
						searchDN.append("group");
						searchDN.append(DN.substring(DN.indexOf(",")));
					}
					else{
						searchDN.append(DN);
					}
				}
				else{
					searchDN.append(DN);
				}
			}
			else{
				// Any other DN gets a prefix: "ou=RACF,o=x" becomes "profiletype=USER,ou=RACF,o=x"
				// for accounts and "profiletype=group,ou=RACF,o=x" for any other objectType.
				searchDN.append("profiletype");
				searchDN.append("=");
				if (objectType.equalsIgnoreCase("account")) {
					searchDN.append("USER");
				} else {
					searchDN.append("group");
				}
				searchDN.append(",");
				searchDN.append(DN);
			}
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Excetion occured in getRACFSearchDN: ", e);
			}
			// On failure, for example a null component value or a null objectType where it is
			// compared, the DN is returned unchanged.
			searchDN= new StringBuilder(DN);
		}
		
		if (log.isDebugEnabled()) {
			log.debug(_requestID+" searchDN :"+searchDN);
		}
		return searchDN.toString();
	}

	 /**
	 * Modify RACF connection attribute requests 
	 * 
	 * @param userDN
	 * @param groupDN
	 * @param connectionAttrs - connection attribute name values to modify
	 * @throws GeneralException 
	 * @throws ConnectorException 
	 * @throws NamingException 
	 */
	protected void modifyRACFConnectionAttributes(String userDN,String groupDN, List<AttributeRequest> connectionAttrs) throws GeneralException, NamingException, ConnectorException
    {

		List<ModificationItem> modsList = new ArrayList<ModificationItem>();
		BasicAttribute attribute =null;
		boolean setGroupAsConnectionOwner = getBooleanAttribute("setGroupAsConnectionOwner");

		if(!Util.isEmpty(connectionAttrs)){
			for(AttributeRequest connectionAttr : connectionAttrs)
			{
				String attrName = connectionAttr.getName().substring(connectionAttr.getName().indexOf('_') + 1);
				Object attrVal = connectionAttr.getValue();

				// Add with an empty value is skipped; Remove or Set with an empty value drops the
				// whole attribute; Remove with a value removes only those values; Set with a value
				// replaces them. Other operations add nothing.
				if(connectionAttr.getOperation().equals(ProvisioningPlan.Operation.Add))
				{
					if(attrVal==null||attrVal.equals(""))
						log.warn(_requestID+" No value specified for attribute. Skipping attribute");
					else{

						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:ADD value:<hidden>");
						}
						attribute = getBasicAttribute(attrName, attrVal);
						modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, attribute));
					}
				}
				else if (connectionAttr.getOperation().equals(ProvisioningPlan.Operation.Remove))
				{
					if(attrVal==null||attrVal.equals("")){
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrName)));
					}
					else{
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REMOVE value:<hidden>");
						}
						attribute = getBasicAttribute(attrName, attrVal);
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attribute));
					}
				}
				else if (connectionAttr.getOperation().equals(ProvisioningPlan.Operation.Set))
				{
					if(attrVal==null||attrVal.equals(""))
					{
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrName)));
					}
					else{
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REPLACE value:<hidden>");
						}
						attribute = getBasicAttribute(attrName, attrVal);
						modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
					}
				}

			}
		}
		// Runs even when no modification is queued, and throws if either id cannot be resolved.
		String connectDN = buildRACFConnectString(userDN, groupDN);
		//if set connection owner is true add owner as a group
		if(setGroupAsConnectionOwner)
		{
			if (log.isDebugEnabled()) {
				log.debug(_requestID+" Setting : "+groupDN+" as conection owner for "+connectDN);
			}

			attribute = getBasicAttribute("racfconnectowner", groupDN);
			// Appended last, so this replace wins over any racfconnectowner change in the request.
			modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
		}

		ModificationItem[] modsArr=modsList.toArray(new ModificationItem[modsList.size()]);
		// An empty list makes no LDAP call.
		if(modsArr!=null && modsArr.length>0)
		{
			LdapName ldName=new LdapName(connectDN);
			if(ldapCtx!=null)
				ldapCtx.modifyAttributes(ldName, modsArr);
		}
    }

	/**
	 * Builds RACF connection String
	 * 
	 * @param userDN
	 * @param groupDN
	 * @return
	 * @throws GeneralException
	 * @throws ConnectorException
	 */
	protected String buildRACFConnectString(String userDN, String groupDN)
			throws GeneralException, ConnectorException {
		String ConnectProDN = getRequiredStringAttribute("racfConnectProfileDN");

		String userId = getDNComponentValue(userDN, 1);
		String groupId = getDNComponentValue(groupDN, 1);
		String connectDN = "";

		if( Util.isNotNullOrEmpty(userId) && Util.isNotNullOrEmpty(groupId))
		{
			connectDN = new StringBuilder().append("racfuserid=").append(userId)
					.append("+").append("racfgroupid").append("=").append(groupId)
					.append(",").append(ConnectProDN).toString();
			if (log.isInfoEnabled()) {
				log.info(_requestID+" DN for adding/removing/modifying connection :" + connectDN);
			}
		}
		else{
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Could not resolve userDN/groupDN component value.");
			}
			throw new ConnectorException(_requestID+" Could not resolve userDN/groupDN component value.");
		}
		return connectDN;
	}

	/**
	 * 
	 * This method is used to determine whether to add properties to all connections or not for mainframe/RACF connector
	 * 
	 * 		NOTE : 
	 * 		The current behavior is:
	 * 				When Modifying Entitlements:
							If adding Entitlements one at a time, provision properties only to the newly added entitlement.
							If adding multiple Entitlements, do not provision properties.
							Properties on existing connections are NOT changed when modifying Entitlements and
							setting properties via Entitlements is disabled
	 * 
	 * 	When Modifying Attributes, modify specified properties on all groups
	 * 
	 * @param entitlementAttrs4Groups - entitlement attributes for group
	 * @param racfDefaultGroup - Default group of the user
	 * @param connectionAttrs - list of connection attributes request to be provisioned
	 * @return - true/false based on 'provisionPropertiesToAllConnections' set value and above conditions
	 */
	protected boolean doModifyConnections(Hashtable<String,AttributeRequest> entitlementAttrs4Groups, String racfDefaultGroup, List<AttributeRequest> connectionAttrs)throws ConnectorException
	{
		boolean modifyAllRACFConnections = true;
		
		// Without connection attributes there is nothing to restrict, so the result is true.
		if(!Util.isEmpty(connectionAttrs))
		{
			// should we add connections attributes to all groups or specified groups
			modifyAllRACFConnections = getBooleanAttribute("provisionPropertiesToAllConnections");
			
			// With the flag off the result is true only when exactly one entitlement is Add or Set
			// and, if a default group is configured, some entitlement of any operation names it,
			// ignoring case. With default group G1: {G1 Add} gives true, {G2 Add} false, {G2 Add,
			// G3 Add} false; with no default group {G2 Add} gives true. An empty map keeps false.
			if(!modifyAllRACFConnections)
			{
				if(entitlementAttrs4Groups != null && !entitlementAttrs4Groups.isEmpty()){
				
					int addGroupsCount = 0;
					boolean isDefaultGrpEntitlement = false;
					
					for(String groupId : entitlementAttrs4Groups.keySet())
					{
						Operation op = entitlementAttrs4Groups.get(groupId).getOp();
						if( (op == Operation.Add) || (op == Operation.Set))
							addGroupsCount++;
						
						//is default group entitlement
						if(Util.isNotNullOrEmpty(racfDefaultGroup)&&
								racfDefaultGroup.equalsIgnoreCase(groupId))
							isDefaultGrpEntitlement = true;
					}
					
					if(addGroupsCount==1)
					{
						modifyAllRACFConnections = true;
			
						
						if(Util.isNotNullOrEmpty(racfDefaultGroup)&& !isDefaultGrpEntitlement)
							modifyAllRACFConnections = false;
						
					}
				}
			}
		}
		
		return modifyAllRACFConnections;
	}
	/**
	 * This method is used to convert SID (in bytes) to String
	 * 
	 * @param SID - bytes[] from SID
	 * @return - String SID
	 */
	public static String SIDToString(byte[] SID)
	{
           String strSID = "S";
	        
            long version = SID[0];
            strSID = strSID + "-" + Long.toString(version);

            long authority = SID[4];
            for (int i = 0; i < 4; i++)
            {
                authority <<= 8;
                authority += SID[4 + i] & 0xFF;
            }
            strSID = strSID + "-" + Long.toString(authority);

            long count = SID[2];
            count <<= 8;
            count += SID[1] & 0xFF;
            for (int j = 0; j < count; j++)
            {
                // Bytes are masked with 0xFF because Java bytes are signed; without it a byte of
                // 0xF0 would subtract. Sub-authority j is four bytes, least significant first, at
                // offsets 8+4j to 11+4j, so the array needs at least 8 + 4*count bytes (28 for
                // count 5) or indexing throws.
                long rid = SID[11 + (j * 4)] & 0xFF;
                for (int k = 1; k < 4; k++)
                {
                    rid <<= 8;
                    rid += SID[11 - k + (j * 4)] & 0xFF;
                }

                strSID = strSID + "-" + Long.toString(rid);
            }

            return strSID;
	}
	
	/**
	 * @return the _domainSettingContextMapForMembership
	 */
	public Map<String, LdapContext> getDomainSettingContextMapForMembership() {
		return _domainSettingContextMapForMembership;
	}
	/**
	 * @param _domainSettingContextMapForMembership the _domainSettingContextMapForMembership to set
	 */
	public void setDomainSettingContextMapForMembership(
			Map<String, LdapContext> _domainSettingContextMapForMembership) {
		this._domainSettingContextMapForMembership = _domainSettingContextMapForMembership;
	}
        public int getPageSize() {
		return _pageSize;
	}
	public void setPageSize(int pageSize) {
		_pageSize = pageSize;
	}
		public ContainerIterator getCurrenContainerIterator() {
		return _currenContainerIterator;
	}
	public void setCurrenContainerIterator(
			ContainerIterator currenContainerIterator) {
		_currenContainerIterator = currenContainerIterator;
	}

	/**
	 * Object is in filter scope of the iterator scope.
	 * If ou is present in search DN for iterator and same OU is in in the base DN 
	 * of the iterator we have to return object in iterator
	 * @param objectDN
	 * @param schema
	 * @param ldapContext
	 * @return
	 * @throws ConnectorException
	 */
	private boolean isObjectInIterateFilterScope(String objectDN, Schema schema, LdapContext ldapContext) throws ConnectorException{

		boolean inScope = false;
		try{
			String searchDN = "";

			// A non-empty searchDNs list takes precedence over the single searchDN; the first
			// entry in scope ends the loop.
			List<Map<String, Object>> baseDns =  (List<Map<String,Object>>) getSchemaConfig(schema,"searchDNs");
			if(Util.size(baseDns)>0)
			{
				for(Map<String,Object> settings: baseDns)
				{
					searchDN = (String) settings.get("searchDN");

					inScope = isInFilterScope(searchDN, ldapContext, objectDN, schema);
					if(inScope)
						break;
				}
			}
			else
			{
				String baseDn = (String) getSchemaConfig(schema,"searchDN");
				inScope = isInFilterScope(baseDn, ldapContext, objectDN, schema);
			}

		}catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Caught exception during checking isObjectInIterateFilterScope : ", e);
			}
			// Only the message is carried on; the stack trace is in the log entry above.
			throw new ConnectorException(e.getMessage());
		}

		return inScope;
	}
	
	public String replaceDoubleSlash(String objectID)
	{
		if(Util.isNotNullOrEmpty(objectID))
		{
			// In Java source "\\\\" is two backslashes; they become a backslash followed by 5C.
			// Quotes are escaped after this pass so that a backslash already before a quote, plus
			// the one added, is not rewritten as 5C. Example: a, two backslashes, b, quote, c
			// becomes a\5Cb\"c.
			objectID = objectID.replace("\\\\", "\\5C");
			objectID = objectID.replace("\"", "\\\"");
		}
		return objectID;
	}	
	/**
	 * Replaces each of the given characters in the value with "\" followed by its hex code
	 * @param objectID
	 * @param escapeCharacters
	 * @return
	 */
	public String replaceCharToHex(String objectID,String escapeCharacters)
	{
		// Hex is lowercase and unpadded: "," becomes "\2c" and a tab "\9". Characters are handled
		// in the listed order, so a backslash listed after others also rewrites the backslashes
		// inserted for them: with ",\" the value "a,b" ends as "a\5c2cb". A null list or an empty
		// value returns objectID unchanged.
		if(Util.isNotNullOrEmpty(objectID) && null!=escapeCharacters)
		{
			for(int i=0;i<escapeCharacters.length();i++)
				objectID = objectID.replace(escapeCharacters.charAt(i)+"", "\\"+Integer.toHexString(escapeCharacters.charAt(i)));
			
		}
		return objectID;
	}
    
    
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Determine if the object passed in is in the filter scope for this container
     * 
     * @param searchDN		String containing the full path to the starting point of the search
     * @param ldapContext	LdapContext object for connecting to the directory
     * @param strObjectDN	String containing the object's full path
     * @param schema		Schema object for the schema being searched
     * @return				Boolean indicating whether the search filter for this iterate search filter allows this object in the filter scope or not
     * @throws NamingException 
     * @throws ConnectorException 
     */
    private boolean isInFilterScope(String searchDN, LdapContext ldapContext, String strObjectDN, Schema schema) throws NamingException, ConnectorException {
        // Stays false for a null or empty object DN, or one outside the container path.
        boolean blnResult = false;
        
        // If the object's path doesn't contain the search container's path,
        // then the object is not in the filter scope. If it does contain
        // the search container's path without regard for case sensitivity,
        // check the search filter defined for this container and run a
        // search at the object's path to see if it returns this object.
        // If it is, then the object is in the filter scope. If it is not,
        // then the object is not in the filter scope.        
        if(Util.isNotNullOrEmpty(strObjectDN) && strObjectDN.toLowerCase().contains(searchDN.toLowerCase())) {
            // Subtree scope searched from the object's own DN matches the object or any entry
            // beneath it, so a match on a descendant also counts as in scope. The zero count and
            // time limits mean no limit, null returns all attributes, and links are not
            // dereferenced.
            SearchControls dirctrlSearchControls =
                new SearchControls(SearchControls.SUBTREE_SCOPE,
                                   0, 0, null, true, false);
            NamingEnumeration<SearchResult> enumResults = null;
            Map<String, String> containerMap = getContainerMap(schema);
            
            try {
                // A connection is opened only when the caller passes no context.
                if(ldapContext == null) ldapContext = this.connect();
                CompositeName cnTarget = new CompositeName(strObjectDN);
                // This map lookup uses the exact searchDN string, so it is case-sensitive, unlike
                // the containment check above.
                String strIterateSearchFilter = containerMap.get(searchDN);
                
                if(Util.isNotNullOrEmpty(strIterateSearchFilter)) {
                    enumResults = ldapContext.search(cnTarget, strIterateSearchFilter, dirctrlSearchControls);
                    if(enumResults != null && enumResults.hasMoreElements()) {
                        if(log.isDebugEnabled()) log.debug(_requestID + " isObjectInIterateFilterScope : results.hasMoreElements() returned true");
                        blnResult = true;
                    }
                    else {
                        if(log.isDebugEnabled()) log.debug(_requestID + " isObjectInIterateFilterScope : results.hasMoreElements() returned false");
                        blnResult = false;
                    }
                }
                else {
                    // A container with no filter accepts every object under its path.
                    blnResult = true;   // There is no search filter defined, so return true
                }
            }
            finally {
                // This runs even if the search throws. enumResults is still null when no search
                // was made.
                closeEnumeration(enumResults);
            }
        }
        
        return blnResult;
    }

    
    /**
     * Returns the maximum allowed aggregation retries, defaulting to 5
     * when the configured value is less than 1.
     */
    public int getMaxTimesToRetry() {
        // Any configured value below 1 falls back to 5. For example, 0 or -2 gives 5, and 3 gives
        // 3.
        int retryCounter = Util.otoi(getApplication().getAttributeValue("aggregationMaxRetries"));
        if (retryCounter < 1)
            retryCounter = MAX_RETRY_AGGREGATION_ATTEMPT;

        return retryCounter;
    }
    
    /**
     * Returns a map of search DN data for the object with the given identity.
     * 
     * @param strIdentity			String containing the identity of the object to find
     * @param listSearchDNs		List of object classes of the identity object
     * @return					Always null here.
     */
    protected HashMap<String, Object> getSearchDNMapFromIdentity(String strIdentity, List<String> listSearchDNs) {
        // The base implementation has no lookup and returns null.
        return null;
    }
    
    
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Checks to see if the key exists in the map.  If it does, add the new value to
     * the List.  If it doesn't create the new List with the key and the value.
     * 
     * @param multiValuedAttributes	Map containing the attributes
     * @param strAttrName	String containing the attribute to generate
     * @param objAttrVal	Object containing the atribute's values
     */
    private void generateMultiValuedAttribute(Map<String, List<String>> multiValuedAttributes, String strAttrName, Object objAttrVal) {
        // objAttrVal must be non-null because it is stored as its toString() form. Lists already
        // in the map must accept additions, since values are appended in place. Repeated values
        // are kept as duplicates.
        if (multiValuedAttributes.containsKey(strAttrName)) {
            List<String> attrValueList = multiValuedAttributes.get(strAttrName);
            attrValueList.add(objAttrVal.toString());
            
            multiValuedAttributes.put(strAttrName, attrValueList);
        } 
        else {
            List<String> attrValueList = new ArrayList<String>();
            attrValueList.add(objAttrVal.toString());
            
            multiValuedAttributes.put(strAttrName, attrValueList);
        }
    }
   

}
